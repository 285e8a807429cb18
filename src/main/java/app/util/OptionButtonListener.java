/*
 * Records which option button was clicked by storing it as the option pane's initial value and
 * then disposing the dialog; Dialogs reads that value back once the modal dialog returns.
 */
package app.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

final class OptionButtonListener implements ActionListener {
    private JOptionPane optionPane;
    private Object option;
    private JDialog dialog;

    OptionButtonListener(final JOptionPane optionPane,
                          final Object option,
                          final JDialog dialog) {
        this.optionPane = optionPane;
        this.option = option;
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(final ActionEvent ae) {
        // Set before dispose so the value is already in place when the blocking setVisible call
        // returns.
        this.optionPane.setInitialValue(option);
        this.dialog.dispose();
    }
}
