/*
 * Maps the eight label columns in FIELDS, aliased l, into a LabelVo read by position. Unlike the
 * other builders, FIELDS here is a public non-final field with no getter, so callers read it
 * directly.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.vo.directory.LabelVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LabelBuilder {

	public static List<String> FIELDS = new ArrayList<String>();

	static {
		FIELDS.add("l." + "id".toUpperCase());
		FIELDS.add("l." + "name".toUpperCase());
		FIELDS.add("l." + "type".toUpperCase());
		FIELDS.add("l." + "deleted".toUpperCase());
		FIELDS.add("l." + "created_by".toUpperCase());
		FIELDS.add("l." + "created".toUpperCase());
		FIELDS.add("l." + "modified_by".toUpperCase());
		FIELDS.add("l." + "modified".toUpperCase());

	}

	public static Label build(ResultSet rs) throws SQLException {
		// Starts at 1 and post-increments, which visits columns 1 to 8 just as the pre-increment
		// from 0 does in the other builders.
		int index = 1;
		long id = rs.getLong(index++);
		String name = rs.getString(index++);
		// A NULL type reads as 0 and a NULL deleted reads as false.
		Integer type = rs.getInt(index++);
		Boolean deleted = rs.getBoolean(index++);
		String createdBy = rs.getString(index++);
		Date created = rs.getTimestamp(index++);
		String modifiedBy = rs.getString(index++);
		Date modified = rs.getTimestamp(index++);
		return new LabelVo(id, null, name, type, deleted, createdBy, created, modifiedBy, modified);
	}
}
