/*
 * Writes code resources and code segments one statement at a time, with no multi-statement SQL.
 * updateAttach and insertSegment are single-row statements, and the default batch methods loop
 * over a list calling them. The insert sets the row's creation and modification stamps itself, and
 * the batch method supplies those stamps along with the import-module text.
 */
package com.pritavel.dev.api.mapper;

import com.pritavel.dev.bean.CodeSegment;
import com.pritavel.dev.bean.EcodeResource;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.DateUtil;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

/**
 * 
 * @function 资源附件修复、代码片段批量插入（逐行执行，不依赖多语句）
 */
public interface EcodeResourceMapper {

	/**
	 * It matches by id alone; an id with no row updates nothing and raises no error.
	 */
	@Update("update cloudstore_resource set attachid = #{attachId} where id = #{id}")
	void updateAttach(EcodeResource resource);

	/**
	 * deleted is written as literal 0 and status as null, and creation and modification stamps get
	 * the same date and time. impModule comes in as a ready string because the bean holds it as a
	 * list.
	 */
	@Insert("insert into cloudstore_codesegment (id,folderid,version,name,fileextension,category,creater,attachmentid,compiledid,"
			+ "flownum,deleted,status,type,viewattr,state,attribute,shownum,mergenum,impmodule,expmodule,rootfolder,"
			+ "createdate,createtime,modifydate,modifytime) values (#{s.id},#{s.folderId},#{s.currentVersion},#{s.name},"
			+ "#{s.fileExtension},#{s.category},#{s.creater},#{s.attachmentId},#{s.compiledId},#{s.flowNum},0,null,#{s.type},"
			+ "#{s.viewAttr},#{s.state},#{s.attribute},#{s.showNum},#{s.mergeNum},#{impModule},#{s.expModule},#{s.rootFolder},"
			+ "#{date},#{time},#{date},#{time})")
	void insertSegment(@Param("s") CodeSegment segment, @Param("impModule") String impModule, @Param("date") String date,
			@Param("time") String time);

	/**
	 * Sets the regenerated attachment id of each resource (from ResourceDao.noAttachList).
	 */
	default void batchUpdateAttach(List<EcodeResource> list) {
		// There is one update per resource, in list order; an empty list runs no statement.
		for (EcodeResource resource : list) {
			updateAttach(resource);
		}
	}

	/**
	 * Inserts each segment as a live row (deleted 0) created now.
	 */
	default void batchInsertSegment(List<CodeSegment> list) {
		// The date and time are read once before the loop, so every segment in one batch gets the
		// same stamps.
		String date = DateUtil.getNowDate();
		String time = DateUtil.getNowTime();
		for (CodeSegment segment : list) {
			// CodeEditUtil.list2string turns the segment's import-module list into the column's
			// string form.
			insertSegment(segment, CodeEditUtil.list2string(segment.getImpModule()), date, time);
		}
	}
}
