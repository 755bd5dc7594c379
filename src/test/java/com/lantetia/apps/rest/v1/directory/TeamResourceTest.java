/*
 * Drives the team endpoints through the People helpers: team posts a team and returns its id,
 * appUser returns an app user's id, and unique builds a fresh name. Tests cover the team lifecycle
 * with rename history and deactivation, membership and a child team, and members leaving a deleted
 * team. They also cover refusal of duplicate, over-long and unpermitted creation. Every refusal is
 * checked by status 400, and each name rule also by an errors.name entry.
 */
package com.lantetia.apps.rest.v1.directory;

import host.RunningHost;
import org.junit.jupiter.api.Test;

import static com.lantetia.apps.rest.v1.directory.People.appUser;
import static com.lantetia.apps.rest.v1.directory.People.team;
import static com.lantetia.apps.rest.v1.directory.People.unique;
import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** People directory jobs D-12, D-13 and D-21 through /directory/teams, and the team name rules. */
class TeamResourceTest {

	/** D-12: create, find, list, pick, rename (history), deactivate and delete a team. */
	@Test
	void manageTeams() {
		String name = unique("Team");
		long id = team(name);
		assertEquals(name, call("admin", "GET", "/directory/teams/" + id, null).json().path("name").asText());
		assertEquals(200, call("admin", "GET", "/directory/teams/find-by-id/" + id, null).status);
		assertTrue(call("admin", "GET", "/directory/teams?query=" + name, null).body.contains(name));
		assertTrue(call("admin", "GET", "/directory/teams/picker?query=" + name, null).body.contains(name));
		// The rename body repeats the id alongside the new name.
		RunningHost.Reply renamed = call("admin", "PUT", "/directory/teams/" + id, "{\"id\":" + id + ",\"name\":\"" + name + "x\"}");
		assertEquals(200, renamed.status, renamed.body);
		RunningHost.Reply history = call("admin", "GET", "/directory/teams/" + id + "/history", null);
		// The history must record the new name as a newValue entry.
		assertTrue(history.body.contains("\"newValue\":\"" + name + "x\""), history.body);
		// Deactivation goes through its own status endpoint with isActive false, not the main PUT.
		RunningHost.Reply inactive = call("admin", "PUT", "/directory/teams/status", "{\"id\":" + id + ",\"isActive\":false}");
		assertEquals(200, inactive.status, inactive.body);
		assertEquals(false, call("admin", "GET", "/directory/teams/" + id, null).json().path("isActive").asBoolean());
		// can-delete answers the bare text true for this team, which was never given members.
		assertEquals("true", call("admin", "GET", "/directory/teams/can-delete/" + id, null).body);
		assertEquals(200, call("admin", "DELETE", "/directory/teams/" + id, null).status);
		// After deletion the team's GET answers 400.
		assertEquals(400, call("admin", "GET", "/directory/teams/" + id, null).status);
	}

	/** D-13: members are added and removed, a child team shows in the hierarchy, my teams are listed. */
	@Test
	void teamMembershipAndHierarchy() {
		long alice = appUser("alice");
		long parent = team(unique("Parent"));
		String childName = unique("Child");
		// The child names its parent by id in a nested object.
		RunningHost.Reply child = call("admin", "POST", "/directory/teams", "{\"name\":\"" + childName + "\",\"parent\":{\"id\":" + parent + "}}");
		assertEquals(200, child.status, child.body);
		long childId = child.json().path("id").asLong();
		assertEquals(200, call("admin", "POST", "/directory/teams/" + childId + "/user/" + alice, null).status);
		assertTrue(call("admin", "GET", "/directory/teams/users?id=" + childId, null).body.contains("\"accountId\":\"alice\""));
		// alice's own call lists her teams, so the membership is also seen from her side.
		assertTrue(call("alice", "GET", "/directory/teams/get-loggedin-user-teams", null).body.contains(childName));
		RunningHost.Reply hierarchy = call("admin", "GET", "/directory/teams/hierarchy/" + childId, null);
		assertEquals(200, hierarchy.status, hierarchy.body);
		RunningHost.Reply removed = call("admin", "DELETE", "/directory/teams/" + childId + "/user/" + alice, null);
		assertEquals(200, removed.status, removed.body);
		assertFalse(call("admin", "GET", "/directory/teams/users?id=" + childId, null).body.contains("\"accountId\":\"alice\""));
	}

	/** D-21: once a team is deleted its members no longer belong to it. */
	@Test
	void deletedTeamLeavesItsMembers() throws InterruptedException {
		long bob = appUser("bob");
		String name = unique("Gone");
		long id = team(name);
		assertEquals(200, call("admin", "POST", "/directory/teams/" + id + "/user/" + bob, null).status);
		// Bob's user record shows the team name while he is a member.
		assertTrue(call("admin", "GET", "/directory/users/account-id/bob", null).body.contains(name));
		assertEquals(200, call("admin", "DELETE", "/directory/teams/" + id, null).status);
		// the delete event is handled in the background
		boolean member = true;
		// Polls every 100 ms, at most 50 times (about 5 s), and stops as soon as the name is gone.
		// If it is still present after that, the assertion below fails.
		for (int i = 0; i < 50 && member; i++) {
			Thread.sleep(100);
			member = call("admin", "GET", "/directory/users/account-id/bob", null).body.contains(name);
		}
		assertFalse(member);
	}

	/** Rule: a team name that already exists is refused. */
	@Test
	void duplicateTeamNameIsRefused() {
		String name = unique("Twin");
		team(name);
		// Posting the same name again must be refused with a name error.
		RunningHost.Reply twin = call("admin", "POST", "/directory/teams", "{\"name\":\"" + name + "\"}");
		assertEquals(400, twin.status, twin.body);
		assertTrue(twin.json().path("errors").has("name"), twin.body);
	}

	/** Rule: a team name over 255 characters is refused. */
	@Test
	void tooLongTeamNameIsRefused() {
		// 256 characters is one over the 255 limit.
		RunningHost.Reply longName = call("admin", "POST", "/directory/teams", "{\"name\":\"" + "n".repeat(256) + "\"}");
		assertEquals(400, longName.status, longName.body);
		assertTrue(longName.json().path("errors").has("name"), longName.body);
	}

	/** Rule: a user whose role lacks the create-team permission is refused. */
	@Test
	void createTeamWithoutPermissionIsRefused() {
		appUser("carol");
		String name = unique("NotMine");
		// The refusal is checked twice: status 400, and no team of that name found by the admin
		// afterwards.
		assertEquals(400, call("carol", "POST", "/directory/teams", "{\"name\":\"" + name + "\"}").status);
		assertFalse(call("admin", "GET", "/directory/teams?query=" + name, null).body.contains(name));
	}
}
