/*
 * Exposes JAX-RS endpoints under /ecode/edesign that list, create, copy, update, delete and revert
 * design apps, manage their scopes, versions and logs, and report whether the caller holds the
 * edit right. Every handler takes the same path: resolve the user from the request, check a right,
 * hand the request or parsed parameters to a new EDesignManager, EdesignDao or PagingManager, and
 * serialize a result map to JSON text. The map starts with status and api_status set to true, and
 * status is never changed, so clients must read api_status, hasRight, code and msg to learn the
 * outcome. The class holds no fields, so handlers share no state and can be called in any order.
 */
package com.api.cloudstore;

import com.alibaba.fastjson.JSON;
import com.pritavel.dev.bean.EdesignAppLog;
import com.pritavel.dev.bean.EdesignAppScope;
import com.pritavel.dev.bean.EdesignAppVersion;
import com.pritavel.dev.dao.EdesignDao;
import com.pritavel.dev.dao.PermissionDao;
import com.pritavel.dev.entry.EDesignManager;
import com.pritavel.dev.entry.PagingManager;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.DateUtil;
import com.pritavel.dev.util.EcodeUtil;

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
import weaver.hrm.HrmUserVarify;
import weaver.hrm.User;

/**
 * Each handler builds fresh helper objects per call. The one piece they share is
 * checkEdesignRight, which gates most endpoints; the scope endpoints widen that gate with
 * EcodeUtil.checkUser.
 */
@Path("/ecode/edesign")
public class EDesignApi {

    /**
     * Returns whatever EDesignManager.getApp builds from the raw request, under the key app. Only
     * a generic catch exists here, so any failure, an EcodeException included, is reported with
     * the ERROR code and message.
     */
    @GET
    @Path("/getApp")
    @Produces(MediaType.TEXT_PLAIN)
    public String getApp(@Context HttpServletRequest request,
                         @Context HttpServletResponse response) {

        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (checkEdesignRight(user)) {
                // Nothing is parsed in this handler; the manager reads its own parameters from the
                // request it is given.
                result.put("app", new EDesignManager().getApp(request, user));
            } else {
                // A denied caller gets api_status and hasRight both false but no code or msg,
                // which is how a client tells a rights failure from an error.
                result.put("api_status", false);
                result.put("hasRight", false);
            }
        } catch (Exception e) {
            // The stack trace goes to standard error; the client sees only the generic code and
            // message, never the exception text.
            e.printStackTrace();
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }

        // fastjson writes the map as a JSON object, which is returned as text/plain as declared by
        // @Produces.
        return JSON.toJSONString(result);

    }


    /**
     * Lists apps for the componentId query parameter.
     */
    @GET
    @Path("/appList")
    @Produces(MediaType.TEXT_PLAIN)
    public String appList(@Context HttpServletRequest request,
                          @Context HttpServletResponse response) {

        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (checkEdesignRight(user)) {
                String componentId = request.getParameter("componentId");
                // componentId is passed on without a check, so an absent parameter reaches the DAO
                // as null.
                result.put("list", new EdesignDao().appList(componentId));
            } else {
                result.put("api_status", false);
                result.put("hasRight", false);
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

        return JSON.toJSONString(result);

    }

    /**
     * Creates an app from parameters that EDesignManager reads from the request itself, and
     * returns its result under the key id.
     */
    @POST
    @Path("/addApp")
    @Produces(MediaType.TEXT_PLAIN)
    public String addApp(@Context HttpServletRequest request,
                         @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (checkEdesignRight(user)) {
                result.put("id", new EDesignManager().addApp(request, user));
            } else {
                result.put("api_status", false);
                result.put("hasRight", false);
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

        return JSON.toJSONString(result);


    }

    /**
     * Same shape as addApp, returning whatever EDesignManager.copyApp yields under the key id.
     */
    @POST
    @Path("/copyApp")
    @Produces(MediaType.TEXT_PLAIN)
    public String copyApp(@Context HttpServletRequest request,
                          @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (checkEdesignRight(user)) {
                result.put("id", new EDesignManager().copyApp(request, user));
            } else {
                result.put("api_status", false);
                result.put("hasRight", false);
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

        return JSON.toJSONString(result);
    }

    /**
     * Unlike the read endpoints, this handler lets the manager's return value replace api_status
     * itself. A false from deleteApps therefore looks like a failure with no code or msg, the same
     * shape a denied caller gets but without hasRight.
     */
    @POST
    @Path("/deleteApps")
    @Produces(MediaType.TEXT_PLAIN)
    public String deleteApps(@Context HttpServletRequest request,
                             @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (checkEdesignRight(user)) {
                result.put("api_status", new EDesignManager().deleteApps(request, user));
            } else {
                result.put("api_status", false);
                result.put("hasRight", false);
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

        return JSON.toJSONString(result);

    }

    /**
     * Passes the whole request to EDesignManager.updateApp and reports its result as api_status,
     * as deleteApps does.
     */
    @POST
    @Path("/updateApp")
    @Produces(MediaType.TEXT_PLAIN)
    public String updateApp(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (checkEdesignRight(user)) {
                result.put("api_status", new EDesignManager().updateApp(request, user));
            } else {
                result.put("api_status", false);
                result.put("hasRight", false);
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

        return JSON.toJSONString(result);
    }


    /**
     * Same pattern as updateApp: the manager reads the parameters, and its boolean-like result
     * becomes api_status.
     */
    @POST
    @Path("/updateParams")
    @Produces(MediaType.TEXT_PLAIN)
    public String updateParams(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);

            if (checkEdesignRight(user)) {
                result.put("api_status", new EDesignManager().updateParams(request, user));
            } else {
                result.put("api_status", false);
                result.put("hasRight", false);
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

        return JSON.toJSONString(result);
    }


    /**
     * Pages through the scopes of one app. Access is wider than for the app endpoints: either
     * EcodeUtil.checkUser or the EDesign:Edit right is enough. Because || short-circuits, the
     * right is checked only when checkUser returns false.
     */
    @GET
    @Path("/scopeList")
    @Produces(MediaType.TEXT_PLAIN)
    public String scopeList(@Context HttpServletRequest request,
                            @Context HttpServletResponse response) {

        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);

            if (EcodeUtil.checkUser(user) || checkEdesignRight(user)) {
                String appId = request.getParameter("appId");
                // The values 1 and 10 are passed as the defaults for page number and page size.
                int num = Util.getIntValue(request.getParameter("pageNum"),1);
                int size = Util.getIntValue(request.getParameter("pageSize"), 10);
                // The blank check runs after the paging values are read but before any query, so a
                // missing or whitespace-only appId ends with INVALID_PARAMS in code and msg.
                if (StringUtils.isBlank(appId)){
                    throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
                }
                // Only appId is set on this probe object, which serves as the filter handed to
                // PagingManager together with the user.
                EdesignAppScope scope = new EdesignAppScope();
                scope.setAppId(appId);
                // The paging result is merged into the top level rather than nested, so a returned
                // key named status or api_status would replace the defaults.
                result.putAll(new PagingManager().scopeList(num, size, scope, user));
            } else {
                result.put("api_status", false);
                result.put("hasRight", false);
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

        return JSON.toJSONString(result);
    }


    /**
     * Uses the same widened gate as scopeList. Parsing and validation of the scopes happen inside
     * EDesignManager.addScopes, whose result becomes api_status.
     */
    @POST
    @Path("/addScopes")
    @Produces(MediaType.TEXT_PLAIN)
    public String addScopes(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);

            if (EcodeUtil.checkUser(user) || checkEdesignRight(user)) {
                result.put("api_status", new EDesignManager().addScopes(request, user));
            } else {
                result.put("api_status", false);
                result.put("hasRight", false);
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

        return JSON.toJSONString(result);
    }

    /**
     * Uses the same widened gate and result handling as addScopes, delegating to
     * EDesignManager.deleteScopes.
     */
    @POST
    @Path("/deleteScopes")
    @Produces(MediaType.TEXT_PLAIN)
    public String deleteScopes(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);

            if (EcodeUtil.checkUser(user) || checkEdesignRight(user)) {
                result.put("api_status", new EDesignManager().deleteScopes(request, user));
            } else {
                result.put("api_status", false);
                result.put("hasRight", false);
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

        return JSON.toJSONString(result);
    }


    /**
     * Pages through the versions of the app given by id, optionally filtered by description,
     * version number, a creation-time window and a creator. This handler catches only Exception,
     * so the INVALID_PARAMS raised below surfaces with the generic ERROR code and message rather
     * than its own.
     */
    @GET
    @Path("/versionList")
    @Produces(MediaType.TEXT_PLAIN)
    public String versionList(@Context HttpServletRequest request,
                              @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (checkEdesignRight(user)) {
                // Unlike logList, this handler does not check id for a positive value before
                // querying.
                int id = Util.getIntValue(request.getParameter("id"));
                int num = Util.getIntValue(request.getParameter("pageNum"),1);
                int size = Util.getIntValue(request.getParameter("pageSize"), 10);
                int version =  Util.getIntValue(request.getParameter("version"));
                int creatorId = Util.getIntValue(request.getParameter("creatorId"));
                String description = request.getParameter("description");
                String createTime =  request.getParameter("createTime");
                // Both bounds stay null when createTime is blank or its leading code matches no
                // case, such as 9. Code 0 instead sets them to empty strings, so code 0 and no
                // filter at all reach PagingManager as different values.
                String startDate = null, endDate = null;
                if (StringUtils.isNotBlank(createTime)){
                    try {
                        // createTime is a comma list whose first element picks a range.
                        // String.split drops trailing empty strings, so "6,A," yields two parts
                        // and is rejected below just like "6,A". A leading comma, as in ",A",
                        // leaves s1 empty, and no bounds are set.
                        String[] timest = createTime.split(",");
                        String s1 = timest[0];
                        if (StringUtils.isNotBlank(s1)){
                            switch (s1){
                                case  "0" :
                                    startDate = "";
                                    endDate = "";
                                    break;
                                case  "1" :
                                    // Each preset code takes its pair of bounds from matching
                                    // DateUtil start and end methods. Codes 1 through 5, 7 and 8
                                    // ignore any further parts of createTime.
                                    startDate = DateUtil.getNowDate();
                                    endDate = DateUtil.getNowDate();
                                    break;
                                case  "2" :
                                    startDate = DateUtil.getCurrentWeekStartDate();
                                    endDate = DateUtil.getCurrentWeekEndDate();
                                    break;
                                case  "3" :
                                    startDate = DateUtil.getMonthStartDate();
                                    endDate = DateUtil.getMonthEndDate();
                                    break;
                                case  "4" :
                                    startDate = DateUtil.getCurrentQuarterStartDate();
                                    endDate = DateUtil.getCurrentQuarterEndDate();
                                    break;
                                case  "5" :
                                    startDate = DateUtil.getYearStartDate();
                                    endDate = DateUtil.getYearEndDate();
                                    break;
                                case  "7" :
                                    startDate = DateUtil.getLastMonthStartDate();
                                    endDate = DateUtil.getLastMonthEndDate();
                                    break;
                                case  "8" :
                                    startDate = DateUtil.getLastYearFirstDay();
                                    endDate = DateUtil.getLastYearLastDay();
                                    break;
                                case  "6" :
                                    // custom range: "6,start,end"
                                    if (timest.length < 3){
                                        // For "6,A,B" the bounds become A and B exactly as sent,
                                        // with no format check. Any parts after the third are
                                        // ignored.
                                        throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
                                    }
                                    startDate = timest[1];
                                    endDate = timest[2];
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        // The inner catch rethrows the exception unchanged, so a failure here ends
                        // in the outer handler just as it would if it were not caught.
                        throw e;
                    }
                }
                EdesignAppVersion appVersion = new EdesignAppVersion();
                appVersion.setMainId(id);
                appVersion.setDescription(description);
                appVersion.setVersion(version);
                // The window travels to PagingManager in the modifyDate and modifyTime fields,
                // with the start in the first and the end in the second.
                appVersion.setModifyDate(startDate);
                appVersion.setModifyTime(endDate);
                // creatorType decides how creatorId is used. When creatorType is blank, no creator
                // filter is set at all.
                String creatorType = request.getParameter("creatorType");
                if (StringUtils.isNotBlank(creatorType)){
                    switch (creatorType){
                        case "hrm":
                            appVersion.setUserId(creatorId);
                            break;
                        case "role":
                            // For a role, creatorId is treated as a role id, and the filter
                            // becomes that role's member ids from PermissionDao.
                            appVersion.setUserIds(new PermissionDao().getRoleMemberIds(creatorId));
                            break;
                        case "sysadmin":
                            // sysadmin clamps creatorId to at least 1: zero or a negative value
                            // gives 1, while 5 stays 5.
                            appVersion.setUserId(Math.max(creatorId, 1));
                            break;
                        default:
                            // Any other non-blank type is rejected and, through the single catch
                            // below, reaches the client as the generic ERROR.
                            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
                    }
                }

                // As in scopeList, the paging map is merged into the top level of the result.
                result.putAll(new PagingManager().versionList(num, size, appVersion));
            } else {
                result.put("api_status", false);
                result.put("hasRight", false);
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
     * Sets a version's description by id, going straight to EdesignDao. Neither id nor description
     * is validated here, and the DAO result becomes api_status.
     */
    @POST
    @Path("/updateVersionDesc")
    @Produces(MediaType.TEXT_PLAIN)
    public String updateVersionDesc(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (checkEdesignRight(user)) {
                int id =  Util.getIntValue(request.getParameter("id"));
                String desc = request.getParameter("description");
                result.put("api_status", new EdesignDao().updateVersionDesc(id, desc));
            } else {
                result.put("api_status", false);
                result.put("hasRight", false);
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

        return JSON.toJSONString(result);
    }


    /**
     * Delegates to EDesignManager.revertApp with the raw request, and its result becomes
     * api_status.
     */
    @POST
    @Path("/revertVersion")
    @Produces(MediaType.TEXT_PLAIN)
    public String revertVersion(@Context HttpServletRequest request, @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (checkEdesignRight(user)) {
                result.put("api_status", new EDesignManager().revertApp(request, user));
            } else {
                result.put("api_status", false);
                result.put("hasRight", false);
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

        return JSON.toJSONString(result);

    }


    /**
     * Pages through the change log of one app. Unlike versionList, startDate and endDate are taken
     * as sent, with no preset codes, and the page is nested under list instead of being merged.
     */
    @GET
    @Path("/logList")
    @Produces(MediaType.TEXT_PLAIN)
    public String logList(@Context HttpServletRequest request,
                          @Context HttpServletResponse response) {

        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {

            User user = HrmUserVarify.getUser(request, response);
            if (checkEdesignRight(user)) {
                int id = Util.getIntValue(request.getParameter("id"));
                int num = Util.getIntValue(request.getParameter("pageNum"),1);
                int size = Util.getIntValue(request.getParameter("pageSize"), 10);

                // id must be positive. Zero or a negative value is rejected before any filter is
                // built and reaches the client as INVALID_PARAMS.
                if (id <= 0){
                    throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
                }

                String objId = request.getParameter("objId");
                String startDate = request.getParameter("startDate");
                String endDate =  request.getParameter("endDate");
                String departmentId = request.getParameter("departmentId");
                String subcompanyId = request.getParameter("subcompanyId");

                EdesignAppLog log = new EdesignAppLog();
                log.setMainId(id);
                // The raw date strings reuse the modifyDate and modifyTime fields as the start and
                // end of the window, the same convention versionList follows.
                log.setModifyDate(startDate);
                log.setModifyTime(endDate);
                // The optional filters are set only when they are non-blank, so an absent objId,
                // departmentId or subcompanyId leaves the bean's own default in place.
                if (StringUtils.isNotBlank(objId)){
                    log.setObjId(Util.getIntValue(objId));
                }

                if (StringUtils.isNotBlank(departmentId)){
                    log.setDepartmentId(Util.getIntValue(departmentId));
                }

                if (StringUtils.isNotBlank(subcompanyId)){
                    log.setSubcompanyId(Util.getIntValue(subcompanyId));
                }

                result.put("list", new PagingManager().edesignLogList(num, size, log));

            } else {
                result.put("api_status", false);
                result.put("hasRight", false);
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

        return JSON.toJSONString(result);

    }

    /**
     * Reports only whether the caller holds the EDesign:Edit right. Both api_status and hasRight
     * carry the check result, and this is the one handler that ever writes hasRight as true.
     */
    @GET
    @Path("/status")
    @Produces(MediaType.TEXT_PLAIN)
    public String status(@Context HttpServletRequest request,
                         @Context HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = HrmUserVarify.getUser(request, response);

            boolean flag = checkEdesignRight(user);
            result.put("api_status", flag);
            result.put("hasRight", flag);

        } catch (Exception e) {
            e.printStackTrace();
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }

        return JSON.toJSONString(result);

    }

    /**
     * This is the shared gate for every handler; the scope handlers also accept
     * EcodeUtil.checkUser. EDesign:Edit is the only permission string used in this class.
     */
    public static boolean checkEdesignRight(User user) {
        return HrmUserVarify.checkUserRight("EDesign:Edit", user);
    }
}
