/* Stand-in for the host platform's rights check: user 1 holds every right, others through a role (hrmrolemembers/systemrightroles/systemrights). */
package weaver.systeminfo.systemright;

import weaver.conn.RecordSet;
import weaver.hrm.User;

public class CheckUserRight {

	public boolean checkUserRight(String rightKey, User user) {
		if (user == null) {
			return false;
		}
		if (user.getUID() == 1) {
			return true;
		}
		RecordSet rs = new RecordSet();
		rs.executeQuery("select r.id from systemrights r join systemrightroles s on s.rightid = r.id"
				+ " join hrmrolemembers m on m.roleid = s.roleid where r.rightdetail = ? and m.resourceid = ?", rightKey, user.getUID());
		return rs.next();
	}
}
