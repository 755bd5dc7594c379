/*
 * Holds one scheduled reminder of a distribution as a date and a sent flag, linked to its
 * distribution both by id and as an object.
 */
package com.lantetia.apps.persistence.entity.distribution;

import com.lantetia.apps.vo.DistributionReminderVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;
import java.util.Date;

/**
 * A reminder date of a distribution, and whether its reminder has been sent.
 */
@JsonDeserialize(as = DistributionReminderVo.class)
public interface DistributionReminder extends Serializable {

	static final String ENTITY_NAME = "up_frm_dist_reminder";

	Long getId();
	void setId(Long id);

	Long getCompanyId();
	void setCompanyId(Long companyId);

	Long getDistributionId();
	void setDistributionId(Long distributionId);

	Distribution getDistribution();
	void setDistribution(Distribution distribution);

	Date getReminderDate();
	void setReminderDate(Date reminderDate);

	/**
	 * Boxed Boolean, so an unset sent flag reads as null rather than false.
	 */
	Boolean getReminderSent();
	void setReminderSent(Boolean reminderSent);
}
