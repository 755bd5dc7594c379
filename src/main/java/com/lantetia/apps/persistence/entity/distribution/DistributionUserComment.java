/*
 * Represents a comment on a single review, keeping its text, its author, the review by id and as
 * an object, a display date, and flags for edit and delete access.
 */
package com.lantetia.apps.persistence.entity.distribution;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.DistributionUserCommentVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A comment on a distribution user (one review), by a user.
 */
@JsonDeserialize(as = DistributionUserCommentVo.class)
public interface DistributionUserComment extends Auditable {

	static final String ENTITY_NAME = "up_frm_dist_user_comment";

	Long getId();
	void setId(Long id);

	Long getCompanyId();
	void setCompanyId(Long companyId);

	String getComment();
	void setComment(String comment);

	/**
	 * The review can be set only by id; getDistributionUser has no setter, so through this
	 * interface the linked object can only be read.
	 */
	Long getDistributionUserId();
	void setDistributionUserId(Long distributionUserId);

	DistributionUser getDistributionUser();

	User getUser();
	void setUser(User user);

	String getDisplayDate();
	void setDisplayDate(String displayDate);

	Boolean getHasEditAccess();
	void setHasEditAccess(Boolean hasEditAccess);

	Boolean getHasDeleteAccess();
	void setHasDeleteAccess(Boolean hasDeleteAccess);
}
