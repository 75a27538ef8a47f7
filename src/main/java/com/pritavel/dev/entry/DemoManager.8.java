package com.pritavel.dev.entry;

import com.alibaba.fastjson.JSON;
import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.dao.EcodeModuleDao;
import com.pritavel.dev.service.impl.CompatibleService;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.FileUtils;
import com.pritavel.dev.util.ZipUtil;
import com.module.datacenter.app.util.ExportAppUtil;
import com.module.datacenter.report.util.ExportSheetUtil;
import com.module.document.util.ExportHtmlViewMould;
import com.module.formmode.service.FormmodeImpExpService;
import com.module.formmode.service.SceneDesignService;
import com.module.mobilemode.util.ImpExpMobilemodeAPIUtil;
import com.module.mobilemode.util.ImpExpMobilemodeAppUtil;
import com.module.mobilemode.util.ImpExpMobilemodeFunctionUtil;
import com.module.mobilemode.util.ImpExpMobilemodeSkinUtil;
import com.module.mobilemode.util.ImpExpMobilemodeTemplateUtil;
import com.module.portal.element.util.PortalUtils;
import com.module.workflow.form.util.ExportFormUtil;
import com.module.workflow.form.util.ImportFormUtil;
import com.weaver.general.BaseBean;
import com.weaver.general.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import weaver.hrm.HrmUserVarify;
import weaver.hrm.User;

/**
 * 功能描述：ECODE 导出导入处理类
 */
public class DemoManager {
    /**
     * 导出功能点
     *
     * @param request
     * @param response
     * @return
     */
    public String doExport(HttpServletRequest request, HttpServletResponse response){
        // Every reply is a JSON map. "status" is only ever set to true here, while "api_status"
        // turns false on a rejected or failed export, alongside "code" and "msg".
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
        User user = HrmUserVarify.getUser(request, response);
        String demoType = request.getParameter("demoType");
        // A blank demoType returns ILLEGAL_PARAMS before any permission check or file work is
        // done.
        if (StringUtils.isBlank(demoType)) {
            result.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
            result.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
            return JSON.toJSONString(result);
        }
        // The permission check is per demo type, so it runs only after demoType is known to be
        // present.
        boolean flag = EcodeUtil.checkPerMission(user, demoType);
        if (!flag) {
            result.put("api_status", false);
            result.put("msg", ExceptionEnum.NO_PERMISSION.getMessage());
            result.put("code", ExceptionEnum.NO_PERMISSION.getCode());
            return JSON.toJSONString(result);
        }
        String filePath = "";
        String appId = "";
        // Each request gets its own bundle folder under the export temp directory, named by a
        // fresh uuid; the form mode branches reassign this path.
        String path = EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE + EcodeUtil.uuid();
        String rootPath = EcodeUtil.getRootPath();
        if ("portalTheme".equals(demoType) || "portalElementLib".equals(demoType)) {
            String folderId = Util.null2String(request.getParameter("appId"));
            CodeFolderDao folderDao = new CodeFolderDao();
            // Only a root code folder may be exported as a portal theme or element library; any
            // other folder id is rejected as illegal.
            boolean rootFolder = folderDao.checkRootFolder(folderId);
            if (!rootFolder) {
                result.put("api_status", false);
                result.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
                result.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
                return JSON.toJSONString(result);
            }
            String uuid = Util.null2String(request.getParameter("uuid"));
            CompatibleService compatibleService = new CompatibleService();
            // exportZip yields a base name without extension; the zip it names lives directly
            // under the export temp directory.
            String urlName = compatibleService.exportZip(folderId, false, false, uuid, null, false);
            urlName = urlName + ".zip";
            String cate = path;
            String codeZip = rootPath + PathConst.EXPORT_TMPFILE + urlName;
            // The exported zip is later copied into the per-request bundle folder under the same
            // name.
            String toCodeZip = cate + File.separator + urlName;
            new File(codeZip);
            if ("portalTheme".equals(demoType)) {
            }
            File origin = new File(codeZip);
            String tagetPath = origin.getParent();
            // The archive is unpacked beside itself, in the same temp directory as the exported
            // zip.
            String zipPath = ZipUtil.unzipNoZipfile(origin.getPath(), tagetPath);
            //获取目录和描述信息
            if (!zipPath.endsWith(File.separator)) {
                zipPath = zipPath + File.separator;
            }
            File ecodeFile = new File(zipPath + "ecode.json");
            if (ecodeFile == null || !ecodeFile.exists()) {
                result.put("api_status", false);
                result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                return JSON.toJSONString(result);
            }
            // Two descriptor formats are tried in turn; the object-style reader is used only when
            // the first reader yields null.
            List<TreeType> typeList = CompatibleService.getEcode(ecodeFile);
            if (typeList == null) {
                typeList = CompatibleService.getEcodeObject(ecodeFile);
            }
            if (typeList == null) {
                result.put("api_status", false);
                result.put("msg", ExceptionEnum.INVALID_PARAMS.getMessage());
                result.put("code", ExceptionEnum.INVALID_PARAMS.getCode());
                return JSON.toJSONString(result);
            }
            TreeType root = null;
            // The descriptor must hold exactly one entry, and that entry must be a folder; an
            // empty list, several entries or a non-folder root all end as INVALID_PARAMS.
            if (typeList.size() == 1) {
                root = typeList.get(0);
                if (!"folder".equals(root.getTreeType())) {
                    root = null;
                }
            }
            if (root == null) {
                result.put("api_status", false);
                result.put("msg", ExceptionEnum.INVALID_PARAMS.getMessage());
                result.put("code", ExceptionEnum.INVALID_PARAMS.getCode());
                return JSON.toJSONString(result);
            }
            //修改ecode类型与Demo类型一致
            root.setDemoType(demoType);
            typeList = new ArrayList<>(1);
            typeList.add(root);
            CompatibleService.writeEcode(ecodeFile, typeList);
            File[] zips = new File[] { new File(zipPath) };
            // Re-zipping the unpacked folder over the original archive makes the zip at codeZip
            // carry the rewritten ecode.json, so this must run before the copy into the bundle
            // folder below.
            ZipUtil.zipFiles(origin, "", zips);
            File totalZip = new File(cate);
            if (!totalZip.exists()) {
                totalZip.mkdirs();
            }
            FileUtils.copy(new File(codeZip), new File(toCodeZip));
            //复制截图
            String imagePath = path + File.separator + "image";
            File imageFolder = new File(imagePath);
            if (!imageFolder.exists()) {
                imageFolder.mkdirs();
            }
            //获取索引md
            Map<String, String> mdContent = indexMd(folderId);
            String readme = mdContent.get("indexMd");
            String logMd = mdContent.get("logMd");
            /**
             * 复制md中的截图
             */
            scanImage(folderId, imagePath + File.separator, readme);
            // The bundle folder is zipped to a sibling file with the same name plus ".zip", and
            // that file is stored as an attachment.
            String upZipPath = path + ".zip";
            File upZipFile = new File(upZipPath);
            ZipUtil.zipFiles(upZipFile, "", new File(path));
            int attachment = EcodeUtil.newAttachment(upZipFile);
            // The download link is the download path with the attachment id appended; for id 42 it
            // ends in "42".
            String url = EcodeUtil.getDownloadPath() + attachment;
            result.put("url", url);
        } else if ("docViewTemplate".equals(demoType)) {
            String title = request.getParameter("title");
            String moduleId = request.getParameter("moduleId");
            ExportHtmlViewMould exportHtmlViewMould = new ExportHtmlViewMould();
            // Integer.valueOf throws on a missing or non-numeric moduleId; the outer catch turns
            // that into an ERROR reply.
            Map<String, String> res = exportHtmlViewMould.toExport(Integer.valueOf(moduleId), false, title);
            if (res != null) {
                filePath = res.get("folderPath");
                appId = res.get("appid");
                String url = handleFile(filePath, appId, demoType, title);
                result.put("url", url);
            } else {
                result.put("api_status", false);
                result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
            }
        } else if ("workflowChart".equalsIgnoreCase(demoType)) {
            String isBill = request.getParameter("isbill");
            String formId = request.getParameter("formid");
            String title = request.getParameter("title");
            Map<String, Object> params = new HashMap<>();
            params.put("isbill", isBill);
            params.put("formid", formId);
            params.put("title", title);
            ExportFormUtil exportFormUtil = new ExportFormUtil(user, params);
            Map<String, Object> map = exportFormUtil.exportForm();
            if (map != null) {
                filePath = (String) map.get("filePath");
                appId = (String) map.get("appId");
                String url = handleFile(filePath, appId, demoType, title);
                result.put("url", url);
            } else {
                result.put("api_status", false);
                result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
            }
        } else if ("dataCenterApp".equals(demoType)) {
            String appIds = request.getParameter("appId");
            Map<String, Object> params = new HashMap<>();
            params.put("appids", appIds);
            ExportAppUtil exportAppUtil = new ExportAppUtil(params, user);
            Map<String, Object> map = exportAppUtil.exportApp();
            if (map != null) {
                filePath = (String) map.get("filePath");
                appId = (String) map.get("appId");
                String url = handleFile(filePath, appId, demoType, "");
                result.put("url", url);
            } else {
                result.put("api_status", false);
                result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
            }
        } else if ("dataCenterForm".equals(demoType)) {
            String appIds = request.getParameter("moduleId");
            Map<String, Object> params = new HashMap<>();
            params.put("keys", appIds);
            ExportSheetUtil sheetUtil = new ExportSheetUtil(params, user);
            Map<String, Object> map = sheetUtil.startExportSheet();
            if (map != null) {
                filePath = (String) map.get("filePath");
                appId = (String) map.get("appId");
                String url = handleFile(filePath, appId, demoType, "");
                result.put("url", url);
            } else {
                result.put("api_status", false);
                result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
            }
        } else if ("portalElementStyleLib".equals(demoType)) {
            String appIds = request.getParameter("moduleId");
            Map<String, Object> map = PortalUtils.getElementStyle(appIds);
            if (map != null) {
                filePath = (String) map.get("filePath");
                appId = (String) map.get("appId");
                String url = handleFile(filePath, appId, demoType, "");
                result.put("url", url);
            } else {
                result.put("api_status", false);
                result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
            }

        } else if ("loginPortal".equals(demoType)) {
            String appIds = request.getParameter("moduleId");
            Map<String, Object> map = PortalUtils.getLogin(appIds);
            if (map != null) {
                filePath = (String) map.get("filePath");
                appId = (String) map.get("appId");
                String url = handleFile(filePath, appId, demoType, "");
                result.put("url", url);
            } else {
                result.put("api_status", false);
                result.put("code", ExceptionEnum.UPLOAD_FAILED.getCode());
                result.put("msg", ExceptionEnum.UPLOAD_FAILED.getMessage());
            }
        } else if ("mobileModeSkin".equals(demoType)) {
            String title = request.getParameter("title");
            String appIds = request.getParameter("appId");
            Map<String, Object> map = ImpExpMobilemodeSkinUtil.getSkinExportPath(appIds, title);
            // For the mobile mode types, a blank "msg" means success and the file comes from
            // "path" and "uuid"; otherwise the message is returned as is, without a code.
            String msg = (String) map.get("msg");
            if (StringUtils.isBlank(msg)) {
                filePath = (String) map.get("path");
                appId = (String) map.get("uuid");
                String url = handleFile(filePath, appId, demoType, title);
                result.put("url", url);
            } else {
                result.put("api_status", false);
                result.put("msg", msg);
            }
        } else if ("mobileModeTemplate".equals(demoType)) {
            String title = request.getParameter("title");
            String appIds = request.getParameter("appId");
            Map<String, Object> map = ImpExpMobilemodeTemplateUtil.getTemplateExportPath(appIds, title);
            String msg = (String) map.get("msg");
            if (StringUtils.isBlank(msg)) {
                filePath = (String) map.get("path");
                appId = (String) map.get("uuid");
                String url = handleFile(filePath, appId, demoType, title);
                result.put("url", url);
            } else {
                result.put("api_status", false);
                result.put("msg", msg);
            }
        } else if ("mobileModeFunction".equals(demoType)) {
            String title = request.getParameter("title");
            String appIds = request.getParameter("appId");
            // The function export is given the user's language rather than the title; the title is
            // still passed on to handleFile.
            Map<String, Object> map = ImpExpMobilemodeFunctionUtil.getFunctionExportPath(appIds, user.getLanguage());
            String msg = (String) map.get("msg");
            if (StringUtils.isBlank(msg)) {
                filePath = (String) map.get("path");
                appId = (String) map.get("uuid");
                String url = handleFile(filePath, appId, demoType, title);
                result.put("url", url);
            } else {
                result.put("api_status", false);
                result.put("msg", msg);
            }
        } else if ("mobileModeApi".equals(demoType)) {
            String title = request.getParameter("title");
            String appIds = request.getParameter("appId");
            Map<String, Object> map = ImpExpMobilemodeAPIUtil.getAPIExportPath(appIds, title, user.getLanguage());
            String msg = (String) map.get("msg");
            if (StringUtils.isBlank(msg)) {
                filePath = (String) map.get("path");
                appId = (String) map.get("uuid");
                String url = handleFile(filePath, appId, demoType, title);
                result.put("url", url);
            } else {
                result.put("api_status", false);
                result.put("msg", msg);
            }
        } else if ("mobileModeApp".equals(demoType)) {
            String appIds = request.getParameter("appId");
            String title = request.getParameter("title");
            // The app id must be numeric here; other input throws and is reported as ERROR by the
            // outer catch.
            Map<String, Object> map = ImpExpMobilemodeAppUtil.getAppExportPath(Integer.valueOf(appIds), title);
            String msg = (String) map.get("msg");
            if (StringUtils.isBlank(msg)) {
                filePath = (String) map.get("path");
                appId = (String) map.get("uuid");
                String url = handleFile(filePath, appId, demoType, title);
                result.put("url", url);
            } else {
                result.put("api_status", false);
                result.put("msg", msg);
            }
        } else if ("formModeApp".equals(demoType)) {
            String id = request.getParameter("appId");
            String moduleId = request.getParameter("moduleId");
            String cubeFilePath = "";
            // A blank form mode id is rejected before the export service is called.
            if (StringUtils.isBlank(id)) {
                result.put("api_status", false);
                result.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
                result.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
                return JSON.toJSONString(result);
            }
            FormmodeImpExpService formmodeImpExpService = new FormmodeImpExpService();
            Map<String, String> map = formmodeImpExpService.getExpFilePath(id);
            cubeFilePath = map.get("filePath");
            String fileName = map.get("fileName");
            if (StringUtils.isBlank(cubeFilePath)) {
                result.put("api_status", false);
                result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                return JSON.toJSONString(result);
            }
            File cubeFile = new File(cubeFilePath);
            if (!cubeFile.exists()) {
                result.put("api_status", false);
                result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                return JSON.toJSONString(result);
            }
            EcodeModuleDao moduleDao = new EcodeModuleDao();
            // The app id is looked up from moduleId and the demo type, and the data file is staged
            // under the temp root in "<appId>/datas".
            appId = moduleDao.getAppId(moduleId, demoType);
            path = EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE + appId + File.separator + "datas";
            File tmpFile = new File(path);
            if (!tmpFile.exists()) {
                tmpFile.mkdirs();
            }
            File toFile = new File(path + File.separator + fileName);
            FileUtils.copy(cubeFile, toFile);
            // handleFile receives the temp root together with the same appId, which points at the
            // folder staged above.
            String url = handleFile(EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE, appId, demoType, null);
            result.put("url", url);
        } else if ("formMode".equals(demoType)) {
            String id = request.getParameter("appId");
            String moduleId = request.getParameter("moduleId");
            String cubeFilePath = "";
            if (StringUtils.isBlank(id)) {
                result.put("api_status", false);
                result.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
                result.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
                return JSON.toJSONString(result);
            }
            FormmodeImpExpService formmodeImpExpService = new FormmodeImpExpService();
            Map<String, String> map = formmodeImpExpService.getExpFilePath(id);
            cubeFilePath = map.get("filePath");
            String fileName = map.get("fileName");
            if (StringUtils.isBlank(cubeFilePath)) {
                result.put("api_status", false);
                result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                return JSON.toJSONString(result);
            }
            File cubeFile = new File(cubeFilePath);
            if (!cubeFile.exists()) {
                result.put("api_status", false);
                result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                return JSON.toJSONString(result);
            }
            EcodeModuleDao moduleDao = new EcodeModuleDao();
            appId = moduleDao.getAppId(moduleId, demoType);
            path = EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE + appId + File.separator + "datas";
            File tmpFile = new File(path);
            if (!tmpFile.exists()) {
                tmpFile.mkdirs();
            }
            File toFile = new File(path + File.separator + fileName);

            // In this branch an existing staged file of the same name is deleted before the copy.
            if (toFile.exists()) {
                FileUtils.forceDelete(toFile);
            }
            FileUtils.copy(cubeFile, toFile);
            String url = handleFile(EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE, appId, demoType, null);
            result.put("url", url);
        } else if ("formModeScene".equals(demoType)) {
            String id = request.getParameter("appId");
            String cubeFilePath = "";
            if (StringUtils.isBlank(id)) {
                result.put("api_status", false);
                result.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
                result.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
                return JSON.toJSONString(result);
            }
            SceneDesignService sceneDesignService = new SceneDesignService();
            Map<String, String> map = sceneDesignService.exportSceneDesign(id, user);
            cubeFilePath = map.get("filePath");
            if (StringUtils.isBlank(cubeFilePath)) {
                result.put("api_status", false);
                result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                return JSON.toJSONString(result);
            }
            File cubeFile = new File(cubeFilePath);
            new BaseBean().writeLog("文件路径 ："+cubeFilePath);
            if (!cubeFile.exists()) {
                result.put("api_status", false);
                result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                return JSON.toJSONString(result);
            }
            EcodeModuleDao moduleDao = new EcodeModuleDao();
            // Scene export looks up its app id by the scene id itself, since no moduleId is read
            // for this type.
            appId = moduleDao.getAppId(id, demoType);
            path = EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE + appId + File.separator + "datas";
            File tmpFile = new File(path);
            if (!tmpFile.exists()) {
                tmpFile.mkdirs();
            }
            // The staged copy keeps the exported file's own name.
            File toFile = new File(path + File.separator + cubeFile.getName());
            FileUtils.copy(cubeFile, toFile);
            String url = handleFile(EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE, appId, demoType, null);
            result.put("url", url);
        }
        } catch (Exception e) {
            e.printStackTrace();
            result.put("api_status", false);
            result.put("msg", ExceptionEnum.ERROR.getMessage());
            result.put("code", ExceptionEnum.ERROR.getCode());
        }
        return JSON.toJSONString(result);
    }
    /**
     * 导入功能点
     *
     * @param request
     * @param response
     * @return
     */
    public String doImport(HttpServletRequest request, HttpServletResponse response){
        // Import replies use the same map layout as export.
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
        User user = HrmUserVarify.getUser(request, response);
        String fileId = request.getParameter("fileId");
        String demoType = request.getParameter("demoType");
        // Permission is checked against demoType before fileId is validated.
        boolean flag = EcodeUtil.checkPerMission(user, demoType);
        if (!flag) {
            result.put("api_status", false);
            result.put("msg", ExceptionEnum.NO_PERMISSION.getMessage());
            result.put("code", ExceptionEnum.NO_PERMISSION.getCode());
            return JSON.toJSONString(result);
        }
        // A blank fileId is rejected as INVALID_PARAMS.
        if (!StringUtils.isNotBlank(fileId)) {
            result.put("api_status", false);
            result.put("code", ExceptionEnum.INVALID_PARAMS.getCode());
            result.put("msg", ExceptionEnum.INVALID_PARAMS.getMessage());
            return JSON.toJSONString(result);
        }
        // The attachment id must be numeric. handleZip returns the path of the unpacked upload,
        // which must be non-blank and exist on disk.
        String s = handleZip(Integer.valueOf(fileId), null);
        File file = new File(s);
        if (!StringUtils.isNotBlank(s) || !file.exists()) {
            result.put("api_status", false);
            result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
            result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
            return JSON.toJSONString(result);
        }
        // Only workflow chart imports are handled; any other permitted demo type returns the
        // initial success map without further work.
        if ("workflowChart".equals(demoType)){
            Map<String, Object> param = new HashMap<>();
            param.put("param_ip", EcodeUtil.serverIp());
            ImportFormUtil importFormUtil = new ImportFormUtil(user, param);
            Map<String, Object> map = importFormUtil.importForm(s);
            // A missing "status" key makes this unboxing throw, which the catch below intercepts.
            boolean status = (Boolean) map.get("status");
            if (!status) {
                result.put("api_status", false);
                // On failure the importer's own "errormsg" is returned, with no code.
                result.put("msg", map.get("errormsg"));
            }
            return JSON.toJSONString(result);
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return JSON.toJSONString(result);
    }
}
