/*
 * Holds the pressed count and availability flag of each key, shared between KeyboardPanel, which
 * presses and releases keys, and the redraw thread, which polls consumeChanged to decide whether
 * to repaint.
 */
package virtualKeyboard;

public final class KeyState
	{
	private final int[] counts;
	private final boolean[] states;
	
	private boolean changed = false;

	public KeyState()
		{
		// 133 slots: 0..127 are MIDI notes and start available; 128..132 start unavailable.
		this.counts = new int[128+5];
		this.states = new boolean[128+5];
		for (int i=0; i<this.counts.length; i++) 
			{
			this.counts[i] = 0;
			if (i < 128) this.states[i] = true;
			else this.states[i] = false;
			}
		}

	// ============================================================================================
	// public and protected methods
	// ============================================================================================

	public final synchronized void press(int nr)
		{
		this.counts[nr]++;
		this.changed = true;
		}
	
	public final synchronized void release(int nr)
		{
		// Counts never go below zero, so an extra release is ignored and sets no change flag.
		if (this.counts[nr] > 0) 
			{
			this.counts[nr]--;
			this.changed = true;
			}
		}
	
	public final synchronized void setState(int nr, boolean state)
		{
		if (state != this.states[nr]) this.changed = true;
		this.states[nr] = state;
		}

	public final int[] getCounts()
		{
		return this.counts;
		}
	
	public final boolean[] getStates()
		{
		return this.states;
		}
	
	public final synchronized boolean consumeChanged()
		{
		boolean result = this.changed;
		this.changed = false;
		return result;
		}

	
	}
