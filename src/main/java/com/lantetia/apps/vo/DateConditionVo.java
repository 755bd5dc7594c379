package com.lantetia.apps.vo;

import java.io.Serializable;
import java.util.Date;

/**
 * A date filter on a column: the condition ("any", "never", "before", "after", a number of
 * days, or a range; a trailing "*" negates) and the from/to dates.
 */
public class DateConditionVo implements Serializable {

	private static final long serialVersionUID = 4795648081349302362L;

	private String fieldName;
	private String condition;
	/**
	 * Nothing here ties the dates to the condition; null dates are stored as given.
	 */
	private Date fromDate;
	private Date toDate;

	public DateConditionVo() {
		super();
	}

	/**
	 * condition comes before fieldName here, the reverse of the field order. Both are Strings, so
	 * swapping them still compiles.
	 */
	public DateConditionVo(String condition, String fieldName, Date fromDate, Date toDate) {
		super();
		this.condition = condition;
		this.fieldName = fieldName;
		this.fromDate = fromDate;
		this.toDate = toDate;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

}
