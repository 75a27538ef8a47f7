/*
 * Manages the folders, code files and file versions of an online code editor, kept in the
 * cloudstore_codefolder, cloudstore_codesegment and cloudstore_codeversion tables, with file
 * bodies held as attachments through EcodeUtil. Create and rename methods validate input, give
 * same-named siblings a distinct flow number, write rows, then log the change through
 * FolderVersionDao and flag the root folder modified through CodeFolderDao. Read methods decorate
 * names with CodeEditUtil.flowName and build Folder and CodeSegment beans, flat or nested. Release
 * methods merge one root folder's compiled code into a bundle and write index files to disk.
 * Export writes a zip whose layout importCheck and readTreeFile read back.
 */
package com.pritavel.dev.dao;

import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.bean.CodeSegment;
import com.pritavel.dev.bean.EcodeJar;
import com.pritavel.dev.bean.EcodeResource;
import com.pritavel.dev.bean.Folder;
import com.pritavel.dev.constant.CodeNumConst;
import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.entry.AuthorityManager;
import com.pritavel.dev.entry.EcodeManager;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.CodingService;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.DateUtil;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.FileUtils;
import com.pritavel.dev.util.ZipUtil;
import com.pritavel.ecode.bean.SyncCode;
import com.pritavel.ecode.dao.ReleaseDao;
import com.pritavel.ecode.service.ReleaseSync;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

import weaver.conn.DBUtil;
import weaver.conn.RecordSet;
import weaver.conn.RecordSetTrans;
import weaver.file.ImageFileManager;
import weaver.general.Util;
import weaver.hrm.User;
import weaver.security.file.FileType;
import weaver.security.util.SecurityMethodUtil;

public class CodeEditDao {

    /**
     * 输入文件所在的目录id、当前用户的id、文件名、文件的序列类型、文件内容
     * 在指定目录下新增文件，相同目录下存在同名文件时追加流水号
     * @returns 返回新增文件的id
     */
    public String addFile ( Map<String,Object> params )   throws EcodeException{
    	// userId is cast straight from the map, so the entry must be an Integer; a missing entry
    	// fails unboxing with a NullPointerException instead of getting a default. The other
    	// values go through Util.null2String before use.
    	CodeFolderDao fdao = new CodeFolderDao();
    	String folderId = Util.null2String( params.get("folderId"));
    	int userId = (int) params.get("userId");
    	String name = Util.null2String(params.get("name"));
    	String clientIp = Util.null2String( params.get("clientIp") ) ;
    	String type = Util.null2String(params.get("type"));
    	String content = Util.null2String(params.get("content"));
    	String compiledContent = Util.null2String(params.get("compiledContent"));
    	
    	int flowNum = 0;
    	int deleted = 0;
    	String state = "";
    	
		// Checks run in a fixed order before any row or attachment is written: blank name,
		// characters refused by CodeEditUtil.regulatedName, the reserved prefix, then the type,
		// each raising its own ExceptionEnum code.
		if(StringUtils.isBlank(name)) {
			throw new EcodeException( ExceptionEnum.ILLEGAL_PARAMS );
		}

    	if( !CodeEditUtil.regulatedName(name)) {
    		throw new EcodeException(ExceptionEnum.ILLEGAL_SPECIAL_CHARACTER);
		}
		// The compiled_ prefix is reserved because createCompleteTree exports each compiled body
		// as compiled_<name> and readTreeFile skips every entry with that prefix, so a user file
		// with such a name would vanish on export and re-import.
		if(name.startsWith("compiled_")) {
			throw new EcodeException(ExceptionEnum.ILLEGAL_PREFIX);
		}
		
    	// The type test ignores case, but the value is kept as given: type "JS" passes here and is
    	// stored as fileExtension "JS", which then fails the exact "js" test applied to config
    	// folders below.
    	if( !"js".equalsIgnoreCase(type) && !"css".equalsIgnoreCase(type) && !"md".equalsIgnoreCase(type) ) {
			throw new EcodeException( ExceptionEnum.ILLEGAL_EXTENSION ) ;
		}

    	String fileExtension = type;
    	// Everything from the first dot on is dropped and the type appended: name "util.min.txt"
    	// with type "js" becomes "util.js", and "main" with type "css" becomes "main.css".
    	name = name.contains(".") ? name.split("\\.")[0] : name;
    	name = name + "." + type;
    	
    	// 检查目录是否存在
    	boolean folderExist = fdao.checkFolder(folderId);
    	if(!folderExist) {
    		throw new EcodeException( ExceptionEnum.NOT_EXIST_FOLDER );
    	}

		// 检查是否为默认目录
		boolean isDefaultFolder = fdao.isDefaultFolder(folderId);
		// Default folders cannot receive new files; this runs after the existence check, so a
		// missing folder reports NOT_EXIST_FOLDER first.
		if(isDefaultFolder) {
			throw new EcodeException( ExceptionEnum.OPERATING_NOT_PERMIT );
		}
		
		// 检查文件名是否存在
    	boolean nameExist = checkFileNameExist(folderId,name);
    	// Only when the decorated name is already taken does fileFlowNum search for the lowest
    	// free flow number; otherwise flowNum stays 0.
    	if(nameExist) {
    		flowNum = fileFlowNum(folderId,name);
    	}
    	
	   	int newVersion = 1;
    	String date = DateUtil.getNowDate();
    	String time = DateUtil.getNowTime();

    	String insertFileSql = "insert into cloudstore_codesegment (id,folderid,version,name,attachmentid,compiledid,fileextension,category,flownum,"
    							+ "creater,deleted,status,type,viewattr,attribute,createdate,createtime,modifydate,modifytime,impmodule,expmodule,rootfolder,mergenum,state) "
    							+ "values (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?)";
    	CodingService service = new CodingService();
    	// With autocommit off, the folder lookup and the insert below share one transaction that
    	// is committed or rolled back explicitly.
    	RecordSetTrans rst = new RecordSetTrans();
    	rst.setAutoCommit(false);
    	try {
    		// The id is a random UUID with its dashes removed, and the same value is passed to
    		// FolderVersionDao as the file code, so history rows are keyed by it.
    		String filecode = UUID.randomUUID().toString().replaceAll("-", "");
    		// type 0 marks a user file (checkSysFile treats 1 as system) and viewAttr 2 a writable
    		// one (checkFileReadOnly treats 1 as read-only).
    		int userFile = 0, viewAttr = 2;
    		String attribute = "user";
    		String sql = "select attribute from cloudstore_codefolder where id = ?";
    		rst.executeQuery(sql, new Object[]{folderId});
    		boolean systemFolder = false;
    		// The file inherits its attribute from the folder: "system" for a system folder,
    		// "config" for a config folder, which accepts only the exact extension "js", and
    		// "user" for anything else or a missing row. The ILLEGAL_ADD thrown here is caught
    		// below, rolled back and rethrown.
    		if(rst.next()) {
    			String folderAttribute = rst.getString("attribute");
    			if("system".equals(folderAttribute)) {
    				attribute = "system";
    				systemFolder = true;
    			}else if("config".equals(folderAttribute)) {
    				if( !"js".equals(fileExtension) ) {
    					throw new EcodeException( ExceptionEnum.ILLEGAL_ADD ) ;
    				}
    				attribute = "config";
    			}
    		}
    		// Source and compiled text are formatted and saved as two separate attachments under
    		// the same file name; their ids fill the attachmentid and compiledid columns.
    		content = CodeEditUtil.fromatContent(content);
        	int attachmendid = EcodeUtil.newAttachment(name,content);
        	
    		compiledContent = CodeEditUtil.fromatContent(compiledContent);
        	int compiledId = EcodeUtil.newAttachment(name,compiledContent);
        	
        	// Import and export module lists are parsed from the source text, not the compiled
        	// text, and stored as columns that getFiles later hands back, the import list through
        	// string2List.
        	String impModule = CodeEditUtil.impModule(content);
        	String expModule = CodeEditUtil.expModule(content);
        	String rootFolder = fdao.getRootFolder(folderId);
        	
			// The row keeps the bare name and the flow number apart; mergenum starts at
			// CodeNumConst.MID and state is empty, so getFiles, which skips only "pre-state",
			// merges the new file into a release.
			rst.executeUpdate(insertFileSql,new Object[]{filecode,folderId,newVersion,name,attachmendid,compiledId,fileExtension,null,flowNum,
											 userId,deleted,null,userFile,viewAttr,attribute,date,time,date,time,impModule,expModule,rootFolder,CodeNumConst.MID ,state});
			// Decorating the name after the insert gives FolderVersionDao the same name users see,
			// matching what fileNameList and getName produce.
			name = CodeEditUtil.flowName(name, flowNum);

    		// The commit happens before the history record and the modified flag are written, so
    		// those two calls run outside this transaction.
    		rst.commit();
    		
    		FolderVersionDao recordDao = new FolderVersionDao();
    		String contentId = "";
    		// contentId stays empty unless the source attachment id is positive.
    		if( attachmendid > 0 ) {
    			contentId = String.valueOf(attachmendid);
    		}
    		recordDao.recordForInsertFile(rootFolder, filecode, name, contentId, userId);
    		fdao.openModifiedStatus(rootFolder);
        	return filecode;
    	} catch(EcodeException e) {
    		rst.rollback();
    		throw e;
    	} catch(Exception e) {
    		rst.rollback();
    		e.printStackTrace();
    		return null;
    	}
    }

    /**
     * 修改文件的名称
     * @throws EcodeException 
     * @throws Exception 
     */
    public int updateName( Map<String,Object> params )  throws EcodeException, Exception {
		
    	String id = Util.null2String( params.get("id") );
    	String name = Util.null2String( params.get("name") );
    	String clientIp = Util.null2String( params.get("clientIp") ) ;
    	// userId is parsed through Util.getIntValue, unlike addFile, which casts it, so a string
    	// value is accepted here.
    	int userId = Util.getIntValue(Util.null2String(params.get("userId")));

		if(StringUtils.isBlank(name)) {
			throw new EcodeException( ExceptionEnum.ILLEGAL_NAME ) ;
		}

    	if(!CodeEditUtil.regulatedName(name)) {
    		throw new EcodeException(ExceptionEnum.ILLEGAL_SPECIAL_CHARACTER);
		}
		if(name.startsWith("compiled_")) {
			throw new EcodeException(ExceptionEnum.ILLEGAL_PREFIX);
		}
		
		// 判断文件是否存在
		boolean fileExist = checkFileExist(id);
		// A logically deleted file counts as missing, since checkFileExist matches only rows with
		// deleted = 0.
		if(!fileExist) {
			throw new EcodeException( ExceptionEnum.NOT_EXIST_CODE ) ;
		}
    	// The folder id, decorated current name and current attachment id are read before any
    	// change; the old name and attachment go into the history record.
    	String folderId = getFolderId(id);
		String originName = getName(id);
		int originAttach = getAttachmentId(id);
		
		// A name without a dot is completed with the stored extension for comparison. If the
		// result equals the current decorated name, nothing is written and the current attachment
		// id comes back at once.
		String fullName = name.contains(".") ? name : name + "." + getFileExtension(id);
		// 名称没发生变化
		if(StringUtils.equals(fullName, originName) ) {
			return getAttachmentId(id) ;
		}
		// 检查文件名是否存在
    	boolean nameExist = checkFileNameExist(folderId,fullName);
    	// The flow number is computed for the completed name among all non-deleted files of the
    	// folder.
    	int flowNum = 0;
    	if( nameExist) {
    		flowNum = fileFlowNum(folderId,fullName);
    	}
    	// 判断文件是否只读
		boolean readOnly = checkFileReadOnly(id);
		// Read-only files (viewattr 1) are refused only after the name checks, so an unchanged
		// name on a read-only file still returns normally.
		if(readOnly) {
			throw new EcodeException( ExceptionEnum.READ_ONLY );
		}

		RecordSetTrans recordSet = new RecordSetTrans();
		
		// The new version is one above the stored one; getVersion reports 1 for a missing row,
		// which would give 2.
		int version = getVersion(id);
		String fileExtension = CodeEditUtil.getFileExtension(name);
		String originExtension = getFileExtension(id);
		// A dotted name must keep the stored extension: renaming a js file to "main.css" throws
		// ILLEGAL_EXTENSION, while "main" becomes "main.js".
		if(name.contains(".")) {
			if(!StringUtils.equals(fileExtension, originExtension)) {
				throw new EcodeException( ExceptionEnum.ILLEGAL_EXTENSION ) ;
			}
		}else {
			name = name + "." + originExtension;
		}
		CodeFolderDao fdao = new CodeFolderDao();
		int newVersion = ++version;
		String date = DateUtil.getNowDate();
    	String time = DateUtil.getNowTime();
    	
		try {

			String content = getContent(id);//文件内容
			content = CodeEditUtil.fromatContent(content);
			int attachId = EcodeUtil.newAttachment(name,content);
			
			// Autocommit is switched off only here, after the attachment call, so the row update,
			// the history record and the commit form the transactional part.
			recordSet.setAutoCommit(false);
			
			//更新文件名及版本号
			String updateVersionSql = "update cloudstore_codesegment set name=?,flownum=?,version=?,modifydate=?,modifytime=? where id=?";
			// As in addFile, name and flownum are stored separately; the version bump and the
			// modify time are written together with the rename.
			recordSet.executeUpdate(updateVersionSql, new Object[]{name,flowNum,newVersion,date,time,id});
			name = CodeEditUtil.flowName(name, flowNum);
			String rootFolder = fdao.getRootFolder(folderId);
			
			FolderVersionDao recordDao = new FolderVersionDao();
			// The history record receives the old decorated name, the new decorated name and the
			// unchanged attachment id; the rename leaves the file's source attachment id in place,
			// which is also what the method returns.
			recordDao.recordForUpdateFile(rootFolder, id, originName, name, String.valueOf(originAttach), null, userId);
			recordSet.commit();
			return originAttach;
		} catch (EcodeException e) {
			recordSet.rollback();
			throw e;
		} catch (Exception e) {
			recordSet.rollback();
			e.printStackTrace();
			throw e;
		}
	}
    
    /**
     * 获取文件夹下的所有文件夹的id
     * @param folderId
     * @return
     */
    public List<String> getFolderIdList(String folderId) {
    	// Returns the folder and all non-deleted descendants in depth-first pre-order: with A
    	// holding B and C, and B holding D, the result is A, B, D, C, with siblings in query
    	// order.
    	List<String> idList = new ArrayList<String>();
    	idList = getSubFolder( folderId, idList );
    	return idList;
    }
    
	/**
	 * Adds folderId to the shared list before recursing into each direct child, so the caller's
	 * list is filled in place and also returned; a blank id adds nothing.
	 */
	public List<String> getSubFolder( String folderId, List<String> idList ) {
    	if(StringUtils.isBlank(folderId)) {
    		return idList;
    	}
    	idList.add(folderId);
		List<String> tmpList = subFolderIdList(folderId);
		for(int i=0;i<tmpList.size();i++) {
			getSubFolder(tmpList.get(i),idList);
		}
    	return idList;
	}
    
    /**
     * Only direct, non-deleted children are returned; a blank parent id returns an empty list
     * without querying.
     */
    public List<String> subFolderIdList(String pid) {
    	List<String> tmpList = new ArrayList<String>();
    	if(StringUtils.isBlank(pid)) {
    		return tmpList;
    	}
    	RecordSet rs = new RecordSet();
    	String sql = "select id from cloudstore_codefolder where deleted = ? and parentid = ?" ;
    	rs.executeQuery(sql,new Object[]{0,pid});
    	while(rs.next()) {
    		String id = rs.getString("id");
    		tmpList.add(id);
    	}
    	return tmpList;
    }

    /**
     * 根据文件id判断文件是否存在
     * @param id
     * @return
     */
    public boolean checkFileExist( String id ) {
		// True only for a row with that id that is not logically deleted.
		RecordSet rs = new RecordSet();
		rs.executeQuery("select id from cloudstore_codesegment where deleted = ? and id = ?" , new Object[]{0,id});
		if(rs.next()) {
			return true;
		}
		return false;
	}
    
    /**
     * 判断相同目录下文件是否存在
     * @param folderId 目录id
     * @param name 文件名
     * @return
     */
	public boolean checkFileNameExist( String folderId, String name ) {

		// The list holds decorated names of non-deleted files, so the test is against names as
		// displayed, not against the bare name column.
		List<String> nameList = fileNameList(folderId);
		if(nameList.contains(name)) {
			return true;
		}
		return false;
	}
	/**
	 * 判断是否为系统文件
	 * @param id 文件id
	 * @return
	 */
	public boolean checkSysFile( String id) {
    	// True only when the type column is 1; a missing row gives false. Deleted rows are not
    	// excluded.
    	RecordSet rs = new RecordSet();
    	rs.executeQuery("select type from cloudstore_codesegment where id = ?", new Object[]{id});
    	if(rs.next()) {
    		int type = rs.getInt("type");
    		if(1 == type) {
    			return true;
    		}
    	}
		return false;
	}
	/**
	 * 判断文件是否只读
	 * @param id 文件id
	 * @return
	 */
	public boolean checkFileReadOnly( String id) {
		// True only when viewattr is 1; files created by addFile get 2.
		RecordSet rs = new RecordSet();
    	rs.executeQuery("select viewattr from cloudstore_codesegment where id = ?", new Object[]{id});
    	if(rs.next()) {
    		int viewAttr = rs.getInt("viewattr");
    		if(1 == viewAttr) {
    			return true;
    		}
    	}
		return false;
	}

	/**
	 * 获取给定目录下的所有文件名列表
	 * @param folderId 目录id
	 * @return
	 */
	public List<String> fileNameList(String folderId){
    	RecordSet rs = new RecordSet();
	    List<String> result = new ArrayList<String>();
		// Each row's bare name is combined with its flow number, so two same-named files come back
		// as two distinct strings.
		String sql = "select name,flownum from cloudstore_codesegment where deleted = ? and folderid = ? ";
		rs.executeQuery(sql,new Object[]{0,folderId});
		while(rs.next()) {
			String name = rs.getString("name");
			int flowNum = rs.getInt("flownum");
			result.add( CodeEditUtil.flowName(name, flowNum));
		}
		return result;
    }
	/**
	 * 根据给定 id 获取对应的文件信息
	 * @param id
	 * @return
	 */
	public CodeSegment selectSegmentByid( String id ) {
    	// A blank id returns null without querying.
    	if(StringUtils.isBlank(id)) {
    		return null;
    	}
    	CodeSegment segment = new CodeSegment();
    	List<Map<String,Object>> historicContent = new ArrayList<Map<String,Object>>();
    	segment.setId(id);
		RecordSet recordSet = new RecordSet();
		// The file row is joined with its current version row and with its folder. Because the
		// WHERE clause tests cf.deleted, a file whose folder is logically deleted or missing
		// yields null, the same as a deleted file.
		String sql = "select cc.id,cc.folderid,cc.version as currentversion,cc.fileextension,cc.name,cc.compiledid,cc.category,cc.attachmentid,"
				+ "cc.flownum,cc.creater,cc.createdate,cc.createtime,cc.modifydate,cc.modifytime,cc.type as systype,cc.viewattr,cv.id as versionId,"
				+ "cv.userid,cv.filecode,cv.lastversion,cv.operatingdate,cv.operatingtime,cf.name as foldername,cf.flownum as folderFlownum,cf.parentid from cloudstore_codesegment cc "
				+ "left join cloudstore_codeversion cv on cv.version = cc.version and cv.filecode = cc.id "
				+ "left join cloudstore_codefolder cf on cc.folderid = cf.id "
				+ "where cc.deleted = ? and cf.deleted = ? and cc.id=?";
		recordSet.executeQuery(sql,new Object[]{0,0,id});
		// Both the file name and the folder name are decorated with their own flow numbers.
		if(recordSet.next()) {
			String name = recordSet.getString("name");
			int flowNum = recordSet.getInt("flownum");
			name = CodeEditUtil.flowName(name, flowNum);
			String folderName = recordSet.getString("foldername");
			int folderFlownum = recordSet.getInt("folderFlownum");
			folderName = CodeEditUtil.flowName(folderName, folderFlownum);
			
			int attachmentId = recordSet.getInt("attachmentId");
			int compiledId = recordSet.getInt("compiledid");
			// Loads the source text from its attachment; the compiled text is not loaded here,
			// only its id.
			String content = EcodeUtil.getAttachContent(attachmentId);

			segment.setCurrentVersion( recordSet.getInt("currentversion"));
			segment.setCreater( recordSet.getInt("creater"));
			segment.setFolderId( recordSet.getString("folderid"));
			segment.setFolderName(folderName);
			segment.setFileExtension( recordSet.getString("fileextension"));
			segment.setName(name);
			segment.setFlowNum(flowNum);
			segment.setAttachmentId(attachmentId);
			segment.setContent(content);
			segment.setCompiledId(recordSet.getInt("compiledid"));
			segment.setCategory(recordSet.getString("category"));
			segment.setCurrentVersion(recordSet.getInt("currentversion"));
			segment.setCreTime(recordSet.getString("createdate") + " " + recordSet.getString("createtime"));
			segment.setModTime( recordSet.getString("modifydate") + " " + recordSet.getString("modifytime"));
			segment.setViewAttr(recordSet.getInt("viewattr"));
			segment.setType(recordSet.getInt("systype"));
			// historicContent gets a single entry describing the current version row from the
			// join; selectCompleteSegmentById replaces it with the full history.
			Map<String,Object> data = new HashMap<String,Object>(10);
			data.put("versionId",recordSet.getString("versionId"));
			data.put("userid", recordSet.getInt("userid"));
			data.put("version", recordSet.getInt("currentversion"));
			data.put("lastVersion", recordSet.getInt("lastversion"));
			data.put("fileCode",recordSet.getString("filecode"));
			historicContent.add(data);
			segment.setHistoricContent(historicContent);
			// Version numbers of all recorded versions, newest first, are attached separately from
			// historicContent.
			segment.setHistoricVersion(getHistoricVersion(id));
			return segment;
		}
    	return null;
    }
	/**
	 * 根据给定 id 获取对应的文件信息（含代码）
	 * @param id ：文件 id
	 * @return
	 */
	public CodeSegment selectCompleteSegmentById (String id) {
		// Reuses selectSegmentByid, then swaps the one-entry history for every version with its
		// content, so this call reads one attachment per version.
		CodeSegment segment =  selectSegmentByid(id);
		if(null != segment) {
			segment.setHistoricContent(getHistoricVersionDetail(id));
		}
		return segment;
	}
    /**
     *获取历史版本的版本号
     */
    public List<Integer> getHistoricVersion( String id ) {
    	List<Integer> versionList = new ArrayList<Integer>();
    	RecordSet recordSet = new RecordSet();
    	// Newest first; every version row recorded for the file id is returned, the current one
    	// included.
    	String sql = "select version from cloudstore_codeversion where filecode = ? order by version desc";
    	recordSet.executeQuery(sql,new Object[]{id});
    	while(recordSet.next()) {
    		versionList.add(recordSet.getInt("version"));
    	}
    	return versionList;
    }
    /**
     *获取历史版本的具体内容
     */
	public List<Map<String,Object>> getHistoricVersionDetail( String id ) {
		List<Map<String,Object>> historicVersion = new ArrayList<Map<String,Object>>();
    	RecordSet recordSet = new RecordSet();
    	String sql = "select id,userid,filecode,name,attachmentid,compiledid,version,lastversion,"
    						+ "operatingdate,operatingtime from cloudstore_codeversion where filecode = ? order by version desc";
    	recordSet.executeQuery(sql,new Object[]{id});
		while (recordSet.next()) {
			// Each version's source attachment is read here, so the cost grows with the number of
			// versions.
			int attachmentId = recordSet.getInt("attachmentId");
			Map<String,Object> versionMap = new HashMap<String,Object>(12);
			versionMap.put("id",recordSet.getString("id"));
			versionMap.put("userid", recordSet.getInt("userid"));
			versionMap.put("fileCode", recordSet.getString("filecode"));
			versionMap.put("name", recordSet.getString("name"));
			versionMap.put("attachmentId", attachmentId);
			versionMap.put("content", EcodeUtil.getAttachContent(attachmentId));
			versionMap.put("compiledId", recordSet.getInt("compiledid"));
			versionMap.put("version", recordSet.getInt("version"));
			versionMap.put("lastVersion", recordSet.getInt("lastversion"));
			versionMap.put("operatingDate", recordSet.getString("operatingdate"));
			versionMap.put("operatingTime",recordSet.getString("operatingtime"));
			historicVersion.add(versionMap);
		}
		return historicVersion;
	}

	/**
     * 逻辑删除， deleted = 1 （单个文件）
     * @throws Exception 
     *
     */
	public void logicalOperationFile (String id,int deleted ) throws Exception {
		
    	// A blank id or a flag other than 0 or 1 returns silently; 1 deletes logically and 0
    	// restores.
    	if(StringUtils.isBlank(id)) {
    		return;
    	}
		if(deleted != 0 && deleted != 1) {
			return;
		}
		// System files (type 1) cannot be flagged either way; the plain Exception thrown here
		// comes before the transaction opens.
		boolean sysFile = checkSysFile(id);
		if(sysFile) {
			throw new Exception("Prohibit deletion of system files");
		}
		RecordSetTrans recordSetTrans = new RecordSetTrans();
		recordSetTrans.setAutoCommit(false);
		String updateSql = "update cloudstore_codesegment set deleted = ? where id = ? ";
		try {
			// Only the file row's flag changes; its version rows and attachments stay in place.
			recordSetTrans.executeUpdate(updateSql, new Object[]{deleted,id});
			recordSetTrans.commit();
		} catch (Exception e) {
			recordSetTrans.rollback();
			throw e;
		}
	}
	
	/**
	 * 在指定目录下新建一个文件夹
	 * @throws EcodeException 
	 * @throws Exception 
	 */
	public String addFolder( Map<String,Object> params ) throws EcodeException, Exception {
		String name = Util.null2String(params.get("name"));
		String parentId = Util.null2String(params.get("parentId"));
		String typeId = Util.null2String(params.get("typeId")) ;
    	String clientIp = Util.null2String( params.get("clientIp") ) ;
    	int creater = Util.getIntValue(Util.null2String(params.get("userId")));

		CodeFolderDao dao = new CodeFolderDao();
	    RecordSet recordSet = new RecordSet();
	    int shownum = 0;
		// A named parent must exist and must not be a default folder. Without a parent the folder
		// becomes top-level under the literal "root", and only top-level folders get a show
		// number, one past the current maximum, so they sort last; nested folders keep shownum 0.
		if(StringUtils.isNotBlank(parentId)) {
			// 父ID不空 则判断父文件夹是否存在
			boolean folderExist = dao.checkFolder(parentId);
			if(!folderExist) {
				throw new EcodeException( ExceptionEnum.INVALID_PARAMS ) ;
			}
			// 判断父文件是否是默认文件夹
			boolean isDefaultFolder = dao.isDefaultFolder(parentId);
			if(isDefaultFolder) {
				throw new EcodeException( ExceptionEnum.OPERATING_NOT_PERMIT ) ;
			}
		}else {
			// 父ID空 则根目录
			parentId = "root";
			shownum = dao.maxShownum(parentId) + 1;
		}
		
		// The character check runs after the parent checks, so a bad parent is reported first.
		if(!CodeEditUtil.regulatedName(name)) {
    		throw new EcodeException(ExceptionEnum.ILLEGAL_SPECIAL_CHARACTER);
		}

		String conf = "config";
		// Names starting with "resource" or "config" are refused for any folder.
		if(name.startsWith("resource") || name.startsWith(conf) || name.startsWith(conf.toLowerCase())) {
			throw new EcodeException( ExceptionEnum.ILLEGAL_NAME ) ;
		}
		FolderTypeDao typeDao = new FolderTypeDao();
		// Only top-level folders need a folder type: a blank one becomes the fixed default id and
		// a given one must exist. A nested folder keeps whatever typeId was passed, which also
		// feeds folderFlowNum and the foldertype column.
		if("root".equals(parentId)) {
			if(StringUtils.isBlank(typeId)) {
				// 目录类型空 则使用默认的
				typeId = "f7dc85d3db774409b45d82b4f91668c6";
			}else {
				boolean typeExist = typeDao.typeExist(typeId);
				if(!typeExist) {
					throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
				}
			}
		}
		
		// 计算 同级目录下同名文件夹的流水号
		int flowNum = dao.folderFlowNum(parentId, typeId, name);
		// The folder is stored as type 0 with viewattr 2, the same defaults addFile uses for
		// files; its flow number comes from CodeFolderDao.folderFlowNum for the same parent, type
		// and name.
		int userFolder = 0, viewAttr = 2;
		String attribute = "user";
		// A folder created inside a system folder is marked "system"; all others are "user".
		boolean systemFolder = dao.checkSystemFolder(parentId);
		if(systemFolder) {
			attribute = "system";
		}
		String insertSql = "insert into cloudstore_codefolder (id,name,parentid,description,creater,flownum,deleted,status,type,viewattr,shownum,attribute,"
							+ "createdate,createtime,modifydate,modifytime,foldertype) "
							+ "values (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?)";
		String folderId = UUID.randomUUID().toString().replaceAll("-", "");
		String date = DateUtil.getNowDate();
		String time = DateUtil.getNowTime();
		int deleted = 0;
		// The insert runs on a plain RecordSet, so the row is written at once and is not undone if
		// a later step fails.
		recordSet.executeUpdate(insertSql, new Object[]{folderId,name,parentId,null,creater,flowNum,deleted,null,userFolder,viewAttr,
							shownum,attribute,date,time,date,time,typeId});
		// A new top-level folder gets its standard configuration from generalConfiguration right
		// after the insert.
		if("root".equals(parentId)) {
			dao.generalConfiguration(folderId);
		}
		FolderVersionDao recordDao = new FolderVersionDao();
		// The history record and the modified flag go to the root folder that the new folder
		// belongs to.
		String rootFolder = dao.getRootFolder(folderId);
		recordDao.recordForInsertFolder(rootFolder, folderId, name, creater);
		dao.openModifiedStatus(rootFolder);
		return folderId;
	}

	/**
	 * 获取所以目录信息
	 * @param params
	 * @return
	 */
	public List<Folder> folderList (Map<String,Object> params) {
		List<Folder> folderList = new ArrayList<Folder>();
		RecordSet recordSet = new RecordSet();
		// Flat list of every non-deleted folder; a parent of "root" is reported as an empty parent
		// id.
		String selectSql = "select id,name,flownum,parentid,description,status,createdate,createtime,modifydate,modifytime,"
								+ "type,viewattr,attribute from cloudstore_codefolder where deleted = ? ";
		recordSet.executeQuery(selectSql,new Object[]{0});
		while( recordSet.next()) {
			Folder folder = new Folder();
			String name = recordSet.getString("name");
			int flowNum = recordSet.getInt("flownum");
			name = CodeEditUtil.flowName(name, flowNum);
			folder.setId(recordSet.getString("id"));
			folder.setName(name);
			folder.setFlowNum(flowNum);
			String parentId = recordSet.getString("parentid");
			if("root".equals(parentId)) {
				parentId = "";
			}
			folder.setParentId(parentId);
			folder.setType( recordSet.getInt("type"));
			folder.setViewAttr(recordSet.getInt("viewattr"));
			folder.setStatus(recordSet.getString("status"));
			folder.setAttribute(recordSet.getString("attribute"));
			folder.setDescription(recordSet.getString("description"));
			folder.setCreTime( recordSet.getString("createdate") + " " + recordSet.getString("createtime"));
			folder.setModTime( recordSet.getString("modifydate") + " " + recordSet.getString("modifytime"));
			folderList.add(folder);
		}
		return folderList;
	}
	/**
	 * 输入appid、文件扩展名
	 * 返回输入文件的合并后的代码
	 */
	public String getFiles( String appId,String fileExtension ) {
		
		// Collects, sorts and joins the compiled code of every non-deleted file of one root folder
		// with the given extension, with a configuration loader placed in front.
		List<CodeSegment> businessList = new ArrayList<CodeSegment>();
		RecordSet recordSet = new RecordSet();
		StringBuilder code = new StringBuilder();
		StringBuilder confCode = new StringBuilder();
		String configLoad = null;
		String configLoadDefault = null;
		// readDbFirst decides, for every attachment read below, whether compiled text comes from
		// the database or from the file copy.
		boolean readDbFirst = EcodeManager.readDbFirst();

		CodeSegmentDao segmentDao = new CodeSegmentDao();
		String appRoute = segmentDao.appRoute(appId);
		// rootfolder must equal appId, so appId is expected to be a root folder id; rows arrive in
		// mergenum order before sortFolder reorders them.
		String sql = "select * from cloudstore_codesegment where deleted = ? and rootfolder = ? and fileextension = ? order by mergenum asc";
		recordSet.executeQuery(sql, new Object[]{0,appId,fileExtension});
		while(recordSet.next()) {
			
			String id = recordSet.getString("id");
			String state = recordSet.getString("state");
			String attribute = recordSet.getString("attribute");
			
			String name = recordSet.getString("name");
			int flowNum = recordSet.getInt("flownum");
			int mergenum = recordSet.getInt("mergenum");
			name = CodeEditUtil.flowName(name, flowNum);
			
			int attachmentId = recordSet.getInt("attachmentId");
			int compiledId = recordSet.getInt("compiledid");
				
			// Files in state "pre-state" are left out of the bundle entirely.
			if(StringUtils.equals(state, "pre-state")) {
				continue;
			}
			//配置加载文件特殊处理
			if("config".equals(attribute) || "non-code".equals(attribute)) {
				// In config or non-code files, configLoad.js and configLoad_default.js are held
				// back instead of being merged; a null result or the literal text "null" is stored
				// as an empty string.
				if(StringUtils.equals(name, "configLoad.js")) {
					String c;
					if(readDbFirst) {
						c = EcodeUtil.getAttachContentFromDb(compiledId);
					}else {
						c = EcodeUtil.getAttachContentFromFile(compiledId);
					}
					configLoad = (c!=null && !"null".equals(c)) ? c : "";
					continue;
				}else if(StringUtils.equals(name, "configLoad_default.js")) {
					String c;
					if(readDbFirst) {
						c = EcodeUtil.getAttachContentFromDb(compiledId);
					}else {
						c = EcodeUtil.getAttachContentFromFile(compiledId);
					}
					configLoadDefault = (c!=null && !"null".equals(c)) ? c : "";
					continue;
				}
			}

			CodeSegment file = new CodeSegment();
			String compiledContent;
			if(readDbFirst) {
				compiledContent = EcodeUtil.getAttachContentFromDb(compiledId);
			}else {
				compiledContent = EcodeUtil.getAttachContentFromFile(compiledId);
			}
			
			// Each compiled body is annotated with its route and id, so a route R and id x1 give
			// the label "R(x1)", tying code in the merged bundle to its source file.
			String fileRoute = segmentDao.fileRelRoute(appRoute, id);
			fileRoute = fileRoute + "(" + id + ")";
			compiledContent = CodeEditUtil.appendAnnotation(compiledContent,fileRoute);
					
			file.setId(recordSet.getString("id"));
			file.setCurrentVersion(recordSet.getInt("version"));
			file.setName(name);	
			file.setFlowNum(flowNum);
			file.setMergeNum(mergenum);
			
			file.setAttachmentId(attachmentId);
			// The source text is loaded as well, so each merged file costs two attachment reads.
			file.setContent(EcodeUtil.getAttachContent(attachmentId));
			file.setCompiledId(compiledId);
			file.setCompiledContent(compiledContent);
			file.setFileExtension(recordSet.getString("fileextension"));
			
			file.setExpModule(recordSet.getString("expmodule"));
			file.setImpModule(CodeEditUtil.string2List(recordSet.getString("impmodule")));
			
			file.setCreater(recordSet.getInt("creater"));
			file.setCreTime(recordSet.getString("createdate") + " " + recordSet.getString("createtime"));
			file.setModTime( recordSet.getString("modifydate") + " " + recordSet.getString("modifytime"));
			
			businessList.add(file);
		}
		
		// After sortFolder, the compiled bodies are joined, each followed by a newline.
		businessList = segmentDao.sortFolder(businessList);
		for(int i=0;i<businessList.size();i++) {
			code.append(businessList.get(i).getCompiledContent()).append("\n");
		}
		//处理配置文件加载内容
		if(StringUtils.isBlank(configLoad)) {
			configLoad = configLoadDefault;
		}
		if(StringUtils.isBlank(configLoad)) {
			configLoad = "";
		}
		confCode.append(configLoad);
		code.insert(0, confCode.toString());
		return code.toString();
	}
	/**
	 * 输入文件夹id
	 * @param folderId
	 */
	public String releasingContent( String folderId,String fileExtension ) throws Exception{
		
		// A blank folder id, or one with no root folder, yields an empty string.
		if(StringUtils.isBlank(folderId)) {
			return "";
		}
		CodeFolderDao folderDao = new CodeFolderDao();
		String appId = folderDao.getRootFolder(folderId);
		if(StringUtils.isBlank(appId)) {
			return "";
		}

		// The bundle is built for the folder's root, whichever folder inside it was passed.
		String businessCode = getFiles(appId,fileExtension);
		// console calls are filtered only when the global switch is on and the folder is not in
		// debug mode.
		if(EcodeManager.filterConsole() && !folderDao.debugMode(folderId)) {
			businessCode = CodeEditUtil.filterConsole(businessCode);
		}
		
		// App id, resource and JSON placeholders are replaced in that order on the merged text.
		businessCode = CodeEditUtil.replaceAppId(folderId, businessCode);
		businessCode = CodeEditUtil.replaceAppRes(folderId, businessCode);
		businessCode = CodeEditUtil.replaceAppJson(folderId, businessCode);
		
		// JavaScript bundles, with case ignored, are passed through CodeEditUtil.writeJS; any
		// other extension is returned as is.
		if("js".equalsIgnoreCase(fileExtension)) {
			return CodeEditUtil.writeJS(businessCode);
		}
		return businessCode;
		
	}
	/**
	 * 树形结构目录树
	 */

	public List<Folder> folderTree(){
		// getChild moves every file into its folder and links each folder with its children; since
		// the beans are shared, nested folders stay reachable through their parents.
		List<Folder> folderList;
		folderList = getAllFolder();
		List<CodeSegment> files = getAllFile();
		List<Folder> params = getChild(folderList,files);
		
		folderList = new ArrayList<Folder>();
		// Only top-level folders are kept, those whose parent is "root" or blank. The loop runs
		// backwards and Collections.reverse restores the query order by shownum and creation.
		for (int i = params.size() - 1; i >= 0; i--) {
			Folder folder = params.get(i);
			if (folder != null && (StringUtils.equals("root",folder.getParentId()) || StringUtils.isBlank(folder.getParentId()))) {
				folderList.add(params.get(i));
			}
		}
        Collections.reverse(folderList);
		return folderList;
	}
	 
	/**
	 * 分级结构下取全部目录
	 * @return
	 */
	public List<Folder> getAllFolder(){

		CodeFolderDao folderDao = new CodeFolderDao();

		List<Folder> folderList = new ArrayList<Folder>();
		RecordSet recordSet = new RecordSet();
		// Non-deleted folders ordered by shownum, then creation date and time, name and flow
		// number; this order sets the order folderTree returns.
		String sql = "SELECT id,name,parentid,description,flownum,shownum,creater,status,"
						+ "createdate,createtime,modifydate,modifytime,type,viewattr,attribute "
						+ "FROM cloudstore_codefolder WHERE 1=1 and deleted = ? order by shownum asc,createdate,createtime,name,flownum asc";
		recordSet.executeQuery(sql,new Object[]{0});
		while (recordSet.next()) {

			String id = recordSet.getString("id");
			// Rows with a blank id are skipped.
			if(StringUtils.isBlank(id)) {
				continue;
			}
			Folder folder = new Folder();

			folder.setId(id);
			// Each folder costs two extra lookups, its root folder and whether it has children.
			folder.setRootFolder(folderDao.getRootFolder(id));
			folder.setHasChild(folderDao.hasChild(id));
			String parentId = recordSet.getString("parentid");
			if("root".equals(parentId)) {
				parentId = "";
			}
			String name = recordSet.getString("name");
			int flowNum= recordSet.getInt("flowNum");
			name = CodeEditUtil.flowName(name, flowNum);
			
			folder.setParentId(parentId);
			folder.setType(recordSet.getInt("type"));
			folder.setViewAttr(recordSet.getInt("viewattr"));
			folder.setName(name);
			folder.setFlowNum(flowNum);
			folder.setShownum(recordSet.getInt("shownum"));
			folder.setUserid(recordSet.getInt("creater"));
			folder.setStatus(recordSet.getString("status"));
			folder.setAttribute(recordSet.getString("attribute"));
			folder.setCreTime(recordSet.getString("createdate") + " " + recordSet.getString("createtime"));
			folder.setModTime( recordSet.getString("modifydate") + " " + recordSet.getString("modifytime"));

			folderList.add(folder);
		}

		return folderList;
	}
	/**
	 * 分级结构下取全部文件
	 * @return
	 */
	public List<CodeSegment> getAllFile () {

		CodeFolderDao folderDao = new CodeFolderDao();
		
		List<CodeSegment> files = new ArrayList<CodeSegment>();
		RecordSet recordSet = new RecordSet();
		// Files in the same order as getAllFolder; each file's root folder is looked up through
		// its folder id, one extra query per file.
		String sql = "SELECT id,folderid,version,flownum,shownum,mergenum,name,fileextension,attachmentid,"
						+ "creater,createdate,createtime,modifydate,modifytime,type,viewattr,state,attribute "
						+ "FROM cloudstore_codesegment where deleted = ? order by shownum asc,createdate,createtime,name,flownum asc ";
		recordSet.executeQuery(sql,new Object[]{0});
		while (recordSet.next()) {
			
			CodeSegment file = new CodeSegment();
			String name = recordSet.getString("name");
			int flowNum= recordSet.getInt("flownum");
			name = CodeEditUtil.flowName(name, flowNum);

			String folderId = recordSet.getString("folderid");
			String rootFolder = folderDao.getRootFolder(folderId);
			
			file.setId(recordSet.getString("id"));
			file.setFolderId(folderId);
			file.setRootFolder(rootFolder);
			file.setType(recordSet.getInt("type"));
			file.setViewAttr(recordSet.getInt("viewattr"));
			file.setName( name );
			file.setState(recordSet.getString("state"));
			file.setAttribute(recordSet.getString("attribute"));
			file.setFlowNum(flowNum);
			file.setMergeNum(recordSet.getInt("mergenum"));
			file.setFileExtension(recordSet.getString("fileextension"));
			file.setCreater(recordSet.getInt("creater"));
			file.setCurrentVersion(recordSet.getInt("version"));
			file.setAttachmentId(recordSet.getInt("attachmentid"));
			file.setCreTime(recordSet.getString("createdate") + " " + recordSet.getString("createtime"));
			file.setModTime( recordSet.getString("modifydate") + " " + recordSet.getString("modifytime"));
			
			files.add(file);
		}

		return files;
	}
 
	/**
	 * 重组目录结构
	 * @param params
	 * @return
	 */
	public List<Folder> getChild(List<Folder> params) {
	
		// Every folder is compared with each earlier one in the list: if the earlier one is its
		// child, it joins this folder's children; if the earlier one is its parent, this folder
		// joins that parent's children. The beans are shared, so nesting builds up across rounds.
		for (int i = params.size()-1; i >= 0; i--) {
			Folder folder = params.get(i);

			String id = folder.getId();
			String parentId = folder.getParentId();
			List<Folder> child = folder.getChild();
			if (child == null) {
				child = new ArrayList<Folder>();
			}
			
			for (int j = i-1; j >= 0; j--) {
				Folder folderTmp = params.get(j);
				
				String idTmp = folderTmp.getId();
				String parentIdTmp = folderTmp.getParentId();
				List<Folder> childTmp = folderTmp.getChild();
				if (childTmp == null) {
					childTmp = new ArrayList<Folder>();
				}
				
				// With the list [A with no parent, B with parent A], round i=1 finds that B's
				// parent is A, so A's children become [B] and A gets hasChild true; round i=0 has
				// no earlier folder.
				if (StringUtils.equals(id,parentIdTmp)) {
					child.add(folderTmp);
					folder.setChild(child);
					folder.setHasChild(true);
					params.set(i,folder);
				}else if (StringUtils.equals(parentId,idTmp)) {
					childTmp.add(folder);
					folderTmp.setChild(childTmp);
					folderTmp.setHasChild(true);
					params.set(j, folderTmp);
				}
			}
			
		}
		
		// Only folders with a blank parent are returned, walking backwards, so their order is the
		// reverse of the input.
		List<Folder> result = new ArrayList<Folder>();
		for (int i = params.size() - 1; i >= 0; i--) {
			Folder folder = params.get(i);
			if (folder != null && StringUtils.isBlank(folder.getParentId())) {
				result.add(params.get(i));
			}
		}
        
		return result;
	}
	/**
	 * 重组目录结构
	 * @param params
	 * @param files
	 * @return
	 */
	
	public List<Folder> getChild(List<Folder> params,List<CodeSegment> files) {

		// Files are attached first: each folder takes the files whose folder id equals its own,
		// scanning from the end, so a folder's files appear in reverse of the input order. Matched
		// files are removed from the caller's list, which afterwards holds only files with no
		// folder in params.
		for (int i = 0; i < params.size(); i++) {
			Folder folder = params.get(i);
			
			List<CodeSegment> fileList = folder.getFiles();
			if(fileList == null) {
				fileList = new ArrayList<CodeSegment>();
			}

			for (int j = files.size() -1; j >= 0; j--) {
				CodeSegment file = files.get(j);
				String folderId = file.getFolderId();
				if (StringUtils.equals(folderId,folder.getId())) {
					fileList.add(file);
					folder.setFiles(fileList);
					params.set(i,folder);
					files.remove(j);
				}
			}
		}
		
		// The same pairwise linking as getChild(List); the whole list is returned, nested folders
		// included, and folderTree picks the top level.
		for (int i = params.size()-1; i >= 0; i--) {
			Folder folder = params.get(i);
			
			String id = folder.getId();
			String parentId = folder.getParentId();
			List<Folder> child = folder.getChild();
			if (child == null) {
				child = new ArrayList<Folder>();
			}
			
			for (int j = i-1; j >= 0; j--) {
				Folder folderTmp = params.get(j);
				
				String idTmp = folderTmp.getId();
				String parentIdTmp = folderTmp.getParentId();
				List<Folder> childTmp = folderTmp.getChild();
				if (childTmp == null) {
					childTmp = new ArrayList<Folder>();
				}
				
				if (StringUtils.equals(id,parentIdTmp)) {
					child.add(folderTmp);
					folder.setChild(child);
					folder.setHasChild(true);
					params.set(i,folder);
				}else if (StringUtils.equals(parentId,idTmp)) {
					childTmp.add(folder);
					folderTmp.setChild(childTmp);
					folderTmp.setHasChild(true);
					params.set(j, folderTmp);
				}
			}
			
		}
		
        
		return params;
	}

    /**
     * 逻辑删除，deleted = 1 （单个文件夹及文件夹下的文件）
     * @throws Exception 
     *
     */
	public void logicalOperationFolder(String folderId,int deleted) throws Exception {
		
		// A blank id or a flag other than 0 or 1 returns silently.
		if(StringUtils.isBlank(folderId)) {
			return;
		}
		if(deleted != 0 && deleted != 1) {
			return;
		}
		RecordSetTrans recordSetTrans = new RecordSetTrans();
		
		// The target covers the folder and its non-deleted descendants.
		List<String> folderIdList = getFolderIdList(folderId);
		List<String> folderParamList = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<folderIdList.size();i++) {
			sb.append(folderIdList.get(i)).append(",");
		}
		// The comma-joined ids are handed to DBUtil.transListIn; the first element of its result
		// is spliced into the IN clause and the list it was given is bound as the parameter.
		Object[] folderObjects = DBUtil.transListIn(sb.toString(), folderParamList);
		
		String selectFileSql = selectFileSql(folderObjects[0]);
		List<String> fileIdList = new ArrayList<String>();
		try {
			//删除文件
			recordSetTrans.executeQuery(selectFileSql,new Object[]{folderParamList});
			// All files in those folders are collected, whether flagged deleted or not, since
			// selectFileSql has no deleted filter.
			while(recordSetTrans.next()) {
				String id = recordSetTrans.getString("id");
				fileIdList.add(id);
			}
			List<String> fileParamList = new ArrayList<String>();
			StringBuilder ss = new StringBuilder();
			for(int i=0;i<fileIdList.size();i++) {
				ss.append(fileIdList.get(i)).append(",");
			}
			Object[] fileObjects = DBUtil.transListIn(ss.toString(), fileParamList);
			
			String updateFileSql = updateDeletedOfFileSql(fileObjects[0]);
			String updateFolderSql = updateDeletedOfFolderSql(folderObjects[0]);
			// Files are flagged before folders, and both updates commit together.
			recordSetTrans.setAutoCommit(false);
			recordSetTrans.executeUpdate(updateFileSql, new Object[]{deleted,fileParamList});
			recordSetTrans.executeUpdate(updateFolderSql, new Object[]{deleted,folderParamList});
			recordSetTrans.commit();
		} catch (Exception e) {
			recordSetTrans.rollback();
			throw e;
		}
		
	}
	
	/**
     * 物理删除文件夹（文件夹及其子孙文件夹及其文件夹下的文件）
     * @throws Exception 
     *
     */
	@SuppressWarnings("unused")
	public void physicalDeleteFolder (String folderId ) throws Exception {
		if(StringUtils.isBlank(folderId)) {
			return;
		}
		
		// A released folder first has its published index files emptied and its release status
		// cancelled through deleteReleaseFile.
		boolean hasReleased = hasReleased(folderId);
		if(hasReleased) { //如果根目录发布过,则删除发布后产生的文件
			deleteReleaseFile(folderId,1);
		}
		
		RecordSetTrans recordSetTrans = new RecordSetTrans();
		
		// The folder and file ids are collected the same way as in logicalOperationFolder.
		List<String> folderIdList = getFolderIdList(folderId);
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<folderIdList.size();i++) {
			sb.append(folderIdList.get(i)).append(",");
		}
		List<String> folderParamList = new ArrayList<String>();
		Object[] folderObjects = DBUtil.transListIn(sb.toString(), folderParamList);
		
		String selectFileSql = selectFileSql(folderObjects[0]);
		List<String> fileIdList = new ArrayList<String>();
		try {
			//删除文件
			recordSetTrans.executeQuery(selectFileSql,new Object[]{folderParamList});
			while(recordSetTrans.next()) {
				String id = recordSetTrans.getString("id");
				fileIdList.add(id);
			}
			StringBuilder file = new StringBuilder();
			for(int i=0;i<fileIdList.size();i++) {
				file.append(fileIdList.get(i)).append(",");
			}
			List<String> fileParamList = new ArrayList<String>();
			Object[] fileObjects = DBUtil.transListIn(file.toString(), fileParamList);
			
			String deleteFileDetailSql = deleteFileDetailSql(fileObjects[0]);
			String deleteFileSql = deleteFileSql(folderObjects[0]);
			String deleteFolderSql = deleteFolderSql(folderObjects[0]);
			
			// Version rows are deleted only when at least one file was found, so that statement
			// does not get an IN list built from an empty id string.
			if(fileIdList.size() > 0) {
				recordSetTrans.executeUpdate(deleteFileDetailSql, new Object[]{fileParamList});
			}
			// Deletion runs versions, then files, then folders; the rows are removed for good, not
			// flagged.
			recordSetTrans.executeUpdate(deleteFileSql, new Object[]{folderParamList});
			recordSetTrans.executeUpdate(deleteFolderSql, new Object[]{folderParamList});
			recordSetTrans.commit();
			//删除资源文件
			ResourceDao resourceDao = new ResourceDao();
			// Resource files are removed after the commit, so a failure there is rethrown while
			// the row deletions are already committed.
			resourceDao.deleteFromFolder(folderId);
		} catch (Exception e) {
			recordSetTrans.rollback();
			throw e;
		}
		
	}
    
	/**
	 * 单独发布默认 index.js/.css
	 * @param folderId 根目录id
	 * @param jsContent 发布的内容
	 * @param cssContent
	 * @param userId
	 * @param releasePath 其它备份路径
	 * @throws Exception 
	 */
	public void defRelease(String folderId,String jsContent,String cssContent,int userId,String releasePath) throws Exception {
		
		CodeFolderDao folderDao = new CodeFolderDao();
		// Only a root folder may be released; any other id gets a plain Exception.
		boolean rootFolder = folderDao.checkRootFolder(folderId);
		if(!rootFolder) {
			throw new Exception("only the root directory can release files");
		}

		String rootPath = EcodeUtil.getRootPath();
		// Published files go under the root path, the default category and the folder id, and
		// generate overwrites any earlier copy.
		String defaultFilePath = rootPath + PathConst.DEFAULT_CATEGORY + folderId;
		
		generate(defaultFilePath,"index.js",jsContent);
		generate(defaultFilePath,"index.css",cssContent);
		//同时写入其它备份路径
		if(StringUtils.isNotBlank(releasePath)) {
			// Each backup entry must pass EcodeUtil.isValidPath, and the id is appended with no
			// separator: "/bak/" gives "/bak/<id>", "/bak" gives "/bak<id>". Entries that fail the
			// check are skipped silently.
			List<String> pList = CodeEditUtil.string2List(releasePath);
			for(String pa : pList) {
				if(EcodeUtil.isValidPath(pa)) {
					defaultFilePath = pa + folderId;
					generate(defaultFilePath,"index.js",jsContent);
					generate(defaultFilePath,"index.css",cssContent);
				}
			}
		}
		
	}
	/**
	 * 根据根目录id 发布index.js等文件
	 * @param folderIds
	 * @param path
	 * @param userId
	 * @throws Exception 
	 */
	public void releaseFolder(String folderIds ,String path, int userId) throws Exception {
		
		// Release work is handed to ReleaseDao.releaseApi for the given ids, with a User built
		// from the id.
		new ReleaseDao().releaseApi(folderIds,new User(userId));
		
	}
	/**
	 * 根据文件名生成并写入文件
	 * @param folderId 根目录id
	 * @param name 发布的文件名
	 * @param content 输入内容
	 * @throws Exception 
	 */
	public void release(String name,String content,String path,String folderId) throws Exception {
		// Delegates with user 1.
		release(name,content,path,folderId,1);
	}
	/**
	 * @param folderId 根目录id
	 * @param name 发布的文件名
	 * @param content 输入内容
	 * @param userid 发布操作人
	 * @throws Exception 
	 */
	public void release(String name,String content,String path,String folderId,int userid) throws Exception {
		
		// A blank name or blank content writes nothing, so an empty result leaves any earlier file
		// as it was.
		if(StringUtils.isBlank(name) || StringUtils.isBlank(content)) {
			return;
		}
		generate(path,name,content);
	}
	/**
	 * 根据规定路径生成相应文件
	 * @param path 生成路径
	 * @param name 生成文件名
	 * @param content 写入内容
	 * @throws Exception 
	 */
	public void generate(String path,String name,String content) throws Exception {
		
		// A null path writes nothing; null content writes an empty file.
		if(path == null) {
			return;
		}
		if(content==null) {
			content = "";
		}
    	// Missing directories are created, and the file is made writable for all users, then
    	// overwritten rather than appended, since the append flag is false.
    	File tmp = new File(path);
    	tmp.setWritable(true);
    	if(!tmp.exists()) {
    		tmp.mkdirs();
        }
		File file = CodeEditUtil.createFile(path, name);
		file.setWritable(true,false);
		FileUtils.writeStringToFile(file, content, false);
    }
	/**
	 * 根据附件id获取附件文件名
	 */
	public String imageFileName(int attachId) {
		
		RecordSet rs = new RecordSet();
		// Reads the stored file name of an attachment from ImageFile; null when no row matches.
		rs.executeQuery("select imagefilename from ImageFile where imagefileid = ?", new Object[]{attachId});
		if(rs.next()) {
			return rs.getString("imagefilename");
		}
		return null;
	}
	
	/**
	 * 批量删除发布后生成的文件
	 * @param folderIds
	 * @param userId
	 * @throws Exception 
	 */
	public void deleteReleaseFile(String folderIds,int userId) throws Exception {
		
		// A blank id string is refused with a plain Exception.
		if(StringUtils.isBlank(folderIds)) {
    		throw new Exception("Invalid params");
		}
    	String[] allowTypes = new String[]{".jpg", ".jpeg", ".gif", ".ico", ".bmp", ".png", ".flv", ".mp3", ".swf", ".mp4", ".wmv"};
		List<String> allowTypeList = Arrays.asList(allowTypes);
		// The id string is checked with FileType.validateFileExt against a list of media
		// extensions; when that returns false, ILLEGAL_PARAMS is thrown.
		if( !FileType.validateFileExt(folderIds, allowTypeList) ) {
			throw new EcodeException( ExceptionEnum.ILLEGAL_PARAMS );
		}
		
		String[] ids = folderIds.split(",");
		if( ids == null || ids.length <= 0 ) {
			throw new Exception("Invalid params");
		}
		CodeFolderDao folderDao = new CodeFolderDao();
		String rootPath = EcodeUtil.getRootPath();
		String path = rootPath + PathConst.DEFAULT_CATEGORY;
		for(String fid : ids) {
			// Ids not in UUID form are skipped silently; for the rest the index files are emptied,
			// not deleted, and the resources directory is left as it is.
			if(EcodeUtil.uuidFormat(fid)) {
				// 清空根目录下的index.js/index.css
				String category = path + fid + File.separator;
				File indexJs = new File(category + "index.js");
				File indexCss = new File(category + "index.css");
				File resources = new File(category + "resources");
				
				if(indexJs.exists()) {
					FileUtils.writeStringToFile(indexJs,"",false);
				}
				if(indexCss.exists()) {
					FileUtils.writeStringToFile(indexCss,"",false);
				}
				if(resources.exists()) {
					// 资源目录不做删除
				}
			}
		}
		// cancelRelease receives the full id string, including any ids skipped above.
		folderDao.cancelRelease(folderIds);
		return;
	}
	
	/**
	 * 获取给定 folderId 下的所有目录
	 * @param folderId 目录ID
	 * @return
	 */
	public List<Folder> folderOfFolder( String folderId ) {
		
		// Without a user, permission comes from hasRightByFolder called with null.
		return folderOfFolder( folderId, null);
	}
	
	/**
	 * 获取给定 folderId 下的所有目录
	 * @param folderId 目录ID
	 * @param user	登陆信息
	 * @return
	 */

	public List<Folder> folderOfFolder( String folderId, User user ) {
		
		CodeFolderDao folderDao = new CodeFolderDao();
		AuthorityManager authority = new AuthorityManager();

		List<Folder> folderList = new ArrayList<Folder>();
		// A blank id lists the top-level folders, those under "root".
		if(StringUtils.isBlank(folderId)) {
			folderId = "root";
		}
		String appId = folderDao.getRootFolder(folderId);
		// A locked app gives every returned folder "readonly"; otherwise the permission comes from
		// AuthorityManager, and if that throws the permission stays null.
		boolean lockFlag = folderDao.islocked(appId);
		String typePermission = null;
		try {
			if(lockFlag) {
				typePermission = "readonly";
			}else {
				typePermission = authority.hasRightByFolder( appId, user ) ;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		RecordSet recordSet = new RecordSet();
		// Only the first child of type 1 is read here and placed at the head of the list.
		String sql = "select * from cloudstore_codefolder where type = ? and deleted = ? and parentid = ? order by shownum asc,createdate asc,createtime asc";
		recordSet.executeQuery(sql, new Object[]{1,0,folderId});
		String sysId = "";
		if(recordSet.next()) {
			Folder folder = new Folder();
			String id = recordSet.getString("id");
			sysId = id;
			String parentId = recordSet.getString("parentid");//父ID
			if("root".equals(parentId)) {
				parentId = "";
			}
			String name = recordSet.getString("name");
			int flowNum = recordSet.getInt("flownum");
			name = CodeEditUtil.flowName(name, flowNum);
			String shareMd = recordSet.getString("sharemd");
			
			folder.setId(id);
			folder.setShareMd(shareMd);
			folder.setRootFolder(folderDao.getRootFolder(id));
			folder.setHasChild(folderDao.hasChild(id));
			
			folder.setName(name);
			folder.setType( recordSet.getInt("type"));
			folder.setViewAttr( recordSet.getInt("viewattr"));
			folder.setAttribute(recordSet.getString("attribute"));
			folder.setFlowNum(flowNum);
			folder.setShownum(recordSet.getInt("shownum"));
			folder.setParentId(parentId);
			folder.setDescription(recordSet.getString("description"));
			folder.setUserid(recordSet.getInt("creater"));
			folder.setStatus(recordSet.getString("status"));
			folder.setCreTime(recordSet.getString("createdate") + " " + recordSet.getString("createtime"));
			folder.setModTime( recordSet.getString("modifydate") + " " + recordSet.getString("modifytime"));
			folder.setDebugMode(recordSet.getString("debugmode"));
			folder.setAllowRelease(recordSet.getString("allowrelease"));
			folder.setCurrentPermission( typePermission );
			
			folderList.add(folder);
			
		}

		// The remaining children follow with that folder excluded by id, or all children when
		// there is none; both queries order by shownum, then creation.
		if(StringUtils.isNotBlank(sysId)) {
			sql = "select * from cloudstore_codefolder where id != ? and deleted = ? and parentid = ? order by shownum asc,createdate,createtime asc";
			recordSet.executeQuery(sql,new Object[]{sysId,0,folderId});
		}else {
			sql = "select * from cloudstore_codefolder where deleted = ? and parentid = ? order by shownum asc,createdate,createtime asc";
			recordSet.executeQuery(sql, new Object[]{0,folderId});
		}
		
		while (recordSet.next()) {
			
			String attribute = recordSet.getString("attribute");

			if("config".equals(attribute)) {
			}

			Folder folder = new Folder();
			
			String id = recordSet.getString("id");
			String rootFolder = folderDao.getRootFolder(id);
			
			String parentId = recordSet.getString("parentid");//父ID
			if("root".equals(parentId)) {
				parentId = "";
			}
			String name = recordSet.getString("name");
			int flowNum= recordSet.getInt("flownum");
			name = CodeEditUtil.flowName(name, flowNum);
			String shareMd = recordSet.getString("sharemd");
			
			folder.setId(id);
			folder.setShareMd(shareMd);
			folder.setRootFolder(rootFolder);
			folder.setHasChild(folderDao.hasChild(id));
			folder.setName(name);
			folder.setType( recordSet.getInt("type"));
			folder.setViewAttr( recordSet.getInt("viewattr"));
			folder.setFlowNum(flowNum);
			folder.setShownum(recordSet.getInt("shownum"));
			folder.setParentId(parentId);
			folder.setAttribute(attribute);
			folder.setDescription(recordSet.getString("description"));
			folder.setUserid(recordSet.getInt("creater"));
			folder.setStatus(recordSet.getString("status"));
			folder.setCreTime(recordSet.getString("createdate") + " " + recordSet.getString("createtime"));
			folder.setModTime( recordSet.getString("modifydate") + " " + recordSet.getString("modifytime"));
			folder.setDebugMode(recordSet.getString("debugmode"));
			folder.setAllowRelease(recordSet.getString("allowrelease"));
			folder.setCurrentPermission( typePermission );
			folderList.add(folder);
		}
		return folderList;
	}
	/**
	 * 获取给定 folderId 下的所有文件
	 * @param folderId
	 * @return
	 */
	public List<CodeSegment> fileOfFolder( String folderId ) {
		
		return fileOfFolder( folderId, null) ;
	}

	/**
	 * 获取给定 folderId 下的所有文件
	 * @param folderId
	 * @param user 操作用户
	 * @return
	 */
	public List<CodeSegment> fileOfFolder( String folderId, User user ) {
		
		List<CodeSegment> fileList = new ArrayList<CodeSegment>();
		
		// A blank id or "root" gives an empty list, since files are not looked up at the top
		// level.
		if(StringUtils.isBlank(folderId) || "root".equals(folderId)) {
			return fileList;
		}
		AuthorityManager authority = new AuthorityManager();
		CodeSegmentDao segmentDao = new CodeSegmentDao();
		CodeFolderDao folderDao = new CodeFolderDao();
		Folder folder = folderDao.getFolder(folderId);
		
		String appId = folderDao.getRootFolder(folderId);
		String typePermission = null;
		try {
			// The same permission rule as folderOfFolder is applied to every returned file.
			boolean lockFlag = folderDao.islocked(appId);
			if(lockFlag){
				typePermission = "readonly";
			}else{
				typePermission = authority.hasRightByFolder( appId, user ) ;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		RecordSet recordSet = new RecordSet();
		String sql = "select id,version,name,attachmentid,compiledid,"
						+ "fileextension,creater,flownum,shownum,createdate,createtime,modifydate,modifytime,type,viewattr,state,attribute,mergenum "
						+ "from cloudstore_codesegment where deleted = ? and folderid = ? order by shownum asc,createdate asc,createtime asc";
		recordSet.executeQuery(sql,new Object[]{0,folderId});
		while (recordSet.next()) {
			
			CodeSegment file = new CodeSegment();
			String name = recordSet.getString("name");
			int flowNum= recordSet.getInt("flownum");
			name = CodeEditUtil.flowName(name, flowNum);
			String id = recordSet.getString("id");
			// Each file's root folder is looked up separately through CodeSegmentDao.
			String rootFolder = segmentDao.getRootFolder(id);
			
			file.setId(recordSet.getString("id"));
			file.setRootFolder(rootFolder);
			file.setName( name );
			file.setViewAttr(recordSet.getInt("viewattr"));
			file.setType(recordSet.getInt("type"));
			file.setFlowNum(flowNum);
			file.setMergeNum(recordSet.getInt("mergenum"));
			file.setShowNum(recordSet.getInt("shownum"));
			file.setState(recordSet.getString("state"));
			file.setAttribute(recordSet.getString("attribute"));
			file.setFileExtension(recordSet.getString("fileextension"));
			file.setCurrentVersion(recordSet.getInt("version"));
			file.setFolderId(folderId);
			file.setCreater(recordSet.getInt("creater"));
			file.setAttachmentId(recordSet.getInt("attachmentid"));
			file.setCompiledId(recordSet.getInt("compiledid"));
			file.setCreTime(recordSet.getString("createdate") + " " + recordSet.getString("createtime"));
			file.setModTime( recordSet.getString("modifydate") + " " + recordSet.getString("modifytime"));
			file.setCurrentPermission( typePermission ) ;
			
			fileList.add(file);
		}
		return fileList;
	}
	/**
	 * 返回指定目录下指定文件名的最新的 流水号
	 * @param folderId
	 * @param name
	 * @return
	 */
	public int fileFlowNum( String folderId, String name )  {
		
		try {
			
			// Tries flow numbers from 0 upward and returns the first whose decorated name is
			// absent from the folder. If flowName(name,0) and flowName(name,1) are taken but
			// flowName(name,2) is free, i is 3 after the break and 2 is returned. An exception
			// gives 0.
			List<String> nameList = fileNameList(folderId);
			
			int i = 0;
			String tmp = "";
			while(true) {
				tmp = CodeEditUtil.flowName(name, i);
				i++;
				if(!nameList.contains(tmp)) {
					break;
				}
			}
			return i-1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * 判断文件夹是否已被发布
	 * @param folderId
	 * @return
	 */
	public boolean hasReleased( String folderId ) {
		
		RecordSet rs = new RecordSet();
		// True only when status is "released"; a missing row gives false.
		rs.executeQuery("select status from cloudstore_codefolder where id = ?" , new Object[]{folderId} );
		if(rs.next()) {
			String status = rs.getString("status");
			if( "released".equals(status) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 导出文件
	 * @param folderIds
	 * @param userid
	 * @return 
	 * @throws Exception 
	 */
	public String export( String folderIds,int userid ) throws Exception {

    	// Blank ids are refused, and each id must later be in UUID form or a plain Exception is
    	// thrown.
    	if(StringUtils.isBlank(folderIds)) {
    		throw new Exception("Invalid params");
    	}
    	String[] ids = folderIds.split(",");
    	if(ids == null ||ids.length <= 0) {
    		throw new Exception("Invalid params");
    	}
    	String prefix = "eCoding-";
    	String uuid = UUID.randomUUID().toString().replaceAll("-", "");
		// Each export gets its own directory named eCoding- plus 32 hex digits; that name is also
		// the zip's base name and the return value.
		String root = prefix + uuid ;
		List<String> folderNonExists = new ArrayList<String>();
		
		// 放置导出文件的路径
    	String rootPath = EcodeUtil.getRootPath();
    	String exportPath = rootPath + PathConst.EXPORT_TMPFILE + root;

		File tmpFile = new File(exportPath);
		if(!tmpFile.exists()) {
			tmpFile.mkdirs();
		}
		CodeFolderDao folderDao = new CodeFolderDao();
		for(int i=0;i<ids.length;i++) {
			String id = ids[i];
			if(!EcodeUtil.uuidFormat(id)) {
				throw new Exception("Invalid params");
			}
			String folderName = folderDao.getName(id);
			
			// 发布出去的文件路径 
			String sourcePath = rootPath + PathConst.DEFAULT_CATEGORY + id;
			File source = new File(sourcePath);
			// A folder that was never published is noted and still exported, with an empty
			// released copy.
			if( !source.exists() || !source.isDirectory() ) {
				folderNonExists.add(id);
			}
			
			String targetPath =  exportPath + File.separator + id;
			File targetFile = new File(targetPath);
			if(!targetFile.exists()) {
				targetFile.mkdirs();
			}
			// Per id the export holds <id>/tree/<folder name>/ with the readable sources and
			// <id>/<id>/ with the published files, the layout importCheck looks for.
			String treePath = targetPath + File.separator + "tree" + File.separator + folderName + File.separator;
			String releasedFolder = targetPath + File.separator + id;
			
			// 拷贝下载发布文件
			File copyFrom = new File(sourcePath);
	    	File copyTo = new File(releasedFolder);
			
			if(!copyTo.exists()) {
				copyTo.mkdirs();
			}
			if(copyFrom.exists()) {
				try {
					// Copy failures are printed and skipped, so the export carries on with the
					// remaining content.
					FileUtils.copy(copyFrom, copyTo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			createCompleteTree(treePath, id);
		}
		
		// The temporary directory is zipped and then deleted; a failed delete is printed and
		// ignored.
		zipTmpFile(exportPath, root);
		
		// delete tmp file
		try {
			FileUtils.forceDelete(tmpFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return root;
	}

	public long zipTmpFile(String tmpFile,String name)  throws Exception{
		
		File src = new File(tmpFile);
		// A missing or non-directory source gives 0 and no zip is written.
		if( !src.exists() || !src.isDirectory() ) {
			return 0L;
		}
		
		String exportPath = EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE ;
		File[] files = new File[]{ src };
		File export = new File(exportPath);
		if(!export.exists()) {
			export.mkdirs();
		}
		String zipName = name + ".zip" ;
		// The zip lands in the export temp directory as <name>.zip; its name must pass the
		// extension check and its path SecurityMethodUtil.isValidPath, or a plain Exception is
		// thrown.
		File target = new File(exportPath + zipName);
		
		List<String> allowTypes = new ArrayList<String>();
		allowTypes.add(".zip"); 
		allowTypes.add(".js"); 
		allowTypes.add(".json"); 
		allowTypes.add(".css"); 
		if(!weaver.file.FileType.validateFileExt(zipName,allowTypes)||
				!SecurityMethodUtil.isValidPath(target.getPath())) {
			throw new Exception("Invalid file extension or outPath");
    	}
		
		ZipUtil.zipFiles(target,"",files);
		// Returns the zip size in bytes.
		long size = target.length();
		String url = "/cloudstore/system/tmpFile/" + zipName;
		
		return size;
	}
	
	/**
	 * 生成一个可读的目录结构树
	 * @throws EcodeException 
	 * @throws Exception 
	 */
	public void createCompleteTree(String treePath,String folderId) throws EcodeException, Exception{
		// 根据指定的文件夹ID 拷贝出对应文件夹的可读目录结构的文件
		
		if(!treePath.endsWith(File.separator)){
			// A trailing separator lets file and folder names be appended directly below.
			treePath += File.separator;
		}
		// The overloads without a user are used, so the export does not depend on any viewer's
		// permissions.
		List<Folder> folderList = folderOfFolder(folderId);
		List<CodeSegment> fileList = fileOfFolder(folderId);
		
		File treeFile = new File(treePath);
		if(!treeFile.exists()) {
			treeFile.mkdirs();
		}
		// An empty folder still gets its directory.
		if(folderList.size() == 0 && fileList.size() == 0) {
			return;
		}
		
		for(int i=0;i<fileList.size();i++) {
			CodeSegment code = fileList.get(i);
			String name = code.getName();
			int attId = code.getAttachmentId();
			int compiledId = code.getCompiledId();
			String state = code.getState();
			// Every file is written twice: its source under its decorated name, and its compiled
			// text as compiled_<name>, or compiled_prestate_<name> for a pre-state file, which
			// readTreeFile maps back to state "pre-state".
			String content = EcodeUtil.getAttachContent(attId);
			String compiledContent = EcodeUtil.getAttachContent(compiledId);
			File temp = CodeEditUtil.createFile(treePath, name);
			String compiledName = "compiled_" + name;
			if("pre-state".equals(state)) {
				compiledName = "compiled_prestate_" + name ;
			}
			File tempCom = CodeEditUtil.createFile(treePath, compiledName);
			FileUtils.writeStringToFile(temp, content, false);
			FileUtils.writeStringToFile(tempCom, compiledContent, false);
		}
		for(int i=0;i<folderList.size();i++) {
			Folder temp = folderList.get(i);
			String id = temp.getId();
			String name = temp.getName();
			// Subfolders become directories named after their decorated names and are filled
			// recursively.
			String category = treePath + name;
			
			File fo = new File(category);
			if(!fo.exists()) {
				fo.mkdirs();
			}
			createCompleteTree(category,id);
		}
		
	}

	/**
	 * 查看导入文件的文件夹
	 * @throws Exception 
	 */
	@SuppressWarnings("unused")
	public List<Folder> importCheck( int fileId ) throws Exception {
		
		InputStream is = null;
		FileOutputStream fos = null;
		File tmp = null;
		
		List<Folder> datas = new ArrayList<Folder>();
		try {
			CodeFolderDao folderDao = new CodeFolderDao();
			is = ImageFileManager.getInputStreamById(fileId);
			// The attachment's stored name is needed; a missing stream or name ends the check with
			// an Exception.
			String imageFileName = imageFileName(fileId);
			if(is == null || StringUtils.isBlank(imageFileName)) {
				throw new Exception("imageFile not found");
			}
			// Only the last path component of the stored name is used.
			imageFileName = new File(imageFileName).getName();
			
			String rootPath = EcodeUtil.getRootPath(); 
	        String tmpPath = rootPath + PathConst.UPLOAD_TMPFILE ;
	    	// The zip's base name is the text before the first dot: "eCoding-ab12.zip" gives
	    	// "eCoding-ab12", the directory expected after unpacking.
	    	String[] strs = imageFileName.split("\\.");
	    	String zipName = strs[0];
			
	    	File upload = new File(tmpPath);
			if( !upload.exists() ) {
				upload.mkdirs();
	        }
			tmp = new File(tmpPath, imageFileName);
			// The target must resolve inside the upload directory, or ILLEGAL_PARAMS is thrown.
			if( !isInsideFolder(upload, tmp) ) {
				throw new EcodeException( ExceptionEnum.ILLEGAL_PARAMS );
			}
	        if( !tmp.exists() || !tmp.isFile() ) {
	        	FileUtils.touch(tmp);
	        }
	        // The attachment stream is copied into the temp file in 1 KB chunks until read returns
	        // 0 or less.
	        fos = new FileOutputStream(tmp);
	        byte[] b = new byte[1024];
	        int length = -1;
	        while(( length = is.read(b) ) > 0) {
	            fos.write(b, 0, length);
	        }
			
			String unZipPath = tmpPath + zipName;
			
			// The zip is unpacked into the upload directory, and only the entry named after its
			// base name is examined.
			ZipUtil.unzip(tmp.getPath(),tmpPath);
			
			File unZipFile = new File(unZipPath);
			
	        if( unZipFile.exists() && unZipFile.isDirectory() ) {
	        	
	        	// Each entry of that directory is taken as one exported app with its name as
	        	// folder id; exist is set from CodeFolderDao.checkFolderExist.
	        	File[] files = unZipFile.listFiles();
	        	for(File f: files) {
					Folder folder = new Folder();
	        		String uuid = f.getName();

					folder.setId(uuid);
					folder.setExist(false);
	        		boolean fileExist = folderDao.checkFolderExist(uuid);
	        		
	        		if(fileExist) {
	        			folder.setExist(true);
	        		}
	        		File[] temp = f.listFiles();
	        		// The display name is taken from the first entry under tree, and only when the
	        		// app entry holds more than one item; otherwise the name stays unset.
	        		if(temp.length > 1 ) {
	        			for(File t : temp) { 
	        				String name = t.getName();
	        				if(StringUtils.equals(name, "tree")) {
	        					File[] s1 = t.listFiles();
	        					if(s1 != null && s1.length > 0 ) {
	        						folder.setName( s1[0].getName() );
	        						break;
	        					}
	        				}
	        			}
	        		}
	        		datas.add(folder);
	        	}
	        }
			// An archive that yields no app is refused with INVALID_PARAMS.
			if( datas.size() <= 0) {
				throw new EcodeException( ExceptionEnum.INVALID_PARAMS ) ;
			}
		} catch (Exception e) {
			throw e;
		}finally {
        	// Both streams are closed whatever happens; close failures are only printed.
        	try {
				if(is != null) {
					is.close();
				}
        	}catch (Exception e) {
        		e.printStackTrace();
			}
			try {
				if(fos != null) {
					fos.close();
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return datas;
	}
	private static boolean isInsideFolder(File base, File target) throws IOException {
		// Both paths are canonicalised, and a separator is appended to the base so a sibling
		// sharing its prefix fails: base "/tmp/up" does not admit "/tmp/upload/x".
		String basePath = base.getCanonicalPath();
		if(!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 *获取压缩包解压后的文件夹名称
	 */
	public String getFileName(String unZipPath) throws Exception {
		// Returns the name of the first entry in the directory, or null when the path is missing
		// or empty; File.listFiles gives no ordering guarantee.
		File file = new File(unZipPath);
		if(!file.exists()) {
			return null;
		}
		File[] files =file.listFiles();
		if(files != null && files.length >0) {
			String folderName = files[0].getName();
			return folderName;
		}
		return null;
	}
	
	/**
     * 保留蓝图中的文件夹
     * @throws Exception 
     *
     */
	public void keepTreeFile(String treePath,String originUid,int userid,String folderType) throws Exception{
		
		File treeFile = new File(treePath);
		if( !treeFile.exists() ) {
			return;
		}
		// The root folder keeps its original id, takes its name through CodeEditUtil.exportRegex
		// and sits at the top level.
		String rootName = treeFile.getName();
		rootName = CodeEditUtil.exportRegex(rootName);
		
		Folder folder =new Folder();
		folder.setId(originUid);
		folder.setName(rootName);
		folder.setParentId("root");
		folder.setUserid(userid);
		folder.setFolderType(folderType);
		
		// The folder row is created before readTreeFile adds children to it.
		importFolder(folder);
		readTreeFile(treeFile, originUid, userid);
	}
	
	public void readTreeFile (File treeFile,String parentId,int userid ) throws Exception{
		
		// The parent id doubles as the app id, names are not converted and contents are not
		// decrypted.
		readTreeFile(treeFile, parentId, userid, null, false, parentId);
	}
	
	public void readTreeFile (File treeFile,String parentId,int userid,JSONObject pinyin,boolean encrypted,String appId) throws Exception{
		
        if( !treeFile.exists() ) {
        	return;
        };
        if(StringUtils.isBlank(parentId)) {
        	return;
        }
        // A missing tree, a blank parent or an empty directory returns without doing anything.
        File[] treeFiles = treeFile.listFiles();
        if(treeFiles == null || treeFiles.length == 0) {
        	return;
        }
        
        ResourceDao resourceDao = new ResourceDao();
        CodeFolderDao folderDao = new CodeFolderDao();
        
        String path = treeFile.getPath() ;
        for(File f : treeFiles) {
        	
        	// Each entry has its own try block, so a failing entry is printed and the rest still
        	// import.
        	try {
        		String name = f.getName();
        		// Names are mapped through CodeEditUtil.pinyin2chinese with the given table before
        		// any test.
        		name = CodeEditUtil.pinyin2chinese(name,pinyin);
				String uid = UUID.randomUUID().toString().replaceAll("-", "");
	        	if(f.isDirectory()) {
					String attribute = "";
	        		// Directories become folders with a fresh id; resource and jar directory names
	        		// are converted and marked with that attribute, then filled recursively.
	        		if(CodeEditUtil.isResName(name)) {
	        			name = CodeEditUtil.importResName(name);
	        			attribute = "resource";
					}else if(CodeEditUtil.isJarName(name)){
						name = CodeEditUtil.importJarName(name);
						attribute = "jar";
					}
	        		Folder folder =new Folder();
	        		folder.setId(uid);
	        		folder.setName(name);
	        		folder.setParentId(parentId);
	        		folder.setUserid(userid);
					folder.setFolderType(null);
					folder.setAttribute(attribute);
					importFolder(folder);
	        		readTreeFile(f, uid, userid,pinyin,encrypted,appId);
	        	}else if(!name.startsWith("compiled_")) {

					// Entries prefixed compiled_ were skipped above and are read only as partners
					// of their source file.
					String ext = CodeEditUtil.getFileExtension(name);
					List<String> csist = new ArrayList<>(Arrays.asList("js","css","md","json"));
					List<String> images = EcodeUtil.imageList();
					List<String> legist = EcodeUtil.legalFiles();
					// Resource files with a legal extension are copied into the root folder's
					// published resources directory under their resource path, stored as an
					// attachment, registered with ReleaseSync and recorded through ResourceDao.
					if(CodeEditUtil.isResName(name)) {
						if(weaver.file.FileType.validateFileExt(name, legist)){
		        			name = CodeEditUtil.importResName(name);

		        			String rootPath =	EcodeUtil.getRootPath() ;
		        			String rootFolder = folderDao.getRootFolder(parentId);
		        			String cusPath = resourceDao.filePath(parentId) ;
		        			String outPath = rootPath + PathConst.DEFAULT_CATEGORY + rootFolder + File.separator + "resources" + File.separator;
		        			
		        			String category = outPath + cusPath;
		        			File tmp = new File(category);
		        			if(!tmp.exists()) {
		        				tmp.mkdirs();
		        	        }
		        			category = category + name;
							String route = CodeEditUtil.route(category, name);
	
		        			File file = new File(category);
		        			FileUtils.copy(f, file);
		        			int attachmentId = EcodeUtil.newAttachment(file);
		        			ReleaseSync.set(new SyncCode(file.getPath(),attachmentId,EcodeUtil.macAddress()));
		        			
		        			EcodeResource resource = new EcodeResource();
		        			resource.setAttachId(attachmentId);
		        			resource.setParentId(parentId);
		        			resource.setName(name);
		        			resource.setFileSize(file.length());
		        			resource.setCategory(category);
							resource.setRoute(route);
		        			resourceDao.add(resource);
		        		}
	        		}else if(CodeEditUtil.isJarName(name)) {
	        			// Jar files with a legal extension become EcodeJar rows tied to appId,
	        			// with an attachment and the MD5 hex digest of the file's bytes.
	        			if(weaver.file.FileType.validateFileExt(name, legist)){
							name = CodeEditUtil.importJarName(name);

							int imagefileId = EcodeUtil.newAttachment(f);
							EcodeJar jar = new EcodeJar();
							jar.setAppId(appId);
							jar.setParentId(parentId);
							jar.setName(name);
							jar.setPack(null);
							jar.setExtension(CodeEditUtil.getFileExtension(name));

							jar.setAttachId(imagefileId);
							jar.setUserId(userid);
							String md5;
							try (InputStream md5Is = new FileInputStream(f)) {
								md5 = DigestUtils.md5Hex(md5Is);
							}
							jar.setMd5(md5);
							new EcodeJarDao().add(jar);
		        		}
					}else if(csist.contains(ext)) {
						
						// js, css, md and json files become code files; a resource-named one is
						// stored read-only (viewAttr 1) with attribute "resource".
						String attribute = "user";
						int viewAttr = 2;
						if(CodeEditUtil.isResName(name)) {
		        			name = CodeEditUtil.importResName(name);
							attribute = "resource";
							viewAttr = 1;
		        		}
	        			
						String content = FileUtils.readFileToString(f);
		
						String compiledName = "compiled_" + name ;
						String compiledPreName = "compiled_prestate_" + name ;
						String preState = "";
						// The compiled partner is looked for next to the source: compiled_<name>
						// first, then compiled_prestate_<name>, which also sets state "pre-state";
						// with neither, the compiled text is empty.
						File compiledFile = new File(path + File.separator + compiledName);
						String compiledContent = "";
						if(compiledFile.exists()){
							compiledContent = FileUtils.readFileToString(compiledFile);
						}else{
							compiledFile = new File(path + File.separator + compiledPreName);
							if(compiledFile.exists()) {
								preState = "pre-state";
								compiledContent = FileUtils.readFileToString(compiledFile);
							}
						}
		
						// For encrypted imports both texts are decoded, except names ending in md;
						// a decoding failure is printed and the texts stay as read.
						if(encrypted&&!name.endsWith("md")){
							try {
								content = EcodeUtil.desCode(content);
								compiledContent = EcodeUtil.desCode(compiledContent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
		
						// Both texts become attachments, are backed up through EcodeManager.backup
						// and are then inserted through importCode with the app id as root folder.
						int attachId = EcodeUtil.newAttachment(name,content);
						int compiledId = EcodeUtil.newAttachment(name,compiledContent);				
					
						EcodeManager.backup(attachId, content, compiledId, compiledContent);
		
						CodeSegment code = new CodeSegment();
						code.setId(uid);
						code.setFolderId(parentId);
						code.setName(name);
						code.setAttachmentId(attachId);
						code.setCompiledId(compiledId);
						code.setCreater(userid);
						code.setState(preState);
						code.setType(0);
						code.setAttribute(attribute);
						code.setViewAttr(viewAttr);
						code.setRootFolder(appId);
						importCode(code);
					}
	        	}
        	}catch (Exception e) {
        		e.printStackTrace();
        	}
        }
	}
	/** 
	 * @Description: 导入文件夹
	 */
	public void importFolder( Folder folder ) {
		
		String uid = folder.getId();
		// A folder without an id is ignored.
		if(StringUtils.isBlank(uid)) {
			return;
		}
		
		CodeFolderDao folderDao = new CodeFolderDao();
		
		String name = folder.getName();
		String parentId = folder.getParentId();
		String typeId = folder.getFolderType();
		String shareMd = folder.getShareMd();
		String attribute = folder.getAttribute();
		String caseType = folder.getCaseType();
		String initialAppId = folder.getInitialAppId();
		String debugMode = folder.getDebugMode();
		String caseVersion = folder.getCaseVersion();
		String businessId = folder.getBusinessId();

		// debugMode is normalised to "y" or "n"; an "app" case type gets grand "y", and the lock
		// flag becomes islocked.
		debugMode = "y".equalsIgnoreCase(debugMode) ? "y" : "n" ;
		// 导入的是应用则勾选 允许生成示范包
		String grand = "n";
		if("app".equals(caseType)) {
			grand = "y";
		}

		boolean lockFlag = folder.getLockFlag();
		String islocked=  lockFlag ? "y" : "n";
		// An empty attribute defaults to "import".
		if(StringUtils.isBlank(attribute)) {
			attribute = "import";
		}
		int userId = folder.getUserid();
		// Flow and show numbers are computed against the target parent, so an import lands after
		// existing siblings.
		int flowNum = folderDao.folderFlowNum(parentId, typeId, name);
		int shownum = folderDao.maxShownum(parentId) + 1;
		String date = DateUtil.getNowDate();
    	String time = DateUtil.getNowTime();

		String sql = "insert into cloudstore_codefolder (id,name,parentid,description,creater,flownum,"
				+ "shownum,deleted,depth,status,createdate,createtime,modifydate,modifytime,"
				+ "attribute,foldertype,sharemd,islocked,grand,initialappid,debugmode,caseversion,businessId) values (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?)";
				
		String deleteSql = "delete from cloudstore_codefolder where id = ? and deleted = ?";
		
		RecordSetTrans rs = new RecordSetTrans();
		try {
			rs.setAutoCommit(false);
			// A logically deleted row with the same id is removed first, so an app deleted earlier
			// can be imported again under its id.
			rs.executeUpdate(deleteSql, new Object[]{uid,1});
			rs.executeUpdate(sql, new Object[]{uid,name,parentId,null,userId,flowNum,shownum,0,
								0,null,date,time,date,time,
								attribute,typeId,shareMd,islocked,grand,initialAppId,debugMode,caseVersion,businessId});
			// For a top-level folder restricted to users, the creator is added to the app scope
			// when not already listed.
			if("root".equals(parentId) && folder.isResrictUser()) {
				sql = "select id from cloudstore_edesign_scope where app_id = ? and obj_type = ? and obj_id = ?";
				rs.executeQuery(sql,new Object[]{uid,"user",userId});
				if(!rs.next()) {
					// 创建者不在应用范围内时为其添加
					rs.executeUpdate(EdesignDao.insertAppScope(), new Object[]{EcodeUtil.unId(),0,uid,userId,userId,
																	"user",null,0,0,0,0,date,time}) ;
				}
			}
			rs.commit();
			// An imported app counts as modified, so that the version recorded after the import is kept.
			folderDao.openModifiedStatus(uid);
		} catch (Exception e) {
			// A failure is printed and rolled back, not thrown.
			e.printStackTrace();
			rs.rollback();
		}
		
	}
	
	/** 
	 * @Description: 导入文件
	 */ 
	public void importCode( CodeSegment code) {

		// Import stops silently on a blank name, an extension other than js, css, md or json, or a
		// missing folder.
		String uid = code.getId();
		if(StringUtils.isBlank(uid)) {
			uid = UUID.randomUUID().toString().replaceAll("-", "");
		}
		String folderId = code.getFolderId();
		String name = code.getName();
		int attachId = code.getAttachmentId();
		int compiledId = code.getCompiledId();
		int userid = code.getCreater();
		int sysType = code.getType();
		int viewAttr = code.getViewAttr();
		String state = code.getState();
		String rootFolder = code.getRootFolder();
		String date = DateUtil.getNowDate();
    	String time = DateUtil.getNowTime();
		
		int flowNum = 0;
		int deleted = 0;
		int version = 1;
		if( StringUtils.isBlank(name) ) {
			return;
		}
		
		String type = CodeEditUtil.getFileExtension(name);
		if(!"js".equals(type) && !"css".equals(type) && !"md".equals(type) && !"json".equals(type) ) {
    		return;
		}
		CodeFolderDao folderDao = new CodeFolderDao();
		boolean folderExist = folderDao.checkFolder(folderId);
    	if(!folderExist) {
    		return;
    	}
    	// Flow numbering follows the same rule as addFile.
    	boolean nameExist = checkFileNameExist(folderId,name);
    	if(nameExist) {
    		flowNum = fileFlowNum(folderId,name);
    	}
    	
		int newVersion = 1;
		int lastVersion = 1;
    	String insertFileSql = "insert into cloudstore_codesegment (id,folderid,version,name,attachmentid,compiledid,fileextension,category,flownum,"
    						+ "creater,deleted,status,createdate,createtime,modifydate,modifytime,type,viewattr,state,impmodule,expmodule,rootfolder,mergenum) "
    						+ "values (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?)";

    	RecordSet rs = new RecordSet();
    	try {
    		// The row is inserted under a freshly generated id with version 1 and mergenum 0,
    		// without a transaction; failures are only printed.
    		String filecode = UUID.randomUUID().toString().replaceAll("-", "");
        	String content = EcodeUtil.getAttachContent(attachId);
        	
        	// Module lists are parsed from the source attachment.
        	String impModule = CodeEditUtil.impModule(content);
        	String expModule = CodeEditUtil.expModule(content);

			rs.executeUpdate(insertFileSql,new Object[]{filecode,folderId,newVersion,name,attachId,compiledId,type,null,flowNum,
											 userid,deleted,null,date,time,date,time,sysType,viewAttr,state,impModule,expModule,rootFolder,0});
			
    	}catch (Exception e) {
    		e.printStackTrace();
		}
	}

	/** 
	 * @Description: 插入系统消息
	 */ 
	public String insertSystemFile( String name,String fileExtension,int attachId,String modDate,String modTime ) {

		CodeFolderDao folderDao = new CodeFolderDao();
		RecordSet recordSet = new RecordSet();

		String date = DateUtil.getNowDate();
    	String time = DateUtil.getNowTime();
		
		int flowNum = 0;
		// System entries are stored flagged deleted under folder id "system", with creator 1, type
		// 1 and the same attachment as source and compiled text, so file queries that require
		// deleted = 0 skip them.
		int deleted = 1;//逻辑删除
		int newVersion = 1;
		int sysType = 1;
		int viewAttr = 2;
    	String insertFileSql = "insert into cloudstore_codesegment (id,folderid,version,name,attachmentid,compiledid,fileextension,category,flownum,"
    						+ "creater,deleted,status,createdate,createtime,modifydate,modifytime,type,viewattr,impmodule,expmodule,rootfolder,mergenum) "
    						+ "values (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?)";
    	
    	try {
    		String filecode = UUID.randomUUID().toString().replaceAll("-", "");
    		String folderId = "system" ;
        	String content = EcodeUtil.getAttachContent(attachId);
        	
        	String impModule = CodeEditUtil.impModule(content);
        	String expModule = CodeEditUtil.expModule(content);
        	String rootFolder = folderDao.getRootFolder(folderId);
			// modifydate and modifytime come from the arguments while the creation stamp is now.
			// Returns the new id, or null after a printed failure.
			recordSet.executeUpdate(insertFileSql,new Object[]{filecode,folderId,newVersion,name,attachId,attachId,fileExtension,null,flowNum,
											 1,deleted,null,date,time,modDate,modTime,sysType,viewAttr,impModule,expModule,rootFolder,0});
			
			return filecode;
    	}catch (Exception e) {
    		e.printStackTrace();
		}
		
		return null;
	}

	/** 
	 * @Description: 获取系统消息id
	 */
	public String getSystemId( String name ) {
		
		RecordSet rs = new RecordSet();
		String selectSql = "select id from cloudstore_codesegment  where folderid = ? and deleted = ? and name = ? ";
		// Looks only among those flagged system entries, by bare name; the first match wins.
		rs.executeQuery(selectSql,new Object[]{"system",1,name});
		if(rs.next()) {
			String id = rs.getString("id");
			return id;
		}
		return null;
	}

	/** 
	 * @Description: 删除系统文件
	 */
	public void deleteSystemFile() {

		try {
			RecordSet rs = new RecordSet();
			// Removes all of them for good.
			String sql = "delete from cloudstore_codesegment where folderid = ? and deleted = ?";
			rs.executeUpdate(sql,new Object[]{"system",1});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/** 
	 * @Description: 获取系统配置文件id
	 */
	public String getSysConfigFileId(String folderId,String name){
		RecordSet rs=new RecordSet();
		// System configuration files are matched by folder, attribute "system", type 1 and bare
		// name, whether deleted or not.
		String sql="select id from cloudstore_codesegment where folderid = ? and attribute = ? and type = ? and name = ?";
		rs.executeQuery(sql,new Object[]{folderId,"system",1,name});
		if(rs.next()){
			return rs.getString("id");
		}
		return null;
	}
	
	/**
	 * 创建系统配置文件夹
	 * @param name
	 * @return
	 */
	public String insertSysConfigFolder(String name){
		// The folder is top-level, type 1 and attribute "system", with show number
		// CodeNumConst.MIN; folderOfFolder lists a type-1 child first.
		String uid = UUID.randomUUID().toString().replaceAll("-", "");
		String parentId = "root";
		
		int creater = 1;
		int flowNum = 0;
		int shownum = CodeNumConst.MIN;
		int deleted = 0;
		
		String date = DateUtil.getNowDate();
    	String time = DateUtil.getNowTime();
		int type = 1;
		int viewAttr = 2;
		
		RecordSet rs = new RecordSet();
		
		String sql = "insert into cloudstore_codefolder (id,name,parentid,description,creater,flownum,shownum,"
				+ "deleted,depth,status,createdate,createtime,modifydate,modifytime,type,viewattr,attribute) "
				+ "values (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?)";
		rs.executeUpdate(sql, new Object[]{uid,name,parentId,null,creater,flowNum,shownum,deleted,0,
											null,date,time,date,time,type,viewAttr,"system"});
		return uid;
	}
	/**
	 * 根据文件id 获取文件的类型
	 * @param id
	 * @return
	 */
	public String getFileExtension( String id ) {
		
		// null when no row matches; deleted rows are included here, as in the getters below.
		RecordSet recordSet = new RecordSet();
		recordSet.executeQuery("select fileextension from cloudstore_codesegment where id = ?" ,new Object[]{id});
		if(recordSet.next()) {
			return recordSet.getString("fileextension");
		}
		return null;
	}
	/**
	 * 根据文件id 获取文件的state
	 * @param id
	 * @return
	 */
	public String getState( String id ) {
		
		RecordSet recordSet = new RecordSet();
		recordSet.executeQuery("select state from cloudstore_codesegment where id = ?" ,new Object[]{id});
		if(recordSet.next()) {
			return recordSet.getString("state");
		}
		return null;
	}
	/**
	 * 根据文件id 获取文件的version
	 * @param id
	 * @return
	 */
	public int getVersion( String id ) {
		
		RecordSet recordSet = new RecordSet();
		// 1 when no row matches.
		recordSet.executeQuery("select version from cloudstore_codesegment where id = ?" ,new Object[]{id});
		if(recordSet.next()) {
			return recordSet.getInt("version");
		}
		return 1;
	}
	/**
	 * 根据文件id 获取文件的 attachmentId
	 * @param id
	 * @return
	 */
	public int getAttachmentId( String id ) {
		
		RecordSet recordSet = new RecordSet();
		// 0 when no row matches.
		recordSet.executeQuery("select attachmentid from cloudstore_codesegment where id = ?" ,new Object[]{id});
		if(recordSet.next()) {
			return recordSet.getInt("attachmentid");
		}
		return 0;
	}
	/**
	 * 根据文件id 获取文件的 名称
	 * @param id
	 * @return
	 */
	public String getName( String id ) {
		
		RecordSet recordSet = new RecordSet();
		// Decorated with flownum, the same form fileNameList produces.
		recordSet.executeQuery("select name,flownum from cloudstore_codesegment where id = ?" ,new Object[]{id});
		if(recordSet.next()) {
			String name = recordSet.getString("name");
			int flownum = recordSet.getInt("flownum");
			return CodeEditUtil.flowName(name, flownum);
		}
		return null;
	}
	/**
	 * 根据文件id 获取文件的代码
	 * @param id
	 * @return
	 */
	public String getContent( String id ) {
		
		RecordSet recordSet = new RecordSet();
		// Source text through the attachment; null for a missing row.
		recordSet.executeQuery("select attachmentid from cloudstore_codesegment where id = ?" ,new Object[]{id});
		if(recordSet.next()) {
			int attachmentId = recordSet.getInt("attachmentid");
			return EcodeUtil.getAttachContent(attachmentId);
		}
		return null;
	}
	/**
	 * 根据文件id 获取文件的 compiledId
	 * @param id
	 * @return
	 */
	public int getCompiledId( String id ) {

		RecordSet recordSet = new RecordSet();
		// 0 when no row matches.
		recordSet.executeQuery("select compiledid from cloudstore_codesegment where id = ?" ,new Object[]{id});
		if(recordSet.next()) {
			return recordSet.getInt("compiledid");
		}
		return 0;
	}
	/**
	 * 根据文件id 获取文件的 所属目录id
	 * @param id
	 * @return
	 */
	public String getFolderId( String id ) {
		
		RecordSet recordSet = new RecordSet();
		recordSet.executeQuery("select folderid from cloudstore_codesegment where id = ?" ,new Object[]{id});
		if(recordSet.next()) {
			return recordSet.getString("folderid");
		}
		return null;
	}

	/**
	 * 返回登录名
	 * @param id
	 * @return
	 */
	public String getUserName( int id ) {
		
		String name = "";
		RecordSet rs = new RecordSet();
		// HrmResource first, then HrmResourceManager; an empty string when neither has the id.
		String sql = "select lastname from HrmResource where id = ?";
		rs.executeQuery(sql, new Object[]{id});
		if(rs.next()) {
			name = rs.getString("lastname");
		}else{
			sql = "select lastname from HrmResourceManager where id = ?";
			rs.executeQuery(sql,new Object[]{id});
			if( rs.next() ) {
				name = rs.getString("lastname");
			}
		}
		return name;
	}
	/**
	 * 返回登录名
	 * @param id
	 * @return
	 */
	public String getAdminName( int id ) {
		
		String name = "";
		RecordSet rs = new RecordSet();
		// Only HrmResourceManager is searched; an empty string when it has no such id.
		String sql = "select lastname from HrmResourceManager where id = ?";
		rs.executeQuery(sql,new Object[]{id});
		if( rs.next() ) {
			name = rs.getString("lastname");
		}
		return name;
	}
	public String selectFileSql( Object object ) {
		
		// The argument is the IN fragment from DBUtil.transListIn, placed between parentheses;
		// callers bind the matching values separately. There is no deleted filter.
		return "select * from cloudstore_codesegment where folderid in (" + object + ")" ;
	}
	
	public String deleteFileDetailSql( Object object ) {
		
		// Version rows are keyed by filecode, which holds the file id.
		return "delete from cloudstore_codeversion  where filecode in (" + object + ")" ;
	}
	
	public String deleteFileSql( Object object ) {
		
		return "delete from cloudstore_codesegment where folderid in (" + object + ")" ;
	}

	public String deleteFolderSql( Object object ) {
		
		return "delete from cloudstore_codefolder where id in (" + object + ")" ;
	}

	public String updateDeletedOfFolderSql(Object object) {
		
		// The deleted flag is the first bound value, followed by the id list.
		return "update cloudstore_codefolder set deleted = ? where id in (" + object + ")" ;
	}
	
	public String updateDeletedOfFileSql(Object object) {
		
		return "update cloudstore_codesegment set deleted = ? where id in (" + object + ")" ;
	}

	/**
	 * 以指定的folderId新建文件夹，已存在则直接返回该id
	 * @param params
	 * @return
	 * @throws EcodeException
	 * @throws Exception
	 */
	public String addModuleFolder( Map<String,Object> params ) throws EcodeException, Exception {

		String name = Util.null2String(params.get("name"));
		String parentId = Util.null2String(params.get("parentId"));
		String typeId = Util.null2String(params.get("typeId")) ;
    	String clientIp = Util.null2String( params.get("clientIp") ) ;
		String folderId = Util.null2String( params.get("folderId") ) ;
    	int creater = Util.getIntValue(Util.null2String(params.get("userId")));

		// The folder id comes from the caller and is required.
		if(StringUtils.isBlank(folderId)){
			throw new EcodeException( ExceptionEnum.INVALID_PARAMS ) ;
		}

		CodeFolderDao dao = new CodeFolderDao();
		// An existing folder id is returned at once, whatever name or parent was passed.
		boolean folderExists = dao.checkFolder(folderId);
		if(folderExists){
			return folderId;
		}

	    RecordSet recordSet = new RecordSet();
	    int shownum = 0;
		// From here the steps match addFolder, with the caller's id used for the insert.
		if(StringUtils.isNotBlank(parentId)) {
			// 父ID不空 则判断父文件夹是否存在
			boolean folderExist = dao.checkFolder(parentId);
			if(!folderExist) {
				throw new EcodeException( ExceptionEnum.INVALID_PARAMS ) ;
			}
			// 判断父文件是否是默认文件夹
			boolean isDefaultFolder = dao.isDefaultFolder(parentId);
			if(isDefaultFolder) {
				throw new EcodeException( ExceptionEnum.OPERATING_NOT_PERMIT ) ;
			}
		}else {
			// 父ID空 则根目录
			parentId = "root";
			shownum = dao.maxShownum(parentId) + 1;
		}

		String conf = "config";
		if(name.startsWith("resource") || name.startsWith(conf) || name.startsWith(conf.toLowerCase())) {
			throw new EcodeException( ExceptionEnum.ILLEGAL_NAME ) ;
		}
		FolderTypeDao typeDao = new FolderTypeDao();
		if("root".equals(parentId)) {
			if(StringUtils.isBlank(typeId)) {
				// 目录类型空 则使用默认的
				typeId = "f7dc85d3db774409b45d82b4f91668c6";
			}else {
				boolean typeExist = typeDao.typeExist(typeId);
				if(!typeExist) {
					throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
				}
			}
		}

		// 计算 同级目录下同名文件夹的流水号
		int flowNum = dao.folderFlowNum(parentId, typeId, name);
		int userFolder = 0, viewAttr = 2;
		String attribute = "user";
		boolean systemFolder = dao.checkSystemFolder(parentId);
		if(systemFolder) {
			attribute = "system";
		}
		String insertSql = "insert into cloudstore_codefolder (id,name,parentid,description,creater,flownum,deleted,status,type,viewattr,shownum,attribute,"
				+ "createdate,createtime,modifydate,modifytime,foldertype) "
				+ "values (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?)";
		String date = DateUtil.getNowDate();
		String time = DateUtil.getNowTime();
		int deleted = 0;
		recordSet.executeUpdate(insertSql, new Object[]{folderId,name,parentId,null,creater,flowNum,deleted,null,userFolder,viewAttr,
				shownum,attribute,date,time,date,time,typeId});
		if("root".equals(parentId)) {
			dao.generalConfiguration(folderId);
		}

		FolderVersionDao recordDao = new FolderVersionDao();
		String rootFolder = dao.getRootFolder(folderId);
		recordDao.recordForInsertFolder(rootFolder, folderId, name, creater);
		dao.openModifiedStatus(rootFolder);
		return folderId;
	}
	
}
