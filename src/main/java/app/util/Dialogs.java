package app.util;

import java.awt.AWTKeyStroke;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

/**
 * Utilita zjednodušující zobrazování všelijakých dialogových oken.
 */
public final class Dialogs {
    /**
     * This sets only the title of the error dialog. Any value other than SLOVAK or DEUTSCH gives
     * "Error".
     */
    private static Language language = Language.ENGLISH;

    private static final Font font = new Font("Dialog", Font.BOLD, 12);
    private static final Insets zeroInsets = new Insets(0, 0, 0, 0);

    static {
        // This runs once, when the class is first used, and sets the message font for every
        // JOptionPane in the JVM.
        UIManager.put("OptionPane.messageFont", new FontUIResource(font));
    }

    /**
     * Zkontroluje, že cesta k aplikaci neobsahuje žádné adresáře, které končí retězcem '!'.
     * V takovém případě zobrazí chybu a ukončí program.
     */
    public static void validateAppPath() {
        // The walk goes from the working directory up to the root. Any exception along the way is
        // also shown and ends the process with -1.
        try {
            File path = new File(System.getProperty("user.dir"));
            while (path != null) {
                if (path.getName().endsWith("!")) {
                    throw new RuntimeException("Application path cannot contain directory which ends with '!'");
                }
                path = path.getParentFile();
            }
        } catch (final Throwable ex) {
            ex.printStackTrace();
            showError(null, ex);
            System.exit(-1); // abnormal
        }
    }

    /**
     * Metoda pro výpočet pozice pro zarovnání okna na střed obrazovky.
     *
     * @param maxSize velikost okna
     * @return levý horní roh okna
     */
    public static Point centerPoint(final Dimension maxSize) {
        // A 800x600 window on a 1920x1080 screen gives (560, 240). A window larger than the screen
        // gives negative coordinates.
        final Point p = new Point();
        final Dimension sc = Toolkit.getDefaultToolkit().getScreenSize();
        sc.width -= maxSize.width;
        sc.height -= maxSize.height;
        sc.width /= 2;
        sc.height /= 2;
        p.setLocation(sc.width, sc.height);
        return p;
    }

    /**
     * Zobrazuje dialogové okno s nadpisem "Chyba" a zprávou výjimky v textu.
     *
     * @param parent    rodičovské okno
     * @param throwable vyhozená výjimka/chyba
     */
    public static void showError(final Window parent, final Throwable throwable) {
        // If the exception has no message, its simple class name is shown instead, so the dialog
        // is never blank.
        final String message = (throwable.getMessage() == null) ? throwable.getClass().getSimpleName() : throwable.getMessage();

        String title = "Error";
        switch (language) {
            case SLOVAK:
                title = "Chyba";
                break;

            case DEUTSCH:
                title = "Fehler";
                break;
        }

        Window owner = parent;
        // Without a visible owner, an undecorated zero-size frame is placed at the screen centre
        // to own the dialog.
        if (owner == null || (owner != null && !owner.isVisible())) {
            final JFrame frame = new JFrame(title);

            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.setIconImage(null);
            frame.setUndecorated(true);
            final Dimension invDim = new Dimension(0, 0);
            frame.setPreferredSize(invDim);
            final Point pnt = centerPoint(invDim);
            frame.setBounds(pnt.x, pnt.y, invDim.width, invDim.height);
            frame.pack();
            frame.setVisible(true);
            owner = frame;
        }


        // The button cannot take focus, so all keys reach the dialog's OptionKeyListener.
        final Dimension dim = new Dimension(70, 23);

        final JButton ok = new JButton("OK");
        ok.setPreferredSize(dim);
        ok.setFocusable(false);
        ok.setFont(font);
        ok.setMargin(zeroInsets);

        // The single OK button is the option, the default and the cancel choice, so every way of
        // closing selects it.
        showOptionDialog(owner, message, title, JOptionPane.YES_NO_OPTION, new Object[]{ok}, ok, ok);

        // Only the temporary frame made above is disposed; the caller's window is left open.
        if (owner != parent) {
            owner.dispose();
        }
    }

    /**
     * Zobrazuje dialogové okno s nadpisem "Chyba" a zprávou výjimky v textu.
     *
     * @param throwable vyhozená výjimka/chyba
     */
    public static void showError(final Throwable throwable) {
        showError(null, throwable);
    }

    /**
     * Zobrazuje dialog vizuálně stejný jako "JOptionPane#showOptionDialog(Component, Object, String, int, int, Icon,
     * Object[], Object)", ale s vlastním ovládáním z klávesnice.
     */
    private static Object showOptionDialog(final Window parent,
                                           final String message,
                                           final String title,
                                           final int optionType,
                                           final Object[] options,
                                           final JButton defaultOption,
                                           final JButton cancelOption) {
        final JOptionPane pane = new JOptionPane(message, JOptionPane.ERROR_MESSAGE, optionType, null, options, defaultOption);

        final JDialog dialog;
        if (parent instanceof Frame) {
            dialog = new JDialog((Frame) parent, title, true);
        } else if (parent instanceof Dialog) {
            dialog = new JDialog((Dialog) parent, title, true);
        } else {
            // Parents that are not a Frame or a Dialog get a new hidden frame as owner, disposed
            // once the dialog closes.
            dialog = new JDialog(new JFrame("Null or unrecognized parent"), title, true);
        }

        /* Prázdná množina vypne přechod fokusu klávesou Tab, tu obsluhuje OptionKeyListener */
        final Set<AWTKeyStroke> keys = new HashSet<AWTKeyStroke>();

        dialog.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, keys);

        dialog.getContentPane().add(pane);
        dialog.pack();
        dialog.setLocation(centerPoint(dialog.getSize()));
        dialog.setResizable(false);
        // Keys are handled on the dialog itself, because Tab traversal is switched off above.
        dialog.addKeyListener(new OptionKeyListener(dialog, pane, cancelOption, options));

        /* Zavření okna vybere tlačítko pro zrušení */
        dialog.addWindowListener(new WindowCloseListener(pane, cancelOption));

        /* Události z tlačítek dialogu */
        for (int i = 0; i < options.length; i++) {
            ((JButton) options[i]).addActionListener(new OptionButtonListener(pane, options[i], dialog));
        }


        // The dialog is modal, so this blocks until one of the listeners disposes it.
        dialog.setVisible(true);
        if (dialog.getOwner() != parent) {
            dialog.getOwner().dispose();
        }

        // The listeners store the chosen button in the pane's initial value, so that value is the
        // result.
        return pane.getInitialValue();
    }
}
