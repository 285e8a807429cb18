package virtualKeyboard;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards pitch-bend knob changes, unchanged, to the panel's pitchBendSliderStateChanged handler.
 */
final class VolumeChangeListener implements ChangeListener {
   private SynthControlPanel keyboard;
   
   VolumeChangeListener(SynthControlPanel keyboard) {
      this.keyboard = keyboard;
   }
   
   @Override
   public final void stateChanged(ChangeEvent e) {
      keyboard.pitchBendSliderStateChanged(e);
   }
   
}
