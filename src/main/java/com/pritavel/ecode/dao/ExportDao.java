/*
 * Exports applications to a downloadable zip attachment and checks uploaded zips before import,
 * with the work done by CompatibleService. build refuses the export if any listed application is
 * forbidden, then stores the zip as an attachment and deletes the temporary file.
 */
package com.pritavel.ecode.dao;

import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.CompatibleService;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.FileUtils;
import com.pritavel.ecode.bean.Folder;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * 应用导出/导入检查
 */
public class ExportDao {

    /**
     * 导出应用为 zip 附件，返回下载地址
     */
    public Object build(String appIds, Folder folder) throws Exception {
        CodeFolderDao folderDao = new CodeFolderDao();
        for (String appId : CodeEditUtil.string2List(appIds)) {
            // A single forbidden id aborts the whole export before any zip is made.
            if (folderDao.checkGrand(appId.trim())) {
                throw new EcodeException(ExceptionEnum.APP_EXPORT_FORBIDDEN);
            }
        }
        String name = new CompatibleService().exportZip(appIds, folder.isWithType(), folder.getLockFlag(), null, null, folder.isKeepAppId());
        // A blank name from exportZip means nothing was exported.
        if (StringUtils.isBlank(name)) {
            throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
        }
        File zip = new File(EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE + name + ".zip");
        int attachId = EcodeUtil.newAttachment(zip);
        // The temporary zip is deleted once newAttachment has stored it, so only the attachment
        // remains.
        FileUtils.forceDelete(zip);
        return EcodeUtil.getDownloadPath() + attachId;
    }

    /**
     * 导入前检查上传的 zip
     */
    public Object importCheck(int fileId) throws Exception {
        return new CompatibleService().importCheck(fileId);
    }
}
