/*
 * A Swing window that previews the camera through a media processor and records its output to an
 * AVI file. The constructor builds the controls and calls startMonitoring, which creates the
 * processor and adds the device's preview component. Start wires a data sink from the processor
 * output to the named file and starts both. Stop tears the processor, device and sink down and
 * then rebuilds the preview. The processor, datasink and monitor fields are inherited and shared
 * by every method here. The start and pause buttons keep their mode in their label text.
 */
import ij.IJ;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.control.MonitorControl;
import javax.media.datasink.DataSinkEvent;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class JMFAviRecorder extends AviRecorder {

    /**
     * If startMonitoring throws, the constructor stops before setVisible, so the window is never
     * shown.
     */
    public JMFAviRecorder() throws VideoDeviceException {
        super("Movie grabber");

        resBun = Utils.getResourceBundle();

        setTitle(resBun.getString("MovieGrabberTitle"));

        // The chooser only lists .avi files; it is meant for choseFile, the Save As handler.
        fileChooser = new JFileChooser();
        ExampleFileFilter filter = new ExampleFileFilter();
        filter.addExtension("avi");
        filter.setDescription("AVI Movie");
        fileChooser.setFileFilter(filter);

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        JPanel northPanel = new JPanel();
        northPanel.setLayout(new FlowLayout());

        saveAsButton = new JButton(resBun.getString("SaveAsButton"));
        saveAsButton.addActionListener(this);
        northPanel.add(saveAsButton);

        tAviFileName = new JTextField(10);
        // Default target used by Start when no other file has been chosen or typed.
        tAviFileName.setText("capture.avi");
        northPanel.add(tAviFileName);

        monitorPanel = new JPanel();

        JPanel southPanel = new JPanel();
        southPanel.setLayout(new FlowLayout());

        startButton = new JButton(resBun.getString("StartButton"));
        startButton.addActionListener(this);
        southPanel.add(startButton);

        pauseButton = new JButton(resBun.getString("PauseButton"));
        // Pause stays disabled until a recording starts; buttonsStopState disables it again.
        pauseButton.setEnabled(false);
        pauseButton.addActionListener(this);
        southPanel.add(pauseButton);

        closeButton = new JButton(resBun.getString("CloseButton"));
        closeButton.addActionListener(this);
        southPanel.add(closeButton);

        contentPane.add(northPanel, BorderLayout.NORTH);
        contentPane.add(monitorPanel, BorderLayout.CENTER);
        contentPane.add(southPanel, BorderLayout.SOUTH);

        // Monitoring starts before the window is shown, so pack in startMonitoring sizes the frame
        // around the preview.
        startMonitoring();

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });

        setVisible(true);
    }


    /**
     * A JButton's action command defaults to its label, so comparing it with the bundle strings
     * tells which mode a toggle button is in. Any VideoDeviceException from these handlers is
     * reported in one ImageJ error dialog.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() instanceof JButton) {

                if (e.getSource() == saveAsButton) {
                    choseFile();
                } else if (e.getSource() == pauseButton) {
                    String command = e.getActionCommand();
                    if (command.equals(resBun.getString("PauseButton"))) {
                        // Pausing only stops the processor; the data sink stays open.
                        if (processor != null)
                            processor.stop();
                        pauseButton.setText(resBun.getString("ResumeButton"));
                        // The label width changes, so the frame is repacked.
                        this.pack();
                    } else if (command.equals(resBun.getString("ResumeButton"))) {
                        if (processor != null)
                            processor.start();
                        pauseButton.setText(resBun.getString("PauseButton"));
                        this.pack();
                    }
                } else if (e.getSource() == startButton) {
                    String command = e.getActionCommand();

                    if (command.equals(resBun.getString("StartButton"))) {
                        // If startCapture throws, the label updates below are skipped and the
                        // button stays in Start mode.
                        startCapture(tAviFileName.getText());
                        startButton.setText(resBun.getString("StopButton"));
                        pauseButton.setText(resBun.getString("PauseButton"));
                        pauseButton.setEnabled(true);
                    } else if (command.equals(resBun.getString("StopButton"))) {
                        stopCapture();
                        buttonsStopState();
                        // A fresh processor is built after stopping, so the preview resumes and
                        // the next Start has a processor to record from.
                        startMonitoring();
                    }

                } else if (e.getSource() == closeButton) {
                    close();
                    // close releases the media objects; dispose then frees the frame.
                    this.dispose();
                }

            }
        } catch (VideoDeviceException ex) {
            IJ.error(resBun.getString("Error") + ": " + ex);
        }
    }

    /**
     * Every sink event, whatever its kind, resets the buttons. The sink itself is not closed here;
     * startCapture sees the leftover datasink and rebuilds.
     */
    public void dataSinkUpdate(DataSinkEvent e) {
        System.out.println("DataSinkEvent: " + e);
        buttonsStopState();
    }


    private void buttonsStopState() {
        startButton.setText(resBun.getString("StartButton"));
        pauseButton.setText(resBun.getString("PauseButton"));
        pauseButton.setEnabled(false);
    }


    /**
     * stopCapture runs first, so the old processor and device are released before the device from
     * the CameraSettings singleton builds a new processor.
     */
    private void startMonitoring() throws VideoDeviceException {
        stopCapture(); 

        if (monitor != null) {
            // The old preview component is removed, so the panel never holds two.
            monitorPanel.remove(monitor);
            monitor = null;
        }

        VideoDevice videoDevice = CameraSettings.getInstance().getVideoDevice();

        processor = videoDevice.initMovieProcessor(CameraSettings.getInstance());

        MonitorControl mc = videoDevice.getMovieMonitorControl();
 
        // When the device offers no monitor control, there is no preview and the frame is not
        // repacked.
        if (mc != null) {
            monitor = mc.getControlComponent();
            monitorPanel.add(monitor);
            mc.setEnabled(true);
            this.pack();
        }

    }


    /**
     * Order: stop the processor, close the device, drop the processor, then close the sink. A
     * failure while closing the device is reported, but processor is still cleared. With nothing
     * active, only the buttons are reset.
     */
    private void stopCapture() {

        if (processor != null) {
            processor.stop();

            try {
                CameraSettings.getInstance().getVideoDevice().close();
            } catch (Exception ex) {
                IJ.error(resBun.getString("Error") + ": " + ex);
            }
            processor = null;
        }

        if (datasink != null) {
            datasink.close();
            datasink = null;
        }

        buttonsStopState();
    }


    private void startCapture(String fileName) throws VideoDeviceException {
        if ((processor == null) || (datasink != null) || CameraSettings.getInstance().ifChanged()) {	// a sink left by an ended recording is closed
            startMonitoring();
            // Clearing the change flag after rebuilding means changed settings force only one
            // rebuild.
            CameraSettings.getInstance().settingsApplied();
        }

        try {
            // The file name is used as typed, prefixed with "file:" to form the locator.
            datasink = Manager
                    .createDataSink(
                            processor.getDataOutput(),
                            new MediaLocator("file:" + fileName));
            // The listener is registered before open and start, so dataSinkUpdate receives every
            // event from this sink.
            datasink.addDataSinkListener(this);
 
            datasink.open();
            datasink.start();

            // The processor starts only after the sink is open and running, so its output already
            // has a destination.
            processor.start();
 
        } catch (Exception ex) {
            System.err.println(ex);
            // Any failure is wrapped in VideoDeviceException; actionPerformed shows it with
            // IJ.error.
            throw new VideoDeviceException("Error: " + ex);
        }

        System.out.println("Started saving...");
    }


    /**
     * close releases capture and removes the preview but does not dispose the frame; the Close
     * button disposes it itself.
     */
    public void close() {
        stopCapture();

        if (monitor != null) {
            monitorPanel.remove(monitor);
            monitor = null;
        }
    }

}
