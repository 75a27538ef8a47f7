package com.pritavel.dev.entry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.api.bean.DownLoadInfo;
import com.pritavel.dev.bean.AppAuth;
import com.pritavel.dev.bean.Authorized;
import com.pritavel.dev.bean.EcodeDemo;
import com.pritavel.dev.constant.CodeConst;
import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.dao.AuthDao;
import com.pritavel.dev.dao.CodeEditDao;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.dao.EcodeKeyDao;
import com.pritavel.dev.dao.FolderTypeDao;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.DateUtil;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.LicenseUtil;
import com.pritavel.dev.util.ZipUtil;
import com.module.portal.element.util.PortalUtils;
import com.module.portal.theme.util.PortalTsUtils;
import com.weaver.general.BaseBean;

import ecode.security.rsa.Base64;
import ecode.security.rsa.RSA;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import weaver.hrm.HrmUserVarify;
import weaver.hrm.User;

/**
 * Downloads demo packages from the cloud service and imports them into the
 * local system, both the current download flow and the older clone flow.
 */
public class DemoManager {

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
            PluginManager pluginManager = new PluginManager();

            HttpManager httpManager = new HttpManager();
            CodeFolderDao folderDao = new CodeFolderDao();
            String rootPath = EcodeUtil.getRootPath();
            int userId = user.getUID();
            String id = request.getParameter("id");
            String folderId = request.getParameter("folderId");

            String autoRelease = request.getParameter("autoRelease");
            boolean autoReleaseFlag = "y".equals(autoRelease);

            String typeId = request.getParameter("typeId");
            String importType = request.getParameter("importType");
            importType = StringUtils.isBlank(importType) ? "all" : importType;

            String clone = request.getParameter("clone");
            // Fixed to true, so the credential block below always runs in this method.
            boolean cloneFlag = true;
            boolean mineFlag = "mine".equals(importType);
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
            DownLoadInfo loadInfo = httpManager.downloadFile(url, params, headers);

            if (loadInfo == null) {
                throw new EcodeException(ExceptionEnum.DEMO_DOWNLOAD_FAIL);
            }
            String datas = loadInfo.getResult();
            if (StringUtils.isNotBlank(datas)) {
                try {
                    JSONObject jo = JSON.parseObject(datas);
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
                    String version = ecodeDemo.getVersion();
                    //获取RSA公钥
                    EcodeKeyDao keyDao = new EcodeKeyDao();
                    String publicKey = keyDao.getKey();
                    //验证签名
                    RSA rsa = new RSA();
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
            params.putAll(EcodeUtil.license());
            params.putAll(EcodeUtil.userInfo(userId));
            String license = params.get("license");
            String id = request.getParameter("id");
            String folderId = request.getParameter("folderId");
            String autoRelease = request.getParameter("autoRelease");
            boolean autoReleaseFlag = "y".equals(autoRelease);
            String typeId = request.getParameter("typeId");
            String importType = request.getParameter("importType");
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
            params.put("importType", rsaEncrypt(importType, base64, publicKey));
            params.put("appId", rsaEncrypt(folderId, base64, publicKey));
            params.put("clone", rsaEncrypt(clone, base64, publicKey));
            params.put("ecodeVersion", rsaEncrypt(EcodeUtil.ecodeVersion(), base64, publicKey));
            params.put("serverIp", rsaEncrypt(EcodeUtil.serverIp(), base64, publicKey));
            params.put("clientIp", rsaEncrypt(EcodeUtil.clientIp(request), base64, publicKey));
            //已发布的代码块数量和名称
            int releaseCount =folderDao.releaseCount();
            params.put("releaseCount", rsaEncrypt(String.valueOf(releaseCount), base64, publicKey));
            Map<String, String> releaseMap = folderDao.releaseDatas();
            String releaseNames = releaseMap.get("releaseNames");
            if (StringUtils.isNotBlank(releaseNames)) {
                rsaEncrypt(releaseNames, base64, publicKey);
                params.put("releaseNames", releaseNames);
            }
            params.put("encrypt", "0");
            //同步cloudstore
            String api = "/v5/ecode/importPost";
            String url = EcodeUtil.cloudStoreUrl() + api;

            Map<String, String> headers = new HashMap<>();
            headers.put("cloudstore", "ecode");
            headers.put("Accept", "application/json");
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

                    JSONObject demoJson = JSON.parseObject(demo);
                    String caseType = demoJson.getString("caseType");
                    String businessType = demoJson.getString("businessType");
                    String demoType = jo.getString("demoType");
                    String demoName = jo.getString("demoName");
                    // getIntValue yields 0 when "id" is absent.
                    int demoId = demoJson.getIntValue("id");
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
                        AppAuth appAuth = new AppAuth(authCode);
                        if(StringUtils.isBlank(appAuth.getAuthAppId())){
                        }
                        String authCusId = appAuth.getAuthCusId();
                        appAuth.getAuthCusName();
                        String authAppId = appAuth.getAuthAppId();
                        appAuth.getAuthAppName();
                        String authType = appAuth.getAuthType();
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
                            if (!cid.equals(authCusId)) {
                                //租户校验失败
                                authError = true;
                            }
                            if (!folderId.equals(authAppId)) {
                                //应用授权校验失败
                                authError = true;
                            }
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
                            String filePath = download + uuid + File.separator;
                            File file = new File(filePath);
                            if (!file.exists()) {
                                file.mkdirs();
                            }
                            String zipPath = pathInFolder(filePath, fileName);
                            Path paths = Paths.get(zipPath);
                            Files.write(paths, fileByte);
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
                            attachment = EcodeUtil.newAttachment(new File(s));
                            BaseBean bs = new BaseBean();
                            bs.writeLog("从ecode导入数据："+demoType+" path: "+s +" attachmentId = "+attachment);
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
                                if (cloneFlag) {
                                    typeDao.updateCloudSharing(realAppId, "applying");
                                }
                                result.put("typeId", realAppId);
                                if (insertAuthorized && auth != null) {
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
                                if (cloneFlag) {
                                    folderDao.updateCloudSharing(realAppId, "applying");
                                }
                                result.put("folderId", realAppId);
                            }
                        }
                    }

                    // Reached only by the portal and app branches.
                    if (insertAuthorized && auth != null) {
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

}
