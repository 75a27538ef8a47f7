/*
 * JAX-RS resource behind the cloudstore ecode paths, letting a logged-in user read, create,
 * rename, mark, delete and release code files and folders, and read or set system switches. Each
 * handler builds a result map with "status" and "api_status" set to true, resolves the user from
 * the request, and stops early with "hasRight" false when the user check fails. It then hands the
 * work to a DAO, service or manager. Failures are caught and turned into a code and msg from
 * ExceptionEnum, with "api_status" false, and the map is always returned as a JSON string.
 * "status" stays true even on errors, so callers read the outcome from "api_status" and
 * "hasRight".
 */
package com.api.cloudstore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.api.util.HttpManager;
import com.pritavel.dev.bean.CodeSegment;
import com.pritavel.dev.bean.Folder;
import com.pritavel.dev.dao.CodeEditDao;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.dao.CodeSegmentDao;
import com.pritavel.dev.dao.FolderTypeDao;
import com.pritavel.dev.entry.AuthorityManager;
import com.pritavel.dev.entry.DemoManager;
import com.pritavel.dev.entry.EcodeManager;
import com.pritavel.dev.entry.PagingManager;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.CodingService;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.ecode.dao.ReleaseDao;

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
import weaver.security.util.SecurityMethodUtil;

/**
 * Stateless: every handler creates its own DAO and manager objects per call, so no field or
 * instance is shared between requests.
 */
@Path("/cloudstore/ecode")
public class CodingOnlineApi {
	/**
	 * Returns one code segment by the "id" query parameter under "data"; a null or unknown id is
	 * passed straight to the DAO.
	 */
	@GET
	@Path("/one")
	@Produces(MediaType.TEXT_PLAIN)
	public String getOne(@Context HttpServletRequest request,
						 @Context HttpServletResponse response) {
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("status",true);
		result.put("api_status",true);
		try {
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				// Users who fail checkUser still get through when they hold the md right and the
				// stored file's extension is "md" in any case, because the empty branch falls
				// through to the read below; every other rejected user gets "hasRight" false.
				if(EcodeUtil.checkMdRight(user) && "md".equalsIgnoreCase(new CodeEditDao().getFileExtension(request.getParameter("id")))){
				}else {
					result.put("hasRight", false);
					return JSON.toJSONString(result);
				}
			}

			String id = request.getParameter("id");
			CodeSegmentDao segmentDao = new CodeSegmentDao();
			CodeSegment code = segmentDao.get(id);
			result.put("data",code);
		} catch (Exception e) {
			e.printStackTrace();
			result.put("status",true);
			result.put("api_status",false);
			result.put("code",ExceptionEnum.ERROR.getCode());
			result.put("msg",ExceptionEnum.ERROR.getMessage());
		}
		return JSON.toJSONString(result);
	}
	/**
	 * Like getOne but reads through selectCompleteSegmentById; this path has no md exception, so
	 * only users passing checkUser get data.
	 */
	@GET
	@Path("/complete")
	@Produces(MediaType.TEXT_PLAIN)
	public String getOneWithAllVersion(@Context HttpServletRequest request,
					@Context HttpServletResponse response) {
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("status",true);
		result.put("api_status",true);
		try {
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				result.put("hasRight", false);
				return JSON.toJSONString(result);
			}

			String id = request.getParameter("id");
			CodeEditDao codeEditDao = new CodeEditDao();
			CodeSegment codeSegment =  codeEditDao.selectCompleteSegmentById(id);
			result.put("data",codeSegment);
		} catch (Exception e) {
			e.printStackTrace();
			result.put("status",true);
			result.put("api_status",false);
			result.put("code",ExceptionEnum.ERROR.getCode());
			result.put("msg",ExceptionEnum.ERROR.getMessage());
		}
		return JSON.toJSONString(result);
	}
	/**
	 * 新建文件,文件id自动生成
	 * 需传folderId代表所属目录，name代表文件名,type代表文件拓展名
	 */
	@POST
	@Path("/addFile")
	@Produces(MediaType.TEXT_PLAIN)
	public String addFile(@Context HttpServletRequest request,
						  @Context HttpServletResponse response) {
		// The md exception here uses the requested "type" parameter, not a stored extension, so a
		// rejected user with md right can only create files whose type is "md".
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("status",true);
		result.put("api_status",true);
		try {
			User user = HrmUserVarify.getUser(request, response);
			String type = request.getParameter("type");
			if (!EcodeUtil.checkUser(user)) {
				if(EcodeUtil.checkMdRight(user) && "md".equalsIgnoreCase(type)){
				}else {
					result.put("hasRight", false);
					return JSON.toJSONString(result);
				}
			}
			String folderId = request.getParameter("folderId");
			String name = request.getParameter("name");
			String content = request.getParameter("content");
			String compiledContent = request.getParameter("compiledContent");
			String clientIp = EcodeUtil.clientIp(request);
			// folderId and name must both pass isValidPath, then type is checked on its own; a
			// failure throws ILLEGAL_PARAMS and is answered by the EcodeException handler below.
			// content and compiledContent are not checked here.
			boolean flag = SecurityMethodUtil.isValidPath(folderId) && SecurityMethodUtil.isValidPath(name) ;
			if (!flag) {
				throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
			}
			flag = SecurityMethodUtil.isValidPath(type) ;
			if (!flag) {
				throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
			}
			Map<String,Object> params = new HashMap<String,Object>();
			params.put("folderId",folderId);
			params.put("userId",user.getUID());
			params.put("type",type);
			params.put("name",name);
			params.put("content",content);
			params.put("compiledContent",compiledContent);
			params.put("clientIp",clientIp);
			CodeEditDao codeEditDao = new CodeEditDao();
			// The DAO creates the row and returns the new file id, which is then used to look up
			// the attachment id so both can be sent back to the client.
			String id = codeEditDao.addFile(params);
			int attachmentId = codeEditDao.getAttachmentId(id);
			result.put("attachmentId",attachmentId);
			result.put("id",id);
		} catch (EcodeException e) {
			e.printStackTrace();
			result.put("status",true);
			result.put("api_status",false);
			result.put("code",e.getExceptionEnum().getCode());
			result.put("msg",e.getExceptionEnum().getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			result.put("status",true);
			result.put("api_status",false);
			result.put("code",ExceptionEnum.ERROR.getCode());
			result.put("msg",ExceptionEnum.ERROR.getMessage());
		}
		return JSON.toJSONString(result);
	}
	/**
	 * Soft-deletes one file through ReleaseDao, which also gets the user; its boolean result
	 * becomes api_status, so a refusal there shows as api_status false with no code or msg.
	 */
	@POST
	@Path("/logicalDeleteFile")
	@Produces(MediaType.TEXT_PLAIN)
	public String logicalDeleteFile(@Context HttpServletRequest request,
						   @Context HttpServletResponse response) {
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("status",true);
		result.put("api_status",true);
		try {
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				result.put("hasRight", false);
				return JSON.toJSONString(result);
			}
			String id = request.getParameter("id");
			ReleaseDao releaseDao = new ReleaseDao();
			boolean flag = releaseDao.deleteFile(id, user);
			result.put("api_status",flag);
		} catch (EcodeException e) {
			e.printStackTrace();
			result.put("status",true);
			result.put("api_status",false);
			result.put("code",e.getExceptionEnum().getCode());
			result.put("msg",e.getExceptionEnum().getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			result.put("status",true);
			result.put("api_status",false);
			result.put("code",ExceptionEnum.ERROR.getCode());
			result.put("msg",ExceptionEnum.ERROR.getMessage());
		}
		return JSON.toJSONString(result);
	}

	/**
	 * Marks the file given by "id" with the mark kind in "type"; ReleaseDao decides what the mark
	 * means and returns success as api_status.
	 */
	@POST
	@Path("/markFile")
	@Produces(MediaType.TEXT_PLAIN)
	public String markFile(@Context HttpServletRequest request,
						   @Context HttpServletResponse response) {
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("status",true);
		result.put("api_status",true);
		try {
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				result.put("hasRight", false);
				return JSON.toJSONString(result);
			}

			String id = request.getParameter("id");
			String type = request.getParameter("type");
			ReleaseDao releaseDao = new ReleaseDao();
			boolean flag = releaseDao.markFile(id,type, user);
			result.put("api_status",flag);
		} catch (EcodeException e) {
			e.printStackTrace();
			result.put("status",true);
			result.put("api_status",false);
			result.put("code",e.getExceptionEnum().getCode());
			result.put("msg",e.getExceptionEnum().getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			result.put("status",true);
			result.put("api_status",false);
			result.put("code",ExceptionEnum.ERROR.getCode());
			result.put("msg",ExceptionEnum.ERROR.getMessage());
		}
		return JSON.toJSONString(result);
	}

	/**
	 * Moves a folder to the top of its listing; only the folderId format is checked here, with no
	 * lock or per-folder permission check in this handler.
	 */
	@POST
	@Path("/topping")
	@Produces(MediaType.TEXT_PLAIN)
	public String toppingFolder(@Context HttpServletRequest request,
						   @Context HttpServletResponse response) {
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("status",true);
		result.put("api_status",true);
		try {
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				result.put("hasRight", false);
				return JSON.toJSONString(result);
			}
            String folderId = request.getParameter("folderId");


			boolean flag = SecurityMethodUtil.isValidPath(folderId);
			if (!flag) {
				throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
			}
			CodeFolderDao folderDao = new CodeFolderDao();
			// topping returns nothing, so success is reported simply by reaching this point
			// without an exception.
			folderDao.topping(folderId);
		} catch (EcodeException e) {
			e.printStackTrace();
			result.put("status",true);
			result.put("api_status",false);
			result.put("code",e.getExceptionEnum().getCode());
			result.put("msg",e.getExceptionEnum().getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			result.put("status",true);
			result.put("api_status",false);
			result.put("code",ExceptionEnum.ERROR.getCode());
			result.put("msg",ExceptionEnum.ERROR.getMessage());
		}
		return JSON.toJSONString(result);
	}

	/**
	 * 仅用于不能编辑的情况下，选择自动合并或者创建编辑历史
	 * 自动合并，直接取代码识别
	 */
	@Deprecated()
	@GET
	@Path("/initConfig")
	@Produces(MediaType.TEXT_PLAIN)
	public String initConfig(@Context HttpServletRequest request,
								 @Context HttpServletResponse response) {
		// Switches the merge mode: "y" runs autoMergeConfig, "n" runs autoRecoverConfig, and any
		// other value, including a missing one, changes nothing. EcodeManager.updateSync still
		// runs in every case, so the cached switch is refreshed either way.
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("status",true);
		result.put("api_status",true);
		try {
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				result.put("hasRight", false);
				return JSON.toJSONString(result);
			}

			String config = request.getParameter("config");
			CodingService service = new CodingService();
			if("y".equals(config)) {
				service.autoMergeConfig();
			}else if("n".equals(config)){
				service.autoRecoverConfig();
			}

            // 设置合并开关到缓存中
			EcodeManager.updateSync();
		} catch (EcodeException e) {
			e.printStackTrace();
			result.put("status",true);
			result.put("api_status",false);
			result.put("code",e.getExceptionEnum().getCode());
			result.put("msg",e.getExceptionEnum().getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			result.put("status",true);
			result.put("api_status",false);
			result.put("code",ExceptionEnum.ERROR.getCode());
			result.put("msg",ExceptionEnum.ERROR.getMessage());
		}
		return JSON.toJSONString(result);
	}

	/**
	 * 获取是否开启自动同步逻辑
	 */
	@GET
	@Path("/getSwitch")
	@Produces(MediaType.TEXT_PLAIN)
	public String getSwitch(@Context HttpServletRequest request,
							@Context HttpServletResponse response) {
		// Reads the "autoUpgrade" value from the "init" group; a null or blank value is reported
		// as "n". Its catch block leaves status at the true value set at the start.
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("status",true);
		result.put("api_status",true);
		try {
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				result.put("hasRight", false);
				return JSON.toJSONString(result);
			}
			String value = EcodeManager.getValue("autoUpgrade", "init");
            // 没有初始化配置的，默认是n
			if (StringUtils.isBlank(value)) {
				value = "n";
			}
			result.put("data",value);
		} catch (Exception e) {
			result.put("api_status",false);
			result.put("code",ExceptionEnum.ERROR.getCode());
			result.put("msg",ExceptionEnum.ERROR.getMessage());
			e.printStackTrace();
		}
		return JSON.toJSONString(result);
	}
	/**
	 * Renames a file. The order is: format checks, then the lock on the file's root folder, then
	 * the user's right on that root, and only then the write.
	 */
	@POST
	@Path("/updateName")
	@Produces(MediaType.TEXT_PLAIN)
	public String updateFileName(@Context HttpServletRequest request,
							 @Context HttpServletResponse response) {
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("status",true);
		result.put("api_status",true);
		try {
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				result.put("hasRight", false);
				return JSON.toJSONString(result);
			}
			String id = request.getParameter("id");
			String name = request.getParameter("name");
			boolean flag = SecurityMethodUtil.isValidPath(id) && SecurityMethodUtil.isValidPath(name) ;
			if (!flag) {
				throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
			}
			AuthorityManager authorityManager = new AuthorityManager();
			CodeEditDao codeEditDao = new CodeEditDao();
			CodeSegmentDao segmentDao = new CodeSegmentDao();
			CodeFolderDao folderDao = new CodeFolderDao();
			// Rights and locks are held on the root folder, so the file id is first resolved to
			// the id of its root folder.
			String rootFolder = segmentDao.getRootFolder(id);
			// A locked root refuses the rename with LOCKED_FOLDER before any permission check, so
			// even a user with full rights is stopped.
			if(folderDao.islocked(rootFolder)){
				throw new EcodeException(ExceptionEnum.LOCKED_FOLDER);
			}
			String permission = authorityManager.hasRightByFolder(rootFolder,user);
			// Only a blank permission or exactly "readonly" is refused; any other non-blank value,
			// such as "editable", lets the rename go ahead.
			if(StringUtils.isBlank(permission) || "readonly".equals(permission)){
				result.put("hasRight", false);
				return JSON.toJSONString(result);
			}
			Map<String,Object> params = new HashMap<String,Object>(5);
			params.put("id",id);
			params.put("name",name);
			params.put("userId",user.getUID());
			params.put("clientIp",EcodeUtil.clientIp(request));
			// updateName records the user id and client IP with the change and returns an
			// attachment id that the client gets back.
			int attachmentId = codeEditDao.updateName(params);
			result.put("attachmentId",attachmentId);
			result.put("status",true);
			result.put("api_status",true);
		} catch (EcodeException e) {
			e.printStackTrace();
			result.put("status",true);
			result.put("api_status",false);
			result.put("code",e.getExceptionEnum().getCode());
			result.put("msg",e.getExceptionEnum().getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			result.put("status",true);
			result.put("api_status",false);
			result.put("code",ExceptionEnum.ERROR.getCode());
			result.put("msg",ExceptionEnum.ERROR.getMessage());
		}
		return JSON.toJSONString(result);
	}
	/**
	 * 更新内容，相对于新建文件不需要文件名和所属目录
	 * 需传文件id以及内容
	 */
	@POST
	@Path("/updateFile")
	@Produces(MediaType.TEXT_PLAIN)
	public String updateFile(@Context HttpServletRequest request,
							 @Context HttpServletResponse response) {
		// Unlike the other handlers, api_status starts false and only becomes true when
		// ReleaseDao.updateFile reports success, and status is set again after the try block.
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("status",true);
		result.put("api_status",false);
		try {
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				// Any user holding the md right passes here whatever the file type, because the
				// empty branch falls through; checks on the content itself are left to ReleaseDao.
				if(EcodeUtil.checkMdRight(user)){
				}else {
					result.put("hasRight", false);
					return JSON.toJSONString(result);
				}
			}

			ReleaseDao releaseDao = new ReleaseDao();
			// The whole request is passed on, so ReleaseDao reads the file id, content and other
			// fields itself.
			boolean flag = releaseDao.updateFile(request,user);
			result.put("api_status",flag);

		} catch (EcodeException e) {
			e.printStackTrace();
			result.put("api_status",false);
			result.put("code",e.getExceptionEnum().getCode());
			result.put("msg",e.getExceptionEnum().getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			result.put("api_status",false);
			result.put("code",ExceptionEnum.ERROR.getCode());
			result.put("msg",ExceptionEnum.ERROR.getMessage());
		}
		result.put("status",true);
		return JSON.toJSONString(result);
	}

	/**
	 * 新建目录
	 */
	@POST
	@Path("/addFolder")
	@Produces(MediaType.TEXT_PLAIN)
	public String addFolder(@Context HttpServletRequest request,
						  @Context HttpServletResponse response) {
		// Creates a folder from the request fields through ReleaseDao; as with updateFile, users
		// with the md right get past the user check.
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("status",true);
		result.put("api_status",true);
		try {
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				if(EcodeUtil.checkMdRight(user)){
				}else {
					result.put("hasRight", false);
					return JSON.toJSONString(result);
				}
			}
			ReleaseDao releaseDao = new ReleaseDao();
			boolean flag = releaseDao.addFolder(request, user);
			result.put("api_status",flag);
		} catch (EcodeException e) {
			e.printStackTrace();
			result.put("status",true);
			result.put("api_status",false);
			result.put("code",e.getExceptionEnum().getCode());
			result.put("msg",e.getExceptionEnum().getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			result.put("status",true);
			result.put("api_status",false);
			result.put("code",ExceptionEnum.ERROR.getCode());
			result.put("msg",ExceptionEnum.ERROR.getMessage());
		}
		return JSON.toJSONString(result);
	}

    /**
     * Renames a folder, checking in the same order as updateFileName: format, root lock, then the
     * user's right on the root.
     */
    @POST
    @Path("/updateFolderName")
    @Produces(MediaType.TEXT_PLAIN)
    public String updateFolderName(@Context HttpServletRequest request,
                             @Context HttpServletResponse response) {
        Map<String,Object> result = new HashMap<String,Object>();
        result.put("status",true);
        result.put("api_status",true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            String folderId = request.getParameter("folderId");
            String name = request.getParameter("name");
            boolean flag = SecurityMethodUtil.isValidPath(folderId) && SecurityMethodUtil.isValidPath(name) ;
            if (!flag) {
                throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
            }
            CodeFolderDao folderDao = new CodeFolderDao();
            AuthorityManager authorityManager = new AuthorityManager();
            // The folder id is resolved to its root folder, because locks and rights are kept at
            // the root.
            String rootFolder = folderDao.getRootFolder(folderId);
			if(folderDao.islocked(rootFolder)){
				throw new EcodeException(ExceptionEnum.LOCKED_FOLDER);
			}
            String permission = authorityManager.hasRightByFolder(rootFolder,user);
            // Unlike updateFileName, this is an allow list: only "configuration", "deletable" or
            // "editable" pass, so a blank, null, "readonly" or any unknown value is refused.
            if(!"configuration".equals(permission) && !"deletable".equals(permission) && !"editable".equals(permission)){
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            // The user id and client IP are passed along with the new name so the DAO can record
            // who made the change.
            folderDao.updateFolderName(folderId,name,user.getUID(),EcodeUtil.clientIp(request));

        } catch (EcodeException e) {
            e.printStackTrace();
            result.put("status",true);
            result.put("api_status",false);
            result.put("code",e.getExceptionEnum().getCode());
            result.put("msg",e.getExceptionEnum().getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            result.put("status",true);
            result.put("api_status",false);
            result.put("code",ExceptionEnum.ERROR.getCode());
            result.put("msg",ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

	/**
	 * Soft-deletes a folder by "folderId"; ReleaseDao gets the user and its boolean result becomes
	 * api_status.
	 */
	@POST
	@Path("/logicalDeleteFolder")
	@Produces(MediaType.TEXT_PLAIN)
	public String logicalDeleteFolder(@Context HttpServletRequest request,
							 @Context HttpServletResponse response) {
		Map<String,Object> result = new HashMap<String,Object>();
		result.put("status",true);
		result.put("api_status",true);
		try {
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				result.put("hasRight", false);
				return JSON.toJSONString(result);
			}
			String folderId = request.getParameter("folderId");
			ReleaseDao releaseDao = new ReleaseDao();
			boolean flag = releaseDao.deleteFolder(folderId,user);
			result.put("api_status",flag);
		} catch (EcodeException e) {
			e.printStackTrace();
			result.put("status",true);
			result.put("api_status",false);
			result.put("code",e.getExceptionEnum().getCode());
			result.put("msg",e.getExceptionEnum().getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			result.put("status",true);
			result.put("api_status",false);
			result.put("code",ExceptionEnum.ERROR.getCode());
			result.put("msg",ExceptionEnum.ERROR.getMessage());
		}
		return JSON.toJSONString(result);
	}
	/**
	 * 根据folderId发布目录
	 * 需传folderId代表所属目录
	 */
	@POST
	@Path("/release")
	@Produces(MediaType.TEXT_PLAIN)
	public String release(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		// Releases the folder given by "folderId"; the user is passed on so ReleaseDao can apply
		// its own checks, and its boolean answer is the api_status.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("status", true);
		result.put("api_status", true);
		try {
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				result.put("hasRight", false);
				return JSON.toJSONString(result);
			}
			String folderId = request.getParameter("folderId");
			ReleaseDao releaseDao = new ReleaseDao();
			boolean flag = releaseDao.releaseApi(folderId, user);
			result.put("api_status", flag);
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
	 * # 发布列表:
	 * pageSize=10
	 * pageNum=1
	 */
	@GET
	@Path("/releaseList")
	@Produces(MediaType.TEXT_PLAIN)
	public String releaseList(@Context HttpServletRequest request,
							  @Context HttpServletResponse response) {
		// Pages through released folders; the paging map from PagingManager is merged into the
		// result.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("status", true);
		result.put("api_status", true);
		try {
			// The request encoding is set before any parameter is read, so folderName and the
			// other text filters decode as UTF-8.
			request.setCharacterEncoding("UTF-8");
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				result.put("hasRight", false);
				return JSON.toJSONString(result);
			}
			// A missing or unparsable pageNum or pageSize falls back to 1 and 10, the second
			// argument of getIntValue.
			int pageNum = Util.getIntValue(request.getParameter("pageNum"), 1);
			int pageSize = Util.getIntValue(request.getParameter("pageSize"), 10);
			String status = request.getParameter("status");
            String folderName = request.getParameter("folderName");
            String typeId = request.getParameter("typeId");
            String folderId = request.getParameter("folderId");
            String checkPermission = request.getParameter("checkPermission");
            // The Folder object carries the query filters: top-level folders under "root" with
            // attribute "system", plus the optional id and name.
            Folder folder = new Folder();
            folder.setId(folderId);
            folder.setName(folderName);
            folder.setParentId("root");
            folder.setAttribute("system");
			if (StringUtils.isBlank(status)) {
				status = "released";
			} else {
                status = "";
            }
			if("y".equals(checkPermission)){
			}
            folder.setStatus(status);
            FolderTypeDao typeDao = new FolderTypeDao();
            // The type id is turned into a list of ids; typeIds is set only when that list has at
            // least one entry, otherwise it stays unset on the folder.
            List<String> subIdList = typeDao.getTypeIdList(typeId);
            if (subIdList != null && subIdList.size() > 0) {
                folder.setTypeIds(subIdList);
            }

			PagingManager manager = new PagingManager();
            Map map = null;
            if(EcodeUtil.isAdmin(user)){
                map = manager.releaseList(folder, pageNum, pageSize);
            } else {
                map = manager.releaseList(folder, pageNum, pageSize);
            }
			// putAll copies in every key from the paging map, so a key there with the same name as
			// status or api_status replaces the value set earlier.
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
	 * 取消发布选中 文件/文件夹
	 */
	@POST
	@Path("/deleteReleaseFile")
	@Produces(MediaType.TEXT_PLAIN)
	public String deleteReleaseFile(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		// Cancels the release of the chosen files or folders.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("status", true);
		result.put("api_status", true);
		try {
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
				result.put("hasRight", false);
				return JSON.toJSONString(result);
			}
			// The "folderIds" parameter is passed on as one raw string; ReleaseDao splits and
			// handles it.
			String appId = request.getParameter("folderIds");
			ReleaseDao releaseDao = new ReleaseDao();
			boolean flag = releaseDao.cancelReleaseApi(appId, user);
			result.put("api_status", flag);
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
	 * Builds the system info the editor needs: local switches first, then, when the cloud store
	 * can be reached, the fields from its remote endpoint. As with updateFile, users with the md
	 * right pass the user check.
	 */
	@GET
	@Path("/sysInfo")
	@Produces(MediaType.TEXT_PLAIN)
	public String sysInfo(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("status", true);
		result.put("api_status", true);
		try {
			User user = HrmUserVarify.getUser(request, response);
			if (!EcodeUtil.checkUser(user)) {
                if(EcodeUtil.checkMdRight(user)){
                }else {
                    result.put("hasRight", false);
                    return JSON.toJSONString(result);
                }

			}
			// releasePathSwitch is true only when the release path is not blank, and the same path
			// is used to work out releaseRoute.
			String releasePath = EcodeManager.releasePath();
			result.put("dataAuthority", EcodeManager.getValue("system","dataAuthority"));
			result.put("readdbfirst", EcodeManager.getValue("system","readdbfirst"));
            result.put("shieldInit", EcodeManager.getValue("system","shieldInit"));
			result.put("debug", EcodeManager.filterConsole());
			result.put("releasePath", releasePath);
			result.put("releasePathSwitch", StringUtils.isNotBlank(releasePath));
			result.put("releaseRoute", EcodeManager.releaseRoute(releasePath));
			result.put("isAdmin", EcodeUtil.isAdmin(user));
			// A missing fixedVersion switch is written back as "y", so the first call sets the
			// default and later calls read the stored value. A stored empty string is not null and
			// is kept as it is.
			String fixedVersionSwitch = EcodeManager.getValue("system","fixedVersion");
			if(fixedVersionSwitch == null) {
				fixedVersionSwitch = "y";
				EcodeManager.setValue("system","fixedVersion",fixedVersionSwitch);
			}
			result.put("fixedVersionSwitch", fixedVersionSwitch);
			Map<String,Object> params = new HashMap<String,Object>(5);
			params.put("cloudstore","ecode");
			// The request body is only the pair cloudstore=ecode, sent as JSON to the support
			// endpoint under the configured cloud store base URL.
			String url = EcodeUtil.cloudStoreUrl() + "/v5/support/ecCoding";
            // When the cloud store cannot be reached, the local fields are returned with
            // mainSwitch "n" and no remote call is made.
            boolean cloudAccess = EcodeUtil.accessCloudstore();
            result.put("cloudstoreAccessible",cloudAccess);
            if(!cloudAccess) {
                result.put("mainSwitch", "n");
                return JSON.toJSONString(result);
            }
            HttpManager httpManager = new HttpManager();
            // An empty or blank reply is treated like an unreachable store: mainSwitch "n" and the
            // local fields only.
            String datas =  httpManager.postJsonDataSSL(url,JSON.toJSONString(params));
            if(StringUtils.isBlank(datas)){
                result.put("mainSwitch", "n");
                return JSON.toJSONString(result);
            }
            try {
                // Once the reply parses, all of its top-level keys are merged over the local
                // fields, and status and api_status are forced back to true.
                JSONObject json = JSON.parseObject(datas);
                try {
                    // The remote sysInfo comes as a JSON string and is parsed into an object in
                    // place; if that fails it is left as a string and the rest of the reply is
                    // still used.
                    String sysInfo = json.getString("sysInfo");
                    json.put("sysInfo", JSONArray.parseObject(sysInfo));
                } catch (Exception e) {
                }
                result.putAll(json);
                result.put("api_status", true);
                result.put("status", true);
                return JSON.toJSONString(result);
            } catch (Exception e) {
                // A reply that is not valid JSON is taken to be an error message, so
                // DemoManager.autoUpdate runs for this user and the method returns the local
                // fields only, with no mainSwitch key.
                e.printStackTrace();
                // 说明获取到错误信息
                DemoManager.autoUpdate(user);
            }

		} catch (Exception e) {
			// Any other failure also sets isAdmin to false, so a client never reads admin rights
			// from a half-built result.
			e.printStackTrace();
		    result.put("isAdmin", false);
			result.put("api_status", false);
			result.put("code", ExceptionEnum.ERROR.getCode());
			result.put("msg", ExceptionEnum.ERROR.getMessage());
		}
		return JSON.toJSONString(result);
	}



}
