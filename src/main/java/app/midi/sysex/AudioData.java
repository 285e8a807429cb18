package app.midi.sysex;

import app.midi.ProtocolException;

/**
 * Keeps list of audio data bytes.
 */
public class AudioData {

	//--- Data members ---
	
	/**
	 * Data buffer.
	 */
	protected final ChunkedBuffer buffer;
	
	/**
	 * Sampling rate, frames/sec.
	 */
	private final int sampleRate;
	
	/**
	 * Number of bits.
	 */
	private final int bitCount;
	
	/**
	 * Number of channels.
	 */
	private final int channelCount;
	
	/**
	 * Number of samples.
	 */
	protected int sampleCount;

	//--- Init ---
	
	/**
	 * Initializes list.
	 * @param sampleRate sampling rate, frames/sec.
	 * @param bitCount number of bits (0 takes 4 bytes per channel).
	 * @param channelCount number of channels.
	 * @throws ProtocolException if bit count or channel count has unsupported value.
	 */
	public AudioData(int sampleRate, int bitCount, int channelCount) throws ProtocolException {
		// The buffer exists before the checks below, so a rejected width or channel count simply
		// discards it with the object.
		buffer = new ChunkedBuffer(this);
		sampleCount = 0;
		// Only these widths are accepted; 0 is let through and sized by getFrameSize as 4 bytes
		// per channel.
		switch (bitCount) {
			case 0:
			case 8:
			case 16:
			case 24:
			case 32: break;
			default: throw new ProtocolException("Audio bit count "+bitCount+" not supported");
		}
		// Only mono and stereo pass; any other count fails construction.
		switch (channelCount) {
			case 1:
			case 2: break;
			default: throw new ProtocolException("Audio channel count "+channelCount+" not supported");
		}
		this.sampleRate = sampleRate;
		this.bitCount = bitCount;
		this.channelCount = channelCount;
	}

	//--- Implementation ---
	
	/**
	 * Writes byte of audio data.
	 * @param b data byte to add.
	 * @throws ProtocolException if too many bytes.
	 */
	public void write(byte b) throws ProtocolException {
		// The base class refuses writes; only WritableAudioData appends bytes.
		throw new IllegalArgumentException("Usage enabled only for read-only audio data");
	}
	
	/**
	 * Sets number of samples contained in this audio data.
	 * @throws ProtocolException if the number is not equal to (byte count / frame size).
	 */
	public void setSampleCount(int samples) throws ProtocolException {
		// Refused here too; only WritableAudioData checks and stores a sample count.
		throw new IllegalArgumentException("Usage enabled only for read-only audio data");
	}
	
	/**
	 * Returns frame size in bytes.
	 */
	public final int getFrameSize() throws ProtocolException {
		// Frame size is bytes per sample times channels, e.g. 24-bit stereo gives 3 * 2 = 6 bytes.
		// The constructor rejects other widths, so the default branch is not reached.
		switch (bitCount) {
			case 0: return 4 * channelCount;
			case 8: return 1 * channelCount;
			case 16: return 2 * channelCount;
			case 24: return 3 * channelCount;
			case 32: return 4 * channelCount;
			default: throw new ProtocolException("Not implemented for "+bitCount+"-bit audio data");
		}
	}
	
	/**
	 * Returns total audio data size in bytes.
	 */
	public int getSize() {
		return buffer.size();
	}
	
	/**
	 * Returns number of samples.
	 */
	public final int getSampleCount() {
		return sampleCount;
	}
	
	/**
	 * Returns sampling rate, frames/sec.
	 */
	public final int getSampleRate() {
		return sampleRate;
	}
	
	/**
	 * Returns channel count.
	 */
	public final int getChannelCount() {
		return channelCount;
	}
	
	/**
	 * Returns bit count.
	 */
	public final int getBitCount() {
		return bitCount;
	}
	
	/**
	 * Returns byte at given index.
	 * @param i index from 0 to end.
	 * @throws IndexOutOfBoundsException if the index is invalid.
	 */
	public final byte getByte(int i) {
		// High bits pick the chunk and the low 13 bits the offset in it, e.g. index 10000 is chunk
		// 1, offset 1808.
		if ((i >= 0) && (i < buffer.length)) {
			return buffer.chunks.get(i >> ChunkedBuffer.CHUNK_BITCOUNT)
				[i & ChunkedBuffer.CHUNK_MASK];
		} else {
			// An empty buffer gets its own message rather than a range of 0 to -1.
			if (buffer.length == 0) throw new IndexOutOfBoundsException("Buffer is empty");
			throw new IndexOutOfBoundsException(
				"Byte index "+i+" out of boundaries (0 to "+(buffer.length - 1)+")");
		}
	}
}
