/*
 * Exports two Player jars through the editor's 出力→Player dialog once for the whole class, checks
 * their entries and the export errors in this JVM, and runs each jar through Run in a child JVM
 * whose working folder is under runs/. Run prints lines of the form "key: value", which shown
 * looks up; the steps after the main class name, such as start, place, fullscreen and close, are
 * passed as arguments. A Player leaves a text file named after its jar in its folder, and fresh
 * deletes that file so a run starts from the exported puzzle rather than a saved state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 出力→Player, the Players it writes, and ending the editor. Whatever ends the program runs in a
 * JVM of its own (Run), started in a folder of its own.
 */
public class PlayerTest {
    /**
     * The Player with a title, hint on, answer off, an author, a two-line comment and a background
     * image.
     */
    static File withAll;
    /**
     * The Player with empty fields, answer on, hint off and no background image.
     */
    static File plain;

    /** Exports two Players through the editor: one with every option set, one with none. */
    @BeforeClass
    public static void export() throws Exception {
        MPJApp app = Gui.editor();
        Gui.newPuzzle(app, Gui.copy("pattern.gif", "pattern/grid.gif"), Gui.copy("base.jpg", "base/white.jpg"),
                Gui.copy("pattern.gif", "back/tile.gif"), null);
        // The second puzzle below passes null for the background, so newPuzzle clears it, and that
        // Player's back check reads false.
        withAll = export(app, "withall", "Title", false, "Aki", "two\nlines");
        Gui.newPuzzle(app, new File(Gui.DIR, "pattern/grid.gif"), new File(Gui.DIR, "base/white.jpg"), null, null);
        plain = export(app, "plain", "", true, "", "");
    }

    @AfterClass
    public static void end() {
        Gui.closeAll();
    }

    /** Fills in 出力→Player; answer turns 解答表示 on, and hint is then off. */
    static File export(MPJApp app, String name, String title, boolean answer, String author, String comment) {
        MPJOutPlayerDialog d = app.outPlayerDialog;
        Gui.click(app.menuItemPlayer);
        Gui.waitFor(d::isShowing);
        Gui.click(d.buttonPath);
        // The chosen path has no extension; the jar is written as name plus ".jar", which is what
        // this method returns.
        Gui.choose(new File(Gui.DIR, name));
        // The fields are set directly on the event thread; the radio pairs depend on answer, so
        // answer on always comes with hint off.
        Gui.onEdt(() -> {
            d.fieldTitle.setText(title);
            (answer ? d.radioHintOff : d.radioHintOn).setSelected(true);
            (answer ? d.radioAnswerOn : d.radioAnswerOff).setSelected(true);
            d.infoPanel.setAuther(author);
            d.infoPanel.setComment(comment);
        });
        Gui.click(d.buttonOk);
        // The export ends with a box, and Gui.answer presses its OK.
        assertEquals("出力しました", Gui.answer());
        return new File(Gui.DIR, name + ".jar");
    }

    /** Runs Run with the given class path in a folder, and returns what it printed. */
    static List<String> run(File dir, File jar, String... args) throws Exception {
        dir.mkdirs();
        // Finds where the test classes live, so the child JVM can load Run and Gui next to the
        // Player jar.
        String testClasses = new File(Run.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // Starts the same Java this test runs on; UTF-8 output matches the UTF-8 read below, which
        // the Japanese text needs.
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dfile.encoding=UTF-8", "-cp", jar.getAbsolutePath() + File.pathSeparator + testClasses, "Run"));
        cmd.addAll(Arrays.asList(args));
        File out = new File(dir, "run.log");
        // Error output goes into run.log too, so a child's stack trace shows up in the exit-code
        // assertion message.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
        // The child must end by itself, through an exit or close step or a box that ends it.
        assertTrue("the program ends", p.waitFor(60, TimeUnit.SECONDS));
        List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
        assertEquals(lines.toString(), 0, p.exitValue());
        return lines;
    }

    /** The text after "key: " on the first line that starts so. */
    static String shown(List<String> out, String key) {
        for (String line : out) {
            if (line.startsWith(key + ": ")) {
                return line.substring(key.length() + 2);
            }
        }
        // A missing key gives null, which then fails the caller's assertion.
        return null;
    }

    static File fresh(String name) {
        File dir = new File(Gui.DIR, "runs/" + name);
        // Only the saved state is deleted; run creates the folder itself with mkdirs.
        new File(dir, name + ".txt").delete();
        return dir;
    }

    @Test
    public void exportWritesAPlayerJar() throws Exception {
        try (JarFile jar = new JarFile(withAll)) {
            // The jar starts as the Player, not as the editor.
            assertEquals("MPJField", jar.getManifest().getMainAttributes().getValue("Main-Class"));
            List<String> names = new ArrayList<>();
            jar.stream().forEach(e -> names.add(e.getName()));
            // Sorting both lists compares the entries regardless of order; duplicates would still
            // show up as a difference.
            List<String> expected = new ArrayList<>(Arrays.asList(MPJOutPlayerDialog.CLASS_COPY));
            expected.addAll(Arrays.asList("META-INF/MANIFEST.MF", "info.txt", "white.jpg", "grid.gif", "tile.gif",
                    "bang.au", "touch.au", "finish.au"));
            Collections.sort(names);
            Collections.sort(expected);
            assertEquals(expected, names);
        }
    }

    @Test
    public void exportErrors() {
        MPJApp app = Gui.editor();
        Gui.click(app.menuItemPlayer);
        // The built-in first puzzle cannot be exported; the box says so.
        assertEquals("最初のパズルはPlayer出力できません。", Gui.answer());
        // Pointing the pattern and picture entries at real files gets the dialog to open.
        app.dataStore.files[0] = new File(Gui.DIR, "pattern/grid.gif");
        app.dataStore.files[1] = new File(Gui.DIR, "base/white.jpg");
        Gui.click(app.menuItemPlayer);
        Gui.waitFor(app.outPlayerDialog::isShowing);
        Gui.click(app.outPlayerDialog.buttonOk);
        assertEquals("出力先を指定してください。", Gui.answer());
        // After the missing-path error, the dialog stays open for the user to fix it.
        assertTrue(app.outPlayerDialog.isShowing());
        app.dispose();
    }

    @Test
    public void playerStartsWithItsPuzzle() throws Exception {
        List<String> out = run(fresh("withall"), withAll, "MPJField", "show", "exit");
        assertEquals("Title - MultiPatternJigsaw", shown(out, "title"));
        // Every menu item of the Player, each followed by a space, hence the trailing space.
        assertEquals("終了(X) スタート(D) 枠外ピース投入(P) ヒント(H) 効果音(E) 経過時間(T) 完成をダイアログ通知(C) "
                + "ステータスバー表示(U) フルスクリーン(F) 情報(I) バージョン(V) ", shown(out, "menus"));
        assertEquals("プレイ中", shown(out, "state"));
        // The back line ends with whether a background image is loaded.
        assertTrue(shown(out, "back").endsWith(" true"));
    }

    @Test
    public void playerPlays() throws Exception {
        List<String> out = run(fresh("withall"), withAll, "MPJField", "show", "start", "show", "exit");
        assertEquals("プレイ中", shown(out, "state"));
        String first = shown(out, "pieces");
        // The first pieces line is removed by its index, so shown then finds the one printed after
        // Start reshuffled the pieces.
        out.remove(out.indexOf("pieces: " + first));
        assertNotEquals(first, shown(out, "pieces"));
    }

    @Test
    public void playerShowsAuthorAndComment() throws Exception {
        List<String> out = run(fresh("withall"), withAll, "MPJField", "info", "exit");
        assertEquals("Aki", shown(out, "author"));
        assertEquals("two", shown(out, "comment"));
        // The comment's second line prints on a line of its own, without a key.
        assertEquals("lines", out.get(out.indexOf("comment: two") + 1));
    }

    @Test
    public void playerKeepsItsStateBetweenStarts() throws Exception {
        File dir = fresh("withall");
        // close sends a window-closing event, after which the Player's state file exists in its
        // folder.
        List<String> first = run(dir, withAll, "MPJField", "start", "place", "show", "close");
        assertTrue(new File(dir, "withall.txt").exists());
        // No fresh here: the second run starts from the saved state, and the full-screen step
        // comes after show, so it cannot affect the values compared.
        List<String> second = run(dir, withAll, "MPJField", "show", "fullscreen", "close");
        for (String key : new String[] {"pieces", "groups", "state", "window"}) {
            assertEquals(shown(first, key), shown(second, key));
        }
        // The place step's location with an 800 x 600 size.
        assertTrue(shown(second, "window").startsWith("java.awt.Rectangle[x=40,y=30,width=800,height=600]"));
        // A third run shows that the full screen set in the second run was saved too.
        assertTrue(shown(run(dir, withAll, "MPJField", "show", "exit"), "window").endsWith("full true"));
    }

    @Test
    public void playerWithoutInfoEnds() throws Exception {
        List<String> out = run(fresh("noinfo"), new File(Gui.DIR, "MPJApp.jar"), "MPJField", "show");
        // Without an info file the Player shows two boxes and ends before any show step prints.
        assertEquals(Arrays.asList("box: Playerの情報ファイルが存在しません", "box: 終了します"), out);
    }

    @Test
    public void infoFileOptionsReachThePlayer() throws Exception {
        List<String> out = run(fresh("plain"), plain, "MPJField", "show", "info", "exit");
        // With an empty title, the jar's name is used.
        assertEquals("plain - MultiPatternJigsaw", shown(out, "title"));
        assertFalse(shown(out, "menus").contains("ヒント"));
        assertTrue(shown(out, "menus").contains("解答表示(A)"));
        assertEquals("解答表示中", shown(out, "state"));
        assertTrue(shown(out, "back").endsWith(" false"));
        // An empty author or comment is shown as "-".
        assertEquals("-", shown(out, "author"));
        assertEquals("-", shown(out, "comment"));
    }

    @Test
    public void editorEnds() throws Exception {
        // The editor runs in the start folder itself, from its own jar.
        List<String> out = run(Gui.DIR, new File(Gui.DIR, "MPJApp.jar"), "MPJApp", "show", "exit");
        assertEquals("無題 - MultiPatternJigsaw", shown(out, "title"));
    }
}
