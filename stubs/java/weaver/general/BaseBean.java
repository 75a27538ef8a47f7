/* Stand-in for the host platform's base bean: settings from .properties files and the log. */
package weaver.general;

import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BaseBean {

	private static final Logger LOG = Logger.getLogger("weaver");

	private static final ConcurrentMap<String, Properties> PROPS = new ConcurrentHashMap<String, Properties>();

	/** System property file.key when set, else key of classpath resource file.properties, else "". */
	public String getPropValue(String file, String key) {
		String value = System.getProperty(file + "." + key);
		if (value != null) {
			return value;
		}
		return PROPS.computeIfAbsent(file, this::load).getProperty(key, "");
	}

	/** The classpath resource file.properties, empty when it is missing. */
	private Properties load(String file) {
		Properties props = new Properties();
		InputStream in = BaseBean.class.getClassLoader().getResourceAsStream(file + ".properties");
		if (in == null) {
			return props;
		}
		try {
			props.load(in);
		} catch (Exception e) {
			writeLog(e);
			props = new Properties();
		} finally {
			try { in.close(); } catch (Exception e) { }
		}
		return props;
	}

	public void writeLog(Object msg) {
		if (msg instanceof Throwable) {
			LOG.log(Level.WARNING, String.valueOf(msg), (Throwable) msg);
		} else {
			LOG.info(String.valueOf(msg));
		}
	}
}
