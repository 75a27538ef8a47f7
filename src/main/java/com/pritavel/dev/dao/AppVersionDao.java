/*
 * Keeps a version history of each app as exported zip archives, with one row per version in
 * cloudstore_appversion. add and backup export the app through CompatibleService, register the zip
 * as an attachment, move it to the backup directory and call insert, which numbers the row and
 * clears the app's modified flag through CodeFolderDao. Because that flag is cleared, backup
 * writes nothing more until the app is marked modified again. revert imports a stored archive and
 * then backs up the result; compare hands two stored archives to AppService for a tree diff.
 */
package com.pritavel.dev.dao;

import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.bean.AppVersion;
import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.entry.PagingManager;
import com.pritavel.dev.entry.TreeType;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.AppService;
import com.pritavel.dev.service.impl.CompatibleService;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.DateUtil;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import weaver.conn.RecordSet;
import weaver.general.Util;

public class AppVersionDao {

    /**
     * Manual version save: unlike backup, an unmodified app raises APP_CONSTANT instead of
     * returning quietly, the export goes through exportZip, and a failed copy to the backup
     * directory does not stop the row from being inserted.
     */
    public void add(AppVersion appVersion) throws Exception {
        String appId = appVersion.getAppId();
        if (StringUtils.isBlank(appId))
            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);

        CodeFolderDao codeFolderDao = new CodeFolderDao();
        if (!codeFolderDao.hasModified(appId))
            throw new EcodeException(ExceptionEnum.APP_CONSTANT);

        String rootPath = EcodeUtil.getRootPath();

        // 导出应用压缩包
        CompatibleService compatibleService = new CompatibleService();
        // The returned name has no extension; the archive is expected at rootPath + EXPORT_TMPFILE
        // + name + ".zip".
        String urlName = compatibleService.exportZip(appId, false, false, null, null, false);
        if (StringUtils.isBlank(urlName)) {
            throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
        }
        String zipName = urlName + ".zip";
        String url = rootPath + PathConst.EXPORT_TMPFILE + zipName;
        File from = new File(url);

        // 添加到附件目录
        int backId = EcodeUtil.newAttachment(from);
        appVersion.setFileId(backId);

        // copy 到应用文件备份目录
        try {
            String targetPath = rootPath + PathConst.ECODE_BACKUP + zipName;
            FileUtils.copy(from, new File(targetPath));
            FileUtils.forceDelete(from);
            appVersion.setFilePath(targetPath);
        } catch (Exception e){
            e.printStackTrace();
        }

        insert(appVersion);
    }

    // 自动保存
    public void backupAutoPreserve(String appId, int userId) throws Exception {
        AppVersion appVersion = new AppVersion();
        appVersion.setAppId(appId);
        appVersion.setUserId(String.valueOf(userId));
        appVersion.setActionType("autoPreserve");
        backup(appVersion);
    }

    // 导入之后备份
    public void backupAfterImport(String appId, int userId) throws Exception {
        AppVersion appVersion = new AppVersion();
        appVersion.setAppId(appId);
        appVersion.setUserId(String.valueOf(userId));
        appVersion.setActionType("autoPreserve");
        backup(appVersion);
    }

    // 导入前备份应用程序
    public void backupBeforeUpload(String appId, int userId, String clientIp) throws Exception {
        AppVersion appVersion = new AppVersion();
        appVersion.setAppId(appId);
        appVersion.setUserId(String.valueOf(userId));
        // Only this variant records the client address on the version row.
        appVersion.setClientIp(clientIp);
        appVersion.setActionType("autoPreserve");
        backup(appVersion);
    }

    // 上传导入成功后备份
    public void backupAfterUpload(String appId, int userId) throws Exception {
        AppVersion appVersion = new AppVersion();
        appVersion.setAppId(appId);
        appVersion.setUserId(String.valueOf(userId));
        appVersion.setActionType("autoPreserve");
        backup(appVersion);
    }

    // 备份，未修改时直接返回
    public void backup(AppVersion appVersion) throws Exception {
        String appId = appVersion.getAppId();
        if (StringUtils.isBlank(appId))
            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);

        CodeFolderDao codeFolderDao = new CodeFolderDao();
        if (!codeFolderDao.hasModified(appId))
            return;

        String rootPath = EcodeUtil.getRootPath();

        // 导出应用压缩包
        CompatibleService compatibleService = new CompatibleService();
        String urlName = compatibleService.export(appId, false);
        if (StringUtils.isBlank(urlName)) {
            throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
        }
        String zipName = urlName + ".zip";
        String url = rootPath + PathConst.EXPORT_TMPFILE + zipName;
        File from = new File(url);

        // 添加到附件目录
        int backId = EcodeUtil.newAttachment(from);
        appVersion.setFileId(backId);

        // copy 到应用文件备份目录
        String targetPath = rootPath + PathConst.ECODE_BACKUP + zipName;
        FileUtils.copy(from, new File(targetPath));
        FileUtils.forceDelete(from);
        appVersion.setFilePath(targetPath);

        insert(appVersion);
    }

    /**
     * Numbers the new row from the newest existing row of the same app: if that row has version 3,
     * the new row gets version 4 and oldversion 3; with no earlier row it gets version 1 and
     * oldversion 0.
     */
    public void insert(AppVersion appVersion) throws EcodeException {
        int id = 0;
        String appId = appVersion.getAppId();
        String actionType = appVersion.getActionType();
        String userId = appVersion.getUserId();
        int version = 1;
        int oldVersion = 0;
        int fileId = appVersion.getFileId();
        int restoreId = appVersion.getRestoreId(); // 如果是恢复就有值
        String filePath = appVersion.getFilePath();
        String content = appVersion.getContent();
        String clientIp = appVersion.getClientIp();
        String serverIp = appVersion.getServerIp();
        String date = DateUtil.getNowDate();
        String time = DateUtil.getNowTime();
        String status = appVersion.getStatus();
        // Ordering by id desc makes the first row the most recently inserted one, so its version
        // is taken as the current one.
        String select = "select id,version from cloudstore_appversion where appid = ? order by id desc";
        String sql = "insert into cloudstore_appversion (appid,actiontype,userid,version,oldversion,fileid,filepath,content,clientip,serverip,modifydate,modifytime,status,restoreid) values (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?)";
        RecordSet rs = new RecordSet();
        rs.executeQuery(select, appId);
        if (rs.next()) {
            // 当前最新版本号为下一个
            oldVersion = rs.getInt("version");
            version = oldVersion + 1;
        }
        // The fourteen values follow the column order of the insert statement; restoreId is
        // nonzero only for rows written by revert.
        rs.executeUpdate(sql, appId, actionType, userId, version, oldVersion,
                fileId, filePath, content, clientIp, serverIp, date, time, status, restoreId);

        // 重置修改状态
        CodeFolderDao codeFolderDao = new CodeFolderDao();
        // Clearing the flag makes later backup calls return early until the app is marked modified
        // again.
        codeFolderDao.closeModifiedStatus(appId);
    }

    /**
     * Returns the same statement text that insert uses, with fourteen placeholders in the same
     * column order.
     */
    public static String backupSql() {
        return "insert into cloudstore_appversion (appid,actiontype,userid,version,oldversion,fileid,filepath," +
                "content,clientip,serverip,modifydate,modifytime,status,restoreid) values (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?)";
    }

    /**
     * Returns the app's versions newest first, or an empty list when appId is blank; fileid and
     * filepath are not copied onto the results.
     */
    public List<AppVersion> list(String appId) {
        List<AppVersion> list = new ArrayList<>(1);
        if (StringUtils.isBlank(appId)) {
            return list;
        }
        // Both joins match on userid, so a user may be found in the HR table, the manager table,
        // or neither.
        String select = "select app.*,hrm.lastname,hrmr.lastname as mlastname" +
                " from cloudstore_appversion app" + " left join hrmresource hrm on app.userid = hrm.id" +
                " left join hrmresourcemanager hrmr on app.userid = hrmr.id" + " where app.appid = ? order by app.id desc";
        RecordSet rs = new RecordSet();
        rs.executeQuery(select, appId);
        while (rs.next()) {
            AppVersion appVersion = new AppVersion();
            appVersion.setId(rs.getInt("id"));
            appVersion.setActionType(rs.getString("actiontype"));
            appVersion.setUserId(rs.getString("userid"));
            appVersion.setContent(rs.getString("content"));
            appVersion.setClientIp(rs.getString("clientip"));
            appVersion.setServerIp(rs.getString("serverip"));
            appVersion.setModifyDate(rs.getString("modifydate"));
            appVersion.setModifyTime(rs.getString("modifytime"));
            appVersion.setVersion(rs.getInt("version"));
            appVersion.setOldVersion(rs.getInt("oldversion"));
            appVersion.setStatus(rs.getString("status"));
            String hrmName = rs.getString("lastname");
            String manName = rs.getString("mlastname");
            // The HR last name is preferred; when it is blank the manager last name is used, and
            // it may be null if neither join matched.
            if (StringUtils.isNotBlank(hrmName)) {
                appVersion.setUserName(hrmName);
            } else {
                appVersion.setUserName(manName);
            }
            appVersion.setManName(manName);
            list.add(appVersion);
        }
        return list;
    }

    /**
     * Paged listing; the filtering and result map are built by PagingManager.
     */
    public Map list(AppVersion appVersion, int page, int size) throws Exception {
        PagingManager pagingManager = new PagingManager();
        return pagingManager.appVersionList(appVersion, page, size);
    }

    /**
     * Restores the app from the version whose id is in restoreId, and the caller's appId must
     * equal that row's appid.
     */
    public void revert(AppVersion appVersion) throws Exception {
        int id = appVersion.getRestoreId(); // 需要恢复的ID
        if (id <= 0) throw new EcodeException(ExceptionEnum.INVALID_PARAMS);

        // The action type is set before backup so that the version written after the import is
        // recorded as a restore, and its restoreid points to the restored row.
        appVersion.setActionType("restore");

        String userId = appVersion.getUserId();
        String appId = appVersion.getAppId();
        String select = "select * from cloudstore_appversion where id = ?";
        RecordSet rs = new RecordSet();
        rs.executeQuery(select, id);
        String filePath = null;
        int fileId = 0;
        if (rs.next()) {
            String aid = rs.getString("appid");
            if (!StringUtils.equals(aid, appId)) {
                throw new EcodeException(ExceptionEnum.ILLEGAL_FILE);
            }
            filePath = rs.getString("filepath");
            fileId = rs.getInt("fileid");
            // A row without an attachment cannot be imported, so it is rejected even though
            // filePath may be set.
            if (fileId <= 0) throw new EcodeException(ExceptionEnum.ILLEGAL_FILE);
        } else {
            throw new EcodeException(ExceptionEnum.APP_VERSION_NOT_EXISTS);
        }

        // 覆盖导入
        CompatibleService compatibleService = new CompatibleService();

        // These options go to importDemo as a JSON string; recordVersion "n" and appRevertFlag
        // true mark the import as a revert.
        JSONObject json = new JSONObject();
        json.put("recordVersion", "n");
        json.put("appRevertFlag", true);
        json.put("clientIp", appVersion.getClientIp());

        // 恢复操作的用户ID
        compatibleService.importDemo(fileId, Util.getIntValue(userId), json.toJSONString());

        // 恢复后马上备份一版
        backup(appVersion);
    }

    /**
     * Returns null when CodeFolderDao.isGrand reports true for the app; otherwise returns the tree
     * diff built by AppService.
     */
    public TreeType compare(int id, int otherId) throws Exception {
        if (id <= 0)
            throw new EcodeException(ExceptionEnum.APP_VERSION_NOT_EXISTS);

        AppService appService = new AppService();
        int fileId = 0;
        int oldFileId = 0;
        String appId = null;

        RecordSet rs = new RecordSet();
        String sql = "select * from cloudstore_appversion where id = ?";
        // With no second id, the row is compared with its predecessor: a row with version 5 and
        // oldversion 4 is compared with the same app's version 4 row. If no such row exists,
        // oldFileId stays 0.
        if (otherId <= 0) { // 当前版本对比前一版或者没有
            rs.executeQuery(sql, id);
            if (rs.next()) {
                appId = rs.getString("appid");
                if (new CodeFolderDao().isGrand(appId))
                    return null;
                fileId = rs.getInt("fileid");
                rs.getInt("version");
                int oldVersion = rs.getInt("oldversion");

                sql = "select * from cloudstore_appversion where appid = ? and version = ?";
                rs.executeQuery(sql, appId, oldVersion);
                if (rs.next()) {
                    oldFileId = rs.getInt("fileid");
                }
                return appService.compare(appId, fileId, oldFileId, null);
            } else {
                throw new EcodeException(ExceptionEnum.APP_VERSION_NOT_EXISTS);
            }
        } else { // 指定版本对比
            // One query fetches both rows; each row is matched back to id or otherId by its own
            // id, so the result order does not matter.
            sql = "select * from cloudstore_appversion where id = ? or id = ?";
            rs.executeQuery(sql, id, otherId);
            String aid1 = null;
            String aid2 = null;
            while (rs.next()) {
                int cid = rs.getInt("id");
                int cfid = rs.getInt("fileid");
                appId = rs.getString("appid");
                if (id == cid) {
                    fileId = cfid;
                    aid1 = appId;
                } else if (otherId == cid) {
                    oldFileId = cfid;
                    aid2 = appId;
                }
            }
            // Asking for the same id twice returns the tree of that single archive instead of a
            // diff.
            if (id == otherId) { // 读单个文件的节点信息
                return appService.readTree(fileId, appId, "constant");
            }
            // If only one of the two ids exists, one app id stays null and this raises
            // APP_NOT_MATCH, as it does for rows of different apps.
            if (!StringUtils.equals(aid1, aid2)) {
                throw new EcodeException(ExceptionEnum.APP_NOT_MATCH);
            }
            return appService.compare(appId, fileId, oldFileId, null);
        }
    }
}
