/*
 * Plugs the app into cloud migration by acting as a CloudMigrationListenerV1 bean. Spring
 * constructs it with the accessor taken from LocalCloudMigrationAccessor, registers it in
 * afterPropertiesSet and deregisters it in destroy. Both steps are skipped when no accessor was
 * created. When a migration starts, it exports the app's data to a file through ExportService,
 * using a mapping retriever bound to the transfer. It then streams that file into an app-data
 * upload opened on the migration gateway.
 */
package com.lantetia.apps.server.migration;

import com.lantetia.apps.backup.ExportData;
import com.lantetia.apps.backup.ExportService;
import com.lantetia.apps.backup.JiraMappingRetriever;
import com.lantetia.apps.server.backup.JiraMappingRetrieverImpl;
import com.lantetia.apps.util.CommonUtils;
import com.atlassian.migration.app.tracker.AccessScope;
import com.atlassian.migration.app.tracker.CloudMigrationAccessor;
import com.atlassian.migration.app.tracker.CloudMigrationListenerV1;
import com.atlassian.migration.app.tracker.MigrationDetailsV1;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

@Named
public class MigrationListener implements CloudMigrationListenerV1, InitializingBean, DisposableBean {
    private static final Logger log = LoggerFactory.getLogger(MigrationListener.class);
    private final CloudMigrationAccessor accessor;
    private final CommonUtils commonUtils;

    private final ExportService exportDataService;

    @Inject
    public MigrationListener(LocalCloudMigrationAccessor accessor,
                             CommonUtils commonUtils,
                             ExportService exportDataService) {
        // Read once at construction, so LocalCloudMigrationAccessor must already have had its
        // context set; the value can be null and is then never refreshed.
        this.accessor = accessor.getCloudMigrationAccessor();
        this.commonUtils = commonUtils;
        this.exportDataService = exportDataService;
    }

    @Override
    public void onRegistrationAccepted() {
        log.info("UpRaise: The migration listener is ready to take migrations events");
    }

    @Override
    public void onStartAppMigration(String transferId, MigrationDetailsV1 migrationDetails) {
        log.info("UpRaise: start app data migration");

        // The retriever gets the accessor and transfer id so the export can look up mappings for
        // this specific transfer.
        JiraMappingRetriever mappingRetriver = new JiraMappingRetrieverImpl(accessor, transferId);
        // The export must finish and name its file before the upload stream is opened below.
        ExportData exportData = this.exportDataService.exportData(mappingRetriver);

        // The try-with-resources closes the gateway stream after the copy, and also when an
        // IOException ends the copy early.
        try (OutputStream outStream = accessor.getCloudMigrationGateway().createAppData(transferId,
                "upraise-app-data")) {
            String exportFile = exportData.getExportFileName();
            // Copies byte by byte; an IOException from opening, reading or writing is logged and
            // rethrown, so the migration does not log completion.
            try (FileInputStream reader = new FileInputStream(exportFile)) {
                int c;
                while ((c = reader.read()) != -1) {
                    outStream.write(c);
                }
            }
        } catch (IOException e) {
            log.error("Error uploading files to the cloud", e);
            throw new RuntimeException("Error uploading files to the cloud", e);
        }
        log.info("UpRaise: completed app data migration");
    }

    @Override
    public void onRegistrarRemoved() {
        log.info("UpRaise: The listener is no longer active");
    }

    @Override
    public String getCloudAppKey() {
        return commonUtils.getPluginKey();
    }

    @Override
    public String getServerAppKey() {
        // The server and cloud keys are the same plugin key.
        return getCloudAppKey();
    }

    @Override
    public Set<AccessScope> getDataAccessScopes() {
        // Collected into a fresh HashSet on every call, so callers get a new mutable set each
        // time.
        return Stream.of(AccessScope.APP_DATA_OTHER,
                        AccessScope.PRODUCT_DATA_OTHER,
                        AccessScope.MIGRATION_TRACING_IDENTITY,
                        AccessScope.MIGRATION_TRACING_PRODUCT)
                .collect(Collectors.toCollection(HashSet::new));
    }

    @Override
    public void afterPropertiesSet() {
        // Without an accessor the listener never registers, so the migration callbacks above are
        // never wired up.
        if (accessor != null) {
            accessor.registerListener(this);
        }
    }

    @Override
    public void destroy() {
        // Mirrors the guard in afterPropertiesSet, so deregistration is only attempted when
        // registration could have happened.
        if (accessor != null) {
            accessor.deregisterListener(this);
        }
    }
}
