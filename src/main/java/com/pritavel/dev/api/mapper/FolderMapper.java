/*
 * Pages the root folders (apps), either all those matching the filters or only those the user may
 * configure. COLUMNS, FROM and the optional WHERE filters are shared by every query. The
 * authorized variants add a clause built from the creator or permissions on the folder type.
 * Paging tails differ per database, and the count queries reuse the same WHERE so their totals
 * match their lists.
 */
package com.pritavel.dev.api.mapper;

import com.pritavel.dev.bean.Folder;
import com.pritavel.dev.bean.Permission;
import com.pritavel.dev.bean.ReleaseLog;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 
 * @function 应用（根目录）列表
 */
public interface FolderMapper {

	/**
	 * userid is the creator and useridSpan is the creator's name from hrmresource.
	 */
	String COLUMNS = "select cf.id, cf.name as folderName, cf.flownum as flowNum, cf.creater as userid, hrm.lastname as useridSpan,"
			+ " cf.status, cf.description, cf.foldertype as typeId, ft.name as typeName, cf.createdate as createDate,"
			+ " cf.createtime as createTime, cf.modifydate as modifyDate, cf.modifytime as modifyTime";

	/**
	 * Left joins keep folders whose type or creator row is missing, with typeName or useridSpan
	 * null.
	 */
	String FROM = " from cloudstore_codefolder cf left join cloudstore_foldertype ft on cf.foldertype = ft.id"
			+ " left join hrmresource hrm on cf.creater = hrm.id";

	/** attribute names the one kind of root folder to leave out (the system folder). */
	String WHERE = " where cf.deleted = 0"
			+ "<if test=\"folder.parentId != null and folder.parentId != ''\"> and cf.parentid = #{folder.parentId}</if>"
			+ "<if test=\"folder.attribute != null and folder.attribute != ''\"> and (cf.attribute is null or cf.attribute &lt;&gt; #{folder.attribute})</if>"
			+ "<if test=\"folder.id != null and folder.id != ''\"> and cf.id = #{folder.id}</if>"
			+ "<if test=\"folder.name != null and folder.name != ''\"><bind name=\"namePattern\" value=\"'%' + folder.name + '%'\"/> and cf.name like #{namePattern}</if>"
			+ "<if test=\"folder.status != null and folder.status != ''\"> and cf.status = #{folder.status}</if>"
			+ "<if test=\"typeIds != null and typeIds.size() > 0\"> and cf.foldertype in"
			+ "<foreach collection=\"typeIds\" item=\"tid\" open=\"(\" separator=\",\" close=\")\">#{tid}</foreach></if>";

	/** The folder's right is the configuration right on its type, held by the user, a department or a role. */
	String AUTHORIZED = " and (cf.creater = #{folder.userid} or cf.foldertype in (select p.typeid from cloudstore_permission p"
			+ " where p.permission = #{per.permission} and ((p.objecttype = 'user' and p.objectid = #{folder.userid})"
			+ "<if test=\"depList != null and depList.size() > 0\"> or (p.objecttype = 'department' and p.objectid in"
			+ "<foreach collection=\"depList\" item=\"depId\" open=\"(\" separator=\",\" close=\")\">#{depId}</foreach>)</if>"
			+ "<if test=\"roleList != null and roleList.size() > 0\"> or (p.objecttype = 'role' and p.objectid in"
			+ "<foreach collection=\"roleList\" item=\"roleId\" open=\"(\" separator=\",\" close=\")\">#{roleId}</foreach>)</if>"
			+ ")))";

	/**
	 * cf.id breaks ties between folders modified at the same moment, which keeps pages stable.
	 */
	String ORDER = " order by cf.modifydate desc, cf.modifytime desc, cf.id";

	/**
	 * WHERE keeps only deleted = 0 rows and applies each filter only when its value is non-null
	 * and non-empty. A null or empty typeIds list adds no type filter here, and rows with a null
	 * attribute always pass the attribute filter.
	 */
	@Select("<script>" + COLUMNS + FROM + WHERE + ORDER + " limit #{offset}, #{size}</script>")
	List<ReleaseLog> folderListMysql(@Param("offset") int offset, @Param("size") int size, @Param("folder") Folder folder,
			@Param("typeIds") List typeIds);

	/**
	 * start and end are inclusive row numbers.
	 */
	@Select("<script>select * from (select t.*, rownum rn from (" + COLUMNS + FROM + WHERE + ORDER
			+ ") t where rownum &lt;= #{end}) where rn &gt;= #{start}</script>")
	List<ReleaseLog> folderListOracle(@Param("start") int start, @Param("end") int end, @Param("folder") Folder folder,
			@Param("typeIds") List typeIds);

	/**
	 * offset is the number of rows to skip, as in the MySQL variant.
	 */
	@Select("<script>" + COLUMNS + FROM + WHERE + ORDER + " offset #{offset} rows fetch next #{size} rows only</script>")
	List<ReleaseLog> folderListSqlServer(@Param("offset") int offset, @Param("size") int size, @Param("folder") Folder folder,
			@Param("typeIds") List typeIds);

	/**
	 * It has the same FROM and WHERE as the lists, so the total matches the pages.
	 */
	@Select("<script>select count(*)" + FROM + WHERE + "</script>")
	int countFolder(@Param("folder") Folder folder, @Param("typeIds") List typeIds);

	/**
	 * The SQL is identical to countFolder.
	 */
	@Select("<script>select count(*)" + FROM + WHERE + "</script>")
	int countFolderSql(@Param("folder") Folder folder, @Param("typeIds") List typeIds);

	/**
	 * A folder is kept if folder.userid created it or if its type carries per.permission for that
	 * user, any department in depList or any role in roleList. An empty depList or roleList drops
	 * that branch.
	 */
	@Select("<script>" + COLUMNS + FROM + WHERE + AUTHORIZED + ORDER + " limit #{offset}, #{size}</script>")
	List<ReleaseLog> mysqlAuthorizedList(@Param("offset") int offset, @Param("size") int size, @Param("folder") Folder folder,
			@Param("per") Permission per, @Param("typeIds") List typeIds, @Param("depList") List depList,
			@Param("roleList") List roleList);

	/**
	 * This is the Oracle form of the authorized list, with the same inclusive start and end.
	 */
	@Select("<script>select * from (select t.*, rownum rn from (" + COLUMNS + FROM + WHERE + AUTHORIZED + ORDER
			+ ") t where rownum &lt;= #{end}) where rn &gt;= #{start}</script>")
	List<ReleaseLog> oracleAuthorizedList(@Param("start") int start, @Param("end") int end, @Param("folder") Folder folder,
			@Param("per") Permission per, @Param("typeIds") List typeIds, @Param("depList") List depList,
			@Param("roleList") List roleList);

	/**
	 * This is the SQL Server form, with offset and fetch after ORDER.
	 */
	@Select("<script>" + COLUMNS + FROM + WHERE + AUTHORIZED + ORDER + " offset #{offset} rows fetch next #{size} rows only</script>")
	List<ReleaseLog> sqlServerAuthorizedList(@Param("offset") int offset, @Param("size") int size, @Param("folder") Folder folder,
			@Param("per") Permission per, @Param("typeIds") List typeIds, @Param("depList") List depList,
			@Param("roleList") List roleList);

	/** The count is the same on every database. */
	@Select("<script>select count(*)" + FROM + WHERE + AUTHORIZED + "</script>")
	int mysqlAuthorizedCount(@Param("folder") Folder folder, @Param("per") Permission per, @Param("typeIds") List typeIds,
			@Param("depList") List depList, @Param("roleList") List roleList);
}
