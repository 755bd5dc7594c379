/*
 * Stores and resolves per-company mappings from an old id of a type to its new id.
 */
package com.lantetia.apps.service.migration;

import com.lantetia.apps.persistence.entity.migration.MigrationMapping;

public interface MigrationMappingService {

	MigrationMapping addNewMapping(Long companyId, Long typeId, Long newtypeId, Long oldId, String uuid);

	
	Long getNewId(Long companyId, Long typeId, Long oldId, String uuid);

}
