//スタンドイン: JMFのキャプチャデバイス(カメラ)の代わり。カメラの無いマシンで、
//ランチャーが渡したシーン画像を選ばれた大きさに拡大縮小し、選ばれたフレームレートで送り続ける。
//プロトコル"scene"のDataSourceとして、JMFがパッケージ接頭辞"standin"から見つける。
package standin.media.protocol.scene;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;

import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.control.FormatControl;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

//DataSource・ストリーム・フォーマット制御を1つで兼ねる
public class DataSource extends PushBufferDataSource implements CaptureDevice, PushBufferStream, FormatControl, Runnable{

	public static BufferedImage scene; //シーン画像(ランチャーが設定)
	public static final Format[] FORMATS = {rgb(320, 240), rgb(640, 480)}; //24bit RGB(バイト順BGR)

	private VideoFormat format = (VideoFormat) FORMATS[0];
	private boolean enabled = true;
	private BufferTransferHandler handler;
	private byte[] frame;
	private Thread thread = null;

	private static Format rgb(int w, int h){
		return new RGBFormat(new Dimension(w, h), w*h*3, Format.byteArray, Format.NOT_SPECIFIED, 24, 3, 2, 1);
	}

	public CaptureDeviceInfo getCaptureDeviceInfo(){
		return new CaptureDeviceInfo("Stand-in camera", getLocator(), FORMATS);
	}

	public FormatControl[] getFormatControls(){
		return new FormatControl[]{this};
	}

	public PushBufferStream[] getStreams(){
		return new PushBufferStream[]{this};
	}

	public String getContentType(){
		return ContentDescriptor.RAW;
	}

	//シーン画像が無ければカメラが無いのと同じ
	public void connect() throws IOException{
		if(scene==null){
			throw new IOException("シーン画像がありません");
		}
	}

	public void disconnect(){
		stop();
	}

	//シーン画像を今のフォーマットの大きさにして送り始める
	public synchronized void start(){
		Dimension d = this.format.getSize();
		BufferedImage bi = new BufferedImage(d.width, d.height, BufferedImage.TYPE_3BYTE_BGR);
		Graphics g = bi.getGraphics();
		g.drawImage(scene, 0, 0, d.width, d.height, null);
		g.dispose();
		this.frame = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
		this.thread = new Thread(this);
		this.thread.start();
	}

	public synchronized void stop(){
		this.thread = null;
	}

	public void run(){
		while(this.thread==Thread.currentThread()){
			if(this.handler!=null){
				this.handler.transferData(this);
			}
			try{Thread.sleep((long)(1000/this.format.getFrameRate()));
			}catch(InterruptedException e){
				return;
			}
		}
	}

	/**
	 * Every frame is a copy of the one still image scaled in start(), unlike a real camera.
	 */
	public void read(Buffer buffer){
		buffer.setData(this.frame.clone());
		buffer.setOffset(0);
		buffer.setLength(this.frame.length);
		buffer.setFormat(this.format);
	}

	public void setTransferHandler(BufferTransferHandler handler){
		this.handler = handler;
	}

	public Format getFormat(){
		return this.format;
	}

	//対応フォーマットのうち合うものを選ぶ(フレームレートは指定されたもの)
	public Format setFormat(Format f){
		for(Format s : FORMATS){
			if(s.matches(f)){
				this.format = (VideoFormat) s.intersects(f);
				return this.format;
			}
		}
		return null;
	}

	public Format[] getSupportedFormats(){
		return FORMATS;
	}

	public boolean isEnabled(){
		return this.enabled;
	}

	/**
	 * The flag is only stored; frames keep flowing when disabled.
	 */
	public void setEnabled(boolean enabled){
		this.enabled = enabled;
	}

	public java.awt.Component getControlComponent(){
		return null;
	}

	public ContentDescriptor getContentDescriptor(){
		return new ContentDescriptor(ContentDescriptor.RAW);
	}

	public long getContentLength(){
		return LENGTH_UNKNOWN;
	}

	public boolean endOfStream(){
		return false;
	}

	public Object[] getControls(){
		return new Object[]{this};
	}

	public Object getControl(String type){
		return type.equals(FormatControl.class.getName()) ? this : null;
	}

	public javax.media.Time getDuration(){
		return DURATION_UNKNOWN;
	}

}
