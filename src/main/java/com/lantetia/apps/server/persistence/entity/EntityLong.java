package com.lantetia.apps.server.persistence.entity;

import net.java.ao.RawEntity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

/*
 * Table any should extends these interface in order to make id autoincrement
 */
public interface EntityLong extends RawEntity<Long> {
	/**
	 * Subtypes get an auto-increment, non-null primary key on column "ID", so they must not
	 * declare their own id getter.
	 */
	@AutoIncrement
	@NotNull
	@PrimaryKey("ID")
	public long getID();
}
