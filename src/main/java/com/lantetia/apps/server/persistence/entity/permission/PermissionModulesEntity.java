/*
 * Maps up_perm_modules, keyed by a caller-supplied string id rather than a generated number. Each
 * row names a module, an optional feature and action, an ordering sequence and an edit flag.
 * PermissionOptionEntity and PermissionsEntity point to these rows.
 */
package com.lantetia.apps.server.persistence.entity.permission;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

@Preload
@Table("up_perm_modules")
public interface PermissionModulesEntity extends RawEntity<String> {
    @NotNull
    @PrimaryKey(value = "id")
    String getId();

    @NotNull
    @Accessor(value = "module_name")
    String getModuleName();

    @Mutator(value = "module_name")
    void setModuleName(String moduleName);

    /**
     * The feature_name column goes through getPermName and setPermName, and action_name through
     * the sub-module methods below, so the Java names differ from the columns.
     */
    @Accessor(value = "feature_name")
    String getPermName();

    @Mutator(value = "feature_name")
    void setPermName(String permName);

    @Accessor(value = "action_name")
    public String getSubModuleName();

    @Mutator(value = "action_name")
    public void setSubModuleName(String subModuleName);

    /**
     * Sequence and the edit flag use primitive int and boolean, so the setters cannot be passed
     * null.
     */
    @Accessor(value = "sequence")
    int getSequence();

    @Mutator(value = "sequence")
    void setSequence(int sequence);

    @Accessor(value = "can_edit")
    boolean getCanEdit();

    @Mutator(value = "can_edit")
    void setCanEdit(boolean canEdit);


}
