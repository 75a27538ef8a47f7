/*
 * Records uploaded jar and class files in the cloudstore_ecodejar table. Removal is a soft delete
 * that sets deleted = 1, and listing returns only rows with deleted = 0. add checks one file
 * against its folder and the server's WEB-INF/lib and class directories, backs up an existing
 * class file, then replaces any older row of the same name in one transaction. batchInsert writes
 * many rows without those checks. Both inserts use the column order fixed by insertSql, so every
 * parameter list must follow it.
 */
package com.pritavel.dev.dao;

import com.pritavel.dev.bean.EcodeJar;
import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.DateUtil;
import com.pritavel.dev.util.EcodeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import weaver.conn.DBUtil;
import weaver.conn.RecordSet;
import weaver.conn.RecordSetTrans;

/**
 * 
 * @function 保存jar|class记录
 */
public class EcodeJarDao {

	/**
	 * 
	 * @param jar
	 * @return
	 * @throws Exception
	 * @function 插入jar
	 */
	public boolean add(EcodeJar jar) throws Exception {
		// A caller-supplied id is kept; only a blank one is replaced by a fresh uuid.
		String id = jar.getId();
		if (StringUtils.isBlank(id)) {
			id = EcodeUtil.uuid();
		}
		CodeFolderDao folderDao = new CodeFolderDao();
		String name = jar.getName();
		String md5 = jar.getMd5();
		String pack = jar.getPack();
		int attachId = jar.getAttachId();
		String appId = jar.getAppId();
		String parentId = jar.getParentId();
		// The extension drives the rest of the method: "util.jar" gives "jar", "Foo.class" gives
		// "class", and any other extension fails the legal check below.
		String extension = CodeEditUtil.getFileExtension(name);
		int userId = jar.getUserId();
		String status = jar.getStatus();
		String date = DateUtil.getNowDate();
		String time = DateUtil.getNowTime();
		boolean isJar = "jar".equals(extension);
		boolean isClass = "class".equals(extension);
		boolean legal = isJar || isClass;
		// Blank names, names failing regulatedName, and extensions other than jar or class are
		// rejected before any database or file work starts.
		if (StringUtils.isBlank(name) || (!CodeEditUtil.regulatedName(name)) || (!legal)) {
			throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
		}
		/**
		 * check
		 */
		String checkPId = folderDao.getParentId(parentId);
		// The parent returned by getParentId for the target folder must equal appId; otherwise the
		// call fails with INVALID_PARAMS.
		if (!StringUtils.equals(checkPId, appId)) {
			throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
		}
		String root = EcodeUtil.getRootPath();
		RecordSetTrans rs = new RecordSetTrans();
		// Autocommit is off so that the soft delete and the insert below commit or roll back
		// together.
		rs.setAutoCommit(false);
		/**
		 * restrict jar
		 */
		if (isJar) {
			String select = "select id from cloudstore_ecodejar where name = ?";
			rs.executeQuery(select, name);
			// A jar that already exists in WEB-INF/lib is refused only when no row of that name is
			// in the table; a jar that already has a row passes and is replaced below.
			if (!rs.next()) {
				String jarPath = root + "WEB-INF" + File.separator + "lib" + File.separator + name;
				File jarFile = new File(jarPath);
				if (jarFile.exists()) {
					rs.rollback();
					throw new EcodeException(ExceptionEnum.JAR_ALREADY_EXISTS);
				}
			}
		}
		// backup stays 0 unless an existing class file is found and stored as an attachment, whose
		// id is then saved in the backuup column.
		int backup = 0;
		if (isClass) {
			// A class must carry a non-blank package that passes packageMatch.
			if (StringUtils.isBlank(pack) || (!CodeEditUtil.packageMatch(pack))) {
				rs.rollback();
				throw new EcodeException(ExceptionEnum.ILLEGAL_CLASS_PATH);
			}
			String classbeanPath = root + PathConst.CLASSBEAN_PATH + name;
			String classesPath = root + PathConst.CLASSES_PATH + name;
			File cls = new File(classbeanPath);
			// The classbean directory is checked first and the classes directory only if nothing
			// is there, so at most one existing file is backed up.
			if (cls.exists()) {
				backup = EcodeUtil.newAttachment(cls);
			} else {
				cls = new File(classesPath);
				if (cls.exists()) {
					backup = EcodeUtil.newAttachment(cls);
				}
			}
		}

		try {
			/**
			 * delete old if exists
			 */
			String update = "update cloudstore_ecodejar set deleted = 1 where parentid = ? and name = ?";
			// Earlier rows with the same parent and name are soft-deleted first. For classes the
			// package must also match, so Foo.class in two packages keeps both rows.
			if (isClass) {
				update = "update cloudstore_ecodejar set deleted = 1 where parentid = ? and name = ? and pack = ?";
				rs.executeUpdate(update, parentId, name, pack);
			} else {
				rs.executeUpdate(update, parentId, name);
			}
			// Parameters follow the column order of insertSql, including the backup attachment id.
			rs.executeUpdate(insertSql(), id, appId, parentId, attachId, name, extension, md5, pack, backup, userId,
					status, date, time);
			rs.commit();
			return true;
		} catch (Exception e) {
			// Any failure also undoes the soft delete, so the old row stays active.
			rs.rollback();
			throw e;
		}
	}

	/**
	 * 
	 * @param ids
	 * @throws Exception
	 * @function 批量删除
	 */
	public void delete(String ids) throws Exception {
		if (StringUtils.isBlank(ids)) {
			return;
		}
		CodeFolderDao folderDao = new CodeFolderDao();
		// The id list is normalised, transListIn fills params with the id values, and its first
		// result is placed in the IN clause as the placeholder list.
		ids = CodeEditUtil.regulateIds(ids);
		List<String> params = new ArrayList<String>();
		Object[] objects = DBUtil.transListIn(ids, params);
		String selSql = "select parentid,appid from cloudstore_ecodejar where id in (" + objects[0] + ")";
		// Rows are only flagged deleted = 1, so jarList stops returning them while the data stays
		// in the table.
		String delSql = "update cloudstore_ecodejar set deleted = 1 where id in (" + objects[0] + ")";
		RecordSetTrans rs = new RecordSetTrans();
		rs.setAutoCommit(false);

		// A failure is printed, rolled back and rethrown to the caller.
		try {
			rs.executeUpdate(delSql, params);
			rs.commit();
		} catch (Exception e) {
			e.printStackTrace();
			rs.rollback();
			throw e;
		}
	}

	/**
	 * 
	 * @param parentId
	 * @return
	 * @function 功能点下jar包列表
	 */
	public List<EcodeJar> jarList(String parentId) {
		List<EcodeJar> list = new ArrayList<EcodeJar>();
		// A blank parentId yields an empty list without querying.
		if (StringUtils.isBlank(parentId)) {
			return list;
		}
		RecordSet rs = new RecordSet();
		// Rows come back oldest first, ordered by creation date and then creation time.
		String sql = "select * from cloudstore_ecodejar where parentid = ? and deleted = 0 order by createdate asc,createtime asc";
		rs.executeQuery(sql, parentId);
		while (rs.next()) {
			int attachId = rs.getInt("attachid");
			int userId = rs.getInt("userid");
			int backup = rs.getInt("backuup");
			String id = rs.getString("id");
			String appId = rs.getString("appid");
			String name = rs.getString("name");
			String md5 = rs.getString("md5");
			String pack = rs.getString("pack");
			String extension = rs.getString("extension");
			String status = rs.getString("status");
			String createDate = rs.getString("createdate");
			String createTime = rs.getString("createtime");
			// Class entries get their package prefixed: pack "com.a" with name "B.class" gives
			// "com.a.B.class". Jar names stay unchanged.
			if ("class".equals(extension)) {
				name = pack + "." + name;
			}
			EcodeJar jar = new EcodeJar();
			jar.setAttachId(attachId);
			jar.setUserId(userId);
			jar.setId(id);
			jar.setAppId(appId);
			jar.setParentId(parentId);
			jar.setName(name);
			jar.setMd5(md5);
			jar.setPack(pack);
			jar.setBackuup(backup);
			jar.setExtension(extension);
			jar.setStatus(status);
			jar.setCreateDate(createDate);
			jar.setCreateTime(createTime);
			list.add(jar);
		}
		return list;
	}

	/**
	 * 
	 * @param list
	 * @throws Exception
	 * @function 批量插入
	 */
	public void batchInsert(List<EcodeJar> list) throws Exception {
		// Null or empty input writes nothing and opens no transaction.
		if (list == null || list.size() == 0) {
			return;
		}
		List<List<Object>> params = new ArrayList<List<Object>>();
		for (EcodeJar jar : list) {
			List<Object> param = new ArrayList<Object>();
			// Each row gets a new uuid, so any id on the input bean is ignored, unlike in add.
			String id = EcodeUtil.uuid();
			String name = jar.getName();
			// Entries with a blank name are skipped silently. The rest are not checked for
			// extension, package or existing files.
			if (StringUtils.isBlank(name)) {
				continue;
			}
			String appId = jar.getAppId();
			String parentId = jar.getParentId();
			String extension = CodeEditUtil.getFileExtension(name);
			String md5 = jar.getMd5();
			String pack = jar.getPack();
			int userId = jar.getUserId();
			int backup = jar.getBackuup();
			int attachId = jar.getAttachId();
			String status = jar.getStatus();
			String date = DateUtil.getNowDate();
			String time = DateUtil.getNowTime();
			// The order of these adds must match the column list in insertSql.
			param.add(id);
			param.add(appId);
			param.add(parentId);
			param.add(attachId);
			param.add(name);
			param.add(extension);
			param.add(md5);
			param.add(pack);
			param.add(backup);
			param.add(userId);
			param.add(status);
			param.add(date);
			param.add(time);
			params.add(param);
		}
		RecordSetTrans rs = new RecordSetTrans();
		rs.setAutoCommit(false);
		try {
			// All rows go in one batch under one commit, so a failure rolls back the whole list.
			rs.executeBatchSql(insertSql(), params);
			rs.commit();
		} catch (Exception e) {
			rs.rollback();
			throw e;
		}
	}

	/**
	 * 
	 * @return
	 * @function jar插入sql
	 */
	public String insertSql() {
		// Thirteen placeholders match the thirteen columns; add and batchInsert both use this
		// statement.
		String sql = "insert into cloudstore_ecodejar (id,appid,parentid,attachid,name,extension,md5,pack,backuup,userid,status,createdate,createtime) values (?,?,?,?,?,"
				+ " ?,?,?,?,?," + " ?,?,?)";
		return sql;
	}
}
