//スタンドイン: QuickTime for Java(配布されていない)の代わり。DisplayPanelが呼ぶメンバだけを持つ。
package quicktime.qd;

//矩形(原点が左上)
public class QDRect{

	private int width, height;

	public QDRect(int width, int height){
		this.width = width;
		this.height = height;
	}

	public int getWidth(){return this.width;}
	public int getHeight(){return this.height;}

}
