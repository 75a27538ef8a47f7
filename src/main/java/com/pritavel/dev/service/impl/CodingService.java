/*
 * Prepares and maintains the ecode development environment at startup. It creates the working
 * directory and empty init files, keeps config.js in step with ecode.js, stores config.js and
 * other system scripts as attachments recorded in the database, and seeds folder, license and
 * module reference data. init is the main entry and runs the one-time steps in a fixed order, each
 * guarded by a flag stored through EcodeManager so later startups skip work already done. The file
 * readers return null for a missing file, which callers treat like blank content. Most methods log
 * and swallow failures, while autoMergeConfig, autoRecoverConfig, reInitSystem and
 * initSystemFolder pass them on so their callers stop.
 */
package com.pritavel.dev.service.impl;

import com.pritavel.dev.bean.CodeSegment;
import com.pritavel.dev.bean.FolderType;
import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.dao.CodeEditDao;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.dao.CodeSegmentDao;
import com.pritavel.dev.dao.FolderTypeDao;
import com.pritavel.dev.dao.ResourceDao;
import com.pritavel.dev.dao.SourceCodeDao;
import com.pritavel.dev.entry.EcodeManager;
import com.pritavel.dev.entry.PagingManager;
import com.pritavel.dev.util.DateUtil;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.FileUtils;
import com.pritavel.dev.util.LicenseUtil;
import com.pritavel.ecode.cmd.EcodeInit;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import weaver.conn.RecordSet;
import weaver.conn.RecordSetTrans;
import weaver.general.BaseBean;

/**
 * Holds no fields; each method creates its own DAOs and record sets, so all shared state lives in
 * files under the root path, in the database and in EcodeManager values.
 */
public class CodingService {

    /**
     * 1、初始化文件夹目录 <br/>
     * 2、检查文件夹/文件是否存在，如果不存在创建文件夹 <br/>
     * 3、自动合并配置内容 <br/>
     */
    public void init() {
        CodeFolderDao folderDao = new CodeFolderDao();
        try {
            /* 判断是否初始化过 */
            Map map = EcodeManager.getValues();
            // A missing systeminit entry counts as not initialised, so the full setup runs on a
            // fresh install.
            boolean init = false;
            if (map.containsKey("systeminit")) {
                init = (boolean)map.get("systeminit");
            }
            if (!init) {
                // 生成根目录
                initDev();
                // A non-blank id means the system configuration folder already exists in the
                // database, so only the system file rows are reset and config.js is regenerated;
                // otherwise the folder is created from scratch.
                String id = folderDao.getSysConfig();
                if (StringUtils.isNotBlank(id)) {
                    reInitSystem(id);
                } else {
                    // Order matters here: configBak copies the current config.js to the backup,
                    // initSystemFolder then stores that same current content as the config.js
                    // attachment, and only afterwards does autoMergeConfig overwrite config.js
                    // with ecode.js, so the earlier configuration survives both in the backup and
                    // in the database.
                    configBak();
                    initSystemFolder();
                    autoMergeConfig();
                }
                // Runs on both branches; after reInitSystem has deleted the system file rows, this
                // registers ecode.js, weaJs.js, ecodeSDK.js and devConfig.js again with their
                // current content and modification times.
                initSystemFile();
                // Reached only when every step above succeeds; an exception from any of them, such
                // as the RuntimeException from initSystemFolder, skips this line so the whole
                // setup is tried again on the next call.
                EcodeManager.setInitValue();
            }
            // A separate one-time flag, so the attachment backup also runs once on systems
            // initialised earlier; the flag is written only after the backup returns.
            String value = EcodeManager.getValue("newBackup", "init");
            if (!"y".equals(value)) {
                SourceCodeDao dao = new SourceCodeDao();
                dao.backUpAllAttachNew();
                EcodeManager.setValue("newBackup", "init", "y");
            }
            // Runs on every call, unlike the flagged steps; initModuleData after it checks its own
            // flag and returns early once done.
            new EcodeInit().init();
            // init module data
            initModuleData();
        } catch (Exception e) {
            // Failures are logged and not rethrown, so a caller of init cannot tell whether setup
            // completed.
            new BaseBean().writeLog("ecode init error");
            e.printStackTrace();
        }
    }

    /**
     * 生成根目录和js文件
     */
    public void initDev() {
        // The directory is created with mkdirs, so missing parent directories are made too; the
        // init JS and CSS files are created only when absent, so existing content is left in
        // place.
        String rootPath = EcodeUtil.getRootPath();
        try {
            File cloudstoreDev = new File(rootPath + PathConst.CLOUDSTORE_DEV);
            if (!cloudstoreDev.exists()) {
                cloudstoreDev.mkdirs();
            }
            String initJsPath = rootPath + PathConst.INIT_JS;
            String initCssPath = rootPath + PathConst.INIT_CSS;
            File js = new File(initJsPath);
            File css = new File(initCssPath);
            if (!js.exists()) {
                FileUtils.touch(js);
            }
            if (!css.exists()) {
                FileUtils.touch(css);
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so init goes on to read the system configuration
            // even if these files could not be made.
            new BaseBean().writeLog("ecode initDev error");
            e.printStackTrace();
        }
    }

    /**
     * 用系统配置中保存的内容恢复config.js
     */
    public void autoRecoverConfig() throws Exception {
        try {
            String rootPath = EcodeUtil.getRootPath();
            String configPath = rootPath + PathConst.CONFIG_JS;
            File configFile = new File(configPath);
            // Creating the file first gives the write below a target even on a fresh install.
            if (!configFile.exists()) {
                FileUtils.touch(configFile);
            }
            // 获取配置内容，将数据写入到config中
            String content = getConfigContent();
            StringBuilder data = new StringBuilder();
            if (StringUtils.isBlank(content)) {
                content = "";
            }
            data.append(content);
            FileUtils.writeStringToFile(configFile, data.toString(), false);
        } catch (Exception e) {
            new BaseBean().writeLog("ecode autoRecoverConfig error");
            // Rethrown after logging so the caller knows config.js was not restored.
            throw e;
        }
    }

    /**
     * 自动合并config内容并写入config.js文件
     */
    public void autoMergeConfig() throws Exception {
        try {
            // 文件合并
            String rootPath = EcodeUtil.getRootPath();
            String configPath = rootPath + PathConst.CONFIG_JS;
            File configFile = new File(configPath);
            if (!configFile.exists()) {
                FileUtils.touch(configFile);
            }
            // 拼接ecode.js内容
            StringBuilder data = new StringBuilder();
            // config.js becomes exactly the ecode.js text followed by one newline, so an ecode.js
            // holding a yields a followed by a newline; if ecode.js is missing or blank the file
            // holds just a single newline.
            String ecodeContent = ecodeContent();
            if (StringUtils.isBlank(ecodeContent)) {
                ecodeContent = "";
            }
            data.append(ecodeContent).append("\n");
            // 写入config.js文件系统
            FileUtils.writeStringToFile(configFile, data.toString(), false);
        } catch (Exception e) {
            new BaseBean().writeLog("ecode autoMergeConfig error");
            // Rethrown so init and reInitSystem abort; in init that leaves the systeminit flag
            // unset.
            throw e;
        }
    }

    /**
     * 初始化系统文件夹 和 系统配置文件
     */
    public void initSystemFolder() {
        CodeEditDao editDao = new CodeEditDao();
        CodeSegmentDao segmentDao = new CodeSegmentDao();
        try {
            // Creates the system configuration folder and returns its id, which both the code
            // segment and the folder attribute below refer to.
            String folderId =
                editDao.insertSysConfigFolder("~`~`7 系统配置`~`8 system configuration`~`9 系統配置`~`~");
            /* 2、创建系统配置文件，存入附件 */
            String name = "config.js";
            // Reads config.js as it is on disk now, before autoMergeConfig replaces it; this is
            // null if the file is missing.
            String originContent = spaConfigContent();
            int attachId = EcodeUtil.newAttachment(name, originContent);
            int type = 1;
            /* 3、存入数据库 */
            CodeSegment code = new CodeSegment();
            code.setId(null);
            code.setFolderId(folderId);
            code.setName(name);
            code.setAttachmentId(attachId);
            // The same attachment serves as both source and compiled copy, so getConfigContent,
            // which reads the compiled id, gets back exactly this text.
            code.setCompiledId(attachId);
            code.setCreater(1);
            code.setType(type);
            code.setViewAttr(2);
            code.setState(null);
            editDao.importCode(code);
            // 设置文件夹属性为系统配置
            segmentDao.setAttribute(folderId);
        } catch (Exception e) {
            new BaseBean().writeLog("ecode initSystemFolder error");
            e.printStackTrace();
            // Wrapped in a RuntimeException so the failure reaches init and stops it before
            // autoMergeConfig overwrites config.js and before the init flag is set.
            throw new RuntimeException(e);
        }
    }

    /**
     * 初始化系统文件
     */
    public void initSystemFile() {
        CodeEditDao editDao = new CodeEditDao();
        try {
            String rootPath = EcodeUtil.getRootPath();
            // Each lookup gives a blank id when no system file row exists for that name; only then
            // is the file on disk read, stored as a new attachment and registered with its
            // modification date and time.
            String ecodeId = editDao.getSystemId("ecode.js");
            String weaId = editDao.getSystemId("weaJs.js");
            String ecodeSDKId = editDao.getSystemId("ecodeSDK.js");
            String devConfigId = editDao.getSystemId("devConfig.js");
            if (StringUtils.isBlank(ecodeId)) {
                File file = new File(rootPath + PathConst.ECODE_JS);
                // A file missing from disk is skipped and no row is written for it.
                if (file.exists()) {
                    String ecodeContent = FileUtils.readFileToString(file);
                    // The recorded date and time for ecode.js are what updateConfig later compares
                    // against to detect changes.
                    String modDate = DateUtil.getModDate(file);
                    String modTime = DateUtil.getModTime(file);
                    int attachId = EcodeUtil.newAttachment("ecode.js", ecodeContent);
                    editDao.insertSystemFile("ecode.js", "js", attachId, modDate, modTime);
                }
            }
            if (StringUtils.isBlank(weaId)) {
                File file = new File(rootPath + PathConst.WEAJS_JS);
                if (file.exists()) {
                    String weaContent = FileUtils.readFileToString(file);
                    String modDate = DateUtil.getModDate(file);
                    String modTime = DateUtil.getModTime(file);
                    int attachId = EcodeUtil.newAttachment("weaJs.js", weaContent);
                    editDao.insertSystemFile("weaJs.js", "js", attachId, modDate, modTime);
                }
            }
            if (StringUtils.isBlank(ecodeSDKId)) {
                File file = new File(rootPath + PathConst.DEV_ECODESDK_JS);
                if (file.exists()) {
                    String weaContent = FileUtils.readFileToString(file);
                    String modDate = DateUtil.getModDate(file);
                    String modTime = DateUtil.getModTime(file);
                    int attachId = EcodeUtil.newAttachment("ecodeSDK.js", weaContent);
                    editDao.insertSystemFile("ecodeSDK.js", "js", attachId, modDate, modTime);
                }
            }
            if (StringUtils.isBlank(devConfigId)) {
                File file = new File(rootPath + PathConst.DEV_CONFIG_JS);
                if (file.exists()) {
                    String weaContent = FileUtils.readFileToString(file);
                    String modDate = DateUtil.getModDate(file);
                    String modTime = DateUtil.getModTime(file);
                    int attachId = EcodeUtil.newAttachment("devConfig.js", weaContent);
                    editDao.insertSystemFile("devConfig.js", "js", attachId, modDate, modTime);
                }
            }
        } catch (Exception e) {
            // Logged and swallowed; a failure stops the remaining registrations, while rows
            // inserted before it stay.
            new BaseBean().writeLog("ecode initSystemFolder error");
            e.printStackTrace();
        }
    }

    /**
     * 如果config.js内容是空的，自动合并配置内容 <br/>
     * 判断ecode.js的内容是否有改动，如果有改动，则使用最新的ecode.js进行自动合并
     */
    public void updateConfig() {
        CodeSegmentDao segmentDao = new CodeSegmentDao();
        String rootPath = EcodeUtil.getRootPath();
        String ecodePath = rootPath + PathConst.ECODE_JS;
        File ecodeFile = new File(ecodePath);
        try {
            // spaConfigContent returns null for a missing file, which isBlank treats like empty,
            // so a missing or empty config.js is rebuilt from ecode.js at once, without recording
            // the ecode.js time.
            String content = spaConfigContent();
            if (StringUtils.isBlank(content)) {
                autoMergeConfig();
                return;
            }
            // The modification date and time of ecode.js on disk are compared with those stored
            // for its system file row; a difference means ecode.js was edited since the last
            // merge.
            String modDate = DateUtil.getModDate(ecodeFile);
            String modTime = DateUtil.getModTime(ecodeFile);
            boolean changed = segmentDao.ecodeChanged("ecode.js", modDate, modTime);
            if (changed) {
                autoMergeConfig();
                // Stored only after a successful merge, so if autoMergeConfig throws, the old time
                // stays and the next call retries the merge.
                segmentDao.updateEcodeTime("ecode.js", modDate, modTime);
            }
        } catch (Exception e) {
            new BaseBean().writeLog("ecode updateConfig error");
            e.printStackTrace();
        }
    }

    /**
     * 获取系统配置中config.js的内容
     */
    public String getConfigContent() {
        CodeEditDao editDao = new CodeEditDao();
        CodeFolderDao folderDao = new CodeFolderDao();
        // Three lookups chain together: the system configuration folder id, then the config.js row
        // in that folder, then its compiled attachment id, whose content is returned.
        String id = folderDao.getSysConfig();
        // 读取原有系统配置内容
        String configId = editDao.getSysConfigFileId(id, "config.js");
        int compiledId = editDao.getCompiledId(configId);
        String content = EcodeUtil.getAttachContent(compiledId);
        return content;
    }

    /**
     * 读取当前ecode的JS内容
     */
    public String ecodeContent() {
        // Returns null, not an empty string, when ecode.js is missing; autoMergeConfig turns that
        // into an empty string.
        String path = EcodeUtil.getRootPath() + PathConst.ECODE_JS;
        File file = new File(path);
        if (file.exists()) {
            String content = FileUtils.readFileToString(file);
            return content;
        }
        return null;
    }

    /**
     * 读取weaJs.js内容
     */
    public static String weaJsContent() {
        // Returns null when weaJs.js is absent from the root path.
        String path = EcodeUtil.getRootPath() + PathConst.WEAJS_JS;
        File file = new File(path);
        if (file.exists()) {
            String content = FileUtils.readFileToString(file);
            return content;
        }
        return null;
    }

    /**
     * 读取ecodeSDK内容
     */
    public static String ecodeSDKContent() {
        // Returns null when ecodeSDK.js is absent from the root path.
        String path = EcodeUtil.getRootPath() + PathConst.DEV_ECODESDK_JS;
        File file = new File(path);
        if (file.exists()) {
            String content = FileUtils.readFileToString(file);
            return content;
        }
        return null;
    }

    /**
     * 读取开发者模式配置信息
     */
    public static String devConfigContent() {
        String path = EcodeUtil.getRootPath() + PathConst.DEV_CONFIG_JS;
        File file = new File(path);
        if (file.exists()) {
            // A leading newline is added whenever the file exists, so a blank devConfig.js yields
            // a single newline and content x yields a newline followed by x; only a missing file
            // gives null.
            StringBuilder data = new StringBuilder();
            data.append("\n");
            String content = FileUtils.readFileToString(file);
            if (StringUtils.isNotBlank(content)) {
                data.append(content);
            }
            return data.toString();
        }
        return null;
    }

    /**
     * 读取config.js内容
     */
    public static String spaConfigContent() {
        // Unlike getConfigContent, this reads config.js from disk rather than from the stored
        // attachment, and gives null when the file is missing.
        String path = EcodeUtil.getRootPath() + PathConst.CONFIG_JS;
        File file = new File(path);
        if (file.exists()) {
            String content = FileUtils.readFileToString(file);
            return content;
        }
        return null;
    }

    /**
     * 将原有配置覆盖进行.bak备份
     */
    public void configBak() {
        String rootPath = EcodeUtil.getRootPath();
        String config = rootPath + PathConst.CONFIG_JS;
        String bak = rootPath + PathConst.CONFIG_BAK;
        try {
            File configFile = new File(config);
            File bakFile = new File(bak);
            // Both files are created if absent, so the copy below has a source and a target; on a
            // fresh install the backup is therefore an empty file.
            if (!configFile.exists()) {
                FileUtils.touch(configFile);
            }
            if (!bakFile.exists()) {
                FileUtils.touch(bakFile);
            }
            // 备份
            FileUtils.copy(configFile, bakFile);
        } catch (Exception e) {
            // Errors are logged and swallowed, so init still goes on to overwrite config.js even
            // if the backup failed.
            new BaseBean().writeLog("ecode init configBak error");
            e.printStackTrace();
        }
    }

    /**
     * 删除原有系统文件信息并重新合并config.js
     */
    public void reInitSystem(String id) throws Exception {
        try {
            // A blank id does nothing and returns normally.
            if (StringUtils.isNotBlank(id)) {
                // Deleting the system file rows lets initSystemFile, which init calls right after
                // this, register the scripts again with their current content and times.
                CodeEditDao editDao = new CodeEditDao();
                /* 删除系统文件信息 */
                editDao.deleteSystemFile();
                /* 重新合并成最新的config.js */
                autoMergeConfig();
                new BaseBean().writeLog("ecode reInitSystem start end ");
            }
        } catch (Exception e) {
            new BaseBean().writeLog("ecode reInitSystem error");
            // Rethrown so init skips every later step, including setting the init flag.
            throw e;
        }
    }

    /**
     * 初始化资源加载顺序
     */
    public void initConfLoad() {
        try {
            // The flag is written before initAllConfLoad runs, so if that call throws, the flag
            // already reads y and the load order is not initialised again on a later call.
            String flag = EcodeManager.getValue("configLoad", "init");
            if (!"y".equals(flag)) {
                EcodeManager.setValue("configLoad", "init", "y");
                CodeFolderDao folderDao = new CodeFolderDao();
                folderDao.initAllConfLoad();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the step done only after manager.attachment2db returns; nothing is caught here, so an
     * exception reaches the caller and leaves the flag unset.
     */
    public void attachment2db() {
        EcodeManager manager = new EcodeManager();
        manager.attachment2db();
        EcodeManager.setValue("attachment2db", "init", "y");
    }

    /**
     * 修复code附件id
     */
    public void updateAttach() {
        try {
            long start = System.currentTimeMillis();
            ResourceDao dao = new ResourceDao();
            // Fetches the records whose attachment id is empty; the batch update runs only when
            // there is at least one, and the count and elapsed milliseconds are logged even when
            // the count is zero.
            List noAttachList = dao.noAttachList();
            if (noAttachList.size() > 0) {
                PagingManager manager = new PagingManager();
                manager.batchUpdateAttach(noAttachList);
            }
            long end = System.currentTimeMillis();
            new BaseBean().writeLog(
                "ecode修复附件id为空的" + noAttachList.size() + "条数据。耗时：" + (end - start) + "ms");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化license信息
     */
    public void initLicense() {
        try {
            new BaseBean().writeLog("ecode initLicense start...");
            String type = "license";
            // 数据唯一主键值：ip地址
            String datakey = EcodeUtil.serverIp();
            String value = LicenseUtil.getLicenseCode();
            String serverNodes = new BaseBean().getPropValue("weaver", "initial_hosts");
            // Something is stored only when the initial_hosts property is set; otherwise the
            // method just logs its start and end.
            if (StringUtils.isNotBlank(serverNodes)) {
                String val = EcodeManager.getValue(type, datakey);
                // The value is written when no entry exists or when the stored code differs from
                // the current one, so an unchanged license causes no write.
                if (StringUtils.isBlank(val)) {
                    EcodeManager.setValue(type, datakey, value);
                } else {
                    if (!StringUtils.equals(val, value)) {
                        EcodeManager.setValue(type, datakey, value);
                    }
                }
            }
            new BaseBean().writeLog("ecode initLicense end...");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化官方插件目录
     */
    public void initOfficialPlugin() {
        RecordSetTrans rs = new RecordSetTrans();
        try {
            // 官方插件
            String root = "7e22d9ffce3f4fcf90711c368d0e5606";
            String rootName = "官方插件";
            // 云商店
            String cloudstore = "eca181b66f894514a8cd1f53d267cae2";
            String cloudstoreName = "云商店";
            // 公共插件
            String commonPlugin = "eca181b66f894514a8cd1f53d267cae1";
            String commonPluginName = "公共插件";
            String sql = "select id from cloudstore_foldertype where id = ?";
            // Auto-commit is turned off so the lookups run in one transaction that is committed at
            // the end or rolled back on any exception.
            rs.setAutoCommit(false);
            rs.executeQuery(sql, new Object[] {root});
            // No row for the id means the folder type is missing, so it is inserted with the
            // official plugin marker y; an existing row is left as it is, so repeated calls find
            // nothing to insert.
            if (!rs.next()) {
                FolderType type = new FolderType();
                type.setId(root);
                type.setName(rootName);
                type.setParentId("root");
                type.setOfficialPlugin("y");
                FolderTypeDao typeDao = new FolderTypeDao();
                typeDao.insertType(type);
            }
            rs.executeQuery(sql, new Object[] {cloudstore});
            if (!rs.next()) {
                FolderType type = new FolderType();
                type.setId(cloudstore);
                type.setName(cloudstoreName);
                type.setParentId(root);
                type.setOfficialPlugin("y");
                FolderTypeDao typeDao = new FolderTypeDao();
                typeDao.insertType(type);
            }
            rs.executeQuery(sql, new Object[] {commonPlugin});
            if (!rs.next()) {
                FolderType type = new FolderType();
                type.setId(commonPlugin);
                type.setName(commonPluginName);
                type.setParentId(root);
                type.setOfficialPlugin("y");
                FolderTypeDao typeDao = new FolderTypeDao();
                typeDao.insertType(type);
            }
            rs.commit();
        } catch (Exception e) {
            rs.rollback();
            e.printStackTrace();
        }
    }

    public void repairDecryptCode() {
        long start = System.currentTimeMillis();
        // Id and content pairs are collected first and updated afterwards, so the result set of
        // the select on rs is fully read before rs is reused for the updates.
        List<Map> list = new ArrayList<>();
        RecordSetTrans rs = new RecordSetTrans();
        try {
            rs.setAutoCommit(false);
            rs.executeQuery("select id,attachmentid,compiledid from cloudstore_codesegment",
                new Object[0]);
            while (rs.next()) {
                int attachmentId = rs.getInt("attachmentid");
                int compiledId = rs.getInt("compiledid");
                // Each segment adds two entries, one for its attachment id and one for its
                // compiled id, so three segments give six updates; when both ids are equal, the
                // same source row is updated twice with the same content.
                String content = EcodeUtil.attachCode(attachmentId);
                String content2 = EcodeUtil.attachCode(compiledId);
                Map<String, Object> map = new HashMap<>(2);
                map.put("id", attachmentId);
                map.put("content", content);
                list.add(map);
                Map<String, Object> map2 = new HashMap<>(2);
                map2.put("id", compiledId);
                map2.put("content", content2);
                list.add(map2);
            }
            // Each update sets encrypted to n and stores the content returned by
            // EcodeUtil.attachCode on the source code row with that id.
            String update =
                "update cloudstore_sourcecode set encrypted = 'n',content = ? where id = ?";
            for (Map map : list) {
                int id = (Integer)map.get("id");
                // A null content throws here. The exception is caught and the transaction rolled
                // back, so none of the updates are committed.
                String content = map.get("content").toString();
                rs.executeUpdate(update, new Object[] {content, id});
            }
            // Committed once after all updates, so they are kept or discarded together.
            rs.commit();
        } catch (Exception e) {
            rs.rollback();
            e.printStackTrace();
        }
        long end = System.currentTimeMillis();
        // The logged size is the number of collected entries, twice the number of segments read,
        // and is logged even when the updates were rolled back.
        new BaseBean().writeLog("ecode repairDecryptCode size："+list.size());
        new BaseBean().writeLog("ecode repairDecryptCode 耗时："+(end-start)+"ms");
    }

    /**
     * init module data
     */
    public void initModuleData() {

        try {
            RecordSet recordSet = new RecordSet();
            // Two record sets are needed because the workflow_initlayout lookup runs while
            // recordSet is still iterating over a reference table.
            RecordSet rs = new RecordSet();
            // Returns at once when the initModule flag is y; the flag is set only after the batch
            // insert, so a failure before it leaves the flag unset and the copy runs again next
            // time.
            String value = EcodeManager.getValue("system", "initModule");
            if (StringUtils.isNotBlank(value) && "y".equals(value)) {
                return;
            }
            // Tables are read in this order, and every row of each becomes one row in
            // cloudstore_module_ref.
            List<String> tables =
                new ArrayList<>(Arrays.asList("cloudstore_loginportal_ref", "cloudstore_mobileapp_ref",
                    "cloudstore_formmodescene_ref", "cloudstore_formmodeapp_ref",
                    "cloudstore_formmode_ref", "cloudstore_mobileapi_ref", "cloudstore_mobilefunc_ref",
                    "cloudstore_mobiletemp_ref", "cloudstore_mobileskin_ref",
                    "cloudstore_elementlib_ref", "cloudstore_dataapp_ref", "cloudstore_datareport_ref",
                    "cloudstore_elestylelib_ref", "cloudstore_wfbill_ref", "cloudstore_docmou_ref",
                    "cloudstore_portal_ref", "cloudstore_formtemplate_ref"));
            // Maps each source table to the demo type stored with its rows; for
            // cloudstore_formtemplate_ref this is only the default, replaced per row below.
            Map<String, String> map = new HashMap<>();
            map.put("cloudstore_loginportal_ref", "loginPortal");
            map.put("cloudstore_mobileapp_ref", "mobileModeApp");
            map.put("cloudstore_formmodescene_ref", "formModeScene");
            map.put("cloudstore_formmodeapp_ref", "formModeApp");
            map.put("cloudstore_formmode_ref", "formMode");
            map.put("cloudstore_mobileapi_ref", "mobileModeApi");
            map.put("cloudstore_mobilefunc_ref", "mobileModeFunction");
            map.put("cloudstore_mobiletemp_ref", "mobileModeTemplate");
            map.put("cloudstore_mobileskin_ref", "mobileModeSkin");
            map.put("cloudstore_elementlib_ref", "portalElementLib");
            map.put("cloudstore_dataapp_ref", "dataCenterApp");
            map.put("cloudstore_datareport_ref", "dataCenterForm");
            map.put("cloudstore_elestylelib_ref", "portalElementStyleLib");
            map.put("cloudstore_wfbill_ref", "workflowChart");
            map.put("cloudstore_docmou_ref", "docViewTemplate");
            map.put("cloudstore_portal_ref", "portalTheme");
            map.put("cloudstore_formtemplate_ref", "formDisplayTemplate");

            String sqls =
                "insert into cloudstore_module_ref (refid,appid,upload,demotype) values (?,?,?,?)";
            String sqlF = "select type from workflow_initlayout where id = ?";
            List<List> params = new ArrayList<>();
            for (String table : tables) {
                // demoType is reset for every row. For the form template table, a row with no
                // matching workflow_initlayout entry keeps the table's default type.
                String demoType = map.get(table);
                String sql = "select * from " + table;
                recordSet.executeQuery(sql, new Object[0]);
                while (recordSet.next()) {
                    demoType = map.get(table);
                    String refId = "";
                    if ("cloudstore_elestylelib_ref".equals(table)) {
                        // For the element style table the elename column serves as the reference
                        // id instead of refid.
                        refId = recordSet.getString("elename");
                    } else {
                        refId = recordSet.getString("refid");
                        if ("cloudstore_formtemplate_ref".equals(table)) {
                            // refid must be numeric for form templates, since it is parsed with
                            // Integer.valueOf; a non-numeric value throws NumberFormatException,
                            // which ends the whole method before any insert and leaves the flag
                            // unset.
                            rs.executeQuery(sqlF, new Object[] {Integer.valueOf(refId)});
                            if (rs.next()) {
                                String type = rs.getString("type");
                                // Layout type 0 gives formDisplayTemplate, 1 gives
                                // formPrintTemplate and any other value formMobileTemplate; for
                                // example type 2 maps to formMobileTemplate.
                                if ("0".equals(type)) {
                                    demoType = "formDisplayTemplate";
                                } else if ("1".equals(type)) {
                                    demoType = "formPrintTemplate";
                                } else {
                                    demoType = "formMobileTemplate";
                                }
                            }
                        }
                    }
                    String appId = recordSet.getString("appid");
                    String upload = recordSet.getString("upload");
                    // Parameter order matches the insert columns: refid, appid, upload, demotype.
                    List param = new ArrayList<>();
                    param.add(refId);
                    param.add(appId);
                    param.add(upload);
                    param.add(demoType);
                    params.add(param);
                }
            }
            // All collected rows are inserted in one batch, only after every table has been read.
            recordSet.executeBatchSql(sqls, params);
            EcodeManager.setValue("system", "initModule", "y");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
