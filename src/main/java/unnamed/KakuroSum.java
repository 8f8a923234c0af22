/*
 * Models one Kakuro run as a target value, the board positions of its cells and an orientation,
 * and applies constraint steps to a SudokuBoard. Digit sets are int masks with bit d-1 for digit
 * d, so 511 holds all nine. solve checks the remainder against what the open cells can hold, then
 * runs checkSingles and propagateDigits, and runs propagate only when few cells are open. These
 * steps report -1 for a contradiction, 1 for a change and 0 otherwise. Combination lists are built
 * once per (sum, count) in a static cache shared by every instance, and possibleSplits lists
 * feasible totals grouped by how many fillings reach them.
 */
package unnamed;

import java.util.Vector;

public final class KakuroSum {

	/**
	 * Shared zero-length result for runs with nothing to combine, so callers can loop over it
	 * without a null check.
	 */
	private static final int[] EMPTY = new int[0];
	/**
	 * Target total. A negative value marks the run invalid, and validate, propagate, isDuplicate
	 * and the filling step of trySubset then skip it.
	 */
	public int value;
	public final int[] positions;
	public final boolean horizontal;

	/**
	 * Indexed [sum - 1][count - 1], so only sums 1..45 and counts 1..9 fit. A slot holds the masks
	 * of every set of count distinct digits that add up to sum.
	 */
	private static final int[][][] combinationCache = new int[45][9][];

	/**
	 * A nine-cell run must hold each digit 1..9 once, so its value is forced to 45 whatever was
	 * passed in. An empty position array is rejected.
	 */
	public KakuroSum(final int _value, final int[] positions, final boolean horizontal) {
		int value = _value;
		if (positions.length == 9) {
			value = 45;
		}
		if (positions == null || positions.length == 0) {
			throw new IllegalArgumentException(
					"Invalid sum positions: value " + value + " type " + horizontal);
		}
		this.value = value;
		this.positions = positions;
		this.horizontal = horizontal;
	}

	/**
	 * Only orientation and the first cell are compared; the other positions play no part.
	 */
	public final boolean matches(final int[] sumPoss, final boolean horizontal) {
		return horizontal == this.horizontal && sumPoss[0] == this.positions[0];
	}

	/**
	 * The copy shares the positions array with that run, so value is the only field the two can
	 * hold separately.
	 */
	public KakuroSum(final KakuroSum that) {
		this.value = that.value;
		this.positions = that.positions;
		this.horizontal = that.horizontal;
	}

	/**
	 * Totals below 3 are returned as they stand. Otherwise the values of given cells are
	 * subtracted, e.g. value 17 with a given 8 leaves 9.
	 */
	private final int remainingSum(final SudokuBoard sb) {
		return value < 3 ? value : value - sumFilled(sb);
	}

	private final int sumFilled(final SudokuBoard sb) {
		int sum = 0;
		for (int i = 0; i < positions.length; i++) {
			final int pos = positions[i];
			if (sb.isGiven(pos)) {
				sum += sb.getValue(pos);
			}
		}
		return sum;
	}

	public final String toString() {
		final StringBuffer sb = new StringBuffer();
		sb.append("KakuroSum ").append(horizontal ? "ROW" : "COL");
		sb.append("\t").append(value).append("\t");
		for (int i = 0; i < positions.length; i++) {
			sb.append(positions[i]).append(",");
		}
		sb.append("\n");
		return sb.toString();
	}

	/**
	 * Returns the masks for the remainder spread over the open cells, or EMPTY when the run is
	 * full or the remainder is not positive.
	 */
	private final int[] openCombinations(final SudokuBoard sb) {
		if (isComplete(sb)) {
			return EMPTY;
		}
		final int sum = remainingSum(sb);
		final int emptyCount = countEmpty(sb);
		int[] combinations = EMPTY;
		if (sum > 0 && emptyCount != 0) {
			combinations = combinations(sum, emptyCount);
		}
		return combinations;
	}

	public final int countEmpty(final SudokuBoard sb) {
		return countEmptyIn(sb, positions);
	}

	private static final int countEmptyIn(final SudokuBoard sb, final int[] positions) {
		int emptyCount = 0;
		for (int i = 0; i < positions.length; i++) {
			if (!sb.isGiven(positions[i])) {
				emptyCount++;
			}
		}
		return emptyCount;
	}

	/**
	 * Returns -1 when the remainder cannot be reached. That covers a full run with a nonzero
	 * remainder, or a remainder outside the smallest and largest sums of that many distinct
	 * digits, e.g. 3 open cells need 6..24. A single open cell accepts any remainder from 1 to 9.
	 */
	private final int validate(final SudokuBoard sb) {
		if (isInvalid()) {
			return 0;
		}
		final int emptyCount = countEmpty(sb);
		final int sum = remainingSum(sb);
		if (emptyCount == 0 && sum != 0) {
			return -1;
		}
		if (emptyCount == 1 && sum >= 1 && sum <= 9) {
			return 0;
		}
		final int min = sumUpTo(emptyCount);
		final int max = sumTopDigits(emptyCount);
		if (sum < min || sum > max) {
			return -1;
		}
		return 0;
	}

	/**
	 * Masks use bit digit - 1: withDigit(0, 3) is 4, and withoutDigit clears that same bit.
	 */
	public static final int withDigit(final int mask, final int digit) {
		return mask | (1 << (digit - 1));
	}

	public static final int intersect(final int mask, final int mask2) {
		return mask & mask2;
	}

	public static final int withoutDigit(final int mask, final int digit) {
		return mask & ~(1 << (digit - 1));
	}

	public static final boolean hasDigit(final int mask, final int digit) {
		return hasBit(mask, digit - 1);
	}

	public static final boolean hasBit(final int mask, final int bit) {
		return (mask & (1 << bit)) != 0;
	}

	/**
	 * An empty list is not treated as a cache hit, so sums with no combinations are rebuilt on
	 * every call. Example: combinations(6, 3) yields only {1,2,3}, the single mask 7.
	 */
	public static final int[] combinations(final int sum, final int count) {
		int[] combinations = combinationCache[sum - 1][count - 1];
		if (combinations == null || combinations.length <= 0) {
			final Vector v = new Vector();
			fillCombinations(sum, count, 1, 0, v);
			combinations = toIntArray(v);
			combinationCache[sum - 1][count - 1] = combinations;
		}
		return combinations;
	}

	/**
	 * Picks digits in increasing order from minDigit, so each set is produced once. The loop stops
	 * once a digit would use up the whole remaining sum, because later cells still need at least
	 * 1. The last cell must take exactly what is left, which has to lie between minDigit and 9.
	 */
	private static final void fillCombinations(final int sum, final int count, final int minDigit, final int digits,
			final Vector v) {
		if (count == 1) {
			if (sum <= 9 && sum >= minDigit) {
				v.addElement(new Integer(withDigit(digits, sum)));
			}
			return;
		}
		for (int a = minDigit; a <= 9; a++) {
			if (sum - a <= 0) {
				break;
			}
			fillCombinations(sum - a, count - 1, a + 1, withDigit(digits, a), v);
		}
	}

	private static final int[] toIntArray(final Vector v) {
		final int[] values = new int[v.size()];
		for (int i = 0; i < v.size(); i++) {
			values[i] = ((Integer) v.elementAt(i)).intValue();
		}
		return values;
	}

	/**
	 * Nine characters, one per digit, with an underscore for each absent digit; mask 5 gives
	 * 1_3______.
	 */
	public static final String toDigitString(final int candidates) {
		final StringBuffer sb = new StringBuffer();
		for (int i = 1; i <= 9; i++) {
			if (hasDigit(candidates, i)) {
				sb.append(i);
			} else {
				sb.append("_");
			}
		}
		return sb.toString();
	}

	/**
	 * Digits in ascending order, in an array sized by bitCount.
	 */
	public static final int[] digitsOf(final int candidates) {
		final int[] a = new int[bitCount(candidates)];
		int k = 0;
		for (int i = 1; i <= 9; i++) {
			if (hasDigit(candidates, i)) {
				a[k++] = i;
			}
		}
		return a;
	}

	public final boolean containsCell(final int cellIndex) {
		for (int i = 0; i < positions.length; i++) {
			if (positions[i] == cellIndex) {
				return true;
			}
		}
		return false;
	}

	private static final int union(final int a, final int b) {
		return a | b;
	}

	/**
	 * Narrows each open cell to the digits solveDigits allows for it. The slots in digits follow
	 * the order of open cells in positions, so a separate counter k skips the given cells.
	 */
	private final int propagate(final SudokuBoard sb) {
		if (isInvalid()) {
			return 0;
		}
		final int[] digits = solveDigits(sb);
		if (digits == null) {
			return -1;
		}
		int k = 0;
		boolean aChanged = false;
		for (int i = 0; i < positions.length; i++) {
			final int pos = positions[i];
			if (sb.isGiven(pos)) {
				continue;
			}
			switch (sb.restrictCandidates(pos, digits[k++])) {
			case -1:
				return -1;
			case 1:
				aChanged = true;
				break;
			default:
				break;
			}
		}
		return aChanged ? 1 : 0;
	}

	/**
	 * Builds, for each open cell, the mask of digits it takes in some arrangement of a combination
	 * that fits every cell's candidates. Returns null when the open cells together offer fewer
	 * digits than there are cells, or exactly as many digits but with a sum other than the
	 * remainder. Example: remainder 4 in two cells allows only {1,3}; with candidates {1,2,3} and
	 * {3}, only the order 1,3 fits, giving {1} and {3}.
	 */
	private final int[] solveDigits(final SudokuBoard sb) {
		final int union = unionOpenMasks(sb);
		final int emptyCount = countEmpty(sb);
		final int requiredCount = bitCount(union);
		if (requiredCount < emptyCount) {
			return null;
		} else if (requiredCount == emptyCount) {
			int unionSum = 0;
			for (int digit = 1; digit <= 9; digit++) {
				if (hasDigit(union, digit)) {
					unionSum += digit;
				}
			}
			if (unionSum != remainingSum(sb)) {
				return null;
			}
		}
		final int[] cands = openCombinations(sb);
		final int[] digits = new int[emptyCount];
		for (int i = 0; i < cands.length; i++) {
			final int c = cands[i];
			// Skip combinations that need a digit no open cell can take.
			if (intersect(union, c) != c) {
				continue;
			}
			// When every slot already allows all of this combination's digits, filterCombos could
			// add nothing.
			if (allHaveDigit(digits, c)) {
				continue;
			}
			filterCombos(sb, digits, c);
		}
		return digits;
	}

	private static final boolean allHaveDigit(final int[] digits, final int digitMask) {
		for (int i = 0; i < digits.length; i++) {
			if (intersect(digits[i], digitMask) != digitMask) {
				return false;
			}
		}
		return true;
	}

	private final int unionOpenMasks(final SudokuBoard sb) {
		int union = 0;
		for (int i = 0; i < positions.length; i++) {
			final int pos = positions[i];
			if (sb.isGiven(pos)) {
				continue;
			}
			union = union(union, sb.getCandidates(pos));
		}
		return union;
	}

	/**
	 * For each ordering that Permutation yields, the indices in combo are mapped to actual digits.
	 * If the open cells accept those digits in that order, each digit is added to its slot.
	 */
	private final void filterCombos(final SudokuBoard sb, final int[] digits, final int digitMask) {
		final int[] d = digitsOf(digitMask);
		final Permutation p = new Permutation(bitCount(digitMask));
		while (p.hasNext()) {
			final int[] combo = p.next();
			final int[] cs = new int[combo.length];
			for (int i = 0; i < cs.length; i++) {
				cs[i] = d[combo[i]];
			}
			if (fitsWith(sb, cs)) {
				for (int i = 0; i < cs.length; i++) {
					digits[i] = withDigit(digits[i], cs[i]);
				}
			}
		}
	}

	/**
	 * Checks the k-th digit against the candidates of the k-th open cell, skipping given cells.
	 */
	private final boolean fitsWith(final SudokuBoard sb, final int[] cs) {
		int k = 0;
		for (int i = 0; i < this.positions.length; i++) {
			final int pos = this.positions[i];
			if (sb.isGiven(pos)) {
				continue;
			}
			final int n = cs[k++];
			if (hasDigit(sb.getCandidates(pos), n)) {
				continue;
			}
			return false;
		}
		return true;
	}

	private final boolean isComplete(final SudokuBoard sb) {
		return countEmpty(sb) == 0;
	}

	/**
	 * Smallest sum of count distinct digits, 1 + 2 + ... + count; e.g. 6 for three cells.
	 */
	public static final int sumUpTo(final int count) {
		int sum = 0;
		for (int i = 1; i <= count; i++) {
			sum += i;
		}
		return sum;
	}

	/**
	 * Largest sum of count distinct digits, e.g. 24 for three cells (9 + 8 + 7).
	 */
	public static final int sumTopDigits(final int count) {
		int sum = 0;
		for (int i = 9; i > (9 - count); i--) {
			sum += i;
		}
		return sum;
	}

	/**
	 * Looks for groups of k open cells whose candidates together hold at most k digits, for k from
	 * 2 up to one less than the number of open cells. With two or fewer open cells no such group
	 * exists.
	 */
	private final int propagateDigits(final SudokuBoard sb) {
		if (isComplete(sb)) {
			return 0;
		}
		boolean aChanged = false;
		final int emptyCount = countEmpty(sb);
		if (emptyCount <= 2) {
			return 0;
		}
		// Enumerates subsets of the open cells as bit masks, excluding the empty set and the full
		// set; e.g. with 4 open cells subset runs 2..14.
		final int lastCheck = (1 << emptyCount) - 2;
		for (int subset = 2; subset <= lastCheck; subset++) {
			final int bitCount = bitCount(subset);
			if (bitCount < 2 || bitCount >= emptyCount) {
				continue;
			}
			switch (trySubset(subset, sb)) {
			case -1:
				return -1;
			case 1:
				aChanged = true;
				break;
			default:
				break;
			}
			// Subset bits number the open cells, so once a cell is filled the numbering shifts and
			// the remaining masks no longer line up; the scan stops there.
			if (countEmpty(sb) != emptyCount) {
				break;
			}
		}
		return aChanged ? 1 : 0;
	}

	/**
	 * Bit k of subset selects the k-th open cell, e.g. 5 (binary 101) takes the first and third.
	 * Returns 0 as soon as the chosen cells' candidate union grows beyond their count. Otherwise
	 * the union's digits are removed from the other open cells by restricting them to the
	 * complement union ^ 511. For a valid run, the chosen cells then receive the union's digits in
	 * ascending order.
	 */
	private final int trySubset(final int subset, final SudokuBoard sb) {
		boolean aChanged = false;
		int union = 0;
		final int bitCount = bitCount(subset);
		int k = 0;
		for (int i = 0; i < positions.length; i++) {
			final int pos = positions[i];
			if (sb.isGiven(pos)) {
				continue;
			}
			if (!hasBit(subset, k++)) {
				continue;
			}
			union = union(union, sb.getCandidates(pos));
			if (bitCount(union) > bitCount) {
				return 0;
			}
		}
		if (bitCount(union) <= bitCount) {
			k = 0;
			for (int i = 0; i < positions.length; i++) {
				final int pos = positions[i];
				// Because || stops at a given cell, k advances only for open cells, which keeps
				// the subset bits aligned with them; the same holds in the loop below.
				if (sb.isGiven(pos) || hasBit(subset, k++)) {
					continue;
				}
				switch (sb.restrictCandidates(pos, union ^ 511)) {
				case -1:
					return -1;
				case 1:
					aChanged = true;
					break;
				default:
					break;
				}
			}
			if (isInvalid()) {
				return aChanged ? 1 : 0;
			}
			final int[] digits = digitsOf(union);
			int k2 = 0;
			k = 0;
			for (int i = 0; k2 < digits.length && i < positions.length; i++) {
				final int pos = positions[i];
				if (sb.isGiven(pos) || !hasBit(subset, k++)) {
					continue;
				}
				sb.setValue(pos, digits[k2++]);
			}
		}
		return aChanged ? 1 : 0;
	}

	/**
	 * Counts set bits; 11 (binary 1011) takes three loop passes.
	 */
	public static final int bitCount(final int mask) {
		int count = 0;
		int m = mask;
		while (m != 0) {
			// clear the lowest set bit
			m &= m - 1;
			count++;
		}
		return count;
	}

	/**
	 * Clears any given cell whose candidate mask still holds more than one digit. solve calls it
	 * after propagateDigits has changed the open count.
	 */
	private final void removeExcess(final SudokuBoard sb) {
		for (int i = 0; i < positions.length; i++) {
			final int pos = positions[i];
			if (!sb.isGiven(pos)) {
				continue;
			}
			if (bitCount(sb.getCandidates(pos)) <= 1) {
				continue;
			}
			sb.clearValue(pos);
		}
	}

	/**
	 * An open cell with no candidates is a contradiction. An open cell with exactly one candidate
	 * is placed through checkCell, provided canSetDigit accepts it.
	 */
	private final int checkSingles(final SudokuBoard sb) {
		boolean aChanged = false;
		for (int i = 0; i < positions.length; i++) {
			final int pos = positions[i];
			if (sb.isGiven(pos)) {
				continue;
			}
			final short cands = sb.getCandidates(pos);
			final int count = bitCount(cands);
			if (count == 0) {
				return -1;
			}
			if (count != 1) {
				continue;
			}
			final int digit = sb.firstCandidate(pos);
			if (!sb.canSetDigit(pos, digit)) {
				return -1;
			}
			if (checkCell(sb, pos, digit) == 1) {
				aChanged = true;
			}
		}
		return aChanged ? 1 : 0;
	}

	/**
	 * Re-applies every given cell of the run through checkCell, and returns -1 as soon as
	 * canSetDigit refuses one.
	 */
	public final int checkAll(final SudokuBoard sb) {
		boolean aChanged = false;
		for (int i = 0; i < positions.length; i++) {
			final int pos = positions[i];
			if (!sb.isGiven(pos)) {
				continue;
			}
			final byte val = sb.getValue(pos);
			if (!sb.canSetDigit(pos, val)) {
				return -1;
			}
			if (checkCell(sb, pos, val) == 1) {
				aChanged = true;
			}
		}
		return aChanged ? 1 : 0;
	}

	/**
	 * Sets the digit, then removes it from the other open cells of this run and of the run that
	 * findGroupContaining returns for the same cell. A null crossing run counts as a
	 * contradiction, and a change in any of the three steps gives 1.
	 */
	private final int checkCell(final SudokuBoard sb, final int index, final int digit) {
		final int r = sb.setDigit(index, digit);
		final int a = propagateUnit(sb, digit, index);
		if (a == -1) {
			return -1;
		}
		final KakuroSum linked = sb.findGroupContaining(index, this.horizontal);
		if (linked == null) {
			return -1;
		}
		final int b = linked.propagateUnit(sb, digit, index);
		if (b == -1) {
			return -1;
		}
		if (a == 1 || b == 1 || r == 1) {
			return 1;
		}
		return 0;
	}

	/**
	 * Removes digit from every open cell except the position except, and passes on a -1 from
	 * removeCandidate at once.
	 */
	public final int propagateUnit(final SudokuBoard sb, final int digit, final int except) {
		boolean aChanged = false;
		for (int i = 0; i < positions.length; i++) {
			final int pos = positions[i];
			if (pos == except || sb.isGiven(pos)) {
				continue;
			}
			switch (sb.removeCandidate(digit, pos)) {
			case -1:
				return -1;
			case 1:
				aChanged = true;
				break;
			case 0:
				break;
			}
		}
		return aChanged ? 1 : 0;
	}

	/**
	 * Only two distinct, valid runs of the same orientation go on to isLinkValid, and both need
	 * open cells, equal open counts and equal remainders. The run for which comesBefore holds is
	 * passed first.
	 */
	public final boolean isDuplicate(final KakuroSum sum, final SudokuBoard sb) {
		if (this == sum) {
			return false;
		}
		if (isInvalid() || sum.isInvalid()) {
			return false;
		}
		if (this.horizontal != sum.horizontal || countEmpty(sb) == 0 || sum.countEmpty(sb) == 0
				|| countEmpty(sb) != sum.countEmpty(sb) || remainingSum(sb) != sum.remainingSum(sb)) {
			return false;
		}
		if (comesBefore(sum, sb)) {
			return sb.isLinkValid(this, sum);
		}
		return sb.isLinkValid(sum, this);
	}

	/**
	 * True when this run's first cell gives a larger quotient (horizontal) or a larger remainder
	 * (vertical) than the other's when divided by getSize(1).
	 */
	private final boolean comesBefore(final KakuroSum sum, final SudokuBoard sb) {
		if (horizontal) {
			if ((positions[0] / sb.getSize(1)) > (sum.positions[0] / sb.getSize(1))) {
				return true;
			}
		} else {
			if ((positions[0] % sb.getSize(1)) > (sum.positions[0] % sb.getSize(1))) {
				return true;
			}
		}
		return false;
	}

	public final boolean isSolved(final SudokuBoard sb) {
		return countEmpty(sb) == 0 && remainingSum(sb) == 0;
	}

	/**
	 * Walks the cells in order, taking given digits as fixed and trying each candidate not already
	 * used in the run. For each complete filling it increments counts[total - minSum].
	 */
	private final void countSolutions(final SudokuBoard sb, final int index, final int sum, final int digits,
			final int[] counts, final int minSum) {
		if (index >= positions.length) {
			counts[sum - minSum]++;
			return;
		}
		final int pos = positions[index];
		if (sb.isGiven(pos)) {
			final int digit = sb.getValue(pos);
			countSolutions(sb, index + 1, sum + digit, withDigit(digits, digit), counts, minSum);
			return;
		}
		final short cand = sb.getCandidates(pos);
		for (int digit = 1; digit <= 9; digit++) {
			if (!hasDigit(cand, digit) || hasDigit(digits, digit)) {
				continue;
			}
			countSolutions(sb, index + 1, sum + digit, withDigit(digits, digit), counts, minSum);
		}
	}

	/**
	 * Returns Vectors of Integer totals, one Vector per solution count, ordered by rising count. A
	 * full run yields its filled sum, a nine-cell run yields 45, and eight open cells yield each
	 * total from 36 to 44. Otherwise counts covers every total from sumUpTo(length) to
	 * sumTopDigits(length). Because countSolutions includes the given digits, base works out to
	 * sumUpTo(length), e.g. 6 for three cells.
	 */
	public final Vector possibleSplits(final SudokuBoard sb) {
		if (isComplete(sb)) {
			final Vector gs = new Vector();
			final Vector g = new Vector();
			gs.addElement(g);
			g.addElement(new Integer(sumFilled(sb)));
			return gs;
		}
		if (this.positions.length == 9) {
			final Vector gs = new Vector();
			final Vector g = new Vector();
			gs.addElement(g);
			g.addElement(new Integer(45));
			return gs;
		}
		if (countEmpty(sb) == 8) {
			final Vector gs = new Vector();
			final Vector g = new Vector();
			gs.addElement(g);
			g.addElement(new Integer(44));
			g.addElement(new Integer(43));
			g.addElement(new Integer(42));
			g.addElement(new Integer(41));
			g.addElement(new Integer(40));
			g.addElement(new Integer(39));
			g.addElement(new Integer(38));
			g.addElement(new Integer(37));
			g.addElement(new Integer(36));
			return gs;
		}
		final int filled = sumFilled(sb);
		final int minSum = sumUpTo(this.positions.length) - filled;
		final int maxSum = sumTopDigits(this.positions.length) - filled;
		final int len = maxSum - minSum + 1;
		final int base = filled + minSum;
		final int[] counts = new int[len];
		countSolutions(sb, 0, 0, 0, counts, base);
		return groupByValue(counts, base);
	}

	/**
	 * ks holds each group's count in ascending order, parallel to groups, and a new count is
	 * inserted before the first larger one. Example: totals 10, 11, 12 with 2, 1, 2 fillings give
	 * [[11], [10, 12]].
	 */
	private static final Vector groupByValue(final int[] counts, final int minSum) {
		final Vector groups = new Vector();
		final Vector ks = new Vector();
		for (int c = 0; c < counts.length; c++) {
			final int count = counts[c];
			if (count <= 0) {
				continue;
			}
			Vector g = null;
			for (int k = 0; g == null && k < ks.size(); k++) {
				final int ek = ((Integer) ks.elementAt(k)).intValue();
				if (ek == count) {
					g = (Vector) groups.elementAt(k);
				} else if (ek > count) {
					g = new Vector();
					groups.insertElementAt(g, k);
					ks.insertElementAt(new Integer(count), k);
				}
			}
			if (g == null) {
				g = new Vector();
				groups.addElement(g);
				ks.addElement(new Integer(count));
			}
			g.addElement(new Integer(c + minSum));
		}
		return groups;
	}

	/**
	 * Removes both digits through propagateUnit; the result is 1 if either removal changed a cell.
	 */
	private final int checkPair(final SudokuBoard sb, final int digit1, final int digit2) {
		boolean aChanged = false;
		switch (propagateUnit(sb, digit1, 0)) {
		case -1:
			return -1;
		case 1:
			aChanged = true;
			break;
		default:
			break;
		}
		switch (propagateUnit(sb, digit2, 0)) {
		case -1:
			return -1;
		case 1:
			aChanged = true;
			break;
		default:
			break;
		}
		if (aChanged) {
			return 1;
		}
		return 0;
	}

	private final int checkSpecial(final SudokuBoard sb) {
		// with seven open cells these remainders leave only one pair of unused digits
		switch (remainingSum(sb)) {
		// e.g. 41 = 45 - (1 + 3) and 29 = 45 - (7 + 9).
		case 41:
			return checkPair(sb, 1, 3);
		case 42:
			return checkPair(sb, 1, 2);
		case 29:
			return checkPair(sb, 7, 9);
		case 28:
			return checkPair(sb, 8, 9);
		default:
			return 0;
		}
	}

	/**
	 * Validation comes first, so an impossible remainder is caught before any candidate is
	 * touched.
	 */
	public final int solve(final SudokuBoard sb, final boolean force) {
		if (validate(sb) == -1) {
			return -1;
		}
		if (isComplete(sb)) {
			return 0;
		}
		boolean aChanged = false;
		final int emptyCount = countEmpty(sb);
		// With eight open cells, the digit they cannot use is 45 minus the remainder, e.g. a
		// remainder of 40 excludes 5.
		if (emptyCount == 8) {
			final int unusedDigit = 45 - remainingSum(sb);
			switch (propagateUnit(sb, unusedDigit, 0)) {
			case -1:
				return -1;
			case 1:
				aChanged = true;
				break;
			default:
				break;
			}
		} else if (emptyCount == 7) {
			switch (checkSpecial(sb)) {
			case -1:
				return -1;
			case 1:
				aChanged = true;
				break;
			default:
				break;
			}
		}
		boolean added = false;
		// repeat the cheaper steps as long as they make progress
		while (true) {
			int res = checkSingles(sb);
			switch (res) {
			case -1:
				return -1;
			case 1:
				aChanged = true;
				break;
			default:
				break;
			}
			// A new single restarts the loop before the costlier subset search.
			if (res == 1) {
				continue;
			}
			final int c1 = countEmpty(sb);
			res = propagateDigits(sb);
			switch (res) {
			case -1:
				return -1;
			case 1:
				aChanged = true;
				break;
			default:
				break;
			}
			// A changed open count means trySubset placed digits; removeExcess later clears any of
			// them whose candidates are still ambiguous.
			if (c1 != countEmpty(sb)) {
				added = true;
			}
			if (res == 1) {
				continue;
			}
			// The permutation-based step runs only with at most six open cells, or seven when
			// force is set.
			final int limit = force ? 7 : 6;
			if (countEmpty(sb) <= limit) {
				res = propagate(sb);
				switch (res) {
				case -1:
					return -1;
				case 1:
					aChanged = true;
					break;
				default:
					break;
				}
			}
			if (added) {
				removeExcess(sb);
			}
			// After any change the remainder is validated again before 1 is reported.
			if (aChanged) {
				if (validate(sb) == -1) {
					return -1;
				}
				return 1;
			}
			return 0;
		}
	}

	/**
	 * A negative value marks the run invalid.
	 */
	private final boolean isInvalid() {
		return value < 0;
	}

}
