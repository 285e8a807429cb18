package virtualKeyboard;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Forwards volume slider changes, unchanged, to the panel's changeVolume handler.
 */
final class VolumeChangeListener implements ChangeListener {
   private SynthControlPanel keyboard;
   
   VolumeChangeListener(SynthControlPanel keyboard) {
      this.keyboard = keyboard;
   }
   
   @Override
   public final void stateChanged(ChangeEvent e) {
      keyboard.changeVolume(e);
   }
   
}
