//スタンドインのランチャー: カメラもQuickTimeも無いマシンで動画モードを試すため、
//シーン画像(args[0])をJMFのカメラのスタンドイン("Stand-in camera")とQuickTimeのスタンドインに渡してARchemyを起動する。
import java.io.File;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.MediaLocator;
import javax.media.PackageManager;

import quicktime.std.sg.SequenceGrabber;
import standin.media.protocol.scene.DataSource;

public class StubLauncher{

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception{
		DataSource.scene = ImageIO.read(new File(args[0]));
		SequenceGrabber.scene = DataSource.scene;
		Vector<String> prefix = PackageManager.getProtocolPrefixList();
		prefix.add("standin");
		PackageManager.setProtocolPrefixList(prefix);
		CaptureDeviceManager.addDevice(new CaptureDeviceInfo("Stand-in camera", new MediaLocator("scene://"), DataSource.FORMATS));
		ARchemy.main(args);
	}

}
