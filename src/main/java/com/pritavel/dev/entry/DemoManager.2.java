package com.pritavel.dev.entry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.bean.AuthLog;
import com.pritavel.dev.bean.CodeSegment;
import com.pritavel.dev.bean.Folder;
import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.dao.AuthDao;
import com.pritavel.dev.dao.CodeEditDao;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.dao.CodeSegmentDao;
import com.pritavel.dev.dao.EcodeKeyDao;
import com.pritavel.dev.dao.FolderTypeDao;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.CompatibleService;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.EncodeUtil;
import com.pritavel.dev.util.FileUtils;
import com.pritavel.dev.util.LicenseUtil;
import com.pritavel.dev.util.ZipUtil;
import com.weaver.general.Util;

import ecode.security.rsa.Base64;
import ecode.security.rsa.RSA;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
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

    /**
     * 应用分享（项目分享）
     *
     */
    public String applyProject(HttpServletRequest request, HttpServletResponse response) throws Exception {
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
            CodeSegmentDao segmentDao=new CodeSegmentDao();
            String rootPath = EcodeUtil.getRootPath();
            int userId = user.getUID();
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
            List<String> appIdList = new FolderTypeDao().projectIds(typeId);//获取该项目下所有appId
            CompatibleService compatibleService = new CompatibleService();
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

            List<CodeSegment> mdList = segmentDao.mdList(appIdList);//该节点下所有md文件
            String mdJson = JSON.toJSONString(mdList);
            params.put("mdJson", URLEncoder.encode(mdJson, EncodeUtil.CODE_UTF8));
            params.put("ecodeJson", URLEncoder.encode(ecodeJson,EncodeUtil.CODE_UTF8));//ecode详情信息

            // 获取文档标题
            String readme = "";
            CodeFolderDao folderDao = new CodeFolderDao();
            Folder folder = folderDao.docFolder(typeId, typeName);
            //如果有"项目名称"+"文档"的名称的文件夹
            if(folder!=null){
                String folderId = folder.getId();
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
                mdparams.put("name","index");
                mdparams.put("content",null);
                mdparams.put("compiledContent",null);
                mdparams.put("clientIp",EcodeUtil.clientIp(request));
                String id=codeEditDao.addFile(mdparams);//在文档文件夹下创建index文档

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

            params.put("appId",appId);
            params.put("customerId", cid);
            params.put("applyType", applyType);
            params.put("ecodeVersion",EcodeUtil.ecodeVersion());
            params.put("serverIp",EcodeUtil.serverIp());
            params.put("clientIp", EcodeUtil.clientIp(request));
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
            String res = HttpManager.post(url, headers, params);//申请结果
            // An empty response, or one that cannot be parsed or logged, ends in the generic
            // ERROR.
            if (StringUtils.isNotBlank(res)) {
                try {
                    JSONObject json=JSON.parseObject(res);
                    boolean status = json.getBoolean("status");
                    // On success an "applying" auth log is stored locally and this method's own
                    // result is returned, not the server response. On a false status the server
                    // response is passed through parseParams.
                    if(status){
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

        String cid = LicenseUtil.getCid();
        if (StringUtils.isBlank(cid)){
            throw new EcodeException(ExceptionEnum.INVALID_CUSTOMER_ID);
        }

        Map<String, String> headers = new HashMap<>();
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
        params.put("license", LicenseUtil.getLicenseCode());
        // The encrypted token goes out both as a header and as a form field.
        params.put("cs_token",cs_token);
        if (StringUtils.isNotBlank(demoType)){
            params.put("demoType",demoType);
        }

        String api = "/v5/apply/list";
        String url =EcodeUtil.cloudStoreUrl()+api;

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
}
