//スタンドイン: QuickTime for Java(配布されていない)の代わり。DisplayPanelが呼ぶメンバだけを持つ。
package quicktime;

//QuickTimeのエラー
@SuppressWarnings("serial")
public class QTException extends Exception{

	public QTException(int errorCode){
		super("QuickTime error " + errorCode);
	}

}
