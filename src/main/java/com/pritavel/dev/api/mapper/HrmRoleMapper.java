/*
 * Pages through roles in hrmroles for MySQL, Oracle and SQL Server, and counts them. Every list
 * query joins COLUMNS, FROM and ORDER, so the dialects filter and sort alike and differ only in
 * paging. count and countSql use the same FROM.
 */
package com.pritavel.dev.api.mapper;

import com.pritavel.dev.bean.HrmRole;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 
 * @function 角色列表（rightId > 0 时只列持有该权限的角色）
 */
public interface HrmRoleMapper {

	String COLUMNS = "select hr.id as roleId, hr.rolesmark as rolesMark";

	/**
	 * A filter applies only when it is set: rightId or roleId above 0, or rolesMark non-empty. The
	 * mark is matched anywhere in the name, so adm gives the pattern %adm%.
	 */
	String FROM = " from hrmroles hr <where>"
			+ "<if test=\"role.rightId > 0\"> and exists (select 1 from systemrightroles sr where sr.roleid = hr.id and sr.rightid = #{role.rightId})</if>"
			+ "<if test=\"role.roleId > 0\"> and hr.id = #{role.roleId}</if>"
			+ "<if test=\"role.rolesMark != null and role.rolesMark != ''\"><bind name=\"markPattern\" value=\"'%' + role.rolesMark + '%'\"/>"
			+ " and hr.rolesmark like #{markPattern}</if></where>";

	String ORDER = " order by hr.id desc";

	@Select("<script>" + COLUMNS + FROM + ORDER + " limit #{offset}, #{size}</script>")
	List<HrmRole> listMysql(@Param("offset") int offset, @Param("size") int size, @Param("role") HrmRole role);

	/**
	 * Rows are numbered from 1, so start 11 and end 20 return rows 11 to 20.
	 */
	@Select("<script>select * from (select t.*, rownum rn from (" + COLUMNS + FROM + ORDER
			+ ") t where rownum &lt;= #{end}) where rn &gt;= #{start}</script>")
	List<HrmRole> listOracle(@Param("start") int start, @Param("end") int end, @Param("role") HrmRole role);

	@Select("<script>" + COLUMNS + FROM + ORDER + " offset #{offset} rows fetch next #{size} rows only</script>")
	List<HrmRole> listSqlServer(@Param("offset") int offset, @Param("size") int size, @Param("role") HrmRole role);

	@Select("<script>select count(*)" + FROM + "</script>")
	int count(@Param("role") HrmRole role);

	@Select("<script>select count(*)" + FROM + "</script>")
	int countSql(@Param("role") HrmRole role);
}
