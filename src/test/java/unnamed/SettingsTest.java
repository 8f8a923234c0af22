/*
 * Tests the settings reached as main menu entry 6: the colour editor, the preset colour sets, the
 * option form, and reset. Before each test the noble set is loaded and the settings list is
 * opened. Settings are saved by leaving the list with Back, and they are read back by loading them
 * into a fresh PlayController through Storage. That load also writes into the static Setting
 * arrays in Themes, and tests compare snapshots of those arrays taken by colours().
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import de.seldadex.kakuro.midlet.KakuroMidlet;

/** Settings, reached from the main menu; what they store is read back through Storage. */
public class SettingsTest {

    KakuroMidlet midlet;
    PrefsScreen prefs;

    @Before
    public void openSettings() throws Exception {
        // Themes keeps its colours in static state that outlives the MIDlet, so each test starts
        // from the noble set.
        Themes.setNobleSet();
        midlet = MidletHarness.start();
        MidletHarness.choose(midlet, MidletHarness.waitFor(midlet, MainMenu.class), 6);
        prefs = MidletHarness.waitFor(midlet, PrefsScreen.class);
    }

    /** Back on the settings list: saves, and the main menu returns. */
    void leave() throws Exception {
        MidletHarness.fire(midlet, prefs, Strings.get("back"));
        MidletHarness.waitFor(midlet, MainMenu.class);
    }

    /**
     * Flattens board styles, then background styles, into one array. The fixed order lets two
     * snapshots be compared element by element.
     */
    static int[] colours() {
        Setting[] board = Themes.getBoardStyles(), screen = Themes.getBackgroundStyles();
        int[] values = new int[board.length + screen.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = (i < board.length ? board[i] : screen[i - board.length]).value;
        }
        return values;
    }

    /**
     * Loading fills the new controller's option fields and also puts the stored colours into
     * Themes.
     */
    static PlayController stored() throws Exception {
        PlayController restored = new PlayController(null, null);
        Storage.loadSettings(restored);
        return restored;
    }

    @Test
    public void aColourFromTheEditorIsPaintedAndStored() throws Exception {
        int old = Themes.getBoardStyles()[Themes.CELL].value;
        MidletHarness.choose(midlet, prefs, 1);
        GridScreen grid = MidletHarness.waitFor(midlet, GridScreen.class);
        // The keys move the editor's selection to another colour, and FIRE takes it for the cell
        // style.
        MidletHarness.press(midlet, grid, '#', '#', MidletHarness.RIGHT, MidletHarness.RIGHT,
                MidletHarness.DOWN, MidletHarness.DOWN, MidletHarness.DOWN, MidletHarness.FIRE);
        int chosen = Themes.getBoardStyles()[Themes.CELL].value;
        assertNotEquals(old, chosen);
        MidletHarness.fire(midlet, grid, Strings.get("back"));
        MidletHarness.waitFor(midlet, PrefsScreen.class);
        leave();
        MidletHarness.choose(midlet, MidletHarness.waitFor(midlet, MainMenu.class), 0);
        // The painted board must contain the chosen colour and no pixel of the old one.
        Image shown = GameTest.paint(MidletHarness.waitFor(midlet, Canvas.class));
        assertTrue(GameTest.count(shown, chosen) > 0);
        assertEquals(0, GameTest.count(shown, old));
        // The old value is put back in memory first, so the check below can only pass if stored()
        // loads the chosen colour from storage.
        Themes.getBoardStyles()[Themes.CELL].value = old;
        stored();
        assertEquals(chosen, Themes.getBoardStyles()[Themes.CELL].value);
    }

    @Test
    public void eachPresetCommandLoadsItsSetAndReturns() throws Exception {
        // Both snapshots are taken straight from Themes, and the noble set is restored before the
        // UI is used.
        int[] noble = colours();
        Themes.setContrastSet();
        int[] contrast = colours();
        Themes.setNobleSet();
        // Entries 1 and 2 both open a GridScreen that offers the preset commands.
        MidletHarness.choose(midlet, prefs, 2);
        MidletHarness.fire(midlet, MidletHarness.waitFor(midlet, GridScreen.class), Strings.get("contrastSet"));
        MidletHarness.waitFor(midlet, PrefsScreen.class);
        assertArrayEquals(contrast, colours());
        MidletHarness.choose(midlet, prefs, 1);
        MidletHarness.fire(midlet, MidletHarness.waitFor(midlet, GridScreen.class), Strings.get("nobleSet"));
        MidletHarness.waitFor(midlet, PrefsScreen.class);
        assertArrayEquals(noble, colours());
    }

    /** Sets every option of the form against its default. */
    void changeOptions() throws Exception {
        MidletHarness.choose(midlet, prefs, 0);
        MidletHarness.onUiThread(midlet, new Runnable() {
            public void run() {
                for (int i = 0; i < 4; i++) {
                    ChoiceGroup group = (ChoiceGroup) prefs.prefsForm.get(i);
                    group.setSelectedIndex(0, !group.isSelected(0));
                }
                ((Gauge) prefs.prefsForm.get(4)).setValue(7);
            }
        });
        MidletHarness.fire(midlet, prefs.prefsForm, Strings.get("back"));
        MidletHarness.waitFor(midlet, PrefsScreen.class);
    }

    @Test
    public void theOptionsAreStoredAndRestored() throws Exception {
        changeOptions();
        leave();
        PlayController restored = stored();
        assertFalse(restored.showSumState);
        assertTrue(restored.showReducedSums);
        assertTrue(restored.altInput);
        assertFalse(restored.usePrevSize);
        // A gauge value of 7 comes back as a lightLevel of 70.
        assertEquals(70, restored.lightLevel);
    }

    @Test
    public void resetBringsBackTheDefaultsAndTheNobleSet() throws Exception {
        int[] noble = colours();
        // A controller that loads nothing holds the default options to compare against.
        PlayController defaults = new PlayController(null, null);
        changeOptions();
        MidletHarness.choose(midlet, prefs, 2);
        MidletHarness.fire(midlet, MidletHarness.waitFor(midlet, GridScreen.class), Strings.get("contrastSet"));
        // Entry 4 is reset, and it brings back the noble colours in memory at once.
        MidletHarness.choose(midlet, MidletHarness.waitFor(midlet, PrefsScreen.class), 4);
        assertArrayEquals(noble, colours());
        // The contrast set is loaded in memory, so the noble result below must come from storage.
        Themes.setContrastSet();
        PlayController restored = stored();
        assertArrayEquals(noble, colours());
        assertArrayEquals(defaults.saveState(), restored.saveState());
    }
}
