/*
 * Forwards painting, key presses, key repeats and pointer presses to the attached CanvasHandler;
 * start must run before any event, since game is null until then.
 */
package de.seldadex.midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.CanvasHandler;
import unnamed.CanvasView;

/**
 * MIDP 1.0 version of the canvas
 */
public class MyCanvas extends Canvas implements CanvasView {

    /**
     * Public so subclasses can call start again with the same pair.
     */
    public MIDlet midlet;
    public CanvasHandler game;
    
    public void setFullScreen(boolean fullScreen) {
        //the base canvas does not support fullscreen
    }
    
    
    public void start(MIDlet midlet, CanvasHandler game) {
        // Both fields are stored before attach, so the handler can use this canvas at once;
        // calling start again re-attaches.
        this.midlet = midlet;
        this.game = game;
        this.game.attach(this, this.midlet);
    }
    
    
    public final void paint(Graphics g) {
        game.paint(g);
    }
    
    public final void keyPressed(int keyCode) {
        game.keyPressed(keyCode);
    }
    
    public final void keyRepeated(int keyCode) {
        game.keyRepeated(keyCode);
    }
    
    public final void pointerPressed(int x, int y) {
        game.pointerPressed(x, y);
    }


    public void showMessage(String msg) {
        //this canvas does not show messages.
    }


}
