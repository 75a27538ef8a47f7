/*
 * Checks over HTTP the rules the workspace endpoints keep before they do any work: who may call
 * them, what an anonymous page gets, what only the workspace administrator may do, and which
 * group, folder, file and upload inputs are refused. Most tests act through the shared coder
 * client of WorkspaceJobsTest, or through other logins got with as(...), on groups and apps they
 * create with newType and newApp. One test inserts the roles and users it needs straight into the
 * tables with sql. Refusals are checked by comparing the response's code field with a fixed
 * string, so each string pins one case.
 */
package jobs;

import static host.HostTestSupport.anonymous;
import static host.HostTestSupport.as;
import static host.HostTestSupport.assertNoRight;
import static host.HostTestSupport.find;
import static host.HostTestSupport.idOf;
import static host.HostTestSupport.newApp;
import static host.HostTestSupport.ok;
import static host.HostTestSupport.params;
import static host.HostTestSupport.sql;
import static jobs.WorkspaceJobsTest.DEFAULT_TYPE;
import static jobs.WorkspaceJobsTest.addFile;
import static jobs.WorkspaceJobsTest.coder;
import static jobs.WorkspaceJobsTest.newType;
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

/** The rights, admin branch and input checks the workspace jobs rest on. */
public class WorkspaceRulesTest {

	@Test
	public void aUserWithoutTheRightGetsHasRightFalse() {
		// guest is given no role or right here.
		Client guest = as("guest");
		// Read endpoints are called with GET and a dummy id of "x". The right has to be checked
		// before the input for these calls to come back as no-right rather than as input errors.
		for (String path : new String[] {"/api/ecode/type/tree", "/api/ecode/type/getFolders", "/api/ecode/search",
				"/api/cloudstore/ecode/one", "/api/cloudstore/ecode/complete", "/api/ecode/app/config/get", "/api/ecode/resource/download"}) {
			// The path is passed as the label, so a failing assertion names the endpoint.
			assertNoRight(path, guest.getJson(path, "id", "x"));
		}
		// Write endpoints take a dummy name through POST. The same ordering of the right check
		// before the input holds for them.
		for (String path : new String[] {"/api/ecode/type/add", "/api/ecode/type/updateName", "/api/ecode/type/logicalDelete",
				"/api/ecode/type/topping", "/api/ecode/type/copyType", "/api/ecode/type/allowRelease", "/api/cloudstore/ecode/addFolder",
				"/api/cloudstore/ecode/updateFolderName", "/api/cloudstore/ecode/logicalDeleteFolder", "/api/cloudstore/ecode/topping",
				"/api/ecode/type/copyFolder", "/api/cloudstore/ecode/addFile", "/api/cloudstore/ecode/updateFile",
				"/api/cloudstore/ecode/updateName", "/api/cloudstore/ecode/logicalDeleteFile", "/api/cloudstore/ecode/markFile",
				"/api/ecode/type/copyFile", "/api/ecode/resource/upload", "/api/ecode/resource/uploadImg", "/api/ecode/resource/uploadJar",
				"/api/ecode/resource/remove", "/api/ecode/resource/removeJar", "/api/ecode/app/config/update", "/api/ecode/resource/shareMd",
				"/api/ecode/type/openDebug"}) {
			assertNoRight(path, guest.postJson(path, "name", "x"));
		}
	}

	/**
	 * Reading a markdown file must work while reading a js file of the same app must not, so the
	 * right is decided per file type and not per app.
	 */
	@Test
	public void aMarkdownWriterReadsMarkdownFilesOnly() {
		// writer's role is the markdown role (system key mdroleid); he holds no other right
		sql("insert into hrmroles (id, rolesmark, rolesname) values (2, 'Docs', 'Docs')");
		// Login writer is user 4, and the role membership below refers to that id.
		sql("insert into hrmresource (id, loginid, password, lastname, departmentid, subcompanyid1, jobtitle, seclevel, status)"
				+ " values (4, 'writer', '1', 'writer', 1, 1, 1, 10, 1)");
		sql("insert into hrmrolemembers (roleid, resourceid, rolelevel) values (2, 4, 2)");
		// The system row stores the role id as text, '2', and ties the markdown right to role 2
		// without granting any other right.
		sql("insert into cloudstore_ecode (id, type, datakey, datavalue) values ('mdroleid', 'system', 'mdroleid', '2')");
		String app = newApp(coder, newType(), "docs");
		// Both files are created by coder, so writer owns neither and reads them only through the
		// role.
		String md = addFile(app, "api", "md", "# doc"), js = addFile(app, "main", "js", "var v;");
		Client writer = as("writer");
		assertEquals("# doc", ok(writer.getJson("/api/cloudstore/ecode/one", "id", md)).getJSONObject("data").getString("content"));
		// "js" is only the label of this assertion.
		assertNoRight("js", writer.getJson("/api/cloudstore/ecode/one", "id", js));
	}

	/**
	 * With no login, sync hands out only the path of the init script and no _data, and multilang
	 * answers status true with no labels or language.
	 */
	@Test
	public void anAnonymousPageGetsOnlyTheInitFiles() {
		JSONObject sync = anonymous().getJson("/api/ecode/sync");
		assertEquals("/cloudstore/dev/init.js", sync.getString("initJs"));
		assertNull(sync.get("_data"));
		JSONObject multilang = anonymous().getJson("/api/ecode/multilang");
		assertTrue(multilang.getBooleanValue("status"));
		assertFalse(multilang.containsKey("labels") || multilang.containsKey("language"));
	}

	/**
	 * Both the system folder and adding a group without a parent are reserved for sysadmin.
	 */
	@Test
	public void onlyTheWorkspaceAdministratorSeesTheSystemFolderAndAddsRootGroups() {
		Client sysadmin = as("sysadmin");
		// For coder the tree has no system key at all, not just an empty one.
		assertNull(ok(coder.getJson("/api/ecode/type/tree")).get("system"));
		JSONObject system = ok(sysadmin.getJson("/api/ecode/type/tree")).getJSONObject("system");
		assertEquals("system", system.getString("attribute"));
		assertNoRight("root group by coder", coder.postJson("/api/ecode/type/add", "name", "rootByCoder"));
		// A group added with no parentId gets the parent "root".
		String root = ok(sysadmin.postJson("/api/ecode/type/add", "name", WorkspaceJobsTest.unique("root"))).getString("id");
		assertEquals("root", find(ok(sysadmin.getJson("/api/ecode/type/tree")).getJSONArray("typeList"), "id", root).getString("parentId"));
		// The system folder's id is taken from sysadmin's tree, and coder is still refused
		// deleting it.
		assertEquals("154", coder.postJson("/api/cloudstore/ecode/logicalDeleteFolder", "folderId", system.getString("id")).getString("code"));
	}

	/**
	 * Each call differs from a valid one in a single input, and the expected code pins the check
	 * that catches it.
	 */
	@Test
	public void groupInputIsChecked() {
		String type = newType();
		// Two different 32-hex-digit parent ids are expected to give two different codes.
		assertEquals("149", coder.postJson("/api/ecode/type/add", "name", "x", "parentId", "eca181b66f894514a8cd1f53d267cae2").getString("code"));
		assertEquals("134", coder.postJson("/api/ecode/type/add", "name", "x", "parentId", "0123456789abcdef0123456789abcdef").getString("code"));
		// A name that contains a path step is refused even though its parent is valid.
		assertEquals("101", coder.postJson("/api/ecode/type/add", "name", "../x", "parentId", type).getString("code"));
		assertEquals("134", coder.getJson("/api/ecode/type/tree", "typeId", type, "folderId", type).getString("code"));
		assertEquals("149", coder.postJson("/api/ecode/type/logicalDelete", "id", DEFAULT_TYPE).getString("code"));
		assertEquals("112", coder.postJson("/api/ecode/type/logicalDelete", "id", "nosuchtype").getString("code"));
		String sub = ok(coder.postJson("/api/ecode/type/add", "name", "sub", "parentId", type)).getString("id");
		// Copying a group into its own subgroup is refused.
		assertEquals("143", coder.postJson("/api/ecode/type/copyType", "typeId", type, "targetId", sub).getString("code"));
	}

	/**
	 * Folder and file names are checked on add and on rename, and copy and config updates are
	 * checked against the folder tree and the group's release setting.
	 */
	@Test
	public void folderAndFileNamesAreChecked() {
		String type = newType();
		String app = newApp(coder, type, "names");
		assertEquals("103", coder.postJson("/api/cloudstore/ecode/addFolder", "parentId", app, "name", "configX").getString("code"));
		assertEquals("102", coder.postJson("/api/cloudstore/ecode/addFolder", "parentId", app, "name", "a*b").getString("code"));
		String file = WorkspaceJobsTest.addFile(app, "main", "js", "var a;");
		// A file may not be renamed to a name that starts with compiled_.
		assertEquals("104", coder.postJson("/api/cloudstore/ecode/updateName", "id", file, "name", "compiled_x").getString("code"));
		// A rename that changes the extension, here js to css, is refused.
		assertEquals("108", coder.postJson("/api/cloudstore/ecode/updateName", "id", file, "name", "main.css").getString("code"));
		// a name without extension that another file has gets a flow number
		WorkspaceJobsTest.addFile(app, "other", "js", "var b;");
		ok(coder.postJson("/api/cloudstore/ecode/updateName", "id", file, "name", "other"));
		// Renaming to other while other.js exists keeps the file's id and gives it the name
		// other1.js.
		assertEquals(file, idOf(tree("folderId", app), "childFile", "other1.js"));
		ok(coder.postJson("/api/cloudstore/ecode/addFolder", "parentId", app, "name", "inner"));
		String inner = idOf(tree("folderId", app), "childFolder", "inner");
		// Copying a folder into its own child gets the same code as copying a group into its
		// subgroup.
		assertEquals("143", coder.postJson("/api/ecode/type/copyFolder", "folderId", app, "targetId", inner).getString("code"));
		// Release is turned off for the group before the config update, and the expected code
		// depends on that order.
		ok(coder.postJson("/api/ecode/type/allowRelease", "typeId", type, "allowRelease", "n"));
		String cfg = WorkspaceJobsTest.configJsonId(app);
		assertEquals("150", coder.postJson("/api/ecode/app/config/update", "id", cfg, "appId", app, "content", "{}").getString("code"));
	}

	/**
	 * The timeout makes a save that never returns fail the test instead of stalling the run.
	 */
	@Test(timeout = 30000)
	public void aFileWithAnUnclosedImportCallIsSaved() {
		// The script ends inside an unclosed ecodeSDK.imp( call, and the file is still expected to
		// get an id.
		assertNotNull(WorkspaceJobsTest.addFile(newApp(coder, newType(), "imp"), "main", "js", "ecodeSDK.imp(x"));
	}

	/**
	 * Each upload kind accepts only its own file types in its own folder. The test expects 145 for
	 * a wrong type and 146 for a wrong folder.
	 */
	@Test
	public void uploadsOnlyGoToTheirFoldersWithAllowedTypes() {
		String app = newApp(coder, newType(), "up");
		JSONObject appTree = tree("folderId", app);
		// The resources and jar folders are already in the app's tree right after newApp.
		String res = idOf(appTree, "childFolder", "resources"), jar = idOf(appTree, "childFolder", "jar");
		ok(coder.postJson("/api/cloudstore/ecode/addFolder", "parentId", app, "name", "src"));
		String src = idOf(tree("folderId", app), "childFolder", "src");
		byte[] bytes = "x".getBytes(StandardCharsets.UTF_8);
		assertEquals("145", upload("upload", res, app, "bad.exe", bytes).getString("code"));
		// A .txt file of an allowed type sent to the user folder src is refused by folder.
		assertEquals("146", upload("upload", src, app, "a.txt", bytes).getString("code"));
		assertEquals("145", upload("uploadImg", res, app, "b.txt", bytes).getString("code"));
		assertEquals("145", upload("uploadJar", jar, app, "c.txt", bytes).getString("code"));
		assertEquals("146", upload("uploadJar", res, app, "d.jar", bytes).getString("code"));
		// Sending neither a name nor bytes gives its own code.
		assertEquals("148", upload("upload", res, app, null, null).getString("code"));
		assertEquals("222", coder.postJson("/api/ecode/resource/removeJar", "resourceId", "x").getString("code"));
		// None of the refused uploads may leave an entry behind.
		assertTrue(tree("folderId", res).getJSONArray("resources").isEmpty());
		// The jars array has to be present, and not just empty, in the jar folder's tree.
		assertNotNull(tree("folderId", jar).getJSONArray("jars"));
		assertTrue(tree("folderId", jar).getJSONArray("jars").isEmpty());
	}

	/**
	 * When name is null the part name passed is null as well, and the no-file case uses this.
	 */
	private static JSONObject upload(String kind, String folderId, String app, String name, byte[] bytes) {
		return coder.postMultipart("/api/ecode/resource/" + kind, params("folderId", folderId, "appId", app), name == null ? null : "file",
				name, bytes).json();
	}
}
