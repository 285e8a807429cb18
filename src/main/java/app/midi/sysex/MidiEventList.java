package app.midi.sysex;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.sound.midi.MidiMessage;

import app.midi.ProtocolException;

/**
 * Timed MIDI event list.
 */
public class MidiEventList {

	//--- Data members ---
	
	/**
	 * List of events.
	 */
	protected final List<TimedMidiEvent> events = new LinkedList<TimedMidiEvent>();

	//--- Init ---
	
	/**
	 * Default constructor.
	 */
	public MidiEventList() {}

	//--- Implementation ---
	
	/**
	 * Adds event to buffer.
	 * Can be used only in read-only instances.
	 */
	void storeEvent(MidiMessage message, long ticks) {
		// The base class refuses stored events; only ReadOnlyMidiEventList accepts them.
		throw new IllegalArgumentException("Usage enabled only for read-only MIDI data");
	}
	
	/**
	 * Adds event to buffer.
	 * Can be used only in writable instances.
	 */
	public void addEvent(MidiMessage message, long ticks) {
		// Events keep insertion order, which toBytes writes out unchanged.
		events.add(new TimedMidiEvent(this, message, ticks));
	}
	
	/**
	 * Returns number of events.
	 */
	public final int getEventCount() {
		return events.size();
	}
	
	/**
	 * Returns raw bytes.
	 */
	byte[] toBytes() throws ProtocolException {
		// Make buffer with enough length
		int length = 0;
		byte[] data;
		// First pass sizes the output. Each event takes 4 tick bytes, 3 length bytes and the
		// packed message.
		for (Iterator<TimedMidiEvent> i = events.iterator(); i.hasNext();) {
			TimedMidiEvent event = i.next();
			length += 7 + encodedLength(event.message.getLength());
		}
		byte[] bytes = new byte[length];
		int offset = 0;
		for (Iterator<TimedMidiEvent> i = events.iterator(); i.hasNext();) {
			TimedMidiEvent event = i.next();
			long tick = event.tick;
			// Long values are MSB first
			bytes[offset++] = (byte) ((tick >> 21) & 0x7F);
			bytes[offset++] = (byte) ((tick >> 14) & 0x7F);
			bytes[offset++] = (byte) ((tick >> 7) & 0x7F);
			bytes[offset++] = (byte) (tick & 0x7F);
			data = event.message.getMessage();
			// Message length is MSB first too
			int messageLength = data.length;
			// Three 7-bit groups hold message lengths of up to 21 bits.
			bytes[offset++] = (byte) ((messageLength >> 14) & 0x7F);
			bytes[offset++] = (byte) ((messageLength >> 7) & 0x7F);
			bytes[offset++] = (byte) (messageLength & 0x7F);
			// Groups of up to 7 low 7-bit values, each preceded by a byte of their high bits
			int[] buffer = new int[7];
			int index = 0, flags = 0;
			// Position walks the packed data while offset stays at its start until the skip below.
			int position = offset;
			for (int j = 0; j < messageLength; ++j) {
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
			// Skip the encoded message data
			offset += encodedLength(messageLength);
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
		// A full group of 7 takes 8 bytes and a partial group of r takes r + 1, e.g. 10 bytes need
		// 8 + 4 = 12. Zero bytes need 0.
		int encodedLength = (realLength / 7) << 3;
		if ((realLength % 7) != 0) encodedLength += (realLength % 7) + 1;
		return encodedLength;
	}
}
