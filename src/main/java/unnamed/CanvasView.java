/*
 * Declares a game surface: start with a MIDlet, full-screen mode, size queries and messages.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public interface CanvasView {

    void start(MIDlet midlet, CanvasHandler game);


    void setFullScreen(boolean fullScreen);

    int getHeight();

    int getWidth();

    void showMessage(String message);
}
