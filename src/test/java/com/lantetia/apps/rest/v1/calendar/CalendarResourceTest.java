/*
 * Drives the calendar REST endpoints as named users through RunningHost.call and checks each
 * reply's status, body text or JSON. The create helper posts a calendar and hands back its id, and
 * mine looks a calendar up in a user's own list. Those two carry the subscribe and edit checks.
 * Refusals and reads of a deleted calendar are both expected as status 400.
 */
package com.lantetia.apps.rest.v1.calendar;

import com.fasterxml.jackson.databind.JsonNode;
import com.lantetia.apps.rest.v1.settings.Users;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Calendar jobs C-1 … C-5 through /calendar, and the rules they rest on. */
class CalendarResourceTest {

	/**
	 * Posts a calendar with one event source and returns the id from the reply. The assertion
	 * stops the calling test, showing the reply body, whenever the status is not 200, so no later
	 * step runs on an id of 0.
	 */
	private static long create(String user, String name, boolean isPublic) {
		RunningHost.Reply created = call(user, "POST", "/calendar", "{\"name\":\"" + name + "\",\"colorCode\":\"#3366ff\",\"isPublic\":" + isPublic
				+ ",\"events\":[{\"eventSource\":{\"id\":1,\"componentId\":\"profileAttribute_event_data_bean\"}}]}");
		assertEquals(200, created.status, created.body);
		return created.json().path("id").asLong();
	}

	/** The user's own calendar of that id in GET /calendar/all, or null. */
	private static JsonNode mine(String user, long id) {
		// Walks the whole array from GET /calendar/all comparing ids. A calendar absent from this
		// user's list yields null, which the subscription test uses to tell added from not added.
		for (JsonNode calendar : call(user, "GET", "/calendar/all", null).json()) {
			if (calendar.path("id").asLong() == id) {
				return calendar;
			}
		}
		return null;
	}

	/** C-1: create, view, edit and delete a calendar. */
	@Test
	void manageACalendar() {
		RunningHost.get();
		String name = Users.unique("Cal");
		long id = create("admin", name, false);
		assertEquals(name, call("admin", "GET", "/calendar/" + id, null).json().path("name").asText());
		RunningHost.Reply edited = call("admin", "PUT", "/calendar/" + id, "{\"name\":\"" + name + "x\",\"colorCode\":\"#00aa00\",\"isPublic\":false}");
		assertEquals(200, edited.status, edited.body);
		JsonNode read = call("admin", "GET", "/calendar/" + id, null).json();
		assertEquals(name + "x", read.path("name").asText());
		assertEquals("#00aa00", read.path("colorCode").asText());
		assertEquals(200, call("admin", "DELETE", "/calendar/" + id, null).status);
		// After deletion the same GET answers 400, and that status is what the test takes as proof
		// the calendar is gone.
		assertEquals(400, call("admin", "GET", "/calendar/" + id, null).status);
	}

	/** C-1 rules: names are unique and at most 40 characters, a colour is required. */
	@Test
	void calendarFormIsValidated() {
		RunningHost.get();
		String name = Users.unique("Dup");
		create("admin", name, false);
		// A second calendar with the same name, sent as a map body, must be refused with a name
		// entry under errors.
		RunningHost.Reply duplicate = call("admin", "POST", "/calendar", Map.of("name", name, "colorCode", "#000000"));
		assertEquals(400, duplicate.status, duplicate.body);
		assertTrue(duplicate.json().path("errors").has("name"), duplicate.body);
		// 41 characters is one past the 40 limit, and the empty colour breaks the required rule,
		// so both errors must appear together in one reply.
		RunningHost.Reply invalid = call("admin", "POST", "/calendar", Map.of("name", "x".repeat(41), "colorCode", ""));
		assertEquals(400, invalid.status, invalid.body);
		assertTrue(invalid.json().path("errors").has("name") && invalid.json().path("errors").has("colorCode"), invalid.body);
	}

	/** C-2: the user's calendars, the listing, the gadget list, and the date-attribute events of a range and of one calendar. */
	@Test
	void viewCalendarsAndTheirEvents() {
		RunningHost.get();
		// Takes the first date-picker profile attribute. If there is none, path(0) gives a missing
		// node whose id reads as 0.
		JsonNode attribute = call("admin", "GET", "/directory/user/profile/attribute-sections/datePickerAttributes", null).json().path(0);
		String user = Users.appUser("birthday");
		long userId = call("admin", "GET", "/directory/users/account-id/" + user, null).json().path("id").asLong();
		// Stores 1990-03-15 as this user's value for that attribute, which the recurring calendar
		// event below is built from.
		RunningHost.Reply dated = call("admin", "PUT", "/directory/users/" + userId, "{\"id\":" + userId + ",\"accountId\":\"" + user + "\",\"key\":\"" + user
				+ "\",\"username\":\"" + user + "\",\"displayName\":\"" + user + "\",\"role\":{\"id\":" + Users.roleId("USER")
				+ "},\"profileAttributeSections\":[{\"profileAttributes\":[{\"id\":" + attribute.path("id").asLong()
				+ ",\"type\":5,\"active\":true,\"userProfileAttrValue\":\"1990-03-15\"}]}]}");
		assertEquals(200, dated.status, dated.body);
		String name = Users.unique("View");
		// The event's start field is the attribute id as a string, with recurring set to true, so
		// a 2026 range is expected to show the 1990 date.
		RunningHost.Reply created = call("admin", "POST", "/calendar", "{\"name\":\"" + name + "\",\"colorCode\":\"#3366ff\",\"isPublic\":false,"
				+ "\"events\":[{\"eventSource\":{\"id\":1,\"componentId\":\"profileAttribute_event_data_bean\"},\"eventStartField\":\""
				+ attribute.path("id").asLong() + "\",\"recurring\":true}]}");
		assertEquals(200, created.status, created.body);
		long id = created.json().path("id").asLong();
		assertTrue(mine("admin", id) != null);
		RunningHost.Reply list = call("admin", "GET", "/calendar/list?pageSize=0", null);
		assertEquals(200, list.status, list.body);
		assertTrue(list.body.contains(name), list.body);
		RunningHost.Reply gadget = call("admin", "GET", "/calendar/calendar-data", null);
		assertEquals(200, gadget.status, gadget.body);
		assertTrue(gadget.body.contains("{\"value\":\"" + id + "\",\"label\":\"" + name + "\"}"), gadget.body);
		RunningHost.Reply data = call("admin", "GET", "/calendar/data?startDate=2026-03-01&endDate=2026-03-31", null);
		assertEquals(200, data.status, data.body);
		// The March 2026 range must hold an entry titled with the user's name and dated
		// 2026-03-15, the 1990 day and month carried into the queried year.
		assertTrue(data.body.contains("\"title\":\"" + user + "\",\"start\":\"2026-03-15\""), data.body);
		RunningHost.Reply events = call("admin", "GET", "/calendar/calendarEvents?startDate=2026-03-01&endDate=2026-03-31&calendarId=" + id, null);
		assertEquals(200, events.status, events.body);
		assertTrue(events.body.contains("\"title\":\"" + user + "\""), events.body);
		// April holds no 15 March, so the user's name must be absent; this checks the range filter
		// and not just that events exist.
		RunningHost.Reply april = call("admin", "GET", "/calendar/calendarEvents?startDate=2026-04-01&endDate=2026-04-30&calendarId=" + id, null);
		assertFalse(april.body.contains(user), april.body);
	}

	/** C-3: another user finds a public calendar, adds it, hides and shows it, and removes it again. */
	@Test
	void subscribeToAPublicCalendar() {
		RunningHost.get();
		String name = Users.unique("Pub");
		long id = create("admin", name, true);
		String user = Users.appUser("cal");
		RunningHost.Reply published = call(user, "GET", "/calendar/getPublicCalendars?pageSize=0", null);
		assertEquals(200, published.status, published.body);
		assertTrue(published.body.contains(name), published.body);
		// Before subscribing, the admin's public calendar is not in this user's own list.
		assertEquals(null, mine(user, id));
		// The add endpoint answers with the bare text true rather than a JSON object.
		assertEquals("true", call(user, "POST", "/calendar/addPublicCalendars?calendars=" + id, null).body);
		assertTrue(mine(user, id).path("enabled").asBoolean());
		// Hides the calendar for this user, and the next check reads enabled as false.
		// selectAll/true then turns it back on.
		assertEquals(200, call(user, "PUT", "/calendar/" + id + "/false", null).status);
		assertFalse(mine(user, id).path("enabled").asBoolean());
		assertEquals(200, call(user, "PUT", "/calendar/selectAll/true", null).status);
		assertTrue(mine(user, id).path("enabled").asBoolean());
		// Removing drops the calendar from the subscriber's list only; the owner's copy is checked
		// just after.
		assertEquals(200, call(user, "DELETE", "/calendar/remove/" + id, null).status);
		assertEquals(null, mine(user, id));
		assertTrue(mine("admin", id) != null);
	}

	/** C-3 rule: only the owner (or an admin) may edit or delete a public calendar. */
	@Test
	void othersCannotEditOrDeleteAPublicCalendar() {
		RunningHost.get();
		String name = Users.unique("Own");
		long id = create("admin", name, true);
		String user = Users.appUser("cal");
		// Another user's edit and delete are both refused with 400, and the owner then still reads
		// the original name, so neither call changed anything.
		assertEquals(400, call(user, "PUT", "/calendar/" + id, Map.of("name", name + "y", "colorCode", "#111111", "isPublic", true)).status);
		assertEquals(400, call(user, "DELETE", "/calendar/" + id, null).status);
		assertEquals(name, call("admin", "GET", "/calendar/" + id, null).json().path("name").asText());
	}

	/** C-1 rule: a private calendar is its owner's alone; another user can neither edit nor delete it. */
	@Test
	void othersCannotEditOrDeleteAPrivateCalendar() {
		RunningHost.get();
		String name = Users.unique("Priv");
		long id = create("admin", name, false);
		String user = Users.appUser("cal");
		// Same checks as for a public calendar, here on one created with isPublic false.
		assertEquals(400, call(user, "PUT", "/calendar/" + id, Map.of("name", name + "y", "colorCode", "#111111", "isPublic", false)).status);
		assertEquals(400, call(user, "DELETE", "/calendar/" + id, null).status);
		assertEquals(name, call("admin", "GET", "/calendar/" + id, null).json().path("name").asText());
	}

	/** C-4: resource availability over a range (no leave module here, so nobody is away). */
	@Test
	void resourceAvailability() {
		RunningHost.get();
		RunningHost.Reply avail = call("admin", "GET", "/calendar/resource-availability?startDate=2026-01-01&endDate=2026-01-31", null);
		assertEquals(200, avail.status, avail.body);
		// Only the shape is checked: a 200 reply whose content field is an array.
		assertTrue(avail.json().path("content").isArray(), avail.body);
	}

	/** C-5: the calendar user picker finds app users by name. */
	@Test
	void userPickerFindsUsers() {
		RunningHost.get();
		String user = Users.appUser("pick");
		// The first hit's key must equal the account name just added. The status=1 parameter is
		// passed as given.
		RunningHost.Reply picker = call("admin", "GET", "/calendar/usersPicker?query=" + user + "&status=1", null);
		assertEquals(200, picker.status, picker.body);
		assertEquals(user, picker.json().path(0).path("key").asText(), picker.body);
	}
}
