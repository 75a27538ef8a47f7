/*
 * Inserts rows into host tables under a nanoTime name, exports them through the demo handlers,
 * repacks the export folder into the zip shapes the importer takes, imports them again and counts
 * the rows. The value, id and count helpers read single results with RecordSet. pack, zip and add
 * build zips in memory from an export folder, and entry reads one entry back out of a zip stream.
 * Refusal tests use a guest client and malformed calls and check the returned code and api_status.
 */
package jobs;

import static host.HostTestSupport.params;
import static host.HostTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;
import com.pritavel.dev.util.EcodeUtil;

import host.HostTestSupport;
import host.HostTestSupport.Client;
import weaver.conn.RecordSet;
import weaver.file.ImageFileManager;
import weaver.workflow.form.FormManager;

/** Host artefacts exported as zips and imported again through /api/ecode/demo; linking an artefact to an app. */
public class ArtefactExchangeTest {

	/**
	 * Shared path prefix; each test appends the handler name.
	 */
	static final String DEMO = "/api/ecode/demo/";

	static final Client CODER = HostTestSupport.as("coder");

	/**
	 * Client expected to lack the right of every kind, so refusalsAndBadInput expects code 197
	 * from each of its calls.
	 */
	static final Client GUEST = HostTestSupport.as("guest");

	/** exportZip of a host row, then importZip of the exported folder, for three kinds: the row is there twice. */
	@Test
	public void exportZipThenImportZipAddsTheArtefactAgain() {
		// One name tags a row in each of three tables, so after a single import each count is
		// exactly 2.
		String n = "artefact-" + System.nanoTime();
		sql("insert into docmould (mouldname) values (?)", n);
		sql("insert into mobileappbaseinfo (skin) values (?)", n);
		// workflow_bill needs an explicit id, taken from FormManager's next form id.
		sql("insert into workflow_bill (id, namelabel, tablename, uuid) values (?, 1, ?, ?)", new FormManager().getNewFormId(), n, n);
		// Each row holds the demoType, the name of its id parameter, the row id, the table and
		// column to count by, and the data file the export must write.
		String[][] cases = {
				{ "docViewTemplate", "moduleId", id("docmould", "mouldname", n), "docmould", "mouldname", "docmould.json" },
				{ "mobileModeApp", "appId", id("mobileappbaseinfo", "skin", n), "mobileappbaseinfo", "skin", "mobileappbaseinfo.json" },
				{ "workflowChart", "formid", id("workflow_bill", "uuid", n), "workflow_bill", "uuid", "workflow_form.json" } };
		for (String[] c : cases) {
			JSONObject exp = CODER.post(DEMO + "exportZip", params("demoType", c[0], c[1], c[2], "isbill", "1", "title", n)).json();
			assertTrue(c[0] + " " + exp, exp.getBooleanValue("api_status"));
			// The export lands in filePath/appid, and importZip is given that folder path
			// directly.
			File folder = new File(exp.getString("filePath"), exp.getString("appid"));
			assertTrue(new File(folder, "datas/" + c[5]).isFile());
			JSONObject imp = CODER.post(DEMO + "importZip", params("demoType", c[0], "path", folder.getPath())).json();
			assertTrue(c[0] + " " + imp, imp.getBooleanValue("api_status"));
			// The original row plus the imported copy give 2.
			assertEquals(c[0], 2, count(c[3], c[4], n));
		}
	}

	/** A workflow's package imported under a new name: the import renames the workflow it added, though another import
	 * logged a later batch meanwhile. */
	@Test
	public void anExportedWorkflowIsImportedUnderTheGivenName() throws IOException {
		String n = "wf" + System.nanoTime();
		// Two workflows: the one to export and a bystander whose name must stay unique.
		sql("insert into workflow_base (workflowname, formid, isbill) values (?, -1, '1'), (?, -1, '1')", n, n + "other");
		JSONObject exp = CODER.post(DEMO + "exportZip", params("demoType", "workflowPath", "appId", id("workflow_base", "workflowname", n),
				"exportForm", "0", "fileName", n)).json();
		assertTrue(exp.toString(), exp.getBooleanValue("api_status"));
		File zip = new File(HostTestSupport.root(), "artefact/" + n + ".zip");
		zip.getParentFile().mkdirs();
		// The outer zip holds the export folder's zip under the name n, the shape the importer is
		// given by path here.
		Files.write(zip.toPath(), pack(n, new File(exp.getString("filePath"), exp.getString("appid"))));
		// Logs a later batch that points at the bystander workflow; the import must still rename
		// the workflow it added itself.
		sql("insert into workflow_exchange_log (batchcode) values ('99999999999999')");
		sql("insert into workflow_exchange_uid (batchcode, groupvalue) values ('99999999999999', ?)", id("workflow_base", "workflowname", n + "other"));
		JSONObject imp = CODER.post(DEMO + "importZip", params("demoType", "workflowPath", "path", zip.getPath(), "importForm", "0",
				"workflowName", n + "new", "typeId", "1", "subcompanyId", "1", "description", "d", "orderNum", "1", "formId", "5")).json();
		assertTrue(imp.toString(), imp.getBooleanValue("api_status"));
		// The workflowId answered must be the lowest id of a workflow carrying the new name.
		assertEquals(imp.getString("workflowId"), id("workflow_base", "workflowname", n + "new"));
		// The bystander keeps its name and stays a single row.
		assertEquals(1, count("workflow_base", "workflowname", n + "other"));
	}

	/** Packages as the market hands them out (a zip holding the exported app's zip): a portal element style comes back
	 * from an attachment, a data-center app from a file. */
	@Test
	public void exportedPackagesImportPortalStyleAndDataCenterApp() throws IOException {
		String n = "j16s" + System.nanoTime();
		File styles = new File(HostTestSupport.root(), "page/element/style");
		styles.mkdirs();
		String css = ".header{color:red;} .content{color:red;} .sparator td{color:red;} .tab2selected{color:red;} .tab2unselected{color:red;} .tab2{color:red;}";
		// The style XML on disk and the hpmenustyle row share the name n.
		Files.write(new File(styles, n + ".xml").toPath(), ("<style><title>" + n + "</title><desc>d</desc><css>" + css + "</css><iconLogo/>"
				+ "<iconLock/><iconUnLock/><iconRefresh/><iconSetting/><iconClose/><iconMore/><iconEsymbol/></style>").getBytes(StandardCharsets.UTF_8));
		sql("insert into hpmenustyle (styleid, menustylename) values (?, ?)", n, n);
		JSONObject exp = CODER.post(DEMO + "exportZip", params("demoType", "portalElementStyleLib", "moduleId", n)).json();
		assertTrue(exp.toString(), exp.getBooleanValue("api_status"));
		String pkg = "p" + System.nanoTime();
		// Here the package is stored as an attachment and imported by fileid instead of by path.
		int fileId = EcodeUtil.newAttachment(pkg + ".zip", pack(pkg, new File(exp.getString("filePath"), exp.getString("appid"))));
		JSONObject imp = CODER.post(DEMO + "importZip", params("demoType", "portalElementStyleLib", "fileid", "" + fileId)).json();
		assertTrue(imp.toString(), imp.getBooleanValue("api_status"));
		// The import adds a second style, so two menu style rows and two XML files start with n.
		assertEquals("2", value("select count(1) from hpmenustyle where menustylename like ?", n + "%"));
		assertEquals(2, styles.list((dir, name) -> name.startsWith(n)).length);

		sql("insert into edc_app (uuid, name, creator) values (?, ?, 2)", n, n);
		exp = CODER.post(DEMO + "exportZip", params("demoType", "dataCenterApp", "appId", id("edc_app", "name", n))).json();
		assertTrue(exp.toString(), exp.getBooleanValue("api_status"));
		// Reuses pkg as the zip name under artefact; the file is overwritten again further down.
		File zip = new File(HostTestSupport.root(), "artefact/" + pkg + ".zip");
		zip.getParentFile().mkdirs();
		Files.write(zip.toPath(), pack(pkg, new File(exp.getString("filePath"), exp.getString("appid"))));
		imp = CODER.post(DEMO + "importZip", params("demoType", "dataCenterApp", "path", zip.getPath(), "ids", "1")).json();
		assertTrue(imp.toString(), imp.getBooleanValue("api_status"));
		assertEquals(2, count("edc_app", "name", n));

		// a data-center package of two apps (the export folder zipped) brings back both
		sql("insert into edc_app (uuid, name, creator) values (?, ?, 2), (?, ?, 2)", n + "x", n + "x", n + "y", n + "y");
		exp = CODER.post(DEMO + "exportZip", params("demoType", "dataCenterApp", "appId", id("edc_app", "name", n + "x") + ","
				+ id("edc_app", "name", n + "y"))).json();
		// With two apps, the export folder is zipped directly, without the outer layer that pack
		// adds.
		Files.write(zip.toPath(), zip(new File(exp.getString("filePath"), exp.getString("appid"))));
		imp = CODER.post(DEMO + "importZip", params("demoType", "dataCenterApp", "path", zip.getPath(), "ids", "1,2")).json();
		assertTrue(imp.toString(), imp.getBooleanValue("api_status"));
		assertEquals(2, count("edc_app", "name", n + "x"));
		assertEquals(2, count("edc_app", "name", n + "y"));
	}

	/** doExport answers a download url of a zip that carries ecode.json; doImport of that attachment adds the form again. */
	@Test
	public void doExportThenDoImportAddsTheFormAgain() throws IOException {
		String n = "artefact-" + System.nanoTime();
		sql("insert into workflow_bill (id, namelabel, tablename, uuid) values (?, 1, ?, ?)", new FormManager().getNewFormId(), n, n);
		JSONObject exp = CODER.post(DEMO + "doExport", params("demoType", "workflowChart", "isbill", "1", "formid", id("workflow_bill", "uuid", n), "title", n)).json();
		assertTrue(exp.toString(), exp.getBooleanValue("api_status"));
		String url = exp.getString("url");
		assertTrue(url, url.startsWith("/weaver/weaver.file.FileDownload?fileid="));
		// The file id is everything after the first '=' of the url; for example, ...?fileid=42
		// gives 42.
		String fileId = url.substring(url.indexOf('=') + 1);
		assertEquals(200, CODER.get(url, null).status);
		// Reads ecode.json from the stored zip; entry returns empty text when it is missing, which
		// fails the check below.
		String ecode = entry(ImageFileManager.getInputStreamById(Integer.parseInt(fileId)), "ecode.json");
		assertTrue(ecode, ecode.contains("workflowChart"));
		JSONObject imp = CODER.post(DEMO + "doImport", params("demoType", "workflowChart", "fileId", fileId)).json();
		assertTrue(imp.toString(), imp.getBooleanValue("api_status"));
		assertEquals(2, count("workflow_bill", "uuid", n));
	}

	/** saveAssociatedId records the artefact id and the app id in the ref table of the kind. */
	@Test
	public void saveAssociatedIdLinksTheArtefactToTheApp() {
		String app = "j16a" + System.nanoTime();
		// Ids 7 and 8 are arbitrary; only the refid stored per appid is checked.
		assertTrue(CODER.post(DEMO + "saveAssociatedId", params("demoType", "docViewTemplate", "id", "7", "appId", app)).json().getBooleanValue("api_status"));
		assertTrue(CODER.post(DEMO + "saveAssociatedId", params("demoType", "dataCenterForm", "id", "8", "appId", app)).json().getBooleanValue("api_status"));
		assertEquals("7", value("select refid from cloudstore_docmou_ref where appid = ?", app));
		assertEquals("8", value("select refid from cloudstore_datareport_ref where appid = ?", app));
	}

	/** Without the right of the kind the handlers refuse (code 197); bad input is refused with its code. */
	@Test
	public void refusalsAndBadInput() {
		String[][] guestCalls = {
				{ "exportZip", "docViewTemplate" }, { "exportZip", "dataCenterApp" }, { "importZip", "mobileModeApp" },
				{ "doExport", "workflowChart" }, { "doImport", "workflowChart" }, { "saveAssociatedId", "docViewTemplate" } };
		for (String[] c : guestCalls) {
			// One param set carries every id parameter name the listed handlers are given.
			JSONObject r = GUEST.post(DEMO + c[0], params("demoType", c[1], "appId", "1", "moduleId", "1", "id", "1", "fileId", "1")).json();
			assertEquals(c[0] + " " + c[1] + " " + r, "197", r.getString("code"));
			assertFalse(r.getBooleanValue("api_status"));
		}
		// An unknown demoType answers 197, the same code as a missing right; no demoType at all
		// answers 101.
		assertEquals("197", CODER.post(DEMO + "exportZip", params("demoType", "noSuchKind")).json().getString("code"));
		assertEquals("101", CODER.post(DEMO + "exportZip", params()).json().getString("code"));
		assertEquals("101", CODER.post(DEMO + "importZip", params()).json().getString("code"));
		// A negative moduleId answers 111, as does a form id not found by doExport.
		assertEquals("111", CODER.post(DEMO + "exportZip", params("demoType", "docViewTemplate", "moduleId", "-5")).json().getString("code"));
		assertEquals("111", CODER.post(DEMO + "doExport", params("demoType", "workflowChart", "isbill", "1", "formid", "5")).json().getString("code"));
		assertEquals("134", CODER.post(DEMO + "doImport", params("demoType", "workflowChart")).json().getString("code"));
		// A file id with no stored attachment answers 111 and api_status false.
		JSONObject missing = CODER.post(DEMO + "doImport", params("demoType", "workflowChart", "fileId", "987654")).json();
		assertEquals(missing.toString(), "111", missing.getString("code"));
		assertFalse(missing.getBooleanValue("api_status"));
		JSONObject noApp = CODER.post(DEMO + "saveAssociatedId", params("demoType", "docViewTemplate", "id", "1")).json();
		assertEquals("134", noApp.getString("code"));
		assertFalse(noApp.getBooleanValue("api_status"));
	}

	/** The first column of the first row. */
	static String value(String sql, Object... values) {
		// Runs the query with bound values and reads column 1 of the first row as text, so a count
		// comes back as, say, "2".
		RecordSet rs = new RecordSet();
		rs.executeQuery(sql, values);
		rs.next();
		return rs.getString(1);
	}

	/** The id of the first row of table whose column col is value. */
	static String id(String table, String col, String value) {
		// Table and column are spliced into the SQL and only the value is bound; min(id) picks the
		// lowest id when several rows match.
		return value("select min(id) from " + table + " where " + col + " = ?", value);
	}

	static int count(String table, String col, String value) {
		// Parses the count text from value into an int.
		return Integer.parseInt(value("select count(1) from " + table + " where " + col + " = ?", value));
	}

	/** A market package: zip <name>/ holding the zip of the app folder (<appid>/...). */
	static byte[] pack(String name, File app) throws IOException {
		ByteArrayOutputStream outer = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(outer)) {
			// The outer zip holds one entry, name/appid.zip, whose bytes are the folder's zip;
			// name p1 with folder abc gives the entry p1/abc.zip.
			zip.putNextEntry(new ZipEntry(name + "/" + app.getName() + ".zip"));
			zip.write(zip(app));
		}
		return outer.toByteArray();
	}

	/** The zip of the app folder (<appid>/...). */
	static byte[] zip(File app) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Entry names start with the folder's own name, so the zip unpacks to appid/...
			add(zip, app, app.getName() + "/");
		}
		return bytes.toByteArray();
	}

	private static void add(ZipOutputStream zip, File dir, String prefix) throws IOException {
		// Recurses into subfolders, extending the prefix; only files become entries, so empty
		// folders leave no trace.
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				add(zip, f, prefix + f.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + f.getName()));
				zip.write(Files.readAllBytes(f.toPath()));
			}
		}
	}

	/** The text of the entry whose name ends with name, or "". */
	static String entry(InputStream in, String name) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(in)) {
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				// Matched by suffix, so the entry is found in whatever folder holds it; the first
				// match wins.
				if (e.getName().endsWith(name)) {
					// ZipInputStream ends reading at the end of the current entry, so only that
					// entry's bytes are decoded.
					return new String(ByteStreams.toByteArray(zip), StandardCharsets.UTF_8);
				}
			}
		}
		return "";
	}
}
