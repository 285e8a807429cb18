package virtualKeyboard;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards all-notes-off button actions, unchanged, to the panel's allNotesOffButtonActionPerformed handler.
 */
final class OctaveActionListener implements ActionListener {
   private SynthControlPanel keyboard;
   
   OctaveActionListener(SynthControlPanel keyboard) {
      this.keyboard = keyboard;
   }
   
   @Override
   public final void actionPerformed(ActionEvent e) {
      keyboard.allNotesOffButtonActionPerformed(e);
   }
   
}
