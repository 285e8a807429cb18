package app.midi.sysex;

import javax.sound.midi.MidiMessage;

/**
 * MIDI event list in read-only form, with writing denied.
 */
public final class ReadOnlyMidiEventList extends MidiEventList {

	//--- Implementation ---
	
	/**
	 * Adds event to buffer.
	 * Usage is enabled for read-only list.
	 */
	final void storeEvent(MidiMessage message, long ticks) {
		// Read-only lists are filled only through this package-level path.
		events.add(new TimedMidiEvent(this, message, ticks));
	}
	
	/**
	 * Adds event to buffer.
	 * Usage is denied for read-only list.
	 */
	public final void addEvent(MidiMessage message, long ticks) {
		// Public adding is refused here; storeEvent fills this list.
		throw new IllegalArgumentException("Cannot use for read-only MIDI data");
	}

	/**
	 * Returns raw bytes.
	 * Usage is denied for read-only list.
	 */
	public final byte[] toBytes() {
		// Serializing is refused; only writable lists produce bytes.
		throw new IllegalArgumentException("Cannot use for read-only MIDI data");
	}
}
