package app.midi.sysex;

import javax.sound.midi.ShortMessage;

/**
 * Raw short MIDI message.
 */
final class RawShortMessage extends ShortMessage {

	//--- Init ---
	
	/**
	 * Initializes.
	 */
	RawShortMessage(SysExCodec parent, byte[] data, byte dummy) {
		// The extra byte is unused; it only gives this package-level overload its own signature.
		this(parent, data);
	}
	
	/**
	 * Creates.
	 */
	private RawShortMessage(SysExCodec parent, byte[] data) {
		super(data);
	}
}
