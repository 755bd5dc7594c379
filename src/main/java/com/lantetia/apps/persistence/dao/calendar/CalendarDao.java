/*
 * Data-access contract for calendars, where every method takes the company id first. Create,
 * update and the duplicate check work from a CalendarVo, and lookups by id return an Optional, so
 * an absent calendar must be handled. List queries are narrowed by a CalendarFilter and paged.
 * getValidCalendar also receives the current User, so its answer can vary with the caller.
 */
package com.lantetia.apps.persistence.dao.calendar;

import com.lantetia.apps.persistence.entity.calendar.Calendar;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.calendar.CalResourceAvailResponse;
import com.lantetia.apps.vo.calendar.CalendarDataVo;
import com.lantetia.apps.vo.calendar.CalendarFilter;
import com.lantetia.apps.vo.calendar.CalendarVo;
import com.lantetia.apps.vo.calendar.ResourceViewSettingsVo;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

public interface CalendarDao<T extends Calendar> {

    boolean checkDuplicateByName(Long companyId, CalendarVo calendarVo);

    Calendar create(Long companyId, CalendarVo calendarVo);

    Calendar update(Long companyId, CalendarVo calendarVo);

    void delete(Long companyId, Long id);

    List<Calendar> findByUserId(Long companyId, Long userId, boolean includeWorkingSchedule);

    Page<Calendar> findListByProjectId(Long companyId, CalendarFilter filter, boolean requiredAll, Pageable pageable);

    void deleteCalendarEventSource(Long companyId, Long id);

    Optional<Calendar> findById(Long companyId, Long calendarId);

    Optional<Calendar> getValidCalendar(Long companyId, Long calendarId, User currLoggedInUser);

    /**
     * Takes a PageRequest rather than the Pageable used by findListByProjectId. It combines the
     * given calendars, a Long-keyed map of CalendarDataVo, a filter and view settings into paged
     * availability rows.
     */
    Page<CalResourceAvailResponse> getResourceAvailData(Long companyId, User currLoggedInUser, List<Calendar> calendars,
            PageRequest pageRequest, Map<Long, CalendarDataVo> calendarDataMap, CalendarFilter filter,
            ResourceViewSettingsVo teamViewSettingsVo);

    void deleteSharingTeam(Long companyId, Long teamId);

}
