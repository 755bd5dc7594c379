/*
 * Carries a designation's id, company, name, deleted flag, external id and user count, plus the
 * audit fields inherited from AuditableVo. populate copies any Designation into a new instance.
 * Equality compares only id and name, against any Designation implementation.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.directory.Designation;

import java.util.Date;
import java.util.Objects;

/**
 * Value-object form of a Designation (a user's job title).
 */
public class DesignationVo extends AuditableVo implements Designation {

	private static final long serialVersionUID = -1734406541955218127L;

	private Long id;
	private Long companyId;
	private String name;
	private Boolean deleted;
	private String externalId;
	/**
	 * Primitive long, so it reads as 0 when never set, never null.
	 */
	private long userCount;

	public DesignationVo() {
		super();
	}

	/**
	 * No constructor sets externalId or userCount: externalId stays null and userCount stays 0
	 * unless their setters run, as populate does.
	 */
	public DesignationVo(Long companyId, String name, Boolean deleted) {
		super();
		this.companyId = companyId;
		this.name = name;
		this.deleted = deleted;
	}

	public DesignationVo(Long id, Long companyId, String name, Boolean deleted) {
		// Chains to the three-argument constructor, so the audit fields stay null.
		this(companyId, name, deleted);
		this.id = id;
	}

	public DesignationVo(Long id, Long companyId, String name, Boolean deleted, String createdBy, Date created,
			String modifiedBy, Date modified) {
		// The audit fields go to AuditableVo; the rest are set here.
		super(createdBy, created, modifiedBy, modified);
		this.id = id;
		this.companyId = companyId;
		this.name = name;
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

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public long getUserCount() {
		return userCount;
	}

	public void setUserCount(long userCount) {
		this.userCount = userCount;
	}

	/**
	 * A copy of the given designation; null gives null.
	 */
	public static DesignationVo populate(Designation designation) {
		if (designation == null) {
			return null;
		}
		// The eight-argument constructor covers every field but two, so the next two setter calls
		// are needed for a full copy.
		DesignationVo vo = new DesignationVo(designation.getId(), designation.getCompanyId(), designation.getName(),
				designation.getDeleted(), designation.getCreatedBy(), designation.getCreated(),
				designation.getModifiedBy(), designation.getModified());
		vo.setExternalId(designation.getExternalId());
		vo.setUserCount(designation.getUserCount());
		return vo;
	}

	@Override
	public int hashCode() {
		// Uses only id and name, matching equals. Audit fields, company, deleted flag and count
		// are ignored here, replacing AuditableVo's version entirely.
		return Objects.hash(id, name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Tests instanceof Designation rather than the exact class, so this can equal another
		// Designation implementation. For example, two unsaved designations with null id and name
		// "Manager" compare equal, because Objects.equals(null, null) is true.
		if (!(obj instanceof Designation))
			return false;
		Designation other = (Designation) obj;
		return Objects.equals(id, other.getId()) && Objects.equals(name, other.getName());
	}
}
