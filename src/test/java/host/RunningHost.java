/*
 * Starts the program once per test JVM and gives tests its Spring beans and an HTTP client for its
 * REST API. get() drops and recreates the public schema of the test PostgreSQL database, starts
 * JiraHost with port 0, waits for the one-time setup job to end, and onboards admin as the app's
 * super admin over REST. bean and call both go through get(), so whichever is used first triggers
 * that start. Failures surface as IllegalStateException.
 */
package host;

import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobId;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.postgresql.ds.PGSimpleDataSource;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;

/** The program as JiraHost starts it, once for all tests, on an emptied test database; HTTP calls as a user. */
public final class RunningHost {
	/**
	 * Base path put after "/jira" in every call URL.
	 */
	public static final String REST = "/rest/lantetia-upraise/1.0";
	private static final ObjectMapper JSON = new ObjectMapper();
	private static final HttpClient HTTP = HttpClient.newHttpClient();
	/**
	 * Shared host instance, set inside the synchronized get.
	 */
	private static JiraHost host;

	private RunningHost() {
	}

	/**
	 * Synchronized so that tests asking for the host at the same moment start only one.
	 */
	public static synchronized JiraHost get() {
		if (host == null) {
			try {
				String url = System.getProperty("db.url", "jdbc:postgresql://localhost:5432/upraise_test");
				// Writes the chosen URL back, so later readers of db.url see this database even
				// when no property was given.
				System.setProperty("db.url", url);
				PGSimpleDataSource dataSource = new PGSimpleDataSource();
				dataSource.setURL(url);
				dataSource.setUser(System.getProperty("db.user", "upraise"));
				dataSource.setPassword(System.getProperty("db.password", "upraise"));
				try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
					// Drops every table in the public schema before the host starts, so the
					// plug-in sets itself up on an empty database.
					statement.execute("DROP SCHEMA public CASCADE");
					statement.execute("CREATE SCHEMA public");
				}
				host = new JiraHost();
				host.start(0);
				// the initial setup and the data upgrades run as a one-time job right after the enable
				SchedulerService scheduler = host.getContext().getBean(SchedulerService.class);
				JobId setup = JobId.of(JiraHost.PLUGIN_KEY + "-INIT_SETUP");
				// Waits up to 600 × 200 ms = 120 s while the setup job is still scheduled.
				for (int i = 0; i < 600 && scheduler.getJobDetails(setup) != null; i++) {
					Thread.sleep(200);
				}
				// onboarding: the Jira admin makes itself the app's super admin
				Reply admin = call("admin", "POST", "/directory/users/true/addAdmin", "{\"accountId\":\"admin\",\"key\":\"admin\",\"username\":\"admin\",\"displayName\":\"Administrator\"}");
				if (admin.status != 200) {
					throw new IllegalStateException("onboarding failed: " + admin);
				}
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return host;
	}

	public static <T> T bean(Class<T> type) {
		return get().getContext().getBean(type);
	}

	/** Calls the REST path as the user (password = the stand-in users file's); returns status and JSON body. */
	public static Reply call(String user, String method, String path, Object body) {
		try {
			// The password equals the user name: "admin" sends Base64 of "admin:admin".
			String auth = Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8));
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + get().getPort() + "/jira" + REST + path))
					.header("Authorization", "Basic " + auth).header("Accept", "application/json")
					.header("Content-Type", "application/json")
					.method(method, body == null ? HttpRequest.BodyPublishers.noBody()
							: HttpRequest.BodyPublishers.ofString(body instanceof String ? (String) body : JSON.writeValueAsString(body)));
			HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
			// Error statuses are returned rather than thrown; only failures to build, send or
			// serialize become IllegalStateException.
			return new Reply(response.statusCode(), response.body());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static final class Reply {
		public final int status;
		public final String body;

		Reply(int status, String body) {
			this.status = status;
			this.body = body;
		}

		public JsonNode json() {
			try {
				// Parses on each call; a body that is not JSON fails with the status and body in
				// the message.
				return JSON.readTree(body);
			} catch (Exception e) {
				throw new IllegalStateException(status + " " + body, e);
			}
		}

		@Override
		public String toString() {
			return status + " " + body;
		}
	}
}
