package app.button;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * A simple push button with a text label
 */
public final class PushButton extends JComponent {

  private static final Font labelFont = new Font("Dialog", Font.PLAIN, 10);
  /**
   * The dash array {1} draws one pixel on and one pixel off, which gives a dotted focus rectangle.
   */
  private static final Stroke focusStroke = new BasicStroke(1, BasicStroke.CAP_BUTT,
      BasicStroke.JOIN_BEVEL, 0, new float[] { 1 }, 0);

  private boolean armed = false;

  /**
   * True if the button is pushed
   */
  boolean pressed = false;

  /**
   * The label in the middle
   */
  private final JLabel titleLabel;

  /**
   * The color used for the face of the button
   */
  private Color baseColor = new Color(160, 140, 120);

  /**
   * The color used for the shadow
   */
  private Color shadowColor = null;
  /**
   * Derived by updateShades from shadowColor, one darkening step further.
   */
  private Color shadowColorDark = null;

  /**
   * The color used for highlight
   */
  private Color highlightColor = null;
  private Color highlightColorLight = null;

  /**
   * The accent color
   */
  private Color accentColor = new Color(230, 220, 100);

  /**
   * The shadow shades of the accent color
   */
  private Color accentShadowColor = null;
  private Color accentShadowColorDark = null;

  /**
   * The highlight shades of the accent color
   */
  private Color accentHighlightColor = null;
  private Color accentHighlightColorLight = null;

  /**
   * If true the button is drawn pressed while the mouse button or the space
   * key is held down.
   */
  boolean toggleMode = false;

  /**
   * List of listeners
   */
  final List<ActionListener> listeners = new LinkedList<ActionListener>();

  /**
   * True if the component has the focus
   */
  boolean focused = false;

  /**
   * Main constructor
   */
  public PushButton() {
    super();

    // Enable input methods
    enableInputMethods(true);

    // Create the label
    titleLabel = new JLabel("Title");
    titleLabel.setFont(labelFont);
    titleLabel.setForeground(Color.black);
    titleLabel.setHorizontalAlignment(SwingConstants.CENTER);

    // Set the layout for the button
    setLayout(new BorderLayout());
    // JLabel is not opaque by default, so the bevel painted by paintComponent stays visible around
    // the centred text.
    add(titleLabel, BorderLayout.CENTER);

    // Make the component focusable
    setFocusable(true);

    // Update the shades
    updateShades();

    // Listen to the mouse
    addMouseListener(new PushButtonMouseListener(this));

    // Listen for focus
    addFocusListener(new PushButtonFocusListener(this));

    // Listen to keyboard
    addKeyListener(new PushButtonKeyListener(this));
  }

  /**
   * Enable/disable the button
   */
  public final void setEnabled(boolean enabled) {
    // The label is disabled too, so its text takes the disabled look. The listeners check
    // isEnabled before pressing or firing.
    super.setEnabled(enabled);
    titleLabel.setEnabled(enabled);
  }

  /**
   * Set the title
   * 
   * @param title
   *          the new title of the button
   */
  public final void setTitle(String title) {
    titleLabel.setText(title);
  }

  /**
   * Set the label's font
   */
  public final void setFont(Font font) {
    // The font is kept on the label, not on the component, and getFont reads it back from there.
    titleLabel.setFont(font);
  }

  /**
   * Get the label's font
   */
  public final Font getFont() {
    return titleLabel.getFont();
  }

  /**
   * Set the toggle mode
   * 
   * @param toggleMode
   *          true to draw the button pressed while held down with the mouse
   *          or the space key.
   */
  public final void setToggleMode(boolean toggleMode) {
    this.toggleMode = toggleMode;
  }

  /**
   * Set the color of the label
   */
  public final void setForeground(Color foreground) {
    titleLabel.setForeground(foreground);
  }

  /**
   * Get the color of the label
   */
  public final Color getForeground() {
    return titleLabel.getForeground();
  }

  /**
   * Set the base color of the button and update the shades
   * 
   * @param baseColor
   *          the new base color
   */
  public final void setBaseColor(Color baseColor) {
    this.baseColor = baseColor;
    // The shades derive from baseColor, so they must be recomputed before the repaint uses them.
    updateShades();
    repaint();
  }

  /**
   * Add an action listener
   * 
   * @param l
   *          the listener
   */
  public final void addActionListener(ActionListener l) {
    // Listeners run in insertion order. Adding the same listener twice makes it fire twice per
    // click.
    listeners.add(l);
  }

  /**
   * Paint the button
   */
  protected final void paintComponent(Graphics g) {
    int w = getWidth();
    int h = getHeight();
    Color base = baseColor;
    Color shadow = shadowColor;
    Color shadowDark = shadowColorDark;
    Color highlight = highlightColor;
    Color highlightLight = highlightColorLight;

    // Swap colors if pressed
    if (pressed) {
      // Swapping the light and dark edges inverts the bevel, so the button looks sunken while
      // pressed.
      Color tmp = shadow;
      shadow = highlight;
      highlight = tmp;
      tmp = shadowDark;
      shadowDark = highlightLight;
      highlightLight = tmp;
    }

    // Paint the button face
    g.setColor(base);
    // The face leaves a two-pixel margin on every side for the two bevel rings drawn below.
    g.fillRect(2, 2, w - 4, h - 4);

    // Draw a bright shadow
    g.setColor(shadow);
    g.drawLine(1, h - 2, w - 2, h - 2);
    g.drawLine(w - 2, 1, w - 2, h - 2);

    // Draw a darker shadow
    g.setColor(shadowDark);
    // This outer ring sits on the outermost row and column. The brighter shadow above sits one
    // pixel inside it.
    g.drawLine(0, h - 1, w - 1, h - 1);
    g.drawLine(w - 1, 0, w - 1, h - 1);

    // Draw a bright highlight
    g.setColor(highlight);
    // Highlight lines stop one pixel short (w-3 here, w-2 for the outer ring), so they don't
    // overwrite the corner pixel already drawn in the shadow color.
    g.drawLine(1, 1, w - 3, 1);
    g.drawLine(1, 1, 1, h - 3);

    // Draw a darker highlight
    g.setColor(highlightLight);
    g.drawLine(0, 0, w - 2, 0);
    g.drawLine(0, 0, 0, h - 2);

    if (focused) {
      Graphics2D g2;

      // A copy of the Graphics takes the dashed stroke, so the caller's g keeps its original
      // stroke.
      g2 = (Graphics2D) g.create();
      g2.setStroke(focusStroke);
      // Adding 128 modulo 256 flips the top bit of each channel to contrast with the face. The
      // default face (160,140,120) gives (32,12,248).
      g2.setColor(new Color((base.getRed() + 128) & 0xff, (base.getGreen() + 128) & 0xff,
          (base.getBlue() + 128) & 0xff));
      // A size of w-5 by h-5 from (2,2) puts the dotted rectangle on the outer rows and columns of
      // the face, just inside the bevel.
      g2.drawRect(2, 2, w - 5, h - 5);
      g2.dispose();
    }
  }

  /**
   * Update the bevel related colors
   */
  private void updateShades() {
    // Each step scales a channel by 0.8. For the default red channel 160, the shadows are 128 then
    // 102 and the highlights are 200 then 250.
    final float factor = 0.8f;

    // Compute the shadow color
    shadowColor = darken(baseColor, factor);
    shadowColorDark = darken(shadowColor, factor);

    // Compute the highlight color
    highlightColor = lighten(baseColor, factor);
    highlightColorLight = lighten(highlightColor, factor);

    // Compute accent colors
    accentShadowColor = darken(accentColor, factor);
    accentShadowColorDark = darken(accentShadowColor, factor);
    accentHighlightColor = lighten(accentColor, factor);
    accentHighlightColorLight = lighten(accentHighlightColor, factor);
  }

  /**
   * Lighten a color
   * 
   * @param c
   *          the source color
   * @param factor
   *          the factor rate increase
   * @return the resulting color
   */
  private static Color lighten(Color c, float factor) {
    int red = c.getRed();
    int green = c.getGreen();
    int blue = c.getBlue();

    // Black would stay black under division, so it is replaced by (5,5,5), which later lighten
    // calls can raise.
    if (red == 0 && green == 0 && blue == 0)
      return new Color(5, 5, 5);

    // Small nonzero channels are raised to 5 so that dividing by factor can actually change them.
    // Zero channels stay zero.
    if (red > 0 && red < 5)
      red = 5;
    if (green > 0 && green < 5)
      green = 5;
    if (blue > 0 && blue < 5)
      blue = 5;

    // Each channel is capped at 255, so a light base can give equal highlight and lighter
    // highlight colors.
    return new Color(Math.min((int) (red / factor), 255), Math.min((int) (green / factor), 255),
        Math.min((int) (blue / factor), 255));
  }

  /**
   * Darken a color
   * 
   * @param c
   *          the source color
   * @param factor
   *          the factor rate decrease
   * @return the resulting color
   */
  private static Color darken(Color c, float factor) {
    // Truncation rounds down, so repeated darkening of small channels reaches 0 and stays there.
    return new Color(Math.max((int) (c.getRed() * factor), 0), Math.max(
        (int) (c.getGreen() * factor), 0), Math.max((int) (c.getBlue() * factor), 0));
  }

}
