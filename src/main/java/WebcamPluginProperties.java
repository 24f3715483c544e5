import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Provide access to language depended resources.
 */
public class WebcamPluginProperties {
	private static final String PROPS_NAME = "WebcamPlugin";
	private static WebcamPluginProperties instance;
	private ResourceBundle resBun;
	private Locale lang;

	private WebcamPluginProperties() {
		loadResource();
	}

	/**
	 * Load proper ResourceBundle.<br>
	 * If no default locale is set fall back to english.
	 */
	private void loadResource() {
		lang = Locale.getDefault();
		if (lang == null)
			lang = Locale.ENGLISH;
		// This throws MissingResourceException if no WebcamPlugin bundle can be found for the
		// locale or its fallbacks.
		resBun = ResourceBundle.getBundle(PROPS_NAME, lang);
	}

	/**
	 * Return instance of WebcamPluginProperties object.
	 * @return instance of WebcamPluginProperties object
	 */
	public static WebcamPluginProperties getInstance() {
		// The instance is created on the first call and shared afterwards.
		if (instance == null)
			instance = new WebcamPluginProperties();

		return instance;
	}

	/**
	 * Return ResourceBundle.<br>
	 * Return ResourceBundle where language depended resources can be found.
	 * @return ResourceBundle
	 */
	public static ResourceBundle getResourceBundle() {
		return getInstance().resBun;
	}
}
