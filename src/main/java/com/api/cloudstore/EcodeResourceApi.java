/*
 * Serves the development area's resources over JAX-RS under /ecode/resource: download links,
 * deletion, file, image and jar uploads, and shared interface markdown documents. Each handler
 * starts a result map with status and api_status true and hands the work to ResourceManager or a
 * DAO. Most handlers first pass the caller through EcodeUtil user checks, while mdList and
 * markdown gate only on a folder's share flag. Failures become fields of the same JSON body rather
 * than HTTP errors: an EcodeException supplies its enum's code and message, and any other
 * exception falls back to ExceptionEnum.ERROR. After storing a file, the upload, uploadImg and
 * uploadJar handlers may also call CodeFolderDao to change the app's modified status.
 */
package com.api.cloudstore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.bean.EcodeResource;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.dao.CodeSegmentDao;
import com.pritavel.dev.dao.ResourceDao;
import com.pritavel.dev.entry.ResourceManager;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.EcodeUtil;

import java.io.File;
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

import weaver.hrm.User;
import weaver.security.util.SecurityMethodUtil;

/**
 * 开发区资源管理
 */
@Path("/ecode/resource")
public class EcodeResourceApi {

    /**
     * 资源下载
     */
    @GET
    @Path("/download")
    @Produces(MediaType.TEXT_PLAIN)
    public String download(@Context HttpServletRequest request, @Context HttpServletResponse response){
        // The capacity of 5 only sizes the map at the start; it grows if more keys are added.
        Map<String, Object> result = new HashMap<>(5);
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = weaver.hrm.HrmUserVarify.getUser(request, response);
            // A refused caller still gets status and api_status true, so clients must read
            // hasRight to see the refusal, and the id is never read.
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }

            String id = request.getParameter("id");
            // A null, empty or whitespace-only id stops with INVALID_PARAMS before any DAO is
            // created.
            if (StringUtils.isBlank(id)) {
                throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
            }
            ResourceDao dao = new ResourceDao();

            // The link is built from the resource's attachment id, not from the id that was passed
            // in. If dao.get returns null, the NullPointerException from getAttachId ends in the
            // generic Exception branch.
            EcodeResource res = dao.get(id);
            int attachId = res.getAttachId();

            // The attachment id is appended as text to the configured download path with no
            // separator added here, so attachId 42 gives that path followed directly by 42.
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
     * 资源删除
     */
    @POST
    @Path("/remove")
    @Produces(MediaType.TEXT_PLAIN)
    public String remove(@Context HttpServletRequest request, @Context HttpServletResponse response){
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = weaver.hrm.HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }

            // The parameter goes to ResourceDao.delete unchanged, so the DAO interprets any list
            // of ids it holds.
            String resourceIds = request.getParameter("resourceId");
            // A value that SecurityMethodUtil.isValidPath rejects stops with ILLEGAL_PARAMS before
            // ResourceDao is created.
            if (!SecurityMethodUtil.isValidPath(resourceIds)) {
                throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
            }

            ResourceDao resourceDao = new ResourceDao();
            resourceDao.delete(resourceIds);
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
     * jar包删除（已禁止）
     */
    @POST
    @Path("/removeJar")
    @Produces(MediaType.TEXT_PLAIN)
    public String removeJar(@Context HttpServletRequest request, @Context HttpServletResponse response){
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = weaver.hrm.HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            // This throw runs on every call that passes the user check, so an authorised caller
            // gets api_status false with DELETE_JAR_FORBIDDEN's code and message and nothing is
            // deleted. The generic branch is reached only if getUser or checkUser throws.
            throw new EcodeException(ExceptionEnum.DELETE_JAR_FORBIDDEN);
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
     * 资源上传
     */
    @POST
    @Path("/upload")
    @Produces(MediaType.MULTIPART_FORM_DATA)
    public String upload(@Context HttpServletRequest request, @Context HttpServletResponse response){
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = weaver.hrm.HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }

            // Both ids must pass isValidPath before either is handed to ResourceManager along with
            // the request.
            String folderId = request.getParameter("folderId");
            String appId = request.getParameter("appId");
            if (!SecurityMethodUtil.isValidPath(folderId) || !SecurityMethodUtil.isValidPath(appId)) {
                throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
            }

            int userId = user.getUID();
            ResourceManager resourceManager = new ResourceManager();
            // uploadFile reads the request body and returns a map whose fileId and file entries
            // are read next. If either entry is missing or of another type, the cast, unboxing or
            // getName call throws and the generic failure branch runs.
            Map<String, Object> uploadRes = resourceManager.uploadFile(request, folderId, appId);
            int fileId = (Integer)uploadRes.get("fileId");
            File file = (File)uploadRes.get("file");
            String name = file.getName();
            // The extension is looked up with a dot put in front, so imageList entries are
            // expected in the .ext form. For a stored file a.png the lookup is for .png when
            // getFileExtension returns png.
            String extension = CodeEditUtil.getFileExtension(name);

            if (EcodeUtil.imageList().contains("." + extension)){
                // For image uploads, whatever uploadImg returns is merged into the response; other
                // files go through upload, which adds nothing to the response.
                result.putAll(resourceManager.uploadImg(uploadRes, folderId, appId, userId));
            } else {
                resourceManager.upload(uploadRes, folderId, appId, userId);
            }

            // This runs only after the file is stored: when releaseStatus is true for the app,
            // openModifiedStatus is called for it. An exception here reaches the failure branch
            // after storage has already happened.
            boolean isRelease = new CodeFolderDao().releaseStatus(appId);
            if (isRelease) {
                new CodeFolderDao().openModifiedStatus(appId);
            }
            // attachId returns the id that uploadFile assigned; success is 1 here and 0 in the
            // generic failure branch.
            result.put("attachId", fileId);
            result.put("success", 1);
            result.put("msg", "上传成功");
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
            result.put("success", 0);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", "上传失败");
        }
        return JSONObject.toJSONString(result);
    }

    /**
     * 图片上传
     */
    @POST
    @Path("/uploadImg")
    @Produces(MediaType.MULTIPART_FORM_DATA)
    public String uploadImg(@Context HttpServletRequest request, @Context HttpServletResponse response){
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            // The encoding is set before getUser or any getParameter call, because a servlet
            // request decodes parameters with the encoding in force when they are first read.
            request.setCharacterEncoding("UTF-8");
            User user = weaver.hrm.HrmUserVarify.getUser(request, response);
            // One check is enough to get in: the caller is refused only when both checkUser and
            // checkMdRight fail.
            if (!EcodeUtil.checkUser(user) && !EcodeUtil.checkMdRight(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }

            int userId = user.getUID();
            String folderId = request.getParameter("folderId");
            String appId = request.getParameter("appId");
            if (!SecurityMethodUtil.isValidPath(folderId) || !SecurityMethodUtil.isValidPath(appId)) {
                throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
            }

            ResourceManager resourceManager = new ResourceManager();
            // Unlike upload, no extension test is made, so every uploaded file goes to uploadImg
            // and the entries it returns are merged into the response.
            Map<String, Object> uploadRes = resourceManager.uploadFile(request, folderId, appId);
            result.putAll(resourceManager.uploadImg(uploadRes, folderId, appId, userId));

            boolean isRelease = new CodeFolderDao().releaseStatus(appId);
            if (isRelease) {
                new CodeFolderDao().openModifiedStatus(appId);
            }
            result.put("success", 1);
            result.put("msg", "上传成功");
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
            result.put("success", 0);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", "上传失败");
        }
        return JSONObject.toJSONString(result);
    }

    /**
     * jar包上传
     */
    @POST
    @Path("/uploadJar")
    @Produces(MediaType.MULTIPART_FORM_DATA)
    public String uploadJar(@Context HttpServletRequest request, @Context HttpServletResponse response){
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            request.setCharacterEncoding("UTF-8");
            User user = weaver.hrm.HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }

            int userId = user.getUID();
            String folderId = request.getParameter("folderId");
            String appId = request.getParameter("appId");
            if (!SecurityMethodUtil.isValidPath(folderId) || !SecurityMethodUtil.isValidPath(appId)) {
                throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
            }

            ResourceManager resourceManager = new ResourceManager();
            // uploadJar takes the raw request and both reads and stores the file. Its map is
            // merged before success and msg are put, so any success or msg key it returns is
            // overwritten.
            result.putAll(resourceManager.uploadJar(request, folderId, appId, userId));
            result.put("success", 1);
            result.put("msg", "上传成功");
        } catch (EcodeException e) {
            // These branches leave status alone; it stays true from the first put.
            e.printStackTrace();
            result.put("api_status", false);
            result.put("code", e.getExceptionEnum().getCode());
            result.put("msg", e.getExceptionEnum().getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("api_status", false);
            result.put("success", 0);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", "上传失败");
        }
        return JSONObject.toJSONString(result);
    }

    /**
     * 接口说明文档分享
     */
    @POST
    @Path("/shareMd")
    @Produces(MediaType.TEXT_PLAIN)
    public String shareMd(@Context HttpServletRequest request, @Context HttpServletResponse response){
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = weaver.hrm.HrmUserVarify.getUser(request, response);
            if(!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            // id and shareMd reach changeShareMd as given, with no blank or path check at this
            // level.
            String id = request.getParameter("id");
            String shareMd = request.getParameter("shareMd");
            CodeFolderDao folderDao = new CodeFolderDao();
            folderDao.changeShareMd(id, shareMd);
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
     * 接口分享列表
     */
    @GET
    @Path("/mdList")
    @Produces(MediaType.TEXT_PLAIN)
    public String mdList(@Context HttpServletRequest request, @Context HttpServletResponse response){
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            // No user is read here; the only gate is hasOpenShareMd for the folder, and a folder
            // with sharing off gives SHARING_CLOSED.
            String folderId = request.getParameter("folderId");
            CodeSegmentDao segmentDao = new CodeSegmentDao();

            CodeFolderDao folderDao = new CodeFolderDao();
            boolean openShare = false;
            openShare = folderDao.hasOpenShareMd(folderId);
            if (!openShare){
                throw new EcodeException(ExceptionEnum.SHARING_CLOSED);
            }

            // The list is queried only once the share flag is confirmed, and it is put into the
            // response as returned.
            List mdList = segmentDao.mdList(folderId);

            result.put("mdList", mdList);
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
     * 分享md详情
     */
    @GET
    @Path("/markdown")
    @Produces(MediaType.TEXT_PLAIN)
    public String markdown(@Context HttpServletRequest request, @Context HttpServletResponse response){
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            String id = request.getParameter("id");
            CodeFolderDao folderDao = new CodeFolderDao();
            CodeSegmentDao segmentDao = new CodeSegmentDao();
            // The share flag is read from the folder that getRootFolder returns for this id, not
            // looked up by the id itself.
            boolean openShare = folderDao.hasOpenShareMd(segmentDao.getRootFolder(id));
            if (!openShare){
                throw new EcodeException(ExceptionEnum.SHARING_CLOSED);
            }

            String content = segmentDao.mdContent(id);

            // The requested id is echoed back alongside the content.
            result.put("id", id);
            result.put("content", content);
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
}
