/*
 * Job entry point that obtains the SettingService through BeanCreator.getBean when run and hands
 * it a company id and group list for user data sync.
 */
package com.lantetia.apps.service.scheduler.job;

import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.BeanCreator;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class DataSyncJobHandler {

    SettingService settingService;

    public void runUserDataSync(Long companyId, List<String> groups) {
        settingService = BeanCreator.getBean(SettingService.class);
        settingService.userDataSync(companyId, groups);
    }

}
