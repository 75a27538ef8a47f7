/* Stand-in for the host platform's virtual organisation (departments): the stand-in has no virtual organisation, so no department has virtual children. */
package weaver.hrm.companyvirtual;

public class DepartmentVirtualComInfo {

	/** The ids of the children of id, appended to ids as ",child"; there are none, so ids comes back unchanged. */
	public static String getAllChildDepartId(String id, String ids) {
		return ids;
	}
}
