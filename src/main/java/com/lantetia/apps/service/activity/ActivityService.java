package com.lantetia.apps.service.activity;

import com.lantetia.apps.persistence.entity.activity.Activity;
import com.lantetia.apps.vo.activity.ActivityVo;

/**
 * Records the activities (who did what on which entity) raised through ActivityEvent.
 */
public interface ActivityService {

    /**
     * Stores one activity for the company and returns the stored row.
     */
    Activity create(Long companyId, ActivityVo activityVo);
}
