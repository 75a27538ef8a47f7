/* Stand-in for the host platform's file-type check: a name with an extension must end with one of the allowed (dotted) extensions; a name without one (an id list, a folder path) passes. */
package weaver.file;

import java.util.List;

public class FileType {

	public static boolean validateFileExt(String name, List<String> allowed) {
		if (name == null || allowed == null) {
			return false;
		}
		String last = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (last.indexOf('.') < 0) {
			return true;
		}
		String lower = last.toLowerCase();
		for (String ext : allowed) {
			if (ext != null && !ext.trim().isEmpty() && lower.endsWith(ext.trim().toLowerCase())) {
				return true;
			}
		}
		return false;
	}
}
