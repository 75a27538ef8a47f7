/*
 * Runs full releases through ReleaseAllProcess and removes directories of apps that are no longer
 * released; generate simply performs a full release.
 */
package com.pritavel.dev.service.impl;

import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.processor.ReleaseProcessor;
import com.pritavel.dev.processor.impl.ReleaseAllProcess;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.FileUtils;

import java.io.File;
import java.util.List;

public class SyncService {
	
	public void generate(){
		releaseAll();
	}
	
	/**
	 * 全量发布
	 */
	public void releaseAll(){
		ReleaseProcessor processor = new ReleaseAllProcess();
		processor.releaseAll();
	}
	
	public void releaseTotal(){
		
	}
	/**
	 * 清除冗余文件（删除未发布应用的目录）
	 */
	public void deleteFile(){
		try{
			String rootPath = EcodeUtil.getRootPath();
			String path = rootPath + PathConst.DEFAULT_CATEGORY;
			
			File file = new File(path);
			CodeFolderDao folderDao = new CodeFolderDao();
			List<String> idList = folderDao.releasedIds();
			File[] files = file.listFiles();
			// Each entry under the default category whose name is not a released id is deleted; a
			// failure on one entry is printed and the loop moves on, and if the directory cannot
			// be listed the outer handler prints the error.
			for(File f : files){
				try{
					String uid = f.getName();
					if(!idList.contains(uid)){
						FileUtils.forceDelete(f);
					}
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
