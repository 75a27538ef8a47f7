package jobs;

import static host.HostTestSupport.anonymous;
import static host.HostTestSupport.as;
import static host.HostTestSupport.params;
import static jobs.WorkspaceJobsTest.DEFAULT_TYPE;
import static jobs.WorkspaceJobsTest.coder;
import static jobs.WorkspaceJobsTest.get;
import static jobs.WorkspaceJobsTest.idOf;
import static jobs.WorkspaceJobsTest.newApp;
import static jobs.WorkspaceJobsTest.newType;
import static jobs.WorkspaceJobsTest.ok;
import static jobs.WorkspaceJobsTest.post;
import static jobs.WorkspaceJobsTest.tree;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.HostTestSupport.Client;

/** The rights, admin branch and input checks the workspace jobs rest on (issue 11). */
public class WorkspaceRulesTest {

	@Test
	public void aUserWithoutTheRightGetsHasRightFalse() {
		Client guest = as("guest");
		for (String path : new String[] {"/api/ecode/type/tree", "/api/ecode/type/getFolders", "/api/ecode/search",
				"/api/cloudstore/ecode/one", "/api/cloudstore/ecode/complete", "/api/ecode/app/config/get", "/api/ecode/resource/download"}) {
			JSONObject answer = get(guest, path, "id", "x");
			assertTrue(path, answer.containsKey("hasRight") && !answer.getBooleanValue("hasRight"));
		}
		for (String path : new String[] {"/api/ecode/type/add", "/api/ecode/type/updateName", "/api/ecode/type/logicalDelete",
				"/api/ecode/type/topping", "/api/ecode/type/copyType", "/api/ecode/type/allowRelease", "/api/cloudstore/ecode/addFolder",
				"/api/cloudstore/ecode/updateFolderName", "/api/cloudstore/ecode/logicalDeleteFolder", "/api/cloudstore/ecode/topping",
				"/api/ecode/type/copyFolder", "/api/cloudstore/ecode/addFile", "/api/cloudstore/ecode/updateFile",
				"/api/cloudstore/ecode/updateName", "/api/cloudstore/ecode/logicalDeleteFile", "/api/cloudstore/ecode/markFile",
				"/api/ecode/type/copyFile", "/api/ecode/resource/upload", "/api/ecode/resource/uploadImg", "/api/ecode/resource/uploadJar",
				"/api/ecode/resource/remove", "/api/ecode/resource/removeJar", "/api/ecode/app/config/update", "/api/ecode/resource/shareMd",
				"/api/ecode/type/openDebug"}) {
			JSONObject answer = post(guest, path, "name", "x");
			assertTrue(path, answer.containsKey("hasRight") && !answer.getBooleanValue("hasRight"));
		}
	}

	@Test
	public void anAnonymousPageGetsOnlyTheInitFiles() {
		JSONObject sync = get(anonymous(), "/api/ecode/sync");
		assertEquals("/cloudstore/dev/init.js", sync.getString("initJs"));
		assertNull(sync.get("_data"));
		JSONObject multilang = get(anonymous(), "/api/ecode/multilang");
		assertTrue(multilang.getBooleanValue("status"));
		assertFalse(multilang.containsKey("labels") || multilang.containsKey("language"));
	}

	@Test
	public void onlyTheWorkspaceAdministratorSeesTheSystemFolderAndAddsRootGroups() {
		Client sysadmin = as("sysadmin");
		assertNull(ok(get(coder, "/api/ecode/type/tree")).get("system"));
		JSONObject system = ok(get(sysadmin, "/api/ecode/type/tree")).getJSONObject("system");
		assertEquals("system", system.getString("attribute"));
		assertEquals(false, post(coder, "/api/ecode/type/add", "name", "rootByCoder").get("hasRight"));
		String root = ok(post(sysadmin, "/api/ecode/type/add", "name", WorkspaceJobsTest.unique("root"))).getString("id");
		assertEquals("root", node(ok(get(sysadmin, "/api/ecode/type/tree")), root).getString("parentId"));
		assertEquals("154", post(coder, "/api/cloudstore/ecode/logicalDeleteFolder", "folderId", system.getString("id")).getString("code"));
	}

	@Test
	public void groupInputIsChecked() {
		String type = newType();
		assertEquals("149", post(coder, "/api/ecode/type/add", "name", "x", "parentId", "eca181b66f894514a8cd1f53d267cae2").getString("code"));
		assertEquals("134", post(coder, "/api/ecode/type/add", "name", "x", "parentId", "0123456789abcdef0123456789abcdef").getString("code"));
		assertEquals("101", post(coder, "/api/ecode/type/add", "name", "../x", "parentId", type).getString("code"));
		assertEquals("134", get(coder, "/api/ecode/type/tree", "typeId", type, "folderId", type).getString("code"));
		assertEquals("149", post(coder, "/api/ecode/type/logicalDelete", "id", DEFAULT_TYPE).getString("code"));
		assertEquals("112", post(coder, "/api/ecode/type/logicalDelete", "id", "nosuchtype").getString("code"));
		String sub = ok(post(coder, "/api/ecode/type/add", "name", "sub", "parentId", type)).getString("id");
		assertEquals("143", post(coder, "/api/ecode/type/copyType", "typeId", type, "targetId", sub).getString("code"));
	}

	@Test
	public void folderAndFileNamesAreChecked() {
		String type = newType();
		String app = newApp(type, "names");
		assertEquals("103", post(coder, "/api/cloudstore/ecode/addFolder", "parentId", app, "name", "configX").getString("code"));
		assertEquals("102", post(coder, "/api/cloudstore/ecode/addFolder", "parentId", app, "name", "a*b").getString("code"));
		String file = WorkspaceJobsTest.addFile(app, "main", "js", "var a;");
		assertEquals("104", post(coder, "/api/cloudstore/ecode/updateName", "id", file, "name", "compiled_x").getString("code"));
		assertEquals("108", post(coder, "/api/cloudstore/ecode/updateName", "id", file, "name", "main.css").getString("code"));
		ok(post(coder, "/api/cloudstore/ecode/addFolder", "parentId", app, "name", "inner"));
		String inner = idOf(tree("folderId", app), "childFolder", "inner");
		assertEquals("143", post(coder, "/api/ecode/type/copyFolder", "folderId", app, "targetId", inner).getString("code"));
		ok(post(coder, "/api/ecode/type/allowRelease", "typeId", type, "allowRelease", "n"));
		String cfg = WorkspaceJobsTest.configJsonId(app);
		assertEquals("150", post(coder, "/api/ecode/app/config/update", "id", cfg, "appId", app, "content", "{}").getString("code"));
	}

	@Test
	public void uploadsOnlyGoToTheirFoldersWithAllowedTypes() {
		String app = newApp(newType(), "up");
		JSONObject appTree = tree("folderId", app);
		String res = idOf(appTree, "childFolder", "resources"), jar = idOf(appTree, "childFolder", "jar");
		ok(post(coder, "/api/cloudstore/ecode/addFolder", "parentId", app, "name", "src"));
		String src = idOf(tree("folderId", app), "childFolder", "src");
		byte[] bytes = "x".getBytes(StandardCharsets.UTF_8);
		assertEquals("145", upload("upload", res, app, "bad.exe", bytes).getString("code"));
		assertEquals("146", upload("upload", src, app, "a.txt", bytes).getString("code"));
		assertEquals("145", upload("uploadImg", res, app, "b.txt", bytes).getString("code"));
		assertEquals("145", upload("uploadJar", jar, app, "c.txt", bytes).getString("code"));
		assertEquals("146", upload("uploadJar", res, app, "d.jar", bytes).getString("code"));
		assertEquals("148", upload("upload", res, app, null, null).getString("code"));
		assertEquals("222", post(coder, "/api/ecode/resource/removeJar", "resourceId", "x").getString("code"));
		assertTrue(tree("folderId", res).getJSONArray("resources").isEmpty());
		assertNotNull(tree("folderId", jar).getJSONArray("jars"));
		assertTrue(tree("folderId", jar).getJSONArray("jars").isEmpty());
	}

	private static JSONObject upload(String kind, String folderId, String app, String name, byte[] bytes) {
		return coder.postMultipart("/api/ecode/resource/" + kind, params("folderId", folderId, "appId", app), name == null ? null : "file",
				name, bytes).json();
	}

	private static JSONObject node(JSONObject roots, String id) {
		for (int i = 0; i < roots.getJSONArray("typeList").size(); i++) {
			if (id.equals(roots.getJSONArray("typeList").getJSONObject(i).getString("id"))) {
				return roots.getJSONArray("typeList").getJSONObject(i);
			}
		}
		return null;
	}
}
