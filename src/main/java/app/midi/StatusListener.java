package app.midi;

/**
 * Receives the connection state of a NetSound sender and the name of the server it talks to.
 */
public interface StatusListener {

	/**
	 * Reports the connection state.
	 * @param message text to show.
	 * @param connectionReady true if data may be sent to the server.
	 */
	void report(String message, boolean connectionReady);

	/**
	 * Receives the application name of the server.
	 */
	void onApplicationName(String name);
}
