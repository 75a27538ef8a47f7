/*
 * Prepares a per-upload working area on disk and copies referenced static resources into it,
 * rewriting their paths. The constructor runs initMustEnvironment, which empties or creates the
 * temp directory, picks the package id and builds temp/<uuid>/datas/staticResource/<uuid>; every
 * later call relies on those fields. Both staticResourceHandler overloads split comma-separated
 * paths and call copyStaticResource for each item, which checks source and target with isInsideDir
 * before copying. createFile then writes the package content into the datas directory, and
 * getUploadStatus reports the id and the temp path.
 */
package com.module.portal.element.util;

import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.dao.EcodeModuleDao;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import weaver.general.GCONST;

public class UploadEnvironment {

	// 整包唯一标识：应用场景ID
	public String uuid;
	
	// 文件切换目录
	public File toggleDirFile;
	
	// 文件上传临时目录
	public File tempDirFile;
	
	// 临时目录中应用的数据目录
	public File tempDirAppDirDatasDirFile;
	
	// 静态资源文件目录
	public File staticResourceDirFile;
	
	// 整包唯一标识：静态资源目录名
	public String staticResourceUuid;

	// udConfig 环境对象
	public UdConfigEnvironment udConfigEnv = new UdConfigEnvironment();
	
	/**
	 * 初始化必须的运行环境
	 * @param id
	 * 		moduleID
	 * @param type
	 * 		模块类型
	 */
	public void initMustEnvironment(String id, String type){
		// 切换目录初始化
		toggleDirFile = new File(GCONST.getRootPath() + udConfigEnv.path.substring(1));
		
		// 临时目录初始化
		tempDirFile = new File(GCONST.getRootPath(), udConfigEnv.tempPath.substring(1));
		// An existing temp directory is passed to ZipUtils.empty; a missing one is created
		// together with its parents.
		if(tempDirFile.exists())
			ZipUtils.empty(tempDirFile);
		else
			tempDirFile.mkdirs();
		
		// 场景ID初始化
		EcodeModuleDao moduleDao = new EcodeModuleDao();
		String appId = moduleDao.getAppId(id, type);

		// A null or blank app id from the DAO falls back to a random UUID with the dashes removed,
		// which gives 32 hex characters. The chosen value names both the package folder and the
		// static resource folder.
		if(appId == null || "".equals(appId))
			uuid = UUID.randomUUID().toString().replaceAll("-", "");
		else 
			uuid = appId; 
			
			
		// 上述已经为上传的整包文件夹路径，文件夹名使用整包的uuid
		// 临时目录下的应用数据目录
		tempDirAppDirDatasDirFile = new File(tempDirFile,  uuid + "/datas/");
		tempDirAppDirDatasDirFile.mkdirs();
		
		// 静态资源uuid
		staticResourceUuid = uuid;
		
		// Copied resources go under datas/staticResource/<uuid>. copyStaticResource uses this
		// directory as its containment base and puts this uuid into the path it returns.
		staticResourceDirFile = new File(tempDirAppDirDatasDirFile,  "staticResource/" + staticResourceUuid);
		staticResourceDirFile.mkdirs();
	}
	
	
	/**
	 * 静态资源处理
	 * @param sourceJSON
	 * 		源JSON
	 * @param key
	 * 		静态资源所在对象属性名
	 */
	public void staticResourceHandler(JSONObject sourceJSON, String key){
		if(sourceJSON == null)
			return;
		
		String path = sourceJSON.getString(key);
		
		if(path == null || "".equals(path))
			return;
		
		// Any exception from a copy, including a failed containment check, skips the put below, so
		// the key keeps its original value.
		try{
			// 最终使用的路径
			String newPath = "";
				
			// 判断是否为集合路径
			if(path.contains(",")){
				// newPath starts as the whole string, and each item is replaced in place by its
				// copied path, so commas and order are kept. For example, "/a.png,/b.png" becomes
				// "<new a>,<new b>".
				newPath = path;
				String[] pathItems = path.split(",");
				String newPathItem;
				for (String pathItem: pathItems) {
					newPathItem = copyStaticResource(pathItem);
					newPath = newPath.replace(pathItem, newPathItem);
				}
			}
			else 
				newPath = copyStaticResource(path);
				
			// 更换布局中所使用到的静态资源的路径为上传后把克隆后的资源路径
			sourceJSON.put(key, newPath);
		}catch(Exception e){
		}
	}
	
	
	/**
	 * 静态资源处理
	 * @param path
	 * 		静态资源路径，多个以逗号分隔
	 */
	public Map<String, Object> staticResourceHandler(String path){
		Map<String, Object> result = new HashMap<String, Object>();
		boolean status = false;
		
		// 最终使用的路径
		String newPath = "";
		if(path != null && !"".equals(path)){
			try{
				// 判断是否为集合路径
				if(path.contains(",")){
					newPath = path;
					String[] pathItems = path.split(",");
					String newPathItem;
					for (String pathItem: pathItems) {
						newPathItem = copyStaticResource(pathItem);
						newPath = newPath.replace(pathItem, newPathItem);
					}
				}
				else 
					newPath = copyStaticResource(path);
				
				// status becomes true only after every item has been copied without an exception.
				// After a failure, newPath may still hold a partly rewritten string.
				status = true;
			}catch(Exception e){
			}
		}
		result.put("status", status);
		result.put("newPath", newPath);
		return result;
	}
	
	
	public String copyStaticResource(String path){
		// The first character of path is dropped and the rest is resolved under the web root. The
		// canonical containment check rejects a path such as "/../x" that escapes the root.
		File sourceFile = new File(GCONST.getRootPath(), path.substring(1));
		if(!isInsideDir(new File(GCONST.getRootPath()), sourceFile))
			throw new IllegalArgumentException("Invalid static resource path: " + path);
		
		// Example: "/page/resource/userfile/img/a.png" has the name "a.png", so staticResourcePath
		// is "/img/" and the method returns udConfigEnv.path + "/" + staticResourceUuid +
		// "/img/a.png".
		String staticResourcePath = path.replace("/page/resource/userfile", "").replace(sourceFile.getName(), "");
		
		File staticResourceDirFile = new File(this.staticResourceDirFile, staticResourcePath);
		// A second check keeps the target file inside this upload's static resource directory.
		if(!isInsideDir(this.staticResourceDirFile, new File(staticResourceDirFile, sourceFile.getName())))
			throw new IllegalArgumentException("Invalid static resource path: " + path);
		
		if(!staticResourceDirFile.exists())
			staticResourceDirFile.mkdirs();
		
		File toggleFile = new File(staticResourceDirFile, sourceFile.getName());

		// 拷贝切换资源文件
		ZipUtils.copyFile(sourceFile, toggleFile);

		// 返回切换资源使用路径
		return udConfigEnv.path + "/" + staticResourceUuid + staticResourcePath  + toggleFile.getName();
	}
	
	
	private static boolean isInsideDir(File baseDir, File file){
		try{
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Appending a separator stops a sibling such as "/webroot2" from matching the base
			// "/webroot". An IOException while resolving either path counts as outside.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		}catch(IOException e){
			return false;
		}
	}
	
	
	/**
	 * 生成上传文件
	 */
	public boolean createFile(String content){
		boolean isSuccess = false;
		try {
			// The file takes its name from udConfigEnv.uploadFileName inside the datas directory.
			// close runs in finally even if write throws, and any IOException makes the method
			// return false.
			File file = new File(tempDirAppDirDatasDirFile, udConfigEnv.uploadFileName);
			FileWriter fw = new FileWriter(file);
			try {
				fw.write(content);
				// 刷新缓冲区
				fw.flush();
			} finally {
				fw.close();
			}
			isSuccess = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isSuccess;
	}
	
	
	/**
	 * 获取上传状态
	 */
	public Map<String, Object> getUploadStatus(){
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("appId", uuid);
		// Reports the package id and the absolute temp directory that initMustEnvironment
		// prepared.
		result.put("filePath", tempDirFile.getAbsolutePath());
		return result;
	}
	
	
	/**
	 * 环境类初始化
	 */
	public UploadEnvironment(String id, String type){
		initMustEnvironment(id, type);
	}


	/**
	 * @return the udConfigEnv
	 */
	public UdConfigEnvironment getUdConfigEnv() {
		return udConfigEnv;
	}


	/**
	 * @param udConfigEnv the udConfigEnv to set
	 */
	public void setUdConfigEnv(UdConfigEnvironment udConfigEnv) {
		this.udConfigEnv = udConfigEnv;
	}
}
