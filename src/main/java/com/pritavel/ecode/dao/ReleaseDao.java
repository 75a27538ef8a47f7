/*
 * Edits applications and their folders and files. Before changing anything, each operation checks
 * that the target application exists, is not locked and gives the user enough rights (checkApp,
 * checkRight). After a change, edited marks the application as modified, and reRelease publishes
 * it again through releaseApi when it is released and allowRelease permits. Operations that
 * unpublish applications call ReleaseManager.release directly, so the rebuilt init files leave
 * those applications out. The static helpers answer queries for other code and keep no state.
 */
package com.pritavel.ecode.dao;

import com.pritavel.dev.dao.CodeEditDao;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.dao.CodeSegmentDao;
import com.pritavel.dev.dao.FolderTypeDao;
import com.pritavel.dev.dao.FolderVersionDao;
import com.pritavel.dev.entry.AuthorityManager;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.processor.impl.ReleaseAllProcess;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.DateUtil;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.ecode.cmd.ReleaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

import weaver.conn.DBUtil;
import weaver.conn.RecordSet;
import weaver.hrm.User;

/**
 * 发布：应用发布/取消发布，以及工作区修改后对已发布应用的重新发布
 */
public class ReleaseDao {

    /**
     * 发布应用：index.js/index.css 及资源写入 cloudstore/release/appId/，状态置为 released，再生成 init 文件
     */
    public boolean releaseApi(String folderIds, User user) throws Exception {
        List<String> ids = CodeEditUtil.string2List(folderIds);
        // Input that yields no ids is refused before anything is written.
        if (ids.isEmpty()) {
            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
        }
        RecordSet rs = new RecordSet();
        for (String id : ids) {
            id = id.trim();
            // A non-null result is the reason for refusing. For "a,b" with b refused, a is already
            // released and marked, but the init files are not rebuilt because the exception skips
            // the call below.
            ExceptionEnum refused = ReleaseAllProcess.release(id, user.getUID());
            if (refused != null) {
                throw new EcodeException(refused);
            }
            rs.executeUpdate("update cloudstore_codefolder set status = ? where id = ?", "released", id);
        }
        // Init files are rebuilt once after all ids, not once per id.
        ReleaseManager.release(user);
        return true;
    }

    /**
     * 取消发布：清空 index.js/index.css，状态置空，再生成 init 文件
     */
    public boolean cancelReleaseApi(String ids, User user) throws Exception {
        // The comma list is passed as given. The rebuild that follows reads only released
        // applications.
        new CodeEditDao().deleteReleaseFile(ids, user.getUID());
        ReleaseManager.release(user);
        return true;
    }

    /**
     * 新建目录（参数 name、parentId、typeId）
     */
    public boolean addFolder(HttpServletRequest request, User user) throws Exception {
        String parentId = request.getParameter("parentId");
        String typeId = request.getParameter("typeId");
        String appId = null;
        // parentId takes precedence over typeId. With neither set, appId stays null and the later
        // reRelease does nothing.
        if (StringUtils.isNotBlank(parentId)) {
            appId = new CodeFolderDao().getRootFolder(parentId);
            checkApp(appId, user, false);
        } else if (StringUtils.isNotBlank(typeId)) {
            // A new application under a category needs rights on that category instead of on a
            // folder.
            checkRight(new AuthorityManager().hasRightByType(typeId, user), false);
        }
        Map<String, Object> params = new HashMap<>(5);
        params.put("name", request.getParameter("name"));
        params.put("parentId", parentId);
        params.put("typeId", typeId);
        params.put("userId", user.getUID());
        params.put("clientIp", EcodeUtil.clientIp(request));
        new CodeEditDao().addFolder(params);
        reRelease(appId, user);
        return true;
    }

    /**
     * 更新文件内容（参数 id、content、compiledContent）
     */
    public boolean updateFile(HttpServletRequest request, User user) throws Exception {
        String id = request.getParameter("id");
        CodeEditDao editDao = new CodeEditDao();
        CodeSegmentDao segmentDao = new CodeSegmentDao();
        // Throws unless the file exists and its application is unlocked and editable by the user,
        // and returns that application's id.
        String appId = checkFile(id, user, false);
        String extension = editDao.getFileExtension(id);
        // 仅有 md 权限的用户只能修改 md 文件
        if (!EcodeUtil.checkUser(user) && !"md".equalsIgnoreCase(extension)) {
            throw new EcodeException(ExceptionEnum.NO_PERMISSION);
        }
        if (editDao.checkFileReadOnly(id)) {
            throw new EcodeException(ExceptionEnum.READ_ONLY);
        }
        String name = editDao.getName(id);
        // Read before updateFile replaces the attachment, because the version record below needs
        // both the old and the new id.
        int originAttach = editDao.getAttachmentId(id);
        String content = CodeEditUtil.fromatContent(request.getParameter("content"));
        String compiledContent = CodeEditUtil.fromatContent(request.getParameter("compiledContent"));
        // Source and compiled text are each stored as a new attachment. Empty compiled content
        // still gets one.
        int attachId = EcodeUtil.newAttachment(name, content);
        int compiledId = EcodeUtil.newAttachment(name, compiledContent);
        segmentDao.updateFile(id, attachId, compiledId);
        RecordSet rs = new RecordSet();
        // The version must be incremented before the insert. The insert then copies the new value
        // and value-1: version 4 becomes 5, and the history row records version 5 with lastversion
        // 4.
        rs.executeUpdate("update cloudstore_codesegment set impmodule = ?,expmodule = ?,version = version + 1 where id = ?",
                CodeEditUtil.impModule(content), CodeEditUtil.expModule(content), id);
        rs.executeUpdate("insert into cloudstore_codeversion (id,filecode,userid,name,attachmentid,compiledid,version,lastversion,operatingdate,operatingtime)"
                + " select ?,id,?,name,?,?,version,version - 1,?,? from cloudstore_codesegment where id = ?",
                EcodeUtil.uuid(), user.getUID(), attachId, compiledId, DateUtil.getNowDate(), DateUtil.getNowTime(), id);
        // Only js files go through checkMergeNum.
        if ("js".equalsIgnoreCase(extension)) {
            segmentDao.checkMergeNum(appId, id);
        }
        new FolderVersionDao().recordForUpdateFile(appId, id, name, name, String.valueOf(originAttach), String.valueOf(attachId), user.getUID());
        edited(appId, user);
        return true;
    }

    /**
     * 逻辑删除文件
     */
    public boolean deleteFile(String id, User user) throws Exception {
        // Passing true requires deletable or configuration rights; editable is not enough.
        String appId = checkFile(id, user, true);
        new CodeEditDao().logicalOperationFile(id, 1);
        edited(appId, user);
        return true;
    }

    /**
     * 标记文件：type 为 pre-state 时文件进入 init.js/init.css，否则并入应用的 index.js/index.css
     */
    public boolean markFile(String id, String type, User user) throws Exception {
        String appId = checkFile(id, user, false);
        // Any other type, including null, clears the state to "", so the file goes back into the
        // application's own files.
        String state = "pre-state".equals(type) ? "pre-state" : "";
        RecordSet rs = new RecordSet();
        rs.executeUpdate("update cloudstore_codesegment set state = ?,modifydate = ?,modifytime = ? where id = ?",
                state, DateUtil.getNowDate(), DateUtil.getNowTime(), id);
        edited(appId, user);
        return true;
    }

    /**
     * 复制文件到目录 folderId
     */
    public boolean copyFile(String id, String folderId, User user) throws Exception {
        CodeEditDao editDao = new CodeEditDao();
        if (StringUtils.isBlank(id) || !editDao.checkFileExist(id)) {
            throw new EcodeException(ExceptionEnum.NOT_EXIST_CODE);
        }
        // Rights are checked on the target folder's application only; the source file only has to
        // exist.
        String appId = new CodeFolderDao().getRootFolder(folderId);
        checkApp(appId, user, false);
        Map<String, Object> params = new HashMap<>(7);
        params.put("folderId", folderId);
        params.put("userId", user.getUID());
        params.put("type", editDao.getFileExtension(id));
        params.put("name", editDao.getName(id));
        params.put("content", editDao.getContent(id));
        // The compiled text is read from its attachment, while the source text comes from
        // getContent.
        params.put("compiledContent", EcodeUtil.getAttachContent(editDao.getCompiledId(id)));
        editDao.addFile(params);
        reRelease(appId, user);
        return true;
    }

    /**
     * 逻辑删除目录；删除已发布的应用时先取消发布
     */
    public boolean deleteFolder(String folderId, User user) throws Exception {
        CodeFolderDao folderDao = new CodeFolderDao();
        CodeEditDao editDao = new CodeEditDao();
        // The refusals are checked in order: missing, system folder, default folder, then lock and
        // rights.
        if (!folderDao.checkFolder(folderId)) {
            throw new EcodeException(ExceptionEnum.NOT_EXIST_FOLDER);
        }
        if (folderDao.checkSystemFolder(folderId)) {
            throw new EcodeException(ExceptionEnum.PROHIBIT_DELETION);
        }
        if (folderDao.isDefaultFolder(folderId)) {
            throw new EcodeException(ExceptionEnum.OPERATING_NOT_PERMIT);
        }
        String appId = folderDao.getRootFolder(folderId);
        checkApp(appId, user, true);
        // Deleting a released application root unpublishes it first and rebuilds the init files
        // directly, skipping edited and reRelease so the deleted application is not published
        // again. Deleting a subfolder takes the path below.
        if (StringUtils.equals(appId, folderId) && editDao.hasReleased(appId)) {
            editDao.deleteReleaseFile(appId, user.getUID());
            editDao.logicalOperationFolder(folderId, 1);
            ReleaseManager.release(user);
            return true;
        }
        editDao.logicalOperationFolder(folderId, 1);
        edited(appId, user);
        return true;
    }

    /**
     * 复制/剪切目录：targetId 为目录时放入该目录，为分类时成为该分类下的应用，为空时复制到原目录旁
     */
    public boolean copyFolder(String folderId, String targetId, boolean cutting, User user) throws Exception {
        CodeFolderDao folderDao = new CodeFolderDao();
        CodeSegmentDao segmentDao = new CodeSegmentDao();
        if (!folderDao.checkFolder(folderId)) {
            throw new EcodeException(ExceptionEnum.NOT_EXIST_FOLDER);
        }
        String cut = cutting ? "y" : "n";
        String appId = folderDao.getRootFolder(folderId);
        // Cutting needs delete rights on the source application; copying does not check the
        // source.
        if (cutting) {
            checkApp(appId, user, true);
        }
        // A blank target on an application root copies it as a new application in the same
        // category. This returns before reRelease because the copy is not released.
        if (StringUtils.isBlank(targetId) && StringUtils.equals(appId, folderId)) {
            // 复制应用：同一分类下的新应用
            checkRight(new AuthorityManager().hasRightByType(folderDao.getFolderType(folderId), user), false);
            segmentDao.copyFolder(folderId, cut, user.getUID());
            return true;
        }
        // A blank target for a subfolder means its parent, so the copy lands beside the original.
        if (StringUtils.isBlank(targetId)) {
            targetId = folderDao.getParentId(folderId);
        }
        String targetApp = null;
        // An id that is a folder is treated as a folder first and only otherwise as a category.
        if (folderDao.checkFolder(targetId)) {
            // A target inside the folder's own subtree, as getSubIdList lists it, is refused.
            if (folderDao.getSubIdList(folderId).contains(targetId)) {
                throw new EcodeException(ExceptionEnum.ILLEGAL_COPY);
            }
            targetApp = folderDao.getRootFolder(targetId);
            checkApp(targetApp, user, false);
            segmentDao.copyFolder2Folder(folderId, targetId, cut, user.getUID());
        } else if (new FolderTypeDao().typeExist(targetId)) {
            checkRight(new AuthorityManager().hasRightByType(targetId, user), false);
            segmentDao.copyFolder2Type(folderId, targetId, cut, user.getUID());
        } else {
            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
        }
        reRelease(targetApp, user);
        // A cut from another application also changes the source application, so it is published
        // again too. When both are the same application, this is skipped so it is not released
        // twice.
        if (cutting && !StringUtils.equals(appId, targetApp)) {
            reRelease(appId, user);
        }
        return true;
    }

    /**
     * 逻辑删除分类及其子分类、其下的应用；已发布的应用先取消发布
     */
    public boolean deleteType(String id, User user) throws Exception {
        FolderTypeDao typeDao = new FolderTypeDao();
        CodeFolderDao folderDao = new CodeFolderDao();
        CodeEditDao editDao = new CodeEditDao();
        if (StringUtils.isBlank(id) || !typeDao.typeExist(id)) {
            throw new EcodeException(ExceptionEnum.NOT_EXIST_FOLDER_TYPE);
        }
        // This is the same id as EcodeInit.DEFAULT_TYPE, so the default category can never be
        // deleted.
        if ("f7dc85d3db774409b45d82b4f91668c6".equals(id) || !typeDao.canDelete(id)) {
            throw new EcodeException(ExceptionEnum.OPERATING_NOT_PERMIT);
        }
        checkRight(new AuthorityManager().hasRightByType(id, user), true);
        List<String> appIds = typeDao.allSubFolder(id);
        List<String> released = new ArrayList<>();
        // The lock check covers every released application before anything changes, so one locked
        // released application aborts the call with nothing modified.
        for (String appId : appIds) {
            if (editDao.hasReleased(appId)) {
                if (folderDao.islocked(appId)) {
                    throw new EcodeException(ExceptionEnum.CONTAINS_LOCKED_FOLDER);
                }
                released.add(appId);
            }
        }
        if (!released.isEmpty()) {
            // Unpublishing takes one call with all released ids joined into a single string.
            editDao.deleteReleaseFile(CodeEditUtil.list2string(released), user.getUID());
        }
        for (String appId : appIds) {
            editDao.logicalOperationFolder(appId, 1);
        }
        List<String> params = new ArrayList<>();
        // transListIn fills params with the ids and returns the placeholder fragment in
        // objects[0]; getTypeIdString supplies the category and the categories below it.
        Object[] objects = DBUtil.transListIn(typeDao.getTypeIdString(id), params);
        new RecordSet().executeUpdate("update cloudstore_foldertype set deleted = ? where id in (" + objects[0] + ")", 1, params);
        // Init files are rebuilt only when some application was unpublished.
        if (!released.isEmpty()) {
            ReleaseManager.release(user);
        }
        return true;
    }

    /**
     * 应用的 js/css 代码是否全部为 pre-state（只在 init.js/init.css 中），是则只需重新生成 init 文件
     */
    public static boolean initOrInitX(String appId) {
        RecordSet rs = new RecordSet();
        // Any undeleted user js or css file whose state is not pre-state (null counts as not
        // pre-state) makes this false. An application with no js or css files at all gives true.
        rs.executeQuery("select id from cloudstore_codesegment where deleted = ? and rootfolder = ? and attribute = ?"
                + " and (fileextension = ? or fileextension = ?) and (state is null or state <> ?)",
                0, appId, "user", "js", "css", "pre-state");
        return !rs.next();
    }

    /**
     * 需要后台重新发布（EcodeReleaseTask）的应用：已发布时为该应用本身
     */
    public static List<String> list(String appId) {
        List<String> list = new ArrayList<>(1);
        // An empty list means the application is blank or not released.
        if (StringUtils.isNotBlank(appId) && new CodeFolderDao().releaseStatus(appId)) {
            list.add(appId);
        }
        return list;
    }

    /**
     * 已发布的界面设计应用（当前版本）及其作用域，供页面初始化数据 _edesign 使用
     */
    public static Object edesignList() {
        Map<Integer, Map<String, Object>> apps = new LinkedHashMap<>();
        RecordSet rs = new RecordSet();
        // The WHERE tests on ev and cf drop the rows that the left joins would add with nulls.
        // Rows arrive ordered by batch, and the LinkedHashMap keeps that order.
        rs.executeQuery("select e.id,e.app_id,e.component_id,ev.name,ev.flow_num,ev.batch,ev.default_style,ev.effective_global"
                + " from cloudstore_edesign e left join cloudstore_edesign_version ev on e.id = ev.main_id"
                + " left join cloudstore_codefolder cf on e.app_id = cf.id"
                + " where e.deleted = ? and ev.deleted = ? and ev.in_use = ? and cf.deleted = ? and cf.status = ? order by ev.batch asc",
                "n", "n", "y", 0, "released");
        while (rs.next()) {
            Map<String, Object> app = new LinkedHashMap<>();
            app.put("id", rs.getInt("id"));
            app.put("appId", rs.getString("app_id"));
            app.put("componentId", rs.getString("component_id"));
            app.put("name", CodeEditUtil.flowName(rs.getString("name"), rs.getInt("flow_num")));
            app.put("batch", rs.getFloat("batch"));
            app.put("defaultStyle", rs.getString("default_style"));
            app.put("effectiveGlobal", rs.getString("effective_global"));
            app.put("scopeList", new ArrayList<Map<String, Object>>());
            // If one id has several in_use versions, the later row's map replaces the earlier one
            // but keeps the earlier position.
            apps.put(rs.getInt("id"), app);
        }
        // Every scope row is loaded. Rows whose main_id did not pass the first query are skipped
        // below.
        rs.executeQuery("select main_id,obj_id,obj_type,include_subordinate,sec_level_min,sec_level_max,role_job_level,job_dep_sub_id"
                + " from cloudstore_edesign_scope order by id");
        while (rs.next()) {
            Map<String, Object> app = apps.get(rs.getInt("main_id"));
            if (app == null) {
                continue;
            }
            Map<String, Object> scope = new LinkedHashMap<>();
            scope.put("objId", rs.getInt("obj_id"));
            scope.put("objType", rs.getString("obj_type"));
            scope.put("includeSubordinate", rs.getString("include_subordinate"));
            scope.put("secLevelMin", rs.getInt("sec_level_min"));
            scope.put("secLevelMax", rs.getInt("sec_level_max"));
            scope.put("roleJobLevel", rs.getInt("role_job_level"));
            scope.put("jobDepSubId", rs.getInt("job_dep_sub_id"));
            ((List<Map<String, Object>>) app.get("scopeList")).add(scope);
        }
        return new ArrayList<>(apps.values());
    }

    /**
     * 文件存在且所属应用可修改，返回所属应用id
     */
    private String checkFile(String id, User user, boolean delete) throws EcodeException {
        if (StringUtils.isBlank(id) || !new CodeEditDao().checkFileExist(id)) {
            throw new EcodeException(ExceptionEnum.NOT_EXIST_CODE);
        }
        String appId = new CodeSegmentDao().getRootFolder(id);
        checkApp(appId, user, delete);
        return appId;
    }

    /**
     * The checks run in order: a blank id gives NOT_EXIST_FOLDER, a locked application gives
     * LOCKED_FOLDER, and then the rights are checked.
     */
    private void checkApp(String appId, User user, boolean delete) throws EcodeException {
        if (StringUtils.isBlank(appId)) {
            throw new EcodeException(ExceptionEnum.NOT_EXIST_FOLDER);
        }
        if (new CodeFolderDao().islocked(appId)) {
            throw new EcodeException(ExceptionEnum.LOCKED_FOLDER);
        }
        checkRight(new AuthorityManager().hasRightByFolder(appId, user), delete);
    }

    private void checkRight(String permission, boolean delete) throws EcodeException {
        // configuration and deletable always pass, and editable passes only when delete is false.
        // Any other value, null included, fails: for example editable with delete true throws
        // NO_PERMISSION.
        if (!"configuration".equals(permission) && !"deletable".equals(permission) && (delete || !"editable".equals(permission))) {
            throw new EcodeException(ExceptionEnum.NO_PERMISSION);
        }
    }

    private void edited(String appId, User user) throws Exception {
        // The modified flag is set before any republish, whether or not the republish runs.
        new CodeFolderDao().openModifiedStatus(appId);
        reRelease(appId, user);
    }

    private void reRelease(String appId, User user) throws Exception {
        // A blank appId, an unreleased application or allowRelease being false all leave the
        // published copy unchanged.
        if (StringUtils.isNotBlank(appId) && new CodeEditDao().hasReleased(appId) && new CodeFolderDao().allowRelease(appId)) {
            // Each republish also rebuilds the init files through ReleaseManager.release.
            releaseApi(appId, user);
        }
    }
}
