/*
 * Holds the two shared lists of colour settings, one for the board and one for the backgrounds and
 * texts, each pairing a Strings key with a colour. Both lists are built once from the noble
 * colours, and setNobleSet or setContrastSet overwrite every entry in place. Since the same
 * Setting objects are handed out, every screen holding them sees a switch at once.
 */
package unnamed;

/**
 * The colours (0xRRGGBB) the play screen paints with, named by Strings keys. The arrays never
 * change their length, because PlayController stores and restores their values in order.
 */
public final class Themes {

    /**
     * Indices into getBoardStyles, in BOARD_NAMES order: BLOCK is "clrBlock" with noble colour
     * 0x3c2f2f.
     */
    public static final int BLOCK = 0;
    public static final int CLUE = 1;
    public static final int CELL = 2;
    public static final int DIGIT = 3;
    public static final int PENCIL = 4;
    public static final int CURSOR = 5;
    public static final int WRONG = 6;
    public static final int SOLUTION = 7;
    public static final int SUM_OK = 8;
    public static final int SUM_BAD = 9;
    public static final int GRID = 10;

    /**
     * Indices into getBackgroundStyles, in BACKGROUND_NAMES order.
     */
    public static final int BACKGROUND = 0;
    public static final int TEXT = 1;
    public static final int MSG_BACK = 2;
    public static final int MSG_TEXT = 3;
    public static final int HEADING = 4;

    private static final String[] BOARD_NAMES = {"clrBlock", "clrClue", "clrCell", "clrDigit",
            "clrPencil", "clrCursor", "clrWrong", "clrSolution", "clrSumOk", "clrSumBad", "clrGrid"};
    private static final String[] BACKGROUND_NAMES = {"clrBack", "clrText", "clrMsgBack",
            "clrMsgText", "clrHeading"};

    // The noble set is the default; reset on a Setting brings it back.
    private static final int[] NOBLE_BOARD = {0x3c2f2f, 0xe8d8b0, 0xfaf6ec, 0x1f3a5f, 0x7a6a58,
            0xc08a2e, 0xb03030, 0x2e7d4f, 0x6fa86f, 0xd06050, 0x8c7b6b};
    private static final int[] NOBLE_BACKGROUND = {0x2a2220, 0xe8d8b0, 0xf3ead6, 0x3c2f2f, 0xc08a2e};
    private static final int[] CONTRAST_BOARD = {0x000000, 0xffffff, 0xffffff, 0x000000, 0x404040,
            0x0000ff, 0xff0000, 0x008000, 0x00c000, 0xff4040, 0x808080};
    private static final int[] CONTRAST_BACKGROUND = {0x000000, 0xffffff, 0xffffff, 0x000000, 0x0000ff};

    private static final Setting[] boardStyles = create(BOARD_NAMES, NOBLE_BOARD);
    private static final Setting[] backgroundStyles = create(BACKGROUND_NAMES, NOBLE_BACKGROUND);

    private Themes() {
    }

    /**
     * names and colours must have equal length; each Setting is built with the given colour and
     * -1.
     */
    private static Setting[] create(String[] names, int[] colours) {
        Setting[] styles = new Setting[names.length];
        for (int i = 0; i < names.length; i++) {
            styles[i] = new Setting(names[i], colours[i], -1);
        }
        return styles;
    }

    public static Setting[] getBoardStyles() {
        return boardStyles;
    }

    public static Setting[] getBackgroundStyles() {
        return backgroundStyles;
    }

    public static void setNobleSet() {
        for (int i = 0; i < boardStyles.length; i++) {
            boardStyles[i].reset();
        }
        for (int i = 0; i < backgroundStyles.length; i++) {
            backgroundStyles[i].reset();
        }
    }

    /**
     * The contrast arrays match the name arrays in length, 11 and 5, so every index is in range.
     */
    public static void setContrastSet() {
        for (int i = 0; i < boardStyles.length; i++) {
            boardStyles[i].value = CONTRAST_BOARD[i];
        }
        for (int i = 0; i < backgroundStyles.length; i++) {
            backgroundStyles[i].value = CONTRAST_BACKGROUND[i];
        }
    }
}
