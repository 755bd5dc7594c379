/*
 * Stores history rows for users in up_users_history, each tied to a required HistoryRevisionEntity
 * and user, with a required text value, an optional action, and optional manager and designation
 * references kept alongside.
 */
package com.lantetia.apps.server.persistence.entity.directory;

import com.lantetia.apps.server.persistence.entity.history.HistoryRevisionEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("up_users_history")
public interface UserHistoryEntity extends RawEntity<Long> {
	@AutoIncrement @NotNull @PrimaryKey("id") 
	public Long getId();
	
	/**
	 * Unlike TeamHistoryEntity, the revision column here carries no rename, so Active Objects
	 * derives its name from the method.
	 */
	@NotNull  
	public HistoryRevisionEntity getHistoryRevision();	
	public void setHistoryRevision(HistoryRevisionEntity revision);

	@NotNull 
	public UserEntity getUser();
	public void setUser(UserEntity user);

	public UserEntity getManager();
	public void setManager(UserEntity manager);

	public DesignationEntity getDesignation();
	public void setDesignation(DesignationEntity designation);

	@Accessor("value") @StringLength(-1) @NotNull 
	public String getValue();
	@Mutator("value") 
	public void setValue(String value);

	@Accessor("action") 
	public String getAction();
	@Mutator("action") 
	public void setAction(String action);

}
