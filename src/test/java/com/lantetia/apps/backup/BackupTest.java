/*
 * Integration tests against the running host that export the app's tables into a zip, restore
 * them, send them to the cloud migration and check the migration status and log endpoints.
 * exportFile asks the export endpoint for a file and takes its path out of the reply, and dbExport
 * reads the db_export.xml text out of that zip. The export, import and cloud tests all go through
 * these two helpers. Each test starts with RunningHost.get() before it uses beans or REST calls.
 */
package com.lantetia.apps.backup;

import com.atlassian.migration.app.tracker.MigrationDetailsV1;
import com.lantetia.apps.rest.v1.settings.Users;
import com.lantetia.apps.server.migration.MigrationListener;
import com.lantetia.apps.service.migration.MigrationService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import javax.sql.DataSource;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.UUID;
import java.util.zip.ZipFile;

import static host.RunningHost.bean;
import static host.RunningHost.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** B-1, B-2, M-1, M-3: the app data goes into a zip, comes back from it, and goes to the cloud side; the migration status is shown. */
class BackupTest {
	/**
	 * Overwrites MODIFIED_BY of the upgrade_version settings row, so the import test has a changed
	 * value that the import must put back.
	 */
	private static final String MARK_SQL = "UPDATE \"AO_1A2B3C_UP_SETTINGS\" SET \"MODIFIED_BY\" = ? WHERE \"KEY\" = 'upgrade_version'";

	/**
	 * Reads the db_export.xml entry as UTF-8 text; a zip without that entry makes the stream
	 * lookup throw.
	 */
	static String dbExport(File zip) throws Exception {
		try (ZipFile file = new ZipFile(zip)) {
			return new String(file.getInputStream(file.getEntry("db_export.xml")).readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String exportFile() {
		RunningHost.Reply reply = call("admin", "GET", "/upraise-migration/export-data", null);
		assertEquals(200, reply.status, reply.body);
		// The reply carries the path as a quoted string, so escaped quotes are first turned into
		// plain ones. The text between the first and second double quote is then the path: a body
		// of "/tmp/export.zip", quotes included, yields /tmp/export.zip.
		String body = reply.body.replace("\\\"", "\"");
		return body.substring(body.indexOf('"') + 1, body.indexOf('"', body.indexOf('"') + 1));
	}

	/**
	 * The result of rs.next() is ignored, so a missing upgrade_version row makes getString throw
	 * instead of returning null.
	 */
	static String modifiedBy(Connection connection) throws Exception {
		try (ResultSet rs = connection.createStatement().executeQuery(
				"SELECT \"MODIFIED_BY\" FROM \"AO_1A2B3C_UP_SETTINGS\" WHERE \"KEY\" = 'upgrade_version'")) {
			rs.next();
			return rs.getString(1);
		}
	}

	@Test
	void exportWritesTheAppTablesToAZip() throws Exception {
		RunningHost.get();
		String xml = dbExport(new File(exportFile()));
		assertTrue(xml.contains("AO_1A2B3C_UP_USERS") && xml.contains("upgrade_version"), xml.length() + " chars");
		// The trailing quote keeps AO_1A2B3C_UP_TEAMS from matching inside longer table names that
		// start with it.
		assertTrue(xml.indexOf("AO_1A2B3C_UP_SLACK_USER") < xml.indexOf("AO_1A2B3C_UP_TEAMS\""), "tables in table_names.txt order");
		// Only the admin may export; a plain app user gets 401.
		assertEquals(401, call(Users.appUser("not-admin"), "GET", "/upraise-migration/export-data", null).status);
	}

	@Test
	void importRestoresTheExportedRows() throws Exception {
		RunningHost.get();
		// The export is taken before the mark, so the file holds the original MODIFIED_BY value.
		String file = exportFile();
		try (Connection connection = bean(DataSource.class).getConnection()) {
			String original = modifiedBy(connection);
			try (PreparedStatement mark = connection.prepareStatement(MARK_SQL)) {
				mark.setString(1, "jobs-test-mark");
				mark.executeUpdate();
			}
			// The assertion after this call only passes if the import writes the exported value
			// back over "jobs-test-mark".
			bean(ImportService.class).importData(null, file);
			assertEquals(original, modifiedBy(connection));
		}
	}

	@Test
	void cloudMigrationUploadsTheExportAsAppData() throws Exception {
		RunningHost.get();
		// A random transfer id keeps the uploaded file's name unique between runs.
		String transfer = "jobs-" + UUID.randomUUID();
		bean(MigrationListener.class).onStartAppMigration(transfer, new MigrationDetailsV1());
		// The upload lands in the folder from the migration.dir property (default
		// target/migration), named after the transfer id plus "-upraise-app-data". It is itself a
		// zip holding db_export.xml.
		File uploaded = Paths.get(System.getProperty("migration.dir", "target/migration"), transfer + "-upraise-app-data").toFile();
		assertTrue(dbExport(uploaded).contains("AO_1A2B3C_UP_USERS"));
	}

	@Test
	void migrationStatusShowsNoMigrationRunning() {
		RunningHost.get();
		RunningHost.Reply reply = call("admin", "GET", "/migration/status", null);
		assertEquals(200, reply.status, reply.body);
		// asInt(-1) makes a missing status field fail the check instead of reading as 0.
		assertEquals(0, reply.json().path("status").asInt(-1), reply.body);
	}

	@Test
	void legacyMigrationOnANewInstallOnlyLogsAndTheLogDownloads() throws Exception {
		RunningHost.get();
		bean(MigrationService.class).migrate(UpgradeVersion.valueOf(150));
		assertEquals(0, bean(MigrationService.class).getMigrationStatus());
		// The log is fetched with a plain HTTP client and Basic admin:admin credentials against
		// /jira plus RunningHost.REST, and its body must mention "new install".
		HttpResponse<String> log = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:"
				+ RunningHost.get().getPort() + "/jira" + RunningHost.REST + "/migration/log"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
				.build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, log.statusCode());
		assertTrue(log.body().contains("new install"), log.body());
	}
}
