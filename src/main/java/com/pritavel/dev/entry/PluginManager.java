/*
 * Imports and exports code packages as zip archives. On import, an archive is copied into the
 * imported directory and the source file is deleted. The copy's path and .zip name are then
 * checked, it is unzipped to a temporary directory, and ecode.json is read into TreeType nodes
 * that CompatibleService writes as folders and types. On export, each folder id gets its own
 * directory with ecode.json, config.json and sometimes pinyin.json, which is zipped into an
 * attachment id or a download URL. createCompleteTree fills these directories recursively and
 * shares one JSONObject that maps converted file names back to their original names.
 */
package com.pritavel.dev.entry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.bean.CodeSegment;
import com.pritavel.dev.bean.EcodeJar;
import com.pritavel.dev.bean.EcodePlugin;
import com.pritavel.dev.bean.EcodeResource;
import com.pritavel.dev.bean.Folder;
import com.pritavel.dev.bean.FolderType;
import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.dao.CodeEditDao;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.dao.CodeSegmentDao;
import com.pritavel.dev.dao.EcodeJarDao;
import com.pritavel.dev.dao.EcodePluginDao;
import com.pritavel.dev.dao.FolderTypeDao;
import com.pritavel.dev.dao.ResourceDao;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.CompatibleService;
import com.pritavel.dev.service.impl.EcodeService;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.DateUtil;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.FileUtils;
import com.pritavel.dev.util.ZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

import weaver.conn.RecordSetTrans;
import weaver.file.FileType;
import weaver.general.BaseBean;
import weaver.hrm.User;
import weaver.security.util.SecurityMethodUtil;

/**
 * Has no fields; every method creates its own DAO and service objects, so nothing is carried
 * between calls.
 */
public class PluginManager {

	/**
	 * Imports every entry of the CLOUDSTORE_IMPORT directory. A missing directory is created and
	 * the scan ends there, since a new directory has nothing in it; exceptions are printed rather
	 * than thrown.
	 */
	public void scanEcode() {
		try {
			String rootPath = EcodeUtil.getRootPath();
			String zipPath = rootPath + PathConst.CLOUDSTORE_IMPORT;
			File file = new File(zipPath);
			if (!file.exists()) {
				file.mkdirs();
				return;
			}
			File[] zips = file.listFiles();
			if (zips != null && zips.length > 0) {
				for (File zip : zips) {
					// Subdirectories are passed in too, but the seven-argument overload returns
					// null for them through its isDirectory guard.
					this.autoImport(zip);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs as User(1) with no target type, no auto release, keepAppId true and clone false; the
	 * returned app id is dropped.
	 */
	public void autoImport(File zip) {
		this.autoImport(zip, new User(1), null, false, true, false);
	}

	public String autoImport(File zip, User user, String targetId, boolean autoRelease, boolean keepAppId, boolean clone) {
		// Same import with null extra params.
		return this.autoImport(zip, user, targetId, autoRelease, keepAppId, clone, null);
	}

	public String autoImport(File zip, User user, String targetId, boolean autoRelease, boolean keepAppId, boolean clone, JSONObject params) {
		// Returns the id of the app from the last "folder" node handled, or null when the file is
		// unusable, the copy fails, validation fails or the manifest is empty.
		if (zip == null || !zip.exists() || zip.isDirectory()) {
			return null;
		}
		String appId = null;
		FolderTypeDao typeDao = new FolderTypeDao();
		CompatibleService compatibleService = new CompatibleService();
		BaseBean log = new BaseBean();
		try {
			String rootPath = EcodeUtil.getRootPath();
			final String importedPath = rootPath + PathConst.CLOUDSTORE_IMPORTED;
			File tmp = new File(importedPath);
			if (!tmp.exists()) {
				tmp.mkdirs();
			}
			String name = zip.getName();
			String path = zip.getPath();
			try {
				String toPath = importedPath + name;
				File to = new File(toPath);
				// The archive is copied into the imported directory before anything else; if the
				// copy fails the method returns null and the source file stays where it was.
				FileUtils.touch(to);
				FileUtils.copy(zip, to);
				path = toPath;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			try {
				// The source is deleted before validation, so a rejected file still leaves the
				// scanned directory while its copy stays under the imported path; a failed delete
				// is ignored, which leaves the file for a later scan.
				FileUtils.forceDelete(zip);
			} catch (Exception e) {
			}
			List<String> allowTypes = new ArrayList<String>();
			allowTypes.add(".zip");
			// The path check runs on the copied path, and the extension check runs on the original
			// name against allowTypes, which here holds only ".zip".
			if (!SecurityMethodUtil.isValidPath(path) || !FileType.validateFileExt(name, allowTypes)) {
				log.writeLog("Ecode Plugin Error!");
				log.writeLog("path = " + path);
				log.writeLog("name = " + name);
				return null;
			}
			// 临时文件路径
			String targetPath = rootPath + PathConst.UPLOAD_TMPFILE;
			// unzip returns the extraction root; a separator is added so later joins work, e.g.
			// ".../tmp/abc" becomes ".../tmp/abc/" and the manifest is ".../tmp/abc/ecode.json".
			String root = ZipUtil.unzip(path, targetPath);
			if (!root.endsWith(File.separator)) {
				root = root + File.separator;
			}
			String ecodePath = root + "ecode.json";
			File ecodeFile = new File(ecodePath);
			if (!ecodeFile.exists()) {
				// appId is still null here, so a missing manifest also yields null.
				return appId;
			}
			List<TreeType> typeList = CompatibleService.getEcode(ecodeFile);
			if (typeList == null || typeList.size() == 0) {
				return null;
			}
			for (int i = 0; i < typeList.size(); i++) {
				// Each node has its own try, so one failing node is printed and the remaining
				// nodes are still imported.
				try {
					TreeType tree = typeList.get(i);
					String typeId = tree.getId();
					// Records the archive's id before a folder node may have it replaced by a
					// fresh uuid below.
					tree.setInitialAppId(typeId);
					String typeName = tree.getName();
					typeName = CodeEditUtil.exportRegex(typeName);
					String parentId = tree.getParentId();
					String treeType = tree.getTreeType();
					boolean keepAppIdFlag = tree.isKeepAppIdFlag();
					// The parameter itself is overwritten, so once any node sets the flag,
					// keepAppId stays true for that node and every later node of this call.
					if (keepAppIdFlag) {
						keepAppId = true;
					}
					if ("folder".equalsIgnoreCase(treeType)) { // 将app导入到指定的分组
						// With a kept id and clone, the existing app of that id is first copied
						// into its folder type and physically deleted, so importFolder can write
						// the incoming app under the same id.
						if (keepAppId) {
							appId = tree.getId();
							if (clone) {
								this.copyAndDeleteFolder(appId, user.getUID());
							}
						} else {
							appId = EcodeUtil.uuid();
							tree.setId(appId);
						}
						// targetId is used as the parent only if that type exists; otherwise the
						// node keeps the parent from the archive.
						if (StringUtils.isNotBlank(targetId)) {
							if (typeDao.typeExist(targetId)) {
								tree.setParentId(targetId);
							}
						}
						compatibleService.importFolder(tree, user, root, autoRelease, params);
					} else {// 导入分类及其子节点
						List<TreeType> children = tree.getChildren();
						FolderType type = new FolderType();
						type.setId(typeId);
						type.setName(typeName);
						type.setParentId(parentId);
						typeDao.insertType(type);
						compatibleService.importTypeList(children, root, autoRelease, params);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return appId;
	}
	
	/**
	 * 导入工程
	 * @param clone 是否保留原工程id并备份原有工程
	 */
	public String importProject(File zip, int userId, String targetId, boolean clone) {
		// Imports only nodes whose tree type is "type" and skips all others. Returns the id of the
		// type row written for the last such node, or null on the same early exits as autoImport.
		if (zip == null || !zip.exists() || zip.isDirectory()) {
			return null;
		}
		String realTypeId = null;
		FolderTypeDao typeDao = new FolderTypeDao();
		CompatibleService compatibleService = new CompatibleService();
		BaseBean log = new BaseBean();
		try {
			String rootPath = EcodeUtil.getRootPath();
			final String importedPath = rootPath + PathConst.CLOUDSTORE_IMPORTED;
			File tmp = new File(importedPath);
			if (!tmp.exists()) {
				tmp.mkdirs();
			}
			String name = zip.getName();
			String path = zip.getPath();
			try {
				String toPath = importedPath + name;
				File to = new File(toPath);
				FileUtils.touch(to);
				FileUtils.copy(zip, to);
				path = toPath;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			try {
				FileUtils.forceDelete(zip);
			} catch (Exception e) {
			}
			List<String> allowTypes = new ArrayList<String>();
			allowTypes.add(".zip");
			if (!SecurityMethodUtil.isValidPath(path) || !FileType.validateFileExt(name, allowTypes)) {
				log.writeLog("Ecode Plugin Error!");
				log.writeLog("path = " + path);
				log.writeLog("name = " + name);
				return null;
			}
			// 临时文件路径
			String targetPath = rootPath + PathConst.UPLOAD_TMPFILE;
			String root = ZipUtil.unzip(path, targetPath);
			if (!root.endsWith(File.separator)) {
				root = root + File.separator;
			}
			String ecodePath = root + "ecode.json";
			File ecodeFile = new File(ecodePath);
			if (!ecodeFile.exists()) {
				return realTypeId;
			}
			List<TreeType> typeList = CompatibleService.getEcode(ecodeFile);
			if (typeList == null || typeList.size() == 0) {
				return null;
			}
			for (int i = 0; i < typeList.size(); i++) {
				try {
					TreeType tree = typeList.get(i);
					String typeId = tree.getId();
					tree.setInitialAppId(typeId);
					String typeName = tree.getName();
					typeName = CodeEditUtil.exportRegex(typeName);
					String parentId = tree.getParentId();
					// A blank parent is stored as "root".
					if(StringUtils.isBlank(parentId)){
						parentId = "root";
					}
					String treeType = tree.getTreeType();
					if ("type".equalsIgnoreCase(treeType)) {// 导入工程
						List<TreeType> children = tree.getChildren();
						FolderType type = new FolderType();
						type.setId(typeId);
						type.setName(typeName);
						type.setCreater(userId);
						type.setBusinessId(typeId);
						type.setParentId(parentId);
						type.setBusinessType("type");
						// targetId overrides the parent only if that type exists; otherwise the
						// parent from the archive, or "root", is kept.
						if (StringUtils.isNotBlank(targetId)) {
							if (typeDao.typeExist(targetId)) {
								type.setParentId(targetId);
							} else {
								type.setParentId(parentId);
							}
						} else {
							type.setParentId(parentId);
						}
						// With clone, the current type row is first moved to a new uuid together
						// with its child types and apps, so the archive id can be inserted again
						// while the old content survives. Without clone, a fresh uuid is used. In
						// both cases businessId keeps the archive id.
						if(clone){
							realTypeId = typeId;
							this.backupTypeAndDelete(typeId);
							type.setId(realTypeId);
							type.setBusinessId(typeId);
							typeDao.insertType(type);
						}else{
							realTypeId = EcodeUtil.uuid();
							type.setId(realTypeId);
							type.setBusinessId(typeId);
							typeDao.insertType(type);
						}
						// The children are attached under realTypeId, which is the kept id or the
						// new uuid.
						compatibleService.importProject(children, userId, root, realTypeId, clone);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return realTypeId;
	}

	/**
	 * Passes each entry of the CLOUDSTORE_AUTORELEASE directory to the single-file overload; a
	 * missing directory is created and the scan stops, skipping the end log line.
	 */
	public void scanUpgradePackage() {
		BaseBean log = new BaseBean();
		log.writeLog("ecode\u81ea\u52a8\u5b89\u88c5\u8865\u4e01\u5305 start");
		try {
			String rootPath = EcodeUtil.getRootPath();
			String path = rootPath + PathConst.CLOUDSTORE_AUTORELEASE;
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
				return;
			}
			File[] list = file.listFiles();
			for (File f : list) {
				this.scanUpgradePackage(f);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		log.writeLog("ecode\u81ea\u52a8\u5b89\u88c5\u8865\u4e01\u5305 end");
	}

	public void scanUpgradePackage(File file) {
		// Handles one upgrade archive. The name must pass uuidCheck. A plugin record is built from
		// the name, path, file modification date and time, and server IP. pluginDao.check decides
		// whether the contents are imported, and checkAfter is called afterwards either way.
		if (file == null || file.isDirectory()) {
			return;
		}
		EcodePluginDao pluginDao = new EcodePluginDao();
		String modDate = DateUtil.getModDate(file);
		String modtime = DateUtil.getModTime(file);
		String names = file.getName();
		String paths = file.getPath();
		BaseBean log = new BaseBean();
		log.writeLog("ecode scanUpgradePackage file = " + names);
		if(!CodeEditUtil.uuidCheck(names)){
			return;
		}
		EcodePlugin plugin = new EcodePlugin();
		plugin.setName(names);
		plugin.setCategory(paths);
		plugin.setModifyDate(modDate);
		plugin.setModifyTime(modtime);
		plugin.setHost(EcodeUtil.serverIp());
		boolean flag = pluginDao.check(plugin);
		log.writeLog("ecode scanUpgradePackage check = " + flag);
		// 解压文件
		String from = file.getPath();
		String rootPath = EcodeUtil.getRootPath();
		String to = rootPath + PathConst.EXPORT_TMPFILE;
		String root = null;
		try {
			root = ZipUtil.unzip(from, to);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Goes on only if the extraction root lies under rootPath and contains EXPORT_TMPFILE.
		if (root == null || !root.contains(rootPath) || !root.contains(PathConst.EXPORT_TMPFILE)) {
			return;
		}
		File files = new File(root);
		CompatibleService compatible = new CompatibleService();
		FolderTypeDao typeDao = new FolderTypeDao();
		// The extraction directory's name is the key looked up in config.json, matching the per-id
		// entry that upgradePackage writes.
		String name = files.getName();
		String path = files.getPath();
		if (!path.endsWith(File.separator)) {
			path = path + File.separator;
		}
		File ecodeJson = new File(path + "ecode.json");
		File configJson = new File(path + "config.json");
		File pinyinFile = new File(path + "pinyin.json");
		File versionFile = new File(path + "version.json");
		// ecode.json and config.json are both required; pinyin.json is optional.
		if (!ecodeJson.exists() || !configJson.exists()) {
			return;
		}
		// The pinyin map, or an empty object, gets actionType "autoSetup" and is passed to
		// importTypeList as its params.
		JSONObject pinyinJson = null;
		try {
			if (pinyinFile.exists()) {
				pinyinJson = JSON.parseObject(FileUtils.readFileToString(pinyinFile));
				pinyinJson.put("actionType", "autoSetup");
			} else {
				pinyinJson = new JSONObject();
				pinyinJson.put("actionType", "autoSetup");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			List<TreeType> typeList = CompatibleService.getEcode(ecodeJson);
			if (typeList == null || typeList.size() == 0) {
				return;
			}
			String config = FileUtils.readFileToString(configJson);
			// The raw config text is stored on the plugin record before checkAfter runs.
			plugin.setDatekey(config);
			JSONObject json = JSON.parseObject(config);
			String params = json.getString(name);
			json = JSON.parseObject(params);
			// Auto release is on unless the id's entry says "n", e.g. {"id":{"autoRelease":"n"}}
			// gives false, and a missing key gives true.
			boolean autoRelease = !"n".equals(json.getString("autoRelease"));
			if (flag) {
				// Like autoImport's non-folder branch: each node becomes a type under its archive
				// id and its children are imported; a failing node is printed and skipped.
				for (int i = 0; i < typeList.size(); i++) {
					try {
						TreeType tree = typeList.get(i);
						String typeId = tree.getId();
						String typeName = tree.getName();
						String parentId = tree.getParentId();
						List<TreeType> children = tree.getChildren();
						FolderType type = new FolderType();
						type.setId(typeId);
						typeName = CodeEditUtil.exportRegex(typeName);
						type.setName(typeName);
						type.setParentId(parentId);
						typeDao.insertType(type);
						compatible.importTypeList(children, path, autoRelease, pinyinJson);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Runs whether or not the earlier check passed; the extracted directory is then
			// deleted, while the archive itself is left in place.
			flag = pluginDao.checkAfter(plugin);
			FileUtils.forceDelete(files);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 获取生成的补丁包的zip文件id
	 */
	public int upgradePackage(String params, boolean islocked, boolean keepAppIdFlag) throws Exception {
		// Same export with no typeId.
		return this.upgradePackage(params, islocked, keepAppIdFlag, null);
	}

	/**
	 * 获取生成的补丁包的zip文件id
	 */
	public int upgradePackage(String params, boolean islocked, boolean keepAppIdFlag, String typeId) throws Exception {
		// params is a JSON object keyed by folder id, and each value is copied into that folder's
		// config.json. Returns -1 for blank or empty input; otherwise the attachment id of the
		// final zip.
		if (StringUtils.isBlank(params)) {
			return -1;
		}
		CompatibleService compatible = new CompatibleService();
		CodeFolderDao folderDao = new CodeFolderDao();
		long timestamp = System.currentTimeMillis();
		String uuid = UUID.randomUUID().toString().replaceAll("-", "");
		String rootPath = EcodeUtil.getRootPath();
		String zipPath = rootPath + PathConst.EXPORT_TMPFILE;
		String upPath = "ecology" + File.separator + PathConst.CLOUDSTORE_AUTORELEASE;
		// A timestamp and a uuid without dashes are joined to name a work directory that does not
		// clash with other exports.
		String doPath = zipPath + timestamp + uuid;
		// Inside the package, files sit under "ecology" followed by the same
		// CLOUDSTORE_AUTORELEASE constant that scanUpgradePackage scans.
		String completePath = doPath + File.separator + upPath;
		try {
			JSONObject json = JSON.parseObject(params);
			if (json == null || json.isEmpty()) {
				return -1;
			}
			Set<String> keys = json.keySet();
			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				String id = it.next();
				// Keys not in uuid format and ids with no folder are skipped.
				if (!EcodeUtil.uuidFormat(id)) {
					continue;
				}
				boolean coverConfig = EcodeUtil.coverConfig.contains(id);
				Object obj = json.get(id);
				Folder folder = folderDao.getFolder(id);
				if (folder == null) {
					continue;
				}
				// checkGrand returning true throws, which ends the key loop. The outer catch
				// prints the error, and the ids already written are still zipped and attached.
				boolean res = folderDao.checkGrand(id);
				if (res) {
					throw new EcodeException(ExceptionEnum.APP_EXPORT_FORBIDDEN);
				}
				String tmpPath = completePath + id + File.separator;
				String ecodeJson = tmpPath + "ecode.json";
				String configJson = tmpPath + "config.json";
				String pinyinJson = tmpPath + "pinyin.json";
				String code = tmpPath + id;
				// Filled by createCompleteTree with converted-name to original-name pairs and
				// written as pinyin.json.
				JSONObject pinyin = new JSONObject();
				try {
					// 先创建完整的目录树
					this.createCompleteTree(code, id, pinyin);
					// 生成ecode文件
					File ecode = new File(ecodeJson);
					List<TreeType> typeList = compatible.ecodeList(id, true, islocked, coverConfig, keepAppIdFlag, typeId);
					// 合并类型树
					typeList = compatible.mergeTreeList(typeList);
					CompatibleService.writeEcode(ecode, typeList);
					JSONObject jo = new JSONObject();
					// Each config.json holds only its own id's entry, so the importer can read it
					// by directory name.
					jo.put(id, obj);
					File config = new File(configJson);
					FileUtils.touch(config);
					FileUtils.writeStringToFile(config, jo.toJSONString(), false);
					File pyFile = new File(pinyinJson);
					FileUtils.touch(pyFile);
					FileUtils.writeStringToFile(pyFile, pinyin.toJSONString(), false);
					// 将目录打包
					String sourcePath = completePath + id;
					String targetPath = completePath + id;
					File source = new File(sourcePath);
					File target = new File(targetPath + ".zip");
					// Each id's directory is zipped as <id>.zip next to it and then removed, so
					// the outer package holds one zip per app.
					ZipUtil.zipFiles(target, "", source);
					// 删除源目录(保留zip文件)
					FileUtils.forceDelete(source);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The whole work directory is zipped, stored as an attachment, and the local zip is
		// deleted; only the attachment id remains.
		File from = new File(doPath);
		File to = new File(doPath + ".zip");
		// 将目录打包
		ZipUtil.zipFiles(to, "", from);
		// 删除源目录(保留zip文件)
		FileUtils.forceDelete(from);
		int attachId = EcodeUtil.newAttachment(to);
		// 删除
		FileUtils.forceDelete(to);
		return attachId;
	}

	public String upgradePackage(String folderIds, Map<String, Object> params) throws Exception {
		// Ids are split on commas and trimmed. Returns a URL to a zip that stays in
		// cloudstore/system/tmpFile; only the work directory is deleted.
		String[] fids = folderIds.split(",");
		if (fids == null || fids.length == 0) {
			return null;
		}
		CompatibleService compatible = new CompatibleService();
		EcodeService ecodeService = new EcodeService();
		CodeEditDao editDao = new CodeEditDao();
		CodeFolderDao folderDao = new CodeFolderDao();
		FolderTypeDao typeDao = new FolderTypeDao();
		// 原始文件路径
		String rootPath = EcodeUtil.getRootPath();
		String uuid = UUID.randomUUID().toString().replaceAll("-", "");
		String zipPath = rootPath + "cloudstore" + File.separator + "system" + File.separator + "tmpFile" + File.separator;
		String upPath = "ecology" + File.separator + "cloudstore" + File.separator + "autorelease" + File.separator;
		String doPath = zipPath + uuid;
		String completePath = doPath + File.separator + upPath;
		for (int i = 0; i < fids.length; i++) {
			String id = fids[i].trim();
			Folder folder = folderDao.getFolder(id);
			if (folder != null) {
				String tmpPath = completePath + id + File.separator;
				String ecodeJson = tmpPath + "ecode.json";
				String configJson = tmpPath + "config.json";
				String code = tmpPath + id;
				try {
					// 先创建完整的目录树
					ecodeService.createCompleteTree(code, id);
					// 生成ecode文件
					File ecode = new File(ecodeJson);
					List<TreeType> typeList = compatible.ecodeList(id, false);
					// 合并类型树
					typeList = compatible.mergeTreeList(typeList);
					CompatibleService.writeEcode(ecode, typeList);
					JSONObject jo = new JSONObject();
					// config.json maps the id to the whole params map.
					jo.put(id, params);
					File config = new File(configJson);
					FileUtils.touch(config);
					FileUtils.writeStringToFile(config, jo.toJSONString(), false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		File from = new File(doPath);
		File to = new File(doPath + ".zip");
		// 将目录打包
		ZipUtil.zipFiles(to, "", from);
		// 删除源目录(保留zip文件)
		try {
			FileUtils.forceDelete(from);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The URL mirrors the zipPath layout under rootPath, e.g. a uuid "abc" gives
		// "/cloudstore/system/tmpFile/abc.zip".
		String url = "/cloudstore/system/tmpFile/" + uuid + ".zip";
		return url;
	}

	/**
	 * 完整遍历方式导出目录树
	 */
	public void createCompleteTree(String path, String folderId, JSONObject pinyin) throws Exception {
		// Writes one folder's files, resources and jars into path, then recurses into its
		// subfolders. The one pinyin map is shared by the whole tree, so an identical converted
		// name in two folders keeps only the later original name.
		if (StringUtils.isBlank(folderId)) {
			return;
		}
		if (!path.endsWith(File.separator)) {
			path = path + File.separator;
		}
		File treeFile = new File(path);
		if (!treeFile.exists()) {
			treeFile.mkdirs();
		}
		CodeEditDao editDao = new CodeEditDao();
		ResourceDao resourceDao = new ResourceDao();
		EcodeJarDao jarDao = new EcodeJarDao();
		List<Folder> folderList = editDao.folderOfFolder(folderId);
		List<CodeSegment> fileList = editDao.fileOfFolder(folderId);
		List<EcodeResource> resourceList = resourceDao.list(folderId);
		List<EcodeJar> ecodeJarList = jarDao.jarList(folderId);
		// Config files are skipped. Each other file writes its source and compiled content side by
		// side, e.g. "a.js" in state pre-state gives "compiled_prestate_a.js", and otherwise
		// "compiled_a.js".
		if (fileList.size() > 0) {
			for (int i = 0; i < fileList.size(); i++) {
				CodeSegment code = fileList.get(i);
				String name = code.getName();
				String compiledName = "compiled_" + name;
				String attribute = code.getAttribute();
				if ("config".equals(attribute)) { // 屏蔽config
					continue;
				}
				int attId = code.getAttachmentId();
				int compiledId = code.getCompiledId();
				String state = code.getState();
				String content = EcodeUtil.getAttachContent(attId);
				String compiledContent = EcodeUtil.getAttachContent(compiledId);
				if ("pre-state".equals(state)) {
					compiledName = "compiled_prestate_" + name;
				}
				String tmpName = compiledName;
				// 将文件名转成拼音
				compiledName = CodeEditUtil.chinese2pinyin(compiledName);
				pinyin.put(compiledName, tmpName);
				String originName = name;
				name = CodeEditUtil.chinese2pinyin(name);
				pinyin.put(name, originName);
				File temp = CodeEditUtil.createFile(path, name);
				File tempCom = CodeEditUtil.createFile(path, compiledName);
				FileUtils.writeStringToFile(temp, content, false);
				FileUtils.writeStringToFile(tempCom, compiledContent, false);
			}
		}
		if (resourceList.size() > 0) {
			for (EcodeResource res : resourceList) {
				String name = res.getName();
				// A resource is copied from the file path in its category when that file exists;
				// otherwise it is written from its attachment.
				name = CodeEditUtil.exportResName(name);
				String originName = name;
				name = CodeEditUtil.chinese2pinyin(name);
				pinyin.put(name, originName);
				String category = res.getCategory();
				File from = new File(category);
				if (from.exists()) {
					FileUtils.copy(from, new File(path + name));
				} else {
					FileUtils.touch(res.getAttachId(), new File(path + name));
				}
			}
		}
		if (ecodeJarList.size() > 0) {
			for (EcodeJar ecodeJar : ecodeJarList) {
				String name = ecodeJar.getName();
				name = CodeEditUtil.exportJarName(name);
				String originName = name;
				name = CodeEditUtil.chinese2pinyin(name);
				pinyin.put(name, originName);
				// Jars are always written from their attachment.
				FileUtils.touch(ecodeJar.getAttachId(), new File(path + name));
			}
		}
		if (folderList.size() > 0) {
			for (int i = 0; i < folderList.size(); i++) {
				Folder temp = folderList.get(i);
				String id = temp.getId();
				String name = temp.getName();
				String attribute = temp.getAttribute();
				// Config subfolders are skipped together with everything under them.
				if ("config".equals(attribute)) { // 屏蔽config
					continue;
				}
				// Resource and jar folder names go through the same export name rules as their
				// files.
				if ("resource".equals(attribute)) {
					name = CodeEditUtil.exportResName(name);
				}
				if ("jar".equals(attribute)) {
					name = CodeEditUtil.exportJarName(name);
				}
				String originName = name;
				name = CodeEditUtil.chinese2pinyin(name);
				pinyin.put(name, originName);
				String category = path + name;
				File fo = new File(category);
				if (!fo.exists()) {
					fo.mkdirs();
				}
				// The subfolder directory becomes the path for the recursive call.
				this.createCompleteTree(category, id, pinyin);
			}
		}
	}
	
	/**
	 * Copies the app into its own folder type, then physically deletes the original. Errors are
	 * only printed, so the caller's import goes on.
	 */
	private void copyAndDeleteFolder(String appId, int userId){
		try{
			CodeFolderDao folderDao = new CodeFolderDao();
			CodeSegmentDao segmentDao = new CodeSegmentDao();
			CodeEditDao editDao = new CodeEditDao();
			Folder origin = folderDao.getFolder(appId);
			if(origin != null){
				segmentDao.copyFolder2Type(appId, origin.getFolderType(), "n", userId);
				editDao.physicalDeleteFolder(appId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * In one transaction, copies the type row to a new uuid with the current time as modify date
	 * and deleted 0. It then points child types and apps at the copy and deletes the original row.
	 * Any failure rolls back and rethrows; if no row matches, the commit changes nothing.
	 */
	private void backupTypeAndDelete(String typeId) throws Exception{
		if(StringUtils.isBlank(typeId)){
			return;
		}
		RecordSetTrans rs = new RecordSetTrans();
		rs.setAutoCommit(false);
		String date = DateUtil.getNowDate();
		String time = DateUtil.getNowTime();
		try{
			String targetId = EcodeUtil.uuid();
			String sql = "select * from cloudstore_foldertype where id = ?";
			rs.executeQuery(sql, new Object[]{typeId});
			if(rs.next()){
				String name = rs.getString("name");
				String status = rs.getString("status");
				String createDate = rs.getString("createdate");
				String createTime = rs.getString("createtime");
				String parentId = rs.getString("parentid");
				String businessId = rs.getString("businessid");
				String businessType = rs.getString("businesstype");
				String allowRelease = rs.getString("allowrelease");
				String caseVersion = rs.getString("caseversion");
				String cloudsharing = rs.getString("cloudsharing");
				String officialPlugin = rs.getString("officialplugin");
				int shownum = rs.getInt("shownum");
				int flownum = rs.getInt("flownum");
				int creater = rs.getInt("creater");
				
				String insert = "insert into cloudstore_foldertype (id,name,shownum,flownum,creater,deleted,status,createdate,createtime,modifydate,modifytime,parentid,businessid,businesstype,officialplugin,allowrelease,caseversion) values (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?)";
				rs.executeUpdate(insert, new Object[]{targetId, name, shownum, flownum, creater, 0, status, createDate, createTime, date, time, parentId, businessId, businessType, officialPlugin, allowRelease, caseVersion});
				
				// Repointing happens before the delete so that no child type or app is left
				// referring to the removed id.
				String updateType = "update cloudstore_foldertype set parentid = ? where parentid = ?";
				rs.executeUpdate(updateType, new Object[]{targetId, typeId});
				String updateApp = "update cloudstore_codefolder set foldertype = ? where foldertype = ?";
				rs.executeUpdate(updateApp, new Object[]{targetId, typeId});
				
				String delete = "delete from cloudstore_foldertype where id = ?";
				rs.executeUpdate(delete, new Object[]{typeId});
				
			}
			rs.commit();
		} catch (Exception e) {
			rs.rollback();
			throw e;
		}
		
	}
	
}
