package app.midi;

/**
 * Receives the NetSound trace of a sender. It declares nothing yet.
 */
public interface TraceListener {
}
