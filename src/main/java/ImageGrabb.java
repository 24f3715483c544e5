/*
 * Builds a window for recording a timed series of camera images and runs the capture loop on a
 * background thread. A record click copies and checks every form field in getProperties, then
 * starts run(). The loop optionally waits for a start time, then repeatedly captures an exposure
 * (getImage), shows or hides it (previewImage) and optionally writes it to disk (saveImage). It
 * stops after a set number of images, after an end time, or when the stop flag is raised. The GUI
 * thread and the worker share the parsed settings, the volatile stop flag and the file counter,
 * which is shown in a read-only field.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.ImageWindow;
import ij.io.FileSaver;
import ij.plugin.RB_FITS_Writer;
import ij.process.ImageConverter;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.Player;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/*
 * ImageGrabb is a GUI for recording a series of images
 * with exposure time, interval and number of images.
 * Stop Button stops thread.
 */

public class ImageGrabb extends JFrame implements ActionListener, ItemListener, Runnable {

	/**
	 * Single window instance; it is assigned at the end of the private constructor and reused by
	 * view().
	 */
	private static ImageGrabb instance = null;
	private JButton bRecord;
	private JButton bStop;
	private JButton bFolder;
	private JButton bClose;
	private JButton bFitsHeader;
	private JTextField tExpTime;
	private JTextField tInterval;
	private JTextField tNumOfImg;
	private JTextField tFrom;
	private JTextField tTo;
	private JTextField tNextImg; // next image number
	private JTextField tRa;
	private JTextField tDec;
	private JTextField tXSize;
	private JTextField tYSize;
	private JTextField tLens;
	private JTextField tDir; // directory
	private JTextField tFile; // filename
	private JTextField tStartDigitsFormat;
	private Checkbox cNow;
	private Checkbox cFrom;
	private Checkbox cFromTo;
	private Checkbox cFits;
	private Checkbox cBmp;
	private Checkbox cJpeg;
	private JCheckBox cPreview;
	private JCheckBox cFixedCam;
	private JCheckBox cSaveSeries;
	private JFileChooser fileChooser;
	
	/**
	 * Number used for the next saved file; it is reset in getProperties and incremented once per
	 * captured image.
	 */
	private int fileNumber;
	private float fExpTime;
	private float fInterval;
	private float fRa;
	private float fDec;
	private float fXSize;
	private float fYSize;
	private float fLens;
	private int iNumOfImg;
	private int iNumOfDigits; // number of digits in image file names, taken from tStartDigitsFormat
	
	private String sDuration; // "Now", "From" or "FromTo"
	private String sFrom;
	private String sTo;
	private String sFileType;
	private String sDir;
	private String sFile;
	private String sStartDigitsFormat;
	private boolean bPreview;
	private boolean bSaveSeries;
	private Date dFrom;
	private Date dTo;

	private Thread runningThread;
	/**
	 * Set by the stop button and checked by the loop in run() once per iteration; volatile so the
	 * worker thread sees the GUI thread's write.
	 */
	private volatile boolean bStopThread;

	/**
	 * Reused across captures: imgPlus holds the displayed or saved image, and imgPlusToGrey8 is
	 * the scratch image for FITS grey conversion.
	 */
	private ImagePlus imgPlus;
	private Image image;
	private ImagePlus imgPlusToGrey8;
	private ResourceBundle resBun = Utils.getResourceBundle();
	
	/**
	 * Creates the window on first use; later calls show the same hidden instance again, with its
	 * field values kept.
	 */
	public static void view() {
		if (instance == null) new ImageGrabb();
        		instance.setVisible(true);
	}

	/**
	 * Builds a two-column layout: capture settings and controls on the left, save options on the
	 * right. All save controls start disabled until the save-series box is ticked.
	 */
	private ImageGrabb () {

		setTitle(resBun.getString("ImageGrabbTitle"));

		// init file chooser
		fileChooser = new JFileChooser();
		// Only folders can be picked, because the file name prefix and number come from separate
		// fields.
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fileNumber = 1;
			
		imgPlus = null;
		image = null;
		imgPlusToGrey8 = null;
				
		// set up layout for frame, subframe, subsubframe
		Container contentPane = getContentPane();
		// One row, two columns, 10 px gaps; the left and right subframes each stack their rows
		// vertically.
		contentPane.setLayout(new GridLayout(1,2,10,10));
		
		// record (left)
		JPanel subframe1 = new JPanel();
		subframe1.setLayout(new BoxLayout(subframe1, BoxLayout.Y_AXIS));

		// settings (right)
		JPanel subframe2 = new JPanel();
		subframe2.setLayout(new BoxLayout(subframe2, BoxLayout.Y_AXIS));
		
		subframe1.add(Box.createGlue());
		
		// gui for exposure time, interval, number of images ------------------------------------------------------------------------
		
		JPanel subsubframe = new JPanel();
		subsubframe.setLayout(new GridLayout(3,2,5,5));
		
		subsubframe.add(new JLabel(" "+resBun.getString("ExposureTime")+" [s]"));
		tExpTime = new JTextField(7);
		tExpTime.setText("1.0");
		subsubframe.add(tExpTime);

		subsubframe.add(new JLabel(" "+resBun.getString("Interval")+" [s]"));
		tInterval = new JTextField(7);
		tInterval.setText("0.0");
		subsubframe.add(tInterval);

		subsubframe.add(new JLabel(" "+resBun.getString("NumberOfImages")));
		tNumOfImg = new JTextField(7);
		tNumOfImg.setText("1");
		subsubframe.add(tNumOfImg);
		
		subframe1.add(subsubframe);
		
		// gui for Now, From, From To selection ------------------------------------------------------------------------

		subframe1.add(Box.createGlue());
		
		subsubframe = new JPanel();
		subsubframe.setLayout(new FlowLayout());
			
		CheckboxGroup group2 = new CheckboxGroup();
		cNow = new Checkbox(resBun.getString("Now"), group2, true);
		cFrom = new Checkbox(resBun.getString("From"), group2, false);
		cFromTo = new Checkbox(resBun.getString("FromTo"), group2, false);
		cNow.addItemListener(this);
		cFrom.addItemListener(this);
		cFromTo.addItemListener(this);
		
		subsubframe.add(cNow);
		subsubframe.add(cFrom);
		subsubframe.add(cFromTo);
		
		subframe1.add(subsubframe);
				
		// gui for settings from, to  ------------------------------------------------------------------------

		subsubframe = new JPanel();
		subsubframe.setLayout(new FlowLayout());
		
		subsubframe.add(new JLabel(resBun.getString("From")));
		tFrom = new JTextField(7);
		tFrom.setText(DateIso.getNowUTIso8601());
		tFrom.setEnabled(false); // init "Now"=on => disabled

		subsubframe.add(tFrom);
		subsubframe.add(new JLabel(resBun.getString("To")));
		tTo = new JTextField(7);
		tTo.setText(DateIso.getNowUTIso8601());
		tTo.setEnabled(false); // init "Now"=on => disabled
		subsubframe.add(tTo);
		subsubframe.add(new JLabel("UT"));
		
		subframe1.add(subsubframe);
		
		// gui for preview and record buttons ------------------------------------------------------------------------

		subframe1.add(Box.createGlue());
		
		subsubframe = new JPanel();
		subsubframe.setLayout(new FlowLayout());
			
		cPreview = new JCheckBox(resBun.getString("Preview"), false);
		cPreview.addItemListener(this);
		subsubframe.add(cPreview);
		
		bRecord = new JButton(resBun.getString("Record"));
		bRecord.addActionListener(this);
		subsubframe.add(bRecord);
		
		bStop = new JButton(resBun.getString("StopButton"));
		bStop.setEnabled(false);
		bStop.addActionListener(this);
		subsubframe.add(bStop);
		
		subframe1.add(subsubframe);

		// gui for next image number ------------------------------------------------------------------------

		subframe1.add(Box.createGlue());
		
		subsubframe = new JPanel();
		subsubframe.setLayout(new FlowLayout());
		
		subsubframe.add(new JLabel(resBun.getString("NextImage") + ": "));
		tNextImg = new JTextField(7);
		tNextImg.setText(""+fileNumber);
		tNextImg.setEditable(false); // display only
		subsubframe.add(tNextImg);
		
		subframe1.add(subsubframe);

		subframe1.add(Box.createGlue());
		
		//-------------------------------------------------------------------------------------------------------
		// subframe 2
		//-------------------------------------------------------------------------------------------------------

 		subframe2.add(Box.createGlue());
		
		// gui for saving the series ------------------------------------------------------------------------

 		cSaveSeries = new JCheckBox(resBun.getString("SaveSeriesTo"), false);
		cSaveSeries.addItemListener(this);
		subframe2.add(cSaveSeries);		
		
		// gui for file type selection ------------------------------------------------------------------------

		subsubframe = new JPanel();
		subsubframe.setLayout(new FlowLayout());
				
		CheckboxGroup group1 = new CheckboxGroup();
		cFits = new Checkbox("Fits", group1, true);
		cBmp = new Checkbox("BMP", group1, false);
		cJpeg = new Checkbox("JPEG", group1, false);
		// Disabled until "save series" is ticked; itemStateChanged switches these together with
		// the folder, file and digits fields.
		cFits.setEnabled(false);
		cBmp.setEnabled(false);
		cJpeg.setEnabled(false);
		cFits.addItemListener(this);
		cBmp.addItemListener(this);
		cJpeg.addItemListener(this);
		
		subsubframe.add(cFits);
		subsubframe.add(cBmp);
		subsubframe.add(cJpeg);
		
		subframe2.add(subsubframe);
				
		// gui for fits header  ------------------------------------------------------------------------
	
		subframe2.add(Box.createGlue());
		
		subsubframe = new JPanel();
		subsubframe.setLayout(new FlowLayout());
		
		bFitsHeader = new JButton(resBun.getString("FitsHeader"));
		bFitsHeader.setEnabled(false);
		bFitsHeader.addActionListener(this);
		subsubframe.add(bFitsHeader);
		
		subframe2.add(subsubframe);
		
		// gui for folder browser ------------------------------------------------------------------------

		subframe2.add(Box.createGlue());
		
		// panel for folder
		subsubframe = new JPanel();
		subsubframe.setLayout(new FlowLayout());
		
		tDir = new JTextField(7);
		// Starts as the chooser's default directory; the folder button overwrites it with the
		// chosen path.
		tDir.setText(fileChooser.getCurrentDirectory().getPath());
		tDir.setEnabled(false);
		subsubframe.add(tDir);
		
		bFolder = new JButton(resBun.getString("Folder"));
		bFolder.setEnabled(false);
		bFolder.addActionListener(this);
		subsubframe.add(bFolder);
				
		tFile = new JTextField(7);
		tFile.setText("file");
		tFile.setEnabled(false);
		subsubframe.add(tFile);

		subframe2.add(subsubframe);
		
		// gui for starting digits format  ------------------------------------------------------------------------

		subframe2.add(Box.createGlue());
		
		subsubframe = new JPanel();
		subsubframe.setLayout(new FlowLayout());
		
		subsubframe.add(new JLabel(" " + resBun.getString("StartDigitsFormat")));
		tStartDigitsFormat = new JTextField(7);
		tStartDigitsFormat.setText("0001");
		tStartDigitsFormat.setEnabled(false);
		subsubframe.add(tStartDigitsFormat);
		
		subframe2.add(subsubframe);
		
		// gui for close button ------------------------------------------------------------------------
		
		subframe2.add(Box.createGlue());
		
		subsubframe = new JPanel();
		subsubframe.setLayout(new FlowLayout());
		
		bClose = new JButton(resBun.getString("CloseButton"));
		bClose.addActionListener(this);
		subsubframe.add(bClose);
		
		subframe2.add(subsubframe);
		
		subframe2.add(Box.createGlue());

		
		//-------------------------------------------------------------------------------------------------------
		// add subframes and resize
		//-------------------------------------------------------------------------------------------------------

		contentPane.add(subframe1);
		contentPane.add(subframe2);
				
		pack();
			
		// Assigned last, so view() only holds a reference to a fully built window.
		instance = this;
		
	}
	
	// ------------------------------------------------------------------
		
public void actionPerformed(ActionEvent ev) {
			
	if (ev.getSource() instanceof JButton) {
		
		// record button
		if (ev.getSource() == this.bRecord) {				
			
			// Cleared before the thread starts; a stop flag left over from an earlier run would
			// otherwise end the new loop at once.
			bStopThread = false;
			// Record stays disabled until record() fails validation or run() reaches its finally
			// block, so only one capture thread runs at a time.
			bRecord.setEnabled(false);
			bStop.setEnabled(true);
			record();
			
			// stop button
		} else if (ev.getSource() == this.bStop) {
			bStopThread = true;
			if (runningThread != null) {
				// The flag alone is seen only at the next loop check; the interrupt wakes a
				// waiting thread so it ends through InterruptedException.
				try { runningThread.interrupt(); } // interrupt sleep periods
				catch (java.lang.SecurityException e) { IJ.error(resBun.getString("Error") + ": " + e); }
			}
			
			// folder button
		} else if (ev.getSource() == this.bFolder) {
												
			int returnVal = fileChooser.showOpenDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				String filename = fileChooser.getSelectedFile().getPath();
				tDir.setText(filename);
			}
			
			// close button
		} else if (ev.getSource() == this.bClose) {		
			
			// The window is hidden rather than disposed, so view() can show it again with its
			// settings intact.
			instance.setVisible(false);
			
			// fits header button
		} else if (ev.getSource() == this.bFitsHeader) {
			
			FitsHeader.show();
		}
		
	}
}
	
	// ------------------------------------------------------------------

public void itemStateChanged(ItemEvent ev) {
		
	if (ev.getSource() instanceof JCheckBox) {
			
		// Enables or disables every save-related control at once, to match the box's new state.
		if (ev.getSource() == cSaveSeries) {
				
			if (cSaveSeries.isSelected()) {					
				cFits.setEnabled(true);
				cBmp.setEnabled(true);
				cJpeg.setEnabled(true);
				bFitsHeader.setEnabled(true);
				tDir.setEnabled(true);
				bFolder.setEnabled(true);
				tFile.setEnabled(true);
				tStartDigitsFormat.setEnabled(true);
			}
			else {
				cFits.setEnabled(false);
				cBmp.setEnabled(false);
				cJpeg.setEnabled(false);
				bFitsHeader.setEnabled(false);
				tDir.setEnabled(false);
				bFolder.setEnabled(false);
				tFile.setEnabled(false);
				tStartDigitsFormat.setEnabled(false);
			}
		}
		
	} else if (ev.getSource() instanceof Checkbox) {
		if (ev.getSource() == cNow) {
			if (cNow.getState()) {
				// Choosing "Now" resets the start field to the current UTC time and locks both
				// time fields.
				tFrom.setText(DateIso.getNowUTIso8601());
				tFrom.setEnabled(false);
				tTo.setEnabled(false);
				tNumOfImg.setEnabled(true);
			}
		} else if (ev.getSource() == cFrom) {
			if (cFrom.getState()) {
				tFrom.setEnabled(true);
				tTo.setEnabled(false);
				tNumOfImg.setEnabled(true);
			}
		} else if (ev.getSource() == cFromTo) {
			if (cFromTo.getState()) {
				tFrom.setEnabled(true);
				tTo.setEnabled(true);
				// In From-To mode the image count is derived from the time window, so the count
				// field is locked.
				tNumOfImg.setEnabled(false);
			}
			
		} // from_to
		
		} // Checkbox
	
	} // itemStateChanged
	


	// ---------------------------------------------------------------------------------------

	/**set global variables from GUI
	 * return false if error
	*/
	private boolean getProperties() {
		
		// Reset before validation; with saving on, it is replaced by the start number from the
		// digits field.
		fileNumber = 1;

		try {
			// A zero or negative exposure is rejected; the interval may be 0, which means no pause
			// and no beep between images.
			fExpTime = Float.parseFloat(tExpTime.getText());
			if (fExpTime <= 0) 	{ IJ.error(resBun.getString("ErrorExpTime")); return false; }
		
			fInterval = Float.parseFloat(tInterval.getText());
			if (fInterval < 0) { IJ.error(resBun.getString("ErrorInterval")); return false; }

			iNumOfImg = Integer.parseInt(tNumOfImg.getText());
			if (iNumOfImg <= 0) { IJ.error(resBun.getString("ErrorNumberOfImages")); return false; }

			// duration and timer stuff
			if (cNow.getState()) sDuration = "Now";
			else if (cFrom.getState()) sDuration = "From";
			else sDuration = "FromTo";
			sFrom = tFrom.getText();
			sTo = tTo.getText();
			// Both time fields are parsed in every mode, so text that cannot be parsed makes
			// validation fail even when "Now" is selected.
			dFrom = DateIso.iso8601ToDate(sFrom);
			dTo = DateIso.iso8601ToDate(sTo);
			
			bPreview = cPreview.isSelected();
			bSaveSeries = cSaveSeries.isSelected();
			
	        if (cFits.getState()) sFileType = "Fits";
			else if (cBmp.getState()) sFileType = "Bmp"; 
			else sFileType = "Jpeg"; 
			
			sDir = tDir.getText();
			sFile = tFile.getText();
			
			// how much digits in filename
			if (bSaveSeries) { 
				sStartDigitsFormat = tStartDigitsFormat.getText();
				// Only one or more decimal digits are accepted, so signs, spaces and an empty
				// field are rejected here.
				if (!sStartDigitsFormat.matches("\\d+")) {
					IJ.error(resBun.getString("ErrorStartDigitsFormat1"));
					return false;
				}
				// The digit string sets both the start number and the pad width; e.g. "0001" gives
				// fileNumber 1 and 4 digits, so files end in 0001, 0002 and so on.
				fileNumber = Integer.parseInt(sStartDigitsFormat);
				iNumOfDigits = sStartDigitsFormat.length();
				
				// check digits overflow
				int lastNumber = iNumOfImg+fileNumber;
				// Estimates the largest counter value the run will reach; e.g. 10 images from 1
				// gives 11, which fits in 4 digits, but with start "1" it needs 2 and triggers the
				// warning.
				if (sDuration.equals("FromTo")) { // ignore iNumOfImg setting
					double periodInSeconds = fExpTime+fInterval;
					long durationInMilliseconds = dFrom.getTime();
					// Counts from the later of now and the From time; e.g. a 60 s window with 1 s
					// exposure and 1 s interval gives 60/2 = 30, plus start 1 plus 1, so 32.
					if (DateIso.getNowDate().getTime() > durationInMilliseconds) durationInMilliseconds = DateIso.getNowDate().getTime(); // start time already passed => start now
					durationInMilliseconds = dTo.getTime() - durationInMilliseconds; //  get duration
					double durationInSeconds = (durationInMilliseconds / 1000d);
					lastNumber = (int)(durationInSeconds / periodInSeconds) + fileNumber + 1;
					// An end time already passed gives 0, whose one digit never exceeds the width,
					// so no warning is shown.
					if (durationInSeconds < 0) lastNumber = 0;
				}
				// Cancel aborts recording; OK continues, but getStringNumber will later throw once
				// a number outgrows the width.
				String s = Integer.toString(lastNumber);
				if (s.length() > iNumOfDigits) {
					if (!IJ.showMessageWithCancel(resBun.getString("Warning"), 
							resBun.getString("ErrorStartDigitsFormat2")+"\n"+resBun.getString("NeedsMinimum")+": "+s.length()+" "+resBun.getString("Digits")+".\n"+"\n"+resBun.getString("DoContinue")))
							return false;
				}
			} //if (bSaveSeries)
 			
 			// Shows the start number, padded when saving, before the thread begins.
 			updateNextImgNumber();
			
		} catch (NumberFormatException e) { IJ.error(resBun.getString("Error")+": "+e); return false; 
		} catch (ParseException e) { IJ.error(resBun.getString("Error")+": "+e); return false; }
			
		return true;
		
	} // getProperties()

	// ---------------------------------------------------------------------------------------

	private void record() {
		
		// Starts a worker only after validation succeeds; otherwise the buttons return to their
		// idle state.
		if (getProperties()) {				
			runningThread = new Thread(this);
			runningThread.start();
		} else {
			bRecord.setEnabled(true);
			bStop.setEnabled(false);
		}
		
	} // record()

	// ---------------------------------------------------------------------------------------
		
	/*thread
	*/
	public void run() {
		
		int numOfImgRecorded = 0;
		// Truncated to whole milliseconds, so intervals under 1 ms act as 0: no pause and no beep.
		int iIntervalInMillis = (int) (fInterval*1000); // in milliseconds
        
		try 
		{
			// wait for dFrom if enabled
			if ( (sDuration.equals("From") || sDuration.equals("FromTo")) ) {
				
				// wait for start time if enabled
				if (DateIso.getNowDate().before(dFrom)) {
					// Sleeps until the From time; a stop request during this wait interrupts the
					// sleep and ends the thread with no image taken.
					long sleepDurationInMilliseconds = dFrom.getTime() - DateIso.getNowDate().getTime();
					if (sleepDurationInMilliseconds > 0) {
						System.out.println("Sleep "+(sleepDurationInMilliseconds/1000)+" s...");
						Thread.sleep(sleepDurationInMilliseconds);
					}
				}
			}
				
			// The flag is tested only here, so a capture or save already under way finishes before
			// a stop takes effect.
			while (!bStopThread)
			{			
				// The sound plays only when there is a pause between images.
				if (iIntervalInMillis > 0) beep();
 					
				// snap photo, retrieve image from camera, preview, save
				this.getImage();
				this.previewImage();
				this.saveImage();
				
				fileNumber++;
				numOfImgRecorded++;
					
				updateNextImgNumber();
							
				
				// cFromTo or numOfImg?
				if (sDuration.equals("FromTo")) {
					// end thread if time is up
					if (DateIso.getNowDate().after(dTo)) {
						// The end time is checked after each capture, so From-To mode always
						// records at least one image, even when started after dTo.
						return;
					}
				} else {
					// end thread if numOfImgRecorded is up
					if (numOfImgRecorded >= iNumOfImg) {
						// Count mode ends after exactly iNumOfImg images unless stopped earlier.
						return;
					}
				}
				
				// The pause comes after the end checks, so no wait follows the final image.
				if (iIntervalInMillis > 0) Thread.sleep(iIntervalInMillis);
			
			} // while (!bStopThread)
	
		} // try
		catch (InterruptedException e) { // catch errors in thread.sleep
		} catch (VideoDeviceException e) { IJ.error(resBun.getString("Error")+": "+e);
		} catch (Exception e) { IJ.error(resBun.getString("Error")+": "+e);
		} finally {
			// Runs on every exit (normal end, stop, or error) so that a new recording can be
			// started.
			bRecord.setEnabled(true);
			bStop.setEnabled(false);
		}
		
		
	} // run()
		
	// ---------------------------------------------------------------------------------------

	/*Preview image
	*/
	private void previewImage() {
						
		if (imgPlus != null) {
				
			// preview
			if (bPreview) {
				
				// A window the user has closed is replaced by a new ImageWindow before show().
				if (imgPlus.getWindow() != null ) {
					// reopen the window if the user has closed it
					if (imgPlus.getWindow().isClosed()) imgPlus.setWindow(new ImageWindow(imgPlus));
				}
				
				imgPlus.show();
		
			} else {
				// With preview off, any open window for the image is hidden, but capture and
				// saving go on.
				imgPlus.hide();
			}
			
		} // imgPlus not null
		
	} // previewImage

	// ---------------------------------------------------------------------------------------
	
	/*Save image
	*/
	private void saveImage() throws NumberFormatException, IOException {

		if (imgPlus != null) {
			
			// save
			if (bSaveSeries) {
				// The name is the folder, the separator, the prefix and the padded number; e.g.
				// "/data", "file", 7 with 4 digits gives /data/file0007 plus the extension.
				String outputFile = sDir+File.separator+sFile+getStringNumber(fileNumber, iNumOfDigits);
				
				if (sFileType.equals("Fits")) {
					outputFile += ".fit";

					// The file is written first, then the keywords are added to the saved file;
					// DATE-OBS is the time of saving, not of capture.
					new FileSaver(imgPlus).saveAsFits(outputFile);
					
					// add keywords to fits file header:
					RB_FITS_Writer.addKeyword("DATE-OBS", DateIso.getNowUTIso8601(), outputFile);
					RB_FITS_Writer.addKeyword("EXPOSURE", Float.toString(fExpTime), outputFile);
					// further keywords from fits header dialog
					Enumeration enumeration = FitsHeader.getKeys();
					while (enumeration.hasMoreElements()) {
						String key = (String) enumeration.nextElement();
						RB_FITS_Writer.addKeyword(key, FitsHeader.getValue(key), outputFile);
					}
					// version
					RB_FITS_Writer.addKeyword("RELEASE", "Webcam plugin v 0.319", outputFile);

				} else if (sFileType.equals("Bmp")) {
					outputFile += ".bmp";
					new FileSaver(imgPlus).saveAsBmp(outputFile);
				} else { 
					outputFile += ".jpg";
					new FileSaver(imgPlus).saveAsJpeg(outputFile);
				}
			} //if (bSaveSeries)

				
		} // imgPlus not null
		
	} // saveImage
	

	// ---------------------------------------------------------------------------------------

	/*Update next image number (show on screen)
	 */
	private void updateNextImgNumber()  throws NumberFormatException {

		// Unpadded when not saving; when saving, a number wider than iNumOfDigits makes
		// getStringNumber throw, which ends run() with an error.
		String s = Integer.toString(fileNumber);
		
		if (bSaveSeries)
			s = getStringNumber(fileNumber, iNumOfDigits); 
		
		tNextImg.setText(s);

	} // updateNextImgNumber()

	
	// ---------------------------------------------------------------------------------------

	/*return imgPlus
	 * 
	 */
	private ImagePlus getImage() throws VideoDeviceException, InterruptedException {

		// Blocks for the camera exposure of fExpTime seconds and returns an AWT image.
		image = CameraSettings.getInstance().getVideoDevice().getImage(fExpTime);

		// FITS images are converted to 8-bit grey before saving
		if (bSaveSeries && sFileType.equals("Fits")) {

			try { 
				// The grey conversion uses a separate ImagePlus kept between captures; the
				// converted image then replaces the raw one for display and saving.
				if (imgPlusToGrey8 == null) imgPlusToGrey8 = new ImagePlus("FITS", image);
				else imgPlusToGrey8.setImage(new ImagePlus("", image)); // setImage(Image) keeps the old 8-bit pixels
				
				ImageConverter ic = new ImageConverter(imgPlusToGrey8);
				ic.convertToGray8();
				image = imgPlusToGrey8.getImage();
				
			} catch (Exception e) {
				// Any conversion failure is turned into a VideoDeviceException, so run() reports
				// it and stops.
				throw new VideoDeviceException("Error: "+e);
			}
		}

		// The first capture creates imgPlus with a title; later captures reuse it, so its preview
		// window stays the same.
		if (imgPlus == null) imgPlus = new ImagePlus(resBun.getString("CCDCameraImageTitle"), image);
		else imgPlus.setImage(new ImagePlus("", image)); // setImage(Image) keeps the old 8-bit pixels

  		return imgPlus;

	} // getImage()

	// ---------------------------------------------------------------------------------------

	/** Returns the given number as a string, with leading zeros.
	 * @throws NumberFormatException if the number has more digits than numOfDigits
	 */
	private String getStringNumber(int number, int numOfDigits) throws NumberFormatException {

		String s = new String();
		String snumber = Integer.toString(number);

		int digits = snumber.length();
		// Padding never truncates: a number longer than the width is rejected instead.
		if (digits>numOfDigits)
		    throw new NumberFormatException(resBun.getString("FileNumberToLong"));

		digits = numOfDigits-digits;
		// Adds width minus length zeros on the left; e.g. 7 with width 4 becomes "0007", and 12345
		// with width 4 throws.
		for (int i=0; i<digits; i++) s += "0";

		return s+snumber;
	} // getStringNumber

	// ---------------------------------------------------------------------------------------


	/**Plays the start sound.
	 */
	private void beep() {
		
		try {
		    // A relative file URL, resolved against the program's working directory.
		    Player pl = Manager.createPlayer(new URL("file:plugins/Webcam/start.wav"));
		    if (pl != null) {
		        // Each beep creates a new player, and the listener closes it when playback ends or
		        // fails.
		        pl.addControllerListener(new ControllerListener() {
		            public void controllerUpdate(ControllerEvent e) {	// free the player when the sound is over or failed
		                if (e instanceof EndOfMediaEvent || e instanceof ControllerErrorEvent)
		                    e.getSourceController().close();
		            }
		        });
		        pl.start();
		    }
		} catch (Exception e) {
			// Sound errors are only printed, so a missing sound file never interrupts recording.
			System.out.println("Error [beeep]: "+e);
		}

	}
}
