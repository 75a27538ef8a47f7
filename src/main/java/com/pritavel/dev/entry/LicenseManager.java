/*
 * Reads and updates license data for the servers listed in the weaver property initial_hosts.
 * getLicenseCode and getLicenseList match nodes against that list and pass each one to
 * getLicenseInfo. getLicenseInfo fetches /api/ecode/getLicenseInfo from the node over HTTP and
 * flattens the JSON reply into a string map. A node that is not listed, answers blank or fails
 * gives null and is left out. getLicense reports the local server's code, company name and IP
 * address. updateCode replaces the key text in WEB-INF/code.key after checking the old value.
 */
package com.pritavel.dev.entry;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import ln.LN;
import ln.LNBean;
import ln.LNParse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

import weaver.file.Prop;
import weaver.filter.XssUtil;
import weaver.general.BaseBean;
import weaver.general.GCONST;
import weaver.general.Util;
import weaver.hrm.User;
import weaver.rsa.security.RSA;
import weaver.systeminfo.SystemEnv;

/**
 * <p>
 *     执行eCode授权(License)的管理
 * </p>
 */
public class LicenseManager {

    public String getLicenseCode(User user, String node, Map<String, String> otherparams) {
        if (node != null) {
            String serverNodes = Util.null2String(new BaseBean().getPropValue("weaver", "initial_hosts"));
            List<String> serverNodeList = Arrays.asList(serverNodes.split(","));
            for (String n : serverNodeList) {
                if (n.contains(node)) {
                    node = n;
                }
            }
        }
        Map<String, String> info = this.getLicenseInfo(node, otherparams);
        if (info != null) {
            return info.get("licenseCode");
        }
        return "";
    }

    /**
     * 判断node不为空并且包含在weaver配置的initial_hosts中
     * @param node
     * @return
     */
     public boolean isInServerList(String node) {
         if (node == null) {
             return false;
         }
         String serverNodes = Util.null2String(new BaseBean().getPropValue("weaver", "initial_hosts"));
         if (serverNodes.equals("")) {
             return false;
         }
         return serverNodes.contains(node);
     }

    /**
     * 先判断是否在是配置的eCode地址服务器，不是的话直接返回
     * @param node
     * @return
     */
    private Map<String, String> getLicenseInfo(String node, Map<String, String> otherparams) {
        // Only nodes that pass isInServerList are contacted; any other node returns null without a
        // request.
        if (node == null || !isInServerList(node)) {
            return null;
        }
        JSONObject json = new JSONObject();
        json.put("method", "getLicenseInfo");
        try {
            // 请求路由
            String res = HttpManager.get("http://" + node + "/api/ecode/getLicenseInfo");
            new BaseBean().writeLog("ecode getLicenseInfo ");
            new BaseBean().writeLog("node = " + node);
            new BaseBean().writeLog("http res = " + res);
            // A null or blank body ends the lookup with null before any parsing.
            if (!StringUtils.isNotBlank(res)) {
                return null;
            }
            //响应结果
            JSONObject info = JSONObject.fromObject(res);
            Map<String, String> map = new HashMap<>();
            if (info == null) {
                return null;
            }
            // json-lib's getString throws when the key is absent, so a reply without "license"
            // lands in the catch and yields null, just as a blank license value does.
            String license = info.getString("license");
            if (!StringUtils.isNotBlank(license)) {
                return null;
            }
            JSONObject licenseJson = JSONObject.fromObject(res);
            // Copies every top-level key of the reply as text. Nested objects such as "license"
            // are stored in their JSON string form, so callers get flat string values.
            Iterator iter = licenseJson.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                map.put(entry.getKey().toString(), entry.getValue().toString());
            }
            // Each row also gets an "id" derived from the node's "addr", which it answers inside
            // "license", through XssUtil.put. A response without it therefore has no "id".
            JSONObject licenseInfo = licenseJson.optJSONObject("license");
            if (licenseInfo != null && licenseInfo.has("addr")) {
                map.put("id", new XssUtil().put(licenseInfo.getString("addr")));
            }
            return map;
        } catch (Exception e) {
            // Any HTTP or parse failure is logged and turns into null, so one failing node does
            // not stop getLicenseList.
            new BaseBean().writeLog(e);
        }
        return null;
    }

    /**
     * 查看当前服务器上面绑定的激活码
     *
     * @return
     */
    public Map<String, Object> getLicense() {
        // Returns whatever was collected before a failure. If CkHrmnum or a getter throws, the map
        // may be empty or partial, and a failed host lookup only leaves out addr.
        Map<String, Object> json = new HashMap<>();
        try {
            int languageId = 7;
            LN ln1 = new LN();
            ln1.CkHrmnum();
            json.put("licenseCode", ln1.getLicensecode());
            json.put("companyName", ln1.getCompanyname());
            try {
                // addr is this machine's own IP address as InetAddress reports it, not an
                // initial_hosts entry.
                String addr = InetAddress.getLocalHost().getHostAddress();
                json.put("addr", addr);
            } catch (UnknownHostException e) {
                new BaseBean().writeLog(e);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * 查看集群Ecode各个服务器上面绑定的激活码
     *
     * @return
     */
    public List<Map<String, String>> getLicenseList(Map<String, String> otherparams) {
        List<Map<String, String>> data = new ArrayList<>();
        String serverNodes = Util.null2String(new BaseBean().getPropValue("weaver", "initial_hosts"));
        new BaseBean().writeLog("ecode getLicenseInfo " + serverNodes);
        // A blank initial_hosts gives an empty list without contacting anything.
        if (StringUtils.isBlank(serverNodes)) {
            return data;
        }
        List<String> serverNodeList = Arrays.asList(serverNodes.split(","));

        // Each comma-separated entry is queried in order. Entries whose lookup yields null are
        // dropped, so the list can be shorter than the number of nodes.
        for (String node : serverNodeList) {
            Map<String, String> info = getLicenseInfo(node, otherparams);
            if (info != null) {
                data.add(info);
            }
        }
        return data;
    }

    /**
     * Returns a one-element list holding "true" for every id.
     */
    public List<String> getOperate(String id) {
        List<String> resultList = new ArrayList<>();
        resultList.add("true");
        return resultList;
    }

    public String updateCode(HttpServletRequest request, HttpServletResponse response) {
        String code = Util.null2String(request.getParameter("passwordold"));
        String newcode = Util.null2String(request.getParameter("passwordnew")).trim();
        //判断原始密码是否正确
        char[] c_code = new char[16];
        FileReader fr = null;
        FileWriter fw = null;
        JSONObject returnObj = new JSONObject();
        try {
            String confirmcode = Util.null2String(request.getParameter("confirmpassword")).trim();
            List<String> passwords = new ArrayList<>();
            passwords.add(code);
            passwords.add(newcode);
            passwords.add(confirmcode);
            String isrsaopen = Util.null2String(Prop.getPropValue("openRSA", "isrsaopen"));
            // With RSA switched on, the three values are decrypted as one list, and positions 0, 1
            // and 2 map back to the old, new and confirmation values. The trims above ran before
            // decryption, so decrypted values are not trimmed.
            if ("1".equals(isrsaopen)) {
                RSA rsa = new RSA();
                List<String> dePwds = rsa.decryptList(request, passwords);
                code = dePwds.get(0);
                newcode = dePwds.get(1);
                confirmcode = dePwds.get(2);
            }
            fr = new FileReader(GCONST.getRootPath() + File.separator + "WEB-INF" + File.separator + "code.key");
            // Reads at most 16 characters of the key file and trims them, so only that prefix is
            // compared with the old value.
            fr.read(c_code);
            String realcode = new String(c_code).trim();
            // The file is rewritten only when the old value matches and the new value equals its
            // confirmation; otherwise message is "1". If anything throws, no message is set and
            // the result is "{}".
            if (realcode.equals(code) && newcode.equals(confirmcode)) {
                // Opening a FileWriter without append truncates code.key before the new value is
                // written.
                fw = new FileWriter(GCONST.getRootPath() + File.separator + "WEB-INF" + File.separator + "code.key");
                fw.write(newcode);
                returnObj.put("message", SystemEnv.getHtmlLabelName(515528, 7));
            } else {
                returnObj.put("message", "1");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return returnObj.toString();
    }

    /**
     * Parses the file at licensefilepath for "ecology" plus LN's major version, falling back to
     * "8" when that is empty; a major version of "9" gives "ecology9". A parse exception is
     * printed and null is returned.
     */
    private LNBean readeLicenseFile(String licensefilepath) {
        LNBean lnb;
        //获取当前ecology的版本(注意：只判断了大的版本号)
        LN ln1 = new LN();
        String ecologyVersion = Util.null2String(ln1.getEcologyBigVersion());
        if (ecologyVersion.equals("")) {
            ecologyVersion = "8";
        }
        ecologyVersion = "ecology" + ecologyVersion;
        LNParse lnp = new LNParse();
        try {
            lnb = lnp.getLNBean(licensefilepath, ecologyVersion);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return lnb;
    }

}
