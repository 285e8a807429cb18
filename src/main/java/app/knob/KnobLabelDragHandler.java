/*
 * Forwards drags over the knob image to the panel, which turns them into value changes.
 */
package app.knob;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

final class KnobLabelDragHandler extends MouseMotionAdapter {
	private KnobPanel knob;

	KnobLabelDragHandler(KnobPanel knob) {
		super();
		this.knob = knob;
	}

	@Override
	final public void mouseDragged(MouseEvent evt) {
		knob.onDrag(evt);
	}

}
