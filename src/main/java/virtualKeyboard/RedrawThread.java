package virtualKeyboard;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Polls about 20 times a second (50 ms sleep), paints changes into the offscreen buffer, then asks
 * Swing to repaint.
 */
final class RedrawThread extends Thread
	{
	private KeyboardPanel panel;

	// ============================================================================================
	// constructor / destructor / initialization
	// ============================================================================================

	RedrawThread(KeyboardPanel parent, String name)
		{
		super(name);
		this.panel = parent;
		}
		
	// ============================================================================================
	// protected and public methods - interface
	// ============================================================================================

	public final void run()
		{
		while (!this.panel.stopped)
			{
			// request a redraw if the key state changed, recreate the offscreen buffer after a resize
			if (this.panel.getKeyState().consumeChanged()) this.panel.needsRedraw = true;
			// The resize is handled before drawing, so painting goes into the new buffer with a
			// full redraw.
			if (this.panel.needsResize)
				{
				this.panel.needsResize = false;
				this.panel.createBuffer();
				this.panel.needsFullRedraw = true;
				}

			// draw all elements to the offscreen buffer
			if (this.panel.buffer != null)
				{
				// if state differs from last drawing, repaint GUI components
				if (this.panel.needsRedraw || this.panel.needsFullRedraw)
					{
					// Sizes come from the buffer, which may lag behind the component until the
					// next resize is handled.
					int pWidth = this.panel.buffer.getWidth();
					int pHeight = this.panel.buffer.getHeight();
					Graphics g = this.panel.buffer.getGraphics();

					// clear the buffer on a full redraw
					if (this.panel.needsFullRedraw)
						{
						g.setColor(Color.BLACK);
						g.fillRect(0, 0, pWidth, pHeight);
						}
					
					// On a full redraw fullRedraw is true, so subclasses can force every key to be
					// drawn onto the cleared buffer.
					this.panel.paintKeys(g, pWidth, pHeight, this.panel.needsFullRedraw);
					g.dispose();

					this.panel.needsRedraw = false;
					this.panel.needsFullRedraw = false;
					this.panel.repaint();
					}
				}

			// sleep for a while
			try { Thread.sleep(50); } catch (InterruptedException e) { }
			}
		}
		
	}
