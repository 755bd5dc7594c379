/*
 * Declares storage for migration mappings that pair an old identifier with a new one, in numeric
 * or string form, keyed by source, mapping type and migration reference. The lookups take a
 * migration ID, while the methods that add mappings do not.
 */
package com.lantetia.apps.persistence.dao.migration;

import com.lantetia.apps.persistence.entity.migration.MigrationMapping;

public interface MigrationMappingDao<T extends MigrationMapping> {

    Long getNewId(Long migrationId, Long sourceId, Long mappingType, String migrationReference);

    String getNewStr(Long migrationId, Long sourceId, String sourceStr, String migrationReference);

    MigrationMapping addNewMapping(Long sourceId, Long mappingType, Long oldId, Long newId, String migrationReference);

    MigrationMapping addNewStringMapping(Long sourceId, Long mappingType, String oldIdStr, String newIdStr, String migrationReference);

    Long getMigrationId();
}
