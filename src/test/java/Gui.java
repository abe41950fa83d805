import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Drives the program's own windows as a user does: menu items, buttons, message boxes, file
 * choosers and the mouse on the field. Also used by Run in a JVM of its own, so it needs no JUnit.
 */
class Gui {
    /** A copy of the start folder, which the tests run in (surefire's working directory). */
    static final File DIR = new File(System.getProperty("user.dir"));

    /** Builds the editor as MPJApp.main does, and waits for its first puzzle. */
    static MPJApp editor() {
        MPJApp app = new MPJApp(true);
        app.setVisible(true);
        app.setLocationRelativeTo(null);
        waitReady(app);
        return app;
    }

    /** Waits until the field has analysed its images and the status bar shows the state. */
    static void waitReady(MPJApp app) {
        waitFor(() -> !app.jigsawField.mustReturnState() || app.jigsawField.getGeneralState() == MPJField.S_ERROR);
        waitFor(() -> app.fieldStatusState.getText().equals(app.stateString[app.jigsawField.getGeneralState()]));
    }

    static void closeAll() {
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    static MPJApp findApp() {
        waitFor(() -> app() != null);
        return app();
    }

    private static MPJApp app() {
        for (Frame f : Frame.getFrames()) {
            if (f instanceof MPJApp) {
                return (MPJApp) f;
            }
        }
        return null;
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void onEdt(Runnable r) {
        try {
            EventQueue.invokeAndWait(r);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks without waiting, since the click may open a modal dialog. */
    static void click(AbstractButton b) {
        waitFor(b::isEnabled);
        EventQueue.invokeLater(b::doClick);
    }

    /** Clicks and waits until the click has been handled. */
    static void clickAndWait(AbstractButton b) {
        click(b);
        onEdt(() -> { });
    }

    /** The first component of a type in a showing window. */
    static <T> T showing(Class<T> type) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) {
                T found = find(w, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) {
                return type.cast(k);
            }
            if (k instanceof Container) {
                T found = find((Container) k, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for a message box, presses its OK and returns its message. */
    static String answer() {
        waitFor(() -> showing(JOptionPane.class) != null);
        JOptionPane pane = showing(JOptionPane.class);
        String message = String.valueOf(pane.getMessage());
        // Pressed no faster than a user reads: a box shown off the event thread and closed at
        // once leaves that thread waiting for good.
        sleep(300);
        onEdt(() -> pane.setValue(JOptionPane.OK_OPTION));
        waitFor(() -> !pane.isShowing());
        return message;
    }

    /** Picks a file in the file chooser that is showing. */
    static void choose(File file) {
        waitFor(() -> showing(JFileChooser.class) != null);
        JFileChooser chooser = showing(JFileChooser.class);
        onEdt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        waitFor(() -> !chooser.isShowing());
    }

    /**
     * Makes a new puzzle through ファイル→新規: pattern, picture, and the background image and
     * colour where given.
     */
    static void newPuzzle(MPJApp app, File pattern, File picture, File back, Color color) {
        MPJNewJigsawDialog d = app.newJigsawDialog;
        click(app.menuItemNew);
        waitFor(d::isShowing);
        click(d.buttonPattern);
        choose(pattern);
        click(d.buttonBase);
        choose(picture);
        if (back != null) {
            click(d.buttonBack);
            choose(back);
        } else {
            clickAndWait(d.buttonBackFormat);
        }
        if (color != null) {
            click(d.buttonColor);
            waitFor(() -> showing(JColorChooser.class) != null);
            JColorChooser cc = showing(JColorChooser.class);
            onEdt(() -> cc.setColor(color));
            clickAndWait(SwingUtilities.getRootPane(cc).getDefaultButton());
        }
        clickAndWait(d.buttonOk);
        waitReady(app);
    }

    /** Copies a bundled resource into the start folder. */
    static File copy(String resource, String to) throws Exception {
        File file = new File(DIR, to);
        try (InputStream in = MPJApp.class.getResourceAsStream(resource)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    static void mouse(MPJField f, int id, int x, int y, boolean popup) {
        onEdt(() -> f.dispatchEvent(new MouseEvent(f, id, System.currentTimeMillis(), 0, x, y, 1, popup,
                popup ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1)));
    }

    /** A right-click as Linux reports it: the popup trigger comes with the press. */
    static void rightClick(MPJField f, int x, int y) {
        mouse(f, MouseEvent.MOUSE_PRESSED, x, y, true);
        mouse(f, MouseEvent.MOUSE_RELEASED, x, y, false);
    }

    /** Picks an item of the field's popup menu. */
    static void pick(MenuItem item) {
        onEdt(() -> item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel())));
    }

    /** Presses in the middle of a piece, drags it by dx, dy and lets go. */
    static void drag(MPJField f, int piece, int dx, int dy) {
        int x = f.pieces[piece].getPX() + f.pieces[piece].imageWidthSmall / 2;
        int y = f.pieces[piece].getPY() + f.pieces[piece].imageHeightSmall / 2;
        mouse(f, MouseEvent.MOUSE_PRESSED, x, y, false);
        mouse(f, MouseEvent.MOUSE_DRAGGED, x + dx, y + dy, false);
        mouse(f, MouseEvent.MOUSE_RELEASED, x + dx, y + dy, false);
    }

    /** Drags a piece to its place beside the given one, missing it by err pixels. */
    static void join(MPJField f, int piece, int to, int err) {
        drag(f, piece, f.pieces[to].px - f.pieces[piece].px + err, f.pieces[to].py - f.pieces[piece].py + err);
    }

    /**
     * Starts the built-in puzzle (4 x 3 pieces of 100 px, numbered row by row) and lays its pieces
     * out 30 px apart, so that none covers another.
     */
    static MPJField spread(MPJApp app) {
        MPJField f = app.jigsawField;
        clickAndWait(app.menuItemStart);
        onEdt(() -> {
            for (int i = 0; i < f.pieces.length; i++) {
                f.pieces[i].moveImageTo(i % 4 * 30, i / 4 * 30);
            }
        });
        return f;
    }

    /** Joins every piece to piece 0, row by row. */
    static void solve(MPJField f) {
        for (int i = 1; i < f.pieces.length; i++) {
            join(f, i, 0, 0);
        }
    }
}
