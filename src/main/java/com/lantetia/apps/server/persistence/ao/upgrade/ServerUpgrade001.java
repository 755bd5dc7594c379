/*
 * Active Objects upgrade task for model version 14. It migrates the view entity table, then sets
 * DEFAULT_SEQUENCE to 0 on every row where that column is null.
 */
package com.lantetia.apps.server.persistence.ao.upgrade;

import com.lantetia.apps.server.persistence.entity.view.ViewEntity;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link ActiveObjectsUpgradeTask} is to upgrade the AO entities.
 *
 */
public class ServerUpgrade001 implements ActiveObjectsUpgradeTask {
    private Logger logger = LoggerFactory.getLogger(ServerUpgrade001.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("14");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        // Migration runs first so that the DEFAULT_SEQUENCE column exists before the query below
        // reads it.
        ao.migrate(ViewEntity.class);
        ao.stream(ViewEntity.class, Query.select("ID, DEFAULT_SEQUENCE").where("DEFAULT_SEQUENCE IS NULL"), view -> {
            // The streamed object holds only the selected columns and cannot be changed, so the
            // full entity is loaded by ID before it is changed and saved.
            ViewEntity entity = ao.get(ViewEntity.class, view.getId());
            entity.setDefaultSequence(0);
            entity.save();
        });
        logger.error("Upgrade AO_VERSION_14 is executed");
    }
}
