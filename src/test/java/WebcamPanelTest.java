/*
 * Checks that running WebcamPanel_ with an empty argument shows a panel whose buttons appear in a
 * fixed order of four, with a fully loaded picture 160 pixels wide, and that Close hides it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.MediaTracker;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.Test;

public class WebcamPanelTest extends WebcamTestSupport {

	@Test
	public void opensWithPictureAndFourButtons() throws Exception {
		WebcamPanel_ panel = new WebcamPanel_();
		// onEdt waits until run returns, so the panel is built before the asserts below read it.
		onEdt(() -> panel.run(""));
		assertTrue(panel.isShowing());
		List<String> buttons = new ArrayList<>();
		for (JButton b : components(panel, JButton.class))
			buttons.add(b.getText());
		assertEquals("[Image acquisition, Movie, Camera settings, Close]", buttons.toString());
		ImageIcon picture = null;
		// The last label with an icon wins; if no label has one, picture stays null and
		// getImageLoadStatus below throws a NullPointerException.
		for (JLabel l : components(panel, JLabel.class))
			if (l.getIcon() != null)
				picture = (ImageIcon) l.getIcon();
		assertEquals(MediaTracker.COMPLETE, picture.getImageLoadStatus());
		assertEquals(160, picture.getIconWidth());

		click(button(panel, "Close"));
		assertFalse(panel.isShowing());
	}
}
