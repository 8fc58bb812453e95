/*
 * Builds the main window of a program that draws a list of per-object settings and a light over a
 * background, which comes either from a still image or from a video capture source. The window
 * wires each menu, button and dialog to a DisplayPanel. The lists setting and light are handed to
 * DisplayPanel by reference. The form widgets write into them only on apply, on a settings save,
 * or on a settings load, and only the apply button then calls DisplayPanel.reflectSetting.
 * Switching to a movie mode pauses capture, disables the main window and opens a reusable dialog;
 * mode is committed only when that dialog's OK path succeeds, and cancelling restores the previous
 * mode and restarts capture.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.Format;
import javax.media.MediaException;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.jogamp.opengl.GL2;

import kGLModel.KGLLight;

import quicktime.QTException;

/**
 * The window the user sees is the separate frame field; this JFrame itself gets an empty title and
 * is not shown anywhere in this class.
 */
@SuppressWarnings("serial")
public class ARchemy extends JFrame{

	private JFrame frame; //メインウィンドウ
	private JMenuItem fileMenuItem01, fileMenuItem04; //画像を開くボタン＆設定保存ボタン(メニューバー)
	private JRadioButtonMenuItem radioButtonMenuItem01_01, radioButtonMenuItem01_02, radioButtonMenuItem01_03; //モードを切り替えるボタン(メニューバー)
	
	private DisplayPanel displayPanel; //レンダリング表示
	private MyGLNyARRasterStill img = null; //背景画像(DisplayPanelに通す)
	private String imgPath = null; //背景画像のパス
	/**
	 * Current background size in pixels. It sizes the panel, the outer window and the readback
	 * buffer for Save Image, and is replaced by the opened image's size, the chosen capture
	 * format's size or the width and height typed for Mac.
	 */
	private int displayPanel_w = 320, displayPanel_h = 240;
	private String settingPath = null; //設定ファイルの場所
	private JLabel settingPathLabel; //付加情報に表示
	private JButton cubeAddButton, cubeRemoveButton; //キューブ追加・削除ボタン(設定情報タブ)
	private JTabbedPane settingTabbedPane;
	private int other_w = 400, other_h = 620; //付加情報のサイズ(整合性を取るためにマジックナンバー使用)
	/**
	 * Bounds on the number of setting tabs; the add and remove buttons are enabled or disabled so
	 * that the count stays between them.
	 */
	private int settingTabbedPane_max = 10, settingTabbedPane_min = 1;
	/**
	 * Element i is edited by tab i of settingTabbedPane. The same list object is given to
	 * DisplayPanel, and the apply button locks it while writing.
	 */
	private LinkedList<Setting> setting = new LinkedList<Setting>(); //キューブの設定に関する情報
	
	//光源の設定
	private LinkedList<KGLLight> light = new LinkedList<KGLLight>();
	private JComboBox lightPositionComboX, lightPositionComboY, lightPositionComboZ;
	private JTextField lightColorTextR, lightColorTextG, lightColorTextB;
	
	//デバイス選択・フレームレート設定（モード切り替えの時に使用）
	private JFrame deviceFrame = new JFrame();
	/**
	 * Set only after a movie dialog's OK succeeds, so cancellChangeMode can fall back to the mode
	 * that was active before the dialog opened.
	 */
	private int mode = 0; //0:still,1:movie(win),2:movie(mac)
	//for movie(win)
	private LinkedList<CaptureDeviceInfo> deviceList = new LinkedList<CaptureDeviceInfo>(); //検出可能な映像キャプチャデバイスのリストを格納、インデックスでDeviceComboから参照可能
	private JComboBox deviceCombo; //(deviceFrameに配置)
	/**
	 * Refilled by changeDevice in the same order as formatComboData, so the format combo's
	 * selected index picks the matching VideoFormat.
	 */
	private LinkedList<VideoFormat> videoFormat = new LinkedList<VideoFormat>(); //検出したデバイスがサポートするフォーマットからビデオを抜き出したもの、インデックスでFormatComboから参照可能
	private JComboBox formatCombo; //(deviceFrameに配置)
	private Vector<String> formatComboData = new Vector<String>(); //FormatCombo用vector
	//for movie(win,mac)
	private JTextField frameRateText; //(deviceFrameに配置)
	private JTextField widthText; //(deviceFrameに配置)
	private JTextField heightText; //(deviceFrameに配置)

	/**
	 * Builds the menu bar, the display panel, the settings column and the light controls. It
	 * creates one default Setting and one default light, then shows the frame sized to fit both
	 * the panel and the fixed-width settings column.
	 */
	public ARchemy(){
		super("");

		//////////////////////MenuBar//////////////////////
		this.frame = new JFrame("ARchemy");
		this.frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JMenuBar menuBar = new JMenuBar();
		this.frame.setJMenuBar(menuBar);
		
		//File
		JMenu fileMenu = new JMenu("File");
		//Open Image
		this.fileMenuItem01 = new JMenuItem("Open Image...");
		// Loads a picture as the still background. If reading throws, or ImageIO finds no reader
		// and returns null, the method returns and nothing is changed.
		this.fileMenuItem01.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				JFileChooser filechooser;
				if(imgPath==null){
					filechooser = new JFileChooser();
				}else{
					// Starts the chooser in the folder of the previously opened image by cutting
					// the path at its last separator.
					filechooser = new JFileChooser(imgPath.substring(0, imgPath.lastIndexOf(File.separatorChar)));
				}
				int selected = filechooser.showOpenDialog(null);
				if(selected==JFileChooser.APPROVE_OPTION){
					File file = filechooser.getSelectedFile();
					BufferedImage bi = null;
					try{
						bi = ImageIO.read(file);
					}catch(Exception x){
						x.printStackTrace();
					}
					if(bi==null){return;}
					
					// The panel takes the image's exact size. The frame width adds the settings
					// column, and its height is the larger of the image height and other_h; e.g. a
					// 640x480 image gives 1040 by 620 plus insets.
					displayPanel_w = bi.getWidth(); 
					displayPanel_h = bi.getHeight();
					displayPanel.setPreferredSize(new Dimension(displayPanel_w, displayPanel_h));
					displayPanel.setMaximumSize(new Dimension(displayPanel_w, displayPanel_h));
					Insets insets = frame.getInsets();
					frame.setSize(insets.left + displayPanel_w + other_w + insets.right, insets.top + (displayPanel_h > other_h ? displayPanel_h : other_h) + insets.bottom);
					
					// A setBuffer failure is only printed, so the new raster is still recorded and
					// passed to the panel below.
					img = new MyGLNyARRasterStill(bi, false);
					try{img.setBuffer(bi);
					}catch(Exception x){
						x.printStackTrace();
					}
					// Recorded only after a successful read, so the next chooser opens in this
					// image's folder.
					imgPath = filechooser.getSelectedFile().getAbsolutePath();
					
					displayPanel.changeBG(displayPanel_w, displayPanel_h, img);
					
				}
			}
		});
		//Save Image
		JMenuItem fileMenuItem02 = new JMenuItem("Save Image...");
		// Reads the rendered panel back and writes it in the format named by the file's extension.
		fileMenuItem02.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				JFileChooser filechooser = new JFileChooser();
				int selected = filechooser.showSaveDialog(null);
				if(selected==JFileChooser.APPROVE_OPTION){
					File file = filechooser.getSelectedFile();
					
					////////書き出し形式認識＆処理////////////
					String s_file = file.getName();
					// Takes the text after the last dot, in lower case. With no dot, lastIndexOf
					// gives -1 and the whole name is used; an unknown format makes ImageIO.write
					// return false, which is turned into the error dialog below.
					String s_format = s_file.substring( s_file.lastIndexOf('.')+1 ).toLowerCase();
					// Three bytes per pixel, so 320x240 needs 230400 bytes; the indexing below
					// treats the buffer as rows of width*3 bytes.
					ByteBuffer b = ByteBuffer.allocate(displayPanel_w*displayPanel_h*3);
					displayPanel.readPixels(b);
					BufferedImage bi = new BufferedImage(displayPanel_w, displayPanel_h, BufferedImage.TYPE_INT_RGB);
					byte[] ar_i = b.array();
					int idx_i = 0, o_y = 0;
					// Buffer rows are taken from last to first, so buffer row h-1 lands on image
					// row 0. E.g. at 320x240, output pixel (2,0) reads offset 960*239+6 = 229446.
					for(int i_y=displayPanel_h-1; i_y>=0; i_y--, o_y++){
						for(int i_x=0; i_x<displayPanel_w; i_x++){
							idx_i = displayPanel_w*3*i_y + i_x*3;
							// Masking with 0xff stops sign extension of Java's signed bytes; the
							// three bytes become the red, green and blue parts of a 0xRRGGBB
							// value.
							int rgb = (((ar_i[idx_i+0]&0xff)<<16)|((ar_i[idx_i+1]&0xff)<< 8)|(ar_i[idx_i+2]&0xff));
							bi.setRGB(i_x,o_y,rgb);
						}
					}
					////////////////////////////////////
					
					try{if(!ImageIO.write(bi, s_format, file)){throw new IOException("形式"+s_format+"には対応していません");}
					}catch(Exception x){
						x.printStackTrace();
						JOptionPane.showMessageDialog(null, "画像の保存に失敗しました。", "Error", JOptionPane.ERROR_MESSAGE);
					}
				}
				
			}
		});
		//Load Setting
		JMenuItem fileMenuItem03 = new JMenuItem("Load Setting...");
		fileMenuItem03.addActionListener(new ActionListener(){
			@SuppressWarnings("unchecked")
			public void actionPerformed(ActionEvent e){
				JFileChooser filechooser;
				if(settingPath==null){
					filechooser = new JFileChooser();
				}else{
					filechooser = new JFileChooser(settingPath.substring(0, settingPath.lastIndexOf(File.separatorChar)));
				}
				int selected = filechooser.showOpenDialog(null);
				if(selected == JFileChooser.APPROVE_OPTION){
					// Reads the setting list and then the light list, the same order saveSetting
					// writes them. A failed read jumps to the catch before the current lists are
					// cleared.
					try(FileInputStream fs = new FileInputStream(filechooser.getSelectedFile());
						ObjectInputStream os = new ObjectInputStream(fs)){
						//読み終えてから今の設定と置き換える
						LinkedList<Setting> ll1 = (LinkedList<Setting>) os.readObject();
						LinkedList<KGLLight> ll2 = (LinkedList<KGLLight>) os.readObject();
						//setting
						setting.clear();
						// Tabs are rebuilt from scratch with 1-based titles, so tab i again edits
						// setting element i.
						settingTabbedPane.removeAll();
						int i = 0;
						for(Setting o : ll1){
							setting.add(o);
							settingTabbedPane.addTab(Integer.toString(i+1), new SettingPanel(o));
							SettingPanel sp = (SettingPanel) settingTabbedPane.getComponentAt(i);
							sp.setSetting(o);
							i++;
						}
						// Same enable rule as the add and remove buttons, recomputed for the
						// loaded count; e.g. 10 loaded entries disable add, and 1 entry disables
						// remove.
						int cnt = settingTabbedPane.getTabCount();
						if(cnt < settingTabbedPane_max){
							cubeAddButton.setEnabled(true);
						}else{
							cubeAddButton.setEnabled(false);
						}
						if(cnt > settingTabbedPane_min){
							cubeRemoveButton.setEnabled(true);
						}else{
							cubeRemoveButton.setEnabled(false);
						}
						settingTabbedPane.setSelectedIndex(0);
						//light
						light.clear();
						// Loaded light objects replace the list contents. Each one is pushed into
						// the light widgets in turn, so the widgets end up showing the last entry.
						for(KGLLight o : ll2){
							light.add(o);
							setLight(o);
						}
						//files
						settingPath = filechooser.getSelectedFile().getAbsolutePath();
						// Remembers the file so Save Setting can overwrite it, shows only the file
						// name, and enables that menu item.
						settingPathLabel.setText(settingPath.substring(settingPath.lastIndexOf(File.separatorChar)+1));
						fileMenuItem04.setEnabled(true);
					}catch(Exception x){
						x.printStackTrace();
						JOptionPane.showMessageDialog(null, "設定ファイルの読み込みに失敗しました。", "Error", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		//Save Setting
		this.fileMenuItem04 = new JMenuItem("Save Setting");
		this.fileMenuItem04.setEnabled(false);
		this.fileMenuItem04.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Overwrites the last loaded or saved file without asking; the item is enabled
				// only once settingPath has been set.
				if(settingPath!=null){
					saveSetting(new File(settingPath));
				}
			}
		});
		//Save Setting AS
		JMenuItem fileMenuItem05 = new JMenuItem("Save Setting AS...");
		fileMenuItem05.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				JFileChooser filechooser = new JFileChooser();
				int selected = filechooser.showSaveDialog(null);
				if(selected==JFileChooser.APPROVE_OPTION){
					File file = filechooser.getSelectedFile();
					// Asks before replacing an existing file. Choosing "OK" returns option index
					// 0, which equals OK_OPTION; Cancel, the default, or closing the dialog writes
					// nothing.
					if(file.exists()){
						Object[] options = { "OK", "Cancel" };
				        int select = JOptionPane.showOptionDialog(frame, "\""+file.getName()+"\"はすでに存在します。置き換えてもよろしいですか？",
				                "Warning", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
				                null, options, options[1]);
				        if(select == JOptionPane.OK_OPTION){
							saveSetting(file);
				        }
					}else{
						saveSetting(file);
					}
				}
			}
		});
		//Quit
		JMenuItem fileMenuItem06 = new JMenuItem("Quit");
		fileMenuItem06.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				System.exit(0);
			}
		});
		menuBar.add(fileMenu);
		fileMenu.add(this.fileMenuItem01);
		fileMenu.add(fileMenuItem02);
		fileMenu.addSeparator();
		fileMenu.add(fileMenuItem03);
		fileMenu.add(fileMenuItem04);
		fileMenu.add(fileMenuItem05);
		fileMenu.add(fileMenuItem06);
		//Mode
		JMenu modeMenu = new JMenu("Mode");
		// Still is selected from the start. Its listener also runs through doClick on each failure
		// path of the movie switches, which re-enables Open Image and sets mode back to 0.
		this.radioButtonMenuItem01_01 = new JRadioButtonMenuItem("Still",true);
		this.radioButtonMenuItem01_01.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				fileMenuItem01.setEnabled(true);
				displayPanel.changeModeToStill();
				mode = 0;
			}
		});
		this.radioButtonMenuItem01_02 = new JRadioButtonMenuItem("Movie(Win)",false);
		this.radioButtonMenuItem01_02.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				changeModeToMovieWin(); //modeの変更は決定ボタンをクリックした時
			}
		});
		this.radioButtonMenuItem01_03 = new JRadioButtonMenuItem("Movie(Mac)",false);
		this.radioButtonMenuItem01_03.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				changeModeToMovieMac(); //modeの変更は決定ボタンをクリックした時
			}
		});
		ButtonGroup buttonGroup01 = new ButtonGroup();
		buttonGroup01.add(this.radioButtonMenuItem01_01);
		buttonGroup01.add(this.radioButtonMenuItem01_02);
		buttonGroup01.add(this.radioButtonMenuItem01_03);
		menuBar.add(modeMenu);
		modeMenu.add(this.radioButtonMenuItem01_01);
		modeMenu.add(this.radioButtonMenuItem01_02);
		modeMenu.add(this.radioButtonMenuItem01_03);
		//Confidence
		JMenu confidenceMenu = new JMenu("Confidence");
		// The four levels pass 0.0, 0.4, 0.6 and 0.8 to DisplayPanel.setConfidence. Off starts
		// selected, but no call is made for it at startup.
		JRadioButtonMenuItem radioButtonMenuItem02_01 = new JRadioButtonMenuItem("Off",true);
		radioButtonMenuItem02_01.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				displayPanel.setConfidence(0.0);
			}
		});
		JRadioButtonMenuItem radioButtonMenuItem02_02 = new JRadioButtonMenuItem("Low",false);
		radioButtonMenuItem02_02.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				displayPanel.setConfidence(0.4);
			}
		});		
		JRadioButtonMenuItem radioButtonMenuItem02_03 = new JRadioButtonMenuItem("Middle",false);
		radioButtonMenuItem02_03.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				displayPanel.setConfidence(0.6);
			}
		});		
		JRadioButtonMenuItem radioButtonMenuItem02_04 = new JRadioButtonMenuItem("High",false);
		radioButtonMenuItem02_04.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				displayPanel.setConfidence(0.8);
			}
		});		
		ButtonGroup buttonGroup02 = new ButtonGroup();
		buttonGroup02.add(radioButtonMenuItem02_01);
		buttonGroup02.add(radioButtonMenuItem02_02);
		buttonGroup02.add(radioButtonMenuItem02_03);
		buttonGroup02.add(radioButtonMenuItem02_04);
		menuBar.add(confidenceMenu);
		confidenceMenu.add(radioButtonMenuItem02_01);
		confidenceMenu.add(radioButtonMenuItem02_02);
		confidenceMenu.add(radioButtonMenuItem02_03);
		confidenceMenu.add(radioButtonMenuItem02_04);
		
		/////////////////////////////////////////////////
		
		//////////////////////MAIN CONTENTS//////////////////////
		this.displayPanel = new DisplayPanel(displayPanel_w, displayPanel_h, setting, light);
		// Preferred and maximum size fix the panel at the background size, and the glue on both
		// sides centres it vertically.
		this.displayPanel.setPreferredSize(new Dimension(displayPanel_w, displayPanel_h));
		this.displayPanel.setMaximumSize(new Dimension(displayPanel_w, displayPanel_h));
		Box b00 = Box.createVerticalBox();
		b00.add(Box.createVerticalGlue());
		b00.add(this.displayPanel);
		b00.add(Box.createVerticalGlue());
		
		this.settingPathLabel = new JLabel("");
		this.settingPathLabel.setPreferredSize(new Dimension(other_w, 30));
		Box b01 = Box.createHorizontalBox();
		b01.add(this.settingPathLabel);
		
		this.cubeAddButton = new JButton("新規キューブを追加");
		this.cubeAddButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Appends a new Setting and gives its tab the next 1-based number, keeping list
				// and tab indexes equal; the new tab is then selected.
				setting.add(new Setting());
				settingTabbedPane.addTab(Integer.toString(setting.size()), new SettingPanel(setting.getLast()));
				int cnt = settingTabbedPane.getTabCount();
				settingTabbedPane.setSelectedIndex(cnt-1);
				// At the maximum of 10 tabs adding is disabled; removal becomes possible as soon
				// as there is more than one tab.
				if(cnt >= settingTabbedPane_max){
					cubeAddButton.setEnabled(false);
				}
				if(cnt > settingTabbedPane_min){
					cubeRemoveButton.setEnabled(true);
				}
			}
		});
		this.cubeRemoveButton = new JButton("現在のキューブを削除");
		this.cubeRemoveButton.setEnabled(false);
		this.cubeRemoveButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// Removes the same index from the list and from the tab pane, then renumbers the
				// titles; e.g. removing tab 2 of 3 turns the old tab 3 into tab 2.
				int idx = settingTabbedPane.getSelectedIndex();
				setting.remove(idx);
				settingTabbedPane.remove(idx);
				int cnt = settingTabbedPane.getTabCount();
				for(int i=0; i<cnt;i++){
					settingTabbedPane.setTitleAt(i, Integer.toString(i+1));
				}
				if(cnt < settingTabbedPane_max){
					cubeAddButton.setEnabled(true);
				}
				// Disabled at one tab, so at least one Setting and one tab remain.
				if(cnt <= settingTabbedPane_min){
					cubeRemoveButton.setEnabled(false);
				}
			}
		});
		Box b02 = Box.createHorizontalBox();
		b02.add(this.cubeAddButton);
		b02.add(this.cubeRemoveButton);
		
		// Scroll tab layout keeps every tab header on one row within the fixed width.
		this.settingTabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
		this.settingTabbedPane.setMaximumSize(new Dimension(other_w, 0)); //縦に大きくなってもいいが横幅固定
		for(int i=0; i<settingTabbedPane_min; i++){ //設定ファイル読み込み時に中身の個数分まとめて追加し直すのでそれ以外の時に最前しか存在しないように
			setting.add(new Setting());
			settingTabbedPane.addTab(Integer.toString(i+1), new SettingPanel(setting.getLast()));
		}
		this.settingTabbedPane.addChangeListener(new ChangeListener(){ //現在選択されているSettingPanelを再表示させる
			public void stateChanged(ChangeEvent e){
				// getSelectedComponent returns null while the pane is empty, e.g. right after
				// removeAll during a settings load.
				SettingPanel sp = (SettingPanel) settingTabbedPane.getSelectedComponent();
				if(sp!=null){sp.redisplay();}
			}
		});
		
		//光源の位置
		JLabel lightPositionLabel = new JLabel("光源の位置");
		// getLight and setLight match these labels by text, so changing a string here needs the
		// same change in both methods.
		String[] lightPositionComboDataX = {"右","中央","左"};
		this.lightPositionComboX = new JComboBox(lightPositionComboDataX);
		String[] lightPositionComboDataY = {"奥","中央","手前"};
		this.lightPositionComboY = new JComboBox(lightPositionComboDataY);
		String[] lightPositionComboDataZ = {"上","中央","下"};
		this.lightPositionComboZ = new JComboBox(lightPositionComboDataZ);
		JPanel p04 = new JPanel();
		p04.setMaximumSize(new Dimension(other_w, 0));
		p04.setLayout(new FlowLayout(FlowLayout.LEFT));
		p04.add(lightPositionLabel);
		p04.add(this.lightPositionComboX);
		p04.add(this.lightPositionComboY);
		p04.add(this.lightPositionComboZ);
		//光源の色
		JLabel lightColorLabel = new JLabel("光源の色(R,G,B)");
		this.lightColorTextR = new JTextField("",3);
		this.lightColorTextG = new JTextField("",3);
		this.lightColorTextB = new JTextField("",3);
		JPanel p05 = new JPanel();
		p05.setMaximumSize(new Dimension(other_w, 0));
		p05.setLayout(new FlowLayout(FlowLayout.LEFT));
		p05.add(lightColorLabel);
		p05.add(this.lightColorTextR);
		p05.add(this.lightColorTextG);
		p05.add(this.lightColorTextB);
		// Creates one default light on GL_LIGHT0 and copies it into the widgets, so the colour
		// fields start filled in.
		this.light.add(new KGLLight(GL2.GL_LIGHT0, 0.0f, 0.0f, 1.0f, 0.8f, 0.8f, 0.8f));
		setLight(light.getLast());
		
		//決定ボタン(SettingPanelをセッティングに投影)
		JButton button1 = new JButton("設定を反映させる");
		// Copies each tab's values into its Setting by index and the light widgets into light
		// element 0, holding each list's lock while writing, then asks DisplayPanel to apply them.
		button1.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				int i = 0;
				synchronized(setting){
					for(Setting s : setting){
						SettingPanel sp = (SettingPanel) settingTabbedPane.getComponentAt(i);
						sp.getSetting(s);
						i++;
					}
				}
				synchronized(light){
					//light
					getLight(light.get(0));
				}
				displayPanel.reflectSetting();
			}
		});
		Box b06 = Box.createHorizontalBox();
		b06.add(button1);

		Box b99 = Box.createVerticalBox();
		b99.add(b01);
		b99.add(b02);
		b99.add(this.settingTabbedPane);
		b99.add(p04);
		b99.add(p05);
		b99.add(b06);
		b99.add(Box.createVerticalGlue());
		/////////////////////////////////////////////////////////


		//////////////JFrame & JPanel //////////////////
		this.frame.getContentPane().setLayout(new BorderLayout());
		// The settings column sits on the line-end side, to the right of the panel in a
		// left-to-right layout.
		this.frame.getContentPane().add(b00, BorderLayout.CENTER);
		this.frame.getContentPane().add(b99, BorderLayout.AFTER_LINE_ENDS);
		this.frame.setVisible(true);
		// Insets are read after setVisible, once the frame is displayable and its border is known.
		// With the default 320x240 the frame is 720 by 620 plus insets.
		Insets insets = frame.getInsets();
		this.frame.setSize(insets.left + displayPanel_w + other_w + insets.right, insets.top + (displayPanel_h > other_h ? displayPanel_h : other_h) + insets.bottom);
	
		// Closing the dialog with its window button acts like Cancel. Both movie dialogs reuse
		// this one deviceFrame, which is only disposed and never replaced.
		this.deviceFrame.addWindowListener(new WindowAdapter(){
			@Override
			public void windowClosing(WindowEvent e){
				 cancellChangeMode();
			}
		});
		/////////////////////////////////////////////////////////////
	}

	/**
	 * Pauses capture, disables the main window, checks that JMF classes load, and collects capture
	 * devices that offer a video format. It then opens the dialog for choosing device, format and
	 * frame rate; each failure shows an error and falls back to Still.
	 */
	public void changeModeToMovieWin(){
		this.displayPanel.pauseCapture();
		frame.setEnabled(false);
		
		//まずクラスが存在するかを確認(-->クラスが存在しなければNoClassDefFoundErrorが発生する)
		try{new MediaException();
		}catch(NoClassDefFoundError e){
			JOptionPane.showMessageDialog(null, "動画(Win)モードへの切り替えに失敗しました。JMFがインストールされていません。静止画モードへ切り替えます。", "Error", JOptionPane.ERROR_MESSAGE);
			frame.setEnabled(true);
			radioButtonMenuItem01_01.doClick();
			return;	
		}
		
		//カメラやキャプチャーボードなどビデオキャプチャーが可能なデバイスを検出
		deviceList.clear();
		Vector dl = CaptureDeviceManager.getDeviceList(null); //CaptureDeviceInfoのVectorクラス
		// getDeviceList(null) lists all registered devices; a null or empty result leaves nothing
		// to choose from.
		if(dl==null || dl.size()<1){
			JOptionPane.showMessageDialog(null, "デバイスを検出できませんでした。静止画モードへ切り替えます。", "Error", JOptionPane.ERROR_MESSAGE);
			frame.setEnabled(true);
			radioButtonMenuItem01_01.doClick();
			return;
		}
		// Keeps a device once if any of its formats is a VideoFormat; the break stops it being
		// added again for each further video format.
		for(int i=0; i<dl.size(); i++){
			CaptureDeviceInfo di = (CaptureDeviceInfo) dl.elementAt(i);
			Format[] f = di.getFormats();
			for(int j=0; j<f.length; j++){
				if(f[j] instanceof VideoFormat){
					deviceList.add(di);
					break;
				}
			}
		}
		if(deviceList.size()==0){
			JOptionPane.showMessageDialog(null, "キャプチャデバイスを検出できませんでした。静止画モードへ切り替えます。", "Error", JOptionPane.ERROR_MESSAGE);
			frame.setEnabled(true);
			radioButtonMenuItem01_01.doClick();
			return;
		}
		//配置
		deviceFrame.getContentPane().removeAll();
		// The content is cleared first because deviceFrame is reused each time a dialog opens.
		deviceFrame.setTitle("Select Capture Device");
		JLabel deviceLabel = new JLabel("デバイス");
		Vector<String> deviceComboData = new Vector<String>();
		for(int i=0; i<deviceList.size(); i++){
			deviceComboData.add(deviceList.get(i).getName());
		}
		// Combo entries follow deviceList order, so the selected index picks the CaptureDeviceInfo
		// in the OK handler.
		this.deviceCombo = new JComboBox(deviceComboData);
		this.deviceCombo.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				changeDevice(deviceCombo.getSelectedIndex());
			}
		});
		// Setting the index fires the action listener even though 0 is already selected. So
		// changeDevice(0) fills the format lists before formatCombo is created from
		// formatComboData below.
		this.deviceCombo.setSelectedIndex(0);
		JPanel p1 = new JPanel();
		p1.setLayout(new FlowLayout(FlowLayout.LEFT));
		p1.add(deviceLabel);
		p1.add(this.deviceCombo);

		JLabel formatLabel = new JLabel("フォーマット");
		// The combo is built on the shared Vector; later device changes give it a new model in
		// changeDevice.
		this.formatCombo = new JComboBox(formatComboData);
		JPanel p2 = new JPanel();
		p2.setLayout(new FlowLayout(FlowLayout.LEFT));
		p2.add(formatLabel);
		p2.add(this.formatCombo);
		
		JLabel frameRateLabel = new JLabel("フレームレート(fps)");
		this.frameRateText = new JTextField("15", 4);
		JPanel p3 = new JPanel();
		p3.setLayout(new FlowLayout(FlowLayout.LEFT));
		p3.add(frameRateLabel);
		p3.add(this.frameRateText);
		
		JButton OKButton = new JButton("OK");
		OKButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// The combo index matches videoFormat because changeDevice fills both in the same
				// loop.
				VideoFormat vf = videoFormat.get(formatCombo.getSelectedIndex());
				//エンコード形式を調べる
				if( vf.getEncoding().equals("yuv") ){
					// Non-YUV encodings skip this block. The first switch only names the YUV type
					// for the error message, and an unlisted type leaves the name empty.
					YUVFormat f = (YUVFormat) vf;
					String str = "";
					switch(f.getYuvType()){
					case YUVFormat.YUV_YVU9: str = "YUV_YVU9"; break;
					case YUVFormat.YUV_YUYV: str = "YUV_YUYV"; break;
					case YUVFormat.YUV_411: str = "YUV_411"; break;
					case YUVFormat.YUV_422: str = "YUV_422"; break;
					case YUVFormat.YUV_420: str = "YUV_420"; break;
					case YUVFormat.YUV_111: str = "YUV_111"; break;
					case YUVFormat.YUV_SIGNED: str = "YUV_SIGNED"; break;
					}
					// Any YUV type except YUYV closes the dialog and reverts to Still through the
					// Still item's listener.
					switch(f.getYuvType()){
					case YUVFormat.YUV_YUYV: break;
					default:
						JOptionPane.showMessageDialog(null, "エンコード形式"+str+"には対応していません。静止画モードへ切り替えます。", "Error", JOptionPane.ERROR_MESSAGE);
						frame.setEnabled(true);
						radioButtonMenuItem01_01.doClick();
						deviceFrame.dispose();
						return; //未対応のエンコード形式のときのみここに飛ぶ
					}
				}
				
				// The dialog is closed and Open Image disabled before capture starts; a failure
				// below reverts through the Still item, which re-enables Open Image.
				frame.setEnabled(true);
				fileMenuItem01.setEnabled(false);
				deviceFrame.dispose();
				// The panel and frame take the chosen format's frame size; e.g. 320x240 gives a
				// frame of 720 by 620 plus insets.
				displayPanel_w = (int) vf.getSize().getWidth();
				displayPanel_h = (int) vf.getSize().getHeight();
				displayPanel.setPreferredSize(new Dimension(displayPanel_w, displayPanel_h));
				displayPanel.setMaximumSize(new Dimension(displayPanel_w, displayPanel_h));
				Insets insets = frame.getInsets();
				frame.setSize(insets.left + displayPanel_w + other_w + insets.right, insets.top + (displayPanel_h > other_h ? displayPanel_h : other_h) + insets.bottom);
				
				try{
					CaptureDeviceInfo di = deviceList.get(deviceCombo.getSelectedIndex());
					// Passes a copy of the chosen format with the typed frame rate. A non-numeric
					// rate throws NumberFormatException into the catch, and mode becomes 1 only if
					// this call returns.
					displayPanel.changeModeToMovieWin(di, new VideoFormat(vf.getEncoding(), vf.getSize(), vf.getMaxDataLength(), null, Float.parseFloat(frameRateText.getText())));					
					mode=1;
				}catch(Exception x){
					x.printStackTrace();
					JOptionPane.showMessageDialog(null, "動画(Win)モードへの切り替えに失敗しました。静止画モードへ切り替えます。", "Error", JOptionPane.ERROR_MESSAGE);
					radioButtonMenuItem01_01.doClick();
				}
			}
		});
		JButton CancelButton = new JButton("Cancel");
		CancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				cancellChangeMode();
			}
		});
		JPanel p4 = new JPanel();
		p4.setLayout(new FlowLayout(FlowLayout.CENTER));
		p4.add(OKButton);
		p4.add(CancelButton);
		
		deviceFrame.getContentPane().setLayout(new BoxLayout(deviceFrame.getContentPane(), BoxLayout.PAGE_AXIS));
		deviceFrame.getContentPane().add(p1);
		deviceFrame.getContentPane().add(p2);
		deviceFrame.getContentPane().add(p3);
		deviceFrame.getContentPane().add(p4);
		deviceFrame.pack(); 
		deviceFrame.setVisible(true);
	}
	
	/**
	 * Follows the same flow as the Windows switch, but checks that QuickTime classes load and asks
	 * only for width, height and frame rate, with defaults 320, 240 and 15.
	 */
	public void changeModeToMovieMac(){
		this.displayPanel.pauseCapture();
		frame.setEnabled(false);

		//まずクラスが存在するかを確認(-->クラスが存在しなければNoClassDefFoundErrorが発生する)
		try{new QTException(0); //存在確認のためだけに生成するので値は適当
		}catch(NoClassDefFoundError e){
			JOptionPane.showMessageDialog(null, "動画(mac)モードへの切り替えに失敗しました。QuickTimeがインストールされていません。静止画モードへ切り替えます。", "Error", JOptionPane.ERROR_MESSAGE);
			frame.setEnabled(true);
			radioButtonMenuItem01_01.doClick();
			return;	
		}
		
		//配置
		deviceFrame.getContentPane().removeAll();
		deviceFrame.setTitle("Select Width,Height,Frame Rate");
		JLabel widthLabel = new JLabel("幅");
		this.widthText = new JTextField("320", 4);
		JPanel p1 = new JPanel();
		p1.setLayout(new FlowLayout(FlowLayout.LEFT));
		p1.add(widthLabel);
		p1.add(this.widthText);

		JLabel heightLabel = new JLabel("高さ");
		this.heightText = new JTextField("240", 4);
		JPanel p2 = new JPanel();
		p2.setLayout(new FlowLayout(FlowLayout.LEFT));
		p2.add(heightLabel);
		p2.add(this.heightText);
		
		JLabel frameRateLabel = new JLabel("フレームレート(fps)");
		this.frameRateText = new JTextField("15", 4);
		JPanel p3 = new JPanel();
		p3.setLayout(new FlowLayout(FlowLayout.LEFT));
		p3.add(frameRateLabel);
		p3.add(this.frameRateText);
		
		JButton OKButton = new JButton("OK");
		OKButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				int w = Integer.parseInt(widthText.getText()), h = Integer.parseInt(heightText.getText()); //整数でなければダイアログを開いたまま
				frame.setEnabled(true);
				fileMenuItem01.setEnabled(false);
				deviceFrame.dispose();
				displayPanel_w = w;
				displayPanel_h = h;
				displayPanel.setPreferredSize(new Dimension(displayPanel_w, displayPanel_h));
				displayPanel.setMaximumSize(new Dimension(displayPanel_w, displayPanel_h));
				Insets insets = frame.getInsets();
				frame.setSize(insets.left + displayPanel_w + other_w + insets.right, insets.top + (displayPanel_h > other_h ? displayPanel_h : other_h) + insets.bottom);
				
				try{
					// mode becomes 2 only if this call returns; a bad rate or a capture failure
					// reverts to Still.
					displayPanel.changeModeToMovieMac(displayPanel_w, displayPanel_h, Float.parseFloat(frameRateText.getText()));
					mode=2;
				}catch(Exception x){
					JOptionPane.showMessageDialog(null, "動画(Mac)モードへの切り替えに失敗しました。静止画モードへ切り替えます。", "Error", JOptionPane.ERROR_MESSAGE);
					radioButtonMenuItem01_01.doClick();
				}
			}
		});
		JButton CancelButton = new JButton("Cancel");
		CancelButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				cancellChangeMode();
			}
		});
		JPanel p4 = new JPanel();
		p4.setLayout(new FlowLayout(FlowLayout.CENTER));
		p4.add(OKButton);
		p4.add(CancelButton);
		
		deviceFrame.getContentPane().setLayout(new BoxLayout(deviceFrame.getContentPane(), BoxLayout.PAGE_AXIS));
		deviceFrame.getContentPane().add(p1);
		deviceFrame.getContentPane().add(p2);
		deviceFrame.getContentPane().add(p3);
		deviceFrame.getContentPane().add(p4);
		deviceFrame.pack(); 
		deviceFrame.setVisible(true);
	}

	/**
	 * Undoes an open mode dialog: it re-enables the main window, closes the dialog, reselects the
	 * radio item of the unchanged mode and restarts capture in that mode.
	 */
	private void cancellChangeMode(){
		frame.setEnabled(true);
		deviceFrame.dispose();
		JRadioButtonMenuItem item;
		// An unknown mode value returns before the radio items or capture are touched.
		switch(mode){
		case 0: item = radioButtonMenuItem01_01; break;
		case 1: item = radioButtonMenuItem01_02; break;
		case 2: item = radioButtonMenuItem01_03; break;
		default: return;
		}
		// setSelected does not fire the item's ActionListener, so the mode-switch handlers do not
		// run again.
		item.setSelected(true);
		displayPanel.restartCapture(mode);
	}

	/**
	 * Rebuilds videoFormat and formatComboData together from the chosen device's formats, keeping
	 * only VideoFormat entries, so both lists stay index-aligned.
	 */
	public void changeDevice(int idx){
		videoFormat.clear();
		formatComboData.clear();
		
		Format[] f = deviceList.get(idx).getFormats();
		for(int i=0; i<f.length; i++){
			if(f[i] instanceof VideoFormat){
				VideoFormat vf = (VideoFormat)f[i];
				videoFormat.add(vf);
				// The combo text is the encoding in upper case plus width and height, e.g.
				// "YUV:320X240".
				formatComboData.add(vf.getEncoding().toUpperCase()+":"+(int)vf.getSize().getWidth()+"X"+(int)vf.getSize().getHeight());
			}
		}
		if(formatCombo!=null){formatCombo.setModel(new DefaultComboBoxModel(formatComboData));} //作り直しをコンボに知らせる(最初の呼び出しはコンボを作る前)
	}

	/**
	 * Copies the widgets into the shared objects first, then serializes setting and light in that
	 * order, the order Load Setting reads them back. On success the file becomes the target of
	 * Save Setting.
	 */
	private void saveSetting(File f){
		try{
			//setting
			int i = 0;
			// Tab i is read into setting element i, which relies on the list and the tab pane
			// having equal length.
			for(Setting s : setting){
				SettingPanel sp = (SettingPanel) settingTabbedPane.getComponentAt(i);
				sp.getSetting(s);
				i++;
			}
			//light
			getLight(light.get(0)); //入力欄が数値でなければファイルを開く前に失敗する
			FileOutputStream fs = new FileOutputStream(f);
			ObjectOutputStream os = new ObjectOutputStream(fs);
			// Whole LinkedList objects are written, so each Setting and KGLLight must be
			// serializable; otherwise writeObject throws and the error dialog is shown.
			os.writeObject(setting); 
			os.writeObject(light);
			
			os.flush();
			os.close();
			fs.close();
			//files
			settingPath = f.getAbsolutePath();
			// Path bookkeeping runs only after the write has succeeded.
			settingPathLabel.setText(settingPath.substring(settingPath.lastIndexOf(File.separatorChar)+1));
			fileMenuItem04.setEnabled(true);
		}catch(Exception x){
			x.printStackTrace();
			JOptionPane.showMessageDialog(null, "設定ファイルの保存に失敗しました。", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Maps each combo label to 1, -1 or 0 and parses the colour fields as floats. Any label other
	 * than the two ends counts as 0, and a non-numeric colour throws NumberFormatException to the
	 * caller after pos has already been set.
	 */
	private void getLight(KGLLight l){
		float x, y, z;
		String si = (String) this.lightPositionComboX.getSelectedItem();
		if(si.equals("右")){x =  1.0f;
		}else if(si.equals("左")){x = -1.0f;
		}else{                    x =  0.0f;}
		si = (String) this.lightPositionComboY.getSelectedItem();
		if(si.equals("奥")){y =  1.0f;
		}else if(si.equals("手前")){y = -1.0f;
		}else{                      y =  0.0f;}
		si = (String) this.lightPositionComboZ.getSelectedItem();
		if(si.equals("上")){z =  1.0f;
		}else if(si.equals("下")){z = -1.0f;
		}else{                    z =  0.0f;}
		
		l.pos.set_XYZ(x, y, z);
		l.dif.set_COLOR(Float.parseFloat(lightColorTextR.getText()), 
										Float.parseFloat(lightColorTextG.getText()),
										Float.parseFloat(lightColorTextB.getText()));
	}
	
	/**
	 * Inverse of getLight: only exactly 1 or -1 selects an end label, and any other coordinate
	 * shows the centre entry, so e.g. 0.5 comes back as 0 on the next getLight.
	 */
	private void setLight(KGLLight l){
		float x = l.pos.X();
		if(x == 1.0f){this.lightPositionComboX.setSelectedItem("右");
		}else if(x == -1.0f){this.lightPositionComboX.setSelectedItem("左");
		}else{this.lightPositionComboX.setSelectedItem("中央");}
		float y = l.pos.Y();
		if(y == 1.0f){this.lightPositionComboY.setSelectedItem("奥");
		}else if(y == -1.0f){this.lightPositionComboY.setSelectedItem("手前");
		}else{this.lightPositionComboY.setSelectedItem("中央");}
		float z = l.pos.Z();
		if(z == 1.0f){this.lightPositionComboZ.setSelectedItem("上");
		}else if(z == -1.0f){this.lightPositionComboZ.setSelectedItem("下");
		}else{this.lightPositionComboZ.setSelectedItem("中央");}
		
		// Colours are shown with Float.toString, e.g. 0.8f appears as "0.8", which getLight parses
		// back to the same float.
		this.lightColorTextR.setText(Float.toString(l.dif.R()));
		this.lightColorTextG.setText(Float.toString(l.dif.G()));
		this.lightColorTextB.setText(Float.toString(l.dif.B()));
	}
	
	/**
	 * Constructing ARchemy builds and shows the whole interface; main does nothing else.
	 */
	public static void main(String[] args){
		new ARchemy();
	}

}
