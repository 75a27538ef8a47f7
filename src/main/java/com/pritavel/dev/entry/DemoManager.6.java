package com.pritavel.dev.entry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.dao.EcodeModuleDao;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.FileUtils;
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
import com.module.workflow.base.util.ExportWorkflowBaseUtil;
import com.module.workflow.form.util.ExportFormHtmlUtil;
import com.module.workflow.form.util.ExportFormUtil;
import com.weaver.general.BaseBean;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import weaver.hrm.HrmUserVarify;
import weaver.hrm.User;

public class DemoManager {

    /**
     * 一次性导出所有的相关信息，以zip包的形式进行导出 demo类型
     * docViewTemplate 文档视图模版
     * workflowChart工作流程图
     * workflowPath工作流程对应路径
     * formDisplayTemplate 表单显示模版
     * formPrintTemplate 表单打印模版
     * formMobileTemplate 表单移动模版
     * dataCenterApp 数据中心应用
     * dataCenterForm 数据中心表单
     * portalElementStyleLib 门户元素样式库
     * loginPortal 登陆页面
     * <p>
     * 主要需要的参数：
     * demoType：demo的类型
     * 文档视图模版
     * title 应用名称
     * moduleId 模块值
     * <p>
     * 工作流程图
     * isbill 是否单据
     * formid 表单ID
     * title 应用名称
     * <p>
     * 工作流程对应路径
     * appId 流程ID
     * exportForm :是否包含表单
     * fileName :应用名称
     * <p>
     * 表单显示模版、打印模版、移动模版
     * appId 表单ID
     * <p>
     * 数据中心应用
     * appId 应用ID
     * <p>
     * 数据中心表单：
     * appId  表单ID
     * <p>
     * 门户元素样式库
     * moduleId 模块值
     * <p>
     * 登陆页面
     * moduleId 模块值
     *
     * <p>
     * 移动建模皮肤导出
     * appId 应用id
     * title 应用名称
     *
     * <p>
     * 移动建模模板导出
     * appId 应用id
     * title 应用名称
     *
     * <p>
     * 移动建模自定义功能导出
     * appId 应用id
     * 移动建模API导出
     * appId 应用id
     * title 应用名称
     *
     * <p>
     * 移动建模应用
     * appId 应用id
     * title 应用名称
     *
     * <p>
     * 建模应用导出
     * appId 应用id
     * moduleId 模块值
     *
     * <p>
     * 建模表单导出
     * appId 应用id
     * moduleId 模块值
     *
     * <p>
     * 建模场景设计
     * appId 场景id
     */
    public String exportZip(HttpServletRequest request, HttpServletResponse response) {
        // Every reply carries "status" true; only "api_status" tells success from failure. It
        // turns true only on a success path, which also sets "filePath" and "appid".
        JSONObject result = new JSONObject();
        result.put("status", true);
        result.put("api_status", false);
        try {
            User user = HrmUserVarify.getUser(request, response);
            String demoType = request.getParameter("demoType");
            if (StringUtils.isBlank(demoType)) {
                result.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
                result.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
                return result.toJSONString();
            }
            // The permission check is keyed on demoType and runs before any branch. A demoType
            // that passes it but matches no branch returns "api_status" false with no "code" or
            // "msg".
            boolean flag = EcodeUtil.checkPerMission(user, demoType);
            if (!flag) {
                result.put("msg", ExceptionEnum.NO_PERMISSION.getMessage());
                result.put("code", ExceptionEnum.NO_PERMISSION.getCode());
                return result.toJSONString();
            }
            if ("docViewTemplate".equals(demoType)) {
                String title = request.getParameter("title");
                String moduleId = request.getParameter("moduleId");
                ExportHtmlViewMould exportHtmlViewMould = new ExportHtmlViewMould();
                // moduleId must be an integer string; null or text throws NumberFormatException,
                // which is caught below.
                Map<String, String> res = exportHtmlViewMould.toExport(Integer.valueOf(moduleId).intValue(), false, title);
                if (res != null) {
                    //执行成功，导出成功

                    result.put("api_status", true);
                    result.put("filePath", res.get("folderPath"));
                    result.put("appid", res.get("appid"));
                } else {
                    result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                    result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                }
            } else if ("workflowChart".equals(demoType)) {
                String isBill = request.getParameter("isbill");
                String formId = request.getParameter("formid");
                String title = request.getParameter("title");
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("isbill", isBill);
                params.put("formid", formId);
                params.put("title", title);
                ExportFormUtil exportFormUtil = new ExportFormUtil(user, params);
                Map<String, Object> map = exportFormUtil.exportForm();
                if (map != null) {
                    //执行成功，导出成功
                    result.put("api_status", true);
                    result.put("filePath", map.get("filePath"));
                    result.put("appid", map.get("appId"));
                } else {
                    result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                    result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                }
            } else if ("workflowPath".equals(demoType)) {
                // Both appId and exportForm must be integer strings; a missing parameter throws
                // before any export work starts.
                int wfId = Integer.parseInt(request.getParameter("appId"));
                int exportForm = Integer.parseInt(request.getParameter("exportForm"));
                String fileName = request.getParameter("fileName");
                ExportWorkflowBaseUtil exportWorkflowBaseUtil = new ExportWorkflowBaseUtil(user);
                Map<String, Object> map = exportWorkflowBaseUtil.exportWorkflowBase(wfId, fileName, exportForm);
                // Unlike the other branches, this one judges success by the "status" flag in the
                // map, not by a null map. A null map or null flag throws and lands in the catch.
                boolean status = (Boolean) map.get("status");
                if (!status) {
                    result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                    result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                } else {
                    String appId = (String) map.get("appId");
                    // "fileId" must be an Integer in the map; the cast fails on any other type.
                    int fileId = (Integer) map.get("fileId");
                    String name = "workflow.wewf";
                    // The workflow data is written under the app's own "datas" folder. The reply
                    // below reports a fixed tmpFile directory, with "appid" sent alongside.
                    String tmpPath = EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE + appId + File.separator + "datas" + File.separator;
                    File file = new File(tmpPath);
                    // mkdirs creates any missing parents, and its result is not checked; a failure
                    // shows up only when the file is written.
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    // The file name is fixed, so a repeat export for the same appId writes the
                    // same "workflow.wewf" path.
                    FileUtils.touch(fileId, new File(tmpPath + name));
                    String filePath = EcodeUtil.getRootPath() + "cloudstore" + File.separator + "system" + File.separator + "tmpFile";
                    result.put("api_status", true);
                    result.put("filePath", filePath);
                    result.put("appid", appId);
                }

            } else if ("formDisplayTemplate".equals(demoType) || "formPrintTemplate".equals(demoType) || "formMobileTemplate".equals(demoType)) {
                // The same "layoutids" export serves all three template kinds; demoType only
                // selects this branch and is not passed on.
                String id = request.getParameter("appId");
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("layoutids", id);
                ExportFormHtmlUtil exportFormHtmlUtil = new ExportFormHtmlUtil(user, params);
                Map<String, Object> map = exportFormHtmlUtil.exportForm();
                if (map != null) {
                    //执行成功，导出成功
                    result.put("api_status", true);
                    result.put("filePath", map.get("filePath"));
                    result.put("appid", map.get("appId"));
                } else {
                    result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                    result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                }
            } else if ("dataCenterApp".equals(demoType)) {
                String appIds = request.getParameter("appId");
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("appids", appIds);
                ExportAppUtil exportAppUtil = new ExportAppUtil(params, user);
                Map<String, Object> map = exportAppUtil.exportApp();
                if (map != null) {
                    //执行成功，导出成功
                    result.put("api_status", true);
                    result.put("filePath", map.get("filePath"));
                    result.put("appid", map.get("appId"));
                } else {
                    result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                    result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                }
            } else if ("dataCenterForm".equals(demoType)) {
                String appIds = request.getParameter("appId");
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("keys", appIds);
                ExportSheetUtil exportAppUtil = new ExportSheetUtil(params, user);
                Map<String, Object> map = exportAppUtil.startExportSheet();
                if (map != null) {
                    //执行成功，导出成功
                    result.put("api_status", true);
                    result.put("filePath", map.get("filePath"));
                    result.put("appid", map.get("appId"));
                } else {
                    result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                    result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                }
            } else if ("portalElementStyleLib".equals(demoType)) {
                String appIds = request.getParameter("moduleId");
                Map<String, Object> map = PortalUtils.getElementStyle(appIds);
                // This branch tests size() rather than null, so an empty map is a failure. It
                // reports UPLOAD_FAILED, not NOT_EXIST_CODE.
                if (map.size() > 0) {
                    result.put("api_status", true);
                    result.put("filePath", map.get("filePath"));
                    result.put("appid", map.get("appId"));
                } else {
                    result.put("code", ExceptionEnum.UPLOAD_FAILED.getCode());
                    result.put("msg", ExceptionEnum.UPLOAD_FAILED.getMessage());
                }

            } else if ("loginPortal".equals(demoType)) {
                String appIds = request.getParameter("moduleId");
                Map<String, Object> map = PortalUtils.getLogin(appIds);
                // The login export reports failure with UPLOAD_FAILED, like the style library
                // branch.
                if (map != null) {
                    result.put("api_status", true);
                    result.put("filePath", map.get("filePath"));
                    result.put("appid", map.get("appId"));
                } else {
                    result.put("code", ExceptionEnum.UPLOAD_FAILED.getCode());
                    result.put("msg", ExceptionEnum.UPLOAD_FAILED.getMessage());
                }
            } else if ("mobileModeSkin".equals(demoType)) {
                String title = request.getParameter("title");
                String appIds = request.getParameter("appId");
                Map<String, Object> map = ImpExpMobilemodeSkinUtil.getSkinExportPath(appIds, title);
                String msg = (String) map.get("msg");
                // In the mobile-mode branches a blank "msg" means success. On failure only "msg"
                // is set, with no "code". The result keys are "path" and "uuid", not "filePath"
                // and "appId".
                if (StringUtils.isBlank(msg)) {
                    //执行成功，导出成功
                    result.put("api_status", true);
                    result.put("filePath", map.get("path"));
                    result.put("appid", map.get("uuid"));
                } else {
                    //返回错误信息
                    result.put("msg", msg);
                }
            } else if ("mobileModeTemplate".equals(demoType)) {
                String title = request.getParameter("title");
                String appIds = request.getParameter("appId");
                Map<String, Object> map = ImpExpMobilemodeTemplateUtil.getTemplateExportPath(appIds, title);
                String msg = (String) map.get("msg");
                if (StringUtils.isBlank(msg)) {
                    //执行成功，导出成功
                    result.put("api_status", true);
                    result.put("filePath", map.get("path"));
                    result.put("appid", map.get("uuid"));
                } else {
                    //返回错误信息
                    result.put("msg", msg);
                }
            } else if ("mobileModeFunction".equals(demoType)) {
                // The title is read but not used; the function export takes the user's language
                // instead.
                request.getParameter("title");
                String appIds = request.getParameter("appId");
                Map<String, Object> map = ImpExpMobilemodeFunctionUtil.getFunctionExportPath(appIds, user.getLanguage());
                String msg = (String) map.get("msg");
                if (StringUtils.isBlank(msg)) {
                    //执行成功，导出成功
                    result.put("api_status", true);
                    result.put("filePath", map.get("path"));
                    result.put("appid", map.get("uuid"));
                } else {
                    //返回错误信息
                    result.put("msg", msg);
                }
            } else if ("mobileModeApi".equals(demoType)) {
                String title = request.getParameter("title");
                String appIds = request.getParameter("appId");
                Map<String, Object> map = ImpExpMobilemodeAPIUtil.getAPIExportPath(appIds, title, user.getLanguage());
                String msg = (String) map.get("msg");
                if (StringUtils.isBlank(msg)) {
                    //执行成功，导出成功
                    result.put("api_status", true);
                    result.put("filePath", map.get("path"));
                    result.put("appid", map.get("uuid"));
                } else {
                    //返回错误信息
                    result.put("msg", msg);
                }
            } else if ("mobileModeApp".equals(demoType)) {
                String appId = request.getParameter("appId");
                String title = request.getParameter("title");
                // appId must be an integer string here, unlike the other mobile-mode exports,
                // which take it as text.
                Map<String, Object> map = ImpExpMobilemodeAppUtil.getAppExportPath(Integer.valueOf(appId), title);
                String msg = (String) map.get("msg");
                if (StringUtils.isBlank(msg)) {
                    //执行成功，导出成功
                    result.put("api_status", true);
                    result.put("filePath", map.get("path"));
                    result.put("appid", map.get("uuid"));
                } else {
                    //返回错误信息
                    result.put("msg", msg);
                }
            } else if ("formModeApp".equals(demoType)) {
                String id = request.getParameter("appId");
                String moduleId = request.getParameter("moduleId");
                String cubeFilePath = "";
                // Only appId is required. moduleId is passed to getAppId unchecked and can be
                // null.
                if (StringUtils.isBlank(id)) {
                    result.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
                    result.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
                    return result.toJSONString();
                }
                FormmodeImpExpService formmodeImpExpService = new FormmodeImpExpService();
                Map<String, String> map = formmodeImpExpService.getExpFilePath(id);
                cubeFilePath = map.get("filePath");
                String fileName = map.get("fileName");
                // A blank path from the service and a path with no file on disk both report
                // NOT_EXIST_CODE.
                if (StringUtils.isBlank(cubeFilePath)) {
                    result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                    result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                    return result.toJSONString();
                }
                File cubeFile = new File(cubeFilePath);
                if (!cubeFile.exists()) {
                    result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                    result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                    return JSON.toJSONString(result);
                }
                EcodeModuleDao moduleDao = new EcodeModuleDao();
                // The target app folder comes from moduleId and the "formModeApp" type, not from
                // the exported id.
                String appId = moduleDao.getAppId(moduleId, "formModeApp");
                String path = EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE + appId + File.separator + "datas";
                File tmpFile = new File(path);
                if (!tmpFile.exists()) {
                    tmpFile.mkdirs();
                }
                // The copy keeps the file name the service gave. Unlike the formMode branch,
                // nothing is deleted first, so an existing file of that name is left to
                // FileUtils.copy.
                File toFile = new File(path + File.separator + fileName);
                FileUtils.copy(cubeFile, toFile);
                result.put("appid", appId);
                // The reply carries the fixed tmpFile directory; "appid" tells which subfolder
                // holds the copy.
                result.put("filePath", EcodeUtil.getRootPath() + "cloudstore" + File.separator + "system" + File.separator + "tmpFile");
                result.put("api_status", true);
            } else if ("formMode".equals(demoType)) {
                String id = request.getParameter("appId");
                String moduleId = request.getParameter("moduleId");
                String cubeFilePath = "";
                // Same flow as formModeApp, but the app folder is looked up with the "formMode"
                // type.
                if (StringUtils.isBlank(id)) {
                    result.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
                    result.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
                    return result.toJSONString();
                }
                FormmodeImpExpService formmodeImpExpService = new FormmodeImpExpService();
                Map<String, String> map = formmodeImpExpService.getExpFilePath(id);
                cubeFilePath = map.get("filePath");
                String fileName = map.get("fileName");
                if (StringUtils.isBlank(cubeFilePath)) {
                    result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                    result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                    return result.toJSONString();
                }
                File cubeFile = new File(cubeFilePath);
                if (!cubeFile.exists()) {
                    result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                    result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                    return JSON.toJSONString(result);
                }
                EcodeModuleDao moduleDao = new EcodeModuleDao();
                String appId = moduleDao.getAppId(moduleId, "formMode");
                String path = EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE + appId + File.separator + "datas";
                File tmpFile = new File(path);
                if (!tmpFile.exists()) {
                    tmpFile.mkdirs();
                }
                File toFile = new File(path + File.separator + fileName);
                // Any earlier export with the same file name is removed before copying, so the
                // folder holds only the latest copy.
                if (toFile.exists()) {
                    FileUtils.forceDelete(toFile);
                }
                FileUtils.copy(cubeFile, toFile);
                result.put("appid", appId);
                result.put("filePath", EcodeUtil.getRootPath() + "cloudstore" + File.separator + "system" + File.separator + "tmpFile");
                result.put("api_status", true);
            } else if ("formModeScene".equals(demoType)) {
                String id = request.getParameter("appId");
                String cubeFilePath = "";
                // Scene export needs only appId; there is no moduleId in this branch.
                if (StringUtils.isBlank(id)) {
                    result.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
                    result.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
                    return result.toJSONString();
                }
                SceneDesignService sceneDesignService = new SceneDesignService();
                Map<String, String> map = sceneDesignService.exportSceneDesign(id, user);
                cubeFilePath = map.get("filePath");
                if (StringUtils.isBlank(cubeFilePath)) {
                    result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                    result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                    return result.toJSONString();
                }
                File cubeFile = new File(cubeFilePath);
                // The path is logged before the existence check, so it is recorded even when the
                // file is missing.
                new BaseBean().writeLog("文件路径 ：" + cubeFilePath);
                if (!cubeFile.exists()) {
                    result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                    result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                    return JSON.toJSONString(result);
                }
                EcodeModuleDao moduleDao = new EcodeModuleDao();
                // The folder is looked up by the scene id itself with the "formModeScene" type,
                // not by a module value.
                String appId = moduleDao.getAppId(id, "formModeScene");
                String path = EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE + appId + File.separator + "datas";
                File tmpFile = new File(path);
                if (!tmpFile.exists()) {
                    tmpFile.mkdirs();
                }
                // The copy is named after the source file, since the scene service returns no
                // separate file name.
                File toFile = new File(path + File.separator + cubeFile.getName());
                FileUtils.copy(cubeFile, toFile);
                result.put("appid", appId);
                result.put("filePath", EcodeUtil.getRootPath() + "cloudstore" + File.separator + "system" + File.separator + "tmpFile");
                result.put("api_status", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toJSONString();
    }

}
