import java.util.ResourceBundle;

/**
 * Common helpers of the Webcam plugin.
 */
public class Utils {

	/**
	 * Return ResourceBundle with the language depended texts of the plugin.
	 * @return ResourceBundle
	 */
	public static ResourceBundle getResourceBundle() {
		return WebcamPluginProperties.getResourceBundle();
	}

	/**
	 * Return true when running on Linux.
	 * @return true on Linux
	 */
	public static boolean isLinux() {
		return System.getProperty("os.name").toLowerCase().startsWith("linux");
	}
}
