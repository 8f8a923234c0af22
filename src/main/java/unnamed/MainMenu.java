/*
 * Shows the main menu and hands each chosen entry to the midlet's matching action. The constructor
 * appends the resume entry only when a saved game can be resumed, and commandAction shifts the
 * selected index by one when it is missing, so every position maps to the same switch case either
 * way; the exit command quits the midlet.
 */
package unnamed;

import de.seldadex.kakuro.midlet.KakuroMidlet;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MainMenu extends List implements CommandListener {
	
	private KakuroMidlet midlet;
	
	private final Command okCommand = new Command(Strings.get("ok"), Command.SCREEN, 10);
	private final Command exitCommand = new Command(Strings.get("exit"), Command.EXIT, 20);
	
	/**
	 * Decides whether list index 0 is the resume entry, so it must agree with what the constructor
	 * appended.
	 */
	private boolean resumeAvailable;

	public MainMenu(KakuroMidlet midlet, boolean resumeAvailable, String info) {
		super(Strings.get("mainTitle"), List.IMPLICIT);
		this.midlet = midlet;
		this.resumeAvailable = resumeAvailable;
		
   		this.addCommand(exitCommand);
    	this.addCommand(okCommand);
    	
    	if (resumeAvailable) {
    		append(Strings.get("resumeGame")+info, null);
    	}
    	append(Strings.get("gameLib"), null);
    	append(Strings.get("resetGame"), null);
    	append(Strings.get("generate"), null);
    	append(Strings.get("createGame"), null);
    	append(Strings.get("editGame"), null);
   		append(Strings.get("prefs"), null);
    	append(Strings.get("help"), null);

		this.setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
        // SELECT_COMMAND arrives when an entry is picked directly in the implicit list; the ok
        // command does the same.
        if (command == List.SELECT_COMMAND || command == okCommand) {
    		int idx = getSelectedIndex();
    		// Example: with no resume entry, the first row (the library, index 0) becomes 1 and
    		// calls showLibrary.
    		if (! resumeAvailable) {
    			idx++;
    		}
        	switch (idx) {
    			case 0: midlet.showBoard(); break;
    			case 1: midlet.showLibrary(); break;
    			case 2: midlet.restartGame(); break;
    			case 3: midlet.newGame(false); break;
    			case 4: midlet.newGame(true); break;
    			case 5: midlet.editBoard(); break;
    			case 6: midlet.showSettings(); break;
    			case 7: midlet.showHelp(); break;
    			default:
    				Alert alert = new Alert("Missing feature", "This feature has not been implemented, yet", null, AlertType.INFO);
    				// The alert is shown and then returns to this menu.
    				Display.getDisplay(midlet).setCurrent(alert, this);
    				break;
        	}
        } else if (command == exitCommand) {
            midlet.quit();
        }
	}
}
