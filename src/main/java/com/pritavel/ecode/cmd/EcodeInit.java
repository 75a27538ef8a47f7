/*
 * Prepares data the editor expects: init adds the default application category under root when its
 * id is missing, and initAppId writes the root application id, as CodeFolderDao.getRootFolder
 * resolves it, into each undeleted folder row whose app_id is null or empty.
 */
package com.pritavel.ecode.cmd;

import com.pritavel.dev.bean.FolderType;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.dao.FolderTypeDao;

import weaver.conn.RecordSet;

/**
 * 初始化数据
 */
public class EcodeInit {

    /**
     * 默认分类：未指定分类的应用归入该分类
     */
    private static final String DEFAULT_TYPE = "f7dc85d3db774409b45d82b4f91668c6";

    /**
     * 创建默认分类（不存在时）
     */
    public void init() throws Exception {
        FolderTypeDao typeDao = new FolderTypeDao();
        if (!typeDao.typeExist(DEFAULT_TYPE)) {
            FolderType type = new FolderType();
            type.setId(DEFAULT_TYPE);
            type.setName("默认分类");
            type.setParentId("root");
            type.setCreater(1);
            typeDao.insertType(type);
        }
    }

    /**
     * 为未记录 app_id 的目录补上所属应用id
     */
    public void initAppId() {
        CodeFolderDao folderDao = new CodeFolderDao();
        RecordSet rs = new RecordSet();
        rs.executeQuery("select id from cloudstore_codefolder where deleted = ? and (app_id is null or app_id = ?)", 0, "");
        while (rs.next()) {
            String id = rs.getString("id");
            String appId = folderDao.getRootFolder(id);
            // A folder whose root cannot be resolved is left as it is and is selected again by the
            // next run.
            if (appId != null) {
                // The update repeats the missing-app_id test, so a row filled in since the query
                // ran is not overwritten.
                new RecordSet().executeUpdate("update cloudstore_codefolder set app_id = ? where (app_id is null or app_id = ?) and id = ?",
                        appId, "", id);
            }
        }
    }
}
