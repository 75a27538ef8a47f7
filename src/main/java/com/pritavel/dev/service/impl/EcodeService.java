/*
 * Packs code folders into a zip for export and reads an uploaded package back for import. export
 * builds a uniquely named temporary directory and fills one subdirectory per existing folder
 * through createCompleteTree. createCompleteTree writes each code segment, its compiled form,
 * resources and jars, then descends into subfolders. export then adds an ecode.json description,
 * zips the directory and deletes it. importCheck copies an uploaded file into the upload temp
 * directory and unzips it, then lists the folder ids and names in its ecode.json, marking those
 * already present, or falls back to the DAO's older reading when that file is absent.
 */
package com.pritavel.dev.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.bean.CodeSegment;
import com.pritavel.dev.bean.EcodeJar;
import com.pritavel.dev.bean.EcodeResource;
import com.pritavel.dev.bean.Folder;
import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.dao.CodeEditDao;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.dao.EcodeJarDao;
import com.pritavel.dev.dao.ResourceDao;
import com.pritavel.dev.entry.TreeType;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.FileUtils;
import com.pritavel.dev.util.ZipUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

import weaver.file.ImageFileManager;
import weaver.hrm.User;

public class EcodeService {
	/**
	 * Returns only the root name, not a path, so the caller must locate the archive that
	 * zipTmpFile produced from that name.
	 */
	public String export(String folderIds,int userid) throws EcodeException, Exception {
		String[] fids = folderIds.split(",");
		if(fids==null || fids.length==0){return null;}
		
		CompatibleService cps = new CompatibleService();
		EcodeService service = new EcodeService();
		CodeEditDao editDao = new CodeEditDao();
		CodeFolderDao folderDao = new CodeFolderDao();
		String rootPath = EcodeUtil.getRootPath();
		String prefix = "eCoding-";
		// A random UUID without its four dashes gives 32 hex characters, so concurrent exports get
		// separate temporary directories and archive names.
		String uuid = UUID.randomUUID().toString().replaceAll("-", "");
		String root = prefix + uuid;
		String exportPath = rootPath + PathConst.EXPORT_TMPFILE + root;
		File tmpFile = new File(exportPath);
		if(!tmpFile.exists()){
			tmpFile.mkdirs();
		}
		
		for(int i=0;i<fids.length;i++){
			// Trimming lets input such as "a, b" match stored folder ids; ids whose folder no
			// longer exists get no subdirectory at all.
			String id = fids[i].trim();
			boolean checkFolder = folderDao.checkFolderExist(id);//去除已删除文件夹
			if(checkFolder){
				String targetPath = exportPath + File.separator + id;
				service.createCompleteTree(targetPath, id);
				//导出资源
				String fromPath = rootPath + PathConst.DEFAULT_CATEGORY + id + File.separator + "resources";
				String toPath = targetPath + File.separator ;
				File from = new File(fromPath);
				File to = new File(toPath);
				// The folder's resources directory under the default category is copied into the
				// tree just written, so each exported folder holds both its database content and
				// its stored resource files.
				FileUtils.copy(from, to);
			}
		}
		String ecodePath = exportPath + File.separator + "ecode.json";
		File ecode = new File(ecodePath);
		if(!ecode.exists()){
			FileUtils.touch(ecode);
		}
		// The description is built from the raw folderIds string, not from the ids that passed the
		// existence check; mergeTreeList combines the tree types before writeEcode serialises them
		// into ecode.json.
		List<TreeType> typeList = cps.ecodeList(folderIds,false);
		typeList = cps.mergeTreeList(typeList);
		CompatibleService.writeEcode(ecode, typeList);
		// Zipping has to come after ecode.json is written, since the archive is taken from
		// exportPath as it stands at this point.
		editDao.zipTmpFile(exportPath,root);
		try{
			// The temporary directory is removed only after zipping; a failed delete is just
			// printed and the root name is still returned.
			FileUtils.forceDelete(tmpFile);
		}catch(Exception e){
			e.printStackTrace();
		}
		return root;
		
	}
	/**
	 * 创建文件树
	 * @param path 目标路径
	 * @param folderId 文件夹Id
	 * @throws Exception
	 */
	public void createCompleteTree(String path,String folderId) throws Exception {
		// Delegates with no UUID replacement; the null user is handed unchanged to the DAO folder
		// and file queries.
		createCompleteTree(path,folderId,null,null);
	}
	/**
	 * 创建文件树（可替换Uuid）
	 * @param path
	 * @param folderId
	 * @param replaceId
	 * @param user
	 * @throws Exception
	 */
	public void createCompleteTree(String path,String folderId,String replaceId,User user) throws Exception {
		// A blank id ends the recursion quietly, writing nothing.
		if(StringUtils.isBlank(folderId)){return;}
		// Names are appended straight to path below, so it must end with a separator; e.g. /tmp/x
		// becomes /tmp/x/ and a segment named a.js lands at /tmp/x/a.js.
		if(!path.endsWith(File.separator)){
			path = path + File.separator;
		}
		File treeFile = new File(path);
		if(!treeFile.exists()){
			treeFile.mkdirs();
		}
		
		CodeEditDao editDao = new CodeEditDao();
		ResourceDao resourceDao = new ResourceDao(); //资源
		EcodeJarDao jarDao = new EcodeJarDao(); //jar包
		
		List<Folder> folderList = editDao.folderOfFolder(folderId,user);
		List<CodeSegment> fileList = editDao.fileOfFolder(folderId, user);
		List<EcodeResource> resourceList = resourceDao.list(folderId);
		List<EcodeJar> jarList = jarDao.jarList(folderId);
		
		// Every segment yields two files side by side: its source under its own name and its
		// compiled content under compiled_<name>, or compiled_prestate_<name> when its state is
		// pre-state; e.g. a.js gives a.js and compiled_a.js.
		for(int i=0;i<fileList.size();i++){
			CodeSegment code = fileList.get(i);
			String name = code.getName();
			int attId = code.getAttachmentId();
			int compiledId = code.getCompiledId();
			String state = code.getState();

			String content = EcodeUtil.getAttachContent(attId);
			String compiledContent = EcodeUtil.getAttachContent(compiledId);
			File temp = CodeEditUtil.createFile(path, name);
			String compiledName = "compiled_" + name;
			if("pre-state".equals(state)){
				compiledName = "compiled_prestate_" + name;
			}
			File tempCom = CodeEditUtil.createFile(path, compiledName);
			//替换Uuid
			if(StringUtils.isNotBlank(replaceId)){
				// When replaceId is set, both the source and the compiled text pass through
				// replaceAllUuid before being written.
				content = CodeEditUtil.replaceAllUuid(replaceId, content);
				compiledContent = CodeEditUtil.replaceAllUuid(replaceId, compiledContent);
			}
			
			// The false flag overwrites an existing file rather than appending to it.
			FileUtils.writeStringToFile(temp, content, false);
			FileUtils.writeStringToFile(tempCom, compiledContent, false);
		}
		
		// Resources and jars are written from their attachment ids by FileUtils.touch, under names
		// mapped by exportResName and exportJarName.
		for(EcodeResource res : resourceList){
			String name = res.getName();
			name = CodeEditUtil.exportResName(name);
			FileUtils.touch(res.getAttachId(), new File(path + name));
		}
		
		for(EcodeJar jar : jarList){
			String name = jar.getName();
			int attachId = jar.getAttachId();
			name = CodeEditUtil.exportJarName(name);
			FileUtils.touch(attachId, new File(path + name));
		}
		
		// Subfolders come last: each gets a directory named after it, with resource and jar
		// folders renamed the same way as their files, and is filled by recursion; folders marked
		// config are left out together with everything below them.
		for(int i=0;i<folderList.size();i++){
			Folder temp = folderList.get(i);
			String id = temp.getId();
			String name = temp.getName();
			String attribute = temp.getAttribute();//配置与资源标记
			if("config".equals(attribute)){continue;}//导出时忽略
			if("resource".equals(attribute)){
				name = CodeEditUtil.exportResName(name);
			}
			if("jar".equals(attribute)){
				name = CodeEditUtil.exportJarName(name);
			};
			String category = path + name;
			File fo = new File(category);
			if(!fo.exists()){
				fo.mkdirs();
			}
			// Recursion passes replaceId and user on, so they apply to subfolders as well.
			createCompleteTree(category, id, replaceId, user);
		}
	}
	/**
	 * 创建文件树
	 * @param path
	 * @param folderId
	 * @throws Exception
	 */
	public void createCompleteTreeNoType(String path,String folderId) throws Exception {
		// Same layout as createCompleteTree at this level, but without UUID replacement, user or
		// jars; resources are copied from their stored category path instead of attachments, and
		// config folders are not skipped here.
		if(StringUtils.isBlank(folderId)){return;}
		if(!path.endsWith(File.separator)){
			path = path + File.separator;
		}
		File treeFile = new File(path);
		if(!treeFile.exists()){
			treeFile.mkdirs();
		}
		
		CodeEditDao editDao = new CodeEditDao();
		ResourceDao resourceDao = new ResourceDao(); //资源
		
		List<Folder> folderList = editDao.folderOfFolder(folderId);
		List<CodeSegment> fileList = editDao.fileOfFolder(folderId);
		List<EcodeResource> resourceList = resourceDao.list(folderId);
		
		if(fileList.size()>0){
			for(int i=0;i<fileList.size();i++){
				CodeSegment code = fileList.get(i);
				String name = code.getName();
				int attId = code.getAttachmentId();
				int compiledId = code.getCompiledId();
				String state = code.getState();
	
				String content = EcodeUtil.getAttachContent(attId);
				String compiledContent = EcodeUtil.getAttachContent(compiledId);
				File temp = CodeEditUtil.createFile(path, name);
				String compiledName = "compiled_" + name;
				if("pre-state".equals(state)){
					compiledName = "compiled_prestate_" + name;
				}
				File tempCom = CodeEditUtil.createFile(path, compiledName);
	
				FileUtils.writeStringToFile(temp, content, false);
				
				FileUtils.writeStringToFile(tempCom, compiledContent, false);
			}
		}
		
		if(resourceList.size()>0){
			for(EcodeResource res : resourceList){
				String name = res.getName();
				name = CodeEditUtil.exportResName(name);
				// A resource whose category path does not exist on disk is skipped.
				String category = res.getCategory();
				File from = new File(category);
				if(from.exists()){
					FileUtils.copy(from, new File(path + name));
				}
			}
		}
		
		if(folderList.size()>0){
			for(int i=0;i<folderList.size();i++){
				Folder temp = folderList.get(i);
				String id = temp.getId();
				String name = temp.getName();
				String attribute = temp.getAttribute();//配置与资源标记
				
				if("resource".equals(attribute)){
					name = CodeEditUtil.exportResName(name);
				}
				String category = path + name;
				File fo = new File(category);
				if(!fo.exists()){
					fo.mkdirs();
				}
				// Subfolders are written by createCompleteTree, not by this method, so from the
				// second level down config folders are skipped and jars are exported.
				createCompleteTree(category, id);
			}
		}
	}
	/**
	 * 根据上传文件，读取目录结构
	 * @param fileId 上传文件id
	 * @return 目录结构
	 * @throws Exception
	 */
	public List<Folder> importCheck(int fileId) throws Exception{
		InputStream is = null;
		FileOutputStream fos = null;
		CodeFolderDao folderDao = new CodeFolderDao();
		CodeEditDao editDao = new CodeEditDao();
		List<Folder> result = new ArrayList<Folder>();
		try{
			String rootPath = EcodeUtil.getRootPath();
			is = ImageFileManager.getInputStreamById(fileId);
			String imageFileName = editDao.imageFileName(fileId);
			// Both the stream and the stored file name are required; without either the import
			// fails before anything is written.
			if(is==null || StringUtils.isBlank(imageFileName)){
				throw new Exception("imageFile not found");
			}
			String tmpPath = rootPath + PathConst.UPLOAD_TMPFILE;
			File upload = new File(tmpPath);
			if(!upload.exists()){
				upload.mkdirs();
			}
			File tmp = new File(tmpPath, imageFileName);
			// Canonical forms resolve .. and links, and the trailing separator keeps a sibling
			// such as /x/upload2/ from passing a prefix check against /x/upload, so only names
			// that stay inside the upload directory are accepted.
			String uploadDir = upload.getCanonicalPath();
			if(!uploadDir.endsWith(File.separator)){uploadDir = uploadDir + File.separator;}
			if(!tmp.getCanonicalPath().startsWith(uploadDir)){
				throw new Exception(ExceptionEnum.ILLEGAL_PATH.getMessage());
			}
			if(!tmp.exists() || !tmp.isFile()){
				FileUtils.touch(tmp);
			}
			fos = new FileOutputStream(tmp);
			byte[] b = new byte[1024];
			int length = -1;
			// Copies in 1 KB chunks until read returns -1 at the end of the stream.
			while((length=is.read(b))>0){
				fos.write(b,0,length);
			}
			
			String sourcePath = tmp.getPath();
			String targetPath = tmpPath;
			// unzip returns the extracted root directory, which is given a trailing separator
			// before ecode.json is looked up inside it.
			String root = ZipUtil.unzip(sourcePath, targetPath);
			if(!root.endsWith(File.separator)){root = root + File.separator;}
			String ecodePath = root + "ecode.json";
			File ecodeFile = new File(ecodePath);
			if(ecodeFile.exists()){
				//结构读取新方式
				String content = FileUtils.readFileToString(ecodeFile);
				JSONObject jo = JSON.parseObject(content);
				// ecode.json holds a datas object mapping folder ids to names; e.g.
				// {"datas":{"abc":"Demo"}} yields one Folder with id abc and name Demo, flagged as
				// existing if that id is already stored.
				String datas = jo.getString("datas");//JSONObject
				JSONObject list = JSON.parseObject(datas);
				
				Set<String> array = list.keySet();
				for(String s : array){
					String name = list.getString(s);
					Folder folder = new Folder();
					folder.setId(s);
					folder.setName(name);
					boolean fileExist = folderDao.checkFolderExist(s);
					if(fileExist){
						folder.setExist(true);
					}
					result.add(folder);
				}
			}
			else{
				//兼容老方式
				result = editDao.importCheck(fileId);
			}
		}
		catch(Exception e){
			// Errors reach the caller unchanged; the finally block still closes both streams, and
			// a failure while closing is only printed.
			throw e;
		}
		finally{
			try {
				if(is!=null){
					is.close();
				}
				if(fos!=null){
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
}
