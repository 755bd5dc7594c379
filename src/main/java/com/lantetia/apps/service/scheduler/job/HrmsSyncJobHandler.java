/*
 * HRMS sync job entry point: each method fetches the SettingService at call time into a shared
 * field, then forwards a company and time zone for the automatic run, or a file name and sync type
 * for a one-time run.
 */
package com.lantetia.apps.service.scheduler.job;

import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.BeanCreator;

import org.springframework.stereotype.Component;

@Component
public class HrmsSyncJobHandler {

    SettingService settingService;

    public void runHrmsSyncJob(Long companyId, String timeZone) {

        settingService = BeanCreator.getBean(SettingService.class);
        settingService.hrmsSyncAutoRun(companyId, timeZone);

    }

    public void runHrmsSyncOneTimeJob(Long companyId, String fileName, Integer hrmsSyncType) {

        settingService = BeanCreator.getBean(SettingService.class);
        settingService.hrmsSyncData(companyId, fileName, hrmsSyncType);
    }

}
