/*
 * Exposes a numeric migration status and a migrate step for an UpgradeVersion.
 */
package com.lantetia.apps.service.migration;

import com.lantetia.apps.upgrade.UpgradeVersion;

public interface MigrationService {

	public int getMigrationStatus();
	
	public void migrate(UpgradeVersion upgradeVersion);
}
