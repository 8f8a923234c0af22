/*
 * Holds a named integer setting: a negative starting value falls back to the default, and reset
 * restores that default.
 */
package unnamed;

public final class Setting {

	public final String name;
	private final int defaultValue;
	public int value;

	public Setting(final String name, final int defaultValue, final int currentValue) {
		this.name = name;
		this.defaultValue = defaultValue;
		if (currentValue < 0) {
			this.value = defaultValue;
		} else {
			this.value = currentValue;
		}
	}

	public final void reset() {
		this.value = this.defaultValue;
	}

}
