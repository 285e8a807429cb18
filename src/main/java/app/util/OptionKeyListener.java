/*
 * Gives the option dialog keyboard control, treating the option pane's initial value as the
 * current selection. Right, Left and Tab move that selection through the options array. Enter,
 * Space and Escape close the dialog. Enter and Space keep the current selection as the result,
 * while Escape first makes the cancel button the result.
 */
package app.util;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Ovládání dialogového okna s volbami z klávesnice.
 */
final class OptionKeyListener extends KeyAdapter {
    private JDialog dialog;
    private JOptionPane optionPane;
    private JButton cancelButton;
    private Object[] options;

    OptionKeyListener(final JDialog dialog,
                       final JOptionPane optionPane,
                       final JButton cancelButton,
                       final Object[] options) {
        super();

        this.dialog = dialog;
        this.optionPane = optionPane;
        this.cancelButton = cancelButton;
        this.options = options;
    }

    @Override
    public final void keyPressed(final KeyEvent ke) {
        Object value;
        int indexOfValue;

        // Any key not listed falls to the default branch and is ignored.
        switch (ke.getKeyCode()) {
            case KeyEvent.VK_ENTER:
                /* hide dialog */
                this.dialog.dispose();
                break;

            case KeyEvent.VK_SPACE:
                /* hide dialog */
                this.dialog.dispose();
                break;

            case KeyEvent.VK_RIGHT:
                // The lookup compares by identity, so if the current value is not among the
                // options the index stays 0 and Right moves to the second option.
                indexOfValue = 0;
                value = this.optionPane.getInitialValue();
                for (int i = 0; i < this.options.length; i++) {
                    if (this.options[i] == value) {
                        indexOfValue = i;
                        break;
                    }
                }

                indexOfValue++;
                // At the last option Right does nothing rather than wrapping; with three options,
                // index 2 becomes 3 and the method returns unchanged.
                if (indexOfValue > this.options.length - 1) {
                    return;
                }
                this.optionPane.setInitialValue(this.options[indexOfValue]);
                // Moves keyboard focus to the newly chosen button so the visible selection follows
                // the stored value.
                this.optionPane.selectInitialValue();
                break;

            case KeyEvent.VK_LEFT:
                indexOfValue = 0;
                value = this.optionPane.getInitialValue();
                for (int i = 0; i < this.options.length; i++) {
                    if (this.options[i] == value) {
                        indexOfValue = i;
                        break;
                    }
                }

                indexOfValue--;
                // Left stops at the first option in the same way, with no wrap.
                if (indexOfValue < 0) {
                    return;
                }
                this.optionPane.setInitialValue(this.options[indexOfValue]);
                this.optionPane.selectInitialValue();
                break;

            case KeyEvent.VK_TAB:
                indexOfValue = 0;
                value = this.optionPane.getInitialValue();
                for (int i = 0; i < this.options.length; i++) {
                    if (this.options[i] == value) {
                        indexOfValue = i;
                        break;
                    }
                }

                indexOfValue++;
                // Unlike Right, Tab wraps around; from the last of three options, index 3 becomes
                // 0.
                if (indexOfValue > this.options.length - 1) {
                    indexOfValue = 0;
                }
                this.optionPane.setInitialValue(this.options[indexOfValue]);
                this.optionPane.selectInitialValue();

                break;

            case KeyEvent.VK_ESCAPE:
                /* close, hide */
                this.optionPane.setInitialValue(this.cancelButton);
                this.dialog.dispose();
                break;

            default:
                return;
        }
    }
}
