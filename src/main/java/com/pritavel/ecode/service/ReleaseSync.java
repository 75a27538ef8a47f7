package com.pritavel.ecode.service;

import com.pritavel.dev.entry.EcodeManager;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.ecode.bean.SyncCode;

/**
 * 集群同步：记录本节点发布的文件，供其它节点按附件重新生成
 */
public class ReleaseSync {

    /**
     * 集群环境下记录文件（cloudstore_ecode：type releaseSync，datakey 文件路径，datavalue 附件id，status 本节点 MAC），
     * 并将所有节点置为未同步
     */
    public static void set(SyncCode code) {
        if (code == null || !EcodeUtil.isCluster()) {
            return;
        }
        EcodeManager.setValueByStatus("releaseSync", code.getPath(), String.valueOf(code.getAttachmentId()), code.getMacAddress());
        EcodeManager.updateSync();
    }
}
