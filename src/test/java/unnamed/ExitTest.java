/*
 * Starts the MIDlet, changes two settings, and exits through the main menu's exit command. It then
 * checks that the MIDlet stopped, that a 7x7 game was auto-saved, and that the changed options
 * come back from storage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import de.seldadex.kakuro.midlet.KakuroMidlet;

public class ExitTest {

    @Test
    public void exitStoresTheRunningGameAndTheSettings() throws Exception {
        final KakuroMidlet midlet = MidletHarness.start();
        MainMenu menu = MidletHarness.waitFor(midlet, MainMenu.class);
        // Two options away from their defaults, so that reading them back shows they were stored.
        MidletHarness.onUiThread(midlet, new Runnable() {
            public void run() {
                midlet.settings.showSumState = false;
                midlet.settings.usePrevSize = false;
            }
        });

        MidletHarness.fire(midlet, menu, Strings.get("exit"));

        assertFalse("the MIDlet still runs", MidletHarness.running(midlet));
        SudokuBoard saved = Storage.loadAutoSave();
        assertNotNull("no game stored", saved);
        assertEquals("7x7", saved.getLabel());
        // A new controller, so the two options can only be false if loadSettings read them from
        // storage.
        PlayController read = new PlayController(new Game(), midlet);
        Storage.loadSettings(read);
        assertFalse(read.showSumState);
        assertFalse(read.usePrevSize);
    }
}
