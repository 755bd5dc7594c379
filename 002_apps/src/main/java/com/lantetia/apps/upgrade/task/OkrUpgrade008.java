/*
 * Registers upgrade version 55 with a step that changes no data for the company and only writes an
 * error-level log line.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.upgrade.UpgradeVersion;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrUpgrade008 extends UpgradeTask {

    private UpgradeVersion uv = UpgradeVersion.valueOf(55);

    private Logger logger = LoggerFactory.getLogger(OkrUpgrade008.class);

    /**
     * No services are injected; the version is the task's only state.
     */
    @Inject
    public OkrUpgrade008() {
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return this.uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        // nothing to migrate; only records that this version has run
        logger.error("Upgrade VERSION_55 is executed");
    }

}
