/*
 * Wraps a list of CycleStatusComplianceReportVo rows with a showMore flag for the report response;
 * showMore defaults to false and reports to null until set.
 */
package com.lantetia.apps.vo.objective;

import java.util.List;

public class CycleStatusComplianceRptResponseVo {

	private List<CycleStatusComplianceReportVo> reports;
	private boolean showMore;

	public List<CycleStatusComplianceReportVo> getReports() {
		return reports;
	}
	public void setReports(List<CycleStatusComplianceReportVo> reports) {
		this.reports = reports;
	}
	public boolean isShowMore() {
		return showMore;
	}
	public void setShowMore(boolean showMore) {
		this.showMore = showMore;
	}
	
}
