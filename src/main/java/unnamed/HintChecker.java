/*
 * While the latch is held and no hint is pending, checkHints compares a cell's candidate mask (bit
 * d-1 for digit d) with a digits mask. The first candidate missing from digits becomes a Deduction
 * with code 11. Failing that, if digits holds exactly one digit, a code-10 Deduction is made for
 * that digit. Both guards keep pendingHint to one hint, and creating it releases the latch.
 */
package unnamed;

public final class HintChecker extends Latch {

	public Deduction pendingHint;
	private final short[] candidates;

	public HintChecker(final short[] candidates) {
		pendingHint = null;
		this.candidates = candidates;
	}

	private void setHint(final int cellIndex, final int digit) {
		if (!held || pendingHint != null) {
			return;
		}
		pendingHint = new Deduction((short) 10, cellIndex, 0, digit);
		release();
	}

	public final void checkHints(final int cellIndex, final int digits) {
		if (!held || pendingHint != null) {
			return;
		}
		for (int n = 1; n <= 9 && pendingHint == null; n++) {
			if (!hasCandidate(cellIndex, n) || KakuroSum.hasDigit(digits, n)) {
				continue;
			}
			pendingHint = new Deduction((short) 11, cellIndex, 0, n);
			release();
		}
		if (!held) {
			return;
		}
		final int bitCount = KakuroSum.bitCount(digits);
		if (bitCount == 1) {
			for (int i = 1; i <= 9; i++) {
				if (KakuroSum.hasDigit(digits, i)) {
					setHint(cellIndex, i);
				}
			}
		}
	}

	private boolean hasCandidate(final int cellIndex, final int n) {
		return KakuroSum.hasDigit(this.candidates[cellIndex], n);
	}

}
