/* Stand-in for the host platform's backup export, which callers load by name: a workflow's workflow_base row, its
 * workflow_nodelink rows and (unless ignored) its workflow_bill row as a small JSON file under
 * <root>/filesystem/backup/. */
package weaver.backup.services;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import com.engine.edc.util.UUID;

import host.RowFile;
import weaver.file.FileUpload;
import weaver.hrm.User;

public class ExportService {

	private List<String> ignoredTables = new ArrayList<String>();

	public void setUser(User user) {
	}

	/** Leaves out the base data (people, organisation); the stand-in's export holds none anyway. */
	public void ignoreBaseData() {
	}

	public void addIgnoreTable(String table) {
		ignoredTables.add(table.toLowerCase());
	}

	/** params: "type" "workflow" and "id". Answers the path of the written file. */
	@SuppressWarnings("rawtypes")
	public String export(HashMap params) {
		String id = String.valueOf(params.get("id"));
		List<Map<String, String>> base = RowFile.rows("workflow_base", "id", id);
		if (!"workflow".equals(params.get("type")) || base.isEmpty()) {
			throw new IllegalArgumentException("no workflow " + id);
		}
		JSONObject content = new JSONObject();
		content.put("workflow_base", base);
		content.put("workflow_nodelink", RowFile.rows("workflow_nodelink", "workflowid", id));
		if ("1".equals(base.get(0).get("isbill")) && !ignoredTables.contains("workflow_bill")) {
			content.put("workflow_bill", RowFile.rows("workflow_bill", "id", base.get(0).get("formid")));
		}
		File file = new File(FileUpload.getCreateDir("") + "backup", "workflow_" + id + "_" + UUID.randomKey() + ".json");
		file.getParentFile().mkdirs();
		RowFile.save(file, content);
		return file.getAbsolutePath();
	}
}
