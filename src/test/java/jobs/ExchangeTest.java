/*
 * Exercises the export, import and upgrade-package endpoints of the host as "coder". It builds
 * apps with files and resources, downloads the produced zips over HTTP, and opens them in memory.
 * It checks what they contain and that importing with cover restores deleted or changed apps. A
 * dropped upgrade package is installed by a scan once, until delPlugin clears that record. An app
 * imported as a market app cannot be exported. The helpers in the first section build on
 * HostTestSupport and are also used elsewhere. File contents are compared through
 * HostTestSupport.content.
 */
package jobs;

import static host.HostTestSupport.assertNoRight;
import static host.HostTestSupport.content;
import static host.HostTestSupport.idOf;
import static host.HostTestSupport.newApp;
import static host.HostTestSupport.newType;
import static host.HostTestSupport.params;
import static host.HostTestSupport.read;
import static host.HostTestSupport.tree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;

import host.HostTestSupport;
import host.HostTestSupport.Client;
import weaver.file.ImageFileManager;

/** Export, import, upgrade packages, install dropped packages. */
public class ExchangeTest {

	/**
	 * Requests go out as "coder"; guest refusals use a separate client.
	 */
	static final Client CODER = HostTestSupport.as("coder");

	// ---- what the tests share (also used by VersionTest) ----

	static void addFile(String folderId, String name, String content) {
		// The same text is sent as source and compiled content, so a later read returns exactly
		// the given string.
		CODER.post("/api/cloudstore/ecode/addFile", params("folderId", folderId, "name", name, "type", "js", "content", content,
				"compiledContent", content));
	}

	static void updateFile(String appId, String name, String content) {
		// Finds the file id by name in the app's folder tree before updating; the name must exist
		// in that app.
		CODER.post("/api/cloudstore/ecode/updateFile", params("id", idOf(tree(CODER, "folderId", appId), "childFile", name),
				"content", content, "compiledContent", content));
	}

	/**
	 * Takes everything after "fileid=", whose seven characters are skipped; for "/x?fileid=42"
	 * this yields "42".
	 */
	static String fileId(String downloadUrl) {
		return downloadUrl.substring(downloadUrl.indexOf("fileid=") + 7);
	}

	/**
	 * Relative URLs from the host are fetched from localhost on the test host's port.
	 */
	static byte[] download(String url) throws Exception {
		InputStream in = new URL("http://localhost:" + HostTestSupport.port() + url).openStream();
		byte[] bytes = ByteStreams.toByteArray(in);
		in.close();
		return bytes;
	}

	/** Entry name (without the package's top folder) to bytes. */
	static Map<String, byte[]> unzip(byte[] zip) throws Exception {
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
			entries.put(e.getName().substring(e.getName().indexOf('/') + 1), ByteStreams.toByteArray(in));
		}
		in.close();
		return entries;
	}

	/**
	 * The params JSON maps the app id to autoRelease "n"; the returned attachId is used as a
	 * download URL, or null when the host refuses.
	 */
	static String upgradePackage(String appId) {
		return CODER.post("/api/ecode/type/upgradePackage", params("params", "{\"" + appId + "\":{\"autoRelease\":\"n\"}}")).json()
				.getString("attachId");
	}

	/**
	 * Builds the impOp JSON for an import, e.g. cover("a","b") gives
	 * {"a":{"cover":"y"},"b":{"cover":"y"}}, asking that each listed app be overwritten.
	 */
	static String cover(String... appIds) {
		JSONObject op = new JSONObject();
		for (String id : appIds) {
			op.put(id, JSON.parseObject("{\"cover\":\"y\"}"));
		}
		return op.toJSONString();
	}

	// ---- the jobs ----

	@Test
	public void exportedAppsComeBackAfterDeleteAndImport() throws Exception {
		String type = newType();
		String a = newApp(CODER, type, "XA");
		String b = newApp(CODER, type, "XB");
		addFile(a, "a.js", "var a = 1;");
		addFile(b, "b.js", "var b = 2;");
		String resources = idOf(tree(CODER, "folderId", a), "childFolder", "resources");
		// Uploads x.css into the "resources" folder of app a, so the export must carry a resource
		// as well as code files.
		CODER.postMultipart("/api/ecode/resource/upload", params("folderId", resources, "appId", a), "file", "x.css",
				"a{}".getBytes(StandardCharsets.UTF_8));

		String url = CODER.post("/api/ecode/type/export", params("folderIds", a + "," + b)).json().getString("url");
		byte[] pkg = download(url);
		Map<String, byte[]> zip = unzip(pkg);
		// The package must hold ecode.json, each app's files under its id, and the resource under
		// the entry name shown.
		assertTrue(zip.keySet().toString(), zip.containsKey("ecode.json") && zip.containsKey(a + "/a.js") && zip.containsKey(b + "/b.js")
				&& zip.containsKey(a + "/${resources/${x.css"));
		// the package comes back through the host's upload
		String fileId = CODER.postMultipart("/upload", null, "file", "pkg.zip", pkg).json().getString("fileid");

		// importCheck lists both apps as children of the first type in the package.
		JSONArray apps = CODER.post("/api/ecode/type/importCheck", params("fileId", fileId)).json().getJSONArray("typeList")
				.getJSONObject(0).getJSONArray("children");
		assertEquals(2, apps.size());
		for (String id : new String[] { a, b }) {
			// Both apps are deleted and the released CSS file is removed, so only the import can
			// bring them back.
			CODER.post("/api/cloudstore/ecode/logicalDeleteFolder", params("folderId", id));
		}
		File css = new File(HostTestSupport.root(), "cloudstore/release/" + a + "/resources/x.css");
		assertTrue(css.delete());
		assertTrue(tree(CODER, "typeId", type).getJSONArray("childFolder").isEmpty());

		// Importing with cover restores both apps under their old ids and names, their file
		// contents, the resource entry and the released CSS file.
		JSONObject r = CODER.post("/api/ecode/type/importDemo", params("fileId", fileId, "impOp", cover(a, b))).json();
		assertTrue(r.toString(), r.getBooleanValue("api_status"));
		assertEquals(a, idOf(tree(CODER, "typeId", type), "childFolder", "XA"));
		assertEquals(b, idOf(tree(CODER, "typeId", type), "childFolder", "XB"));
		assertEquals("var a = 1;", content(CODER, a, "a.js"));
		assertEquals("var b = 2;", content(CODER, b, "b.js"));
		resources = idOf(tree(CODER, "folderId", a), "childFolder", "resources");
		assertEquals("x.css", tree(CODER, "folderId", resources).getJSONArray("resources").getJSONObject(0).getString("name"));
		assertEquals("a{}", read(css));
	}

	@Test
	public void wholeSystemAndLegacyExportImport() throws Exception {
		String type = newType();
		String c = newApp(CODER, type, "XC");
		addFile(c, "c.js", "one");

		// The whole-system export must include the new app's file.
		String all = CODER.get("/api/ecode/type/allExport", null).json().getString("url");
		assertTrue(unzip(download(all)).containsKey(c + "/c.js"));

		// The legacy /api/ecode/test endpoint selects the action by "flag"; its importCheck takes
		// the file id taken from the export URL and reports the app as existing.
		String url = CODER.get("/api/ecode/test", params("flag", "export", "folderIds", c, "withType", "y")).json().getString("url");
		assertTrue(unzip(download(url)).containsKey(c + "/c.js"));
		JSONObject app = CODER.get("/api/ecode/test", params("flag", "importCheck", "folderIds", fileId(url))).json()
				.getJSONObject("datas").getJSONArray("typeList").getJSONObject(0).getJSONArray("children").getJSONObject(0);
		assertEquals(c, app.getString("id"));
		assertTrue(app.getBooleanValue("exist"));

		// The file is changed before allImport with cover, which must bring back the exported text
		// "one".
		updateFile(c, "c.js", "two");
		JSONObject r = CODER.post("/api/ecode/type/allImport", params("fileId", fileId(url), "impOp", cover(c))).json();
		assertTrue(r.toString(), r.getBooleanValue("api_status"));
		assertEquals("one", content(CODER, c, "c.js"));
	}

	@Test
	public void upgradePackagesHoldOnePackagePerApp() throws Exception {
		String type = newType();
		String d = newApp(CODER, type, "XD");
		String e = newApp(CODER, type, "XE");
		addFile(d, "d.js", "var d;");
		String dir = "ecology/cloudstore/autorelease/";

		// An upgrade package for d holds only d's inner zip under the autorelease folder, not the
		// zip of e from the same type.
		Map<String, byte[]> zip = unzip(download(upgradePackage(d)));
		assertFalse(zip.containsKey(dir + e + ".zip"));
		Map<String, byte[]> inner = unzip(zip.get(dir + d + ".zip"));
		// The inner zip has a config.json carrying the requested autoRelease "n" for d, the app's
		// files, ecode.json and pinyin.json.
		assertEquals("n", JSON.parseObject(new String(inner.get("config.json"), StandardCharsets.UTF_8)).getJSONObject(d)
				.getString("autoRelease"));
		assertEquals("var d;", new String(inner.get(d + "/d.js"), StandardCharsets.UTF_8));
		assertTrue(inner.containsKey("ecode.json") && inner.containsKey("pinyin.json"));

		// A package for the whole type holds an inner zip for each of its apps.
		String url = CODER.post("/api/ecode/type/caseUpgradePackage", params("typeId", type, "autoRelease", "n")).json().getString("attachId");
		zip = unzip(download(url));
		assertTrue(zip.keySet().toString(), zip.containsKey(dir + d + ".zip") && zip.containsKey(dir + e + ".zip"));
	}

	@Test
	public void scanInstallsADroppedPackageOnceUntilForgotten() throws Exception {
		String f = newApp(CODER, newType(), "XF");
		addFile(f, "f.js", "orig");
		// The inner package is taken while f.js still reads "orig", and the file is changed
		// afterwards.
		byte[] pkg = unzip(download(upgradePackage(f))).get("ecology/cloudstore/autorelease/" + f + ".zip");
		updateFile(f, "f.js", "changed");
		// Writing the package into cloudstore/autorelease makes it a dropped package for the scan
		// to pick up.
		File drop = new File(HostTestSupport.root(), "cloudstore/autorelease/" + f + ".zip");
		drop.getParentFile().mkdirs();
		Files.write(drop.toPath(), pkg);
		try {
			// The first scan installs the package, bringing back "orig".
			assertTrue(CODER.get("/api/ecode/scanUpgradePackage", null).json().containsKey("initTime"));
			assertEquals("orig", content(CODER, f, "f.js"));

			updateFile(f, "f.js", "changed");
			// A second scan does not install the same package again, so the change stays.
			CODER.get("/api/ecode/scanUpgradePackage", null);
			assertEquals("changed", content(CODER, f, "f.js"));

			// delPlugin forgets the installed package, so the next scan installs it once more.
			assertTrue(CODER.get("/api/ecode/delPlugin", params("folderId", f)).json().getBooleanValue("api_status"));
			CODER.get("/api/ecode/scanUpgradePackage", null);
			assertEquals("orig", content(CODER, f, "f.js"));
		} finally {
			// Removes the dropped file and forgets the package even on failure, so later scans are
			// not affected.
			drop.delete();
			CODER.get("/api/ecode/delPlugin", params("folderId", f));
		}
	}

	// ---- rules ----

	/** An app package of the market (its app node has caseType "app") is imported as a licensed ("grand") app. */
	@Test
	public void licensedAppIsNeverExported() throws Exception {
		String type = newType();
		String g = newApp(CODER, type, "XG");
		addFile(g, "g.js", "var g;");
		byte[] zip = download(CODER.post("/api/ecode/type/export", params("folderIds", g)).json().getString("url"));
		ByteArrayOutputStream market = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(market);
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		// Copies the exported zip entry by entry, changing only ecode.json so that the first app
		// node gets caseType "app".
		for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
			out.putNextEntry(new ZipEntry(e.getName()));
			byte[] data = ByteStreams.toByteArray(in);
			if (e.getName().endsWith("/ecode.json")) {
				JSONObject ecode = JSON.parseObject(new String(data, StandardCharsets.UTF_8));
				ecode.getJSONArray("datas").getJSONObject(0).getJSONArray("children").getJSONObject(0).put("caseType", "app");
				data = ecode.toJSONString().getBytes(StandardCharsets.UTF_8);
			}
			out.write(data);
		}
		out.close();
		// The rewritten zip is stored through ImageFileManager, whose saveImageFile returns the
		// file id that importDemo takes.
		ImageFileManager upload = new ImageFileManager();
		upload.setImagFileName("XG.zip");
		upload.setData(market.toByteArray());
		CODER.post("/api/ecode/type/importDemo", params("fileId", String.valueOf(upload.saveImageFile()), "impOp", cover(g)));
		JSONArray apps = tree(CODER, "typeId", type).getJSONArray("childFolder");
		// The imported app is marked with grand "y".
		assertEquals("y", apps.getJSONObject(0).getString("grand"));

		JSONObject r = CODER.post("/api/ecode/type/export", params("folderIds", g)).json();
		// Export of the licensed app is refused with code "193" and no URL. The legacy export and
		// the upgrade package yield no URL, and the app has no versions.
		assertEquals("193", r.getString("code"));
		assertNull(r.get("url"));
		assertNull(CODER.get("/api/ecode/test", params("flag", "export", "folderIds", g)).json().get("url"));
		assertNull(upgradePackage(g));
		assertTrue(CODER.get("/api/ecode/version/list", params("appId", g)).json().getJSONArray("datas").isEmpty());
	}

	@Test
	public void guestIsRefusedAndBadInputIsReported() {
		Client guest = HostTestSupport.as("guest");
		Map<String, String> none = new HashMap<String, String>();
		// Each export, import and package endpoint must refuse guest, whether reached by POST or
		// GET.
		for (String path : new String[] { "export", "importCheck", "importDemo", "allImport", "upgradePackage", "caseUpgradePackage" }) {
			assertNoRight(path, guest.post("/api/ecode/type/" + path, none).json());
		}
		for (String path : new String[] { "type/allExport", "test", "scanUpgradePackage", "delPlugin" }) {
			assertNoRight(path, guest.get("/api/ecode/" + path, none).json());
		}

		// A path-like folder id gives "101". An unknown file id gives "100" from importCheck and
		// "151" from both imports; allImport reports it under "errCode" rather than "code".
		assertEquals("101", CODER.post("/api/ecode/type/export", params("folderIds", "../x")).json().getString("code"));
		assertEquals("100", CODER.post("/api/ecode/type/importCheck", params("fileId", "999999")).json().getString("code"));
		assertEquals("151", CODER.post("/api/ecode/type/importDemo", params("fileId", "999999", "impOp", "{}")).json().getString("code"));
		assertEquals("151", CODER.post("/api/ecode/type/allImport", params("fileId", "999999", "impOp", "{}")).json().getString("errCode"));
	}
}
