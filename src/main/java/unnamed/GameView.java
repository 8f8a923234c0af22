package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Display surface that a board is started on.
 */
public interface GameView {

    void start(MIDlet midlet, PuzzleBoard board);


    void setFullScreen(boolean fullScreen);

    int getHeight();

    int getWidth();

    void showMessage(String message);
}
