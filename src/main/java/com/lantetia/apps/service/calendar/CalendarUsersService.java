/*
 * Contract for a user's list of public calendars within a company: listing the public calendars
 * open to the user a page at a time, adding a batch of them by id, removing one, and updating one
 * entry with a Boolean flag.
 */
package com.lantetia.apps.service.calendar;

import com.lantetia.apps.persistence.entity.calendar.Calendar;
import com.lantetia.apps.persistence.entity.calendar.CalendarUsers;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.ServiceResponse;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface CalendarUsersService {
    Page<Calendar> getPublicCalendars(Long companyId, User loggedInUser, Pageable pageable);

    ServiceResponse<Boolean> addPublicCalendars(Long companyId, List<Long> calendarIds, User loggedInUser);

    ServiceResponse<Boolean> delete(Long companyId, Long calendarId, User loggedInUser);

    ServiceResponse<CalendarUsers> update(Long companyId, Long calendarId, User loggedInUser, Boolean isShow);

}
