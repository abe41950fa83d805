/*
 * Checks saving and opening through the editor's file menu, and the text layout of the save file,
 * which the tests read and change by list index. From the indices used: index 7 holds the puzzle
 * state, 23 to 34 the twelve piece positions, 35 the three image paths, 36 the window's x and 37
 * the full-screen mark; the older layout uses 4 and 5 for folders and names and has only 35 lines.
 * Broken files are made by copying a good save and changing or adding one line.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** ファイル→名前を付けて保存, 上書き保存 and 開く, and the save file's formats and errors. */
public class SaveTest {
    MPJApp app;
    MPJField f;

    @Before
    public void start() {
        app = Gui.editor();
        f = app.jigsawField;
    }

    @After
    public void end() {
        Gui.closeAll();
    }

    static File saved(String name) {
        File file = new File(Gui.DIR, "save/" + name);
        // Deleting any earlier file lets later waits on the file or the title mean that this save
        // happened.
        file.delete();
        return file;
    }

    static List<String> lines(File file) throws Exception {
        // The default charset is used both here and in write, so edited files read back the same.
        return Files.readAllLines(file.toPath(), Charset.defaultCharset());
    }

    static File write(String name, List<String> lines) throws Exception {
        return Files.write(saved(name).toPath(), lines, Charset.defaultCharset()).toFile();
    }

    void saveAs(File file) {
        Gui.click(app.menuItemSaveAs);
        Gui.choose(file);
        // The title changes to the file's name only once the save is done.
        Gui.waitFor(() -> app.getTitle().startsWith(file.getName()));
    }

    void open(File file) {
        Gui.click(app.menuItemOpen);
        Gui.choose(file);
        // The empty event-thread task runs after the chooser's approval is handled, so waitReady
        // checks the newly loaded field, not the old one.
        Gui.onEdt(() -> { });
        Gui.waitReady(app);
    }

    String positions() {
        StringBuilder s = new StringBuilder();
        for (MPJPiece p : f.pieces) {
            // Each piece gives "px,py " with a trailing space, and the whole string is compared.
            s.append(p.px).append(',').append(p.py).append(' ');
        }
        return s.toString();
    }

    @Test
    public void saveAsksForANameOnceThenOverwrites() throws Exception {
        File file = saved("e9.txt");
        Gui.click(app.menuItemSave);
        // The first save without a file asks for a name; "e9" gets .txt added.
        Gui.choose(new File(Gui.DIR, "save/e9"));
        Gui.waitFor(file::exists);
        assertEquals("e9.txt - MultiPatternJigsaw", app.getTitle());
        List<String> lines = lines(file);
        // 14 fixed lines plus two per piece of the 12.
        assertEquals(14 + 2 * 12, lines.size());
        // The state is 3 for the built-in puzzle shown assembled and 1 once it is started.
        assertEquals("3", lines.get(7));
        assertEquals(MPJData.RELATIVE + "pattern/.," + MPJData.RELATIVE + "base/.," + MPJData.RELATIVE + "back/.",
                lines.get(35).replace(File.separatorChar, '/'));
        assertEquals(app.getLocation().x + "", lines.get(36));

        Gui.clickAndWait(app.menuItemStart);
        Gui.clickAndWait(app.menuItemSave);
        // Once the file has a name, saving shows no chooser.
        assertNull(Gui.showing(JFileChooser.class));
        assertEquals("1", lines(file).get(7));
        // The positions string, one "px,py" per line, must equal the stored lines.
        assertEquals(positions().trim().replace(' ', '\n'), String.join("\n", lines(file).subList(23, 35)));
    }

    @Test
    public void openRestoresTheSavedPuzzle() throws Exception {
        Gui.spread(app);
        Gui.join(f, 1, 0, 0);
        app.timeCountMinute = 7;
        // The colour is set in the data store directly; after opening, the field's background
        // shows that it was saved.
        app.dataStore.backColor = new Color(0x0000ff);
        Gui.onEdt(() -> app.setBounds(30, 40, 700, 550));
        File file = saved("e10.txt");
        saveAs(file);
        String pieces = positions();
        int[] group = f.group.clone();
        int[] zorder = f.zorder.clone();

        // The answer view, a new location and full screen change everything after the save, so the
        // open must restore each of them.
        Gui.clickAndWait(app.menuItemAnswer);
        // Moved only: without a window manager, X reports a resize made before a move late,
        // and AWT then takes the old place for the window's own.
        Gui.onEdt(() -> app.setLocation(0, 0));
        Gui.clickAndWait(app.menuItemFullscreen);
        open(file);
        assertEquals(pieces, positions());
        assertArrayEquals(group, f.group);
        assertArrayEquals(zorder, f.zorder);
        assertEquals(MPJField.S_PLAYING, f.getGeneralState());
        assertEquals(7, app.timeCountMinute);
        assertEquals(Color.BLUE, f.getBackground());
        // Size and place come back exactly from the save file.
        assertEquals(new java.awt.Rectangle(30, 40, 700, 550), app.getBounds());
        assertTrue(app.isVisible() && !app.fullscreenFrame.isVisible());
        assertEquals("e10.txt - MultiPatternJigsaw", app.getTitle());

        // Saved in full screen, it opens in full screen.
        Gui.clickAndWait(app.menuItemFullscreen);
        File full = saved("e10full.txt");
        saveAs(full);
        // A save made in full screen marks it here.
        assertEquals(MPJApp.FULLSCREEN, lines(full).get(37));
        Gui.clickAndWait(app.menuItemFullscreen);
        open(full);
        assertTrue(app.menuItemFullscreen.getState() && app.fullscreenFrame.isVisible());
    }

    @Test
    public void openReadsTheOlderFormat() throws Exception {
        Gui.newPuzzle(app, Gui.copy("pattern.gif", "pattern/grid.gif"), Gui.copy("base.jpg", "base/white.jpg"), null, null);
        Gui.spread(app);
        File file = saved("e10new.txt");
        saveAs(file);
        String pieces = positions();
        String sep = File.separator;
        // The first 35 lines, without the image-path and window lines, in the older layout.
        List<String> old = new ArrayList<>(lines(file).subList(0, 35));
        old.set(4, MPJData.RELATIVE + "pattern" + sep + "," + MPJData.RELATIVE + "base" + sep + ",back" + sep);
        // "null" stands for no background image, shown below as なし.
        old.set(5, "grid.gif,white.jpg,null");
        File older = write("e10old.txt", old);

        Gui.clickAndWait(app.menuItemAnswer);
        Gui.onEdt(() -> app.setLocation(5, 5));
        open(older);
        assertEquals(pieces, positions());
        assertEquals("e10old.txt - MultiPatternJigsaw", app.getTitle());
        assertEquals("分割パターン[grid.gif]", app.fieldStatusPattern.getText());
        assertEquals("背景画像[なし]", app.fieldStatusBack.getText());
        // The older layout has no window line, so the window stays where it was.
        assertEquals(new Point(5, 5), app.getLocation());
    }

    @Test
    public void wrongFilesAreRefused() throws Exception {
        File file = saved("good.txt");
        saveAs(file);
        List<String> good = lines(file);
        Gui.clickAndWait(app.menuItemStart);
        String pieces = positions();
        // Each wrong file: the line to change (-1 adds one), its text, and the error it gives.
        String[][] cases = {
            {"-1", "x", "（行数）"}, {"35", "a,b", "（画像指定）"}, {"9", "0,x,", "（ピース関係配列）"},
            {"7", "5", "（パズルの状態）"}};
        for (int c = 0; c < cases.length; c++) {
            // Each case starts from a copy of the good file, so only one line is wrong at a time.
            List<String> bad = new ArrayList<>(good);
            int line = Integer.parseInt(cases[c][0]);
            if (line >= 0) {
                bad.set(line, cases[c][1]);
            } else {
                bad.add(cases[c][1]);
            }
            File wrong = write("bad" + c + ".txt", bad);
            Gui.click(app.menuItemOpen);
            Gui.choose(wrong);
            // The box names the part of the file that failed.
            assertEquals("セーブファイルが間違っています。\n" + cases[c][2], Gui.answer());
            assertEquals("good.txt - MultiPatternJigsaw", app.getTitle());
            assertEquals(pieces, positions());
            // A refused file leaves the title, the pieces and the playing state as they were.
            assertEquals(MPJField.S_PLAYING, f.getGeneralState());
        }
    }

    @Test
    public void picturesThatDontMatchTheSaveFileGiveAnError() throws Exception {
        BufferedImage halves = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        halves.getGraphics().fillRect(0, 0, 200, 300);
        // A 400 x 300 pattern with its left half filled, unlike the pattern the save was made
        // from.
        ImageIO.write(halves, "gif", new File(Gui.DIR, "pattern/halves.gif"));
        Gui.copy("base.jpg", "base/white.jpg");
        File file = saved("twelve.txt");
        saveAs(file);
        List<String> lines = lines(file);
        lines.set(35, MPJData.RELATIVE + "pattern" + File.separator + "halves.gif," + MPJData.RELATIVE + "base"
                + File.separator + "white.jpg," + MPJData.RELATIVE + "back" + File.separator + ".");
        // Swapping the file's image paths makes the pictures and the stored pieces disagree.
        open(write("halves.txt", lines));
        assertEquals(MPJField.S_ERROR, f.getGeneralState());
        // The field keeps the error message in analyzingState.
        assertEquals("画像がセーブファイルと一致しません", f.analyzingState);
        Gui.waitFor(() -> app.fieldStatusState.getText().equals("エラー発生"));
    }

    @Test
    public void namesGetTheirExtensionOnce() {
        saveAs(new File(Gui.DIR, "save/named.txt"));
        // A name that already ends in .txt is kept and gets no second extension.
        assertTrue(new File(Gui.DIR, "save/named.txt").exists());
        assertTrue(!new File(Gui.DIR, "save/named.txt.txt").exists());
        assertEquals("a.jar", MPJApp.addExtension(new File("a"), "jar").getPath());
        assertEquals("a.jar", MPJApp.addExtension(new File("a.jar"), "jar").getPath());
        // addExtension adds the extension only when the name lacks it; another extension stays,
        // and the new one follows it.
        assertEquals("a.txt.jar", MPJApp.addExtension(new File("a.txt"), "jar").getPath());
    }
}
