/*
 * Drives the real ARchemy window through Swing and checks what the GL panel shows. Each test
 * starts the application, finds components by type or button text, and edits them on the event
 * thread. Results are read back through readPixels and counted as red pixels in a region. Because
 * repaints, dialogs and capture frames arrive asynchronously, checks go through poll, which
 * retries every 100 ms. Marker supplies both the scene images and their matching pattern files.
 * tearDown disposes every window, so each test begins with none.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import standin.media.protocol.scene.DataSource;

//本物のウィンドウを操作するテスト(Xvfbの下で)
public class ARchemyTest{

	/**
	 * Two different codes for Marker, so two markers with distinct patterns can share one scene.
	 */
	private static final int A = 0x1e37, B = 0x2c59; //マーカーの模様

	private JFrame frame;

	@After
	public void tearDown() throws Exception{
		// Also called in the middle of settingsSurviveSaveAndLoad to restart the application
		// within one test.
		onEdt(() -> {
			for(Window w : Window.getWindows()){w.dispose();}
			return null;
		});
	}

	//////////////// ウィンドウの操作 ////////////////

	private static <T> T onEdt(Callable<T> c) throws Exception{
		// invokeAndWait cannot be called from the event thread, so there the callable runs
		// directly.
		if(SwingUtilities.isEventDispatchThread()){return c.call();}
		// The arrays carry the result and any exception out of the lambda, so a checked exception
		// is rethrown on the test thread.
		Object[] r = new Object[1];
		Exception[] x = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try{r[0] = c.call();}catch(Exception e){x[0] = e;}
		});
		if(x[0]!=null){throw x[0];}
		@SuppressWarnings("unchecked")
		T t = (T) r[0];
		return t;
	}

	//条件が満たされる(nullでもfalseでもない値が返る)まで待つ
	private static <T> T poll(Callable<T> c) throws Exception{
		// 100 tries at 100 ms apart fail after about 10 s. Boolean.FALSE counts as not ready, so a
		// predicate lambda can be polled like a lookup.
		for(int i=0; i<100; i++){
			T t = onEdt(c);
			if(t!=null && !Boolean.FALSE.equals(t)){return t;}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	private void start(String... scene) throws Exception{
		// Without arguments the plain application starts; with a scene path, StubLauncher hands
		// that image to the capture devices before starting it.
		if(scene.length==0){
			onEdt(() -> {ARchemy.main(new String[0]); return null;});
		}else{
			SwingUtilities.invokeAndWait(() -> {
				// Wrapped in RuntimeException because a Runnable cannot throw a checked exception.
				try{StubLauncher.main(scene);}catch(Exception e){throw new RuntimeException(e);}
			});
		}
		this.frame = (JFrame) window("ARchemy");
	}

	private static <T> List<T> all(Container root, Class<T> type){
		List<T> list = new ArrayList<T>();
		List<Component> children = new ArrayList<Component>(Arrays.asList(root.getComponents()));
		// A menu's items are not among its getComponents, so they are added here to let menu
		// entries be found by text.
		if(root instanceof JMenu){children.addAll(Arrays.asList(((JMenu) root).getMenuComponents()));}
		// The tree is walked depth-first in component order, so list indices are stable; helpers
		// rely on that to pick fields by position.
		for(Component c : children){
			if(type.isInstance(c)){list.add(type.cast(c));}
			if(c instanceof Container){list.addAll(all((Container) c, type));}
		}
		return list;
	}

	private static AbstractButton button(Container root, String text){
		for(AbstractButton b : all(root, AbstractButton.class)){
			if(text.equals(b.getText())){return b;}
		}
		throw new AssertionError("no button " + text);
	}

	private AbstractButton button(String text){
		return button(this.frame.getRootPane(), text);
	}

	//ボタンを押す(ダイアログが開いても待たない)
	private static void press(Container root, String text) throws Exception{
		// invokeLater keeps a modal dialog opened by the click from blocking the test thread. The
		// empty onEdt call returns once the click has been handled, or once a modal loop is
		// pumping events.
		SwingUtilities.invokeLater(button(root, text)::doClick);
		onEdt(() -> null);
	}

	private void click(String text) throws Exception{
		press(this.frame.getRootPane(), text);
	}

	//題名のウィンドウが表示されるまで待つ
	private static Window window(String title) throws Exception{
		return poll(() -> {
			for(Window w : Window.getWindows()){
				// Only Frames match, so ordinary dialogs are found through showing instead.
				if(w.isShowing() && w instanceof Frame && ((Frame) w).getTitle().equals(title)){return w;}
			}
			return null;
		});
	}

	//表示されているウィンドウの中の部品
	private static <T> T showing(Class<T> type) throws Exception{
		return poll(() -> {
			for(Window w : Window.getWindows()){
				if(w.isShowing() && !all(w, type).isEmpty()){return all(w, type).get(0);}
			}
			return null;
		});
	}

	private static void choose(File f) throws Exception{
		JFileChooser fc = showing(JFileChooser.class);
		// approveSelection acts like pressing OK; the test then waits for the chooser to close and
		// drains the queue so the application's handler has finished.
		onEdt(() -> {fc.setSelectedFile(f); fc.approveSelection(); return null;});
		poll(() -> !fc.isShowing());
		onEdt(() -> null);
	}

	//エラーのダイアログが出るのを待って閉じる
	private static void closeError() throws Exception{
		JOptionPane pane = showing(JOptionPane.class);
		assertEquals(JOptionPane.ERROR_MESSAGE, pane.getMessageType());
		// Setting a value closes the option pane's dialog as if OK had been pressed.
		onEdt(() -> {pane.setValue(JOptionPane.OK_OPTION); return null;});
	}

	private JTabbedPane tabs(){
		return all(this.frame.getRootPane(), JTabbedPane.class).get(0);
	}

	//i番目のキューブのパターンと幅を入力
	private void cube(int i, File patt, String width) throws Exception{
		onEdt(() -> {
			// In tree order, a tab's first text field is the pattern path and its second is the
			// width.
			List<JTextField> f = all((Container) tabs().getComponentAt(i), JTextField.class);
			f.get(0).setText(patt.getPath());
			f.get(1).setText(width);
			return null;
		});
	}

	//光源の位置(コンボ3つ)と色(最後の入力欄3つ)
	private void light(String x, String y, String z, String r, String g, String b) throws Exception{
		onEdt(() -> {
			// The first three combos in the frame are the light's x, y and z; the frame's last
			// three text fields are its colour.
			List<JComboBox> c = all(this.frame.getRootPane(), JComboBox.class);
			c.get(0).setSelectedItem(x);
			c.get(1).setSelectedItem(y);
			c.get(2).setSelectedItem(z);
			List<JTextField> t = all(this.frame.getRootPane(), JTextField.class);
			int n = t.size();
			t.get(n-3).setText(r);
			t.get(n-2).setText(g);
			t.get(n-1).setText(b);
			return null;
		});
	}

	private static String scene(BufferedImage img) throws Exception{
		File f = File.createTempFile("scene", ".png");
		// The temporary PNG is deleted when the JVM exits.
		f.deleteOnExit();
		ImageIO.write(img, "png", f);
		return f.getPath();
	}

	private void open(BufferedImage img) throws Exception{
		click("Open Image...");
		choose(new File(scene(img)));
		// The panel resizes to the opened image, so a matching width shows that the image has been
		// taken in.
		poll(() -> display().getWidth()==img.getWidth());
	}

	private DisplayPanel display(){
		return all(this.frame.getRootPane(), DisplayPanel.class).get(0);
	}

	//表示の画素(上の行から、0xRRGGBB)
	private int[][] pixels() throws Exception{
		return onEdt(() -> {
			DisplayPanel d = display();
			int w = d.getWidth(), h = d.getHeight();
			// Three bytes per pixel with no row padding, matching the panel's pack alignment of 1.
			ByteBuffer b = ByteBuffer.allocate(w*h*3);
			d.readPixels(b);
			int[][] p = new int[h][w];
			for(int y=0; y<h; y++){
				for(int x=0; x<w; x++){
					// Read-back rows start at the bottom, so row y from the top lies at h−1−y. For
					// example, with w = 400 and h = 300, p[0][0] starts at byte 299×400×3 =
					// 358800.
					int i = ((h-1-y)*w+x)*3;
					p[y][x] = (b.get(i)&0xff)<<16 | (b.get(i+1)&0xff)<<8 | (b.get(i+2)&0xff);
				}
			}
			return p;
		});
	}

	//赤い光源で照らされたキューブの上面の画素を、範囲の内と外で数える
	private static int[] red(int[][] p, int x0, int y0, int x1, int y1){
		int[] n = new int[2];
		for(int y=0; y<p.length; y++){
			for(int x=0; x<p[y].length; x++){
				// A pixel counts as red when red exceeds green by more than 100. n[0] counts
				// pixels inside [x0, x1)×[y0, y1) and n[1] those outside, so the range (0, 0, 0,
				// 0) puts every red pixel in n[1].
				if((p[y][x]>>16) - ((p[y][x]>>8)&0xff) > 100){
					n[x>=x0 && x<x1 && y>=y0 && y<y1 ? 0 : 1]++;
				}
			}
		}
		return n;
	}

	//起動し、模様codeのキューブを赤い光源で、マーカーA(60,40,96)の写真を開く
	private void startWithCube(int code) throws Exception{
		// The scene always holds marker A at (60, 40), 96 pixels wide, in 400×300; code only
		// chooses the cube's pattern.
		start();
		redCube(code);
		open(Marker.scene(400, 300, 60, 40, 96, A));
	}

	//1つ目のキューブを模様codeに、赤い光源
	private File redCube(int code) throws Exception{
		File patt = Marker.patt(code);
		// Width 80 matches the marker. With light colour 1, 0, 0, lit faces come out red.
		cube(0, patt, "80");
		light("中央", "中央", "上", "1", "0", "0");
		click("設定を反映させる");
		return patt;
	}

	//動画のフレームで範囲(0,0)-(x1,y1)にキューブが描かれるまで待ち、赤い画素の数を返す
	private int[] cubeArrives(int x1, int y1) throws Exception{
		return poll(() -> {
			int[] r = red(pixels(), 0, 0, x1, y1);
			// More than 2000 red pixels inside the region means a cube has been drawn on a
			// captured frame.
			return r[0] > 2000 ? r : null;
		});
	}

	//////////////// テスト ////////////////

	@Test
	public void startShowsWindow() throws Exception{
		// Expects three menus, one tab, a 320×240 panel and an existing Save Image button; button
		// throws if the button is missing.
		start();
		JMenuBar bar = this.frame.getJMenuBar();
		assertEquals("File", bar.getMenu(0).getText());
		assertEquals("Mode", bar.getMenu(1).getText());
		assertEquals("Confidence", bar.getMenu(2).getText());
		assertEquals(1, tabs().getTabCount());
		assertEquals(320, display().getWidth());
		assertEquals(240, display().getHeight());
		button("Save Image...");
	}

	@Test
	public void openImageDrawsCubeOnMarker() throws Exception{
		startWithCube(A);
		int[][] p = pixels();
		assertEquals(400, p[0].length);
		assertEquals(300, p.length);
		// The marker spans x 60–156 and y 40–136, so the cube drawn over it should fall inside (0,
		// 0)–(200, 180) with no red anywhere else.
		int[] n = red(p, 0, 0, 200, 180);
		assertTrue(n[0] > 2000);
		assertEquals(0, n[1]);
	}

	@Test
	public void confidenceHidesWeakMatch() throws Exception{
		startWithCube(0x1e30); //cfは約0.68
		// Expects the High threshold to exceed this weak match's confidence and Middle to stay
		// below it.
		click("High");
		assertEquals(0, red(pixels(), 0, 0, 0, 0)[1]);
		click("Middle");
		assertTrue(red(pixels(), 0, 0, 0, 0)[1] > 2000);
	}

	@Test
	public void saveImageWritesDisplay() throws Exception{
		startWithCube(A);
		light("中央", "中央", "上", "0", "0", "1"); //上面は青(0x3333ff)
		click("設定を反映させる");
		int[][] p = pixels();
		File png = File.createTempFile("saved", ".png"), jpg = File.createTempFile("saved", ".jpg");
		png.deleteOnExit();
		jpg.deleteOnExit();
		click("Save Image...");
		choose(png);
		BufferedImage bi = ImageIO.read(png);
		for(int y=0; y<300; y++){
			for(int x=0; x<400; x++){
				// The saved PNG must equal the read-back display pixel for pixel; the JPEG is
				// lossy, so only its width is checked.
				assertEquals(p[y][x], bi.getRGB(x, y)&0xffffff);
			}
		}
		click("Save Image...");
		choose(jpg);
		assertEquals(400, ImageIO.read(jpg).getWidth());
		//拡張子が無ければ書き出せないことを知らせる
		File none = new File(png.getPath().replace(".png", ""));
		click("Save Image...");
		choose(none);
		closeError();
		assertFalse(none.exists());
	}

	@Test
	public void cubesFollowTheirOwnMarkersAndWidths() throws Exception{
		start();
		redCube(A);
		BufferedImage scene = Marker.scene(400, 300, 60, 40, 96, A);
		// Marker B at (260, 160) lies outside the first cube's region, so red outside that region
		// can come only from the second cube.
		Marker.draw(scene, 260, 160, 96, B);
		open(scene);
		int[] n1 = red(pixels(), 0, 0, 200, 180);
		click("新規キューブを追加");
		cube(1, Marker.patt(B), "80");
		click("設定を反映させる");
		int[] n2 = red(pixels(), 0, 0, 200, 180);
		// Adding the second cube must leave the first cube's pixels unchanged.
		assertEquals(n1[0], n2[0]);
		assertEquals(0, n1[1]);
		assertTrue(n2[1] > 2000); //2つ目のマーカーの上
		cube(0, Marker.patt(A), "120");
		click("設定を反映させる");
		// A 120 mm cube over the same marker must cover over half again as many pixels as the 80
		// mm one.
		assertTrue(red(pixels(), 0, 0, 200, 180)[0] > n1[0]*3/2);
	}

	@Test
	public void addAndRemoveKeepOneToTenTabs() throws Exception{
		start();
		// Twelve adds must stop at ten tabs and disable the add button.
		for(int i=0; i<12; i++){click("新規キューブを追加");}
		assertEquals(10, tabs().getTabCount());
		assertFalse(button("新規キューブを追加").isEnabled());
		cube(1, new File("second.patt"), "90");
		onEdt(() -> {tabs().setSelectedIndex(0); return null;});
		// Deleting tab 0 renumbers the rest, so the former second cube (width 90) becomes tab "1".
		click("現在のキューブを削除");
		assertEquals("1", tabs().getTitleAt(0));
		assertEquals("90", all((Container) tabs().getComponentAt(0), JTextField.class).get(1).getText());
		// Deleting must always keep one tab, and the delete button is then disabled.
		for(int i=0; i<12; i++){click("現在のキューブを削除");}
		assertEquals(1, tabs().getTabCount());
		assertFalse(button("現在のキューブを削除").isEnabled());
	}

	@Test
	public void settingsSurviveSaveAndLoad() throws Exception{
		start();
		click("新規キューブを追加");
		File patt = redCube(A);
		cube(1, Marker.patt(B), "120");
		File f = File.createTempFile("setting", ".ser");
		f.delete();
		f.deleteOnExit();
		click("Save Setting AS...");
		choose(f);
		//既にあるファイルへは確認してから
		long size = f.length();
		light("左", "奥", "下", "0", "1", "0");
		click("Save Setting AS...");
		choose(f);
		JOptionPane pane = showing(JOptionPane.class);
		onEdt(() -> {pane.setValue("Cancel"); return null;});
		assertEquals(size, f.length());
		//光源の色が数値でなければ保存に失敗したことを知らせ、ファイルはそのまま
		light("左", "奥", "下", "x", "1", "0");
		click("Save Setting");
		closeError();
		assertEquals(size, f.length());
		tearDown();

		start();
		click("Load Setting...");
		choose(f);
		//途中で切れたファイルを読んでも、読み込んだキューブと光源は残る
		File cut = File.createTempFile("cut", ".ser");
		cut.deleteOnExit();
		// The first 40 bytes make a truncated file whose load fails partway through.
		Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(f.toPath()), 40));
		click("Load Setting...");
		choose(cut);
		closeError();
		assertEquals(2, tabs().getTabCount());
		// Text fields in tree order are: tab 1 path and width, tab 2 path and width, then the
		// light colour; all are taken from the file loaded before the truncated one.
		List<JTextField> t = onEdt(() -> all(this.frame.getRootPane(), JTextField.class));
		assertEquals(patt.getPath(), t.get(0).getText());
		assertEquals("80.0", t.get(1).getText());
		assertEquals("120.0", t.get(3).getText());
		assertEquals("上", all(this.frame.getRootPane(), JComboBox.class).get(2).getSelectedItem());
		assertEquals("1.0", t.get(4).getText());
		assertEquals("0.0", t.get(5).getText());
		open(Marker.scene(400, 300, 60, 40, 96, A));
		assertTrue(red(pixels(), 0, 0, 200, 180)[0] > 2000);
	}

	@Test
	public void lightPositionAndColourLightTheTop() throws Exception{
		startWithCube(A);
		light("中央", "中央", "上", "1", "1", "1");
		click("設定を反映させる");
		// Row 80, column 100 lies on the cube's top face; white light from straight above must
		// light it fully.
		assertEquals(0xffffff, pixels()[80][100]);
		light("中央", "中央", "下", "1", "1", "1");
		click("設定を反映させる");
		// With the light from below, the top face gets little blue, so it is dark.
		assertTrue((pixels()[80][100]&0xff) < 80);
		light("中央", "中央", "上", "1", "0", "0");
		click("設定を反映させる");
		int c = pixels()[80][100];
		assertTrue((c>>16) > 240 && (c&0xff) < 70); //赤
	}

	//動画(Win): スタンドインのカメラから640x480のフレーム
	@Test
	public void movieWinShowsFramesAndCancelKeepsIt() throws Exception{
		start(scene(Marker.scene(400, 300, 60, 40, 96, A)));
		CaptureDeviceManager.addDevice(new CaptureDeviceInfo("640x480 camera", new MediaLocator("scene://"), new Format[]{DataSource.FORMATS[1]}));
		redCube(A);
		click("Movie(Win)");
		Window d = window("Select Capture Device");
		List<JComboBox> c = all(d, JComboBox.class);
		assertEquals("Stand-in camera", c.get(0).getSelectedItem());
		//デバイスを替えるとフォーマットもそのデバイスのものになる
		onEdt(() -> {c.get(0).setSelectedItem("640x480 camera"); return null;});
		press(d, "OK");
		assertEquals(0, cubeArrives(320, 290)[1]);
		assertEquals(640, display().getWidth());
		//Cancelで元のモードに戻り、キャプチャを再開する(再開でシーンを読み直す)
		DataSource.scene = Marker.scene(400, 300, 240, 160, 96, A);
		click("Movie(Win)");
		press(window("Select Capture Device"), "Cancel");
		poll(() -> red(pixels(), 0, 0, 320, 290)[1] > 2000);
		assertTrue(button("Movie(Win)").isSelected());
	}

	//動画(Mac): QuickTimeのスタンドインから400x300のフレーム
	@Test
	public void movieMacShowsFramesOfAskedSize() throws Exception{
		start(scene(Marker.scene(200, 150, 30, 20, 48, A)));
		redCube(A);
		click("Movie(Mac)");
		Window d = window("Select Width,Height,Frame Rate");
		List<JTextField> t = all(d, JTextField.class);
		// Asks for 400×300 at 10 fps, double the 200×150 scene, and expects the panel to take the
		// asked size.
		onEdt(() -> {t.get(0).setText("400"); t.get(1).setText("300"); t.get(2).setText("10"); return null;});
		press(d, "OK");
		assertEquals(0, cubeArrives(200, 180)[1]);
		assertEquals(400, display().getWidth());
		assertEquals(300, display().getHeight());
		click("Still");
		// No image was opened, so Still returns to the black startup raster and no red remains.
		assertEquals(0, red(pixels(), 0, 0, 0, 0)[1]);
	}

}
