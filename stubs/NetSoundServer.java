/*
 * Stand-in for the NetSound synthesizer server, which can't be had here. It is not the real
 * server and makes no sound: it listens where NetSoundSender connects, decodes the packets with
 * the project's codec, prints every MIDI event and command it receives, keeps count of the
 * sounding notes as a synthesizer with a fixed number of voices would, and answers the requests.
 *
 * Start (after the build): java -cp target/classes stubs/NetSoundServer.java [voices [low high]]
 * voices: voice count, 16 by default; low, high: playable MIDI notes, 21 and 108 by default.
 * Channels are printed 1..16, as the channel knob shows them.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.sound.midi.ShortMessage;

import app.midi.ProtocolException;
import app.midi.net.NetSoundSender;
import app.midi.sysex.ByteSlice;
import app.midi.sysex.OtherDataList;
import app.midi.sysex.Padding;
import app.midi.sysex.Property;
import app.midi.sysex.PropertyBlock;
import app.midi.sysex.SysExCodec;

public class NetSoundServer {

	private static final String NAME = "NetSound stand-in";

	private final int voices;
	private final int lowNote;
	private final int highNote;

	/**
	 * Sounding notes as channel * 128 + note, and those of them that only the pedal holds.
	 */
	private final Set<Integer> sounding = new HashSet<Integer>();
	private final Set<Integer> held = new HashSet<Integer>();
	private final boolean[] pedal = new boolean[16];

	/**
	 * Statistics since the previous MaxVoiceStatisticsRequest.
	 */
	private int maxUsed = 0;
	private boolean lowPolyphony = false;

	NetSoundServer(int voices, int lowNote, int highNote) {
		this.voices = voices;
		this.lowNote = lowNote;
		this.highNote = highNote;
	}

	public static void main(String[] args) throws IOException {
		final int voices = (args.length > 0) ? Integer.parseInt(args[0]) : 16;
		final int low = (args.length > 2) ? Integer.parseInt(args[1]) : 21;
		final int high = (args.length > 2) ? Integer.parseInt(args[2]) : 108;
		new NetSoundServer(voices, low, high).serve();
	}

	private void serve() throws IOException {
		try (ServerSocket server = new ServerSocket(NetSoundSender.PORT, 1, InetAddress.getLoopbackAddress())) {
			System.out.println(NAME + " listening on port " + NetSoundSender.PORT + ", " + voices
					+ " voices, notes " + lowNote + ".." + highNote);
			while (true) {
				try (Socket client = server.accept()) {
					System.out.println("client connected");
					receive(client.getInputStream(), client.getOutputStream());
				} catch (IOException | ProtocolException e) {
					System.out.println("client error: " + e);
				}
				System.out.println("client left");
			}
		}
	}

	/**
	 * Splits the stream at the packet end byte 0xB0 and handles each packet.
	 */
	private void receive(InputStream socketIn, OutputStream out) throws IOException, ProtocolException {
		final InputStream in = new BufferedInputStream(socketIn);
		final ByteArrayOutputStream packet = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			packet.write(b);
			if (b == 0xB0) {
				final byte[] data = packet.toByteArray();
				packet.reset();
				onPacket(data, out);
			}
		}
	}

	private void onPacket(byte[] data, OutputStream out) throws IOException, ProtocolException {
		final SysExCodec codec = new SysExCodec();
		codec.decode(new ByteSlice(data, 0, data.length));
		readEvents(data);
		final List<String[]> answer = new ArrayList<String[]>();
		final OtherDataList payloads = codec.getPayloads();
		final PropertyBlock block;
		if (payloads != null && payloads.getItemCount() > 0
				&& (block = PropertyBlock.parse(payloads.getItem(0))) != null) {
			for (Property p : block.getProperties()) onProperty(p, answer);
		}
		if (codec.isAnswerRequired()) reply(codec.getSequenceNumber(), answer, out);
	}

	/**
	 * Reads the MIDI event block, which the codec keeps to itself: the header, the sequence number
	 * and the absent sample block take 8 bytes, then come the event marker and a 5-byte count; each
	 * event has a 4-byte tick, a 3-byte length and its bytes in groups of up to 7, each group led
	 * by a byte holding their high bits.
	 */
	private void readEvents(byte[] d) {
		if ((d[7] & 0xFF) != 0x90 || (d[8] & 0xFF) != 0x93) return;
		int idx = 9;
		final int count = read7Bit(d, idx, 5);
		idx += 5;
		for (int i = 0; i < count; i++) {
			idx += 4;
			final int length = read7Bit(d, idx, 3);
			idx += 3;
			final byte[] message = new byte[length];
			for (int j = 0; j < length; j++) {
				final int group = idx + (j / 7) * 8;
				message[j] = (byte) (d[group + 1 + j % 7] | (((d[group] >> (j % 7)) & 1) << 7));
			}
			idx += (length / 7) * 8 + ((length % 7 == 0) ? 0 : length % 7 + 1);
			if (length == 3) onEvent(message[0] & 0xFF, message[1], message[2]);
		}
	}

	private static int read7Bit(byte[] d, int idx, int count) {
		int v = 0;
		for (int i = 0; i < count; i++) v = (v << 7) | d[idx + i];
		return v;
	}

	private void onEvent(int status, int data1, int data2) {
		final int channel = status & 0x0F;
		final int key = channel * 128 + data1;
		switch (status & 0xF0) {
			case ShortMessage.NOTE_ON:
				if (data2 > 0) {
					System.out.println("note on channel " + (channel + 1) + " note " + data1 + " velocity " + data2);
					noteOn(key);
					break;
				}
				// velocity 0 is a note off
			case ShortMessage.NOTE_OFF:
				System.out.println("note off channel " + (channel + 1) + " note " + data1 + " velocity " + data2);
				if (pedal[channel]) {
					if (sounding.contains(key)) held.add(key);
				} else {
					sounding.remove(key);
				}
				break;
			case ShortMessage.CONTROL_CHANGE:
				System.out.println("controller " + data1 + " value " + data2 + " channel " + (channel + 1));
				if (data1 == 64) {
					pedal[channel] = data2 >= 64;
					if (!pedal[channel]) releaseHeld(channel);
				}
				break;
			case ShortMessage.PITCH_BEND:
				System.out.println("pitch bend channel " + (channel + 1) + " value " + (data1 | (data2 << 7)));
				break;
			default:
				System.out.println("MIDI event " + status + " " + data1 + " " + data2);
		}
	}

	private void noteOn(int key) {
		held.remove(key);
		if (!sounding.contains(key)) {
			if (sounding.size() >= voices) {
				lowPolyphony = true;
			} else {
				sounding.add(key);
			}
		}
		maxUsed = Math.max(maxUsed, sounding.size());
	}

	private void releaseHeld(int channel) {
		for (Integer key : new ArrayList<Integer>(held)) {
			if (key / 128 == channel) {
				held.remove(key);
				sounding.remove(key);
			}
		}
	}

	private void onProperty(Property p, List<String[]> answer) {
		if ("$ApplicationName".equals(p.name)) {
			System.out.println("client application: " + p.value);
			return;
		}
		if (!"$Command".equals(p.name)) return;
		switch (p.value) {
			case "ResetInstrument":
				System.out.println("command ResetInstrument");
				sounding.clear();
				held.clear();
				java.util.Arrays.fill(pedal, false);
				break;
			case "AllNotesOff":
				System.out.println("command AllNotesOff");
				sounding.clear();
				held.clear();
				break;
			case "Closing":
				System.out.println("command Closing");
				break;
			case "ApplicationNameRequest":
				answer.add(new String[] { "$ApplicationName", NAME });
				break;
			case "KeyboardEnabilityRequest":
				final StringBuilder keys = new StringBuilder();
				for (int note = 0; note < 128; note++) keys.append((note >= lowNote && note <= highNote) ? '1' : '0');
				answer.add(new String[] { "$KeyboardEnability", keys.toString() });
				break;
			case "MaxVoiceStatisticsRequest":
				answer.add(new String[] { "$MaxTotalVoiceCount", "" + voices });
				answer.add(new String[] { "$MaxUsedVoiceCount", "" + maxUsed });
				answer.add(new String[] { "$LowPolyphony", lowPolyphony ? "1" : "0" });
				maxUsed = sounding.size();
				lowPolyphony = false;
				break;
			default:
				break;
		}
	}

	/**
	 * Answers with a receiver packet of the same sequence number whose first item is a property
	 * block: the name "Properties", the count, then each name and value, strings led by a 2-byte
	 * length.
	 */
	private void reply(int sequenceNumber, List<String[]> answer, OutputStream out)
			throws IOException, ProtocolException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream data = new DataOutputStream(bytes);
		writeString(data, "Properties");
		data.writeInt(answer.size());
		for (String[] p : answer) {
			writeString(data, p[0]);
			writeString(data, p[1]);
		}
		final OtherDataList payloads = new OtherDataList();
		payloads.addProperties(PropertyBlock.parse(bytes.toByteArray()));
		final ByteSlice packet = new SysExCodec(false, sequenceNumber, false, null, null, payloads,
				Padding.empty, 0, 0).encode();
		out.write(packet.data, packet.offset, packet.length);
		out.flush();
	}

	private static void writeString(DataOutputStream data, String s) throws IOException {
		final byte[] b = s.getBytes(StandardCharsets.UTF_8);
		data.writeShort(b.length);
		data.write(b);
	}
}
