//スタンドイン: QuickTime for Java(配布されていない)の代わり。DisplayPanelが呼ぶメンバだけを持つ。
package quicktime;

//QuickTimeの初期化・終了。開いている数だけを数える
public class QTSession{

	private static int count = 0;

	public static synchronized void open() throws QTException{
		// Only counts; QuickTime is never initialized.
		count++;
	}

	public static synchronized void close(){
		if(count>0){count--;}
	}

}
