package com.lantetia.apps.upgrade.task;

import com.lantetia.apps.upgrade.UpgradeVersion;

/**
 * A data upgrade task. Each task is a Spring bean with its own unique version; UpgradeHandler
 * runs, in ascending version order, the tasks newer than the company's stored upgrade version.
 */
public abstract class UpgradeTask implements Comparable<UpgradeTask> {

	/**
	 * @return the version of this task, unique among all tasks
	 */
	public abstract UpgradeVersion getUpgradeVersion();

	/**
	 * Runs the task for one company.
	 *
	 * @param companyId company, null for the host's single company
	 * @param mv the upgrade version stored before this run
	 */
	public abstract void upgrade(Long companyId, UpgradeVersion mv);

	/**
	 * Tasks sort by version, so sorting a list of tasks gives the run order. Two tasks with the
	 * same version compare as 0.
	 */
	@Override
	public int compareTo(UpgradeTask o) {
		return getUpgradeVersion().compareTo(o.getUpgradeVersion());
	}
}
