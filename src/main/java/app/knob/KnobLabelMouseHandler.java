/*
 * Passes presses and releases on the knob image to the panel, which starts or ends dragging or
 * resets.
 */
package app.knob;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class KnobLabelMouseHandler extends MouseAdapter {
	private KnobPanel knob;

	KnobLabelMouseHandler(KnobPanel knob) {
		super();
		this.knob = knob;
	}

	@Override
	final public void mousePressed(MouseEvent evt) {
		knob.onPress(evt);
	}

	@Override
	final public void mouseReleased(MouseEvent evt) {
		knob.onRelease(evt);
	}

}
