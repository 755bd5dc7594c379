/*
 * Active Objects maps this interface to up_user_settings, where each row ties one user to a text
 * value and a numeric type. The framework implements the accessors, and @Preload fetches every
 * column with the row.
 */
package com.lantetia.apps.server.persistence.entity.settings;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;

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
@Table("up_user_settings")
public interface UserSettingsEntity extends RawEntity<Long>, AuditableEntity {

	// PROPERTIES

	@AutoIncrement
	@NotNull
	@PrimaryKey("id")
	public Long getId();

	/**
	 * The user is stored as a foreign key to the user entity and is required, so a row can't be
	 * saved without a user.
	 */
	@NotNull
	public UserEntity getUser();
	public void setUser(UserEntity user);

	@StringLength(StringLength.UNLIMITED)
	@Accessor("value")
	public String getValue();
	@Mutator("value")
	public void setValue(String value);

	/**
	 * The type is a required numeric code. The schema sets no range for it and doesn't make the
	 * user and type unique together.
	 */
	@NotNull
	@Accessor("type")
	public Long getType();
	@Mutator("type")
	public void setType(Long type);
}
