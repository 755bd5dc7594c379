package com.lantetia.apps.vo.permission;

import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.persistence.entity.permission.PermissionOption;
import com.lantetia.apps.persistence.entity.permission.Permissions;
import com.lantetia.apps.vo.AuditableVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Objects;

/**
 * Value object for one permission row: whether the role has the module's permission, for one
 * option of the module (or none). JSON input may name module and option by permModuleId and
 * permOptsId. JSON output goes through PermissionSerializer.
 */
@JsonSerialize(using = PermissionSerializer.class)
public class PermissionsVo extends AuditableVo implements Permissions {
    private static final long serialVersionUID = 7012958237718426610L;
    private Long id;
    private Long companyId;
    private Role role;
    private Boolean permission;
    private PermissionModules permModule;
    private PermissionOption permOpts;

    public PermissionsVo() {
    }

    /**
     * For a new row: the id stays null.
     */
    public PermissionsVo(Role role, Boolean permission, PermissionModules permModule, PermissionOption permOpts) {
	this(null, role, permission, permModule, permOpts);
    }

    public PermissionsVo(Long id, Role role, Boolean permission, PermissionModules permModule,
	    PermissionOption permOpts) {
	this.id = id;
	this.role = role;
	this.permission = permission;
	this.permModule = permModule;
	this.permOpts = permOpts;
    }

    /**
     * A copy of the permission's id, role, flag, module and option (audit fields left out).
     */
    public static PermissionsVo populate(Permissions p) {
	// Also copies the company id; p must not be null, as its getters are called straight away.
	PermissionsVo vo = new PermissionsVo(p.getId(), p.getRole(), p.getPermission(), p.getPermModule(),
		p.getPermOpts());
	vo.setCompanyId(p.getCompanyId());
	return vo;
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

    public Role getRole() {
	return role;
    }

    public void setRole(Role role) {
	this.role = role;
    }

    public Boolean getPermission() {
	return permission;
    }

    public void setPermission(Boolean permission) {
	this.permission = permission;
    }

    public PermissionModules getPermModule() {
	return permModule;
    }

    /**
     * When reading JSON, Jackson builds a PermissionModulesVo for this property.
     */
    @JsonDeserialize(as = PermissionModulesVo.class)
    public void setPermModule(PermissionModules permModule) {
	this.permModule = permModule;
    }

    public PermissionOption getPermOpts() {
	return permOpts;
    }

    /**
     * When reading JSON, Jackson builds a PermissionOptionVo for this property.
     */
    @JsonDeserialize(as = PermissionOptionVo.class)
    public void setPermOpts(PermissionOption permOpts) {
	this.permOpts = permOpts;
    }

    /** Sets the module to one known by its id only; null clears it. */
    public void setPermModuleId(String permModuleId) {
	if (permModuleId == null) {
	    this.permModule = null;
	} else {
	    PermissionModulesVo module = new PermissionModulesVo();
	    module.setId(permModuleId);
	    this.permModule = module;
	}
    }

    /** Sets the option to one known by its id only; null clears it. */
    public void setPermOptsId(String permOptsId) {
	// The option carries only the id (no module, no name, sequence 0); it still equals a full
	// option with that id, as PermissionOptionVo compares ids only.
	this.permOpts = permOptsId == null ? null : new PermissionOptionVo(permOptsId, null, null, 0);
    }

    /** The audit fields of AuditableVo plus the row's own fields (the role is left out: it holds these). */
    @Override
    public int hashCode() {
	return Objects.hash(super.hashCode(), id, permission, permModule, permOpts);
    }

    @Override
    public boolean equals(Object obj) {
	// The cast below relies on AuditableVo.equals having returned false for null and for objects
	// of another class.
	if (!super.equals(obj))
	    return false;
	PermissionsVo other = (PermissionsVo) obj;
	// companyId and role are not compared, so rows differing only in those are equal.
	return Objects.equals(id, other.id) && Objects.equals(permission, other.permission)
		&& Objects.equals(permModule, other.permModule) && Objects.equals(permOpts, other.permOpts);
    }
}
