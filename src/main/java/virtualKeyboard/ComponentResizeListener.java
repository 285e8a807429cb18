/*
 * Marks its KeyboardPanel as needing a resize whenever the component's size changes; the panel's
 * redraw thread polls needsResize, recreates the offscreen buffer at the new size and then redraws
 * every key.
 */
package virtualKeyboard;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class ComponentResizeListener extends ComponentAdapter
	{
	private KeyboardPanel panel;

	// ============================================================================================
	// constructor / destructor / initialization
	// ============================================================================================

	ComponentResizeListener(KeyboardPanel parent)
		{
		super();
		this.panel = parent;
		}
	
	// ============================================================================================
	// protected and public methods - interface
	// ============================================================================================

	/* Set flag that component has been resized */
	public final void componentResized(ComponentEvent evt)
		{
		// Only sets the flag, so several resizes between two polls collapse into one buffer
		// rebuild on the redraw thread.
		this.panel.needsResize = true;
		}
	}
