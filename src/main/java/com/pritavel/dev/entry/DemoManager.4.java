package com.pritavel.dev.entry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.dao.EcodeKeyDao;
import com.pritavel.dev.dao.EcodeModuleDao;
import com.pritavel.dev.dao.EcodeTokenDao;
import com.pritavel.dev.service.impl.CompatibleService;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.FileUtils;
import com.pritavel.dev.util.ZipUtil;
import com.weaver.general.Util;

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

import weaver.conn.DBUtil;
import weaver.conn.RecordSet;
import weaver.hrm.HrmUserVarify;
import weaver.hrm.User;

public class DemoManager {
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

    public String checkToken(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String token = request.getParameter("cs_token");
        EcodeTokenDao tokenDao = new EcodeTokenDao();
        return tokenDao.checkToken(token);
    }

    /**
     * 读取附件的名称和内容，转为JSON数组
     */
    private JSONArray attach2Byte(String ids){
        JSONArray array = new JSONArray();
        try {
            List<String> statementParams = new ArrayList<>(10);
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

    private boolean scanImage(String appId,String path,String indexMd){
        boolean flag = false;
        if(StringUtils.isBlank(indexMd)){
            return flag;
        }
        CodeFolderDao folderDao = new CodeFolderDao();
        try {
            String resId = folderDao.resId(appId);
            String sql = "select name,attachid from cloudstore_resource where deleted = 0 and parentid = ?";
            RecordSet rs = new RecordSet();
            rs.executeQuery(sql,new Object[]{resId});
            while(rs.next()){
                String name = rs.getString("name");
                int aid = rs.getInt("attachid");
                String tmpName = "${appRes}/" + name;
                if(EcodeUtil.imageListExtension().contains(CodeEditUtil.getFileExtension(name))){
                    flag = true;
                    FileUtils.touch(aid,new File(path + name));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 获取index.md和log.md
     */
    private Map<String,String> indexMd(String appId){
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
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", true);
        jsonObject.put("api_status", false);
        InputStream is = null;
        try {
            User user = HrmUserVarify.getUser(request, response);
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
            Map<String, String> params = new HashMap<>();
            if (!demotype.equals("portalTheme") && !"portalElementLib".equals(demotype) && !"loginPortalTheme".equals(demotype)) {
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
                if(!srcFile.exists()){
                    jsonObject.put("msg", ExceptionEnum.NOT_EXIST_FOLDER.getMessage());
                    jsonObject.put("code", ExceptionEnum.NOT_EXIST_FOLDER.getCode());
                    return jsonObject.toJSONString();
                }
                FileUtils.copy(srcFile, file);
                File temp = new File(targetPath + srcFile.getName());
                File[] files = temp.listFiles();
                for(File f : files){
                    String fName = f.getName();
                    if(fName.equals("image") && f.isDirectory()){
                        FileUtils.copy(f, new File(path));
                    }
                }
                String zipPath = path + File.separator + folderId + ".zip";
                File zipFile = new File(zipPath);
                File orgin = new File(targetPath + folderId);
                ZipUtil.zipFiles(zipFile, "", orgin);
                FileUtils.forceDelete(orgin);
                fPath = targetPath + srcFile.getName();
            } else if (demotype.equals("portalTheme") || "loginPortalTheme".equals(demotype)) {
                //导出目录到临时zip包
                CodeFolderDao folderDao = new CodeFolderDao();
                boolean rootFolder = folderDao.checkRootFolder(folderId);
                if(!rootFolder){
                    jsonObject.put("msg", ExceptionEnum.ILLEGAL_PARAMS.getMessage());
                    jsonObject.put("code", ExceptionEnum.ILLEGAL_PARAMS.getCode());
                    return jsonObject.toJSONString();
                }
                String uuid = Util.null2String(request.getParameter("uuid"));
                CompatibleService compatibleService = new CompatibleService();
                String urlName = compatibleService.exportZip(folderId,false,false,uuid,null,false);
                urlName = urlName + ".zip";
                String cate = path;
                String codeZip = rootPath + PathConst.EXPORT_TMPFILE + urlName;
                String toCodeZip = cate + File.separator + urlName;
                File origin = new File(codeZip);
                if ("portalTheme".equals(demotype) || "loginPortalTheme".equals(demotype)) {
                    //解压缩目录，获取ecode.json
                    File tmpCodeZip = new File(codeZip);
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
                FileUtils.copy(new File(codeZip), new File(toCodeZip));
                String imagePath = path + File.separator + "image";
                File imageFolder = new File(imagePath);
                if(!imageFolder.exists()){
                    imageFolder.mkdirs();
                }
                //转存图片到要上传的文件目录下以及返回mdContent
                Map<String,String> mdContent = indexMd(folderId);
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
            File upZipFile = new File(upZipPath);
            ZipUtil.zipFiles(upZipFile, "", new File(path));

            //第四步
            EcodeKeyDao keyDao = new EcodeKeyDao();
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
            for (Map.Entry<String, String> entry : params.entrySet()){
                String key = entry.getKey();
                String value = entry.getValue();
                if(!"account".equals(key) && !"password".equals(key) && !"cs_token".equals(key)){
                    value = rsaEncrypt(value, base64, publicKey);
                    params.put(key, value);
                }
            }
            params.put("encrypt", "0");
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
            if(object.getBoolean("api_status")) {

                //第六步
                if ("portalTheme".equals(demotype) || "portalElementLib".equals(demotype)) {
                    CodeFolderDao folderDao = new CodeFolderDao();
                    folderDao.updateCloudSharing(folderId, "applying");
                } else {

                    //更新模块的使用状态
                    EcodeModuleDao moduleDao = new EcodeModuleDao();
                    moduleDao.updateRecord(folderId, demotype);

                    //更新关联关系
                    CompatibleService service = new CompatibleService();
                    service.moduleToFolder(demotype, user, folderId, title);
                }

            }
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


}
