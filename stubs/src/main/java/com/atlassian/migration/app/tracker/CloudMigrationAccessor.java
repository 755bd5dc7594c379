// Stand-in for the app-migration registrar: keeps the registered listeners; no cloud is reached, app data goes to the folder named by system property migration.dir (default target/migration).
package com.atlassian.migration.app.tracker;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class CloudMigrationAccessor {

    private final Set<CloudMigrationListenerV1> listeners = new CopyOnWriteArraySet<>();
    private final Gateway gateway = new Gateway();

    public void registerListener(CloudMigrationListenerV1 listener) {
        if (listeners.add(listener)) {
            listener.onRegistrationAccepted();
        }
    }

    public void deregisterListener(CloudMigrationListenerV1 listener) {
        if (listeners.remove(listener)) {
            listener.onRegistrarRemoved();
        }
    }

    public Gateway getCloudMigrationGateway() {
        return gateway;
    }

    public static class Gateway {

        /** No cloud holds mappings here, so no id has one. */
        public Map<String, String> getMappingById(String transferId, String namespace, Set<String> ids) {
            return Collections.emptyMap();
        }

        public OutputStream createAppData(String transferId, String label) throws IOException {
            Path dir = Files.createDirectories(Paths.get(System.getProperty("migration.dir", "target/migration")));
            return Files.newOutputStream(dir.resolve(transferId + "-" + label));
        }
    }
}
