/* Stand-in for the host platform's mobile-mode API export/import: the APIs' mobilemode_api rows as a small JSON file
 * (see host.RowFile). An import keeps the ids and reports an API whose id is taken as a repeat (status 2) without
 * touching it; an overwrite replaces it. */
package com.module.mobilemode.util;

import java.util.Map;

import host.RowFile;
import weaver.hrm.User;

public class ImpExpMobilemodeAPIUtil {

	private static final String FILE = "mobilemode_api.json";

	/** "msg" blank when done, "path" and "uuid": the export is <path>/<uuid>/datas/mobilemode_api.json. */
	public static Map<String, Object> getAPIExportPath(String ids, String title, int language) {
		return RowFile.exportMobile("mobilemode_api", ids, FILE);
	}

	/** "status" 1 and "datas" (one map per API, "status" 1 imported, 2 repeat), else "status" 0 and "msg". */
	public static Map<String, Object> importAPI(String path, User user) {
		return RowFile.importMobile(path, "mobilemode_api", FILE, RowFile.KEEP);
	}

	/** As importAPI, but a repeat replaces the API. */
	public static Map<String, Object> overwriteAPI(String path, User user) {
		return RowFile.importMobile(path, "mobilemode_api", FILE, RowFile.OVERWRITE);
	}
}
