/*
 * Shows one Setting as two stacked rows, a pattern path with a browse button and a width field.
 * setSetting copies a Setting into the fields, and getSetting writes them back, so edits reach the
 * Setting only when getSetting is called.
 */
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

//キューブ1個分の設定を編集するタブ
@SuppressWarnings("serial")
public class SettingPanel extends JPanel{

	private JTextField pattPathText; //パターンファイルのパス
	private JTextField widthText; //キューブの幅(mm)

	public SettingPanel(Setting s){
		JLabel pattPathLabel = new JLabel("パターン");
		this.pattPathText = new JTextField("", 20);
		JButton pattPathButton = new JButton("参照...");
		pattPathButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				// The chooser opens at the path currently typed; cancelling leaves the text
				// unchanged.
				JFileChooser filechooser = new JFileChooser(pattPathText.getText());
				int selected = filechooser.showOpenDialog(null);
				if(selected==JFileChooser.APPROVE_OPTION){
					pattPathText.setText(filechooser.getSelectedFile().getAbsolutePath());
				}
			}
		});
		JPanel p1 = new JPanel();
		p1.setLayout(new FlowLayout(FlowLayout.LEFT));
		p1.add(pattPathLabel);
		p1.add(this.pattPathText);
		p1.add(pattPathButton);

		JLabel widthLabel = new JLabel("キューブの幅(mm)");
		this.widthText = new JTextField("", 5);
		JPanel p2 = new JPanel();
		p2.setLayout(new FlowLayout(FlowLayout.LEFT));
		p2.add(widthLabel);
		p2.add(this.widthText);

		this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		this.add(p1);
		this.add(p2);
		setSetting(s);
	}

	//設定を入力欄に表示
	public void setSetting(Setting s){
		this.pattPathText.setText(s.pattPath);
		// Float.toString turns 80 into "80.0", the form the saved settings show.
		this.widthText.setText(Float.toString(s.width));
	}

	//入力欄の内容を設定に書き込む
	public void getSetting(Setting s){
		s.pattPath = this.pattPathText.getText();
		// A non-numeric width throws NumberFormatException after pattPath has already been
		// updated.
		s.width = Float.parseFloat(this.widthText.getText());
	}

	//反映前の入力はそのままで再表示
	public void redisplay(){
		// Only relays out and repaints; the field contents are left as typed.
		this.revalidate();
		this.repaint();
	}

}
