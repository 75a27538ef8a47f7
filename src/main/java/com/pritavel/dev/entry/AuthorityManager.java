/*
 * Works out the permission string a user holds on code folders, folder types and tree nodes. Most
 * checks follow one order: when EcodeManager.dataAuthorityAlive() is false the answer is
 * "deletable", an admin per EcodeUtil.isAdmin gets "configuration", and otherwise PermissionDao
 * decides; an exception is printed and null comes back. Tree checks stamp a permission on nodes
 * and carry it down through setPermission, while checkPermissionRecursive drops type nodes the
 * user has no right to. checkUserRight is separate: it tests a named right on the user, then, if
 * belongtoshow is set, on the accounts that belong to the user.
 */
package com.pritavel.dev.entry;

import com.pritavel.dev.bean.Folder;
import com.pritavel.dev.bean.FolderType;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.dao.FolderTypeDao;
import com.pritavel.dev.dao.PermissionDao;
import com.pritavel.dev.util.EcodeUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import weaver.hrm.User;
import weaver.systeminfo.setting.HrmUserSettingComInfo;
import weaver.systeminfo.systemright.CheckUserRight;

/**
 * 权限处理类
 */
public class AuthorityManager {


    /**
     * 获得当前用户对该类型的数据权限
     * @param uuid  uuid
     * @param creater 创建人
     * @param user 当前用户
     * @return 权限字符串
     */
    public String hasRight(String uuid, int creater, User user){
        // Checked before the try, so with data authority off even a null user gets "deletable".
        if (!EcodeManager.dataAuthorityAlive()) return "deletable";
        try {
            if (EcodeUtil.isAdmin(user)) return "configuration";
            int uid = user.getUID();
            // The record's creator gets "configuration" without a PermissionDao lookup.
            if (creater == uid) return "configuration";
            PermissionDao dao = new PermissionDao();
            // uuid goes to PermissionDao without a blank check, unlike the folder and type
            // variants.
            return dao.hasRight(uuid,user);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 得到权限字符串
     * @param appId  应用id 类型文件夹id
     * @param user  当前用户
     * @return  权限
     */
    public String hasRightByFolder(String appId, User user){
        try {
            if (!EcodeManager.dataAuthorityAlive()) return "deletable";
            if (EcodeUtil.isAdmin(user)) return "configuration";
            if (StringUtils.isBlank(appId)) return null;
            CodeFolderDao folderDao = new CodeFolderDao();
            FolderTypeDao typeDao = new FolderTypeDao();
            // Rights come from the folder's type, not the folder itself: appId to folder to folder
            // type id to PermissionDao. If getFolder returns null, the exception from
            // getFolderType is caught and null comes back.
            Folder folder = folderDao.getFolder(appId);
            String typeId = folder.getFolderType();
            PermissionDao dao = new PermissionDao();
            return dao.hasRight(typeId,user);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 根据app集合获得that权限
     * @param list 类型集合
     * @param user 当前用户
     * @return  权限list
     */
    public List<FolderType> hasRightByType(List<FolderType> list, User user){
        try {
            if (!EcodeManager.dataAuthorityAlive()){
                // The list passed in is changed in place and returned; a null list throws and ends
                // in null.
                for (FolderType type : list){
                    type.setCurrentPermission("deletable");
                }
                return list;
            }
            if (EcodeUtil.isAdmin(user)){
                for (FolderType type : list){
                    type.setCurrentPermission("configuration");
                }
                return list;
            }

            PermissionDao dao = new PermissionDao();
            return dao.hasRight(list,user);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Single-type form of the list variant; a blank typeId gives null only after the alive and
     * admin checks, so those two still answer for it.
     */
    public String hasRightByType(String  typeId, User user){
        try {
            if (!EcodeManager.dataAuthorityAlive()) return "deletable";
            if (EcodeUtil.isAdmin(user)) return "configuration";
            if (StringUtils.isBlank(typeId)) return null;
            PermissionDao dao = new PermissionDao();
            return dao.hasRight(typeId,user);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }


    public List<TreeType> checkPermission(List<TreeType> list,User currentUser){
        try {
            // When data authority is off or the user is an admin, whole subtrees get one
            // permission string through setPermission.
            if (!EcodeManager.dataAuthorityAlive()) return setPermission(list, "deletable");
            if (EcodeUtil.isAdmin(currentUser)) return setPermission(list, "configuration");
            return  new PermissionDao().hasRightByTypeList(list,currentUser);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     *  根据扩展目录获得对该用户的权限 递归判断如果不存在权限则不显示
     * @param tree  type 节点  必须是文件类型文件夹
     * @param user  当前用户
     * @return 下级权限
     */
    public TreeType checkPermissionRecursive(TreeType tree,User user) {
        // Null and non-type nodes come back unchanged, with no check and no permission set. There
        // is no alive or admin check here, so every type node goes to PermissionDao.
        if (tree == null || !"type".equals(tree.getTreeType())){
            return tree;
        }
        String per = new PermissionDao().hasRight(tree.getId(), user);
        // A blank result, null included, drops this node and with it its whole subtree.
        if (StringUtils.isBlank(per)){
            return null;
        }
        tree.setCurrentPermission(per);
        List<TreeType> children = tree.getChildren();
        if (children != null){
            List<TreeType> kept = new ArrayList<>();
            for (TreeType t : children){
                // Type children get their own lookup and may be dropped; other children inherit
                // this node's permission down their whole subtree. E.g. a type granted "deletable"
                // gives "deletable" to every non-type node below it, while a type child under it
                // is checked on its own.
                if ("type".equals(t.getTreeType())){
                    t = checkPermissionRecursive(t, user);
                }else {
                    t.setCurrentPermission(per);
                    t.setChildren(setPermission(t.getChildren(), per));
                }
                if (t != null){
                    kept.add(t);
                }
            }
            // The filtered list replaces the children on the same node object, so removals show in
            // the caller's tree as well.
            tree.setChildren(kept);
        }
        return tree;
    }


    /**
     * Sets the permission on every node at every depth and returns the same list; a null list
     * comes back as null.
     */
    public static List<TreeType> setPermission(List<TreeType> list,String permission){
        if (list != null){
            for (TreeType t : list){
                t.setCurrentPermission(permission);
                t.setChildren(setPermission(t.getChildren(), permission));
            }
        }
        return list;
    }



    /**
     * 当前用户无权限时，若开启了belongtoshow，则逐个判断其所属账号的权限
     * @param processname  mark
     * @param user 当前用户
     * @return 权限
     */
    public static boolean checkUserRight(String processname, User user) {
        CheckUserRight checker = new CheckUserRight();
        boolean hasRight = checker.checkUserRight(processname,user);
        // Only on denial, and only when the user's belongtoshow setting is "1", are the accounts
        // belonging to this user tried one by one; the first that holds the right makes the result
        // true. A failure reading the setting leaves belongtoshow empty, so no other account is
        // tried.
        if (!hasRight){
            String belongtoshow = "";
            try{
                HrmUserSettingComInfo settingInfo = new HrmUserSettingComInfo();
                belongtoshow = settingInfo.getBelongtoshowByUserId(String.valueOf(user.getUID()));
            }catch(Exception e){}
            if(belongtoshow.equals("1")){
                List lsUser = User.getBelongtoUsersByUserId(user.getUID());
                if(lsUser != null){
                    for(Iterator iterator = lsUser.iterator(); iterator.hasNext();){
                        Object tmpUser = iterator.next();
                        hasRight = checker.checkUserRight(processname,(User)tmpUser);
                        if(hasRight)break;
                    }
                }
            }
        }
        return hasRight;
    }


    public List<String> authorizedAppId(User user){
        List<String> list = new ArrayList<>();
        PermissionDao dao = new PermissionDao();

        return list;
    }

}
