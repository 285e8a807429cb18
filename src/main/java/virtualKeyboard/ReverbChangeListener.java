package virtualKeyboard;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards channel knob changes, unchanged, to the panel's channelSliderStateChanged handler.
 */
final class ReverbChangeListener implements ChangeListener {
   private SynthControlPanel keyboard;
   
   ReverbChangeListener(SynthControlPanel keyboard) {
      this.keyboard = keyboard;
   }
   
   @Override
   public final void stateChanged(ChangeEvent e) {
      keyboard.channelSliderStateChanged(e);
   }
   
}
