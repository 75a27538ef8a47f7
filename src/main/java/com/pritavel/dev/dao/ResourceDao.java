/*
 * Reads and writes cloudstore_resource rows, the resource files of apps, and the disk files named
 * by each row's category column. add inserts one row, and batchInsert calls add for each item.
 * segList builds resource objects from code-segment rows in resource folders that have no matching
 * resource row yet. noAttachList creates attachments from disk files for rows that lack one.
 * Folder structure comes from CodeFolderDao: getParResIdList feeds filePath and getSubIdList feeds
 * listByAppId. delete removes rows and files for good, while deleteFromFolder only flags rows.
 */
package com.pritavel.dev.dao;

import com.pritavel.dev.bean.EcodeResource;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.DateUtil;
import com.pritavel.dev.util.EcodeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import weaver.conn.DBUtil;
import weaver.conn.RecordSet;

/**
 * 
 * @function 应用资源文件（cloudstore_resource）
 */
public class ResourceDao {

	/**
	 * 
	 * @param resource
	 * @return 新记录id
	 * @throws Exception
	 * @function 新增资源记录
	 */
	public String add(EcodeResource resource) throws Exception {
		// A blank id gets a fresh uuid. A blank originId marks the row as an original ("y"); a
		// compressed copy carries the id of its original.
		String id = resource.getId();
		if (StringUtils.isBlank(id)) {
			id = EcodeUtil.uuid();
		}
		String name = resource.getName();
		String extension = resource.getExtension();
		// The extension is taken from the name only when none was given. A null name with a blank
		// extension leaves the extension blank.
		if (StringUtils.isBlank(extension) && name != null) {
			extension = CodeEditUtil.getFileExtension(name);
		}
		String originId = resource.getOriginId();
		if (StringUtils.isBlank(originId)) {
			originId = "y";
		}
		String date = DateUtil.getNowDate();
		String time = DateUtil.getNowTime();
		RecordSet rs = new RecordSet();
		// Values follow insertSql's column order. deleted is bound as 0, and the create and modify
		// date and time all get the same current values.
		boolean ok = rs.executeUpdate(insertSql(), id, resource.getParentId(), name, extension, resource.getCategory(),
				resource.getRoute(), resource.getStatus(), originId, resource.getFlowNum(), resource.getShowNum(),
				resource.getAttachId(), resource.getFileSize(), resource.getUserId(), 0, date, time, date, time);
		// A failed insert throws, so batchInsert stops at that item. Nothing here removes rows
		// that earlier add calls already inserted.
		if (!ok) {
			throw new Exception("ecode resource insert failed: " + name);
		}
		return id;
	}

	/**
	 * 
	 * @param folderId
	 * @return 相对于应用resources目录的路径，""或以分隔符结尾
	 * @function 资源文件夹的存储路径
	 */
	public String filePath(String folderId) {
		// getParResIdList gives the folder and its resource ancestors, innermost first, without the
		// app's "resources" folder itself. For X in Y in resources the result is "Y/X/".
		CodeFolderDao folderDao = new CodeFolderDao();
		List<String> idList = folderDao.getParResIdList(folderId);
		StringBuilder path = new StringBuilder();
		// Walking the list backwards turns innermost-first into outermost-first. An empty list
		// gives "".
		for (int i = idList.size() - 1; i >= 0; i--) {
			path.append(folderDao.getName(idList.get(i))).append(File.separator);
		}
		return path.toString();
	}

	/**
	 * Null when no row has this id.
	 */
	public EcodeResource get(String id) {
		RecordSet rs = new RecordSet();
		rs.executeQuery("select * from cloudstore_resource where id = ?", id);
		if (rs.next()) {
			return toResource(rs);
		}
		return null;
	}

	/**
	 * 
	 * @param folderId
	 * @return
	 * @function 文件夹下的资源（含压缩图）
	 */
	public List<EcodeResource> list(String folderId) {
		List<EcodeResource> list = new ArrayList<EcodeResource>();
		RecordSet rs = new RecordSet();
		// Soft-deleted rows are left out, and rows come oldest first, ordered by the date string
		// and then the time string.
		rs.executeQuery("select * from cloudstore_resource where deleted = 0 and parentid = ? order by createdate asc,createtime asc", folderId);
		while (rs.next()) {
			list.add(toResource(rs));
		}
		return list;
	}

	/**
	 * 
	 * @param appId
	 * @return
	 * @function 应用下所有文件夹中的资源
	 */
	public List<EcodeResource> listByAppId(String appId) {
		List<EcodeResource> list = new ArrayList<EcodeResource>();
		// A blank appId returns an empty list without querying.
		if (StringUtils.isBlank(appId)) {
			return list;
		}
		List<String> folderIds = new CodeFolderDao().getSubIdList(appId);
		List<String> params = new ArrayList<String>();
		// transListIn fills params with the bind values and returns the IN-clause fragment in
		// objects[0].
		Object[] objects = DBUtil.transListIn(StringUtils.join(folderIds, ","), params);
		RecordSet rs = new RecordSet();
		rs.executeQuery("select * from cloudstore_resource where deleted = 0 and parentid in (" + objects[0] + ")", params);
		while (rs.next()) {
			list.add(toResource(rs));
		}
		return list;
	}

	/**
	 * 
	 * @param ids 逗号分隔的资源id
	 * @function 删除资源及其压缩图（记录和文件）
	 */
	public void delete(String ids) {
		// The tree lists resource rows without a deleted filter, so the rows are removed, together
		// with the compressed copies whose originid names them, and so are their files.
		ids = CodeEditUtil.regulateIds(ids);
		// Ids that are blank after regulating return at once, and neither the database nor the
		// disk is touched.
		if (StringUtils.isBlank(ids)) {
			return;
		}
		List<String> params = new ArrayList<String>();
		Object[] objects = DBUtil.transListIn(ids, params);
		String where = " where id in (" + objects[0] + ") or originid in (" + objects[0] + ")";
		RecordSet rs = new RecordSet();
		// params is passed twice because the IN fragment appears twice in the where clause, once
		// for id and once for originid.
		rs.executeQuery("select category from cloudstore_resource" + where, params, params);
		while (rs.next()) {
			String category = rs.getString("category");
			if (StringUtils.isNotBlank(category)) {
				// category is used as the file path. A file that is already gone just makes delete
				// return false, and the loop goes on.
				new File(category).delete();
			}
		}
		// Rows are removed after their files, using the same where clause and bind values as the
		// select.
		rs.executeUpdate("delete from cloudstore_resource" + where, params, params);
	}

	/**
	 * 
	 * @param folderId
	 * @function 标记删除文件夹下的资源
	 */
	public void deleteFromFolder(String folderId) {
		RecordSet rs = new RecordSet();
		// Only sets deleted = 1. list, listByAppId, noAttachList and segList's subquery then skip
		// these rows, but their files stay on disk.
		rs.executeUpdate("update cloudstore_resource set deleted = 1 where parentid = ?", folderId);
	}

	/**
	 * 
	 * @return 附件id已重新生成的资源（id, attachId）
	 * @function 附件id为空的资源，由磁盘文件重新生成附件
	 */
	public List<EcodeResource> noAttachList() {
		List<EcodeResource> list = new ArrayList<EcodeResource>();
		RecordSet rs = new RecordSet();
		// A null attachid and any value of 0 or below both count as having no attachment.
		rs.executeQuery("select id,category from cloudstore_resource where deleted = 0 and (attachid is null or attachid <= 0)");
		while (rs.next()) {
			String category = rs.getString("category");
			// Rows without a path, or whose path is not an existing regular file, are skipped.
			if (StringUtils.isBlank(category) || !new File(category).isFile()) {
				continue;
			}
			int attachId = EcodeUtil.newAttachment(new File(category));
			// A result of 0 or below is taken as failure, and the row is left out of the list.
			if (attachId <= 0) {
				continue;
			}
			// Only id and attachId are set, and this method writes nothing to the table, so
			// storing the new attachment id is up to the caller.
			EcodeResource resource = new EcodeResource();
			resource.setId(rs.getString("id"));
			resource.setAttachId(attachId);
			list.add(resource);
		}
		return list;
	}

	/**
	 * 
	 * @return
	 * @function 资源文件夹中仍以代码文件记录、尚未进入资源表的文件
	 */
	public List<EcodeResource> segList() {
		List<EcodeResource> list = new ArrayList<EcodeResource>();
		RecordSet rs = new RecordSet();
		// Joins each live code segment to its folder and keeps those in folders whose attribute is
		// 'resource'. A segment is skipped when a live resource row already has the same parent
		// folder and name.
		String sql = "select cs.* from cloudstore_codesegment cs join cloudstore_codefolder cf on cs.folderid = cf.id"
				+ " where cs.deleted = 0 and cf.attribute = 'resource' and not exists"
				+ " (select 1 from cloudstore_resource r where r.deleted = 0 and r.parentid = cs.folderid and r.name = cs.name)";
		rs.executeQuery(sql);
		while (rs.next()) {
			String category = rs.getString("category");
			EcodeResource resource = new EcodeResource();
			resource.setParentId(rs.getString("folderid"));
			resource.setName(rs.getString("name"));
			resource.setExtension(rs.getString("fileextension"));
			resource.setCategory(category);
			resource.setRoute(CodeEditUtil.route(category, rs.getString("name")));
			resource.setAttachId(rs.getInt("attachmentid"));
			// The size is read from disk, and is 0 when category is blank; File.length also gives
			// 0 for a missing file.
			resource.setFileSize(StringUtils.isBlank(category) ? 0 : new File(category).length());
			resource.setFlowNum(rs.getInt("flownum"));
			resource.setShowNum(rs.getInt("shownum"));
			resource.setUserId(rs.getInt("creater"));
			list.add(resource);
		}
		return list;
	}

	/**
	 * 
	 * @param list
	 * @throws Exception
	 * @function 批量新增资源记录
	 */
	public void batchInsert(List<EcodeResource> list) throws Exception {
		// A null list is a no-op, and an empty list inserts nothing.
		if (list == null) {
			return;
		}
		for (EcodeResource resource : list) {
			add(resource);
		}
	}

	private EcodeResource toResource(RecordSet rs) {
		EcodeResource resource = new EcodeResource();
		resource.setId(rs.getString("id"));
		resource.setParentId(rs.getString("parentid"));
		resource.setName(rs.getString("name"));
		resource.setExtension(rs.getString("extension"));
		resource.setCategory(rs.getString("category"));
		resource.setRoute(rs.getString("route"));
		resource.setStatus(rs.getString("status"));
		resource.setOriginId(rs.getString("originid"));
		resource.setFlowNum(rs.getInt("flownum"));
		resource.setShowNum(rs.getInt("shownum"));
		resource.setAttachId(rs.getInt("attachid"));
		resource.setFileSize(rs.getInt("filesize"));
		resource.setUserId(rs.getInt("creater"));
		resource.setCreateDate(rs.getString("createdate"));
		resource.setCreateTime(rs.getString("createtime"));
		resource.setModifyDate(rs.getString("modifydate"));
		resource.setModifyTime(rs.getString("modifytime"));
		return resource;
	}

	/**
	 * The 18 placeholders follow the column order, and add binds its values in this order.
	 */
	private String insertSql() {
		return "insert into cloudstore_resource (id,parentid,name,extension,category,route,status,originid,flownum,shownum,"
				+ "attachid,filesize,creater,deleted,createdate,createtime,modifydate,modifytime) values (?,?,?,?,?, ?,?,?,?,?,"
				+ " ?,?,?,?,?, ?,?,?)";
	}
}
