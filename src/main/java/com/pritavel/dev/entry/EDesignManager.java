/*
 * Manages interface-style apps attached to a front-end component. It lists apps a user reaches by
 * scope, loads the version a component should use, and creates, copies, updates, reverts,
 * re-parameterises and deletes apps and their scope rows. Each public method reads and checks
 * request parameters, then either builds EdesignApp, EdesignAppVersion and Code beans for a
 * private createApp, copyApp or updateApp, or works on the tables directly. The transactional
 * methods here each use one RecordSetTrans with auto-commit off: on success they commit and then
 * call ReleaseManager.release(user), and on any exception they roll back and rethrow. An app spans
 * a cloudstore_edesign row, its cloudstore_edesign_version rows (the live one has in_use = 'y'),
 * scope rows, a code folder tree keyed by app_id, and init.js/init.css segments in state
 * pre-state, whose four attachment ids each version written here records in release_code for
 * revertApp.
 */
package com.pritavel.dev.entry;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.bean.Code;
import com.pritavel.dev.bean.Edesign;
import com.pritavel.dev.bean.EdesignApp;
import com.pritavel.dev.bean.EdesignAppScope;
import com.pritavel.dev.bean.EdesignAppVersion;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.dao.CodeSegmentDao;
import com.pritavel.dev.dao.EdesignDao;
import com.pritavel.dev.dao.FolderTypeDao;
import com.pritavel.dev.dao.PermissionDao;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.DateUtil;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.ecode.cmd.ReleaseManager;
import com.pritavel.ecode.dao.ReleaseDao;
import com.pritavel.ecode.task.EcodeReleaseTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

import weaver.conn.DBUtil;
import weaver.conn.RecordSet;
import weaver.conn.RecordSetTrans;
import weaver.general.Util;
import weaver.hrm.User;

import static com.pritavel.dev.service.impl.ExceptionEnum.APP_NOT_EXISTS;
import static com.pritavel.dev.service.impl.ExceptionEnum.DEFAULT_STYLE_LIMIT_ONE;
import static com.pritavel.dev.service.impl.ExceptionEnum.INVALID_PARAMS;
import static com.pritavel.dev.service.impl.ExceptionEnum.NO_PERMISSION;
import static com.pritavel.dev.service.impl.ExceptionEnum.TARGET_APP_REVERT_FAILED;

/**
 * Has no instance fields; each method opens its own RecordSet or RecordSetTrans, so calls share
 * nothing except the static log label below.
 */
public class EDesignManager {

    /**
     * Label written into the object-type column of every log row this class inserts. Locals named
     * objType in addApp, addScopes and createApp's scope loop shadow it, but createApp's own log
     * insert runs before that loop and so still uses this value.
     */
    private static String objType = "界面设置管理";

    /**
     * Works out which released, non-deleted apps the user can reach through a user, department or
     * role scope. It gathers every released app id, loads the matching scope rows into appMap
     * grouped by app id, and then drops from the id set any app with no matching row. The request
     * argument is not read.
     */
    public Map<String, Object> get(HttpServletRequest request, User user) throws Exception {
        Map<String, Object> res = new HashMap<>();
        //当前登录用户
        int uid = user.getUID();
        //当前用户的权限所控分部
        String depIds = new PermissionDao().getParDepList(user);
        // transListIn fills depParams with the values to bind and returns an array whose first
        // element is spliced into the department IN clause below; the spliced text and the bound
        // list must be used together or the placeholder count will not match.
        List depParams = new ArrayList<>();
        Object[] deps = DBUtil.transListIn(depIds, depParams);
        //当前用户的所有角色
        List roleList = new PermissionDao().getRoleListByUser(user);
        List roleParams = new ArrayList<>();
        // The role list is joined into a string first so it can go through the same transListIn
        // expansion as the departments.
        String roles = CodeEditUtil.list2string(roleList);
        Object[] rols = DBUtil.transListIn(roles, roleParams);



        // Keyed by app_id; each app keeps every matching scope row found for it.
        Map<String, EdesignApp> appMap = new HashMap<>();
        RecordSet rs = new RecordSet();
        Set<String> appIds = new HashSet<>();
        // Ids of every app whose main row is not deleted and whose code folder is released;
        // narrowed at the end to those the user can reach.
        String findApps = "select ce.app_id from cloudstore_edesign ce "
                + "left join cloudstore_codefolder cf on ce.app_id = cf.id "
                + "where cf.deleted = 0 "
                + "and ce.deleted = 'n' "
                + "and cf.status = 'released' ";
        rs.executeQuery(findApps);
        while (rs.next()){
            appIds.add(rs.getString("app_id"));
        }

        //应用设置 权限控制
        int allUser = 0;
        // The first user placeholder is bound to allUser (0) and the second to the user id, so a
        // user scope matches either obj_id 0 or this user. Arguments to executeQuery must follow
        // placeholder order: allUser, uid, then the department values, then the role values.
        String sql = "select ce.id,ce.app_id," +
                "ces.id as cesid,ces.obj_id,ces.obj_type,ces.sec_level_min,ces.role_job_level " +
                "from cloudstore_edesign ce " +
                "left join cloudstore_codefolder cf on ce.app_id = cf.id " +
                "left join cloudstore_edesign_scope ces on ce.id = ces.main_id " +
                "where cf.deleted = 0 " +
                "and ce.deleted = 'n' " +
                "and cf.status = 'released' " +
                "and ( " +
                "(ces.obj_type = 'user' and (ces.obj_id = ? or ces.obj_id = ?)) " +
                "or (ces.obj_type = 'department' and ces.obj_id in (" + deps[0] + ")) " +
                "or (ces.obj_type = 'role' and ces.obj_id in (" + rols[0] + ")) " +
                ")";
        rs.executeQuery(sql, allUser, uid, depParams, roleParams);
        while (rs.next()) {
            String appId = rs.getString("app_id");
            // The first row for an app creates its entry and later rows append to the same list. A
            // row whose cesid is blank adds no scope, so an app can be kept with an empty list.
            if (!appMap.containsKey(appId)) {
                EdesignApp app = new EdesignApp();
                app.setAppId(appId);
                List<EdesignAppScope> scopeList = new ArrayList<>();
                String cesId = rs.getString("cesid");
                if (StringUtils.isNotBlank(cesId)) {
                    EdesignAppScope scope = new EdesignAppScope();
                    scope.setObjId(rs.getInt("obj_id"));
                    scope.setObjType(rs.getString("obj_type"));
                    scopeList.add(scope);
                }
                app.setScopeList(scopeList);
                appMap.put(appId, app);
            } else {
                EdesignApp app = appMap.get(appId);
                List<EdesignAppScope> scopeList = app.getScopeList();
                String cesId = rs.getString("cesid");
                if (StringUtils.isNotBlank(cesId)) {
                    EdesignAppScope scope = new EdesignAppScope();
                    scope.setObjId(rs.getInt("obj_id"));
                    scope.setObjType(rs.getString("obj_type"));
                    scopeList.add(scope);
                }
                app.setScopeList(scopeList);
                appMap.put(appId, app);
            }
        }
        // Example: released ids {a, b, c} with scope rows only for a and c leave appIds as {a, c}.
        appIds.removeIf(appIdItem -> !appMap.containsKey(appIdItem));

        return res;
    }

    /**
     * Loads one in-use version for a component. The row whose main id equals the id parameter wins
     * and ends the loop; until then the last row with default_style 'y' is kept. Example: rows (5,
     * n) and (7, y) return row 5 when id is 5 and row 7 when id is 9. A default row read before
     * the matching row is overwritten by it. If nothing matches, an empty Edesign is returned.
     */
    public Edesign getApp(HttpServletRequest request, User user) throws Exception {
        if (request == null || user == null) {
            throw new EcodeException(INVALID_PARAMS);
        }

        int id = Util.getIntValue(request.getParameter("id"));
        String componentId = request.getParameter("componentId");
        // componentId is required; id is only compared inside the loop, so an id that matches no
        // row simply leaves the default-style choice.
        if (StringUtils.isBlank(componentId)) {
            throw new EcodeException(INVALID_PARAMS);
        }

        Edesign app = new Edesign();
        RecordSet rs = new RecordSet();
        // Only in-use, non-deleted versions of non-deleted apps of this component are candidates.
        String sql = "select ce.id,ce.app_id,cev.name,cev.batch," +
                "cev.default_style,cev.code_json " +
                "from cloudstore_edesign ce " +
                "left join cloudstore_edesign_version cev on ce.id = cev.main_id " +
                "where ce.deleted = 'n' and cev.deleted = 'n' " +
                "and ce.component_id = ? " +
                "and cev.in_use = 'y'";
        rs.executeQuery(sql, componentId);
        while (rs.next()) {
            int ceId = rs.getInt("id");
            float batch = rs.getFloat("batch");
            String appId = rs.getString("app_id");
            String name = rs.getString("name");
            String defaultStyle = rs.getString("default_style");
            String codeJson = rs.getString("code_json");
            if (id == ceId) {
                app.setId(ceId);
                app.setAppId(appId);
                app.setName(name);
                app.setBatch(batch);
                app.setDefaultStyle(defaultStyle);
                app.setCodeJson(codeJson);
                break;
            }
            if ("y".equalsIgnoreCase(defaultStyle)) {
                app.setId(ceId);
                app.setAppId(appId);
                app.setName(name);
                app.setBatch(batch);
                app.setDefaultStyle(defaultStyle);
                app.setCodeJson(codeJson);
            }
        }

        return app;
    }

    /**
     * Creates a new app for a component from request fields and returns the new main id from
     * createApp. componentId, name and codeJson must be non-blank, and batch defaults to 0. The
     * creator always gets a user scope, and scopeJson entries add more before everything is
     * written in one transaction.
     */
    public int addApp(HttpServletRequest request, User user) throws Exception {
        if (request == null || user == null) {
            throw new EcodeException(NO_PERMISSION);
        }

        int userId = user.getUID();
        String componentId = Util.null2String(request.getParameter("componentId"));
        String name = Util.null2String(request.getParameter("name"));
        String codeJson = Util.null2String(request.getParameter("codeJson"));
        String description = Util.null2String(request.getParameter("description"));
        String scopeJson = Util.null2String(request.getParameter("scopeJson"));
        String effectiveGlobal = Util.null2String(request.getParameter("effectiveGlobal"));
        float batch = Util.getFloatValue(request.getParameter("batch"),0);
        // A fresh UUID becomes the app id, which createApp also uses as the root code folder id
        // and as rootfolder of the init segments.
        String appId = EcodeUtil.uuid();
        String clientIp = EcodeUtil.clientIp(request);
        if(StringUtils.isBlank(componentId) || StringUtils.isBlank(name) || StringUtils.isBlank(codeJson) ){
            throw new EcodeException(INVALID_PARAMS);
        }
        List<EdesignAppScope> scopeList = new ArrayList<>();
        // The creator's own user scope comes first; a scopeJson user entry for the same id is
        // later skipped by createApp's existence check.
        EdesignAppScope self = new EdesignAppScope(0, appId, userId, "user", null, 0, 0,0);
        scopeList.add(self);
        try {
            if (StringUtils.isNotBlank(scopeJson)) {
                // Each entry gives objIds, objType, a security level range, roleJobLevel,
                // jobDepSubId and includeSubordinate. An 'all' entry yields one scope with obj_id
                // 0; any other type yields one scope per id in objIds and must list at least one.
                // Example: a department entry whose objIds list 3 and 8 gives two department
                // scopes.
                JSONArray array = JSONArray.parseArray(scopeJson);
                for (int i = 0; i < array.size(); i++){
                    JSONObject json = array.getJSONObject(i);
                    String objIds = json.getString("objIds");
                    List<Integer> objIdList = CodeEditUtil.integers2List(objIds);
                    int secLevelMin = json.getIntValue("secLevelMin");
                    int secLevelMax = json.getIntValue("secLevelMax");
                    int roleJobLevel = json.getIntValue("roleJobLevel");
                    int jobDepSubId = json.getIntValue("jobDepSubId");
                    String objType = json.getString("objType");
                    String includeSubordinate = json.getString("includeSubordinate");
                    if ("all".equals(objType)) {
                        EdesignAppScope s = new EdesignAppScope(0, appId, 0, objType, includeSubordinate, secLevelMin, secLevelMax, roleJobLevel);
                        s.setJobDepSubId(jobDepSubId);
                        scopeList.add(s);
                    }else {
                        if (objIdList.size() == 0){
                            throw new EcodeException(INVALID_PARAMS);
                        }
                        for (Integer j : objIdList){
                            EdesignAppScope s = new EdesignAppScope(0, appId, j, objType, includeSubordinate, secLevelMin, secLevelMax, roleJobLevel);
                            s.setJobDepSubId(jobDepSubId);
                            scopeList.add(s);
                        }
                    }
                }
            }
        }catch (Exception e){
            // Any failure here, including the INVALID_PARAMS thrown above for empty objIds, is
            // reported as INVALID_PARAMS, so a malformed scopeJson stops the request before
            // anything is written.
            e.printStackTrace();
            throw new EcodeException(INVALID_PARAMS);
        }

        String state = request.getParameter("state");
        String jsCode = request.getParameter("jsCode");
        String jsCompiledCode = request.getParameter("jsCompiledCode");
        String cssCode = request.getParameter("cssCode");
        String cssCompiledCode = request.getParameter("cssCompiledCode");

        // A blank compiled form falls back to the source; this happens before decoding, so both
        // values then pass through the same base64 decode.
        jsCompiledCode = StringUtils.isBlank(jsCompiledCode) ? jsCode : jsCompiledCode;
        cssCompiledCode = StringUtils.isBlank(cssCompiledCode) ? cssCode : cssCompiledCode;

        jsCode = EcodeUtil.base642code(jsCode);
        cssCode = EcodeUtil.base642code(cssCode);
        jsCompiledCode = EcodeUtil.base642code(jsCompiledCode);
        cssCompiledCode = EcodeUtil.base642code(cssCompiledCode);
        codeJson = EcodeUtil.base642code(codeJson);

        // Only the literal 'n' clears the state; anything else, including a missing parameter,
        // becomes pre-state. Segments saved with a null state are not found later by updateApp,
        // revertApp or copyApp, which all look for pre-state.
        state = "n".equals(state) ? null : "pre-state";

        Code initJs = new Code("init.js", state, jsCode, jsCompiledCode);
        Code initCss = new Code("init.css", state, cssCode, cssCompiledCode);

        // batch and effectiveGlobal are added after construction; createApp turns any
        // effectiveGlobal other than 'y' into 'n'.
        EdesignAppVersion appVersion  = new EdesignAppVersion(userId, name, clientIp, codeJson, description);
        appVersion.setBatch(batch);
        appVersion.setEffectiveGlobal(effectiveGlobal);

        EdesignApp app = new EdesignApp(userId, componentId, appId, initJs, initCss, appVersion);
        app.setScopeList(scopeList);

        return createApp(user, app);
    }

    /**
     * Copies an existing app, given by its main id, into a new app under componentId with a new
     * name, and returns the new main id. Only ids above zero are accepted. The version bean
     * carries just user, name and IP, as the private copyApp reads code JSON, description and
     * batch from the origin.
     */
    public int copyApp(HttpServletRequest request, User user) throws Exception {
        if (request == null || user == null) {
            throw new EcodeException(NO_PERMISSION);
        }

        int userId = user.getUID();
        int id = Util.getIntValue(request.getParameter("id"));
        String name = Util.null2String(request.getParameter("name"));
        String componentId = Util.null2String(request.getParameter("componentId"));

        String appId = EcodeUtil.uuid();
        String clientIp = EcodeUtil.clientIp(request);
        if (id <= 0 || StringUtils.isBlank(componentId) || StringUtils.isBlank(name)){
            throw new EcodeException(INVALID_PARAMS);
        }

        EdesignAppVersion appVersion  = new EdesignAppVersion(userId, name, clientIp, null, null);
        EdesignApp app = new EdesignApp(userId, componentId, appId, null, null, appVersion);
        // Here id is the origin's main id, not the new app's; the private copyApp reads the origin
        // through it.
        app.setId(id);

        return copyApp(user, app);
    }

    /**
     * Soft-deletes the apps whose main ids are listed in ids, together with their versions,
     * folders and segments, removes their scope rows and writes one delete log per in-use version,
     * all in one transaction. Returns true or throws; APP_NOT_EXISTS is thrown when none of the
     * ids has an in-use, non-deleted version.
     */
    public boolean deleteApps(HttpServletRequest request, User user) throws Exception {
        if (request == null || user == null) {
            throw new EcodeException(NO_PERMISSION);
        }

        int userId = user.getUID();
        String ids = request.getParameter("ids");
        String clientIp = EcodeUtil.clientIp(request);
        String date = DateUtil.getNowDate();
        String time = DateUtil.getNowTime();
        if(StringUtils.isBlank(ids)){
            throw new EcodeException(INVALID_PARAMS);
        }
        String sql;
        List<String> appIdList = new ArrayList<>();
        new EdesignDao();
        // Auto-commit is off, so none of the updates below is saved until rs.commit().
        RecordSetTrans rs = new RecordSetTrans();
        rs.setAutoCommit(false);
        try {
            List<String> edesignIds = new ArrayList<>();
            // mainIdObjs[0] is reused in every IN clause over main ids, with edesignIds bound each
            // time.
            Object[] mainIdObjs = DBUtil.transListIn(ids, edesignIds);
            List<EdesignAppVersion> versions = new ArrayList<>();
            // Collects each app's in-use version so its app id and current code JSON can be logged
            // and its folders found. A main id with no in-use version still gets its main and
            // version rows marked deleted below, but contributes no app id to the folder and
            // segment updates.
            sql = "select main_id,app_id,code_json from cloudstore_edesign_version where deleted = 'n' and in_use = 'y' and main_id in (" + mainIdObjs[0] + ")";
            rs.executeQuery(sql, edesignIds);
            while (rs.next()){
                int mainId = rs.getInt("main_id");
                String appId = rs.getString("app_id");
                String codeJson = rs.getString("code_json");
                EdesignAppVersion version = new EdesignAppVersion(mainId, appId, codeJson);
                versions.add(version);
                appIdList.add(appId);
            }
            // Throwing here lands in the catch below, which rolls back before any row has been
            // changed.
            if(versions.isEmpty()){
                throw new EcodeException(APP_NOT_EXISTS);
            }
            List<String> appIdParams = new ArrayList<>();
            // The collected app ids are joined and expanded the same way as the main ids, for the
            // folder and segment updates.
            Object[] appIdObjs = DBUtil.transListIn(CodeEditUtil.list2string(appIdList), appIdParams);
            //删除表cloudstore_edesign,record
            sql = "update cloudstore_edesign set deleted ='y' where id in (" + mainIdObjs[0] + ")";
            rs.executeUpdate(sql, edesignIds);
            //删除表cloudstore_edesign_version,record
            sql = "update cloudstore_edesign_version set deleted ='y' where main_id in (" + mainIdObjs[0] + ")";
            rs.executeUpdate(sql, edesignIds);
            //删除表cloudstore_edesign_scope,record
            sql = "delete from cloudstore_edesign_scope where main_id in (" + mainIdObjs[0] + ")";
            // Scope rows are removed outright, unlike the main and version rows, which only get
            // deleted = 'y'.
            rs.executeUpdate(sql, edesignIds);

            //更新表cloudstore_codefolder,deleted
            sql = "update cloudstore_codefolder set deleted = 1 where id in (" + appIdObjs[0] + ") or parentid in (" + appIdObjs[0] + ")";
            // appIdObjs[0] appears twice in this statement, so appIdParams is bound twice: once
            // for the root folders and once for folders whose parent is one of them, such as the
            // config, resources and jar folders createApp adds.
            rs.executeUpdate(sql, appIdParams, appIdParams);
            //删除表cloudstore_codesegment,record
            sql = "update cloudstore_codesegment set deleted = 1 where rootfolder in (" + appIdObjs[0] + ")";
            // Every segment whose rootfolder is one of the app ids is marked deleted, init.js and
            // init.css included.
            rs.executeUpdate(sql,appIdParams);
            //日志
            String insertAppLog = EdesignDao.insertAppLog();
            List<List<Object>> logList = new ArrayList<>();
            // One log row per collected version, with its code JSON as the before value and null
            // as the after value.
            for (EdesignAppVersion v : versions){
                List<Object> log = EcodeUtil.insertList(EcodeUtil.unId(), v.getMainId(), v.getAppId(), userId, objType, clientIp,
                        "delete", v.getCodeJson(), null, date, time);
                logList.add(log);
            }
            rs.executeBatchSql(insertAppLog, logList);

            // ReleaseManager.release is called only once the commit has succeeded.
            rs.commit();
            ReleaseManager.release(user);
            return true;
        } catch (Exception e) {
            // Any failure, APP_NOT_EXISTS included, undoes every update made in this transaction
            // before the exception propagates.
            rs.rollback();
            throw e;
        }

    }

    /**
     * Saves edited code for an existing app as a new in-use version; returns true or throws. id
     * must not be negative and componentId must be non-blank; name may be blank, in which case the
     * private updateApp keeps the previous name.
     */
    public boolean updateApp(HttpServletRequest request, User user) throws Exception {
        if (request == null || user == null) {
            throw new EcodeException(NO_PERMISSION);
        }

        int userId = user.getUID();
        int id = Util.getIntValue(request.getParameter("id"));
        String componentId = Util.null2String(request.getParameter("componentId"));
        // The appId parameter is set on the bean, but the private updateApp replaces it with the
        // app id stored on the live version.
        String appId = Util.null2String(request.getParameter("appId"));
        String name = Util.null2String(request.getParameter("name"));
        String codeJson = Util.null2String(request.getParameter("codeJson"));
        String description = Util.null2String(request.getParameter("description"));
        String clientIp = EcodeUtil.clientIp(request);

        if (id < 0 || StringUtils.isBlank(componentId)){
            throw new EcodeException(INVALID_PARAMS);
        }

        String state = request.getParameter("state");
        String jsCode = request.getParameter("jsCode");
        String jsCompiledCode = request.getParameter("jsCompiledCode");
        String cssCode = request.getParameter("cssCode");
        String cssCompiledCode = request.getParameter("cssCompiledCode");

        // Same fallback and decoding as in addApp; doing the state mapping before decoding changes
        // nothing, as state is not decoded.
        jsCompiledCode = StringUtils.isBlank(jsCompiledCode) ? jsCode : jsCompiledCode;
        cssCompiledCode = StringUtils.isBlank(cssCompiledCode) ? cssCode : cssCompiledCode;

        state = "n".equals(state) ? null : "pre-state";

        jsCode = EcodeUtil.base642code(jsCode);
        cssCode = EcodeUtil.base642code(cssCode);
        jsCompiledCode = EcodeUtil.base642code(jsCompiledCode);
        cssCompiledCode = EcodeUtil.base642code(cssCompiledCode);
        codeJson = EcodeUtil.base642code(codeJson);

        Code initJs = new Code("init.js", state, jsCode, jsCompiledCode);
        Code initCss = new Code("init.css", state, cssCode, cssCompiledCode);

        // Batch, default style and effective-global are not taken from the request; the private
        // updateApp copies them from the previous in-use version.
        EdesignAppVersion appVersion  = new EdesignAppVersion(userId, name, clientIp, codeJson, description);

        EdesignApp app = new EdesignApp(userId, componentId, initJs, initCss, appVersion);
        app.setId(id);
        app.setAppId(appId);

        return updateApp(user, app);
    }

    /**
     * Sets batch, effectiveGlobal and defaultStyle on the in-use versions of several apps of one
     * component, then writes one update log, all in one transaction. paramsJson is an array of
     * objects each with id (a main id), batch, effectiveGlobal and defaultStyle, and at most one
     * entry may have defaultStyle 'y'.
     */
    public boolean updateParams(HttpServletRequest request, User user) throws Exception {
        if (request == null || user == null) {
            throw new EcodeException(NO_PERMISSION);
        }

        int userId = user.getUID();
        String clientIp = EcodeUtil.clientIp(request);
        String componentId = request.getParameter("componentId");
        String paramsJson = request.getParameter("paramsJson");

        if (StringUtils.isBlank(componentId) || StringUtils.isBlank(paramsJson)){
            throw new EcodeException(INVALID_PARAMS);
        }

        String date = DateUtil.getNowDate();
        String time = DateUtil.getNowTime();

        // A paramsJson that cannot be parsed as a JSON array is reported as INVALID_PARAMS before
        // the transaction starts.
        JSONArray paramsArray = null;
        try {
            paramsArray = JSONArray.parseArray(paramsJson);
        } catch (Exception ignored) {
            throw new EcodeException(INVALID_PARAMS);
        }

        //本次update默认样式是否生效
        boolean setDefault = false;

        RecordSetTrans rs = new RecordSetTrans();
        rs.setAutoCommit(false);
        try {

            // The component must have at least one non-deleted app; only the first returned row
            // supplies the main id and app id stored on the log row.
            rs.executeQuery("select id,app_id from cloudstore_edesign where deleted = 'n' and component_id = ?", componentId);
            if (!rs.next()){
                throw new EcodeException(INVALID_PARAMS);
            }
            int mainId = rs.getInt("id");
            String appId = rs.getString("app_id");

            if (paramsArray != null && paramsArray.size() > 0){
                for (int i = 0; i < paramsArray.size(); i++){
                    JSONObject json = paramsArray.getJSONObject(i);
                    int id = Util.getIntValue(json.getString("id"));
                    float batch = json.getFloat("batch");
                    String effectiveGlobal = json.getString("effectiveGlobal");
                    String defaultStyle = json.getString("defaultStyle");
                    // Tracks the single allowed default: the first 'y' sets the flag and a second
                    // 'y' throws DEFAULT_STYLE_LIMIT_ONE, rolling back what earlier iterations
                    // changed. Example: defaults n, y, y update entries one and two, then fail on
                    // entry three and keep nothing.
                    if (!setDefault && "y".equalsIgnoreCase(defaultStyle)){
                        setDefault = true;
                    }else if(setDefault && "y".equalsIgnoreCase(defaultStyle)){
                        throw new EcodeException(DEFAULT_STYLE_LIMIT_ONE);
                    }
                    // The default-style check runs before this id check, so an entry with a bad id
                    // still counts toward the one default.
                    if (id <= 0){
                        throw new EcodeException(INVALID_PARAMS);
                    }
                    // Matches on main_id with in_use 'y', so only the live version of that app
                    // changes; earlier versions keep their values.
                    rs.executeUpdate("update cloudstore_edesign_version set batch = ?,effective_global = ? where deleted = 'n' and in_use = 'y' and main_id = ?", batch, effectiveGlobal, id);
                    if ("y".equalsIgnoreCase(defaultStyle)){
                        // When an entry is the default, every in-use version of the component
                        // first loses its default and then this app gets it. When no entry is the
                        // default, apps left out of paramsJson keep theirs, while listed apps are
                        // set to 'n' by the else branch.
                        rs.executeUpdate("update cloudstore_edesign_version set default_style = 'n' where deleted = 'n' and in_use = 'y' and main_id in (select id from cloudstore_edesign where deleted = 'n' and component_id = ?)", componentId);
                        rs.executeUpdate("update cloudstore_edesign_version set default_style = 'y' where deleted = 'n' and in_use = 'y' and main_id = ?", id);
                    }else {
                        rs.executeUpdate("update cloudstore_edesign_version set default_style = 'n' where deleted = 'n' and in_use = 'y' and main_id = ?", id);
                    }
                }
            }

            String insertAppLog = EdesignDao.insertAppLog();
            // The log stores the whole paramsJson as the after value and no before value.
            rs.executeUpdate(insertAppLog, EcodeUtil.unId(), mainId, appId, userId, objType, clientIp,
                    "update", null, paramsArray.toJSONString(), date, time);

            rs.commit();
            ReleaseManager.release(user);
            return true;
        }catch (Exception e){
            rs.rollback();
            throw e;
        }
    }

    /**
     * 回退
     *
     * @return true 成功
     * @throws Exception e
     */
    public boolean revertApp(HttpServletRequest request, User user) throws Exception {
        // Reverts app id to the earlier version targetVersionId by inserting a new in-use version
        // that copies the target's fields and release code and by pointing init.js and init.css
        // back at the target's attachments. The target must belong to this main id and carry a
        // non-empty release_code, otherwise INVALID_PARAMS or TARGET_APP_REVERT_FAILED is thrown
        // and the rollback leaves everything as it was.
        if (request == null || user == null) {
            throw new EcodeException(NO_PERMISSION);
        }

        int userId = user.getUID();
        int id = Util.getIntValue(request.getParameter("id"));
        int targetVersionId = Util.getIntValue(request.getParameter("targetVersionId"));
        String clientIp = EcodeUtil.clientIp(request);

        new EdesignDao();
        RecordSetTrans rs = new RecordSetTrans();
        rs.setAutoCommit(false);
        String sql = null;
        String appId = null;
        JSONObject releaseCodeOrigin = null;
        String date = DateUtil.getNowDate();
        String time = DateUtil.getNowTime();
        try {
            /*
            *先备份当前code_json
             */
            String currentCodeJson = null;
            // The code JSON that is live now is read first so the log can record it as the before
            // value; with no in-use version it stays null.
            sql = "select code_json from cloudstore_edesign_version where deleted = 'n' and main_id = ? and in_use = 'y'";
            rs.executeQuery(sql, id);
            if (rs.next()) {
                currentCodeJson = rs.getString("code_json");
            }


            EdesignAppVersion appVersionOrigin = new EdesignAppVersion();
            sql = "select * from cloudstore_edesign_version where id = ?";
            rs.executeQuery(sql, targetVersionId);
            if (!rs.next()){
                throw new EcodeException(INVALID_PARAMS);
            }
            int mainId = rs.getInt("main_id");
            // A version id belonging to another main id is refused, so one app cannot be reverted
            // to another app's code.
            if (mainId != id){
                throw new EcodeException(INVALID_PARAMS);
            }
            appId = rs.getString("app_id");
            appVersionOrigin.setMainId(mainId);
            appVersionOrigin.setName(rs.getString("name"));
            appVersionOrigin.setAppId(rs.getString("app_id"));
            appVersionOrigin.setVersion(rs.getInt("version"));
            appVersionOrigin.setFlowNum(rs.getInt("flow_num"));
            appVersionOrigin.setBatch(rs.getFloat("batch"));
            appVersionOrigin.setDefaultStyle(rs.getString("default_style"));
            appVersionOrigin.setEffectiveGlobal(rs.getString("effective_global"));
            appVersionOrigin.setDescription(rs.getString("description"));
            appVersionOrigin.setCodeJson(rs.getString("code_json"));
            //目标版本的release_code
            String releaseCode = rs.getString("release_code");
            // Any failure while parsing or checking release_code, an empty object included,
            // becomes TARGET_APP_REVERT_FAILED; the restore below depends on the four attachment
            // ids it holds.
            try{
                releaseCodeOrigin = JSONObject.parseObject(releaseCode);
                if (releaseCodeOrigin.isEmpty()) {
                    throw new EcodeException(TARGET_APP_REVERT_FAILED);
                }
            }catch (Exception e){
                throw new EcodeException(TARGET_APP_REVERT_FAILED);
            }

            // Every version of the app loses in_use, deleted ones included, before the new in-use
            // row is inserted.
            sql = "update cloudstore_edesign_version set in_use = 'n' where main_id = ?";
            rs.executeUpdate(sql, id);
            //找到init.js, init.css的id
            sql = "select id,name from cloudstore_codesegment where rootfolder = ? and deleted = 0 and state = ? and (name = ? or name = ?)";
            // Only pre-state segments are found; if one is missing its id stays null and the
            // matching update below changes no row.
            rs.executeQuery(sql, appId, "pre-state", "init.js", "init.css");
            String initJsId = null;
            String initCssId = null;
            while (rs.next()){
                String n = rs.getString("name");
                if ("init.js".equals(n)){
                    initJsId = rs.getString("id");
                }else if("init.css".equals(n)){
                    initCssId = rs.getString("id");
                }
            }
            //恢复目标版本的init.js，init.css的attachmentid, compiledid
            int jsAttachId = releaseCodeOrigin.getIntValue("initJsAttachId");
            // getIntValue gives 0 for a missing key, so a release code lacking an entry writes 0
            // as that attachment id.
            int jsCompiledId = releaseCodeOrigin.getIntValue("initJsCompiledId");
            sql = "update cloudstore_codesegment set attachmentid = ?,compiledid = ?, impmodule = ?,expmodule = ?,modifydate = ?,modifytime = ? where id = ?";
            // impmodule and expmodule are set to null rather than recomputed, so the module lists
            // saved by the last update are cleared.
            rs.executeUpdate(sql, jsAttachId, jsCompiledId, null, null, date, time, initJsId);
            int cssAttachId = releaseCodeOrigin.getIntValue("initCssAttachId");
            int cssCompiledId = releaseCodeOrigin.getIntValue("initCssCompiledId");
            sql = "update cloudstore_codesegment set attachmentid = ?,compiledid = ?, impmodule = ?,expmodule = ?,modifydate = ?,modifytime = ? where id = ?";
            rs.executeUpdate(sql, cssAttachId, cssCompiledId, null, null, date, time, initCssId);

            // The code folder's version is bumped, as updateApp also does.
            sql = "update cloudstore_codefolder set version = version + 1 where id = ?";
            rs.executeUpdate(sql, appId);
            int newVersion = 0;
            int lastVersion = appVersionOrigin.getVersion();
            int edesignFlowNum ;
            // The new version number follows the highest non-deleted version, not the target's.
            // Example: versions 1, 2 and 3 with target 2 give a new row numbered 4 with
            // last_version 3, carrying the target's flow number.
            sql = "select max(version) as version from cloudstore_edesign_version where deleted = 'n' and main_id = ?";
            rs.executeQuery(sql, id);
            if (rs.next()){
                lastVersion = rs.getInt("version");
                newVersion = lastVersion + 1;
                edesignFlowNum = appVersionOrigin.getFlowNum();
            }else {
                // Fallback when the max query gives no row: the target's own version number is
                // reused.
                newVersion = appVersionOrigin.getVersion();
                edesignFlowNum = appVersionOrigin.getFlowNum();
            }
            float batch = appVersionOrigin.getBatch();
            String name = appVersionOrigin.getName();
            String inUse = "y";
            String codeJson = appVersionOrigin.getCodeJson();
            String description = appVersionOrigin.getDescription();
            String defaultStyle = appVersionOrigin.getDefaultStyle();
            String effectiveGlobal = appVersionOrigin.getEffectiveGlobal();
            String insertAppVersion = EdesignDao.insertAppVersionComplete();

            // The new row copies the target's name, batch, default style, effective-global flag,
            // description, code JSON and release code, but records the reverting user and client
            // IP.
            rs.executeUpdate(insertAppVersion, EcodeUtil.unId(), id, appId, userId, name, edesignFlowNum, clientIp, description, newVersion
                    , lastVersion, inUse, batch, defaultStyle, effectiveGlobal, codeJson, releaseCodeOrigin.toJSONString(), date, time);


            String insertAppLog = EdesignDao.insertAppLog();
            // Logs the code JSON that was live before as the before value and the target's as the
            // after value.
            rs.executeUpdate(insertAppLog, EcodeUtil.unId(), id, appId, userId, objType, clientIp,
                    "revert", currentCodeJson, codeJson, date, time);

            rs.commit();
            ReleaseManager.release(user);
            return true;
        } catch (Exception e) {
            rs.rollback();
            throw e;
        }
    }


    /**
     * Writes a brand-new app in one transaction: a folder type if the component has none, the root
     * code folder with config, resources and jar children, the config and init segments, the main
     * row, its first version, an insert log and the scope rows. Returns the new main id. Expects
     * app to carry init.js and init.css code, a version bean and a scope list.
     */
    private int createApp(User user, EdesignApp app) throws Exception {
        int creater = app.getCreater();
        String componentId = app.getComponentId();
        String appId = app.getAppId();

        Code initJs = app.getInitJs();
        String initJsCode = initJs.getCode();
        String initJsCompiled = initJs.getCompiled();
        // Only init.js goes through replaceEdesignAppId with the new app id, source and compiled
        // alike; init.css is stored as received.
        initJs.setCode(CodeEditUtil.replaceEdesignAppId(appId, initJsCode));
        initJs.setCompiled(CodeEditUtil.replaceEdesignAppId(appId, initJsCompiled));
        Code initCss = app.getInitCss();

        EdesignAppVersion appVersion = app.getAppVersion();
        int userId = appVersion.getUserId();
        String name = appVersion.getName();
        String codeJson = appVersion.getCodeJson();
        String clientIp = appVersion.getClientIp();
        String description = appVersion.getDescription();
        String effectiveGlobal = appVersion.getEffectiveGlobal();
        // Only 'y' in any case is kept as given; anything else, null included, is stored as 'n'.
        // Example: 'Y' stays 'Y', 'yes' becomes 'n'.
        if (!"y".equalsIgnoreCase(effectiveGlobal)){
            effectiveGlobal = "n";
        }


        float batch = appVersion.getBatch();

        // typeId is used only when the component has no folder type yet; otherwise it is replaced
        // by the existing one below.
        String typeId = EcodeUtil.uuid();
        String configId = EcodeUtil.uuid();
        String resourcesId = EcodeUtil.uuid();
        String initJsId = EcodeUtil.uuid();
        String initCssId = EcodeUtil.uuid();
        // Integer ids from unId go to the main, version and log rows; the string ids from uuid go
        // to folders, the folder type and segments.
        int mainId = EcodeUtil.unId();
        int versionId = EcodeUtil.unId();
        int logId = EcodeUtil.unId();

        String date = DateUtil.getNowDate();
        String time = DateUtil.getNowTime();

        EdesignDao edesignDao = new EdesignDao();

        JSONObject releaseCode = new JSONObject();

        RecordSetTrans rs = new RecordSetTrans();
        rs.setAutoCommit(false);

        String sql;
        String isLocked = "n";
        String inUse = "y";
        "oracle".equalsIgnoreCase(rs.getDBType());
        // A new app starts at version 1 with last_version 0.
        int version = 1;
        int lastVersion = 0;
        try {
            int edesignFlowNum = edesignDao.flowNum(componentId, name);
            // Apps of one component share one folder type: if a live app of the component has a
            // live folder and folder type, that type is reused; otherwise a new type named after
            // this app is inserted one above the current highest show number.
            sql = "select ce.app_id,cf.foldertype from cloudstore_edesign ce " +
                    "left join cloudstore_codefolder cf on ce.app_id = cf.id " +
                    "left join cloudstore_foldertype ct on cf.foldertype = ct.id " +
                    "where ce.deleted = 'n' and cf.deleted = 0 and ct.deleted = 0 and ce.component_id = ?";
            rs.executeQuery(sql, componentId);
            if (rs.next()) {
                typeId = rs.getString("foldertype");
            }else{
                int showNum = new FolderTypeDao().maxShowNum() + 1;
                int flowNum = new FolderTypeDao().flowNum("root", name);
                sql = "insert into cloudstore_foldertype (id,name,shownum,flownum,creater,deleted,status,createdate,createtime,modifydate,modifytime,parentid) values (?,?,?,?,?, ?,?,?,?,?, ?,?)";
                rs.executeUpdate(sql, typeId, name, showNum, flowNum, userId, 0, null, date, time, date, time, "root");
            }

            sql = CodeFolderDao.insertSqlWithAppId();
            List<List<Object>> insertFolderList = new ArrayList<>();
            // Root folder: its id is the app id, its parent is 'root', its status is released and
            // its type edesign. The three child folders use the app id as parent, which is what
            // deleteApps' parentid match reaches, and every row ends with the app id.
            List<Object> folder = EcodeUtil.insertList(appId, name, "root", null, userId, 0,0 ,0, 0, "released", version, date, time, date, time, "edesign", typeId, "n", isLocked, "n", null, "n", null, null, appId);
            List<Object> configFolder = EcodeUtil.insertList(configId, "config", appId, null, userId, 0,0 ,0, 0, null, version, date, time, date, time, "config", null, "n", "n", "n", null, "n", null, null, appId);
            List<Object> resFolder = EcodeUtil.insertList(resourcesId, "resources", appId, null, userId, 0,0 ,0, 0, null, version, date, time, date, time, "resource", null, "n", "n", "n", null, "n", null, null, appId);
            List<Object> jarFolder = EcodeUtil.insertList(EcodeUtil.uuid(), "jar", appId, null, userId, 0,0 ,0, 0, null, version, date, time, date, time, "jar", null, "n", "n", "n", null, "n", null, null, appId);
            insertFolderList.add(folder);
            insertFolderList.add(configFolder);
            insertFolderList.add(resFolder);
            insertFolderList.add(jarFolder);
            rs.executeBatchSql(sql, insertFolderList);


            // configList holds the config segments CodeSegmentDao builds for the new app; init.js
            // and init.css are appended so all segments go in one batch insert.
            List<List<Object>> configList = new CodeSegmentDao().configList(appId, configId, userId);
            // Four attachments are created, source and compiled for each file; their ids go both
            // into the segment rows and into releaseCode.
            int jsAttachId = EcodeUtil.newAttachment(initJs.getName(), initJs.getCode());
            int jsCompiledId = EcodeUtil.newAttachment(initJs.getName(), initJs.getCompiled());
            int cssAttachId = EcodeUtil.newAttachment(initCss.getName(), initCss.getCode());
            int cssCompiledId = EcodeUtil.newAttachment(initCss.getName(), initCss.getCompiled());
            // Import modules come from the js source and export modules from the compiled js; the
            // css segment stores null for both.
            String impModule = CodeEditUtil.impModule(initJs.getCode());
            String expModule = CodeEditUtil.expModule(initJs.getCompiled());
            List<Object> initJsObj = EcodeUtil.insertList(initJsId, appId, version, initJs.getName(), "js", null, userId, jsAttachId, jsCompiledId
                    , 0, 0, null, 0, 2, initJs.getState(), "user", 0, 0, impModule, expModule
                    , appId, date, time, date, time);
            List<Object> initCssObj = EcodeUtil.insertList(initCssId, appId, version, initCss.getName(), "css", null, userId, cssAttachId, cssCompiledId
                    , 0, 0, null, 0, 2, initCss.getState(), "user", 0, 0, null, null
                    , appId, date, time, date, time);
            configList.add(initJsObj);
            configList.add(initCssObj);
            rs.executeBatchSql(CodeSegmentDao.insertSegmentSql(), configList);

            // These four keys are what revertApp reads from release_code to restore the init
            // segments.
            releaseCode.put("initJsAttachId", jsAttachId);
            releaseCode.put("initJsCompiledId", jsCompiledId);
            releaseCode.put("initCssAttachId", cssAttachId);
            releaseCode.put("initCssCompiledId", cssCompiledId);

            //E_APP
            String insertApp = EdesignDao.insertApp();
            // The main row links the component to the app id; mainId is what this method returns.
            rs.executeUpdate(insertApp, mainId, componentId, appId, creater, date, time);

            //E_APP_VERSION
            String insertAppVersion = EdesignDao.insertAppVersion();
            // Inserted with version 1, last_version 0 and in_use 'y'; this parameter list has no
            // default style, unlike the insertAppVersionComplete statements in updateApp and
            // revertApp.
            rs.executeUpdate(insertAppVersion, versionId, mainId, appId, userId, name, edesignFlowNum, clientIp, description, version
                    , lastVersion, inUse, batch, effectiveGlobal, codeJson, releaseCode.toJSONString(), date, time);

            //E_APP_LOG
            String insertAppLog = EdesignDao.insertAppLog();
            // Log with no before value and the stored code JSON as the after value; objType here
            // is still the class field.
            rs.executeUpdate(insertAppLog, logId, mainId, appId, userId, objType, clientIp,
                    "insert", null, codeJson, date, time);

            //插入 作用域
            List<EdesignAppScope> scopeList = app.getScopeList();
            // Each scope is inserted only if no row for this app already has the same key fields;
            // rows inserted earlier in the loop are seen because the check runs in the same
            // transaction. Example: the creator's self scope and a scopeJson user entry for the
            // same user give one row.
            for (EdesignAppScope scope : scopeList){
                int id = EcodeUtil.unId();
                int objId = scope.getObjId();
                int secLevelMin = scope.getSecLevelMin();
                int secLevelMax = scope.getSecLevelMax();
                int roleJobLevel = scope.getRoleJobLevel();
                int jobDepSubId = scope.getJobDepSubId();
                String objType = scope.getObjType();
                String includeSubordinate = scope.getIncludeSubordinate();

                // Key fields differ by type: user by obj_id only; department and subcompany also
                // by include_subordinate and the security range; role and job by role_job_level
                // and the security range; all by the security range alone. jobDepSubId is in no
                // key. An unknown type throws INVALID_PARAMS and a null type throws
                // NullPointerException from the switch; both roll back the whole creation.
                switch (objType){
                    case "all":
                        // “所有人”作用域：按安全级别范围判断是否已存在
                        sql = "select id from cloudstore_edesign_scope where app_id = ? and obj_type = ? and sec_level_min = ? and sec_level_max = ?";
                        rs.executeQuery(sql, appId, objType, secLevelMin, secLevelMax);
                        break;
                    case "user":
                        sql = "select id from cloudstore_edesign_scope where app_id = ? and obj_type = ? and obj_id = ?";
                        rs.executeQuery(sql, appId, objType, objId);
                        break;
                    case "department":
                        sql = "select id from cloudstore_edesign_scope where app_id = ? and obj_type = ? and obj_id = ? and include_subordinate = ? and sec_level_min = ? and sec_level_max = ?";
                        rs.executeQuery(sql, appId, objType, objId, includeSubordinate, secLevelMin, secLevelMax);
                        break;
                    case "subcompany":
                        sql = "select id from cloudstore_edesign_scope where app_id = ? and obj_type = ? and obj_id = ? and include_subordinate = ? and sec_level_min = ? and sec_level_max = ?";
                        rs.executeQuery(sql, appId, objType, objId, includeSubordinate, secLevelMin, secLevelMax);
                        break;
                    case "role":
                        sql = "select id from cloudstore_edesign_scope where app_id = ? and obj_type = ? and obj_id = ? and role_job_level = ? and sec_level_min = ? and sec_level_max = ?";
                        rs.executeQuery(sql, appId, objType, objId, roleJobLevel, secLevelMin, secLevelMax);
                        break;
                    case "job":
                        sql = "select id from cloudstore_edesign_scope where app_id = ? and obj_type = ? and obj_id = ? and role_job_level = ? and sec_level_min = ? and sec_level_max = ?";
                        rs.executeQuery(sql, appId, objType, objId, roleJobLevel, secLevelMin, secLevelMax);
                        break;
                    default:
                        throw new EcodeException(INVALID_PARAMS);
                }
                if (rs.next()){
                    continue;
                }
                // The scope row records userId from the version bean, and the objType written is
                // the scope's own type.
                rs.executeUpdate(EdesignDao.insertAppScope(), id, mainId, appId, userId, objId, objType, includeSubordinate, secLevelMin, secLevelMax, roleJobLevel, jobDepSubId, date, time);
            }

            rs.commit();
            // Release runs only after the commit succeeds; on failure the catch rolls back and
            // rethrows instead.
            ReleaseManager.release(user);
            return mainId;
        } catch (Exception e) {
            rs.rollback();
            throw e;
        }
    }


    /**
     * Copies the origin app's in-use version into a new app: a locked root folder with config,
     * resources and jar children, copies of the pre-state init segments, a main row, a first
     * version and a copy log, all in one transaction. Returns the new main id. No scope rows are
     * written for the copy.
     */
    private int copyApp(User user, EdesignApp app) throws Exception {
        int creater = app.getCreater();
        int id = app.getId();
        String componentId = app.getComponentId();

        String appId = app.getAppId();
        EdesignAppVersion appVersion = app.getAppVersion();
        int userId = appVersion.getUserId();
        String newName = appVersion.getName();
        String clientIp = appVersion.getClientIp();

        String configId = EcodeUtil.uuid();
        String resourcesId = EcodeUtil.uuid();
        int mainId = EcodeUtil.unId();
        int versionId = EcodeUtil.unId();
        int logId = EcodeUtil.unId();

        String date = DateUtil.getNowDate();
        String time = DateUtil.getNowTime();

        JSONObject releaseCode = new JSONObject();

        RecordSetTrans rs = new RecordSetTrans();
        rs.setAutoCommit(false);

        String sql;
        // The copy's root folder is written with isLocked 'y', while createApp writes 'n'.
        String isLocked = "y";
        String inUse = "y";
        "oracle".equalsIgnoreCase(rs.getDBType());

        int version = 1;
        int lastVersion = 0;

        try {
            EdesignAppVersion originVersion = new EdesignAppVersion();
            // Reads the origin's live version through its main id; without one the copy fails with
            // INVALID_PARAMS.
            sql = "select cev.app_id,cev.name,cev.flow_num,cev.batch,cev.effective_global,cev.code_json,cev.description from cloudstore_edesign ce "
                    + "left join cloudstore_edesign_version cev on ce.id = cev.main_id "
                    + "where ce.id = ? and cev.deleted = 'n' and cev.in_use = 'y'";
            rs.executeQuery(sql, id);
            if (!rs.next()){
                throw new EcodeException(INVALID_PARAMS);
            }
            String appIdOrigin = rs.getString("app_id");
            String nameOrigin = rs.getString("name");
            int flowNumOrigin = rs.getInt("flow_num");
            float batchOrigin = rs.getFloat("batch");
            String effectiveGlobalOrigin = rs.getString("effective_global");
            String codeJsonOrigin = rs.getString("code_json");
            String description = rs.getString("description");

            originVersion.setAppId(appIdOrigin);
            originVersion.setName(nameOrigin);
            originVersion.setFlowNum(flowNumOrigin);
            originVersion.setBatch(batchOrigin);
            originVersion.setEffectiveGlobal(effectiveGlobalOrigin);
            originVersion.setCodeJson(codeJsonOrigin);
            originVersion.setDescription(description);

            // The copy's flow number is the origin's plus one. Example: origin flow_num 2 gives 3.
            int edesignFlowNum = originVersion.getFlowNum() + 1;

            String folderTypeId = null;
            String folderName = null;
            int folderShowNum = 0;
            // The origin's root folder must still exist; its folder type is reused and the copy's
            // show number is one above the origin's. Example: origin shownum 4 gives 5.
            sql = "select id,name,flownum,shownum,foldertype from cloudstore_codefolder where deleted = 0 and id = ?";
            rs.executeQuery(sql, originVersion.getAppId());
            if (rs.next()) {
                folderTypeId = rs.getString("foldertype");
                folderName = rs.getString("name");
                folderShowNum = rs.getInt("shownum") + 1;
            }else {
                throw new EcodeException(APP_NOT_EXISTS);
            }

            // The folder flow number is computed for the new name within the origin's folder type.
            int folderFlowNum = new CodeFolderDao().folderFlowNum("root", folderTypeId, newName);
            // These folder rows carry one value fewer than createApp's, matching insertSql instead
            // of insertSqlWithAppId.
            sql = CodeFolderDao.insertSql();
            List<List<Object>> insertFolderList = new ArrayList<>();
            List<Object> folder = EcodeUtil.insertList(appId, newName, "root", null, userId, folderFlowNum,folderShowNum , 0, 0, "released", version, date, time, date, time, "edesign", folderTypeId, "n", isLocked, "n", null, "n", null, null);
            List<Object> configFolder = EcodeUtil.insertList(configId, "config", appId, null, userId, 0,0 ,0, 0, null, version, date, time, date, time, "config", null, "n", "n", "n", null, "n", null, null);
            List<Object> resFolder = EcodeUtil.insertList(resourcesId, "resources", appId, null, userId, 0,0 ,0, 0, null, version, date, time, date, time, "resource", null, "n", "n", "n", null, "n", null, null);
            List<Object> jarFolder = EcodeUtil.insertList(EcodeUtil.uuid(), "jar", appId, null, userId, 0,0 ,0, 0, null, version, date, time, date, time, "jar", null, "n", "n", "n", null, "n", null, null);
            insertFolderList.add(folder);
            insertFolderList.add(configFolder);
            insertFolderList.add(resFolder);
            insertFolderList.add(jarFolder);
            rs.executeBatchSql(sql, insertFolderList);


            List<List<Object>> configList = new CodeSegmentDao().configList(appId, configId, userId);
            // Only the origin's pre-state init.js and init.css are copied; if it has none, the
            // copy gets only the config segments and releaseCode stays an empty object.
            sql = "select name,state,fileextension,attachmentid,compiledid,impmodule,expmodule from cloudstore_codesegment where deleted = 0 and rootfolder = ? and state = ? and (name = ? or name = ?)";
            rs.executeQuery(sql, originVersion.getAppId(), "pre-state",  "init.js", "init.css");
            while (rs.next()){
                String name = rs.getString("name");
                String state = rs.getString("state");
                String extension = rs.getString("fileextension");
                String impModule = rs.getString("impmodule");
                String expModule = rs.getString("expmodule");
                int attachId = rs.getInt("attachmentid");
                int compiledId = rs.getInt("compiledid");
                if ("js".equals(extension)){
                    // The origin's init.js holds the origin's app id in place of ${edesignAppId}.
                    attachId = EcodeUtil.newAttachment(name, EcodeUtil.attachCode(attachId).replace(originVersion.getAppId(), appId));
                    // The compiled js gets the same app id replacement, and each result is stored
                    // as a new attachment.
                    compiledId = EcodeUtil.newAttachment(name, EcodeUtil.attachCode(compiledId).replace(originVersion.getAppId(), appId));
                }
                // For css, attachId and compiledId are still the origin's attachment ids, so the
                // copy points at the same attachments.
                List<Object> initObj = EcodeUtil.insertList(EcodeUtil.uuid(), appId, version, name, extension, null, userId, attachId, compiledId
                        , 0, 0, null, 0, 2, state, "user", 0, 0, impModule, expModule
                        , appId, date, time, date, time);
                configList.add(initObj);
                // releaseCode gets the ids actually stored on the copy's segments, so reverting
                // the copy later restores these.
                if ("js".equals(extension)){
                    releaseCode.put("initJsAttachId", attachId);
                    releaseCode.put("initJsCompiledId", compiledId);
                }else if("css".equals(extension)){
                    releaseCode.put("initCssAttachId", attachId);
                    releaseCode.put("initCssCompiledId", compiledId);
                }
            }
            new CodeSegmentDao();
            rs.executeBatchSql(CodeSegmentDao.insertSegmentSql(), configList);

            String insertApp = EdesignDao.insertApp();
            rs.executeUpdate(insertApp, mainId, componentId, appId, creater, date, time);

            String insertAppVersion = EdesignDao.insertAppVersion();
            // The copy's first version takes its name from the request and batch, effective-global
            // flag, description and code JSON from the origin, with version 1 and last_version 0.
            rs.executeUpdate(insertAppVersion, versionId, mainId, appId, userId
                    , newName, edesignFlowNum, clientIp, originVersion.getDescription(),  version
                    , lastVersion, inUse, originVersion.getBatch()
                    , originVersion.getEffectiveGlobal(), originVersion.getCodeJson(), releaseCode.toJSONString(), date, time);

            String insertAppLog = EdesignDao.insertAppLog();
            // Copy log with no before value and the origin's code JSON as the after value.
            rs.executeUpdate(insertAppLog, logId, mainId, appId, userId, objType, clientIp,
                    "copy", null, originVersion.getCodeJson(), date, time);

            rs.commit();
            ReleaseManager.release(user);
            return mainId;
        }catch (Exception e){
            rs.rollback();
            throw e;
        }

    }

    /**
     * Replaces the live version of app id in one transaction: new attachments for init.js and
     * init.css, updated segment rows, a folder version bump, a new in-use version row and an
     * update log. After the commit it also queues release tasks for the app. Requires an in-use,
     * non-deleted version of id, else INVALID_PARAMS.
     */
    private boolean updateApp(User user, EdesignApp app) throws Exception {
        app.getCreater();
        int id = app.getId();
        app.getComponentId();

        String appId = app.getAppId();

        Code initJs = app.getInitJs();
        Code initCss = app.getInitCss();

        String initJsCode = initJs.getCode();
        String initJsCompiled = initJs.getCompiled();

        EdesignAppVersion appVersion = app.getAppVersion();
        int userId = appVersion.getUserId();
        String codeJson = appVersion.getCodeJson();
        String clientIp = appVersion.getClientIp();
        String description = appVersion.getDescription();
        int mainId = EcodeUtil.unId();
        int versionId = EcodeUtil.unId();
        int logId = EcodeUtil.unId();

        String date = DateUtil.getNowDate();
        String time = DateUtil.getNowTime();

        JSONObject releaseCode = new JSONObject();

        new EdesignDao();

        RecordSetTrans rs = new RecordSetTrans();
        rs.setAutoCommit(false);

        String sql;
        String inUse = "y";

        try {
            EdesignAppVersion oldVersion = new EdesignAppVersion();
            // Fields the caller does not send, such as flow number, batch, default style and
            // effective-global flag, are taken from this row.
            sql = "select * from cloudstore_edesign_version where main_id = ? and deleted = 'n' and in_use = 'y' ";
            rs.executeQuery(sql, id);
            if (!rs.next()){
                throw new EcodeException(INVALID_PARAMS);
            }
            oldVersion.setId(rs.getInt("id"));
            oldVersion.setAppId(rs.getString("app_id"));
            oldVersion.setName(rs.getString("name"));
            oldVersion.setFlowNum(rs.getInt("flow_num"));
            oldVersion.setBatch(rs.getFloat("batch"));
            oldVersion.setDefaultStyle(rs.getString("default_style"));
            oldVersion.setEffectiveGlobal(rs.getString("effective_global"));
            oldVersion.setVersion(rs.getInt("version"));
            oldVersion.setLastVersion(rs.getInt("last_version"));
            oldVersion.setCodeJson(rs.getString("code_json"));

            // The app id stored on the live version replaces whatever the caller passed and is
            // used for the init.js replacement and for every segment and folder update below.
            appId = oldVersion.getAppId();
            initJs.setCode(CodeEditUtil.replaceEdesignAppId(appId, initJsCode));
            initJs.setCompiled(CodeEditUtil.replaceEdesignAppId(appId, initJsCompiled));

            // The previously live row loses in_use; the new row inserted below takes its place.
            sql = "update cloudstore_edesign_version set in_use = 'n' where id = ?";
            rs.executeUpdate(sql, oldVersion.getId());

            String name = initJs.getName();
            // New attachments are always created and the old ones are not touched, so the old
            // version's release_code still points at them for revertApp.
            int jsAttachId = EcodeUtil.newAttachment(name, initJs.getCode());
            int jsCompiledId = EcodeUtil.newAttachment(name, initJs.getCompiled());
            String impModule = CodeEditUtil.impModule(initJs.getCode());
            String expModule = CodeEditUtil.expModule(initJs.getCompiled());

            // Only pre-state segments are found; a missing one leaves its id null and its update
            // below matches no row.
            sql = "select id,name from cloudstore_codesegment where rootfolder = ? and deleted = 0 and state = ? and (name = ? or name = ?)";
            rs.executeQuery(sql, appId, "pre-state", "init.js", "init.css");
            String initJsId = null;
            String initCssId = null;
            while (rs.next()){
                String n = rs.getString("name");
                if ("init.js".equals(n)){
                    initJsId = rs.getString("id");
                }else if("init.css".equals(n)){
                    initCssId = rs.getString("id");
                }
            }
            sql = "update cloudstore_codesegment set attachmentid = ?,compiledid = ?, impmodule = ?,expmodule = ?,modifydate = ?,modifytime = ? where id = ?";
            // Module lists are recomputed from the new js, imports from source and exports from
            // compiled; the css update below writes null for both.
            rs.executeUpdate(sql, jsAttachId, jsCompiledId, impModule, expModule, date, time, initJsId);

            name = initCss.getName();
            int cssAttachId = EcodeUtil.newAttachment(name, initCss.getCode());
            int cssCompiledId = EcodeUtil.newAttachment(name, initCss.getCompiled());
            sql = "update cloudstore_codesegment set attachmentid = ?,compiledid = ?, impmodule = ?,expmodule = ?,modifydate = ?,modifytime = ? where id = ?";
            rs.executeUpdate(sql, cssAttachId, cssCompiledId, null, null, date, time, initCssId);

            sql = "update cloudstore_codefolder set version = version + 1 where id = ?";
            rs.executeUpdate(sql, appId);

            releaseCode.put("initJsAttachId", jsAttachId);
            releaseCode.put("initJsCompiledId", jsCompiledId);
            releaseCode.put("initCssAttachId", cssAttachId);
            releaseCode.put("initCssCompiledId", cssCompiledId);

            //E_APP_VERSION
            int newVersion = oldVersion.getVersion() + 1;
            // The new version number follows the replaced live version, not the highest stored
            // one. Example: live version 3 gives a new row numbered 4 with last_version 3.
            int lastVersion = oldVersion.getVersion();
            int edesignFlowNum = oldVersion.getFlowNum();
            float batch = oldVersion.getBatch();
            String defaultStyle = oldVersion.getDefaultStyle();
            String effectiveGlobal = oldVersion.getEffectiveGlobal();
            // A blank name from the request keeps the old version's name.
            name = appVersion.getName();
            if (StringUtils.isBlank(name)) {
                name = oldVersion.getName();
            }
            String insertAppVersion = EdesignDao.insertAppVersionComplete();
            rs.executeUpdate(insertAppVersion, versionId, id, appId, userId, name, edesignFlowNum, clientIp, description, newVersion
                    , lastVersion, inUse, batch, defaultStyle, effectiveGlobal, codeJson, releaseCode.toJSONString(), date, time);

            String insertAppLog = EdesignDao.insertAppLog();
            // Logs the old and new code JSON as the before and after values.
            rs.executeUpdate(insertAppLog, logId, id, appId, userId, objType, clientIp,
                    "update", oldVersion.getCodeJson(), codeJson, date, time);


            rs.commit();
            // After the commit and release, every item ReleaseDao lists for this app is appended
            // to the shared EcodeReleaseTask queue; nothing is queued if the transaction fails.
            ReleaseManager.release(user);
            // 添加release任务
            EcodeReleaseTask.relConcurrentLinkedQueue.addAll(ReleaseDao.list(appId));
            return true;
        }catch (Exception e){
            rs.rollback();
            throw e;
        }

    }

    /**
     * Adds scope rows to an existing app from scopeJson, putting the request's id (0 when absent)
     * and appId on each scope, and leaves the writing to EdesignDao.addScopes. Parsing follows
     * addApp: 'all' gives one scope with obj_id 0, other types give one scope per id and need at
     * least one. Unlike addApp, no creator scope is added, and any parse failure, a missing
     * scopeJson included, becomes INVALID_PARAMS.
     */
    public boolean addScopes(HttpServletRequest request, User user) throws Exception {
        if (request == null || user == null) {
            throw new EcodeException(INVALID_PARAMS);
        }

        int id = Util.getIntValue(request.getParameter("id"), 0);
        String scopeJson = request.getParameter("scopeJson");
        String appId = request.getParameter("appId");
        EcodeUtil.clientIp(request);
        List<EdesignAppScope> scopeList = new ArrayList<>();
        try {
            JSONArray array = JSONArray.parseArray(scopeJson);
            for (int i = 0; i < array.size(); i++) {
                JSONObject json = array.getJSONObject(i);
                String objIds = json.getString("objIds");
                List<Integer> objIdList = CodeEditUtil.integers2List(objIds);
                int secLevelMin = json.getIntValue("secLevelMin");
                int secLevelMax = json.getIntValue("secLevelMax");
                int roleJobLevel = json.getIntValue("roleJobLevel");
                int jobDepSubId = json.getIntValue("jobDepSubId");
                String objType = json.getString("objType");
                String includeSubordinate = json.getString("includeSubordinate");
                if ("all".equals(objType)) {
                    EdesignAppScope s = new EdesignAppScope(id, appId, 0, objType, includeSubordinate, secLevelMin, secLevelMax, roleJobLevel);
                    s.setJobDepSubId(jobDepSubId);
                    scopeList.add(s);
                }else {
                    if (objIdList.size() == 0){
                        throw new EcodeException(INVALID_PARAMS);
                    }
                    for (Integer j : objIdList){
                        EdesignAppScope s = new EdesignAppScope(id, appId, j, objType, includeSubordinate, secLevelMin, secLevelMax, roleJobLevel);
                        s.setJobDepSubId(jobDepSubId);
                        scopeList.add(s);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            throw new EcodeException(INVALID_PARAMS);
        }
        new EdesignDao().addScopes(scopeList, user);
        return true;
    }

    /**
     * Passes the raw ids parameter to EdesignDao.deleteScopes without checking it here; returns
     * true unless that call throws.
     */
    public boolean deleteScopes(HttpServletRequest request, User user) throws Exception {
        if (request == null || user == null) {
            throw new EcodeException(INVALID_PARAMS);
        }

        String ids = request.getParameter("ids");
        new EdesignDao().deleteScopes(ids, user);
        return true;
    }


}
