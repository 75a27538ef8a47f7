/* Stand-in for the host platform's start-up: tables, sign-in, attachment upload and download, the module's REST API and static files on Jetty. */
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EnumSet;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.servlet.ServletContainer;

import com.alibaba.fastjson.JSONObject;
import com.engine.edc.util.UUID;
import com.google.common.io.ByteStreams;
import com.pritavel.dev.entry.PluginManager;
import com.pritavel.dev.service.impl.CodingService;
import com.pritavel.dev.task.EcodeDevelopTaskSchedule;
import com.pritavel.ecode.task.EcodeReleaseTask;

import weaver.conn.ConnectionPool;
import weaver.conn.RecordSet;
import weaver.file.FileUpload;
import weaver.file.ImageFileManager;
import weaver.general.GCONST;
import weaver.general.Util;
import weaver.hrm.HrmUserVarify;
import weaver.hrm.User;

public class HostServer {

	/** Jersey warns on every form POST that FormFilter has read the body; the warning is expected. */
	private static final Logger JERSEY_FORM_LOG = Logger.getLogger("org.glassfish.jersey.servlet.WebComponent");

	/** System properties: host.port (8080), host.root (target/root/), host.jdbc (an H2 file under the root folder). */
	public static void main(String[] args) throws Exception {
		Server server = start(Integer.getInteger("host.port", 8080));
		System.out.println("Host stand-in on http://localhost:" + port(server) + "/ (root " + GCONST.getRootPath() + ")");
		server.join();
	}

	/** Creates the tables when absent and starts Jetty on port (0: a free port, see port(server)). */
	public static Server start(int port) throws Exception {
		JERSEY_FORM_LOG.setLevel(Level.SEVERE);
		String root = GCONST.getRootPath();
		new File(root).mkdirs();
		createTables();
		// The host's installation holds the pass code of WEB-INF/code.key (LicenseManager.updateCode); a new one is random.
		File codeKey = new File(root, "WEB-INF" + File.separator + "code.key");
		if (!codeKey.exists()) {
			codeKey.getParentFile().mkdirs();
			Files.write(codeKey.toPath(), UUID.randomKey().substring(0, 16).getBytes("UTF-8"));
		}

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/");
		// The database (db/) and the attachment store (filesystem/) lie in the root folder too; the host does not publish them.
		context.setProtectedTargets(new String[] { "/WEB-INF", "/META-INF", "/db", "/filesystem" });
		context.setMaxFormContentSize(50 * 1024 * 1024);

		ServletHolder api = new ServletHolder(new ServletContainer());
		api.setInitParameter("jersey.config.server.provider.packages", "com.api.cloudstore");
		MultipartConfigElement multipart = new MultipartConfigElement(System.getProperty("java.io.tmpdir"));
		api.getRegistration().setMultipartConfig(multipart);
		context.addServlet(api, "/api/*");
		context.addFilter(new FilterHolder(new FormFilter()), "/api/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(new ServletHolder(new LoginServlet()), "/login");
		context.addServlet(new ServletHolder(new DownloadServlet()), "/weaver/weaver.file.FileDownload");
		ServletHolder upload = new ServletHolder(new UploadServlet());
		upload.getRegistration().setMultipartConfig(multipart);
		context.addServlet(upload, "/upload");
		// The app-market stand-in.
		ServletHolder market = new ServletHolder(new MarketServlet());
		market.getRegistration().setMultipartConfig(multipart);
		context.addServlet(market, "/market/*");
		ServletHolder files = new ServletHolder(new DefaultServlet());
		files.setInitParameter("resourceBase", root);
		files.setInitParameter("dirAllowed", "false");
		context.addServlet(files, "/");

		Server server = new Server(port);
		server.setHandler(context);
		server.start();
		// The app market and the forum of the statistics topic list are the market stand-in, unless set otherwise.
		for (String setting : new String[] { "weaverecode.cloudstoreurl", "weaverecode.forumurl", "weaverecode.forumtesturl" }) {
			if (System.getProperty(setting) == null) {
				System.setProperty(setting, "http://localhost:" + port(server) + "/market");
			}
		}
		startModule();
		return server;
	}

	/** The module's own start-up code, which the host calls: first-run setup (with the official plugin groups), the release queue, the develop-authorization check, the import folder. */
	static void startModule() {
		new CodingService().init();
		new CodingService().initOfficialPlugin();
		EcodeReleaseTask.start();
		EcodeDevelopTaskSchedule.start();
		new PluginManager().scanEcode();
	}

	public static int port(Server server) {
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** The module's tables, then the host's tables and seed rows; each part only when its first table is absent. */
	static void createTables() throws IOException, SQLException {
		if (!tableExists("cloudstore_foldertype")) {
			runScript("ecode-schema.sql");
		}
		if (!tableExists("hrmresource")) {
			runScript("host-schema.sql");
			runScript("host-seed.sql");
		}
	}

	private static boolean tableExists(String table) {
		RecordSet rs = new RecordSet();
		rs.executeQuery("select count(1) as n from information_schema.tables where lower(table_name) = ?", table);
		return rs.next() && rs.getInt("n") > 0;
	}

	/** Runs a classpath script: statements end with ";" at the end of a line, lines starting with "--" are comments. */
	private static void runScript(String resource) throws IOException, SQLException {
		InputStream in = HostServer.class.getClassLoader().getResourceAsStream(resource);
		if (in == null) {
			throw new IOException("missing resource " + resource);
		}
		String text;
		try {
			text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
		Connection conn = ConnectionPool.getDataSource().getConnection();
		try {
			Statement st = conn.createStatement();
			for (String sql : text.replaceAll("(?m)^--.*$", "").split(";\\s*(\\n|$)")) {
				if (!sql.trim().isEmpty()) {
					st.execute(sql);
				}
			}
			st.close();
		} finally {
			conn.close();
		}
	}

	/** Reads the form parameters of a url-encoded POST before Jersey takes the body, so that request.getParameter sees them. */
	static class FormFilter implements Filter {

		public void init(FilterConfig config) {
		}

		public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
			String type = req.getContentType();
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				req.getParameterMap();
			}
			chain.doFilter(req, resp);
		}

		public void destroy() {
		}
	}

	/** Sign-in stand-in: loginid + password against hrmresourcemanager, then hrmresource; the user goes into the session. */
	static class LoginServlet extends HttpServlet {

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			doPost(req, resp);
		}

		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String loginId = req.getParameter("loginid");
			String password = req.getParameter("password");
			int id = -1;
			for (String table : new String[]{"hrmresourcemanager", "hrmresource"}) {
				RecordSet rs = new RecordSet();
				rs.executeQuery("select id from " + table + " where loginid = ? and password = ?", loginId, password);
				if (rs.next()) {
					id = rs.getInt("id");
					break;
				}
			}
			JSONObject result = new JSONObject();
			result.put("status", id > 0);
			if (id > 0) {
				req.getSession(true).setAttribute("weaver_user@bean", new User(id));
				result.put("userId", id);
			} else {
				resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
				result.put("msg", "wrong loginid or password");
			}
			resp.setContentType("application/json;charset=UTF-8");
			resp.getWriter().write(result.toJSONString());
		}
	}

	/** Attachment upload of a signed-in user: multipart field "file", stored through FileUpload; answers {"status":true,"fileid":N}. */
	static class UploadServlet extends HttpServlet {

		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			JSONObject result = new JSONObject();
			if (HrmUserVarify.getUser(req, resp) == null) {
				resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			} else {
				String fileId = new FileUpload(req, "UTF-8", false).uploadFiles("file");
				if (fileId.isEmpty()) {
					resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				} else {
					result.put("fileid", Integer.parseInt(fileId));
				}
			}
			result.put("status", result.containsKey("fileid"));
			resp.setContentType("application/json;charset=UTF-8");
			resp.getWriter().write(result.toJSONString());
		}
	}

	/** Attachment download: /weaver/weaver.file.FileDownload?fileid=N. */
	static class DownloadServlet extends HttpServlet {

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			int id = Util.getIntValue(req.getParameter("fileid"));
			InputStream in = ImageFileManager.getInputStreamById(id);
			if (in == null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			try {
				RecordSet rs = new RecordSet();
				rs.executeQuery("select imagefilename, imagefiletype from imagefile where imagefileid = ?", id);
				rs.next();
				String type = rs.getString("imagefiletype");
				resp.setContentType(type == null || type.isEmpty() ? "application/octet-stream" : type);
				String name = URLEncoder.encode(String.valueOf(rs.getString("imagefilename")), "UTF-8").replace("+", "%20");
				resp.setHeader("Content-Disposition", "inline; filename*=UTF-8''" + name);
				ByteStreams.copy(in, resp.getOutputStream());
			} finally {
				in.close();
			}
		}
	}
}
