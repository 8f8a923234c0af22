package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class SudokuBoard {
	private static final int[][] NO_COMBINATIONS = new int[0][0];

	private static final int CODE_MODULUS = Integer.MAX_VALUE;

	// digits of the base 36 notation used for the puzzle code
	public static final char[] ALPHABET = { '0',// 0
		'1', '2', '3', '4', '5', '6', '7', '8', '9',// 1-9
		'a', 'b', 'c', 'd', 'e', 'f', 'g',// 10 11 12 13 14 15 16
		'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'// 17-35
	};

	private static String encodeBase36(long k) {
		int w = ALPHABET.length;
		// The value is folded into 1..2147483646 first, so a code of zero or a negative code comes
		// out as "1", never as "0" or with a sign.
		int x = positiveModulo(k);

		char[] s = new char[10];

		int charPos = s.length - 1;
		// work with the negative value, filling digits from the right
		x = -x;
		// Digits fill from the right of a 10 char buffer; charPos > 0 stops the loop so the last
		// digit still has a slot, and a value needing more than 10 base 36 digits would lose its
		// leading digits.
		while (x <= -w && charPos > 0) {
			// x is never positive here, so x % w lies in -(w-1)..0 and negating it gives a valid
			// digit index; working in negatives avoids overflow at the bottom of the int range.
			s[charPos--] = ALPHABET[-(x % w)];
			x = x / w;
		}
		s[charPos] = ALPHABET[-x];
		return new String(s, charPos, s.length - charPos);
	}

	private static int decodeBase36(String text) {
		int w = ALPHABET.length;
		int x = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// A character outside the alphabet, including an uppercase letter, counts as digit 0
			// and is not rejected.
			int k = charIndex(c);
			// No overflow check: seven or more base 36 digits can wrap the int. parseCode only
			// lets through strings of up to 6 characters, and 36^6 - 1 = 2176782335 is still above
			// the int range, so "zzzzzz" wraps to a negative code.
			x = x * w + k;
		}
		return x;
	}

	private static int charIndex(char c) {
		for (int i = 0; i < ALPHABET.length; i++) {
			if (ALPHABET[i] == c)
				return i;
		}
		return 0;
	}

	public static final int positiveModulo(long val) {
		// Any val that leaves a remainder of zero or less, including 0, all negatives and exact
		// multiples of 2147483647, maps to 1, so the result is always at least 1.
		long x = (val % CODE_MODULUS);
		if (x > 0) {
			return (int) x;
		} else {
			return 1;
		}
	}

	// -------------------------------------------------------------------

	private static int FULL_MASK_CACHE = 0; // all 9 candidates

	private final int[] size = new int[2];
	private byte[] values;
	private final byte[] solutions;
	private final int[][] clues; // clues for across and down, -1 for blocked
	private short[] candidates;
	private Vector groups = new Vector();

	public String label;
	public long elapsedMillis;
	public boolean complete;
	private boolean blocksAsClues; // input mode: blocks but the first and last are clues
	public int level = -1; // difficulty level
	public Latch latch = null; // hint checker or generator; its release stops the solver
	public int stepCount = 0; // number of steps taken
	public int code = 0; // puzzle code

	/** whether the solver found more than one solution for this puzzle */
	public boolean multipleSolutions;

	/**
	 * Parse/deserialize the board state from bytes
	 * 
	 * @param data
	 */
	public SudokuBoard(byte[] data) throws IOException {
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(bin);
		size[0] = in.readByte();
		size[1] = in.readByte();

		int L = cellCount();
		values = new byte[L];
		solutions = new byte[L];
		clues = new int[2][L];
		candidates = new short[L];

		// Row 0 and column 0 are blocked before the body is read because the stream holds cells
		// only from 1 up.
		blockOutsideBorder();
		for (int r = 1; r < getSize(0); r++) {
			for (int c = 1; c < getSize(1); c++) {
				int pos = indexOf(r, c);
				byte val = in.readByte();
				if (val != -1) {
					// This reverses the solution * 10 + digit packing used by toBytes.
					int curDigit = val % 10;// current digit
					int solution = val / 10;// digit of solution
					solutions[pos] = (byte) solution;
					values[pos] = (byte) curDigit;
				} else {
					setBlocked(pos);
				}
			}
		}
		// Clues are not stored; they are worked out again from the solution digits, so the
		// solutions must be read in before this step.
		fillAllMissingClues();

		// read candidates
		for (;;) {
			short pos = in.readShort();
			if (pos != -1) {
				// A position outside the board here throws ArrayIndexOutOfBoundsException.
				this.candidates[pos] = in.readShort(); // for candidate memo
			} else {
				break;
			}
		}

		// read attributes
		elapsedMillis = in.readInt() * 1000L;// time elapsed
		label = in.readUTF();// label
		level = in.readByte();// level code
		stepCount = in.readInt();// step count
		code = in.readInt();// puzzle code
		multipleSolutions = in.readBoolean();
	}

	/**
	 * Imports a board from the traditional representation. The second string
	 * holds the puzzle code in base 36.
	 * 
	 * @param initialDigits
	 */
	public SudokuBoard(int rowCount, int colCount, String initialDigits, String codeString) {
		this(rowCount, colCount);
		// The string covers only the inner area, e.g. a 10x10 board takes 9 * 9 = 81 characters in
		// row order.
		int expectedDigits = (rowCount - 1) * (colCount - 1);
		if (initialDigits.length() != expectedDigits)
			throw new IllegalArgumentException("invalid definition string len "
					+ initialDigits.length() + "!=" + expectedDigits);

		int s = 0;
		for (int r = 1; r < rowCount; r++) {
			for (int c = 1; c < colCount; c++) {
				int pos = indexOf(r, c);
				char ch = initialDigits.charAt(s++);
				// Any character other than 1..9, such as '.', makes a blocked cell. This matches
				// the '.' that digitString writes.
				if (ch >= '1' && ch <= '9') {
					int digit = ch - '0';
					setSolution(pos, digit);
				} else {
					setBlocked(pos);
				}
			}
		}
		// Clues come from the solution digits just set, so this step has to follow the loop.
		fillAllMissingClues();
		parseCode(codeString);
	}

	/**
	 * fill illegal area into blocks
	 */
	private void blockOutsideBorder() {
		// block up column 0
		for (int i = 0; i < getSize(0); i++) {
			setBlocked(indexOf(i, 0));
		}
		// block up row 0
		for (int i = 0; i < getSize(1); i++) {
			setBlocked(indexOf(0, i));
		}
	}

	/**
	 * Construct
	 * 
	 * @param rows
	 * @param cols
	 */
	public SudokuBoard(int rows, int cols) {
		if (rows <= 0 || cols <= 0) {
			throw new IllegalArgumentException("Invalid grid size: " + rows + "x" + cols);
		}

		size[0] = rows;
		size[1] = cols;

		int L = cellCount();
		values = new byte[L];
		solutions = new byte[L];
		clues = new int[2][L];
		candidates = new short[L];
		blockOutsideBorder();
		clearCandidates();

		// The label is written as columns x rows, the reverse of the order the arguments take.
		label = cols + "x" + rows;
	}

	/**
	 * Construct
	 * 
	 * @param config
	 *            arrangement of blocked cells
	 * @param latch
	 *            hint checker or generator, or null
	 */
	public SudokuBoard(Grid config, Latch latch) {
		// Grid width is passed as rows and height as columns, so size[0] gets the width.
		this(config.width, config.height);
		this.latch = latch;
		applySpec(config);
	}

	public SudokuBoard(SudokuBoard core) {
		size[0] = core.size[0];
		size[1] = core.size[1];

		values = new byte[core.values.length];
		for (int i = 0; i < core.values.length; i++) {
			values[i] = core.values[i];
		}
		solutions = new byte[core.solutions.length];
		for (int i = 0; i < core.solutions.length; i++) {
			solutions[i] = core.solutions[i];
		}
		clues = new int[2][];
		clues[0] = new int[core.clues[0].length];
		// These loops run to the length of solutions; every array was sized by cellCount, so the
		// lengths match.
		for (int i = 0; i < core.solutions.length; i++) {
			clues[0][i] = core.clues[0][i];
		}
		clues[1] = new int[core.clues[1].length];
		for (int i = 0; i < core.solutions.length; i++) {
			clues[1][i] = core.clues[1][i];
		}
		candidates = new short[core.candidates.length];
		for (int i = 0; i < core.solutions.length; i++) {
			candidates[i] = core.candidates[i];
		}
		groups = new Vector();
		Enumeration en = core.groups.elements();
		while (en.hasMoreElements()) {
			// Each group is copied so that changing the copy's group sums leaves the source board
			// untouched.
			KakuroSum src = (KakuroSum) en.nextElement();
			groups.addElement(new KakuroSum(src));
		}

		latch = core.latch;
		label = core.getLabel();
		stepCount = core.stepCount;
		code = core.code;
		multipleSolutions = core.multipleSolutions;
	}

	/**
	 * Total of how many cells is on grid
	 * 
	 * @return
	 */
	public final int cellCount() {
		return size[0] * size[1];
	}

	/**
	 * Sets all pencil marks to the full set of digits
	 */
	public final void fillCandidates() {
		int fullMask = fullCandidateMask();
		for (int i = 0; i < candidates.length; i++) {
			candidates[i] = (short) fullMask;
		}
	}

	/**
	 * Reset the pencil marks
	 */
	private void clearCandidates() {
		for (int i = 0; i < candidates.length; i++) {
			candidates[i] = 0;
		}
	}

	/**
	 * 
	 * @param row
	 *            >=0
	 * @param col
	 *            >=0
	 * @return index position
	 */
	public final int indexOf(int row, int col) {
		return row * size[1] + col;
	}

	/**
	 * 
	 * @param pos
	 * @return
	 */
	public final boolean isGiven(int pos) {
		return this.getValue(pos) > 0;
	}

	public final boolean isAllGiven() {
		for (int p = 0; p < cellCount(); p++) {
			if (!isOpenCell(p)) {
				continue;
			}
			if (!isGiven(p)) {
				return false;
			}
		}
		return true;
	}

	public final int percentGiven() {
		int total = 0;
		int givenCount = 0;
		for (int p = 0; p < cellCount(); p++) {
			if (!isOpenCell(p)) {
				continue;
			}
			if (isGiven(p)) {
				givenCount++;
			}
			total++;
		}
		// Divides by the number of open cells, so a board with no open cells throws
		// ArithmeticException.
		return (givenCount * 100) / total;
	}

	/**
	 * Marks a cell as blocked and clears its digits
	 * 
	 * @param pos
	 *            index of blocked node
	 */
	public final void setBlocked(int pos) {
		clues[0][pos] = -1;
		clues[1][pos] = -1;
		values[pos] = 0;
		solutions[pos] = 0;
	}

	/**
	 * Marks a cell as an open digit cell and clears its digits
	 * 
	 * @param pos
	 *            index of node to open
	 */
	public final void setOpen(int pos) {
		clues[0][pos] = 0;
		clues[1][pos] = 0;
		values[pos] = 0;
		solutions[pos] = 0;
	}

	public final String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append(renderGrid(false));
		buff.append("\nSolution\n");
		buff.append(renderGrid(true));

		// pattern string
		buff.append("\n(").append(getSize(0)).append(",").append(getSize(1)).append(",").append(
				digitString()).append(")");
		buff.append("\nElapsed Time: ").append(elapsedMillis);
		return buff.toString();
	}

	/**
	 * Formats the puzzle into text.
	 * 
	 * @param isSolutionMode
	 * @return full multi-line representation of the current state of the puzzle
	 * @see SudokuBoard#isOpenCell(int)
	 */
	private String renderGrid(boolean isSolutionMode) {
		StringBuffer buff = new StringBuffer();
		for (int y = 0; y < size[0]; y++) {
			for (int x = 0; x < size[1]; x++) {
				int i = indexOf(y, x);
				if (isOpenCell(i)) {
					if (isSolutionMode) {
						buff.append("    ").append(getSolution(i));
						buff.append("    ");
					} else {
						if (!isGiven(i)) {
							buff.append(candidateText(i));
						} else {
							buff.append("    ").append(getValue(i));
							buff.append("    ");
						}
					}
				} else {
					// vertical clue
					if (hasClue(1, i)) {
						buff.append(" ");
						int c = getClue(1, i);
						if (c < 10) {
							buff.append(" ");
						}
						buff.append(c);
						buff.append(" ");
					} else {
						buff.append("    ");
					}

					// down
					buff.append("\\");

					// horizontal clue
					if (hasClue(0, i)) {
						buff.append(" ");
						int c = getClue(0, i);
						if (c < 10) {
							buff.append(" ");
						}
						buff.append(c);
						buff.append(" ");
					} else {
						buff.append("    ");
					}
				}
				buff.append("|");
			}
			buff.append("\n");
		}
		return buff.toString();
	}

	/**
	 * Convert digits to string
	 * 
	 * @return
	 */
	private String digitString() {
		StringBuffer buffer = new StringBuffer();
		for (int y = 1; y < size[0]; y++) {
			for (int x = 1; x < size[1]; x++) {
				int i = indexOf(y, x);
				if (isOpenCell(i)) {
					int digit = getSolution(i);
					buffer.append(digit);
				} else {
					buffer.append(".");
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Determines if there is a clue at this position
	 * 
	 * @param dir
	 *            0 is across, 1 is down
	 * @param pos
	 *            index of block
	 * @return
	 */
	public final boolean hasClue(int dir, int pos) {
		if (blocksAsClues) {
			// a -1 entry away from the first and last cell counts as a clue
			if (pos != 0 && pos != cellCount() - 1 && clues[dir][pos] == -1) {
				return true;
			}
		}
		// A clue of 0 counts as no clue.
		return (clues[dir][pos] > 0);
	}

	private String candidateText(int pos) {
		return KakuroSum.toDigitString(candidates[pos]);
	}

	/**
	 * Finds the index of the node left of the specified index
	 * 
	 * @param pos
	 * @return index of the adjacent node to the left, or -1 if at the left
	 *         boundry
	 */
	private final int leftOf(int pos) {
		if (pos % size[1] == 0) {
			return -1;
		}
		return pos - 1;
	}

	/**
	 * Finds the index of the node above the specified index
	 * 
	 * @param pos
	 * @return index of the adjacent node above, or -1 if at the top boundry
	 */
	private final int upOf(int pos) {
		if (pos < size[1]) {
			return -1;
		}
		return pos - size[1];
	}

	/**
	 * Finds the index of the node below the specified index
	 * 
	 * @param pos
	 * @return index of the adjacent node below, or -1 if at the lower boundry
	 */
	private final int downOf(int pos) {
		if (pos + size[1] >= cellCount()) {
			return -1;
		}
		return pos + size[1];
	}

	/**
	 * Finds the index of the node to the right of the specified index
	 * 
	 * @param pos
	 * @return index of the adjacent node to the right, or -1 if at the right
	 *         boundry
	 */
	private final int rightOf(int pos) {
		if ((pos + 1) % size[1] == 0) {
			return -1;
		}
		return pos + 1;
	}

	/**
	 * Scans through all the nodes and gets the horizontal and vertical groups
	 * from each node.
	 */
	public final void createGroups(int offs) {
		for (int i = 0; i < cellCount(); i++) {
			// offs turns the scan into a rotation, so groups are appended starting from cell offs
			// and wrapping around. The order of the groups Vector depends on it.
			int pos = (i + offs) % cellCount();
			if (!isOpenCell(pos)) {
				buildGroup(1, pos, true);// down
				buildGroup(0, pos, true);// across
			}
		}
	}

	/**
	 * Get group in the direction. dir=0 means horizontal group, dir=1 means
	 * vertical group
	 */
	private KakuroSum buildGroup(int dir, int pos, boolean createFlag) {
		int sum = getClue(dir, pos);
		int[] targets = this.runCells(dir, pos);
		if (targets.length == 0) {
			return null;
		} else {
			if (createFlag) {
				// A run holding only one cell still makes a group; only a blocked cell with no
				// open cell after it is skipped.
				KakuroSum group = new KakuroSum(sum, targets, dir == 0);
				groups.addElement(group);
				return group;
			} else {
				KakuroSum group = this.findMatchingGroup(pos, dir);
				if (group != null) {
					// Only the sum is updated; the cells of the existing group stay as they were.
					group.value = sum;
				}
				return group;
			}
		}
	}

	public final KakuroSum findMatchingGroup(int pos, int dir) {
		int[] targets = runCells(dir, pos);
		KakuroSum match = null;
		Enumeration en = this.getGroups().elements();
		while (en.hasMoreElements()) {
			KakuroSum group2 = (KakuroSum) en.nextElement();
			if (group2.matches(targets, dir == 0)) {
				match = group2;
				break;
			}
		}
		return match;
	}

	/**
	 * Find list of digit cells to a block in a horizontal or vertical
	 * direction.
	 * 
	 * @param dir
	 *            0 for horizontal group, 1 for vertical group
	 * @param pos
	 *            block index
	 * @return array of digit cell ID
	 */
	public final int[] runCells(int dir, int pos) {
		// count number of digit cells
		int n = 0;
		int cur = (dir == 0) ? rightOf(pos) : downOf(pos);
		while (cur >= 0 && isOpenCell(cur)) {
			n++;
			cur = (dir == 0) ? rightOf(cur) : downOf(cur);
		}

		// get their id
		int[] targets = new int[n];
		cur = (dir == 0) ? rightOf(pos) : downOf(pos);
		n = 0;
		while (cur >= 0 && isOpenCell(cur)) {
			targets[n++] = cur;
			cur = (dir == 0) ? rightOf(cur) : downOf(cur);
		}
		return targets;
	}

	/**
	 * Recreate the collection of groups from scratch.
	 * <p>
	 * Must be called after the puzzle structure is initialized or modified.
	 */
	public final void rebuildGroups() {
		getGroups().removeAllElements();
		createGroups(0);
	}

	/**
	 * Gets the collection of groups in the puzzle.
	 * 
	 * @return Vector of groups this board is composed of
	 */
	public final Vector getGroups() {
		if (groups == null) {
			groups = new Vector();
		}
		return groups;
	}

	// ------------------------------------------------------------------

	/**
	 * Returns the groups in a new list, ordered by the number of empty cells,
	 * fewest first.
	 * 
	 * @return new list of groups
	 */
	public final Vector sortedGroups() {
		Vector dest = new Vector();
		int[] bucketEnd = new int[10];
		Enumeration en = getGroups().elements();
		while (en.hasMoreElements()) {
			KakuroSum group = (KakuroSum) en.nextElement();
			int k = group.countEmpty(this);
			// bucketEnd[k] is where the block of groups with k empty cells ends. Inserting there
			// and moving every later limit up by one keeps the list sorted by k, and groups with
			// the same count keep their original order. k has to be in 0..9.
			dest.insertElementAt(group, bucketEnd[k]);
			// propagate lower limits up
			for (int i = k + 1; i <= 9; i++) {
				bucketEnd[i]++;
			}
		}
		return dest;
	}

	public final short getCandidates(int pos) {
		return candidates[pos];
	}

	private void setCandidates(int pos, short candidates) {
		this.candidates[pos] = candidates;
		if (isRecording() && !isGiven(pos)) {
			((HintChecker) latch).checkHints(pos, candidates);
		}
	}

	/**
	 * Narrows the pencil marks of a cell to the digits of the given mask
	 * 
	 * @param pos
	 *            index of the node to update
	 * @param mask
	 *            digits that may stay
	 * @return 1 if the pencil marks changed, 0 if no change, -1 if no marks
	 *         are left
	 */
	public final int restrictCandidates(int pos, int mask) {
		short prev = candidates[pos];
		int next = KakuroSum.intersect(candidates[pos], mask);
		candidates[pos] = (short) next;
		boolean changed = (prev != next);
		if (changed) {
			if (next == 0) {
				return -1;// no candidates, conflict
			}

			if (isRecording() && !isGiven(pos)) {
				((HintChecker) latch).checkHints(pos, next);
			}
			return 1;// has candidates, just changed
		}
		return 0;// no changes
	}

	public final int firstCandidate(int pos) {
		for (int i = 1; i <= 9; i++) {
			if (KakuroSum.hasDigit(candidates[pos], i)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Removes a digit from the pencil marks
	 * 
	 * @param digit
	 *            value between 1-maxDigit that should be removed
	 * @param pos
	 *            index of the node to update
	 * @return -1 if digit will make cell empty, 1 if it is successfully changed, 0 if no
	 *         change
	 */
	public final int removeCandidate(int digit, int pos) {
		short prev = candidates[pos];
		int next = KakuroSum.withoutDigit(candidates[pos], digit);
		candidates[pos] = (short) next;
		boolean changed = (prev != next);
		if (changed) {
			if (next == 0) {
				return -1;// no candidates, conflict
			}

			if (isRecording() && !isGiven(pos)) {
				((HintChecker) latch).checkHints(pos, next);
			}
			return 1;// has candidates, just changed
		}
		return 0;// no changes
	}

	/**
	 * Set a digit value into a cell and reduce its candidate memo to that
	 * digit. Return flag means whether the change is effected or not (whether
	 * digit or candidates has been changed).
	 * 
	 * 
	 * @param pos
	 * @param digit
	 * @return -1 if the specified digit cannot be used at the cell, 0 if the specified
	 *         digit is already the value, or 1 if the value is changed.
	 */
	public final int setDigit(int pos, int digit) {
		if (!canSetDigit(pos, digit)) {
			return -1;
		}
		byte prevDigit = getValue(pos);
		setValue(pos, digit);
		short prevMemo = getCandidates(pos);
		short nextMemo = (short) KakuroSum.withDigit(0, digit);
		setCandidates(pos, nextMemo);
		return (prevDigit == digit && prevMemo == nextMemo) ? 0 : 1;
	}

	// ------------------------------------------------------------------

	/**
	 * Configures this puzzle from a grid explicitly defining block
	 * placements.
	 * 
	 * @param spec
	 *            grid layout
	 */
	private void applySpec(Grid spec) {
		for (int i = 0; i < getSize(0); i++) {
			for (int j = 0; j < getSize(1); j++) {
				if (spec.isBlocked(i, j)) {
					setBlocked(indexOf(i, j));
				}
			}
		}
	}

	/**
	 * Resets all nodes that have a digit set.
	 */
	private void clearAllValues() {
		for (int i = 0; i < cellCount(); i++) {
			if (isOpenCell(i)) {
				clearValue(i);
			}
		}
	}

	/**
	 * Clears the solution digit of all open cells.
	 */
	private void clearAllSolutions() {
		for (int i = 0; i < cellCount(); i++) {
			if (isOpenCell(i)) {
				clearSolution(i);
			}
		}
	}

	/**
	 * Import correct digits into the cell's solution field.
	 * 
	 * @param ref
	 */
	public final void copySolutions(SudokuBoard ref) {
		if (ref != null) {
			for (int i = 0; i < cellCount(); i++) {
				// The other board's current values become this board's solutions. For a blocked
				// cell getValue gives -1, so -1 ends up in solutions there.
				this.solutions[i] = ref.getValue(i);
			}
			this.multipleSolutions = ref.hasMultipleSolutions();
		}
	}

	/**
	 * Resets the digit at a node, if present.
	 * 
	 * @param pos
	 *            index of the node to clear
	 */
	public final void clearValue(int pos) {
		if (isOpenCell(pos)) {
			values[pos] = 0;
		}
	}

	private void clearSolution(int pos) {
		if (isOpenCell(pos)) {
			solutions[pos] = 0;
		}
	}

	/**
	 * Sum up all digits in a run
	 * 
	 * @param dir
	 *            direction to search in
	 * @param pos
	 *            index of the block starting the run
	 * @return total of digit values
	 */
	private int sumValues(int dir, int pos) {
		int total = 0;
		int cur = (dir == 0) ? rightOf(pos) : downOf(pos);
		// The loop test is cur > 0 instead of >= 0. Cell 0 is always blocked, so this behaves the
		// same as runCells.
		while (cur > 0 && isOpenCell(cur)) {
			total += getValue(cur);
			cur = (dir == 0) ? rightOf(cur) : downOf(cur);
		}
		return total;
	}

	/**
	 * 
	 * @param dir
	 * @param pos
	 * @return true for cells in the direction are filled.
	 */
	private boolean allFilledInDirection(int dir, int pos) {
		int cur = (dir == 0) ? rightOf(pos) : downOf(pos);
		while (cur > 0 && isOpenCell(cur)) {
			byte value = getValue(cur);
			if (value <= 0) {
				return false;
			}
			cur = (dir == 0) ? rightOf(cur) : downOf(cur);
		}
		return true;
	}

	/**
	 * 
	 * @param dir
	 * @param pos
	 * @return true for the cells in the direction has duplicated digits
	 */
	private boolean hasDuplicateDigit(int dir, int pos) {
		boolean[] bits = new boolean[9];
		int cur = (dir == 0) ? rightOf(pos) : downOf(pos);
		while (cur > 0 && isOpenCell(cur)) {
			// Only called once every cell in the run is filled, so each value is 1..9; an empty
			// cell would give index -1.
			if (bits[getValue(cur) - 1]) {
				return true;
			} else {
				bits[getValue(cur) - 1] = true;
			}
			cur = (dir == 0) ? rightOf(cur) : downOf(cur);
		}
		return false;
	}

	/**
	 * Gets the correct digit for the cell
	 * 
	 * @param pos
	 * @return correct digit for the cell
	 */
	public final int getSolution(int pos) {
		if (!isOpenCell(pos)) {
			return -1;
		}
		return solutions[pos];
	}

	/**
	 * Gets the digit at a node
	 * 
	 * @param pos
	 *            index of the node to read
	 * @return digit at the specified location, or 0 if no digit
	 */
	public final byte getValue(int pos) {
		if (!isOpenCell(pos)) {
			return -1;
		}
		return values[pos];
	}

	public final int findClueBlock(int dir, int pos) {
		// From an open cell this walks back to the first cell that is not open, which is the block
		// holding the run's clue, or returns -1 when the edge is reached first.
		if (isOpenCell(pos) || hasClue(dir, pos)) {
			if (hasClue(dir, pos)) {
				return pos;
			}
			int prev = (dir == 0) ? leftOf(pos) : upOf(pos);
			while (prev >= 0 && isOpenCell(prev)) {
				prev = (dir == 0) ? leftOf(prev) : upOf(prev);
			}
			return prev;
		} else {
			return -1;
		}
	}

	/**
	 * Compute remaining clue
	 * 
	 * @param dir
	 * @param pos
	 * @return remaining clue the cells in the region
	 */
	public final int remainingClue(int dir, int pos) {
		return getClue(dir, pos) - sumValues(dir, pos);
	}

	private int countRunLength(int dir, int pos) {
		if (isOpenCell(pos) || (hasClue(dir, pos))) {
			int start = findClueBlock(dir, pos);
			if (start < 0) {
				return -1;
			}
			int cur = (dir == 0) ? rightOf(start) : downOf(start);
			int len = 0;
			while (cur > 0 && isOpenCell(cur)) {
				len++;
				cur = (dir == 0) ? rightOf(cur) : downOf(cur);
			}
			return len;
		} else {
			return -1;
		}
	}

	public final int runStatus(int dir, int pos) {
		int end = findClueBlock(dir, pos);
		if (end < 0 || !hasClue(dir, end)) {
			return -1;
		} else if (!allFilledInDirection(dir, end)) {
			return 1;
		} else {
			// Returns -1 when there is no clued block, 1 while cells are empty, 2 on a duplicate
			// or wrong sum, and 0 when the run is solved.
			return (hasDuplicateDigit(dir, end) || sumValues(dir, end) != getClue(dir, end)) ? 2
					: 0;
		}
	}

	/**
	 * Gets the clue.
	 * 
	 * @param dir
	 *            0 for horizontal clue run, 1 for vertical clue run
	 * @param pos
	 *            block index
	 * @return The clue, 0 if the clue is not set, -1 if the block has no clue.
	 */
	public final int getClue(int dir, int pos) {
		if (!hasAnyClue(pos)) {
			return -1;
		}
		// A block that holds a clue in only one direction gives 0 for the other direction, not -1.
		if (clues[dir][pos] <= 0) {
			return 0;
		}
		return (clues[dir][pos]);
	}

	/**
	 * Gets the size of the bounding box of this puzzle
	 * 
	 * @param dir
	 *            0 for rows, 1 for columns
	 * @return number of rows or columns in this grid
	 */
	public final int getSize(int dir) {
		return size[dir];
	}

	/**
	 * Checks whether there is any clue at a block.
	 * 
	 * @param pos
	 *            block index
	 * @return whether there is a clue at a block.
	 */
	public final boolean hasAnyClue(int pos) {
		if ((!hasClue(1, pos) && !hasClue(0, pos))) {
			return false;
		}
		return true;
	}

	/**
	 * Tests if a given digit can be used in a specific cell.
	 * 
	 * @param pos
	 *            index of the cell to check
	 * @param digit
	 *            digit to look up in the pencil marks at pos
	 * @return true if the digit can be set
	 */
	public final boolean canSetDigit(int pos, int digit) {
		if (!isOpenCell(pos)) {
			return false;
		}
		return KakuroSum.hasDigit(getCandidates(pos), digit);
	}

	/**
	 * Determines whether a cell is a blocked cell without clues
	 * 
	 * @param pos
	 *            node position
	 * @return true if the cell is blocked
	 * @see SudokuBoard#setBlocked(int)
	 */
	public final boolean isBlocked(int pos) {
		if (!blocksAsClues || pos == 0 || pos == cellCount() - 1) {
			if (clues[0][pos] == -1 && clues[1][pos] == -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resets the digits on a puzzle
	 */
	public final void reset() {
		clearAllValues();
		clearCandidates();
		elapsedMillis = 0;
		complete = false;
		level = -1;
		stepCount = 0;
	}

	/**
	 * Sets the digit at the specified position without any checks.
	 * 
	 * @param pos
	 *            index of node to set
	 * @param digit
	 *            number to place at the node
	 */
	public final void setValue(int pos, int digit) {
		values[pos] = (byte) digit;
	}

	private void setSolution(int pos, int solution) {
		solutions[pos] = (byte) solution;
	}

	private void applyCandidateOp(int pos, int digit, boolean add) {
		if (add){
			candidates[pos] = (short) KakuroSum.withDigit(candidates[pos], digit);
		}else{
			candidates[pos] = (short) KakuroSum.withoutDigit(candidates[pos], digit);
		}
		if (isRecording() && !isGiven(pos)) {
			((HintChecker) latch).checkHints(pos, candidates[pos]);
		}
	}

	/**
	 * Marks or erases a digit to or from the pencil marks of a node.
	 * 
	 * @param pos
	 *            index of node to modify pencil mark
	 */
	public final void toggleDigit(int pos, int digit) {
		// The digit is added when it is not already a pencil mark and removed when it is, so
		// calling this twice gives back the original marks.
		applyCandidateOp(pos, digit, !canSetDigit(pos, digit));
	}

	/**
	 * Determines whether a cell is an open digit cell, i.e. has no clue and
	 * is not blocked.
	 * 
	 * @param pos
	 *            index of node to check
	 * @return true if a digit can stay in the block
	 */
	public final boolean isOpenCell(int pos) {
		return clues[0][pos] == 0 && clues[1][pos] == 0;
	}

	/**
	 * Sets a clue for this node, horizontally or vertically
	 * 
	 * @param dir
	 *            direction, where 0 is horizontal and 1 is vertical
	 * @param pos
	 *            index of the node
	 * @param clue
	 *            clue value
	 */
	public final void setClue(int dir, int pos, int clue) {
		clues[dir][pos] = clue;
	}

	/**
	 * Finds whether a run has only one combination
	 * 
	 * @param dir
	 *            0 for horizontal run. 1 for vertical run
	 * @param pos
	 *            position of clue or cell in the run
	 * @return
	 */
	public final boolean hasSingleCombination(int dir, int pos) {
		if (!hasClue(dir, pos)) {
			if (isOpenCell(pos)) {
				// From an open cell this goes to the run's clue block. If findClueBlock returns -1,
				// hasClue is then called with -1, which goes out of range.
				return hasSingleCombination(dir, findClueBlock(dir, pos));
			} else {
				return false;
			}
		}
		int len = countRunLength(dir, pos);
		int[] combinations = KakuroSum.combinations(getClue(dir, pos), len);
		if (combinations.length == 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks whether all clues are satisfied
	 * 
	 * @return whether all clues are satisfied
	 */
	public final boolean allClueSatisfied() {
		for (int i = 0; i < cellCount(); i++) {
			if (isOpenCell(i)) {
				continue;
			}
			if (runStatus(0, i) > 0 || runStatus(1, i) > 0) {
				return false;
			}
		}
		return true;
	}

	public final int[] getCandidateDigits(int pos) {
		short candidates = getCandidates(pos);
		int count = KakuroSum.bitCount(candidates);
		if (count == 0) {
			return null;
		}
		int[] digits = new int[count];
		int i = 0;
		for (int bit = 0; bit < 9; bit++) {
			if (KakuroSum.hasBit(candidates, bit)) {
				digits[i++] = bit + 1;
			}
		}
		return digits;
	}

	public final int[][] getRunOptions(int dir, int pos) {
		if (!isOpenCell(pos)) {
			throw new IllegalArgumentException("no digit pos");
		}
		pos = findClueBlock(dir, pos);
		return getCombinations(dir, pos);
	}

	/**
	 * Get a list of number combinations available at the given position
	 * 
	 * @param dir
	 *            0 for horizontal run. 1 for vertical run
	 * @param pos
	 *            clue block index
	 * @return number combinations available at the given position
	 */
	public final int[][] getCombinations(int dir, int pos) {
		int sum = getClue(dir, pos);
		if (sum <= 0) {
			return NO_COMBINATIONS;
		} else {
			// Compute combinations that contain the digits already placed
			int[] cells = runCells(dir, pos);
			int neededMask = combineValues(cells);
			return filterCombinations(KakuroSum.combinations(sum, cells.length), neededMask);
		}
	}

	private int combineValues(int[] cells) {
		int neededMask = 0;
		for (int i = 0; i < cells.length; i++) {
			byte val = getValue(cells[i]);
			if (val > 0) {
				neededMask = KakuroSum.withDigit(neededMask, val);
			}
		}
		return neededMask;
	}

	private static int[][] filterCombinations(int[] combinations, int neededMask) {
		Vector all = new Vector();
		for (int i = 0; i < combinations.length; i++) {
			boolean match = true;
			for (int digit = 1; match && digit <= 9; digit++) {
				if (KakuroSum.hasDigit(neededMask, digit)) {
					if (KakuroSum.hasDigit(combinations[i], digit)) {
						// OK
					} else {
						// digit missing
						match = false;
					}
				}
			}
			if (match) {
				all.addElement(new Integer(combinations[i]));
			}
		}
		return toIntArrays(all);
	}

	private static int[][] toIntArrays(Vector all) {
		int[][] result = new int[all.size()][];
		for (int i = 0; i < all.size(); i++) {
			int comb = ((Integer) all.elementAt(i)).intValue();
			result[i] = KakuroSum.digitsOf(comb);
		}
		return result;
	}

	// ------------------------------------------------------------------

	/**
	 * Assumes board solution is properly set. Sets the clue of a block to the
	 * sum of the solution digits in its run.
	 * 
	 * @param dir
	 * @param pos
	 */
	private void fillMissingClue(int dir, int pos) {
		int count = 0;
		int total = 0;
		int cur = (dir == 0) ? rightOf(pos) : downOf(pos);
		while (cur > 0 && isOpenCell(cur)) {
			count++;
			total += getSolution(cur);
			cur = (dir == 0) ? rightOf(cur) : downOf(cur);
		}
		// Runs of a single cell, or runs with no solution digits, keep their current clue.
		if (count > 1 && total > 0) {
			setClue(dir, pos, total);
		}
	}

	private void fillAllMissingClues() {
		for (int pos = 0; pos < cellCount(); pos++) {
			if (!isOpenCell(pos)) {
				fillMissingClue(0, pos);
				fillMissingClue(1, pos);
			}
		}
	}

	/**
	 * Exports the puzzle as a byte string for persistence.
	 * 
	 * @return serialized puzzle state
	 */
	public final byte[] toBytes() throws IOException {
		ByteArrayOutputStream bin = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bin);

		out.writeByte(getSize(0));
		out.writeByte(getSize(1));
		// Only rows and columns from 1 up are written; row 0 and column 0 are always blocked and
		// are rebuilt by blockOutsideBorder when read back.
		for (int r = 1; r < getSize(0); r++) {
			for (int c = 1; c < getSize(1); c++) {
				int pos = indexOf(r, c);
				if (isOpenCell(pos)) {
					int curDigit = getValue(pos);
					int solution = getSolution(pos);
					// Each open cell is packed as solution * 10 + current digit, e.g. solution 7
					// with 3 entered gives 73; the constructor reading from bytes splits it again
					// with % 10 and / 10. With digits 0..9 the largest value, 99, still fits in a
					// signed byte, and -1 is kept for blocked cells.
					out.writeByte(solution * 10 + curDigit);
				} else {
					out.writeByte(-1);
				}
			}
		}

		// Writing pencil marks
		writeCandidates(out);

		// store attributes
		out.writeInt((int) (elapsedMillis / 1000));// time elapsed
		out.writeUTF(getLabel());// label
		out.writeByte(level);// level code

		out.writeInt(stepCount);// step count
		out.writeInt(code);// puzzle code
		out.writeBoolean(multipleSolutions);
		return bin.toByteArray();
	}

	/**
	 * Write Pencil marks field
	 * 
	 * @param out
	 * @throws IOException
	 */
	private void writeCandidates(DataOutputStream out) throws IOException {
		// Writing pencil marks
		for (int i = 0; i < cellCount(); i++) {
			if (isOpenCell(i)) {
				if (candidates[i] > 0) {
					out.writeShort(i);// digit cell
					out.writeShort(candidates[i]);// pencil marks
				}
			}
		}
		// Position -1 ends the candidate list. Cell indexes must stay under 32768 to fit in a
		// short, and only open cells with a positive mask are written.
		out.writeShort(-1);// end mark
	}

	public final long getElapsedMillis() {
		return elapsedMillis;
	}

	public final void setElapsedMillis(long elapsedMillis) {
		this.elapsedMillis = elapsedMillis;
	}

	public final String getLabel() {
		if (label == null) {
			label = "";
		}
		return label;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	public final boolean getComplete() {
		return complete;
	}

	public final void setComplete(boolean b) {
		complete = b;
	}

	/**
	 * Sets the level of difficulty that this puzzle will be difficult to solve.
	 * 
	 * @param level
	 *            difficulty level
	 */
	public final void setLevel(int level) {
		this.level = level;
	}

	public final int getLevel() {
		return level;
	}

	/**
	 * Answers false once the latch is released, which stops the solver; true with no latch.
	 */
	public final boolean isLatchHeld() {
		if (latch == null) {
			return true;
		}
		return latch.held;
	}

	public final GameScreen2 getGenerator() {
		if (latch instanceof GameScreen2) {
			return (GameScreen2) latch;
		}
		return null;
	}

	public final void setBlocksAsClues(boolean setting) {
		blocksAsClues = setting;
	}

	// ------------------------------------------------

	public final Deduction solve() {
		// Simple quick check here
		Deduction deduction = checkClueSums();
		if (deduction != null) {
			return deduction;
		}
		deduction = checkCluesInRuns();
		if (deduction != null) {
			return deduction;
		}

		deduction = validatePuzzle();
		if (deduction != null) {
			return deduction;
		}

		clearAllSolutions();
		SudokuBoard solved;
		try {
			// If the solver throws PuzzleException, the grid carried by the exception is used as
			// the result instead.
			solved = KakuroSolver.solveWith(this, 7);
		} catch (PuzzleException ex) {
			solved = ex.grid;
		}
		this.copySolutions(solved);

		int pos = -1;
		for (int i = 0; pos < 0 && i < this.cellCount(); i++) {
			if (this.isOpenCell(i)) {
				pos = i;
				break;
			}
		}
		if (pos < 0) {
			pos = 0;
		}
		// Result codes: -6 when no solution was found, 99 when there is more than one solution,
		// 1 otherwise. The negative codes from the earlier checks report which check failed.
		int kind = (solved == null) ? -6 : (solved.hasMultipleSolutions()) ? 99 : 1;
		// reset clears the player's entries and candidates, but the solutions just copied in are
		// kept.
		this.reset();
		return new Deduction((short) kind, pos, 0, 0);
	}

	private Deduction validatePuzzle() {
		Grid grid = new Grid(this);
		if (!grid.isConnected()) {
			int pos = -1;
			for (int i = 0; pos < 0 && i < cellCount(); i++) {
				if (isOpenCell(i)) {
					pos = i;
					break;
				}
			}
			if (pos < 0) {
				pos = 0;
			}
			return new Deduction((short) -1, pos, 0, 0);
		}
		return null;
	}

	private Deduction checkClueSums() {
		int sum[] = new int[2];
		for (int dir = 0; dir < 2; dir++) {
			for (int pos = 0; pos < cellCount(); pos++) {
				if (this.hasClue(dir, pos)) {
					int clue = this.getClue(dir, pos);
					sum[dir] += clue;
				}
			}
		}
		// Across and down clues each add up to the total of all solution digits, so when the two
		// totals differ the puzzle has no solution.
		if (sum[0] != sum[1]) {
			return new Deduction((short) -6, 0, 0, 0);
		}
		return null;
	}

	private Deduction checkCluesInRuns() {
		for (int pos = 0; pos < cellCount(); pos++) {
			if (this.hasAnyClue(pos)) {
				Deduction deduction = checkRunLength(pos, 0);
				if (deduction != null) {
					return deduction;
				}
				deduction = checkRunLength(pos, 1);
				if (deduction != null) {
					return deduction;
				}
				deduction = checkRunRange(pos, 0);
				if (deduction != null) {
					return deduction;
				}
				deduction = checkRunRange(pos, 1);
				if (deduction != null) {
					return deduction;
				}
			}
		}
		return null;
	}

	private Deduction checkRunLength(int pos, int dir) {
		if (this.getClue(dir, pos) > 0) {
			int runLen = countRunLength(dir, pos);
			if (runLen < 2) {
				return new Deduction((short) -2, pos, dir, 0);
			}
			if (runLen > 9) {
				return new Deduction((short) -3, pos, dir, 0);
			}
		}
		return null;
	}

	private Deduction checkRunRange(int pos, int dir) {
		int clue = this.getClue(dir, pos);
		int runLen = countRunLength(dir, pos);
		if (clue > 0) {
			int min = KakuroSum.sumUpTo(runLen);
			int max = KakuroSum.sumTopDigits(runLen);
			if (clue < min) {
				return new Deduction((short) -4, pos, dir, 0);
			}
			if (clue > max) {
				return new Deduction((short) -5, pos, dir, 0);
			}
		} else if (runLen > 0) {
			return new Deduction((short) -4, pos, dir, 0);
		}
		return null;
	}

	// ------------------------------------------------

	public final byte[] copyValues() {
		byte[] store = new byte[values.length];
		System.arraycopy(values, 0, store, 0, store.length);
		return store;
	}

	public final short[] copyCandidates() {
		short[] store = new short[candidates.length];
		System.arraycopy(candidates, 0, store, 0, store.length);
		return store;
	}

	/**
	 * The arrays are kept by reference with no copy, and their lengths must equal cellCount.
	 */
	public final void setState(byte[] values, short[] candidates) {
		this.values = values;
		this.candidates = candidates;
	}

	public final void recordStep() {
		if (!this.complete) {
			stepCount++;
		}
	}

	public final int getStepCount() {
		return stepCount;
	}

	public final void clearLatch() {
		latch = null;
	}

	public final void setCode(int currentCode) {
		code = currentCode;
	}

	public final String codeText() {
		if (code > 0) {
			return encodeBase36(code);
		} else {
			return null;
		}
	}

	private void parseCode(String codeText) {
		// A null code or one longer than 6 characters after trimming gives code 0, and codeText
		// then returns null for it.
		code = (codeText == null || codeText.trim().length() > 6) ? 0 : this.decodeBase36(codeText
				.trim());
	}

	/**
	 * Find a group instance with the other direction. Return first group
	 * encountered if the cell is included in the group.
	 * 
	 * @param pos
	 * @param horizontal
	 * @return
	 */
	public final KakuroSum findGroupContaining(int pos, boolean horizontal) {
		Enumeration en = this.getGroups().elements();
		while (en.hasMoreElements()) {
			KakuroSum group = (KakuroSum) en.nextElement();
			if (horizontal != group.horizontal) {
				if (group.containsCell(pos)) {
					return (group);
				}
			}
		}
		return null;
	}

	public final boolean hasMultipleSolutions() {
		return multipleSolutions;
	}

	public final void setMultipleSolutions(boolean multipleSolutions) {
		this.multipleSolutions = multipleSolutions;
	}

	/**
	 * Check whether the two linked groups satisfy the proper rule.
	 * 
	 * @param g1
	 *            , g2 group to be tested
	 * @return true if 1st and 2nd groups have correct links.
	 */
	public final boolean isLinkValid(KakuroSum g1, KakuroSum g2) {
		for (int j = 0; j < g1.positions.length; j++) {
			int pos = g1.positions[j];
			// given positions are skipped
			if (!this.isGiven(pos)) {
				// look for actual link...
				int next = (g1.horizontal) ? upOf(pos) : leftOf(pos);
				// Walks up from an across cell, or left from a down cell, until it reaches a cell
				// of g2. Crossing a cell that is not open before that makes the link invalid.
				while (next >= 0 && !g2.containsCell(next)) {
					if (!isOpenCell(next)) {
						return false;
					}
					next = (g1.horizontal) ? upOf(next) : leftOf(next);
				}
				if (next >= 0 && this.isGiven(next)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Check whether the given group in current grid state has any duplicate
	 * groups.
	 * 
	 * @param target
	 * @return
	 */
	public final boolean conflictsWithAny(KakuroSum target) {
		Enumeration en = getGroups().elements();
		while (en.hasMoreElements()) {
			KakuroSum group2 = (KakuroSum) en.nextElement();
			if (target.isDuplicate(group2, this)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check whether all groups satisfy the rules.
	 * 
	 * @return true if all groups are solved, false if NO
	 */
	public final boolean allGroupsValid() {
		Enumeration en = getGroups().elements();
		while (en.hasMoreElements()) {
			KakuroSum group = (KakuroSum) en.nextElement();
			if (!group.isSolved(this)) {
				return false;
			}
		}
		return true;
	}

	public final boolean isRecording() {
		return (latch instanceof HintChecker);
	}

	private static final int fullCandidateMask() {
		// Built once on first use. It is a shared static with no locking, but every thread
		// computes the same value.
		if (FULL_MASK_CACHE == 0) {
			for (int i = 1; i <= 9; i++) {
				FULL_MASK_CACHE = KakuroSum.withDigit(FULL_MASK_CACHE, i);
			}
		}
		return FULL_MASK_CACHE;
	}
}
