/*
 * Forwards drags over the disabled-hint label to the panel, so the knob turns there too.
 */
package app.knob;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class DisabledLabelDragHandler extends MouseMotionAdapter {
	private KnobPanel knob;

	DisabledLabelDragHandler(KnobPanel knob) {
		super();
		this.knob = knob;
	}

	@Override
	final public void mouseDragged(MouseEvent evt) {
		knob.onDrag(evt);
	}

}
