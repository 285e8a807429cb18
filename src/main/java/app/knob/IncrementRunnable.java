/*
 * Raises the knob value by one on the Swing event thread for each repeat tick.
 */
package app.knob;

final class IncrementRunnable implements Runnable {

	private IncrementTask task;

	// Constructor
	IncrementRunnable(IncrementTask task) {
		this.task = task;
	}

	@Override
	final public void run() {
		// increment
		task.knob.setValue(task.knob.value + 1);
	}
}
