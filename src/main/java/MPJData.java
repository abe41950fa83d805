/*
 * Holds the puzzle's state: three image files (pattern, base, background), the loaded images, the
 * background color and the current save file. The constructor fills them either from bundled
 * default resources (formatting mode) or from the resources named in the player dialog, then
 * resets the save file and the window title. getImagesOnLoad reloads images from disk and falls
 * back to the defaults when pattern or base is a directory. The static helpers turn save-file
 * lines into paths, ints, int grids and colors and back, using comma separators, hex colors and a
 * relative-path marker.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

//_データクラス----------------------------------------------------------------
// MPJの情報は全てここに保存される
// 画像，保存ファイル，背景色

public class MPJData extends Component {


    // 必要な定数
    // 保存データのindex
    static final int SAVE_FRAME_WIDTH = 0;
    /**
     * These index the lines of an editor save; the 1.1 and 1.2 layouts share indices 0 to 11, with
     * directory and file name kept on separate lines at 4 and 5.
     */
    static final int SAVE_FRAME_HEIGHT = 1;
    static final int SAVE_TIME_MINUTE = 2;
    static final int SAVE_TIME_SECOND = 3;
    static final int SAVE_PATH_DIR = 4;
    static final int SAVE_PATH_FILE = 5;
    static final int SAVE_BACK_COLOR = 6;
    static final int SAVE_GENERAL_STATE = 7;
    static final int SAVE_PIECE_NUM = 8;
    static final int SAVE_ARRAY_ZORDER = 9;
    static final int SAVE_ARRAY_GROUP = 10;
    static final int SAVE_ARRAY_TOUCH = 11;
    // total 1.1用
    static final int SAVE_LINE_VERSION_11_ADJ = 12;
    // total 1.2用
    static final int SAVE_PATH_ALL_ADJ = 12;
    /**
     * SAVE_PATH_ALL_ADJ reuses 12 because in 1.2 that line holds all three paths and the
     * version-11 line moves down to 15 after the window position lines.
     */
    static final int SAVE_FRAME_X_ADJ = 13;
    static final int SAVE_FRAME_Y_ADJ = 14;
    static final int SAVE_LINE_VERSION_12_ADJ = 15;
    // プレイヤー情報保存用
    static final int PLAYER_SAVE_FRAME_WIDTH = 0;
    /**
     * The player layout has no path or background color lines, so frame X and Y sit at 4 and 5 and
     * every later index is one or more lower than in the editor layout.
     */
    static final int PLAYER_SAVE_FRAME_HEIGHT = 1;
    static final int PLAYER_SAVE_TIME_MINUTE = 2;
    static final int PLAYER_SAVE_TIME_SECOND = 3;
    static final int PLAYER_SAVE_FRAME_X = 4;
    static final int PLAYER_SAVE_FRAME_Y = 5;
    static final int PLAYER_SAVE_GENERAL_STATE = 6;
    static final int PLAYER_SAVE_PIECE_NUM = 7;
    static final int PLAYER_SAVE_ARRAY_ZORDER = 8;
    static final int PLAYER_SAVE_ARRAY_GROUP = 9;
    static final int PLAYER_SAVE_ARRAY_TOUCH = 10;

    // 画像の番号
    static final int I_PATTERN = 0;
    /**
     * I_ALL is the count of image kinds and sizes files, images, N_DIR and N_FILE, so the first
     * three values double as array positions.
     */
    static final int I_BASE = 1;
    static final int I_BACK = 2;
    static final int I_ALL = 3;

    // 画像のディレクトリ名
    static final String[] N_DIR = {
        "pattern" + System.getProperty("file.separator"),
        "base" + System.getProperty("file.separator"),
        "back" + System.getProperty("file.separator")};

    // 画像のファイル名（背景は標準画像なし）
    static final String[] N_FILE = {
        "pattern.gif",
        "base.jpg",
        null};

    // 保存時に相対パスを使用する場合の表記方法
    static final String RELATIVE = "\\/:*?\"<>|";

    // 親であるMPJAppクラスの参照を持っておく
    MPJApp parent;

    // タイトルバーに表示される文字列
    static final String TITLE_STRING = " - MultiPatternJigsaw";

    // 初期のファイルを探すディレクトリ（実行ディレクトリ）
    String thisDir;

    // このクラスで持つ画像ファイルパス
    File[] files;

    // このクラスで持つ画像ファイル
    Image[] images;

    // 背景色
    Color backColor;

    // このクラスで持つ保存ファイルパス
    File saveFile;



    // コンストラクタ------------------------------------------------------------
    public MPJData(MPJApp mpjApp, boolean formatting) {

        // 親であるMPJAppクラスの参照を持っておく
        this.parent = mpjApp;

        // 初期のファイルを探すディレクトリをプロパティから取得
        thisDir = System.getProperty("user.dir") + System.getProperty("file.separator");

        // Each file starts as "dir/.", which is a directory; getImagesOnLoad and the path helpers
        // treat a directory as "no file chosen".
        files = new File[I_ALL];

        for(int i = 0; i < I_ALL; i++) {
            files[i] = new File(thisDir + N_DIR[i] + ".");
        }

        // プレイ時はプレイヤーのデータをとってくる
        // 設定時は最初のデータ（pattern.gif, base.jpg）をとってくる
        if(formatting) {
            // Formatting mode uses the bundled pattern and base with no background image; player
            // mode takes the resource names and color from the player dialog, which must already
            // be filled in.
            images = getImagesOnFormat();
            backColor = MPJField.DEFAULT_BACK_COLOR;
        } else {
            images = getImagesOnPlayer(mpjApp.outPlayerDialog);
            backColor = mpjApp.outPlayerDialog.infoBackColor;
        }

        // 保存ファイルデータも消しとく
        formatSaveFileData(formatting);
    }


    // アクセッサ、変更メソッドなど---------------------------------------------------

    // 標準の画像を取得する（pattern.gif, base.jpg, null）　--------------------------
    public Image[] getImagesOnFormat() {

        // Resources are looked up next to this class on the classpath; the background stays null
        // because it has no default file.
        Image[] ret = new Image[I_ALL];
        ImageIcon icon;

        // 元画像
        icon = new ImageIcon(getClass().getResource(N_FILE[I_PATTERN]));
        ret[I_PATTERN] = icon.getImage();

        // ベース
        icon = new ImageIcon(getClass().getResource(N_FILE[I_BASE]));
        ret[I_BASE] = icon.getImage();

        // 背景
        ret[I_BACK] = null;

        return ret;
    }

    // プレイヤーの画像を取得する -----------------------------------------------------
    public Image[] getImagesOnPlayer(MPJOutPlayerDialog playDlg) {

        Image[] ret = new Image[I_ALL];
        ImageIcon icon;

        // 元画像
        icon = new ImageIcon(getClass().getResource(playDlg.infoFilePattern));
        ret[I_PATTERN] = icon.getImage();

        // ベース
        icon = new ImageIcon(getClass().getResource(playDlg.infoFileBase));
        ret[I_BASE] = icon.getImage();

        // 背景
        if(playDlg.infoFileBack.equals(MPJOutPlayerDialog.NO_STR)) {  // 背景色のみの場合は画像なし
            ret[I_BACK] = null;
        } else {
            icon = new ImageIcon(getClass().getResource(playDlg.infoFileBack));
            ret[I_BACK] = icon.getImage();
        }

        return ret;
    }


    // ロードの時用の画像Getter -------------------------------------------------------
    // これはMediaTrackerを使う
    public Image[] getImagesOnLoad(File[] files) {

        // 同期をとる
        MediaTracker tracker;
        Image[] image;

        // ディレクトリの場合は例外
        if(files[I_PATTERN].isDirectory() || files[I_BASE].isDirectory()) {

            // デフォルトの画像になる
            return getImagesOnFormat();
        } else {

            // MediaTracker needs a Component as observer, which is why the class extends
            // Component; all images share ID 0 so a single waitForID blocks until each has
            // finished or failed.
            tracker = new MediaTracker(this);
            image = new Image[I_ALL];

            // 元画像
            image[I_PATTERN] = Toolkit.getDefaultToolkit().getImage(files[I_PATTERN].getPath());
            tracker.addImage(image[I_PATTERN], 0);

            // ベース
            image[I_BASE] = Toolkit.getDefaultToolkit().getImage(files[I_BASE].getPath());
            tracker.addImage(image[I_BASE], 0);

            // 背景
            if(!files[I_BACK].isDirectory()) {
                image[I_BACK] = Toolkit.getDefaultToolkit().getImage(files[I_BACK].getPath());
                tracker.addImage(image[I_BACK], 0);
            } else {
                image[I_BACK] = null;
            }

            // 画像を待つ
            try {
                tracker.waitForID(0);
            } catch(InterruptedException ex) {
                // Callers get null on interruption and must handle it before using the array.
                return null;
            }

            return image;
        }
    }


    // データをセットする--------------------------------------------------------
    public void setPuzzleData(File[] f, Image[] im, Color b) {

        // The arrays are stored as given, so later writes by the caller to f or im show through
        // here.
        files = f;
        images = im;
        backColor = b;
    }


    // セーブファイルのセッター -------------------------------------------------------
    public void setSaveFileData(File f) {

        // The title becomes the save file's name plus TITLE_STRING, e.g. "a.txt -
        // MultiPatternJigsaw".
        saveFile = f;

        // フレームのタイトル文字列も新しくする
        parent.setTitle(saveFile.getName() + TITLE_STRING);
    }

    // セーブファイルを消す ----------------------------------------------------------
    public void formatSaveFileData(boolean formatting) {

        // The save file is reset to the "save/." directory placeholder, meaning nothing has been
        // saved yet.
        saveFile = new File(thisDir + "save" + System.getProperty("file.separator") + ".");

        // フレームのタイトルも消す
        if(formatting) {
            parent.setTitle("無題" + TITLE_STRING);
        } else {
            parent.setTitle(parent.outPlayerDialog.infoTitle + TITLE_STRING);
        }
    }


    // セーブファイルのゲッター 1.1 -----------------------------------------------------
    public String getSaveString11() {

        // Three lines are produced: two "nouse" placeholders where frame height and width once
        // went, then the background color as hex.
        StringBuffer ret = new StringBuffer();

        // フレーム高さ
        ret.append("nouse" + "\n");

        // フレーム幅
        ret.append("nouse" + "\n");

        // 背景色
        ret.append(getStringFromColor(backColor) + "\n");

        return ret.toString();
    }

    // セーブファイルのゲッター 1.2---------------------------------------------------------
    public String getSavaString12() {

        StringBuffer ret = new StringBuffer();

        // 各ファイルパス
        // 実行フォルダ以下なら相対パスとする、そうでない場合は絶対パスとする
        for(int i = 0; i < I_ALL; i++) {

            String fileP = files[i].getPath();

            // A path starting with the run directory is stored with the RELATIVE marker in place
            // of that prefix: with thisDir "/app/", "/app/pattern/a.gif" becomes RELATIVE +
            // "pattern/a.gif". The marker is built from characters that file names may not
            // contain, so it cannot be mistaken for the start of a real path.
            if(fileP.indexOf(thisDir) == 0) {
                    ret.append(RELATIVE + fileP.substring(thisDir.length(), fileP.length()) + ",");
            } else {
                ret.append(fileP + ",");
            }
        }
        // 最後のコンマを改行で置換
        int lastIndex = ret.length() - 1;
        // With I_ALL entries at least one comma is written, so the last character is always that
        // comma and becomes the line end.
        ret.replace(lastIndex, lastIndex + 1, "\n");

        return ret.toString();
    }


    // ファイルの相対・絶対の有無判断------------------------------------------------------
    // 相対のイデントがあればそれを実際の絶対パスに変更する
// 1.1の時なのでプロパティからファイルを探してくる
    public static File[] changePathFormat(String[] dir, String[] file) {

        // 引き数不正の場合
        if(dir.length != I_ALL || file.length != I_ALL) return null;

        File[] ret = new File[I_ALL];

        for(int i = 0; i < I_ALL; i++) {

            // A directory starting with RELATIVE is rebuilt from the current user.dir, so a saved
            // tree can move as a whole.
            String fileP;

            // 相対・絶対パスの有無
            if(dir[i].indexOf(RELATIVE) == 0) {

                // 相対パスの場合は絶対に戻す（実行ディレクトリから）
                fileP = System.getProperty("user.dir") + System.getProperty("file.separator")
                                   + dir[i].substring(RELATIVE.length(), dir[i].length());
            } else {

                // 相対パスの場合でも背景画像ファイルがない場合はどうしようもなく
                // プロパティのフォルダを指定させるしかない。
                //ちなみに1.2からはない
                if(i == I_BACK && dir[i].equals("back" + System.getProperty("file.separator"))) {
                    // A 1.1 background stored as the bare "back/" name points at the default
                    // background directory, kept as a directory so no image is loaded; continue
                    // skips the file-name join below.
                    ret[i] = new File(
                        System.getProperty("user.dir") + System.getProperty("file.separator")
                                  + dir[i] + ".");
                    continue;
                }

                // 絶対パスの場合はそのまま
                fileP = dir[i];
            }

            // もし各ファイルがnullということはパスには任意のファイルもディレクトリも必要ない
            // これは背景画像ファイルに限る
            if(file[i].equals("null")) {
                // The literal text "null" names no file, so "." makes a directory entry that
                // loaders read as "no image".
                ret[i] = new File(fileP + ".");
            } else {
                ret[i] = new File(fileP + file[i]);
            }
        }

        return ret;
    }

    // ファイルの相対・絶対の有無判断（1.2用）--------------------------------------------
    public static File[] changePathFormat(String[] prePath) {

        // 引き数不正の場合
        if(prePath.length != I_ALL) return null;

        File[] ret = new File[I_ALL];

        // Unlike the 1.1 form, each entry is already a full path, so no "null" name is handled; a
        // background saved as ".../back/." stays a directory.
        for(int i = 0; i < I_ALL; i++) {

            String changedPath;

            // 相対・絶対パスの有無
            if(prePath[i].indexOf(RELATIVE) == 0) {

                // 相対パスの場合は絶対に戻す（実行ディレクトリから）
                changedPath = System.getProperty("user.dir") + System.getProperty("file.separator")
                                   + prePath[i].substring(RELATIVE.length(), prePath[i].length());
            } else {
                changedPath = prePath[i];
            }

            ret[i] = new File(changedPath);
        }

        return ret;
    }


    // 選択されたファイルのパスを取得する ----------------------------------------------
    // 拡張子のチェックを行い，拡張子がついていない場合は正の拡張子をつける
    // 判断そのものはファイルを選択した後
    public static File getTargetFile(JFrame frame, String purpose, String option, File dir,
                                     String[] extension, boolean checkExtension) {


        // ファイル選択ダイアログ
        JFileChooser ch = new JFileChooser();

        // タイトルを表示
        ch.setDialogTitle(purpose);

        // 指定されたファイルを選択
        ch.setSelectedFile(dir);

        // ダイアログ表示 =APPROVE_OPTION が選択された時
        int returnVal = ch.showDialog(frame, option);

        // Only the approve button yields a file; cancel or a dialog error returns null.
        if(returnVal == JFileChooser.APPROVE_OPTION) {

            int num, index;
            File checkedFile;

            checkedFile = ch.getSelectedFile();

            if(checkExtension) {

                // 拡張子が付いてない場合は自動的に正の拡張子にする
                index = checkedFile.getPath().lastIndexOf(".");
                // The last dot of the whole path is used, so for extension {"jpg","gif"} "a"
                // becomes "a.jpg", "a.gif" is kept, "a.png" becomes "a.png.jpg" and "/x.d/a"
                // becomes "/x.d/a.jpg". extension must be non-empty when checking.
                if(index == -1) {
                    checkedFile = new File(checkedFile.getPath() + "." + extension[0]);
                } else {

                    // 正の拡張子ならばおかす
                    num = -1;
                    for(int i = 0; i < extension.length; i++) {
                        // The match is case-sensitive, so "a.GIF" also gets ".jpg" appended.
                        if(checkedFile.getPath().substring(index).equals("." + extension[i])) {
                            num = i;
                            break;
                        }
                    }

                    if(num == -1) {
                        checkedFile = new File(checkedFile.getPath() + "." + extension[0]);
                    }
                }
            }

            return checkedFile;
        }

        return null;
    }

    // 文字列から数値を生成------------------------------------------------------
    // 数値でないとNumberFormatExceptionが発生
    public static int getIntFromString(String p) {

        try {
            // A parse failure and a stored "-1" give the same result.
            return Integer.parseInt(p);
        } catch(NumberFormatException ex) {
            return -1;
        }
    }


    // 文字列から小数を生成 -------------------------------------------------------------
    public static float getFloatFromString(String p) {

        try {
            return Float.parseFloat(p);
        } catch(NumberFormatException ex) {
            return -1;
        }
    }


    // コンマで区切られたデータを文字列配列として取得-----------------------------------------
    // ことにより1.2のファイルパスを取得する
    public static String[] getStringArrayFromArrayString(String data) {

        // コンマで区切る
        StringTokenizer st = new StringTokenizer(data, ",");

        // リストに保存
        ArrayList<String> array = new ArrayList<String>();
        // StringTokenizer skips empty tokens, so "a,,b," yields {"a","b"} and the trailing comma
        // written by the builders adds no element.
        while(st.hasMoreTokens()) {
            array.add(st.nextToken());
        }

        // 配列に変換
        String[] ret = new String[array.size()];
        for(int i = 0; i < array.size(); i++) {
            ret[i] = array.get(i);
        }

        return ret;
    }


    // コンマで区切られたデータをIntの配列として取得 ---------------------------------------
    public static int[] getIntArrayFromArrayString(String arrayStr) {

        // コンマで区切る
        StringTokenizer st = new StringTokenizer(arrayStr, ",");

        // リストに保存
        ArrayList<String> array = new ArrayList<String>();
        while(st.hasMoreTokens()) {
            array.add(st.nextToken());
        }

        // 整数に変換
        int[] ret = new int[array.size()];
        try {
            for(int i = 0; i < array.size(); i++) {
                // Any token that does not parse, e.g. " 3" with a space, turns the whole result
                // into null rather than a partial array.
                ret[i] = Integer.parseInt(array.get(i));
            }
        } catch(NumberFormatException ex) {
            return null;
        }


        return ret;
    }

    // コンマ区切りのデータを作成する-----------------------------------------------------
    public static String getArrayStringFromIntArray(int[] array) {

        StringBuffer ret = new StringBuffer();
        for(int i = 0; i < array.length; i++) {
            // "1,2,3" becomes "1,2,3,\n"; the trailing comma is ignored when read back, and an
            // empty array gives just "\n".
            ret.append(array[i] + ",");
        }

        ret.append("\n");

        return ret.toString();
    }

    // コンマで区切られたデータをIntの２次元配列として取得-------------------------------------
    public static int[][] getIntDoubleArrayFromDoubleArrayString(String[] data, int s, int l) {

        // Rows run from s inclusive to l exclusive: s 9 and l 12 read data[9] to data[11] into
        // three rows.
        int[][] ret = new int[l - s][];

        for(int i = s; i < l; i++) {

            ret[i - s] = getIntArrayFromArrayString(data[i]);

            // One bad row makes the whole grid null.
            if(ret[i - s] == null) return null;
        }

        return ret;
    }


    // コンマ区切りのデータを作成する-----------------------------------------------------
    public static String getDoubleArrayStringFromDoubleIntArray(int[][] array) {

        StringBuffer ret = new StringBuffer();

        for(int i = 0; i < array.length; i++) {

            // Every row is written with the first row's length, so the grid is expected to be
            // rectangular.
            for(int j = 0; j < array[0].length; j++) {
                ret.append(array[i][j] + ",");
            }

            ret.append("\n");
        }

        return ret.toString();
    }

    // 色の取得 ---------------------------------------------------------------
    // 16進形式でファイルに保存されているので色に変換
    public static Color getColorFromString(String cp) {

        try {
            // The stored text has no prefix, so "0x" is added: "ff0000" decodes to red; unreadable
            // text gives the default background color.
            return Color.decode("0x" + cp);
        } catch(NumberFormatException ex) {
            return MPJField.DEFAULT_BACK_COLOR;
        } 
    }

    // 色からファイルに保存する文字列の作成 ---------------------------------------------------------------
    public static String getStringFromColor(Color color) {
        // Alpha is masked off and no zero padding is added: pure blue gives "ff", which decodes
        // back to 0x0000ff.
        return Integer.toHexString(color.getRGB() & 0x00ffffff);
    }
}
