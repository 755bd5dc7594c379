/*
 * Defines the role entity: table and column name constants, accessors for company, name, label,
 * flags, permissions and a derived user count, and the snapshot written to history. The snapshot
 * is built only from the getters, so it reflects whatever values the implementation holds.
 */
package com.lantetia.apps.persistence.entity.directory;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.permission.Permissions;
import com.lantetia.apps.vo.RoleVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Set;

/**
 * Role (table up_roles) with its permissions. Jackson deserializes this interface as RoleVo. The
 * default roles are NO_ACCESS, USER, HR_ADMIN and SUPER_ADMIN.
 */
@JsonDeserialize(as = RoleVo.class)
public interface Role extends Auditable {

	public final static String ENTITY_NAME = "up_roles";

	/**
	 * ID, NAME and LABEL also serve as the JSON keys of the history snapshot below.
	 */
	public final static String ID = "id";
	public final static String NAME = "name";
	public final static String LABEL = "label";
	public final static String DELETED = "deleted";
	public final static String IS_DEFAULT = "is_default";

	public Long getId();
	public void setId(Long id);

	public Long getCompanyId();
	public void setCompanyId(Long companyId);

	public String getName();
	public void setName(String name);

	public String getLabel();
	public void setLabel(String label);

	public String getDescription();
	public void setDescription(String description);

	/**
	 * The default and deleted flags are boxed and may be null, unlike the primitive system and
	 * permission-edit flags, which read false when unset.
	 */
	public Boolean getIsDefault();
	public void setIsDefault(Boolean isDefault);

	public Boolean getDeleted();
	public void setDeleted(Boolean deleted);

	public boolean getIsSystem();
	public void setIsSystem(boolean isSystem);

	public boolean getCanEditPermissions();
	public void setCanEditPermissions(boolean canEditPermissions);

	public Set<? extends Permissions> getPermissions();
	public void setPermissions(Set<? extends Permissions> permissions);

	/** Number of users with this role; derived, no column. */
	public long getUserCount();
	public void setUserCount(long userCount);

	/**
	 * History keeps id, name and label.
	 */
	@Override
	default JsonObject toJsonForHistory() {
		JsonObject jsonObj = new JsonObject();
		// Each field is added only when non-null, so the snapshot never holds JSON nulls; a role
		// with id 5, name USER and no label gives {"id":5,"name":"USER"}, and a role with all
		// three null gives an empty object.
		if (getId() != null) {
			jsonObj.add(ID, new JsonPrimitive(getId()));
		}
		if (getName() != null) {
			jsonObj.add(NAME, new JsonPrimitive(getName()));
		}
		if (getLabel() != null) {
			jsonObj.add(LABEL, new JsonPrimitive(getLabel()));
		}
		return jsonObj;
	}
}
