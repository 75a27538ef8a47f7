/*
 * Exports one workflow to a file through an export service loaded by name at run time, then
 * registers that file as a stored file and reports its id, path and module app id. The user given
 * at construction drives both the permission check and the service's user. The form tables come
 * from ImportWorkflowBaseUtil.formTables, so export and import skip or carry the same set of form
 * tables.
 */
package com.module.workflow.base.util;

import com.pritavel.dev.util.EcodeUtil;
import com.google.common.base.Strings;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import weaver.backup.utils.XMLElement;
import weaver.conn.RecordSet;
import weaver.docs.docs.ImageFileIdUpdate;
import weaver.general.Util;
import weaver.hrm.HrmUserVarify;
import weaver.hrm.User;
import weaver.systeminfo.SystemEnv;
import weaver.workflow.workflow.WfRightManager;

/**
 * 导出流程基本信息工具类
 */
public class ExportWorkflowBaseUtil {
    /**
     * Used for the permission check, the export service's user and the localized denial message.
     */
    private User user;

    private ExportWorkflowBaseUtil() {}

    public ExportWorkflowBaseUtil(User user) {
        this.user = user;
    }

    /**
     * 导出流程信息
     * @param wfId 流程id
     * @param fileName 自定义文件名
     * @param exportForm 是否导出表单信息，0：不导出，1：导出
     * @return 导出结果
     */
    public Map<String, Object> exportWorkflowBase(int wfId, String fileName, int exportForm) {
        // The result holds status, plus msg on failure or appId, fileId and filePath on success.
        Map<String, Object> result = new HashMap<>();
        // 判断用户是否有导出流程权限
        if(!hasRight(wfId)) {
            result.put("status", false);
            result.put("msg", SystemEnv.getHtmlLabelName(504627, user.getLanguage()));
            return result;
        }
        RecordSet rs = new RecordSet();
        int fileId = -1;
        HashMap params = new HashMap();
        params.put("type", "workflow");
        params.put("id", wfId);
        try{
            Class<?> clazz = Class.forName("weaver.backup.services.ExportService");
            Constructor constructor = clazz.getConstructor();
            Object exportService = constructor.newInstance();
            Method setUser = clazz.getDeclaredMethod("setUser", User.class);
            setUser.invoke(exportService, user);
            Method ignoreBaseData = clazz.getDeclaredMethod("ignoreBaseData");
            ignoreBaseData.invoke(exportService);
            // Any value other than 0 keeps the form tables in the export; 0 adds each of them to
            // the service's ignore list before export is invoked.
            if(exportForm == 0) {
                String[] formTables = new ImportWorkflowBaseUtil(user).formTables();
                Method addIgnoreTable = clazz.getDeclaredMethod("addIgnoreTable", String.class);
                for (String table : formTables) {
                    addIgnoreTable.invoke(exportService, table);
                }
            }
            Method export = clazz.getDeclaredMethod("export", HashMap.class);
            String filePath = (String)export.invoke(exportService, params);
            // A null or empty name falls back to the default name from XMLElement.FILE_NAME.
            if(Strings.isNullOrEmpty(fileName)) {
                fileName = XMLElement.FILE_NAME.getNameInfo();
            }

            ImageFileIdUpdate imageFileIdUpdate = new ImageFileIdUpdate();
            char flag = Util.getSeparator();
            // A new file id is taken first, so the inserted row and the returned fileId match.
            fileId = imageFileIdUpdate.getImageFileNewId();
            // The procedure arguments are joined with the platform separator in a fixed order: the
            // id is first, the name second and the exported path fifth.
            String para = ""+fileId+flag+fileName+flag+""+flag+"1"+flag+filePath+flag+"0"+flag+"0"+flag+"1000";
            rs.executeProc("ImageFile_Insert",para);
            //获取应用id
            String demoType = "workflowPath";
            String appId = EcodeUtil.getModuleAppId(wfId, demoType);

            result.put("status", true);
            result.put("appId", appId);
            result.put("fileId", fileId);
            result.put("filePath", filePath);
        } catch(Exception e) {
            e.printStackTrace();
            result.put("status", false);
            result.put("msg", "导出文件出错！" + e.getMessage());
        }
        return result;
    }

    /**
     * 权限判断
     * @param wfId 流程id
     * @return 是否有导出权限
     */
    private boolean hasRight(int wfId) {
        // Export is allowed when either the per-workflow permission check or the global
        // WorkflowManage:All right passes.
        WfRightManager wfrm = new WfRightManager();
        boolean haspermission = wfrm.hasPermission3(wfId, 0, user, 1);
        boolean userPermission = HrmUserVarify.checkUserRight("WorkflowManage:All", user);
        return haspermission || userPermission;
    }
}
