/*
 * Tests the movie window with both recorders, chosen by the webcam.directavi system property
 * before Movie is constructed. The recorder window is reached through Movie's static movieRecorder
 * field and driven by its buttons and file name field. Screen captures show whether the monitor is
 * live, and aviFrames reads the frame count from the AVI header. The tests cover recording with
 * pause and resume, the overwrite warning, and recovery after a file that cannot be written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ij.IJ;
import ij.ImagePlus;

public class MovieTest extends WebcamTestSupport {

	private File dir;
	private AviRecorder recorder;

	@Before
	public void folder() throws Exception {
		dir = Files.createTempDirectory("movie").toFile();
	}

	@After
	public void closeRecorder() throws Exception {
		// Cleared so that a later Movie picks its recorder by the default rule.
		System.clearProperty("webcam.directavi");
		if (recorder != null)
			onEdt(() -> {
				recorder.close();
				recorder.dispose();
			});
	}

	/** Opens the movie window as the Movie button does. */
	private void openMovie(boolean direct) throws Exception {
		// false gives a JMFAviRecorder and true a DirectAviRecorder, as the tests assert.
		System.setProperty("webcam.directavi", Boolean.toString(direct));
		onEdt(() -> {
			try {
				new Movie();
			} catch (VideoDeviceException e) {
				// The checked exception is rethrown unchecked, so that it fails the test.
				throw new RuntimeException(e);
			}
		});
		recorder = field(Movie.class, "movieRecorder");
	}

	private void fileName(String name) throws Exception {
		JTextField t = field(recorder, "tAviFileName");
		onEdt(() -> t.setText(name));
	}

	private void start() throws Exception {
		click(button(recorder, "Start"));
	}

	/** Two screen shots of the component, half a second apart, differ: it shows live frames. */
	private static void assertLive(Component c) throws Exception {
		waitFor("showing monitor", c::isShowing);
		Robot robot = new Robot();
		Rectangle r = new Rectangle(c.getLocationOnScreen(), c.getSize());
		BufferedImage a = robot.createScreenCapture(r);
		Thread.sleep(500);
		BufferedImage b = robot.createScreenCapture(r);
		int differing = 0;
		for (int y = 0; y < r.height; y++)
			for (int x = 0; x < r.width; x++)
				if (a.getRGB(x, y) != b.getRGB(x, y))
					differing++;
		assertTrue("changed pixels " + differing, differing > 100);
	}

	/** The number of frames an AVI file's main header gives (dwTotalFrames of 'avih'). */
	private static int aviFrames(File avi) throws Exception {
		byte[] data = Files.readAllBytes(avi.toPath());
		assertEquals("RIFF", new String(data, 0, 4, "US-ASCII"));
		int avih = new String(data, 0, 200, "US-ASCII").indexOf("avih");
		return ByteBuffer.wrap(data, avih + 24, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	@Test
	public void jmfRecordsWithLiveMonitor() throws Exception {
		openMovie(false);
		assertTrue(recorder instanceof JMFAviRecorder);
		assertLive(field(recorder, "monitor"));

		JFileChooser chooser = field(recorder, "fileChooser");
		clickLater(button(recorder, "Save as"));
		waitFor("file chooser", chooser::isShowing);
		onEdt(() -> {
			// The name is given without an extension; the field must then show the path ending in
			// .avi.
			chooser.setSelectedFile(new File(dir, "night"));
			chooser.approveSelection();
		});
		File avi = new File(dir, "night.avi");
		JTextField fileName = field(recorder, "tAviFileName");
		waitFor("file name", () -> fileName.getText().equals(avi.getPath()));

		start();
		Thread.sleep(2000);
		// 2 s before the pause plus 1 s after the resume makes about 3 s recorded; the 1.5 s pause
		// must not count.
		click(button(recorder, "Pause"));
		Thread.sleep(1500);
		click(button(recorder, "Resume"));
		Thread.sleep(1000);
		assertLive(field(recorder, "monitor"));
		click(button(recorder, "Stop"));
		int frames = aviFrames(avi);
		assertTrue("frames " + frames, frames >= 30 && frames <= 60);	// 3 s recorded at 15 frames/s
		// At least one byte per pixel of 320 by 240 per frame; for example, 45 frames need more
		// than 3,456,000 bytes.
		assertTrue(avi.length() > frames * 320 * 240);
		// The monitor must stay live after Stop, because it keeps the camera running by itself.
		assertLive(field(recorder, "monitor"));

		click(button(recorder, "Close"));
		assertFalse(recorder.isShowing());
		// After Close, the camera must be free to grab still images again.
		ImagePlus image = new ImagePlus("", CameraSettings.getInstance().getVideoDevice().getImage(0));
		assertEquals(320, image.getWidth());
	}

	/** Presses the button of an ImageJ dialog. */
	private static void press(Window dialog, String label) throws Exception {
		for (Button b : components(dialog, Button.class))
			if (b.getLabel().equals(label))
				onEdt(() -> {
					for (ActionListener l : b.getActionListeners())
						l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
				});
	}

	@Test
	public void deviceRecordsItself() throws Exception {
		openMovie(true);
		assertTrue(recorder instanceof DirectAviRecorder);
		window("Stand-in webcam preview");

		File old = new File(dir, "old.avi");
		// An existing file; cancelling the overwrite warning must leave its content and the Start
		// label unchanged.
		Files.write(old.toPath(), "keep".getBytes());
		fileName(old.getPath());
		// clickLater is used because the warning that Start opens is waited for and answered
		// afterwards.
		clickLater(button(recorder, "Start"));
		press(window("Warning"), "Cancel");
		waitFor("no warning", () -> showing("Warning") == null);
		assertEquals("keep", new String(Files.readAllBytes(old.toPath())));
		assertEquals("Start", ((JButton) field(recorder, "startButton")).getText());

		File avi = new File(dir, "direct.avi");
		fileName(avi.getPath());
		start();
		Thread.sleep(2000);
		click(button(recorder, "Stop"));
		int frames = IJ.openImage(avi.getPath()).getStackSize();
		assertTrue("frames " + frames, frames >= 20 && frames <= 36);	// 2 s at 15 frames/s
	}

	@Test
	public void unwritableFileGivesErrorAndRecorderStaysUsable() throws Exception {
		// A plain file used as a parent directory makes the movie path unwritable, for both
		// recorders in turn.
		File notADirectory = File.createTempFile("file", ".txt");
		for (boolean direct : new boolean[] { false, true }) {
			openMovie(direct);
			forgetPrinted();
			fileName(new File(notADirectory, "movie.avi").getPath());
			start();
			assertTrue(printed(), printed().contains("Error: VideoDeviceException"));
			assertEquals("Start", ((JButton) field(recorder, "startButton")).getText());

			File avi = new File(dir, direct + ".avi");
			fileName(avi.getPath());
			start();
			Thread.sleep(1000);
			click(button(recorder, "Stop"));
			assertTrue(direct + " " + aviFrames(avi), aviFrames(avi) >= 8);
			// Closed here so the next pass opens a new recorder; the @After method closes the last
			// one.
			closeRecorder();
		}
	}
}
