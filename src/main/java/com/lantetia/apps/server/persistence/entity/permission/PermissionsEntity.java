/*
 * Maps up_permissions, where each row holds a required grant-or-deny flag for a role, tied to a
 * permission module and an option. The id is generated by the database, and audit fields come from
 * AuditableEntity.
 */
package com.lantetia.apps.server.persistence.entity.permission;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;
import com.lantetia.apps.server.persistence.entity.directory.RoleEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("up_permissions")
public interface PermissionsEntity extends RawEntity<Long>, AuditableEntity {
    @NotNull
    @AutoIncrement
    @PrimaryKey("id")
    Long getId();

    /**
     * Role, module and option are nullable foreign keys, so a row may leave any of them unset;
     * each column name is derived from its getter.
     */
    RoleEntity getRole();

    void setRole(RoleEntity roleId);

    @NotNull
    @Accessor(value = "permission")
    Boolean getPermission();

    @Mutator(value = "permission")
    void setPermission(Boolean permission);

    PermissionModulesEntity getPermModule();

    void setPermModule(PermissionModulesEntity permModuleId);

    PermissionOptionEntity getPermOpts();

    void setPermOpts(PermissionOptionEntity permOptsId);
}
