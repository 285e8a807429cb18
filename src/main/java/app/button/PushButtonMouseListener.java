package app.button;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;

final class PushButtonMouseListener extends MouseAdapter {

  /**
   * The button
   */
  private PushButton owner;

  /**
   * Constructor
   */
  PushButtonMouseListener(PushButton owner) {
    super();
    this.owner = owner;
  }

  /**
   * Request the focus, press the button and repaint
   * 
   * @param e
   *          the event
   */
  public final void mousePressed(MouseEvent e) {
    // Focus is requested even while disabled, so clicking a disabled button still moves keyboard
    // focus to it.
    owner.requestFocusInWindow();
    if (owner.isEnabled() && owner.toggleMode) {
      owner.pressed = true;
      owner.repaint();
    }
  }

  /**
   * Release the button and fire the action event
   * 
   * @param e
   *          the event
   */
  public final void mouseReleased(MouseEvent e) {

    // If enabled
    if (owner.isEnabled()) {
      if (owner.toggleMode) {
        owner.pressed = false;
        owner.repaint();
      }

      // Fire the action event
      {
        // Fires on every release while enabled, with id 0 and no command string. Listeners run in
        // the order they were added.
        ActionEvent event = new ActionEvent(owner, 0, null);
        Iterator<ActionListener> itt = owner.listeners.iterator();
        while (itt.hasNext()) {
          ActionListener l = itt.next();
          l.actionPerformed(event);
        }
      }
    }
  }
}
