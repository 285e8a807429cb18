/*
 * A TraceListener handed to NetSoundSender; its constructor ignores the Core.
 */
package virtualKeyboard;

import app.midi.TraceListener;

final class CoreListener implements TraceListener
	{
	CoreListener(Core parent)
		{
		}
	}
