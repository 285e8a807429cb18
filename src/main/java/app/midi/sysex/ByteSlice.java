package app.midi.sysex;

/**
 * Part of byte array.
 */
public final class ByteSlice {

	//--- Data members ---
	
	/**
	 * Array.
	 */
	public final byte[] data;
	
	/**
	 * Start position.
	 */
	public final int offset;
	
	/**
	 * Length, bytes.
	 */
	public final int length;

	//--- Init ---
	
	/**
	 * Creates.
	 */
	public ByteSlice(byte[] data, int offset, int length) {
		// The array is kept by reference, so later changes to it show through.
		this.data = data;
		this.offset = offset;
		this.length = length;
	}
}
