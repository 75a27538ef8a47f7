/* Stand-in for the maker's app market, the remote server at EcodeUtil.cloudStoreUrl() (setting
   weaverecode.cloudstoreurl; the launcher mounts this servlet at /market). It answers the /v5/... calls the
   module makes, from what it was given: it keeps the uploaded packages (fields in <root>/market/market.json,
   bytes in <root>/market/<id>.zip), lists them and serves them signed with its own RSA key pair (made at
   first start, kept in <root>/market/rsa.key), issues a token to any account, records applications for app
   authorization and never grants one (unpaid), keeps usage reports and download records. The module's own
   upgrade package is <root>/market/files/ecology_dev.zip when someone put one there (none by default; without it
   /v5/support/ecCoding answers a plain error text, not JSON). It also stands in for the maker's forum
   (settings weaverecode.forumurl and forumtesturl): /bbs/topic/topicList pages the list "topics" of market.json,
   which this module does not fill; topics are put there by hand before the start. */
package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.engine.edc.util.UUID;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

import weaver.general.GCONST;

public class MarketServlet extends HttpServlet {

    /** Fields the module URL-encodes before encrypting them. */
    private static final Set<String> URL_ENCODED = new HashSet<String>(Arrays.asList("title", "userName", "company",
            "introduction", "description", "readme", "releaseNotes", "logMd", "customLabel", "companyName", "department",
            "subcompany", "mdJson", "ecodeJson", "datas"));
    /** Sent fields that are credentials or paging, not data to keep or filter by. */
    private static final Set<String> NOT_KEPT = new HashSet<String>(Arrays.asList("account", "password", "cs_token",
            "encrypt", "pageNum", "pageSize", "params", "api", "method", "listType", "id", "ids", "uuids", "plugin"));
    /** Sent fields that lists are filtered by. */
    private static final Set<String> FILTERS = new HashSet<String>(Arrays.asList("demotype", "demoType", "caseType",
            "businessType", "folderId", "account", "demoId", "applyType", "applyStatus"));

    private File dir;
    private JSONObject state;
    private PrivateKey privateKey;
    private String publicKey;

    @Override
    public void init() throws ServletException {
        try {
            dir = new File(GCONST.getRootPath(), "market");
            dir.mkdirs();
            File keyFile = new File(dir, "rsa.key");
            if (!keyFile.exists()) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                KeyPair pair = generator.generateKeyPair();
                String text = Base64.encodeBase64String(pair.getPublic().getEncoded()) + "\n"
                        + Base64.encodeBase64String(pair.getPrivate().getEncoded());
                Files.write(keyFile.toPath(), text.getBytes("UTF-8"));
            }
            List<String> lines = Files.readAllLines(keyFile.toPath());
            publicKey = lines.get(0);
            privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64(lines.get(1))));
            File stateFile = new File(dir, "market.json");
            state = stateFile.exists() ? JSON.parseObject(new String(Files.readAllBytes(stateFile.toPath()), "UTF-8")) : new JSONObject();
            for (String list : new String[]{"demos", "applies", "downloads", "reports", "topics"}) {
                if (!state.containsKey(list)) {
                    state.put(list, new JSONArray());
                }
            }
            if (!state.containsKey("tokens")) {
                state.put("tokens", new JSONObject());
            }
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    @Override
    protected synchronized void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
        try {
            if (path.startsWith("/files/")) {
                File file = new File(new File(dir, "files"), new File(path).getName());
                if (!file.isFile()) {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                resp.setContentType("application/zip");
                Files.copy(file.toPath(), resp.getOutputStream());
                return;
            }
            Map<String, byte[]> files = new HashMap<String, byte[]>();
            JSONObject p = params(req, files);
            Object reply = path.startsWith("/v5/ecode/statistics/")
                    ? statistics(path.substring("/v5/ecode/statistics/".length()), p) : answer(path, p, files);
            if (reply == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            Files.write(new File(dir, "market.json").toPath(), state.toJSONString().getBytes("UTF-8"));
            String text = reply instanceof String ? (String) reply : JSON.toJSONString(reply);
            if (path.startsWith("/v5/ecode/statistics/") || path.startsWith("/bbs/")) {
                // the statistics and forum callers URL-decode the reply before parsing it
                text = URLEncoder.encode(text, "UTF-8");
            }
            resp.setContentType(reply instanceof String ? "text/plain;charset=UTF-8" : "application/json;charset=UTF-8");
            resp.getOutputStream().write(text.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private Object answer(String path, JSONObject p, Map<String, byte[]> files) throws Exception {
        JSONArray demos = state.getJSONArray("demos");
        String account = account(p);
        switch (path) {
            case "/":
                return reply(true, "count", demos.size());
            case "/v5/ecode/pickey":
                return reply(true, "publicKey", publicKey);
            case "/v5/ecode/bindToken": {
                if (account == null) {
                    return reply(false, "msg", "account and password required");
                }
                String token = UUID.randomKey();
                state.getJSONObject("tokens").put(token, account);
                return reply(true, "cs_token", token, "account", account);
            }
            case "/v5/ecode/checkToken":
                return account == null ? reply(false, "msg", "invalid token") : reply(true, "account", account);
            case "/v5/ecode/application":
            case "/v5/ecode/applyProject":
            case "/v5/ecode/moduleUpload":
                return keep(p, files, account);
            case "/v5/ecode/accessList": {
                if ("mine".equals(p.getString("listType")) && account == null) {
                    return reply(false, "msg", "invalid token");
                }
                List<JSONObject> list = new ArrayList<JSONObject>();
                String keyword = StringUtils.defaultString(p.getString("keyword"));
                for (JSONObject d : filter(demos, p)) {
                    boolean mine = !"mine".equals(p.getString("listType")) || account.equals(d.getString("account"));
                    boolean titled = StringUtils.contains(d.getString("title"), StringUtils.defaultString(p.getString("title")));
                    if (mine && titled && (StringUtils.contains(d.getString("title"), keyword) || StringUtils.contains(d.getString("description"), keyword))) {
                        list.add(d);
                    }
                }
                return page(list, p, "demoList");
            }
            case "/v5/ecode/checkDemoVersion": {
                JSONObject data = new JSONObject();
                for (String uuid : StringUtils.split(StringUtils.defaultString(p.getString("uuids")), ',')) {
                    JSONObject d = find("folderId", uuid);
                    if (d != null) {
                        data.put(uuid, d);
                    }
                }
                return reply(true, "data", data);
            }
            case "/v5/ecode/import":
                return serve(find("id", p.getString("id")), p, account);
            case "/v5/ecode/importPost":
                return serve(StringUtils.isNotBlank(p.getString("id")) ? find("id", p.getString("id")) : find("folderId", p.getString("appId")), p, account);
            case "/v5/ecode/importNewDemo":
                return serve(find("folderId", p.getString("appid")), p, account);
            case "/v5/ecode/moduleImport": {
                List<JSONObject> found = new ArrayList<JSONObject>();
                JSONArray failed = new JSONArray();
                for (String id : StringUtils.split(StringUtils.defaultString(p.getString("ids")), ',')) {
                    JSONObject d = find("id", id);
                    if (d == null) {
                        failed.add(id);
                    } else {
                        found.add(d);
                    }
                }
                return bundle(found, p, account).fluentPut("failedList", failed);
            }
            case "/v5/ecode/pluginUpdate": {
                // plugin = {appId: installed version}; serve the kept apps that are newer
                List<JSONObject> found = new ArrayList<JSONObject>();
                JSONObject installed = JSON.parseObject(StringUtils.defaultIfEmpty(p.getString("plugin"), "{}"));
                for (String appId : installed.keySet()) {
                    JSONObject d = find("folderId", appId);
                    if (d != null && compare(d.getString("version"), installed.getString(appId)) > 0) {
                        found.add(d);
                    }
                }
                return bundle(found, p, account);
            }
            case "/v5/apply/applyForApp": {
                JSONObject d = find("folderId", p.getString("appId"));
                if (account == null || d == null) {
                    return reply(false, "msg", account == null ? "invalid token" : "no such app in the market");
                }
                JSONArray applies = state.getJSONArray("applies");
                JSONObject a = kept(p).fluentPut("createTime", now());
                a.put("requestId", UUID.randomKey());
                a.put("authOrderNumber", String.format("%06d", applies.size() + 1));
                a.put("demoId", d.getIntValue("id"));
                a.put("demoType", d.getString("demotype"));
                a.put("authAppName", d.getString("title"));
                a.put("applicantId", account);
                a.put("cloudAccount", account);
                a.put("applyStatus", "applying");
                applies.add(a);
                return reply(true).fluentPutAll(a);
            }
            case "/v5/apply/list": {
                if (account == null) {
                    return reply(false, "msg", "invalid token");
                }
                List<JSONObject> list = new ArrayList<JSONObject>();
                String keyword = URLDecoder.decode(StringUtils.defaultString(p.getString("keyword")), "UTF-8");
                for (JSONObject a : filter(state.getJSONArray("applies"), new JSONObject().fluentPut("demoType", p.getString("demoType")))) {
                    if (account.equals(a.getString("cloudAccount")) && StringUtils.contains(a.getString("authAppName"), keyword)) {
                        list.add(a);
                    }
                }
                return page(list, p, "applyList");
            }
            case "/v5/datas/save": {
                JSONObject report = kept(p).fluentPut("createTime", now());
                try {
                    report.put("datas", JSON.parseObject(p.getString("datas")));
                } catch (Exception e) {
                    // kept as sent
                }
                state.getJSONArray("reports").add(report);
                return reply(true);
            }
            case "/bbs/topic/topicList":
                return page(state.getJSONArray("topics").toJavaList(JSONObject.class), p, "list");
            case "/v5/support/ecCoding": {
                JSONArray sysInfo = new JSONArray();
                File zip = new File(dir, "files" + File.separator + "ecology_dev.zip");
                String no = zip.isFile() ? packageVersion(zip) : null;
                if (no == null) {
                    // no system package, so no version to give: an error text, not JSON
                    return "no system package";
                }
                sysInfo.add(new JSONObject().fluentPut("no", no).fluentPut("fileName", zip.getName()));
                return reply(true, "sysInfo", sysInfo);
            }
            default:
                return null;
        }
    }

    /** Keeps an uploaded package: the zip inside the uploaded archive (the rest are its images). */
    private JSONObject keep(JSONObject p, Map<String, byte[]> files, String account) throws Exception {
        String appId = StringUtils.defaultIfEmpty(p.getString("folderId"), p.getString("businessId"));
        byte[] bytes = files.get("file");
        if (account == null || bytes == null || StringUtils.isBlank(appId)) {
            return reply(false, "msg", account == null ? "invalid token" : "package and app id required");
        }
        String fileName = new File(StringUtils.defaultIfEmpty(p.getString("fileName"), appId + ".zip")).getName();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes));
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            if (!entry.isDirectory() && entry.getName().endsWith(".zip")) {
                fileName = new File(entry.getName()).getName();
                bytes = ByteStreams.toByteArray(in);
                break;
            }
        }
        in.close();
        JSONArray demos = state.getJSONArray("demos");
        JSONObject old = find("folderId", appId);
        JSONObject d = kept(p);
        d.put("id", old == null ? demos.size() + 1 : old.getIntValue("id"));
        d.put("folderId", appId);
        d.put("version", old == null ? "1.0" : next(old.getString("version"), p.getString("specifyVersion")));
        d.put("account", account);
        d.put("fileName", fileName);
        d.put("createTime", now());
        Files.write(new File(dir, d.getIntValue("id") + ".zip").toPath(), bytes);
        if (old == null) {
            demos.add(d);
        } else {
            demos.set(demos.indexOf(old), d);
        }
        return reply(true, "id", d.getIntValue("id"), "newVersion", d.getString("version"));
    }

    /** One kept package, signed. */
    private JSONObject serve(JSONObject d, JSONObject p, String account) throws Exception {
        if (d == null) {
            return reply(false, "msg", "no such app in the market");
        }
        String datas = Base64.encodeBase64String(Files.readAllBytes(new File(dir, d.getIntValue("id") + ".zip").toPath()));
        JSONArray labels = new JSONArray();
        String names = StringUtils.defaultString(d.getString("labelIds")) + "," + StringUtils.defaultString(d.getString("customLabel"));
        for (String label : StringUtils.split(names, ',')) {
            labels.add(new JSONObject().fluentPut("typeName", label));
        }
        downloaded(d, p, account);
        return reply(true, "datas", datas, "sign", sign(datas), "fileName", d.getString("fileName"), "demo", d,
                "labelList", labels, "demoType", d.getString("demotype"), "demoName", d.getString("title"));
    }

    /** Several kept packages in one signed zip whose top folder is named like the zip. */
    private JSONObject bundle(List<JSONObject> list, JSONObject p, String account) throws Exception {
        if (list.isEmpty()) {
            return reply(false, "msg", "nothing to download");
        }
        String stem = "market" + System.currentTimeMillis();
        JSONObject titles = new JSONObject();
        JSONObject nameMap = new JSONObject();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        for (JSONObject d : list) {
            String name = d.getString("fileName");
            if (!titles.containsKey(name)) {
                zip.putNextEntry(new ZipEntry(stem + "/" + name));
                zip.write(Files.readAllBytes(new File(dir, d.getIntValue("id") + ".zip").toPath()));
                zip.closeEntry();
                titles.put(name, d.getString("title"));
                nameMap.put(name, new JSONObject().fluentPut("appId", d.getString("folderId")).fluentPut("version", d.getString("version")));
                downloaded(d, p, account);
            }
        }
        zip.close();
        String datas = Base64.encodeBase64String(bytes.toByteArray());
        return reply(true, "datas", datas, "sign", sign(datas), "fileName", stem + ".zip", "titles", titles,
                "nameMap", nameMap, "appIdInfo", nameMap);
    }

    private JSONObject statistics(String name, JSONObject p) {
        JSONArray demos = state.getJSONArray("demos");
        JSONArray downloads = state.getJSONArray("downloads");
        JSONArray applies = state.getJSONArray("applies");
        Set<Object> users = new TreeSet<Object>(state.getJSONObject("tokens").values());
        switch (name) {
            case "user":
                return reply(true, "count", users.size(), "list", users);
            case "countData":
                return reply(true, "userCount", users.size(), "demoCount", demos.size(), "downloadCount", downloads.size(), "applyCount", applies.size());
            case "demo":
            case "demoList":
            case "userAndDemoDetail":
                return page(filter(demos, p), p, "list");
            case "downloads":
            case "downloadsDetail":
                return page(filter(downloads, p), p, "list");
            case "approvalList":
                return page(filter(applies, p), p, "list");
            case "releasedDetail":
                return page(filter(state.getJSONArray("reports"), p), p, "list");
            case "demoListByModule":
                return reply(true, "list", count(filter(demos, p), "demotype", Integer.MAX_VALUE));
            case "logListByModule":
                return reply(true, "list", count(filter(downloads, p), "demotype", Integer.MAX_VALUE));
            case "demoCountByMonth":
                return reply(true, "list", count(filter(demos, p), "createTime", 7));
            case "logCountByMonth":
                return reply(true, "list", count(filter(downloads, p), "createTime", 7));
            case "userAndDemoList":
                return reply(true, "list", count(filter(demos, p), "account", Integer.MAX_VALUE));
            case "demoDownLoadInfo":
                return reply(true, "list", count(filter(downloads, p), "demoId", Integer.MAX_VALUE));
            case "getPreviewImg": {
                JSONObject d = find("id", p.getString("id"));
                return d == null ? reply(false, "msg", "no such app") : reply(true, "previewImg", d.getString("previewImg"));
            }
            case "setCaseType":
            case "setRewards":
            case "setPreviewImg": {
                JSONObject d = find("id", p.getString("id"));
                if (d == null) {
                    return reply(false, "msg", "no such app");
                }
                d.putAll(kept(p));
                return reply(true, "demo", d);
            }
            default:
                return null;
        }
    }

    /** The sent fields, decrypted where the module encrypted them with the market's public key. */
    private JSONObject params(HttpServletRequest req, Map<String, byte[]> files) throws Exception {
        JSONObject p = new JSONObject();
        String type = StringUtils.defaultString(req.getContentType());
        if (type.startsWith("multipart/")) {
            for (Part part : req.getParts()) {
                byte[] bytes = ByteStreams.toByteArray(part.getInputStream());
                if (part.getSubmittedFileName() != null) {
                    files.put(part.getName(), bytes);
                    p.put("fileName", part.getSubmittedFileName());
                } else {
                    p.put(part.getName(), new String(bytes, "UTF-8"));
                }
            }
        } else if ("POST".equals(req.getMethod()) && !type.startsWith("application/x-www-form-urlencoded")) {
            String body = new String(ByteStreams.toByteArray(req.getInputStream()), "UTF-8").trim();
            if (body.startsWith("{")) {
                p.putAll(JSON.parseObject(body));
            }
        }
        for (Map.Entry<String, String[]> e : req.getParameterMap().entrySet()) {
            if (!p.containsKey(e.getKey())) {
                p.put(e.getKey(), e.getValue()[0]);
            }
        }
        for (String key : new ArrayList<String>(p.keySet())) {
            if (p.get(key) instanceof String) {
                String value = decrypt(p.getString(key));
                if (URL_ENCODED.contains(key) && !value.equals(p.getString(key))) {
                    try {
                        value = URLDecoder.decode(value, "UTF-8");
                    } catch (IllegalArgumentException e) {
                        // not URL-encoded after all
                    }
                }
                p.put(key, value);
            }
        }
        return p;
    }

    /** Undoes the module's Base64(RSA(Base64(bytes))); a value that is not such a text is returned as sent. */
    private String decrypt(String value) {
        try {
            byte[] bytes = Base64.decodeBase64(value.replace(' ', '+'));
            if (bytes.length == 0 || bytes.length % 128 != 0) {
                return value;
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < bytes.length; i += 128) {
                out.write(cipher.doFinal(bytes, i, 128));
            }
            return new String(Base64.decodeBase64(out.toByteArray()), "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    private String sign(String datas) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(privateKey);
        signature.update(datas.getBytes("UTF-8"));
        return Base64.encodeBase64String(signature.sign());
    }

    /** The account of the sent token, or the sent account when a password comes with it (any account will do). */
    private String account(JSONObject p) {
        if (StringUtils.isNotBlank(p.getString("cs_token"))) {
            return state.getJSONObject("tokens").getString(p.getString("cs_token"));
        }
        return StringUtils.isBlank(p.getString("password")) ? null : StringUtils.trimToNull(p.getString("account"));
    }

    private void downloaded(JSONObject d, JSONObject p, String account) {
        state.getJSONArray("downloads").add(new JSONObject().fluentPut("demoId", d.getIntValue("id"))
                .fluentPut("folderId", d.getString("folderId")).fluentPut("demotype", d.getString("demotype"))
                .fluentPut("title", d.getString("title")).fluentPut("account", account).fluentPut("cid", p.getString("cid"))
                .fluentPut("createTime", now()));
    }

    private JSONObject find(String key, String value) {
        for (Object o : state.getJSONArray("demos")) {
            if (value != null && value.equals(((JSONObject) o).getString(key))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private static JSONObject kept(JSONObject p) {
        JSONObject copy = new JSONObject();
        for (String key : p.keySet()) {
            if (!NOT_KEPT.contains(key)) {
                copy.put(key, p.get(key));
            }
        }
        return copy;
    }

    /** The kept entries that hold the sent value of each filter field. */
    private static List<JSONObject> filter(JSONArray list, JSONObject p) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (Object o : list) {
            JSONObject e = (JSONObject) o;
            boolean match = true;
            for (String key : FILTERS) {
                String value = p.getString(key);
                match &= StringUtils.isBlank(value) || value.equals(e.getString(key));
            }
            if (match) {
                out.add(e);
            }
        }
        return out;
    }

    private static JSONObject page(List<JSONObject> list, JSONObject p, String key) {
        int size = NumberUtils.toInt(p.getString("pageSize"), 0);
        size = size > 0 ? size : Math.max(1, list.size());
        int from = Math.min(list.size(), (Math.max(1, NumberUtils.toInt(p.getString("pageNum"), 1)) - 1) * size);
        return reply(true, key, new ArrayList<JSONObject>(list.subList(from, Math.min(list.size(), from + size))), "count", list.size());
    }

    private static JSONArray count(List<JSONObject> list, String key, int length) {
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        for (JSONObject e : list) {
            String value = StringUtils.left(StringUtils.defaultString(e.getString(key)), length);
            counts.put(value, counts.containsKey(value) ? counts.get(value) + 1 : 1);
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Integer> c : counts.entrySet()) {
            out.add(new JSONObject().fluentPut(key, c.getKey()).fluentPut("count", c.getValue()));
        }
        return out;
    }

    /** "small" raises the minor number, anything else the major one. */
    private static String next(String version, String specifyVersion) {
        String[] parts = StringUtils.defaultIfEmpty(version, "1.0").split("\\.");
        int major = NumberUtils.toInt(parts[0], 1);
        int minor = parts.length > 1 ? NumberUtils.toInt(parts[1], 0) : 0;
        return "small".equals(specifyVersion) ? major + "." + (minor + 1) : (major + 1) + ".0";
    }

    private static int compare(String a, String b) {
        String[] x = StringUtils.defaultString(a).split("\\.");
        String[] y = StringUtils.defaultString(b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = NumberUtils.toInt(i < x.length ? x[i] : "0") - NumberUtils.toInt(i < y.length ? y[i] : "0");
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    /** "no" of the ecode/version.json inside the upgrade package. */
    private static String packageVersion(File zip) throws Exception {
        ZipFile file = new ZipFile(zip);
        try {
            for (Enumeration<? extends ZipEntry> entries = file.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                if (entry.getName().endsWith("ecode/version.json")) {
                    return JSON.parseObject(new String(ByteStreams.toByteArray(file.getInputStream(entry)), "UTF-8")).getString("no");
                }
            }
            return null;
        } finally {
            file.close();
        }
    }

    private static JSONObject reply(boolean ok, Object... keysAndValues) {
        JSONObject reply = new JSONObject().fluentPut("status", ok).fluentPut("api_status", ok);
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            reply.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return reply;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
