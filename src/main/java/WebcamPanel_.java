import ij.IJ;
import ij.plugin.PlugIn;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel which includes common capture operation buttons.
 */
public class WebcamPanel_ extends JFrame implements ActionListener, PlugIn {

	/** Start image acquisition. */
	private JButton    imageAcqButton;

	/** Start movie acquisition. */
	private JButton    movieAcqButton;

	/** Start camera settings. */
	private JButton    cameraSettingsButton;

	/** Quit application. */
	private JButton    closeButton; // quit camera panel

	/** Depending on language selected.*/
	private ResourceBundle resBun;
	
	/**
	 * Construct class.
	 */
	public WebcamPanel_() {
		super("Webcam Panel");

		// Initialize strings according to language
		resBun = Utils.getResourceBundle();

		// This replaces the fixed title passed to super with the localized one.
		setTitle(resBun.getString("WebcamPanelTitle"));
		Container content = getContentPane();
		content.setLayout(new BorderLayout());

		//Create top (message) panel
		JPanel headerPanel = new JPanel();
		// The version text is appended to the localized header.
		headerPanel.add(new JLabel(resBun.getString("PanelHeader")+"v 0.319"));

		//Create middle (image) panel
		JPanel imagePanel = new JPanel();
		// The path is relative to the working directory. If the file is missing, the label shows
		// no image.
		imagePanel.add(new JLabel(new ImageIcon("plugins/Webcam/webcam.jpg")));

		//Create bottom panel
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout());

		// Create capture image button
		imageAcqButton = new JButton(resBun.getString("ImageAcqButton"));
		imageAcqButton.addActionListener(this); // add button listener
		buttonPanel.add(imageAcqButton);

		//Create capture movie button
		movieAcqButton = new JButton(resBun.getString("MovieAcqButton"));
		movieAcqButton.addActionListener(this); // add button listener
		buttonPanel.add(movieAcqButton);

		//Create camera settings button
		cameraSettingsButton = new JButton(resBun.getString("CameraSettingsButton"));
		cameraSettingsButton.addActionListener(this); // add button listener
		buttonPanel.add(cameraSettingsButton);

		//Create close window button
		closeButton = new JButton(resBun.getString("CloseButton"));
		closeButton.addActionListener(this); // add button listener
		buttonPanel.add(closeButton);

		//Add panels to window
		content.add(headerPanel, BorderLayout.NORTH);
		content.add(imagePanel, BorderLayout.CENTER);
		content.add(buttonPanel, BorderLayout.SOUTH);

		// Size the window to its contents
		pack();
	}

	/**
	 * Show this panel.
	 */
	public void showPanel() {
		setVisible(true);
	}



	/**
	 * Listen action events of tis panel.
	 * @param e - action event to be listened
	 */
	public void actionPerformed(ActionEvent e) {

		// All four buttons share this listener, and the branch is chosen by source identity.
		if (e.getSource() instanceof JButton) {
			if (e.getSource() == imageAcqButton) {
				ImageGrabb.view();
			} else if (e.getSource() == movieAcqButton) {
				try {
					// The Movie constructor does the work. A device failure is reported through an
					// ImageJ error dialog.
					new Movie();
				} catch (VideoDeviceException ex) {
					IJ.error(resBun.getString("Error")+": "+ex); 
				}
			} else if (e.getSource() == cameraSettingsButton) {
				CameraSettings.showSettings();
			} else if (e.getSource() == closeButton) {
				// This disposes only this window and leaves ImageJ and the capture device as they
				// are.
				dispose();
			} 
		}
	}
	
	//********************************* ImageJ PlugIn interface ********************************************************************************	

	/**
	 * Main method showing the panel stand-alone.
	 * @param args
	 */
	public static void main(String[] args) {
		// Stand-alone entry point; run ignores its argument.
		new WebcamPanel_().run(null);
	}

	/**
	 * Run plugin within open ImageJ.
	 * @param arg 
	 */
	public void run(String arg) {
		showPanel();
	}

}
