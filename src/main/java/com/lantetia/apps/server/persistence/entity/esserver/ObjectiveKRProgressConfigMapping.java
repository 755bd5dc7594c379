/*
 * Maps OBJ_KR_PROG_CONFIG, one progress source for a key result. Each row holds a required JQL
 * query, an optional field and an integer aggregation code, plus audit columns. The owning key
 * result lists its rows through getObjectiveKRProgressConfig, which resolves through
 * getObjectiveKeyResult here, so one key result can have several configs.
 */
package com.lantetia.apps.server.persistence.entity.esserver;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Preload
@Table("OBJ_KR_PROG_CONFIG")
public interface ObjectiveKRProgressConfigMapping extends Entity {
	
	@NotNull
	public ObjectiveKeyResultMapping getObjectiveKeyResult();
	public void setObjectiveKeyResult(ObjectiveKeyResultMapping objectiveKeyResultMapping);
    
	@NotNull
    public Integer getAggrFunction();
	public void setAggrFunction(Integer aggrFunction);
	
	public String getField(); // sub-tasks, story point, etc
	public void setField(String field);
	
	/**
	 * The query is required, unlike the field above, which may be null.
	 */
	@NotNull
    public String getJql();
	public void setJql(String Jql);
	
	/**
	 * All four audit columns are NOT NULL, so an insert must set creator, modifier and both
	 * timestamps.
	 */
	@NotNull
	public String getCreator();
    public void setCreator(String creator);
    
    @NotNull
    public String getModifiedBy();
    public void setModifiedBy(String modifiedBy);
    
    @NotNull
    public Timestamp getCreated();
    public void setCreated(Timestamp created);
    
    @NotNull
    public Timestamp getModified();
    public void setModified(Timestamp modified);

}
