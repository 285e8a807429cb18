package app.midi.sysex;

import javax.sound.midi.MidiMessage;

/**
 * Timed MIDI message.
 */
public final class TimedMidiEvent {

	//--- Data members ---
	
	/**
	 * MIDI message.
	 */
	public final MidiMessage message;
	
	/**
	 * Time.
	 */
	public final long tick;

	//--- Init ---
	
	protected TimedMidiEvent(MidiEventList parent, MidiMessage message, long tick) {
		// The parent list is not kept; the message is held by reference.
		this.message = message;
		this.tick = tick;
	}
}
