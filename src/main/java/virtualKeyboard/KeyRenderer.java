/*
 * Draws one octave of piano keys into a Graphics from PNG images, three per key kind: idle,
 * pressed and not available. The images are loaded once into static arrays used by every instance,
 * while each instance keeps its octave, its pixel and key offsets, and the last state it drew for
 * each of its twelve keys. draw reads each key's entry in the states and counts arrays, in the
 * 133-slot layout KeyState provides, picks an image and draws only keys whose state changed unless
 * force is set. In compact mode it draws a single c2 image per octave, driven by the octave's
 * first key.
 */
package virtualKeyboard;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

public class KeyRenderer 
	{
	// image index per key: 0 = idle, 1 = pressed, 2 = key not available
	private static BufferedImage[] cImages = null;
	/**
	 * All instances share these arrays. A constructor loads them until one load completes.
	 */
	private static BufferedImage[] sharpImages = null;
	/**
	 * Each of these arrays holds the three state images of one natural key; all five sharps share
	 * sharpImages.
	 */
	private static BufferedImage[] dImages = null;
	private static BufferedImage[] eImages = null;
	private static BufferedImage[] fImages = null;
	private static BufferedImage[] gImages = null;
	private static BufferedImage[] aImages = null;
	private static BufferedImage[] hImages = null;
	/**
	 * Read only in compact mode, where one image is drawn per octave.
	 */
	private static BufferedImage[] c2Images = null;
	
	private final int octave;
	private final boolean compact;
	/**
	 * Last state drawn per key slot, indexed 0..11 from C upwards; compact mode uses only slot 0.
	 */
	private final int[] lastStates;
	/**
	 * Pixel x of this octave's first key, added to the caller's xPos.
	 */
	private final int xOffset;
	/**
	 * Index of this octave's first key into the counts and states arrays.
	 */
	private final int stateOffset;
	
	// ============================================================================================
	// constructor / destructor / initialization
	// ============================================================================================

	public KeyRenderer(int octave, boolean compact) throws IOException
		{
		super();

		// Each key image must exist for states 0..2. A missing resource aborts construction with
		// an IOException that names the file, and the next constructor loads them again, since the
		// last image (c2_2) is only set once every other image is loaded.
		if (cImages == null || c2Images[2] == null)
			{
			// The arrays are replaced before loading, so images left from an earlier failed
			// attempt are discarded and read again.
			KeyRenderer.cImages = new BufferedImage[3];
			KeyRenderer.sharpImages = new BufferedImage[3];
			KeyRenderer.dImages = new BufferedImage[3];
			KeyRenderer.eImages = new BufferedImage[3];
			KeyRenderer.fImages = new BufferedImage[3];
			KeyRenderer.gImages = new BufferedImage[3];
			KeyRenderer.aImages = new BufferedImage[3];
			KeyRenderer.hImages = new BufferedImage[3];
			KeyRenderer.c2Images = new BufferedImage[3];
			
			for (int i=0; i<3; i++)
				{
				URL url = KeyRenderer.class.getResource("/virtualKeyboard/images/c_" + i + ".png");
				// getResource returns null for a missing resource, hence the explicit check before
				// ImageIO.read.
				if (url == null) throw new IOException("Image not found (c_" + i + ")");
				KeyRenderer.cImages[i] = ImageIO.read(url);
				
				url = KeyRenderer.class.getResource("/virtualKeyboard/images/cis_" + i + ".png");
				if (url == null) throw new IOException("Image not found (cis_" + i + ")");
				KeyRenderer.sharpImages[i] = ImageIO.read(url);
				
				url = KeyRenderer.class.getResource("/virtualKeyboard/images/d_" + i + ".png");
				if (url == null) throw new IOException("Image not found (d_" + i + ")");
				KeyRenderer.dImages[i] = ImageIO.read(url);
				
				url = KeyRenderer.class.getResource("/virtualKeyboard/images/e_" + i + ".png");
				if (url == null) throw new IOException("Image not found (e_" + i + ")");
				KeyRenderer.eImages[i] = ImageIO.read(url);
				
				url = KeyRenderer.class.getResource("/virtualKeyboard/images/f_" + i + ".png");
				if (url == null) throw new IOException("Image not found (f_" + i + ")");
				KeyRenderer.fImages[i] = ImageIO.read(url);
				
				url = KeyRenderer.class.getResource("/virtualKeyboard/images/g_" + i + ".png");
				if (url == null) throw new IOException("Image not found (g_" + i + ")");
				KeyRenderer.gImages[i] = ImageIO.read(url);
				
				url = KeyRenderer.class.getResource("/virtualKeyboard/images/a_" + i + ".png");
				if (url == null) throw new IOException("Image not found (a_" + i + ")");
				KeyRenderer.aImages[i] = ImageIO.read(url);
				
				url = KeyRenderer.class.getResource("/virtualKeyboard/images/h_" + i + ".png");
				if (url == null) throw new IOException("Image not found (h_" + i + ")");
				KeyRenderer.hImages[i] = ImageIO.read(url);
				
				url = KeyRenderer.class.getResource("/virtualKeyboard/images/c2_" + i + ".png");
				if (url == null) throw new IOException("Image not found (c2_" + i + ")");
				KeyRenderer.c2Images[i] = ImageIO.read(url);
				}
			}

		this.octave = octave;
		this.compact = compact;
		this.lastStates = new int[6*2];
		// -1 matches no state 0..2, so the first draw paints every key even without force.
		for (int i=0; i<this.lastStates.length; i++) this.lastStates[i] = -1;
		// The x offset is octave*70 and the first key is octave*12. For example, octave 5 gives x
		// 350 and key 60. With 133 slots, octave 10 reaches keys 120..131 at most.
		this.xOffset = this.octave * 70;
		this.stateOffset = this.octave * 12;
		}
	
	
	// ============================================================================================
	// public methods
	// ============================================================================================

	public final void draw(int xPos, int yPos, int[] counts, boolean[] states, 
			Graphics g, boolean force)
		{
		// xPos is the keyboard's origin; adding the octave offset places this octave, e.g. octave
		// 2 with xPos 10 draws its C at x 150.
		xPos += xOffset;
		
		if (this.compact)
			{
			int state;
			
			// A caller that has cleared the buffer must pass force, because an unchanged state
			// would otherwise leave that area empty.
			boolean doRedraw = force;
			
			// A key marked unavailable in states shows state 2 whatever its count; an available
			// key shows 1 while its count is nonzero, else 0.
			if (states[this.stateOffset])
				{
				if (counts[this.stateOffset] != 0) state = 1;
				else state = 0;
				}
			else
				{
				state = 2;
				}

			// lastStates[0] is updated before drawing, so the image index used below is the new
			// state.
			if (state != this.lastStates[0])
				{
				this.lastStates[0] = state; 
				doRedraw = true;
				}
			
			// Only the octave's first key index decides how the compact image looks.
			if (doRedraw) g.drawImage(KeyRenderer.c2Images[this.lastStates[0]], xPos, yPos, null); 
			}
		else
			{
			// Full mode checks all twelve keys the same way, each with its own lastStates slot and
			// fixed pixel offset.
			int state;
			
			if (states[this.stateOffset])
				{
				if (counts[this.stateOffset] != 0) state = 1;
				else state = 0;
				}
			else
				{
				state = 2;
				}
			// Example: pressing key 60 in octave 5 sets counts[60] to 1, so state becomes 1,
			// differs from the stored 0 and the C image is redrawn, while keys whose state is
			// unchanged are skipped.
			if (force || (state != this.lastStates[0]))
				{
				g.drawImage(cImages[state], xPos, yPos, null);
				this.lastStates[0] = state;
				}
			
			// Offsets +1, +3, +6, +8 and +10 are the sharps, all drawn from sharpImages.
			if (states[this.stateOffset + 1])
				{
				if (counts[this.stateOffset + 1] != 0) state = 1;
				else state = 0;
				}
			else
				{
				state = 2;
				}
			if (force || (state != this.lastStates[1]))
				{
				// Pixel offsets are the same in every octave. Naturals sit at 0, 10 … 60 and
				// sharps at 6, 18, 35, 47 and 59, all within the 70-pixel octave.
				g.drawImage(sharpImages[state], xPos + 6, yPos, null);
				this.lastStates[1] = state;
				}
			
			if (states[this.stateOffset + 2])
				{
				if (counts[this.stateOffset + 2] != 0) state = 1;
				else state = 0;
				}
			else
				{
				state = 2;
				}
			if (force || (state != this.lastStates[2]))
				{
				g.drawImage(dImages[state], xPos + 10, yPos, null);
				this.lastStates[2] = state;
				}
			
			if (states[this.stateOffset + 3])
				{
				if (counts[this.stateOffset + 3] != 0) state = 1;
				else state = 0;
				}
			else
				{
				state = 2;
				}
			if (force || (state != this.lastStates[3]))
				{
				g.drawImage(sharpImages[state], xPos + 18, yPos, null);
				this.lastStates[3] = state;
				}
			
			if (states[this.stateOffset + 4])
				{
				if (counts[this.stateOffset + 4] != 0) state = 1;
				else state = 0;
				}
			else
				{
				state = 2;
				}
			if (force || (state != this.lastStates[4]))
				{
				g.drawImage(eImages[state], xPos + 20, yPos, null);
				this.lastStates[4] = state;
				}
			
			if (states[this.stateOffset + 5])
				{
				if (counts[this.stateOffset + 5] != 0) state = 1;
				else state = 0;
				}
			else
				{
				state = 2;
				}
			if (force || (state != this.lastStates[5]))
				{
				g.drawImage(fImages[state], xPos + 30, yPos, null);
				this.lastStates[5] = state;
				}
			
			if (states[this.stateOffset + 6])
				{
				if (counts[this.stateOffset + 6] != 0) state = 1;
				else state = 0;
				}
			else
				{
				state = 2;
				}
			if (force || (state != this.lastStates[6]))
				{
				g.drawImage(sharpImages[state], xPos + 35, yPos, null);
				this.lastStates[6] = state;
				}
			
			if (states[this.stateOffset + 7])
				{
				if (counts[this.stateOffset + 7] != 0) state = 1;
				else state = 0;
				}
			else
				{
				state = 2;
				}
			if (force || (state != this.lastStates[7]))
				{
				g.drawImage(gImages[state], xPos + 40, yPos, null);
				this.lastStates[7] = state;
				}
			
			if (states[this.stateOffset + 8])
				{
				if (counts[this.stateOffset + 8] != 0) state = 1;
				else state = 0;
				}
			else
				{
				state = 2;
				}
			if (force || (state != this.lastStates[8]))
				{
				g.drawImage(sharpImages[state], xPos + 47, yPos, null);
				this.lastStates[8] = state;
				}
			
			if (states[this.stateOffset + 9])
				{
				if (counts[this.stateOffset + 9] != 0) state = 1;
				else state = 0;
				}
			else
				{
				state = 2;
				}
			if (force || (state != this.lastStates[9]))
				{
				g.drawImage(aImages[state], xPos + 50, yPos, null);
				this.lastStates[9] = state;
				}
			
			if (states[this.stateOffset + 10])
				{
				if (counts[this.stateOffset + 10] != 0) state = 1;
				else state = 0;
				}
			else
				{
				state = 2;
				}
			if (force || (state != this.lastStates[10]))
				{
				g.drawImage(sharpImages[state], xPos + 59, yPos, null);
				this.lastStates[10] = state;
				}
			
			if (states[this.stateOffset + 11])
				{
				if (counts[this.stateOffset + 11] != 0) state = 1;
				else state = 0;
				}
			else
				{
				state = 2;
				}
			if (force || (state != this.lastStates[11]))
				{
				// The h key at +60 closes the octave; the next octave's C starts 70 pixels after
				// this one's C, at its own xOffset.
				g.drawImage(hImages[state], xPos + 60, yPos, null);
				this.lastStates[11] = state;
				}
			}
		}
	
	}
