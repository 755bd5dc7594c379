/*
 * Holds one permission option as a plain object implementing PermissionOption. It can be built
 * empty, with all four fields, or from another option by copying its id alone. Equality and hash
 * code both use only the id, so two objects with the same id but different names, modules or
 * sequences count as equal in sets and maps. A null id equals only another null id.
 */
package com.lantetia.apps.vo.permission;

import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.persistence.entity.permission.PermissionOption;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Objects;

/**
 * Value object for an option of a permission module (such as "for direct reports"); equality uses
 * the id only.
 */
public class PermissionOptionVo implements PermissionOption {
    private static final long serialVersionUID = -3542917452283761902L;
    private String id;
    private PermissionModules permModule;
    private String optionName;
    private int sequence;

    public PermissionOptionVo() {
    }

    public PermissionOptionVo(String id, PermissionModules permModule, String optionName, int sequence) {
	this.id = id;
	this.permModule = permModule;
	this.optionName = optionName;
	this.sequence = sequence;
    }

    /**
     * Creates a value object that carries only the id of the given option.
     */
    public static PermissionOptionVo populate(PermissionOption option) {
	// Only the id is copied, so module and name stay null and sequence stays 0. That is enough for
	// equality, which compares ids alone.
	PermissionOptionVo vo = new PermissionOptionVo();
	vo.setId(option.getId());
	return vo;
    }

    public String getId() {
	return id;
    }

    public void setId(String id) {
	this.id = id;
    }

    /**
     * The module is left out of JSON output, so serialized options carry only id, name and
     * sequence.
     */
    @JsonIgnore
    public PermissionModules getPermModule() {
	return permModule;
    }

    public void setPermModule(PermissionModules permModule) {
	this.permModule = permModule;
    }

    public String getOptionName() {
	return optionName;
    }

    public void setOptionName(String optionName) {
	this.optionName = optionName;
    }

    public int getSequence() {
	return sequence;
    }

    public void setSequence(int sequence) {
	this.sequence = sequence;
    }

    @Override
    public boolean equals(Object obj) {
	if (this == obj) {
	    return true;
	}
	if (obj == null || getClass() != obj.getClass()) {
	    return false;
	}
	return Objects.equals(id, ((PermissionOptionVo) obj).id);
    }

    @Override
    public int hashCode() {
	return Objects.hashCode(id);
    }
}
