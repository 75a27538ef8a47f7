/* Stand-in for the host platform's backup import, which callers load by name: reads the file that ExportService wrote
 * and adds its rows of the allowed tables as a new workflow (new ids; the form and the node links follow them), then
 * records the import as a batch in workflow_exchange_log / workflow_exchange_uid. */
package weaver.backup.services;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.RowFile;
import weaver.conn.RecordSet;
import weaver.hrm.User;
import weaver.workflow.form.FormManager;

public class ImportService {

	private static long lastBatch;

	private List<String> allowTables = new ArrayList<String>();

	private String confirmValue = "";

	private Map<String, List<String>> newValues = new HashMap<String, List<String>>();

	/* The settings below are taken as given; the stand-in's import does not depend on them. */

	public void setUser(User user) {
	}

	public void setType(String type) {
	}

	public void setImportType(String importType) {
	}

	@SuppressWarnings("rawtypes")
	public void setParam(HashMap param) {
	}

	@SuppressWarnings("rawtypes")
	public void setParams(Map params) {
	}

	public void setSystemType(String systemType) {
	}

	public void setPreCheck(boolean preCheck) {
	}

	public void setClientIP(String clientIP) {
	}

	/** Only rows of these tables are imported. */
	public void setAllowTables(ArrayList<String> tables) {
		allowTables.clear();
		for (String table : tables) {
			allowTables.add(table.toLowerCase());
		}
	}

	/** Imports the file; getConfirmValue() is "" when done, else the reason. */
	public void importByStream(InputStream in) {
		confirmValue = "";
		newValues.clear();
		try {
			JSONObject content = RowFile.read(in, "");
			if (content == null || rows(content, "workflow_base").isEmpty()) {
				confirmValue = "no workflow in the file";
				return;
			}
			Map<String, Integer> billIds = new HashMap<String, Integer>();
			for (Object o : rows(content, "workflow_bill")) {
				JSONObject bill = (JSONObject) o;
				int id = new FormManager().getNewFormId();
				RowFile.insert("workflow_bill", bill, id);
				billIds.put(bill.getString("id"), id);
				record("workflow_bill", "id", String.valueOf(id));
			}
			JSONObject base = rows(content, "workflow_base").getJSONObject(0);
			if ("1".equals(base.getString("isbill")) && billIds.containsKey(base.getString("formid"))) {
				base.put("formid", billIds.get(base.getString("formid")));
			}
			String workflowId = RowFile.insert("workflow_base", base, null);
			record("workflow_base", "id", workflowId);
			record("workflow_base", "formid", base.getString("formid"));
			record("workflow_base", "isbill", base.getString("isbill"));
			for (Object o : rows(content, "workflow_nodelink")) {
				JSONObject link = (JSONObject) o;
				link.put("workflowid", workflowId);
				RowFile.insert("workflow_nodelink", link, null);
			}
			String batch = nextBatch();
			RecordSet rs = new RecordSet();
			rs.executeUpdate("insert into workflow_exchange_log (batchcode) values (?)", batch);
			rs.executeUpdate("insert into workflow_exchange_uid (batchcode, groupvalue) values (?,?)", batch, workflowId);
		} catch (RuntimeException e) {
			confirmValue = "import failed: " + e.getMessage();
		}
	}

	public String getConfirmValue() {
		return confirmValue;
	}

	/** The values of column of the rows this import added to table. */
	public List<String> getNewValue(String table, String column) {
		List<String> values = newValues.get(table.toLowerCase() + "." + column.toLowerCase());
		return values == null ? new ArrayList<String>() : values;
	}

	/** The rows of table in content; none when the table is not allowed. */
	private JSONArray rows(JSONObject content, String table) {
		JSONArray rows = allowTables.contains(table) ? content.getJSONArray(table) : null;
		return rows == null ? new JSONArray() : rows;
	}

	private void record(String table, String column, String value) {
		String key = table + "." + column;
		if (!newValues.containsKey(key)) {
			newValues.put(key, new ArrayList<String>());
		}
		newValues.get(key).add(value);
	}

	/** A batch code above every earlier one. */
	private static synchronized String nextBatch() {
		lastBatch = Math.max(System.currentTimeMillis(), lastBatch + 1);
		return String.valueOf(lastBatch);
	}
}
