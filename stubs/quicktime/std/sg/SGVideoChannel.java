//スタンドイン: QuickTime for Java(配布されていない)の代わり。DisplayPanelが呼ぶメンバだけを持つ。
package quicktime.std.sg;

import quicktime.QTException;
import quicktime.qd.QDRect;

//ビデオチャンネル: GWorldのどの範囲に、何fpsで描くか
public class SGVideoChannel{

	QDRect bounds;
	int usage = 0;
	float frameRate = 15.0f;
	long lastFrame = 0;

	public SGVideoChannel(SequenceGrabber owner) throws QTException{
		owner.channels.add(this);
	}

	public void setBounds(QDRect bounds){
		this.bounds = bounds;
	}

	public void setUsage(int usage){
		this.usage = usage;
	}

	/**
	 * A rate of 0 never draws here; QuickTime treats 0 as fastest.
	 */
	public void setFrameRate(float frameRate){
		this.frameRate = frameRate;
	}

}
