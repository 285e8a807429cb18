package virtualKeyboard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards reset button actions, unchanged, to the panel's resetSynth handler.
 */
final class ResetActionListener implements ActionListener {
   private SynthControlPanel keyboard;
   
   ResetActionListener(SynthControlPanel keyboard) {
      this.keyboard = keyboard;
   }
   
   @Override
   public final void actionPerformed(ActionEvent e) {
      keyboard.resetSynth(e);
   }
   
}
