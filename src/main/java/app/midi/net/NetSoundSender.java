package app.midi.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.List;

import javax.sound.midi.MidiMessage;

import app.midi.PacketFlags;
import app.midi.ProtocolException;
import app.midi.StatusListener;
import app.midi.TraceListener;
import app.midi.sysex.ByteSlice;
import app.midi.sysex.MidiEventList;
import app.midi.sysex.OtherDataList;
import app.midi.sysex.Padding;
import app.midi.sysex.Property;
import app.midi.sysex.PropertyBlock;
import app.midi.sysex.SysExCodec;
import app.util.ByteQueue;

/**
 * Sends MIDI events and properties to the NetSound server on this machine and receives its
 * replies. A background thread connects, reads the replies and connects again after a loss.
 */
public final class NetSoundSender {

	//--- Constants ---
	
	/**
	 * Host of the NetSound server.
	 */
	private static final String HOST = "localhost";
	
	/**
	 * TCP port of the NetSound server.
	 */
	public static final int PORT = 40705;
	
	/**
	 * Byte ending every packet; no other byte of a packet can be 0xB0.
	 */
	private static final int PACKET_END = 0xB0;
	
	/**
	 * Pause between two connection attempts, ms.
	 */
	private static final int RETRY_DELAY = 1000;
	
	private static final String NOT_CONNECTED = "Not connected to NetSound";

	//--- Data members ---
	
	private final String applicationName;
	private final ParameterListener parameterListener;
	private final StatusListener statusListener;
	
	/**
	 * Kept for the trace, which declares nothing yet.
	 */
	private final TraceListener traceListener;
	
	/**
	 * Object for synchronized access and waiting.
	 */
	private final Object lock = new Object();
	
	/**
	 * Properties and MIDI events queued for the next packet.
	 */
	private final List<Property> properties = new LinkedList<Property>();
	private MidiEventList messages = new MidiEventList();
	
	private Socket socket = null;
	private OutputStream out = null;
	
	/**
	 * True once the server answered the greeting, until the connection is lost.
	 */
	private boolean connected = false;
	private boolean closed = false;
	
	/**
	 * Sequence number of the packet whose reply is awaited, and when it stops being awaited.
	 */
	private int greetingId = -1;
	private int replyId = -1;
	private boolean replyPending = false;
	private long replyDeadline = 0;
	
	/**
	 * True while a received reply is held until commit.
	 */
	private boolean holding = false;
	private SysExCodec lastReply = null;
	
	private String lastReport = null;
	private final Thread thread;

	//--- Init ---
	
	/**
	 * Creates the sender and starts connecting.
	 * @param applicationName name sent to the server.
	 * @param parameterListener receives the playable keys.
	 * @param statusListener receives the connection state and the server's name.
	 * @param traceListener receives the trace.
	 */
	public NetSoundSender(String applicationName, ParameterListener parameterListener,
			StatusListener statusListener, TraceListener traceListener) {
		this.applicationName = applicationName;
		this.parameterListener = parameterListener;
		this.statusListener = statusListener;
		this.traceListener = traceListener;
		this.thread = new Thread(this::run, "NetSound_connection");
		this.thread.setDaemon(true);
		this.thread.start();
	}

	//--- Implementation ---
	
	/**
	 * Returns true once the server answered the greeting.
	 */
	public final boolean isConnected() {
		synchronized (lock) {
			return connected;
		}
	}
	
	/**
	 * Returns true while a reply is awaited or held until commit.
	 */
	public final boolean isBusy() {
		synchronized (lock) {
			// A reply that does not come in time is no longer awaited.
			if (replyPending && System.currentTimeMillis() > replyDeadline) {
				replyPending = false;
				holding = false;
			}
			return replyPending || holding;
		}
	}
	
	/**
	 * Waits until the sender is connected and not busy.
	 * @throws ProtocolException on a timeout or a closed sender.
	 */
	public final void waitUntilReady(int ms) throws ProtocolException {
		final long end = System.currentTimeMillis() + ms;
		synchronized (lock) {
			while (!connected || isBusy()) {
				waitUntil(end, "Sender not ready");
			}
		}
	}
	
	/**
	 * Queues a property for the next packet sent with WITH_CONTROL.
	 */
	public final void addProperty(Property p) {
		synchronized (lock) {
			properties.add(p);
		}
	}
	
	/**
	 * Queues a MIDI event for the next packet.
	 */
	public final void addMessage(MidiMessage message, long ticks) {
		synchronized (lock) {
			messages.addEvent(message, ticks);
		}
	}
	
	/**
	 * Sends the queued events, and with WITH_CONTROL the queued properties, in one packet.
	 * @param answerRequired true if the server must answer.
	 * @param answerTimeoutMs how long the answer is awaited.
	 * @param flags what the packet carries.
	 * @param holdReply true to stay busy after the answer until commit.
	 * @throws ProtocolException if the packet cannot be encoded or sent.
	 */
	public final void sendPacket(boolean answerRequired, int answerTimeoutMs, PacketFlags flags,
			boolean holdReply) throws ProtocolException {
		synchronized (lock) {
			if (socket == null) throw new ProtocolException("Not connected");
			OtherDataList payloads = null;
			if (flags == PacketFlags.WITH_CONTROL) {
				final PropertyBlock block = new PropertyBlock();
				for (Property p : properties) block.addProperty(p);
				payloads = new OtherDataList();
				payloads.addProperties(block);
				properties.clear();
			}
			final int id = SysExCodec.nextId();
			final SysExCodec packet = new SysExCodec(true, id, answerRequired, null, messages,
					payloads, Padding.empty, 0, 0);
			messages = new MidiEventList();
			final ByteSlice bytes = packet.encode();
			try {
				out.write(bytes.data, bytes.offset, bytes.length);
				out.flush();
			} catch (IOException e) {
				throw new ProtocolException(e);
			}
			if (answerRequired) {
				replyId = id;
				replyPending = true;
				replyDeadline = System.currentTimeMillis() + answerTimeoutMs;
				holding = holdReply;
				lastReply = null;
			}
		}
	}
	
	/**
	 * Waits for the reply to the last packet sent with answerRequired.
	 * @throws ProtocolException on a timeout or a lost connection.
	 */
	public final void waitForReply(int ms) throws ProtocolException {
		final long end = System.currentTimeMillis() + ms;
		synchronized (lock) {
			while (lastReply == null) {
				if (!replyPending) throw new ProtocolException("No reply awaited");
				waitUntil(end, "No reply from NetSound");
			}
		}
	}
	
	/**
	 * Returns the reply to the last packet sent with answerRequired, or null.
	 */
	public final SysExCodec getLastReply() {
		synchronized (lock) {
			return lastReply;
		}
	}
	
	/**
	 * Releases a held reply.
	 */
	public final void commit() {
		synchronized (lock) {
			holding = false;
			lock.notifyAll();
		}
	}
	
	/**
	 * Tells the server that this application closes, then closes the connection.
	 * @throws ProtocolException if the closing packet cannot be sent.
	 */
	public final void close() throws ProtocolException {
		synchronized (lock) {
			closed = true;
			if (connected) {
				addProperty(Property.closing);
				sendPacket(false, 0, PacketFlags.WITH_CONTROL, false);
			}
			disconnect();
		}
		thread.interrupt();
		try {
			thread.join(RETRY_DELAY * 2);
		} catch (InterruptedException e) {
			throw new ProtocolException(e);
		}
	}
	
	/**
	 * Waits on the lock until notified, for 100 ms at most.
	 * @throws ProtocolException if the end time passed or the sender is closed.
	 */
	private void waitUntil(long end, String message) throws ProtocolException {
		final long left = end - System.currentTimeMillis();
		if (left <= 0 || closed) throw new ProtocolException(message);
		try {
			lock.wait(Math.min(left, 100));
		} catch (InterruptedException e) {
			throw new ProtocolException(e);
		}
	}
	
	/**
	 * Connection thread: connects, greets, reads packets; after a loss waits and connects again.
	 */
	private void run() {
		while (!isClosed()) {
			report(NOT_CONNECTED, false);
			try {
				final Socket s = new Socket();
				s.connect(new InetSocketAddress(HOST, PORT), RETRY_DELAY);
				synchronized (lock) {
					if (closed) {
						s.close();
						break;
					}
					socket = s;
					out = s.getOutputStream();
					properties.add(Property.applicationName(applicationName));
					properties.add(Property.applicationNameRequest);
					properties.add(Property.keyboardEnabilityRequest);
					properties.add(Property.keyboardEnabilityChangesRequest);
					sendPacket(true, 5000, PacketFlags.WITH_CONTROL, false);
					greetingId = replyId;
				}
				receive(s.getInputStream());
			} catch (IOException | ProtocolException e) {
				// no server yet or connection lost: try again below
			}
			synchronized (lock) {
				disconnect();
			}
			report(NOT_CONNECTED, false);
			try {
				Thread.sleep(RETRY_DELAY);
			} catch (InterruptedException e) {
				// closing
			}
		}
	}
	
	/**
	 * Reads the socket into a byte queue and handles each packet ending with PACKET_END.
	 */
	private void receive(InputStream in) throws IOException, ProtocolException {
		final ByteQueue queue = new ByteQueue(8192);
		final byte[] chunk = new byte[queue.freeSpace()];
		final ByteArrayOutputStream packet = new ByteArrayOutputStream();
		int n;
		while ((n = in.read(chunk)) != -1) {
			queue.readFrom(new ByteArrayInputStream(chunk, 0, n), n);
			while (queue.size() > 0) {
				final byte b = queue.peek();
				queue.discard();
				packet.write(b);
				if ((b & 0xFF) == PACKET_END) {
					final byte[] data = packet.toByteArray();
					packet.reset();
					final SysExCodec codec = new SysExCodec();
					codec.decode(new ByteSlice(data, 0, data.length));
					onPacket(codec);
				}
			}
		}
	}
	
	/**
	 * Passes the received properties on and stores a reply.
	 */
	private void onPacket(SysExCodec codec) throws ProtocolException {
		final OtherDataList payloads = codec.getPayloads();
		final PropertyBlock block;
		if (payloads != null && payloads.getItemCount() > 0
				&& (block = PropertyBlock.parse(payloads.getItem(0))) != null) {
			for (Property p : block.getProperties()) {
				if ("$ApplicationName".equals(p.name)) {
					statusListener.onApplicationName(p.value);
				} else if ("$KeyboardEnability".equals(p.name)) {
					// one '0' or '1' per MIDI note
					for (int note = 0; note < Math.min(128, p.value.length()); note++) {
						parameterListener.onParameter(note, p.value.charAt(note) == '1' ? 1 : 0);
					}
				}
			}
		}
		final int id = codec.getSequenceNumber();
		boolean greeted = false;
		synchronized (lock) {
			if (id == greetingId) {
				greetingId = -1;
				connected = greeted = true;
			}
			if (replyPending && id == replyId) {
				lastReply = codec;
				replyPending = false;
			}
			lock.notifyAll();
		}
		if (greeted) report("Connected to NetSound", true);
	}
	
	/**
	 * Closes the socket and forgets the awaited reply; call with the lock held.
	 */
	private void disconnect() {
		connected = false;
		replyPending = false;
		holding = false;
		greetingId = -1;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
		socket = null;
		out = null;
		lock.notifyAll();
	}
	
	private boolean isClosed() {
		synchronized (lock) {
			return closed;
		}
	}
	
	/**
	 * Reports the state when it changed.
	 */
	private void report(String message, boolean connectionReady) {
		if (!message.equals(lastReport)) {
			lastReport = message;
			statusListener.report(message, connectionReady);
		}
	}
}
