/* Stand-in for the host platform's base bean: settings from .properties files and the log. */
package weaver.general;

import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BaseBean {

	private static final Logger LOG = Logger.getLogger("weaver");

	/** System property file.key when set, else key of classpath resource file.properties, else "". */
	public String getPropValue(String file, String key) {
		String value = System.getProperty(file + "." + key);
		if (value != null) {
			return value;
		}
		InputStream in = BaseBean.class.getClassLoader().getResourceAsStream(file + ".properties");
		if (in == null) {
			return "";
		}
		try {
			Properties props = new Properties();
			props.load(in);
			return props.getProperty(key, "");
		} catch (Exception e) {
			writeLog(e);
			return "";
		} finally {
			try { in.close(); } catch (Exception e) { }
		}
	}

	public void writeLog(Object msg) {
		if (msg instanceof Throwable) {
			LOG.log(Level.WARNING, String.valueOf(msg), (Throwable) msg);
		} else {
			LOG.info(String.valueOf(msg));
		}
	}
}
