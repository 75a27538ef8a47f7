package com.pritavel.dev.processor.impl;

import com.pritavel.dev.dao.AuthDao;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.processor.ReleaseProcessor;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.ecode.cmd.ReleaseManager;

import weaver.hrm.User;

/**
 * 
 * @function 全量发布：重新发布所有已发布的应用
 */
public class ReleaseAllProcess implements ReleaseProcessor {

	@Override
	public void releaseAll() {
		// Each app is released on its own, so one failure does not stop the rest. The system
		// administrator (1) stands as the releasing user. Apps not allowed to be released (their
		// group's allowRelease off, or a licensed app without authorization) are skipped. The init
		// files are rebuilt once at the end.
		for (String id : new CodeFolderDao().releasedIds()) {
			try {
				release(id, 1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			ReleaseManager.release(new User(1));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases the app id (CodeFolderDao.release) when it may be released, and answers null; else
	 * answers why not (RELEASE_FORBIDDEN: its allowRelease is off; AUTH_NOT_EXIST: a licensed app
	 * without authorization) and releases nothing.
	 */
	public static ExceptionEnum release(String id, int userId) throws Exception {
		CodeFolderDao folderDao = new CodeFolderDao();
		if (!folderDao.allowRelease(id)) {
			return ExceptionEnum.RELEASE_FORBIDDEN;
		}
		if (folderDao.isGrand(id) && !new AuthDao().allowRelease(id)) {
			return ExceptionEnum.AUTH_NOT_EXIST;
		}
		folderDao.release(id, null, userId);
		return null;
	}
}
