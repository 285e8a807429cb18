package app.midi;

/**
 * What a sent packet carries beside its MIDI events.
 */
public enum PacketFlags {

	/**
	 * The queued MIDI events only.
	 */
	DEFAULT,

	/**
	 * The queued MIDI events and the queued properties.
	 */
	WITH_CONTROL
}
