/*
 * Represents a label as a serializable value object implementing Label, and populate turns any
 * Label into this form. The nine-argument constructor carries identity, type, the deleted flag and
 * audit data. populate uses that constructor, then copies levelInitials, isAssociated and
 * teamCount, which no constructor accepts. Equality and hashing look only at id and name, so
 * labels match across Label implementations whenever those two agree.
 */
package com.lantetia.apps.vo.directory;

import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.vo.AuditableVo;

import java.util.Date;
import java.util.Objects;

/**
 * Value-object form of a Label; its type (Label.TEAM_LABEL, OBJECTIVE_LABEL, ...) says what it
 * tags.
 */
public class LabelVo extends AuditableVo implements Label {

	private static final long serialVersionUID = -4427000215328911417L;

	private Long id;
	private Long companyId;
	private String name;
	private Integer type;
	private String levelInitials;
	private Boolean deleted;
	private Boolean isAssociated;
	private Long teamCount;

	public LabelVo() {
		super();
	}

	/**
	 * Minimal form holding only id and name, the two fields that equality uses. companyId, type
	 * and deleted stay null.
	 */
	public LabelVo(Long id, String name) {
		super();
		this.id = id;
		this.name = name;
	}

	/**
	 * For a label with no id yet. Because Objects.equals treats two nulls as equal, two such
	 * labels named "Goals" compare equal.
	 */
	public LabelVo(Long companyId, String name, Integer type, Boolean deleted) {
		super();
		this.companyId = companyId;
		this.name = name;
		this.type = type;
		this.deleted = deleted;
	}

	public LabelVo(Long id, Long companyId, String name, Integer type, Boolean deleted, String createdBy,
			Date created, String modifiedBy, Date modified) {
		super(createdBy, created, modifiedBy, modified);
		this.id = id;
		this.companyId = companyId;
		this.name = name;
		this.type = type;
		this.deleted = deleted;
	}









	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Long companyId) {
		this.companyId = companyId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getLevelInitials() {
		return levelInitials;
	}

	public void setLevelInitials(String levelInitials) {
		this.levelInitials = levelInitials;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public Boolean getIsAssociated() {
		return isAssociated;
	}

	public void setIsAssociated(Boolean isAssociated) {
		this.isAssociated = isAssociated;
	}

	public Long getTeamCount() {
		return teamCount;
	}

	public void setTeamCount(Long teamCount) {
		this.teamCount = teamCount;
	}

	/**
	 * A copy of the given label; null gives null.
	 */
	public static LabelVo populate(Label label) {
		if (label == null) {
			return null;
		}
		// Audit fields pass through the superclass constructor here. The three fields set after it
		// have no constructor parameter and must be copied separately, or the copy would lose
		// them.
		LabelVo vo = new LabelVo(label.getId(), label.getCompanyId(), label.getName(), label.getType(),
				label.getDeleted(), label.getCreatedBy(), label.getCreated(), label.getModifiedBy(), label.getModified());
		vo.setLevelInitials(label.getLevelInitials());
		vo.setIsAssociated(label.getIsAssociated());
		vo.setTeamCount(label.getTeamCount());
		return vo;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Accepts any Label implementation, not just LabelVo. A LabelVo and another Label that
		// both have id 5 and name "Goals" are therefore equal.
		if (!(obj instanceof Label))
			return false;
		Label other = (Label) obj;
		return Objects.equals(id, other.getId()) && Objects.equals(name, other.getName());
	}
}
