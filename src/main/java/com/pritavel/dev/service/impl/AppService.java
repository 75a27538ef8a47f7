/*
 * Turns stored app packages into TreeType trees and marks how a current tree differs from an older
 * one. The id-based compare fetches each package through readTree(int), which copies it to a
 * temporary zip, unpacks it and passes the directory to readTree(String). That method reads
 * ecode.json, takes the first folder node from readList and fills it from disk with readFile.
 * compare(TreeType, TreeType) then runs mergeTree, which pairs children by name and type and
 * stamps each node's status. The reading and merging methods print exceptions and return null or
 * the tree built so far instead of throwing.
 */
package com.pritavel.dev.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.dao.CodeEditDao;
import com.pritavel.dev.entry.TreeType;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.FileUtils;
import com.pritavel.dev.util.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

import weaver.file.ImageFileManager;

public class AppService {
    
    /**
     * When both ids are equal the single tree is returned unmerged, so its nodes keep the statuses
     * readFile gave them.
     */
    public TreeType compare(String appId, int fileId, int lastId, String status) throws Exception{
        TreeType t1 = readTree(fileId, appId, status);
        if(fileId == lastId){
            return t1;
        }
        TreeType t2 = readTree(lastId, appId, status);
        return compare(appId, t1, t2);
    }

    /**
     * Same flow as the id overload, starting from already unpacked directories; equal paths skip
     * the second read and the merge.
     */
    public TreeType compare(String appId, String filePath1,String filePath2, String status) throws Exception{
        TreeType t1 = readTree(filePath1, appId, status);
        if(StringUtils.equals(filePath1, filePath2)){
            return t1;
        }
        TreeType t2 = readTree(filePath2, appId, status);
        return compare(appId, t1, t2);
    }

    /**
     * compare current tree with last ecode
     * @param t1 current tree
     * @param t2 last ecode
     * @return contain compare result
     */
    public TreeType compare(String appId, TreeType t1, TreeType t2) throws Exception {
        if(StringUtils.isBlank(appId)){
            throw new EcodeException(ExceptionEnum.INVALID_PARAMS);
        }
        return compare(t1,t2);
    }
    /**
     * read ecode from the stored zip file and continue read tree
     * @param fileId
     * @return
     */
    public TreeType readTree(int fileId, String appId, String status){
        InputStream is = null;
        FileOutputStream fos = null;
        CodeEditDao editDao = new CodeEditDao();
        try {
            String rootPath = EcodeUtil.getRootPath();
            is = ImageFileManager.getInputStreamById(fileId);
            String imageFileName = editDao.imageFileName(fileId);
            // A missing stream or stored name yields null, which compare turns into
            // APP_VERSION_NOT_EXISTS for the current tree or treats as no older version.
            if(is == null || StringUtils.isBlank(imageFileName)){
                return null;
            }
            // The package is staged in the upload temp folder under the root path, created on
            // first use, under its stored file name.
            String tmpPath = rootPath + PathConst.UPLOAD_TMPFILE;
            File upload = new File(tmpPath);
            if(!upload.exists()){
                upload.mkdirs();
            }
            File tmp = new File(tmpPath, imageFileName);
            if(!tmp.exists()){
                FileUtils.touch(tmp);
            }
            fos = new FileOutputStream(tmp);
            byte[] b = new byte[1024];
            int length = -1;
            // Copies in 1024-byte chunks until read returns -1 at end of stream; FileOutputStream
            // truncates any existing temp file of the same name.
            while((length = is.read(b)) > 0){
                fos.write(b,0,length);
            }
            // Closed here so the whole zip is on disk before unzip opens it; the later close in
            // finally then has no effect.
            fos.close();

            String sourcePath = tmp.getPath();
            String targetPath = tmpPath;
            // The returned path is treated as the directory holding ecode.json and the appId
            // folder.
            String root = ZipUtil.unzip(sourcePath, targetPath);
            TreeType treeType = readTree(root, appId, status);
            // Deleting both the zip and the unpacked directory is possible here because readFile
            // has already read contents and hashes into the tree.
            FileUtils.forceDelete(new File(sourcePath));
            FileUtils.forceDelete(new File(root));
            return treeType;
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            try{
                if(is != null){
                    is.close();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            try{
                if(fos != null){
                    fos.close();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return null;
    }

    public TreeType readTree(String filePath, String appId, String status){
        // A trailing separator lets the ecode.json and appId paths below be built by plain
        // concatenation.
        if(!filePath.endsWith(File.separator)){
            filePath += File.separator;
        }
        new CompatibleService();
        String ecodePath = filePath + "ecode.json";
        File ecodeFile = new File(ecodePath);
        if(ecodeFile.exists()){
            List<TreeType> typeList = CompatibleService.getEcode(ecodeFile);
            // The first folder found in ecode.json becomes the root; readFile discards its listed
            // children and rebuilds them from disk.
            TreeType treeType = readList(typeList);
            if(treeType != null){
                String cate = filePath + appId;
                // Rejects an appId that leaves the unpacked directory: with filePath "/tmp/u/" and
                // appId "../x", the canonical target "/tmp/x" does not start with "/tmp/u/", so
                // the read returns null.
                if(!isWithin(new File(filePath), new File(cate))){
                    return null;
                }
                treeType = readFile(cate, treeType, status);
                return treeType;
            }
        }
        return null;
    }

    /**
     * Compares canonical paths, which resolve "." and ".." and symbolic links, and needs the
     * separator after the base so "/tmp/ab" is not inside "/tmp/a"; the base itself counts as
     * inside, and an unresolvable path counts as outside.
     */
    private static boolean isWithin(File base, File target){
        try{
            String b = base.getCanonicalPath();
            String t = target.getCanonicalPath();
            String prefix = b.endsWith(File.separator) ? b : b + File.separator;
            return t.equals(b) || t.startsWith(prefix);
        }catch (IOException e){
            return false;
        }
    }

    /**
     * find the first folder in the ecode list
     * @param list
     * @return
     */
    public TreeType readList(List<TreeType> list){
        try{
            // Depth-first in list order: a folder is returned without looking into it, while
            // another node's children are searched before its later siblings; a null list throws
            // inside the try and gives null.
            for(TreeType t: list){
                if("folder".equals(t.getTreeType())){
                    return t;
                }else{
                    List<TreeType> children = t.getChildren();
                    if(children != null){
                        TreeType found = readList(children);
                        if(found != null){
                            return found;
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }


    /**
     * read file using Tree type
     * @param path  the target file path
     * @return the tree using TreeType
     */
    public TreeType readFile(String path, TreeType treeType, String status){
        try{
            if(StringUtils.isBlank(status)){
                status = "additional";
            }
            File file = new File(path);
            List<TreeType> children = new ArrayList<TreeType>();
            // The new list is attached at once, so the node holds whatever was added even if a
            // later step throws.
            treeType.setChildren(children);
            try{
                Map<String,Object> conf = treeType.getConfParams();
                // The synthetic "config" folder, with both files marked "constant", goes first; a
                // missing key or a value that is not a JSONObject throws before the add, so the
                // folder is skipped but the directory listing still runs.
                if (conf != null) {
                    JSONObject configJson = (JSONObject) conf.get("config.js");
                    JSONObject configDefJson = (JSONObject) conf.get("config_default.js");
                    String ct = configJson.getString("content");
                    String ctDef = configDefJson.getString("content");
                    TreeType config = new TreeType();
                    config.setTreeType("file");
                    config.setId(EcodeUtil.uuid());
                    config.setContent(ct);
                    config.setName("config.js");
                    config.setStatus("constant");
                    TreeType configDef = new TreeType();
                    configDef.setTreeType("file");
                    configDef.setId(EcodeUtil.uuid());
                    configDef.setContent(ctDef);
                    configDef.setName("config_default.js");
                    configDef.setStatus("constant");
                    TreeType configFolder = new TreeType();
                    configFolder.setTreeType("folder");
                    configFolder.setId(EcodeUtil.uuid());
                    configFolder.setName("config");
                    configFolder.setStatus("constant");
                    List<TreeType> cfChild = new ArrayList<>(2);
                    cfChild.add(config);
                    cfChild.add(configDef);
                    configFolder.setChildren(cfChild);
                    children.add(configFolder);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            if(file.exists()){
                File[] files = file.listFiles();
                for(File f : files){
                    String name = f.getName();
                    if(!name.startsWith("compiled_")){
                        boolean resource = false;
                        // "${" marks a resource; replaceAll strips every "${" in the name, not
                        // only the leading one, so "${a${b.js" becomes "ab.js". A "&{" prefix is
                        // stripped the same way without the resource mark.
                        if (name.startsWith("${")){
                            name = name.replaceAll("\\$\\{", "");
                            resource = true;
                        }else if(name.startsWith("&{")){
                            name = name.replaceAll("\\&\\{", "");
                        }
                        if(f.isDirectory()){
                            TreeType folder = new TreeType();
                            folder.setTreeType("folder");
                            folder.setName(name);
                            // Subfolders are read recursively with the same status, and the status
                            // and id are set after the subtree is built.
                            folder = readFile(f.getPath(), folder, status);
                            folder.setStatus(status);
                            folder.setId(EcodeUtil.uuid());
                            children.add(folder);
                        }else if(f.isFile()){
                            TreeType code = new TreeType();
                            String md5;
                            // Every file gets a hash of its raw bytes, so resource files whose
                            // content is not loaded can still be compared by mergeTree.
                            try(FileInputStream fis = new FileInputStream(f)){
                                md5 = DigestUtils.md5Hex(fis);
                            }
                            code.setTreeType("file");
                            code.setName(name);
                            code.setMd5(md5);
                            code.setStatus(status);
                            // The extension test uses the name after the prefix was stripped;
                            // other resources carry only the hash.
                            if(resource){
                                if(name.endsWith(".js") || name.endsWith(".css") || name.endsWith(".md")){
                                    code.setContent(FileUtils.readFileToString(f));
                                }
                            }else{
                                code.setContent(FileUtils.readFileToString(f));
                            }
                            code.setId(EcodeUtil.uuid());
                            children.add(code);
                        }
                    }
                }
            }
            treeType.setChildren(children);
        }catch (Exception e){
            e.printStackTrace();
        }
        return treeType;
    }

    public TreeType readFile(String path, TreeType treeType){
        return readFile(path, treeType, "additional");
    }

    /**
     * compare two trees, return a finish tree
     * @param t1 the tree of current version
     * @param t2 the tree of last modify version
     * @return the compared result
     */
    public TreeType compare(TreeType t1, TreeType t2) throws EcodeException {
        //t2 == null means there isn't an old version tree
        if(t1 == null){
            // A missing current tree is an error, while a missing older tree means nothing to
            // compare, so t1 returns with the statuses it was read with.
            throw new EcodeException(ExceptionEnum.APP_VERSION_NOT_EXISTS);
        }else if(t2 == null){
            return t1;
        }
        t1 = mergeTree(t1, t2);
        return t1;
    }

    /**
     * merge current and last version tree
     * the list of status:
     *  constant - same content
     *  modified - the content is different
     *  additional - the content's path in current version tree but not in the last
     *  deleted - the content's path in the last version tree but not in the current
     * @param t1 the tree of current version, we need to add properties: status
     * @param t2 the tree of last modify version
     * @return current version tree contain{status: 'modified', oldContent: 'the content of last modify version'}
     */
    public TreeType mergeTree(TreeType t1, TreeType t2){
        try{
            String curName = t1.getName();
            List<TreeType> curChild = t1.getChildren();
            String oldName = t2.getName();
            List<TreeType> oldChild= t2.getChildren();
            if(!StringUtils.equals(curName, oldName)){
                //current tree's parent name and last tree's parent name is not same
            }
            // Matched pairs are collected and removed from both child lists after the scan, so
            // neither list is modified while it is iterated.
            List<TreeType> finalChildren = new ArrayList<TreeType>(1);
            List<TreeType> remove1 = new ArrayList<TreeType>(1);
            List<TreeType> remove2 = new ArrayList<TreeType>(1);
            // Each current child is checked against every old child, matching on treeType and name
            // since ids differ between reads; a current child matching two old entries of the same
            // name and type is appended once per match.
            for(TreeType tt1 : curChild){
                String n1 = tt1.getName();
                String type1 = tt1.getTreeType();
                for(TreeType tt2 : oldChild){
                    String n2 = tt2.getName();
                    String type2 = tt2.getTreeType();
                    if(StringUtils.equals(type1, type2) && StringUtils.equals(n1, n2)){
                        // Matched folders are marked constant whatever their contents; the
                        // recursion stamps their children, and it returns its first argument, so
                        // tt1 is still the same object.
                        if("folder".equals(type1)){
                            tt1.setStatus("constant");
                            tt2.setStatus("constant");
                            //if the type is folder, the content is list of children
                            tt1 = mergeTree(tt1, tt2);
                            remove1.add(tt1);
                            remove2.add(tt2);
                            finalChildren.add(tt1);
                        }else if("file".equals(type1)){
                            //the type is file
                            String md1 = tt1.getMd5();
                            String md2 = tt2.getMd5();
                            boolean flag = false;
                            // Hashes decide when both sides have one, and content only when both
                            // are blank; md5 "a" against a blank hash meets neither test, so the
                            // file is reported modified.
                            if(StringUtils.isNotBlank(md1) && StringUtils.isNotBlank(md2) && md1.equals(md2)) {
                                flag = true;
                            }
                            if(StringUtils.isBlank(md1) && StringUtils.isBlank(md2) && StringUtils.equals(tt1.getContent(), tt2.getContent())){
                                flag = true;
                            }
                            if(flag){
                                //same
                                tt1.setStatus("constant");
                                remove1.add(tt1);
                                remove2.add(tt2);
                                finalChildren.add(tt1);
                            }else{
                                //diff
                                tt1.setStatus("modified");
                                tt1.setOldContent(tt2.getContent());
                                remove1.add(tt1);
                                remove2.add(tt2);
                                finalChildren.add(tt1);
                            }
                        }
                    }
                }
            }
            //remove all checked children
            curChild.removeAll(remove1);
            oldChild.removeAll(remove2);

            // Current leftovers become additional and old leftovers deleted with their old content
            // kept, so the result lists matched children first, then additional, then deleted.
            for(TreeType tt1 : curChild){
                tt1.setStatus("additional");
                //add a oldContent field for all content in current version
                //if the status of content is additional,the oldContent is empty
                tt1.setOldContent("");
                finalChildren.add(tt1);
            }
            for(TreeType tt2 : oldChild){
                tt2.setStatus("deleted");
                //if the status of content is deleted,the content is the content of last modify version
                finalChildren.add(tt2);
            }
            t1.setChildren(finalChildren);
        }catch (Exception e){
            e.printStackTrace();
        }
        return t1;
    }
}
