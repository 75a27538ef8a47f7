/*
 * Static helpers for importing and exporting portal customisations: custom element records,
 * element styles and login templates. Export methods build an UploadEnvironment or its
 * element-style subclass, which rewrites static resource references and packs a file, then return
 * its status map. Import methods run a DownloadEnvironment over a stored archive and insert what
 * it carries; a login template's parent row is written first and its element rows are keyed by the
 * new id. saveElement and getNewName share one scheme that avoids duplicate names by appending the
 * next free number. The CSS helpers rewrite resource paths inside style text and split rules into
 * per-selector maps.
 */
package com.module.portal.element.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.dao.EcodeModuleDao;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.configuration.XMLConfiguration;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import weaver.admincenter.homepage.WeaverBaseElementCominfo;
import weaver.conn.RecordSet;
import weaver.hrm.User;
import weaver.security.util.SecurityMethodUtil;

public class PortalUtils {

    /**
     *  保存自定义元素
     * @param name
     * @param ebaseid
     * @return
     */
    public static boolean saveElement(String name,String ebaseid){
        try {
            int id = 0;
            // Both ebaseid and name must be non-empty; otherwise false is returned and nothing is
            // written.
            if(ebaseid != null && !"".equals(ebaseid)){
                //检查当前元素名称是否已经存在
                if(name != null && !"".equals(name)){
                    RecordSet rs = new RecordSet();
                    List<String> versions=new ArrayList<String>();
                    // Collects numeric suffixes of titles starting with name. For "News", "News"
                    // itself splits to an empty array and counts as 1, "News2" gives "2", and
                    // "News list" is skipped because its suffix is not an integer.
                    rs.executeQuery("select title from hpbaseelement where title like ? ", name+"%");
                    while(rs.next()){
                        String layout_name = rs.getString("title");
                        String[] layout_names = layout_name.split(Pattern.quote(name));
                        if(layout_names != null && layout_names.length == 2){
                            if(!"".equals(layout_names[1])){
                                try{
                                    Integer.valueOf(Integer.parseInt(layout_names[1]));
                                    versions.add(layout_names[1]);
                                }catch(Exception e){
                                    continue;
                                }
                            }
                        }else if(layout_names != null && layout_names.length == 0){
                            versions.add("1");
                        }
                    }
                    //排序
                    Collections.sort(versions,new Comparator<String>(){
                        @Override
                        public int compare(String o1, String o2) {
                            return Integer.parseInt(o1)-Integer.parseInt(o2);
                        }
                    });
                    // A suffix is added only when the bare name exists, so the run starts at 1.
                    // With [1,2,4] the first value whose successor is missing is 2, giving
                    // "News3"; with [2,3] or an empty list the name is kept as given.
                    for(int i=0;i<versions.size();i++){
                        if("1".equals(versions.get(0))){
                            if(!versions.contains(Integer.parseInt(versions.get(i))+1+"")){
                                name = name+(Integer.parseInt(versions.get(i))+1);
                                break;
                            }
                        }else{
                            break;
                        }
                    }

                    // ebaseid becomes the row id; the de-duplicated name fills title, custitle and
                    // elementdesc, and the remaining columns are fixed literals.
                    String sql="insert into hpbaseelement(id,elementtype,title,custitle,perpage,linkmode,moreurl,elementdesc,isuse,loginview,isbase,issystemelement) values(?,2,?,?,-1,-1,'',?,1,0,1,1)";
                    rs.executeUpdate(sql,ebaseid,name,name,name);
                    sql="insert into hpbaseelementcustom(ebaseid) values(?)";
                    rs.executeUpdate(sql,ebaseid);
                    //告诉新增了，清理缓存
                    WeaverBaseElementCominfo wbe = new WeaverBaseElementCominfo();
                    wbe.removeBaseElementCache();
                }else{
                    return false;
                }
            }else{
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Reached once both inserts ran without throwing.
        return true;
    }

    /**
     * 获取将自定义元素的外观样式打包并保存emoduleitem*/
    public static Map<String, Object> getElementStyle(String id) {
        Map<String, Object> result=new HashMap<String, Object>();
        try {
            // The map is left empty unless the upload reports uploadStatus; exceptions are printed
            // and also leave it empty.
            UploadEnvironmentElementStyle uploadEnv =new UploadEnvironmentElementStyle(id,"portalElementStyleLib");
            uploadEnv.uploadElementStyleFile();
            if(uploadEnv.uploadStatus){
                result = uploadEnv.getUploadStatus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    /*
     * 处理css中的静态资源问题
     * 处理表达式：url(http://127.0.0.1:8080/sad-large.png) ; url(img1/sad-large.png); url(/img2/sad-middle.png);
     * */
    public static String  executeStaticResourceHandler(UploadEnvironment uploadEnv,String path,String css,String style,XMLConfiguration xmlConfig){
        // The handler's map must hold a boolean "status" and, on success, "newPath". With style
        // "url(img1/a.png)" and newPath "/x/a.png", the style becomes "url(/x/a.png)" and every
        // identical occurrence in css is replaced; on failure css and xmlConfig stay unchanged.
        Map result = uploadEnv.staticResourceHandler(path);
        boolean status =(boolean)result.get("status");
        //处理成功，回写到配置
        if(status){
            String newPath= (String) result.get("newPath");
            String newStyle = style.replace(path, newPath);
            String newCss = css.replace(style, newStyle);
            css = newCss;
            xmlConfig.setProperty("css", newCss);
        }
        return css;
    }

    /*
     * 处理配置项中的静态资源路径
     * */
    public static void  executeStaticResourceHandler(UploadEnvironment uploadEnv,String path,XMLConfiguration xmlConfig,String key){
        // Same lookup as the css variant, but the new path is written directly under key in the
        // configuration.
        Map result = uploadEnv.staticResourceHandler(path);
        boolean status =(boolean)result.get("status");
        //处理成功，回写到配置
        if(status){
            String newPath= (String) result.get("newPath");
            xmlConfig.setProperty(key, newPath);
        }
    }

    /*
     * 处理css中的静态资源问题
     * 处理表达式：.class1{key1:value1;key2:value2;}
     * 该表达式处理返回  key:.class1   value:{text:key1:value1;key2:value2;, key1:value1, key2:value2}
     *
     * */
    public static  Map<String,Object> parseCssProperties(String css){
        Map<String, Object> cssMap = new HashMap<String, Object>();

        css = css.trim();
        // Splitting on both braces alternates selector and body: ".a{color:red;}.b{x:1}" gives
        // [".a","color:red;",".b","x:1"], so even indexes are keys and each following odd index is
        // its body.
        String[] cssBlocks = css.split("\\{|\\}");

        for(int i = 0; i < cssBlocks.length; i+=2){
            String key = cssBlocks[i].trim();
            // A trailing selector with no body maps to an empty body.
            String value = i + 1 < cssBlocks.length ? cssBlocks[i+1].trim() : "";

            Map<String, Object> classMap = new HashMap<String, Object>();
            String[] cssItems = value.split(";");

            for(int j = 0; j < cssItems.length; j++){
                String[] styles=cssItems[j].split(":");
                if(styles.length==2 ){
                    classMap.put(styles[0].trim(), styles[1].trim());
                }
            }
            classMap.put("text", value);
            // When a selector repeats, its later block replaces the earlier one.
            cssMap.put(key, classMap);
        }
        return cssMap;
    }

    /**
     * 外观添加的处理器
     * @param imageFileId
     * @param user
     * @return
     */
    public static Map<String, Object> saveElementStyle(int imageFileId,User user) {
        Map<String, Object> data = new HashMap<String, Object>();
        boolean result=false;

        try {
            DownloadEnvironmentElementStyle downloadEnv =new DownloadEnvironmentElementStyle(user);
            downloadEnv.initMustEnvironment(imageFileId);

            // Stays false when initMustEnvironment throws, since the exception is swallowed here.
            result = downloadEnv.downloadStatus;
        } catch (Exception e) {
        }
        data.put("status", result);
        return data;
    }

    public static Element getXmlRootElement(File file) {

        SAXBuilder builder = new SAXBuilder();
        // Configures the builder's parser features through SecurityMethodUtil before any document
        // is read.
        SecurityMethodUtil.setSaxBuilderFeature(builder);
        // 构造文档对象
        Document doc = null;
        // Parse and read errors are only printed and leave doc as null.
        try {
            doc = builder.build(file);
        } catch (JDOMException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 取得根元素
        Element rootElement = doc.getRootElement();
        return rootElement;
    }
    public static String getNewName(String name,String tableName, String fieldName) {
        RecordSet rs = new RecordSet();
        List<String> versions=new ArrayList<String>();
        // tableName and fieldName are concatenated into the statement rather than bound, so
        // callers pass table and column identifiers; name is bound as a LIKE prefix.
        rs.executeQuery("select "+fieldName+" from "+tableName+" where "+fieldName+" like ? ", name+"%");
        while(rs.next()){
            String baseName = name;

            //特殊字符
            baseName = PortalUtils.replaceSpecialChar(baseName, "lr");

            //原始名称
            String  fieldValue= rs.getString(fieldName);
            //特殊字符
            fieldValue = PortalUtils.replaceSpecialChar(fieldValue, "lr");

            // Same rules as saveElement: the bare name counts as 1, numeric suffixes are kept,
            // anything else is ignored.
            String[] names = fieldValue.split(baseName);
            if(names != null && names.length == 2){
                if(!"".equals(names[1])){
                    try{
                        Integer.valueOf(Integer.parseInt(names[1]));
                        versions.add(names[1]);
                    }catch(Exception e){
                        continue;
                    }
                }
            }else if(names != null && names.length == 0){
                versions.add("1");
            }
        }
        //排序
        Collections.sort(versions,new Comparator<String>(){
            public int compare(String o1, String o2) {

                return Integer.parseInt(o1)-Integer.parseInt(o2);
            }
        });
        // Appends the first missing successor only when 1 is present: with [1,3] the name gets 2,
        // with [2] it is returned unchanged.
        for(int i=0;i<versions.size();i++){
            if("1".equals(versions.get(0))){
                if(!versions.contains(Integer.parseInt(versions.get(i))+1+"")){
                    name = name+(Integer.parseInt(versions.get(i))+1);
                    break;
                }
            }else{
                break;
            }
        }
        return name;
    }

    /**
     * str 替换特殊的字符串 \ ^ $ ( ) [ ] { * + . ?| replacecChar
     * */
    public static String replaceSpecialChar(String source,String replaceChar) {
        // Each entry matches one literal metacharacter; replaceSpecialChar("a(b).c", "lr") returns
        // "alrblrlrc".
        String[] splitChars = new String[] { "\\(", "\\)", "\\[", "\\]",
                "\\{", "\\\\", "\\?", "\\*", "\\+", "\\.", "\\^", "\\$", "\\|" };
        String result=source;
        for (String splitChar : splitChars) {
            result = result.replaceAll(splitChar, replaceChar);
        }
        return result;
    }

    /**
     * 获取登陆模板保存到emmoduleitem中
     * @param id
     * @return
     */
    public static Map<String, Object> getLogin(String id) {
        Map<String, Object> result=new HashMap<String, Object>();
        Map<String, Object> data = new HashMap<String, Object>();
        try {
            RecordSet rs = new RecordSet();
            // Only one template row is read; when the id matches nothing, the empty result map is
            // returned.
            String sql="select loginTemplateName,loginTemplateTitle,templateType,lasteditdate,isRememberPW,domainName,settingversion from systemlogintemplate where logintemplateid = ?";
            rs.executeQuery(sql,id);
            if(rs.next()){
                UploadEnvironment uploadEnv = new UploadEnvironment(id,"loginPortal");
                //构造对象
                //1、name
                String loginTemplateName=rs.getString("loginTemplateName");
                //2、title
                String loginTemplateTitle=rs.getString("loginTemplateTitle");
                //3、type
                String templateType=rs.getString("templateType");
                //4、lasteditdate
                String lasteditdate=rs.getString("lasteditdate");
                //5、isRememberPW
                String isRememberPW=rs.getString("isRememberPW");
                //6、domainName
                String domainName=rs.getString("domainName");
                //7、settingversion
                String settingversion=rs.getString("settingversion");
                data.put("loginTemplateName", loginTemplateName);
                data.put("loginTemplateTitle", loginTemplateTitle);
                data.put("templateType", templateType);
                data.put("lasteditdate", lasteditdate);
                data.put("isRememberPW", isRememberPW);
                data.put("domainName", domainName);
                data.put("settingversion", settingversion);
                //8、系统登陆模板元素
                sql = "select elementtype,showtype,content,ordersort from SystemLoginTemplateElement where loginTemplateId = ?";
                rs.executeQuery(sql,id);
                List<Map> components= new ArrayList<Map>();
                while(rs.next()){
                    Map<String, Object> component = new HashMap<String, Object>();

                    String elementtype = rs.getString("elementtype");
                    String showtype = rs.getString("showtype");
                    String content = rs.getString("content");
                    String ordersort = rs.getString("ordersort");
                    component.put("elementtype", elementtype);
                    component.put("showtype", showtype);
                    component.put("content", content);
                    component.put("ordersort", ordersort);
                    // Each showtype names the JSON keys holding resource paths, which
                    // staticResourceHandler rewrites inside json before it replaces the stored
                    // content. If content is not JSON or parses to null, the exception is
                    // swallowed and the original content stays in the component.
                    try {
                        JSONObject json = (JSONObject) JSONObject.parse(content);
                        if("loginInfo".equals(showtype)){
                            uploadEnv.staticResourceHandler(json,"videosrc");
                            uploadEnv.staticResourceHandler(json,"imgsrc");
                        }else if("loginButton".equals(showtype)){
                            uploadEnv.staticResourceHandler(json, "content");
                        }else if("bgimage".equals(showtype)){
                            uploadEnv.staticResourceHandler(json,"imgsrc");
                        } else if("image".equals(showtype)){
                            uploadEnv.staticResourceHandler(json, "content");
                        }else if("loginForm".equals(showtype)){
                            uploadEnv.staticResourceHandler(json, "e7Silder");
                            uploadEnv.staticResourceHandler(json, "e7Bgi");
                        }
                        component.put("content", json.toJSONString());
                    } catch (Exception e) {
                    }
                    components.add(component);
                }
                data.put("components", components);
                //创建文件
                uploadEnv.createFile(JSON.toJSONString(data));
                result = uploadEnv.getUploadStatus();
            }
        } catch (Exception e) {
            // Any failure returns null rather than a map.
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * 输入文件流
     * @param imageFileId
     * @return
     */
    public static Map<String, Object> saveLogin(int imageFileId) {
        Map<String, Object> data = new HashMap<String, Object>();
        // Starts true, so an archive with no data file reports success; a failed template insert
        // or any exception sets it false.
        boolean result =true;
        try {
            //1.加载配置文件下载的业务环境
            DownloadEnvironment downloadEnv = new DownloadEnvironment();
            downloadEnv.initMustEnvironment(imageFileId);
            List<JSONObject> jsons = downloadEnv.jsons;
            //2.对象处理
            for(JSONObject json : jsons){
                if(json == null){
                    continue;
                }else{
                    //1、name
                    String loginTemplateName=  json.get("loginTemplateName").toString();
                    // Renamed through getNewName against existing template names before inserting.
                    loginTemplateName=getNewName(loginTemplateName, "systemlogintemplate", "loginTemplateName");
                    //2、title
                    String loginTemplateTitle = json.get("loginTemplateTitle").toString();
                    //3、type
                    String templateType= json.get("templateType").toString();
                    //4、lasteditdate
                    String lasteditdate = json.get("lasteditdate").toString();
                    //5、isRememberPW
                    String isRememberPW = json.get("isRememberPW").toString();
                    //6、domainName
                    String domainName = json.get("domainName").toString();
                    //7、settingversion
                    String settingversion = json.get("settingversion").toString();
                    RecordSet rs = new RecordSet();
                    String sql = "insert into systemlogintemplate(loginTemplateName,loginTemplateTitle,templateType,lasteditdate,isRememberPW,domainName,settingversion) values(?,?,?,?,?,?,?)";
                    boolean isLoginImportSuccess;
                    int loginId;
                    // The insert and the max-id lookup by the new name run under one class lock,
                    // so concurrent saveLogin calls in this JVM cannot slip another insert between
                    // them and the lookup returns this row's id.
                    synchronized (PortalUtils.class) {
                        isLoginImportSuccess = rs.executeUpdate(sql,loginTemplateName,loginTemplateTitle,templateType,lasteditdate,isRememberPW,domainName,settingversion);
                        //返回编号
                        rs.executeQuery("select max(loginTemplateId) loginId from systemlogintemplate where loginTemplateName = ?", loginTemplateName);
                        rs.next();
                        loginId = rs.getInt("loginId");
                    }

                    //先主表再子表
                    if(isLoginImportSuccess){
                        //从表：元素内容
                        JSONArray components= (JSONArray) json.get("components");
                        for(int i=0;i<components.size();i++){
                            JSONObject component= (JSONObject) components.get(i);
                            if(component == null){
                                continue;
                            }else{
                                String elementtype=component.get("elementtype").toString();
                                String showtype=component.get("showtype").toString();
                                String content=component.get("content").toString();
                                String ordersort=component.get("ordersort").toString();
                                sql = "insert into SystemLoginTemplateElement(elementtype,showtype,content,ordersort,loginTemplateId) values(?,?,?,?,?)";
                                // Each element row points to the parent template through loginId.
                                rs.executeUpdate(sql,elementtype,showtype,content,ordersort,loginId);
                            }
                        }
                        EcodeModuleDao moduleDao = new  EcodeModuleDao();
                        // Registers the imported template in the loginPortal folder without a
                        // user.
                        moduleDao.importToFolder(loginId, loginTemplateName, "loginPortal", null);
                    }else{
                        result=false;
                    }
                }
            }
        } catch (Exception e) {
            result=false;
        }
        data.put("status",result);
        return data;
    }


}
