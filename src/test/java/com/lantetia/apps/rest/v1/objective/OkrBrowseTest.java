/*
 * Drives the objective REST endpoints of a running host as admin to check searching, attachments,
 * the alignment tree, saved views and labels. Each test makes its own objectives through the
 * OkrSteps helpers, with titles from unique, so that filters and pickers match only the records
 * the test just made. Requests go through RunningHost.call or OkrSteps.get, except the attachment
 * upload, which is sent with java.net.http to carry a multipart body and an attachment token
 * header. All tests share the same host, so assertions look only at records created here.
 */
package com.lantetia.apps.rest.v1.objective;

import com.fasterxml.jackson.databind.JsonNode;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static com.lantetia.apps.rest.v1.objective.OkrSteps.get;
import static com.lantetia.apps.rest.v1.objective.OkrSteps.objective;
import static com.lantetia.apps.rest.v1.objective.OkrSteps.unique;
import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** OKR-2, 9, 10, 11, 12: finding objectives, their attachments, the hierarchy, saved views and labels. */
class OkrBrowseTest {

	/** OKR-2: the OKR list with a title filter, and the objective picker. */
	@Test
	void searchAndPick() {
		// The unique title is what lets the filtered list be expected to hold exactly one entry.
		String title = unique("Findable objective");
		long id = objective(title).path("id").asLong();
		// The list reply wraps its results in page.content; the reply body is the assertion
		// message, so a failure shows the server's answer.
		RunningHost.Reply list = call("admin", "POST", "/objectives/list", "{\"pageNumber\":0,\"applyView\":true,\"columns\":[\"title\"],\"filters\":{\"title\":\"" + title + "\"}}");
		assertEquals(200, list.status, list.body);
		JsonNode content = list.json().path("page").path("content");
		assertEquals(1, content.size(), list.body);
		assertEquals(id, content.get(0).path("id").asLong());
		// Spaces become '+' so the query string carries the title as a form-encoded value.
		JsonNode picked = get("/objectives/picker?query=" + title.replace(' ', '+'));
		assertEquals(1, picked.size());
		assertEquals(title, picked.get(0).path("title").asText());
	}

	/** OKR-9: upload a file (with the page's attachment token), list it, delete it; both show in the history (OKR-13). */
	@Test
	void attachments() throws Exception {
		long id = objective(unique("With a file")).path("id").asLong();
		// Basic credentials for admin:admin, the Base64 of their UTF-8 bytes, because this request
		// is built by hand rather than through call.
		String auth = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
		// The base URL joins the host's port, the /jira context path and RunningHost.REST, the
		// prefix that all the endpoint paths here are relative to.
		String base = "http://localhost:" + RunningHost.get().getPort() + "/jira" + RunningHost.REST;
		HttpClient http = HttpClient.newHttpClient();
		HttpResponse<String> state = http.send(HttpRequest.newBuilder(URI.create(base + "/attachments/state")).header("Authorization", auth)
				.header("Accept", "application/json").GET().build(), HttpResponse.BodyHandlers.ofString());
		// The upload carries the token that the state endpoint returns in its X-ATTACHMENT-TOKEN
		// header; orElseThrow fails the test at once if that header is absent.
		String token = state.headers().firstValue("X-ATTACHMENT-TOKEN").orElseThrow();
		String boundary = "okrboundary";
		// Multipart parts need CRLF line ends and a closing boundary with a trailing "--"; the
		// part content "the plan" is 8 bytes, which matches sizes=8 in the upload URL.
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"plan.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nthe plan\r\n--" + boundary + "--\r\n";
		HttpResponse<String> upload = http.send(HttpRequest.newBuilder(URI.create(base + "/objectives/" + id + "/attachments?sizes=8"))
				.header("Authorization", auth).header("Accept", "application/json").header("X-ATTACHMENT-TOKEN", token)
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, upload.statusCode(), upload.body());

		// One file is expected; the upload reply is the failure message, so a rejected upload
		// shows why.
		JsonNode files = get("/objectives/" + id + "/attachments");
		assertEquals(1, files.size(), upload.body());
		assertEquals("plan.txt", files.get(0).path("name").asText());
		long attachmentId = files.get(0).path("id").asLong();
		// The attachment id deleted here is read from the listing, so the listing has to come
		// before the delete.
		assertEquals(200, call("admin", "DELETE", "/objectives/" + id + "/attachments/" + attachmentId, null).status);
		assertEquals(0, get("/objectives/" + id + "/attachments").size());
		JsonNode history = get("/objectives/" + id + "/history");
		// findValuesAsText collects every "value" field at any depth; two of them naming plan.txt
		// stand for the upload entry and the delete entry.
		assertEquals(2, history.findValuesAsText("value").stream().filter(v -> v.contains("plan.txt")).count(), history.toString());
	}

	/** OKR-10: an aligned child shows under its parent in the tree, a key result without children opens; the hierarchy filter is saved. */
	@Test
	void hierarchy() {
		long parent = objective(unique("Tree top")).path("id").asLong();
		long child = objective(unique("Tree leaf")).path("id").asLong();
		// The alignment is posted on the child and names the parent as its source, which is what
		// puts the child under the parent in the tree.
		assertEquals(200, call("admin", "POST", "/objectives/" + child + "/alignment", "{\"sourceObjective\":{\"id\":" + parent + "},\"weightage\":1}").status);
		JsonNode node = get("/objectives/hierarchy/childs?objectiveId=" + parent);
		assertEquals(child, node.path("children").get(0).path("id").asLong(), node.toString());
		// A fresh key result has nothing aligned to it, so its childCount is 0.
		long krId = OkrSteps.metricKr(child, unique("Leaf result"), 10, 1).path("id").asLong();
		assertEquals(0, get("/objectives/hierarchy/kr-children?keyResultId=" + krId).path("childCount").asInt());

		long cycle = OkrSteps.cycle();
		// The saved hierarchy filter is read back by GET on the same path, and its first cycle
		// must be the one sent.
		RunningHost.Reply saved = call("admin", "PUT", "/objectives/hierarchy-view", "{\"cycles\":[" + cycle + "],\"levels\":[0]}");
		assertEquals(200, saved.status, saved.body);
		assertEquals(cycle, get("/objectives/hierarchy-view").path("filters").path("cycles").get(0).asLong());
		assertEquals(200, call("admin", "GET", "/objectives/hierarchy/view", null).status);
	}

	/** OKR-11: create, open, rename and delete a saved view, not two of one name; the system views stay. */
	@Test
	void savedViews() {
		String name = unique("My objectives");
		RunningHost.Reply created = call("admin", "POST", "/objectives/view", "{\"name\":\"" + name + "\",\"filters\":{\"levels\":[0]},\"columns\":[\"title\",\"owner\"],\"permissions\":{\"sharedWith\":2}}");
		assertEquals(200, created.status, created.body);
		long viewId = created.json().path("id").asLong();
		assertEquals(name, get("/objectives/view?viewId=" + viewId).path("name").asText());
		// A second POST with the same name must be refused with 400, even though the rest of its
		// body differs.
		assertEquals(400, call("admin", "POST", "/objectives/view", "{\"name\":\"" + name + "\",\"columns\":[\"title\"]}").status, "a second view of the same name");

		String renamed = unique("Mine only");
		// The update names the view by id in the body; reading the new name back by that id shows
		// the rename kept the same view.
		RunningHost.Reply updated = call("admin", "PUT", "/objectives/view", "{\"id\":" + viewId + ",\"name\":\"" + renamed + "\",\"filters\":{\"levels\":[0]},\"columns\":[\"title\"],\"permissions\":{\"sharedWith\":2}}");
		assertEquals(200, updated.status, updated.body);
		assertEquals(renamed, get("/objectives/view?viewId=" + viewId).path("name").asText());

		// Counted before the delete, so the comparison afterwards shows that the delete touched
		// only the user's own view.
		long systemViews = countSystemViews();
		assertEquals(200, call("admin", "DELETE", "/objectives/view/" + viewId, null).status);
		// Only the presence of errorMessages in the reply for the deleted id is checked here.
		assertTrue(get("/objectives/view?viewId=" + viewId).has("errorMessages"), "the deleted view is gone");
		assertEquals(systemViews, countSystemViews(), "deleting one's own view leaves the system views alone");
	}

	private static long countSystemViews() {
		// totalElements counts all matching views, whatever the page size of 50.
		return get("/objectives/views?system=true&pageSize=50").path("totalElements").asLong();
	}

	/** OKR-12: an OKR label put on an objective is listed, opened and deleted. */
	@Test
	void labels() {
		// Spaces in the unique text become hyphens in the label name.
		String name = unique("okr-label").replace(' ', '-');
		RunningHost.Reply label = call("admin", "POST", "/label", "{\"name\":\"" + name + "\",\"type\":2}");
		assertEquals(200, label.status, label.body);
		long labelId = label.json().path("id").asLong();
		// The objective is posted directly rather than through OkrSteps.objective, so the label
		// can be attached by id when it is created.
		RunningHost.Reply added = call("admin", "POST", "/objectives", "{\"title\":\"" + unique("Labelled") + "\",\"owner\":{\"id\":" + OkrSteps.adminId()
				+ "},\"type\":0,\"objectiveCycle\":{\"id\":" + OkrSteps.cycle() + "},\"labels\":[{\"id\":" + labelId + "}]}");
		assertEquals(200, added.status, added.body);

		// findValuesAsText gathers every name field in the reply at any depth, so this checks only
		// that the name appears somewhere in the label listing.
		assertTrue(get("/objectives/labels").findValuesAsText("name").contains(name));
		assertEquals(name, get("/objectives/label/" + labelId).path("name").asText());
		assertEquals(200, call("admin", "DELETE", "/objectives/label/" + labelId, null).status);
		// After the delete the name must be absent from that same listing.
		assertTrue(!get("/objectives/labels").findValuesAsText("name").contains(name));
	}
}
