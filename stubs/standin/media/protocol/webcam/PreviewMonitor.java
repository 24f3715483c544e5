/*
 * Stand-in webcam (see DataSource): its preview. While enabled, the camera's
 * frames show in a window of its own.
 */
package standin.media.protocol.webcam;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.media.control.MonitorControl;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class PreviewMonitor implements MonitorControl {

	private volatile boolean enabled;
	private volatile BufferedImage image;
	private JFrame window;
	private final JPanel panel = new JPanel() {
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			BufferedImage img = image;
			if (img != null)
				g.drawImage(img, 0, 0, null);
		}
	};

	public boolean setEnabled(boolean on) {
		enabled = on;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (enabled) {
					if (window == null) {
						window = new JFrame(DataSource.NAME + " preview");
						window.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
						window.getContentPane().add(panel);
					}
					BufferedImage img = image;
					panel.setPreferredSize(img == null ? new Dimension(320, 240) : new Dimension(img.getWidth(), img.getHeight()));
					window.pack();
					window.setVisible(true);
				} else if (window != null) {
					window.dispose();
				}
			}
		});
		return on;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isShowing() {
		return window != null && window.isShowing();
	}

	public float setPreviewFrameRate(float rate) {
		return rate;
	}

	public Component getControlComponent() {
		return null;
	}

	/** Shows a frame of the camera while enabled. */
	void show(int[] rgb, int w, int h) {
		if (!enabled)
			return;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		img.setRGB(0, 0, w, h, rgb, 0, w);
		image = img;
		panel.repaint();
	}
}
