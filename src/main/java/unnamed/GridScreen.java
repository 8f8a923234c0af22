/*
 * Lets the user set each Setting in styles to a colour from a palette built once in the
 * constructor, drawn as a grid between a title bar and a help line. Star, pound or a tap on the
 * bar steps through the settings and wraps around at either end. Arrow keys move a wrapping
 * cursor, and fire or a tap on a cell copies that colour into the current Setting. Layout sizes
 * are recomputed from the canvas and the small system font on every paint and tap, so tap
 * arithmetic matches the drawing.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Colour editor: a palette of columns x rows colours under a bar naming the setting being edited.
 * The palette is computed, so no data file is needed: the first row runs from black to white,
 * every other row is one hue, dark on the left and light on the right.
 */
public abstract class GridScreen extends Canvas implements CommandListener {

    private final Command backCommand = new Command(Strings.get("back"), Command.BACK, 99);
    private final int columns;
    private final int rows;
    /**
     * Shared with the caller: chosen colours are written into these Setting objects themselves.
     */
    private final Setting[] styles;
    /**
     * Row-major: the colour of (column, row) sits at row * columns + column.
     */
    private final int[] palette;
    private int current;
    /**
     * The cursor starts on the black cell and is kept when the setting changes.
     */
    private int cursorColumn;
    private int cursorRow;

    public GridScreen(int columns, int rows, Setting[] styles) {
        this.columns = columns;
        this.rows = rows;
        this.styles = styles;
        this.palette = createPalette(columns, rows);
        addCommand(this.backCommand);
        setCommandListener(this);
        // styles must hold at least one Setting, because selectSetting takes the index modulo its
        // length.
        selectSetting(0);
    }

    public abstract void onBack();

    public void commandAction(Command command, Displayable displayable) {
        if (command == this.backCommand) {
            onBack();
        }
    }

    private static int[] createPalette(int columns, int rows) {
        int[] colours = new int[columns * rows];
        // max(1, ...) keeps one column or row from dividing by zero; with 8 columns steps is 7, so
        // column 7 reaches 1000 on the grey row and 900 on the hue rows.
        int steps = Math.max(1, columns - 1);
        int hues = Math.max(1, rows - 1);
        for (int row = 0; row < rows; row++) {
            // With 7 rows hues is 6, so rows 1 to 6 get 0, 60, ..., 300 degrees, always below 360.
            int base = row == 0 ? 0x808080 : hue((row - 1) * 360 / hues);
            for (int column = 0; column < columns; column++) {
                // Lightness in per mille; the grey row spans the full range, the hues stay clear
                // of black and white so that every cell differs from the grey row.
                int lightness = row == 0 ? column * 1000 / steps : 100 + column * 800 / steps;
                // For example, 0x808080 at lightness 0 is black, and at 1000 each channel is 128 +
                // 127 = 255.
                colours[row * columns + column] = shade(base, lightness);
            }
        }
        return colours;
    }

    /** The fully saturated colour of a hue in degrees (lightness 500). */
    private static int hue(int degrees) {
        // At 90 degrees rising is 127 and falling 128, so sector 1 gives rgb(128, 255, 0).
        int rising = 255 * (degrees % 60) / 60;
        int falling = 255 - rising;
        switch (degrees / 60) {
            case 0: return rgb(255, rising, 0);
            case 1: return rgb(falling, 255, 0);
            case 2: return rgb(0, 255, rising);
            case 3: return rgb(0, falling, 255);
            case 4: return rgb(rising, 0, 255);
            default: return rgb(255, 0, falling);
        }
    }

    /** Darkens (lightness below 500) or lightens (above 500) a colour of lightness 500. */
    private static int shade(int colour, int lightness) {
        int result = 0;
        // Handles red, green and blue in turn through shifts 16, 8 and 0.
        for (int shift = 16; shift >= 0; shift -= 8) {
            int channel = (colour >> shift) & 0xff;
            if (lightness <= 500) {
                // A channel of 255 at lightness 100 becomes 255 * 100 / 500 = 51.
                channel = channel * lightness / 500;
            } else {
                // A channel of 0 at lightness 900 becomes 255 * 400 / 500 = 204.
                channel = channel + (255 - channel) * (lightness - 500) / 500;
            }
            result |= Math.min(255, channel) << shift;
        }
        return result;
    }

    private static int rgb(int red, int green, int blue) {
        return (red << 16) | (green << 8) | blue;
    }

    private void selectSetting(int index) {
        int count = this.styles.length;
        // The second modulo wraps negatives: with 11 settings, -1 gives 10 and 11 gives 0.
        this.current = ((index % count) + count) % count;
        repaint();
    }

    private void applyCursorColour() {
        this.styles[this.current].value = this.palette[this.cursorRow * this.columns + this.cursorColumn];
        repaint();
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == KEY_STAR) {
            selectSetting(this.current - 1);
        } else if (keyCode == KEY_POUND) {
            selectSetting(this.current + 1);
        } else {
            handleAction(keyCode);
        }
    }

    protected void keyRepeated(int keyCode) {
        // Holding star or pound does not keep cycling; only the other keys repeat.
        if (keyCode != KEY_STAR && keyCode != KEY_POUND) {
            handleAction(keyCode);
        }
    }

    private void handleAction(int keyCode) {
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // Some phones reject key codes that map to no game action.
            return;
        }
        switch (action) {
            case UP: moveCursor(0, -1); break;
            case DOWN: moveCursor(0, 1); break;
            case LEFT: moveCursor(-1, 0); break;
            case RIGHT: moveCursor(1, 0); break;
            case FIRE: applyCursorColour(); break;
            default: break;
        }
    }

    private void moveCursor(int dx, int dy) {
        // Adding the size first keeps the result non-negative: column 0 moved left among 8 gives
        // 7.
        this.cursorColumn = (this.cursorColumn + dx + this.columns) % this.columns;
        this.cursorRow = (this.cursorRow + dy + this.rows) % this.rows;
        repaint();
    }

    protected void pointerPressed(int x, int y) {
        if (y < barHeight()) {
            selectSetting(this.current + 1);
            return;
        }
        int cellWidth = cellWidth();
        int cellHeight = cellHeight();
        // Division truncates toward zero, so a tap just left of the palette also gives column 0;
        // the x test below rejects it.
        int column = (x - paletteLeft(cellWidth)) / cellWidth;
        int row = (y - barHeight()) / cellHeight;
        // Taps in the right margin or on the help line change nothing.
        if (x >= paletteLeft(cellWidth) && column < this.columns && row < this.rows) {
            this.cursorColumn = column;
            this.cursorRow = row;
            applyCursorColour();
        }
    }

    private static Font font() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    private int barHeight() {
        return font().getHeight() + 4;
    }

    private int helpHeight() {
        return font().getHeight() + 2;
    }

    private int cellWidth() {
        // With width 180 and 8 columns, cells are 22 wide and paletteLeft leaves a margin of 2.
        return Math.max(1, getWidth() / this.columns);
    }

    private int cellHeight() {
        return Math.max(1, (getHeight() - barHeight() - helpHeight()) / this.rows);
    }

    private int paletteLeft(int cellWidth) {
        return (getWidth() - cellWidth * this.columns) / 2;
    }

    protected void paint(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        Font font = font();
        g.setFont(font);
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);

        int bar = barHeight();
        Setting setting = this.styles[this.current];
        int swatch = bar * 2;
        g.setColor(0xe0e0e0);
        g.fillRect(0, 0, width, bar);
        g.setColor(setting.value);
        g.fillRect(width - swatch - 2, 2, swatch, bar - 4);
        g.setColor(0x000000);
        // drawRect covers one pixel more than its size, hence -1 and -5 to match the filled
        // swatch.
        g.drawRect(width - swatch - 2, 2, swatch - 1, bar - 5);
        // The setting's text and its 1-based position, such as "3/11".
        g.drawString(Strings.get(setting.name) + " " + (this.current + 1) + "/" + this.styles.length,
                2, 2, Graphics.TOP | Graphics.LEFT);

        int cellWidth = cellWidth();
        int cellHeight = cellHeight();
        int left = paletteLeft(cellWidth);
        for (int row = 0; row < this.rows; row++) {
            for (int column = 0; column < this.columns; column++) {
                g.setColor(this.palette[row * this.columns + column]);
                g.fillRect(left + column * cellWidth, bar + row * cellHeight, cellWidth, cellHeight);
            }
        }
        // A black frame with a white one inside stands out on any palette colour.
        int x = left + this.cursorColumn * cellWidth;
        int y = bar + this.cursorRow * cellHeight;
        g.setColor(0x000000);
        g.drawRect(x, y, cellWidth - 1, cellHeight - 1);
        // The inner frame needs cells of at least 3 pixels, or cellWidth - 3 would not be
        // positive.
        if (cellWidth > 2 && cellHeight > 2) {
            g.setColor(0xffffff);
            g.drawRect(x + 1, y + 1, cellWidth - 3, cellHeight - 3);
        }

        g.setColor(0x000000);
        g.drawString(Strings.get("gridHelp"), 2, bar + this.rows * cellHeight + 1,
                Graphics.TOP | Graphics.LEFT);
    }
}
