package virtualKeyboard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards preset selections, unchanged, to the panel's selectPreset handler.
 */
final class PresetActionListener implements ActionListener {
   
   private SynthControlPanel keyboard;
   
   PresetActionListener(SynthControlPanel keyboard) {
      this.keyboard = keyboard;
   }
   
   @Override
   public final void actionPerformed(ActionEvent e) {
      keyboard.selectPreset(e);
   }
   
}
