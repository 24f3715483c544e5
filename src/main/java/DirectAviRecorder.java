import ij.IJ;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.media.datasink.DataSinkEvent;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Extends the AviRecorder class by adding a dialog which previews video
 * from the camera and records it to an avi file.
 */
public class DirectAviRecorder extends AviRecorder {
	
	// constructors ********************************************************
	
	/**
	 * @throws VideoDeviceException
	 */
	public DirectAviRecorder() throws VideoDeviceException {
		// The frame title passed to the superclass is replaced right away by the localized title
		// from the resource bundle.
		super("Movie grabber");
		this.resBun = Utils.getResourceBundle();  
		this.setTitle(resBun.getString("MovieGrabberTitle"));	
		
		// file chooser for file name
		fileChooser = new JFileChooser();
		ExampleFileFilter filter = new ExampleFileFilter();
		filter.addExtension("avi");
		filter.setDescription("AVI Movie");
		fileChooser.setFileFilter(filter);
		
		Container pane = this.getContentPane();			
		pane.setLayout(new BorderLayout());
		
		JPanel filePanel = new JPanel();
		filePanel.setLayout(new FlowLayout());		
		saveAsButton = new JButton(resBun.getString("SaveAsButton"));
		saveAsButton.addActionListener(this);				
		filePanel.add(saveAsButton);
		tAviFileName = new JTextField(10);
		tAviFileName.setText("capture.avi");
		filePanel.add(tAviFileName);
		
		monitorPanel = new JPanel();
				
		JPanel controlPanel = new JPanel();
		controlPanel.setLayout(new FlowLayout());		
		startButton = new JButton(resBun.getString("StartButton"));
		startButton.addActionListener(this);				
		controlPanel.add(startButton);	
		closeButton = new JButton(resBun.getString("CloseButton"));
		closeButton.addActionListener(this);				
		controlPanel.add(closeButton);
		
		pane.add(filePanel, BorderLayout.NORTH);
		pane.add(monitorPanel, BorderLayout.CENTER);			
		pane.add(controlPanel, BorderLayout.SOUTH);
		
		// start monitoring the camera
		startMonitoring();
		
		// stop recording and preview when the window is closing
		this.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e){
	        	// Closing the window stops any recording and turns the preview off. The close
	        	// button also disposes the frame.
	        	close();
	        }
		});
		
		// The frame is shown only after the preview has started and pack() has sized it around the
		// monitor panel.
		this.setVisible(true);
	}

	
	// ActionListener implementation ***************************************
	
	/** Invoked when an action occurs.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			if(e.getSource() instanceof JButton) {
				if(e.getSource() == saveAsButton) {
					choseFile();
				}
				else if(e.getSource() == startButton) {
					String actionCmd = e.getActionCommand();
					
					// The button's label doubles as its state. The action command is the current
					// label text, so it is compared with the localized Start and Stop strings to
					// choose the branch.
					if(actionCmd.equals(resBun.getString("StartButton"))) {
						// startCapture returns false when the user declines to overwrite, so the
						// label stays at Start.
						if(startCapture(tAviFileName.getText())) {
							startButton.setText(resBun.getString("StopButton"));			
						}
					}
					else if(actionCmd.equals(resBun.getString("StopButton"))) {
						// Recording is stopped before the preview restarts. startMonitoring calls
						// stopCapture again, which resets the label a second time.
						stopCapture();
						buttonsStopState();
						
						// monitor video
						startMonitoring();
					}
				}
				else if(e.getSource() == closeButton) {
					// Recording and preview are shut down before the frame is disposed.
					close();
					dispose();
				}
			}
		} catch (VideoDeviceException ex) {
			IJ.error(resBun.getString("Error") + ": " + ex);
		}		
	}

	
	// DataSinkListener implementation *************************************
	
	/** Part of the DataSinkListener interface implementation.
	 */
	public void dataSinkUpdate(DataSinkEvent event) {
		System.out.println("DataSinkEvent: " + event);
		// Every DataSinkEvent, of any kind, puts the button back to its Start label.
		buttonsStopState();
	}

	
	// member functions ****************************************************
	
	/** Sets a button in a stop state.
	 */
	private void buttonsStopState() {
		startButton.setText(resBun.getString("StartButton"));
	}

	/** Starts monitoring the camera.
	 * @throws VideoDeviceException
	 */
	private void startMonitoring() throws VideoDeviceException {		
		// stop
		stopCapture();
		
		// monitor
		showPreview(true);
		pack();
	}
	
	/** Turns on or off the preview window.
	 * @param enable
	 * @throws VideoDeviceException
	 */
	private void showPreview(boolean enable ) throws VideoDeviceException {
		VideoDevice videoDevice = CameraSettings.getInstance().getVideoDevice();
		if(enable) {
			// The returned data source is discarded; only the call itself matters here, before the
			// current format is applied.
			videoDevice.getDataSource();
			videoDevice.setFormat(CameraSettings.getInstance().getCurrentVideoFormat());
		}
		videoDevice.showPreview(enable);
	}

	/** Stops recording.
	 */
	private void stopCapture() {
		try {
			// Any failure is reported and not rethrown, so the caller still goes on to reset the
			// button.
			CameraSettings.getInstance().getVideoDevice().stopAviRecording();
		} catch (Exception e) {
			IJ.error(resBun.getString("Error") + ": " + e);
		}

		// buttons
		buttonsStopState();
		
	}
	
	/** Starts recording.
	 * @param fileName
	 * @return
	 * @throws VideoDeviceException
	 */
	private boolean startCapture(String fileName) throws VideoDeviceException {
		// ask for overwrite	
		File file = new File(fileName);
		if(file.exists()) {
			if(!IJ.showMessageWithCancel(resBun.getString("Warning"), 
					fileName + ": " + resBun.getString("FileAlreadyExists") + "\n\n" + 
					resBun.getString("DoContinue"))) {				
				// The user declined to overwrite: nothing is started and the preview is left as it
				// was.
				return false;
			}
		}
		// start avi recording
		showPreview(true);
		// The preview is re-enabled with the current format before recording to the given file
		// begins.
		CameraSettings.getInstance().getVideoDevice().startAviRecording(fileName);
		return true;
	}

	/** Closes this frame.
	 */
	public void close() {
		stopCapture();
		try {
			// Failures are only printed, so close() can run from windowClosing without throwing.
			showPreview(false);
		} catch (VideoDeviceException e) {
			System.out.println("Close: " + e);
		}
	}
}
