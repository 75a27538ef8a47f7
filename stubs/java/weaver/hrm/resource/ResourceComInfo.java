/* Stand-in for the host platform's people cache: reads hrmresource (administrators from hrmresourcemanager). */
package weaver.hrm.resource;

import weaver.conn.RecordSet;
import weaver.general.Util;

public class ResourceComInfo {

	/** Column col of person id ("" when absent or NULL). */
	private static String get(String id, String col) {
		RecordSet rs = new RecordSet();
		rs.executeQuery("select * from hrmresource where id=?", Util.getIntValue(id));
		if (!rs.next()) {
			rs.executeQuery("select * from hrmresourcemanager where id=?", Util.getIntValue(id));
			if (!rs.next()) {
				return "";
			}
		}
		return Util.null2String(rs.getString(col));
	}

	public String getLoginID(String id) {
		return get(id, "loginid");
	}

	public String getFirstname(String id) {
		return get(id, "firstname");
	}

	public String getLastname(String id) {
		return get(id, "lastname");
	}

	public String getResourcename(String id) {
		return get(id, "lastname");
	}

	public String getDepartmentID(String id) {
		return get(id, "departmentid");
	}

	public String getSubCompanyID(String id) {
		return get(id, "subcompanyid1");
	}

	public String getSeclevel(String id) {
		return get(id, "seclevel");
	}

	public String getJobTitle(String id) {
		return get(id, "jobtitle");
	}

	public String getManagerID(String id) {
		return get(id, "managerid");
	}

	/** All superiors along the managerid chain, nearest first, comma-separated. */
	public String getManagersIDs(String id) {
		StringBuilder ids = new StringBuilder();
		String manager = getManagerID(id);
		while (Util.getIntValue(manager, 0) > 0 && !("," + ids + ",").contains("," + manager + ",")) {
			ids.append(ids.length() > 0 ? "," : "").append(manager);
			manager = getManagerID(manager);
		}
		return ids.toString();
	}
}
