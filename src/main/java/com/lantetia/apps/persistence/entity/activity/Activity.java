/*
 * Defines the read and write contract for an activity record that is also Auditable. It holds
 * company, actor, entity and child entity ids, numeric codes for the entity type and activity
 * type, and a free-text info string. The id can only be read through this interface.
 */
package com.lantetia.apps.persistence.entity.activity;

import com.lantetia.apps.persistence.entity.Auditable;

public interface Activity extends Auditable {
	
	public Long getId();
	
	public Long getCompanyId();
	public void setCompanyId(Long id);
	
	public Long getActorId();
	public void setActorId(Long l);
	
	public Long getEntityId();
	public void setEntityId(Long l);
	
	public Long getEntityType();
	public void setEntityType(Long l);
	
	public Long getChildEntityId();
	public void setChildEntityId(Long l);
	
	public Long getActivityType();
	public void setActivityType(Long type);
	
	public String getInfo();
	public void setInfo(String info);
	
}
