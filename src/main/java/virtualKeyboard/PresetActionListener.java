package virtualKeyboard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards reset button actions, unchanged, to the panel's resetButtonActionPerformed handler.
 */
final class PresetActionListener implements ActionListener {
   
   private SynthControlPanel keyboard;
   
   PresetActionListener(SynthControlPanel keyboard) {
      this.keyboard = keyboard;
   }
   
   @Override
   public final void actionPerformed(ActionEvent e) {
      keyboard.resetButtonActionPerformed(e);
   }
   
}
