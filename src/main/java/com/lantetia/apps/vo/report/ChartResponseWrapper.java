/*
 * Bundles a list of chart section values with a single Long, nonSpecifiedUsers, with no logic
 * beyond plain getters and setters.
 */
package com.lantetia.apps.vo.report;

import java.util.List;

public class ChartResponseWrapper {
	
	List<ReportSectionChartVo> chartData;
	Long nonSpecifiedUsers;
	
	public List<ReportSectionChartVo> getChartData() {
		return chartData;
	}
	public Long getNonSpecifiedUsers() {
		return nonSpecifiedUsers;
	}
	public void setChartData(List<ReportSectionChartVo> chartData) {
		this.chartData = chartData;
	}
	public void setNonSpecifiedUsers(Long totalUser) {
		this.nonSpecifiedUsers = totalUser;
	}
	
	
	

}
