/*
 * Helpers that pad numbers with leading zeros and reach the shared resource bundle.
 */
import java.util.ResourceBundle;

public class StackEditorUtils {

    public static final String VERSION = "ver. 0.100";
    public static final int DEBUG = 0;

    /**
     * Leading zeros fill the result up to len characters. For example, (7, 3) gives "007". A
     * number already len or more digits long is returned unpadded.
     */
    public static String integerToStringLen(int x, int len) {
        String str = new String();
        String tmp = Integer.toString(x);
        for (int i = 0; i < len - tmp.length(); i++) {
            str = str + "0";
        }
        str = str + tmp;
        return str;
    }

    /**
     * The width comes from the digit count of max. For example, (7, 120) gives "007", so numbers
     * up to 120 line up.
     */
    public static String integerToStringMax(int x, int max) {
        return integerToStringLen(x, Integer.toString(max).length());
    }


    public static ResourceBundle getResourceBundle() {
        return StackEditorProperties.getResourceBundle();
    }

}
