package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: an abstract Canvas that
 * always covers the whole screen. A Nokia phone brings the real class.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Unlike the Nokia class, addCommand does not throw here.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
