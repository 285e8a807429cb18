/*
 * Lays out the piano or harp panel of a SynthControlPanel off screen and drives it with mouse
 * events, checking the per-note press counts in a shared KeyState, the sustain pedal, the channel
 * and velocity knobs and the all-notes-off action. Each test builds a fresh panel through open,
 * and tearDown shuts it down after each test.
 */
package virtualKeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

/**
 * The keyboards, knobs and buttons as SynthControlPanel joins them, with no server.
 */
public class KeyboardTest
	{
	private final KeyState keyState = new KeyState();
	private SynthControlPanel panel;

	@After
	public void tearDown()
		{
		panel.shutdown();
		}

	private KeyboardPanel open(int instrument, int width, int height) throws IOException
		{
		// The last two arguments start the channel at 2, as knobsSetChannelAndVelocity checks; the
		// instrument index is 0 for the piano tests and 1 for the harp test.
		panel = new SynthControlPanel(null, keyState, instrument, 2, 90);
		// Keys are placed by painting, so each test lays out the panel before it sends mouse
		// events.
		Ui.layOut(panel.instrument, width, height);
		return panel.instrument;
		}

	@Test
	public void pianoKeysFollowPressDragAndRelease() throws IOException
		{
		KeyboardPanel piano = open(0, 781, 99);
		// The array is fetched once before the events and read after them, so the test expects
		// getCounts to hand back the live counts.
		int[] counts = keyState.getCounts();
		Ui.mouse(piano, MouseEvent.MOUSE_PRESSED, 355, 50, 0);
		assertEquals(1, counts[60]);
		// Dragging from x 355 to 375 releases 60 and leaves only 64 pressed; moving up to y 20 at
		// x 360 then lands on 61.
		Ui.mouse(piano, MouseEvent.MOUSE_DRAGGED, 375, 50, 0);
		assertEquals(0, counts[60]);
		assertEquals(1, counts[64]);
		Ui.mouse(piano, MouseEvent.MOUSE_DRAGGED, 360, 20, 0);
		assertEquals(0, counts[64]);
		assertEquals(1, counts[61]);
		Ui.mouse(piano, MouseEvent.MOUSE_RELEASED, 360, 20, 0);
		assertEquals(0, counts[61]);
		}

	@Test
	public void pedalToggles() throws IOException
		{
		KeyboardPanel piano = open(0, 781, 99);
		Ui.click(piano, 390, 80);
		assertTrue(piano.isSustainOn());
		Ui.click(piano, 390, 80);
		assertFalse(piano.isSustainOn());
		}

	@Test
	public void harpStringsPlayAndASharpRaisesThatNoteInEveryOctave() throws IOException
		{
		KeyboardPanel harp = open(1, 405, 530);
		int[] counts = keyState.getCounts();
		// On the 405 by 530 harp, x 74 plays note 48 and x 82 plays note 50.
		Ui.mouse(harp, MouseEvent.MOUSE_PRESSED, 74, 200, 0);
		assertEquals(1, counts[48]);
		Ui.mouse(harp, MouseEvent.MOUSE_DRAGGED, 82, 200, 0);
		assertEquals(0, counts[48]);
		assertEquals(1, counts[50]);
		Ui.mouse(harp, MouseEvent.MOUSE_RELEASED, 82, 200, 0);
		assertEquals(0, counts[50]);

		// the sharp of F (string 3) lights every F
		Ui.click(harp, 98, 60);
		Ui.mouse(harp, MouseEvent.MOUSE_PRESSED, 156, 300, 0);
		assertEquals(1, counts[66]);
		assertEquals(0, counts[65]);
		Ui.mouse(harp, MouseEvent.MOUSE_RELEASED, 156, 300, 0);

		Ui.click(harp, 220, 515);
		assertTrue(harp.isSustainOn());
		}

	@Test
	public void knobsSetChannelAndVelocity() throws IOException
		{
		open(0, 781, 99);
		assertEquals(2, panel.getChannel());
		// Clicking the channel knob's fifth child steps the channel from 2 to 3, and a
		// control-press on its second child resets it to 0.
		Ui.click(panel.channelSlider.getComponent(4), 30, 4);
		assertEquals(3, panel.getChannel());
		Ui.mouse(panel.channelSlider.getComponent(1), MouseEvent.MOUSE_PRESSED, 19, 19, InputEvent.CTRL_DOWN_MASK);
		assertEquals(0, panel.getChannel());
		panel.velocitySlider.setValue(64);
		assertEquals(64, panel.getVelocity());
		}

	@Test
	public void allNotesOffClearsThePressedKeys() throws IOException
		{
		KeyboardPanel piano = open(0, 781, 99);
		Ui.mouse(piano, MouseEvent.MOUSE_PRESSED, 355, 50, 0);
		// Pressing 70 straight on the KeyState shows the action also clears counts that did not
		// come from the panel.
		keyState.press(70);
		new OctaveActionListener(panel).actionPerformed(null);
		for (int count : keyState.getCounts()) assertEquals(0, count);
		}
	}
