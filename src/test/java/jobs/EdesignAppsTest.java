/*
 * Drives the EDesign HTTP endpoints under /api/ecode/edesign/ as "coder" and checks what they
 * return and what they write to disk. Helpers send code, JS and CSS Base64-encoded, create apps
 * under a fresh random component, and read back single apps, app lists and the generated init
 * script of each app. The tests cover creating, copying, updating and deleting apps; listing,
 * filtering, paging and reverting versions; adding and removing scopes; filtering the change log;
 * and refusing a user without the right or invalid input. Each test creates its own component, so
 * the counts it checks only include apps made in that test.
 */
package jobs;

import static host.HostTestSupport.assertNoRight;
import static host.HostTestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.HostTestSupport;
import host.HostTestSupport.Client;

/** Designer (EDesign) apps, their backing released code app, scopes, versions and log. */
public class EdesignAppsTest {

	/**
	 * Every helper call adds this prefix, so each test passes only the last path segment.
	 */
	private static final String API = "/api/ecode/edesign/";

	private final Client coder = HostTestSupport.as("coder");

	/**
	 * The endpoints take codeJson, jsCode and cssCode as Base64 of the UTF-8 bytes, and return
	 * codeJson decoded.
	 */
	private static String b64(String s) {
		return Base64.encodeBase64String(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A random component id keeps each test's app list separate from apps left behind by other
	 * tests or earlier runs.
	 */
	private static String component() {
		return "comp-" + UUID.randomUUID();
	}

	private JSONObject get(String path, String... params) {
		return coder.getJson(API + path, params);
	}

	private JSONObject post(String path, String... params) {
		return coder.postJson(API + path, params);
	}

	/**
	 * Creates an app whose codeJson is {"n":name}, which is why tests later expect
	 * "{\"n\":\"one\"}". It fails at once, printing the reply, if api_status is false, and returns
	 * the new numeric id.
	 */
	private int addApp(String componentId, String name, String js, String scopeJson) {
		JSONObject r = post("addApp", "componentId", componentId, "name", name, "codeJson", b64("{\"n\":\"" + name + "\"}"),
				"description", "first", "jsCode", b64(js), "cssCode", b64(".a{color:red}"), "scopeJson", scopeJson);
		assertTrue(r.toJSONString(), r.getBooleanValue("api_status"));
		return r.getIntValue("id");
	}

	/**
	 * Looks the app up by component and numeric id; the reply holds a string appId that names the
	 * init script and the scopes.
	 */
	private JSONObject app(String componentId, int id) {
		return get("getApp", "componentId", componentId, "id", String.valueOf(id)).getJSONObject("app");
	}

	/**
	 * The new codeJson is also sent as the description, and the CSS is always ".b{}"; only
	 * api_status is returned.
	 */
	private boolean update(String componentId, int id, String codeJson, String js) {
		return post("updateApp", "id", String.valueOf(id), "componentId", componentId, "codeJson", b64(codeJson),
				"description", codeJson, "jsCode", b64(js), "cssCode", b64(".b{}")).getBooleanValue("api_status");
	}

	/**
	 * Reads the released init script cloudstore/dev/init/<appId>.js under the host root. It
	 * returns null when the file is absent, which lets callers check that deleting an app removes
	 * its script.
	 */
	private static String initJs(String appId) throws IOException {
		File f = new File(HostTestSupport.root(), "cloudstore/dev/init/" + appId + ".js");
		return f.exists() ? read(f) : null;
	}

	/**
	 * Collects the numeric ids from the "list" array of appList for one component.
	 */
	private List<Integer> appIds(String componentId) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Object o : get("appList", "componentId", componentId).getJSONArray("list")) {
			ids.add(((JSONObject) o).getIntValue("id"));
		}
		return ids;
	}

	@Test
	public void createsListsCopiesUpdatesParamsAndDeletesApps() throws IOException {
		String comp = component();
		// The ${edesignAppId} placeholder in the JS is expected to be replaced by the app's appId
		// in the written init script.
		int one = addApp(comp, "one", "console.log('one ${edesignAppId}')", "");
		int two = addApp(comp, "two", "console.log('two')", "");
		assertTrue(appIds(comp).contains(one) && appIds(comp).contains(two));
		JSONObject app = app(comp, one);
		assertEquals("one", app.getString("name"));
		assertEquals("{\"n\":\"one\"}", app.getString("codeJson"));
		String appId = app.getString("appId");
		assertTrue(initJs(appId).contains("console.log('one " + appId + "')"));

		// A copy gets a new id and appId, keeps codeJson, and its script has the copy's own appId
		// substituted.
		JSONObject copy = post("copyApp", "id", String.valueOf(one), "name", "oneCopy", "componentId", comp);
		int copyId = copy.getIntValue("id");
		assertTrue(copy.toJSONString(), copyId > 0);
		JSONObject copied = app(comp, copyId);
		assertEquals("{\"n\":\"one\"}", copied.getString("codeJson"));
		assertTrue(initJs(copied.getString("appId")).contains("console.log('one " + copied.getString("appId") + "')"));

		assertTrue(update(comp, one, "{\"n\":2}", "console.log('updated')"));
		assertEquals("{\"n\":2}", app(comp, one).getString("codeJson"));
		assertTrue(initJs(appId).contains("console.log('updated')"));

		// Marks app "two" as the default style with batch 2.5; getApp without an id then returns
		// that default app.
		JSONObject params = post("updateParams", "componentId", comp, "paramsJson",
				"[{\"id\":" + two + ",\"batch\":2.5,\"effectiveGlobal\":\"y\",\"defaultStyle\":\"y\"}]");
		assertTrue(params.toJSONString(), params.getBooleanValue("api_status"));
		JSONObject byDefault = get("getApp", "componentId", comp).getJSONObject("app");
		assertEquals(two, byDefault.getIntValue("id"));
		assertEquals(2.5f, byDefault.getFloatValue("batch"), 0f);

		// Deleting "one" and its copy leaves only "two", and the script of "one" is removed from
		// disk.
		assertTrue(post("deleteApps", "ids", one + "," + copyId).getBooleanValue("api_status"));
		assertEquals(1, appIds(comp).size());
		assertEquals(null, initJs(appId));
		// Deleting an id that is already gone is reported with code "301".
		JSONObject again = post("deleteApps", "ids", String.valueOf(one));
		assertEquals("301", again.getString("code"));
	}

	@Test
	public void listsFiltersAndRevertsVersions() throws IOException {
		String comp = component();
		int id = addApp(comp, "ver", "console.log('v1')", "");
		String appId = app(comp, id).getString("appId");
		// The add and the two updates each create a version, so three versions exist.
		assertTrue(update(comp, id, "{\"v\":2}", "console.log('v2')"));
		assertTrue(update(comp, id, "{\"v\":3}", "console.log('v3')"));
		String sid = String.valueOf(id);

		JSONObject all = get("versionList", "id", sid);
		assertEquals(3, all.getIntValue("count"));
		// Versions are listed newest first: index 0 is version 3 and in use, index 2 is version 1.
		JSONArray list = all.getJSONArray("list");
		assertEquals(3, list.getJSONObject(0).getIntValue("version"));
		assertEquals("y", list.getJSONObject(0).getString("inUse"));
		assertEquals("coder", list.getJSONObject(0).getString("userName"));
		int firstVersionId = list.getJSONObject(2).getIntValue("id");

		// Expected results for several createTime values, including "6" with a date range in 2000
		// that matches nothing. The value "6" without dates is rejected with code "100".
		assertEquals(3, get("versionList", "id", sid, "createTime", "1").getIntValue("count"));
		assertEquals(3, get("versionList", "id", sid, "createTime", "5").getIntValue("count"));
		assertEquals(0, get("versionList", "id", sid, "createTime", "8").getIntValue("count"));
		assertEquals(0, get("versionList", "id", sid, "createTime", "6,2000-01-01,2000-12-31").getIntValue("count"));
		assertEquals("100", get("versionList", "id", sid, "createTime", "6").getString("code"));
		assertEquals(1, get("versionList", "id", sid, "version", "2").getIntValue("count"));
		// Role 1 matches all three versions here, hrm 3 matches none, and an unknown creatorType
		// gives code "100".
		assertEquals(3, get("versionList", "id", sid, "creatorType", "role", "creatorId", "1").getIntValue("count"));
		assertEquals(0, get("versionList", "id", sid, "creatorType", "hrm", "creatorId", "3").getIntValue("count"));
		assertEquals("100", get("versionList", "id", sid, "creatorType", "nobody").getString("code"));
		// With one row per page, page 2 holds the second newest version, version 2.
		JSONObject page = get("versionList", "id", sid, "pageNum", "2", "pageSize", "1");
		assertEquals(2, page.getJSONArray("list").getJSONObject(0).getIntValue("version"));

		assertTrue(post("updateVersionDesc", "id", String.valueOf(firstVersionId), "description", "the start").getBooleanValue("api_status"));
		// The description filter matches a part of the text: "start" finds "the start".
		assertEquals(1, get("versionList", "id", sid, "description", "start").getIntValue("count"));

		// Reverting to version 1 adds a new version 4 and makes it current. It restores codeJson
		// {"n":"ver"} and rewrites the init script with the version 1 JS.
		assertTrue(post("revertVersion", "id", sid, "targetVersionId", String.valueOf(firstVersionId)).getBooleanValue("api_status"));
		JSONObject newest = get("versionList", "id", sid).getJSONArray("list").getJSONObject(0);
		assertEquals(4, newest.getIntValue("version"));
		assertEquals("y", newest.getString("inUse"));
		assertEquals("{\"n\":\"ver\"}", app(comp, id).getString("codeJson"));
		assertTrue(initJs(appId).contains("console.log('v1')"));

		int other = addApp(comp, "other", "x", "");
		// A target version that belongs to a different app is refused with code "134".
		JSONObject foreign = post("revertVersion", "id", String.valueOf(other), "targetVersionId", String.valueOf(firstVersionId));
		assertEquals("134", foreign.getString("code"));
	}

	@Test
	public void addsListsAndDeletesScopes() {
		String comp = component();
		// An app created with one "all" entry in scopeJson is expected to list two scope rows.
		int id = addApp(comp, "scoped", "x", "[{\"objType\":\"all\",\"objIds\":\"\",\"secLevelMin\":0,\"secLevelMax\":100}]");
		String appId = app(comp, id).getString("appId");
		JSONObject scopes = get("scopeList", "appId", appId);
		assertEquals(2, scopes.getIntValue("count"));

		// Adds user scopes for ids 3 and 2 and a role scope with a security level range, which
		// brings the count to 4.
		assertTrue(post("addScopes", "id", String.valueOf(id), "appId", appId, "scopeJson",
				"[{\"objType\":\"user\",\"objIds\":\"3,2\"},{\"objType\":\"role\",\"objIds\":\"1\",\"secLevelMin\":10,\"secLevelMax\":90}]")
				.getBooleanValue("api_status"));
		// pageSize 20 puts every scope row on one page, so the loop sees all of them.
		scopes = get("scopeList", "appId", appId, "pageSize", "20");
		assertEquals(4, scopes.getIntValue("count"));
		String guestScope = null;
		for (Object o : scopes.getJSONArray("list")) {
			JSONObject s = (JSONObject) o;
			// The user scope for id 3 should carry the name "guest", and its row id is kept for
			// deletion.
			if ("user".equals(s.getString("objType")) && s.getIntValue("objId") == 3) {
				guestScope = s.getString("id");
				assertEquals("guest", s.getString("objName"));
			}
			if ("role".equals(s.getString("objType"))) {
				// Role rows carry the type name "角色".
				assertEquals("角色", s.getString("typeName"));
			}
		}
		assertTrue(post("deleteScopes", "ids", guestScope).getBooleanValue("api_status"));
		assertEquals(3, get("scopeList", "appId", appId).getIntValue("count"));

		// Each of these requests is refused with code "134": no appId, empty objIds, an unknown
		// objType, and empty ids.
		assertEquals("134", get("scopeList").getString("code"));
		assertEquals("134", post("addScopes", "id", String.valueOf(id), "appId", appId, "scopeJson",
				"[{\"objType\":\"user\",\"objIds\":\"\"}]").getString("code"));
		assertEquals("134", post("addScopes", "id", String.valueOf(id), "appId", appId, "scopeJson",
				"[{\"objType\":\"planet\",\"objIds\":\"1\"}]").getString("code"));
		assertEquals("134", post("deleteScopes", "ids", "").getString("code"));
	}

	@Test
	public void listsTheLogOfEveryChange() {
		String comp = component();
		int id = addApp(comp, "logged", "x", "");
		// The add and the update each write one log entry.
		assertTrue(update(comp, id, "{\"l\":2}", "y"));
		String sid = String.valueOf(id);
		// logList wraps its result in a "list" object that holds both "count" and the rows in its
		// own "list" array.
		JSONObject log = get("logList", "id", sid).getJSONObject("list");
		assertEquals(2, log.getIntValue("count"));
		JSONObject insert = log.getJSONArray("list").getJSONObject(0);
		JSONObject update = log.getJSONArray("list").getJSONObject(1);
		// The order of the two entries is not fixed, so they are swapped when the update comes
		// first.
		if ("update".equals(insert.getString("operateType"))) {
			JSONObject t = insert;
			insert = update;
			update = t;
		}
		assertEquals("insert", insert.getString("operateType"));
		assertEquals("update", update.getString("operateType"));
		assertEquals("{\"l\":2}", update.getString("newContent"));
		assertEquals("coder", update.getString("userName"));
		// Expected counts for objId "2" (both entries) and "3" (none). An endDate in 2000 excludes
		// both, and no id gives code "134".
		assertEquals(2, get("logList", "id", sid, "objId", "2").getJSONObject("list").getIntValue("count"));
		assertEquals(0, get("logList", "id", sid, "objId", "3").getJSONObject("list").getIntValue("count"));
		assertEquals(0, get("logList", "id", sid, "endDate", "2000-01-01").getJSONObject("list").getIntValue("count"));
		assertEquals("134", get("logList").getString("code"));
	}

	@Test
	public void refusesUsersWithoutTheRightAndInvalidInput() {
		// coder has the right; guest must get hasRight false and api_status false from every read
		// endpoint.
		assertTrue(get("status").getBooleanValue("hasRight"));
		Client guest = HostTestSupport.as("guest");
		String[] gets = { "status", "getApp", "appList", "scopeList", "versionList", "logList" };
		for (String path : gets) {
			JSONObject r = guest.getJson(API + path, "componentId", "c", "appId", "a", "id", "1");
			assertFalse(path, r.getBooleanValue("hasRight"));
			assertFalse(path, r.getBooleanValue("api_status"));
		}
		String[] posts = { "addApp", "copyApp", "updateApp", "updateParams", "deleteApps", "addScopes", "deleteScopes",
				"updateVersionDesc", "revertVersion" };
		for (String path : posts) {
			// assertNoRight checks the refusal reply for each write endpoint.
			assertNoRight(path, guest.postJson(API + path, "id", "1"));
		}

		String comp = component();
		// The invalid requests here are answered with code "134", except getApp without ids, which
		// gives "100".
		assertEquals("134", post("addApp", "componentId", comp, "name", "n").getString("code"));
		assertEquals("134", get("appList").getString("code"));
		assertEquals("100", get("getApp").getString("code"));
		assertEquals("134", post("copyApp", "id", "0", "name", "n", "componentId", comp).getString("code"));
		assertEquals("134", post("updateVersionDesc", "id", "0").getString("code"));
		int a = addApp(comp, "a", "x", "");
		int b = addApp(comp, "b", "x", "");
		// Two apps in one component both marked as default are refused with code "302".
		JSONObject twoDefaults = post("updateParams", "componentId", comp, "paramsJson",
				"[{\"id\":" + a + ",\"batch\":1,\"defaultStyle\":\"y\"},{\"id\":" + b + ",\"batch\":1,\"defaultStyle\":\"y\"}]");
		assertEquals("302", twoDefaults.getString("code"));
		assertEquals("134", post("updateParams", "componentId", comp).getString("code"));
	}
}
