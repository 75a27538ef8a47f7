/*
 * Serves /ecode/permission endpoints that list permission entries, roles and folders, and that
 * add, update or delete permission entries tied to either a folder or a folder type. Each method
 * seeds a result map with status and api_status true and returns hasRight false for users refused
 * by EcodeUtil.checkUser. Caught exceptions are reported as api_status false with a code and msg.
 * Listing goes through PagingManager, whose returned map is merged into the result, while writes
 * go through PermissionDao. Add and delete first consult mayConfigure, which grants admins, folder
 * creators and holders of the configuration right on the folder's type; update acts only for
 * admins.
 */
package com.api.cloudstore;

import com.alibaba.fastjson.JSON;
import com.pritavel.dev.bean.Folder;
import com.pritavel.dev.bean.HrmRole;
import com.pritavel.dev.bean.Permission;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.dao.FolderTypeDao;
import com.pritavel.dev.dao.PermissionDao;
import com.pritavel.dev.entry.PagingManager;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.EcodeUtil;

import java.util.HashMap;
import java.util.List;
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
 * 权限相关接口
 * 
 *
 */
@Path("/ecode/permission")
public class EcodePermissionApi {

	/**
	 * 列表数据
	 * 
	 * @param request
	 * @param response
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
			String folderId = request.getParameter("folderId");
			String typeId = request.getParameter("typeId");
			// Page number and size are parsed with no fallback given, unlike roleList and
			// folderlist, which default to 1 and 10.
			int num = Util.getIntValue(request.getParameter("pageNum"));
			int size = Util.getIntValue(request.getParameter("pageSize"));
			// The Permission object is used here only as a query filter carrying folderId and
			// typeId as read.
			Permission permission = new Permission();
			permission.setFolderId(folderId);
			permission.setTypeId(typeId);
			PagingManager pagingManager = new PagingManager();
			Map map = pagingManager.permissionList(permission, num, size);
			// putAll merges PagingManager's keys directly beside status and api_status, so a key
			// of the same name from the paging map would replace the seeded value.
			result.putAll(map);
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
	 * 查询角色列表
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@GET
	@Path("/roleList")
	@Produces(MediaType.TEXT_PLAIN)
	public String roleList(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		Map<String, Object> result = new HashMap<>();
		result.put("status", true);
		result.put("api_status", true);
		try {
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				result.put("hasRight", false);
				return JSON.toJSONString(result);
			}
			int num = Util.getIntValue(request.getParameter("pageNum"), 1);
			int size = Util.getIntValue(request.getParameter("pageSize"), 10);
			// -1 is the fallback for a missing or unparsable roleId, and only positive ids are
			// applied as a filter.
			int roleId = Util.getIntValue(request.getParameter("roleId"), -1);
			String flag = request.getParameter("flag");
			String rolesMark = request.getParameter("rolesMark");
			HrmRole role = new HrmRole();
			role.setRolesMark(rolesMark);
			if (roleId > 0) {
				role.setRoleId(roleId);
			}
			// Any flag other than "all", including an absent one, restricts roles to right id
			// 2398; flag=all lists roles without that restriction.
			if (!"all".equals(flag)) {
				role.setRightId(2398);
			}
			PagingManager manager = new PagingManager();
			Map map = manager.roleList(role, num, size);
			result.putAll(map);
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
	 * 根据文件夹获取文件列表
	 * 
	 * @param request
	 * @param response
	 * @return
	 */
	@GET
	@Path("/folderlist")
	@Produces(MediaType.TEXT_PLAIN)
	public String folderlist(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		Map<String, Object> result = new HashMap<>();
		result.put("status", true);
		result.put("api_status", true);
		try {
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				result.put("hasRight", false);
				return JSON.toJSONString(result);
			}
			int num = Util.getIntValue(request.getParameter("pageNum"), 1);
			int size = Util.getIntValue(request.getParameter("pageSize"), 10);
			String folderName = request.getParameter("folderName");
			String typeId = request.getParameter("typeId");
			String folderId = request.getParameter("folderId");
			Folder folder = new Folder();
			folder.setId(folderId);
			folder.setName(folderName);
			// The folder query is pinned to root-level folders with attribute system and carries
			// the caller's user id.
			folder.setParentId("root");
			folder.setAttribute("system");
			folder.setUserid(user.getUID());
			// 获取分组下所有子分组id
			FolderTypeDao typeDao = new FolderTypeDao();
			// typeId is expanded into its sub-type ids; when that list is null or empty no type
			// filter is set at all, so typeId by itself does not narrow the result.
			List<String> subIdList = typeDao.getTypeIdList(typeId);
			if (subIdList != null && subIdList.size() > 0) {
				folder.setTypeIds(subIdList);
			}
			PagingManager manager = new PagingManager();
			// 判断用户是否是管理员
			Map map = null;
			// Admins get releaseList without a user argument; everyone else goes through
			// releaseListAuthorized, which also receives the user.
			if (EcodeUtil.isAdmin(user)) {
				map = manager.releaseList(folder, num, size);
			} else {
				map = manager.releaseListAuthorized(folder, user, num, size);
			}
			result.putAll(map);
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
	 * 添加
	 */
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
			String folderId = request.getParameter("folderId");
			String typeId = request.getParameter("typeId");
			String objectId = request.getParameter("objectId");
			String objectType = request.getParameter("objectType");
			String permission = request.getParameter("permission");
			// Exactly one target is allowed: both folderId and typeId blank, or both set, is
			// INVALID_PARAMS, while folderId=12 with typeId empty passes.
			if (StringUtils.isBlank(folderId) && StringUtils.isBlank(typeId)) {
				throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
			}
			if (StringUtils.isNotBlank(folderId) && StringUtils.isNotBlank(typeId)) {
				throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
			}
			// The right check follows parameter validation, so a malformed request reports
			// INVALID_PARAMS before any hasRight answer.
			if (!mayConfigure(user, typeId, folderId)) {
				result.put("hasRight", false);
				return JSON.toJSONString(result);
			}

			// objectId, objectType and permission are stored as sent; only the folder or type
			// target is validated here.
			Permission per = new Permission();
			per.setFolderId(folderId);
			per.setTypeId(typeId);
			per.setObjectId(objectId);
			per.setObjectType(objectType);
			per.setPermission(permission);
			PermissionDao dao = new PermissionDao();
			dao.add(per);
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
			// 判断用户是否是管理员
			if (EcodeUtil.isAdmin(user)) {
				int id = Util.getIntValue(request.getParameter("id"));
				String permission = request.getParameter("permission");
				String objectId = request.getParameter("objectId");
				// id must parse to a positive number and at least one of permission or objectId
				// must be non-blank; a request with id=5 and only objectId set updates that entry.
				if (id <= 0) {
					throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
				}
				if (StringUtils.isBlank(permission) && StringUtils.isBlank(objectId)) {
					throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
				}
				Permission per = new Permission();
				per.setId(id);
				per.setPermission(permission);
				per.setObjectId(objectId);
				PermissionDao dao = new PermissionDao();
				dao.update(per);
			}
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
			PermissionDao dao = new PermissionDao();
			// Every entry named in ids is checked before anything is removed, so a single entry
			// the user may not configure leaves all of them in place. When listByIds yields no
			// entries, the loop is skipped and delete runs with no right check.
			for (Permission per : dao.listByIds(ids)) {
				if (!mayConfigure(user, per.getTypeId(), per.getFolderId())) {
					result.put("hasRight", false);
					return JSON.toJSONString(result);
				}
			}
			// The same raw ids string used for the lookup is passed to delete.
			dao.delete(ids);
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
	 * 管理员、应用创建人或对分组有配置权限的用户可以设置权限
	 */
	private static boolean mayConfigure(User user, String typeId, String folderId) {
		// Admins pass before any folder or right lookup.
		if (EcodeUtil.isAdmin(user)) {
			return true;
		}
		// A folder target takes precedence over typeId: its creator passes at once, otherwise the
		// check moves to the folder's own type, so a folder of type t3 owned by someone else is
		// judged by the user's right on t3.
		if (StringUtils.isNotBlank(folderId)) {
			Folder folder = new CodeFolderDao().getFolder(folderId);
			if (folder.getUserid() == user.getUID()) {
				return true;
			}
			typeId = folder.getFolderType();
		}
		// Only a hasRight result equal to "configuration" grants; any other value, including null,
		// denies.
		return "configuration".equals(new PermissionDao().hasRight(typeId, user));
	}
}
