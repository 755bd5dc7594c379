/*
 * Holds one permission module as a plain mutable value object that implements the
 * PermissionModules contract. It carries ids, names, a display order, an edit flag and a lazily
 * built list of permission options. Equality and hashing cover the six scalar fields but not the
 * options list, so two modules with different options still compare equal and hash alike. The
 * options list starts null and is created on the first addOption call, while setOptions replaces
 * it with whatever list the caller passes.
 */
package com.lantetia.apps.vo.permission;

import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.persistence.entity.permission.PermissionOption;

import java.util.ArrayList;
import java.util.List;

public class PermissionModulesVo implements PermissionModules {
    private static final long serialVersionUID = 5680658406018680134L;
    private String id;
    private String moduleName;
    private String permName;
    private String subModuleName;
    private int sequence;
    private boolean canEdit;
    /**
     * Left null by both constructors; getOptions returns null until addOption or setOptions
     * assigns a list.
     */
    private List<PermissionOption> options;

    public PermissionModulesVo() {
    };

    /**
     * Takes canEdit before sequence, the reverse of the field order, so positional arguments must
     * follow this signature.
     */
    public PermissionModulesVo(String id, String moduleName, String permName, String subModuleName,
	    boolean canEdit, int sequence) {
	this.id = id;
	this.moduleName = moduleName;
	this.permName = permName;
	this.subModuleName = subModuleName;
	this.canEdit = canEdit;
	this.sequence = sequence;
    }

    public String getId() {
	return id;
    }

    public void setId(String id) {
	this.id = id;
    }

    public String getModuleName() {
	return moduleName;
    }

    public void setModuleName(String moduleName) {
	this.moduleName = moduleName;
    }

    /**
     * Creates a value object that carries only the id of the given module.
     */
    public static PermissionModulesVo populate(PermissionModules permissionModules) {
	// Every other field keeps its default, so the result has null names, sequence 0, canEdit false
	// and null options.
	PermissionModulesVo permissionModulesVo = new PermissionModulesVo();
	permissionModulesVo.setId(permissionModules.getId());
	return permissionModulesVo;
    }


    public String getSubModuleName() {
        return subModuleName;
    }

    public void setSubModuleName(String subModuleName) {
        this.subModuleName = subModuleName;
    }

    public String getPermName() {
        return permName;
    }

    public void setPermName(String permName) {
        this.permName = permName;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public boolean getCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public List<PermissionOption> getOptions() {
        return options;
    }

    public void setOptions(List<PermissionOption> options) {
        this.options = options;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The boolean contributes 1231 or 1237; with canEdit true the running result becomes 31 *
        // 1 + 1231 = 1262 before the id is mixed in.
        result = prime * result + (canEdit ? 1231 : 1237);
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((moduleName == null) ? 0 : moduleName.hashCode());
        result = prime * result + ((permName == null) ? 0 : permName.hashCode());
        result = prime * result + sequence;
        result = prime * result + ((subModuleName == null) ? 0 : subModuleName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
	if (this == obj)
	    return true;
	if (obj == null)
	    return false;
	if (getClass() != obj.getClass())
	    return false;
	PermissionModulesVo other = (PermissionModulesVo) obj;
	// Compares the same six fields that hashCode uses, in a different order, so equal objects
	// always produce the same hash.
	if (canEdit != other.canEdit)
	    return false;
	if (id == null) {
	    if (other.id != null)
		return false;
	} else if (!id.equals(other.id))
	    return false;
	if (moduleName == null) {
	    if (other.moduleName != null)
		return false;
	} else if (!moduleName.equals(other.moduleName))
	    return false;
	if (permName == null) {
	    if (other.permName != null)
		return false;
	} else if (!permName.equals(other.permName))
	    return false;
	if (sequence != other.sequence)
	    return false;
	if (subModuleName == null) {
	    if (other.subModuleName != null)
		return false;
	} else if (!subModuleName.equals(other.subModuleName))
	    return false;
	return true;
    }

    @Override
    public String toString() {
        // Omits the options list, so the string shows no options even after addOption.
        return "PermissionModulesVo [id=" + id + ", moduleName=" + moduleName + ", permName=" + permName
                + ", subModuleName=" + subModuleName + ", sequence=" + sequence + ", canEdit=" + canEdit + "]";
    }

    public void addOption(PermissionOption option) {
        // Creates the list on first use; duplicate and null options are appended without any
        // check.
        if (options == null) {
            options = new ArrayList<PermissionOption>();
        }
        options.add(option);
    }
}
