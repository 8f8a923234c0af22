/*
 * Turns the game screen's commands into actions on Game and the midlet and keeps the play flags
 * they depend on. commandAction dispatches each command, and hints and solving run as tasks
 * through midlet.runOnUiThread with busy set until they finish. refreshCommands rebuilds the
 * visible command set from solved, showingSolution and inputMode, so setSolved and setInputMode
 * call it whenever those flags change. The play clock is startTime plus the elapsed millis stored
 * on the board, and saveState and restoreState use one fixed binary layout.
 */
package unnamed;

import de.seldadex.kakuro.midlet.KakuroMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class PlayController implements CommandListener {

    /**
     * Lower priority numbers rank first in MIDP menus, so exit and back (9999) sort last and ok
     * (1) first.
     */
    private final Command exitCmd = new Command(Strings.get("exit"), Command.EXIT, 9999);
    private final Command backCmd = new Command(Strings.get("back"), Command.BACK, 9999);
    private final Command okCmd = new Command(Strings.get("ok"), Command.OK, 1);
    private final Command checkCmd = new Command(Strings.get("check"), Command.SCREEN, 500);
    private final Command zoomInCmd = new Command(Strings.get("zoomInCmd"), Command.SCREEN, 550);
    private final Command zoomOutCmd = new Command(Strings.get("zoomOutCmd"), Command.SCREEN, 600);
    private final Command moreCmd = new Command(Strings.get("moreCmd"), Command.SCREEN, 650);
    private final Command revealCmd = new Command(Strings.get("revealDigit"), Command.SCREEN, 800);
    private final Command hintCmd = new Command(Strings.get("hint"), Command.SCREEN, 850);
    private final Command showSolCmd = new Command(Strings.get("showSol"), Command.SCREEN, 900);
    /**
     * showSol, hideSol and solvePlay share priority 900; refreshCommands never shows more than one
     * of them at a time.
     */
    private final Command hideSolCmd = new Command(Strings.get("hideSol"), Command.SCREEN, 900);
    private final Command solvePlayCmd = new Command(Strings.get("solvePlay"), Command.SCREEN, 900);
    private final Command undoCmd = new Command(Strings.get("undo"), Command.SCREEN, 950);
    private final Command redoCmd = new Command(Strings.get("redo"), Command.SCREEN, 950);
    private final Command statCmd = new Command(Strings.get("stat"), Command.SCREEN, 970);

    private Game game;
    public boolean pauseMode;
    /**
     * When true, the commands offer solving the entered board instead of play aids, and the clock
     * does not run.
     */
    public boolean inputMode;
    public boolean showingSolution;
    private KakuroMidlet midlet;
    /**
     * Millis when the clock was last started, or 0 while it is stopped; pauseTimer folds the
     * running span into the board.
     */
    private long startTime;
    /**
     * True only for the duration of the synchronous redraw triggered by the check command.
     */
    public boolean checking;
    public boolean timerPaused;
    public boolean solved;
    public boolean showSumState = true;
    public boolean showReducedSums;
    public boolean altInput;
    /**
     * 0 leaves the backlight untouched; see setLightLevel.
     */
    public int lightLevel = 0;
    public boolean usePrevSize = true;
    /**
     * Set while a hint, solve or new-game request is in progress; the hint and solve tasks clear
     * it when they finish.
     */
    public boolean busy;


    public PlayController(Game game, KakuroMidlet midlet) {
        this.game = game;
        this.midlet = midlet;
    }

    public final void togglePause() {
        // Pause can only be switched on outside input mode; when already paused, this always turns
        // it off.
        pauseMode = !pauseMode && !inputMode;
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (exitCmd.equals(command)) {
            pauseTimer();
            midlet.quit();
        } else if (moreCmd.equals(command) || backCmd.equals(command)) {
            Runnable task = new Runnable() {
                public final void run() {
                    game.hideMenu();
                    midlet.showMainMenu();
                }
            };
            midlet.runOnUiThread(task);
        } else if (zoomInCmd.equals(command)) {
            game.setZoomed(true);
        } else if (zoomOutCmd.equals(command)) {
            game.setZoomed(false);
        } else if (checkCmd.equals(command)) {
            // In input mode, check solves the entered board without starting play; otherwise the
            // board is marked for checking unless it has multiple solutions.
            if (inputMode) {
                solveGame(false);
            } else if (!game.board.hasMultipleSolutions()) {
                checking = true;
                game.redraw();
                checking = false;
                game.pendingCheck = true;
            } else {
                // With more than one solution, check and reveal only show a warning message.
                warnNoMultiSol();
            }
        } else if (revealCmd.equals(command)) {
            if (!game.board.hasMultipleSolutions()) {
                game.revealDigit();
            } else {
                warnNoMultiSol();
            }
        } else if (hintCmd.equals(command)) {
            showHint();
        } else if (solvePlayCmd.equals(command)) {
            solveGame(true);
        } else if (undoCmd.equals(command)) {
            game.undo();
        } else if (redoCmd.equals(command)) {
            game.redo();
        } else if (showSolCmd.equals(command)) {
            showingSolution = true;
            refreshCommands();
            game.redraw();
        } else if (hideSolCmd.equals(command)) {
            showingSolution = false;
            refreshCommands();
            game.redraw();
        } else if (okCmd.equals(command)) {
            finishEntry();
        } else if (statCmd.equals(command)) {
            game.showStats();
        }
    }

    private void warnNoMultiSol() {
        game.showMessage(Strings.message("[]noAvailMultiSol"), true);
    }

    public final void finishEntry() {
        // This clears solved and rebuilds the commands before branching.
        setSolved(false);
        // In input mode, block cells become clue cells for entry; otherwise a new game of the
        // current board's size is requested and busy stays set.
        if (inputMode) {
            game.board.setBlocksAsClues(true);
            game.showMessage(Strings.message("[]startInput"), true);
            game.redraw();
        } else {
            busy = true;
            game.hideMenu();
            game.setActive(false);
            midlet.startNewGame(game.board.getSize(0), game.board.getSize(1));
        }
    }

    /**
     * Shows a wait message, then asks KakuroSolver for the next deduction on a task; the step is
     * recorded on the board before the deduction is shown, and busy is cleared either way.
     */
    private void showHint() {
        game.showMessage(Strings.message("[]wait"), true);
        busy = true;
        Runnable task = new Runnable() {
            public final void run() {
                Deduction hint;
                if ((hint = KakuroSolver.solve(game.board)) != null) {
                    game.board.recordStep();
                    game.showMessage(hint, true);
                } else {
                    game.showMessage(Strings.message("[]noHint"), true);
                }
                busy = false;
            }
        };
        midlet.runOnUiThread(task);
    }

    /**
     * Solves the current board on a task. Only a deduction with positive kind combined with
     * startPlay switches to play: input mode is left first, because startTimer refuses to run in
     * input mode. When solve returns null, no message replaces the wait message.
     */
    private void solveGame(final boolean startPlay) {
        game.showMessage(Strings.message("[]wait"), true);
        busy = true;
        Runnable task = new Runnable() {
            public final void run() {
                Deduction hint;
                if ((hint = game.board.solve()) != null) {
                    if (hint.kind > 0 && startPlay) {
                        setInputMode(false);
                        game.board.setBlocksAsClues(false);
                        refreshCommands();
                        game.redraw();
                        startTimer();
                    }
                    game.showMessage(hint, true);
                }
                busy = false;
            }
        };
        midlet.runOnUiThread(task);
    }

    /**
     * There are three command sets. Solved shows only ok and back. Showing a solution shows exit,
     * more, zoom and hideSol. Otherwise input mode adds solvePlay, while play mode adds reveal,
     * hint, undo, redo, showSol and stat.
     */
    public final void refreshCommands() {
        if (solved) {
            game.removeCommand(exitCmd);
            game.removeCommand(checkCmd);
            game.removeCommand(moreCmd);
            game.removeCommand(zoomInCmd);
            game.removeCommand(zoomOutCmd);
            game.removeCommand(revealCmd);
            game.removeCommand(hintCmd);
            game.removeCommand(solvePlayCmd);
            game.removeCommand(undoCmd);
            game.removeCommand(redoCmd);
            game.removeCommand(showSolCmd);
            game.removeCommand(hideSolCmd);
            game.removeCommand(statCmd);
            game.addCommand(okCmd);
            game.addCommand(backCmd);
        } else {
            game.removeCommand(okCmd);
            game.removeCommand(backCmd);
            if (!showingSolution) {
                game.addCommand(exitCmd);
                game.addCommand(checkCmd);
                game.addCommand(moreCmd);
                game.addCommand(zoomInCmd);
                game.addCommand(zoomOutCmd);
                if (!inputMode) {
                    game.addCommand(revealCmd);
                    game.addCommand(hintCmd);
                    game.removeCommand(solvePlayCmd);
                    game.addCommand(undoCmd);
                    game.addCommand(redoCmd);
                    game.addCommand(showSolCmd);
                    game.removeCommand(hideSolCmd);
                    game.addCommand(statCmd);
                    // Returning here keeps stat; the input-mode and solution branches fall through
                    // to its removal below.
                    return;
                } else {
                    game.removeCommand(revealCmd);
                    game.removeCommand(hintCmd);
                    game.addCommand(solvePlayCmd);
                    game.removeCommand(undoCmd);
                    game.removeCommand(redoCmd);
                    game.removeCommand(showSolCmd);
                    game.removeCommand(hideSolCmd);
                }
            } else {
                game.addCommand(exitCmd);
                game.removeCommand(checkCmd);
                game.addCommand(moreCmd);
                game.addCommand(zoomInCmd);
                game.addCommand(zoomOutCmd);
                game.removeCommand(revealCmd);
                game.removeCommand(hintCmd);
                game.removeCommand(solvePlayCmd);
                game.removeCommand(undoCmd);
                game.removeCommand(redoCmd);
                game.removeCommand(showSolCmd);
                game.addCommand(hideSolCmd);
            }
            game.removeCommand(statCmd);
        }
    }

    public final void resetSolutionFlag() {
        showingSolution = false;
    }

    public final void pauseTimer() {
        // Folds the running span into the board's stored time and zeroes startTime, so a second
        // call adds nothing. Example: started at 10000, now 13500, stored 2000 gives 5500.
        if (startTime > 0L && !inputMode && !solved) {
            if (game.board != null) {
                game.board.setElapsedMillis(game.board.getElapsedMillis() + System.currentTimeMillis() - startTime);
            }
            startTime = 0L;
        }
    }

    public final void startTimer() {
        // The clock never runs for a complete board, in input mode, once solved or while paused.
        if (game.board != null && !game.board.getComplete() && !inputMode && !solved && !pauseMode) {
            startTime = System.currentTimeMillis();
        }
    }

    /**
     * Adds the running span (if the clock runs) to the board's stored millis and truncates to
     * whole seconds: 1500 running plus 60000 stored gives 61.
     */
    public final int elapsedSeconds() {
        long elapsed = 0L;
        if (startTime > 0L) {
            elapsed = System.currentTimeMillis() - startTime;
        }
        if (game.board != null) {
            elapsed += game.board.getElapsedMillis();
        }
        return (int) (elapsed / 1000);
    }

    /**
     * Layout: version byte 8, pauseMode, one int per board style then one per background style,
     * showReducedSums, showSumState, lightLevel as a short, usePrevSize, altInput. restoreState
     * reads the same order, so both style arrays must keep their lengths.
     */
    public final byte[] saveState() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeByte(8);
        out.writeBoolean(pauseMode);
        Setting[] settings = Themes.getBoardStyles();
        int pass = 0;
        // Writes the values of both settings arrays in turn: the first pass uses the board styles,
        // the second the background styles.
        while (pass < 2) {
            for (int index = 0; index < settings.length; index++) {
                out.writeInt(settings[index].value);
            }
            pass++;
            settings = Themes.getBackgroundStyles();
        }
        out.writeBoolean(showReducedSums);
        out.writeBoolean(showSumState);
        out.writeShort(lightLevel);
        out.writeBoolean(usePrevSize);
        out.writeBoolean(altInput);
        return buffer.toByteArray();
    }

    public final void restoreState(byte[] data) throws IOException {
        ByteArrayInputStream buffer = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(buffer);
        // Data with any other version byte is ignored and leaves every field unchanged.
        if (in.readByte() != 8) {
            return;
        }
        pauseMode = in.readBoolean();
        Setting[] settings = Themes.getBoardStyles();
        int pass = 0;
        while (pass < 2) {
            for (int index = 0; index < settings.length; index++) {
                settings[index].value = in.readInt();
            }
            pass++;
            settings = Themes.getBackgroundStyles();
        }
        showReducedSums = in.readBoolean();
        showSumState = in.readBoolean();
        // Goes through setLightLevel, so a restored nonzero level is also applied to the device.
        setLightLevel(in.readShort());
        usePrevSize = in.readBoolean();
        altInput = in.readBoolean();
    }

    public final void setInputMode(boolean mode) {
        // Changing the mode drops the solution view and rebuilds the commands; setting the same
        // mode does nothing.
        if (mode != inputMode) {
            inputMode = mode;
            showingSolution = false;
            refreshCommands();
        }
    }

    public final void setSolved(boolean solved) {
        // Only a change resets showingSolution and refreshes the commands, as in setInputMode.
        if (solved != this.solved) {
            this.solved = solved;
            showingSolution = false;
            refreshCommands();
        }
    }

    public final void setLightLevel(int level) {
        // Level 0 is stored but not sent to Device.setLight.
        lightLevel = level;
        if (level != 0) {
            Device.setLight(level);
        }
    }

    public final void resetGame() {
        game.restart();
    }
}
