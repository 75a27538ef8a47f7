package com.pritavel.dev.entry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.module.datacenter.app.util.ExportAppUtil;
import com.module.datacenter.app.util.UploadAppUtil;
import com.module.datacenter.report.util.ExportSheetUtil;
import com.module.datacenter.report.util.UploadReportUtil;
import com.module.document.util.ExportHtmlViewMould;
import com.module.document.util.ImportHtmlViewMould;
import com.module.formmode.service.FormmodeImpExpService;
import com.module.formmode.service.SceneDesignService;
import com.module.mobilemode.util.ImpExpMobilemodeAPIUtil;
import com.module.mobilemode.util.ImpExpMobilemodeAppUtil;
import com.module.mobilemode.util.ImpExpMobilemodeFunctionUtil;
import com.module.mobilemode.util.ImpExpMobilemodeSkinUtil;
import com.module.mobilemode.util.ImpExpMobilemodeTemplateUtil;
import com.module.portal.element.util.PortalUtils;
import com.module.portal.theme.util.PortalTsUtils;
import com.module.workflow.base.bean.WfInfoBean;
import com.module.workflow.base.util.ExportWorkflowBaseUtil;
import com.module.workflow.base.util.ImportWorkflowBaseUtil;
import com.module.workflow.form.util.ExportFormHtmlUtil;
import com.module.workflow.form.util.ExportFormUtil;
import com.module.workflow.form.util.ImportFormHtmlUtil;
import com.module.workflow.form.util.ImportFormUtil;
import com.pritavel.dev.api.bean.DownLoadInfo;
import com.pritavel.dev.bean.AppAuth;
import com.pritavel.dev.bean.AppVersion;
import com.pritavel.dev.bean.AuthLog;
import com.pritavel.dev.bean.Authorized;
import com.pritavel.dev.bean.CodeSegment;
import com.pritavel.dev.bean.EcodeDemo;
import com.pritavel.dev.bean.EcodeModule;
import com.pritavel.dev.bean.Folder;
import com.pritavel.dev.constant.CodeConst;
import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.dao.AppVersionDao;
import com.pritavel.dev.dao.AuthDao;
import com.pritavel.dev.dao.CodeEditDao;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.dao.CodeSegmentDao;
import com.pritavel.dev.dao.EcodeKeyDao;
import com.pritavel.dev.dao.EcodeModuleDao;
import com.pritavel.dev.dao.EcodeTokenDao;
import com.pritavel.dev.dao.FolderTypeDao;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.CompatibleService;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.DateUtil;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.EncodeUtil;
import com.pritavel.dev.util.FileUtils;
import com.pritavel.dev.util.LicenseUtil;
import com.pritavel.dev.util.ZipUtil;
import com.weaver.general.BaseBean;
import com.weaver.general.Util;

import ecode.security.rsa.Base64;
import ecode.security.rsa.RSA;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import weaver.conn.DBUtil;
import weaver.conn.RecordSet;
import weaver.file.FileUpload;
import weaver.file.ImageFileManager;
import weaver.hrm.HrmUserVarify;
import weaver.hrm.User;
import weaver.system.SystemComInfo;

/**
 * Downloads demo packages from the cloud service and imports them into the
 * local system, both the current download flow and the older clone flow.
 * 功能描述：ECODE 导出导入处理类
 */
public class DemoManager {

    /**
     * Asks the cloud store for the demo list the caller may see and returns its reply as a JSON
     * string. Request filters are gathered into params, and every value except the credentials is
     * RSA-encrypted. The map is then posted as a JSON body to /v5/ecode/accessList through the
     * api.util HttpManager. A blank reply is turned locally into an empty list with count 0.
     */
    public String list(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map<String, Object> result = new HashMap<String, Object>(5);
        Map<String, Object> params = new HashMap<String, Object>(6);

        User user = HrmUserVarify.getUser(request, response);

        String demotype = request.getParameter("demotype");
        boolean flag = true;
        //demotype不为空时校验权限
        if (StringUtils.isNotBlank(demotype)) {
            flag = EcodeUtil.checkPerMission(user, demotype);
        }

        String formEc = request.getParameter("formEc");

        // The right check applies only when formEc is absent. The user then needs either checkUser
        // or checkMdRight, or the call returns {"hasRight":false} without contacting the cloud. A
        // request that carries formEc skips this check entirely.
        if (StringUtils.isBlank(formEc)) {
            if (!EcodeUtil.checkUser(user) && !EcodeUtil.checkMdRight(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
        }

        String pageNum = request.getParameter("pageNum");
        String pageSize = request.getParameter("pageSize");
        String keyword = request.getParameter("keyword");
        String title = request.getParameter("title");
        String labelIds = request.getParameter("labelIds");
        String platform = request.getParameter("platform");
        String hasForm = request.getParameter("hasForm");
        // The filter value "all" is sent as an empty string. rsaEncrypt returns blank values
        // unchanged, so the cloud receives "" for platform rather than an encrypted value.
        platform = "all".equals(platform) ? "" : platform;
        // 行业，功能
        String industry = request.getParameter("industry");
        String funtions = request.getParameter("funtions");
        String orderType = request.getParameter("orderType");

        String starStatus = request.getParameter("starStatus");
        String caseType = request.getParameter("caseType");
        String cs_token = request.getParameter("cs_token");
        String listType = request.getParameter("listType");
        String own = request.getParameter("own");

        // 加密，后期传参使用
        EcodeKeyDao keyDao = new EcodeKeyDao();
        // The same public key and Base64 helper serve the credential encryption below and the
        // rsaEncrypt loop over the remaining parameters.
        String publicKey = keyDao.getKey();
        Base64 base64 = new Base64();

        // 加密cs_token
        if ("mine".equals(listType)) {
            // Only the "mine" list needs credentials. A cs_token takes precedence. Without one,
            // account and password must both be present or TOKEN_INVALID is thrown. Each
            // credential is Base64-encoded, encrypted with the public key and Base64-encoded
            // again. Any failure there surfaces as ENCRYPT_ERROR, and the original cause is
            // dropped.
            String account = null;
            String password = null;
            if (StringUtils.isBlank(cs_token)) {
                account = request.getParameter("account");
                password = request.getParameter("password");
                if (StringUtils.isBlank(account) || StringUtils.isBlank(password)) {
                    throw new EcodeException(ExceptionEnum.TOKEN_INVALID);
                }

                byte[] accountByte;
                byte[] passwordByte;
                try {
                    accountByte = RSA.encryptByPublicKey(base64.encode(account.getBytes()), publicKey);
                    passwordByte = RSA.encryptByPublicKey(base64.encode(password.getBytes()), publicKey);
                    account = base64.encodeAsString(accountByte);
                    password = base64.encodeAsString(passwordByte);

                    params.put("account", account);
                    params.put("password", password);
                } catch (Exception e) {
                    throw new EcodeException(ExceptionEnum.ENCRYPT_ERROR);
                }
            } else {
                try {
                    byte[] tokenByte = RSA.encryptByPublicKey(base64.encode(cs_token.getBytes()), publicKey);
                    cs_token = base64.encodeAsString(tokenByte);
                    params.put("cs_token", cs_token);
                } catch (Exception e) {
                    throw new EcodeException(ExceptionEnum.ENCRYPT_ERROR);
                }
            }
        } else {
            // Any other list type defaults to "y" when blank, so a request without listType asks
            // for list type "y".
            listType = (StringUtils.isBlank(listType)) ? "y" : listType;
        }

        params.put("title", title);
        params.put("pageNum", pageNum);
        params.put("pageSize", pageSize);
        params.put("keyword", keyword);
        params.put("labelIds", labelIds);
        params.put("starStatus", starStatus);
        params.put("platform", platform);
        params.put("demotype", demotype);
        params.put("listType", listType);
        // The customer id from the license is added only when present. Without it the request goes
        // out with no customerId field.
        String cid = LicenseUtil.getCid();
        if (StringUtils.isNotBlank(cid)) {
            params.put("customerId", cid);
        }
        String curLicenseCode = LicenseUtil.getLicenseCode();
        if (StringUtils.isNotBlank(cid)) {
            params.put("licenseCode", curLicenseCode);
        }
        if (StringUtils.isNotBlank(caseType)) {
            params.put("caseType", caseType);
        }
        if (StringUtils.isNotBlank(industry)) {
            params.put("industry", industry);
        }
        if (StringUtils.isNotBlank(funtions)) {
            params.put("funtions", funtions);
        }
        if (StringUtils.isNotBlank(orderType)) {
            params.put("orderType", orderType);
        }
        if (StringUtils.isNotBlank(own)) {
            params.put("own", own);
        }
        if (StringUtils.isNotBlank(hasForm)) {
            params.put("hasForm", hasForm);
        }

        // Every value except account, password and cs_token is replaced by its rsaEncrypt form,
        // because those three were already encrypted above. Writing back values of keys already in
        // the HashMap is not a structural change, so the iteration does not fail. The cast holds
        // because every value put into params is a String or null. Null or blank values come back
        // from rsaEncrypt unchanged.
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = (String) entry.getValue();
            if (!"account".equals(key) && !"password".equals(key) && !"cs_token".equals(key)) {
                value = rsaEncrypt(value, base64, publicKey);
                params.put(key, value);
            }
        }

        // Added after the loop so it stays in plain text. Putting a new key into the map while
        // iterating it would throw ConcurrentModificationException.
        params.put("encrypt", "0");
        String api = "/v5/ecode/accessList";
        String url = EcodeUtil.cloudStoreUrl() + api;
        com.pritavel.dev.api.util.HttpManager httpManager = new com.pritavel.dev.api.util.HttpManager();

        // The whole map is serialized with fastjson and posted as the request body. Encrypted
        // values travel as Base64 text inside that JSON.
        String datas = httpManager.postJsonDataSSL(url, JSON.toJSONString(params));

        // A non-blank reply is handed to EcodeUtil.parseParams and returned as that method
        // produces it. Only an empty reply builds the local empty-list result below.
        if (StringUtils.isNotBlank(datas)) {
            return EcodeUtil.parseParams(datas);
        } else {
            result.put("status", true);
            result.put("api_status", true);
            result.put("demoList", new ArrayList(0));
            result.put("count", 0);

            return JSON.toJSONString(result);
        }
    }

    /**
     * Calls the same accessList endpoint as list, but with no right or permission check and no
     * license or customer fields. The filter fields are sent as plain text. Only cs_token is
     * encrypted, and no encrypt marker is added. A blank reply yields an empty list with count 0.
     */
    public String shareList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map<String, Object> result = new HashMap<String, Object>(5);
        Map<String, Object> params = new HashMap<String, Object>(6);
        HrmUserVarify.getUser(request, response);
        String pageNum = request.getParameter("pageNum");
        String pageSize = request.getParameter("pageSize");
        String keyword = request.getParameter("keyword");
        String demotype = request.getParameter("demotype");
        String labelIds = request.getParameter("labelIds");
        String platform = request.getParameter("platform");
        platform = "all".equals(platform) ? "" : platform;
        String starStatus = request.getParameter("starStatus");
        String cs_token = request.getParameter("cs_token");
        String listType = request.getParameter("listType");
        // 加密cs_token
        if ("mine".equals(listType)) {
            // For the "mine" list a cs_token is mandatory here. Unlike list, there is no account
            // and password fallback.
            if (StringUtils.isBlank(cs_token)) {
                throw new EcodeException(ExceptionEnum.TOKEN_INVALID);
            }
            try {
                EcodeKeyDao keyDao = new EcodeKeyDao();
                String publicKey = keyDao.getKey();
                Base64 base64 = new Base64();
                byte[] tokenByte = RSA.encryptByPublicKey(base64.encode(cs_token.getBytes()), publicKey);
                cs_token = base64.encodeAsString(tokenByte);
                params.put("cs_token", cs_token);
            } catch (Exception e) {
                throw new EcodeException(ExceptionEnum.ENCRYPT_ERROR);
            }
        } else {
            listType = (StringUtils.isBlank(listType)) ? "y" : listType;
        }

        // These values go out exactly as received, including nulls for absent parameters. fastjson
        // leaves null map values out of the JSON body by default.
        params.put("pageNum", pageNum);
        params.put("pageSize", pageSize);
        params.put("keyword", keyword);
        params.put("labelIds", labelIds);
        params.put("starStatus", starStatus);
        params.put("platform", platform);
        params.put("demotype", demotype);
        params.put("listType", listType);

        String api = "/v5/ecode/accessList";
        String url = EcodeUtil.cloudStoreUrl() + api;
        com.pritavel.dev.api.util.HttpManager httpManager = new com.pritavel.dev.api.util.HttpManager();

        String datas = httpManager.postJsonDataSSL(url, JSON.toJSONString(params));

        if (StringUtils.isNotBlank(datas)) {
            return EcodeUtil.parseParams(datas);
        } else {
            result.put("status", true);
            result.put("api_status", true);
            result.put("demoList", new ArrayList(0));
            result.put("count", 0);

            return JSON.toJSONString(result);
        }
    }

    /**
     * Submits a local root folder to the cloud store as a shared case. The folder is exported to a
     * code zip, which is copied with its image resources into a per-request folder and zipped
     * again. The readme, the log and every md file go along as form fields. All fields except the
     * credentials are RSA-encrypted, and the package is uploaded as multipart to
     * /v5/ecode/application. On a true status the folder is marked "applying", and any returned
     * newVersion is stored as its case version.
     */
    public String apply(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map<String, Object> result = new HashMap<String, Object>(3);
        Map<String, String> params = new HashMap<String, String>(26);
        result.put("status", true);
        result.put("api_status", true);

        InputStream is = null;
        try {
            String applyProject = request.getParameter("applyProject");
            // Project applications are routed to applyProject before any check here, so that
            // method's own rights check applies to them instead of this one.
            if ("y".equals(applyProject)) {
                return applyProject(request, response);
            }
            User user = HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user) && !EcodeUtil.checkMdRight(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            CodeFolderDao folderDao = new CodeFolderDao();

            String rootPath = EcodeUtil.getRootPath();
            int userId = user.getUID();

            String folderId = request.getParameter("folderId");
            String userName = request.getParameter("userName");
            String phoneNumber = request.getParameter("phoneNumber");
            String company = request.getParameter("company");
            String title = request.getParameter("title");
            String introduction = request.getParameter("introduction");
            String description = request.getParameter("description");
            String labelIds = request.getParameter("labelIds");
            String customLabel = request.getParameter("customLabel");
            String specifyVersion = request.getParameter("specifyVersion");
            // A blank specifyVersion is sent as "small". Any other value goes through unchecked.
            specifyVersion = (StringUtils.isBlank(specifyVersion)) ? "small" : specifyVersion;
            String releaseNotes = request.getParameter("releaseNotes");
            String caseType = request.getParameter("caseType");
            String isShare = request.getParameter("isShare");
            // Same inversion as in applyProject. For example, a request value of "n" is sent as
            // "y", and a value of "y" is sent as "n".
            if (StringUtils.isBlank(isShare)) {
                isShare = "y";
            } else {
                // 取反后传给接口
                isShare = ("y".equals(isShare)) ? "n" : "y";
            }

            // 是否使用之前的 appId
            String keepAppId = request.getParameter("keepAppId");
            // keepAppIdFlag is passed on to CompatibleService.exportZip. The match ignores case,
            // so "Y" counts as well.
            boolean keepAppIdFlag = "y".equalsIgnoreCase(keepAppId);

            // 标题、描述、更新说明不能为空
            if (StringUtils.isBlank(title) || StringUtils.isBlank(description) || StringUtils.isBlank(releaseNotes)) {
                throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
            }

            // token
            String cs_token = request.getParameter("cs_token");
            // 加密，后期传参使用
            EcodeKeyDao keyDao = new EcodeKeyDao();
            // The public key and Base64 helper are reused by the rsaEncrypt loop at the end of
            // this method.
            String publicKey = keyDao.getKey();
            Base64 base64 = new Base64();
            String account = null;
            String password = null;
            // Credentials work as in list. A cs_token wins. Otherwise both account and password
            // are required, and each is Base64-encoded, RSA-encrypted and Base64-encoded again.
            // Any encryption failure becomes ENCRYPT_ERROR.
            if (StringUtils.isBlank(cs_token)) {
                account = request.getParameter("account");
                password = request.getParameter("password");
                if (StringUtils.isBlank(account) || StringUtils.isBlank(password)) {
                    throw new EcodeException(ExceptionEnum.TOKEN_INVALID);
                }

                byte[] accountByte;
                byte[] passwordByte;
                try {
                    accountByte = RSA.encryptByPublicKey(base64.encode(account.getBytes()), publicKey);
                    passwordByte = RSA.encryptByPublicKey(base64.encode(password.getBytes()), publicKey);
                    account = base64.encodeAsString(accountByte);
                    password = base64.encodeAsString(passwordByte);

                    params.put("account", account);
                    params.put("password", password);
                } catch (Exception e) {
                    throw new EcodeException(ExceptionEnum.ENCRYPT_ERROR);
                }
            } else {
                try {
                    byte[] tokenByte = RSA.encryptByPublicKey(base64.encode(cs_token.getBytes()), publicKey);
                    cs_token = base64.encodeAsString(tokenByte);
                    params.put("cs_token", cs_token);
                } catch (Exception e) {
                    throw new EcodeException(ExceptionEnum.ENCRYPT_ERROR);
                }
            }

            // Optional text fields become "" when blank, because URLEncoder.encode below throws a
            // NullPointerException on null.
            userName = StringUtils.isBlank(userName) ? "" : userName;
            phoneNumber = StringUtils.isBlank(phoneNumber) ? "" : phoneNumber;
            introduction = StringUtils.isBlank(introduction) ? "" : introduction;
            company = StringUtils.isBlank(company) ? "" : company;

            // Text fields are URL-encoded in UTF-8 before the later RSA step, so the cloud
            // receives encrypted percent-encoded text. A title "a b" becomes "a+b" and is then
            // encrypted.
            title = URLEncoder.encode(title, "UTF-8");
            userName = URLEncoder.encode(userName, "UTF-8");
            company = URLEncoder.encode(company, "UTF-8");
            introduction = URLEncoder.encode(introduction, "UTF-8");
            description = URLEncoder.encode(description, "UTF-8");

            // 判断folder 是不是根目录 只能申请根目录
            boolean rootFolder = folderDao.checkRootFolder(folderId);
            if (!rootFolder) {
                throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
            }

            // 生成zip
            CompatibleService compatibleService = new CompatibleService();
            // 导出一个临时的zip
            String urlName = compatibleService.exportZip(folderId, false, false, null, user, keepAppIdFlag);
            // exportZip returns a base name without extension. The matching zip sits directly
            // under the export temp folder, which is where codeZip points below.
            urlName = urlName + ".zip";

            // cate is a fresh uuid folder that becomes the root of the upload archive. The code
            // zip is copied into it, and scanImage drops images into its image subfolder.
            String cate = rootPath + PathConst.EXPORT_TMPFILE + EcodeUtil.uuid();
            String codeZip = rootPath + PathConst.EXPORT_TMPFILE + urlName;
            String toCodeZip = cate + File.separator + urlName;

            File totalZip = new File(cate);
            if (!totalZip.exists()) {
                totalZip.mkdirs();
            }

            // 文件拷贝至临时目录
            FileUtils.copy(new File(codeZip), new File(toCodeZip));

            // Images found by scanImage land here, so in the package they sit beside the code zip.
            String imagePath = cate + File.separator + "image" + File.separator;
            // 读取md内容
            Map<String, String> mdContent = indexMd(folderId);
            // 上线用的readme
            String readme = mdContent.get("indexMd");
            // indexMd never returns a null log entry, so this URL encoding cannot fail on null.
            // The readme entry is null when the folder has no index.md.
            String logMd = mdContent.get("logMd");

            logMd = URLEncoder.encode(logMd, "UTF-8");

            CodeSegmentDao segmentDao = new CodeSegmentDao();
            // Every md file of the folder, index.md included, is sent as a JSON object that maps
            // each URL-encoded name to its URL-encoded content. The map is left out entirely when
            // the folder has no md files.
            List<CodeSegment> mdList = segmentDao.mdListWithContent(folderId);
            Map<String, Object> mdContentList = new HashMap<String, Object>();
            for (CodeSegment code : mdList) {
                String name = code.getName();
                String content = code.getContent();
                String indexMd = "index.md";
                if (indexMd.equals(name)) {
                }
                mdContentList.put(URLEncoder.encode(name, "UTF-8"), URLEncoder.encode(content, "UTF-8"));
            }

            // 检测图片
            boolean containImage = scanImage(folderId, imagePath, readme);
            // extractImage collects the image URLs referenced in the readme. The check below needs
            // either one such URL or a local image file.
            List<String> imageOnlineList = CodeEditUtil.extractImage(readme);
            // 图片 远程和本地的 需要1个
            if (imageOnlineList.size() == 0 && !containImage) {
                throw new EcodeException(ExceptionEnum.IMAGE_NOT_EXISTS);
            }

            // The archive is written next to cate rather than inside it, so zipping the folder
            // never picks up the archive itself.
            String target = cate + ".zip";
            File file = new File(target);
            File[] files = new File[]{new File(cate)};
            ZipUtil.zipFiles(file, "", files);

            // Required fields go in unconditionally. Optional ones are added only when non-blank,
            // so absent values are not sent at all.
            params.put("userID", String.valueOf(userId));
            params.put("title", title);
            params.put("folderId", folderId);
            params.put("userName", userName);
            if (StringUtils.isNotBlank(phoneNumber)) {
                params.put("phoneNumber", phoneNumber);
            }
            if (StringUtils.isNotBlank(caseType)) {
                params.put("caseType", caseType);
            }
            if (StringUtils.isNotBlank(company)) {
                params.put("company", company);
            }
            if (StringUtils.isNotBlank(introduction)) {
                params.put("introduction", introduction);
            }
            params.put("description", description);
            params.put("ecodeVersion", EcodeUtil.ecodeVersion());
            params.put("serverIp", EcodeUtil.serverIp());
            params.put("clientIp", EcodeUtil.clientIp(request));
            // readme and releaseNotes are URL-encoded only here, at the point they are added.
            params.put("readme", URLEncoder.encode(readme, "UTF-8"));
            params.put("releaseNotes", URLEncoder.encode(releaseNotes, "UTF-8"));
            params.put("isShare", isShare);
            if (!mdContentList.isEmpty()) {
                params.put("mdContentList", JSON.toJSONString(mdContentList));
            }
            if (StringUtils.isNotBlank(logMd)) {
                params.put("logMd", logMd);
            }
            // 案例版本
            params.put("specifyVersion", specifyVersion);
            if (StringUtils.isNotBlank(labelIds)) {
                params.put("labelIds", labelIds);
            }
            if (StringUtils.isNotBlank(customLabel)) {
                params.put("customLabel", URLEncoder.encode(customLabel, "UTF-8"));
            }
            // 远程地址
            if (!containImage) {
                // With no local image, the first readme URL is sent as imageOnline. The check
                // above guarantees that the list has at least one entry.
                params.put("imageOnline", imageOnlineList.get(0));
            }

            // license
            params.putAll(EcodeUtil.license());
            // userInfo
            params.putAll(EcodeUtil.userInfo(userId));

            // The license and user fields merged just above are encrypted by this loop too. Only
            // existing keys are written back, so replacing values while iterating the HashMap does
            // not throw.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (!"account".equals(key) && !"password".equals(key) && !"cs_token".equals(key)) {
                    value = rsaEncrypt(value, base64, publicKey);
                    params.put(key, value);
                }
            }

            // The marker is added after the loop, so it goes out unencrypted.
            params.put("encrypt", "0");

            String api = "/v5/ecode/application";
            String url = EcodeUtil.cloudStoreUrl() + api;
            // This is the HttpManager of this class's own package, used for multipart uploads. It
            // is not the api.util HttpManager that list uses for JSON posts.
            HttpManager httpManager = new HttpManager();

            String contentType = "multipart/form-data;charset=utf-8";
            String fileKey = "file";

            Map<String, String> headers = new HashMap<String, String>();
            headers.put("cloudstore", "ecode");
            headers.put("Accept", "application/json");

            is = new FileInputStream(file);

            // The zip goes out as the multipart part "file", with the encrypted params as form
            // fields and the cloudstore header set to "ecode".
            String res = httpManager.uploadFile(url, is, file.getName(), contentType, fileKey, params, headers);

            // The stream is closed as soon as the upload returns. The finally block closes it
            // again, which has no effect on a stream that is already closed.
            is.close();

            if (StringUtils.isNotBlank(res)) {
                try {
                    // 这里状态改为 申请中
                    JSONObject json = JSON.parseObject(res);
                    // 成功之后
                    if (json.getBoolean("status")) {
                        // Only a true status changes local state. The folder becomes "applying",
                        // and a non-blank newVersion from the reply is stored as its case version.
                        // A missing status unboxes null and throws, and the catch below turns that
                        // into the generic ERROR.
                        folderDao.updateCloudSharing(folderId, "applying");
                        String caseVersion = json.getString("newVersion");
                        if (StringUtils.isNotBlank(caseVersion)) {
                            // 升级案例 修改 caseVersion
                            folderDao.updateCaseVersion(folderId, caseVersion);
                        }
                    }
                    // The reply is returned through parseParams whether its status was true or
                    // false.
                    return EcodeUtil.parseParams(res);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reached when the reply is blank or could not be parsed.
            throw new EcodeException(ExceptionEnum.ERROR);
        } catch (Exception e) {
            // Exceptions propagate unchanged. The finally block only closes the upload stream.
            throw e;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 应用分享（项目分享）
     *
     */
    public String applyProject(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Submits a whole project for sharing. CompatibleService.applyProject exports all apps of
        // the project type together. The readme, log and images come from a document folder named
        // after the project title. When that folder does not exist yet, it is created with an
        // empty index document, and the call returns asking the user to fill it in. Nothing is
        // uploaded in that case.
        Map<String, Object> result =new HashMap<String, Object>(3);
        Map<String, String> params = new HashMap<String, String>(26);//申请相关参数
        // Success needs both flags true. api_status is false when the document folder had to be
        // created first, and hasRight false means the user check failed.
        result.put("status",true);//status和api_status结合可以判断是否申请成功
        result.put("api_status",true);
        InputStream is = null;
        try {
            User user = HrmUserVarify.getUser(request, response);//用户相关信息
            //是否有请求权限
            if(!EcodeUtil.checkUser(user)){
                result.put("hasRight",false);
                return JSON.toJSONString(result);
            }
            // One CodeSegmentDao serves three jobs: the md list of the project's apps, the md
            // files of the document folder, and the route of a newly created index file.
            CodeSegmentDao segmentDao=new CodeSegmentDao();
            String rootPath = EcodeUtil.getRootPath();
            int userId = user.getUID();
            // Every submission from this method is sent with businessType "project" and the type
            // id as businessId.
            String businessType = "project";
            String typeId = request.getParameter("typeId");//项目id
            String title=request.getParameter("title");
            String introduction=request.getParameter("introduction");
            String description=request.getParameter("description");//项目描述
            String labelIds = request.getParameter("labelIds");
            String customLabel = request.getParameter("customLabel");
            String specifyVersion = request.getParameter("specifyVersion");//申请版本，不指定默认值为小版本
            specifyVersion = StringUtils.isBlank(specifyVersion) ? "small" : specifyVersion;
            String releaseNotes = request.getParameter("releaseNotes");
            String isShare = request.getParameter("isShare");
            // The flag is inverted. A blank value sends "y", a request value of "y" sends "n", and
            // any other value sends "y".
            if (StringUtils.isBlank(isShare)){
                isShare = "y";
            }else {
                isShare = "y".equals(isShare)?"n":"y";
            }
            String cs_token = request.getParameter("cs_token");
            if (StringUtils.isBlank(title) || StringUtils.isBlank(description) || StringUtils.isBlank(releaseNotes)) {
                throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
            }
            // Unlike apply, a cs_token is mandatory here. There is no account and password
            // fallback.
            if(StringUtils.isBlank(cs_token)){
                throw new EcodeException(ExceptionEnum.TOKEN_INVALID);
            }
            EcodeKeyDao keyDao = new EcodeKeyDao();
            String publicKey = keyDao.getKey();

            Base64 base64 = new Base64();
            try{
                // The token is Base64-encoded, encrypted with the stored public key, then
                // Base64-encoded again. Any failure in these steps is reported only as
                // ENCRYPT_ERROR.
                byte[] tokenByte = RSA.encryptByPublicKey(base64.encode(cs_token.getBytes()), publicKey);
                cs_token = base64.encodeAsString(tokenByte);
                params.put("cs_token", cs_token);
            }catch(Exception e){
                throw new EcodeException(ExceptionEnum.ENCRYPT_ERROR);
            }

            // typeName keeps the raw title because the document folder is looked up and created by
            // the unencoded name. title is URL-encoded on the next lines.
            String typeName = title;
            introduction=StringUtils.isBlank(introduction)?"":introduction;
            title = URLEncoder.encode(title, "UTF-8");
            introduction = URLEncoder.encode(introduction, "UTF-8");
            description=URLEncoder.encode(description, "UTF-8");
            // Every app id under the project type is collected once. The list is used both for the
            // export and for the md listing.
            List<String> appIdList = new FolderTypeDao().projectIds(typeId);//获取该项目下所有appId
            CompatibleService compatibleService = new CompatibleService();
            // The returned map supplies two values. "ecodeJson" is sent as a form field, and
            // "root" is the base name of the exported zip under the export temp folder.
            Map<String, Object> applyMap = compatibleService.applyProject(user, typeId, appIdList, null);
            String ecodeJson = (String) applyMap.get("ecodeJson");//ecode详情信息
            String urlName = (String) applyMap.get("root");//上传相关参数file的name值
            urlName = urlName + ".zip";
            // Each request works in its own uuid-named directory under the export temp path. The
            // exported code zip, named after the "root" value plus ".zip", is copied into that
            // directory.
            String cate = rootPath + PathConst.EXPORT_TMPFILE + EcodeUtil.uuid();//解决方案文件根目录
            String codeZip = rootPath + PathConst.EXPORT_TMPFILE + urlName;//解决方案压缩包
            String toCodeZip = cate + File.separator + urlName;
            File totalZip = new File(cate);
            if (!totalZip.exists()) {
                totalZip.mkdirs();
            }
            FileUtils.copy(new File(codeZip), new File(toCodeZip));
            String imagePath = cate+ File.separator + "image" + File.separator;

            // The md records of all project apps are serialized to JSON and URL-encoded as mdJson.
            // This is separate from the document folder's readme and log read below.
            List<CodeSegment> mdList = segmentDao.mdList(appIdList);//该节点下所有md文件
            String mdJson = JSON.toJSONString(mdList);
            params.put("mdJson", URLEncoder.encode(mdJson, EncodeUtil.CODE_UTF8));
            params.put("ecodeJson", URLEncoder.encode(ecodeJson,EncodeUtil.CODE_UTF8));//ecode详情信息

            // 获取文档标题
            String readme = "";
            CodeFolderDao folderDao = new CodeFolderDao();
            // The document folder is looked up by project type and the unencoded title. A null
            // result leads to the create-and-return branch.
            Folder folder = folderDao.docFolder(typeId, typeName);
            //如果有"项目名称"+"文档"的名称的文件夹
            if(folder!=null){
                String folderId = folder.getId();
                // As in apply, logMd is never null here, while the readme may be.
                Map<String, String> mdContent= indexMd(folderId);//文档相关信息
                readme = mdContent.get("indexMd"); //readme内容
                String logMd = mdContent.get("logMd");
                logMd = URLEncoder.encode(logMd, "UTF-8");
                List<CodeSegment> mdLists = segmentDao.mdListWithContent(folderId);
                Map<String, Object> mdContentList = new HashMap<>();
                for (CodeSegment code : mdLists) {
                    String name = code.getName();
                    String content = code.getContent();
                    String indexMd = "index.md";
                    if (indexMd.equals(name)) {
                    }
                    mdContentList.put(URLEncoder.encode(name, "UTF-8"), URLEncoder.encode(content, "UTF-8"));
                }

                // At least one image is required, either found by scanImage for the folder or
                // referenced by URL in the readme. Otherwise the request fails here, before the
                // zip is built or anything is uploaded.
                boolean containImage = scanImage(folderId,imagePath,readme);
                List<String> imageOnlineList = CodeEditUtil.extractImage(readme);//通过url解析图片url集合
                if (imageOnlineList.size() == 0 && !containImage) {
                    throw new EcodeException(ExceptionEnum.IMAGE_NOT_EXISTS);
                }

                // The upload archive is the whole per-request directory, with the code zip and the
                // image folder, written next to it as "<dir>.zip".
                String target = cate+".zip";
                File file = new File(target);
                File[] files = {new File(cate)};
                ZipUtil.zipFiles(file, "", files);

                // Project fields use businessId and businessType in place of apply's folderId.
                // mdJson and ecodeJson were put into params earlier.
                params.put("userID", String.valueOf(userId));
                params.put("title", title);
                params.put("businessId", typeId);
                params.put("businessType", businessType);
                params.put("description", description);
                params.put("ecodeVersion",EcodeUtil.ecodeVersion());//ecode版本号
                params.put("serverIp", EcodeUtil.serverIp());//服务器ip
                params.put("clientIp", EcodeUtil.clientIp(request));//客户端ip
                params.put("releaseNotes",URLEncoder.encode(releaseNotes, "UTF-8"));
                params.put("isShare", isShare);
                params.put("specifyVersion", specifyVersion);
                params.put("readme", URLEncoder.encode(readme,"UTF-8"));//readme内容
                if (StringUtils.isNotBlank(labelIds)){
                    params.put("labelIds", labelIds);//申请人输入标签id集合
                }
                if (StringUtils.isNotBlank(introduction)){
                    params.put("introduction",introduction);//方案简述
                }
                if (StringUtils.isNotBlank(customLabel)){
                    params.put("customLabel",URLEncoder.encode(customLabel, "UTF-8"));//申请人输入的自定义标签
                }
                // License and user fields are merged before the encryption loop so they are
                // encrypted too, and they replace any earlier entry with the same key.
                params.putAll(EcodeUtil.license());
                params.putAll(EcodeUtil.userInfo(userId));


                // Replacing values of keys already in the map does not change the HashMap's
                // structure, so this loop can write back while iterating without a
                // ConcurrentModificationException. Every field is RSA-encrypted except account,
                // password and cs_token; cs_token was already encrypted above.
                for(Map.Entry<String,String> entry:params.entrySet()){
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if(!"account".equals(key) && !"password".equals(key) && !"cs_token".equals(key)) {
                        value=rsaEncrypt(value, base64, publicKey);
                        params.put(key, value);
                    }
                }
                // This is added after the encryption loop, so it is the one extra field sent as
                // plain text.
                params.put("encrypt","0");

                String api = "/v5/ecode/applyProject";
                String url =EcodeUtil.cloudStoreUrl()+api;//提交申请

                HttpManager httpManager = new HttpManager();
                String contentType = "multipart/form-data;charset=utf-8";
                String fileKey="file";
                Map<String,String> headers=new HashMap<String, String>();
                headers.put("cloudstore","ecode");
                headers.put("Accept","application/json");

                is = new FileInputStream(file);
                // The same multipart upload as apply, sent to /v5/ecode/applyProject with the
                // cloudstore header.
                String res = httpManager.uploadFile(url,is,file.getName(),contentType,fileKey,params,headers);//申请结果
                is.close();
                //申请结果返回值不为空
                if (StringUtils.isNotBlank(res)) {
                    try {
                        JSONObject json=JSON.parseObject(res);
                        // getBoolean returns a Boolean, so a missing "status" fails on unboxing.
                        // That exception is caught below, and the call ends with the generic ERROR
                        // like an empty response.
                        boolean status = json.getBoolean("status");
                        if(status){
                            // Only a successful response marks the project as "applying". The case
                            // version is stored only when the response carries one.
                            new FolderTypeDao().updateCloudSharing(typeId,"applying");//修改为申请分享中
                            String caseVersion = json.getString("newVersion");
                            if (StringUtils.isNotBlank(caseVersion)){
                                new FolderTypeDao().updateCaseVersion(typeId,caseVersion);
                            }
                        }
                        return EcodeUtil.parseParams(res);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                //申请结果为空或解析失败
                throw new EcodeException(ExceptionEnum.ERROR);
            }else{
                //文档标题
                //00-项目名称+文档
                Map<String, Object> param=new HashMap<String, Object>(5);
                // The document folder is created at the top of the project type with no parent. It
                // is named after the raw title plus a fixed suffix, which is the folder the lookup
                // above searches for.
                param.put("name",typeName+"文档");
                param.put("parentId","");
                param.put("typeId", typeId);
                param.put("userId", user.getUID());
                param.put("clientIp", EcodeUtil.clientIp(request));
                CodeEditDao codeEditDao = new CodeEditDao();
                String folderId = codeEditDao.addFolder(param);//项目下创建00-项目名称+文档

                Map<String, Object> mdparams=new HashMap<>();
                mdparams.put("folderId",folderId);
                mdparams.put("userId",user.getUID());
                mdparams.put("type","md");
                // A single md file named "index" is created in the new folder. Its content and
                // compiled content are passed as null.
                mdparams.put("name","index");
                mdparams.put("content",null);
                mdparams.put("compiledContent",null);
                mdparams.put("clientIp",EcodeUtil.clientIp(request));
                String id=codeEditDao.addFile(mdparams);//在文档文件夹下创建index文档

                // fileRoute gives the stored path of the new index file, which the message then
                // shows to the user.
                String route = segmentDao.fileRoute(id);
                // The stored route uses "/" separators, which are shown to the user as ">".
                route = route.replaceAll("/", ">");
                result.put("msg","请在路径："+route+" 中将内容补充完整！");

                result.put("api_status",false);
                //文档文件夹不存在，已创建，需补充内容
                return JSON.toJSONString(result);
            }
        } catch (Exception e) {
            //申请结果异常处理
            throw e;
        } finally {
            try {
                if ( null != is ) {
                    is.close();
                }
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

    }
    /**
     * 申请应用授权
     *
     */
    public String applyForApp(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Asks the cloud store for authorization to use an app, either temporary or permanent.
        // Only cs_token is encrypted. The other fields, including the license data, go as a plain
        // form post to /v5/apply/applyForApp. On a true status an AuthLog with status "applying"
        // is written locally from the reply fields, and this method returns its own flags.
        // Otherwise the reply is passed through parseParams.
        Map<String, Object> result =new HashMap<String, Object>(3);
        Map<String, String> params = new HashMap<String, String>(26);//申请相关参数
        result.put("status", true);//status和api_status结合可以判断是否申请成功
        result.put("api_status",true);

        try {
            User user = HrmUserVarify.getUser(request, response);//用户相关信息
            //是否有请求权限
            if(!EcodeUtil.checkUser(user)){
                result.put("hasRight",false);
                return JSON.toJSONString(result);
            }
            user.getUID();
            String appId = request.getParameter("appId");
            String applyType = request.getParameter("applyType");
            String cs_token = request.getParameter("cs_token");
            if (StringUtils.isBlank(appId) || StringUtils.isBlank(cs_token)){
                throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
            }
            // applyType must be exactly "temporary" or "permanent". A blank value is rejected here
            // as well.
            if (!"temporary".equals(applyType) && !"permanent".equals(applyType)){
                throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
            }
            // A customer id from the license is required. It is sent as customerId and recorded in
            // the auth log.
            String cid = LicenseUtil.getCid();//客户id
            if (StringUtils.isBlank(cid)){
                throw new EcodeException(ExceptionEnum.INVALID_CUSTOMER_ID);
            }

            EcodeKeyDao keyDao = new EcodeKeyDao();
            String publicKey = keyDao.getKey();

            Base64 base64 = new Base64();
            try{
                byte[] tokenByte = RSA.encryptByPublicKey(base64.encode(cs_token.getBytes()), publicKey);
                cs_token = base64.encodeAsString(tokenByte);
                params.put("cs_token", cs_token);
            }catch(Exception e){
                throw new EcodeException(ExceptionEnum.ENCRYPT_ERROR);
            }

            // customerId is the cid checked above, so it is never blank in this request.
            params.put("appId",appId);
            params.put("customerId", cid);
            params.put("applyType", applyType);
            params.put("ecodeVersion",EcodeUtil.ecodeVersion());
            params.put("serverIp",EcodeUtil.serverIp());
            params.put("clientIp", EcodeUtil.clientIp(request));
            // The license fields are merged as plain text. companyName and license are later read
            // back out of them for the auth log.
            params.putAll(EcodeUtil.license());
            String cName = null;
            // The company name comes URL-encoded from the license fields. If decoding fails,
            // including when the field is absent, the error is printed and the log gets a null
            // customer name.
            try {
                cName = URLDecoder.decode(params.get("companyName"), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            String license = params.get("license");

            String api = "/v5/apply/applyForApp";
            String url =EcodeUtil.cloudStoreUrl()+api;//提交申请
            Map<String, String> headers = new HashMap<>();
            // Here the encrypted token is sent both as a header and as a form field. Unlike
            // applyProject, the other fields are not encrypted.
            headers.put("cs_token",cs_token);
            headers.put("Accept", "application/json");
            // The static post sends params as a form with the cs_token and Accept headers. No
            // cloudstore header is set in this method.
            String res = HttpManager.post(url, headers, params);//申请结果
            // An empty response, or one that cannot be parsed or logged, ends in the generic
            // ERROR.
            if (StringUtils.isNotBlank(res)) {
                try {
                    JSONObject json=JSON.parseObject(res);
                    // A reply without status unboxes null and throws. The catch prints the error
                    // and the call ends with ERROR.
                    boolean status = json.getBoolean("status");
                    // On success an "applying" auth log is stored locally and this method's own
                    // result is returned, not the server response. On a false status the server
                    // response is passed through parseParams.
                    if(status){
                        // Most log fields come from the reply. appId, customerId, customerName,
                        // applyType and license come from this request and the local license.
                        String requestId = json.getString("requestId");
                        String demoId = json.getString("demoId");
                        String orderNumber = json.getString("authOrderNumber");
                        String appName = json.getString("authAppName");
                        String applicantId = json.getString("applicantId");
                        String cloudAccount = json.getString("cloudAccount");
                        String applicantName = json.getString("applicantName");
                        String applicantDepart = json.getString("applicantDepart");
                        String applicantSub = json.getString("applicantSub");

                        AuthDao authDao = new AuthDao();
                        AuthLog log = new AuthLog();
                        log.setOrderNumber(orderNumber);
                        log.setDemoId(Util.getIntValue(demoId));
                        log.setAppId(appId);
                        log.setAppName(appName);
                        log.setCustomerId(cid);
                        log.setCustomerName(cName);
                        log.setApplicantId(applicantId);
                        log.setCloudAccount(cloudAccount);
                        log.setApplicantName(applicantName);
                        log.setApplicantDepart(applicantDepart);
                        log.setApplicantSub(applicantSub);
                        log.setApplyType(applyType);
                        log.setLicense(license);
                        log.setApplyStatus("applying");
                        log.setRequestId(requestId);
                        log.setOperateType("applyAuth");
                        // The log row is written only after the cloud has accepted the request, so
                        // a refused application leaves no local record.
                        authDao.insertAuthLog(log);

                        return JSON.toJSONString(result);
                    }
                    return EcodeUtil.parseParams(res);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //申请结果为空或解析失败
            throw new EcodeException(ExceptionEnum.ERROR);
        } catch (Exception e) {
            //申请结果异常处理
             throw e;
        }

    }

    /**
     * Fetches the customer's application list from the cloud store. Paging values are forwarded
     * unchecked, and an empty response yields an empty list.
     */
    public String applyList(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map<String, Object> result =new HashMap<String, Object>(5);
        User user = HrmUserVarify.getUser(request, response);
        // Without the ecode user right, the call returns {"hasRight":false} before reading any
        // parameter.
        if(!EcodeUtil.checkUser(user)){
            result.put("hasRight",false);
            return JSON.toJSONString(result);
        }
        String pageNum = request.getParameter("pageNum");
        String pageSize = request.getParameter("pageSize");
        String keyword = request.getParameter("keyword");
        String demoType = request.getParameter("demoType");
        String cs_token = request.getParameter("cs_token");
        // A missing token is reported as INVALID_ACCOUNT_OR_PASSWORD here, not TOKEN_INVALID as in
        // applyProject.
        if (StringUtils.isBlank(cs_token)){
            throw new EcodeException(ExceptionEnum.INVALID_ACCOUNT_OR_PASSWORD);
        }

        EcodeKeyDao keyDao = new EcodeKeyDao();
        String publicKey = keyDao.getKey();

        Base64 base64 = new Base64();
        try{
            byte[] tokenByte = RSA.encryptByPublicKey(base64.encode(cs_token.getBytes()), publicKey);
            cs_token = base64.encodeAsString(tokenByte);
        }catch(Exception e){
            throw new EcodeException(ExceptionEnum.ENCRYPT_ERROR);
        }

        // The customer id is checked after the token has been encrypted, so a missing token is
        // reported before a missing customer id.
        String cid = LicenseUtil.getCid();
        if (StringUtils.isBlank(cid)){
            throw new EcodeException(ExceptionEnum.INVALID_CUSTOMER_ID);
        }

        Map<String, String> headers = new HashMap<>();
        // This call sets the cloudstore header, unlike applyForApp.
        headers.put("cs_token",cs_token);
        headers.put("cloudstore","ecode");
        headers.put("Accept","application/json");

        Map<String,String> params = new HashMap<>(6);
        params.put("pageNum",pageNum);
        params.put("pageSize",pageSize);
        // Only a non-blank keyword is URL-encoded. A blank or null keyword is still put into the
        // params unchanged.
        if (StringUtils.isNotBlank(keyword)){
            keyword = URLEncoder.encode(keyword, "UTF-8");
        }
        params.put("keyword",keyword);
        params.put("cid",cid);
        // The license code is sent as plain text, like every field here except the token.
        params.put("license", LicenseUtil.getLicenseCode());
        // The encrypted token goes out both as a header and as a form field.
        params.put("cs_token",cs_token);
        if (StringUtils.isNotBlank(demoType)){
            params.put("demoType",demoType);
        }

        String api = "/v5/apply/list";
        String url =EcodeUtil.cloudStoreUrl()+api;

        // The form post goes through the static HttpManager.post of this package. A non-blank
        // reply is returned through parseParams.
        String datas = HttpManager.post(url, headers, params);
        if (StringUtils.isNotBlank(datas)) {
            return EcodeUtil.parseParams(datas);
        }
        // An empty response is treated as no applications: both flags true, an empty list and
        // count 0.
        result.put("status",true);
        result.put("api_status",true);
        result.put("applyList",new ArrayList<>(0));
        result.put("count",0);
        return JSON.toJSONString(result);

    }

    /**
     * Older clone flow. It needs both id and folderId, sends its parameters to /v5/ecode/import
     * unencrypted except for the credentials, and records no authorization.
     */
    @Deprecated
    public String cloneApp(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map<String, Object> result = new HashMap<>(5);
        Map<String, String> params = new HashMap<>(15);
        //校验开通界面请求是否可用
        result.put("status", true);
        result.put("api_status", true);

        InputStream is = null;
        try {
            //校验用户信息
            User user = HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            // The plugin manager imports the downloaded package once its signature has been
            // verified.
            PluginManager pluginManager = new PluginManager();

            HttpManager httpManager = new HttpManager();
            CodeFolderDao folderDao = new CodeFolderDao();
            String rootPath = EcodeUtil.getRootPath();
            int userId = user.getUID();
            String id = request.getParameter("id");
            String folderId = request.getParameter("folderId");

            String autoRelease = request.getParameter("autoRelease");
            // Only an exact "y" turns on auto release for the imported app.
            boolean autoReleaseFlag = "y".equals(autoRelease);

            String typeId = request.getParameter("typeId");
            String importType = request.getParameter("importType");
            // A blank importType is sent as "all".
            importType = StringUtils.isBlank(importType) ? "all" : importType;

            String clone = request.getParameter("clone");
            // Fixed to true, so the credential block below always runs in this method.
            boolean cloneFlag = true;
            boolean mineFlag = "mine".equals(importType);
            // A missing id or folderId is reported in the reply with code and msg rather than
            // thrown.
            if (StringUtils.isBlank(id) || StringUtils.isBlank(folderId)) {
                result.put("code", ExceptionEnum.INVALID_PARAMS.getCode());
                result.put("msg", ExceptionEnum.INVALID_PARAMS.getMessage());
                return JSON.toJSONString(result);
            }

            if (mineFlag || cloneFlag) {
                //获取登录信息
                String cs_token = request.getParameter("cs_token");
                String account = null;
                String password = null;

                //获取RSA公钥匙对数据进行加密
                EcodeKeyDao keyDao = new EcodeKeyDao();
                String publicKey = keyDao.getKey();
                Base64 base64 = new Base64();
                if (StringUtils.isBlank(cs_token)) {
                    account = request.getParameter("account");
                    password = request.getParameter("password");
                    if (StringUtils.isBlank(account) || StringUtils.isBlank(password)) {
                        throw new EcodeException(ExceptionEnum.TOKEN_INVALID);
                    }
                    try {
                        byte[] accountByte = RSA.encryptByPublicKey(base64.encode(account.getBytes()), publicKey);
                        byte[] passwordByte = RSA.encryptByPublicKey(base64.encode(password.getBytes()), publicKey);
                        account = base64.encodeAsString(accountByte);
                        password = base64.encodeAsString(passwordByte);
                        params.put("account", account);
                        params.put("password", password);
                    } catch (Exception e) {
                        throw new EcodeException(ExceptionEnum.ENCRYPT_ERROR);
                    }
                } else {
                    try {
                        byte[] tokenByte = RSA.encryptByPublicKey(base64.encode(cs_token.getBytes()), publicKey);
                        cs_token = base64.encodeAsString(tokenByte);
                        params.put("cs_token", cs_token);
                    } catch (Exception e) {
                        throw new EcodeException(ExceptionEnum.ENCRYPT_ERROR);
                    }
                }
            }
            params.put("id", id);
            params.put("importType", importType);
            // clone is forwarded exactly as the request gave it.
            params.put("clone", clone);
            params.put("ecodeVersion", EcodeUtil.ecodeVersion());
            params.put("serverIp", EcodeUtil.serverIp());
            params.put("clientIp", EcodeUtil.clientIp(request));
            params.putAll(EcodeUtil.license());
            params.putAll(EcodeUtil.userInfo(userId));
            //同步cloudstore
            String api = "/v5/ecode/import";
            String url = EcodeUtil.cloudStoreUrl() + api;

            Map<String, String> headers = new HashMap<>();
            headers.put("cloudstore", "ecode");
            headers.put("Accept", "application/json");
            // A null DownLoadInfo is reported as DEMO_DOWNLOAD_FAIL. Otherwise its result text
            // holds the cloud's JSON reply.
            DownLoadInfo loadInfo = httpManager.downloadFile(url, params, headers);

            if (loadInfo == null) {
                throw new EcodeException(ExceptionEnum.DEMO_DOWNLOAD_FAIL);
            }
            String datas = loadInfo.getResult();
            if (StringUtils.isNotBlank(datas)) {
                try {
                    JSONObject jo = JSON.parseObject(datas);
                    // A false status returns the cloud reply through parseParams, and nothing is
                    // written or imported.
                    boolean tag = jo.getBoolean("status");
                    if (!tag) {
                        return EcodeUtil.parseParams(datas);
                    }
                    String sign = jo.getString("sign");
                    String fileName = jo.getString("fileName");
                    String fileData = jo.getString("datas");
                    String demo = jo.getString("demo");
                    String labelList = jo.getString("labelList");
                    // 是否门户主题
                    boolean isPortalTheme = false;
                    String portalTheme = "门户主题";
                    // 展示是否门户主题
                    try {
                        // A missing labelList, or a label without typeName, throws inside this
                        // try. The error is only printed and the clone continues.
                        JSONArray array = JSONArray.parseArray(labelList);
                        for (int i = 0; i < array.size(); i++) {
                            JSONObject js = array.getJSONObject(i);
                            String typeName = js.getString("typeName");
                            if (typeName.contains(portalTheme)) {
                                isPortalTheme = true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The demo's version is kept so the imported folder can be stamped with it
                    // below.
                    EcodeDemo ecodeDemo = JSON.parseObject(demo, EcodeDemo.class);
                    String version = ecodeDemo.getVersion();
                    //获取RSA公钥
                    EcodeKeyDao keyDao = new EcodeKeyDao();
                    String publicKey = keyDao.getKey();
                    //验证签名
                    RSA rsa = new RSA();
                    // The signature is verified over the Base64 text before decoding, using the
                    // same stored public key as the request encryption.
                    boolean signFlag = rsa.checkSign(fileData, new Base64().decode(sign), publicKey);
                    if (!signFlag) {
                        throw new EcodeException(ExceptionEnum.SIGNATURE_CHECK_FAILED);
                    }
                    //校验通过,根据fileName创建文件
                    Base64 base64 = new Base64();
                    byte[] fileByte = base64.decode(fileData);
                    String download = rootPath + PathConst.DOWNLOAD_TMPFILE;
                    File temp = new File(download);
                    if (!temp.exists()) {
                        temp.mkdir();
                    }
                    // fileName comes from the cloud response, so it is confined to the download
                    // folder before writing.
                    String category = pathInFolder(download, fileName);
                    Path path = Paths.get(category);
                    Files.write(path, fileByte);
                    //执行业务逻辑,导入插件
                    String appId = pluginManager.autoImport(new File(category), user, typeId,
                            autoReleaseFlag, cloneFlag, cloneFlag);
                    //修改应用版本
                    folderDao.updateCaseVersion(appId, version);
                    // folderId in the reply is the id autoImport returned, which is also the
                    // folder whose case version was just set.
                    result.put("folderId", appId);

                } catch (Exception e) {
                    throw e;
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A blank download result falls through to here with both flags true and no folderId.
        return JSON.toJSONString(result);
    }



    /**
     * 下载
     *
     * @param request  request
     * @param response response
     * @return result
     */
    public String download(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Current import flow. It checks rights and the customer id, sends mostly encrypted
        // parameters to importPost, and verifies the signed package. It then imports the package
        // as a portal element or theme, an allowlisted ecode type, a project or an app, and
        // records app authorization where one applies.
        Map<String, Object> result = new HashMap<>(5);
        Map<String, String> params = new HashMap<>(15);
        //校验开通界面请求是否可用
        result.put("status", true);
        result.put("api_status", true);

        InputStream is = null;
        try {
            //校验用户信息
            User user = HrmUserVarify.getUser(request, response);
            String clone = request.getParameter("clone");
            // Only an exact "y" counts as cloning. cloneFlag also turns on credentials, the
            // "afterClone" action type, the "accessiable" authorization shortcut and the
            // "applying" share state after import.
            boolean cloneFlag = "y".equals(clone);
            // Access needs either the general ecode user check or, only when clone is "y", the md
            // right.
            if (!EcodeUtil.checkUser(user) && !(EcodeUtil.checkMdRight(user) && cloneFlag)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            PluginManager pluginManager = new PluginManager();

            HttpManager httpManager = new HttpManager();
            CodeFolderDao folderDao = new CodeFolderDao();
            FolderTypeDao typeDao = new FolderTypeDao();
            String rootPath = EcodeUtil.getRootPath();
            int userId = user.getUID();
            EcodeKeyDao keyDao = new EcodeKeyDao();
            String publicKey = keyDao.getKey();
            Base64 base64 = new Base64();
            // License and user fields are merged first and stay plain text. In this method only
            // the values explicitly passed to rsaEncrypt below are encrypted.
            params.putAll(EcodeUtil.license());
            params.putAll(EcodeUtil.userInfo(userId));
            // The plain license value is kept for the check against the authorization code's
            // license list.
            String license = params.get("license");
            String id = request.getParameter("id");
            String folderId = request.getParameter("folderId");
            String autoRelease = request.getParameter("autoRelease");
            boolean autoReleaseFlag = "y".equals(autoRelease);
            String typeId = request.getParameter("typeId");
            String importType = request.getParameter("importType");
            // A blank importType becomes "all". Credentials are needed only for "mine" or when
            // cloning.
            importType = StringUtils.isBlank(importType) ? "all" : importType;
            boolean mineFlag = "mine".equals(importType);

            // The customer id must be present before any request parameter is examined. It is sent
            // encrypted as "cid".
            String cid = LicenseUtil.getCid();
            if (StringUtils.isBlank(cid)) {
                result.put("code", ExceptionEnum.INVALID_CUSTOMER_ID.getCode());
                result.put("msg", ExceptionEnum.INVALID_CUSTOMER_ID.getMessage());
                return JSON.toJSONString(result);
            }
            //加密cid传送
            params.put("cid", rsaEncrypt(LicenseUtil.getCid(), base64, publicKey));
            // folderId is required. It is sent encrypted as appId and must equal the app id in a
            // distributable authorization code.
            if (StringUtils.isBlank(folderId)) {
                result.put("code", ExceptionEnum.INVALID_PARAMS.getCode());
                result.put("msg", ExceptionEnum.INVALID_PARAMS.getMessage());
                return JSON.toJSONString(result);
            }

            // Credentials are sent only when importing "mine" or cloning. A cs_token takes
            // precedence. Without one, both account and password are required or TOKEN_INVALID is
            // thrown. Each value is Base64-encoded, RSA-encrypted with the stored public key, and
            // sent as a Base64 string. Any encryption failure becomes ENCRYPT_ERROR and the
            // original cause is dropped.
            if (mineFlag || cloneFlag) {
                //获取登录信息
                String cs_token = request.getParameter("cs_token");
                String account = null;
                String password = null;
                if (StringUtils.isBlank(cs_token)) {
                    account = request.getParameter("account");
                    password = request.getParameter("password");
                    if (StringUtils.isBlank(account) || StringUtils.isBlank(password)) {
                        throw new EcodeException(ExceptionEnum.TOKEN_INVALID);
                    }
                    try {
                        byte[] accountByte = RSA.encryptByPublicKey(base64.encode(account.getBytes()), publicKey);
                        byte[] passwordByte = RSA.encryptByPublicKey(base64.encode(password.getBytes()), publicKey);
                        account = base64.encodeAsString(accountByte);
                        password = base64.encodeAsString(passwordByte);
                        params.put("account", account);
                        params.put("password", password);
                    } catch (Exception e) {
                        throw new EcodeException(ExceptionEnum.ENCRYPT_ERROR);
                    }
                } else {
                    try {
                        byte[] tokenByte = RSA.encryptByPublicKey(base64.encode(cs_token.getBytes()), publicKey);
                        cs_token = base64.encodeAsString(tokenByte);
                        params.put("cs_token", cs_token);
                    } catch (Exception e) {
                        throw new EcodeException(ExceptionEnum.ENCRYPT_ERROR);
                    }
                }
            }
            // id is optional here and, unlike the fields below, is sent unencrypted.
            if (StringUtils.isNotBlank(id)) {
                params.put("id", id);
            }
            // clone is encrypted even when absent, because rsaEncrypt hands back a null or blank
            // value unchanged.
            params.put("importType", rsaEncrypt(importType, base64, publicKey));
            params.put("appId", rsaEncrypt(folderId, base64, publicKey));
            params.put("clone", rsaEncrypt(clone, base64, publicKey));
            params.put("ecodeVersion", rsaEncrypt(EcodeUtil.ecodeVersion(), base64, publicKey));
            params.put("serverIp", rsaEncrypt(EcodeUtil.serverIp(), base64, publicKey));
            params.put("clientIp", rsaEncrypt(EcodeUtil.clientIp(request), base64, publicKey));
            //已发布的代码块数量和名称
            int releaseCount =folderDao.releaseCount();
            // The count and names of released code blocks are sent to the cloud. The names field
            // is added only when at least one name exists.
            params.put("releaseCount", rsaEncrypt(String.valueOf(releaseCount), base64, publicKey));
            Map<String, String> releaseMap = folderDao.releaseDatas();
            String releaseNames = releaseMap.get("releaseNames");
            if (StringUtils.isNotBlank(releaseNames)) {
                releaseNames = rsaEncrypt(releaseNames, base64, publicKey);
                params.put("releaseNames", releaseNames);
            }
            params.put("encrypt", "0");
            //同步cloudstore
            String api = "/v5/ecode/importPost";
            String url = EcodeUtil.cloudStoreUrl() + api;

            Map<String, String> headers = new HashMap<>();
            headers.put("cloudstore", "ecode");
            headers.put("Accept", "application/json");
            // downFilePost posts the form and returns the reply wrapped in DownLoadInfo. A null
            // result becomes DEMO_DOWNLOAD_FAIL.
            DownLoadInfo loadInfo = httpManager.downFilePost(url, params, headers);
            if (loadInfo == null) {
                throw new EcodeException(ExceptionEnum.DEMO_DOWNLOAD_FAIL);
            }
            String datas = loadInfo.getResult();
            // Version 160 is the minimum for app codes, portal imports and allowlisted types. Each
            // of those branches throws LOW_ECODE_VERSION when this is true.
            boolean versionUnder160 = EcodeUtil.ecodeVersionNum(EcodeUtil.ecodeVersion()) < 160;
            if (StringUtils.isNotBlank(datas)) {
                try {
                    JSONObject jo = JSON.parseObject(datas);
                    // A reply without status unboxes null and throws, and that exception reaches
                    // the caller.
                    boolean tag = jo.getBoolean("status");
                    // When the cloud reports failure, its response is returned through parseParams
                    // and nothing is written or imported.
                    if (!tag) {
                        return EcodeUtil.parseParams(datas);
                    }
                    String sign = jo.getString("sign");
                    String fileName = jo.getString("fileName");
                    String fileData = jo.getString("datas");
                    String demo = jo.getString("demo");
                    String labelList = jo.getString("labelList");
                    String authCode = jo.getString("authCode");

                    // caseType and businessType come from the nested demo object, while demoType
                    // and demoName are read from the top level of the reply.
                    JSONObject demoJson = JSON.parseObject(demo);
                    String caseType = demoJson.getString("caseType");
                    String businessType = demoJson.getString("businessType");
                    String demoType = jo.getString("demoType");
                    String demoName = jo.getString("demoName");
                    // getIntValue yields 0 when "id" is absent.
                    int demoId = demoJson.getIntValue("id");
                    // The demo's own folderId is kept as initialAppId for the updateDemoData call
                    // at the end.
                    String initialAppId = demoJson.getString("folderId");
                    demoJson.getString("title");
                    AuthDao authDao = new AuthDao();
                    // The case type is matched without regard to case, so "APP" also goes through
                    // the authorization checks.
                    boolean appFlag = "app".equalsIgnoreCase(caseType);
                    boolean insertAuthorized = false;
                    boolean updateAuthorized = false;
                    Authorized auth = null;
                    // Authorization is settled before the package is written to disk, so a
                    // rejected code leaves no file and no import behind.
                    if (appFlag) {
                        //应用，检验授权码版本
                        if (versionUnder160) {
                            throw new EcodeException(ExceptionEnum.LOW_ECODE_VERSION);
                        }
                        //校验授权码
                        boolean authError = false;
                        if (StringUtils.isBlank(authCode)) {
                            authError = true;
                        }
                        EcodeUtil.uuid();
                        // AppAuth is built from the code text and supplies the customer, app,
                        // type, license, account and date values checked below.
                        AppAuth appAuth = new AppAuth(authCode);
                        if(StringUtils.isBlank(appAuth.getAuthAppId())){
                        }
                        String authCusId = appAuth.getAuthCusId();
                        appAuth.getAuthCusName();
                        String authAppId = appAuth.getAuthAppId();
                        appAuth.getAuthAppName();
                        String authType = appAuth.getAuthType();
                        // authLicense is tested with contains, so a code listing several licenses
                        // passes for any of them. For example, a code carrying "A,B" accepts the
                        // local license "B".
                        String authLicense = appAuth.getAuthLicense();
                        appAuth.getAuthOrderNumber();
                        String cloudAccount = appAuth.getCloudAccount();
                        String authDate = appAuth.getAuthDate();
                        appAuth.getAuthTime();
                        // An "accessiable" code used for cloning skips the license, customer, app
                        // and expiry checks. No Authorized row is created or updated for it.
                        if ("accessiable".equals(authType) && cloneFlag) {
                            //可读-克隆应用
                        } else {
                            //可分发
                            if (!authLicense.contains(license)) {
                                //license校验失败
                                authError = true;
                            }
                            // Each failed check only sets authError, so license, customer and app
                            // are all evaluated before the single AUTH_ERROR below.
                            if (!cid.equals(authCusId)) {
                                //租户校验失败
                                authError = true;
                            }
                            if (!folderId.equals(authAppId)) {
                                //应用授权校验失败
                                authError = true;
                            }
                            // Only "temporary" codes have an expiry date. "permanent" and other
                            // types skip the date test.
                            if ("temporary".equals(authType)) {
                                //授权方式是到期授权
                                String date = DateUtil.getNowDate();
                                // This is a plain string comparison, so it orders dates correctly
                                // only while both strings use the same zero-padded layout. A
                                // positive result means today sorts after authDate, so authDate
                                // itself is the last accepted day.
                                int temporary = date.compareTo(authDate);
                                // Expiry is thrown before the authError check. An expired code is
                                // therefore reported as expired even when its license, customer or
                                // app checks also fail.
                                if (temporary > 0) {
                                    throw new EcodeException(ExceptionEnum.AUTH_EXPIRATION);
                                }
                            }
                            //拦截授权码
                            if (authError) {
                                throw new EcodeException(ExceptionEnum.AUTH_ERROR);
                            }
                            // A code already on record keeps its row and only gets the new local
                            // id added after import. A new code is inserted once the imported id
                            // is known.
                            auth = authDao.findByAuthCode(authCode);
                            // findByAuthCode decides between inserting a new Authorized row and
                            // adding the new local id to an existing one.
                            if (auth == null) {
                                auth = new Authorized();
                                auth.setAuthAppId(authAppId);
                                auth.setAuthCode(authCode);
                                auth.setAuthType(authType);
                                auth.setCloudAccount(cloudAccount);
                                insertAuthorized = true;
                            } else {
                                updateAuthorized = true;
                            }

                        }
                    }

                    // 是否门户主题
                    boolean isPortalTheme = false;
                    String portalTheme = "门户主题";
                    // 展示是否门户主题
                    try {
                        JSONArray array = JSONArray.parseArray(labelList);
                        for (int i = 0; i < array.size(); i++) {
                            JSONObject js = array.getJSONObject(i);
                            String typeName = js.getString("typeName");
                            if (typeName.contains(portalTheme)) {
                                isPortalTheme = true;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    EcodeDemo ecodeDemo = JSON.parseObject(demo, EcodeDemo.class);
                    // This case version is applied to the imported folder or project below.
                    String version = ecodeDemo.getVersion();
                    //验证签名
                    RSA rsa = new RSA();
                    // The signature is checked over the Base64 text as received, so it runs on
                    // fileData before decoding. A failed check stops before anything is written.
                    boolean signFlag = rsa.checkSign(fileData, new Base64().decode(sign), publicKey);
                    if (!signFlag) {
                        throw new EcodeException(ExceptionEnum.SIGNATURE_CHECK_FAILED);
                    }
                    //校验通过,根据fileName创建文件
                    byte[] fileByte = base64.decode(fileData);
                    // mkdir creates only the last folder, so the parent of DOWNLOAD_TMPFILE has to
                    // exist already.
                    String download = rootPath + PathConst.DOWNLOAD_TMPFILE;
                    File temp = new File(download);
                    if (!temp.exists()) {
                        temp.mkdir();
                    }
                    // fileName comes from the cloud response, so it is confined to the download
                    // folder before anything is written.
                    String category = pathInFolder(download, fileName);
                    Path path = Paths.get(category);
                    Files.write(path, fileByte);

                    JSONObject json = new JSONObject();
                    // actionType reaches only the app import in the last branch.
                    if (cloneFlag) {
                        json.put("actionType", "afterClone");
                    } else {
                        json.put("actionType", "importCloud");
                    }
                    // 目前是 门户 或者 门户主题 导入
                    String realAppId = null;
                    // Portal imports are never auto-released by autoImport. The folder is released
                    // explicitly only after its portal id has been replaced with the saved element
                    // or theme id.
                    if ("portalTheme".equals(demoType) || "portalElementLib".equals(demoType)) {
                        if (versionUnder160) {
                            throw new EcodeException(ExceptionEnum.LOW_ECODE_VERSION);
                        }
                        // A theme gets this uuid as its portal id. Element libraries use the
                        // Custom_ id built below instead.
                        String portalUuid = EcodeUtil.uuid();
                        //执行业务逻辑,导入插件
                        realAppId = pluginManager.autoImport(new File(category), user, typeId,
                                false, cloneFlag, cloneFlag);

                        // Element ids are "Custom_" followed by the current time in milliseconds.
                        String ebaseId = "Custom_" + System.currentTimeMillis();
                        if ("portalElementLib".equals(demoType)) {
                            PortalUtils.saveElement(demoName, ebaseId);
                            folderDao.replacePortalId(realAppId, ebaseId);
                        } else if ("portalTheme".equals(demoType)) {
                            PortalTsUtils ts = new PortalTsUtils();
                            ts.save("theme", demoName, portalUuid);
                            folderDao.replacePortalId(realAppId, portalUuid);
                        }
                        CodeEditDao editDao = new CodeEditDao();
                        editDao.releaseFolder(realAppId,"",userId);
                        if (cloneFlag) {
                            // Cloned portals are marked "applying", as cloned apps and projects
                            // are further down.
                            folderDao.updateCloudSharing(realAppId, "applying");
                        }
                        result.put("folderId", realAppId);
                    } else {
                        // Allowlisted types get their own uuid subfolder so the zip copy does not
                        // share a path with other imports. They are handed to importFromEcode and
                        // return early, so no Authorized row is written and the demo data is not
                        // updated on this path.
                        if (CodeConst.ALLOWLIST.contains(demoType)) {
                            if (versionUnder160) {
                                throw new EcodeException(ExceptionEnum.LOW_ECODE_VERSION);
                            }
                            //导入ecode仓库
                            String uuid = EcodeUtil.uuid();
                            // filePath ends with a separator, which pathInFolder needs because it
                            // joins by plain concatenation.
                            String filePath = download + uuid + File.separator;
                            File file = new File(filePath);
                            if (!file.exists()) {
                                file.mkdirs();
                            }
                            String zipPath = pathInFolder(filePath, fileName);
                            Path paths = Paths.get(zipPath);
                            Files.write(paths, fileByte);
                            // With an id of 0, handleZip skips the attachment download. It copies
                            // zipPath into a new uuid folder under the upload temp path, zips that
                            // folder and returns the new zip path, or null on failure.
                            String s = handleZip(0, zipPath);
                            int attachment = 0;
                            // For formModeScene the zip is unpacked, and s becomes the path of the
                            // last entry listFiles returns from its datas folder. listFiles gives
                            // no fixed order.
                            if("formModeScene".equals(demoType)) {
                                String unzip = ZipUtil.unzip(zipPath, EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE);
                                String cubeFilePath = unzip + File.separator + "datas" + File.separator;
                                File cubeFile = new File(cubeFilePath);
                                File[] files1 = cubeFile.listFiles();
                                for (File cube : files1) {
                                    s = cube.getPath();
                                }
                            }
                            // The chosen file is stored as an attachment. Its id is handed on as
                            // text and used by the types that import by attachment.
                            attachment = EcodeUtil.newAttachment(new File(s));
                            BaseBean bs = new BaseBean();
                            bs.writeLog("从ecode导入数据："+demoType+" path: "+s +" attachmentId = "+attachment);
                            // The reply of importFromEcode is returned as is. Its api_status
                            // reflects the type-specific import.
                            return importFromEcode(demoType, s, user, String.valueOf(attachment));
                        } else {
                            // Projects also return early. Their Authorized row stores every
                            // project id under the new type as one string, and updateDemoData is
                            // not called.
                            if ("project".equals(businessType)) {
                                //项目
                                realAppId = pluginManager.importProject(new File(category), userId, typeId, cloneFlag);
                                //修改应用版本
                                typeDao.updateCaseVersion(realAppId, version);
                                // A project's case version and share state are kept on the folder
                                // type, so they go through FolderTypeDao rather than
                                // CodeFolderDao.
                                if (cloneFlag) {
                                    typeDao.updateCloudSharing(realAppId, "applying");
                                }
                                result.put("typeId", realAppId);
                                if (insertAuthorized && auth != null) {
                                    // projectIds lists the ids under the new type. list2string
                                    // joins them into the single value stored as the real app id.
                                    List projectIds = typeDao.projectIds(realAppId);
                                    auth.setRealAppId(CodeEditUtil.list2string(projectIds));
                                    authDao.insertAuthorized(auth);
                                }
                                if (updateAuthorized && auth != null) {
                                    authDao.addRealAppId(auth, realAppId);
                                }
                                return JSON.toJSONString(result);
                            } else {
                                //应用
                                realAppId = pluginManager.autoImport(new File(category), user, typeId,
                                        autoReleaseFlag, cloneFlag, cloneFlag, json);
                                //修改应用版本
                                folderDao.updateCaseVersion(realAppId, version);
                                // A cloned app is marked "applying", like cloned portals and
                                // projects.
                                if (cloneFlag) {
                                    folderDao.updateCloudSharing(realAppId, "applying");
                                }
                                result.put("folderId", realAppId);
                            }
                        }
                    }

                    // Reached only by the portal and app branches.
                    if (insertAuthorized && auth != null) {
                        // The local id is known only now, after the import, so the Authorized row
                        // is completed and stored here.
                        auth.setRealAppId(realAppId);
                        authDao.insertAuthorized(auth);
                    }
                    if (updateAuthorized && auth != null) {
                        authDao.addRealAppId(auth,realAppId);
                    }
                    //更新demo数据
                    folderDao.updateDemoData(demoId, initialAppId, realAppId);

                } catch (Exception e) {
                    throw e;
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A blank download result also ends here, with both flags true and no folderId.
        return JSON.toJSONString(result);
    }

    /**
     * Joins folder and fileName as plain strings, so folder must already end with a separator.
     * Both paths are made absolute and normalized before comparing. For example, fileName
     * "../x.zip" under folder "/tmp/dl/" resolves to "/tmp/x.zip", which is not under "/tmp/dl",
     * so it is rejected with INVALID_PARAMS.
     */
    private static String pathInFolder(String folder, String fileName) throws EcodeException {
        String target = folder + fileName;
        Path folderPath = Paths.get(folder).toAbsolutePath().normalize();
        Path targetPath = Paths.get(target).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so "/tmp/dl2/a.zip" does not count as
        // inside "/tmp/dl". A fileName that is empty or "." normalizes to the folder itself and is
        // rejected by the equals test. The joined string, not the normalized path, is what gets
        // returned.
        if (!targetPath.startsWith(folderPath) || targetPath.equals(folderPath)) {
            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
        }
        return target;
    }

    /**
     * Exchanges a cloud account and password for a cs_token. Both values are passed through
     * weaver's RSA decryptList. When its message is "0", the decrypted values replace the raw
     * ones; otherwise the raw parameters are used as given. EcodeTokenDao asks the server for a
     * token. A true status returns it as cs_token, and a false one sets api_status false with the
     * server's msg.
     */
    public String bindToken(HttpServletRequest request, HttpServletResponse response) throws Exception{
        Map<String, Object> result = new HashMap<String, Object>(5);
        result.put("status", true);
        result.put("api_status", true);
        HrmUserVarify.getUser(request, response);
        String account = request.getParameter("account");
        String password = request.getParameter("password");
        List<String> encryptList = new ArrayList<String>(2);
        encryptList.add(account);
        encryptList.add(password);
        weaver.rsa.security.RSA rsa = new weaver.rsa.security.RSA();
        List<String> decryptList = rsa.decryptList(request, encryptList, true);
        if (rsa.getMessage().equals("0")) {
            account = decryptList.get(0);
            password = decryptList.get(1);
        }
        EcodeTokenDao tokenDao = new EcodeTokenDao();
        String datas = tokenDao.getTokenFromServer(account, password);
        // A reply without status throws on unboxing. The exception propagates, since this method
        // has no catch.
        JSONObject json = JSON.parseObject(datas);
        String token = "";
        if (json.getBoolean("status")) {
            token = json.getString("cs_token");
            result.put("cs_token", token);
        } else {
            result.put("api_status", false);
            result.put("msg", json.getString("msg"));
        }
        return JSONObject.toJSONString(result);
    }

    /**
     * Passes the raw cs_token to EcodeTokenDao.checkToken and returns its string unchanged. No
     * user or right check is made here.
     */
    public String checkToken(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String token = request.getParameter("cs_token");
        EcodeTokenDao tokenDao = new EcodeTokenDao();
        return tokenDao.checkToken(token);
    }

    /**
     * 读取附件的名称和内容，转为JSON数组
     */
    private JSONArray attach2Byte(String ids){
        // Builds a JSON array with one object per attachment id found, holding its id, stored name
        // and the bytes from EcodeUtil.getBytes. Any error is printed, and the entries gathered so
        // far are returned.
        JSONArray array = new JSONArray();
        try {
            List<String> statementParams = new ArrayList<>(10);
            // transListIn returns the text spliced into the IN clause as objects[0] and fills
            // statementParams, which is then passed to executeQuery.
            Object[] objects = DBUtil.transListIn(ids, statementParams);
            String sql = "select imagefileid,imagefilename from imagefile where imagefileid in (" + objects[0] + ")";
            RecordSet rs = new RecordSet();
            rs.executeQuery(sql, new Object[]{statementParams});
            while(rs.next()){
                int imageFileId = rs.getInt("imagefileid");
                String imageName = rs.getString("imagefilename");
                byte[] imageData = EcodeUtil.getBytes(imageFileId);
                JSONObject tmp = new JSONObject();
                tmp.put("imageFileId", imageFileId);
                tmp.put("imageName", imageName);
                tmp.put("imageData", imageData);
                array.add(tmp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Copies the image files of an app's resource folder into path and reports whether at least
     * one was found. A blank readme returns false before any lookup, so nothing is copied for it.
     */
    private boolean scanImage(String appId,String path,String indexMd){
        boolean flag = false;
        if(StringUtils.isBlank(indexMd)){
            return flag;
        }
        CodeFolderDao folderDao = new CodeFolderDao();
        try {
            // resId maps the app to its resource folder, whose non-deleted children are listed.
            String resId = folderDao.resId(appId);
            String sql = "select name,attachid from cloudstore_resource where deleted = 0 and parentid = ?";
            RecordSet rs = new RecordSet();
            rs.executeQuery(sql,new Object[]{resId});
            while(rs.next()){
                String name = rs.getString("name");
                int aid = rs.getInt("attachid");
                String tmpName = "${appRes}/" + name;
                // Only names whose extension is in imageListExtension count. Each match sets flag
                // and is handed to FileUtils.touch with its attachment id and a target under path
                // with the same name.
                if(EcodeUtil.imageListExtension().contains(CodeEditUtil.getFileExtension(name))){
                    flag = true;
                    FileUtils.touch(aid,new File(path + name));
                }
            }
        } catch (Exception e) {
            // Errors are printed, and the flag reflects only the images handled before the
            // failure.
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 获取index.md和log.md
     */
    private Map<String,String> indexMd(String appId){
        // Reads the contents of index.md and log.md stored in a folder. One query asks for both
        // names. If several rows share a name, the last one read wins. indexMd stays null when
        // there is no index.md, while logMd falls back to "".
        Map<String,String> md = new HashMap<>(2);
        String index = "index.md";
        String log = "log.md";
        String sql = "select name,attachmentid from cloudstore_codesegment where deleted = 0 and folderid = ? and fileextension = ? and (name = ? or name = ?)";
        RecordSet rs = new RecordSet();
        rs.executeQuery(sql,new Object[]{appId,"md",index,log});
        String indexMd = null;
        String logMd = null;
        while(rs.next()){
            int aid = rs.getInt("attachmentid");
            String name = rs.getString("name");
            if(index.equals(name)){
                indexMd = EcodeUtil.getAttachContent(aid);
            }else if(log.equals(name)){
                logMd = EcodeUtil.getAttachContent(aid);
            }
        }
        logMd = StringUtils.isBlank(logMd) ? "" : logMd;
        md.put("indexMd",indexMd);
        md.put("logMd",logMd);
        return md;
    }


    /**
     * 分6步处理
     * 1、确定一个随机字符串的临时目录，临时文件全部转存到这个目录里
     * 2、准备要上传的文件，门户主题需要改写ecode.json
     * 3、将这个目录打包
     * 4、用公钥加密token或账号密码
     * 5、发送http请求到云商店上传
     * 6、上传成功后更新关联关系和状态
     */
    public String moduleUpload(HttpServletRequest request, HttpServletResponse response){
        // Replies start with status true and api_status false. Every early return and any
        // exception keep api_status false, so only the cloud's own reply can report success.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", true);
        jsonObject.put("api_status", false);
        InputStream is = null;
        try {
            User user = HrmUserVarify.getUser(request, response);
            // null2String turns absent parameters into "", so the blank checks below also cover
            // missing ones.
            String demotype = Util.null2String(request.getParameter("demotype"));
            String folderId = Util.null2String(request.getParameter("appId"));
            String title = Util.null2String(request.getParameter("title"));
            String cs_token = Util.null2String(request.getParameter("cs_token"));
            String account = null;
            String password = null;
            if(StringUtils.isBlank(demotype) || StringUtils.isBlank(title) || StringUtils.isBlank(folderId)){
                jsonObject.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
                jsonObject.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
                return jsonObject.toJSONString();
            }
            // Permission is checked per demo type before any file work starts.
            boolean flag = EcodeUtil.checkPerMission(user,demotype);
            if(!flag){
                jsonObject.put("msg", ExceptionEnum.NO_PERMISSION.getMessage());
                jsonObject.put("code", ExceptionEnum.NO_PERMISSION.getCode());
                return jsonObject.toJSONString();
            }
            //第一步
            String path = EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE + EcodeUtil.uuid();

            //第二步
            String rootPath = EcodeUtil.getRootPath();
            String fPath = "";
            // The portal branch fills params with readme, log and image fields. Credentials and
            // the common fields are added later.
            Map<String, String> params = new HashMap<>();
            if (!demotype.equals("portalTheme") && !"portalElementLib".equals(demotype) && !"loginPortalTheme".equals(demotype)) {
                // filePath names the folder that holds the export to upload, which is read as
                // filePath/folderId.
                String filePath = Util.null2String(request.getParameter("filePath"));
                if(StringUtils.isBlank(filePath)){
                    jsonObject.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
                    jsonObject.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
                    return jsonObject.toJSONString();
                }
                String targetPath = path + File.separator;
                File file = new File(targetPath);
                if(!file.exists()){
                    file.mkdirs();
                }
                File srcFile = new File(filePath + File.separator + folderId);
                // The exports lie under the root folder or the file system folder.
                String fileSystem = FileUpload.getCreateDir(new SystemComInfo().getFilesystem());
                if(!CompatibleService.isWithinDir(rootPath, srcFile.getPath()) && !CompatibleService.isWithinDir(fileSystem, srcFile.getPath())){
                    jsonObject.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
                    jsonObject.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
                    return jsonObject.toJSONString();
                }
                if(!srcFile.exists()){
                    jsonObject.put("msg", ExceptionEnum.NOT_EXIST_FOLDER.getMessage());
                    jsonObject.put("code", ExceptionEnum.NOT_EXIST_FOLDER.getCode());
                    return jsonObject.toJSONString();
                }
                // FileUtils.copy places the source folder inside targetPath, which is why the
                // copied app is read back as targetPath plus its name.
                FileUtils.copy(srcFile, file);
                File temp = new File(targetPath + srcFile.getName());
                File[] files = temp.listFiles();
                // Only a top-level image folder inside the app is copied up to the package root.
                for(File f : files){
                    String fName = f.getName();
                    if(fName.equals("image") && f.isDirectory()){
                        FileUtils.copy(f, new File(path));
                    }
                }
                // The app folder is zipped into folderId.zip and its copy is deleted. The outer
                // archive then holds the inner zip and the image folder only.
                String zipPath = path + File.separator + folderId + ".zip";
                File zipFile = new File(zipPath);
                File orgin = new File(targetPath + folderId);
                ZipUtil.zipFiles(zipFile, "", orgin);
                FileUtils.forceDelete(orgin);
                fPath = targetPath + srcFile.getName();
            } else if (demotype.equals("portalTheme") || "portalElementLib".equals(demotype) || "loginPortalTheme".equals(demotype)) {
                //导出目录到临时zip包
                CodeFolderDao folderDao = new CodeFolderDao();
                // Portal types are exported straight from the code folder, which must be a root
                // folder.
                boolean rootFolder = folderDao.checkRootFolder(folderId);
                if(!rootFolder){
                    jsonObject.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
                    jsonObject.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
                    return jsonObject.toJSONString();
                }
                String uuid = Util.null2String(request.getParameter("uuid"));
                CompatibleService compatibleService = new CompatibleService();
                // The uuid parameter goes to exportZip. The returned base name plus ".zip" locates
                // the exported archive under the export temp folder.
                String urlName = compatibleService.exportZip(folderId,false,false,uuid,null,false);
                urlName = urlName + ".zip";
                String cate = path;
                String codeZip = rootPath + PathConst.EXPORT_TMPFILE + urlName;
                String toCodeZip = cate + File.separator + urlName;
                File origin = new File(codeZip);
                if ("portalTheme".equals(demotype) || "loginPortalTheme".equals(demotype)) {
                    //解压缩目录，获取ecode.json
                    File tmpCodeZip = new File(codeZip);
                    // For theme types the archive is unpacked beside itself. Its ecode.json is
                    // rewritten with the demo type and zipped back over the original before the
                    // copy below. Element libraries keep their descriptor as exported.
                    String tagetPath = tmpCodeZip.getParent();
                    String zipPath = ZipUtil.unzipNoZipfile(tmpCodeZip.getPath(), tagetPath);
                    if (!zipPath.endsWith(File.separator)) {
                        zipPath = zipPath + File.separator;
                    }
                    File ecodeFile = new File(zipPath + "ecode.json");
                    if(ecodeFile == null || !ecodeFile.exists()){
                        jsonObject.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                        jsonObject.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                        return JSONObject.toJSONString(jsonObject);
                    }
                    List<TreeType> typeList = CompatibleService.getEcode(ecodeFile);
                    if (typeList == null) {
                        typeList = CompatibleService.getEcodeObject(ecodeFile);
                    }
                    if (typeList == null) {
                        jsonObject.put("msg", ExceptionEnum.INVALID_PARAMS.getMessage());
                        jsonObject.put("code", ExceptionEnum.INVALID_PARAMS.getCode());
                        return JSONObject.toJSONString(jsonObject);
                    }
                    TreeType root = null;
                    if (typeList.size() == 1) {
                        root = typeList.get(0);
                        if (!"folder".equals(root.getTreeType())) {
                            root = null;
                        }
                    }
                    if (root == null) {
                        jsonObject.put("msg", ExceptionEnum.INVALID_PARAMS.getMessage());
                        jsonObject.put("code", ExceptionEnum.INVALID_PARAMS.getCode());
                        return JSONObject.toJSONString(jsonObject);
                    }
                    root.setDemoType(demotype);
                    typeList = new ArrayList<>(1);
                    typeList.add(root);
                    CompatibleService.writeEcode(ecodeFile, typeList);
                    File[] files = new File[]{new File(zipPath)};
                    ZipUtil.zipFiles(origin, "", files);
                }
                File totalZip = new File(cate);
                if(!totalZip.exists()){
                    totalZip.mkdirs();
                }
                // The copy into the package folder happens after any rewrite, so it carries the
                // updated ecode.json.
                FileUtils.copy(new File(codeZip), new File(toCodeZip));
                String imagePath = path + File.separator + "image";
                File imageFolder = new File(imagePath);
                if(!imageFolder.exists()){
                    imageFolder.mkdirs();
                }
                //转存图片到要上传的文件目录下以及返回mdContent
                Map<String,String> mdContent = indexMd(folderId);
                // Unlike apply, the readme and log are sent only when non-blank, and md files
                // other than index.md and log.md are not sent.
                String readme = mdContent.get("indexMd");
                String logMd = mdContent.get("logMd");
                boolean containImage = scanImage(folderId,imagePath + File.separator,readme);
                List<String> imageOnlineList = CodeEditUtil.extractImage(readme);
                if(imageOnlineList.size() == 0 && !containImage){
                    jsonObject.put("msg", ExceptionEnum.IMAGE_NOT_EXISTS.getMessage());
                    jsonObject.put("code", ExceptionEnum.IMAGE_NOT_EXISTS.getCode());
                    return jsonObject.toJSONString();
                }
                readme = URLEncoder.encode(readme,"UTF-8");
                logMd = URLEncoder.encode(logMd, "UTF-8");
                if(StringUtils.isNotBlank(readme)){
                    params.put("readme", readme);
                }
                if(StringUtils.isNotBlank(logMd)){
                    params.put("logMd", logMd);
                }
                if(!containImage){
                    //外链图片
                    params.put("imageOnline", imageOnlineList.get(0));
                }
            }
            //第三步
            String upZipPath = path + ".zip";
            // The package folder is zipped to a sibling path plus ".zip", and that file is the one
            // uploaded.
            File upZipFile = new File(upZipPath);
            ZipUtil.zipFiles(upZipFile, "", new File(path));

            //第四步
            EcodeKeyDao keyDao = new EcodeKeyDao();
            // In this method credential problems are returned as JSON codes rather than thrown. A
            // cs_token again takes precedence over account and password.
            String publicKey = keyDao.getKey();
            Base64 base64 = new Base64();
            if(StringUtils.isBlank(cs_token)) {
                account = request.getParameter("account");
                password = request.getParameter("password");
                if(StringUtils.isBlank(account) || StringUtils.isBlank(password)){
                    jsonObject.put("msg", ExceptionEnum.INVALID_ACCOUNT_OR_PASSWORD.getMessage());
                    jsonObject.put("code", ExceptionEnum.INVALID_ACCOUNT_OR_PASSWORD.getCode());
                    return jsonObject.toJSONString();
                }
                try {
                    //先base64编码，再用公钥加密
                    byte[] accountByte = RSA.encryptByPublicKey(base64.encode(account.getBytes()), publicKey);
                    byte[] passwordByte = RSA.encryptByPublicKey(base64.encode(password.getBytes()), publicKey);
                    account = base64.encodeAsString(accountByte);
                    password = base64.encodeAsString(passwordByte);
                    params.put("account", account);
                    params.put("password", password);
                } catch (Exception e) {
                    jsonObject.put("msg", ExceptionEnum.ENCRYPT_ERROR.getMessage());
                    jsonObject.put("code", ExceptionEnum.ENCRYPT_ERROR.getCode());
                    return jsonObject.toJSONString();
                }
            }else{
                try {
                    //先base64编码，再用公钥加密
                    byte[] tokenByte = RSA.encryptByPublicKey(base64.encode(cs_token.getBytes()), publicKey);
                    cs_token = base64.encodeAsString(tokenByte);
                    params.put("cs_token",  cs_token);
                } catch (Exception e) {
                    jsonObject.put("msg", ExceptionEnum.ENCRYPT_ERROR.getMessage());
                    jsonObject.put("code", ExceptionEnum.ENCRYPT_ERROR.getCode());
                    return jsonObject.toJSONString();
                }
            }

            //第五步
            params.put("title", URLEncoder.encode(title, "UTF-8"));
            // demotype and folderId are encrypted by the loop below, as are the license and user
            // fields merged after them.
            params.put("demotype", demotype);
            params.put("folderId", folderId);
            params.put("ecodeVersion", EcodeUtil.ecodeVersion());
            params.put("serverIp", EcodeUtil.serverIp());
            params.put("clientIp", EcodeUtil.clientIp(request));
            params.putAll(EcodeUtil.license());
            params.putAll(EcodeUtil.userInfo(user.getUID()));
            String api = "/v5/ecode/moduleUpload";
            String url = EcodeUtil.cloudStoreUrl() + api;
            HttpManager httpManager = new HttpManager();
            String contentType = "multipart/form-data;charset=utf-8";
            String fileKey = "file";
            Map<String, String> headers = new HashMap<>();
            headers.put("cloudstore", "ecode");
            headers.put("Accept", "application/json");
            is = new FileInputStream(upZipPath);
            // Values of existing keys are replaced in place, so the HashMap iteration does not
            // throw. The credentials keep the encryption applied above.
            for (Map.Entry<String, String> entry : params.entrySet()){
                String key = entry.getKey();
                String value = entry.getValue();
                if(!"account".equals(key) && !"password".equals(key) && !"cs_token".equals(key)){
                    value = rsaEncrypt(value, base64, publicKey);
                    params.put(key, value);
                }
            }
            params.put("encrypt", "0");
            // hasForm is added after encryption, so it stays plain text. It is sent only for
            // workflowPath, and exportForm defaults to "0".
            if("workflowPath".equals(demotype)){
                String exportForm = StringUtils.isNotBlank(request.getParameter("exportForm")) ? request.getParameter("exportForm") : "0";
                params.put("hasForm", exportForm);
            }
            String res = httpManager.uploadFile(url, is, upZipFile.getName(), contentType, fileKey, params, headers);
            is.close();
            if(StringUtils.isBlank(res)){
                jsonObject.put("msg", ExceptionEnum.UPLOAD_FAILED.getMessage());
                jsonObject.put("code", ExceptionEnum.UPLOAD_FAILED.getCode());
                return jsonObject.toJSONString();
            }
            JSONObject object = JSONObject.parseObject(res);
            // The cloud's api_status decides success. A missing value throws on unboxing, and the
            // method then returns the default failure reply.
            if(object.getBoolean("api_status")) {

                //第六步
                if ("portalTheme".equals(demotype) || "portalElementLib".equals(demotype)) {
                    // Only portalTheme and portalElementLib are marked "applying" on the code
                    // folder. loginPortalTheme and the module types go to the module record and
                    // folder link below.
                    CodeFolderDao folderDao = new CodeFolderDao();
                    folderDao.updateCloudSharing(folderId, "applying");
                } else {

                    //更新模块的使用状态
                    EcodeModuleDao moduleDao = new EcodeModuleDao();
                    // updateRecord receives the folder id and type. moduleToFolder then receives
                    // the type, user, id and title.
                    moduleDao.updateRecord(folderId, demotype);

                    //更新关联关系
                    CompatibleService service = new CompatibleService();
                    service.moduleToFolder(demotype, user, folderId, title);
                }

            }
            // The cloud demo URL is added to whatever the cloud returned, whether it reported
            // success or not.
            object.put("url", EcodeUtil.cloudDemoUrl());
            return object.toJSONString();
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                if(is!=null){
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return jsonObject.toJSONString();
    }

    /**
     * Downloads the selected cloud-store apps as one signed package. Portal element and theme
     * packages are imported and released here; other types are only stored as attachments and
     * their ids returned.
     */
    public String moduleImport(HttpServletRequest request, HttpServletResponse response) {
        Map<String,String> params = new HashMap<>();
        JSONObject jsonObject = new JSONObject();
        // status true only means the request was handled; api_status stays false until an import
        // finishes, and every error path keeps it false.
        jsonObject.put("api_status", false);
        jsonObject.put("status",true);
        try {
            User user = HrmUserVarify.getUser(request, response);
            int userId = user.getUID();
            PluginManager pluginManager = new PluginManager();
            String rootPath = EcodeUtil.getRootPath();

            HttpManager hm = new HttpManager();
            CodeFolderDao fd = new CodeFolderDao();

            String  ids = Util.null2String(request.getParameter("ids"));//云商店应用id
            String demotype = Util.null2String(request.getParameter("demotype"));//demo类型,（form,workflow,formMode等）;
            String typeId = request.getParameter("typeId");//导入的对应的目录id

            String autoRelease = request.getParameter("autoRelease");//autoRelease, 是否自动发布
            String clone = request.getParameter("clone") ;//clone, 是否复制节点与实现
            // cloneFlag is true only for an exact "y". It is passed to autoImport for both of its
            // clone arguments.
            boolean autoReleaseFlag =  "y".equals(clone) ? false : true;
            boolean cloneFlag =  "y".equals(clone) ? true : false;
            if("portalTheme".equalsIgnoreCase(demotype) || "workflowChart".equalsIgnoreCase(demotype)){
                autoReleaseFlag = true;
            }

            // Both ids and demotype are required. ids may be a comma-separated list, which is
            // counted later for the failure message.
            if(StringUtils.isBlank(ids)||StringUtils.isBlank(demotype)  ){
                jsonObject.put("msg", ExceptionEnum.INVALID_PARAMS.message);
                jsonObject.put("code", ExceptionEnum.INVALID_PARAMS.getCode());
                return jsonObject.toJSONString();
            }
            //权限校验
            boolean flag = EcodeUtil.checkPerMission(user,demotype);
            if(!flag){
                jsonObject.put("api_status", false);
                jsonObject.put("msg",ExceptionEnum.NO_PERMISSION.getMessage());
                jsonObject.put("code",ExceptionEnum.NO_PERMISSION.getCode());
                return jsonObject.toJSONString();
            }
            // cid goes in raw and is encrypted by the loop below. A blank cid stays blank.
            params.put("cid", LicenseUtil.getCid());//license
            params.put("ids",ids);
            params.put("ecodeVersion", EcodeUtil.ecodeVersion());//ecode的版本号
            params.put("serverIp",EcodeUtil.serverIp());

            params.put("clientIp", EcodeUtil.clientIp(request));
            params.put("releaseCount",String.valueOf(fd.releaseCount()));
            //  判断是否有需要校验是否有发布的节点，如果有需要发布的情况
            jsonObject.put("ids",ids);
            Map<String,String> releaseMap = fd.releaseDatas();
            String releaseNames = releaseMap.get("releaseNames");
            if( StringUtils.isNotBlank(releaseNames)){
                // When releases exist, only the key is sent, with an empty value that rsaEncrypt
                // leaves unchanged.
                params.put("releaseNames","");
            }
            // License and user fields are merged before the loop, so they are encrypted too.
            params.putAll(EcodeUtil.license());
            params.putAll(EcodeUtil.userInfo(userId));
            EcodeKeyDao eDao = new EcodeKeyDao();
            String publicKey = eDao.getKey();
            Base64 base64 = new Base64();
            //对内容进行加密操作
            Iterator<Map.Entry<String,String>> iters = params.entrySet().iterator();
            String key = "";
            String value = "";
            // Only values of existing keys are replaced while iterating, which a HashMap allows
            // without a ConcurrentModificationException; adding a new key here would throw. That
            // is why "encrypt" is put only after the loop, so it goes out unencrypted. Keys
            // account, password and cs_token keep their values as they are.
            while(iters.hasNext()){
                Map.Entry<String,String> entry = iters.next();
                key = entry.getKey();
                value = entry.getValue();
                if("account".equals(key) ||"password".equals(key) || "cs_token".equals(key)){
                    continue;
                }
                value = rsaEncrypt(value,base64,publicKey);
                params.put(key,value);
            }
            params.put("encrypt","0");
            String api = "/v5/ecode/moduleImport";
            String url = EcodeUtil.cloudStoreUrl() + api;
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("cloudstore","ecode");
            headers.put("Accept","application/json");
            DownLoadInfo loadInfo =  hm.downloadFile(url,params,headers);
            // A null result means the download itself failed, as opposed to the server refusing
            // the request.
            if (loadInfo == null) {
                jsonObject.put("msg", ExceptionEnum.DEMO_DOWNLOAD_FAIL.getMessage());
                jsonObject.put("code",ExceptionEnum.DEMO_DOWNLOAD_FAIL.getCode());
                return jsonObject.toJSONString();
            }

            String  datas = loadInfo.getResult();
            // A blank body skips all processing and returns api_status false with no msg or code.
            if(StringUtils.isNotBlank(datas)){
                // datas is the JSON reply text held by DownLoadInfo.
                JSONObject jo = JSON.parseObject(datas);
                // getBoolean returns a Boolean; if the response lacks api_status, unboxing throws
                // and the outer catch reports DEMO_DOWNLOAD_FAIL.
                boolean tag = jo.getBoolean("api_status");
                if(!tag){
                    // A refused request is passed back as the server sent it, with status set to
                    // true so the caller treats it as a handled reply.
                    jo.put("status", true);
                    return jo.toJSONString();
                }

                String sign = jo.getString("sign");
                String fileName = jo.getString("fileName");
                String fileData = jo.getString("datas");
                String titles = jo.getString("titles");
                String appIdInfo = jo.getString("appIdInfo");
                // failedList lists the ids the cloud did not include, and is read raw from the
                // reply.
                List<Integer> failedList = (List)jo.get("failedList");
                JSONObject titleMap = new JSONObject();
                // titles maps each packaged file name to its display name. Without it, every name
                // lookup below returns null.
                if(StringUtils.isNotBlank(titles)){
                    titleMap = JSONArray.parseObject(titles);
                }
                //验签
                RSA rsa = new RSA();
                // The signature covers the Base64 text in "datas", not the decoded bytes, and is
                // checked before anything is decoded or written to disk. A missing sign or datas
                // field makes this throw, which ends in the generic download failure.
                boolean signFlag  = rsa.checkSign(fileData,new Base64().decode(sign),publicKey);
                if(!signFlag){
                    jsonObject.put("msg", ExceptionEnum.SIGNATURE_CHECK_FAILED.getMessage());
                    jsonObject.put("code",ExceptionEnum.SIGNATURE_CHECK_FAILED.getCode());
                    return jsonObject.toJSONString();
                }
                byte[] fileByte = base64.decode(fileData);
                // mkdirs creates any missing parents of the download folder.
                String download = rootPath + PathConst.DOWNLOAD_TMPFILE;
                File temp = new File(download);
                if(!temp.exists()){
                    temp.mkdirs();
                }

                if("portalElementLib".equals(demotype) || "portalTheme".equals(demotype)){
                    // The cloud-supplied file name is confined to the download folder before the
                    // bytes are written.
                    String category = resolveInFolder(download, fileName);
                    //这里写文件
                    Path path = Paths.get(category);
                    Files.write(path, fileByte);
                    // The package unpacks into the download folder. The folder to import is named
                    // after fileName up to its first dot, so for "pkg.v1.zip" that is "pkg".
                    ZipUtil.unzipFile(new File(category), download);
                    //这里导入
                    File importFolder = new File(download +fileName.split("[.]")[0]);
                    File[] fileArr =  importFolder.listFiles();
                    // Each entry of the extracted folder is imported as its own app, registered as
                    // a portal element or theme, recorded in the module table and then released.
                    for(File tempFile : fileArr){
                        String portalUuid = EcodeUtil.uuid();
                        // Portal imports are never auto-released here. Each one is released only
                        // after its portal id has been replaced.
                        String appId = pluginManager.autoImport(tempFile,user,typeId,false,cloneFlag,cloneFlag);
                        // Element ids are "Custom_" followed by the current time in milliseconds.
                        String ebaseId = "Custom_" + System.currentTimeMillis();
                        // The display name comes from the titles map keyed by the entry's file
                        // name; an entry with no title gets a null name.
                        String name = (String)titleMap.get(tempFile.getName());
                        // handleModule records the new portal id against the imported app in the
                        // module table.
                        EcodeModuleDao mDao = new EcodeModuleDao();

                        if("portalElementLib".equals(demotype)){
                            PortalUtils.saveElement(name, ebaseId);
                            fd.replacePortalId(appId,ebaseId);
                            //自动插入到模块表
                            mDao.handleModule(ebaseId,appId,demotype);
                        }else if("portalTheme".equals(demotype) || "loginPortalTheme".equals(demotype)){
                            if("portalTheme".equals(demotype)){
                                new PortalTsUtils().save("theme", name, portalUuid);
                            }
                            else{
                                new PortalTsUtils().save("login", name, portalUuid);
                            }
                            fd.replacePortalId(appId,portalUuid);
                            //自动插入到模块表
                            mDao.handleModule(portalUuid,appId,demotype);
                        }
                        CodeEditDao editDao = new CodeEditDao();
                        editDao.releaseFolder(appId,"",userId);
                    }
                    // Success is reported once every entry has been imported and released.
                    jsonObject.put("api_status", true);
                    jsonObject.put("msg", null);
                    jsonObject.put("code", 0);
                    return jsonObject.toJSONString();
                }else{
                    File ffolder = new File(download);
                    if(!ffolder.exists()){
                        ffolder.mkdirs();
                    }
                    // For the other types the package is stored as attachments rather than
                    // imported here.
                    String category = resolveInFolder(download, fileName);
                    //这里写文件
                    Path path = Paths.get(category);
                    Files.write(path, fileByte);
                    File file = new File(category);
                    BaseBean baseBean = new BaseBean();
                    baseBean.writeLog("文件位置 : " + category );
                    // Form-mode packages are nested: each entry of the outer archive is itself
                    // unzipped, and every file under its datas folder becomes one attachment.
                    if ("formMode".equals(demotype) || "formModeApp".equals(demotype) || "formModeScene".equals(demotype)) {      //表单建模  // 保存附件， 并返回id
                        String fileId = "";
                        int allRecords = 0;
                        // 表单建模
                        String unzipPath = ZipUtil.unzip(file.getPath(),EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE);
                        // The outer archive unpacks into the export temp folder, and each entry in
                        // it is itself an archive.
                        File unzipFile = new File(unzipPath);
                        File[] files = unzipFile.listFiles();
                        // Each inner archive is unpacked in turn, and the files of its datas
                        // folder are stored one by one.
                        for(File f:files){// 解压数据
                            String unzip = ZipUtil.unzip(f.getPath(), EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE);
                            String cubeFilePath = unzip + File.separator + "datas" + File.separator;// cube 解压之后的路径
                            File cubeFile = new File(cubeFilePath);
                            //zip文件里面会有多文件
                            File[] files1 = cubeFile.listFiles();
                            for (File cube: files1) {
                                allRecords = EcodeUtil.newAttachment(cube);
                                // One failed attachment aborts the whole import; attachments
                                // already stored by earlier iterations stay stored.
                                if(allRecords <= 0 ){
                                    jsonObject.put("msg", ExceptionEnum.DEMO_DOWNLOAD_FAIL.getMessage());
                                    jsonObject.put("code",ExceptionEnum.DEMO_DOWNLOAD_FAIL.getCode());
                                    return jsonObject.toJSONString();
                                }
                                // Builds a comma-terminated id list, e.g. ids 12 and 15 give
                                // "12,15,". Only the scene type reports this list; the other form
                                // types report the last id alone.
                                fileId = fileId + String.valueOf(allRecords) + ",";
                                category = cube.getPath();
                            }
                        }

                        //代表是场景 返回多个文件id
                        if("formModeScene".equals(demotype)){
                            jsonObject.put("fileId", fileId);
                        }else{
                            // For formMode and formModeApp only the last attachment id is
                            // reported, together with its name, type and original size from
                            // EcodeUtil.imageFile.
                            jsonObject.put("fileId", allRecords);
                            Map<String,Object> map = EcodeUtil.imageFile(allRecords);
                            jsonObject.put("name", map.get("name"));
                            jsonObject.put("type",map.get("type"));
                            jsonObject.put("origSize",map.get("origSize"));
                        }
                    } else {
                        // Other types store the downloaded file as one attachment and also report
                        // its path.
                        int allRecords = EcodeUtil.newAttachment(file);
                        if(allRecords <= 0 ){
                            jsonObject.put("msg", ExceptionEnum.DEMO_DOWNLOAD_FAIL.getMessage());
                            jsonObject.put("code",ExceptionEnum.DEMO_DOWNLOAD_FAIL.getCode());
                            return jsonObject.toJSONString();
                        }
                        jsonObject.put("fileId", allRecords);
                        jsonObject.put("path", category);
                    }

                    // failedList must be present in a successful response; a missing one throws
                    // here. The total counts the comma-separated ids sent, e.g. "a,b,c" with one
                    // failure reports 3 chosen and 1 not imported.
                    if(failedList.size()>0){
                        String [] split = ids.split(",");
                        jsonObject.put("info", "共选择" + split.length + "个应用，" + "其中" + failedList.size() + "个不适配当前版本未导入");
                    }
                    jsonObject.put("api_status", true);
                    jsonObject.put("code", 0);
                    // appIdInfo from the reply is passed back as is.
                    jsonObject.put("appIdInfo",appIdInfo);
                }
            }
        } catch (Exception e) {
            // Any exception here ends as DEMO_DOWNLOAD_FAIL with api_status false.
            e.printStackTrace();
            jsonObject.put("msg", ExceptionEnum.DEMO_DOWNLOAD_FAIL.getMessage());
            jsonObject.put("code",ExceptionEnum.DEMO_DOWNLOAD_FAIL.getCode());
        }
        return jsonObject.toJSONString();
    }

    /**
     * Joins by plain concatenation, so base must already end with a separator. Both sides are
     * canonicalised, which resolves ".." and symbolic links, and the name is rejected unless it
     * lands strictly inside base. Example: base "/tmp/dl/" with "../x.zip" resolves to
     * "/tmp/x.zip" and throws. Path.startsWith compares whole name elements, so "/tmp/dl2/x.zip"
     * is not inside "/tmp/dl" either. A name resolving to base itself is rejected too, since bytes
     * cannot be written to a directory.
     */
    private static String resolveInFolder(String base, String name) throws IOException {
        String target = base + name;
        Path basePath = new File(base).getCanonicalFile().toPath();
        Path targetPath = new File(target).getCanonicalFile().toPath();
        if (!targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    /**
     * Packs the app folder filePath/appId into a zip inside a zip and uploads it with either a
     * token or an account and password. status is always true; api_status marks business success.
     */
    public String dataUpload(String title ,String appId,String filePath ,String demotype
            ,String cs_token,String account,String password,User user){
        JSONObject result = new JSONObject();
        result.put("status", true);
        result.put("api_status", false);//业务层标识成功
        InputStream is = null;
        try {
            // All four identifying fields are required. The credentials are checked later, after
            // the archives are built.
            if(StringUtils.isBlank(demotype) || StringUtils.isBlank(filePath)
                    || StringUtils.isBlank(appId) || StringUtils.isBlank(title)){
                result.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
                result.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
                return result.toJSONString();
            }
            String  rootPath = EcodeUtil.getRootPath();
            // A fresh uuid directory per call keeps concurrent uploads from sharing files.
            String path = rootPath + PathConst.EXPORT_TMPFILE + EcodeUtil.uuid();
            String targetPath = path + File.separator;
            File file = new File(targetPath);
            if(!file.exists()){
                file.mkdirs();
            }
            // The app folder must exist as filePath/appId.
            File srcFile = new File(filePath + File.separator + appId);
            if(!srcFile.exists()){
                result.put("msg", ExceptionEnum.NOT_EXIST_FOLDER.getMessage());
                result.put("code", ExceptionEnum.NOT_EXIST_FOLDER.getCode());
                return result.toJSONString();
            }
            FileUtils.copy(srcFile,file);//复制文件
            // After the copy, the app folder sits inside the work folder under its own name.
            File temp = new File(targetPath + srcFile.getName());
            File [] files = temp.listFiles();
            for(File f:files){
                String fName = f.getName();
                //只读取image文件夹
                if(fName.equals("image")  && f.isDirectory()){

                    // The image folder is copied up beside the inner zip, so it ends up outside
                    // appId.zip in the outer package.
                    FileUtils.copy(f,new File(path));//复制文件
                }
            }
            //先压缩成一个zip包,再打成一个zip包
            String zipPath = path + File.separator + appId + ".zip";
            // Two levels of packing: the app folder becomes appId.zip inside the working
            // directory, then the copied app folder is deleted so the outer zip of the directory
            // does not contain it a second time.
            File zipFile = new File(zipPath);
            File orgin = new File(targetPath + appId);
            ZipUtil.zipFiles(zipFile,"",orgin);

            //这里删除临时文件  使用文件路径检索
            FileUtils.forceDelete(orgin);
            //再文件打成一个压缩包
            Map<String,String> params = new HashMap<>();
            // The outer zip is written next to the working directory, not inside it, so it never
            // has to contain itself.
            String upZipPath = path + ".zip";
            File upZipFile = new File(upZipPath);
            //最终打包压缩
            ZipUtil.zipFiles(upZipFile,"",new File(path));
            EcodeKeyDao eDao = new EcodeKeyDao();
            String publicKey = eDao.getKey();
            Base64 base64 = new Base64();
            // A token takes precedence; account and password are required only when no token is
            // given.
            if(StringUtils.isBlank(cs_token)){
                if(StringUtils.isBlank(account) || StringUtils.isBlank(password)){
                    result.put("msg", ExceptionEnum.INVALID_ACCOUNT_OR_PASSWORD.getMessage());
                    result.put("code",ExceptionEnum.INVALID_ACCOUNT_OR_PASSWORD.getCode());
                    return result.toJSONString();
                }
                try{
                    // Each credential is Base64-encoded, RSA-encrypted with the stored public key,
                    // then Base64-encoded again as text.
                    byte [] accountByte = RSA.encryptByPublicKey(base64.encode(account.getBytes()), publicKey);
                    byte [] passwordByte = RSA.encryptByPublicKey(base64.encode(password.getBytes()), publicKey);
                    account = base64.encodeAsString(accountByte);
                    password = base64.encodeAsString(passwordByte);
                    params.put("account",account);
                    params.put("password",password);
                }catch (Exception e){
                    // This exception is caught by the outer catch, so the caller sees api_status
                    // false without a msg or code.
                    throw new EcodeException(ExceptionEnum.ENCRYPT_ERROR);
                }
            }else{
                try{
                    byte [] tokenByte = RSA.encryptByPublicKey(base64.encode(cs_token.getBytes()),publicKey);
                    cs_token = base64.encodeAsString(tokenByte);
                    params.put("cs_token",cs_token);
                }catch (Exception e){
                    throw new EcodeException(ExceptionEnum.ENCRYPT_ERROR);
                }

            }
            // These fields go out without rsaEncrypt and without an encrypt marker, and no
            // clientIp is added here, unlike moduleUpload.
            params.put("title",URLEncoder.encode(title,"UTF-8"));
            params.put("demotype",demotype);
            params.put("folderId",appId);
            params.put("ecodeVersion", EcodeUtil.ecodeVersion());
            params.put("serverIp",EcodeUtil.serverIp());
            params.putAll(EcodeUtil.license());
            params.putAll(EcodeUtil.userInfo(user.getUID()));

            //此处为普通的上传接口
            String api = "/v5/ecode/moduleUpload";
            String url = EcodeUtil.cloudStoreUrl() + api;

            HttpManager httpManager = new HttpManager();
            String contentType = "multipart/form-data;charset=utf-8";
            String fileKey = "file";

            Map<String, String> headers = new HashMap<String, String>();
            headers.put("cloudstore", "ecode");
            headers.put("Accept", "application/json");

            is = new FileInputStream(upZipPath);
            // If uploadFile throws, the stream is closed by the finally block instead.
            String res = httpManager.uploadFile(url, is, upZipFile.getName(), contentType, fileKey, params,headers);
            is.close();
            if(StringUtils.isBlank(res)){
                result.put("msg", ExceptionEnum.UPLOAD_FAILED.getMessage());
                result.put("code",ExceptionEnum.UPLOAD_FAILED.getCode());

                return result.toJSONString();
            }else {
                // A non-blank response goes through parseParams; text that is not JSON with a
                // status becomes the failure JSON.
                return EcodeUtil.parseParams(res);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            try {
                if(is != null){
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result.toJSONString();
    }


    /**
     * 检测版这是否有升级
     * @param  typeId 目录id
     * @return Map<String,Object>
     */
    public Map<String,Object> checkDemoVersion(String typeId){
        // Returns an empty map when typeId is blank or the folder has no initial app ids.
        Map<String,Object> map = new HashMap<String,Object>();
        String uuidStr = "";
        CodeFolderDao codeFolderDao = new CodeFolderDao();
        if(StringUtils.isNotBlank(typeId)){
            // initialappids gives the uuid text for the type's folders. It is sent to the cloud as
            // is, and a blank value skips the call.
            uuidStr = codeFolderDao.initialappids(typeId);
            if(StringUtils.isNotBlank(uuidStr)){
                map = getVersionByUuid(uuidStr, typeId);
            }
        }
        return map;
    }
    /**
     * @return Map<String,Object>uuid，相关信息的map
     * @param uuidStr 判断升级时传给后台的uuid
     */
    public Map<String,Object> getVersionByUuid(String uuidStr,String typeId){
        // Returns a map from folder id to the version the server reports; any error, a false
        // status or a blank reply gives an empty map.
        Map<String,Object> map = new HashMap<String,Object>();
        try {
            if(!StringUtils.isNotBlank(uuidStr)){
                return map;
            }
            HashMap<String, String> params = new HashMap<>();
            params.put("uuids", uuidStr);
            String api = "/v5/ecode/checkDemoVersion";
            String url = EcodeUtil.cloudStoreUrl() + api;
            EcodeKeyDao eDao = new EcodeKeyDao();
            String publicKey = eDao.getKey();
            Base64 base64 = new Base64();
            //对内容进行加密操作
            Iterator<Map.Entry<String,String>> iters = params.entrySet().iterator();
            String key = "";
            String value = "";
            // Only the uuids field is present, so the loop encrypts just that value. The encrypt
            // marker is added after the loop.
            while(iters.hasNext()){
                Map.Entry<String,String> entry = iters.next();
                key = entry.getKey();
                value = entry.getValue();
                if("account".equals(key) ||"password".equals(key) || "cs_token".equals(key)){
                    continue;
                }
                value = rsaEncrypt(value,base64,publicKey);
                params.put(key,value);
            }
            params.put("encrypt","0");
            com.pritavel.dev.api.util.HttpManager hm = new com.pritavel.dev.api.util.HttpManager();
            // The request goes as a JSON body through the api.util HttpManager.
            String  datas = hm.postJsonDataSSL(url,JSON.toJSONString(params));
            if(StringUtils.isNotBlank(datas)){
                JSONObject res = JSONObject.parseObject(datas);
                // A missing status field makes this cast throw, which the catch turns into an
                // empty map.
                boolean status = (boolean)res.get("status");
                if(!status){
                    return map;
                }
                JSONObject versionMap = new JSONObject();
                // data maps each uuid to an info object with its version. handleRes matches that
                // map against the local folders of typeId.
                versionMap = (JSONObject)res.get("data");
                map = handleRes(versionMap,typeId);
                return map;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * Only folders of typeId whose initial app id appears as a key in res get an entry; others are
     * left out rather than mapped to null.
     */
    public Map<String,Object> handleRes(JSONObject res,String typeId){
        Map<String,Object> map = new HashMap<String,Object>();
        try {
            CodeFolderDao codeFolderDao = new CodeFolderDao();
            String [] idArr = typeId.split(",");
            List<Folder> lists = new ArrayList<Folder>();
            // getDemoFolder returns the demo folders of typeId, and each one is matched by its
            // initial app id.
            List<Folder> list = codeFolderDao.getDemoFolder(typeId);
            if(list.size() > 0){
                lists.addAll(list);
            }
            if(lists.size()>0){
                for (int i = 0; i < lists.size(); i++) {
                    Folder f = lists.get(i);
                    String uuid = f.getInitialAppId();
                    if(res.containsKey(uuid)){
                        JSONObject info = res.getJSONObject(uuid);
                        // Entries map the local folder id to the version. For example, folder f1
                        // with initial app id u1 and a reply {"u1":{"version":"2"}} gives
                        // {f1:"2"}.
                        map.put(f.getId(), info.get("version"));
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }



    /**
     * @return Map<String,Object>存储uuid，相关信息的map
     * @param folderId 节点id
     */
    public Map<String,Object> checkVersionSubmit(String folderId){
        // Returns null when the folder does not exist but an empty map on other failures, so
        // callers need to handle both.
        Map<String,Object> map = new HashMap<String,Object>();
        try {
            CodeFolderDao codeFolderDao = new CodeFolderDao();
            Folder folder = codeFolderDao.getFolderById(folderId);
            if(folder == null){
                return null;
            }
            HashMap<String, String> params = new HashMap<>();
            String appId = folder.getId();
            // The folder's own id is sent as the uuid, and the reply is looked up under that same
            // id.
            params.put("uuids", appId);
            String api = "/v5/ecode/checkDemoVersion";
            String url = EcodeUtil.cloudStoreUrl() + api;
            com.pritavel.dev.api.util.HttpManager hm = new com.pritavel.dev.api.util.HttpManager();
            // Unlike getVersionByUuid, the uuid is sent without rsaEncrypt and without an encrypt
            // marker.
            String  datas = hm.postJsonDataSSL(url,JSON.toJSONString(params));
            if(StringUtils.isNotBlank(datas)){
                JSONObject res = JSONObject.parseObject(datas);
                boolean status = (boolean)res.get("status");
                if(!status){
                    return map;
                }
                JSONObject versionMap = res.getJSONObject("data");
                // A reply without this id gives an empty map, as does a false status.
                if(versionMap.containsKey(appId)){
                    JSONObject info = versionMap.getJSONObject(appId);
                    map.put(folder.getId(), info.get("version"));
                }
                return map;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * 一次性导出所有的相关信息，以zip包的形式进行导出 demo类型
     * docViewTemplate 文档视图模版
     * workflowChart工作流程图
     * workflowPath工作流程对应路径
     * formDisplayTemplate 表单显示模版
     * formPrintTemplate 表单打印模版
     * formMobileTemplate 表单移动模版
     * dataCenterApp 数据中心应用
     * dataCenterForm 数据中心表单
     * portalElementStyleLib 门户元素样式库
     * loginPortal 登陆页面
     * <p>
     * 主要需要的参数：
     * demoType：demo的类型
     * 文档视图模版
     * title 应用名称
     * moduleId 模块值
     * <p>
     * 工作流程图
     * isbill 是否单据
     * formid 表单ID
     * title 应用名称
     * <p>
     * 工作流程对应路径
     * appId 流程ID
     * exportForm :是否包含表单
     * fileName :应用名称
     * <p>
     * 表单显示模版、打印模版、移动模版
     * appId 表单ID
     * <p>
     * 数据中心应用
     * appId 应用ID
     * <p>
     * 数据中心表单：
     * appId  表单ID
     * <p>
     * 门户元素样式库
     * moduleId 模块值
     * <p>
     * 登陆页面
     * moduleId 模块值
     *
     * <p>
     * 移动建模皮肤导出
     * appId 应用id
     * title 应用名称
     *
     * <p>
     * 移动建模模板导出
     * appId 应用id
     * title 应用名称
     *
     * <p>
     * 移动建模自定义功能导出
     * appId 应用id
     * 移动建模API导出
     * appId 应用id
     * title 应用名称
     *
     * <p>
     * 移动建模应用
     * appId 应用id
     * title 应用名称
     *
     * <p>
     * 建模应用导出
     * appId 应用id
     * moduleId 模块值
     *
     * <p>
     * 建模表单导出
     * appId 应用id
     * moduleId 模块值
     *
     * <p>
     * 建模场景设计
     * appId 场景id
     */
    public String exportZip(HttpServletRequest request, HttpServletResponse response) {
        // Every reply carries "status" true; only "api_status" tells success from failure. It
        // turns true only on a success path, which also sets "filePath" and "appid".
        JSONObject result = new JSONObject();
        result.put("status", true);
        result.put("api_status", false);
        try {
            User user = HrmUserVarify.getUser(request, response);
            String demoType = request.getParameter("demoType");
            if (StringUtils.isBlank(demoType)) {
                result.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
                result.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
                return result.toJSONString();
            }
            // The permission check is keyed on demoType and runs before any branch. A demoType
            // that passes it but matches no branch returns "api_status" false with no "code" or
            // "msg".
            boolean flag = EcodeUtil.checkPerMission(user, demoType);
            if (!flag) {
                result.put("msg", ExceptionEnum.NO_PERMISSION.getMessage());
                result.put("code", ExceptionEnum.NO_PERMISSION.getCode());
                return result.toJSONString();
            }
            // The document view export returns its folder as "folderPath" and its id as "appid".
            // These become the reply's "filePath" and "appid".
            if ("docViewTemplate".equals(demoType)) {
                String title = request.getParameter("title");
                String moduleId = request.getParameter("moduleId");
                ExportHtmlViewMould exportHtmlViewMould = new ExportHtmlViewMould();
                // moduleId must be an integer string; null or text throws NumberFormatException,
                // which is caught below.
                Map<String, String> res = exportHtmlViewMould.toExport(Integer.valueOf(moduleId).intValue(), false, title);
                if (res != null) {
                    //执行成功，导出成功

                    result.put("api_status", true);
                    result.put("filePath", res.get("folderPath"));
                    result.put("appid", res.get("appid"));
                } else {
                    result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                    result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                }
            } else if ("workflowChart".equals(demoType)) {
                // The workflow chart export takes the form flag, form id and title in a parameter
                // map, and returns null on failure.
                String isBill = request.getParameter("isbill");
                String formId = request.getParameter("formid");
                String title = request.getParameter("title");
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("isbill", isBill);
                params.put("formid", formId);
                params.put("title", title);
                ExportFormUtil exportFormUtil = new ExportFormUtil(user, params);
                Map<String, Object> map = exportFormUtil.exportForm();
                if (map != null) {
                    //执行成功，导出成功
                    result.put("api_status", true);
                    result.put("filePath", map.get("filePath"));
                    result.put("appid", map.get("appId"));
                } else {
                    result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                    result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                }
            } else if ("workflowPath".equals(demoType)) {
                // Both appId and exportForm must be integer strings; a missing parameter throws
                // before any export work starts.
                int wfId = Integer.parseInt(request.getParameter("appId"));
                int exportForm = Integer.parseInt(request.getParameter("exportForm"));
                String fileName = request.getParameter("fileName");
                ExportWorkflowBaseUtil exportWorkflowBaseUtil = new ExportWorkflowBaseUtil(user);
                Map<String, Object> map = exportWorkflowBaseUtil.exportWorkflowBase(wfId, fileName, exportForm);
                // Unlike the other branches, this one judges success by the "status" flag in the
                // map, not by a null map. A null map or null flag throws and lands in the catch.
                boolean status = (Boolean) map.get("status");
                if (!status) {
                    result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                    result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                } else {
                    String appId = (String) map.get("appId");
                    // "fileId" must be an Integer in the map; the cast fails on any other type.
                    int fileId = (Integer) map.get("fileId");
                    String name = "workflow.wewf";
                    // The workflow data is written under the app's own "datas" folder. The reply
                    // below reports a fixed tmpFile directory, with "appid" sent alongside.
                    String tmpPath = EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE + appId + File.separator + "datas" + File.separator;
                    File file = new File(tmpPath);
                    // mkdirs creates any missing parents, and its result is not checked; a failure
                    // shows up only when the file is written.
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    // The file name is fixed, so a repeat export for the same appId writes the
                    // same "workflow.wewf" path.
                    FileUtils.touch(fileId, new File(tmpPath + name));
                    String filePath = EcodeUtil.getRootPath() + "cloudstore" + File.separator + "system" + File.separator + "tmpFile";
                    result.put("api_status", true);
                    result.put("filePath", filePath);
                    result.put("appid", appId);
                }

            } else if ("formDisplayTemplate".equals(demoType) || "formPrintTemplate".equals(demoType) || "formMobileTemplate".equals(demoType)) {
                // The same "layoutids" export serves all three template kinds; demoType only
                // selects this branch and is not passed on.
                String id = request.getParameter("appId");
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("layoutids", id);
                ExportFormHtmlUtil exportFormHtmlUtil = new ExportFormHtmlUtil(user, params);
                Map<String, Object> map = exportFormHtmlUtil.exportForm();
                if (map != null) {
                    //执行成功，导出成功
                    result.put("api_status", true);
                    result.put("filePath", map.get("filePath"));
                    result.put("appid", map.get("appId"));
                } else {
                    result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                    result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                }
            } else if ("dataCenterApp".equals(demoType)) {
                // The data center app export takes its ids under "appids", while the form export
                // below takes them under "keys".
                String appIds = request.getParameter("appId");
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("appids", appIds);
                ExportAppUtil exportAppUtil = new ExportAppUtil(params, user);
                Map<String, Object> map = exportAppUtil.exportApp();
                if (map != null) {
                    //执行成功，导出成功
                    result.put("api_status", true);
                    result.put("filePath", map.get("filePath"));
                    result.put("appid", map.get("appId"));
                } else {
                    result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                    result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                }
            } else if ("dataCenterForm".equals(demoType)) {
                String appIds = request.getParameter("appId");
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("keys", appIds);
                ExportSheetUtil exportAppUtil = new ExportSheetUtil(params, user);
                Map<String, Object> map = exportAppUtil.startExportSheet();
                if (map != null) {
                    //执行成功，导出成功
                    result.put("api_status", true);
                    result.put("filePath", map.get("filePath"));
                    result.put("appid", map.get("appId"));
                } else {
                    result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                    result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                }
            } else if ("portalElementStyleLib".equals(demoType)) {
                String appIds = request.getParameter("moduleId");
                Map<String, Object> map = PortalUtils.getElementStyle(appIds);
                // This branch tests size() rather than null, so an empty map is a failure. It
                // reports UPLOAD_FAILED, not NOT_EXIST_CODE.
                if (map.size() > 0) {
                    result.put("api_status", true);
                    result.put("filePath", map.get("filePath"));
                    result.put("appid", map.get("appId"));
                } else {
                    result.put("code", ExceptionEnum.UPLOAD_FAILED.getCode());
                    result.put("msg", ExceptionEnum.UPLOAD_FAILED.getMessage());
                }

            } else if ("loginPortal".equals(demoType)) {
                String appIds = request.getParameter("moduleId");
                Map<String, Object> map = PortalUtils.getLogin(appIds);
                // The login export reports failure with UPLOAD_FAILED, like the style library
                // branch.
                if (map != null) {
                    result.put("api_status", true);
                    result.put("filePath", map.get("filePath"));
                    result.put("appid", map.get("appId"));
                } else {
                    result.put("code", ExceptionEnum.UPLOAD_FAILED.getCode());
                    result.put("msg", ExceptionEnum.UPLOAD_FAILED.getMessage());
                }
            } else if ("mobileModeSkin".equals(demoType)) {
                String title = request.getParameter("title");
                String appIds = request.getParameter("appId");
                // The skin export takes the app ids and title. Its map reports the result under
                // "msg", "path" and "uuid".
                Map<String, Object> map = ImpExpMobilemodeSkinUtil.getSkinExportPath(appIds, title);
                String msg = (String) map.get("msg");
                // In the mobile-mode branches a blank "msg" means success. On failure only "msg"
                // is set, with no "code". The result keys are "path" and "uuid", not "filePath"
                // and "appId".
                if (StringUtils.isBlank(msg)) {
                    //执行成功，导出成功
                    result.put("api_status", true);
                    result.put("filePath", map.get("path"));
                    result.put("appid", map.get("uuid"));
                } else {
                    //返回错误信息
                    result.put("msg", msg);
                }
            } else if ("mobileModeTemplate".equals(demoType)) {
                String title = request.getParameter("title");
                String appIds = request.getParameter("appId");
                Map<String, Object> map = ImpExpMobilemodeTemplateUtil.getTemplateExportPath(appIds, title);
                String msg = (String) map.get("msg");
                if (StringUtils.isBlank(msg)) {
                    //执行成功，导出成功
                    result.put("api_status", true);
                    result.put("filePath", map.get("path"));
                    result.put("appid", map.get("uuid"));
                } else {
                    //返回错误信息
                    result.put("msg", msg);
                }
            } else if ("mobileModeFunction".equals(demoType)) {
                // The title is read but not used; the function export takes the user's language
                // instead.
                request.getParameter("title");
                String appIds = request.getParameter("appId");
                Map<String, Object> map = ImpExpMobilemodeFunctionUtil.getFunctionExportPath(appIds, user.getLanguage());
                String msg = (String) map.get("msg");
                if (StringUtils.isBlank(msg)) {
                    //执行成功，导出成功
                    result.put("api_status", true);
                    result.put("filePath", map.get("path"));
                    result.put("appid", map.get("uuid"));
                } else {
                    //返回错误信息
                    result.put("msg", msg);
                }
            } else if ("mobileModeApi".equals(demoType)) {
                String title = request.getParameter("title");
                String appIds = request.getParameter("appId");
                Map<String, Object> map = ImpExpMobilemodeAPIUtil.getAPIExportPath(appIds, title, user.getLanguage());
                String msg = (String) map.get("msg");
                if (StringUtils.isBlank(msg)) {
                    //执行成功，导出成功
                    result.put("api_status", true);
                    result.put("filePath", map.get("path"));
                    result.put("appid", map.get("uuid"));
                } else {
                    //返回错误信息
                    result.put("msg", msg);
                }
            } else if ("mobileModeApp".equals(demoType)) {
                String appId = request.getParameter("appId");
                String title = request.getParameter("title");
                // appId must be an integer string here, unlike the other mobile-mode exports,
                // which take it as text.
                Map<String, Object> map = ImpExpMobilemodeAppUtil.getAppExportPath(Integer.valueOf(appId), title);
                String msg = (String) map.get("msg");
                if (StringUtils.isBlank(msg)) {
                    //执行成功，导出成功
                    result.put("api_status", true);
                    result.put("filePath", map.get("path"));
                    result.put("appid", map.get("uuid"));
                } else {
                    //返回错误信息
                    result.put("msg", msg);
                }
            } else if ("formModeApp".equals(demoType)) {
                String id = request.getParameter("appId");
                String moduleId = request.getParameter("moduleId");
                String cubeFilePath = "";
                // Only appId is required. moduleId is passed to getAppId unchecked and can be
                // null.
                if (StringUtils.isBlank(id)) {
                    result.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
                    result.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
                    return result.toJSONString();
                }
                FormmodeImpExpService formmodeImpExpService = new FormmodeImpExpService();
                // getExpFilePath returns the export file's path and name. The file is then copied
                // into the app's datas folder under the export temp path.
                Map<String, String> map = formmodeImpExpService.getExpFilePath(id);
                cubeFilePath = map.get("filePath");
                String fileName = map.get("fileName");
                // A blank path from the service and a path with no file on disk both report
                // NOT_EXIST_CODE.
                if (StringUtils.isBlank(cubeFilePath)) {
                    result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                    result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                    return result.toJSONString();
                }
                File cubeFile = new File(cubeFilePath);
                if (!cubeFile.exists()) {
                    result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                    result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                    return JSON.toJSONString(result);
                }
                EcodeModuleDao moduleDao = new EcodeModuleDao();
                // The target app folder comes from moduleId and the "formModeApp" type, not from
                // the exported id.
                String appId = moduleDao.getAppId(moduleId, "formModeApp");
                String path = EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE + appId + File.separator + "datas";
                File tmpFile = new File(path);
                if (!tmpFile.exists()) {
                    tmpFile.mkdirs();
                }
                // The copy keeps the file name the service gave. Unlike the formMode branch,
                // nothing is deleted first, so an existing file of that name is left to
                // FileUtils.copy.
                File toFile = new File(path + File.separator + fileName);
                FileUtils.copy(cubeFile, toFile);
                result.put("appid", appId);
                // The reply carries the fixed tmpFile directory; "appid" tells which subfolder
                // holds the copy.
                result.put("filePath", EcodeUtil.getRootPath() + "cloudstore" + File.separator + "system" + File.separator + "tmpFile");
                result.put("api_status", true);
            } else if ("formMode".equals(demoType)) {
                String id = request.getParameter("appId");
                String moduleId = request.getParameter("moduleId");
                String cubeFilePath = "";
                // Same flow as formModeApp, but the app folder is looked up with the "formMode"
                // type.
                if (StringUtils.isBlank(id)) {
                    result.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
                    result.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
                    return result.toJSONString();
                }
                FormmodeImpExpService formmodeImpExpService = new FormmodeImpExpService();
                Map<String, String> map = formmodeImpExpService.getExpFilePath(id);
                cubeFilePath = map.get("filePath");
                String fileName = map.get("fileName");
                if (StringUtils.isBlank(cubeFilePath)) {
                    result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                    result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                    return result.toJSONString();
                }
                File cubeFile = new File(cubeFilePath);
                if (!cubeFile.exists()) {
                    result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                    result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                    return JSON.toJSONString(result);
                }
                EcodeModuleDao moduleDao = new EcodeModuleDao();
                String appId = moduleDao.getAppId(moduleId, "formMode");
                String path = EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE + appId + File.separator + "datas";
                File tmpFile = new File(path);
                if (!tmpFile.exists()) {
                    tmpFile.mkdirs();
                }
                File toFile = new File(path + File.separator + fileName);
                // Any earlier export with the same file name is removed before copying, so the
                // folder holds only the latest copy.
                if (toFile.exists()) {
                    FileUtils.forceDelete(toFile);
                }
                FileUtils.copy(cubeFile, toFile);
                result.put("appid", appId);
                result.put("filePath", EcodeUtil.getRootPath() + "cloudstore" + File.separator + "system" + File.separator + "tmpFile");
                result.put("api_status", true);
            } else if ("formModeScene".equals(demoType)) {
                String id = request.getParameter("appId");
                String cubeFilePath = "";
                // Scene export needs only appId; there is no moduleId in this branch.
                if (StringUtils.isBlank(id)) {
                    result.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
                    result.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
                    return result.toJSONString();
                }
                SceneDesignService sceneDesignService = new SceneDesignService();
                // The scene export returns only a file path, which is checked for blankness and
                // existence before copying.
                Map<String, String> map = sceneDesignService.exportSceneDesign(id, user);
                cubeFilePath = map.get("filePath");
                if (StringUtils.isBlank(cubeFilePath)) {
                    result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                    result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                    return result.toJSONString();
                }
                File cubeFile = new File(cubeFilePath);
                // The path is logged before the existence check, so it is recorded even when the
                // file is missing.
                new BaseBean().writeLog("文件路径 ：" + cubeFilePath);
                if (!cubeFile.exists()) {
                    result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                    result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                    return JSON.toJSONString(result);
                }
                EcodeModuleDao moduleDao = new EcodeModuleDao();
                // The folder is looked up by the scene id itself with the "formModeScene" type,
                // not by a module value.
                String appId = moduleDao.getAppId(id, "formModeScene");
                String path = EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE + appId + File.separator + "datas";
                File tmpFile = new File(path);
                if (!tmpFile.exists()) {
                    tmpFile.mkdirs();
                }
                // The copy is named after the source file, since the scene service returns no
                // separate file name.
                File toFile = new File(path + File.separator + cubeFile.getName());
                FileUtils.copy(cubeFile, toFile);
                result.put("appid", appId);
                result.put("filePath", EcodeUtil.getRootPath() + "cloudstore" + File.separator + "system" + File.separator + "tmpFile");
                result.put("api_status", true);
            }
        } catch (Exception e) {
            // Exceptions are printed, and the reply keeps api_status false with no code.
            e.printStackTrace();
        }
        return result.toJSONString();
    }

    /**
     * @Title: importZip
     * @Description: 上传zip包
     */
    public String importZip(HttpServletRequest request, HttpServletResponse response) {
        // Imports a file already on the server, given by the path parameter, with the importer for
        // its demoType. The reply starts with api_status true. A branch sets it false with the
        // importer's message when the import reports failure, and any exception sets it false with
        // no message. Types that match no branch return the initial success reply.
        JSONObject result = new JSONObject();
        result.put("status", true);
        result.put("api_status", true);
        try {

            User user = HrmUserVarify.getUser(request, response);
            String demoType = request.getParameter("demoType");
            // A blank demoType is refused before the permission check.
            if (StringUtils.isBlank(demoType)) {
                result.put("api_status", false);
                result.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
                result.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
                return result.toJSONString();
            }
            boolean flag = EcodeUtil.checkPerMission(user, demoType);
            if (!flag) {
                result.put("api_status", false);
                result.put("msg", ExceptionEnum.NO_PERMISSION.getMessage());
                result.put("code", ExceptionEnum.NO_PERMISSION.getCode());
                return result.toJSONString();
            }
            // Most branches use path as given. The element style, login and scene branches import
            // by the fileid attachment instead.
            String path = request.getParameter("path");
            if ("docViewTemplate".equals(demoType)) {
                request.getParameter("fileid");
                ImportHtmlViewMould importHtmlViewMould = new ImportHtmlViewMould();
                // A status of "0" means failure. A map without status throws, which ends as
                // api_status false.
                Map<String, String> map = importHtmlViewMould.toImport(path, -1, "", user);
                if (map.get("status").equals("0")) {
                    result.put("api_status", false);
                    result.put("msg", map.get("msg"));
                }
                return JSON.toJSONString(result);
            } else if ("workflowChart".equals(demoType)) {
                request.getParameter("fileid");
                Map<String, Object> param = new HashMap<>();
                param.put("param_ip", EcodeUtil.serverIp());
                // The server IP is passed to the importer as param_ip.
                ImportFormUtil importFormUtil = new ImportFormUtil(user, param);
                Map<String, Object> map = importFormUtil.importForm(path);
                boolean status = (boolean) map.get("status");
                if (!status) {
                    result.put("api_status", false);
                    result.put("msg", map.get("errormsg"));
                }
                return JSON.toJSONString(result);
            } else if ("workflowPath".equals(demoType)) {
                //流程导入
                int fileId = 0;
                // importForm must be an integer. isbill defaults to 1 and the form id to -1 when
                // they are absent.
                int importForm = Integer.parseInt(request.getParameter("importForm"));
                String workflowName = request.getParameter("workflowName");
                String typeId = request.getParameter("typeId");
                String subcompanyId = request.getParameter("subcompanyId");
                String description = request.getParameter("description");
                String orderNum = request.getParameter("orderNum");
                String formName = request.getParameter("formName");
                String formId = request.getParameter("formId");
                String isbill1 = request.getParameter("isbill");
                int isbill = 1;
                if (StringUtils.isNotBlank(isbill1)) {
                    isbill = Integer.parseInt(isbill1);
                }
                int formIdd = -1;
                if (StringUtils.isNotBlank(formId)) {
                    formIdd = Integer.valueOf(formId);
                }
                // The upload is unpacked into the export temp folder. Each entry whose name
                // contains ".zip" is unpacked in turn, and every ".wewf" file in its datas folder
                // becomes an attachment. When several match, the last id is used; with none,
                // fileId stays 0.
                String root = ZipUtil.unzip(path, EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE);
                File file = new File(root);
                File[] files = file.listFiles();
                for (File f : files) {
                    if (f.getName().contains(".zip")) {
                        String filpath = ZipUtil.unzip(f.getAbsolutePath(), EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE);
                        path = filpath + File.separator + "datas";
                        File file1 = new File(path);
                        File[] files1 = file1.listFiles();
                        for (File fd : files1) {
                            if (fd.getName().contains(".wewf")) {
                                int i = EcodeUtil.newAttachment(fd);
                                fileId = i;
                            }
                        }
                    }
                }
                ImportWorkflowBaseUtil util = new ImportWorkflowBaseUtil(user);
                // The workflow name, type, subcompany, description and order become a WfInfoBean,
                // and the form settings are added to it.
                WfInfoBean bean = new WfInfoBean(workflowName, typeId, subcompanyId, description, orderNum);
                bean.setFormInfo(formName, importForm, formIdd, isbill);
                Map<String, Object> map = util.importWorkflowBase(fileId, EcodeUtil.clientIp(request), bean);
                boolean status = (boolean) map.get("status");
                if (!status) {
                    result.put("api_status", false);
                    // On failure the whole importer map is merged into the reply, so its keys,
                    // including its false status, overwrite the reply's.
                    result.putAll(map);
                } else {
                    String workflowId = (String) map.get("workflowId");
                    EcodeModuleDao moduleDao = new EcodeModuleDao();

                    // A successful import is recorded for the workflowPath module under the new
                    // workflow id and name.
                    moduleDao.importToFolder(workflowId, workflowName, "workflowPath", user);

                    result.put("workflowId", workflowId);
                }

            } else if ("formDisplayTemplate".equals(demoType) || "formPrintTemplate".equals(demoType) || "formMobileTemplate".equals(demoType)) {
                //表单导入
                String fileid = request.getParameter("fileid");
                Map<String, Object> param = new HashMap<>();
                // The form template importer gets the attachment id as "fileid" along with the
                // path.
                param.put("fileid", fileid);

                ImportFormHtmlUtil htmlUtil = new ImportFormHtmlUtil(user, param);
                Map<String, Object> map = htmlUtil.importForm(path);
                boolean status = (boolean) map.get("status");
                if (!status) {
                    result.put("api_status", false);
                    result.putAll(map);
                } else {
                    // Successful template imports are recorded with the fixed id "1" and no name
                    // for this demo type.
                    EcodeModuleDao moduleDao = new EcodeModuleDao();
                    //这里的demoType正好就是表单的demoType
                    moduleDao.importToFolder("1", null, demoType, user);
                }
            } else if ("dataCenterApp".equals(demoType)) {
                request.getParameter("fileid");
                UploadAppUtil uploadAppUtil = new UploadAppUtil("", path, user);
                String ids = request.getParameter("ids");

                // ids selects which apps of the package are imported.
                uploadAppUtil.setNowChooseAppNum(ids);
                Map<String, Object> map = uploadAppUtil.uploadAppData();
                // The app importer signals failure only through an "errormsg" key.
                if (map.containsKey("errormsg")) {
                    result.put("api_status", false);
                    result.put("msg", map.get("errormsg"));
                }

            } else if ("dataCenterForm".equals(demoType)) {
                request.getParameter("fileid");
                UploadReportUtil reportUtil = new UploadReportUtil("", path, user);
                Map<String, Object> map = reportUtil.startUpload();
                // The form importer reports status as the text "true". Anything else counts as
                // failure.
                String status = (String) map.get("status");
                if (!"true".equals(status)) {
                    result.put("api_status", false);
                    result.put("msg", map.get("errormsg"));
                } else if ("true".equals(status)) {

                }

            } else if ("portalElementStyleLib".equals(demoType)) {
                String attachmentId = request.getParameter("fileid");
                // The element style and login imports take the fileid attachment as a number, so
                // non-numeric text throws.
                Map<String, Object> map = PortalUtils.saveElementStyle(Integer.valueOf(attachmentId), user);
                boolean status = (boolean) map.get("status");
                if (!status) {
                    result.put("api_status", false);
                    result.put("msg", "元素样式导入失败");
                }
            } else if ("loginPortal".equals(demoType)) {
                String attachmentId = request.getParameter("fileid");
                Map<String, Object> map = PortalUtils.saveLogin(Integer.valueOf(attachmentId));
                boolean status = (boolean) map.get("status");
                if (!status) {
                    result.put("api_status", false);
                    result.put("msg", "导入失败");
                }
            } else if ("mobileModeSkin".equals(demoType)) {
                request.getParameter("fileid");
                Map<String, Object> map = ImpExpMobilemodeSkinUtil.importSkin(path, -1);
                Integer status = (Integer) map.get("status");
                // The mobile mode importers return an Integer status where 1 means success. A
                // missing status throws when unboxed.
                if (status != 1) {
                    result.put("api_status", false);
                    result.put("msg", map.get("msg"));
                }
            } else if ("mobileModeTemplate".equals(demoType)) {
                request.getParameter("fileid");
                Map<String, Object> map = ImpExpMobilemodeTemplateUtil.importTemplate(path, -1);
                Integer status = (Integer) map.get("status");
                if (status != 1) {
                    result.put("api_status", false);
                    result.put("msg", map.get("msg"));
                }
            } else if ("mobileModeFunction".equals(demoType)) {
                request.getParameter("fileid");
                String cover = request.getParameter("cover");
                Map<String, Object> map = new HashMap<>();
                Integer status = (Integer) map.get("status");
                // With cover "y", existing functions are overwritten. Otherwise they are imported
                // fresh and each item's status is checked.
                if ("y".equalsIgnoreCase(cover)) {
                    map = ImpExpMobilemodeFunctionUtil.overwriteFunction(path);
                    status = (Integer) map.get("status");
                    if (status != 1) {
                        result.put("api_status", false);
                        result.put("msg", map.get("msg"));
                    }
                } else {
                    map = ImpExpMobilemodeFunctionUtil.importFunction(path);
                    status = (Integer) map.get("status");
                    if (status != 1) {
                        result.put("api_status", false);
                        result.put("msg", map.get("msg"));
                    } else {
                        // An item status of 2 stops the scan and returns with repeat "y" while
                        // api_status stays true. Item statuses other than 1 and 2 are passed over.
                        ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) map.get("datas");
                        for (Map<String, Object> m : list) {
                            Integer state = (Integer) m.get("status");
                            if (state != 1) {
                                if (state == 2) {
                                    result.put("repeat", "y");
                                    return result.toJSONString();
                                }
                            }
                        }
                    }

                }
            } else if ("mobileModeApi".equals(demoType)) {
                request.getParameter("fileid");
                String cover = request.getParameter("cover");
                Map<String, Object> map = new HashMap<>();
                // Same cover handling as the function branch, applied to mobile APIs with the user
                // passed along.
                if ("y".equalsIgnoreCase(cover)) {
                    map = ImpExpMobilemodeAPIUtil.overwriteAPI(path, user);
                    Integer status = (Integer) map.get("status");
                    if (status != 1) {
                        result.put("api_status", false);
                        result.put("msg", map.get("msg"));
                    }
                } else {
                    map = ImpExpMobilemodeAPIUtil.importAPI(path, user);
                    Integer status = (Integer) map.get("status");
                    if (status != 1) {
                        result.put("api_status", false);
                        result.put("msg", map.get("msg"));
                    } else {
                        ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) map.get("datas");
                        for (Map<String, Object> m : list) {
                            Integer state = (Integer) m.get("status");
                            if (state != 1) {
                                if (state == 2) {
                                    result.put("repeat", "y");
                                    return result.toJSONString();
                                }
                            }
                        }
                    }
                }
            } else if ("mobileModeApp".equals(demoType)) {
                Map<String, Object> map = ImpExpMobilemodeAppUtil.importApp(path, user, -1);
                Integer status = (Integer) map.get("status");
                if (status != 1) {
                    result.put("api_status", false);
                    result.put("msg", map.get("msg"));
                }
            } else if ("formMode".equals(demoType)) {
                request.getParameter("fileid");

            } else if ("formModeApp".equals(demoType)) {
                request.getParameter("fileid");
            } else if ("formModeScene".equals(demoType)) {
                String attachmentId = request.getParameter("fileid");
                // fileid holds one or more comma-separated attachment ids. "12,15," splits into
                // "12" and "15", because split drops the trailing empty part. Each failing id sets
                // api_status false, and a later failure's message replaces an earlier one.
                String[] ids = attachmentId.split(",");
                for (String id : ids) {
                    SceneDesignService service = new SceneDesignService();
                    Map<String, Object> map = service.importSceneDesign(id, user);
                    if (map.containsKey("error")) {
                        String msg = (String) map.get("error");
                        result.put("api_status", false);
                        result.put("msg", msg);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            result.put("api_status", false);
        }

        return result.toJSONString();

    }


    /**
     * Replaces a local app with the latest package of its cloud case. The folder's initial app id,
     * or its own id when that is blank, is sent encrypted to /v5/ecode/importNewDemo. The signed
     * package is verified, written and unpacked. The app is backed up first, and the case folder
     * is then imported over it with cover on and auto release off. Afterwards the new version is
     * stored, and the share state and grand flag read before the import are written back.
     */
    public String updateDemo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map<String, String> params = new HashMap<String, String>(15);
        JSONObject result = new JSONObject();
        result.put("status", true);
        result.put("api_status", false);
        try {
            User user = HrmUserVarify.getUser(request, response);
            boolean b = EcodeUtil.checkUser(user);
            if (!b) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            String appid = request.getParameter("appid");//云应用web端id
            // A blank appid is thrown as ILLEGAL_PARAMS. The outer catch prints it, so the caller
            // still gets api_status false.
            if (StringUtils.isBlank(appid)) {
                throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
            }
            CodeFolderDao codeFolderDao = new CodeFolderDao();
            Folder folder = new Folder();
            //根据web端应用id查询存储到本地的信息
            folder = codeFolderDao.getFolder(appid);
            String uuid = folder.getInitialAppId();//云应用id
            if (StringUtils.isBlank(uuid)) {
                uuid = folder.getId();
            }
            String rootPath = EcodeUtil.getRootPath();
            // Only appid is sent, so the loop below encrypts just that one value.
            params.put("appid", uuid);
            HttpManager httpManager = new HttpManager();
            String api = "/v5/ecode/importNewDemo";
            String url = EcodeUtil.cloudStoreUrl() + api;
            Map<String, String> headers = new HashMap<>();
            headers.put("cloudstore", "ecode");
            headers.put("Accept", "application/json");
            EcodeKeyDao keyDao = new EcodeKeyDao();
            String publicKey = keyDao.getKey();
            Base64 base64 = new Base64();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if ("account".equals(key) || "password".equals(key) || "cs_token".equals(key)) {
                    continue;
                }
                value = rsaEncrypt(value, base64, publicKey);
                params.put(key, value);
            }
            params.put("encrypt", "0");

            // downFilePost returns the reply wrapped in DownLoadInfo. A null result throws
            // DEMO_DOWNLOAD_FAIL, which the outer catch prints.
            DownLoadInfo loadInfo = httpManager.downFilePost(url, params, headers);
            if (loadInfo == null) {
                throw new EcodeException(ExceptionEnum.DEMO_DOWNLOAD_FAIL);
            }
            String datas = loadInfo.getResult();
            if (StringUtils.isNotBlank(datas)) {
                try {
                    JSONObject jo = JSON.parseObject(datas);
                    // A false status returns the cloud reply through parseParams.
                    boolean tag = jo.getBoolean("status");
                    if (!tag) {
                        return EcodeUtil.parseParams(datas);
                    }
                    String sign = jo.getString("sign");//签名
                    String fileName = jo.getString("fileName");//文件名称
                    String fileData = jo.getString("datas");//文件内容的base64
                    String demo = jo.getString("demo");
                    EcodeDemo ecodeDemo = JSON.parseObject(demo, EcodeDemo.class);
                    String version = ecodeDemo.getVersion();
                    RSA rsa = new RSA();
                    boolean signFlag = rsa.checkSign(fileData, new Base64().decode(sign), publicKey);
                    // A failed signature skips the import and leaves api_status false with no
                    // message.
                    if (signFlag) {
                        //存到临时目录
                        byte[] fileByte = base64.decode(fileData);
                        String download = rootPath + PathConst.DOWNLOAD_TMPFILE;
                        File temp = new File(download);
                        if (!temp.exists()) {
                            temp.mkdir();
                        }
                        String category = pathInFolder(download, fileName);
                        Path path = Paths.get(category);
                        Files.write(path, fileByte);
                        File tmp = new File(category);
                        AppVersionDao appVersionDao = new AppVersionDao();
                        AppVersion appVersion = new AppVersion();
                        appVersion.setAppId(appid);
                        appVersion.setRestoreId(0);
                        appVersion.setUserId(String.valueOf(user.getUID()));
                        appVersion.setActionType("autoPreserve");
                        // The backup of the current app is made before anything is unpacked or
                        // imported.
                        appVersionDao.backup(appVersion);
                        String uptmpPath = rootPath + PathConst.UPLOAD_TMPFILE;
                        String tmppath = rootPath + PathConst.EXPORT_TMPFILE;
                        // The package unpacks under the upload temp folder. root is the folder
                        // holding the case folder and ecode.json.
                        String root = ZipUtil.unzip(tmp.getPath(), uptmpPath);
                        // The folder name combines the current milliseconds with a uuid, giving
                        // each run its own export folder.
                        String name = System.currentTimeMillis() + EcodeUtil.uuid();
                        String newPaht = tmppath + name + File.separator + appid;
                        File file = new File(newPaht);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        // Inside the package the app lives in a folder named by the cloud uuid.
                        // Its contents are copied into the new folder named by the local appid.
                        File file1 = new File(root + File.separator + uuid);
                        File[] files = file1.listFiles();
                        for (File f : files) {
                            FileUtils.copy(f, file);
                        }
                        File ecodeFile = new File(root + File.separator + "ecode.json");
                        if (!ecodeFile.exists()) {
                            throw new EcodeException(ExceptionEnum.ILLEGAL_ZIP);
                        }
                        List<TreeType> originTypeList = null;
                        if (ecodeFile.exists()) {//解析json文件
                            originTypeList = CompatibleService.getEcode(ecodeFile);
                        }
                        CompatibleService service = new CompatibleService();
                        // Only the first descriptor entry is used. Its id is switched to the local
                        // appid and its parent to the folder's type, so the import targets the
                        // existing app.
                        TreeType tree = originTypeList.get(0);
                        tree.setId(appid);//将云应用id换成web端id
                        tree.setParentId(folder.getFolderType());
                        JSONObject impParams = new JSONObject();
                        impParams.put("recordVersion", "n");
                        impParams.put("originFolderId", tree.getId());
                        // A folder whose grand flag is "y" is imported with case type "app".
                        if ("y".equalsIgnoreCase(folder.getGrand())) {
                            tree.setCaseType("app");
                        }
                        tree.setInitialAppId(uuid);
                        // The per-app options turn cover on and auto release off, keyed by the
                        // local appid.
                        JSONObject jos = new JSONObject();
                        jos.put("cover", "y");
                        jos.put("autoRelease", "n");
                        impParams.put(appid, jos);
                        service.importFolder(tree, tmppath + name, user.getUID(), impParams);
                        codeFolderDao.updateCaseVersion(appid, version);
                        codeFolderDao.updateCloudSharing(appid, folder.getCloudSharing());
                        codeFolderDao.updateGrand(appid, folder.getGrand());
                        result.put("api_status", true);
                    }
                } catch (Exception e) {
                    // Any failure from here on is printed, leaving api_status false.
                    e.printStackTrace();
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toJSONString();

    }

    /**
     * Links a module record to an app id for a demo type. Permission is checked before the
     * parameters are validated, and a blank appId or demoType throws INVALID_PARAMS to the caller.
     * The id parameter becomes the module's ref id through Util.getIntValue, and a one-item list
     * goes to batchInsert.
     */
    public String saveAssociatedId(HttpServletRequest request, HttpServletResponse response) throws EcodeException {
        Map<String, Object> result = new HashMap<>(3);
        result.put("status", true);
        result.put("api_status", true);
        try {
            int id = Util.getIntValue(request.getParameter("id"));
            String appId = request.getParameter("appId");
            String demoType = request.getParameter("demoType");

            User user = HrmUserVarify.getUser(request, response);
            boolean flag = EcodeUtil.checkPerMission(user, demoType);
            if (!flag) {
                result.put("api_status", false);
                result.put("msg", ExceptionEnum.NO_PERMISSION.getMessage());
                result.put("code", ExceptionEnum.NO_PERMISSION.getCode());
                return JSON.toJSONString(result);
            }
            if (StringUtils.isBlank(appId) || StringUtils.isBlank(demoType)) {
                //参数不能为空
                throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
            }
            EcodeModule module = new EcodeModule();
            module.setRefId(id);
            module.setAppId(appId);
            List<EcodeModule> list = new ArrayList<>(1);
            list.add(module);
            //将关联关系保存到表中
            EcodeModuleDao moduleDao = new EcodeModuleDao();
            moduleDao.batchInsert(list, demoType);
        } catch (Exception e) {
            throw e;
        }
        return JSON.toJSONString(result);
    }

    /**
     * 导出功能点
     *
     * @param request
     * @param response
     * @return
     */
    public String doExport(HttpServletRequest request, HttpServletResponse response){
        // Every reply is a JSON map. "status" is only ever set to true here, while "api_status"
        // turns false on a rejected or failed export, alongside "code" and "msg".
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
        User user = HrmUserVarify.getUser(request, response);
        String demoType = request.getParameter("demoType");
        // A blank demoType returns ILLEGAL_PARAMS before any permission check or file work is
        // done.
        if (StringUtils.isBlank(demoType)) {
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
            result.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
            return JSON.toJSONString(result);
        }
        // The permission check is per demo type, so it runs only after demoType is known to be
        // present.
        boolean flag = EcodeUtil.checkPerMission(user, demoType);
        if (!flag) {
            result.put("api_status", false);
            result.put("msg", ExceptionEnum.NO_PERMISSION.getMessage());
            result.put("code", ExceptionEnum.NO_PERMISSION.getCode());
            return JSON.toJSONString(result);
        }
        String filePath = "";
        String appId = "";
        // Each request gets its own bundle folder under the export temp directory, named by a
        // fresh uuid; the form mode branches reassign this path.
        String path = EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE + EcodeUtil.uuid();
        String rootPath = EcodeUtil.getRootPath();
        // Portal themes and element libraries export the code folder itself. The other types call
        // their module exporter and hand the result to handleFile.
        if ("portalTheme".equals(demoType) || "portalElementLib".equals(demoType)) {
            String folderId = Util.null2String(request.getParameter("appId"));
            CodeFolderDao folderDao = new CodeFolderDao();
            // Only a root code folder may be exported as a portal theme or element library; any
            // other folder id is rejected as illegal.
            boolean rootFolder = folderDao.checkRootFolder(folderId);
            if (!rootFolder) {
                result.put("api_status", false);
                result.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
                result.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
                return JSON.toJSONString(result);
            }
            String uuid = Util.null2String(request.getParameter("uuid"));
            CompatibleService compatibleService = new CompatibleService();
            // exportZip yields a base name without extension; the zip it names lives directly
            // under the export temp directory.
            String urlName = compatibleService.exportZip(folderId, false, false, uuid, null, false);
            urlName = urlName + ".zip";
            String cate = path;
            String codeZip = rootPath + PathConst.EXPORT_TMPFILE + urlName;
            // The exported zip is later copied into the per-request bundle folder under the same
            // name.
            String toCodeZip = cate + File.separator + urlName;
            new File(codeZip);
            if ("portalTheme".equals(demoType)) {
            }
            File origin = new File(codeZip);
            String tagetPath = origin.getParent();
            // The archive is unpacked beside itself, in the same temp directory as the exported
            // zip.
            String zipPath = ZipUtil.unzipNoZipfile(origin.getPath(), tagetPath);
            //获取目录和描述信息
            if (!zipPath.endsWith(File.separator)) {
                zipPath = zipPath + File.separator;
            }
            File ecodeFile = new File(zipPath + "ecode.json");
            if (ecodeFile == null || !ecodeFile.exists()) {
                result.put("api_status", false);
                result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                return JSON.toJSONString(result);
            }
            // Two descriptor formats are tried in turn; the object-style reader is used only when
            // the first reader yields null.
            List<TreeType> typeList = CompatibleService.getEcode(ecodeFile);
            if (typeList == null) {
                typeList = CompatibleService.getEcodeObject(ecodeFile);
            }
            if (typeList == null) {
                result.put("api_status", false);
                result.put("msg", ExceptionEnum.INVALID_PARAMS.getMessage());
                result.put("code", ExceptionEnum.INVALID_PARAMS.getCode());
                return JSON.toJSONString(result);
            }
            TreeType root = null;
            // The descriptor must hold exactly one entry, and that entry must be a folder; an
            // empty list, several entries or a non-folder root all end as INVALID_PARAMS.
            if (typeList.size() == 1) {
                root = typeList.get(0);
                if (!"folder".equals(root.getTreeType())) {
                    root = null;
                }
            }
            if (root == null) {
                result.put("api_status", false);
                result.put("msg", ExceptionEnum.INVALID_PARAMS.getMessage());
                result.put("code", ExceptionEnum.INVALID_PARAMS.getCode());
                return JSON.toJSONString(result);
            }
            //修改ecode类型与Demo类型一致
            root.setDemoType(demoType);
            typeList = new ArrayList<>(1);
            typeList.add(root);
            CompatibleService.writeEcode(ecodeFile, typeList);
            File[] zips = new File[] { new File(zipPath) };
            // Re-zipping the unpacked folder over the original archive makes the zip at codeZip
            // carry the rewritten ecode.json, so this must run before the copy into the bundle
            // folder below.
            ZipUtil.zipFiles(origin, "", zips);
            File totalZip = new File(cate);
            if (!totalZip.exists()) {
                totalZip.mkdirs();
            }
            FileUtils.copy(new File(codeZip), new File(toCodeZip));
            //复制截图
            String imagePath = path + File.separator + "image";
            File imageFolder = new File(imagePath);
            if (!imageFolder.exists()) {
                imageFolder.mkdirs();
            }
            //获取索引md
            Map<String, String> mdContent = indexMd(folderId);
            String readme = mdContent.get("indexMd");
            String logMd = mdContent.get("logMd");
            /**
             * 复制md中的截图
             */
            scanImage(folderId, imagePath + File.separator, readme);
            // The bundle folder is zipped to a sibling file with the same name plus ".zip", and
            // that file is stored as an attachment.
            String upZipPath = path + ".zip";
            File upZipFile = new File(upZipPath);
            ZipUtil.zipFiles(upZipFile, "", new File(path));
            int attachment = EcodeUtil.newAttachment(upZipFile);
            // The download link is the download path with the attachment id appended; for id 42 it
            // ends in "42".
            String url = EcodeUtil.getDownloadPath() + attachment;
            result.put("url", url);
        } else if ("docViewTemplate".equals(demoType)) {
            String title = request.getParameter("title");
            String moduleId = request.getParameter("moduleId");
            ExportHtmlViewMould exportHtmlViewMould = new ExportHtmlViewMould();
            // Integer.valueOf throws on a missing or non-numeric moduleId; the outer catch turns
            // that into an ERROR reply.
            Map<String, String> res = exportHtmlViewMould.toExport(Integer.valueOf(moduleId), false, title);
            if (res != null) {
                filePath = res.get("folderPath");
                appId = res.get("appid");
                // handleFile packs filePath/appId with a generated ecode.json into a zip
                // attachment. It returns the download link, or "" when the folder is missing or
                // packing fails.
                String url = handleFile(filePath, appId, demoType, title);
                result.put("url", url);
            } else {
                result.put("api_status", false);
                result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
            }
        } else if ("workflowChart".equalsIgnoreCase(demoType)) {
            String isBill = request.getParameter("isbill");
            String formId = request.getParameter("formid");
            String title = request.getParameter("title");
            Map<String, Object> params = new HashMap<>();
            params.put("isbill", isBill);
            params.put("formid", formId);
            params.put("title", title);
            ExportFormUtil exportFormUtil = new ExportFormUtil(user, params);
            Map<String, Object> map = exportFormUtil.exportForm();
            if (map != null) {
                filePath = (String) map.get("filePath");
                appId = (String) map.get("appId");
                String url = handleFile(filePath, appId, demoType, title);
                result.put("url", url);
            } else {
                result.put("api_status", false);
                result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
            }
        } else if ("dataCenterApp".equals(demoType)) {
            String appIds = request.getParameter("appId");
            Map<String, Object> params = new HashMap<>();
            params.put("appids", appIds);
            ExportAppUtil exportAppUtil = new ExportAppUtil(params, user);
            Map<String, Object> map = exportAppUtil.exportApp();
            if (map != null) {
                filePath = (String) map.get("filePath");
                appId = (String) map.get("appId");
                String url = handleFile(filePath, appId, demoType, "");
                result.put("url", url);
            } else {
                result.put("api_status", false);
                result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
            }
        } else if ("dataCenterForm".equals(demoType)) {
            // The data center form export reads moduleId here, where exportZip reads appId.
            String appIds = request.getParameter("moduleId");
            Map<String, Object> params = new HashMap<>();
            params.put("keys", appIds);
            ExportSheetUtil sheetUtil = new ExportSheetUtil(params, user);
            Map<String, Object> map = sheetUtil.startExportSheet();
            if (map != null) {
                filePath = (String) map.get("filePath");
                appId = (String) map.get("appId");
                String url = handleFile(filePath, appId, demoType, "");
                result.put("url", url);
            } else {
                result.put("api_status", false);
                result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
            }
        } else if ("portalElementStyleLib".equals(demoType)) {
            String appIds = request.getParameter("moduleId");
            Map<String, Object> map = PortalUtils.getElementStyle(appIds);
            // This branch treats only null as failure and reports NOT_EXIST_CODE.
            if (map != null) {
                filePath = (String) map.get("filePath");
                appId = (String) map.get("appId");
                String url = handleFile(filePath, appId, demoType, "");
                result.put("url", url);
            } else {
                result.put("api_status", false);
                result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
            }

        } else if ("loginPortal".equals(demoType)) {
            String appIds = request.getParameter("moduleId");
            Map<String, Object> map = PortalUtils.getLogin(appIds);
            if (map != null) {
                filePath = (String) map.get("filePath");
                appId = (String) map.get("appId");
                String url = handleFile(filePath, appId, demoType, "");
                result.put("url", url);
            } else {
                result.put("api_status", false);
                result.put("code", ExceptionEnum.UPLOAD_FAILED.getCode());
                result.put("msg", ExceptionEnum.UPLOAD_FAILED.getMessage());
            }
        } else if ("mobileModeSkin".equals(demoType)) {
            String title = request.getParameter("title");
            String appIds = request.getParameter("appId");
            Map<String, Object> map = ImpExpMobilemodeSkinUtil.getSkinExportPath(appIds, title);
            // For the mobile mode types, a blank "msg" means success and the file comes from
            // "path" and "uuid"; otherwise the message is returned as is, without a code.
            String msg = (String) map.get("msg");
            if (StringUtils.isBlank(msg)) {
                filePath = (String) map.get("path");
                appId = (String) map.get("uuid");
                String url = handleFile(filePath, appId, demoType, title);
                result.put("url", url);
            } else {
                result.put("api_status", false);
                result.put("msg", msg);
            }
        } else if ("mobileModeTemplate".equals(demoType)) {
            String title = request.getParameter("title");
            String appIds = request.getParameter("appId");
            Map<String, Object> map = ImpExpMobilemodeTemplateUtil.getTemplateExportPath(appIds, title);
            String msg = (String) map.get("msg");
            if (StringUtils.isBlank(msg)) {
                filePath = (String) map.get("path");
                appId = (String) map.get("uuid");
                String url = handleFile(filePath, appId, demoType, title);
                result.put("url", url);
            } else {
                result.put("api_status", false);
                result.put("msg", msg);
            }
        } else if ("mobileModeFunction".equals(demoType)) {
            String title = request.getParameter("title");
            String appIds = request.getParameter("appId");
            // The function export is given the user's language rather than the title; the title is
            // still passed on to handleFile.
            Map<String, Object> map = ImpExpMobilemodeFunctionUtil.getFunctionExportPath(appIds, user.getLanguage());
            String msg = (String) map.get("msg");
            if (StringUtils.isBlank(msg)) {
                filePath = (String) map.get("path");
                appId = (String) map.get("uuid");
                String url = handleFile(filePath, appId, demoType, title);
                result.put("url", url);
            } else {
                result.put("api_status", false);
                result.put("msg", msg);
            }
        } else if ("mobileModeApi".equals(demoType)) {
            String title = request.getParameter("title");
            String appIds = request.getParameter("appId");
            Map<String, Object> map = ImpExpMobilemodeAPIUtil.getAPIExportPath(appIds, title, user.getLanguage());
            String msg = (String) map.get("msg");
            if (StringUtils.isBlank(msg)) {
                filePath = (String) map.get("path");
                appId = (String) map.get("uuid");
                String url = handleFile(filePath, appId, demoType, title);
                result.put("url", url);
            } else {
                result.put("api_status", false);
                result.put("msg", msg);
            }
        } else if ("mobileModeApp".equals(demoType)) {
            String appIds = request.getParameter("appId");
            String title = request.getParameter("title");
            // The app id must be numeric here; other input throws and is reported as ERROR by the
            // outer catch.
            Map<String, Object> map = ImpExpMobilemodeAppUtil.getAppExportPath(Integer.valueOf(appIds), title);
            String msg = (String) map.get("msg");
            if (StringUtils.isBlank(msg)) {
                filePath = (String) map.get("path");
                appId = (String) map.get("uuid");
                String url = handleFile(filePath, appId, demoType, title);
                result.put("url", url);
            } else {
                result.put("api_status", false);
                result.put("msg", msg);
            }
        } else if ("formModeApp".equals(demoType)) {
            String id = request.getParameter("appId");
            String moduleId = request.getParameter("moduleId");
            String cubeFilePath = "";
            // A blank form mode id is rejected before the export service is called.
            if (StringUtils.isBlank(id)) {
                result.put("api_status", false);
                result.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
                result.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
                return JSON.toJSONString(result);
            }
            FormmodeImpExpService formmodeImpExpService = new FormmodeImpExpService();
            Map<String, String> map = formmodeImpExpService.getExpFilePath(id);
            cubeFilePath = map.get("filePath");
            String fileName = map.get("fileName");
            if (StringUtils.isBlank(cubeFilePath)) {
                result.put("api_status", false);
                result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                return JSON.toJSONString(result);
            }
            File cubeFile = new File(cubeFilePath);
            if (!cubeFile.exists()) {
                result.put("api_status", false);
                result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                return JSON.toJSONString(result);
            }
            EcodeModuleDao moduleDao = new EcodeModuleDao();
            // The app id is looked up from moduleId and the demo type, and the data file is staged
            // under the temp root in "<appId>/datas".
            appId = moduleDao.getAppId(moduleId, demoType);
            path = EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE + appId + File.separator + "datas";
            File tmpFile = new File(path);
            if (!tmpFile.exists()) {
                tmpFile.mkdirs();
            }
            File toFile = new File(path + File.separator + fileName);
            FileUtils.copy(cubeFile, toFile);
            // handleFile receives the temp root together with the same appId, which points at the
            // folder staged above.
            String url = handleFile(EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE, appId, demoType, null);
            result.put("url", url);
        } else if ("formMode".equals(demoType)) {
            String id = request.getParameter("appId");
            String moduleId = request.getParameter("moduleId");
            String cubeFilePath = "";
            if (StringUtils.isBlank(id)) {
                result.put("api_status", false);
                result.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
                result.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
                return JSON.toJSONString(result);
            }
            FormmodeImpExpService formmodeImpExpService = new FormmodeImpExpService();
            Map<String, String> map = formmodeImpExpService.getExpFilePath(id);
            cubeFilePath = map.get("filePath");
            String fileName = map.get("fileName");
            if (StringUtils.isBlank(cubeFilePath)) {
                result.put("api_status", false);
                result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                return JSON.toJSONString(result);
            }
            File cubeFile = new File(cubeFilePath);
            if (!cubeFile.exists()) {
                result.put("api_status", false);
                result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                return JSON.toJSONString(result);
            }
            EcodeModuleDao moduleDao = new EcodeModuleDao();
            appId = moduleDao.getAppId(moduleId, demoType);
            path = EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE + appId + File.separator + "datas";
            File tmpFile = new File(path);
            if (!tmpFile.exists()) {
                tmpFile.mkdirs();
            }
            File toFile = new File(path + File.separator + fileName);

            // In this branch an existing staged file of the same name is deleted before the copy.
            if (toFile.exists()) {
                FileUtils.forceDelete(toFile);
            }
            FileUtils.copy(cubeFile, toFile);
            String url = handleFile(EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE, appId, demoType, null);
            result.put("url", url);
        } else if ("formModeScene".equals(demoType)) {
            String id = request.getParameter("appId");
            String cubeFilePath = "";
            if (StringUtils.isBlank(id)) {
                result.put("api_status", false);
                result.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
                result.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
                return JSON.toJSONString(result);
            }
            SceneDesignService sceneDesignService = new SceneDesignService();
            Map<String, String> map = sceneDesignService.exportSceneDesign(id, user);
            cubeFilePath = map.get("filePath");
            if (StringUtils.isBlank(cubeFilePath)) {
                result.put("api_status", false);
                result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                return JSON.toJSONString(result);
            }
            File cubeFile = new File(cubeFilePath);
            new BaseBean().writeLog("文件路径 ："+cubeFilePath);
            if (!cubeFile.exists()) {
                result.put("api_status", false);
                result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
                result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
                return JSON.toJSONString(result);
            }
            EcodeModuleDao moduleDao = new EcodeModuleDao();
            // Scene export looks up its app id by the scene id itself, since no moduleId is read
            // for this type.
            appId = moduleDao.getAppId(id, demoType);
            path = EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE + appId + File.separator + "datas";
            File tmpFile = new File(path);
            if (!tmpFile.exists()) {
                tmpFile.mkdirs();
            }
            // The staged copy keeps the exported file's own name.
            File toFile = new File(path + File.separator + cubeFile.getName());
            FileUtils.copy(cubeFile, toFile);
            String url = handleFile(EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE, appId, demoType, null);
            result.put("url", url);
        }
        } catch (Exception e) {
            e.printStackTrace();
            result.put("api_status", false);
            result.put("msg", ExceptionEnum.ERROR.getMessage());
            result.put("code", ExceptionEnum.ERROR.getCode());
        }
        return JSON.toJSONString(result);
    }
    /**
     * 导入功能点
     *
     * @param request
     * @param response
     * @return
     */
    public String doImport(HttpServletRequest request, HttpServletResponse response){
        // Import replies use the same map layout as export.
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
        User user = HrmUserVarify.getUser(request, response);
        String fileId = request.getParameter("fileId");
        String demoType = request.getParameter("demoType");
        // Permission is checked against demoType before fileId is validated.
        boolean flag = EcodeUtil.checkPerMission(user, demoType);
        if (!flag) {
            result.put("api_status", false);
            result.put("msg", ExceptionEnum.NO_PERMISSION.getMessage());
            result.put("code", ExceptionEnum.NO_PERMISSION.getCode());
            return JSON.toJSONString(result);
        }
        // A blank fileId is rejected as INVALID_PARAMS.
        if (!StringUtils.isNotBlank(fileId)) {
            result.put("api_status", false);
            result.put("code", ExceptionEnum.INVALID_PARAMS.getCode());
            result.put("msg", ExceptionEnum.INVALID_PARAMS.getMessage());
            return JSON.toJSONString(result);
        }
        // The attachment id must be numeric. handleZip returns the path of the unpacked upload,
        // which must be non-blank and exist on disk.
        String s = handleZip(Integer.valueOf(fileId), null);
        File file = new File(StringUtils.defaultString(s));
        if (!StringUtils.isNotBlank(s) || !file.exists()) {
            result.put("api_status", false);
            result.put("msg", ExceptionEnum.NOT_EXIST_CODE.getMessage());
            result.put("code", ExceptionEnum.NOT_EXIST_CODE.getCode());
            return JSON.toJSONString(result);
        }
        // Only workflow chart imports are handled; any other permitted demo type returns the
        // initial success map without further work.
        if ("workflowChart".equals(demoType)){
            Map<String, Object> param = new HashMap<>();
            param.put("param_ip", EcodeUtil.serverIp());
            ImportFormUtil importFormUtil = new ImportFormUtil(user, param);
            // The importer receives the zip path produced by handleZip, not the attachment itself.
            Map<String, Object> map = importFormUtil.importForm(s);
            // A missing "status" key makes this unboxing throw, which the catch below intercepts.
            boolean status = (Boolean) map.get("status");
            if (!status) {
                result.put("api_status", false);
                // On failure the importer's own "errormsg" is returned, with no code.
                result.put("msg", map.get("errormsg"));
            }
            return JSON.toJSONString(result);
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return JSON.toJSONString(result);
    }

    /**
     * 处理demo文件，导出
     */
    public String handleFile(String filePath, String appId, String demoType, String title) {
        // Packs filePath/appId into a downloadable zip attachment. The folder is copied into a
        // fresh uuid temp folder, and an ecode.json describing a single folder node with this id,
        // demo type and name is written into the copy. The copy is zipped as appId.zip and then
        // deleted, and the zip is stored as an attachment. The result is the download path plus
        // the attachment id, or "" when the source is missing or any step fails.
        String url = "";
        try {
            File srcFile = new File(filePath + File.separator + appId);
            if (!srcFile.exists()) return url;
            String uuid = EcodeUtil.uuid();
            String tmpPath = EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE + uuid + File.separator;
            File tmpFile = new File(tmpPath);
            if (!tmpFile.exists()) {
                tmpFile.mkdirs();
            }
            // FileUtils.copy places the source inside tmpPath, which is why the copy is addressed
            // as tmpPath plus appId below.
            FileUtils.copy(srcFile, tmpFile);
            TreeType tree = new TreeType();
            tree.setId(appId);
            tree.setDemoType(demoType);
            tree.setName(title);
            tree.setTreeType("folder");
            List<TreeType> typeList = new ArrayList<>();
            typeList.add(tree);
            String ecodeJson = tmpPath + appId + File.separator;
            File ecodeFile = new File(ecodeJson + "ecode.json");
            // The descriptor is written inside the copied folder, so it ends up inside the zip.
            CompatibleService.writeEcode(ecodeFile, typeList);
            String zipPath = tmpPath + appId + ".zip";
            File zipFile = new File(zipPath);
            File origin = new File(tmpPath + appId);
            ZipUtil.zipFiles(zipFile, "", origin);
            // Only the copied folder is deleted. The zip stays in place for the attachment.
            FileUtils.forceDelete(origin);
            int attachment = EcodeUtil.newAttachment(zipFile);
            url = EcodeUtil.getDownloadPath() + attachment;
        } catch (Exception e) {
            e.printStackTrace();
            url = "";
        }
        return url;
    }

    /**
     * 检查e-cloudstore的更新 导入
     *
     * @param user
     */
    public static void autoUpdate(User user) {
        // Brings plugin apps of a fixed folder type up to the cloud's latest versions. The run
        // stops quietly when the cloud store is unreachable, when the pluginUpdate setting is "n",
        // or when no folder of the type has a case version. Each folder id with its version is
        // sent to /v5/ecode/pluginUpdate. A signed package comes back with nameMap, and every
        // entry is backed up, unpacked and imported over its app. Errors are printed and end the
        // run.
        try {
            boolean accessCloudstore = EcodeUtil.accessCloudstore();
            if (!accessCloudstore) {
                return;
            }
            String value = EcodeManager.getValue("system", "pluginUpdate");
            if ("n".equals(value)) {
                return;
            }


            // The folders checked are those stored under this fixed type id, and imported apps are
            // placed under it again.
            String typeId = "eca181b66f894514a8cd1f53d267cae2";
            CodeFolderDao folderDao = new CodeFolderDao();
            List<Folder> folders = folderDao.getFolderByType(typeId);
            Map<String, String> params = new HashMap<>();
            JSONObject jsonObject = new JSONObject();
            if (folders.size() <= 0) {
                return;
            }
            // The request maps each folder id to its case version. Folders without a version are
            // left out.
            for (Folder folder : folders) {
                String id = folder.getId();
                String caseversion = folder.getCaseVersion();
                if (StringUtils.isNotBlank(caseversion)) {
                    jsonObject.put(id, caseversion);
                }
            }
            if (jsonObject.isEmpty()) {
                return;
            }
            // The version map goes as plain JSON text in a single form field, without rsaEncrypt.
            params.put("plugin", jsonObject.toJSONString());
            String url = EcodeUtil.cloudStoreUrl() + "/v5/ecode/pluginUpdate";
            Map<String, String> headers = new HashMap<>();
            headers.put("cloudstore", "ecode");
            headers.put("Accept", "application/json");
            HttpManager httpManager = new HttpManager();
            DownLoadInfo loadInfo = httpManager.downFilePost(url, params, headers);
            if (loadInfo == null) {
                return;
            }
            String datas = loadInfo.getResult();
            if (!StringUtils.isNotBlank(datas)) {
                return;
            }
            JSONObject jo = JSON.parseObject(datas);
            boolean tag = jo.getBoolean("status");
            if (!tag) {
                return;
            }
            String sign = jo.getString("sign");
            String fileName = jo.getString("fileName");
            String fileData = jo.getString("datas");
            // nameMap maps each packaged entry name to a JSON object that holds appId and version.
            String nameMap = jo.getString("nameMap");
            JSONObject object = JSONObject.parseObject(nameMap);
            EcodeKeyDao keyDao = new EcodeKeyDao();
            String publicKey = keyDao.getKey();
            RSA rsa = new RSA();
            // The signature over the Base64 text is checked before anything is written. A failed
            // check ends the run silently.
            boolean signFlag = rsa.checkSign(fileData, new Base64().decode(sign), publicKey);
            if (signFlag) {
                Base64 base64 = new Base64();
                byte[] fileByte = base64.decode(fileData);
                String rootPath = EcodeUtil.getRootPath();
                String download = rootPath + PathConst.DOWNLOAD_TMPFILE;

                File temp = new File(download);    //路径
                if (!temp.exists()) {    //判断文件夹是否存在
                    temp.mkdirs();
                }
                String category = download + fileName;
                // A file name that would land outside the download folder ends the run without
                // writing anything.
                if (!isWithin(download, category)) {
                    return;
                }
                Path path = Paths.get(category);
                Files.write(path, fileByte);
                //尝试导入
                String unzipFile = ZipUtil.unzipNoZipfile(category, "");

                //处理导入的文件数据
                File[] files = new File(unzipFile).listFiles();
                // Each unpacked entry is imported as one app. An app id that resolves outside the
                // unpacked folder throws ILLEGAL_ZIP, which ends the run; entries imported before
                // it stay imported.
                for (File f : files) {
                    String fName = f.getName();
                    JSONObject info = JSONObject.parseObject(object.getString(fName));
                    String appid = info.getString("appId");
                    String version = info.getString("version");
                    if (!isWithin(unzipFile, unzipFile + File.separator + appid)) {
                        throw new EcodeException(ExceptionEnum.ILLEGAL_ZIP);
                    }
                    new BaseBean().writeLog("json====" + object.toJSONString());
                    new BaseBean().writeLog("====" + f.getPath());
                    // 备份该模块信息
                    AppVersionDao appVersionDao = new AppVersionDao();
                    AppVersion appVersion = new AppVersion();
                    appVersion.setAppId(appid);
                    appVersion.setRestoreId(0);
                    appVersion.setUserId(String.valueOf(user.getUID()));
                    appVersion.setActionType("autoPreserve");
                    // Each app is backed up with action type "autoPreserve" before its import.
                    appVersionDao.backup(appVersion);

                    String uptmpPath = rootPath + PathConst.UPLOAD_TMPFILE;
                    String tmppath = rootPath + PathConst.EXPORT_TMPFILE;
                    // 开始导入
                    String root = ZipUtil.unzip(f.getPath(), uptmpPath);
                    String name = System.currentTimeMillis() + EcodeUtil.uuid();
                    String newPaht = tmppath + name + File.separator + appid;

                    File file = new File(newPaht);//路径
                    if (!file.exists()) {//判断文件夹是否存在
                        file.mkdirs();
                    }
                    // The entry's appid folder is copied into the new folder, and the entry's
                    // ecode.json supplies the descriptor.
                    File file1 = new File(root + File.separator + appid);
                    File[] filess = file1.listFiles();
                    for (File fs : filess) {
                        FileUtils.copy(fs, file);
                    }
                    // 读取这个文件夹下的 ecode.json 文件
                    File ecodeFile = new File(root + File.separator + "ecode.json");
                    if (!ecodeFile.exists()) {
                        throw new EcodeException(ExceptionEnum.ILLEGAL_ZIP);
                    }
                    List<TreeType> originTypeList = null;
                    if (ecodeFile.exists()) {
                        originTypeList = CompatibleService.getEcode(ecodeFile);
                    }
                    CompatibleService service = new CompatibleService();
                    TreeType tree = originTypeList.get(0);
                    // The descriptor is pointed at the local appid under the fixed type, so the
                    // import overwrites that app with cover on and auto release off.
                    tree.setId(appid);
                    tree.setParentId(typeId);
                    JSONObject impParams = new JSONObject();
                    impParams.put("recordVersion", "n");
                    impParams.put("originFolderId", tree.getId());
                    JSONObject jos = new JSONObject();
                    jos.put("cover", "y");
                    jos.put("autoRelease", "n");
                    impParams.put(appid, jos);
                    service.importFolder(tree, tmppath + name, user.getUID(), impParams);
                    CodeFolderDao codeFolderDao = new CodeFolderDao();
                    // The version from nameMap is stored as the app's case version, which the next
                    // run sends to the cloud.
                    codeFolderDao.updateCaseVersion(appid, version);
                }


            } else {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * 将上传的文件（或文件服务器上的附件）复制到临时目录并打包成zip，返回zip路径
     */
    public String handleZip(int fileId, String path) {
        //fileid 大于0时, 需要从文件服务器下载下来
        String filePath = null;
        // With a positive fileId, the attachment is first streamed into the upload temp folder
        // under its stored file name, and path becomes that file. Whatever path then names is
        // copied into a new uuid folder there and zipped to the folder name plus ".zip", whose
        // path is returned. A fileId of 0 or less with a blank path, or any failure, returns null.
        InputStream is = null;
        FileOutputStream fos = null;
        CodeEditDao editDao = new CodeEditDao();
        try {
            String rootPath = EcodeUtil.getRootPath();
            String tmpPath = rootPath + PathConst.UPLOAD_TMPFILE;
            File tmp = null;
            if (fileId>0){
                is = ImageFileManager.getInputStreamById(fileId);
                String imageFileName = editDao.imageFileName(fileId);
                if (is == null || StringUtils.isBlank(imageFileName)) {
                    throw new EcodeException(ExceptionEnum.IMAGEFILE_NOT_FOUND);
                }
                File upload = new File(tmpPath);
                if (!upload.exists()) {
                    upload.mkdirs();
                }
                tmp = new File(tmpPath, imageFileName);
                // The stored file name is checked so the file cannot be placed outside the upload
                // temp folder.
                if (!isWithin(tmpPath, tmp.getPath())) {
                    throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
                }
                if (!tmp.exists() || !tmp.isFile()) {
                    FileUtils.touch(tmp);
                }
                fos = new FileOutputStream(tmp);
                byte[] b = new byte[1024];
                int length = -1;
                // Bytes are copied in 1024-byte chunks until the stream is exhausted.
                while ((length = is.read(b)) > 0) {
                    fos.write(b, 0, length);
                }
                // The output is closed here so the file is complete before it is copied. The
                // finally block closes it again with no effect.
                fos.close();
                path = tmp.getPath();
            }
            if (StringUtils.isNotBlank(path)){
                //复制到临时目录，然后压缩成zip
                tmp = new File(path);
                String uuid = EcodeUtil.uuid();
                // tmpPath gains a uuid so each call zips its own folder. For example ".../uuid" is
                // zipped to ".../uuid.zip".
                tmpPath = tmpPath + uuid;
                File tmpFolder = new File(tmpPath);
                if (!tmpFolder.exists()){
                    tmpFolder.mkdirs();
                }
                FileUtils.copy(tmp,tmpFolder);
                File zipFile = new File(tmpPath+".zip");
                ZipUtil.zipFiles(zipFile,"",tmpFolder);
                filePath = zipFile.getPath();
                new BaseBean().writeLog("====> 经过处理后的文件路径："+filePath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return filePath;
    }

    /**
     * Imports a file prepared from a downloaded package with the importer for its demo type,
     * taking the path and attachment id from the caller. It mirrors importZip, with three
     * differences: workflowStyle is handled with workflowChart, the workflow path and two form
     * mode types report that import is not supported, and the mobile function and API types
     * overwrite without a cover check. A failure sets api_status false, and an exception sets it
     * false with no message.
     */
    public String importFromEcode(String demoType, String path, User user, String attachmentId) {
        JSONObject result = new JSONObject();
        result.put("status", true);
        result.put("api_status", true);
        try {
            if (StringUtils.isBlank(demoType)) {
                result.put("api_status", false);
                result.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
                result.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
                return result.toJSONString();
            }
            if ("docViewTemplate".equals(demoType)) {
                ImportHtmlViewMould importHtmlViewMould = new ImportHtmlViewMould();
                Map<String, String> map = importHtmlViewMould.toImport(path, -1, "", user);
                if (map.get("status").equals("0")) {
                    result.put("api_status", false);
                    result.put("msg", map.get("msg"));
                }
            } else if ("workflowChart".equals(demoType) || "workflowStyle".equals(demoType)) {
                Map<String, Object> param = new HashMap<>();
                param.put("param_ip", EcodeUtil.serverIp());
                ImportFormUtil importFormUtil = new ImportFormUtil(user, param);
                Map<String, Object> map = importFormUtil.importForm(path);
                boolean status = (boolean) map.get("status");
                if (!status) {
                    result.put("api_status", false);
                    result.put("msg", map.get("errormsg"));
                }
            } else if ("formDisplayTemplate".equals(demoType) || "formPrintTemplate".equals(demoType) || "formMobileTemplate".equals(demoType)) {
                Map<String, Object> param = new HashMap<>();
                param.put("fileid", attachmentId);
                ImportFormHtmlUtil htmlUtil = new ImportFormHtmlUtil(user, param);
                Map<String, Object> map = htmlUtil.importForm(path);
                boolean status = (boolean) map.get("status");
                if (!status) {
                    result.put("api_status", false);
                    // On failure the importer map is merged into the reply, including its false
                    // status.
                    result.putAll(map);
                } else {
                    EcodeModuleDao moduleDao = new EcodeModuleDao();
                    moduleDao.importToFolder("1", null, demoType, user);
                }

            } else if ("workflowPath".equals(demoType)) {
                result.put("api_status", false);
                result.put("msg", "暂不支持导入");
            } else if ("dataCenterApp".equals(demoType)) {
                UploadAppUtil uploadAppUtil = new UploadAppUtil("", path, user);
                Map<String, Object> map = uploadAppUtil.uploadAppData();
                if (map.containsKey("errormsg")) {
                    result.put("api_status", false);
                    result.put("msg", map.get("errormsg"));
                }
            } else if ("dataCenterForm".equals(demoType)) {
                UploadReportUtil reportUtil = new UploadReportUtil("", path, user);
                Map<String, Object> map = reportUtil.startUpload();
                String status = (String) map.get("status");
                if (!"true".equals(status)) {
                    result.put("api_status", false);
                    result.put("msg", map.get("errormsg"));
                }
            } else if ("portalElementStyleLib".equals(demoType)) {
                // attachmentId is the id text produced by newAttachment in download, so it parses
                // as an integer there.
                Map<String, Object> map = PortalUtils.saveElementStyle(Integer.valueOf(attachmentId), user);
                boolean status = (boolean) map.get("status");
                if (!status) {
                    result.put("api_status", false);
                    result.put("msg", "元素样式导入失败");
                }
            } else if ("loginPortal".equals(demoType)) {
                Map<String, Object> map = PortalUtils.saveLogin(Integer.valueOf(attachmentId));
                boolean status = (boolean) map.get("status");
                if (!status) {
                    result.put("api_status", false);
                    result.put("msg", "导入失败");
                }
            } else if ("mobileModeSkin".equals(demoType)) {
                Map<String, Object> map = ImpExpMobilemodeSkinUtil.importSkin(path, -1);
                Integer status = (Integer) map.get("status");
                if (status != 1) {
                    result.put("api_status", false);
                    result.put("msg", map.get("msg"));
                }
            } else if ("mobileModeTemplate".equals(demoType)) {
                Map<String, Object> map = ImpExpMobilemodeTemplateUtil.importTemplate(path, -1);
                Integer status = (Integer) map.get("status");
                if (status != 1) {
                    result.put("api_status", false);
                    result.put("msg", map.get("msg"));
                }
            } else if ("mobileModeFunction".equals(demoType)) {
                Map<String, Object> map = new HashMap<>();
                map = ImpExpMobilemodeFunctionUtil.overwriteFunction(path);
                Integer status = (Integer) map.get("status");
                if (status != 1) {
                    result.put("api_status", false);
                    result.put("msg", map.get("msg"));
                }
            } else if ("mobileModeApi".equals(demoType)) {
                Map<String, Object> map = new HashMap<>();
                map = ImpExpMobilemodeAPIUtil.overwriteAPI(path, user);
                Integer status = (Integer) map.get("status");
                if (status != 1) {
                    result.put("api_status", false);
                    result.put("msg", map.get("msg"));
                }
            } else if ("mobileModeApp".equals(demoType)) {
                Map<String, Object> map = ImpExpMobilemodeAppUtil.importApp(path, user, -1);
                Integer status = (Integer) map.get("status");
                if (status != 1) {
                    result.put("api_status", false);
                    result.put("msg", map.get("msg"));
                }
            } else if("formMode".equals(demoType)){
                result.put("api_status", false);
                result.put("msg", "暂不支持导入");
            }else if("formModeApp".equals(demoType)){
                result.put("api_status", false);
                result.put("msg", "暂不支持导入");
            }else if("formModeScene".equals(demoType)){
                SceneDesignService service = new SceneDesignService();
                // The whole attachmentId text is passed in one call here, not split by commas as
                // in importZip.
                Map<String, Object> map = service.importSceneDesign(attachmentId, user);
                if (map.containsKey("error")) {
                    String msg = (String) map.get("error");
                    result.put("api_status", false);
                    result.put("msg", msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.put("api_status", false);
        }
        return result.toJSONString();
    }

    /**
     * Tells whether child lies strictly below base after both are made absolute and normalized, so
     * equal paths give false. Normalization is lexical and symbolic links are not resolved. For
     * example, "/a/b/../c" under "/a/b" becomes "/a/c" and gives false.
     */
    private static boolean isWithin(String base, String child) {
        Path basePath = Paths.get(base).toAbsolutePath().normalize();
        Path childPath = Paths.get(child).toAbsolutePath().normalize();
        return childPath.startsWith(basePath) && !childPath.equals(basePath);
    }

    /**
     * Turns a non-blank value into UTF-8 bytes, Base64-encodes them, encrypts the result with the
     * public key and returns it as Base64 text. Null, empty and whitespace-only values are
     * returned unchanged. If encryption throws, the error is printed and the original value is
     * returned.
     */
    public String rsaEncrypt(String param, Base64 base64, String publicKey) {
        try {
            param = StringUtils.isNotBlank(param) ? base64.encodeAsString(RSA.encryptByPublicKey(base64.encode(param.getBytes("UTF-8")), publicKey)) : param;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return param;
    }
}
