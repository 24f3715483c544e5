/*
 * Tests the FITS header dialog end to end. The dialog is opened on the event thread, and its
 * fields, reached by name, are filled in. The test then checks that OK refuses malformed RA and
 * Dec values while keeping the dialog open, and that valid input closes it and stores the keyword
 * values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.util.Collections;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class FitsHeaderTest extends WebcamTestSupport {

	private static void type(String field, String text) throws Exception {
		JTextField t = field(FitsHeader.getInstance(), field);
		onEdt(() -> t.setText(text));
	}

	@Test
	public void okChecksRaAndDecThenStoresTheKeywords() throws Exception {
		// Queued with invokeLater so the test thread can wait for the dialog window instead of
		// blocking on show.
		SwingUtilities.invokeLater(FitsHeader::show);
		Window dialog = window("FITS header");
		assertEquals("0h0m0.0s", ((JTextField) field(FitsHeader.getInstance(), "tRa")).getText());
		assertEquals("58.0", ((JTextField) field(FitsHeader.getInstance(), "tLens")).getText());

		// The colon form is refused; RA needs the h, m and s form, as in "5h35m17.3s".
		type("tRa", "5:35:17");
		click(button(dialog, "OK"));
		assertTrue(printed().contains("RA: bad format"));
		assertTrue(dialog.isShowing());

		type("tRa", "5h35m17.3s");
		// Dec with degrees and minutes but no seconds is refused.
		type("tDec", "-5d23m");
		click(button(dialog, "OK"));
		assertTrue(printed().contains("Dec: bad format"));
		assertTrue(dialog.isShowing());

		type("tDec", "-5d23m28s");
		type("tObject", "M42");
		// The lens value 1200 is stored as FOCLEN "1.2", that is, divided by 1000.
		type("tLens", "1200");
		click(button(dialog, "OK"));
		waitFor("closed dialog", () -> !dialog.isShowing());
		assertEquals("5h35m17.3s", FitsHeader.getValue("RA"));
		assertEquals("-5d23m28s", FitsHeader.getValue("DEC"));
		assertEquals("M42", FitsHeader.getValue("OBJECT"));
		assertEquals("1.2", FitsHeader.getValue("FOCLEN"));
		assertEquals("GPS 21.0 E 51.0 0.0", FitsHeader.getValue("OBS-LOC"));
		assertEquals(13, Collections.list(FitsHeader.getKeys()).size());
	}
}
