/*
 * Lists custom release paths with their category's name and flownum, filtered by an optional key
 * and ordered by path. list and listSqlserver run the same LIST query.
 */
package com.pritavel.dev.api.mapper;

import com.pritavel.dev.bean.ReleasePath;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 
 * @function 自定义发布路径（roottype 为分类id）
 */
public interface ReleasePathMapper {

	/**
	 * The left join keeps paths whose roottype has no category, with a null name. A null or empty
	 * key returns every row.
	 */
	String LIST = "<script>select cr.id, cr.path, cr.roottype as rootType, cr.rootfolder as rootFolder, ft.name as rootTypeName,"
			+ " ft.flownum, cr.create_date as createDate, cr.create_time as createTime"
			+ " from cloudstore_customrelease cr left join cloudstore_foldertype ft on cr.roottype = ft.id"
			+ "<if test=\"key != null and key != ''\"><bind name=\"pattern\" value=\"'%' + key + '%'\"/>"
			+ " where cr.path like #{pattern} or ft.name like #{pattern}</if> order by cr.path</script>";

	@Select(LIST)
	List<ReleasePath> list(@Param("key") String key);

	@Select(LIST)
	List<ReleasePath> listSqlserver(@Param("key") String key);
}
