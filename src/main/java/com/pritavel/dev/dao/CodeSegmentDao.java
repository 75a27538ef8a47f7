/*
 * Reads and writes rows of the cloudstore_codesegment table through weaver RecordSet and
 * RecordSetTrans. Each row holds a code file's folder, app root folder, source and compiled
 * attachment ids, state, attribute and merge order. Besides single-row getters and updaters, it
 * builds startup code across apps or for one app: compiled contents are joined in three groups
 * (system, config, then business), each piece passed through dealJsCode. A family of mergenum
 * methods keeps a numeric order in which files that export a module sort ahead of files that
 * import it, using the CodeNumConst bands MID_START, MID and MID_END; sortFolder(List) with
 * checkOrderV2 and checkOrder does a similar ordering in memory. Folder copy and move methods
 * duplicate a folder tree, its code rows and its resource files under a new parent or folder type
 * by recursing through copyTree, and the route methods rebuild display paths from folder type,
 * folder and file names.
 */
package com.pritavel.dev.dao;

import com.pritavel.dev.bean.CodeSegment;
import com.pritavel.dev.bean.EcodeResource;
import com.pritavel.dev.constant.CodeNumConst;
import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.entry.EcodeManager;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.DateUtil;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

import weaver.conn.DBUtil;
import weaver.conn.RecordSet;
import weaver.conn.RecordSetTrans;
import weaver.general.BaseBean;

public class CodeSegmentDao {

    /**
     * Returns the non-deleted file with this id, or null for a blank id or when no non-deleted row
     * matches. The name is combined with the row's flownum by CodeEditUtil.flowName, the source
     * text is loaded from the attachment named by attachmentid, and the creation and modification
     * times are each joined as the date column, one space, then the time column.
     */
    public CodeSegment get(String id) {

        if (StringUtils.isBlank(id)) {
            return null;
        }

        RecordSet recordSet = new RecordSet();

        String sql = "select * from cloudstore_codesegment where deleted = ? and id=?";

        recordSet.executeQuery(sql, new Object[]{0, id});

        // Only the first matching row is used.
        if (recordSet.next()) {

            CodeSegment segment = new CodeSegment();

            segment.setId(id);

            String name = recordSet.getString("name");
            String createDate = recordSet.getString("createdate");
            String createTime = recordSet.getString("createtime");
            String modifyDate = recordSet.getString("modifydate");
            String modifyTime = recordSet.getString("modifytime");
            int flowNum = recordSet.getInt("flownum");
            name = CodeEditUtil.flowName(name, flowNum);
            int version = recordSet.getInt("version");
            int attachmentId = recordSet.getInt("attachmentid");
            int compiledId = recordSet.getInt("compiledid");

            // Only the attachment id is stored in the row, so the source text is fetched
            // separately here.
            String content = EcodeUtil.getAttachContent(attachmentId);

            segment.setCurrentVersion(recordSet.getInt("version"));
            segment.setCreater(recordSet.getInt("creater"));
            segment.setFolderId(recordSet.getString("folderid"));
            segment.setFileExtension(recordSet.getString("fileextension"));
            segment.setName(name);
            segment.setCurrentVersion(version);
            segment.setFlowNum(flowNum);
            segment.setAttachmentId(attachmentId);
            segment.setCompiledId(compiledId);
            segment.setContent(content);
            segment.setCompiledId(recordSet.getInt("compiledid"));
            segment.setCategory(recordSet.getString("category"));
            segment.setCreTime(createDate + " " + createTime);
            segment.setModTime(modifyDate + " " + modifyTime);
            segment.setViewAttr(recordSet.getInt("viewattr"));
            segment.setType(recordSet.getInt("type"));
            segment.setRootFolder(recordSet.getString("rootfolder"));
            segment.setState(recordSet.getString("state"));
            segment.setAttribute(recordSet.getString("attribute"));
            segment.setExpModule(recordSet.getString("expmodule"));
            return segment;
        }
        return null;
    }

    /**
     * Marks every listed file as deleted by setting deleted to 1. DBUtil.transListIn fills params
     * from ids and returns in objects[0] the placeholder text put inside the IN clause. A blank
     * ids string, or one that yields no parameters, raises INVALID_PARAMS before any update.
     */
    public void logicalDelete(String ids) throws Exception {
        RecordSet rs = new RecordSet();

        List<String> params = new ArrayList<>();
        Object[] objects = DBUtil.transListIn(ids, params);

        if (StringUtils.isBlank(ids) || params.size() <= 0) {
            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
        }

        // The placeholders are built into the SQL text, while the values travel as bound
        // parameters.
        String sql = "update cloudstore_codesegment set deleted = ? where id in (" + objects[0] + ")";

        rs.executeUpdate(sql, new Object[]{1, params});
    }

    /**
     * Reverses logicalDelete for the listed ids by setting deleted back to 0, with the same
     * parameter checks.
     */
    public void logicalRecover(String ids) throws Exception {
        RecordSet rs = new RecordSet();

        List<String> params = new ArrayList<>();
        Object[] objects = DBUtil.transListIn(ids, params);

        if (StringUtils.isBlank(ids) || params.size() <= 0) {
            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
        }

        String sql = "update cloudstore_codesegment set deleted = ? where id in (" + objects[0] + ")";

        rs.executeUpdate(sql, new Object[]{0, params});
    }

    /**
     * True only when the row exists and its attribute is exactly system. A missing row gives
     * false, and deleted rows are not excluded.
     */
    public boolean checkSystemFile(String id) {
        RecordSet rs = new RecordSet();

        String sql = "select attribute from cloudstore_codesegment where id = ?";

        rs.executeQuery(sql, new Object[]{id});
        if (rs.next()) {
            String attribute = rs.getString("attribute");
            if ("system".equals(attribute)) {
                return true;
            }
        }
        return false;
    }


    /**
     * A file counts as initial when it is a system file or when CodeEditDao reports its state as
     * pre-state. The system check runs first, so the second lookup is skipped for system files.
     */
    public boolean checkInitFile(String id) {
        boolean systemFile = checkSystemFile(id);
        if (systemFile) {
            return systemFile;
        }
        CodeEditDao editDao = new CodeEditDao();
        String state = editDao.getState(id);
        if ("pre-state".equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Sets attribute to system on every file whose folderId equals the given id, deleted ones
     * included. Files in subfolders are untouched, since only the direct folder column is
     * compared.
     */
    public void setAttribute(String folderId) throws Exception {

        RecordSet rs = new RecordSet();

        String sql = "update cloudstore_codesegment set attribute = ? where folderId = ?";

        rs.executeUpdate(sql, new Object[]{"system", folderId});
    }

    /**
     * Builds the startup code for one file extension across all apps. Each selected row's compiled
     * text is read from the database or from file, depending on EcodeManager.readDbFirst, and
     * tagged with its route by CodeEditUtil.appendAnnotation. It then goes through dealJsCode and
     * is appended, followed by a newline, to one of three buffers. The result is system code, then
     * config code, then business code, so a row's group outranks its position in the query's
     * prestateorder.
     */
    public String getInitContent(String extension) throws Exception {
        try {
            // This is the global console-filter setting; each row may switch it off for itself
            // below.
            boolean filterConsole = EcodeManager.filterConsole();
            StringBuilder systemCode = new StringBuilder();
            StringBuilder configCode = new StringBuilder();
            StringBuilder businessCode = new StringBuilder();
            CodeSegmentDao segmentDao = new CodeSegmentDao();

            boolean readdbfirst = EcodeManager.readDbFirst();

            RecordSet rs = new RecordSet();
            // The filter keeps non-deleted rows of the extension that are either system files
            // whose type is not 1, or rows of a folder with status released that are config files
            // of type 1 or are in pre-state. The left join supplies the app folder's debugmode and
            // prestateorder for each file, and rows are read in prestateorder.
            String sql = "select a.id,a.name,a.flownum,a.attribute,a.state,a.type,a.compiledid,a.rootfolder,f.debugmode,f.prestateorder from cloudstore_codesegment a left join cloudstore_codefolder f on a.rootfolder = f.id" +
                    " where a.deleted = ?" +
                    " and a.fileextension = ?" +
                    " and ((a.attribute = ? and a.type != ? )" +
                    " or (f.status = ? and ((a.attribute = ? and a.type = ?) or (a.state = ?)))" +
                    ")" +
                    " order by prestateorder asc";

            // Parameters follow the placeholders in order: deleted 0, the extension, system, type
            // 1 to exclude, released, config, type 1, then pre-state.
            rs.executeQuery(sql, new Object[]{0, extension, "system", 1, "released", "config", 1, "pre-state"});

            while (rs.next()) {

                String id = rs.getString("id");

                String attribute = rs.getString("attribute");
                String state = rs.getString("state");
                int type = rs.getInt("type");
                int flownum = rs.getInt("flownum");
                String name = rs.getString("name");
                name = CodeEditUtil.flowName(name, flownum);
                String appId = rs.getString("rootfolder");

                // A row outside pre-state is skipped when its attribute is non-code or is a string
                // that "config" ends with, such as config itself. As a result, released config
                // files that are not in pre-state contribute nothing.
                if (!StringUtils.equals(state, "pre-state") && ("config".endsWith(attribute) || "non-code".equals(attribute))) {
                    continue;
                }

                // Non-code rows, such as the config_default.js and json entries that configList
                // builds, are skipped even in pre-state. Content of config_default.js can still
                // enter through the fallback below.
                if ("non-code".equals(attribute)) {
                    continue;
                }

                // The filter flag is recomputed for each row: console calls are stripped only when
                // the global setting is on and the row's app folder does not have debugmode y.
                boolean debugFlag = false;
                boolean filter = filterConsole;

                // If reading debugmode throws, debugFlag stays false and the global setting
                // applies unchanged.
                try {
                    debugFlag = "y".equals(rs.getString("debugmode"));
                    filter = filter && !debugFlag;
                } catch (Exception e) {
                    //不存在该字段
                    e.printStackTrace();
                }

                int compiledId = rs.getInt("compiledid");

                // This is the route text used in the annotation: the path from fileRoute followed
                // by the file id in parentheses.
                String fileRoute = segmentDao.fileRoute(id) + "(" + id + ")";

                // The compiled attachment, not the source one, is what goes into the startup code.
                String content = readdbfirst ? EcodeUtil.getAttachContentFromDb(compiledId) : EcodeUtil.getAttachContentFromFile(compiledId);

                // System files whose type is not 1 go to the first buffer, but only when their
                // content is not blank code.
                if ("system".equals(attribute) && type != 1) {
                    if (EcodeUtil.isNotBlankCode(content)) {
                        content = CodeEditUtil.appendAnnotation(content, fileRoute);
                        content = dealJsCode(content, extension, appId, filter);
                        systemCode.append(content).append("\n");
                    }
                } else if ("config".equals(attribute) && "pre-state".equals(state)) {

                    if (EcodeUtil.isBlankCode(content)) {
                        content = configSampleOfFolderCompiled(appId);
                        if (EcodeUtil.isBlankCode(content)) {
                            continue;
                        }
                        fileRoute += " config_default.js";
                    }
                    content = CodeEditUtil.appendAnnotation(content, fileRoute);
                    content = dealJsCode(content, extension, appId, filter);
                    configCode.append(content).append("\n");
                } else if ("pre-state".equals(state)) {
                    if (EcodeUtil.isNotBlankCode(content)) {
                        content = CodeEditUtil.appendAnnotation(content, fileRoute);
                        content = dealJsCode(content, extension, appId, filter);
                        businessCode.append(content).append("\n");
                    }
                }
            }
            // The concatenation fixes the group order: system, then config, then business, each
            // piece already ending in a newline.
            return systemCode.append(configCode).append(businessCode).toString();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Performs the same assembly as getInitContent, restricted to one app (rootfolder equals
     * appId) and always for the js extension. A blank appId raises INVALID_PARAMS before any
     * query.
     */
    public String getInitContentByAppId(String appId) throws Exception {

        if (StringUtils.isBlank(appId)) {
            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
        }

        try {

            StringBuilder systemCode = new StringBuilder();
            StringBuilder configCode = new StringBuilder();
            StringBuilder businessCode = new StringBuilder();
            CodeSegmentDao segmentDao = new CodeSegmentDao();

            boolean readdbfirst = EcodeManager.readDbFirst();
            boolean debug = EcodeManager.filterConsole();
            // filterConsole is reassigned inside the loop rather than reset per row, so once a row
            // has debugmode y, console filtering stays off for later rows. Every row here joins
            // the same app folder, so all rows read the same debugmode.
            boolean filterConsole = debug;

            RecordSet rs = new RecordSet();
            String sql = "select a.id,a.name,a.flownum,a.attribute,a.state,a.type,a.compiledid,a.rootfolder,f.debugmode,f.prestateorder from cloudstore_codesegment a left join cloudstore_codefolder f on a.rootfolder = f.id" +
                    " where a.rootfolder = ? and a.deleted = ?" +
                    " and a.fileextension = ?" +
                    " and ((a.attribute = ? and a.type != ? )" +
                    " or (f.status = ? and ((a.attribute = ? and a.type = ?) or (a.state = ?)))" +
                    ")" +
                    " order by prestateorder asc";

            String extension = "js";

            // appId comes first for the extra rootfolder condition, followed by the same eight
            // values as in getInitContent.
            rs.executeQuery(sql, new Object[]{appId, 0, extension, "system", 1, "released", "config", 1, "pre-state"});


            while (rs.next()) {

                String id = rs.getString("id");

                String attribute = rs.getString("attribute");
                String state = rs.getString("state");
                int type = rs.getInt("type");
                int flownum = rs.getInt("flownum");
                String name = rs.getString("name");
                name = CodeEditUtil.flowName(name, flownum);

                if (!StringUtils.equals(state, "pre-state") && ("config".endsWith(attribute) || "non-code".equals(attribute))) {
                    continue;
                }

                if ("non-code".equals(attribute)) {
                    continue;
                }


                boolean debugFlag = false;

                try {
                    debugFlag = "y".equals(rs.getString("debugmode"));
                    filterConsole = filterConsole && !debugFlag;
                } catch (Exception e) {
                    //不存在该字段
                    e.printStackTrace();
                }

                int compiledId = rs.getInt("compiledid");

                // This route has no file id suffix, unlike the one in getInitContent.
                String fileRoute = segmentDao.fileRoute(id);

                String content = readdbfirst ? EcodeUtil.getAttachContentFromDb(compiledId) : EcodeUtil.getAttachContentFromFile(compiledId);

                if ("system".equals(attribute) && type != 1) {

                    if (EcodeUtil.isNotBlankCode(content)) {
                        content = CodeEditUtil.appendAnnotation(content, fileRoute);
                        content = dealJsCode(content, extension, appId, filterConsole);
                        systemCode.append(content).append("\n");
                    }
                } else if ("config".equals(attribute) && "pre-state".equals(state)) {

                    if (EcodeUtil.isBlankCode(content)) {
                        content = configSampleOfFolderCompiled(appId);
                        if (EcodeUtil.isBlankCode(content)) {
                            continue;
                        }
                        fileRoute += " config_default.js";
                    }

                    content = CodeEditUtil.appendAnnotation(content, fileRoute);
                    content = dealJsCode(content, extension, appId, filterConsole);
                    configCode.append(content).append("\n");
                } else if ("pre-state".equals(state)) {

                    if (EcodeUtil.isNotBlankCode(content)) {
                        content = CodeEditUtil.appendAnnotation(content, fileRoute);
                        content = dealJsCode(content, extension, appId, filterConsole);
                        businessCode.append(content).append("\n");
                    }
                }
            }
            return systemCode.append(configCode).append(businessCode).toString();
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * For js code, console calls are removed by CodeEditUtil.filterConsole when filterConsole is
     * true, and the result is passed to CodeEditUtil.writeJS; other extensions skip both steps.
     * Every extension then goes through replaceAppId, replaceAppRes and replaceAppJson with appId.
     * A null result becomes the empty string, so callers can append it directly.
     */
    public String dealJsCode(String code, String extension, String appId, boolean filterConsole) {
        if ("js".equals(extension)) {
            if (filterConsole) {
                code = CodeEditUtil.filterConsole(code);
            }
            code = CodeEditUtil.writeJS(code);
        }
        code = CodeEditUtil.replaceAppId(appId, code);
        code = CodeEditUtil.replaceAppRes(appId, code);
        code = CodeEditUtil.replaceAppJson(appId, code);
        if (code == null) {
            code = "";
        }
        return code;
    }

    /**
     * 判断某个文件夹（模块）下是否包含预发布文件
     */
    public boolean containsPreStateFile(String folderId) {

        // A blank id gives false without any query.
        if (StringUtils.isBlank(folderId)) {
            return false;
        }

        RecordSet rs = new RecordSet();

        CodeEditDao editDao = new CodeEditDao();

        // Folder ids come from CodeEditDao.getFolderIdList and are joined with a trailing comma
        // (ids a and b become "a,b,") before DBUtil.transListIn turns them into placeholders.
        List<String> folderIdList = editDao.getFolderIdList(folderId);

        List<String> folderParamList = new ArrayList<>();

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < folderIdList.size(); i++) {
            sb.append(folderIdList.get(i)).append(",");
        }

        Object[] folderObjects = DBUtil.transListIn(sb.toString(), folderParamList);

        String selectFileSql = "select state from cloudstore_codesegment where deleted = ? and folderid in (" + folderObjects[0] + ")";

        rs.executeQuery(selectFileSql, new Object[]{0, folderParamList});

        // Returns true on the first non-deleted file in pre-state, and false when none is found.
        while (rs.next()) {
            String state = rs.getString("state");
            if ("pre-state".equals(state)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Renames a file and bumps its version by one, writing a new attachment that holds its current
     * content under the new name. A blank name gives INVALID_PARAMS, and a missing file gives
     * ILLEGAL_FILE. An extension that differs from the stored one gives ILLEGAL_EXTENSION. The
     * flownum stored with the new name comes from CodeEditDao.fileFlowNum for the file's folder.
     */
    public void recoverName(String id, String name, int userid) throws Exception {
        CodeEditDao editDao = new CodeEditDao();
        if (StringUtils.isBlank(name)) {
            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
        }
        boolean fileExist = editDao.checkFileExist(id);
        if (!fileExist) {
            throw new EcodeException(ExceptionEnum.ILLEGAL_FILE);
        }

        String folderId = editDao.getFolderId(id);
        String originName = editDao.getName(id);
        int attachmentId = editDao.getAttachmentId(id);

        // Renaming to the current name returns before the collision check, so a file is never
        // tested against itself.
        if (StringUtils.equals(name, originName)) {
            return;
        }
        //检查重命名文件是否合法
        editDao.checkFileNameExist(folderId, name);
        //获取文件对应的flownum
        int flowNum = editDao.fileFlowNum(folderId, name);

        RecordSetTrans recordSet = new RecordSetTrans();
        int version = editDao.getVersion(id);

        // The extension taken from the new name must equal the stored fileextension: renaming
        // main.js to util.js passes, but util.css raises ILLEGAL_EXTENSION.
        String fileExtension = CodeEditUtil.getFileExtension(name);
        String extension = editDao.getFileExtension(id);

        if (!StringUtils.equals(fileExtension, extension)) {
            throw new EcodeException(ExceptionEnum.ILLEGAL_EXTENSION);
        }

        int lastVersion = version;
        // Pre-increment raises version before it is copied, so a stored version 3 gives newVersion
        // 4.
        int newVersion = ++version;

        String date = DateUtil.getNowDate();

        String time = DateUtil.getNowTime();

        try {

            String content = editDao.getContent(id);

            content = CodeEditUtil.fromatContent(content);

            // The renamed file gets a fresh attachment holding its formatted current content, and
            // the row is pointed at that id.
            int attachmendid = EcodeUtil.newAttachment(name, content);

            recordSet.setAutoCommit(false);

            String updateVersionSql = "update cloudstore_codesegment set name=?,attachmentid=?,flownum=?,version=?,modifydate=?,modifytime=? where id=?";

            recordSet.executeUpdate(updateVersionSql, new Object[]{name, attachmendid, flowNum, newVersion, date, time, id});

            // The commit covers only the row update; the attachment created above lies outside
            // this transaction, so the rollback below does not remove it.
            recordSet.commit();
        } catch (Exception e) {
            //失败回滚
            recordSet.rollback();
            throw e;
        }
    }

    /**
     * Returns the largest shownum among the root folder's non-deleted files, or 0 when no row
     * comes back.
     */
    public int maxShownum(String rootFolder) {
        RecordSet rs = new RecordSet();
        String sql = "select max(shownum) as num from cloudstore_codesegment where deleted = ? and rootfolder = ? ";
        rs.executeQuery(sql, new Object[]{0, rootFolder});
        if (rs.next()) {
            return rs.getInt("num");
        }
        return 0;
    }

    /**
     * Returns the smallest shownum among the root folder's non-deleted files, or 0 when no row
     * comes back.
     */
    public int minShownum(String rootFolder) {
        RecordSet rs = new RecordSet();
        String sql = "select min(shownum) as num from cloudstore_codesegment where deleted = ? and rootfolder = ? ";
        rs.executeQuery(sql, new Object[]{0, rootFolder});
        if (rs.next()) {
            return rs.getInt("num");
        }
        return 0;
    }

    /**
     * Returns the smallest mergenum in the app. A result of -1, which the code treats as no value,
     * falls back to MID_START.
     */
    public int minMergenum(String rootFolder) {
        RecordSet rs = new RecordSet();
        String sql = "select min(mergenum) as num from cloudstore_codesegment where deleted = ? and rootfolder = ? ";
        rs.executeQuery(sql, new Object[]{0, rootFolder});
        if (rs.next()) {
            int num = rs.getInt("num");
            if (num != -1) {
                return num;
            }
        }
        return CodeNumConst.MID_START;
    }

    /**
     * Returns the largest mergenum in the app. A result of -1 falls back to MID_END.
     */
    public int maxMergenum(String rootFolder) {
        RecordSet rs = new RecordSet();
        String sql = "select max(mergenum) as num from cloudstore_codesegment where deleted = ? and rootfolder = ? ";
        rs.executeQuery(sql, new Object[]{0, rootFolder});
        if (rs.next()) {
            int num = rs.getInt("num");
            if (num != -1) {
                return num;
            }
        }
        return CodeNumConst.MID_END;
    }

    /**
     * Returns the largest mergenum among the app's non-deleted files that export any module in
     * impModule, which is the last exporter an importer must follow. For impModule [a, b], the SQL
     * ends in "and ( expmodule = ? or  expmodule = ? )" with parameters 0, rootFolder, a, b. An
     * empty list, a -1 result or an exception gives MID.
     */
    public int maxMergenum(String rootFolder, List<String> impModule) {
        try {
            int length = impModule.size();
            if (length == 0) {
                return CodeNumConst.MID;
            }

            RecordSet rs = new RecordSet();
            StringBuilder sb = new StringBuilder();
            String sql = "select max(mergenum) as num from cloudstore_codesegment ";
            String sqlwhere = " where deleted = ? and rootfolder = ? ";
            sb.append(sql).append(sqlwhere);
            sb.append(" and (");
            for (int i = 0; i < length - 1; i++) {
                sb.append(" expmodule = ?");
                sb.append(" or ");
            }
            sb.append(" expmodule = ? )");
            List<Object> params = new ArrayList<>();
            params.add(0);
            params.add(rootFolder);
            params.addAll(impModule);
            rs.executeQuery(sb.toString(), params.toArray());
            if (rs.next()) {
                int num = rs.getInt("num");
                if (num != -1) {
                    return num;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return CodeNumConst.MID;
    }

    /**
     * Returns the smallest mergenum among the app's files whose impmodule contains expModule
     * between commas, which is the earliest importer of this export. For module a, the LIKE
     * pattern is %,a,%, so it matches only where impmodule stores each name with commas on both
     * sides. A blank expModule, a -1 result or an exception gives MID_END.
     */
    public int minMergenum(String rootFolder, String expModule) {
        try {
            if (StringUtils.isBlank(expModule)) {
                return CodeNumConst.MID_END;
            }

            RecordSet rs = new RecordSet();
            StringBuilder sb = new StringBuilder();
            String sql = "select min(mergenum) as num from cloudstore_codesegment ";
            String sqlwhere = " where deleted = ? and rootfolder = ? ";
            sb.append(sql).append(sqlwhere).append(" and impmodule like ?");
            rs.executeQuery(sb.toString(), new Object[]{0, rootFolder, "%," + expModule + ",%"});

            if (rs.next()) {
                int num = rs.getInt("num");
                if (num != -1) {
                    return num;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CodeNumConst.MID_END;
    }

    /**
     * Returns the file's root folder whether or not the file is deleted, or null when the id has
     * no row.
     */
    public String getRootFolder(String id) {
        RecordSet rs = new RecordSet();
        String sql = "select rootfolder from cloudstore_codesegment where id = ?";
        rs.executeQuery(sql, new Object[]{id});
        if (rs.next()) {
            return rs.getString("rootfolder");
        }
        return null;
    }


    /**
     * True when the text ecodeSDK.imp occurs anywhere in content, including inside comments and
     * strings.
     */
    public boolean imp(String content) {
        if (content.indexOf("ecodeSDK.imp") > -1) {
            return true;
        }
        return false;
    }

    /**
     * True when the text ecodeSDK.exp occurs anywhere in content, including inside comments and
     * strings.
     */
    public boolean exp(String content) {
        if (content.indexOf("ecodeSDK.exp") > -1) {
            return true;
        }
        return false;
    }

    /**
     * Loads the app's non-deleted files in mergenum order and splits each impmodule on commas into
     * an import list. It then compares adjacent pairs with equal merge numbers, walking from the
     * end, and skips a left item that has neither an export nor imports.
     */
    public void sortFolder(String rootFolder) {

        List<CodeSegment> segments = new ArrayList<>();

        RecordSet rs = new RecordSet();

        String selectSql = "select id,mergenum,impmodule,expmodule from cloudstore_codesegment where deleted = ? and rootfolder = ? order by mergenum asc";

        rs.executeQuery(selectSql, new Object[]{0, rootFolder});

        while (rs.next()) {
            CodeSegment segment = new CodeSegment();
            String id = rs.getString("id");
            int mergeNum = rs.getInt("mergenum");
            String impModule = rs.getString("impmodule");
            String expModule = rs.getString("expmodule");
            String[] strings = impModule.split(",");
            List<String> impList = new ArrayList<>();
            if (strings.length > 0) {
                for (String s : strings) {
                    impList.add(s);
                }
            }

            segment.setId(id);
            segment.setMergeNum(mergeNum);
            segment.setExpModule(expModule);
            segment.setImpModule(impList);

            segments.add(segment);
        }

        int len = segments.size();

        for (int i = len - 1; i >= 1; i--) {

            CodeSegment left = segments.get(i - 1);
            CodeSegment right = segments.get(i);
            if (left.getMergeNum() == right.getMergeNum()) {
                String expModuleL = left.getExpModule();
                List<String> impListL = left.getImpModule();
                if (StringUtils.isBlank(expModuleL) && impListL.size() == 0) {
                    continue;
                }
                String expModuleR = right.getExpModule();
                List<String> impListR = right.getImpModule();

                if (StringUtils.isBlank(expModuleR) && impListR.size() == 0) {

                }
            }

        }
    }

    /**
     * 初始化rootfolder字段
     */
    public void initRootFolder() {
        // Backfills rootfolder for non-deleted files that lack one, deriving it from each file's
        // folder through CodeFolderDao.getRootFolder and writing it row by row. Any exception is
        // printed and ends the pass.
        RecordSet rs;
        try {

            rs = new RecordSet();

            String dbType = rs.getDBType();

            String selectSql = "select id,folderid,rootfolder from cloudstore_codesegment where deleted = ? and rootfolder is null";

            // On sqlserver and on databases not named here, only null counts as missing; on mysql
            // an empty string counts too.
            if ("sqlserver".equalsIgnoreCase(dbType)) {

            } else if ("mysql".equalsIgnoreCase(dbType)) {
                selectSql = "select id,folderid,rootfolder from cloudstore_codesegment where deleted = ? and (rootfolder is null or rootfolder = '')";
            }

            rs.executeQuery(selectSql, new Object[]{0});

            CodeFolderDao folderDao = new CodeFolderDao();

            while (rs.next()) {
                String id = rs.getString("id");
                String folderId = rs.getString("folderid");
                String rootfolder = rs.getString("rootfolder");
                if (StringUtils.isBlank(rootfolder)) {
                    rootfolder = folderDao.getRootFolder(folderId);
                    updateRootFolder(id, rootfolder);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the files of the folder and of its subfolders rootFolder as their app root.
     */
    public void updateRootFolderOfTree(String folderId, String rootFolder) {
        // CodeFolderDao.getSubIdList supplies the folder ids, and list2string with transListIn
        // turns them into IN placeholders. executeUpdate receives rootFolder and the parameter
        // list as separate arguments.
        List<String> params = new ArrayList<>();
        Object[] objects = DBUtil.transListIn(CodeEditUtil.list2string(new CodeFolderDao().getSubIdList(folderId)), params);
        new RecordSet().executeUpdate("update cloudstore_codesegment set rootfolder = ? where folderid in (" + objects[0] + ")", rootFolder, params);
    }

    /**
     * Sets rootfolder on a single file by id.
     */
    public void updateRootFolder(String id, String rootFolder) throws Exception {
        RecordSet rs = new RecordSet();

        String sql = "update cloudstore_codesegment set rootfolder = ? where id = ?";

        rs.executeUpdate(sql, new Object[]{rootFolder, id});
    }

    /**
     * Copies a folder under another folder, or moves it there when cutting is y. The source must
     * not be an app root itself (its root equal to its own id), otherwise OPERATING_NOT_PERMIT is
     * raised. A blank source id or a missing target gives INVALID_PARAMS, and any cutting value
     * other than y is treated as n.
     */
    public void copyFolder2Folder(String folderId, String targetId, String cutting, int userid) throws EcodeException, Exception {

        CodeFolderDao folderDao = new CodeFolderDao();

        if (StringUtils.isBlank(folderId)) {
            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
        }

        boolean folderExist = folderDao.checkFolderExist(targetId);

        if (!folderExist) {
            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
        }

        String rootFrom = folderDao.getRootFolder(folderId);

        if (StringUtils.equals(rootFrom, folderId)) {
            throw new EcodeException(ExceptionEnum.OPERATING_NOT_PERMIT);
        }

        if (!"y".equals(cutting)) {
            cutting = "n";
        }

        int depth = 0;

        RecordSet rs = new RecordSet();

        String rootId = UUID.randomUUID().toString().replaceAll("-", "");
        String selectRootSql = "select * from cloudstore_codefolder where id = ?";
        rs.executeQuery(selectRootSql, new Object[]{folderId});

        if (rs.next()) {
            String id = rs.getString("id");
            String name = rs.getString("name");
            String parentId = targetId;
            String description = rs.getString("description");
            // flownum is computed for this name under the target parent, with no folder type.
            int flowNum = folderDao.folderFlowNum(parentId, null, name);
            int deleted = 0;
            depth = rs.getInt("depth");
            String status = null;
            int type = rs.getInt("type");
            int viewAttr = rs.getInt("viewattr");
            int version = 1;
            // The new row's shownum is the source's shownum plus one.
            int showNum = rs.getInt("shownum") + 1;
            String attribute = rs.getString("attribute");

            if ("y".equals(cutting)) {
                // Moving rewrites the existing row's parent and flownum and clears its foldertype;
                // nothing under it is copied, its files take the target's app root.
                cuttingFolder(id, parentId, flowNum, null);
                updateRootFolderOfTree(id, folderDao.getRootFolder(targetId));
            } else {
                // A copy creates a new folder row under the target. Its id is a random UUID with
                // the dashes removed, 32 characters. It keeps the source's depth, type, view
                // attribute and attribute, with version 1, null status and no folder type.
                insertFolder(rootId, name, parentId, description, flowNum, deleted, depth, status, type, viewAttr, version, showNum, attribute, userid, null);
                String newAppId = folderDao.getRootFolder(targetId);
                // Files in the copied tree take the target's app root as their rootfolder.
                copyTree(folderId, rootId, userid, newAppId);
            }
        }
    }

    /**
     * This overload passes a null clientIp.
     */
    public void copyFolder2Type(String folderId, String targetId, String cutting, int userId) throws EcodeException, Exception {
        copyFolder2Type(folderId, targetId, cutting, userId, null);
    }

    /**
     * Copies a folder, or moves it when cutting is y, so that it sits at the root level under a
     * folder type and becomes an app of its own. A blank id or an unknown type gives
     * INVALID_PARAMS, and any cutting value other than y counts as n.
     */
    public void copyFolder2Type(String folderId, String targetId, String cutting, int userId, String clientIp) throws EcodeException, Exception {
        if (StringUtils.isBlank(folderId) || StringUtils.isBlank(targetId)) {
            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
        }

        if (!"y".equals(cutting)) {
            cutting = "n";
        }

        FolderTypeDao typeDao = new FolderTypeDao();
        boolean typeExist = typeDao.typeExist(targetId);

        if (!typeExist) {
            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
        }

        CodeFolderDao folderDao = new CodeFolderDao();

        RecordSet rs = new RecordSet();

        String rootId = UUID.randomUUID().toString().replaceAll("-", "");
        String selectRootSql = "select * from cloudstore_codefolder where id = ?";
        rs.executeQuery(selectRootSql, new Object[]{folderId});

        if (rs.next()) {

            String id = rs.getString("id");
            String name = rs.getString("name");
            String parentId = "root";
            String description = rs.getString("description");
            // flownum is computed under parent root within the target type.
            int flowNum = folderDao.folderFlowNum("root", targetId, name);
            int deleted = 0;
            int depth = rs.getInt("depth");
            String status = null;
            // The new folder is stored with type 0, whatever the source type was.
            int type = 0;
            int viewAttr = rs.getInt("viewattr");
            int version = 1;
            int showNum = rs.getInt("shownum") + 1;
            String attribute = rs.getString("attribute");

            if ("y".equals(cutting)) {
                // The moved folder becomes an app root: its files take it as their root, and it
                // gets the default configuration as a copy does.
                cuttingFolder(id, null, flowNum, targetId);
                updateRootFolderOfTree(id, id);
                folderDao.generalConfiguration(id);
            } else {
                // A copy creates a new folder with parent root and foldertype targetId. Its files
                // use the new folder id as their app root, and generalConfiguration runs on it
                // after the tree is copied.
                insertFolder(rootId, name, parentId, description, flowNum, deleted, depth, status, type, viewAttr, version, showNum, attribute, userId, targetId);
                copyTree(folderId, rootId, userId, rootId);
                folderDao.generalConfiguration(rootId);
            }
        }
    }

    /**
     * Copies a folder beside itself: same parent and folder type, a new random id, shownum plus
     * one, and flownum recomputed for the name under that parent and type. A blank or unknown
     * folder id gives INVALID_PARAMS.
     */
    public void copyFolder(String folderId, String cutting, int userid) throws EcodeException, Exception {

        CodeFolderDao folderDao = new CodeFolderDao();

        if (StringUtils.isBlank(folderId)) {
            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
        }

        boolean folderExist = folderDao.checkFolderExist(folderId);

        if (!folderExist) {
            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
        }

        if ("y".equals(cutting)) {

        } else {
            cutting = "n";

            int depth = 0;

            RecordSet rs = new RecordSet();

            String rootId = UUID.randomUUID().toString().replaceAll("-", "");
            String selectRootSql = "select * from cloudstore_codefolder where id = ?";
            rs.executeQuery(selectRootSql, new Object[]{folderId});

            if (rs.next()) {
                String name = rs.getString("name");
                String parentId = rs.getString("parentId");
                String folderType = rs.getString("folderType");
                String description = rs.getString("description");
                int flowNum = folderDao.folderFlowNum(parentId, folderType, name);
                int deleted = 0;
                depth = rs.getInt("depth");
                String status = null;
                int type = rs.getInt("type");
                int viewAttr = rs.getInt("viewattr");
                int version = 1;
                int showNum = rs.getInt("shownum") + 1;
                String attribute = rs.getString("attribute");

                insertFolder(rootId, name, parentId, description, flowNum, deleted, depth, status, type, viewAttr, version, showNum, attribute, userid, folderType);
                // The copied files use the new folder's id as their rootfolder.
                copyTree(folderId, rootId, userid, rootId);
            }
        }
    }

    //递归拷贝
    public void copyTree(String folderId, String newId, int userId, String newAppId) throws Exception {

        // Copies one folder level into newId: first its non-deleted files, then its resources,
        // then each non-deleted subfolder, recursing into each one with the same userId and
        // newAppId. A failure on one row is printed and that row is skipped. Each executeQuery
        // replaces rs's results, so every loop finishes before the next query runs; recursive
        // calls use their own RecordSetTrans.
        CodeFolderDao folderDao = new CodeFolderDao();

        String selectFolder = "select * from cloudstore_codefolder where deleted = ? and parentid = ?";

        String selectCode = "select * from cloudstore_codesegment where deleted = ? and folderid = ?";

        String selectRes = "select * from cloudstore_resource where parentid = ?";

        // Autocommit is off for rs, and the commit at the end runs after all three loops.
        RecordSetTrans rs = new RecordSetTrans();
        rs.setAutoCommit(false);

        rs.executeQuery(selectCode, new Object[]{0, folderId});

        int deleted = 0;

        while (rs.next()) {
            try {
                // Each copied file gets a new id, version 1, type 0 and the caller as creator,
                // with shownum and mergenum one higher than the source. It keeps the same
                // attachment and compiled ids and the same import and export modules, so both rows
                // point at the same stored content.
                String nextId = UUID.randomUUID().toString().replaceAll("-", "");
                String newFolderId = newId;
                int version = 1;
                String name = rs.getString("name");
                String fileExtension = rs.getString("fileextension");
                String category = rs.getString("category");
                int creator = userId;
                int attachmentId = rs.getInt("attachmentid");
                int compiledId = rs.getInt("compiledid");
                int flowNum = rs.getInt("flownum");
                String status = rs.getString("status");
                int type = 0;
                int viewAttr = rs.getInt("viewattr");
                String state = rs.getString("state");
                String attribute = rs.getString("attribute");
                int shownum = rs.getInt("shownum") + 1;
                int mergeNum = rs.getInt("mergenum") + 1;

                String impModule = rs.getString("impmodule");

                String expModule = rs.getString("expmodule");

                // insertFile throws for a name that CodeEditUtil.regulatedName rejects, and the
                // catch below turns that into a skipped file.
                insertFile(nextId, newFolderId, version, name, fileExtension, category, creator, attachmentId, compiledId, flowNum, deleted, status, type, viewAttr, state, attribute, shownum, mergeNum, impModule, expModule, newAppId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        rs.executeQuery(selectRes, new Object[]{folderId});

        while (rs.next()) {
            try {
                String nextId = UUID.randomUUID().toString().replaceAll("-", "");
                String name = rs.getString("name");
                String extension = rs.getString("extension");
                String parentId = rs.getString("parentid");
                String category = rs.getString("category");
                String route = rs.getString("route");
                String status = rs.getString("status");
                String originId = rs.getString("originid");
                int flownum = rs.getInt("flownum");
                int shownum = rs.getInt("shownum");
                int attachid = rs.getInt("attachid");
                int size = rs.getInt("filesize");

                // category holds a filesystem path here, and a resource whose path does not exist
                // is skipped.
                File from = new File(category);

                if (from.exists()) {

                    ResourceDao resourceDao = new ResourceDao();

                    // The destination directory is built from the root path, then
                    // PathConst.DEFAULT_CATEGORY, then the new folder's app root id, then
                    // resources, then the source folder's relative path from ResourceDao.filePath.
                    // It is created when absent.
                    String rootPath = EcodeUtil.getRootPath();
                    String rootId = folderDao.getRootFolder(newId);
                    String cusPath = resourceDao.filePath(folderId);
                    String outPath = rootPath + PathConst.DEFAULT_CATEGORY + rootId + File.separator + "resources" + File.separator;
                    String newCategory = outPath + cusPath;

                    File to = new File(newCategory);
                    if (!to.exists()) {
                        to.mkdirs();
                    }
                    // The stored category gets the file name appended, and the route is derived
                    // from it by CodeEditUtil.route.
                    newCategory += name;
                    String newRoute = CodeEditUtil.route(newCategory, name);

                    EcodeResource res = new EcodeResource();
                    res.setId(nextId);
                    res.setName(name);
                    res.setExtension(extension);
                    res.setParentId(newId);
                    res.setCategory(newCategory);
                    res.setRoute(newRoute);
                    res.setStatus(status);
                    res.setFlowNum(flownum);
                    res.setShowNum(shownum);
                    res.setAttachId(attachid);
                    res.setFileSize(size);
                    res.setOriginId(originId);

                    // The file is copied into the destination directory before the resource row
                    // pointing at the new folder is added.
                    FileUtils.copy(from, to);

                    resourceDao.add(res);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        rs.executeQuery(selectFolder, new Object[]{0, folderId});

        while (rs.next()) {

            try {

                String nextId = UUID.randomUUID().toString().replaceAll("-", "");
                String oldId = rs.getString("id");
                String name = rs.getString("name");
                String parentId = newId;
                String description = rs.getString("description");
                // Subfolders get flownum recomputed under the new parent, depth 0, no folder type
                // and shownum plus one.
                int flowNum = folderDao.folderFlowNum(parentId, null, name);
                int depth = 0;
                String status = null;
                int type = rs.getInt("type");
                int viewAttr = rs.getInt("viewattr");
                int version = 1;
                int showNum = rs.getInt("shownum") + 1;
                String attribute = rs.getString("attribute");

                insertFolder(nextId, name, newId, description, flowNum, deleted, depth, status, type, viewAttr, version, showNum, attribute, userId, null);

                copyTree(oldId, nextId, userId, newAppId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        rs.commit();
    }

    /**
     * Inserts one folder row in its own transaction, stamping creation and modification with the
     * current date and time. The 19 values follow the column list in order.
     */
    public void insertFolder(String id, String name, String parentId, String description
            , int flowNum, int deleted, int depth, String status, int type, int viewAttr
            , int version, int showNum, String attribute, int userid, String folderType) throws Exception {

        String date = DateUtil.getNowDate();
        String time = DateUtil.getNowTime();

        RecordSetTrans rs = new RecordSetTrans();
        rs.setAutoCommit(false);

        String insertFolder = "insert into cloudstore_codefolder (id,name,parentid,description,flownum,deleted,depth,status,type,viewattr,version,shownum,attribute,createdate,createtime,modifydate,modifytime,creater,foldertype) values (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?)";

        rs.executeUpdate(insertFolder, new Object[]{id, name, parentId, description,
                flowNum, deleted, depth, status, type, viewAttr,
                version, showNum, attribute, date, time, date, time, userid, folderType});

        rs.commit();
    }

    /**
     * Moves a folder by rewriting its parent, flownum and foldertype, and touches its modification
     * date and time. A blank id does nothing, and a blank parent becomes root. Errors are printed
     * and not rethrown.
     */
    public void cuttingFolder(String id, String parentId, int flownum, String folderType) {
        if (StringUtils.isBlank(id)) {
            return;
        }

        if (StringUtils.isBlank(parentId)) {
            parentId = "root";
        }

        try {

            RecordSet rs = new RecordSet();
            String sql = "update cloudstore_codefolder set flownum=?,foldertype=?,parentid=?,modifydate=?,modifytime=? where id=?";
            rs.executeUpdate(sql, new Object[]{flownum, folderType, parentId, DateUtil.getNowDate(), DateUtil.getNowTime(), id});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts one code row with 25 values in the column order of insertSegmentSql, with creation
     * and modification stamped now. A name that CodeEditUtil.regulatedName rejects raises a plain
     * Exception before any write.
     */
    private void insertFile(String id, String folderId, int version, String name, String fileExtension
            , String category, int creater, int attachId, int compiledId, int flowNum, int deleted
            , String status, int type, int viewAttr, String state, String attribute, int showNum
            , int mergeNum, String impModule, String expModule, String rootFolder) throws Exception {

        if (!CodeEditUtil.regulatedName(name)) {
            throw new Exception("Special characters are not allowed");
        }

        String date = DateUtil.getNowDate();
        String time = DateUtil.getNowTime();

        RecordSetTrans rs = new RecordSetTrans();

        String insertFile = "insert into cloudstore_codesegment (id,folderid,version,name,fileextension,category,creater,attachmentid,compiledid,flownum,deleted,status,type,viewattr,state,attribute,shownum,mergenum,impModule,expModule,rootFolder,createdate,createtime,modifydate,modifytime) values (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?)";

        rs.executeUpdate(insertFile, new Object[]{id, folderId, version, name, fileExtension, category
                , creater, attachId, compiledId, flowNum, deleted, status, type, viewAttr
                , state, attribute, showNum, mergeNum, impModule, expModule, rootFolder
                , date, time, date, time});

        rs.commit();
    }


    /**
     * Finds the entry by name among rows with folderid system and deleted 1. It returns false only
     * when the stored modification date and time both equal the given ones; a missing row or any
     * difference gives true. updateEcodeTime records a new stamp for the same row.
     */
    public boolean ecodeChanged(String name, String date, String time) {
        RecordSet rs = new RecordSet();
        String selectSql = "select id,modifydate,modifytime from cloudstore_codesegment where folderid = ? and deleted = ? and name = ?";
        rs.executeQuery(selectSql, new Object[]{"system", 1, name});
        if (rs.next()) {
            String modifydate = rs.getString("modifydate");
            String modifytime = rs.getString("modifytime");

            if (StringUtils.equals(date, modifydate) && StringUtils.equals(time, modifytime)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the given date and time to the first row found by the same lookup as ecodeChanged.
     * Failures are logged through BaseBean and printed.
     */
    public void updateEcodeTime(String name, String date, String time) {
        RecordSet rs = new RecordSet();
        String selectSql = "select id from cloudstore_codesegment where folderid = ? and deleted = ? and name = ?";
        String updateSql = "update cloudstore_codesegment set modifydate = ?, modifytime = ? where id = ?";
        try {
            rs.executeQuery(selectSql, new Object[]{"system", 1, name});
            if (rs.next()) {
                String id = rs.getString("id");
                rs.executeUpdate(updateSql, new Object[]{date, time, id});
            }
        } catch (Exception e) {
            new BaseBean().writeLog("ecode updateEcodeTime error");
            e.printStackTrace();
        }
    }

    /**
     * Returns the file's mergenum, or 0 when the id has no row.
     */
    public int getMergeNum(String id) {
        RecordSet rs = new RecordSet();
        rs.executeQuery("select mergenum from cloudstore_codesegment where id = ?", new Object[]{id});
        if (rs.next()) {
            return rs.getInt("mergenum");
        }

        return 0;
    }

    /**
     * Returns the raw stored impmodule string, not the parsed list, or null when the id has no
     * row.
     */
    public String getImpModule(String id) {
        RecordSet rs = new RecordSet();
        rs.executeQuery("select impmodule from cloudstore_codesegment where id = ?", new Object[]{id});
        if (rs.next()) {
            return rs.getString("impmodule");
        }

        return null;
    }

    public String getExpModule(String id) {
        RecordSet rs = new RecordSet();
        rs.executeQuery("select expmodule from cloudstore_codesegment where id = ?", new Object[]{id});
        if (rs.next()) {
            return rs.getString("expmodule");
        }

        return null;
    }

    /**
     * This helper and the two that follow set one file's mergenum to a fixed band: MID for a file
     * with neither import nor export, MID_START for an exporter, and MID_END for a file that only
     * imports. Errors are printed.
     */
    public void midMergeNum(String id) {
        try {
            RecordSet rs = new RecordSet();
            String sql = "update cloudstore_codesegment set mergenum = ? where id = ?";
            rs.executeUpdate(sql, new Object[]{CodeNumConst.MID, id});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void midStartMergeNum(String id) {
        try {
            RecordSet rs = new RecordSet();
            String sql = "update cloudstore_codesegment set mergenum = ? where id = ?";
            rs.executeUpdate(sql, new Object[]{CodeNumConst.MID_START, id});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void midEndMergeNum(String id) {
        try {
            RecordSet rs = new RecordSet();
            String sql = "update cloudstore_codesegment set mergenum = ? where id = ?";
            rs.executeUpdate(sql, new Object[]{CodeNumConst.MID_END, id});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets an exact mergenum; a blank id does nothing.
     */
    public void updateMergeNum(String id, int num) {
        if (StringUtils.isBlank(id)) {
            return;
        }

        try {
            RecordSet rs = new RecordSet();
            String sql = "update cloudstore_codesegment set mergenum = ? where id = ? ";
            rs.executeUpdate(sql, new Object[]{num, id});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recomputes merge order for an app's js files in two passes. The first pass puts each file in
     * a band: no imports and no export gives MID, imports without an export give MID_END, and any
     * file with an export gets MID_START. The second pass places, one at a time through
     * checkMergeNum, the files now at MID_START that also import something. Exporters without
     * imports stay at MID_START.
     */
    public void intMergeNum(String rootFolder) {
        if (StringUtils.isBlank(rootFolder)) {
            return;
        }

        CodeFolderDao folderDao = new CodeFolderDao();
        CodeEditDao editDao = new CodeEditDao();
        RecordSet rs = new RecordSet();

        try {
            List<CodeSegment> files = getFiles(rootFolder, "js");
            for (CodeSegment code : files) {
                // An error on a single file is ignored and the loop moves on.
                try {
                    int mergeNum = code.getMergeNum();
                    String id = code.getId();
                    String expModule = code.getExpModule();
                    List<String> impModule = code.getImpModule();
                    int length = impModule.size();
                    if (StringUtils.isBlank(expModule) && length == 0) {
                        midMergeNum(id);
                        continue;
                    }

                    if (StringUtils.isBlank(expModule) && length > 0) {
                        midEndMergeNum(id);
                        continue;
                    }

                    midStartMergeNum(id);
                } catch (Exception e) {
                }
            }

            /*
             * 将mid_start的按顺序进行一次排序
             */
            files = getFilesByNum(rootFolder, "js", CodeNumConst.MID_START);

            for (CodeSegment code : files) {
                try {
                    int mergeNum = code.getMergeNum();
                    String id = code.getId();
                    String expModule = code.getExpModule();
                    List<String> impModule = code.getImpModule();
                    int length = impModule.size();
                    if (length > 0) {
                        checkMergeNum(rootFolder, id);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Places one file's mergenum relative to the other files in its app. A file with neither
     * import nor export gets MID. Export only gives one below the app's lowest number, so a lowest
     * of 100 gives 99. Import only takes the app's highest number as it is. With both, max is the
     * highest number among exporters of its imports and min is the lowest among importers of its
     * export, and the file goes right after max.
     */
    public void checkMergeNum(String rootFolder, String id) {
        if (StringUtils.isBlank(id) || StringUtils.isBlank(rootFolder)) {
            return;
        }

        try {
            int mergeNum = 0, num;
            String impModule = getImpModule(id);
            String expModule = getExpModule(id);
            List<String> impModuleList = CodeEditUtil.string2List(impModule);

            int length = impModuleList.size();

            if (StringUtils.isBlank(expModule) && length == 0) {
                //mid
                midMergeNum(id);
            } else if (StringUtils.isNotBlank(expModule) && length == 0) {
                // minMergenum falls back to MID_START when the app has no value, giving MID_START
                // - 1.
                num = minMergenum(rootFolder) - 1;
                updateMergeNum(id, num);
            } else if (StringUtils.isBlank(expModule) && length > 0) {
                // maxMergenum falls back to MID_END when the app has no value.
                num = maxMergenum(rootFolder);
                updateMergeNum(id, num);
            } else {
                // max falls back to MID when nothing exports the imports, and min falls back to
                // MID_END when nothing imports the export.
                int max = maxMergenum(rootFolder, impModuleList);
                int min = minMergenum(rootFolder, expModule);
                // When there is room between them, max 5 and min 8 give 6 and nothing else moves.
                if (max + 1 < min) {
                    num = max + 1;
                    updateMergeNum(id, num);
                } else if (max + 1 == min) {
                    num = max + 1;
                    increaseByNum(rootFolder, min);
                    updateMergeNum(id, num);
                } else if (max == min) {
                    num = max + 1;
                    decreaseByNum(rootFolder, max);
                    decreaseByImpModule(rootFolder, impModuleList);
                    updateMergeNum(id, num);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This overload looks up the file's root folder first. A file without a row gives a null root,
     * which the two-argument form treats as blank and ignores.
     */
    public void checkMergeNum(String id) {
        if (StringUtils.isBlank(id)) {
            return;
        }

        String rootFolder = getRootFolder(id);

        checkMergeNum(rootFolder, id);
    }

    /**
     * Adds 1 to the mergenum of every non-deleted file in the app at or above num, in one
     * transaction that is rolled back on failure.
     */
    public void increaseByNum(String roorFolder, int num) {
        if (StringUtils.isBlank(roorFolder)) {
            return;
        }

        RecordSetTrans rs = new RecordSetTrans();

        try {
            rs.setAutoCommit(false);

            String sql = "update cloudstore_codesegment set mergenum = mergenum + 1 where deleted = ? and rootfolder = ? and mergenum >= ?";

            rs.executeUpdate(sql, new Object[]{0, roorFolder, num});

            rs.commit();
        } catch (Exception e) {
            rs.rollback();
            e.printStackTrace();
        }
    }

    /**
     * Subtracts 2 from the mergenum of every non-deleted file in the app below num, in one
     * transaction that is rolled back on failure.
     */
    public void decreaseByNum(String rootFolder, int num) {
        if (StringUtils.isBlank(rootFolder)) {
            return;
        }

        RecordSetTrans rs = new RecordSetTrans();

        try {
            rs.setAutoCommit(false);

            String sql = "update cloudstore_codesegment set mergenum = mergenum - 2 where deleted = ? and rootfolder = ? and mergenum < ?";

            rs.executeUpdate(sql, new Object[]{0, rootFolder, num});

            rs.commit();
        } catch (Exception e) {
            rs.rollback();
            e.printStackTrace();
        }
    }

    /**
     * Finds the files whose mergenum equals the highest mergenum among the app's exporters of any
     * listed module, and lowers each by 2 through minus2. An empty list returns before any query.
     */
    public void decreaseByImpModule(String rootFolder, List<String> impModule) {
        if (StringUtils.isBlank(rootFolder)) {
            return;
        }

        RecordSetTrans rs = new RecordSetTrans();

        try {
            rs.setAutoCommit(false);

            int length = impModule.size();
            if (length == 0) {
                return;
            }

            StringBuilder sb = new StringBuilder();
            String sql = "select id from cloudstore_codesegment where mergenum = ( select max(mergenum) as num from cloudstore_codesegment ";
            String sqlwhere = " where deleted = ? and rootfolder = ? ";
            sb.append(sql).append(sqlwhere);
            sb.append(" and (");
            for (int i = 0; i < length - 1; i++) {
                sb.append(" expmodule = ?");
                sb.append(" or ");
            }
            sb.append(" expmodule = ? )");
            sb.append(")");

            List<Object> params = new ArrayList<>();
            params.add(0);
            params.add(rootFolder);
            params.addAll(impModule);

            // Each minus2 call runs on its own RecordSet, so commit and rollback on rs cover only
            // this select.
            rs.executeQuery(sb.toString(), params.toArray());

            while (rs.next()) {
                String id = rs.getString("id");
                minus2(id);
            }
            rs.commit();
        } catch (Exception e) {
            rs.rollback();
            e.printStackTrace();
        }
    }

    /**
     * Lowers one file's mergenum by 2; a blank id does nothing.
     */
    public void minus2(String id) {
        if (StringUtils.isBlank(id)) {
            return;
        }

        RecordSet rs = new RecordSet();
        String sql = "update cloudstore_codesegment set mergenum = mergenum - 2 where id = ?";
        rs.executeUpdate(sql, new Object[]{id});
    }


    /**
     * Lists the non-deleted files with the given extension in the app that contains folderId,
     * ordered by mergenum. Names are combined with flownum, and import lists are parsed by
     * CodeEditUtil.string2List. A folder with no app root gives an empty list.
     */
    public List<CodeSegment> getFiles(String folderId, String fileExtension) {
        CodeFolderDao folderDao = new CodeFolderDao();

        List<CodeSegment> result = new ArrayList<>();

        String rootFolder = folderDao.getRootFolder(folderId);

        if (StringUtils.isBlank(rootFolder)) {
            return result;
        }

        RecordSet recordSet = new RecordSet();
        String sql = "select id,name,flownum,mergenum,impmodule,expmodule,attachmentid,compiledid from cloudstore_codesegment where deleted = ? and rootfolder = ? and fileextension = ? order by mergenum asc";
        recordSet.executeQuery(sql, new Object[]{0, rootFolder, fileExtension});
        while (recordSet.next()) {
            CodeSegment file = new CodeSegment();
            String id = recordSet.getString("id");
            String name = recordSet.getString("name");
            String impModule = recordSet.getString("impmodule");
            String expModule = recordSet.getString("expmodule");
            int flowNum = recordSet.getInt("flownum");
            int mergenum = recordSet.getInt("mergenum");
            int attachmentId = recordSet.getInt("attachmentid");
            int compiledId = recordSet.getInt("compiledid");
            name = CodeEditUtil.flowName(name, flowNum);
            file.setId(id);
            file.setName(name);
            file.setFlowNum(flowNum);
            file.setMergeNum(mergenum);
            file.setAttachmentId(attachmentId);
            file.setCompiledId(compiledId);
            file.setImpModule(CodeEditUtil.string2List(impModule));
            file.setExpModule(expModule);
            result.add(file);
        }
        return result;
    }

    /**
     * Works like getFiles but keeps only one exact mergenum, and reads no attachment ids and no
     * ordering.
     */
    public List<CodeSegment> getFilesByNum(String folderId, String fileExtension, int mergeNum) {
        CodeFolderDao folderDao = new CodeFolderDao();

        List<CodeSegment> result = new ArrayList<>();

        String rootFolder = folderDao.getRootFolder(folderId);

        if (StringUtils.isBlank(rootFolder)) {
            return result;
        }

        RecordSet recordSet = new RecordSet();
        String sql = "select id,name,flownum,mergenum,impmodule,expmodule from cloudstore_codesegment where deleted = ? and rootfolder = ? and fileextension = ? and mergenum = ?";
        recordSet.executeQuery(sql, new Object[]{0, rootFolder, fileExtension, mergeNum});
        while (recordSet.next()) {
            CodeSegment file = new CodeSegment();
            String id = recordSet.getString("id");
            String name = recordSet.getString("name");
            String impModule = recordSet.getString("impmodule");
            String expModule = recordSet.getString("expmodule");
            int flowNum = recordSet.getInt("flownum");
            int mergenum = recordSet.getInt("mergenum");
            name = CodeEditUtil.flowName(name, flowNum);
            file.setId(id);
            file.setName(name);
            file.setFlowNum(flowNum);
            file.setMergeNum(mergenum);
            file.setImpModule(CodeEditUtil.string2List(impModule));
            file.setExpModule(expModule);
            result.add(file);
        }
        return result;
    }


    /**
     * Orders files in memory in four groups: exporters that import nothing, then files with
     * neither, then files that both import and export (ordered by checkOrderV2), then files that
     * only import. Classified items are removed from the passed list by index, walking backwards
     * so that removals do not shift unvisited indexes. Because of that walk, each of the three
     * classified groups holds its items in reverse of input order. An empty list is returned as it
     * is.
     */
    public List<CodeSegment> sortFolder(List<CodeSegment> list) {
        List<CodeSegment> result = new ArrayList<>();
        try {
            int length = list.size();

            if (length == 0) {
                return list;
            }

            List<CodeSegment> midList = new ArrayList<>();
            List<CodeSegment> startList = new ArrayList<>();
            List<CodeSegment> endList = new ArrayList<>();

            for (int i = length - 1; i >= 0; i--) {
                CodeSegment code = list.get(i);
                int mergenum = code.getMergeNum();
                String expModule = code.getExpModule();
                List<String> impModule = code.getImpModule();
                int len = impModule != null ? impModule.size() : 0;

                if (StringUtils.isBlank(expModule) && len == 0) {
                    midList.add(code);
                    list.remove(i);
                } else if (StringUtils.isNotBlank(expModule) && len == 0) {
                    startList.add(code);
                    list.remove(i);
                } else if (StringUtils.isBlank(expModule) && len > 0) {
                    endList.add(code);
                    list.remove(i);
                }
            }

            list = checkOrderV2(list);

            result.addAll(startList);
            result.addAll(midList);
            result.addAll(list);
            result.addAll(endList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After an exception, the partly filled result is returned.
        return result;
    }

    /**
     * Makes one pass over all pairs, with i from the end and j before it. Whenever the later item
     * i exports a module that the earlier item j imports, the two swap so the exporter moves
     * ahead; for example, [A importing x, B exporting x] becomes [B, A]. A pair that imports from
     * each other throws ILLEGAL_IMP_EXP, which this method's own catch prints before returning the
     * list as ordered so far.
     */
    public List<CodeSegment> checkOrder(List<CodeSegment> list) throws Exception {
        try {
            int length = list.size();
            for (int i = length - 1; i >= 0; i--) {
                CodeSegment codei = list.get(i);
                String expModulei = codei.getExpModule();
                List<String> impModulei = codei.getImpModule();

                for (int j = i - 1; j >= 0; j--) {
                    CodeSegment codej = list.get(j);
                    String expModulej = codej.getExpModule();
                    List<String> impModulej = codej.getImpModule();
                    /**
                     * 对于任意i,j
                     * 判断i的expModule是否是在j的impModule中 而且 判断j的expModule在i的imp中
                     * 如果上面同时满足 那么抛出路由环 异常
                     * 如果只有第一个满足，则直接交换位置
                     */
                    boolean checkImpExp = checkImpExp(expModulei, impModulej);
                    boolean illegal = checkImpExp(expModulej, impModulei);
                    if (checkImpExp && illegal) {
                        throw new EcodeException(ExceptionEnum.ILLEGAL_IMP_EXP);
                    }

                    if (checkImpExp) {
                        list = swap(i, j, list);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Runs the same pair scan until the first swap, then hands the list to checkOrder for a full
     * pass. With no swap, the list comes back unchanged. The mutual-import case is handled as in
     * checkOrder.
     */
    public List<CodeSegment> checkOrderV2(List<CodeSegment> list) throws Exception {
        /**
         * 检查路由环，发现第一处需要交换的位置后交给checkOrder继续排序
         */
        boolean flag = false;
        try {
            int length = list.size();
            for (int i = length - 1; i >= 0; i--) {
                CodeSegment codei = list.get(i);
                String expModulei = codei.getExpModule();
                List<String> impModulei = codei.getImpModule();

                for (int j = i - 1; j >= 0; j--) {
                    CodeSegment codej = list.get(j);
                    String expModulej = codej.getExpModule();
                    List<String> impModulej = codej.getImpModule();
                    /**
                     * 对于任意i,j
                     * 判断i的expModule是否是在j的impModule中 而且 判断j的expModule在i的imp中
                     * 如果上面同时满足 那么抛出路由环 异常
                     * 如果只有第一个满足，则直接交换位置
                     */
                    boolean checkImpExp = checkImpExp(expModulei, impModulej);
                    boolean illegal = checkImpExp(expModulej, impModulei);
                    if (checkImpExp && illegal) {
                        throw new EcodeException(ExceptionEnum.ILLEGAL_IMP_EXP);
                    }

                    if (checkImpExp) {
                        list = swap(i, j, list);
                        flag = true;
                    }

                    if (flag) {
                        break;
                    }
                }
                if (flag) {
                    break;
                }
            }
            if (flag) {
                return checkOrder(list);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * True when expModule is not blank and equals an entry of impModule. A blank export, or an
     * exception such as iterating a null list, gives false.
     */
    public boolean checkImpExp(String expModule, List<String> impModule) {
        try {
            if (StringUtils.isBlank(expModule)) {
                return false;
            }
            for (String s : impModule) {
                if (StringUtils.equals(expModule, s)) {
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Exchanges the items at i and j in place and returns the same list. An index error is
     * printed, and the list is returned unchanged.
     */
    public List<CodeSegment> swap(int i, int j, List<CodeSegment> list) {
        try {
            CodeSegment tmp = list.get(i);
            list.set(i, list.get(j));
            list.set(j, tmp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * Creates or overwrites a code file and returns its id. The name must pass
     * CodeEditUtil.regulatedName and must not start with compiled_. The extension must be js, css
     * or md, compared case-insensitively; css files start in pre-state and the others with an
     * empty state. Import and export modules are taken from the source by CodeEditUtil, and the
     * app root comes from the folder.
     */
    public String add(CodeSegment code) throws Exception {
        if (code == null) {
            throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
        }
        CodeFolderDao folderDao = new CodeFolderDao();

        String id;
        String folderId = code.getFolderId();
        String name = code.getName();
        String extension = code.getFileExtension();
        String content = code.getContent();
        String attribute = code.getAttribute();
        String compiledContent = code.getCompiledContent();
        String filecode = UUID.randomUUID().toString().replaceAll("-", "");
        String impModule = CodeEditUtil.impModule(content);
        String expModule = CodeEditUtil.expModule(content);
        String rootFolder = folderDao.getRootFolder(folderId);
        int deleted = 0;
        int viewAttr = code.getViewAttr();
        int flowNum = 0;
        int userID = code.getCreater();
        int type = 0;

        if (!CodeEditUtil.regulatedName(name)) {
            throw new EcodeException(ExceptionEnum.ILLEGAL_SPECIAL_CHARACTER);
        }

        if (name.startsWith("compiled_")) {
            throw new EcodeException(ExceptionEnum.ILLEGAL_PREFIX);
        }

        String state = "";

        if (StringUtils.isBlank(name)) {
            throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
        }
        if (!"js".equalsIgnoreCase(extension)) {
            if ("css".equalsIgnoreCase(extension)) {
                state = "pre-state";
            } else if ("md".equalsIgnoreCase(extension)) {

            } else {
                throw new EcodeException(ExceptionEnum.ILLEGAL_EXTENSION);
            }
        }
        // The name keeps only the part before its first dot and gets the extension appended, so
        // main.min.js with extension js becomes main.js.
        if (name.indexOf(".") > -1) {
            name = name.split("\\.")[0];
        }
        name = name + "." + extension;

        boolean folderExist = folderDao.checkFolder(folderId);
        if (!folderExist) {
            throw new EcodeException(ExceptionEnum.NOT_EXIST_FOLDER);
        }

        int newVersion = 1;
        int lastVersion = 0;
        int attachmentId;
        int compiledId;

        String date = DateUtil.getNowDate();
        String time = DateUtil.getNowTime();

        // Source and compiled texts are formatted and stored as two new attachments before the
        // existing-row check, so both paths below use fresh attachment ids.
        content = CodeEditUtil.fromatContent(content);
        attachmentId = EcodeUtil.newAttachment(name, content);

        compiledContent = CodeEditUtil.fromatContent(compiledContent);
        compiledId = EcodeUtil.newAttachment(name, compiledContent);

        String selectSql = "select id,attachmentid from cloudstore_codesegment where folderid = ? and deleted = ? and name = ? and flownum = ?";

        String insertFileSql = "insert into cloudstore_codesegment (id,folderid,version,name,attachmentid,compiledid,fileextension,category,flownum,creater,deleted,status,type,viewattr,attribute,createdate,createtime,modifydate,modifytime,impmodule,expmodule,rootfolder,mergenum,state) values (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?)";

        String updateSql = "update cloudstore_codesegment set attachmentid=?,compiledid=?,type=?,viewattr=?,attribute=?,impmodule=?,expmodule=?,state=?,modifydate=?,modifytime=? where id=?";

        RecordSet rs = new RecordSet();

        try {

            FolderVersionDao recordDao = new FolderVersionDao();

            // An existing non-deleted file in the same folder with the same name and flownum 0 is
            // overwritten in place, and the change is recorded with its old and new attachment
            // ids. Otherwise a new row is inserted with mergenum MID, and the insert is recorded.
            rs.executeQuery(selectSql, new Object[]{folderId, 0, name, flowNum});
            if (rs.next()) {
                id = rs.getString("id");
                int originContent = rs.getInt("attachmentid");
                rs.executeUpdate(updateSql, new Object[]{attachmentId, compiledId, type, viewAttr, attribute, impModule, expModule, state, date, time, id});
                recordDao.recordForUpdateFile(rootFolder, id, name, name, String.valueOf(originContent), String.valueOf(attachmentId), userID);
            } else {
                rs.executeUpdate(insertFileSql, new Object[]{filecode, folderId, newVersion, name, attachmentId
                        , compiledId, extension, null, flowNum, userID, deleted, null, type, viewAttr, attribute, date
                        , time, date, time, impModule, expModule, rootFolder, CodeNumConst.MID, state});
                id = filecode;
                name = CodeEditUtil.flowName(name, flowNum);
                recordDao.recordForInsertFile(rootFolder, filecode, name, String.valueOf(attachmentId), userID);
            }
        } catch (Exception e) {
            throw e;
        }

        return id;
    }

    /**
     * Lists the non-deleted md files in the folder ids from CodeFolderDao.getSubIdList, each with
     * id and flow-combined name only. An empty id list gives an empty list without a query.
     */
    public List mdList(String folderId) {
        List<CodeSegment> codes = new ArrayList<>();
        CodeFolderDao folderDao = new CodeFolderDao();
        List subIds = folderDao.getSubIdList(folderId);
        String ids = StringUtils.join(subIds.toArray(), ",");
        if (subIds.size() > 0) {
            List<String> params = new ArrayList<>();
            Object[] objects = DBUtil.transListIn(ids, params);
            String sql = "select id,name,flownum from cloudstore_codesegment where deleted = ? and fileextension = ? and folderid in (" + objects[0] + ")";
            RecordSet rs = new RecordSet();
            rs.executeQuery(sql, new Object[]{0, "md", params});
            while (rs.next()) {
                String id = rs.getString("id");
                int flownum = rs.getInt("flownum");
                String name = rs.getString("name");
                name = CodeEditUtil.flowName(name, flownum);
                CodeSegment code = new CodeSegment();
                code.setId(id);
                code.setName(name);
                codes.add(code);
            }

        }

        return codes;
    }

    /**
     * Lists the md files of one app with their source text. A failed attachment read leaves
     * content null for that file.
     */
    public List mdListWithContent(String appId) {
        List<CodeSegment> codes = new ArrayList<>();

        String sql = "select id,name,flownum,attachmentid from cloudstore_codesegment where deleted = ? and fileextension = ? and rootfolder = ? ";

        RecordSet rs = new RecordSet();

        rs.executeQuery(sql, new Object[]{0, "md", appId});

        while (rs.next()) {
            String id = rs.getString("id");
            int flownum = rs.getInt("flownum");
            String name = rs.getString("name");
            name = CodeEditUtil.flowName(name, flownum);
            int attachmentId = rs.getInt("attachmentid");
            String content = null;
            try {
                content = EcodeUtil.getAttachContent(attachmentId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            CodeSegment code = new CodeSegment();
            code.setId(id);
            code.setName(name);
            code.setContent(content);
            codes.add(code);
        }

        return codes;
    }

    /**
     * Lists the md files of several apps with their content and app id. A null or empty list
     * returns an empty list.
     */
    public List<CodeSegment> mdList(List<String> appIdList) {
        List<CodeSegment> codes = new ArrayList<>();

        if (appIdList == null || appIdList.size() == 0) {
            return codes;
        }

        List<String> params = new ArrayList<>();
        Object objects[] = DBUtil.transListIn(CodeEditUtil.list2string(appIdList), params);

        String sql = "select id,name,flownum,attachmentid,rootfolder from cloudstore_codesegment where deleted = ? and fileextension = ? and rootfolder in (" + objects[0] + ")";

        RecordSet rs = new RecordSet();

        rs.executeQuery(sql, new Object[]{0, "md", params});

        while (rs.next()) {
            String id = rs.getString("id");
            int flownum = rs.getInt("flownum");
            String appId = rs.getString("rootfolder");
            String name = rs.getString("name");
            name = CodeEditUtil.flowName(name, flownum);
            int attachmentId = rs.getInt("attachmentid");
            String content = null;
            try {
                content = EcodeUtil.getAttachContent(attachmentId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            CodeSegment code = new CodeSegment();
            code.setId(id);
            code.setName(name);
            code.setContent(content);
            code.setRootFolder(appId);
            codes.add(code);
        }

        return codes;
    }

    /**
     * Returns the source text of the file's attachment regardless of extension or deleted flag, or
     * null when there is no row.
     */
    public String mdContent(String id) {
        String sql = "select attachmentid from cloudstore_codesegment where id = ?";
        RecordSet rs = new RecordSet();
        rs.executeQuery(sql, new Object[]{id});
        if (rs.next()) {
            int attach = rs.getInt("attachmentid");
            String content = EcodeUtil.getAttachContent(attach);
            return content;
        }
        return null;
    }

    /**
     * Collects every positive attachment and compiled id of non-deleted files. The set removes
     * duplicates, so rows that share an attachment after copyTree count once.
     */
    public Set attachList() {
        String sql = "select attachmentid,compiledid from cloudstore_codesegment where deleted = ?";
        Set<Integer> set = new HashSet<>();
        RecordSet rs = new RecordSet();
        rs.executeQuery(sql, new Object[]{0});
        while (rs.next()) {
            int attachmentId = rs.getInt("attachmentid");
            int compiledId = rs.getInt("compiledid");
            if (attachmentId > 0) {
                set.add(attachmentId);
            }
            if (compiledId > 0) {
                set.add(compiledId);
            }
        }
        return set;
    }

    /**
     * Builds a display path: folder type names up the type tree of the app, then folder names from
     * CodeFolderDao.getParIdList, then the file name. Each type and folder entry is followed by a
     * slash, and every name is combined with its flownum. Type and folder entries are ordered by
     * creation date and time. Failures are printed, and null is returned.
     */
    public String fileRoute(String id) {
        try {
            CodeFolderDao folderDao = new CodeFolderDao();
            FolderTypeDao typeDao = new FolderTypeDao();
            StringBuilder fids = new StringBuilder();
            StringBuilder tids = new StringBuilder();
            String sql = "select folderid,name,flownum,rootfolder from cloudstore_codesegment where id = ?";
            RecordSet rs = new RecordSet();
            rs.executeQuery(sql, new Object[]{id});

            String folderId = null;
            String rootFolder = null;
            String name = null;
            int flownum;

            if (rs.next()) {
                rootFolder = rs.getString("rootfolder");
                folderId = rs.getString("folderid");
                name = rs.getString("name");
                flownum = rs.getInt("flownum");
                name = CodeEditUtil.flowName(name, flownum);
            }

            // rs is passed to getParIdList and then reused for the following queries, each of
            // which replaces its results.
            List<String> parFids = folderDao.getParIdList(folderId, rs);
            String idsFol = CodeEditUtil.list2string(parFids);

            List<String> listFol = new ArrayList<>();

            Object[] objects = DBUtil.transListIn(idsFol, listFol);

            // With no parent folder ids, neither the folder part nor the type part is added, and
            // the route is the file name alone.
            if (listFol.size() <= 0 || objects.length <= 0) {

            } else {
                String sqlFol = "select name,flownum from cloudstore_codefolder where id in (" + objects[0] + ") order by createdate asc,createtime asc";
                rs.executeQuery(sqlFol, new Object[]{listFol});

                while (rs.next()) {
                    fids.append(CodeEditUtil.flowName(rs.getString("name"), rs.getInt("flownum"))).append("/");
                }

                String folderType = null;

                rs.executeQuery("select foldertype from cloudstore_codefolder where id = ?", new Object[]{rootFolder});

                if (rs.next()) {
                    folderType = rs.getString("foldertype");
                }

                List<String> parTids = typeDao.getParIdList(folderType, rs);
                idsFol = CodeEditUtil.list2string(parTids);
                listFol = new ArrayList<String>(5);
                objects = DBUtil.transListIn(idsFol, listFol);
                sqlFol = "select name,flownum from cloudstore_foldertype where id in (" + objects[0] + ") order by createdate asc,createtime asc";
                rs.executeQuery(sqlFol, new Object[]{listFol});

                while (rs.next()) {
                    tids.append(CodeEditUtil.flowName(rs.getString("name"), rs.getInt("flownum"))).append("/");
                }
            }

            tids.append(fids).append(name);

            return tids.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the folder type path of an app, each type name combined with flownum and followed by
     * a slash, ordered by creation date and time. Returns null on failure.
     */
    public String appRoute(String appId) {
        try {
            FolderTypeDao typeDao = new FolderTypeDao();
            StringBuilder tids = new StringBuilder();
            RecordSet rs = new RecordSet();
            String folderType = null;
            rs.executeQuery("select foldertype from cloudstore_codefolder where id = ?", new Object[]{appId});

            if (rs.next()) {
                folderType = rs.getString("foldertype");
            }

            List<String> parTids = typeDao.getParIdList(folderType, rs);
            String idsFol = CodeEditUtil.list2string(parTids);
            List listFol = new ArrayList<>();
            Object[] objects = DBUtil.transListIn(idsFol, listFol);
            String sqlFol = "select name,flownum from cloudstore_foldertype where id in (" + objects[0] + ") order by createdate asc,createtime asc";
            rs.executeQuery(sqlFol, new Object[]{listFol});
            while (rs.next()) {
                tids.append(CodeEditUtil.flowName(rs.getString("name"), rs.getInt("flownum"))).append("/");
            }

            return tids.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a file's path under a given app route: appRoute, then folder names from getParIdList
     * in creation order, each followed by a slash, then the file name. Returns null on failure.
     */
    public String fileRelRoute(String appRoute, String fileId) {
        try {
            CodeFolderDao folderDao = new CodeFolderDao();

            StringBuilder fids = new StringBuilder();
            fids.append(appRoute);

            String sql = "select folderid,name,flownum,rootfolder from cloudstore_codesegment where id = ?";
            RecordSet rs = new RecordSet();
            rs.executeQuery(sql, new Object[]{fileId});

            String folderId = null;
            String appId = null;
            String name = null;

            if (rs.next()) {
                appId = rs.getString("rootfolder");
                folderId = rs.getString("folderid");
                name = CodeEditUtil.flowName(rs.getString("name"), rs.getInt("flownum"));
            }

            List<String> parFids = folderDao.getParIdList(folderId, rs);
            String idsFol = CodeEditUtil.list2string(parFids);
            List<String> listFol = new ArrayList<String>(5);
            Object[] objects = DBUtil.transListIn(idsFol, listFol);
            String sqlFol = "select name,flownum from cloudstore_codefolder where id in (" + objects[0] + ") order by createdate asc,createtime asc";
            rs.executeQuery(sqlFol, new Object[]{listFol});

            while (rs.next()) {
                fids.append(CodeEditUtil.flowName(rs.getString("name"), rs.getInt("flownum"))).append("/");
            }

            return fids.append(name).toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lists the config files of an app with the given extension in mergenum order, each loaded
     * with both its source and its compiled text.
     */
    public List<CodeSegment> confSegments(String appId, String extension) {
        List<CodeSegment> result = new ArrayList<>();
        RecordSet rs = new RecordSet();
        String sql = "select id,name,version,attachmentId,compiledid from cloudstore_codesegment where deleted = ? and rootfolder = ? and fileextension = ? and attribute = ? order by mergenum asc";
        rs.executeQuery(sql, new Object[]{0, appId, extension, "config"});
        while (rs.next()) {
            CodeSegment file = new CodeSegment();
            String name = rs.getString("name");
            int attachmentId = rs.getInt("attachmentId");
            int compiledId = rs.getInt("compiledid");
            String compiledContent = EcodeUtil.getAttachContent(compiledId);
            file.setId(rs.getString("id"));
            file.setCurrentVersion(rs.getInt("version"));
            file.setName(name);
            file.setAttachmentId(attachmentId);
            file.setContent(EcodeUtil.getAttachContent(attachmentId));
            file.setCompiledId(compiledId);
            file.setCompiledContent(compiledContent);
            file.setFileExtension(extension);
            result.add(file);
        }

        return result;
    }

    /**
     * True when the file's attribute is config or non-code, the two attributes that configList
     * gives its generated configuration files.
     */
    public boolean isDefaultFile(String id) {
        RecordSet rs = new RecordSet();
        String sql = "select attribute from cloudstore_codesegment where id = ?";
        rs.executeQuery(sql, new Object[]{id});

        if (rs.next()) {
            String attribute = rs.getString("attribute");
            if ("config".equals(attribute) || "non-code".equals(attribute)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the app's config.js (attribute config, flownum 0, not deleted) and fills in its ids
     * and both texts. Without a match, an empty CodeSegment is returned rather than null.
     */
    public CodeSegment configOfFolder(String appId) {
        CodeSegment code = new CodeSegment();
        RecordSet rs = new RecordSet();
        String sql = "select attachmentid,compiledid from cloudstore_codesegment where rootfolder = ? and deleted = ? and attribute = ? and name = ? and flownum = ?";
        rs.executeQuery(sql, new Object[]{appId, 0, "config", "config.js", 0});
        if (rs.next()) {
            int attachmentId = rs.getInt("attachmentid");
            int compiledId = rs.getInt("compiledid");
            code.setAttachmentId(attachmentId);
            code.setCompiledId(compiledId);
            code.setContent(EcodeUtil.getAttachContent(attachmentId));
            code.setCompiledContent(EcodeUtil.getAttachContent(compiledId));
        }

        return code;
    }

    /**
     * Returns the compiled text of the app's config.js, or null when there is none.
     */
    public String configOfFolderCompiled(String appId) {
        RecordSet rs = new RecordSet();
        String sql = "select compiledid from cloudstore_codesegment where rootfolder = ? and deleted = ? and attribute = ? and name = ? and flownum = ?";
        rs.executeQuery(sql, new Object[]{appId, 0, "config", "config.js", 0});
        if (rs.next()) {
            return EcodeUtil.getAttachContent(rs.getInt("compiledid"));
        }

        return null;
    }

    /**
     * Does the same lookup for the non-code config_default.js sample.
     */
    public CodeSegment configSampleOfFolder(String appId) {
        CodeSegment code = new CodeSegment();
        RecordSet rs = new RecordSet();
        String sql = "select attachmentid,compiledid from cloudstore_codesegment where rootfolder = ? and deleted = ? and attribute = ? and name = ? and flownum = ?";
        rs.executeQuery(sql, new Object[]{appId, 0, "non-code", "config_default.js", 0});
        if (rs.next()) {
            int attachmentId = rs.getInt("attachmentid");
            int compiledId = rs.getInt("compiledid");
            code.setAttachmentId(attachmentId);
            code.setCompiledId(compiledId);
            code.setContent(EcodeUtil.getAttachContent(attachmentId));
            code.setCompiledContent(EcodeUtil.getAttachContent(compiledId));
        }

        return code;
    }

    /**
     * Returns the compiled text of config_default.js; getInitContent uses it when config.js
     * compiles to blank code.
     */
    public String configSampleOfFolderCompiled(String appId) {
        RecordSet rs = new RecordSet();
        String sql = "select compiledid from cloudstore_codesegment where rootfolder = ? and deleted = ? and attribute = ? and name = ? and flownum = ?";
        rs.executeQuery(sql, new Object[]{appId, 0, "non-code", "config_default.js", 0});
        if (rs.next()) {
            return EcodeUtil.getAttachContent(rs.getInt("compiledid"));
        }

        return null;
    }

    /**
     * Gives the column order shared with insertFile and with the argument order that configList
     * passes to EcodeUtil.insertList: 25 placeholders in five groups of five.
     */
    public static String insertSegmentSql() {
        return "insert into cloudstore_codesegment (id,folderid,version,name,fileextension,category,creater,attachmentid,compiledid,flownum,deleted,status,type,viewattr,state,attribute,shownum,mergenum,impModule,expModule,rootFolder,createdate,createtime,modifydate,modifytime) values (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?)";
    }

    /**
     * Returns the attachment and compiled ids of the first row with attribute system, in whatever
     * order the database returns rows, or null when there is none. Deleted rows are not excluded.
     */
    public CodeSegment getCodeSegment() {
        CodeSegment code = new CodeSegment();
        String sql = "select id, attachmentid, compiledid from cloudstore_codesegment where attribute = ?";
        RecordSet rs = new RecordSet();
        rs.executeQuery(sql, new Object[]{"system"});
        if (rs.next()) {
            int attachmentId = rs.getInt("attachmentid");
            int compiledId = rs.getInt("compiledid");
            code.setAttachmentId(attachmentId);
            code.setCompiledId(compiledId);

            return code;
        }
        return null;
    }

    /**
     * Sets the attachment and compiled ids on every row whose attribute is system.
     */
    public void updateConfig(int attachmentId, int compiledId) {
        RecordSet rs = new RecordSet();
        String sql = "update cloudstore_codesegment set attachmentid = ?, compiledid = ? where attribute = ?";
        rs.executeQuery(sql, new Object[]{attachmentId, compiledId, "system"});
    }

    /**
     * Points a file at new attachment and compiled ids and stamps its modification time now. A
     * blank id is ignored, and errors are printed.
     */
    public void updateFile(String id, int attachId, int compiledId) {
        if (StringUtils.isBlank(id)) {
            return;
        }

        try {
            RecordSet rs = new RecordSet();
            String updateSql = "update cloudstore_codesegment set attachmentid=?,compiledid=?,modifydate=?,modifytime=? where id=?";
            rs.executeUpdate(updateSql, new Object[]{attachId, compiledId, DateUtil.getNowDate(), DateUtil.getNowTime(), id});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the source text of the non-deleted non-code row whose id equals the argument under the
     * key configJson. A blank argument or no match leaves the map empty.
     */
    public Map<String, Object> configJson(String appId) {
        Map<String, Object> jsonMap = new HashMap<>();
        if (StringUtils.isNotBlank(appId)) {
            RecordSet recordSet = new RecordSet();
            String sql = "select * from cloudstore_codesegment where attribute = ? and id = ? and deleted = ?";
            recordSet.executeQuery(sql, new Object[]{"non-code", appId, 0});
            while (recordSet.next()) {
                int attachmentId = recordSet.getInt("attachmentid");
                jsonMap.put("configJson", EcodeUtil.getAttachContent(attachmentId));
            }
        }

        return jsonMap;
    }

    /**
     * Maps file name to source text for each non-deleted non-code json file of the app, such as
     * config.json and config_default.json. An equal name overwrites the earlier entry.
     */
    public Map<String, String> getConfigJson(String rootFolder) {
        Map<String, String> map = new HashMap<>();
        RecordSet recordSet = new RecordSet();
        String sql = "select * from cloudstore_codesegment where rootfolder = ? and attribute = ? and fileExtension = ? and deleted = ? ";
        recordSet.executeQuery(sql, new Object[]{rootFolder, "non-code", "json", 0});
        while (recordSet.next()) {
            String name = recordSet.getString("name");
            int attachmentId = recordSet.getInt("attachmentid");
            String res = EcodeUtil.getAttachContent(attachmentId);
            map.put(name, res);
        }

        return map;
    }

    /**
     * Builds six row value lists for a new app's configuration files, without writing them, in the
     * column order of insertSegmentSql: config.js (config, pre-state), config_default.js
     * (non-code, pre-state), configLoad.js (config), configLoad_default.js (non-code), then
     * config.json and config_default.json (json, non-code). All six share folder configId, root
     * appId and creator userId. All have type 1, view attribute 2, version 0, flownum 0, mergenum
     * 0 and zero attachment ids.
     */
    public List<List<Object>> configList(String appId, String configId, int userId) {
        List<List<Object>> list = new ArrayList<>(6);

        int version = 0;
        int attachmentId = 0;
        int compiled = 0;
        int flown = 0;
        int deleted = 0;
        int type = 1;
        int viewAttr = 2;
        int shown = 0;
        int mergeNum = 0;
        String extension = "js";
        String category = null;
        String status = null;
        String impModule = null;
        String expModule = null;
        String date = DateUtil.getNowDate();
        String time = DateUtil.getNowTime();

        // Each list gets its own random id from EcodeUtil.uuid; only name, extension, state and
        // attribute differ between the six.
        List<Object> configJs = EcodeUtil.insertList(EcodeUtil.uuid(), configId, version, "config.js", extension, category
                , userId, attachmentId, compiled, flown, deleted, status, type, viewAttr, "pre-state"
                , "config", shown, mergeNum, impModule, expModule, appId, date, time, date, time);

        List<Object> configDefJs = EcodeUtil.insertList(EcodeUtil.uuid(), configId, version, "config_default.js", extension
                , category, userId, attachmentId, compiled, flown, deleted, status, type, viewAttr, "pre-state"
                , "non-code", shown, mergeNum, impModule, expModule, appId, date, time, date, time);

        List<Object> configLoadJs = EcodeUtil.insertList(EcodeUtil.uuid(), configId, version, "configLoad.js", extension, category
                , userId, attachmentId, compiled, flown, deleted, status, type, viewAttr, null
                , "config", shown, mergeNum, impModule, expModule, appId, date, time, date, time);

        List<Object> configLoadDefJs = EcodeUtil.insertList(EcodeUtil.uuid(), configId, version, "configLoad_default.js"
                , extension, category, userId, attachmentId, compiled, flown, deleted, status, type, viewAttr, null
                , "non-code", shown, mergeNum, impModule, expModule, appId, date, time, date, time);

        List<Object> configJson = EcodeUtil.insertList(EcodeUtil.uuid(), configId, version, "config.json", "json", category
                , userId, attachmentId, compiled, flown, deleted, status, type, viewAttr, null
                , "non-code", shown, mergeNum, impModule, expModule, appId, date, time, date, time);

        List<Object> configDefJson = EcodeUtil.insertList(EcodeUtil.uuid(), configId, version, "config_default.json"
                , "json", category, userId, attachmentId, compiled, flown, deleted, status, type, viewAttr, null
                , "non-code", shown, mergeNum, impModule, expModule, appId, date, time, date, time);

        list.add(configJs);
        list.add(configDefJs);
        list.add(configLoadJs);
        list.add(configLoadDefJs);
        list.add(configJson);
        list.add(configDefJson);

        return list;
    }


}
