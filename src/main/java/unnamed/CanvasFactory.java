package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Picks the play screen's canvas by what the phone offers.
 */
public final class CanvasFactory {

    private CanvasFactory() {
    }

    public static Canvas createGameCanvas(boolean fullScreen) {
        String profiles = System.getProperty("microedition.profiles");
        String name;
        // The MIDP 2.0 canvas is chosen first, even on a phone that also has the Nokia API.
        if (profiles != null && profiles.indexOf("MIDP-2") >= 0) {
            name = "de.seldadex.midlet.My20Canvas";
        } else if (hasClass("com.nokia.mid.ui.FullCanvas")) {
            name = "de.seldadex.midlet.MyNokiaCanvas";
        } else {
            name = "de.seldadex.midlet.MyCanvas";
        }
        Canvas canvas;
        try {
            // Loaded by name, so a phone without the Nokia API never links MyNokiaCanvas.
            canvas = (Canvas) Class.forName(name).newInstance();
        } catch (Exception e) {
            throw new RuntimeException("no canvas " + name + ": " + e);
        }
        ((CanvasView) canvas).setFullScreen(fullScreen);
        return canvas;
    }

    static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
