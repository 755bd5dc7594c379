package com.lantetia.apps.upgrade;

import com.lantetia.apps.event.CheckUpgradeEvent;
import com.lantetia.apps.server.persistence.ao.upgrade.ServerUpgrade001;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.lantetia.apps.util.SettingsEnum;
import host.RunningHost;
import org.junit.jupiter.api.Test;

import javax.sql.DataSource;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import static host.RunningHost.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** U-1 … U-6: the upgrade tasks ran at start and recorded their version; a second upgrade check runs none again. */
class UpgradeTasksTest {

	/** Rows of the tables the upgrade tasks fill (permissions, notification templates, form templates, workflows, forms). */
	static long upgradeRows(Connection connection) throws Exception {
		// The total serves only to compare the counts before and after the second upgrade check.
		long rows = 0;
		try (Statement statement = connection.createStatement()) {
			for (String table : new String[] { "UP_PERMISSIONS", "UP_PERM_OPTS", "UP_PERM_MODULES", "UP_EVENT_TEMPLATES",
					"UP_FRM_TEMPLATES", "UP_FRM_WORKFLOWS", "UP_FRM_FORM" }) {
				try (ResultSet count = statement.executeQuery("SELECT COUNT(*) FROM \"AO_1A2B3C_" + table + "\"")) {
					count.next();
					rows += count.getLong(1);
				}
			}
		}
		return rows;
	}

	@Test
	void upgradesRecordTheirVersionAndDoNotRunTwice() throws Exception {
		RunningHost.get();
		// The stored upgrade version must equal the highest version among the UpgradeTask beans.
		// orElseThrow fails the test if there are none.
		int newest = RunningHost.get().getContext().getBeansOfType(UpgradeTask.class).values().stream()
				.mapToInt(t -> t.getUpgradeVersion().getVersion()).max().orElseThrow();
		// the newest AO upgrade task of the plug-in, though not a Spring bean, ran too
		String aoNewest = new ServerUpgrade001().getModelVersion().toString();
		SettingService settings = bean(SettingService.class);
		assertEquals(String.valueOf(newest), settings.findByKey(null, SettingsEnum.UPGRADE_VERSION.getSetting()).orElseThrow().getValue());
		try (Connection connection = bean(DataSource.class).getConnection()) {
			try (Statement statement = connection.createStatement();
					ResultSet version = statement.executeQuery("SELECT version FROM host_ao_model_version")) {
				version.next();
				assertEquals(aoNewest, version.getString(1));
			}
			long before = upgradeRows(connection);
			// A second upgrade check after all versions are recorded must run no task, so the row
			// total stays the same.
			RunningHost.get().getContext().publishEvent(new CheckUpgradeEvent(0L));
			assertEquals(before, upgradeRows(connection));
		}
		// The recorded version is unchanged by that check.
		assertEquals(String.valueOf(newest), settings.findByKey(null, SettingsEnum.UPGRADE_VERSION.getSetting()).orElseThrow().getValue());
	}
}
