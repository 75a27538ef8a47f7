/* Stand-in for the host platform's file helper: folder creation. */
package weaver.file;

import java.io.File;

public class FileManage {

	public static void createDir(String path) {
		new File(path).mkdirs();
	}
}
