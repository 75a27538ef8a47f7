/*
 * Builds and lists the files that load released applications' pre-state code. releaseInit writes
 * the combined init.js/init.css and replaces the per-application files under the init folder. The
 * list methods read the same released applications, ordered by prestateorder, and filter them by
 * which per-application files exist on disk. The user arguments are not read.
 */
package com.pritavel.ecode.cmd;

import com.pritavel.dev.constant.CodeConst;
import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.dao.CodeSegmentDao;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import weaver.conn.RecordSet;
import weaver.hrm.User;

/**
 * init 文件：cloudstore/dev/init.js|init.css 按 prestateorder 加载所有已发布应用的 pre-state 代码，
 * cloudstore/dev/init/ 下为每个已发布应用单独的 appId.js|appId.css
 */
public class ReleaseManager {

    /**
     * 重新生成 init.js 和 init.css
     */
    public static void release(User user) throws Exception {
        // Both extensions are rebuilt in one pass, so the per-application code map is fetched only
        // once.
        releaseInit("js", "css");
    }

    public static void releaseInitJs() throws Exception {
        releaseInit("js");
    }

    public static void releaseInitCss() throws Exception {
        releaseInit("css");
    }

    /**
     * 页面加载的 init.js 和 init.css 地址
     */
    public static List<String> initListForUser(User user, boolean designStatus) {
        // Always the same two fixed URLs, wrapped in an ArrayList so that callers can add to the
        // list.
        return new ArrayList<>(Arrays.asList(CodeConst.INITJS_URL, CodeConst.INITCSS_URL));
    }

    /**
     * 含 pre-state 代码的已发布应用各自的 init 文件地址
     */
    public static Object initListForUser(User user) {
        List<String> list = new ArrayList<>();
        String path = EcodeUtil.getRootPath() + PathConst.NEW_INIT_CATEGORY;
        for (String appId : validAppIdListForUser(user)) {
            for (String extension : Arrays.asList(".js", ".css")) {
                // Only files present on disk are listed, in prestateorder, with each application's
                // .js before its .css.
                if (new File(path + appId + extension).exists()) {
                    list.add(PathConst.NEW_INIT_URL + appId + extension);
                }
            }
        }
        return list;
    }

    /**
     * 含 pre-state 代码的已发布应用（在 init 文件中加载），按 prestateorder
     */
    public static List<String> defaultAppIdListForUser(User user) {
        List<String> list = new ArrayList<>();
        String path = EcodeUtil.getRootPath() + PathConst.NEW_INIT_CATEGORY;
        for (String appId : validAppIdListForUser(user)) {
            if (new File(path + appId + ".js").exists() || new File(path + appId + ".css").exists()) {
                list.add(appId);
            }
        }
        return list;
    }

    /**
     * 所有已发布应用，按 prestateorder
     */
    public static List<String> validAppIdListForUser(User user) {
        List<String> list = new ArrayList<>();
        RecordSet rs = new RecordSet();
        // Released, undeleted folders directly under root are the applications.
        rs.executeQuery("select id from cloudstore_codefolder where deleted = ? and parentid = ? and status = ? order by prestateorder asc",
                0, "root", "released");
        while (rs.next()) {
            list.add(rs.getString("id"));
        }
        return list;
    }

    /**
     * 写入各扩展名的 init 文件（CodeSegmentDao.getInitContent），并重写 cloudstore/dev/init/ 下每个应用的文件（CodeFolderDao.getInitByAppId，只取一次）
     */
    private static void releaseInit(String... extensions) throws Exception {
        String rootPath = EcodeUtil.getRootPath();
        File category = new File(rootPath + PathConst.NEW_INIT_CATEGORY);
        // The folder is listed before any writing, so the new files written for js are not deleted
        // by the later css pass. Deleting files of the current extension removes those of
        // applications no longer released.
        File[] olds = category.listFiles();
        // Passing null is possible because validAppIdListForUser does not read its user.
        Map<String, Object> map = new CodeFolderDao().getInitByAppId(validAppIdListForUser(null));
        for (String extension : extensions) {
            String content = new CodeSegmentDao().getInitContent(extension);
            // "js" goes to INIT_JS; every other extension goes to INIT_CSS.
            FileUtils.writeStringToFile(new File(rootPath + ("js".equals(extension) ? PathConst.INIT_JS : PathConst.INIT_CSS)), content, false);
            if (olds != null) {
                for (File old : olds) {
                    if (old.getName().endsWith("." + extension)) {
                        FileUtils.forceDelete(old);
                    }
                }
            }
            // For extension "css" this reads "cssList", a map from application id to code, written
            // as appId.css.
            Map<String, String> codes = (Map<String, String>) map.get(extension + "List");
            for (Map.Entry<String, String> code : codes.entrySet()) {
                FileUtils.writeStringToFile(new File(category, code.getKey() + "." + extension), code.getValue(), false);
            }
        }
    }
}
