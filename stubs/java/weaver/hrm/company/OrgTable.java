/* Helper of the host stand-ins (not a host class): reads a table of the organisation tree (hrmdepartment, hrmsubcompany)
 * whose column sup holds the superior's id. */
package weaver.hrm.company;

import weaver.conn.RecordSet;
import weaver.general.Util;

class OrgTable {

	private final String table;

	private final String sup;

	OrgTable(String table, String sup) {
		this.table = table;
		this.sup = sup;
	}

	String get(String id, String col) {
		RecordSet rs = new RecordSet();
		rs.executeQuery("select * from " + table + " where id=?", Util.getIntValue(id));
		return rs.next() ? Util.null2String(rs.getString(col)) : "";
	}

	/** The superiors, nearest first, comma-separated ("" for a top row). */
	String allSup(String id) {
		StringBuilder ids = new StringBuilder();
		String up = get(id, sup);
		while (Util.getIntValue(up, 0) > 0 && !("," + ids + ",").contains("," + up + ",")) {
			ids.append(ids.length() > 0 ? "," : "").append(up);
			up = get(up, sup);
		}
		return ids.toString();
	}

	/** ids with ",child" appended for every row below id. */
	String allChild(String id, String ids) {
		RecordSet rs = new RecordSet();
		rs.executeQuery("select id from " + table + " where " + sup + "=? and id<>" + sup, Util.getIntValue(id));
		while (rs.next()) {
			String child = rs.getString("id");
			if (!(ids + ",").contains("," + child + ",")) {
				ids = allChild(child, ids + "," + child);
			}
		}
		return ids;
	}
}
