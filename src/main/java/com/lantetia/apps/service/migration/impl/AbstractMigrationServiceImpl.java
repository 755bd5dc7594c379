/*
 * Base migration service whose defaults report that no migration is needed and do nothing on
 * migrate. Subclasses override these to give a real status and behaviour.
 */
package com.lantetia.apps.service.migration.impl;

import com.lantetia.apps.service.migration.MigrationService;
import com.lantetia.apps.upgrade.UpgradeVersion;

public abstract class AbstractMigrationServiceImpl implements MigrationService {
	 
	/**
	 * Status codes for getMigrationStatus. The values are not contiguous: the new-install code is
	 * 0 and not-started-yet is 10.
	 */
	public static final int MIGRATION_STATUS_STARTED = 2;
	public static final int MIGRATION_STATUS_SUCCESS = 3;
	public static final int MIGRATION_STATUS_FAILED = 4;
	public static final int MIGRATION_STATUS_INVALID_SOURCE = 5;
	public static final int MIGRATION_STATUS_NOT_STARTED_YET = 10;
	
	public static final int MIGRATION_STATUS_NOT_REQUIRED_NEW_INSTALL = 0;
    
	@Override
	public int getMigrationStatus() {
		return MIGRATION_STATUS_NOT_REQUIRED_NEW_INSTALL;
	}

	@Override
	public void migrate(UpgradeVersion upgradeVersion) {
		
	}

}
