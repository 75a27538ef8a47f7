/*
 * Pages an app's change records from cloudstore_folderversion, newest version first, with a count
 * for the pager. The three list queries share the columns, filters and order. They differ in how
 * modTime is glued from date, a space and time, and in the paging tail for each database.
 */
package com.pritavel.dev.api.mapper;

import com.pritavel.dev.bean.OperateLog;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 
 * @function 应用变更记录列表（cloudstore_folderversion）
 */
public interface FolderLogMapper {

	/**
	 * useridSpan comes only from hrmresource, so it is null for users missing there.
	 */
	String COLUMNS = "select fv.id, fv.userid, fv.folderid as folderId, fv.datakey as dataKey, fv.objecttype as objectType,"
			+ " fv.operatetype as operateType, fv.originname as originName, fv.newname as newName,"
			+ " fv.origincontent as originContent, fv.newcontent as newContent, fv.version, fv.lastversion as lastVersion,"
			+ " fv.restored, fv.status, hrm.lastname as useridSpan";

	/**
	 * objectType and operateType filter only when they are non-null and non-empty; the folderId
	 * filter always applies.
	 */
	String FROM = " from cloudstore_folderversion fv left join hrmresource hrm on fv.userid = hrm.id"
			+ " where fv.folderid = #{log.folderId}"
			+ "<if test=\"log.objectType != null and log.objectType != ''\"> and fv.objecttype = #{log.objectType}</if>"
			+ "<if test=\"log.operateType != null and log.operateType != ''\"> and fv.operatetype = #{log.operateType}</if>";

	String ORDER = " order by fv.version desc";

	/**
	 * MySQL concat takes two arguments here, so it is nested; modTime comes out as "date time".
	 */
	@Select("<script>" + COLUMNS + ", concat(concat(fv.modifydate, ' '), fv.modifytime) as modTime" + FROM + ORDER
			+ " limit #{offset}, #{size}</script>")
	List<OperateLog> listMysql(@Param("offset") int offset, @Param("size") int size, @Param("log") OperateLog log);

	/** start is exclusive here: the caller passes the offset, not offset + 1. */
	@Select("<script>select * from (select t.*, rownum rn from (" + COLUMNS
			+ ", fv.modifydate || ' ' || fv.modifytime as modTime" + FROM + ORDER
			+ ") t where rownum &lt;= #{end}) where rn &gt; #{start}</script>")
	List<OperateLog> listOracle(@Param("start") int start, @Param("end") int end, @Param("log") OperateLog log);

	/**
	 * SQL Server joins the strings with +, and its offset/fetch depends on ORDER being present.
	 */
	@Select("<script>" + COLUMNS + ", fv.modifydate + ' ' + fv.modifytime as modTime" + FROM + ORDER
			+ " offset #{offset} rows fetch next #{size} rows only</script>")
	List<OperateLog> listSqlServer(@Param("offset") int offset, @Param("size") int size, @Param("log") OperateLog log);

	/**
	 * It uses the same FROM and filters as the lists, so the total matches.
	 */
	@Select("<script>select count(*)" + FROM + "</script>")
	int countFolder(@Param("log") OperateLog log);

	/**
	 * The SQL is identical to countFolder.
	 */
	@Select("<script>select count(*)" + FROM + "</script>")
	int countFolderSql(@Param("log") OperateLog log);
}
