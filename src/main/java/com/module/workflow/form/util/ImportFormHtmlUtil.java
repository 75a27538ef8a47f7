/*
 * Imports a form template package. It unzips the uploaded archive, then unzips each nested zip
 * inside it. Every zip found in a nested "datas" folder is saved as an attachment, and the
 * attachment id is passed to the template-list business class's excelImport by reflection. That
 * call's result map is returned. If the package yields no attachment, the request's fileid
 * parameter is used; any exception produces status false.
 */
package com.module.workflow.form.util;

import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.ZipUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import weaver.general.Util;
import weaver.hrm.User;

public class ImportFormHtmlUtil {
    private User user;
    private Map<String, Object> params;
    /**
     * 构造函数私有化
     */
    private ImportFormHtmlUtil() {

    }

    /**
     * 构造方法：传入当前登录用户信息和请求参数
     * @param params
     */
    public ImportFormHtmlUtil(User user, Map<String, Object> params) {
        this.user = user;
        this.params = params;
    }

    /**
     * 导入表单内容
     */
    public Map<String, Object> importForm(String filePath) {
        Map<String, Object> apiDatas = new HashMap<>();
        // The request's fileid is read with -1 as the default, and is replaced below by any
        // attachment created from the package.
        int fileid = Util.getIntValue(Util.null2String(params.get("fileid")), -1);
        try {
            // 解压文件
            String root = ZipUtil.unzip(filePath, EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE);
            File file = new File(root);
            File[] files = file.listFiles();
            for (File f : files) {
                // contains matches ".zip" anywhere in the name, so a name such as "a.zip.bak" is
                // also treated as an archive.
                if (f.getName().contains(".zip")) {
                    // 解压文件
                    String path = ZipUtil.unzip(f.getAbsolutePath(), EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE);
                    // 获取模板文件
                    path += File.separator + "datas";
                    File datasDir = new File(path);
                    File[] datasFiles = datasDir.listFiles();
                    for (File zipFile : datasFiles) {
                        // 只处理zip文件
                        if (zipFile.getName().contains(".zip")) {
                            // 保存为附件并记录附件id
                            int attachmentId = EcodeUtil.newAttachment(zipFile);
                            // Each new attachment overwrites fileid, so with several zips only the
                            // last one listed is imported.
                            fileid = attachmentId;
                        }
                    }
                }
            }

            //反射加载模板列表业务类
            Class clazz = Class.forName("com.engine.workflow.biz.excelDesign.InitTemplateListBiz");
            //获取构造函数
            Constructor constructor = clazz.getConstructor(User.class);
            //调用构造函数实例化被反射类的对象
            Object instance = constructor.newInstance(user);
            //获取成员方法
            Method excelImport = clazz.getDeclaredMethod("excelImport", int.class);
            //开始调用
            Map<String, Object> result = (Map<String, Object>) excelImport.invoke(instance, fileid);
            // The business class's map is copied unchanged, so its own status and message keys
            // reach the caller.
            apiDatas.putAll(result);
        } catch (Exception e) {
            e.printStackTrace();
            apiDatas.put("status", false);
        }
        return apiDatas;
    }
}
