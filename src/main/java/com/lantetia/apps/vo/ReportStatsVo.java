/*
 * Pairs an untyped status with an untyped value, for report statistics.
 */
package com.lantetia.apps.vo;

public class ReportStatsVo {

	private Object status;
	private Object value;

	public ReportStatsVo(Object status, Object value) {
		this.status = status;
		this.value = value;
	}

	public Object getStatus() {
		return status;
	}

	public Object getValue() {
		return value;
	}

	public void setStatus(Object status) {
		this.status = status;
	}

	public void setValue(Object value) {
		this.value = value;
	}

}
