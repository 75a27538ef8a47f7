/*
 * A contract for the per-server backup: write a whole record, write one attachment's content, or
 * read the stored JSON.
 */
package com.pritavel.dev.service;

import com.pritavel.dev.bean.EcodeFile;

/**
 * 
 * @function 旧版附件备份：每台服务器（MAC地址）一份 附件id -> 内容 的JSON
 */
public interface TableDao {

	void updateEcodeFile(EcodeFile file);

	void updateEcodeFile(int attachId, String content);

	String selectDataValue();
}
