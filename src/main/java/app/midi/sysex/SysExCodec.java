/*
 * Converts a packet between its fields and a byte layout in which only the header, the block
 * markers and the end byte have the top bit set. A packet holds a direction flag, an
 * answer-required flag and a sequence number. It also holds three optional blocks (audio samples,
 * timed MIDI events and opaque payload items) and, for sender packets only, an optional loop
 * padding plus a request offset and count. setFields or decode fill the fields, and encode writes
 * them into a reusable internal buffer. Numbers are sent as 7-bit groups, most significant first,
 * and bulk data uses an 8-for-7 packing sized by encodedLength and undone by unpack7Bit.
 */
package app.midi.sysex;

import app.midi.ProtocolException;
import javax.sound.midi.MidiMessage;

/**
 * Instances are mutable and hold one packet at a time; a successful decode overwrites all nine
 * packet fields but keeps the buffer.
 */
public final class SysExCodec {

	/**
	 * Shared by all instances, starts at 0 and is read only through nextId.
	 */
	private static int idCounter = 0;

	private boolean fromSender;
	private int sequenceNumber;
	private boolean answerRequired; // false if = from receiver
	/**
	 * A null block is written as its even marker (0x90, 0x92 or 0x94) with no body, and decode
	 * sets the field back to null when it reads that marker.
	 */
	private AudioData sampleFormat; // can be null
	private MidiEventList messages; // can be null
	private OtherDataList payloads; // can be null
	/**
	 * Sent only for sender packets and only when left is nonzero, so any Padding whose left is 0
	 * travels as absent and decodes as Padding.empty.
	 */
	private Padding loop = Padding.empty;
	/**
	 * Zero is written as the absent marker 0xa2 and decodes back to 0; requestCount works the same
	 * way with 0xa4.
	 */
	private int requestOffset; // 0 if = from receiver
	private int requestCount; // 0 if = from receiver

	/**
	 * Reused by every encode call and replaced only when a packet needs more room.
	 */
	private byte[] buffer = new byte[8192];

	/**
	 * Leaves a receiver packet with no blocks; encoding it gives 11 bytes: 0x80, the version 0,
	 * five zero sequence bytes, 0x90, 0x92, 0x94 and 0xb0.
	 */
	public SysExCodec() {
	}

	/**
	 * Runs the same checks as setFields, so an invalid combination throws IllegalArgumentException
	 * from the constructor.
	 */
	public SysExCodec(final boolean fromSender,
			final int sequenceNumber,
			final boolean answerRequired,
			final AudioData sampleFormat,
			final MidiEventList messages,
			final OtherDataList payloads,
			final Padding loop,
			final int requestOffset,
			final int requestCount) {
		setFields(fromSender, sequenceNumber, answerRequired, sampleFormat, messages, payloads, loop, requestOffset, requestCount);
	}

	public final void setFields(final boolean fromSender,
			final int sequenceNumber,
			final boolean answerRequired,
			final AudioData sampleFormat,
			final MidiEventList messages,
			final OtherDataList payloads,
			final Padding loop,
			final int requestOffset,
			final int requestCount) {
		// Offsets and counts must be zero or more, and a receiver packet may not require an
		// answer.
		if (requestOffset < 0)
			throw new IllegalArgumentException();
		if (requestCount < 0)
			throw new IllegalArgumentException();
		if ((!fromSender) && answerRequired)
			throw new IllegalArgumentException("Cannot require answer for receiver");
		this.fromSender = fromSender;
		this.sequenceNumber = sequenceNumber;
		this.answerRequired = answerRequired;
		this.sampleFormat = sampleFormat;
		this.messages = messages;
		this.payloads = payloads;
		// This check runs after the first six fields are assigned, so when it throws they already
		// hold the new values while loop and the request fields keep the old ones; only loop.left
		// is tested, as encode does.
		if (!this.fromSender)
			if ((loop.left != 0) || (requestOffset != 0) || (requestCount != 0))
				throw new IllegalArgumentException("Cannot set requests if packet is from sender");
		this.loop = loop;
		this.requestOffset = requestOffset;
		this.requestCount = requestCount;
	}

	/**
	 * Reads in a fixed order: header, version, sequence number, sample block, event block, payload
	 * block, sender-only loop and request fields, then the end byte. Every failure throws
	 * ProtocolException, and fields assigned before the failing step keep their new values.
	 */
	public final void decode(final ByteSlice packet)
			throws ProtocolException {
		final byte[] d = packet.data;
		// idx starts at offset and is compared with end as a position in data, so length acts as
		// the index one past the last byte; for slices with offset 0, like those encode returns,
		// this equals the byte count.
		final int end = Math.min(packet.length, d.length);
		int idx = packet.offset;
		byte b1, b2, b3, b4, b5;
		int v;
		// Eight bytes cover the header, the version, the five sequence bytes and the sample
		// marker, so those reads need no further bounds checks.
		checkAvailable(idx, 8, end);
		// A header of 0x80 to 0x8F is accepted: bit 3 marks a sender packet, bit 2 an answer
		// request, and bits 0 and 1 hold the top of the version.
		if (((b1 = d[idx++]) & 0xf0) != 128)
			throw new ProtocolException("Invalid data structure (1)");
		this.fromSender = (b1 & 8) != 0;
		this.answerRequired = (b1 & 4) != 0;
		if ((!this.fromSender) && this.answerRequired)
			throw new ProtocolException("Cannot require answer for receiver");
		// The version is (header & 3) << 7 | next byte, and only 0 is accepted; encode always
		// writes 0. A byte that is negative as a Java byte has its top bit set, so it is rejected
		// as a field byte.
		v = (b1 & 3);
		v <<= 7;
		if ((b2 = d[idx++]) < 0)
			throw new ProtocolException("Invalid data structure (2)");
		v |= b2;
		if (v > 0)
			throw new ProtocolException("Unsupported format. Use newer version of software");
		// Five groups shifted by 28, 21, 14, 7 and 0, mirroring encode; for example, 300 arrives
		// as 0 0 0 2 44 and is rebuilt as 2 << 7 | 44.
		if ((b1 = d[idx++]) < 0)
			throw new ProtocolException("Invalid data structure (24.1)");
		this.sequenceNumber = b1;
		this.sequenceNumber <<= 28;
		if ((b2 = d[idx++]) < 0)
			throw new ProtocolException("Invalid data structure (24.2)");
		this.sequenceNumber |= (b2 << 21);
		if ((b3 = d[idx++]) < 0)
			throw new ProtocolException("Invalid data structure (24.3)");
		this.sequenceNumber |= (b3 << 14);
		if ((b4 = d[idx++]) < 0)
			throw new ProtocolException("Invalid data structure (24.4)");
		this.sequenceNumber |= (b4 << 7);
		if ((b5 = d[idx++]) < 0)
			throw new ProtocolException("Invalid data structure (24.5)");
		this.sequenceNumber |= b5;
		int i;
		int count;
		// 0x90 means no sample block and 0x91 means one follows; masking with 0xfe ignores bit 0,
		// and the later markers 0x92, 0x94, 0xa0, 0xa2 and 0xa4 use the same pattern.
		if (((b1 = d[idx++]) & 0xfe) != 0x90)
			throw new ProtocolException("Invalid data structure (3)");
		if ((b1 & 1) != 0) {
			// Ten bytes: five for the sample count, three for the 21-bit rate, and one each for
			// the bit count and the channel count.
			checkAvailable(idx, 10, end);
			if ((b1 = d[idx++]) < 0)
				throw new ProtocolException("Invalid data structure (4.1)");
			v = b1;
			v <<= 28;
			if ((b2 = d[idx++]) < 0)
				throw new ProtocolException("Invalid data structure (4.2)");
			v |= (b2 << 21);
			if ((b3 = d[idx++]) < 0)
				throw new ProtocolException("Invalid data structure (4.3)");
			v |= (b3 << 14);
			if ((b4 = d[idx++]) < 0)
				throw new ProtocolException("Invalid data structure (4.4)");
			v |= (b4 << 7);
			if ((b5 = d[idx++]) < 0)
				throw new ProtocolException("Invalid data structure (4.5)");
			v |= b5;
			count = v;
			if ((b1 = d[idx++]) < 0)
				throw new ProtocolException("Invalid data structure (5.1)");
			v = b1;
			v <<= 14;
			if ((b2 = d[idx++]) < 0)
				throw new ProtocolException("Invalid data structure (5.2)");
			v |= (b2 << 7);
			if ((b3 = d[idx++]) < 0)
				throw new ProtocolException("Invalid data structure (5.3)");
			v |= b3;
			final int sampleRate = v;
			if ((b1 = d[idx++]) < 0)
				throw new ProtocolException("Invalid data structure (6)");
			final int bitCount = b1;
			if ((b1 = d[idx++]) < 0)
				throw new ProtocolException("Invalid data structure (7)");
			final int channelCount = b1;
			this.sampleFormat = new WritableAudioData(sampleRate, bitCount, channelCount);
			// The long product keeps count times frame size from wrapping, and bounding it by the
			// remaining bytes keeps the int product on the next line in range; the packed length,
			// which is larger, is checked next.
			if ((count < 0) || ((long) count * this.sampleFormat.getFrameSize() > end - idx))
				throw new ProtocolException("Illegal data length");
			// For example, 5 frames of 2 bytes make 10 data bytes, packed as a full group of 8
			// plus a high-bit byte and 3 remainder bytes, 12 in all.
			final int numPacketBytes = encodedLength(count * this.sampleFormat.getFrameSize());
			checkAvailable(idx, numPacketBytes, end);
			int j = idx;
			int octet = 0;
			int b = 0;
			byte m = 0;
			// Works like unpack7Bit but writes each restored byte straight into sampleFormat. The
			// first byte of every 8-byte group holds the top bits: bit 0 for the group's first
			// data byte up to bit 6 for the seventh.
			for (i = 0; i < numPacketBytes; i++) {
				if (octet == 0) {
					v = d[j] & 255;
					if (v > 127)
						throw new ProtocolException("Invalid data structure");
					b = v;
				} else {
					v = d[j] & 255;
					if (v > 127)
						throw new ProtocolException("Invalid data structure");
					m = (byte) v;
					switch (octet) {
					case 1:
						if ((b & 1) != 0)
							m |= 128;
						break;
					case 2:
						if ((b & 2) != 0)
							m |= 128;
						break;
					case 3:
						if ((b & 4) != 0)
							m |= 128;
						break;
					case 4:
						if ((b & 8) != 0)
							m |= 128;
						break;
					case 5:
						if ((b & 16) != 0)
							m |= 128;
						break;
					case 6:
						if ((b & 32) != 0)
							m |= 128;
						break;
					case 7:
						if ((b & 64) != 0)
							m |= 128;
						break;
					}
					this.sampleFormat.write(m);
				}
				if (++octet == 8)
					octet = 0;
				j++;
			}
			this.sampleFormat.setSampleCount(count);
			idx += numPacketBytes;
		} else
			this.sampleFormat = null;
		// Only the marker is checked here; the five count bytes are checked once the marker says
		// the block is present.
		checkAvailable(idx, 1, end);
		if (((b1 = d[idx++]) & 0xfe) != 0x92)
			throw new ProtocolException("Invalid data structure (8)");
		if ((b1 & 1) != 0) {
			checkAvailable(idx, 5, end);
			if ((b1 = d[idx++]) < 0)
				throw new ProtocolException("Invalid data structure (8.1)");
			v = b1;
			v <<= 28;
			if ((b2 = d[idx++]) < 0)
				throw new ProtocolException("Invalid data structure (8.2)");
			v |= (b2 << 21);
			if ((b3 = d[idx++]) < 0)
				throw new ProtocolException("Invalid data structure (8.3)");
			v |= (b3 << 14);
			if ((b4 = d[idx++]) < 0)
				throw new ProtocolException("Invalid data structure (8.4)");
			v |= (b4 << 7);
			if ((b5 = d[idx++]) < 0)
				throw new ProtocolException("Invalid data structure (8.5)");
			v |= b5;
			count = v;
			// A first count byte with bit 3 set lands in bit 31 and makes the count negative, so
			// it is rejected here.
			if (count < 0)
				throw new ProtocolException("Illegal data length");
			this.messages = new ReadOnlyMidiEventList();
			// Each event needs seven header bytes, a 28-bit tick in four groups and a 21-bit
			// length in three, followed by the packed data; a count larger than the input fails at
			// the next checkAvailable.
			for (i = 0; i < count; i++) {
				checkAvailable(idx, 7, end);
				if ((b1 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (9.1)");
				v = b1;
				v <<= 21;
				if ((b2 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (9.2)");
				v |= (b2 << 14);
				if ((b3 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (9.3)");
				v |= (b3 << 7);
				if ((b4 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (9.4)");
				v |= b4;
				final int tick = v;
				if ((b1 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (10.1)");
				v = b1;
				v <<= 14;
				if ((b2 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (10.2)");
				v |= (b2 << 7);
				if ((b3 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (10.3)");
				v |= b3;
				// v is the unpacked length; the input must hold its packed size before unpack7Bit
				// runs, because that method does no bounds checks of its own.
				checkAvailable(idx, encodedLength(v), end);
				final byte[] data = unpack7Bit(d, idx, v);
				idx += encodedLength(v);
				final MidiMessage message;
				// status byte 0xF0 marks a system exclusive message, 0xFF a meta message
				if (v > 0)
					if (data[0] == -16)
						message = new RawSysexMessage(this, data, (byte) 0);
					else if (data[0] == -1)
						message = new RawMetaMessage(this, data, (byte) 0);
					else
						message = new RawShortMessage(this, data, (byte) 0);
				else
					message = new RawMidiMessage(this, data);
				this.messages.storeEvent(message, tick);
			}
		} else
			this.messages = null;
		checkAvailable(idx, 1, end);
		if (((b1 = d[idx++]) & 0xfe) != 0x94)
			throw new ProtocolException("Invalid data structure (11)");
		if ((b1 & 1) != 0) {
			checkAvailable(idx, 5, end);
			if ((b1 = d[idx++]) < 0)
				throw new ProtocolException("Invalid data structure (12.1)");
			v = b1;
			v <<= 28;
			if ((b2 = d[idx++]) < 0)
				throw new ProtocolException("Invalid data structure (12.2)");
			v |= (b2 << 21);
			if ((b3 = d[idx++]) < 0)
				throw new ProtocolException("Invalid data structure (12.3)");
			v |= (b3 << 14);
			if ((b4 = d[idx++]) < 0)
				throw new ProtocolException("Invalid data structure (12.4)");
			v |= (b4 << 7);
			if ((b5 = d[idx++]) < 0)
				throw new ProtocolException("Invalid data structure (12.5)");
			v |= b5;
			count = v;
			if (count < 0)
				throw new ProtocolException("Illegal data length");
			this.payloads = new ReadOnlyOtherDataList();
			// Each item is a 28-bit length in four groups followed by its packed bytes, and is
			// stored as a plain byte array without further parsing.
			for (i = 0; i < count; i++) {
				checkAvailable(idx, 4, end);
				if ((b1 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (13.1)");
				v = b1;
				v <<= 21;
				if ((b2 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (13.2)");
				v |= (b2 << 14);
				if ((b3 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (13.3)");
				v |= (b3 << 7);
				if ((b4 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (13.4)");
				v |= b4;
				checkAvailable(idx, encodedLength(v), end);
				final byte[] data = unpack7Bit(d, idx, v);
				idx += encodedLength(v);
				this.payloads.storeItem(data);
			}
		} else
			this.payloads = null;
		// Loop and request fields exist on the wire only for sender packets; for a receiver the
		// else branch resets them so nothing from an earlier decode remains.
		if (this.fromSender) {
			checkAvailable(idx, 1, end);
			if (((b1 = d[idx++]) & 0xfe) != 0xa0)
				throw new ProtocolException("Invalid data structure (14)");
			if ((b1 & 1) != 0) {
				// Ten bytes: left in five groups, top in three, and right and bottom in one byte
				// each.
				checkAvailable(idx, 10, end);
				if ((b1 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (15.1)");
				v = b1;
				v <<= 28;
				if ((b2 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (15.2)");
				v |= (b2 << 21);
				if ((b3 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (15.3)");
				v |= (b3 << 14);
				if ((b4 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (15.4)");
				v |= (b4 << 7);
				if ((b5 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (15.5)");
				v |= b5;
				final int left = v;
				if ((b1 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (21.1)");
				v = b1;
				v <<= 14;
				if ((b2 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (21.2)");
				v |= (b2 << 7);
				if ((b3 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (21.3)");
				v |= b3;
				final int top = v;
				if ((b1 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (22)");
				final int right = b1;
				if ((b1 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (23)");
				final int bottom = b1;
				this.loop = new Padding(left, top, right, bottom);
			} else
				this.loop = Padding.empty;
			checkAvailable(idx, 1, end);
			if (((b1 = d[idx++]) & 0xfe) != 0xa2)
				throw new ProtocolException("Invalid data structure (16)");
			if ((b1 & 1) != 0) {
				checkAvailable(idx, 5, end);
				if ((b1 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (17.1)");
				this.requestOffset = b1;
				this.requestOffset <<= 28;
				if ((b2 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (17.2)");
				this.requestOffset |= (b2 << 21);
				if ((b3 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (17.3)");
				this.requestOffset |= (b3 << 14);
				if ((b4 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (17.4)");
				this.requestOffset |= (b4 << 7);
				if ((b5 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (17.5)");
				this.requestOffset |= b5;
			} else
				this.requestOffset = 0;
			checkAvailable(idx, 1, end);
			if (((b1 = d[idx++]) & 0xfe) != 0xa4)
				throw new ProtocolException("Invalid data structure (18)");
			if ((b1 & 1) != 0) {
				checkAvailable(idx, 5, end);
				if ((b1 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (19.1)");
				this.requestCount = b1;
				this.requestCount <<= 28;
				if ((b2 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (19.2)");
				this.requestCount |= (b2 << 21);
				if ((b3 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (19.3)");
				this.requestCount |= (b3 << 14);
				if ((b4 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (19.4)");
				this.requestCount |= (b4 << 7);
				if ((b5 = d[idx++]) < 0)
					throw new ProtocolException("Invalid data structure (19.5)");
				this.requestCount |= b5;
			} else
				this.requestCount = 0;
		} else {
			this.loop = Padding.empty;
			this.requestOffset = 0;
			this.requestCount = 0;
		}
		checkAvailable(idx, 1, end);
		if (((b1 = d[idx++]) & 0xff) != 0xb0)
			throw new ProtocolException("Invalid data structure (20)");
		// The end byte must sit exactly at length, so any bytes after 0xb0 are rejected.
		if (idx != packet.length)
			throw new ProtocolException("Illegal data length");
	}

	/**
	 * Adds up the exact packet size, grows the buffer if needed, then writes the layout decode
	 * reads. The returned slice shares this.buffer, so a later encode on this instance can
	 * overwrite its bytes.
	 */
	public final ByteSlice encode()
			throws ProtocolException {
		int neededBufferSize;
		neededBufferSize = 11; // header byte + version byte + sequence number (5 bytes) + sample, message and payload block markers + end byte
		final int sampleDataBytes;
		if (this.sampleFormat != null) {
			sampleDataBytes = this.sampleFormat.getSize();
			neededBufferSize += 10; // sample count + sample rate + bit count + channel count
			neededBufferSize += encodedLength(sampleDataBytes);
		} else {
			sampleDataBytes = 0;
		}
		final int msgDataBytes;
		final byte[] msgData;
		if (this.messages != null) {
			// toBytes is called once, and that one result is both counted here and copied later,
			// so the size and the written bytes agree.
			msgData = this.messages.toBytes();
			msgDataBytes = msgData.length;
			neededBufferSize += 5; // event count
			neededBufferSize += msgDataBytes;
		} else {
			msgDataBytes = 0;
			msgData = null;
		}
		final int auxDataBytes;
		final byte[] auxData;
		if (this.payloads != null) {
			auxData = this.payloads.toBytes();
			auxDataBytes = auxData.length;
			neededBufferSize += 5; // item count
			neededBufferSize += auxDataBytes;
		} else {
			auxDataBytes = 0;
			auxData = null;
		}
		if (this.fromSender) {
			neededBufferSize += 3; // loop begin byte + offset begin byte + count begin byte
			if (this.loop.left != 0)
				neededBufferSize += 10; // left + top + right + bottom
			if (this.requestOffset != 0)
				neededBufferSize += 5; // offset
			if (this.requestCount != 0)
				neededBufferSize += 5; // count
		}
		// The extra 1024 bytes let somewhat larger later packets reuse the same array.
		if (neededBufferSize > this.buffer.length)
			this.buffer = new byte[neededBufferSize + 1024];
		int n = 0;
		this.buffer[n++] = (byte) (0x80 |
			(this.fromSender ? 8 : 0) |
			(this.answerRequired ? 4 : 0));
		this.buffer[n++] = 0; // version
		// & 127 keeps every group byte below 0x80, so it can never be read as a marker; values
		// below 2^28 have a zero top group.
		this.buffer[n++] = (byte) ((this.sequenceNumber >> 28) & 127);
		this.buffer[n++] = (byte) ((this.sequenceNumber >> 21) & 127);
		this.buffer[n++] = (byte) ((this.sequenceNumber >> 14) & 127);
		this.buffer[n++] = (byte) ((this.sequenceNumber >> 7) & 127);
		this.buffer[n++] = (byte) (this.sequenceNumber & 127);
		if (this.sampleFormat != null) {
			this.buffer[n++] = (byte) 0x91;
			int v = this.sampleFormat.getSampleCount();
			this.buffer[n++] = (byte) ((v >> 28) & 127);
			this.buffer[n++] = (byte) ((v >> 21) & 127);
			this.buffer[n++] = (byte) ((v >> 14) & 127);
			this.buffer[n++] = (byte) ((v >> 7) & 127);
			this.buffer[n++] = (byte) (v & 127);
			v = this.sampleFormat.getSampleRate();
			this.buffer[n++] = (byte) ((v >> 14) & 127);
			this.buffer[n++] = (byte) ((v >> 7) & 127);
			this.buffer[n++] = (byte) (v & 127);
			v = this.sampleFormat.getBitCount();
			// Bit count and channel count get a single 7-bit byte each, so values above 127 cannot
			// be written.
			if (v > 127)
				throw new ProtocolException("Too many bits per sample");
			this.buffer[n++] = (byte) v;
			v = this.sampleFormat.getChannelCount();
			if (v > 127)
				throw new ProtocolException("Too many audio channels");
			this.buffer[n++] = (byte) v;
			final int sampleBytes = this.sampleFormat.getSize();
			// Packing writes at j while n stays at the block start; n is then advanced by
			// encodedLength of the same size, which equals the number of bytes written at j.
			int j = n;
			int m = 0;
			int octet = 0;
			int b = 0;
			final int[] octets = new int[7];
			// Bytes are gathered seven at a time, and b collects their top bits (bit k for the
			// k-th byte) and is written before the seven low parts. For example, data 0x81 0x05 is
			// written as 0x01 0x01 0x05, and decode sets bit 7 on the first data byte only.
			for (int i = 0; i < sampleBytes; i++) {
				m = this.sampleFormat.getByte(i);
				octets[octet] = m & 127;
				if (octet == 0)
					b = 0;
				if (m < 0)
					switch (octet) {
					case 0:
						b |= 1;
						break;
					case 1:
						b |= 2;
						break;
					case 2:
						b |= 4;
						break;
					case 3:
						b |= 8;
						break;
					case 4:
						b |= 16;
						break;
					case 5:
						b |= 32;
						break;
					case 6:
						b |= 64;
						break;
					}
				if (++octet == 7) {
					this.buffer[j++] = (byte) b;
					for (int k = 0; k < octet; k++)
						this.buffer[j++] = (byte) octets[k];
					octet = 0;
				}
			}
			// A final short group still gets its high-bit byte, which matches the x + 1 in
			// encodedLength.
			if (octet != 0) {
				this.buffer[j++] = (byte) b;
				for (int i = 0; i < octet; i++)
					this.buffer[j++] = (byte) octets[i];
			}
			n += encodedLength(sampleDataBytes);
		} else
			this.buffer[n++] = (byte) 0x90;
		if (this.messages != null) {
			this.buffer[n++] = (byte) 0x93;
			final int v = this.messages.getEventCount();
			this.buffer[n++] = (byte) ((v >> 28) & 127);
			this.buffer[n++] = (byte) ((v >> 21) & 127);
			this.buffer[n++] = (byte) ((v >> 14) & 127);
			this.buffer[n++] = (byte) ((v >> 7) & 127);
			this.buffer[n++] = (byte) (v & 127);
			// The event bytes are copied unchanged, so decode can read them back only if toBytes
			// yields, for each event, a tick, a length and packed data.
			System.arraycopy(msgData, 0, this.buffer, n, msgDataBytes);
			n += msgDataBytes;
		} else
			this.buffer[n++] = (byte) 0x92;
		if (this.payloads != null) {
			this.buffer[n++] = (byte) 0x95;
			final int v = this.payloads.getItemCount();
			this.buffer[n++] = (byte) ((v >> 28) & 127);
			this.buffer[n++] = (byte) ((v >> 21) & 127);
			this.buffer[n++] = (byte) ((v >> 14) & 127);
			this.buffer[n++] = (byte) ((v >> 7) & 127);
			this.buffer[n++] = (byte) (v & 127);
			System.arraycopy(auxData, 0, this.buffer, n, auxDataBytes);
			n += auxDataBytes;
		} else
			this.buffer[n++] = (byte) 0x94;
		if (this.fromSender) {
			// Presence depends on left alone, as in setFields.
			if (this.loop.left != 0) {
				this.buffer[n++] = (byte) 0xa1;
				this.buffer[n++] = (byte) ((this.loop.left >> 28) & 127);
				this.buffer[n++] = (byte) ((this.loop.left >> 21) & 127);
				this.buffer[n++] = (byte) ((this.loop.left >> 14) & 127);
				this.buffer[n++] = (byte) ((this.loop.left >> 7) & 127);
				this.buffer[n++] = (byte) (this.loop.left & 127);
				this.buffer[n++] = (byte) ((this.loop.top >> 14) & 127);
				this.buffer[n++] = (byte) ((this.loop.top >> 7) & 127);
				this.buffer[n++] = (byte) (this.loop.top & 127);
				// right and bottom get one byte each and must be 127 or less.
				if (this.loop.right > 127)
					throw new ProtocolException("Too many bits per sample");
				this.buffer[n++] = (byte) this.loop.right;
				if (this.loop.bottom > 127)
					throw new ProtocolException("Too many audio channels");
				this.buffer[n++] = (byte) this.loop.bottom;
			} else
				this.buffer[n++] = (byte) 0xa0;
			if (this.requestOffset != 0) {
				this.buffer[n++] = (byte) 0xa3;
				this.buffer[n++] = (byte) ((this.requestOffset >> 28) & 127);
				this.buffer[n++] = (byte) ((this.requestOffset >> 21) & 127);
				this.buffer[n++] = (byte) ((this.requestOffset >> 14) & 127);
				this.buffer[n++] = (byte) ((this.requestOffset >> 7) & 127);
				this.buffer[n++] = (byte) (this.requestOffset & 127);
			} else
				this.buffer[n++] = (byte) 0xa2;
			if (this.requestCount != 0) {
				this.buffer[n++] = (byte) 0xa5;
				this.buffer[n++] = (byte) ((this.requestCount >> 28) & 127);
				this.buffer[n++] = (byte) ((this.requestCount >> 21) & 127);
				this.buffer[n++] = (byte) ((this.requestCount >> 14) & 127);
				this.buffer[n++] = (byte) ((this.requestCount >> 7) & 127);
				this.buffer[n++] = (byte) (this.requestCount & 127);
			} else
				this.buffer[n++] = (byte) 0xa4;
		}
		this.buffer[n++] = (byte) 0xb0;
		// Catches any difference between the size added up above and the bytes actually written.
		if (n != neededBufferSize) {
			throw new ProtocolException("Data not filled completely");
		}
		return new ByteSlice(this.buffer, 0, neededBufferSize);

	}

	/**
	 * Returns the list decode built or the one that was set; null when the packet has no payload
	 * block.
	 */
	public final OtherDataList getPayloads() {
		return this.payloads;
	}

	public final int getSequenceNumber() {
		return this.sequenceNumber;
	}

	/**
	 * Receiver packets throw here instead of returning false, even though their answerRequired is
	 * always false.
	 */
	public final boolean isAnswerRequired() {
		if (!this.fromSender)
			throw new IllegalArgumentException("Cannot ask for answer request - packet is not from a sender");
		return this.answerRequired;
	}

	/**
	 * Returns 0, 1, 2 and so on from the shared counter; neither encode nor decode uses it.
	 */
	public static int nextId() {
		return idCounter++;
	}

	// every 7 data bytes take 8 bytes: one byte with the high bits, then the 7 low-bit bytes
	private static int encodedLength(final int b)
	{
		// For example, 10 bytes give one full group of 8 plus a remainder of 3 packed as 4, so 12;
		// 7 bytes give exactly 8, and 0 gives 0.
		int packetBytes = (b / 7) << 3;
		final int x = b % 7;
		if (x != 0)
			packetBytes += x + 1;
		return packetBytes;
	}

	private static void checkAvailable(final int idx, final int count, final int end)
			throws ProtocolException {
		// Comparing count with end - idx, instead of computing idx + count, keeps a large count
		// from overflowing past the check.
		if ((count < 0) || (idx > end) || (count > end - idx))
			throw new ProtocolException("Illegal data length");
	}

	/**
	 * Reads encodedLength(dataBytes) bytes from offset and returns dataBytes restored bytes; any
	 * input byte with its top bit set throws.
	 */
	private byte[] unpack7Bit(final byte[] data, final int offset, final int dataBytes)
			throws ProtocolException {
		int v;
		int octet = 0;
		int b = 0;
		byte m = 0;
		int j = offset;
		final byte[] buf = new byte[dataBytes];
		final int bytes;
		int k = 0;
		bytes = encodedLength(dataBytes);
		for (int i = 0; i < bytes; i++) {
			// octet runs from 0 to 7 within each group: position 0 is the high-bit byte and
			// positions 1 to 7 are the data bytes it completes.
			if (octet == 0) {
				v = data[j] & 255;
				if (v > 127)
					throw new ProtocolException("Invalid data structure");
				b = v;
			} else {
				v = data[j] & 255;
				if (v > 127)
					throw new ProtocolException("Invalid data structure");
				m = (byte) v;
				switch (octet) {
				case 1:
					if ((b & 1) != 0)
						m |= 128;
					break;
				case 2:
					if ((b & 2) != 0)
						m |= 128;
					break;
				case 3:
					if ((b & 4) != 0)
						m |= 128;
					break;
				case 4:
					if ((b & 8) != 0)
						m |= 128;
					break;
				case 5:
					if ((b & 16) != 0)
						m |= 128;
					break;
				case 6:
					if ((b & 32) != 0)
						m |= 128;
					break;
				case 7:
					if ((b & 64) != 0)
						m |= 128;
					break;
				}
				buf[k++] = m;
			}
			if (++octet == 8)
				octet = 0;
			j++;
		}
		return buf;
	}

}
