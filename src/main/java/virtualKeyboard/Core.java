/*
 * Starts the virtual keyboard by loading Settings, showing a centred frame sized for the keyboard
 * type, restoring saved bounds, then swapping the loading label for a SynthControlPanel and
 * installing a NetSoundSender as its MIDI sink. On close, saveAndExit copies panel and window
 * state back into Settings, shuts down the panel and sender, writes the file and exits.
 */
package virtualKeyboard;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

import app.midi.ProtocolException;
import app.midi.net.NetSoundSender;
import app.util.Dialogs;

public class Core
	{
	/**
	 * Frame sizes per keyboard type, used as both preferred and minimum size: type 0 gives
	 * 800x225, type 1 gives 600x670.
	 */
	private static final Dimension smallSize = new Dimension(800, 225);
	private static final Dimension	largeSize = new Dimension(600, 670);
	
	private MainFrame 	frame   		= null;
	private SynthControlPanel 	keyboard		= null;
	private KeyState keyState = null;
	private NetSoundSender	controller		= null;
	private Settings		settings		= null;

	// ============================================================================================
	// constructor / destructor / initialization
	// ============================================================================================

	public Core()
		{
		try {
			this.settings = new Settings("VirtualKeyboard.cfg");
			
			this.frame = new MainFrame(this);
			// The frame is first centred at the type's size and shown while it still holds the
			// loading label.
			final Dimension size = sizeFor(this.settings.type); 
			this.frame.setPreferredSize(size);
			this.frame.setMinimumSize(size);
			final Point center = Dialogs.centerPoint(size);
			this.frame.setBounds(center.x, center.y, size.width, size.height);
			this.frame.pack();
			this.frame.setVisible(true);
			
			// Saved bounds apply only when left and top are non-negative and the size is positive,
			// or when the window was maximized; the Settings defaults (left -1, height 0) fail
			// this test, so a first run keeps the centred window.
			if (((this.settings.windowLeft >= 0) && (this.settings.windowTop >= 0) 
							&& (this.settings.windowWidth > 0) && (this.settings.windowHeight > 0)) 
					|| (this.settings.windowState == Frame.MAXIMIZED_BOTH))
				{
				this.frame.setExtendedState(this.settings.windowState);
				this.frame.setBounds(this.settings.windowLeft, this.settings.windowTop, 
						this.settings.windowWidth, this.settings.windowHeight);
				}
			
			// synth and player panel
			this.keyState = new KeyState();
			// The panel is given the shared KeyState plus the saved type, channel and velocity.
			this.keyboard = new SynthControlPanel(this.frame, this.keyState, 
					this.settings.type, this.settings.channel, this.settings.velocity);

			// replace the loading label by the keyboard and connect to NetSound
			this.frame.getContentPane().removeAll();
			this.frame.getContentPane().add(this.keyboard, BorderLayout.CENTER);
			this.frame.validate();
			
			this.controller = new NetSoundSender("NetSound Virtual Keyboard, V2.5", keyboard, keyboard, new CoreListener(this));
			
			this.keyboard.setMidiSink(this.controller);
			}
		catch (Throwable t) 
			{
			// Any Throwable during start-up is printed, shown in a dialog and ends the program
			// with exit code -1.
			t.printStackTrace();
			Dialogs.showError(t);
			System.exit(-1);
			}
		}

	// ============================================================================================
	// static methods
	// ============================================================================================
	
	public static Dimension sizeFor(int type)
		{
		// Settings clamps type to 0..1, so the exception is reached only when a caller passes
		// another value.
		switch (type)
			{
			case 0:	return smallSize;
			case 1:	return largeSize;
			default:			throw new IllegalArgumentException();
			}
		}
	
	// ============================================================================================
	// public and protected methods
	// ============================================================================================

	public final void saveAndExit()
		{
		this.settings.type = this.keyboard.getInstrumentIndex();
		this.settings.channel = this.keyboard.getChannel();
		this.settings.velocity = this.keyboard.getVelocity();
		this.settings.windowState = this.frame.getExtendedState();
		final Rectangle bounds = this.frame.getBounds();
		this.settings.windowLeft = bounds.x;
		this.settings.windowTop = bounds.y;
		this.settings.windowWidth = bounds.width;
		this.settings.windowHeight = bounds.height;
		
		if (this.keyboard != null) this.keyboard.shutdown();
			
		if (this.controller != null) 
			{
			// A close failure exits with -1 here, so the settings are not saved in that case.
			try { this.controller.close(); } catch (ProtocolException e) { e.printStackTrace(); Dialogs.showError(e); System.exit(-1); }
			}
		
		if (this.settings != null)
			{
			// A save failure is only reported; the program still exits with 0.
			try { this.settings.save(); } catch (IOException e) { e.printStackTrace(); Dialogs.showError(this.frame, e); }
			}
		
		System.exit(0);
		}
	
	public static void main(String[] args)
		{
		Dialogs.validateAppPath();
		new Core();
		}
	}
