package com.pritavel.dev.entry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.api.bean.DownLoadInfo;
import com.pritavel.dev.bean.AppVersion;
import com.pritavel.dev.bean.EcodeDemo;
import com.pritavel.dev.bean.EcodeModule;
import com.pritavel.dev.bean.Folder;
import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.dao.AppVersionDao;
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
import com.module.workflow.base.bean.WfInfoBean;
import com.module.workflow.base.util.ImportWorkflowBaseUtil;
import com.module.workflow.form.util.ImportFormHtmlUtil;
import com.module.workflow.form.util.ImportFormUtil;
import com.weaver.general.Util;

import ecode.security.rsa.Base64;
import ecode.security.rsa.RSA;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import weaver.hrm.HrmUserVarify;
import weaver.hrm.User;

public class DemoManager {

    /**
     * @Title: importZip
     * @Description: 上传zip包
     */
    public String importZip(HttpServletRequest request, HttpServletResponse response) {
        JSONObject result = new JSONObject();
        result.put("status", true);
        result.put("api_status", true);
        try {

            User user = HrmUserVarify.getUser(request, response);
            String demoType = request.getParameter("demoType");
            if (StringUtils.isBlank(demoType)) {
                result.put("api_status", false);
                result.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
                result.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
                return result.toJSONString();
            }
            boolean flag = EcodeUtil.checkPerMission(user, demoType);
            if (!flag) {
                result.put("msg", ExceptionEnum.NO_PERMISSION.getMessage());
                result.put("code", ExceptionEnum.NO_PERMISSION.getCode());
                return result.toJSONString();
            }
            String path = request.getParameter("path");
            if ("docViewTemplate".equals(demoType)) {
                request.getParameter("fileid");
                ImportHtmlViewMould importHtmlViewMould = new ImportHtmlViewMould();
                Map<String, String> map = importHtmlViewMould.toImport(path, -1, "", user);
                if (map.get("status").equals("0")) {
                    result.put("api_status", false);
                    result.put("msg", map.get("msg"));
                }
                return JSON.toJSONString(result);
            } else if ("workflowChart".equals(demoType)) {
                request.getParameter("fileid");
                Map<String, Object> param = new HashMap<>();
                param.put("param_ip", EcodeUtil.serverIp());
                ImportFormUtil importFormUtil = new ImportFormUtil(user, param);
                Map<String, Object> map = importFormUtil.importForm(path);
                boolean status = (boolean) map.get("status");
                if (!status) {
                    result.put("api_status", false);
                    result.put("msg", map.get("errormsg"));
                }
                return JSON.toJSONString(result);
            } else if ("workflowPath".equals(demoType)) {
                //流程导入
                int fileId = 0;
                int importForm = Integer.parseInt(request.getParameter("importForm"));
                String workflowName = request.getParameter("workflowName");
                String typeId = request.getParameter("typeId");
                String subcompanyId = request.getParameter("subcompanyId");
                String description = request.getParameter("description");
                String orderNum = request.getParameter("orderNum");
                String formName = request.getParameter("formName");
                String formId = request.getParameter("formId");
                String isbill1 = request.getParameter("isbill");
                int isbill = 1;
                if (StringUtils.isNotBlank(isbill1)) {
                    isbill = Integer.parseInt(isbill1);
                }
                int formIdd = -1;
                if (StringUtils.isNotBlank(formId)) {
                    formIdd = Integer.valueOf(formId);
                }
                String root = ZipUtil.unzip(path, EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE);
                File file = new File(root);
                File[] files = file.listFiles();
                for (File f : files) {
                    if (f.getName().contains(".zip")) {
                        String filpath = ZipUtil.unzip(f.getAbsolutePath(), EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE);
                        path = filpath + File.separator + "datas";
                        File file1 = new File(path);
                        File[] files1 = file1.listFiles();
                        for (File fd : files1) {
                            if (fd.getName().contains(".wewf")) {
                                int i = EcodeUtil.newAttachment(fd);
                                fileId = i;
                            }
                        }
                    }
                }
                ImportWorkflowBaseUtil util = new ImportWorkflowBaseUtil(user);
                WfInfoBean bean = new WfInfoBean(workflowName, typeId, subcompanyId, description, orderNum);
                bean.setFormInfo(formName, importForm, formIdd, isbill);
                Map<String, Object> map = util.importWorkflowBase(fileId, EcodeUtil.clientIp(request), bean);
                boolean status = (boolean) map.get("status");
                if (!status) {
                    result.put("api_status", false);
                    result.putAll(map);
                } else {
                    String workflowId = (String) map.get("workflowId");
                    EcodeModuleDao moduleDao = new EcodeModuleDao();

                    moduleDao.importToFolder(workflowId, workflowName, "workflowPath", user);

                    result.put("workflowId", workflowId);
                }

            } else if ("formDisplayTemplate".equals(demoType) || "formPrintTemplate".equals(demoType) || "formMobileTemplate".equals(demoType)) {
                //表单导入
                String fileid = request.getParameter("fileid");
                Map<String, Object> param = new HashMap<>();
                param.put("fileid", fileid);

                ImportFormHtmlUtil htmlUtil = new ImportFormHtmlUtil(user, param);
                Map<String, Object> map = htmlUtil.importForm(path);
                boolean status = (boolean) map.get("status");
                if (!status) {
                    result.put("api_status", false);
                    result.putAll(map);
                } else {
                    EcodeModuleDao moduleDao = new EcodeModuleDao();
                    //这里的demoType正好就是表单的demoType
                    moduleDao.importToFolder("1", null, demoType, user);
                }
            } else if ("dataCenterApp".equals(demoType)) {
                request.getParameter("fileid");
                UploadAppUtil uploadAppUtil = new UploadAppUtil("", path, user);
                String ids = request.getParameter("ids");

                uploadAppUtil.setNowChooseAppNum(ids);
                Map<String, Object> map = uploadAppUtil.uploadAppData();
                if (map.containsKey("errormsg")) {
                    result.put("api_status", false);
                    result.put("msg", map.get("errormsg"));
                }

            } else if ("dataCenterForm".equals(demoType)) {
                request.getParameter("fileid");
                UploadReportUtil reportUtil = new UploadReportUtil("", path, user);
                Map<String, Object> map = reportUtil.startUpload();
                String status = (String) map.get("status");
                if (!"true".equals(status)) {
                    result.put("api_status", false);
                    result.put("msg", map.get("errormsg"));
                } else if ("true".equals(status)) {

                }

            } else if ("portalElementStyleLib".equals(demoType)) {
                String attachmentId = request.getParameter("fileid");
                Map<String, Object> map = PortalUtils.saveElementStyle(Integer.valueOf(attachmentId), user);
                boolean status = (boolean) map.get("status");
                if (!status) {
                    result.put("api_status", false);
                    result.put("msg", "元素样式导入失败");
                }
            } else if ("loginPortal".equals(demoType)) {
                String attachmentId = request.getParameter("fileid");
                Map<String, Object> map = PortalUtils.saveLogin(Integer.valueOf(attachmentId));
                boolean status = (boolean) map.get("status");
                if (!status) {
                    result.put("api_status", false);
                    result.put("msg", "导入失败");
                }
            } else if ("mobileModeSkin".equals(demoType)) {
                request.getParameter("fileid");
                Map<String, Object> map = ImpExpMobilemodeSkinUtil.importSkin(path, -1);
                Integer status = (Integer) map.get("status");
                if (status != 1) {
                    result.put("api_status", false);
                    result.put("msg", map.get("msg"));
                }
            } else if ("mobileModeTemplate".equals(demoType)) {
                request.getParameter("fileid");
                Map<String, Object> map = ImpExpMobilemodeTemplateUtil.importTemplate(path, -1);
                Integer status = (Integer) map.get("status");
                if (status != 1) {
                    result.put("api_status", false);
                    result.put("msg", map.get("msg"));
                }
            } else if ("mobileModeFunction".equals(demoType)) {
                request.getParameter("fileid");
                String cover = request.getParameter("cover");
                Map<String, Object> map = new HashMap<>();
                Integer status = (Integer) map.get("status");
                if ("y".equalsIgnoreCase(cover)) {
                    map = ImpExpMobilemodeFunctionUtil.overwriteFunction(path);
                    status = (Integer) map.get("status");
                    if (status != 1) {
                        result.put("api_status", false);
                        result.put("msg", map.get("msg"));
                    }
                } else {
                    map = ImpExpMobilemodeFunctionUtil.importFunction(path);
                    status = (Integer) map.get("status");
                    if (status != 1) {
                        result.put("api_status", false);
                        result.put("msg", map.get("msg"));
                    } else {
                        ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) map.get("datas");
                        for (Map<String, Object> m : list) {
                            Integer state = (Integer) m.get("status");
                            if (state != 1) {
                                if (state == 2) {
                                    result.put("repeat", "y");
                                    return result.toJSONString();
                                }
                            }
                        }
                    }

                }
            } else if ("mobileModeApi".equals(demoType)) {
                request.getParameter("fileid");
                String cover = request.getParameter("cover");
                Map<String, Object> map = new HashMap<>();
                if ("y".equalsIgnoreCase(cover)) {
                    map = ImpExpMobilemodeAPIUtil.overwriteAPI(path, user);
                    Integer status = (Integer) map.get("status");
                    if (status != 1) {
                        result.put("api_status", false);
                        result.put("msg", map.get("msg"));
                    }
                } else {
                    map = ImpExpMobilemodeAPIUtil.importAPI(path, user);
                    Integer status = (Integer) map.get("status");
                    if (status != 1) {
                        result.put("api_status", false);
                        result.put("msg", map.get("msg"));
                    } else {
                        ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) map.get("datas");
                        for (Map<String, Object> m : list) {
                            Integer state = (Integer) m.get("status");
                            if (state != 1) {
                                if (state == 2) {
                                    result.put("repeat", "y");
                                    return result.toJSONString();
                                }
                            }
                        }
                    }
                }
            } else if ("mobileModeApp".equals(demoType)) {
                Map<String, Object> map = ImpExpMobilemodeAppUtil.importApp(path, user, -1);
                Integer status = (Integer) map.get("status");
                if (status != 1) {
                    result.put("api_status", false);
                    result.put("msg", map.get("msg"));
                }
            } else if ("formMode".equals(demoType)) {
                request.getParameter("fileid");

            } else if ("formModeApp".equals(demoType)) {
                request.getParameter("fileid");
            } else if ("formModeScene".equals(demoType)) {
                String attachmentId = request.getParameter("fileid");
                String[] ids = attachmentId.split(",");
                for (String id : ids) {
                    SceneDesignService service = new SceneDesignService();
                    Map<String, Object> map = service.importSceneDesign(id, user);
                    if (map.containsKey("error")) {
                        String msg = (String) map.get("error");
                        result.put("api_status", false);
                        result.put("msg", msg);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            result.put("api_status", false);
        }

        return result.toJSONString();

    }


    public String updateDemo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map<String, String> params = new HashMap<String, String>(15);
        JSONObject result = new JSONObject();
        result.put("status", true);
        result.put("api_status", false);
        try {
            User user = HrmUserVarify.getUser(request, response);
            boolean b = EcodeUtil.checkUser(user);
            if (!b) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            String appid = request.getParameter("appid");//云应用web端id
            if (StringUtils.isBlank(appid)) {
                throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
            }
            CodeFolderDao codeFolderDao = new CodeFolderDao();
            Folder folder = new Folder();
            //根据web端应用id查询存储到本地的信息
            folder = codeFolderDao.getFolder(appid);
            String uuid = folder.getInitialAppId();//云应用id
            if (StringUtils.isBlank(uuid)) {
                uuid = folder.getId();
            }
            String rootPath = EcodeUtil.getRootPath();
            params.put("appid", uuid);
            HttpManager httpManager = new HttpManager();
            String api = "/v5/ecode/importNewDemo";
            String url = EcodeUtil.cloudStoreUrl() + api;
            Map<String, String> headers = new HashMap<>();
            headers.put("cloudstore", "ecode");
            headers.put("Accept", "application/json");
            EcodeKeyDao keyDao = new EcodeKeyDao();
            String publicKey = keyDao.getKey();
            Base64 base64 = new Base64();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if ("account".equals(key) || "password".equals(key) || "cs_token".equals(key)) {
                    continue;
                }
                value = rsaEncrypt(value, base64, publicKey);
                params.put(key, value);
            }
            params.put("encrypt", "0");

            DownLoadInfo loadInfo = httpManager.downFilePost(url, params, headers);
            if (loadInfo == null) {
                throw new EcodeException(ExceptionEnum.DEMO_DOWNLOAD_FAIL);
            }
            String datas = loadInfo.getResult();
            if (StringUtils.isNotBlank(datas)) {
                try {
                    JSONObject jo = JSON.parseObject(datas);
                    boolean tag = jo.getBoolean("status");
                    if (!tag) {
                        return EcodeUtil.parseParams(datas);
                    }
                    String sign = jo.getString("sign");//签名
                    String fileName = jo.getString("fileName");//文件名称
                    String fileData = jo.getString("datas");//文件内容的base64
                    String demo = jo.getString("demo");
                    EcodeDemo ecodeDemo = JSON.parseObject(demo, EcodeDemo.class);
                    String version = ecodeDemo.getVersion();
                    RSA rsa = new RSA();
                    boolean signFlag = rsa.checkSign(fileData, new Base64().decode(sign), publicKey);
                    if (signFlag) {
                        //存到临时目录
                        byte[] fileByte = base64.decode(fileData);
                        String download = rootPath + PathConst.DOWNLOAD_TMPFILE;
                        File temp = new File(download);
                        if (!temp.exists()) {
                            temp.mkdir();
                        }
                        String category = download + fileName;
                        Path path = Paths.get(category);
                        Files.write(path, fileByte);
                        File tmp = new File(category);
                        AppVersionDao appVersionDao = new AppVersionDao();
                        AppVersion appVersion = new AppVersion();
                        appVersion.setAppId(appid);
                        appVersion.setRestoreId(0);
                        appVersion.setUserId(String.valueOf(user.getUID()));
                        appVersion.setActionType("autoPreserve");
                        appVersionDao.backup(appVersion);
                        String uptmpPath = rootPath + PathConst.UPLOAD_TMPFILE;
                        String tmppath = rootPath + PathConst.EXPORT_TMPFILE;
                        String root = ZipUtil.unzip(tmp.getPath(), uptmpPath);
                        String name = System.currentTimeMillis() + EcodeUtil.uuid();
                        String newPaht = tmppath + name + File.separator + appid;
                        File file = new File(newPaht);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        File file1 = new File(root + File.separator + uuid);
                        File[] files = file1.listFiles();
                        for (File f : files) {
                            FileUtils.copy(f, file);
                        }
                        File ecodeFile = new File(root + File.separator + "ecode.json");
                        if (!ecodeFile.exists()) {
                            throw new EcodeException(ExceptionEnum.ILLEGAL_ZIP);
                        }
                        List<TreeType> originTypeList = null;
                        if (ecodeFile.exists()) {//解析json文件
                            originTypeList = CompatibleService.getEcode(ecodeFile);
                        }
                        CompatibleService service = new CompatibleService();
                        TreeType tree = originTypeList.get(0);
                        tree.setId(appid);//将云应用id换成web端id
                        tree.setParentId(folder.getFolderType());
                        JSONObject impParams = new JSONObject();
                        impParams.put("recordVersion", "n");
                        impParams.put("originFolderId", tree.getId());
                        if ("y".equalsIgnoreCase(folder.getGrand())) {
                            tree.setCaseType("app");
                        }
                        tree.setInitialAppId(uuid);
                        JSONObject jos = new JSONObject();
                        jos.put("cover", "y");
                        jos.put("autoRelease", "n");
                        impParams.put(appid, jos);
                        service.importFolder(tree, tmppath + name, user.getUID(), impParams);
                        codeFolderDao.updateCaseVersion(appid, version);
                        codeFolderDao.updateCloudSharing(appid, folder.getCloudSharing());
                        codeFolderDao.updateGrand(appid, folder.getGrand());
                        result.put("api_status", true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toJSONString();

    }

    public String saveAssociatedId(HttpServletRequest request, HttpServletResponse response) throws EcodeException {
        Map<String, Object> result = new HashMap<>(3);
        result.put("status", true);
        result.put("api_status", true);
        try {
            int id = Util.getIntValue(request.getParameter("id"));
            String appId = request.getParameter("appId");
            String demoType = request.getParameter("demoType");

            User user = HrmUserVarify.getUser(request, response);
            boolean flag = EcodeUtil.checkPerMission(user, demoType);
            if (!flag) {
                result.put("msg", ExceptionEnum.NO_PERMISSION.getMessage());
                result.put("code", ExceptionEnum.NO_PERMISSION.getCode());
                return JSON.toJSONString(result);
            }
            if (StringUtils.isBlank(appId) || StringUtils.isBlank(demoType)) {
                //参数不能为空
                throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
            }
            EcodeModule module = new EcodeModule();
            module.setRefId(id);
            module.setAppId(appId);
            List<EcodeModule> list = new ArrayList<>(1);
            list.add(module);
            //将关联关系保存到表中
            EcodeModuleDao moduleDao = new EcodeModuleDao();
            moduleDao.batchInsert(list, demoType);
        } catch (Exception e) {
            throw e;
        }
        return JSON.toJSONString(result);
    }
}
