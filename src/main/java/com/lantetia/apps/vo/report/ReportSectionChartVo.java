package com.lantetia.apps.vo.report;

import com.lantetia.apps.util.DateFormatter;

import java.util.Date;

/**
 * One bar of a report section chart: the attribute value (option, text, team, date ...) and how
 * many users have it. For date attributes the date is kept too, and its display form is the name.
 */
public class ReportSectionChartVo {

	private String attributeName;
	private Date datetimeValue;
	private long userCount;

	public ReportSectionChartVo() {
		super();
	}

	public ReportSectionChartVo(String attributeName, long userCount) {
		super();
		this.attributeName = attributeName;
		this.userCount = userCount;
	}

	public ReportSectionChartVo(Date datetimeValue, long userCount) {
		super();
		this.datetimeValue = datetimeValue;
		// The name is the formatted date, and a null date gives a null name. Later calls to
		// setDatetimeValue do not update the name.
		this.attributeName = datetimeValue != null ? DateFormatter.formatDate(datetimeValue, false) : null;
		this.userCount = userCount;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public Date getDatetimeValue() {
		return datetimeValue;
	}

	public void setDatetimeValue(Date datetimeValue) {
		this.datetimeValue = datetimeValue;
	}

	public long getUserCount() {
		return userCount;
	}

	public void setUserCount(long userCount) {
		this.userCount = userCount;
	}
}
