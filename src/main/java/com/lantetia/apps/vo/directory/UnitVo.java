/*
 * Holds a unit as a serializable value object implementing Unit, with an id, company, name,
 * deleted flag and team count. Equality and hashing use only id and name, and accept any Unit
 * implementation. The count and the deleted flag therefore never affect whether two units match.
 */
package com.lantetia.apps.vo.directory;

import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.vo.AuditableVo;

import java.util.Objects;

/**
 * Value-object form of a Unit, a group of teams; teamCount is how many teams it holds.
 */
public class UnitVo extends AuditableVo implements Unit {

	private static final long serialVersionUID = 6815440542217719301L;

	private Long id;
	private Long companyId;
	private String name;
	private Boolean isDeleted;
	private Integer teamCount;

	public UnitVo() {
		super();
	}

	public UnitVo(Long id, Long companyId, String name) {
		super();
		this.id = id;
		this.companyId = companyId;
		this.name = name;
	}

	/**
	 * Takes primitives and boxes them, so this form always sets isDeleted and teamCount. The
	 * three-argument form leaves both null.
	 */
	public UnitVo(Long id, Long companyId, String name, boolean isDeleted, int teamCount) {
		this(id, companyId, name);
		this.isDeleted = isDeleted;
		this.teamCount = teamCount;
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

	public Boolean getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(Boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	public Integer getTeamCount() {
		return teamCount;
	}

	public void setTeamCount(Integer teamCount) {
		this.teamCount = teamCount;
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Unit))
			return false;
		Unit other = (Unit) obj;
		// Two units with null ids and the same name compare equal, for example two unsaved units
		// both named "Sales".
		return Objects.equals(id, other.getId()) && Objects.equals(name, other.getName());
	}
}
