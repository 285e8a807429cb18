package app.midi.sysex;

import java.util.LinkedList;
import java.util.List;

import app.midi.ProtocolException;

/**
 * Buffer which does not require memory move on data append.
 */
public final class ChunkedBuffer {

	//--- Constants ---
	
	/**
	 * Number of bits to get chunk count from byte position.
	 */
	protected static final int CHUNK_BITCOUNT = 13;
	
	/**
	 * Mask to get offset in chunk.
	 */
	protected static final int CHUNK_MASK = 0x1FFF;

	//--- Data members ---
	
	/**
	 * List of data chunks.
	 */
	List<byte[]> chunks = new LinkedList<byte[]>();
	
	/**
	 * Number of data chunks.
	 */
	private int chunkCount = 0;
	
	/**
	 * Offset of last chunk.
	 */
	private int chunkOffset = 0;
	
	/**
	 * Buffer length, bytes.
	 */
	int length = 0;
	
	//--- Init ---
	
	/**
	 * Constructor.
	 */
	protected ChunkedBuffer(AudioData parent) {
	}

	//--- Implementation ---
	
	/**
	 * Appends byte.
	 * @throws ProtocolException if the buffer is full.
	 */
	protected final void append(byte b) throws ProtocolException {
		// Length is an int, so appends stop before it can overflow.
		if (length == Integer.MAX_VALUE) {
			throw new ProtocolException("Too large audio in one packet");
		}
		// Offset 0 means no chunk exists yet or the last one is full, so an 8192-byte chunk is
		// added first.
		if (chunkOffset == 0) {
			// Start a new chunk
			chunks.add(new byte[CHUNK_MASK + 1]);
			++chunkCount;
		}
		chunks.get(chunkCount - 1)[chunkOffset] = b;
		++chunkOffset;
		++length;
		// Wrap to 0 after 8192 bytes so the next append starts a new chunk.
		if (chunkOffset == (CHUNK_MASK + 1)) chunkOffset = 0;
	}
	
	/**
	 * Returns current data size.
	 */
	protected final int size() {
		return length;
	}
}
