/*
 * Exports form display templates to a file for the cloud store. exportForm first checks the
 * caller's layout-management right, then hands off to createFile. createFile loads a template-list
 * business class by reflection and calls its export method on the requested layout ids. It then
 * reads that instance's private file name and suffix, and copies the returned stream into a file
 * under the file system's workflow directory, in a folder named by the app id. The result map
 * carries the title, app id and folder path on success, and stays empty when input is missing or
 * any step fails.
 */
package com.module.workflow.form.util;

import com.pritavel.dev.util.EcodeUtil;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import weaver.file.FileManage;
import weaver.file.FileUpload;
import weaver.general.BaseBean;
import weaver.general.Util;
import weaver.hrm.HrmUserVarify;
import weaver.hrm.User;
import weaver.system.SystemComInfo;
import weaver.systeminfo.SystemEnv;

public class ExportFormHtmlUtil {
    private User user;
    private Map<String, Object> params;
    /**
     * 流程图表类型
     */
    private static final String DEMO_TYPE = "workflowChart";

    /**
     * 构造方法：传入当前登录用户信息和请求参数
     */
    public ExportFormHtmlUtil(User user, Map<String, Object> params) {
        this.user = user;
        this.params = params;
    }

    /**
     * 导出表单内容
     */
    public Map<String, Object> exportForm() {
        Map<String, Object> resultData = new HashMap<>();
        // Without the right, the map gets status false plus a localized message, and createFile is
        // never reached.
        if (!HrmUserVarify.checkUserRight("HtmlLayoutListManage:All", user)) {
            resultData.put("status", false);
            resultData.put("msg", SystemEnv.getHtmlLabelName(504627, user.getLanguage()));
            return resultData;
        }
        // 创建文件
        resultData = createFile();
        return resultData;
    }

    /**
     * 创建文件
     */
    private Map<String, Object> createFile() {
        Map<String, Object> resultData = new HashMap<>();
        // 需要导出的表单模板id
        String layoutids = Util.null2String(params.get("layoutids"));
        // An absent or empty id list returns an empty map, with no status key, so the caller sees
        // neither success nor failure fields.
        if (Strings.isNullOrEmpty(layoutids)) {
            return resultData;
        }
        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        // 获取分配的云商店id
        String appId = EcodeUtil.getModuleAppId(Util.getIntValue(layoutids), "formDisplayTemplate");

        try {
            //反射加载模板列表业务类
            Class clazz = Class.forName("com.engine.workflow.biz.excelDesign.InitTemplateListBiz");
            //获取构造函数
            Constructor constructor = clazz.getConstructor(User.class);
            //调用构造函数实例化被反射类的对象
            Object instance = constructor.newInstance(user);
            //获取成员方法
            Method excelExport = clazz.getDeclaredMethod("excelExport", String.class);
            //设置是否允许访问，不是修改原来的访问权限修饰词。
            Field fileName = clazz.getDeclaredField("filename");
            fileName.setAccessible(Boolean.TRUE);
            //设置是否允许访问，不是修改原来的访问权限修饰词。
            Field fileSuffix = clazz.getDeclaredField("fileSuffix");
            fileSuffix.setAccessible(Boolean.TRUE);
            //开始调用
            inputStream = (InputStream) excelExport.invoke(instance, layoutids);
            // 获取反射属性值
            String filename = (String) fileName.get(instance);
            String filesuffix = (String) fileSuffix.get(instance);
            if (inputStream == null) {
                new BaseBean().writeLog("云商店导出html模板样式创建文件路径失败，inputStream is null");
                return resultData;
            }
            // 文件保存路径
            String fullFileName = URLEncoder.encode(filename + filesuffix, "UTF-8");
            SystemComInfo syscominfo = new SystemComInfo();
            String floderPath = FileUpload.getCreateDir(syscominfo.getFilesystem()) + "workflow";
            // The resulting layout is <filesystem dir>workflow/<appId>/datas/, and the encoded
            // file name is appended after the directory is created.
            String filePath = floderPath + File.separatorChar + appId + File.separatorChar + "datas" + File.separatorChar;
            if (!Strings.isNullOrEmpty(filePath)) {
                FileManage.createDir(filePath);
            }
            filePath += fullFileName;
            File file = new File(filePath);
            // An existing file is kept and then overwritten by the output stream. If creation
            // fails, the path is logged and an empty map is returned.
            if (!file.exists()) {
                boolean success = file.createNewFile(); // 文件不存在创建文件
                if (!success) {
                    new BaseBean().writeLog("云商店导出html模板样式创建文件路径失败，filePath：" + filePath);
                    return resultData;
                }
            }
            // 写到流中
            outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int len;
            // Copies in chunks of up to 1024 bytes, writing only the len bytes each read filled.
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
            resultData.put("title", filename);
            resultData.put("appId", appId);
            // filePath holds only the workflow folder; the file itself sits at that
            // folder/appId/datas/ under the encoded name.
            resultData.put("filePath", floderPath);
        } catch (Exception e) {
            // Exceptions are only printed. Since results are put only after the copy completes,
            // any failure leaves the map empty.
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure closing one does not skip closing
            // the other.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        return resultData;
    }

}
