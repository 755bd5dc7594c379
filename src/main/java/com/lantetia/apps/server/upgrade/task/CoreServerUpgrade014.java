/*
 * Removes calendar sharing for each team flagged deleted, as the upgrade task for UpgradeVersion
 * 127. It streams those teams through ActiveObjects and calls CalendarDao.deleteSharingTeam for
 * each one.
 */
package com.lantetia.apps.server.upgrade.task;

import com.lantetia.apps.persistence.dao.calendar.CalendarDao;
import com.lantetia.apps.persistence.entity.calendar.Calendar;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.atlassian.activeobjects.external.ActiveObjects;

import javax.inject.Inject;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CoreServerUpgrade014 extends UpgradeTask {

    private UpgradeVersion uv = UpgradeVersion.valueOf(127);
    private Logger logger = LoggerFactory.getLogger(CoreServerUpgrade014.class);
    private final ActiveObjects ao;

    private final CalendarDao<Calendar> calendarDao;

    @Inject
    public CoreServerUpgrade014(ActiveObjects ao, CalendarDao<Calendar> calendarDao) {
        this.ao = ao;
        this.calendarDao = calendarDao;
    }

    @Override
    public UpgradeVersion getUpgradeVersion() {
        return uv;
    }

    /**
     * @see UpgradeTask#upgrade(Long, UpgradeVersion)
     */
    @Override
    public void upgrade(Long companyId, UpgradeVersion mv) {
        // Get deleted team and revoke team share for all calendar
        Query q = Query.select().where("deleted".toUpperCase() + " = ? ", true);
        // ao.stream invokes the callback once per matching row instead of returning an array, and
        // each call is scoped to the companyId passed to upgrade. With no deleted teams, no calls
        // are made and only the log line is written.
        ao.stream(TeamEntity.class, q, teamEntity -> calendarDao.deleteSharingTeam(companyId, teamEntity.getId()));

        logger.error("Upgrade VERSION_127 is executed");
    }
}
