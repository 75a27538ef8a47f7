/* Stand-in for the host platform's mobile-mode skin export/import: the skins' rows of the stand-in's mobilemode_skin
 * table as a small JSON file (see host.RowFile); an import adds them as new skins. */
package com.module.mobilemode.util;

import java.util.Map;

import host.RowFile;

public class ImpExpMobilemodeSkinUtil {

	private static final String FILE = "mobilemode_skin.json";

	/** "msg" blank when done, "path" and "uuid": the export is <path>/<uuid>/datas/mobilemode_skin.json. */
	public static Map<String, Object> getSkinExportPath(String ids, String title) {
		return RowFile.exportMobile("mobilemode_skin", ids, FILE);
	}

	/** "status" 1 when done, else 0 and "msg". */
	public static Map<String, Object> importSkin(String path, int type) {
		return RowFile.importMobile(path, "mobilemode_skin", FILE, RowFile.NEW);
	}
}
