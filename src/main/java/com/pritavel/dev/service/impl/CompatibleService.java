/*
 * Moves code applications between this server and zip packages, and builds the tree metadata that
 * travels with them. Export writes each selected folder's full tree into a fresh temporary
 * directory and describes the folders and their type ancestors as TreeType nodes in ecode.json. It
 * then zips that directory, deletes it and returns the directory name. Import works the other way:
 * importCheck saves and unzips an uploaded package and decodes ecode.json, then importDemo, the
 * tool entry points and importProject walk the node tree, creating type rows for "type" nodes and
 * rebuilding "folder" nodes from their unzipped directories. getEcode accepts several ecode.json
 * layouts, tried in a fixed order, and many steps print and swallow their own exceptions, so one
 * bad node seldom stops the rest.
 */
package com.pritavel.dev.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.bean.AppVersion;
import com.pritavel.dev.bean.Authorized;
import com.pritavel.dev.bean.CodeSegment;
import com.pritavel.dev.bean.Folder;
import com.pritavel.dev.bean.FolderType;
import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.dao.AppVersionDao;
import com.pritavel.dev.dao.AuthDao;
import com.pritavel.dev.dao.CodeEditDao;
import com.pritavel.dev.dao.CodeFolderDao;
import com.pritavel.dev.dao.CodeSegmentDao;
import com.pritavel.dev.dao.FolderTypeDao;
import com.pritavel.dev.dao.FolderVersionDao;
import com.pritavel.dev.entry.AppAuthManager;
import com.pritavel.dev.entry.DemoManager;
import com.pritavel.dev.entry.TreeType;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.DESUtil;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.FileUtils;
import com.pritavel.dev.util.LicenseUtil;
import com.pritavel.dev.util.ZipUtil;
import com.pritavel.ecode.dao.ReleaseDao;
import com.module.portal.theme.util.PortalTsUtils;
import com.module.workflow.form.util.ImportFormUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

import weaver.conn.RecordSetTrans;
import weaver.file.ImageFileManager;
import weaver.general.BaseBean;
import weaver.hrm.User;
import weaver.security.file.FileType;

public class CompatibleService {

    /**
     * Exports with type ancestors included, unlocked and without keeping app ids; returns the
     * package root name, or null for blank input.
     */
    public String export(String folderIds) throws Exception {
        return this.exportZip(folderIds, true, false, null, null, false);
    }

    /**
     * Same as the one-argument export, but every folder node built for the metadata carries the
     * given lock flag.
     */
    public String export(String folderIds, boolean islocked) throws Exception {
        return this.exportZip(folderIds, true, islocked, null, null, false);
    }

    /**
     * Also stores keepAppIdFlag on each folder node of the metadata; importDemo reads it on
     * top-level folder nodes to decide whether the exported id is kept or replaced.
     */
    public String export(String folderIds, boolean islocked, boolean keepAppIdFlag) throws Exception {
        return this.exportZip(folderIds, true, islocked, null, null, keepAppIdFlag);
    }


    /**
     * Returns the generated root name that was handed to zipTmpFile, or null when folderIds is
     * blank. replaceId and user are passed through to createCompleteTree for every id whose folder
     * exists.
     */
    public String exportZip(String folderIds,boolean withType, boolean islocked, String replaceId, User user, boolean keepAppIdFlag) throws Exception {
        if (StringUtils.isBlank(folderIds)) {
            return null;
        }
        String[] fids = folderIds.split(",");
        if (fids != null && fids.length != 0) {
            // The whole comma-joined id string, not each id, is passed to the extension check
            // together with these media extensions; a false result stops the export with
            // ILLEGAL_PARAMS before any directory is created.
            String[] allowTypes = {".jpg", ".jpeg", ".gif", ".ico", ".bmp", ".png", ".flv", ".mp3", ".swf", ".mp4", ".wmv"};
            List<String> allowTypeList = Arrays.asList(allowTypes);
            boolean isValid = FileType.validateFileExt(folderIds, allowTypeList);
            if (!isValid) {
                throw new EcodeException(ExceptionEnum.ILLEGAL_PARAMS);
            }

            EcodeService service = new EcodeService();
            CodeEditDao editDao = new CodeEditDao();
            CodeFolderDao folderDao = new CodeFolderDao();
            String rootPath = EcodeUtil.getRootPath();

            long timestamp = System.currentTimeMillis();
            // Root name is the millisecond time followed by a hyphen-free random UUID, for example
            // 1700000000000 plus 32 hex characters, so concurrent exports get distinct temporary
            // directories.
            String uuid = UUID.randomUUID().toString().replaceAll("-", "");
            String root = timestamp + uuid;
            String exportPath = rootPath + PathConst.EXPORT_TMPFILE + root;
            File tmpFile = new File(exportPath);
            if (!(tmpFile.exists())) {
                tmpFile.mkdirs();
            }

            // Each existing folder's tree is written under a subdirectory named by its trimmed id;
            // this is the layout importFolder later resolves as unZipPath plus id. Ids whose
            // folder does not exist get no directory.
            for (int i = 0; i < fids.length; i++) {
                String id = fids[i].trim();
                boolean checkFolder = folderDao.checkFolderExist(id);
                if (checkFolder) {
                    String targetPath = exportPath + File.separator + id;
                    service.createCompleteTree(targetPath, id, replaceId, user);
                }
            }

            // ecode.json sits beside the folder directories at the package root, where importCheck
            // and importDemo look for it.
            String ecodePath = exportPath + File.separator + "ecode.json";
            File ecode = new File(ecodePath);
            if (!ecode.exists()) {
                FileUtils.touch(ecode);
            }

            // Metadata is built from the same id string; mergeTreeList then folds nodes with equal
            // ids, so folders sharing a type ancestor end up under one type node.
            List<TreeType> typeList = this.ecodeList(folderIds, withType, islocked, keepAppIdFlag);
            typeList = this.mergeTreeList(typeList);
            this.writeEcode(ecode, typeList);
            // The temporary directory must be fully written before zipping and is deleted only
            // afterwards; a failed delete is printed and the root name is still returned.
            editDao.zipTmpFile(exportPath, root);
            try {
                FileUtils.forceDelete(tmpFile);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return root;
        }
        return null;
    }


    /**
     * Exports a project: the tree of every id in appIds under a single type node for typeId.
     * Returns the zip root name and the metadata as a JSON string. Returns null for a blank typeId
     * and throws EMPTY_PROJECT for an empty list; appIds itself must not be null.
     */
    public Map<String, Object> applyProject(User user, String typeId, List<String> appIds,String replaceId) throws Exception {
        if (StringUtils.isBlank(typeId)) {
            return null;
        }
        if (appIds.size() == 0) {
            throw new EcodeException(ExceptionEnum.EMPTY_PROJECT);
        }

        // These two fixed type ids are refused outright with OPERATING_NOT_PERMIT.
        if ("f7dc85d3db774409b45d82b4f91668c6".equals(typeId) || "7e22d9ffce3f4fcf90711c368d0e5606".equals(typeId)) {
            throw new EcodeException(ExceptionEnum.OPERATING_NOT_PERMIT);
        }
        Map<String, Object> res = new HashMap<>(2);
        RecordSetTrans rs = new RecordSetTrans();
        // A type whose officialplugin column is "y" is refused too; a type id with no row passes
        // this check.
        rs.executeQuery("select officialplugin from cloudstore_foldertype where id = ?", new Object[]{typeId});
        if (rs.next()) {
            boolean off = "y".equals(rs.getString("officialplugin"));
            if (off) {
                throw new EcodeException(ExceptionEnum.OPERATING_NOT_PERMIT);
            }
        }
        boolean checkIfProject = false;
        String typeName = null;
        // Only name and flownum are used; flowName combines them into the name that prefixes the
        // zip root.
        String checkIfProjectSql = "select id,businesstype,name,flownum from cloudstore_foldertype where id = ? ";
        rs.executeQuery(checkIfProjectSql, new Object[]{typeId});
        if (rs.next()) {
            String businessType = rs.getString("businesstype");
            String name = rs.getString("name");
            int flownum = rs.getInt("flownum");
            typeName = CodeEditUtil.flowName(name, flownum);
        }


        EcodeService service = new EcodeService();
        CodeEditDao editDao = new CodeEditDao();
        String rootPath = EcodeUtil.getRootPath();

        long timestamp = System.currentTimeMillis();
        // Root is the type's display name followed by the millisecond time; when no type row was
        // found, typeName stays null and Java string concatenation gives a root that starts with
        // the text null.
        String root = typeName + timestamp;
        String exportPath = rootPath + PathConst.EXPORT_TMPFILE + root;
        File tmpFile = new File(exportPath);

        if (!(tmpFile.exists())) {
            tmpFile.mkdirs();
        }

        // Unlike exportZip, ids are not checked for existence before their trees are written.
        for (int i = 0; i < appIds.size(); i++) {
            String id = appIds.get(i).trim();
            String targetPath = exportPath + File.separator + id;
            service.createCompleteTree(targetPath, id,replaceId,user);
        }
        String ecodePath = exportPath + File.separator + "ecode.json";
        File ecode = new File(ecodePath);
        if (!ecode.exists()) {
            FileUtils.touch(ecode);
        }


        // A projectTree failure is printed and leaves the list empty, so the package still gets an
        // ecode.json, with an empty datas list.
        List<TreeType> typeList = new ArrayList<>();
        try {
            TreeType type = this.projectTree(typeId, appIds);
            if(type != null){
                typeList.add(type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.writeEcode(ecode, typeList);
        editDao.zipTmpFile(exportPath, root);
        try {
            FileUtils.forceDelete(tmpFile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // ecodeJson is the serialized node list, letting the caller inspect the metadata without
        // reopening the zip.
        res.put("root", root);
        res.put("ecodeJson", JSON.toJSONString(typeList));
        return res;
    }


    /**
     * 生成ecode.json
     *
     * @param file
     * @param list
     */
    public static void writeEcode(File file, List<TreeType> list) {
        ObjectOutputStream oo = null;
        FileOutputStream fos = null;
        try {
            // Writes {"datas": list} as plain JSON, replacing any earlier content; getEcodeJsonv0
            // is the reader whose layout matches this output. Failures are printed, not thrown.
            JSONObject ecode = new JSONObject();
            JSONArray array = new JSONArray();
            for (TreeType tree : list) {
                String data = JSONObject.toJSONString(tree);
                array.add(data);
            }

            ecode.put("datas", list);
            FileUtils.writeStringToFile(file, ecode.toJSONString(), false);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (oo != null) {
                    oo.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Serializes {"datas": list}, encrypts that whole JSON text with DESUtil and writes it wrapped
     * as {"datas": "<cipher text>"}; getEcodeDes reverses these steps. Failures are printed, not
     * thrown.
     */
    public static void writeEcodeDes(File file, List<TreeType> list) {
        ObjectOutputStream oo = null;
        FileOutputStream fos = null;
        try {
            JSONObject ecode = new JSONObject();
            ecode.put("datas", list);
            String json = ecode.toJSONString();
            json = DESUtil.getInstance().encrypt(json);
            JSONObject datas = new JSONObject();
            datas.put("datas", json);
            FileUtils.writeStringToFile(file, datas.toJSONString(), false);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (oo != null) {
                    oo.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Tries each decoder in turn and keeps the first non-null result: the encrypted layout, then
     * the nested plain layout, then getEcodeObject, then the flat v0 layout that writeEcode
     * produces. Each decoder returns null on any exception, which is what moves the chain on; null
     * comes back only if all four give null.
     */
    public static List<TreeType> getEcode(File file) {
        List<TreeType> list = null;
        list = getEcodeDes(file);
        if (list == null) {
            list = getEcodeJson(file);
        }
        if (list == null) {
            list = getEcodeObject(file);
        }
        if (list == null) {
            list = getEcodeJsonv0(file);
        }
        return list;
    }

    /**
     * Expects {"datas": cipher}; the decrypted text must itself be a JSON object whose datas field
     * is an array, and each element is parsed into a TreeType. Any failure returns null so
     * getEcode can try the next layout.
     */
    public static List<TreeType> getEcodeDes(File file) {
        try {
            List list = new ArrayList();
            String content = FileUtils.readFileToString(file);
            JSONObject res = JSON.parseObject(content);
            String des = res.getString("datas");
            des = DESUtil.getInstance().decrypt(des);
            JSONObject json = JSONObject.parseObject(des);
            String datas = json.getString("datas");
            JSONArray array = JSONArray.parseArray(datas);
            for (int i = 0; i < array.size(); i++) {
                String tmp = array.getString(i);
                TreeType type = JSON.parseObject(tmp, TreeType.class);
                list.add(type);
            }
            return list;
        } catch (Exception e) {
          return null;
        }
    }


    /**
     * Reads the same nested layout as getEcodeDes, {"datas": "{\"datas\": [...]}"}, but without
     * decryption; any parse failure, such as a datas value that is not a JSON object, yields null.
     */
    public static List<TreeType> getEcodeJson(File file) {
        try {
            List list = new ArrayList();
            String content = FileUtils.readFileToString(file);
            JSONObject res = JSON.parseObject(content);
            String des = res.getString("datas");
            JSONObject json = JSONObject.parseObject(des);
            String datas = json.getString("datas");
            JSONArray array = JSONArray.parseArray(datas);
            for (int i = 0; i < array.size(); i++) {
                String tmp = array.getString(i);
                TreeType type = JSON.parseObject(tmp, TreeType.class);
                list.add(type);
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Reads the flat layout {"datas": [...]} written by writeEcode, parsing each array element
     * into a TreeType; returns null on any failure.
     */
    public static List<TreeType> getEcodeJsonv0(File file) {
        try {
            List list = new ArrayList();
            String content = FileUtils.readFileToString(file);
            JSONObject res = JSON.parseObject(content);
            String des = res.getString("datas");
            JSONArray array = JSONArray.parseArray(des);
            for (int i = 0; i < array.size(); i++) {
                String tmp = array.getString(i);
                TreeType type = JSON.parseObject(tmp, TreeType.class);
                list.add(type);
            }
            return list;
        } catch (Exception e) {
            return null;
        }
    }


    public static List<TreeType> getEcodeObject(File file) {
        return null;
    }


    /**
     * Saves attachment fileId into the upload temp directory under its stored file name, unzips it
     * there, decodes ecode.json and returns {"typeList": nodes} with each node's exist flag set by
     * checkTreeList. Throws IMAGEFILE_NOT_FOUND when the attachment stream or its name is missing,
     * and ILLEGAL_ZIP when the archive has no ecode.json at its root; the streams are closed in
     * finally in every case.
     */
    public Map<String, Object> importCheck(int fileId) throws Exception {
        InputStream is = null;
        FileOutputStream fos = null;
        CodeEditDao editDao = new CodeEditDao();
        String encode = EcodeUtil.getEncode(fileId, is);
        System.out.println("fileId = " + fileId + " || encode = " + encode);
        System.out.println("file.encoding:" + System.getProperty("file.encoding"));
        System.out.println("sun.jnu.encoding:" + System.getProperty("sun.jnu.encoding"));
        try {
            String rootPath = EcodeUtil.getRootPath();
            is = ImageFileManager.getInputStreamById(fileId);
            String imageFileName = editDao.imageFileName(fileId);
            if (is == null || StringUtils.isBlank(imageFileName)) {
                throw new EcodeException(ExceptionEnum.IMAGEFILE_NOT_FOUND);
            }

            String tmpPath = rootPath + PathConst.UPLOAD_TMPFILE;
            File upload = new File(tmpPath);
            if (!(upload.exists())) {
                upload.mkdirs();
            }
            // An existing file of that name is reused; FileOutputStream truncates it, so a stale
            // copy with the same name is overwritten rather than appended to.
            File tmp = new File(tmpPath, imageFileName);
            if (!(tmp.exists() && tmp.isFile())) {
                FileUtils.touch(tmp);
            }

            fos = new FileOutputStream(tmp);
            // Copies in 1024-byte chunks; read returns -1 at the end of the stream, which ends the
            // loop.
            byte b[] = new byte[1024];
            int length = -1;
            while ((length = is.read(b)) > 0) {
                fos.write(b, 0, length);
            }
            fos.close();
            imageFileName.split("[.]");
            String sourcePath = tmp.getPath();
            String targetPath = tmpPath;
            // unzip returns the directory the archive expanded into; a trailing separator is added
            // so ecode.json can be appended directly.
            String root = ZipUtil.unzip(sourcePath, targetPath);
            if (!root.endsWith(File.separator)) {
                root += File.separator;
            }

            String ecodePath = root + "ecode.json";
            File ecodeFile = new File(ecodePath);
            JSONObject ecode = new JSONObject();
            if (!ecodeFile.exists()) {
                throw new EcodeException(ExceptionEnum.ILLEGAL_ZIP);
            }
            List<TreeType> typeList = this.getEcode(ecodeFile);
            if (typeList == null) {
                typeList = this.getEcode(ecodeFile);
            }
            // checkTreeList marks which folders and types already exist, so callers see which
            // nodes an import would overwrite.
            typeList = this.checkTreeList(typeList);
            ecode.put("typeList", typeList);
            return ecode;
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
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }




    //导入代码案例，编写适配开发案例   兼容工作流图形化
    public void importDemo(int fileId,int userId,String impOp) throws Exception{
        // Imports an uploaded package. importCheck runs first for its checks and exist-annotated
        // node list, then the attachment is copied again into a fresh UUID subdirectory of the
        // upload temp area and unzipped there; that copy's tree directories are what importFolder
        // reads. impOp, when it parses, is a JSON object of options shared by every node below; a
        // parse failure is printed and the import runs with no options.
        CodeEditDao editDao = new CodeEditDao();
        FolderTypeDao typeDao = new FolderTypeDao();
        CodingService codingService = new CodingService();
        Map<String, Object> checks = this.importCheck(fileId);
        String imageFileName = editDao.imageFileName(fileId);
        String rootPath = EcodeUtil.getRootPath();
        String tmpPath = rootPath + PathConst.UPLOAD_TMPFILE;
        File tmp = null;
        String[] strs = imageFileName.split("\\.");
        String zipName = strs[0];
        // A per-call UUID directory keeps concurrent imports of packages with the same file name
        // apart.
        tmpPath += EcodeUtil.uuid() + File.separator;
        FileUtils.touchDirs(new File(tmpPath));
        tmp = new File(tmpPath, imageFileName);
        if (!(tmp.exists() && tmp.isFile())) {
            FileUtils.touch(fileId, tmp);
        }

        String sourcePath = tmp.getPath();
        String targetPath = tmpPath;
        String root = ZipUtil.unzip(sourcePath, targetPath);
        if (!root.endsWith(File.separator)) {
            root += File.separator;
        }
        try {
            File ecodeFile = new File(root + "ecode.json");
            if(!ecodeFile.exists()){
                throw new EcodeException(ExceptionEnum.ILLEGAL_ZIP);
            }
            JSONObject ecodeJSON = new JSONObject();
            // The raw decoded list, without exist flags, supplies caseType for the top-level nodes
            // through search.
            List<TreeType> originTypeList = null;
            if(ecodeFile.exists()){
                originTypeList = this.getEcode(ecodeFile);
            }
            JSONObject impParams = null;
            try{
                if(StringUtils.isNotBlank(impOp)){
                    impParams = JSONObject.parseObject(impOp);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            // Nodes come from importCheck's result; an empty or missing list ends the import here,
            // before the temp-file cleanup at the end of the method.
            List<TreeType> typeList = (List<TreeType>) checks.get("typeList");
            if (typeList == null || typeList.size() == 0) {
                return;
            }

            // Each top-level node is handled in its own try block, so any exception, including the
            // EcodeExceptions thrown below, is printed and the loop goes on to the next node.
            for (int i = 0; i < typeList.size(); i++) {
                try{
                    TreeType tree = typeList.get(i);
                    tree = this.search(tree, originTypeList);
                    String typeId = tree.getId();
                    String typeName = tree.getName();
                    typeName = CodeEditUtil.exportRegex(typeName);
                    String parentId = tree.getParentId();
                    String treeType = tree.getTreeType();
                    if ("folder".equalsIgnoreCase(treeType)) {
                        String demoType  = tree.getDemoType();
                        // Workflow demo packages are handed to DemoManager first; if it yields no
                        // existing file, NOT_EXIST_CODE is thrown for this node.
                        if(StringUtils.isNotBlank(demoType) && ("workflowStyle".equals(demoType) || "workflowChart".equals(demoType))){
                            if(fileId > 0){
                                DemoManager manager = new DemoManager();
                                String s = manager.handleZip(fileId, null);
                                File file = new File(s);
                                if(StringUtils.isNotBlank(s) && file.exists()){
                                    //新建流程形象化
                                    if("workflowChart".equals(demoType)){
                                        Map<String, Object> param = new HashMap<>();
                                        param.put("param_ip", EcodeUtil.serverIp());
                                        User user = new User(userId);
                                        ImportFormUtil importFormUtil = new ImportFormUtil(user,param);
                                        Map<String, Object> map = importFormUtil.importForm(s);
                                        boolean status = (Boolean) map.get("status");
                                        if(!status){
                                            throw new EcodeException(ExceptionEnum.UPLOAD_FAILED);
                                        }
                                        return;
                                    }
                                }else {
                                    throw new EcodeException(ExceptionEnum.NOT_EXIST_CODE);
                                }
                            }
                        }
                        // workflowStyle packages continue here like ordinary folders. Id choice: a
                        // node exported with keepAppIdFlag keeps its id; otherwise it gets a new
                        // UUID unless impParams carries appRevertFlag set to true. For example,
                        // options {"appRevertFlag":false} or no options give a new id, while
                        // {"appRevertFlag":true} keeps the exported one.
                        if(!tree.isKeepAppIdFlag()){
                            if(impParams != null && impParams.containsKey("appRevertFlag")){
                                if(!impParams.getBoolean("appRevertFlag")){
                                    tree.setId(EcodeUtil.uuid());
                                }
                            }else {
                                tree.setId(EcodeUtil.uuid());
                            }
                        }
                        // The pre-change id is stored in the shared options object and as the
                        // initial app id; importFolder uses either to find the unzipped directory,
                        // which is named by the exported id, and originFolderId also selects
                        // per-folder options keyed by that id.
                        if(impParams != null){
                            impParams.put("originFolderId",typeId);
                        }
                        tree.setInitialAppId(typeId);
                        this.importFolder(tree, root, userId,impParams);
                        try {
                            // For portal demo types a portal theme record is saved under a fresh
                            // UUID and replacePortalId is called with the folder id and that UUID.
                            // Failures here, and in copying an optional ecology_dev.zip into the
                            // setup directory, are printed without undoing the folder import.
                            if (StringUtils.isNotBlank(demoType) && ("portalTheme".equals(demoType) ||"portalElementLib".equals(demoType) )) {
                                String portalUuid = EcodeUtil.uuid();
                                String name = tree.getName();
                                new PortalTsUtils().save("theme", name, portalUuid);
                                CodeFolderDao folderDao = new CodeFolderDao();
                                folderDao.replacePortalId(tree.getId(), portalUuid);
                            }
                            File devFile = new File(root+"ecology_dev.zip");
                            if(devFile.exists()){
                                File toFile = new File(EcodeUtil.getRootPath() + PathConst.CLOUDSTORE_ECODE + "setup" + File.separator + "ecology_dev.zip");
                                FileUtils.copy(devFile,toFile);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    } else {
                        // Type nodes are inserted as type rows and their subtree is imported;
                        // importTypeList keeps the ids of nested folders.
                        List<TreeType> children = tree.getChildren();
                        FolderType param2 = new FolderType();
                        param2.setId(typeId);
                        param2.setName(typeName);
                        param2.setParentId(parentId);
                        typeDao.insertType(param2);
                        this.importTypeList(children, root, userId,impParams);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        } catch (Exception e){
            throw e;
        }

        // Only the copied archive file is deleted; the unzipped tree under root stays on disk.
        try {
            File tmpFolder = new File(root);
            if(tmpFolder.exists() && tmpFolder.isDirectory()){
            }
            if (tmp.exists() && tmp.isFile()) {
                FileUtils.forceDelete(tmp);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    /**
     * type伴随folder节点顺载
     */
    public List<TreeType> ecodeList(String folderIds, boolean islocked) {
        // Shorthand with type ancestors included and coverConfig and keepAppIdFlag both false.
        return this.ecodeList(folderIds, true, islocked, false, false);
    }

    /**
     * Same shorthand, with withType chosen by the caller.
     */
    public List<TreeType> ecodeList(String folderIds, boolean withType, boolean islocked) {
        return this.ecodeList(folderIds, withType, islocked, false, false);
    }

    public List<TreeType> ecodeList(String folderIds, boolean withType, boolean islocked, boolean keepAppIdFlag) {
        return this.ecodeList(folderIds, withType, islocked, false, keepAppIdFlag);
    }

    /**
     * Returns null for blank input; otherwise each comma-separated id becomes one node through
     * typeListTree, with the type taken from the folder itself.
     */
    public List<TreeType> ecodeList(String folderIds, boolean withType, boolean islocked,boolean coverConfig, boolean keepAppIdFlag) {
        if (StringUtils.isBlank(folderIds)) {
            return null;
        }
        String[] fids = folderIds.split(",");
        if (fids != null && fids.length > 0) {
            return this.typeListTree(folderIds, withType, islocked,coverConfig, keepAppIdFlag);
        } else {
            return null;
        }
    }


    /**
     * Variant that puts every folder under typeId instead of the folder's own type when typeId is
     * not blank.
     */
    public List<TreeType> ecodeList(String folderIds,boolean withType, boolean islocked,boolean coverConfig, boolean keepAppIdFlag,String typeId) {
        if (StringUtils.isBlank(folderIds)) {
            return null;
        }
        String[] fids = folderIds.split(",");
        if (fids != null && fids.length > 0) {
            return this.typeListTree(folderIds, typeId,withType, islocked,coverConfig, keepAppIdFlag);
        } else {
            return null;
        }
    }

    /**
     * Delegates with no overriding type id.
     */
    public List<TreeType> typeListTree(String folderIds, boolean withType, boolean islocked, boolean coverConfig,boolean keepAppIdFlag) {
        return this.typeListTree(folderIds,null, withType, islocked, coverConfig,keepAppIdFlag);
    }




    /**
     * Builds one tree per trimmed id, in input order. A failing id is skipped silently and null
     * results are dropped, so the list can be shorter than the id count; for non-blank input the
     * list itself is never null.
     */
    public List<TreeType> typeListTree(String folderIds,String typeId, boolean withType, boolean islocked, boolean coverConfig,boolean keepAppIdFlag) {
        if (StringUtils.isBlank(folderIds)) {
            return null;
        }
        String[] fids = folderIds.split(",");
        if (fids != null && fids.length > 0) {
            List<TreeType> typeList = new ArrayList<>();
            for (int i = 0; i < fids.length; i++) {
                try {
                    String id = fids[i].trim();
                    TreeType type = this.typeTree(id,typeId, withType, islocked, coverConfig,keepAppIdFlag);
                    if(type != null){
                        typeList.add(type);
                    }
                } catch (Exception e) {

                }
            }
            return typeList;
        } else {
            return null;
        }
    }



    /***
     *
     *
     * @param folderId
     * @param withType
     * @param islocked
     * @return
     */
    public TreeType typeTree(String folderId,String typeId, boolean withType, boolean islocked, boolean coverConfig,boolean keepAppIdFlag) {
        // Returns null when the folder does not exist. With withType the result is the root of a
        // chain of type nodes ending in one folder node, built from the folder's type upward
        // through parent ids; without it, the folder node alone is returned.
        CodeFolderDao folderDao = new CodeFolderDao();
        FolderTypeDao typeDao = new FolderTypeDao();
        Folder origin = folderDao.getFolder(folderId);
        if (origin == null) {
            return null;
        }
        String fName = origin.getName();
        String caseVersion = origin.getCaseVersion();
        //配置参数
        if (withType) {
            TreeType treeType = new TreeType();
            // An explicit non-blank typeId overrides the type stored on the folder.
            typeId = (Objects.nonNull(typeId) && StringUtils.isNotBlank(typeId))?typeId:origin.getFolderType();
            FolderType folderType = typeDao.get(typeId);
            // An unknown type yields an empty TreeType with no id or children, which typeListTree
            // still adds to its list.
            if(folderType == null){
                return treeType;
            }
            String typeName = folderType.getName();
            String parentId = folderType.getParentId();
            TreeType folder = new TreeType();
            folder.setTreeType("folder");
            folder.setId(folderId);
            folder.setParentId(typeId);
            folder.setHasChild(true);
            folder.setName(fName);
            folder.setLockFlag(islocked);
            folder.setCoverConfig(coverConfig);
            folder.setShareMd(origin.getShareMd());
            folder.setDebugMode(origin.getDebugMode());
            folder.setConfParams(folderDao.confParams(folderId));
            folder.setStatus(origin.getStatus());
            //是否保留appid
            folder.setKeepAppIdFlag(keepAppIdFlag);
            // caseVersion is copied only when set, so a blank version stays unset on the node.
            if(StringUtils.isNotBlank(caseVersion)){
                folder.setCaseVersion(caseVersion);
            }
            List<TreeType> folderList = new ArrayList<>(1);
            folderList.add(folder);
            treeType.setTreeType("type");
            treeType.setId(typeId);
            treeType.setName(typeName);
            treeType.setParentId(parentId);
            treeType.setHasChild(true);
            treeType.setChildren(folderList);
            String pId = parentId;
            // A type whose parent is "root" or blank is already top level, so the type node is
            // returned directly.
            if (("root".equals(pId) || StringUtils.isBlank(pId))) {
                return treeType;
            }

            // Walks upward, wrapping the current subtree in a new type node per ancestor. Example:
            // folder F in type T, T's parent P, P's parent "root": T holds F, then P holds T, pId
            // becomes "root" and P is returned. The walk also stops when an ancestor id has no
            // type row, returning what has been built so far.
            TreeType tmp = treeType;
            while (!"root".equals(pId) || StringUtils.isBlank(pId)) {
                FolderType tempType = typeDao.get(pId);
                if(tempType == null){
                    break;
                }
                String name = tempType.getName();
                String tmpId = tempType.getParentId();
                List<TreeType> types = new ArrayList<>();
                types.add(tmp);
                TreeType ft = new TreeType();
                ft.setTreeType("type");
                ft.setId(pId);
                ft.setName(name);
                ft.setChildren(types);
                ft.setParentId(tmpId);
                ft.setHasChild(true);
                tmp = ft;
                pId = tmpId;
            }

            return tmp;
        } else {
            // Without types the folder node is returned alone, under a fixed constant parent id
            // instead of the folder's own type.
            TreeType folder = new TreeType();
            folder.setTreeType("folder");
            folder.setId(folderId);
            folder.setShareMd(origin.getShareMd());
            folder.setDebugMode(origin.getDebugMode());
            folder.setParentId("f7dc85d3db774409b45d82b4f91668c6");
            folder.setHasChild(true);
            folder.setName(fName);
            folder.setLockFlag(islocked);
            folder.setCoverConfig(coverConfig);
            folder.setConfParams(folderDao.confParams(folderId));
            folder.setKeepAppIdFlag(keepAppIdFlag);
            folder.setStatus(origin.getStatus());
            return folder;
        }
    }


    public TreeType typeTree(String folderId, boolean withType, boolean islocked, boolean coverConfig,boolean keepAppIdFlag) {
        return this.typeTree(folderId,null, withType, islocked,coverConfig,  keepAppIdFlag);
    }



    /***
     * 项目齐套导出使用
     *
     * @param typeId
     * @param appIds
     * @return
     */
    public TreeType projectTree(String typeId, List<String> appIds) {
        // Builds a two-level tree: one type node for typeId with parent "root", holding a folder
        // node for each app id whose folder exists. Returns null for a blank typeId, no ids or an
        // unknown type. Folder nodes are unlocked, have coverConfig false and carry typeId as
        // business id, which importProjectFolder later stores.
        if (StringUtils.isBlank(typeId) || appIds == null || appIds.size() == 0) {
            return null;
        }
        CodeFolderDao folderDao = new CodeFolderDao();
        FolderTypeDao typeDao = new FolderTypeDao();
        Folder origin;
        FolderType folderType = typeDao.get(typeId);
        if(folderType == null){
            return null;
        }
        List<TreeType> children = new ArrayList<>(appIds.size());
        for(String id : appIds){
            TreeType folder = new TreeType();
            folder.setTreeType("folder");
            origin = folderDao.getFolder(id);
            // Ids without a folder are skipped, so children can be fewer than appIds.
            if(origin == null){
                continue;
            }
            folder.setId(id);
            folder.setName(origin.getName());
            folder.setParentId(typeId);
            folder.setHasChild(true);
            folder.setLockFlag(false);
            folder.setCoverConfig(false);
            folder.setShareMd(origin.getShareMd());
            folder.setDebugMode(origin.getDebugMode());
            folder.setConfParams(folderDao.confParams(id));
            folder.setBusinessId(typeId);
            //案例版本号
            if(StringUtils.isNotBlank(origin.getCaseVersion())){
                folder.setCaseVersion(origin.getCaseVersion());
            }
            children.add(folder);
        }
        TreeType type = new TreeType();
        type.setTreeType("type");
        type.setId(typeId);
        type.setName(folderType.getName());
        type.setHasChild(true);
        type.setParentId("root");
        type.setChildren(children);
        return type;
    }



    /**
     * Imports a node list depth first: folder nodes through importFolder, type nodes through
     * importType, which recurses back here. Every folder reached this way is forced to keep its
     * exported id, and each node has its own catch, so one failure does not stop its siblings.
     */
    public void importTypeList(List<TreeType> children, String unZipPath,int userid,JSONObject impParams) {
        if (children == null || children.size() == 0) {
            return;
        }
        try {
            for (int i = 0; i < children.size(); i++) {
                try {
                    TreeType tree = children.get(i);
                    String treeType = tree.getTreeType();
                    if ("folder".equals(treeType)) {
                        tree.setKeepAppIdFlag(Boolean.TRUE);
                        importFolder(tree, unZipPath,userid,impParams);
                    } else if ("type".equals(treeType)) {
                        this.importType(tree, unZipPath,userid,impParams);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /***
     * 导入案例时使用
     *
     * @param folder
     * @param unZipPath
     */
    public void importFolder(TreeType folder, String unZipPath,int userId,JSONObject impParams) {
        // Rebuilds one folder node from unZipPath. Options from impParams decide overwrite,
        // release and config handling; an existing folder is either backed up, deleted and rebuilt
        // under its own id, or kept while the package comes in as a new folder with a fresh UUID.
        // Afterwards a version record is written unless recordVersion is "n", app authorization is
        // stored when its checks pass, config parameters are generated, and the folder is released
        // when asked or when it was released before. All failures are printed, not thrown.
        CodeFolderDao folderDao = new CodeFolderDao();
        CodeEditDao editDao = new CodeEditDao();
        FolderTypeDao typeDao = new FolderTypeDao();
        FolderVersionDao recordDao = new FolderVersionDao();
        String flag = "n";
        boolean lockFlag = folder.getLockFlag();
        boolean isApp = false;
        try {

            String id = folder.getId();
            String name = folder.getName();
            String folderType = folder.getParentId();
            String caseType = folder.getCaseType();
            isApp = "app".equalsIgnoreCase(caseType);
            // cover defaults to true, so without per-folder options an existing folder is
            // overwritten.
            boolean cover = true;
            boolean coverConfig = Boolean.FALSE;
            boolean autoRelease = false;
            boolean keepAppIdFlag = folder.isKeepAppIdFlag();
            if(keepAppIdFlag){
                cover = true;
            }
            String originFolderId = null;
            String actioType = "importPreserve";
            String recordVersion = "y";
            int restoreId = 0;
            boolean appRevertFlag = false;
            String clientIp = null;
            try {
                // Per-folder options are looked up first under the node's current id, then under
                // originFolderId; the value is a JSON string whose cover, autoRelease and
                // coverConfig count as on only when "y". Example:
                // {"abc":"{\"cover\":\"n\",\"autoRelease\":\"y\"}"} for folder abc keeps the old
                // folder, imports a new copy and releases it.
                if(impParams != null){
                    originFolderId =  impParams.containsKey("originFolderId")?impParams.getString("originFolderId"):null;
                    appRevertFlag = impParams.containsKey("appRevertFlag")?impParams.getBoolean("appRevertFlag"):false;
                    clientIp = impParams.containsKey("clientIp")?impParams.getString("clientIp"):null;
                    String check = null;
                    if(impParams.containsKey(id)){
                        check = impParams.getString(id);
                    }else if(impParams.containsKey("originFolderId")){
                        String oid = impParams.getString("originFolderId");
                        check = impParams.containsKey(oid)?impParams.getString(oid):null;
                    }

                    actioType = impParams.containsKey("actionType")?impParams.getString("actionType"):"importPreserve";
                    restoreId = impParams.containsKey("restoreId")?impParams.getIntValue("restoreId"):0;
                    recordVersion = impParams.containsKey("recordVersion")?impParams.getString("recordVersion"):"y";
                    if(StringUtils.isNotBlank(check)){
                        try{
                            JSONObject tmp = JSONObject.parseObject(check);
                            cover = "y".equals(tmp.getString("cover"));
                            autoRelease = "y".equals(tmp.getString("autoRelease"));
                            coverConfig = "y".equals(tmp.getString("coverConfig"));
                        } catch (Exception e){
                            e.printStackTrace();
                            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
                        }
                    }else {
                        if(!appRevertFlag ){
                            return;
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }

            // The folder's parent type must already exist, or nothing is imported; importType
            // inserts a type row before importing its children, which meets this requirement.
            if (!typeDao.typeExist(folderType)) {
                return;
            }
            if (!unZipPath.endsWith(File.separator)) {
                unZipPath += File.separator;
            }


            // The unzipped directory is normally named by the node id; when the id was replaced by
            // a new UUID, originFolderId or else the initial app id names it instead. The resolved
            // path must stay inside unZipPath after canonicalization, or the node is skipped.
            String path = unZipPath + id;
            if(!new File(path).exists()){
                path = unZipPath + (StringUtils.isNotBlank(originFolderId) ? originFolderId : folder.getInitialAppId());
            }
            if (!isWithinDir(unZipPath, path)) {
                return;
            }

            String parentLogId = UUID.randomUUID().toString().replaceAll("-", "");
            boolean folderExist = true;
            Folder origin = folderDao.getFolder(id);
            // A missing folder is represented by a bare Folder carrying the node id; folderExist
            // then decides between the overwrite and fresh-import paths below.
            if (origin == null) {
                folderExist = false;
                origin = new Folder();
                origin.setId(id);
            }
            // When reverting, an existing folder keeps its current type.
            if(!appRevertFlag){
                origin.setFolderType(folderType);
            }

            origin.setName(name);
            origin.setLockFlag(lockFlag);
            origin.setCaseType(caseType);
            origin.setInitialAppId(folder.getInitialAppId());
            origin.setShareMd(folder.getShareMd());
            origin.setDebugMode(folder.getDebugMode());
            //案例版本号
            origin.setCaseVersion(folder.getCaseVersion());
            boolean encrypted = folder.isEncrypted();
            origin.setEncrypted(encrypted);
            origin.setEncoded(folder.isEncoded());
            origin.setResrictUser(Boolean.FALSE);
            // Release state is read before anything is deleted: a folder that is not deleted and
            // has status "released" is released again after the import.
            int deleted = origin.getDeleted();
            String status = origin.getStatus();
            boolean hasReleased = false;
            if (deleted == 0 && "released".equals(status)) {
                hasReleased = true;
            }
            // Existing config parameters are captured before the physical delete, from
            // originFolderId when one was given, so generateConfParams can combine them with the
            // package's parameters.
            Map<String, Object> originConfParams = null;
            if(StringUtils.isNotBlank(originFolderId)){
                originConfParams = folderDao.confParams(originFolderId);
            }else {
                originConfParams = folderDao.confParams(id);
            }
            Map<String, Object> newConfParams = folder.getConfParams();
            AppVersionDao appVersionDao = new AppVersionDao();
            if (isApp) {
                origin.setCaseType("app");
            }

            if (folderExist) {
                // Overwrite path: back up the current version (an autoPreserve record when
                // actionType was supplied, otherwise backupBeforeUpload), physically delete, then
                // rebuild under the same id. Any failure is logged with the app id and the method
                // returns before the version, auth, config and release steps.
                if (cover) {
                    flag = "y";
                    try {
                        if(!"n".equals(recordVersion)){
                            if(impParams != null && impParams.containsKey("actionType") ){
                                AppVersion appVersion = new AppVersion();
                                appVersion.setAppId(id);
                                appVersion.setRestoreId(restoreId);
                                appVersion.setUserId(String.valueOf(userId));
                                appVersion.setClientIp(clientIp);
                                appVersion.setActionType("autoPreserve");
                                appVersionDao.backup(appVersion);
                            }  else {
                                appVersionDao.backupBeforeUpload(id,userId,clientIp);
                            }
                        }
                        editDao.physicalDeleteFolder(id);
                        this.keepTreeFile(path, userId, origin);
                        recordDao.recordForImport(parentLogId, id, flag,userId);
                    } catch (Exception e){
                        e.printStackTrace();
                        new BaseBean().writeLog("ecode导入前备份出错 appId = " + id);
                        return;
                    }
                }else {
                    String uid = this.readTreeFile(path, userId, origin);
                    id = uid;
                    recordDao.recordForImport(parentLogId, uid, flag,userId);
                }
            } else {
                // A folder that does not exist yet is created under the node id.
                this.keepTreeFile(path, userId, origin);
                recordDao.recordForImport(parentLogId, id, flag,userId);
            }

            // Version record of the import itself, tagged with actionType (default
            // importPreserve), skipped when recordVersion is "n".
            if(!"n".equals(recordVersion)) {
                AppVersion appVersion = new AppVersion();
                appVersion.setAppId(id);
                appVersion.setActionType(actioType);
                appVersion.setUserId(String.valueOf(userId));
                appVersionDao.backup(appVersion);
            }

            // App packages may carry authorization data; a row is inserted only when the code
            // checks out, the customer id equals this installation's and the license string
            // contains the local license code. Any error here is printed and the import still
            // completes.
            if (isApp) {
                try {
                    Map<String, Object> authInfo = folder.getAuthInfo();
                    if (authInfo != null) {
                        String authOrderNumber = (String) authInfo.get("orderNumber");
                        String authAppId = (String) authInfo.get("appId");
                        String authType = (String) authInfo.get("applyType");
                        String authCode = (String) authInfo.get("authCode");
                        String authCusId = (String) authInfo.get("customerId");
                        String authLicense = (String) authInfo.get("license");
                        Authorized authorized = new Authorized();
                        AuthDao authDao = new AuthDao();
                        authorized.setAuthAppId(authAppId);
                        authorized.setAuthType(authType);
                        authorized.setAuthCode(authCode);
                        authorized.setRealAppId(id);
                        if (authDao.checkCode(authAppId, authCode) && StringUtils.equals(authCusId, LicenseUtil.getCid()) && authLicense.contains(LicenseUtil.getLicenseCode())) {
                            authDao.insertAuthorized(authorized);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //输出配置参数
            folderDao.generateConfParams(id, coverConfig, originConfParams, newConfParams);
            // Apps are released only when AppAuthManager allows it; other folders are released
            // directly.
            if (autoRelease || hasReleased) {
                if (isApp) {
                    AppAuthManager authManager = new AppAuthManager();
                    if (authManager.allowRelease(id)) {
                        editDao.releaseFolder(id, null,userId);
                    }
                } else {
                    editDao.releaseFolder(id, null,userId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 导入时创建type节点
     *
     * @param type
     * @param unZipPath
     */
    public void importType(TreeType type, String unZipPath,int userId,JSONObject impParams) {
        // Inserts the type row first, so that importFolder's typeExist check can pass for its
        // children, then imports the children with the same options. Failures are printed.
        try {
            String id = type.getId();
            String name = type.getName();
            String parentId = type.getParentId();
            List<TreeType> children = type.getChildren();
            FolderTypeDao typeDao = new FolderTypeDao();
            FolderType tmp = new FolderType();
            tmp.setId(id);
            tmp.setName(name);
            tmp.setParentId(parentId);
            typeDao.insertType(tmp);
            this.importTypeList(children, unZipPath,userId,impParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 导入工具使用 autoRelease 是否发布
     *
     * @param children
     * @param unZipPath
     * @param autoRelease
     */
    public void importTypeList(List<TreeType> children, String unZipPath, boolean autoRelease) {
        // Tool overload without options; actionType then defaults to autoSetup.
        this.importTypeList(children, unZipPath, autoRelease, null);
    }

    /**
     * Tool import of a node list: folders are imported as user 1 and types recurse through
     * importType; each node has its own catch.
     */
    public void importTypeList(List<TreeType> children, String unZipPath, boolean autoRelease, JSONObject pinyin) {
        if (children == null || children.size() == 0) {
            return;
        }
        for (int i = 0; i < children.size(); i++) {
            try {
                TreeType tree = children.get(i);
                String treeType = tree.getTreeType();
                if ("folder".equals(treeType)) {
                    this.importFolder(tree, new User(1), unZipPath, autoRelease, pinyin);
                } else if ("type".equals(treeType)) {
                    this.importType(tree, unZipPath, autoRelease, pinyin);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /***
     * 导入工具使用 autoRelease 是否发布
     *
     * @param folder
     * @param unZipPath
     * @param autoRelease
     */
    public void importFolder(TreeType folder, User user, String unZipPath, boolean autoRelease) {
        // Same as the five-argument form with no options.
        this.importFolder(folder, user, unZipPath, autoRelease, null);
    }

    /**
     * Tool import of one folder node. An existing folder with the same id is overwritten after an
     * autoPreserve backup; a missing one is created. It then writes config parameters and a
     * version record tagged with actionType from pinyin (default autoSetup), stores valid app
     * authorization, and releases through ReleaseDao when autoRelease is set or the folder was
     * released before.
     */
    public void importFolder(TreeType folder, User user, String unZipPath, boolean autoRelease, JSONObject pinyin) {
        CodeFolderDao folderDao = new CodeFolderDao();
        CodeEditDao editDao = new CodeEditDao();
        FolderTypeDao typeDao = new FolderTypeDao();
        FolderVersionDao recordDao = new FolderVersionDao();
        String flag = "n";
        boolean lockFlag = folder.getLockFlag();
        boolean keepAppIdFlag = folder.isKeepAppIdFlag();
        try {
            int userId = user.getUID();
            String id = folder.getId();
            String name = folder.getName();
            String folderType = folder.getParentId();
            boolean cover = true;
            if(keepAppIdFlag){
                cover = true;
            }
            if (!typeDao.typeExist(folderType)) {
                return;
            }
            if (!unZipPath.endsWith(File.separator)) {
                unZipPath += File.separator;
            }

            // If no directory matches the id, the unzip root is scanned for subdirectories whose
            // names are 32 characters long, the length of a hyphen-free UUID; the last one in
            // listing order wins and its name becomes originId. A scan error is printed and the
            // path is left as it was.
            File file = new File(unZipPath);
            String path = unZipPath + id;
            String originId = null;
            try{
                if(!new File(path).exists()){
                    File[] files = file.listFiles();
                    for(File f : files){
                        if(f.isDirectory() && f.getName().length() == 32){
                            originId = f.getName();
                            path = f.getPath();
                        }
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            // Same containment check as the option-driven import; a path resolving outside the
            // unzip directory skips the node.
            if (!isWithinDir(unZipPath, path)) {
                return;
            }

            String parentLogId = UUID.randomUUID().toString().replaceAll("-", "");
            boolean folderExist = true;
            Folder origin = folderDao.getFolder(id);
            if (origin == null) {
                folderExist = false;
                origin = new Folder();
                origin.setId(id);
            }

            origin.setLockFlag(lockFlag);
            origin.setInitialAppId(folder.getInitialAppId());
            origin.setShareMd(folder.getShareMd());
            origin.setDebugMode(folder.getDebugMode());
            origin.setCaseType(folder.getCaseType());
            origin.setEncrypted(folder.isEncrypted());
            origin.setEncoded(folder.isEncoded());
            origin.setCoverConfig(folder.isCoverConfig());
            //案例版本号
            origin.setCaseVersion(folder.getCaseVersion());
            origin.setResrictUser(Boolean.FALSE);
            boolean isApp = "app".equals(folder.getCaseType());
            Map<String, Object> originConfParams = null;
            // Config parameters come from the scanned originId when one was found, otherwise from
            // the node id, and are read before any delete.
            if(StringUtils.isNotBlank(originId)){
                originConfParams = folderDao.confParams(originId);
            }else {
                originConfParams = folderDao.confParams(id);
            }
            Map<String, Object> newConfParams = folder.getConfParams();
            boolean hasReleased = false;
            int deleted = origin.getDeleted();
            String status = origin.getStatus();
            if (deleted == 0 && "released".equals(status)) {
                hasReleased = true;
            }
            AppVersionDao appVersionDao = new AppVersionDao();
            String actionType = "autoSetup";
            // With pinyin null, containsKey throws a NullPointerException that the empty catch
            // swallows, leaving autoSetup.
            try {
                actionType = pinyin.containsKey("actionType") ? pinyin.getString("actionType") : "autoSetup";
            } catch (Exception e) {
            }
            if (folderExist) {
                // A failure during backup, delete or rebuild is logged with the app id and ends
                // the method before the config, version, auth and release steps.
                if (cover) {
                    flag = "y";
                    try{
                        appVersionDao.backupAutoPreserve(id,userId);
                        origin.setFolderType(folderType);
                        origin.setName(name);
                        editDao.physicalDeleteFolder(id);
                        this.keepTreeFile(path, userId, origin, pinyin);
                        recordDao.recordForImport(parentLogId, id, flag,userId);
                    } catch (Exception e){
                        e.printStackTrace();
                        new BaseBean().writeLog("ecode自动安装补丁包/导入案例出错 appId = " + id);
                        return;
                    }
                } else {
                    origin.setName(name);
                    origin.setFolderType(folderType);
                    String uid = readTreeFile(path, userId, origin, pinyin);
                    id = uid;
                    recordDao.recordForImport(parentLogId, uid, flag,userId);
                }
            } else {
                origin.setFolderType(folderType);
                origin.setName(name);
                this.keepTreeFile(path, userId, origin, pinyin);
                recordDao.recordForImport(parentLogId, id, flag,userId);
            }
            //输出配置参数
            folderDao.generateConfParams(id, folder.isCoverConfig(), originConfParams, newConfParams);
            AppVersion appVersion = new AppVersion();
            appVersion.setAppId(id);
            appVersion.setActionType(actionType);
            appVersion.setUserId(String.valueOf(userId));
            appVersionDao.backup(appVersion);
            // Same authorization rule as the option-driven import: insertion needs a valid code, a
            // matching customer id and a license containing the local code.
            if (isApp) {
                try {
                    Map<String, Object> authInfo = folder.getAuthInfo();
                    if (authInfo != null) {
                        String authOrderNumber = (String) authInfo.get("orderNumber");
                        String authAppId = (String) authInfo.get("appId");
                        String authType = (String) authInfo.get("applyType");
                        String authCode = (String) authInfo.get("authCode");
                        String authCusId = (String) authInfo.get("customerId");
                        String authLicense = (String) authInfo.get("license");
                        Authorized authorized = new Authorized();
                        AuthDao authDao = new AuthDao();
                        authorized.setAuthAppId(authAppId);
                        authorized.setAuthType(authType);
                        authorized.setAuthCode(authCode);
                        authorized.setRealAppId(id);

                        //无论授权码对不对，都完成导入
                        if (authDao.checkCode(authAppId, authCode) && StringUtils.equals(authCusId, LicenseUtil.getCid()) && authLicense.contains(LicenseUtil.getLicenseCode())) {
                            authDao.insertAuthorized(authorized);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Release goes through ReleaseDao with the acting user, without the AppAuthManager
            // check used by the option-driven import.
            if (autoRelease || hasReleased) {
                new ReleaseDao().releaseApi(id, user);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 导入时创建type节点
     *
     * @param type
     * @param unZipPath
     */
    public void importType(TreeType type, String unZipPath, boolean autoRelease) {
        // Type import without options.
        this.importType(type, unZipPath, autoRelease, null);
    }

    /**
     * Inserts the type row, then imports its children with the same release flag and options;
     * errors are printed.
     */
    public void importType(TreeType type, String unZipPath, boolean autoRelease, JSONObject pinyin) {
        try {
            String id = type.getId();
            String name = type.getName();
            String parentId = type.getParentId();
            List<TreeType> children = type.getChildren();
            String treeType = type.getTreeType();
            FolderTypeDao typeDao = new FolderTypeDao();
            FolderType tmp = new FolderType();
            tmp.setId(id);
            tmp.setName(name);
            tmp.setParentId(parentId);
            typeDao.insertType(tmp);
            this.importTypeList(children, unZipPath, autoRelease, pinyin);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 导入项目
     *
     * @param children
     * @param unZipPath
     */
    public void importProject(List<TreeType> children, int userId, String unZipPath, String realTypeId, boolean clone) {
        // Imports a project tree depth first into the type realTypeId; nothing happens for no
        // children or a blank realTypeId. There is no per-node catch here, but both callees catch
        // their own exceptions.
        if (children == null || children.size() == 0 || StringUtils.isBlank(realTypeId)) {
            return;
        }
        for (int i = 0; i < children.size(); i++) {
            TreeType tree = children.get(i);
            String treeType = tree.getTreeType();
            if ("folder".equals(treeType)) {
                this.importProjectFolder(tree, userId, unZipPath, realTypeId, clone);
            } else if ("type".equals(treeType)) {
                this.importProjectType(tree, userId, unZipPath, realTypeId, clone);
            }
        }
    }


    /**
     * 导入时创建type节点
     *
     * @param type
     * @param unZipPath
     */
    public void importProjectType(TreeType type, int userId, String unZipPath, String realTypeId, boolean clone) {
        // Inserts the type as a project-business type created by userId, then imports its
        // children; every folder below is placed in realTypeId rather than in this type.
        try {
            String id = type.getId();
            String name = type.getName();
            String parentId = type.getParentId();
            List<TreeType> children = type.getChildren();
            FolderTypeDao typeDao = new FolderTypeDao();
            FolderType tmp = new FolderType();
            tmp.setId(id);
            tmp.setName(name);
            tmp.setCreater(userId);
            tmp.setParentId(parentId);
            tmp.setBusinessId(type.getBusinessId());
            tmp.setBusinessType("project");
            typeDao.insertType(tmp);
            this.importProject(children, userId, unZipPath, realTypeId, clone);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Imports one project folder. With clone the exported id is reused, after backing up whatever
     * version exists under it; without clone a new UUID is used. Any existing folder row under
     * that id is then retired in one transaction before the tree is rebuilt, so a clone import
     * replaces the previous app.
     */
    public void importProjectFolder(TreeType folder, int userId, String unZipPath, String realTypeId, boolean clone) {
        CodeFolderDao folderDao = new CodeFolderDao();
        FolderVersionDao recordDao = new FolderVersionDao();
        String flag = "n";
        boolean lockFlag = folder.getLockFlag();
        try {
            String id = folder.getId();
            String name = folder.getName();
            String businessId = folder.getBusinessId();

            if (!unZipPath.endsWith(File.separator)) {
                unZipPath += File.separator;
            }

            File file = new File(unZipPath);
            String path = unZipPath + id;
            if (!isWithinDir(unZipPath, path)) {
                return;
            }
            String parentLogId = UUID.randomUUID().toString().replaceAll("-", "");
            boolean isApp = "app".equals(folder.getCaseType());
            Map<String, Object> originConfParams = null;
            Map<String, Object> newConfParams = folder.getConfParams();
            AppVersionDao appVersionDao = new AppVersionDao();
            String actionType = "autoPreserve";
            String appId = id;
            if (clone) {
                AppVersion appVersion = new AppVersion();
                appVersion.setAppId(appId);
                appVersion.setActionType(actionType);
                appVersion.setUserId(String.valueOf(userId));
                appVersionDao.backup(appVersion);
            } else {
                appId = EcodeUtil.uuid();
            }
            // Autocommit is off so the retire steps commit together: resources of the app's
            // resource folder, all folders of the app, its code segments and its jars are flagged
            // deleted, and the app's own folder row is removed. If the id has no folder row, the
            // commit has nothing to write.
            RecordSetTrans rs = new RecordSetTrans();
            rs.setAutoCommit(false);
            try {

                rs.executeQuery("select id from cloudstore_codefolder where id = ?", new Object[]{appId});
                if (rs.next()) {
                    rs.executeQuery("select id from cloudstore_codefolder where deleted = 0 and parentid = ? and attribute = 'resource' ", new Object[]{appId});
                    if (rs.next()) {
                        String tmp = rs.getString("id");
                        rs.executeUpdate("update cloudstore_resource set deleted = 1 where parentid = ?", new Object[]{tmp});
                    }
                    rs.executeUpdate("update cloudstore_codefolder set deleted = 1 where app_id = ?", new Object[]{appId});
                    rs.executeUpdate("update cloudstore_codesegment set deleted = 1 where rootfolder = ?", new Object[]{appId});
                    rs.executeUpdate("update cloudstore_ecodejar set deleted = 1 where appid = ?", new Object[]{appId});
                    rs.executeUpdate("delete from cloudstore_codefolder where id = ?", new Object[]{appId});
                }

                rs.commit();

                // The folder is rebuilt fresh with realTypeId as its type and the package's
                // business id; config parameters are generated with no saved parameters to
                // combine.
                Folder origin = new Folder();
                origin.setId(appId);
                origin.setName(name);
                origin.setLockFlag(lockFlag);
                origin.setInitialAppId(folder.getInitialAppId());
                origin.setShareMd(folder.getShareMd());
                origin.setDebugMode(folder.getDebugMode());
                origin.setCaseType(folder.getCaseType());
                origin.setEncrypted(folder.isEncrypted());
                origin.setEncoded(folder.isEncoded());
                origin.setCoverConfig(folder.isCoverConfig());
                origin.setFolderType(realTypeId);
                origin.setBusinessId(businessId);
                this.keepTreeFile(path, userId, origin, null);
                recordDao.recordForImport(parentLogId, appId, flag,userId);
                //输出配置参数
                folderDao.generateConfParams(appId, folder.isCoverConfig(), originConfParams, newConfParams);
                // Second version record, tagged importCloud, marks the imported state; in the
                // clone case the earlier autoPreserve record captured the state before it.
                actionType = "importCloud";
                AppVersion appVersion = new AppVersion();
                appVersion.setAppId(appId);
                appVersion.setActionType(actionType);
                appVersion.setUserId(String.valueOf(userId));
                appVersionDao.backup(appVersion);
                // Same authorization rule as the other imports; realAppId is set from the exported
                // id.
                if (isApp) {
                    try {
                        Map<String, Object> authInfo = folder.getAuthInfo();
                        if (authInfo != null) {
                            String authOrderNumber = (String) authInfo.get("orderNumber");
                            String authAppId = (String) authInfo.get("appId");
                            String authType = (String) authInfo.get("applyType");
                            String authCode = (String) authInfo.get("authCode");
                            String authCusId = (String) authInfo.get("customerId");
                            String authLicense = (String) authInfo.get("license");
                            Authorized authorized = new Authorized();
                            AuthDao authDao = new AuthDao();
                            authorized.setAuthAppId(authAppId);
                            authorized.setAuthType(authType);
                            authorized.setAuthCode(authCode);
                            authorized.setRealAppId(id);
                            //无论授权码对不对，都完成导入
                            if (authDao.checkCode(authAppId, authCode) && StringUtils.equals(authCusId, LicenseUtil.getCid()) && authLicense.contains(LicenseUtil.getLicenseCode())) {
                                authDao.insertAuthorized(authorized);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                // An error anywhere after the transaction started triggers rollback and is
                // printed; the method never rethrows.
                rs.rollback();
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Overload without pinyin options.
     */
    public String readTreeFile(String treePath, int userid, Folder param) throws Exception {
        return this.readTreeFile(treePath, userid, param, null);
    }

    /**
     * True only when path, after canonicalization resolves .. and symbolic links, lies strictly
     * below baseDir. Example: base /tmp/u and path /tmp/u/../v give /tmp/v, which fails; the added
     * separator also keeps /tmp/uv from counting as inside /tmp/u. A path equal to baseDir fails
     * because it lacks the trailing separator.
     */
    public static boolean isWithinDir(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Imports the tree at treePath as a new top-level folder: a fresh UUID replaces param's id
     * (param is modified), the folder row is inserted under "root" for userid, and the directory
     * contents are read into it. Returns the new id, or null with no change when treePath does not
     * exist.
     */
    public String readTreeFile(String treePath, int userid, Folder param, JSONObject pinyin) throws Exception {
        File treeFile = new File(treePath);
        if (!treeFile.exists()) {
            return null;
        }

        CodeEditDao editDao = new CodeEditDao();
        String uid = UUID.randomUUID().toString().replaceAll("-", "");
        if (param == null) {
            param = new Folder();
        }
        param.setId(uid);
        param.setParentId("root");
        param.setUserid(userid);
        editDao.importFolder(param);
        editDao.readTreeFile(treeFile, uid, userid, pinyin, param.isEncrypted(),uid);
        return uid;

    }


    /***
     * 导入目录树并保留原有AppId
     *
     * @param treePath
     * @param userid
     * @param param
     * @throws Exception
     */
    public void keepTreeFile(String treePath, int userid, Folder param) throws Exception {
        // Overload without pinyin options.
        this.keepTreeFile(treePath, userid, param, null);
    }

    /**
     * Like readTreeFile but keeps param's own id, which the caller sets; returns silently when
     * treePath is missing. The row is inserted first and the tree is then read under the same id,
     * passed both as folder and as root.
     */
    public void keepTreeFile(String treePath, int userid, Folder param, JSONObject pinyin) throws Exception {
        File treeFile = new File(treePath);
        if (!treeFile.exists()) {
            return;
        }

        CodeEditDao editDao = new CodeEditDao();
        if (param == null) {
            param = new Folder();
        }
        param.setParentId("root");
        param.setUserid(userid);
        editDao.importFolder(param);
        editDao.readTreeFile(treeFile, param.getId(), userid, pinyin, param.isEncrypted(), param.getId());

    }


    /**
     * 校验是否可以导入
     */
    public static List<TreeType> checkTreeList(List<TreeType> list) {
        // Recursively sets exist on folder nodes from checkFolderExist and on type nodes from
        // typeExist, updating the list in place and returning it; a per-node error is printed and
        // leaves that node unchanged.
        if (list == null || list.size() == 0) {
            return list;
        }
        CodeFolderDao folderDao = new CodeFolderDao();
        FolderTypeDao typeDao = new FolderTypeDao();
        for (int i = 0; i < list.size(); i++) {
            try {
                TreeType type = list.get(i);
                String id = type.getId();
                String treeType = type.getTreeType();
                if ("folder".equals(treeType)) {
                    type.setExist(folderDao.checkFolderExist(id));
                    list.set(i, type);
                } else if ("type".endsWith(treeType)) {
                    List<TreeType> children = type.getChildren();
                    children = checkTreeList(children);
                    type.setExist(typeDao.typeExist(id));
                    type.setChildren(children);
                    list.set(i, type);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }


    /***
     * 合并相同的type
     *
     * @param list
     */
    public List<TreeType> mergeTreeList(List<TreeType> list) {
        // Folds nodes with equal ids into the earliest one, appending the later node's children,
        // merging those children recursively and removing the later node. Scanning from the end
        // keeps lower indexes valid after each removal. Example: [A{f1}, B{f2}, A{f3}] becomes
        // [A{f1,f3}, B{f2}]. The list is changed in place, so it must be mutable.
        if (list == null || list.size() == 0) {
            return list;
        }
        int len = list.size();
        for (int i = len - 1; i >= 0; i--) {
            TreeType right = list.get(i);
            String rightId = right.getId();
            List<TreeType> rightChildren = right.getChildren();
            for (int j = i - 1; j >= 0; j--) {
                TreeType left = list.get(j);
                String leftId = left.getId();
                List<TreeType> leftChildren = left.getChildren();
                if (StringUtils.equals(leftId, rightId)) {
                    if (rightChildren != null) {
                        if (leftChildren == null) {
                            leftChildren = new ArrayList<>();
                        }
                        leftChildren.addAll(rightChildren);
                    }
                    leftChildren = this.mergeTreeList(leftChildren);
                    left.setChildren(leftChildren);
                    list.set(j, left);
                    list.remove(i);
                    break;
                }
            }
        }
        return list;
    }


    /****
     * 导出所有案例
     *
     * @return
     * @throws Exception
     */
    public String allExport() throws Exception {
        // Exports every folder id returned by allFolderIds in one package, with the defaults of
        // export(String).
        CodeFolderDao folderDao = new CodeFolderDao();
        String ids = folderDao.allFolderIds();
        return this.export(ids);
    }


    /**
     * Writes, with Java object serialization, a map holding the source and compiled attachment
     * contents of the segment from getCodeSegment, under the keys content and compliedContent.
     * getEcodeSys reads the same format; errors are printed.
     */
    public void writeEcodeSys(File file) {
        Map<String, String> sysMap = new HashMap<>();
        CodeSegment code = new CodeSegment();
        CodeSegmentDao codeSegmentDao = new CodeSegmentDao();
        code = codeSegmentDao.getCodeSegment();
        String content = EcodeUtil.getAttachContent(code.getAttachmentId());
        String compiledContent = EcodeUtil.getAttachContent(code.getCompiledId());
        sysMap.put("content", content);
        sysMap.put("compliedContent", compiledContent);
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file, false);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(sysMap);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (oos != null) {
                    oos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deserializes the map written by writeEcodeSys; on any failure the empty map created here is
     * returned instead of null.
     */
    public Map<String, String> getEcodeSys(File file) {
        Map<String, String> map = new HashMap<>();
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);
            map = (Map<String, String>) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return map;
    }


    /**
     * Copies caseType from the first node of list onto tree when their ids match; only that first
     * entry is compared. A null or empty list raises an exception that is printed, leaving tree as
     * it was. importDemo calls this before the id may be replaced, so the match uses the exported
     * id.
     */
    public TreeType search(TreeType tree, List<TreeType> list) {
        try {
            TreeType type = list.get(0);
            if (StringUtils.equals(tree.getId(), type.getId())) {
                tree.setCaseType(type.getCaseType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tree;
    }


    /**
     * Registers a module folder named title for folderId through addModuleFolder, with blank
     * parent and type ids. Nothing happens for the mobileModeFunction demo type or when title or
     * folderId is blank; a null user is recorded as user id 1. Errors are printed.
     */
    public void moduleToFolder(String demoType, User user, String folderId, String title) {
        try {
            if ("mobileModeFunction".equals(demoType) || StringUtils.isBlank(title) || StringUtils.isBlank(folderId)) {
                return;
            }
            int userId = 1;
            if (user != null) {
                userId = user.getUID();
            }
            Map<String, Object> params = new HashMap<>(5);
            params.put("name", title);
            params.put("parentId", "");
            params.put("typeId", "");
            params.put("userId", userId);
            params.put("folderId", folderId);
            CodeEditDao codeEditDao = new CodeEditDao();
            codeEditDao.addModuleFolder(params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
