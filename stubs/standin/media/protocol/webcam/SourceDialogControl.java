/*
 * Stand-in webcam (see DataSource): the device's source dialog, which shows
 * the device and its current format until it is closed.
 */
package standin.media.protocol.webcam;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;

import javax.media.control.VideoSourceControl;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class SourceDialogControl implements VideoSourceControl {

	private final DataSource device;
	private volatile JDialog dialog;

	SourceDialogControl(DataSource device) {
		this.device = device;
	}

	/** Opens the modal source dialog; returns when it is closed. */
	public void displaySourceDialog(Frame owner) {
		final JDialog d = new JDialog(owner, DataSource.NAME + " source", true);
		d.getContentPane().add(new JLabel("  " + DataSource.NAME + ": YUV " + device.getFormat().getSize().width + " x "
				+ device.getFormat().getSize().height + ", " + DataSource.frameRate(device.getFormat()) + " fps  "), BorderLayout.CENTER);
		JButton close = new JButton("Close");
		close.addActionListener(e -> d.dispose());
		d.getContentPane().add(close, BorderLayout.SOUTH);
		d.pack();
		dialog = d;
		d.setVisible(true);
		dialog = null;
	}

	public boolean isSourceDialogShown() {
		JDialog d = dialog;
		return d != null && d.isShowing();
	}

	public Component getControlComponent() {
		return null;
	}
}
