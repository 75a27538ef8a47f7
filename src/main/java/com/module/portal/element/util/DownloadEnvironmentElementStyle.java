/*
 * Imports element-style XML files handed over by the base class while it unpacks an archive. Each
 * .xml entry is copied under a fresh timestamped name into the directory named by the page
 * property style.conf, its title is rewritten to a name not yet present in hpMenuStyle, and a
 * hpMenuStyle row attributed to the given user is inserted. The style is then registered in the
 * portalElementStyleLib folder. downloadStatus is overwritten per XML file, so after a run it
 * reflects the last one handled.
 */
package com.module.portal.element.util;

import com.pritavel.dev.dao.EcodeModuleDao;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.configuration.XMLConfiguration;
import org.jdom.Element;

import weaver.conn.RecordSet;
import weaver.general.BaseBean;
import weaver.general.GCONST;
import weaver.hrm.User;

public class DownloadEnvironmentElementStyle extends DownloadEnvironment {

    User user;
    /**
     * Starts false; set true after a successful insert and reset to false on any exception,
     * including one thrown by importToFolder after the row exists.
     */
    boolean downloadStatus=false;
    public DownloadEnvironmentElementStyle(User user) {
        super();
        this.user = user;
    }

    @Override
    public void downloadAfterFileHandler(File uploadFile) {
        File  targetFile =null ;
        // Lets the catch block delete the copied file only while no database row refers to it.
        boolean inserted = false;
        try {
            // Names without ".xml", such as the JSON data file or the staticResource folder, are
            // skipped without touching downloadStatus.
            if(uploadFile.getName().indexOf(".xml")==-1){
                return ;
            }
            //1. 文件的necessary
            BaseBean bb = new BaseBean();
            String path = bb.getPropValue("page", "style.conf");

            File targetDirFile = new File(GCONST.getRootPath()+ path.substring(1));

            File elementStyleFile = uploadFile;
            String elementStyleFileName = elementStyleFile.getName().substring(0, elementStyleFile.getName().lastIndexOf("."));
            // Keeps the part before the first underscore and appends the current milliseconds:
            // "blue_old.xml" and "blue.xml" both become "blue_" plus millis, used as both the file
            // name and the styleid.
            String[] elementStyleFileNames = elementStyleFileName.split("_");
            String targetName="";
            if(elementStyleFileNames.length==1){
                targetName=elementStyleFileName+"_"+System.currentTimeMillis();
                targetFile= new File(targetDirFile,targetName+".xml");

            }
            else{
                targetName=elementStyleFileNames[0]+"_"+System.currentTimeMillis();
                targetFile= new File(targetDirFile,targetName+".xml");
            }
            ZipUtils.copyFile(elementStyleFile, targetFile);
            //更新的保存在hpMenuStyle数据库中
            Element rootElement = PortalUtils.getXmlRootElement(elementStyleFile);
            String styleName = rootElement.getChild("title").getText();
            styleName = PortalUtils.getNewName(styleName, "hpMenuStyle","menustylename");
            String styleDesc = rootElement.getChild("desc").getText();

            // Writes the de-duplicated title into the copy, so the file and the hpMenuStyle row
            // carry the same name.
            XMLConfiguration xmlConfig = new XMLConfiguration(targetFile);
            xmlConfig.setEncoding("UTF-8");
            xmlConfig.setProperty("title", styleName);
            xmlConfig.save();

            RecordSet rs = new RecordSet();
            String sql = "insert into hpMenuStyle(styleid,menustylename,menustyledesc,menustyletype,menustylecreater,menustylemodifyid,menustylelastdate,menustylelasttime,menustylecite) values(?,?,?,?,?,?,?,?,?)";
            SimpleDateFormat formatDate=   new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat formatTime=   new SimpleDateFormat("HH:mm:ss");
            Date date = new Date(System.currentTimeMillis());
            // menustyletype is "element" and menustylecite "template"; the importing user is both
            // creator and modifier, and date and time come from one instant.
            if (!rs.executeUpdate(sql,targetName,styleName,styleDesc,"element",user.getUID(),user.getUID(),formatDate.format(date),formatTime.format(date),"template")) {
                throw new IllegalStateException("hpMenuStyle insert failed: " + targetName);
            }
            inserted = true;
            downloadStatus=true;

            EcodeModuleDao moduleDao = new  EcodeModuleDao();
            moduleDao.importToFolder(targetName, styleName, "portalElementStyleLib", user);
        } catch (Exception e) {
            new BaseBean().writeLog(e);
            downloadStatus = false;
            // A failure before the insert leaves no row, so the copied XML is removed; after the
            // insert the file stays to match its row.
            if (!inserted && targetFile != null) {
                targetFile.delete();
            }
        }

    }
}
