/*
 * Loads the keyboard's saved settings from a property file and writes them back. A missing file or
 * key leaves the field's default; type, channel and velocity are clamped into range on load, while
 * window values are taken as stored.
 */
package virtualKeyboard;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;

import app.util.PropertyFile;

public final class Settings
	{
	private final String	fileName;
	
	/**
	 * Keyboard type, 0 or 1 after loading, passed to Core.sizeFor.
	 */
	public int					type				= 0;
	public int					channel				= 0;
	public int					velocity			= 127;
	/**
	 * A negative left or top, or a non-positive size, makes Core ignore the saved bounds unless
	 * the state is maximized.
	 */
	public int					windowLeft			= -1;
	public int					windowTop			= -1;
	public int					windowWidth 		= -1;
	public int					windowHeight		= 0;
	/**
	 * A Frame extended-state value such as NORMAL or MAXIMIZED_BOTH.
	 */
	public int					windowState			= Frame.NORMAL;
	
	// ============================================================================================
	// constructor / destructor / initialization
	// ============================================================================================

	public Settings(String fileName) throws IOException
		{
		this.fileName = fileName;
		
		if ((new File(fileName)).exists())
			{
			PropertyFile src = new PropertyFile(fileName);
	
			if (src.containsKey("Type"))
				{
				this.type = src.getInt("Type");
				if (this.type < 0) this.type = 0;
				if (this.type > 1) this.type = 1;
				}
			
			if (src.containsKey("Channel"))
				{
				this.channel = src.getInt("Channel");
				// MIDI channels are 0..15; e.g. a stored 20 is read as 15.
				if (this.channel < 0) this.channel = 0;
				if (this.channel > 15) this.channel = 15;
				}
			
			if (src.containsKey("Velocity"))
				{
				this.velocity = src.getInt("Velocity");
				if (this.velocity < 0) this.velocity = 0;
				// Velocity is a 7-bit MIDI value, 0..127.
				if (this.velocity > 127) this.velocity = 127;
				}
			
			if (src.containsKey("WindowState"))
				{
				this.windowState = src.getInt("WindowState");
				}
			
			if (src.containsKey("WindowLeft"))
				{
				this.windowLeft = src.getInt("WindowLeft");
				}
			
			if (src.containsKey("WindowTop"))
				{
				this.windowTop = src.getInt("WindowTop");
				}
			
			if (src.containsKey("WindowWidth"))
				{
				this.windowWidth = src.getInt("WindowWidth");
				}
			
			if (src.containsKey("WindowHeight"))
				{
				this.windowHeight = src.getInt("WindowHeight");
				}
			}
		}

	// ============================================================================================
	// public and protected methods
	// ============================================================================================

	public final void save() throws IOException
		{
		PropertyFile result = new PropertyFile();
		// Every field is written as a decimal string, so a saved file holds all eight keys.
		result.put("Type", "" + this.type);
		result.put("Channel", "" + this.channel);
		result.put("Velocity", "" + this.velocity);
		result.put("WindowState", "" + this.windowState);
		result.put("WindowLeft", "" + this.windowLeft);		
		result.put("WindowTop", "" + this.windowTop);		
		result.put("WindowWidth", "" + this.windowWidth);		
		result.put("WindowHeight", "" + this.windowHeight);		
		result.save(this.fileName);
		}
	}
