package app.midi.sysex;

import javax.sound.midi.MetaMessage;

/**
 * Raw MIDI meta message.
 */
final class RawMetaMessage extends MetaMessage {

	//--- Init ---
	
	/**
	 * Initializes.
	 */
	RawMetaMessage(SysExCodec parent, byte[] data, byte dummy) {
		// The trailing byte is ignored; it only separates this overload from the private one.
		this(parent, data);
	}
	
	/**
	 * Creates.
	 */
	private RawMetaMessage(SysExCodec parent, byte[] data) {
		super(data);
	}
}
