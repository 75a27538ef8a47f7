/*
 * Reads and clears rows of the cloudstore_ecode table through RecordSet, behind the same
 * EcodeUtil.checkUser gate as the other endpoints. keys returns every row as a type/key/value
 * list, and delete removes the rows whose type is sync. Errors come back in the JSON body with
 * api_status false and ExceptionEnum.ERROR's code and message, while status stays true.
 */
package com.api.cloudstore;

import com.alibaba.fastjson.JSON;
import com.pritavel.dev.service.impl.ExceptionEnum;
import com.pritavel.dev.util.EcodeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import weaver.conn.RecordSet;
import weaver.hrm.User;

/**
 * 数据同步信息接口
 */
@Path("/ecode/snc")
public class EcodeSyncApi {

    /**
     * 获取cloudstore_ecode中的key映射
     */
    @GET
    @Path("/keys")
    @Produces(MediaType.TEXT_PLAIN)
    public String keys(@Context HttpServletRequest request, @Context HttpServletResponse response){
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = weaver.hrm.HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            List list = new ArrayList<>();
            RecordSet rs = new RecordSet();
            // Every row is read with no filter; the empty parameter array binds nothing.
            rs.executeQuery("select * from cloudstore_ecode", new Object[]{});
            while (rs.next()){
                // Column datakey is sent as key and datavalue as value, so the response names
                // differ from the table's; an empty table gives an empty list.
                String type = rs.getString("type");
                String key = rs.getString("datakey");
                String value = rs.getString("datavalue");
                Map<String, Object> map = new HashMap<>(3);
                map.put("type", type);
                map.put("key", key);
                map.put("value", value);
                list.add(map);
            }
            result.put("list", list);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }

    /**
     * 删除类型为sync的同步记录
     */
    @GET
    @Path("/delete")
    @Produces(MediaType.TEXT_PLAIN)
    public String delete(@Context HttpServletRequest request, @Context HttpServletResponse response){
        Map<String, Object> result = new HashMap<>();
        result.put("status", true);
        result.put("api_status", true);
        try {
            User user = weaver.hrm.HrmUserVarify.getUser(request, response);
            if (!EcodeUtil.checkUser(user)) {
                result.put("hasRight", false);
                return JSON.toJSONString(result);
            }
            // The type is bound as a parameter, only rows whose type is exactly sync are removed,
            // and no row count is returned.
            String type = "sync";
            RecordSet rs = new RecordSet();
            rs.executeUpdate("delete from cloudstore_ecode where type = ?", new Object[]{type});
        } catch (Exception e) {
            e.printStackTrace();
            result.put("api_status", false);
            result.put("code", ExceptionEnum.ERROR.getCode());
            result.put("msg", ExceptionEnum.ERROR.getMessage());
        }
        return JSON.toJSONString(result);
    }
}
