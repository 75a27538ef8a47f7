/* Stand-in for the host platform's subcompany cache: reads hrmsubcompany (supsubcomid = superior subcompany). */
package weaver.hrm.company;

import weaver.conn.RecordSet;
import weaver.general.Util;

public class SubCompanyComInfo {

	private static String get(String id, String col) {
		RecordSet rs = new RecordSet();
		rs.executeQuery("select * from hrmsubcompany where id=?", Util.getIntValue(id));
		return rs.next() ? Util.null2String(rs.getString(col)) : "";
	}

	public String getSubCompanyname(String id) {
		return get(id, "subcompanyname");
	}

	/** The superior subcompanies, nearest first, comma-separated ("" for a top subcompany). */
	public String getAllSupCompany(String id) {
		StringBuilder ids = new StringBuilder();
		String sup = get(id, "supsubcomid");
		while (Util.getIntValue(sup, 0) > 0 && !("," + ids + ",").contains("," + sup + ",")) {
			ids.append(ids.length() > 0 ? "," : "").append(sup);
			sup = get(sup, "supsubcomid");
		}
		return ids.toString();
	}

	/** ids with ",child" appended for every subcompany below id. */
	public static String getAllChildSubcompanyId(String id, String ids) {
		RecordSet rs = new RecordSet();
		rs.executeQuery("select id from hrmsubcompany where supsubcomid=? and id<>supsubcomid", Util.getIntValue(id));
		while (rs.next()) {
			String child = rs.getString("id");
			if (!(ids + ",").contains("," + child + ",")) {
				ids = getAllChildSubcompanyId(child, ids + "," + child);
			}
		}
		return ids;
	}
}
