package app.button;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;

final class PushButtonKeyListener extends KeyAdapter {

  /**
   * The button
   */
  private PushButton owner;

  /**
   * Constructor
   */
  PushButtonKeyListener(PushButton owner) {
    super();
    this.owner = owner;
  }

  /**
   * Press the button and repaint
   * 
   * @param e
   *          the event
   */
  public final void keyPressed(KeyEvent e) {

    // Only a bare space counts: with Shift, Ctrl or any other modifier held, the key is ignored.
    // Key auto-repeat only sets pressed again.
    if (e.getKeyCode() == KeyEvent.VK_SPACE && e.getModifiersEx() == 0)
      if (owner.isEnabled() && owner.toggleMode) {
        owner.pressed = true;
        owner.repaint();
      }
  }

  /**
   * Release the button and repaint
   * 
   * @param e
   *          the event
   */
  public final void keyReleased(KeyEvent e) {

    // If enabled
    if (e.getKeyCode() == KeyEvent.VK_SPACE && e.getModifiersEx() == 0) {

      // The action fires on release, not on press, as in the mouse listener. A space released with
      // a modifier held never fires it.
      if (owner.isEnabled()) {
        if (owner.toggleMode) {
          owner.pressed = false;
          owner.repaint();
        }

        // Fire the action event
        {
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
}
