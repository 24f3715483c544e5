import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date and time in ISO 8601 form (yyyy-MM-ddTHH:mm:ss), in UT.
 */
public class DateIso {

	private static SimpleDateFormat getFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		return format;
	}

	/**
	 * Return the current UT time as ISO 8601 text.
	 * @return current time
	 */
	public static String getNowUTIso8601() {
		return getFormat().format(getNowDate());
	}

	/**
	 * Read an ISO 8601 UT time.
	 * @param iso time as text
	 * @return the time
	 * @throws ParseException if the text is no ISO 8601 time
	 */
	public static Date iso8601ToDate(String iso) throws ParseException {
		return getFormat().parse(iso.trim());
	}

	/**
	 * Return the current time.
	 * @return current time
	 */
	public static Date getNowDate() {
		return new Date();
	}
}
