/* Stand-in for the host platform's department cache: reads hrmdepartment (supdepid = superior department). */
package weaver.hrm.company;

import weaver.conn.RecordSet;
import weaver.general.Util;

public class DepartmentComInfo {

	private static String get(String id, String col) {
		RecordSet rs = new RecordSet();
		rs.executeQuery("select * from hrmdepartment where id=?", Util.getIntValue(id));
		return rs.next() ? Util.null2String(rs.getString(col)) : "";
	}

	public String getDepartmentname(String id) {
		return get(id, "departmentname");
	}

	public String getDepartmentmark(String id) {
		return get(id, "departmentmark");
	}

	/** The superior departments, nearest first, comma-separated ("" for a top department). */
	public String getAllSupDepartment(String id) {
		StringBuilder ids = new StringBuilder();
		String sup = get(id, "supdepid");
		while (Util.getIntValue(sup, 0) > 0 && !("," + ids + ",").contains("," + sup + ",")) {
			ids.append(ids.length() > 0 ? "," : "").append(sup);
			sup = get(sup, "supdepid");
		}
		return ids.toString();
	}

	/** ids with ",child" appended for every department below id. */
	public static String getAllChildDepartId(String id, String ids) {
		RecordSet rs = new RecordSet();
		rs.executeQuery("select id from hrmdepartment where supdepid=? and id<>supdepid", Util.getIntValue(id));
		while (rs.next()) {
			String child = rs.getString("id");
			if (!(ids + ",").contains("," + child + ",")) {
				ids = getAllChildDepartId(child, ids + "," + child);
			}
		}
		return ids;
	}
}
