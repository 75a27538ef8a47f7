/*
 * Writes operation log entries that advance a folder's version, and walks recorded folder versions
 * backwards to undo operations. log reads the highest version in cloudstore_folderversion for the
 * app and inserts a cloudstore_ecodelog row with the next number. In the same transaction it
 * stores that number on the cloudstore_codefolder row. The recover methods load
 * cloudstore_folderversion rows through get and act on their operate type, soft-deleting or
 * restoring files and folders through the segment, folder and edit DAOs.
 */
package com.pritavel.dev.dao;

import com.pritavel.dev.bean.EcodeLog;
import com.pritavel.dev.bean.OperateLog;
import com.pritavel.dev.util.DateUtil;

import org.apache.commons.lang.StringUtils;

import weaver.conn.RecordSet;
import weaver.conn.RecordSetTrans;
import weaver.general.Util;

/**
 * 
 * @function 操作日志记录
 */
public class EcodeLogDao {

	/**
	 * 
	 * @param log
	 * @function 记录集合日志
	 */
	public void log(EcodeLog log) {
		// A null log or a blank appId fails with NullPointerException before any database work.
		if (log == null) {
			throw new NullPointerException("ecode log error | invalid params");
		}
		int userId = log.getUserId();
		String objectType = log.getObjectType();
		String firstOperateType = log.getFirstOperateType();
		String secondOperateType = log.getSecondOperateType();
		String clientIp = log.getClientIp();
		String serverIp = log.getServerIp();
		String appId = log.getAppId();
		String dataKey = log.getDataKey();
		String originContent = log.getOriginContent();
		String newContent = log.getNewContent();
		String status = log.getStatus();
		String restored = log.getRestored();

		String modifyDate = DateUtil.getNowDate();
		String modifyTime = DateUtil.getNowTime();

		// appId is both the key for the version lookup and the id of the codefolder row updated
		// below.
		if (StringUtils.isBlank(appId)) {
			throw new NullPointerException("ecode log error | invalid appId");
		}

		RecordSetTrans rs = new RecordSetTrans();
		rs.setAutoCommit(false);

		/**
		 * cloudstore_ecodelog
		 */
		String insertSql = "insert into cloudstore_ecodelog (objecttype,firstoperatetype,secondoperatetype,userid,clientip,serverip,appid,datakey,origincontent,newcontent,version,oldversion,status,modifydate,modifytime,restored) values (?,?,?,?,?,"
				+ " ?,?,?,?,?," + " ?,?,?,?,?," + " ?)";
		String selectSql = "select max(version) as currentVersion from cloudstore_folderversion where appid = ?";
		try {
			int version = 0;
			int oldVersion = 0;
			rs.executeQuery(selectSql, appId);
			// With a current maximum of 7, the entry is stored with version 8 and oldVersion 7; a
			// negative result leaves both at 0.
			if (rs.next()) {
				int currentVersion = rs.getInt("currentVersion");
				if (currentVersion >= 0) {
					oldVersion = currentVersion;
					version = currentVersion + 1;
				}
			}
			rs.executeUpdate(insertSql, objectType, firstOperateType, secondOperateType, userId, clientIp, serverIp,
					appId, dataKey, originContent, newContent, version, oldVersion, status, modifyDate, modifyTime,
					restored);
			// The folder's own version and modify time move to the new version in the same
			// transaction as the log row.
			String sql = "update cloudstore_codefolder set version=?,modifydate=?,modifytime=? where id=? ";
			rs.executeUpdate(sql, version, modifyDate, modifyTime, appId);
			rs.commit();
		} catch (Exception e) {
			// Failures are rolled back and printed but not rethrown, so callers get no signal that
			// the log was not written.
			rs.rollback();
			e.printStackTrace();
		}

	}

	public void recoverVersion(String folderId,int from ,int to, int userid) throws Exception{
		// from must be at least to, and to must be non-negative. Each version in (to, from] is
		// undone newest first: from 5 to 2 recovers versions 5, 4 and 3.
		if(to < 0 || from < to){
			throw new Exception("Invalid version");
		}
		RecordSet rs = new RecordSet();
		String selectSql = "select id from cloudstore_folderversion where folderid = ? and version <= ? and version > ? order by version desc";
		rs.executeQuery(selectSql,folderId,from,to);
		while(rs.next()){
			String id = rs.getString("id");
			recover(id,userid);
		}
	}
	/**
	 * Uses the folder's highest recorded version as the starting point and undoes back to to.
	 */
	public void recoverVersion(String folderId, int to, int userid) throws Exception{
		RecordSet rs = new RecordSet();
		String selectSql = "select max(version) as version from cloudstore_folderversion where folderid = ? ";
		rs.executeQuery(selectSql,folderId);
		if(rs.next()){
			int from = rs.getInt("version");
			recoverVersion(folderId, from, to, userid);
		}
	}


	/**
	 * 恢复
	 * @param id
	 * @param userid 操作人id
	 */
	public void recover(String id,int userid) throws Exception {
		if(StringUtils.isBlank(id)){
			throw new Exception("invalid params");
		}
		// An id with no folderversion row is ignored.
		OperateLog log = get(id);
		if(log == null){
			return;
		}
		String operateType = getOperateType(id);
		// Only insert entries change data here; the other listed types and unknown types return
		// without changes.
		switch (operateType){
			case "insert": recoverForInsert(id,userid);
				break;
			case "update":
			case "delete":
			case "release":
			case "export":
			case "import":
			case "revert":
				break;
			default:
				return;
		}
	}

	/**
	 * 恢复新增操作
	 * 标记删除datakey对应的数据
	 */
	public void recoverForInsert(String id,int userid) throws Exception {
		CodeSegmentDao segmentDao = new CodeSegmentDao();
		CodeFolderDao folderDao = new CodeFolderDao();
		OperateLog log = get(id);
		String dataKey = log.getDataKey();
		String objectType = log.getObjectType();
		// An inserted file is undone by soft-deleting the code segment with that data key; any
		// other object type is treated as a folder.
		if("file".equals(objectType)){
			segmentDao.logicalDelete(dataKey);
		}else{
			folderDao.logicalDelete(dataKey);
		}
	}

	/**
	 * 恢复删除操作
	 * 把datakey内的所有要恢复的对象改编为不删除
	 * @param id
	 * @param userid
	 * @throws Exception
	 */
	public void recoverForDelete(String id,int userid) throws Exception {
		OperateLog log = get(id);
		CodeEditDao editDao = new CodeEditDao();
		String dataKey = log.getDataKey();
		String objectType = log.getObjectType();
		// Passes 0 to the edit DAO for the file or folder named by dataKey, matching the object
		// type case-insensitively. Other object types do nothing.
		if ("file".equalsIgnoreCase(objectType)) {
			editDao.logicalOperationFile(dataKey,0);
		} else if ("folder".equalsIgnoreCase(objectType)) {
			editDao.logicalOperationFolder(dataKey,0);
		}
	}

	/**
	 * 恢复回版
	 * origincontent newcontent 分别代表原始版本号和指向版本号
	 * @param id
	 * @param userid
	 */
	public void recoverForRevert(String id,int userid) throws Exception {
		OperateLog log = get(id);
		String dataKey = log.getDataKey();
		String folderId = log.getFolderId();
		// The log's origin and new content hold the version numbers to move between; getIntValue
		// converts them before they are passed to recoverVersion.
		int from = Util.getIntValue(log.getOriginContent());
		int to = Util.getIntValue(log.getNewContent());
		recoverVersion(folderId,from,to,userid);
	}

	/**
	 *
	 * @param id
	 * @throws Exception
	 */
	public void deleteReleaseLog(String id) throws Exception {
		if (StringUtils.isBlank(id)) {
			throw new Exception("invalid params");
		}
		RecordSet rs = new RecordSet();
		// Soft-deletes every release log row for the given folder id, not a single entry.
		String sql = "update cloudstore_releaselog set deleted = ? where folderid = ?";
		rs.executeUpdate(sql,1,id);
	}

	/**
	 * Loads one folderversion row into an OperateLog with the user's name resolved, or returns
	 * null when the id has no row.
	 */
	public OperateLog get(String id) {
		CodeEditDao editDao = new CodeEditDao();
		OperateLog log = new OperateLog();
		RecordSet rs = new RecordSet();
		String sql = "select * from cloudstore_folderversion where id = ?";
		rs.executeQuery(sql, id);
		if (rs.next()) {
			int userid = rs.getInt("userid");
			String folderId = rs.getString("folderid");
			String dataKey = rs.getString("datakey");
			String objectType = rs.getString("objecttype");
			String operateType = rs.getString("operatetype");
			String originName = rs.getString("originname");
			String newname = rs.getString("newname");
			String originContent = rs.getString("origincontent");
			String newContent = rs.getString("newcontent");
			int version = rs.getInt("version");
			int lastVersion = rs.getInt("lastversion");
			String restored = rs.getString("restored");
			String status = rs.getString("status");
			// Date and time are joined with a space into one modification time string.
			String modTime = rs.getString("modifydate") + " " + rs.getString("modifytime");

			log.setId(id);
			log.setUserid(userid);
			log.setFolderId(folderId);
			log.setDataKey(dataKey);
			log.setObjectType(objectType);
			log.setOperateType(operateType);
			log.setOriginName(originName);
			log.setNewName(newname);
			log.setOriginContent(originContent);
			log.setNewContent(newContent);
			log.setVersion(version);
			log.setLastVersion(lastVersion);
			log.setRestored(restored);
			log.setStatus(status);
			log.setModTime(modTime);
			log.setUseridSpan(editDao.getUserName(userid));
		}else{
			return null;
		}
		return log;
	}

	/**
	 * Reads only the operate type, and returns null when no row matches.
	 */
	public String getOperateType(String id){
		RecordSet rs = new RecordSet();
		String sql = "select operatetype from cloudstore_folderversion where id = ?";
		rs.executeQuery(sql,id);
		if (rs.next()){
			return rs.getString("operatetype");
		}
		return null;
	}
}
