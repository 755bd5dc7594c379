/*
 * Contract for calendar-user links within a company. It pages public Calendar entities for a user
 * and adds calendars by an id list. A link can be switched active or inactive, or deleted, and
 * delete reports the outcome as a boolean.
 */
package com.lantetia.apps.persistence.dao.calendar;

import com.lantetia.apps.persistence.entity.calendar.Calendar;
import com.lantetia.apps.persistence.entity.calendar.CalendarUsers;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface CalendarUsersDao<T extends CalendarUsers> {

    Page<Calendar> getPublicCalendars(Long companyId, Long userId, Pageable pageable);


    void addPublicCalendars(Long companyId, List<Long> clIds, Long id);


	boolean delete(Long companyId, Long cId, Long id);

    CalendarUsers update(Long companyId, Long cId, Long id, Boolean active);

}
