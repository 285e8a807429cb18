package virtualKeyboard;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards chorus slider changes, unchanged, to the panel's changeChorus handler.
 */
final class ChorusChangeListener implements ChangeListener {
   
   private SynthControlPanel keyboard;
   
   ChorusChangeListener(SynthControlPanel keyboard) {
      this.keyboard = keyboard;
   }
   
   @Override
   public final void stateChanged(ChangeEvent e) {
      keyboard.changeChorus(e);
   }
   
}
