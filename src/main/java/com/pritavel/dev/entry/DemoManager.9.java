package com.pritavel.dev.entry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.api.bean.DownLoadInfo;
import com.pritavel.dev.bean.AppVersion;
import com.pritavel.dev.bean.Folder;
import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.dao.AppVersionDao;
import com.pritavel.dev.dao.CodeEditDao;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.dao.EcodeKeyDao;
import com.pritavel.dev.dao.EcodeModuleDao;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.CompatibleService;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.FileUtils;
import com.pritavel.dev.util.ZipUtil;
import com.module.datacenter.app.util.UploadAppUtil;
import com.module.datacenter.report.util.UploadReportUtil;
import com.module.document.util.ImportHtmlViewMould;
import com.module.formmode.service.SceneDesignService;
import com.module.mobilemode.util.ImpExpMobilemodeAPIUtil;
import com.module.mobilemode.util.ImpExpMobilemodeAppUtil;
import com.module.mobilemode.util.ImpExpMobilemodeFunctionUtil;
import com.module.mobilemode.util.ImpExpMobilemodeSkinUtil;
import com.module.mobilemode.util.ImpExpMobilemodeTemplateUtil;
import com.module.portal.element.util.PortalUtils;
import com.module.workflow.form.util.ImportFormHtmlUtil;
import com.module.workflow.form.util.ImportFormUtil;
import com.weaver.general.BaseBean;

import ecode.security.rsa.Base64;
import ecode.security.rsa.RSA;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import weaver.file.ImageFileManager;
import weaver.hrm.User;

public class DemoManager {

    /**
     * 处理demo文件，导出
     */
    public String handleFile(String filePath, String appId, String demoType, String title) {
        String url = "";
        try {
            File srcFile = new File(filePath + File.separator + appId);
            if (!srcFile.exists()) return url;
            String uuid = EcodeUtil.uuid();
            String tmpPath = PathConst.EXPORT_TMPFILE + uuid + File.separator;
            File tmpFile = new File(tmpPath);
            if (!tmpFile.exists()) {
                tmpFile.mkdirs();
            }
            FileUtils.copy(srcFile, tmpFile);
            TreeType tree = new TreeType();
            tree.setId(appId);
            tree.setDemoType(demoType);
            tree.setName(title);
            tree.setTreeType("folder");
            List<TreeType> typeList = new ArrayList<>();
            typeList.add(tree);
            String ecodeJson = tmpPath + appId + File.separator;
            File ecodeFile = new File(ecodeJson + "ecode.json");
            CompatibleService.writeEcode(ecodeFile, typeList);
            String zipPath = tmpPath + appId + ".zip";
            File zipFile = new File(zipPath);
            File origin = new File(tmpPath + appId);
            ZipUtil.zipFiles(zipFile, "", origin);
            FileUtils.forceDelete(origin);
            int attachment = EcodeUtil.newAttachment(zipFile);
            url = EcodeUtil.getDownloadPath() + attachment;
        } catch (Exception e) {
            e.printStackTrace();
            url = "";
        }
        return url;
    }

    /**
     * 检查e-cloudstore的更新 导入
     *
     * @param user
     */
    public static void autoUpdate(User user) {
        try {
            boolean accessCloudstore = EcodeUtil.accessCloudstore();
            if (!accessCloudstore) {
                return;
            }
            String value = EcodeManager.getValue("system", "pluginUpdate");
            if ("n".equals(value)) {
                return;
            }


            String typeId = "eca181b66f894514a8cd1f53d267cae2";
            CodeFolderDao folderDao = new CodeFolderDao();
            List<Folder> folders = folderDao.getFolderByType(typeId);
            Map<String, String> params = new HashMap<>();
            JSONObject jsonObject = new JSONObject();
            if (folders.size() <= 0) {
                return;
            }
            for (Folder folder : folders) {
                String id = folder.getId();
                String caseversion = folder.getCaseVersion();
                if (StringUtils.isNotBlank(caseversion)) {
                    jsonObject.put(id, caseversion);
                }
            }
            if (jsonObject.isEmpty()) {
                return;
            }
            params.put("plugin", jsonObject.toJSONString());
            String url = EcodeUtil.cloudStoreUrl() + "/v5/ecode/pluginUpdate";
            Map<String, String> headers = new HashMap<>();
            headers.put("cloudstore", "ecode");
            headers.put("Accept", "application/json");
            HttpManager httpManager = new HttpManager();
            DownLoadInfo loadInfo = httpManager.downFilePost(url, params, headers);
            if (loadInfo == null) {
                return;
            }
            String datas = loadInfo.getResult();
            if (!StringUtils.isNotBlank(datas)) {
                return;
            }
            JSONObject jo = JSON.parseObject(datas);
            boolean tag = jo.getBoolean("status");
            if (!tag) {
                return;
            }
            String sign = jo.getString("sign");
            String fileName = jo.getString("fileName");
            String fileData = jo.getString("datas");
            String nameMap = jo.getString("nameMap");
            JSONObject object = JSONObject.parseObject(nameMap);
            EcodeKeyDao keyDao = new EcodeKeyDao();
            String publicKey = keyDao.getKey();
            RSA rsa = new RSA();
            boolean signFlag = rsa.checkSign(fileData, new Base64().decode(sign), publicKey);
            if (signFlag) {
                Base64 base64 = new Base64();
                byte[] fileByte = base64.decode(fileData);
                String rootPath = EcodeUtil.getRootPath();
                String download = rootPath + PathConst.DOWNLOAD_TMPFILE;

                File temp = new File(download);    //路径
                if (!temp.exists()) {    //判断文件夹是否存在
                    temp.mkdirs();
                }
                String category = download + fileName;
                if (!isWithin(download, category)) {
                    return;
                }
                Path path = Paths.get(category);
                Files.write(path, fileByte);
                //尝试导入
                String unzipFile = ZipUtil.unzipNoZipfile(category, "");

                //处理导入的文件数据
                File[] files = new File(unzipFile).listFiles();
                for (File f : files) {
                    String fName = f.getName();
                    JSONObject info = JSONObject.parseObject(object.getString(fName));
                    String appid = info.getString("appId");
                    String version = info.getString("version");
                    if (!isWithin(unzipFile, unzipFile + File.separator + appid)) {
                        throw new EcodeException(ExceptionEnum.ILLEGAL_ZIP);
                    }
                    new BaseBean().writeLog("json====" + object.toJSONString());
                    new BaseBean().writeLog("====" + f.getPath());
                    // 备份该模块信息
                    AppVersionDao appVersionDao = new AppVersionDao();
                    AppVersion appVersion = new AppVersion();
                    appVersion.setAppId(appid);
                    appVersion.setRestoreId(0);
                    appVersion.setUserId(String.valueOf(user.getUID()));
                    appVersion.setActionType("autoPreserve");
                    appVersionDao.backup(appVersion);

                    String uptmpPath = rootPath + PathConst.UPLOAD_TMPFILE;
                    String tmppath = rootPath + PathConst.EXPORT_TMPFILE;
                    // 开始导入
                    String root = ZipUtil.unzip(f.getPath(), uptmpPath);
                    String name = System.currentTimeMillis() + EcodeUtil.uuid();
                    String newPaht = tmppath + name + File.separator + appid;

                    File file = new File(newPaht);//路径
                    if (!file.exists()) {//判断文件夹是否存在
                        file.mkdirs();
                    }
                    File file1 = new File(root + File.separator + appid);
                    File[] filess = file1.listFiles();
                    for (File fs : filess) {
                        FileUtils.copy(fs, file);
                    }
                    // 读取这个文件夹下的 ecode.json 文件
                    File ecodeFile = new File(root + File.separator + "ecode.json");
                    if (!ecodeFile.exists()) {
                        throw new EcodeException(ExceptionEnum.ILLEGAL_ZIP);
                    }
                    List<TreeType> originTypeList = null;
                    if (ecodeFile.exists()) {
                        originTypeList = CompatibleService.getEcode(ecodeFile);
                    }
                    CompatibleService service = new CompatibleService();
                    TreeType tree = originTypeList.get(0);
                    tree.setId(appid);
                    tree.setParentId(typeId);
                    JSONObject impParams = new JSONObject();
                    impParams.put("recordVersion", "n");
                    impParams.put("originFolderId", tree.getId());
                    JSONObject jos = new JSONObject();
                    jos.put("cover", "y");
                    jos.put("autoRelease", "n");
                    impParams.put(appid, jos);
                    service.importFolder(tree, tmppath + name, user.getUID(), impParams);
                    CodeFolderDao codeFolderDao = new CodeFolderDao();
                    codeFolderDao.updateCaseVersion(appid, version);
                }


            } else {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * 将上传的文件（或文件服务器上的附件）复制到临时目录并打包成zip，返回zip路径
     */
    public String handleZip(int fileId, String path) {
        //fileid 大于0时, 需要从文件服务器下载下来
        String filePath = null;
        InputStream is = null;
        FileOutputStream fos = null;
        CodeEditDao editDao = new CodeEditDao();
        try {
            String rootPath = EcodeUtil.getRootPath();
            String tmpPath = rootPath + PathConst.UPLOAD_TMPFILE;
            File tmp = null;
            if (fileId>0){
                is = ImageFileManager.getInputStreamById(fileId);
                String imageFileName = editDao.imageFileName(fileId);
                if (is == null || StringUtils.isBlank(imageFileName)) {
                    throw new EcodeException(ExceptionEnum.IMAGEFILE_NOT_FOUND);
                }
                File upload = new File(tmpPath);
                if (!upload.exists()) {
                    upload.mkdirs();
                }
                tmp = new File(tmpPath, imageFileName);
                if (!isWithin(tmpPath, tmp.getPath())) {
                    throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
                }
                if (!tmp.exists() || !tmp.isFile()) {
                    FileUtils.touch(tmp);
                }
                fos = new FileOutputStream(tmp);
                byte[] b = new byte[1024];
                int length = -1;
                while ((length = is.read(b)) > 0) {
                    fos.write(b, 0, length);
                }
                fos.close();
                path = tmp.getPath();
            }
            if (StringUtils.isNotBlank(path)){
                //复制到临时目录，然后压缩成zip
                tmp = new File(path);
                String uuid = EcodeUtil.uuid();
                tmpPath = tmpPath + uuid;
                File tmpFolder = new File(tmpPath);
                if (!tmpFolder.exists()){
                    tmpFolder.mkdirs();
                }
                FileUtils.copy(tmp,tmpFolder);
                File zipFile = new File(tmpPath+".zip");
                ZipUtil.zipFiles(zipFile,"",tmpFolder);
                filePath = zipFile.getPath();
                new BaseBean().writeLog("====> 经过处理后的文件路径："+filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return filePath;
    }

    public String importFromEcode(String demoType, String path, User user, String attachmentId) {
        JSONObject result = new JSONObject();
        result.put("status", true);
        result.put("api_status", true);
        try {
            if (StringUtils.isBlank(demoType)) {
                result.put("api_status", false);
                result.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
                result.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
                return result.toJSONString();
            }
            if ("docViewTemplate".equals(demoType)) {
                ImportHtmlViewMould importHtmlViewMould = new ImportHtmlViewMould();
                Map<String, String> map = importHtmlViewMould.toImport(path, -1, "", user);
                if (map.get("status").equals("0")) {
                    result.put("api_status", false);
                    result.put("msg", map.get("msg"));
                }
            } else if ("workflowChart".equals(demoType) || "workflowStyle".equals(demoType)) {
                Map<String, Object> param = new HashMap<>();
                param.put("param_ip", EcodeUtil.serverIp());
                ImportFormUtil importFormUtil = new ImportFormUtil(user, param);
                Map<String, Object> map = importFormUtil.importForm(path);
                boolean status = (boolean) map.get("status");
                if (!status) {
                    result.put("api_status", false);
                    result.put("msg", map.get("errormsg"));
                }
            } else if ("formDisplayTemplate".equals(demoType) || "formPrintTemplate".equals(demoType) || "formMobileTemplate".equals(demoType)) {
                Map<String, Object> param = new HashMap<>();
                param.put("fileid", attachmentId);
                ImportFormHtmlUtil htmlUtil = new ImportFormHtmlUtil(user, param);
                Map<String, Object> map = htmlUtil.importForm(path);
                boolean status = (boolean) map.get("status");
                if (!status) {
                    result.put("api_status", false);
                    result.putAll(map);
                } else {
                    EcodeModuleDao moduleDao = new EcodeModuleDao();
                    moduleDao.importToFolder("1", null, demoType, user);
                }

            } else if ("workflowPath".equals(demoType)) {
                result.put("api_status", false);
                result.put("msg", "暂不支持导入");
            } else if ("dataCenterApp".equals(demoType)) {
                UploadAppUtil uploadAppUtil = new UploadAppUtil("", path, user);
                Map<String, Object> map = uploadAppUtil.uploadAppData();
                if (map.containsKey("errormsg")) {
                    result.put("api_status", false);
                    result.put("msg", map.get("errormsg"));
                }
            } else if ("dataCenterForm".equals(demoType)) {
                UploadReportUtil reportUtil = new UploadReportUtil("", path, user);
                Map<String, Object> map = reportUtil.startUpload();
                String status = (String) map.get("status");
                if (!"true".equals(status)) {
                    result.put("api_status", false);
                    result.put("msg", map.get("errormsg"));
                }
            } else if ("portalElementStyleLib".equals(demoType)) {
                Map<String, Object> map = PortalUtils.saveElementStyle(Integer.valueOf(attachmentId), user);
                boolean status = (boolean) map.get("status");
                if (!status) {
                    result.put("api_status", false);
                    result.put("msg", "元素样式导入失败");
                }
            } else if ("loginPortal".equals(demoType)) {
                Map<String, Object> map = PortalUtils.saveLogin(Integer.valueOf(attachmentId));
                boolean status = (boolean) map.get("status");
                if (!status) {
                    result.put("api_status", false);
                    result.put("msg", "导入失败");
                }
            } else if ("mobileModeSkin".equals(demoType)) {
                Map<String, Object> map = ImpExpMobilemodeSkinUtil.importSkin(path, -1);
                Integer status = (Integer) map.get("status");
                if (status != 1) {
                    result.put("api_status", false);
                    result.put("msg", map.get("msg"));
                }
            } else if ("mobileModeTemplate".equals(demoType)) {
                Map<String, Object> map = ImpExpMobilemodeTemplateUtil.importTemplate(path, -1);
                Integer status = (Integer) map.get("status");
                if (status != 1) {
                    result.put("api_status", false);
                    result.put("msg", map.get("msg"));
                }
            } else if ("mobileModeFunction".equals(demoType)) {
                Map<String, Object> map = new HashMap<>();
                map = ImpExpMobilemodeFunctionUtil.overwriteFunction(path);
                Integer status = (Integer) map.get("status");
                if (status != 1) {
                    result.put("api_status", false);
                    result.put("msg", map.get("msg"));
                }
            } else if ("mobileModeApi".equals(demoType)) {
                Map<String, Object> map = new HashMap<>();
                map = ImpExpMobilemodeAPIUtil.overwriteAPI(path, user);
                Integer status = (Integer) map.get("status");
                if (status != 1) {
                    result.put("api_status", false);
                    result.put("msg", map.get("msg"));
                }
            } else if ("mobileModeApp".equals(demoType)) {
                Map<String, Object> map = ImpExpMobilemodeAppUtil.importApp(path, user, -1);
                Integer status = (Integer) map.get("status");
                if (status != 1) {
                    result.put("api_status", false);
                    result.put("msg", map.get("msg"));
                }
            } else if("formMode".equals(demoType)){
                result.put("api_status", false);
                result.put("msg", "暂不支持导入");
            }else if("formModeApp".equals(demoType)){
                result.put("api_status", false);
                result.put("msg", "暂不支持导入");
            }else if("formModeScene".equals(demoType)){
                SceneDesignService service = new SceneDesignService();
                Map<String, Object> map = service.importSceneDesign(attachmentId, user);
                if (map.containsKey("error")) {
                    String msg = (String) map.get("error");
                    result.put("api_status", false);
                    result.put("msg", msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.put("api_status", false);
        }
        return result.toJSONString();
    }

    private static boolean isWithin(String base, String child) {
        Path basePath = Paths.get(base).toAbsolutePath().normalize();
        Path childPath = Paths.get(child).toAbsolutePath().normalize();
        return childPath.startsWith(basePath) && !childPath.equals(basePath);
    }

    public String rsaEncrypt(String param, Base64 base64, String publicKey) {
        try {
            param = StringUtils.isNotBlank(param) ? base64.encodeAsString(RSA.encryptByPublicKey(base64.encode(param.getBytes("UTF-8")), publicKey)) : param;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }
}
