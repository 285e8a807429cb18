package app.midi;

/**
 * Thrown when NetSound data cannot be encoded or decoded, or when the connection fails or times out.
 */
public class ProtocolException extends Exception {

	/**
	 * Creates with a message.
	 */
	public ProtocolException(String message) {
		super(message);
	}

	/**
	 * Creates with a cause.
	 */
	public ProtocolException(Throwable cause) {
		super(cause);
	}
}
