/*
 * Logs changes to a user's profile attribute in up_user_attr_hist as old and new text values, with
 * the revision, the affected user, the attribute and the creating user all required.
 */
package com.lantetia.apps.server.persistence.entity.directory;

import com.lantetia.apps.server.persistence.entity.history.HistoryRevisionEntity;

import java.util.Date;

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
@Table("up_user_attr_hist")
public interface UserProfileAttributeHistoryEntity extends RawEntity<Long> {
	
	@AutoIncrement @NotNull @PrimaryKey("id") 
	public Long getId();
	
	@NotNull  
	public HistoryRevisionEntity getHistoryRevision();	
	public void setHistoryRevision(HistoryRevisionEntity revision);

	@NotNull 
	public UserEntity getUser();
	public void setUser(UserEntity user);
	
	@NotNull 
	public ProfileAttributeEntity getProfileAttribute();
	public void setProfileAttribute(ProfileAttributeEntity attribute);

	@StringLength(-1)  @Accessor("old_value")
	public String getOldValue();
	@Mutator("old_value") 
	public void setOldValue(String value);

	@StringLength(-1)  @Accessor("new_value")
	public String getNewValue();
	@Mutator("new_value") 
	public void setNewValue(String value);
	
	/**
	 * Points at a UserEntity like getUser does, so both are foreign keys to up_users, each stored
	 * in its own column derived from the method name.
	 */
	@NotNull 
	public UserEntity getCreatedBy();
	public void setCreatedBy(UserEntity user);

	/**
	 * Optional timestamp; unlike the entity links above, it has no NotNull.
	 */
	@Accessor("created") 
	public Date getCreated();
	@Mutator("created") 
	public void setCreated(Date created);

	
}
