/*
 * Stand-in webcam (see DataSource): the device's own AVI recording. It is on
 * when the system property webcam.directavi is true (off by default). The
 * frames made between start and stop are written by ImageJ's AVI_Writer.
 */
package standin.media.protocol.webcam;

import java.awt.Component;
import java.io.FileOutputStream;
import java.io.IOException;

import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.filter.AVI_Writer;
import ij.process.ColorProcessor;

import javax.media.control.DirectAviRecorderControl;

public class AviRecorderControl implements DirectAviRecorderControl {

	public static final String PROPERTY = "webcam.directavi";

	private String fileName;
	private ImageStack frames;
	private float rate;

	public boolean hasDirectAviRecording() {
		return Boolean.getBoolean(PROPERTY);
	}

	public synchronized boolean startAviRecording(String fileName) throws IOException {
		if (!hasDirectAviRecording())
			return false;
		new FileOutputStream(fileName).close();	// fails here if the file can't be written
		this.fileName = fileName;
		frames = null;
		return true;
	}

	synchronized void add(int[] rgb, int w, int h, float rate) {
		if (fileName == null)
			return;
		if (frames == null)
			frames = new ImageStack(w, h);
		if (frames.getWidth() == w && frames.getHeight() == h) {
			frames.addSlice(null, new ColorProcessor(w, h, rgb.clone()));
			this.rate = rate;
		}
	}

	public synchronized boolean stopAviRecording() throws IOException {
		if (fileName == null)
			return false;
		String name = fileName;
		fileName = null;
		if (frames != null) {
			ImagePlus movie = new ImagePlus(name, frames);
			movie.getCalibration().fps = rate;
			new AVI_Writer().writeImage(movie, name, AVI_Writer.JPEG_COMPRESSION, 90);
			frames = null;
		}
		return true;
	}

	public Component getControlComponent() {
		return null;
	}
}
