package com.pritavel.dev.dao;

import com.pritavel.dev.service.TableDao;

/**
 * 
 * @function 旧版附件备份的数据访问
 */
public class DaoFactory {

	private static final DaoFactory INSTANCE = new DaoFactory();

	public static DaoFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * The backup SQL is plain and runs on every database type, so one implementation serves all.
	 */
	public TableDao getDao() {
		return new EcodeFileDao();
	}
}
