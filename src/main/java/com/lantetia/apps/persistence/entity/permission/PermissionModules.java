/*
 * Describes a permission module with module, sub-module and permission names, a sequence, an edit
 * flag and a list of PermissionOption children, and uses constants to name the up_perm_modules
 * table and its columns.
 */
package com.lantetia.apps.persistence.entity.permission;

import java.io.Serializable;
import java.util.List;

public interface PermissionModules extends Serializable {

    String ENTITY_NAME = "up_perm_modules";

    String ID = "id";

    String MODULE_NAME = "module_name";

    String FEATURE_NAME = "feature_name";

    String ACTION_NAME = "action_name";

    String SUB_MODULE_NAME = "sub_module_name";

    String PERM_NAME = "perm_name";

    String SEQUENCE = "sequence";

    String CAN_EDIT = "can_edit";

    /**
     * The id is a String here, as in PermissionOption, while most other entities in this package
     * use Long ids.
     */
    String getId();

    void setId(String id);

    String getModuleName();

    void setModuleName(String moduleName);

    String getSubModuleName();

    void setSubModuleName(String subModuleName);

    String getPermName();

    void setPermName(String permName);

    int getSequence();

    void setSequence(int sequence);

    boolean getCanEdit();

    void setCanEdit(boolean canEdit);

    List<PermissionOption> getOptions();

    void setOptions(List<PermissionOption> options);

    /**
     * Adds a single option, whereas setOptions replaces the whole list; how the list is held is
     * left to the implementation.
     */
    void addOption(PermissionOption option);

}
