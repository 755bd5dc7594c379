/*
 * Adds form usage figures to the company usage report by handing the company id, the date range
 * and the caller's map to FormService, and returning whatever that call returns.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.service.FormService;
import com.lantetia.apps.service.directory.UsageReportDataService;
import com.lantetia.apps.vo.directory.UsageReportVo;

import java.util.Date;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class FormUniversalUsageReport implements UsageReportDataService {

    private final FormService formService;

    @Inject
    public FormUniversalUsageReport(FormService objectiveService) {
        this.formService = objectiveService;
    }

    @Override
    public Map<Long, UsageReportVo> getReport(Long companyId, Date endDate, Date startDate,
                                              Map<Long, UsageReportVo> map) {
        // The end date comes before the start date in both signatures, and the order is passed
        // through unchanged.
        return formService.getReport(companyId, endDate, startDate, map);
    }
}
