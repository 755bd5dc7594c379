/*
 * Carries one comment on a distribution-user assignment for XML binding. It holds the comment
 * text, the owning assignment's id, the commenting user as a UserVo, a company id and edit/delete
 * permission flags. It inherits audit fields from AuditableVo and builds its display date from the
 * inherited creation date. It implements DistributionUserComment but holds only the assignment's
 * id, not the assignment entity.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.distribution.DistributionUserComment;
import com.lantetia.apps.util.DateFormatter;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * FIELD access makes JAXB read and write the declared fields directly rather than going through
 * the getters and setters.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DistributionUserCommentVo extends AuditableVo implements DistributionUserComment {

	private static final long serialVersionUID = 3073419513295548692L;

	private Long id;
	private String comment;
	private Long distributionUserId;
	private UserVo user;
	/**
	 * Both permission flags start false, so a new comment grants no edit or delete rights until a
	 * caller sets them.
	 */
	private Boolean hasEditAccess = Boolean.FALSE;
	private Boolean hasDeleteAccess = Boolean.FALSE;
	private Long companyId;
	private String displayDate;

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public DistributionUserCommentVo(Long id, String comment, Long distributionUserId) {
		this.id = id;
		this.comment = comment;
		this.distributionUserId = distributionUserId;
	}

	public DistributionUserCommentVo() {
	}

	public Long getId() {
		return id;
	}

	public String getComment() {
		return comment;
	}

	public Long getDistributionUserId() {
		return distributionUserId;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setDistributionUserId(Long distributionUserId) {
		this.distributionUserId = distributionUserId;
	}

	public UserVo getUser() {
		return user;
	}

	/**
	 * Accepts the User entity and stores the UserVo that UserVo.populate builds from it, so
	 * getUser returns the value object, not the argument.
	 */
	public void setUser(User user) {
		this.user= UserVo.populate(user);
	}

	/**
	 * Only the assignment id is held here, so this interface accessor returns null rather than an
	 * entity.
	 */
	@Override
	public DistributionUser getDistributionUser() {
		return null;
	}

	/**
	 * Formatted on each call from the inherited creation date through
	 * DateFormatter.formatCompleteDate, so it follows any change to the audit fields.
	 */
	public String getDisplayDate() {
		return DateFormatter.formatCompleteDate(getCreated());
	}

	public void setDisplayDate(String displayDate) {
		this.displayDate = displayDate;
	}

	public Boolean getHasEditAccess() {
		return hasEditAccess;
	}

	public void setHasEditAccess(Boolean hasEditAccess) {
		this.hasEditAccess = hasEditAccess;
	}

	public Boolean getHasDeleteAccess() {
		return hasDeleteAccess;
	}

	public void setHasDeleteAccess(Boolean hasDeleteAccess) {
		this.hasDeleteAccess = hasDeleteAccess;
	}

	/**
	 * Starts from the inherited hash and mixes in the same fields that equals compares;
	 * displayDate is left out of both, which keeps hash and equality consistent.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Objects.hash(comment, companyId, distributionUserId, hasDeleteAccess, hasEditAccess, id,
				user);
		return result;
	}

	/**
	 * The inherited comparison runs before the class check, and both the parent's result and every
	 * listed field must match for two comments to be equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		DistributionUserCommentVo other = (DistributionUserCommentVo) obj;
		return Objects.equals(comment, other.comment) && Objects.equals(companyId, other.companyId)
				&& Objects.equals(distributionUserId, other.distributionUserId)
				&& Objects.equals(hasDeleteAccess, other.hasDeleteAccess)
				&& Objects.equals(hasEditAccess, other.hasEditAccess) && Objects.equals(id, other.id)
				&& Objects.equals(user, other.user);
	}

}
