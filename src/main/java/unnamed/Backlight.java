package unnamed;

import com.nokia.mid.ui.DeviceControl;

/**
 * Controls the display backlight brightness through the Nokia
 * {@link com.nokia.mid.ui.DeviceControl} API.
 */
public class Backlight {

    /** The current brightness level (0..100), -1 until the first level is set. */
    private int level = -1;

    /**
     * Sets the backlight brightness level. Values outside 0..100 and the
     * level already set are ignored.
     *
     * @param level the desired brightness (0..100)
     */
    public final void setLevel(int level) {
        // Skipping the current level avoids a repeated DeviceControl call for every identical
        // request.
        if (level == this.level || level < 0 || level > 100) {
            return;
        }
        DeviceControl.setLights(0, level);
        this.level = level;
    }
}
