/*
 * Describes a company-scoped designation with a name, a soft-delete flag, an external id and a
 * user count. Jackson deserializes it as DesignationVo. Its history JSON is reduced to the id and
 * the name.
 */
package com.lantetia.apps.persistence.entity.directory;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.vo.DesignationVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * Tells Jackson to create DesignationVo for JSON that targets this interface.
 */
@JsonDeserialize(as = DesignationVo.class)
public interface Designation extends Auditable {

	public final static String ENTITY_NAME= "up_designations";  
	
	public final static String COMPANY_ID  = "company_id";
	public final static String ID = "id";
	public final static String NAME = "name";
	public final static String DELETED = "deleted";
	public final static String EXTERNAL_ID = "external_id";
	
	public Long getId();
	public void setId(Long id);
	
	public Long getCompanyId();
	public void setCompanyId(Long companyId);
	
	public String getName();
	public void setName(String name);

	public Boolean getDeleted();
	public void setDeleted(Boolean deleted);
	
	public String getExternalId();
	public void setExternalId(String externalId);

	/**
	 * A primitive long that no column constant maps to. It is filled in for display and defaults
	 * to 0 rather than null.
	 */
	public long getUserCount();
	public void setUserCount(long userCount);	
	
	/**
	 * Overrides Auditable's history output with only the id and name keys. Changes to deleted,
	 * externalId or userCount therefore do not appear in the history JSON.
	 */
	@Override
	default public JsonObject toJsonForHistory(){

		JsonObject jsonObj = new JsonObject();
		jsonObj.add(Designation.ID, new JsonPrimitive(getId()));
		jsonObj.add(Designation.NAME, new JsonPrimitive(getName()));
		return jsonObj;
	}

}
