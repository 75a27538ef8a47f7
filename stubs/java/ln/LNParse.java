/* Stand-in for the host platform's licence-file parser: it accepts no licence file, whatever its content, key or date. */
package ln;

public class LNParse {

	/** Always fails: the stand-in holds no licence. */
	public LNBean getLNBean(String licenseFilePath, String version) {
		throw new IllegalStateException("no licence: the host's licence is not part of the stand-in");
	}
}
