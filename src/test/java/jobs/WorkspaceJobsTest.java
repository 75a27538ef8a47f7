/*
 * Covers the page bootstrap and the workspace endpoints, one job per test, all as the coder client
 * on groups and apps each test creates under the default group. Trees are read back through
 * tree(), which also asserts an ok answer, and ids are pulled out by name with idOf and find, so
 * most assertions compare what a call changed in the tree. Several tests check files the server
 * writes under the host root, such as release index files and dev init scripts. Tests that change
 * global state (a version file, a system property, debug mode) restore it in finally blocks.
 */
package jobs;

import static host.HostTestSupport.anonymous;
import static host.HostTestSupport.as;
import static host.HostTestSupport.find;
import static host.HostTestSupport.idOf;
import static host.HostTestSupport.newApp;
import static host.HostTestSupport.ok;
import static host.HostTestSupport.params;
import static host.HostTestSupport.read;
import static host.HostTestSupport.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.HostTestSupport;
import host.HostTestSupport.Client;

/** Page bootstrap and the online code workspace: one test per job, as coder on data it makes. */
public class WorkspaceJobsTest {

	/**
	 * Id of the default group; newType and the search test create their groups under it.
	 */
	static final String DEFAULT_TYPE = "f7dc85d3db774409b45d82b4f91668c6";

	/**
	 * Shared client for the coder login, used by every helper below.
	 */
	static final Client coder = as("coder");

	@Test
	public void syncAndInitListBootstrapThePage() throws Exception {
		// A version.json under ecode makes sync report its number as _ecodeVersion; the file is
		// deleted in finally even if an assertion fails.
		File version = new File(root(), "ecode/version.json");
		version.getParentFile().mkdirs();
		Files.write(version.toPath(), "{\"no\":\"9.9.9\"}".getBytes(StandardCharsets.UTF_8));
		try {
			JSONObject sync = ok(coder.getJson("/api/ecode/sync"));
			assertEquals("/cloudstore/dev/init.js", sync.getString("initJs"));
			assertEquals("/cloudstore/dev/init.css", sync.getString("initCss"));
			JSONObject data = sync.getJSONObject("_data");
			assertEquals("9.9.9", data.getJSONObject("_cloudstore").getString("_ecodeVersion"));
			JSONObject user = data.getJSONObject("_user");
			assertEquals("coder", user.getString("loginId"));
			assertEquals("2", user.getString("id"));
			assertEquals("Development", user.getString("departmentName"));
			assertEquals("HQ", user.getString("subCompanyName"));
			assertTrue(data.get("_edesign") instanceof JSONArray);
		} finally {
			version.delete();
		}
		String app = newApp(coder, newType(), "boot");
		// Saving config.json publishes the app, so initList then names it together with its dev
		// init script /cloudstore/dev/init/<app>.js.
		ok(coder.postJson("/api/ecode/app/config/update", "id", configJsonId(app), "appId", app, "content", "{}"));
		// status y and an empty status must both include the app.
		for (String status : new String[] {"y", ""}) {
			JSONObject list = ok(coder.getJson("/api/ecode/initList", "status", status));
			assertTrue(list.getJSONArray("list").contains(app));
			assertTrue(list.getJSONArray("init").contains("/cloudstore/dev/init/" + app + ".js"));
		}
	}

	@Test
	public void multilangAnswersTheConfiguredLabelsInTheUsersLanguage() {
		// The label ids come from a system property with a space after the comma; both ids must
		// count, and label 12345 answers its own id as text.
		System.setProperty("weaverecode.multilang_label_ids", "12345, 23456");
		try {
			JSONObject m = ok(coder.getJson("/api/ecode/multilang"));
			assertEquals("ZH", m.getString("language"));
			JSONObject labels = m.getJSONObject("labels");
			assertEquals(2, labels.size());
			assertEquals("12345", labels.getString("12345"));
		} finally {
			// Cleared in finally so the property does not outlive this test.
			System.clearProperty("weaverecode.multilang_label_ids");
		}
	}

	@Test
	public void treeBrowsesGroupsAppsAndFolders() {
		String type = newType();
		String app = newApp(coder, type, "tree");
		// The root tree lists the default group by name, and the default group's subtree contains
		// the new group.
		assertNotNull(idOf(ok(coder.getJson("/api/ecode/type/tree")), "typeList", "默认分类"));
		assertTrue(tree("typeId", DEFAULT_TYPE).toString().contains(type));
		assertEquals(app, idOf(tree("typeId", type), "childFolder", "tree"));
		JSONObject appTree = tree("folderId", app);
		// A new app comes with resources, config and jar folders, and its tree carries childFile,
		// resources and jars keys.
		for (String folder : new String[] {"resources", "config", "jar"}) {
			assertNotNull(folder, idOf(appTree, "childFolder", folder));
		}
		assertTrue(appTree.containsKey("childFile") && appTree.containsKey("resources") && appTree.containsKey("jars"));
		assertTrue(ok(coder.getJson("/api/ecode/type/getFolders")).get("data") instanceof JSONArray);
	}

	@Test
	public void searchFindsFoldersAndFilesByName() {
		// The nanoTime suffix keeps names unlikely to repeat, so the search key matches only what
		// this test created.
		String u = unique("s");
		String app = newApp(coder, newType(), "a" + u);
		String file = addFile(app, "f" + u, "js", "var x;");
		// a group and its sub-group both match
		String outer = ok(coder.postJson("/api/ecode/type/add", "name", "o" + u, "parentId", DEFAULT_TYPE)).getString("id");
		String inner = ok(coder.postJson("/api/ecode/type/add", "name", "i" + u, "parentId", outer)).getString("id");
		// Type dir matches apps and groups, a sub-group included, but not files; type code matches
		// files, and type any finds both.
		String dir = ok(coder.getJson("/api/ecode/search", "key", u, "type", "dir")).getString("list");
		assertTrue(dir, dir.contains(app) && !dir.contains(file) && dir.contains(outer) && dir.contains(inner));
		assertTrue(ok(coder.getJson("/api/ecode/search", "key", "f" + u, "type", "code")).getString("list").contains(file));
		String any = ok(coder.getJson("/api/ecode/search", "key", u, "type", "any")).getString("list");
		assertTrue(any.contains(app) && any.contains(file));
	}

	@Test
	public void groupsAreAddedRenamedPinnedCopiedAndDeleted() {
		String parent = newType();
		// Rename, pin and release bar all act on b; the subtree then lists b first as bb with
		// allowRelease n, ahead of a.
		String a = ok(coder.postJson("/api/ecode/type/add", "name", "a", "parentId", parent)).getString("id");
		String b = ok(coder.postJson("/api/ecode/type/add", "name", "b", "parentId", parent)).getString("id");
		newApp(coder, b, "inb");
		ok(coder.postJson("/api/ecode/type/updateName", "id", b, "name", "bb"));
		ok(coder.postJson("/api/ecode/type/topping", "id", b));
		ok(coder.postJson("/api/ecode/type/allowRelease", "typeId", b, "allowRelease", "n"));
		JSONArray types = tree("typeId", parent).getJSONArray("typeList");
		assertEquals(b, types.getJSONObject(0).getString("id"));
		assertEquals("bb", types.getJSONObject(0).getString("name"));
		assertEquals("n", types.getJSONObject(0).getString("allowRelease"));
		assertEquals(a, types.getJSONObject(1).getString("id"));

		// Copying into the same parent appends 1 to the name (bb becomes bb1) and copies the apps
		// inside; logicalDelete hides the copy from the tree.
		ok(coder.postJson("/api/ecode/type/copyType", "typeId", b, "targetId", parent));
		String copy = idOf(tree("typeId", parent), "typeList", "bb1");
		assertNotNull(idOf(tree("typeId", copy), "childFolder", "inb"));
		ok(coder.postJson("/api/ecode/type/logicalDelete", "id", copy));
		assertNull(idOf(tree("typeId", parent), "typeList", "bb1"));

		// copied and moved under another group
		ok(coder.postJson("/api/ecode/type/copyType", "typeId", b, "targetId", a));
		// Copied into a, the group keeps the name bb; cutting y then moves b itself, renamed bb1
		// since bb is taken, and parent no longer lists bb.
		assertNotNull(idOf(tree("typeId", idOf(tree("typeId", a), "typeList", "bb")), "childFolder", "inb"));
		ok(coder.postJson("/api/ecode/type/copyType", "typeId", b, "targetId", a, "cutting", "y"));
		assertEquals(b, idOf(tree("typeId", a), "typeList", "bb1"));
		assertNull(idOf(tree("typeId", parent), "typeList", "bb"));
	}

	@Test
	public void appFoldersAreAddedRenamedPinnedCopiedAndDeleted() {
		String app = newApp(coder, newType(), "fold");
		// The same steps as for groups, on a folder inside an app: rename d1 to d2, then pin it so
		// it lists first.
		ok(coder.postJson("/api/cloudstore/ecode/addFolder", "parentId", app, "name", "d1"));
		String d = idOf(tree("folderId", app), "childFolder", "d1");
		ok(coder.postJson("/api/cloudstore/ecode/updateFolderName", "folderId", d, "name", "d2"));
		ok(coder.postJson("/api/cloudstore/ecode/topping", "folderId", d));
		JSONArray folders = tree("folderId", app).getJSONArray("childFolder");
		assertEquals(d, folders.getJSONObject(0).getString("id"));
		assertEquals("d2", folders.getJSONObject(0).getString("name"));

		// Copying within the app names the copy d21 by the same suffix rule.
		ok(coder.postJson("/api/ecode/type/copyFolder", "folderId", d, "targetId", app));
		String copy = idOf(tree("folderId", app), "childFolder", "d21");
		assertNotNull(copy);
		ok(coder.postJson("/api/cloudstore/ecode/logicalDeleteFolder", "folderId", copy));
		assertNull(idOf(tree("folderId", app), "childFolder", "d21"));

		String other = newType();
		// Copying the whole app into another group keeps its name and its subfolders.
		ok(coder.postJson("/api/ecode/type/copyFolder", "folderId", app, "targetId", other));
		String copied = idOf(tree("typeId", other), "childFolder", "fold");
		assertNotNull(idOf(tree("folderId", copied), "childFolder", "d2"));

		// a folder cut into another app, then to a group, takes its new app with its files
		String file = addFile(d, "moved", "js", "var m;");
		// Cutting the folder into the copied app sets the file's rootFolder to that app; cutting
		// it into a group makes the folder its own root and gives it a config folder.
		ok(coder.postJson("/api/ecode/type/copyFolder", "folderId", d, "targetId", copied, "cutting", "y"));
		assertEquals(copied, find(tree("folderId", d).getJSONArray("childFile"), "id", file).getString("rootFolder"));
		ok(coder.postJson("/api/ecode/type/copyFolder", "folderId", d, "targetId", other, "cutting", "y"));
		assertEquals(d, find(tree("folderId", d).getJSONArray("childFile"), "id", file).getString("rootFolder"));
		assertNotNull(idOf(tree("folderId", d), "childFolder", "config"));
	}

	@Test
	public void codeFilesAreCreatedReadSavedRenamedMarkedCopiedAndDeleted() {
		String app = newApp(coder, newType(), "files");
		ok(coder.postJson("/api/cloudstore/ecode/addFolder", "parentId", app, "name", "src"));
		String src = idOf(tree("folderId", app), "childFolder", "src");
		// addFile stores the content as an attachment with a positive attachmentId; one answers
		// the name with its extension joined.
		JSONObject added = ok(coder.postJson("/api/cloudstore/ecode/addFile", "folderId", src, "name", "main", "type", "js",
				"content", "var v1;", "compiledContent", "var v1;"));
		String id = added.getString("id");
		assertTrue(added.getIntValue("attachmentId") > 0);
		JSONObject one = ok(coder.getJson("/api/cloudstore/ecode/one", "id", id)).getJSONObject("data");
		assertEquals("main.js", one.getString("name"));
		assertEquals("var v1;", one.getString("content"));

		// After one save the file is at version 2, with one history entry [2] holding the saved
		// text; complete also names the parent folder.
		ok(coder.postJson("/api/cloudstore/ecode/updateFile", "id", id, "content", "var v2;", "compiledContent", "var v2;"));
		JSONObject complete = ok(coder.getJson("/api/cloudstore/ecode/complete", "id", id)).getJSONObject("data");
		assertEquals("var v2;", complete.getString("content"));
		assertEquals(2, complete.getIntValue("currentVersion"));
		assertEquals("[2]", complete.getJSONArray("historicVersion").toString());
		assertEquals("var v2;", complete.getJSONArray("historicContent").getJSONObject(0).getString("content"));
		assertEquals("src", complete.getString("folderName"));

		// Rename keeps the extension (app becomes app.js), and markFile stores pre-state as the
		// row's state.
		ok(coder.postJson("/api/cloudstore/ecode/updateName", "id", id, "name", "app"));
		ok(coder.postJson("/api/cloudstore/ecode/markFile", "id", id, "type", "pre-state"));
		JSONObject file = tree("folderId", src).getJSONArray("childFile").getJSONObject(0);
		assertEquals("app.js", file.getString("name"));
		assertEquals("pre-state", file.getString("state"));

		// copyFile into the app root keeps name and content; logical delete then empties src's
		// file list.
		ok(coder.postJson("/api/ecode/type/copyFile", "id", id, "folderId", app));
		String copy = idOf(tree("folderId", app), "childFile", "app.js");
		assertEquals("var v2;", coder.getJson("/api/cloudstore/ecode/one", "id", copy).getJSONObject("data").getString("content"));
		ok(coder.postJson("/api/cloudstore/ecode/logicalDeleteFile", "id", id));
		assertTrue(tree("folderId", src).getJSONArray("childFile").isEmpty());
	}

	@Test
	public void resourcesAreUploadedDownloadedAndRemoved() throws IOException {
		String app = newApp(coder, newType(), "res");
		JSONObject appTree = tree("folderId", app);
		String res = idOf(appTree, "childFolder", "resources"), jar = idOf(appTree, "childFolder", "jar");
		byte[] text = "hello resource".getBytes(StandardCharsets.UTF_8);

		// An image upload answers a URL under the ${appRes} prefix and is written to the app's
		// release resources folder together with a -small copy.
		JSONObject img = ok(coder.postMultipart("/api/ecode/resource/uploadImg", params("folderId", res, "appId", app), "file",
				"logo.png", HostTestSupport.png()).json());
		assertEquals("${appRes}/logo.png", img.getString("url"));
		// Other uploads answer success 1 and land in the same folder with their bytes unchanged.
		JSONObject txt = ok(coder.postMultipart("/api/ecode/resource/upload", params("folderId", res, "appId", app), "file",
				"notes.txt", text).json());
		assertEquals(1, txt.getIntValue("success"));
		File dir = new File(root(), "cloudstore/release/" + app + "/resources");
		assertTrue(new File(dir, "logo.png").isFile() && new File(dir, "logo-small.png").isFile());
		assertEquals("hello resource", read(new File(dir, "notes.txt")));

		JSONObject resTree = tree("folderId", res);
		JSONObject notes = find(resTree.getJSONArray("resources"), "name", "notes.txt");
		// The tree records the byte size, and download answers the path of the stored attachment,
		// which serves the original bytes.
		assertEquals(text.length, notes.getIntValue("fileSize"));
		String url = ok(coder.getJson("/api/ecode/resource/download", "id", notes.getString("id"))).getString("url");
		assertEquals("/weaver/weaver.file.FileDownload?fileid=" + txt.getIntValue("attachId"), url);
		assertEquals("hello resource", coder.get(url, null).body);

		// A jar upload takes a pack value; the jar node repeats attachId and pack and holds a
		// 32-character md5, the hex length of an MD5 digest.
		JSONObject lib = ok(coder.postMultipart("/api/ecode/resource/uploadJar", params("folderId", jar, "appId", app, "pack", "com.x"),
				"file", "lib.jar", new byte[] {'P', 'K', 5, 6}).json());
		JSONObject jarNode = find(tree("folderId", jar).getJSONArray("jars"), "name", "lib.jar");
		assertEquals(lib.getIntValue("attachId"), jarNode.getIntValue("attachId"));
		assertEquals("com.x", jarNode.getString("pack"));
		assertEquals(32, jarNode.getString("md5").length());

		// Removing the image deletes both files from disk and its row from the tree.
		ok(coder.postJson("/api/ecode/resource/remove", "resourceId", find(resTree.getJSONArray("resources"), "name", "logo.png").getString("id")));
		assertFalse(new File(dir, "logo.png").exists() || new File(dir, "logo-small.png").exists());
		assertNull(find(tree("folderId", res).getJSONArray("resources"), "name", "logo.png"));
	}

	@Test
	public void configJsonIsReadUpdatedAndTheAppRepublished() throws IOException {
		String app = newApp(coder, newType(), "conf");
		String cfg = configJsonId(app);
		// config/get receives the config.json id in appId, not the app id; a fresh config.json is
		// empty.
		assertEquals("", ok(coder.getJson("/api/ecode/app/config/get", "appId", cfg)).getJSONObject("config").getString("configJson"));
		// Saving the content republishes the app, so its release index.js and dev init script both
		// exist afterwards.
		ok(coder.postJson("/api/ecode/app/config/update", "id", cfg, "appId", app, "content", "{\"k\":1}"));
		assertEquals("{\"k\":1}", ok(coder.getJson("/api/ecode/app/config/get", "appId", cfg)).getJSONObject("config").getString("configJson"));
		assertTrue(new File(root(), "cloudstore/release/" + app + "/index.js").isFile());
		assertTrue(new File(root(), "cloudstore/dev/init/" + app + ".js").isFile());
	}

	@Test
	public void apiDocsAreSharedOnlyWhileTheAppSharesThem() {
		// Markdown stays private by default: mdList and markdown answer 157 to an anonymous client
		// until shareMd y on the app, and again after shareMd n.
		String app = newApp(coder, newType(), "md");
		String md = addFile(app, "api", "md", "# doc");
		Client anyone = anonymous();
		assertEquals("157", anyone.getJson("/api/ecode/resource/mdList", "folderId", app).getString("code"));
		ok(coder.postJson("/api/ecode/resource/shareMd", "id", app, "shareMd", "y"));
		JSONObject doc = find(ok(anyone.getJson("/api/ecode/resource/mdList", "folderId", app)).getJSONArray("mdList"), "name", "api.md");
		assertEquals(md, doc.getString("id"));
		assertEquals("# doc", ok(anyone.getJson("/api/ecode/resource/markdown", "id", md)).getString("content"));
		ok(coder.postJson("/api/ecode/resource/shareMd", "id", app, "shareMd", "n"));
		assertEquals("157", anyone.getJson("/api/ecode/resource/markdown", "id", md).getString("code"));
	}

	@Test
	public void debugModeKeepsConsoleOutputInTheReleasedApp() throws IOException {
		String type = newType();
		String app = newApp(coder, type, "dbg"), other = newApp(coder, type, "dbg2");
		addFile(app, "main", "js", "console.log(1);var k=1;");
		addFile(other, "main", "js", "console.log(2);var m=2;");
		// Saving config.json publishes both apps, so their index files exist before debug is
		// switched.
		ok(coder.postJson("/api/ecode/app/config/update", "id", configJsonId(app), "appId", app, "content", "{}"));
		ok(coder.postJson("/api/ecode/app/config/update", "id", configJsonId(other), "appId", other, "content", "{}"));
		File index = new File(root(), "cloudstore/release/" + app + "/index.js");
		File otherIndex = new File(root(), "cloudstore/release/" + other + "/index.js");
		assertTrue(read(index).contains("console.log(1);var k=1;"));
		// Global debug y strips console calls from released output; openDebug y on chosen apps
		// keeps them for those apps, and openDebug n strips them again.
		ok(coder.postJson("/api/ecode/debug", "debug", "y"));
		try {
			// the switch regenerates the released apps
			assertTrue(read(index).contains("var k=1;") && !read(index).contains("console.log"));
			ok(coder.postJson("/api/ecode/type/openDebug", "folderIds", app + "," + other, "debugMode", "y"));
			assertTrue(read(index).contains("console.log(1);var k=1;"));
			assertTrue(read(otherIndex).contains("console.log(2);var m=2;"));
			ok(coder.postJson("/api/ecode/type/openDebug", "folderIds", app, "debugMode", "n"));
			assertTrue(read(index).contains("var k=1;") && !read(index).contains("console.log"));
			ok(coder.postJson("/api/ecode/type/openDebug", "folderIds", app, "debugMode", "y"));
			assertTrue(read(index).contains("console.log(1);var k=1;"));
			// The tree reports the app's debugMode as y.
			assertEquals("y", find(tree("typeId", type).getJSONArray("childFolder"), "name", "dbg").getString("debugMode"));
		} finally {
			// Restores the global switch even when an assertion above fails.
			ok(coder.postJson("/api/ecode/debug", "debug", "n"));
		}
	}

	/**
	 * Appends System.nanoTime in base 36, e.g. prefix s and 35 give sz.
	 */
	static String unique(String prefix) {
		return prefix + Long.toString(System.nanoTime(), 36);
	}

	/**
	 * Unlike HostTestSupport.tree, asserts the answer is ok, always as the shared coder.
	 */
	static JSONObject tree(String key, String id) {
		return ok(HostTestSupport.tree(coder, key, id));
	}

	/** A new group under the default group. */
	static String newType() {
		// Names come from unique, so groups from earlier runs do not clash.
		return ok(coder.postJson("/api/ecode/type/add", "name", unique("g"), "parentId", DEFAULT_TYPE)).getString("id");
	}

	/**
	 * Uses the same text for content and compiledContent and answers the new file's id.
	 */
	static String addFile(String folderId, String name, String type, String content) {
		return ok(coder.postJson("/api/cloudstore/ecode/addFile", "folderId", folderId, "name", name, "type", type, "content", content,
				"compiledContent", content)).getString("id");
	}

	/**
	 * Two tree reads: the app's config folder, then config.json inside it.
	 */
	static String configJsonId(String app) {
		return idOf(tree("folderId", idOf(tree("folderId", app), "childFolder", "config")), "childFile", "config.json");
	}
}
