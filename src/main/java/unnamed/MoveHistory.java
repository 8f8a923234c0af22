package unnamed;

/**
 * Ring buffer of 100 moves: tail is the oldest undoable entry, head the next slot, and mark the
 * end of redo. Once full, the oldest move is overwritten.
 */
public final class MoveHistory {
    private short[] values = new short[100];
    private byte[] kinds = new byte[100];
    private byte[] extras = new byte[100];
    private int head = 0;
    private int tail = 0;
    private int mark = 0;

    public MoveHistory() {
    }

    public final int peek() {
        if (head == tail) {
            return -1;
        }

        int index;
        if ((index = head - 1) < 0) {
            index = values.length - 1;
        }

        return values[index];
    }

    public final int undo(SudokuBoard board) {
        if (head == tail) {
            return -1;
        }
        else {
            head--;
            if (head < 0) {
                head = values.length - 1;
            }

            short value = values[head];
            byte kind;
            // A kind of 0 clears the cell, a positive kind restores that value, and a negative
            // kind toggles digit -kind.
            if ((kind = kinds[head]) == 0) {
                board.clearValue(value);
            } else if (kind > 0) {
                board.setValue(value, kind);
            } else {
                board.toggleDigit(value, -kind);
            }

            return value;
        }
    }

    public final int redo(SudokuBoard board) {
        if (head == mark) {
            return -1;
        }

        short value = values[head];
        byte kind = kinds[head];
        byte extra = extras[head];
        if (kind < 0) {
            board.toggleDigit(value, -kind);
        } else if (extra == 0) {
            board.clearValue(value);
        } else {
            board.setValue(value, extra);
        }
        head++;
        if (head >= values.length) {
            head = 0;
        }

        return value;
    }

    public final void push(int value, int kind, int extra) {
        values[head] = (short) value;
        kinds[head] = (byte) kind;
        extras[head] = (byte) extra;
        head++;
        if (head >= values.length) {
            head = 0;
        }

        // Pushing a move drops all redo entries past it. When head reaches tail, tail moves on one
        // slot, losing the oldest move.
        mark = head;
        if (mark == tail) {
            tail = mark + 1;
            if (tail >= values.length) {
                tail = 0;
            }
        }
    }

    public final void clear() {
        tail = head = mark = 0;
    }
}
