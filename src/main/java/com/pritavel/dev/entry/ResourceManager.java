/*
 * Handles uploads into an app's code folders. uploadFile stores the request's "file" part as an
 * attachment and checks its name, target folder and extension. It places the file under the app's
 * resources directory and returns {fileId, file}. uploadImg or upload then take that map and
 * record it in the resource table; uploadImg also adds a compressed "-small" copy and queues it
 * for sync. uploadJar accepts only .jar or .class files into a jar folder and stores their MD5
 * with an EcodeJar record. Rule failures are thrown as EcodeException with the matching
 * ExceptionEnum code.
 */
package com.pritavel.dev.entry;

import com.pritavel.dev.bean.EcodeJar;
import com.pritavel.dev.bean.EcodeResource;
import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.dao.EcodeJarDao;
import com.pritavel.dev.dao.ResourceDao;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.FileUtils;
import com.pritavel.dev.util.ImageUtil;
import com.pritavel.ecode.bean.SyncCode;
import com.pritavel.ecode.service.ReleaseSync;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

import weaver.file.FileType;
import weaver.file.FileUpload;
import weaver.general.Util;
import weaver.security.util.SecurityMethodUtil;

public class ResourceManager {

    /**
     * <pre>
     *     上传文件，包括图片和jar包
     * </pre>
     *
     * @param request
     * @param folderId
     * @param appId
     * @return
     */
    public Map<String, Object> uploadFile(HttpServletRequest request, String folderId, String appId) throws Exception {
        Map<String, Object> res = new HashMap();
        CodeFolderDao folderDao = new CodeFolderDao();
        ResourceDao resourceDao = new ResourceDao();
        String rootPath = EcodeUtil.getRootPath();

        FileUpload fu = new FileUpload(request, "UTF-8", false);
        // A non-positive id means nothing was stored for the "file" part, so the upload is
        // rejected before any path work.
        int imagefileId = Util.getIntValue(fu.uploadFiles("file"));
        if (imagefileId <= 0) {
            throw new EcodeException(ExceptionEnum.UPLOAD_FAILED);
        }
        // 获取文件名和处理参数（不含路径）
        String name = EcodeUtil.attachName(imagefileId);
        if (!CodeEditUtil.regulatedUploadName(name)) {
            throw new EcodeException(ExceptionEnum.ILLEGAL_NAME);
        }

        File to = null;
        try {
            // A blank folderId falls back to the app's resource folder from resId. uploadImg and
            // upload use the same fallback, so all three build matching paths.
            if (StringUtils.isBlank(folderId)) folderId = folderDao.resId(appId);
            String rootFolder = folderDao.getRootFolder(folderId);
            // 1.要读取数据库中该文件的存储路径
            String cusPath = resourceDao.filePath(folderId);
            // 2.查找到所属应用的文件夹的目录下
            String outPath = rootPath + PathConst.DEFAULT_CATEGORY + rootFolder + File.separator + "resources"
                    + File.separator;
            // The target is the root path, DEFAULT_CATEGORY, the root folder, "resources" and the
            // folder's stored sub path. For example, root folder app1 with cusPath img/ puts
            // logo.png at .../app1/resources/img/logo.png.
            String category = outPath + cusPath;
            // 创建相关目录
            File tmp = new File(category);
            if (!tmp.exists()) {
                tmp.mkdirs();
            }
            category += name;
            boolean isRes = folderDao.isResFolder(folderId),
                    isJar = folderDao.isJarFolder(folderId);
            // Only resource folders or jar folders may receive files.
            if (!isRes && !isJar) {
                throw new EcodeException(ExceptionEnum.ILLEGAL_FOLDER);
            }
            List<String> allowTypes = EcodeUtil.legalFiles();
            // The extension must be in legalFiles and outPath must pass isValidPath before
            // anything is written.
            if (!FileType.validateFileExt(name, allowTypes) || !SecurityMethodUtil.isValidPath(outPath)) {
                throw new EcodeException(ExceptionEnum.ILLEGAL_FILE);
            }
            tmp = new File(outPath);
            if (!tmp.exists()) {
                tmp.mkdirs();
            }

            to = new File(category);
            FileUtils.touch(imagefileId, to, true);
            // Runs only after the file has been written, and flags the app's root folder through
            // openModifiedStatus.
            folderDao.openModifiedStatus(rootFolder);
        } catch (Exception e) {
            throw e;
        }
        // This {fileId, file} map is the uploadRes argument that uploadImg and upload expect.
        res.put("fileId", imagefileId);
        res.put("file", to);
        return res;
    }

    /**
     * 上传jar或class文件到jar文件夹, 并记录其md5
     *
     * @param request
     * @param folderId
     * @param appId
     * @param userId
     * @return
     */
    public Map<String, Object> uploadJar(HttpServletRequest request, String folderId, String appId, int userId) throws Exception {
        // pack is stored as given, and is null when the request lacks it.
        String pack = request.getParameter("pack");
        CodeFolderDao folderDao = new CodeFolderDao();
        if (StringUtils.isBlank(appId)) {
            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
        }
        // The jar-folder check runs before FileUpload, so a wrong folder rejects the request
        // before any attachment is stored.
        boolean isJar = folderDao.isJarFolder(folderId);
        if (!isJar) {
            throw new EcodeException(ExceptionEnum.ILLEGAL_FOLDER);
        }
        FileUpload fu = new FileUpload(request, "UTF-8", false);
        int imagefileId = Util.getIntValue(fu.uploadFiles("file"));
        if (imagefileId > 0) {
            String name = EcodeUtil.attachName(imagefileId);
            if (SecurityMethodUtil.isValidPath(name) && CodeEditUtil.regulatedUploadName(name)) {
                List<String> allowTypes = new ArrayList();
                allowTypes.add(".jar");
                allowTypes.add(".class");
                if (FileType.validateFileExt(name, allowTypes)) {
                    EcodeJar jar = new EcodeJar();
                    jar.setAppId(appId);
                    jar.setParentId(folderId);
                    jar.setName(name);
                    jar.setPack(pack);
                    jar.setExtension(CodeEditUtil.getFileExtension(name));
                    jar.setAttachId(imagefileId);
                    jar.setUserId(userId);
                    // The attachment is copied to a temporary file named after the upload only to
                    // compute its MD5, then deleted. The EcodeJar record keeps the attachment id,
                    // not this file.
                    File tmp = new File(EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE + name);
                    FileUtils.touch(imagefileId, tmp);
                    String md5;
                    try (FileInputStream in = new FileInputStream(tmp)) {
                        md5 = DigestUtils.md5Hex(in);
                    }
                    jar.setMd5(md5);
                    FileUtils.forceDelete(tmp);
                    Map<String, Object> datas = new HashMap();
                    // api_status carries EcodeJarDao.add's result as it is returned.
                    datas.put("api_status", new EcodeJarDao().add(jar));
                    datas.put("attachId", imagefileId);
                    return datas;
                } else throw new EcodeException(ExceptionEnum.ILLEGAL_FILE);
            } else throw new EcodeException(ExceptionEnum.ILLEGAL_NAME);
        } else throw new EcodeException(ExceptionEnum.UPLOAD_FAILED);
    }

    /**
     * <pre>
     *     上传图片, 并包含对图片的压缩, 保持EcodeResource资源库为最新
     * </pre>
     *
     * @param uploadRes 上传的文件信息 Map<String, Object> = {fileId, file}
     * @param folderId 文件夹id
     * @param appId 应用id
     * @param uid 用户id
     *
     * @return =>
     *          Map<String, Object> = {url, attachId}
     */
    public Map<String, Object> uploadImg(Map<String, Object> uploadRes, String folderId, String appId, int uid) throws Exception {
        Map<String, Object> datas = new HashMap<>(2);
        CodeFolderDao folderDao = new CodeFolderDao();
        ResourceDao resourceDao = new ResourceDao();
        try {
            int fileId = (int) uploadRes.get("fileId");
            File file = (File) uploadRes.get("file");
            // Rejects a non-positive id, or a path that is missing or is not a regular file.
            if (fileId <= 0 || file == null || !file.exists() || !file.isFile()) {
                throw new EcodeException(ExceptionEnum.UPLOAD_FAILED);
            }
            String name = file.getName();
            String path = file.getPath();
            String extension = CodeEditUtil.getFileExtension(name);
            List<String> allowTypes = EcodeUtil.imageList();
            // A non-image extension or an invalid path deletes the file that was already stored
            // before throwing. A non-resource folder below is handled the same way.
            if (!FileType.validateFileExt(name, allowTypes) || !SecurityMethodUtil.isValidPath(path)) {
                FileUtils.forceDelete(file);
                throw new EcodeException(ExceptionEnum.ILLEGAL_FILE);
            }
            if (StringUtils.isBlank(folderId)) {
                folderId = folderDao.resId(appId);
            }
            boolean isRes = folderDao.isResFolder(folderId);
            if (!isRes) {
                FileUtils.forceDelete(file);
                throw new EcodeException(ExceptionEnum.ILLEGAL_FOLDER);
            }
            String rootPath = EcodeUtil.getRootPath();
            // 1.要读取数据库中该文件的存储路径
            String rootFolder = folderDao.getRootFolder(folderId);
            String cusPath = resourceDao.filePath(folderId);
            // 2.查找到所属应用的文件夹的目录下
            String outPath = rootPath + PathConst.DEFAULT_CATEGORY + rootFolder + File.separator + "resources"
                    + File.separator;
            // Rebuilds the directory uploadFile wrote into, so category points at the uploaded
            // file itself. smallCategory sits beside it, named from the base name, "-small." and
            // the extension.
            String category = outPath + cusPath;
            String smallName = CodeEditUtil.getFileName(name) + "-small." + extension;
            String smallCategory = category + smallName;
            category += name;
            String route = CodeEditUtil.route(category, name);
            String smallRoute = CodeEditUtil.route(smallCategory, smallName);
            String url = "${appRes}/" + cusPath + name;
            // replaceAll takes a regex, so the pattern matches a single backslash. cusPath img\
            // with name a.png gives ${appRes}/img/a.png.
            url = url.replaceAll("\\\\", "/");
            ImageUtil.compressImage(file);
            // Both sizes are read after compressImage. File.length returns 0 if no file exists at
            // smallCategory.
            long size = file.length();
            File compressFile = new File(smallCategory);
            long smallSize = compressFile.length();
            EcodeResource resource = new EcodeResource();
            // 设置原图
            resource.setParentId(folderId);
            resource.setName(name);
            resource.setCategory(category);
            resource.setRoute(route);
            resource.setFileSize(size);
            resource.setAttachId(fileId);
            resource.setUserId(uid);
            // The original is saved first so that its returned id can become the compressed row's
            // originId. The same EcodeResource is then reused: parentId carries over and the
            // changed fields are overwritten.
            String originId = resourceDao.add(resource);
            // 设置压缩图
            int compressId = EcodeUtil.newAttachment(compressFile);
            resource.setCategory(smallCategory);
            resource.setName(smallName);
            resource.setRoute(smallRoute);
            resource.setFileSize(smallSize);
            resource.setOriginId(originId);
            resource.setAttachId(compressId);
            resource.setUserId(uid);
            resourceDao.add(resource);
            ReleaseSync.set(new SyncCode(compressFile.getPath(), compressId, EcodeUtil.macAddress()));
            // Callers get the original image's url and attachment id, not those of the compressed
            // copy.
            datas.put("url", url);
            datas.put("attachId", fileId);
        } catch (Exception e) {
            throw e;
        }
        return datas;
    }

    /**
     * <pre>
     *     上传文件, 只在EcodeResource新增记录, 不进行图片压缩
     * </pre>
     *
     * @param uploadRes 上传的文件信息 Map<String, Object> = {fileId, file}
     * @param folderId 文件夹id
     * @param appId 应用id
     * @param userId 用户id
     *
     * @return attachId = 文件id
     */
    public int upload(Map<String, Object> uploadRes, String folderId, String appId, int userId) throws Exception {
        CodeFolderDao folderDao = new CodeFolderDao();
        ResourceDao resourceDao = new ResourceDao();

        try {
            int fileId = (int) uploadRes.get("fileId");
            File file = (File) uploadRes.get("file");
            if(fileId <= 0 || file == null || !file.exists() || !file.isFile()) {
                throw new EcodeException(ExceptionEnum.UPLOAD_FAILED);
            }
            // Uses the same blank-folder fallback as uploadFile.
            if(StringUtils.isBlank(folderId)) {
                folderId = folderDao.resId(appId);
            }

            boolean isRes = folderDao.isResFolder(folderId);
            if(!isRes) {
                throw new EcodeException(ExceptionEnum.ILLEGAL_FOLDER);
            }

            String name = file.getName();
            String path = file.getPath();
            CodeEditUtil.getFileExtension(name);
            // Checks against legalFiles, the same wider list uploadFile applies, not the image
            // list.
            List<String> allowTypes = EcodeUtil.legalFiles();
            if(!FileType.validateFileExt(name, allowTypes) || !SecurityMethodUtil.isValidPath(path)) {
                throw new EcodeException(ExceptionEnum.ILLEGAL_FILE);
            }

            // The record's category is the file's own path; no folder path is rebuilt and no
            // compressed copy is made.
            String route = CodeEditUtil.route(path, name);
            long size = file.length();
            EcodeResource resource = new EcodeResource();
            // 设置原图
            resource.setParentId(folderId);
            resource.setName(name);
            resource.setCategory(path);
            resource.setRoute(route);
            resource.setFileSize(size);
            resource.setAttachId(fileId);
            resource.setUserId(userId);
            resourceDao.add(resource);

            // Returns the attachment id from uploadRes; the row id from resourceDao.add is not
            // returned.
            return fileId;
        } catch (Exception e) {
            throw e;
        }
    }



}
