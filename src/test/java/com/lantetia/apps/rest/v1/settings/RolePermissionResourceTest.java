/*
 * Reads and changes the role-permission matrix over REST, both as the admin and as a plain app
 * user. Roles are found by id in the full role list, and permissions by module key, taking the
 * entry whose option id is null. Both helpers throw IllegalStateException, naming what they
 * searched, when nothing matches, which fails the test. One test copies a new role from USER and
 * turns off one permission; the other shows that a system role and a plain user are refused.
 */
package com.lantetia.apps.rest.v1.settings;

import com.fasterxml.jackson.databind.JsonNode;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** S-7: the role-permission matrix through /role-permissions. */
class RolePermissionResourceTest {

	private static JsonNode role(long id) {
		// The role list is fetched again on each call, so every lookup sees the latest saved
		// state.
		for (JsonNode role : call("admin", "GET", "/role-permissions/roles", null).json()) {
			if (role.path("id").asLong() == id) {
				return role;
			}
		}
		throw new IllegalStateException("no role " + id);
	}

	private static JsonNode modulePermission(JsonNode role, String module) {
		for (JsonNode permission : role.path("permissions")) {
			// Entries with a permOptsId are option-level; only the module-level entry, whose
			// option id is null, is returned.
			if (module.equals(permission.path("permModuleId").asText()) && permission.path("permOptsId").isNull()) {
				return permission;
			}
		}
		throw new IllegalStateException("no " + module + " in " + role);
	}

	/** S-7: the admin lists modules and roles and switches off one permission of a role copied from USER. */
	@Test
	void adminTogglesARolePermission() {
		RunningHost.get();
		RunningHost.Reply names = call("admin", "GET", "/role-permissions/module-names", null);
		assertEquals(200, names.status, names.body);
		assertTrue(names.body.contains("com.lantetia.apps.core.permissions.module.directory"), names.body);
		RunningHost.Reply modules = call("admin", "GET", "/role-permissions/com.lantetia.apps.core.permissions.module.directory/modules", null);
		assertEquals(200, modules.status, modules.body);
		assertTrue(modules.body.contains("prm_comp_dir_manage_roles_perms"), modules.body);
		RunningHost.Reply created = call("admin", "POST", "/directory/role",
				"{\"label\":\"" + Users.unique("Role") + "\",\"copyPermRoleId\":" + Users.roleId("USER") + "}");
		assertEquals(200, created.status, created.body);
		long roleId = created.json().path("id").asLong();
		assertTrue(modulePermission(role(roleId), "prm_feed_show_menu").path("permission").asBoolean());
		RunningHost.Reply update = call("admin", "PUT", "/role-permissions/" + roleId + "/prm_feed_show_menu/update?permission=false", null);
		assertEquals(200, update.status, update.body);
		// The role is fetched again so that the check reads the stored value and not the update
		// reply.
		assertEquals(false, modulePermission(role(roleId), "prm_feed_show_menu").path("permission").asBoolean());
	}

	/** S-7 rule: the permissions of a system role cannot be edited, and a plain user cannot see the matrix. */
	@Test
	void systemRolesAndPlainUsersCannotEditPermissions() {
		RunningHost.get();
		long superAdmin = Users.roleId("SUPER_ADMIN");
		RunningHost.Reply update = call("admin", "PUT", "/role-permissions/" + superAdmin + "/prm_feed_show_menu/update?permission=false", null);
		assertEquals(400, update.status, update.body);
		// After the refused update, the SUPER_ADMIN role's feed permission must still be on.
		assertTrue(modulePermission(role(superAdmin), "prm_feed_show_menu").path("permission").asBoolean());
		assertEquals(400, call(Users.appUser("plain"), "GET", "/role-permissions/roles", null).status);
	}
}
