/* Stand-in for the host platform's data-center report-sheet export: the sheets' edc_reportSheet rows as a small JSON
 * file (see host.RowFile). */
package com.module.datacenter.report.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.engine.edc.util.UUID;

import host.RowFile;
import weaver.general.Util;
import weaver.hrm.User;

public class ExportSheetUtil {

	static final String FILE = "edc_reportsheet.json";

	private Map<String, Object> params;

	/** params: "keys", the comma-separated sheet ids. */
	public ExportSheetUtil(Map<String, Object> params, User user) {
		this.params = params;
	}

	/** "filePath" and "appId": the export is <filePath>/<appId>/datas/edc_reportsheet.json; null when there is no such sheet. */
	public Map<String, Object> startExportSheet() {
		JSONObject content = RowFile.content("edc_reportsheet", Util.null2String(params.get("keys")));
		if (content == null) {
			return null;
		}
		String appId = UUID.randomKey();
		RowFile.write(appId, FILE, content);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("filePath", RowFile.exportDir());
		result.put("appId", appId);
		return result;
	}
}
