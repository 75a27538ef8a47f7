package com.module.datacenter.app.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.util.FileUtils;
import com.pritavel.dev.util.ZipUtil;
import com.engine.edc.entity.EdcDataSourceField;
import com.engine.edc.util.DBUtil;
import com.engine.edc.util.EDCUtil;
import com.google.common.base.Strings;
import com.weaver.system.ZipUtils;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import weaver.conn.ConnectionPool;
import weaver.conn.RecordSet;
import weaver.file.FileUpload;
import weaver.file.ImageFileManager;
import weaver.general.BaseBean;
import weaver.hrm.User;
import weaver.servicefiles.DataSourceXML;
import weaver.system.SystemComInfo;
import weaver.systeminfo.SystemEnv;
import weaver.wechat.util.Utils;

/**
* @Title: 此类用于文件导入与导出
*/
public class UploadAppUtil {

    private String logid = null;
    private List<String> appids = new ArrayList<String>();
    private boolean isSqlserver = "sqlserver".equals(new RecordSet().getDBType());
    private boolean isOracle = "oracle".equals(new RecordSet().getDBType());
    private boolean isMysql = "mysql".equals(new RecordSet().getDBType());

    private User user;

    private JSONObject getJsonObject(JSONObject appJo, String key) {
        String value = appJo.getString(key);
        if (EDCUtil.isNotEmpty(value)) {
            return JSONObject.parseObject(value);
        }
        return null;
    }

    private JSONArray getJsonArray(JSONObject appJo, String key) {
        String value = appJo.getString(key);
        if (EDCUtil.isNotEmpty(value)) {
            return JSONArray.parseArray(value);
        }
        return null;
    }

    private boolean hasExistsTable(String tableName) {

        if(isMysql){
            Integer count = DBUtil.queryForObject("select count(1) count from information_schema.tables where LOWER(table_name) =LOWER(?)",
                    Integer.class,tableName);
            new BaseBean().writeLog(count + ":mysql:" + tableName);
            return count > 0;
        }else if (isSqlserver) {
            Integer count = DBUtil.queryForObject("select count(1) count from sysobjects where LOWER(name) =LOWER(?)",
                    Integer.class, tableName);
            new BaseBean().writeLog(count + ":" + tableName);
            return count > 0;
        } else {
            Integer count = DBUtil.queryForObject("select count(1) count from user_tables where upper(table_name) =upper(?)",
                    Integer.class, tableName);
            return count > 0;
        }
    }

    private void createdMainTable(String newTablename, String appid) {
         String dbType = ConnectionPool.getInstance().getDbtype();
        String creatTbSql;
        if("oracle".equals(dbType)){
            creatTbSql = "create table " + newTablename + "(id int PRIMARY KEY NOT NULL, taskid int, ip varchar(50), uuid varchar(36), wxopenid varchar(100), wxheadimgurl varchar(300), wxnickname varchar(50), wxsex varchar(10), wxcountry varchar(50), wxprovince varchar(50), wxcity varchar(50), clientdevice varchar(50), clientos varchar(50), clientbrowser varchar(80), remark varchar(2000),  requestId int, formmodeid int, modedatacreater int, modedatacreatertype int, modedatacreatedate varchar(10), modedatacreatetime varchar(8) , modedatamodifier int, modedatamodifydatetime varchar(100) )";
        }else if("mysql".equals(dbType)){
            creatTbSql = "create table " + newTablename + "(id int NOT NULL PRIMARY KEY AUTO_INCREMENT, taskid int, ip varchar(50), uuid varchar(36), wxopenid varchar(100), wxheadimgurl varchar(300), wxnickname varchar(50), wxsex varchar(10), wxcountry varchar(50), wxprovince varchar(50), wxcity varchar(50), clientdevice varchar(50), clientos varchar(50), clientbrowser varchar(80), remark varchar(2000),  requestId int, formmodeid int, modedatacreater int, modedatacreatertype int, modedatacreatedate varchar(10), modedatacreatetime varchar(8), modedatamodifier int, modedatamodifydatetime varchar(100) )";
        } else{
            creatTbSql = "create table " + newTablename + "(id int IDENTITY(1,1) PRIMARY KEY CLUSTERED, taskid int, ip varchar(50), uuid varchar(36), wxopenid varchar(100), wxheadimgurl varchar(300), wxnickname varchar(50), wxsex varchar(10), wxcountry varchar(50), wxprovince varchar(50), wxcity varchar(50), clientdevice varchar(50), clientos varchar(50), clientbrowser varchar(80), remark varchar(2000),  requestId int, formmodeid int, modedatacreater int, modedatacreatertype int, modedatacreatedate varchar(10), modedatacreatetime varchar(8) ,modedatamodifier int, modedatamodifydatetime varchar(100))";
        }
        DBUtil.update(creatTbSql);

        if("oracle".equals(dbType)){
            String appendSql = "";
            if("jc".equalsIgnoreCase(ConnectionPool.getInstance().getOrgindbtype())) {
                appendSql = " MAXVALUE 9223372036854775807 ";
            }else{
                appendSql = " nomaxvalue ";
            }
            DBUtil.update("create sequence " + newTablename + "_Id start with 1 increment by 1 " + appendSql + " nocycle nocache");
            DBUtil.executeSqlWithoutCheck("CREATE OR REPLACE TRIGGER " + newTablename + "_Id_Trigger before insert on " + newTablename + " for each row begin select " + newTablename + "_Id.nextval into :new.id from dual; end;");
        }

        insertImpExpDetailLog(newTablename, SystemEnv.getHtmlLabelName(514293,user.getLanguage()) + "["+newTablename+"]" + SystemEnv.getHtmlLabelName(514294,user.getLanguage()), "0", appid);
    }

    /**
     * 创建明细表
     * @param tableName
     * @param appid
     */
    public void createDetailTable(String tableName, String appid) {
        String creatTbSql = "";
        String dbType = new RecordSet().getDBType();
        if("oracle".equals(dbType)){
            creatTbSql = "create table " + tableName + "(id int PRIMARY KEY NOT NULL, mainid int, sort int)";
        }else if("mysql".equals(dbType)){
            creatTbSql = "create table " + tableName + "(id int NOT NULL PRIMARY KEY AUTO_INCREMENT, mainid int, sort int)";
        }else{
            creatTbSql = "create table " + tableName + "(id int IDENTITY(1,1) PRIMARY KEY CLUSTERED, mainid int, sort int)";
        }
        DBUtil.update(creatTbSql);
        if("oracle".equals(dbType)){
            String appendSql = "";
            if("jc".equalsIgnoreCase(ConnectionPool.getInstance().getOrgindbtype())) {
                appendSql = " MAXVALUE 9223372036854775807 ";
            }else{
                appendSql = " nomaxvalue ";
            }
            DBUtil.update("create sequence " + tableName + "_Id start with 1 increment by 1 " + appendSql + " nocycle nocache");
            DBUtil.executeSqlWithoutCheck("CREATE OR REPLACE TRIGGER " + tableName + "Trg before insert on " + tableName + " for each row begin select " + tableName + "_Id.nextval into :new.id from dual; end;");
        }
        insertImpExpDetailLog(tableName, SystemEnv.getHtmlLabelName(514293,user.getLanguage()) + "["+tableName+"]" + SystemEnv.getHtmlLabelName(514294, user.getLanguage()), "0", appid);
    }

    /**
    * @Description:修改表字段
    */
    public void altertable(String tableName, List<JSONObject> list) {
        DBUtil.getAllColumns(tableName);
        List<EdcDataSourceField> fieldList = new DataSetBiz(DataSourceXML.SYS_LOCAL_POOLNAME).listField2(tableName.toUpperCase(), this.user);
        Map<String, String> columnsMap = new HashMap<String, String>();
        for (EdcDataSourceField f : fieldList) {
            columnsMap.put(f.getName().toLowerCase(), f.getType());
        }
        StringBuffer modifySql = new StringBuffer();
        StringBuffer addSql = new StringBuffer();
        addSql.append(" alter table " + tableName + " add ");
        modifySql.append(" alter table " + tableName);
        if (isOracle) {
            addSql.append("(");
            modifySql.append(" modify (");
        } else if(isMysql){
            addSql.append("(");
        }
        list.forEach(json -> {
            String fielddbtype = this.getDbType(json.getString("fielddbtype"), json.getString("type"), true);
            if (columnsMap.containsKey(json.getString("fieldname").toLowerCase())) {
                if (!isSameDbType(columnsMap.get(json.getString("fieldname").toLowerCase()), fielddbtype)) {
                    DBUtil.update("update " + tableName + " set " + json.getString("fieldname") + " = null");
                }
                if (isSqlserver) {
                    DBUtil.update("alter table " + tableName + " alter column " + json.getString("fieldname") + " " + fielddbtype);
                } else if(isOracle){
                    if (fielddbtype.equals("clob")) {
                        String key = EDCUtil.genRandomCode(10);
                        DBUtil.update("alter table " + tableName + " add temp_" + key + " clob ");
                        DBUtil.update("update " + tableName + " set temp_" + key + " = " + json.getString("fieldname"));
                        DBUtil.update("alter table " + tableName + " drop column " + json.getString("fieldname"));
                        DBUtil.update(" alter table " + tableName + " rename column temp_" + key + " to " + json.getString("fieldname"));
                    } else {
                        modifySql.append(json.getString("fieldname")).append(" ").append(fielddbtype).append(",");
                    }
                }else if(isMysql){
                    modifySql.append(" modify ").append(json.getString("fieldname")).append(" ").append(fielddbtype).append(",");
                }
            } else {
                addSql.append(json.getString("fieldname")).append(" ").append(fielddbtype).append(",");
            }

        }) ;
        if(!isSqlserver) addSql.append(" )");
        if (isOracle) modifySql.append(" )");
        if (modifySql.lastIndexOf(",") != -1) {
            String modifySqlStr = modifySql.deleteCharAt(modifySql.lastIndexOf(",")).toString();
            DBUtil.update(modifySqlStr);
        }
        if (addSql.lastIndexOf(",") != -1) {
            String addSqlStr = addSql.deleteCharAt(addSql.lastIndexOf(",")).toString();
            DBUtil.update(addSqlStr);
        }
    }

    private String getDbType(String dbtype, String type, boolean isCreateTable) {
        if (dbtype.contains("int")) {
            if(isMysql){
                return "int(11)";
            }else if(isOracle){
                return "integer";
            }else{
                return "int";
            }
        }else if ("clob".equals(dbtype) || "longtext".equals(dbtype) || "varchar(max)".equals(dbtype)) {
            if (isOracle) {
                return "clob";
            } else if(isMysql){
                return "longtext";
            }else if(isSqlserver){
                return "varchar(max)";
            }
        }else if ("text".equals(dbtype) || "varchar(4000)".equals(dbtype) || "varchar(4000)".equals(dbtype)) {
            if (isOracle) {
                return "varchar(4000)";
            } else if(isMysql){
                return "varchar(1000)";
            }else if(isSqlserver){
                return "varchar(4000)";
            }
        }else if(dbtype.startsWith("varchar(")){
            return dbtype;
        }else if(dbtype.startsWith("Decimal") || dbtype.startsWith("decimal")){
            return dbtype;
        }else if(isCreateTable){
            if ("161".equals(type) || "256".equals(type)) {
                if (isOracle) {
                    return "varchar(1000)";
                } else if(isMysql){
                    return "varchar(1000)";
                }else if(isSqlserver){
                    return "varchar(1000)";
                }
            }else {
                if (isOracle) {
                    return "clob";
                } else if(isMysql){
                    return "longtext";
                }else if(isSqlserver){
                    return "varchar(max)";
                }
            }
        }
        return dbtype;
    }

    private void insertImpExpLog(String appid) {
    }

    /**
      @Description: 修改导出日志表
    */
    private void updateImpExpLog(String appid) {
        appids.add(appid);
        DBUtil.update("update edc_impexp_log set appid = ? where id = ?", StringUtils.join(appids, ","), logid);
    }

    /**
    *@Description: 插入导出日志详细表
     * @param: tablename 表名, message 导入信息,logtype 导入类型,appid 应用id
    */
    private void insertImpExpDetailLog(String tablename, String message, String logtype, String appid) {
        DBUtil.update("insert into edc_impexp_logdetail (logid, tablename, logtype, message,appid) values (?,?,?,?,?)", logid, tablename, logtype, message, appid);
    }

    /**
     * 按 fieldMap 把 json 中的字段 id 替换为新的 id
     * @param json
     * @param fieldMap
     * @return
     */
    private String replaceFieldId(String json, Map<String, String> fieldMap) {
        if (EDCUtil.isEmpty(json)) {
            return json;
        }

        for (String key : fieldMap.keySet()) {
            json = json.replace(",\"id\":\"" + key + "\",", ",\"id\":\"" + fieldMap.get(key) + "\",");
        }
        return json;
    }

    private void deletePageSheets(String appid) {
        List<String> sheetIdList = DBUtil.queryForList("select t.id from edc_page p , edc_pagesheet t where p.id = t.pageid and p.appid = ?", String.class, appid);
        if (sheetIdList.size() > 0) {
            DBUtil.update("delete from edc_pagesheet where id in(" + StringUtils.join(sheetIdList, ",") + ")");
        }
    }

    private Object emptyToNull(Object value) {
        if (EDCUtil.isEmpty(value)) {
            return null;
        } else {
            return value;
        }
    }

    private boolean isSameDbType(String type, String dbType) {
        if ("数字".equals(type) && isOracle) {
            if (isOracle) {
                return dbType.contains("int");
            }else{
                return dbType.contains("int")
                        || dbType.contains("Decimal");
            }
        } else if ("浮点".equals(type)) {
            return dbType.contains("Decimal");
        } else if ("大数据类型".equals(type)) {
            return ("clob".equalsIgnoreCase(dbType) || "longtext".equalsIgnoreCase(dbType) || "text".equalsIgnoreCase(dbType) || dbType.contains("varchar"));
        } else if ("时间".equals(type)) {
            return dbType.contains("date") || dbType.contains("time");
        } else {
            return (dbType.contains("varchar") || "text".equals(dbType)) && !"varchar(max)".equals(dbType);
        }
    }

    // 解压导入包，返回其中各 datas 目录下的数据文件路径
    private List<String> dataFielPath(File zipFile) throws Exception {
        List<String> allDataPath = new ArrayList<String>();
        if (zipFile == null || !zipFile.exists()) {
            return allDataPath;
        }
        File parentFile = zipFile.getParentFile();
        String unZipPath = parentFile.getAbsolutePath();
        if (ZipUtils.checkZip(zipFile.getAbsolutePath())) {
            String root = ZipUtil.unzip(zipFile.getAbsolutePath(), unZipPath); // 先解压一次
            new BaseBean().writeLog("dataFilePath 原文件：" +  zipFile.getAbsolutePath());
            new BaseBean().writeLog("dataFilePath 解压文件：" +  root);
            zipFile.delete(); // 解压完成后删除源文件
            File file1 = new File(root); // 再解压当前二级文件夹内的所有压缩文件
            File[] file1SubFiles = file1.listFiles();
            for (File f : file1SubFiles) {
                if (f.isFile()) {
                    if (ZipUtils.checkZip(f.getAbsolutePath())) {
                        String root1 = ZipUtil.unzip(f.getAbsolutePath(), root);
                        new BaseBean().writeLog("dataFilePath 解压文件：" +  root1);
                    }
                    FileUtils.forceDelete(f);  // 删除源文件
                } else {
                    File[] file2SubFiles = f.listFiles();
                    for (File f2 : file2SubFiles) {
                    	// 解压三级文件
                        if (ZipUtils.checkZip(f2.getAbsolutePath())) {
                            ZipUtils.unZip(f2.getAbsolutePath(), unZipPath);
                        }
                        // 删除源文件
                        f2.delete();
                    }
                    f.delete();
                }
            }

            // 获取datas路径
            File file2 = new File(root);
            File[] file2SubFiles = file2.listFiles();
            for( File f : file2SubFiles ) {
                String dataPath = findDataPath(f) ;
                if( Strings.isNullOrEmpty(dataPath)) {
                    continue;
                }

                allDataPath.add(dataPath);
            }
        }
        return allDataPath;
    }

    private String findDataPath( File file ) {
        if( file.exists() && file.isDirectory() ) {
            String fileName = file.getAbsolutePath() ;
            File[] listFiles = file.listFiles();
            if( fileName.endsWith("datas")) {
                return listFiles[0].getAbsolutePath();
            } else{
                for( File f : listFiles) {
                    String path = findDataPath( f ) ;
                    if( EDCUtil.isNotEmpty(path)) {
                        return path ;
                    }
                }
            }
        }

        return "";
    }

    /**
     * 把 fileId 对应的文件写到本地的 zip 文件中
     * @param fileId
     * @return 写出的文件，失败时为 null
     * @throws FileNotFoundException
     */
    public File createCloudStoreZipFile(String fileId) throws FileNotFoundException {
        InputStream inputStream = ImageFileManager.getInputStreamById(Utils.getIntValue(fileId, 0)); // 从云存储中获取对应数据

        if (inputStream == null) {
            return null;
        }

        SystemComInfo syscominfo = new SystemComInfo();
        String floderPath = FileUpload.getCreateDir(syscominfo.getFilesystem()) + "cloudStoreZipFile" + File.separatorChar + "cloudStoreZipFile" + EDCUtil.genRandomCode(6) + ".zip";

        File file = null;
        OutputStream os = null;
        try {
            file = new File(floderPath);
            if (!file.exists()) { // 判断路径是否存在
                File parentFile = file.getParentFile();
                parentFile.mkdirs(); // 创建文件夹
                file.createNewFile(); // 创建文件
            }
            os = new FileOutputStream(floderPath); // 向文件指定路径写数据
            int n = 0;
            byte[] b = new byte[2048];
            while ((n = inputStream.read(b)) != -1) {
                os.write(b, 0, n);
            }
            os.flush();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close(); // 关闭流
                }
            } catch (Exception e) {
            }
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }

        return null;
    }

  /**
   * 递归删除文件或文件夹
   * @param dirPath
   */
  private void deleteDir(String dirPath) {
      File file = new File(dirPath);
      if (file.isFile()) {
          file.delete();
      } else {
          File[] files = file.listFiles();
          if (files == null) {
              file.delete();
          } else {
              for (int i = 0; i < files.length; i++) {
                  this.deleteDir(files[i].getAbsolutePath());
              }
              file.delete();
          }
      }
  }

}
