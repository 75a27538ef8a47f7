/*
 * Drives the host's admin endpoints over HTTP as a developer, an administrator, a guest and an
 * anonymous caller, then checks the JSON answers, the database rows and the files on disk that
 * each call leaves behind. Tests that change shared switches first take a snapshot of the
 * key/value rows with kv. In a finally block they hand that snapshot to restore, so later tests
 * start from the same settings. Authorization codes come from code, which encrypts a JSON object
 * into the authCode text the endpoints accept. Apps, keys and markers carry System.nanoTime
 * suffixes, so repeated runs do not collide.
 */
package jobs;

import static host.HostTestSupport.assertNoRight;
import static host.HostTestSupport.find;
import static host.HostTestSupport.newType;
import static host.HostTestSupport.ok;
import static host.HostTestSupport.params;
import static host.HostTestSupport.read;
import static host.HostTestSupport.sql;
import static host.HostTestSupport.tree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pritavel.dev.bean.AppAuth;
import com.pritavel.dev.util.DESUtil;

import host.HostTestSupport;
import host.HostTestSupport.Client;
import weaver.conn.RecordSet;

/** App authorization behind the licence, licence info, settings, config.js, system data, stored sources, sync markers. */
public class AdminJobsTest {

	/**
	 * Developer client used for nearly every call; settingsPanelShowsTheSwitches expects its
	 * sysInfo answer to report isAdmin false.
	 */
	static final Client CODER = HostTestSupport.as("coder");

	/**
	 * Administrator client, used where the admin view is needed: isAdmin true in sysInfo and the
	 * folder tree lookups.
	 */
	static final Client ADMIN = HostTestSupport.as("sysadmin");

	// ---- what the tests share (also used by PermissionJobsTest) ----

	/** A new app in the group, made by the client. */
	static String newApp(Client client, String typeId) {
		// The nanoTime suffix gives each call its own app name, even for several apps made in one
		// test.
		return HostTestSupport.newApp(client, typeId, "a" + System.nanoTime());
	}

	/** The key/value rows (cloudstore_ecode) as "type/key" -> value. */
	static Map<String, String> kv() {
		// Reads through the snc/keys endpoint as the coder rather than with SQL; if two rows share
		// a type/key pair, the later one overwrites the earlier in the map.
		Map<String, String> map = new HashMap<String, String>();
		JSONArray list = CODER.get("/api/ecode/snc/keys", null).json().getJSONArray("list");
		for (int i = 0; i < list.size(); i++) {
			// The map key joins type and key with a slash, so a row of type system and key debug
			// becomes system/debug.
			map.put(list.getJSONObject(i).getString("type") + "/" + list.getJSONObject(i).getString("key"), list.getJSONObject(i).getString("value"));
		}
		return map;
	}

	/** Puts the switches back as they were: a value through /ecode/datakey, a row that was absent deleted. */
	static void restore(Map<String, String> before, String... typeKeys) {
		for (String typeKey : typeKeys) {
			// The keys passed here hold a single slash, so tk[0] is the type and tk[1] the key;
			// for example, autoUpgrade/init gives autoUpgrade and init.
			String[] tk = typeKey.split("/");
			// A row that existed before is written back with its old value; a row that was absent
			// is deleted by SQL, so the table ends with the same rows and not just the same
			// values.
			if (before.containsKey(typeKey)) {
				CODER.get("/api/ecode/datakey", params("datatype", tk[0], "datakey", tk[1], "datavalue", before.get(typeKey)));
			} else {
				sql("delete from cloudstore_ecode where type = ? and datakey = ?", tk[0], tk[1]);
			}
		}
	}

	/** An authorization code in the form AppAuth reads, issued for another customer. */
	static String code(String appId, String orderNumber, String type, String date) throws Exception {
		// Customer, licence and time are fixed, and only app, order number, type and date vary;
		// with the default serializer, a null orderNumber leaves authOrderNumber out of the JSON
		// text.
		JSONObject json = new JSONObject().fluentPut("authCusId", "C1").fluentPut("authAppId", appId).fluentPut("authLicense", "L1")
				.fluentPut("authType", type).fluentPut("authDate", date).fluentPut("authTime", "23:59:59").fluentPut("authOrderNumber", orderNumber);
		// The encrypted text is what the tests pass as authCode.
		return DESUtil.getInstance().encrypt(json.toJSONString());
	}

	// ---- one test per job ----

	@Test
	public void authKeysCarryNoCustomerOfTheRefusingLicence() {
		// The app exists so generateAppKey has a real initialAppId to put into the key it issues.
		String app = newApp(CODER, newType());
		String key = CODER.get("/api/ecode/app/authKey", null).json().getString("authKey");
		assertTrue(key, key != null && !key.isEmpty());
		// Parsing the key locally shows it names no customer.
		assertNull(new AppAuth(key).getAuthCusId());

		AppAuth appKey = new AppAuth(CODER.get("/api/ecode/app/generateAppKey", params("initialAppId", app)).json().getString("authKey"));
		assertEquals(app, appKey.getAuthAppId());
		assertNull(appKey.getAuthCusId());
		assertNull(appKey.getAuthLicense());
		// Without initialAppId the call must answer code 100 instead of a key.
		assertEquals("100", CODER.get("/api/ecode/app/generateAppKey", null).json().getString("code"));
	}

	@Test
	public void authorizationCodesAreRefusedByTheLicence() throws Exception {
		String app = newApp(CODER, newType());
		// A permanent code dated far ahead with an order number, so neither expiry nor a missing
		// order number can explain the answer.
		String code = code(app, "O1", "permanent", "2099-12-31");
		// Both endpoints are checked alike: a readable code gets 194, while empty text and text
		// that is not a code both get 190.
		for (String path : new String[] { "/api/ecode/app/authorized", "/api/ecode/app/tmpAuth" }) {
			JSONObject r = CODER.get(path, params("authCode", code)).json();
			assertFalse(r.toString(), r.getBooleanValue("api_status"));
			assertEquals("194", r.getString("code"));
			assertEquals("190", CODER.get(path, params("authCode", "")).json().getString("code"));
			assertEquals("190", CODER.get(path, params("authCode", "not-a-code")).json().getString("code"));
		}
		// submitting an app needs an order number, a temporary (develop) authorization does not
		String noOrder = code(app, null, "develop", "2099-12-31");
		assertEquals("190", CODER.get("/api/ecode/app/authorized", params("authCode", noOrder)).json().getString("code"));
		assertEquals("194", CODER.get("/api/ecode/app/tmpAuth", params("authCode", noOrder)).json().getString("code"));

		// None of the refused calls may leave a row in cloudstore_authorized for this app.
		RecordSet rs = new RecordSet();
		rs.executeQuery("select count(*) as n from cloudstore_authorized where authappid = ?", app);
		assertTrue(rs.next());
		assertEquals(0, rs.getInt("n"));
	}

	@Test
	public void authorizationStatusShowsAppsExpiredAndRemindsOfExpiry() throws Exception {
		String app = newApp(CODER, newType());
		// Flags the app's folder with grand = 'y' and makes its initialappid its own id; the
		// authList status map below is keyed by this id.
		sql("update cloudstore_codefolder set grand = 'y', initialappid = ? where id = ?", app, app);
		String insert = "insert into cloudstore_authorized (authappid,realappid,authtype,authcode,effective,createdate,createtime) values (?,?,?,?,?,?,?)";
		// Two effective rows are stored: a permanent one dated far ahead and a temporary one whose
		// date is long past.
		sql(insert, app, "," + app + ",", "permanent", code(app, "O1", "permanent", "2099-12-31"), "y", "2000-01-01", "10:00:00");
		sql(insert, app, "," + app + ",", "temporary", code(app, "O2", "temporary", "2000-01-02"), "y", "2000-01-02", "10:00:00");

		// even a stored authorization valid until 2099 does not pass the licence
		JSONObject status = CODER.get("/api/ecode/app/authList", null).json().getJSONObject("datas").getJSONObject(app);
		assertEquals("expired", status.getString("status"));
		assertEquals(app, status.getString("initialAppId"));
		// An expired entry reports no authDate.
		assertNull(status.get("authDate"));

		// Asked anonymously, the reminder reports 2 and the temporary code's authDate and authTime
		// from code() joined by a space.
		JSONObject remind = HostTestSupport.anonymous().get("/api/ecode/themeAuthCheck", params("folderId", app)).json();
		assertEquals("2", remind.getString("remind"));
		assertEquals("2000-01-02 23:59:59", remind.getString("authDate"));
		// A fresh app with no authorization rows gets remind 0.
		assertEquals("0", CODER.get("/api/ecode/themeAuthCheck", params("folderId", newApp(CODER, newType()))).json().getString("remind"));
	}

	@Test
	public void licenceInfoOfThisServerAndTheClusterNodes() {
		// Anonymous call: the licence object comes back, but cid and licenseCode must be absent.
		JSONObject info = HostTestSupport.anonymous().get("/api/ecode/getLicenseInfo", null).json();
		assertTrue(info.toString(), info.containsKey("license"));
		assertNull(info.get("cid"));
		assertNull(info.get("licenseCode"));
		// With no ip parameter the node list is empty.
		assertEquals(0, HostTestSupport.anonymous().get("/api/ecode/listLicense", null).json().getJSONArray("license").size());

		// System properties outlive the test, so the old value is kept and then restored, or
		// cleared, in finally.
		String hosts = System.getProperty("weaver.initial_hosts");
		System.setProperty("weaver.initial_hosts", "localhost:" + HostTestSupport.port());
		try {
			JSONArray nodes = HostTestSupport.anonymous().get("/api/ecode/listLicense", params("ip", "127.0.0.1")).json().getJSONArray("license");
			assertEquals(1, nodes.size());
			assertNotNull(nodes.getJSONObject(0).getString("id"));
			// The node's licence arrives as a JSON string and is parsed before being compared with
			// the object from getLicenseInfo.
			assertEquals(info.getJSONObject("license"), JSON.parseObject(nodes.getJSONObject(0).getString("license")));
		} finally {
			if (hosts == null) {
				System.clearProperty("weaver.initial_hosts");
			} else {
				System.setProperty("weaver.initial_hosts", hosts);
			}
		}
	}

	@Test
	public void settingsPanelShowsTheSwitches() {
		// The snapshot is taken before any call; in finally, restore puts system/fixedVersion and
		// system/debug back to it.
		Map<String, String> before = kv();
		try {
			JSONObject info = CODER.get("/api/cloudstore/ecode/sysInfo", null).json();
			assertTrue(info.getBooleanValue("cloudstoreAccessible"));
			// no system package: the market answers an error text, so no sysInfo
			assertNull(info.toString(), info.get("sysInfo"));
			assertFalse(info.getBooleanValue("isAdmin"));
			assertEquals("/cloudstore/release", info.getString("releaseRoute"));
			// Compared with the live row read after the call, not with the snapshot.
			assertEquals(kv().get("system/fixedVersion"), info.getString("fixedVersionSwitch"));
			assertTrue(ADMIN.get("/api/cloudstore/ecode/sysInfo", null).json().getBooleanValue("isAdmin"));
			// A missing autoUpgrade/init row is expected to read as n.
			String upgrade = before.containsKey("autoUpgrade/init") ? before.get("autoUpgrade/init") : "n";
			assertEquals(upgrade, CODER.get("/api/cloudstore/ecode/getSwitch", null).json().getString("data"));
		} finally {
			restore(before, "system/fixedVersion", "system/debug");
		}
	}

	@Test
	public void switchesChangeTheirSettings() {
		Map<String, String> before = kv();
		// A unique key, so the probe row never meets an existing one; finally deletes it by name.
		String key = "k" + System.nanoTime();
		try {
			CODER.get("/api/ecode/datakey", params("datatype", "probe", "datakey", key, "datavalue", "v1"));
			assertEquals("v1", kv().get("probe/" + key));

			// setCache accepts n and writes it to system/fixedVersionSwitch; the value x is
			// refused with api_status false.
			assertTrue(CODER.post("/api/ecode/setCache", params("value", "n")).json().getBooleanValue("api_status"));
			assertEquals("n", kv().get("system/fixedVersionSwitch"));
			assertFalse(CODER.post("/api/ecode/setCache", params("value", "x")).json().getBooleanValue("api_status"));

			// openUpgrade writes the switch that getSwitch then reports.
			CODER.get("/api/ecode/openUpgrade", params("upgrade", "y"));
			assertEquals("y", CODER.get("/api/cloudstore/ecode/getSwitch", null).json().getString("data"));

			// The debug flag set by POST shows up in sysInfo as a boolean; it is tested in both
			// directions.
			CODER.post("/api/ecode/debug", params("debug", "y"));
			assertTrue(CODER.get("/api/cloudstore/ecode/sysInfo", null).json().getBooleanValue("debug"));
			CODER.post("/api/ecode/debug", params("debug", "n"));
			assertFalse(CODER.get("/api/cloudstore/ecode/sysInfo", null).json().getBooleanValue("debug"));

			// a fixed init version per user, renewed when the cache is cleared
			ok(CODER.post("/api/ecode/initCache", params("value", "y")).json());
			JSONObject sync = ok(CODER.get("/api/ecode/sync", null).json());
			assertTrue(sync.getBooleanValue("fixedVersionSwitch"));
			// The fixed version is positive, and a second sync returns the same value while the
			// switch stays on.
			assertTrue(sync.getIntValue("fixedVersion") > 0);
			assertEquals(sync.getString("fixedVersion"), CODER.get("/api/ecode/sync", null).json().getString("fixedVersion"));
			ok(CODER.post("/api/ecode/initCache", params("value", "n")).json());
			assertFalse(CODER.get("/api/ecode/sync", null).json().getBooleanValue("fixedVersionSwitch"));
			// Switching off and on again renews the version, so it differs from the first one
			// read.
			CODER.post("/api/ecode/initCache", params("value", "y"));
			assertNotEquals(sync.getString("fixedVersion"), CODER.get("/api/ecode/sync", null).json().getString("fixedVersion"));
		} finally {
			// The probe row is not in the restore list, so it is removed here by SQL.
			sql("delete from cloudstore_ecode where type = ? and datakey = ?", "probe", key);
			restore(before, "system/fixedVersionSwitch", "autoUpgrade/init", "system/debug", "system/fixedVersion");
		}
	}

	@Test
	public void configJsIsMergedFromEcodeJsAndRestoredFromTheSystemConfig() throws Exception {
		// Both files live under the host root; their old bytes are kept, or null when the file is
		// absent, so finally can put them back.
		File ecode = new File(HostTestSupport.root(), "cloudstore/dev/ecode.js");
		File config = new File(HostTestSupport.root(), "spa/coms/ssoConfig/config.js");
		byte[] ecodeBefore = ecode.isFile() ? Files.readAllBytes(ecode.toPath()) : null;
		byte[] configBefore = config.isFile() ? Files.readAllBytes(config.toPath()) : null;
		// The nanoTime marker makes the merged content recognisable in config.js.
		String marker = "window.probe = " + System.nanoTime() + ";";
		try {
			ecode.getParentFile().mkdirs();
			Files.write(ecode.toPath(), marker.getBytes(StandardCharsets.UTF_8));
			assertTrue(CODER.get("/api/ecode/autoMergeConfig", null).json().getBooleanValue("api_status"));
			// config.js must equal the marker plus one newline, so nothing besides ecode.js ends
			// up in it.
			assertEquals(marker + "\n", read(config));

			// initConfig with n drops the merged part from config.js, and with y writes it back.
			CODER.get("/api/cloudstore/ecode/initConfig", params("config", "n"));
			assertFalse(read(config).contains(marker));
			CODER.get("/api/cloudstore/ecode/initConfig", params("config", "y"));
			assertEquals(marker + "\n", read(config));
		} finally {
			if (ecodeBefore == null) {
				ecode.delete();
			} else {
				Files.write(ecode.toPath(), ecodeBefore);
			}
			// A config.js that did not exist before is left as the calls wrote it.
			if (configBefore != null) {
				Files.write(config.toPath(), configBefore);
			}
		}
	}

	@Test
	public void systemDataIsRebuilt() throws Exception {
		String app = newApp(CODER, newType());
		// Finds the app's config folder and its configLoad.js through the admin folder tree.
		String config = find(tree(ADMIN, "folderId", app).getJSONArray("childFolder"), "name", "config").getString("id");
		String load = find(tree(ADMIN, "folderId", config).getJSONArray("childFile"), "name", "configLoad.js").getString("id");

		CODER.get("/api/ecode/reinitializeConfigLoad", null);
		// reinitializeConfigLoad replaces the file, so its id changes.
		assertNotEquals(load, find(tree(ADMIN, "folderId", config).getJSONArray("childFile"), "name", "configLoad.js").getString("id"));

		// an app that lost its config folder gets a new one with the config files
		sql("update cloudstore_codefolder set deleted = 1 where id = ?", config);
		// After the soft delete, initAllConfFolder must add a config folder with a new id that
		// holds six files.
		assertTrue(CODER.get("/api/ecode/initAllConfFolder", null).json().getBooleanValue("api_status"));
		JSONObject added = find(tree(ADMIN, "folderId", app).getJSONArray("childFolder"), "name", "config");
		assertNotEquals(config, added.getString("id"));
		assertEquals(6, tree(ADMIN, "folderId", added.getString("id")).getJSONArray("childFile").size());
		// the new config.json is JSON, not script that goes into the released index.js
		String json = find(tree(ADMIN, "folderId", added.getString("id")).getJSONArray("childFile"), "name", "config.json").getString("id");
		// Writing JSON into config.json must not bring configKey into the released index.js.
		ok(CODER.post("/api/ecode/app/config/update", params("id", json, "appId", app, "content", "{\"configKey\":1}")).json());
		assertFalse(read(new File(HostTestSupport.root(), "cloudstore/release/" + app + "/index.js")).contains("configKey"));

		// addFile returns the new segment id, whose rootfolder is then blanked by SQL.
		String file = CODER.post("/api/cloudstore/ecode/addFile", params("folderId", app, "name", "r.js", "type", "js", "content", "1",
				"compiledContent", "1")).json().getString("id");
		sql("update cloudstore_codesegment set rootfolder = '' where id = ?", file);
		// initRootFolder answers an initTime and refills rootFolder with the app id.
		assertNotNull(CODER.get("/api/ecode/initRootFolder", null).json().getString("initTime"));
		assertEquals(app, find(tree(ADMIN, "folderId", app).getJSONArray("childFile"), "id", file).getString("rootFolder"));
	}

	@Test
	public void storedSourcesAreBackedUpListedAndRepaired() {
		String app = newApp(CODER, newType());
		// Unique content, so the checks below cannot match text from another source.
		String content = "var probe = " + System.nanoTime() + ";";
		// attachmentId names the stored source row that holds the content.
		int attach = CODER.post("/api/cloudstore/ecode/addFile", params("folderId", app, "name", "s.js", "type", "js", "content", content,
				"compiledContent", content)).json().getIntValue("attachmentId");

		// Both backup endpoints report size information inside otherParams.
		assertTrue(CODER.get("/api/ecode/backAllAttachment", null).json().getString("otherParams").contains("size"));
		// allAttachment returns the same content under both resContent and datas.
		JSONObject source = CODER.get("/api/ecode/allAttachment", params("attachId", String.valueOf(attach))).json();
		assertEquals(content, source.getString("resContent"));
		assertEquals(content, source.getString("datas"));

		// Derives a negative id from the clock; nanoTime ending in 123456 gives -1 - 123456 =
		// -123457.
		int broken = -1 - (int) (System.nanoTime() % 1000000);
		// A source row that no attachment points to; list0attach must show it, and after
		// repaire0attach it must be gone from that list.
		sql("insert into cloudstore_sourcecode (id,content,encrypted) values (?,?,?)", broken, "lost", "n");
		JSONObject row = find(CODER.get("/api/ecode/list0attach", null).json().getJSONArray("datas"), "id", broken);
		assertEquals("lost", row.getString("content"));
		CODER.get("/api/ecode/repaire0attach", null);
		assertNull(find(CODER.get("/api/ecode/list0attach", null).json().getJSONArray("datas"), "id", broken));

		// v2 keeps a copy in cloudstore_codebak, empties the table and backs every source up again
		assertTrue(CODER.get("/api/ecode/backAllAttachmentv2", null).json().getString("otherParams").contains("size"));
		assertEquals(content, CODER.get("/api/ecode/allAttachment", params("attachId", String.valueOf(attach))).json().getString("datas"));
		// The copy in cloudstore_codebak keeps the content under the attachment id.
		RecordSet rs = new RecordSet();
		rs.executeQuery("select content from cloudstore_codebak where id = ?", attach);
		assertTrue(rs.next());
		assertEquals(content, rs.getString("content"));
	}

	@Test
	public void syncMarkersAreListedAndReset() {
		// A unique node key under type sync, written through datakey; snc/delete must remove it.
		String node = "n" + System.nanoTime();
		CODER.get("/api/ecode/datakey", params("datatype", "sync", "datakey", node, "datavalue", "y"));
		assertEquals("y", kv().get("sync/" + node));
		assertTrue(CODER.get("/api/ecode/snc/delete", null).json().getBooleanValue("api_status"));
		assertFalse(kv().containsKey("sync/" + node));
	}

	// ---- rules ----

	@Test
	public void usersWithoutTheRightGetNothing() {
		// Guest lacks the right; every call below must be refused, and comparing kv before and
		// after proves none of them wrote a row.
		Client guest = HostTestSupport.as("guest");
		Map<String, String> before = kv();
		// Query strings sit in the paths and params are null; the list includes calls that would
		// write if allowed, such as datakey and openUpgrade.
		String[] gets = { "/api/ecode/app/authKey", "/api/ecode/app/generateAppKey?appId=x", "/api/ecode/app/authorized?authCode=x",
				"/api/ecode/app/tmpAuth?authCode=x", "/api/ecode/app/authList", "/api/cloudstore/ecode/sysInfo", "/api/cloudstore/ecode/getSwitch",
				"/api/ecode/datakey?datatype=probe&datakey=guest&datavalue=y", "/api/ecode/openUpgrade?upgrade=y", "/api/ecode/autoMergeConfig",
				"/api/cloudstore/ecode/initConfig?config=n", "/api/ecode/initAllConfFolder", "/api/ecode/reinitializeConfigLoad",
				"/api/ecode/initRootFolder", "/api/ecode/allAttachment?attachId=1", "/api/ecode/list0attach", "/api/ecode/repaire0attach",
				"/api/ecode/backAllAttachment", "/api/ecode/backAllAttachmentv2", "/api/ecode/snc/keys", "/api/ecode/snc/delete" };
		for (String path : gets) {
			assertNoRight(path, guest.get(path, null).json());
		}
		for (String path : new String[] { "/api/ecode/initCache", "/api/ecode/debug" }) {
			// One param set carries both value and debug, so it fits both POST endpoints.
			assertNoRight(path, guest.post(path, params("value", "n", "debug", "y")).json());
		}
		// these two spell the key "harRight"
		assertFalse(guest.get("/api/ecode/dataAuthority", params("value", "y")).json().getBooleanValue("harRight"));
		assertFalse(guest.post("/api/ecode/setCache", params("value", "n")).json().getBooleanValue("harRight"));
		// Anonymous callers still get an answer that contains a hasRight key.
		assertTrue(HostTestSupport.anonymous().get("/api/ecode/app/authKey", null).json().containsKey("hasRight"));
		assertEquals(before, kv());
	}
}
