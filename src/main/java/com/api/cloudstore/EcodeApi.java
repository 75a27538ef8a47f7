/*
 * Exposes the /ecode REST endpoints for the online coding module, and each method handles one path
 * on its own; the class keeps no fields. Most endpoints follow one pattern. A result map starts
 * with status and api_status both true, and HrmUserVarify.getUser resolves the caller.
 * Administrative calls are gated by EcodeUtil.checkUser and answer hasRight false when it fails.
 * The work is then handed to a DAO or manager, and the map is returned as a fastjson string.
 * Settings persist through EcodeManager.setValue under a group and a key, which ties the endpoints
 * together: initCache writes system/fixedVersion, which sync reads, and upgradeEcode records
 * system/access4cs. Failures are caught, printed and reported as api_status false with a code and
 * message from ExceptionEnum, while status stays true.
 */
package com.api.cloudstore;

import com.alibaba.fastjson.JSON;
import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.dao.AuthDao;
import com.pritavel.dev.dao.CodeEditDao;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.dao.CodeSegmentDao;
import com.pritavel.dev.dao.FixVersionDao;
import com.pritavel.dev.dao.SourceCodeDao;
import com.pritavel.dev.entry.AuthorityManager;
import com.pritavel.dev.entry.CusDatasManager;
import com.pritavel.dev.entry.EcodeManager;
import com.pritavel.dev.entry.LicenseManager;
import com.pritavel.dev.entry.LocalizeManager;
import com.pritavel.dev.entry.PagingManager;
import com.pritavel.dev.entry.PluginManager;
import com.pritavel.dev.entry.TreeType;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.CodingService;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.service.impl.SyncService;
import com.pritavel.dev.util.DESUtil;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.FileUtils;
import com.pritavel.dev.util.LicenseUtil;
import com.pritavel.ecode.bean.Folder;
import com.pritavel.ecode.cmd.EcodeInit;
import com.pritavel.ecode.cmd.ReleaseManager;
import com.pritavel.ecode.dao.ExportDao;
import com.pritavel.ecode.dao.ReleaseDao;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

import weaver.conn.RecordSet;
import weaver.general.BaseBean;
import weaver.general.Util;
import weaver.hrm.HrmUserVarify;
import weaver.hrm.User;
import weaver.hrm.company.DepartmentComInfo;
import weaver.hrm.company.SubCompanyComInfo;
import weaver.hrm.resource.ResourceComInfo;
import weaver.systeminfo.SystemEnv;

/**
 * ecode 接口
 */
@Path("/ecode")
public class EcodeApi {

    /**
     * 初始化接口
     *      返回全局变量
     */
    @GET
    @Path("/sync")
    @Produces(MediaType.TEXT_PLAIN)
    public String sync(@Context HttpServletRequest request,
                       @Context HttpServletResponse response) {
        // status and api_status both start true. The catch block below only turns api_status
        // false, so a client must read api_status, not status, to detect a failed call.
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            // user is null when the request carries no logged-in session. sync still answers such
            // callers with the init resources, so nothing before the null check at the end of the
            // loop may dereference user.
            User user = HrmUserVarify.getUser(request, response);
            //获取cookie
            Cookie[] cookies  = request.getCookies();
            // Defaults to empty so that a missing cookie counts as design mode off. The loop does
            // not break, so if several cookies named showEdesign are sent, the last one wins.
            String showEdesign = "";
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    if ("showEdesign".equals(cookie.getName())) {
                        showEdesign = cookie.getValue();
                    }
                }
            }
            // Design mode needs both a logged-in user and a cookie value of exactly "true". The
            // comparison is case-sensitive, so a cookie value of "TRUE" gives false.
            boolean designStatus = user != null && "true".equals(showEdesign);
            List<String> urlList = ReleaseManager.initListForUser(user, designStatus);
            // 返回配置
            for (String s : urlList) {
                // Each URL is classified by its trimmed suffix. A later .js entry overwrites an
                // earlier initJs, so with two .js URLs only the second is returned. URLs ending in
                // neither .js nor .css are dropped.
                if (s.trim().endsWith(".js")) {
                    result.put("initJs", s);
                } else if (s.trim().endsWith(".css")) {
                    result.put("initCss", s);
                }
            }
            // Anonymous callers stop here, with only the flags and any initJs and initCss. The
            // user, version and design data below are built only for a resolved user.
            if (user == null) {
                return JSON.toJSONString(result);
            }
            Map<String, Object> datas = new HashMap<>();
            // 设置默认参数
            Map<String, Object> cloudstore = new HashMap<>();
            // Version information is grouped under _cloudstore so the client can read it apart
            // from the per-user data.
            cloudstore.put("_ecologyVersion", EcodeUtil.ecologyVersion());
            cloudstore.put("_ecodeVersion", EcodeUtil.ecodeVersion());
            datas.put("_cloudstore", cloudstore);
            // 设置用户参数
            Map<String, Object> userData = new HashMap<>();
            // These lookups take the user id as a string, so the int uid is converted once and
            // reused for every lookup.
            ResourceComInfo resourceComInfo = new ResourceComInfo();
            DepartmentComInfo departmentComInfo = new DepartmentComInfo();
            SubCompanyComInfo subCompanyComInfo = new SubCompanyComInfo();
            int userId = user.getUID();
            String uid = String.valueOf(userId);
            userData.put("id", uid);
            userData.put("resourceId", uid);
            userData.put("loginId", resourceComInfo.getLoginID(uid));
            userData.put("firstName", resourceComInfo.getFirstname(uid));
            userData.put("lastName", resourceComInfo.getLastname(uid));
            userData.put("resourceName", resourceComInfo.getResourcename(uid));
            // The department and subcompany ids come from the user's resource record. They then
            // serve as keys for the department name and mark and for the subcompany name.
            String departId = resourceComInfo.getDepartmentID(uid);
            String subComId  = resourceComInfo.getSubCompanyID(uid);
            userData.put("departmentId", departId);
            userData.put("departmentName", departmentComInfo.getDepartmentname(departId));
            userData.put("departmentMark", departmentComInfo.getDepartmentmark(departId));
            userData.put("subCompanyId", subComId);
            userData.put("subCompanyName", subCompanyComInfo.getSubCompanyname(subComId));
            userData.put("secLevel", resourceComInfo.getSeclevel(uid));
            datas.put("_user", userData);
            datas.put("_edesign", ReleaseDao.edesignList());
            result.put("_data", datas);
            // Only the exact stored value "y" turns the fixed-version switch on. A missing value
            // or any other text gives false. initCache writes this value.
            boolean fixedVersion =  "y".equals(EcodeManager.getValue("system", "fixedVersion"));
            result.put("fixedVersionSwitch", fixedVersion);
            // The fixedVersion key is always present. When the switch is on, the value comes from
            // FixVersionDao for this user id; otherwise EcodeUtil.unId() supplies it.
            if (fixedVersion) {
                result.put("fixedVersion", FixVersionDao.getVersion(userId));
            } else {
                result.put("fixedVersion", EcodeUtil.unId());
            }

        } catch (Exception e) {
            // Any entries already added, such as initJs or _data, stay in the map. The caller
            // therefore gets a partial result together with api_status false and the generic ERROR
            // code and message.
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * 版本缓存初始化
     */
    @POST
    @Path("/initCache")
    @Produces(MediaType.TEXT_PLAIN)
    public String initCache(@Context HttpServletRequest request,
                            @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            // 做校验
            if(!EcodeUtil.checkUser(user)){
                result.put("hasRight",false);
                return JSON.toJSONString(result);
            }
            // Only "y" and "n" change anything. Any other value, or a missing one, leaves the
            // setting alone and still returns success.
            String value = request.getParameter("value");
            if ("y".equals(value)) {
                EcodeManager.setValue("system","fixedVersion",value);
            } else if ("n".equals(value)) {
                // The stored per-user versions are cleared before "n" is written, so sync does not
                // hand out versions saved under the old setting. If clear throws, the switch keeps
                // its previous value.
                FixVersionDao.clear();
                EcodeManager.setValue("system","fixedVersion",value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     *  测试接口
     * */
    @GET
    @Path("/test")
    @Produces(MediaType.TEXT_PLAIN)
    public String test(@Context HttpServletRequest request,
                       @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            // 做校验
            if(!EcodeUtil.checkUser(user)){
                result.put("hasRight",false);
                return JSON.toJSONString(result);
            }
            // flag selects the work: "export" builds an export and returns its URL under url,
            // "importCheck" inspects an uploaded file, and any other value does neither.
            String flag = request.getParameter("flag");
            if ("export".equals(flag)) {
                String appIds = request.getParameter("folderIds");
                // Each option is on only when its parameter is exactly lowercase "y". A missing
                // parameter turns the option off.
                boolean isLock = "y".equals(request.getParameter("islocked"));
                boolean keepAppId = "y".equals(request.getParameter("keepAppId"));
                boolean withType = "y".equals(request.getParameter("withType"));
                Folder folder = new Folder();
                folder.setLockFlag(isLock);
                folder.setKeepAppId(keepAppId);
                folder.setWithType(withType);
                result.put("url", new ExportDao().build(appIds, folder));
            } else if ("importCheck".equals(flag)) {
                // For importCheck, the folderIds parameter is read as a numeric file id rather
                // than as the app id list that export uses.
                int fileId  = Util.getIntValue(request.getParameter("folderIds"));
                result.put("datas", new ExportDao().importCheck(fileId));
            }
            // initAppId runs after whichever branch was taken, and also when flag matched nothing.
            new EcodeInit().initAppId();
        } catch (EcodeException e) {
            e.printStackTrace();
            result.put("api_status", false);
            result.put("code", e.getExceptionEnum().getCode());
            result.put("msg", e.getExceptionEnum().getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * 多语言初始化
     *      返回全局变量
     */
    @GET
    @Path("/multilang")
    @Produces(MediaType.TEXT_PLAIN)
    public String multilang(@Context HttpServletRequest request,
                            @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            Map<String, String> labels = new HashMap<>();
            // Labels are filled only for a logged-in user. Each id from multiLabelIds maps, as a
            // string key, to its text in the user's language.
            if (user != null) {
                // 设置多语言
                List<Integer> labelIdList = EcodeUtil.multiLabelIds();
                for (Integer i :labelIdList) {
                    String name = SystemEnv.getHtmlLabelName(i, user.getLanguage());
                    labels.put(String.valueOf(i), name);
                }
            }
            String language = "";
            // Maps the user's language number to a code: 7 gives ZH, 8 gives EN and 9 gives ZH_CP.
            // Any other number leaves language as the empty string.
            switch (user.getLanguage()){
                case 7:
                    language = "ZH";
                    break;
                case 8:
                    language = "EN";
                    break;
                case 9:
                    language = "ZH_CP";
                    break;
            }
            result.put("language",language);
            result.put("labels", labels);
        } catch (Exception e) {
            // Exceptions here are only printed. The response keeps api_status true and carries
            // whatever labels and language were set before the failure.
            e.printStackTrace();
        }
        return JSON.toJSONString(result);
    }

    /**
     * 新增数据接口
     */
    @GET
    @Path("/save")
    @Produces(MediaType.TEXT_PLAIN)
    public String save(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            // Any logged-in user triggers the save; checkUser is not applied. An anonymous caller
            // gets the same success flags, with nothing saved.
            if (user != null) {
                new CusDatasManager().save();
            }
        } catch (Exception e) {
            // Failures are only printed, so the caller still sees api_status true.
            e.printStackTrace();
        }
        return JSON.toJSONString(result);
    }

    /**
     * 导出数据接口
     */
    @GET
    @Path("/saveZip")
    @Produces(MediaType.TEXT_PLAIN)
    public String saveZip(@Context HttpServletRequest request,
                       @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            // If checkUser fails, the response has no hasRight key and no url, only the two
            // success flags.
            if (EcodeUtil.checkUser(user)) {
                int id = new CusDatasManager().saveZip();
                // The download URL is the download path with the new record id appended, so a path
                // P and an id of 12 give P12.
                String url = EcodeUtil.getDownloadPath() + id;
                result.put("url", url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return JSON.toJSONString(result);
    }

    /**
     *  取消发布接口
     */
    @GET
    @Path("/cancelRelease")
    @Produces(MediaType.TEXT_PLAIN)
    public String cancelRelease(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            // 做校验
            if(!EcodeUtil.checkUser(user)){
                result.put("hasRight",false);
                return JSON.toJSONString(result);
            }
            user.getUID();
            CodeFolderDao folderDao = new CodeFolderDao();
            // Every released folder id is cancelled in turn on behalf of this user. An exception
            // on one id ends the loop, and the folders already cancelled stay cancelled.
            List<String> idList = folderDao.releasedIds();
            for (String id : idList) {
                new ReleaseDao().cancelReleaseApi(id, user);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     *  数据记录接口
     */
    @GET
    @Path("/datakey")
    @Produces(MediaType.TEXT_PLAIN)
    public String datakey(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            // 做校验
            if(!EcodeUtil.checkUser(user)){
                result.put("hasRight",false);
                return JSON.toJSONString(result);
            }
            // 校验完成后去保存数据
            String datatype = request.getParameter("datatype");
            String datakey = request.getParameter("datakey");
            String datavalue = request.getParameter("datavalue");
            // The three raw parameters become the group, key and value of a stored setting. This
            // lets the client write any setting, such as system/debug, through one call.
            EcodeManager.setValue(datatype, datakey, datavalue);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * 初始化配置目录
     */
    @GET
    @Path("/initAllConfFolder")
    @Produces(MediaType.TEXT_PLAIN)
    public String initAllConfFolder(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            // 做校验
            if(!EcodeUtil.checkUser(user)){
                result.put("hasRight",false);
                return JSON.toJSONString(result);
            }
            CodeFolderDao folderDao = new CodeFolderDao();
            // Folder setup is left entirely to CodeFolderDao; this endpoint only adds the
            // permission check and the error reporting.
            folderDao.initAllConfFolder();
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     *  重新初始化configLoad
     */
    @GET
    @Path("/reinitializeConfigLoad")
    @Produces(MediaType.TEXT_PLAIN)
    public String reinitializeConfigLoad(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            // 做校验
            if(!EcodeUtil.checkUser(user)){
                result.put("hasRight",false);
                return JSON.toJSONString(result);
            }
            CodeFolderDao folderDao = new CodeFolderDao();
            RecordSet rs = new RecordSet();
            // Marks the configLoad.js and configLoad_default.js segments with attribute config or
            // non-code as deleted (deleted = 1) instead of removing the rows. This runs before
            // initAllConfLoad is called.
            String sql2 = "update cloudstore_codesegment set deleted = 1 where (attribute = 'config' or attribute = 'non-code') and (name = 'configLoad.js' or name = 'configLoad_default.js')";
            rs.executeUpdate(sql2);
            folderDao.initAllConfLoad();
            // The config/init flag is written only after the update and initAllConfLoad both
            // complete, because an exception skips this line.
            EcodeManager.setValue("config", "init", "y");
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     *  初始化根目录接口
     */
    @GET
    @Path("/initRootFolder")
    @Produces(MediaType.TEXT_PLAIN)
    public String initRootFolder(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        
        try {
            User user = HrmUserVarify.getUser(request, response);
            // 做校验
            if(!EcodeUtil.checkUser(user)){
                result.put("hasRight",false);
                return JSON.toJSONString(result);
            }
            // Measures the elapsed wall time of the call. With readings of 1200 and 1450 ms the
            // response carries initTime "250ms".
            long s10 = System.currentTimeMillis();
            new CodeSegmentDao().initRootFolder();
            long s11 = System.currentTimeMillis();
            result.put("initTime", (s11 - s10) + "ms");
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }



    /**
     * 扫描升级包
     */
    @GET
    @Path("/scanUpgradePackage")
    @Produces(MediaType.TEXT_PLAIN)
    public String scanUpgradePackage(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            // 做校验
            if(!EcodeUtil.checkUser(user)){
                result.put("hasRight",false);
                return JSON.toJSONString(result);
            }
            // Timed the same way as initRootFolder, so initTime reports how long the scan took, in
            // milliseconds.
            long s10 = System.currentTimeMillis();
            new PluginManager().scanUpgradePackage();
            long s11 = System.currentTimeMillis();
            result.put("initTime", (s11 - s10) + "ms");
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * 自动合并配置
     */
    @GET
    @Path("/autoMergeConfig")
    @Produces(MediaType.TEXT_PLAIN)
    public String autoMergeConfig(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            // 做校验
            if(!EcodeUtil.checkUser(user)){
                result.put("hasRight",false);
                return JSON.toJSONString(result);
            }
            CodingService service = new CodingService();
            // The merge itself is done entirely inside CodingService; this endpoint only wraps it
            // with the permission check and error reporting.
            service.autoMergeConfig();

        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }


    /**
     * 生成版本接口
     */
    @GET
    @Path("/generate")
    @Produces(MediaType.TEXT_PLAIN)
    public String generate(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            // 做校验
            if(!EcodeUtil.checkUser(user)){
                result.put("hasRight",false);
                return JSON.toJSONString(result);
            }
            String appId = request.getParameter("appId");
            // A non-blank appId releases that one folder. A missing or blank appId releases
            // everything through SyncService.releaseAll.
            if (StringUtils.isNotBlank(appId)) {
                // 发布
                CodeEditDao codeEditDao = new CodeEditDao();
                CodeFolderDao folderDao = new CodeFolderDao();
                // Two checks must pass before a single-folder release: the folder must allow
                // release, and, when isGrand holds, AuthDao must also allow it.
                if (!folderDao.allowRelease(appId)) {
                    // These EcodeExceptions reach only the generic catch below, so the response
                    // carries ExceptionEnum.ERROR's code and message, not RELEASE_FORBIDDEN or
                    // AUTH_NOT_EXIST.
                    throw new EcodeException(ExceptionEnum.RELEASE_FORBIDDEN);
                }
                if (folderDao.isGrand(appId) && !new AuthDao().allowRelease(appId)) {
                    throw new EcodeException(ExceptionEnum.AUTH_NOT_EXIST);
                }
                // The second argument is passed as null, and the release is recorded against the
                // calling user's id.
                codeEditDao.releaseFolder(appId, null, user.getUID());
            } else {
                SyncService service = new SyncService();
                service.releaseAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }



    /**
     * 查询附件内容
     */
    @GET
    @Path("/allAttachment")
    @Produces(MediaType.TEXT_PLAIN)
    public String allAttachment(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            // 做校验
            if(!EcodeUtil.checkUser(user)){
                result.put("hasRight",false);
                return JSON.toJSONString(result);
            }
            // attachId is read as an int and bound as a query parameter instead of being
            // concatenated into the SQL.
            int id = Util.getIntValue(request.getParameter("attachId"));
            RecordSet rs = new RecordSet();
            String sql = "select content,encrypted from cloudstore_sourcecode where id = ?";
            rs.executeQuery(sql, id);

            // When no row matches, originContent and resContent are absent, but datas from
            // EcodeManager.find is still added.
            if (rs.next()) {
                String content = rs.getString("content");
                // originContent keeps the stored text exactly as read, so both the raw and the
                // decoded forms reach the caller.
                result.put("originContent",content);
                String encrypted = rs.getString("encrypted");
                // Encrypted rows (flag "y", any case) are DES-decrypted first and then URL-decoded
                // as UTF-8. The two steps undo the stored encoding in reverse order. Rows without
                // the flag are returned as stored.
                if (StringUtils.equalsIgnoreCase("y", encrypted)) {
                    content = DESUtil.getInstance().decrypt(content);
                    content = URLDecoder.decode(content,"UTF-8");
                }
                result.put("resContent",content);
            }
            result.put("datas", EcodeManager.find(id));
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * Permanently deletes every cloudstore_sourcecode row whose id is zero or negative.
     * list0attach selects the same rows, so it shows what this call will remove.
     */
    @GET
    @Path("/repaire0attach")
    @Produces(MediaType.TEXT_PLAIN)
    public String repaire0attach(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            // 做校验
            if(!EcodeUtil.checkUser(user)){
                result.put("hasRight",false);
                return JSON.toJSONString(result);
            }
            RecordSet rs = new RecordSet();
            String sql = "delete from cloudstore_sourcecode where id <= 0";
            rs.executeUpdate(sql);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * 查询 id <= 0 的附件
     */
    @GET
    @Path("/list0attach")
    @Produces(MediaType.TEXT_PLAIN)
    public String list0attach(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            // 做校验
            if(!EcodeUtil.checkUser(user)){
                result.put("hasRight",false);
                return JSON.toJSONString(result);
            }
            int id = Util.getIntValue(request.getParameter("attachId"));
            RecordSet rs = new RecordSet();
            String sql = "select * from cloudstore_sourcecode where id <= 0";
            rs.executeQuery(sql);
            // Each matching row becomes a three-entry map of content, id and encrypted flag. The
            // capacity of 3 matches those three keys.
            List list = new ArrayList();
            while (rs.next()) {
                Map<String, Object> map  = new HashMap<>(3);
                int id1 = rs.getInt("id");

                String content = rs.getString("content");
                // This top-level key is rewritten on every row, so after the loop it holds the raw
                // content of the last row read.
                result.put("originContent",content);
                String encrypted = rs.getString("encrypted");
                // Decoded exactly as in allAttachment: DES decryption first, then UTF-8 URL
                // decoding, only when the encrypted flag is "y" in any case.
                if (StringUtils.equalsIgnoreCase("y", encrypted)) {
                    content = DESUtil.getInstance().decrypt(content);
                    content = URLDecoder.decode(content,"UTF-8");
                }
                map.put("content", content);
                map.put("id", id1);
                map.put("encrypted", encrypted);
                list.add(map);
            }
            result.put("datas",list);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * 回写附件表 源文件
     */
    @GET
    @Path("/backAllAttachment")
    @Produces(MediaType.TEXT_PLAIN)
    public String backAllAttachment(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            // 做校验
            if(!EcodeUtil.checkUser(user)){
                result.put("hasRight",false);
                return JSON.toJSONString(result);
            }
            SourceCodeDao dao = new SourceCodeDao();
            // The string returned by the backup is passed back to the client unchanged, under
            // otherParams.
            String res = dao.backUpAllAttachNew();
            result.put("otherParams", res);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * 回写附件表 源文件
     */
    @GET
    @Path("/backAllAttachmentv2")
    @Produces(MediaType.TEXT_PLAIN)
    public String backAllAttachmentv2(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            // 做校验
            if(!EcodeUtil.checkUser(user)){
                result.put("hasRight",false);
                return JSON.toJSONString(result);
            }
            SourceCodeDao dao = new SourceCodeDao();
            // The delete runs before the backup and is not undone here if backUpAllAttachNew
            // throws. A failure therefore leaves the data deleted, with api_status false.
            dao.deleteAllAttach();
            String res = dao.backUpAllAttachNew();
            result.put("otherParams", res);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * debug 状态切换
     */
    @POST
    @Path("/debug")
    @Produces(MediaType.TEXT_PLAIN)
    public String openDebug(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            // 做校验
            if(!EcodeUtil.checkUser(user)){
                result.put("hasRight",false);
                return JSON.toJSONString(result);
            }
            String debug = request.getParameter("debug");
            // 如果是Y 打开debug并重新生成
            if ("y".equalsIgnoreCase(debug)) {
                EcodeManager.setValue("system", "debug", "y");
                SyncService syncService = new SyncService();
                syncService.generate();
            } else if ("n".equalsIgnoreCase(debug)) {
                EcodeManager.setValue("system", "debug", "n");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * 授权列表接口
     */
    @GET
    @Path("/listLicense")
    @Produces(MediaType.TEXT_PLAIN)
    public String listLicense(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            // Both parameters become empty strings when missing, so the regex checks below never
            // see null.
            String ip = Util.null2String(request.getParameter("ip"));
            String licenseCode = Util.null2String(request.getParameter("licenseCode"));
            boolean matches = ip.matches("^[0-9a-zA-Z\\.:]+$");
            if(!matches){
                ip = "";
            }
            boolean licenseCodeMatches = licenseCode.matches("^[a-zA-Z0-9]{0,32}$");
            if(!licenseCodeMatches){
                licenseCode = "";
            }
            LicenseManager licenseManager = new LicenseManager();
            // The license list is requested with a null argument.
            List<Map<String, String>> list = licenseManager.getLicenseList(null);
            result.put("license", list);

        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * 授权信息接口
     */
    @GET
    @Path("/getLicenseInfo")
    @Produces(MediaType.TEXT_PLAIN)
    public String getLicenseInfo(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {

            // Combines the current license map with the license list, cid, company name and
            // license code from LicenseUtil into one response.
            LicenseManager licenseManager = new LicenseManager();
            Map map = licenseManager.getLicense();
            result.put("license", map);
            result.put("licenseList", LicenseUtil.licenseList());
            result.put("cid", LicenseUtil.getCid());
            result.put("companyName", LicenseUtil.getCompanyName());
            result.put("licenseCode", LicenseUtil.getLicenseCode());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * 数据权限开关
     */
    @GET
    @Path("/dataAuthority")
    public String dataAuthority(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        // Uses net.sf.json rather than the fastjson map used elsewhere. api_status starts false
        // and becomes true only on the refusal path or after the value is handled, so an exception
        // returns false.
        JSONObject result = new JSONObject();
        result.put("status", true);
        result.put("api_status", false);
        try {
            //1.鉴权
            User user = HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("api_status", true);
                // The refusal flag is written under the key harRight with api_status true, unlike
                // the hasRight key used by the map-based endpoints.
                result.put("harRight", false);
                return result.toString();
            }
            String value = request.getParameter("value");
            //2.处理值
            if ("y".equalsIgnoreCase(value) || "n".equalsIgnoreCase(value)) {
                // y or n in any case is stored exactly as received, so "Y" is stored as "Y". Other
                // values store nothing but still get api_status true.
                EcodeManager.setValue("system", "dataAuthority", value);
            }
            result.put("api_status", true);
            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return result.toString();
        }
    }

    /**
     * 设置缓存
     */
    @POST
    @Path("/setCache")
    public String setCache(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        JSONObject result = new JSONObject();
        result.put("status", true);
        result.put("api_status", false);
        try {
            //1.鉴权
            User user = HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("api_status", true);
                result.put("harRight", false);
                return result.toString();
            }
            String value = request.getParameter("value");
            //2.处理值
            if ("y".equalsIgnoreCase(value) || "n".equalsIgnoreCase(value)) {
                // Writes system/fixedVersionSwitch, which is a different key from the
                // system/fixedVersion that sync reads and initCache writes.
                EcodeManager.setValue("system", "fixedVersionSwitch", value);
            } else {
                // An invalid value is caught below and only printed, so the caller gets api_status
                // false with no code or message.
                throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
            }
            result.put("api_status", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * 获取角色列表
     */
    @GET
    @Path("/ecodeSysList")
    @Produces(MediaType.TEXT_PLAIN)
    public String ecodeSysList(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            //1.鉴权
            User user = HrmUserVarify.getUser(request, response);
            // This endpoint checks the CodingOnline:Front-end right through HrmUserVarify instead
            // of EcodeUtil.checkUser.
            if (!HrmUserVarify.checkUserRight("CodingOnline:Front-end", user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            Map<String, Object> map = EcodeUtil.ecodeRoleList();
            // The role map is returned under the key date.
            result.put("date",map);
        } catch (Exception e) {
            // On failure, only api_status changes; no code or message is added.
            result.put("api_status", false);
            e.printStackTrace();
        }
        return JSON.toJSONString(result);
    }

    /**
     * 自动升级配置修改
     */
    @GET
    @Path("/openUpgrade")
    @Produces(MediaType.TEXT_PLAIN)
    public String openUpgrade(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            //1.鉴权
            User user = HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }

            //2.获取参数
            String value = request.getParameter("upgrade");

            //3.处理值
            if (StringUtils.equalsIgnoreCase("y", value)) {
                EcodeManager.setValue("autoUpgrade", "init", "y");
            } else if (StringUtils.equalsIgnoreCase("n", value)) {
                EcodeManager.setValue("autoUpgrade", "init", "n");
            }
        } catch (Exception e) {
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
            e.printStackTrace();
        }
        return JSON.toJSONString(result);
    }

    /**
     * 国际化
     */
    @GET
    @Path("/localize")
    @Produces(MediaType.TEXT_PLAIN)
    public String localize(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            // 做校验
            if(!EcodeUtil.checkUser(user)){
                result.put("hasRight",false);
                return JSON.toJSONString(result);
            }
            String appIds = request.getParameter("appIds");
            // appIds is passed through unchanged, and the resulting path is returned under
            // localizePath.
            String localizePath = LocalizeManager.localizePath(appIds);
            result.put("localizePath",localizePath);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * ecode升级 zip
     */
    @GET
    @Path("/upgradeEcode")
    @Produces(MediaType.TEXT_PLAIN)
    public String updradeEcode(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            // 做校验
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            String basePath = EcodeUtil.getRootPath();
            boolean accessToCloudstore = false;
            //检查能否访问云商店
            accessToCloudstore = EcodeUtil.accessCloudstore();
            if (!accessToCloudstore) {
                EcodeManager.setValue("system", "access4cs", "n");
                result.put("api_status", false);
                result.put("msg", ExceptionEnum.CONNECT_CS_ERROE.getMessage());
                result.put("code", ExceptionEnum.CONNECT_CS_ERROE.getCode());
                return JSON.toJSONString(result);
            } else {
                EcodeManager.setValue("system", "access4cs", "y");
            }


            // Always true at this point, because the unreachable case has already returned.
            if (accessToCloudstore) {
                //检查版本
                boolean flag = EcodeUtil.checkVersion(basePath);
                // True from checkVersion leads to a download. False answers NOT_NEED_UPGRADE with
                // api_status false.
                if (flag) {
                    boolean res = EcodeUtil.downLoadFile(basePath);
                    if (!res) {
                        result.put("api_status", false);
                        result.put("msg", ExceptionEnum.DEMO_DOWNLOAD_FAIL.getMessage());
                        result.put("code", ExceptionEnum.DEMO_DOWNLOAD_FAIL.getCode());
                    } else {
                        // A successful download keeps api_status true but still sets the
                        // DOWNLOAD_RELOAD code and message for the client to show.
                        result.put("msg", ExceptionEnum.DOWNLOAD_RELOAD.getMessage());
                        result.put("code", ExceptionEnum.DOWNLOAD_RELOAD.getCode());
                    }
                } else {
                    //不需要升级
                    result.put("api_status", false);
                    result.put("msg", ExceptionEnum.NOT_NEED_UPGRADE.getMessage());
                    result.put("code", ExceptionEnum.NOT_NEED_UPGRADE.getCode());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * 开发中心搜索功能
     */
    @GET
    @Path("/search")
    @Produces(MediaType.TEXT_PLAIN)
    public String search(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            // 做校验
            if(!EcodeUtil.checkUser(user)){
                result.put("hasRight",false);
                return JSON.toJSONString(result);
            }
            String key = request.getParameter("key");
            String type = request.getParameter("type");
            List<TreeType> list = null;
            PagingManager pa = new PagingManager();
            // type "dir" searches directories and "code" searches code. Any other value, including
            // a missing one, uses the general search.
            if ("dir".equals(type)) {
                list = pa.searchDir(key);
            } else if ("code".equals(type)) {
                list = pa.searchCode(key);
            } else{
                list = pa.search(key);
            }
            //权限控制
            list = new AuthorityManager().checkPermission(list, user);
            result.put("list", list);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * 设置发布路径接口
     */
    @POST
    @Path("/setReleasePath")
    @Produces(MediaType.TEXT_PLAIN)
    public String setReleasePath(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            // 做校验
            if(!EcodeUtil.checkUser(user)){
                result.put("hasRight",false);
                return JSON.toJSONString(result);
            }
            // 校验完成后去保存数据
            String status = request.getParameter("status");
            String releasePath = request.getParameter("releasePath");
            // Validation and copying happen only when status is "y". Other status values go
            // straight to setValueByStatus with the path unchecked.
            if ("y".equals(status)) {
                if (StringUtils.isBlank(releasePath) || !EcodeUtil.isValidPath(releasePath)) {
                    throw new EcodeException(ExceptionEnum.ILLEGAL_PATH);
                }
                String root = EcodeUtil.getRootPath();
                // The path must contain the root path, compared case-insensitively. With a root of
                // /opt/app/, the path /OPT/APP/custom passes.
                if (!releasePath.toLowerCase().contains(root.toLowerCase())) {
                    throw new EcodeException(ExceptionEnum.ILLEGAL_PATH);
                }
                File target = new File(releasePath);
                // The target must already exist as a directory; it is not created here.
                if (!target.isDirectory()) {
                    throw new EcodeException(ExceptionEnum.INVALID_PATH);
                }
                String originPath = EcodeManager.releasePath();
                // The old and new paths are written to the log only when a previous release path
                // exists on disk.
                if (originPath != null && new File(originPath).exists()) {
                    new BaseBean().writeLog("ecode自定义配置路径变更");
                    new BaseBean().writeLog("ecode自定义配置路径变更 原路径：" + originPath);
                    new BaseBean().writeLog("ecode自定义配置路径变更 新路径：" + releasePath);
                }
                String from = EcodeUtil.getRootPath() + PathConst.DEFAULT_CATEGORY;
                // Every entry under the root's default category is copied into the new target.
                // listFiles returns null for a missing folder, and then nothing is copied.
                File[] files = new File(from).listFiles();
                if (files != null) {
                    for (File f : files) {
                        FileUtils.copy(f, target);
                    }
                }
            }
            // Runs for every status value. How the path is stored for a given status is decided by
            // setValueByStatus.
            EcodeManager.setValueByStatus("system", "releasePath", releasePath, status);
        } catch (EcodeException e) {
            e.printStackTrace();
            result.put("api_status", false);
            result.put("code", e.getExceptionEnum().getCode());
            result.put("msg", e.getExceptionEnum().getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * 判断应用的授权是否存在
     */
    @GET
    @Path("/themeAuthCheck")
    @Produces(MediaType.TEXT_PLAIN)
    public String themeAuthCheck(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("api_status",true);
        result.put("status", true);
        try {
            HrmUserVarify.getUser(request, response);
            String folderId = request.getParameter("folderId");
            AuthDao authDao = new AuthDao();
            // The reminder fields from authRemind are merged into the result, and any keys they
            // share with the result, such as status, overwrite it.
            Map res = authDao.authRemind(folderId);
            result.putAll(res);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the caller gets remind "0", with api_status still true.
            result.put("remind","0");
        }
        return JSON.toJSONString(result);
    }

    /**
     * 删除插件 脏方法
     */
    @GET
    @Path("/delPlugin")
    @Produces(MediaType.TEXT_PLAIN)
    public String delPlugin(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("api_status",true);
        result.put("status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            // 做校验
            if(!EcodeUtil.checkUser(user)){
                result.put("hasRight",false);
                return JSON.toJSONString(result);
            }
            String folderId = request.getParameter("folderId");
            CodeFolderDao codeFolderDao = new CodeFolderDao();
            // Removal is handed to CodeFolderDao using the raw folderId. Errors only add remind
            // "0" and leave api_status true.
            codeFolderDao.delPlugin(folderId);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("remind","0");
        }
        return JSON.toJSONString(result);
    }

    /**
     * 插件推荐接口
     */
    @GET
    @Path("/initList")
    @Produces(MediaType.TEXT_PLAIN)
    public String initList(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            String status = request.getParameter("status");
            // status "y" returns the user's default app id list; any other value returns the
            // user's valid list.
            if ("y".equals(status)) {
                result.put("list", ReleaseManager.defaultAppIdListForUser(user));
            } else {
                result.put("list", ReleaseManager.validAppIdListForUser(user));
            }
            // The one-argument initListForUser is used here, while sync calls the two-argument
            // form with its design flag. user may be null and is passed on as is.
            result.put("init", ReleaseManager.initListForUser(user));
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * 修改访问码接口
     */
    @POST
    @Path("/updateCode")
    @Produces(MediaType.TEXT_PLAIN)
    public String updateCode(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        // The whole request and response go to LicenseManager.updateCode, and its string is
        // returned without the usual status flags or error handling.
        return new LicenseManager().updateCode(request, response);
    }
}
