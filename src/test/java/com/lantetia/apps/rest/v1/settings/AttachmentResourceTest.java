/*
 * Checks the upload token with raw HTTP requests rather than call, because the token arrives in a
 * response header and the upload needs a hand-built multipart body. Every request signs in as the
 * admin with Basic auth against the running host's port and REST base. The token is first fetched
 * from the state endpoint, then sent back on uploads with a wrong and a right value.
 */
package com.lantetia.apps.rest.v1.settings;

import host.RunningHost;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** S-10 and S-9: the upload token of /attachments/state and its check on multipart uploads. */
class AttachmentResourceTest {
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	private static HttpRequest.Builder request(String path) {
		// The Basic auth value is the Base64 of user:password, and every request this class builds
		// carries the same header.
		String auth = Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
		return HttpRequest.newBuilder(URI.create("http://localhost:" + RunningHost.get().getPort() + "/jira" + RunningHost.REST + path))
				.header("Authorization", "Basic " + auth);
	}

	private static int upload(String token) throws Exception {
		// The boundary marks the start and end of the single part, so it must not occur in the
		// part's content.
		String boundary = "b0undary";
		String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\nhello\r\n--" + boundary + "--\r\n";
		// The test only compares the status with 401, so the objective in the path need not exist
		// for the token check to show.
		HttpRequest post = request("/objectives/999999/attachments").header("X-ATTACHMENT-TOKEN", token)
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofString(body)).build();
		return HTTP.send(post, HttpResponse.BodyHandlers.ofString()).statusCode();
	}

	/** S-10: the page gets an upload token; S-9: a multipart upload passes the filter only with that token. */
	@Test
	void uploadTokenIsIssuedAndChecked() throws Exception {
		HttpResponse<String> state = HTTP.send(request("/attachments/state").GET().build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, state.statusCode());
		// A missing header gives an empty token, which fails the length check on the next line.
		String token = state.headers().firstValue("X-ATTACHMENT-TOKEN").orElse("");
		assertTrue(token.length() > 10, token);
		// A prefixed token is close to the real one but not equal, so a 401 here shows the exact
		// value is compared.
		assertEquals(401, upload("not-" + token));
		assertNotEquals(401, upload(token));
	}
}
