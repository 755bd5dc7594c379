/*
 * Stores the creating and modifying user and time that Auditable exposes, filled through the
 * four-argument constructor or the setters. Equality and hashing are defined over exactly those
 * four values.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.Auditable;

import java.util.Date;
import java.util.Objects;

/**
 * Base of the value objects: holds the four audit fields of Auditable. Subclasses mix its
 * equals/hashCode into their own, so the audit fields take part in their equality.
 */
public abstract class AuditableVo implements Auditable {

	/**
	 * Fixes the serialized form of the audit fields; changing it breaks reading earlier serialized
	 * objects.
	 */
	private static final long serialVersionUID = -2915180711352474921L;

	private String createdBy;

	private Date created;

	private String modifiedBy;

	private Date modified;

	public AuditableVo() {
		super();
	}

	public AuditableVo(String createdBy, Date created, String modifiedBy, Date modified) {
		super();
		this.createdBy = createdBy;
		this.created = created;
		this.modifiedBy = modifiedBy;
		this.modified = modified;
	}

	@Override
	public String getCreatedBy() {
		return createdBy;
	}

	@Override
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	@Override
	public Date getCreated() {
		return created;
	}

	@Override
	public void setCreated(Date created) {
		this.created = created;
	}

	@Override
	public String getModifiedBy() {
		return modifiedBy;
	}

	@Override
	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	@Override
	public Date getModified() {
		return modified;
	}

	@Override
	public void setModified(Date modified) {
		this.modified = modified;
	}

	/**
	 * Hashes the same four fields that equals compares, so equal objects get equal hashes; add or
	 * drop a field in both places together. Because a setter changes the hash, an instance must
	 * not be modified while it sits in a hash-based set or map.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(created, createdBy, modified, modifiedBy);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Compares runtime classes, so two different subclasses never compare equal, even with
		// identical audit fields.
		if (obj == null || getClass() != obj.getClass())
			return false;
		AuditableVo other = (AuditableVo) obj;
		return Objects.equals(created, other.created) && Objects.equals(createdBy, other.createdBy)
				&& Objects.equals(modified, other.modified) && Objects.equals(modifiedBy, other.modifiedBy);
	}
}
