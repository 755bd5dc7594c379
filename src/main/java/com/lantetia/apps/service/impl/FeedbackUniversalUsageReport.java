/*
 * Supplies feedback figures to the usage-report contract by passing every call straight to
 * FeedbackService.getReport.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.service.FeedbackService;
import com.lantetia.apps.service.directory.UsageReportDataService;
import com.lantetia.apps.vo.directory.UsageReportVo;

import java.util.Date;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class FeedbackUniversalUsageReport implements UsageReportDataService {
    private final FeedbackService feedbackService;
    @Inject
    public FeedbackUniversalUsageReport(FeedbackService feedbackService) {
        this.feedbackService = feedbackService;
    }
    @Override
    public Map<Long,UsageReportVo> getReport(Long companyId, Date endDate, Date startDate, Map<Long, UsageReportVo> usageReportVoMap) {
        // Arguments keep the interface order, end date before start date, and the map returned is
        // whatever the feedback service returns for the map passed in.
        return feedbackService.getReport(companyId,endDate,startDate,usageReportVoMap);
    }
}
