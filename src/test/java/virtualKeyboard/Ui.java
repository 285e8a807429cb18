/*
 * Static helpers the keyboard tests share, to send mouse events straight to a component, lay out a
 * keyboard panel off screen, find a label by its text anywhere under a container, and poll a
 * condition.
 */
package virtualKeyboard;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import javax.swing.JLabel;

/**
 * Test helpers: mouse events, labels found by their text, waiting for a condition.
 */
final class Ui
	{
	static void mouse(Component c, int id, int x, int y, int modifiers)
		{
		// The event has time 0, one click, button 1 and no popup trigger; modifiers carry keys
		// such as the control mask.
		c.dispatchEvent(new MouseEvent(c, id, 0, modifiers, x, y, 1, false, MouseEvent.BUTTON1));
		}

	static void click(Component c, int x, int y)
		{
		mouse(c, MouseEvent.MOUSE_PRESSED, x, y, 0);
		mouse(c, MouseEvent.MOUSE_RELEASED, x, y, 0);
		}

	/* Paints the keys once, which places them and the pedal at the origin (0, 0) */
	static void layOut(KeyboardPanel panel, int width, int height)
		{
		panel.paintKeys(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).getGraphics(), width, height, true);
		}

	static JLabel label(Container c, String text)
		{
		// The search is depth first and returns the first label whose text matches exactly, or
		// null when none does.
		for (Component child : c.getComponents())
			{
			if (child instanceof JLabel && text.equals(((JLabel) child).getText())) return (JLabel) child;
			if (child instanceof Container)
				{
				JLabel found = label((Container) child, text);
				if (found != null) return found;
				}
			}
		return null;
		}

	static boolean waitFor(BooleanSupplier condition) throws InterruptedException
		{
		// Polls at most 250 times 20 ms, about 5 seconds, then checks once more, so a condition
		// met at the very end still counts.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) Thread.sleep(20);
		return condition.getAsBoolean();
		}
	}
