/* Stand-in for the host platform's HR service helper: the system administrator test (hrmresourcemanager). */
package com.api.hrm.util;

import weaver.conn.RecordSet;
import weaver.general.Util;

public class ServiceUtil {

	public static boolean isAdmin(String uid) {
		RecordSet rs = new RecordSet();
		rs.executeQuery("select id from hrmresourcemanager where id=?", Util.getIntValue(uid));
		return rs.next();
	}
}
