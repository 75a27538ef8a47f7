/*
 * Gathers an inventory of this installation's custom apps and resource components into a JSON
 * object, then sends it out encrypted. ecodeDatas collects license and host details, the top-level
 * code folders and the module references not yet uploaded, and marks each reference as in use by
 * checking the table or file that belongs to its demo type. save and saveZip both start from
 * ecodeDatas and encrypt its JSON with a public key read through EcodeKeyDao. save posts the
 * result to the cloud store endpoint; saveZip writes it into a zip and stores that as an
 * attachment. Every query in ecodeDatas reuses one RecordSet, so each query replaces the previous
 * result before the next step reads it.
 */
package com.pritavel.dev.entry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.bean.EcodeDatas;
import com.pritavel.dev.constant.PathConst;
import com.pritavel.dev.dao.EcodeKeyDao;
import com.pritavel.dev.util.CodeEditUtil;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.EncodeUtil;
import com.pritavel.dev.util.FileUtils;
import com.pritavel.dev.util.LicenseUtil;
import com.pritavel.dev.util.ZipUtil;

import ecode.security.rsa.Base64;
import ecode.security.rsa.RSA;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.LN;

import org.apache.commons.lang.StringUtils;

import weaver.conn.RecordSet;
import weaver.general.BaseBean;
import weaver.general.GCONST;

/**
 * 数据收集
 */
public class CusDatasManager {


    /**
     * Builds the report object: customer id and name, license list, server IP, MAC address, the
     * license table's cversion, ecode version, the top-level folders with their total and released
     * counts, the module references (appList) and cloudAppCount.
     */
    public JSONObject ecodeDatas() {
        JSONObject datas = new JSONObject();
        LN lnInfo = new LN();
        lnInfo.CkHrmnum();
        datas.put("customerId", lnInfo.getCid());
        datas.put("customerName", lnInfo.getCompanyname());
        datas.put("license", LicenseUtil.licenseList());
        datas.put("serverIp", EcodeUtil.serverIp());
        datas.put("macAddress", EcodeUtil.macAddress());
        // Only the first license row's cversion is used; with no rows the value stays null and is
        // still put under its key.
        String ecologyVersion = null;
        RecordSet rs = new RecordSet();
        rs.executeQuery("select cversion from license");
        if (rs.next()) {
            ecologyVersion = rs.getString("cversion");
        }
        datas.put("ecologyVersion", ecologyVersion);
        datas.put("ecodeVersion", EcodeUtil.ecodeVersion());

        // 获取所有CLOUDSTORE资源数据
        List<EcodeDatas> appTotalList = new ArrayList<>();
        // appTotalList holds the top-level code folders, while appList holds the unuploaded module
        // references collected further down.
        List<EcodeDatas> appList = new ArrayList<>();
        // cloudAppCount is the number of folders with a non-blank caseversion plus the number of
        // module references whose appId is not one of those folders; it is written to the result
        // only after both passes.
        int cloudAppCount = 0;
        int appReleaseCount = 0;
        // Ids of every top-level folder found, used in the second pass so a reference to a known
        // folder is not counted again.
        Set<String> appIdList = new HashSet<>();

        // Reads only non-deleted folders sitting directly under 'root'.
        rs.executeQuery("select id,name,flownum,initialappid,businessid,caseversion,status from cloudstore_codefolder where deleted = 0 and parentid = 'root' ");
        while (rs.next()) {
            String appId = rs.getString("id");
            String name = rs.getString("name");
            // The display name is rebuilt by CodeEditUtil.flowName from the stored name and its
            // flownum.
            name = CodeEditUtil.flowName(name, rs.getInt("flownum"));
            String initialappid = rs.getString("initialappid");
            String businessid = rs.getString("businessid");
            String caseversion = rs.getString("caseversion");
            String status = rs.getString("status");
            // 表示云商店应用
            boolean isCloudApp = StringUtils.isNotBlank(caseversion);
            EcodeDatas e = new EcodeDatas("code");
            e.setAppId(appId);
            e.setName(name);
            e.setIsCloudApp(isCloudApp ? "y" : "n");
            // Only status "released" sets inUse; other folders leave inUse as EcodeDatas
            // initialises it.
            if ("released".equals(status)) {
                e.setInUse("y");
                appReleaseCount++;
            }
            if (isCloudApp) {
                cloudAppCount++;
            }
            appTotalList.add(e);
            appIdList.add(appId);
        }
        // The total is the number of folder rows read, released or not; cloudAppCount is not
        // written here because module references still add to it.
        int appTotalCount = appTotalList.size();
        datas.put("appTotalCount", appTotalCount);
        datas.put("appTotalList", appTotalList);
        datas.put("appReleaseCount", appReleaseCount);

        // 获取所有未上传的CLOUDSTORE资源组件
        List<String> demoTypeList = Arrays.asList("portalTheme", "portalElementLib", "portalElementStyleLib", "workflowChart", "docViewTemplate", "dataCenterApp", "dataCenterForm", "mobileModeSkin", "mobileModeTemplate", "mobileModeFunction", "mobileModeApi", "mobileModeApp", "formMode", "formModeApp", "formModeScene");


        // For each of the 15 listed types the same query runs again and is filtered in Java, so
        // appList comes out grouped in list order. For example, every portalTheme reference comes
        // before any formMode reference. Rows whose demotype is not in the list are never added.
        for (String s : demoTypeList) {
            // The left join keeps references whose appid matches no code folder row; for those
            // rows the name and flownum columns come back empty.
            String sql = "select cr.refid,cr.appid,cr.demotype,cc.name,cc.flownum from cloudstore_module_ref cr left join cloudstore_codefolder cc on cc.id = cr.appid where cr.upload= 'n' ";
            rs.executeQuery(sql);
            while (rs.next()) {
                // each pass takes only the references of its own demo type
                if (!s.equals(rs.getString("demotype"))) {
                    continue;
                }
                String refId = rs.getString("refid");
                String name = rs.getString("name");
                int flownum = rs.getInt("flownum");
                String appId = rs.getString("appid");
                String demoType = rs.getString("demotype");
                name = CodeEditUtil.flowName(name, flownum);
                // The object's type argument is the loop's demo type, the same value stored by
                // setDemoType below.
                EcodeDatas e = new EcodeDatas(s);
                e.setAppId(appId);
                e.setRefId(refId);
                e.setName(name);
                e.setDemoType(demoType);
                appList.add(e);
            }
        }
        // Second pass: it updates cloudAppCount and decides inUse for each reference. The queries
        // here overwrite rs, which is safe only because the collection loop above has finished
        // reading it.
        for (EcodeDatas e : appList) {
            // A reference counts once per entry: two references sharing an appId that is not a
            // top-level folder add 2, while a reference to a top-level folder adds nothing.
            if (!appIdList.contains(e.getAppId())) {
                cloudAppCount++;
            }
            // getDemoType is non-null here, because only rows whose demotype equalled an entry of
            // demoTypeList were added.
            switch (e.getDemoType()) {
                case "workflowChart": {
                    // A workflow chart is in use if any workflow_base row has formid equal to its
                    // refId; only when that count is 0 is modeinfo checked by the same formid, and
                    // 0 there gives "n".
                    rs.executeQuery("select count(1) as total from workflow_base where formid = ?", e.getRefId());
                    rs.next();
                    int total = rs.getInt("total");
                    if (total > 0) {
                        e.setInUse("y");
                    } else {
                        rs.executeQuery("select count(1) as total from modeinfo where formid = ?", e.getRefId());
                        rs.next();
                        String use = rs.getInt("total") > 0 ? "y" : "n";
                        e.setInUse(use);

                    }
                    break;
                }
                case "docViewTemplate": {
                    // In use when DocSecCategoryMould has any row with this mouldId; otherwise it
                    // is explicitly "n".
                    rs.executeQuery("select id from DocSecCategoryMould where mouldId = ?", e.getRefId());
                    String use = rs.next() ? "y" : "n";
                    e.setInUse(use);
                    break;
                }
                case "dataCenterApp": {
                    // A found row with isdeleted 1 gives "n" and any other value gives "y"; with
                    // no row, inUse is left unchanged.
                    rs.executeQuery("select isdeleted from edc_app where id = ?", e.getRefId());
                    if (rs.next()) {
                        String use = rs.getInt("isdeleted") == 1 ? "n" : "y";
                        e.setInUse(use);
                    }
                    break;
                }
                case "dataCenterForm": {
                    rs.executeQuery("select isdeleted from edc_reportSheet where id = ?", e.getRefId());
                    if (rs.next()) {
                        String use = rs.getInt("isdeleted") == 1 ? "n" : "y";
                        e.setInUse(use);
                    }
                    break;
                }

                // Unlike most cases, this looks up by appId rather than refId: the theme counts as
                // in use when its owning folder is non-deleted and released.
                case "portalTheme": {
                    rs.executeQuery("select * from cloudstore_codefolder where deleted = 0 and status = 'released' and id = ?", e.getAppId());
                    if (rs.next()) {
                        e.setInUse("y");
                    }
                    break;
                }
                case "loginPortalTheme": {
                    rs.executeQuery("select id,name from cloudstore_codefolder where deleted = 0 and status = 'released' and id = ?", e.getAppId());
                    if (rs.next()) {
                        e.setInUse("y");
                    }
                    break;
                }case "portalElementStyleLib": {
                    // The "page" property style.conf holds a path. Its first character is dropped
                    // before it is appended to the root path, and the style is in use when a file
                    // named refId plus ".xml" exists in that directory.
                    String path = new BaseBean().getPropValue("page", "style.conf");
                    File toggleDirFile = new File(GCONST.getRootPath() + path.substring(1));
                    File toggleFile = new File(toggleDirFile, e.getRefId() + ".xml");
                    if (toggleFile.exists()) {
                        e.setInUse("y");
                    }
                    break;
                }
                case "portalElementLib": {
                    rs.executeQuery("select id,name from cloudstore_codefolder where deleted = 0 and status = 'released' and id = ?", e.getAppId());
                    if (rs.next()) {
                        e.setInUse("y");
                    }
                    break;
                }
                case "loginPortal": {
                    // In use when a login template row has this refId as loginTemplateId; without
                    // one, inUse is left unchanged.
                    rs.executeQuery("select logintemplatename from systemlogintemplate where loginTemplateId = ?", e.getRefId());
                    if (rs.next()) {
                        e.setInUse("y");
                    }
                    break;
                }

                case "mobileModeApi": {
                    // Existence of a mobilemode_api row with this id is enough; there is no delete
                    // flag to check.
                    rs.executeQuery("select id from mobilemode_api where id = ?", e.getRefId());
                    if (rs.next()) {
                        e.setInUse("y");
                    }
                    break;
                }
                case "mobileModeApp": {
                    // Same rule as the data center cases: isdelete 1 means "n", anything else "y",
                    // and no row leaves inUse alone.
                    rs.executeQuery("select id,isdelete from mobileappbaseinfo where id = ?", e.getRefId());
                    if (rs.next()) {
                        String use = rs.getInt("isdelete") == 1 ? "n" : "y";
                        e.setInUse(use);
                    }
                    break;
                }
                case "mobileModeSkin": {
                    // Matches on the skin column, so when several mobile apps use this skin only
                    // the first row returned decides.
                    rs.executeQuery("select skin,isdelete from mobileappbaseinfo where skin = ?", e.getRefId());
                    if (rs.next()) {
                        String use = rs.getInt("isdelete") == 1 ? "n" : "y";
                        e.setInUse(use);
                    }
                    break;
                }
                case "mobileModeTemplate": {
                    // A mobile mode template is in use when a file or directory named by its refId
                    // exists under the root path plus MOBILEMODE_FOLDER.
                    String paths = EcodeUtil.getRootPath() + PathConst.MOBILEMODE_FOLDER + e.getRefId();
                    File file = new File(paths);
                    if (file.exists()) {
                        e.setInUse("y");
                    }
                    break;
                }
                case "formModeScene": {
                    // Unlike the existence checks above, this one writes "n" explicitly when no
                    // scene graph row matches.
                    rs.executeQuery("select id from mode_scene_graph where id = ?", e.getRefId());
                    if (rs.next()) {
                        e.setInUse("y");
                    } else {
                        e.setInUse("n");
                    }
                    break;
                }
                case "formMode": {
                    rs.executeQuery("select id,isdelete from modeinfo where id = ?", e.getRefId());
                    if (rs.next()) {
                        String use = rs.getInt("isdelete") == 1 ? "n" : "y";
                        e.setInUse(use);
                    }
                    break;
                }
                case "formModeApp": {
                    rs.executeQuery("select id,isdelete from modetreefield where id = ?", e.getRefId());
                    if (rs.next()) {
                        String use = rs.getInt("isdelete") == 1 ? "n" : "y";
                        e.setInUse(use);
                    }
                    break;
                }
                case "formDisplayTemplate": {
                    // The three form template cases share one rule: any workflow_initlayout row
                    // with this id gives "y", otherwise "n".
                    rs.executeQuery("select count(*) as amount from workflow_initlayout where id = ?", e.getRefId());
                    rs.next();
                    int damount = rs.getInt("amount");
                    if (damount > 0) {
                        e.setInUse("y");
                    } else {
                        e.setInUse("n");
                    }
                    break;
                }
                case "formMobileTemplate": {
                    rs.executeQuery("select count(*) as amount from workflow_initlayout where id = ?", e.getRefId());
                    rs.next();
                    int mamount = rs.getInt("amount");
                    if (mamount > 0) {
                        e.setInUse("y");
                    } else {
                        e.setInUse("n");
                    }
                    break;
                }
                case "formPrintTemplate": {
                    rs.executeQuery("select count(*) as amount from workflow_initlayout where id = ?", e.getRefId());
                    rs.next();
                    int pamount = rs.getInt("amount");
                    if (pamount > 0) {
                        e.setInUse("y");
                    } else {
                        e.setInUse("n");
                    }
                    break;
                }
                // mobileModeFunction and any unmatched type keep whatever inUse value the object
                // already has.
                case "mobileModeFunction":
                default: {
                }
            }

        }

        // cloudAppCount is written last, because the loop above may have raised it.
        datas.put("appList", appList);
        datas.put("cloudAppCount", cloudAppCount);
        return datas;
    }


    /**
     * Returns the cloud store's response body, or null if any step throws. The JSON is URL-encoded
     * as UTF-8 and its bytes are Base64-encoded. Those bytes are encrypted with RSA using the key
     * from EcodeKeyDao, and the ciphertext is Base64-encoded again before posting.
     */
    public String save() {
        try {
            JSONObject json = ecodeDatas();
            String das = json.toJSONString();
            // After URL encoding the string is pure ASCII, so the later getBytes() yields the same
            // bytes whatever the platform charset is.
            das = URLEncoder.encode(das, EncodeUtil.CODE_UTF8);
            EcodeKeyDao keyDao = new EcodeKeyDao();
            String publicKey = keyDao.getKey();
            Base64 base64 = new Base64();
            byte[] dasByte = RSA.encryptByPublicKey(base64.encode(das.getBytes()), publicKey);
            das = base64.encodeAsString(dasByte);
            // The body sent is {"cloudstore":"ecode","datas":<ciphertext>}, posted as JSON over
            // SSL to the cloud store URL plus "/v5/datas/save".
            Map<String, Object> params = new HashMap<>(1);
            params.put("cloudstore", "ecode");
            params.put("datas", das);
            String url = EcodeUtil.cloudStoreUrl() + "/v5/datas/save";

            com.pritavel.dev.api.util.HttpManager httpManager = new com.pritavel.dev.api.util.HttpManager();
            String datas = httpManager.postJsonDataSSL(url, JSON.toJSONString(params));
            return datas;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Writes the encrypted inventory as ecode/ecode.json into ecode.zip, stores the zip as an
     * attachment and returns that attachment's id, or 0 on any failure. Unlike save, the JSON is
     * not URL-encoded before Base64 and RSA.
     */
    public int saveZip() {
        String zipParent = null;
        try {
            JSONObject json = ecodeDatas();
            String das = json.toJSONString();
            EcodeKeyDao keyDao = new EcodeKeyDao();
            String publicKey = keyDao.getKey();
            Base64 base64 = new Base64();
            byte[] dasByte = RSA.encryptByPublicKey(base64.encode(das.getBytes()), publicKey);
            das = base64.encodeAsString(dasByte);

            JSONObject datasJson = new JSONObject();
            datasJson.put("datas", das);

            // Each call works in its own uuid-named folder under the export temp path, so
            // concurrent exports do not share files.
            zipParent = EcodeUtil.getRootPath() + PathConst.EXPORT_TMPFILE + EcodeUtil.uuid() + File.separator;
            FileUtils.touchDirs(new File(zipParent));
            String zipDir = zipParent + "ecode" + File.separator;
            String zipPath = zipParent + "ecode.zip";

            File file = new File(zipDir);
            File zipFile = new File(zipPath);

            FileUtils.touchDirs(file);
            File ecodeJson = new File(zipDir + "ecode.json");
            FileUtils.touch(ecodeJson);
            FileUtils.writeStringToFile(ecodeJson, datasJson.toJSONString(), false);
            ZipUtil.zipFiles(zipFile, "", file);
            // The attachment is created while the zip still exists; only afterwards are the folder
            // and the zip deleted.
            int attachId = EcodeUtil.newAttachment(zipFile);
            FileUtils.forceDelete(file);
            FileUtils.forceDelete(zipFile);
            return attachId;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // zipParent is null only when failure came before the folder path was built; otherwise
            // the whole temp folder is removed on both success and failure.
            if (zipParent != null) {
                try {
                    FileUtils.forceDelete(new File(zipParent));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }
}
