/*
 * Reads a four-column row (id, user_id, calendar_id, enabled) into a CalendarUsers link, in the
 * order FIELDS lists them. The user and the calendar are stubs that carry only their ids.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.persistence.entity.calendar.CalendarUsers;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.calendar.CalendarUsersVo;
import com.lantetia.apps.vo.calendar.CalendarVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CalendarUsersBuilder {

	private static final List<String> FIELDS = new ArrayList<String>();

	public static final String ALIAS = "CU";

	static {
		FIELDS.add(ALIAS + "." + "id".toUpperCase());
		FIELDS.add(ALIAS + "." + "user_id".toUpperCase());
		FIELDS.add(ALIAS + "." + "calendar_id".toUpperCase());
		FIELDS.add(ALIAS + "." + "enabled".toUpperCase());
	}

	private CalendarUsersBuilder() {
	}

	public static List<String> getFields() {
		return FIELDS;
	}

	public static CalendarUsers build(ResultSet rs) throws SQLException {
		int index = 0;

		Long id = rs.getLong(++index);
		UserVo user = null;
		// Each foreign key is tested with wasNull, so a NULL key gives a null reference rather
		// than a stub with id 0.
		Long userId = rs.getLong(++index);
		if (!rs.wasNull()) {
			user = new UserVo(userId);
		}

		CalendarVo cal = null;
		Long calendarId = rs.getLong(++index);
		if (!rs.wasNull()) {
			cal = new CalendarVo();
			cal.setId(calendarId);
		}

		// getBoolean yields false for SQL NULL, so a NULL enabled reads as disabled.
		Boolean enabled = rs.getBoolean(++index);

		return new CalendarUsersVo(id, enabled, user, cal);
	}
}
