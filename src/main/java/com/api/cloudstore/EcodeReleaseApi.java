/*
 * Serves /ecode/rel endpoints that list, add, update and delete custom release paths. Each method
 * resolves the session user and answers hasRight false when EcodeUtil.checkUser rejects that user.
 * Results are fastjson strings whose map starts with status and api_status true. Add, update and
 * delete then overwrite api_status with the value their CustomReleaseDao call returns, so that
 * field carries the operation's outcome. Caught errors set api_status false with a code and msg.
 */
package com.api.cloudstore;

import com.alibaba.fastjson.JSON;
import com.pritavel.dev.dao.CustomReleaseDao;
import com.pritavel.dev.dao.FolderTypeDao;
import com.pritavel.dev.entry.PagingManager;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.ExceptionEnum;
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

import weaver.hrm.HrmUserVarify;
import weaver.hrm.User;

/**
 * 云商店release自定义存储相关接口
 * 
 *
 */
@Path("/ecode/rel")
public class EcodeReleaseApi {

	/**
	 * 列表数据
	 * @return
	 */
	@GET
	@Path("/list")
	@Produces(MediaType.TEXT_PLAIN)
	public String list(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		Map<String, Object> result = new HashMap<>();
		result.put("status", true);
		result.put("api_status", true);
		try {
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				result.put("hasRight", false);
				return JSON.toJSONString(result);
			}
			String key = request.getParameter("key");
			// The key parameter and the user are handed to PagingManager's releaePathList, and
			// whatever it returns is placed under list.
			result.put("list", new PagingManager().releaePathList(key, user));
		} catch (Exception e) {
			e.printStackTrace();
			result.put("status", true);
			result.put("api_status", false);
			result.put("code", ExceptionEnum.ERROR.getCode());
			result.put("msg", ExceptionEnum.ERROR.getMessage());
		}
		return JSON.toJSONString(result);
	}

	@POST
	@Path("/add")
	@Produces(MediaType.TEXT_PLAIN)
	public String add(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		Map<String, Object> result = new HashMap<>();
		result.put("status", true);
		result.put("api_status", true);
		try {
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				result.put("hasRight", false);
				return JSON.toJSONString(result);
			}
			String path = request.getParameter("path");
			String rootType = request.getParameter("rootType");
			// api_status is replaced by the DAO's return value, so a false from add reaches the
			// client as a failed call without a code or msg.
			result.put("api_status", new CustomReleaseDao().add(rootType, path));
			// typeName is looked up only after add returns, so if add throws the response carries
			// no typeName.
			result.put("typeName", new FolderTypeDao().getName(rootType));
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
	 * 更新
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@POST
	@Path("/update")
	@Produces(MediaType.TEXT_PLAIN)
	public String update(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		Map<String, Object> result = new HashMap<>();
		result.put("status", true);
		result.put("api_status", true);
		try {
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				result.put("hasRight", false);
				return JSON.toJSONString(result);
			}
			String ids = request.getParameter("ids");
			String path = request.getParameter("path");
			// ids and path are passed through as read, and the DAO's return decides api_status.
			result.put("api_status", new CustomReleaseDao().update(ids, path));
		} catch (Exception e) {
			e.printStackTrace();
			result.put("status", true);
			result.put("api_status", false);
			result.put("code", ExceptionEnum.ERROR.getCode());
			result.put("msg", ExceptionEnum.ERROR.getMessage());
		}
		return JSON.toJSONString(result);
	}

	@POST
	@Path("/delete")
	@Produces(MediaType.TEXT_PLAIN)
	public String delete(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		Map<String, Object> result = new HashMap<>();
		result.put("status", true);
		result.put("api_status", true);
		try {
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				result.put("hasRight", false);
				return JSON.toJSONString(result);
			}
			String ids = request.getParameter("ids");
			// The ids string goes to the DAO as sent, and its return value is reported as
			// api_status.
			result.put("api_status", new CustomReleaseDao().delete(ids));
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
