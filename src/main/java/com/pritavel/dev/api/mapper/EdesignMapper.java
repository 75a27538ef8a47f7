/*
 * Pages the interface-design data (versions, authorization scopes and operation logs) with a count
 * for each. Each list is built from a column constant, a FROM constant holding its optional
 * filters, and an order, and then gets a paging tail per database. The Oracle queries wrap the
 * same text in ORACLE_HEAD and ORACLE_TAIL. Each count reuses the matching FROM, so its total
 * agrees with the filtered list. All queries are MyBatis <script> texts, so < and > must be
 * written as &lt; and &gt;.
 */
package com.pritavel.dev.api.mapper;

import com.pritavel.dev.bean.EdesignAppLog;
import com.pritavel.dev.bean.EdesignAppScope;
import com.pritavel.dev.bean.EdesignAppVersion;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 
 * @function 界面设计：版本、授权范围、操作日志列表
 */
public interface EdesignMapper {

	/**
	 * coalesce takes the hrmresource name and falls back to hrmresourcemanager when user_id
	 * matches no hrmresource row.
	 */
	String VERSION_COLUMNS = "select cev.id, cev.main_id as mainId, cev.app_id as appId, cev.user_id as userId, cev.name,"
			+ " cev.flow_num as flowNum, cev.client_ip as clientIp, cev.description, cev.version, cev.last_version as lastVersion,"
			+ " cev.in_use as inUse, cev.batch, cev.default_style as defaultStyle, cev.effective_global as effectiveGlobal,"
			+ " cev.code_json as codeJson, cev.modify_date as modifyDate, cev.modify_time as modifyTime,"
			+ " coalesce(hrm.lastname, hrmm.lastname) as userName";

	/** As a filter, modifyDate and modifyTime carry the start and the end of the date range. */
	String VERSION_FROM = " from cloudstore_edesign_version cev left join hrmresource hrm on cev.user_id = hrm.id"
			+ " left join hrmresourcemanager hrmm on cev.user_id = hrmm.id where cev.main_id = #{v.mainId}"
			+ "<if test=\"v.version > 0\"> and cev.version = #{v.version}</if>"
			+ "<if test=\"v.description != null and v.description != ''\"><bind name=\"descPattern\" value=\"'%' + v.description + '%'\"/>"
			+ " and cev.description like #{descPattern}</if>"
			+ "<if test=\"v.modifyDate != null and v.modifyDate != ''\"> and cev.modify_date &gt;= #{v.modifyDate}</if>"
			+ "<if test=\"v.modifyTime != null and v.modifyTime != ''\"> and cev.modify_date &lt;= #{v.modifyTime}</if>"
			+ "<if test=\"v.userId > 0\"> and cev.user_id = #{v.userId}</if>"
			+ "<if test=\"v.userIds != null\"> and <choose><when test=\"v.userIds.size() > 0\">cev.user_id in"
			+ "<foreach collection=\"v.userIds\" item=\"uid\" open=\"(\" separator=\",\" close=\")\">#{uid}</foreach>"
			+ "</when><otherwise>1 = 0</otherwise></choose></if>";

	/**
	 * The newest version number comes first.
	 */
	String VERSION_ORDER = " order by cev.version desc";

	/**
	 * objName and typeName are chosen by obj_type; any obj_type outside the listed six gives null
	 * for both. managerName is filled only for 'user' rows found in hrmresourcemanager.
	 */
	String SCOPE_COLUMNS = "select s.id, s.main_id as mainId, s.app_id as appId, s.user_id as userId, s.obj_id as objId,"
			+ " s.obj_type as objType, s.include_subordinate as includeSubordinate, s.sec_level_min as secLevelMin,"
			+ " s.sec_level_max as secLevelMax, s.role_job_level as roleJobLevel, s.job_dep_sub_id as jobDepSubId,"
			+ " s.modify_date as modifyDate, s.modify_time as modifyTime,"
			+ " (case when s.obj_type = 'all' then '所有人' when s.obj_type = 'user' then hrm.lastname"
			+ " when s.obj_type = 'department' then dep.departmentmark when s.obj_type = 'subcompany' then sub.subcompanyname"
			+ " when s.obj_type = 'role' then ro.rolesmark when s.obj_type = 'job' then jo.jobtitlemark end) as objName,"
			+ " hrmm.lastname as managerName,"
			+ " (case when s.obj_type = 'all' then '所有人' when s.obj_type = 'user' then '人力资源' when s.obj_type = 'subcompany' then '分部'"
			+ " when s.obj_type = 'department' then '部门' when s.obj_type = 'role' then '角色' when s.obj_type = 'job' then '岗位' end) as typeName";

	/**
	 * Every join also tests obj_type, so a row can match only the table for its own type and the
	 * other joined columns stay null. The filter is on app_id alone; mainId is not used.
	 */
	String SCOPE_FROM = " from cloudstore_edesign_scope s"
			+ " left join hrmresource hrm on s.obj_type = 'user' and s.obj_id = hrm.id"
			+ " left join hrmresourcemanager hrmm on s.obj_type = 'user' and s.obj_id = hrmm.id"
			+ " left join hrmdepartment dep on s.obj_type = 'department' and s.obj_id = dep.id"
			+ " left join hrmsubcompany sub on s.obj_type = 'subcompany' and s.obj_id = sub.id"
			+ " left join hrmroles ro on s.obj_type = 'role' and s.obj_id = ro.id"
			+ " left join hrmjobtitles jo on s.obj_type = 'job' and s.obj_id = jo.id"
			+ " where s.app_id = #{s.appId}";

	/**
	 * The highest scope id comes first.
	 */
	String SCOPE_ORDER = " order by s.id desc";

	/**
	 * departmentId and subcompanyId come from hrmresource only, so they are null when obj_id is
	 * only a manager.
	 */
	String LOG_COLUMNS = "select l.id, l.main_id as mainId, l.app_id as appId, l.obj_id as objId, l.obj_type as objType,"
			+ " l.client_ip as clientIp, l.operate_type as operateType, l.origin_content as originContent,"
			+ " l.new_content as newContent, l.modify_date as modifyDate, l.modify_time as modifyTime,"
			+ " hrm.departmentid as departmentId, hrm.subcompanyid1 as subcompanyId, coalesce(hrm.lastname, hrmm.lastname) as userName";

	/** As a filter, modifyDate and modifyTime carry the start and the end of the date range. */
	String LOG_FROM = " from cloudstore_edesign_log l left join hrmresource hrm on l.obj_id = hrm.id"
			+ " left join hrmresourcemanager hrmm on l.obj_id = hrmm.id where l.main_id = #{l.mainId}"
			+ "<if test=\"l.objId > 0\"> and l.obj_id = #{l.objId}</if>"
			+ "<if test=\"l.departmentId > 0\"> and hrm.departmentid = #{l.departmentId}</if>"
			+ "<if test=\"l.subcompanyId > 0\"> and hrm.subcompanyid1 = #{l.subcompanyId}</if>"
			+ "<if test=\"l.modifyDate != null and l.modifyDate != ''\"> and l.modify_date &gt;= #{l.modifyDate}</if>"
			+ "<if test=\"l.modifyTime != null and l.modifyTime != ''\"> and l.modify_date &lt;= #{l.modifyTime}</if>";

	/**
	 * id desc breaks ties between logs with the same date and time, which keeps page boundaries
	 * stable.
	 */
	String LOG_ORDER = " order by l.modify_date desc, l.modify_time desc, l.id desc";

	/**
	 * Opens the Oracle wrapper; the inner query is numbered by rownum before the outer filter.
	 */
	String ORACLE_HEAD = "<script>select * from (select t.*, rownum rn from (";

	/**
	 * start and end are both inclusive; the second page of 10 is start 11, end 20.
	 */
	String ORACLE_TAIL = ") t where rownum &lt;= #{end}) where rn &gt;= #{start}</script>";

	/**
	 * MySQL limit takes the number of rows to skip, then the page size.
	 */
	@Select("<script>" + VERSION_COLUMNS + VERSION_FROM + VERSION_ORDER + " limit #{offset}, #{size}</script>")
	List<EdesignAppVersion> versionListMysql(@Param("offset") int offset, @Param("size") int size,
			@Param("v") EdesignAppVersion version);

	/**
	 * It takes start and end rather than offset and size; see ORACLE_TAIL.
	 */
	@Select(ORACLE_HEAD + VERSION_COLUMNS + VERSION_FROM + VERSION_ORDER + ORACLE_TAIL)
	List<EdesignAppVersion> versionListOracle(@Param("start") int start, @Param("end") int end,
			@Param("v") EdesignAppVersion version);

	@Select("<script>" + VERSION_COLUMNS + VERSION_FROM + VERSION_ORDER + " offset #{offset} rows fetch next #{size} rows only</script>")
	List<EdesignAppVersion> versionListSqlserver(@Param("offset") int offset, @Param("size") int size,
			@Param("v") EdesignAppVersion version);

	/**
	 * It shares VERSION_FROM, so a version or userId of 0 and a null or empty description add no
	 * filter. A null userIds adds no filter either, but an empty userIds list gives 1 = 0 and a
	 * count of 0.
	 */
	@Select("<script>select count(*)" + VERSION_FROM + "</script>")
	int countVersion(@Param("v") EdesignAppVersion version);

	/**
	 * The scope list is filtered only by appId, with no optional conditions.
	 */
	@Select("<script>" + SCOPE_COLUMNS + SCOPE_FROM + SCOPE_ORDER + " limit #{offset}, #{size}</script>")
	List<EdesignAppScope> scopeListMysql(@Param("offset") int offset, @Param("size") int size, @Param("s") EdesignAppScope scope);

	@Select(ORACLE_HEAD + SCOPE_COLUMNS + SCOPE_FROM + SCOPE_ORDER + ORACLE_TAIL)
	List<EdesignAppScope> scopeListOracle(@Param("start") int start, @Param("end") int end, @Param("s") EdesignAppScope scope);

	@Select("<script>" + SCOPE_COLUMNS + SCOPE_FROM + SCOPE_ORDER + " offset #{offset} rows fetch next #{size} rows only</script>")
	List<EdesignAppScope> scopeListSqlserver(@Param("offset") int offset, @Param("size") int size, @Param("s") EdesignAppScope scope);

	/**
	 * It counts on the same joins and appId filter as the scope lists.
	 */
	@Select("<script>select count(*)" + SCOPE_FROM + "</script>")
	int countScope(@Param("s") EdesignAppScope scope);

	/**
	 * The logs are paged newest first by LOG_ORDER.
	 */
	@Select("<script>" + LOG_COLUMNS + LOG_FROM + LOG_ORDER + " limit #{offset}, #{size}</script>")
	List<EdesignAppLog> logListMysql(@Param("offset") int offset, @Param("size") int size, @Param("l") EdesignAppLog log);

	@Select(ORACLE_HEAD + LOG_COLUMNS + LOG_FROM + LOG_ORDER + ORACLE_TAIL)
	List<EdesignAppLog> logListOracle(@Param("start") int start, @Param("end") int end, @Param("l") EdesignAppLog log);

	@Select("<script>" + LOG_COLUMNS + LOG_FROM + LOG_ORDER + " offset #{offset} rows fetch next #{size} rows only</script>")
	List<EdesignAppLog> logListSqlserver(@Param("offset") int offset, @Param("size") int size, @Param("l") EdesignAppLog log);

	/**
	 * objId, departmentId and subcompanyId filter only when above 0. A department or subcompany
	 * filter drops logs of users found only in hrmresourcemanager, since those hrm columns are
	 * null.
	 */
	@Select("<script>select count(*)" + LOG_FROM + "</script>")
	int countLog(@Param("l") EdesignAppLog log);
}
