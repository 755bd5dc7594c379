/*
 * Maps PERM_MODULES, a permission definition keyed by a String ID. Each row names its module,
 * sub-module and permission and has an optional sort sequence and a hide flag. Permission options
 * and role permission rows both refer to these definitions.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.Default;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("PERM_MODULES")
public interface PermissionModulesMapping extends RawEntity<String> {
    /**
     * String primary key with no setter. It is not generated, so it has to be supplied when the
     * row is created.
     */
    @NotNull
    @PrimaryKey("ID")
    public String getId();

    @NotNull
    public String getModuleName();

    public void setModuleName(String moduleName);

    @NotNull
    public String getSubModuleName();

    public void setSubModuleName(String subModuleName);

    @NotNull
    public String getPermName();

    public void setPermName(String permName);

    public Integer getSequense();

    public void setSequense(Integer sequense);
    
    /**
     * Defaults to false, so a permission is shown unless it is flagged.
     */
    @NotNull
    @Default("false")
    public Boolean getHidePermission();
	public void setHidePermission(Boolean hidePermission); // Hide this permission from User role assignment
}
