/* Stand-in for the host platform's time helpers: the current date and time as text. */
package weaver.general;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	/** yyyy-MM-dd */
	public static String getCurrentDateString() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** yyyy-MM-dd HH:mm:ss */
	public static String getCurrentTimeString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
