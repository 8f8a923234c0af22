package unnamed;

import de.seldadex.kakuro.midlet.KakuroMidlet;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The play screen: draws the board on the canvas it is attached to and turns keys and taps into
 * moves. PlayController handles the commands and keeps the flags this class reads.
 */
public final class Game implements CanvasHandler {

    /** The left soft key, which a full-screen canvas gets as a key instead of a command. */
    private static final int SOFT_KEY = -6;
    /** The smallest and largest board sizes the size list offers, border row included. */
    private static final int MIN_SIZE = 3;
    private static final int MAX_SIZE = 12;

    /**
     * Null until setBoard runs; until then paint draws only the background and all input is
     * ignored.
     */
    public SudokuBoard board;
    /** Keeps the wrong digits of the last check marked until the next key. */
    public boolean pendingCheck;

    private Canvas canvas;
    private KakuroMidlet midlet;
    private PlayController settings;
    private final MoveHistory history = new MoveHistory();
    /** The commands on the canvas, by priority, for the list the soft key opens. */
    private final Vector commands = new Vector();
    private Timer clock;
    /**
     * Row-major cell index: on a 5-column board cell 12 is row 2, column 2.
     */
    private int cursor;
    private boolean pencilMode;
    /** The clue direction typed in input mode: 0 across, 1 down. */
    private int direction;
    private boolean zoom;
    /**
     * Cleared through setActive to ignore keys and taps; setBoard sets it again.
     */
    private boolean active = true;
    /**
     * While set, keys and taps resize the board instead of playing.
     */
    private String[] listItems;
    private boolean listHeaded;
    /**
     * While set, the next key or tap only closes it.
     */
    private String message;

    // The layout of the last paint, which the pointer needs to find what was tapped.
    private int cellSize = 1;
    private int originX;
    private int originY;
    private int listTop;
    /**
     * Starts at 1, like cellSize, so a tap before the first paint cannot divide by zero.
     */
    private int listLineHeight = 1;

    /**
     * Runs again on every resize, so listener and commands are set each time, but the clock is
     * started once.
     */
    public final void attach(Canvas canvas, MIDlet midlet) {
        this.canvas = canvas;
        this.midlet = (KakuroMidlet) midlet;
        settings = this.midlet.settings;
        canvas.setCommandListener(settings);
        settings.refreshCommands();
        if (clock == null) {
            // The clock on the screen moves on by itself, so it is repainted every second.
            clock = new Timer();
            clock.schedule(new TimerTask() {
                public final void run() {
                    // Reads the field, not the attach parameter, so after a resize the tick
                    // repaints the current canvas.
                    if (board != null && !settings.pauseMode && Game.this.canvas.isShown()) {
                        Game.this.canvas.repaint();
                    }
                }
            }, 1000, 1000);
        }
    }

    /**
     * The board shown again on resume keeps its cursor and its moves.
     */
    public final void setBoard(SudokuBoard board) {
        // The same board again keeps its history and cursor; overlays and flags are reset either
        // way.
        if (board != this.board) {
            this.board = board;
            history.clear();
            // The cursor starts on the first open cell, or on cell 0 if the board has none.
            cursor = 0;
            for (int pos = 0; pos < board.cellCount(); pos++) {
                if (board.isOpenCell(pos)) {
                    cursor = pos;
                    break;
                }
            }
        }
        listItems = null;
        message = null;
        pendingCheck = false;
        // finishEntry leaves busy set until the next board arrives.
        settings.busy = false;
        active = true;
    }

    public final boolean usesPointer() {
        return canvas.hasPointerEvents();
    }

    /**
     * With headed set, the first item is a heading and the others are the entries.
     */
    public final void showList(String[] items, boolean headed) {
        listItems = items;
        listHeaded = headed;
        canvas.repaint();
    }

    public final void hideMenu() {
        listItems = null;
        canvas.repaint();
    }

    /**
     * Unlike hideMenu it does not repaint; the caller paints when ready.
     */
    public final void clearOverlays() {
        listItems = null;
        message = null;
    }

    public final void setZoomed(boolean zoomed) {
        zoom = zoomed;
        canvas.repaint();
    }

    /**
     * Paints at once, so flags that are set only around this call are seen.
     */
    public final void redraw() {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public final void revealDigit() {
        // Goes through setDigit, so the reveal can be undone and can finish the puzzle; cells
        // without a positive solution are left alone.
        if (board.isOpenCell(cursor) && board.getSolution(cursor) > 0) {
            setDigit(cursor, board.getSolution(cursor));
        }
        redraw();
    }

    public final void undo() {
        int pos = history.undo(board);
        // Only a position of 0 or more moves the cursor to the changed cell.
        if (pos >= 0) {
            cursor = pos;
        }
        canvas.repaint();
    }

    public final void redo() {
        int pos = history.redo(board);
        if (pos >= 0) {
            cursor = pos;
            // Redo calls checkComplete, since the restored move may fill the board; undo does not.
            checkComplete();
        }
        canvas.repaint();
    }

    /**
     * With now set, the message is painted before the call returns, so it shows while work
     * queued behind it runs. A message takes the place of the size list, as when OK starts input
     * mode.
     */
    public final void showMessage(String text, boolean now) {
        message = text;
        listItems = null;
        if (now) {
            redraw();
        } else {
            canvas.repaint();
        }
    }

    public final void showMessage(Deduction deduction, boolean now) {
        String text = Strings.message("[]kind" + deduction.kind);
        // A % in the text stands for the digit the deduction is about.
        int mark = text.indexOf('%');
        if (mark >= 0) {
            // Only the first % is replaced: with digit 7, "Only % fits" becomes "Only 7 fits".
            text = text.substring(0, mark) + deduction.digit + text.substring(mark + 1);
        }
        // The cursor jumps to the cell the message is about.
        cursor = deduction.cell;
        showMessage(text, now);
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void addCommand(Command command) {
        // A command already listed is not listed twice, but the canvas is still told of it.
        if (!commands.contains(command)) {
            int index = 0;
            while (index < commands.size()
                    && ((Command) commands.elementAt(index)).getPriority() <= command.getPriority()) {
                index++;
            }
            commands.insertElementAt(command, index);
        }
        canvas.addCommand(command);
    }

    public final void removeCommand(Command command) {
        commands.removeElement(command);
        canvas.removeCommand(command);
    }

    /**
     * A full-screen MIDP 2.0 canvas may show no commands, so the left soft key lists them.
     */
    private void showCommands() {
        // Built anew on every press, so it always lists the current commands.
        final List menu = new List(Strings.get("menu"), List.IMPLICIT);
        final Command back = new Command(Strings.get("back"), Command.BACK, 1);
        for (int i = 0; i < commands.size(); i++) {
            menu.append(((Command) commands.elementAt(i)).getLabel(), null);
        }
        menu.addCommand(back);
        menu.setCommandListener(new CommandListener() {
            public final void commandAction(Command command, Displayable displayable) {
                // Entries were appended in the order of commands, so the selected index picks the
                // same command.
                int chosen = menu.getSelectedIndex();
                // The canvas comes back before the command runs, so a command that shows another
                // screen keeps it.
                Display.getDisplay(midlet).setCurrent(canvas);
                if (command != back && chosen >= 0) {
                    settings.commandAction((Command) commands.elementAt(chosen), canvas);
                }
            }
        });
        Display.getDisplay(midlet).setCurrent(menu);
    }

    public final void showStats() {
        String code = board.codeText();
        StringBuffer text = new StringBuffer();
        text.append(Strings.get("statTime")).append(time(settings.elapsedSeconds())).append('\n');
        text.append(Strings.get("statSteps")).append(board.getStepCount()).append('\n');
        text.append(Strings.get("statCode")).append(code == null ? "-" : code).append('\n');
        text.append(Strings.get("statLabel")).append(board.getLabel());
        // Painted at once; the next key or tap closes it.
        showMessage(text.toString(), true);
    }

    /**
     * The board has been emptied already; the moves made on it are gone with it.
     */
    public final void restart() {
        history.clear();
        pendingCheck = false;
        message = null;
    }

    // ------------------------------------------------------------------ input

    public final void keyPressed(int keyCode) {
        // Busy, inactive or without a board, every key is ignored, the soft key included.
        if (settings.busy || !active || board == null) {
            return;
        }
        // Checked before message, list and pause, so the soft key opens the commands over all of
        // them.
        if (keyCode == SOFT_KEY) {
            showCommands();
            return;
        }
        if (message != null) {
            // The key that closes a message does nothing else.
            message = null;
            canvas.repaint();
            return;
        }
        // While the size list shows, keys only resize the board or finish the entry.
        if (listItems != null) {
            listKey(keyCode);
            return;
        }
        // Any other key ends the marking of the last check.
        pendingCheck = false;
        // # works even while paused: in input mode it sets the clue to -1, which paintCell does
        // not draw; in play it toggles pause and stops or restarts the clock.
        if (keyCode == Canvas.KEY_POUND) {
            if (settings.inputMode) {
                // Clues belong to blocks only; on an open cell # does nothing.
                if (!board.isOpenCell(cursor)) {
                    board.setClue(direction, cursor, -1);
                }
            } else {
                settings.togglePause();
                if (settings.pauseMode) {
                    settings.pauseTimer();
                } else {
                    settings.startTimer();
                }
            }
        } else if (settings.pauseMode) {
            // Paused, every key but # and the soft key is dropped, and nothing is repainted.
            return;
        } else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // Digit keys come before the game actions, since a keypad maps 2, 4, 6 and 8 to both.
            if (settings.inputMode) {
                inputDigit(keyCode - Canvas.KEY_NUM0);
            } else {
                playDigit(keyCode - Canvas.KEY_NUM0);
            }
        } else if (keyCode == Canvas.KEY_STAR) {
            if (settings.inputMode) {
                // Flips between 0 and 1.
                direction = 1 - direction;
            } else {
                pencilMode = !pencilMode;
            }
        } else {
            // A key that maps to no direction reaches move as 0 or another action and is ignored
            // there.
            move(gameAction(keyCode));
        }
        canvas.repaint();
    }

    public final void keyRepeated(int keyCode) {
        // Only the cursor moves on a held key, so a held digit does not toggle marks to and fro.
        if (settings.busy || !active || board == null || message != null || listItems != null
                || settings.pauseMode) {
            return;
        }
        // Digits are dropped on repeat; every other key is treated as a move.
        if (keyCode < Canvas.KEY_NUM0 || keyCode > Canvas.KEY_NUM9) {
            move(gameAction(keyCode));
            canvas.repaint();
        }
    }

    public final void pointerPressed(int x, int y) {
        if (settings.busy || !active || board == null) {
            return;
        }
        // Under pause a tap can still close a message or pick from the list, but not move the
        // cursor.
        if (message != null) {
            message = null;
        } else if (listItems != null) {
            // With listTop 40, line height 14 and a heading, a tap at y 70 gives 30 / 14 - 1 = 1,
            // fewer columns. A tap up to 13 pixels above listTop also divides to 0, hence the y
            // test; taps below the fourth entry reach resizeBy's default.
            int entry = (y - listTop) / listLineHeight - (listHeaded ? 1 : 0);
            if (y >= listTop && entry >= 0) {
                resizeBy(entry);
                return;
            }
        } else if (!settings.pauseMode && x >= originX && y >= originY) {
            int col = (x - originX) / cellSize;
            int row = (y - originY) / cellSize;
            // Taps past the last row or column leave the cursor where it is.
            if (row < board.getSize(0) && col < board.getSize(1)) {
                cursor = board.indexOf(row, col);
            }
        }
        canvas.repaint();
    }

    private int gameAction(int keyCode) {
        try {
            return canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // A key without a game action, such as a soft key the canvas passes on.
            return 0;
        }
    }

    private void listKey(int keyCode) {
        int action = gameAction(keyCode);
        // Keypad digits work as arrows too, in resizeBy's order: 6 adds a column, 4 removes one, 8
        // adds a row, 2 removes one; FIRE finishes the entry, other keys do nothing.
        if (keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {
            resizeBy(0);
        } else if (keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
            resizeBy(1);
        } else if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
            resizeBy(2);
        } else if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
            resizeBy(3);
        } else if (action == Canvas.FIRE) {
            settings.finishEntry();
        }
    }

    /**
     * The changes follow the order of the pointer's size list: more columns, fewer columns, more
     * rows, fewer rows.
     */
    private void resizeBy(int change) {
        int rows = board.getSize(0);
        int cols = board.getSize(1);
        switch (change) {
            case 0: cols++; break;
            case 1: cols--; break;
            case 2: rows++; break;
            case 3: rows--; break;
            default: return;
        }
        // A size outside 3 to 12 on either side is refused and the board stays as it is.
        if (rows >= MIN_SIZE && rows <= MAX_SIZE && cols >= MIN_SIZE && cols <= MAX_SIZE) {
            midlet.createBoard(rows, cols);
        }
    }

    /**
     * Moves to the next cell in that direction; in play blocks are skipped, in input mode every
     * cell can take the cursor.
     */
    private void move(int action) {
        int dRow = 0;
        int dCol = 0;
        switch (action) {
            case Canvas.UP: dRow = -1; break;
            case Canvas.DOWN: dRow = 1; break;
            case Canvas.LEFT: dCol = -1; break;
            case Canvas.RIGHT: dCol = 1; break;
            default: return;
        }
        // E.g. cursor 17 on a 7-column board is row 2, column 3.
        int row = cursor / board.getSize(1);
        int col = cursor % board.getSize(1);
        // In play the cursor steps on past blocks to the next open cell, in input mode by one
        // cell; reaching the edge first leaves the cursor where it was.
        do {
            row += dRow;
            col += dCol;
            if (row < 0 || col < 0 || row >= board.getSize(0) || col >= board.getSize(1)) {
                return;
            }
        } while (!settings.inputMode && !board.isOpenCell(board.indexOf(row, col)));
        cursor = board.indexOf(row, col);
    }

    private void playDigit(int digit) {
        // Blocks take no digits in play.
        if (!board.isOpenCell(cursor)) {
            return;
        }
        // The alternative input swaps digit and pencil-mark entry.
        if (digit > 0 && pencilMode != settings.altInput) {
            board.toggleDigit(cursor, digit);
            // The digit is pushed negated with 0 as new value; setDigit pushes old and new value
            // instead.
            history.push(cursor, -digit, 0);
            board.recordStep();
        } else {
            // Key 0 always comes here, so it clears the cell even in pencil mode.
            setDigit(cursor, digit);
        }
    }

    private void setDigit(int pos, int digit) {
        int previous = board.getValue(pos);
        // Typing the digit already there records nothing and counts no step.
        if (previous == digit) {
            return;
        }
        board.setValue(pos, digit);
        history.push(pos, previous, digit);
        board.recordStep();
        checkComplete();
    }

    /**
     * A full board whose runs all meet their clues is solved, whichever digits it holds.
     */
    private void checkComplete() {
        // Never in input mode, where the board is being built.
        if (!settings.inputMode && board.isAllGiven() && board.allClueSatisfied()) {
            // The clock stops before its time goes into the message, so both show the same time.
            settings.pauseTimer();
            board.setComplete(true);
            settings.setSolved(true);
            showMessage(Strings.get("solvedMsg") + time(settings.elapsedSeconds()), true);
        }
    }

    private void inputDigit(int digit) {
        int row = cursor / board.getSize(1);
        int col = cursor % board.getSize(1);
        if (digit == 0) {
            // The top row and the left column hold the clues of the runs at the edge.
            if (row > 0 && col > 0) {
                // Key 0 toggles a cell between open and block.
                if (board.isOpenCell(cursor)) {
                    board.setBlocked(cursor);
                } else {
                    board.setOpen(cursor);
                }
            }
        } else if (!board.isOpenCell(cursor)) {
            int clue = board.getClue(direction, cursor);
            // Digits build the number: 4 then 5 gives 45; a clue of 0 or less starts with the
            // digit.
            clue = clue > 0 ? clue * 10 + digit : digit;
            // No run adds up to more than 45, so a longer number starts over.
            if (clue > 45) {
                // E.g. 4, 5, 6 gives 456, so the clue becomes 6.
                clue = digit;
            }
            board.setClue(direction, cursor, clue);
        }
    }

    // ------------------------------------------------------------------ drawing

    public final void paint(Graphics g) {
        Setting[] screen = Themes.getBackgroundStyles();
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The clip is reset first, since the board drawing narrows it.
        g.setClip(0, 0, width, height);
        g.setColor(screen[Themes.BACKGROUND].value);
        g.fillRect(0, 0, width, height);
        if (board == null) {
            return;
        }
        // One small-font line plus 2 pixels is kept for the status line: height 208 with a
        // 13-pixel font leaves 193 for the board.
        int boardHeight = height - small.getHeight() - 2;
        paintStatus(g, small, width, height);
        // Paused, the board is hidden and only the word is shown in its place.
        if (settings.pauseMode) {
            paintBox(g, small, Strings.get("paused"), width, boardHeight, false);
            return;
        }
        layout(width, boardHeight);
        // Keeps zoomed cells off the status line.
        g.setClip(0, 0, width, boardHeight);
        for (int pos = 0; pos < board.cellCount(); pos++) {
            int x = originX + pos % board.getSize(1) * cellSize;
            int y = originY + pos / board.getSize(1) * cellSize;
            // Cells wholly outside the visible area are skipped, which matters when zoom makes the
            // board larger than the screen.
            if (x + cellSize > 0 && y + cellSize > 0 && x < width && y < boardHeight) {
                paintCell(g, pos, x, y, small);
            }
        }
        g.setColor(Themes.getBoardStyles()[Themes.CURSOR].value);
        int x = originX + cursor % board.getSize(1) * cellSize;
        int y = originY + cursor / board.getSize(1) * cellSize;
        // Two nested frames give the cursor a 2-pixel border inside the cell.
        g.drawRect(x, y, cellSize - 1, cellSize - 1);
        g.drawRect(x + 1, y + 1, cellSize - 3, cellSize - 3);
        // Widened again so overlays are not cut by the board's clip.
        g.setClip(0, 0, width, height);
        if (listItems != null) {
            paintList(g, small, width, boardHeight);
        }
        if (message != null) {
            paintBox(g, small, message, width, boardHeight, true);
        }
    }

    /**
     * Zoomed cells are twice as big and the board scrolls so the cursor stays in view.
     */
    private void layout(int width, int height) {
        int rows = board.getSize(0);
        int cols = board.getSize(1);
        // Square cells, sized by the tighter side and at least 1: 176 by 193 pixels for 8 rows and
        // 11 columns gives min(16, 24) = 16.
        cellSize = Math.max(1, Math.min(width / cols, height / rows));
        if (zoom) {
            cellSize *= 2;
        }
        originX = offset(width, cols * cellSize, cursor % cols);
        originY = offset(height, rows * cellSize, cursor / cols);
    }

    private int offset(int room, int size, int index) {
        if (size <= room) {
            // A board that fits is centred.
            return (room - size) / 2;
        }
        // A larger board centres the cursor's cell, clamped so no gap shows at either edge: room
        // 176, size 320, cell 32, index 8 gives 88 - 256 - 16 = -184, clamped to -144.
        int origin = room / 2 - index * cellSize - cellSize / 2;
        return Math.max(room - size, Math.min(0, origin));
    }

    private void paintCell(Graphics g, int pos, int x, int y, Font small) {
        Setting[] colours = Themes.getBoardStyles();
        int size = cellSize;
        if (board.isOpenCell(pos)) {
            g.setColor(colours[Themes.CELL].value);
            g.fillRect(x, y, size, size);
            int value = board.getValue(pos);
            // Showing the solution hides the player's digits and marks.
            if (settings.showingSolution) {
                g.setColor(colours[Themes.SOLUTION].value);
                paintDigit(g, board.getSolution(pos), x, y);
            } else if (value > 0) {
                // Wrong digits are marked while checking, or after a check until the next key.
                boolean wrong = (settings.checking || pendingCheck) && value != board.getSolution(pos);
                g.setColor(colours[wrong ? Themes.WRONG : Themes.DIGIT].value);
                paintDigit(g, value, x, y);
            } else {
                g.setColor(colours[Themes.PENCIL].value);
                paintMarks(g, small, board.getCandidates(pos), x, y);
            }
        } else {
            g.setColor(colours[Themes.BLOCK].value);
            g.fillRect(x, y, size, size);
            // A block without clues is drawn plain, without the diagonal.
            if (board.hasAnyClue(pos)) {
                g.setColor(colours[Themes.GRID].value);
                g.drawLine(x, y, x + size - 1, y + size - 1);
                g.setFont(small);
                for (int dir = 0; dir < 2; dir++) {
                    int clue = board.getClue(dir, pos);
                    if (clue <= 0) {
                        continue;
                    }
                    int colour = Themes.CLUE;
                    if (settings.showSumState) {
                        int status = board.runStatus(dir, pos);
                        // Only run status 0 and 2 get their own colour; any other keeps the clue
                        // colour.
                        colour = status == 0 ? Themes.SUM_OK : status == 2 ? Themes.SUM_BAD : Themes.CLUE;
                    }
                    g.setColor(colours[colour].value);
                    String text = String.valueOf(settings.showReducedSums ? board.remainingClue(dir, pos) : clue);
                    // The across clue sits in the upper right triangle, the down clue in the lower
                    // left one.
                    if (dir == 0) {
                        g.drawString(text, x + size - 1, y + 1, Graphics.TOP | Graphics.RIGHT);
                    } else {
                        g.drawString(text, x + 2, y + size, Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
            }
        }
        // Drawn last, so the frame lies over the fill of every cell kind.
        g.setColor(colours[Themes.GRID].value);
        g.drawRect(x, y, size - 1, size - 1);
    }

    private void paintDigit(Graphics g, int digit, int x, int y) {
        if (digit <= 0) {
            return;
        }
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // Falls back to the medium font when the large one is taller than the cell; the medium one
        // is not checked.
        if (font.getHeight() > cellSize) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }
        g.setFont(font);
        // (cellSize - font height) / 2 centres the digit vertically, one pixel lower.
        g.drawString(String.valueOf(digit), x + cellSize / 2, y + (cellSize - font.getHeight()) / 2 + 1,
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Marks sit at their place in a 3 x 3 square where the cell is big enough, else in lines.
     */
    private void paintMarks(Graphics g, Font small, int marks, int x, int y) {
        g.setFont(small);
        int line = small.getHeight();
        // The grid needs three lines with up to 3 pixels to spare: a 10-pixel font needs a cell of
        // at least 27.
        if (line * 3 <= cellSize + 3) {
            for (int digit = 1; digit <= 9; digit++) {
                if (KakuroSum.hasDigit(marks, digit)) {
                    // Digit 5 sits at x plus 3/6 of the cell, second row: column (d - 1) % 3, row
                    // (d - 1) / 3.
                    g.drawString(String.valueOf(digit), x + ((digit - 1) % 3 * 2 + 1) * cellSize / 6,
                            y + (digit - 1) / 3 * cellSize / 3, Graphics.TOP | Graphics.HCENTER);
                }
            }
            return;
        }
        StringBuffer digits = new StringBuffer();
        for (int digit = 1; digit <= 9; digit++) {
            if (KakuroSum.hasDigit(marks, digit)) {
                digits.append(digit);
            }
        }
        String text = digits.toString();
        // At least one per line, so a narrow cell cannot make the step zero and loop forever.
        int perLine = Math.max(1, (cellSize - 2) / small.charWidth('8'));
        // Lines stop once the next would pass the cell's bottom by more than 2 pixels; the marks
        // left over are not shown.
        for (int start = 0, top = y; start < text.length() && top + line <= y + cellSize + 2; start += perLine, top += line) {
            g.drawString(text.substring(start, Math.min(text.length(), start + perLine)), x + 2, top,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    private void paintStatus(Graphics g, Font small, int width, int height) {
        g.setColor(Themes.getBackgroundStyles()[Themes.TEXT].value);
        g.setFont(small);
        g.drawString(time(settings.elapsedSeconds()), 2, height - 1, Graphics.BOTTOM | Graphics.LEFT);
        String mode;
        if (settings.inputMode) {
            mode = Strings.get(direction == 0 ? "across" : "down");
        } else {
            // The same test as playDigit, so the label names what a digit key will do.
            mode = Strings.get(pencilMode != settings.altInput ? "pencilMode" : "digitMode");
        }
        g.drawString(mode, width - 2, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void paintList(Graphics g, Font small, int width, int height) {
        Setting[] screen = Themes.getBackgroundStyles();
        // Line height and top are kept for pointerPressed to map taps back to entries.
        listLineHeight = small.getHeight() + 2;
        int boxHeight = listItems.length * listLineHeight + 4;
        // A list taller than the board starts at the top rather than above it.
        int top = Math.max(0, (height - boxHeight) / 2);
        listTop = top + 2;
        g.setColor(screen[Themes.MSG_BACK].value);
        g.fillRect(4, top, width - 8, boxHeight);
        g.setColor(screen[Themes.TEXT].value);
        g.drawRect(4, top, width - 9, boxHeight - 1);
        g.setFont(small);
        for (int i = 0; i < listItems.length; i++) {
            if (i == 0 && listHeaded) {
                g.setColor(screen[Themes.HEADING].value);
                g.fillRect(5, listTop, width - 10, listLineHeight);
                g.setColor(screen[Themes.BACKGROUND].value);
            } else {
                g.setColor(screen[Themes.MSG_TEXT].value);
            }
            g.drawString(listItems[i], 8, listTop + i * listLineHeight + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the text in a framed box in the middle of the board, broken into lines that fit.
     */
    private void paintBox(Graphics g, Font small, String text, int width, int height, boolean framed) {
        Setting[] screen = Themes.getBackgroundStyles();
        // 8 pixels are kept free on each side of the text.
        Vector lines = wrap(text, small, width - 16);
        int line = small.getHeight();
        int boxHeight = lines.size() * line + 6;
        int top = Math.max(0, (height - boxHeight) / 2);
        if (framed) {
            g.setColor(screen[Themes.MSG_BACK].value);
            g.fillRect(4, top, width - 8, boxHeight);
            g.setColor(screen[Themes.HEADING].value);
            g.drawRect(4, top, width - 9, boxHeight - 1);
            g.setColor(screen[Themes.MSG_TEXT].value);
        } else {
            g.setColor(screen[Themes.TEXT].value);
        }
        g.setFont(small);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String) lines.elementAt(i), width / 2, top + 3 + i * line, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private static Vector wrap(String text, Font font, int width) {
        Vector lines = new Vector();
        int start = 0;
        // <= so a text ending in a newline yields a last empty line, and an empty text yields one
        // empty line.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String paragraph = text.substring(start, end);
            // Words are added while the line still fits; a single long word stands alone.
            StringBuffer current = new StringBuffer();
            int from = 0;
            while (from < paragraph.length()) {
                int space = paragraph.indexOf(' ', from);
                String word = paragraph.substring(from, space < 0 ? paragraph.length() : space);
                from = space < 0 ? paragraph.length() : space + 1;
                if (current.length() > 0 && font.stringWidth(current.toString() + ' ' + word) > width) {
                    lines.addElement(current.toString());
                    current.setLength(0);
                }
                if (current.length() > 0) {
                    current.append(' ');
                }
                current.append(word);
            }
            lines.addElement(current.toString());
            start = end + 1;
        }
        return lines;
    }

    /**
     * Minutes get a leading zero only after hours: 3725 gives 1:02:05, 125 gives 2:05.
     */
    private static String time(int seconds) {
        StringBuffer text = new StringBuffer();
        if (seconds >= 3600) {
            text.append(seconds / 3600).append(':');
            seconds %= 3600;
            if (seconds < 600) {
                text.append('0');
            }
        }
        text.append(seconds / 60).append(':');
        if (seconds % 60 < 10) {
            text.append('0');
        }
        return text.append(seconds % 60).toString();
    }
}
