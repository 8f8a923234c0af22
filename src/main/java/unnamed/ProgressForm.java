/*
 * Shows generation progress as one text item whose label and text callers update. Its abort
 * command hands control back to the midlet through onGenerationDone.
 */
package unnamed;

import de.seldadex.kakuro.midlet.KakuroMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class ProgressForm extends Form implements CommandListener, ViewWindow {

    private KakuroMidlet midlet;
    private StringItem progressText = new StringItem(Strings.get("genNewGame"), "");
    private Command abortCmd = new Command(Strings.get("abort"), Command.EXIT, 99);

    public ProgressForm(String title, KakuroMidlet midlet) {
        super(title);
        this.midlet = midlet;
        append(progressText);
        addCommand(abortCmd);
        setCommandListener(this);
    }

    /**
     * Any command other than abortCmd is ignored.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == abortCmd) {
            midlet.onGenerationDone();
        }
    }

    /**
     * Text and label belong to one StringItem, so setMessage and setProgressLabel change the same
     * line.
     */
    public final void setMessage(String message) {
        progressText.setText(message);
    }

    public final void setProgressLabel(String label) {
        progressText.setLabel(label);
    }
}
