/*
 * Maps one row of a calendar query into a Calendar entity. FIELDS lists the column expressions a
 * caller puts in its SELECT, and build reads the current ResultSet row only by position, so the
 * list order and the read order must match exactly. Calendar columns come from the source aliased
 * by ALIAS, and owner columns from a joined source aliased U.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.persistence.entity.calendar.Calendar;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.calendar.CalendarVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarBuilder {

	/**
	 * Thirteen select expressions, filled once when the class loads and shared by every caller:
	 * positions 1 to 8 are the calendar and 9 to 13 the owner.
	 */
	private static final List<String> FIELDS = new ArrayList<String>();

	public static final String ALIAS = "C";

	static {
		FIELDS.add(ALIAS + "." + "id".toUpperCase());
		FIELDS.add(ALIAS + "." + "name".toUpperCase());
		FIELDS.add(ALIAS + "." + "is_public".toUpperCase());
		FIELDS.add(ALIAS + "." + "color_code".toUpperCase());

		FIELDS.add(ALIAS + "." + "created".toUpperCase());
		FIELDS.add(ALIAS + "." + "created_by".toUpperCase());
		FIELDS.add(ALIAS + "." + "modified".toUpperCase());
		FIELDS.add(ALIAS + "." + "modified_by".toUpperCase());

		// Renamed so the owner's id does not clash with the calendar's own ID column in the
		// result.
		FIELDS.add("U." + "id".toUpperCase() + " AS OWNER_ID");
		FIELDS.add("U." + "key".toUpperCase());
		FIELDS.add("U." + "username".toUpperCase());
		FIELDS.add("U." + "display_name".toUpperCase());
		FIELDS.add("U." + "status".toUpperCase() + " AS OWNER_STATUS");
	}

	private CalendarBuilder() {
	}

	public static List<String> getFields() {
		return FIELDS;
	}

	public static Calendar build(ResultSet rs) throws SQLException {
		int index = 0;

		Long id = rs.getLong(++index);
		String name = rs.getString(++index);
		Boolean isPublic = rs.getBoolean(++index);
		String colorCode = rs.getString(++index);

		Date created = rs.getTimestamp(++index);
		String createdBy = rs.getString(++index);
		Date modified = rs.getTimestamp(++index);
		String modifiedBy = rs.getString(++index);

		UserVo owner = null;
		// getLong returns 0 for SQL NULL, so wasNull decides whether an owner was joined; with no
		// owner the four remaining columns are left unread and owner stays null.
		Long userId = rs.getLong(++index);
		if (!rs.wasNull()) {
			String key = rs.getString(++index);
			String userName = rs.getString(++index);
			String displayName = rs.getString(++index);
			Integer userStatus = rs.getInt(++index);

			owner = new UserVo(userId, null, key, key, userName, displayName);
			owner.setStatus(userStatus);
		}

		Calendar calendar = new CalendarVo(id, null, name, isPublic, colorCode);
		calendar.setOwner(owner);
		calendar.setCreated(created);
		calendar.setCreatedBy(createdBy);
		calendar.setModified(modified);
		calendar.setModifiedBy(modifiedBy);
		return calendar;
	}
}
