/*
 * Exposes the DemoManager operations as JAX-RS endpoints under /ecode/demo, each one a thin
 * pass-through. Every method builds its own DemoManager, so this class keeps no state between
 * requests. Each method hands over the raw servlet request and response and returns DemoManager's
 * string unchanged as a text/plain body. The endpoints that read use GET, and those that change or
 * transfer data use POST. An EcodeException that escapes any method is turned by
 * EcodeExceptionMapper into a 200 text/plain JSON reply that carries the code and msg.
 */
package com.api.cloudstore;

import com.pritavel.dev.entry.DemoManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * 应用商店与模块导入导出接口(DemoManager)
 */
@Path("/ecode/demo")
public class EcodeDemoApi {

    /**
     * GET /ecode/demo/list; a fresh DemoManager per call means nothing carries over from an
     * earlier request.
     */
    @GET
    @Path("/list")
    @Produces(MediaType.TEXT_PLAIN)
    public String list(@Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception {
        // Both the request and the response are passed, so DemoManager reads the parameters itself
        // and also has the response object.
        return new DemoManager().list(request, response);
    }

    /**
     * GET /ecode/demo/shareList; it has the same pass-through shape as list.
     */
    @GET
    @Path("/shareList")
    @Produces(MediaType.TEXT_PLAIN)
    public String shareList(@Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception {
        return new DemoManager().shareList(request, response);
    }

    /**
     * POST /ecode/demo/apply; like every handler here, it declares throws Exception, so failures
     * reach the JAX-RS runtime and EcodeException goes to EcodeExceptionMapper.
     */
    @POST
    @Path("/apply")
    @Produces(MediaType.TEXT_PLAIN)
    public String apply(@Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception {
        return new DemoManager().apply(request, response);
    }

    /**
     * POST /ecode/demo/applyProject, a separate DemoManager entry point from apply.
     */
    @POST
    @Path("/applyProject")
    @Produces(MediaType.TEXT_PLAIN)
    public String applyProject(@Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception {
        return new DemoManager().applyProject(request, response);
    }

    @POST
    @Path("/applyForApp")
    @Produces(MediaType.TEXT_PLAIN)
    public String applyForApp(@Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception {
        return new DemoManager().applyForApp(request, response);
    }

    /**
     * GET /ecode/demo/applyList; a read, unlike the POST apply endpoints above.
     */
    @GET
    @Path("/applyList")
    @Produces(MediaType.TEXT_PLAIN)
    public String applyList(@Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception {
        return new DemoManager().applyList(request, response);
    }

    @POST
    @Path("/cloneApp")
    @Produces(MediaType.TEXT_PLAIN)
    public String cloneApp(@Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception {
        return new DemoManager().cloneApp(request, response);
    }

    /**
     * POST /ecode/demo/download; the produced type is still text/plain, and the returned string
     * becomes the body.
     */
    @POST
    @Path("/download")
    @Produces(MediaType.TEXT_PLAIN)
    public String download(@Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception {
        return new DemoManager().download(request, response);
    }

    @POST
    @Path("/bindToken")
    @Produces(MediaType.TEXT_PLAIN)
    public String bindToken(@Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception {
        return new DemoManager().bindToken(request, response);
    }

    /**
     * GET /ecode/demo/checkToken, paired with the POST bindToken above.
     */
    @GET
    @Path("/checkToken")
    @Produces(MediaType.TEXT_PLAIN)
    public String checkToken(@Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception {
        return new DemoManager().checkToken(request, response);
    }

    @POST
    @Path("/moduleUpload")
    @Produces(MediaType.TEXT_PLAIN)
    public String moduleUpload(@Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception {
        return new DemoManager().moduleUpload(request, response);
    }

    /**
     * POST /ecode/demo/moduleImport, which follows moduleUpload as a separate call.
     */
    @POST
    @Path("/moduleImport")
    @Produces(MediaType.TEXT_PLAIN)
    public String moduleImport(@Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception {
        return new DemoManager().moduleImport(request, response);
    }

    @POST
    @Path("/exportZip")
    @Produces(MediaType.TEXT_PLAIN)
    public String exportZip(@Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception {
        return new DemoManager().exportZip(request, response);
    }

    /**
     * POST /ecode/demo/importZip, the counterpart of exportZip.
     */
    @POST
    @Path("/importZip")
    @Produces(MediaType.TEXT_PLAIN)
    public String importZip(@Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception {
        return new DemoManager().importZip(request, response);
    }

    @POST
    @Path("/updateDemo")
    @Produces(MediaType.TEXT_PLAIN)
    public String updateDemo(@Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception {
        return new DemoManager().updateDemo(request, response);
    }

    @POST
    @Path("/saveAssociatedId")
    @Produces(MediaType.TEXT_PLAIN)
    public String saveAssociatedId(@Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception {
        return new DemoManager().saveAssociatedId(request, response);
    }

    /**
     * POST /ecode/demo/doExport; doExport and doImport are separate DemoManager methods from
     * exportZip and importZip.
     */
    @POST
    @Path("/doExport")
    @Produces(MediaType.TEXT_PLAIN)
    public String doExport(@Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception {
        return new DemoManager().doExport(request, response);
    }

    @POST
    @Path("/doImport")
    @Produces(MediaType.TEXT_PLAIN)
    public String doImport(@Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception {
        // The last handler; any new endpoint follows the same shape of a new DemoManager plus
        // request and response.
        return new DemoManager().doImport(request, response);
    }
}
