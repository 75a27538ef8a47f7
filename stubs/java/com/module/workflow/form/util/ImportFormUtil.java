/* Stand-in for the host platform's workflow form import: adds the form row that ExportFormUtil wrote as a new form
 * (a workflow_bill row gets a new id from FormManager). */
package com.module.workflow.form.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.RowFile;
import weaver.hrm.User;
import weaver.workflow.form.FormManager;

public class ImportFormUtil {

	/** params: "param_ip", the client's address. */
	public ImportFormUtil(User user, Map<String, Object> params) {
	}

	/** "status" (Boolean) and, on failure, "errormsg". */
	public Map<String, Object> importForm(String path) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			JSONObject content = RowFile.read(path, ExportFormUtil.FILE);
			if (content == null) {
				result.put("status", false);
				result.put("errormsg", ExportFormUtil.FILE + " not found in " + path);
				return result;
			}
			if (content.containsKey("workflow_bill")) {
				for (Object row : content.getJSONArray("workflow_bill")) {
					RowFile.insert("workflow_bill", (JSONObject) row, new FormManager().getNewFormId());
				}
			} else {
				RowFile.insertAll(content, "workflow_formbase", RowFile.NEW);
			}
			result.put("status", true);
		} catch (RuntimeException e) {
			result.put("status", false);
			result.put("errormsg", e.getMessage());
		}
		return result;
	}
}
