/*
 * Wires a sender and a panel together while nothing listens on NetSoundSender.PORT, and checks the
 * red status label, that a pressed key reaches KeyState but queues no MIDI message, and that both
 * waits of the sender fail.
 */
package virtualKeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.event.MouseEvent;

import org.junit.Test;

import app.midi.ProtocolException;
import app.midi.net.NetSoundSender;

/**
 * The sender and the panel wired as Core does, while no NetSound server answers.
 */
public class OfflineTest
	{
	@Test
	public void withoutServerTheStatusIsRedNotesAreDroppedAndWaitsTimeOut() throws Exception
		{
		KeyState keyState = new KeyState();
		SynthControlPanel panel = new SynthControlPanel(null, keyState, 0, 0, 127);
		NetSoundSender sender = new NetSoundSender("test", panel, panel, new CoreListener(null));
		panel.setMidiSink(sender);
		try
			{
			// The connection thread reports the not-connected state before its first attempt;
			// waitFor polls for about 5 seconds.
			assertTrue(Ui.waitFor(() -> Ui.label(panel, "Not connected to NetSound") != null));
			assertEquals(new Color(180, 60, 60), Ui.label(panel, "Not connected to NetSound").getForeground());
			assertFalse(sender.isConnected());

			Ui.layOut(panel.instrument, 781, 99);
			Ui.mouse(panel.instrument, MouseEvent.MOUSE_PRESSED, 355, 50, 0);
			assertEquals(1, keyState.getCounts()[60]);
			assertTrue(panel.messageQueue.isEmpty());

			// waitUntilReady throws once 200 ms pass unconnected; waitForReply throws at once,
			// since a greeting is sent only after a connect and so no reply is pending.
			try { sender.waitUntilReady(200); fail(); } catch (ProtocolException expected) { assertNotNull(expected.getMessage()); }
			try { sender.waitForReply(200); fail(); } catch (ProtocolException expected) { assertNotNull(expected.getMessage()); }
			}
		finally
			{
			panel.shutdown();
			// With no connection, close sends no closing packet; it only disconnects and joins the
			// thread for up to 2 seconds.
			sender.close();
			}
		}
	}
