/*
 * Drives the editor through its menus, dialogs and mouse as a user would, through the Gui helper,
 * then checks the field's pieces, groups and z-order and the status bar. Each test gets a new
 * editor from Gui.editor, which returns only when the built-in puzzle is ready. Afterwards every
 * window is disposed, so no box or dialog carries over to the next test. Menu clicks are queued on
 * the event thread, so each check follows a clickAndWait, a waitFor or a message box that
 * Gui.answer waits for.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The editor's jobs E1 to E8, E11 and E13's version box, each run through its menus. */
public class EditorTest {
    /**
     * The editor under test, rebuilt before every test.
     */
    MPJApp app;
    /**
     * The editor's jigsaw field, kept because most checks read its pieces, groups and z-order.
     */
    MPJField f;

    @Before
    public void start() {
        // Gui.editor waits until the images are analysed and the status bar shows the state, so
        // the first assertions need no wait of their own.
        app = Gui.editor();
        f = app.jigsawField;
    }

    @After
    public void end() {
        // Disposes dialogs and the full-screen frame too, so Gui.showing in the next test cannot
        // find a leftover box.
        Gui.closeAll();
    }

    @Test
    public void startShowsBuiltInPuzzleAssembled() {
        assertEquals("無題 - MultiPatternJigsaw", app.getTitle());
        assertEquals("分割パターン[default]", app.fieldStatusPattern.getText());
        assertEquals("パズル画像[default]", app.fieldStatusBase.getText());
        assertEquals("背景画像[なし]", app.fieldStatusBack.getText());
        assertEquals("解答表示中", app.fieldStatusState.getText());
        // The built-in puzzle is 4 x 3 pieces of 100 px, hence 12.
        assertEquals(12, f.pieces.length);
        // In the assembled view all pieces share one px, py: the field's medx and medy.
        for (MPJPiece p : f.pieces) {
            assertEquals(f.medx, p.px);
            assertEquals(f.medy, p.py);
        }
    }

    @Test
    public void startScattersPiecesInsideTheField() {
        // A non-zero minute count shows that Start resets the clock.
        app.timeCountMinute = 3;
        Gui.clickAndWait(app.menuItemStart);
        assertEquals(MPJField.S_PLAYING, f.getGeneralState());
        assertEquals(0, app.timeCountMinute);
        for (int i = 0; i < f.pieces.length; i++) {
            // After a start no piece is joined yet: each is its own group, so group[i] equals i.
            assertEquals(i, f.group[i]);
            // Pieces are 100 px square, so a piece fits only if x + 100 is within fieldWidth; a
            // field 800 wide allows x up to 700.
            assertTrue(f.pieces[i].getPX() >= 0 && f.pieces[i].getPX() + 100 <= f.fieldWidth);
            assertTrue(f.pieces[i].getPY() >= 0 && f.pieces[i].getPY() + 100 <= f.fieldHeight);
        }
        // The status text and the time label update after the state changes, so they are polled
        // rather than asserted at once.
        Gui.waitFor(() -> app.fieldStatusState.getText().equals("プレイ中"));
        // The pattern accepts 0.3 to 0.9 s, so the clock was reset and is running.
        Gui.waitFor(() -> app.fieldStatusTime.getText().matches("0分0\\.[3-9]秒"));
    }

    @Test
    public void playMovesGroupsAndFinishes() {
        // spread lays the pieces 30 px apart, so a press in the middle of a piece hits only that
        // piece.
        Gui.spread(app);
        // Dropped 5 px off its place beside piece 0, which is close enough to join; FieldTest
        // shows that 10 px is not.
        Gui.join(f, 1, 0, 5);
        assertEquals(f.group[0], f.group[1]);
        int x = f.pieces[1].px;
        // Dragging piece 0 by 40 px moves piece 1 too, because they now share a group.
        Gui.drag(f, 0, 40, 20);
        assertEquals(x + 40, f.pieces[1].px);
        // Dropped far from any neighbour, piece 2 must stay in its own group.
        Gui.drag(f, 2, 200, 200);
        assertNotEquals(f.group[0], f.group[2]);
        Gui.solve(f);
        assertEquals(MPJField.S_FINISHED, f.getGeneralState());
        // Gui.answer waits for the completion box, presses its OK and returns its text, which
        // starts with the elapsed minutes.
        assertTrue(Gui.answer().startsWith("完成しました\n\n0分"));
        Gui.waitFor(() -> app.fieldStatusState.getText().equals("完成"));
        // The pause gives a second box time to appear before the check that none shows.
        Gui.sleep(300);
        assertNull("the box shows once", Gui.showing(javax.swing.JOptionPane.class));
    }

    @Test
    public void answerAssemblesAllPieces() {
        Gui.spread(app);
        // Pieces are spread apart and the clock is set first, so the answer item must both move
        // every piece back and reset the time.
        app.timeCountMinute = 3;
        Gui.clickAndWait(app.menuItemAnswer);
        assertEquals(MPJField.S_ANSWER, f.getGeneralState());
        assertEquals(0, app.timeCountMinute);
        for (int i = 0; i < f.pieces.length; i++) {
            // The answer view puts every piece in group 0 at the shared offset medx.
            assertEquals(0, f.group[i]);
            assertEquals(f.medx, f.pieces[i].px);
        }
    }

    @Test
    public void replaceBringsPiecesBackAfterTheWindowShrinks() {
        Gui.clickAndWait(app.menuItemStart);
        // Start scatters pieces over the larger field; shrinking the window to 350 x 300 leaves
        // some of them outside.
        Gui.onEdt(() -> app.setSize(350, 300));

        // The field's size follows the window's layout later, so it is polled.
        Gui.waitFor(() -> f.fieldWidth <= 350);
        Gui.clickAndWait(app.menuItemReplace);
        for (MPJPiece p : f.pieces) {
            // The bound is 99, not 100: FieldTest shows that a piece pulled in from the right ends
            // with its left edge at fieldWidth - 99.
            assertTrue(p.getPX() >= 0 && p.getPX() + 99 <= f.fieldWidth);
            assertTrue(p.getPY() >= 0 && p.getPY() + 99 <= f.fieldHeight);
        }
    }

    @Test
    public void hintShowsThePicture() {
        Gui.clickAndWait(app.menuItemHint);
        Gui.waitFor(app.hintDialog::isShowing);
        assertFalse(app.hintDialog.isModal());
        // This is an identity check: the dialog holds the editor's own image object.
        assertSame(app.dataStore.images[1], app.hintDialog.hintPanel.image);
        assertEquals(400, app.hintDialog.getWidth());
        assertEquals(330, app.hintDialog.getHeight());
    }

    @Test
    public void popupSendsAPieceToTheBack() {
        Gui.spread(app);
        // The click lands in the middle of piece 5 (50 px into a 100 px piece); the press carries
        // the popup trigger.
        Gui.rightClick(f, f.pieces[5].getPX() + 50, f.pieces[5].getPY() + 50);
        assertEquals(5, f.oldSelected);
        // On a piece, both send-to-back items are enabled and cancel is off; FieldTest shows the
        // reverse when the click is on empty field.
        assertTrue(f.deepOnce.isEnabled() && f.deepKeep.isEnabled());
        assertFalse(f.deepCancel.isEnabled());
        Gui.pick(f.deepOnce);
        // zorder[0] is the bottom of the stack and zorder[11] the top.
        assertEquals(5, f.zorder[0]);
    }

    @Test
    public void newPuzzleFromChosenFiles() throws Exception {
        File pattern = Gui.copy("pattern.gif", "pattern/grid.gif");
        File picture = Gui.copy("base.jpg", "base/white.jpg");
        // The background tile reuses the pattern gif, copied into back/.
        Gui.newPuzzle(app, pattern, picture, Gui.copy("pattern.gif", "back/tile.gif"), Color.PINK);
        assertEquals("分割パターン[grid.gif]", app.fieldStatusPattern.getText());
        assertEquals("パズル画像[white.jpg]", app.fieldStatusBase.getText());
        assertEquals("背景画像[tile.gif]", app.fieldStatusBack.getText());
        // The title stays untitled because nothing has been saved yet.
        assertEquals("無題 - MultiPatternJigsaw", app.getTitle());
        assertEquals(Color.PINK, f.getBackground());
        assertNotNull(f.backImage);

        // The same dialog object is reused, so reopening it shows the values from the last puzzle.
        MPJNewJigsawDialog d = app.newJigsawDialog;
        Gui.click(app.menuItemNew);
        Gui.waitFor(d::isShowing);
        assertEquals("400", d.fieldPatternWidth.getText());
        assertEquals("300", d.fieldBaseHeight.getText());
        assertTrue(d.buttonOk.isEnabled());
        File small = new File(Gui.DIR, "base/small.png");
        // A 50 x 40 picture does not fit the 400 x 300 pattern, so OK must turn off.
        ImageIO.write(new BufferedImage(50, 40, BufferedImage.TYPE_INT_RGB), "png", small);
        Gui.click(d.buttonBase);
        Gui.choose(small);
        // The size fields update only after the chooser closes, so the width is polled.
        Gui.waitFor(() -> d.fieldBaseWidth.getText().equals("50"));
        assertFalse(d.buttonOk.isEnabled());
        // Cancel discards the cleared background: the current puzzle keeps its tile and colour.
        Gui.clickAndWait(d.buttonBackFormat);
        Gui.clickAndWait(d.buttonCancel);
        assertEquals("背景画像[tile.gif]", app.fieldStatusBack.getText());
        assertEquals(Color.PINK, f.getBackground());
    }

    @Test
    public void settings() {
        Gui.clickAndWait(app.menuItemSound);
        // With sound off, the field has no touch sound loaded.
        assertNull(f.audioTouch);
        Gui.clickAndWait(app.menuItemTime);
        Gui.waitFor(() -> app.fieldStatusTime.getText().isEmpty());
        Gui.clickAndWait(app.menuItemStatusbar);
        // Hiding the status bar removes the panel from its parent.
        assertNull(app.statusPanel.getParent());
        Gui.clickAndWait(app.menuItemBreak);
        Gui.clickAndWait(app.menuItemComplete);
        // With completion notice off, finishing shows no box, which the pause and the null check
        // confirm.
        Gui.solve(Gui.spread(app));
        assertEquals(MPJField.S_FINISHED, f.getGeneralState());
        Gui.sleep(300);
        assertNull(Gui.showing(javax.swing.JOptionPane.class));
        // makeNewJigsaw must run on the event thread; afterwards the new puzzle is in play at
        // once.
        Gui.onEdt(app::makeNewJigsaw);
        Gui.waitReady(app);
        assertEquals(MPJField.S_PLAYING, f.getGeneralState());
    }

    @Test
    public void fullScreenTakesFieldMenuAndHint() {
        // The hint is opened first so the full-screen switch can be checked to swap it for the
        // full-screen hint dialog.
        Gui.clickAndWait(app.menuItemHint);
        Gui.clickAndWait(app.menuItemFullscreen);
        assertTrue(app.fullscreenFrame.isVisible());
        assertFalse(app.isVisible());
        // The field and the menu bar move into the full-screen frame while the main window hides.
        assertSame(app.fullscreenFrame, SwingUtilities.getWindowAncestor(f));
        assertSame(app.mainMenu, app.fullscreenFrame.getJMenuBar());
        assertTrue(app.hintDialogFullscreen.isVisible());
        assertFalse(app.hintDialog.isVisible());
        // Toggling again puts the field back in the editor window and shows the normal hint
        // dialog.
        Gui.clickAndWait(app.menuItemFullscreen);
        assertFalse(app.fullscreenFrame.isVisible());
        assertSame(app, SwingUtilities.getWindowAncestor(f));
        assertTrue(app.hintDialog.isVisible());
    }

    @Test
    public void versionBox() {
        // click, not clickAndWait: the box may block the event thread until Gui.answer presses its
        // OK.
        Gui.click(app.menuItemVersion);
        assertTrue(Gui.answer().contains("version 1.4"));
    }
}
