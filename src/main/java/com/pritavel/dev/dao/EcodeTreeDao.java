/*
 * Builds tree node data from the cloudstore tables. It covers the children of a folder-type node,
 * the contents of a code folder, and the id/name list of types under one fixed parent. Each method
 * reuses a single RecordSet query after query, so every loop over results finishes before the next
 * query replaces them. Names pass through CodeEditUtil.flowName, and permissions from
 * AuthorityManager and AppAuthManager are copied onto each node. Each query section sits in its
 * own try block that only prints the stack trace, so a failure yields the items gathered so far
 * instead of an error.
 */
package com.pritavel.dev.dao;

import com.pritavel.dev.bean.CodeSegment;
import com.pritavel.dev.bean.EcodeJar;
import com.pritavel.dev.bean.EcodeResource;
import com.pritavel.dev.bean.Folder;
import com.pritavel.dev.bean.FolderType;
import com.pritavel.dev.entry.AppAuthManager;
import com.pritavel.dev.entry.AuthorityManager;
import com.pritavel.dev.util.CodeEditUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import weaver.conn.RecordSet;
import weaver.general.Util;
import weaver.hrm.User;

/**
 * @description: 树状数据
 */
public class EcodeTreeDao
{

    /**
     * Returns typeList, the child folder types of typeId that the user has rights to, and
     * childFolder, the top-level code folders of that type with permission and develop/app auth
     * flags.
     */
    public Map<String,Object> typeTree(User user, String typeId)
    {
        Map<String,Object> map = new HashMap<>();

        // A blank typeId becomes "root", so the call lists the top-level types.
        if (StringUtils.isBlank(typeId))
        {
            typeId = "root";
        }

        CodeEditDao editDao = new CodeEditDao();

        AuthorityManager manager = new AuthorityManager();

        FolderTypeDao typeDao = new FolderTypeDao();

        new CodeFolderDao();

        // One RecordSet serves both queries; the type loop completes before the folder query
        // reuses it.
        RecordSet rs = new RecordSet();
        //类型集合
        List<FolderType> types = new ArrayList<FolderType>();

        //folder集合
        List<Folder> folderList = new ArrayList<Folder>();

        //查询下面类型
        try
        {
            List<FolderType> typeList = new ArrayList<FolderType>();

            String sql = "select * from cloudstore_foldertype where deleted = ? and parentid = ? order by shownum,createdate,createtime asc";
            // Selects only undeleted types (deleted = 0) directly under typeId, ordered by shownum
            // and then by creation date and time.
            rs.executeQuery(sql,0,typeId);
            while (rs.next()) {
                String id = rs.getString("id");
                String name = rs.getString("name");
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

                // The stored name is first adjusted by flowName using flownum, then resolved into
                // the user's language with formatMultiLang.
                name = CodeEditUtil.flowName(name,flowNum);
                name = Util.formatMultiLang(name, String.valueOf(user.getLanguage()));
                type.setName(name);
                type.setParentId(parentId);
                type.setShowNum(showNum);
                type.setFlowNum(flowNum);
                type.setCreater(creater);
                // The creator's display name is looked up through CodeEditDao once per row.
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

                // hasChildv2 returns a code rather than a flag. Any positive value marks children,
                // and 1 or 2 also override businessType with "type" or "project". For example, 2
                // gives hasChild true and businessType "project", while 3 gives hasChild true and
                // keeps the stored businessType.
                int hasChildv2 = typeDao.hasChildv2(id);
                if (hasChildv2 > 0)
                {
                    type.setHasChild(true);
                }else {
                    type.setHasChild(false);
                }

                if (hasChildv2 == 1){
                    type.setBusinessType("type");
                }else if (hasChildv2 == 2){
                    type.setBusinessType("project");
                }

                typeList.add(type);
            }

            // Only types that pass the user's rights check are kept. If anything above throws,
            // types stays the empty list created earlier.
            types = manager.hasRightByType(typeList,user);
        }catch (Exception e)
        {
            e.printStackTrace();
        }


        //查询folder的下一级
        try
        {
            //过滤一下
            if (StringUtils.isBlank(typeId))
            {
                map.put("typeList",types);
                map.put("childFolder",folderList);
                return map;
            }

            // The user's permission string on this type becomes each folder's current permission,
            // unless the folder is locked.
            String typePermission = manager.hasRightByType(typeId,user);

            String sql = "select * from cloudstore_codefolder where deleted = ? and parentid = ? and foldertype = ? order by shownum,createdate,createtime asc";
            // Selects only undeleted folders of this type whose parentid is "root", which is the
            // top level of the type.
            rs.executeQuery(sql,0,"root",typeId);

            while (rs.next())
            {
                Folder folder = new Folder();

                String id = rs.getString("id");
                String parentId = rs.getString("parentid");
                // Because the query above only selects parentid "root", parentId is sent as an
                // empty string for every row here.
                if ("root".equals(parentId))
                {
                    parentId = "";
                }
                int creater = rs.getInt("creater");
                String name = rs.getString("name");
                int flowNum = rs.getInt("flownum");
                name = CodeEditUtil.flowName(name, flowNum);
                name = Util.formatMultiLang(name, String.valueOf(user.getLanguage()));
                String shareMd = rs.getString("sharemd");
                String rootFolder = rs.getString("rootfolder");
                String isLocked = rs.getString("islocked");
                String businessId = rs.getString("businessid");
                folder.setId(id);
                folder.setShareMd(shareMd);
                folder.setRootFolder(rootFolder);
                folder.setFolderType(rs.getString("foldertype"));
                folder.setName(name);
                folder.setType(rs.getInt("type"));
                folder.setViewAttr(rs.getInt("viewattr"));
                folder.setAttribute(rs.getString("attribute"));
                folder.setFlowNum(flowNum);
                folder.setShownum(rs.getInt("shownum"));
                folder.setParentId(parentId);
                folder.setDescription(rs.getString("description"));
                folder.setUserid(creater);
                folder.setStatus(rs.getString("status"));
                folder.setCreTime(rs.getString("createdate") + " " + rs.getString("createtime"));
                folder.setModTime(rs.getString("modifydate") + " " + rs.getString("modifytime"));
                folder.setDebugMode(rs.getString("debugmode"));
                folder.setAllowRelease(rs.getString("allowrelease"));
                folder.setCloudSharing(rs.getString("cloudsharing"));
                folder.setCaseVersion(rs.getString("caseversion"));
                folder.setPreStateOrder(rs.getFloat("prestateorder"));
                folder.setBusinessId(businessId);
                // Every folder returned by typeTree is flagged as a root folder.
                folder.setRootFolderFlag(true);

                String initialAppId = rs.getString("initialappid");
                // A folder without an initialappid is treated as its own initial app, so the
                // developer check below can match either id.
                if (StringUtils.isBlank(initialAppId))
                {
                    initialAppId = id;
                }
                folder.setInitialAppId(initialAppId);

                // A locked folder ("y") is read-only whatever permission the type grants.
                if ("y".equals(isLocked))
                {
                    folder.setCurrentPermission("readonly");
                }else {
                    folder.setCurrentPermission(typePermission);
                }
                String grand = rs.getString("grand");
                String develop = rs.getString("develop");
                // Top-level folders are always reported as having children, without running a
                // query.
                folder.setHasChild(true);
                folder.setGrand(grand);
                // A develop value of "y", in any letter case, enables develop auth; the loop below
                // can only raise it to true.
                folder.setDevelopAuth("y".equalsIgnoreCase(develop));

                folderList.add(folder);
            }

            AuthDao authDao = new AuthDao();
            // developList comes from AuthDao. A folder matching it by its own id or by its initial
            // app id gets both develop and app auth.
            List<String> developList = authDao.developList();

            AppAuthManager authManager = new AppAuthManager();
            for(Folder f : folderList)
            {
                boolean isApp = "y".equals(f.getGrand());
                //看是否开发者用户
                if (developList.size() > 0)
                {
                    String appId = f.getId();
                    String initialAppId = f.getInitialAppId();

                    if (developList.contains(appId) || developList.contains(initialAppId))
                    {
                        f.setDevelopAuth(true);
                        f.setAppAuth(true);
                    }else {
                        if (isApp)
                        {
                            f.setAppAuth(authManager.allowRelease(f.getId()));
                        }
                    }
                }else {
                    if (isApp)
                    {
                        f.setAppAuth(authManager.allowRelease(f.getId()));
                    }
                }

            }

        }catch (Exception e)
        {
            e.printStackTrace();
        }

        // Result keys are typeList and childFolder; each may be partial or empty if its section
        // threw.
        map.put("typeList",types);
        map.put("childFolder",folderList);

        return map;
    }

    /**
     * folder树的返回
     * @param user 用户
     * @param folderId folerId
     * @return 数据map
     */
    public Map<String,Object> folderTree(User user,String folderId)
    {
        Map<String,Object> map = new HashMap<>(2);

        AuthorityManager authority = new AuthorityManager();

        CodeFolderDao folderDao = new CodeFolderDao();

        CodeEditDao editDao = new CodeEditDao();
        //File集合
        List<CodeSegment> fileList = new ArrayList<>();
        //folder集合
        List<Folder> folderList = new ArrayList<>();

        //资源文件
        List<EcodeResource> resources = new ArrayList<>();

        List<EcodeJar> jars = new ArrayList<>();

        String typePermission = null;

        // appId is the root folder of folderId. It decides the permission, the rootFolder of child
        // folders and the app filtering at the end.
        String appId = folderDao.getRootFolder(folderId);
        RecordSet rs = new RecordSet();

        //查询codesegment(文件)
        try
        {
            // A blank or "root" id returns four empty lists without reading any folder rows.
            if (StringUtils.isBlank(folderId) || "root".equals(folderId)) {
                map.put("childFile", fileList);
                map.put("childFolder", folderList);
                map.put("resources", resources);
                map.put("jars",jars);
                return map;
            }

            //查父节点是否是文件夹
            Folder folder = new Folder();
            // The id must exist in cloudstore_codefolder, whether deleted or not; otherwise empty
            // childFile, childFolder and resources are returned.
            rs.executeQuery("select * from cloudstore_codefolder where id = ?", folderId);
            if (!rs.next())
            {
                map.put("childFile", fileList);
                map.put("childFolder", folderList);
                map.put("resources",resources);
                return map;
            }

            folder.setId(folderId);
            int viewAttr = rs.getInt("viewattr");
            int type = rs.getInt("type");
            int flowNum = rs.getInt("flownum");
            int deleted = rs.getInt("deleted");
            int creater = rs.getInt("creater");
            String name = rs.getString("name");
            name = CodeEditUtil.flowName(name,flowNum);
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
            // An islocked value of "y" marks the folder as locked.
            folder.setLockFlag("y".equals(islocked));

            // Permission is decided once for the whole listing. It is "readonly" if this folder is
            // locked, otherwise the user's right on the root app rather than on this folder. If an
            // exception occurs before this point, typePermission stays null and every child
            // receives null.
            if (folder.getLockFlag())
            {
                typePermission = "readonly";
            }else {
                typePermission = authority.hasRightByFolder(appId,user);
            }

            // Selects undeleted code segments directly in this folder, ordered by shownum and then
            // by creation date and time.
            String sql = "select id,rootfolder,attribute,version,name,attachmentid,compiledid,fileextension,creater,flownum,shownum,createdate,createtime,modifydate,modifytime,type,viewattr,state,attribute,mergenum from cloudstore_codesegment where deleted = ? and folderid = ? order by shownum asc,createdate asc,createtime asc";
            rs.executeQuery(sql, 0, folderId);
            while (rs.next()) {
                CodeSegment file = new CodeSegment();

                String fileName = rs.getString("name");
                int fileFlowNum = rs.getInt("flownum");
                // Unlike typeTree, file names here go through flowName only, not formatMultiLang.
                fileName = CodeEditUtil.flowName(fileName, fileFlowNum);
                String id = rs.getString("id");
                String fileAttribute = rs.getString("attribute");
                String rootFolder = rs.getString("rootfolder");
                String state = rs.getString("state");
                file.setId(id);
                //加入根目录
                file.setRootFolder(rootFolder);
                file.setName(fileName);
                file.setViewAttr(rs.getInt("viewattr"));
                file.setType(rs.getInt("type"));
                file.setFlowNum(fileFlowNum);
                file.setMergeNum(rs.getInt("mergenum"));
                file.setShowNum(rs.getInt("shownum"));
                file.setState(state);
                file.setAttribute(fileAttribute);
                file.setFileExtension(rs.getString("fileextension"));
                file.setCurrentVersion(rs.getInt("version"));
                file.setFolderId(folderId);
                file.setCreater(rs.getInt("creater"));
                file.setAttachmentId(rs.getInt("attachmentid"));
                file.setCompiledId(rs.getInt("compiledid"));
                file.setCreTime(rs.getString("createdate") + " " + rs.getString("createtime"));
                file.setModTime(rs.getString("modifydate") + " " + rs.getString("modifytime"));
                // Each file inherits the single permission computed above rather than one of its
                // own.
                file.setCurrentPermission(typePermission);
                fileList.add(file);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            //查下一级folder文件夹
            String selectFolderSql = "select * from cloudstore_codefolder where deleted = ? and parentid = ? order by shownum asc,createdate,createtime asc";
            // Selects undeleted subfolders whose parent is folderId, in the same display order as
            // the files.
            rs.executeQuery(selectFolderSql, 0, folderId);

            while (rs.next()) {
                String attribute = rs.getString("attribute");
                Folder folder = new Folder();

                String id = rs.getString("id");
                String parentId = rs.getString("parentid");
                if ("root".equals(parentId))
                {
                    parentId = "";
                }
                String name = rs.getString("name");
                int flowNum = rs.getInt("flownum");
                name = CodeEditUtil.flowName(name, flowNum);
                String shareMd = rs.getString("sharemd");
                folder.setId(id);
                folder.setShareMd(shareMd);
                folder.setRootFolder(appId);
                // Direct children of the app root are marked as having children without a query;
                // deeper folders ask folderDao.hasChild.
                if (StringUtils.equals(appId, folderId)) {
                    folder.setHasChild(true);
                } else {
                    folder.setHasChild(folderDao.hasChild(id));
                }
                folder.setName(name);
                folder.setType(rs.getInt("type"));
                folder.setViewAttr(rs.getInt("viewattr"));
                folder.setFlowNum(flowNum);
                folder.setShownum(rs.getInt("shownum"));
                folder.setParentId(parentId);
                folder.setAttribute(attribute);
                folder.setDescription(rs.getString("description"));
                folder.setUserid(rs.getInt("creater"));
                folder.setStatus(rs.getString("status"));
                folder.setCreTime(rs.getString("createdate") + " " + rs.getString("createtime"));
                folder.setModTime(rs.getString("modifydate") + " " + rs.getString("modifytime"));
                folder.setDebugMode(rs.getString("debugmode"));
                folder.setAllowRelease(rs.getString("allowrelease"));
                // Child folders share the same permission as the files, including null if the
                // permission step threw.
                folder.setCurrentPermission(typePermission);
                folder.setInitialAppId(rs.getString("initialappid"));
                folder.setRootFolder(appId);

                folderList.add(folder);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        //查询资源文件
        try
        {
            String selectResourceSql = "select * from cloudstore_resource where parentid = ? and originid = ? order by extension,createdate asc,createtime asc";
            // Selects resources whose parentid is this folder and whose originid is "y", grouped
            // by extension and then by creation date and time.
            rs.executeQuery(selectResourceSql,folderId,"y");

            while (rs.next())
            {
                int attachId = rs.getInt("attachid");
                int size = rs.getInt("filesize");
                int flowNum = rs.getInt("flownum");
                int showNum = rs.getInt("shownum");
                int userId = rs.getInt("creater");
                // The creator's name is looked up per resource row through CodeEditDao.
                String userName = editDao.getUserName(userId);
                String id = rs.getString("id");
                String name = rs.getString("name");
                String extension = rs.getString("extension");
                String route = rs.getString("route");
                String status = rs.getString("status");
                String createdate = rs.getString("createdate");
                String createtime = rs.getString("createtime");
                String modifydate = rs.getString("modifydate");
                String modifytime = rs.getString("modifytime");

                EcodeResource resource = new EcodeResource();

                resource.setAttachId(attachId);
                resource.setFileSize(size);
                resource.setFlowNum(flowNum);
                resource.setShowNum(showNum);
                resource.setUserId(userId);
                resource.setUserName(userName);
                resource.setId(id);
                resource.setName(name);
                resource.setExtension(extension);
                resource.setRoute(route);
                resource.setStatus(status);
                resource.setCreateDate(createdate);
                resource.setCreateTime(createtime);
                resource.setModifyDate(modifydate);
                resource.setModifyTime(modifytime);

                resources.add(resource);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        //依赖包列表
        jars = new EcodeJarDao().jarList(folderId);

        //应用层需要过滤（只保留配置、资源、非代码文件、原始功能配置和md文档）
        try
        {
            // Reads the root app's grand and develop flags to decide whether its contents are
            // filtered.
            String sql = "select grand,develop from cloudstore_codefolder where id = ?";
            rs.executeQuery(sql,appId);
            if (rs.next())
            {
                String grand = rs.getString("grand");
                String develop = rs.getString("develop");
                boolean grandFlag = "y".equalsIgnoreCase(grand);
                boolean developFlag = "y".equalsIgnoreCase(develop);

                //如果是应用并且未开启开发
                if (grandFlag && !developFlag)
                {
                    List<Folder> folders = new ArrayList<>(1);
                    for (Folder f : folderList)
                    {
                        if ("config".equals(f.getAttribute()) || "resource".equals(f.getAttribute()))
                        {
                            folders.add(f);
                        }
                    }

                    List<CodeSegment> codes = new ArrayList<>(1);
                    for (CodeSegment c : fileList)
                    {
                        if ("config".equals(c.getAttribute()) || "non-code".equals(c.getAttribute()))
                        {
                            codes.add(c);
                        }else {
                            if (StringUtils.equals(folderId,appId) && "pre-state".equals(c.getState()))
                            {//根目录下的原始功能配置保留
                                codes.add(c);
                            }else {
                                if (c.getName().endsWith("md"))
                                {
                                    codes.add(c);
                                }
                            }
                        }
                    }

                    // This early return carries childFile, childFolder and resources but no jars
                    // entry.
                    map.put("childFile", codes);
                    map.put("childFolder",folders);
                    map.put("resources",resources);

                    return map;
                }
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        // Otherwise all gathered lists are returned unfiltered, jars included.
        map.put("childFile", fileList);
        map.put("childFolder", folderList);
        map.put("resources",resources);
        map.put("jars",jars);

        return map;
    }

    /**
     * Lists id and name of the folder types whose parentid is the fixed id below, wrapped as
     * Folder objects. Unlike typeTree, the query applies no deleted filter, no ordering and no
     * permission check.
     */
    public List<Folder> getFolders()
    {
        RecordSet rs = new RecordSet();
        List<Folder> list = new ArrayList<>();
        rs.executeQuery("select id, name from cloudstore_foldertype where parentid = ?","7e22d9ffce3f4fcf90711c368d0e5606");
        Folder folder = null;
        while (rs.next()){
            folder = new Folder();
            folder.setId(rs.getString("id"));
            folder.setName(rs.getString("name"));
            list.add(folder);
        }
        return list;
    }

}
