/*
 * Value object for one reminder on a form distribution, implementing the DistributionReminder
 * interface. The distribution id is read from the held Distribution rather than stored, and the
 * display date is formatted from reminderDate at each read. It can also carry a nested list of
 * reminder VOs in reminders.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionReminder;
import com.lantetia.apps.util.DateFormatter;

import java.util.Date;
import java.util.List;

public class DistributionReminderVo implements DistributionReminder {

	private Long id;
	private Date reminderDate;
	private Boolean reminderSent;
	private List<DistributionReminderVo> reminders;
	private Distribution distribution;

	private String displayReminderDate;
	private Long companyId;

	@Override
	public Long getCompanyId() {
		return companyId;
	}

	@Override
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public Long getId() {
		return id;
	}

	public List<DistributionReminderVo> getReminders() {
		return reminders;
	}

	public void setReminders(List<DistributionReminderVo> reminders) {
		this.reminders = reminders;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * Null when no distribution is attached; otherwise it reads the id from that object, so it
	 * follows any later change to it.
	 */
	public Long getDistributionId() {
		return distribution != null ? distribution.getId() : null;
	}

	@Override
	public void setDistributionId(Long distributionId) {

	}

	public Date getReminderDate() {
		return reminderDate;
	}

	public void setReminderDate(Date reminderDate) {
		this.reminderDate = reminderDate;
	}

	public Boolean getReminderSent() {
		return reminderSent;
	}

	public void setReminderSent(Boolean reminderSent) {
		this.reminderSent = reminderSent;
	}

	public void setDistribution(Distribution distribution) {
		this.distribution = distribution;
	}

	/**
	 * Formats reminderDate on every call rather than returning the stored field, so the text stays
	 * in step with setReminderDate.
	 */
	public String getDisplayReminderDate() {
		return DateFormatter.formatDate(getReminderDate(), true);
	}

	public void setDisplayReminderDate(String displayReminderDate) {
		this.displayReminderDate = DateFormatter.formatDate(getReminderDate(), true);
	}

	@Override
	public Distribution getDistribution() {
		return distribution;
	}

}
