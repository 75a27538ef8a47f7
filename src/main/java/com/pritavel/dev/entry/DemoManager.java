package com.pritavel.dev.entry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.bean.CodeSegment;
import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.dao.CodeSegmentDao;
import com.pritavel.dev.dao.EcodeKeyDao;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.CompatibleService;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.FileUtils;
import com.pritavel.dev.util.LicenseUtil;
import com.pritavel.dev.util.ZipUtil;

import ecode.security.rsa.Base64;
import ecode.security.rsa.RSA;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import weaver.hrm.HrmUserVarify;
import weaver.hrm.User;

public class DemoManager {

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
        String publicKey = keyDao.getKey();
        Base64 base64 = new Base64();

        // 加密cs_token
        if ("mine".equals(listType)) {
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

        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = (String) entry.getValue();
            if (!"account".equals(key) && !"password".equals(key) && !"cs_token".equals(key)) {
                value = rsaEncrypt(value, base64, publicKey);
                params.put(key, value);
            }
        }

        params.put("encrypt", "0");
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

            return result.toString();
        }
    }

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

            return result.toString();
        }
    }

    public String apply(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map<String, Object> result = new HashMap<String, Object>(3);
        Map<String, String> params = new HashMap<String, String>(26);
        result.put("status", true);
        result.put("api_status", true);

        InputStream is = null;
        try {
            String applyProject = request.getParameter("applyProject");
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
            specifyVersion = (StringUtils.isBlank(specifyVersion)) ? "small" : specifyVersion;
            String releaseNotes = request.getParameter("releaseNotes");
            String caseType = request.getParameter("caseType");
            String isShare = request.getParameter("isShare");
            if (StringUtils.isBlank(isShare)) {
                isShare = "y";
            } else {
                // 取反后传给接口
                isShare = ("y".equals(isShare)) ? "n" : "y";
            }

            // 是否使用之前的 appId
            String keepAppId = request.getParameter("keepAppId");
            boolean keepAppIdFlag = "y".equalsIgnoreCase(keepAppId);

            // 标题、描述、更新说明不能为空
            if (StringUtils.isBlank(title) || StringUtils.isBlank(description) || StringUtils.isBlank(releaseNotes)) {
                throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
            }

            // token
            String cs_token = request.getParameter("cs_token");
            // 加密，后期传参使用
            EcodeKeyDao keyDao = new EcodeKeyDao();
            String publicKey = keyDao.getKey();
            Base64 base64 = new Base64();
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

            userName = StringUtils.isBlank(userName) ? "" : userName;
            phoneNumber = StringUtils.isBlank(phoneNumber) ? "" : phoneNumber;
            introduction = StringUtils.isBlank(introduction) ? "" : introduction;
            company = StringUtils.isBlank(company) ? "" : company;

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
            urlName = urlName + ".zip";

            String cate = rootPath + PathConst.EXPORT_TMPFILE + EcodeUtil.uuid();
            String codeZip = rootPath + PathConst.EXPORT_TMPFILE + urlName;
            String toCodeZip = cate + File.separator + urlName;

            File totalZip = new File(cate);
            if (!totalZip.exists()) {
                totalZip.mkdirs();
            }

            // 文件拷贝至临时目录
            FileUtils.copy(new File(codeZip), new File(toCodeZip));

            String imagePath = cate + File.separator + "image" + File.separator;
            // 读取md内容
            Map<String, String> mdContent = indexMd(folderId);
            // 上线用的readme
            String readme = mdContent.get("indexMd");
            String logMd = mdContent.get("logMd");

            logMd = URLEncoder.encode(logMd, "UTF-8");

            CodeSegmentDao segmentDao = new CodeSegmentDao();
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
            List<String> imageOnlineList = CodeEditUtil.extractImage(readme);
            // 图片 远程和本地的 需要1个
            if (imageOnlineList.size() == 0 && !containImage) {
                throw new EcodeException(ExceptionEnum.IMAGE_NOT_EXISTS);
            }

            String target = cate + ".zip";
            File file = new File(target);
            File[] files = new File[]{new File(cate)};
            ZipUtil.zipFiles(file, "", files);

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
                params.put("imageOnline", imageOnlineList.get(0));
            }

            // license
            params.putAll(EcodeUtil.license());
            // userInfo
            params.putAll(EcodeUtil.userInfo(userId));

            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (!"account".equals(key) && !"password".equals(key) && !"cs_token".equals(key)) {
                    value = rsaEncrypt(value, base64, publicKey);
                    params.put(key, value);
                }
            }

            params.put("encrypt", "0");

            String api = "/v5/ecode/application";
            String url = EcodeUtil.cloudStoreUrl() + api;
            HttpManager httpManager = new HttpManager();

            String contentType = "multipart/form-data;charset=utf-8";
            String fileKey = "file";

            Map<String, String> headers = new HashMap<String, String>();
            headers.put("cloudstore", "ecode");
            headers.put("Accept", "application/json");

            is = new FileInputStream(file);

            String res = httpManager.uploadFile(url, is, file.getName(), contentType, fileKey, params, headers);

            is.close();

            if (StringUtils.isNotBlank(res)) {
                try {
                    // 这里状态改为 申请中
                    JSONObject json = JSON.parseObject(res);
                    // 成功之后
                    if (json.getBoolean("status")) {
                        folderDao.updateCloudSharing(folderId, "applying");
                        String caseVersion = json.getString("newVersion");
                        if (StringUtils.isNotBlank(caseVersion)) {
                            // 升级案例 修改 caseVersion
                            folderDao.updateCaseVersion(folderId, caseVersion);
                        }
                    }
                    return EcodeUtil.parseParams(res);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            throw new EcodeException(ExceptionEnum.ERROR);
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
    }

}
