/* Stand-in for the host platform's document view-template import: adds the docmould row that ExportHtmlViewMould wrote
 * as a new template. */
package com.module.document.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.RowFile;
import weaver.hrm.User;

public class ImportHtmlViewMould {

	/** "status" "1" when done, else "0" and "msg". */
	public Map<String, String> toImport(String path, int secCategory, String name, User user) {
		Map<String, String> result = new HashMap<String, String>();
		try {
			JSONObject content = RowFile.read(path, ExportHtmlViewMould.FILE);
			if (content == null) {
				result.put("status", "0");
				result.put("msg", ExportHtmlViewMould.FILE + " not found in " + path);
				return result;
			}
			RowFile.insertAll(content, "docmould", RowFile.NEW);
			result.put("status", "1");
			result.put("msg", "");
		} catch (RuntimeException e) {
			result.put("status", "0");
			result.put("msg", e.getMessage());
		}
		return result;
	}
}
