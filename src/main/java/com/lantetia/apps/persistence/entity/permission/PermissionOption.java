/*
 * Describes one named option under a PermissionModules entry, with a string id and a sequence, and
 * uses constants to name the up_perm_opts table and its columns.
 */
package com.lantetia.apps.persistence.entity.permission;

import java.io.Serializable;

public interface PermissionOption extends Serializable {

    String ENTITY_NAME = "up_perm_opts";

    String ID = "id";

    String PERM_MODULE_ID = "perm_module_id";

    String OPTION_NAME = "option_name";

    String SEQUENCE = "sequence";

    String getId();

    void setId(String id);

    /**
     * Refers to the module this option belongs to; the PERM_MODULE_ID constant names its column.
     */
    PermissionModules getPermModule();

    void setPermModule(PermissionModules permModule);

    String getOptionName();

    void setOptionName(String optionName);

    int getSequence();

    void setSequence(int sequence);
}
