package app.midi.sysex;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import app.midi.ProtocolException;

/**
 * List of 'other data' items.
 */
public class OtherDataList {

	//--- Data members ---
	
	/**
	 * List of items.
	 */
	protected final List<byte[]> items = new LinkedList<byte[]>();

	//--- Init ---
	
	/**
	 * Default constructor.
	 */
	public OtherDataList() {}

	//--- Implementation ---
	
	/**
	 * Adds 'other data' item to list.
	 * Can be used only in read-only instances.
	 */
	void storeItem(byte[] data) {
		// The base class refuses stored items; only ReadOnlyOtherDataList accepts them.
		throw new IllegalArgumentException("Usage enabled only for read-only Other data");
	}
	
	/**
	 * Adds properties.
	 * Must be first item on the list.
	 * @throws ProtocolException if block cannot be formatted.
	 */
	public final void addProperties(PropertyBlock p) throws ProtocolException {
		// Properties must come first, so this works only on an empty list, and a second call
		// fails.
		if (items.isEmpty()) {
			items.add(p.toBytes());
		} else {
			throw new ProtocolException("Properties must be first 'other data'");
		}
	}
	
	/**
	 * Returns item with specified index.
	 */
	public final byte[] getItem(int index) {
		return items.get(index);
	}
	
	/**
	 * Returns item count.
	 */
	public final int getItemCount() {
		return items.size();
	}
	
	/**
	 * Returns raw bytes.
	 */
	public byte[] toBytes() throws ProtocolException {
		// Make buffer with enough length
		int length = 0;
		byte[] data;
		for (Iterator<byte[]> i = items.iterator(); i.hasNext();) {
			data = i.next();
			// Each item takes 4 length bytes plus its packed data.
			length += 4 + encodedLength(data.length);
		}
		byte[] bytes = new byte[length];
		int offset = 0;
		for (Iterator<byte[]> i = items.iterator(); i.hasNext();) {
			data = i.next();
			// Length is MSB first
			int itemLength = data.length;
			// Length goes as four 7-bit groups, MSB first, so it fits up to 2^28 - 1, e.g. 300
			// gives 0, 0, 2, 44.
			bytes[offset++] = (byte) ((itemLength >> 21) & 0x7F);
			bytes[offset++] = (byte) ((itemLength >> 14) & 0x7F);
			bytes[offset++] = (byte) ((itemLength >> 7) & 0x7F);
			bytes[offset++] = (byte) (itemLength & 0x7F);
			// Groups of up to 7 low 7-bit values, each preceded by a byte of their high bits
			int[] buffer = new int[7];
			int index = 0, flags = 0;
			// Position walks the packed data while offset stays at its start until the skip below.
			int position = offset;
			for (int j = 0; j < itemLength; ++j) {
				byte current = data[j];
				buffer[index] = current & 0x7F;
				// Each new group of 7 starts with cleared high-bit flags.
				if (index == 0) flags = 0;
				// A negative byte has bit 7 set; its flag is 1 << index within the group.
				if (current < 0) {
					switch (index) {
						case 0: flags |= 0x1; break;
						case 1: flags |= 0x2; break;
						case 2: flags |= 0x4; break;
						case 3: flags |= 0x8; break;
						case 4: flags |= 0x10; break;
						case 5: flags |= 0x20; break;
						case 6: flags |= 0x40; break;
					}
				}
				if (++index == 7) {
					bytes[position++] = (byte) flags;
					for (int k = 0; k < index; ++k) {
						bytes[position++] = (byte) buffer[k];
					}
					index = 0;
				}
			}
			// ...and separate partial (<7 bytes) buffer
			if (index != 0) {
				bytes[position++] = (byte) flags;
				for (int k = 0; k < index; ++k) {
					bytes[position++] = (byte) buffer[k];
				}
			}
			// Skip the encoded item data
			offset += encodedLength(itemLength);
		}
		// Both passes must agree on the total size.
		if (offset != length) throw new ProtocolException("Data not filled completely");
		return bytes;
	}
	
	/**
	 * Returns buffer length, required to keep given amount of bytes.
	 * Note this is not a "real" size, but size of space allocated in buffer.
	 * @param realLength number of bytes.
	 */
	private static int encodedLength(int realLength) {
		// A full group of 7 takes 8 bytes and a partial group of r takes r + 1, e.g. 15 bytes need
		// 16 + 2 = 18.
		int encodedLength = (realLength / 7) << 3;
		if ((realLength % 7) != 0) encodedLength += (realLength % 7) + 1;
		return encodedLength;
	}
}
