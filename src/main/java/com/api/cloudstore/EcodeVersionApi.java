/*
 * Lists, saves, restores and compares app versions through AppVersionDao, each after an
 * EcodeUtil.checkUser gate. Each handler reads request parameters into an AppVersion bean or plain
 * ids and rejects blank appIds or non-positive ids. It then merges the DAO result into a JSON map
 * or places it there. In every handler a refused caller's early return carries only hasRight
 * false, because status is put later. Failures come back as api_status false with the code and
 * message of the thrown EcodeException or of ExceptionEnum.ERROR.
 */
package com.api.cloudstore;

import com.alibaba.fastjson.JSON;
import com.pritavel.dev.bean.AppVersion;
import com.pritavel.dev.dao.AppVersionDao;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.EcodeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang.StringUtils;

import weaver.general.Util;
import weaver.hrm.User;

@Path("/ecode/version")
public class EcodeVersionApi {

    /**
     * 版本列表
     */
    @GET
    @Path("/list")
    @Produces(MediaType.TEXT_PLAIN)
    public String list(@Context HttpServletRequest request, @Context HttpServletResponse response){
        Map<String, Object> result = new HashMap<>();
        try {
            User user = weaver.hrm.HrmUserVarify.getUser(request, response);
            if(!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            // paging is optional; only the value y, in any letter case, switches to the paged
            // listing.
            String paging = request.getParameter("paging");
            String appId = request.getParameter("appId");
            if (StringUtils.isBlank(appId)){
                throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
            }
            
            AppVersion appVersion = new AppVersion();
            appVersion.setAppId(appId);
            AppVersionDao appVersionDao = new AppVersionDao();

            // When isGrand is true for the app, an empty list is returned at once with both flags
            // true and no version query runs.
            boolean isGrand = new CodeFolderDao().isGrand(appId);
            if (isGrand){
                result.put("datas", new ArrayList<>(1));
                result.put("api_status", true);
                result.put("status", true);
                return JSON.toJSONString(result);
            }

            if ("y".equalsIgnoreCase(paging)){
                // A missing or non-numeric pageNum or pageSize falls back to 1 or 10, so paging=Y
                // with no page fields asks for page 1 of size 10.
                int page = Util.getIntValue(request.getParameter("pageNum"), 1);
                int size = Util.getIntValue(request.getParameter("pageSize"), 10);
                // This branch sets no api_status itself; the keys come from the map the DAO
                // returns.
                result.putAll(appVersionDao.list(appVersion, page, size));
            } else {
                // The unpaged branch wraps the DAO list under datas and sets api_status itself.
                result.put("datas", appVersionDao.list(appId));
                result.put("api_status", true);
            }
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
        // This runs after success and after either catch, but never after the early returns above.
        result.put("status", true);
        return JSON.toJSONString(result);
    }

    /**
     * 版本保存
     */
    @POST
    @Path("/add")
    @Produces(MediaType.TEXT_PLAIN)
    public String add(@Context HttpServletRequest request, @Context HttpServletResponse response){
        Map<String, Object> result = new HashMap<>();
        try {
            User user = weaver.hrm.HrmUserVarify.getUser(request, response);
            if(!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            String appId = request.getParameter("appId");

            if (StringUtils.isBlank(appId)){
                throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
            }

            AppVersionDao appVersionDao = new AppVersionDao();
            AppVersion appVersion = new AppVersion();
            // The bean records the user id as a string, the client and server IPs, and the action
            // type manualPreserve before add stores it.
            appVersion.setUserId(String.valueOf(user.getUID()));
            appVersion.setAppId(appId);
            appVersion.setClientIp(EcodeUtil.clientIp(request));
            appVersion.setServerIp(EcodeUtil.serverIp());
            appVersion.setActionType("manualPreserve");
            appVersionDao.add(appVersion);
            result.put("api_status", true);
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
        result.put("status", true);
        return JSON.toJSONString(result);
    }

    /**
     * 版本恢复
     */
    @POST
    @Path("/revert")
    @Produces(MediaType.TEXT_PLAIN)
    public String revert(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        try {
            User user = weaver.hrm.HrmUserVarify.getUser(request, response);
            if(!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            // A missing or non-numeric id becomes 0 and, like any negative id, is rejected; a
            // blank appId is rejected too.
            int id = Util.getIntValue(request.getParameter("id"), 0);
            String appId = request.getParameter("appId");
            if (id <= 0 || StringUtils.isBlank(appId)) {
                throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
            }

            String clientIp = EcodeUtil.clientIp(request);

            AppVersionDao appVersionDao = new AppVersionDao();
            AppVersion appVersion = new AppVersion();
            // The chosen version id travels as restoreId together with appId, client IP and user
            // id, and AppVersionDao.revert does the restore.
            appVersion.setRestoreId(id);
            appVersion.setAppId(appId);
            appVersion.setClientIp(clientIp);
            appVersion.setUserId(String.valueOf(user.getUID()));
            appVersionDao.revert(appVersion);
            result.put("status", true);
            result.put("api_status", true);
        } catch (EcodeException e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", e.getExceptionEnum().getCode());
            result.put("msg", e.getExceptionEnum().getMessage());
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
     * 版本对比
     */
    @GET
    @Path("/compare")
    @Produces(MediaType.TEXT_PLAIN)
    public String compare(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        try {
            User user = weaver.hrm.HrmUserVarify.getUser(request, response);
            if(!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }

            // Only id is checked; otherId becomes 0 when absent or non-numeric and is passed to
            // compare unchanged, so AppVersionDao decides what 0 means.
            int id = Util.getIntValue(request.getParameter("id"), 0);
            int otherId = Util.getIntValue(request.getParameter("otherId"), 0);
            if (id <= 0) {
                throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
            }

            AppVersionDao appVersionDao = new AppVersionDao();
            // Whatever compare returns is sent under the single key result.
            result.put("result", appVersionDao.compare(id, otherId));
            result.put("status", true);
            result.put("api_status", true);
        } catch (EcodeException e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", e.getExceptionEnum().getCode());
            result.put("msg", e.getExceptionEnum().getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status", true);
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }
}
