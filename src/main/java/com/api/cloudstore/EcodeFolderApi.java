/*
 * Serves the REST endpoints under /ecode/type that read and change the tree of folder types and
 * their folders: listing the tree, creating, renaming, deleting, pinning and copying types,
 * copying folders and files, exporting and importing packages, toggling debug mode, building
 * upgrade packages and setting release order. Each handler has the same shape. It seeds a result
 * map with status and api_status set to true, resolves the caller through HrmUserVarify and
 * answers hasRight false to callers the EcodeUtil checks reject. It then hands the work to a DAO,
 * service or manager and serialises the map with fastjson. Failures set api_status to false and
 * add an error code and message from ExceptionEnum, while status stays true. The handlers share no
 * fields; each request builds its own DAO and service objects.
 */
package com.api.cloudstore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.bean.Folder;
import com.pritavel.dev.bean.FolderType;
import com.pritavel.dev.bean.Permission;
import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.dao.EcodeTreeDao;
import com.pritavel.dev.dao.FolderTypeDao;
import com.pritavel.dev.dao.PermissionDao;
import com.pritavel.dev.entry.AuthorityManager;
import com.pritavel.dev.entry.EcodeManager;
import com.pritavel.dev.entry.PluginManager;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.CompatibleService;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.FileUtils;
import com.pritavel.ecode.cmd.ReleaseManager;
import com.pritavel.ecode.dao.ReleaseDao;
import com.pritavel.ecode.task.EcodeReleaseTask;
import com.weaver.general.Util;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;

import weaver.hrm.HrmUserVarify;
import weaver.hrm.User;
import weaver.security.file.FileType;
import weaver.security.util.SecurityMethodUtil;

/**
 * Every endpoint is marked as producing text/plain, and its body is the JSON text of the result
 * map rather than an application/json entity.
 */
@Path("/ecode/type")
public class EcodeFolderApi {

    /**
     * Answers GET /ecode/type/tree with one slice of the tree, chosen by which of folderId and
     * typeId are present. For each DAO call it adds the elapsed time as a string such as "35ms",
     * so slow loads show in the response itself.
     */
    @GET
    @Path("/tree")
    @Produces(MediaType.TEXT_PLAIN)
    public String tree(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        long s1 = System.currentTimeMillis();
        try {
            User user = HrmUserVarify.getUser(request, response);
            // The caller is refused only when both checks fail, so checkMdRight alone is enough
            // here. Most handlers below consult checkUser only. A refusal carries hasRight false
            // while api_status stays true.
            if (!EcodeUtil.checkUser(user) && !EcodeUtil.checkMdRight(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            long s2 = System.currentTimeMillis();
            CodeFolderDao folderDao = new CodeFolderDao();
            FolderTypeDao typeDao = new FolderTypeDao();
            String typeId = request.getParameter("typeId");
            String folderId = request.getParameter("folderId");
            EcodeTreeDao treeDao = new EcodeTreeDao();
            String orderBy = request.getParameter("orderBy");
            // Neither id given means the top level. Admins also receive the system folder under
            // "system" with its own "systemTime". Every admitted caller receives the result of
            // typeList, called with a null first argument, under "typeList".
            if (StringUtils.isBlank(folderId) && StringUtils.isBlank(typeId)) {
                // Declared outside the admin branch because it is assigned again as the start time
                // of the type-list call, whether or not the admin branch ran.
                long s4;
                if (EcodeUtil.isAdmin(user)) {
                    long s3 = System.currentTimeMillis();
                    Folder folder = folderDao.systemFolder(user);
                    s4 = System.currentTimeMillis();
                    result.put("system", folder);
                    result.put("systemTime", (s4 - s3) + "ms");
                }
                s4 = System.currentTimeMillis();
                List<FolderType> typeList = typeDao.typeList(null, user);
                long s5 = System.currentTimeMillis();
                result.put("typeList", typeList);
                result.put("typeListTime", (s5 - s4) + "ms");
            } else if (StringUtils.isBlank(typeId)) {
                long s6 = System.currentTimeMillis();
                result.putAll(treeDao.folderTree(user, folderId));
                long s7 = System.currentTimeMillis();
                result.put("folderTreeTime", (s7 - s6) + "ms");
            } else if (StringUtils.isBlank(folderId)) {
                long s8 = System.currentTimeMillis();
                result.putAll(treeDao.typeTree(user, typeId));
                long s9 = System.currentTimeMillis();
                result.put("typeTreeTime", (s9 - s8) + "ms");
            } else {
                result.put("status", true);
                result.put("api_status", false);
                result.put("code", ExceptionEnum.INVALID_PARAMS.getCode());
                result.put("msg", ExceptionEnum.INVALID_PARAMS.getMessage());
            }
            long s10 = System.currentTimeMillis();
            long s11 = System.currentTimeMillis();
            result.put("initTime", (s11 - s10) + "ms");
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * Creates a type under parentId, or at the top level, and grants the creator configuration
     * rights on it. The new id is returned under "id".
     */
    @POST
    @Path("/add")
    @Produces(MediaType.TEXT_PLAIN)
    public String add(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user) && !EcodeUtil.checkMdRight(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            String name = request.getParameter("name");
            String parentId = request.getParameter("parentId");
            // A parentId in UUID form that opermitForbidden flags is refused first. This check
            // runs before the blank default below, so the substituted "root" never reaches it.
            if (EcodeUtil.uuidFormat(parentId) && EcodeUtil.opermitForbidden(parentId)) {
                throw new EcodeException(ExceptionEnum.OPERATING_NOT_PERMIT);
            }
            // A blank parentId means a top-level type stored with parent "root". Only admins may
            // create at that level.
            if (StringUtils.isBlank(parentId)) {
                parentId = "root";
                if (!EcodeUtil.isAdmin(user)) {
                    result.put("hasRight", false);
                    return JSON.toJSONString(result);
                }
            }
            // Both values pass through isValidPath after the default is applied, so a top-level
            // request validates the literal "root".
            if (!SecurityMethodUtil.isValidPath(name) || !SecurityMethodUtil.isValidPath(parentId)) {
                throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
            }
            AuthorityManager authorityManager = new AuthorityManager();
            FolderTypeDao typeDao = new FolderTypeDao();
            // Below the root, the parent must exist and hasRightByType must report editable,
            // deletable or configuration for the caller. Any other value, null included, fails the
            // equals checks and yields hasRight false.
            if (!"root".equals(parentId)) {
                FolderType parent = typeDao.get(parentId);
                if (parent == null) {
                    throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
                }
                String permission = authorityManager.hasRightByType(parentId, user);
                if (!"editable".equals(permission) && !"deletable".equals(permission) && !"configuration".equals(permission)) {
                    result.put("hasRight", false);
                    return JSON.toJSONString(result);
                }
            }
            FolderType type = new FolderType();
            type.setName(name);
            type.setCreater(user.getUID());
            type.setParentId(parentId);
            // insert stores the type with the client IP and returns its generated id. The
            // permission row below is keyed by that id, so the type has to be stored first.
            String id = typeDao.insert(type, EcodeUtil.clientIp(request));
            // The creator's row carries the type id with folderId null, level configuration and
            // status creator. Configuration is one of the three levels the parent check above
            // accepts, so the creator can add children under the new type.
            Permission per = new Permission();
            per.setFolderId(null);
            per.setTypeId(id);
            per.setObjectId(String.valueOf(user.getUID()));
            per.setObjectType("user");
            per.setPermission("configuration");
            per.setStatus("creator");
            PermissionDao dao = new PermissionDao();
            dao.add(per);
            result.put("id", id);
        } catch (EcodeException e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", e.getExceptionEnum().getCode());
            result.put("msg", e.getExceptionEnum().getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * Renames type id to name through updateTypeName, passing the caller's id and client IP. Only
     * checkUser is consulted, so a caller who passes checkMdRight alone is refused here even
     * though tree admits them.
     */
    @POST
    @Path("/updateName")
    @Produces(MediaType.TEXT_PLAIN)
    public String updateName(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            String id = request.getParameter("id");
            String name = request.getParameter("name");
            // A value failing isValidPath is answered as ILLEGAL_PARAMS through the EcodeException
            // handler, and the DAO is not called.
            if (!SecurityMethodUtil.isValidPath(id) || !SecurityMethodUtil.isValidPath(name)) {
                throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
            }
            FolderTypeDao typeDao = new FolderTypeDao();
            typeDao.updateTypeName(id, name, user.getUID(), EcodeUtil.clientIp(request));
        } catch (EcodeException e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", e.getExceptionEnum().getCode());
            result.put("msg", e.getExceptionEnum().getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * Deletes the type through ReleaseDao.deleteType and stores that call's return value as
     * api_status. If the DAO returns false, the response shows failure without any code or msg.
     */
    @POST
    @Path("/logicalDelete")
    @Produces(MediaType.TEXT_PLAIN)
    public String logicalDelete(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            String id = request.getParameter("id");
            result.put("api_status", new ReleaseDao().deleteType(id, user));
        } catch (EcodeException e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", e.getExceptionEnum().getCode());
            result.put("msg", e.getExceptionEnum().getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * Passes a validated type id to FolderTypeDao.topping. On success the response holds only the
     * seeded status flags.
     */
    @POST
    @Path("/topping")
    @Produces(MediaType.TEXT_PLAIN)
    public String topping(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            String id = request.getParameter("id");
            if (!SecurityMethodUtil.isValidPath(id)) {
                throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
            }
            FolderTypeDao typeDao = new FolderTypeDao();
            typeDao.topping(id);
        } catch (EcodeException e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", e.getExceptionEnum().getCode());
            result.put("msg", e.getExceptionEnum().getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * Copies file id into folderId through ReleaseDao.copyFile. As in logicalDelete, the DAO's
     * return value becomes api_status.
     */
    @POST
    @Path("/copyFile")
    @Produces(MediaType.TEXT_PLAIN)
    public String copyFile(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            String id = request.getParameter("id");
            String folderId = request.getParameter("folderId");
            result.put("api_status", new ReleaseDao().copyFile(id, folderId, user));
        } catch (EcodeException e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", e.getExceptionEnum().getCode());
            result.put("msg", e.getExceptionEnum().getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * Hands folderId, targetId, a cutting flag and the caller to ReleaseDao.copyFolder, and puts
     * the return value into api_status.
     */
    @POST
    @Path("/copyFolder")
    @Produces(MediaType.TEXT_PLAIN)
    public String copyFolder(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            int userId = user.getUID();
            String folderId = request.getParameter("folderId");
            String targetId = request.getParameter("targetId");
            // Only the exact string "y" sets cutting. "Y", "true" or a missing parameter all give
            // false.
            boolean cutting = "y".equals(request.getParameter("cutting"));
            result.put("api_status", new ReleaseDao().copyFolder(folderId, targetId, cutting, user));
        } catch (EcodeException e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", e.getExceptionEnum().getCode());
            result.put("msg", e.getExceptionEnum().getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * Copies type typeId under targetId with FolderTypeDao.copyType. Unlike copyFolder, cutting is
     * passed as the raw request string, and the caller's numeric id is passed instead of the User
     * object.
     */
    @POST
    @Path("/copyType")
    @Produces(MediaType.TEXT_PLAIN)
    public String copyType(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            int userId = user.getUID();
            String typeId = request.getParameter("typeId");
            String targetId = request.getParameter("targetId");
            String cutting = request.getParameter("cutting");
            if (!SecurityMethodUtil.isValidPath(typeId) || !SecurityMethodUtil.isValidPath(targetId)) {
                throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
            }
            FolderTypeDao typeDao = new FolderTypeDao();
            // The target must not appear in the id list that getTypeIdList returns for the source.
            // For example, with the list [A, B, C], targetId C is refused as ILLEGAL_COPY and
            // nothing is copied, while targetId D proceeds to copyType.
            List<String> subIdList = typeDao.getTypeIdList(typeId);
            if (subIdList.contains(targetId)) {
                throw new EcodeException(ExceptionEnum.ILLEGAL_COPY);
            }
            typeDao.copyType(typeId, targetId, cutting, userId);
        } catch (EcodeException e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", e.getExceptionEnum().getCode());
            result.put("msg", e.getExceptionEnum().getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * Stores the allowRelease value as sent for a validated typeId via FolderTypeDao.allowRelease.
     * On success the response holds only the status flags.
     */
    @POST
    @Path("/allowRelease")
    @Produces(MediaType.TEXT_PLAIN)
    public String allowRelease(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            String typeId = request.getParameter("typeId");
            String allowRelease = request.getParameter("allowRelease");
            if (!SecurityMethodUtil.isValidPath(typeId)) {
                throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
            }
            FolderTypeDao typeDao = new FolderTypeDao();
            typeDao.allowRelease(typeId, allowRelease);
        } catch (EcodeException e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", e.getExceptionEnum().getCode());
            result.put("msg", e.getExceptionEnum().getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * Packs the comma-separated folderIds into a zip through CompatibleService.export, registers
     * the zip as an attachment and returns its download URL under "url". islocked and keepAppId
     * become true only for the exact string "y".
     */
    @POST
    @Path("/export")
    @Produces(MediaType.TEXT_PLAIN)
    public String export(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            String folderIds = request.getParameter("folderIds");
            String islocked = request.getParameter("islocked");
            String keepAppId = request.getParameter("keepAppId");
            boolean islockedFlag = "y".equals(islocked);
            boolean keepAppIdFlag = "y".equals(keepAppId);
            if (!SecurityMethodUtil.isValidPath(folderIds)) {
                throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
            }
            // Each id is checked with checkGrand before any package is built. A single true result
            // aborts the whole export with APP_EXPORT_FORBIDDEN.
            String[] id = folderIds.split(",");
            CodeFolderDao folderDao = new CodeFolderDao();
            for (String folderId : id) {
                boolean res = folderDao.checkGrand(folderId);
                if (res) {
                    throw new EcodeException(ExceptionEnum.APP_EXPORT_FORBIDDEN);
                }
            }
            String rootPath = EcodeUtil.getRootPath();
            CompatibleService compatibleService = new CompatibleService();
            // export returns the base name of the zip it wrote. A blank name is treated as nothing
            // produced and is answered as ILLEGAL_PARAMS.
            String urlName = compatibleService.export(folderIds, islockedFlag, keepAppIdFlag);
            if (StringUtils.isBlank(urlName)) {
                throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
            }
            // The zip is located by rebuilding its path. For example, a base name "pkg1" gives
            // rootPath + PathConst.EXPORT_TMPFILE + "pkg1.zip".
            String zipName = urlName + ".zip";
            String url = rootPath + PathConst.EXPORT_TMPFILE + zipName;
            File file = new File(url);
            // When exportZipName yields a name for these folders, the zip is renamed to it in the
            // same directory. Any existing file with that name is deleted first so the rename has
            // a free target. After newAttachment takes the renamed file, forceDelete is called on
            // both the old and the new path before the URL is returned.
            String name = new CodeFolderDao().exportZipName(folderIds);
            if (StringUtils.isNotBlank(name)) {
                String newZip = rootPath + PathConst.EXPORT_TMPFILE + name;
                File newFile = new File(newZip);
                if (newFile.exists()) {
                    FileUtils.forceDelete(newFile);
                }
                file.renameTo(newFile);
                int attachId = EcodeUtil.newAttachment(newFile);
                FileUtils.forceDelete(file);
                FileUtils.forceDelete(newFile);
                String download = EcodeUtil.getDownloadPath() + attachId;
                result.put("url", download);
                return JSON.toJSONString(result);
            }
            // Without a name from exportZipName, the zip is attached under its generated name and
            // is not deleted here.
            int attachId = EcodeUtil.newAttachment(file);
            String download = EcodeUtil.getDownloadPath() + attachId;
            result.put("url", download);
        } catch (EcodeException e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", e.getExceptionEnum().getCode());
            result.put("msg", e.getExceptionEnum().getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * Inspects the uploaded package identified by fileId through CompatibleService.importCheck and
     * returns the service's map as the response.
     */
    @POST
    @Path("/importCheck")
    @Produces(MediaType.TEXT_PLAIN)
    public String importCheck(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            // The second argument, 0, is the fallback when fileId is missing or not numeric.
            int fileId = Util.getIntValue(request.getParameter("fileId"), 0);
            CompatibleService compatibleService = new CompatibleService();
            // The service's map replaces the seeded one, so status and api_status are put again
            // afterwards. If importCheck throws, the catch writes into the original seeded map
            // instead.
            result = compatibleService.importCheck(fileId);
            result.put("status", true);
            result.put("api_status", true);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * Imports the package in fileId for the caller using the options JSON in impOp, then calls
     * EcodeManager.updateSync once the import has returned without an exception.
     */
    @POST
    @Path("/importDemo")
    @Produces(MediaType.TEXT_PLAIN)
    public String importDemo(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            int fileId = Util.getIntValue(request.getParameter("fileId"));
            String impOp = request.getParameter("impOp");
            CompatibleService compatibleService = new CompatibleService();
            if (!SecurityMethodUtil.isValidPath(impOp)) {
                throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
            }
            // impOp is rewritten so that it gains the key "actionType" with the value
            // "importPreserve" and keeps its other keys. For example, {"mode":"x"} becomes an
            // object holding both mode and actionType. If parsing or the put throws, the exception
            // is only printed and impOp reaches the service as sent.
            try {
                JSONObject impJson = JSON.parseObject(impOp);
                impJson.put("actionType", "importPreserve");
                impOp = impJson.toJSONString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            compatibleService.importDemo(fileId, user.getUID(), impOp);
            EcodeManager.updateSync();
        } catch (EcodeException e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", e.getExceptionEnum().getCode());
            result.put("msg", e.getExceptionEnum().getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * Turns debug mode on or off for each app id in folderIds, depending on debugMode.
     */
    @POST
    @Path("/openDebug")
    @Produces(MediaType.TEXT_PLAIN)
    public String openDebug(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            int userId = user.getUID();
            String folderIds = request.getParameter("folderIds");
            String debugMode = request.getParameter("debugMode");
            // folderIds must pass FileType.validateFileExt against this extension list before any
            // DAO call. A failure throws ILLEGAL_PARAMS.
            String[] allowTypes = {".jpg", ".jpeg", ".gif", ".ico", ".bmp", ".png", ".flv", ".mp3", ".swf", ".mp4", ".wmv"};
            List<String> allowTypeList = Arrays.asList(allowTypes);
            if (!FileType.validateFileExt(folderIds, allowTypeList)) {
                throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
            }
            CodeFolderDao folderDao = new CodeFolderDao();
            // string2List turns folderIds into individual ids. "y" opens debug and "n" closes it.
            // Any other debugMode, a missing one included, changes no app while the response still
            // reports success.
            for (String appId : CodeEditUtil.string2List(folderIds)) {
                if ("y".equals(debugMode)) {
                    folderDao.openDebug(appId, user);
                } else if ("n".equals(debugMode)) {
                    folderDao.closeDebug(appId, user);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * Builds an upgrade package from the params string via PluginManager.upgradePackage, scoped by
     * typeId. The download URL, not the bare id, is returned under the key "attachId".
     */
    @POST
    @Path("upgradePackage")
    @Produces(MediaType.TEXT_PLAIN)
    public String upgradePackage(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            String params = request.getParameter("params");
            String islocked = request.getParameter("islocked");
            String keepAppId = request.getParameter("keepAppId");
            String typeId = request.getParameter("typeId");
            // keepAppId accepts "y" in any case. islocked is true for exact "y" or, through
            // Boolean.parseBoolean, for "true" in any case. For example, "TRUE" gives true while
            // "Y" gives false.
            boolean keepAppIdFlag = "y".equalsIgnoreCase(keepAppId);
            boolean islockedFlag = "y".equals(islocked) || "true".equals(islocked) || Boolean.parseBoolean(islocked);
            PluginManager plugin = new PluginManager();
            int attachId = plugin.upgradePackage(params, islockedFlag, keepAppIdFlag, typeId);
            String download = EcodeUtil.getDownloadPath() + attachId;
            result.put("attachId", download);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * Builds an upgrade package covering every folder that allSubFolder returns for typeId, all
     * with the same autoRelease setting, and returns its download URL under "attachId". Here
     * islocked is true only for the exact string "y", stricter than in upgradePackage.
     */
    @POST
    @Path("caseUpgradePackage")
    @Produces(MediaType.TEXT_PLAIN)
    public String caseUpgradePackage(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            FolderTypeDao typeDao = new FolderTypeDao();
            String typeId = request.getParameter("typeId");
            String autoRelease = request.getParameter("autoRelease");
            String islocked = request.getParameter("islocked");
            String keepAppId = request.getParameter("keepAppId");
            boolean keepAppIdFlag = "y".equalsIgnoreCase(keepAppId);
            boolean islockedFlag = "y".equals(islocked);
            List<String> list = typeDao.allSubFolder(typeId);
            JSONObject jo;
            // params maps each folder id to an object holding autoRelease. For example, ids a and
            // b with autoRelease "1" give {"a":{"autoRelease":"1"},"b":{"autoRelease":"1"}}. An
            // empty folder list gives {}.
            JSONObject params = new JSONObject();
            for (String id : list) {
                jo = new JSONObject(3);
                jo.put("autoRelease", autoRelease);
                params.put(id, jo);
            }
            PluginManager plugin = new PluginManager();
            // The three-argument overload is used, so no typeId is passed on.
            int attachId = plugin.upgradePackage(params.toJSONString(), islockedFlag, keepAppIdFlag);
            String download = EcodeUtil.getDownloadPath() + attachId;
            result.put("attachId", download);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * Served at the path setPreStateOrder. Stores a pre-state order for appId and then runs a
     * release. A missing or non-numeric preStateOrder falls back to 10000.
     */
    @POST
    @Path("setPreStateOrder")
    @Produces(MediaType.TEXT_PLAIN)
    public String setReleaseOrder(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            String appId = request.getParameter("appId");
            float order = Util.getFloatValue(request.getParameter("preStateOrder"), 10000f);
            // A blank appId is refused as INVALID_PARAMS before anything is written.
            if (StringUtils.isBlank(appId)) {
                throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
            }
            CodeFolderDao folderDao = new CodeFolderDao();
            // The order is written before either release path below runs.
            folderDao.setPreStateOrder(appId, order);
            // When initOrInitX returns true, only the init JS and CSS are released again.
            // Otherwise ReleaseManager.release runs for the caller, and the entries from
            // ReleaseDao.list(appId) are appended to the static relConcurrentLinkedQueue. Being
            // static, that queue is shared by every request.
            if(ReleaseDao.initOrInitX(appId)){
                ReleaseManager.releaseInitJs();
                ReleaseManager.releaseInitCss();
            }else{
                ReleaseManager.release(user);
                EcodeReleaseTask.relConcurrentLinkedQueue.addAll(ReleaseDao.list(appId));
            }
        } catch (EcodeException e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", e.getExceptionEnum().getCode());
            result.put("msg", e.getExceptionEnum().getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * Exports everything through CompatibleService.allExport and returns the zip's download URL
     * under "url". Errors here use the key "errCode" instead of "code", as they also do in
     * allImport and getFolders.
     */
    @GET
    @Path("/allExport")
    @Produces(MediaType.TEXT_PLAIN)
    public String allExport(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            String rootPath = EcodeUtil.getRootPath();
            CompatibleService service = new CompatibleService();
            String urlName = service.allExport();
            // A blank name is answered as INVALID_PARAMS here, where export uses ILLEGAL_PARAMS.
            // The zip path is rebuilt the same way as in export, with no rename and no deletion
            // afterwards.
            if (StringUtils.isBlank(urlName)) {
                throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
            }
            String zipName = urlName + ".zip";
            String url = rootPath + PathConst.EXPORT_TMPFILE + zipName;
            File file = new File(url);
            int attachId = EcodeUtil.newAttachment(file);
            String download = EcodeUtil.getDownloadPath() + attachId;
            result.put("url", download);
        } catch (EcodeException e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("errCode", e.getExceptionEnum().getCode());
            result.put("msg", e.getExceptionEnum().getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("errCode", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * Imports fileId through importDemo and then calls updateSync, as the importDemo endpoint
     * does. impOp is passed as sent, with no actionType added.
     */
    @POST
    @Path("/allImport")
    @Produces(MediaType.TEXT_PLAIN)
    public String allImport(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            CompatibleService compatibleService = new CompatibleService();
            int fileId = Util.getIntValue(request.getParameter("fileId"));
            String impOp = request.getParameter("impOp");
            if (!SecurityMethodUtil.isValidPath(impOp)) {
                throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
            }
            compatibleService.importDemo(fileId, user.getUID(), impOp);
            EcodeManager.updateSync();
        } catch (EcodeException e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("errCode", e.getExceptionEnum().getCode());
            result.put("msg", e.getExceptionEnum().getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("errCode", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * Returns the result of EcodeTreeDao.getFolders under "data". Like tree, it admits a caller
     * who passes either checkUser or checkMdRight.
     */
    @GET
    @Path("/getFolders")
    @Produces(MediaType.TEXT_PLAIN)
    public String getFolders(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user) && !EcodeUtil.checkMdRight(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            EcodeTreeDao treeDao = new EcodeTreeDao();
            result.put("data", treeDao.getFolders());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("errCode", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

}
