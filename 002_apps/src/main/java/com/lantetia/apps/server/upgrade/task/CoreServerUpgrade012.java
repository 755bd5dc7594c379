package com.lantetia.apps.server.upgrade.task;

import com.lantetia.apps.server.util.JiraServerUtil;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.settings.SettingVo;

import java.util.TimeZone;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Saves the jira default time zone as the default user time zone setting.
 */
@Component
public class CoreServerUpgrade012 extends UpgradeTask {

  /** The upgrade version. */
  private UpgradeVersion uv = UpgradeVersion.valueOf(96);

  /** The jira server util. */
  private final JiraServerUtil jiraServerUtil;

  private final SettingService settingService;

  private Logger logger = LoggerFactory.getLogger(CoreServerUpgrade012.class);

  /**
   * Parameterized constructor.
   * 
   * @param settingService the {@link SettingService}
   * @param jiraServerUtil the {@link JiraServerUtil}
   */
  @Inject
  public CoreServerUpgrade012(SettingService settingService, JiraServerUtil jiraServerUtil) {
    this.jiraServerUtil = jiraServerUtil;
    this.settingService = settingService;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.lantetia.apps.upgrade.task.
   * UpgradeTask#getUpgradeVersion()
   */
  @Override
  public UpgradeVersion getUpgradeVersion() {
    // Version 96.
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
    // The time zone comes from the Jira server default at the moment the upgrade runs, not from
    // any user setting.
    TimeZone tz = jiraServerUtil.getJiraDefaultTz();
    // The setting stores the zone ID string, for example "Europe/Berlin", rather than an offset,
    // so daylight saving rules still apply.
    SettingVo tzSetting = new SettingVo(companyId, SettingsEnum.DEFAULT_USER_TIMEZONE.getSetting(), tz.getID());
    // Saving goes through a method used only for the Jira default, which receives the company id
    // separately from the value object.
    settingService.saveJiraDefaultTz(companyId, tzSetting);
    logger.error("Upgrade VERSION_96 is executed");
  }

}
