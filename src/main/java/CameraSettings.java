/*
 * Keeps one shared set of camera capture settings and edits it through a modal dialog. The
 * settings are a capture device, a YUV video format, a frame rate and an exposure mode; long
 * exposure mode also writes bit values to a parallel control port. The dialog edits "current"
 * fields, and only the OK button copies them into the committed fields that the getters return.
 * createDialog first resets the current fields from the committed ones, so edits made in a
 * cancelled dialog are dropped. Callers poll ifChanged after OK and call settingsApplied once they
 * have used the new values.
 */
import ij.IJ;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * A single instance listens for every combo box and button action and every checkbox item event,
 * and dispatches on the event source.
 */
public class CameraSettings implements ActionListener, ItemListener {
	private JComboBox devCombo, videoSizesCombo, portsCombo;
	private JButton okButton, cancelButton, advancedButton, formatButton, previewButton;
	private Checkbox cNormal, cLongExposure, cAmpOn, cAmpFlash, cAmpExposureOn;
	private JTextField tPortInit, tExpStart, tAmpOnMask, tExpStop;

	/**
	 * Holds the YUV formats of the device shown in the dialog, each rebuilt by setVideoDevice with
	 * a frame rate of 15; chosenFormats holds the list committed by OK.
	 */
	private Format formats[];
	private Format chosenFormats[];	// formats of the chosen device
	private Vector vectorVideoDevices;
	private VideoFormat currentVideoFormat;
	private CaptureDeviceInfo currentCaptureDeviceInfo;

	private VideoDevice videoDevice;
	private static CameraSettings instance = null;
	private VideoFormat chosenVideoFormat;
	private CaptureDeviceInfo chosenCaptureDeviceInfo;
	/**
	 * answer is true after OK and false after Close. changed is set by OK and cleared by
	 * settingsApplied. lptUsed turns true after the first successful port write and makes
	 * controlPortInit keep writing even in normal exposure.
	 */
	private boolean answer, changed, longExposure, currentLongExposure, ampOn, ampFlash, ampExposureOn, preview = false, lptUsed = false;
	/**
	 * The port values are int bit patterns written to the control port; portIndex is the position
	 * selected in the ports combo.
	 */
	private int portInit, expStart, ampOnMask, expStop, portIndex, currentPortIndex;
	private CameraAdvancedSettings cameraAdvancedSettings;
	private JDialog dialog = null;
	private ResourceBundle resBun;
	private float chosenFramerate, currentFramerate;
	/**
	 * The selected string is parsed as a float, so index 2 ("15") matches the constructor's
	 * default of 15 fps.
	 */
	private String[] framerateStrs = { "5", "10", "15", "20", "25", "30", "60" };
	private int chosenFramerateIndex, currentFramerateIndex;
	private JComboBox framerateCombo;

	/**
	 * Selects device 0 and format 0. It throws VideoDeviceException when there is no device or the
	 * device has no formats, and in that case instance stays null, so the next getInstance call
	 * tries again.
	 */
	private CameraSettings() throws VideoDeviceException {		//Singleton
																// pattern
		resBun = Utils.getResourceBundle();	//localized texts
		cameraAdvancedSettings = new CameraAdvancedSettings();
		videoDevice = new VideoDevice();
		vectorVideoDevices = videoDevice.getDevices();
		setVideoDevice(0);
		setVideoSize(0);
		chosenCaptureDeviceInfo = currentCaptureDeviceInfo;
		chosenVideoFormat = currentVideoFormat;
		chosenFormats = formats;
		currentLongExposure = false;
		longExposure = currentLongExposure;


		// default initial values
		portInit = 15;
		expStart = 0;
		ampOnMask = 4;
		expStop = 7;
		portIndex = 0;

		currentPortIndex = portIndex;
		ampOn = true;
		ampFlash = false;
		ampExposureOn = false;

		changed = false;
		lptUsed = false;

		chosenFramerate = 15;
		currentFramerate = chosenFramerate;
		chosenFramerateIndex = 2;	//for 15fps
		currentFramerateIndex = chosenFramerateIndex;
		instance = this;
	}

	public VideoDevice getVideoDevice() {
		return videoDevice;
	}

	public boolean ifChanged() {
		return changed;
	}
	public void settingsApplied() {	//when applied, set the change to false.
		changed = false;
	}
	public boolean ifLongExposure() {
		return longExposure;
	}

	public boolean ifAmpOn() {
		return ampOn;
	}

	/**
	 * The ampOnMask bits are cleared only in long exposure with the amplifier off; in every other
	 * case they are set. With the defaults that gives 11 or 15.
	 */
	public int getPortInit() {
		if (longExposure && (!ampOn))
			return clearBBitsInA(portInit, ampOnMask);
		else
			return setBBitsInA(portInit, ampOnMask);
	}

	/**
	 * The amplifier bits follow ampOn alone, whatever the exposure mode; with defaults expStart 0
	 * and mask 4 this returns 4 when on and 0 when off.
	 */
	public int getExpStart() {
		if (ampOn)
			return setBBitsInA(expStart, ampOnMask);
		else
			return clearBBitsInA(expStart, ampOnMask);
	}
	/**
	 * Sets the mask bits no matter what ampOn holds; with the defaults this gives 0 | 4 = 4.
	 */
	public int getPreExpStop() {
		return expStart | ampOnMask;	//exposure start, with amp on!
	}
	public int getExpStop() {
		return expStop;
	}
	public int getPortIndex() {
		return portIndex;
	}	//index of the used port.

	/*
	 * Public create dialog.
	 */

	public void createDialog() throws VideoDeviceException {

		// The video format is not reset here; newVideoSizes further down reselects it by matching
		// chosenVideoFormat inside chosenFormats.
		currentCaptureDeviceInfo = chosenCaptureDeviceInfo;	//a device chosen and cancelled before is forgotten
		formats = chosenFormats;
		currentLongExposure = longExposure;
		currentPortIndex = portIndex;
		currentFramerate = chosenFramerate;
		currentFramerateIndex = chosenFramerateIndex;
		
		// The dialog is modal and owned by the ImageJ main window, so setVisible at the end blocks
		// until close() disposes it.
		dialog = new JDialog(IJ.getInstance(), "", true);
		dialog.setTitle(resBun.getString("CameraSettingsTitle")); 
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
		JPanel leftColumn = new JPanel();
		leftColumn.setLayout(new BoxLayout(leftColumn, BoxLayout.Y_AXIS));
		JPanel rightColumn = new JPanel();
		rightColumn.setLayout(new BoxLayout(rightColumn, BoxLayout.Y_AXIS));
		JPanel rightBottomColumn = new JPanel();
		rightBottomColumn.setLayout(new BoxLayout(rightBottomColumn, BoxLayout.Y_AXIS));
		JPanel rightBottomColumn2 = new JPanel();
		rightBottomColumn2.setLayout(new BoxLayout(rightBottomColumn2, BoxLayout.Y_AXIS));

		// Putting both checkboxes in one CheckboxGroup makes normal and long exposure mutually
		// exclusive radio buttons.
		CheckboxGroup cGroup = new CheckboxGroup();
		cNormal = new Checkbox(" " + resBun.getString("NormalExposureCheckbox"), cGroup, !currentLongExposure); 
		cNormal.addItemListener(this);
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout());
		panel.add(cNormal);
		leftColumn.add(panel);
		
		//spacer
		leftColumn.add(Box.createGlue());
		
		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		JLabel label = new JLabel(resBun.getString("VideoDevice")); 
		panel.add(label);
		leftColumn.add(panel);
		// The device is preselected by comparing object identity with the committed
		// CaptureDeviceInfo; when nothing matches, index 0 stays selected.
		int n = vectorVideoDevices.size();
		int current = 0;
		String[] dev = new String[n];
		for (int i = 0; i < n; i++) {
			CaptureDeviceInfo captureDeviceInfo = (CaptureDeviceInfo) vectorVideoDevices.elementAt(i);
			dev[i] = new String(captureDeviceInfo.getName());
			if (captureDeviceInfo == chosenCaptureDeviceInfo)
				current = i;
		}

		devCombo = new JComboBox(dev);
		devCombo.setSelectedIndex(current);
		devCombo.addActionListener(this);
		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		panel.add(devCombo);
		leftColumn.add(panel);
		
		//spacer
		leftColumn.add(Box.createGlue());
		
		// video format (on the left column)
		panel = new JPanel(); 
		panel.setLayout(new FlowLayout());
		label = new JLabel(resBun.getString("VideoFormat")); 
		panel.add(label);
		leftColumn.add(panel);
		// Created empty and filled later by newVideoSizes, once the current format list is known.
		videoSizesCombo = new JComboBox();
		videoSizesCombo.addActionListener(this);
		videoSizesCombo.setEnabled(true);
		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		panel.add(videoSizesCombo);
		leftColumn.add(panel);
		
		//spacer
		leftColumn.add(Box.createGlue());

		// frame rate (on the left column)
		panel = new JPanel(); 
		panel.setLayout(new FlowLayout());
		label = new JLabel(resBun.getString("Framerate")); 
		panel.add(label);
		leftColumn.add(panel);
		framerateCombo = new JComboBox(framerateStrs);
		framerateCombo.setSelectedIndex(chosenFramerateIndex);
		framerateCombo.addActionListener(this);
		framerateCombo.setEnabled(true);
		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		panel.add(framerateCombo);
		leftColumn.add(panel);

		cLongExposure = new Checkbox(" " + resBun.getString("LongExposureCheckbox"), cGroup, currentLongExposure); 
		cLongExposure.addItemListener(this);
		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		panel.add(cLongExposure);
		rightColumn.add(panel);
		
		//spacer
		rightColumn.add(Box.createGlue());
		
		panel = new JPanel();
		panel.setLayout(new GridLayout(5, 2, 10, 10));
		panel.add(new JLabel(" " + resBun.getString("ControlPort"))); 
		// Linux gets three port entries and other systems get four; portIndex is the position in
		// whichever list is shown.
		String[] sPorts = { "LPT1 {$0378}", "LPT2 {$0278}", "LPT3 {$03BC}", "USB->LPT" };
		String[] sPortslnx = { "LPT1 {$0378}", "LPT2 {$0278}", "LPT3 {$03BC}" };
		if (!Utils.isLinux())
			portsCombo = new JComboBox(sPorts);
		else
			portsCombo = new JComboBox(sPortslnx);
		portsCombo.setSelectedIndex(currentPortIndex);	//which LPT
		portsCombo.addActionListener(this);
		panel.add(portsCombo);
		panel.add(new JLabel(" "+resBun.getString("PortInitialization")));
		tPortInit = new JTextField(3);
		tPortInit.setText(portInit + "");
		panel.add(tPortInit);
		panel.add(new JLabel(" "+resBun.getString("ExposureStart")));
		tExpStart = new JTextField(3);
		tExpStart.setText(expStart + "");
		panel.add(tExpStart);
		panel.add(new JLabel(" "+resBun.getString("AmpONmask")));
		tAmpOnMask = new JTextField(3);
		tAmpOnMask.setText(ampOnMask + "");
		panel.add(tAmpOnMask);
		panel.add(new JLabel(" "+resBun.getString("ExposureStop")));
		tExpStop = new JTextField(3);
		tExpStop.setText(expStop + "");
		panel.add(tExpStop);
		rightColumn.add(panel);
		
		//spacer
		rightColumn.add(Box.createGlue());
		
		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		panel.add(new JLabel(resBun.getString("AMP")+": ")); 
		CheckboxGroup cAmpGroup = new CheckboxGroup();
		cAmpOn = new Checkbox(" "+resBun.getString("AmpON"), cAmpGroup, ampOn); 
		cAmpOn.addItemListener(this);
		cAmpFlash = new Checkbox(" "+resBun.getString("AmpFlash"), cAmpGroup, ampFlash);
		cAmpFlash.addItemListener(this);
		cAmpExposureOn = new Checkbox(" "+resBun.getString("AmpExposureON"), cAmpGroup, ampExposureOn);
		cAmpExposureOn.addItemListener(this);
		panel.add(cAmpOn);
		panel.add(cAmpExposureOn);
		rightColumn.add(panel);

		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		formatButton = new JButton(resBun.getString("VideoFormat")); 
		formatButton.addActionListener(this);
		// The button is always created, because setExposureEnabled enables it, but it is added to
		// the layout only outside Linux.
		if (!Utils.isLinux()) {
			rightColumn.add(Box.createGlue());
			panel.add(formatButton);
			rightColumn.add(panel);
		}
		// bottom row
		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		previewButton = new JButton(resBun.getString("ShowPreview")); 
		previewButton.addActionListener(this);
		panel.add(previewButton);
		advancedButton = new JButton(resBun.getString("AdvancedSettings")); 
		advancedButton.addActionListener(this);
		panel.add(advancedButton);
		rightBottomColumn.add(panel);

		// ok/cancel buttons.
		panel = new JPanel();
		panel.setLayout(new FlowLayout());
		okButton = new JButton(resBun.getString("OkButton")); 
		okButton.addActionListener(this);
		panel.add(okButton);
		panel.add(new JLabel("  "));
		cancelButton = new JButton(resBun.getString("CloseButton")); 
		cancelButton.addActionListener(this);
		panel.add(cancelButton);
		rightBottomColumn2.add(panel);

		panel = new JPanel();
		panel.setLayout(new GridLayout(1, 2, 20, 20));
		panel.add(leftColumn);
		panel.add(rightColumn);

		JPanel panel2 = new JPanel();
		panel2.setLayout(new GridLayout(1, 2, 20, 20));
		panel2.add(rightBottomColumn);
		panel2.add(rightBottomColumn2);

		contentPane.add(panel);
		contentPane.add(new JLabel(" "));
		contentPane.add(panel2);

		// These calls must follow creation of all components: newVideoSizes fills videoSizesCombo,
		// and setExposureEnabled touches every control.
		newVideoSizes();	//video formats
		setExposureEnabled();	//enable components for the exposure mode

		// Closing the window runs the same close() as the Close button, so the preview is stopped
		// and the committed format is restored.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);	//there are my own closing routines, see close()
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		dialog.pack();
		dialog.setVisible(true);	//modal: blocks until the dialog is closed.
	}

	/**
	 * Returns the instance after the modal dialog has closed, or null after reporting a device
	 * error.
	 */
	public static CameraSettings showSettings() {
		try {
			getInstance().createDialog();
			return getInstance();
		} catch (VideoDeviceException ex) {
			System.out.println("Show settings "+ex);
			IJ.error("Error: " + ex);
			return null;	//mistake, settings not shown.
		}
	}

	/*
	 * Get/set camera device.
	 */

	public static CameraSettings getInstance() throws VideoDeviceException {
		if (instance == null)
			new CameraSettings();	//constructor sets instance
		return instance;
	}
	/**
	 * Copies each device format into a new YUVFormat fixed at 15 fps. A format of any other kind
	 * aborts with an exception, and so does an index past the end, for example any index when no
	 * device was found.
	 */
	private void setVideoDevice(int index) throws VideoDeviceException {
		if (index >= vectorVideoDevices.size()) {
			throw new VideoDeviceException("No such Video Device number");
		}
		currentCaptureDeviceInfo = (CaptureDeviceInfo) vectorVideoDevices.elementAt(index);
		Format[] allFormats = currentCaptureDeviceInfo.getFormats();
		formats = new Format[allFormats.length];

		for (int i = 0; i < allFormats.length; i++) {
			if (allFormats[i] instanceof YUVFormat) {
				YUVFormat yuv = (YUVFormat) allFormats[i];
				formats[i] = new YUVFormat(yuv.getSize(), yuv.getMaxDataLength(), yuv.getDataType(), 15, yuv.getYuvType(), yuv.getStrideY(), yuv.getStrideUV(), yuv.getOffsetY(), yuv.getOffsetU(), yuv.getOffsetV());
			} else
				throw new VideoDeviceException("No YUVFormat format");
		}
	}
	public CaptureDeviceInfo getCaptureDeviceInfo() {
		return chosenCaptureDeviceInfo;
	}
	/**
	 * Returns a copy of the committed format carrying the committed frame rate, because the stored
	 * formats all carry 15 fps.
	 */
	public VideoFormat getVideoFormat() {
		YUVFormat yuv = (YUVFormat) chosenVideoFormat;
		return new YUVFormat(yuv.getSize(), yuv.getMaxDataLength(), yuv.getDataType(), chosenFramerate, yuv.getYuvType(), yuv.getStrideY(), yuv.getStrideUV(), yuv.getOffsetY(), yuv.getOffsetU(), yuv.getOffsetV());
	}
	/**
	 * Same as getVideoFormat but from the dialog's uncommitted format and frame rate, for the live
	 * preview.
	 */
	public VideoFormat getCurrentVideoFormat() {
		YUVFormat yuv = (YUVFormat) currentVideoFormat;
		return new YUVFormat(yuv.getSize(), yuv.getMaxDataLength(), yuv.getDataType(), currentFramerate, yuv.getYuvType(), yuv.getStrideY(), yuv.getStrideUV(), yuv.getOffsetY(), yuv.getOffsetU(), yuv.getOffsetV());
	}
	/**
	 * The listener is removed while refilling, so removeAllItems and addItem don't trigger
	 * actionPerformed, which would close movies and reset the size. A format matches
	 * chosenVideoFormat only when formats is the committed array, so after switching device the
	 * selection falls back to 0. Before the combo exists, index 0 is used.
	 */
	private void newVideoSizes() throws VideoDeviceException {
		int currentIndex = 0;
		if (videoSizesCombo != null) {
			videoSizesCombo.removeActionListener(this);
			videoSizesCombo.removeAllItems();
			for (int i = 0; i < formats.length; i++) {
				VideoFormat vidFormat = (VideoFormat) formats[i];
				int w = (int) (vidFormat.getSize().getWidth());
				int h = (int) (vidFormat.getSize().getHeight());
				String str = vidFormat.getEncoding() + " " + w + " x " + h;
				videoSizesCombo.addItem(str);
				if (vidFormat == chosenVideoFormat)
					currentIndex = i;
			}
			videoSizesCombo.setSelectedIndex(currentIndex);
			videoSizesCombo.addActionListener(this);
		}
		setVideoSize(currentIndex);
	}
	/**
	 * Only the upper bound is checked; callers filter out the -1 of an empty combo.
	 */
	private void setVideoSize(int index) throws VideoDeviceException {
		if (index >= formats.length) {
			throw new VideoDeviceException("No such Video Format (size) number");
		}
		currentVideoFormat = (VideoFormat) formats[index];

	}
	/**
	 * Normal exposure enables device, format, frame rate and preview controls; long exposure
	 * enables the port fields, the amplifier radios and the format button. On Linux the device and
	 * size combos keep their state.
	 */
	private void setExposureEnabled() {

		if (!Utils.isLinux()) {
			devCombo.setEnabled(!currentLongExposure);
			videoSizesCombo.setEnabled(!currentLongExposure);
		}
		framerateCombo.setEnabled(!currentLongExposure);

		previewButton.setEnabled(!currentLongExposure);
		portsCombo.setEnabled(currentLongExposure);
		tPortInit.setEnabled(currentLongExposure);
		tExpStart.setEnabled(currentLongExposure);
		tAmpOnMask.setEnabled(currentLongExposure);
		tExpStop.setEnabled(currentLongExposure);
		cAmpOn.setEnabled(currentLongExposure);
		cAmpFlash.setEnabled(currentLongExposure);
		cAmpExposureOn.setEnabled(currentLongExposure);
		formatButton.setEnabled(currentLongExposure);
	}

	/*
	 * Action listener overriding.
	 */

	@Override
	public void itemStateChanged(ItemEvent e) {
		// While the device's source dialog is open, a click is undone by restoring both radios
		// from currentLongExposure.
		if (!(e.getSource() instanceof Checkbox))
			return;
		if (videoDevice.isSourceDialogShown()) {
			cNormal.setState(!currentLongExposure);
			cLongExposure.setState(currentLongExposure);
			return;
		}
		if (e.getSource() == cNormal) {
			if (cNormal.getState()) {
				currentLongExposure = false;
				setExposureEnabled();
			}
		} else if (e.getSource() == cLongExposure && cLongExposure.getState()) {
			showPreview(false);
			currentLongExposure = true;
			setExposureEnabled();
		}
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() instanceof JComboBox) {
				if (e.getSource() == videoSizesCombo) {
					// An empty combo reports -1, which would index outside formats.
					if (videoSizesCombo.getSelectedIndex() >= 0) {
						Movie.closeAll();	//close all movie files
						setVideoSize(videoSizesCombo.getSelectedIndex());
						// The live device is switched only while the preview runs and no source
						// dialog is open.
						if (preview && !videoDevice.isSourceDialogShown())
							videoDevice.setFormat(getCurrentVideoFormat());
					}
				} else if (e.getSource() == devCombo) {
					// Rebuilds the format list and the size combo; the new device starts at format
					// 0 unless its list is the committed one.
					setVideoDevice(devCombo.getSelectedIndex());
					newVideoSizes();

				} else if (e.getSource() == portsCombo) {
					currentPortIndex = portsCombo.getSelectedIndex();
				} else if (e.getSource() == framerateCombo) {
					Movie.closeAll();	//close all movie files
					currentFramerateIndex = framerateCombo.getSelectedIndex();
					// For example "25" becomes 25.0f, which getCurrentVideoFormat then puts into
					// the preview format.
					currentFramerate = Float.parseFloat((String) framerateCombo.getSelectedItem());

					if (preview && !videoDevice.isSourceDialogShown()) {
						try {
							videoDevice.setFormat(getCurrentVideoFormat());
							if (!Utils.isLinux())
								videoDevice.getImage(0); 
						} catch (Exception ex) {
							IJ.error(resBun.getString("Error")+": " + ex); 
						}
					}
				}
				return;
			} else if (e.getSource() instanceof JButton) {
				// Buttons are ignored while the device source dialog is open.
				if (videoDevice.isSourceDialogShown())
					return;

				if (e.getSource() == okButton) {
					try {
						// Negative or non-numeric entries show an error and return before anything
						// is committed, so the dialog stays open.
						int pi = Integer.parseInt(tPortInit.getText());
						int es = Integer.parseInt(tExpStart.getText());
						int ao = Integer.parseInt(tAmpOnMask.getText());
						int ep = Integer.parseInt(tExpStop.getText());
						if (pi < 0 || es < 0 || ao < 0 || ep < 0) {
							IJ.error(resBun.getString("ErrPortInitExpStartStop1")); 
							return;
						}
						portInit = pi;	//these are integer values now.
						expStart = es;
						ampOnMask = ao;
						expStop = ep;
						currentFramerateIndex = framerateCombo.getSelectedIndex();
						currentFramerate = Float.parseFloat((String) framerateCombo.getSelectedItem());
					} catch (NumberFormatException exc) {
						IJ.error(resBun.getString("ErrPortInitExpStartStop2")); 
						return;
					}
					ampOn = cAmpOn.getState();
					ampFlash = cAmpFlash.getState();
					ampExposureOn = cAmpExposureOn.getState();
					// Commits every current value so that the public getters return it.
					chosenCaptureDeviceInfo = currentCaptureDeviceInfo;
					chosenVideoFormat = currentVideoFormat;
					chosenFormats = formats;
					longExposure = currentLongExposure;
					portIndex = currentPortIndex;

					chosenFramerateIndex = currentFramerateIndex;
					chosenFramerate = currentFramerate;
					answer = true;
					changed = true;
					// If this throws, the outer catch reports the error, close() is skipped and
					// the dialog stays open with the new values already committed.
					controlPortInit();
					close();
				} else if (e.getSource() == cancelButton) {
					answer = false;
					close();
				} else if (e.getSource() == advancedButton) {
					Movie.closeAll();
					// In normal exposure the preview is started and given 500 ms before the source
					// dialog opens.
					if (!currentLongExposure) {
						showPreview(true);
						Thread.sleep(500);
					}
					videoDevice.showSource();	//show devices
				} else if (e.getSource() == previewButton) {
					Movie.closeAll();
					showPreview(!preview);
				} else if (e.getSource() == formatButton) {
					Movie.closeAll();
					// The device is closed and given 300 ms before the format dialog opens.
					getInstance().getVideoDevice().close();
					Thread.sleep(300);
					cameraAdvancedSettings.displayCameraFormat();
				}
			}
		} catch (Exception ex) {
			IJ.error(resBun.getString("Error") + ": " + ex);
		}
	}
	public CameraAdvancedSettings getAdvancedSettings() {
		return cameraAdvancedSettings;
	}

	/*
	 * Closing methods.
	 */

	private void close() {
		
		try {
			if (videoDevice.isSourceDialogShown())
				return;
			videoDevice.showPreview(false);
			if (!longExposure) {
				try {
					videoDevice.setFormat(getVideoFormat());
				} catch (VideoDeviceException ex) {
				}
			}
		} catch (Exception exc) {
			IJ.error(resBun.getString("Error") + ": Close: " + exc); 
		}
		// Also clears the preview flag, so the next dialog starts with the preview off.
		if (dialog != null)
			dialog.dispose();
		dialog = null;
		preview = false;
	}
	/**
	 * Starting the preview fetches the data source and applies the uncommitted format; outside
	 * Linux it also grabs one frame. The flag and button text are updated even when an error was
	 * reported.
	 */
	private void showPreview(boolean doit) {
		try {
			if (doit) {
				videoDevice.getDataSource();
				videoDevice.setFormat(getCurrentVideoFormat());
				if (!Utils.isLinux())
					videoDevice.getImage(0); 
			}
			videoDevice.showPreview(doit);
		} catch (Exception e) {
			IJ.error(resBun.getString("Error") + ": Preview: " + e); 
		}
		preview = doit;
		if (preview)
			previewButton.setText(resBun.getString("HidePreview")); 
		else
			previewButton.setText(resBun.getString("ShowPreview")); 
	}

	/*
	 * Control port initialization.
	 */

	public void controlPortInit() throws VideoDeviceException {
		// Skips the write in normal exposure until the port has once been used. After that it
		// writes getPortInit on each OK, which in normal exposure includes the amplifier bits: 15
		// with the defaults.
		if (!longExposure && !lptUsed)
			return;
		try {
			cameraAdvancedSettings.portOut(portIndex, getPortInit());
			lptUsed = true;
		} catch (Exception e) {
			throw new VideoDeviceException("Unable to initialize LPT port: " + e); 
		}
	}

	/**
	 * Bitwise OR; for example 0 | 4 = 4.
	 */
	private int setBBitsInA(int a, int b) {
		return a | b;
	}
	/**
	 * XOR with all ones yields the complement of b, so for example 15 & ~4 = 11.
	 */
	private int clearBBitsInA(int a, int b) {
		return a & (0xFFFFFFFF ^ b);
	}
}
