package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game behind a canvas: the canvases only forward their drawing and input to it.
 */
public interface CanvasHandler {

    /**
     * Runs again whenever the canvas changes its size, so the handler lays itself out anew.
     */
    void attach(Canvas canvas, MIDlet midlet);

    void paint(Graphics g);

    /**
     * Gets raw key codes; mapping them to game actions is left to the handler.
     */
    void keyPressed(int keyCode);

    void keyRepeated(int keyCode);

    void pointerPressed(int x, int y);
}
