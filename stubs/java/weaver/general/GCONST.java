/* Stand-in for the host platform's global constants: the web application's root folder. */
package weaver.general;

import java.io.File;

public class GCONST {

	/** The root folder: system property host.root (default target/root/), absolute, ending with a separator. */
	public static String getRootPath() {
		String path = new File(System.getProperty("host.root", "target/root/")).getAbsolutePath();
		return path.endsWith(File.separator) ? path : path + File.separator;
	}
}
