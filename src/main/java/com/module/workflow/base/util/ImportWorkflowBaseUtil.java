/*
 * Imports a workflow from a stored file through an import service loaded by name at run time,
 * limited to an allow-list of tables. It then overwrites the new workflow's name, description,
 * type, subcompany and order with the caller's WfInfoBean values. When the bean asks for the form,
 * the form tables are imported and the new form is renamed; otherwise the workflow is pointed at
 * the bean's form id and bill flag. Workflow caches are cleared after each confirmed import, and
 * form caches are cleared only after a form rename. The table lists are also read by
 * ExportWorkflowBaseUtil.
 */
package com.module.workflow.base.util;

import com.alibaba.fastjson.JSONObject;
import com.module.workflow.base.bean.WfInfoBean;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import weaver.conn.RecordSet;
import weaver.file.ImageFileManager;
import weaver.general.BaseBean;
import weaver.general.Util;
import weaver.hrm.HrmUserVarify;
import weaver.hrm.User;
import weaver.systeminfo.SystemEnv;
import weaver.workflow.form.FormComInfo;
import weaver.workflow.workflow.WorkflowComInfo;

/**
 * 导入流程基本信息工具类
 */
public class ImportWorkflowBaseUtil {
    private User user;

    private ImportWorkflowBaseUtil() {}

    public ImportWorkflowBaseUtil(User user) {
        this.user = user;
    }

    /**
     * 导入流程基本信息
     * @param fileId 导入文件id
     * @param clientIP 客户端IP
     * @param wfInfo 流程信息
     * @return 导入结果
     */
    public Map<String, Object> importWorkflowBase(int fileId, String clientIP, WfInfoBean wfInfo) {
        Map<String, Object> result = new HashMap<>();
        // Status starts false, so the early returns and the confirmation-failure path report
        // failure without setting it again.
        result.put("status", false);
        // 判断是否有导入流程权限
        if(!HrmUserVarify.checkUserRight("WorkflowManage:All", user)) {
            result.put("status",false);
            result.put("msg", SystemEnv.getHtmlLabelName(504627, user.getLanguage()));
            return result;
        }
        // 获取文件流
        InputStream in = ImageFileManager.getInputStreamById(fileId);
        // This return happens before the try block, so there is no stream to close yet.
        if(in == null) {
            result.put("msg", SystemEnv.getHtmlLabelName(524659, user.getLanguage()));
            return result;
        }

        // Logging failures are swallowed, so they cannot stop the import.
        try {
            new BaseBean().writeLog("Cloude Store import base info start." + clientIP + "," + user.getUID() + "," + fileId + "," + JSONObject.toJSONString(wfInfo));
        } catch (Exception e) {}


        Map<String, Object> params = new HashMap<>();
        params.put("isWWF", true);
        params.put("importtype",1);
        params.put("param_ip",clientIP);
        params.put("type", 1);
        params.put("importIntegration", 0);
        params.put("importBase", 0);
        params.put("importcontent", 0);
        params.put("createForm", 1);
        HashMap param = new HashMap();
        param.put("import_column_condition_tablename", "workflow_base.id");
        param.put("type","workflow");
        // 是否导入表单信息
        boolean importForm = wfInfo.getImportForm() == 1;

        try {
            Class<?> clazz = Class.forName("weaver.backup.services.ImportService");
            Constructor constructor = clazz.getConstructor();
            Object importService = constructor.newInstance();
            Method setUser = clazz.getDeclaredMethod("setUser", User.class);
            Method setType = clazz.getDeclaredMethod("setType", String.class);
            Method setImportType = clazz.getDeclaredMethod("setImportType", String.class);
            Method setParam = clazz.getDeclaredMethod("setParam", HashMap.class);
            Method setParams = clazz.getDeclaredMethod("setParams", Map.class);
            Method setSystemType = clazz.getDeclaredMethod("setSystemType", String.class);
            Method setPreCheck = clazz.getDeclaredMethod("setPreCheck", boolean.class);
            Method setClientIP = clazz.getDeclaredMethod("setClientIP", String.class);
            Method setAllowTables = clazz.getDeclaredMethod("setAllowTables", ArrayList.class);

            // All configuration is applied before importByStream is called, and the confirmation
            // and new-value lookups are read only after it.
            setUser.invoke(importService, user);
            setType.invoke(importService, "workflow");
            setImportType.invoke(importService, "insertDatas");
            setParam.invoke(importService, param);
            setParams.invoke(importService, params);
            setSystemType.invoke(importService, "1");
            setPreCheck.invoke(importService, true);
            setClientIP.invoke(importService, clientIP);
            setAllowTables.invoke(importService, getImportTables(importForm));
            Method importByStream = clazz.getDeclaredMethod("importByStream", InputStream.class);
            importByStream.invoke(importService, in);
            Method getConfirmValue = clazz.getDeclaredMethod("getConfirmValue");
            String info = getConfirmValue.invoke(importService).toString();
            // An empty confirmation string is the only success path; any other text is returned as
            // msg with status still false.
            if(info.length() == 0) {
                result.put("status", true);
                Method getNewValue = clazz.getDeclaredMethod("getNewValue", String.class, String.class);
                // Only the first entry of the formId, isBill and baseId lists is used below, but
                // all four lists are returned whole in the result.
                List<String> formId = (List)getNewValue.invoke(importService, "workflow_base", "formid");
                List<String> isBill = (List)getNewValue.invoke(importService, "workflow_base", "isbill");
                List<String> billId = (List) getNewValue.invoke(importService, "workflow_bill", "id");
                // The new workflow id as this import wrote it, whatever other imports log meanwhile.
                List<String> baseId = (List) getNewValue.invoke(importService, "workflow_base", "id");

                String wfId = null;
                RecordSet rs = new RecordSet();
                // With no new workflow_base id, workflowId stays null and no workflow row is
                // updated, though the cache is still cleared and status stays true.
                if(!baseId.isEmpty()) {
                    wfId = baseId.get(0);
                    // 用传入的流程信息覆盖导入的流程信息
                    List<String> fields = new LinkedList<>();
                    List<String> param2 = new LinkedList<>();
                    param2.add(wfInfo.getWorkflowName());param2.add(wfInfo.getDesc());param2.add(wfInfo.getTypeId());
                    param2.add(wfInfo.getSubcompanyId());param2.add(wfInfo.getDsporder());
                    // SQL fragments and parameters are built side by side so the placeholder order
                    // matches. Without the form this gives 8 parameters: five workflow values,
                    // then formid, isbill and the id. With the form it gives 6.
                    fields.add("workflowname = ?,workflowdesc=?, workflowtype=?,subcompanyid=?,dsporder=?");

                    if(!importForm) {
                        // Without an imported form, the workflow is tied to the bean's form; if
                        // setFormInfo was never called, this writes formid -1 and isbill 1.
                        fields.add("formid=?,isbill=?");
                        param2.add(String.valueOf(wfInfo.getFormId()));param2.add(String.valueOf(wfInfo.getIsBill()));
                    }
                    param2.add(wfId);
                    List<List> params2 = new ArrayList<>();
                    params2.add(param2);
                    String sql = "update workflow_base set " + String.join(",", fields) + " where id = ?";
                    // The batch holds a single parameter row.
                    rs.executeBatchSql(sql, params2);

                    // 清空出口的条件与规则配置
                    rs.executeUpdate("update workflow_nodelink set newconditioncn = null,newrule=null,ruleRelationship=null where workflowid = ? ", wfId);
                }

                // 清除流程缓存
                WorkflowComInfo workflowComInfo = new WorkflowComInfo();
                // This runs on every confirmed import, whether or not a workflow row was updated.
                workflowComInfo.removeWorkflowCache();

                /**
                 * 如果导入了表单信息，则覆盖表单名称，否则使用原始信息
                 */
                if(!formId.isEmpty() && importForm) {
                    String formIdValue = formId.get(0);
                    // 1：单据（workflow_bill），其他：表单（workflow_formbase）
                    int isBillValue = Util.getIntValue(isBill.get(0), -1);
                    String formName = wfInfo.getFormName();

                    if(isBillValue == 1) {
                        Class<?> labelUtilClazz = Class.forName("weaver.general.LabelUtil");
                        Constructor labelUtilConstructor = labelUtilClazz.getConstructor();
                        Object labelUtil = labelUtilConstructor.newInstance();
                        Method getLabelId4Workflow = labelUtilClazz.getDeclaredMethod("getLabelId4Workflow", String.class);
                        // The bean's form name is turned into a label id and stored as the bill's
                        // namelabel instead of being written as text.
                        int namelabel = (int) getLabelId4Workflow.invoke(labelUtil, formName);
                        rs.executeUpdate("update workflow_bill set namelabel = ? where id = ?", namelabel, formIdValue);
                    } else {
                        // 变更表单名称
                        rs.executeUpdate("update workflow_formbase set formname = ? where id = ?", formName, formIdValue);
                        // Only this branch clears the form cache, because only this branch changes
                        // workflow_formbase.
                        FormComInfo formComInfo = new FormComInfo();
                        formComInfo.removeFormCache();
                    }

                }
                new BaseBean().writeLog("Cloude Store import base info success." + wfId + "," + formId + "," + isBill);
                // wfId is a string here, or null when baseId was empty.
                result.put("workflowId", wfId);
                result.put("formId", formId);
                result.put("isBill", isBill);
                result.put("billId", billId);
                return result;
            }
            result.put("msg", info);

        } catch(Exception e) {
            // Status is reset to false because the exception may come after it was set true; no
            // msg is added on this path.
            result.put("status", false);
            e.printStackTrace();
        } finally {
            try {
                // Closing in finally covers success, confirmation failure and exceptions, and any
                // error while closing is ignored.
                in.close();
            } catch (Exception e) {}
        }
        return result;
    }

    /**
     * 需要导入的表
     * @param importForm 是否导入表单信息
     * @return 需要导入的表
     */
    private ArrayList<String> getImportTables(boolean importForm) {
        // The order is workflow_base, then the 9 form tables when asked, the 8 node tables,
        // workflow_nodelink and the two label tables. That gives 21 names with the form and 12
        // without.
        ArrayList<String> importTables = new ArrayList<>();
        importTables.add("workflow_base");

        if(importForm) {
            String[] formTables = this.formTables();
            for (String table : formTables) {
                importTables.add(table);
            }
        }

        String[] nodeTables = this.nodeTables();
        for (String table : nodeTables) {
            importTables.add(table);
        }

        importTables.add("workflow_nodelink");
        importTables.add("HtmlLabelInfo");
        importTables.add("HtmlLabelIndex");
        return importTables;
    }

    /**
     * 表单信息表
     * @return 表单信息表
     */
    public String[] formTables() {
        // A new array is built on each call, so a caller that changes it does not affect later
        // calls.
        String[] formTables = {
                "workflow_bill", "workflow_billfield", "workflow_billdetailtable", "workflow_SelectItem",
                "workflow_specialfield", "mode_selectitempage",
                "workflow_systemfield_group", "workflow_formdetailinfo", "workflow_formfield_group"
        };
        return formTables;
    }

    /**
     * 节点信息表
     * @return 节点信息表
     */
    public String[] nodeTables() {
        // These are allowed on every import, whatever the form choice.
        String[] nodeTables = {
                "workflow_flownode" ,"workflow_nodebase", "workflow_nodeform",
                "workflow_nodecustomrcmenu", "workflow_nodeCustomNewMenu",
                "WF_nodeCustomMenuOrderSet", "workflow_nodeformgroup", "workflow_flownodehtml"
        };
        return nodeTables;
    }
}
