/*
 * Checks the field's rules of play on the built-in 4 x 3 puzzle, which Gui.spread starts and lays
 * out 30 px apart, with pieces numbered row by row. The tests cover how close a drop must be to
 * join, how pressing and the popup's pin and cancel items reorder groups, and how 枠外ピース投入 pulls
 * pieces back inside. Each test starts from a freshly spread editor.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules of play: joining, the order of groups, and bringing pieces back into the field. */
public class FieldTest {
    MPJApp app;
    MPJField f;

    @Before
    public void start() {
        app = Gui.editor();
        // spread already presses Start, so every test begins in play.
        f = Gui.spread(app);
    }

    @After
    public void end() {
        Gui.closeAll();
    }

    @Test
    public void joining() {
        Gui.join(f, 1, 0, 10);
        assertNotEquals("10 px off", f.group[0], f.group[1]);
        // Piece 10 sits two rows below piece 0, so dropping it on piece 0's offset is no
        // neighbour's place.
        Gui.join(f, 10, 0, 0);
        assertNotEquals("no neighbour", f.group[0], f.group[10]);
        // 9 px off joins where 10 px does not; the error is added to both x and y.
        Gui.join(f, 1, 0, -9);
        assertEquals(f.group[0], f.group[1]);
        assertEquals(f.pieces[1].px, f.pieces[0].px);
        assertEquals(f.pieces[1].py, f.pieces[0].py);
        assertEquals(MPJField.S_PLAYING, f.getGeneralState());
        // The joined group goes on top, the others keep their order below it.
        assertArrayEquals(new int[] {2, 3, 4, 5, 6, 7, 8, 9, 11, 10, 0, 1}, f.zorder);
        // A piece joins a whole group through any of its members.
        Gui.join(f, 5, 1, 0);
        // Piece 5 is piece 1's neighbour below, so it joins piece 0 through piece 1 and takes
        // their shared offset.
        assertEquals(f.group[0], f.group[5]);
        assertEquals(f.pieces[0].px, f.pieces[5].px);
    }

    @Test
    public void orderOfGroups() {
        Gui.join(f, 1, 0, 0);
        // A drag of 0, 0 is just a press, which lifts piece 6 to the top.
        Gui.drag(f, 6, 0, 0);
        assertEquals("a pressed piece comes on top", 6, f.zorder[11]);
        Gui.rightClick(f, f.pieces[1].getPX() + 50, f.pieces[1].getPY() + 50);
        // Pinning piece 1's group puts both its members at the bottom of the stack.
        Gui.pick(f.deepKeep);
        assertEquals(f.group[0], f.group[f.zorder[0]]);
        assertEquals(f.group[0], f.group[f.zorder[1]]);
        Gui.drag(f, 0, 5, 5);
        assertEquals("the pinned group goes back after a drag", f.group[0], f.group[f.zorder[1]]);
        Gui.drag(f, 7, 0, 0);
        assertEquals(7, f.zorder[11]);
        assertEquals(f.group[0], f.group[f.zorder[0]]);

        // This point lies on no piece, so nothing is selected and only cancel is offered.
        Gui.rightClick(f, 790, 10);
        assertEquals(-1, f.oldSelected);
        assertFalse(f.deepOnce.isEnabled() || f.deepKeep.isEnabled());
        assertTrue(f.deepCancel.isEnabled());
        Gui.pick(f.deepCancel);
        Gui.drag(f, 0, 5, 5);
        assertEquals("unpinned, it stays on top", f.group[0], f.group[f.zorder[11]]);
    }

    @Test
    public void replaceMovesEachSideBackInside() {
        Gui.join(f, 1, 0, 0);
        Gui.onEdt(() -> {
            // moveImage shifts by an amount and moveImageTo sets px, py; joined pieces 0 and 1 are
            // both moved so they stay together.
            f.pieces[0].moveImage(-150, 0);
            f.pieces[1].moveImage(-150, 0);
            f.pieces[3].moveImageTo(f.fieldWidth - 350, 0);
            f.pieces[8].moveImageTo(0, -250);
            f.pieces[11].moveImageTo(90, f.fieldHeight - 250);
        });
        Gui.clickAndWait(app.menuItemReplace);
        assertEquals(0, f.pieces[0].getPX());
        assertEquals(f.pieces[0].px, f.pieces[1].px);
        // getPX adds the piece's place in the picture, 300 for column 3, so piece 3 stuck out 50
        // px on the right before being pulled back.
        assertEquals(f.fieldWidth - 99, f.pieces[3].getPX());
        // Piece 8 is in row 2 (200 px down), so a py of -250 put its top at -50.
        assertEquals(0, f.pieces[8].getPY());
        assertEquals(f.fieldHeight - 99, f.pieces[11].getPY());
        // Only the side that was out is corrected: x stays at px 90 plus 300.
        assertEquals(90 + 300, f.pieces[11].getPX());
    }
}
