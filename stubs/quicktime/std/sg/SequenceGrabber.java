//スタンドイン: QuickTime for Java(配布されていない)の代わり。DisplayPanelが呼ぶメンバだけを持つ。
//カメラの代わりに、ランチャーが渡したシーン画像を各ビデオチャンネルの範囲に拡大縮小して描く。
package quicktime.std.sg;

import java.awt.image.BufferedImage;
import java.util.LinkedList;

import quicktime.QTException;
import quicktime.qd.GDevice;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;

public class SequenceGrabber{

	public static BufferedImage scene; //シーン画像(ランチャーが設定)

	private QDGraphics gworld;
	private boolean previewing = false;
	LinkedList<SGVideoChannel> channels = new LinkedList<SGVideoChannel>();

	public SequenceGrabber() throws QTException{
		if(scene==null){
			throw new QTException(-9405); //デジタイザが無い
		}
	}

	/**
	 * The device argument is ignored; only the port is kept.
	 */
	public void setGWorld(QDGraphics port, GDevice gdh) throws QTException{
		this.gworld = port;
	}

	public void startPreview() throws QTException{
		this.previewing = true;
	}

	public void stop() throws QTException{
		this.previewing = false;
	}

	//プレビュー中なら、フレームレートの間隔が過ぎたチャンネルに次のフレームを描く
	public void idle() throws QTException{
		if(!this.previewing){return;}
		long now = System.currentTimeMillis();
		for(SGVideoChannel c : this.channels){
			if((c.usage & StdQTConstants.seqGrabPreview)!=0 && now-c.lastFrame >= 1000/c.frameRate){
				c.lastFrame = now;
				QDRect r = c.bounds;
				BufferedImage bi = new BufferedImage(r.getWidth(), r.getHeight(), BufferedImage.TYPE_INT_ARGB);
				bi.getGraphics().drawImage(scene, 0, 0, r.getWidth(), r.getHeight(), null);
				int[] argb = bi.getRGB(0, 0, r.getWidth(), r.getHeight(), null, 0, r.getWidth());
				int rowInts = this.gworld.getPixMap().getRowBytes()/4;
				for(int y=0; y<r.getHeight() && y<this.gworld.getBounds().getHeight(); y++){
					this.gworld.getPixMap().getPixelData().copyFromArray(y*rowInts, argb, y*r.getWidth(), Math.min(r.getWidth(), rowInts));
				}
			}
		}
	}

}
