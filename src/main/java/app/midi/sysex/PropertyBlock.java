package app.midi.sysex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.midi.ProtocolException;

/**
 * 'Other data' item containing properties, named "Properties".
 */
public final class PropertyBlock {

	//--- Data members ---
	
	/**
	 * Object for synchronized access.
	 */
	private final Object lock = new Object();
	
	/**
	 * List of properties.
	 */
	private final List<Property> properties = new LinkedList<Property>();
	
	/**
	 * Whether the cached bytes hold the current properties.
	 */
	private boolean cacheValid = false;
	
	/**
	 * Cached data block.
	 */
	private byte[] cachedBytes = null;
	
	/**
	 * Buffer to get string length from.
	 */
	private final byte[] lengthBuffer = new byte[4];
	
	/**
	 * Object for synchronized access to 'length' buffer.
	 */
	private final Object bufferLock = new Object();

	//--- Init ---
	
	/**
	 * Default constructor.
	 */
	public PropertyBlock() {}

	//--- Implementation ---
	
	/**
	 * Parses property block from bytes.
	 * @param data data buffer to parse from.
	 * @return property block, or null if any parsing error occurs (unreliable data).
	 */
	public static PropertyBlock parse(byte[] data) {
		PropertyBlock result = null;
		ByteArrayInputStream in = null;
		try {
			result = new PropertyBlock();
			in = new ByteArrayInputStream(data);
			// The 2-byte name length must be present before it is read.
			if (in.available() < 2) return null;
			int length;
			// The block name is at most 255 bytes and must fit in the remaining input.
			if (((length = result.readShort(in)) < 0) || (length > 255) || (in.available() < length))
				return null;
			byte[] buffer = new byte[length];
			in.read(buffer, 0, length);
			// Only blocks tagged "Properties" are accepted; anything else yields null.
			if (!(new String(buffer, 0, length, "UTF-8").equals("Properties"))) return null;
			// Get number of properties
			if (in.available() < 4) return null;
			int count;
			// The count is 4 bytes MSB first; a count with the top bit set reads negative and is
			// rejected.
			if ((count = result.readInt(in)) < 0) return null;
			// Get properties
			for (int i = 0; i < count; ++i) {
				// Read name
				if (in.available() < 2) return null;
				// Each name and value is a 2-byte length then UTF-8 bytes, and must fit in what is
				// left.
				if (((length = result.readShort(in)) < 0) || (in.available() < length))
					return null;
				// The buffer grows with 128 spare bytes, so nearby lengths can reuse it.
				if (buffer.length < length) buffer = new byte[length + 128];
				in.read(buffer, 0, length);
				String name = new String(buffer, 0, length, "UTF-8");
				// Read value
				if (in.available() < 2) return null;
				if (((length = result.readShort(in)) < 0) || (in.available() < length))
					return null;
				if (buffer.length < length) buffer = new byte[length + 128];
				in.read(buffer, 0, length);
				String value = new String(buffer, 0, length, "UTF-8");
				// Add
				result.addProperty(new Property(name, value));
			}
			// Reject not parsed bytes
			if (in.available() != 0) return null;
		} catch (IOException ex) {
			// Any IOException turns the whole result into null.
			ex.printStackTrace();
			result = null;
		} finally {
			if (in != null) try {
				in.close();
			} catch (IOException ignored) {}
		}
		return result;
	}
	
	/**
	 * Adds property to block.
	 */
	public final void addProperty(Property p) {
		synchronized (lock) {
			properties.add(p);
			// A false flag makes the next toBytes rebuild the cached bytes.
			cacheValid = false;
		}
	}
	
	/**
	 * Returns list of properties.
	 */
	public final List<Property> getProperties() {
		synchronized (lock) {
			// Returns the list itself, not a copy.
			return properties;
		}
	}
	
	/**
	 * Returns raw bytes.
	 * @throws ProtocolException if block could not be written.
	 */
	public final byte[] toBytes() throws ProtocolException {
		synchronized (lock) {
			try {
				// Rebuild only when the flag is false. Otherwise the same cached array is returned
				// to every caller.
				if (!cacheValid) {
					// Layout is the "Properties" string, a 4-byte count, then name and value
					// strings per property, as parse reads it.
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					writeString(out, "Properties");
					writeInt(out, properties.size());
					for (Iterator<Property> i = properties.iterator(); i.hasNext();) {
						Property p = i.next();
						writeString(out, p.name);
						writeString(out, p.value);
					}
					cachedBytes = out.toByteArray();
					cacheValid = true;
					out.close();
				}
			} catch (IOException ex) {
				throw new ProtocolException(ex);
			}
			return cachedBytes;
		}
	}
	
	/**
	 * Writes string preceded by its length.
	 * Length takes exactly 2 bytes preceding string.
	 * @param out target data sink.
	 * @param value string to write.
	 */
	private void writeString(OutputStream out, String value) throws IOException {
		byte[] bytes = value.getBytes("UTF-8");
		// The length must fit the 2-byte prefix; a longer string fails the whole block.
		if (bytes.length > 65535) {
			throw new IOException("String too long ("+bytes.length+" bytes)");
		}
		// lengthBuffer is shared by all four helpers, so each use holds bufferLock.
		synchronized (bufferLock) {
			// High byte first, e.g. a 300-byte string writes 0x01, 0x2C.
			lengthBuffer[0] = (byte) (bytes.length >> 8);
			lengthBuffer[1] = (byte) bytes.length;
			out.write(lengthBuffer, 0, 2);
		}
		out.write(bytes);
	}
	
	/**
	 * Writes integer, MSB first.
	 * @param out target data sink.
	 * @param n number to write.
	 */
	private void writeInt(OutputStream out, int n) throws IOException {
		synchronized (bufferLock) {
			// Each byte cast keeps only the low 8 bits of its shift.
			lengthBuffer[0] = (byte) (n >>> 24);
			lengthBuffer[1] = (byte) (n >> 16);
			lengthBuffer[2] = (byte) (n >> 8);
			lengthBuffer[3] = (byte) n;
			out.write(lengthBuffer, 0, 4);
		}
	}
	
	/**
	 * Reads integer, MSB first.
	 * @param in data source.
	 */
	private int readInt(InputStream in) throws IOException {
		synchronized (bufferLock) {
			// Bytes are masked to unsigned before combining, so FF FF FF FF reads as -1.
			in.read(lengthBuffer, 0, 4);
			return ((lengthBuffer[0] & 0xFF) << 24)
				| ((lengthBuffer[1] & 0xFF) << 16)
				| ((lengthBuffer[2] & 0xFF) << 8)
				| (lengthBuffer[3] & 0xFF);
		}
	}
	
	/**
	 * Reads short integer, MSB first.
	 * @param in data source.
	 */
	private int readShort(InputStream in) throws IOException {
		synchronized (bufferLock) {
			// The result is 0 to 65535, never negative.
			in.read(lengthBuffer, 0, 2);
			return ((lengthBuffer[0] & 0xFF) << 8) | (lengthBuffer[1] & 0xFF);
		}
	}
}
