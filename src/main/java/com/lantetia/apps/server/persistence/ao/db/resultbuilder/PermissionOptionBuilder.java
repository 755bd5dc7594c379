/*
 * Builds a PermissionOption from a four-column row aliased po, reading in the order FIELDS lists
 * them. The owning module is attached as a PermissionModulesVo that holds only perm_module_id and
 * no other module data.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.persistence.entity.permission.PermissionOption;
import com.lantetia.apps.vo.permission.PermissionModulesVo;
import com.lantetia.apps.vo.permission.PermissionOptionVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PermissionOptionBuilder {

	private static final List<String> FIELDS = new ArrayList<String>();

	public static final String ALIAS = "po";

	static {
		FIELDS.add(ALIAS + "." + "id".toUpperCase());
		FIELDS.add(ALIAS + "." + "perm_module_id".toUpperCase());
		FIELDS.add(ALIAS + "." + "option_name".toUpperCase());
		FIELDS.add(ALIAS + "." + "sequence".toUpperCase());
	}

	private PermissionOptionBuilder() {
	}

	public static List<String> getFields() {
		return FIELDS;
	}

	public static PermissionOption build(ResultSet rs) throws SQLException {
		int index = 0;

		String id = rs.getString(++index);
		String moduleId = rs.getString(++index);
		
		// A module stub is created even when perm_module_id is NULL; its id is then null, because
		// getString returns null for SQL NULL.
		PermissionModules module = new PermissionModulesVo();
		module.setId(moduleId);
		
		String optionName = rs.getString(++index);

		Integer sequence = rs.getInt(++index);
		if (rs.wasNull()) {
			sequence = 0;
		}

		return new PermissionOptionVo(id, module, optionName, sequence);
	}
}
