/*
 * Holds a role with its permissions as a plain bean. It extends AuditableVo for the created and
 * modified data and implements the Role entity interface. The static populate method builds one
 * from any Role, using the auditing constructor and then setters. Equality and hashing rest only
 * on id and name, and toString shows just those two. userCount and canEditPermissions are carried
 * as the caller sets them and are not derived here.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.permission.Permissions;

import java.util.Date;
import java.util.Objects;
import java.util.Set;

/**
 * Value-object form of a Role with its permissions. copyPermRoleId names the role whose
 * permissions a new role starts with.
 */
public class RoleVo extends AuditableVo implements Role {

	private static final long serialVersionUID = 1945254407013384462L;

	private Long id;
	private Long companyId;
	private String name;
	private String label;
	private String description;
	private Boolean isDefault;
	private Boolean deleted;
	/**
	 * A primitive, unlike isDefault and deleted, so it defaults to false and can never be null.
	 */
	private boolean isSystem;
	private boolean canEditPermissions;
	/**
	 * The wildcard type lets a set of any Permissions subtype be stored; the set is kept as given,
	 * not copied.
	 */
	private Set<? extends Permissions> permissions;
	private long userCount;
	private Long copyPermRoleId;

	public RoleVo() {
		super();
	}

	/**
	 * Sets only id and name, which is enough for equals, hashCode and toString; everything else
	 * stays null, false or 0.
	 */
	public RoleVo(Long id, String name) {
		super();
		this.id = id;
		this.name = name;
	}

	/**
	 * Takes primitive flags, so passing a null Boolean fails on unboxing. The audit part comes
	 * from the no-argument super constructor.
	 */
	public RoleVo(String name, String label, boolean isDefault, boolean deleted, Long companyId, boolean isSystem) {
		super();
		this.name = name;
		this.label = label;
		this.isDefault = isDefault;
		this.deleted = deleted;
		this.companyId = companyId;
		this.isSystem = isSystem;
	}

	/**
	 * Passes the four audit values to AuditableVo. isSystem is not a parameter here and stays
	 * false.
	 */
	public RoleVo(String name, String label, Boolean isDefault, Boolean deleted, Long companyId, String createdBy,
			Date created, String modifiedBy, Date modified) {
		super(createdBy, created, modifiedBy, modified);
		this.name = name;
		this.label = label;
		this.isDefault = isDefault;
		this.deleted = deleted;
		this.companyId = companyId;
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

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getIsDefault() {
		return isDefault;
	}

	public void setIsDefault(Boolean isDefault) {
		this.isDefault = isDefault;
	}

	public Boolean getDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public boolean getIsSystem() {
		return isSystem;
	}

	public void setIsSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}

	public boolean getCanEditPermissions() {
		return canEditPermissions;
	}

	public void setCanEditPermissions(boolean canEditPermissions) {
		this.canEditPermissions = canEditPermissions;
	}

	public Set<? extends Permissions> getPermissions() {
		return permissions;
	}

	public void setPermissions(Set<? extends Permissions> permissions) {
		this.permissions = permissions;
	}

	public long getUserCount() {
		return userCount;
	}

	public void setUserCount(long userCount) {
		this.userCount = userCount;
	}

	public Long getCopyPermRoleId() {
		return copyPermRoleId;
	}

	public void setCopyPermRoleId(Long copyPermRoleId) {
		this.copyPermRoleId = copyPermRoleId;
	}

	/**
	 * A copy of the given role (permissions shared, not copied); null gives null.
	 */
	public static RoleVo populate(Role role) {
		if (role == null) {
			return null;
		}
		// The auditing constructor takes name, label, flags, company and audit data, and the
		// remaining values follow through setters. copyPermRoleId is not copied, so the result has
		// it null.
		RoleVo vo = new RoleVo(role.getName(), role.getLabel(), role.getIsDefault(), role.getDeleted(),
				role.getCompanyId(), role.getCreatedBy(), role.getCreated(), role.getModifiedBy(), role.getModified());
		vo.setId(role.getId());
		vo.setDescription(role.getDescription());
		vo.setIsSystem(role.getIsSystem());
		vo.setCanEditPermissions(role.getCanEditPermissions());
		vo.setPermissions(role.getPermissions());
		vo.setUserCount(role.getUserCount());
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
		// Accepts any Role implementation, not only RoleVo, and compares through getId and
		// getName.
		if (!(obj instanceof Role))
			return false;
		Role other = (Role) obj;
		return Objects.equals(id, other.getId()) && Objects.equals(name, other.getName());
	}

	@Override
	public String toString() {
		return "RoleVo [id=" + id + ", name=" + name + "]";
	}
}
