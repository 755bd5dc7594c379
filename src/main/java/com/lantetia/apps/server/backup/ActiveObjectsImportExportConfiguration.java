/*
 * Bundles what the shared import/export code asks for: a connection provider, a progress monitor,
 * a name processor, the list of tables and the names of specific tables. getTables passes the name
 * processor to the table reader on each call, so each call reads the table list again. The users,
 * settings and team table names are resolved from their entity classes through DaoHelper. The
 * three objective and key-result table names are instead built by joining the Active Objects
 * prefix to a fixed suffix.
 */
package com.lantetia.apps.server.backup;

import com.lantetia.apps.backup.ConnectionProvider;
import com.lantetia.apps.backup.EntityNameProcessor;
import com.lantetia.apps.backup.ImportExportConfiguration;
import com.lantetia.apps.backup.Table;
import com.lantetia.apps.backup.exporter.TableReader;
import com.lantetia.apps.backup.progress.ProgressMonitor;
import com.lantetia.apps.server.persistence.ao.DaoHelper;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.settings.SettingEntity;
import com.atlassian.activeobjects.external.ActiveObjects;

public class ActiveObjectsImportExportConfiguration implements ImportExportConfiguration {

    private final ActiveObjects ao;
    private final ConnectionProvider provider;
    private final ProgressMonitor progressMonitor;
    private final EntityNameProcessor entityNameProcessor;
    private final TableReader tableReader;

    public ActiveObjectsImportExportConfiguration(
            ActiveObjects ao,
            ConnectionProvider provider,
            ProgressMonitor progressMonitor,
            EntityNameProcessor entityNameProcessor,
            TableReader tableReader) {
        this.ao = ao;
        this.provider = provider;
        this.progressMonitor = progressMonitor;
        this.entityNameProcessor = entityNameProcessor;
        this.tableReader = tableReader;
    }

    @Override
    public ConnectionProvider getConnectionProvider() {
        return provider;
    }

    @Override
    public ProgressMonitor getProgressMonitor() {
        return progressMonitor;
    }

    @Override
    public EntityNameProcessor getEntityNameProcessor() {
        return entityNameProcessor;
    }

    @Override
    public Iterable<Table> getTables() {
        // No caching: repeated calls repeat the read.
        return tableReader.read(entityNameProcessor);
    }

    @Override
    public String getUsersTableName() {
        return DaoHelper.getTableName(ao, UserEntity.class);
    }

    @Override
    public String getOKRTableName() {
        // Built by string concatenation, so the suffix must match the real table name exactly,
        // including case.
        return DaoHelper.getAOTableNamePrefix(ao) + "UP_OBJ_KEY_RESULTS";
    }
    @Override
    public String getOKRActionTableName() {
        return DaoHelper.getAOTableNamePrefix(ao) + "UP_OBJ_KR_ACTIONS";
    }
    @Override
    public String getOKRProgressConfTableName() {
        return DaoHelper.getAOTableNamePrefix(ao) + "UP_OBJ_KR_PRG_CNF";
    }

    @Override
    public String getSettingTableName() {
        return DaoHelper.getTableName(ao, SettingEntity.class);
    }

    @Override
    public String getTeamTableName() {
        return DaoHelper.getTableName(ao, TeamEntity.class);
    }
}
