/*
 * Exercises the publishing endpoints end to end as the coder client: each test builds fresh groups
 * and apps through newApp, publishes them over HTTP, then checks both the JSON answers and the
 * files written under the host root, such as cloudstore/release/<app>/index.js and
 * cloudstore/dev/init.js. newApp gives every app a main.js and style.css whose compiled content
 * embeds the app id, so each index file can be matched to its app. It also gives the app a
 * config.js whose load line, with the id filled in, is what load() rebuilds to look for in init
 * bundles. The helpers index, dir, bundle and releaseList hide file locations, polling and query
 * plumbing that the tests share.
 */
package jobs;

import static host.HostTestSupport.as;
import static host.HostTestSupport.assertNoRight;
import static host.HostTestSupport.find;
import static host.HostTestSupport.idOf;
import static host.HostTestSupport.newType;
import static host.HostTestSupport.ok;
import static host.HostTestSupport.read;
import static host.HostTestSupport.root;
import static host.HostTestSupport.tree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.HostTestSupport;
import host.HostTestSupport.Client;

/** Publishing: release, generate, cancel, the release list, load order, release paths, localize. */
public class PublishJobsTest {

	/**
	 * Shared client for the coder login; every test publishes through it, while
	 * guestHasNoRightToPublish builds its own guest client.
	 */
	private final Client coder = as("coder");

	@Test
	public void releaseWritesIndexFilesThatTheInitBundleLoadsAndTheStaticRouteServes() throws Exception {
		String type = newType();
		String a1 = newApp(type, "rel1"), a2 = newApp(type, "rel2");
		// Release takes a comma-joined list of app ids in folderId, so one call publishes both
		// apps.
		ok(coder.postJson("/api/cloudstore/ecode/release", "folderId", a1 + "," + a2));
		for (String app : new String[] {a1, a2}) {
			// The markers come from the compiled content newApp stored, so finding them proves
			// each app's own main.js and style.css went into its index files.
			assertTrue(read(index(app, "js")).contains("window.app_" + app + "=1;"));
			assertTrue(read(index(app, "css")).contains(".c" + app + "{color:red}"));
			// The same files must also be served over HTTP by the static release route, not only
			// exist on disk.
			assertTrue(coder.get("/cloudstore/release/" + app + "/index.js", null).body.contains("window.app_" + app));
			assertTrue(coder.get("/cloudstore/release/" + app + "/index.css", null).body.contains(".c" + app));
		}
		// sync answers the init bundle path; fetching it checks that each released app's config.js
		// load line was merged into the bundle.
		String initJs = coder.get("/api/ecode/sync", null).json().getString("initJs");
		String bundle = coder.get(initJs, null).body;
		assertTrue(bundle.contains(load(a1)) && bundle.contains(load(a2)));
		JSONArray list = coder.get("/api/ecode/initList", null).json().getJSONArray("list");
		assertTrue(list.contains(a1) && list.contains(a2));

		// An empty folderId answers code 134 instead of an ok result.
		assertEquals("134", coder.postJson("/api/cloudstore/ecode/release", "folderId", "").getString("code"));
	}

	@Test
	public void generateReleasesOnlyAppsWhoseGroupAllowsIt() throws Exception {
		// Two groups: open keeps its default, and closed is later barred from release, so g3 can
		// be generated both before and after the switch.
		String open = newType(), closed = newType();
		String g1 = newApp(open, "gen1"), g2 = newApp(open, "gen2"), g3 = newApp(closed, "gen3");
		for (String app : new String[] {g1, g2, g3}) {
			// Before the switch, generate publishes every app, g3 included.
			ok(coder.getJson("/api/ecode/generate", "appId", app));
			assertTrue(index(app, "js").exists());
		}
		// With allowRelease n on g3's group, generate answers 100 and release answers 150 for it,
		// and no output is written.
		ok(coder.postJson("/api/ecode/type/allowRelease", "typeId", closed, "allowRelease", "n"));
		assertEquals("100", coder.getJson("/api/ecode/generate", "appId", g3).getString("code"));
		assertEquals("150", coder.postJson("/api/cloudstore/ecode/release", "folderId", g3).getString("code"));
		// an edit of the released app whose group may not release is saved, not refused
		ok(coder.postJson("/api/cloudstore/ecode/updateFile", "id", file(g3, "main.js"), "content", "y", "compiledContent", "window.g3=2;"));
		assertEquals("y", HostTestSupport.content(coder, g3, "main.js"));

		// Deleting the index files clears the earlier output, so the generate-all call below can
		// be judged by which files reappear.
		for (String app : new String[] {g1, g2, g3}) {
			assertTrue(index(app, "js").delete());
		}
		// init.js is emptied so any load line found afterwards must come from this generate call.
		File init = new File(root(), "cloudstore/dev/init.js");
		Files.write(init.toPath(), new byte[0]);
		// generate without an appId handles all apps: g1 and g2 get new index files and load lines
		// in init.js, while g3 stays absent because its group no longer allows release.
		ok(coder.getJson("/api/ecode/generate"));
		assertTrue(read(index(g1, "js")).contains("window.app_" + g1));
		assertTrue(read(index(g2, "js")).contains("window.app_" + g2));
		assertFalse(index(g3, "js").exists());
		assertTrue(read(init).contains(load(g1)) && read(init).contains(load(g2)));
	}

	@Test
	public void cancelReleaseEmptiesTheIndexFilesAndTheStatus() throws Exception {
		String type = newType();
		String c1 = newApp(type, "can1"), c2 = newApp(type, "can2");
		ok(coder.postJson("/api/cloudstore/ecode/release", "folderId", c1 + "," + c2));

		// deleteReleaseFile cancels only the apps named in folderIds: c1's index.js is left as an
		// empty file rather than removed, its release count drops to 0, its load line leaves
		// init.js, and c2 stays released.
		ok(coder.postJson("/api/cloudstore/ecode/deleteReleaseFile", "folderIds", c1));
		assertEquals("", read(index(c1, "js")));
		assertEquals(0, releaseList("folderId", c1).getIntValue("count"));
		assertEquals(1, releaseList("folderId", c2).getIntValue("count"));
		assertFalse(read(new File(root(), "cloudstore/dev/init.js")).contains(load(c1)));

		// cancelRelease without parameters then cancels the remaining app, here c2, in the same
		// way.
		ok(coder.getJson("/api/ecode/cancelRelease"));
		assertEquals("", read(index(c2, "js")));
		assertEquals(0, releaseList("folderId", c2).getIntValue("count"));

		// Empty folderIds answers 100 and an id with a .jsp suffix answers 101.
		assertEquals("100", coder.postJson("/api/cloudstore/ecode/deleteReleaseFile", "folderIds", "").getString("code"));
		assertEquals("101", coder.postJson("/api/cloudstore/ecode/deleteReleaseFile", "folderIds", c1 + ".jsp").getString("code"));
	}

	@Test
	public void releaseListPagesReleasedOrAllAppsOfAGroup() {
		String type = newType();
		String l1 = newApp(type, "lst1"), l2 = newApp(type, "lst2");
		newApp(type, "lst3");
		// Two of the three apps are released, so the default filter counts 2 while status all
		// counts 3.
		ok(coder.postJson("/api/cloudstore/ecode/release", "folderId", l1 + "," + l2));

		assertEquals(2, releaseList("typeId", type).getIntValue("count"));
		assertEquals(3, releaseList("typeId", type, "status", "all").getIntValue("count"));
		// With pageSize 1 and pageNum 2 the count stays the total 2, but only one row comes back.
		JSONObject page = releaseList("typeId", type, "pageSize", "1", "pageNum", "2");
		assertEquals(2, page.getIntValue("count"));
		assertEquals(1, page.getJSONArray("datas").size());
		// folderName filters by app name; the row carries the app id, the status released and the
		// releasing login in useridSpan.
		JSONObject one = releaseList("typeId", type, "folderName", "lst2").getJSONArray("datas").getJSONObject(0);
		assertEquals(l2, one.getString("id"));
		assertEquals("released", one.getString("status"));
		assertEquals("coder", one.getString("useridSpan"));
	}

	@Test
	public void preStateOrderSetsTheOrderOfAppsInTheInitBundle() throws Exception {
		String type = newType();
		String p1 = newApp(type, "ord1"), p2 = newApp(type, "ord2");
		ok(coder.postJson("/api/cloudstore/ecode/release", "folderId", p1 + "," + p2));
		// init.js may still be rewritten by the release task, so reads go through bundle(), which
		// waits until both load lines are present.
		File init = new File(root(), "cloudstore/dev/init.js");

		// A lower preStateOrder loads earlier: p2 at 100001 precedes p1 at 100002, and moving p1
		// to 100000.5 puts it first, so fractional values are accepted.
		ok(coder.postJson("/api/ecode/type/setPreStateOrder", "appId", p2, "preStateOrder", "100001"));
		ok(coder.postJson("/api/ecode/type/setPreStateOrder", "appId", p1, "preStateOrder", "100002"));
		String bundle = bundle(init, p1, p2);
		assertTrue(bundle.indexOf(load(p2)) < bundle.indexOf(load(p1)));
		ok(coder.postJson("/api/ecode/type/setPreStateOrder", "appId", p1, "preStateOrder", "100000.5"));
		bundle = bundle(init, p1, p2);
		assertTrue(bundle.indexOf(load(p1)) < bundle.indexOf(load(p2)));

		// A missing appId answers 134.
		assertEquals("134", coder.postJson("/api/ecode/type/setPreStateOrder", "appId", "").getString("code"));
	}

	@Test
	public void globalReleasePathMirrorsReleasedApps() throws Exception {
		String type = newType();
		String r1 = newApp(type, "mir1"), r2 = newApp(type, "mir2");
		ok(coder.postJson("/api/cloudstore/ecode/release", "folderId", r1 + "," + r2));
		// A fresh directory under the host root with a random suffix, so runs do not share it.
		File mirror = dir("mirror");
		try {
			// Turning the global release path on copies the apps already released into it at once,
			// with the same <app>/index layout as the release folder.
			ok(coder.postJson("/api/ecode/setReleasePath", "status", "y", "releasePath", mirror.getPath() + File.separator));
			assertTrue(read(new File(mirror, r1 + "/index.js")).contains("window.app_" + r1));
			assertTrue(read(new File(mirror, r2 + "/index.css")).contains(".c" + r2));
			// Saving a file of a released app republishes it, and the mirror receives the new
			// compiled content as well.
			ok(coder.postJson("/api/cloudstore/ecode/updateFile", "id", file(r1, "main.js"), "content", "x", "compiledContent", "window.v2=1;"));
			assertTrue(read(new File(mirror, r1 + "/index.js")).contains("window.v2=1;"));

			// A path outside the allowed area answers 210, and a directory that does not exist
			// answers 211, the same code rel/add gives for a missing path.
			assertEquals("210", coder.postJson("/api/ecode/setReleasePath", "status", "y", "releasePath", "/elsewhere/").getString("code"));
			assertEquals("211", coder.postJson("/api/ecode/setReleasePath", "status", "y", "releasePath", mirror.getPath() + "-none/").getString("code"));
		} finally {
			// Switching the mirror off in finally restores the global setting even when an
			// assertion above fails.
			ok(coder.postJson("/api/ecode/setReleasePath", "status", "n", "releasePath", ""));
		}
	}

	@Test
	public void customReleasePathsCopyEachGroupsAppsToItsPaths() throws Exception {
		String t1 = newType(), t2 = newType();
		String k1 = newApp(t1, "cus1"), k2 = newApp(t2, "cus2");
		// Each dir call makes its own random directory, so d1 and d2 differ despite the same
		// prefix.
		File d1 = dir("custom"), d2 = dir("custom");
		// rel/add binds a group to a path and answers the group's name, checked against name(),
		// which looks it up in the type tree.
		assertEquals(name(t1), coder.postJson("/api/ecode/rel/add", "rootType", t1, "path", d1.getPath() + "/").getString("typeName"));
		ok(coder.postJson("/api/ecode/rel/add", "rootType", t2, "path", d2.getPath() + "/"));
		// Adding the same group and path again answers 212; a directory that does not exist
		// answers 211.
		assertEquals("212", coder.postJson("/api/ecode/rel/add", "rootType", t1, "path", d1.getPath() + "/").getString("code"));
		assertEquals("211", coder.postJson("/api/ecode/rel/add", "rootType", t1, "path", d1.getPath() + "-none/").getString("code"));

		// A release copies each app only to the path of its own group: k2 lands in d2 and never in
		// d1.
		ok(coder.postJson("/api/cloudstore/ecode/release", "folderId", k1 + "," + k2));
		assertTrue(read(new File(d1, k1 + "/index.js")).contains("window.app_" + k1));
		assertTrue(read(new File(d2, k2 + "/index.js")).contains("window.app_" + k2));
		assertFalse(new File(d1, k2).exists());

		// rel/list filters by key, here the group name; the row id found here drives the update
		// and delete below.
		JSONArray rows = coder.getJson("/api/ecode/rel/list", "key", name(t1)).getJSONArray("list");
		assertEquals(1, rows.size());
		assertEquals(t1, rows.getJSONObject(0).getString("rootType"));
		String id = rows.getJSONObject(0).getString("id");
		// update takes ids, and the list afterwards shows d2's path on t1's row.
		ok(coder.postJson("/api/ecode/rel/update", "ids", id, "path", d2.getPath() + "/"));
		assertEquals(d2.getPath() + "/", coder.getJson("/api/ecode/rel/list", "key", name(t1)).getJSONArray("list").getJSONObject(0).getString("path"));
		ok(coder.postJson("/api/ecode/rel/delete", "ids", id));
		assertEquals(0, coder.getJson("/api/ecode/rel/list", "key", name(t1)).getJSONArray("list").size());
	}

	@Test
	public void localizeCopiesReleasedAppsWithTheirOwnInitFiles() throws Exception {
		String type = newType();
		String z1 = newApp(type, "loc1"), z2 = newApp(type, "loc2");
		ok(coder.postJson("/api/cloudstore/ecode/release", "folderId", z1 + "," + z2));
		// localize answers the directory it copied into; comparing canonical paths keeps links or
		// relative parts from hiding where it really is.
		File dir = new File(coder.getJson("/api/ecode/localize", "appIds", z1 + "," + z2).getString("localizePath"));
		assertTrue(dir.getCanonicalPath().startsWith(new File(root(), "cloudstore/system/tmpFile").getCanonicalPath()));
		assertTrue(read(new File(dir, z1 + "/index.js")).contains("window.app_" + z1));
		assertTrue(read(new File(dir, z2 + "/index.css")).contains(".c" + z2));
		// The copy carries its own init.js that loads both apps, plus an init.css beside the app
		// folders.
		String init = read(new File(dir, "init.js"));
		assertTrue(init.contains(load(z1)) && init.contains(load(z2)));
		assertTrue(new File(dir, "init.css").exists());
	}

	@Test
	public void guestHasNoRightToPublish() {
		Client guest = as("guest");
		// The guest role must be refused on every publishing endpoint; assertNoRight receives the
		// path so a failure names the endpoint.
		String[] gets = {"/api/ecode/generate", "/api/ecode/cancelRelease", "/api/cloudstore/ecode/releaseList", "/api/ecode/rel/list",
				"/api/ecode/localize"};
		String[] posts = {"/api/cloudstore/ecode/release", "/api/cloudstore/ecode/deleteReleaseFile", "/api/ecode/type/setPreStateOrder",
				"/api/ecode/setReleasePath", "/api/ecode/rel/add", "/api/ecode/rel/update", "/api/ecode/rel/delete"};
		for (String path : gets) {
			// Whatever parameter follows, the answer must be the no-right result.
			assertNoRight(path, guest.getJson(path, "appId", "x"));
		}
		for (String path : posts) {
			assertNoRight(path, guest.postJson(path, "folderId", "x"));
		}
	}

	/**
	 * Finds the group's display name by scanning typeList of the full type tree for the matching
	 * id.
	 */
	private String name(String type) {
		return find(coder.get("/api/ecode/type/tree", null).json().getJSONArray("typeList"), "id", type).getString("name");
	}

	/** A new app in the group with main.js, style.css and a config.js that loads the app. */
	private String newApp(String type, String name) {
		// Creates the bare app, then adds main.js and style.css whose compiled content embeds the
		// app id.
		String app = HostTestSupport.newApp(coder, type, name);
		ok(coder.postJson("/api/cloudstore/ecode/addFile", "folderId", app, "name", "main", "type", "js", "content", "x",
				"compiledContent", "window.app_" + app + "=1;"));
		ok(coder.postJson("/api/cloudstore/ecode/addFile", "folderId", app, "name", "style", "type", "css", "content", "x",
				"compiledContent", ".c" + app + "{color:red}"));
		// The new app already holds a config folder with config.js; its id is found by walking the
		// tree twice, to the folder and then to the file.
		String config = child(tree(coder, "folderId", app), "childFolder", "config");
		// ${appId} is stored literally; the tests expect released bundles to hold the real id in
		// its place, which is the text load() builds.
		String code = "ecodeSDK.load({id:'${appId}'});";
		ok(coder.postJson("/api/cloudstore/ecode/updateFile", "id", child(tree(coder, "folderId", config), "childFile", "config.js"),
				"content", code, "compiledContent", code));
		return app;
	}

	/**
	 * Id of a file directly in the app's root folder, looked up by its full name such as main.js.
	 */
	private String file(String app, String name) {
		return child(tree(coder, "folderId", app), "childFile", name);
	}

	/**
	 * Fails with the whole tree in the message when the name is absent, instead of handing null to
	 * a later call.
	 */
	private static String child(JSONObject tree, String key, String name) {
		String id = idOf(tree, key, name);
		assertNotNull(name + " not in " + tree, id);
		return id;
	}

	/**
	 * The load line as config.js reads once ${appId} is replaced, e.g. app X gives
	 * ecodeSDK.load({id:'X'});.
	 */
	private static String load(String app) {
		return "ecodeSDK.load({id:'" + app + "'});";
	}

	/** init.js once it loads both apps (the release task may be rewriting it in the background). */
	private static String bundle(File init, String a1, String a2) throws Exception {
		String text = read(init);
		// Polls up to 50 times with 100 ms pauses, about five seconds, then returns the last read
		// so the caller's assertion reports a timeout.
		for (int i = 0; i < 50 && !(text.contains(load(a1)) && text.contains(load(a2))); i++) {
			Thread.sleep(100);
			text = read(init);
		}
		return text;
	}

	/**
	 * Release output path, e.g. app X and js give cloudstore/release/X/index.js under the host
	 * root.
	 */
	private static File index(String app, String extension) {
		return new File(root(), "cloudstore/release/" + app + "/index." + extension);
	}

	/**
	 * Eight hex characters of a random UUID form the suffix; mkdirs must succeed, so a clash fails
	 * the test.
	 */
	private static File dir(String prefix) {
		File dir = new File(root(), prefix + "-" + UUID.randomUUID().toString().substring(0, 8));
		assertTrue(dir.mkdirs());
		return dir;
	}

	/**
	 * Passes alternating key and value strings straight through as query parameters.
	 */
	private JSONObject releaseList(String... keyValues) {
		return coder.getJson("/api/cloudstore/ecode/releaseList", keyValues);
	}
}
