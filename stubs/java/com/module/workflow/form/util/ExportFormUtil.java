/* Stand-in for the host platform's workflow form export: the form's row (workflow_bill when isbill is "1", else
 * workflow_formbase) as a small JSON file (see host.RowFile). */
package com.module.workflow.form.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.engine.edc.util.UUID;

import host.RowFile;
import weaver.general.Util;
import weaver.hrm.User;

public class ExportFormUtil {

	static final String FILE = "workflow_form.json";

	private Map<String, Object> params;

	/** params: "isbill", "formid", "title". */
	public ExportFormUtil(User user, Map<String, Object> params) {
		this.params = params;
	}

	/** "filePath" and "appId": the export is <filePath>/<appId>/datas/workflow_form.json; null when there is no such form. */
	public Map<String, Object> exportForm() {
		String table = "1".equals(Util.null2String(params.get("isbill"))) ? "workflow_bill" : "workflow_formbase";
		JSONObject content = RowFile.content(table, Util.null2String(params.get("formid")));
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
