/*
 * Full-screen FullCanvas that forwards painting, keys and pointer presses to the attached
 * CanvasHandler and keeps added commands in its own list. Key code -6 opens a List of their labels
 * in priority order; choosing one returns to the canvas and passes that Command to the registered
 * listener. The menu opens only after a listener has been set.
 */
package de.seldadex.midlet;

import com.nokia.mid.ui.FullCanvas;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import unnamed.CanvasHandler;
import unnamed.CanvasView;
import unnamed.Strings;

/**
 * Full screen canvas for Nokia devices that shows its commands in an own menu
 */
public class MyNokiaCanvas extends FullCanvas implements CanvasView {

    private MIDlet midlet;
    private CanvasHandler game;
    /**
     * Commands in ascending priority order; menu list positions equal these indices.
     */
    private Vector commands = new Vector();
    private CommandListener commandListener;
    private final Command backCommand = new Command(Strings.get("back"), Command.BACK, 5000);
    
    
    public final void start(MIDlet midlet, CanvasHandler game) {
        this.midlet = midlet;
        this.game = game;
        this.game.attach(this, this.midlet);
    }
    
    
    public final void paint(Graphics g) {
        game.paint(g);
    }
    
    
    public final void keyPressed(int keyCode) {
        // Key code -6 opens the command menu instead of reaching the game, but only once a
        // listener is set.
        if(commandListener != null && keyCode == -6) {
            showMenu();
            return;
        }
        game.keyPressed(keyCode);
    }
    
    public final void keyRepeated(int keyCode) {
        if(commandListener != null && keyCode == -6) {
            showMenu();
            return;
        }
        game.keyRepeated(keyCode);
    }


    private void showMenu() {
        final List menu = new List("Menu", List.IMPLICIT);
        menu.addCommand(backCommand);
        for(Enumeration e = commands.elements(); e.hasMoreElements(); ) {
            Command cmd = (Command) e.nextElement();
            menu.append(cmd.getLabel(), null);
        }
        menu.setCommandListener(new CommandListener() {
            public void commandAction(Command command, Displayable displayable) {
                if(command == backCommand) {
                    showCanvas();
                    return;
                }
                
                int chosen = menu.getSelectedIndex();
                // The canvas becomes current before dispatch, so a screen change made by the
                // listener wins; the listener receives null as the Displayable.
                showCanvas();
                Command selected = (Command) commands.elementAt(chosen);
                commandListener.commandAction(selected, null);
            }
        });
        Display.getDisplay(midlet).setCurrent(menu);
    }


    /**
     * Inserts before the first command of equal or higher priority, so the newest of equal
     * priorities comes first: with priorities 1 and 5 stored, a 3 goes to index 1; duplicates are
     * ignored.
     */
    public final void addCommand(Command cmd) {
        if(!commands.contains(cmd)) {
            int idx = 0;
            for(; idx < commands.size(); idx++) {
                Command c = (Command) commands.elementAt(idx);
                if(c.getPriority() >= cmd.getPriority()) {
                    break;
                }
            }
            if(!commands.contains(cmd)) {
                commands.insertElementAt(cmd, idx);
            }
        }
    }


    public final void setCommandListener(CommandListener l) {
        commandListener = l;
    }


    private void showCanvas() {
        Display.getDisplay(midlet).setCurrent(this);
        // Repaints the game after returning from the menu.
        repaint();
    }


    public final void setFullScreen(boolean fullScreen) {
        //FullCanvas is always full screen
    }


    public final void pointerPressed(int x, int y) {
        game.pointerPressed(x, y);
    }


    public final void removeCommand(Command cmd) {
        if(commands.contains(cmd)) {
            commands.removeElement(cmd);
        }
    }

    
    public final void showMessage(String msg) {
        //this canvas does not show messages
    }

}
