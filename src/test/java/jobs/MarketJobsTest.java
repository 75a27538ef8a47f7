/*
 * Drives the market jobs under /api/ecode/demo/ and the upgrade, usage-report and statistics
 * routes end to end as the coder client. Each test then checks the JSON replies, the group tree,
 * released files under the test root and the market's own market.json. The helpers run in a fixed
 * order: newApp builds an app with index.js and an image-linking index.md, token binds a fresh
 * market account, and apply submits the app and returns the market id that cloneApp needs. Each
 * test makes its own new groups, so one test's apps do not turn up in another test's lists. The
 * upgrade and signature tests undo their file and key changes in finally blocks.
 */
package jobs;

import static host.HostTestSupport.assertNoRight;
import static host.HostTestSupport.content;
import static host.HostTestSupport.find;
import static host.HostTestSupport.idOf;
import static host.HostTestSupport.newType;
import static host.HostTestSupport.params;
import static host.HostTestSupport.read;
import static host.HostTestSupport.tree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.service.impl.ExceptionEnum;

import host.HostTestSupport;
import host.HostTestSupport.Client;
import weaver.conn.RecordSet;

/** The jobs that talk to the app market (its stand-in at /market). */
public class MarketJobsTest {

	/**
	 * Shared client acting as the coder user; every market call goes through it unless a test
	 * needs the guest or sysadmin user.
	 */
	static final Client CODER = HostTestSupport.as("coder");

	/**
	 * Prefix of the market job routes; tests append the job name, e.g. DEMO + "apply" gives
	 * /api/ecode/demo/apply.
	 */
	static final String DEMO = "/api/ecode/demo/";

	// ---- what the tests share ----

	/** A new app in the group with index.js (content) and an index.md showing an image. */
	static String newApp(String typeId, String name, String content) {
		// The returned folder id is the folderId of both files below, so the app has to exist
		// before they are added.
		String appId = HostTestSupport.newApp(CODER, typeId, name);
		// Sends the same text as source and compiled form, so a test can find it both in the
		// editor content and in the released index.js.
		CODER.post("/api/cloudstore/ecode/addFile", params("folderId", appId, "name", "index", "type", "js", "content", content,
				"compiledContent", content));
		// The image link matters: checksTheInputBeforeTalkingToTheMarket shows that apply refuses
		// an app without a picture with IMAGE_NOT_EXISTS.
		CODER.post("/api/cloudstore/ecode/addFile", params("folderId", appId, "name", "index", "type", "md",
				"content", "# " + name + "\n![shot](http://localhost/shot.png)"));
		return appId;
	}

	/** A market token of a fresh account. */
	static String token() {
		// Suffixing System.nanoTime() gives each call a new account, e.g. a123456789 with password
		// pw; the reply's cs_token is the key the market jobs take.
		return CODER.post(DEMO + "bindToken", params("account", "a" + System.nanoTime(), "password", "pw")).json().getString("cs_token");
	}

	/** Submits the app to the market; answers the market's id of it. */
	static String apply(String appId, String cs_token) {
		// title, description and releaseNotes are all needed, since a call without them is refused
		// with INVALID_PARAMS. The description d<appId> lets a list search by that keyword match
		// exactly this app.
		JSONObject r = CODER.post(DEMO + "apply", params("folderId", appId, "cs_token", cs_token, "title", "T" + appId,
				"description", "d" + appId, "releaseNotes", "first")).json();
		// On failure the whole reply goes into the message, so a refused submission shows its
		// code.
		assertTrue(r.toString(), r.getBooleanValue("api_status"));
		return r.getString("id");
	}

	/** What the market stand-in keeps (<root>/market/market.json). */
	static JSONObject market() throws Exception {
		// The market writes its state under the test root; tests count its demos, reports and
		// applies arrays to see what reached it.
		return JSON.parseObject(read(new File(HostTestSupport.root(), "market/market.json")));
	}

	/**
	 * A refusal must carry the given error code, compared as a string, and api_status false; each
	 * check prints the reply when it fails.
	 */
	static void assertRefused(ExceptionEnum e, JSONObject r) {
		assertEquals(r.toString(), e.getCode(), r.getString("code"));
		assertFalse(r.toString(), r.getBooleanValue("api_status"));
	}

	// ---- one test per job ----

	@Test
	public void submitsAnAppListsItAndInstallsItIntoAnotherGroup() throws Exception {
		// The app is made in from and installed into to, so the install has to show up in another
		// group's tree.
		String from = newType();
		String to = newType();
		String app = newApp(from, "shop", "console.log('v1');");
		String cs_token = token();
		String id = apply(app, cs_token);

		// The public list, shareList and the mine list (which needs the token) each find exactly
		// one match for the keyword d<appId>.
		JSONObject list = CODER.get(DEMO + "list", params("keyword", "d" + app)).json();
		assertEquals(list.toString(), 1, list.getIntValue("count"));
		assertEquals(app, list.getJSONArray("demoList").getJSONObject(0).getString("folderId"));
		assertEquals(1, CODER.get(DEMO + "shareList", params("keyword", "d" + app)).json().getIntValue("count"));
		assertEquals(1, CODER.get(DEMO + "list", params("listType", "mine", "cs_token", cs_token, "keyword", "d" + app)).json().getIntValue("count"));

		// autoRelease y also asks for a release, which the check of
		// cloudstore/release/<app>/index.js at the end relies on.
		JSONObject r = CODER.post(DEMO + "cloneApp", params("id", id, "folderId", app, "typeId", to, "cs_token", cs_token, "autoRelease", "y")).json();
		// The install keeps the app's folder id, so the same id appears in the target group under
		// the name shop.
		assertEquals(r.toString(), app, r.getString("folderId"));
		assertEquals(app, idOf(tree(CODER, "typeId", to), "childFolder", "shop"));
		assertEquals("console.log('v1');", content(CODER, app, "index.js"));
		String released = read(new File(HostTestSupport.root(), "cloudstore/release/" + app + "/index.js"));
		assertTrue(released, released.contains("v1"));
	}

	@Test
	public void updatesAnInstalledAppToTheMarketVersion() throws Exception {
		// The market keeps console.log('market'); after a local edit, updateDemo with the app id
		// has to bring the file back to that text.
		String app = newApp(newType(), "upd", "console.log('market');");
		apply(app, token());
		// updateFile takes the file's own id, so it is looked up in the app's tree by name first.
		String file = idOf(tree(CODER, "folderId", app), "childFile", "index.js");
		CODER.post("/api/cloudstore/ecode/updateFile", params("id", file, "content", "console.log('local');"));
		assertEquals("console.log('local');", content(CODER, app, "index.js"));

		assertTrue(CODER.post(DEMO + "updateDemo", params("appid", app)).json().getBooleanValue("api_status"));
		assertEquals("console.log('market');", content(CODER, app, "index.js"));
	}

	@Test
	public void submitsAWholeGroup() throws Exception {
		String type = newType();
		newApp(type, "p1", "1;");
		String cs_token = token();
		// The first group submission is expected to fail because its document is missing a
		// picture. The reply names Proj文档>index.md, and the folder Proj文档 (title plus 文档) exists
		// in the group afterwards.
		JSONObject first = CODER.post(DEMO + "applyProject", params("typeId", type, "cs_token", cs_token, "title", "Proj",
				"description", "d", "releaseNotes", "r")).json();
		assertFalse(first.getBooleanValue("api_status"));
		String doc = idOf(tree(CODER, "typeId", type), "childFolder", "Proj文档");
		assertTrue(first.getString("msg"), doc != null && first.getString("msg").contains("Proj文档>index.md"));
		// Writes an image link into the first file of that document folder, so the second try
		// passes the picture check.
		CODER.post("/api/cloudstore/ecode/updateFile", params("id", tree(CODER, "folderId", doc).getJSONArray("childFile").getJSONObject(0).getString("id"),
				"content", "# Proj\n![p](http://localhost/p.png)"));

		JSONObject r = CODER.post(DEMO + "applyProject", params("typeId", type, "cs_token", cs_token, "title", "Proj",
				"description", "d", "releaseNotes", "r")).json();
		assertTrue(r.toString(), r.getBooleanValue("api_status"));
		// A first submission is numbered 1.0.
		assertEquals("1.0", r.getString("newVersion"));
		// The returned id minus one is used as the index into demos, e.g. id 3 is element 2; that
		// entry holds the group id as folderId and businessType project.
		JSONObject kept = market().getJSONArray("demos").getJSONObject(r.getIntValue("id") - 1);
		assertEquals(type, kept.getString("folderId"));
		assertEquals("project", kept.getString("businessType"));
	}

	@Test
	public void publishesAndFetchesAPortalTheme() throws Exception {
		String app = newApp(newType(), "theme", "1;");
		// demotype portalTheme publishes the app as a theme; the reply's id is what moduleImport
		// takes as ids.
		JSONObject up = CODER.post(DEMO + "moduleUpload", params("demotype", "portalTheme", "appId", app, "title", "Theme",
				"cs_token", token())).json();
		assertTrue(up.toString(), up.getBooleanValue("api_status"));

		String to = newType();
		// Importing into a fresh group must create a folder named theme there and release its
		// index.js under cloudstore/release/<new folder id>.
		JSONObject r = CODER.post(DEMO + "moduleImport", params("ids", up.getString("id"), "demotype", "portalTheme", "typeId", to)).json();
		assertTrue(r.toString(), r.getBooleanValue("api_status"));
		String installed = idOf(tree(CODER, "typeId", to), "childFolder", "theme");
		assertNotNull(installed);
		assertTrue(new File(HostTestSupport.root(), "cloudstore/release/" + installed + "/index.js").isFile());
	}

	@Test
	public void publishesAHostArtefactFromItsExportFolderOnly() throws Exception {
		// A unique mould name, so the id lookup by mouldname finds only this row.
		String n = "m" + System.nanoTime();
		HostTestSupport.sql("insert into docmould (mouldname) values (?)", n);
		// exportZip answers appid and filePath, the export folder that moduleUpload is then
		// allowed to publish from.
		JSONObject exp = CODER.post(DEMO + "exportZip", params("demoType", "docViewTemplate", "moduleId",
				ArtefactExchangeTest.id("docmould", "mouldname", n), "title", n)).json();
		String cs_token = token();
		JSONObject up = CODER.post(DEMO + "moduleUpload", params("demotype", "docViewTemplate", "appId", exp.getString("appid"), "title", n,
				"filePath", exp.getString("filePath"), "cs_token", cs_token)).json();
		assertTrue(up.toString(), up.getBooleanValue("api_status"));
		// a folder outside the root and the file system folder
		File outside = Files.createTempDirectory("outside").toFile();
		// The temp folder holds one file so it is not empty; passing its name as appId and its
		// parent as filePath must still be refused with ILLEGAL_PARAMS.
		Files.write(new File(outside, "a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
		assertRefused(ExceptionEnum.ILLEGAL_PARAMS, CODER.post(DEMO + "moduleUpload", params("demotype", "docViewTemplate", "appId",
				outside.getName(), "title", n, "filePath", outside.getParent(), "cs_token", cs_token)).json());
	}

	@Test
	public void signsInToTheMarket() {
		String cs_token = token();
		// A freshly bound token passes; an unknown one gives api_status and isWeaver false; a
		// missing one gives TOKEN_INVALID; bindToken without a password gives
		// INVALID_ACCOUNT_OR_PASSWORD.
		JSONObject ok = CODER.get(DEMO + "checkToken", params("cs_token", cs_token)).json();
		assertTrue(ok.getBooleanValue("api_status"));
		JSONObject bad = CODER.get(DEMO + "checkToken", params("cs_token", "nope")).json();
		assertFalse(bad.getBooleanValue("api_status"));
		assertFalse(bad.getBooleanValue("isWeaver"));
		assertRefused(ExceptionEnum.TOKEN_INVALID, CODER.get(DEMO + "checkToken", null).json());
		assertRefused(ExceptionEnum.INVALID_ACCOUNT_OR_PASSWORD, CODER.post(DEMO + "bindToken", params("account", "x")).json());
	}

	@Test
	public void selfUpgradeAndSysInfoFollowTheMarketsPackage() throws Exception {
		// ecode/version.json holds the local version, and market/files/ecology_dev.zip is the
		// package the market offers.
		File local = new File(HostTestSupport.root(), "ecode/version.json");
		File upgrade = new File(HostTestSupport.root(), "market/files/ecology_dev.zip");
		// With neither file written yet, the job answers NOT_NEED_UPGRADE.
		assertRefused(ExceptionEnum.NOT_NEED_UPGRADE, CODER.get("/api/ecode/upgradeEcode", null).json());
		try {
			local.getParentFile().mkdirs();
			// Local 1.0.1 against 1.0.2 inside the package makes the market newer, so an upgrade
			// is due.
			Files.write(local.toPath(), "{\"no\":\"1.0.1\"}".getBytes(StandardCharsets.UTF_8));
			upgrade.getParentFile().mkdirs();
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(upgrade));
			// The package carries its version at ecode/version.json; the sysInfo check below
			// expects to read 1.0.2 from it.
			zip.putNextEntry(new ZipEntry("ecode/version.json"));
			zip.write("{\"no\":\"1.0.2\"}".getBytes(StandardCharsets.UTF_8));
			zip.close();

			JSONObject r = CODER.get("/api/ecode/upgradeEcode", null).json();
			// The upgrade answers DOWNLOAD_RELOAD and leaves the package in
			// cloudstore/ecode/setup.
			assertEquals(r.toString(), ExceptionEnum.DOWNLOAD_RELOAD.getCode(), r.getString("code"));
			assertTrue(new File(HostTestSupport.root(), "cloudstore/ecode/setup/ecology_dev.zip").isFile());
			JSONObject info = CODER.get("/api/cloudstore/ecode/sysInfo", null).json();
			assertTrue(info.getBooleanValue("cloudstoreAccessible"));
			assertEquals("1.0.2", info.getJSONArray("sysInfo").getJSONObject(0).getString("no"));
		} finally {
			// Deleting both files restores the no-upgrade state that the first assertion of this
			// test expects.
			local.delete();
			upgrade.delete();
		}
	}

	@Test
	public void sysInfoUpdatesThePluginsOfTheCloudStoreGroup() throws Exception {
		// Passed as typeId, this is the group whose installed apps sysInfo brings up to date.
		String store = "eca181b66f894514a8cd1f53d267cae2";
		String app = newApp(newType(), "plug", "console.log('v1');");
		String cs_token = token();
		String id = apply(app, cs_token);
		// Installs the first submission, version 1.0 with v1, into that group.
		CODER.post(DEMO + "cloneApp", params("id", id, "folderId", app, "typeId", store, "cs_token", cs_token));
		String file = idOf(tree(CODER, "folderId", app), "childFile", "index.js");
		CODER.post("/api/cloudstore/ecode/updateFile", params("id", file, "content", "console.log('v2');"));
		// Submitting again after the edit gives the market a second version holding v2.
		apply(app, cs_token);
		// this system still holds 1.0 with its own content, as an install on another system would
		new RecordSet().executeUpdate("update cloudstore_codefolder set caseversion = ? where id = ?", "1.0", app);
		// A local edit makes the content differ from both market versions, so finding v2 later
		// shows that sysInfo replaced it.
		CODER.post("/api/cloudstore/ecode/updateFile", params("id", file, "content", "console.log('local');"));

		assertTrue(CODER.get("/api/cloudstore/ecode/sysInfo", null).json().getBooleanValue("cloudstoreAccessible"));
		JSONArray installed = tree(CODER, "typeId", store).getJSONArray("childFolder");
		assertEquals(app, find(installed, "name", "plug").getString("id"));
		// Version 1.1 and v2 content mean the installed plugin moved to the newest market version.
		assertEquals("1.1", installed.getJSONObject(0).getString("caseVersion"));
		assertEquals("console.log('v2');", content(CODER, app, "index.js"));
	}

	@Test
	public void sendsTheUsageReport() throws Exception {
		String app = newApp(newType(), "rep", "1;");
		// A unique reference id, so the filter below counts only this test's row.
		String ref = "r" + System.nanoTime();
		new RecordSet().executeUpdate("insert into cloudstore_module_ref (refid,appid,demotype) values (?,?,?)", ref, app, "docViewTemplate");
		// The report count before the call is the index of the new report afterwards.
		int before = market().getJSONArray("reports").size();
		assertTrue(CODER.get("/api/ecode/save", null).json().getBooleanValue("api_status"));
		JSONArray reports = market().getJSONArray("reports");
		assertEquals(before + 1, reports.size());
		assertTrue(reports.getJSONObject(before).getString("datas").contains(app));
		// the module reference shows once, under its type
		JSONArray refs = new JSONArray();
		// Keeps each appList entry whose refId is this reference; exactly one is expected.
		for (Object e : reports.getJSONObject(before).getJSONObject("datas").getJSONArray("appList")) {
			if (ref.equals(((JSONObject) e).getString("refId"))) {
				refs.add(e);
			}
		}
		assertEquals(1, refs.size());
		assertEquals("docViewTemplate", refs.getJSONObject(0).getString("type"));

		// The guest gets no url for the usage zip. The coder's url, fetched from the host on its
		// test port, must hold an entry ending in ecode.json.
		assertNull(HostTestSupport.as("guest").get("/api/ecode/saveZip", null).json().getString("url"));
		String url = CODER.get("/api/ecode/saveZip", null).json().getString("url");
		ZipInputStream zip = new ZipInputStream(new URL("http://localhost:" + HostTestSupport.port() + url).openStream());
		boolean found = false;
		for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
			// |= keeps found true once any entry matches.
			found |= e.getName().endsWith("ecode.json");
		}
		assertTrue(found);
	}

	@Test
	public void statisticsStandBehindTheLicenceAndForwardReachesTheMarket() throws Exception {
		// Each listed statistics read, and each write below, has to answer the coder with the
		// reply that assertNoRight checks.
		for (String get : new String[]{"user", "demo", "demoListByModule", "logListByModule", "countData", "demoCountByMonth",
				"logCountByMonth", "downloads", "userAndDemoList", "userAndDemoDetail", "demoList", "downloadsDetail",
				"approvalList", "getPreviewImg", "ecodeUserCount"}) {
			assertNoRight(get, CODER.get("/api/ecode/statistics/" + get, null).json());
		}
		for (String post : new String[]{"setCaseType", "setRewards", "setPreviewImg", "releasedInfo"}) {
			assertNoRight(post, CODER.post("/api/ecode/statistics/" + post, params("id", "1")).json());
		}
		// forward passes the api path and method to the market: countData's demoCount must equal
		// the number of demos in market.json, and demoList's reply must hold a list.
		JSONObject r = CODER.post("/api/ecode/statistics/forward", params("api", "/v5/ecode/statistics/countData", "method", "GET")).json();
		assertTrue(r.toString(), r.getBooleanValue("api_status"));
		assertEquals(market().getJSONArray("demos").size(), r.getIntValue("demoCount"));
		assertTrue(CODER.post("/api/ecode/statistics/forward", params("api", "/v5/ecode/statistics/demoList", "method", "POST"))
				.json().containsKey("list"));
		// An api path without a leading slash is refused with INVALID_PARAMS.
		assertRefused(ExceptionEnum.INVALID_PARAMS, CODER.post("/api/ecode/statistics/forward", params("api", "v5/x", "method", "GET")).json());
		// guest holds no report right; sysadmin holds it but has no mobile number
		assertNoRight("forward", HostTestSupport.as("guest").post("/api/ecode/statistics/forward",
				params("api", "/v5/ecode/statistics/countData", "method", "GET")).json());
		assertRefused(ExceptionEnum.INVALID_PARAMS, HostTestSupport.as("sysadmin").post("/api/ecode/statistics/forward",
				params("api", "/v5/ecode/statistics/countData", "method", "GET")).json());
	}

	@Test
	public void topicListPagesTheForumsTopics() throws Exception {
		// the forum's topics are put into the market stand-in's market.json by hand before its start
		File file = new File(HostTestSupport.root(), "market/market.json");
		// Keeps any state already in the file and replaces only topics.
		JSONObject state = file.exists() ? market() : new JSONObject();
		state.put("topics", JSON.parseArray("[{\"title\":\"first topic\"},{\"title\":\"second + topic\"}]"));
		Files.write(file.toPath(), state.toJSONString().getBytes(StandardCharsets.UTF_8));
		// The market is restarted so it reads the topics written just before.
		HostTestSupport.restartMarket();
		// With two topics and the default paging both come back. With pageSize 1 and pageNum 2 the
		// count stays 2 and the page holds only the second topic, its plus sign intact.
		JSONObject r = CODER.get("/api/ecode/statistics/topicList", params("url", "1")).json();
		assertEquals(r.toString(), 2, r.getIntValue("count"));
		assertEquals(r.toString(), 2, r.getJSONArray("list").size());
		r = CODER.get("/api/ecode/statistics/topicList", params("url", "0", "pageSize", "1", "pageNum", "2")).json();
		assertEquals(r.toString(), 2, r.getIntValue("count"));
		assertEquals(r.toString(), 1, r.getJSONArray("list").size());
		assertEquals(r.toString(), "second + topic", r.getJSONArray("list").getJSONObject(0).getString("title"));
	}

	// ---- the rules the jobs rest on ----

	@Test
	public void refusesAPackageWhoseSignatureDoesNotMatchTheMarketsKey() throws Exception {
		String app = newApp(newType(), "signed", "1;");
		String cs_token = token();
		String id = apply(app, cs_token);
		String to = newType();
		RecordSet rs = new RecordSet();
		// Saves the public key the host checks packages with, so finally can put it back.
		rs.executeQuery("select publickey from cloudstore_rsakey");
		rs.next();
		String marketKey = rs.getString("publickey");
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// A fresh 1024-bit RSA key, not the market's, makes the package signature check fail.
		generator.initialize(1024);
		try {
			rs.executeUpdate("update cloudstore_rsakey set publickey = ?", Base64.encodeBase64String(generator.generateKeyPair().getPublic().getEncoded()));
			assertRefused(ExceptionEnum.SIGNATURE_CHECK_FAILED, CODER.post(DEMO + "cloneApp", params("id", id, "folderId", app, "typeId", to,
					"cs_token", cs_token)).json());
		} finally {
			rs.executeUpdate("update cloudstore_rsakey set publickey = ?", marketKey);
		}
		// The refused install leaves the target group with no folders.
		assertTrue(tree(CODER, "typeId", to).getJSONArray("childFolder").isEmpty());
	}

	@Test
	public void theLicenceRefusesAuthorizationAndDownload() throws Exception {
		String app = newApp(newType(), "lic", "1;");
		String cs_token = token();
		apply(app, cs_token);
		// Counts the market's applies first, to show that the refused calls added none.
		int applies = market().getJSONArray("applies").size();
		// Without a customer id from the licence, authorization, the apply list and download all
		// answer INVALID_CUSTOMER_ID.
		assertRefused(ExceptionEnum.INVALID_CUSTOMER_ID, CODER.post(DEMO + "applyForApp", params("appId", app, "applyType", "temporary",
				"cs_token", cs_token)).json());
		assertRefused(ExceptionEnum.INVALID_CUSTOMER_ID, CODER.get(DEMO + "applyList", params("cs_token", cs_token)).json());
		JSONObject download = CODER.post(DEMO + "download", params("folderId", app, "cs_token", cs_token)).json();
		assertEquals(ExceptionEnum.INVALID_CUSTOMER_ID.getCode(), download.getString("code"));
		assertEquals(applies, market().getJSONArray("applies").size());
		// applyType forever is refused with INVALID_PARAMS.
		assertRefused(ExceptionEnum.INVALID_PARAMS, CODER.post(DEMO + "applyForApp", params("appId", app, "applyType", "forever",
				"cs_token", cs_token)).json());
	}

	@Test
	public void checksTheInputBeforeTalkingToTheMarket() throws Exception {
		String type = newType();
		String app = newApp(type, "in", "1;");
		String cs_token = token();
		// Each case lacks one input: no title or notes gives INVALID_PARAMS, no token gives
		// TOKEN_INVALID, and an app made without this class's index.md gives IMAGE_NOT_EXISTS.
		assertRefused(ExceptionEnum.INVALID_PARAMS, CODER.post(DEMO + "apply", params("folderId", app, "cs_token", cs_token)).json());
		assertRefused(ExceptionEnum.TOKEN_INVALID, CODER.post(DEMO + "apply", params("folderId", app, "title", "t", "description", "d",
				"releaseNotes", "r")).json());
		assertRefused(ExceptionEnum.IMAGE_NOT_EXISTS, CODER.post(DEMO + "apply", params("folderId",
				HostTestSupport.newApp(CODER, type, "noimage"), "cs_token", cs_token, "title", "t", "description", "d",
				"releaseNotes", "r")).json());
		// a picture in the app's resources stands for one in its index.md
		String pictured = HostTestSupport.newApp(CODER, type, "pictured");
		// This index.md has no image link; the png uploaded into the app's resources folder below
		// is what lets apply pass.
		CODER.post("/api/cloudstore/ecode/addFile", params("folderId", pictured, "name", "index", "type", "md", "content", "# no link"));
		CODER.postMultipart("/api/ecode/resource/uploadImg", params("folderId", idOf(tree(CODER, "folderId", pictured), "childFolder",
				"resources"), "appId", pictured), "file", "shot.png", HostTestSupport.png());
		apply(pictured, cs_token);
		assertRefused(ExceptionEnum.TOKEN_INVALID, CODER.post(DEMO + "applyProject", params("typeId", type, "title", "t", "description", "d",
				"releaseNotes", "r")).json());
		assertRefused(ExceptionEnum.TOKEN_INVALID, CODER.get(DEMO + "list", params("listType", "mine")).json());
		// cloneApp without an id is checked only for its INVALID_PARAMS code.
		assertEquals(ExceptionEnum.INVALID_PARAMS.getCode(), CODER.post(DEMO + "cloneApp", params("folderId", app)).json().getString("code"));
		assertFalse(CODER.post(DEMO + "updateDemo", params("appid", "")).json().getBooleanValue("api_status"));
		// moduleUpload without a title or token gives ILLEGAL_PARAMS, and moduleImport without ids
		// gives INVALID_PARAMS.
		assertRefused(ExceptionEnum.ILLEGAL_PARAMS, CODER.post(DEMO + "moduleUpload", params("demotype", "portalTheme", "appId", app)).json());
		assertRefused(ExceptionEnum.INVALID_PARAMS, CODER.post(DEMO + "moduleImport", params("demotype", "portalTheme")).json());
	}

	@Test
	public void aUserWithoutTheRightIsRefused() {
		Client guest = HostTestSupport.as("guest");
		// The no-right reply is expected in every case, so the made-up folderId x is enough input.
		for (String post : new String[]{"apply", "applyProject", "applyForApp", "cloneApp", "download", "updateDemo"}) {
			assertNoRight(post, guest.post(DEMO + post, params("folderId", "x")).json());
		}
		for (String get : new String[]{DEMO + "list", DEMO + "applyList", "/api/ecode/upgradeEcode"}) {
			assertNoRight(get, guest.get(get, null).json());
		}
		// The module jobs refuse the guest with NO_PERMISSION instead of the no-right reply.
		assertRefused(ExceptionEnum.NO_PERMISSION, guest.post(DEMO + "moduleUpload", params("demotype", "portalTheme", "appId", "x", "title", "t")).json());
		assertRefused(ExceptionEnum.NO_PERMISSION, guest.post(DEMO + "moduleImport", params("demotype", "portalTheme", "ids", "1")).json());
	}
}
