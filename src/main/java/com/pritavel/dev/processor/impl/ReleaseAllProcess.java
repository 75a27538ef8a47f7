package com.pritavel.dev.processor.impl;

import com.pritavel.dev.dao.AuthDao;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.processor.ReleaseProcessor;

/**
 * 
 * @function 全量发布：重新发布所有已发布的应用
 */
public class ReleaseAllProcess implements ReleaseProcessor {

	@Override
	public void releaseAll() {
		// Each app is released on its own, so one failure does not stop the rest. The system
		// administrator (1) stands as the releasing user. Apps not allowed to be released (their
		// group's allowRelease off, or a licensed app without authorization) are skipped.
		CodeFolderDao folderDao = new CodeFolderDao();
		for (String id : folderDao.releasedIds()) {
			try {
				if (!folderDao.allowRelease(id) || (folderDao.isGrand(id) && !new AuthDao().allowRelease(id))) {
					continue;
				}
				folderDao.release(id, null, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
