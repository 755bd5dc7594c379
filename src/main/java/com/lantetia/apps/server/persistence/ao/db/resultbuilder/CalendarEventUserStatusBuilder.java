/*
 * Builds a CalendarEventUserStatus from one row, reading the seven FIELDS columns by position in
 * the order they are listed. The calendar is reduced to an id-only CalendarVo and the event source
 * to the ES columns. Each is left null when its id column is SQL NULL.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.persistence.entity.calendar.CalendarEventUserStatus;
import com.lantetia.apps.vo.EventSourceVo;
import com.lantetia.apps.vo.calendar.CalendarEventUserStatusVo;
import com.lantetia.apps.vo.calendar.CalendarVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CalendarEventUserStatusBuilder {

	private static final List<String> FIELDS = new ArrayList<String>();

	public static final String ALIAS = "CUS";

	static {
		FIELDS.add(ALIAS + "." + "id".toUpperCase());
		FIELDS.add(ALIAS + "." + "calendar_id".toUpperCase());
		FIELDS.add(ALIAS + "." + "user_status".toUpperCase());

		FIELDS.add("ES." + "id".toUpperCase() + " AS EVENT_ID");
		FIELDS.add("ES." + "component_id".toUpperCase());
		FIELDS.add("ES." + "i18n_key".toUpperCase());
		FIELDS.add("ES." + "name".toUpperCase());
	}

	private CalendarEventUserStatusBuilder() {
	}

	public static List<String> getFields() {
		return FIELDS;
	}
	
	public static CalendarEventUserStatus build(ResultSet rs) throws SQLException {
		int index = 0;
		
		Long id = rs.getLong(++index);
		CalendarVo calendar = null;
		// wasNull is checked right after getLong because getLong itself reports NULL as 0.
		Long calendarId = rs.getLong(++index);
		if (!rs.wasNull()) {
			calendar = new CalendarVo();
			calendar.setId(calendarId);
		}

		String userStatus= rs.getString(++index);
		
		EventSourceVo event = null;
		// Column 4 holds EVENT_ID; columns 5 to 7 are read only when it is present.
		Long eventId = rs.getLong(++index);
		if (!rs.wasNull()) {
			String componentId = rs.getString(++index);
			String i18nKey = rs.getString(++index);
			String name = rs.getString(++index);
			event = new EventSourceVo(null, eventId, name, i18nKey, componentId);
		}
		
		return new CalendarEventUserStatusVo(id, calendar, event, userStatus);
	}
}
