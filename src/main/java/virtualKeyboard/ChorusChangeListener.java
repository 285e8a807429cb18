package virtualKeyboard;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards velocity knob changes, unchanged, to the panel's velocitySliderStateChanged handler.
 */
final class ChorusChangeListener implements ChangeListener {
   
   private SynthControlPanel keyboard;
   
   ChorusChangeListener(SynthControlPanel keyboard) {
      this.keyboard = keyboard;
   }
   
   @Override
   public final void stateChanged(ChangeEvent e) {
      keyboard.velocitySliderStateChanged(e);
   }
   
}
