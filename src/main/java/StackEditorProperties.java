/*
 * A lazily created singleton that loads the "StackEditor" resource bundle for the default locale,
 * read through StackEditorUtils.
 */
import java.util.Locale;
import java.util.ResourceBundle;

public class StackEditorProperties {

    private static final String PROPS_NAME = "StackEditor";
    /**
     * Created on the first getInstance call and reused afterwards, so the bundle is loaded once.
     */
    private static StackEditorProperties instance;

    private ResourceBundle resBun;
    private Locale lang;

    private StackEditorProperties() {
        loadResource();
    }

    private void loadResource() {
        lang = Locale.getDefault();
        // English is the fallback locale when no default is available.
        if (lang == null)
            lang = Locale.ENGLISH;

        resBun = ResourceBundle.getBundle(PROPS_NAME, lang);
    }

    public static StackEditorProperties getInstance() {
        if (instance == null)
            instance = new StackEditorProperties();

        return instance;
    }


    public static ResourceBundle getResourceBundle() {
        return getInstance().resBun;
    }
}
