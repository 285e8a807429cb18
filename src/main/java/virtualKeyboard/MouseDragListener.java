package virtualKeyboard;

import java.awt.event.MouseMotionAdapter;

/**
 * Follows mouse drags over the keys, passing dragOnly = true to handleKey for every point visited.
 */
final class MouseDragListener extends MouseMotionAdapter
	{
	private KeyboardPanel panel;

	// ============================================================================================
	// constructor / destructor / initialization
	// ============================================================================================

	MouseDragListener(KeyboardPanel parent)
		{
		super();
		this.panel = parent;
		}
	
	// ============================================================================================
	// protected and public methods - interface
	// ============================================================================================

	/* Handle mouse button drag events */
	public final void mouseDragged(java.awt.event.MouseEvent evt) 
		{
		if (this.panel.dragging)
			{
			// in dragging mode, play all midi notes in-between the start and end of dragging gesture
			int startX = this.panel.lastX;
			int startY = this.panel.lastY;
			int endX = evt.getX();
			int endY = evt.getY();
			// Steps one pixel at a time along the axis with the larger distance, so no key is
			// skipped on a fast move. For example, (0,0) to (10,4) visits 11 points with y =
			// round(0.4 * x).
			if (Math.abs(endX - startX) >= Math.abs(endY - startY))
				{
				// first case: dragged in x-direction
				if (endX >= startX)
					{
					// dragged left to right
					for (int x=0; x<=(endX-startX); x++)
						{
						int y;
						// The equal case only happens when both distances are zero, and this guard
						// avoids dividing by zero.
						if (endX > startX) y = KeyboardPanel.round(startY + ((float) (endY - startY) / (endX - startX)) * x);
						else y = startY;
						
						this.panel.handleKey(startX + x, y, true);
						}
					}
				else
					{
					// dragged right to left
					for (int x=(startX-endX); x>=0; x--)
						{
						int y;
						if (startX > endX) y = KeyboardPanel.round(endY + ((float) (startY - endY) / (startX - endX)) * x);
						else y = endY;
						
						this.panel.handleKey(endX + x, y, true);
						}
					}
				}
			else
				{
				// second case: dragged in y-direction
				if (endY >= startY)
					{
					// dragged top to bottom
					for (int y=0; y<=(endY-startY); y++)
						{
						int x;
						if (endY > startY) x = KeyboardPanel.round(startX + ((float) (endX - startX) / (endY - startY)) * y);
						else x = startX;
						
						this.panel.handleKey(x, startY + y, true);
						}
					}
				else
					{
					// dragged bottom to top
					for (int y=(startY-endY); y>=0; y--)
						{
						int x;
						if (startY > endY) x = KeyboardPanel.round(endX + ((float) (startX - endX) / (startY - endY)) * y);
						else x = endX;
						
						this.panel.handleKey(x, endY + y, true);
						}
					}
				}
			}
		else
			{
			// in non-dragging mode, play only note under mouse cursor
			this.panel.handleKey(evt.getX(), evt.getY(), true);
			}
		
		// The current position becomes the start of the next segment.
		this.panel.lastX = evt.getX();
		this.panel.lastY = evt.getY();
		}
	}
