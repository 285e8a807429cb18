/*
 * When the user closes the dialog window, marks the given close button as the option pane's
 * initial value, so the dialog's caller reports that button as the chosen option.
 */
package app.util;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JOptionPane;

final class WindowCloseListener extends WindowAdapter {
    private JOptionPane optionPane;
    private JButton closeButton;

    WindowCloseListener(final JOptionPane optionPane, final JButton closeButton) {
        super();
        this.optionPane = optionPane;
        this.closeButton = closeButton;
    }

    @Override
    public final void windowClosing(final WindowEvent we) {
        this.optionPane.setInitialValue(this.closeButton);
    }
}
