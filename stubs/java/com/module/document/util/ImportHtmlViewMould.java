/* Stand-in for the host platform's document view-template import: adds the docmould row that ExportHtmlViewMould wrote
 * as a new template. */
package com.module.document.util;

import java.util.HashMap;
import java.util.Map;

import host.RowFile;
import weaver.hrm.User;

public class ImportHtmlViewMould {

	/** "status" "1" when done, else "0" and "msg". */
	public Map<String, String> toImport(String path, int secCategory, String name, User user) {
		Map<String, Object> done = RowFile.importMobile(path, "docmould", ExportHtmlViewMould.FILE, RowFile.NEW);
		Map<String, String> result = new HashMap<String, String>();
		result.put("status", String.valueOf(done.get("status")));
		result.put("msg", (String) done.get("msg"));
		return result;
	}
}
