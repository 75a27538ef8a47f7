/* Stand-in for the host platform's form-template (layout) service, which callers load by name: an export is a zip of
 * the layouts' workflow_initlayout rows as a small JSON file (see host.RowFile); an import reads such a zip from an
 * attachment and adds the layouts as new ones. */
package com.engine.workflow.biz.excelDesign;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.RowFile;
import weaver.file.ImageFileManager;
import weaver.hrm.User;

public class InitTemplateListBiz {

	private static final String FILE = "workflow_initlayout.json";

	/** Name and suffix of the last export's file. */
	private String filename;

	private String fileSuffix;

	public InitTemplateListBiz(User user) {
	}

	/** The zip of the layouts layoutids (comma-separated); null when there are none. */
	public InputStream excelExport(String layoutids) {
		JSONObject content = RowFile.content("workflow_initlayout", layoutids);
		if (content == null) {
			return null;
		}
		filename = "workflow_initlayout_" + layoutids.replace(',', '_');
		fileSuffix = ".zip";
		return new ByteArrayInputStream(RowFile.zip(FILE, content));
	}

	/** Imports the layouts of attachment fileid: "status" true, or false and "msg". */
	public Map<String, Object> excelImport(int fileid) {
		Map<String, Object> result = new HashMap<String, Object>();
		try {
			InputStream in = ImageFileManager.getInputStreamById(fileid);
			JSONObject content = in == null ? null : RowFile.read(in, FILE);
			if (content == null) {
				result.put("status", false);
				result.put("msg", "no form template in attachment " + fileid);
				return result;
			}
			RowFile.insertAll(content, "workflow_initlayout", RowFile.NEW);
			result.put("status", true);
		} catch (RuntimeException e) {
			result.put("status", false);
			result.put("msg", e.getMessage());
		}
		return result;
	}
}
