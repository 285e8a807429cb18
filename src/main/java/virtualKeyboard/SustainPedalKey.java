package virtualKeyboard;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

//(draws the keys and the sustain pedal below them)
public class SustainPedalKey extends KeyboardPanel {
   
   /**
    * Index 0 is drawn when sustain is off and index 1 when it is on. A missing image is only
    * logged, which leaves that entry null.
    */
   private static final BufferedImage[] pedalImages = new BufferedImage[2];
   static {
      try {
         for (int i = 0; i < pedalImages.length; ++i) {
            URL url = SustainPedalKey.class.getResource(
               "/virtualKeyboard/images/sustainPedal_" + i + ".png");
            
            if (url == null) {
               throw new IOException("Image not found (sustainPedal_" + i + ")");
            }
            pedalImages[i] = ImageIO.read(url);
         }
      }
      catch (IOException e) {
         e.printStackTrace();
      }
   }
   
   /**
    * Starts off-screen with zero size, so no click can hit the pedal before the first paint sets
    * its bounds.
    */
   private Rectangle bounds = new Rectangle(-1, -1, 0, 0);
   private int pressedNote = -1; //current pressed note, -1 if none
   private boolean startedOnKeys = false; //true if the last press was on the keys
   
   private final KeyRenderer[] keys = new KeyRenderer[12];
   private int originX = 0;
   private int originY = 0;
   
   /**
    * Starts as true, so the first unforced paint redraws the pedal only if sustain is off.
    */
   private boolean lastPedalState = true;
   
   public SustainPedalKey(SynthControlPanel keyboard,
      KeyState keyState,
      boolean sustain)
      throws IOException
   {
      super(keyboard, keyState, sustain);
      
      for (int i = 0; i < keys.length; ++i) {
         keys[i] = new KeyRenderer(i, i >= 11);
      }
   }
   
   @Override
   protected final void paintKeys(Graphics g, int w, int h, boolean force) {
      // Centres the fixed 781 x 99 drawing; for example, a width of 981 gives an originX of 100.
      originX = (w - 781) / 2;
      originY = (h - 99) / 2;
      
      for (int i = 0; i < keys.length; ++i) {
         keys[i].draw(originX, originY, getKeyState().getCounts(), getKeyState().getStates(), g, force);
      }
      
      // The pedal is redrawn only when painting is forced or when its state has changed since the
      // last draw.
      if (force || isSustainOn() != lastPedalState) {
         //draws 'pedal'
         g.setColor(Color.BLACK);
         bounds.x = originX + 340;
         bounds.y = originY + 68;
         bounds.width = 101;
         bounds.height = 29;
         g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
         
         g.drawImage(pedalImages[isSustainOn()? 1 : 0], bounds.x, bounds.y, null);
         lastPedalState = isSustainOn();
      }
   }
   
   @Override
   protected final void handleKey(int x, int y, boolean dragOnly) {
      // Only a press toggles the pedal; a drag over the pedal falls through to the key handling
      // below.
      if (!dragOnly && bounds.contains(x, y)) { //make sure click/press on pedal toggles sustain pedal
         toggleSustain();
         
         //may have been on pedal, drag is reset
         startedOnKeys = false;
         pressedNote = -1;
      }
      else {
         x -= originX;
         y -= originY;
         
         // Relative to the origin, the keyboard spans x from 0 to 780; leaving that span stops the
         // held note.
         if (x < 0 || x > 780) { //over side of keyboard (or below)
            if (!dragOnly) {
               startedOnKeys = false;
            }
            stopNote(pressedNote);
            pressedNote = -1;
         }
         else {
            //NOTE: 'startedOnKeys = true' lets a click on an unpressed key turn it on and
            //  a following drag turn on the other keys
            if (!dragOnly) {
               if (y < 0 || y > 64) { //ignore drag held over padding (transition as point goes off-keyboard can be glitchy)
                  startedOnKeys = false;
                  return;
               }
               else {
                  startedOnKeys = true;
               }
            }
            
            //the gesture must have started within the range of the keyboard control
            if (startedOnKeys) {
               //Check for white keys
               if (y > 40) {
                  int w = x / 10;
                  int octave = w / 7;
                  int n = 0;
                  switch (w % 7) {
                     case 0: n = 0; break; //C
                     case 1: n = 2; break; //D
                     case 2: n = 4; break; //E
                     case 3: n = 5; break; //F
                     case 4: n = 7; break; //G
                     case 5: n = 9; break; //A
                     case 6: n = 11; break;//B
                  }
                  n += 12 * octave;
                  if (pressedNote != n) {
                     stopNote(pressedNote);
                     pressedNote = n;
                     playNote(n);
                  }
               }
               //Check for black keys (sharps/flats)
               else {
                  // Black-key zones within each 70 px octave: for example, x 85 gives r 15, which
                  // is C# in octave 1, so note 13. Gaps give n below 0 and keep the current note
                  // playing.
                  int r = x % 70;
                  int octave = x / 70;
                  int n = -1;
                  if (r > 0 && r <= 15) { //C#
                     n = 1;
                  }
                  else if (r >= 16 && r <= 30) { //D#
                     n = 3;
                  }
                  else if (r >= 31 && r <= 44) { //F#
                     n = 6;
                  }
                  else if (r >= 45 && r <= 56) { //G#
                     n = 8;
                  }
                  else if (r >= 57 && r <= 69) { //A#
                     n = 10;
                  }
                  else { //Pad areas: above black keys
                     if (r == 0) {
                        n = -2;
                     }
                     else {
                        n = -1;
                     }
                  }
                  if (n >= 0) {
                     n += 12 * octave;
                     if (pressedNote != n) {
                        stopNote(pressedNote);
                        pressedNote = n;
                        playNote(n);
                     }
                  }
               }
            }
         }
      }
   }
   
   @Override
   protected final void onRelease() {
      // Releasing stops whichever note is held and marks none as pressed.
      stopNote(pressedNote);
      pressedNote = -1;
   }
   
   
}
