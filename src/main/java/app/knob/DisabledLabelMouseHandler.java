/*
 * Passes presses and releases on the disabled-hint label to the panel, which starts or ends
 * dragging.
 */
package app.knob;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class DisabledLabelMouseHandler extends MouseAdapter {
	private KnobPanel knob;
	
	DisabledLabelMouseHandler(KnobPanel knob) {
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
