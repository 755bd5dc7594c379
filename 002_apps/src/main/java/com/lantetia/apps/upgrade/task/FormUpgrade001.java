/*
 * Adds the FORM_ENABLED setting with the value "true" for a company that has none, as upgrade step
 * 5; an existing value, true or false, is kept.
 */
package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.upgrade.UpgradeVersion;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.settings.SettingVo;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormUpgrade001 extends UpgradeTask {

  /**
   * Version 5 is what getUpgradeVersion reports.
   */
  private UpgradeVersion uv = UpgradeVersion.valueOf(5);

  private final SettingService settingService;

  private Logger logger = LoggerFactory.getLogger(FormUpgrade001.class);

  @Inject
  public FormUpgrade001(SettingService settingService) {
    this.settingService = settingService;
  }

  @Override
  public UpgradeVersion getUpgradeVersion() {
    return uv;
  }

  @Override
  public void upgrade(Long companyId, UpgradeVersion mv) {

    // Add new property in settings
    Optional<Setting> formEnabledSetting = settingService.findByKey(companyId, SettingsEnum.FORM_ENABLED.getSetting());
    // Saving only when the key is absent keeps a rerun from overwriting a value the company has
    // already set.
    if (!formEnabledSetting.isPresent()) {
      SettingVo vo = new SettingVo(companyId, SettingsEnum.FORM_ENABLED.getSetting(), "true");
      settingService.save(companyId, vo);
    }

    logger.error("Upgrade VERSION_5 is executed");
  }

}
