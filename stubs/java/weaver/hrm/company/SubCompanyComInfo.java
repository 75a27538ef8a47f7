/* Stand-in for the host platform's subcompany cache: reads hrmsubcompany (supsubcomid = superior subcompany). */
package weaver.hrm.company;

public class SubCompanyComInfo {

	private static final OrgTable TABLE = new OrgTable("hrmsubcompany", "supsubcomid");

	public String getSubCompanyname(String id) {
		return TABLE.get(id, "subcompanyname");
	}

	/** The superior subcompanies, nearest first, comma-separated ("" for a top subcompany). */
	public String getAllSupCompany(String id) {
		return TABLE.allSup(id);
	}

	/** ids with ",child" appended for every subcompany below id. */
	public static String getAllChildSubcompanyId(String id, String ids) {
		return TABLE.allChild(id, ids);
	}
}
