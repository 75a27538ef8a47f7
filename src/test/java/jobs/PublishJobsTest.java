package jobs;

import static host.HostTestSupport.as;
import static host.HostTestSupport.params;
import static host.HostTestSupport.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.HostTestSupport.Client;

/** Publishing: release, generate, cancel, the release list, load order, release paths, localize (issue 12). */
public class PublishJobsTest {

	private final Client coder = as("coder");

	@Test
	public void releaseWritesIndexFilesThatTheInitBundleLoadsAndTheStaticRouteServes() throws Exception {
		String type = newType();
		String a1 = newApp(type, "rel1"), a2 = newApp(type, "rel2");
		assertOk(post("/api/cloudstore/ecode/release", "folderId", a1 + "," + a2));
		for (String app : new String[] {a1, a2}) {
			assertTrue(read(index(app, "js")).contains("window.app_" + app + "=1;"));
			assertTrue(read(index(app, "css")).contains(".c" + app + "{color:red}"));
			assertTrue(coder.get("/cloudstore/release/" + app + "/index.js", null).body.contains("window.app_" + app));
			assertTrue(coder.get("/cloudstore/release/" + app + "/index.css", null).body.contains(".c" + app));
		}
		String initJs = coder.get("/api/ecode/sync", null).json().getString("initJs");
		String bundle = coder.get(initJs, null).body;
		assertTrue(bundle.contains(load(a1)) && bundle.contains(load(a2)));
		JSONArray list = coder.get("/api/ecode/initList", null).json().getJSONArray("list");
		assertTrue(list.contains(a1) && list.contains(a2));

		assertEquals("134", post("/api/cloudstore/ecode/release", "folderId", "").getString("code"));
	}

	@Test
	public void generateReleasesOnlyAppsWhoseGroupAllowsIt() throws Exception {
		String open = newType(), closed = newType();
		String g1 = newApp(open, "gen1"), g2 = newApp(open, "gen2"), g3 = newApp(closed, "gen3");
		for (String app : new String[] {g1, g2, g3}) {
			assertOk(get("/api/ecode/generate", "appId", app));
			assertTrue(index(app, "js").exists());
		}
		assertOk(post("/api/ecode/type/allowRelease", "typeId", closed, "allowRelease", "n"));
		assertEquals("100", get("/api/ecode/generate", "appId", g3).getString("code"));
		assertEquals("150", post("/api/cloudstore/ecode/release", "folderId", g3).getString("code"));

		for (String app : new String[] {g1, g2, g3}) {
			assertTrue(index(app, "js").delete());
		}
		assertOk(get("/api/ecode/generate"));
		assertTrue(read(index(g1, "js")).contains("window.app_" + g1));
		assertTrue(read(index(g2, "js")).contains("window.app_" + g2));
		assertFalse(index(g3, "js").exists());
	}

	@Test
	public void cancelReleaseEmptiesTheIndexFilesAndTheStatus() throws Exception {
		String type = newType();
		String c1 = newApp(type, "can1"), c2 = newApp(type, "can2");
		assertOk(post("/api/cloudstore/ecode/release", "folderId", c1 + "," + c2));

		assertOk(post("/api/cloudstore/ecode/deleteReleaseFile", "folderIds", c1));
		assertEquals("", read(index(c1, "js")));
		assertEquals(0, releaseList("folderId", c1).getIntValue("count"));
		assertEquals(1, releaseList("folderId", c2).getIntValue("count"));
		assertFalse(read(new File(root(), "cloudstore/dev/init.js")).contains(load(c1)));

		assertOk(get("/api/ecode/cancelRelease"));
		assertEquals("", read(index(c2, "js")));
		assertEquals(0, releaseList("folderId", c2).getIntValue("count"));

		assertEquals("100", post("/api/cloudstore/ecode/deleteReleaseFile", "folderIds", "").getString("code"));
		assertEquals("101", post("/api/cloudstore/ecode/deleteReleaseFile", "folderIds", c1 + ".jsp").getString("code"));
	}

	@Test
	public void releaseListPagesReleasedOrAllAppsOfAGroup() {
		String type = newType();
		String l1 = newApp(type, "lst1"), l2 = newApp(type, "lst2");
		newApp(type, "lst3");
		assertOk(post("/api/cloudstore/ecode/release", "folderId", l1 + "," + l2));

		assertEquals(2, releaseList("typeId", type).getIntValue("count"));
		assertEquals(3, releaseList("typeId", type, "status", "all").getIntValue("count"));
		JSONObject page = releaseList("typeId", type, "pageSize", "1", "pageNum", "2");
		assertEquals(2, page.getIntValue("count"));
		assertEquals(1, page.getJSONArray("datas").size());
		JSONObject one = releaseList("typeId", type, "folderName", "lst2").getJSONArray("datas").getJSONObject(0);
		assertEquals(l2, one.getString("id"));
		assertEquals("released", one.getString("status"));
		assertEquals("coder", one.getString("useridSpan"));
	}

	@Test
	public void preStateOrderSetsTheOrderOfAppsInTheInitBundle() throws Exception {
		String type = newType();
		String p1 = newApp(type, "ord1"), p2 = newApp(type, "ord2");
		assertOk(post("/api/cloudstore/ecode/release", "folderId", p1 + "," + p2));
		File init = new File(root(), "cloudstore/dev/init.js");

		assertOk(post("/api/ecode/type/setPreStateOrder", "appId", p2, "preStateOrder", "100001"));
		assertOk(post("/api/ecode/type/setPreStateOrder", "appId", p1, "preStateOrder", "100002"));
		String bundle = bundle(init, p1, p2);
		assertTrue(bundle.indexOf(load(p2)) < bundle.indexOf(load(p1)));
		assertOk(post("/api/ecode/type/setPreStateOrder", "appId", p1, "preStateOrder", "100000.5"));
		bundle = bundle(init, p1, p2);
		assertTrue(bundle.indexOf(load(p1)) < bundle.indexOf(load(p2)));

		assertEquals("134", post("/api/ecode/type/setPreStateOrder", "appId", "").getString("code"));
	}

	@Test
	public void globalReleasePathMirrorsReleasedApps() throws Exception {
		String type = newType();
		String r1 = newApp(type, "mir1"), r2 = newApp(type, "mir2");
		assertOk(post("/api/cloudstore/ecode/release", "folderId", r1 + "," + r2));
		File mirror = dir("mirror");
		try {
			assertOk(post("/api/ecode/setReleasePath", "status", "y", "releasePath", mirror.getPath() + File.separator));
			assertTrue(read(new File(mirror, r1 + "/index.js")).contains("window.app_" + r1));
			assertTrue(read(new File(mirror, r2 + "/index.css")).contains(".c" + r2));
			assertOk(post("/api/cloudstore/ecode/updateFile", "id", file(r1, "main.js"), "content", "x", "compiledContent", "window.v2=1;"));
			assertTrue(read(new File(mirror, r1 + "/index.js")).contains("window.v2=1;"));

			assertEquals("210", post("/api/ecode/setReleasePath", "status", "y", "releasePath", "/elsewhere/").getString("code"));
			assertEquals("211", post("/api/ecode/setReleasePath", "status", "y", "releasePath", mirror.getPath() + "-none/").getString("code"));
		} finally {
			assertOk(post("/api/ecode/setReleasePath", "status", "n", "releasePath", ""));
		}
	}

	@Test
	public void customReleasePathsCopyEachGroupsAppsToItsPaths() throws Exception {
		String t1 = newType(), t2 = newType();
		String k1 = newApp(t1, "cus1"), k2 = newApp(t2, "cus2");
		File d1 = dir("custom"), d2 = dir("custom");
		assertEquals(name(t1), post("/api/ecode/rel/add", "rootType", t1, "path", d1.getPath() + "/").getString("typeName"));
		assertOk(post("/api/ecode/rel/add", "rootType", t2, "path", d2.getPath() + "/"));
		assertEquals("212", post("/api/ecode/rel/add", "rootType", t1, "path", d1.getPath() + "/").getString("code"));
		assertEquals("211", post("/api/ecode/rel/add", "rootType", t1, "path", d1.getPath() + "-none/").getString("code"));

		assertOk(post("/api/cloudstore/ecode/release", "folderId", k1 + "," + k2));
		assertTrue(read(new File(d1, k1 + "/index.js")).contains("window.app_" + k1));
		assertTrue(read(new File(d2, k2 + "/index.js")).contains("window.app_" + k2));
		assertFalse(new File(d1, k2).exists());

		JSONArray rows = get("/api/ecode/rel/list", "key", name(t1)).getJSONArray("list");
		assertEquals(1, rows.size());
		assertEquals(t1, rows.getJSONObject(0).getString("rootType"));
		String id = rows.getJSONObject(0).getString("id");
		assertOk(post("/api/ecode/rel/update", "ids", id, "path", d2.getPath() + "/"));
		assertEquals(d2.getPath() + "/", get("/api/ecode/rel/list", "key", name(t1)).getJSONArray("list").getJSONObject(0).getString("path"));
		assertOk(post("/api/ecode/rel/delete", "ids", id));
		assertEquals(0, get("/api/ecode/rel/list", "key", name(t1)).getJSONArray("list").size());
	}

	@Test
	public void localizeCopiesReleasedAppsWithTheirOwnInitFiles() throws Exception {
		String type = newType();
		String z1 = newApp(type, "loc1"), z2 = newApp(type, "loc2");
		assertOk(post("/api/cloudstore/ecode/release", "folderId", z1 + "," + z2));
		File dir = new File(get("/api/ecode/localize", "appIds", z1 + "," + z2).getString("localizePath"));
		assertTrue(dir.getCanonicalPath().startsWith(new File(root(), "cloudstore/system/tmpFile").getCanonicalPath()));
		assertTrue(read(new File(dir, z1 + "/index.js")).contains("window.app_" + z1));
		assertTrue(read(new File(dir, z2 + "/index.css")).contains(".c" + z2));
		String init = read(new File(dir, "init.js"));
		assertTrue(init.contains(load(z1)) && init.contains(load(z2)));
		assertTrue(new File(dir, "init.css").exists());
	}

	@Test
	public void guestHasNoRightToPublish() {
		Client guest = as("guest");
		String[] gets = {"/api/ecode/generate", "/api/ecode/cancelRelease", "/api/cloudstore/ecode/releaseList", "/api/ecode/rel/list",
				"/api/ecode/localize"};
		String[] posts = {"/api/cloudstore/ecode/release", "/api/cloudstore/ecode/deleteReleaseFile", "/api/ecode/type/setPreStateOrder",
				"/api/ecode/setReleasePath", "/api/ecode/rel/add", "/api/ecode/rel/update", "/api/ecode/rel/delete"};
		for (String path : gets) {
			assertEquals(path, Boolean.FALSE, guest.get(path, params("appId", "x")).json().getBoolean("hasRight"));
		}
		for (String path : posts) {
			assertEquals(path, Boolean.FALSE, guest.post(path, params("folderId", "x")).json().getBoolean("hasRight"));
		}
	}

	/** A new group (type), made by the system administrator; its name is "pub-" plus its id prefix. */
	private static String newType() {
		JSONObject r = as("sysadmin").post("/api/ecode/type/add", params("name", "pub-" + UUID.randomUUID().toString().substring(0, 8))).json();
		assertOk(r);
		return r.getString("id");
	}

	private String name(String type) {
		JSONArray types = coder.get("/api/ecode/type/tree", null).json().getJSONArray("typeList");
		for (int i = 0; i < types.size(); i++) {
			if (type.equals(types.getJSONObject(i).getString("id"))) {
				return types.getJSONObject(i).getString("name");
			}
		}
		throw new AssertionError(type);
	}

	/** A new app in the group with main.js, style.css and a config.js that loads the app. */
	private String newApp(String type, String name) {
		assertOk(post("/api/cloudstore/ecode/addFolder", "name", name, "typeId", type));
		String app = child(get("/api/ecode/type/tree", "typeId", type), "childFolder", name);
		assertOk(post("/api/cloudstore/ecode/addFile", "folderId", app, "name", "main", "type", "js", "content", "x",
				"compiledContent", "window.app_" + app + "=1;"));
		assertOk(post("/api/cloudstore/ecode/addFile", "folderId", app, "name", "style", "type", "css", "content", "x",
				"compiledContent", ".c" + app + "{color:red}"));
		String config = child(get("/api/ecode/type/tree", "folderId", app), "childFolder", "config");
		String code = "ecodeSDK.load({id:'${appId}'});";
		assertOk(post("/api/cloudstore/ecode/updateFile", "id", child(get("/api/ecode/type/tree", "folderId", config), "childFile", "config.js"),
				"content", code, "compiledContent", code));
		return app;
	}

	private String file(String app, String name) {
		return child(get("/api/ecode/type/tree", "folderId", app), "childFile", name);
	}

	private static String child(JSONObject tree, String key, String name) {
		JSONArray children = tree.getJSONArray(key);
		for (int i = 0; i < children.size(); i++) {
			if (name.equals(children.getJSONObject(i).getString("name"))) {
				return children.getJSONObject(i).getString("id");
			}
		}
		throw new AssertionError(name + " not in " + tree);
	}

	private static String load(String app) {
		return "ecodeSDK.load({id:'" + app + "'});";
	}

	/** init.js once it loads both apps (the release task may be rewriting it in the background). */
	private static String bundle(File init, String a1, String a2) throws Exception {
		String text = read(init);
		for (int i = 0; i < 50 && !(text.contains(load(a1)) && text.contains(load(a2))); i++) {
			Thread.sleep(100);
			text = read(init);
		}
		return text;
	}

	private static File index(String app, String extension) {
		return new File(root(), "cloudstore/release/" + app + "/index." + extension);
	}

	private static File dir(String prefix) {
		File dir = new File(root(), prefix + "-" + UUID.randomUUID().toString().substring(0, 8));
		assertTrue(dir.mkdirs());
		return dir;
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private JSONObject releaseList(String... keyValues) {
		return get("/api/cloudstore/ecode/releaseList", keyValues);
	}

	private JSONObject get(String path, String... keyValues) {
		return coder.get(path, params(keyValues)).json();
	}

	private JSONObject post(String path, String... keyValues) {
		return coder.post(path, params(keyValues)).json();
	}

	private static void assertOk(JSONObject r) {
		assertTrue(r.toString(), r.getBooleanValue("api_status") && !r.containsKey("hasRight"));
	}
}
