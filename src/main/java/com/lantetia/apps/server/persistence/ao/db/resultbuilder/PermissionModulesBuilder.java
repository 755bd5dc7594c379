/*
 * Reads one permission module row into a PermissionModulesVo; FIELDS and build share the same
 * six-column order under the pm alias. The nullable flag and sequence columns are normalised, so
 * the entity never receives null for them.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.vo.permission.PermissionModulesVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PermissionModulesBuilder {

	private static final List<String> FIELDS = new ArrayList<String>();

	public static final String ALIAS = "pm";

	static {
		FIELDS.add(ALIAS + "." + "id".toUpperCase());
		FIELDS.add(ALIAS + "." + "module_name".toUpperCase());
		FIELDS.add(ALIAS + "." + "action_name".toUpperCase());
		FIELDS.add(ALIAS + "." + "feature_name".toUpperCase());
		FIELDS.add(ALIAS + "." + "can_edit".toUpperCase());
		FIELDS.add(ALIAS + "." + "sequence".toUpperCase());
	}

	private PermissionModulesBuilder() {
	}

	public static List<String> getFields() {
		return FIELDS;
	}

	public static PermissionModules build(ResultSet rs) throws SQLException {
		int index = 0;

		String id = rs.getString(++index);
		String moduleName = rs.getString(++index);
		// Column 3 (action_name) becomes subModuleName and column 4 (feature_name) becomes
		// permName; the constructor takes permName before subModuleName.
		String subModuleName = rs.getString(++index);
		String permName = rs.getString(++index);

		Boolean canEdit = rs.getBoolean(++index);
		if (rs.wasNull()) {
			canEdit = false;
		}

		// getInt reports NULL as 0 and wasNull confirms it, so a NULL sequence is stored as 0.
		Integer sequence = rs.getInt(++index);
		if (rs.wasNull()) {
			sequence = 0;
		}

		return new PermissionModulesVo(id, moduleName, permName, subModuleName, canEdit, sequence);
	}
}
