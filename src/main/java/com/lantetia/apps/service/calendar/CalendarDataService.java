/*
 * Contract for a source of calendar events within a company. getData turns a CalendarFilter into
 * CalendarDataVo entries. The holiday-scheme methods save, delete and look up holiday data tied to
 * a CalendarEventSource. The three resource-availability methods build leave, holiday and
 * workweek-off entries using a JDBC Connection that the caller passes in.
 */
package com.lantetia.apps.service.calendar;

import com.lantetia.apps.persistence.entity.calendar.CalendarEventSource;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.calendar.CalendarDataVo;
import com.lantetia.apps.vo.calendar.CalendarFilter;
import com.lantetia.apps.vo.calendar.CalendarVo;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface CalendarDataService {

    List<CalendarDataVo> getData(Long companyId, CalendarFilter addReCalendarFilter);

    void saveHolidayEventScheme(Long companyId, CalendarEventSource dbce, CalendarVo calendarVo);

    void deleteHolidayEventScheme(Long companyId, CalendarEventSource dbce, CalendarVo calendarVo);

    Map<Long, String> getCalendarEventHolidayScheme(Long companyId, Long calEventSrcId);

    /**
     * Besides the filter and the connection, the caller supplies a query string and its parameter
     * list together.
     */
    List<CalendarDataVo> getLeaveResAvailData(Long companyId, User loggedInUser, CalendarFilter filter, String eventSourceQuery, ArrayList<Object> params, Connection conn);

    List<CalendarDataVo> getHolidayResAvailData(Long companyId, User loggedInUser, CalendarFilter filter, Connection conn);

    List<CalendarDataVo> getWorkweekOffsResAvailData(Long companyId, User loggedInUser, CalendarFilter filter, Connection conn);

}
