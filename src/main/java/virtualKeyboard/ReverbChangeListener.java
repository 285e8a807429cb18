package virtualKeyboard;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards reverb slider changes, unchanged, to the panel's changeReverb handler.
 */
final class ReverbChangeListener implements ChangeListener {
   private SynthControlPanel keyboard;
   
   ReverbChangeListener(SynthControlPanel keyboard) {
      this.keyboard = keyboard;
   }
   
   @Override
   public final void stateChanged(ChangeEvent e) {
      keyboard.changeReverb(e);
   }
   
}
