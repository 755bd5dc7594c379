/*
 * Supplies feedback usage figures to the usage report. It passes the company, the date range and
 * the map being filled straight to FeedbackService.getReport and returns that result.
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
    public FeedbackUniversalUsageReport(final FeedbackService feedbackService) {
        this.feedbackService = feedbackService;
    }

    /**
     * End date precedes start date both in this signature and in the delegate call, so the two are
     * forwarded in the same positions.
     */
    @Override
    public Map<Long, UsageReportVo> getReport(Long companyId, Date endDate, Date startDate, Map<Long, UsageReportVo> objectsMap) {
        return feedbackService.getReport(companyId, endDate, startDate, objectsMap);
    }

}
