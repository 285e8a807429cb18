/*
 * Drops the meter's off-screen buffer under its lock on each resize, then repaints.
 */
package app.meter;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

final class LevelMeterResizeListener extends ComponentAdapter {

  /**
   * The component
   */
  private LevelMeter owner;

  /**
   * Constructor
   */
  LevelMeterResizeListener(LevelMeter owner) {
    super();
    this.owner = owner;
  }

  /**
   * Resize listener: drop the off-screen buffer
   */
  public final void componentResized(ComponentEvent e) {

    synchronized (owner.lock) {
      // A null buffer makes paintComponent create a new one at the current size and redraw
      // everything.
      owner.buffer = null;
    }
    owner.repaint();
  }

}
