/*
 * Turns a row that joins a calendar event source to its event source into a CalendarEventSource.
 * FIELDS gives the eleven select expressions in the exact order build reads them by position, so
 * adding or moving a column means changing both together. The attached objects are shallow: the
 * calendar carries only its id, and the event source only the four ES columns.
 */
package com.lantetia.apps.server.persistence.ao.db.resultbuilder;

import com.lantetia.apps.persistence.entity.calendar.CalendarEventSource;
import com.lantetia.apps.vo.EventSourceVo;
import com.lantetia.apps.vo.calendar.CalendarEventSourceVo;
import com.lantetia.apps.vo.calendar.CalendarVo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CalendarEventBuilder {

	private static final List<String> FIELDS = new ArrayList<String>();

	public static final String ALIAS = "CES";

	static {
		FIELDS.add(ALIAS + "." + "id".toUpperCase());
		FIELDS.add(ALIAS + "." + "calendar_id".toUpperCase());

		FIELDS.add(ALIAS + "." + "event_start_field".toUpperCase());
		FIELDS.add(ALIAS + "." + "event_end_field".toUpperCase());
		FIELDS.add(ALIAS + "." + "display_data_for".toUpperCase());
		FIELDS.add(ALIAS + "." + "recurring".toUpperCase());
		FIELDS.add(ALIAS + "." + "view_user_type".toUpperCase());

		// Aliased so the event source id is told apart from the CES ID read in column 1.
		FIELDS.add("ES." + "id".toUpperCase() + " AS EVENT_ID");
		FIELDS.add("ES." + "component_id".toUpperCase());
		FIELDS.add("ES." + "i18n_key".toUpperCase());
		FIELDS.add("ES." + "name".toUpperCase());
	}

	private CalendarEventBuilder() {
	}

	public static List<String> getFields() {
		return FIELDS;
	}

	public static CalendarEventSource build(ResultSet rs) throws SQLException {
		int index = 0;

		Long id = rs.getLong(++index);
		CalendarVo calendar = null;
		// A NULL calendar_id reads as 0 from getLong; the wasNull check leaves calendar null
		// instead of creating an id-only CalendarVo with id 0.
		Long calendarId = rs.getLong(++index);
		if (!rs.wasNull()) {
			calendar = new CalendarVo();
			calendar.setId(calendarId);
		}

		String eventStartField = rs.getString(++index);
		String eventEndField = rs.getString(++index);
		Long displayDataFor = rs.getLong(++index);
		Boolean recurring = rs.getBoolean(++index);
		Long viewUserType = rs.getLong(++index);

		EventSourceVo event = null;
		// Column 8; when it is NULL the three trailing ES columns are not read and event stays
		// null, which is harmless because no column follows them.
		Long eventId = rs.getLong(++index);
		if (!rs.wasNull()) {
			String componentId = rs.getString(++index);
			String i18nKey = rs.getString(++index);
			String name = rs.getString(++index);
			event = new EventSourceVo(null, eventId, name, i18nKey, componentId);
		}

		CalendarEventSource ces = new CalendarEventSourceVo(id, calendar, event, eventStartField, eventEndField);
		ces.setDisplayDataFor(displayDataFor);
		ces.setRecurring(recurring);
		ces.setViewUserType(viewUserType);
		return ces;
	}
}
