/*
 * Runs the pending data upgrades for one company when a CheckUpgradeEvent arrives. It reads the
 * version stored in the UPGRADE_VERSION setting, or creates that setting at 0. It then collects
 * every UpgradeTask bean, checks that no two share a version number, and runs those newer than the
 * stored version in sorted order. Finally it writes the last task's version back to the setting.
 */
package com.lantetia.apps.upgrade;

import com.lantetia.apps.event.CheckUpgradeEvent;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.upgrade.task.UpgradeTask;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.util.history.HistoryRevisionContext;
import com.lantetia.apps.vo.settings.SettingVo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class UpgradeHandler {

	private static Logger logger = LoggerFactory.getLogger(UpgradeHandler.class);
	private final SettingService settingService;

	@Inject
	public UpgradeHandler(final SettingService settingService) {
		this.settingService = settingService;
	}

	@EventListener(CheckUpgradeEvent.class)
	public void onCheckUpgradeEvent(CheckUpgradeEvent event) {
		// The finally block clears this thread-local context on every exit path, including after
		// an exception.
		HistoryRevisionContext.setHistoryRevThreadLocalContext();
		Long companyId = event.getCompanyId();
		try {
			// change 0 to null
			companyId = (companyId == 0) ? null : companyId;
			Optional<Setting> uvOpt = settingService.findByKey(companyId, SettingsEnum.UPGRADE_VERSION.getSetting());

			UpgradeVersion currentVersion = UpgradeVersion.valueOf(0);
			Setting upgradeVersionSetting = null;
			// On first run a setting holding 0 is saved at once, and the same object is updated
			// again after the tasks run.
			if (uvOpt.isPresent()) {
				upgradeVersionSetting = uvOpt.get();
				// NumberUtils.toInt gives 0 for a null or non-numeric value, so a malformed stored
				// version makes every task with a positive version run.
				int vId = NumberUtils.toInt(uvOpt.get().getValue());
				currentVersion = UpgradeVersion.valueOf(vId);
			} else {
				// first time
				upgradeVersionSetting = new SettingVo(companyId, SettingsEnum.UPGRADE_VERSION.getSetting(),
						Integer.toString(currentVersion.getVersion()));
				// save in settings
				settingService.save(companyId, upgradeVersionSetting);
			}

			// all versions found in upgrade tasks
			Set<Integer> uniqueVersions = new HashSet<Integer>();
			boolean duplicateVersions = false;

			// get all upgrade tasks and make sure all versions are unique
			Map<String, UpgradeTask> beans = BeanCreator.getBeansOfType(UpgradeTask.class);
			Collection<UpgradeTask> ugTasks = beans.values();
			List<UpgradeTask> tasksToExecute = new ArrayList<UpgradeTask>();

			int duplicateVersionNumber = 0;
			// The loop stops at the first repeated version, and then no task runs at all. Example:
			// with tasks at versions 1, 6 and 6 and a stored version of 0, the stored version
			// stays 0.
			for (UpgradeTask task : ugTasks) {
				if (uniqueVersions.contains(task.getUpgradeVersion().getVersion())) {
					duplicateVersions = true;
					duplicateVersionNumber = task.getUpgradeVersion().getVersion();
					break;
				} else if (task.getUpgradeVersion().isNewerThan(currentVersion)) {
					tasksToExecute.add(task);
				}
				uniqueVersions.add(task.getUpgradeVersion().getVersion());
			}

			if (!duplicateVersions) {
				Collections.sort(tasksToExecute);
				int maxVersion = currentVersion.getVersion();
				for (UpgradeTask t : tasksToExecute) {
					// Every task receives the version stored before this run, not the version of
					// the task run before it.
					t.upgrade(companyId, currentVersion);
					maxVersion = t.getUpgradeVersion().getVersion();
				}
				// once it finishes then update upgrade version in DB
				upgradeVersionSetting.setValue(Integer.toString(maxVersion));
				// This is reached only after every task succeeds. If a task throws, the catch logs
				// the error and the version is not advanced, so tasks that already ran will run
				// again next time.
				settingService.save(companyId, upgradeVersionSetting);
			} else {
				logger.error(
						"############## UpRaise upgrade tasks found duplicate upgrade versions in tasks, not upgrading, duplicate version is {} and upgrade version will be kept as {}",
						duplicateVersionNumber, currentVersion.getVersion());
			}
		} catch (Exception e) {
			logger.error("Failed to upgrade for company_id = {}", companyId, e);
		} finally {
			HistoryRevisionContext.removeHistoryRevThreadLocalContext();
		}
	}
}
