/*
 * Tests the game library, opened as main menu entry 1. It saves the game under a name typed into a
 * TextBox, opens a saved game so that Resume plays it, deletes an entry, opens with no record
 * store, and refuses a reserved name. Saved grids are read back through Storage, to show that each
 * save keeps the board as it was at that moment. Each helper first waits for the screen it needs,
 * so every step acts on what is really shown.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import de.seldadex.kakuro.midlet.KakuroMidlet;

/** The game library, opened from the main menu on the built-in 7x7 board. */
public class LibraryTest {

    KakuroMidlet midlet;

    @Before
    public void start() throws Exception {
        midlet = MidletHarness.start();
    }

    GameScreen library() throws Exception {
        MidletHarness.choose(midlet, MidletHarness.waitFor(midlet, MainMenu.class), 1);
        return MidletHarness.waitFor(midlet, GameScreen.class);
    }

    /** Save, then the name typed into the TextBox and OK. */
    void save(GameScreen library, final String name) throws Exception {
        MidletHarness.fire(midlet, library, Strings.get("save"));
        final TextBox box = MidletHarness.waitFor(midlet, TextBox.class);
        MidletHarness.onUiThread(midlet, new Runnable() {
            public void run() {
                box.setString(name);
            }
        });
        MidletHarness.fire(midlet, box, Strings.get("ok"));
    }

    /**
     * Returns -1 when the name is absent, so tests can assert that an entry is gone.
     */
    static int indexOf(GameScreen library, String name) {
        for (int i = 0; i < library.size(); i++) {
            if (library.getString(i).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    Canvas resume() throws Exception {
        MidletHarness.choose(midlet, MidletHarness.waitFor(midlet, MainMenu.class), 0);
        return MidletHarness.waitFor(midlet, Canvas.class);
    }

    @Test
    public void saveOpenAndDelete() throws Exception {
        // "first" is saved before any move, so it holds the board as it started.
        save(library(), "first");
        MidletHarness.fire(midlet, MidletHarness.waitFor(midlet, GameScreen.class), Strings.get("back"));
        Canvas canvas = resume();
        Game game = (Game) GameTest.field(midlet, "controller");
        // The cursor cell is where the 8 is typed, so it is the one cell that differs between the
        // two saves.
        int cell = ((Integer) GameTest.field(game, "cursor")).intValue();
        GameTest.type(midlet, canvas, "8");
        // moreCmd leaves the board. library() then waits for the main menu before choosing entry
        // 1.
        MidletHarness.fire(midlet, canvas, Strings.get("moreCmd"));
        GameScreen library = library();
        save(library, "second");
        library = MidletHarness.waitFor(midlet, GameScreen.class);
        assertTrue(indexOf(library, "first") >= 0 && indexOf(library, "second") >= 0);
        MidletHarness.choose(midlet, library, indexOf(library, "first"));
        // Opening a saved game returns to the main menu with the Resume label naming that save.
        assertEquals(Strings.get("resumeGame") + "first", MidletHarness.waitFor(midlet, MainMenu.class).getString(0));
        resume();
        assertEquals("first", game.board.getLabel());
        // The value 0 shows "first" was loaded as saved, while "second", read straight from
        // storage, keeps the typed 8.
        assertEquals(0, game.board.getValue(cell));
        assertEquals(8, Storage.loadGrid("second").getValue(cell));
        MidletHarness.fire(midlet, canvas, Strings.get("moreCmd"));
        final GameScreen shown = library();
        // Delete acts on the selected entry, so the selection is set first, on the event thread.
        MidletHarness.onUiThread(midlet, new Runnable() {
            public void run() {
                shown.setSelectedIndex(indexOf(shown, "second"), true);
            }
        });
        MidletHarness.fire(midlet, shown, Strings.get("delete"));
        // The shown list is updated in place, without reopening the library.
        assertEquals(-1, indexOf(shown, "second"));
        assertFalse(Storage.listStoreNames().contains("second"));
        assertTrue(indexOf(shown, "first") >= 0);
    }

    @Test
    public void theLibraryOpensWhenThePhoneHoldsNoRecordStore() throws Exception {
        // With the settings store removed, the library must still open, and it lists no games.
        RecordStore.deleteRecordStore("KAKURO_SETTINGS");
        assertEquals(0, library().size());
    }

    @Test
    public void aReservedNameIsRefused() throws Exception {
        GameScreen library = library();
        // This name is also the settings store's name, so saving under it must give an Alert and
        // add no entry.
        save(library, "KAKURO_SETTINGS");
        MidletHarness.waitFor(midlet, Alert.class);
        assertEquals(-1, indexOf(library, "KAKURO_SETTINGS"));
    }
}
