/*
 * Builds a CloudMigrationAccessor through Spring's autowiring once the application context is set,
 * and hands it out to other beans. If the migration tracker classes cannot be loaded or the bean
 * cannot be created, it logs a warning and the accessor stays null. Callers such as
 * MigrationListener must therefore handle a null accessor.
 */
package com.lantetia.apps.server.migration;

import com.atlassian.migration.app.tracker.CloudMigrationAccessor;

import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

@Named("cloudMigrationAccessor")
public class LocalCloudMigrationAccessor implements ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(LocalCloudMigrationAccessor.class);
    private CloudMigrationAccessor registrar;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        try {
            // Probing with initialize=false only checks that the class is visible to this loader;
            // a ClassNotFoundException here skips creation entirely.
            Class.forName("com.atlassian.migration.app.BaseAppCloudMigrationListener", false, getClass().getClassLoader());
            // Loads the accessor type by name through this class's loader and builds it with
            // constructor autowiring, with dependency checking turned off.
            registrar = (CloudMigrationAccessor) applicationContext.getAutowireCapableBeanFactory().createBean(getClass().getClassLoader().loadClass("com.atlassian.migration.app.tracker.CloudMigrationAccessor"), AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
        } catch (Exception ignored) {
            log.warn("Failed to initialise CloudMigrationAccessor. Ignoring.");
        }
    }

    /**
     * Null when the context was never set or when creation failed.
     */
    public CloudMigrationAccessor getCloudMigrationAccessor() {
        return registrar;
    }
}
