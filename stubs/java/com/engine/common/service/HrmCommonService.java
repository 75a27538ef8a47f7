/* Stand-in for the host platform's HR common service: role memberships (hrmrolemembers). */
package com.engine.common.service;

import java.util.List;

public interface HrmCommonService {

	/** The user's roles: maps with "roleid" and "rolelevel" (text). */
	List<Object> getRoleInfo(int uid);

	/** The ids of the role's members at rolelevel or above, comma-separated. */
	String getRoleMemberIds(int roleId, String rolelevel);

	/** The ids (text) of the role's members at rolelevel or above. */
	List<Object> getRoleMembers(int roleId, String rolelevel);

	/** The user's role ids, comma-separated. */
	String getRoleIds(int uid);
}
