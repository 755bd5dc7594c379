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

/**
 * This upgrade will remove calendar sharing for teams which are deleted.
 *
 */
@Component
public class CoreServerUpgrade014 extends UpgradeTask {

  /** The upgrade version. */
  private UpgradeVersion uv = UpgradeVersion.valueOf(127);
  
  private Logger logger = LoggerFactory.getLogger(CoreServerUpgrade014.class);

  /** The ao. */
  private final ActiveObjects ao;
  
  private final CalendarDao<Calendar> calendarDao;

  /**
   * Parameterized constructor.
   * 
   * @param ao          the {@link ActiveObjects}
   * @param calendarDao the {@link CalendarDao}
   */
  @Inject
  public CoreServerUpgrade014(final ActiveObjects ao, 
      final CalendarDao<Calendar> calendarDao) {
    this.ao = ao;
    this.calendarDao = calendarDao;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lantetia.apps.upgrade.task.
   * UpgradeTask#getUpgradeVersion()
   */
  @Override
  public UpgradeVersion getUpgradeVersion() {
    return uv;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lantetia.apps.upgrade.task.
   * UpgradeTask#upgrade(java.lang.Long,
   * com.lantetia.apps.upgrade.UpgradeVersion)
   */
  @Override
  public void upgrade(Long companyId, UpgradeVersion mv) {
    // Selects teams marked deleted; live teams keep their calendar sharing.
    final Query q = Query.select().where("deleted".toUpperCase() + " = ? ", Boolean.TRUE);
    // Streaming handles teams one at a time rather than loading them all, and sharing is removed
    // only for the given company.
    ao.stream(TeamEntity.class, q, teamEntity -> calendarDao.deleteSharingTeam(companyId, teamEntity.getId()));
    // Logged at error level so the message shows up under the usual logging thresholds.
    logger.error("Upgrade VERSION_127 is executed");
  }

}
