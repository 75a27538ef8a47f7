package com.module.datacenter.app.util;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.dao.EcodeModuleDao;
import com.engine.common.service.HrmCommonService;
import com.engine.common.service.impl.HrmCommonServiceImpl;
import com.engine.edc.entity.EdcAppRight;
import com.engine.edc.util.DBUtil;
import com.engine.edc.util.EDCUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import weaver.conn.RecordSet;
import weaver.general.LabelUtil;
import weaver.general.TimeUtil;
import weaver.general.Util;
import weaver.hrm.User;
import weaver.hrm.company.DepartmentComInfo;
import weaver.hrm.company.SubCompanyComInfo;
import weaver.hrm.companyvirtual.DepartmentVirtualComInfo;
import weaver.hrm.companyvirtual.SubCompanyVirtualComInfo;
import weaver.hrm.resource.ResourceComInfo;
import weaver.systeminfo.SystemEnv;

public class UploadAppUtil {
    private String logid = null;

    private List<String> appids = new ArrayList<>();

    private String fieldPath;

    /**
     * The database type is fixed when the object is built.
     */
    private boolean isSqlserver = "sqlserver".equals(new RecordSet().getDBType());
    private boolean isOracle = "oracle".equals(new RecordSet().getDBType());
    private boolean isMysql = "mysql".equals(new RecordSet().getDBType());

    private LabelUtil labelUtil = new LabelUtil();

    private int successCount = 0;

    private String appGroups;

    private String currentDate = TimeUtil.getCurrentDateString();
    private String currentTime = TimeUtil.getCurrentTimeString().substring(11);
    private static final String EDC_EXTEND_FILED = "edc_field";

    private List<String> appid = new ArrayList<>();
    private List<String> appname = new ArrayList<>();

    private User user;

    private boolean isInsert = true;

    private int nowChooseAppNum = 0;

    /**
     * Counts comma-separated entries, so "3,7,9" gives 3, and an empty string still counts as 1.
     * Set this before uploadAppData, which otherwise checks against 0 chosen apps.
     */
    public void setNowChooseAppNum(String strings) {
        String [] split = strings.split(",");
        int length = split.length;
        this.nowChooseAppNum = length;
    }

    public UploadAppUtil(String appGroups, String fieldPath, User user) {
        this.appGroups = appGroups;
        this.fieldPath = fieldPath;
        this.user = user;
    }

    public Map<String,Object> uploadAppData() {
        Map<String,Object> resMap = new HashMap<>();

        // Rights are checked before the archive is read, so nothing is imported once the limit is
        // reached.
        Map<String, String> stringStringMap = checkEdcAppRight(1, user.getUID(), null, true,nowChooseAppNum);
        if(stringStringMap.get("right").equals("0")){
            resMap.put("errormsg", "你所创建的应用已到达上限，无法再创建，请联系管理员!!");
            return resMap;
        }
        if(stringStringMap.get("right").equals("2")){
            resMap.put("errormsg", stringStringMap.get("tip"));
            return resMap;
        }

        String parentPath = null;
        InputStream is = null;
        try {
            File zipFile = new File(fieldPath);
            parentPath = zipFile.getParent();
            List<String> dataFielPath = dataFielPath(zipFile);
            // Only .json entries are read. Each one is read whole into memory and decoded as
            // UTF-8.
            for (String file : dataFielPath) {
                if (file.endsWith(".json")) {
                    is = new BufferedInputStream(new FileInputStream(file));
                    int len = 0;
                    byte[] b = new byte[2048];
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    while ((len = is.read(b)) != -1) {
                        bos.write(b, 0, len);
                    }
                    // is holds only the latest stream. This close covers the normal path, and the
                    // finally block closes whichever file was open when an exception struck.
                    is.close();
                    String appdataStr = new String(bos.toByteArray(), "UTF-8");
                    if (EDCUtil.isNotEmpty(appdataStr)) {
                        handleAppDataStr(appdataStr);
                    }
                }
            }
            // An upload with no importable JSON is reported as failed even though no exception
            // occurred.
            if (successCount == 0) {
                resMap.put("errormsg", SystemEnv.getHtmlLabelName(512293, user.getLanguage()));
            }

        } catch (Exception e) {
            // Any exception, such as invalid JSON, fails the whole upload, even if earlier files
            // were already handled.
            resMap.put("errormsg", SystemEnv.getHtmlLabelName(512293, user.getLanguage()));
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Folder import runs only when no error was recorded. appid and appname are read at the
        // same index, so they must be filled in pairs. An entry is imported if either value is
        // non-blank.
        if(!resMap.containsKey("errormsg")){
            resMap.put("status",true);
            if(appid.size()>0&&appname.size()>0){
                for(int i =0;i<appid.size();i++){
                    String id = appid.get(i);
                    String name = appname.get(i);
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
        Map<String, String> resMap = new HashMap<>();
        resMap.put("right","0");
        //结果
        boolean isRight = false;
        // User 1 gets both create types before any lookup. The rules, the count check and
        // nowChooseAppNum are all skipped.
        if (1 == userId) {
            resMap.put("right","1");
            resMap.put("createtype","EXCEL,FORM");
            return resMap;
        }
        ResourceComInfo resourceComInfo = null;
        try {
            resourceComInfo = new ResourceComInfo();
        } catch (Exception e) {
            e.printStackTrace();
            // If the resource cache can't be built, the default right "0" is returned.
            return resMap;
        }
        //最大创建数量
        int maxCreatedNum = 0;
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
        String sql = "select * from edc_appRightSetting where rightType = ?";
        // Every rule of the given type is checked, and matches accumulate rather than stopping at
        // the first one.
        List<EdcAppRight> edcAppRightList = DBUtil.queryForList(sql, EdcAppRight.class, new Object[]{rightType});
        for (EdcAppRight edcAppRight : edcAppRightList) {
            //遍历权限设置的规则
            //是否关联创建者
            int isRelatedCreator = edcAppRight.getIsRelatedCreator();
            //1 用户 2 分部 3 部门 4 角色 5 所有人 6 岗位
            int shareType = edcAppRight.getShareType();
            //安全等级
            Integer showlevel = edcAppRight.getShowlevel();
            Integer showlevel2 = edcAppRight.getShowlevel2();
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
                switch (shareType) {
                    case 1:
                        //用户
                        if (userId == relatedId) {
                            isRight = true;
                            // Of all matched rules the largest limit wins; limits are never added
                            // up. Create types from matched rules are merged without duplicates.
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
                            // Without sub-levels, either the real or the virtual sub company may
                            // equal the related id. An includeSub other than 0 or 1 matches
                            // nothing.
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
                            if(levelFalg){
                                String subcomid = "";
                                subcomid = SubCompanyComInfo.getAllChildSubcompanyId(com.api.formmode.page.util.Util.null2String(relatedId), subcomid);
                                // Children are appended without a separator, so the child list is
                                // expected to start with a comma. Parent 5 and children ",8,9"
                                // give "5,8,9". With no children, only the parent itself matches.
                                subcomid = EDCUtil.isNotEmpty(subcomid) ?  (relatedId + subcomid) : com.api.formmode.page.util.Util.null2String(relatedId);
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
                                String virtualSubcomid = "";
                                virtualSubcomid = SubCompanyVirtualComInfo.getAllChildSubcompanyId(com.api.formmode.page.util.Util.null2String(relatedId), virtualSubcomid);
                                virtualSubcomid = EDCUtil.isNotEmpty(virtualSubcomid) ?  (relatedId + virtualSubcomid) : com.api.formmode.page.util.Util.null2String(relatedId);
                                List<String> virtualSubIdList = Arrays.asList(virtualSubcomid.split(","));
                                // The virtual sub company is checked against its own tree even
                                // when the real one already matched. A second match changes
                                // nothing.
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
                                // A failure in either tree lookup ends this rule's checks, but a
                                // match already recorded above it stands.
                                try {
                                    String depcomid = "";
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
                            HrmCommonService hrmCommonService = new HrmCommonServiceImpl();
                            List<Object> members = hrmCommonService.getRoleMembers(relatedId, String.valueOf(edcAppRight.getRolelevel()));
                            for (Object m : members) {
                                // A member matches only when it equals the user id as a string.
                                // The break inside leaves just the member loop, not the rule loop.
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
                                    break;
                                }
                            }
                        }
                        break;
                    case 5:
                        //所有人
                        if(levelFalg){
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
                            // Job level 1 matches the post anywhere. Levels 2 and 3 also need the
                            // real or virtual sub company or department to equal the rule's one.
                            // Other values match nothing.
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
                // Creator rules need a creator. uploadAppData passes null, so these rules never
                // grant anything there.
                if(EDCUtil.isNotEmpty(creator)){
                    ResourceComInfo rc = null;
                    try {
                        rc = new ResourceComInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String creatorStr = String.valueOf(creator);
                    // The creator's managers are also read from the virtual HR table, next to the
                    // ones ResourceComInfo gives.
                    String virtualManagerId = (String) DBUtil.queryForObject("select managerid from hrmresourcevirtual where resourceid = ?", String.class, new Object[]{creatorStr});
                    String virtualManagerIds = (String) DBUtil.queryForObject("select managerstr from hrmresourcevirtual where resourceid = ?", String.class, new Object[]{creatorStr});
                    switch (shareType) {
                        case 1:
                            //创建者本人
                            if(userId == creator){
                                isRight = true;
                            }
                            // continue moves on to the next rule, so creator share types 1 to 3
                            // never reach the same-post check below. Creator rules only set
                            // isRight; they never raise maxCreatedNum or add create types.
                            continue;
                        case 2:
                            //直属上级
                            if(userId == Util.getIntValue(rc.getManagerID(creatorStr),0) || userId == Util.getIntValue(virtualManagerId)){
                                isRight = true;
                            }
                            continue;
                        case 3:
                            //所有上级
                            //ids == userID的时候，userID是该creator的上级
                            List<String> managersIdList = Arrays.asList(rc.getManagersIDs(creatorStr).split(","));
                            List<String> virtualManagersIdList = Arrays.asList(virtualManagerIds.split(","));
                            if(managersIdList.contains(String.valueOf(userId))||virtualManagersIdList.contains(String.valueOf(userId))){
                                isRight = true;
                            }
                            continue;
                        case 4:
                            //同分部
                            if(levelFalg){
                                if(subCompany == Util.getIntValue(rc.getSubCompanyID(creatorStr)) || virtualSubCompany == EDCUtil.getVirtualSubCompany(creator)){
                                    isRight = true;
                                }
                                continue;
                            }
                            //安全级别不符时落入下一分支
                        case 5:
                            //同部门
                            if(levelFalg){
                                if(department == Util.getIntValue(rc.getDepartmentID(creatorStr)) || virtualDepartment == EDCUtil.getVirtualDepartment(creator)){
                                    isRight = true;
                                }
                                continue;
                            }
                            // On a level mismatch, share type 5 breaks out here and type 4 arrives
                            // here by falling through. Both then go on to the same-post check
                            // below, as type 6 always does.
                            break;
                        case 6:
                            break;
                        default:
                            continue;
                    }
                    //相同岗位
                    int creatorJob = Util.getIntValue(rc.getJobTitle(creatorStr));
                    int creatorSub = Util.getIntValue(rc.getSubCompanyID(creatorStr));
                    int creatorDep = Util.getIntValue(rc.getDepartmentID(creatorStr));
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
        // Without the count check, right is "1" whenever any rule matched, and createtype is left
        // out of the result.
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
        // createtype is returned even when right stays "0".
        String type = StringUtils.join(createTypes, ",");
        resMap.put("createtype",type);
        return resMap;
    }


    /**
     * 解析应用数据
     * @param appData
     */
    private void handleAppDataStr(String appData) {
        JSONObject jo = JSONObject.parseObject(appData);
        String version = jo.getString("version");
        String fillintype = jo.getString("fillintype");
        // A file without version or fillintype is skipped silently and does not count toward
        // success.
        if(EDCUtil.isEmpty(version) || EDCUtil.isEmpty(fillintype)){
            return ;
        }
        // Only versions starting with "after" are imported. Others are skipped without an error.
        if(version.startsWith("after")){
            uploadAppData(jo);
            successCount++;
        }
	}

}
