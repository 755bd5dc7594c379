/*
 * Maps ROLES, a named role with a label, deleted and default flags, and an edit-permission flag.
 * Its grants are PermissionsMapping rows read through getPermissions, which resolves through their
 * getRole.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("ROLES")
public interface RoleMapping extends Entity {

    @StringLength(255)
    @NotNull
    public String getName();

    public void setName(String name);

    @StringLength(255)
    public String getLabel();

    public void setLabel(String label);
    
    /**
     * The deleted and default flags are nullable Booleans with no default, so readers must handle
     * null.
     */
    public Boolean getDeleted();

    public void setDeleted(Boolean deleted);
    
    public Boolean getIsDefault();

    public void setIsDefault(Boolean isDefault);
    
    @OneToMany(reverse = "getRole")
    public PermissionsMapping[] getPermissions();
    
    /**
     * Defaults to true, so new roles get true unless it is set otherwise.
     */
    @NotNull
    @Default("true")
    public Boolean getIsEditPermission();

    public void setIsEditPermission(Boolean isEditPermission);
}
