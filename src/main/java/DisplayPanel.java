/*
 * Draws a background frame, either a still image or the latest captured video frame, scaled to
 * fill the panel. For each cube setting, it then finds the best-matching marker detected by an
 * ARToolKitPlus tracker and draws a lit cube standing on that marker. The raster object is the
 * meeting point between threads: capture callbacks (the JMF transfer handler or the QuickTime grab
 * thread) write frames into it with setBuffer and call repaint, while display reads it under the
 * same lock. The tracker is rebuilt lazily inside display whenever reload is set or the frame size
 * or pattern paths change. Every capture mode is ended by endCapture before a new one starts.
 */
import static org.bytedeco.artoolkitplus.global.ARToolKitPlus.MARKER_TEMPLATE;
import static org.bytedeco.artoolkitplus.global.ARToolKitPlus.PIXEL_FORMAT_RGB;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;

import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.Manager;
import javax.media.format.VideoFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.DataSource;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.util.BufferToImage;

import org.bytedeco.artoolkitplus.ARMarkerInfo;
import org.bytedeco.artoolkitplus.TrackerSingleMarker;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLRunnable;
import com.jogamp.opengl.awt.GLJPanel;

import kGLModel.KGLLight;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.sg.SGVideoChannel;
import quicktime.std.sg.SequenceGrabber;

//背景(静止画・動画のフレーム)を表示し、各キューブをそのマーカーの上に描く
@SuppressWarnings("serial")
public class DisplayPanel extends GLJPanel implements GLEventListener{

	/**
	 * Shared with the caller, so display and loadPatterns lock it while reading; its index i is
	 * also the index into pattPath and pattId.
	 */
	private LinkedList<Setting> setting; //キューブの設定(ARchemyと共有)
	private LinkedList<KGLLight> light; //光源(ARchemyと共有)
	/**
	 * Replaced by changeBG, newRaster and changeModeToStill; display copies it into a local first,
	 * so a swap during a frame does not mix two buffers.
	 */
	private MyGLNyARRasterStill raster; //表示中の背景
	/**
	 * Starts as the black raster from the constructor, so changeModeToStill before any image is
	 * opened shows black.
	 */
	private MyGLNyARRasterStill still; //最後に開いた静止画(開くまでは黒)
	/**
	 * Compared with each marker's cf; at the default 0 any detected match is drawn.
	 */
	private double confidence = 0.0; //これ未満の一致度のマーカーには描かない
	/**
	 * Passed to calcOpenGLMatrixFromMarker so the model-view translation comes out in millimetres;
	 * only the cube size varies per Setting.
	 */
	private static final float MARKER_WIDTH = 80.0f; //マーカーの幅(mm)、キューブの一辺はSettingの幅

	//マーカー検出
	private TrackerSingleMarker tracker = null;
	/**
	 * Frame size the current tracker was built for; a frame of another size forces a rebuild.
	 */
	private int tracker_w = 0, tracker_h = 0;
	private boolean reload = true; //次の描画でトラッカーを作り直す
	private String[] pattPath = new String[0]; //読み込んだパターン(Settingのインデックス順)
	private int[] pattId = new int[0]; //パターンID(-1:無し)

	//for movie(win)
	private DataSource source = null;
	//for movie(mac)
	private SequenceGrabber grabber = null;
	/**
	 * Offscreen QuickTime surface the preview is drawn into; the grab thread reads its pixel map.
	 */
	private QDGraphics gworld = null;
	/**
	 * Also acts as the stop signal: a grab thread loops only while this field still refers to
	 * itself, so setting it to null or starting a new thread ends the old loop.
	 */
	private Thread grabThread = null;
	/**
	 * Grab rate; the grab thread sleeps 1000/fps ms per frame, for example 100 ms at 10 fps.
	 */
	private float fps;

	public DisplayPanel(int w, int h, LinkedList<Setting> setting, LinkedList<KGLLight> light){
		this.setting = setting;
		this.light = light;
		// Starts with a black w×h raster, so display has a buffer before any image or capture
		// exists.
		newRaster(w, h);
		this.still = this.raster;
		this.addGLEventListener(this);
	}

	//静止画を背景にする
	public void changeBG(int w, int h, MyGLNyARRasterStill img){
		// Sets both fields, so a later changeModeToStill returns to this image rather than an
		// older one.
		this.still = img;
		this.raster = img;
		repaint();
	}

	//パターンを読み込み直す(幅は毎フレームSettingから読む)
	public void reflectSetting(){
		// Forces loadPatterns to rebuild even when every path is unchanged, so edited pattern file
		// contents are read again.
		this.reload = true;
		repaint();
	}

	public void setConfidence(double confidence){
		this.confidence = confidence;
		repaint();
	}

	//表示中の画素をRGBで読む(下の行から)
	public void readPixels(final ByteBuffer b){
		// invoke(true, …) runs on the GL thread and waits, so b is filled when readPixels returns.
		// b needs width×height×3 bytes, because pack alignment 1 adds no row padding.
		this.invoke(true, new GLRunnable(){
			public boolean run(GLAutoDrawable drawable){
				drawable.getGL().glReadPixels(0, 0, drawable.getSurfaceWidth(), drawable.getSurfaceHeight(), GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, b);
				return true;
			}
		});
	}

	public void init(GLAutoDrawable drawable){
		GL2 gl = drawable.getGL().getGL2();
		// Alignment 1 lets 3-byte RGB rows of any width be drawn and read without padding. For
		// example, a 401-pixel row is 1203 bytes, not 1204.
		gl.glPixelStorei(GL2.GL_UNPACK_ALIGNMENT, 1);
		gl.glPixelStorei(GL2.GL_PACK_ALIGNMENT, 1);
		// Material is white, so a lit face takes the colour of the light's diffuse component.
		gl.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT_AND_DIFFUSE, new float[]{1.0f, 1.0f, 1.0f, 1.0f}, 0); //白いキューブ
	}

	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height){
		drawable.getGL().glViewport(0, 0, width, height);
	}

	public void dispose(GLAutoDrawable drawable){
		// The tracker is freed with the GL context; reload makes the next display build a new one.
		if(this.tracker!=null){this.tracker.close();}
		this.tracker = null;
		this.reload = true;
	}

	public void display(GLAutoDrawable drawable){
		GL2 gl = drawable.getGL().getGL2();
		gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);
		MyGLNyARRasterStill r = this.raster;
		// A raster created without allocation has no buffer until its first setBuffer; until then
		// only the cleared panel is shown.
		if(r.getBuffer()==null){return;}
		// An empty pointer that arDetectMarkerLite sets to the detected marker array; num[0]
		// receives how many markers were found, using threshold 100.
		ARMarkerInfo marker = new ARMarkerInfo(null);
		int[] num = new int[1];
		// Holding the raster lock while drawing and detecting stops a capture thread's setBuffer
		// from overwriting bytes halfway through.
		synchronized(r){
			//背景をパネルいっぱいに(画像は上の行から)
			gl.glDisable(GL2.GL_DEPTH_TEST);
			gl.glDisable(GL2.GL_LIGHTING);
			// Starting at the top-left and using a negative y zoom flips the image, because its
			// rows run top to bottom while glDrawPixels fills upwards. For example, a 640×480
			// frame in a 320×240 panel gets zoom 0.5 and −0.5.
			gl.glWindowPos2i(0, drawable.getSurfaceHeight());
			gl.glPixelZoom((float)drawable.getSurfaceWidth()/r.getWidth(), -(float)drawable.getSurfaceHeight()/r.getHeight());
			gl.glDrawPixels(r.getWidth(), r.getHeight(), GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(r.getBuffer()));
			// Runs inside the lock because it uses this frame's size. If calibration loading
			// failed, only the background is drawn.
			if(!loadPatterns(r.getWidth(), r.getHeight())){return;}
			this.tracker.arDetectMarkerLite(r.getBuffer(), 100, marker, num);
		}
		//射影行列(カメラ座標のyは画像と同じ下向き)
		float[] proj = new float[16];
		// Projection comes from the calibration file scaled to the frame, loaded as is.
		this.tracker.getProjectionMatrix().get(proj);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadMatrixf(proj, 0);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glEnable(GL2.GL_DEPTH_TEST);
		gl.glEnable(GL2.GL_LIGHTING);
		float[] mv = new float[16];
		for(int i=0; i<this.pattId.length; i++){
			//このパターンに一番よく一致したマーカー
			int best = -1;
			float cf = -1.0f;
			// marker.position(k) moves the pointer to detection k; the highest cf among detections
			// with this pattern's id wins, and id −1 never matches.
			for(int k=0; k<num[0]; k++){
				marker.position(k);
				if(this.pattId[i]>=0 && marker.id()==this.pattId[i] && marker.cf()>cf){
					best = k;
					cf = marker.cf();
				}
			}
			// No match, or a match weaker than the threshold, leaves this cube undrawn.
			if(best<0 || cf<this.confidence){continue;}
			float width;
			synchronized(this.setting){
				// The list may have shrunk on another thread since loadPatterns ran, so the loop
				// stops at its current end; width is read fresh every frame.
				if(i>=this.setting.size()){break;}
				width = this.setting.get(i).width;
			}
			// position(best) repoints the marker at the chosen detection; the centre {0,0} and 80
			// mm width give mv in marker coordinates.
			this.tracker.calcOpenGLMatrixFromMarker(marker.position(best), new float[]{0.0f, 0.0f}, MARKER_WIDTH, mv);
			gl.glLoadMatrixf(mv, 0);
			synchronized(this.light){
				// Enabled after mv is loaded, so the light direction is expressed in the marker's
				// axes; only the first light in the list is used.
				this.light.get(0).enable(gl);
			}
			drawCube(gl, width);
		}
	}

	//画像の大きさかパターンが変わったらトラッカーを作り直す。使えるときtrue
	private boolean loadPatterns(int w, int h){
		String[] path;
		// Copies the paths under the lock, so the comparison and the pattern loading see one
		// consistent list.
		synchronized(this.setting){
			path = new String[this.setting.size()];
			for(int i=0; i<path.length; i++){
				path[i] = this.setting.get(i).pattPath;
			}
		}
		if(!this.reload && w==this.tracker_w && h==this.tracker_h && Arrays.equals(path, this.pattPath)){
			// Nothing changed, so this reports whether the last build succeeded; a failed init is
			// not retried until reload, the size or a path changes.
			return this.tracker!=null;
		}
		// State is recorded before init, so a failing calibration file is not reloaded on every
		// frame.
		this.reload = false;
		this.tracker_w = w;
		this.tracker_h = h;
		this.pattPath = path;
		if(this.tracker!=null){this.tracker.close();}
		this.tracker = new TrackerSingleMarker(w, h, 8, 16, 16, 16, 10);
		this.tracker.setPixelFormat(PIXEL_FORMAT_RGB);
		// Relative path, resolved against the working directory; 1 and 10000 are the near and far
		// clip distances.
		if(!this.tracker.init("data/camera.cal", 1.0f, 10000.0f)){
			System.err.println("data/camera.cal を読み込めません");
			this.tracker.close();
			this.tracker = null;
			return false;
		}
		// Scales the calibration to this frame size, so frames of any size use one file.
		this.tracker.changeCameraSize(w, h);
		this.tracker.setMarkerMode(MARKER_TEMPLATE);
		this.pattId = new int[path.length];
		for(int i=0; i<path.length; i++){
			// An empty path gets −1 and is skipped when matching.
			this.pattId[i] = path[i].equals("") ? -1 : this.tracker.addPattern(path[i]);
		}
		return true;
	}

	//マーカーの上に立つ一辺sのキューブ(Z:上)
	private void drawCube(GL2 gl, float s){
		// Each face lies on axis ax = f/2 at ±a. The other two coordinates go round (−,−), (+,−),
		// (+,+), (−,+), and z is raised by a so the cube sits on the marker plane. For example, s
		// = 80 gives x and y in [−40, 40] and z in [0, 80]; f = 4 is the top face at z = 80 with
		// normal (0, 0, 1).
		float a = s/2;
		gl.glBegin(GL2.GL_QUADS);
		for(int f=0; f<6; f++){
			int ax = f/2;
			float sign = (f%2==0) ? 1.0f : -1.0f;
			float[] n = new float[3];
			n[ax] = sign;
			gl.glNormal3fv(n, 0);
			for(int c=0; c<4; c++){
				float[] v = new float[3];
				v[ax] = sign*a;
				v[(ax+1)%3] = (c==1 || c==2) ? a : -a;
				v[(ax+2)%3] = (c>=2) ? a : -a;
				gl.glVertex3f(v[0], v[1], v[2]+a);
			}
		}
		gl.glEnd();
	}

	//黒い背景(動画はここへフレームをコピーする)
	private void newRaster(int w, int h){
		// A newly allocated byte array is all zeros, so the raster starts black; still is left
		// untouched.
		this.raster = new MyGLNyARRasterStill(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), true);
	}

	public void changeModeToMovieWin(CaptureDeviceInfo di, VideoFormat vf) throws Exception{
		// Stops and releases any running capture first, so only one source ever writes into the
		// panel.
		endCapture();
		DataSource ds = Manager.createDataSource(di.getLocator());
		((CaptureDevice) ds).getFormatControls()[0].setFormat(vf);
		ds.connect();
		newRaster(vf.getSize().width, vf.getSize().height);
		final MyGLNyARRasterStill r = this.raster; //止めた後に届いたフレームは表示しない
		((PushBufferDataSource) ds).getStreams()[0].setTransferHandler(new BufferTransferHandler(){
			private Buffer buffer = new Buffer();
			private BufferToImage converter = null;
			public void transferData(PushBufferStream stream){
				try{stream.read(this.buffer);
				}catch(IOException x){
					x.printStackTrace();
					return;
				}
				// The converter is built from the first frame's format and reused for every later
				// frame.
				if(this.converter==null){
					this.converter = new BufferToImage((VideoFormat) this.buffer.getFormat());
				}
				// setBuffer copies the converted image's pixels into the raster under its lock; a
				// frame whose read failed was already skipped.
				r.setBuffer((BufferedImage) this.converter.createImage(this.buffer));
				repaint();
			}
		});
		ds.start();
		this.source = ds;
	}

	public void changeModeToMovieMac(int w, int h, float fps) throws QTException{
		endCapture();
		// Paired with QTSession.close in endCapture.
		QTSession.open();
		QDRect rect = new QDRect(w, h);
		// The preview is drawn into this w×h offscreen surface, which the grab thread copies from.
		this.gworld = new QDGraphics(rect);
		this.grabber = new SequenceGrabber();
		this.grabber.setGWorld(this.gworld, null);
		SGVideoChannel channel = new SGVideoChannel(this.grabber);
		channel.setBounds(rect);
		channel.setUsage(StdQTConstants.seqGrabPreview);
		channel.setFrameRate(fps);
		this.fps = fps;
		newRaster(w, h);
		startGrab();
	}

	//QuickTimeのプレビューを始め、fps回/秒でGWorldの画素を背景へコピーする
	private void startGrab() throws QTException{
		this.grabber.startPreview();
		this.grabThread = new Thread(){
			public void run(){
				MyGLNyARRasterStill r = raster;
				// stride is the row length in ints; it can exceed w when the pixel map pads its
				// rows, so the whole padded map is copied.
				int w = r.getWidth(), h = r.getHeight(), stride = gworld.getPixMap().getRowBytes()/4;
				int[] pixels = new int[stride*h];
				BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				while(grabThread==this){
					try{
						grabber.idle();
						gworld.getPixMap().getPixelData().copyToArray(0, pixels, 0, pixels.length);
						// Any exception, including an interrupt during the sleep, ends the thread.
						Thread.sleep((long)(1000/fps));
					}catch(Exception x){
						return;
					}
					// Scansize stride drops each row's padding. The same image is reused every
					// frame because setBuffer copies it into the raster's bytes.
					bi.setRGB(0, 0, w, h, pixels, 0, stride);
					r.setBuffer(bi);
					repaint();
				}
			}
		};
		this.grabThread.start();
	}

	//キャプチャを一時停止
	public void pauseCapture(){
		try{
			if(this.source!=null){this.source.stop();}
			if(this.grabThread!=null){
				// Cleared before stopping, so the grab loop exits at its next check.
				this.grabThread = null;
				this.grabber.stop();
			}
		}catch(Exception x){
			x.printStackTrace();
		}
	}

	//一時停止したモード(1:movie(win),2:movie(mac))のキャプチャを再開
	public void restartCapture(int mode){
		try{
			// Mode 1 restarts the JMF source and mode 2 starts a new grab thread; any other value
			// does nothing.
			if(mode==1 && this.source!=null){this.source.start();}
			if(mode==2 && this.grabber!=null){startGrab();}
		}catch(Exception x){
			x.printStackTrace();
		}
	}

	//キャプチャを終わらせる
	private void endCapture(){
		// Pausing first stops the grab loop and the JMF stream before their sources are released.
		pauseCapture();
		if(this.source!=null){
			this.source.disconnect();
			this.source = null;
		}
		if(this.grabber!=null){
			this.grabber = null;
			QTSession.close();
		}
	}

	//キャプチャを終わらせ、最後に開いた静止画に戻す
	public void changeModeToStill(){
		endCapture();
		// Returns to the image last opened through changeBG, or to the black startup raster.
		this.raster = this.still;
		repaint();
	}

}
