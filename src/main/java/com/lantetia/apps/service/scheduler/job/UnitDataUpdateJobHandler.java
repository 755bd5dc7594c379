/*
 * One-time job entry point that fetches the UnitService when run and passes the unit flags and
 * name straight to its unit data update.
 */
package com.lantetia.apps.service.scheduler.job;

import com.lantetia.apps.service.directory.UnitService;
import com.lantetia.apps.util.BeanCreator;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class UnitDataUpdateJobHandler {

    /**
     * When called through the Spring proxy, the lookup and the update run inside one transaction.
     */
    @Transactional
    public void runUnitDataUpdateJob(Long companyId, boolean oldEnabled, boolean supportMultiUnits, boolean isSkip,
            String unitName) {

        UnitService unitService = BeanCreator.getBean(UnitService.class);

        unitService.updateUnitData(companyId, oldEnabled, supportMultiUnits, isSkip, unitName);

    }

}
