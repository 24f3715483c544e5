/*
 * Stand-in for the direct AVI recording control of the capture driver used by
 * the original Webcam plugin (not part of JMF 2.1.1e, served by no registry).
 * Members as VideoDevice calls them; the stand-in camera implements it.
 */
package javax.media.control;

import javax.media.Control;

public interface DirectAviRecorderControl extends Control {

	/** True if the device records AVI files itself. */
	boolean hasDirectAviRecording();

	/** Starts recording the device's frames into the AVI file; true if started. */
	boolean startAviRecording(String fileName) throws java.io.IOException;

	/** Stops recording and closes the AVI file; true if it was recording. */
	boolean stopAviRecording() throws java.io.IOException;
}
