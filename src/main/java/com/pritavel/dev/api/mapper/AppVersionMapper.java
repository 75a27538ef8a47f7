/*
 * MyBatis annotation mapper that pages an app's version history and lists its effective
 * authorization records. The version queries share one SELECT, with the app filter already inside
 * it, and one ordering. Each database has its own paging tail: limit for MySQL, a rownum wrapper
 * for Oracle, and offset/fetch for SQL Server. A separate count query gives the total for the
 * pager. The authorization queries match app ids as substrings of realappid, and they have SQL
 * Server twins that cast the column before using like.
 */
package com.pritavel.dev.api.mapper;

import com.pritavel.dev.bean.AppVersion;
import com.pritavel.dev.bean.Authorized;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 
 * @function 应用版本列表、授权记录
 */
public interface AppVersionMapper {

	/**
	 * The left joins keep versions whose userid matches neither table; userName and manName are
	 * then null. The where clause already ends in the appId filter, so only ORDER and a paging
	 * tail may follow.
	 */
	String COLUMNS = "select app.id, app.appid as appId, app.actiontype as actionType, app.userid as userId, app.version,"
			+ " app.oldversion as oldVersion, app.fileid as fileId, app.filepath as filePath, app.content, app.clientip as clientIp,"
			+ " app.serverip as serverIp, app.modifydate as modifyDate, app.modifytime as modifyTime, app.status,"
			+ " app.restoreid as restoreId, hrm.lastname as userName, hrmr.lastname as manName"
			+ " from cloudstore_appversion app left join hrmresource hrm on app.userid = hrm.id"
			+ " left join hrmresourcemanager hrmr on app.userid = hrmr.id where app.appid = #{v.appId}";

	/**
	 * The highest id comes first, and every paging variant relies on this order for stable pages.
	 */
	String ORDER = " order by app.id desc";

	/**
	 * Only rows with effective = 'y' are ever returned, so the later clauses start with "and".
	 */
	String AUTH_COLUMNS = "select id, authappid as authAppId, realappid as realAppId, authtype as authType, authcode as authCode,"
			+ " cloudaccount as cloudAccount, status, effective, createdate as createDate, createtime as createTime"
			+ " from cloudstore_authorized where effective = 'y'";

	/**
	 * createtime breaks ties between records made on the same date.
	 */
	String AUTH_ORDER = " order by createdate desc, createtime desc";

	/**
	 * offset counts the rows to skip; page 3 with size 10 means offset 20, size 10.
	 */
	@Select(COLUMNS + ORDER + " limit #{offset}, #{size}")
	List<AppVersion> listMysql(@Param("offset") int offset, @Param("size") int size, @Param("v") AppVersion appVersion);

	/**
	 * Both bounds are inclusive row numbers; rows 21 to 30 need start 21 and end 30, not an
	 * offset.
	 */
	@Select("select * from (select t.*, rownum rn from (" + COLUMNS + ORDER + ") t where rownum <= #{end}) where rn >= #{start}")
	List<AppVersion> listOracle(@Param("start") int start, @Param("end") int end, @Param("v") AppVersion appVersion);

	/**
	 * SQL Server's offset/fetch needs an order by, which ORDER supplies.
	 */
	@Select(COLUMNS + ORDER + " offset #{offset} rows fetch next #{size} rows only")
	List<AppVersion> listSqlServer(@Param("offset") int offset, @Param("size") int size, @Param("v") AppVersion appVersion);

	/**
	 * It counts without the joins, so it matches the number of rows the list queries can return
	 * for the same appId.
	 */
	@Select("select count(*) from cloudstore_appversion where appid = #{v.appId}")
	int count(@Param("v") AppVersion appVersion);

	/** realappid may hold a comma-terminated list of app ids. */
	@Select("<script><bind name=\"appPattern\" value=\"'%' + (auth.realAppId == null ? '' : auth.realAppId) + '%'\"/>"
			+ AUTH_COLUMNS + " and realappid like #{appPattern}" + AUTH_ORDER + "</script>")
	List<Authorized> authList(@Param("auth") Authorized auth);

	/**
	 * It is the same as authList except that realappid is cast to varchar(max) before like. A null
	 * realAppId binds '%%', which matches every non-null realappid.
	 */
	@Select("<script><bind name=\"appPattern\" value=\"'%' + (auth.realAppId == null ? '' : auth.realAppId) + '%'\"/>"
			+ AUTH_COLUMNS + " and cast(realappid as varchar(max)) like #{appPattern}" + AUTH_ORDER + "</script>")
	List<Authorized> authListSqlServer(@Param("auth") Authorized auth);

	/**
	 * A null or empty id list becomes 1 = 0, so no rows come back and no empty "()" is produced.
	 * Each id adds an or-joined substring match.
	 */
	@Select("<script>" + AUTH_COLUMNS + " and <choose><when test=\"appIds != null and appIds.size() > 0\">"
			+ "<foreach collection=\"appIds\" item=\"appId\" open=\"(\" separator=\" or \" close=\")\">"
			+ "realappid like concat(concat('%', #{appId}), '%')</foreach>"
			+ "</when><otherwise>1 = 0</otherwise></choose>" + AUTH_ORDER + "</script>")
	List<Authorized> authListByAppId(@Param("appIds") List<String> appIdList);

	/**
	 * SQL Server builds the pattern with + instead of nested concat, and it casts realappid as
	 * authListSqlServer does.
	 */
	@Select("<script>" + AUTH_COLUMNS + " and <choose><when test=\"appIds != null and appIds.size() > 0\">"
			+ "<foreach collection=\"appIds\" item=\"appId\" open=\"(\" separator=\" or \" close=\")\">"
			+ "cast(realappid as varchar(max)) like '%' + #{appId} + '%'</foreach>"
			+ "</when><otherwise>1 = 0</otherwise></choose>" + AUTH_ORDER + "</script>")
	List<Authorized> authListByAppIdSqlServer(@Param("appIds") List<String> appIdList);
}
