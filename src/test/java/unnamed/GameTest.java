/*
 * Drives the play screen as a user would, through the MidletHarness key presses, commands and menu
 * choices. Before each test, the first main-menu entry resumes the built-in 7x7 board. Private
 * fields of the controller are read through reflection. Pictures are checked by painting the
 * canvas into an image and counting pixels of a theme colour, so a colour absent from the image
 * means the element was not drawn. The tests share the MIDlet's state, so each one sets and
 * restores only what its assertions need.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.MidletHarness.DOWN;
import static unnamed.MidletHarness.LEFT;
import static unnamed.MidletHarness.RIGHT;
import static unnamed.MidletHarness.UP;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import de.seldadex.kakuro.midlet.KakuroMidlet;

/**
 * The play screen's jobs, each started from the main menu's resume entry on the built-in 7x7
 * board, with the canvas's key codes and commands.
 */
public class GameTest {

    /**
     * Fills the built-in board: a digit is typed, an arrow moves to the next open cell.
     */
    static final String SOLVE_7X7 = "8>9>2v1<7<9>>>2v1>2<<4<2<1v3>7>1>3>1v3<4<1<2v9>";

    /**
     * Set anew by resume before every test.
     */
    KakuroMidlet midlet;
    Canvas canvas;
    Game game;

    @Before
    public void resume() throws Exception {
        midlet = MidletHarness.start();
        MidletHarness.choose(midlet, MidletHarness.waitFor(midlet, MainMenu.class), 0);
        canvas = MidletHarness.waitFor(midlet, Canvas.class);
        // The MIDlet's controller field is read as a Game, whose private state the helpers below
        // inspect.
        game = (Game) field(midlet, "controller");
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the owner's own class, so inherited fields are not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void type(KakuroMidlet midlet, Canvas canvas, String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            char key = keys.charAt(i);
            // Arrows map to the harness's direction codes; any other character is sent as its own
            // code, which for digits, '*' and '#' equals the MIDP key codes KEY_NUM0 to KEY_NUM9,
            // KEY_STAR and KEY_POUND.
            int code = key == '<' ? LEFT : key == '>' ? RIGHT : key == 'v' ? DOWN : key == '^' ? UP : key;
            MidletHarness.press(midlet, canvas, code);
        }
    }

    static Image paint(Canvas canvas) {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        ((de.seldadex.midlet.MyCanvas) canvas).paint(image.getGraphics());
        return image;
    }

    static int count(Image image, int colour) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int found = 0;
        for (int i = 0; i < pixels.length; i++) {
            // getRGB returns alpha in the top byte, which the mask drops before comparing.
            if ((pixels[i] & 0xffffff) == colour) {
                found++;
            }
        }
        return found;
    }

    static MainMenu menu(KakuroMidlet midlet) throws Exception {
        return MidletHarness.waitFor(midlet, MainMenu.class);
    }

    int cursor() throws Exception {
        return ((Integer) field(game, "cursor")).intValue();
    }

    String message() throws Exception {
        return (String) field(game, "message");
    }

    void fire(String key) throws Exception {
        MidletHarness.fire(midlet, canvas, Strings.get(key));
    }

    @Test
    public void theBuiltInBoardIsPlayedToTheEnd() throws Exception {
        assertEquals("My20Canvas", canvas.getClass().getSimpleName());
        assertTrue(count(paint(canvas), Themes.getBoardStyles()[Themes.CLUE].value) > 0);
        // The extra "8" overwrites the last cell, since the solution string ends on an arrow and
        // the cursor stays put.
        type(midlet, canvas, SOLVE_7X7 + "8");
        // A wrong last digit fills the board but does not complete it.
        assertTrue(game.board.isAllGiven());
        assertFalse(game.board.getComplete());
        // The first across run, 8 9 2, is solved, asked from one of its cells.
        assertEquals(0, game.board.runStatus(0, game.board.indexOf(1, 3)));
        // The cursor is still on the last cell, so "7" replaces the wrong digit.
        type(midlet, canvas, "7");
        assertTrue(game.board.getComplete());
        assertTrue(midlet.settings.solved);
        assertTrue(message().startsWith(Strings.get("solvedMsg")));
        MidletHarness.command(canvas, Strings.get("back"));
        // OK generates the next puzzle of the same size.
        fire("ok");
        MidletHarness.waitFor(midlet, ProgressForm.class);
        MidletHarness.waitFor(midlet, Canvas.class);
        assertEquals("7x7", game.board.getLabel());
        assertFalse(game.board.getComplete() || midlet.settings.solved);
    }

    @Test
    public void undoAndRedoDigitsAndPencilMarks() throws Exception {
        int cell = cursor();
        // "5*3" puts 5 in the cell and 3 among its pencil marks; undo then takes back the pencil
        // mark before the digit, and redo replays them in the original order.
        type(midlet, canvas, "5*3");
        assertEquals(5, game.board.getValue(cell));
        assertTrue(KakuroSum.hasDigit(game.board.getCandidates(cell), 3));
        fire("undo");
        assertFalse(KakuroSum.hasDigit(game.board.getCandidates(cell), 3));
        fire("undo");
        assertEquals(0, game.board.getValue(cell));
        fire("redo");
        assertEquals(5, game.board.getValue(cell));
        fire("redo");
        assertTrue(KakuroSum.hasDigit(game.board.getCandidates(cell), 3));
    }

    @Test
    public void checkMarksWrongDigitsUntilTheNextKey() throws Exception {
        int wrong = Themes.getBoardStyles()[Themes.WRONG].value;
        type(midlet, canvas, "1");
        fire("check");
        assertTrue(game.pendingCheck);
        assertTrue(count(paint(canvas), wrong) > 0);
        // Any key, here an arrow, clears the pending check and its marks.
        type(midlet, canvas, ">");
        assertFalse(game.pendingCheck);
        assertEquals(0, count(paint(canvas), wrong));
    }

    @Test
    public void checkAndRevealOnABoardWithSeveralSolutions() throws Exception {
        final SudokuBoard board = new SudokuBoard(3, 3, "1331", null);
        // The solver's kind for this board is pinned before the board is loaded.
        assertEquals(99, board.solve().kind);
        MidletHarness.onUiThread(midlet, new Runnable() {
            public void run() {
                midlet.loadBoard(board);
            }
        });
        fire("check");
        assertEquals(Strings.message("[]noAvailMultiSol"), message());
        type(midlet, canvas, "5");
        fire("revealDigit");
        assertEquals(Strings.message("[]noAvailMultiSol"), message());
        // Revealing is refused, so the typed 5 is kept out and the cell stays empty.
        assertEquals(0, game.board.getValue(cursor()));
    }

    @Test
    public void revealPutsTheSolutionDigitIntoTheCursorCell() throws Exception {
        fire("revealDigit");
        assertEquals(game.board.getSolution(cursor()), game.board.getValue(cursor()));
        assertEquals(1, game.board.getStepCount());
    }

    @Test
    public void hintShowsTheSolversDeductionOnItsCell() throws Exception {
        // Solved on a copy, so the live board is left as it was.
        Deduction expected = KakuroSolver.solve(new SudokuBoard(game.board));
        fire("hint");
        String text = Strings.message("[]kind" + expected.kind);
        // Only the text before the first '%' is compared, or all of it when there is none.
        assertTrue(message().startsWith(text.substring(0, text.indexOf('%') < 0 ? text.length() : text.indexOf('%'))));
        assertEquals(expected.cell, cursor());
        assertFalse(midlet.settings.busy);
    }

    @Test
    public void showAndHideTheSolution() throws Exception {
        int solution = Themes.getBoardStyles()[Themes.SOLUTION].value;
        fire("showSol");
        assertTrue(count(paint(canvas), solution) > 0);
        fire("hideSol");
        assertEquals(0, count(paint(canvas), solution));
        MidletHarness.command(canvas, Strings.get("showSol"));
    }

    @Test
    public void zoomedCellsFollowTheCursor() throws Exception {
        paint(canvas);
        // Each read of cellSize and originX follows a paint, so the values belong to the latest
        // drawing.
        int normal = ((Integer) field(game, "cellSize")).intValue();
        fire("zoomInCmd");
        paint(canvas);
        assertEquals(2 * normal, ((Integer) field(game, "cellSize")).intValue());
        int left = ((Integer) field(game, "originX")).intValue();
        type(midlet, canvas, "v>>>");
        paint(canvas);
        // Moving the cursor right across the zoomed board shifts the origin left to keep the
        // cursor visible.
        assertTrue(((Integer) field(game, "originX")).intValue() < left);
        fire("zoomOutCmd");
        paint(canvas);
        assertEquals(normal, ((Integer) field(game, "cellSize")).intValue());
    }

    @Test
    public void statisticsShowTimeStepsCodeAndLabel() throws Exception {
        type(midlet, canvas, "3");
        fire("stat");
        assertTrue(message().startsWith(Strings.get("statTime") + "0:"));
        // After one digit the statistics end with steps 1, code "-" and label 7x7; the time only
        // has to start with zero minutes.
        assertTrue(message().endsWith("\n" + Strings.get("statSteps") + "1\n" + Strings.get("statCode")
                + "-\n" + Strings.get("statLabel") + "7x7"));
    }

    @Test
    public void pauseHidesTheBoardAndStopsTheClock() throws Exception {
        int cell = Themes.getBoardStyles()[Themes.CELL].value;
        type(midlet, canvas, "#");
        assertTrue(midlet.settings.pauseMode);
        assertEquals(0, count(paint(canvas), cell));
        int seconds = midlet.settings.elapsedSeconds();
        // Resuming from the main menu keeps the game paused.
        fire("moreCmd");
        MidletHarness.choose(midlet, menu(midlet), 0);
        MidletHarness.waitFor(midlet, Canvas.class);
        // Waiting just over a second would let a running clock advance at least once.
        Thread.sleep(1100);
        assertEquals(seconds, midlet.settings.elapsedSeconds());
        // The 5 is ignored while paused, and '#' then resumes the game.
        type(midlet, canvas, "5#");
        assertEquals(0, game.board.getValue(cursor()));
        assertFalse(midlet.settings.pauseMode);
        Thread.sleep(1100);
        assertTrue(midlet.settings.elapsedSeconds() > seconds);
    }

    @Test
    public void theLeftSoftKeyListsTheCommands() throws Exception {
        // -6 is sent as the left soft key, which opens the command list.
        MidletHarness.press(midlet, canvas, -6);
        javax.microedition.lcdui.List menu = MidletHarness.waitFor(midlet, javax.microedition.lcdui.List.class);
        assertEquals(Strings.get("check"), menu.getString(0));
        assertEquals(Strings.get("exit"), menu.getString(menu.size() - 1));
        int stat = 0;
        while (!menu.getString(stat).equals(Strings.get("stat"))) {
            stat++;
        }
        MidletHarness.choose(midlet, menu, stat);
        assertTrue(MidletHarness.current(midlet) == canvas);
        assertTrue(message().startsWith(Strings.get("statTime")));
    }

    @Test
    public void moreReturnsToTheMainMenuAndResumeKeepsCursorAndMoves() throws Exception {
        type(midlet, canvas, ">5");
        int cell = cursor();
        fire("moreCmd");
        MidletHarness.choose(midlet, MidletHarness.waitFor(midlet, MainMenu.class), 0);
        MidletHarness.waitFor(midlet, Canvas.class);
        assertEquals(cell, cursor());
        fire("undo");
        assertEquals(0, game.board.getValue(cell));
    }

    @Test
    public void optionsChangeEntrySumsAndColours() throws Exception {
        int cell = cursor();
        // With altInput a typed digit becomes a pencil mark instead of a value.
        midlet.settings.altInput = true;
        type(midlet, canvas, "4");
        assertEquals(0, game.board.getValue(cell));
        assertTrue(KakuroSum.hasDigit(game.board.getCandidates(cell), 4));
        midlet.settings.altInput = false;
        // The first row's run, 8 9 2, meets its clue of 19 once it is filled.
        int solved = Themes.getBoardStyles()[Themes.SUM_OK].value;
        type(midlet, canvas, "8>9>2");
        assertTrue(count(paint(canvas), solved) > 0);
        midlet.settings.showSumState = false;
        assertEquals(0, count(paint(canvas), solved));
        Image full = paint(canvas);
        midlet.settings.showReducedSums = true;
        // Reduced sums must change at least one pixel of the picture.
        assertFalse(same(full, paint(canvas)));
    }

    static boolean same(Image a, Image b) {
        int[] first = new int[a.getWidth() * a.getHeight()];
        int[] second = new int[first.length];
        a.getRGB(first, 0, a.getWidth(), 0, 0, a.getWidth(), a.getHeight());
        b.getRGB(second, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return java.util.Arrays.equals(first, second);
    }

    @Test
    public void restartEmptiesTheBoardAndStartsAgain() throws Exception {
        type(midlet, canvas, "8>9");
        fire("moreCmd");
        // Entry 2 of the main menu restarts: the steps, the clock and the undo history start over.
        MidletHarness.choose(midlet, MidletHarness.waitFor(midlet, MainMenu.class), 2);
        MidletHarness.waitFor(midlet, Canvas.class);
        assertFalse(game.board.isGiven(cursor()));
        assertEquals(0, game.board.getStepCount());
        assertEquals(0, midlet.settings.elapsedSeconds());
        fire("undo");
        assertEquals(0, game.board.getStepCount());
        assertEquals(0, game.board.getValue(9));
    }

    @Test
    public void pointerSelectsACellAndClosesTheMessage() throws Exception {
        paint(canvas);
        int size = ((Integer) field(game, "cellSize")).intValue();
        // Points at the centre of the cell in column 4, row 3; with size 20 and originX 10, x is
        // 10 + 80 + 10 = 100.
        int x = ((Integer) field(game, "originX")).intValue() + 4 * size + size / 2;
        int y = ((Integer) field(game, "originY")).intValue() + 3 * size + size / 2;
        game.pointerPressed(x, y);
        assertEquals(game.board.indexOf(3, 4), cursor());
        fire("stat");
        assertNotNull(message());
        // A tap with a message open closes it.
        game.pointerPressed(x, y);
        assertNull(message());
    }
}
