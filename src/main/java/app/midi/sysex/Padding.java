package app.midi.sysex;

/**
 * Paddings setup.
 */
public final class Padding {

	//--- Data members ---
	
	/**
	 * Empty padding setup.
	 */
	public static final Padding empty = new Padding(0, 0, 0, 0);
	
	/**
	 * Paddings from edges.
	 */
	public final int left, top, right, bottom;

	//--- Init ---
	
	/**
	 * Creates padding setup.
	 * @param left padding from left edge.
	 * @param top padding from top edge.
	 * @param right padding from right edge.
	 * @param bottom padding from bottom edge.
	 * @throws IllegalArgumentException if any padding is negative.
	 */
	public Padding(int left, int top, int right, int bottom) {
		// All four edges must be zero or more; one negative value rejects the whole setup.
		if ((left >= 0) && (top >= 0) && (right >= 0) && (bottom >= 0)) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		} else {
			throw new IllegalArgumentException();
		}
	}
}
