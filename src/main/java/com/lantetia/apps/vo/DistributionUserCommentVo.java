/*
 * Value object for a comment on a distribution user, carrying the text, its author as a UserVo and
 * per-viewer edit and delete flags. It extends AuditableVo, and its display date is derived from
 * the inherited created timestamp. equals and hashCode first defer to AuditableVo, then compare or
 * fold in this class's own fields. As a result, two comments match only when the superclass check
 * also holds.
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
 * Value Object which will hold exchanged form distributions comments between
 * users and reviewer.
 * 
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
	 * Both access flags start false, so a comment grants no edit or delete until a caller sets
	 * them.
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

	/**
	 * Leaves user, companyId and the access flags at their defaults.
	 */
	public DistributionUserCommentVo(Long id, String comment, Long distributionUserId ) {
		super();
		this.id = id;
		this.comment = comment;
		this.distributionUserId = distributionUserId;
	}

	public DistributionUserCommentVo() {
		super();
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
	 * Takes the entity User and stores what UserVo.populate returns, so getUser yields a VO, not
	 * the object passed in.
	 */
	public void setUser(User user) {
		this.user = UserVo.populate(user);
	}

	@Override
	public DistributionUser getDistributionUser() {
		return null;
	}

	@Override
	public String getDisplayDate() {
		return DateFormatter.formatCompleteDate(getCreated());
	}

	@Override
	public void setDisplayDate(String displayDate) {
		this.displayDate = displayDate;
	}

	@Override
	public Boolean getHasEditAccess() {
		return hasEditAccess;
	}

	@Override
	public void setHasEditAccess(Boolean hasEditAccess) {
		this.hasEditAccess = hasEditAccess;
	}

	@Override
	public Boolean getHasDeleteAccess() {
		return hasDeleteAccess;
	}

	@Override
	public void setHasDeleteAccess(Boolean hasDeleteAccess) {
		this.hasDeleteAccess = hasDeleteAccess;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the AuditableVo hash and adds Objects.hash of the same fields that equals
		// compares, keeping the two consistent; displayDate takes part in neither.
		int result = super.hashCode();
		result = prime * result + Objects.hash(comment, companyId, distributionUserId, hasDeleteAccess, hasEditAccess, id, user);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Requires an exact class match, so a subclass instance never equals this class.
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
