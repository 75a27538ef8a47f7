/* Stand-in for the host platform's security file-type check: the same rule as weaver.file.FileType. */
package weaver.security.file;

import java.util.List;

public class FileType {

	public static boolean validateFileExt(String name, List<String> allowed) {
		return weaver.file.FileType.validateFileExt(name, allowed);
	}
}
