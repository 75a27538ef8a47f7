package com.pritavel.dev.entry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.api.bean.DownLoadInfo;
import com.pritavel.dev.bean.Folder;
import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.dao.CodeEditDao;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.dao.EcodeKeyDao;
import com.pritavel.dev.dao.EcodeModuleDao;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.FileUtils;
import com.pritavel.dev.util.LicenseUtil;
import com.pritavel.dev.util.ZipUtil;
import com.module.portal.element.util.PortalUtils;
import com.module.portal.theme.util.PortalTsUtils;
import com.weaver.general.BaseBean;
import com.weaver.general.Util;

import ecode.security.rsa.Base64;
import ecode.security.rsa.RSA;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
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
import weaver.hrm.HrmUserVarify;
import weaver.hrm.User;

public class DemoManager {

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
            boolean autoReleaseFlag =  "y".equals(clone) ? false : true;
            boolean cloneFlag =  "y".equals(clone) ? true : false;
            if("portalTheme".equalsIgnoreCase(demotype) || "workflowChart".equalsIgnoreCase(demotype)){
                autoReleaseFlag = true;
            }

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
                params.put("releaseNames","");
            }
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
                List<Integer> failedList = (List)jo.get("failedList");
                JSONObject titleMap = new JSONObject();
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
                String download = rootPath + PathConst.DOWNLOAD_TMPFILE;
                File temp = new File(download);
                if(!temp.exists()){
                    temp.mkdirs();
                }

                if("portalElementLib".equals(demotype) || "portalTheme".equals(demotype)){
                    String category = resolveInFolder(download, fileName);
                    //这里写文件
                    Path path = Paths.get(category);
                    Files.write(path, fileByte);
                    ZipUtil.unzipFile(new File(category), download);
                    //这里导入
                    File importFolder = new File(download +fileName.split("[.]")[0]);
                    File[] fileArr =  importFolder.listFiles();
                    // Each entry of the extracted folder is imported as its own app, registered as
                    // a portal element or theme, recorded in the module table and then released.
                    for(File tempFile : fileArr){
                        String portalUuid = EcodeUtil.uuid();
                        String appId = pluginManager.autoImport(tempFile,user,typeId,false,cloneFlag,cloneFlag);
                        String ebaseId = "Custom_" + System.currentTimeMillis();
                        // The display name comes from the titles map keyed by the entry's file
                        // name; an entry with no title gets a null name.
                        String name = (String)titleMap.get(tempFile.getName());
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
                    jsonObject.put("api_status", true);
                    jsonObject.put("msg", null);
                    jsonObject.put("code", 0);
                    return jsonObject.toJSONString();
                }else{
                    File ffolder = new File(download);
                    if(!ffolder.exists()){
                        ffolder.mkdirs();
                    }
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
                        File unzipFile = new File(unzipPath);
                        File[] files = unzipFile.listFiles();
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
                            jsonObject.put("fileId", allRecords);
                            Map<String,Object> map = EcodeUtil.imageFile(allRecords);
                            jsonObject.put("name", map.get("name"));
                            jsonObject.put("type",map.get("type"));
                            jsonObject.put("origSize",map.get("origSize"));
                        }
                    } else {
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
                    jsonObject.put("appIdInfo",appIdInfo);
                }
            }
        } catch (Exception e) {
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
            File srcFile = new File(filePath + File.separator + appId);
            if(!srcFile.exists()){
                result.put("msg", ExceptionEnum.NOT_EXIST_FOLDER.getMessage());
                result.put("code", ExceptionEnum.NOT_EXIST_FOLDER.getCode());
                return result.toJSONString();
            }
            FileUtils.copy(srcFile,file);//复制文件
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
                // A non-blank response is passed through parseParams and returned as is.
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
            String  datas = hm.postJsonDataSSL(url,JSON.toJSONString(params));
            if(StringUtils.isNotBlank(datas)){
                JSONObject res = JSONObject.parseObject(datas);
                boolean status = (boolean)res.get("status");
                if(!status){
                    return map;
                }
                JSONObject versionMap = res.getJSONObject("data");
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

}
