/*
 * Encodes a packet with one note-on and two properties, decodes it back, checks that damaged input
 * is refused with ProtocolException, and checks the list and byte-queue helpers that the receiving
 * side uses.
 */
package app.midi.sysex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.sound.midi.ShortMessage;

import org.junit.Test;

import app.midi.ProtocolException;
import app.util.ByteQueue;

public class SysExCodecTest {

	private static byte[] encodedPacket() throws Exception {
		MidiEventList events = new MidiEventList();
		events.addEvent(new ShortMessage(ShortMessage.NOTE_ON | 3, 60, 100), 0);
		PropertyBlock block = new PropertyBlock();
		block.addProperty(Property.applicationName("Piano"));
		block.addProperty(Property.allNotesOff);
		OtherDataList payloads = new OtherDataList();
		payloads.addProperties(block);
		// Sequence number 300 and answer required true are checked after decoding; the single
		// event is a note-on on channel 3 of 0 to 15, note 60, velocity 100, at tick 0.
		ByteSlice slice = new SysExCodec(true, 300, true, null, events, payloads, Padding.empty, 0, 0).encode();
		// Copying from offset to offset plus length keeps only the encoded bytes, whatever the
		// slice's backing array holds beyond them.
		return Arrays.copyOfRange(slice.data, slice.offset, slice.offset + slice.length);
	}

	private static void assertRefused(byte[] data) {
		try {
			new SysExCodec().decode(new ByteSlice(data, 0, data.length));
			// fail throws AssertionError, which the catch below does not take, so a decode that
			// succeeds fails the test.
			fail();
		} catch (ProtocolException expected) {
		}
	}

	@Test
	public void packetDecodesBackWithItsProperties() throws Exception {
		byte[] data = encodedPacket();
		assertEquals(0xB0, data[data.length - 1] & 0xFF);
		SysExCodec decoded = new SysExCodec();
		decoded.decode(new ByteSlice(data, 0, data.length));
		assertEquals(300, decoded.getSequenceNumber());
		assertTrue(decoded.isAnswerRequired());
		PropertyBlock block = PropertyBlock.parse(decoded.getPayloads().getItem(0));
		// List equality checks both properties and their order.
		assertEquals(Arrays.asList(Property.applicationName("Piano"), Property.allNotesOff), block.getProperties());
	}

	@Test
	public void corruptOrTruncatedPacketThrows() throws Exception {
		byte[] data = encodedPacket();
		// Dropping the last byte removes the 0xB0 that ends the packet.
		assertRefused(Arrays.copyOf(data, data.length - 1));
		byte[] corrupt = data.clone();
		corrupt[12] = (byte) 0x85;
		assertRefused(corrupt);
		byte[] version = data.clone();
		version[1] = 1;
		assertRefused(version);
	}

	@Test
	public void decodedListsKeepEveryItem() {
		ReadOnlyOtherDataList items = new ReadOnlyOtherDataList();
		items.storeItem(new byte[] { 1 });
		items.storeItem(new byte[] { 2, 3 });
		assertArrayEquals(new byte[] { 2, 3 }, items.getItem(1));
	}

	@Test
	public void queueHoldsOnlyTheBytesTheStreamHad() throws Exception {
		ByteQueue queue = new ByteQueue(8192);
		// Asking for 5 bytes from a 3-byte stream must store only the 3 it had; after two discards
		// the front byte is the third one, 3.
		queue.readFrom(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), 5);
		assertEquals(3, queue.size());
		queue.discard();
		queue.discard();
		assertEquals(3, queue.peek());
	}
}
