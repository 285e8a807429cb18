package virtualKeyboard;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Draws Celtic harp keyboard and handles key interaction with mouse.
 */
public class HarpPanel extends KeyboardPanel {

    /**
     * Harp image and sharp symbol images (lit and not lit).
     */
    private static BufferedImage harpImage = null, sharpOnImage = null, sharpOffImage = null;
    /**
     * Index 0 is drawn while sustain is off and index 1 while it is on.
     */
    private static final BufferedImage[] pedalImages = new BufferedImage[2];
    /**
     * Key coordinates.
     */
    private static final int[] keyCenterX = new int[]{
            74, 82, 90, 98, 107, 115, 123, 132, 140, 148, 156, 164, 172, 180, 188, 196, 204,
            212, 219, 227, 235, 242, 250, 258, 266, 273, 281, 288, 295, 302, 310, 318, 325, 332
    }, keyTopY = new int[]{
            23, 28, 33, 39, 46, 57, 66, 76, 84, 91, 98, 104, 110, 115, 120, 125, 130, 134, 138,
            141, 143, 145, 147, 147, 148, 147, 147, 146, 145, 144, 143, 142, 140, 138
    }, keyBottomY = new int[]{
            474, 465, 456, 447, 437, 429, 420, 410, 401, 392, 384, 375, 366, 357, 349, 340, 331,
            322, 314, 305, 297, 289, 280, 271, 263, 255, 247, 239, 231, 222, 214, 206, 198, 190
    }, keyLabelY = new int[]{
            48, 51, 56, 61, 67, 76, 85, 93, 100, 106, 113, 118, 123, 128, 132, 136, 140, 144, 147,
            149, 150, 152, 153, 153, 153, 152, 151, 149, 148, 147, 146, 144, 142, 140
    }, keyColorIndex = new int[]{
            1, 0, 0, 2, 0, 0, 0, 1, 0, 0, 2, 0, 0, 0, 1, 0, 0, 2, 0, 0, 0,
            1, 0, 0, 2, 0, 0, 0, 1, 0, 0, 2, 0, 0
    };
    /**
     * Key colors. (the first three indexed by keyColorIndex)
     */
    private static final Color defaultKeyColor = new Color(90, 90, 90),
            redKeyColor = new Color(130, 80, 80),
            blueKeyColor = new Color(80, 80, 130),
            disabledKeyColor = new Color(50, 50, 50),
            pressedKeyColor = new Color(180, 180, 180);
    /**
     * Only paintKeys fills this in. Until the first paint it is (-1,-1,0,0), and a zero-size
     * Rectangle never contains a point, so clicks cannot reach the pedal yet.
     */
    private Rectangle pedalBounds;    // pedal area bounds
    /**
     * originX and originY keep the offset from the last paint. handleKey and drawKey reuse it, so
     * hit tests match what was last drawn.
     */
    private int pressedKey = -1, originX, originY;    // pressedKey=index of pressed key, or -1 if no key is pressed
    /**
     * Holds the sustain state the pedal was last drawn with, so paintKeys can tell when it
     * changed.
     */
    private boolean lastPedalState = true;        // last drawn pedal state
    /**
     * Current Sharps/Flats state of keys. All false=all Sharp symbols not lit.
     */
    private final boolean[] sharpToggled;
    /**
     * Indicates whether given key is currently drawn as pressed (to avoid repaint of already correctly drawn keys).
     */
    private final boolean[] drawnKeyState = new boolean[34],
            drawnActiveState = new boolean[34], drawnSharpState;
    /**
     * Semitone offset of each harp key from MIDI note 48
     */
    private int[] keyNoteOffsets;
    /**
     * Keys currently pressed with the mouse.
     */
    private final boolean[] keyActive;

    static {
        // Images load in a fixed order. The first missing or unreadable one ends the block, and
        // every image after it stays null. The error is only printed, so class loading still
        // completes.
        int index = 0;
        try {
            while (index < 2) {
                URL resource;
                if ((resource = HarpPanel.class.getResource("/virtualKeyboard/images/sustainPedal_" + index + ".png")) == null)
                    throw new IOException("Image not found (sustainPedal_" + index + ")");
                pedalImages[index] = ImageIO.read(resource);
                index++;
            }
            URL harpUrl;
            if ((harpUrl = HarpPanel.class.getResource("/virtualKeyboard/images/harp.png")) == null) throw new IOException("Image not found (harp.png)");
            harpImage = ImageIO.read(harpUrl);
            URL sharpOnUrl;
            if ((sharpOnUrl = HarpPanel.class.getResource("/virtualKeyboard/images/sharpOn.png")) == null)
                throw new IOException("Image not found (sharpOn.png)");
            sharpOnImage = ImageIO.read(sharpOnUrl);
            URL sharpOffUrl;
            if ((sharpOffUrl=HarpPanel.class.getResource("/virtualKeyboard/images/sharpOff.png")) == null)
                throw new IOException("Image not found (sharpOff.png)");
            sharpOffImage = ImageIO.read(sharpOffUrl);
        }catch (IOException ex){
            ex.printStackTrace();
        }
    }

    /**
     * Every per-key array holds 34 entries, one per string. The loops here and in paintKeys and
     * handleKey hard-code 34, so changing the string count means changing all of them.
     */
    public HarpPanel(SynthControlPanel owner, KeyState keyState, boolean sustain) {
        super(owner, keyState, sustain);
        pedalBounds = new Rectangle(-1, -1, 0, 0);
        sharpToggled = new boolean[34];
        drawnSharpState = new boolean[34];
        keyActive = new boolean[34];
        // Offsets repeat 0,2,4,5,7,9,11 every 12 semitones. The values 0..57 give notes 48..105,
        // or 106 with the top key's sharp lit.
        keyNoteOffsets = new int[]{
                0, 2, 4, 5, 7, 9, 11, 12, 14, 16, 17, 19, 21, 23, 24, 26, 28, 29, 31,
                33, 35, 36, 38, 40, 41, 43, 45, 47, 48, 50, 52, 53, 55, 57
        };
    }

    /**
     * Draws keys (all or changed-only)
     *
     * @param g            Graphics to paint on
     * @param width        panel width
     * @param height       panel height
     * @param fullRedraw   true=draw whole harp image
     */
    @Override
    protected final void paintKeys(Graphics g, int width, int height, boolean fullRedraw) {
        // The harp image is centred as a 405x530 area. A 505x630 panel gives an origin of (50,50),
        // and a smaller panel gives negative origins.
        originX = (width - 405) / 2;
        originY = (height - 530) / 2;
        int index;
        boolean on, active;
        // States are indexed by MIDI note, so a key's looked-up state follows its current sharp
        // setting.
        final boolean[] states = getKeyState().getStates();
        if (fullRedraw) {  // draw whole harp image
            g.drawImage(harpImage, originX, originY, null);
            index = 0;
            while (index < 34) {
                on = states[noteOf(index)];
                active = keyActive[index];
                boolean sharp = sharpToggled[index];
                drawKey(g, index, on, active, sharp);
                drawnKeyState[index] = on;
                drawnActiveState[index] = active;
                drawnSharpState[index] = sharp;
                index++;
            }
        }else{    // draw changed keys only
            index = 0;
            while(index<34){
                on=states[noteOf(index)];
                active=keyActive[index];
                boolean sharp=sharpToggled[index];
                // A key is repainted only when its sound, mouse or sharp state differs from what
                // was last drawn. Each repaint records the new state.
                if(on!=drawnKeyState[index]||active!=drawnActiveState[index]||sharp!=drawnSharpState[index]){
                    drawKey(g,index,on,active,sharp);
                    drawnKeyState[index]=on;
                    drawnActiveState[index]=active;
                    drawnSharpState[index]=sharp;
                }
                ++index;
            }
        }
        // The pedal is repainted only on a full redraw or after sustain changed since the last
        // paint.
        if (fullRedraw || isSustainOn() != lastPedalState) {        // draw sustain pressed state if needed
            pedalBounds.x = originX + 170;
            pedalBounds.y = originY + 503;
            pedalBounds.width = 101;
            pedalBounds.height = 29;
            // The black fill clears the previous pedal image before the new one is drawn.
            g.setColor(Color.BLACK);
            g.fillRect(pedalBounds.x, pedalBounds.y, pedalBounds.width, pedalBounds.height);
            g.drawImage(pedalImages[isSustainOn() ? 1 : 0], pedalBounds.x, pedalBounds.y, null);
            lastPedalState = isSustainOn();
        }
    }

    /**
     * Detects and handles keypress at mouse x,y
     *
     * @param x        mouse pos
     * @param y        mouse pos
     * @param dragOnly true=mouse dragged, false=mouse button pressed
     */
    @Override
    protected final void handleKey(int x, int y, boolean dragOnly) {
        int key;
        // The pedal reacts to presses only, so dragging over it does not toggle sustain a second
        // time.
        if (!dragOnly && pedalBounds.contains(x, y)) {    // pedal pressed
            toggleSustain();
            pressedKey = -1;
        } else {    // key pressed?
            x -= originX;
            y -= originY;
            int foundKey = -1;
            key = 0;
            while (key < 34) {
                // Key hit box: 4 px either side of the string, from 10 px below the label down to
                // the string's bottom. Neighbouring centres share an edge column (74+4 = 82-4 =
                // 78), and the lower index wins because the loop stops at the first match.
                if (x >= keyCenterX[key] - 4 && x <= keyCenterX[key] + 4 && y >= keyLabelY[key] + 10
                        && y <= keyBottomY[key]) {
                    foundKey = key;
                    break;
                }
                ++key;
            }
            if (foundKey == -1) {                // no key found - stop pressed key
                // Leaving every string ends the mouse note, on press as well as on drag.
                releaseKey(pressedKey);            // stops even if dragged
                pressedKey = -1;
                if (!dragOnly) {
                    foundKey = -1;
                    key = 0;
                    while (key < 34) {            // find if sharp pressed
                        // Sharp hit box: 3 px either side, from label-6 to label+8. It ends above
                        // the key box, which starts at label+10, so no point hits both.
                        if (x >= keyCenterX[key] - 3 && x <= keyCenterX[key] + 3 && y >= keyLabelY[key] - 6
                                && y <= keyLabelY[key] + 8) {
                            foundKey = key;
                            break;
                        }
                        ++key;
                    }
                    if (foundKey != -1) {    // toggle all keys with same note with found
                        // The new state comes from the clicked key and is written to every key
                        // with the same offset modulo 12, so all octaves of a note change
                        // together. Clicking key 3 (offset 5) sets the keys with offsets 5, 17,
                        // 29, 41 and 53.
                        boolean newSharp = !sharpToggled[foundKey];
                        foundKey = keyNoteOffsets[foundKey] % 12;
                        int otherKey = 0;
                        while (otherKey < 34) {
                            if (keyNoteOffsets[otherKey] % 12 == foundKey) sharpToggled[otherKey] = newSharp;
                            ++otherKey;
                        }
                        requestRedraw();
                    }
                }
            } else if (pressedKey != foundKey) {    // start playing pressed key and (if different) stop previous
                releaseKey(pressedKey);
                pressedKey = foundKey;
                // Marks the string as mouse-held so drawKey gives it the pressed colour.
                keyActive[foundKey] = true;
                playNote(noteOf(foundKey));
            }
        }
    }

    @Override
    protected final void onRelease() {    // stop the key pressed with the mouse
        // Covers a release that handleKey did not see, clearing the held key in every case.
        releaseKey(pressedKey);
        pressedKey = -1;
    }

    /**
     * Draws one key (update state)
     *
     * @param g   Graphics to draw on
     * @param index key index
     * @param on  note sounding
     * @param active  key pressed with the mouse
     * @param sharp   sharp symbol lit
     */
    private void drawKey(Graphics g, int index, boolean on, boolean active, boolean sharp) {    // draw pressed key on harp image
        // A silent key is drawn dark. A sounding key takes the pressed colour while held with the
        // mouse, and otherwise its own colour.
        if (on) {
            if (active) {
                g.setColor(pressedKeyColor);
            } else {
                // Index 1 marks keys whose offset is a multiple of 12, and index 2 keys whose
                // offset modulo 12 is 5. Any other value leaves the colour from the previous call.
                switch (keyColorIndex[index]) {
                    case 0:
                        g.setColor(defaultKeyColor);
                        break;
                    case 1:
                        g.setColor(redKeyColor);
                        break;
                    case 2:
                        g.setColor(blueKeyColor);
                        break;
                }
            }
        } else g.setColor(disabledKeyColor);
        int keyX = originX + keyCenterX[index];
        g.drawLine(keyX, originY + keyTopY[index], keyX, originY + keyBottomY[index]);
        // The sharp symbol is placed 2 px left of the string and 5 px above the label row.
        g.drawImage(sharp ? sharpOnImage : sharpOffImage, keyX - 2,
                originY + keyLabelY[index] - 5, null);
    }

    /**
     * Gets MIDI note index of given key (sharp status included)
     *
     * @param index Key (0-33)
     * @return MIDI note
     */
    private int noteOf(int index) {
        // A negative index means no key is held, and gives -1.
        if(index<0)return -1;
        // Key 3 (offset 5) gives note 53, or 54 with its sharp lit.
        return 48+ keyNoteOffsets[index]+(sharpToggled[index]?1:0);
    }

    /**
     * Stops the note of given key and marks the key as not pressed
     *
     * @param index key which is to be stopped
     */
    private void releaseKey(int index) {
        // pressedKey is -1 when nothing is held, so callers pass it without checking.
        if(index>=0){
            keyActive[index]=false;
            stopNote(noteOf(index));
        }
    }
}
