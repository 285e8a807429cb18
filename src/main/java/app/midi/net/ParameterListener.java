package app.midi.net;

/**
 * Receives parameters from the NetSound server; parameters below 128 are MIDI notes.
 */
public interface ParameterListener {

	/**
	 * Receives one parameter value.
	 */
	void onParameter(int parameter, int value);
}
