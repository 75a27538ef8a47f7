/*
 * Data access for design apps stored under a component, with their versions and the visibility
 * scopes attached to them. Reads run on a plain RecordSet, and multi-step writes run on a
 * RecordSetTrans with auto-commit off, rolling back on failure. appList, scopeList and versionList
 * build beans from joined rows. addScopes and deleteScopes change scope rows, then re-run the
 * release steps when the app's code folder is marked released. flowNum and nameList build display
 * names that do not collide, and the static insert methods return the parameterised SQL shared
 * with other callers.
 */
package com.pritavel.dev.dao;

import com.pritavel.dev.bean.EdesignApp;
import com.pritavel.dev.bean.EdesignAppScope;
import com.pritavel.dev.bean.EdesignAppVersion;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.DateUtil;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.ecode.cmd.ReleaseManager;
import com.pritavel.ecode.dao.ReleaseDao;
import com.pritavel.ecode.task.EcodeReleaseTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import weaver.conn.DBUtil;
import weaver.conn.RecordSet;
import weaver.conn.RecordSetTrans;
import weaver.hrm.User;

public class EdesignDao {
	
	
	public void addApp(EdesignApp edesignApp){
		EdesignAppVersion appVersion = edesignApp.getAppVersion();
		RecordSetTrans  rs= new RecordSetTrans();
		rs.setAutoCommit(false);
		"oracle".equalsIgnoreCase(rs.getDBType());
		try{
			EdesignDao.insertApp();
			rs.commit();
		}catch(Exception e){
			e.printStackTrace();
			rs.rollback();
		}
	}
	
	public static String insertApp() {
		return "insert into cloudstore_edesign (id,component_id,app_id,creater,create_date,create_time) values (?,?,?,?,?, ?)";
	}
	
	/**
	 * Returns the component's apps with their in-use version, most recently modified first and
	 * ties broken by version id. Each app is then flagged as having permission when at least one
	 * scope row refers to it.
	 */
	public List<EdesignApp> appList(String componentId) throws EcodeException{
		if(StringUtils.isBlank(componentId)) throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
		List<EdesignApp> list = new ArrayList<EdesignApp>();
		List<String> mainIds = new ArrayList<String>();
		RecordSet rs = new RecordSet();
		String sql = "select e.id,e.app_id,e.creater,ev.name,ev.flow_num,ev.version,ev.code_json,ev.batch,ev.default_style,ev.effective_global from cloudstore_edesign e left join cloudstore_edesign_version ev on e.id = ev.main_id where e.deleted = 'n' and ev.deleted = 'n' and ev.in_use = 'y' and component_id = ? order by ev.modify_date desc,ev.modify_time desc,ev.id asc";
		rs.executeQuery(sql, new Object[]{componentId});
		while(rs.next()){
			int id = rs.getInt("id");
			String appId = rs.getString("app_id");
			String name = rs.getString("name");
			int flowNum = rs.getInt("flow_num");
			int creater = rs.getInt("creater");
			float batch = rs.getFloat("batch");
			String defaultStyle = rs.getString("default_style");
			String effectiveGlobal = rs.getString("effective_global");
			String codeJson = rs.getString("code_json");
			// The version's display name comes from CodeEditUtil.flowName applied to name and
			// flow_num, the same form that nameList produces.
			EdesignApp app = new EdesignApp(id,componentId,appId,new EdesignAppVersion(id, CodeEditUtil.flowName(name, flowNum), codeJson, batch, defaultStyle, effectiveGlobal));
			mainIds.add(String.valueOf(id));
			list.add(app);
		}
		Map<Integer, Boolean> hasPermissionMap = new HashMap<Integer, Boolean>();
		List<String> params = new ArrayList<String>();
		// transListIn fills params from the comma-joined ids, and its first returned element is
		// spliced into the IN clause. When no apps were read, params stays empty and the scope
		// query is skipped.
		Object[] objects = DBUtil.transListIn(CodeEditUtil.list2string(mainIds), params);
		if(params.size()>0){
			sql = "select id,main_id from cloudstore_edesign_scope where main_id in ("+objects[0]+")";
			rs.executeQuery(sql, new Object[]{params});
			while(rs.next()){
				int id = rs.getInt("id");
				int mainId = rs.getInt("main_id");
				// Any scope row with a positive id marks its app. Apps without such a row keep
				// whatever hasPermission the bean starts with, because the loop below only sets
				// entries present in the map.
				if(id>0){
					hasPermissionMap.put(mainId, true);
				}
			}
		}
		for (EdesignApp app : list) {
			if(hasPermissionMap.containsKey(app.getId())){
				app.setHasPermission(hasPermissionMap.get(app.getId()));
			}
		}
		return list;
	}
	
	public List<EdesignAppScope> scopeList(int num,int size,int id) throws EcodeException{
		if(id<=0) throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
		List<EdesignAppScope> list = new ArrayList<EdesignAppScope>();
		RecordSet rs = new RecordSet();
		// obj_name is picked by obj_type from whichever joined HR table matches. The 'all' type
		// gets a fixed label, and an unknown type gets null.
		String sql = "select s.*, (case when obj_type = 'all' then '所有人' when obj_type = 'user' then hrm.lastname when obj_type = 'department' then dep.departmentmark when obj_type = 'subcompany' then sub.subcompanyname when obj_type = 'role' then ro.rolesmark when obj_type = 'job' then jo.jobtitlemark else null end ) as obj_name from cloudstore_edesign_scope s left join hrmresource hrm on s.obj_id = hrm.id left join hrmdepartment dep on s.obj_id = dep.id left join hrmsubcompany sub on s.obj_id = sub.id left join hrmroles ro on s.obj_id = ro.id left join hrmjobtitles jo on s.obj_id = jo.id where main_id = ?";
		rs.executeQuery(sql, new Object[]{id});
		while(rs.next()){
			int scopeId = rs.getInt("id");
			int mainId = rs.getInt("main_id");
			String appId = rs.getString("app_id");
			int objId = rs.getInt("obj_id");
			String objType = rs.getString("obj_type");
			String includeSubordinate = rs.getString("include_subordinate");
			int secLevelMin = rs.getInt("sec_level_min");
			int secLevelMax = rs.getInt("sec_level_max");
			int roleJobLevel = rs.getInt("role_job_level");
			EdesignAppScope scope = new EdesignAppScope(scopeId, mainId, appId, objId, objType, includeSubordinate, secLevelMin, secLevelMax, roleJobLevel);
			scope.setObjName(rs.getString("obj_name"));
			list.add(scope);
		}
		return setTypeName(list);
	}
	
	/**
	 * Adds a display label for each scope's object type, changing the beans in place and returning
	 * the same list. Types other than the six listed keep no type name.
	 */
	private static List<EdesignAppScope> setTypeName(List<EdesignAppScope> list){
		for (EdesignAppScope scope : list) {
			switch (scope.getObjType()) {
			case "all":
				scope.setTypeName("所有人");
				break;
			case "user":
				scope.setTypeName("人力资源");
				break;
			case "subcompany":
				scope.setTypeName("分部");
				break;
			case "department":
				scope.setTypeName("部门");
				break;
			case "role":
				scope.setTypeName("角色");
				break;
			case "job":
				scope.setTypeName("岗位");
				break;
			default:
				break;
			}
		}
		return list;
	}
	
	/**
	 * Lists every version row under the given main id, deleted ones included, with no ordering.
	 */
	public List<EdesignAppVersion> versionList(int num,int size,int id) throws EcodeException{
		if(id<=0) throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
		List<EdesignAppVersion> list = new ArrayList<EdesignAppVersion>();
		RecordSet rs = new RecordSet();
		String sql = "select cev.*,hrm.lastname user_name,hrmm.lastname manager_name from cloudstore_edesign_version cev left join hrmresource hrm on cev.user_id = hrm.id left join hrmresourcemanager hrmm on cev.user_id = hrmm.id where cev.main_id = ?";
		rs.executeQuery(sql, new Object[]{id});
		while(rs.next()){
			int verId = rs.getInt("id");
			int mainId = rs.getInt("main_id");
			String appId = rs.getString("app_id");
			int userId = rs.getInt("user_id");
			int version = rs.getInt("version");
			String codeJson = rs.getString("code_json");
			String name = rs.getString("name");
			String clientIp = rs.getString("client_ip");
			String description = rs.getString("description");
			String modifyDate = rs.getString("modify_date");
			String modifyTime = rs.getString("modify_time");
			String userName = rs.getString("user_name");
			String managerName = rs.getString("manager_name");
			// The editor's name comes from hrmresource first. When that is blank it falls back to
			// the hrmresourcemanager row that has the same id.
			if(StringUtils.isBlank(userName)){
				userName = managerName;
			}
			EdesignAppVersion appVersion = new EdesignAppVersion();
			appVersion.setId(verId);
			appVersion.setMainId(mainId);
			appVersion.setAppId(appId);
			appVersion.setUserId(userId);
			appVersion.setVersion(version);
			appVersion.setCodeJson(codeJson);
			appVersion.setName(name);
			appVersion.setClientIp(clientIp);
			appVersion.setDescription(description);
			appVersion.setModifyDate(modifyDate);
			appVersion.setModifyTime(modifyTime);
			appVersion.setUserName(userName);
			list.add(appVersion);
		}
		return list;
	}
	
	/**
	 * The result is whatever executeUpdate reports. A non-positive id is rejected before any SQL
	 * runs.
	 */
	public boolean updateVersionDesc(int id,String desc) throws Exception{
		if(id<=0) throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
		RecordSet rs = new RecordSet();
		String sql = "update cloudstore_edesign_version set description = ? where id = ? ";
		return rs.executeUpdate(sql, new Object[]{desc,id});
	}
	
	/**
	 * Inserts each scope unless an equivalent one already exists, all in one transaction. Any
	 * invalid entry throws, rolls back the rows already inserted and rethrows the exception to the
	 * caller.
	 */
	public void addScopes(List<EdesignAppScope> scopeList,User user) throws Exception{
		RecordSetTrans rs = new RecordSetTrans();
		rs.setAutoCommit(false);
		int mainId = 0;
		String appId = null;
		try{
			for (EdesignAppScope scope : scopeList) {
				int id = EcodeUtil.unId();
				appId = scope.getAppId();
				int userId = user.getUID();
				int objId = scope.getObjId();
				int secLevelMin = scope.getSecLevelMin();
				int secLevelMax = scope.getSecLevelMax();
				int roleJobLevel = scope.getRoleJobLevel();
				int jobDepSubId = scope.getJobDepSubId();
				String objType = scope.getObjType();
				String includeSubordinate = scope.getIncludeSubordinate();
				String date = DateUtil.getNowDate();
				String time = DateUtil.getNowTime();
				// Security levels must not be negative, and every type except 'all' needs an
				// obj_id of zero or more.
				if(secLevelMin<0||secLevelMax<0) throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
				if(!"all".equals(objType)&&objId<0) throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
				String sql = null;
				// The main id is looked up only until a positive one is found, from the first
				// scope's app_id. Later scopes reuse it, so the whole list is expected to belong
				// to one app.
				if(mainId<=0){
					sql = "select id from cloudstore_edesign where deleted = 'n' and app_id = ?";
					rs.executeQuery(sql, new Object[]{appId});
					if(rs.next()) {
						mainId = rs.getInt("id");
					}
				}
				// The duplicate check compares different columns for each type. For example,
				// 'user' compares only obj_id, while 'department' and 'subcompany' also compare
				// include_subordinate and the security range.
				switch (objType) {
				case "all":
					sql = "select id from cloudstore_edesign_scope where app_id = ? and obj_type = ? and sec_level_min = ? and sec_level_max = ?";
					rs.executeQuery(sql, new Object[]{appId, objType, secLevelMin, secLevelMax});
					break;
				case "user":
					sql = "select id from cloudstore_edesign_scope where app_id = ? and obj_type = ? and obj_id = ?";
					rs.executeQuery(sql, new Object[]{appId, objType,objId});
					break;
				case "department":
					sql = "select id from cloudstore_edesign_scope where app_id = ? and obj_type = ? and obj_id = ? and include_subordinate = ? and sec_level_min = ? and sec_level_max = ?";
					rs.executeQuery(sql, new Object[]{appId, objType,objId,includeSubordinate,secLevelMin,secLevelMax});
					break;
				case "subcompany":
					sql = "select id from cloudstore_edesign_scope where app_id = ? and obj_type = ? and obj_id = ? and include_subordinate = ? and sec_level_min = ? and sec_level_max = ?";
					rs.executeQuery(sql, new Object[]{appId, objType,objId,includeSubordinate,secLevelMin,secLevelMax});
					break;
				case "role":
					sql = "select id from cloudstore_edesign_scope where app_id = ? and obj_type = ? and obj_id = ? and role_job_level = ? and sec_level_min = ? and sec_level_max = ?";
					rs.executeQuery(sql, new Object[]{appId, objType,objId,roleJobLevel,secLevelMin,secLevelMax});
					break;
				case "job":
					// A job scope at level 0 is matched without job_dep_sub_id. Any other level
					// needs a non-negative job_dep_sub_id and includes it in the match.
					if(roleJobLevel==0){
						sql = "select id from cloudstore_edesign_scope where app_id = ? and obj_type = ? and obj_id = ? and role_job_level = ? and sec_level_min = ? and sec_level_max = ?";
						rs.executeQuery(sql, new Object[]{appId, objType,objId,roleJobLevel,secLevelMin,secLevelMax});
					}else{
						if(jobDepSubId<0) throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
						sql = "select id from cloudstore_edesign_scope where app_id = ? and obj_type = ? and obj_id = ? and role_job_level = ? and sec_level_min = ? and sec_level_max = ? and job_dep_sub_id = ?";
						rs.executeQuery(sql, new Object[]{appId, objType,objId,roleJobLevel,secLevelMin,secLevelMax,jobDepSubId});
					}
					break;
				default:
					throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
				}
				// A matching row means this scope already exists, so it is skipped rather than
				// inserted a second time.
				if(rs.next()) continue;
				sql = insertAppScope();
				// The arguments follow the column order of insertAppScope, and both id and the
				// timestamp are generated for each scope.
				rs.executeUpdate(sql, new Object[]{id,mainId,appId,userId,objId,objType,includeSubordinate,secLevelMin,secLevelMax,roleJobLevel,jobDepSubId,date,time});
			}
			boolean released = Boolean.FALSE;
			// The release status is read for the app_id of the last scope in the list. It is
			// checked inside the transaction, before commit.
			rs.executeQuery("select status from cloudstore_codefolder where deleted = 0 and id = ?", new Object[]{appId});
			if(rs.next()){
				released = "released".equals(rs.getString("status"));
			}
			// The commit comes before the release steps, so those steps run only after the scope
			// changes are stored. A failure in them still reaches the rollback in the catch block
			// and is rethrown.
			rs.commit();
			// For a released app, the init JS and CSS are rebuilt. Unless ReleaseDao.initOrInitX
			// returns true for the app, a full release also runs and the app's release entries are
			// queued on EcodeReleaseTask.
			if(released){
				ReleaseManager.releaseInitJs();
				ReleaseManager.releaseInitCss();
				if(!ReleaseDao.initOrInitX(appId)){
					ReleaseManager.release(user);
					EcodeReleaseTask.relConcurrentLinkedQueue.addAll(ReleaseDao.list(appId));
				}
			}
		}catch(Exception e){
			rs.rollback();
			throw e;
		}
	}
	
	/**
	 * Deletes the scopes with the given comma-separated ids, then re-runs the release steps when
	 * the owning app is marked released. An empty id list throws before any SQL runs.
	 */
	public void deleteScopes(String ids,User user) throws Exception{
		List<String> idList = CodeEditUtil.string2List(ids);
		if(idList.isEmpty()) throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
		RecordSetTrans rs = new RecordSetTrans();
		rs.setAutoCommit(false);
		try{
			String appId = null;
			boolean released = Boolean.FALSE;
			String sql;
			List<String> params = new ArrayList<String>();
			Object[] objects = DBUtil.transListIn(ids, params);
			sql = "select app_id from cloudstore_edesign_scope where id in ("+objects[0]+")";
			rs.executeQuery(sql, new Object[]{params});
			// Only the first returned row supplies app_id, so the release check assumes every id
			// belongs to the same app.
			if(rs.next()) {
				appId = rs.getString("app_id");
			}
			sql = "select status from cloudstore_codefolder where deleted = 0 and id = ?";
			rs.executeQuery(sql, new Object[]{appId});
			if(rs.next()){
				released = "released".equals(rs.getString("status"));
			}
			sql = "delete from cloudstore_edesign_scope where id in ("+objects[0]+")";
			rs.executeUpdate(sql, new Object[]{params});
			rs.commit();
			if(released){
				ReleaseManager.releaseInitJs();
				ReleaseManager.releaseInitCss();
				if(!ReleaseDao.initOrInitX(appId)){
					ReleaseManager.release(user);
					EcodeReleaseTask.relConcurrentLinkedQueue.addAll(ReleaseDao.list(appId));
				}
			}
			
		}catch(Exception e){
			rs.rollback();
			throw e;
		}
	}
	
	/**
	 * Returns the smallest counter i for which flowName(name, i) is not already in use within the
	 * component. For example, if the names for counters 0 and 1 exist, the loop tests 0, 1 and 2
	 * and returns 2. Any exception gives 0.
	 */
	public int flowNum(String componentId,String name){
		try{
			List<String> nameList = nameList(componentId);
			int i = 0;
			String tmp = "";
			do{
				tmp = CodeEditUtil.flowName(name, i);
				i++;
			}while(nameList.contains(tmp));
			return i-1;
		}catch(Exception e){
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Lists the display names of every non-deleted version under the component's non-deleted apps,
	 * including versions that are not in use, and keeps duplicates.
	 */
	public List<String> nameList(String componentId){
		RecordSet rs = new RecordSet();
		List<String> result = new ArrayList<>();
		String name = null;
		int flowNum = 0;
		String sql = "select name,flow_num from cloudstore_edesign_version cev left join cloudstore_edesign ce on cev.main_id = ce.id where ce.deleted = 'n' and cev.deleted = 'n' and ce.component_id = ? ";
		rs.executeQuery(sql, new Object[]{componentId});
		while(rs.next()){
			name = rs.getString("name");
			flowNum = rs.getInt("flow_num");
			result.add(CodeEditUtil.flowName(name, flowNum));
		}
		return result;
	}
	
	/**
	 * Seventeen placeholders and no default_style column, in contrast to insertAppVersionComplete,
	 * which takes eighteen.
	 */
	public static String insertAppVersion() {
		return "insert into cloudstore_edesign_version (id,main_id,app_id,user_id,name,flow_num,client_ip,description,version,last_version,in_use,batch,effective_global,code_json,release_code,modify_date,modify_time) values (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?)";
	}
	
	public static String insertAppVersionComplete() {
		return "insert into cloudstore_edesign_version (id,main_id,app_id,user_id,name,flow_num,client_ip,description,version,last_version,in_use,batch,default_style,effective_global,code_json,release_code,modify_date,modify_time) values (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?)";
	}

	/**
	 * Thirteen placeholders, in the column order used by addScopes.
	 */
	public static String insertAppScope() {
		return "insert into cloudstore_edesign_scope (id,main_id,app_id,user_id,obj_id,obj_type,include_subordinate,sec_level_min,sec_level_max,role_job_level,job_dep_sub_id,modify_date,modify_time) values (?,?,?,?,?, ?,?,?,?,?, ?,?,?)";
	}
	
	public static String insertAppLog() {
		return "insert into cloudstore_edesign_log (id,main_id,app_id,obj_id,obj_type,client_ip,operate_type,origin_content,new_content,modify_date,modify_time) values (?,?,?,?,?, ?,?,?,?,?, ?)";
	}
	
}
