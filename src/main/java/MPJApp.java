/*
 * Runs a jigsaw puzzle window in two modes. The editor opens and saves puzzle files and can pass a
 * puzzle to the Player output dialog. The Player restores its own state file at start and writes
 * it on exit. The constructor builds the menus (fewer in Player mode), the data store, the hint
 * dialogs and the status bar, applies any Player state, then builds the puzzle field and starts a
 * timer thread. That thread polls the field's state on each tick to count play time, enable menu
 * items and report completion, while menu events drive loading, saving, game actions and screen
 * switching. The one field, status bar and menu bar move between the normal frame and an
 * undecorated full-screen frame.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class MPJApp extends JFrame implements Runnable, ActionListener, WindowListener {
    /**
     * This entry point always starts the editor, since it passes true to the constructor.
     */
    public static void main(String[] args) {
        MPJApp frame = new MPJApp(true);
        frame.setDefaultCloseOperation(EXIT_ON_CLOSE);
        frame.setVisible(true);
        frame.setLocationRelativeTo(null);
    }

    /**
     * Written in place of the frame's x and y lines when saving in full-screen mode; both loaders
     * compare the x line with it to choose between full screen and a restored location.
     */
    final static String FULLSCREEN = "full";

    /**
     * True for the editor, false for the Player; it decides which menu items exist, where sound
     * clips come from and whether exit writes a Player state file.
     */
    boolean editF;

    //MainMenu
    JMenuBar mainMenu = new JMenuBar();
    JMenu menuFile = new JMenu("ファイル(F)");
    JMenuItem menuItemNew = new JMenuItem("新規(N)...");
    JMenuItem menuItemOpen = new JMenuItem("開く(O)");
    JMenuItem menuItemSave = new JMenuItem("上書き保存(S)");
    JMenuItem menuItemSaveAs = new JMenuItem("名前を付けて保存(R)...");
    JMenuItem menuItemExit = new JMenuItem("終了(X)");
    JMenu menuGame = new JMenu("ゲーム(G)");
    JMenuItem menuItemStart = new JMenuItem("スタート(D)");
    JMenuItem menuItemReplace = new JMenuItem("枠外ピース投入(P)");
    JMenuItem menuItemHint = new JMenuItem("ヒント(H)");
    JMenuItem menuItemAnswer = new JMenuItem("解答表示(A)");
    JMenu menuSet = new JMenu("設定(S)");
    JCheckBoxMenuItem menuItemSound = new JCheckBoxMenuItem("効果音(E)");
    JCheckBoxMenuItem menuItemTime = new JCheckBoxMenuItem("経過時間(T)");
    JCheckBoxMenuItem menuItemComplete = new JCheckBoxMenuItem("完成をダイアログ通知(C)");
    JCheckBoxMenuItem menuItemBreak = new JCheckBoxMenuItem("最初から分解(B)");
    JCheckBoxMenuItem menuItemStatusbar = new JCheckBoxMenuItem("ステータスバー表示(U)");
    JCheckBoxMenuItem menuItemFullscreen = new JCheckBoxMenuItem("フルスクリーン(F)");
    JMenu menuOutput = new JMenu("出力(O)");
    JMenuItem menuItemPlayer = new JMenuItem("Player(P)");
    JMenu menuHelp = new JMenu("ヘルプ(H)");
    JMenuItem menuItemInfo = new JMenuItem("情報(I)");
    JMenuItem menuItemVersion = new JMenuItem("バージョン(V)");
    /**
     * Created before the menus because, in Player mode, its info flags decide whether the hint and
     * answer items are added at all.
     */
    MPJOutPlayerDialog outPlayerDialog;
    MPJInfoDialog infoDialog;

    //Data
    MPJData dataStore;

    //NewJigsawDialog
    MPJNewJigsawDialog newJigsawDialog;

    //HintDialog
    MPJHintDialog hintDialog;

    //CenterField - Conponent
    MPJField jigsawField;

    //StatusBar - Conponent
    JPanel statusPanel = new JPanel();
    JTextField fieldStatusPattern = new JTextField("");
    JTextField fieldStatusBase = new JTextField("");
    JTextField fieldStatusBack = new JTextField("");
    JTextField fieldStatusState = new JTextField("");
    JTextField fieldStatusTime = new JTextField("");
    /**
     * Display text for each field state, indexed by the MPJField state constants; S_ALL is its
     * length, which is why both loaders refuse a saved state at or above S_ALL.
     */
    String[] stateString;

    //Time Conpornet
    int timeCountMilliSecond;
    /**
     * timeCountMilliSecond holds the part of the current minute in milliseconds; addTimeCount
     * keeps it below 60000, while setTimeCount stores whatever a save file held.
     */
    int timeCountMinute;
    /**
     * Sleep between timer polls, so the status text, menu enabling and completion check refresh at
     * this rate.
     */
    int delayMilliSec = 100;
    /**
     * State seen on the previous tick; starting at S_ANALYZING means the completion dialog needs
     * at least one tick in S_PLAYING first.
     */
    int oldState;

    //Time Thread
    Thread timeThread = null;

    //FullScreen
    JFrame fullscreenFrame;
    /**
     * Owned by the undecorated frame so it can show over it; only one of the two hint dialogs is
     * in use at a time, picked by the full-screen check item.
     */
    MPJHintDialog hintDialogFullscreen;

    /**
     * edit selects the editor (true) or the Player (false). The steps keep a needed order: Player
     * info is read before anything else, the data store exists before the hint dialog takes its
     * base image, and the field exists before loadOnPlayer hands it piece data and may switch
     * screens.
     */
    public MPJApp(boolean edit) {
        //Main Frame
        editF = edit;
        setSize(800, 600);
        outPlayerDialog = new MPJOutPlayerDialog(this);
        infoDialog = new MPJInfoDialog(this);
        // In Player mode the puzzle's info must come from the output dialog; if getInfoFromPlayer
        // fails, the app shows an error and ends the process.
        if (!editF && !outPlayerDialog.getInfoFromPlayer(infoDialog)) {
            showErrorDialog("終了します");
            System.exit(0);
        }

        //MenuBar
        menuItemStart.setEnabled(false);
        menuItemReplace.setEnabled(false);
        menuItemAnswer.setEnabled(false);
        // Sound, status bar, time and completion notice start checked; full screen and
        // break-on-start start unchecked.
        menuItemSound.setSelected(true);
        menuItemStatusbar.setSelected(true);
        menuItemTime.setSelected(true);
        menuItemComplete.setSelected(true);
        if (editF) {
            menuFile.add(menuItemNew);
            menuFile.add(menuItemOpen);
            menuFile.addSeparator();
            menuFile.add(menuItemSave);
            menuFile.add(menuItemSaveAs);
            menuFile.addSeparator();
        }
        menuFile.add(menuItemExit);
        menuGame.add(menuItemStart);
        menuGame.add(menuItemReplace);
        if (editF) {
            menuGame.addSeparator();
            menuGame.add(menuItemHint);
            menuGame.add(menuItemAnswer);
        } else {
            // The separator is added only when at least one of the two items it separates will
            // follow it.
            if (outPlayerDialog.infoOptHint || outPlayerDialog.infoOptAnswer) {
                menuGame.addSeparator();
            }
            if (outPlayerDialog.infoOptHint) {
                menuGame.add(menuItemHint);
            }
            if (outPlayerDialog.infoOptAnswer) {
                menuGame.add(menuItemAnswer);
            }
        }
        menuSet.add(menuItemSound);
        menuSet.add(menuItemTime);
        menuSet.add(menuItemComplete);
        if (editF) {
            menuSet.add(menuItemBreak);
        }
        menuSet.add(menuItemStatusbar);
        menuSet.add(menuItemFullscreen);
        if (editF) {
            menuOutput.add(menuItemPlayer);
        }
        if (!editF) {
            menuHelp.add(menuItemInfo);
        }
        menuHelp.add(menuItemVersion);
        mainMenu.add(menuFile);
        mainMenu.add(menuGame);
        mainMenu.add(menuSet);
        if (editF) {
            mainMenu.add(menuOutput);
        }
        mainMenu.add(menuHelp);
        setJMenuBar(mainMenu);
        menuFile.setMnemonic(KeyEvent.VK_F);
        menuItemNew.setMnemonic(KeyEvent.VK_N);
        menuItemOpen.setMnemonic(KeyEvent.VK_O);
        menuItemSave.setMnemonic(KeyEvent.VK_S);
        menuItemSaveAs.setMnemonic(KeyEvent.VK_R);
        menuItemExit.setMnemonic(KeyEvent.VK_X);
        menuGame.setMnemonic(KeyEvent.VK_G);
        menuItemStart.setMnemonic(KeyEvent.VK_D);
        menuItemReplace.setMnemonic(KeyEvent.VK_P);
        menuItemHint.setMnemonic(KeyEvent.VK_H);
        menuItemAnswer.setMnemonic(KeyEvent.VK_A);
        menuSet.setMnemonic(KeyEvent.VK_S);
        menuItemSound.setMnemonic(KeyEvent.VK_E);
        menuItemTime.setMnemonic(KeyEvent.VK_T);
        menuItemComplete.setMnemonic(KeyEvent.VK_C);
        menuItemBreak.setMnemonic(KeyEvent.VK_B);
        menuItemStatusbar.setMnemonic(KeyEvent.VK_U);
        menuItemFullscreen.setMnemonic(KeyEvent.VK_F);
        menuOutput.setMnemonic(KeyEvent.VK_O);
        menuItemPlayer.setMnemonic(KeyEvent.VK_P);
        menuHelp.setMnemonic(KeyEvent.VK_H);
        menuItemInfo.setMnemonic(KeyEvent.VK_I);
        menuItemVersion.setMnemonic(KeyEvent.VK_V);
        menuItemNew.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.CTRL_MASK));
        menuItemOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));
        menuItemSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
        menuItemSaveAs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
        menuItemExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK));
        menuItemStart.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.CTRL_MASK));
        menuItemReplace.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, ActionEvent.CTRL_MASK));
        menuItemHint.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_H, ActionEvent.CTRL_MASK));
        menuItemAnswer.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.CTRL_MASK));
        menuItemSound.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, ActionEvent.CTRL_MASK));
        menuItemTime.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, ActionEvent.CTRL_MASK));
        menuItemComplete.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
        menuItemBreak.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, ActionEvent.CTRL_MASK));
        menuItemStatusbar.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_U, ActionEvent.CTRL_MASK));
        menuItemFullscreen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, ActionEvent.CTRL_MASK));

        // menuItemTime and menuItemComplete get no listener, because the timer thread reads their
        // check state on every tick.
        menuItemNew.addActionListener(this);
        menuItemOpen.addActionListener(this);
        menuItemSave.addActionListener(this);
        menuItemSaveAs.addActionListener(this);
        menuItemExit.addActionListener(this);
        menuItemStart.addActionListener(this);
        menuItemReplace.addActionListener(this);
        menuItemHint.addActionListener(this);
        menuItemAnswer.addActionListener(this);
        menuItemSound.addActionListener(this);
        menuItemBreak.addActionListener(this);
        menuItemStatusbar.addActionListener(this);
        menuItemFullscreen.addActionListener(this);
        menuItemPlayer.addActionListener(this);
        menuItemInfo.addActionListener(this);
        menuItemVersion.addActionListener(this);
        addWindowListener(this);

        //Data
        Container cp = getContentPane();
        // Built before the hint dialog and the field, which both take images from it.
        dataStore = new MPJData(this, editF);

        //NewJigsawDialog
        newJigsawDialog = new MPJNewJigsawDialog(this);

        //HintDialog
        hintDialog = new MPJHintDialog(this, dataStore.images[MPJData.I_BASE]);

        //StatusBar
        statusPanel.setLayout(new GridLayout(1, 5));
        statusPanel.add(fieldStatusPattern);
        statusPanel.add(fieldStatusBase);
        statusPanel.add(fieldStatusBack);
        statusPanel.add(fieldStatusState);
        statusPanel.add(fieldStatusTime);
        cp.add(statusPanel, BorderLayout.SOUTH);
        fieldStatusPattern.setEditable(false);
        fieldStatusBase.setEditable(false);
        fieldStatusBack.setEditable(false);
        fieldStatusState.setEditable(false);
        fieldStatusTime.setEditable(false);
        fieldStatusPattern.setEnabled(false);
        fieldStatusBase.setEnabled(false);
        fieldStatusBack.setEnabled(false);
        fieldStatusState.setEnabled(false);
        fieldStatusTime.setEnabled(false);
        stateString = new String[MPJField.S_ALL];
        stateString[MPJField.S_ANALYZING] = "画像解析中";
        stateString[MPJField.S_PLAYING] = "プレイ中";
        stateString[MPJField.S_FINISHED] = "完成";
        stateString[MPJField.S_ANSWER] = "解答表示中";
        stateString[MPJField.S_ERROR] = "エラー発生";

        //FullScreen
        fullscreenFrame = new JFrame();
        fullscreenFrame.setUndecorated(true);
        hintDialogFullscreen = new MPJHintDialog(fullscreenFrame);

        //Draw Component
        jigsawField = new MPJField();
        cp.add(jigsawField, BorderLayout.CENTER);
        // In Player mode the saved piece data reaches the field through stockLoadData before
        // newJigsaw below builds it, the same order actionLoad follows with makeNewJigsaw.
        if (!editF) {
            loadOnPlayer();
            if (!outPlayerDialog.infoOptAnswer) {
                // Without the answer option the Player always sets the field's break-on-start
                // flag; in the editor this flag follows its check item instead.
                jigsawField.setFirstBreakFlag(true);
            }
        }
        jigsawField.newJigsaw(dataStore.images[MPJData.I_PATTERN], dataStore.images[MPJData.I_BASE], dataStore.backColor, dataStore.images[MPJData.I_BACK], true);
        showImageStatus();
        // Must follow the field's creation, since the clips are handed to jigsawField.
        prepareSoundEffect();
        // The Player keeps the time that loadOnPlayer restored.
        if (editF) {
            formatTimeCount();
        }
        oldState = MPJField.S_ANALYZING;

        //Time Thread
        timeThread = new Thread(this);
        // The thread loops without end; the process stops through System.exit.
        timeThread.start();
    }

    /**
     * Rebuilds the field from the data store's current images and colour, points the active hint
     * dialog at the new base image, zeroes the time and refreshes the image labels. Because it
     * zeroes the time, a caller that restores a saved time must do so afterwards, as actionLoad
     * does.
     */
    public void makeNewJigsaw() {
        jigsawField.newJigsaw(dataStore.images[MPJData.I_PATTERN], dataStore.images[MPJData.I_BASE], dataStore.backColor, dataStore.images[MPJData.I_BACK], true);
        if (menuItemFullscreen.getState()) {
            hintDialogFullscreen.setImage(dataStore.images[MPJData.I_BASE]);
        } else {
            // The inactive hint dialog is not updated here; changeScreen copies properties across
            // with exchangeProperty when the screen switches.
            hintDialog.setImage(dataStore.images[MPJData.I_BASE]);
        }
        formatTimeCount();
        showImageStatus();
    }

    /**
     * A directory in a files slot stands for no chosen file: the pattern and puzzle labels then
     * read default, and the background label reads none.
     */
    private void showImageStatus() {
        if (!dataStore.files[MPJData.I_PATTERN].isDirectory()) {
            fieldStatusPattern.setText("分割パターン[" + dataStore.files[MPJData.I_PATTERN].getName() + "]");
        } else {
            fieldStatusPattern.setText("分割パターン[default]");
        }
        if (!dataStore.files[MPJData.I_BASE].isDirectory()) {
            fieldStatusBase.setText("パズル画像[" + dataStore.files[MPJData.I_BASE].getName() + "]");
        } else {
            fieldStatusBase.setText("パズル画像[default]");
        }
        if (!dataStore.files[MPJData.I_BACK].isDirectory()) {
            fieldStatusBack.setText("背景画像[" + dataStore.files[MPJData.I_BACK].getName() + "]");
        } else {
            fieldStatusBack.setText("背景画像[なし]");
        }
    }

    /**
     * Builds three clips and hands them to the field; with sound off all three are null. It runs
     * at start and on every toggle of the sound item, so the clips are rebuilt each time sound is
     * turned on.
     */
    private void prepareSoundEffect() {
        AudioClip bang, touch, finish;
        if (menuItemSound.getState()) {
            // The editor looks for files in an se folder under the working directory; the Player
            // takes resource paths from the output dialog's info.
            if (editF) {
                String folder = "se" + System.getProperty("file.separator");
                bang = getSoundEffectFile(folder + "bang.wav", folder + "bang.au", "bang.au");
                touch = getSoundEffectFile(folder + "touch.wav", folder + "touch.au", "touch.au");
                finish = getSoundEffectFile(folder + "finish.wav", folder + "finish.au", "finish.au");
            } else {
                bang = Applet.newAudioClip(getClass().getResource(outPlayerDialog.infoSEBang));
                touch = Applet.newAudioClip(getClass().getResource(outPlayerDialog.infoSETouch));
                finish = Applet.newAudioClip(getClass().getResource(outPlayerDialog.infoSEFinish));
            }
        } else {
            bang = touch = finish = null;
        }
        jigsawField.setSoundEffect(bang, touch, finish);
    }

    /**
     * Tries outAudio1, then outAudio2, as paths under the working directory, and falls back to the
     * class resource inAudio. E.g. for bang: <dir>/se/bang.wav, then <dir>/se/bang.au, then the
     * resource bang.au.
     */
    private AudioClip getSoundEffectFile(String outAudio1, String outAudio2, String inAudio) {
        try {
            File file = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + outAudio1);
            if (file.exists()) {
                return Applet.newAudioClip(file.toURI().toURL());
            } else {
                file = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + outAudio2);
                if (file.exists()) {
                    return Applet.newAudioClip(file.toURI().toURL());
                } else {
                    return Applet.newAudioClip(getClass().getResource(inAudio));
                }
            }
        } catch (MalformedURLException e) {
            return Applet.newAudioClip(getClass().getResource(inAudio));
        }
    }

    /**
     * Dispatches on the event source by identity; each item given this listener in the constructor
     * is handled here, on the Swing event thread.
     */
    public void actionPerformed(ActionEvent e) {
        Object object = e.getSource();
        // fitStateToData runs before the dialog is shown so that it opens matching the current
        // data.
        if (object == menuItemNew) {
            newJigsawDialog.fitStateToData();
            newJigsawDialog.setVisible(true);
        } else if (object == menuItemOpen) {
            actionLoad();
        } else if (object == menuItemSave) {
            actionSave();
        } else if (object == menuItemSaveAs) {
            actionSaveAs();
        } else if (object == menuItemExit) {
            checkExit();
        } else if (object == menuItemStart) {
            // Start zeroes the clock before scattering the pieces; the timer counts only while the
            // field reports S_PLAYING.
            formatTimeCount();
            jigsawField.randomAllPos();
        } else if (object == menuItemReplace) {
            jigsawField.fitAllPos();
        } else if (object == menuItemHint) {
            if (menuItemFullscreen.getState()) {
                hintDialogFullscreen.setVisible(true);
            } else {
                hintDialog.setVisible(true);
            }
        } else if (object == menuItemAnswer) {
            // Showing the answer also zeroes the time.
            formatTimeCount();
            jigsawField.formatAllPos();
        } else if (object == menuItemSound) {
            prepareSoundEffect();
        } else if (object == menuItemBreak) {
            jigsawField.setFirstBreakFlag(menuItemBreak.getState());
        } else if (object == menuItemStatusbar) {
            // The status bar is added to, or removed from, whichever frame holds the field now.
            // JFrame.remove forwards to the content pane, so each branch undoes the matching add.
            if (menuItemFullscreen.getState()) {
                if (menuItemStatusbar.getState()) {
                    fullscreenFrame.getContentPane().add(statusPanel, BorderLayout.SOUTH);
                } else {
                    fullscreenFrame.remove(statusPanel);
                }
                fullscreenFrame.setVisible(true);
            } else {
                if (menuItemStatusbar.getState()) {
                    getContentPane().add(statusPanel, BorderLayout.SOUTH);
                } else {
                    remove(statusPanel);
                }
                setVisible(true);
            }
        } else if (object == menuItemFullscreen) {
            changeScreen();
        } else if (object == menuItemPlayer) {
            // A directory in the pattern or puzzle slot means the built-in first puzzle, which is
            // refused for Player output.
            if (dataStore.files[MPJData.I_PATTERN].isDirectory() || dataStore.files[MPJData.I_BASE].isDirectory()) {
                showErrorDialog("最初のパズルはPlayer出力できません。");
                return;
            }
            outPlayerDialog.setVisible(true);
        } else if (object == menuItemInfo) {
            infoDialog.setVisible(true);
        } else if (object == menuItemVersion) {
            JOptionPane.showMessageDialog(this, "MultiPatternJigsaw\n version 1.4\n\nSampleWorks\nhttp://www.sampleworks.example/", "Version", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Reads the full-screen item's new state and moves the field, status bar and menu bar to the
     * target frame, since a Swing component has only one parent. Each branch records whether the
     * source hint dialog is showing, copies its properties to the target dialog with
     * exchangeProperty, and shows the target dialog only if the source was showing.
     */
    private void changeScreen() {
        if (menuItemFullscreen.getState()) {
            //通常画面->フルスクリーン
            Dimension dim = getToolkit().getScreenSize();
            boolean dialogVisible = hintDialog.isVisible();
            hintDialogFullscreen.exchangeProperty(hintDialog);
            setVisible(false);
            getContentPane().remove(jigsawField);
            // The undecorated frame covers the whole screen from its top left corner.
            fullscreenFrame.setBounds(0, 0, dim.width, dim.height);
            fullscreenFrame.getContentPane().add(jigsawField, BorderLayout.CENTER);
            if (menuItemStatusbar.getState()) {
                fullscreenFrame.getContentPane().add(statusPanel, BorderLayout.SOUTH);
            }
            // The same menu bar moves along so its items stay reachable in full screen.
            fullscreenFrame.setJMenuBar(mainMenu);
            fullscreenFrame.setVisible(true);
            hintDialogFullscreen.setVisible(dialogVisible);
        } else {
            //フルスクリーン->通常画面
            boolean dialogVisible = hintDialogFullscreen.isVisible();
            hintDialog.exchangeProperty(hintDialogFullscreen);
            fullscreenFrame.setVisible(false);
            fullscreenFrame.getContentPane().remove(jigsawField);
            getContentPane().add(jigsawField, BorderLayout.CENTER);
            // The status bar returns only if its item is checked, matching what the status item's
            // handler did while in full screen.
            if (menuItemStatusbar.getState()) {
                getContentPane().add(statusPanel, BorderLayout.SOUTH);
            }
            setJMenuBar(mainMenu);
            setVisible(true);
            hintDialog.setVisible(dialogVisible);
        }
    }

    /**
     * Reads a save file chosen with a txt filter and checks it fully before applying it: every
     * check comes before anything is handed to the field, the frame or the data store. Then the
     * field gets the piece data, the frame its size and place, the data store the file and images,
     * the field is rebuilt, and the saved time is set last.
     */
    private void actionLoad() {
        File saveFile = MPJData.getTargetFile(this, "開く", "開く", dataStore.saveFile, new String[]{"txt"}, false);
        if (saveFile == null) {
            return;
        }
        String[] saveString = getSaveFileString(saveFile);
        if (saveString == null) {
            showErrorDialog("ファイル読み込みに失敗しました。");
            return;
        }
        // A file too short to hold index 8 counts as no pieces, which no line count below matches.
        int pieceNum = saveString.length > MPJData.SAVE_PIECE_NUM ? MPJData.getIntFromString(saveString[MPJData.SAVE_PIECE_NUM]) : 0;
        // The piece rows in the middle of the file span 2 * pieceNum lines, so lines after them
        // are read through the _ADJ constants shifted by this amount, while header lines use fixed
        // indexes. E.g. pieceNum 10 gives lineAdjust 19.
        int lineAdjust = pieceNum * 2 - 1;
        File[] files;
        Image[] images;
        // The line count identifies the format. With p = pieceNum the current format has 14 + 2p
        // lines and the older one 11 + 2p, so p = 10 gives 34 or 31 lines.
        if (saveString.length == MPJData.SAVE_LINE_VERSION_12_ADJ + lineAdjust) {
            // Current format: one line lists the image paths, shifted past the piece rows.
            String[] path = MPJData.getStringArrayFromArrayString(saveString[MPJData.SAVE_PATH_ALL_ADJ + lineAdjust]);
            files = MPJData.changePathFormat(path);
            if (files == null) {
                showErrorDialog("セーブファイルが間違っています。\n（画像指定）");
                return;
            }
            images = dataStore.getImagesOnLoad(files);
            if (images == null) {
                showErrorDialog("セーブファイルが間違っています。\n（画像指定）");
                return;
            }
        } else if (saveString.length == MPJData.SAVE_LINE_VERSION_11_ADJ + lineAdjust) {
            // Older format: directories and file names sit on two separate lines at fixed indexes.
            String[] dir = MPJData.getStringArrayFromArrayString(saveString[MPJData.SAVE_PATH_DIR]);
            String[] file = MPJData.getStringArrayFromArrayString(saveString[MPJData.SAVE_PATH_FILE]);
            files = MPJData.changePathFormat(dir, file);
            if (files == null) {
                showErrorDialog("セーブファイルが間違っています。\n（画像指定）");
                return;
            }
            images = dataStore.getImagesOnLoad(files);
            if (images == null) {
                showErrorDialog("セーブファイルが間違っています。\n（画像指定）");
                return;
            }
        } else {
            showErrorDialog("セーブファイルが間違っています。\n（行数）");
            return;
        }
        Color backColor = MPJData.getColorFromString(saveString[MPJData.SAVE_BACK_COLOR]);
        int[] zorder = MPJData.getIntArrayFromArrayString(saveString[MPJData.SAVE_ARRAY_ZORDER]);
        int[] group = MPJData.getIntArrayFromArrayString(saveString[MPJData.SAVE_ARRAY_GROUP]);
        // touch takes the pieceNum rows starting at SAVE_ARRAY_TOUCH and piecePos the next
        // pieceNum rows, so the end of one range is the start of the other; e.g. with 10 pieces
        // touch ends at offset 10 and piecePos at offset 20.
        int[][] touch = MPJData.getIntDoubleArrayFromDoubleArrayString(saveString, MPJData.SAVE_ARRAY_TOUCH, MPJData.SAVE_ARRAY_TOUCH + pieceNum);
        int[][] piecePos = MPJData.getIntDoubleArrayFromDoubleArrayString(saveString, MPJData.SAVE_ARRAY_TOUCH + pieceNum, MPJData.SAVE_ARRAY_TOUCH + pieceNum * 2);
        if (zorder == null || group == null || touch == null || piecePos == null) {
            showErrorDialog("セーブファイルが間違っています。\n（ピース関係配列）");
            return;
        }
        // touch must be pieceNum by pieceNum and piecePos pieceNum rows of two values; only the
        // first row's width is compared.
        if (zorder.length != pieceNum
                || group.length != pieceNum
                || touch.length != pieceNum
                || touch[0].length != pieceNum
                || piecePos.length != pieceNum
                || piecePos[0].length != 2) {
            showErrorDialog("セーブファイルが間違っています。\n（ピース関係配列の長さ）");
            return;
        }
        int generalState = MPJData.getIntFromString(saveString[MPJData.SAVE_GENERAL_STATE]);
        if (generalState >= MPJField.S_ALL) {
            showErrorDialog("セーブファイルが間違っています。\n（パズルの状態）");
            return;
        }
        // Called before makeNewJigsaw below, so the field holds the saved piece data when it is
        // rebuilt.
        jigsawField.stockLoadData(generalState, zorder, group, touch, piecePos);
        // Only the current format stores a location or the FULLSCREEN marker; the older format
        // restores the size alone and always leaves full screen.
        if (saveString.length == MPJData.SAVE_LINE_VERSION_12_ADJ + lineAdjust) {
            if (saveString[MPJData.SAVE_FRAME_X_ADJ + lineAdjust].equals(FULLSCREEN)) {
                if (!menuItemFullscreen.getState()) {
                    // The item's state is set before changeScreen because changeScreen reads it to
                    // choose the direction.
                    menuItemFullscreen.setState(true);
                    changeScreen();
                }
                fullscreenFrame.setVisible(true);
            } else {
                if (menuItemFullscreen.getState()) {
                    menuItemFullscreen.setState(false);
                    changeScreen();
                }
                int w = MPJData.getIntFromString(saveString[MPJData.SAVE_FRAME_WIDTH]);
                int h = MPJData.getIntFromString(saveString[MPJData.SAVE_FRAME_HEIGHT]);
                setSize(w, h);
                int x = MPJData.getIntFromString(saveString[MPJData.SAVE_FRAME_X_ADJ + lineAdjust]);
                int y = MPJData.getIntFromString(saveString[MPJData.SAVE_FRAME_Y_ADJ + lineAdjust]);
                setLocation(x, y);
                setVisible(true);
            }
        } else {
            if (menuItemFullscreen.getState()) {
                menuItemFullscreen.setState(false);
                changeScreen();
            }
            int w = MPJData.getIntFromString(saveString[MPJData.SAVE_FRAME_WIDTH]);
            int h = MPJData.getIntFromString(saveString[MPJData.SAVE_FRAME_HEIGHT]);
            setSize(w, h);
            setVisible(true);
        }
        // setPuzzleData runs only after every check above has passed.
        dataStore.setSaveFileData(saveFile);
        dataStore.setPuzzleData(files, images, backColor);
        makeNewJigsaw();
        // The time is set after makeNewJigsaw, which zeroes it. Seconds are stored as a float, so
        // 12.5 becomes 12500 ms.
        int m = MPJData.getIntFromString(saveString[MPJData.SAVE_TIME_MINUTE]);
        int s = (int) (1000 * MPJData.getFloatFromString(saveString[MPJData.SAVE_TIME_SECOND]));
        setTimeCount(m, s);
    }

    /**
     * Returns every line of the file in order, or null if opening or reading throws; an empty file
     * gives an empty array.
     */
    private String[] getSaveFileString(File targetFile) {
        try {
            ArrayList<String> stringArray = new ArrayList<String>();
            BufferedReader br = new BufferedReader(new FileReader(targetFile));
            String line;
            while ((line = br.readLine()) != null) {
                stringArray.add(line);
            }
            br.close();
            String[] ret = new String[stringArray.size()];
            for (int i = 0; i < stringArray.size(); i++) {
                ret[i] = stringArray.get(i);
            }
            return ret;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Overwrites the current save file when it exists as a file; otherwise asks for a name, as
     * Save As does.
     */
    private void actionSave() {
        if (dataStore.saveFile.isFile()) {
            saveJigsawData(dataStore.saveFile);
        } else {
            actionSaveAs();
        }
    }

    /**
     * A cancelled dialog yields null and nothing is written.
     */
    private void actionSaveAs() {
        File file = MPJData.getTargetFile(this, "保存", "保存", dataStore.saveFile, new String[]{"txt"}, true);
        if (file != null) {
            saveJigsawData(file);
        }
    }

    /**
     * Writes, in order: width, height, minutes, seconds as a float (12500 ms gives 12.5), the
     * block from getSaveString11, the field's block, the block from getSavaString12, then x and y
     * or FULLSCREEN twice. The data store records the file only when the write succeeded.
     */
    private void saveJigsawData(File saveFile) {
        StringBuffer saveData = new StringBuffer();
        saveData.append(getSize().width + "\n");
        saveData.append(getSize().height + "\n");
        saveData.append(timeCountMinute + "\n");
        saveData.append((timeCountMilliSecond / (float) 1000) + "\n");
        saveData.append(dataStore.getSaveString11());
        saveData.append(jigsawField.getSaveString());
        saveData.append(dataStore.getSavaString12());
        if (menuItemFullscreen.getState()) {
            saveData.append(FULLSCREEN + "\n" + FULLSCREEN + "\n");
        } else {
            saveData.append(getLocation().x + "\n");
            saveData.append(getLocation().y + "\n");
        }
        try {
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(saveFile)));
            pw.print(saveData);
            pw.close();
        } catch (Exception e) {
            showErrorDialog("ファイル書き込みに失敗しました。");
            return;
        }
        dataStore.setSaveFileData(saveFile);
    }

    /**
     * Keeps the file when its path ends in a dot followed by one of the extensions; otherwise it
     * appends the first one. E.g. with txt: a.txt stays, a.dat becomes a.dat.txt, a becomes a.txt.
     * At least one extension must be passed, and the match is case-sensitive, so a.TXT gains .txt.
     */
    public static File addExtension(File file, String... extension) {
        int period = file.getPath().lastIndexOf(".");
        if (period != -1) {
            for (int e = 0; e < extension.length; e++) {
                if (file.getPath().substring(period).equals("." + extension[e])) {
                    return file;
                }
            }
            return new File(file.getPath() + "." + extension[0]);
        } else {
            return new File(file.getPath() + "." + extension[0]);
        }
    }

    public void showInfoDialog(String message, String title) {
        JOptionPane.showMessageDialog(this, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    public void showErrorDialog(String message) {
        JOptionPane.showMessageDialog(this, message, "エラー", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Timer loop on its own thread: each tick it sleeps, reads the field's state once, and uses
     * that one value for the time count, the completion check, menu enabling and the status text.
     * An interrupt only cuts a sleep short.
     */
    public void run() {
        while (true) {
            try {
                Thread.sleep(delayMilliSec);
            } catch (InterruptedException e) {
            }
            int generalState = jigsawField.getGeneralState();
            if (generalState == MPJField.S_PLAYING) {
                addTimeCount();
            }
            if (menuItemComplete.getState()
                    && generalState == MPJField.S_FINISHED
                    && oldState == MPJField.S_PLAYING) {
                // Shown only on the tick where the state moves from playing to finished, so once
                // per completion. The modal dialog blocks this thread, so the status text stops
                // updating until it is closed.
                JOptionPane.showMessageDialog(this, "完成しました\n\n" + getTimeString(), "Congratulations!", JOptionPane.INFORMATION_MESSAGE);
            }
            oldState = generalState;
            // While the field reports mustReturnState, save, save as, start, replace and answer
            // stay disabled.
            if (jigsawField.mustReturnState()) {
                enableMenuItems(false);
            } else {
                enableMenuItems(true);
            }
            fieldStatusState.setText(stateString[generalState]);
            // With the time item unchecked the time still counts; only its display is blanked.
            if (menuItemTime.getState()) {
                fieldStatusTime.setText(getTimeString());
            } else {
                fieldStatusTime.setText("");
            }
        }
    }

    private void enableMenuItems(boolean f) {
        menuItemSave.setEnabled(f);
        menuItemSaveAs.setEnabled(f);
        menuItemStart.setEnabled(f);
        menuItemReplace.setEnabled(f);
        menuItemAnswer.setEnabled(f);
    }

    /**
     * Called by Start, Answer, makeNewJigsaw and the editor's constructor.
     */
    private synchronized void formatTimeCount() {
        timeCountMinute = 0;
        timeCountMilliSecond = 0;
    }

    /**
     * Counts ticks, not wall-clock time: each tick while playing adds delayMilliSec. E.g. 59900 +
     * 100 reaches 60000, which resets to 0 and adds one minute. The timer thread calls this while
     * the event thread may reset or set the time, so the three share the frame's lock.
     */
    private synchronized void addTimeCount() {
        timeCountMilliSecond += delayMilliSec;
        if (timeCountMilliSecond >= 60 * 1000) {
            timeCountMilliSecond = 0;
            timeCountMinute++;
        }
    }

    /**
     * s is in milliseconds; callers convert the saved float seconds first.
     */
    private synchronized void setTimeCount(int m, int s) {
        timeCountMinute = m;
        timeCountMilliSecond = s;
    }

    /**
     * E.g. 2 minutes and 12500 ms read 2分12.5秒.
     */
    private String getTimeString() {
        return String.valueOf(timeCountMinute) + "分" + String.valueOf(timeCountMilliSecond / (float) 1000) + "秒";
    }

    /**
     * If full screen is already on when this frame first opens, as after a restore in the
     * constructor, the normal frame is hidden so only the full-screen frame stays.
     */
    public void windowOpened(WindowEvent e) {
        if (menuItemFullscreen.getState()) {
            setVisible(false);
        }
    }

    /**
     * Closing the window goes through checkExit, so the Player writes its state before the process
     * ends.
     */
    public void windowClosing(WindowEvent e) {
        checkExit();
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    /**
     * The editor exits without saving; the Player writes its state file first, and still exits
     * after the error dialog if that write failed.
     */
    private void checkExit() {
        if (!editF) {
            saveOnPlayer();
        }
        System.exit(0);
    }

    /**
     * Player layout: width, height, minutes, seconds as a float, x and y or FULLSCREEN twice, then
     * the field's block, with no data store blocks. loadOnPlayer reads it back from the same path:
     * the working directory plus infoFile and .txt.
     */
    private void saveOnPlayer() {
        StringBuffer saveData = new StringBuffer();
        saveData.append(getSize().width + "\n");
        saveData.append(getSize().height + "\n");
        saveData.append(timeCountMinute + "\n");
        saveData.append((timeCountMilliSecond / (float) 1000) + "\n");
        if (menuItemFullscreen.getState()) {
            saveData.append(FULLSCREEN + "\n" + FULLSCREEN + "\n");
        } else {
            saveData.append(getLocation().x + "\n");
            saveData.append(getLocation().y + "\n");
        }
        saveData.append(jigsawField.getSaveString());
        try {
            File saveFile = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + outPlayerDialog.infoFile + ".txt");
            PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(saveFile)));
            pw.print(saveData);
            pw.close();
        } catch (Exception e) {
            showErrorDialog("Playerの状態保存ファイルの書き込みに失敗しました。");
        }
    }

    private void loadOnPlayer() {
        // No file means there is nothing to restore, and no error is shown.
        File saveFile = new File(System.getProperty("user.dir") + System.getProperty("file.separator") + outPlayerDialog.infoFile + ".txt");
        if (!saveFile.exists()) {
            return;
        }
        String[] saveString = getSaveFileString(saveFile);
        if (saveString == null) {
            showErrorDialog("Playerの状態保存ファイルの読み込みに失敗しました。");
            return;
        }
        // The Player file puts the location on lines 4 and 5, before the field data, so every
        // piece index here is one lower than in actionLoad: state at 6, pieceNum at 7. The file has
        // 10 + 2p lines; one with no piece count or too short for its rows is refused.
        int pieceNum = saveString.length > MPJData.PLAYER_SAVE_PIECE_NUM ? MPJData.getIntFromString(saveString[MPJData.PLAYER_SAVE_PIECE_NUM]) : -1;
        if (pieceNum < 0 || saveString.length < MPJData.PLAYER_SAVE_ARRAY_TOUCH + pieceNum * 2) {
            showErrorDialog("Playerの状態保存ファイルが間違っています。\n（行数）");
            return;
        }
        int[] zorder = MPJData.getIntArrayFromArrayString(saveString[MPJData.PLAYER_SAVE_ARRAY_ZORDER]);
        int[] group = MPJData.getIntArrayFromArrayString(saveString[MPJData.PLAYER_SAVE_ARRAY_GROUP]);
        int[][] touch = MPJData.getIntDoubleArrayFromDoubleArrayString(saveString, MPJData.PLAYER_SAVE_ARRAY_TOUCH, MPJData.PLAYER_SAVE_ARRAY_TOUCH + pieceNum);
        int[][] piecePos = MPJData.getIntDoubleArrayFromDoubleArrayString(saveString, MPJData.PLAYER_SAVE_ARRAY_TOUCH + pieceNum, MPJData.PLAYER_SAVE_ARRAY_TOUCH + pieceNum * 2);
        if (zorder == null || group == null || touch == null || piecePos == null) {
            showErrorDialog("Playerの状態保存ファイルが間違っています。\n（ピース関係配列）");
            return;
        }
        if (zorder.length != pieceNum
                || group.length != pieceNum
                || touch.length != pieceNum
                || touch[0].length != pieceNum
                || piecePos.length != pieceNum
                || piecePos[0].length != 2) {
            showErrorDialog("Playerの状態保存ファイルが間違っています。\n（ピース関係配列の長さ）");
            return;
        }
        int generalState = MPJData.getIntFromString(saveString[MPJData.PLAYER_SAVE_GENERAL_STATE]);
        if (generalState >= MPJField.S_ALL) {
            showErrorDialog("Playerの状態保存ファイルが間違っています。\n（パズルの状態）");
            return;
        }
        // Handed to the field before the constructor calls newJigsaw.
        jigsawField.stockLoadData(generalState, zorder, group, touch, piecePos);
        int m = MPJData.getIntFromString(saveString[MPJData.PLAYER_SAVE_TIME_MINUTE]);
        int s = (int) (1000 * MPJData.getFloatFromString(saveString[MPJData.PLAYER_SAVE_TIME_SECOND]));
        setTimeCount(m, s);
        // The FULLSCREEN marker on the x line switches to full screen, and then no saved size is
        // applied; otherwise size and location are restored.
        if (saveString[MPJData.PLAYER_SAVE_FRAME_X].equals(FULLSCREEN)) {
            menuItemFullscreen.setState(true);
            changeScreen();
            fullscreenFrame.setVisible(true);
        } else {
            int w = MPJData.getIntFromString(saveString[MPJData.PLAYER_SAVE_FRAME_WIDTH]);
            int h = MPJData.getIntFromString(saveString[MPJData.PLAYER_SAVE_FRAME_HEIGHT]);
            setSize(w, h);
            int x = MPJData.getIntFromString(saveString[MPJData.PLAYER_SAVE_FRAME_X]);
            int y = MPJData.getIntFromString(saveString[MPJData.PLAYER_SAVE_FRAME_Y]);
            setLocation(x, y);
            setVisible(true);
        }
    }
}
