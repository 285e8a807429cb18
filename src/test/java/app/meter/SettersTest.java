/*
 * Paints a level meter and a push button into off-screen images and compares their pixels, drives
 * a knob panel with synthetic mouse events, and checks that knob change events carry the knob as
 * their source and that threads named "Timer-" are daemons. The pixel helpers return row-major
 * arrays, so two controls compare equal only when every pixel matches.
 */
package app.meter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.JLabel;

import org.junit.Test;

import app.button.PushButton;
import app.knob.KnobPanel;
import app.midi.sysex.ByteSlice;

/**
 * The public setters of the controls take their argument.
 */
public class SettersTest {

	private static int[] paint(LevelMeter meter) {
		// The meter gets a 90 by 13 buffer before painting, the same size as the screen image it
		// paints onto and that is read back.
		meter.buffer = new BufferedImage(90, 13, BufferedImage.TYPE_INT_RGB);
		BufferedImage screen = new BufferedImage(90, 13, BufferedImage.TYPE_INT_RGB);
		meter.paintComponent(screen.getGraphics());
		return screen.getRGB(0, 0, 90, 13, null, 0, 90);
	}

	private static int[] paint(PushButton button) {
		// Sizing the button first gives paint a 90 by 16 area, the same as the image read back
		// below.
		button.setSize(90, 16);
		BufferedImage screen = new BufferedImage(90, 16, BufferedImage.TYPE_INT_RGB);
		button.paint(screen.getGraphics());
		return screen.getRGB(0, 0, 90, 16, null, 0, 90);
	}

	private static LevelMeter meter(boolean text, float alpha) {
		LevelMeter meter = new LevelMeter();
		meter.setTextEnabled(text);
		meter.setText("3 / 16");
		meter.setFillAlpha(alpha);
		return meter;
	}

	private static void mouse(Component c, int id) {
		c.dispatchEvent(new MouseEvent(c, id, 0, 0, 19, 19, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void settersTakeTheirArgument() {
		KnobPanel knob = new KnobPanel();
		knob.setButtonVisible(true);
		knob.setResetOnRelease(false);
		knob.setShowSign(false);
		knob.setValue(5);
		// With reset on release turned off, releasing the mouse on the knob's second child must
		// leave the value at 5, and its label must show "5" with no sign.
		mouse(knob.getComponent(1), MouseEvent.MOUSE_RELEASED);
		assertTrue(knob.getComponent(4).isVisible());
		assertEquals(5, knob.getValue());
		assertEquals("5", ((JLabel) knob.getComponent(3)).getText());

		PushButton button = new PushButton();
		button.setToggleMode(false);
		int[] before = paint(button);
		mouse(button, MouseEvent.MOUSE_PRESSED);
		// The test expects a press in non-toggle mode to leave every pixel of the button
		// unchanged.
		assertArrayEquals(before, paint(button));

		// Text turned off must paint the same as text turned on but empty; only the fill alpha,
		// 0.3 against 0.7, must change the pixels.
		assertArrayEquals(paint(noText()), paint(meter(false, 0.7f)));
		assertFalse(Arrays.equals(paint(meter(false, 0.3f)), paint(meter(false, 0.7f))));

		assertEquals(5, new ByteSlice(new byte[10], 5, 3).offset);
	}

	@Test
	public void knobEventsNameTheKnobAndItsTimerLetsTheProgramEnd() {
		KnobPanel knob = new KnobPanel();
		knob.addChangeListener(e -> assertSame(knob, e.getSource()));
		knob.setValue(7);
		// java.util.Timer names its threads "Timer-" followed by a number, and each such thread
		// must be a daemon so it does not keep the JVM running.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("Timer-")) {
				assertTrue(t.isDaemon());
			}
		}
	}

	private static LevelMeter noText() {
		LevelMeter meter = meter(true, 0.7f);
		meter.setText("");
		return meter;
	}
}
