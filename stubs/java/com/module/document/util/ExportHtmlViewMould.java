/* Stand-in for the host platform's document view-template export: the template's docmould row as a small JSON file
 * (see host.RowFile). */
package com.module.document.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.engine.edc.util.UUID;

import host.RowFile;

public class ExportHtmlViewMould {

	static final String FILE = "docmould.json";

	/** "folderPath" and "appid": the export is <folderPath>/<appid>/datas/docmould.json; null when there is no such template. */
	public Map<String, String> toExport(int id, boolean withDocs, String title) {
		JSONObject content = RowFile.content("docmould", String.valueOf(id));
		if (content == null) {
			return null;
		}
		String appid = UUID.randomKey();
		RowFile.write(appid, FILE, content);
		Map<String, String> result = new HashMap<String, String>();
		result.put("folderPath", RowFile.exportDir());
		result.put("appid", appid);
		return result;
	}
}
