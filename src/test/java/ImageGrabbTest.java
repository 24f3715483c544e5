/*
 * Tests the image series window of ImageGrabb through its static instance. Before each test, the
 * fields are reset to one short image that is not saved, because the window keeps its values
 * between tests. Each test edits fields, chooses radio boxes and presses Record through helpers
 * that act on the event thread. It then waits until Record is enabled again and checks the files
 * written, their names and headers, the timing of the From and From-To modes, Stop, and the error
 * messages for bad input.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Checkbox;
import java.awt.event.ItemEvent;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

import ij.IJ;
import ij.ImagePlus;

public class ImageGrabbTest extends WebcamTestSupport {

	private ImageGrabb grabb;
	private File dir;

	@Before
	public void open() throws Exception {
		// view creates or shows the window; the instance is then read from the class's static
		// field.
		onEdt(ImageGrabb::view);
		grabb = field(ImageGrabb.class, "instance");
		// Each test gets a new empty directory, so the file list checks see only that test's
		// files.
		dir = Files.createTempDirectory("series").toFile();
		// the window keeps its fields between tests: start from one short image, not saved
		choose("cNow");
		choose("cFits");
		tick("cSaveSeries", false);
		type("tExpTime", "0.1");
		type("tInterval", "0.0");
		type("tNumOfImg", "1");
		type("tStartDigitsFormat", "0001");
	}

	private void type(String field, String text) throws Exception {
		JTextField t = field(grabb, field);
		onEdt(() -> t.setText(text));
	}

	/**
	 * Clicks only when the state differs, because a click toggles the box.
	 */
	private void tick(String field, boolean on) throws Exception {
		JCheckBox box = field(grabb, field);
		if (box.isSelected() != on)
			click(box);
	}

	/** Chooses one of the radio boxes, as a click does. */
	private void choose(String field) throws Exception {
		// setState fires no event, so itemStateChanged is called as a click would call it.
		Checkbox box = field(grabb, field);
		onEdt(() -> {
			box.setState(true);
			grabb.itemStateChanged(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box, ItemEvent.SELECTED));
		});
	}

	/** Presses Record and waits until the series ends; returns its length in ms. */
	private long record() throws Exception {
		// Record stays disabled while a series runs, so waiting until it is enabled again means
		// the series has ended.
		JButton record = field(grabb, "bRecord");
		long start = System.currentTimeMillis();
		click(record);
		waitFor("end of the series", record::isEnabled);
		return System.currentTimeMillis() - start;
	}

	private String nextImage() throws Exception {
		return ((JTextField) field(grabb, "tNextImg")).getText();
	}

	/**
	 * The same UTC pattern that the From and To fields parse; it drops milliseconds, so
	 * inSeconds(3) can be up to one second less than 3 s ahead.
	 */
	private static String inSeconds(int seconds) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(System.currentTimeMillis() + 1000L * seconds));
	}

	@Test
	public void recordsSeriesPreviewsAndSavesFits() throws Exception {
		type("tExpTime", "0.5");
		type("tInterval", "0.2");
		type("tNumOfImg", "3");
		tick("cPreview", true);
		tick("cSaveSeries", true);
		type("tDir", dir.getPath());
		type("tFile", "file");
		record();
		// Three saved images starting at 0001 leave 0004 as the next number.
		assertEquals("0004", nextImage());
		assertTrue(((ImagePlus) field(grabb, "imgPlus")).getWindow().isShowing());
		// Sorted because File.list gives no fixed order.
		assertEquals("[file0001.fit, file0002.fit, file0003.fit]", Arrays.toString(sorted(dir.list())));

		ImagePlus fits = IJ.openImage(new File(dir, "file0002.fit").getPath());
		assertEquals(8, fits.getBitDepth());
		assertEquals(320, fits.getWidth());
		String header = fits.getInfoProperty();
		// "DATE-OBS= '20" checks only the start of the date; the other cards check the exposure,
		// the dialog defaults and the release keyword.
		for (String card : new String[] { "DATE-OBS= '20", "EXPOSURE=                  0.5", "OBJECT  = 'Object  '",
				"RA      = '0h0m0.0s'", "FOCLEN  =                0.058", "RELEASE = 'Webcam plugin v 0.319'" })
			assertTrue(card + " in\n" + header, header.contains(card));
		byte[] first = (byte[]) IJ.openImage(new File(dir, "file0001.fit").getPath()).getProcessor().getPixels();
		assertFalse("the camera moves, so the images differ", Arrays.equals(first, (byte[]) fits.getProcessor().getPixels()));
	}

	private static String[] sorted(String[] names) {
		Arrays.sort(names);
		return names;
	}

	@Test
	public void savesBmpAndJpegNamedFromStartDigits() throws Exception {
		tick("cSaveSeries", true);
		type("tDir", dir.getPath());
		type("tFile", "moon");
		// The start digits set both the number and its width, so "07" gives moon07 and "123" gives
		// moon123.
		type("tStartDigitsFormat", "07");
		choose("cBmp");
		record();
		choose("cJpeg");
		type("tStartDigitsFormat", "123");
		record();
		assertEquals("[moon07.bmp, moon123.jpg]", Arrays.toString(sorted(dir.list())));
		// The BMP is saved as 24-bit RGB.
		assertEquals(24, IJ.openImage(new File(dir, "moon07.bmp").getPath()).getBitDepth());
		assertEquals(320, IJ.openImage(new File(dir, "moon123.jpg").getPath()).getWidth());
	}

	@Test
	public void stopEndsARunningSeries() throws Exception {
		type("tInterval", "0.3");
		// With 1000 images at 0.3 s each, the series cannot end by itself before Stop is clicked
		// after 1 s.
		type("tNumOfImg", "1000");
		JButton record = field(grabb, "bRecord");
		click(record);
		Thread.sleep(1000);
		click((JButton) field(grabb, "bStop"));
		waitFor("stopped series", record::isEnabled);
		// The number of images taken is the next number minus 1; the range of 1 to 8 allows for
		// timer slack around the 1 s wait.
		int taken = Integer.parseInt(nextImage()) - 1;
		assertTrue("taken " + taken, taken >= 1 && taken <= 8);
	}

	@Test
	public void waitsForFromAndStopsAtTo() throws Exception {
		type("tNumOfImg", "2");
		choose("cFrom");
		type("tFrom", inSeconds(3));
		long took = record();
		// The limit is 2000 ms rather than 3000 ms because inSeconds drops milliseconds.
		assertTrue("took " + took, took >= 2000);
		assertEquals("3", nextImage());

		type("tInterval", "0.5");
		choose("cFromTo");
		type("tFrom", inSeconds(2));
		type("tTo", inSeconds(4));
		took = record();
		// The series waits about 2 s and stops at the To time, 4 s ahead; the bounds on the time
		// and on the count, 2 to 6 images at 0.5 s intervals, allow for slack.
		assertTrue("took " + took, took >= 3000 && took < 6000);
		int taken = Integer.parseInt(nextImage()) - 1;
		assertTrue("taken " + taken, taken >= 2 && taken <= 6);
	}

	@Test
	public void badValuesGiveErrors() throws Exception {
		// Each row gives a field, a bad value and text that the printed error must contain; parse
		// failures are identified by the exception's class name.
		String[][] cases = { { "tExpTime", "0", "The exposure time must be greater than 0" },
				{ "tInterval", "-1", "The interval must not be negative" },
				{ "tNumOfImg", "0", "The number of images must be greater than 0" },
				{ "tNumOfImg", "many", "NumberFormatException" },
				{ "tFrom", "tonight", "ParseException" },
				{ "tStartDigitsFormat", "1a", "The start digits must be digits only" } };
		tick("cSaveSeries", true);
		type("tDir", dir.getPath());
		for (String[] c : cases) {
			// The old value is restored after each case, so only one field is bad at a time.
			String old = ((JTextField) field(grabb, c[0])).getText();
			// Clears the printed output, so the check sees only this case's message.
			forgetPrinted();
			type(c[0], c[1]);
			record();
			assertTrue(c[0] + " " + c[1] + ": " + printed(), printed().contains(c[2]));
			type(c[0], old);
		}
		// No file may be written, since every series failed its checks.
		assertEquals(0, dir.list().length);
	}
}
