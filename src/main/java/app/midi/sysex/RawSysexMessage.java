/*
 * Wraps an already encoded byte array as a javax.sound.midi SysexMessage by handing it straight to
 * the library constructor.
 */
package app.midi.sysex;

import javax.sound.midi.SysexMessage;

/**
 * Raw system exclusive message.
 */
final class RawSysexMessage extends SysexMessage {

	//--- Init ---
	
	/**
	 * Initializes.
	 */
	RawSysexMessage(SysExCodec parent, byte[] data, byte dummy) {
		this(parent, data);
	}
	
	/**
	 * Creates.
	 */
	private RawSysexMessage(SysExCodec parent, byte[] data) {
		// The protected SysexMessage constructor takes the complete message bytes, status byte
		// included.
		super(data);
	}
}
