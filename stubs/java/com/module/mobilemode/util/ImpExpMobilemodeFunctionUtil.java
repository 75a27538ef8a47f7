/* Stand-in for the host platform's mobile-mode function export/import: the functions' rows of the stand-in's
 * mobilemode_function table as a small JSON file (see host.RowFile). An import keeps the ids and reports a function
 * whose id is taken as a repeat (status 2) without touching it; an overwrite replaces it. */
package com.module.mobilemode.util;

import java.util.Map;

import host.RowFile;

public class ImpExpMobilemodeFunctionUtil {

	private static final String FILE = "mobilemode_function.json";

	/** "msg" blank when done, "path" and "uuid": the export is <path>/<uuid>/datas/mobilemode_function.json. */
	public static Map<String, Object> getFunctionExportPath(String ids, int language) {
		return RowFile.exportMobile("mobilemode_function", ids, FILE);
	}

	/** "status" 1 and "datas" (one map per function, "status" 1 imported, 2 repeat), else "status" 0 and "msg". */
	public static Map<String, Object> importFunction(String path) {
		return RowFile.importMobile(path, "mobilemode_function", FILE, RowFile.KEEP);
	}

	/** As importFunction, but a repeat replaces the function. */
	public static Map<String, Object> overwriteFunction(String path) {
		return RowFile.importMobile(path, "mobilemode_function", FILE, RowFile.OVERWRITE);
	}
}
