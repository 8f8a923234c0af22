/*
 * Drives the application's life cycle and screen flow. On the first start it builds the Game
 * controller, a PlayController holding play settings and flags, and a canvas, then restores the
 * autosaved board and stored settings before showing the main menu. Menu, help, settings, library
 * and progress screens call back into the public methods here, which swap the current board and
 * switch the display. The board, controller and settings are shared by all these paths. The
 * inputMode and solved flags decide whether the board is autosaved and whether returning to the
 * menu reloads the autosave, and pausing, quitting and destroying all pass through saveState.
 */
package de.seldadex.kakuro.midlet;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.SudokuBoard;
import unnamed.GameScreen2;
import unnamed.CanvasFactory;
import unnamed.CanvasView;
import unnamed.ProgressForm;
import unnamed.Game;
import unnamed.MainMenu;
import unnamed.Strings;
import unnamed.PrefsScreen;
import unnamed.PlayController;
import unnamed.GameScreen;
import unnamed.Storage;

/**
 * Main MIDlet app class - handles management and state persistence
 */
public class KakuroMidlet extends MIDlet {
    
    /**
     * Game logic object created once in startApp and shared by the canvas and the PlayController.
     */
    private Game controller;
    private Canvas canvas;
    /**
     * Play settings and flags (inputMode, solved, pauseMode, usePrevSize) read and changed by the
     * screens; Storage persists this object as the settings.
     */
    public PlayController settings;
    /**
     * Guards startApp so initialisation runs only on the first call; later calls are resumes after
     * pauseApp.
     */
    private boolean started = false;
    /**
     * Board in play or last loaded; replaced by new, edited, loaded or reloaded autosave boards.
     */
    private SudokuBoard board;
    private GameScreen2 generator;
    private ProgressForm createGameScreen;
    /**
     * MIDlet-Version attribute, possibly null, shown in the About text.
     */
    private String version;

    /**
     * Stores the current game state before the app ends.
     */
    @Override
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
 {
        saveState();
     }
    
    
    @Override
    public final void pauseApp() {
        // Pausing autosaves as well, which pauses the timer whenever the board gets saved.
        saveState();        
    }

    
    @Override
    public final void startApp() throws MIDletStateChangeException {
        if(!started) {
            started = true;

            // Order matters: PlayController needs the controller, the canvas is started with the
            // controller, and board and settings must be loaded before the menu reads them.
            controller = new Game();
            settings = new PlayController(controller, this);
            createCanvas(true);
            version = getAppProperty("MIDlet-Version");
            loadSavedBoard();
            loadSettings();
            showMainMenu();
        } else {
            // Resuming restarts the game timer that saveState paused.
            settings.startTimer();
        }
    }
    
    private void loadSavedBoard() {
        // When Storage returns null, a fixed built-in 7x7 board is used, so board is never null
        // after this method.
        board = Storage.loadAutoSave();
        if(board == null) {
            board = new SudokuBoard(7, 7, ".892...9712.12.412371.31..2143..97..", null);
        }
    }
    
    public final void createCanvas(boolean fullScreen) {
        // The cast requires every canvas from CanvasFactory to implement CanvasView, which
        // attaches the shared controller.
        canvas = CanvasFactory.createGameCanvas(fullScreen);
        ((CanvasView) canvas).start(this, controller);
    }
    
    public final void quit() {
        // Saves here because notifyDestroyed does not make the platform call destroyApp.
        saveState();

        notifyDestroyed();
    }

    
    private void saveState() {
        // Boards in input mode or already solved are not autosaved, so the earlier autosave is
        // kept; settings are saved in every case.
        if(board != null && !settings.inputMode && !settings.solved) {
            settings.pauseTimer();
            Storage.saveAutoSave(board);
        }
        
        saveSettings();
    }


    public final Displayable showMainMenu() {
        settings.pauseTimer();
        // Leaving input mode or a solved game discards the current board in favour of the autosave
        // and clears both flags.
        if(settings.inputMode || settings.solved) {
            loadSavedBoard();
            settings.setInputMode(false);
            settings.setSolved(false);
        }

        String name = board != null ? board.getLabel():"";
        // The menu is told whether a board exists and its label; returning the menu lets showBoard
        // put an Alert in front of it.
        MainMenu main = new MainMenu(this, board != null, name);
        Display.getDisplay(this).setCurrent(main);
        return main;
    }

    
    public final void startNewGame(int rows, int cols) {
        // Restores the autosave, shows the progress screen, then starts GameScreen2 on a rows x
        // cols board.
        loadSavedBoard();
        getCreateGameScreen().setTitle(Strings.get("generate"));
        getCreateGameScreen().setProgressLabel(Strings.get("genGame"));
        showCreateGame();
        generator = new GameScreen2(this);
        generator.startGeneration(rows, cols);
    }

    
    public final void showBoard() {
        try {
            if(board != null) {
                controller.setBoard(board);
                settings.startTimer();
                Display.getDisplay(this).setCurrent(canvas);
    
                // After a solved game a size list is overlaid; its first item names the current
                // size as columns x rows, e.g. getSize(0)=6 and getSize(1)=8 give the size label
                // plus 8x6, followed by the pointer or key variant of the choices.
                if(settings.solved) {
                    String[] items = Strings.getArray(controller.usesPointer()?"[]chooseSizePtr":"[]chooseSize");
                    String[] menuitems = new String[items.length+1];
                    menuitems[0] = Strings.get("size")+board.getSize(1)+"x"+board.getSize(0);
                    System.arraycopy(items, 0, menuitems, 1, items.length);
                    controller.showList(menuitems, true);
                }
            }
        } catch (OutOfMemoryError e) {
            // Out of memory: overlays are dropped, the timer paused, the level reset to 0, and an
            // error Alert without timeout is shown before the main menu.
            controller.clearOverlays();
            settings.pauseTimer();
            board.setLevel(0);
            Displayable main = showMainMenu();
            Alert oome = new Alert(Strings.get("oomeAlertTitle"), Strings.get("oomeAlertTxt"), null, AlertType.ERROR);
            oome.setTimeout(Alert.FOREVER);
            Display.getDisplay(this).setCurrent(oome, main);
        }
    }
    
    
    public final void createBoard(int rows, int cols) {
        board = new SudokuBoard(rows, cols);
        showBoard();
    }


    public final void restartGame() {
        // Does nothing without a board.
        if(board != null) {
            board.reset();
            settings.resetGame();
            showBoard();
        }
    }
    
    public final void showLibrary() {
        GameScreen view = new GameScreen(this, board);
        Display.getDisplay(this).setCurrent(view);
    }

    public final void returnToMenu() {
        showMainMenu();
    }
    

    public final void setBoardAndMenu(SudokuBoard board) {
        // If inputMode or solved is set, showMainMenu replaces this board with the autosave.
        this.board = board;
        showMainMenu();
    }
    
    private void loadSettings() {
        try {
            Storage.loadSettings(settings);
        } catch (IOException e) {
            // IO failures are only logged to stderr, so startup continues.
            System.err.println("Settings could not be loaded. IOEx.");
        }
    }
    
    public final void saveSettings() {
        try {
            Storage.saveSettings(settings);
        } catch (IOException e) {
            System.err.println("Settings could not be stored. IOEx.");
        }
    }

    public final void newGame(boolean inputMode) {
        // Saves the current game first, then starts an empty board.
        saveState();
        int rows = 6, cols = 6;
        // With usePrevSize set, the new board takes the current board's dimensions. Otherwise it is
        // 6x6.
        if(board != null && settings.usePrevSize) {
            rows = board.getSize(0);
            cols = board.getSize(1);
        }

        board = new SudokuBoard(rows, cols);
        // Pause mode is left before the board is shown.
        if(settings.pauseMode) settings.togglePause();
        board.reset();
        // Marking the board solved makes showBoard show the size list, keeps this board out of the
        // autosave and makes the next menu visit reload the autosave.
        settings.setSolved(true);
        settings.setInputMode(inputMode);
        showBoard();
    }

    public final void editBoard() {
        if(board == null) return;

        saveState();
        // Edits a copy in input mode: cleared, code set to 0, shown, and finishEntry runs once the
        // canvas is current.
        board = new SudokuBoard(board);
        if(settings.pauseMode) settings.togglePause();
        board.reset();
        board.setCode(0);
        settings.setInputMode(true);
        showBoard();
        settings.finishEntry();
    }


    public final void showSettings() {
        PrefsScreen options = new PrefsScreen(settings, this);
        Display.getDisplay(this).setCurrent(options);
    }


    public final void loadBoard(SudokuBoard board) {
        this.board = board;
        showBoard();
    }


    public final void runOnUiThread(Runnable runnable) {
        // callSerially queues the runnable on the UI event thread, so other threads can hand
        // screen updates to it.
        Display.getDisplay(this).callSerially(runnable);
    }


    public final void setStatus(String message) {
        getCreateGameScreen().setMessage(message);
    }


    public final void onGenerationDone() {
        // Returns to the menu only when a generator exists and its release() returns true.
        if(generator != null && generator.release()) {
            showMainMenu();
        }
    }


    public final void showCreateGame() {
        Display.getDisplay(this).setCurrent(getCreateGameScreen());
    }


    public final void showHelp() {
        final List help = new List(Strings.get("help"), List.IMPLICIT);
        final Command backCommand = new Command(Strings.get("back"),Command.BACK,99);
        help.addCommand(backCommand);
        help.append(Strings.get("about"), null);
        help.append(Strings.get("rules"), null);
        help.append(Strings.get("keys"), null);
        help.append(Strings.get("keysInput"), null);
        // The pointer topic is appended last and only for canvases with pointer events, so list
        // positions match the switch below.
        if(canvas.hasPointerEvents()) {
            help.append(Strings.get("pntr"), null);
        }
        // Inside the anonymous listener this is the listener, so the MIDlet is captured for
        // Display lookups.
        final KakuroMidlet midlet = this;
        help.setCommandListener(new CommandListener() {
            @Override
            public void commandAction(Command command, Displayable displayable) {
                if(command == backCommand) {
                    showMainMenu();
                    return;
                }
                // Indices follow the append order; index 4 exists only when the pointer topic was
                // added.
                switch(help.getSelectedIndex()) {
                    case 0:
                        showAbout();
                        break;
                    case 1:
                        showRules();
                        break;
                    case 2:
                        showKeys();
                        break;
                    case 3:
                        showInputKeys();
                        break;
                    case 4:
                        showPointerHelp();
                        break;
                }
            }
            
            private void showAbout() {
                StringBuffer aboutText = new StringBuffer();
                aboutText.append(Strings.get("aboutvrs"));
                // The version appears only when the attribute is present and non-empty.
                if(version != null && version.length() > 0) {
                    aboutText.append("V").append(version).append(" ");
                }
                aboutText.append(Strings.get("abouttxt"));
                Alert msg = new Alert(Strings.get("about"), aboutText.toString(), null, AlertType.INFO);
                // Without a next screen, the dismissed Alert returns to the help list.
                msg.setTimeout(Alert.FOREVER);
                Display.getDisplay(midlet).setCurrent(msg);
            }
            private void showKeys() {
                Alert msg = new Alert(Strings.get("keys"), Strings.get("keystxt"), null, AlertType.INFO);
                msg.setTimeout(Alert.FOREVER);
                Display.getDisplay(midlet).setCurrent(msg);
            }
            private void showInputKeys() {
                Alert msg = new Alert(Strings.get("keysInput"), Strings.get("keystxtInput"), null, AlertType.INFO);
                msg.setTimeout(Alert.FOREVER);
                Display.getDisplay(midlet).setCurrent(msg);
            }
            private void showPointerHelp() {
                Alert msg = new Alert(Strings.get("pntr"), Strings.get("pntrtxt"), null, AlertType.INFO);
                msg.setTimeout(Alert.FOREVER);
                Display.getDisplay(midlet).setCurrent(msg);
            }
            private void showRules() {
                Alert msg = new Alert(Strings.get("rules"), Strings.get("rulestxt"), null, AlertType.INFO);
                msg.setTimeout(Alert.FOREVER); 
                Display.getDisplay(midlet).setCurrent(msg);
            }
        });
        Display.getDisplay(this).setCurrent(help);
    }

    private ProgressForm getCreateGameScreen() {
        // Created lazily once; startNewGame, setStatus and showCreateGame all reuse this form.
        if(createGameScreen == null) {
           createGameScreen = new ProgressForm(Strings.get("createGame"), this);
        }
        return createGameScreen;
    }
    
}
