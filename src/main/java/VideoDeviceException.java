/**
 * Exception thrown when the video capture device can't be used.
 */
public class VideoDeviceException extends Exception {

	/**
	 * Construct exception.
	 * @param message description of the problem
	 */
	public VideoDeviceException(String message) {
		// Only a message is kept; there is no cause.
		super(message);
	}
}
