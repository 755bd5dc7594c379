/*
 * Records an activity by passing the company id and the value object straight to the activity DAO
 * inside a transaction, and returns the Activity the DAO creates.
 */
package com.lantetia.apps.service.activity.impl;

import com.lantetia.apps.persistence.dao.activity.ActivityDao;
import com.lantetia.apps.persistence.entity.activity.Activity;
import com.lantetia.apps.service.activity.ActivityService;
import com.lantetia.apps.vo.activity.ActivityVo;

import javax.inject.Inject;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ActivityServiceImpl implements ActivityService {

    private final ActivityDao<Activity> activityDao;

    @Inject
    public ActivityServiceImpl(ActivityDao<Activity> activityDao) {
        this.activityDao = activityDao;
    }

    @Override
    @Transactional
    public Activity create(Long companyId, ActivityVo activityVo) {
        // Returns whatever the DAO returns; the vo is not validated or defaulted here.
        return activityDao.create(companyId, activityVo);
    }
}
