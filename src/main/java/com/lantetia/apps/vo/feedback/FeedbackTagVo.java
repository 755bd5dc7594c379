/*
 * Mutable carrier for a FeedbackTag's fields and audit data, with populate turning any FeedbackTag
 * into this type. Equality and hashing use only id, companyId, name and colorCode. Two VOs that
 * differ only in description, sequence, the enabled or associated flags, or audit data are
 * therefore equal and land in the same hash bucket.
 */
package com.lantetia.apps.vo.feedback;

import com.lantetia.apps.persistence.entity.feedback.FeedbackTag;
import com.lantetia.apps.vo.AuditableVo;

import java.util.Objects;

/**
 * Value-object form of FeedbackTag: a named, coloured tag a feedback can carry, in display order.
 */
public class FeedbackTagVo extends AuditableVo implements FeedbackTag {
	private static final long serialVersionUID = 1L;

	private Long id;

	private Long companyId;

	private String name;

	private String description;

	private Integer sequence;

	private String colorCode;

	private Boolean isEnabled;

	/**
	 * Not a constructor argument; populate fills it through setIsAssociated after construction.
	 */
	private Boolean isAssociated;

	public FeedbackTagVo() {
		super();
	}

	/**
	 * Leaves id and isAssociated null; populate sets both right after calling this.
	 */
	public FeedbackTagVo(Long companyId, String name, String description, Integer sequence, String colorCode,
			Boolean isEnabled) {
		super();
		this.companyId = companyId;
		this.name = name;
		this.description = description;
		this.sequence = sequence;
		this.colorCode = colorCode;
		this.isEnabled = isEnabled;
	}

	/**
	 * A FeedbackTagVo is returned as is; any other tag is copied; null gives null.
	 */
	public static FeedbackTagVo populate(FeedbackTag tag) {
		// An existing FeedbackTagVo is returned as the same instance, not a copy, so later changes
		// to the result also change the argument. A null argument passes through the cast
		// unchanged and comes back as null.
		if (tag == null || tag instanceof FeedbackTagVo) {
			return (FeedbackTagVo) tag;
		}
		// Any other implementation is copied field by field into a new VO; the copy shares the
		// source's Date objects for the audit times.
		FeedbackTagVo vo = new FeedbackTagVo(tag.getCompanyId(), tag.getName(), tag.getDescription(),
				tag.getSequence(), tag.getColorCode(), tag.getIsEnabled());
		vo.setId(tag.getId());
		vo.setIsAssociated(tag.getIsAssociated());
		// Audit values go through AuditableVo's setters, so the copy keeps the source's creator
		// and modifier.
		vo.setCreated(tag.getCreated());
		vo.setCreatedBy(tag.getCreatedBy());
		vo.setModified(tag.getModified());
		vo.setModifiedBy(tag.getModifiedBy());
		return vo;
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public Long getCompanyId() {
		return companyId;
	}

	@Override
	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Integer getSequence() {
		return sequence;
	}

	@Override
	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	@Override
	public String getColorCode() {
		return colorCode;
	}

	@Override
	public void setColorCode(String colorCode) {
		this.colorCode = colorCode;
	}

	@Override
	public Boolean getIsEnabled() {
		return isEnabled;
	}

	@Override
	public void setIsEnabled(Boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	@Override
	public Boolean getIsAssociated() {
		return isAssociated;
	}

	@Override
	public void setIsAssociated(Boolean isAssociated) {
		this.isAssociated = isAssociated;
	}

	@Override
	public int hashCode() {
		// Hashes the same four fields that equals compares, which keeps equal VOs in the same hash
		// bucket.
		return Objects.hash(id, companyId, name, colorCode);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Comparing classes rather than using instanceof means a subclass instance is never equal
		// to a plain FeedbackTagVo, which keeps equals symmetric.
		if (obj == null || getClass() != obj.getClass())
			return false;
		FeedbackTagVo other = (FeedbackTagVo) obj;
		return Objects.equals(id, other.id) && Objects.equals(companyId, other.companyId)
				&& Objects.equals(name, other.name) && Objects.equals(colorCode, other.colorCode);
	}
}
