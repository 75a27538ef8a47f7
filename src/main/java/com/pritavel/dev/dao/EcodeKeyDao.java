/*
 * Supplies the RSA public key for the ecode module by reading it from cloudstore_rsakey. When the
 * table is empty, it fetches the key from the cloud store service and stores it. getKey is the
 * entry point, while updateKey makes the remote call, performs the insert and returns null on any
 * failure.
 */
package com.pritavel.dev.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.api.util.HttpManager;
import com.pritavel.dev.util.DateUtil;
import com.pritavel.dev.util.EcodeUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import weaver.conn.RecordSet;

/**
 * 
 * @function RSA公钥存储
 */
public class EcodeKeyDao {

    /**
	 * 查询公钥，如空则更新
	 *
	 * @return
	 */
    public String getKey() {
        String sql = "select publickey from cloudstore_rsakey";
        RecordSet rs = new RecordSet();
        rs.executeQuery(sql);
        // Only the first row returned is used, and no ordering is applied.
        if (rs.next()) {
            return rs.getString("publickey");
        } else {
            return updateKey();
        }
    }
    
    /**
     * 
     * @return
     * @function 功能点远程公钥获取
     */
	public String updateKey() {
		try {
			Map<String, Object> params = new HashMap<>(1);
			params.put("cloudstore", "ecode");
			String url = EcodeUtil.cloudStoreUrl() + "/v5/ecode/pickey";
			HttpManager httpManager = new HttpManager();
			// The request body is the JSON {"cloudstore":"ecode"}, posted over SSL to the pickey
			// endpoint.
			String datas = httpManager.postJsonDataSSL(url, JSON.toJSONString(params));
			JSONObject json = JSON.parseObject(datas);
			// A false status or a blank publicKey returns null and stores nothing, so the next
			// getKey tries the remote call again.
			if (!json.getBoolean("status")) {
				return null;
			}
			String publicKey = json.getString("publicKey");
			if (!StringUtils.isNotBlank(publicKey)) {
				return null;
			}
			String insertSql = "insert into cloudstore_rsakey (id,publickey,createdate,createtime) values (?,?,?,?)";
			RecordSet rs = new RecordSet();
			rs.executeUpdate(insertSql,new Object[]{EcodeUtil.uuid(),publicKey,DateUtil.getNowDate(),DateUtil.getNowTime()});
			return publicKey;
		} catch (Exception e) {
			// Network, parse and insert errors are printed and turned into a null result instead
			// of an exception.
			e.printStackTrace();
			return null;
		}
	}
}
