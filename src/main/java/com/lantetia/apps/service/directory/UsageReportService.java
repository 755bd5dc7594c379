/*
 * Company-scoped usage report operations: a paged report over a date range filtered by UserFilter,
 * an export using the same inputs plus a timezone string, and an attachment URL lookup. The export
 * returns only a Boolean response, not the report itself.
 */
package com.lantetia.apps.service.directory;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.directory.UsageReportVo;

import java.util.Date;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface UsageReportService {

    ServiceResponse<Page<UsageReportVo>> getUsageReport(Long companyId, User loggedInUser, UserFilter filter, Pageable pageable, Date startDate, Date endDate);

    ServiceResponse<Boolean> exportUsageReport(Long companyId, UserFilter filter, Pageable pageable, Date startDate, Date endDate, User loggedInUser, String timezone);

    ServiceResponse<String> getAttachmentUrl(String path, Long companyId, String url);

}
