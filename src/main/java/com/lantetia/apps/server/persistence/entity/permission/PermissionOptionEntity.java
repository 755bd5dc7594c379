/*
 * Maps up_perm_opts: a named option with a caller-supplied string id and a sequence, which may be
 * attached to a PermissionModulesEntity.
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
@Table("up_perm_opts")
public interface PermissionOptionEntity extends RawEntity<String> {
    @NotNull
    @PrimaryKey(value = "id")
    String getId();

    PermissionModulesEntity getPermModule();

    void setPermModule(PermissionModulesEntity permModule);

    @NotNull
    @Accessor(value = "option_name")
    String getOptionName();

    @Mutator(value = "option_name")
    void setOptionName(String optionName);

    @Accessor(value = "sequence")
    int getSequence();

    @Mutator(value = "sequence")
    void setSequence(int sequence);


}
