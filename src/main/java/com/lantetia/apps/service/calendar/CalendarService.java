/*
 * Contract for managing calendars for a user. Create, update and delete report their outcome
 * through ServiceResponse, and lookups return lists or Spring Data pages. The data queries turn a
 * start and end date, given as strings, into CalendarDataVo events or per-resource availability.
 * Every method except deleteSharingTeam takes a company id as its first argument.
 */
package com.lantetia.apps.service.calendar;

import com.lantetia.apps.persistence.entity.calendar.Calendar;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.calendar.CalResourceAvailResponse;
import com.lantetia.apps.vo.calendar.CalendarDataVo;
import com.lantetia.apps.vo.calendar.CalendarFilter;
import com.lantetia.apps.vo.calendar.CalendarVo;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

public interface CalendarService {

    ServiceResponse<Calendar> create(Long companyId, User createPojo, CalendarVo calendarVo);

    ServiceResponse<Calendar> update(Long companyId, User createPojo, CalendarVo calendarVo);

    public ServiceResponse<Boolean> delete(Long companyId, User user, Long calendarId);
    
    List<Calendar> findByUserId(Long companyId, User user);

    Page<Calendar> getCalendarListByProjectId(Long companyId, CalendarFilter filter, Pageable pageable);

    List<CalendarDataVo> getCalendarData(Long companyId, UserVo loggedInUser, String startDate, String endDate);

    ServiceResponse<Calendar> findById(Long companyId, User loggedInUser, Long calendarId);

    ServiceResponse<Calendar> getValidCalendar(Long companyId, User loggedInUser, Long calendarId);

    List<CalendarDataVo> getCalendarGadgetData(Long companyId, UserVo loggedInUser, String startDate, String endDate, Long calendarIds);
    

    /**
     * Takes a concrete PageRequest rather than the Pageable used by getCalendarListByProjectId. It
     * takes a User, whereas the date-range data queries above take a UserVo.
     */
    Page<CalResourceAvailResponse> getResourceAvailData(Long companyId, User loggedInUser, String startDate, String endDate, PageRequest pageRequest);

    void deleteSharingTeam(Long calendarId, Long teamId);

}
