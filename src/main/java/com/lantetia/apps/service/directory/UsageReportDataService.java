/*
 * Builds a report map keyed by Long for a company and date range, starting from a given map.
 */
package com.lantetia.apps.service.directory;

import com.lantetia.apps.vo.directory.UsageReportVo;

import java.util.Date;
import java.util.Map;

public interface UsageReportDataService {

    Map<Long, UsageReportVo> getReport(Long companyId, Date startDate, Date endDate, Map<Long, UsageReportVo> usageReportMap);

}
