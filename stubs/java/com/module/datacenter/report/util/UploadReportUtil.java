/* Stand-in for the host platform's data-center report-sheet import: adds the sheets that ExportSheetUtil wrote as new
 * sheets. */
package com.module.datacenter.report.util;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.RowFile;
import weaver.hrm.User;

public class UploadReportUtil {

	private String path;

	/** path: the uploaded package (a zip, or a folder). */
	public UploadReportUtil(String groups, String path, User user) {
		this.path = path;
	}

	/** "status" "true" when done, else "false" and "errormsg". */
	public Map<String, Object> startUpload() {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			JSONObject content = RowFile.read(path, ExportSheetUtil.FILE);
			if (content == null) {
				result.put("status", "false");
				result.put("errormsg", ExportSheetUtil.FILE + " not found in " + path);
				return result;
			}
			RowFile.insertAll(content, "edc_reportsheet", RowFile.NEW);
			result.put("status", "true");
		} catch (RuntimeException e) {
			result.put("status", "false");
			result.put("errormsg", e.getMessage());
		}
		return result;
	}
}
