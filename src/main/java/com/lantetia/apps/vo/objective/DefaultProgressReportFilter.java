/*
 * Pairs an ObjectiveCycleVo with an ObjectiveLevelVo as the default progress report filter; the
 * no-argument constructor leaves both null, so they must be set before use.
 */
package com.lantetia.apps.vo.objective;

public class DefaultProgressReportFilter {

	private ObjectiveCycleVo cycle;
	private ObjectiveLevelVo level;

	public DefaultProgressReportFilter() {
		// Empty constructor
	}

	public DefaultProgressReportFilter(ObjectiveCycleVo cycle, ObjectiveLevelVo level) {
		this.cycle = cycle;
		this.level = level;
	}

	public ObjectiveCycleVo getCycle() {
		return cycle;
	}

	public void setCycle(ObjectiveCycleVo cycle) {
		this.cycle = cycle;
	}

	public ObjectiveLevelVo getLevel() {
		return level;
	}

	public void setLevel(ObjectiveLevelVo level) {
		this.level = level;
	}
}
