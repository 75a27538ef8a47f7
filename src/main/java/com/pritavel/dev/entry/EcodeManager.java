/*
 * Stores key/value settings in the cloudstore_ecode table, addressed by type and datakey, and
 * exposes typed flags built on them. getValue caches each value it finds under prefix + type + ":"
 * + key through CacheUtil. setValueByStatus inserts or updates the row and then writes the same
 * cache entry, so later getValue calls see the change without a query. getValues,
 * getValueByStatus, updateSync and synced go straight to the database. The rest backs up
 * attachment and source contents through DAOs and resolves release paths and routes.
 */
package com.pritavel.dev.entry;

import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.bean.EcodeFile;
import com.pritavel.dev.bean.SourceCode;
import com.pritavel.dev.dao.CodeSegmentDao;
import com.pritavel.dev.dao.CustomReleaseDao;
import com.pritavel.dev.dao.DaoFactory;
import com.pritavel.dev.dao.ResourceDao;
import com.pritavel.dev.dao.SourceCodeDao;
import com.pritavel.dev.service.TableDao;
import com.pritavel.dev.util.CacheUtil;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.EcodeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

import weaver.conn.DBUtil;
import weaver.conn.RecordSet;
import weaver.general.BaseBean;

/**
 * 客户端配置管理
 *
 */
public class EcodeManager {

    /**
     * Cache key prefix; for example, type "system" and key "init" are cached as
     * "ecode:switch:system:init".
     */
    private static final String prefix = "ecode:switch:";

    /**
     * Maps type joined directly to datakey, with no separator, to a Boolean that is true only for
     * "y" in any case. For example, type "system", key "debug" and value "Y" give "systemdebug" =
     * true; later rows overwrite earlier ones that join to the same string.
     */
    public static Map getValues() {
        Map<String, Object> map = new HashMap<>(10);
        RecordSet rs = new RecordSet();
        String sql = "select * from cloudstore_ecode ";
        rs.executeQuery(sql);
        while (rs.next()) {
            String type = rs.getString("type");
            String key = rs.getString("datakey");
            String value = rs.getString("datavalue");
            map.put(type + key, "y".equalsIgnoreCase(value));

        }
        return map;
    }


    /**
     * Returns the raw string values of one type keyed by datakey; the SQL ordering is lost in the
     * HashMap.
     */
    public static Map getValues(String type) {
        Map<String, Object> map = new HashMap<>(10);
        RecordSet rs = new RecordSet();
        String sql = "select * from cloudstore_ecode where type = ? order by datakey";
        rs.executeQuery(sql, type);
        while (rs.next()) {
            String key = rs.getString("datakey");
            String value = rs.getString("datavalue");
            map.put(key, value);
        }
        return map;
    }

    /**
     * 根据类型和键获取值
     */
    public static String getValue(String type, String key) {
        String k = prefix + type + ":" + key;
        Object o = CacheUtil.getCache(k);
        if (o != null) {
            return o.toString();
        }
        RecordSet rs = new RecordSet();
        String sql = "select datavalue from cloudstore_ecode where type = ? and datakey = ?";
        rs.executeQuery(sql, type, key);
        // With no matching row the method returns null and caches nothing, so the next call
        // queries the database again.
        if (rs.next()) {
            String v = rs.getString("datavalue");
            CacheUtil.setCache(k, v);
            return v;
        }
        return null;
    }

    /**
     * Updates every row with this type and datakey if one exists, otherwise inserts one with a
     * fresh dash-free UUID as id. Any exception is rethrown unchanged.
     */
    public static void setValueByStatus(String type, String dataKey, String dataValue, String status) {
        try {
            RecordSet rs = new RecordSet();
            String selectSql = "select id,datavalue from cloudstore_ecode where type = ? and datakey = ?";
            String insertSql = "insert into cloudstore_ecode (id,type,datakey,datavalue,status) values (?,?,?,?,?)";
            String updateSql = "update cloudstore_ecode set datavalue = ?, status = ? where type = ? and datakey = ?";
            String deleteSql = "delete from cloudstore_ecode where type = ? and datakey = ?";

            String uuid = UUID.randomUUID().toString().replaceAll("-", "");
            rs.executeQuery(selectSql, type, dataKey);

            if (rs.next()) {
                rs.executeUpdate(updateSql, dataValue, status, type, dataKey);
            } else {
                rs.executeUpdate(insertSql, uuid, type, dataKey, dataValue, status);
            }
            // The cache is refreshed only after the database write, so getValue returns the new
            // value without reading the table.
            String k = prefix + type + ":" + dataKey;
            CacheUtil.setCache(k, dataValue);

        } catch (Exception e) {
            throw e;
        }
    }


    public static String ecodeStaticCache() {
        return getValue("system", "fixedVersionSwitch");
    }

    public static void setEcodeStaticCache(String s) {
        setValue("system", "fixedVersionSwitch", s);
    }

    /**
     * 只有已启用的才能获取到值
     */
    public static String getValueByStatus(String type, String key) {
        RecordSet rs = new RecordSet();
        String sql = "select datavalue,status from cloudstore_ecode where type = ? and datakey = ?";
        rs.executeQuery(sql, type, key);
        if (rs.next()) {
            String value = rs.getString("datavalue");
            String status = rs.getString("status");
            if ("y".equals(status)) {
                return value;
            }
        }
        return "";
    }


    /**
     * Writes a null status, so the value is visible to getValue but not to getValueByStatus.
     */
    public static void setValue(String type, String dataKey, String dataValue) {
        setValueByStatus(type, dataKey, dataValue, null);
    }

    public static boolean hasInit() {
        String value = getValue("system", "init");
        if ("y".equals(value)) {
            return true;
        }
        return false;
    }

    public static void setInitValue() {
        setValue("system", "init", "y");
    }

    public static void setInitRes() {
        setValue("resource", "init", "y");
    }

    public static boolean hasInitRes() {
        String value = getValue("resource", "init");
        if ("y".equals(value)) {
            return true;
        }
        return false;
    }


    /**
     * 集群环境下，将所有同步节点的值设置为n
     */
    public static void updateSync() {
        try {
            boolean isCluster = EcodeUtil.isCluster();
            if (isCluster) {
                String value = "n";
                String host = EcodeUtil.serverIp();
                RecordSet rs = new RecordSet();
                String selectSql = "select id,datavalue from cloudstore_ecode where type = ?";
                rs.executeQuery(selectSql, "sync");
                StringBuilder sb = new StringBuilder();
                while (rs.next()) {
                    String id = rs.getString("id");
                    sb.append(id).append(",");
                }
                String ids = sb.toString();
                if (StringUtils.isNotBlank(ids)) {
                    List<String> params = new ArrayList<>(2);
                    Object[] objects = DBUtil.transListIn(ids, params);
                    String sql = "update cloudstore_ecode set datavalue = ? where id in (" + objects[0] + ")";
                    rs.executeUpdate(sql, value, params);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets this node's sync row, whose datakey is the server IP, to "y". If no such row exists
     * nothing changes, because no row is inserted.
     */
    public void synced() {
        try {
            String value = "y";
            String host = EcodeUtil.serverIp();
            RecordSet rs = new RecordSet();
            String selectSql = "update cloudstore_ecode set datavalue = ? where type = ? and datakey = ?";
            rs.executeUpdate(selectSql, value, "sync", host);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Takes a snapshot of all attachment contents and hands it to the DAO from DaoFactory; errors
     * are only printed.
     */
    public void attachment2db() {
        try {
            TableDao dao = DaoFactory.getInstance().getDao();
            EcodeFile file = backUpAllAttach();
            dao.updateEcodeFile(file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 备份所有附件
     */
    public EcodeFile backUpAllAttach() {
        // Produces one JSON object mapping each attachment id, as a string, to its content,
        // stamped with this machine's MAC address. The attachment count and elapsed milliseconds
        // are logged.
        long start = System.currentTimeMillis();
        EcodeFile file = new EcodeFile();
        CodeSegmentDao segmentDao = new CodeSegmentDao();
        JSONObject json = new JSONObject();
        Set<Integer> set = segmentDao.attachList();
        for (Iterator<Integer> it = set.iterator(); it.hasNext(); ) {
            Integer id = it.next();
            String content = EcodeUtil.getAttachContent(id);
            json.put(id + "", content);
        }
        file.setDataValue(json.toJSONString());
        String macAddress = EcodeUtil.macAddress();
        file.setMacAddress(macAddress);
        long end = System.currentTimeMillis();
        new BaseBean().writeLog("备份附件数量：" + set.size());
        new BaseBean().writeLog("backUpAllAttach 总耗时：" + (end - start) + " ms");
        return file;
    }


    public static void updateEcodeFile(int attmentId, String content) {
        DaoFactory.getInstance().getDao().updateEcodeFile(attmentId, content);
    }


    public static void backup(int id, String content) {
        SourceCodeDao dao = new SourceCodeDao();
        SourceCode code = new SourceCode();
        code.setId(id);
        code.setContent(content);
        dao.insert(code);
    }

    /**
     * 备份原始代码和编译后代码
     *
     * @param attachId     附件id
     * @param attachCode   原始代码
     * @param compiledId   编译后代码id
     * @param compiledCode 编译后代码
     */
    public static void backup(int attachId, String attachCode, int compiledId, String compiledCode) {
        // Stores the source and compiled versions in one batchInsert call, source first.
        SourceCodeDao dao = new SourceCodeDao();
        List<SourceCode> list = new ArrayList<>(2);
        SourceCode origin = new SourceCode();
        origin.setId(attachId);
        origin.setContent(attachCode);
        list.add(origin);
        SourceCode compiled = new SourceCode();
        compiled.setId(compiledId);
        compiled.setContent(compiledCode);
        list.add(compiled);
        dao.batchInsert(list);
    }

    public static String find(int id) {
        SourceCodeDao dao = new SourceCodeDao();
        return dao.find(id);
    }


    /**
     * A missing debug setting is created as "n" and reported as false. Only an exact "y" enables
     * the flag, and any exception also gives false.
     */
    public static boolean filterConsole() {
        try {
            String value = getValue("system", "debug");
            if (value == null) {
                setValue("system", "debug", "n");
                return false;
            }
            return "y".equals(value);

        } catch (Exception e) {
            e.printStackTrace();
            return false;

        }
    }

    /**
     * True only when readdbfirst equals "y" in any case; a missing value or an exception gives
     * false.
     */
    public static boolean readDbFirst() {
        try {
            String value = getValue("system", "readdbfirst");
            if (!"y".equalsIgnoreCase(value)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static String ecodeVersionFromDb() {
        return getValue("system", "ecodeVersion");
    }

    public static void setEcodeVersionToDb(String version) {
        setValue("system", "ecodeVersion", version);
    }


    /**
     * Same rule as readDbFirst, applied to the dataAuthority setting.
     */
    public static boolean dataAuthorityAlive() {
        try {
            String value = getValue("system", "dataAuthority");
            if (!"y".equalsIgnoreCase(value)) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * First passes resources without attachments to PagingManager.batchUpdateAttach, then
     * batch-inserts the segment list; a failure in the first step skips the second.
     */
    public void resource2db() {
        try {
            ResourceDao dao = new ResourceDao();
            List noAttachList = dao.noAttachList();
            PagingManager manager = new PagingManager();
            manager.batchUpdateAttach(noAttachList);

            List segList = dao.segList();
            dao.batchInsert(segList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据人员ID获取人员手机号
     * @param userId 人员ID
     * @return 手机号
     */
    public static String userMobile(int userId) {
        try {
            RecordSet rs = new RecordSet();
            rs.executeQuery("select mobile from hrmresource where id = ?", userId);
            rs.next();
            return rs.getString("mobile");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only an enabled releasePath is used. A path such as "/opt/release" gets a separator
     * appended, becoming "/opt/release/" on Unix, while a blank value is returned as it is.
     */
    public static String releasePath() {
        String path = EcodeManager.getValueByStatus("system", "releasePath");

        // 判断路径是否规范（是否以分隔符结尾）
        if (StringUtils.isNotBlank(path) && !path.endsWith(File.separator)) {
            path += File.separator;
        }
        return path;
    }

    /**
     * 获取自定义发布路径
     */
    public static String releasePath(String uuid){
        // When no enabled releasePath exists, this falls back to the custom release paths listed
        // for this uuid and joins them with CodeEditUtil.list2string.
        String path = EcodeManager.getValueByStatus("system", "releasePath");
        if(StringUtils.isBlank(path)){
            List<String> paths=new CustomReleaseDao().listByType(uuid);
            return CodeEditUtil.list2string(paths);
        }
        // 判断路径是否规范（是否以分隔符结尾）
        if (StringUtils.isNotBlank(path) && !path.endsWith(File.separator)) {
            path += File.separator;
        }
        return path;
    }

    public static String releaseRoute(String path){
        // A blank path maps to the default route "/cloudstore/release"; any other path is turned
        // into a route by CodeEditUtil.route with an empty second argument.
        if(StringUtils.isBlank(path)){
            return "/cloudstore/release";
        }
        return CodeEditUtil.route(path,"");
    }

}
