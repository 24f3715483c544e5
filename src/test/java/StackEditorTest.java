/*
 * Tests StackEditor_ on a shown image. Each test opens the editor as the menu item would and reads
 * its first JList, where repeated slices are drawn in grey. The tests check that the list lines,
 * the list selection and the current slice match. They also remove repeated and selected slices,
 * checked through the green value of each slice. Saving to AVI and BMP series is run in a thread
 * whose ImageJ dialogs answer from macro options.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.ListModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.Macro;
import ij.process.ColorProcessor;

public class StackEditorTest extends WebcamTestSupport {

	private ImagePlus imp;
	private StackEditor_ editor;
	private JList list;

	/** Opens "sky", 10 RGB frames; frames 4 and 8 repeat the one before but for one pixel. */
	@Before
	public void openStackAndEditor() throws Exception {
		ImageStack stack = new ImageStack(50, 20);
		for (int i = 0; i < 10; i++) {
			ColorProcessor cp = new ColorProcessor(50, 20);
			// Frames 4 and 8 (indices 3 and 7) reuse the previous frame's colour and differ only
			// in pixel (0,0), which is set to 0.
			boolean repeated = i == 3 || i == 7;
			int frame = repeated ? i - 1 : i;
			// The green value, 10 times the frame number, tells the slices apart after removals.
			cp.setColor(new Color(frame, 10 * frame, 200));
			cp.fill();
			if (repeated)
				cp.set(0, 0, 0);
			stack.addSlice(null, cp);
		}
		openEditor(new ImagePlus("sky", stack));
	}

	/** Shows the image and opens the editor on it, as the plugin's menu item does. */
	private void openEditor(ImagePlus image) throws Exception {
		imp = image;
		imp.show();
		onEdt(() -> {
			editor = new StackEditor_();
			editor.run("");
		});
		// The first JList in the editor is the slice list.
		list = components(editor, JList.class).get(0);
	}

	@After
	public void close() throws Exception {
		onEdt(editor::dispose);
		imp.close();
	}

	private String[] lines() {
		ListModel m = list.getModel();
		String[] lines = new String[m.getSize()];
		for (int i = 0; i < lines.length; i++)
			lines[i] = (String) m.getElementAt(i);
		return lines;
	}

	/**
	 * Renders the unselected cell and checks for grey text, the mark of a repeated slice.
	 */
	private boolean grey(int index) {
		return list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(index), index, false, false)
				.getForeground().equals(Color.gray);
	}

	/** The green values of the slices, 10 x the frame's number. */
	private int[] greens() {
		int[] greens = new int[imp.getStackSize()];
		for (int i = 0; i < greens.length; i++)
			greens[i] = imp.getStack().getProcessor(i + 1).get(1, 0) >> 8 & 0xff;
		return greens;
	}

	@Test
	public void listsShowsAndRemovesSlices() throws Exception {
		assertEquals("sky-01", lines()[0]);
		assertEquals("sky-10", lines()[9]);
		for (int i = 0; i < 10; i++)
			assertEquals("line " + i, i == 3 || i == 7, grey(i));

		onEdt(() -> list.setSelectedIndex(5));
		// List index 5 shows slice 6, because slices count from 1.
		assertEquals(6, imp.getCurrentSlice());

		click(button(editor, "Remove repeated"));
		assertEquals(8, imp.getStackSize());
		assertEquals(8, lines().length);
		assertEquals("[0, 10, 20, 40, 50, 60, 80, 90]", Arrays.toString(greens()));	// the two repeated frames went
		click(button(editor, "Remove repeated"));
		assertTrue(printed().contains("There are no repeated images"));
		assertEquals(8, imp.getStackSize());

		onEdt(list::clearSelection);
		click(button(editor, "Remove selected"));
		assertTrue(printed().contains("Please select an image first"));
		assertEquals(8, imp.getStackSize());

		// Indices 1 and 2 are the frames with green 10 and 20.
		onEdt(() -> list.setSelectedIndices(new int[] { 1, 2 }));
		click(button(editor, "Remove selected"));
		assertEquals("[0, 40, 50, 60, 80, 90]", Arrays.toString(greens()));
		assertEquals(6, lines().length);

		onEdt(() -> {
			list.setSelectedIndex(0);
			// The Delete key removes the selected first slice, as "Remove selected" does.
			list.dispatchEvent(new KeyEvent(list, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
		});
		assertEquals("[40, 50, 60, 80, 90]", Arrays.toString(greens()));
	}

	@Test
	public void findsRepeatedSlicesOfGreyStacksAnewAfterRemoval() throws Exception {
		for (String type : new String[] { "8-bit", "16-bit", "32-bit" }) {
			close();
			ImagePlus grey = IJ.createImage("grey", type + " black", 50, 20, 4);
			grey.getStack().getProcessor(1).add(5);
			// The slices hold 5, 7, 0 and 0; only the fourth equals the one before it.
			grey.getStack().getProcessor(2).add(7);	// slices 5, 7, 0, 0: the last repeats the one before
			openEditor(grey);
			for (int i = 0; i < 4; i++)
				assertEquals(type + " line " + i, i == 3, grey(i));

			onEdt(() -> list.setSelectedIndex(2));
			click(button(editor, "Remove selected"));
			assertEquals(type, 3, lines().length);
			// After the third slice is removed, the last slice, 0, follows the slice holding 7, so
			// the grey marks must be worked out again.
			assertFalse(type + ": the last slice now follows another one", grey(2));
		}
	}

	/** Clicks the button in a thread whose ImageJ dialogs take their answers from the options, as in a macro. */
	private static void clickAnswering(JButton button, String options) throws InterruptedException {
		// Macro.setOptions ties the answers to this thread, and ImageJ reads them only in threads
		// whose names start with "Run$_"; join waits at most 20 s.
		Thread t = new Thread(() -> {
			Macro.setOptions(options);
			button.doClick();
		}, "Run$_" + button.getText());
		t.start();
		t.join(20000);
	}

	@Test
	public void savesAsAviAndBmpSeries() throws Exception {
		File dir = Files.createTempDirectory("stack").toFile();
		String avi = new File(dir, "sky.avi").getPath();
		// No compression at 5 frames per second keeps all 10 slices, so slice 4 must match pixel
		// for pixel.
		clickAnswering(button(editor, "Save as AVI"), "compression=None frame=5 save=" + avi);
		ImagePlus movie = IJ.openImage(avi);
		assertEquals(10, movie.getStackSize());
		assertEquals(imp.getStack().getProcessor(4).getPixel(1, 1), movie.getStack().getProcessor(4).getPixel(1, 1));

		File bmps = new File(dir, "bmp");
		bmps.mkdir();
		clickAnswering(button(editor, "Save as BMP"), "save=" + new File(bmps, "sky.bmp").getPath());
		String[] names = bmps.list();
		Arrays.sort(names);
		assertEquals(10, names.length);
		for (int i = 0; i < 10; i++) {
			// Each file name ends in the slice's two-digit number, from 01 to 10.
			assertTrue(names[i], names[i].endsWith(String.format("%02d.bmp", i + 1)));
			assertEquals(imp.getStack().getProcessor(i + 1).getPixel(1, 1), IJ.openImage(new File(bmps, names[i]).getPath()).getProcessor().getPixel(1, 1));
		}
	}
}
