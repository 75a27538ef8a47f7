/*
 * Serves paged list queries and keyword searches over folders, permissions, roles, app versions,
 * release paths and the edesign tables. Most methods open their own auto-committing MyBatis
 * session, ask RecordSet for the database type, pick the mapper query written for MySQL, Oracle or
 * SQL Server, and close the session in a finally block. The paged methods clamp page and size,
 * derive a row offset, and return a map holding one page of rows plus a total from a separate
 * count query. corName and parseName fill display names on fetched rows. The search methods turn
 * hits into tree nodes through FolderTypeDao and merge them with CompatibleService.
 */
package com.pritavel.dev.entry;

import com.pritavel.dev.api.mapper.AppVersionMapper;
import com.pritavel.dev.api.mapper.EcodeResourceMapper;
import com.pritavel.dev.api.mapper.EcodeSearchMapper;
import com.pritavel.dev.api.mapper.EdesignMapper;
import com.pritavel.dev.api.mapper.FolderLogMapper;
import com.pritavel.dev.api.mapper.FolderMapper;
import com.pritavel.dev.api.mapper.HrmRoleMapper;
import com.pritavel.dev.api.mapper.PermissionMapper;
import com.pritavel.dev.api.mapper.ReleasePathMapper;
import com.pritavel.dev.bean.AppVersion;
import com.pritavel.dev.bean.Authorized;
import com.pritavel.dev.bean.EcodeSearch;
import com.pritavel.dev.bean.EdesignAppLog;
import com.pritavel.dev.bean.EdesignAppScope;
import com.pritavel.dev.bean.EdesignAppVersion;
import com.pritavel.dev.bean.Folder;
import com.pritavel.dev.bean.HrmRole;
import com.pritavel.dev.bean.OperateLog;
import com.pritavel.dev.bean.Permission;
import com.pritavel.dev.bean.ReleaseLog;
import com.pritavel.dev.bean.ReleasePath;
import com.pritavel.dev.dao.CodeEditDao;
import com.pritavel.dev.dao.FolderTypeDao;
import com.pritavel.dev.dao.PermissionDao;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.CompatibleService;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.CodeEditUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.session.SqlSession;

import weaver.conn.RecordSet;
import weaver.conn.mybatis.MyBatisFactory;
import weaver.general.BaseBean;
import weaver.general.Util;
import weaver.hrm.User;

/**
 * @describe:支持分页查询
 */
public class PagingManager {
	/**
	 * 资源流程查询列表
	 * @param folder
	 * @param page
	 * @param size
	 * @return
	 */
	public Map releaseList(Folder folder, int page, int size){
		BaseBean bb = new BaseBean();
		SqlSession session = null;
		Map<String, Object> map = new HashMap<String, Object>();
		// Pages below 1 become 1 and sizes below 1 become 10, so the offset below is never
		// negative.
		page = page > 0 ? page : 1;
		size = size > 0 ? size : 10;
		List<ReleaseLog> datas = null;
		List typeIds = folder.getTypeIds();
		// Rows skipped before this page: page 3 with size 10 gives offset 20.
		int offset = (page - 1) * size;
		try{
			// openSession(true) gives an auto-commit session. If opening fails, session stays
			// null, getMapper below throws, the outer catch logs it, and an empty map is returned.
			session = MyBatisFactory.sqlSessionFactory.openSession(true);
		}catch(Exception e){
			e.printStackTrace();
			bb.writeLog("MyBatis error");
		}
		try {
			FolderMapper mapper = session.getMapper(FolderMapper.class);
			RecordSet rs = new RecordSet();
			String dbType = rs.getDBType();
			bb.writeLog("dbType = "+ dbType);
			int count = 0;
			// The database type picks the dialect query. A type matching none of the three leaves
			// datas null and count 0.
			if("mysql".equalsIgnoreCase(dbType)){
				String folderName = folder.getName();
				if(CodeEditUtil.containChinese(folderName)){
					folderName = new String(folderName.getBytes("ISO8859-1"), "utf-8");
					folderName = new String(folderName.getBytes("gbk"), "utf-8");
				}
				datas = mapper.folderListMysql(offset, size, folder, typeIds);
				count = mapper.countFolder(folder, typeIds);
			} else if("oracle".equalsIgnoreCase(dbType)){
				String folderName = folder.getName();
				if(CodeEditUtil.containChinese(folderName)){
					folder.setName(folderName);
				}
				// The Oracle query takes a start and an end position instead of an offset and a
				// length. Page 3 with size 10 passes 21 and 30, where the MySQL and SQL Server
				// branches pass 20 and 10.
				datas = mapper.folderListOracle(offset + 1, page * size, folder, typeIds);
				count = mapper.countFolder(folder, typeIds);
			} else if("sqlserver".equalsIgnoreCase(dbType)){
				datas = mapper.folderListSqlServer(offset, size, folder, typeIds);
				// SQL Server has its own count query; the MySQL and Oracle branches share
				// countFolder.
				count = mapper.countFolderSql(folder, typeIds);
			}
			// corName changes folder names and fills blank user names on the rows in place before
			// the page is stored.
			datas = corName(datas);
			// count is the total over the whole filter, not the number of rows on this page.
			map.put("count", count);
			map.put("datas", datas);
		} catch (Exception e) {
			e.printStackTrace();
			bb.writeLog(e);
		} finally {
			if(session != null){
				session.close();
			}
		}
		return map;
	}
	/**
	 * 获取代码根信息
	 * @param folder
	 * @param user
	 * @param page
	 * @param size
	 * @return
	 */
	public Map releaseListAuthorized(Folder folder, User user,  int page, int size){
		BaseBean bb = new BaseBean();
		SqlSession session = null;
		Map<String, Object> map = new HashMap<String, Object>();
		page = page > 0 ? page : 1;
		size = size > 0 ? size : 10;
		List<ReleaseLog> datas = null;
		List typeIds = folder.getTypeIds();
		int offset = (page - 1) * size;
		try{
			session = MyBatisFactory.sqlSessionFactory.openSession(true);
		}catch(Exception e){
			e.printStackTrace();
			bb.writeLog("MyBatis error");
		}
		try {
			FolderMapper mapper = session.getMapper(FolderMapper.class);
			RecordSet rs = new RecordSet();
			String dbType = rs.getDBType();
			
			// The folder's right: the configuration permission, held by the user, a department or a role.
			PermissionDao perDao = new PermissionDao();
			Permission per = new Permission();
			per.setPermission("configuration");
			// getParDepList returns the department ids as one string, which string2List splits
			// into the list form the mapper queries take.
			String depIds = perDao.getParDepList(user);
			List depList = CodeEditUtil.string2List(depIds);
			List roleList = perDao.getRoleListByUser(user);
			
			int count = 0;
			if("mysql".equalsIgnoreCase(dbType)){
				// Each list query and its count query get the same folder, permission, type,
				// department and role arguments, so the total matches the rows being paged.
				datas = mapper.mysqlAuthorizedList(offset, size, folder, per, typeIds, depList, roleList);
				count = mapper.mysqlAuthorizedCount(folder, per, typeIds, depList, roleList);
			} else if("oracle".equalsIgnoreCase(dbType)){
				datas = mapper.oracleAuthorizedList(offset + 1, page * size, folder, per, typeIds, depList, roleList);
				// All three dialects use the same count query, mysqlAuthorizedCount.
				count = mapper.mysqlAuthorizedCount(folder, per, typeIds, depList, roleList);
			} else if("sqlserver".equalsIgnoreCase(dbType)){
				datas = mapper.sqlServerAuthorizedList(offset, size, folder, per, typeIds, depList, roleList);
				count = mapper.mysqlAuthorizedCount(folder, per, typeIds, depList, roleList);
			}
			datas = corName(datas);
			map.put("count", count);
			map.put("datas", datas);
		} catch (Exception e) {
			e.printStackTrace();
			bb.writeLog(e);
		} finally {
			if(session != null){
				session.close();
			}
		}
		return map;
	}
	/**
	 * 仓库日志查询
	 * @param log
	 * @param page
	 * @param size
	 * @return
	 */
	public Map logList(OperateLog log, int page, int size){
		Map<String, Object> map = new HashMap<String, Object>();
		page = page > 0 ? page : 1;
		size = size > 0 ? size : 10;
		List<OperateLog> datas = null;
		int offset = (page - 1) * size;
		// The session is opened outside the try, so a failure here reaches the caller instead of
		// being caught as in the other list methods.
		SqlSession session = MyBatisFactory.sqlSessionFactory.openSession(true);
		try {
			FolderLogMapper mapper = session.getMapper(FolderLogMapper.class);
			RecordSet rs = new RecordSet();
			String dbType = rs.getDBType();
			int count = 0;
			if("mysql".equalsIgnoreCase(dbType)){
				datas = mapper.listMysql(offset, size, log);
				count = mapper.countFolder(log);
			} else if("oracle".equalsIgnoreCase(dbType)){
				// The Oracle branch passes offset and page * size: page 2 with size 10 passes 10
				// and 20.
				datas = mapper.listOracle(offset, page * size, log);
				count = mapper.countFolder(log);
			} else if("sqlserver".equalsIgnoreCase(dbType)){
				datas = mapper.listSqlServer(offset, size, log);
				count = mapper.countFolderSql(log);
			}
			map.put("count", count);
			map.put("datas", datas);
		} catch (Exception e) {
			// Errors are only printed. If a query fails, the map is returned without the count and
			// datas keys.
			e.printStackTrace();
		} finally {
			session.close();
		}
		return map;
	}
	/**
	 * 添加代码根名称格式信息
	 * @param folders
	 * @return
	 */
	public List corName(List<ReleaseLog> folders){
		// Changes each ReleaseLog in place and returns the same list object.
		try{
			CodeEditDao editDao = new CodeEditDao();
			for(ReleaseLog releaseLog : folders){
				String name = releaseLog.getFolderName();
				int flownum = releaseLog.getFlowNum();
				// The display name is built by CodeEditUtil.flowName from the stored folder name
				// and the row's flow number.
				releaseLog.setFolderName(CodeEditUtil.flowName(name, flownum));
				int uid = releaseLog.getUserid();
				String userName = releaseLog.getUseridSpan();
				// Only blank user names are replaced, with the admin name looked up by the row's
				// user id. Rows that already carry a name keep it.
				if(StringUtils.isBlank(userName)){
					releaseLog.setUseridSpan(editDao.getAdminName(uid));
				}
			}
		}catch(Exception e){
			// Any exception, a null list included, ends the loop. The list comes back with the
			// rows processed so far already changed.
			return folders;
		}
		return folders;
	}
	/**
	 * 查询permission
	 * @param permission
	 * @param page
	 * @param size
	 * @return
	 */
	public Map permissionList(Permission permission, int page, int size){
		BaseBean bb = new BaseBean();
		SqlSession session = null;
		Map<String, Object> map = new HashMap<String, Object>();
		page = page > 0 ? page : 1;
		size = size > 0 ? size : 10;
		String folderId = permission.getFolderId();
		List<Permission> datas = null;
		int offset = (page - 1) * size;
		try{
			session = MyBatisFactory.sqlSessionFactory.openSession(true);
		}catch(Exception e){
			e.printStackTrace();
			bb.writeLog("MyBatis error");
		}
		try {
			PermissionMapper mapper = session.getMapper(PermissionMapper.class);
			// Unlike the other list methods, this fetches the whole filtered list and pages it in
			// memory.
			datas = mapper.list(permission);
			// Both subList bounds are clamped to the list size, so a page past the end gives an
			// empty list instead of an exception. With 25 rows and size 10, page 3 gives
			// subList(20, 25) and page 4 gives subList(25, 25). The result is a view backed by the
			// fetched list.
			datas = datas.subList(Math.min(offset, datas.size()), Math.min(offset + size, datas.size()));
			// The total comes from a separate count query with the same filter, not from the size
			// of the fetched list.
			int count = mapper.count(permission);
			for(Permission per : datas){
				String name = per.getName();
				String status = per.getStatus();
				// Only rows with status "creator" get the marker appended. The count is taken with
				// the list's filter.
				if("creator".equals(status)){
					per.setName(name + "（创建者）");
				}
			}
			map.put("count", count);
			map.put("datas", datas);
		} catch (Exception e) {
			e.printStackTrace();
			bb.writeLog(e);
		} finally {
			if(session != null){
				session.close();
			}
		}
		return map;
	}
	/**
	 * 查询角色列表
	 * @param role
	 * @param page
	 * @param size
	 * @return
	 */
	public Map roleList(HrmRole role, int page, int size){
		BaseBean bb = new BaseBean();
		SqlSession session = null;
		Map<String, Object> map = new HashMap<String, Object>();
		page = page > 0 ? page : 1;
		size = size > 0 ? size : 10;
		int offset = (page - 1) * size;
		List<HrmRole> datas = null;
		try{
			session = MyBatisFactory.sqlSessionFactory.openSession(true);
		}catch(Exception e){
			e.printStackTrace();
			bb.writeLog("MyBatis error");
		}
		try {
			HrmRoleMapper mapper = session.getMapper(HrmRoleMapper.class);
			RecordSet rs = new RecordSet();
			String dbType = rs.getDBType();
			bb.writeLog("dbType = "+ dbType);
			int count = 0;
			if("mysql".equalsIgnoreCase(dbType)){
				//取角色id，名称
				datas = mapper.listMysql(offset, size, role);
				count = mapper.count(role);
			} else if("oracle".equalsIgnoreCase(dbType)){
				// As in the other Oracle branches, page 3 with size 10 passes start 21 and end 30.
				datas = mapper.listOracle(offset + 1, page * size, role);
				count = mapper.count(role);
			} else if("sqlserver".equalsIgnoreCase(dbType)){
				datas = mapper.listSqlServer(offset, size, role);
				// SQL Server uses countSql; MySQL and Oracle share count.
				count = mapper.countSql(role);
			}
			map.put("count", count);
			map.put("datas", datas);
		} catch (Exception e) {
			e.printStackTrace();
			bb.writeLog(e);
		} finally {
			if(session != null){
				session.close();
			}
		}
		return map;
	}
	/**
	 * app版本列表
	 * @param appVersion
	 * @param page
	 * @param size
	 */
	public Map appVersionList(AppVersion appVersion, int page, int size) throws Exception {
		SqlSession session = null;
		Map<String, Object> map = new HashMap<String, Object>();
		// Math.max(page, 1) matches the ternary used elsewhere: any page below 1 becomes 1.
		page = Math.max(page, 1);
		size = size > 0 ? size : 10;
		List<AppVersion> datas = null;
		int offset = (page - 1) * size;
		try{
			session = MyBatisFactory.sqlSessionFactory.openSession(true);
		}catch(Exception e){
			// A failed session open is rethrown to the caller as an EcodeException instead of
			// being logged.
			throw new EcodeException(ExceptionEnum.MYBATIS_ERROR);
		}
		try {
			AppVersionMapper mapper = session.getMapper(AppVersionMapper.class);
			RecordSet rs = new RecordSet();
			String dbType = rs.getDBType();
			int count = 0;
			if("mysql".equalsIgnoreCase(dbType)){
				datas = mapper.listMysql(offset, size, appVersion);
			} else if("oracle".equalsIgnoreCase(dbType)){
				datas = mapper.listOracle(offset + 1, page * size, appVersion);
			} else if("sqlserver".equalsIgnoreCase(dbType)){
				datas = mapper.listSqlServer(offset, size, appVersion);
			}
			// parseName fills blank user names from the man-name field, in place.
			datas = parseName(datas);
			// One count query serves all dialects. It runs after the page is fetched.
			count = mapper.count(appVersion);
			map.put("count", count);
			map.put("datas", datas);
			// The status flag is set only when every step above succeeds, so callers can tell a
			// failed query from an empty result.
			map.put("status", true);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(session != null){
				session.close();
			}
		}
		return map;
	}
	/**
	 * 查询历史授权
	 * @param auth
	 * @return
	 */
	public List<Authorized> authList(Authorized auth){
		SqlSession session = null;
		// Starts as an empty list, so a failed session open or query gives back an empty list,
		// never null.
		List<Authorized> list = new ArrayList<Authorized>(1);
		try{
			session = MyBatisFactory.sqlSessionFactory.openSession(true);
		}catch(Exception e){
			new EcodeException(ExceptionEnum.MYBATIS_ERROR).printStackTrace();
			return list;
		}
		try {
			AppVersionMapper mapper = session.getMapper(AppVersionMapper.class);
			RecordSet rs = new RecordSet();
			String dbType = rs.getDBType();
			// Only SQL Server has its own query. MySQL, Oracle and any other type use authList.
			if("sqlserver".equalsIgnoreCase(dbType)) {
				list = mapper.authListSqlServer(auth);
			} else {
				list = mapper.authList(auth);
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(session != null){
				session.close();
			}
		}
		return list;
	}
	/**
	 * 根据applist 返回所有历史授权信息
	 * @param appIdList
	 * @return
	 */
	public List<Authorized> authListByAppId(List<String> appIdList){
		SqlSession session = null;
		List<Authorized> list = new ArrayList<Authorized>(1);
		try{
			session = MyBatisFactory.sqlSessionFactory.openSession(true);
		}catch(Exception e){
			new EcodeException(ExceptionEnum.MYBATIS_ERROR).printStackTrace();
			return list;
		}
		try {
			AppVersionMapper mapper = session.getMapper(AppVersionMapper.class);
			RecordSet rs = new RecordSet();
			String dbType = rs.getDBType();
			// Only SQL Server has its own query; every other type uses authListByAppId.
			if("sqlserver".equalsIgnoreCase(dbType)) {
				list = mapper.authListByAppIdSqlServer(appIdList);
			} else {
				list = mapper.authListByAppId(appIdList);
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(session != null){
				session.close();
			}
		}
		return list;
	}
	/**
	 * 批量更新附件记录
	 * @param list
	 */
	public void batchUpdateAttach(List list){
		SqlSession session = null;
		try{
			// The session auto-commits, so the batch update is committed by the mapper call
			// itself. Failures are only printed, so the caller gets no signal.
			session = MyBatisFactory.sqlSessionFactory.openSession(true);
			EcodeResourceMapper mapper = session.getMapper(EcodeResourceMapper.class);
			mapper.batchUpdateAttach(list);
		}catch(Exception e){
			e.printStackTrace();
		} finally {
			if(session != null){
				session.close();
			}
		}
	}
	/**
	 * 批量插入片段记录
	 * @param list
	 */
	public void batchInsertSegment(List list){
		// A null or empty list returns before any session is opened.
		if(list == null || list.size() == 0){
			return;
		}
		SqlSession session = null;
		try{
			session = MyBatisFactory.sqlSessionFactory.openSession(true);
			EcodeResourceMapper mapper = session.getMapper(EcodeResourceMapper.class);
			mapper.batchInsertSegment(list);
		}catch(Exception e){
			e.printStackTrace();
		} finally {
			if(session != null){
				session.close();
			}
		}
	}
	/**
	 * 设置空名称为变更人名称
	 * @param list
	 * @return
	 */
	public List<AppVersion> parseName(List<AppVersion> list){
		// Changes the rows in place and returns the same list. An exception, such as one from a
		// null list, is printed and the list is returned unchanged.
		try {
			for(AppVersion appVersion : list) {
				String hrmName = appVersion.getUserName();
				if(StringUtils.isBlank(hrmName)) {
					appVersion.setUserName(appVersion.getManName());
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	/**
	 * 根据关键字查询文件信息
	 * @param key
	 */
	public List<TreeType> searchCode(String key) {
		SqlSession session = null;
		List<EcodeSearch> list = null;
		try {
			session = MyBatisFactory.sqlSessionFactory.openSession(true);
			EcodeSearchMapper mapper = session.getMapper(EcodeSearchMapper.class);
			RecordSet rs = new RecordSet();
			String dbType = rs.getDBType();
			// Only SQL Server has its own search query; every other type uses searchCode.
			if("sqlserver".equalsIgnoreCase(dbType)) {
				list = mapper.searchCodeSqlServer(key);
			} else {
				list = mapper.searchCode(key);
			}
			List<TreeType> types = new ArrayList<TreeType>();
			FolderTypeDao typeDao = new FolderTypeDao();
			// Each code hit becomes one tree node through codeTree.
			for(EcodeSearch es : list) {
				types.add(typeDao.codeTree(es));
			}
			// The nodes are merged into the returned list by mergeTreeList.
			types = new CompatibleService().mergeTreeList(types);
			return types;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(session != null){
				session.close();
			}
		}
		// Reached only after an exception, so callers must handle null as well as an empty list.
		return null;
	}
	/**
	 * 搜索文件夹及目录信息
	 * @param key
	 * @return
	 */
	public List<TreeType> searchDir(String key) {
		SqlSession session = null;
		try {
			session = MyBatisFactory.sqlSessionFactory.openSession(true);
			EcodeSearchMapper mapper = session.getMapper(EcodeSearchMapper.class);
			RecordSet rs = new RecordSet();
			String dbType = rs.getDBType();
			List<EcodeSearch> fList = null;
			List<EcodeSearch> tList = null;
			if("sqlserver".equalsIgnoreCase(dbType)) {
				fList = mapper.searchFolderSqlServer(key);
				tList = mapper.searchTypeSqlServer(key);
			} else {
				fList = mapper.searchFolder(key);
				tList = mapper.searchType(key);
			}
			List<TreeType> types = new ArrayList<TreeType>();
			FolderTypeDao typeDao = new FolderTypeDao();
			// Folder hits are added before type hits, and the combined list is merged once.
			for(EcodeSearch es : fList) {
				types.add(typeDao.folderTree(es));
			}
			for(EcodeSearch es : tList) {
				types.add(typeDao.typeTree(es));
			}
			types = new CompatibleService().mergeTreeList(types);
			return types;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(session != null){
				session.close();
			}
		}
		// Returns null only after an exception.
		return null;
	}
	/**
	 * 根据关键字查询代码，文件夹，目录数据
	 * @param key
	 * @return
	 */
	public List<TreeType> search(String key) {
		SqlSession session = null;
		List<EcodeSearch> codeList = null;
		try {
			session = MyBatisFactory.sqlSessionFactory.openSession(true);
			EcodeSearchMapper mapper = session.getMapper(EcodeSearchMapper.class);
			RecordSet rs = new RecordSet();
			String dbType = rs.getDBType();
			if("sqlserver".equalsIgnoreCase(dbType)) {
				codeList = mapper.searchCodeSqlServer(key);
			} else {
				codeList = mapper.searchCode(key);
			}
			// Code hits, then folder hits, then type hits go into one list, which is merged once
			// at the end. This differs from calling searchCode and searchDir separately, which
			// merge their results apart.
			List<TreeType> types = new ArrayList<TreeType>();
			FolderTypeDao typeDao = new FolderTypeDao();
			for(EcodeSearch es : codeList) {
				types.add(typeDao.codeTree(es));
			}
			List<EcodeSearch> fList = null;
			List<EcodeSearch> tList = null;
			// The dialect check repeats with the same dbType to choose the folder and type search
			// queries.
			if("sqlserver".equalsIgnoreCase(dbType)) {
				fList = mapper.searchFolderSqlServer(key);
				tList = mapper.searchTypeSqlServer(key);
			} else {
				fList = mapper.searchFolder(key);
				tList = mapper.searchType(key);
			}
			
			for(EcodeSearch es : fList) {
				types.add(typeDao.folderTree(es));
			}
			for(EcodeSearch es : tList) {
				types.add(typeDao.typeTree(es));
			}
			types = new CompatibleService().mergeTreeList(types);
			return types;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(session != null){
				session.close();
			}
		}
		return null;
	}
	public List<TreeType> checkPermission(List<TreeType> list, String permission){
		for(TreeType tree : list) {
			if("type".equals(tree.getTreeType()) || "folder".equals(tree.getTreeType())) {
				
			}
		}
		
		return list;
	}
	/**
	 * 根据关键字查询部署路径
	 * @param key
	 * @param user
	 */
	public List releaePathList(String key, User user) {
		SqlSession session = null;
		try {
			session = MyBatisFactory.sqlSessionFactory.openSession(true);
			ReleasePathMapper mapper = session.getMapper(ReleasePathMapper.class);
			RecordSet rs = new RecordSet();
			String dbType = rs.getDBType();
			List<ReleasePath> list = null;
			if("sqlserver".equalsIgnoreCase(dbType)) {
				list = mapper.listSqlserver(key);
			} else {
				list = mapper.list(key);
			}
			for(ReleasePath rep : list) {
				// The root type name is rebuilt with the flow number, then formatMultiLang picks
				// the text for the user's language, passed as a string.
				String name = CodeEditUtil.flowName(rep.getRootTypeName(), rep.getFlownum());
				name = Util.formatMultiLang(name, user.getLanguage()+"");
				rep.setRootTypeName(name);
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(session != null){
				session.close();
			}
		}
		// Returns null only after an exception; an empty result returns the empty list.
		return null;
	}
	/**
	 * 查询版本更新历史记录
	 * @param page
	 * @param size
	 * @param appVersion
	 * @return
	 */
	public Map<String, Object> versionList(int page, int size, EdesignAppVersion appVersion) {
		Map<String, Object> res = new HashMap<String, Object>();
		SqlSession session = null;
		// Initialised empty, so an unrecognised database type still returns a list along with the
		// count.
		List<EdesignAppVersion> list = new ArrayList<EdesignAppVersion>();
		page = Math.max(page, 1);
		size = size > 0 ? size : 10;
		int offset = (page - 1) * size;
		try{
			session = MyBatisFactory.sqlSessionFactory.openSession(true);
			EdesignMapper mapper = session.getMapper(EdesignMapper.class);
			RecordSet rs = new RecordSet();
			String dbType = rs.getDBType();
			if("sqlserver".equalsIgnoreCase(dbType)) {
				list = mapper.versionListSqlserver(offset, size, appVersion);
			} else if("mysql".equalsIgnoreCase(dbType)) {
				list = mapper.versionListMysql(offset, size, appVersion);
			} else if("oracle".equalsIgnoreCase(dbType)) {
				// The Oracle branch passes start and end positions: page 2 with size 10 passes 11
				// and 20.
				list = mapper.versionListOracle(offset + 1, page * size, appVersion);
			}
			// The count ignores paging and dialect and uses the same filter as the list.
			int count = mapper.countVersion(appVersion);
			res.put("list", list);
			res.put("count", count);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(session != null){
				session.close();
			}
		}
		return res;
	}
	/**
	 * 获取授权对象信息列表
	 * @param page
	 * @param size
	 * @param scope
	 * @param user
	 * @return
	 */
	public Map<String, Object> scopeList(int page, int size, EdesignAppScope scope, User user) {
		Map<String, Object> res = new HashMap<String, Object>();
		SqlSession session = null;
		List<EdesignAppScope> list = new ArrayList<EdesignAppScope>();
		page = Math.max(page, 1);
		size = size > 0 ? size : 10;
		int offset = (page - 1) * size;
		try {
			session = MyBatisFactory.sqlSessionFactory.openSession(true);
			EdesignMapper mapper = session.getMapper(EdesignMapper.class);
			RecordSet rs = new RecordSet();
			String dbType = rs.getDBType();
			if("sqlserver".equalsIgnoreCase(dbType)) {
				list = mapper.scopeListSqlserver(offset, size, scope);
			} else if("mysql".equalsIgnoreCase(dbType)) {
				list = mapper.scopeListMysql(offset, size, scope);
			} else if("oracle".equalsIgnoreCase(dbType)) {
				list = mapper.scopeListOracle(offset + 1, page * size, scope);
			}
			for(EdesignAppScope s : list) {
				// Both names are localised to the user's language before the blank check, so the
				// fallback compares and copies localised text.
				s.setObjName(Util.formatMultiLang(s.getObjName(), String.valueOf(user.getLanguage())));
				s.setManagerName(Util.formatMultiLang(s.getManagerName(), String.valueOf(user.getLanguage())));
				if(StringUtils.isBlank(s.getObjName())) {
					s.setObjName(s.getManagerName());
				}
				// Only scopes of type job get a subcompany or department name. Level 1 reads
				// subcompanyname from hrmsubcompany, level 0 reads departmentmark from
				// hrmdepartment, both by jobDepSubId as a bound parameter. Other levels leave the
				// name unset.
				if("job".equals(s.getObjType())) {
					if(s.getRoleJobLevel() == 1) {
						String sql = "select subcompanyname from hrmsubcompany where id = ?";
						// The RecordSet that supplied the database type is reused for these
						// lookups, one query per job row on the page.
						rs.executeQuery(sql, s.getJobDepSubId());
						if(rs.next()) {
							s.setJobDepSubName(rs.getString("subcompanyname"));
						}
					} else if(s.getRoleJobLevel() == 0) {
						String sql = "select departmentmark from hrmdepartment where id = ?";
						rs.executeQuery(sql, s.getJobDepSubId());
						if(rs.next()) {
							s.setJobDepSubName(rs.getString("departmentmark"));
						}
					}
				}
			}
			// The count covers all scopes matching the filter, not just this page.
			int count = mapper.countScope(scope);
			res.put("list", list);
			res.put("count", count);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(session != null){
				session.close();
			}
		}
		return res;
	}
	/**
	 * Pages EdesignAppLog rows the same way versionList pages versions: clamped page and size, a
	 * dialect-specific list query, and one shared count query.
	 */
	public Map<String, Object> edesignLogList(int page, int size, EdesignAppLog log) {
		Map<String, Object> res = new HashMap<String, Object>();
		SqlSession session = null;
		List<EdesignAppLog> list = new ArrayList<EdesignAppLog>();
		page = Math.max(page, 1);
		size = size > 0 ? size : 10;
		int offset = (page - 1) * size;
		try {
			session = MyBatisFactory.sqlSessionFactory.openSession(true);
			EdesignMapper mapper = session.getMapper(EdesignMapper.class);
			RecordSet rs = new RecordSet();
			String dbType = rs.getDBType();
			if("sqlserver".equalsIgnoreCase(dbType)) {
				list = mapper.logListSqlserver(offset, size, log);
			} else if("mysql".equalsIgnoreCase(dbType)) {
				list = mapper.logListMysql(offset, size, log);
			} else if("oracle".equalsIgnoreCase(dbType)) {
				// As in the other Oracle branches, page 3 with size 10 passes start 21 and end 30.
				list = mapper.logListOracle(offset + 1, page * size, log);
			}
			// Errors are only printed. The map then holds no count, and the list key is present
			// only if the put calls ran.
			int count = mapper.countLog(log);
			res.put("list", list);
			res.put("count", count);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(session != null){
				session.close();
			}
		}
		return res;
	}
}
