/*
 * Reads and writes the cloudstore_foldertype table. Its rows form a tree of groups: each row's
 * parentid holds another group's id or the literal "root". The class also reads
 * cloudstore_codefolder, the apps and folders filed under a group. A name is stored with a
 * separate flow number, and CodeEditUtil.flowName(name, number) gives the name shown; flowNum
 * picks the lowest number whose shown name no non-deleted sibling uses, and inserts, renames,
 * moves and copies all go through it. Subtree helpers follow parentid links down (getSubType) or
 * up (getParType, getRootType, typeRoot), and the tree builders use the upward walks to wrap a
 * file, folder or group in its chain of ancestors.
 */
package com.pritavel.dev.dao;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.bean.EcodeSearch;
import com.pritavel.dev.bean.FolderType;
import com.pritavel.dev.entry.AuthorityManager;
import com.pritavel.dev.entry.TreeType;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.DateUtil;
import com.pritavel.dev.util.EcodeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

import weaver.conn.DBUtil;
import weaver.conn.RecordSet;
import weaver.general.Util;
import weaver.hrm.User;

public class FolderTypeDao {

    public FolderTypeDao() {

    }

    /**
     * Lists the non-deleted direct children of typeId, sorted by shownum, then createdate, then
     * createtime. A blank typeId means the top level, "root". Each name is first formatted for the
     * user's language and then combined with its flow number. The result is whatever
     * AuthorityManager.hasRightByType returns for this list and user.
     */
    public List<FolderType> typeList(String typeId,User user) {
        if (StringUtils.isBlank(typeId)) {
            typeId = "root";
        }
        CodeEditDao editDao = new CodeEditDao();
        List<FolderType> datas = new ArrayList<FolderType>();
        RecordSet rs = new RecordSet();
        String sql = "select * from cloudstore_foldertype where deleted = ? and parentid = ? order by shownum,createdate,createtime asc";
        rs.executeQuery(sql, 0, typeId);
        while (rs.next()) {
            String id = rs.getString("id");
            String name = rs.getString("name");
            name = Util.formatMultiLang(name,user.getLanguage()+"");
            int showNum = rs.getInt("shownum");
            int flowNum = rs.getInt("flownum");
            int creater = rs.getInt("creater");
            String status = rs.getString("status");
            String parentId = rs.getString("parentid");
            String createDate = rs.getString("createdate");
            String createTime = rs.getString("createtime");
            String modifyDate = rs.getString("modifydate");
            String modifyTime = rs.getString("modifytime");
            String allowRelease = rs.getString("allowrelease");
            String businessType = rs.getString("businesstype");
            String cloudSharing = rs.getString("cloudsharing");
            String caseVersion = rs.getString("caseversion");
            String businessId = rs.getString("businessid");
            String officialPlugin = rs.getString("officialplugin");
            FolderType type = new FolderType();
            type.setId(id);
            type.setName(CodeEditUtil.flowName(name, flowNum));
            type.setParentId(parentId);
            type.setShowNum(showNum);
            type.setFlowNum(flowNum);
            type.setCreater(creater);
            type.setCreaterName(editDao.getUserName(creater));
            type.setStatus(status);
            type.setCreTime(createDate + " " + createTime);
            type.setModTime(modifyDate + " " + modifyTime);
            type.setAllowRelease(allowRelease);
            type.setBusinessType(businessType);
            type.setCloudSharing(cloudSharing);
            type.setCaseVersion(caseVersion);
            type.setBusinessId(businessId);
            type.setOfficialPlugin(officialPlugin);
            // hasChildv2 also drives businessType. 1 (child groups exist) forces "type". 2 (only
            // apps exist) forces "project". 0 keeps the stored column. So the value shown here can
            // differ from what checkIfProject reads from the table.
            int hasChildv2 = hasChildv2(id);
            if (hasChildv2 > 0) {
                type.setHasChild(true);
            } else {
                type.setHasChild(false);
            }
            if (hasChildv2 == 1) {
                type.setBusinessType("type");
            } else if (hasChildv2 == 2) {
                type.setBusinessType("project");
            }
            datas.add(type);
        }
        AuthorityManager manager = new AuthorityManager();
        List<FolderType> list = manager.hasRightByType(datas,user);
        return list;
    }


    /**
     * Creates a top-level-style group with a fresh 32-character id (a UUID with its dashes
     * removed) and no status. It returns the id and writes the id and shown name back into type.
     */
    public String insert(FolderType type, String clientIp) throws Exception {
        String id = UUID.randomUUID().toString().replaceAll("-", "");
        String name = type.getName();
        if (StringUtils.isBlank(name) || !CodeEditUtil.regulatedName(name)) {
            throw new EcodeException(ExceptionEnum.ILLEGAL_NAME);
        }
        String parentId = type.getParentId();
        // shownum is one above the largest shownum among all non-deleted groups, not just
        // siblings. Example: if the largest is 7, the new group gets 8 and sorts after every
        // existing group in typeList.
        int showNum = maxShowNum() + 1;
        // flowNum is computed before the insert, so the new row is not yet among the names it
        // compares against.
        int flowNum = flowNum(parentId, name);
        int creater = type.getCreater();
        int deleted = 0;
        String date = DateUtil.getNowDate();
        String time = DateUtil.getNowTime();
        RecordSet rs = new RecordSet();
        String sql = insert();
        // The argument order must match the twelve placeholders in the static insert() SQL: id,
        // name, shownum, flownum, creater, deleted, status, two date/time pairs, parentid.
        rs.executeUpdate(sql, id, name, showNum, flowNum, creater, deleted, null, date, time, date, time, parentId);
        type.setId(id);
        // The caller's object ends up holding the shown name, while the table keeps the raw name
        // plus its flow number.
        type.setName(CodeEditUtil.flowName(name, flowNum));
        return id;
    }

    /**
     * Inserts a group whose id the caller supplies, used by the copy routines. A blank id returns
     * null and writes nothing. An id already in the table, deleted or not, is renamed and revived
     * instead, and null is also returned. Only a fresh insert returns the id.
     */
    public String insertType(FolderType type) throws Exception {
        String id = type.getId();
        if (StringUtils.isBlank(id)) {
            return null;
        }
        boolean exist = typeExist(id);
        if (exist) {
            // updateName runs before updateStatus, so an invalid name throws while a deleted row
            // still stays deleted.
            updateName(id, type.getName());
            updateStatus(id);
            return null;
        }
        String name = type.getName();
        if (StringUtils.isBlank(name) || !CodeEditUtil.regulatedName(name)) {
            throw new EcodeException(ExceptionEnum.ILLEGAL_NAME);
        }
        String parentId = type.getParentId();
        // parentIdExist accepts a blank parent or "root", so a group can be inserted at the top
        // level without a lookup.
        if (!parentIdExist(parentId)) {
            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
        }
        String businessId = type.getBusinessId();
        String businessType = type.getBusinessType();
        String officialPlugin = type.getOfficialPlugin();
        // Only id, name, parentId, creater and the business fields are taken from type. showNum
        // here comes from the global maximum, and status is stored as null.
        int showNum = maxShowNum() + 1;
        int flowNum = flowNum(parentId, name);
        int creater = type.getCreater();
        int deleted = 0;
        String date = DateUtil.getNowDate();
        String time = DateUtil.getNowTime();
        RecordSet rs = new RecordSet();
        String sql = "insert into cloudstore_foldertype (id,name,shownum,flownum,creater,deleted,status,createdate,createtime,modifydate,modifytime,parentid,businessid,businesstype,officialplugin) values (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?)";
        rs.executeUpdate(sql, id, name, showNum, flowNum, creater, deleted, null, date, time, date, time, parentId, businessId, businessType, officialPlugin);
        return id;
    }

    /**
     * Renames an existing group after four checks, each of which throws: the id must exist, the
     * name must not be blank, the id must not be one fixed value, and the name must pass
     * regulatedName.
     */
    public void updateTypeName(String id, String name, int userId,  String clientIp) throws Exception {
        boolean typeExist = typeExist(id);
        if (!typeExist) {
            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
        }
        if (StringUtils.isBlank(name)) {
            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
        }
        if ("f7dc85d3db774409b45d82b4f91668c6".equals(id)) {
            throw new EcodeException(ExceptionEnum.OPERATING_NOT_PERMIT);
        }
        boolean regulateName = CodeEditUtil.regulatedName(name);
        if (!regulateName) {
            throw new EcodeException(ExceptionEnum.ILLEGAL_NAME);
        }
        // originName is the shown name (raw name plus flow suffix). Passing the name exactly as
        // currently shown is treated as no change and writes nothing.
        String originName = getName(id);
        if (StringUtils.equals(name, originName)) {
            return;
        }
        String parentId = getParentId(id);
        // The group's own row is still among its siblings in nameList, so its current shown name
        // counts as taken. Example: if the group currently shows as name with flow 0, renaming to
        // a name whose flow-0 form equals that shown name moves it to flow 1.
        int flowNum = flowNum(parentId, name);
        String date = DateUtil.getNowDate();
        String time = DateUtil.getNowTime();
        RecordSet rs = new RecordSet();
        String sql = "update cloudstore_foldertype set name = ?,flownum = ?,modifydate = ?,modifytime = ? where id = ?";
        rs.executeUpdate(sql, name, flowNum, date, time, id);

    }


    /**
     * Like updateTypeName, but the fixed id is skipped silently instead of raising an error, and
     * the id is not checked. For a missing id, getName returns null and getParentId returns null
     * (nameList treats that as "root"), so the update matches no row.
     */
    public void updateName(String id, String name) throws Exception {
        if ("f7dc85d3db774409b45d82b4f91668c6".equals(id)) {
            return;
        }
        if (StringUtils.isBlank(name)) {
            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
        }
        boolean regulateName = CodeEditUtil.regulatedName(name);
        if (!regulateName) {
            throw new EcodeException(ExceptionEnum.ILLEGAL_NAME);
        }
        String originName = getName(id);
        if (StringUtils.equals(name, originName)) {
            return;
        }
        String parentId = getParentId(id);
        int flowNum = flowNum(parentId, name);
        String date = DateUtil.getNowDate();
        String time = DateUtil.getNowTime();
        RecordSet rs = new RecordSet();
        String sql = "update cloudstore_foldertype set name = ?,flownum = ?,modifydate = ?,modifytime = ? where id = ?";
        rs.executeUpdate(sql, name, flowNum, date, time, id);

    }

    /**
     * Revives a group by clearing its deleted flag. A blank id is ignored, and a missing id
     * updates nothing.
     */
    public void updateStatus(String id) {
        if (StringUtils.isBlank(id)) {
            return;
        }
        RecordSet rs = new RecordSet();
        String sql = "update cloudstore_foldertype set deleted = 0 where id = ?";
        rs.executeUpdate(sql, id);
    }

    /**
     * Moves a group to the front of the ordering. The new shownum is one below the smallest
     * shownum among all non-deleted groups. Example: if the minimum is 3, the group gets 2 and
     * sorts first among its siblings in typeList.
     */
    public void topping(String id) throws Exception {
        boolean typeExist = typeExist(id);
        if (!typeExist) {
            throw new Exception("Invalid id");
        }
        String date = DateUtil.getNowDate();
        String time = DateUtil.getNowTime();
        int showNum = minShowNum() - 1;
        RecordSet rs = new RecordSet();
        String sql = "update cloudstore_foldertype set shownum = ?,modifydate = ?,modifytime = ? where id = ?";
        rs.executeUpdate(sql, showNum, date, time, id);
    }


    /**
     * Checks the raw name column across all non-deleted groups, whatever their parent and ignoring
     * flow numbers.
     */
    public boolean nameExist(String name) {
        RecordSet rs = new RecordSet();
        String sql = "select id from cloudstore_foldertype where deleted = ? and  name = ?";
        rs.executeQuery(sql, 0, name);
        if (rs.next()) {
            return true;
        }
        return false;
    }

    /**
     * Deleted rows count as existing here. insertType relies on that to revive a deleted group
     * instead of inserting a duplicate id.
     */
    public boolean typeExist(String id) {
        RecordSet rs = new RecordSet();
        String sql = "select id from cloudstore_foldertype where id = ?";
        rs.executeQuery(sql, id);
        if (rs.next()) {
            return true;
        }
        return false;
    }

    /**
     * MAX is an aggregate, so one row comes back even when nothing matches. The final return 0
     * applies only if no row is returned at all.
     */
    public int maxShowNum() {
        RecordSet rs = new RecordSet();
        String sql = "select max(shownum) as num from cloudstore_foldertype where deleted = ?";
        rs.executeQuery(sql, 0);
        if (rs.next()) {
            return rs.getInt("num");
        }
        return 0;
    }

    public int minShowNum() {
        RecordSet rs = new RecordSet();
        String sql = "select min(shownum) as num from cloudstore_foldertype where deleted = ?";
        rs.executeQuery(sql, 0);
        if (rs.next()) {
            return rs.getInt("num");
        }
        return 0;
    }


    /**
     * True when the group has a non-deleted child group, or a non-deleted codefolder row filed
     * under it at any folder level, since parentid is not checked here.
     */
    public boolean hasChild(String id) {
        RecordSet rs = new RecordSet();
        String sql = "select id from cloudstore_foldertype where deleted = ? and parentid = ?";
        rs.executeQuery(sql, 0, id);
        if (rs.next()) {
            return true;
        }
        sql = "select id from cloudstore_codefolder where deleted = ? and foldertype = ?";
        rs.executeQuery(sql, 0, id);
        if (rs.next()) {
            return true;
        }
        return false;
    }

    /**
     * 1:类目下有自生类目
     * 2:类目下有应用
     * 0:类目下既没有类目,又没有应用
     * @param id
     * @return
     */
    public int hasChildv2(String id) {
        // Child groups are checked first, so a group holding both child groups and apps returns 1.
        // A database error is printed and reported as 0, the same as having no children.
        try {
            RecordSet rs = new RecordSet();
            String sql = "select id from cloudstore_foldertype where deleted = ? and parentid = ?";
            rs.executeQuery(sql, 0, id);
            if (rs.next()) {
                return 1;
            }
            sql = "select id from cloudstore_codefolder where deleted = ? and foldertype = ?";
            rs.executeQuery(sql, 0, id);
            if (rs.next()) {
                return 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * Returns the shown name, or null when the id is unknown. Deleted rows are still found.
     */
    public String getName(String id) {
        RecordSet rs = new RecordSet();
        String sql = "select name,flownum from cloudstore_foldertype where id = ?";
        rs.executeQuery(sql, id);
        if (rs.next()) {
            int flownum = rs.getInt("flownum");
            String name = rs.getString("name");
            return CodeEditUtil.flowName(name, flownum);
        }
        return null;
    }


    /**
     * Runs its query on the caller's RecordSet, which replaces any result the caller was reading
     * from it. The caller must have finished with that result first.
     */
    public String getParentId(String id, RecordSet rs) {
        String sql = "select parentid from cloudstore_foldertype where id = ?";
        rs.executeQuery(sql, id);
        if (rs.next()) {
            return rs.getString("parentid");
        }
        return null;
    }

    public String getParentId(String id) {
        RecordSet rs = new RecordSet();
        String sql = "select parentid from cloudstore_foldertype where id = ?";
        rs.executeQuery(sql, id);
        if (rs.next()) {
            return rs.getString("parentid");
        }
        return null;
    }

    /**
     * Fills only name (with its flow suffix), creater and parentId. The id and other fields stay
     * unset. Returns null for a blank or unknown id.
     */
    public FolderType get(String id) {
        if (StringUtils.isNotBlank(id)) {
            RecordSet rs = new RecordSet();
            String sql = "select name,flownum,parentid,creater from cloudstore_foldertype where id = ?";
            rs.executeQuery(sql, id);
            if (rs.next()) {
                FolderType type = new FolderType();
                int flownum = rs.getInt("flownum");
                int creater = rs.getInt("creater");
                String name = rs.getString("name");
                name = CodeEditUtil.flowName(name, flownum);
                String parentId = rs.getString("parentid");
                type.setName(name);
                type.setCreater(creater);
                type.setParentId(parentId);
                return type;
            }

        }
        return null;
    }


    /**
     * Tries flow numbers 0, 1, 2, ... and returns the first whose shown name is not among the
     * siblings' shown names. Example: if flowName(name,0) and flowName(name,1) are both taken
     * under parentId, the loop builds 0, 1 and then 2, stops with i = 3, and returns 2. An
     * exception is printed and yields 0.
     */
    public int flowNum(String parentId, String name) {
        try {
            List<String> nameList = nameList(parentId);
            int i = 0;
            String tmp = "";
            do {
                tmp = CodeEditUtil.flowName(name, i);
                i++;
            } while (nameList.contains(tmp));
            // i has already been incremented past the free number, hence the minus one.
            return i - 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns the shown names of the non-deleted groups under parentId. A blank parent means
     * "root".
     */
    public List<String> nameList(String parentId) {
        if (StringUtils.isBlank(parentId)) {
            parentId = "root";
        }
        List<String> nameList = new ArrayList<String>();
        RecordSet rs = new RecordSet();
        String sql = "select name,flownum from cloudstore_foldertype where deleted = ? and parentid = ?";
        rs.executeQuery(sql, 0, parentId);
        while (rs.next()) {
            String tmp = rs.getString("name");
            int flowNum = rs.getInt("flownum");
            nameList.add(CodeEditUtil.flowName(tmp, flowNum));
        }
        return nameList;
    }

    /**
     * Only a status of exactly "undeletable" blocks deletion. An unknown id, or any other status,
     * returns true.
     */
    public boolean canDelete(String id) {
        RecordSet rs = new RecordSet();
        String sql = "select status from cloudstore_foldertype where id = ? ";
        rs.executeQuery(sql, id);
        if (rs.next()) {
            if ("undeletable".equals(rs.getString("status"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns only the top-level apps (codefolder rows with parentid "root") filed directly under
     * this group, not those in its sub-groups.
     */
    public List<String> folderList(String id) {
        List<String> folderList = new ArrayList<String>();
        RecordSet rs = new RecordSet();
        String sql = "select id from cloudstore_codefolder where deleted = ? and parentid = ? and foldertype = ? ";
        rs.executeQuery(sql, 0, "root", id);
        while (rs.next()) {
            String tmp = rs.getString("id");
            folderList.add(tmp);
        }
        return folderList;

    }

    /**
     * typeExist does not filter deleted rows, so a deleted group still passes as a parent.
     */
    public boolean parentIdExist(String parentId) {
        if (StringUtils.isBlank(parentId) || "root".equals(parentId)) {
            return true;
        }
        return typeExist(parentId);
    }

    /**
     * Joins the ids of the group and all its non-deleted descendants, each followed by a comma.
     * Example: ids [a, b] give "a,b,". Blank entries are dropped.
     */
    public String getTypeIdString(String typeId) {
        List<String> idList = getTypeIdList(typeId);
        StringBuilder sb = new StringBuilder();
        for (String string : idList) {
            string = string.trim();
            if (StringUtils.isNotBlank(string)) {
                sb.append(string).append(",");
            }
        }
        return sb.toString();
    }

    public List<String> getTypeIdList(String typeId) {
        List<String> idList = new ArrayList<String>();
        idList = getSubType(typeId, idList);
        return idList;
    }


    /**
     * Depth-first, pre-order walk that appends each id before its children. Example: A has
     * children B and C, and B has child D; the result is [A, B, D, C]. A blank typeId adds
     * nothing. The same list is passed down and filled in place.
     */
    public List<String> getSubType(String typeId, List<String> idList) {
        if (StringUtils.isBlank(typeId)) {
            return idList;
        }
        idList.add(typeId);
        List<String> tmpList = subTypeIdList(typeId);
        for (int i = 0; i < tmpList.size(); i++) {
            getSubType(tmpList.get(i), idList);
        }
        return idList;
    }

    /**
     * Returns the direct non-deleted child group ids of pid, or an empty list for a blank pid.
     */
    public List<String> subTypeIdList(String pid) {
        List<String> tmpList = new ArrayList<String>();
        if (StringUtils.isBlank(pid)) {
            return tmpList;
        }
        RecordSet rs = new RecordSet();
        String sql = "select id from cloudstore_foldertype where deleted = ? and parentid = ?";
        rs.executeQuery(sql, 0, pid);
        while (rs.next()) {
            String id = rs.getString("id");
            tmpList.add(id);
        }
        return tmpList;
    }


    /**
     * Returns the group an app or folder is filed under, or null when the folder id is unknown.
     */
    public String getFolderType(String folderId) {
        RecordSet rs = new RecordSet();
        String sql = "select foldertype from cloudstore_codefolder where id = ?";
        rs.executeQuery(sql, folderId);
        if (rs.next()) {
            return rs.getString("foldertype");
        }
        return null;
    }


    /**
     * Collects typeId and its ancestors, nearest first, running every lookup on the caller's
     * RecordSet.
     */
    public List<String> getParIdList(String typeId, RecordSet rs) {
        List<String> idList = new ArrayList<String>();
        idList = getParType(typeId, idList, rs);
        return idList;
    }

    /**
     * Stops at a blank id or at "root" in any letter case, and neither is added. Example: C under
     * B under A under root gives [C, B, A]. If getParentId finds no row it returns null, which
     * ends the walk.
     */
    public List<String> getParType(String typeId, List list, RecordSet rs) {
        if (StringUtils.isBlank(typeId)) {
            return list;
        }
        if ("root".equalsIgnoreCase(typeId)) {
            return list;
        }
        list.add(typeId);
        String parentId = getParentId(typeId, rs);
        return getParType(parentId, list, rs);
    }

    /**
     * Moves or copies a group to targetId. It throws for a blank or unknown typeId. When the
     * source row is found, a copy gets a new top id and is rebuilt recursively through copyTree.
     */
    public void copyType(String typeId, String targetId, String cutting,int userid) throws EcodeException, Exception {
        if (StringUtils.isBlank(typeId)) {
            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
        }
        boolean typeExist = typeExist(typeId);
        if (!typeExist) {
            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
        }
        // "y" moves the group under targetId. Every other value copies it there.
        if (!"y".equals(cutting)) {
            cutting = "n";
        }
        RecordSet rs = new RecordSet();
        // The new id is generated before the lookup, but it is used only on the copy path.
        String rootId = UUID.randomUUID().toString().replaceAll("-", "");
        String selectRootSql = "select * from cloudstore_foldertype where id = ?";
        rs.executeQuery(selectRootSql, typeId);

        if (rs.next()) {
            String name = rs.getString("name");
            // A blank targetId keeps the original parent.
            String originParentId = rs.getString("parentid");
            String parentId = StringUtils.isBlank(targetId) ? originParentId : targetId;
            if ("y".equals(cutting)) {
                // The group keeps its id, so its sub-groups and apps move with it; a flow suffix
                // keeps its name apart from the new siblings'.
                if (!parentIdExist(parentId)) {
                    throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
                }
                if (!StringUtils.equals(parentId, originParentId)) {
                    // The flow number is computed against the new parent's children before the row
                    // joins them. Moving to the parent the group already has skips the write
                    // entirely.
                    new RecordSet().executeUpdate("update cloudstore_foldertype set parentid = ?,flownum = ?,modifydate = ?,modifytime = ? where id = ?",
                            parentId, flowNum(parentId, name), DateUtil.getNowDate(), DateUtil.getNowTime(), typeId);
                }
                return;
            }
            String status = rs.getString("status");
            int showNum = rs.getInt("shownum") + 1;
            FolderType type = new FolderType();
            type.setId(rootId);
            type.setName(name);
            // insertType gives the copy a flow suffix when its name is taken under the parent.
            type.setParentId(parentId);
            type.setStatus(status);
            type.setShowNum(showNum);
            type.setCreater(userid);
            // The copy's top row must exist before copyTree runs. Each child insert checks its
            // parent with parentIdExist, and that would fail otherwise.
            insertType(type);
            copyTree(typeId, rootId,userid);
        }

    }

    /**
     * Copies everything under typeId to sit under newId. It first copies each non-deleted child
     * group with a fresh id and recurses into it. It then copies the top-level apps filed directly
     * under typeId through CodeSegmentDao.copyFolder2Type, passing "n" as its cutting argument.
     */
    public void copyTree(String typeId, String newId,int userId) throws Exception {
        CodeSegmentDao segmentDao = new CodeSegmentDao();
        String selectType = "select * from cloudstore_foldertype where deleted = ? and parentid = ? ";
        String selectFolder = "select id from cloudstore_codefolder where deleted = ? and parentid = ? and foldertype = ?  ";
        RecordSet rs = new RecordSet();
        // Each call has its own RecordSet, so the recursive calls below do not disturb this loop's
        // result.
        rs.executeQuery(selectType, 0, typeId);
        while (rs.next()) {
            String nextId = UUID.randomUUID().toString().replaceAll("-", "");
            String fromId = rs.getString("id");
            String name = rs.getString("name");
            String parentId = rs.getString("parentid");
            String status = rs.getString("status");
            int showNum = rs.getInt("shownum") + 1;
            FolderType type = new FolderType();
            type.setId(nextId);
            type.setName(name);
            // The copy hangs under the new parent id. The source parentId read above is not used
            // for this.
            type.setParentId(newId);
            type.setStatus(status);
            type.setShowNum(showNum);
            type.setCreater(userId);
            insertType(type);
            copyTree(fromId, nextId,userId);
        }
        // The group query is done by this point, so the same RecordSet is reused for the app
        // query.
        rs.executeQuery(selectFolder, 0, "root", typeId);
        while (rs.next()) {
            String fid = rs.getString("id");
            segmentDao.copyFolder2Type(fid, newId, "n",userId);
        }
    }


    /**
     * Sets allowrelease on the group, on all its non-deleted descendant groups, and on the
     * top-level apps filed in any of them. Values other than "y" or "n" change nothing, and errors
     * are printed and swallowed.
     */
    public void allowRelease(String typeId, String allowRelease) {
        try {
            if ("y".equals(allowRelease) || "n".equals(allowRelease)) {
                String ids = getTypeIdString(typeId);
                List<String> params = new ArrayList();
                // The first element of the result is pasted into the IN (...) text, and params is
                // passed as the last bind argument of each update.
                Object[] objects = DBUtil.transListIn(ids, params);
                String typeSql = "update cloudstore_foldertype set allowrelease = ? where id in (" + objects[0] + ")";
                String folderSql = "update cloudstore_codefolder set allowrelease = ? where deleted = ? and parentid = ? and foldertype in (" + objects[0] + ")";
                RecordSet rs = new RecordSet();
                rs.executeUpdate(typeSql, allowRelease, params);
                rs.executeUpdate(folderSql, allowRelease, 0, "root", params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the ids of the non-deleted top-level apps filed anywhere in the group's subtree,
     * including the group itself.
     */
    public List<String> allSubFolder(String typeId) {
        List<String> list = new ArrayList<>();
        List<String> params = new ArrayList<>();
        String ids = getTypeIdString(typeId);
        Object[] objects = DBUtil.transListIn(ids, params);

        String sql = "select id from cloudstore_codefolder where deleted = ? and parentid = ? and foldertype in (" + objects[0] + ")";
        RecordSet rs = new RecordSet();
        rs.executeQuery(sql, 0, "root", params);
        while (rs.next()) {
            String id = rs.getString("id");
            list.add(id);
        }
        return list;
    }

    /**
     * Despite the parameter name, this walks cloudstore_codefolder. It returns the ids of every
     * folder below the folder typeId, found by a recursive query through parentid. The starting
     * folder itself is excluded, and a blank id gives an empty list.
     */
    public List<String> getIdList(String typeId) {
        List<String> idList = new ArrayList<>();
        if (StringUtils.isBlank(typeId)) {
            return idList;
        }
        RecordSet rs = new RecordSet();
        // Only the starting row must be non-deleted. Descendants are joined without a deleted
        // filter.
        String sql = "WITH Tree AS ( SELECT id,parentid FROM cloudstore_codefolder P WHERE P.id = ? and P.deleted = ? UNION ALL SELECT C.id,C.parentid FROM cloudstore_codefolder C INNER JOIN Tree T ON C.parentid = T.id ) SELECT * FROM Tree";
        rs.executeQuery(sql, typeId,0);
        while (rs.next()) {
            String id = rs.getString("id");
            if (StringUtils.equals(typeId,id)) {
                continue;
            }
            idList.add(id);
        }
        return idList;
    }


    /**
     * Climbs parentid links until a group whose parent is exactly "root" and returns that
     * top-level group's id. An unknown id gives a null parent, and the next call returns null for
     * it.
     */
    public String getRootType(String typeId) {
        if (StringUtils.isBlank(typeId)) {
            return null;
        }
        String parentId = getParentId(typeId);
        if ("root".equals(parentId)) {
            return typeId;
        }
        return getRootType(parentId);
    }


    /**
     * Uses the raw stored name without the flow suffix. An unknown id gives an empty map instead
     * of null.
     */
    public Map<String, Object> getTypeMap(String typeId) {
        Map<String, Object> datas = new HashMap<String, Object>();
        RecordSet rs = new RecordSet();
        String sql = "select name from cloudstore_foldertype where id = ?";
        rs.executeQuery(sql, typeId);
        if (rs.next()) {
            String name = rs.getString("name");
            datas.put("name", name);
            datas.put("id", typeId);
        }
        return datas;
    }


    /**
     * Builds a JSON description of the apps named in a comma-separated id list. It skips any id
     * that does not pass folderDao's existence and root-folder checks. Each entry carries the app,
     * its own group, and the list of that group's ancestors, along with version strings from
     * EcodeUtil.
     */
    public JSONObject getEcodeJson(String folderIds) throws Exception {
        CodeFolderDao folderDao = new CodeFolderDao();
        CodeEditDao editDao = new CodeEditDao();
        JSONObject datas = new JSONObject();
        try {
            JSONArray list = new JSONArray();
            String[] ids = folderIds.split(",");
            if (ids == null || ids.length == 0) {
                throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
            }
            for (String id : ids) {
                if (folderDao.checkFolderExist(id) && folderDao.checkRootFolder(id)) {
                    String folderType = getFolderType(id);
                    String folderName = folderDao.getName(id);
                    String typeName = getName(folderType);
                    JSONObject folder = new JSONObject();
                    folder.put("folderId", id);
                    folder.put("folderName", folderName);
                    folder.put("typeId", folderType);
                    folder.put("typeName", getName(folderType));
                    JSONArray array = new JSONArray();
                    String parentType = "";
                    String temp = folderType;
                    // The list starts at the group's parent, so the app's own group appears only
                    // as typeId. Example: app in group C, C under B, B under A, A under root gives
                    // typeList [B, A]. Each entry's parentId repeats its own typeId.
                    do {
                        parentType = getParentId(temp);
                        // A blank parent, "root", or a type listed as its own parent ends the walk; "root" itself is not listed.
                        if (StringUtils.isBlank(parentType) || "root".equals(parentType) || StringUtils.equals(parentType, temp)) {
                            break;
                        }
                        JSONObject tmp = new JSONObject();
                        tmp.put("typeId", parentType);
                        tmp.put("typeName", getName(parentType));
                        tmp.put("parentId", parentType);
                        array.add(tmp);
                        temp = parentType;
                    } while (!"root".equals(parentType));

                    folder.put("typeList", array);
                    list.add(folder);
                }
            }
            datas.put("datas", list);
            datas.put("ecologyVersion", EcodeUtil.ecologyVersion());
            datas.put("ecodeVersion", EcodeUtil.ecodeVersion());

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return datas;
    }


    public boolean switchTypeAttribute(String typeId, String businessType) {
        if (StringUtils.isBlank(typeId)) {
            return false;
        }
        if (!"type".equals(businessType) && !"project".equals(businessType)) {
            return false;
        }
        String sql = "";
        return true;
    }


    /**
     * 根据typeId查对应类目
     * 存在，判断businessType=project
     *
     * @param typeId
     * @return
     */
    public boolean checkIfProject(String typeId) throws EcodeException {
        // Reads the stored businesstype column only. A group that typeList reports as "project"
        // because it holds apps returns false here unless the column itself says "project".
        if (StringUtils.isNotBlank(typeId)) {
            String sql = "select id,businesstype from cloudstore_foldertype where id = ? ";
            RecordSet rs = new RecordSet();
            rs.executeQuery(sql, typeId);
            if (rs.next()) {
                String businessType = rs.getString("businesstype");
                return "project".equals(businessType);
            }
        }
        return false;
    }

    /**
     * enable为n时类目设为type，否则设为project；类目下存在子类目时不允许切换
     */
    public boolean switchType2Project(String typeId, String enable) throws EcodeException {
        if (StringUtils.isBlank(typeId)) {
            return false;
        }
        if (!"n".equals(enable)) {
            enable = "project";
        } else {
            enable = "type";
        }

        //检查下面是否还有子类目
        String sql = "select id from cloudstore_foldertype where parentid = ? and deleted = 0 ";
        // Only child groups block the switch. Apps filed under the group do not.
        RecordSet rs = new RecordSet();
        rs.executeQuery(sql, typeId);
        if (rs.next()) {
            throw new EcodeException(ExceptionEnum.SWITCH_PROJECT_FORBIDDEN);
        }

        sql = "update cloudstore_foldertype set businesstype = ? where id = ?";
        // The result is whatever executeUpdate reports. An unknown id reaches this point, since
        // the child check finds nothing.
        return rs.executeUpdate(sql, enable, typeId);
    }

    /**
     * 取消关联
     * @param typeId
     * @return
     * @throws EcodeException
     */
    public boolean switchType2type(String typeId) throws EcodeException {
        // Sets the column back to "type" without the child-group check that switchType2Project
        // makes.
        if (StringUtils.isBlank(typeId)) {
            return false;
        }
        RecordSet rs = new RecordSet();
        String sql = "update cloudstore_foldertype set businesstype = ? where id = ?";
        return rs.executeUpdate(sql, "type", typeId);
    }

    /**
     * Returns the distinct top-level app ids filed directly under this one group. Unlike
     * allSubFolder, sub-groups are not included.
     */
    public List<String> projectIds(String typeId) {
        List<String> appIds = new ArrayList<>();
        String projectIdsSql = "select distinct id from cloudstore_codefolder where deleted = 0 and parentid = ? and foldertype = ?";
        RecordSet rs = new RecordSet();
        rs.executeQuery(projectIdsSql, "root", typeId);
        while (rs.next()) {
            String id = rs.getString("id");
            appIds.add(id);
        }
        return appIds;
    }


    /**
     * Writes the value as given, with no validation. An unknown id updates no row.
     */
    public void updateCloudSharing(String typeId, String value) {
        RecordSet rs = new RecordSet();
        String sql = "update cloudstore_foldertype set cloudsharing = ? where id = ?";
        rs.executeUpdate(sql, value, typeId);
    }

    public void updateCaseVersion(String typeId, String version) {
        RecordSet rs = new RecordSet();
        String sql = "update cloudstore_foldertype set caseversion = ? where id = ?";
        rs.executeUpdate(sql, version, typeId);
    }

    /**
     * True only when the group's officialplugin column is exactly "y". An unknown id or a query
     * error returns false.
     */
    public boolean isOfficialPlugin(String typeId) {
        try {
            RecordSet rs = new RecordSet();
            rs.executeQuery("select officialplugin from cloudstore_foldertype where id = ?", typeId);
            if (rs.next()) {
                if ("y".equals(rs.getString("officialplugin"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isOfficialPluginByFolder(String appId) {
        try {
            RecordSet rs = new RecordSet();
            // The WHERE on f.id drops the rows the left join would add for unmatched groups. So
            // only the group that the app is filed under is checked.
            rs.executeQuery("select officialplugin from cloudstore_foldertype t left join cloudstore_codefolder f on f.foldertype = t.id where f.id = ?", appId);
            if (rs.next()) {
                if ("y".equals(rs.getString("officialplugin"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Builds the ancestor chain for a search hit on a file. The file node goes under its folders
     * through folderRoot, up to the app. That result is wrapped in the group from es.getTypeId,
     * and typeRoot then climbs to a top-level group. It returns the outermost node, or null when
     * that group id is unknown.
     */
    public TreeType codeTree(EcodeSearch es) {
        String id = es.getId();
        String name = es.getName();
        name = CodeEditUtil.flowName(name, es.getFlowNum());
        String state = es.getState();
        String content = es.getContent();
        es.getAppId();
        String parentFolder = es.getParentFolder();
        String parentType = es.getTypeId();
        RecordSet rs = new RecordSet();

        TreeType code = new TreeType();
        code.setTreeType("file");
        code.setId(id);
        code.setName(name);
        code.setState(state);
        code.setContent(content);
        code.setParentId(parentFolder);
        // folderRoot and typeRoot share this RecordSet. Each step reads all its columns before the
        // next query replaces the result.
        TreeType folder = folderRoot(code, rs);

        String sql = "select id,name,flownum,parentid,cloudsharing from cloudstore_foldertype where id = ?";
        rs.executeQuery(sql, parentType);
        if (rs.next()) {
            TreeType child = new TreeType();
            child.setTreeType("type");
            List<TreeType> childFolder = new ArrayList<TreeType>(1);
            childFolder.add(folder);
            String typeId = rs.getString("id");
            String typeName = rs.getString("name");
            int flownum = rs.getInt("flownum");
            String parentId = rs.getString("parentid");
            String cloudsharing = rs.getString("cloudsharing");
            child.setId(typeId);
            child.setName(CodeEditUtil.flowName(typeName, flownum));
            child.setParentId(parentId);
            // The group is marked as having children because it wraps the app chain built above.
            child.setHasChild(true);
            child.setChildren(childFolder);
            return typeRoot(child, rs);
        }
        return null;
    }

    /**
     * Wraps child in its ancestors inside cloudstore_codefolder until it reaches an app. If child
     * is itself an app (parent "root"), its status, grant, checkout and lock flags are filled in
     * and it is returned. An unknown parent returns the chain built so far.
     */
    public TreeType folderRoot(TreeType child, RecordSet rs) {
        String parentId = child.getParentId();
        if (StringUtils.equals("root", parentId)) {
            rs.executeQuery("select status,grand,develop,islocked from cloudstore_codefolder where id = ?", child.getId());
            if (rs.next()) {
                child.setRootFolderFlag(true);
                child.setStatus(rs.getString("status")); //是否已建库
                child.setGrand(rs.getString("grand"));//是否授权
                child.setDevelop(rs.getString("develop"));//是否已检出
                child.setLockFlag("y".equals(rs.getString("islocked")));
            }
            return child;
        }
        String sql = "select id,name,flownum,viewattr,prestateorder,parentid,status,attribute,sharemd,debugmode,cloudsharing,foldertype,grand,develop,islocked from cloudstore_codefolder where id = ?";
        rs.executeQuery(sql, parentId);
        if (rs.next()) {
            TreeType parent = new TreeType();
            parent.setTreeType("folder");
            parent.setHasChild(true);
            List<TreeType> children = new ArrayList<TreeType>(1);
            children.add(child);
            String folderId = rs.getString("id");
            String folderName = rs.getString("name");
            int flowNum = rs.getInt("flownum");
            int viewAttr = rs.getInt("viewattr");
            int prestateOrder = rs.getInt("prewstateorder");
            String parId = rs.getString("parentid");
            String status = rs.getString("status");
            String attribute = rs.getString("attribute");
            String shareMd = rs.getString("sharemd");
            String debugMode = rs.getString("debugmode");
            String cloudsharing = rs.getString("cloudsharing");
            String folderType = rs.getString("foldertype");
            String grand = rs.getString("grand");
            String develop = rs.getString("develop");
            parent.setId(folderId);
            parent.setName(CodeEditUtil.flowName(folderName, flowNum));
            // A folder whose own parent is "root" is the app. Its parent link is redirected to its
            // group so typeRoot can continue from there, and the climb stops.
            if ("root".equalsIgnoreCase(parId)) {
                parent.setParentId(folderType);
                parent.setRootFolderFlag(true);
                // islocked is read before any recursion, while this row is still current in the
                // shared RecordSet.
                parent.setLockFlag("y".equals(rs.getString("islocked")));
            } else {
                parent.setParentId(parId);
            }
            parent.setStatus(status);
            parent.setShareMd(shareMd);
            parent.setShareMd(shareMd);
            parent.setDebugMode(debugMode);
            parent.setChildren(children);
            parent.setGrand(grand);
            parent.setDevelop(develop);
            return "root".equalsIgnoreCase(parId) ? parent : folderRoot(parent, rs);
        }
        return child;
    }

    /**
     * Wraps child in successive parent groups until one whose parent is "root" in any letter case,
     * and returns that top node. If a parent id has no row, the climb stops and the current node
     * is returned.
     */
    public TreeType typeRoot(TreeType child, RecordSet rs) {
        if ("root".equalsIgnoreCase(child.getParentId())) {
            return child;
        }
        String sql = "select * from cloudstore_foldertype where id = ?";
        rs.executeQuery(sql, child.getParentId());
        if (rs.next()) {
            TreeType parent = new TreeType();
            parent.setTreeType("type");
            List<TreeType> childType = new ArrayList<TreeType>(1);
            childType.add(child);
            String id = rs.getString("id");
            String name = rs.getString("name");
            int flownum = rs.getInt("flownum");
            String parentId = rs.getString("parentid");
            String cloudsharing = rs.getString("cloudsharing");
            String status = rs.getString("status");
            String shareMd = rs.getString("sharemd");
            String debugMode = rs.getString("debugmode");
            String islocked = rs.getString("islocked");
            parent.setId(id);
            parent.setName(CodeEditUtil.flowName(name, flownum));
            parent.setParentId(parentId);
            parent.setHasChild(true);
            parent.setStatus(status);
            parent.setShareMd(shareMd);
            parent.setDebugMode(debugMode);
            parent.setLockFlag("y".equals(islocked));
            parent.setChildren(childType);
            return typeRoot(parent, rs);
        }
        return child;
    }

    /**
     * Builds the ancestor chain for a search hit on a group, starting from that group's own parent
     * id.
     */
    public TreeType typeTree(EcodeSearch es) {
        String id = es.getId();
        String name = es.getName();
        name = CodeEditUtil.flowName(name, es.getFlowNum());
        String parentId = es.getParentId();
        TreeType child = new TreeType();
        child.setTreeType("type");
        child.setId(id);
        child.setName(name);
        child.setParentId(parentId);
        RecordSet rs = new RecordSet();
        return typeRoot(child, rs);
    }

    /**
     * Builds the ancestor chain for a search hit on a folder. An app (parent "root") is filled in
     * and re-parented to its group directly. Any other folder first climbs through folderRoot to
     * its app, and both cases then climb the groups through typeRoot.
     */
    public TreeType folderTree(EcodeSearch es) {
        String id = es.getId();
        String name = es.getName();
        name = CodeEditUtil.flowName(name, es.getFlowNum());
        String parentId = es.getParentId();
        String typeId = es.getTypeId();
        TreeType child = new TreeType();
        child.setTreeType("folder");
        child.setId(id);
        child.setName(name);
        child.setParentId(parentId);
        RecordSet rs = new RecordSet();
        if ("root".equalsIgnoreCase(parentId)) {//代码目录搜索,自身;类目搜索,应用裂变
            rs.executeQuery("select status,grand,develop,islocked from cloudstore_codefolder where id = ?", child.getId());
            if (rs.next()) {
                child.setStatus(rs.getString("status")); //是否已建库
                child.setGrand(rs.getString("grand"));//是否授权
                child.setDevelop(rs.getString("develop"));//是否已检出
                child.setLockFlag("y".equals(rs.getString("islocked")));
            }
            child.setRootFolderFlag(true);
            child.setParentId(typeId);//应用对应的类目
        } else {//代码目录搜索
            child = folderRoot(child, rs);//查询应用
        }
        return typeRoot(child, rs);//查询类目
    }


    /**
     * Shared insert statement with twelve placeholders. insert(FolderType, String) binds its
     * arguments in exactly this column order.
     */
    public static String insert() {
        return "insert into cloudstore_foldertype (id,name,shownum,flownum,creater,deleted,status,createdate,createtime,modifydate,modifytime,parentid) values (?,?,?,?,?, ?,?,?,?,?, ?,?)";
    }

}
