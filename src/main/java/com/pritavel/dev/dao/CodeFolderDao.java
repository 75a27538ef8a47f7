/*
 * Reads and writes the cloudstore_codefolder table, a tree of code folders in which rows whose
 * parentid is "root" act as apps that own code segments in cloudstore_codesegment. Most methods
 * open their own RecordSet; the bulk init and delete paths instead run in one RecordSetTrans, and
 * the parent walks can reuse a RecordSet passed in by the caller. Most readers show a folder name
 * as the stored name combined with its flownum through CodeEditUtil.flowName, and folderFlowNum
 * picks the lowest flownum that keeps a name unique among siblings. Creating a top-level folder
 * through add also triggers generalConfiguration, which adds resources, config and jar children.
 * releaseCode merges an app's compiled js and css for release, while getInitByAppId merges only
 * its pre-state files.
 */
package com.pritavel.dev.dao;

import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.bean.CodeSegment;
import com.pritavel.dev.bean.EcodeResource;
import com.pritavel.dev.bean.Folder;
import com.pritavel.dev.bean.SourceCode;
import com.pritavel.dev.constant.CodeNumConst;
import com.pritavel.dev.entry.AuthorityManager;
import com.pritavel.dev.entry.EcodeManager;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.DateUtil;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.FileUtils;
import com.pritavel.ecode.dao.ReleaseDao;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

import weaver.conn.DBUtil;
import weaver.conn.RecordSet;
import weaver.conn.RecordSetTrans;
import weaver.general.BaseBean;
import weaver.general.Util;
import weaver.hrm.User;

/**
 * Holds no fields: every call builds its own DAOs and RecordSets, so several methods here can
 * create throwaway instances with new CodeFolderDao() without sharing state.
 */
public class CodeFolderDao {

    /**
     * 重命名文件夹
     *
     * @throws Exception
     */
    public void updateFolderName(String folderId, String folderName, final int userId, final String clientIp) throws Exception {
        // A blank name is rejected before any lookup, so an empty rename never reaches the
        // database.
        if (StringUtils.isBlank(folderName)) {
            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
        }
        // CodeEditUtil.regulatedName decides which characters are allowed; a false result aborts
        // with ILLEGAL_SPECIAL_CHARACTER before the folder itself is looked at.
        if (!CodeEditUtil.regulatedName(folderName)) {
            //不合法名称
            throw new EcodeException(ExceptionEnum.ILLEGAL_SPECIAL_CHARACTER);
        }
        CodeFolderDao folderDao = new CodeFolderDao();
        RecordSet recordSet = new RecordSet();
        // checkFolder ignores soft-deleted rows, so renaming a folder with deleted = 1 fails with
        // NOT_EXIST_FOLDER. parentId is fetched here but is only used further down, for the
        // sibling search.
        boolean folderExist = folderDao.checkFolder(folderId);
        String parentId = folderDao.getParentId(folderId);
        if (!folderExist) {
            throw new EcodeException(ExceptionEnum.NOT_EXIST_FOLDER);
        }
        // Folders whose attribute is resource or config (see isDefaultFolder) cannot be renamed;
        // jar and system folders pass this check.
        boolean isDefaultFolder = isDefaultFolder(folderId);
        if (isDefaultFolder) {
            throw new EcodeException(ExceptionEnum.OPERATING_NOT_PERMIT);
        }
        // getName returns the flow-formatted name, so the early return below fires only when the
        // new name equals the full displayed name, not merely the stored base name.
        String originName = folderDao.getName(folderId);
        String typeId = folderDao.getFolderType(folderId);
        if (StringUtils.equals(originName, folderName)) {
            return;
        }
        // flownum is recomputed against the live siblings under the same parent (and, at root,
        // within the same folder type), giving the smallest number that makes the new name unique;
        // modifydate and modifytime are refreshed in the same update.
        int flownum = folderDao.folderFlowNum(parentId, typeId, folderName);
        String updateSql = "update cloudstore_codefolder set name=?,flownum=?,modifydate=?,modifytime=? where id=?";
        recordSet.executeUpdate(updateSql, folderName, flownum, DateUtil.getNowDate(), DateUtil.getNowTime(), folderId);
    }

    /**
     * Soft-deletes the folders named in ids, a comma-separated list, together with the segments
     * whose folderid is one of them, in a single transaction: both updates commit together, or on
     * any exception both roll back and the exception is rethrown. Rows are matched only by their
     * own id and, for segments, by folderid, so folders nested deeper are not touched by this
     * call.
     */
    public void logicalDelete(String ids) throws Exception {
        RecordSetTrans rs = new RecordSetTrans();
        // Autocommit is switched off so that the two updates below form one unit of work, ended by
        // either commit or rollback.
        rs.setAutoCommit(false);
        try {
            List<String> params = new ArrayList<>();
            // DBUtil.transListIn fills params with the split ids and returns, in objects[0], the
            // IN-clause text that pairs with those bound values.
            Object[] objects = DBUtil.transListIn(ids, params);
            // The blank check runs after transListIn, inside the try, so an empty list fails here
            // and goes through the rollback path like any other error.
            if (StringUtils.isBlank(ids) || params.size() <= 0) {
                throw new Exception("invalid params");
            }
            String sql = "update cloudstore_codefolder set deleted = 1 where id in (" + objects[0] + ")";
            rs.executeUpdate(sql, params);
            // Segments are soft-deleted with the same bound list, so params must stay unchanged
            // between the two updates.
            sql = "update cloudstore_codesegment set deleted = 1 where folderid in (" + objects[0] + ")";
            rs.executeUpdate(sql, params);
            rs.commit();
        } catch (Exception e) {
            rs.rollback();
            // The exception is printed and then rethrown after rollback, so callers still see the
            // failure.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * 逻辑恢复
     *
     * @param ids
     * @throws Exception
     */
    public void logicalRecover(String ids) throws Exception {
        // Restores only cloudstore_codefolder rows; segments that logicalDelete marked alongside
        // them keep deleted = 1. Runs without a transaction.
        RecordSet rs = new RecordSet();
        List<String> params = new ArrayList<>();
        Object[] objects = DBUtil.transListIn(ids, params);
        if (StringUtils.isBlank(ids) || params.size() <= 0) {
            throw new Exception("invalid params");
        }
        String sql = "update cloudstore_codefolder set deleted = ? where id in (" + objects[0] + ")";
        // 0 is bound first for the deleted placeholder, then the id list for the IN clause,
        // matching the order of the placeholders in the SQL.
        rs.executeUpdate(sql, 0, params);
    }


    /**
     * 校验系统文件夹
     *
     * @param id
     * @return
     */
    public boolean checkSystemFolder(String id) {
        // True only when a row exists with attribute exactly "system"; the deleted flag is not
        // checked, and an unknown id gives false.
        RecordSet rs = new RecordSet();
        String sql = "select attribute from cloudstore_codefolder where id = ?";
        rs.executeQuery(sql, id);
        if (rs.next()) {
            String attribute = rs.getString("attribute");
            if ("system".equals(attribute)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 判断文件夹是否存在
     *
     * @param id
     * @return
     */
    public boolean checkFolderId(String id) {
        // Plain existence test which, unlike checkFolder, also counts soft-deleted rows.
        RecordSet rs = new RecordSet();
        String sql = "select id from cloudstore_codefolder where id = ?";
        rs.executeQuery(sql, id);
        if (rs.next()) {
            return true;
        }
        return false;
    }

    /**
     * Same query as checkFolderId, so deleted rows count as existing; changeShareMd uses this one.
     */
    public boolean checkFolderExist(String id) {
        RecordSet rs = new RecordSet();
        String sql = "select id from cloudstore_codefolder where id = ?";
        rs.executeQuery(sql, id);
        if (rs.next()) {
            return true;
        }
        return false;
    }


    /**
     * 文件顶置
     *
     * @return
     */
    public void topping(String folderId) throws Exception {
        // Sets the folder's shownum one below the smallest shownum among its live siblings, so it
        // sorts first in the shownum-ascending lists. Example: siblings at 3, 5 and 7 give a min
        // of 3, and the folder gets 2. The folder's own current value is part of that min.
        int shownum = minShownum(folderId) - 1;
        RecordSet rs = new RecordSet();
        String sql = "update cloudstore_codefolder set shownum = ? where id = ? ";
        rs.executeUpdate(sql, shownum, folderId);
    }

    /**
     * 同级目录下最大显示顺序
     *
     * @param folderId
     * @return
     */
    public int maxShownum(String folderId) {
        // Works on the siblings of folderId, the rows sharing its parent, not on its children. A
        // folder without a live row, or with a blank parent, falls back to the top level, "root".
        String parent = getParentId(folderId);
        if (StringUtils.isBlank(parent)) {
            parent = "root";
        }
        RecordSet rs = new RecordSet();
        // Rows whose shownum equals CodeNumConst.MIN are left out of the aggregate; if the query
        // yields no row the method returns 0.
        String sql = "select max(shownum) as shownum from cloudstore_codefolder where deleted = ? and parentid = ? and shownum != ?";
        rs.executeQuery(sql, 0, parent, CodeNumConst.MIN);
        if (rs.next()) {
            return rs.getInt("shownum");
        }
        return 0;
    }

    /**
     * 同级目录下最小显示顺序
     *
     * @param folderId
     * @return
     */
    public int minShownum(String folderId) {
        // Mirror of maxShownum, over the same sibling set and with the same CodeNumConst.MIN
        // exclusion, returning the smallest value. topping, addResourceFolder, addJarFolder and
        // addConfFolder subtract one from it to place a row first.
        String parent = getParentId(folderId);
        if (StringUtils.isBlank(parent)) {
            parent = "root";
        }
        RecordSet rs = new RecordSet();
        String sql = "select min(shownum) as shownum from cloudstore_codefolder where deleted = ? and parentid = ? and shownum != ?";
        rs.executeQuery(sql, 0, parent, CodeNumConst.MIN);
        if (rs.next()) {
            return rs.getInt("shownum");
        }
        return 0;
    }


    /**
     * Loads the first live top-level folder of type 1, ordered by shownum and then by creation
     * date and time. When nothing matches, an empty Folder is returned rather than null, so
     * callers get null fields instead of a NullPointerException. Unlike getSysConfig, this query
     * does not require the attribute "system".
     */
    public Folder systemFolder() {
        Folder folder = new Folder();
        CodeFolderDao folderDao = new CodeFolderDao();
        RecordSet recordSet = new RecordSet();
        String sql = "select * from cloudstore_codefolder where type = ? and deleted = ? and parentid = ? order by shownum,createdate,createtime asc";
        recordSet.executeQuery(sql, 1, 0, "root");
        if (recordSet.next()) {
            String id = recordSet.getString("id");
            String parentId = recordSet.getString("parentid");
            // A top-level folder reports an empty parentId instead of the "root" marker stored in
            // the table.
            if ("root".equals(parentId)) {
                parentId = "";
            }
            String name = recordSet.getString("name");
            int flowNum = recordSet.getInt("flownum");
            // The name is replaced by its flow-formatted form before it is set, while the raw
            // flownum is kept on the Folder as well.
            name = CodeEditUtil.flowName(name, flowNum);
            folder.setId(id);
            folder.setRootFolder(recordSet.getString("rootfolder"));
            // hasChild issues up to three extra queries for this single folder.
            folder.setHasChild(folderDao.hasChild(id));
            folder.setName(name);
            folder.setType(recordSet.getInt("type"));
            folder.setViewAttr(recordSet.getInt("viewattr"));
            folder.setAttribute(recordSet.getString("attribute"));
            folder.setFlowNum(flowNum);
            folder.setShownum(recordSet.getInt("shownum"));
            folder.setParentId(parentId);
            folder.setDescription(recordSet.getString("description"));
            folder.setUserid(recordSet.getInt("creater"));
            folder.setStatus(recordSet.getString("status"));
            folder.setCreTime(recordSet.getString("createdate") + " " + recordSet.getString("createtime"));
            folder.setModTime(recordSet.getString("modifydate") + " " + recordSet.getString("modifytime"));
        }
        return folder;
    }

    /**
     * Same folder as systemFolder(), with its name passed through Util.formatMultiLang for the
     * user's language id.
     */
    public Folder systemFolder(User user) {
        Folder folder = systemFolder();
        folder.setName(Util.formatMultiLang(folder.getName(), String.valueOf(user.getLanguage())));
        return folder;
    }

    /**
     * 一级文件夹
     *
     * @return
     */
    public List<Folder> folderOfType(String typeId, User user) {
        List<Folder> datas = new ArrayList<>();
        // A blank typeId returns an empty list without querying.
        if (StringUtils.isBlank(typeId)) {
            return datas;
        }
        AuthorityManager manager = new AuthorityManager();
        FolderTypeDao typeDao = new FolderTypeDao();
        CodeFolderDao folderDao = new CodeFolderDao();
        // The permission for the whole type is computed once and then applied to every folder in
        // the list, unless that folder is locked.
        String typePermission = manager.hasRightByType(typeId, user);
        RecordSet recordSet = new RecordSet();
        String sql = "";
        // When a system folder exists at root, its id is excluded so it does not appear among the
        // type's folders; without one, the query drops the id filter and its bind value.
        String sysId = getSysConfig();
        if (StringUtils.isNotBlank(sysId)) {
            sql = "select * from cloudstore_codefolder where deleted = ? and parentid = ? and foldertype = ? and id != ? order by shownum,createdate,createtime asc";
            recordSet.executeQuery(sql, 0, "root", typeId, sysId);
        } else {
            sql = "select * from cloudstore_codefolder where deleted = ? and parentid = ? and foldertype = ? order by shownum,createdate,createtime asc";
            recordSet.executeQuery(sql, 0, "root", typeId);
        }

        // Rows arrive sorted by shownum and then by creation date and time, and the list keeps
        // that order.
        while (recordSet.next()) {
            Folder folder = new Folder();
            String id = recordSet.getString("id");
            String parentId = recordSet.getString("parentid");
            if ("root".equals(parentId)) {
                parentId = "";
            }
            int creater = recordSet.getInt("creater");
            String name = recordSet.getString("name");
            int flowNum = recordSet.getInt("flownum");
            // The formatted name goes on the Folder, and the raw flownum is stored next to it.
            name = CodeEditUtil.flowName(name, flowNum);
            String shareMd = recordSet.getString("sharemd");
            String rootFolder = recordSet.getString("rootfolder");
            String isLocked = recordSet.getString("islocked");
            folder.setId(id);
            folder.setShareMd(shareMd);
            folder.setRootFolder(rootFolder);
            folder.setFolderType(recordSet.getString("foldertype"));
            folder.setName(name);
            folder.setType(recordSet.getInt("type"));
            folder.setViewAttr(recordSet.getInt("viewattr"));
            folder.setAttribute(recordSet.getString("attribute"));
            folder.setFlowNum(flowNum);
            folder.setShownum(recordSet.getInt("shownum"));
            folder.setParentId(parentId);
            folder.setDescription(recordSet.getString("description"));
            folder.setUserid(creater);
            folder.setStatus(recordSet.getString("status"));
            folder.setCreTime(recordSet.getString("createdate") + " " + recordSet.getString("createtime"));
            folder.setModTime(recordSet.getString("modifydate") + " " + recordSet.getString("modifytime"));
            folder.setDebugMode(recordSet.getString("debugmode"));
            folder.setAllowRelease(recordSet.getString("allowrelease"));
            folder.setCloudSharing(recordSet.getString("cloudsharing"));
            folder.setCaseVersion(recordSet.getString("caseversion"));
            // prestateorder is read as a float.
            folder.setPreStateOrder(recordSet.getFloat("prestateorder"));
            // A folder with islocked "y" is reported as readonly, whatever the type permission
            // says.
            if ("y".equals(isLocked)) {
                folder.setCurrentPermission("readonly");
            } else {
                folder.setCurrentPermission(typePermission);
            }
            String grand = recordSet.getString("grand");
            // For grand folders hasChild is forced to false and no child queries run; every other
            // folder costs up to three queries in hasChild.
            if ("y".equals(grand)) {
                folder.setHasChild(false);
            } else {
                folder.setHasChild(folderDao.hasChild(id));
            }
            datas.add(folder);
        }
        return datas;
    }

    /**
     * 文件夹创建者
     *
     * @param id
     * @return
     */
    public int getCreater(String id) {
        // Returns -1 when the id has no row; soft-deleted rows still return their creator.
        RecordSet rs = new RecordSet();
        rs.executeQuery("select creater from cloudstore_codefolder where id=?", id);
        if (rs.next()) {
            return rs.getInt("creater");
        }
        return -1;
    }

    /**
     * 通过文件夹Id获取name
     *
     * @param id
     * @return 带流水号的配置名称
     */
    public String getName(String id) {
        // Returns the flow-formatted name, or null when no row exists; soft-deleted rows still
        // resolve.
        RecordSet recordSet = new RecordSet();
        recordSet.executeQuery("select name,flownum from cloudstore_codefolder where id=?", id);
        if (recordSet.next()) {
            String name = recordSet.getString("name");
            int flowNum = recordSet.getInt("flownum");
            return CodeEditUtil.flowName(name, flowNum);
        }
        return null;
    }

    /**
     * Returns null for an unknown id; deleted rows are not filtered.
     */
    public String getFolderType(String id) {
        RecordSet rs = new RecordSet();
        rs.executeQuery("select foldertype from cloudstore_codefolder where id = ?", id);
        if (rs.next()) {
            return rs.getString("foldertype");
        }
        return null;
    }

    /**
     * Returns the id of the first row with attribute "system", type 1 and parent "root", or null;
     * the deleted flag is not checked. folderOfType, initJar and initAllConfFolder use the result
     * to leave this folder out of their root-level scans.
     */
    public String getSysConfig() {
        RecordSet rs = new RecordSet();
        rs.executeQuery("select id from cloudstore_codefolder where attribute = ? and type = ? and parentid = ?", "system", 1, "root");
        if (rs.next()) {
            return rs.getString("id");
        }
        return null;
    }

    /**
     * Reuses the caller's RecordSet, so this query replaces whatever result set the caller held;
     * callers must not be iterating that RecordSet. Soft-deleted rows are included, unlike in the
     * one-argument overload.
     */
    public String getParentId(String folderId, RecordSet rs) {
        if (StringUtils.isBlank(folderId)) {
            return null;
        }
        rs.executeQuery("select parentid from cloudstore_codefolder where id = ?", folderId);
        if (rs.next()) {
            return rs.getString("parentid");
        }
        return null;
    }

    /**
     * Only live rows are read: a soft-deleted or unknown id gives null, which getRootFolder,
     * maxShownum and minShownum treat as having no parent.
     */
    public String getParentId(String folderId) {
        if (StringUtils.isBlank(folderId)) {
            return null;
        }
        RecordSet recordSet = new RecordSet();
        recordSet.executeQuery("select parentid from cloudstore_codefolder where deleted = 0 and id = ?", folderId);
        if (recordSet.next()) {
            return recordSet.getString("parentid");
        }
        return null;
    }

    /**
     * 获取父id进行递归获取最底层的父id
     *
     * @param folderId
     * @return
     */
    public String getRootFolder(String folderId) {
        // Walks up one parent per recursive call until it reaches a row whose parent is "root",
        // and returns that row's id. Example: C under B under A, with A under root:
        // getRootFolder(C) calls getRootFolder(B), then getRootFolder(A), which returns A.
        if (StringUtils.isBlank(folderId)) {
            return null;
        }
        String parentId = getParentId(folderId);
        // equalsIgnoreCase accepts the root marker in any letter case.
        if ("root".equalsIgnoreCase(parentId)) {
            return folderId;
        }
        // A row listed as its own parent would recurse forever, so that case returns null. A null
        // parent, from a deleted or missing row, also ends in null, through the blank check at the
        // top of the next call.
        if (StringUtils.equals(parentId, folderId)) {
            return null;
        }
        return getRootFolder(parentId);
    }

    /**
     * Takes a segment id, not a folder id, and returns the rootfolder stored on that segment row,
     * or null.
     */
    public String getRootFolderV2(String fileId) {
        if (StringUtils.isBlank(fileId)) return null;
        RecordSet rs = new RecordSet();
        rs.executeQuery("select rootfolder from cloudstore_codesegment where id = ?", fileId);
        if (rs.next()) {
            return rs.getString("rootfolder");
        }
        return null;
    }

    /**
     * Returns folderId followed by all of its live descendants in depth-first pre-order. Example:
     * A with children B and C, and B with child D, gives [A, B, D, C], with siblings in whatever
     * order getSubIds returns them.
     */
    public List<String> getSubIdList(String folderId) {
        List<String> idList = new ArrayList<>();
        idList = getSubFolder(folderId, idList);
        return idList;
    }

    /**
     * Appends to the caller's idList in place and returns that same list; a blank folderId adds
     * nothing.
     */
    public List<String> getSubFolder(String folderId, List<String> idList) {
        if (StringUtils.isBlank(folderId)) {
            return idList;
        }
        idList.add(folderId);
        List<String> tmpList = new ArrayList<>();
        // The children are copied to a fresh list before recursing, so each level iterates its own
        // list while idList grows.
        tmpList.addAll(getSubIds(folderId));
        for (int i = 0; i < tmpList.size(); i++) {
            getSubFolder(tmpList.get(i), idList);
        }
        return idList;
    }

    /**
     * Returns direct live children only; the query has no ORDER BY, so the order is whatever the
     * database returns.
     */
    public List<String> getSubIds(String folderId) {
        List<String> tmpList = new ArrayList<>();
        RecordSet rs = new RecordSet();
        String sql = "select id from cloudstore_codefolder where deleted = ? and parentid = ?";
        rs.executeQuery(sql, 0, folderId);
        while (rs.next()) {
            String id = rs.getString("id");
            tmpList.add(id);
        }
        return tmpList;
    }


    /**
     * Returns folderId and its ancestors, from the nearest one up to the top-level folder, with
     * the "root" marker itself left out. Example: C under B under A under root gives [C, B, A].
     * The given RecordSet is used for every lookup.
     */
    public List<String> getParIdList(String folderId, RecordSet rs) {
        List<String> idList = new ArrayList<>();
        idList = getParFolder(folderId, idList, rs);
        return idList;
    }

    /**
     * Each step calls getParentId(folderId, rs), which also follows soft-deleted parents; a blank
     * id or the root marker ends the walk. The raw List parameter is filled in place.
     */
    public List<String> getParFolder(String folderId, List list, RecordSet rs) {
        if (StringUtils.isBlank(folderId)) {
            return list;
        }
        if ("root".equalsIgnoreCase(folderId)) {
            return list;
        }
        list.add(folderId);
        String parentId = getParentId(folderId, rs);
        return getParFolder(parentId, list, rs);
    }

    /**
     * Collects folderId and its ancestors for as long as the next parent up is a resource folder.
     * Example: for X in img in resources in an app, pid starts as img, a resource folder, so X is
     * added; then resources adds img; then the app is not a resource folder and the loop stops,
     * giving [X, img]. The topmost resource folder is never included.
     */
    public List<String> getParResIdList(String folderId) {
        List<String> idList = new ArrayList<>();
        if (StringUtils.isBlank(folderId)) {
            return idList;
        }
        String pid = getParentId(folderId);
        String tmp = folderId;
        // isResFolder on a null pid finds no row and returns false, which ends the loop when a
        // parent is missing or deleted.
        while (isResFolder(pid)) {
            idList.add(tmp);
            tmp = pid;
            pid = getParentId(pid);
        }
        return idList;
    }


    /**
     * 新增资源文件夹
     *
     * @param folderId
     */
    public void addResourceFolder(String folderId) {
        // An existing live resources folder makes the call a no-op, so repeated calls add at most
        // one.
        boolean hasResFolder = hasResFolder(folderId);
        if (hasResFolder) return;
        // Ids are random UUIDs with the dashes stripped, giving 32 hexadecimal characters.
        String id = UUID.randomUUID().toString().replaceAll("-", "");
        String name = "resources";
        String parentId = folderId;
        int flownum = 0;
        int deleted = 0;
        // minShownum looks at folderId's siblings, the rows sharing its parent, so the new child
        // gets one below the smallest shownum among those rows, not among its own new siblings.
        int shownum = minShownum(folderId) - 1;
        int viewAttr = 1;
        String attribute = "resource";
        String date = DateUtil.getNowDate();
        String time = DateUtil.getNowTime();
        // Insert failures are only printed; the caller gets no signal that the folder was not
        // created.
        try {
            RecordSet rs = new RecordSet();
            String insertSql = "insert into cloudstore_codefolder (id,name,parentid,flownum,viewattr,deleted,shownum,attribute,createdate,createtime,modifydate,modifytime) values (?,?,?,?,?, ?,?,?,?,?, ?,?)";
            // Values follow the insert's column order: id, name, parentid, flownum, viewattr,
            // deleted, shownum, attribute, then the creation and modification date and time, the
            // same layout as insertFolderSql().
            rs.executeUpdate(insertSql, id, name, parentId, flownum, viewAttr, deleted, shownum, attribute, date, time, date, time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 新增jar文件夹
     *
     * @param folderId
     */
    public void addJarFolder(String folderId) {
        // Same flow as addResourceFolder, with name and attribute "jar". hasJarFolder only counts
        // a jar folder with flownum 0, so a jar-named folder with a higher flownum does not block
        // the insert.
        boolean hasJarFolder = hasJarFolder(folderId);
        if (hasJarFolder) return;
        String id = UUID.randomUUID().toString().replaceAll("-", "");
        String name = "jar";
        String parentId = folderId;
        int flownum = 0;
        int deleted = 0;
        int shownum = minShownum(folderId) - 1;
        int viewAttr = 1;
        String attribute = "jar";
        String date = DateUtil.getNowDate();
        String time = DateUtil.getNowTime();
        try {
            RecordSet rs = new RecordSet();
            String insertSql = "insert into cloudstore_codefolder (id,name,parentid,flownum,viewattr,deleted,shownum,attribute,createdate,createtime,modifydate,modifytime) values (?,?,?,?,?, ?,?,?,?,?, ?,?)";
            rs.executeUpdate(insertSql, id, name, parentId, flownum, viewAttr, deleted, shownum, attribute, date, time, date, time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化所有配置的jar文件夹
     */
    public void initJar() {
        // Adds a jar child to every live top-level folder except the system folder, all within one
        // transaction, and logs the start and the end. Any exception rolls back the whole run and
        // is only printed.
        new BaseBean().writeLog("ecode init Jar start");
        RecordSetTrans rs = new RecordSetTrans();
        try {
            rs.setAutoCommit(false);
            CodeFolderDao folderDao = new CodeFolderDao();
            String sysId = folderDao.getSysConfig();
            List<String> needChangeIdList = new ArrayList<>();
            // First pass: collects live top-level folders named "jar" with flownum 0 whose
            // attribute is not "jar".
            String select1 = "select id,attribute from cloudstore_codefolder where name = ? and flownum = 0 and parentid = ? and deleted = ? and id != ?";
            // With no system folder, the " and id != ?" clause is cut from the SQL and its bind
            // value is left out, keeping placeholders and arguments in step.
            if (sysId != null) {
                rs.executeQuery(select1, "jar", "root", 0, sysId);
            } else {
                rs.executeQuery(select1.replace(" and id != ?", ""), "jar", "root", 0);
            }
            while (rs.next()) {
                String attribute = rs.getString("attribute");
                if ("jar".equals(attribute)) continue;
                String id = rs.getString("id");
                needChangeIdList.add(id);
            }
            if (needChangeIdList.size() > 0) {
                List<String> params = new ArrayList<>();
                Object[] objects = DBUtil.transListIn(CodeEditUtil.list2string(needChangeIdList), params);
                // Each collected folder's flownum goes up by one, so its flow-formatted name
                // changes while the stored name stays "jar".
                String update = "update cloudstore_codefolder set flownum = flownum + 1 where id in (" + objects[0] + ")";
                rs.executeUpdate(update, params);
            }
            // The same RecordSetTrans is reused: this query replaces the first result set, which
            // has already been read to the end.
            String select = "select id from cloudstore_codefolder where parentid = ? and deleted = ? and id != ?";
            if (sysId != null) {
                rs.executeQuery(select, "root", 0, sysId);
            } else {
                rs.executeQuery(select.replace(" and id != ?", ""), "root", 0);
            }
            String insertSql = "insert into cloudstore_codefolder (id,name,parentid,flownum,viewattr,deleted,shownum,attribute,createdate,createtime,modifydate,modifytime) values (?,?,?,?,?, ?,?,?,?,?, ?,?)";
            String date = DateUtil.getNowDate();
            String time = DateUtil.getNowTime();
            List<List<Object>> list = new ArrayList<>();
            while (rs.next()) {
                String id = rs.getString("id");
                // hasJarFolder runs on its own RecordSet, outside this transaction, so it does not
                // disturb the rs cursor being iterated.
                boolean hasJarFolder = hasJarFolder(id);
                if (!hasJarFolder) {
                    // Twelve values in insertSql's column order: a new uuid, name "jar", the
                    // parent id, flownum 0, viewattr 1, deleted 0, shownum 0, attribute "jar",
                    // then the date and time twice.
                    List<Object> jar = new ArrayList<>();
                    jar.add(EcodeUtil.uuid());
                    jar.add("jar");
                    jar.add(id);
                    jar.add(0);
                    jar.add(1);
                    jar.add(0);
                    jar.add(0);
                    jar.add("jar");
                    jar.add(date);
                    jar.add(time);
                    jar.add(date);
                    jar.add(time);
                    list.add(jar);
                }
            }
            if (list.size() > 0) {
                // All inserts go out as a single batch, and commit runs only after both the
                // flownum update and the batch have succeeded.
                rs.executeBatchSql(insertSql, list);
            }
            rs.commit();
        } catch (Exception e) {
            e.printStackTrace();
            rs.rollback();
        }
        new BaseBean().writeLog("ecode init Jar end");
    }


    public void addConfLoad(String appId, int confSrc, int confCom, int defSrc, int defCom) {
        try {
            if (StringUtils.isBlank(appId)) return;
            RecordSet rs = new RecordSet();
            rs.executeQuery("select id from cloudstore_codefolder where parentid = ? and attribute = ?", appId, "config");
            if (rs.next()) {
                String id = rs.getString("id");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 新增配置文件夹
     *
     * @param appId
     */
    public void addConfFolder(String appId, int confSrc, int confCom, int defSrc, int defCom) {
        // Delegates with every configLoad and json attachment id set to 0.
        addConfFolder(appId, confSrc, confCom, defSrc, defCom, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * 新增配置文件夹
     *
     * @param appId
     * @param confSrc       配置文件源码
     * @param confCom       配置文件编译后
     * @param defSrc        配置文件源码
     * @param defCom        配置文件编译源码
     * @param confLoadSrc   配置加载文件源码
     * @param confLoadCom   配置加载文件编译后
     * @param confLoadDefSrc           配置加载默认文件源码
     * @param confLoadDefCom           配置加载默认文件编译源码
     * @param cinfJsonSrc 配置json文件源码
     * @param confJsonCom 配置json文件编译后
     * @param defJsonSrc  配置json文件源码
     * @param defJsonCom  配置json文件编译源码
     */
    public void addConfFolder(String appId, int confSrc, int confCom, int defSrc, int defCom, int confLoadSrc, int confLoadCom,
                              int confLoadDefSrc, int confLoadDefCom, int cinfJsonSrc, int confJsonCom, int defJsonSrc, int defJsonCom) {
        // An existing live config folder under appId ends the call, so a second one is never
        // added; generateConfParams soft-deletes the old one first for exactly this reason.
        boolean hasConfFolder = hasConfFolder(appId);
        if (hasConfFolder) return;


        CodeSegmentDao segmentDao = new CodeSegmentDao();

        // fuuid is the new config folder's id, and it becomes the second value of every segment
        // row below.
        String fuuid = UUID.randomUUID().toString().replaceAll("-", "");
        String name = "config";
        String parentId = appId;
        int flownum = 0;
        int deleted = 0;
        int shownum = minShownum(appId) - 1;
        int viewAttr = 1;
        String attribute = "config";
        String date = DateUtil.getNowDate();
        String time = DateUtil.getNowTime();
        try {
            RecordSet rs = new RecordSet();
            String insertFolderSql = insertFolderSql();
            String insertSegmentSql = segmentDao.insertSegmentSql();

            // Before the insert, every live folder under appId with name and attribute "config"
            // has its flownum raised by one; the new folder then takes flownum 0.
            String updateSql = "update cloudstore_codefolder set flownum = flownum + 1 where name = ? and deleted = ? and attribute = ? and parentid = ? ";
            rs.executeUpdate(updateSql, name, 0, attribute, appId);
            // The folder row and the segment batch are separate statements on a plain RecordSet,
            // not one transaction: if the batch fails the folder stays without files, and the
            // error is only printed.
            rs.executeUpdate(insertFolderSql, fuuid, name, parentId, flownum, viewAttr, deleted, shownum, attribute, date, time, date, time);


            String cId = EcodeUtil.uuid();
            String dId = EcodeUtil.uuid();

            String cName = "config.js";
            String dName = "config_default.js";

            // Type 1 and creator id 1 are fixed for all six files, whichever user triggered the
            // call.
            int type = 1;
            int creater = 1;
            String nonCode = "non-code";

            // Six rows of 25 values each, one per file, which must follow the column order of
            // CodeSegmentDao.insertSegmentSql(). The first value is a new segment id, the second
            // the config folder id, the fourth the file name and the fifth its extension; the
            // eighth and ninth take the two attachment ids passed in for that file.
            List<List> list = new ArrayList<>(4);
            List<Object> configJs = new ArrayList<>(25);
            configJs.add(cId);
            configJs.add(fuuid);
            configJs.add(0);
            configJs.add(cName);
            configJs.add("js");
            configJs.add("");
            configJs.add(creater);
            configJs.add(confSrc);
            configJs.add(confCom);
            configJs.add(0);
            configJs.add(0);
            configJs.add("");
            configJs.add(type);
            configJs.add(2);
            // config.js and config_default.js get the state "pre-state", which releaseCode skips
            // and getInitByAppId selects; the configLoad and json files below get an empty state
            // instead. config.js is tagged "config", while its default is tagged "non-code".
            configJs.add("pre-state");
            configJs.add(attribute);
            configJs.add(0);
            configJs.add(0);
            configJs.add("");
            configJs.add("");
            // The 21st value is appId here, for config_default.js and for both json files, but it
            // is empty for the two configLoad files.
            configJs.add(appId);
            configJs.add(date);
            configJs.add(time);
            configJs.add(date);
            configJs.add(time);
            list.add(configJs);

            List<Object> configDefault = new ArrayList<>(25);
            configDefault.add(dId);
            configDefault.add(fuuid);
            configDefault.add(0);
            configDefault.add(dName);
            configDefault.add("js");
            configDefault.add("");
            configDefault.add(creater);
            configDefault.add(defSrc);
            configDefault.add(defCom);
            configDefault.add(0);
            configDefault.add(0);
            configDefault.add("");
            configDefault.add(type);
            configDefault.add(2);
            configDefault.add("pre-state");
            configDefault.add(nonCode);
            configDefault.add(0);
            configDefault.add(0);
            configDefault.add("");
            configDefault.add("");
            configDefault.add(appId);
            configDefault.add(date);
            configDefault.add(time);
            configDefault.add(date);
            configDefault.add(time);
            list.add(configDefault);

            List<Object> configLoadJs = new ArrayList<>(25);
            configLoadJs.add(EcodeUtil.uuid());
            configLoadJs.add(fuuid);
            configLoadJs.add(0);
            configLoadJs.add("configLoad.js");
            configLoadJs.add("js");
            configLoadJs.add("");
            configLoadJs.add(creater);
            configLoadJs.add(confLoadSrc);
            configLoadJs.add(confLoadCom);
            configLoadJs.add(0);
            configLoadJs.add(0);
            configLoadJs.add("");
            configLoadJs.add(1);
            configLoadJs.add(2);
            configLoadJs.add("");
            // configLoad.js carries the "config" attribute like config.js, while
            // configLoad_default.js and both json files are "non-code".
            configLoadJs.add(attribute);
            configLoadJs.add(0);
            configLoadJs.add(0);
            configLoadJs.add("");
            configLoadJs.add("");
            configLoadJs.add("");
            configLoadJs.add(date);
            configLoadJs.add(time);
            configLoadJs.add(date);
            configLoadJs.add(time);
            list.add(configLoadJs);

            List<Object> configLoadDefault = new ArrayList<>(25);
            configLoadDefault.add(EcodeUtil.uuid());
            configLoadDefault.add(fuuid);
            configLoadDefault.add(0);
            configLoadDefault.add("configLoad_default.js");
            configLoadDefault.add("js");
            configLoadDefault.add("");
            configLoadDefault.add(creater);
            configLoadDefault.add(confLoadDefSrc);
            configLoadDefault.add(confLoadDefCom);
            configLoadDefault.add(0);
            configLoadDefault.add(0);
            configLoadDefault.add("");
            configLoadDefault.add(1);
            configLoadDefault.add(2);
            configLoadDefault.add("");
            configLoadDefault.add(nonCode);
            configLoadDefault.add(0);
            configLoadDefault.add(0);
            configLoadDefault.add("");
            configLoadDefault.add("");
            configLoadDefault.add("");
            configLoadDefault.add(date);
            configLoadDefault.add(time);
            configLoadDefault.add(date);
            configLoadDefault.add(time);
            list.add(configLoadDefault);


            // The json pair uses extension "json" and the cinfJsonSrc/confJsonCom and
            // defJsonSrc/defJsonCom ids; with an empty state, neither is read by getInitByAppId,
            // which only selects pre-state rows.
            List<Object> configJson = new ArrayList<>(25);
            configJson.add(EcodeUtil.uuid());
            configJson.add(fuuid);
            configJson.add(0);
            configJson.add("config.json");
            configJson.add("json");
            configJson.add("");
            configJson.add(creater);
            configJson.add(cinfJsonSrc);
            configJson.add(confJsonCom);
            configJson.add(0);
            configJson.add(0);
            configJson.add("");
            configJson.add(1);
            configJson.add(2);
            configJson.add("");
            configJson.add(nonCode);
            configJson.add(0);
            configJson.add(0);
            configJson.add("");
            configJson.add("");
            configJson.add(appId);
            configJson.add(date);
            configJson.add(time);
            configJson.add(date);
            configJson.add(time);
            list.add(configJson);

            List<Object> configJsonDefault = new ArrayList<>(25);
            configJsonDefault.add(EcodeUtil.uuid());
            configJsonDefault.add(fuuid);
            configJsonDefault.add(0);
            configJsonDefault.add("config_default.json");
            configJsonDefault.add("json");
            configJsonDefault.add("");
            configJsonDefault.add(creater);
            configJsonDefault.add(defJsonSrc);
            configJsonDefault.add(defJsonCom);
            configJsonDefault.add(0);
            configJsonDefault.add(0);
            configJsonDefault.add("");
            configJsonDefault.add(1);
            configJsonDefault.add(2);
            configJsonDefault.add("");
            configJsonDefault.add(nonCode);
            configJsonDefault.add(0);
            configJsonDefault.add(0);
            configJsonDefault.add("");
            configJsonDefault.add("");
            configJsonDefault.add(appId);
            configJsonDefault.add(date);
            configJsonDefault.add(time);
            configJsonDefault.add(date);
            configJsonDefault.add(time);
            list.add(configJsonDefault);
            // All six rows go out in one batch call, after the folder insert has already run.
            rs.executeBatchSql(insertSegmentSql, list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shortest form: creates the config folder and its six files with every attachment id set to
     * 0.
     */
    public void addConfFolder(String appId) {
        addConfFolder(appId, 0, 0, 0, 0);
    }

    /**
     * 初始化所有配置文件夹信息
     */
    public void initAllConfFolder() {
        // Backfills a config folder, with file rows from CodeSegmentDao.configList, under every
        // live top-level folder except the system folder that lacks one. It all runs in a single
        // transaction, which rolls back and prints on any error.
        List<String> list = new ArrayList<>();
        CodeFolderDao folderDao = new CodeFolderDao();
        RecordSetTrans rs = new RecordSetTrans();
        rs.setAutoCommit(false);
        try {
            String select = "select id from cloudstore_codefolder where parentid = ? and deleted = ? and id != ?";
            String confSql = "select id from cloudstore_codefolder where name = ? and attribute = ? and parentid = ? and deleted = ?";
            String sysId = folderDao.getSysConfig();
            if (sysId != null) {
                rs.executeQuery(select, "root", 0, sysId);
            } else {
                rs.executeQuery(select.replace(" and id != ?", ""), "root", 0);
            }
            // The ids are read into a list first, because rs is reused for the per-folder
            // existence checks below, and those queries would replace this result set.
            while (rs.next()) {
                String id = rs.getString("id");
                list.add(id);
            }

            int flownum = 0;
            int deleted = 0;
            // New config folders here get shownum 0, rather than a value derived from minShownum
            // as in addConfFolder.
            int shownum = 0;
            int viewAttr = 1;
            String attribute = "config";
            String name = "config";
            String date = DateUtil.getNowDate();
            String time = DateUtil.getNowTime();

            List<List<Object>> folderParams = new ArrayList<>(list.size());
            List<List<Object>> segmentParams = new ArrayList<>(list.size() * 2);

            for (String id : list) {
                // A folder that already has a live config folder is skipped, so a rerun only fills
                // the gaps.
                rs.executeQuery(confSql, name, attribute, id, 0);
                if (rs.next()) continue;
                String configFolderId = UUID.randomUUID().toString().replaceAll("-", "");
                String parentId = id;
                List<Object> param = new ArrayList<>(20);
                param.add(configFolderId);
                param.add(name);
                param.add(parentId);
                param.add(flownum);
                param.add(viewAttr);
                param.add(deleted);
                param.add(shownum);
                param.add(attribute);
                param.add(date);
                param.add(time);
                param.add(date);
                param.add(time);
                folderParams.add(param);


                // configList builds the segment rows for the new folder; those rows must match
                // insertSegmentSql's column order.
                List<List<Object>> configList = new CodeSegmentDao().configList(id, configFolderId, 1);
                segmentParams.addAll(configList);
            }

            CodeSegmentDao segmentDao = new CodeSegmentDao();
            String insertFolderSql = insertFolderSql();
            String insertSegmentSql = segmentDao.insertSegmentSql();

            // Folders are batched before segments, and commit runs only after both batches.
            rs.executeBatchSql(insertFolderSql, folderParams);

            rs.executeBatchSql(insertSegmentSql, segmentParams);
            rs.commit();
        } catch (Exception e) {
            e.printStackTrace();
            rs.rollback();
        }
    }


    /**
     * Adds a configLoad.js and a configLoad_default.js segment, with attachment ids 0 and an empty
     * state, to every live folder whose attribute is "config", in one transaction that rolls back
     * and prints on error. Existing configLoad files are not looked up before inserting.
     */
    public void initAllConfLoad() {
        List<String> list = new ArrayList<>();
        CodeFolderDao folderDao = new CodeFolderDao();
        RecordSetTrans rs = new RecordSetTrans();
        rs.setAutoCommit(false);
        try {
            String select = "select id from cloudstore_codefolder where deleted = ? and attribute = ?";
            rs.executeQuery(select, 0, "config");
            // The id list is filled before the batch is built, since rs is reused for the batch
            // insert afterwards.
            while (rs.next()) {
                String id = rs.getString("id");
                list.add(id);
            }
            String attribute = "config";
            String date = DateUtil.getNowDate();
            String time = DateUtil.getNowTime();
            List<List<Object>> segmentParams = new ArrayList<>(list.size() * 2);
            for (String id : list) {
                String cId = EcodeUtil.uuid();
                String dId = EcodeUtil.uuid();
                String cName = "configLoad.js";
                String dName = "configLoad_default.js";
                int type = 1;
                int creater = 1;
                String nonCode = "non-code";
                List<Object> configJs = new ArrayList<>(25);
                configJs.add(cId);
                // The second value is the config folder's own id, which places both files directly
                // inside it.
                configJs.add(id);
                configJs.add(0);
                configJs.add(cName);
                configJs.add("js");
                configJs.add("");
                configJs.add(creater);
                configJs.add(0);
                configJs.add(0);
                configJs.add(0);
                configJs.add(0);
                configJs.add("");
                configJs.add(type);
                configJs.add(2);
                configJs.add("");
                configJs.add(attribute);
                configJs.add(0);
                configJs.add(0);
                configJs.add("");
                configJs.add("");
                configJs.add("");
                configJs.add(date);
                configJs.add(time);
                configJs.add(date);
                configJs.add(time);
                segmentParams.add(configJs);

                List<Object> configDefault = new ArrayList<>(25);
                configDefault.add(dId);
                configDefault.add(id);
                configDefault.add(0);
                configDefault.add(dName);
                configDefault.add("js");
                configDefault.add("");
                configDefault.add(creater);
                configDefault.add(0);
                configDefault.add(0);
                configDefault.add(0);
                configDefault.add(0);
                configDefault.add("");
                configDefault.add(type);
                configDefault.add(2);
                configDefault.add("");
                configDefault.add(nonCode);
                configDefault.add(0);
                configDefault.add(0);
                configDefault.add("");
                configDefault.add("");
                configDefault.add("");
                configDefault.add(date);
                configDefault.add(time);
                configDefault.add(date);
                configDefault.add(time);
                segmentParams.add(configDefault);
            }
            CodeSegmentDao segmentDao = new CodeSegmentDao();
            String insertSegmentSql = segmentDao.insertSegmentSql();
            rs.executeBatchSql(insertSegmentSql, segmentParams);
            rs.commit();
        } catch (Exception e) {
            e.printStackTrace();
            rs.rollback();
        }
    }

    /**
     * 新增基础配置文件
     *
     * @param appId
     */
    public void generalConfiguration(String appId) {
        // Each helper does nothing if its folder already exists. Each computes shownum from
        // appId's siblings, which the new children are not part of, so the three folders get the
        // same shownum and their list order falls back to creation date and time.
        addResourceFolder(appId);
        addConfFolder(appId);
        addJarFolder(appId);
    }

    /**
     * 是否有资源文件夹了
     *
     * @param folderId 所属文档id
     * @return
     */
    public boolean hasResFolder(String folderId) {
        // Checks the live direct children of folderId. Name and attribute must both match, so a
        // renamed resources folder, or a user folder merely named resources, does not count;
        // flownum is not checked, unlike in hasJarFolder.
        String name = "resources";
        String attribute = "resource";
        RecordSet rs = new RecordSet();
        String sql = "select id from cloudstore_codefolder where name = ? and attribute = ? and parentid = ? and deleted = ?";
        rs.executeQuery(sql, name, attribute, folderId, 0);
        if (rs.next()) return true;
        return false;
    }

    /**
     * 是否有jar文件夹了
     *
     * @param folderId 所属文档id
     * @return
     */
    public boolean hasJarFolder(String folderId) {
        // Only a live child named "jar", with attribute "jar" and flownum 0, counts.
        String name = "jar";
        String attribute = "jar";
        RecordSet rs = new RecordSet();
        String sql = "select id from cloudstore_codefolder where name = ? and flownum = 0 and attribute = ? and parentid = ? and deleted = ?";
        rs.executeQuery(sql, name, attribute, folderId, 0);
        if (rs.next()) return true;
        return false;
    }


    /**
     * 文档是否存在配置文件夹
     *
     * @param appId
     * @return
     */
    public boolean hasConfFolder(String appId) {
        // Looks for a live child with both name and attribute "config"; flownum is not checked.
        String name = "config";
        String attribute = "config";
        RecordSet rs = new RecordSet();
        String sql = "select id from cloudstore_codefolder where name = ? and attribute = ? and parentid = ? and deleted = ?";
        rs.executeQuery(sql, name, attribute, appId, 0);
        if (rs.next()) return true;
        return false;
    }


    /**
     * 是否是资源文件夹
     *
     * @param folderId
     * @return
     */
    public boolean isResFolder(String folderId) {
        // Attribute-only test on any row, deleted or not; an unknown or null id returns false.
        // add() uses it to mark children of resource folders as resource as well.
        RecordSet rs = new RecordSet();
        String sql = "select attribute from cloudstore_codefolder where id = ?";
        rs.executeQuery(sql, folderId);
        if (rs.next()) {
            String attribute = rs.getString("attribute");
            if ("resource".equals(attribute)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否是jar文件夹
     *
     * @param folderId
     * @return
     */
    public boolean isJarFolder(String folderId) {
        // Same attribute-only test, for "jar".
        RecordSet rs = new RecordSet();
        String sql = "select attribute from cloudstore_codefolder where id = ?";
        rs.executeQuery(sql, folderId);
        if (rs.next()) {
            String attribute = rs.getString("attribute");
            if ("jar".equals(attribute)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 是否是配置文件夹
     *
     * @param folderId
     * @return
     */
    public boolean isConfFolder(String folderId) {
        // Same attribute-only test, for "config".
        RecordSet rs = new RecordSet();
        String sql = "select attribute from cloudstore_codefolder where id = ?";
        rs.executeQuery(sql, folderId);
        if (rs.next()) {
            String attribute = rs.getString("attribute");
            if ("config".equals(attribute)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否是配置或资源文件夹
     *
     * @param folderId
     * @return
     */
    public boolean isDefaultFolder(String folderId) {
        // Only the resource and config attributes count here; jar and system folders return false,
        // so updateFolderName lets them be renamed.
        RecordSet rs = new RecordSet();
        String sql = "select attribute from cloudstore_codefolder where id = ?";
        rs.executeQuery(sql, folderId);
        if (rs.next()) {
            String attribute = rs.getString("attribute");
            if ("resource".equals(attribute) || "config".equals(attribute)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据文档id获取到资源文件夹的id
     *
     * @param appId 所属文档id
     * @return
     */
    public String resId(String appId) {
        // Returns the first live child of appId with attribute "resource" and name "resources", or
        // null; flownum is not filtered, so with several matches the database order decides.
        RecordSet rs = new RecordSet();
        String sql = "select id from cloudstore_codefolder where parentid = ? and attribute = ? and deleted = ? and name = ?";
        rs.executeQuery(sql, appId, "resource", 0, "resources");
        if (rs.next()) {
            return rs.getString("id");
        }
        return null;
    }

    /**
     * 根据文档id获取到jar文件夹的id
     *
     * @param appId 所属文档id
     * @return
     */
    public String jarFolderId(String appId) {
        // Same lookup for the jar folder, matching name and attribute "jar".
        RecordSet rs = new RecordSet();
        String sql = "select id from cloudstore_codefolder where parentid = ? and attribute = ? and deleted = ? and name = ?";
        rs.executeQuery(sql, appId, "jar", 0, "jar");
        if (rs.next()) {
            return rs.getString("id");
        }
        return null;
    }

    /**
     * 新增文件夹
     *
     * @param folder
     * @throws Exception
     */
    public String add(Folder folder) throws Exception {
        // A caller-supplied id is kept; only a blank id gets a generated 32-character one.
        String folderId = folder.getId();
        if (StringUtils.isBlank(folderId)) {
            folderId = UUID.randomUUID().toString().replaceAll("-", "");
        }
        String name = folder.getName();
        String parentId = folder.getParentId();
        String typeId = folder.getFolderType();
        String attribute = folder.getAttribute();
        int userId = folder.getUserid();

        // shownum stays 0 for child folders; only top-level folders get a computed value below.
        int shownum = 0;
        int deleted = 0;
        int userFolder = folder.getType();
        int viewAttr = folder.getViewAttr();
        String date = DateUtil.getNowDate();
        String time = DateUtil.getNowTime();

        FolderVersionDao recordDao = new FolderVersionDao();
        FolderTypeDao typeDao = new FolderTypeDao();
        RecordSet recordSet = new RecordSet();
        //判断需要添加的parentid是否存在
        if (StringUtils.isNotBlank(parentId)) {
            // A given parent must be a live folder, otherwise INVALID_PARAMS is thrown.
            boolean folderExist = checkFolder(parentId);
            if (!folderExist) throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
        } else {
            // A blank parent means a top-level folder, stored with the "root" marker.
            // maxShownum("root") looks up a row whose id is "root"; when none exists the parent
            // comes back blank and the max is taken over top-level folders, so the new folder gets
            // that max plus one and sorts last.
            parentId = "root";
            shownum = maxShownum(parentId) + 1;
        }

        // The name is validated only after the parent check, so a bad parent is reported first.
        if (!CodeEditUtil.regulatedName(name)) {
            //不合法名称
            throw new EcodeException(ExceptionEnum.ILLEGAL_SPECIAL_CHARACTER);
        }

        // Only top-level folders carry a checked type: a blank type gets the fixed default id, and
        // a given one must exist in FolderTypeDao. Child folders keep whatever typeId the Folder
        // held.
        if ("root".equals(parentId)) {
            if (StringUtils.isBlank(typeId)) {
                typeId = "f7dc85d3db774409b45d82b4f91668c6";
            } else {
                if (!typeDao.typeExist(typeId)) {
                    throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
                }
            }
        }


        // flownum is chosen among the siblings, and at root the search is limited to the same
        // type. Example: if flowName("demo", 0) and flowName("demo", 1) already exist under the
        // parent, a new "demo" gets 2.
        int flowNum = folderFlowNum(parentId, typeId, name);
        // Attributes are inherited: a child of a system folder becomes "system" and a child of a
        // resource folder becomes "resource", overriding the Folder's own attribute. A parent
        // holds one attribute value, so the second check never undoes the first.
        boolean systemFolder = checkSystemFolder(parentId);
        if (systemFolder) {
            attribute = "system";
        }

        boolean isResFolder = isResFolder(parentId);
        if (isResFolder) {
            attribute = "resource";
        }


        String insertSql = "insert into cloudstore_codefolder (id,name,parentid,description,creater,flownum,deleted,status,type,viewattr,shownum,attribute,createdate,createtime,modifydate,modifytime,foldertype) values (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?)";
        // Seventeen values in column order, with description and status inserted as null.
        recordSet.executeUpdate(insertSql, folderId, name, parentId, null, userId,
                flowNum, deleted, null, userFolder, viewAttr, shownum, attribute, date, time, date, time, typeId);
        // A new top-level folder gets its resources, config and jar children right away.
        if ("root".equals(parentId)) {
            generalConfiguration(folderId);
        }
        // The version record is keyed by the top-level ancestor, which for a new top-level folder
        // is the folder itself.
        String rootFolder = getRootFolder(folderId);
        recordDao.recordForInsertFolder(rootFolder, folderId, name, userId);
        return folderId;
    }


    /**
     * 根据父id获得同级目录下所有文件夹的name+流水号集合
     *
     * @param parentId
     * @return name+流水号的文件夹名集合
     */
    public List<String> folderNameList(String parentId, String typeId) {
        // Returns the flow-formatted names of the live folders directly under parentId;
        // folderFlowNum searches this list.
        RecordSet rs = new RecordSet();
        List<String> result = new ArrayList<>();
        String sql = "select name,flownum from cloudstore_codefolder where deleted = ? and parentid = ? ";
        // "root".endsWith(parentId) is true for "root" itself, which selects the query that also
        // filters by foldertype, so top-level names only clash within a type.
        if ("root".endsWith(parentId)) {
            sql = "select name,flownum from cloudstore_codefolder where deleted = ? and parentid = ? and foldertype = ? ";
            rs.executeQuery(sql, 0, parentId, typeId);
        } else {
            rs.executeQuery(sql, 0, parentId);
        }
        while (rs.next()) {
            String name = rs.getString("name");
            int flowNum = rs.getInt("flownum");
            result.add(CodeEditUtil.flowName(name, flowNum));
        }
        return result;
    }

    /**
     * 获取文件夹的流水号
     *
     * @param parentId
     * @param typeId
     * @param name
     * @return
     */
    public int folderFlowNum(String parentId, String typeId, String name) {
        try {
            // Tries flownum 0, 1, 2 and so on until flowName(name, i) is not among the sibling
            // names. Example: the siblings hold flowName("a", 0) and flowName("a", 1); i=0 is
            // found, i=1 is found, i=2 is not, the loop exits with i=3, and 3-1=2 is returned. Any
            // exception gives 0.
            List<String> nameList = folderNameList(parentId, typeId);
            int i = 0;
            String tmp = "";
            do {
                tmp = CodeEditUtil.flowName(name, i);
                i++;
            } while (nameList.contains(tmp));
            // i is incremented after every attempt, including the one that succeeded, hence the
            // minus one.
            return i - 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 判断数据库是否有此ID
     *
     * @param folderId
     * @return
     */
    public boolean checkFolder(String folderId) {
        // A blank id short-circuits to false; only live rows count.
        if (StringUtils.isBlank(folderId)) {
            return false;
        }
        RecordSet recordSet = new RecordSet();
        recordSet.executeQuery("select id from cloudstore_codefolder where deleted = ? and id=?", 0, folderId);
        if (recordSet.next()) {
            return true;
        }
        return false;
    }

    /**
     * True when the id's row has parent "root"; deleted rows count too, and a blank id gives
     * false.
     */
    public boolean checkRootFolder(String folderId) {
        if (StringUtils.isBlank(folderId)) {
            return false;
        }
        RecordSet recordSet = new RecordSet();
        recordSet.executeQuery("select id from cloudstore_codefolder where id = ? and parentid = ?", folderId, "root");
        if (recordSet.next()) {
            return true;
        }
        return false;
    }


    /**
     * 是否开启同版本共享给别人
     */
    public void changeShareMd(String id, String shareMd) throws Exception {
        // Any value other than "y", null included, is stored as "n".
        if (!"y".equals(shareMd)) {
            shareMd = "n";
        }
        // Existence is checked with checkFolderExist, so soft-deleted folders can still be
        // switched.
        boolean exist = checkFolderExist(id);
        if (!exist) {
            throw new EcodeException(ExceptionEnum.NOT_EXIST_FOLDER);
        }
        String sql = "update cloudstore_codefolder set sharemd = ? where id = ?";
        RecordSet rs = new RecordSet();
        rs.executeUpdate(sql, shareMd, id);
    }


    /**
     * 文件夹是否已经开启共享给其他开发者
     *
     * @param id
     * @return
     */
    public boolean hasOpenShareMd(String id) {
        // Only a live row with sharemd exactly "y" counts; a blank id returns false without a
        // query.
        if (StringUtils.isNotBlank(id)) {
            String sql = "select name from cloudstore_codefolder where deleted = ? and id = ? and sharemd = ?";
            RecordSet rs = new RecordSet();
            rs.executeQuery(sql, 0, id, "y");
            if (rs.next()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads one row, deleted or not, into a Folder with the flow-formatted name and with lockFlag
     * true when islocked is "y". A blank or unknown id returns null. Fields such as shownum,
     * rootfolder and the dates are not filled here.
     */
    public Folder getFolder(String id) {
        Folder folder = new Folder();
        if (StringUtils.isBlank(id)) {
            return null;
        }
        RecordSet rs = new RecordSet();
        rs.executeQuery("select * from cloudstore_codefolder where id = ?", id);
        if (rs.next()) {
            folder.setId(id);
            int viewAttr = rs.getInt("viewattr");
            int type = rs.getInt("type");
            int flowNum = rs.getInt("flownum");
            int deleted = rs.getInt("deleted");
            int creater = rs.getInt("creater");
            String name = rs.getString("name");
            name = CodeEditUtil.flowName(name, flowNum);
            String parentId = rs.getString("parentid");
            String folderType = rs.getString("foldertype");
            String status = rs.getString("status");
            String shareMd = rs.getString("sharemd");
            String attribute = rs.getString("attribute");
            String debugMode = rs.getString("debugmode");
            String grand = rs.getString("grand");
            String islocked = rs.getString("islocked");
            String initialappid = rs.getString("initialappid");
            String cloudSharing = rs.getString("cloudsharing");
            String caseVersion = rs.getString("caseversion");
            folder.setInitialAppId(initialappid);
            folder.setFlowNum(flowNum);
            folder.setUserid(creater);
            folder.setDeleted(deleted);
            folder.setName(name);
            folder.setStatus(status);
            folder.setShareMd(shareMd);
            folder.setAttribute(attribute);
            folder.setType(type);
            folder.setViewAttr(viewAttr);
            folder.setParentId(parentId);
            folder.setFolderType(folderType);
            folder.setDebugMode(debugMode);
            folder.setGrand(grand);
            folder.setCloudSharing(cloudSharing);
            folder.setCaseVersion(caseVersion);
            folder.setLockFlag("y".equals(islocked));
            return folder;
        }
        return null;
    }

    /**
     * 获取所有released的文档
     *
     * @return
     */
    public List<String> releasedIds() {
        // Returns live rows with status "released" at any depth, not just top-level folders.
        List<String> idList = new ArrayList<>();
        RecordSet rs = new RecordSet();
        String sql = "select id from cloudstore_codefolder where deleted = 0 and status = ?";
        rs.executeQuery(sql, "released");
        while (rs.next()) {
            String id = rs.getString("id");
            idList.add(id);
        }
        return idList;
    }


    /**
     * True only when a live row for appId has status "released"; an unknown or deleted id gives
     * false.
     */
    public boolean releaseStatus(String appId) {
        List<String> idList = new ArrayList<>();
        RecordSet rs = new RecordSet();
        String sql = "select status from cloudstore_codefolder where deleted = 0 and id = ?";
        rs.executeQuery(sql, appId);
        if (rs.next()) {
            String status = rs.getString("status");
            return "released".equals(status);
        }
        return false;
    }


    /**
     * 近三天内有文件修改的已发布应用
     *
     * @return
     */
    public Set<String> releasedIdsInOneDay() {
        Set<String> ids = new HashSet<>(1);
        // The cutoff comes from DateUtil.threeDayBeforeDate and is compared only with the
        // segment's modifydate, so the window is counted in whole dates, not by time of day.
        String date = DateUtil.threeDayBeforeDate();
        String dateTime = DateUtil.oneHourBeforeTime();
        RecordSet rs = new RecordSet();
        // Segments are joined to their root folder's row; the tests on cf in the WHERE clause drop
        // segments whose root folder has no matching row. Grouping returns each root folder id
        // once.
        String selectSql = "select cc.rootfolder from cloudstore_codesegment cc left join cloudstore_codefolder cf on cc.rootfolder = cf.id where cc.deleted = 0 and cf.deleted = 0 and cf.status = ? and cc.modifydate >= ? group by rootfolder";
        rs.executeQuery(selectSql, "released", date);
        while (rs.next()) {
            String id = rs.getString("rootfolder");
            new BaseBean().writeLog("ecode releasedIdsInOneDay id = " + id);
            // Every id is logged, but blank ids are not added to the set.
            if (StringUtils.isNotBlank(id)) {
                ids.add(id);
            }
        }
        new BaseBean().writeLog("ecode releasedIdsInOneDay end ");
        return ids;
    }

    /**
     * 取消发布
     *
     * @param ids
     */
    public void cancelRelease(String ids) {
        // Only rows currently "released" are reset to an empty status; other ids in the list are
        // left as they are. Errors are printed, not thrown.
        try {
            List<String> list = new ArrayList<>();
            Object[] objects = DBUtil.transListIn(ids, list);
            RecordSet rs = new RecordSet();
            String updateStatus = "update cloudstore_codefolder set status = '' where status = ? and id in (" + objects[0] + ") ";
            // "released" is bound first, for the status placeholder, then the id list for the IN
            // clause.
            rs.executeUpdate(updateStatus, "released", list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 切换 debug 模式  开启
     *
     * @param appId
     */
    public void openDebug(String appId, User user) {
        // The flag is written first and stands on its own. The re-release below runs only for apps
        // that CodeEditDao reports as released, so unreleased apps just get the flag, and a
        // failure there is printed without undoing it. releaseCode keeps console calls while this
        // flag is "y".
        RecordSet rs = new RecordSet();
        String updateStatus = "update cloudstore_codefolder set debugmode = ? where id = ? ";
        rs.executeUpdate(updateStatus, "y", appId);

        try {
            CodeEditDao editDao = new CodeEditDao();
            if (editDao.hasReleased(appId.trim())) {
                ReleaseDao dao = new ReleaseDao();
                dao.releaseApi(appId, user);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 切换 debug 模式  关闭
     *
     * @param appId
     */
    public void closeDebug(String appId, User user) {
        // Mirror of openDebug, storing "n", with the same conditional re-release.
        RecordSet rs = new RecordSet();
        String updateStatus = "update cloudstore_codefolder set debugmode = ? where id = ?";
        rs.executeUpdate(updateStatus, "n", appId);

        try {
            CodeEditDao editDao = new CodeEditDao();
            if (editDao.hasReleased(appId.trim())) {
                ReleaseDao dao = new ReleaseDao();
                dao.releaseApi(appId, user);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取文档的debugMode
     *
     * @param id 文档id
     * @return
     */
    public boolean debugMode(String id) {
        // Only "y" counts; a missing row, any other value or a query error all give false.
        boolean debugMode = false;
        try {
            RecordSet rs = new RecordSet();
            rs.executeQuery("select debugmode from cloudstore_codefolder where id = ?", id);
            if (rs.next()) {
                if ("y".equals(rs.getString("debugmode"))) {
                    debugMode = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return debugMode;
    }

    /**
     * 是否允许发布
     *
     * @param id
     * @return
     */
    public boolean allowRelease(String id) {
        // Release is allowed by default: only an explicit "n" blocks it, so a missing row or a
        // null column returns true.
        boolean allowRelease = true;
        try {
            RecordSet rs = new RecordSet();
            rs.executeQuery("select allowrelease from cloudstore_codefolder where id = ?", id);
            if (rs.next()) {
                if ("n".equals(rs.getString("allowrelease"))) {
                    allowRelease = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allowRelease;
    }


    /**
     * Sets allowrelease for a comma-separated id list; a blank list or a value other than "y" or
     * "n" is ignored silently, and errors are printed.
     */
    public void allowRelease(String ids, String allowRelease) {
        try {
            if (StringUtils.isBlank(ids)) return;
            if ("y".equals(allowRelease) || "n".equals(allowRelease)) {
                List<String> params = new ArrayList<>();
                Object[] objects = DBUtil.transListIn(ids, params);
                String sql = "update cloudstore_codefolder set allowrelease = ? where id in (" + objects[0] + ")";
                RecordSet rs = new RecordSet();
                rs.executeUpdate(sql, allowRelease, params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 默认发布
     *
     * @param folderIds
     * @throws Exception
     */
    public void release(String folderIds, String path, int userId) throws Exception {
        // For each folder, the release path comes from the root type of the folder's type,
        // releaseCode supplies the merged js and css, and CodeEditDao.defRelease writes them out.
        ResourceDao resourceDao = new ResourceDao();
        CodeEditDao editDao = new CodeEditDao();
        List<String> list = CodeEditUtil.string2List(folderIds);
        for (String folderId : list) {
            // Blank entries in the comma-separated list are skipped.
            if (StringUtils.isBlank(folderId)) continue;
            String fType = new CodeFolderDao().getFolderType(folderId);
            // FolderTypeDao.getRootType maps the folder's type to its root type, and
            // EcodeManager.releasePath turns that into the target path.
            String rootType = new FolderTypeDao().getRootType(fType);
            String releasePath = EcodeManager.releasePath(rootType);
            // An exception from releaseCode or defRelease ends the whole loop and reaches the
            // caller; folders earlier in the list stay released.
            Map map = releaseCode(folderId);
            String jsContent = (String) map.get("js");
            String cssContent = (String) map.get("css");
            editDao.defRelease(folderId, jsContent, cssContent, userId, releasePath);
            // Resource files are restored after the code: each resource whose category path is
            // missing on disk is written from its attachment with FileUtils.touch. Failures here
            // are printed, and the loop moves on to the next folder.
            try {
                List<EcodeResource> resList = resourceDao.listByAppId(folderId);
                for (EcodeResource res : resList) {
                    int aid = res.getAttachId();
                    String category = res.getCategory();
                    File file = new File(category);
                    // Files already present on disk are left untouched; only missing ones are
                    // written.
                    if (file.exists()) continue;
                    FileUtils.touch(aid, file, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 发布时合并源码
     *
     * @param folderId
     * @return
     */
    public Map releaseCode(String folderId) {
        // Returns a map whose "js" and "css" entries hold the app's merged compiled code.
        Map<String, Object> map = new HashMap<>(3);
        CodeFolderDao folderDao = new CodeFolderDao();
        CodeSegmentDao segmentDao = new CodeSegmentDao();
        StringBuilder js = new StringBuilder();
        StringBuilder css = new StringBuilder();
        // EcodeManager.readDbFirst chooses whether compiled content is read from the database
        // attachment or from the file copy; it is read once, so every file in one release uses the
        // same source.
        boolean readDbFirst = EcodeManager.readDbFirst();
        List<CodeSegment> jsList = new ArrayList<>(10);
        RecordSet rs = new RecordSet();
        // Only the app's live js and css segments are read, in mergenum order.
        String sql = "select fileextension,compiledid,state,impmodule,expmodule from cloudstore_codesegment where deleted = ? and rootfolder = ? and (fileextension = ? or fileextension = ?) order by mergenum asc";
        rs.executeQuery(sql, 0, folderId, "js", "css");
        while (rs.next()) {
            String state = rs.getString("state");
            String type = rs.getString("fileextension");
            //过滤上线前处理文件
            if (StringUtils.equals(state, "pre-state")) continue;
            int compiledId = rs.getInt("compiledid");
            String compiledContent = readDbFirst ? EcodeUtil.getAttachContentFromDb(compiledId) : EcodeUtil.getAttachContentFromFile(compiledId);
            if ("js".equals(type)) {
                CodeSegment file = new CodeSegment();
                file.setState(state);
                file.setFileExtension(type);
                file.setCompiledId(compiledId);
                file.setCompiledContent(compiledContent);
                file.setExpModule(rs.getString("expmodule"));
                file.setImpModule(CodeEditUtil.string2List(rs.getString("impmodule")));
                jsList.add(file);
            } else if ("css".equals(type)) {
                // CSS is joined directly in mergenum order, with a newline after each file.
                css.append(compiledContent).append("\n");
            }
        }
        // JS is reordered by CodeSegmentDao.sortFolder, which receives each file's import and
        // export modules; mergenum order is only the starting order.
        jsList = segmentDao.sortFolder(jsList);
        for (int i = 0; i < jsList.size(); i++) {
            CodeSegment file = jsList.get(i);
            String compiledContent = file.getCompiledContent();
            js.append(compiledContent).append("\n");
        }
        String jsContent = js.toString();
        String cssContent = css.toString();
        // Console statements are stripped only when the global filter is on and the app is not in
        // debug mode.
        if (EcodeManager.filterConsole() && !folderDao.debugMode(folderId)) {
            jsContent = CodeEditUtil.filterConsole(jsContent);
        }
        // After console filtering and writeJS, both outputs go through the same three placeholder
        // replacements, app id, app resources and app json, in that order.
        jsContent = CodeEditUtil.writeJS(jsContent);
        jsContent = CodeEditUtil.replaceAppId(folderId, jsContent);
        cssContent = CodeEditUtil.replaceAppId(folderId, cssContent);
        jsContent = CodeEditUtil.replaceAppRes(folderId, jsContent);
        cssContent = CodeEditUtil.replaceAppRes(folderId, cssContent);
        jsContent = CodeEditUtil.replaceAppJson(folderId, jsContent);
        cssContent = CodeEditUtil.replaceAppJson(folderId, cssContent);
        map.put("js", jsContent);
        map.put("css", cssContent);
        return map;
    }

    public void updateCloudSharing(String folderId, String value) {
        // Writes the value as given, with no check on the id or the value.
        RecordSet rs = new RecordSet();
        String sql = "update cloudstore_codefolder set cloudsharing = ? where id = ?";
        rs.executeUpdate(sql, value, folderId);
    }


    public void updateCaseVersion(String folderId, String version) {
        RecordSet rs = new RecordSet();
        String sql = "update cloudstore_codefolder set caseversion = ? where id = ?";
        String sqls = "select initialappid from cloudstore_codefolder where id = ?";
        String sqlss = "update cloudstore_codefolder set caseversion = ?, initialappid = ? where id = ?";
        // The select succeeds whenever a row with this id exists, whatever initialappid holds, so
        // for an existing folder only caseversion is updated.
        rs.executeQuery(sqls, folderId);
        if (rs.next()) {
            rs.executeUpdate(sql, version, folderId);
        } else {
            rs.executeUpdate(sqlss, version, folderId, folderId);
        }
    }


    public void updateDemoData(int demoId, String initialAppId, String id) {
        // A non-positive demo id leaves the row untouched.
        if (demoId <= 0) return;
        RecordSet rs = new RecordSet();
        String sql = "update cloudstore_codefolder set demoid = ?,initialappid = ? where id = ?";
        rs.executeUpdate(sql, demoId, initialAppId, id);
    }

    /**
     * 获取已发布应用(文档)总数
     *
     * @return
     */
    public int releaseCount() {
        RecordSet recordSet = new RecordSet();
        // Counts live, released top-level folders whose attribute is not "system". In SQL a null
        // attribute fails the != test, so folders without an attribute are not counted either. The
        // count is read as a string and parsed with Integer.valueOf.
        String countSql = "select count(1) as releaseCount from cloudstore_codefolder f where 1=1 and f.parentid = ? and f.deleted = ? and f.attribute != ? and f.status = ?";
        recordSet.executeQuery(countSql, "root", 0, "system", "released");
        if (recordSet.next()) {
            String releaseCount = recordSet.getString("releaseCount");
            return Integer.valueOf(releaseCount);
        }
        return 0;
    }

    /**
     * 获取已发布应用(文档)的名称和id
     *
     * @return
     */
    public Map<String, String> releaseNameAndId() {
        // Same filter as releaseCount. Names are raw, not flow-formatted, and both strings end
        // with a trailing comma, e.g. "a,b," and "id1,id2,"; no rows gives two empty strings.
        String releaseNames = "";
        String releaseIds = "";
        Map<String, String> map = new HashMap<String, String>();
        RecordSet recordSet = new RecordSet();
        String nameSql = "select id,name from cloudstore_codefolder f where 1=1 and f.parentid = ? and f.deleted = ? and f.attribute != ? and f.status = ?";
        recordSet.executeQuery(nameSql, "root", 0, "system", "released");
        while (recordSet.next()) {
            releaseNames += recordSet.getString("name") + ",";
            releaseIds += recordSet.getString("id") + ",";
        }
        map.put("releaseNames", releaseNames);
        map.put("releaseIds", releaseIds);
        return map;
    }


    /**
     * 获取已发布应用(文档)的名称(URL编码)
     *
     * @return
     */
    public Map<String, String> releaseDatas() {
        // Same rows again, but the names are flow-formatted and the comma-joined list is
        // URL-encoded as UTF-8 under "releaseNames". Any exception leaves the map as built so far,
        // possibly empty.
        StringBuilder ids = new StringBuilder(), names = new StringBuilder();
        Map<String, String> map = new HashMap<>(2);
        try {
            RecordSet recordSet = new RecordSet();
            String nameSql = "select id,name,flownum from cloudstore_codefolder f where 1=1 and f.parentid = ? and f.deleted = ? and f.attribute != ? and f.status = ?";
            recordSet.executeQuery(nameSql, "root", 0, "system", "released");
            while (recordSet.next()) {
                String id = recordSet.getString("id");
                String name = recordSet.getString("name");
                int flownum = recordSet.getInt("flownum");
                ids.append(id).append(",");
                names.append(CodeEditUtil.flowName(name, flownum)).append(",");
            }
            map.put("releaseNames", URLEncoder.encode(names.toString(), "UTF-8"));
        } catch (Exception e) {
        }
        return map;
    }

    /**
     * Twelve placeholders; callers pass id, name, parentid, flownum, viewattr, deleted, shownum,
     * attribute, createdate, createtime, modifydate and modifytime in that order, as addConfFolder
     * and initAllConfFolder do.
     */
    public String insertFolderSql() {
        return "insert into cloudstore_codefolder (id,name,parentid,flownum,viewattr,deleted,shownum,attribute,createdate,createtime,modifydate,modifytime) values (?,?,?,?,?, ?,?,?,?,?, ?,?)";
    }

    /**
     * 获取配置信息
     *
     * @param appId
     * @return
     */
    public Map<String, Object> confParams(String appId) {
        // Result keys are the fixed file names, each mapped to a JSON object holding "content"
        // from the source attachment and "compiledContent", plus an id key per file such as
        // "config_id". A blank appId, or an app without matching files, gives an empty map.
        Map<String, Object> confParams = new HashMap<>(2);
        if (StringUtils.isNotBlank(appId)) {
            RecordSet rs = new RecordSet();
            // Only the app's live segments tagged "config" or "non-code" are read, which covers
            // the six files addConfFolder creates.
            rs.executeQuery("select id,name,flownum,attachmentid,compiledid,attribute from cloudstore_codesegment where deleted = ? and rootfolder = ? and (attribute = ? or attribute = ?)", 0, appId, "config", "non-code");
            while (rs.next()) {
                String id = rs.getString("id");
                String name = rs.getString("name");
                int flownum = rs.getInt("flownum");
                // Names are compared after flow formatting, so only rows whose formatted name
                // equals one of the six fixed names are stored; if two rows match the same name,
                // the later row overwrites the earlier one.
                name = CodeEditUtil.flowName(name, flownum);
                int attachmentId = rs.getInt("attachmentid");
                int compiledId = rs.getInt("compiledid");
                String attribute = rs.getString("attribute");
                JSONObject json = new JSONObject();
                // Both attachments are read for every row, even for rows whose name matches none
                // of the branches below.
                json.put("content", EcodeUtil.getAttachContent(attachmentId));
                json.put("compiledContent", EcodeUtil.getAttachContent(compiledId));
                if ("config.js".equals(name)) {
                    confParams.put("config.js", json);
                    confParams.put("config_id", id);
                } else if ("config_default.js".equals(name)) {
                    confParams.put("config_default.js", json);
                    confParams.put("config_default_id", id);
                } else if ("configLoad.js".equals(name)) {
                    confParams.put("configLoad.js", json);
                    confParams.put("configLoad_id", id);
                } else if ("configLoad_default.js".equals(name)) {
                    confParams.put("configLoad_default.js", json);
                    confParams.put("configLoad_default_id", id);
                } else if ("config.json".equals(name)) {
                    confParams.put("config.json", json);
                    confParams.put("configJson_id", id);
                } else if ("config_default.json".equals(name)) {
                    confParams.put("config_default.json", json);
                    confParams.put("configJson_default_id", id);
                }
            }
        }
        return confParams;
    }

    /**
     * 获取config和configLoad相关js的配置信息
     *
     * @param appId
     * @return
     */
    public Map<String, Object> getConfJson(String appId) {
        String config = "config.json";
        String configDefault = "configDefault.json";
        Map<String, Object> confParams = new HashMap<>(2);
        if (StringUtils.isNotBlank(appId)) {
            RecordSet rs = new RecordSet();
            // Same query and map layout as confParams, but only the four js files are mapped; the
            // json files are read and then dropped.
            rs.executeQuery("select id,name,flownum,attachmentid,compiledid,attribute from cloudstore_codesegment where deleted = ? and rootfolder = ? and (attribute = ? or attribute = ?)", 0, appId, "config", "non-code");
            while (rs.next()) {
                String id = rs.getString("id");
                String name = rs.getString("name");
                int flownum = rs.getInt("flownum");
                name = CodeEditUtil.flowName(name, flownum);
                int attachmentId = rs.getInt("attachmentid");
                int compiledId = rs.getInt("compiledid");
                String attribute = rs.getString("attribute");
                JSONObject json = new JSONObject();
                json.put("content", EcodeUtil.getAttachContent(attachmentId));
                json.put("compiledContent", EcodeUtil.getAttachContent(compiledId));
                if ("config.js".equals(name)) {
                    confParams.put("config.js", json);
                    confParams.put("config_id", id);
                } else if ("config_default.js".equals(name)) {
                    confParams.put("config_default.js", json);
                    confParams.put("config_default_id", id);
                } else if ("configLoad.js".equals(name)) {
                    confParams.put("configLoad.js", json);
                    confParams.put("configLoad_id", id);
                } else if ("configLoad_default.js".equals(name)) {
                    confParams.put("configLoad_default.js", json);
                    confParams.put("configLoad_default_id", id);
                }
            }
        }
        return confParams;
    }


    /**
     * 生成配置文件信息
     *
     * @param appId
     * @param oldConf 存在code.js和default.js
     * @param newConf 存在code.js和default.js
     */
    public void generateConfParams(String appId, Map<String, Object> oldConf, Map<String, Object> newConf) {
        // Keeps the old user configuration; see the coverConfig overload.
        generateConfParams(appId, false, oldConf, newConf);
    }


    /**
     * 生成配置文件信息
     *
     * @param appId
     * @param coverConfig 是否覆盖配置
     * @param oldConf     存在code.js和default.js
     * @param newConf     存在code.js和default.js
     */
    public void generateConfParams(String appId, boolean coverConfig, Map<String, Object> oldConf, Map<String, Object> newConf) {
        // A blank appId leaves everything unchanged.
        if (StringUtils.isBlank(appId)) {
            return;
        }
        try {
            String configSrc = null, configCom = null;
            String configLoadSrc = null, configLoadCom = null;
            String configJsonSrc = null, configJsonCom = null;
            String defSrc = null, defCom = null;
            String defLoadSrc = null, defLoadCom = null;
            String defJsonSrc = null, defJsonCom = null;

            // From oldConf only the user-editable files are read (config.js, configLoad.js and
            // config.json); their _default entries are ignored.
            if (oldConf != null) {
                Object oldConfObj = oldConf.get("config.js");
                if (oldConfObj != null) {
                    JSONObject oldConfJson = (JSONObject) oldConfObj;
                    configSrc = oldConfJson.getString("content");
                    configCom = oldConfJson.getString("compiledContent");
                }
                Object oldConfLoadObj = oldConf.get("configLoad.js");
                if (oldConfLoadObj != null) {
                    JSONObject oldConfJson = (JSONObject) oldConfLoadObj;
                    configLoadSrc = oldConfJson.getString("content");
                    configLoadCom = oldConfJson.getString("compiledContent");
                }
                Object oldConfJsonObj = oldConf.get("config.json");
                if (oldConfJsonObj != null) {
                    JSONObject oldConfJson = (JSONObject) oldConfJsonObj;
                    configJsonSrc = oldConfJson.getString("content");
                    configJsonCom = oldConfJson.getString("compiledContent");
                }
            }

            // From newConf the same three non-default keys are read, and their contents become the
            // new defaults.
            if (newConf != null) {
                Object newConfObj = newConf.get("config.js");
                if (newConfObj != null) {
                    JSONObject newConfJson = (JSONObject) newConfObj;
                    defSrc = newConfJson.getString("content");
                    defCom = newConfJson.getString("compiledContent");
                }

                Object newConfLoadObj = newConf.get("configLoad.js");
                if (newConfLoadObj != null) {
                    JSONObject newConfJson = (JSONObject) newConfLoadObj;
                    defLoadSrc = newConfJson.getString("content");
                    defLoadCom = newConfJson.getString("compiledContent");
                }

                Object newConfJsonObj = newConf.get("config.json");
                if (newConfJsonObj != null) {
                    JSONObject newConfJson = (JSONObject) newConfJsonObj;
                    defJsonSrc = newConfJson.getString("content");
                    defJsonCom = newConfJson.getString("compiledContent");
                }
            }

            // Collects one SourceCode entry per new attachment id, with its content; the list is
            // written only after the config folder has been rebuilt.
            List<SourceCode> sourceCodeList = new ArrayList<>(8);

            // Every content, even null, goes through EcodeUtil.newAttachment; a result of 0 for an
            // old file is treated below as having no user copy.
            int confSrcId = EcodeUtil.newAttachment("config.js", configSrc);
            int confComId = EcodeUtil.newAttachment("config.js", configCom);

            int defSrcId = EcodeUtil.newAttachment("config_default.js", defSrc);
            int defComId = EcodeUtil.newAttachment("config_default.js", defCom);

            SourceCode defSrcSeg = new SourceCode();
            defSrcSeg.setId(defSrcId);
            defSrcSeg.setContent(defSrc);
            sourceCodeList.add(defSrcSeg);

            SourceCode defComSeg = new SourceCode();
            defComSeg.setId(defComId);
            defComSeg.setContent(defCom);
            sourceCodeList.add(defComSeg);

            // When confSrcId is 0 the user slot reuses the default's attachment ids, so both files
            // point at the same content; otherwise the old content gets its own SourceCode
            // entries. Example: confSrcId 0 with defSrcId 41 and defComId 42 leaves confSrcId 41
            // and confComId 42.
            if (confSrcId == 0) {
                confSrcId = defSrcId;
                confComId = defComId;
            } else {
                SourceCode configSrcSeg = new SourceCode();
                configSrcSeg.setId(confSrcId);
                configSrcSeg.setContent(configSrc);
                sourceCodeList.add(configSrcSeg);

                SourceCode configComSeg = new SourceCode();
                configComSeg.setId(confComId);
                configComSeg.setContent(configCom);
                sourceCodeList.add(configComSeg);
            }


            int confLoadSrcId = EcodeUtil.newAttachment("config.js", configLoadSrc);
            int confLoadComId = EcodeUtil.newAttachment("config.js", configLoadCom);

            int defLoadSrcId = EcodeUtil.newAttachment("config_default.js", defLoadSrc);
            int defLoadComId = EcodeUtil.newAttachment("config_default.js", defLoadCom);

            SourceCode defLoadSrcSeg = new SourceCode();
            defLoadSrcSeg.setId(defLoadSrcId);
            defLoadSrcSeg.setContent(defLoadSrc);
            sourceCodeList.add(defLoadSrcSeg);

            SourceCode defLoadComSeg = new SourceCode();
            defLoadComSeg.setId(defLoadComId);
            defLoadComSeg.setContent(defLoadCom);
            sourceCodeList.add(defLoadComSeg);

            // The same fallback, applied to configLoad.js.
            if (confLoadSrcId == 0) {
                confLoadSrcId = defLoadSrcId;
                confLoadComId = defLoadComId;
            } else {
                SourceCode configLoadSrcSeg = new SourceCode();
                configLoadSrcSeg.setId(confLoadSrcId);
                configLoadSrcSeg.setContent(configLoadSrc);
                sourceCodeList.add(configLoadSrcSeg);

                SourceCode configLoadComSeg = new SourceCode();
                configLoadComSeg.setId(confLoadComId);
                configLoadComSeg.setContent(configLoadCom);
                sourceCodeList.add(configLoadComSeg);
            }

            //json
            int confJsonSrcId = EcodeUtil.newAttachment("config.json", configJsonSrc);
            int confJsonComId = EcodeUtil.newAttachment("config.json", configJsonCom);

            int defJsonSrcId = EcodeUtil.newAttachment("config_default.json", defJsonSrc);
            int defJsonComId = EcodeUtil.newAttachment("config_default.json", defJsonCom);

            SourceCode defJsonSrcSeg = new SourceCode();
            defJsonSrcSeg.setId(defJsonSrcId);
            defJsonSrcSeg.setContent(defJsonSrc);
            sourceCodeList.add(defJsonSrcSeg);

            SourceCode defJsonComSeg = new SourceCode();
            defJsonComSeg.setId(defJsonComId);
            defJsonComSeg.setContent(defJsonCom);
            sourceCodeList.add(defJsonComSeg);

            // The same fallback, applied to config.json.
            if (confJsonSrcId == 0) {
                confJsonSrcId = defJsonSrcId;
                confJsonComId = defJsonComId;
            } else {
                SourceCode configJsonSrcSeg = new SourceCode();
                configJsonSrcSeg.setId(confJsonSrcId);
                configJsonSrcSeg.setContent(configJsonSrc);
                sourceCodeList.add(configJsonSrcSeg);

                SourceCode configJsonComSeg = new SourceCode();
                configJsonComSeg.setId(confJsonComId);
                configJsonComSeg.setContent(configJsonCom);
                sourceCodeList.add(configJsonComSeg);
            }

            try {
                RecordSet rs = new RecordSet();
                // The current live config folder is soft-deleted, with its segments, before a new
                // one is built, because addConfFolder returns early while a live config folder
                // exists. Only the first match is deleted.
                rs.executeQuery("select id from cloudstore_codefolder where parentid = ? and attribute = ? and deleted = ?", appId, "config", 0);
                if (rs.next()) {
                    String id = rs.getString("id");
                    CodeFolderDao folderDao = new CodeFolderDao();
                    folderDao.logicalDelete(id);
                }
                // With coverConfig, the new contents fill the user-editable slots and every
                // default slot gets 0; without it, the old contents stay as the user files and the
                // new ones become the defaults.
                if (coverConfig) {
                    addConfFolder(appId, defSrcId, defComId, 0, 0, defLoadSrcId, defLoadComId, 0, 0, defJsonSrcId, defJsonComId, 0, 0);
                } else {
                    addConfFolder(appId, confSrcId, confComId, defSrcId, defComId, confLoadSrcId, confLoadComId,
                            defLoadSrcId, defLoadComId, confJsonSrcId, confJsonComId, defJsonSrcId, defJsonComId);
                }
                // SourceCode rows are written after the folder and its segments. Errors in this
                // block or the outer one are only printed, and the soft delete above is not
                // undone.
                new SourceCodeDao().batchInsert(sourceCodeList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores content as one new attachment and points both the source and the compiled id of
     * segment id at it; returns the executeUpdate result, or false for a blank id.
     */
    public boolean configUpdate(String id, String content) throws EcodeException {
        if (StringUtils.isNotBlank(id)) {
            int attachId = EcodeUtil.newAttachment("config.json", content);
            String sql = "update cloudstore_codesegment set attachmentid = ?,compiledid = ? where id = ?";
            RecordSet rs = new RecordSet();
            return rs.executeUpdate(sql, attachId, attachId, id);
        }
        return false;
    }

    /**
     * 所有文档id
     *
     * @return
     */
    public String allFolderIds() {
        // Returns a comma-terminated list of live top-level folder ids other than system ones; in
        // SQL a null attribute fails the != test, so folders without an attribute are left out
        // too.
        String folderIds = "";
        String sql = "select * from cloudstore_codefolder where deleted = ? and parentid = ? and attribute != ?";
        RecordSet rs = new RecordSet();
        rs.executeQuery(sql, 0, "root", "system");
        while (rs.next()) {
            folderIds += rs.getString("id") + ",";
        }
        return folderIds;
    }

    /**
     * True only when islocked is exactly "y"; a blank or unknown id gives false.
     */
    public boolean islocked(String appId) {
        if (StringUtils.isNotBlank(appId)) {
            RecordSet rs = new RecordSet();
            rs.executeQuery("select islocked from cloudstore_codefolder where id = ?", appId);
            if (rs.next()) {
                String islocked = rs.getString("islocked");
                return "y".equals(islocked);
            }
        }
        return false;
    }

    public void setPreStateOrder(String appId, float order) {
        // A blank appId is a no-op.
        if (StringUtils.isNotBlank(appId)) {
            RecordSet rs = new RecordSet();
            rs.executeUpdate("update cloudstore_codefolder set prestateorder = ? where id = ?", order, appId);
        }
    }

    /**
     * 替换portalId
     *
     * @param appId
     * @param portalId
     */
    public void replacePortalId(String appId, String portalId) {
        // Both the app id and the portal id must be non-blank.
        if (StringUtils.isBlank(portalId) || StringUtils.isBlank(appId)) return;
        CodeSegmentDao segmentDao = new CodeSegmentDao();
        // Every js file of the app is scanned for the literal ${featuredPortal} placeholder in its
        // source.
        List<CodeSegment> codeList = segmentDao.getFiles(appId, "js");
        if (codeList.size() > 0) {
            try {
                for (CodeSegment code : codeList) {
                    int attachmentId = code.getAttachmentId();
                    int compiledId = code.getCompiledId();
                    String id = code.getId();
                    String name = code.getName();
                    String content = EcodeUtil.getAttachContent(attachmentId);
                    if (StringUtils.isNotBlank(content)) {
                        // portalId is used as a replaceAll replacement string, so a $ or a
                        // backslash in it is read as a group reference or an escape rather than
                        // copied as is.
                        String contents = content.replaceAll("\\$\\{featuredPortal\\}", portalId);
                        // Files whose source has no placeholder are skipped, so only changed files
                        // get new attachments.
                        if (StringUtils.equals(content, contents)) continue;
                        // Source and compiled content are both stored as new attachments and the
                        // segment is switched to them; the compiled copy gets the same
                        // replacement.
                        attachmentId = EcodeUtil.newAttachment(name, contents);
                        String compiledContent = EcodeUtil.getAttachContent(compiledId);
                        compiledContent = compiledContent.replaceAll("\\$\\{featuredPortal\\}", portalId);
                        compiledId = EcodeUtil.newAttachment(name, compiledContent);
                        segmentDao.updateFile(id, attachmentId, compiledId);
                    }
                }
            } catch (Exception e) {
                // An exception ends the loop, leaving earlier files updated and later ones
                // untouched.
                e.printStackTrace();
            }
        }
    }

    /**
     * 文件夹是否有子集
     *
     * @param folderId
     * @return
     */
    public boolean hasChild(String folderId) {
        // Three checks run in turn and stop at the first hit: live subfolders, then live segments
        // with this folderid, then any cloudstore_resource row with this parentid, which has no
        // deleted filter.
        if (StringUtils.isBlank(folderId)) {
            return false;
        }
        RecordSet rs = new RecordSet();
        rs.executeQuery("select id from cloudstore_codefolder where deleted = ? and parentid = ?", 0, folderId);
        if (rs.next()) {
            return true;
        }
        rs.executeQuery("select id from cloudstore_codesegment where deleted = ? and folderid = ?", 0, folderId);
        if (rs.next()) {
            return true;
        }
        rs.executeQuery("select id from cloudstore_resource where parentid = ?", folderId);
        if (rs.next()) {
            return true;
        }
        return false;
    }

    public boolean isGrand(String appId) {
        // Only an exact "y" counts, and deleted rows are not excluded; checkGrand differs on both
        // points.
        boolean grand = false;
        try {
            RecordSet rs = new RecordSet();
            rs.executeQuery("select grand from cloudstore_codefolder where id = ?", appId);
            if (rs.next()) {
                if ("y".equals(rs.getString("grand"))) {
                    grand = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return grand;
    }


    /**
     * Returns JSON with "appId" and, when a cloudstore_folderversion row exists, the newest row's
     * modify date and time under keys built from the app id. Example: appId "x1" gives
     * "x1_modifydate" and "x1_modifytime".
     */
    public String versionJson(String appId) {
        JSONObject json = new JSONObject();
        try {
            json.put("appId", appId);
            if (StringUtils.isNotBlank(appId)) {

                RecordSet rs = new RecordSet();
                rs.executeQuery("select * from cloudstore_folderversion where folderid = ? order by modifydate desc,modifytime desc", appId);
                if (rs.next()) {
                    String modifyDate = rs.getString("modifydate");
                    String modifyTime = rs.getString("modifytime");
                    json.put(appId + "_modifydate", modifyDate);
                    json.put(appId + "_modifytime", modifyTime);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toJSONString();
    }

    //是否修改过
    public boolean hasModified(String appId) {
        // Only "y" counts; an unknown or blank id gives false.
        if (StringUtils.isNotBlank(appId)) {
            RecordSet rs = new RecordSet();
            rs.executeQuery("select id,modifiedstatus from cloudstore_codefolder where id = ?", appId);
            if (rs.next()) {
                String modifiedStatus = rs.getString("modifiedstatus");
                return "y".equals(modifiedStatus);
            }
        }
        return false;
    }

    //打开更改标志
    public void openModifiedStatus(String appId) {
        setModifiedStatus(appId, "y");
    }

    //关闭更改标志
    public void closeModifiedStatus(String appId) {
        setModifiedStatus(appId, "n");
    }

    /**
     * Writes any status it is given; the open and close helpers pass "y" and "n". A blank id is
     * ignored, and errors are printed.
     */
    public void setModifiedStatus(String appId, String status) {
        try {
            if (StringUtils.isNotBlank(appId)) {
                RecordSet rs = new RecordSet();
                rs.executeUpdate("update cloudstore_codefolder set modifiedstatus = ? where id = ?", status, appId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 云商店里面的demoid
     *
     * @param folderIds
     * @return
     */
    public String initialappids(String folderIds) {
        // The comma-separated input is matched against the foldertype column, not against folder
        // ids. The output is a comma-terminated list of initialappid values from live rows that
        // have both initialappid and caseversion set.
        String initialappids = "";
        List<String> folderIdList = new ArrayList<>();
        Object[] objects = DBUtil.transListIn(folderIds, folderIdList);
        String sql = "select initialappid,caseversion from cloudstore_codefolder where initialappid is not null and caseversion is not null and deleted = 0 and foldertype in (" + objects[0] + ") ";
        RecordSet recordSet = new RecordSet();
        recordSet.executeQuery(sql, folderIdList);
        while (recordSet.next()) {
            String initialappid = recordSet.getString("initialappid");
            initialappids += initialappid + ",";
        }
        return initialappids;
    }

    public void generateFolder(String src, String target) {
        // Copies only flownum from src to target, so target's flow-formatted name uses the same
        // number as src's.
        Folder srcFolder = getFolder(src);
        int flowNum = srcFolder.getFlowNum();
        updateFlowNum(target, flowNum);

    }

    /**
     * 更新流水号
     */
    public void updateFlowNum(String folderId, int flowNum) {
        // Sets flownum directly, without checking sibling names as folderFlowNum does.
        RecordSet recordSet = new RecordSet();
        String sql = "update cloudstore_codefolder set flownum = ? where id = ?";
        recordSet.executeUpdate(sql, flowNum, folderId);
    }

    /**
     * 获取案例应用列表
     * typeId 文件夹分类id，逗号分隔
     */
    public List<Folder> getDemoFolder(String typeId) {
        // typeId may hold several comma-separated type ids. The returned folders carry only id,
        // raw name (not flow-formatted), caseversion and initialappid.
        List<Folder> folderList = new ArrayList<>();
        List<String> folderIds = new ArrayList<>();
        Object[] objects = DBUtil.transListIn(typeId, folderIds);
        String sql = "select * from cloudstore_codefolder where caseversion is not null and initialappid is not null and deleted = 0 and foldertype in (" + objects[0] + ")";
        RecordSet recordSet = new RecordSet();
        recordSet.executeQuery(sql, folderIds);
        while (recordSet.next()) {
            Folder folder = new Folder();
            folder.setId(recordSet.getString("id"));
            folder.setName(recordSet.getString("name"));
            folder.setCaseVersion(recordSet.getString("caseversion"));
            folder.setInitialAppId(recordSet.getString("initialappid"));
            folderList.add(folder);
        }
        return folderList;
    }

    /**
     * Like getFolder, but only for live rows that have a caseversion, otherwise null; initialappid
     * and cloudsharing are not filled.
     */
    public Folder getFolderById(String id) {
        Folder folder = new Folder();
        if (StringUtils.isBlank(id)) {
            return null;
        }
        RecordSet rs = new RecordSet();
        rs.executeQuery("select * from cloudstore_codefolder where id = ? and caseversion is not null and deleted = 0", id);
        if (rs.next()) {
            folder.setId(id);
            int viewAttr = rs.getInt("viewattr");
            int type = rs.getInt("type");
            int flowNum = rs.getInt("flownum");
            int deleted = rs.getInt("deleted");
            int creater = rs.getInt("creater");
            String name = rs.getString("name");
            name = CodeEditUtil.flowName(name, flowNum);
            String parentId = rs.getString("parentid");
            String folderType = rs.getString("foldertype");
            String status = rs.getString("status");
            String shareMd = rs.getString("sharemd");
            String attribute = rs.getString("attribute");
            String debugMode = rs.getString("debugmode");
            String grand = rs.getString("grand");
            String islocked = rs.getString("islocked");
            folder.setFlowNum(flowNum);
            folder.setUserid(creater);
            folder.setDeleted(deleted);
            folder.setName(name);
            folder.setStatus(status);
            folder.setShareMd(shareMd);
            folder.setAttribute(attribute);
            folder.setType(type);
            folder.setViewAttr(viewAttr);
            folder.setParentId(parentId);
            folder.setFolderType(folderType);
            folder.setDebugMode(debugMode);
            folder.setGrand(grand);
            folder.setCaseVersion(rs.getString("caseversion"));
            folder.setLockFlag("y".equals(islocked));
            return folder;
        }
        return null;
    }

    public String exportZipName(String folderIds) {
        // The name comes from the first row returned for the ids, which the query does not order.
        // Example: a single id for "demo" with flownum n gives flowName("demo", n) + ".zip".
        String name = null;
        if (StringUtils.isNotBlank(folderIds)) {
            // ids, from string2List, supplies the count used below, while params drives the query.
            List<String> ids = CodeEditUtil.string2List(folderIds);
            List<String> params = new ArrayList<>(1);
            Object[] objects = DBUtil.transListIn(folderIds, params);
            if (params.size() > 0) {
                RecordSet rs = new RecordSet();
                rs.executeQuery("select name,flownum from cloudstore_codefolder where id in (" + objects[0] + ")", params);
                if (rs.next()) {
                    String fName = rs.getString("name");
                    int flownum = rs.getInt("flownum");
                    name = CodeEditUtil.flowName(fName, flownum) + ".zip";
                }
            }
            // Several ids append a fixed suffix, the id count and a second ".zip" to the first
            // name; three ids give the first name, ".zip", the suffix, "3" and ".zip".
            if (ids.size() <= 1) {
                return name;
            }
            name += "_\u603b\u8ba1" + ids.size() + ".zip";
        }
        return name;
    }

    /**
     * Case-insensitive test for "y" on a live row; deleted rows give false.
     */
    public boolean checkGrand(String id) {
        boolean res = false;
        String sql = "select grand from cloudstore_codefolder where id = ? and deleted = ?";
        RecordSet recordSet = new RecordSet();
        recordSet.executeQuery(sql, id, 0);
        if (recordSet.next()) {
            if (StringUtils.equalsIgnoreCase("y", recordSet.getString("grand"))) {
                res = true;
            }
        }
        return res;
    }

    public void updateGrand(String appId, String grand) {
        // A blank grand value is ignored.
        if (StringUtils.isNotBlank(grand)) {
            String sql = "update cloudstore_codefolder set grand = ? where id = ?";
            RecordSet recordSet = new RecordSet();
            recordSet.executeUpdate(sql, grand, appId);
        }
    }

    /**
     * appId may be a comma-separated list; every listed row gets the same develop value.
     */
    public void updateDevelop(String appId, String develop) {
        if (StringUtils.isNotBlank(appId)) {
            List<String> params = new ArrayList<>();
            Object[] objects = DBUtil.transListIn(appId, params);
            String sql = "update cloudstore_codefolder set develop = ? where id in (" + objects[0] + ")";
            RecordSet recordSet = new RecordSet();
            recordSet.executeUpdate(sql, develop, params);
        }
    }

    /**
     * Returns, comma-terminated, those ids from the list that are live and whose cloudsharing is
     * "applying".
     */
    public String folderStatus(String folderIds) {
        String res = "";
        RecordSet recordSet = new RecordSet();
        List<String> list = new ArrayList<>();
        Object[] objects = DBUtil.transListIn(folderIds, list);
        String sql = "select id from cloudstore_codefolder where cloudsharing = 'applying' and deleted = 0 and id in (" + objects[0] + ")";
        recordSet.executeQuery(sql, list);
        while (recordSet.next()) {
            res += recordSet.getString("id") + ",";
        }
        return res;
    }


    /**
     * Returns null when typeId has no live type row or when that type's name differs from the
     * fixed name compared below; otherwise it lists the type's live folders that have a
     * caseversion. On an exception, the folders gathered so far are returned.
     */
    public List<Folder> getFolderByType(String typeId) {
        List<Folder> folders = new ArrayList<>();
        try {
            RecordSet recordSet = new RecordSet();
            String sql = "select name from cloudstore_foldertype where id = ? and deleted = ?";
            recordSet.executeQuery(sql, typeId, 0);
            if (!recordSet.next()) return null;
            // The type name must equal a fixed string, so only that one type yields a list.
            if (!StringUtils.equals("\u4e91\u5546\u5e97", recordSet.getString("name"))) return null;
            sql = "select * from cloudstore_codefolder where foldertype = ? and caseversion is not null and deleted = ?";
            recordSet.executeQuery(sql, typeId, 0);
            while (recordSet.next()) {
                Folder folder = new Folder();
                String id = recordSet.getString("id");
                String parentId = recordSet.getString("parentid");
                if ("root".equals(parentId)) {
                    parentId = "";
                }
                String name = recordSet.getString("name");
                int flowNum = recordSet.getInt("flownum");
                name = CodeEditUtil.flowName(name, flowNum);
                String rootFolder = recordSet.getString("rootfolder");
                folder.setId(id);
                folder.setRootFolder(rootFolder);
                folder.setFolderType(recordSet.getString("foldertype"));
                folder.setName(name);
                folder.setType(recordSet.getInt("type"));
                folder.setFlowNum(flowNum);
                folder.setParentId(parentId);
                folder.setCaseVersion(recordSet.getString("caseversion"));
                folder.setStatus(recordSet.getString("status"));
                folder.setCreTime(recordSet.getString("createdate") + " " + recordSet.getString("createtime"));
                folder.setModTime(recordSet.getString("modifydate") + " " + recordSet.getString("modifytime"));
                folders.add(folder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return folders;
    }

    /**
     * Finds a live top-level folder in the type whose name is typeName followed by a fixed suffix,
     * returning a Folder with only id and raw name, or null.
     */
    public Folder docFolder(String typeId, String typeName) {
        Folder folder = null;
        try {
            String sql = "select * from cloudstore_codefolder where foldertype = ? and deleted = ? and parentid = ? and name = ?";
            RecordSet recordSet = new RecordSet();
            recordSet.executeQuery(sql, typeId, 0, "root", typeName + "\u6587\u6863");
            if (recordSet.next()) {
                String id = recordSet.getString("id");
                String name = recordSet.getString("name");
                folder = new Folder();
                folder.setId(id);
                folder.setName(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return folder;
    }

    /**
     * Builds, for each requested app, the js and css made from its pre-state segments: "jsList"
     * and "cssList" map app id to text. Apps with no pre-state segments are absent from both maps,
     * and an empty list returns two empty maps.
     */
    public Map<String, Object> getInitByAppId(List<String> appIdList) {
        Map<String, Object> datas = new HashMap<>(2);
        Map<String, Object> res = new HashMap<>(appIdList.size());
        Map<String, String> jsList = new HashMap<>(appIdList.size());
        Map<String, String> cssList = new HashMap<>(appIdList.size());
        if (appIdList.size() > 0) {
            // Each app gets an empty bucket first, so rows can be appended by rootfolder; every
            // row's rootfolder was in the IN list, so res.get finds its bucket.
            for (String appId : appIdList) {
                List<Map<String, Object>> list = new ArrayList<>();
                res.put(appId, list);
            }
            List<String> params = new ArrayList<>();
            Object[] objects = DBUtil.transListIn(CodeEditUtil.list2string(appIdList), params);
            // Only live segments in "pre-state" are read, in whatever order the database returns
            // them.
            String sql = "select id,name,flownum,compiledid,attribute,rootfolder,fileextension from cloudstore_codesegment where deleted = 0 and state = ? and rootfolder in (" + objects[0] + ")";
            RecordSet rs = new RecordSet();
            rs.executeQuery(sql, "pre-state", params);
            while (rs.next()) {
                Map<String, Object> map = new HashMap<>(3);
                String id = rs.getString("id");
                String attribute = rs.getString("attribute");
                String appId = rs.getString("rootFolder");
                String extension = rs.getString("fileextension");
                int codeId = rs.getInt("compiledid");
                String name = CodeEditUtil.flowName(rs.getString("name"), rs.getInt("flownum"));
                map.put("id", id);
                map.put("name", name);
                map.put("codeId", codeId);
                map.put("attribute", attribute);
                map.put("extension", extension);
                ((List) (res.get(appId))).add(map);
            }
            if (!res.isEmpty()) {
                for (String appId : appIdList) {
                    List<Map<String, Object>> list = (List<Map<String, Object>>) res.get(appId);
                    if (list.size() > 0) {
                        StringBuilder config = new StringBuilder();
                        int configId = 0;
                        int configDefId = 0;
                        StringBuilder businessJs = new StringBuilder();
                        StringBuilder businessCss = new StringBuilder();
                        for (Map<String, Object> map : list) {
                            // codeId was boxed when it was put into the map, and the cast unboxes
                            // it.
                            int codeId = (int) map.get("codeId");
                            String name = (String) map.get("name");
                            String attribute = (String) map.get("attribute");
                            String extension = (String) map.get("extension");
                            // The row tagged "config" supplies configId and the row tagged
                            // "non-code" supplies configDefId, and neither is added to the
                            // business code; if several such rows exist, the last one read wins.
                            if ("config".equals(attribute)) {
                                configId = codeId;
                                continue;
                            } else if ("non-code".equals(attribute)) {
                                configDefId = codeId;
                                continue;
                            }
                            // Other js files pass through writeJS one by one, while css is joined
                            // as stored.
                            if ("js".equals(extension)) {
                                businessJs.append(CodeEditUtil.writeJS(EcodeUtil.getAttachContent(codeId))).append("\n");
                            } else if ("css".equals(extension)) {
                                businessCss.append(EcodeUtil.getAttachContent(codeId)).append("\n");
                            }
                        }
                        // A configId of 0 or below falls back to the default file. Example:
                        // config.js with compiled id 0 and config_default.js with 57 gives
                        // configId 57.
                        configId = configId <= 0 ? configDefId : configId;
                        // The config script comes first, followed by all the business js, and the
                        // three placeholder replacements run on the combined text; the css gets no
                        // replacement.
                        config.append(CodeEditUtil.writeJS(EcodeUtil.getAttachContent(configId))).append("\n").append(businessJs);
                        String data = config.toString();
                        data = CodeEditUtil.replaceAppId(appId, data);
                        data = CodeEditUtil.replaceAppRes(appId, data);
                        data = CodeEditUtil.replaceAppJson(appId, data);
                        jsList.put(appId, data);
                        cssList.put(appId, businessCss.toString());
                    }
                }
            }
        }
        datas.put("jsList", jsList);
        datas.put("cssList", cssList);
        return datas;
    }

    /**
     * Deletes the cloudstore_plugin rows named folderId plus ".zip"; errors are printed.
     */
    public void delPlugin(String folderId) {
        try {
            RecordSet recordSet = new RecordSet();
            String sql = "delete from cloudstore_plugin where name = ?";
            String zipName = folderId + ".zip";
            recordSet.executeUpdate(sql, zipName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Twenty-four placeholders, from id to businessId in the listed order; callers must supply
     * their values in exactly this order.
     */
    public static String insertSql() {
        return "insert into cloudstore_codefolder (id,name,parentid,description,creater,flownum,shownum,deleted,depth,status,version,createdate,createtime,modifydate,modifytime,attribute,foldertype,sharemd,islocked,grand,initialappid,debugmode,caseversion,businessId) values (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?)";
    }

    /**
     * Same as insertSql, with app_id appended as a 25th column and placeholder.
     */
    public static String insertSqlWithAppId() {
        return "insert into cloudstore_codefolder (id,name,parentid,description,creater,flownum,shownum,deleted,depth,status,version,createdate,createtime,modifydate,modifytime,attribute,foldertype,sharemd,islocked,grand,initialappid,debugmode,caseversion,businessId,app_id) values (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?)";
    }
}
