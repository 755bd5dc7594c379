package com.lantetia.apps.rest.v1.feedback;

import com.fasterxml.jackson.databind.JsonNode;
import host.RunningHost;

import java.util.UUID;

import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** App users as the admin adds them (ordinary USER role), and feedback as the page gives it. */
final class FeedbackFixture {
	static final long SHARED_WITH_ALL = 1L;
	static final long SHARED_WITH_NONE = 2L;
	static final long SHARED_WITH_SELECTED = 3L;

	private FeedbackFixture() {
	}

	/** The app user of a stand-in Jira user; the admin adds it when it is not there yet. */
	static synchronized long user(String name) {
		RunningHost.get();
		// Only a 200 counts as found; any other status leads to creating the user.
		RunningHost.Reply found = call("admin", "GET", "/directory/users/account-id/" + name, null);
		if (found.status == 200) {
			return found.json().path("id").asLong();
		}
		RunningHost.Reply created = call("admin", "POST", "/directory/users", "{\"accountId\":\"" + name + "\",\"key\":\"" + name
				+ "\",\"username\":\"" + name + "\",\"displayName\":\"" + name + "\",\"firstName\":\"" + name
				+ "\",\"lastName\":\"Test\",\"email\":\"" + name + "@example.com\",\"role\":{\"id\":2}}");
		assertEquals(200, created.status, created.body);
		return created.json().path("id").asLong();
	}

	static String unique(String prefix) {
		// Adds eight characters of a random UUID, e.g. "Thanks 1a2b3c4d", so text from earlier
		// runs on the same host never matches a contains() check.
		return prefix + " " + UUID.randomUUID().toString().substring(0, 8);
	}

	/** The first enabled tag of the initial setup. */
	static long tag() {
		RunningHost.Reply tags = call("admin", "GET", "/feedback-tag/picker?isActive=true", null);
		assertEquals(200, tags.status, tags.body);
		// The picker may answer with a bare array or a page. The initial setup must hold an
		// enabled tag, or get(0) finds nothing.
		JsonNode list = tags.json().isArray() ? tags.json() : tags.json().path("content");
		return list.get(0).path("id").asLong();
	}

	/** The editor's text as the page sends it: an ADF document, as a JSON string value. */
	static String msg(String text) {
		// Empty text gives a paragraph with no content, the form used to test refused empty
		// messages. The text goes in unescaped, so it must hold no quotes.
		String doc = "{\"type\":\"doc\",\"version\":1,\"content\":[{\"type\":\"paragraph\",\"content\":"
				+ (text.isEmpty() ? "[]" : "[{\"type\":\"text\",\"text\":\"" + text + "\"}]") + "}]}";
		// Quotes are escaped so the whole document travels as one JSON string value.
		return "\"" + doc.replace("\"", "\\\"") + "\"";
	}

	static String feedbackBody(long receiver, String message, long visibility) {
		return "{\"message\":" + msg(message) + ",\"receiver\":{\"id\":" + receiver + "},\"feedbackTag\":{\"id\":" + tag()
				+ "},\"visibility\":" + visibility + ",\"triggerSourceType\":1}";
	}

	/** Gives feedback as the user; returns the new feedback. */
	static JsonNode give(String giver, long receiver, String message, long visibility) {
		RunningHost.Reply reply = call(giver, "POST", "/feedback", feedbackBody(receiver, message, visibility));
		assertEquals(200, reply.status, reply.body);
		return reply.json();
	}

	static boolean listed(JsonNode page, long id) {
		// Only the given page is searched, hence callers ask for pageSize=100.
		for (JsonNode item : page.path("content")) {
			if (item.path("id").asLong() == id) {
				return true;
			}
		}
		return false;
	}
}
