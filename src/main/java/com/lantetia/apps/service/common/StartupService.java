/*
 * Schedules all jobs at startup, and adds or deletes job triggers for one consumer on install or
 * uninstall.
 */
package com.lantetia.apps.service.common;

public interface StartupService {
    public void scheduleAllJobsOnStartup();

    public void deleteAllJobsOnUnInstalled(Long consumerId);

    public void addJobTriggersOnInstalled(Long consumerId, String tenantId);
}
