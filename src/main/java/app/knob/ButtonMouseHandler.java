/*
 * Turns presses on the button strip into value changes: the press x picks decrement, reset or
 * increment, and a held step repeats on the panel's timer until release cancels it.
 */
package app.knob;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ButtonMouseHandler extends MouseAdapter {

	private KnobPanel knob;

	ButtonMouseHandler(KnobPanel knob) {
		super();
		this.knob = knob;
	}

	@Override
	final public void mousePressed(MouseEvent evt) {

		if (knob.enabled & knob.clickable) {
			int clickPos = evt.getX();
			// By x: under 11 decrements, 15 to 23 resets, over 27 increments; 11 to 14 and 24 to
			// 27 do nothing.
			if (clickPos < 11) {
				// Decrement
				if (!knob.hintHidden) {
					// hide label
					knob.hideDisabledLabel(true);
				}
				// decrement
				knob.setValue(knob.value - 1);
				
				knob.repeatTask = new DecrementTask(knob);
				// Repeats after 600 ms, then every 80 ms.
				knob.timer.schedule(knob.repeatTask, 600, 80);

			} else if ((clickPos > 14) && (clickPos < 24)) {
				// Reset
				if (!knob.hintHidden) {
					// hide label
					knob.hideDisabledLabel(true);
					// reset engine
					knob.value = Integer.MAX_VALUE;
				}
				// reset
				knob.setValue(knob.defaultValue);
			} else if (clickPos > 27) {
				// Increment
				if (!knob.hintHidden) {
					// hide label
					knob.hideDisabledLabel(true);
				}
				// increment
				knob.setValue(knob.value + 1);
				
				knob.repeatTask = new IncrementTask(knob);
				knob.timer.schedule(knob.repeatTask, 600, 80);
			}
		}
	}

	@Override
	final public void mouseReleased(MouseEvent evt) {
		// stop repeating
		if (knob.repeatTask != null) {
			// Purge drops the cancelled task from the timer queue.
			knob.repeatTask.cancel();
			knob.timer.purge();
			knob.repeatTask = null;
		}
	}
	
}
