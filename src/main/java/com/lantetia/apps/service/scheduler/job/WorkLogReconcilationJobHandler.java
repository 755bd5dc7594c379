/*
 * Reconciles worklog data for one time zone over a date range by finding active users in that zone
 * and reconciling each one in turn.
 */
package com.lantetia.apps.service.scheduler.job;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.worklog.WorkLogService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class WorkLogReconcilationJobHandler {

    @Inject
    WorkLogService workLogService;

    @Inject
    UserService userService;

    public void reconcileUserData(String tz, String startDate, String endDate) {

        Set<String> timeZones = new HashSet<>();
        timeZones.add(tz);

        Set<Integer> statusIds = new HashSet<>();
        statusIds.add(User.ACTIVE);

        // Only users with the active status in this single zone are returned; each is reconciled
        // under its own company id, so one run can span several companies, with the date strings
        // passed through unchanged.
        List<User> findByTimeZones = userService.findByTimeZones(timeZones, statusIds);

        for (User user : findByTimeZones) {
            workLogService.reconcileUserData(user.getCompanyId(), user.getId(), startDate, endDate);
        }

    }

}
