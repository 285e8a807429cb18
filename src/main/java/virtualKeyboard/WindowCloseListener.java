/*
 * Turns the window's close request into a call to Core.saveAndExit, which stores the settings and
 * ends the process.
 */
package virtualKeyboard;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloseListener extends WindowAdapter
	{
	private MainFrame frame;

	// ============================================================================================
	// constructor / destructor / initialization
	// ============================================================================================

	WindowCloseListener(MainFrame parent)
		{
		super();
		this.frame = parent;
		}
	
	// ============================================================================================
	// protected and public methods - interface
	// ============================================================================================

	/* Saves the settings and exits the application */
	public final void windowClosing(WindowEvent evt)
		{
		// With DO_NOTHING_ON_CLOSE set on the frame, this call is what ends the program when the
		// window is closed.
		this.frame.core.saveAndExit();
		}
	}
