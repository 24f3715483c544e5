/*
 * GUI tests of the CameraSettings singleton dialog. Each test opens it through open, reaches its
 * private combos, fields and checkboxes by field name, and drives them on the event thread with
 * the WebcamTestSupport helpers. The tests check the device, size and frame rate lists, the
 * preview and source dialogs, and the chosen size in a grabbed image. They also check that a
 * cancelled device choice is dropped, that bad port values are rejected, and the port output
 * printed for a long exposure.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Checkbox;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import ij.ImagePlus;

public class CameraSettingsTest extends WebcamTestSupport {

	/**
	 * Title of the window opened by "Show preview"; showing(PREVIEW) returning null means it has
	 * closed again.
	 */
	private static final String PREVIEW = "Stand-in webcam preview";

	private CameraSettings settings;
	private Window dialog;

	/**
	 * showSettings is queued with invokeLater instead of being run here, so the test thread goes
	 * on to wait for the window titled "Camera settings".
	 */
	private void open() throws Exception {
		settings = CameraSettings.getInstance();
		SwingUtilities.invokeLater(CameraSettings::showSettings);
		dialog = window("Camera settings");
	}

	/**
	 * Joins the items with ", "; for example, three sizes give "a, b, c", and an empty combo gives
	 * "".
	 */
	private static String items(JComboBox combo) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < combo.getItemCount(); i++)
			sb.append(i == 0 ? "" : ", ").append(combo.getItemAt(i));
		return sb.toString();
	}

	@Test
	public void listsCameraPreviewsAndAppliesSize() throws Exception {
		open();
		assertEquals("Stand-in webcam", items(field(settings, "devCombo")));
		assertEquals("yuv 320 x 240, yuv 640 x 480, yuv 160 x 120", items(field(settings, "videoSizesCombo")));
		assertEquals("5, 10, 15, 20, 25, 30, 60", items(field(settings, "framerateCombo")));

		click(button(dialog, "Show preview"));
		window(PREVIEW);
		click(button(dialog, "Hide preview"));
		waitFor("hidden preview", () -> showing(PREVIEW) == null);

		// clickLater is used because the source dialog that this button opens is waited for and
		// closed afterwards.
		clickLater(button(dialog, "Advanced settings"));
		Window source = window("Stand-in webcam source");
		assertTrue(settings.getVideoDevice().isSourceDialogShown());
		click(button(source, "Close"));
		waitFor("closed source dialog", () -> !settings.getVideoDevice().isSourceDialogShown());

		JComboBox sizes = field(settings, "videoSizesCombo");
		// Index 2 is "yuv 160 x 120", so after OK the grabbed image must be 160 by 120.
		onEdt(() -> sizes.setSelectedIndex(2));
		click(button(dialog, "OK"));
		waitFor("closed settings", () -> !dialog.isShowing());
		ImagePlus image = new ImagePlus("", settings.getVideoDevice().getImage(0));
		assertEquals(160, image.getWidth());
		assertEquals(120, image.getHeight());
	}

	@Test
	public void cancelledDeviceIsForgotten() throws Exception {
		// The device list is shared; a second entry offering only the camera's second format, 640
		// x 480, is added and then removed in finally, so later tests again see one device.
		Vector<CaptureDeviceInfo> devices = CameraSettings.getInstance().getVideoDevice().getDevices();
		CaptureDeviceInfo camera = devices.get(0);
		devices.add(new CaptureDeviceInfo("Second webcam", camera.getLocator(), new Format[] { camera.getFormats()[1] }));
		try {
			open();
			JComboBox devs = field(settings, "devCombo");
			onEdt(() -> devs.setSelectedIndex(1));
			assertEquals("yuv 640 x 480", items(field(settings, "videoSizesCombo")));
			click(button(dialog, "Close"));

			// Reopening after Close must show the first device and its three sizes again, so the
			// choice made before Close was not kept; OK then keeps the first camera.
			open();
			assertEquals("Stand-in webcam", ((JComboBox) field(settings, "devCombo")).getSelectedItem());
			assertEquals("yuv 320 x 240, yuv 640 x 480, yuv 160 x 120", items(field(settings, "videoSizesCombo")));
			click(button(dialog, "OK"));
			assertEquals(camera, settings.getCaptureDeviceInfo());
		} finally {
			// Closes the dialog if a failed assertion left it open, before the added device is
			// removed.
			if (dialog.isShowing())
				click(button(dialog, "Close"));
			devices.remove(1);
		}
	}

	@Test
	public void badPortValuesKeepTheDialog() throws Exception {
		open();
		JTextField portInit = field(settings, "tPortInit");
		// "-1" fails the sign check and "0x0F" fails the whole-number check; either way OK leaves
		// the dialog open, and closing it leaves long exposure off.
		onEdt(() -> portInit.setText("-1"));
		click(button(dialog, "OK"));
		assertTrue(printed().contains("must not be negative"));
		assertTrue(dialog.isShowing());

		onEdt(() -> portInit.setText("0x0F"));
		click(button(dialog, "OK"));
		assertTrue(printed().contains("must be whole numbers"));
		assertTrue(dialog.isShowing());
		click(button(dialog, "Close"));
		assertFalse(settings.ifLongExposure());
	}

	@Test
	public void longExposureDrivesThePort() throws Exception {
		open();
		Checkbox longExposure = field(settings, "cLongExposure");
		onEdt(() -> {
			// setState does not notify listeners, so itemStateChanged is called by hand with a
			// SELECTED event, as a real click would do.
			longExposure.setState(true);
			settings.itemStateChanged(new ItemEvent(longExposure, ItemEvent.ITEM_STATE_CHANGED, longExposure, ItemEvent.SELECTED));
		});
		JTextField expStart = field(settings, "tExpStart");
		onEdt(() -> expStart.setText("2"));
		click(button(dialog, "OK"));
		assertTrue(printed(), printed().contains("port 0 (LPT1 $0378) out 15"));

		long start = System.currentTimeMillis();
		// getImage waits for the long exposure; the test then checks the printed port sequence for
		// starting and stopping it.
		ImagePlus image = new ImagePlus("", settings.getVideoDevice().getImage(0.5f));
		assertTrue(System.currentTimeMillis() - start >= 300);	// exposure less the amplifier's 200 ms
		assertTrue(printed(), printed().contains("start long exposure: port 0 (LPT1 $0378) out 6"));
		assertTrue(printed(), printed().contains("stop long exposure: port 0 (LPT1 $0378) out 6, out 7, then out 15"));
		assertTrue(image.getStatistics().max > 200);	// the best frame shows the bright dot
	}

	@Test
	public void advancedSettingsMainRunsOnTheNativeLibrary() {
		CameraAdvancedSettings.main(new String[0]);
		assertTrue(printed().contains("source dialog is not available"));
	}
}
