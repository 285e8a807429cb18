package app.button;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

final class PushButtonFocusListener implements FocusListener {

  /**
   * The button
   */
  private PushButton owner;

  /**
   * Constructor
   */
  PushButtonFocusListener(PushButton owner) {
    this.owner = owner;
  }

  /**
   * Mark the button as focused and repaint
   * 
   * @param e
   *          the event
   */
  public final void focusGained(FocusEvent e) {
    // Repaints only on a real change, so repeated focus events cause no extra paints. The flag
    // controls the dotted focus rectangle.
    if (!owner.focused) {
      owner.focused = true;
      owner.repaint();
    }
  }

  /**
   * Mark the button as not focused and repaint
   * 
   * @param e
   *          the event
   */
  public final void focusLost(FocusEvent e) {
    if (owner.focused) {
      owner.focused = false;
      owner.repaint();
    }
  }
}
