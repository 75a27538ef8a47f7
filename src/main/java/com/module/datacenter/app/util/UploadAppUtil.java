/*
 * Imports data-center applications from an uploaded zip package into the database, and decides
 * whether a user may create applications. uploadAppData first checks creation rights through
 * checkEdcAppRight. dataFielPath then unpacks the package beside the upload and returns one data
 * file per datas folder, and each .json file goes through handleAppDataStr into the private
 * uploadAppData(JSONObject). That method copies one application table by table: it inserts or
 * reuses rows keyed by uuid and records old-to-new ids in local maps that later sections read, so
 * the sections must keep their written order. Form tables are created or altered with SQL chosen
 * per database type, every step writes a row to edc_impexp_logdetail, and the lists of imported
 * ids and names, the success counter and isInsert persist across every file and call on one
 * instance.
 */
package com.module.datacenter.app.util;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.dao.EcodeModuleDao;
import com.engine.common.service.HrmCommonService;
import com.engine.common.service.impl.HrmCommonServiceImpl;
import com.engine.core.exception.ECException;
import com.engine.edc.cache.EdcFormComInfo;
import com.engine.edc.entity.EdcAppRight;
import com.engine.edc.entity.EdcDataSourceField;
import com.engine.edc.util.DBUtil;
import com.engine.edc.util.EDCUtil;
import com.engine.edc.util.UUID;
import com.google.common.base.Strings;
import com.pritavel.dev.util.FileUtils;
import com.pritavel.dev.util.ZipUtil;
import com.weaver.system.ZipUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import weaver.conn.ConnectionPool;
import weaver.conn.RecordSet;
import weaver.file.FileUpload;
import weaver.file.ImageFileManager;
import weaver.general.BaseBean;
import weaver.general.LabelUtil;
import weaver.general.TimeUtil;
import weaver.general.Util;
import weaver.hrm.User;
import weaver.hrm.company.DepartmentComInfo;
import weaver.hrm.company.SubCompanyComInfo;
import weaver.hrm.companyvirtual.DepartmentVirtualComInfo;
import weaver.hrm.companyvirtual.SubCompanyVirtualComInfo;
import weaver.hrm.resource.ResourceComInfo;
import weaver.servicefiles.DataSourceXML;
import weaver.system.SystemComInfo;
import weaver.systeminfo.SystemEnv;
import weaver.wechat.util.Utils;
import weaver.workflow.form.FormManager;

/**
* @Title: 此类用于文件导入与导出
*/
public class UploadAppUtil {
    /**
     * Import log row id. insertImpExpDetailLog writes it into the logid column of every detail
     * row, and updateImpExpLog uses it as the key of the log row it rewrites.
     * uploadAppData(JSONObject) calls updateImpExpLog rather than insertImpExpLog only when this
     * value is non-empty, so the detail rows and the log row are tied together by this one id.
     */
    private String logid = null;

    /**
     * Every application id passed to updateImpExpLog so far, in call order. The whole list is
     * joined with commas and stored in edc_impexp_log.appid each time, so ids 12 and then 15 leave
     * the column as "12,15" rather than only the latest id.
     */
    private List<String> appids = new ArrayList<>();

    /**
     * Absolute or relative path of the uploaded zip. uploadAppData wraps it in a File, and
     * dataFielPath unpacks it into the same parent folder and deletes the zip afterwards, so the
     * path is no longer valid once an import has started.
     */
    private String fieldPath;

    /**
     * Database flags taken once per instance from RecordSet's type name. getDbType, altertable and
     * the rowcount quoting choose their SQL dialect by testing them in turn; if none of the three
     * is true those branches fall through to their last or default case.
     */
    private boolean isSqlserver = "sqlserver".equals(new RecordSet().getDBType());
    private boolean isOracle = "oracle".equals(new RecordSet().getDBType());
    private boolean isMysql = "mysql".equals(new RecordSet().getDBType());

    /**
     * Turns multilingual label text from the export into label ids: workflow_bill.namelabel gets
     * the id for sheetname, and workflow_billfield.fieldlabel gets the id for multiname when that
     * key is non-empty.
     */
    private LabelUtil labelUtil = new LabelUtil();

    /**
     * Number of data files whose version began with "after" and were imported. uploadAppData
     * reports failure when the whole package leaves it at zero, even if no exception occurred,
     * because then nothing was copied.
     */
    private int successCount = 0;

    /**
     * Group name chosen by the importer. When empty, the group exported with the application is
     * matched by name and refreshed or created; when set, the group with this name is reused as it
     * is or created owned by the importing user.
     */
    private String appGroups;

    /**
     * Creation date and time taken once when the instance is built and reused for every new
     * edc_app row of the package. The substring keeps only what follows the first eleven
     * characters of the current time string.
     */
    private String currentDate = TimeUtil.getCurrentDateString();
    private String currentTime = TimeUtil.getCurrentTimeString().substring(11);
    private static final String EDC_EXTEND_FILED = "edc_field";

    /**
     * Parallel lists kept in step: index i holds the id and the name of the same application.
     * uploadAppData(JSONObject) appends a pair for each edc_app row it writes, and after a
     * successful import each pair is handed to importToFolder.
     */
    private List<String> appid = new ArrayList<>();
    private List<String> appname = new ArrayList<>();

    /**
     * Importing user. Its UID drives the rights check and fills creator columns of new rows; its
     * language picks the text of every log message built from label ids.
     */
    private User user;

    /**
     * Import mode. When true, every section inserts a new row with a fresh uuid even if a row with
     * the exported uuid exists, tables are created even if present, and the copy of form data
     * rows, detail rows and edc_pagedatas is skipped. When false, rows are matched by uuid and
     * updated in place, and data rows are copied.
     */
    private boolean isInsert = true;

    /**
     * Number of applications the caller selected for import. checkEdcAppRight subtracts it from
     * the remaining creation quota to decide whether the whole selection fits.
     */
    private int nowChooseAppNum = 0;

    /**
     * Sets the selection count from a comma-separated list: "a,b,c" gives 3. String.split drops
     * trailing empty strings, so "a,b," gives 2, while an empty string still yields one element
     * and counts as 1; a null argument throws NullPointerException.
     */
    public void setNowChooseAppNum(String strings) {
        String [] split = strings.split(",");
        int length = split.length;
        this.nowChooseAppNum = length;
    }

    /**
     * Only stores the group name, zip path and user; no database or file work happens until
     * uploadAppData is called, and nowChooseAppNum stays 0 unless setNowChooseAppNum is called
     * first.
     */
    public UploadAppUtil(String appGroups, String fieldPath, User user) {
        this.appGroups = appGroups;
        this.fieldPath = fieldPath;
        this.user = user;
    }

    /**
     * Runs a whole package import. The returned map holds either errormsg with a user message, or
     * status true; callers must check for errormsg, since status is never set to false.
     */
    public Map<String,Object> uploadAppData() {
        Map<String,Object> resMap = new HashMap<>();

        // Right type 1 is the create-application right. No creator is passed, and quota checking
        // is on, so the result weighs the selected count against how many applications the user
        // may still create.
        Map<String, String> stringStringMap = checkEdcAppRight(1, user.getUID(), null, true,nowChooseAppNum);
        // The rights map always carries a right entry, because checkEdcAppRight sets "0" before
        // anything else, so equals is called on a value. "0" means no rule granted creation or the
        // quota is used up; the import stops before the zip is read.
        if(stringStringMap.get("right").equals("0")){
            resMap.put("errormsg", "你所创建的应用已到达上限，无法再创建，请联系管理员!!");
            return resMap;
        }
        // "2" means quota remains but is smaller than the selection; the tip text built by
        // checkEdcAppRight names how many applications can still be created and is shown as the
        // error.
        if(stringStringMap.get("right").equals("2")){
            resMap.put("errormsg", stringStringMap.get("tip"));
            return resMap;
        }

        String parentPath = null;
        InputStream is = null;
        try {
            // The zip is resolved here; dataFielPath unpacks it into its parent folder, deletes
            // it, and returns the path of the first entry found in each datas folder.
            File zipFile = new File(fieldPath);
            parentPath = zipFile.getParent();
            List<String> dataFielPath = dataFielPath(zipFile);
            for (String file : dataFielPath) {
                // Only .json entries are read; any other file type returned by dataFielPath is
                // ignored and does not affect successCount.
                if (file.endsWith(".json")) {
                    is = new BufferedInputStream(new FileInputStream(file));
                    int len = 0;
                    byte[] b = new byte[2048];
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    while ((len = is.read(b)) != -1) {
                        bos.write(b, 0, len);
                    }
                    // Each stream is closed here as soon as its file is read; the finally block
                    // only sees the stream of the last file, so earlier files rely on this call.
                    is.close();
                    String appdataStr = new String(bos.toByteArray(), "UTF-8");
                    // Files that decode to an empty string are skipped without counting;
                    // everything else is parsed and may raise an exception from fastjson, which
                    // ends the loop.
                    if (EDCUtil.isNotEmpty(appdataStr)) {
                        handleAppDataStr(appdataStr);
                    }
                }
            }
            // Zero successes means no file had both version and fillintype with a version starting
            // with "after", so the package is reported with the same failure text as an exception.
            if (successCount == 0) {
                resMap.put("errormsg", SystemEnv.getHtmlLabelName(512293, user.getLanguage()));
            }

        } catch (Exception e) {
            // Any exception from any file stops the remaining files and sets the failure text; the
            // stack trace is printed, and the caller only sees errormsg.
            resMap.put("errormsg", SystemEnv.getHtmlLabelName(512293, user.getLanguage()));
            e.printStackTrace();
        } finally {
            // Closes the last stream if the loop was left by an exception while it was open; a
            // failure to close is printed and otherwise ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Imported applications are registered with importToFolder only when the whole package
        // succeeded; after any error nothing is registered, even for applications already written.
        if(!resMap.containsKey("errormsg")){
            resMap.put("status",true);
            if(appid.size()>0&&appname.size()>0){
                for(int i =0;i<appid.size();i++){
                    String id = appid.get(i);
                    String name = appname.get(i);
                    // A pair is skipped only when both id and name are blank; an application with
                    // a name but no id, or the reverse, is still passed on.
                    if(StringUtils.isNotBlank(id)||StringUtils.isNotBlank(name)){
                        EcodeModuleDao moduleDao = new EcodeModuleDao();
                        moduleDao.importToFolder(id,name,"dataCenterApp",user);
                    }
                }
            }
        }
        return resMap;
    }

    /**
     * 判断当前用户创建应用的权限
     * rightType: 1 创建应用
     * return:  map 无结果默认返回 < right:"0" > right的值分0,1,2 0为没有权限创建或已到达上限，1为有权限创建，2为勾选数量已超过可创建数量
     * createType :checkMaxcreatedNum为true时返回，多个以逗号分隔
     */
    public static Map<String,String> checkEdcAppRight(int rightType,int userId,Integer creator,boolean checkMaxcreatedNum,int nowChooseAppNum){
        // The map starts as right "0", so every early return below means no right. The method
        // scans all rules of the right type, ORs their grants into isRight, keeps the largest
        // maximum count among non-creator grants and merges create types, then compares the
        // maximum with the user's live applications.
        Map<String, String> resMap = new HashMap<>();
        resMap.put("right","0");
        //结果
        boolean isRight = false;
        // User id 1 bypasses every rule: right "1" and both create types are returned at once,
        // with no quota check and no database access.
        if (1 == userId) {
            resMap.put("right","1");
            resMap.put("createtype","EXCEL,FORM");
            return resMap;
        }
        ResourceComInfo resourceComInfo = null;
        // If the HR resource cache cannot be loaded the method returns the initial map, so the
        // user is treated as having no right.
        try {
            resourceComInfo = new ResourceComInfo();
        } catch (Exception e) {
            e.printStackTrace();
            return resMap;
        }
        //最大创建数量
        int maxCreatedNum = 0;
        // The user's security level, real subcompany, department and job title, and virtual
        // subcompany and department, are read once here and compared against every rule below.
        String userStr = String.valueOf(userId);
        //安全等级
        int seclevel = Util.getIntValue(resourceComInfo.getSeclevel(userStr));
        //分部
        int subCompany = Util.getIntValue(resourceComInfo.getSubCompanyID(userStr));
        //部门
        int department = Util.getIntValue(resourceComInfo.getDepartmentID(userStr));
        //岗位
        int job = Util.getIntValue(resourceComInfo.getJobTitle(userStr),0);
        int virtualSubCompany = EDCUtil.getVirtualSubCompany(userId);
        int virtualDepartment = EDCUtil.getVirtualDepartment(userId);
        //类型
        List<String> createTypes = new ArrayList<>();
        // Every rule with this right type is loaded. A rule grants by share type: user,
        // subcompany, department, role, everyone or job; rules with isRelatedCreator 1 instead
        // grant relative to the given creator.
        String sql = "select * from edc_appRightSetting where rightType = ?";
        List<EdcAppRight> edcAppRightList = DBUtil.queryForList(sql, EdcAppRight.class, new Object[]{rightType});
        // Grants accumulate: with one rule granting maximum 3 with EXCEL and another granting 5
        // with FORM,EXCEL, the result is maximum 5 and types EXCEL,FORM, because the larger
        // maximum wins and types are added only once.
        for (EdcAppRight edcAppRight : edcAppRightList) {
            //遍历权限设置的规则
            //是否关联创建者
            int isRelatedCreator = edcAppRight.getIsRelatedCreator();
            //1 用户 2 分部 3 部门 4 角色 5 所有人 6 岗位
            int shareType = edcAppRight.getShareType();
            //安全等级
            Integer showlevel = edcAppRight.getShowlevel();
            Integer showlevel2 = edcAppRight.getShowlevel2();
            // levelFalg is worked out by EDCUtil from the user's security level and the rule's two
            // level bounds. Subcompany, department, role and everyone rules require it; user rules
            // and job rules never test it.
            boolean levelFalg = EDCUtil.checkEdcShowLevel(seclevel, showlevel, showlevel2);
            //最大创建个数
            int maxcreatenum = edcAppRight.getMaxcreatenum();
            //创建类型 Excel或表单 多选
            String createtype = edcAppRight.getCreatetype();
            int nowcreatenum = 0;
            //当前创建个数
            if (isRelatedCreator == 0) {
                //关联对象id
                int relatedId = Util.getIntValue(edcAppRight.getRelatedid(), 0);
                //是否包含下级
                int includeSub = edcAppRight.getIncludeSub();
                // Share types 1 to 6 are handled below; any other value matches no case and the
                // rule grants nothing.
                switch (shareType) {
                    case 1:
                        //用户
                        if (userId == relatedId) {
                            // A direct user rule matches on the user id alone, regardless of
                            // security level.
                            isRight = true;
                            if(maxcreatenum > maxCreatedNum){
                                maxCreatedNum = maxcreatenum;
                            }
                            if(EDCUtil.isNotEmpty(createtype)){
                                String[] types = createtype.split(",");
                                for (String type : types) {
                                    if(!createTypes.contains(type)){
                                        createTypes.add(type);
                                    }
                                }
                            }
                        }
                        break;
                    case 2:
                        //分部
                        if (includeSub == 0){
                            // Without subordinates, either the real or the virtual subcompany may
                            // equal the rule's id; both compare as integers.
                            if(levelFalg && (subCompany == relatedId || virtualSubCompany == relatedId)){
                                isRight = true;
                                if(maxcreatenum > maxCreatedNum){
                                    maxCreatedNum = maxcreatenum;
                                }
                                if(EDCUtil.isNotEmpty(createtype)){
                                    String[] types = createtype.split(",");
                                    for (String type : types) {
                                        if(!createTypes.contains(type)){
                                            createTypes.add(type);
                                        }
                                    }
                                }
                            }
                        }else if (includeSub == 1){
                            // With subordinates, the child ids returned by getAllChildSubcompanyId
                            // are appended directly after relatedId and the result is split on
                            // commas; with relatedId 5 and a child string ",7,9" the list is 5, 7,
                            // 9, and with no children it is just 5.
                            if(levelFalg){
                                String subcomid = "";
                                subcomid = SubCompanyComInfo.getAllChildSubcompanyId(com.api.formmode.page.util.Util.null2String(relatedId), subcomid);
                                subcomid = EDCUtil.isNotEmpty(subcomid) ?  (relatedId + subcomid) : com.api.formmode.page.util.Util.null2String(relatedId);
                                // The user's subcompany is turned into text before contains, since
                                // the list holds strings; a user in subcompany 9 matches the list
                                // 5, 7, 9.
                                List<String> subIdList = Arrays.asList(subcomid.split(","));
                                if (subIdList.contains(String.valueOf(subCompany))){
                                    isRight = true;
                                    if(maxcreatenum > maxCreatedNum){
                                        maxCreatedNum = maxcreatenum;
                                    }
                                    if(EDCUtil.isNotEmpty(createtype)){
                                        String[] types = createtype.split(",");
                                        for (String type : types) {
                                            if(!createTypes.contains(type)){
                                                createTypes.add(type);
                                            }
                                        }
                                    }
                                }
                                // The virtual organization tree is checked the same way and
                                // independently, so membership in either tree can grant the rule.
                                String virtualSubcomid = "";
                                virtualSubcomid = SubCompanyVirtualComInfo.getAllChildSubcompanyId(com.api.formmode.page.util.Util.null2String(relatedId), virtualSubcomid);
                                virtualSubcomid = EDCUtil.isNotEmpty(virtualSubcomid) ?  (relatedId + virtualSubcomid) : com.api.formmode.page.util.Util.null2String(relatedId);
                                List<String> virtualSubIdList = Arrays.asList(virtualSubcomid.split(","));
                                if (virtualSubIdList.contains(String.valueOf(virtualSubCompany))){
                                    isRight = true;
                                    if(maxcreatenum > maxCreatedNum){
                                        maxCreatedNum = maxcreatenum;
                                    }
                                    if(EDCUtil.isNotEmpty(createtype)){
                                        String[] types = createtype.split(",");
                                        for (String type : types) {
                                            if(!createTypes.contains(type)){
                                                createTypes.add(type);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 3:
                        //部门
                        if (includeSub == 0){
                            // Department rules without subordinates match the real or the virtual
                            // department id, after the security-level check.
                            if(levelFalg && (department == relatedId || virtualDepartment == relatedId)){
                                isRight = true;
                                if(maxcreatenum > maxCreatedNum){
                                    maxCreatedNum = maxcreatenum;
                                }
                                if(EDCUtil.isNotEmpty(createtype)){
                                    String[] types = createtype.split(",");
                                    for (String type : types) {
                                        if(!createTypes.contains(type)){
                                            createTypes.add(type);
                                        }
                                    }
                                }
                            }
                        }else if (includeSub == 1){
                            if(levelFalg){
                                // Walking the department trees can throw; the exception is printed
                                // and this rule then grants nothing, while the other rules are
                                // still checked.
                                try {
                                    String depcomid = "";
                                    // getAllChildDepartId works like the subcompany walk: child
                                    // ids are appended after relatedId and the whole string split
                                    // on commas.
                                    depcomid = DepartmentComInfo.getAllChildDepartId(com.api.formmode.page.util.Util.null2String(relatedId), depcomid);
                                    depcomid = EDCUtil.isNotEmpty(depcomid) ? (relatedId + depcomid) : com.api.formmode.page.util.Util.null2String(relatedId);
                                    List<String> depIdList = Arrays.asList(depcomid.split(","));
                                    if (depIdList.contains(String.valueOf(department))) {
                                        isRight = true;
                                        if(maxcreatenum > maxCreatedNum){
                                            maxCreatedNum = maxcreatenum;
                                        }
                                        if(EDCUtil.isNotEmpty(createtype)){
                                            String[] types = createtype.split(",");
                                            for (String type : types) {
                                                if(!createTypes.contains(type)){
                                                    createTypes.add(type);
                                                }
                                            }
                                        }
                                    }
                                    String virtualDepcomid = "";
                                    // The virtual department tree is walked the same way and
                                    // checked independently of the real one.
                                    virtualDepcomid =DepartmentVirtualComInfo.getAllChildDepartId(com.api.formmode.page.util.Util.null2String(relatedId), virtualDepcomid);
                                    virtualDepcomid = EDCUtil.isNotEmpty(virtualDepcomid) ?  relatedId + virtualDepcomid : com.api.formmode.page.util.Util.null2String(relatedId);
                                    List<String> virtualDepIdList = Arrays.asList(virtualDepcomid.split(","));
                                    if (virtualDepIdList.contains(String.valueOf(virtualDepartment))){
                                        isRight = true;
                                        if(maxcreatenum > maxCreatedNum){
                                            maxCreatedNum = maxcreatenum;
                                        }
                                        if(EDCUtil.isNotEmpty(createtype)){
                                            String[] types = createtype.split(",");
                                            for (String type : types) {
                                                if(!createTypes.contains(type)){
                                                    createTypes.add(type);
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    case 4:
                        //角色
                        if(levelFalg) {
                            // Role rules ask the HR service for the role's members at the rule's
                            // role level, after the security-level check.
                            HrmCommonService hrmCommonService = new HrmCommonServiceImpl();
                            List<Object> members = hrmCommonService.getRoleMembers(relatedId, String.valueOf(edcAppRight.getRolelevel()));
                            for (Object m : members) {
                                // The user id as text is compared with each member using
                                // String.equals, so only members returned as equal strings can
                                // match.
                                if (com.api.formmode.page.util.Util.null2String(userId).equals(m)) {
                                    isRight = true;
                                    if(maxcreatenum > maxCreatedNum){
                                        maxCreatedNum = maxcreatenum;
                                    }
                                    if(EDCUtil.isNotEmpty(createtype)){
                                        String[] types = createtype.split(",");
                                        for (String type : types) {
                                            if(!createTypes.contains(type)){
                                                createTypes.add(type);
                                            }
                                        }
                                    }
                                    // Leaves the member loop at the first match; the outer break
                                    // then ends this rule.
                                    break;
                                }
                            }
                        }
                        break;
                    case 5:
                        //所有人
                        if(levelFalg){
                            // An everyone rule grants to any user who passes the security-level
                            // check.
                            isRight = true;
                            if(maxcreatenum > maxCreatedNum){
                                maxCreatedNum = maxcreatenum;
                            }
                            if(EDCUtil.isNotEmpty(createtype)){
                                String[] types = createtype.split(",");
                                for (String type : types) {
                                    if(!createTypes.contains(type)){
                                        createTypes.add(type);
                                    }
                                }
                            }
                        }
                        break;
                    case 6:
                        //岗位
                        if (job == relatedId){
                            // Job rules need the user's job to equal the rule's. Joblevel 1 grants
                            // anywhere, 2 also requires the rule's subcompany, 3 the rule's
                            // department, real or virtual in each case; any other joblevel grants
                            // nothing.
                            switch (edcAppRight.getJoblevel()) {
                                case 1:
                                    isRight = true;
                                    if(maxcreatenum > maxCreatedNum){
                                        maxCreatedNum = maxcreatenum;
                                    }
                                    if(EDCUtil.isNotEmpty(createtype)){
                                        String[] types = createtype.split(",");
                                        for (String type : types) {
                                            if(!createTypes.contains(type)){
                                                createTypes.add(type);
                                            }
                                        }
                                    }
                                    break;
                                case 2:
                                    // The rule's job subcompany is read as an integer; either the
                                    // user's real or virtual subcompany may match it.
                                    int jobSubCompany = Util.getIntValue(edcAppRight.getJobSubCompany());
                                    if(subCompany == jobSubCompany || virtualSubCompany == jobSubCompany){
                                        isRight = true;
                                        if(maxcreatenum > maxCreatedNum){
                                            maxCreatedNum = maxcreatenum;
                                        }
                                        if(EDCUtil.isNotEmpty(createtype)){
                                            String[] types = createtype.split(",");
                                            for (String type : types) {
                                                if(!createTypes.contains(type)){
                                                    createTypes.add(type);
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case 3:
                                    // The rule's job department is read as an integer; either the
                                    // user's real or virtual department may match it.
                                    int jobDepartment = Util.getIntValue(edcAppRight.getJobDepartment());
                                    if(department == jobDepartment || virtualDepartment == jobDepartment){
                                        isRight = true;
                                        if(maxcreatenum > maxCreatedNum){
                                            maxCreatedNum = maxcreatenum;
                                        }
                                        if(EDCUtil.isNotEmpty(createtype)){
                                            String[] types = createtype.split(",");
                                            for (String type : types) {
                                                if(!createTypes.contains(type)){
                                                    createTypes.add(type);
                                                }
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                        break;
                }
            } else if (isRelatedCreator == 1){
                // Creator-related rules apply only when EDCUtil considers the creator non-empty.
                // They set isRight but never raise maxCreatedNum or add create types, so they do
                // not affect quota.
                if(EDCUtil.isNotEmpty(creator)){
                    ResourceComInfo rc = null;
                    try {
                        rc = new ResourceComInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String creatorStr = String.valueOf(creator);
                    // The creator's manager and manager chain in the virtual organization, read
                    // beside the real ones for cases 2 and 3.
                    String virtualManagerId = (String) DBUtil.queryForObject("select managerid from hrmresourcevirtual where resourceid = ?", String.class, new Object[]{creatorStr});
                    String virtualManagerIds = (String) DBUtil.queryForObject("select managerstr from hrmresourcevirtual where resourceid = ?", String.class, new Object[]{creatorStr});
                    // continue jumps to the next rule, so only a break reaches the same-job check
                    // below: case 6, and cases 4 and 5 when the security level fails, since case 4
                    // then falls into case 5 and ends at its break.
                    switch (shareType) {
                        case 1:
                            //创建者本人
                            if(userId == creator){
                                isRight = true;
                            }
                            // Case 1 grants only to the creator themself.
                            continue;
                        case 2:
                            //直属上级
                            if(userId == Util.getIntValue(rc.getManagerID(creatorStr),0) || userId == Util.getIntValue(virtualManagerId)){
                                isRight = true;
                            }
                            // Case 2 grants to the creator's direct manager in the real
                            // organization or in the virtual one.
                            continue;
                        case 3:
                            //所有上级
                            //ids == userID的时候，userID是该creator的上级
                            List<String> managersIdList = Arrays.asList(rc.getManagersIDs(creatorStr).split(","));
                            List<String> virtualManagersIdList = Arrays.asList(Util.null2String(virtualManagerIds).split(","));
                            if(managersIdList.contains(String.valueOf(userId))||virtualManagersIdList.contains(String.valueOf(userId))){
                                isRight = true;
                            }
                            continue;
                        case 4:
                            //同分部
                            if(levelFalg){
                                // Case 4 grants when the user shares the creator's subcompany,
                                // comparing real with real and virtual with virtual.
                                if(subCompany == Util.getIntValue(rc.getSubCompanyID(creatorStr)) || virtualSubCompany == EDCUtil.getVirtualSubCompany(creator)){
                                    isRight = true;
                                }
                                continue;
                            }
                            //安全级别不符时落入下一分支
                        case 5:
                            //同部门
                            if(levelFalg){
                                // Case 5 grants when the user shares the creator's department,
                                // comparing real with real and virtual with virtual.
                                if(department == Util.getIntValue(rc.getDepartmentID(creatorStr)) || virtualDepartment == EDCUtil.getVirtualDepartment(creator)){
                                    isRight = true;
                                }
                                continue;
                            }
                            break;
                        // Case 6 breaks out of the switch so only the same-job check below
                        // decides.
                        case 6:
                            break;
                        // Unknown share types move straight to the next rule without the job
                        // check.
                        default:
                            continue;
                    }
                    //相同岗位
                    int creatorJob = Util.getIntValue(rc.getJobTitle(creatorStr));
                    int creatorSub = Util.getIntValue(rc.getSubCompanyID(creatorStr));
                    int creatorDep = Util.getIntValue(rc.getDepartmentID(creatorStr));
                    // Same-job check: the user's job must equal the creator's. Joblevel 1 grants
                    // outright; 2 and 3 also need the user's real or virtual subcompany or
                    // department to equal the creator's real one.
                    if(job == creatorJob){
                        switch (edcAppRight.getJoblevel()) {
                            case 1:
                                //全岗位
                                isRight = true;
                                break;
                            case 2:
                                //同分部
                                if(subCompany == creatorSub || virtualSubCompany == creatorSub){
                                    isRight = true;
                                }
                                break;
                            case 3:
                                //同部门
                                if(department == creatorDep || virtualDepartment == creatorDep){
                                    isRight = true;
                                }
                                break;
                        }
                    }
                }
            }
        }
        // Without quota checking only the grant matters; the map gets right "1" when any rule
        // granted, and createtype is not added.
        if(!checkMaxcreatedNum){
            if(isRight){
                resMap.put("right","1");
            }
            return resMap;
        }
        //已创建个数
        Integer createdNum = (Integer) DBUtil.queryForObject("select count(1) from edc_app where creator = ? and (isdeleted != 1 or isdeleted is null)", Integer.class, new Object[]{userId});
        //判断应用个数是否达到上限
        if (maxCreatedNum > createdNum){
            resMap.put("right", "1");
            //当前还能创建多少个应用
            int newcreatedNum = (maxCreatedNum - createdNum) - nowChooseAppNum;
            if(newcreatedNum < 0){
                resMap.put("right","2");
                resMap.put("tip","创建未达到上限，但勾选数量已超过可创建数量，你最多还能创建" +(maxCreatedNum - createdNum) + "个应用，请重新勾选或联系管理员后再试！！");
            }
        }
        // createtype is returned on the quota path whatever right ends as, joined with commas, and
        // is empty when no granting rule named a type.
        String type = StringUtils.join(createTypes, ",");
        resMap.put("createtype",type);
        return resMap;
    }


    /**
     * 解析应用数据
     * @param appData
     */
    private void handleAppDataStr(String appData) {
        // Parses one data file as a JSON object. Files lacking version or fillintype are ignored
        // and not counted, so they alone cannot make the import succeed.
        JSONObject jo = JSONObject.parseObject(appData);
        String version = jo.getString("version");
        String fillintype = jo.getString("fillintype");
        if(EDCUtil.isEmpty(version) || EDCUtil.isEmpty(fillintype)){
            return ;
        }
        // Only versions beginning with "after" are imported and counted; any other version is
        // skipped silently.
        if(version.startsWith("after")){
            uploadAppData(jo);
            // Counted after the copy returns, so a file whose copy throws is not counted and the
            // exception reaches uploadAppData.
            successCount++;
        }
	}

    // Imports one application's definition and data from the exported JSON, remapping old ids to new ones
	private void uploadAppData(JSONObject appJo){
        // update turns true only when an existing edc_app row is reused, which keeps its creator
        // and creation date and time. appid stays null until the edc_app section runs, so log rows
        // written before it carry no application id.
        boolean update = false;
        String appid = null;
        // Group id used for edc_app.groupid; it stays "-1" when no group is chosen and none is
        // exported.
        String groupid = "-1";
        String pathversionid = null;
        String pathid = null;
        // Old-to-new id maps, one per entity kind. Each is filled by the section that copies that
        // entity and read by later sections to rewrite references, so a section must run after
        // every section whose map it reads.
        Map<String, String> pageidMap = new HashMap<>();
        Map<String, String> formidMap = new HashMap<>();
        Map<String, String> nodeidMap = new HashMap<>();
        Map<String, String> fieldidMap = new HashMap<>();
        Map<String, String> combineidMap = new HashMap<>();
        Map<String, String> taskidMap = new HashMap<>();
        Map<String, String> tasknodeidMap = new HashMap<>();
        // Old form id to the exported main table name; used later to find each table's exported
        // data rows, which the package stores under the old table name.
        Map<String, String> oldMainTableMap = new HashMap<>();
        // Old to new ids for public choice lists and for their detail entries; fields, detail
        // mainid and detail pid use them.
        Map<String, String> oldPubCommonChoiseMap = new HashMap<>();
        Map<String, String> oldPubCommonChoiseDetailMap = new HashMap<>();
        // Old path-version id to the new one; edc_tasknode.versionnodeid is rewritten through it.
        Map<String, String> oldPathversionMap = new HashMap<>();
        Map<String, String> sheetidMap = new HashMap<>();
        // Old uuid to new uuid for nodes and task nodes, filled only when a fresh row is inserted;
        // the sheetIds rewrite near the end finds the rows by these new uuids.
        Map<String, String> nodeuuidMap = new HashMap<>();
        Map<String, String> tasknodeuuidMap = new HashMap<>();
        // Every imported form table is named with this prefix plus the new form id without its
        // leading minus sign; detail tables add an underscore and a suffix.
        String prefixTableName = "edc_uf_table";
        // Old to new uuid for form components inserted in FREE mode; used to rewrite component
        // configs, pids and rule targets.
        Map<String, String> componentUuidMap = new HashMap<>();
        String appname = "";

        // getJsonObject parses the JSON text stored under the key; an absent or empty key gives
        // null and skips this section.
        JSONObject edc_path = getJsonObject(appJo, "edc_path");
        if(edc_path != null) {
            String uuid = edc_path.getString("uuid");
            if(EDCUtil.isNotEmpty(uuid)) {
                // Pattern repeated by most sections: look up the row by exported uuid; when
                // inserting or not found, insert a placeholder holding a fresh uuid, reread it to
                // get its id and column names, then write all qualifying exported values in one
                // UPDATE.
                Map<String, String> edcMap = DBUtil.queryForObject("select * from edc_path where uuid = ?", Map.class, uuid);
                //如果数据不存在就插入
                if(isInsert || edcMap == null) {
                    // A new random uuid is used instead of the exported one, so the new row does
                    // not collide with a row that already carries the exported uuid.
                    uuid = UUID.randomKey();
                    DBUtil.update("insert into edc_path (uuid) values (?)", uuid);
                    edcMap = DBUtil.queryForObject("select * from edc_path where uuid = ?", Map.class, uuid);
                }
                // The path id feeds pathid in path versions, edc_app, tasks, nodes, task nodes,
                // field properties and form combines.
                pathid = edcMap.get("id");
                StringBuilder updateStr = new StringBuilder();
                List<Object> params = new ArrayList<>();
                for (Object key : edc_path.keySet()) {
                    String keyStr = key.toString();
                    // uuid and id are never copied so the row keeps its new identity, and keys
                    // absent from the reread row are dropped, since they are not columns of the
                    // table.
                    if(keyStr.equals("uuid") || !edcMap.containsKey(keyStr) || keyStr.equals("id")) continue;
                    updateStr.append(keyStr).append("=?,");
                    params.add(emptyToNull(edc_path.get(keyStr)));
                }
                // Removes the trailing comma; if no exported key qualified, the builder is empty
                // and deleteCharAt throws StringIndexOutOfBoundsException, which aborts the
                // import.
                updateStr.deleteCharAt(updateStr.length() - 1);
                params.add(pathid);
                DBUtil.update("update edc_path set " + updateStr.toString() + " where id = ?",params.toArray());
                // appid is still null at this point, so this log row carries no application id.
                insertImpExpDetailLog("edc_path", "edc_path" +  SystemEnv.getHtmlLabelName(514269, user.getLanguage()), "0", appid);
            }
        }

        // Path versions follow the same uuid pattern; this section expects a single object, not an
        // array.
        JSONObject pathversionJo = getJsonObject(appJo, "edc_pathversions");
        if(pathversionJo != null){
            String pathversionuuid = pathversionJo.getString("uuid");
            Map<String, String> pathversionMap = DBUtil.queryForObject("select * from edc_pathversions where uuid = ?", Map.class, pathversionuuid);
            //如果数据不存在就插入
            if(isInsert || pathversionMap == null) {
                // A fresh uuid replaces the exported one whenever a new row is inserted, as in the
                // path section.
                pathversionuuid = UUID.randomKey();
                DBUtil.update("insert into edc_pathversions (uuid) values(?)", pathversionuuid);
                pathversionMap = DBUtil.queryForObject("select * from edc_pathversions where uuid = ? ", Map.class, pathversionuuid);
            }
            pathversionid = pathversionMap.get("id");
            // Keyed by the exported id so task nodes can later point at the new version.
            oldPathversionMap.put(pathversionJo.getString("id"), pathversionid);
            StringBuilder updateStr = new StringBuilder();
            List<Object> params = new ArrayList<>();
            for (Object key : pathversionJo.keySet()) {
                String keyStr = key.toString();
                // pathid always takes the new path id, or null when no path section was imported,
                // never the exported value.
                if(keyStr.equalsIgnoreCase("pathid")) {
                    updateStr.append(" pathid=?,");
                    params.add(emptyToNull(pathid));
                    continue;
                }
                if(keyStr.equals("uuid")) continue;
                // showorder is written only when non-empty, so an empty export value leaves the
                // new row's showorder as it is instead of setting it to null.
                if(keyStr.equalsIgnoreCase("showorder")) {
                    if(EDCUtil.isNotEmpty(pathversionJo.get(keyStr))){
                        updateStr.append(keyStr).append("=?,");
                        params.add(emptyToNull(pathversionJo.get(keyStr)));
                    }
                    continue;
                }
                // Any other key that names a column is copied as exported, with empty values
                // stored as null; id is excluded.
                if (pathversionMap.containsKey(keyStr) && !keyStr.equals("id")){
                    updateStr.append(keyStr).append("=?,");
                    params.add(emptyToNull(pathversionJo.get(keyStr)));
                }
            }
            updateStr.deleteCharAt(updateStr.length() - 1);
            params.add(pathversionMap.get("id"));
            DBUtil.update("update edc_pathversions set " + updateStr.toString() + " where id = ?", params.toArray());
            insertImpExpDetailLog("edc_pathversions", "edc_pathversions" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
        }

        // With no chosen group, the exported group is matched by name; if found it is refreshed
        // from the export, otherwise a new row is created and then filled.
        if(EDCUtil.isEmpty(appGroups)) {
            JSONObject edc_app_group = getJsonObject(appJo, "edc_app_group");
            if (edc_app_group != null) {
                String groupname = edc_app_group.getString("groupname");
                // Matching is by groupname, not uuid, so groups with the same name across systems
                // merge into one.
                Map<String, String> groupMap = DBUtil.queryForObject("select * from edc_app_group where groupname = ?", Map.class, groupname);
                if (groupMap != null) {
                    groupid = groupMap.get("id");
                } else {
                    // New groups get their uuid from EDCUtil.getUUID and are reread by it to learn
                    // the id.
                    String uuid = EDCUtil.getUUID();
                    DBUtil.update("insert into edc_app_group (uuid) values(?)",uuid);
                    groupMap = DBUtil.queryForObject("select * from edc_app_group where uuid = ?", Map.class, uuid);
                    groupid = groupMap.get("id");
                }
                // Copies every exported group column except uuid and id onto the matched or new
                // group, including its name.
                StringBuilder updateStr = new StringBuilder();
                List<Object> params = new ArrayList<>();
                for (Object key : edc_app_group.keySet()) {
                    String keyStr = key.toString();
                    if(keyStr.equals("uuid") || !groupMap.containsKey(keyStr) || keyStr.equals("id")) continue;
                    updateStr.append(keyStr).append("=?,");
                    params.add(emptyToNull(edc_app_group.get(keyStr)));
                }
                updateStr.deleteCharAt(updateStr.length() - 1);
                params.add(groupid);
                DBUtil.update("update edc_app_group set " + updateStr.toString() + " where id = ?", params.toArray());
                insertImpExpDetailLog("edc_app_group", "edc_app_group" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
            }
        }else{
            // With a chosen name, an existing group is reused untouched; otherwise a group is
            // created with that name, owned by the importer, showsort −1 and isdefault 0.
            Map<String, String> groupMap = DBUtil.queryForObject("select * from edc_app_group where groupname = ?", Map.class, appGroups);
            if(groupMap == null){
                String uuid = EDCUtil.getUUID();
                // Local date and time taken now; they shadow the instance fields of the same names
                // only inside this block.
                String currentDate = TimeUtil.getCurrentDateString();
                String currentTime = TimeUtil.getCurrentTimeString().substring(11);
                DBUtil.update("insert into edc_app_group (uuid, groupname, creator, createdate, createtime, showsort, isdefault)  values(?, ?, ?, ?, ?, ?, ?)",
                        uuid, appGroups, user.getUID(), currentDate, currentTime, -1, 0);
                groupMap = DBUtil.queryForObject("select * from edc_app_group where uuid = ?", Map.class, uuid);
                groupid = groupMap.get("id");
                insertImpExpDetailLog("edc_app_group", "edc_app_group"+ SystemEnv.getHtmlLabelName(514273, user.getLanguage()) + "["+appGroups+"]" , "0", appid);
            }else {
                groupid = groupMap.get("id");
            }
        }

        // The application row itself; without it, appid stays null and every later section writes
        // null into its appid columns.
        JSONObject jo = getJsonObject(appJo, "edc_app");
        if (jo != null) {
            String uuid = jo.getString("uuid");
            // The name is read before the uuid check so the final log line can show it even when
            // no uuid is exported.
            appname = jo.getString("name");
            if (EDCUtil.isNotEmpty(uuid)) {
                // On reuse, update becomes true and the creator and creation date and time are
                // kept; on insert, they are set to the importer and the instance's construction
                // time.
                Map<String, String> appMap = DBUtil.queryForObject("select * from edc_app where uuid = ?", Map.class, uuid);
                //如果数据不存在就插入
                if(isInsert || appMap == null) {
                    uuid = UUID.randomKey();
                    DBUtil.update("insert into edc_app (uuid) values (?)", uuid);
                    appMap = DBUtil.queryForObject("select * from edc_app where uuid = ?", Map.class, uuid);
                    appid = appMap.get("id");
                    // Logs that a new application row was created, naming the application and its
                    // new id.
                    insertImpExpDetailLog("edc_app",  SystemEnv.getHtmlLabelName(514271,user.getLanguage())+"[" + appname +"]"+ SystemEnv.getHtmlLabelName(514272,user.getLanguage())+"，appid->"+appid, "0", appid);
                }else{
                    update = true;
                    appid = appMap.get("id");
                }
                // Records the pair for importToFolder after the whole package succeeds.
                this.appid.add(appid);
                this.appname.add(appname);
                StringBuilder updateStr = new StringBuilder();
                List<Object> params = new ArrayList<>();
                for (Object key : jo.keySet()) {
                    String keyStr = key.toString();
                    // groupid and pathid always point at the group and path resolved above, never
                    // at the exported ids.
                    if(keyStr.equalsIgnoreCase("groupid")) {
                        updateStr.append(" groupid=?,");
                        params.add(emptyToNull(groupid));
                        continue;
                    }
                    if(keyStr.equals("uuid")) continue;
                    if(keyStr.equalsIgnoreCase("pathid")) {
                        updateStr.append(" pathid=?,");
                        params.add(emptyToNull(pathid));
                        continue;
                    }
                    // The creator and creation timestamp columns are written only for new
                    // applications; for a reused row these keys are skipped.
                    if(keyStr.equalsIgnoreCase("creator")) {
                        if(!update) {
                            updateStr.append(" creator=?,");
                            params.add(emptyToNull(user.getUID()));
                        }
                        continue;
                    }
                    if(keyStr.equalsIgnoreCase("createdate")) {
                        if(!update) {
                            updateStr.append(" createdate=?,");
                            params.add(currentDate);
                        }
                        continue;
                    }
                    if(keyStr.equalsIgnoreCase("createtime")) {
                        if(!update) {
                            updateStr.append(" createtime=?,");
                            params.add(currentTime);
                        }
                        continue;
                    }
                    // Other keys are copied when they are columns; each key that is not a column,
                    // except id, adds its own warning log row of type "1".
                    if (appMap.containsKey(keyStr) && !keyStr.equals("id")){
                        updateStr.append(keyStr).append("=?,");
                        params.add(emptyToNull(jo.getString(keyStr)));
                    }else if(!keyStr.equals("id")){
                        insertImpExpDetailLog("edc_app",  SystemEnv.getHtmlLabelName(514274,user.getLanguage())+"["+keyStr+"]"+ SystemEnv.getHtmlLabelName(514275,user.getLanguage()), "1", appid);
                    }
                }
                // At least one key is always present if the export carried groupid or pathid, so
                // this deletion has a comma to remove.
                updateStr.deleteCharAt(updateStr.length() - 1);
                params.add(appid);
                DBUtil.update("update edc_app set " + updateStr.toString() + " where id = ? ",params.toArray());
                insertImpExpDetailLog("edc_app", "edc_app" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
            }

            // Chooses between creating and updating the import log row, keyed on whether a log id
            // is already set.
            if (EDCUtil.isEmpty(logid)) {
                insertImpExpLog(appid);
            } else {
                updateImpExpLog(appid);
            }

            // Forms: each exported form gets a new row in workflow_bill, and formidMap records old
            // to new ids for every later section.
            JSONArray edc_formJa = getJsonArray(appJo, "workflow_bill");
            if(edc_formJa != null && edc_formJa.size() > 0){
                // hasInsert limits the missing-column warning to the first such key across all
                // forms of this application.
                boolean hasInsert = false;
                for (int i = 0; i < edc_formJa.size(); i++) {
                    JSONObject edc_formJo = edc_formJa.getJSONObject(i);
                    if (edc_formJo != null) {
                        String formuuid =  edc_formJo.getString("uuid");
                        // Stored before the uuid check, so data rows can be found by the old table
                        // name even for forms exported without a uuid.
                        oldMainTableMap.put(edc_formJo.getString("id"), edc_formJo.getString("tablename"));
                        if (EDCUtil.isNotEmpty(formuuid)) {
                            Map<String, String> formMap = DBUtil.queryForObject("select * from workflow_bill where uuid = ?", Map.class, formuuid);
                            if(isInsert || formMap == null) {
                                // Unlike the other sections, the id is supplied explicitly here
                                // from FormManager rather than assigned by the database.
                                int formId = new FormManager().getNewFormId();
                                formuuid = UUID.randomKey();
                                DBUtil.update("insert into workflow_bill (id, uuid) values (?,?)", formId , formuuid);
                                formMap = DBUtil.queryForObject("select * from workflow_bill where uuid = ?", Map.class, formuuid);
                                insertImpExpDetailLog("workflow_bill",  "("+ SystemEnv.getHtmlLabelName(505959,user.getLanguage())+")workflow_bill(id-->"+formMap.get("id")+")"+SystemEnv.getHtmlLabelName(514301,user.getLanguage()), "0", appid);
                            }
                            // Maps the exported form id to the new one, e.g. "-12" to "-57";
                            // fields, detail tables, properties and data use this.
                            formidMap.put(edc_formJo.getString("id"), formMap.get("id"));
                            StringBuilder updateStr = new StringBuilder();
                            List<Object> params = new ArrayList<>();
                            for (Object key : edc_formJo.keySet()) {
                                String keyStr = key.toString();
                                // sheetname is written into namelabel as a label id; the exported
                                // namelabel itself is never copied.
                                if (keyStr.equals("sheetname")) {
                                    updateStr.append("namelabel").append("=?,");
                                    params.add(labelUtil.getLabelIdNew(edc_formJo.getString(keyStr)));
                                    continue;
                                }
                                if(keyStr.equals("uuid")) continue;
                                // tablename is rebuilt from the new id: for a new id of -42,
                                // substring(1) gives "42" and the name is edc_uf_table42.
                                if (keyStr.equals("tablename")) {
                                    updateStr.append(keyStr).append("=?,");
                                    String tablename = prefixTableName + formMap.get("id").substring(1);
                                    params.add(emptyToNull(tablename));
                                    continue;
                                }
                                // dsporder is never copied, so the new form keeps whatever order
                                // the row already holds.
                                if (formMap.containsKey(keyStr) && !keyStr.equals("id") && !keyStr.equals("namelabel") && !keyStr.equalsIgnoreCase("dsporder")) {
                                    updateStr.append(keyStr).append("=?,");
                                    params.add(emptyToNull(edc_formJo.getString(keyStr)));
                                }else if(!keyStr.equals("id") && !keyStr.equals("namelabel") && !keyStr.equalsIgnoreCase("dsporder") && !hasInsert) {
                                    hasInsert = true;
                                    insertImpExpDetailLog("workflow_bill", SystemEnv.getHtmlLabelName(514274,user.getLanguage())+"["+keyStr+"]"+SystemEnv.getHtmlLabelName(514277,user.getLanguage()), "1", appid);
                                }
                            }
                            updateStr.deleteCharAt(updateStr.length() - 1);
                            params.add(formMap.get("id"));
                            DBUtil.update("update workflow_bill set " + updateStr.toString() + " where id = ? ",params.toArray());
                            insertImpExpDetailLog("workflow_bill", "workflow_bill" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                        }
                    }
                }
            }

            // Detail-table properties are keyed by new form id and bindingpath rather than uuid;
            // rows whose form was not remapped are skipped.
            JSONArray edc_formdetailpropsJa = getJsonArray(appJo, "edc_formdetailprops");
            if(edc_formdetailpropsJa != null && edc_formdetailpropsJa.size() > 0){
                for (int i = 0; i < edc_formdetailpropsJa.size(); i++){
                    JSONObject edc_formdetailpropsJo = edc_formdetailpropsJa.getJSONObject(i);
                    if(edc_formdetailpropsJo != null){
                        String formid = edc_formdetailpropsJo.getString("formid");
                        String bindingpath = edc_formdetailpropsJo.getString("bindingpath");
                        if (EDCUtil.isNotEmpty(formidMap.get(formid))){
                            // A row with the same new form id and binding path is looked up; a
                            // placeholder is inserted when inserting or none exists.
                            Map propsMap = DBUtil.queryForObject("select * from edc_formdetailprops where formid = ? and bindingpath = ? ", Map.class, formidMap.get(formid), bindingpath);
                            if(isInsert || propsMap == null) {
                                DBUtil.update("insert into edc_formdetailprops (formid, bindingpath) values (?, ?) ", formidMap.get(formid), bindingpath);
                                propsMap = DBUtil.queryForObject("select * from edc_formdetailprops where formid = ? and bindingpath = ? ", Map.class, formidMap.get(formid), bindingpath);
                            }
                            StringBuilder updateStr = new StringBuilder();
                            List<Object> params = new ArrayList<>();
                            for (Object key : edc_formdetailpropsJo.keySet()) {
                                String keyStr = key.toString();
                                // rowcount is written as [rowCount] on SQL Server, where ROWCOUNT
                                // is a reserved word, and bare on other databases.
                                if (keyStr.equalsIgnoreCase("rowcount")) {
                                    if (isSqlserver) {
                                        updateStr.append("[rowCount]").append("=?,");
                                    } else {
                                        updateStr.append("rowcount").append("=?,");
                                    }
                                    params.add(emptyToNull(edc_formdetailpropsJo.getString(keyStr)));
                                    continue;
                                }
                                // formid is excluded from the copied keys; bindingpath is written
                                // back with its own value, which leaves it unchanged.
                                if (propsMap.containsKey(keyStr) && !keyStr.equals("formid")) {
                                    updateStr.append(keyStr).append("=?,");
                                    params.add(emptyToNull(edc_formdetailpropsJo.getString(keyStr)));
                                }
                            }
                            updateStr.deleteCharAt(updateStr.length() - 1);
                            params.add(formidMap.get(formid));
                            params.add(bindingpath);
                            // The update targets the row by new form id and binding path, the same
                            // pair used for lookup.
                            DBUtil.update("update edc_formdetailprops set " + updateStr.toString() + " where formid = ? and bindingpath = ? ", params.toArray());
                            insertImpExpDetailLog("edc_formdetailprops", "edc_formdetailprops" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                        }
                    }
                }
            }
            // Public choice lists; old-to-new ids feed the detail rows' mainid and the fields'
            // pubchoiceid.
            JSONArray mode_selectitempage_ja = getJsonArray(appJo, "mode_selectitempage");
            if(mode_selectitempage_ja != null && mode_selectitempage_ja.size() > 0){
                for (int i = 0; i < mode_selectitempage_ja.size(); i++) {
                    JSONObject itemPageJo = mode_selectitempage_ja.getJSONObject(i);
                    if (itemPageJo != null) {
                        String itemPageUuid =  itemPageJo.getString("uuid");
                        Map map = DBUtil.queryForObject("select * from mode_selectitempage where uuid = ? ", Map.class, itemPageUuid);
                        // When inserting or the uuid is unknown, a placeholder with a fresh uuid
                        // is created and reread.
                        if(isInsert || map == null){
                            itemPageUuid = UUID.randomKey();
                            DBUtil.update("insert into mode_selectitempage (uuid) values (?)", itemPageUuid);
                            map = DBUtil.queryForObject("select * from mode_selectitempage where uuid = ? ", Map.class, itemPageUuid);
                        }
                        // The new id is taken with toString, since the reread map is untyped and
                        // the id column may come back as a number.
                        oldPubCommonChoiseMap.put(itemPageJo.getString("id"), map.get("id").toString());
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object columnObj : itemPageJo.keySet()) {
                            String column = columnObj.toString();
                            if(column.equals("uuid")) continue;
                            if (map.containsKey(column) && !column.equals("id")) {
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(itemPageJo.getString(column)));
                            }
                        }
                        updateStr.deleteCharAt(updateStr.length() - 1);
                        params.add(map.get("id"));
                        DBUtil.update("update mode_selectitempage set " + updateStr.toString() + " where id = ? ", params.toArray());
                        insertImpExpDetailLog("mode_selectitempage", "mode_selectitempage" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                    }
                }
            }

            // Parent ids of choice details are gathered here, skipping empty values and "0", so
            // that pid can be rewritten after every detail row exists; a parent may appear after
            // its child.
            List<String> oldPidList = new ArrayList<>();
            JSONArray mode_selectitempagedetail_ja = getJsonArray(appJo, "mode_selectitempagedetail");
            if(mode_selectitempagedetail_ja != null && mode_selectitempagedetail_ja.size() > 0){
                for (int i = 0; i < mode_selectitempagedetail_ja.size(); i++) {
                    JSONObject itemPageDetailJo = mode_selectitempagedetail_ja.getJSONObject(i);
                    if (itemPageDetailJo != null) {
                        String itemPageUuid =  itemPageDetailJo.getString("uuid");
                        Map map = DBUtil.queryForObject("select * from mode_selectitempagedetail where uuid = ? ", Map.class, itemPageUuid);
                        if(isInsert || map == null){
                            itemPageUuid = UUID.randomKey();
                            // mainid −1 is a placeholder; the mainid key below replaces it when
                            // the detail's list was remapped.
                            DBUtil.update("insert into mode_selectitempagedetail (uuid, mainid) values (?, ?)", itemPageUuid, -1);
                            map = DBUtil.queryForObject("select * from mode_selectitempagedetail where uuid = ? ", Map.class, itemPageUuid);
                        }
                        String pid = itemPageDetailJo.getString("pid");
                        // Each distinct parent id is kept once, so its rows are rewritten by a
                        // single UPDATE later.
                        if(EDCUtil.isNotEmpty(pid) && !"0".equals(pid) && !oldPidList.contains(pid)){
                            oldPidList.add(pid);
                        }
                        oldPubCommonChoiseDetailMap.put(itemPageDetailJo.getString("id"), map.get("id").toString());
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object columnObj : itemPageDetailJo.keySet()) {
                            String column = columnObj.toString();
                            // A mainid whose list was not imported is skipped, so the detail keeps
                            // the placeholder value.
                            if(column.equals("mainid")){
                                String newMainid = oldPubCommonChoiseMap.get(itemPageDetailJo.get(column));
                                if(EDCUtil.isNotEmpty(newMainid)){
                                    updateStr.append(column).append("=?,");
                                    params.add(newMainid);
                                }
                                continue;
                            }
                            if(column.equals("uuid")) continue;
                            if (map.containsKey(column) && !column.equals("id")) {
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(itemPageDetailJo.getString(column)));
                            }
                        }
                        updateStr.deleteCharAt(updateStr.length() - 1);
                        params.add(map.get("id"));
                        DBUtil.update("update mode_selectitempagedetail set " + updateStr.toString() + " where id = ? ", params.toArray());
                        insertImpExpDetailLog("mode_selectitempagedetail", "mode_selectitempagedetail" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                    }
                }
            }
            // Rewrites rows still holding an old pid to the parent's new id; a pid whose parent
            // was not exported becomes null, because the map lookup returns null.
            for (String oldPid : oldPidList) {
                DBUtil.update("update mode_selectitempagedetail set pid = ? where pid = ?", oldPubCommonChoiseDetailMap.get(oldPid), oldPid);
            }

            // Fields grouped by new table name; this map later drives table creation, column
            // alteration and data copy for each table.
            Map<String, List<JSONObject>> formFieldMap = new HashMap<>();
            // New ids of fields with a child-choice link, revisited after all fields exist.
            List<String> publicChoiseList = new ArrayList<>();
            JSONArray workflow_billfield_ja = getJsonArray(appJo, "workflow_billfield");
            if(workflow_billfield_ja != null && workflow_billfield_ja.size() > 0){
                boolean hasInsert = false;
                for (int i = 0; i < workflow_billfield_ja.size(); i++) {
                    JSONObject fieldJo = workflow_billfield_ja.getJSONObject(i);
                    if (fieldJo != null) {
                        String oldformid = fieldJo.getString("billid");
                        String newformid = formidMap.get(oldformid);
                        // Main-table fields have an empty detailtable and map to the prefix plus
                        // the new form id without its minus sign.
                        String newtablename = fieldJo.getString("detailtable");
                        if(EDCUtil.isEmpty(newtablename)) {
                            String tmpnew = newformid.startsWith("-") ? newformid.substring(1):newformid;
                            newtablename = prefixTableName + tmpnew;
                        }else {
                            // Detail fields keep the text after the first underscore of the old
                            // suffix: new form -57 and old edc_uf_table12_dt1 give
                            // edc_uf_table57_dt1.
                            String tmpnew = newformid.startsWith("-") ? newformid.substring(1):newformid;
                            String end = newtablename.substring(prefixTableName.length()).split("_")[1];
                            newtablename = prefixTableName + tmpnew + "_" + end;
                        }
                        // The field is added to its table's list, creating the list on first use.
                        List<JSONObject> list = formFieldMap.get(newtablename);
                        if(list == null){
                            list = new ArrayList<>();
                            formFieldMap.put(newtablename, list);
                        }
                        list.add(fieldJo);
                        String tmpuuid = fieldJo.getString("uuid");
                        Map map = DBUtil.queryForObject("select * from workflow_billfield where uuid = ? ", Map.class, tmpuuid);
                        if(isInsert || map == null){
                            tmpuuid = UUID.randomKey();
                            // billid is set at insert time to the new form id, so the placeholder
                            // already belongs to the right form.
                            DBUtil.update("insert into workflow_billfield (uuid, billid) values (?,?) ", tmpuuid, formidMap.get(fieldJo.get("billid")));
                            map = DBUtil.queryForObject("select * from workflow_billfield where uuid = ? ", Map.class, tmpuuid);
                            insertImpExpDetailLog("workflow_billfield", "("+ SystemEnv.getHtmlLabelName(505959,user.getLanguage())+")workflow_billfield(id-->"+map.get("id")+")"+ SystemEnv.getHtmlLabelName(514301,user.getLanguage()), "0", appid);
                        }
                        // Old field id to new field id; page layouts, properties, parses, choice
                        // items, combines and components use this.
                        fieldidMap.put(fieldJo.getString("id"), map.get("id").toString());
                        // A field with a child-choice link is revisited after all fields exist,
                        // because the linked field may come later in the export.
                        if(EDCUtil.isNotEmpty(fieldJo.getString("pubchilchoiceid")) || EDCUtil.isNotEmpty(fieldJo.getString("childfieldid"))){
                            publicChoiseList.add(map.get("id").toString());
                        }
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object columnObj : fieldJo.keySet()) {
                            String column = columnObj.toString();
                            if(column.equals("billid")){
                                updateStr.append(column).append("=?,");
                                params.add(formidMap.get(fieldJo.get(column)));
                                continue;
                            }
                            // Detail fields get the rebuilt table name; main fields get
                            // detailtable set to a literal SQL null without a bound parameter.
                            if(column.equals("detailtable")){
                                String tablename = fieldJo.getString("detailtable");
                                if(EDCUtil.isNotEmpty(tablename)){
                                    updateStr.append(column).append("=?,");
                                    params.add(newtablename);
                                }else{
                                    updateStr.append(column).append("=null,");
                                }
                                continue;
                            }
                            if(column.equals("uuid")) continue;
                            // A non-empty multiname becomes a label id; otherwise the exported
                            // fieldlabel value is kept.
                            if(column.equals("fieldlabel")){
                                if(EDCUtil.isNotEmpty(fieldJo.getString("multiname"))){
                                    params.add(labelUtil.getLabelIdNew(fieldJo.getString("multiname")));
                                }else{
                                    params.add(emptyToNull(fieldJo.getString(column)));
                                }
                                updateStr.append(column).append("=?,");
                                continue;
                            }
                            // getDbType normalizes the column type for the target database with
                            // isCreateTable false, so types it does not recognise pass through
                            // unchanged.
                            if (column.equalsIgnoreCase("fielddbtype")) {
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(getDbType(fieldJo.getString(column), fieldJo.getString("type"), false)));
                                continue;
                            }
                            // pubchoiceid becomes the new list id, or null when that list was not
                            // imported.
                            if (column.equalsIgnoreCase("pubchoiceid")) {
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(oldPubCommonChoiseMap.get(fieldJo.getString(column))));
                                continue;
                            }
                            if (map.containsKey(column) && !column.equals("id")) {
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(fieldJo.getString(column)));
                            }else if(!column.equals("id") && !column.equals("namelabel") && !column.equals("multiname") && !hasInsert) {
                                hasInsert = true;
                                insertImpExpDetailLog("workflow_billfield", SystemEnv.getHtmlLabelName(514274,user.getLanguage())+"["+column+"]"+SystemEnv.getHtmlLabelName(514278,user.getLanguage()), "0", appid);
                            }
                        }
                        updateStr.deleteCharAt(updateStr.length() - 1);
                        params.add(map.get("id"));
                        DBUtil.update("update workflow_billfield set " + updateStr.toString() + " where id = ? ", params.toArray());
                        insertImpExpDetailLog("workflow_billfield", "workflow_billfield" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                    }
                }
            }
            // Second pass: each linked field is read back and its pubchilchoiceid and childfieldid
            // mapped to new field ids; unmapped values become "0" and "-1".
            if(publicChoiseList.size() > 0){
                for (int i = 0; i < publicChoiseList.size(); i++) {
                    Map<String, String> res = DBUtil.queryForObject("select id, pubchilchoiceid , childfieldid from workflow_billfield where id = ?", Map.class, publicChoiseList.get(i));
                    if(res != null){
                        // The values read back are still the exported ids, since the first pass
                        // copied them unchanged.
                        String pubchilchoiceid = fieldidMap.get(res.get("pubchilchoiceid"));
                        String childfieldid = fieldidMap.get(res.get("childfieldid"));
                        if(EDCUtil.isEmpty(pubchilchoiceid)) pubchilchoiceid = "0";
                        if(EDCUtil.isEmpty(childfieldid)) childfieldid = "-1";
                        DBUtil.update("update workflow_billfield set pubchilchoiceid = ? , childfieldid = ? where id = ?", pubchilchoiceid, childfieldid, publicChoiseList.get(i));
                    }
                }
            }

            // Pages of the application; pageidMap records old to new ids for node links, sheets,
            // formulas and page data.
            JSONArray edc_page = getJsonArray(appJo, "edc_page");
            if(edc_page != null && edc_page.size() > 0){
                boolean hasInsert = false;
                for (int i = 0; i < edc_page.size(); i++) {
                    JSONObject edc_pageJo = edc_page.getJSONObject(i);
                    if (edc_pageJo != null) {
                        String pageuuid = edc_pageJo.getString("uuid");
                        if(EDCUtil.isNotEmpty(pageuuid)) {
                            Map<String, String> appMap = DBUtil.queryForObject("select * from edc_page where uuid = ?", Map.class, pageuuid);
                            if(isInsert || appMap == null) {
                                pageuuid = UUID.randomKey();
                                DBUtil.update("insert into edc_page (uuid) values (?)", pageuuid);
                                appMap = DBUtil.queryForObject("select * from edc_page where uuid = ?", Map.class, pageuuid);
                                // Both branches record the mapping; the reused row's id is
                                // recorded just like a new one.
                                pageidMap.put(edc_pageJo.getString("id"), appMap.get("id"));
                            }else{
                                pageidMap.put(edc_pageJo.getString("id"), appMap.get("id"));
                            }

                            StringBuilder updateStr = new StringBuilder();
                            List<Object> params = new ArrayList<>();
                            for (Object key : edc_pageJo.keySet()) {
                                String keyStr = key.toString();
                                // templateid is always set to null on import, whatever the export
                                // holds.
                                if(keyStr.equalsIgnoreCase("templateid")) {
                                    updateStr.append(" templateid= null ").append(",");
                                    continue;
                                }
                                if(keyStr.equals("uuid")) continue;
                                // appid becomes the new application id.
                                if(keyStr.equalsIgnoreCase("appid")) {
                                    updateStr.append(" appid=?,");
                                    params.add(appid);
                                    continue;
                                }
                                // The layout JSON has field ids replaced through replaceFieldId
                                // using the new field ids, so form cells point at the imported
                                // fields.
                                if(keyStr.equalsIgnoreCase("json")) {
                                    String json = replaceFieldId(edc_pageJo.getString(keyStr), fieldidMap);
                                    updateStr.append(" json=?,");
                                    params.add(json);
                                    continue;
                                }
                                // Any other key that is a column is copied; the first non-column
                                // key logs one warning for all pages.
                                if (appMap.containsKey(keyStr) && !keyStr.equals("id")) {
                                    updateStr.append(keyStr).append("=?,");
                                    params.add(emptyToNull(edc_pageJo.getString(keyStr)));
                                }else if(!keyStr.equals("id") && !hasInsert){
                                    hasInsert = true;
                                    insertImpExpDetailLog("edc_page", "字段["+keyStr+"]未能在表edc_page中找到", "1", appid);
                                }
                            }
                            updateStr.deleteCharAt(updateStr.length() - 1);
                            params.add(appMap.get("id"));
                            DBUtil.update("update edc_page set " + updateStr.toString() + " where id = ? ", params.toArray());
                            insertImpExpDetailLog("edc_page", "edc_page表数据更新成功！", "0", appid);
                        }
                    }
                }
            }

            // Tasks take the new path, version and application ids; taskidMap records old to new
            // ids for nodes, steps, logs, operators and data rows.
            JSONArray edc_taskJa = getJsonArray(appJo, "edc_task");
            if(edc_taskJa != null && edc_taskJa.size() > 0){
                for (int i = 0; i < edc_taskJa.size(); i++) {
                    JSONObject edc_taskJo = edc_taskJa.getJSONObject(i);
                    if (edc_taskJo != null) {
                        String formuuid =  edc_taskJo.getString("uuid");
                        if (EDCUtil.isNotEmpty(formuuid)) {
                            Map<String, String> formMap = DBUtil.queryForObject("select * from edc_task where uuid = ?", Map.class, formuuid);
                            if(isInsert || formMap == null) {
                                formuuid = UUID.randomKey();
                                DBUtil.update("insert into edc_task (uuid) values (?)", formuuid);
                                formMap = DBUtil.queryForObject("select * from edc_task where uuid = ?", Map.class, formuuid);
                            }
                            taskidMap.put(edc_taskJo.getString("id"), formMap.get("id"));
                            StringBuilder updateStr = new StringBuilder();
                            List<Object> params = new ArrayList<>();
                            for (Object key : edc_taskJo.keySet()) {
                                String keyStr = key.toString();
                                // pathid and versionid are replaced by the ids resolved in the
                                // path sections, or null when those were absent.
                                if(keyStr.equals("pathid")) {
                                    updateStr.append("pathid").append("=?,");
                                    params.add(emptyToNull(pathid));
                                    continue;
                                }
                                if(keyStr.equals("uuid")) continue;
                                if(keyStr.equals("versionid")) {
                                    updateStr.append(keyStr).append("=?,");
                                    params.add(emptyToNull(pathversionid));
                                    continue;
                                }
                                if(keyStr.equals("appid")) {
                                    updateStr.append(keyStr).append("=?,");
                                    params.add(appid);
                                    continue;
                                }
                                if (formMap.containsKey(keyStr) && !keyStr.equals("id")) {
                                    updateStr.append(keyStr).append("=?,");
                                    params.add(emptyToNull(edc_taskJo.getString(keyStr)));
                                }
                            }
                            updateStr.deleteCharAt(updateStr.length() - 1);
                            params.add(formMap.get("id"));
                            DBUtil.update("update edc_task set " + updateStr.toString() + " where id = ? ", params.toArray());
                            insertImpExpDetailLog("edc_task", "edc_task" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                        }
                    }
                }
            }

            // Process nodes: parent ids are collected for a later pass, and nodeuuidMap records
            // the new uuid of every inserted node for the sheetIds rewrite.
            List<String> paridList = new ArrayList<>();
            JSONArray node_vJa = getJsonArray(appJo, "edc_node_v");
            if(node_vJa != null && node_vJa.size() > 0){
                for (int i = 0; i < node_vJa.size(); i++) {
                    JSONObject nodeJo = node_vJa.getJSONObject(i);
                    if(nodeJo != null){
                        String nodeuuid = nodeJo.getString("uuid");
                        // A parent id is collected once and only when non-empty and not "0".
                        if(EDCUtil.isNotEmpty(nodeJo.getString("parentid")) && !"0".equals(nodeJo.getString("parentid")) && !paridList.contains(nodeJo.getString("parentid"))){
                            paridList.add(nodeJo.getString("parentid"));
                        }
                        Map nodeMap = DBUtil.queryForObject("select * from edc_node_v where uuid = ?", Map.class, nodeuuid);
                        if(isInsert || nodeMap == null){
                            nodeuuid = UUID.randomKey();
                            // Filled only on insert; a node reused by uuid adds no entry.
                            nodeuuidMap.put(nodeJo.getString("uuid"), nodeuuid);
                            DBUtil.update("insert into edc_node_v (uuid) values (?)", nodeuuid);
                            nodeMap = DBUtil.queryForObject("select * from edc_node_v where uuid = ?", Map.class, nodeuuid);
                        }
                        // nodeidMap maps old to new node ids; operators, menus and properties use
                        // it.
                        nodeidMap.put(nodeJo.getString("id"), nodeMap.get("id").toString());
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object columnObj : nodeJo.keySet()) {
                            String column = columnObj.toString();
                            if(column.equals("pathid")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(pathid));
                                continue;
                            }
                            if(column.equals("versionid")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(pathversionid));
                                continue;
                            }
                            if(column.equals("uuid")) continue;
                            // An EXCEL link is a JSON array whose third element is a page id; it
                            // is rebuilt with the new page id and an empty second element:
                            // ["EXCEL","x","31"] becomes ["EXCEL","","88"] when page 31 became 88.
                            if(column.equals("hreflink")){
                                String hreflink = nodeJo.getString("hreflink");
                                if(hreflink.contains("EXCEL")){
                                    try {
                                        JSONArray hrefJa = JSONArray.parseArray(hreflink);
                                        String pageid = hrefJa.getString(2);
                                        hreflink = "[\"EXCEL\",\"\",\""+pageidMap.get(pageid)+"\"]";
                                    }catch (Exception e){
                                        // An unparsable link is logged with type "2" and stored as
                                        // null, since the empty string passes through emptyToNull.
                                        insertImpExpDetailLog("edc_node_v", "edc_node_v"+"字段[hreflink]"+"数值["+hreflink+"]异常！" , "2", appid);
                                        hreflink = "";
                                    }
                                }
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(hreflink));
                                continue;
                            }
                            if (nodeMap.containsKey(column) && !column.equals("id")) {
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(nodeJo.getString(column)));
                            }
                        }
                        updateStr.deleteCharAt(updateStr.length() - 1);
                        // The node id goes through emptyToNull like the values, so an empty id
                        // matches no row.
                        params.add(emptyToNull(nodeMap.get("id")));
                        DBUtil.update("update edc_node_v set " + updateStr.toString() + " where id = ? ", params.toArray());
                    }
                }
                // Parents are rewritten only after all nodes exist and only within the new path,
                // so other paths using the same old id are untouched.
                for (String parentid : paridList) {
                    DBUtil.update("update edc_node_v set parentid = ? where parentid =? and pathid = ?", nodeidMap.get(parentid), parentid, pathid);
                }
            }
            // edc_pagedata rows get only a placeholder here; their ids serve edc_tasknode.formdata
            // and edc_pagedatas.pagedataid, and no other column is copied.
            Map<String, String> pagedataMap = new HashMap<>();
            JSONArray pagedataJa = getJsonArray(appJo, "edc_pagedata");
            if(pagedataJa != null && pagedataJa.size() > 0){
                for (int i = 0; i < pagedataJa.size(); i++) {
                    JSONObject pagesheetJo = pagedataJa.getJSONObject(i);
                    if(pagesheetJo != null){
                        String psuuid = pagesheetJo.getString("uuid");
                        Map<String, String> psMap = DBUtil.queryForObject("select * from edc_pagedata where uuid = ?", Map.class, psuuid);
                        // Reused or new, each row's id is recorded against the exported id.
                        if(isInsert || psMap == null){
                            psuuid = UUID.randomKey();
                            DBUtil.update("insert into edc_pagedata (uuid) values (?)", psuuid);
                            psMap = DBUtil.queryForObject("select * from edc_pagedata where uuid = ?", Map.class, psuuid);
                        }
                        pagedataMap.put(pagesheetJo.getString("id"), psMap.get("id"));
                    }
                }
            }
            // Task nodes with a parent are collected and linked after all task nodes exist, since
            // a parent may be exported after its child.
            List<JSONObject> hasParentidnode = new ArrayList<>();
            JSONArray tasknodeJa = getJsonArray(appJo, "edc_tasknode");
            if(tasknodeJa != null && tasknodeJa.size() > 0){
                for (int i = 0; i < tasknodeJa.size(); i++) {
                    JSONObject tasknodeJo = tasknodeJa.getJSONObject(i);
                    if(tasknodeJo != null){
                        String tasknodeuuid = tasknodeJo.getString("uuid");
                        Map<String, String> formMap = DBUtil.queryForObject("select * from edc_tasknode where uuid = ?", Map.class, tasknodeuuid);
                        if(isInsert || formMap == null){
                            tasknodeuuid = UUID.randomKey();
                            tasknodeuuidMap.put(tasknodeJo.getString("uuid"), tasknodeuuid);
                            DBUtil.update("insert into edc_tasknode (uuid) values (?)", tasknodeuuid);
                            formMap = DBUtil.queryForObject("select * from edc_tasknode where uuid = ?", Map.class, tasknodeuuid);
                        }
                        tasknodeidMap.put(tasknodeJo.getString("id"), formMap.get("id"));

                        // Any non-empty parentid is collected, including "0".
                        if(EDCUtil.isNotEmpty(tasknodeJo.getString("parentid"))){
                            hasParentidnode.add(tasknodeJo);
                        }

                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object key : tasknodeJo.keySet()) {
                            String keyStr = key.toString();
                            if(keyStr.equals("pathid")) {
                                updateStr.append(keyStr).append("=?,");
                                params.add(emptyToNull(pathid));
                                continue;
                            }
                            if(keyStr.equals("uuid")) continue;
                            if(keyStr.equals("versionid")) {
                                updateStr.append(keyStr).append("=?,");
                                params.add(emptyToNull(pathversionid));
                                continue;
                            }
                            // versionnodeid goes through the path-version map; an unknown value is
                            // kept as exported.
                            if(keyStr.equalsIgnoreCase("versionnodeid")) {
                                updateStr.append(keyStr).append("=?,");
                                String newversionid = oldPathversionMap.get(tasknodeJo.getString(keyStr));
                                params.add(EDCUtil.isNotEmpty(newversionid)? emptyToNull(newversionid) : emptyToNull(tasknodeJo.getString(keyStr)));
                                continue;
                            }
                            // taskid becomes the new task id, or null when that task was not
                            // imported.
                            if(keyStr.equalsIgnoreCase("taskid")) {
                                updateStr.append(keyStr).append("=?,");
                                params.add(emptyToNull(taskidMap.get(tasknodeJo.getString(keyStr))));
                                continue;
                            }
                            if(keyStr.equals("hreflink")){
                                String hreflink = tasknodeJo.getString("hreflink");
                                // EXCEL links are rebuilt as for nodes, but without a catch, so an
                                // unparsable link throws and ends the import.
                                if(hreflink.contains("EXCEL")){
                                    JSONArray hrefJa = JSONArray.parseArray(hreflink);
                                    String pageid = hrefJa.getString(2);
                                    hreflink = "[\"EXCEL\",\"\",\""+pageidMap.get(pageid)+"\"]";
                                }
                                updateStr.append(keyStr).append("=?,");
                                params.add(emptyToNull(hreflink));
                                continue;
                            }
                            // formdata becomes the new edc_pagedata id.
                            if(keyStr.equals("formdata")) {
                                updateStr.append(keyStr).append("=?,");
                                params.add(emptyToNull(pagedataMap.get(tasknodeJo.getString(keyStr))));
                                continue;
                            }
                            if (formMap.containsKey(keyStr) && !keyStr.equals("id")) {
                                updateStr.append(keyStr).append("=?,");
                                params.add(emptyToNull(tasknodeJo.getString(keyStr)));
                            }
                        }
                        updateStr.deleteCharAt(updateStr.length() - 1);
                        params.add(formMap.get("id"));
                        DBUtil.update("update edc_tasknode set " + updateStr.toString() + " where id = ? ", params.toArray());
                        insertImpExpDetailLog("edc_tasknode", "edc_tasknode" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                    }
                }
            }
            // Sets each collected node's parent to the new parent id; a parent absent from the map
            // sets parentid to null.
            for (JSONObject nodejo : hasParentidnode) {
                DBUtil.update("update edc_tasknode set parentid = ? where id = ? ", tasknodeidMap.get(nodejo.getString("parentid")), tasknodeidMap.get(nodejo.getString("id")));
            }

            // Task steps; stepidMap records old to new ids for task logs and task operators.
            Map<String, String> stepidMap = new HashMap<>();
            JSONArray taskstepJa = getJsonArray(appJo, "edc_taskstep");
            if(taskstepJa != null && taskstepJa.size() > 0){
                for (int i = 0; i < taskstepJa.size(); i++) {
                    JSONObject taskstepJo = taskstepJa.getJSONObject(i);
                    if(taskstepJo != null){
                        String stepuuid = taskstepJo.getString("uuid");
                        Map<String, String> formMap = DBUtil.queryForObject("select * from edc_taskstep where uuid = ?", Map.class, stepuuid);
                        if(isInsert || formMap == null){
                            stepuuid = UUID.randomKey();
                            DBUtil.update("insert into edc_taskstep (uuid) values (?)", stepuuid);
                            formMap = DBUtil.queryForObject("select * from edc_taskstep where uuid = ?", Map.class, stepuuid);
                        }
                        // The mapping is recorded for both reused and new rows.
                        stepidMap.put(taskstepJo.getString("id"), formMap.get("id"));
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object key : taskstepJo.keySet()) {
                            String keyStr = key.toString();
                            // taskid and nodeid are remapped through the task and task-node maps;
                            // unmapped values become null.
                            if(keyStr.equals("taskid")) {
                                updateStr.append(keyStr).append("=?,");
                                params.add(emptyToNull(taskidMap.get(taskstepJo.getString(keyStr))));
                                continue;
                            }
                            if(keyStr.equals("uuid")) continue;
                            if(keyStr.equals("nodeid")) {
                                updateStr.append(keyStr).append("=?,");
                                params.add(emptyToNull(tasknodeidMap.get(taskstepJo.getString(keyStr))));
                                continue;
                            }
                            if (formMap.containsKey(keyStr) && !keyStr.equals("id")) {
                                updateStr.append(keyStr).append("=?,");
                                params.add(emptyToNull(taskstepJo.getString(keyStr)));
                            }
                        }
                        updateStr.deleteCharAt(updateStr.length() - 1);
                        params.add(formMap.get("id"));
                        DBUtil.update("update edc_taskstep set " + updateStr.toString() + " where id = ? ", params.toArray());
                        insertImpExpDetailLog("edc_taskstep", "edc_taskstep" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                    }
                }
            }
            // Task log rows remap task, step, node and target-node ids; no map is recorded for
            // them.
            JSONArray tasklogJa = getJsonArray(appJo, "edc_tasklog");
            if(tasklogJa != null && tasklogJa.size() > 0){
                for (int i = 0; i < tasklogJa.size(); i++) {
                    JSONObject taskstepJo = tasklogJa.getJSONObject(i);
                    if(taskstepJo != null){
                        String stepuuid = taskstepJo.getString("uuid");
                        Map<String, String> formMap = DBUtil.queryForObject("select * from edc_tasklog where uuid = ?", Map.class, stepuuid);
                        if(isInsert || formMap == null){
                            stepuuid = UUID.randomKey();
                            DBUtil.update("insert into edc_tasklog (uuid) values (?)", stepuuid);
                            formMap = DBUtil.queryForObject("select * from edc_tasklog where uuid = ?", Map.class, stepuuid);
                        }
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object key : taskstepJo.keySet()) {
                            String keyStr = key.toString();
                            if(keyStr.equals("taskid")) {
                                updateStr.append(keyStr).append("=?,");
                                params.add(emptyToNull(taskidMap.get(taskstepJo.getString(keyStr))));
                                continue;
                            }
                            if(keyStr.equals("uuid")) continue;
                            // stepid relies on stepidMap, which the previous section filled.
                            if(keyStr.equals("stepid")) {
                                updateStr.append(keyStr).append("=?,");
                                params.add(emptyToNull(stepidMap.get(taskstepJo.getString(keyStr))));
                                continue;
                            }
                            if(keyStr.equals("nodeid")) {
                                updateStr.append(keyStr).append("=?,");
                                params.add(emptyToNull(tasknodeidMap.get(taskstepJo.getString(keyStr))));
                                continue;
                            }
                            // targetnodeid is matched case-insensitively, unlike the other keys
                            // here.
                            if(keyStr.equalsIgnoreCase("targetnodeid")) {
                                updateStr.append(keyStr).append("=?,");
                                params.add(emptyToNull(tasknodeidMap.get(taskstepJo.getString(keyStr))));
                                continue;
                            }
                            if (formMap.containsKey(keyStr) && !keyStr.equals("id")) {
                                updateStr.append(keyStr).append("=?,");
                                params.add(emptyToNull(taskstepJo.getString(keyStr)));
                            }
                        }
                        updateStr.deleteCharAt(updateStr.length() - 1);
                        params.add(formMap.get("id"));
                        DBUtil.update("update edc_tasklog set " + updateStr.toString() + " where id = ? ", params.toArray());
                        insertImpExpDetailLog("edc_tasklog", "edc_tasklog" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                    }
                }
            }

            // Per new form id, such as "-57", old data-row id to new row id; detail rows and
            // edc_pagedatas.dataid use it.
            Map<String, Map<String, String>> mainTableMap = new HashMap<>();
            // key:newformid@table value:data
            Map<String, List<JSONArray>> detailMap = new HashMap<>();
            // Each table is prepared and its data collected; detail data is deferred to the next
            // loop because it needs the main rows' new ids.
            for (String newTablename : formFieldMap.keySet()) {
                boolean ismain = false;
                // Any table name containing "dt" is treated as a detail table and every other name
                // as a main table.
                if(!newTablename.contains("dt")){
                    ismain = true;
                }
                //需要时建表
                if(isInsert || !DBUtil.isExistTable(newTablename)){
                    if(!ismain) {
                        createDetailTable(newTablename, appid);
                    }else{
                        createdMainTable(newTablename, appid);
                    }
                }
                // Fields of this table, all with the same billid; altertable then adds or changes
                // columns so each one has its mapped type.
                List<JSONObject> list = formFieldMap.get(newTablename);
                //修改表结构
                altertable(newTablename, list);

                // The exported rows are stored in the package under the old table name, found
                // through the old form id of the table's first field.
                String oldTablename = oldMainTableMap.get(list.get(0).getString("billid"));
                if(!ismain) {
                    // Detail tables append the new suffix: old edc_uf_table12 and new
                    // edc_uf_table57_dt1 give edc_uf_table12_dt1.
                    oldTablename += "_" + newTablename.substring(prefixTableName.length()).split("_")[1];
                }
                JSONArray tabledataJa = getJsonArray(appJo, oldTablename);

                if(ismain){
                    // Rebuilds the form id in the negative form that formidMap stores:
                    // edc_uf_table57 gives "-57".
                    String formid = "-" + newTablename.substring(prefixTableName.length());
                    Map<String, String> mainMap = mainTableMap.get(formid);
                    if(mainMap == null){
                        mainMap = new HashMap<>();
                        mainTableMap.put(formid, mainMap);
                    }
                    //表数据导入
                    if(!isInsert && tabledataJa != null && tabledataJa.size() > 0){
                        // Data is copied only when isInsert is false and the table has exported
                        // rows.
                        for (int i = 0; i < tabledataJa.size(); i++) {
                            JSONObject dataJo = tabledataJa.getJSONObject(i);
                            if (dataJo != null) {
                                //主表按uuid覆盖
                                String datauuid = dataJo.getString("uuid");
                                // Main rows are matched by uuid, then by modeuuid, and receive a
                                // generated uuid when both are empty, so a second import
                                // overwrites the same rows.
                                if(EDCUtil.isEmpty(datauuid)) datauuid = dataJo.getString("modeuuid");
                                if(EDCUtil.isEmpty(datauuid)) datauuid = EDCUtil.getUUID();
                                if(ismain) {
                                    // The table name comes from the field definitions and is
                                    // concatenated into the SQL; the uuid stays a bound parameter.
                                    Map<String, String> dataMap = DBUtil.queryForObject("select * from " + newTablename + " where uuid = ?", Map.class, datauuid);
                                    if (dataMap == null) {
                                        DBUtil.update("insert into " + newTablename + " (uuid) values (?)", datauuid);
                                        dataMap = DBUtil.queryForObject("select * from " + newTablename + " where uuid = ?", Map.class, datauuid);
                                    }
                                    // Records the new row id under the exported row id for detail
                                    // rows and page data.
                                    mainMap.put(dataJo.getString("id"), dataMap.get("id"));
                                    StringBuilder updateStr = new StringBuilder();
                                    List<Object> params = new ArrayList<>();
                                    for (Object key : dataJo.keySet()) {
                                        String keyStr = key.toString();
                                        // taskid in data rows becomes the new task id.
                                        if(keyStr.equalsIgnoreCase("taskid")){
                                            updateStr.append(keyStr).append("=?,");
                                            String newtaskid = taskidMap.get(dataJo.getString(keyStr));
                                            params.add(emptyToNull(newtaskid));
                                            continue;
                                        }
                                        // Columns are copied when present; id is never copied, so
                                        // the database id remains.
                                        if (dataMap.containsKey(keyStr) && !keyStr.equals("id")) {
                                            updateStr.append(keyStr).append("=?,");
                                            params.add(emptyToNull(dataJo.getString(keyStr)));
                                        }
                                    }
                                    updateStr.deleteCharAt(updateStr.length() - 1);
                                    params.add(emptyToNull(dataMap.get("id")));
                                    DBUtil.update("update " + newTablename + " set " + updateStr.toString() + " where id = ? ", params.toArray());
                                    insertImpExpDetailLog(newTablename, newTablename +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                                }
                            }
                        }
                    }
                }else{
                    // Detail data is stored per "newformid@table" key as a list of exported
                    // arrays, one per table.
                    String newFormid = formidMap.get(list.get(0).getString("billid"));
                    List<JSONArray> detailList = detailMap.get(newFormid + "@"+newTablename);
                    if(detailList == null){
                        detailList = new ArrayList<>();
                        detailMap.put(newFormid + "@"+newTablename, detailList);
                    }
                    detailList.add(tabledataJa);
                }
            }
            // Splits each key on "@" into the new form id and table name.
            for(String ft:detailMap.keySet()){
                String[] fts = ft.split("@");
                String newformid = fts[0];
                String newTablename = fts[1];
                // Main rows whose details were already deleted in this pass, so each is cleared at
                // most once.
                List<String> mainidList = new ArrayList<>();
                List<JSONArray> detailList = detailMap.get(ft);
                for (JSONArray detailJa : detailList) {
                    // Detail rows are copied only when isInsert is false.
                    if(!isInsert && detailJa != null && detailJa.size() > 0){
                        for (int i = 0; i < detailJa.size(); i++) {
                            JSONObject detailJo = detailJa.getJSONObject(i);
                            if (detailJo != null) {
                                String oldmainid = detailJo.getString("mainid");
                                Map<String, String> map = mainTableMap.get(newformid);
                                if(map != null && EDCUtil.isNotEmpty(oldmainid)) {
                                    // A detail row is copied only when its main row was imported,
                                    // found through mainTableMap.
                                    String newmainid = map.get(oldmainid);
                                    if(!EDCUtil.isEmpty(newmainid)) {
                                        // Rows without sort cause a one-time delete of all detail
                                        // rows for that main row before they are inserted again.
                                        if(EDCUtil.isEmpty(detailJo.getString("sort"))){
                                            //如果没有sort字段，直接数据删除重新写入
                                            if(!mainidList.contains(newmainid)){
                                                // Deletes the existing detail rows of the new main
                                                // row once; mainidList keeps later rows from
                                                // deleting the earlier ones.
                                                DBUtil.update("delete from " + newTablename + " where mainid = ? ", newmainid);
                                                mainidList.add(newmainid);
                                            }
                                        }
                                        // A bound null sort matches nothing, so rows without sort
                                        // are always inserted; rows with sort are inserted only
                                        // when no row with that main id and sort exists, and
                                        // existing ones are left as they are.
                                        Integer count = DBUtil.queryForObject("select count(1) from " + newTablename + " where mainid = ? and sort = ?", Integer.class, newmainid, detailJo.getString("sort"));
                                        if (count == 0) {
                                            // sort −999999 marks the new row so it can be read
                                            // back; the update then replaces sort when the export
                                            // carries a value.
                                            DBUtil.update("insert into " + newTablename + "(mainid, sort) values (?,?)", newmainid, -999999);
                                            Map<String, String> deMap = DBUtil.queryForObject("select * from " + newTablename + " where mainid = ? and sort = -999999", Map.class, newmainid);
                                            StringBuilder updateStr = new StringBuilder();
                                            List<Object> params = new ArrayList<>();
                                            for (Object key : detailJo.keySet()) {
                                                String keyStr = key.toString();
                                                // mainid is left as set by the insert, since the
                                                // exported mainid is the old one.
                                                if (deMap.containsKey(keyStr) && !keyStr.equals("id") && !keyStr.equals("mainid")) {
                                                    updateStr.append(keyStr).append("=?,");
                                                    params.add(emptyToNull(detailJo.getString(keyStr)));
                                                }
                                            }
                                            updateStr.deleteCharAt(updateStr.length() - 1);
                                            params.add(deMap.get("id"));
                                            DBUtil.update("update " + newTablename + " set " + updateStr.toString() + " where id = ? ", params.toArray());
                                            insertImpExpDetailLog(newTablename, newTablename +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }

            //pagedatas表导入
            JSONArray pagedatasJa = getJsonArray(appJo, "edc_pagedatas");
            // Page data rows are imported only when isInsert is false; they are matched by the
            // exported uuid and new rows keep it.
            if(!isInsert && pagedatasJa != null && pagedatasJa.size() > 0){
                for (int i = 0; i < pagedatasJa.size(); i++) {
                    JSONObject pagesheetJo = pagedatasJa.getJSONObject(i);
                    if(pagesheetJo != null){
                        String psuuid = pagesheetJo.getString("uuid");
                        Map psMap = DBUtil.queryForObject("select * from edc_pagedatas where uuid = ?", Map.class, psuuid);
                        // A row absent from this database is created with the exported uuid rather
                        // than a fresh one.
                        if(psMap == null){
                            DBUtil.update("insert into edc_pagedatas (uuid) values (?)", psuuid);
                            psMap = DBUtil.queryForObject("select * from edc_pagedatas where uuid = ?", Map.class, psuuid);
                        }
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object columnObj : pagesheetJo.keySet()) {
                            String column = columnObj.toString();
                            if(column.equals("formid")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(formidMap.get(pagesheetJo.getString(column))));
                                continue;
                            }
                            if(column.equals("pageid")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(pageidMap.get(pagesheetJo.getString(column))));
                                continue;
                            }
                            if(column.equals("pagedataid")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(pagedataMap.get(pagesheetJo.getString(column))));
                                continue;
                            }
                            // dataid is mapped through the new form's row map; any missing link
                            // leaves null.
                            if(column.equals("dataid")){
                                Object dataid = null;
                                String formid = pagesheetJo.getString("formid");
                                if(EDCUtil.isNotEmpty(formid)){
                                    String newFormid = formidMap.get(formid);
                                    if(EDCUtil.isNotEmpty(newFormid)){
                                        Map kv = mainTableMap.get(newFormid);
                                        if(kv != null){
                                            dataid = kv.get(pagesheetJo.get(column));
                                        }
                                    }
                                }
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(dataid));
                                continue;
                            }
                            if (psMap.containsKey(column) && !column.equals("id")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(pagesheetJo.getString(column)));
                            }
                        }
                        updateStr.deleteCharAt(updateStr.length() - 1);
                        params.add(psMap.get("id"));
                        DBUtil.update("update edc_pagedatas set " + updateStr.toString() + " where id = ? ", params.toArray());
                        insertImpExpDetailLog("edc_pagedatas", "edc_pagedatas" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                    }
                }
            }

            // Deletes every sheet of this application's pages before sheets are imported, so
            // repeated imports do not pile up sheets.
            deletePageSheets(appid);
            JSONArray pagesheetJa = getJsonArray(appJo, "edc_pagesheet");
            if(pagesheetJa != null && pagesheetJa.size() > 0){
                for (int i = 0; i < pagesheetJa.size(); i++) {
                    JSONObject pagesheetJo = pagesheetJa.getJSONObject(i);
                    if(pagesheetJo != null){
                        String psuuid = pagesheetJo.getString("uuid");
                        Map psMap = DBUtil.queryForObject("select * from edc_pagesheet where uuid = ?", Map.class, psuuid);
                        // Sheets follow the uuid pattern; a new row logs its own creation message.
                        if(isInsert || psMap == null){
                            psuuid = UUID.randomKey();
                            DBUtil.update("insert into edc_pagesheet (uuid) values (?)", psuuid);
                            insertImpExpDetailLog("edc_pagesheet", "edc_pagesheet" +  SystemEnv.getHtmlLabelName(514270 , user.getLanguage()), "0", appid);
                            psMap = DBUtil.queryForObject("select * from edc_pagesheet where uuid = ?", Map.class, psuuid);
                        }
                        // Old sheet id to new sheet id, used to rewrite the sheetIds lists of
                        // nodes and task nodes.
                        sheetidMap.put(pagesheetJo.getString("id"), psMap.get("id").toString());
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object columnObj : pagesheetJo.keySet()) {
                            String column = columnObj.toString();
                            // formid and pageid become the new ids, or null when not imported.
                            if(column.equals("formid")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(formidMap.get(pagesheetJo.get(column))));
                                continue;
                            }
                            if(column.equals("uuid")) continue;
                            if(column.equals("pageid")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(pageidMap.get(pagesheetJo.get(column))));
                                continue;
                            }
                            if (psMap.containsKey(column) && !column.equals("id")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(pagesheetJo.getString(column)));
                            }
                        }
                        updateStr.deleteCharAt(updateStr.length() - 1);
                        params.add(psMap.get("id"));
                        DBUtil.update("update edc_pagesheet set " + updateStr.toString() + " where id = ? ", params.toArray());
                        insertImpExpDetailLog("edc_pagesheet", "edc_pagesheet" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                    }
                }
            }

            // Second pass over nodes: each sheetIds list of old sheet ids is rewritten with new
            // ids.
            if(node_vJa != null && node_vJa.size() > 0){
                for (int i = 0; i < node_vJa.size(); i++) {
                    JSONObject nodeJo = node_vJa.getJSONObject(i);
                    if(nodeJo != null){
                        // The row is found by the new uuid recorded at insert time.
                        String nodeuuid = nodeuuidMap.get(nodeJo.getString("uuid"));
                        String sheetIds = (String)DBUtil.queryForObject("select sheetIds from edc_node_v where uuid = ?", String.class, nodeuuid);
                        List sheetIdList = com.api.formmode.page.util.Util.splitString2List(sheetIds, ",");
                        // Collections.replaceAll swaps whole elements, so "3,5" with sheets 3→40
                        // and 5→41 becomes "40,41", and 3 never matches inside 30; ids with no new
                        // sheet stay.
                        sheetidMap.entrySet().forEach(entry ->
                                Collections.replaceAll(sheetIdList, entry.getKey(), entry.getValue())
                        );
                        sheetIds = StringUtils.join(sheetIdList, ",");
                        DBUtil.update("update edc_node_v set sheetIds = ? where uuid =?", sheetIds, nodeuuid);
                    }
                }
            }
            // Task nodes get the same sheetIds rewrite, found by their new uuid.
            if(tasknodeJa != null && tasknodeJa.size() > 0){
                for (int i = 0; i < tasknodeJa.size(); i++) {
                    JSONObject tasknodeJo = tasknodeJa.getJSONObject(i);
                    if(tasknodeJo != null){
                        String tasknodeuuid = tasknodeuuidMap.get(tasknodeJo.getString("uuid"));
                        String sheetIds = (String)DBUtil.queryForObject("select sheetIds from edc_tasknode where uuid = ?", String.class, tasknodeuuid);
                        List sheetIdList = com.api.formmode.page.util.Util.splitString2List(sheetIds, ",");
                        sheetidMap.entrySet().forEach(entry ->
                                Collections.replaceAll(sheetIdList, entry.getKey(), entry.getValue())
                        );
                        sheetIds = StringUtils.join(sheetIdList, ",");
                        DBUtil.update("update edc_tasknode set sheetIds = ? where uuid =?", sheetIds, tasknodeuuid);
                    }
                }
            }

            // Excel column styles take the new application id; formid is remapped as below.
            JSONArray styleJa = getJsonArray(appJo, "edc_excelcolstyle");
            if(styleJa != null && styleJa.size() > 0){
                for (int i = 0; i < styleJa.size(); i++) {
                    JSONObject styleJo = styleJa.getJSONObject(i);
                    if(styleJo != null){
                        String styleuuid = styleJo.getString("uuid");
                        Map styleMap = DBUtil.queryForObject("select * from edc_excelcolstyle where uuid =?", Map.class, styleuuid);
                        if(isInsert || styleMap == null){
                            styleuuid = UUID.randomKey();
                            DBUtil.update("insert into edc_excelcolstyle (uuid) values (?)", styleuuid);
                            styleMap = DBUtil.queryForObject("select * from edc_excelcolstyle where uuid =?", Map.class, styleuuid);
                        }
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object columnObj : styleJo.keySet()) {
                            String column = columnObj.toString();
                            if(column.equals("appid")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(appid));
                                continue;
                            }
                            if(column.equals("uuid")) continue;
                            // A formid of the form id_suffix has only the part before the
                            // underscore remapped: "-12_dt1" with −12→−57 gives "-57_dt1"; a
                            // formid without an underscore is kept as exported.
                            if(column.equals("formid")){
                                String formid = styleJo.getString(column);
                                if(formid.contains("_")){
                                    String[] formids = formid.split("_");
                                    formid = formidMap.get(formids[0]) + "_" + formids[1];
                                }
                                updateStr.append(column).append("=?,");
                                // String.valueOf turns a null from emptyToNull into the text
                                // "null".
                                params.add(String.valueOf(emptyToNull(formid)));
                                continue;
                            }
                            if (styleMap.containsKey(column) && !column.equals("id")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(styleJo.getString(column)));
                            }
                        }
                        updateStr.deleteCharAt(updateStr.length() - 1);
                        params.add(styleMap.get("id"));
                        DBUtil.update("update edc_excelcolstyle set " + updateStr.toString() + " where id = ? ", params.toArray());
                        insertImpExpDetailLog("edc_excelcolstyle", "edc_excelcolstyle" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                    }
                }
            }

            // Node operators take the new node id; no map is kept for them.
            JSONArray dyOperatorJa = getJsonArray(appJo, "edc_nodeoperator");
            if(dyOperatorJa != null && dyOperatorJa.size() > 0){
                for (int i = 0; i < dyOperatorJa.size(); i++) {
                    JSONObject operatorJo = dyOperatorJa.getJSONObject(i);
                    if(operatorJo != null){
                        String operatoruuid = operatorJo.getString("uuid");
                        Map operatorMap = DBUtil.queryForObject("select * from edc_nodeoperator where uuid = ?", Map.class, operatoruuid);
                        if(isInsert || operatorMap == null){
                            operatoruuid = UUID.randomKey();
                            DBUtil.update("insert into edc_nodeoperator (uuid) values (?)", operatoruuid);
                            operatorMap = DBUtil.queryForObject("select * from edc_nodeoperator where uuid = ?", Map.class, operatoruuid);
                        }
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object columnObj : operatorJo.keySet()) {
                            String column = columnObj.toString();
                            if(column.equals("nodeid")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(nodeidMap.get(operatorJo.getString(column))));
                                continue;
                            }
                            if(column.equals("uuid")) continue;
                            if (operatorMap.containsKey(column) && !column.equals("id")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(operatorJo.getString(column)));
                            }
                        }
                        updateStr.deleteCharAt(updateStr.length() - 1);
                        params.add(emptyToNull(operatorMap.get("id")));
                        DBUtil.update("update edc_nodeoperator set " + updateStr.toString() + " where id = ? ", params.toArray());
                        insertImpExpDetailLog("edc_nodeoperator", "edc_nodeoperator" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                    }
                }
            }

            // Old to new ids of versioned node operators; edc_taskoperator.operatorid uses it.
            Map<String, String> operatoridMap = new HashMap<>();
            JSONArray operatorvJa = getJsonArray(appJo, "edc_nodeoperator_v");
            if(operatorvJa != null && operatorvJa.size() > 0){
                for (int i = 0; i < operatorvJa.size(); i++) {
                    JSONObject operatorJo = operatorvJa.getJSONObject(i);
                    if(operatorJo != null){
                        String operatoruuid = operatorJo.getString("uuid");
                        Map operatorMap = DBUtil.queryForObject("select * from edc_nodeoperator_v where uuid = ?", Map.class, operatoruuid);
                        if(isInsert || operatorMap == null){
                            operatoruuid = UUID.randomKey();
                            DBUtil.update("insert into edc_nodeoperator_v (uuid) values (?)", operatoruuid);
                            operatorMap = DBUtil.queryForObject("select * from edc_nodeoperator_v where uuid = ?", Map.class, operatoruuid);
                        }
                        // Recorded for every row, reused or new.
                        operatoridMap.put(operatorJo.getString("id"), operatorMap.get("id").toString());
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object columnObj : operatorJo.keySet()) {
                            String column = columnObj.toString();
                            if(column.equals("nodeid")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(nodeidMap.get(operatorJo.getString(column))));
                                continue;
                            }
                            if(column.equals("uuid")) continue;
                            if (operatorMap.containsKey(column) && !column.equals("id")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(operatorJo.getString(column)));
                            }
                        }
                        updateStr.deleteCharAt(updateStr.length() - 1);
                        params.add(emptyToNull(operatorMap.get("id")));
                        DBUtil.update("update edc_nodeoperator_v set " + updateStr.toString() + " where id = ? ", params.toArray());
                        insertImpExpDetailLog("edc_nodeoperator_v", "edc_nodeoperator_v" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                    }
                }
            }

            // Task operators remap step, node, task and operator ids through the maps filled
            // above.
            JSONArray operatorJa = getJsonArray(appJo, "edc_taskoperator");
            if(operatorJa != null && operatorJa.size() > 0){
                for (int i = 0; i < operatorJa.size(); i++) {
                    JSONObject operatorJo = operatorJa.getJSONObject(i);
                    if(operatorJo != null){
                        String operauuid = operatorJo.getString("uuid");
                        Map<String, String> operaMap = DBUtil.queryForObject("select * from edc_taskoperator where uuid = ?", Map.class, operauuid);
                        if(isInsert || operaMap == null){
                            operauuid = UUID.randomKey();
                            DBUtil.update("insert into edc_taskoperator (uuid) values (?)", operauuid);
                            operaMap = DBUtil.queryForObject("select * from edc_taskoperator where uuid = ?", Map.class, operauuid);
                        }
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object key : operatorJo.keySet()) {
                            String keyStr = key.toString();
                            if(keyStr.equals("stepid")) {
                                updateStr.append(keyStr).append("=?,");
                                params.add(emptyToNull(stepidMap.get(operatorJo.getString(keyStr))));
                                continue;
                            }
                            if(keyStr.equals("nodeid")) {
                                updateStr.append(keyStr).append("=?,");
                                params.add(emptyToNull(tasknodeidMap.get(operatorJo.getString(keyStr))));
                                continue;
                            }
                            if(keyStr.equals("uuid")) continue;
                            if(keyStr.equalsIgnoreCase("taskid")) {
                                updateStr.append(keyStr).append("=?,");
                                params.add(emptyToNull(taskidMap.get(operatorJo.getString(keyStr))));
                                continue;
                            }
                            // operatorid goes through operatoridMap, so it points at the versioned
                            // operators just imported.
                            if(keyStr.equalsIgnoreCase("operatorid")) {
                                updateStr.append(keyStr).append("=?,");
                                params.add(emptyToNull(operatoridMap.get(operatorJo.getString(keyStr))));
                                continue;
                            }
                            if (operaMap.containsKey(keyStr) && !keyStr.equals("id")) {
                                updateStr.append(keyStr).append("=?,");
                                params.add(emptyToNull(operatorJo.getString(keyStr)));
                            }
                        }
                        updateStr.deleteCharAt(updateStr.length() - 1);
                        params.add(emptyToNull(operaMap.get("id")));
                        DBUtil.update("update edc_taskoperator set " + updateStr.toString() + " where id = ? ", params.toArray());
                        insertImpExpDetailLog("edc_taskoperator", "edc_taskoperator" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                    }
                }
            }

            // Operator rules take new task-node and task ids.
            JSONArray operatorruleJa = getJsonArray(appJo, "edc_operatorrule");
            if(operatorruleJa != null && operatorruleJa.size() > 0){
                for (int i = 0; i < operatorruleJa.size(); i++) {
                    JSONObject menuJo = operatorruleJa.getJSONObject(i);
                    if(menuJo != null){
                        String menuuuid = menuJo.getString("uuid");
                        Map menuMap = DBUtil.queryForObject("select * from edc_operatorrule where uuid = ?", Map.class, menuuuid);
                        if(isInsert || menuMap == null){
                            menuuuid = UUID.randomKey();
                            DBUtil.update("insert into edc_operatorrule (uuid) values (?)", menuuuid);
                            menuMap = DBUtil.queryForObject("select * from edc_operatorrule where uuid = ?", Map.class, menuuuid);
                        }
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object columnObj : menuJo.keySet()) {
                            String column = columnObj.toString();
                            if(column.equals("nodeid")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(tasknodeidMap.get(menuJo.getString(column))));
                                continue;
                            }
                            if(column.equals("uuid")) continue;
                            if(column.equalsIgnoreCase("taskid")) {
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(taskidMap.get(menuJo.getString(column))));
                                continue;
                            }
                            if (menuMap.containsKey(column) && !column.equals("id")) {
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(menuJo.getString(column)));
                            }
                        }
                        updateStr.deleteCharAt(updateStr.length() - 1);
                        params.add(emptyToNull(menuMap.get("id")));
                        DBUtil.update("update edc_operatorrule set " + updateStr.toString() + " where id = ? ", params.toArray());
                        insertImpExpDetailLog("edc_operatorrule", "edc_operatorrule" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                    }
                }
            }

            // Node operation menus take the new node id.
            JSONArray menuJa = getJsonArray(appJo, "edc_nodeoperatemenu_v");
            if(menuJa != null && menuJa.size() > 0){
                for (int i = 0; i < menuJa.size(); i++) {
                    JSONObject menuJo = menuJa.getJSONObject(i);
                    if(menuJo != null){
                        // The lookup key is what nodeidMap holds for the exported uuid; when that
                        // finds no row a new row with a fresh uuid is inserted.
                        String nodeuuid = nodeidMap.get(menuJo.getString("uuid"));
                        Map menuMap = DBUtil.queryForObject("select * from edc_nodeoperatemenu_v where uuid = ?", Map.class, nodeuuid);
                        if(isInsert || menuMap == null){
                            nodeuuid = UUID.randomKey();
                            DBUtil.update("insert into edc_nodeoperatemenu_v (uuid) values (?)", nodeuuid);
                            menuMap = DBUtil.queryForObject("select * from edc_nodeoperatemenu_v where uuid = ?", Map.class, nodeuuid);
                        }
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object columnObj : menuJo.keySet()) {
                            String column = columnObj.toString();
                            if(column.equals("nodeid")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(nodeidMap.get(menuJo.getString(column))));
                                continue;
                            }
                            if(column.equals("uuid")) continue;
                            if (menuMap.containsKey(column) && !column.equals("id")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(menuJo.getString(column)));
                            }
                        }
                        updateStr.deleteCharAt(updateStr.length() - 1);
                        params.add(emptyToNull(menuMap.get("id")));
                        DBUtil.update("update edc_nodeoperatemenu_v set " + updateStr.toString() + " where id = ? ", params.toArray());
                        insertImpExpDetailLog("edc_nodeoperatemenu_v", "edc_nodeoperatemenu_v" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                    }
                }
            }

            // Field properties: existing properties of every imported form are deleted first, then
            // each exported one is inserted fresh, with no uuid matching.
            JSONArray propJa = getJsonArray(appJo, "edc_formfieldprop");
            if(propJa != null && propJa.size() > 0){
                // Runs over every new form id, before any property is inserted.
                for(String value : formidMap.values()) {
                    DBUtil.update("delete from edc_formfieldprop where mainid = ? " ,value);
                }
                for (int i = 0; i < propJa.size(); i++) {
                    JSONObject propJo = propJa.getJSONObject(i);
                    if(propJo != null){
                        String propuuid = EDCUtil.getUUID();
                        DBUtil.update("insert into edc_formfieldprop (uuid) values (?)", propuuid);
                        Map propMap = DBUtil.queryForObject("select * from edc_formfieldprop where uuid = ?", Map.class, propuuid);
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object columnObj : propJo.keySet()) {
                            String column = columnObj.toString();
                            if(column.equals("pathid")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(pathid));
                                continue;
                            }
                            if(column.equals("nodeid")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(nodeidMap.get(propJo.getString(column))));
                                continue;
                            }
                            // mainid holds a form id and is remapped through formidMap; fieldid
                            // and nodeid use their own maps.
                            if(column.equals("mainid")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(formidMap.get(propJo.getString(column))));
                                continue;
                            }
                            if(column.equals("uuid")) continue;
                            if(column.equals("fieldid")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(fieldidMap.get(propJo.getString(column))));
                                continue;
                            }
                            if (propMap.containsKey(column) && !column.equals("id")) {
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(propJo.getString(column)));
                            }
                        }
                        updateStr.deleteCharAt(updateStr.length() - 1);
                        params.add(emptyToNull(propMap.get("id")));
                        DBUtil.update("update edc_formfieldprop set " + updateStr.toString() + " where id = ? ", params.toArray());
                        insertImpExpDetailLog("edc_formfieldprop", "edc_formfieldprop" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                    }
                }
            }

            // Fixed-parse rows: each new form id is cleared once, tracked in hasDeleteFormid,
            // before its first row is written.
            JSONArray parseJa = getJsonArray(appJo, "edc_form_fixedparse");
            if(parseJa != null && parseJa.size() > 0){
                List<String> hasDeleteFormid = new ArrayList<>();
                for(int i = 0; i < parseJa.size() ; i++){
                    JSONObject parseJo = parseJa.getJSONObject(i);
                    if(parseJo != null){
                        // A form that was not imported gives null here, so nothing is deleted for
                        // it.
                        String formid = formidMap.get(parseJo.getString("formid"));
                        if(EDCUtil.isNotEmpty(formid) && !hasDeleteFormid.contains(formid)){
                            hasDeleteFormid.add(formid);
                            DBUtil.update("delete from edc_form_fixedparse where formid = ?", formid);
                        }
                        String parseuuid = parseJo.getString("uuid");
                        Map parseMap = DBUtil.queryForObject("select * from edc_form_fixedparse where uuid = ?", Map.class, parseuuid);
                        if(isInsert || parseMap == null){
                            parseuuid = UUID.randomKey();
                            DBUtil.update("insert into edc_form_fixedparse (uuid) values (?)", parseuuid);
                            parseMap = DBUtil.queryForObject("select * from edc_form_fixedparse where uuid = ?", Map.class, parseuuid);
                        }
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object columnObj : parseJo.keySet()) {
                            String column = columnObj.toString();
                            if(column.equals("formid")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(formidMap.get(parseJo.getString(column))));
                                continue;
                            }
                            if(column.equals("uuid")) continue;
                            if(column.equals("fieldid")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(fieldidMap.get(parseJo.getString(column))));
                                continue;
                            }
                            if (parseMap.containsKey(column) && !column.equals("id")) {
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(parseJo.getString(column)));
                            }
                        }
                        updateStr.deleteCharAt(updateStr.length() - 1);
                        params.add(parseMap.get("id"));
                        DBUtil.update("update edc_form_fixedparse set " + updateStr.toString() + " where id = ? ", params.toArray());
                        insertImpExpDetailLog("edc_form_fixedparse", "edc_form_fixedparse" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                    }
                }
            }

            // Choice items: each new field id is cleared once before its first item is written.
            JSONArray selectitemJa = getJsonArray(appJo, "workflow_selectitem");
            if(selectitemJa != null && selectitemJa.size() > 0){
                List<String> hasDeleteField = new ArrayList<>();
                for(int i = 0; i < selectitemJa.size(); i++){
                    JSONObject selectitemJo = selectitemJa.getJSONObject(i);
                    if(selectitemJo != null){
                        String fid = fieldidMap.get(selectitemJo.getString("fieldid"));
                        if(EDCUtil.isNotEmpty(fid) && !hasDeleteField.contains(fid)){
                            hasDeleteField.add(fid);
                            DBUtil.update("delete from workflow_selectitem where fieldid = ?", fid);
                        }
                        String selectitemuuid = selectitemJo.getString("uuid");
                        Map selectitemMap = DBUtil.queryForObject("select * from workflow_selectitem where uuid = ?", Map.class, selectitemuuid);
                        if(isInsert || selectitemMap == null){
                            selectitemuuid = UUID.randomKey();
                            DBUtil.update("insert into workflow_selectitem (uuid) values (?)", selectitemuuid);
                            selectitemMap = DBUtil.queryForObject("select * from workflow_selectitem where uuid = ?", Map.class, selectitemuuid);
                        }
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object columnObj : selectitemJo.keySet()) {
                            String column = columnObj.toString();
                            if(column.equals("fieldid")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(fieldidMap.get(selectitemJo.getString(column))));
                                continue;
                            }
                            if(column.equals("uuid")) continue;
                            if (selectitemMap.containsKey(column) && !column.equals("id")) {
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(selectitemJo.getString(column)));
                            }
                        }
                        updateStr.deleteCharAt(updateStr.length() - 1);
                        params.add(selectitemMap.get("id"));
                        DBUtil.update("update workflow_selectitem set " + updateStr.toString() + " where id = ? ", params.toArray());
                        insertImpExpDetailLog("workflow_selectitem", "workflow_selectitem" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                    }
                }
            }

            // Selection relations: each new form id is cleared once before its first row.
            JSONArray relateJa = getJsonArray(appJo, "edc_form_selrelate");
            if(relateJa != null && relateJa.size() > 0){
                List<String> hasDeleteFormid = new ArrayList<>();
                for(int i = 0; i < relateJa.size(); i++){
                    JSONObject relateJo = relateJa.getJSONObject(i);
                    if(relateJo != null){
                        String formid = formidMap.get(relateJo.getString("formid"));
                        if(EDCUtil.isNotEmpty(formid) && !hasDeleteFormid.contains(formid)) {
                            hasDeleteFormid.add(formid);
                            DBUtil.update("delete from edc_form_selrelate where formid = ?", formid);
                        }
                        String relateuuid = relateJo.getString("uuid");
                        Map selectitemMap = DBUtil.queryForObject("select * from edc_form_selrelate where uuid = ?", Map.class, relateuuid);
                        if(isInsert || selectitemMap == null){
                            relateuuid = UUID.randomKey();
                            DBUtil.update("insert into edc_form_selrelate (uuid) values (?)", relateuuid);
                            selectitemMap = DBUtil.queryForObject("select * from edc_form_selrelate where uuid = ?", Map.class, relateuuid);
                        }
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object columnObj : relateJo.keySet()) {
                            String column = columnObj.toString();
                            if(column.equalsIgnoreCase("formid")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(formidMap.get(relateJo.getString(column))));
                                continue;
                            }
                            // Parent and child field ids are remapped through fieldidMap.
                            if(column.equalsIgnoreCase("parentfieldid")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(fieldidMap.get(relateJo.getString(column))));
                                continue;
                            }
                            if(column.equalsIgnoreCase("childfieldid")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(fieldidMap.get(relateJo.getString(column))));
                                continue;
                            }
                            if(column.equals("uuid")) continue;
                            // tablename is rebuilt from the new form id, keeping the suffix after
                            // the first underscore: edc_uf_table12_dt2 with −12→−57 becomes
                            // edc_uf_table57_dt2.
                            if(column.equalsIgnoreCase("tablename")){
                                String tablename = relateJo.getString(column);
                                String[] tbs = tablename.substring(prefixTableName.length()).split("_");
                                if(tbs.length > 1){
                                    tablename = prefixTableName + formidMap.get(relateJo.getString("formid")).substring(1) + "_" + tbs[1];
                                }else{
                                    tablename = prefixTableName + formidMap.get(relateJo.getString("formid")).substring(1);
                                }
                                updateStr.append(column).append("=?,");
                                params.add(tablename);
                                continue;
                            }
                            if (selectitemMap.containsKey(column) && !column.equals("id")) {
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(relateJo.getString(column)));
                            }
                        }
                        updateStr.deleteCharAt(updateStr.length() - 1);
                        params.add(selectitemMap.get("id"));
                        DBUtil.update("update edc_form_selrelate set " + updateStr.toString() + " where id = ? ", params.toArray());
                        insertImpExpDetailLog("edc_form_selrelate", "edc_form_selrelate" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                    }
                }
            }

            // Existing combine definitions of each imported form are removed, their detail rows
            // first, since those reference the combine rows.
            for(String value : formidMap.values()) {
                int count = DBUtil.queryForObject("select count(1) from edc_formcombine where formid = ? ", Integer.class, value);
                if(count > 0){
                    DBUtil.update(" delete from edc_formcombinedetail where  mainid in ( select id from edc_formcombine  where formid =? )",value);
                    DBUtil.update(" delete from edc_formcombine where formid = ? ", value);
                }
            }
            JSONArray combineJa = getJsonArray(appJo, "edc_formcombine");
            if(combineJa != null && combineJa.size() > 0){
                for(int i = 0; i < combineJa.size(); i++){
                    JSONObject combineJo = combineJa.getJSONObject(i);
                    if(combineJo != null){
                        String combineuuid = combineJo.getString("uuid");
                        Map combineMap = DBUtil.queryForObject("select * from edc_formcombine where uuid = ?", Map.class, combineuuid);
                        if(isInsert || combineMap == null){
                            combineuuid = UUID.randomKey();
                            // The new combine row is inserted with the new form id directly.
                            DBUtil.update("insert into edc_formcombine (uuid, formid) values (?,?)", combineuuid, formidMap.get(combineJo.getString("formid")));
                            combineMap = DBUtil.queryForObject("select * from edc_formcombine where uuid = ?", Map.class, combineuuid);
                        }
                        // Old to new combine ids; combine details and combine tables use it as
                        // mainid.
                        combineidMap.put(combineJo.getString("id"), combineMap.get("id").toString());
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object columnObj : combineJo.keySet()) {
                            String column = columnObj.toString();
                            if(column.equals("formid")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(formidMap.get(combineJo.getString(column))));
                                continue;
                            }
                            if(column.equals("uuid")) continue;
                            // pathid is the new path id; here values are bound without
                            // emptyToNull, so empty strings stay empty.
                            if(column.equals("pathid")){
                                updateStr.append(column).append("=?,");
                                params.add(pathid);
                                continue;
                            }
                            if (combineMap.containsKey(column) && !column.equals("id")) {
                                updateStr.append(column).append("=?,");
                                params.add(combineJo.getString(column));
                            }
                        }
                        updateStr.deleteCharAt(updateStr.length() - 1);
                        params.add(combineMap.get("id"));
                        DBUtil.update("update edc_formcombine set " + updateStr.toString() + " where id = ? ", params.toArray());
                        insertImpExpDetailLog("edc_formcombine", "edc_formcombine" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                    }
                }
            }

            JSONArray combinedetailJa = getJsonArray(appJo, "edc_formcombinedetail");
            if(combinedetailJa != null && combinedetailJa.size() > 0){
                for(int i = 0; i < combinedetailJa.size(); i++){
                    JSONObject combinedetailJo = combinedetailJa.getJSONObject(i);
                    if(combinedetailJo != null){
                        String combinedetailuuid = combinedetailJo.getString("uuid");
                        Map combinedetailMap = DBUtil.queryForObject("select * from edc_formcombinedetail where uuid = ?", Map.class, combinedetailuuid);
                        if(isInsert || combinedetailMap == null){
                            combinedetailuuid = UUID.randomKey();
                            // Placeholder mainid and fieldid are replaced by the update below when
                            // the export carries those keys.
                            DBUtil.update("insert into edc_formcombinedetail (uuid,mainid,fieldid) values (?,?,?)", combinedetailuuid,-88,-88);
                            combinedetailMap = DBUtil.queryForObject("select * from edc_formcombinedetail where uuid = ?", Map.class, combinedetailuuid);
                        }
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object columnObj : combinedetailJo.keySet()) {
                            String column = columnObj.toString();
                            if(column.equals("fieldid")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(fieldidMap.get(combinedetailJo.getString(column))));
                                continue;
                            }
                            if(column.equals("uuid")) continue;
                            // mainid becomes the new combine id.
                            if(column.equals("mainid")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(combineidMap.get(combinedetailJo.getString(column))));
                                continue;
                            }
                            if (combinedetailMap.containsKey(column) && !column.equals("id")) {
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(combinedetailJo.getString(column)));
                            }
                        }
                        updateStr.deleteCharAt(updateStr.length() - 1);
                        params.add(combinedetailMap.get("id"));
                        DBUtil.update("update edc_formcombinedetail set " + updateStr.toString() + " where id = ? ", params.toArray());
                        insertImpExpDetailLog("edc_formcombinedetail", "edc_formcombinedetail" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                    }
                }
            }

            // Combine tables map detailtable, groupfield and mainid to new ids.
            JSONArray combinetableJa = getJsonArray(appJo, "edc_formcombinetable");
            if(combinetableJa != null && combinetableJa.size() > 0){
                for (int i = 0; i < combinetableJa.size(); i++) {
                    JSONObject combinetableJo = combinetableJa.getJSONObject(i);
                    if (combinetableJo != null) {
                        String combinetableuuid =  combinetableJo.getString("uuid");
                        Map combinetableMap= DBUtil.queryForObject("select * from edc_formcombinetable where uuid = ?", Map.class, combinetableuuid);
                        if(isInsert || combinetableMap == null){
                            combinetableuuid = UUID.randomKey();
                            DBUtil.update("insert into edc_formcombinetable (uuid) values (?)", combinetableuuid);
                            combinetableMap = DBUtil.queryForObject("select * from edc_formcombinetable where uuid = ?", Map.class, combinetableuuid);
                        }
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object columnObj : combinetableJo.keySet()) {
                            String column = columnObj.toString();
                            // The number after the prefix becomes an old form id by adding "-":
                            // edc_uf_table12_dt1 with −12→−57 gives edc_uf_table57_dt1.
                            if (column.equals("detailtable")) {
                                String detailtable = combinetableJo.getString(column).replace(prefixTableName, "");
                                String[] detailtables = detailtable.split("_");
                                String newId = formidMap.get("-" + detailtables[0]);
                                if(EDCUtil.isNotEmpty(newId)){
                                    detailtable = prefixTableName + formidMap.get("-" + detailtables[0]).substring(1) + "_" + detailtables[1];
                                }else{
                                    // With no mapping, a label text is stored instead and a
                                    // warning of type "1" is logged.
                                    detailtable = SystemEnv.getHtmlLabelName(514269,user.getLanguage());
                                    insertImpExpDetailLog("edc_formcombinetable", "edc_formcombinetable字段[detailtable]数据不匹配", "1", appid);
                                }
                                updateStr.append(column).append("=?,");
                                params.add(detailtable);
                                continue;
                            }
                            if(column.equals("uuid")) continue;
                            // groupfield is written only when non-empty, mapped to the new field
                            // id.
                            if(column.equalsIgnoreCase("groupfield")){
                                if(EDCUtil.isNotEmpty(combinetableJo.getString(column))){
                                    updateStr.append(column).append("=?,");
                                    params.add(fieldidMap.get(combinetableJo.getString(column)));
                                }
                                continue;
                            }
                            if (column.equals("mainid")) {
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(combineidMap.get(combinetableJo.getString(column))));
                                continue;
                            }
                            if (combinetableMap.containsKey(column) && !column.equals("id")){
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(combinetableJo.getString(column)));
                            }
                        }
                        updateStr.deleteCharAt(updateStr.length() - 1);
                        params.add(emptyToNull(combinetableMap.get("id")));
                        DBUtil.update("update edc_formcombinetable set " + updateStr.toString() + " where id = ? ", params.toArray());
                        insertImpExpDetailLog("edc_formcombinetable", "edc_formcombinetable" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                    }
                }
            }

            // Form fields are copied column by column without any id remapping.
            JSONArray fieldJa = getJsonArray(appJo, "edc_form_field");
            if(fieldJa != null && fieldJa.size() > 0){
                for(int i = 0; i < fieldJa.size(); i++){
                    JSONObject fieldJo = fieldJa.getJSONObject(i);
                    if(fieldJo != null){
                        String fielduuid = fieldJo.getString("uuid");
                        Map fieldMap = DBUtil.queryForObject("select * from edc_form_field where uuid = ?", Map.class, fielduuid);
                        if(isInsert || fieldMap == null){
                            fielduuid = UUID.randomKey();
                            DBUtil.update("insert into edc_form_field (uuid) values (?)", fielduuid);
                            fieldMap = DBUtil.queryForObject("select * from edc_form_field where uuid = ?", Map.class, fielduuid);
                        }
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object columnObj : fieldJo.keySet()) {
                            String column = columnObj.toString();
                            if(column.equals("uuid")) continue;
                            if (fieldMap.containsKey(column) && !column.equals("id")) {
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(fieldJo.getString(column)));
                            }
                        }
                        updateStr.deleteCharAt(updateStr.length() - 1);
                        params.add(fieldMap.get("id"));
                        DBUtil.update("update edc_form_field set " + updateStr.toString() + " where id = ? ", params.toArray());
                        insertImpExpDetailLog("edc_form_field", "edc_form_field" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                    }
                }
            }

            // Page formulas take the new page id; other values are copied as-is without
            // emptyToNull.
            JSONArray formulaJa = getJsonArray(appJo, "edc_pageformula");
            if(formulaJa != null && formulaJa.size() > 0){
                for(int i = 0; i < formulaJa.size(); i++){
                    JSONObject formulaJo = formulaJa.getJSONObject(i);
                    if(formulaJo != null){
                        String formulauuid = formulaJo.getString("uuid");
                        Map formulaMap = DBUtil.queryForObject("select * from edc_pageformula where uuid = ?", Map.class, formulauuid);
                        if(isInsert || formulaMap == null){
                            formulauuid = UUID.randomKey();
                            DBUtil.update("insert into edc_pageformula (uuid) values (?)", formulauuid);
                            formulaMap = DBUtil.queryForObject("select * from edc_pageformula where uuid = ?", Map.class, formulauuid);
                        }
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object columnObj : formulaJo.keySet()) {
                            String column = columnObj.toString();
                            if(column.equals("pageid")){
                                updateStr.append(column).append("=?,");
                                params.add(pageidMap.get(formulaJo.getString(column)));
                                continue;
                            }
                            if(column.equals("uuid")) continue;
                            if (formulaMap.containsKey(column) && !column.equals("id")) {
                                updateStr.append(column).append("=?,");
                                params.add(formulaJo.getString(column));
                            }
                        }
                        updateStr.deleteCharAt(updateStr.length() - 1);
                        params.add(formulaMap.get("id"));
                        DBUtil.update("update edc_pageformula set " + updateStr.toString() + " where id = ? ", params.toArray());
                        insertImpExpDetailLog("edc_pageformula", "edc_pageformula" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                    }
                }
            }

            // Detail table definitions: billid becomes the new form id and the table name is
            // rewritten.
            JSONArray btJa = getJsonArray(appJo, "workflow_billdetailtable");
            if(btJa != null && btJa.size() > 0){
                boolean hasInsert = false;
                for(int i = 0; i < btJa.size(); i++){
                    JSONObject btJo = btJa.getJSONObject(i);
                    if(btJo != null){
                        String btuuid = btJo.getString("uuid");
                        Map btMap = DBUtil.queryForObject("select * from workflow_billdetailtable where uuid = ?", Map.class, btuuid);
                        if(isInsert || btMap == null){
                            btuuid = UUID.randomKey();
                            DBUtil.update("insert into workflow_billdetailtable (uuid) values (?)", btuuid);
                            btMap = DBUtil.queryForObject("select * from workflow_billdetailtable where uuid = ?", Map.class, btuuid);
                        }
                        String oldformid = btJo.getString("billid");
                        String newformid = formidMap.get(oldformid);
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object columnObj : btJo.keySet()) {
                            String column = columnObj.toString();
                            // Replaces the old form number with the new one: old −12 and new −57
                            // turn edc_uf_table12_dt1 into edc_uf_table57_dt1; String.replace
                            // changes every occurrence of those digits in the name.
                            if(column.equals("tablename")){
                                String tmpold = oldformid.startsWith("-") ? oldformid.substring(1):oldformid;
                                String tmpnew = newformid.startsWith("-") ? newformid.substring(1):newformid;
                                String newtablename = btJo.getString(column).replace(tmpold, tmpnew);
                                updateStr.append(column).append("=?,");
                                params.add(newtablename);
                                continue;
                            }
                            if(column.equals("uuid")) continue;

                            if(column.equals("billid")){
                                updateStr.append(column).append("=?,");
                                params.add(newformid);
                                continue;
                            }
                            if (btMap.containsKey(column) && !column.equals("id")) {
                                updateStr.append(column).append("=?,");
                                params.add(btJo.getString(column));
                            }else if(!column.equals("id") && !hasInsert) {
                                hasInsert = true;
                                insertImpExpDetailLog("workflow_billdetailtable", SystemEnv.getHtmlLabelName(514274,user.getLanguage())+"["+column+"]"+SystemEnv.getHtmlLabelName(514279,user.getLanguage()), "1", appid);
                            }
                        }
                        updateStr.deleteCharAt(updateStr.length() - 1);
                        params.add(btMap.get("id"));
                        DBUtil.update("update workflow_billdetailtable set " + updateStr.toString() + " where id = ? ", params.toArray());
                        insertImpExpDetailLog("workflow_billdetailtable", "workflow_billdetailtable" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                    }
                }
            }

            // Custom tables get the same billid and tablename rewrite as detail table definitions.
            JSONArray efcJa = getJsonArray(appJo, "edc_form_custable");
            if(efcJa != null && efcJa.size() > 0){
                for(int i = 0; i < efcJa.size(); i++){
                    JSONObject btJo = efcJa.getJSONObject(i);
                    if(btJo != null){
                        String btuuid = btJo.getString("uuid");
                        Map btMap = DBUtil.queryForObject("select * from edc_form_custable where uuid = ?", Map.class, btuuid);
                        if(isInsert || btMap == null){
                            btuuid = UUID.randomKey();
                            DBUtil.update("insert into edc_form_custable (uuid) values (?)", btuuid);
                            btMap = DBUtil.queryForObject("select * from edc_form_custable where uuid = ?", Map.class, btuuid);
                        }
                        String oldformid = btJo.getString("billid");
                        String newformid = formidMap.get(oldformid);
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object columnObj : btJo.keySet()) {
                            String column = columnObj.toString();
                            if(column.equals("tablename")){
                                String tmpold = oldformid.startsWith("-") ? oldformid.substring(1):oldformid;
                                String tmpnew = newformid.startsWith("-") ? newformid.substring(1):newformid;
                                String newtablename = btJo.getString(column).replace(tmpold, tmpnew);
                                updateStr.append(column).append("=?,");
                                params.add(newtablename);
                                continue;
                            }
                            if(column.equals("uuid")) continue;

                            if(column.equals("billid")){
                                updateStr.append(column).append("=?,");
                                params.add(newformid);
                                continue;
                            }
                            if (btMap.containsKey(column) && !column.equals("id")) {
                                updateStr.append(column).append("=?,");
                                params.add(btJo.getString(column));
                            }
                        }
                        updateStr.deleteCharAt(updateStr.length() - 1);
                        params.add(btMap.get("id"));
                        DBUtil.update("update edc_form_custable set " + updateStr.toString() + " where id = ? ", params.toArray());
                        insertImpExpDetailLog("edc_form_custable", "edc_form_custable" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                    }
                }
            }

            // The sections below run only when the application's fillintype equals FREE, compared
            // ignoring case.
            if("FREE".equalsIgnoreCase(appJo.getString("fillintype"))){
                // Old to new form page ids; components, shares, settings, rules and extended
                // attributes use it.
                Map<String, String> formpageidMap = new HashMap<>();
                JSONArray form_pageJa = getJsonArray(appJo, "edc_form_page");
                if(form_pageJa != null && form_pageJa.size() > 0){
                    for(int i = 0; i < form_pageJa.size(); i++){
                        JSONObject formulaJo = form_pageJa.getJSONObject(i);
                        if(formulaJo != null){
                            String formulauuid = formulaJo.getString("uuid");
                            Map<String, String> formulaMap = DBUtil.queryForObject("select * from edc_form_page where uuid = ?", Map.class, formulauuid);
                            if(isInsert || formulaMap == null){
                                formulauuid = UUID.randomKey();
                                DBUtil.update("insert into edc_form_page (uuid) values (?)", formulauuid);
                                formulaMap = DBUtil.queryForObject("select * from edc_form_page where uuid = ?", Map.class, formulauuid);
                            }
                            formpageidMap.put(formulaJo.getString("id"), formulaMap.get("id"));
                            StringBuilder updateStr = new StringBuilder();
                            List<Object> params = new ArrayList<>();
                            for (Object columnObj : formulaJo.keySet()) {
                                String column = columnObj.toString();
                                if(column.equals("formid")){
                                    updateStr.append(column).append("=?,");
                                    params.add(formidMap.get(formulaJo.getString(column)));
                                    continue;
                                }
                                if(column.equals("uuid")) continue;
                                // shortkey gets a new random 6-character code instead of the
                                // exported one.
                                if(column.equals("shortkey")) {
                                    updateStr.append(column).append("=?,");
                                    params.add(EDCUtil.genRandomCode(6));
                                    continue;
                                }

                                // appid becomes the new application id.
                                if(column.equals("appid")) {
                                    updateStr.append(column).append("=?,");
                                    params.add(appid);
                                    continue;
                                }
                                if (formulaMap.containsKey(column) && !column.equals("id")) {
                                    updateStr.append(column).append("=?,");
                                    params.add(formulaJo.getString(column));
                                }
                            }
                            updateStr.deleteCharAt(updateStr.length() - 1);
                            params.add(formulaMap.get("id"));
                            DBUtil.update("update edc_form_page set " + updateStr.toString() + " where id = ? ", params.toArray());
                            insertImpExpDetailLog("edc_form_page", "edc_form_page" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                        }
                    }
                }

                // Layout-style components embed other component uuids in config, and components
                // with a pid name a parent uuid; both are collected on insert and rewritten once
                // all components have new uuids.
                Map<String, String> needSwitchMap = new HashMap<>();
                Map<String, String> needSwitchPid = new HashMap<>();
                JSONArray edc_form_componentJa = getJsonArray(appJo, "edc_form_component");
                if(edc_form_componentJa != null && edc_form_componentJa.size() > 0){
                    for(int i = 0; i < edc_form_componentJa.size(); i++){
                        JSONObject formulaJo = edc_form_componentJa.getJSONObject(i);
                        if(formulaJo != null){
                            String formulauuid = formulaJo.getString("uuid");
                            Map<String, String> formulaMap = DBUtil.queryForObject("select * from edc_form_component where uuid = ?", Map.class, formulauuid);
                            if(isInsert || formulaMap == null){
                                formulauuid = UUID.randomKey();
                                // Recorded only on insert, keyed by the exported uuid.
                                componentUuidMap.put(formulaJo.getString("uuid"), formulauuid);
                                DBUtil.update("insert into edc_form_component (uuid) values (?)", formulauuid);
                                formulaMap = DBUtil.queryForObject("select * from edc_form_component where uuid = ?", Map.class, formulauuid);
                                // Types whose upper-cased name starts with TABLELAYOUT, ADDRESS,
                                // COLUMNPANE or DATATABLE have their config kept for rewriting.
                                if(com.api.formmode.page.util.Util.null2String(formulaJo.get("type")).toUpperCase().startsWith("TABLELAYOUT")
                                        || com.api.formmode.page.util.Util.null2String(formulaJo.get("type")).toUpperCase().startsWith("ADDRESS")
                                        || com.api.formmode.page.util.Util.null2String(formulaJo.get("type")).toUpperCase().startsWith("COLUMNPANE")
                                        || com.api.formmode.page.util.Util.null2String(formulaJo.get("type")).toUpperCase().startsWith("DATATABLE")){
                                    needSwitchMap.put(formulauuid, com.api.formmode.page.util.Util.null2String(formulaJo.getString("config")));
                                }
                                if(EDCUtil.isNotEmpty(formulaJo.getString("pid"))){
                                    needSwitchPid.put(formulauuid, formulaJo.getString("pid"));
                                }
                            }

                            StringBuilder updateStr = new StringBuilder();
                            List<Object> params = new ArrayList<>();
                            for (Object columnObj : formulaJo.keySet()) {
                                String column = columnObj.toString();
                                if(column.equals("pageid")){
                                    updateStr.append(column).append("=?,");
                                    params.add(formpageidMap.get(formulaJo.getString(column)));
                                    continue;
                                }
                                if(column.equals("uuid")) continue;
                                if(column.equals("fieldid")){
                                    updateStr.append(column).append("=?,");
                                    // fieldid −1 is kept literally; other values map to new field
                                    // ids or null.
                                    if("-1".equals(formulaJo.getString(column))){
                                        params.add("-1");
                                    }else{
                                        params.add(fieldidMap.get(formulaJo.getString(column)));
                                    }

                                    continue;
                                }
                                if (formulaMap.containsKey(column) && !column.equals("id")) {
                                    updateStr.append(column).append("=?,");
                                    params.add(formulaJo.getString(column));
                                }
                            }
                            updateStr.deleteCharAt(updateStr.length() - 1);
                            params.add(formulaMap.get("id"));
                            DBUtil.update("update edc_form_component set " + updateStr.toString() + " where id = ? ", params.toArray());
                            insertImpExpDetailLog("edc_form_component", "edc_form_component" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                        }
                    }
                }
                // For each old uuid, replaces its text everywhere in collected configs and swaps a
                // pid equal to it; a config naming uuid A, where A became B, is saved with B.
                for(String key:componentUuidMap.keySet()) {
                    for(String needUuid : needSwitchMap.keySet()){
                        if(needSwitchMap.get(needUuid).contains(key)){
                            needSwitchMap.put(needUuid, needSwitchMap.get(needUuid).replace(key, componentUuidMap.get(key)));
                        }
                    }
                    for(String needUuid : needSwitchPid.keySet()){
                        if(needSwitchPid.get(needUuid).equals(key)){
                            needSwitchPid.put(needUuid, needSwitchPid.get(needUuid).replace(key, componentUuidMap.get(key)));
                        }
                    }
                }
                // Writes the rewritten configs and pids back by new uuid.
                for(String needUuid : needSwitchMap.keySet()){
                    DBUtil.update("update edc_form_component set config = ? where uuid = ? ", needSwitchMap.get(needUuid), needUuid);
                }
                for(String needUuid : needSwitchPid.keySet()){
                    DBUtil.update("update edc_form_component set pid = ? where uuid = ? ", needSwitchPid.get(needUuid), needUuid);
                }

                // Share settings take the new form page id.
                JSONArray edc_form_wxshareJa = getJsonArray(appJo, "edc_form_wxshare");
                if(edc_form_wxshareJa != null && edc_form_wxshareJa.size() > 0){
                    for(int i = 0; i < edc_form_wxshareJa.size(); i++){
                        JSONObject formulaJo = edc_form_wxshareJa.getJSONObject(i);
                        if(formulaJo != null){
                            String formulauuid = formulaJo.getString("uuid");
                            Map<String, String> formulaMap = DBUtil.queryForObject("select * from edc_form_wxshare where uuid = ?", Map.class, formulauuid);
                            if(isInsert || formulaMap == null){
                                formulauuid = UUID.randomKey();
                                DBUtil.update("insert into edc_form_wxshare (uuid) values (?)", formulauuid);
                                formulaMap = DBUtil.queryForObject("select * from edc_form_wxshare where uuid = ?", Map.class, formulauuid);
                            }
                            StringBuilder updateStr = new StringBuilder();
                            List<Object> params = new ArrayList<>();
                            for (Object columnObj : formulaJo.keySet()) {
                                String column = columnObj.toString();
                                if(column.equals("pageid")){
                                    updateStr.append(column).append("=?,");
                                    params.add(formpageidMap.get(formulaJo.getString(column)));
                                    continue;
                                }
                                if(column.equals("uuid")) continue;
                                if (formulaMap.containsKey(column) && !column.equals("id")) {
                                    updateStr.append(column).append("=?,");
                                    params.add(formulaJo.getString(column));
                                }
                            }
                            updateStr.deleteCharAt(updateStr.length() - 1);
                            params.add(formulaMap.get("id"));
                            DBUtil.update("update edc_form_wxshare set " + updateStr.toString() + " where id = ? ", params.toArray());
                            insertImpExpDetailLog("edc_form_wxshare", "edc_form_wxshare" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                        }
                    }
                }

                // Page settings take the new form page id.
                JSONArray edc_form_page_settingJa = getJsonArray(appJo, "edc_form_page_setting");
                if(edc_form_page_settingJa != null && edc_form_page_settingJa.size() > 0){
                    for(int i = 0; i < edc_form_page_settingJa.size(); i++){
                        JSONObject formulaJo = edc_form_page_settingJa.getJSONObject(i);
                        if(formulaJo != null){
                            String formulauuid = formulaJo.getString("uuid");
                            Map<String, String> formulaMap = DBUtil.queryForObject("select * from edc_form_page_setting where uuid = ?", Map.class, formulauuid);
                            if(isInsert || formulaMap == null){
                                formulauuid = UUID.randomKey();
                                DBUtil.update("insert into edc_form_page_setting (uuid) values (?)", formulauuid);
                                formulaMap = DBUtil.queryForObject("select * from edc_form_page_setting where uuid = ?", Map.class, formulauuid);
                            }
                            StringBuilder updateStr = new StringBuilder();
                            List<Object> params = new ArrayList<>();
                            for (Object columnObj : formulaJo.keySet()) {
                                String column = columnObj.toString();
                                if(column.equals("pageid")){
                                    updateStr.append(column).append("=?,");
                                    params.add(formpageidMap.get(formulaJo.getString(column)));
                                    continue;
                                }
                                if(column.equals("uuid")) continue;
                                if (formulaMap.containsKey(column) && !column.equals("id")) {
                                    updateStr.append(column).append("=?,");
                                    params.add(formulaJo.getString(column));
                                }
                            }
                            updateStr.deleteCharAt(updateStr.length() - 1);
                            params.add(formulaMap.get("id"));
                            DBUtil.update("update edc_form_page_setting set " + updateStr.toString() + " where id = ? ", params.toArray());
                            insertImpExpDetailLog("edc_form_page_setting", "edc_form_page_setting" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                        }
                    }
                }

                // Page rules take the new form page id and have component uuids in target
                // rewritten.
                JSONArray edc_form_page_rulesJa = getJsonArray(appJo, "edc_form_page_rules");
                if(edc_form_page_rulesJa != null && edc_form_page_rulesJa.size() > 0){
                    for(int i = 0; i < edc_form_page_rulesJa.size(); i++){
                        JSONObject formulaJo = edc_form_page_rulesJa.getJSONObject(i);
                        if(formulaJo != null){
                            String formulauuid = formulaJo.getString("uuid");
                            Map<String, String> formulaMap = DBUtil.queryForObject("select * from edc_form_page_rules where uuid = ?", Map.class, formulauuid);
                            if(isInsert || formulaMap == null){
                                formulauuid = UUID.randomKey();
                                DBUtil.update("insert into edc_form_page_rules (uuid) values (?)", formulauuid);
                                formulaMap = DBUtil.queryForObject("select * from edc_form_page_rules where uuid = ?", Map.class, formulauuid);
                            }
                            StringBuilder updateStr = new StringBuilder();
                            List<Object> params = new ArrayList<>();
                            for (Object columnObj : formulaJo.keySet()) {
                                String column = columnObj.toString();
                                if(column.equals("pageid")){
                                    updateStr.append(column).append("=?,");
                                    params.add(formpageidMap.get(formulaJo.getString(column)));
                                    continue;
                                }
                                if(column.equals("uuid")) continue;
                                if(column.equals("target")) {
                                    updateStr.append(column).append("=?,");
                                    String target =  com.api.formmode.page.util.Util.null2String(formulaJo.getString(column));
                                    // Each old component uuid found in target is replaced by its
                                    // new one, as in the config rewrite.
                                    for(String key : componentUuidMap.keySet()){
                                        if(target.contains(key)){
                                            target = target.replace(key, componentUuidMap.get(key));
                                        }
                                    }
                                    params.add(target);
                                    continue;
                                }
                                if (formulaMap.containsKey(column) && !column.equals("id")) {
                                    updateStr.append(column).append("=?,");
                                    params.add(formulaJo.getString(column));
                                }
                            }
                            updateStr.deleteCharAt(updateStr.length() - 1);
                            params.add(formulaMap.get("id"));
                            DBUtil.update("update edc_form_page_rules set " + updateStr.toString() + " where id = ? ", params.toArray());
                            insertImpExpDetailLog("edc_form_page_rules", "edc_form_page_rules" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                        }
                    }
                }
                // Extended attributes are read from the key edc_form_extendAttr and written to
                // edc_form_page_extendattr.
                JSONArray edc_form_page_extendattrJa = getJsonArray(appJo, "edc_form_extendAttr");
                if(edc_form_page_extendattrJa != null && edc_form_page_extendattrJa.size() > 0){
                    for(int i = 0; i < edc_form_page_extendattrJa.size(); i++){
                        JSONObject formulaJo = edc_form_page_extendattrJa.getJSONObject(i);
                        if(formulaJo != null){
                            String formulauuid = formulaJo.getString("uuid");
                            Map<String, String> formulaMap = DBUtil.queryForObject("select * from edc_form_page_extendattr where uuid = ?", Map.class, formulauuid);
                            if(isInsert || formulaMap == null){
                                // Insertion and any schema change run in one transaction; on
                                // failure it is rolled back and rethrown as ECException, ending
                                // the import.
                                DBUtil.beginTransaction();
                                formulauuid =UUID.randomKey();
                                try {
                                    DBUtil.update("insert into edc_form_page_extendattr (uuid) values (?)", formulauuid);
                                    formulaMap = DBUtil.queryForObject("select * from edc_form_page_extendattr where uuid = ?", Map.class, formulauuid);
                                    // The form of the attribute's page is looked up through the
                                    // new page id to find its data table.
                                    String pageid = formpageidMap.get(formulaJo.getString("pageid"));
                                    Map edcFormPage = DBUtil.queryForObject("select formid from edc_form_page where id = ?", Map.class, pageid);
                                    String formId = com.api.formmode.page.util.Util.null2String(edcFormPage.get("formid"));
                                    if(!"".equals(formId)){
                                        EdcFormComInfo edcFormComInfo = new EdcFormComInfo();
                                        String tableName = edcFormComInfo.getTableName(formId);
                                        // If the form table has no edc_field column, it is added
                                        // as varchar(1000) and registered as a workflow_billfield
                                        // row of the form.
                                        if(!DBUtil.isExistColumn(tableName, "edc_field")){
                                            String alertSql = new StringBuilder()
                                                    .append("alter table ")
                                                    .append(tableName)
                                                    .append(" add ")
                                                    .append("edc_field")
                                                    .append(" varchar(1000) ")
                                                    .toString();
                                            DBUtil.update(alertSql);
                                            // Oracle requires "from dual" in INSERT … SELECT
                                            // without a table; other databases use the bare
                                            // SELECT.
                                            String dbType = new RecordSet().getDBType();
                                            String fromWhere = dbType.equals("oracle") ? " from dual" : "";
                                            DBUtil.update(new StringBuilder()
                                                    .append("insert into workflow_billfield(uuid, fieldlabel, fieldname, fielddbtype, fieldhtmltype, type, viewtype, dsporder, billid) ")
                                                    .append("select '")
                                                    .append(UUID.randomKey())
                                                    .append("',124938,'")
                                                    .append("edc_field")
                                                    .append("','varchar(1000)','1',1,0,1,")
                                                    .append(formId)
                                                    .append(fromWhere)
                                                    .toString());
                                        }
                                    }
                                    DBUtil.commitTransaction();
                                } catch (Exception e) {
                                    DBUtil.rollbackTransaction();
                                    throw new ECException( SystemEnv.getHtmlLabelName(502411,user.getLanguage())+e.getMessage(), e);
                                }
                            }
                            StringBuilder updateStr = new StringBuilder();
                            List<Object> params = new ArrayList<>();
                            for (Object columnObj : formulaJo.keySet()) {
                                String column = columnObj.toString();
                                if(column.equals("pageid")){
                                    updateStr.append(column).append("=?,");
                                    params.add(formpageidMap.get(formulaJo.getString(column)));
                                    continue;
                                }
                                if(column.equals("uuid")) continue;
                                if (formulaMap.containsKey(column) && !column.equals("id")) {
                                    updateStr.append(column).append("=?,");
                                    params.add(formulaJo.getString(column));
                                }
                            }
                            updateStr.deleteCharAt(updateStr.length() - 1);
                            params.add(formulaMap.get("id"));
                            DBUtil.update("update edc_form_page_extendattr set " + updateStr.toString() + " where id = ? ", params.toArray());
                            insertImpExpDetailLog("edc_form_page_extendattr", "edc_form_page_extendattr" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                        }
                    }
                }
            }
        }
        // Final log line for this application, written even when no edc_app section was present.
        insertImpExpDetailLog("", SystemEnv.getHtmlLabelName(514292,user.getLanguage()) + "【" + appname +"】"+SystemEnv.getHtmlLabelName(514301,user.getLanguage()), "0", appid);
    }

    /**
     * The export stores nested objects as JSON text under each key, so they are parsed a second
     * time; empty or absent text gives null.
     */
    private JSONObject getJsonObject(JSONObject appJo, String key) {
        String value = appJo.getString(key);
        if (EDCUtil.isNotEmpty(value)) {
            return JSONObject.parseObject(value);
        }
        return null;
    }

    /**
     * Nested arrays are stored as JSON text and parsed again; empty or absent text gives null,
     * which callers treat as an empty section.
     */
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

    /**
     * Creates a form main table with a preset list of system columns. The id is generated by
     * AUTO_INCREMENT on MySQL, IDENTITY on SQL Server and on Oracle by a sequence and trigger,
     * which the insert-then-reread pattern depends on.
     */
    private void createdMainTable(String newTablename, String appid) {
         // The database type comes from the connection pool here, not from the instance flags.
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
            // The sequence's upper bound depends on the pool's getOrgindbtype value: an explicit
            // maximum or nomaxvalue.
            if("jc".equalsIgnoreCase(ConnectionPool.getInstance().getOrgindbtype())) {
                appendSql = " MAXVALUE 9223372036854775807 ";
            }else{
                appendSql = " nomaxvalue ";
            }
            DBUtil.update("create sequence " + newTablename + "_Id start with 1 increment by 1 " + appendSql + " nocycle nocache");
            // The trigger fills id from the sequence before each insert, since Oracle tables here
            // have no identity column.
            DBUtil.executeSqlWithoutCheck("CREATE OR REPLACE TRIGGER " + newTablename + "_Id_Trigger before insert on " + newTablename + " for each row begin select " + newTablename + "_Id.nextval into :new.id from dual; end;");
        }

        // Logs the creation with the table name.
        insertImpExpDetailLog(newTablename, SystemEnv.getHtmlLabelName(514293,user.getLanguage()) + "["+newTablename+"]" + SystemEnv.getHtmlLabelName(514294,user.getLanguage()), "0", appid);
    }

    /**
     * 创建明细表
     * @param tableName
     * @param appid
     */
    public void createDetailTable(String tableName, String appid) {
        // Creates a detail table with id, mainid and sort only; all other columns are added
        // afterwards by altertable.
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
            // On Oracle a sequence and a before-insert trigger generate ids, as for main tables,
            // with the trigger named after the table plus "Trg".
            DBUtil.update("create sequence " + tableName + "_Id start with 1 increment by 1 " + appendSql + " nocycle nocache");
            DBUtil.executeSqlWithoutCheck("CREATE OR REPLACE TRIGGER " + tableName + "Trg before insert on " + tableName + " for each row begin select " + tableName + "_Id.nextval into :new.id from dual; end;");
        }
        insertImpExpDetailLog(tableName, SystemEnv.getHtmlLabelName(514293,user.getLanguage()) + "["+tableName+"]" + SystemEnv.getHtmlLabelName(514294, user.getLanguage()), "0", appid);
    }

    /**
    * @Description:修改表字段
    */
    public void altertable(String tableName, List<JSONObject> list) {
        // Compares exported fields with the columns listed by DataSetBiz and builds one ADD
        // statement for new columns and one MODIFY for changed ones; SQL Server changes each
        // column on its own.
        DBUtil.getAllColumns(tableName);
        List<EdcDataSourceField> fieldList = new DataSetBiz(DataSourceXML.SYS_LOCAL_POOLNAME).listField2(tableName.toUpperCase(), this.user);
        Map<String, String> columnsMap = new HashMap<String, String>();
        // Column names are lower-cased for lookup; the value is the column's type category as
        // reported.
        for (EdcDataSourceField f : fieldList) {
            columnsMap.put(f.getName().toLowerCase(), f.getType());
        }
        StringBuffer modifySql = new StringBuffer();
        StringBuffer addSql = new StringBuffer();
        addSql.append(" alter table " + tableName + " add ");
        modifySql.append(" alter table " + tableName);
        // Oracle wraps both lists in parentheses, MySQL only the ADD list, and SQL Server uses a
        // bare comma list.
        if (isOracle) {
            addSql.append("(");
            modifySql.append(" modify (");
        } else if(isMysql){
            addSql.append("(");
        }
        list.forEach(json -> {
            // getDbType is called with isCreateTable true, so unrecognised types become
            // varchar(1000) or the large text type.
            String fielddbtype = this.getDbType(json.getString("fielddbtype"), json.getString("type"), true);
            String checkFieldname = json.getString("fieldname");
            // Field name and type must match identifier and type patterns before being put into
            // SQL; a name containing a space, for instance, throws IllegalArgumentException and
            // aborts the import.
            if (checkFieldname == null || !checkFieldname.matches("[A-Za-z_][A-Za-z0-9_]*")
                    || fielddbtype == null || !fielddbtype.matches("\\s*[A-Za-z0-9_]+\\s*(\\([A-Za-z0-9_, ]*\\))?\\s*")) {
                throw new IllegalArgumentException("invalid field definition: " + checkFieldname);
            }
            if (columnsMap.containsKey(json.getString("fieldname").toLowerCase())) {
                // When the category differs from the new type, the column's values are set to null
                // first so the type change does not fail on existing data.
                if (!isSameDbType(columnsMap.get(json.getString("fieldname").toLowerCase()), fielddbtype)) {
                    DBUtil.update("update " + tableName + " set " + json.getString("fieldname") + " = null");
                }
                // SQL Server alters each existing column immediately with its own statement.
                if (isSqlserver) {
                    DBUtil.update("alter table " + tableName + " alter column " + json.getString("fieldname") + " " + fielddbtype);
                } else if(isOracle){
                    // Oracle cannot modify a column into a clob, so data goes through a temporary
                    // clob column with a random suffix: add it, copy, drop the old column, rename.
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
                    // MySQL repeats "modify" for each column in one statement.
                    modifySql.append(" modify ").append(json.getString("fieldname")).append(" ").append(fielddbtype).append(",");
                }
            } else {
                // New columns go into the ADD list on every database.
                addSql.append(json.getString("fieldname")).append(" ").append(fielddbtype).append(",");
            }

        }) ;
        // Closing parentheses are appended before the comma check; lastIndexOf still finds the
        // last field's comma, so "(a int,b int, )" becomes "(a int,b int )".
        if(!isSqlserver) addSql.append(" )");
        if (isOracle) modifySql.append(" )");
        // A list with no entries has no comma and is not executed.
        if (modifySql.lastIndexOf(",") != -1) {
            String modifySqlStr = modifySql.deleteCharAt(modifySql.lastIndexOf(",")).toString();
            DBUtil.update(modifySqlStr);
        }
        if (addSql.lastIndexOf(",") != -1) {
            String addSqlStr = addSql.deleteCharAt(addSql.lastIndexOf(",")).toString();
            DBUtil.update(addSqlStr);
        }
    }

    /**
     * Maps an exported column type to the target database: types containing "int" become int(11),
     * integer or int; clob, longtext and varchar(max) become the large text type; text and
     * varchar(4000) become varchar(4000), or varchar(1000) on MySQL; other varchar and decimal
     * types pass through.
     */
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
            // For table changes, remaining types become varchar(1000) when type is "161" or "256",
            // and the large text type otherwise.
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
        // Reached by unrecognised types when isCreateTable is false, or by recognised ones when no
        // database flag is set; dbtype is returned unchanged.
        return dbtype;
    }

    private void insertImpExpLog(String appid) {
    }

    /**
      @Description: 修改导出日志表
    */
    private void updateImpExpLog(String appid) {
        // The whole id list is rewritten each time, keeping the log row's appid equal to all
        // applications imported so far.
        appids.add(appid);
        DBUtil.update("update edc_impexp_log set appid = ? where id = ?", StringUtils.join(appids, ","), logid);
    }

    /**
    *@Description: 插入导出日志详细表
     * @param: tablename 表名, message 导入信息,logtype 导入类型,appid 应用id
    */
    private void insertImpExpDetailLog(String tablename, String message, String logtype, String appid) {
        // Callers pass logtype "0" for progress, "1" for most missing-column and mismatch warnings
        // and "2" for an unparsable node link.
        DBUtil.update("insert into edc_impexp_logdetail (logid, tablename, logtype, message,appid) values (?,?,?,?,?)", logid, tablename, logtype, message, appid);
    }

    /**
     * 按 fieldMap 把 json 中的字段 id 替换为新的 id
     * @param json
     * @param fieldMap
     * @return
     */
    private String replaceFieldId(String json, Map<String, String> fieldMap) {
        // Empty or null layout text is returned unchanged.
        if (EDCUtil.isEmpty(json)) {
            return json;
        }

        for (String key : fieldMap.keySet()) {
            // Only ids written exactly as ,"id":"old", are replaced: ,"id":"7", becomes
            // ,"id":"93", and the commas keep 7 from matching inside 70.
            json = json.replace(",\"id\":\"" + key + "\",", ",\"id\":\"" + fieldMap.get(key) + "\",");
        }
        return json;
    }

    private void deletePageSheets(String appid) {
        // Collects sheet ids of this application's pages and deletes them with one IN list; with
        // none found no statement runs.
        List<String> sheetIdList = DBUtil.queryForList("select t.id from edc_page p , edc_pagesheet t where p.id = t.pageid and p.appid = ?", String.class, appid);
        if (sheetIdList.size() > 0) {
            DBUtil.update("delete from edc_pagesheet where id in(" + StringUtils.join(sheetIdList, ",") + ")");
        }
    }

    private Object emptyToNull(Object value) {
        // Whatever EDCUtil.isEmpty reports as empty is bound as SQL null.
        if (EDCUtil.isEmpty(value)) {
            return null;
        } else {
            return value;
        }
    }

    private boolean isSameDbType(String type, String dbType) {
        // type is the category label from listField2: number, float, large data, time, or anything
        // else treated as character data.
        if ("数字".equals(type)) {
            if (isOracle) {
                return dbType.contains("int");
            }else{
                return dbType.contains("int")
                        || dbType.contains("Decimal");
            }
        } else if ("浮点".equals(type)) {
            // A float column matches only types containing "Decimal" with a capital D, such as
            // Decimal(10,2).
            return dbType.contains("Decimal");
        } else if ("大数据类型".equals(type)) {
            // A large-data column matches clob, longtext, text or any varchar type, ignoring case
            // for the first three.
            return ("clob".equalsIgnoreCase(dbType) || "longtext".equalsIgnoreCase(dbType) || "text".equalsIgnoreCase(dbType) || dbType.contains("varchar"));
        } else if ("时间".equals(type)) {
            return dbType.contains("date") || dbType.contains("time");
        } else {
            // Character columns match varchar or text, except varchar(max).
            return (dbType.contains("varchar") || "text".equals(dbType)) && !"varchar(max)".equals(dbType);
        }
    }

    // 解压导入包，返回其中各 datas 目录下的数据文件路径
    private List<String> dataFielPath(File zipFile) throws Exception {
        // Unpacks three levels of archives and returns the path of one data file per datas folder
        // found.
        List<String> allDataPath = new ArrayList<String>();
        // A null or absent file yields an empty list, which uploadAppData reports as zero
        // successes.
        if (zipFile == null || !zipFile.exists()) {
            return allDataPath;
        }
        File parentFile = zipFile.getParentFile();
        String unZipPath = parentFile.getAbsolutePath();
        // A file that is not a zip also yields an empty list.
        if (ZipUtils.checkZip(zipFile.getAbsolutePath())) {
            String root = ZipUtil.unzip(zipFile.getAbsolutePath(), unZipPath); // 先解压一次
            new BaseBean().writeLog("dataFilePath 原文件：" +  zipFile.getAbsolutePath());
            new BaseBean().writeLog("dataFilePath 解压文件：" +  root);
            // The uploaded zip is deleted once unpacked.
            zipFile.delete(); // 解压完成后删除源文件
            File file1 = new File(root); // 再解压当前二级文件夹内的所有压缩文件
            File[] file1SubFiles = file1.listFiles();
            // Second level: zip files under the root are expanded into it, and every plain file
            // there is deleted, zip or not.
            for (File f : file1SubFiles) {
                if (f.isFile()) {
                    if (ZipUtils.checkZip(f.getAbsolutePath())) {
                        String root1 = ZipUtil.unzip(f.getAbsolutePath(), root);
                        new BaseBean().writeLog("dataFilePath 解压文件：" +  root1);
                    }
                    FileUtils.forceDelete(f);  // 删除源文件
                } else {
                    // Folders have each zip entry expanded into the upload folder; their entries
                    // are deleted, then the folder, and File.delete returns false without error
                    // when a folder is not empty.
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
            // Each top-level entry under the root is searched for a datas folder; entries without
            // one are skipped.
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

    /**
     * Depth-first search for a directory whose path ends in "datas".
     */
    private String findDataPath( File file ) {
        if( file.exists() && file.isDirectory() ) {
            String fileName = file.getAbsolutePath() ;
            File[] listFiles = file.listFiles();
            if( fileName.endsWith("datas")) {
                // Returns the first entry that File.listFiles reports, whose order it does not
                // guarantee; an empty datas folder throws ArrayIndexOutOfBoundsException.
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

        // An empty string means no datas folder was found under this entry.
        return "";
    }

    /**
     * 把 fileId 对应的文件写到本地的 zip 文件中
     * @param fileId
     * @return 写出的文件，失败时为 null
     * @throws FileNotFoundException
     */
    public File createCloudStoreZipFile(String fileId) throws FileNotFoundException {
        // Reads the stored file by numeric id; no stream means null is returned at once.
        InputStream inputStream = ImageFileManager.getInputStreamById(Utils.getIntValue(fileId, 0)); // 从云存储中获取对应数据

        if (inputStream == null) {
            return null;
        }

        SystemComInfo syscominfo = new SystemComInfo();
        // The target name gets a random 6-character suffix, so separate exports write to different
        // files.
        String floderPath = FileUpload.getCreateDir(syscominfo.getFilesystem()) + "cloudStoreZipFile" + File.separatorChar + "cloudStoreZipFile" + EDCUtil.genRandomCode(6) + ".zip";

        File file = null;
        OutputStream os = null;
        try {
            file = new File(floderPath);
            // Parent folders and the file are created first when absent.
            if (!file.exists()) { // 判断路径是否存在
                File parentFile = file.getParentFile();
                parentFile.mkdirs(); // 创建文件夹
                file.createNewFile(); // 创建文件
            }
            os = new FileOutputStream(floderPath); // 向文件指定路径写数据
            int n = 0;
            byte[] b = new byte[2048];
            // Copies the stream in 2048-byte chunks until read returns −1.
            while ((n = inputStream.read(b)) != -1) {
                os.write(b, 0, n);
            }
            os.flush();
            return file;
        } catch (Exception e) {
            // Any exception while writing is printed and the method returns null after both
            // streams are closed.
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
