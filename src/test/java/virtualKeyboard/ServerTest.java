/*
 * Starts a separate Java process from stubs/NetSoundServer.java with argument 2 and collects its
 * output lines in a queue; each test connects a fresh sender and panel, acts on the panel, and
 * matches the lines the server prints. expect consumes lines in order and skips lines with other
 * beginnings, so an awaited line that was already skipped is lost. The line queue is static and
 * outlives each test, so lines left over from one test are seen by the next.
 */
package virtualKeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import app.midi.net.NetSoundSender;

/**
 * The jobs that reach the server, against the stand-in from stubs/ with 2 voices, the panel and the
 * sender wired as Core does.
 */
public class ServerTest
	{
	private static Process server;
	private static final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();

	private final KeyState keyState = new KeyState();
	private SynthControlPanel panel;
	private NetSoundSender sender;

	@BeforeClass
	public static void startServer() throws Exception
		{
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Runs the JVM of the current java.home in source-file mode with the compiled classes on
		// the class path; redirecting stderr into stdout puts every message in one stream.
		server = new ProcessBuilder(java, "-cp", "target/classes", "stubs/NetSoundServer.java", "2")
				.redirectErrorStream(true).start();
		Thread reader = new Thread(() ->
			{
			try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream())))
				{
				for (String line; (line = in.readLine()) != null; ) lines.add(line);
				}
			catch (Exception e) { }
			});
		// A daemon reader does not keep the JVM alive after the tests end, and its loop stops when
		// the process output closes.
		reader.setDaemon(true);
		reader.start();
		// Waiting for the listening line keeps the senders from trying to connect before the
		// server accepts.
		expect("NetSound stand-in listening");
		}

	@AfterClass
	public static void stopServer()
		{
		server.destroy();
		try { server.waitFor(); } catch (InterruptedException e) { }
		}

	/* Returns the next line of the server that starts with the text, skipping the others */
	private static String expect(String start) throws InterruptedException
		{
		// Each poll waits up to 20 seconds, so a server that stays silent fails the test after
		// that time.
		for (String line; (line = lines.poll(20, TimeUnit.SECONDS)) != null; )
			{
			if (line.startsWith(start)) return line;
			}
		throw new AssertionError("server did not print: " + start);
		}

	private static Object field(Object owner, String name) throws Exception
		{
		// getDeclaredField looks only at the object's own class, not at its superclasses.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
		}

	@Before
	public void connect() throws Exception
		{
		panel = new SynthControlPanel(null, keyState, 0, 2, 90);
		sender = new NetSoundSender("Server test", panel, panel, new CoreListener(null));
		panel.setMidiSink(sender);
		// isConnected turns true only after the server answers the greeting, which carries the
		// application name awaited below.
		assertTrue(Ui.waitFor(sender::isConnected));
		expect("client application: Server test");
		Ui.layOut(panel.instrument, 781, 99);
		}

	@After
	public void close() throws Exception
		{
		panel.shutdown();
		sender.close();
		}

	@Test
	public void keysPlayOnTheKnobsChannelWithItsVelocity() throws Exception
		{
		Ui.mouse(panel.instrument, MouseEvent.MOUSE_PRESSED, 355, 50, 0);
		// The knob channel 2 set in connect appears as channel 3 in the server's output; note-offs
		// carry velocity 127.
		assertEquals("note on channel 3 note 60 velocity 90", expect("note"));
		Ui.mouse(panel.instrument, MouseEvent.MOUSE_DRAGGED, 375, 50, 0);
		assertEquals("note off channel 3 note 60 velocity 127", expect("note"));
		// The drag from x 355 to 375 passes over note 62, which sounds and stops before 64 starts.
		assertEquals("note on channel 3 note 62 velocity 90", expect("note"));
		expect("note off channel 3 note 62");
		assertEquals("note on channel 3 note 64 velocity 90", expect("note"));
		Ui.mouse(panel.instrument, MouseEvent.MOUSE_RELEASED, 375, 50, 0);
		assertEquals("note off channel 3 note 64 velocity 127", expect("note"));

		panel.channelSlider.setValue(10);
		panel.velocitySlider.setValue(33);
		Ui.click(panel.instrument, 355, 50);
		assertEquals("note on channel 10 note 60 velocity 33", expect("note"));

		// without dragging mode only the key under the mouse plays
		panel.instrument.enableDragging(false);
		Ui.mouse(panel.instrument, MouseEvent.MOUSE_PRESSED, 355, 50, 0);
		Ui.mouse(panel.instrument, MouseEvent.MOUSE_DRAGGED, 375, 50, 0);
		expect("note on channel 10 note 60");
		// Without dragging, the lines go straight from 60 to 64 with no 62 between them.
		assertEquals("note off channel 10 note 60 velocity 127", expect("note"));
		assertEquals("note on channel 10 note 64 velocity 33", expect("note"));
		Ui.mouse(panel.instrument, MouseEvent.MOUSE_RELEASED, 375, 50, 0);
		}

	@Test
	public void pedalSendsController64() throws Exception
		{
		Ui.click(panel.instrument, 390, 80);
		assertEquals("controller 64 value 127 channel 3", expect("controller"));
		Ui.click(panel.instrument, 390, 80);
		assertEquals("controller 64 value 0 channel 3", expect("controller"));
		}

	@Test
	public void pitchBendCoversTheRangeAndReturnsToCentreOnRelease() throws Exception
		{
		panel.pitchBendSlider.setValue(-8192);
		// Each expected value is the slider value plus 8192: -8192 gives 0, 8191 gives 16383, and
		// a release returns the slider to 0, giving 8192.
		assertEquals("pitch bend channel 3 value 0", expect("pitch bend"));
		panel.pitchBendSlider.setValue(8191);
		assertEquals("pitch bend channel 3 value 16383", expect("pitch bend"));
		Ui.mouse(panel.pitchBendSlider.getComponent(1), MouseEvent.MOUSE_RELEASED, 19, 19, 0);
		assertEquals("pitch bend channel 3 value 8192", expect("pitch bend"));
		}

	@Test
	public void buttonsSendTheirCommands() throws Exception
		{
		new PresetActionListener(panel).actionPerformed(null);
		expect("command ResetInstrument");
		new OctaveActionListener(panel).actionPerformed(null);
		expect("command AllNotesOff");
		}

	@Test
	public void meterShowsVoicesAndLowPolyphony() throws Exception
		{
		Object meter = panel.voiceMeter;
		Ui.click(panel.instrument, 390, 80);
		// With the pedal down the three clicked notes keep sounding, one more than the 2 voices
		// the server was started with; the meter must then read "2 / 2" with its vertical field
		// set.
		for (int x : new int[] { 355, 365, 375 }) Ui.click(panel.instrument, x, 50);
		assertTrue(Ui.waitFor(() ->
			{
			try { return "2 / 2".equals(field(meter, "text")) && (Boolean) field(meter, "vertical"); }
			catch (Exception e) { return false; }
			}));
		// Releasing the pedal lets the held notes stop.
		Ui.click(panel.instrument, 390, 80);
		}

	@Test
	public void statusServerNameAndUnplayableKeys() throws Exception
		{
		assertNotNull(Ui.label(panel, "NetSound stand-in"));
		assertEquals(new Color(60, 130, 60), Ui.label(panel, "Connected to NetSound").getForeground());
		boolean[] states = keyState.getStates();
		// Only the edges are checked: notes 21 and 108 must be playable and 20 and 109 not, from
		// the key map the server sends.
		assertFalse(states[20]);
		assertTrue(states[21]);
		assertTrue(states[108]);
		assertFalse(states[109]);
		}

	@Test
	public void closeSendsClosing() throws Exception
		{
		sender.close();
		// The @After method closes the sender again; by then it is not connected, so that second
		// close sends nothing.
		expect("command Closing");
		assertFalse(sender.isConnected());
		}
	}
