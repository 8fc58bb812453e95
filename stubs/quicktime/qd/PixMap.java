//スタンドイン: QuickTime for Java(配布されていない)の代わり。DisplayPanelが呼ぶメンバだけを持つ。
package quicktime.qd;

import quicktime.util.RawEncodedImage;

//GWorldの画素(1行rowBytesバイト、1画素ARGBの4バイト)
public class PixMap{

	private int rowBytes;
	private RawEncodedImage pixelData;

	PixMap(int width, int height){
		// Unpadded rows; real GWorlds may have rowBytes above width*4.
		this.rowBytes = width*4;
		this.pixelData = new RawEncodedImage(new int[width*height]);
	}

	public RawEncodedImage getPixelData(){
		return this.pixelData;
	}

	public int getRowBytes(){
		return this.rowBytes;
	}

}
