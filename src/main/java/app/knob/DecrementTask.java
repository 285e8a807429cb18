/*
 * Timer tick for a held decrement button; each tick hands the step to the Swing event thread.
 */
package app.knob;

import java.util.TimerTask;

import javax.swing.SwingUtilities;

final class DecrementTask extends TimerTask {

	final KnobPanel knob;

	DecrementTask(KnobPanel knob) {
		super();
		this.knob = knob;
	}
	
	@Override
	final public void run() {
		SwingUtilities.invokeLater(new DecrementRunnable(this));
	}

}
