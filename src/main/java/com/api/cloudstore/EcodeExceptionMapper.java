package com.api.cloudstore;

import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.exception.EcodeException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * An EcodeException a resource lets escape (EcodeDemoApi) answered as the module's other resources answer it: its code and msg.
 */
@Provider
public class EcodeExceptionMapper implements ExceptionMapper<EcodeException> {

    @Override
    public Response toResponse(EcodeException e) {
        JSONObject result = new JSONObject();
        result.put("status", true);
        result.put("api_status", false);
        result.put("code", e.getExceptionEnum().getCode());
        result.put("msg", e.getExceptionEnum().getMessage());
        return Response.ok(result.toJSONString(), MediaType.TEXT_PLAIN).build();
    }
}
