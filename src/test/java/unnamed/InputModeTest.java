/*
 * Tests the size list, board generation and input mode, each reached by main menu index from a
 * freshly started MIDlet. Each test reads the Game controller from the MIDlet by reflection, types
 * key strings with GameTest.type and fires commands by their translated labels. It then checks the
 * board, the controller's message and cursor fields, and the settings flags. A generated board is
 * also checked by filling a copy with its solution and testing every clue against it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameTest.field;
import static unnamed.GameTest.type;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import de.seldadex.kakuro.midlet.KakuroMidlet;

/**
 * The size list, generation and input mode, each started from the main menu.
 */
public class InputModeTest {

    /**
     * A new MIDlet is started before every test, so no board or setting carries over.
     */
    KakuroMidlet midlet;
    /**
     * This is read before any menu choice. The tests rely on the MIDlet keeping this controller
     * while they open screens and swap boards.
     */
    Game game;

    @Before
    public void startMidlet() throws Exception {
        midlet = MidletHarness.start();
        game = (Game) field(midlet, "controller");
    }

    /** Chooses a main menu entry (3 new game, 4 create game, 5 edit game) and waits for the board. */
    Canvas start(int entry) throws Exception {
        // The main menu is waited for before the choice, so the index refers to the menu that is
        // actually shown.
        MidletHarness.choose(midlet, MidletHarness.waitFor(midlet, MainMenu.class), entry);
        return MidletHarness.waitFor(midlet, Canvas.class);
    }

    /**
     * The label is looked up through Strings, so the command is found in whichever language is
     * loaded.
     */
    void fire(Canvas canvas, String key) throws Exception {
        MidletHarness.fire(midlet, canvas, Strings.get(key));
    }

    @Test
    public void aSmallBoardIsGeneratedThroughTheSizeList() throws Exception {
        Canvas canvas = start(3);
        // A non-null listItems shows that the size list is open. It still edits the loaded 7x7
        // board at first.
        assertNotNull(field(game, "listItems"));
        assertEquals(7, game.board.getSize(1));
        type(midlet, canvas, "4442");
        assertEquals(4, game.board.getSize(1));
        assertEquals(6, game.board.getSize(0));
        assertTrue(((String[]) field(game, "listItems"))[0].endsWith("4x6"));
        fire(canvas, "ok");
        // Generation shows the progress form and then returns to a canvas once the board is handed
        // on.
        MidletHarness.waitFor(midlet, ProgressForm.class);
        MidletHarness.waitFor(midlet, Canvas.class);
        assertEquals("4x6", game.board.getLabel());
        assertFalse(midlet.settings.solved);
        boolean clues = false;
        // At least one cell must carry a clue, or the generated board would be empty.
        for (int pos = 0; pos < game.board.cellCount(); pos++) {
            clues |= game.board.hasAnyClue(pos);
        }
        assertTrue(clues);
        // The generator's solution meets every clue.
        SudokuBoard solved = new SudokuBoard(game.board);
        for (int pos = 0; pos < solved.cellCount(); pos++) {
            if (solved.isOpenCell(pos)) {
                solved.setValue(pos, solved.getSolution(pos));
            }
        }
        assertTrue(solved.isAllGiven() && solved.allClueSatisfied());
    }

    @Test
    public void aPuzzleTypedInInputModeIsPlayedAfterSolveAndPlay() throws Exception {
        Canvas canvas = start(4);
        type(midlet, canvas, "44442222");
        // The typed keys set the dimensions, and the label follows them.
        assertEquals("3x3", game.board.getLabel());
        fire(canvas, "ok");
        assertTrue(midlet.settings.inputMode);
        assertEquals(Strings.message("[]startInput"), field(game, "message"));
        // Down clues 4 and 6 above the columns, across clues 3 and 7 left of the rows.
        type(midlet, canvas, "^^*4>6v<<*3v7");
        // Clues are read by direction, then cell: direction 1 at cell 1 holds the down clue 4, and
        // direction 0 at cell 6 holds the across clue 7.
        assertEquals(4, game.board.getClue(1, 1));
        assertEquals(7, game.board.getClue(0, 6));
        fire(canvas, "check");
        // Check reports a deduction kind as a message and leaves input mode on.
        assertEquals(Strings.message("[]kind1"), field(game, "message"));
        assertTrue(midlet.settings.inputMode);
        type(midlet, canvas, ">");
        fire(canvas, "solvePlay");
        assertFalse(midlet.settings.inputMode);
        // The result moved the cursor to the first open cell; the first key closes the message.
        type(midlet, canvas, ">1>2v4<3");
        assertTrue(game.board.getComplete());
    }

    @Test
    public void aBlockWithARunButNoClueGivesKindMinus4OnIt() throws Exception {
        Canvas canvas = start(4);
        type(midlet, canvas, "44442222");
        fire(canvas, "ok");
        // The block above the first column starts a down run and holds no clue.
        type(midlet, canvas, "^");
        fire(canvas, "check");
        // The reported kind also moves the cursor to the block at fault, cell 1.
        assertEquals(Strings.message("[]kind-4"), field(game, "message"));
        assertEquals(1, ((Integer) field(game, "cursor")).intValue());
    }

    @Test
    public void editGameShowsTheCurrentPuzzleInInputMode() throws Exception {
        // The editor is expected to show this board's layout and clues with every entered value
        // cleared.
        SudokuBoard original = new SudokuBoard(7, 7, ".892...9712.12.412371.31..2143..97..", null);
        Canvas canvas = start(5);
        assertTrue(midlet.settings.inputMode);
        assertEquals(Strings.message("[]startInput"), field(game, "message"));
        for (int pos = 0; pos < original.cellCount(); pos++) {
            assertEquals(original.isOpenCell(pos), game.board.isOpenCell(pos));
            // Math.max lets negative values count as empty just as 0 does.
            assertEquals(0, Math.max(0, game.board.getValue(pos)));
            for (int dir = 0; dir < 2; dir++) {
                if (original.hasClue(dir, pos)) {
                    assertEquals(original.getClue(dir, pos), game.board.getClue(dir, pos));
                }
            }
        }
        assertNotNull(MidletHarness.command(canvas, Strings.get("solvePlay")));
    }
}
