/*
 * Refreshes cycle status by running the status update job for each objective cycle returned by
 * ObjectiveCycleService.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.service.ObjectiveCycleService;
import com.lantetia.apps.service.scheduler.job.OkrJobHandler;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.BeanCreator;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class OkrUpgradeTemplate010 extends UpgradeTask {

    private UpgradeVersion uv = UpgradeVersion.valueOf(108);
    private Logger logger = LoggerFactory.getLogger(OkrUpgradeTemplate010.class);

    private final OkrJobHandler okrJobHandler;

    @Inject
    public OkrUpgradeTemplate010(OkrJobHandler okrJobHandler) {
        this.okrJobHandler = okrJobHandler;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return this.uv;
    }

    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {

        // The cycle service is fetched from BeanCreator when the task runs, while the job handler
        // is injected.
        ObjectiveCycleService service = BeanCreator.getBean(ObjectiveCycleService.class);
        // null is passed as the company filter; each returned cycle is then run, in list order,
        // with the companyId given to upgrade.
        List<ObjectiveCycle> cycles = service.findAllByCompanies(null);

        /**
         * Iterate all cycles and update current status
         */

        for (ObjectiveCycle cycle : cycles) {
            okrJobHandler.runCycleStatusUpdateJob(companyId, cycle);
        }

        logger.error("Upgrade task {} executed", this.uv);
    }

}
