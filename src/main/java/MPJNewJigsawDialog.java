/*
 * Modal dialog for starting a new puzzle, in which the user picks a split-pattern image, a source
 * image, an optional background image and a background colour. fitStateToData copies the current
 * choices from parent.dataStore into this dialog's own files and images arrays. It must run before
 * the dialog is used, because every button handler reads those arrays. The buttons edit only the
 * copies; OK writes them back through setPuzzleData and calls makeNewJigsaw, while CANCEL drops
 * them. OK is enabled only when the pattern and source images are both chosen and are the same
 * size.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

// 新しくジグソーを作成する時に表示されるダイアログ

public class MPJNewJigsawDialog extends JDialog implements ActionListener {
	
	// データフィールド
	
	MPJApp parent;
	MPJHintPanel patternImagePanel = new MPJHintPanel();
	MPJHintPanel baseImagePanel = new MPJHintPanel();
	
	JButton buttonPattern = new JButton("選択(P)");
	JTextField fieldPatternWidth = new JTextField("", 3);
	JTextField fieldPatternHeight = new JTextField("", 3);
	JTextField fieldPatternName = new JTextField("", 14);
	
	JButton buttonBase = new JButton("選択(B)");
	JTextField fieldBaseWidth = new JTextField("", 3);
	JTextField fieldBaseHeight = new JTextField("", 3);
	JTextField fieldBaseName = new JTextField("", 14);
	
	JButton buttonBack = new JButton("背景画像(I)");
	JTextField fieldBackName = new JTextField("", 8);
	JButton buttonColor = new JButton("背景色(L)");
	JTextField fieldColor = new JTextField("", 2);
	JButton buttonBackFormat = new JButton("背景初期化(F)");
	
	JButton buttonOk = new JButton("OK");
	JButton buttonCancel = new JButton("CANCEL");
	
	File[] files;
	Image[] images;
	
	// コンストラクタ
	
	public MPJNewJigsawDialog(Frame owner) {
		super(owner, "新しくパズルを作成", true);
		// The owner must be an MPJApp, otherwise this cast throws ClassCastException; the parent's
		// dataStore is read later.
		parent = (MPJApp) owner;
		// 使用部品の設定
		// イメージパネルの設定
		patternImagePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLoweredBevelBorder()));
		patternImagePanel.setPreferredSize(new Dimension(200, 200));
		baseImagePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLoweredBevelBorder()));
		baseImagePanel.setPreferredSize(new Dimension(200, 200));
		// テキストフィールドの設定
		fieldPatternWidth.setEditable(false);
		fieldPatternHeight.setEditable(false);
		fieldPatternName.setEditable(false);
		fieldBaseWidth.setEditable(false);
		fieldBaseHeight.setEditable(false);
		fieldBaseName.setEditable(false);
		fieldBackName.setEditable(false);
		fieldColor.setEditable(false);
		// The colour field shows the chosen colour through its background, and OK later reads that
		// background.
		fieldColor.setBackground(MPJField.DEFAULT_BACK_COLOR);
		// ボタンの設定
		buttonOk.setEnabled(false);
		
		// ニーモニックの設定
		buttonPattern.setMnemonic(KeyEvent.VK_P);
		buttonBase.setMnemonic(KeyEvent.VK_B);
		buttonBack.setMnemonic(KeyEvent.VK_I);
		buttonColor.setMnemonic(KeyEvent.VK_L);
		buttonBackFormat.setMnemonic(KeyEvent.VK_F);
		
		// パネル構成（下から上へ）
		// 各種サブパネルの作成
		JPanel patternSubPanel = new JPanel();
		patternSubPanel.add(buttonPattern);
		patternSubPanel.add(new JLabel("横:"));
		patternSubPanel.add(fieldPatternWidth);
		patternSubPanel.add(new JLabel("Ｘ縦:"));
		patternSubPanel.add(fieldPatternHeight);
		
		JPanel patternPanel = new JPanel();
		patternPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "分割パターン"));
		patternPanel.setLayout(new BorderLayout());
		patternPanel.add(patternSubPanel, BorderLayout.NORTH);
		patternPanel.add(patternImagePanel, BorderLayout.CENTER);
		patternPanel.add(fieldPatternName, BorderLayout.SOUTH);
		
		JPanel baseSubPanel = new JPanel();
		baseSubPanel.add(buttonBase);
		baseSubPanel.add(new JLabel("横:"));
		baseSubPanel.add(fieldBaseWidth);
		baseSubPanel.add(new JLabel("Ｘ縦:"));
		baseSubPanel.add(fieldBaseHeight);
		
		JPanel basePanel = new JPanel();
		basePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "パズル元画像"));
		basePanel.setLayout(new BorderLayout());
		basePanel.add(baseSubPanel, BorderLayout.NORTH);
		basePanel.add(baseImagePanel, BorderLayout.CENTER);
		basePanel.add(fieldBaseName, BorderLayout.SOUTH);
		
		JPanel otherPanel = new JPanel();
		otherPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "背景"));
		otherPanel.add(buttonBack);
		otherPanel.add(fieldBackName);
		otherPanel.add(buttonColor);
		otherPanel.add(fieldColor);
		otherPanel.add(buttonBackFormat);
	
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(buttonOk);
		buttonPanel.add(buttonCancel);
		
		// 各種パネルの配置
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		
		GridBagLayout gbl = new GridBagLayout();
		
		JPanel settingPanel = new JPanel();
		settingPanel.setLayout(gbl);
		
		gbl.setConstraints(patternPanel, gbc);
		settingPanel.add(patternPanel);
		// REMAINDER ends the row after the source panel, so the pattern and source panels sit side
		// by side and the background panel goes on its own row below.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(basePanel, gbc);
		settingPanel.add(basePanel);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = GridBagConstraints.REMAINDER;
		gbl.setConstraints(otherPanel, gbc);
		settingPanel.add(otherPanel);
		
		Container cp = getContentPane();
		cp.add(settingPanel, BorderLayout.CENTER);
		cp.add(buttonPanel, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		
		buttonPattern.addActionListener(this);
		buttonBase.addActionListener(this);
		buttonBack.addActionListener(this);
		buttonColor.addActionListener(this);
		buttonBackFormat.addActionListener(this);
		buttonOk.addActionListener(this);
		buttonCancel.addActionListener(this);
	}
	
	// 選択された情報をフィールドに合わせる
	public void fitStateToData() {
		// New arrays are filled with the dataStore's references, so choices made in the dialog do
		// not reach dataStore until OK, and CANCEL needs nothing undone.
		files = new File[MPJData.I_ALL];
		images = new Image[MPJData.I_ALL];
		for(int i = 0; i < MPJData.I_ALL; i++) {
			files[i] = parent.dataStore.files[i];
			images[i] = parent.dataStore.images[i];
		}
		// A directory in a slot means no file has been chosen for it; in that case the name and
		// size fields are cleared and no preview is drawn.
		if(!files[MPJData.I_PATTERN].isDirectory()) {
			fieldPatternName.setText(files[MPJData.I_PATTERN].getName());
			fieldPatternWidth.setText(String.valueOf(images[MPJData.I_PATTERN].getWidth(this)));
			fieldPatternHeight.setText(String.valueOf(images[MPJData.I_PATTERN].getHeight(this)));
			patternImagePanel.setImage(images[MPJData.I_PATTERN]);
		} else {
			fieldPatternName.setText("");
			fieldPatternWidth.setText("");
			fieldPatternHeight.setText("");
			patternImagePanel.setImage(null);
		}
		if(!files[MPJData.I_BASE].isDirectory()) {
			fieldBaseName.setText(files[MPJData.I_BASE].getName());
			fieldBaseWidth.setText(String.valueOf(images[MPJData.I_BASE].getWidth(this)));
			fieldBaseHeight.setText(String.valueOf(images[MPJData.I_BASE].getHeight(this)));
			baseImagePanel.setImage(images[MPJData.I_BASE]);
		} else {
			fieldBaseName.setText("");
			fieldBaseWidth.setText("");
			fieldBaseHeight.setText("");
			baseImagePanel.setImage(null);
		}
		if(!files[MPJData.I_BACK].isDirectory()) {
			fieldBackName.setText(files[MPJData.I_BACK].getName());
		} else {
			fieldBackName.setText("");
		}
		// The colour swatch starts from the stored background colour, not from the default.
		fieldColor.setBackground(parent.dataStore.backColor);
		// Recomputed here because the copied pattern and source images may already match in size
		// or may differ.
		enableOkButton();
	}
	
	// ボタンアクション
	@Override
	public void actionPerformed(ActionEvent e) {
		Object object = e.getSource();
		if(object == buttonPattern) {
			// The fields and preview change only when a file was chosen and loaded; on cancel or a
			// load error the previous choice stays.
			if(getImageOnNewJigsaw("パターンファイルを選択", MPJData.I_PATTERN)) {
				fieldPatternName.setText(files[MPJData.I_PATTERN].getName());
				fieldPatternWidth.setText(String.valueOf(images[MPJData.I_PATTERN].getWidth(this)));
				fieldPatternHeight.setText(String.valueOf(images[MPJData.I_PATTERN].getHeight(this)));
				enableOkButton();
				patternImagePanel.setImage(images[MPJData.I_PATTERN]);
				repaint();
			}
		} else if(object == buttonBase) {
			if(getImageOnNewJigsaw("パズル元画像を選択", MPJData.I_BASE)) {
				fieldBaseName.setText(files[MPJData.I_BASE].getName());
				fieldBaseWidth.setText(String.valueOf(images[MPJData.I_BASE].getWidth(this)));
				fieldBaseHeight.setText(String.valueOf(images[MPJData.I_BASE].getHeight(this)));
				enableOkButton();
				baseImagePanel.setImage(images[MPJData.I_BASE]);
				repaint();
			}
		} else if(object == buttonBack) {
			// The background image gets no preview and no size check, so only its name is shown.
			if(getImageOnNewJigsaw("背景画像を選択", MPJData.I_BACK)) {
				fieldBackName.setText(files[MPJData.I_BACK].getName());
			}
		} else if(object == buttonColor) {
			Color tmpColor = JColorChooser.showDialog(this, "背景色を選択", fieldColor.getBackground());
			// A null result means the colour chooser was cancelled, so the swatch keeps its
			// current colour.
			if(tmpColor != null) fieldColor.setBackground(tmpColor);
		} else if(object == buttonBackFormat) {
			// The reset puts a path into the slot that lies inside the working directory, is built
			// from the background entry of MPJData.N_DIR and ends in '.'. The isDirectory checks
			// in this class read such a path as no file chosen. The colour also returns to the
			// default.
			files[MPJData.I_BACK] = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + MPJData.N_DIR[MPJData.I_BACK] + ".");
			images[MPJData.I_BACK] = null;
			fieldBackName.setText("");
			fieldColor.setBackground(MPJField.DEFAULT_BACK_COLOR);
		} else if(object == buttonOk) {
			// The order matters: the saved-file data is reset first, then the copied choices and
			// swatch colour are stored, and only then is the new puzzle built from dataStore.
			setVisible(false);
			parent.dataStore.formatSaveFileData(true);
			parent.dataStore.setPuzzleData(files, images, fieldColor.getBackground());
			// The arrays now belong to dataStore, so they are dropped here; fitStateToData builds
			// new ones the next time the dialog opens.
			files = null; images = null;
			parent.makeNewJigsaw();
		} else if(object == buttonCancel) {
			setVisible(false);
			files = null; images = null;
		}
	}
	
	// ファイルを選択させて画像を読み込む（読み込めた場合は true）
	private boolean getImageOnNewJigsaw(String title, int type) {
		File tmpFile = MPJData.getTargetFile(parent, title, "選択", files[type], null, false);
		// A null result from getTargetFile counts as no choice and returns false without touching
		// the arrays.
		if(tmpFile != null) {
			// Toolkit.getImage only starts loading; the MediaTracker blocks until loading
			// finishes, so width and height are known when callers read them.
			Image tmpImage = Toolkit.getDefaultToolkit().getImage(tmpFile.getPath());
			MediaTracker mt = new MediaTracker(this);
			mt.addImage(tmpImage, 0);
			try {
				mt.waitForAll();
			} catch(InterruptedException e) {
				// An interrupted wait leaves the slot unchanged and reports failure.
				return false;
			}
			// So are they when the file is no image that can be decoded.
			if(mt.isErrorAny()) return false;
			// The slot is updated only after a successful load, so a slot's file and image change
			// together.
			files[type] = tmpFile;
			images[type] = tmpImage;
			return true;
		} else {
			return false;
		}
	}
	
	// パターンと元画像が選択済みで同じサイズの場合のみ OK を有効にする
	private void enableOkButton() {
		// The isDirectory tests come first, so when either slot is empty the short-circuit skips
		// the size comparison that reads the images. For example, a pattern of 800x600 with a
		// source of 800x600 enables OK, while a source of 640x480 keeps it disabled.
		if(files[MPJData.I_PATTERN].isDirectory() || files[MPJData.I_BASE].isDirectory() || 
				(images[MPJData.I_PATTERN].getWidth(this) != images[MPJData.I_BASE].getWidth(this)) ||
				(images[MPJData.I_PATTERN].getHeight(this) != images[MPJData.I_BASE].getHeight(this))) {
			buttonOk.setEnabled(false);
		} else {
			buttonOk.setEnabled(true);
		}
	}
}
