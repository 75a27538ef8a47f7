/* Stand-in for the host platform's form-mode export: the mode's modeinfo row and the application's modetreefield row
 * of the given id (whichever exist) as a small JSON file (see host.RowFile). */
package com.module.formmode.service;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.engine.edc.util.UUID;

import host.RowFile;

public class FormmodeImpExpService {

	/** "filePath" (the file; blank when nothing has that id) and "fileName". */
	public Map<String, String> getExpFilePath(String id) {
		Map<String, String> result = new HashMap<String, String>();
		JSONObject content = new JSONObject();
		for (String table : new String[] { "modeinfo", "modetreefield" }) {
			List<Map<String, String>> rows = RowFile.rows(table, "id", id);
			if (!rows.isEmpty()) {
				content.put(table, rows);
			}
		}
		if (content.isEmpty()) {
			result.put("filePath", "");
			return result;
		}
		File file = RowFile.write(UUID.randomKey(), "formmode_" + id + ".json", content);
		result.put("filePath", file.getAbsolutePath());
		result.put("fileName", file.getName());
		return result;
	}
}
