package app.meter;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * A component to displays a bar volume
 */
public final class LevelMeter extends JPanel {

  /**
   * Object used for synchronization
   */
  final Object lock = new Object();

  /**
   * The off-screen buffer
   */
  BufferedImage buffer = null;

  // The bar images drawn with the bar color
  private BufferedImage filledImage = null;
  private BufferedImage emptyImage = null;

  // The bar images drawn with the peak color
  private BufferedImage filledImageAlt = null;
  private BufferedImage emptyImageAlt = null;

  /**
   * Unused helper reference
   */
  private LevelMeterHelper placeholder = null;

  /**
   * The background color
   */
  private Color backgroundColor = new Color(0, 0, 0);

  /**
   * The color of the bar
   */
  private Color barColor = new Color(0, 255, 0);

  /**
   * The alternate bar color, used when the vertical flag is set
   */
  private Color peakColor = new Color(0, 255, 0);

  /**
   * The alpha used to fill empty bar
   */
  private float fillAlpha = 0.8f;

  /**
   * The alpha used to draw the bar border
   */
  private float edgeAlpha = 0.5f;

  /**
   * The alpha used to strength the gradient under the bars
   */
  private float gradientStrength = 0.5f;

  /**
   * The text color
   */
  private Color textColor = new Color(255, 255, 255);

  /**
   * The text shadow color
   */
  private Color textShadowColor = new Color(60, 60, 60);

  /**
   * The maximum value
   */
  private int maxValue = 100;

  /**
   * The minimum value
   */
  private int minValue = 0;

  /**
   * The current value
   */
  private int value = 0;

  /**
   * See if the component is valid or not
   */
  private boolean valid = false;

  /**
   * The height in percent
   */
  private int lengthPercent = 90;

  /**
   * Indicate if the text is enabled
   */
  private boolean textEnabled = false;

  /**
   * Indicate if the meter is locked in dynamic range mode
   */
  private boolean locked = false;

  /**
   * The text to display
   */
  private String text = null;

  /**
   * The font used for the text
   */
  private Font font = new Font("Dialog", Font.PLAIN, 10);

  /**
   * True if the bar is drawn with the peak color
   */
  private boolean vertical = false;

  // The copy of the current parameters
  private int lastHalfWidth = -1;
  private int lastLevel = -1;
  private boolean lastVertical = false;
  private String lastText = "";
  /**
   * Compared separately from the others; it only decides whether the bar images are rebuilt, not
   * the buffer.
   */
  private int lastHeight = -1;
  /**
   * Set by the color and alpha setters. It forces both the bar images and the buffer to be
   * redrawn, and only a paint at a size above 2x2 clears it.
   */
  private boolean dirty = true;

  /**
   * Main constructor
   */
  public LevelMeter() {
    super();

    // Indicate this component as opaque
    setOpaque(true);

    // Listen for resize
    super.addComponentListener(new LevelMeterResizeListener(this));
  }

  /**
   * Set the font
   * 
   * @param font
   *          the new font
   */
  public final void setFont(Font font) {
    // Clearing lastText makes the next paint re-render whenever text is shown, because the drawn
    // text then differs from it.
    this.font = font;
    lastText = "";
    repaint();
  }

  /**
   * Return the current font
   * 
   * @return the current font
   */
  public final Font getFont() {
    return font;
  }

  /**
   * Update the level value
   * 
   * @param newValue
   *          the new value
   */
  public final void setValue(int newValue) {

    boolean changed = false;

    // Fields read by paintComponent change only under lock. repaint is called after leaving it.
    synchronized (lock) {

      // Check the new value
      if (value != newValue) {
        value = newValue;
        // Invalidate the component
        changed = true;
      }
    }

    // Repaint
    if (changed)
      repaint();
  }

  /**
   * Update the maximum value
   * 
   * @param newValue
   *          the new value
   */
  public final void setMaximum(int newValue) {

    boolean changed = false;

    synchronized (lock) {

      // Check the new value
      if (maxValue != newValue) {
        // Not checked against minValue. A maximum of zero or less makes the meter draw no filled
        // bars.
        maxValue = newValue;
        // Invalidate the component
        changed = true;
      }
    }

    // Repaint
    if (changed)
      repaint();
  }

  /**
   * Update the bar color
   * 
   * @param barColor
   *          the new bar color
   */
  public final void setBarColor(Color barColor) {
    synchronized (lock) {
      this.barColor = barColor;
      dirty = true;
    }
    repaint();
  }

  public final void setPeakColor(Color peak) {
    synchronized (lock) {
      peakColor = peak;
      dirty = true;
    }
    repaint();
  }

  /**
   * Select whether the bar is drawn with the peak color
   * 
   * @param vertical
   *          true to draw the bar with the peak color
   */
  public final void setVertical(boolean vertical) {

    boolean changed = false;

    synchronized (lock) {

      // Check the new value
      if (this.vertical != vertical) {
        this.vertical = vertical;
        // Invalidate the component
        changed = true;
      }
    }

    // Repaint
    if (changed)
      repaint();
  }

  /**
   * Update the alpha fill value
   * 
   * @param fillAlpha
   *          the new alpha fill value
   */
  public final void setFillAlpha(float fillAlpha) {
    synchronized (lock) {
      this.fillAlpha = fillAlpha;
      dirty = true;
    }
    repaint();
  }

  /**
   * Update the text color
   * 
   * @param textColor
   *          the new text color
   */
  public final void setTextColor(Color textColor) {
    synchronized (lock) {
      this.textColor = textColor;
      dirty = true;
    }
    repaint();
  }

  /**
   * Enable or disable the text
   * 
   * @param textEnabled
   *          true to show the text
   */
  public final void setTextEnabled(boolean textEnabled) {
    synchronized (lock) {
      this.textEnabled = textEnabled;
    }
    repaint();
  }

  /**
   * Update the label to display
   * 
   * @param newText
   *          the new text
   */
  public final void setText(String newText) {

    boolean changed = false;

    synchronized (lock) {

      // Check the new text
      if (text == null || !text.equals(newText)) {
        text = newText;
        changed = true;
      }
    }

    // Repaint
    if (changed)
      repaint();
  }

  // Techical purpose
  public final void setBackground(Color color) {
    // JPanel's constructor can call this before this class's field initializers run, while lock is
    // still null. The call is then dropped, and backgroundColor keeps its declared default.
    if (lock != null) {
      synchronized (lock) {
        backgroundColor = color;
        dirty = true;
      }
      repaint();
    }
  }

  // Technical purpose
  public final Color getBackground() {
    // Returns the meter's own color, not the value held by JComponent.
    return backgroundColor;
  }

  // Technical purpose
  public final void setPreferredSize(Dimension d) {
    super.setPreferredSize(d);
    repaint();
  }

  // Technical purpose
  public final void setSize(Dimension d) {
    super.setSize(d);
    repaint();
  }

  // Technical purpose
  public final void setMinimumSize(Dimension d) {
    super.setMinimumSize(d);
    repaint();
  }

  // Technical purpose
  public final void setMaximumSize(Dimension d) {
    super.setMaximumSize(d);
    repaint();
  }

  /**
   * Paint the component using the double buffer paradigm if necessary
   * 
   * @param g
   *          the graphics to be paint on
   */
  public final void paintComponent(Graphics g) {

    synchronized (lock) {

      // Check the surface
      boolean fullRendering = false;
      // The buffer is created once at the component size and kept until the resize listener clears
      // it.
      if (buffer == null) {

        // Create the off-screen buffer
        buffer = (BufferedImage) createImage(getSize().width, getSize().height);
        fullRendering = true;
      }

      // Get the size of the buffer
      final int w = buffer.getWidth();
      final int h = buffer.getHeight();

      // Below 3x3 nothing is rendered and the existing buffer is flushed. Empty bars are height-2
      // tall, and the gradient divides by h-1.
      if (w > 2 && h > 2) {

        // Compute the plain level
        final double level;
        // Guards the division below.
        if (maxValue > 0) {

          // Compute a clamped value between min and max
          int currentValue = value;
          if (currentValue < minValue) {
            currentValue = minValue;
          }
          if (currentValue > maxValue) {
            currentValue = maxValue;
          }
          currentValue -= minValue;

          // Clamped to [minValue, maxValue], offset by minValue, then divided by maxValue. Each
          // slot is 2 pixels wide: a 41-pixel buffer gives 20 slots, and with the defaults a value
          // of 45 gives level 0.45 and fills round(9.0) = 9 bars.
          level = (double) currentValue / maxValue;
        } else {
          level = 0;
        }

        // Compute the number of bar slots
        final int halfWidth = (w - 1) / 2;

        // Compute the number of filled bars
        final int currentLevel = (int) round(level * halfWidth);

        // Take a snapshot of the current parameters
        final boolean vertical = this.vertical;
        // textToDraw is "" while hidden, so hiding or showing the text counts as a change against
        // lastText.
        final boolean textVisible = textEnabled && text != null && !"".equals(text);
        final String textToDraw = (textVisible ? text : "");

        // See if update of the image is necessary
        fullRendering = fullRendering || (halfWidth != lastHalfWidth || currentLevel != lastLevel
            || vertical != lastVertical || !textToDraw.equals(lastText) || dirty);

        // If something changed
        if (fullRendering) {

          // See if the bars must be created again
          if (lastHeight != h || dirty) {

            BufferedImage gradient = null;

            // Prepare the gradient
            if (gradientStrength != 0) {
              // The gradient is 3 pixels wide to match the bar images and as tall as the buffer.
              // Each row holds the background color at its own alpha.
              gradient = new BufferedImage(3, h, BufferedImage.TYPE_INT_ARGB);
              final Graphics2D g2 = (Graphics2D) gradient.getGraphics();
              // SRC replaces pixels instead of blending, so each row keeps exactly its computed
              // alpha.
              AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC, 0.5f);
              g2.setColor(backgroundColor);
              for (int y = 0; y < h; ++y) {

                // Compute the strength of the alpha
                final float alpha = gradientStrength
                    * (1 - (float) Math.sin(Math.PI * y / (h - 1)));
                // Alpha is gradientStrength at the top and bottom rows and 0 in the middle. For h
                // = 21 and a strength of 0.5, row 0 gets 0.5 and row 10 gets 0.
                composite = composite.derive(alpha);
                g2.setComposite(composite);
                g2.drawLine(0, y, 3, y);
              }
            }

            // Create the filled bars
            filledImage = createBarImage(barColor, h, gradient);
            // Both color variants are built up front, so switching vertical needs no image
            // rebuild.
            filledImageAlt = createBarImage(peakColor, h, gradient);

            // Create the empty bars
            emptyImage = createGradientImage(barColor, h, gradient);
            emptyImageAlt = createGradientImage(peakColor, h, gradient);
            // Bars are rebuilt only when the height changes or dirty is set. Level or text changes
            // reuse them.
            lastHeight = h;
          }

          // Get the image graphics
          final Graphics g2 = buffer.getGraphics();

          // Clear screen using the background color
          g2.setColor(backgroundColor);
          // Every full render clears the whole buffer, so nothing from the previous level remains.
          g2.fillRect(0, 0, w, h);

          // If the bar has a level to draw
          if (currentLevel > 0) {

            // Draw the filled bars
            if (vertical) {
              for (int i = 0; i < currentLevel; ++i) {
                // Filled bars are 3 pixels wide at a 2-pixel pitch, so the next bar overdraws each
                // bar's right border column.
                g2.drawImage(filledImageAlt, i * 2, 0, null);
              }
            } else {
              for (int i = 0; i < currentLevel; ++i) {
                g2.drawImage(filledImage, i * 2, 0, null);
              }
            }
          }

          // Draw the rest using the empty bar image
          if (halfWidth - currentLevel > 0) {
            if (vertical) {
              for (int i = currentLevel; i < halfWidth; ++i) {
                // Empty bars are 1 pixel wide and placed at odd x and y = 1, which leaves the
                // background showing between and around them.
                g2.drawImage(emptyImageAlt, 1 + i * 2, 1, null);
              }
            } else {
              for (int i = currentLevel; i < halfWidth; ++i) {
                g2.drawImage(emptyImage, 1 + i * 2, 1, null);
              }
            }
          }

          // Draw the text if any
          if (textVisible) {

            // Set the font
            g2.setFont(font);

            // Compute the position
            final FontMetrics fm = g2.getFontMetrics();
            final int fontDeltaY = fm.getDescent();
            final int ascent = fm.getAscent();
            final int textWidth = fm.stringWidth(textToDraw);

            // Paint the text at the current position using the shadow and the
            // text color
            final int tx = w / 2 - textWidth / 2;
            // This baseline centres the text vertically: h = 20, ascent 10 and descent 3 give ty =
            // 13. Truncation in w / 2 and textWidth / 2 can shift odd widths by a pixel.
            final int ty = (h + ascent - fontDeltaY) / 2;
            g2.setColor(textShadowColor);
            // The eight one-pixel offsets draw a shadow outline before the text color goes on top.
            g2.drawString(textToDraw, tx - 1, ty - 1);
            g2.drawString(textToDraw, tx, ty - 1);
            g2.drawString(textToDraw, tx + 1, ty - 1);
            g2.drawString(textToDraw, tx - 1, ty);
            g2.drawString(textToDraw, tx + 1, ty);
            g2.drawString(textToDraw, tx - 1, ty + 1);
            g2.drawString(textToDraw, tx, ty + 1);
            g2.drawString(textToDraw, tx + 1, ty + 1);
            g2.setColor(textColor);
            g2.drawString(textToDraw, tx, ty);
          }
          g2.dispose();
        }

        // Update the copy of the current parameters
        lastHalfWidth = halfWidth;
        lastLevel = currentLevel;
        lastVertical = vertical;
        lastText = textToDraw;
        // These are recorded only after a paint at a size above 2x2, so a dirty flag survives
        // paints at smaller sizes.
        dirty = false;
      }

      // Flush the image
      g.drawImage(buffer, 0, 0, null);
    }
  }

  /**
   * Blend a color component depending on a grade
   * 
   * @param value
   *          the specific color component
   * @param a
   *          the alpha value corresponding to the color component
   * @param newValue
   *          the other color component to blend
   * @param b
   *          the alpha value corresponding to the other color component
   * @return the blended value (clamped between 0 and 255)
   */
  private static int blend(int value, float a, int newValue, float b) {

    float c = value * a + newValue * b;
    // Adding or subtracting 0.5 before truncation rounds half away from zero; 255*0.5 + 0*0.5 =
    // 127.5 gives 128. The result is clamped to 0..255.
    if (c >= 0)
      c = c + 0.5f;
    else
      c = c - 0.5f;
    return (c < 0 ? 0 : (c > 255 ? 255 : (int) c));
  }

  /**
   * Create a bar image of 3x[height] pixels whith the specified base color
   * 
   * @param baseColor
   *          the color to blend to create the image
   * @param height
   *          the height of the bar
   * @param backgroundGradient
   *          the gradient drawn under the bar
   * @return the created bar image 3x[height] pixels.
   */
  private BufferedImage createBarImage(Color baseColor, int height,
      BufferedImage backgroundGradient) {

    // Create the empty image
    BufferedImage bar = new BufferedImage(3, height, BufferedImage.TYPE_INT_RGB);
    Graphics g = bar.getGraphics();

    // Fill it with the base color
    g.setColor(baseColor);
    // The centre column takes the base color, leaving the top and bottom pixels for the border.
    g.drawLine(1, 1, 1, height - 2);

    // Create a border color using the background color
    final float alpha2 = 1 - edgeAlpha;
    // The border is the base color mixed with the background by edgeAlpha. The four corners below
    // get a second mix, one step closer to the background.
    final Color border = new Color(blend(baseColor.getRed(), alpha2, backgroundColor.getRed(),
        edgeAlpha), blend(baseColor.getGreen(), alpha2, backgroundColor.getGreen(), edgeAlpha),
        blend(baseColor.getBlue(), alpha2, backgroundColor.getBlue(), edgeAlpha));

    // Draw a border using the border color
    g.setColor(border);
    g.drawLine(0, 1, 0, height - 2);
    g.drawLine(2, 1, 2, height - 2);
    g.drawLine(1, 0, 1, 0);
    g.drawLine(1, height - 1, 1, height - 1);
    g.setColor(new Color(blend(border.getRed(), alpha2, backgroundColor.getRed(), edgeAlpha),
        blend(border.getGreen(), alpha2, backgroundColor.getGreen(), edgeAlpha), blend(
            border.getBlue(), alpha2, backgroundColor.getBlue(), edgeAlpha)));
    g.drawLine(0, 0, 0, 0);
    g.drawLine(2, 0, 2, 0);
    g.drawLine(0, height - 1, 0, height - 1);
    g.drawLine(2, height - 1, 2, height - 1);

    // See if a gradient exists
    if (gradientStrength != 0) {
      // Drawn over the finished bar, so the ends of the bar fade toward the background color.
      g.drawImage(backgroundGradient, 0, 0, null);
    }
    return bar;
  }

  /**
   * Create an empty bar image, 1 pixel wide and 2 pixels shorter than the
   * specified height
   * 
   * @param baseColor
   *          the base color to create the gradient
   * @param height
   *          the height of the bar
   * @param backgroundGradient
   *          the gradient drawn under the bar
   * @return the gradient image
   */
  private BufferedImage createGradientImage(Color baseColor, int height,
      BufferedImage backgroundGradient) {

    // Create an image
    BufferedImage gradient = new BufferedImage(1, height - 2, BufferedImage.TYPE_INT_RGB);
    Graphics g = gradient.getGraphics();

    // fillAlpha weights the background, so the default 0.8 gives 20% bar color and 80% background.
    final float fillAlpha2 = 1 - fillAlpha;

    // Draw the gradient
    g.setColor(new Color(blend(baseColor.getRed(), fillAlpha2, backgroundColor.getRed(), fillAlpha),
        blend(baseColor.getGreen(), fillAlpha2, backgroundColor.getGreen(), fillAlpha), blend(
            baseColor.getBlue(), fillAlpha2, backgroundColor.getBlue(), fillAlpha)));
    // The image is height-2 tall and placed at y = 1. Drawing the gradient at y = -1 lines its
    // rows up with the buffer rows.
    g.drawLine(0, 0, 0, height - 3);

    // Draw the specific background gradient
    g.drawImage(backgroundGradient, 0, -1, null);

    return gradient;
  }

  private static long round(double d) {
    // Rounds half away from zero. The level passed in is never negative, so this acts as plain
    // rounding.
    return (d >= 0 ? (long) (d + 0.5) : (long) (d - 0.5));
  }
}
