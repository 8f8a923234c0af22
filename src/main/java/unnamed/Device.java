package unnamed;

/**
 * What the phone offers beyond MIDP: the backlight of the Nokia UI API.
 */
public final class Device {

    /**
     * Created on first use and kept, so every later level goes to the same Backlight.
     */
    private static Backlight backlight;

    private Device() {
    }

    /**
     * Looked up anew on every call; the answer is not stored.
     */
    public static boolean supportsBacklight() {
        return CanvasFactory.hasClass("com.nokia.mid.ui.DeviceControl");
    }

    /**
     * Does nothing on a phone without the Nokia API, so a stored level never breaks the start.
     */
    public static void setLight(int level) {
        if (!supportsBacklight()) {
            return;
        }
        // Backlight is only linked here, once DeviceControl is known to be there.
        if (backlight == null) {
            backlight = new Backlight();
        }
        backlight.setLevel(level);
    }
}
