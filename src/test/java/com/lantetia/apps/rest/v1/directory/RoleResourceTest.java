package com.lantetia.apps.rest.v1.directory;

import com.fasterxml.jackson.databind.JsonNode;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import static com.lantetia.apps.rest.v1.directory.People.appUser;
import static com.lantetia.apps.rest.v1.directory.People.unique;
import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** People directory job D-16: roles, and the rule that a user without the roles permission is refused. */
class RoleResourceTest {

	private static boolean listed(String label) {
		// Matches on the label, while People.roleId matches on the name.
		for (JsonNode role : call("admin", "GET", "/directory/role/picker", null).json()) {
			if (label.equals(role.path("label").asText())) {
				return true;
			}
		}
		return false;
	}

	@Test
	void manageRoles() {
		RunningHost.get();
		String label = unique("Role");
		// The new role copies the permissions of the USER role.
		RunningHost.Reply created = call("admin", "POST", "/directory/role", "{\"label\":\"" + label + "\",\"copyPermRoleId\":" + People.roleId("USER") + "}");
		assertEquals(200, created.status, created.body);
		long id = created.json().path("id").asLong();
		assertTrue(listed(label));
		RunningHost.Reply renamed = call("admin", "PUT", "/directory/role/" + id, "{\"label\":\"" + label + "x\"}");
		assertEquals(200, renamed.status, renamed.body);
		assertTrue(listed(label + "x"));
		assertEquals(200, call("admin", "DELETE", "/directory/role/" + id, null).status);
		assertFalse(listed(label + "x"));
	}

	/** D-16 rule: a system role is neither renamed nor deleted. */
	@Test
	void systemRolesStay() {
		RunningHost.get();
		// Renaming SUPER_ADMIN and deleting NO_ACCESS both answer 400.
		assertEquals(400, call("admin", "PUT", "/directory/role/" + People.roleId("SUPER_ADMIN"), "{\"label\":\"" + unique("Boss") + "\"}").status);
		assertEquals(400, call("admin", "DELETE", "/directory/role/" + People.roleId("NO_ACCESS"), null).status);
	}

	/** Rule: a user whose role lacks the manage-roles permission may not create a role. */
	@Test
	void roleWithoutPermissionIsRefused() {
		// Carol is added with the USER role, so this rests on USER lacking the manage-roles
		// permission.
		appUser("carol");
		String label = unique("Sneaky");
		assertEquals(400, call("carol", "POST", "/directory/role", "{\"label\":\"" + label + "\"}").status);
		// Besides the 400, no role with that label may exist afterwards.
		assertFalse(listed(label));
	}
}
