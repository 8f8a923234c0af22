/*
 * Keeps a list of saved game names on screen and handles its commands: selecting an entry loads
 * and opens that game, Save asks for a name in a text box and then stores the game, Delete removes
 * the selected game, and Back leaves. The subclass supplies storage through the abstract methods.
 * After every save or delete, refresh rebuilds the list from listSaved. While a name is being
 * asked for, nameBox holds the text box, and commandAction uses it to tell that box's commands
 * apart from the list's.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The game library: a list of the saved games. Subclasses decide where games are kept and what
 * opening one means.
 */
public abstract class GameCanvas extends List implements CommandListener {

    /**
     * The longest name, in characters, that the save box accepts.
     */
    private static final int MAX_NAME = 32;

    private final Display display;
    private final Command saveCommand;
    private final Command deleteCommand;
    private final Command backCommand;
    private final Command okCommand;
    private final Command cancelCommand;
    /**
     * Set only while the save prompt is on screen, and cleared as soon as one of its commands
     * arrives.
     */
    private TextBox nameBox;

    public GameCanvas(Display display, boolean canSave) {
        super(Strings.get("gameLib"), List.IMPLICIT);
        this.display = display;
        backCommand = new Command(Strings.get("back"), Command.BACK, 1);
        deleteCommand = new Command(Strings.get("delete"), Command.SCREEN, 3);
        okCommand = new Command(Strings.get("ok"), Command.OK, 1);
        cancelCommand = new Command(Strings.get("cancel"), Command.CANCEL, 2);
        if (canSave) {
            saveCommand = new Command(Strings.get("save"), Command.SCREEN, 2);
            addCommand(saveCommand);
        } else {
            // Left null when saving is not offered, so the list gets no Save command.
            saveCommand = null;
        }
        addCommand(deleteCommand);
        addCommand(backCommand);
        setCommandListener(this);
        // Only listSaved() may run here: a subclass sets its fields after this constructor.
        refresh();
    }

    /** Deletes the named game; answers whether it did. */
    public abstract boolean deleteSaved(String name);

    public abstract void goBack();

    public abstract void openBoard(Object board);

    public abstract Vector listSaved();

    /** Answers null when the game cannot be read. */
    public abstract Object loadBoard(String name);

    public abstract boolean saveBoard(String name);

    public final void commandAction(Command c, Displayable d) {
        if (d == nameBox) {
            String name = nameBox.getString();
            // Cleared before acting, so a later command on the list is not taken for one from the
            // name box.
            nameBox = null;
            if (c == okCommand) {
                save(name);
            } else {
                // Any command other than OK is the box's Cancel, which goes back to the list
                // without saving.
                display.setCurrent(this);
            }
        } else if (c == List.SELECT_COMMAND) {
            open();
        } else if (c == saveCommand) {
            askName();
        } else if (c == deleteCommand) {
            int index = getSelectedIndex();
            if (index >= 0) {
                // The list is then rebuilt from listSaved, so it shows what is stored whatever
                // deleteSaved answers.
                deleteSaved(getString(index));
                refresh();
            }
        } else if (c == backCommand) {
            goBack();
        }
    }

    private void open() {
        int index = getSelectedIndex();
        if (index < 0) {
            return;
        }
        // The text of the selected entry is the name the game was saved under.
        Object board = loadBoard(getString(index));
        if (board != null) {
            openBoard(board);
        } else {
            // When a game cannot be read, an error alert is shown, and the list comes back when
            // the alert closes.
            display.setCurrent(new Alert(null, Strings.get("notLoaded"), null, AlertType.ERROR),
                    this);
        }
    }

    private void askName() {
        // The box starts out holding the list's title and takes at most MAX_NAME characters.
        nameBox = new TextBox(Strings.get("saveAs"), getTitle(), MAX_NAME, TextField.ANY);
        nameBox.addCommand(okCommand);
        nameBox.addCommand(cancelCommand);
        nameBox.setCommandListener(this);
        display.setCurrent(nameBox);
    }

    private void save(String name) {
        if (saveBoard(name)) {
            refresh();
            display.setCurrent(this);
        } else {
            final Alert alert = new Alert(Strings.get("gameLib"), Strings.get("notSaved"), null, AlertType.ERROR);
            // FOREVER keeps the failure notice up until the user dismisses it.
            alert.setTimeout(Alert.FOREVER);
            // The list comes back before the alert, so the phone leaves the name box's text entry.
            display.setCurrent(this);
            // Runs after the list change above has been handled, so the alert lies over the list
            // and returns to it.
            display.callSerially(new Runnable() {
                public void run() {
                    display.setCurrent(alert, GameCanvas.this);
                }
            });
        }
    }

    private void refresh() {
        // The list is emptied first, so deleted names go away and no name is shown twice.
        deleteAll();
        Vector names = listSaved();
        for (int i = 0; i < names.size(); i++) {
            append((String) names.elementAt(i), null);
        }
    }
}
