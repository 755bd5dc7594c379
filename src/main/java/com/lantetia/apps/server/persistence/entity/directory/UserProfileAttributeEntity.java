/*
 * Holds one user's value for one profile attribute in up_user_attr. Separate typed columns hold
 * string, integer, date-time, double and long values, so the value can be kept in whichever type
 * the attribute uses. Nothing here ties an attribute to a column: readers must know which of the
 * five was set, and unset ones read as null.
 */
package com.lantetia.apps.server.persistence.entity.directory;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;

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
@Table("up_user_attr")
public interface UserProfileAttributeEntity extends RawEntity<Long>, AuditableEntity {
	@AutoIncrement @NotNull @PrimaryKey("id") 
	public Long getId();
	
	/**
	 * Neither link is marked NotNull, so a row may exist without a user or an attribute.
	 */
	public UserEntity getUser();
	public void setUser(UserEntity user);
	
	public ProfileAttributeEntity getProfileAttribute();
	/**
	 * The setter name differs from the getter, so it names the profile attribute column
	 * explicitly.
	 */
	@Mutator("profile_attribute") 
	public void setProfileAttributeEntity(ProfileAttributeEntity attr);
	
	@Accessor("string_value") @StringLength(-1) 
	public String getStringValue();
	@Mutator("string_value") 
	public void setStringValue(String value);
	
	@Accessor("integer_value") 
	public Integer getIntegerValue();
	@Mutator("integer_value") 
	public void setIntegerValue(Integer value);
	
	@Accessor("datetime_value") 
	public Date getDatetimeValue();
	@Mutator("datetime_value") 
	public void setDatetimeValue(Date value);

	@Accessor("double_value") 
	public Double getDoubleValue();
	@Mutator("double_value") 
	public void setDoubleValue(Double value);

	@Accessor("long_value") 
	public Long getLongValue();
	@Mutator("long_value") 
	public void setLongValue(Long value);
}
