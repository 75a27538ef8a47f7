/*
 * Searches code files, folders and folder types by name with a contains match, skipping deleted
 * rows. All three queries share one bound pattern built from the key. Each SqlServer method runs
 * exactly the same SQL as its plain twin.
 */
package com.pritavel.dev.api.mapper;

import com.pritavel.dev.bean.EcodeSearch;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 
 * @function 按名称搜索代码文件、文件夹、分类（空关键字匹配全部）
 */
public interface EcodeSearchMapper {

	/**
	 * A null key becomes '%%', which matches every non-null name. Any % or _ in the key still acts
	 * as a like wildcard.
	 */
	String PATTERN = "<bind name=\"pattern\" value=\"'%' + (key == null ? '' : key) + '%'\"/>";

	/** appId is the file's app, parentFolder the folder that holds it, typeId the app's type. */
	String CODE = "<script>" + PATTERN + "select cs.id, cs.name, cs.flownum as flowNum, cs.state, cs.rootfolder as appId,"
			+ " cs.folderid as parentFolder, cf.foldertype as typeId from cloudstore_codesegment cs"
			+ " join cloudstore_codefolder cf on cf.id = cs.rootfolder where cs.deleted = 0 and cf.deleted = 0"
			+ " and cs.name like #{pattern}</script>";

	/**
	 * Only folders with deleted = 0 are searched; parentId lets the caller place each hit in the
	 * tree.
	 */
	String FOLDER = "<script>" + PATTERN + "select id, name, flownum as flowNum, parentid as parentId, foldertype as typeId"
			+ " from cloudstore_codefolder where deleted = 0 and name like #{pattern}</script>";

	String TYPE = "<script>" + PATTERN + "select id, name, flownum as flowNum, parentid as parentId"
			+ " from cloudstore_foldertype where deleted = 0 and name like #{pattern}</script>";

	/**
	 * The join to the root folder drops files whose app folder is deleted, even when the file
	 * itself is live.
	 */
	@Select(CODE)
	List<EcodeSearch> searchCode(@Param("key") String key);

	/**
	 * This is identical to searchCode, since the pattern works on both databases.
	 */
	@Select(CODE)
	List<EcodeSearch> searchCodeSqlServer(@Param("key") String key);

	@Select(FOLDER)
	List<EcodeSearch> searchFolder(@Param("key") String key);

	@Select(FOLDER)
	List<EcodeSearch> searchFolderSqlServer(@Param("key") String key);

	/**
	 * Folder types are searched by name with the same contains pattern.
	 */
	@Select(TYPE)
	List<EcodeSearch> searchType(@Param("key") String key);

	@Select(TYPE)
	List<EcodeSearch> searchTypeSqlServer(@Param("key") String key);
}
