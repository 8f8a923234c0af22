package unnamed;

final public class Permutation {

	private int[] values;
	private int remaining;
	private int total;
	
	/**
	 * n der Werte sollte zur Laufzeit gleichbleibend sein (Array)
	 * 
	 * @param n number of values to permute, 1 to 9
	 */
	public Permutation(int n) {
		if (n < 1) {
			throw new IllegalArgumentException("Min 1");
		}
		if (n > 9) {
			throw new IllegalArgumentException("Max 9");
		}
		
		values = new int[n];
		total = factorial(n);
		reset();
	}
	
	private void reset() {
		for (int i = 0; i < values.length; i++) {
			values[i] = i;
		}
		remaining = total;
	}
	
	final public boolean hasNext() {
		return remaining > 0;
	}
	
	private static int factorial(int n) {
		int ret = 1;
		for (int i = n; i > 1; i--) {
			ret *= i;
		}
		return ret;
	}
	
	/**
	 * This returns the same internal array each time, so callers must copy it before the next
	 * call. The first call yields the identity order 0..n-1.
	 */
	public final int[] next() {	// TODO: these are indices so bytes!
		
		if (remaining == total) {
			remaining--;
			return values;
		}
		
		// This steps to the next lexicographic permutation. It finds the rightmost ascent, swaps
		// it with the rightmost larger element, then reverses the suffix. Calling it when hasNext
		// is false can index below 0.
		int i = values.length - 2;
		while (values[i] > values[(i + 1)]) {
			i--;
		}

		int j = values.length - 1;
		while (values[i] > values[j]) {
			j--;
		}
		
      int temp = values[j];
      values[j] = values[i];
      values[i] = temp;

      // Array von l-1 bis i in umgekehrte Reihenfolge setzen
      int r = values.length - 1;
      int s = i + 1;
      while (r > s) {
      	temp = values[s];
      	values[s] = values[r];
      	values[r] = temp;
      	r--;
      	s++;
      }

		remaining--;
		return values;
	}
}
