/* Stand-in for the host platform's HR common service: role memberships read from hrmrolemembers. */
package com.engine.common.service.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.engine.common.service.HrmCommonService;

import weaver.conn.RecordSet;
import weaver.general.Util;

public class HrmCommonServiceImpl implements HrmCommonService {

	@Override
	public List<Object> getRoleInfo(int uid) {
		List<Object> list = new ArrayList<Object>();
		RecordSet rs = new RecordSet();
		rs.executeQuery("select roleid,rolelevel from hrmrolemembers where resourceid=? order by roleid", uid);
		while (rs.next()) {
			Map<String, String> role = new HashMap<String, String>();
			role.put("roleid", rs.getString("roleid"));
			role.put("rolelevel", rs.getString("rolelevel"));
			list.add(role);
		}
		return list;
	}

	@Override
	public String getRoleMemberIds(int roleId, String rolelevel) {
		StringBuilder ids = new StringBuilder();
		for (Object id : getRoleMembers(roleId, rolelevel)) {
			ids.append(ids.length() > 0 ? "," : "").append(id);
		}
		return ids.toString();
	}

	@Override
	public List<Object> getRoleMembers(int roleId, String rolelevel) {
		List<Object> list = new ArrayList<Object>();
		RecordSet rs = new RecordSet();
		rs.executeQuery("select distinct resourceid from hrmrolemembers where roleid=? and rolelevel>=? order by resourceid",
				roleId, Util.getIntValue(rolelevel, 0));
		while (rs.next()) {
			list.add(rs.getString("resourceid"));
		}
		return list;
	}

	@Override
	public String getRoleIds(int uid) {
		StringBuilder ids = new StringBuilder();
		RecordSet rs = new RecordSet();
		rs.executeQuery("select distinct roleid from hrmrolemembers where resourceid=? order by roleid", uid);
		while (rs.next()) {
			ids.append(ids.length() > 0 ? "," : "").append(rs.getString("roleid"));
		}
		return ids.toString();
	}
}
