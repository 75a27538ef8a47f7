/* Stand-in for the host platform's data-center app export: each app's edc_app row as a small JSON file in the form
 * that UploadAppUtil imports ({"version": "after", "fillintype": "app", "edc_app": row}), one folder per app. */
package com.module.datacenter.app.util;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.engine.edc.util.UUID;

import host.RowFile;
import weaver.general.Util;
import weaver.hrm.User;

public class ExportAppUtil {

	private Map<String, Object> params;

	/** params: "appids", the comma-separated edc_app ids. */
	public ExportAppUtil(Map<String, Object> params, User user) {
		this.params = params;
	}

	/** "filePath" and "appId": the export is <filePath>/<appId>/<id>/datas/edc_app_<id>.json; null when there is no such app. */
	public Map<String, Object> exportApp() {
		List<Map<String, String>> apps = RowFile.rows("edc_app", "id", Util.null2String(params.get("appids")));
		if (apps.isEmpty()) {
			return null;
		}
		String appId = UUID.randomKey();
		for (Map<String, String> app : apps) {
			JSONObject content = new JSONObject();
			content.put("version", "after");
			content.put("fillintype", "app");
			content.put("edc_app", app);
			RowFile.write(appId + File.separator + app.get("id"), "edc_app_" + app.get("id") + ".json", content);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("filePath", RowFile.exportDir());
		result.put("appId", appId);
		return result;
	}
}
