/* Stand-in for the host platform's department cache: reads hrmdepartment (supdepid = superior department). */
package weaver.hrm.company;

public class DepartmentComInfo {

	private static final OrgTable TABLE = new OrgTable("hrmdepartment", "supdepid");

	public String getDepartmentname(String id) {
		return TABLE.get(id, "departmentname");
	}

	public String getDepartmentmark(String id) {
		return TABLE.get(id, "departmentmark");
	}

	/** The superior departments, nearest first, comma-separated ("" for a top department). */
	public String getAllSupDepartment(String id) {
		return TABLE.allSup(id);
	}

	/** ids with ",child" appended for every department below id. */
	public static String getAllChildDepartId(String id, String ids) {
		return TABLE.allChild(id, ids);
	}
}
