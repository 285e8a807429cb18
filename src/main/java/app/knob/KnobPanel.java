package app.knob;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel with integrated knob control
 * <p/>
 * <p/>
 * Features:<br>
 * Optional title<br>
 * Possibility to reset knob to default value by ctrl-click or by a button (this
 * can also be disabled)<br>
 * Use of Decrement and Increment buttons
 */
public class KnobPanel extends JPanel {
    // GUI components
    private JLabel buttonLabel;
    private JLabel knobLabel;
    private JLabel disabledLabel;
    private JLabel titleLabel;
    private JLabel valueLabel;

    // face images
    private static Image scaleImage;

    // more images
    private static Image topShadowImage;
    /**
     * One body frame is picked as imageIndex mod 16. A resource that fails to load leaves its
     * entry null.
     */
    private static final Image[] bodyImages = new Image[16];
    /**
     * One mark frame for each index from 0 to 120.
     */
    private static final Image[] markImages = new Image[121];

    /**
     * ARGB value 0 with alpha enabled is fully transparent.
     */
    private static final Color transparent = new Color(0, true);

    /**
     * The 39×36 composite that the dial label shows as its icon; it is locked while it is being
     * redrawn.
     */
    private final BufferedImage buffer;
    private final Image faceImage = new BufferedImage(26, 26, BufferedImage.TYPE_INT_ARGB);

    int value = 0;
    private int maximum = 100;
    private int minimum = 0;
    private float divisor = 1.0f;
    private float zoomFactor = 1.0f;
    private boolean hidden = false;

    boolean enabled = true;
    boolean clickable = true;
    boolean hintHidden = true;

    private boolean integerMode = true;
    private boolean autoRange = false;
    private boolean showSign = false;
    private int decimals = -1;
    private String suffix = "";

    int defaultValue = 0;
    private int lastChangeValue = 0;

    private boolean buttonShown = true;
    private boolean resetOnRelease = false;
    private boolean wheelEnabled = false;

    private Object[] userData = null;

    private boolean ready = false;
    private String pendingText = null;

    private int imageIndex = 0;
    private final Object indexLock = new Object();

    static {
        URL url;
        // A missing resource is only logged and leaves the image null.
        if ((url = KnobPanel.class.getResource("/rkgui/knob/scale.png")) != null) {
            scaleImage = new ImageIcon(url).getImage();
        } else {
            System.err.println("Cannot load image");
            scaleImage = null;
        }
        if ((url = KnobPanel.class.getResource("/rkgui/knob/topShadow.png")) != null) {
            topShadowImage = new ImageIcon(url).getImage();
        } else {
            System.err.println("Cannot load image");
            topShadowImage = null;
        }
        for (int i = 0; i < 16; i++) {
            if ((url = KnobPanel.class
                    .getResource("/rkgui/knob/body" + ((i < 10) ? "0" + i : "" + i) + ".png")) != null) {
                bodyImages[i] = new ImageIcon(url).getImage();
            } else {
                System.err.println("Cannot load image");
            }
        }
        for (int i = 0; i < 121; i++) {
            if ((url = KnobPanel.class.getResource("/rkgui/knob/mark"
                    + ((i < 10) ? "00" + i : (i < 100) ? "0" + i : "" + i) + ".png")) != null) {
                markImages[i] = new ImageIcon(url).getImage();
            } else {
                System.err.println("Cannot load image");
            }
        }
    }

    private Color faceColor = new Color(150, 140, 140);

    /** Create a new knob panel. */
    public KnobPanel() {
        super();
        // create components
        buffer = new BufferedImage(39, 36, BufferedImage.TYPE_INT_ARGB);

        disabledLabel = new JLabel();
        knobLabel = new JLabel();
        titleLabel = new JLabel();
        valueLabel = new JLabel();
        buttonLabel = new JLabel();

        this.setOpaque(false);
        this.setLayout(new GridBagLayout());

        disabledLabel.setFont(new Font("Dialog", Font.PLAIN, 10));
        disabledLabel.setHorizontalAlignment(SwingConstants.CENTER);
        disabledLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/rkgui/knob/invalid.png")));
        disabledLabel.setFocusable(false);
        disabledLabel.setRequestFocusEnabled(false);
        disabledLabel.setVerifyInputWhenFocusTarget(false);
        disabledLabel.addMouseListener(new DisabledLabelMouseHandler(this));
        disabledLabel.addMouseMotionListener(new DisabledLabelDragHandler(this));
        java.awt.GridBagConstraints gridBagConstraints0;
        gridBagConstraints0 = new java.awt.GridBagConstraints();
        gridBagConstraints0.gridx = 0;
        gridBagConstraints0.gridy = 2;
        this.add(disabledLabel, gridBagConstraints0);

        knobLabel.setFont(new Font("Dialog", Font.PLAIN, 10));
        knobLabel.setHorizontalAlignment(SwingConstants.CENTER);
        knobLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/rkgui/knob/scale.png")));
        knobLabel.setDoubleBuffered(true);
        knobLabel.addMouseListener(new KnobLabelMouseHandler(this));
        knobLabel.addMouseMotionListener(new KnobLabelDragHandler(this));
        java.awt.GridBagConstraints gridBagConstraintsA;
        gridBagConstraintsA = new java.awt.GridBagConstraints();
        gridBagConstraintsA.gridx = 0;
        // Same cell as disabledLabel; only one of the two is meant to be visible at a time.
        gridBagConstraintsA.gridy = 2;
        this.add(knobLabel, gridBagConstraintsA);

        titleLabel.setFont(new Font("Dialog", Font.PLAIN, 10));
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        titleLabel.setText("Title:");
        java.awt.GridBagConstraints gridBagConstraints1;
        gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // A negative ipady shrinks the text row to below its preferred height.
        gridBagConstraints1.ipady = -2;
        this.add(titleLabel, gridBagConstraints1);

        valueLabel.setFont(new Font("Dialog", Font.PLAIN, 10));
        valueLabel.setHorizontalAlignment(SwingConstants.CENTER);
        valueLabel.setText("0");
        java.awt.GridBagConstraints gridBagConstraints2;
        gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.ipady = -2;
        gridBagConstraints2.weightx = 1.0;
        this.add(valueLabel, gridBagConstraints2);

        buttonLabel.setFont(new Font("Dialog", Font.PLAIN, 10));
        buttonLabel.setHorizontalAlignment(SwingConstants.CENTER);
        buttonLabel.setIcon(new ImageIcon(getClass().getResource("/rkgui/knob/buttons.png")));
        buttonLabel.addMouseListener(new ButtonMouseHandler(this));
        java.awt.GridBagConstraints gridBagConstraints3;
        gridBagConstraints3 = new java.awt.GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 3;
        gridBagConstraints3.insets = new Insets(1, 0, 0, 0);
        this.add(buttonLabel, gridBagConstraints3);

        // The face is painted once: a filled circle in faceColor with the top shadow over it.
        // renderImage reuses it.
        Graphics g = faceImage.getGraphics();
        g.setColor(faceColor);
        g.fillOval(0, 0, 26, 26);
        g.drawImage(topShadowImage, 0, 0, null);
        g.dispose();

        // set correct image
        renderImage();
        knobLabel.setIcon(new ImageIcon(buffer, null));

        // show disabled label only while the hint is not hidden
        disabledLabel.setVisible(!hintHidden);

        // set initial value
        setValue(defaultValue);

    }

    /** Hide disabled label and show scale. */
    void hideDisabledLabel(boolean hideMe) {
        // hintHidden only ever goes from false to true, so once hidden the hint label stays
        // hidden.
        if (!hintHidden) {
            hintHidden = true;
            disabledLabel.setVisible(false);
        }
    }

    @Override
    public void setToolTipText(String s) {
        // The child labels cover the panel, so each one needs the tip for it to appear anywhere on
        // the knob.
        super.setToolTipText(s);
        titleLabel.setToolTipText(s);
        valueLabel.setToolTipText(s);
        knobLabel.setToolTipText(s);
        buttonLabel.setToolTipText(s);
    }

    @Override
    public String getToolTipText() {
        return super.getToolTipText();
    }

    /**
     * Returns the current value of the knob control.
     *
     * @return Current value.
     */
    public final int getValue() {
        return value;
    }

    /**
     * Sets the current value of the knob control.
     *
     * @param v
     *            New value.
     */
    public final void setValue(int v) {
        // Clamps to [minimum, maximum]. The minimum check runs last, so it wins if minimum exceeds
        // maximum. Redraw, text update and listeners happen only when the clamped value differs
        // from the previous one.
        int curVal = value;
        value = v;
        // range check
        if (value > maximum) {
            value = maximum;
        }
        if (value < minimum) {
            value = minimum;
        }
        if (value != curVal) {
            // has been modified
            int fraction = 0;
            int range = maximum - minimum;
            // An empty or inverted range always shows frame 0.
            if (range > 0) {
                // Maps the value to a frame 0..120. With min 0 and max 100, value 50 gives 60.5,
                // which rounds to 61. Value 100 gives 121 and is clamped to 120 below.
                fraction = roundToInt(((float) (value - minimum) / range) * 121f);
            }
            // ensure range
            if (fraction < 0) {
                fraction = 0;
            }
            if (fraction > 120) {
                fraction = 120;
            }
            // update image
            synchronized (indexLock) {
                imageIndex = fraction;
            }
            renderImage();
            // send knob updated to compnents
            knobLabel.repaint();
            // update text
            updateText();
            // fire event
            for (ChangeListener l : changeListeners) {
                l.stateChanged(new ChangeEvent(this));
            }
        }
    }

    /**
     * Sets the maximal value for the value range of the knob control.
     *
     * @param max
     *            The maximum value.
     */
    public final void setMaximum(int max) {
        maximum = max;
        // force update
        forceUpdate();
    }

    /**
     * Sets the minimal value for the value range of the knob control.
     *
     * @param min
     *            The minimum value.
     */
    public final void setMinimum(int min) {
        minimum = min;
        // force update
        forceUpdate();
    }

    /**
     * Sets the title of the knob panel.
     *
     * @param text
     *            Title text. No title is shown if <code>null</code>.
     */
    public final void setTitle(String text) {
        if (text == null) {
            // hide title
            titleLabel.setVisible(false);
        } else {
            // set title text
            titleLabel.setText(text);
            titleLabel.setVisible(true);
        }
    }

    /**
     * Returns enabled state.
     *
     * @return Enabled State
     */
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Enables or disables the knob control.
     *
     * @param s
     *            New enable state.
     */
    @Override
    public void setEnabled(boolean s) {
        boolean enabledChanged = (enabled != s);
        //
        enabled = s;
        if (enabledChanged) {
            // modify GUI components
            titleLabel.setEnabled(enabled);
            valueLabel.setEnabled(enabled);

            knobLabel.setEnabled(enabled);
            // A new icon makes JLabel rebuild its greyed disabled icon from the current buffer
            // image.
            knobLabel.setIcon(new ImageIcon(buffer, null));

            buttonLabel.setEnabled(enabled);

            if (!enabled) {
                // stop dragging if necessary
                dragging = false;
            }
        }
    }

    public final void addChangeListener(ChangeListener listener) {
        changeListeners.add(listener);
    }

    public final void setButtonVisible(boolean s) {
        buttonShown = s;
        buttonLabel.setVisible(buttonShown);
    }

    /**
     * Sets the default value of the knob control.
     *
     * @param d
     *            New default value.
     */
    public final void setDefaultValue(int d) {
        defaultValue = d;
    }

    /**
     * Sets the text color of the rotary knob.
     *
     * @param c
     *            New text color.
     */
    public final void setTextColor(Color c) {
        titleLabel.setForeground(c);
        valueLabel.setForeground(c);
    }

    /**
     * Enables or disables the "reset on release" feature.
     */
    public final void setResetOnRelease(boolean r) {
        resetOnRelease = r;
    }

    /**
     * Enables or disables the show sign feature: the plus sign is shown for
     * values greater than zero.
     */
    public final void setShowSign(boolean s) {
        showSign = s;
        updateText();
    }

    private void forceUpdate() {
        int oldValue = value;
        // Parking value at Integer.MAX_VALUE makes setValue see a change. The value is then
        // clamped to the new range, redrawn and relabelled, and listeners fire even when it ends
        // up the same.
        value = Integer.MAX_VALUE;
        setValue(oldValue);
    }

    // update text
    private void updateText() {
        if (integerMode) {
            {
                StringBuffer sb = new StringBuffer();
                if (showSign && (value > 0)) {
                    sb.append('+');
                }
                // add raw value
                sb.append("" + value);
                // add suffix
                sb.append(suffix);
                // set text
                valueLabel.setText(sb.toString());
            }
        } else {
            // Example: value 1234, divisor 100, decimals 1 gives 12.34, then 123.4, rounded to
            // 123, shown as 12.3.
            float floatValue = value / divisor;
            // precalculation
            switch (decimals) {
                case 1:
                    floatValue = roundToInt(floatValue * 10f);
                    floatValue = floatValue / 10f;
                    break;
                case 2:
                    floatValue = roundToInt(floatValue * 100f);
                    floatValue = floatValue / 100f;
                    break;
                case 3:
                    floatValue = roundToInt(floatValue * 1000f);
                    floatValue = floatValue / 1000f;
                    break;
                case 4:
                    floatValue = roundToInt(floatValue * 10000f);
                    floatValue = floatValue / 10000f;
                    break;
                case 5:
                    floatValue = roundToInt(floatValue * 100000f);
                    floatValue = floatValue / 100000f;
                    break;
                case 6:
                    floatValue = roundToInt(floatValue * 1000000f);
                    floatValue = floatValue / 1000000f;
                    break;
                default:
                    break;
            }
            // make string
            StringBuffer sb = new StringBuffer();
            if (showSign && (floatValue > 0f)) {
                sb.append('+');
            }
            // With zero decimals the number is shown with no decimal point.
            if (decimals == 0) {
                // make string
                sb.append(roundToInt(floatValue));
            } else {
                sb.append(floatValue);
                // chop accordingly
                if (decimals > 0) {
                    int i = sb.indexOf(".");
                    if (i != -1) {
                        int l = sb.length();
                        // Cuts digits beyond decimals after the point but never pads: 0.5 with
                        // decimals 2 stays "0.5".
                        int toChop = l - i - 1 - decimals;
                        if (toChop > 0) {
                            sb.delete(l - toChop, l);
                        }
                    }
                }
            }
            sb.append(suffix);
            valueLabel.setText(sb.toString());
        }
    }

    private void renderImage() {
        synchronized (buffer) {
            Graphics2D g = (Graphics2D) buffer.getGraphics();
            // clear background
            g.setBackground(transparent);
            g.clearRect(0, 0, buffer.getWidth(), buffer.getHeight());
            // get current image index
            int ci = 0;
            synchronized (indexLock) {
                ci = imageIndex;
            }
            // Layers go back to front: scale, face, body, mark. Reordering them would hide one
            // layer under another.
            g.drawImage(scaleImage, 0, 0, null);
            synchronized (overlayLock) {
                g.drawImage(faceImage, 6, 7, null);
            }
            // The body cycles through 16 frames, while the mark uses all 121 positions.
            g.drawImage(bodyImages[ci % 16], 4, 5, null);
            g.drawImage(markImages[ci], 4, 5, null);
            g.dispose();
        }
    }

    /**
     * Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3. A plain cast would truncate
     * toward zero.
     */
    private static int roundToInt(float f) {
        if (f >= 0f) {
            return (int) (f + 0.5f);
        } else {
            return (int) (f - 0.5f);
        }
    }

    private boolean dragging = false;
    private float lastAngle;
    private float angleAccumulator;
    private int dragStartValue;
    private final Object overlayLock = new Object();
    private List<ChangeListener> changeListeners = new LinkedList<ChangeListener>();

    void onRelease(MouseEvent e) {
        // Only the left button ends a drag or triggers a reset on release.
        if (e.getButton() == MouseEvent.BUTTON1) {
            dragging = false;
            if (resetOnRelease) {
                setValue(defaultValue);
            }
        }
    }

    void onDrag(MouseEvent e) {
        if (!dragging) {
            return;
        }
        // calc offset
        int dx = e.getX() - 19;
        int dy = e.getY() - 19;
        // detect dead zone
        if ((dx == 0) && (dy == 0)) {
            return;
        }
        // calculate angle
        float angle = (float) Math.atan2(dy, dx);
        // calculate difference
        float angleDelta = angle - lastAngle;
        // make sure delta is continues
        if (angleDelta > 3.14f) {
            angleDelta -= 2f * (float) Math.PI;
        } else if (angleDelta < -3.14f) {
            angleDelta += 2f * (float) Math.PI;
        }
        // add delta to angle accu
        // for decent get this devided by 5
        angleAccumulator += (angleDelta * (maximum - minimum)) / 5f;
        // set as value relative to start position
        setValue(dragStartValue + roundToInt(angleAccumulator));
        // update angle
        lastAngle = angle;
    }

    void onPress(MouseEvent e) {
        // check flags and button
        if (enabled & clickable & (e.getButton() == MouseEvent.BUTTON1)) {
            // check for control key
            if (e.isControlDown()) {
                // disable drag mode
                dragging = false;
                if (!hintHidden) {
                    // hide label
                    hideDisabledLabel(true);
                    // reset knob
                    value = Integer.MAX_VALUE;
                }
                setValue(defaultValue);
            } else {
                // hide label if necessary
                if (!hintHidden) {
                    hideDisabledLabel(true);
                    // set dial to correct value
                    forceUpdate();
                }
                // calc offset
                int dx = e.getX() - 19;
                int dy = e.getY() - 19;
                // detect dead zone
                if ((dx == 0) && (dy == 0)) {
                    // A press at the centre starts from angle 0.
                    lastAngle = 0f;
                } else {
                    // calculate angle
                    lastAngle = (float) Math.atan2(dy, dx);
                }
                // clear accu
                angleAccumulator = 0f;
                // store start value
                dragStartValue = value;
                // enter drag mode
                dragging = true;
            }
        }
    }

    /**
     * One timer per panel drives the button auto-repeat; repeatTask holds the running task so a
     * release can cancel it. Its thread is a daemon, so it does not keep the program running.
     */
    final Timer timer = new Timer(true);
    TimerTask repeatTask;
}
