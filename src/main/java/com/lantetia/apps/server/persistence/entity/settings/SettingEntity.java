/*
 * Active Objects maps this interface to the up_settings table, where each row holds one string
 * value under a string key. The framework implements the accessors, and @Preload loads all columns
 * together.
 */
package com.lantetia.apps.server.persistence.entity.settings;

import com.lantetia.apps.server.persistence.entity.AuditableEntity;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("up_settings")
public interface SettingEntity extends RawEntity<Long>, AuditableEntity {

	// PROPERTIES

	@AutoIncrement
	@NotNull
	@PrimaryKey("id")
	public Long getId();

	/**
	 * The key is indexed for lookups but not unique, so the schema allows several rows with the
	 * same key. It is required and holds at most 255 characters.
	 */
	@NotNull
	@Indexed
	@StringLength(255)
	@Accessor("key")
	public String getKey();
	@Mutator("key")
	public void setKey(String key);

	/**
	 * The value has unlimited length and may be null.
	 */
	@StringLength(StringLength.UNLIMITED)
	@Accessor("value")
	public String getValue();
	@Mutator("value")
	public void setValue(String value);
}
