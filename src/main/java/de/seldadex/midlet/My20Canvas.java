/*
 * Extends the basic canvas with MIDP 2.0 features: real full-screen mode and messages shown in the
 * canvas title.
 */
package de.seldadex.midlet;

import javax.microedition.midlet.MIDlet;

import unnamed.CanvasHandler;

/**
 * MIDP 2.0 version of the canvas
 */
public class My20Canvas extends MyCanvas {


    @Override
    public final void sizeChanged(int width, int height) {
        start(midlet, game); //re-attach the game to this canvas
    }


    public final void setFullScreen(boolean fullScreen) {
        // Applies the MIDP 2.0 full-screen mode before the base class hook, which ignores it.
        setFullScreenMode(fullScreen);
        super.setFullScreen(fullScreen);
    }


    public final void start(MIDlet midlet, CanvasHandler game) {
        super.start(midlet, game);
    }


    public final void showMessage(String msg) {
        setTitle(msg);
        super.showMessage(msg);
    }

}
