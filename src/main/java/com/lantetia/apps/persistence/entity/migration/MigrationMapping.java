/*
 * Maps an old identifier to a new one for a given migration, company and table, and uses constants
 * to name the up_migration_mapping table and its columns.
 */
package com.lantetia.apps.persistence.entity.migration;

import java.io.Serializable;

public interface MigrationMapping extends Serializable {

    String ID = "id";

    String ENTITY_NAME = "up_migration_mapping";

    String COMPANY_ID = "company_id";

    String OLD_ID = "old_id";

    String NEW_ID = "new_id";

    /**
     * The _str columns hold identifiers as text, beside the numeric old_id and new_id columns, so
     * a mapping can record either form.
     */
    String OLD_ID_STR = "old_id_str";

    String NEW_ID_STR = "new_id_str";

    String MIGRATION_ID = "migration_id";

    String TABLE_NAME = "table_name";

    Long getId();

    void setId(Long id);

    Long getOldId();

    void setOldId(Long oldId);

    Long getNewId();

    void setNewId(Long newId);

    String getOldIdStr();

    void setOldIdStr(String oldIdStr);

    String getNewIdStr();

    void setNewIdStr(String newIdStr);

    /**
     * Groups mappings by the migration that produced them, together with company and table name.
     */
    Long getMigrationId();

    void setMigrationId(Long migrationId);

    Long getCompanyId();

    void setCompanyId(Long companyId);

    String getTableName();

    void setTableName(String tableName);
}
