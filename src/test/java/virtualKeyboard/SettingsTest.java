/*
 * Writes settings files by hand, reads them through Settings, and checks clamping, defaults, the
 * window size Core derives from the instrument type, a save and reload, saving over a file in
 * /dev/shm, and the error for a value that is no number.
 */
package virtualKeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

public class SettingsTest
	{
	private final File file = new File("target/test-VirtualKeyboard.cfg");

	@After
	public void tearDown()
		{
		file.delete();
		}

	private void write(String text) throws IOException
		{
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		}

	@Test
	public void savedSettingsAreReadBackClampedAndSizeTheWindow() throws IOException
		{
		// Type 7 is clamped to 1, channel 20 to 15 and velocity -4 to 0; WindowHeight is absent
		// and reads as 0.
		write("Type=7\nChannel=20\nVelocity=-4\nWindowLeft=10\n");
		Settings settings = new Settings(file.getPath());
		assertEquals(1, settings.type);
		assertEquals(15, settings.channel);
		assertEquals(0, settings.velocity);
		assertEquals(10, settings.windowLeft);
		assertEquals(0, settings.windowHeight);
		// sizeFor gives 600 by 670 for type 1 and 800 by 225 for type 0.
		assertEquals(new Dimension(600, 670), Core.sizeFor(settings.type));
		assertEquals(new Dimension(800, 225), Core.sizeFor(0));

		settings.type = 0;
		settings.channel = 9;
		settings.velocity = 100;
		settings.windowWidth = 812;
		settings.windowState = 6;
		settings.save();
		Settings again = new Settings(file.getPath());
		assertEquals(0, again.type);
		assertEquals(9, again.channel);
		assertEquals(100, again.velocity);
		// windowLeft was never changed, so the 10 read from the file at first must survive the
		// save.
		assertEquals(10, again.windowLeft);
		assertEquals(812, again.windowWidth);
		assertEquals(6, again.windowState);
		}

	@Test
	public void savingOverAFileOnAnotherFileSystemKeepsIt() throws IOException
		{
		File other = new File("/dev/shm/test-VirtualKeyboard.cfg");
		// The test is skipped, not failed, where /dev/shm is not a directory.
		Assume.assumeTrue(other.getParentFile().isDirectory());
		Files.write(other.toPath(), "Type=1\n".getBytes("UTF-8"));
		try
			{
			Settings settings = new Settings(other.getPath());
			settings.channel = 4;
			settings.save();
			Settings again = new Settings(other.getPath());
			// Type 1, read from the file and never set, must survive a save that changed only the
			// channel.
			assertEquals(1, again.type);
			assertEquals(4, again.channel);
			}
		finally
			{
			other.delete();
			}
		}

	@Test
	public void aValueThatIsNoNumberIsRefused() throws IOException
		{
		// The space after the equals sign makes " 90" no number, and the message must name the
		// parameter.
		write("Type=0\nVelocity= 90\n");
		try
			{
			new Settings(file.getPath());
			fail();
			}
		catch (IOException e)
			{
			assertEquals("Invalid value of the parameter 'Velocity'", e.getMessage());
			}
		}
	}
