/*
 * Supplies usage-report data for the OKR module by handing the company id, the date range and the
 * caller's map straight to ObjectiveService.getReport and returning its result unchanged, with the
 * arguments kept in the same end-date-then-start-date order.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.directory.UsageReportDataService;
import com.lantetia.apps.vo.directory.UsageReportVo;

import java.util.Date;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class OkrUniversalUsageReport implements UsageReportDataService {

    private final ObjectiveService objectiveService;

    @Inject
    public OkrUniversalUsageReport(ObjectiveService objectiveService) {
        this.objectiveService = objectiveService;
    }

    @Override
    public Map<Long, UsageReportVo> getReport(Long companyId, Date endDate, Date startDate, Map<Long, UsageReportVo> map) {
        return objectiveService.getReport(companyId, endDate, startDate, map);
    }
}
