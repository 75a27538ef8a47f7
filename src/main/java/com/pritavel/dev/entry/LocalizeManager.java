/*
 * Builds an offline bundle for a set of app ids. localizePath creates a new folder in the export
 * temp area and copies each app's release folder into it. It then calls generateInit, which writes
 * init.js and init.css into the same folder. isInside limits copies to folders that resolve below
 * the release root. A failure while copying one app, or while writing the init files, is printed
 * and does not stop the rest.
 */
package com.pritavel.dev.entry;

import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.service.impl.CodingService;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 离线
 *
 */
public class LocalizeManager {

    /**
     * <pre>
     *     打包离线包文件夹
     * </pre>
     *
     * @param appIds
     * @return
     */
    public static String localizePath(String appIds) {
        // Stays null when appIds yields no ids, and null is then returned, so callers must handle
        // a null path.
        String targetPath = null;
        List<String> appIdList = CodeEditUtil.string2List(appIds);
        if (appIdList.size() > 0) {
            // 目录
            String rootPath = EcodeUtil.getRootPath();
            String releasePath = rootPath + PathConst.DEFAULT_CATEGORY;
            // 打包目录
            targetPath = rootPath + PathConst.EXPORT_TMPFILE + EcodeUtil.uuid() + File.separator;
            File target = new File(targetPath);
            if (!target.exists()) {
                target.mkdirs();
            }
            // 复制
            for (String appId : appIdList) {
                String pa = releasePath + appId;
                File from = new File(pa);
                try {
                    // Skips ids that do not exist or that resolve outside releasePath, such as one
                    // containing "..".
                    if (from != null && from.exists() && isInside(new File(releasePath), from)) {
                        FileUtils.copy(from, target);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Still runs when some or all copies were skipped, so the init files cover the full id
            // list.
            generateInit(appIdList, targetPath);
        }
        return targetPath;
    }

    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is added before the prefix test, so a sibling such as /rel/apps2 does not
        // pass for base /rel/apps. A file equal to the base also fails, because its path lacks the
        // trailing separator.
        return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * <pre>
     *     init.js 和 init.css
     *     1. EcodeSDK (SDK = 运行时)
     *     2. WeaJS (API = 扩展API)
     *     3. 应用的init.js和init.css
     * </pre>
     *
     * @param appIdList
     * @param path
     */
    private static void generateInit(List<String> appIdList, String path) {
        new CodingService();
        String ecodeSDKContent = CodingService.ecodeSDKContent();
        String weaJsContent = CodingService.weaJsContent();
        CodeFolderDao codeFolderDao = new CodeFolderDao();
        // key = jsList|cssList
        Map<String, Object> map = codeFolderDao.getInitByAppId(appIdList);
        Map<String, String> jsList = (Map<String, String>) map.get("jsList");
        Map<String, String> cssList = (Map<String, String>) map.get("cssList");
        try {
            // init.js holds the SDK, then WeaJS, then each app's script in appIdList order.
            // init.css holds only the app styles. An app with no entry appends an empty line.
            File init = new File(path + "init.js");
            File css = new File(path + "init.css");
            FileUtils.touch(init);
            FileUtils.touch(css);
            StringBuilder jsCode = new StringBuilder();
            jsCode.append(ecodeSDKContent).append("\n").append(weaJsContent).append("\n");
            StringBuilder cssCode = new StringBuilder();
            for (String appId: appIdList) {
                jsCode.append(jsList.get(appId) != null ? jsList.get(appId) : "").append("\n");
                cssCode.append(cssList.get(appId) != null ? cssList.get(appId) : "").append("\n");
            }
            FileUtils.writeStringToFile(init, jsCode.toString(), false);
            FileUtils.writeStringToFile(css, cssCode.toString(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
