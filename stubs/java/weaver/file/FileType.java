/* Stand-in for the host platform's file-type check: the name must end with one of the allowed (dotted) extensions. */
package weaver.file;

import java.util.List;

public class FileType {

	public static boolean validateFileExt(String name, List<String> allowed) {
		if (name == null || allowed == null) {
			return false;
		}
		String lower = name.toLowerCase();
		for (String ext : allowed) {
			if (ext != null && !ext.trim().isEmpty() && lower.endsWith(ext.trim().toLowerCase())) {
				return true;
			}
		}
		return false;
	}
}
