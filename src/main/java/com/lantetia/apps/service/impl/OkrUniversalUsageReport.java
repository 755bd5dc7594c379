/*
 * Supplies OKR figures to the usage report by handing the company id, date range and the caller's
 * map unchanged to ObjectiveService.getReport. It returns whatever that call returns.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.directory.UsageReportDataService;
import com.lantetia.apps.vo.directory.UsageReportVo;

import java.util.Date;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Data access implementation class for OKR usage report data..
 *
 */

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
