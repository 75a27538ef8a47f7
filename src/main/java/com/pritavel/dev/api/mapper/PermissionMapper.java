/*
 * Reads permission entries from cloudstore_permission, filtered by folderId and typeId when they
 * are given, and counts them with the same WHERE. Each list row gets a display name chosen by
 * objecttype: a user's lastname from hrmresource or else from hrmresourcemanager, a role's
 * rolesmark, or a department's departmentmark.
 */
package com.pritavel.dev.api.mapper;

import com.pritavel.dev.bean.Permission;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 
 * @function 应用/分类的权限列表
 */
public interface PermissionMapper {

	String WHERE = "<where><if test=\"p.folderId != null and p.folderId != ''\"> and p.folderid = #{p.folderId}</if>"
			+ "<if test=\"p.typeId != null and p.typeId != ''\"> and p.typeid = #{p.typeId}</if></where>";

	/**
	 * Each join also tests objecttype, so an id only matches the table of its own kind. Any other
	 * objecttype gets a null name.
	 */
	@Select("<script>select p.id, p.folderid as folderId, p.typeid as typeId, p.objectid as objectId, p.objecttype as objectType,"
			+ " p.permission, p.status, (case when p.objecttype = 'user' then coalesce(hrm.lastname, hrmm.lastname)"
			+ " when p.objecttype = 'role' then ro.rolesmark when p.objecttype = 'department' then dep.departmentmark end) as name"
			+ " from cloudstore_permission p"
			+ " left join hrmresource hrm on p.objecttype = 'user' and p.objectid = hrm.id"
			+ " left join hrmresourcemanager hrmm on p.objecttype = 'user' and p.objectid = hrmm.id"
			+ " left join hrmroles ro on p.objecttype = 'role' and p.objectid = ro.id"
			+ " left join hrmdepartment dep on p.objecttype = 'department' and p.objectid = dep.id"
			+ WHERE + " order by p.id</script>")
	List<Permission> list(@Param("p") Permission permission);

	/** The rows that list answers for the same filter. */
	@Select("<script>select count(*) from cloudstore_permission p" + WHERE + "</script>")
	int count(@Param("p") Permission permission);
}
