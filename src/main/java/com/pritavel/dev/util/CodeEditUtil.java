/*
 * String, path and file helpers for editing and packaging front-end code modules. Text helpers
 * fill placeholders such as ${appId}, ${appRes}, ${appJson} and ${featuredPortal}, wrap scripts in
 * a function scope, strip console calls and pull module names out of ecodeSDK.imp and ecodeSDK.exp
 * calls. Path helpers map between absolute paths under GCONST.getRootPath() and slash routes, and
 * create or read files after extension and path checks. Comma-joined id strings are converted to
 * and from lists and sets, and codeEncrypt and codeDecrypt walk a folder tree rewriting js and css
 * files in mirrored steps. All members are static, and each method builds its own Matcher from the
 * shared compiled patterns.
 */
package com.pritavel.dev.util;

import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.dao.CodeSegmentDao;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.ExceptionEnum;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

import weaver.file.FileType;
import weaver.general.BaseBean;
import weaver.general.GCONST;
import weaver.general.PinyinUtil;
import weaver.general.Util;
import weaver.security.util.SecurityMethodUtil;

public class CodeEditUtil {

    /**
     * Throwing here keeps the class uninstantiable even through reflection; every member is
     * static.
     */
    private CodeEditUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Paired by index with jsStr: entry i here is the HTML form of jsStr[i], e.g. index 3 maps
     * &lt; to <.
     */
    public static String[] regexStr = {"<br>", "&nbsp;", "&amp;", "&lt;", "&gt;", "&#39;", "&quot;"};

    public static String[] jsStr = {"\n", " ", "&", "<", ">", "'", "\\"};

    private static Pattern exportPattern = Pattern.compile("\\（\\d{4}年\\d{2}月\\d{2}日\\s\\d{2}时\\d{2}分\\d{2}秒导入\\）");

    /**
     * Character class of ASCII and full-width punctuation a name must not contain. Dot, hyphen,
     * underscore, space and parentheses are absent, so a name such as demo-app.v2 passes
     * regulatedName.
     */
    private static  Pattern namePattern = Pattern.compile("[`~!@#$%^&+=|{}':;'\\/\\\\,\"\\[\\]<>/?~！@#￥%……&*——+|{}【】‘；：”“’。，、？]");

    /**
     * Same class as namePattern plus ASCII and full-width parentheses, so demo(1) passes
     * regulatedName but fails regulatedUploadName.
     */
    private static  Pattern uploadNamePattern = Pattern.compile("[`~!@#$%^&+=|{}':;'\\/\\\\,\"\\[\\]<>/?~！@#￥%……&*——+|{}【】()（）‘；：”“’。，、？]");

    /**
     * Anchored at both ends: exactly 13 digits, then 32 ASCII letters or digits, one more
     * character and zip.
     */
    private static Pattern agreePattern = Pattern.compile("^\\d{13}[a-zA-Z0-9]{32}.zip$");

    /**
     * Anchored: 32 ASCII letters or digits followed by .rar or .zip, with nothing before or after.
     */
    private static Pattern uuidPattern = Pattern.compile("^[a-zA-Z0-9]{32}\\.(rar|zip)$");

    private static Pattern annotationPattern = Pattern.compile("/(//.*)|(/\\*[\\s\\S]*?\\*/)/g;");

    /**
     * Matches a console call with its arguments up to the first closing parenthesis plus any
     * semicolons, e.g. all of console.error(e);. Since . does not cross line breaks, a call split
     * over lines is not matched.
     */
    private static Pattern filterConsolePattern = Pattern.compile("console\\.(warn|count|debug|info|error|...)\\((.*?)\\);*");

    /**
     * Covers the CJK Unified Ideographs block from U+4E00 to U+9FA5; punctuation and other scripts
     * fall outside it.
     */
    private static Pattern chinesePattern = Pattern.compile("[\\u4e00-\\u9fa5]");

    private static Pattern extractImagePattern = Pattern.compile("!\\[.*]\\(.+\\)");

    /**
     * Java lookbehind needs a bounded length, hence {0,99999} for the alt text; the match itself
     * is what follows ![alt]( up to a closing parenthesis.
     */
    private static Pattern extractImageUrlPattern = Pattern.compile("(?<=!\\[.{0,99999}]\\()(.+)(?=\\))");

    private static Pattern extractImageUrlPatternv2 = Pattern.compile(".*!\\[.*?\\]\\(.*?\\).*");

    private static Pattern base64Pattern = Pattern.compile("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$");

    /**
     * Requires letters, a dot and letters at the start, with anything after: com.demo passes, com
     * and com1.demo fail.
     */
    private static Pattern packagePattern = Pattern.compile("^([a-zA-Z]+[.][a-zA-Z]+)[.]*.*");

    /**
     * True when at least one character falls in chinesePattern's range; a null str throws inside
     * the try and yields false.
     */
    public static boolean containChinese(String str) {
        try {
            Matcher m = chinesePattern.matcher(str);
            if (!m.find()){
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A name passes when it has none of namePattern's characters, no leading or trailing dot and a
     * letters.letters start. Only the first two segments are checked for letters: com.demo.app1
     * passes, while .com.demo and com.demo. fail.
     */
    public static boolean packageMatch(String str) {
        try {
            if (!regulatedName(str)
                    || str.startsWith(".")
                    || str.endsWith(".")) {
                return false;
            }
            Matcher m = packagePattern.matcher(str);


            if (!m.find()){
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String chinese2pinyin(String name) {
        return name;
    }

    /**
     * Returns the json value stored under name, or name itself when the key is absent or the
     * lookup throws, e.g. on a null json.
     */
    public static String pinyin2chinese(String name, JSONObject json) {
        try {
            if(json.containsKey(name)) {
                name = json.getString(name);
            }
        } catch (Exception e) {

        }
        return name;
    }

    /**
     * Replaces each character whose UTF-8 form takes more than one byte with the first entry from
     * PinyinUtil.getPinyin and keeps single-byte characters. That test catches every non-ASCII
     * character, not only Chinese. On any exception the untouched src is returned.
     */
    public static String filterChinese(String src){
        try {
            StringBuffer sb = new StringBuffer();
            char[] chars = src.toCharArray();
            for(char c : chars){
                if(String.valueOf(c).getBytes(StandardCharsets.UTF_8).length > 1){
                    sb.append(PinyinUtil.getPinyin(String.valueOf(c)).get(0));
                } else {
                    sb.append(c);
                }
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return src;
    }

    /**
     * Deletes each console call matched by filterConsolePattern, rebuilding the Matcher after
     * every removal because the old one still reads the previous string. The loop ends once no
     * match is left; an exception returns the text as it stood when it was thrown.
     */
    public static String filterConsole(String content) {
        try {
            Matcher m = filterConsolePattern.matcher(content);

            //利用find()方法查找字符串中有多少个可以匹配正则表达式的子串

            while (m.find()) {
                //m.start()表示匹配到子串的起始位置
                //m.end()表示匹配到子串的结束位置的下一位
                int start = m.start();
                int end = m.end();
                //将原字符串无用的子串去掉
                String tmp = content.substring(0, start) + content.substring(end);
                content = tmp;
                //去掉子串后重新创建Matcher对象
                m = filterConsolePattern.matcher(content);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Plain substring test, broader than filterConsole: any occurrence of console, even inside a
     * word or a comment, returns true.
     */
    public static boolean containsConsole(String content) {
        if(content.contains("console")) {
            return true;
        }
        return false;
    }

    /**
     * Turns an absolute path under the root path into a slash route: root segments are skipped,
     * the category's remaining segments except its last become /a/b, then name is appended. With
     * root /opt/app/, category /opt/app/cloudstore/dev/old.js and name new.js the result is
     * /cloudstore/dev/new.js. A category outside the root gives null.
     */
    public static String route(String category, String name) {
        String rootPath = GCONST.getRootPath();
        if(category.startsWith(rootPath)) {
            StringBuilder sb = new StringBuilder();
            String regex = "/";
            // The separator is chosen from category and also used to split rootPath; this regex
            // stands for a single backslash.
            if(category.contains("\\")) {
                regex = "\\\\";
            }
            String[] cs = category.split(regex);
            String[] rs = rootPath.split(regex);
            int i = 0;
            if(cs.length > 0 && rs.length > 0) {
                // Advances i past the leading segments shared with the root.
                for (i = 0; i < rs.length; i++) {
                    if(!StringUtils.equals(cs[i], rs[i])) {
                        break;
                    }
                }

                // Stops before the last segment, so category is expected to end in a file name;
                // with a trailing separator the last folder is dropped instead. Blank segments
                // from doubled separators are skipped.
                for (; i < cs.length - 1; i++) {
                    if(StringUtils.isNotBlank(cs[i])) {
                        sb.append("/").append(cs[i]);
                    }
                }
            }
            String catalog = sb.toString();
            // Ensures one slash between the folder part and name; with no folder segments the
            // route is just /name.
            if(!catalog.endsWith("/")) {
                catalog = catalog + "/";
            }
            catalog = catalog + name;
            return catalog;
        }
        return null;
    }

    /**
     * Reverse direction of route: drops the last segment and joins the rest onto the root path
     * with File.separator, leaving a trailing separator. On Unix /cloudstore/dev/new.js gives the
     * root path followed by /cloudstore/dev/.
     */
    public static String getFilePath(String route) {
        if (StringUtils.isBlank(route)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String[] tmp = route.split("/");
        int length = tmp.length;
        for (int i = 0; i < length - 1; i++) {
            sb.append(tmp[i]).append(File.separator);
        }
        String res = GCONST.getRootPath() + sb.toString();
        return res;
    }

    /**
     * Replaces every ${appId} placeholder; a blank appId or content leaves content unchanged.
     */
    public static String replaceAppId(String appId, String content) {

        if(StringUtils.isBlank(appId) || StringUtils.isBlank(content)) {
            return content;
        }
        content = content.replaceAll("\\$\\{appId\\}", appId);
        return content;
    }

    public static String replaceEdesignAppId(String appId, String content) {

        if(StringUtils.isBlank(appId) || StringUtils.isBlank(content)) {
            return content;
        }
        content = content.replaceAll("\\$\\{edesignAppId\\}", appId);
        return content;
    }

    /**
     * Points every ${appRes} at the app's release resources, e.g. rootFolder demo gives the
     * context path plus /cloudstore/release/demo/resources.
     */
    public static String replaceAppRes(String rootFolder, String content) {

        if(StringUtils.isBlank(rootFolder) || StringUtils.isBlank(content)) {
            return content;
        }
        String regex = EcodeUtil.EC_CONTEXT_PATH + "/cloudstore/release/" + rootFolder + "/resources";
        content = content.replaceAll("\\$\\{appRes\\}", regex);
        return content;
    }

    public static String replaceAppJson(String rootFolder, String content) {
        if(StringUtils.isBlank(rootFolder) || StringUtils.isBlank(content)) {
            return content;
        }
        CodeSegmentDao segmentDao = new CodeSegmentDao();
        // config.json wins; config_default.json is used only when config.json is blank. The text
        // goes in literally, and a missing config inserts an empty string.
        Map<String, String> configJson = segmentDao.getConfigJson(rootFolder);
            String s = configJson.get("config.json");
            if (StringUtils.isBlank(s)) {
                s = configJson.get("config_default.json");
            }
        // quoteReplacement stops dollar signs and backslashes in the JSON from being read as group
        // references by replaceAll.
        content = content.replaceAll("\\$\\{appJson\\}", Matcher.quoteReplacement(StringUtils.defaultString(s)));
        return content;
    }

    /**
     * Keeps only 32-character entries, each followed by a comma: a,<32 chars>,b becomes <32
     * chars>,. Null comes back as null, and input with no such entry becomes an empty string.
     */
    public static String regulateIds(String ids) {
        if(ids != null) {
            String[] idList = ids.split(",");
            if(idList != null && idList.length > 0) {
                StringBuilder sb = new StringBuilder();
                for(String s : idList) {
                    if(s.length() == 32) {
                        sb.append(s).append(",");
                    }
                }
                return sb.toString();
            }
        }
        return ids;
    }

    /**
     * Drops "use strict"; and wraps the code in an immediately invoked function, so its top-level
     * var and function declarations stay local to that function.
     */
    public static String writeJS(String content) {
        content = filterUseStrict(content);
        StringBuilder sb = new StringBuilder();
        sb.append("(function() {\n")
        .append(content)
        .append("\n})();");
        return sb.toString();
    }

    /**
     * Only the double-quoted form followed by a semicolon is removed; 'use strict' or a form
     * without the semicolon stays.
     */
    public static String filterUseStrict(String content) {
        try {
            String regex = "\"use strict\"\\;";
            content = content.replaceAll(regex, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Validates, then creates folders and the file if needed and returns it. path is either the
     * full file path, when it already contains name, or the folder to put name in. Exceptions
     * raised inside the try are logged and turn into null.
     */
    public static File createFile(String path, String name) throws Exception {
        try {
            // 文件的安全校验（tmd）
            List<String> allowTypes = EcodeUtil.legalFiles();
            // name's extension must be in EcodeUtil.legalFiles() and path must pass
            // SecurityMethodUtil.isValidPath; otherwise the attempt is logged and an
            // EcodeException is thrown before anything touches the disk.
            if (!FileType.validateFileExt(name, allowTypes)
                    || !SecurityMethodUtil.isValidPath(path)) {
                BaseBean bean = new BaseBean();
                bean.writeLog("Ecode Error! Trying to generate an illegal file");
                bean.writeLog("filename = " + name);
                bean.writeLog("filepath = " + path);
                throw new EcodeException(ExceptionEnum.ILLEGAL_FILE);
            }

            File file = new File(path);
            File code = null;
            // Substring test: path /a/b/x.js with name x.js is used as the file itself, while path
            // /a/b with name x.js makes the folder and the file /a/b/x.js.
            if (path.contains(name)) {
                File par = file.getParentFile();
                if (par.exists()) {
                    par.mkdirs();
                }
                code = new File(path);
            } else {
                if (!file.exists()) {
                    file.mkdirs();
                }
                code = new File(path, name);
            }

            // touch runs only when the file is absent, so an existing file is returned as is.
            if (!code.exists()) {
                FileUtils.touch(code);
            }

            return code;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String fromatContent(String content) {
        return content;
    }

    /**
     * Null for a blank path, a missing path, a directory or a read failure; otherwise the whole
     * file as one string.
     */
    public static String getFile(String filePath) {
        if (StringUtils.isBlank(filePath)) {
            return null;
        }
        File file = new File(filePath);
        if (file == null || !file.exists() || !file.isFile()) {
            return null;
        }
        try {
            return FileUtils.readFileToString(file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps the text before the first ASCII (, or failing that the first full-width （: demo(2)
     * gives demo. A name starting with ( gives an empty string.
     */
    public static String formatFolderName(String name) {
        String regex1 = "\\(";
        String regex2 = "（";
        if (name.contains(regex1)) {
            String[] strings = name.split(regex1);
            if(strings != null && strings.length > 0) {
                return strings[0];
            }
        }
        if (name.contains(regex2)) {
            String[] strings = name.split(regex2);
            if(strings != null && strings.length > 0) {
                return strings[0];
            }
        }
        return name;
    }

    /**
     * Text after the last dot: a.min.js gives js. No dot, or only a trailing one as in a., gives
     * null because split drops trailing empty parts.
     */
    public static String getFileExtension(String name){
        String[] tit = name.split("\\.");
        if (tit.length > 1) {
            return tit[tit.length - 1];
        }
        return null;
    }

    /**
     * Text before the first dot: a.min.js gives a; a name without a dot is returned unchanged.
     */
    public static String getFileName(String name){
        String[] tit = name.split("\\.");
        if (tit.length > 1) {
            name = tit[0];
        }
        return name;
    }

    /**
     * This reads the route's last segment. It
     * returns null unless ".js" or ".css" occurs after its first character.
     */
    public static String getNameFromPath(String route) {
        // Any name with .js after index 0 passes, so app.json is returned too, while .js alone
        // gives null.
        String name = new File(route).getName();
        if (name.indexOf(".js") <= 0 && name.indexOf(".css") <= 0) {
            return null;
        }
        return name;
    }

    /**
     * Puts flowNum right before the first dot: a.js with 2 gives a2.js, a with 2 gives a2. A
     * flowNum of zero or less leaves name alone.
     */
    public static String flowName(String name, int flowNum) {
        if(flowNum <= 0) {
            return name;
        }
        String[] s = name.split("\\.");
        if(s.length > 1) {
            StringBuilder sb = new StringBuilder();
            sb.append(s[0])
            .append(flowNum)
            .append(".")
            .append(s[1]);
            name = sb.toString();
        } else {
            name += flowNum;
        }
        return name;
    }

    /**
     * Collects the argument text of every ecodeSDK.imp call, each wrapped in commas:
     * ecodeSDK.imp(A);ecodeSDK.imp(B) gives ,A,,B,. Every ( inside is skipped and reading stops at
     * the first ), so a call with no closing parenthesis adds nothing.
     */
    public static String impModule(String content) {
        StringBuilder result = new StringBuilder();
        char begin = '(';
        char end = ')';
        int index = -1;
        do {
            StringBuilder sb = new StringBuilder();
            index = content.indexOf("ecodeSDK.imp");
            if (index == -1) {
                break;
            }
            int start = index + "ecodeSDK.imp".length();
            for (int i = start; i < content.length(); i++) {
                char tmp = content.charAt(i);
                if (tmp == begin) {
                    continue;
                } else if (tmp == end) {
                    result.append(",").append(sb.toString()).append(",");
                    // 清空
                    sb.delete(0, sb.length());
                    break;
                }
                sb.append(content.charAt(i));
            }
            // Cutting content past the matched token makes the next indexOf find the following
            // call, so the loop ends after the last one.
            content = content.substring(start, content.length());
        } while (index > -1);
        return result.toString();
    }

    /**
     * Like impModule but for the first ecodeSDK.exp call only and without added commas:
     * ecodeSDK.exp(Mod) gives Mod, no call gives null, and without a closing ) the rest of the
     * content is returned.
     */
    public static String expModule(String content) {
        char begin = '(';
        char end = ')';
        int index = content.indexOf("ecodeSDK.exp");
        if (index == -1) {
            return null;
        }
        int start = index + "ecodeSDK.exp".length();
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < content.length(); i++) {
            char tmp = content.charAt(i);
            if (tmp == begin) {
                continue;
            } else if (tmp == end) {
                break;
            }
            sb.append(content.charAt(i));
        }
        return sb.toString();
    }

    /**
     * True when the name has none of namePattern's forbidden characters.
     */
    public static boolean regulatedName(String name) {
        Matcher m = namePattern.matcher(name);
        if(m.find()) {
            return false;
        }
        return true;
    }

    /**
     * Same as regulatedName, with parentheses also forbidden.
     */
    public static boolean regulatedUploadName(String name) {
        Matcher m = uploadNamePattern.matcher(name);
        if(m.find()) {
            return false;
        }
        return true;
    }

    /**
     * Splits on commas, drops blank entries and sorts the rest; entries are not trimmed, so b, a
     * gives " a" then "b" with the space kept. A null ids is caught and gives an empty list.
     */
    public static List<String> string2List(String ids) {
        List<String> datas = new ArrayList<>();
        try {
            String[] idList = ids.split(",");
            for(String s : idList) {
                if(StringUtils.isNotBlank(s.trim())) {
                    datas.add(s);
                }
            }
            Collections.sort(datas);
        } catch (Exception e) {

        }
        return datas;
    }

    /**
     * Same filtering as string2List into a HashSet, so duplicates collapse and order is not kept.
     */
    public static Set<String> string2Set(String ids) {
        Set<String> datas = new HashSet<>();
        try {
            String[] idList = ids.split(",");
            for(String s : idList) {
                if(StringUtils.isNotBlank(s.trim())) {
                    datas.add(s);
                }
            }
        } catch (Exception e) {

        }
        return datas;
    }

    /**
     * Non-blank entries are converted with Util.getIntValue; a null ids leaves the list empty.
     */
    public static List<Integer> integers2List(String ids) {
        List<Integer> datas = new ArrayList<>();
        try {
            String[] idList = ids.split(",");
            for(String s : idList) {
                if(StringUtils.isNotBlank(s.trim())) {
                    datas.add(Util.getIntValue(s));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return datas;
    }

    /**
     * Wraps each value in commas: [1, 2] gives ,1,2, and an empty list gives a single comma.
     */
    public static String integers2String(List<Integer> datas) {
        StringBuilder sb = new StringBuilder();
        try {
            for(Object obj : datas) {
                sb.append(",").append(obj);
            }
            sb.append(",");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Sorts the caller's list in place before joining and skips blank entries: [b, "", a] gives
     * ,a,b,. If sorting fails, e.g. on an unmodifiable list, the error is logged and an empty
     * string returned.
     */
    public static String list2string(List<String> list) {
        StringBuilder sb = new StringBuilder();
        try {
            Collections.sort(list);
            for(String s : list) {
                if(StringUtils.isNotBlank(s)) {
                    sb.append(",").append(s);
                }
            }
            sb.append(",");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Unlike list2string there is no trailing comma, no sorting and no blank check: {a, b} gives
     * ,a,b in set iteration order.
     */
    public static String set2string(Set<String> list) {
        StringBuilder sb = new StringBuilder();
        try {
            for(String obj : list) {
                sb.append(",").append(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Reads the comma-separated initial_hosts value from the weaver properties and keeps the part
     * before the first colon of each entry, so host1:5701,host2 gives host1 and host2. An
     * exception ends the walk and returns the hosts gathered so far.
     */
    public static List<String> hosts() {
        List<String> list = new ArrayList<>();
        BaseBean bean = new BaseBean();
        try {
            String data = bean.getPropValue("weaver", "initial_hosts");
            String[] hs = data.split(",");
            if(hs != null && hs.length > 0) {
                for(String s : hs) {
                    if(s.contains(":")) {
                        String[] tmp = s.split(":");
                        s = tmp[0];
                    }
                    list.add(s);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public static String exportRegex(String name) {
        return name;
    }

    /**
     * The pattern is anchored, so find here means the whole name matches.
     */
    public static boolean agreedName(String name) {
        Matcher matcher = agreePattern.matcher(name);
        if (matcher.find()) {
            return true;
        }
        return false;
    }

    public static boolean uuidCheck(String name) {
        Matcher matcher = uuidPattern.matcher(name);
        if (matcher.find()) {
            return true;
        }
        return false;
    }

    /**
     * Marks a resource name with a ${ prefix that importResName removes and isResName detects;
     * blank names come back unchanged.
     */
    public static String exportResName(String name) {
        if(StringUtils.isBlank(name)) {
            return name;
        }
        name = "${" + name;
        return name;
    }

    /**
     * Jar counterpart of exportResName using &{; importJarName and isJarName read it back.
     */
    public static String exportJarName(String name) {
        if(StringUtils.isBlank(name)) {
            return name;
        }
        name = "&{" + name;
        return name;
    }

    /**
     * Drops the first two characters without checking them, so it expects the ${ prefix; a name
     * shorter than two characters throws.
     */
    public static String importResName(String name) {

        name = name.substring(2, name.length());
        return name;
    }

    public static String importJarName(String name) {
        name = name.substring(2, name.length());
        return name;
    }

    public static boolean isResName(String name) {
        return name.startsWith("${");
    }

    public static boolean isJarName(String name) {
        return name.startsWith("&{");
    }

    /**
     * Appends s2 to s1 inside a block comment labelled 路径, each on its own line; null inputs count
     * as empty strings.
     */
    public static String appendAnnotation(String s1, String s2) {
        try {
            if (s1 == null) {
                s1 = "";
            }
            if (s2 == null) {
                s2 = "";
            }
            StringBuilder sb = new StringBuilder();
            sb.append(s1)
                    .append("\n")
                    .append("/* \n")
                    .append("路径：\n")
                    .append(s2)
                    .append("\n")
                    .append("*/");
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s1;
    }

    /**
     * Returns at most one entry, the first image target found: ![x](pic.png) gives pic.png. A null
     * markdown is caught and gives an empty list.
     */
    public static List<String> extractImage(String markdown){
        List<String> imageList = new ArrayList<>();
        try {
            Matcher m = extractImageUrlPattern.matcher(markdown);

            if (m.find()) {
                int start = m.start();
                int end = m.end();
                String tmp = markdown.substring(start, end);
                markdown.substring(end, markdown.length() - 1);
                imageList.add(tmp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageList;
    }

    /**
     * Replaces every ${featuredPortal} placeholder with replaceId; blank input leaves content
     * unchanged and errors are ignored.
     */
    public static String replaceAllPortal(String replaceId, String content) {
        if(StringUtils.isBlank(replaceId) || StringUtils.isBlank(content)) {
            return content;
        }
        try {
            content = content.replaceAll("\\$\\{featuredPortal\\}", replaceId);
        } catch (Exception e) {

        }
        return content;
    }

    // 全部替换
    public static String replaceAllUuid(String replaceId, String content) {
        if(StringUtils.isBlank(replaceId) || StringUtils.isBlank(content)) {
            return content;
        }
        try {
            // Reverse of replaceAllPortal: each match of replaceId, read as a regex, becomes the
            // literal ${featuredPortal}, since the escaped dollar sign and braces in the
            // replacement are written out as is.
            content = content.replaceAll(replaceId, "\\$\\{featuredPortal\\}");
        } catch (Exception e) {

        }
        return content;
    }

    /**
     * Walks the folder tree and rewrites each non-blank js or css file in place as Base64 of its
     * UTF-8 text, then DES-encrypted through DESUtil. codeDecrypt undoes the same steps in reverse
     * order, so the two must stay mirrored. A path that is not a folder, or any failure, ends the
     * walk with a logged stack trace.
     */
    public static void codeEncrypt(String path) {
        try {
            List<String> exList = new ArrayList<>(Arrays.asList("js", "css"));
            File srcFile = new File(path);

            File[] files = srcFile.listFiles();
            for (File temp : files) {
                if(temp.isFile()){
                    String tempName = temp.getName();
                    String[] segments = tempName.split("[.]");
                    // The extension is the part after the first dot, so a.js and a.js.map qualify
                    // but a.min.js does not.
                    String extension = segments.length > 1 ? segments[1] : "";
                    if(exList.contains(extension)){
                        String content = FileUtils.readFileToString(temp);
                        if(StringUtils.isNotBlank(content)) {
                            content = new String (Base64.encodeBase64String(content.getBytes(StandardCharsets.UTF_8)));
                            new BaseBean().writeLog("base64加密：" + content);
                            content = DESUtil.getInstance().encrypt(content);
                            new BaseBean().writeLog("des加密：" + content);
                            FileUtils.writeStringToFile(temp,content,false);
                        }
                    }
                }else if(temp.isDirectory()){
                    codeEncrypt(temp.getAbsolutePath());
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void codeDecrypt(String path) {
        try {
            List<String> exList = new ArrayList<>(Arrays.asList("js", "css"));
            File srcFile = new File(path);

            File[] files = srcFile.listFiles();
            for (File temp : files) {
                if(temp.isFile()){
                    String tempNmae = temp.getName();
                    String[] segments = tempNmae.split("[.]");
                    String extension = segments.length > 1 ? segments[1] : "";
                    if(exList.contains(extension)){
                        String content = FileUtils.readFileToString(temp);
                        if(StringUtils.isNotBlank(content)) {
                            // DES first, then Base64 decoding into UTF-8 text, the reverse of
                            // codeEncrypt's order.
                            content = DESUtil.getInstance().decrypt(content);
                            content = new String(Base64.decodeBase64(content.getBytes(StandardCharsets.UTF_8)),"UTF-8");
                            FileUtils.writeStringToFile(temp,content,false);
                        }
                    }
                }else if(temp.isDirectory()){
                    codeDecrypt(temp.getAbsolutePath());
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


}
