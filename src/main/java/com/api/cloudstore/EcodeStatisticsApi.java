/*
 * Relays statistics, listing and settings requests from the logged-in user to a remote store
 * service and returns the reply as JSON text. Each handler starts a result map with status and
 * api_status true. Most handlers first require both LicenseUtil.isWeaverN() and
 * EcodeUtil.checkReportRight(user). A handler then calls a fixed remote path, either as a GET with
 * the request parameters in the query string (getParams) or as a POST with cid and mobile headers
 * and a body from getParamsMap. It URL-decodes the reply, parses it as JSON and merges its keys
 * into the map. No state is kept between calls.
 */
package com.api.cloudstore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.entry.EcodeManager;
import com.pritavel.dev.entry.HttpManager;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.EncodeUtil;
import com.pritavel.dev.util.LicenseUtil;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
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

import weaver.general.BaseBean;
import weaver.hrm.HrmUserVarify;
import weaver.hrm.User;

/**
 * 数据统计
 */
@Path("/ecode/statistics")
public class EcodeStatisticsApi {

  /**
   * 用户数量统计
   */
  @GET
  @Path("/user")
  @Produces(MediaType.TEXT_PLAIN)
  public String statisticsUser(@Context HttpServletRequest request, @Context HttpServletResponse response) {
    // The handlers below repeat this flow, so a change to the check, decoding or error keys must
    // be made in each copy.
    Map<String, Object> result = new HashMap<>();
    result.put("status", true);
    result.put("api_status", true);
    try {
      User user = HrmUserVarify.getUser(request, response);
      // The check short-circuits: when isWeaverN() is false, checkReportRight is never called. In
      // either failing case, status and api_status stay true and only hasRight false is added, so
      // callers must test hasRight rather than status.
      if (!LicenseUtil.isWeaverN() || !EcodeUtil.checkReportRight(user)) {
        result.put("hasRight", false);
        return JSON.toJSONString(result);
      }
      // The base URL comes from EcodeUtil.cloudStoreUrl() on every call and is joined with the
      // remote path by plain concatenation, so the base must not end with a slash that the path
      // would double.
      String url = EcodeUtil.cloudStoreUrl();
      String api = "/v5/ecode/statistics/user";
      // getParams supplies the query string. For a request carrying a=1, the target is the base
      // URL plus /v5/ecode/statistics/user?params=params&a=1.
      String res = HttpManager.get(url + api + getParams(request));
      // The whole reply body is URL-decoded before parsing, so a '+' becomes a space and %xx
      // escapes become the characters they encode; an invalid escape throws and ends in the catch
      // block.
      res = URLDecoder.decode(res, EncodeUtil.CODE_UTF8);
      JSONObject json = JSON.parseObject(res);
      // putAll lets remote keys win. A reply of {"status":false,"n":5} leaves status false,
      // api_status true and n 5.
      result.putAll(json);
    } catch (Exception e) {
      // Any exception from the user lookup, the check, the HTTP call, decoding or parsing ends
      // here. api_status becomes false and code and msg get the generic ERROR values, while status
      // keeps its earlier value.
      result.put("api_status", false);
      result.put("code", ExceptionEnum.ERROR.getCode());
      result.put("msg", ExceptionEnum.ERROR.getMessage());
      // The stack trace goes only to standard error; the caller sees just the generic code and
      // message.
      e.printStackTrace();
    }
    return JSON.toJSONString(result);
  }

  /**
   * 应用数量统计
   */
  @GET
  @Path("/demo")
  @Produces(MediaType.TEXT_PLAIN)
  public String statisticsDemo(@Context HttpServletRequest request, @Context HttpServletResponse response) {
    // Identical to statisticsUser apart from the remote path; the same query forwarding, decoding
    // and merge apply.
    Map<String, Object> result = new HashMap<>();
    result.put("status", true);
    result.put("api_status", true);
    try {
      User user = HrmUserVarify.getUser(request, response);
      if (!LicenseUtil.isWeaverN() || !EcodeUtil.checkReportRight(user)) {
        result.put("hasRight", false);
        return JSON.toJSONString(result);
      }
      String url = EcodeUtil.cloudStoreUrl();
      String api = "/v5/ecode/statistics/demo";
      // As in statisticsUser, only the first value of each request parameter reaches the remote
      // side.
      String res = HttpManager.get(url + api + getParams(request));
      res = URLDecoder.decode(res, EncodeUtil.CODE_UTF8);
      JSONObject json = JSON.parseObject(res);
      result.putAll(json);
    } catch (Exception e) {
      result.put("api_status", false);
      result.put("code", ExceptionEnum.ERROR.getCode());
      result.put("msg", ExceptionEnum.ERROR.getMessage());
      e.printStackTrace();
    }
    return JSON.toJSONString(result);
  }

  /**
   * 按模块统计应用列表
   */
  @GET
  @Path("/demoListByModule")
  @Produces(MediaType.TEXT_PLAIN)
  public String demoListByModule(@Context HttpServletRequest request, @Context HttpServletResponse response) {
    // GET relay to demoListByModule, with the same rights check and merge as statisticsUser.
    Map<String, Object> result = new HashMap<>();
    result.put("status", true);
    result.put("api_status", true);
    try {
      User user = HrmUserVarify.getUser(request, response);
      if (!LicenseUtil.isWeaverN() || !EcodeUtil.checkReportRight(user)) {
        result.put("hasRight", false);
        return JSON.toJSONString(result);
      }
      String url = EcodeUtil.cloudStoreUrl();
      String api = "/v5/ecode/statistics/demoListByModule";
      String res = HttpManager.get(url + api + getParams(request));
      res = URLDecoder.decode(res, EncodeUtil.CODE_UTF8);
      JSONObject json = JSON.parseObject(res);
      result.putAll(json);
    } catch (Exception e) {
      result.put("api_status", false);
      result.put("code", ExceptionEnum.ERROR.getCode());
      result.put("msg", ExceptionEnum.ERROR.getMessage());
      e.printStackTrace();
    }
    return JSON.toJSONString(result);
  }

  /**
   * 按模块统计日志列表
   */
  @GET
  @Path("/logListByModule")
  @Produces(MediaType.TEXT_PLAIN)
  public String logListByModule(@Context HttpServletRequest request, @Context HttpServletResponse response) {
    // GET relay to logListByModule; a failed check still answers with status true and hasRight
    // false.
    Map<String, Object> result = new HashMap<>();
    result.put("status", true);
    result.put("api_status", true);
    try {
      User user = HrmUserVarify.getUser(request, response);
      if (!LicenseUtil.isWeaverN() || !EcodeUtil.checkReportRight(user)) {
        result.put("hasRight", false);
        return JSON.toJSONString(result);
      }
      String url = EcodeUtil.cloudStoreUrl();
      String api = "/v5/ecode/statistics/logListByModule";
      String res = HttpManager.get(url + api + getParams(request));
      res = URLDecoder.decode(res, EncodeUtil.CODE_UTF8);
      JSONObject json = JSON.parseObject(res);
      result.putAll(json);
    } catch (Exception e) {
      result.put("api_status", false);
      result.put("code", ExceptionEnum.ERROR.getCode());
      result.put("msg", ExceptionEnum.ERROR.getMessage());
      e.printStackTrace();
    }
    return JSON.toJSONString(result);
  }

  /**
   * 统计数据
   */
  @GET
  @Path("/countData")
  @Produces(MediaType.TEXT_PLAIN)
  public String countData(@Context HttpServletRequest request, @Context HttpServletResponse response) {
    // GET relay to countData, following the same flow as statisticsUser.
    Map<String, Object> result = new HashMap<>();
    result.put("status", true);
    result.put("api_status", true);
    try {
      User user = HrmUserVarify.getUser(request, response);
      if (!LicenseUtil.isWeaverN() || !EcodeUtil.checkReportRight(user)) {
        result.put("hasRight", false);
        return JSON.toJSONString(result);
      }
      String url = EcodeUtil.cloudStoreUrl();
      String api = "/v5/ecode/statistics/countData";
      String res = HttpManager.get(url + api + getParams(request));
      res = URLDecoder.decode(res, EncodeUtil.CODE_UTF8);
      JSONObject json = JSON.parseObject(res);
      result.putAll(json);
    } catch (Exception e) {
      result.put("api_status", false);
      result.put("code", ExceptionEnum.ERROR.getCode());
      result.put("msg", ExceptionEnum.ERROR.getMessage());
      e.printStackTrace();
    }
    return JSON.toJSONString(result);
  }

  /**
   * 按月统计应用数量
   */
  @GET
  @Path("/demoCountByMonth")
  @Produces(MediaType.TEXT_PLAIN)
  public String demoCountByMonth(@Context HttpServletRequest request, @Context HttpServletResponse response) {
    // GET relay to demoCountByMonth. Any month or range filter must be sent by the caller as
    // request parameters, since nothing is added here.
    Map<String, Object> result = new HashMap<>();
    result.put("status", true);
    result.put("api_status", true);
    try {
      User user = HrmUserVarify.getUser(request, response);
      if (!LicenseUtil.isWeaverN() || !EcodeUtil.checkReportRight(user)) {
        result.put("hasRight", false);
        return JSON.toJSONString(result);
      }
      String url = EcodeUtil.cloudStoreUrl();
      String api = "/v5/ecode/statistics/demoCountByMonth";
      String res = HttpManager.get(url + api + getParams(request));
      res = URLDecoder.decode(res, EncodeUtil.CODE_UTF8);
      JSONObject json = JSON.parseObject(res);
      result.putAll(json);
    } catch (Exception e) {
      result.put("api_status", false);
      result.put("code", ExceptionEnum.ERROR.getCode());
      result.put("msg", ExceptionEnum.ERROR.getMessage());
      e.printStackTrace();
    }
    return JSON.toJSONString(result);
  }

  /**
   * 按月统计日志数量
   */
  @GET
  @Path("/logCountByMonth")
  @Produces(MediaType.TEXT_PLAIN)
  public String logCountByMonth(@Context HttpServletRequest request, @Context HttpServletResponse response) {
    // GET relay to logCountByMonth, following the same flow as demoCountByMonth.
    Map<String, Object> result = new HashMap<>();
    result.put("status", true);
    result.put("api_status", true);
    try {
      User user = HrmUserVarify.getUser(request, response);
      if (!LicenseUtil.isWeaverN() || !EcodeUtil.checkReportRight(user)) {
        result.put("hasRight", false);
        return JSON.toJSONString(result);
      }
      String url = EcodeUtil.cloudStoreUrl();
      String api = "/v5/ecode/statistics/logCountByMonth";
      String res = HttpManager.get(url + api + getParams(request));
      res = URLDecoder.decode(res, EncodeUtil.CODE_UTF8);
      JSONObject json = JSON.parseObject(res);
      result.putAll(json);
    } catch (Exception e) {
      result.put("api_status", false);
      result.put("code", ExceptionEnum.ERROR.getCode());
      result.put("msg", ExceptionEnum.ERROR.getMessage());
      e.printStackTrace();
    }
    return JSON.toJSONString(result);
  }

  /**
   * 下载数统计
   */
  @GET
  @Path("/downloads")
  @Produces(MediaType.TEXT_PLAIN)
  public String statisticsDownloads(@Context HttpServletRequest request, @Context HttpServletResponse response) {
    // GET relay to downloads. The caller's parameters pass through getParams unchanged apart from
    // URL encoding of values.
    Map<String, Object> result = new HashMap<>();
    result.put("status", true);
    result.put("api_status", true);
    try {
      User user = HrmUserVarify.getUser(request, response);
      if (!LicenseUtil.isWeaverN() || !EcodeUtil.checkReportRight(user)) {
        result.put("hasRight", false);
        return JSON.toJSONString(result);
      }
      String url = EcodeUtil.cloudStoreUrl();
      String api = "/v5/ecode/statistics/downloads";
      String res = HttpManager.get(url + api + getParams(request));
      res = URLDecoder.decode(res, EncodeUtil.CODE_UTF8);
      JSONObject json = JSON.parseObject(res);
      result.putAll(json);
    } catch (Exception e) {
      result.put("api_status", false);
      result.put("code", ExceptionEnum.ERROR.getCode());
      result.put("msg", ExceptionEnum.ERROR.getMessage());
      e.printStackTrace();
    }
    return JSON.toJSONString(result);
  }

  /**
   * 用户与应用列表
   */
  @GET
  @Path("/userAndDemoList")
  @Produces(MediaType.TEXT_PLAIN)
  public String userAndDemoList(@Context HttpServletRequest request, @Context HttpServletResponse response) {
    // GET relay to userAndDemoList; paging or filter parameters are forwarded as given.
    Map<String, Object> result = new HashMap<>();
    result.put("status", true);
    result.put("api_status", true);
    try {
      User user = HrmUserVarify.getUser(request, response);
      if (!LicenseUtil.isWeaverN() || !EcodeUtil.checkReportRight(user)) {
        result.put("hasRight", false);
        return JSON.toJSONString(result);
      }
      String url = EcodeUtil.cloudStoreUrl();
      String api = "/v5/ecode/statistics/userAndDemoList";
      String res = HttpManager.get(url + api + getParams(request));
      res = URLDecoder.decode(res, EncodeUtil.CODE_UTF8);
      JSONObject json = JSON.parseObject(res);
      result.putAll(json);
    } catch (Exception e) {
      result.put("api_status", false);
      result.put("code", ExceptionEnum.ERROR.getCode());
      result.put("msg", ExceptionEnum.ERROR.getMessage());
      e.printStackTrace();
    }
    return JSON.toJSONString(result);
  }

  /**
   * 用户与应用详情
   */
  @GET
  @Path("/userAndDemoDetail")
  @Produces(MediaType.TEXT_PLAIN)
  public String userAndDemoDetail(@Context HttpServletRequest request, @Context HttpServletResponse response) {
    // GET relay to userAndDemoDetail, following the same flow as statisticsUser.
    Map<String, Object> result = new HashMap<>();
    result.put("status", true);
    result.put("api_status", true);
    try {
      User user = HrmUserVarify.getUser(request, response);
      if (!LicenseUtil.isWeaverN() || !EcodeUtil.checkReportRight(user)) {
        result.put("hasRight", false);
        return JSON.toJSONString(result);
      }
      String url = EcodeUtil.cloudStoreUrl();
      String api = "/v5/ecode/statistics/userAndDemoDetail";
      String res = HttpManager.get(url + api + getParams(request));
      res = URLDecoder.decode(res, EncodeUtil.CODE_UTF8);
      JSONObject json = JSON.parseObject(res);
      result.putAll(json);
    } catch (Exception e) {
      result.put("api_status", false);
      result.put("code", ExceptionEnum.ERROR.getCode());
      result.put("msg", ExceptionEnum.ERROR.getMessage());
      e.printStackTrace();
    }
    return JSON.toJSONString(result);
  }

  /**
   * 应用列表
   */
  @GET
  @Path("/demoList")
  @Produces(MediaType.TEXT_PLAIN)
  public String demoList(@Context HttpServletRequest request, @Context HttpServletResponse response) {
    // GET relay to demoList, following the same flow as statisticsUser.
    Map<String, Object> result = new HashMap<>();
    result.put("status", true);
    result.put("api_status", true);
    try {
      User user = HrmUserVarify.getUser(request, response);
      if (!LicenseUtil.isWeaverN() || !EcodeUtil.checkReportRight(user)) {
        result.put("hasRight", false);
        return JSON.toJSONString(result);
      }
      String url = EcodeUtil.cloudStoreUrl();
      String api = "/v5/ecode/statistics/demoList";
      String res = HttpManager.get(url + api + getParams(request));
      res = URLDecoder.decode(res, EncodeUtil.CODE_UTF8);
      JSONObject json = JSON.parseObject(res);
      result.putAll(json);
    } catch (Exception e) {
      result.put("api_status", false);
      result.put("code", ExceptionEnum.ERROR.getCode());
      result.put("msg", ExceptionEnum.ERROR.getMessage());
      e.printStackTrace();
    }
    return JSON.toJSONString(result);
  }

  /**
   * 下载数量统计详情
   */
  @GET
  @Path("/downloadsDetail")
  @Produces(MediaType.TEXT_PLAIN)
  public String downloadsDetail(@Context HttpServletRequest request, @Context HttpServletResponse response) {
    // GET relay to downloadsDetail, following the same flow as statisticsUser.
    Map<String, Object> result = new HashMap<>();
    result.put("status", true);
    result.put("api_status", true);
    try {
      User user = HrmUserVarify.getUser(request, response);
      if (!LicenseUtil.isWeaverN() || !EcodeUtil.checkReportRight(user)) {
        result.put("hasRight", false);
        return JSON.toJSONString(result);
      }
      String url = EcodeUtil.cloudStoreUrl();
      String api = "/v5/ecode/statistics/downloadsDetail";
      String res = HttpManager.get(url + api + getParams(request));
      res = URLDecoder.decode(res, EncodeUtil.CODE_UTF8);
      JSONObject json = JSON.parseObject(res);
      result.putAll(json);
    } catch (Exception e) {
      result.put("api_status", false);
      result.put("code", ExceptionEnum.ERROR.getCode());
      result.put("msg", ExceptionEnum.ERROR.getMessage());
      e.printStackTrace();
    }
    return JSON.toJSONString(result);
  }

  /**
   * 审核列表
   */
  @GET
  @Path("/approvalList")
  @Produces(MediaType.TEXT_PLAIN)
  public String approvalList(@Context HttpServletRequest request, @Context HttpServletResponse response) {
    // GET relay to approvalList, following the same flow as statisticsUser.
    Map<String, Object> result = new HashMap<>();
    result.put("status", true);
    result.put("api_status", true);
    try {
      User user = HrmUserVarify.getUser(request, response);
      if (!LicenseUtil.isWeaverN() || !EcodeUtil.checkReportRight(user)) {
        result.put("hasRight", false);
        return JSON.toJSONString(result);
      }
      String url = EcodeUtil.cloudStoreUrl();
      String api = "/v5/ecode/statistics/approvalList";
      String res = HttpManager.get(url + api + getParams(request));
      res = URLDecoder.decode(res, EncodeUtil.CODE_UTF8);
      JSONObject json = JSON.parseObject(res);
      result.putAll(json);
    } catch (Exception e) {
      result.put("api_status", false);
      result.put("code", ExceptionEnum.ERROR.getCode());
      result.put("msg", ExceptionEnum.ERROR.getMessage());
      e.printStackTrace();
    }
    return JSON.toJSONString(result);
  }

  /**
   * 设置案例类型
   */
  @POST
  @Path("/setCaseType")
  @Produces(MediaType.TEXT_PLAIN)
  public String setCaseType(@Context HttpServletRequest request, @Context HttpServletResponse response) {
    // Unlike the GET relays, this one identifies the caller to the remote side through headers and
    // sends the parameters as a POST body.
    Map<String, Object> result = new HashMap<>();
    result.put("status", true);
    result.put("api_status", true);
    try {
      User user = HrmUserVarify.getUser(request, response);
      if (!LicenseUtil.isWeaverN() || !EcodeUtil.checkReportRight(user)) {
        result.put("hasRight", false);
        return JSON.toJSONString(result);
      }
      String url = EcodeUtil.cloudStoreUrl();
      String api = "/v5/ecode/statistics/setCaseType";
      // Sized for exactly the two headers: cid from LicenseUtil.getCid() and mobile looked up from
      // the user's UID.
      Map<String, String> headers = new HashMap<>(2);
      headers.put("cid", LicenseUtil.getCid());
      headers.put("mobile", EcodeManager.userMobile(user.getUID()));

      Map<String, String> requestMap = new HashMap<>();
      // The body map comes from getParamsMap, whose values are already URL-encoded, and nothing is
      // appended to the URL.
      String res = HttpManager.postEncoder(url + api, headers, getParamsMap(request));
      res = URLDecoder.decode(res, EncodeUtil.CODE_UTF8);
      JSONObject json = JSON.parseObject(res);
      result.putAll(json);
    } catch (Exception e) {
      result.put("api_status", false);
      result.put("code", ExceptionEnum.ERROR.getCode());
      result.put("msg", ExceptionEnum.ERROR.getMessage());
      e.printStackTrace();
    }
    return JSON.toJSONString(result);
  }

  /**
   * 设置奖励
   */
  @POST
  @Path("/setRewards")
  @Produces(MediaType.TEXT_PLAIN)
  public String setRewards(@Context HttpServletRequest request, @Context HttpServletResponse response) {
    // POST relay to setRewards, built like setCaseType with the cid and mobile headers.
    Map<String, Object> result = new HashMap<>();
    result.put("status", true);
    result.put("api_status", true);
    try {
      User user = HrmUserVarify.getUser(request, response);
      if (!LicenseUtil.isWeaverN() || !EcodeUtil.checkReportRight(user)) {
        result.put("hasRight", false);
        return JSON.toJSONString(result);
      }
      String url = EcodeUtil.cloudStoreUrl();
      String api = "/v5/ecode/statistics/setRewards";
      Map<String, String> headers = new HashMap<>(2);
      headers.put("cid", LicenseUtil.getCid());
      headers.put("mobile", EcodeManager.userMobile(user.getUID()));

      Map<String, String> requestMap = new HashMap<>();
      String res = HttpManager.postEncoder(url + api, headers, getParamsMap(request));
      res = URLDecoder.decode(res, EncodeUtil.CODE_UTF8);
      JSONObject json = JSON.parseObject(res);
      result.putAll(json);
    } catch (Exception e) {
      result.put("api_status", false);
      result.put("code", ExceptionEnum.ERROR.getCode());
      result.put("msg", ExceptionEnum.ERROR.getMessage());
      e.printStackTrace();
    }
    return JSON.toJSONString(result);
  }

  /**
   * 获取预览图片
   */
  @GET
  @Path("/getPreviewImg")
  @Produces(MediaType.TEXT_PLAIN)
  public String getPreviewImg(@Context HttpServletRequest request, @Context HttpServletResponse response) {
    // Served and relayed as a GET without the cid and mobile headers, even though it reads the
    // same preview data that setPreviewImg writes.
    Map<String, Object> result = new HashMap<>();
    result.put("status", true);
    result.put("api_status", true);
    try {
      User user = HrmUserVarify.getUser(request, response);
      if (!LicenseUtil.isWeaverN() || !EcodeUtil.checkReportRight(user)) {
        result.put("hasRight", false);
        return JSON.toJSONString(result);
      }
      String url = EcodeUtil.cloudStoreUrl();
      String api = "/v5/ecode/statistics/getPreviewImg";
      String res = HttpManager.get(url + api + getParams(request));
      res = URLDecoder.decode(res, EncodeUtil.CODE_UTF8);
      JSONObject json = JSON.parseObject(res);
      result.putAll(json);
    } catch (Exception e) {
      result.put("api_status", false);
      result.put("code", ExceptionEnum.ERROR.getCode());
      result.put("msg", ExceptionEnum.ERROR.getMessage());
      e.printStackTrace();
    }
    return JSON.toJSONString(result);
  }

  /**
   * 设置预览图片
   */
  @POST
  @Path("/setPreviewImg")
  @Produces(MediaType.TEXT_PLAIN)
  public String setPreviewImg(@Context HttpServletRequest request, @Context HttpServletResponse response) {
    // POST relay to setPreviewImg. Parameter values are URL-encoded by getParamsMap before they
    // are handed to postEncoder.
    Map<String, Object> result = new HashMap<>();
    result.put("status", true);
    result.put("api_status", true);
    try {
      User user = HrmUserVarify.getUser(request, response);
      if (!LicenseUtil.isWeaverN() || !EcodeUtil.checkReportRight(user)) {
        result.put("hasRight", false);
        return JSON.toJSONString(result);
      }
      String url = EcodeUtil.cloudStoreUrl();
      String api = "/v5/ecode/statistics/setPreviewImg";
      Map<String, String> headers = new HashMap<>(2);
      headers.put("cid", LicenseUtil.getCid());
      headers.put("mobile", EcodeManager.userMobile(user.getUID()));
      String res = HttpManager.postEncoder(url + api, headers, getParamsMap(request));
      res = URLDecoder.decode(res, EncodeUtil.CODE_UTF8);
      JSONObject json = JSON.parseObject(res);
      result.putAll(json);
    } catch (Exception e) {
      result.put("api_status", false);
      result.put("code", ExceptionEnum.ERROR.getCode());
      result.put("msg", ExceptionEnum.ERROR.getMessage());
      e.printStackTrace();
    }
    return JSON.toJSONString(result);
  }

  /**
   * 转发请求
   */
  @POST
  @Path("/forward")
  @Produces(MediaType.TEXT_PLAIN)
  public String forward(@Context HttpServletRequest request, @Context HttpServletResponse response) {
    // Generic relay: the caller chooses the remote path and the HTTP method through the api and
    // method parameters.
    Map<String, Object> result = new HashMap<>();
    result.put("status", true);
    result.put("api_status", true);
    try {
      User user = HrmUserVarify.getUser(request, response);
      // Only the report right is checked here; LicenseUtil.isWeaverN() is not consulted.
      if (!EcodeUtil.checkReportRight(user)) {
        result.put("hasRight", false);
        return JSON.toJSONString(result);
      }
      String url = EcodeUtil.cloudStoreUrl();
      String api = request.getParameter("api");
      String method = request.getParameter("method");

      String mobile = EcodeManager.userMobile(user.getUID());
      // The request is rejected with INVALID_PARAMS when the user has no mobile or api is missing
      // or relative. For example, api "/v5/x" passes, while "v5/x" or an absent api is rejected.
      if (StringUtils.isBlank(mobile) || api == null || !api.startsWith("/")) {
        result.put("api_status", false);
        result.put("code", ExceptionEnum.INVALID_PARAMS.getCode());
        result.put("msg", ExceptionEnum.INVALID_PARAMS.getMessage());
        return JSON.toJSONString(result);
      }

      Map<String, String> headers = new HashMap<>(2);
      headers.put("cid", LicenseUtil.getCid());
      headers.put("mobile", mobile);
      String res = null;
      // Matching is exact and case-sensitive, so "post" matches neither branch. For any other
      // method value res stays null, the decode below throws, and the catch returns the generic
      // error.
      if ("POST".equals(method)) {
        // getParamsMap and getParams read every request parameter, so api and method themselves
        // are forwarded along with the payload.
        res =  HttpManager.postEncoder(url + api, headers, getParamsMap(request));
      } else if ("GET".equals(method)) {
        // The GET branch builds the same query string as the fixed GET relays but goes to the
        // caller-chosen path.
        res =  HttpManager.get(url + api + getParams(request));
      }
      res = URLDecoder.decode(res, EncodeUtil.CODE_UTF8);
      JSONObject json = JSON.parseObject(res);
      result.putAll(json);
    } catch (Exception e) {
      result.put("api_status", false);
      result.put("code", ExceptionEnum.ERROR.getCode());
      result.put("msg", ExceptionEnum.ERROR.getMessage());
      e.printStackTrace();
    }
    return JSON.toJSONString(result);
  }

  /**
   * The query string always starts with params=params, so each real parameter can be appended with
   * a leading '&' without tracking whether it is the first.
   */
  private String getParams(HttpServletRequest request) {
    StringBuilder params = new StringBuilder();
    params.append("?params=params");
    Map param = request.getParameterMap();
    Iterator iterator = param.entrySet().iterator();
    while (iterator.hasNext()) {
      try {
        Map.Entry map = (Map.Entry) iterator.next();
        String key = (String) map.getKey();
        // Only the first value of a multi-valued parameter is sent: a=1&a=2 forwards a=1.
        String value = ((String[]) (String[]) map.getValue())[0];
        // URLEncoder encodes values in form style, so "a b&c" becomes a+b%26c and cannot break the
        // query; keys are appended as they are.
        value = URLEncoder.encode(value, EncodeUtil.CODE_UTF8);
        params.append("&").append(key).append("=").append(value);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return params.toString();
  }

  /**
   * Builds the POST body from the same source as getParams: one entry per request parameter name,
   * so keys cannot repeat.
   */
  private Map<String, String> getParamsMap(HttpServletRequest request) {
    Map<String, String> params = new HashMap<>();
    Map param = request.getParameterMap();
    Iterator iterator = param.entrySet().iterator();
    while (iterator.hasNext()) {
      try {
        Map.Entry map = (Map.Entry) iterator.next();
        String key = (String) map.getKey();
        String value = ((String[]) (String[]) map.getValue())[0];
        // Values are stored URL-encoded, for example "a b" as a+b, because postEncoder receives
        // them in this form.
        params.put(key, URLEncoder.encode(value, EncodeUtil.CODE_UTF8));
      } catch (Exception e) {
        // As in getParams, an entry that fails is dropped, and the other parameters still go out.
        e.printStackTrace();
      }
    }
    return params;
  }

  /**
   * 获取用户数
   */
  @GET
  @Path("/ecodeUserCount")
  @Produces(MediaType.TEXT_PLAIN)
  public String ecodeUserCount(@Context HttpServletRequest request, @Context HttpServletResponse response) {
    // Served as a GET but relayed as a POST to demoDownLoadInfo, with the cid and mobile headers
    // and the parameters in the body.
    Map<String, Object> result = new HashMap<>();
    result.put("status", true);
    result.put("api_status", true);
    try {
      User user = HrmUserVarify.getUser(request, response);
      if (!LicenseUtil.isWeaverN() || !EcodeUtil.checkReportRight(user)) {
        result.put("hasRight", false);
        return JSON.toJSONString(result);
      }
      String url = EcodeUtil.cloudStoreUrl();
      String api = "/v5/ecode/statistics/demoDownLoadInfo";
      Map<String, String> headers = new HashMap<>(2);
      headers.put("cid", LicenseUtil.getCid());
      headers.put("mobile", EcodeManager.userMobile(user.getUID()));

      Map<String, String> requestMap = new HashMap<>();
      String res = HttpManager.postEncoder(url + api, headers, getParamsMap(request));
      res = URLDecoder.decode(res, EncodeUtil.CODE_UTF8);
      JSONObject json = JSON.parseObject(res);
      result.putAll(json);
    } catch (Exception e) {
      result.put("api_status", false);
      result.put("code", ExceptionEnum.ERROR.getCode());
      result.put("msg", ExceptionEnum.ERROR.getMessage());
      e.printStackTrace();
    }
    return JSON.toJSONString(result);
  }

  /**
   * 已发布信息
   */
  @POST
  @Path("/releasedInfo")
  @Produces(MediaType.TEXT_PLAIN)
  public String releasedInfo(@Context HttpServletRequest request, @Context HttpServletResponse response) {
    // POST relay whose remote path is releasedDetail, though the local path is releasedInfo.
    Map<String, Object> result = new HashMap<>();
    result.put("status", true);
    result.put("api_status", true);
    try {
      User user = HrmUserVarify.getUser(request, response);
      if (!LicenseUtil.isWeaverN() || !EcodeUtil.checkReportRight(user)) {
        result.put("hasRight", false);
        return JSON.toJSONString(result);
      }
      String url = EcodeUtil.cloudStoreUrl();
      String api = "/v5/ecode/statistics/releasedDetail";
      Map<String, String> headers = new HashMap<>(2);
      headers.put("cid", LicenseUtil.getCid());
      headers.put("mobile", EcodeManager.userMobile(user.getUID()));

      Map<String, String> requestMap = new HashMap<>();
      String res = HttpManager.postEncoder(url + api, headers, getParamsMap(request));
      res = URLDecoder.decode(res, EncodeUtil.CODE_UTF8);
      JSONObject json = JSON.parseObject(res);
      result.putAll(json);
    } catch (Exception e) {
      result.put("api_status", false);
      result.put("code", ExceptionEnum.ERROR.getCode());
      result.put("msg", ExceptionEnum.ERROR.getMessage());
      e.printStackTrace();
    }
    return JSON.toJSONString(result);
  }

  /**
   * bbs话题
   */
  @GET
  @Path("/topicList")
  @Produces(MediaType.TEXT_PLAIN)
  public String topicList(@Context HttpServletRequest request, @Context HttpServletResponse response) {
    // Unlike the other handlers, this one targets a forum service chosen by a request parameter
    // rather than cloudStoreUrl().
    Map<String, Object> result = new HashMap<>();
    result.put("status", true);
    result.put("api_status", true);
    try {
      User user = HrmUserVarify.getUser(request, response);
      String url = request.getParameter("url");
      // A blank url parameter returns only status and api_status true, without a remote call or
      // hasRight key.
      if(StringUtils.isBlank(url)){
        return JSON.toJSONString(result);
      }
      // "1" selects the forumtesturl property of the weaverecode property file; any other
      // non-blank value selects forumurl.
      if("1".equals(url)){
        url = new BaseBean().getPropValue("weaverecode", "forumtesturl");
      }else{
        url = new BaseBean().getPropValue("weaverecode", "forumurl");
      }
      String api = "/bbs/topic/topicList";
      Map<String, String> headers = new HashMap<>(2);
      headers.put("cid", LicenseUtil.getCid());
      headers.put("mobile", EcodeManager.userMobile(user.getUID()));

      Map<String, String> requestMap = new HashMap<>();
      // The url selector parameter is sent in the POST body along with the rest, because
      // getParamsMap copies every parameter.
      String res = HttpManager.postEncoder(url + api, headers, getParamsMap(request));
      res = URLDecoder.decode(res, EncodeUtil.CODE_UTF8);
      JSONObject json = JSON.parseObject(res);
      result.putAll(json);
    } catch (Exception e) {
      result.put("api_status", false);
      result.put("code", ExceptionEnum.ERROR.getCode());
      result.put("msg", ExceptionEnum.ERROR.getMessage());
      e.printStackTrace();
    }
    return JSON.toJSONString(result);
  }

}
