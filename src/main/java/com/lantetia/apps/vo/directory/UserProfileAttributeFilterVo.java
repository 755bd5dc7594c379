package com.lantetia.apps.vo.directory;

import com.lantetia.apps.vo.PickerVo;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Filter on one profile attribute of users: the selected values (for user pickers, user ids) and
 * the condition, with the text, number range or date range the condition compares with; usersDefaultValues carries the picked users back to the UI.
 */
public class UserProfileAttributeFilterVo implements Serializable {

	private static final long serialVersionUID = 3482474824466385685L;

	/**
	 * Ids of the selected values. The other fields are boxed, so any of them may be left null.
	 */
	private List<Long> value;
	private String condition;
	private String text;
	/**
	 * minValue and maxValue are the two ends of the number range the condition compares with.
	 */
	private Double minValue;
	private Double maxValue;
	/**
	 * dateFrom and dateTo are Date objects stored and returned as passed, with no copy.
	 */
	private Date dateFrom;
	private Date dateTo;
	/**
	 * Each entry is typed by Long, the same id type as value.
	 */
	private List<PickerVo<Long>> usersDefaultValues;

	public UserProfileAttributeFilterVo() {
		super();
	}

	public List<Long> getValue() {
		return value;
	}

	public void setValue(List<Long> value) {
		this.value = value;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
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

	public List<PickerVo<Long>> getUsersDefaultValues() {
		return usersDefaultValues;
	}

	public void setUsersDefaultValues(List<PickerVo<Long>> usersDefaultValues) {
		this.usersDefaultValues = usersDefaultValues;
	}

}
