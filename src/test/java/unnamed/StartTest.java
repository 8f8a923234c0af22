/*
 * Checks two things at startup: that the MIDlet opens on a main menu whose Resume entry names the
 * built-in 7x7 board, and that on a MIDP-1.0 profile CanvasFactory returns the canvas class named
 * MyNokiaCanvas.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.seldadex.kakuro.midlet.KakuroMidlet;

public class StartTest {

    @Test
    public void startShowsMainMenuWithTheBuiltInBoardToResume() throws Exception {
        KakuroMidlet midlet = MidletHarness.start();

        MainMenu menu = MidletHarness.waitFor(midlet, MainMenu.class);

        String resume = menu.getString(0);
        assertTrue(resume, resume.startsWith(Strings.get("resumeGame")));
        assertTrue(resume, resume.endsWith("7x7"));
    }

    @Test
    public void aMidp1PhoneWithTheNokiaApiGetsTheNokiaCanvas() throws Exception {
        // The MIDlet is started first, so the factory runs under the same emulator setup as the
        // other tests.
        MidletHarness.start();
        String profiles = System.getProperty("microedition.profiles");
        System.setProperty("microedition.profiles", "MIDP-1.0");
        // The profile property is put back in finally, so later tests in the JVM see the value
        // they started with.
        try {
            assertEquals("MyNokiaCanvas", CanvasFactory.createGameCanvas(true).getClass().getSimpleName());
        } finally {
            System.setProperty("microedition.profiles", profiles);
        }
    }
}
