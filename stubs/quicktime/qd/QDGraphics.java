//スタンドイン: QuickTime for Java(配布されていない)の代わり。DisplayPanelが呼ぶメンバだけを持つ。
package quicktime.qd;

import quicktime.QTException;

//オフスクリーンの描画先(GWorld)。32bit ARGB
public class QDGraphics{

	private QDRect bounds;
	private PixMap pixMap;

	public QDGraphics(QDRect bounds) throws QTException{
		this.bounds = bounds;
		// Just a Java int array; never throws QTException.
		this.pixMap = new PixMap(bounds.getWidth(), bounds.getHeight());
	}

	public QDRect getBounds(){
		return this.bounds;
	}

	public PixMap getPixMap(){
		return this.pixMap;
	}

}
