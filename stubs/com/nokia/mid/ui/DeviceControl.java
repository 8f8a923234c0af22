package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. It plays a device: it
 * keeps the light level last set, as the phone's backlight would. A Nokia phone brings the real
 * class.
 */
public class DeviceControl {

    private static int lightLevel;

    /**
     * Ignores num and skips the range checks the Nokia class applies.
     */
    public static void setLights(int num, int level) {
        lightLevel = level;
    }
}
