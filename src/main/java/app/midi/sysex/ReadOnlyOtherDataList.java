package app.midi.sysex;

/**
 * List of 'other data' items, in read-only form.
 */
public final class ReadOnlyOtherDataList extends OtherDataList {

	//--- Init ---
	
	/**
	 * Default constructor.
	 */
	public ReadOnlyOtherDataList() {}

	//--- Implementation ---
	
	/**
	 * Adds 'other data' item to list.
	 * Usage is enabled for read-only list.
	 */
	final void storeItem(byte[] data) {
		// Items are stored as given, with no properties-first check.
		items.add(data);
	}
	
	/**
	 * Returns raw bytes.
	 * Usage is denied for read-only list.
	 */
	public final byte[] toBytes() {
		// Serializing is refused for read-only lists.
		throw new IllegalArgumentException("Cannot use for read-only Other data");
	}
}
