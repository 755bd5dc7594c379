package com.lantetia.apps.vo.objective;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.List;

/**
 * Filter on one OKR custom field: a condition with selected option/user ids (select lists, user
 * pickers), a text (text fields), a date range (date pickers) or a number range (numbers).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OKRCustomFieldFilterVo {

	/**
	 * Unknown JSON keys are ignored through the class annotation, so a request carrying extra keys
	 * still deserializes.
	 */
	private String condition;
	private List<Long> value;
	private String text;
	/**
	 * Jackson reads and writes these dates as year-month-day only, so any time of day is dropped
	 * on output.
	 */
	@JsonFormat(pattern = "yyyy-MM-dd")
	private Date dateFrom;
	@JsonFormat(pattern = "yyyy-MM-dd")
	private Date dateTo;
	/**
	 * minValue and maxValue are not checked against each other here.
	 */
	private Double minValue;
	private Double maxValue;

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public List<Long> getValue() {
		return value;
	}

	public void setValue(List<Long> value) {
		this.value = value;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Date getDateFrom() {
		return dateFrom;
	}

	public void setDateFrom(Date dateFrom) {
		this.dateFrom = dateFrom;
	}

	public Date getDateTo() {
		return dateTo;
	}

	public void setDateTo(Date dateTo) {
		this.dateTo = dateTo;
	}

	public Double getMinValue() {
		return minValue;
	}

	public void setMinValue(Double minValue) {
		this.minValue = minValue;
	}

	public Double getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(Double maxValue) {
		this.maxValue = maxValue;
	}
}
