package com.lantetia.apps.rest.v1.form;

import com.fasterxml.jackson.databind.JsonNode;
import host.RunningHost;

import java.util.concurrent.atomic.AtomicInteger;

import static host.RunningHost.call;

/** Form data for the tests, made the way the pages make it: app users, forms and distributions as the admin. */
public final class Forms {
	/**
	 * The counter keeps names apart when the nanoTime part repeats.
	 */
	private static final AtomicInteger SEQ = new AtomicInteger();
	public static final long DAY = 86400000L;

	private Forms() {
	}

	public static String unique(String prefix) {
		// nanoTime modulo 100000 keeps the suffix to at most five digits but can repeat. The
		// counter settles that within one run, e.g. "Shared-48213-7".
		return prefix + "-" + System.nanoTime() % 100000 + "-" + SEQ.incrementAndGet();
	}

	/** The app user of this Jira user; the admin adds it (POST /directory/users) the first time. */
	public static synchronized long appUser(String name) {
		RunningHost.get();
		RunningHost.Reply found = call("admin", "GET", "/directory/users/account-id/" + name, null);
		// A 200 whose id is 0 or absent counts as not found, and the user is added.
		if (found.status == 200 && found.json().path("id").asLong() > 0) {
			return found.json().path("id").asLong();
		}
		// role stays 0 if the picker lists no role named USER, and the add then goes out with role
		// id 0.
		long role = 0;
		for (JsonNode r : call("admin", "GET", "/directory/role/picker", null).json()) {
			if ("USER".equals(r.path("name").asText())) {
				role = r.path("id").asLong();
			}
		}
		// The name goes into the JSON unescaped, so it must hold no quotes or backslashes.
		RunningHost.Reply created = call("admin", "POST", "/directory/users", "{\"accountId\":\"" + name + "\",\"key\":\"" + name
				+ "\",\"username\":\"" + name + "\",\"displayName\":\"" + name + "\",\"role\":{\"id\":" + role + "}}");
		if (created.status != 200) {
			throw new IllegalStateException("adding " + name + ": " + created);
		}
		return created.json().path("id").asLong();
	}

	/** A form of the survey template (4) on the "assign to admin" workflow (1), with one required question. */
	public static long form(String name) {
		return form(name, 4, 1, 3);
	}

	/** A form of the template on the workflow, with one required question in the section. */
	public static long form(String name, long templateId, long workflowId, int section) {
		// Both settings values are JSON strings inside the body, hence the escaped quotes. The
		// name is embedded unescaped as well.
		RunningHost.Reply form = call("admin", "POST", "/form", "{\"id\":0,\"settings\":\"{\\\"en\\\":{\\\"name\\\":\\\"" + name
				+ "\\\",\\\"description\\\":\\\"d\\\"}}\",\"formTemplate\":{\"id\":" + templateId + "},\"workflow\":{\"id\":" + workflowId
				+ "},\"fields\":[{\"id\":-1,\"name\":\"q1\",\"type\":\"ParagraphText\",\"sequence\":1,\"section\":" + section + ","
				+ "\"settings\":\"{\\\"required\\\":true,\\\"en\\\":{\\\"label\\\":\\\"How was it?\\\"}}\"}]}");
		if (form.status != 200) {
			throw new IllegalStateException("form " + name + ": " + form);
		}
		// asLong gives 0 when the reply has no id.
		return form.json().path("id").asLong();
	}

	/** The body of a distribution of the survey form to the user, reviewed by the reviewer, due in the given days. */
	public static String distribution(Long id, String title, long formId, long userId, long reviewerId, int dueInDays) {
		return distribution(id, title, formId, 1, userId, reviewerId, dueInDays);
	}

	/** The body of a distribution of the form on the workflow to the user, reviewed by the reviewer, due in the given days. */
	public static String distribution(Long id, String title, long formId, long workflowId, long userId, long reviewerId, int dueInDays) {
		// A null id leaves the id out. endDate is epoch millis now plus the days; int times long
		// stays long, e.g. 10 days adds 864000000 ms.
		return "{" + (id == null ? "" : "\"id\":" + id + ",") + "\"title\":\"" + title + "\",\"form\":{\"id\":" + formId
				+ "},\"workflowId\":" + workflowId + ",\"endDate\":" + (System.currentTimeMillis() + dueInDays * DAY)
				+ ",\"distributionUsers\":[{\"user\":{\"id\":" + userId + "},\"reviewer\":{\"id\":" + reviewerId + "}}]}";
	}

	/** Distributes a new survey form now to alice, reviewed by bob; returns the distribution id. */
	public static long distributed(String title) {
		return distributed(title, form(title), 1);
	}

	/** Distributes the form on the workflow now to alice, reviewed by bob; returns the distribution id. */
	public static long distributed(String title, long formId, long workflowId) {
		long alice = appUser("alice");
		long bob = appUser("bob");
		RunningHost.Reply dist = call("admin", "POST", "/distributions/distribute", distribution(null, title, formId, workflowId, alice, bob, 10));
		if (dist.status != 200) {
			throw new IllegalStateException("distribute " + title + ": " + dist);
		}
		return dist.json().path("distributionId").asLong();
	}

	/** The distribution's participant, once the one-time job has started its workflow (it runs 15 to 25 s later). */
	public static JsonNode participant(long distributionId) {
		// 120 polls 500 ms apart allow about 60 s, well past the 15 to 25 s the job takes.
		for (int i = 0; i < 120; i++) {
			JsonNode users = call("admin", "GET", "/distributions/" + distributionId + "?getDistUsers=true", null).json().path("distributionUsers");
			// Only the first participant is read; distributed() adds exactly one.
			if (users.size() > 0 && users.get(0).path("workflowEntryId").asLong() > 0) {
				return users.get(0);
			}
			sleep(500);
		}
		throw new IllegalStateException("no workflow entry for distribution " + distributionId);
	}

	/** A response action (the workflow action id) on the participant's form, as the user; the answer may be null. */
	public static RunningHost.Reply act(String user, long distUserId, int actionId, String answer) {
		String answers = "[]";
		if (answer != null) {
			// This answers the first field of the first section, which for forms made by form() is
			// the single question.
			JsonNode field = call(user, "GET", "/response/distUser/" + distUserId + "/sections", null).json()
					.path("reviewerResponse").path("sections").get(0).path("fields").get(0);
			// The answer is put in the JSON unescaped.
			answers = "[{\"field\":{\"id\":" + field.path("id").asLong() + ",\"section\":" + field.path("section").asInt()
					+ ",\"type\":\"" + field.path("type").asText() + "\"},\"value\":\"" + answer + "\"}]";
		}
		return call(user, "POST", "/response", "{\"actionId\":" + actionId + ",\"distributionUser\":{\"id\":" + distUserId
				+ "},\"responseAnswers\":" + answers + "}");
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// This keeps the interrupt flag set. Later sleeps then return at once, so a polling
			// loop runs through its tries without waiting.
			Thread.currentThread().interrupt();
		}
	}
}
