/*
 * Serves JAX-RS endpoints under /ecode/app for app authorization keys, authorization codes, the
 * app list and app configuration. Each endpoint returns a fastjson-serialized map as plain text.
 * Every method follows one sequence: seed the map with status and api_status set to true, resolve
 * the session user with HrmUserVarify, and stop with hasRight false when EcodeUtil.checkUser
 * rejects that user. Only then does it delegate to AppAuthManager or a DAO. Failures are caught
 * and reported in the same map as api_status false, plus a code and msg taken from the thrown
 * EcodeException or from ExceptionEnum.ERROR.
 */
package com.api.cloudstore;

import com.alibaba.fastjson.JSON;
import com.pritavel.dev.dao.AuthDao;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.dao.CodeSegmentDao;
import com.pritavel.dev.entry.AppAuthManager;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.ecode.dao.ReleaseDao;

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

import weaver.hrm.HrmUserVarify;
import weaver.hrm.User;

/**
 * 云商店app相关接口
 */
@Path("/ecode/app")
public class EcodeAppApi {

	/**
	 * 获取authKey
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@GET
	@Path("/authKey")
	@Produces(MediaType.TEXT_PLAIN)
	public String authKey(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		Map<String, Object> result = new HashMap<>();
		result.put("status", true);
		result.put("api_status", true);
		try {
			// The user lookup sits inside the try, so an exception while resolving the user
			// becomes the generic ERROR response rather than escaping to the container.
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				result.put("hasRight", false);
				return JSON.toJSONString(result);
			}
			AppAuthManager authManager = new AppAuthManager();
			// The key comes straight from a fresh AppAuthManager; nothing from the request is
			// passed to it.
			result.put("authKey", authManager.authKey());
		} catch (Exception e) {
			e.printStackTrace();
			// status stays true even on failure, so clients must read api_status to detect an
			// error.
			result.put("status", true);
			result.put("api_status", false);
			result.put("code", ExceptionEnum.ERROR.getCode());
			result.put("msg", ExceptionEnum.ERROR.getMessage());
		}
		return JSON.toJSONString(result);
	}

	/**
	 * 应用提提交授权
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@GET
	@Path("/authorized")
	@Produces(MediaType.TEXT_PLAIN)
	public String authorized(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		Map<String, Object> result = new HashMap<>();
		result.put("status", true);
		result.put("api_status", true);
		try {
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				result.put("hasRight", false);
				return JSON.toJSONString(result);
			}
			// authCode is forwarded as read, so a request without the parameter hands null to
			// AuthDao.
			String authCode = request.getParameter("authCode");
			int userId = user.getUID();
			AuthDao authDao = new AuthDao();
			// The scope string "submitApp" is the only thing separating this endpoint from
			// tmpAuth, which makes the same call with "submitDevelop".
			authDao.authorized(authCode, "submitApp", userId);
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
	 * 临时授权
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@GET
	@Path("/tmpAuth")
	@Produces(MediaType.TEXT_PLAIN)
	public String tmpAuth(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		Map<String, Object> result = new HashMap<>();
		result.put("status", true);
		result.put("api_status", true);
		try {
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				result.put("hasRight", false);
				return JSON.toJSONString(result);
			}
			String authCode = request.getParameter("authCode");
			int userId = user.getUID();
			AuthDao authDao = new AuthDao();
			// Same flow as authorized, but the code is recorded under the "submitDevelop" scope.
			authDao.authorized(authCode, "submitDevelop", userId);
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
	 * 生成app秘钥
	 * @param request
	 * @param response
	 * @return
	 */
	@GET
	@Path("/generateAppKey")
	@Produces(MediaType.TEXT_PLAIN)
	public String generateAppKey(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		Map<String, Object> result = new HashMap<>();
		result.put("status", true);
		result.put("api_status", true);
		try {
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				result.put("hasRight", false);
				return JSON.toJSONString(result);
			}
			String appId = request.getParameter("appId");
			String initialAppId = request.getParameter("initialAppId");
			// A non-blank initialAppId takes precedence: with appId=a1 and initialAppId=a0 the key
			// is generated for a0, while a blank initialAppId leaves a1 in use.
			if (StringUtils.isNotBlank(initialAppId)) {
				appId = initialAppId;
			}
			AppAuthManager authManager = new AppAuthManager();
			// The generated key goes under the same authKey field the authKey endpoint fills, so a
			// client reads both responses the same way.
			result.put("authKey", authManager.generateAppKey(appId));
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
	 * 应用授权列表
	 * @param request
	 * @param response
	 * @return
	 */
	@GET
	@Path("/authList")
	@Produces(MediaType.TEXT_PLAIN)
	public String authList(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		Map<String, Object> result = new HashMap<>();
		result.put("status", true);
		result.put("api_status", true);
		try {
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				result.put("hasRight", false);
				return JSON.toJSONString(result);
			}
			AuthDao authDao = new AuthDao();
			// appList receives no user or request parameter, so the list does not depend on who
			// the caller is once checkUser has passed.
			result.put("datas", authDao.appList());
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
	 * 获取应用配置
	 *
	 */
	@GET
	@Path("/config/get")
	@Produces(MediaType.TEXT_PLAIN)
	public String configGet(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		Map<String, Object> result = new HashMap<>();
		result.put("status", true);
		result.put("api_status", true);
		try {
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				result.put("hasRight", false);
				return JSON.toJSONString(result);
			}
			String appId = request.getParameter("appId");
			CodeSegmentDao dao = new CodeSegmentDao();
			// The map CodeSegmentDao builds for appId is returned unchanged under config.
			Map map = dao.configJson(appId);
			result.put("config", map);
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
	 * 应用配置
	 * @param request
	 * @param response
	 * @return
	 */
	@POST
	@Path("/config/update")
	@Produces(MediaType.TEXT_PLAIN)
	public String configUpdate(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		Map<String, Object> result = new HashMap<>();
		result.put("status", true);
		result.put("api_status", true);
		try {
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				result.put("hasRight", false);
				return JSON.toJSONString(result);
			}
			// app主键
			String id = request.getParameter("id");
			// 应用 id
			String appId = request.getParameter("appId");
			// id selects the stored record that content replaces, while appId is used only for the
			// release that follows.
			String content = request.getParameter("content");
			CodeFolderDao dao = new CodeFolderDao();
			// A false return from configUpdate is turned into an EcodeException, which skips the
			// release step and sends ERROR's code and message.
			boolean flag = dao.configUpdate(id, content);
			if (!flag) {
				throw new EcodeException(ExceptionEnum.ERROR);
			}
			// 发布应用
			ReleaseDao releaseDao = new ReleaseDao();
			// Release runs only after configUpdate returned true, and it is performed with the
			// requesting user passed along.
			releaseDao.releaseApi(appId, user);
		} catch (EcodeException ee) {
			ee.printStackTrace();
			result.put("api_status", false);
			result.put("code", ee.getExceptionEnum().getCode());
			result.put("msg", ee.getExceptionEnum().getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			result.put("api_status", false);
			result.put("code", ExceptionEnum.ERROR.getCode());
			result.put("msg", ExceptionEnum.ERROR.getMessage());
		}
		return JSON.toJSONString(result);
	}

}
