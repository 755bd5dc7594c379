/*
 * Links an objective to a review with a weightage. Each side is held both by id and as an object,
 * with a setter for every field.
 */
package com.lantetia.apps.persistence.entity.distribution;

import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.vo.DistributionUserObjectivesVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;

/**
 * An objective linked to a distribution user (one review), with its weightage in the review.
 */
@JsonDeserialize(as = DistributionUserObjectivesVo.class)
public interface DistributionUserObjectives extends Serializable {

	static final String ENTITY_NAME = "up_frm_dist_user_obj";

	Long getId();
	void setId(Long id);

	Long getCompanyId();
	void setCompanyId(Long companyId);

	Long getObjectiveId();
	void setObjectiveId(Long objectiveId);

	Long getDistributionUserId();
	void setDistributionUserId(Long distributionUserId);

	/**
	 * Weightage is a boxed Double, so it reads as null when unset; nothing in this interface fixes
	 * its scale.
	 */
	Double getWeightage();
	void setWeightage(Double weightage);

	Objective getObjective();
	void setObjective(Objective objective);

	DistributionUser getDistributionUser();
	void setDistributionUser(DistributionUser distributionUser);
}
