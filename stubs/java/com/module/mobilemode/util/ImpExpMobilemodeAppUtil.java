/* Stand-in for the host platform's mobile-mode app export/import: the app's mobileappbaseinfo row as a small JSON file
 * (see host.RowFile); an import adds it as a new app. */
package com.module.mobilemode.util;

import java.util.Map;

import host.RowFile;
import weaver.hrm.User;

public class ImpExpMobilemodeAppUtil {

	private static final String FILE = "mobileappbaseinfo.json";

	/** "msg" blank when done, "path" and "uuid": the export is <path>/<uuid>/datas/mobileappbaseinfo.json. */
	public static Map<String, Object> getAppExportPath(Integer appId, String title) {
		return RowFile.exportMobile("mobileappbaseinfo", String.valueOf(appId), FILE);
	}

	/** "status" 1 when done, else 0 and "msg". */
	public static Map<String, Object> importApp(String path, User user, int type) {
		return RowFile.importMobile(path, "mobileappbaseinfo", FILE, RowFile.NEW);
	}
}
