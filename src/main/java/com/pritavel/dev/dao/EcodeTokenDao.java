/*
 * Obtains, checks and stores E-code tokens. Credentials or a token are Base64-encoded,
 * RSA-encrypted with the public key from EcodeKeyDao, and Base64-encoded again. They are then sent
 * to the cloud store URL built by EcodeUtil. The server's JSON text is returned either as is or,
 * for checks, with its status flags rewritten. The remaining methods read and write token rows
 * keyed by login id in cloudstore_ecodetoken through RecordSet queries.
 */
package com.pritavel.dev.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.api.util.HttpManager;
import com.pritavel.dev.exception.EcodeException;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.EcodeUtil;
import com.pritavel.dev.util.LicenseUtil;

import ecode.security.rsa.Base64;
import ecode.security.rsa.RSA;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import weaver.conn.RecordSet;

/**
 * @description: E-code令牌请求 <br>
 */
public class EcodeTokenDao
{
    /**
     * 请求token
     * E-code服务器
     * @param account 账号
     * @param password 密码
     * @return 返回token
     */
    public String getTokenFromServer(String account,String password) throws Exception
    {
        // A blank account or password is rejected before any key lookup or network call is made.
        if (StringUtils.isBlank(account) || StringUtils.isBlank(password))
        {
            throw new EcodeException(ExceptionEnum.INVALID_ACCOUNT_OR_PASSWORD);
        }

        EcodeKeyDao keyDao = new EcodeKeyDao();
        // Key lookup and encryption run outside the try block below, so their exceptions reach the
        // caller unwrapped instead of as FETCH_TOKEN_FAILED.
        String publicKey = keyDao.getKey();

        Base64 base64 = new Base64();
        // Each value is Base64-encoded first and then RSA-encrypted; the ciphertext is
        // Base64-encoded again so it can travel as a string in the JSON body.
        byte[] accountByte = RSA.encryptByPublicKey(base64.encode(account.getBytes()),publicKey);
        byte[] passByte = RSA.encryptByPublicKey(base64.encode(password.getBytes()),publicKey);
        account = base64.encodeAsString(accountByte);
        password = base64.encodeAsString(passByte);

        Map<String,Object> params = new HashMap<>(1);
        params.put("cloudstore","ecode");
        params.put("account",account);
        params.put("password",password);

        String url = EcodeUtil.cloudStoreUrl() + "/v5/ecode/bindToken";

        HttpManager httpManager = new HttpManager();
        try {
            // The server's response text is returned without parsing; any request failure is
            // logged and reported as FETCH_TOKEN_FAILED.
            String datas = httpManager.postJsonDataSSL(url, JSON.toJSONString(params));
            return datas;
        } catch (Exception e) {
            e.printStackTrace();
            throw new EcodeException(ExceptionEnum.FETCH_TOKEN_FAILED);
        }
    }

    /**
     * 验证token
     * @param token 验证的toke
     * @return 服务器返回的json字符串，api_status表示令牌是否有效
     */
    public String checkToken(String token) throws Exception
    {
        // A blank token skips the request entirely and ends in the TOKEN_INVALID throw at the
        // bottom.
        if (StringUtils.isNotBlank(token))
        {
            EcodeKeyDao keyDao = new EcodeKeyDao();

            String publicKey = keyDao.getKey();

            //token用公钥加密后再传给E-code服务器
            Base64 base64 = new Base64();
            // Uses the same Base64, RSA and Base64 scheme as the credentials in
            // getTokenFromServer.
            byte[] tokenByte = RSA.encryptByPublicKey(base64.encode(token.getBytes()),publicKey);
            token = base64.encodeAsString(tokenByte);

            Map<String,String> params = new HashMap<>(1);
            params.put("cloudstore","ecode");
            params.put("cs_token",token);

            String url = EcodeUtil.cloudStoreUrl() + "/v5/ecode/checkToken";

            HttpManager httpManager = new HttpManager();

            try {
                // Sent as GET query parameters, unlike the JSON POST used when fetching a token.
                String datas = httpManager.getDataSSL(url,params);
                // A blank response, or any exception while requesting or parsing, falls through to
                // the TOKEN_INVALID throw.
                if (StringUtils.isNotBlank(datas))
                {
                    JSONObject json = JSON.parseObject(datas);
                    // "status" is overwritten with true in both branches, so callers read validity
                    // from api_status only. For example, a server reply of {"status":false}
                    // becomes status true, api_status false, plus isWeaver from LicenseUtil.
                    if (json.getBoolean("status"))
                    {
                        json.put("status",true);
                        json.put("api_status",true);
                        return json.toJSONString();
                    }else {
                        json.put("status",true);
                        json.put("api_status",false);
                        json.put("isWeaver",LicenseUtil.isWeaver());
                        return json.toJSONString();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        throw new EcodeException(ExceptionEnum.TOKEN_INVALID);
    }

    /**
     * 从DB取token
     */
    public String getTokenFromDB(String loginId)
    {
        String sql = "select token from cloudstore_ecodetoken where loginid = ?";

        RecordSet rs = new RecordSet();
        // Only the first matching row is read; null means no token is stored for that login id.
        rs.executeQuery(sql,loginId);

        if (rs.next())
        {
            return rs.getString("token");
        }

        return null;
    }

    public void insertToken(String token,String loginId)
    {
        String insertSql = "insert into cloudstore_ecodetoken (id,token,loginid) values (?,?,?)";

        RecordSet rs = new RecordSet();
        // Adds a row with a fresh uuid and does not check for an existing row; updateToken
        // performs that check.
        rs.executeUpdate(insertSql,EcodeUtil.uuid(),token,loginId);
    }

    /**
     * 插库 或者 更新库
     * @param token
     * @param loginId
     */
    public String updateToken(String token,String loginId)
    {
        String selSql = "select id from cloudstore_ecodetoken where loginid = ?";
        String insertSql = "insert into cloudstore_ecodetoken (id,token,loginid) values (?,?,?)";
        String updateSql = "update cloudstore_ecodetoken set token = ? where loginid = ?";

        RecordSet rs =  new RecordSet();
        // Works as an upsert: an existing row for the login id has its token replaced, otherwise a
        // row is inserted with a new uuid. The return value is always null.
        rs.executeQuery(selSql,loginId);

        if (rs.next())
        {
            rs.executeUpdate(updateSql,token,loginId);
        }else {
            rs.executeUpdate(insertSql,EcodeUtil.uuid(),token,loginId);
        }

        return null;
    }

}
