/*
 * Stores and reads rows of the cloudstore_permission table, each granting one of readonly,
 * editable, deletable or configuration on a folder or type to a user, department or role. add,
 * batchInsert, update and delete change rows. The hasRight methods resolve the current user's
 * effective permission: they gather the user's department chain with getParDepList and role ids
 * with getRoleListByUser, and DBUtil.transListIn turns these into placeholder lists for in (...)
 * clauses. A SQL case ranks the permissions, and the highest-ranked matching row wins. The tree
 * variant first collects type ids with uuidList, then filters and propagates permissions through
 * checkPermissionv2; the class has no fields, so calls share no state.
 */
package com.pritavel.dev.dao;

import com.pritavel.dev.bean.FolderType;
import com.pritavel.dev.bean.Permission;
import com.pritavel.dev.constant.PermissionConst;
import com.pritavel.dev.entry.AuthorityManager;
import com.pritavel.dev.entry.TreeType;
import com.pritavel.dev.util.CodeEditUtil;
import com.engine.common.service.HrmCommonService;
import com.engine.common.service.impl.HrmCommonServiceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import weaver.conn.DBUtil;
import weaver.conn.RecordSet;
import weaver.hrm.User;
import weaver.hrm.company.DepartmentComInfo;
import weaver.hrm.company.SubCompanyComInfo;
import weaver.hrm.resource.ResourceComInfo;

public class PermissionDao {

    /**
     * 添加权限
     *
     * @param per
     */
    public void add(Permission per) {
        String folderId = per.getFolderId();
        String typeId   = per.getTypeId();
        String objectId = per.getObjectId();
        String objectType = per.getObjectType();
        String permission = per.getPermission();
        String status   = per.getStatus();

        // A blank objectId or permission makes this a silent no-op: nothing is inserted and the
        // caller gets no signal.
        if (StringUtils.isBlank(objectId) || StringUtils.isBlank(permission)) {
            return;
        }
        // Only "role", "user" and "department" objects, the ones hasRight matches, are stored here.
        if(!("role".equals(objectType)||"user".equals(objectType)||"department".equals(objectType))){
            return;
        }
        // The permission value must appear in PermissionConst.PERMISSION_LIST; any other value is
        // dropped silently, just like a blank one.
        if(!PermissionConst.PERMISSION_LIST.contains(permission)){
            return;
        }

        RecordSet rs = new RecordSet();
        String insertSql = "insert into cloudstore_permission (folderid,typeid,objectid,objecttype,permission,status) values (?,?,?,?,?,?)";
        // folderId and typeId are not checked and go in as given; hasRight later matches a row
        // when either column equals the looked-up id.
        rs.executeUpdate(insertSql, folderId, typeId, objectId, objectType, permission, status);

    }


    /**
     * 批量添加权限
     *
     * @param per
     */
    public void batchInsert(Permission per) {
        try {
            String folderId = per.getFolderId();
            String typeId   = per.getTypeId();
            String objectId = per.getObjectId();
            String objectType = per.getObjectType();
            String permission = per.getPermission();
            String status   = per.getStatus();

            if (StringUtils.isBlank(objectId) || StringUtils.isBlank(permission)) {
                return;
            }

            if(!PermissionConst.PERMISSION_LIST.contains(permission)){
                return;
            }

            // Only role grants are accepted here, so objectId is read as a comma-separated list of
            // role ids.
            if(!"role".equals(objectType)) {
                return;
            }

            List<List> params = new ArrayList<>();
            // Each comma-separated piece becomes its own row with the same folder, type,
            // permission and status; for example "3,7,12" yields three rows whose objectid is 3, 7
            // and 12.
            String[] ids = objectId.split(",");

            for (String s : ids) {
                List<Object> list = new ArrayList<>();
                list.add(folderId);
                list.add(typeId);
                list.add(s);
                list.add(objectType);
                list.add(permission);
                list.add(status);
                params.add(list);
            }
            String insertSql = "insert into cloudstore_permission (folderid,typeid,objectid,objecttype,permission,status) values (?,?,?,?,?,?)";
            RecordSet rs = new RecordSet();
            // All rows go in one batch statement; any failure is caught and printed, and the
            // caller is not told.
            rs.executeBatchSql(insertSql, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 更新权限
     *
     * @param per
     */
    public void update(Permission per) {
        try {
            int id = per.getId();
            String permission = per.getPermission();
            String objectId   = per.getObjectId();

            String sql = null;
            RecordSet rs = new RecordSet();

            // A non-positive id makes the call a no-op, so new or unsaved Permission objects
            // change nothing.
            if (id <= 0) {
                return;
            }
            // Only the non-blank fields are written: both, permission alone or objectid alone; if
            // both are blank no statement runs. folderid, typeid, objecttype and status are never
            // changed here.
            if (StringUtils.isNotBlank(permission) && StringUtils.isNotBlank(objectId)) {
                sql = "update cloudstore_permission set permission = ?,objectid = ? where id = ?";
                rs.executeUpdate(sql, permission, objectId, id);
            } else if (StringUtils.isNotBlank(permission)) {
                sql = "update cloudstore_permission set permission = ? where id = ?";
                rs.executeUpdate(sql, permission, id);
            } else if (StringUtils.isNotBlank(objectId)) {
                sql = "update cloudstore_permission set objectid = ? where id = ?";
                rs.executeUpdate(sql, objectId, id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 删除权限
     *
     * @param ids
     */
    public void delete(String ids) {
        try {
            List<String> params = new ArrayList<>();
            // The code splices objects[0] into the in (...) list and passes params as the bound
            // values for it, so the ids string supplies the rows to delete.
            Object[] objects = DBUtil.transListIn(ids,params);
            String sql = "delete from cloudstore_permission where id in ("+objects[0]+")";

            RecordSet rs = new RecordSet();
            rs.executeUpdate(sql, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 按id查询权限所属的分组和应用
     *
     * @param ids
     */
    public List<Permission> listByIds(String ids) {
        List<Permission> list = new ArrayList<>();
        List<String> params = new ArrayList<>();
        Object[] objects = DBUtil.transListIn(ids, params);
        RecordSet rs = new RecordSet();
        // Only typeid and folderid are read, so each returned Permission has just those two fields
        // set, one per matching row, in no fixed order.
        rs.executeQuery("select typeid,folderid from cloudstore_permission where id in (" + objects[0] + ")", params);
        while (rs.next()) {
            Permission per = new Permission();
            per.setTypeId(rs.getString("typeid"));
            per.setFolderId(rs.getString("folderid"));
            list.add(per);
        }
        return list;
    }

    /**
     * 权限设置下拉列表
     *
     * @return
     */
    public List roleList() {
        List result = new ArrayList();
        // group by roleid collapses several grants of the same role into one dropdown entry, and
        // the right id is bound as a fixed parameter below.
        String sql = "select sr.id,sr.roleid,hr.rolesmark from systemrightroles sr left join hrmroles hr on sr.roleid = hr.id where rightid = ? group by roleid order by id desc";
        RecordSet rs = new RecordSet();
        rs.executeQuery(sql, 2398);
        while (rs.next()) {
            int roleId = rs.getInt("roleid");
            String rolesmark = rs.getString("rolesmark");
            // Each entry carries only roleId and rolesmark, the two values the dropdown needs.
            Map<String, Object> map = new HashMap<>(5);
            map.put("roleId", roleId);
            map.put("rolesmark", rolesmark);
            result.add(map);
        }
        return result;
    }

    /**
     * 判断文件或者文件夹当前用户的权限权限
     * @param uuid 文件夹或者文件的主键
     * @param user 当前用户
     * @return  readonly editable deletable configuration
     */
    public String hasRight(String uuid,User user){
        // null means no matching grant was found or the lookup failed.
        String result = null;
        try {
            int uid = user.getUID();
            // level starts at 0, so only a row ranked above 0 can set result; a stored permission
            // outside the four ranked names ranks 0 and is ignored.
            int level = 0;
            // Comma-separated ids of the user's own department and all of its superior
            // departments, so a grant to a parent department also applies.
            String depIds = getParDepList(user);
            List depParams = new ArrayList(10);
            Object[] deps = DBUtil.transListIn(depIds,depParams);



            List roleList = getRoleListByUser(user);
            List roleParams = new ArrayList(10);
            // The role id list is joined into one string so it can go through the same transListIn
            // expansion as the departments.
            String roles = CodeEditUtil.list2string(roleList);
            Object[] rols = DBUtil.transListIn(roles,roleParams);

            // The case ranks readonly 1, editable 2, deletable 3 and configuration 10. A row
            // matches when uuid equals its folderid or typeid and the grant targets the user's id,
            // one of their departments or one of their roles.
            String sql = "select id,permission," +
                    "(case when permission = 'readonly' then 1 " +
                    "when permission = 'editable' then 2 " +
                    "when permission = 'deletable' then 3 " +
                    "when permission = 'configuration' then 10 else 0 end) as permissionlevel " +
                    " from cloudstore_permission " +
                    " where (folderid = ? or typeid = ?) and " +
                    "((objecttype = 'user' and objectid = ?) or (objecttype = 'department' and objectid in ( " + deps[0] + ")) or (objecttype = 'role' and objectid in(" + rols[0] + ")) )";

            RecordSet rs = new RecordSet();
            // The argument order must follow the placeholder order in the SQL: uuid twice, the
            // user id, then the department values, then the role values.
            rs.executeQuery(sql,uuid,uuid,uid,depParams,roleParams);
            while (rs.next()){
                String permission = rs.getString("permission");
                int permissionLevel   = rs.getInt("permissionlevel");

                // The comparison is strict, so on a tie the first row read is kept. For rows
                // readonly (1), deletable (3) and editable (2), level goes 0, 1, 3 and result ends
                // as deletable.
                if(permissionLevel > level){
                    level = permissionLevel;
                    result = permission;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 判断文件或者文件夹当前用户的权限权限（批量）
     * @param list 文件夹或者文件的主键
     * @param user 当前用户
     * @return  readonly editable deletable configuration
     */
    public List<FolderType> hasRight(List<FolderType> list, User user) {
        List<String> uuidList = new ArrayList<>();
        try {
            // Ids are matched only against typeid in the query below, not folderid as in the
            // single-id hasRight.
            for (FolderType o : list) {
                uuidList.add(o.getId());
            }

            int uid = user.getUID();
            String depIds = getParDepList(user);
            List depParams = new ArrayList(10);
            Object[] deps = DBUtil.transListIn(depIds, depParams);


            List roleList = getRoleListByUser(user);
            List roleParams = new ArrayList(10);
            String roles = CodeEditUtil.list2string(roleList);
            Object[] rols = DBUtil.transListIn(roles, roleParams);

            List<String> uuidParams = new ArrayList<>();
            Object[] uuids = DBUtil.transListIn(CodeEditUtil.list2string(uuidList), uuidParams);

            String sql = "select id,permission,folderid,typeid," +
                    "(case when permission = 'readonly' then 1 " +
                    "when permission = 'editable' then 2 " +
                    "when permission = 'deletable' then 3 " +
                    "when permission = 'configuration' then 10 else 0 end) as permissionlevel " +
                    " from cloudstore_permission " +
                    " where (typeid in (" + uuids[0] + ") ) and " +
                    "((objecttype = 'user' and objectid = ?) or (objecttype = 'department' and objectid in ( " + deps[0] + ")) or (objecttype = 'role' and objectid in(" + rols[0] + ")) )";

            RecordSet rs = new RecordSet();
            // The bound values follow the placeholders: the id values, the user id, the department
            // values, then the role values.
            rs.executeQuery(sql, uuidParams, uid, depParams, roleParams);
            Map<String, Integer> lels = new HashMap();
            Map<String, String> pers = new HashMap();
            while (rs.next()) {
                String key = rs.getString("typeid");
                String permission = rs.getString("permission");
                int permissionLevel = rs.getInt("permissionlevel");

                // Each typeid keeps its highest-ranked permission. The first row for a key is
                // stored whatever its rank, and later rows replace it only when strictly higher;
                // for example, editable (2) followed by configuration (10) leaves configuration.
                if (lels.containsKey(key)) {
                    int lel = lels.get(key);
                    if (permissionLevel > lel) {
                        lels.put(key, permissionLevel);
                        pers.put(key, permission);
                    }
                } else {
                    lels.put(key, permissionLevel);
                    pers.put(key, permission);
                }
            }

            // Only entries with a non-blank permission are returned, so items the user has no
            // grant on are dropped. The exception path returns an empty list.
            List<FolderType> res = new ArrayList<>();
            for (FolderType o : list) {
                String key = o.getId();
                if(pers.containsKey(key) && StringUtils.isNotBlank(pers.get(key))) {
                    o.setCurrentPermission(pers.get(key));
                    res.add(o);
                }
            }

            return res;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * 判断文件或者文件夹当前用户的权限权限（批量,只存在文件夹-文件夹的情况）
     * @param list 文件夹或者文件的主键
     * @param user 当前用户
     * @return  readonly editable deletable configuration
     */
    public List<TreeType> hasRightByTypeList(List<TreeType> list, User user) {
        try {
            Set<String> idList = new HashSet<>();
            // Collects the ids of all "type" nodes in the tree; the set drops ids that appear more
            // than once.
            Set<String> uuidList = uuidList(list, idList);

            int uid = user.getUID();
            String depIds = getParDepList(user);
            List depParams = new ArrayList(10);
            Object[] deps = DBUtil.transListIn(depIds, depParams);


            List roleList = getRoleListByUser(user);
            List roleParams = new ArrayList(10);
            String roles = CodeEditUtil.list2string(roleList);
            Object[] rols = DBUtil.transListIn(roles, roleParams);

            List<String> uuidParams = new ArrayList<>();
            Object[] uuids = DBUtil.transListIn(CodeEditUtil.set2string(uuidList), uuidParams);

            String sql = "select id,permission,folderid,typeid," +
                    "(case when permission = 'readonly' then 1 " +
                    "when permission = 'editable' then 2 " +
                    "when permission = 'deletable' then 3 " +
                    "when permission = 'configuration' then 10 else 0 end) as permissionlevel " +
                    " from cloudstore_permission " +
                    " where (typeid in (" + uuids[0] + ") ) and " +
                    "((objecttype = 'user' and objectid = ?) or (objecttype = 'department' and objectid in ( " + deps[0] + ")) or (objecttype = 'role' and objectid in(" + rols[0] + ")) )";

            RecordSet rs = new RecordSet();
            rs.executeQuery(sql, uuidParams, uid, depParams, roleParams);
            Map<String, Integer> lels = new HashMap();
            Map<String, String> pers = new HashMap();
            while (rs.next()) {
                String key = rs.getString("typeid");
                String permission = rs.getString("permission");
                int permissionLevel = rs.getInt("permissionlevel");

                if (lels.containsKey(key)) {
                    int lel = lels.get(key);
                    if (permissionLevel > lel) {
                        lels.put(key, permissionLevel);
                        pers.put(key, permission);
                    }
                } else {
                    lels.put(key, permissionLevel);
                    pers.put(key, permission);
                }
            }

            // The typeid-to-permission map now drives filtering and inheritance through the whole
            // tree.
            return checkPermissionv2(list,pers);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure yields an empty tree, so the user sees nothing rather than an unfiltered
        // list.
        return new ArrayList<>();
    }


    /**
     * Recurses only into the children of "type" nodes, so nodes under a "folder" are not
     * collected. A null list leaves the set unchanged, and the same set passed in is returned.
     */
    public Set<String> uuidList(List<TreeType> list,Set<String> idList) {
        if(list!=null) {
            for (TreeType t : list) {
                if ("type".equals(t.getTreeType())) {
                    idList.add(t.getId());
                    uuidList(t.getChildren(), idList);
                }
            }
        }
        return idList;
    }

    public List<TreeType> checkPermissionv2(List<TreeType> list,Map<String,String> perMap)throws NullPointerException{
        List<TreeType> res = new ArrayList<>();
        if(list==null)return res;
        // First pass over this level: a "type" node is kept only if the map holds a non-blank
        // permission for its id, and it takes that permission. "folder" nodes are always kept, and
        // nodes of any other tree type are dropped.
        for(TreeType t:list){
            String key = t.getId();

            if ("type".equals(t.getTreeType()) && perMap.containsKey(key) && StringUtils.isNotBlank(perMap.get(key)) ) {
                String per = perMap.get(key);
                t.setCurrentPermission(per);
                res.add(t);
            }else if("folder".equals(t.getTreeType())){
                res.add(t);
            }
        }


        // Second pass: each folder child that has no permission of its own inherits its parent's
        // current permission, and AuthorityManager.setPermission applies that permission to the
        // folder's children. For example, a type granted editable passes editable to a blank child
        // folder and then down into that folder's children.
        for(TreeType t:res){
            List<TreeType> children = t.getChildren();
            if(children!=null){
                for(TreeType e:children){
                    if("folder".equals(e.getTreeType()) && StringUtils.isBlank(e.getCurrentPermission())){
                        e.setCurrentPermission(t.getCurrentPermission());
                        e.setChildren(AuthorityManager.setPermission(e.getChildren(),t.getCurrentPermission()));
                    }
                }
                // Inheritance runs before the recursive call, so the child level is then filtered
                // by the same rules, with type children still needing their own map entry.
                t.setChildren(checkPermissionv2(children,perMap));
            }
        }

        return res;
    }

    /**
     * 获取文件夹用户所拥有的角色列表
     *
     * @param user
     * @return
     */
    public List getRoleListByUser(User user) {
        List list = new ArrayList();
        // A null user yields an empty list, which the hasRight methods still join and expand for
        // the role clause.
        if (user == null) {
            return list;
        }

        try {
            int userId = user.getUID();
            HrmCommonService hcs = new HrmCommonServiceImpl();
            // Each role record is read as a map and only its "roleid" value is kept; on an
            // exception the ids collected so far are returned.
            List<Object> ls = hcs.getRoleInfo(userId);

            for (int i = 0; ls != null && i < ls.size(); i++) {
                Map<String, Object> obj = (Map) ls.get(i);
                list.add(obj.get("roleid"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * 获取角色列表
     *
     * @param user
     * @return
     */
    public Map<String, String> getRoleMap(User user) {
        Map<String, String> res = new HashMap<>();
        if (user == null) {
            return res;
        }

        try {
            int userId = user.getUID();
            HrmCommonService hcs = new HrmCommonServiceImpl();
            List<Object> ls = hcs.getRoleInfo(userId);

            for (int i = 0; ls != null && i < ls.size(); i++) {
                Map<String, String> obj = (Map) ls.get(i);
                // Maps role id to role level; if the same role id appears twice, the later level
                // overwrites the earlier one.
                res.put(obj.get("roleid"), obj.get("rolelevel"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }


    public List<String> getRoleMemberIds(int roleId) {
        HrmCommonService hcs = new HrmCommonServiceImpl();
        // The service's member ids are turned into a list with CodeEditUtil.string2List.
        return CodeEditUtil.string2List(hcs.getRoleMemberIds(roleId, "0"));
    }

    /**
     * 获取当前用户所属部门及上级部门字符串
     *
     * @param user
     * @return
     */
    public String getParDepList(User user) {
        if (user == null) {
            return null;
        }

        try {
            int userId = user.getUID();
            String uid = String.valueOf(userId);
            ResourceComInfo resourceComInfo = new ResourceComInfo();
            String departId = resourceComInfo.getDepartmentID(uid);
            // The user's own department is appended after its superiors; for example, superiors
            // "5,2" and own department 9 give "5,2,9".
            String depIds = new DepartmentComInfo().getAllSupDepartment(departId);
            depIds = depIds + "," + departId;
            // null comes back for a null user or on any exception.
            return depIds;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 获取当前用户所属分部及上级分部字符串
     *
     * @param user
     * @return
     */
    public String getAllSubCompany(User user) {
        if (user == null) {
            return null;
        }

        try {
            int userId = user.getUID();
            String uid = String.valueOf(userId);
            ResourceComInfo resourceComInfo = new ResourceComInfo();
            String subComId = resourceComInfo.getSubCompanyID(uid);
            // Same pattern as getParDepList, for sub-companies: all superior sub-companies come
            // first, followed by the user's own sub-company.
            String subIds = new SubCompanyComInfo().getAllSupCompany(subComId);
            subIds = subIds + "," + subComId;
            return subIds;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 权限设置
     *
     * @param folderId
     * @return
     */
    public boolean permissionSetting(String folderId) {
        try {
            RecordSet rs = new RecordSet();
            // Only folderid is checked, so grants stored against a typeid alone do not count.
            rs.executeQuery("select id from cloudstore_permission where folderid = ?",folderId);
            // true as soon as one row exists; false when no row exists or the query throws.
            if(rs.next()){
                return true;
            }else{
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 查询有权限访问的列表
     * @param user
     * @return
     */
    public List<String> authorizedList(User user) {
        int uid = user.getUID();
        List<String> list = new ArrayList<>();


        String sql = "select folderid,typeid from cloudstore_permission where ";

        return list;
    }
}
