/*
 * Contract for a one-time job that clones cycle OKRs for a company and user, driven by a map.
 */
package com.lantetia.apps.service.scheduler;

import java.util.Map;

public interface OkrCloneCycleOKRsService {
	void okrCloneCycleOKRsOneTimeJob(Long companyId, Long loggedInUserId, Map<String, Object> cloneOKRsMap);
}
