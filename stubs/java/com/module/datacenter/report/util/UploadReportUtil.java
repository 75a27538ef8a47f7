/* Stand-in for the host platform's data-center report-sheet import: adds the sheets that ExportSheetUtil wrote as new
 * sheets. */
package com.module.datacenter.report.util;

import java.util.HashMap;
import java.util.Map;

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
		Map<String, Object> done = RowFile.importMobile(path, "edc_reportsheet", ExportSheetUtil.FILE, RowFile.NEW);
		Map<String, Object> result = new HashMap<String, Object>();
		boolean ok = Integer.valueOf(1).equals(done.get("status"));
		result.put("status", String.valueOf(ok));
		if (!ok) {
			result.put("errormsg", done.get("msg"));
		}
		return result;
	}
}
