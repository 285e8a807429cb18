package app.midi.sysex;

import app.midi.ProtocolException;

/**
 * Audio data in the writable form, with read-access denied.
 */
public final class WritableAudioData extends AudioData {

	//--- Init ---
	
	/**
	 * Initializes list.
	 * @param sampleRate sampling rate, frames/sec.
	 * @param bitCount number of bits (0 takes 4 bytes per channel).
	 * @param channelCount number of channels.
	 * @throws ProtocolException if bit count or channel count has unsupported value.
	 */
	public WritableAudioData(int sampleRate, int bitCount, int channelCount) throws ProtocolException {
		super(sampleRate, bitCount, channelCount);
	}

	//--- Implementation ---
	
	/**
	 * Writes byte of audio data.
	 * @param b data byte to add.
	 * @throws ProtocolException if too many bytes.
	 */
	public final void write(byte b) throws ProtocolException {
		// Appends one byte; the buffer throws ProtocolException once it holds Integer.MAX_VALUE
		// bytes.
		buffer.append(b);
	}
	
	/**
	 * Sets number of samples contained in this audio data.
	 * @throws ProtocolException if the number is not equal to (byte count / frame size).
	 */
	public final void setSampleCount(int samples) throws ProtocolException {
		// Integer division counts whole frames only, e.g. 10 bytes of 16-bit stereo (4-byte
		// frames) accept only 2.
		if (samples == (buffer.size() / getFrameSize())) {
			this.sampleCount = samples;
		} else {
			throw new ProtocolException(
				"Illegal sample count "+samples+" ("
				+buffer.size()+" bytes, "
				+getFrameSize()+" bytes/sample)");
		}
	}
	
	/**
	 * Returns total audio data size in bytes.
	 * Access is denied for writable data.
	 */
	public final int getSize() {
		// Size queries are refused on this subclass.
		throw new IllegalArgumentException("Cannot use for read-only audio data");
	}

}
