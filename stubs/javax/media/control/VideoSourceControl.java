/*
 * Stand-in for the video source control of the capture driver used by the
 * original Webcam plugin (not part of JMF 2.1.1e, served by no registry).
 * Members as VideoDevice calls them; the stand-in camera implements it.
 */
package javax.media.control;

import java.awt.Frame;

import javax.media.Control;

public interface VideoSourceControl extends Control {

	/** Opens the device's source settings dialog. */
	void displaySourceDialog(Frame owner);

	/** True while the source settings dialog is open. */
	boolean isSourceDialogShown();
}
