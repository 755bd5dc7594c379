/*
 * Describes a company-scoped label whose Integer type says what it attaches to. It has a
 * soft-delete flag, level initials and two display-only values: whether it is associated and how
 * many teams use it. Jackson deserializes it as LabelVo, and its history JSON holds only the id
 * and name.
 */
package com.lantetia.apps.persistence.entity.directory;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.vo.directory.LabelVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Tells Jackson to create LabelVo for JSON that targets this interface.
 */
@JsonDeserialize(as = LabelVo.class)
public interface Label extends Auditable {

	public final static String ENTITY_NAME= "up_labels";
	
	public final static String ID = "id";
	public final static String COMPANY_ID  = "company_id";
	public final static String NAME = "name";
	public final static String TYPE = "type";
	public final static String DELETED = "deleted";
	public final static String LEVEL_INITIALS = "level_initials";
	
	/**
	 * Type codes stored through setType. They are boxed Integer constants, so compare them with
	 * equals, not ==, against a getType result.
	 */
	public final static Integer TEAM_LABEL = 1;
	public final static Integer OBJECTIVE_LABEL = 2;
	public final static Integer FEEDBACK_LABEL = 3;
	public final static Integer FORM_LABEL = 4;
	
	
	public Long getId();
	public void setId(Long id);
	
	public Long getCompanyId();
	public void setCompanyId(Long user);
	
	public String getName();
	public void setName(String name);

	public Integer getType();
	
	public String getLevelInitials();
	public void setLevelInitials(String levelInitials);
	
	public void setType(Integer type);
	
	public Boolean getDeleted();
	public void setDeleted(Boolean deleted);
	
	/**
	 * Neither isAssociated nor teamCount has a column constant. Both are held beside the stored
	 * fields for callers.
	 */
	public Boolean getIsAssociated();
	public void setIsAssociated(Boolean isAssociated);
	
	public Long getTeamCount();
	public void setTeamCount(Long teamCount);
	
	/**
	 * Overrides Auditable's history output with only the id and name keys. Type, level initials
	 * and deleted are left out.
	 */
	@Override
	default public JsonObject toJsonForHistory(){

		JsonObject jsonObj = new JsonObject();
		jsonObj.add(Label.ID, new JsonPrimitive(getId()));
		jsonObj.add(Label.NAME, new JsonPrimitive(getName()));
		return jsonObj;
	}

}
