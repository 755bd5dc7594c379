/*
 * Maps one row of a view query, selected with the columns in FIELDS, into a ViewVo with an
 * optional owner. build reads the 14 view columns by position, then reads the three owner columns
 * only when the owner id is positive.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.persistence.entity.view.View;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.view.ViewVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ViewBuilder {
	
	/**
	 * Positions 1 to 14 are the view and 15 to 17 the owner; the owner's ID is renamed so it does
	 * not share the name ID with v.ID.
	 */
	public static final List<String> FIELDS = new ArrayList<>();

	static{

		FIELDS.add("v." + "id".toUpperCase());
		FIELDS.add("v." + "owner_id".toUpperCase());
		FIELDS.add("v." + "name".toUpperCase());
		FIELDS.add("v." + "type".toUpperCase());
		FIELDS.add("v." + "filters".toUpperCase());
		FIELDS.add("v." + "columns".toUpperCase());
		FIELDS.add("v." + "system".toUpperCase());
		FIELDS.add("v." + "shared_with".toUpperCase());
		FIELDS.add("v." + "deleted".toUpperCase());
		FIELDS.add("v." + "default_sequence".toUpperCase());
		FIELDS.add("v." + "created_by".toUpperCase());
		FIELDS.add("v." + "created".toUpperCase());
		FIELDS.add("v." + "modified_by".toUpperCase());
		FIELDS.add("v." + "modified".toUpperCase());
		
		// owner
		FIELDS.add("u." + "id".toUpperCase() + " AS VIEW_OWNER_ID");
		FIELDS.add("u." + "display_name".toUpperCase());
		FIELDS.add("u." + "status".toUpperCase());
	}

	private ViewBuilder() {
	}

	/**
	 * getBoolean and getInt give false and 0 for NULL columns, so system, deleted, type,
	 * shared-with and default sequence are never null here.
	 */
	public static View build(ResultSet rs) throws SQLException{
		int index = 1;
		long id = rs.getLong(index++);
		Long owner = rs.getLong(index++);
		String name = rs.getString(index++);
		Integer type = rs.getInt(index++);
		String filters = rs.getString(index++);
		String columns = rs.getString(index++);
		Boolean system = rs.getBoolean(index++);
		Integer sharedWith = rs.getInt(index++);
		Boolean isDeleted = rs.getBoolean(index++);
		Integer defaultSequence = rs.getInt(index++);
		String createdBy = rs.getString(index++);
		Date created = rs.getTimestamp(index++);
		String modifiedBy = rs.getString(index++);
		Date modified = rs.getTimestamp(index++);
		UserVo ownerVo = null;
		// A NULL owner_id reads as 0 and leaves the owner null, in which case the owner columns
		// are not read at all.
		if(owner != null && owner > 0){
			ownerVo = new UserVo();
			Long userId = rs.getLong(index++);
			String displayName = rs.getString(index++);
			Integer status = rs.getInt(index);
			ownerVo.setId(userId);
			ownerVo.setDisplayName(displayName);
			ownerVo.setStatus(status);
		}
		
		View view = new ViewVo(id, ownerVo, name, type, filters, columns, system, sharedWith, isDeleted, createdBy, created, modifiedBy, modified);
		// The default sequence is not a constructor argument, so it is set after the ViewVo is
		// built.
		view.setDefaultSequence(defaultSequence);
		return view;
	}
}
