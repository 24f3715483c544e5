/**
 * Each construction picks the recorder for the current device: a device with direct AVI recording
 * gets DirectAviRecorder, and any other device gets JMFAviRecorder. The static field keeps the
 * latest recorder, so closeAll can release it without an instance.
 */
public class Movie {

    private static AviRecorder movieRecorder = null;

    public Movie() throws VideoDeviceException {
        if (CameraSettings.getInstance().getVideoDevice().hasDirectAviRecording()) {
            movieRecorder = new DirectAviRecorder();
        } else {
            movieRecorder = new JMFAviRecorder();
        }
    }

    public static void closeAll() {
        if (movieRecorder != null)
            movieRecorder.close();
    }
}
