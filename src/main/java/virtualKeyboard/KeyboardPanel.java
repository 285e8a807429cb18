package virtualKeyboard;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.ShortMessage;
import javax.swing.JPanel;

/**
 * Base panel: turns mouse input into MIDI note and sustain messages, and paints keys into an
 * offscreen buffer refreshed by a background thread.
 */
public abstract class KeyboardPanel extends JPanel
	{
	private final SynthControlPanel		player;
	final private KeyState				keyState;
	
	// offscreen buffer
	BufferedImage				buffer;
	
	/**
	 * Set by listeners and methods below, and cleared by RedrawThread after it acts on them.
	 */
	boolean								needsResize				= false;
	boolean								needsRedraw				= false;

	// sustained button state
	private boolean						sustainOn				= false;

	// redraw thread and control flags
	private final Thread				redrawThread;
	volatile boolean					stopped					= false;
	boolean								needsFullRedraw			= false;
	
	int lastX = 0;
	int lastY = 0;
	
	boolean	dragging = false;

	// ============================================================================================
	// constructor / destructor / initialization
	// ============================================================================================

	protected KeyboardPanel(SynthControlPanel parent, KeyState keyState, boolean turnSustainOn)
		{
		super();
		this.keyState = keyState;
		this.player = parent;
		this.sustainOn = turnSustainOn;
		
		setOpaque(false);
		
		// component listener - on component resize set parameter of redraw tread to recreate
		// buffers
		addComponentListener(new ComponentResizeListener(this));
		
		// add mouse listeners to handle button presses
		addMouseMotionListener(new MouseDragListener(this));
		// Presses and drags both call handleKey. The drag listener interpolates between recorded
		// positions.
		addMouseListener(new MousePressListener(this));
		
		// thread that repaints if necessary
		this.redrawThread = new RedrawThread(this, getClass().getName() + "-Redrawing_GUI");
		}
	
	// ============================================================================================
	// abstract methods
	// ============================================================================================

	protected abstract void paintKeys(Graphics g, int parentWidth, int parentHeight, boolean fullRedraw);
	protected abstract void handleKey(int xPos, int yPos, boolean dragOnly);
	protected abstract void onRelease();

	// ============================================================================================
	// public methods
	// ============================================================================================
	
	/* Start redraw-thread; needs to be done after object is fully constructed */
	public final void startRedraw()
		{
		this.redrawThread.start();
		}
	
	/* Request repainting of keyboard by set parameter of redraw-thread to do so */
	protected final void requestRedraw()
		{
		this.needsRedraw = true;
		}

	/* Stop the redraw-thread */
	public final void stopRedraw()
		{
		// The thread checks stopped about every 50 ms, so join waits at most about one cycle plus
		// a paint. An interrupt is ignored.
		this.stopped = true;
		try { this.redrawThread.join(); } catch (InterruptedException e1) { }
		}

	/* Stop the sustain of the sustenuto button */
	public final void releaseSustain()
		{
		if (this.sustainOn)
			{
			this.sustainOn = false;
			this.needsRedraw = true;
			}
		}

	// ============================================================================================
	// overriding methods
	// ============================================================================================
	
	/* On paint, create the buffer image if it does not exist and draw it on the graphics context */
	public final void paintComponent(Graphics g)
		{
		// The buffer is created here if the panel is painted before the first resize reaches the
		// redraw thread.
		if (this.buffer == null) createBuffer();
		g.drawImage(this.buffer, 0, 0, null);
		
		// The panel is not opaque, so this call does not fill over the buffer just drawn.
		super.paintComponent(g);
		}
	
	// ============================================================================================
	// protected methods
	// ============================================================================================

	public final void enableDragging(boolean enable)
		{
		this.dragging = enable;
		}
	
	/* Release every key pressed on this keyboard and repaint */
	public final void allNotesOff()
		{
		java.util.Arrays.fill(this.keyState.getCounts(), 0);
		this.needsRedraw = true;
		}
	
	/* Send a note-off message through the player and release the key */
	protected final void stopNote(int note)
		{
		// Notes outside 0..127 are ignored: no message is sent and the key state does not change.
		if ((note >= 0) && (note < 128))
			{
			try
				{
				ShortMessage message = new ShortMessage();
				// The channel is ORed into the status byte. For example, note-off on channel 3 is
				// 0x80 | 3 = 0x83.
				message.setMessage(ShortMessage.NOTE_OFF | this.player.getChannel(), note, 127);
				this.player.sendMessage(message);
				} 
			catch (InvalidMidiDataException e1) { e1.printStackTrace(); }

			// The key is released even if building the message failed, so the display does not
			// stay stuck.
			this.keyState.release(note);
			}
		}
	
	/* Send a note-on message through the player and press the key */
	protected final void playNote(int note)
		{
		if ((note >= 0) && (note < 128))
			{
			try
				{
				ShortMessage message = new ShortMessage();
				// Velocity comes from the player's current setting for every note-on.
				message.setMessage(ShortMessage.NOTE_ON | this.player.getChannel(), note, this.player.getVelocity());
				this.player.sendMessage(message);
	
				} 
			catch (InvalidMidiDataException e1) { e1.printStackTrace(); }
	
			this.keyState.press(note);
			}
		}

	protected final void toggleSustain()
		{
		// change state of sustained button
		this.sustainOn = !this.sustainOn;

		// send sustain pedal controller message through the player
		try
			{
			ShortMessage message = new ShortMessage();
			// Controller 64 is the sustain pedal. 127 switches it on and 0 switches it off.
			message.setMessage(ShortMessage.CONTROL_CHANGE | this.player.getChannel(), 64, this.sustainOn ? 127 : 0);
			this.player.sendMessage(message);
			} 
		catch (InvalidMidiDataException e1) { e1.printStackTrace(); }

		// repaint
		this.needsRedraw = true;
		}

	/* Returns the key state shared with the redraw thread */
	protected final KeyState getKeyState()
		{
		return this.keyState;
		}
	
	/* Returns true if the sustain button is switched on */
	public final boolean isSustainOn()
		{
		return this.sustainOn;
		}

	// ============================================================================================
	// private methods
	// ============================================================================================

	/* Recreate the offscreen buffer with new size and paint a black background;
	   called by the redraw thread or paintComponent */
	final void createBuffer()
		{
		int width = getSize().width;
		int height = getSize().height;
		BufferedImage buffer = (BufferedImage) super.createImage(width, height);
		Graphics g = buffer.getGraphics();
		g.setColor(Color.black);
		g.fillRect(0, 0, width, height);
		g.dispose();
		this.buffer = buffer;
		}
	
	/**
	 * Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3. A plain cast would truncate
	 * toward zero.
	 */
	static int round(float val)
		{
		if (val>=0.0f) return (int) (val + 0.5f);
		else return (int) (val - 0.5f);
		}
	 
	}
