package com.pritavel.dev.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.api.hrm.util.ServiceUtil;
import com.pritavel.dev.api.util.HttpManager;
import com.pritavel.dev.bean.AppAuth;
import com.pritavel.dev.bean.OrderedProperties;
import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.constant.ResourceConst;
import com.pritavel.dev.dao.EcodeModuleDao;
import com.pritavel.dev.entry.EcodeManager;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.engine.common.service.impl.HrmCommonServiceImpl;
import com.module.datacenter.app.util.UploadAppUtil;

import ecode.security.rsa.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

import weaver.conn.RecordSet;
import weaver.file.ImageFileManager;
import weaver.general.BaseBean;
import weaver.general.GCONST;
import weaver.general.IOUtils;
import weaver.general.StaticObj;
import weaver.general.Util;
import weaver.hrm.HrmUserVarify;
import weaver.hrm.User;
import weaver.hrm.moduledetach.ManageDetachComInfo;
import weaver.rsa.security.RSA;
import weaver.security.file.FileType;
import weaver.security.util.SecurityMethodUtil;
import weaver.systeminfo.systemright.CheckUserRight;

/**
 * Holds only static members; every method reads its inputs from arguments, the database, the
 * property files or the network, and keeps no per-call state apart from the static fields.
 */
@SuppressWarnings("ALL")
public class EcodeUtil {

    /**
     * Throwing here, and not just keeping the constructor private, also stops instantiation
     * through reflection.
     */
    private EcodeUtil() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Prefix for the web context, prepended by getDownloadPath; it is empty by default, so it must
     * be set before that method is used when the application runs under a context path.
     */
    public static String EC_CONTEXT_PATH = "";

    /**
     * Removing the dashes leaves 32 lowercase hex characters, which is the form that uuidFormat
     * accepts.
     */
    public static String uuid() {
        return UUID.randomUUID().toString().replaceAll("-","");
    }
    /**
     * Derives an int from the hash of a fresh uuid and takes its absolute value; two calls can
     * collide because distinct strings may share a hash.
     */
    public static int unId() {
        return Math.abs(uuid().hashCode());
    }
    /**
     * Ids are kept below ten digits by taking the clock modulo this value.
     */
    private static final long LIMIT = 10000000000L;
    /**
     * Last id returned by getID, read and written only inside that synchronized method.
     */
    private static long last = 0;
    /**
     * Returns the clock in milliseconds modulo LIMIT, but never a value at or below the previous
     * one until the modulo wraps: two calls in the same millisecond, say 1700000000123, yield 123
     * and then 124. Synchronization keeps concurrent callers from reading the same last value.
     */
    public static synchronized long getID() {
        long id = System.currentTimeMillis() % LIMIT;
        if (id <= last) {
            id = (last + 1) % LIMIT;
        }
        last = id;
        return id;
    }

    /**
     * Guarantees a trailing separator so callers can append a relative path directly, e.g. "/app"
     * becomes "/app/" on a system whose separator is "/".
     */
    public static String getRootPath() {
        String rootPath = GCONST.getRootPath();
        if (!rootPath.endsWith(File.separator)) {
            rootPath = rootPath + File.separator;
        }
        return rootPath;
    }

    /**
     * The caller appends the attachment id, so the result is only a complete URL once an id
     * follows "fileid=".
     */
    public static String getDownloadPath() {
        return EC_CONTEXT_PATH + "/weaver/weaver.file.FileDownload?fileid=";
    }

    /**
     * Looks up the hardware address of the interface bound to the local host address, formats it
     * as uppercase hex pairs joined by dashes, and caches it under a key that includes serverIp,
     * so a change of server address misses the cache. Any failure, such as an interface without a
     * hardware address, is logged and gives null.
     */
    public static String macAddress() {
        String key = "ecode:macAddress:" + serverIp();
        try {
            Object obj = CacheUtil.getCache(key);
            if (obj != null) {
                return obj.toString();
            }
            InetAddress ia = InetAddress.getLocalHost();
            byte[] mac = NetworkInterface.getByInetAddress(ia).getHardwareAddress();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < mac.length; i++) {
                if (i != 0) {
                    sb.append("-");
                }
                //将十六进制byte转化为字符串
                String s = Integer.toHexString(mac[i] & 0xff);
                // 0+s is string concatenation, padding a single digit to two: byte 0x0A gives "a",
                // then "0a", later uppercased to "0A".
                sb.append(s.length()==1?0+s:s);
            }
            String macAddress = sb.toString().toUpperCase();
            CacheUtil.setCache(key,macAddress);
            return macAddress;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when the platform's StaticObj reports a clustered deployment.
     */
    public static boolean isCluster() {
        StaticObj staticObj = StaticObj.getInstance();
        return staticObj.isCluster();
    }

    /**
     * Uses the address of the resolved local host unless it is the IPv4 loopback, in which case it
     * falls back to the first IPv4 address on any interface. That list may itself start with the
     * loopback, and when it is empty the loopback is returned; a lookup failure gives null.
     */
    public static String  getLocalAddressOld() {
        try {
            InetAddress ia = InetAddress.getLocalHost();
            String host = ia.getHostAddress();
            if(!"127.0.0.1".equals(host)){
                return host;
            }
            String[]  hosts = getAllLocalHostIP();
            if(hosts != null && hosts.length > 0){
                return hosts[0];
            }
            return host;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 获取本机所有IP
     */
    private static String[] getAllLocalHostIP() {
        // Collects the IPv4 addresses of every interface, loopback included, in enumeration order;
        // an address containing ":" is treated as IPv6 and skipped. A SocketException yields
        // whatever was gathered before it.
        List<String> res = new ArrayList<String>();
        try {
            Enumeration netInterfaces = NetworkInterface.getNetworkInterfaces();
            InetAddress ip = null;
            while (netInterfaces.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface) netInterfaces.nextElement();
                Enumeration nii = ni.getInetAddresses();
                while(nii.hasMoreElements()){
                    ip = (InetAddress) nii.nextElement();
                    if(ip.getHostAddress().indexOf(":") == -1){
                        res.add(ip.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return res.toArray(new String[0]);
    }


    public static String serverIp(){
        String localIp = "127.0.0.1";
        String netIp = null;
        try {
            Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
            InetAddress ip = null;
            boolean finded = false;
            // The outer loop checks the flag because the inner break leaves only the address loop.
            while (netInterfaces.hasMoreElements() && !finded) {
                NetworkInterface ni = netInterfaces.nextElement();
                Enumeration<InetAddress> address = ni.getInetAddresses();
                while (address.hasMoreElements()) {
                    ip = address.nextElement();
                    if (!ip.isSiteLocalAddress() && !ip.isLoopbackAddress() && ip.getHostAddress().indexOf(":") == -1) {
                        netIp = ip.getHostAddress();
                        finded = true;
                        break;
                    } else if (ip.isSiteLocalAddress() && !ip.isLoopbackAddress() && ip.getHostAddress().indexOf(":") == -1) {
                        localIp = ip.getHostAddress();
                    }
                }
            }
            if (finded && StringUtils.isNotBlank(netIp)) {
                return netIp;
            } else {
                return localIp;
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return localIp;
    }

    /**
     * Reads the whole response of a public IP lookup service into one line and parses the text
     * between the first "{" and the first "}" as JSON, returning its "cip" field. Any network or
     * parse error gives null, and the reader is closed in every case.
     */
    public static String publicIp() {
        String ip = "http://pv.sohu.com/cityjson?ie=utf-8";
        String inputLine = "";
        String read = "";
        BufferedReader in = null;
        try {
            URL url = new URL(ip);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            while ((read = in.readLine()) != null) {
                inputLine += read;
            }

            int start = inputLine.indexOf("{");
            int end = inputLine.indexOf("}") + 1;
            String json = inputLine.substring(start, end);
            JSONObject param = JSON.parseObject(json);
            String cip = param.getString("cip");
            return cip;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Resolves the caller's address by priority: the first entry of X-Forwarded-For, then
     * X-Real-IP, then several proxy headers in turn, and finally the socket's remote address. A
     * header counts as missing when it is empty or says "unknown" in any case.
     */
    public static String clientIp(HttpServletRequest request) {
        try {
            String ip = request.getHeader("X-Real-IP");
            // 获取请求主机IP地址,如果通过代理进来，则透过防火墙获取真实IP地址;
            String xff = request.getHeader("X-Forwarded-For");
            if (StringUtils.isNotEmpty(xff) && !"unKnown".equalsIgnoreCase(xff)) {
                // 多次反向代理后会有多个IP值，第一个为真实IP。
                int index = xff.indexOf(",");
                if (index != -1) {
                    return xff.substring(0, index);
                } else {
                    return xff;
                }
            }
            // The variable is reused so the fallback chain below works on X-Real-IP when
            // X-Forwarded-For gave nothing.
            xff = ip;
            if (StringUtils.isNotEmpty(xff) && !"unKnown".equalsIgnoreCase(xff)) {
                return xff;
            }
            if (StringUtils.isBlank(xff) || "unknown".equalsIgnoreCase(xff)) {
                xff = request.getHeader("Proxy-Client-IP");
            }
            if (StringUtils.isBlank(xff) || "unknown".equalsIgnoreCase(xff)) {
                xff = request.getHeader("WL-Proxy-Client-IP");
            }
            if (StringUtils.isBlank(xff) || "unknown".equalsIgnoreCase(xff)) {
                xff = request.getHeader("HTTP_CLIENT_IP");
            }
            if (StringUtils.isBlank(xff) || "unknown".equalsIgnoreCase(xff)) {
                xff = request.getHeader("HTTP_X_FORWARDED_FOR");
            }
            if (StringUtils.isBlank(xff) || "unknown".equalsIgnoreCase(xff)) {
                xff = request.getRemoteAddr();
            }
            return xff;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the "no" field of the version JSON found under the root path, or null when the file is
     * missing or unreadable.
     */
    public static String ecodeVersion() {
        try {
            String path = GCONST.getRootPath() + PathConst.ECODE_VERSION;
            File tmp = new File(path);
            if (!tmp.exists()) {
                return null;
            }
            String content = FileUtils.readFileToString(tmp);
            JSONObject jo = JSON.parseObject(content);
            String version = jo.getString("no");
            return version;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Packs a dotted version into one number, two decimal digits per part: "1.2.3" gives
     * ((1*100)+2)*100+3 = 10203. A part of 100 or more overlaps the next place, and null or a
     * non-numeric part gives 0.
     */
    public static int ecodeVersionNum(String version) {
        int v = 0;
        try {
            int sum = 0;
            String[] vids = version.split("\\.");
            for (int i = 0; i < vids.length; i++) {
                int num = Integer.valueOf(vids[i]);
                sum = sum * 100 + num;
            }
            return sum;
        } catch (Exception e) {
        }
        return v;
    }

    /**
     * Returns the version column of the first license row, or null when the table is empty or the
     * query fails.
     */
    public static String ecologyVersion() {
        try {
            String sql = "select cversion from license";
            RecordSet rs = new RecordSet();
            rs.executeQuery(sql);
            if (!rs.next()) {
                return null;
            }
            return rs.getString("cversion");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The first two entries are filled only when a license row exists, with the company name taken
     * from LicenseUtil and URL-encoded; the query's companyname and license columns are read but
     * not put in the map. The LicenseUtil entries are added even when the query fails.
     */
    public static Map license() {
        Map<String, Object> map = new HashMap<>(2);
        try {
            RecordSet rs = new RecordSet();
            rs.executeQuery("select cversion,companyname,license from license");
            if (rs.next()) {
                String cversion = rs.getString("cversion");
                String companyName = rs.getString("companyname");
                String license = rs.getString("license");
                map.put("ecologyVersion", cversion);
                // requireNonNull makes a null company name throw, which is caught below and leaves
                // companyName out of the map.
                map.put("companyName", URLEncoder.encode(Objects.requireNonNull(LicenseUtil.getCompanyName()), "UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        map.put("cid", LicenseUtil.getCid());
        map.put("license", LicenseUtil.licenseList());
        map.put("currentLicense", LicenseUtil.getLicenseCode());
        return map;
    }

    /**
     * Returns the version column of the first license row, or "" when there is none or the query
     * fails.
     */
    public static String ecologyKb() {
        String kb = "";
        try {
            RecordSet rs = new RecordSet();
            rs.executeQuery("select cversion,companyname,license from license");
            if (rs.next()) {
                String cversion = rs.getString("cversion");
                kb = cversion;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return kb;
    }

    /**
     * Saves text as an attachment named name and returns its id. Blank content, or content equal
     * to a literal backslash sequence such as the two characters "\n", is not stored and gives 0;
     * a save that returns no positive id throws EcodeException.
     */
    public static int newAttachment(String name, String content) throws EcodeException {
        try {
            if (StringUtils.isBlank(content) || "\\n".equals(content) || "\\r".equals(content) || "\\r\\n".equals(content)) {
                return 0;
            }
            // getBytes() uses the platform default charset, so the stored bytes depend on the
            // server's encoding setting.
            byte[] data = content.getBytes();
            ImageFileManager imageFileManager = new ImageFileManager();
            imageFileManager.setImagFileName(name);
            imageFileManager.setData(data);
            int resId = imageFileManager.saveImageFile();
            if (resId <= 0) {
                throw new EcodeException(ExceptionEnum.ATTACHMENT_FAILED);
            }
            return resId;
        }catch (Exception e){
            e.printStackTrace();
            // The exception is logged and rethrown unchanged, so EcodeException reaches the
            // caller.
            throw e;
        }
    }

    /**
     * Saves raw bytes and returns ImageFileManager's id; a blank name or empty data gives 0
     * without saving, and errors are swallowed into 0.
     */
    public static int newAttachment(String name,byte[] data) {
        try {
            if (StringUtils.isBlank(name) || data == null || data.length == 0) {
                return 0;
            }
            ImageFileManager imageFileManager = new ImageFileManager();
            imageFileManager.setImagFileName(name);
            imageFileManager.setData(data);
            int attachmendid = imageFileManager.saveImageFile();
            return attachmendid;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Text files ending in .json, .js or .css go through the String overload, so they get its
     * blank-content check; other files are stored byte for byte. The EcodeException the String
     * overload can throw is caught here too, so this method reports every failure as 0.
     */
    public static int newAttachment(File file) {
        try {
            String name = file.getName();
            if(name.endsWith(".json") || name.endsWith(".js") || name.endsWith(".css")){
                String s = FileUtils.readFileToString(file);
                return EcodeUtil.newAttachment(name,s);
            }

            byte[] data = getBytes(file);
            if (StringUtils.isBlank(name) || data == null || data.length == 0) {
                return 0;
            }
            ImageFileManager imageFileManager = new ImageFileManager();
            imageFileManager.setImagFileName(name);
            imageFileManager.setData(data);
            int attachmendid = imageFileManager.saveImageFile();
            return attachmendid;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Reads a whole file into memory in 1 KB chunks. If the file cannot be opened, the output
     * buffer was never created and null is returned; a read error part way returns the bytes read
     * so far.
     */
    public static byte[] getBytes(File file){
        FileInputStream fis = null;
        ByteArrayOutputStream out = null;
        try{
            fis = new FileInputStream(file);
            out = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int i=0;
            while((i=fis.read(b))!=-1){
                out.write(b, 0, i);
            }
        }catch(FileNotFoundException e){
            e.printStackTrace();
        }catch(IOException e) {
            e.printStackTrace();
        }finally{
            try {
                if(out!=null){
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if(fis!=null){
                    fis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // toByteArray still works after close, since closing a ByteArrayOutputStream does not
        // discard its buffer.
        byte[] s = out == null ? null : out.toByteArray() ;
        return s;
    }

    /**
     * Source text is looked up first in cloudstore_sourcecode by id; rows flagged "y" are
     * DES-decrypted and then URL-decoded as UTF-8, other rows are returned as stored. Only when no
     * row exists is the attachment stream read. Any failure gives "".
     */
    public static String dbFirst(int attachmentId) {
        if (attachmentId <= 0) return "";
        InputStream is = null;
        try {
            RecordSet rs = new RecordSet();
            String sql = "select content,encrypted from cloudstore_sourcecode where id = ?";
            rs.executeQuery(sql, attachmentId);
            if (rs.next()) {
                if ("y".equals(rs.getString("encrypted"))) {
                    String con = DESUtil.getInstance().decrypt(rs.getString("content"));
                    return URLDecoder.decode(con, "UTF-8");
                } else {
                    return rs.getString("content");
                }
            } else {
                is = ImageFileManager.getInputStreamById(attachmentId);
                return inputStream2String(is);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Reverse order of dbFirst: the attachment stream is tried first, and the
     * cloudstore_sourcecode row, decrypted when flagged "y", is used only when no stream is
     * returned. No stream and no row gives "".
     */
    public static String fileFirst(int attachmentId) {
        if (attachmentId <= 0) return "";
        InputStream is = null;
        try {
            is = ImageFileManager.getInputStreamById(attachmentId);
            if (is == null) {
                RecordSet rs = new RecordSet();
                String sql = "select content,encrypted from cloudstore_sourcecode where id = ?";
                rs.executeQuery(sql, attachmentId);
                if (rs.next()) {
                    if ("y".equals(rs.getString("encrypted"))) {
                        String con = DESUtil.getInstance().decrypt(rs.getString("content"));
                        return URLDecoder.decode(con, "UTF-8");
                    } else {
                        return rs.getString("content");
                    }
                }

                return "";
            }

            return inputStream2String(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    public static String getAttachContentFromDb(int attachmentId) {
        return dbFirst(attachmentId);
    }

    public static String getAttachContentFromFile(int attachmentId) {
        return fileFirst(attachmentId);
    }

    /**
     * The switch is read on every call, so changing EcodeManager.readDbFirst() takes effect
     * without restart; a non-positive id returns "" before either path runs.
     */
    public static String getAttachContent(int attachmentId) {
        if (attachmentId <= 0) return "";
        if (EcodeManager.readDbFirst()) {
            return getAttachContentFromDb(attachmentId);
        } else {
            return getAttachContentFromFile(attachmentId);
        }
    }

    /**
     * File name stored for an attachment id, or null for a non-positive id, a missing row or a
     * query error.
     */
    public static String attachName(int id) {
        try {
            if (id <= 0) return null;
            String sql = "select imagefilename from imagefile where imagefileid = ?";
            RecordSet rs = new RecordSet();
            rs.executeQuery(sql, id);
            if (!rs.next()) {
                return null;
            }
            return rs.getString("imagefilename");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the attachment only, with no source-table fallback, decoding it with the default
     * charset.
     */
    public static String attachCode(int id) {
        if (id <= 0) return "";
        InputStream is = null;
        try {
            is = ImageFileManager.getInputStreamById(id);
            return inputStream2String(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Reads one byte at a time until end of stream and decodes with the platform default charset;
     * the stream is closed here, so callers that close it again are closing an already closed
     * stream. Null gives "".
     */
    public static String inputStream2String(InputStream is) {
        try {
            if (is == null) return "";
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int i;
            while ((i = is.read()) != -1) {
                baos.write(i);
            }
            String str = baos.toString();
            return str;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Same as the one-argument form but decodes with the named charset; an unknown charset name
     * raises an exception that is caught, giving "".
     */
    public static String inputStream2String(InputStream is, String encode) {
        try {
            if (is == null) return "";
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int i;
            while ((i = is.read()) != -1) {
                baos.write(i);
            }
            byte[] result = baos.toByteArray();
            String str = new String(result, encode);
            return str;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * Guesses the charset from a byte order mark in the first three bytes: FF FE gives "UTF-16",
     * FE FF gives "Unicode", EF BB BF gives "UTF-8", anything else keeps "gb2312". Those bytes are
     * consumed from the stream, so a caller reading on must allow for them.
     */
    public static String getEncode(int fileId, InputStream is) {
        String code = "gb2312";
        try {
            byte[] head = new byte[3];
            is.read(head);
            if (head[0] == -1 && head[1] == -2)
                code = "UTF-16";
            else if (head[0] == -2 && head[1] == -1)
                code = "Unicode";
            else if (head[0] == -17 && head[1] == -69 && head[2] == -65)
                code = "UTF-8";
        } catch (Exception e) {
            e.printStackTrace();
        }

        return code;
    }

    /**
     * Always includes userId; with an HrmResource row it adds the department, subcompany and user
     * name, URL-encoded as UTF-8, and otherwise tries HrmResourceManager for the name alone. An
     * exception, for example a null column given to the encoder, stops filling the map but still
     * returns what was added.
     */
    public static Map userInfo(int id) {
        Map<String, Object> map = new HashMap<>(10);
        try {
            map.put("userId", String.valueOf(id));
            String sql = "select hr.lastname,hr.sex,hr.birthday,hr.mobile,hr.email,de.departmentname,su.subcompanyname from HrmResource hr left join hrmdepartment de on hr.departmentid = de.id left join hrmsubcompany su on hr.subcompanyid1 = su.id where hr.id = ?";
            RecordSet rs = new RecordSet();
            rs.executeQuery(sql, id);
            if (rs.next()) {
                String name = rs.getString("lastname");
                String mobile = rs.getString("mobile");
                String email = rs.getString("email");
                String departmentName = rs.getString("departmentname");
                String subcompanyName = rs.getString("subcompanyname");

                map.put("department", URLEncoder.encode(departmentName, "UTF-8"));
                map.put("subcompany", URLEncoder.encode(subcompanyName, "UTF-8"));
                map.put("userName", URLEncoder.encode(name, "UTF-8"));
            } else {
                sql = "select lastname from HrmResourceManager where id = ?";
                rs.executeQuery(sql, id);
                if (rs.next()) {
                    String name = rs.getString("lastname");
                    map.put("userName", URLEncoder.encode(name, "UTF-8"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * A blank result from RSA.encrypt is turned into an ENCRYPT_ERROR exception, so callers get
     * either ciphertext or EcodeException.
     */
    public static String rsa(String key) throws EcodeException {
        RSA rsa = new RSA();
        String result = rsa.encrypt(null, key);
        if (StringUtils.isBlank(result)) {
            throw new EcodeException(ExceptionEnum.ENCRYPT_ERROR);
        }
        return result;
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's default-charset bytes; a null
     * argument throws NullPointerException, which is not caught.
     */
    public static String md5(String sourceStr) {
        String result = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(sourceStr.getBytes());
            byte[] b = md.digest();
            int i;
            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                // Bytes are signed, so negative values are shifted into 0..255, and values under
                // 16 get a leading zero: byte -1 becomes 255, written "ff", and byte 5 is written
                // "05".
                i = b[offset];
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            result = buf.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Whole attachment contents as bytes, or null for a non-positive id or any read error; the
     * stream is closed in every case.
     */
    public static byte[] getBytes(int id){
        InputStream is = null;
        try {
            if(id <= 0) return null;
            is = ImageFileManager.getInputStreamById(id);
            byte[] data = IOUtils.toBytes(is);
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Resolves a fixed host name and probes the resulting address with InetAddress.isReachable,
     * waiting up to three seconds; a failed lookup or probe gives false.
     */
    public static boolean networking(){
        int timeOut = 3000;
        try {
            String host = InetAddress.getByName("appmarket-mirror.example").getHostAddress();
            boolean status = InetAddress.getByName(host).isReachable(timeOut);
            return status;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Opens the store URL from cloudStoreUrl with two-second connect and read limits; obtaining
     * the input stream counts as success. HttpURLConnection throws on error statuses when the
     * stream is requested, so those also give false.
     */
    public static boolean accessCloudstore(){
        URL url = null;
        InputStream in = null;
        HttpURLConnection urlCon2g = null;
        try {
            url = new URL(cloudStoreUrl());
            urlCon2g = (HttpURLConnection)url.openConnection();
            urlCon2g.setConnectTimeout(2000);
            urlCon2g.setReadTimeout(2000);
            in = urlCon2g.getInputStream();
            in.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(in != null ){
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 生成n位密码
     */
    public static String generatePassword(int n) {
        // The pool holds 10 digits, 52 letters and 15 symbols, so each draw picks one of 77
        // characters.
        String str = "1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!@#$%^&*-_+,.;=";
        int len 	= str.length();
        char[] p 	= str.toCharArray();
        StringBuilder newpass = null;
        SecureRandom random = new SecureRandom();

        // A non-positive length returns null without generating anything.
        if (n > 0){
            boolean bdone = false;

            // 未同时包含数字、字母、符号时重新生成
            do {
                newpass = new StringBuilder();
                int numbers = 0, letters = 0, spechars = 0, total = 0;

                for (int i = 0; i < n; i++) {
                    int intR = random.nextInt(len);
                    newpass.append(p[intR]);

                    if (('0' <= p[intR]) && (p[intR] <= '9'))
                        numbers++;
                    else if ((('a' <= p[intR]) && (p[intR] <= 'z'))||(('A' <= p[intR]) && (p[intR] <= 'Z')))
                        letters++;
                    else {
                        spechars++;
                        // total rises only alongside spechars, so it adds nothing to the product
                        // check beyond spechars.
                        total++;
                    }
                }

                // A zero product means at least one class is missing, which sets bdone and repeats
                // the loop. Since each of the three classes needs a character, a password can only
                // be accepted when n is 3 or more.
                if (numbers * letters * spechars * total == 0) {
                    bdone = true;
                } else {
                    bdone = false;
                }
            } while (bdone);
            return newpass.toString();
        }

        return null;
    }

    /**
     * Prints the current thread's stack, newest frame first, one "class.method() line" entry per
     * line joined by " <- "; the first entries are getStackTrace and this method.
     */
    public static void printTrack(){
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        StringBuilder sbf = new StringBuilder();
        for (StackTraceElement e : st) {
            if (sbf.length() > 0) {
                sbf.append(" <- ");
                sbf.append(System.getProperty("line.separator"));
            }
            sbf.append(MessageFormat.format("{0}.{1}() {2}", e.getClassName(), e.getMethodName(), e.getLineNumber()));
        }
        System.out.println(sbf.toString());
    }

    /**
     * Treats as blank: null, an empty string, text that is only whitespace, or exactly one of a
     * few literal markers, namely the quoted use strict text followed by a backslash and
     * semicolon, or a two-character backslash sequence such as "\n".
     */
    public static boolean isBlankCode(String str) {
        int strLen;
        if (str == null || (strLen = str.length()) == 0) {
            return true;
        }

        if ("\"use strict\"\\;".equals(str) || "\\n".equals(str) || "\\r".equals(str) || "\\r\\n".equals(str)) {
            return true;
        }

        for (int i = 0; i < strLen; i++) {
            if ((Character.isWhitespace(str.charAt(i)) == false)) {
                return false;
            }
        }

        return true;
    }

    public static boolean isNotBlankCode(String str) {
        return !isBlankCode(str);
    }


    /**
     * The lookup itself is done by EcodeModuleDao.getAppidByRefid.
     */
    public static String getModuleAppId(int id, String demoType) {
        EcodeModuleDao moduleDao = new EcodeModuleDao();
        return moduleDao.getAppidByRefid(id,demoType);
    }

    /**
     * Rewrites a remote response so the caller sees status true in every case, moving the original
     * status into api_status. A parse failure or a missing status field, whose null Boolean fails
     * to unbox, leads to a fixed response with api_status false, code 100 and a failure message.
     */
    public static String parseParams(String datas){
        JSONObject json = null;
        try {
            json = JSONObject.parseObject(datas);
            boolean status = json.getBoolean("status");
            json.put("api_status",status);
            json.put("status",true);
            return json.toJSONString();
        }catch (Exception e){
            e.printStackTrace();
        }
        json = new JSONObject();
        json.put("status",true);
        json.put("api_status",false);
        json.put("msg","在线获取数据失败");
        json.put("code",100);
        return json.toJSONString();
    }

    /**
     * Accepts exactly 32 ASCII letters or digits, the shape produced by uuid(); null throws inside
     * the try and gives false.
     */
    public static boolean uuidFormat(String code){
        try {
            return code.length() == 32 && code.matches("^[a-zA-Z0-9]{0,32}$");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the filetype property as a semicolon list of extensions without dots and checks the
     * suffix case-sensitively: with "js;css", "a.js" passes and "a.JS" does not. A missing
     * property or a null name gives false.
     */
    public static boolean legalFileType(String name){
        String prop = "weaverecode";
        String key = "filetype";
        try {
            BaseBean bb = new BaseBean();
            String types = bb.getPropValue(prop, key);
            String[] typeList = types.split(";");
            for (String s : typeList) {
                String tmp = "." + s;
                if (name.endsWith(tmp)) {
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * For a system admin, an empty admin list grants access and a non-empty one requires either of
     * two front-end rights. For other users, an empty list requires the front-end right; otherwise
     * membership in the list or that right is enough. Null gives false.
     */
    public static boolean checkUser(User user) {
        if (user == null) {
            return false;
        }

        List<Integer> idList = ecodeSysList();

        if (ServiceUtil.isAdmin(String.valueOf(user.getUID()))) {
            if (idList.size() == 0) {
                return true;
            } else {
                CheckUserRight ck = new CheckUserRight();
                boolean hasRight = ck.checkUserRight("CodingOnline:Front-end",user) || ck.checkUserRight("CodingOnlineAdmin:Front-end",user);
                return hasRight;
            }
        } else {
            if (idList.size() == 0) {
                return HrmUserVarify.checkUserRight("CodingOnline:Front-end", user);
            }
            //判断当前用户是否属于E-Cloud管理员列表，或是否有前端访问权限
            return idList.contains(user.getUID()) || HrmUserVarify.checkUserRight("CodingOnline:Front-end", user);
        }
    }


    /**
     * Grants access when the single role id configured under the mdroleid system key in
     * cloudstore_ecode is among the user's comma-separated role ids. A user with no roles, or no
     * configured row, gives false.
     */
    public static boolean checkMdRight(User user) {
        boolean flag = false;

        if (user == null) { return flag; }

        //运营中心权限判断
        BaseBean baseBean = new BaseBean();
        HrmCommonServiceImpl hrmCommonService = new HrmCommonServiceImpl();
        String roleIds = hrmCommonService.getRoleIds(user.getUID());
        if (StringUtils.isBlank(roleIds)) { return false; }
        List<String> roleList = Arrays.asList(roleIds.split(","));
        if (roleList.size() > 0) {
            RecordSet rs = new RecordSet();
            String sql = "select datavalue from cloudstore_ecode where type = 'system' and datakey = 'mdroleid'";
            rs.executeQuery(sql);
            if (rs.next()) {
                String datavalue = rs.getString("datavalue");
                if (roleList.contains(datavalue)) {
                    flag = true;
                    return true;
                }
            }
        }
        return flag;
    }

    /**
     * Either the find or the manage report right is sufficient.
     */
    public static boolean checkReportRight(User user) {
        return user != null && (HrmUserVarify.checkUserRight("CloudStoreAppReport:find", user) || HrmUserVarify.checkUserRight("CloudStoreAppReport:manage", user));
    }

    /**
     * 获取E-Cloud管理员列表
     */
    private static List<Integer> ecodeSysList(){
        RecordSet rs = new RecordSet();
        List<Integer> idList = new ArrayList<>(1);
        String sql = "select id,lastname,status from hrmresource where id in (select resourceid from hrmrolemembers where roleid in (select roleid  from systemrightroles where rightid = 2531)) and status in (0,1,2,3)";
        rs.executeQuery(sql);
        while (rs.next()) {
            idList.add(rs.getInt("id"));
        }
        return idList;
    }


    /**
     * A system admin needs the admin front-end right only when the admin list is not empty; any
     * other user must be in that list.
     */
    public static boolean isAdmin(User user) {
        if (user == null) {
            return false;
        }
        List<Integer> idList = ecodeSysList();
        if (ServiceUtil.isAdmin(String.valueOf(user.getUID()))) {
            if (idList.size() == 0) {
                return true;
            } else {
                CheckUserRight ck = new CheckUserRight();
                boolean hasRight =  ck.checkUserRight("CodingOnlineAdmin:Front-end", user);
                return hasRight;
            }
        } else {
            return idList.contains(user.getUID());
        }
    }


    /**
     * Property value when set, otherwise a built-in base URL; other helpers append their paths to
     * it, so the configured value should not end with a slash.
     */
    public static String cloudStoreUrl(){
        BaseBean bb = new BaseBean();
        String url = bb.getPropValue("weaverecode","cloudstoreurl");
        return StringUtils.isNotBlank(url) ? url : "https://appmarket.example";
    }

    /**
     * Appends the configured demo path, or a default route fragment ending in "?", to the store
     * base URL so the caller can add query parameters.
     */
    public static String cloudDemoUrl(){
        BaseBean bb = new BaseBean();
        String url = bb.getPropValue("weaverecode","clouddemourl");
        if(StringUtils.isBlank(url)) {
            url = "/web#/ecode/detail?";
        }
        return cloudStoreUrl() + url;
    }

    /**
     * Ids are wrapped in commas; opermitForbidden checks containment against this whole string.
     */
    static String opermitForbiddenList = ",eca181b66f894514a8cd1f53d267cae2,";

    /**
     * A comma-wrapped id list with the same format as opermitForbiddenList.
     */
    public static String coverConfig = ",fbeeb6096b92417486314df9fe308263,0b996fefee7240f0a3ce04b7fa918bad,";

    public static boolean opermitForbidden(String appId){
        return opermitForbiddenList.contains(appId);
    }

    /**
     * 获取在线编码人员列表与E-Cloud管理员列表
     */
    public static Map<String, Object> ecodeRoleList(){
        Map<String, Object> res = new HashMap<>();
        List<Integer> codeingList = new ArrayList<>();
        List<Integer> sysList = ecodeSysList();

        String sql = "select id,lastname,status from hrmresource where id in (select resourceid from hrmrolemembers where roleid in (select roleid  from systemrightroles where rightid = 2398)) and status in (0,1,2,3)";
        RecordSet recordSet = new RecordSet();
        recordSet.executeQuery(sql);
        while (recordSet.next()) {
            codeingList.add( recordSet.getInt("id"));
        }
        res.put("coding",codeingList);
        res.put("ecodeSys",sysList);
        return res;
    }


    /**
     * Maps each demo type to the platform right it requires; form mode types are always allowed,
     * and unknown or null types give false. The dataCenterApp branch asks UploadAppUtil and
     * accepts only a "right" value of "1".
     */
    public static boolean checkPerMission(User user, String demoType) {
        boolean flag = false;
        if ("workflowChart".equals(demoType) || "workflowStyle".equals(demoType)) {
            flag = HrmUserVarify.checkUserRight("FormManage:All", user);
        } else if ("docViewTemplate".equals(demoType)) {
            flag = HrmUserVarify.checkUserRight("DocMouldEdit:Edit", user);
        } else if ("portalTheme".equals(demoType) || "loginPortalTheme".equals(demoType)) {
            flag = HrmUserVarify.checkUserRight("SystemTemplate:Edit", user);
        } else if ("dataCenterApp".equals(demoType)) {
            UploadAppUtil u = new UploadAppUtil("", "", user);
            flag =  "1".equals(u.checkEdcAppRight(1,user.getUID(),null,false,0).get("right"));
        } else if ("dataCenterForm".equals(demoType)) {
            flag = HrmUserVarify.checkUserRight("edc:excelSetting",user);
        } else if ("mobileModeApi".equals(demoType) || "mobileModeApp".equals(demoType)) {
            flag = HrmUserVarify.checkUserRight("MobileModeSet:All",user);
        } else if ("mobileModeSkin".equals(demoType)) {
            flag = HrmUserVarify.checkUserRight("MobileModeSet:All",user);
        } else if ("mobileModeFunction".equals(demoType)) {
            flag = HrmUserVarify.checkUserRight("MobileModeSet:All",user);
        } else if ("mobileModeTemplate".equals(demoType)) {
            flag = HrmUserVarify.checkUserRight("MobileModeSet:All",user);
        } else if ("portalElementLib".equals(demoType) || "portalElementStyleLib".equals(demoType) || "loginPortal".equals(demoType)) {
            flag = HrmUserVarify.checkUserRight("homepage:Maint",user);
        } else if("formMode".equals(demoType) || "formModeApp".equals(demoType) || "formModeScene".equals(demoType)){
            flag = true;
        } else if ("formDisplayTemplate".equals(demoType) || "formPrintTemplate".equals(demoType) || "formMobileTemplate".equals(demoType)) {
            flag = HrmUserVarify.checkUserRight("HtmlLayoutListManage:All",user);
        } else if("workflowPath".equals(demoType)){
            flag = HrmUserVarify.checkUserRight("WorkflowManage:All",user);
        }
        return flag;
    }


    /**
     * Peels layers of wrapping: each layer is JSON whose "content" is DES-encrypted, URL-encoded
     * text. The method recurses on the decoded text until parsing or decryption fails, then
     * returns the text of the last layer that could not be unwrapped, so plain input is returned
     * unchanged.
     */
    public static String desCode(String code) {
        try {
            String content = null;
            JSONObject srcJson = JSON.parseObject(code);
            String src = srcJson.getString("content");
            content = DESUtil.getInstance().decrypt(src);
            content = URLDecoder.decode(content,"UTF-8");

            return desCode(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Name, size (as origSize) and type of an attachment; the map stays empty when the row is
     * missing or the query fails.
     */
    public static Map<String, Object> imageFile(int attachId) {
        Map<String, Object> map = new HashMap<>();
        try {
            String sql = "select imagefileid,imagefilename,imagefiletype,fileSize from ImageFile where imagefileid = ? ";
            RecordSet recordSet = new RecordSet();
            recordSet.executeQuery(sql, attachId);
            if (recordSet.next()) {
                String name = recordSet.getString("imagefilename");
                String type = recordSet.getString("imagefiletype");
                String size = recordSet.getString("fileSize");
                map.put("name", name);
                map.put("origSize", size);
                map.put("type", type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Loads log4jinit.properties under WEB-INF and returns one key, null when the key is absent,
     * or "" when the file cannot be read.
     */
    public static String getLog4jProp(String name) {
        Properties prop = new Properties();
        // log4jinit.properties文件的绝对路径
        String rootPath = GCONST.getRootPath() + "WEB-INF" + File.separatorChar + "log4jinit.properties";
        String cloudStore = "";
        try {
            InputStream in = new BufferedInputStream(new FileInputStream(rootPath));
            prop.load(in);
            cloudStore = prop.getProperty(name);

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cloudStore;
    }

    /**
     * When the given value is blank, appends a cloudstore logger with a daily rolling file
     * appender to log4jinit.properties; a non-blank value writes nothing. The file is opened in
     * append mode, so existing entries are kept, and calling it again with a blank value appends
     * the block a second time.
     */
    public static void checkLog4jProp(String cloudStore) {
        FileOutputStream oFile = null;
        OrderedProperties prop = new OrderedProperties();
        String rootPath = GCONST.getRootPath() + "WEB-INF" + File.separatorChar + "log4jinit.properties";
        try {
            if (StringUtils.isBlank(cloudStore)) {
                oFile = new FileOutputStream(rootPath, true);//true表示追加打开
                oFile.write("\r\n".getBytes());
                // log4j
                prop.setProperty("log4j.logger.cloudstore", "INFO,ERROR,cloudstore");
                prop.setProperty("log4j.appender.cloudstore", "org.apache.log4j.DailyRollingFileAppender");
                prop.setProperty("log4j.appender.cloudstore.DatePattern", "'_'yyyyMMdd'.log'");
                prop.setProperty("log4j.appender.cloudstore.File", "@cloudstore/cloudstore.log");
                prop.setProperty("log4j.appender.cloudstore.layout", "org.apache.log4j.PatternLayout");
                prop.setProperty("log4j.appender.cloudstore.layout.ConversionPattern", "%d{yyyy-MM-dd HH:mm:ss,SSS} %-5p [Thread:%t] %m%n");
                prop.setProperty("log4j.additivity.cloudstore", "false");
                oFile.write("\r\n".getBytes());
                prop.store(oFile, "CloudStore log");

                oFile.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Semicolon-separated values of the legalfiles property. When the property is set the list
     * comes from Arrays.asList and is fixed-size, so add or remove throws; when it is blank the
     * empty list returned can be modified.
     */
    public static List<String> legalFiles() {
        List<String> legalFiles = new ArrayList<>();
        try {
            BaseBean bs = new BaseBean();
            String value = bs.getPropValue("weaverecode", "legalfiles");
            if (StringUtils.isNotBlank(value)) {
                String[] values = value.split(";");
                legalFiles = Arrays.asList(values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return legalFiles;
    }

    /**
     * Comma-separated label ids; each entry is trimmed and an unparseable one becomes 0 rather
     * than being skipped, so "12, x" gives [12, 0].
     */
    public static List<Integer> multiLabelIds() {
        List<Integer> labels = new ArrayList<>();
        try {
            BaseBean bs = new BaseBean();
            String value = bs.getPropValue("weaverecode", "multilang_label_ids");
            if (StringUtils.isNotBlank(value)) {
                String[] values = value.split(",");
                for (String s : values) {
                    labels.add(Util.getIntValue(s.trim(), 0));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return labels;
    }

    /**
     * Semicolon list from the imagelist property; like legalFiles, it is fixed-size when set.
     */
    public static List<String> imageList() {
        List<String> imageList = new ArrayList<>();
        try {
            BaseBean bs = new BaseBean();
            String value = bs.getPropValue("weaverecode", "imagelist");
            if (StringUtils.isNotBlank(value)) {
                String[] values = value.split(";");
                imageList = Arrays.asList(values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageList;
    }

    /**
     * Semicolon list from the imageextension property; like legalFiles, it is fixed-size when set.
     */
    public static List<String> imageListExtension() {
        List<String> imageListExtension = new ArrayList<>();
        try {
            BaseBean bs = new BaseBean();
            String value = bs.getPropValue("weaverecode", "imageextension");
            if (StringUtils.isNotBlank(value)) {
                String[] values = value.split(";");
                imageListExtension = Arrays.asList(values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imageListExtension;
    }


    /**
     * True only when an upgrade is available: the local version.json exists, the online version
     * can be fetched, and the local number is lower. compareVersion returns true for an equal or
     * newer local version, so that case gives false, and so does any error.
     */
    public static boolean checkVersion(String basePath){
        boolean flag = false;
        BaseBean bs = new BaseBean();
        try {
            bs.writeLog("校验ecode版本======>");
            File localVersion = new File(basePath + "ecode" + File.separator + "version.json");
            if(!localVersion.exists()){
                return flag;
            }
            String onlineNum = onlineVersion();
            if(StringUtils.isBlank(onlineNum)){
                return false;
            }
            JSONObject jo = new JSONObject();
            String localContent = FileUtils.readFileToString(localVersion);
            jo = JSONObject.parseObject(localContent);
            String localNum = jo.getString("no");
            bs.writeLog("本地ecode版本为："+ localNum);
            boolean state = compareVersion(localNum, onlineNum);
            if(state){
                return false;
            }
            return true;
        }catch (Exception e){
            e.printStackTrace();
        }
        return flag;
    }


    /**
     * Posts {"cloudstore":"ecode"} to the store's version endpoint and reads "no" from the first
     * element of sysInfo. An empty reply, a missing array or an error leaves the result null, and
     * the result is logged either way.
     */
    public static String onlineVersion(){
        String onlineVersion = null;
        BaseBean bs = new BaseBean();
        try {
            Map<String,Object> params = new HashMap<>(5);
            params.put("cloudstore", "ecode");
            String url = cloudStoreUrl() + "/v5/support/ecCoding";
            HttpManager httpManager = new HttpManager();
            String datas = httpManager.postJsonDataSSL(url, JSON.toJSONString(params));
            JSONObject json = new JSONObject();
            if (StringUtils.isNotBlank(datas)) {
                json = JSONObject.parseObject(datas);
                List<JSONObject> contetList = (List<JSONObject>) json.get("sysInfo");
                json = contetList.get(0);
                onlineVersion = (String) json.get("no");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        bs.writeLog("ecode最新版本为：" + onlineVersion);
        return onlineVersion;
    }

    /**
     * Ensures the cloudstore/ecode/setup folder exists under path, deletes any earlier
     * ecology_dev.zip so a stale file cannot remain, then downloads the package and logs the time
     * taken. The result is HttpManager's download flag, or false on an error.
     */
    public static boolean downLoadFile(String path){
        boolean flag = false;
        BaseBean bs = new BaseBean();
        try {
            bs.writeLog("下载最新升级包=====>");
            String target = path  + "cloudstore"+ File.separator +"ecode" +File.separator + "setup" +  File.separator;
            File targetFolder = new File(target);
            if (!targetFolder.exists()) {
                targetFolder.mkdirs();
            }
            String filePath = target + "ecology_dev.zip";
            File temp = new File(filePath);
            if(temp.exists()){
                FileUtils.forceDelete(temp);
            }
            long start = System.currentTimeMillis();
            String url = cloudStoreUrl() + "/files/ecology_dev.zip";
            HttpManager httpManager = new HttpManager();
            flag = httpManager.downloadFile(url, filePath, null, null);
            long end = System.currentTimeMillis();
            bs.writeLog("下载更新包的时间为：" +(end - start) + "ms");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * True when the first version is at least the second. Parts are compared by length and then as
     * text, which orders plain numbers without leading zeros: "1.10" vs "1.9" differs in length at
     * the second part, so diff is 1 and the result is true. With an equal prefix, more parts wins:
     * "1.2" vs "1.2.1" gives 2-3 = -1, false. A null argument or an error gives true.
     */
    public static boolean compareVersion(String version,String ecodeVersion){
        boolean flag = false;
        try {
            if(version == null || ecodeVersion == null){
                return true;
            }
            String[] versionArray1 = version.split("\\.");
            String[] versionArray2 = ecodeVersion.split("\\.");
            int minLength = Math.min(versionArray1.length, versionArray2.length);
            int diff = 0;
            for (int idx = 0; idx < minLength && (diff = versionArray1[idx].length() - versionArray2[idx].length()) == 0&& (diff = versionArray1[idx].compareTo(versionArray2[idx])) == 0; ++idx) {
            }
            diff = diff != 0 ? diff : versionArray1.length - versionArray2.length;
            if(diff >= 0){
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            flag = true;
        }
        return flag;
    }

    /**
     * A blank path is accepted. Otherwise it must pass the platform path check and end in one of
     * the listed image or media extensions.
     */
    public static boolean isValidPath(String path){
        if(StringUtils.isNotBlank(path) && !SecurityMethodUtil.isValidPath(path)){
            return false;
        }
        String[] allowTypes = new String[]{".jpg", ".jpeg", ".gif", ".ico", ".bmp", ".png", ".flv", ".mp3", ".swf", ".mp4", ".wmv"};
        List<String> allowTypeList = Arrays.asList(allowTypes);
        //文件后缀名判别
        if(StringUtils.isNotBlank(path) && !FileType.validateFileExt(path,allowTypeList)){
            return false;
        }
        return true;
    }

    /**
     * Same as isValidPath but the extension list comes from ResourceConst.LEGAL_FILES.
     */
    public static boolean isValidPathV2(String path){
        if(StringUtils.isNotBlank(path) && !SecurityMethodUtil.isValidPath(path)){
            return false;
        }
        //文件后缀名判别
        if(StringUtils.isNotBlank(path) && !FileType.validateFileExt(path, ResourceConst.LEGAL_FILES)){
            return false;
        }
        return true;
    }

    /**
     * 将参数依次放入一个可修改的列表
     */
    public static List<Object> insertList(Object... objects){
        // Passing a null array itself, not a null element, throws NullPointerException in the
        // loop.
        List<Object> list = new ArrayList<>();
        for(Object o : objects){
            list.add(o);
        }
        return list;
    }

    /**
     * When module detachment is on ("1"), the workflow detachment setting is returned instead; a
     * blank result in either case becomes "0".
     */
    public static String getDetachable() {
        String detachable = "0";
        ManageDetachComInfo detachComInfo = new ManageDetachComInfo();
        detachable = detachComInfo.getDetachable();
        if (StringUtils.isNotBlank(detachable) && "1".equals(detachable)) {
            detachable = detachComInfo.getWfdetachable();
        }
        if (StringUtils.isBlank(detachable)) {
            detachable = "0";
        }
        return detachable;
    }

    /**
     * Decodes Base64 and reads the bytes as UTF-8; on any decoding error the input is returned as
     * it was.
     */
    public static String base642code(String s){
        try {
            return new String(Base64.decodeBase64(s), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Builds an AppAuth from a fixed literal and prints 1; its result is not kept.
     */
    public static void main(String[] args) {
        AppAuth appAuth = new AppAuth("a7f36eea03fb5684f28b26c34b80b11a64156ff162e49aa56c3bbf4bfe71acda47ae8705e06a6c927018c7c106f899ff1f8dda3c4fb3b0560a4b5fc8c9c0b0dc2f7a4e1c3a941e41b406111987f634fd80ae03ffabdc5a936185808858ac8deff137fddbc93e4d3b29fd8cdcd5dcbfd56a2a87f7c267776002b163a6871057957162e10705fc83642034169a2681fc6085054ef7be1ba636972863be2b3f4203886acaa43feec3a8465776eec424ce1575c84ff7ff99b9b7062f3f815deed9e3265a18c683d6c474550197200c8fa33be86dcfad2f553b053d2daa4421fa36dd6b4c02ac99a5c79bd5e8f55c809b3f658076f65d60db969a22829f5503af449af940a811870dae9ed42776b201d2fb0286eed8a597360a9b4b904b40549e2c01201000ba582b7beafe0d0dae9f7516cb0ab0959cefcd56a1b6c5ea0ac9127b16");
        System.out.println(1);

    }

}
