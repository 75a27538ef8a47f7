/* Stand-in for the host platform's virtual organisation (sub companies): the stand-in has no virtual organisation, so no sub company has virtual children. */
package weaver.hrm.companyvirtual;

public class SubCompanyVirtualComInfo {

	/** The ids of the children of id, appended to ids as ",child"; there are none, so ids comes back unchanged. */
	public static String getAllChildSubcompanyId(String id, String ids) {
		return ids;
	}
}
