package app.midi.sysex;

import javax.sound.midi.MidiMessage;

/**
 * Raw MIDI message.
 */
final class RawMidiMessage extends MidiMessage {

	//--- Init ---
	
	/**
	 * Creates.
	 */
	RawMidiMessage(SysExCodec parent, byte[] data) {
		super(data);
	}
	
	//--- Implementation ---
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	public final Object clone() {
		// Cloning is refused; a copy must be built as a new message.
		throw new UnsupportedOperationException("Not implemented");
	}
}
