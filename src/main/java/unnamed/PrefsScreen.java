/*
 * Builds a preferences menu that leads to a form of display toggles with a backlight gauge, to
 * board and background style grids, to an optional language list and to a reset action. The form's
 * controls take their values from the PlayController when the menu is built. They are copied back,
 * persisted by the midlet and followed by the main menu only when Back is pressed on this list
 * itself. Back on the form or the language list just returns here, so edits on the form wait for
 * that final Back.
 */
package unnamed;

import de.seldadex.kakuro.midlet.KakuroMidlet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

public final class PrefsScreen extends List implements CommandListener {
    private final PlayController controller;
    private final KakuroMidlet midlet;
    /**
     * A single Back command serves this list, the form and the language list; commandAction tells
     * them apart by the displayable.
     */
    private final Command backCommand = new Command(Strings.get("back"), Command.BACK, 99);
    private final Gauge backlightGauge;
    private final ChoiceGroup dispSumGroup;
    private final ChoiceGroup dispReduSumGroup;
    private final ChoiceGroup altInputGroup;
    private final ChoiceGroup prevSizeGroup;
    public final Form prefsForm;
    /**
     * Holds the language names that Strings offers; the menu entry for it appears only when more
     * than one exists.
     */
    private final List languageList = new List(Strings.get("language"), List.IMPLICIT, Strings.languageNames(), null);

    public PrefsScreen(PlayController controller, KakuroMidlet midlet) {
        super(Strings.get("prefs"), List.IMPLICIT);
        this.prefsForm = new Form(Strings.get("prefs"));
        // The gauge runs from 0 to 10 and is scaled by ten to and from the controller's light
        // level.
        this.backlightGauge = new Gauge(Strings.get("backlight"), true, 10, 0);
        this.dispSumGroup = new ChoiceGroup(Strings.get("dispSumState"), Choice.MULTIPLE, new String[]{Strings.get("on")}, null);
        this.dispReduSumGroup = new ChoiceGroup(Strings.get("dispReduSum"), Choice.MULTIPLE, new String[]{Strings.get("on")}, null);
        this.altInputGroup = new ChoiceGroup(Strings.get("useAltInput"), Choice.MULTIPLE, new String[]{Strings.get("on")}, null);
        this.prevSizeGroup = new ChoiceGroup(Strings.get("usePrevSize"), Choice.MULTIPLE, new String[]{Strings.get("on")}, null);
        this.prefsForm.addCommand(this.backCommand);
        this.prefsForm.setCommandListener(this);
        this.languageList.addCommand(this.backCommand);
        this.languageList.setCommandListener(this);
        this.controller = controller;
        this.midlet = midlet;
        this.append(Strings.get("gamePrefs"), null);
        this.append(Strings.get("clrPrefsBoard"), null);
        this.append(Strings.get("clrPrefsScreen"), null);
        // The menu indices depend on this: with a language entry, reset is index 4; without one,
        // it is index 3.
        if (this.languageList.size() > 1) {
            this.append(Strings.get("language"), null);
        }
        this.append(Strings.get("reset"), null);
        this.prefsForm.append(this.dispSumGroup);
        this.prefsForm.append(this.dispReduSumGroup);
        this.prefsForm.append(this.altInputGroup);
        this.prefsForm.append(this.prevSizeGroup);
        // Without backlight support the gauge is not shown, yet saveSettings still reads its
        // value.
        if (Device.supportsBacklight()) {
            this.prefsForm.append(this.backlightGauge);
        }
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
        // This must come after the controls are created so that they show the controller's current
        // values.
        this.loadSettings();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.backCommand) {
            // Back on the main list commits everything; Back on a sub-screen only returns, and the
            // form's edits stay in its controls.
            if (displayable == this) {
                this.saveSettings();
            } else {
                this.showMain();
            }
            return;
        }
        if (displayable == this.languageList) {
            // A chosen language is applied at once through Strings, and the menu is shown again.
            Strings.setLanguage(this.languageList.getString(this.languageList.getSelectedIndex()));
            this.showMain();
            return;
        }
        // Any other command, such as the implicit select on this list, acts on the highlighted
        // menu entry.
        switch (this.getSelectedIndex()) {
            case 0: {
                this.showPrefsForm();
                break;
            }
            case 1: {
                this.showStyles(Themes.getBoardStyles());
                break;
            }
            case 2: {
                this.showStyles(Themes.getBackgroundStyles());
                break;
            }
            case 3: {
                if (this.languageList.size() > 1) {
                    this.showLanguageList();
                    break;
                }
                // Without a language entry, index 3 is the reset entry
            }
            // This case is reached as index 4 only when the language entry exists.
            case 4: {
                this.resetDefaults();
            }
        }
    }

    private void showLanguageList() {
        Display.getDisplay(this.midlet).setCurrent(this.languageList);
    }

    private void showMain() {
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    private void showStyles(Setting[] styles) {
        final Command useNoble = new Command(Strings.get("nobleSet"), Command.SCREEN, 100);
        final Command useContrast = new Command(Strings.get("contrastSet"), Command.SCREEN, 110);
        // The anonymous GridScreen sends its back path to this menu and handles two extra commands
        // that each apply a whole theme set and return.
        GridScreen gridScreen = new GridScreen(10, 15, styles) {
            public final void onBack() {
                PrefsScreen.this.showMain();
            }

            public final void commandAction(Command command, Displayable displayable) {
                if (command == useNoble) {
                    Themes.setNobleSet();
                    this.onBack();
                } else if (command == useContrast) {
                    Themes.setContrastSet();
                    this.onBack();
                } else {
                    // All other commands keep the GridScreen's own handling.
                    super.commandAction(command, displayable);
                }
            }
        };
        gridScreen.addCommand(useNoble);
        gridScreen.addCommand(useContrast);
        Display.getDisplay(this.midlet).setCurrent(gridScreen);
    }

    private void saveSettings() {
        // A gauge step of 7 becomes a light level of 70.
        this.controller.setLightLevel(this.backlightGauge.getValue() * 10);
        this.controller.showReducedSums = this.dispReduSumGroup.isSelected(0);
        this.controller.showSumState = this.dispSumGroup.isSelected(0);
        this.controller.usePrevSize = this.prevSizeGroup.isSelected(0);
        this.controller.altInput = this.altInputGroup.isSelected(0);
        this.midlet.saveSettings();
        // After persisting, the midlet's main menu replaces this screen.
        this.midlet.showMainMenu();
    }

    /**
     * Sets the defaults in the controls: sum state and previous size on, reduced sums and
     * alternative input off, backlight 0. It also applies the noble theme and a null language,
     * then commits all of it through saveSettings.
     */
    private void resetDefaults() {
        this.dispReduSumGroup.setSelectedIndex(0, false);
        this.dispSumGroup.setSelectedIndex(0, true);
        this.prevSizeGroup.setSelectedIndex(0, true);
        this.altInputGroup.setSelectedIndex(0, false);
        this.backlightGauge.setValue(0);
        Themes.setNobleSet();
        Strings.setLanguage(null);
        this.saveSettings();
    }

    private void loadSettings() {
        this.dispReduSumGroup.setSelectedIndex(0, this.controller.showReducedSums);
        this.dispSumGroup.setSelectedIndex(0, this.controller.showSumState);
        this.prevSizeGroup.setSelectedIndex(0, this.controller.usePrevSize);
        this.altInputGroup.setSelectedIndex(0, this.controller.altInput);
        // Integer division means a light level of 75 shows as 7 and is saved back as 70.
        this.backlightGauge.setValue(this.controller.lightLevel / 10);
    }

    private void showPrefsForm() {
        Display.getDisplay(this.midlet).setCurrent(this.prefsForm);
    }
}
