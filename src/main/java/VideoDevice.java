import ij.IJ;
import ij.ImagePlus;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoDataSourceException;
import javax.media.NoProcessorException;
import javax.media.NotRealizedError;
import javax.media.Processor;
import javax.media.ProcessorModel;
import javax.media.RealizeCompleteEvent;
import javax.media.control.DirectAviRecorderControl;
import javax.media.control.FormatControl;
import javax.media.control.MonitorControl;
import javax.media.control.VideoSourceControl;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.DataSource;
import javax.media.protocol.FileTypeDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;
import javax.media.util.BufferToImage;

/**
 * Provide high-level access to video capture device interface.
 */
public class VideoDevice implements ControllerListener {
    /** Object to enforce synchronization. */
    private Object stateLock = new Object();
    /** Stream frames are read from. */
    private PushBufferStream camStream;
    private BufferToImage converter;

    private Processor imageProcessor = null;

    private DataSource formattedSource = null;

    private PushBufferDataSource source = null;

    private PushBufferStream[] streams = null;

    private ResourceBundle resBun;

    MonitorControl          monitorControl = null;
    VideoSourceControl   videoSourceControl = null;
    DirectAviRecorderControl   aviControl   = null;

    private volatile boolean preview = false;

    private Processor movieProcessor = null;
    private DataSink movieDataSink = null;
    private DataSource movieDataSource = null;

    /**
     * Construct class. <br>
     * Search for video capture devices.
     * @throws VideoDeviceException if no video devices detected
     */
    public VideoDevice() throws VideoDeviceException {
        resBun = Utils.getResourceBundle();
        vectorVideoDevices = detectVideoDevices();
    }

    /**
     * Print names of detected video capture devices.
     */
    public void printVideoDevices() {
        int size = vectorVideoDevices.size();
        for ( int idx = 0; idx < size; idx++ ) {
            CaptureDeviceInfo cdi = (CaptureDeviceInfo)vectorVideoDevices.elementAt(idx);
            System.out.println("Device: " + cdi.getName());
        }
    }

    /**
     * Return detected video capture devices.
     * @return a vector of CaptureDeviceInfo objects
     */
    public Vector getDevices() {
        return vectorVideoDevices;
    }

    // Properties
    /** Holds detected video devices.*/
    private Vector vectorVideoDevices;

    /**
     * Search for existing video capture devices in the system.<br>
     * Return a vector of CaptureDeviceInfo objects of any detected video capture device.
     * @return a vector of CaptureDeviceInfo objects
     * @throws VideoDeviceException if no video capture device is found
     */
    private Vector detectVideoDevices() throws VideoDeviceException {
        // A null format lists every registered capture device. The loop keeps those offering at
        // least one VideoFormat.
        Vector allDevices = CaptureDeviceManager.getDeviceList(null);
        Vector resultArray = new Vector();
        int sizeAllDev;
        Format[] allFormats;

        if ( allDevices != null  ) {
            if ( allDevices.size() > 0 ) {
                sizeAllDev = allDevices.size();
                for ( int idxDev = 0; idxDev < sizeAllDev; idxDev++ ) {
                    CaptureDeviceInfo checkDevice = (CaptureDeviceInfo)allDevices.elementAt(idxDev);
                    allFormats = checkDevice.getFormats();
                    for ( int idxFormat = 0; idxFormat < allFormats.length; idxFormat++ ) {
                        if ( allFormats[idxFormat] instanceof VideoFormat ) { // Requested device
                            resultArray.addElement(checkDevice);
                            // The break adds a device only once, even if it offers several video
                            // formats.
                            break;
                        }
                    }
                }
            }
        }

        // A null or empty list also ends here, so a constructed VideoDevice always holds at least
        // one device.
        if ( resultArray.size() <= 0 )
            throw new VideoDeviceException(resBun.getString("NoVideoDevDet"));

        return resultArray;
    }


    /**
     * Return initialized movie DataSource.<br>
     * Wraps the device DataSource initialized from the supplied camera settings.
     * @return initialized DataSource
     * @throws VideoDeviceException if initialization failed
     */
    private DataSource initMovieDataSource(CameraSettings cs) throws VideoDeviceException {
        if ( movieDataSource == null) {
            // The wrapper is built once around the shared capture source and reused until close()
            // resets it.
            movieDataSource = new MonitorCDS(initDataSource(cs));
            if ( movieDataSource == null ) {
                close();
                throw new VideoDeviceException("Movie: "+resBun.getString("CantCreateDataSrc"));
            }
        }
        return movieDataSource;
    }

    public MonitorControl getMovieMonitorControl() throws VideoDeviceException {
        initMovieDataSource(CameraSettings.getInstance());
        // The movie source is initialized first so that the MonitorStream control can be looked up
        // on it.
        return (MonitorControl)movieDataSource.getControl("MonitorStream");
    }

    public DataSource getDataSource() throws VideoDeviceException {
        if ( formattedSource == null)
            initDataSource(CameraSettings.getInstance());
        return formattedSource;
    }

    /**
     * Return initialized DataSource.<br>
     * Initializes DataSource from the CaptureDeviceInfo of the supplied settings,
     * collects its controls, sets the format and connects to it.
     * 
     * @return initialized DataSource
     * 
     * @throws VideoDeviceException if connect failed
     */
    public DataSource initDataSource(CameraSettings cs) throws VideoDeviceException {

        // Once a source exists, cs is ignored. New settings take effect only after close() has
        // cleared formattedSource.
        if (formattedSource != null) {
            return formattedSource;
        }

        // Processors and the preview flag belong to the source about to be built, so they are
        // cleared first.
        imageProcessor = null;
        movieProcessor = null;
        preview        = false;
        VideoFormat videoFormat = null;

        CaptureDeviceInfo captureDeviceInfo = cs.getCaptureDeviceInfo();

        // Only YUV is accepted, because initImageProcessor looks for a YUV stream and builds its
        // BufferToImage from that format.
        if ( !(cs.getVideoFormat() instanceof YUVFormat))
            throw new VideoDeviceException("No YUV format");

        videoFormat = cs.getVideoFormat();

        // Locator of the capture device
        MediaLocator deviceLocator = captureDeviceInfo.getLocator();
        if ( deviceLocator == null )
            throw new VideoDeviceException("Can't getLocator");

        // Create a DataSource for the device locator
        try {
            formattedSource = Manager.createDataSource(deviceLocator);
        } catch (IOException e) {
            throw new VideoDeviceException("IO Error creating dataSource");
        } catch (NoDataSourceException e) {
            throw new VideoDeviceException(resBun.getString("CantCreateDataSrc"));
        }

        // Check if the returned DataSource is a CaptureDevice
        if (!(formattedSource instanceof CaptureDevice)) {
            throw new VideoDeviceException("DataSource not a CaptureDevice");
        }

        //Get controls
        Object   controls[] = formattedSource.getControls();
        if ( controls == null || controls.length == 0)
            throw new VideoDeviceException("No Controls available");

        for ( int idx = 0; idx < controls.length; idx ++) {
            if ( controls[idx] == null)
                continue;
            // A control that is a MonitorControl is not also tested for the other two interfaces.
            // If several controls match a type, the last one wins.
            if ( controls[idx] instanceof MonitorControl) {
                monitorControl = (MonitorControl)controls[idx];
            } else {
                if ( controls[idx] instanceof VideoSourceControl) {
                    videoSourceControl = (VideoSourceControl)controls[idx];
                }
                if ( controls[idx] instanceof DirectAviRecorderControl) {
                    aviControl = (DirectAviRecorderControl)controls[idx];
                }
            }
        }
        // The format is set before connect(). The cast inside setFormat relies on the
        // CaptureDevice check above.
        setFormat(videoFormat); // Could throw exception

        //Connect to device
        try {
            formattedSource.connect();
        } catch (IOException e) {
            throw new VideoDeviceException("Unable to connect to DataSource");
        }

        return formattedSource;
    }

    /**
     * Set the specified format.<br>
     * Return actually set format.
     * @param format format to set
     * @return actually set format
     * @throws VideoDeviceException if failed to set format
     */
    public Format setFormat(Format format) throws VideoDeviceException {
        if ( formattedSource == null)
            throw new VideoDeviceException("Video source not initialized");
        // Try to set the format
        Format setFormat = null;
        // This cast holds because initDataSource rejects sources that are not a CaptureDevice.
        Object   formatControls[] = ((CaptureDevice)formattedSource).getFormatControls();
        if ( formatControls == null || formatControls.length == 0)
            throw new VideoDeviceException("No FormatControl available");

        // Set requested format
        for ( int idx = 0; idx < formatControls.length; idx ++) {
            if ( formatControls[idx] == null) continue;

            // The first FormatControl that accepts the format wins. The returned format may differ
            // from the requested one.
            setFormat = ((FormatControl)formatControls[idx]).setFormat(format);
            if ( setFormat != null) break;
        }
        if ( setFormat == null)
            throw new VideoDeviceException("Failed to set camera format");

        return setFormat;
    }

    /**
     * Get actual frame format.<br>
     * @return frame format
     * @throws VideoDeviceException if failed to get format
     */
	public Format getFormat() throws VideoDeviceException {
		if ( formattedSource == null)
			throw new VideoDeviceException("Video source not initialized");
		// Try to get the format
		Format getFormat = null;
		Object   formatControls[] = ((CaptureDevice)formattedSource).getFormatControls();
		if ( formatControls == null || formatControls.length == 0)
			throw new VideoDeviceException("No FormatControl available");

		// Get current format
		for ( int idx = 0; idx < formatControls.length; idx ++) {
			if ( formatControls[idx] == null) continue;
			Format tmp = ((FormatControl)formatControls[idx]).getFormat();
			// This skips controls whose current format is not video; a null format is skipped too.
			if ( ! (tmp instanceof VideoFormat)) continue;
			getFormat = ((FormatControl)formatControls[idx]).getFormat();
			if ( getFormat != null) break;
		}
		if ( getFormat == null)
			throw new VideoDeviceException("Failed to get camera format");

		return getFormat;
	}

    /**
     * Return RealizeProcessor which can be used for capturing a movie.<br>
     * @return RealizeProcessor which can be used for capturing a movie
     * @throws VideoDeviceException if failed to initialize device
     * or to return RealizeProcessor
     */
	public Processor initMovieProcessor(CameraSettings cs) throws VideoDeviceException {
		// Image and movie processors are exclusive, so an image processor shuts the whole device
		// down first.
		if ( imageProcessor != null)
			close();
		// An existing movie processor is returned as is, and cs is not applied.
		if ( movieProcessor != null)
			return movieProcessor;
		initMovieDataSource(cs);

	    FileTypeDescriptor outputType = new FileTypeDescriptor(FileTypeDescriptor.MSVIDEO);
	    Format outputFormats[] = new Format[1];
	    // The container is AVI, and a VideoFormat with null encoding acts as a wildcard for any
	    // video track.
	    outputFormats[0] = new VideoFormat(null);
	    ProcessorModel pm = new ProcessorModel(movieDataSource, outputFormats, outputType);

	    try {
	        // This blocks until the processor is realized. Any failure closes the device before
	        // rethrowing.
	        movieProcessor = Manager.createRealizedProcessor(pm);
	    } catch (Exception ex) {
	    	close();
	        throw new VideoDeviceException("MovieProcessor: "+ex);
	    }
	    return movieProcessor;
	}

    /**
     * Return RealizeProcessor which can be used to capture images.<br>
     * @return RealizeProcessor which can be used to capture images
     * @throws VideoDeviceException if failed to initialize device
     * or to return RealizeProcessor
     */
    public Processor initImageProcessor(CameraSettings cs) throws VideoDeviceException {
		if ( movieProcessor != null)
			close();
        DataSource dataSource = initDataSource(cs);

        //Create a Processor
        try {
            imageProcessor = Manager.createProcessor(dataSource);
        } catch (IOException e) {
            throw new VideoDeviceException("Unable to get Processor for device: "+e.getMessage());
        } catch (NoProcessorException e) {
            throw new VideoDeviceException("Unable to get Processor for device: "+e.getMessage());
        }
        // The listener is registered before realize() so that RealizeCompleteEvent can wake the
        // wait below.
        imageProcessor.addControllerListener(this);

        //Start Processor
        imageProcessor.realize();

        // Wait until the processor reaches the realized state.
        while (imageProcessor.getState()!=Processor.Realized) {
            // State is rechecked after every wakeup. An interrupt aborts the initialization.
            synchronized (stateLock) {
                try {
                    stateLock.wait();
                } catch (java.lang.InterruptedException ine) {
                    throw new VideoDeviceException("Failed to get to realized state");
                }
            }
        }

        // Get the output data source of the processor
        source = null;
        try {
            // getDataOutput is only valid on a realized processor.
            source = (PushBufferDataSource)imageProcessor.getDataOutput();
        } catch (NotRealizedError e) {
            throw new VideoDeviceException("Processor not realized");
        }
        streams = source.getStreams();
        camStream = null;
        // Only the first YUV stream is used. If there is none, camStream stays null.
        for (int i = 0; i < streams.length; i++) {
            if (streams[i].getFormat() instanceof YUVFormat) {
                camStream = streams[i];
                YUVFormat yuvFormat = (YUVFormat)streams[i].getFormat();
                converter = new BufferToImage(yuvFormat);

                break;
            }
        }
        return imageProcessor;
    }

    /**
     * Initialize camera.
     * @param cs camera settings
     * @throws VideoDeviceException if initialization failed
     */
    public void initDevice(CameraSettings cs) throws VideoDeviceException {
        // The source is prepared first. initImageProcessor then gets the same source back through
        // the early return.
        initDataSource(cs);
        initImageProcessor(cs);
    }

    /**
     * Grab one frame from video capture device and return it as Image.
     * @return grabbed frame as Image
     * @throws VideoDeviceException if cant return grabbed frame
     */
    public Image getImage(float tim) throws VideoDeviceException, InterruptedException {
        Buffer buf = new Buffer();
        Image img;

        // Any running movie is closed before a still frame is grabbed.
        Movie.closeAll();
        // Long exposure bypasses the normal path. On non-Linux systems the device is closed first
        // and the frame comes from a file.
        if (CameraSettings.getInstance().ifLongExposure()) {
        	if(Utils.isLinux()) {
        		img = getImageLongLinux(tim);
            } else {
                close();
            	img = getImageLong(tim);
            }
        	return img;
        }

        // Follow any changes in Video Settings (partially)
        if ( imageProcessor == null || formattedSource == null || CameraSettings.getInstance().ifChanged()) {
            reconfigure(CameraSettings.getInstance());
        }

        // Get frame
        try {
            // The processor runs only around the single read.
            imageProcessor.start();
            camStream.read(buf);
            imageProcessor.stop();
        } catch (IOException e) {
            throw new VideoDeviceException("Unable to capture frame from camera");
        }
        // The converter matches the YUV format of camStream chosen in initImageProcessor.
        img = converter.createImage(buf);
        return img;
    }


    public Image getImageLongLinux(float tim) throws VideoDeviceException, InterruptedException {
        Image img;
  		img = null;
    	int nlong = 8;
    	int delIt = 2;

  		int ik, max, ikm;
  		ikm = 0;
  		max = 0;
  		int tt = 0; // in millis
  		boolean flagAmpInit = false;

 		int portInit     = CameraSettings.getInstance().getPortInit();
 		int expStart     = CameraSettings.getInstance().getExpStart();
  		int preExpStop   = CameraSettings.getInstance().getPreExpStop();
  		int expStop      = CameraSettings.getInstance().getExpStop();
  		int portIndex    = CameraSettings.getInstance().getPortIndex();
  		boolean ampFlag  = CameraSettings.getInstance().ifAmpOn();

  		flagAmpInit = false;
  		// Wait time is in milliseconds, for example tim 1.5 gives 1500. If the amp is off and tim
  		// is over 0.2, the wait drops to 1300 ms. If the amp is off and tim is 0.2 or less, the
  		// full wait is kept and exposure starts with the preExpStop value instead.
  		tt = (int) (tim*1000.);

  		// Amp was not running, wait 200 ms and start exposition before [stop 1 / stop 2] commands
  		if ( ampFlag == false) {
  			if ( tim > 0.2) {
  				tt = (int)(1000.*(tim-0.2));
  				flagAmpInit = true;
  			} else {
  				expStart = preExpStop;
  			}
  		} else {
  			flagAmpInit = false;
  		}

  		Buffer buf[] = new Buffer[nlong];
  		int tr[] = new int[nlong];

		// Follow any changes in Video Settings (partially)
		if ( imageProcessor == null || formattedSource == null || CameraSettings.getInstance().ifChanged())
			reconfigure(CameraSettings.getInstance());

		try {
			CameraSettings.getInstance().getAdvancedSettings().startLongExposure(portIndex, expStart);
  		} catch (Exception e) {
  			throw new VideoDeviceException("Unable to capture frame from camera: "+e);
  		}
  		try {
  			// An interrupt only ends the wait early; the capture still goes ahead.
  			if (tt > 0) Thread.sleep(tt);
  		} catch (InterruptedException ex) {

  		}
  		try {
			// The processor is started before stopLongExposure, and the eight reads follow the
			// stop command.
			imageProcessor.start();
  			CameraSettings.getInstance().getAdvancedSettings().stopLongExposure(portIndex, expStart, preExpStop, expStop, portInit, ampFlag);

  			ImagePlus tmpIP = new ImagePlus();
  			// Read a series of frames
	  		for (ik=0;ik<nlong;ik++) {
	  			buf[ik] = new Buffer();
	  			camStream.read(buf[ik]);
	  		}
			imageProcessor.stop();

	  		// Pick the frame with the highest threshold, skipping the first ones
	  		for (ik=0;ik<nlong;ik++) {
	  			tmpIP.setImage(converter.createImage(buf[ik]));
	  			tr[ik]=tmpIP.getProcessor().getAutoThreshold();
	  			if ( ik < delIt) {
	  				continue;
	  			}
	  			// The comparison is strict, so on a tie the earliest eligible frame is kept.
	  			if (tr[ik]>max) {
	  				max=tr[ik];
	  				ikm=ik;
	  			}
	  		}
  		} catch (IOException e) {
  			throw new VideoDeviceException("Unable to capture frame from camera");
  		}
  		img = converter.createImage(buf[ikm]);

    	return img;
    }




    /**
     * Grab series frames from  device for long exposure time.
     * @param tim exposure time
     * @return grabbed frame as Image
     * @throws VideoDeviceException if can't return grabbed frame
     */
    public Image getImageLong(float tim) throws VideoDeviceException, InterruptedException {
        String fileName = "grabb.bmp";

        Image img = null;

        int tt = (int) (tim*1000.);
        CameraSettings cs = CameraSettings.getInstance();
        int portInit    = cs.getPortInit();
        int expStart    = cs.getExpStart();
        int preExpStop  = cs.getPreExpStop();
        int expStop     = cs.getExpStop();
        int portIndex   = cs.getPortIndex();
        boolean ampFlag = cs.ifAmpOn();

        boolean flagAmpInit = false;

        // Amp was not running, wait 200 ms and start exposition before [stop 1 / stop 2] commands
        if ( ampFlag == false) {
            if ( tim > 0.2) {
                tt = (int)(1000.*(tim-0.2));
                flagAmpInit = true;
            } else {
                expStart = preExpStop;
            }
        } else {
            flagAmpInit = false;
        }

        try {
            cs.getAdvancedSettings().startLongExposure(portIndex, expStart);
        } catch (Exception e) {
            throw new VideoDeviceException("Unable to capture frame from camera: "+e);
        }

        try {
            if (tt > 0) Thread.sleep(tt);
        } catch (InterruptedException ex) {
        }
        try {
            cs.getAdvancedSettings().stopLongExposure(portIndex, expStart, preExpStop, expStop, portInit, flagAmpInit);
            // The image is loaded from this relative file name after the stop command returns. Any
            // failure is wrapped.
            img = new ImagePlus(fileName).getImage();
        } catch (Exception e) {
            throw new VideoDeviceException("Unable to capture frame from camera: "+e);
        }

        // The file is removed after loading. The result of delete is not acted on.
        File f = new File(fileName);
        if (!f.delete()) {
        }
        return img;
    }

    /**
     * Sync <code>Controller</code> events.
     * @param event <code>ControllerEvent</code> specifying the controller that changed state.
     */
    public void controllerUpdate(ControllerEvent event) {
        // Only realize completion wakes the wait in initImageProcessor.
        if (event instanceof RealizeCompleteEvent) {
            synchronized (stateLock) {
                stateLock.notifyAll();
            }
        }
    }

    /**
     * Reconfigure device according to current camera settings.
     * @param cs camera settings
     * @throws VideoDeviceException if unavailable DataSource or Processor
     */
    public void reconfigure(CameraSettings cs) throws VideoDeviceException {
        Movie.closeAll();
        initDevice(cs);
        // This runs only if initDevice succeeded. A failure leaves the settings unmarked.
        cs.settingsApplied();
    }


    /**
     * Close capture device.
     * @throws VideoDeviceException 
     */
    public synchronized void close() throws VideoDeviceException {
        // Preview is switched off while the source still exists. showPreview calls getDataSource,
        // which would otherwise build a new source during close.
        if ( formattedSource != null) showPreview(false);
        // Closing either processor also drops the other processor and the source reference without
        // calling disconnect. Only a source with no processor is disconnected explicitly.
        if ( imageProcessor != null) {
            imageProcessor.removeControllerListener(this);
            imageProcessor.close();
            imageProcessor = null;
            movieProcessor = null;
            formattedSource = null;
        }
        if ( movieProcessor != null) {
            movieProcessor.close();
            movieProcessor = null;
            imageProcessor = null;
            formattedSource = null;
        }
        if ( formattedSource != null) {
            formattedSource.disconnect();
            formattedSource = null;
        }
        // Dropping the wrapper makes the next movie wrap a freshly created source.
        movieDataSource = null;
        // Reset all camera controls info
        monitorControl     = null;
        videoSourceControl = null;
        preview            = false;
    }

    /**
     * Start recording movie from video capture decice and return <code>Processor</code>
     * that is used for recording.<br>
     * The movie file name reuested. <br>
     */
	public Processor startMovieCapture(String fileName, AviRecorder avRec) throws VideoDeviceException {

		initMovieProcessor(CameraSettings.getInstance());
		// Preview is enabled for the duration of the recording.
		showPreview(true);

		try {
			movieDataSink = Manager.createDataSink(movieProcessor.getDataOutput(), new MediaLocator("file:"+fileName));
            movieDataSink.addDataSinkListener(avRec);
			// The sink is opened and started before the processor begins pushing data to it.
			movieDataSink.open();
			movieDataSink.start();
			movieProcessor.start();
		} catch (Exception e) {
			throw new VideoDeviceException("Error: " + e);
		}
		return (movieProcessor);
	}

    /**
     * Stop recording movie.<br>
     * Close any used objects.
     */
    public void stopMovieCapture() throws VideoDeviceException {
        // Might be null if processor was closed before
        if ( movieProcessor != null) {
            movieProcessor.stop();
        }
        close();
        // Close the data sink after the processor
        if ( movieDataSink != null) {
            movieDataSink.close();
            movieDataSink = null;
        }

    }



    /**
     * Return RealizeProcessor which can be used to capture images.<br>
     * Initializes the device if it was not initialized yet.
     * @return Processor which can be used to capture images
     * @throws VideoDeviceException if problem with initalizing device occurs
     */
    public Processor getImageProcessor() throws VideoDeviceException {
        // The device is initialized on first use with the current global settings.
        if (imageProcessor == null )
            initDevice(CameraSettings.getInstance());
        return imageProcessor;
    }


    /**
     * Display video source setting dialog.
     * @throws VideoDeviceException
     */
    public void showSource() throws VideoDeviceException {
        // This makes sure the source and its controls exist. Without a VideoSourceControl nothing
        // is shown.
        getDataSource();
        if ( videoSourceControl != null)
            videoSourceControl.displaySourceDialog(ij.IJ.getInstance());
    }

    /**
     * Return true if device source dialog is shown.
     * @return true if device source dialog is shown
     */
    public boolean isSourceDialogShown() {
    	boolean res = false;
        if ( videoSourceControl != null)
            res = videoSourceControl.isSourceDialogShown();
        return res;
    }


    /**
     * Show preview at screen.<br>
     * If device was not initialized yet it is initialized first.
     * @param state true for show preview, false - hide
     * @throws VideoDeviceException if failed to initalize device
     */
    public synchronized void showPreview(boolean state) throws VideoDeviceException {
    	
    	// This is a no-op when the state is unchanged. That keeps close() from creating a source
    	// just to hide a preview that is already hidden.
    	if(preview == state) {
    		return;
    	}
    	
        getDataSource();
        preview = state;
        if ( monitorControl != null)
            monitorControl.setEnabled(preview);
    }


    /**
     * Return true is preview is shown in a separate window.
     * @return true if preview is shown in a separate window
     */
    public boolean isPreviewShown() {
        return preview;
    }


    /**
     * Return true if device supports direct video recording.<br>
     * If device was not initialized yet it is initialized first.
     * @return true if device supports direct video recording
     * @throws VideoDeviceException if failed to initalize device
     */
    public boolean hasDirectAviRecording() throws VideoDeviceException {
        // The device is initialized first, since aviControl is only filled during control
        // discovery.
        getDataSource();
        if ( aviControl != null) {
            if (aviControl.hasDirectAviRecording()) return true;
        }
        return false;
    }

    /**
     * Start direct video recording using integrated webcam funtionality.<br>
     * Return true if recording started.
     * @param fileName filename for recorded data
     * @return true if recording started
     * @throws VideoDeviceException if failed to start video recording
     */
    public boolean startAviRecording(String fileName) throws VideoDeviceException {
        boolean res = false;
        try {
            // This does not initialize the device. Without an aviControl it returns false.
            if ( aviControl != null) res = aviControl.startAviRecording(fileName);
        } catch (Exception ex) {
            throw new VideoDeviceException("startAviRecording: "+ex);
        }

        return res;
    }

    /**
     * Stop direct video recording using integrated webcam funtionality.
     * @return true if stopped
     * @throws VideoDeviceException never thrown, errors are ignored
     */
    public boolean stopAviRecording() throws VideoDeviceException {
        boolean res = false;
        try {
            if ( aviControl != null) res = aviControl.stopAviRecording();
        } catch (Exception ex) {
        }
        return res;
    }

}
