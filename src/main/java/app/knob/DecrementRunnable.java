/*
 * Lowers the knob value by one on the Swing event thread for each repeat tick.
 */
package app.knob;

final class DecrementRunnable implements Runnable {

	private DecrementTask task;

	// Constructor
	DecrementRunnable(DecrementTask task) {
		this.task = task;
	}

	@Override
	final public void run() {
		// decrement
		task.knob.setValue(task.knob.value - 1);
	}
}
