/*
 * ActiveObjects upgrade task for model version 13 that changes no data. It only writes a
 * three-line banner at error level and ignores both the current version and the ActiveObjects
 * handle passed in.
 */
package com.lantetia.apps.server.persistence.ao.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class EsServerUpgradeTask implements ActiveObjectsUpgradeTask {

    private static final Logger logger = LoggerFactory.getLogger(EsServerUpgradeTask.class);

    @Override
    public ModelVersion getModelVersion() {
        return ModelVersion.valueOf("13");
    }

    @Override
    public void upgrade(ModelVersion currentVersion, ActiveObjects ao) {
        logger.error("##########################################");
        logger.error("Starting upgrade job");
        logger.error("##########################################");

    }
}
