/*
 * Forwards mouse presses and releases on a KeyboardPanel to its handleKey and onRelease methods.
 */
package virtualKeyboard;

import java.awt.event.MouseAdapter;

final class MousePressListener extends MouseAdapter
	{
	private KeyboardPanel panel;

	// ============================================================================================
	// constructor / destructor / initialization
	// ============================================================================================

	MousePressListener(KeyboardPanel parent)
		{
		super();
		this.panel = parent;
		}
	
	// ============================================================================================
	// protected and public methods - interface
	// ============================================================================================

	/* Handle mouse button click events */
	public final void mousePressed(java.awt.event.MouseEvent evt) 
		{
		// dragOnly is false for a real press, unlike the drag events.
		this.panel.handleKey(evt.getX(), evt.getY(), false);

		// The press point becomes the start of the line MouseDragListener interpolates on the next
		// drag event.
		this.panel.lastX = evt.getX();
		this.panel.lastY = evt.getY();
		}

	public final void mouseReleased(java.awt.event.MouseEvent evt) 
		{
		this.panel.onRelease();
		}
	}
