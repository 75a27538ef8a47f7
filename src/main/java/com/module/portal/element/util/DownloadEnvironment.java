/*
 * Unpacks a stored zip archive fetched by image file id and gathers what it carries.
 * initMustEnvironment decompresses the outer zip into the configured temp directory, then each
 * inner zip found in the folder named after the outer archive. Inside each inner folder's datas
 * directory, the file named by udConfigEnv.uploadFileName is parsed as JSON into jsons, and
 * staticResource subfolders are copied under the configured target path. Every datas entry is then
 * passed to downloadAfterFileHandler, which does nothing here so subclasses can act on it. Callers
 * read jsons after initMustEnvironment returns.
 */
package com.module.portal.element.util;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import weaver.file.ImageFileManager;
import weaver.general.GCONST;

/**
 * 下载的环境
 *
 */
public class DownloadEnvironment {
    /**
     * Supplies path, tempPath and uploadFileName to initMustEnvironment; replace it through
     * setUdConfigEnv before that call, not after.
     */
    public  UdConfigEnvironment udConfigEnv = new UdConfigEnvironment(); //上传下载配置的数据
    /**
     * One entry per matching data file whose parse gives a non-null object, in directory listing
     * order; nothing here clears it, so repeated runs on one instance accumulate.
     */
    public List<JSONObject> jsons = new ArrayList<JSONObject>();		//文件中存在的json串列

    public DownloadEnvironment() {
    }

    /**
     * 文件是下载的后处理器
     * @param uploadFile
     */
    public void  downloadAfterFileHandler(File uploadFile){

    }

    /**
     * 初始化必备的处理环境
     */
    public  void initMustEnvironment(int imageFileId){
        //1.0获取文件流
        ImageFileManager imageFileManager = new ImageFileManager();
        // Loads the record for this id so the following getters return this file's name and
        // content stream.
        imageFileManager.getImageFileInfoById(imageFileId);
        String zipFile = imageFileManager.getImageFileName();	//文件名
        InputStream sourceInputStream = imageFileManager.getInputStream();	//文件流
        try {

        // substring(1) drops the first character of each configured path before it is appended to
        // the root path, e.g. "/upload/x" is appended as "upload/x".
        File targetDirFile = new File(GCONST.getRootPath()+ udConfigEnv.path.substring(1));
        File tempDirFile = new  File(GCONST.getRootPath()+ udConfigEnv.tempPath.substring(1));
        //1.1文件名不为空，获取到zip文件
        if(zipFile != null && zipFile.indexOf(".zip")!=-1){

            // Strips the last extension: "pack.zip" gives "pack", the top-level folder the archive
            // is expected to unpack into; any name containing ".zip" passes the check above.
            String zipFileName = zipFile.substring(0, zipFile.lastIndexOf("."));
            ZipUtils.decompress(sourceInputStream, tempDirFile);	//将zip 文件解压，到指定目录下面去
            File zipDirFile = new File(tempDirFile,zipFileName);

            //1.2将解压缩目录下的zip文件解压，加载配置文件
            if(zipDirFile.isDirectory()){
                File[] appZipFiles = zipDirFile.listFiles();
                for(File appZipFile : appZipFiles){
                    //zip文件的处理
                    if(appZipFile.isFile() && appZipFile.getName().indexOf(".zip")!=-1){
                        String appZipFileName = appZipFile.getName().substring(0, appZipFile.getName().lastIndexOf("."));
                        // Inner archives are unpacked beside themselves in zipDirFile, so app.zip
                        // is expected to yield the folder zipDirFile/app looked up next.
                        ZipUtils.decompress(appZipFile, zipDirFile);      //解压内层的zip文件
                        File appDirFile = new File(zipDirFile,appZipFileName);
                        if(appDirFile.isDirectory()){
                            File appDirDatasDirFile = new File(appDirFile,"datas");
                            if(appDirDatasDirFile.isDirectory()){
                                File[] uploadFiles = appDirDatasDirFile.listFiles();
                                for(File uploadFile : uploadFiles){
                                    //1.2.1解析json文件
                                    if(udConfigEnv.uploadFileName.equals(uploadFile.getName())){
                                        String text = getFile(uploadFile);
                                        JSONObject json = (JSONObject) JSONObject.parse(text);

                                        if(json != null){
                                            jsons.add(json);
                                        }
                                    }
                                    else if("staticResource".equals(uploadFile.getName())){  //1.2.2解析文件
                                        File[] staticResources = uploadFile.listFiles();
                                        for (File staticResource : staticResources) {
                                            if(staticResource.isDirectory()){
                                                // Only subdirectories of staticResource are copied,
                                                // each to a folder of the same name under the target
                                                // path; loose files there are not copied.
                                                ZipUtils.copyFileAll(staticResource, new File(targetDirFile,staticResource.getName()));
                                            }
                                        }
                                    }
                                    //1.2.3下载的业务处理
                                    downloadAfterFileHandler(uploadFile);
                                }
                            }
                        }
                    }
                }
            }
            // Removes the extracted folder after every handler has run, so handlers must copy
            // whatever they keep before returning.
            ZipUtils.delete(zipDirFile);
        }
        } finally {
            // Closing in finally releases the stored file's stream even when decompression or a
            // handler throws; a failing close is only printed.
            if(sourceInputStream != null){
                try {
                    sourceInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取文件流将字符转化为字符串
     */
    public String getFile(File file){
        // Lines are joined without their line breaks, so multi-line JSON still parses as one text;
        // bytes are decoded with the platform default charset. A missing file or a read error both
        // yield "".
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(file)));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return sb.toString();
    }
    public UdConfigEnvironment getUdConfigEnv() {
        return udConfigEnv;
    }

    /**
     * Must be called before initMustEnvironment, which reads the paths and file name from this
     * object.
     */
    public void setUdConfigEnv(UdConfigEnvironment udConfigEnv) {
        this.udConfigEnv = udConfigEnv;
    }
}
