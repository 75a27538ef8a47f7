package jobs;

import static host.HostTestSupport.assertNoRight;
import static host.HostTestSupport.find;
import static host.HostTestSupport.newType;
import static host.HostTestSupport.params;
import static jobs.AdminJobsTest.ADMIN;
import static jobs.AdminJobsTest.CODER;
import static jobs.AdminJobsTest.newApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.HostTestSupport;
import host.HostTestSupport.Client;

/** Data permissions on groups and apps, coding users and module admins. */
public class PermissionJobsTest {

	/**
	 * Answers the datas rows of the permission list for a group (typeId) or app (folderId), as the
	 * coder sees them.
	 */
	static JSONArray permissions(String key, String id) {
		return CODER.get("/api/ecode/permission/list", params(key, id)).json().getJSONArray("datas");
	}

	@Test
	public void permissionsAreAddedListedUpdatedAndDeleted() {
		String type = newType();
		String app = newApp(CODER, type);
		// A new group starts with a configuration grant for objectId 1, named sysadmin with the
		// creator mark.
		JSONObject creator = find(permissions("typeId", type), "objectId", "1");
		assertEquals("configuration", creator.getString("permission"));
		assertEquals("sysadmin（创建者）", creator.getString("name"));

		// the coder may not grant on a group he cannot configure, the administrator may
		Map<String, String> grant = params("typeId", type, "objectId", "3", "objectType", "user", "permission", "readonly");
		// A refused add answers hasRight false, and the list shows nothing stored.
		assertFalse(CODER.post("/api/ecode/permission/add", grant).json().getBooleanValue("hasRight"));
		assertNull(find(permissions("typeId", type), "objectId", "3"));
		ADMIN.post("/api/ecode/permission/add", grant);
		JSONObject guest = find(permissions("typeId", type), "objectId", "3");
		assertEquals("guest", guest.getString("name"));
		assertEquals("readonly", guest.getString("permission"));
		// Role 1 is named Developers; it is the app's only grant, so count is 1.
		CODER.post("/api/ecode/permission/add", params("folderId", app, "objectId", "1", "objectType", "role", "permission", "editable"));
		JSONObject list = CODER.get("/api/ecode/permission/list", params("folderId", app)).json();
		assertEquals(1, list.getIntValue("count"));
		assertEquals("Developers", list.getJSONArray("datas").getJSONObject(0).getString("name"));
		ADMIN.post("/api/ecode/permission/add", params("typeId", type, "objectId", "1", "objectType", "department", "permission", "editable"));
		assertEquals("Development", find(permissions("typeId", type), "objectType", "department").getString("name"));
		JSONObject byType = CODER.get("/api/ecode/permission/list", params("typeId", type)).json();
		// count matches the rows returned, and pageSize 1 cuts the rows to one.
		assertEquals(byType.getJSONArray("datas").size(), byType.getIntValue("count"));
		assertEquals(1, CODER.get("/api/ecode/permission/list", params("typeId", type, "pageSize", "1")).json().getJSONArray("datas").size());

		// only an ecode administrator changes a permission; for others the update does nothing
		String id = guest.getString("id");
		// The coder's update reports api_status true, yet the grant stays readonly.
		assertTrue(CODER.post("/api/ecode/permission/update", params("id", id, "permission", "deletable")).json().getBooleanValue("api_status"));
		assertEquals("readonly", find(permissions("typeId", type), "id", id).getString("permission"));
		ADMIN.post("/api/ecode/permission/update", params("id", id, "permission", "deletable"));
		assertEquals("deletable", find(permissions("typeId", type), "id", id).getString("permission"));

		// One comma-separated list deletes two grants, the guest's on the group and the role's on
		// the app, which leaves the app with none.
		Map<String, String> ids = params("ids", id + "," + list.getJSONArray("datas").getJSONObject(0).getString("id"));
		assertFalse(CODER.post("/api/ecode/permission/delete", ids).json().getBooleanValue("hasRight"));
		assertNotNull(find(permissions("typeId", type), "id", id));
		ADMIN.post("/api/ecode/permission/delete", ids);
		assertNull(find(permissions("typeId", type), "id", id));
		assertEquals(0, permissions("folderId", app).size());
	}

	@Test
	public void rolesAndAppsToGrantOnAreListed() {
		JSONObject roles = CODER.get("/api/ecode/permission/roleList", null).json();
		// roleId 1 has rolesMark Developers; the all flag with roleId 1 gives one row, and an
		// unknown mark gives none.
		assertEquals("Developers", find(roles.getJSONArray("datas"), "roleId", 1).getString("rolesMark"));
		assertEquals(1, CODER.get("/api/ecode/permission/roleList", params("roleId", "1", "flag", "all")).json().getIntValue("count"));
		assertEquals(0, CODER.get("/api/ecode/permission/roleList", params("rolesMark", "no such role")).json().getIntValue("count"));

		// an administrator sees every app; others their own and those of groups they may configure
		String type = newType();
		String app = newApp(ADMIN, type);
		Map<String, String> query = params("typeId", type);
		assertEquals(app, ADMIN.get("/api/ecode/permission/folderlist", query).json().getJSONArray("datas").getJSONObject(0).getString("id"));
		// The coder sees nothing of the admin's app until he makes his own app there.
		assertEquals(0, CODER.get("/api/ecode/permission/folderlist", query).json().getIntValue("count"));
		String own = newApp(CODER, type);
		assertEquals(own, CODER.get("/api/ecode/permission/folderlist", query).json().getJSONArray("datas").getJSONObject(0).getString("id"));
		ADMIN.post("/api/ecode/permission/add", params("typeId", type, "objectId", "1", "objectType", "role", "permission", "configuration"));
		// A configuration grant to role 1 on the group shows him both apps.
		assertEquals(2, CODER.get("/api/ecode/permission/folderlist", query).json().getIntValue("count"));
	}

	@Test
	public void withDataAuthorityAUserSeesAndEditsOnlyWhatIsGranted() {
		// Saves the key-values so finally can restore system/dataAuthority.
		Map<String, String> before = AdminJobsTest.kv();
		String type = newType();
		try {
			assertTrue(CODER.get("/api/ecode/dataAuthority", params("value", "y")).json().getBooleanValue("api_status"));
			// With data authority on, the coder no longer sees the new group in the tree.
			assertNull(find(CODER.get("/api/ecode/type/tree", null).json().getJSONArray("typeList"), "id", type));

			ADMIN.post("/api/ecode/permission/add", params("typeId", type, "objectId", "2", "objectType", "user", "permission", "readonly"));
			JSONObject seen = find(CODER.get("/api/ecode/type/tree", null).json().getJSONArray("typeList"), "id", type);
			assertEquals("readonly", seen.getString("currentPermission"));
			Map<String, String> sub = params("name", "s" + System.nanoTime(), "parentId", type);
			// readonly shows the group but refuses a subgroup; after the update to editable the
			// same add succeeds.
			assertFalse(CODER.post("/api/ecode/type/add", sub).json().getBooleanValue("hasRight"));

			String id = find(permissions("typeId", type), "objectId", "2").getString("id");
			ADMIN.post("/api/ecode/permission/update", params("id", id, "permission", "editable"));
			assertNotNull(CODER.post("/api/ecode/type/add", sub).json().getString("id"));
		} finally {
			AdminJobsTest.restore(before, "system/dataAuthority");
		}
		// After the restore the coder sees the group again, now with deletable.
		assertEquals("deletable", find(CODER.get("/api/ecode/type/tree", null).json().getJSONArray("typeList"), "id", type).getString("currentPermission"));
	}

	@Test
	public void codingUsersAndModuleAdminsAreListed() {
		JSONObject date = CODER.get("/api/ecode/ecodeSysList", null).json().getJSONObject("date");
		// User 2 is among the coding users and user 3 is not.
		assertTrue(date.toString(), date.getJSONArray("coding").contains(2));
		assertFalse(date.getJSONArray("coding").contains(3));
		assertNotNull(date.getJSONArray("ecodeSys"));
	}

	// ---- rules ----

	@Test
	public void permissionInputIsChecked() {
		String type = newType();
		String app = newApp(CODER, type);
		Map<String, String> neither = params("objectId", "3", "objectType", "user", "permission", "readonly");
		Map<String, String> both = params("folderId", app, "typeId", type, "objectId", "3", "objectType", "user", "permission", "readonly");
		// Exactly one of folderId and typeId is needed; giving neither or both answers code 134.
		for (Map<String, String> p : new Map[] { neither, both }) {
			JSONObject r = CODER.post("/api/ecode/permission/add", p).json();
			assertFalse(r.getBooleanValue("api_status"));
			assertEquals("134", r.getString("code"));
		}
		// an unknown permission or object type is not stored
		CODER.post("/api/ecode/permission/add", params("folderId", app, "objectId", "3", "objectType", "user", "permission", "owner"));
		CODER.post("/api/ecode/permission/add", params("folderId", app, "objectId", "3", "objectType", "group", "permission", "readonly"));
		// An unknown permission (owner) or objectType (group) leaves the app with no grants.
		assertEquals(0, permissions("folderId", app).size());

		// update with id 0, or without a permission, answers 134 even for the admin.
		assertEquals("134", ADMIN.post("/api/ecode/permission/update", params("id", "0", "permission", "readonly")).json().getString("code"));
		assertEquals("134", ADMIN.post("/api/ecode/permission/update", params("id", "1")).json().getString("code"));
	}

	@Test
	public void usersWithoutTheRightGetNothing() {
		Client guest = HostTestSupport.as("guest");
		for (String path : new String[] { "/api/ecode/permission/list", "/api/ecode/permission/roleList", "/api/ecode/permission/folderlist",
				"/api/ecode/ecodeSysList" }) {
			// The guest gets the no-right reply from every list route.
			assertNoRight(path, guest.get(path, null).json());
		}
		String type = newType();
		for (String path : new String[] { "/api/ecode/permission/add", "/api/ecode/permission/update", "/api/ecode/permission/delete" }) {
			assertNoRight(path, guest.post(path, params("typeId", type, "objectId", "3", "objectType", "user", "permission", "readonly")).json());
		}
		// Only the creator's grant remains, so none of the guest's writes took effect.
		assertEquals(1, permissions("typeId", type).size());
	}
}
