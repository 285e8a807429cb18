package virtualKeyboard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards instrument combo selections, unchanged, to the panel's instrumentComboActionPerformed handler.
 */
final class ResetActionListener implements ActionListener {
   private SynthControlPanel keyboard;
   
   ResetActionListener(SynthControlPanel keyboard) {
      this.keyboard = keyboard;
   }
   
   @Override
   public final void actionPerformed(ActionEvent e) {
      keyboard.instrumentComboActionPerformed(e);
   }
   
}
