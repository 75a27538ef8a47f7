package com.module.datacenter.app.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.engine.core.exception.ECException;
import com.engine.edc.cache.EdcFormComInfo;
import com.engine.edc.util.DBUtil;
import com.engine.edc.util.EDCUtil;
import com.engine.edc.util.UUID;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import weaver.conn.RecordSet;
import weaver.general.LabelUtil;
import weaver.general.TimeUtil;
import weaver.general.Util;
import weaver.hrm.User;
import weaver.systeminfo.SystemEnv;
import weaver.workflow.form.FormManager;

public class UploadAppUtil {

    private String logid = null;
    private boolean isSqlserver = "sqlserver".equals(new RecordSet().getDBType());

    private LabelUtil labelUtil = new LabelUtil();
    private String appGroups;
    private String currentDate = TimeUtil.getCurrentDateString();
    private String currentTime = TimeUtil.getCurrentTimeString().substring(11);
    private List<String> appid = new ArrayList<>();
    private List<String> appname = new ArrayList<>();
    private User user;
    private boolean isInsert = true;

    // Imports one application's definition and data from the exported JSON, remapping old ids to new ones
	private void uploadAppData(JSONObject appJo){
        boolean update = false;
        String appid = null;
        String groupid = "-1";
        String pathversionid = null;
        String pathid = null;
        Map<String, String> pageidMap = new HashMap<>();
        Map<String, String> formidMap = new HashMap<>();
        Map<String, String> nodeidMap = new HashMap<>();
        Map<String, String> fieldidMap = new HashMap<>();
        Map<String, String> combineidMap = new HashMap<>();
        Map<String, String> taskidMap = new HashMap<>();
        Map<String, String> tasknodeidMap = new HashMap<>();
        Map<String, String> oldMainTableMap = new HashMap<>();
        Map<String, String> oldPubCommonChoiseMap = new HashMap<>();
        Map<String, String> oldPubCommonChoiseDetailMap = new HashMap<>();
        Map<String, String> oldPathversionMap = new HashMap<>();
        Map<String, String> sheetidMap = new HashMap<>();
        Map<String, String> nodeuuidMap = new HashMap<>();
        Map<String, String> tasknodeuuidMap = new HashMap<>();
        String prefixTableName = "edc_uf_table";
        Map<String, String> componentUuidMap = new HashMap<>();
        String appname = "";

        JSONObject edc_path = getJsonObject(appJo, "edc_path");
        if(edc_path != null) {
            String uuid = edc_path.getString("uuid");
            if(EDCUtil.isNotEmpty(uuid)) {
                Map<String, String> edcMap = DBUtil.queryForObject("select * from edc_path where uuid = ?", Map.class, uuid);
                //如果数据不存在就插入
                if(isInsert || edcMap == null) {
                    uuid = UUID.randomKey();
                    DBUtil.update("insert into edc_path (uuid) values (?)", uuid);
                    edcMap = DBUtil.queryForObject("select * from edc_path where uuid = ?", Map.class, uuid);
                }
                pathid = edcMap.get("id");
                StringBuilder updateStr = new StringBuilder();
                List<Object> params = new ArrayList<>();
                for (Object key : edc_path.keySet()) {
                    String keyStr = key.toString();
                    if(keyStr.equals("uuid") || !edcMap.containsKey(keyStr) || keyStr.equals("id")) continue;
                    updateStr.append(keyStr).append("=?,");
                    params.add(emptyToNull(edc_path.get(keyStr)));
                }
                updateStr.deleteCharAt(updateStr.length() - 1);
                params.add(pathid);
                DBUtil.update("update edc_path set " + updateStr.toString() + " where id = ?",params.toArray());
                insertImpExpDetailLog("edc_path", "edc_path" +  SystemEnv.getHtmlLabelName(514269, user.getLanguage()), "0", appid);
            }
        }

        JSONObject pathversionJo = getJsonObject(appJo, "edc_pathversions");
        if(pathversionJo != null){
            String pathversionuuid = pathversionJo.getString("uuid");
            Map<String, String> pathversionMap = DBUtil.queryForObject("select * from edc_pathversions where uuid = ?", Map.class, pathversionuuid);
            //如果数据不存在就插入
            if(isInsert || pathversionMap == null) {
                pathversionuuid = UUID.randomKey();
                DBUtil.update("insert into edc_pathversions (uuid) values(?)", pathversionuuid);
                pathversionMap = DBUtil.queryForObject("select * from edc_pathversions where uuid = ? ", Map.class, pathversionuuid);
            }
            pathversionid = pathversionMap.get("id");
            oldPathversionMap.put(pathversionJo.getString("id"), pathversionid);
            StringBuilder updateStr = new StringBuilder();
            List<Object> params = new ArrayList<>();
            for (Object key : pathversionJo.keySet()) {
                String keyStr = key.toString();
                if(keyStr.equalsIgnoreCase("pathid")) {
                    updateStr.append(" pathid=?,");
                    params.add(emptyToNull(pathid));
                    continue;
                }
                if(keyStr.equals("uuid")) continue;
                if(keyStr.equalsIgnoreCase("showorder")) {
                    if(EDCUtil.isNotEmpty(pathversionJo.get(keyStr))){
                        updateStr.append(keyStr).append("=?,");
                        params.add(emptyToNull(pathversionJo.get(keyStr)));
                    }
                    continue;
                }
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

        if(EDCUtil.isEmpty(appGroups)) {
            JSONObject edc_app_group = getJsonObject(appJo, "edc_app_group");
            if (edc_app_group != null) {
                String groupname = edc_app_group.getString("groupname");
                Map<String, String> groupMap = DBUtil.queryForObject("select * from edc_app_group where groupname = ?", Map.class, groupname);
                if (groupMap != null) {
                    groupid = groupMap.get("id");
                } else {
                    String uuid = EDCUtil.getUUID();
                    DBUtil.update("insert into edc_app_group (uuid) values(?)",uuid);
                    groupMap = DBUtil.queryForObject("select * from edc_app_group where uuid = ?", Map.class, uuid);
                    groupid = groupMap.get("id");
                }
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
            Map<String, String> groupMap = DBUtil.queryForObject("select * from edc_app_group where groupname = ?", Map.class, appGroups);
            if(groupMap == null){
                String uuid = EDCUtil.getUUID();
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

        JSONObject jo = getJsonObject(appJo, "edc_app");
        if (jo != null) {
            String uuid = jo.getString("uuid");
            appname = jo.getString("name");
            if (EDCUtil.isNotEmpty(uuid)) {
                Map<String, String> appMap = DBUtil.queryForObject("select * from edc_app where uuid = ?", Map.class, uuid);
                //如果数据不存在就插入
                if(isInsert || appMap == null) {
                    uuid = UUID.randomKey();
                    DBUtil.update("insert into edc_app (uuid) values (?)", uuid);
                    appMap = DBUtil.queryForObject("select * from edc_app where uuid = ?", Map.class, uuid);
                    appid = appMap.get("id");
                    insertImpExpDetailLog("edc_app",  SystemEnv.getHtmlLabelName(514271,user.getLanguage())+"[" + appname +"]"+ SystemEnv.getHtmlLabelName(514272,user.getLanguage())+"，appid->"+appid, "0", appid);
                }else{
                    update = true;
                    appid = appMap.get("id");
                }
                this.appid.add(appid);
                this.appname.add(appname);
                StringBuilder updateStr = new StringBuilder();
                List<Object> params = new ArrayList<>();
                for (Object key : jo.keySet()) {
                    String keyStr = key.toString();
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
                    if (appMap.containsKey(keyStr) && !keyStr.equals("id")){
                        updateStr.append(keyStr).append("=?,");
                        params.add(emptyToNull(jo.getString(keyStr)));
                    }else if(!keyStr.equals("id")){
                        insertImpExpDetailLog("edc_app",  SystemEnv.getHtmlLabelName(514274,user.getLanguage())+"["+keyStr+"]"+ SystemEnv.getHtmlLabelName(514275,user.getLanguage()), "1", appid);
                    }
                }
                updateStr.deleteCharAt(updateStr.length() - 1);
                params.add(appid);
                DBUtil.update("update edc_app set " + updateStr.toString() + " where id = ? ",params.toArray());
                insertImpExpDetailLog("edc_app", "edc_app" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
            }

            if (EDCUtil.isEmpty(logid)) {
                insertImpExpLog(appid);
            } else {
                updateImpExpLog(appid);
            }

            JSONArray edc_formJa = getJsonArray(appJo, "workflow_bill");
            if(edc_formJa != null && edc_formJa.size() > 0){
                boolean hasInsert = false;
                for (int i = 0; i < edc_formJa.size(); i++) {
                    JSONObject edc_formJo = edc_formJa.getJSONObject(i);
                    if (edc_formJo != null) {
                        String formuuid =  edc_formJo.getString("uuid");
                        oldMainTableMap.put(edc_formJo.getString("id"), edc_formJo.getString("tablename"));
                        if (EDCUtil.isNotEmpty(formuuid)) {
                            Map<String, String> formMap = DBUtil.queryForObject("select * from workflow_bill where uuid = ?", Map.class, formuuid);
                            if(isInsert || formMap == null) {
                                int formId = new FormManager().getNewFormId();
                                formuuid = UUID.randomKey();
                                DBUtil.update("insert into workflow_bill (id, uuid) values (?,?)", formId , formuuid);
                                formMap = DBUtil.queryForObject("select * from workflow_bill where uuid = ?", Map.class, formuuid);
                                insertImpExpDetailLog("workflow_bill",  "("+ SystemEnv.getHtmlLabelName(505959,user.getLanguage())+")workflow_bill(id-->"+formMap.get("id")+")"+SystemEnv.getHtmlLabelName(514301,user.getLanguage()), "0", appid);
                            }
                            formidMap.put(edc_formJo.getString("id"), formMap.get("id"));
                            StringBuilder updateStr = new StringBuilder();
                            List<Object> params = new ArrayList<>();
                            for (Object key : edc_formJo.keySet()) {
                                String keyStr = key.toString();
                                if (keyStr.equals("sheetname")) {
                                    updateStr.append("namelabel").append("=?,");
                                    params.add(labelUtil.getLabelIdNew(edc_formJo.getString(keyStr)));
                                    continue;
                                }
                                if(keyStr.equals("uuid")) continue;
                                if (keyStr.equals("tablename")) {
                                    updateStr.append(keyStr).append("=?,");
                                    String tablename = prefixTableName + formMap.get("id").substring(1);
                                    params.add(emptyToNull(tablename));
                                    continue;
                                }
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

            JSONArray edc_formdetailpropsJa = getJsonArray(appJo, "edc_formdetailprops");
            if(edc_formdetailpropsJa != null && edc_formdetailpropsJa.size() > 0){
                for (int i = 0; i < edc_formdetailpropsJa.size(); i++){
                    JSONObject edc_formdetailpropsJo = edc_formdetailpropsJa.getJSONObject(i);
                    if(edc_formdetailpropsJo != null){
                        String formid = edc_formdetailpropsJo.getString("formid");
                        String bindingpath = edc_formdetailpropsJo.getString("bindingpath");
                        if (EDCUtil.isNotEmpty(formidMap.get(formid))){
                            Map propsMap = DBUtil.queryForObject("select * from edc_formdetailprops where formid = ? and bindingpath = ? ", Map.class, formidMap.get(formid), bindingpath);
                            if(isInsert || propsMap == null) {
                                DBUtil.update("insert into edc_formdetailprops (formid, bindingpath) values (?, ?) ", formidMap.get(formid), bindingpath);
                                propsMap = DBUtil.queryForObject("select * from edc_formdetailprops where formid = ? and bindingpath = ? ", Map.class, formidMap.get(formid), bindingpath);
                            }
                            StringBuilder updateStr = new StringBuilder();
                            List<Object> params = new ArrayList<>();
                            for (Object key : edc_formdetailpropsJo.keySet()) {
                                String keyStr = key.toString();
                                if (keyStr.equalsIgnoreCase("rowcount")) {
                                    if (isSqlserver) {
                                        updateStr.append("[rowCount]").append("=?,");
                                    } else {
                                        updateStr.append("rowcount").append("=?,");
                                    }
                                    params.add(emptyToNull(edc_formdetailpropsJo.getString(keyStr)));
                                    continue;
                                }
                                if (propsMap.containsKey(keyStr) && !keyStr.equals("formid")) {
                                    updateStr.append(keyStr).append("=?,");
                                    params.add(emptyToNull(edc_formdetailpropsJo.getString(keyStr)));
                                }
                            }
                            updateStr.deleteCharAt(updateStr.length() - 1);
                            params.add(formidMap.get(formid));
                            params.add(bindingpath);
                            DBUtil.update("update edc_formdetailprops set " + updateStr.toString() + " where formid = ? and bindingpath = ? ", params.toArray());
                            insertImpExpDetailLog("edc_formdetailprops", "edc_formdetailprops" +  SystemEnv.getHtmlLabelName(514269 , user.getLanguage()), "0", appid);
                        }
                    }
                }
            }
            JSONArray mode_selectitempage_ja = getJsonArray(appJo, "mode_selectitempage");
            if(mode_selectitempage_ja != null && mode_selectitempage_ja.size() > 0){
                for (int i = 0; i < mode_selectitempage_ja.size(); i++) {
                    JSONObject itemPageJo = mode_selectitempage_ja.getJSONObject(i);
                    if (itemPageJo != null) {
                        String itemPageUuid =  itemPageJo.getString("uuid");
                        Map map = DBUtil.queryForObject("select * from mode_selectitempage where uuid = ? ", Map.class, itemPageUuid);
                        if(isInsert || map == null){
                            itemPageUuid = UUID.randomKey();
                            DBUtil.update("insert into mode_selectitempage (uuid) values (?)", itemPageUuid);
                            map = DBUtil.queryForObject("select * from mode_selectitempage where uuid = ? ", Map.class, itemPageUuid);
                        }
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
                            DBUtil.update("insert into mode_selectitempagedetail (uuid, mainid) values (?, ?)", itemPageUuid, -1);
                            map = DBUtil.queryForObject("select * from mode_selectitempagedetail where uuid = ? ", Map.class, itemPageUuid);
                        }
                        String pid = itemPageDetailJo.getString("pid");
                        if(EDCUtil.isNotEmpty(pid) && !"0".equals(pid) && !oldPidList.contains(pid)){
                            oldPidList.add(pid);
                        }
                        oldPubCommonChoiseDetailMap.put(itemPageDetailJo.getString("id"), map.get("id").toString());
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object columnObj : itemPageDetailJo.keySet()) {
                            String column = columnObj.toString();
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
            for (String oldPid : oldPidList) {
                DBUtil.update("update mode_selectitempagedetail set pid = ? where pid = ?", oldPubCommonChoiseDetailMap.get(oldPid), oldPid);
            }

            Map<String, List<JSONObject>> formFieldMap = new HashMap<>();
            List<String> publicChoiseList = new ArrayList<>();
            JSONArray workflow_billfield_ja = getJsonArray(appJo, "workflow_billfield");
            if(workflow_billfield_ja != null && workflow_billfield_ja.size() > 0){
                boolean hasInsert = false;
                for (int i = 0; i < workflow_billfield_ja.size(); i++) {
                    JSONObject fieldJo = workflow_billfield_ja.getJSONObject(i);
                    if (fieldJo != null) {
                        String oldformid = fieldJo.getString("billid");
                        String newformid = formidMap.get(oldformid);
                        String newtablename = fieldJo.getString("detailtable");
                        if(EDCUtil.isEmpty(newtablename)) {
                            String tmpnew = newformid.startsWith("-") ? newformid.substring(1):newformid;
                            newtablename = prefixTableName + tmpnew;
                        }else {
                            String tmpnew = newformid.startsWith("-") ? newformid.substring(1):newformid;
                            String end = newtablename.substring(prefixTableName.length()).split("_")[1];
                            newtablename = prefixTableName + tmpnew + "_" + end;
                        }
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
                            DBUtil.update("insert into workflow_billfield (uuid, billid) values (?,?) ", tmpuuid, formidMap.get(fieldJo.get("billid")));
                            map = DBUtil.queryForObject("select * from workflow_billfield where uuid = ? ", Map.class, tmpuuid);
                            insertImpExpDetailLog("workflow_billfield", "("+ SystemEnv.getHtmlLabelName(505959,user.getLanguage())+")workflow_billfield(id-->"+map.get("id")+")"+ SystemEnv.getHtmlLabelName(514301,user.getLanguage()), "0", appid);
                        }
                        fieldidMap.put(fieldJo.getString("id"), map.get("id").toString());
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
                            if(column.equals("fieldlabel")){
                                if(EDCUtil.isNotEmpty(fieldJo.getString("multiname"))){
                                    params.add(labelUtil.getLabelIdNew(fieldJo.getString("multiname")));
                                }else{
                                    params.add(emptyToNull(fieldJo.getString(column)));
                                }
                                updateStr.append(column).append("=?,");
                                continue;
                            }
                            if (column.equalsIgnoreCase("fielddbtype")) {
                                updateStr.append(column).append("=?,");
                                params.add(emptyToNull(getDbType(fieldJo.getString(column), fieldJo.getString("type"), false)));
                                continue;
                            }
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
            if(publicChoiseList.size() > 0){
                for (int i = 0; i < publicChoiseList.size(); i++) {
                    Map<String, String> res = DBUtil.queryForObject("select id, pubchilchoiceid , childfieldid from workflow_billfield where id = ?", Map.class, publicChoiseList.get(i));
                    if(res != null){
                        String pubchilchoiceid = fieldidMap.get(res.get("pubchilchoiceid"));
                        String childfieldid = fieldidMap.get(res.get("childfieldid"));
                        if(EDCUtil.isEmpty(pubchilchoiceid)) pubchilchoiceid = "0";
                        if(EDCUtil.isEmpty(childfieldid)) childfieldid = "-1";
                        DBUtil.update("update workflow_billfield set pubchilchoiceid = ? , childfieldid = ? where id = ?", pubchilchoiceid, childfieldid, publicChoiseList.get(i));
                    }
                }
            }

            JSONArray edc_page = getJsonArray(appJo, "edc_page");
            if(edc_page != null && edc_page.size() > 0){
                boolean hasInsert = false;
                for (int i = 0; i < edc_page.size(); i++) {
                    JSONObject edc_pageJo = edc_page.getJSONObject(i);
                    if (edc_pageJo != null) {
                        String pageuuid = edc_pageJo.getString("uuid");
                        if(EDCUtil.isNotEmpty(uuid)) {
                            Map<String, String> appMap = DBUtil.queryForObject("select * from edc_page where uuid = ?", Map.class, pageuuid);
                            if(isInsert || appMap == null) {
                                pageuuid = UUID.randomKey();
                                DBUtil.update("insert into edc_page (uuid) values (?)", pageuuid);
                                appMap = DBUtil.queryForObject("select * from edc_page where uuid = ?", Map.class, pageuuid);
                                pageidMap.put(edc_pageJo.getString("id"), appMap.get("id"));
                            }else{
                                pageidMap.put(edc_pageJo.getString("id"), appMap.get("id"));
                            }

                            StringBuilder updateStr = new StringBuilder();
                            List<Object> params = new ArrayList<>();
                            for (Object key : edc_pageJo.keySet()) {
                                String keyStr = key.toString();
                                if(keyStr.equalsIgnoreCase("templateid")) {
                                    updateStr.append(" templateid= null ").append(",");
                                    continue;
                                }
                                if(keyStr.equals("uuid")) continue;
                                if(keyStr.equalsIgnoreCase("appid")) {
                                    updateStr.append(" appid=?,");
                                    params.add(appid);
                                    continue;
                                }
                                if(keyStr.equalsIgnoreCase("json")) {
                                    String json = replaceFieldId(edc_pageJo.getString(keyStr), fieldidMap);
                                    updateStr.append(" json=?,");
                                    params.add(json);
                                    continue;
                                }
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

            List<String> paridList = new ArrayList<>();
            JSONArray node_vJa = getJsonArray(appJo, "edc_node_v");
            if(node_vJa != null && node_vJa.size() > 0){
                for (int i = 0; i < node_vJa.size(); i++) {
                    JSONObject nodeJo = node_vJa.getJSONObject(i);
                    if(nodeJo != null){
                        String nodeuuid = nodeJo.getString("uuid");
                        if(EDCUtil.isNotEmpty(nodeJo.getString("parentid")) && !"0".equals(nodeJo.getString("parentid")) && !paridList.contains(nodeJo.getString("parentid"))){
                            paridList.add(nodeJo.getString("parentid"));
                        }
                        Map nodeMap = DBUtil.queryForObject("select * from edc_node_v where uuid = ?", Map.class, nodeuuid);
                        if(isInsert || nodeMap == null){
                            nodeuuid = UUID.randomKey();
                            nodeuuidMap.put(nodeJo.getString("uuid"), nodeuuid);
                            DBUtil.update("insert into edc_node_v (uuid) values (?)", nodeuuid);
                            nodeMap = DBUtil.queryForObject("select * from edc_node_v where uuid = ?", Map.class, nodeuuid);
                        }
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
                            if(column.equals("hreflink")){
                                String hreflink = nodeJo.getString("hreflink");
                                if(hreflink.contains("EXCEL")){
                                    try {
                                        JSONArray hrefJa = JSONArray.parseArray(hreflink);
                                        String pageid = hrefJa.getString(2);
                                        hreflink = "[\"EXCEL\",\"\",\""+pageidMap.get(pageid)+"\"]";
                                    }catch (Exception e){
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
                        params.add(emptyToNull(nodeMap.get("id")));
                        DBUtil.update("update edc_node_v set " + updateStr.toString() + " where id = ? ", params.toArray());
                    }
                }
                for (String parentid : paridList) {
                    DBUtil.update("update edc_node_v set parentid = ? where parentid =? and pathid = ?", nodeidMap.get(parentid), parentid, pathid);
                }
            }
            Map<String, String> pagedataMap = new HashMap<>();
            JSONArray pagedataJa = getJsonArray(appJo, "edc_pagedata");
            if(pagedataJa != null && pagedataJa.size() > 0){
                for (int i = 0; i < pagedataJa.size(); i++) {
                    JSONObject pagesheetJo = pagedataJa.getJSONObject(i);
                    if(pagesheetJo != null){
                        String psuuid = pagesheetJo.getString("uuid");
                        Map<String, String> psMap = DBUtil.queryForObject("select * from edc_pagedata where uuid = ?", Map.class, psuuid);
                        if(isInsert || psMap == null){
                            psuuid = UUID.randomKey();
                            DBUtil.update("insert into edc_pagedata (uuid) values (?)", psuuid);
                            psMap = DBUtil.queryForObject("select * from edc_pagedata where uuid = ?", Map.class, psuuid);
                        }
                        pagedataMap.put(pagesheetJo.getString("id"), psMap.get("id"));
                    }
                }
            }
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
                            if(keyStr.equalsIgnoreCase("versionnodeid")) {
                                updateStr.append(keyStr).append("=?,");
                                String newversionid = oldPathversionMap.get(tasknodeJo.getString(keyStr));
                                params.add(EDCUtil.isNotEmpty(newversionid)? emptyToNull(newversionid) : emptyToNull(tasknodeJo.getString(keyStr)));
                                continue;
                            }
                            if(keyStr.equalsIgnoreCase("taskid")) {
                                updateStr.append(keyStr).append("=?,");
                                params.add(emptyToNull(taskidMap.get(tasknodeJo.getString(keyStr))));
                                continue;
                            }
                            if(keyStr.equals("hreflink")){
                                String hreflink = tasknodeJo.getString("hreflink");
                                if(hreflink.contains("EXCEL")){
                                    JSONArray hrefJa = JSONArray.parseArray(hreflink);
                                    String pageid = hrefJa.getString(2);
                                    hreflink = "[\"EXCEL\",\"\",\""+pageidMap.get(pageid)+"\"]";
                                }
                                updateStr.append(keyStr).append("=?,");
                                params.add(emptyToNull(hreflink));
                                continue;
                            }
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
            for (JSONObject nodejo : hasParentidnode) {
                DBUtil.update("update edc_tasknode set parentid = ? where uuid = ? ", tasknodeidMap.get(nodejo.getString("parentid")), nodejo.getString("uuid"));
            }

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
                        stepidMap.put(taskstepJo.getString("id"), formMap.get("id"));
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

            Map<String, Map<String, String>> mainTableMap = new HashMap<>();
            // key:newformid@table value:data
            Map<String, List<JSONArray>> detailMap = new HashMap<>();
            for (String newTablename : formFieldMap.keySet()) {
                boolean ismain = false;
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
                List<JSONObject> list = formFieldMap.get(newTablename);
                //修改表结构
                altertable(newTablename, list);

                String oldTablename = oldMainTableMap.get(list.get(0).getString("billid"));
                if(!ismain) {
                    oldTablename += "_" + newTablename.substring(prefixTableName.length()).split("_")[1];
                }
                JSONArray tabledataJa = getJsonArray(appJo, oldTablename);

                if(ismain){
                    String formid = "-" + newTablename.substring(prefixTableName.length());
                    Map<String, String> mainMap = mainTableMap.get(formid);
                    if(mainMap == null){
                        mainMap = new HashMap<>();
                        mainTableMap.put(formid, mainMap);
                    }
                    //表数据导入
                    if(!isInsert && tabledataJa != null && tabledataJa.size() > 0){
                        for (int i = 0; i < tabledataJa.size(); i++) {
                            JSONObject dataJo = tabledataJa.getJSONObject(i);
                            if (dataJo != null) {
                                //主表按uuid覆盖
                                String datauuid = dataJo.getString("uuid");
                                if(EDCUtil.isEmpty(datauuid)) datauuid = dataJo.getString("modeuuid");
                                if(EDCUtil.isEmpty(datauuid)) datauuid = EDCUtil.getUUID();
                                if(ismain) {
                                    Map<String, String> dataMap = DBUtil.queryForObject("select * from " + newTablename + " where uuid = ?", Map.class, datauuid);
                                    if (dataMap == null) {
                                        DBUtil.update("insert into " + newTablename + " (uuid) values (?)", datauuid);
                                        dataMap = DBUtil.queryForObject("select * from " + newTablename + " where uuid = ?", Map.class, datauuid);
                                    }
                                    mainMap.put(dataJo.getString("id"), dataMap.get("id"));
                                    StringBuilder updateStr = new StringBuilder();
                                    List<Object> params = new ArrayList<>();
                                    for (Object key : dataJo.keySet()) {
                                        String keyStr = key.toString();
                                        if(keyStr.equalsIgnoreCase("taskid")){
                                            updateStr.append(keyStr).append("=?,");
                                            String newtaskid = taskidMap.get(dataJo.getString(keyStr));
                                            params.add(emptyToNull(newtaskid));
                                            continue;
                                        }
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
                    String newFormid = formidMap.get(list.get(0).getString("billid"));
                    List<JSONArray> detailList = detailMap.get(newFormid + "@"+newTablename);
                    if(detailList == null){
                        detailList = new ArrayList<>();
                        detailMap.put(newFormid + "@"+newTablename, detailList);
                    }
                    detailList.add(tabledataJa);
                }
            }
            for(String ft:detailMap.keySet()){
                String[] fts = ft.split("@");
                String newformid = fts[0];
                String newTablename = fts[1];
                List<String> mainidList = new ArrayList<>();
                List<JSONArray> detailList = detailMap.get(ft);
                for (JSONArray detailJa : detailList) {
                    if(!isInsert && detailJa != null && detailJa.size() > 0){
                        for (int i = 0; i < detailJa.size(); i++) {
                            JSONObject detailJo = detailJa.getJSONObject(i);
                            if (detailJo != null) {
                                String oldmainid = detailJo.getString("mainid");
                                Map<String, String> map = mainTableMap.get(newformid);
                                if(map != null && EDCUtil.isNotEmpty(oldmainid)) {
                                    String newmainid = map.get(oldmainid);
                                    if(!EDCUtil.isEmpty(newmainid)) {
                                        if(EDCUtil.isEmpty(detailJo.getString("sort"))){
                                            //如果没有sort字段，直接数据删除重新写入
                                            if(!mainidList.contains(newmainid)){
                                                DBUtil.update("delete from " + newTablename + " where mainid = ? ", newmainid);
                                                mainidList.add(newmainid);
                                            }
                                        }
                                        Integer count = DBUtil.queryForObject("select count(1) from " + newTablename + " where mainid = ? and sort = ?", Integer.class, newmainid, detailJo.getString("sort"));
                                        if (count == 0) {
                                            DBUtil.update("insert into " + newTablename + "(mainid, sort) values (?,?)", newmainid, -999999);
                                            Map<String, String> deMap = DBUtil.queryForObject("select * from " + newTablename + " where mainid = ? and sort = -999999", Map.class, newmainid);
                                            StringBuilder updateStr = new StringBuilder();
                                            List<Object> params = new ArrayList<>();
                                            for (Object key : detailJo.keySet()) {
                                                String keyStr = key.toString();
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
            if(!isInsert && pagedatasJa != null && pagedatasJa.size() > 0){
                for (int i = 0; i < pagedatasJa.size(); i++) {
                    JSONObject pagesheetJo = pagedatasJa.getJSONObject(i);
                    if(pagesheetJo != null){
                        String psuuid = pagesheetJo.getString("uuid");
                        Map psMap = DBUtil.queryForObject("select * from edc_pagedatas where uuid = ?", Map.class, psuuid);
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

            deletePageSheets(appid);
            JSONArray pagesheetJa = getJsonArray(appJo, "edc_pagesheet");
            if(pagesheetJa != null && pagesheetJa.size() > 0){
                for (int i = 0; i < pagesheetJa.size(); i++) {
                    JSONObject pagesheetJo = pagesheetJa.getJSONObject(i);
                    if(pagesheetJo != null){
                        String psuuid = pagesheetJo.getString("uuid");
                        Map psMap = DBUtil.queryForObject("select * from edc_pagesheet where uuid = ?", Map.class, psuuid);
                        if(isInsert || psMap == null){
                            psuuid = UUID.randomKey();
                            DBUtil.update("insert into edc_pagesheet (uuid) values (?)", psuuid);
                            insertImpExpDetailLog("edc_pagesheet", "edc_pagesheet" +  SystemEnv.getHtmlLabelName(514270 , user.getLanguage()), "0", appid);
                            psMap = DBUtil.queryForObject("select * from edc_pagesheet where uuid = ?", Map.class, psuuid);
                        }
                        sheetidMap.put(pagesheetJo.getString("id"), psMap.get("id").toString());
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object columnObj : pagesheetJo.keySet()) {
                            String column = columnObj.toString();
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

            if(node_vJa != null && node_vJa.size() > 0){
                for (int i = 0; i < node_vJa.size(); i++) {
                    JSONObject nodeJo = node_vJa.getJSONObject(i);
                    if(nodeJo != null){
                        String nodeuuid = nodeuuidMap.get(nodeJo.getString("uuid"));
                        String sheetIds = (String)DBUtil.queryForObject("select sheetIds from edc_node_v where uuid = ?", String.class, nodeuuid);
                        List sheetIdList = com.api.formmode.page.util.Util.splitString2List(sheetIds, ",");
                        sheetidMap.entrySet().forEach(entry ->
                                Collections.replaceAll(sheetIdList, entry.getKey(), entry.getValue())
                        );
                        sheetIds = StringUtils.join(sheetIdList, ",");
                        DBUtil.update("update edc_node_v set sheetIds = ? where uuid =?", sheetIds, nodeuuid);
                    }
                }
            }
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
                            if(column.equals("formid")){
                                String formid = styleJo.getString(column);
                                if(formid.contains("_")){
                                    String[] formids = formid.split("_");
                                    formid = formidMap.get(formids[0]) + "_" + formids[1];
                                }
                                updateStr.append(column).append("=?,");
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

            JSONArray menuJa = getJsonArray(appJo, "edc_nodeoperatemenu_v");
            if(menuJa != null && menuJa.size() > 0){
                for (int i = 0; i < menuJa.size(); i++) {
                    JSONObject menuJo = menuJa.getJSONObject(i);
                    if(menuJo != null){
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

            JSONArray propJa = getJsonArray(appJo, "edc_formfieldprop");
            if(propJa != null && propJa.size() > 0){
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

            JSONArray parseJa = getJsonArray(appJo, "edc_form_fixedparse");
            if(parseJa != null && parseJa.size() > 0){
                List<String> hasDeleteFormid = new ArrayList<>();
                for(int i = 0; i < parseJa.size() ; i++){
                    JSONObject parseJo = parseJa.getJSONObject(i);
                    if(parseJo != null){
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
                            DBUtil.update("insert into edc_formcombine (uuid, formid) values (?,?)", combineuuid, formidMap.get(combineJo.getString("formid")));
                            combineMap = DBUtil.queryForObject("select * from edc_formcombine where uuid = ?", Map.class, combineuuid);
                        }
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

            JSONArray combinetableJa = getJsonArray(appJo, "edc_formcombinetable");
            if(combinetableJa != null && combinetableJa.size() > 0){
                for (int i = 0; i < combinetableJa.size(); i++) {
                    JSONObject combinetableJo = combinetableJa.getJSONObject(i);
                    if (combinetableJo != null) {
                        String combinetableuuid =  combinetableJo.getString("uuid");
                        Map combinetableMap= DBUtil.queryForObject("select * from edc_formcombinetable where uuid = ?", Map.class, combinetableuuid);
                        if(isInsert || combinetableMap == null){
                            DBUtil.update("insert into edc_formcombinetable (uuid) values (?)", combinetableuuid);
                            combinetableMap = DBUtil.queryForObject("select * from edc_formcombinetable where uuid = ?", Map.class, combinetableuuid);
                        }
                        StringBuilder updateStr = new StringBuilder();
                        List<Object> params = new ArrayList<>();
                        for (Object columnObj : combinetableJo.keySet()) {
                            String column = columnObj.toString();
                            if (column.equals("detailtable")) {
                                String detailtable = combinetableJo.getString(column).replace(prefixTableName, "");
                                String[] detailtables = detailtable.split("_");
                                String newId = formidMap.get("-" + detailtables[0]);
                                if(EDCUtil.isNotEmpty(newId)){
                                    detailtable = prefixTableName + formidMap.get("-" + detailtables[0]).substring(1) + "_" + detailtables[1];
                                }else{
                                    detailtable = SystemEnv.getHtmlLabelName(514269,user.getLanguage());
                                    insertImpExpDetailLog("edc_formcombinetable", "edc_formcombinetable字段[detailtable]数据不匹配", "1", appid);
                                }
                                updateStr.append(column).append("=?,");
                                params.add(detailtable);
                                continue;
                            }
                            if(column.equals("uuid")) continue;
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

            if("FREE".equalsIgnoreCase(appJo.getString("fillintype"))){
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
                                if(column.equals("shortkey")) {
                                    updateStr.append(column).append("=?,");
                                    params.add(EDCUtil.genRandomCode(6));
                                    continue;
                                }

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
                                componentUuidMap.put(formulaJo.getString("uuid"), formulauuid);
                                DBUtil.update("insert into edc_form_component (uuid) values (?)", formulauuid);
                                formulaMap = DBUtil.queryForObject("select * from edc_form_component where uuid = ?", Map.class, formulauuid);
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
                for(String needUuid : needSwitchMap.keySet()){
                    DBUtil.update("update edc_form_component set config = ? where uuid = ? ", needSwitchMap.get(needUuid), needUuid);
                }
                for(String needUuid : needSwitchPid.keySet()){
                    DBUtil.update("update edc_form_component set pid = ? where uuid = ? ", needSwitchPid.get(needUuid), needUuid);
                }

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
                JSONArray edc_form_page_extendattrJa = getJsonArray(appJo, "edc_form_extendAttr");
                if(edc_form_page_extendattrJa != null && edc_form_page_extendattrJa.size() > 0){
                    for(int i = 0; i < edc_form_page_extendattrJa.size(); i++){
                        JSONObject formulaJo = edc_form_page_extendattrJa.getJSONObject(i);
                        if(formulaJo != null){
                            String formulauuid = formulaJo.getString("uuid");
                            Map<String, String> formulaMap = DBUtil.queryForObject("select * from edc_form_page_extendattr where uuid = ?", Map.class, formulauuid);
                            if(isInsert || formulaMap == null){
                                DBUtil.beginTransaction();
                                formulauuid =UUID.randomKey();
                                try {
                                    DBUtil.update("insert into edc_form_page_extendattr (uuid) values (?)", formulauuid);
                                    formulaMap = DBUtil.queryForObject("select * from edc_form_page_extendattr where uuid = ?", Map.class, formulauuid);
                                    String pageid = formpageidMap.get(formulaJo.getString("pageid"));
                                    Map edcFormPage = DBUtil.queryForObject("select formid from edc_form_page where id = ?", Map.class, pageid);
                                    String formId = com.api.formmode.page.util.Util.null2String(edcFormPage.get("formid"));
                                    if(!"".equals(formId)){
                                        EdcFormComInfo edcFormComInfo = new EdcFormComInfo();
                                        String tableName = edcFormComInfo.getTableName(formId);
                                        if(!DBUtil.isExistColumn(tableName, "edc_field")){
                                            String alertSql = new StringBuilder()
                                                    .append("alter table ")
                                                    .append(tableName)
                                                    .append(" add ")
                                                    .append("edc_field")
                                                    .append(" varchar(1000) ")
                                                    .toString();
                                            DBUtil.update(alertSql);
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
        insertImpExpDetailLog("", SystemEnv.getHtmlLabelName(514292,user.getLanguage()) + "【" + appname +"】"+SystemEnv.getHtmlLabelName(514301,user.getLanguage()), "0", appid);
    }
}
