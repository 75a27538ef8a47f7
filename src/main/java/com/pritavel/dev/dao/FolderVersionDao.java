package com.pritavel.dev.dao;

import com.pritavel.dev.util.DateUtil;
import com.pritavel.dev.util.EcodeUtil;

import org.apache.commons.lang.StringUtils;

import weaver.conn.RecordSet;

/**
 * 
 * @function 应用变更记录（cloudstore_folderversion，EcodeLogDao 读取）
 */
public class FolderVersionDao {

	/**
	 * contentId is the attachment id of the new file, or "".
	 */
	public void recordForInsertFile(String rootFolder, String fileId, String name, String contentId, int userId) {
		record(rootFolder, fileId, "file", "insert", null, name, null, contentId, userId);
	}

	public void recordForInsertFolder(String rootFolder, String folderId, String name, int userId) {
		record(rootFolder, folderId, "folder", "insert", null, name, null, null, userId);
	}

	/**
	 * The contents are attachment ids; newContent may be null when only the name changed.
	 */
	public void recordForUpdateFile(String rootFolder, String fileId, String originName, String newName,
			String originContent, String newContent, int userId) {
		record(rootFolder, fileId, "file", "update", originName, newName, originContent, newContent, userId);
	}

	/**
	 * One entry per imported app. origincontent holds the id of the import batch, newcontent the
	 * flag ("y" when an existing app was overwritten).
	 */
	public void recordForImport(String parentLogId, String appId, String flag, int userId) {
		String name = new CodeFolderDao().getName(appId);
		record(appId, appId, "folder", "import", name, name, parentLogId, flag, userId);
	}

	/**
	 * Each app (root folder) numbers its entries 1, 2, 3, ...; lastversion is the previous number.
	 * Nothing is written without a root folder.
	 */
	private void record(String rootFolder, String dataKey, String objectType, String operateType, String originName,
			String newName, String originContent, String newContent, int userId) {
		if (StringUtils.isBlank(rootFolder)) {
			return;
		}
		RecordSet rs = new RecordSet();
		int lastVersion = 0;
		rs.executeQuery("select max(version) as version from cloudstore_folderversion where folderid = ?", rootFolder);
		if (rs.next()) {
			lastVersion = Math.max(rs.getInt("version"), 0);
		}
		String sql = "insert into cloudstore_folderversion (id,folderid,appid,userid,datakey,objecttype,operatetype,originname,newname,"
				+ "origincontent,newcontent,version,lastversion,restored,modifydate,modifytime) values (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?)";
		rs.executeUpdate(sql, EcodeUtil.uuid(), rootFolder, rootFolder, userId, dataKey, objectType, operateType, originName,
				newName, originContent, newContent, lastVersion + 1, lastVersion, "n", DateUtil.getNowDate(), DateUtil.getNowTime());
	}
}
