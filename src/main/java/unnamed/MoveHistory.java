/*
 * Keeps a ring buffer of up to 99 board edits for undo and redo: head is the next slot to write,
 * tail the oldest kept entry and mark the end of the redoable entries, with head == tail meaning
 * empty.
 */
package unnamed;

public final class MoveHistory {
    private short[] positions = new short[100];
    private byte[] kinds = new byte[100];
    private byte[] newValues = new byte[100];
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
            index = positions.length - 1;
        }

        return positions[index];
    }

    /**
     * Steps head back and applies the inverse edit: kind 0 clears the cell, a positive kind
     * restores it as a value, and a negative kind toggles digit -kind again. Returns the cell, or
     * -1 when empty.
     */
    public final int undo(SudokuBoard board) {
        if (head == tail) {
            return -1;
        }
        else {
            head--;
            if (head < 0) {
                head = positions.length - 1;
            }

            short pos = positions[head];
            byte kind;
            if ((kind = kinds[head]) == 0) {
                board.clearValue(pos);
            } else if (kind > 0) {
                board.setValue(pos, kind);
            } else {
                board.toggleDigit(pos, -kind);
            }

            return pos;
        }
    }

    /**
     * Replays the entry at head with its stored new value, or re-toggles the digit for a negative
     * kind, then advances head; nothing is redone once head reaches mark.
     */
    public final int redo(SudokuBoard board) {
        if (head == mark) {
            return -1;
        }

        short pos = positions[head];
        byte kind = kinds[head];
        byte newValue = newValues[head];
        if (kind < 0) {
            board.toggleDigit(pos, -kind);
        } else if (newValue == 0) {
            board.clearValue(pos);
        } else {
            board.setValue(pos, newValue);
        }
        head++;
        if (head >= positions.length) {
            head = 0;
        }

        return pos;
    }

    public final void push(int pos, int kind, int newValue) {
        positions[head] = (short) pos;
        kinds[head] = (byte) kind;
        newValues[head] = (byte) newValue;
        head++;
        if (head >= positions.length) {
            head = 0;
        }

        // A new edit discards any redo entries; when the ring wraps onto tail the oldest entry is
        // dropped, so starting from empty the 100th push moves tail from 0 to 1.
        mark = head;
        if (mark == tail) {
            tail = mark + 1;
            if (tail >= positions.length) {
                tail = 0;
            }
        }
    }

    public final void clear() {
        tail = head = mark = 0;
    }
}
