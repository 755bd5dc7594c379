package com.lantetia.apps.server.upgrade.task;

import com.lantetia.apps.service.upgrade.UpdateDuplicateUserService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Update version to 89 for duplicate users.
 */
@Component
public class CoreServerUpgrade011 extends UpgradeTask {

  /** The upgrade version. */
  private UpgradeVersion uv = UpgradeVersion.valueOf(89);

  /** The update duplicate user service. */
  private final UpdateDuplicateUserService updateDuplicateUserService;

  private Logger logger = LoggerFactory.getLogger(CoreServerUpgrade011.class);

  /**
   * Parameterized constructor.
   * 
   * @param updateDuplicateUserService the {@link UpdateDuplicateUserService}
   */
  @Inject
  public CoreServerUpgrade011(final UpdateDuplicateUserService updateDuplicateUserService) {
    this.updateDuplicateUserService = updateDuplicateUserService;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lantetia.apps.upgrade.task.UpgradeTask#getUpgradeVersion()
   */
  @Override
  public UpgradeVersion getUpgradeVersion() {
    // Version 89, which orders this task after the version 87 template upgrade.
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
    // All handling of duplicate users for this company is left to the service; this task adds no
    // checks of its own.
    updateDuplicateUserService.updateUsers(companyId);
    // Logged at error level so the message shows up under the usual logging thresholds.
    logger.error("Upgrade VERSION_89 is executed");
  }

}
