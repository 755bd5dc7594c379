/*
 * Declares two operations, each taking a company id and a User and returning a ServiceResponse
 * wrapping a Boolean.
 */
package com.lantetia.apps.service;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.ServiceResponse;

public interface OkrJobService {

	ServiceResponse<Boolean> runCycleStatusUpdateJob(Long companyId, User admin, Long cycleId);

	ServiceResponse<Boolean> runIssueProgressUpdateJob(Long companyId, User u);

}
