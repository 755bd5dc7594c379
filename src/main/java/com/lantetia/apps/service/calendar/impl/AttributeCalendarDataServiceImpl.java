/*
 * Turns date values stored in user profile attributes into single-day calendar events. getData
 * asks UserService for matching attribute values and keeps those the logged-in user may view or
 * edit and whose year fits the filter. Each kept date is moved into the year of the filter's start
 * date. The holiday-scheme and resource-availability members do nothing or return empty
 * collections.
 */
package com.lantetia.apps.service.calendar.impl;

import com.lantetia.apps.persistence.entity.calendar.CalendarEventSource;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttribute;
import com.lantetia.apps.service.calendar.CalendarDataService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.calendar.CalendarDataVo;
import com.lantetia.apps.vo.calendar.CalendarFilter;
import com.lantetia.apps.vo.calendar.CalendarVo;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Registered under an explicit bean name, so Spring can resolve it by that name as well as by
 * type.
 */
@Component("profileAttribute_event_data_bean")
public class AttributeCalendarDataServiceImpl implements CalendarDataService {
    private final UserService       userService;
    
    @Inject
    public AttributeCalendarDataServiceImpl(final UserService userService) {
        super();
        this.userService = userService;
    }
    
    @Override
    public List<CalendarDataVo> getData(final Long companyId, final CalendarFilter filter) {
        final List<CalendarDataVo> calendarData = new ArrayList<>();
        // The query narrows by attribute id, users, date range, user status, teams and the
        // select-all flag; the permission and year checks below filter the result further.
        final List<UserProfileAttribute> resultList = userService.findDatePickerByAttributeIdAndUserIds(companyId, filter.getProfileAttributeId(),
                filter.getUserIds(), filter.getStartDate(), filter.getEndDate(), filter.getUserStatus(), filter.getTeamIds(), filter.getIsSelectAll());
        for (final UserProfileAttribute attr : resultList) {
            final boolean canView = isViewPermission(companyId, attr, filter.getLoggedInUser());
            if (canView) {
                if (isRecurring(filter, attr)) {
                    final CalendarDataVo calendarDataVo = new CalendarDataVo();
                    final Calendar current = Calendar.getInstance();
                    current.setTime(filter.getStartDate());
                    // Only the year is replaced; month, day and time come from the attribute.
                    // Example: 1990-03-15 with a filter start of 2024-01-01 gives 2024-03-15. A 29
                    // February moved into a non-leap year is rolled by the lenient Calendar to 1
                    // March.
                    final Calendar cal = Calendar.getInstance();
                    cal.setTime(attr.getDatetimeValue());
                    cal.set(Calendar.YEAR, current.get(Calendar.YEAR));
                    calendarDataVo.setId(attr.getId());
                    calendarDataVo.setTitle(attr.getUser().getDisplayName());
                    // Start and end are the same instant, so each event covers one day, and both
                    // display dates are formatted from it.
                    calendarDataVo.setStart(cal.getTime());
                    calendarDataVo.setEnd(cal.getTime());
                    calendarDataVo.setDisplayFromDate(DateFormatter.formatDate(cal.getTime(), false));
                    calendarDataVo.setDisplayToDate(DateFormatter.formatDate(cal.getTime(), false));
                    calendarDataVo.setUserId(attr.getUser().getId());
                    calendarDataVo.setUserKey(attr.getUser().getKey());
                    calendarDataVo.setAccountId(attr.getUser().getAccountId());
                    calendarDataVo.setUserStatus(attr.getUser().getStatus());
                    calendarDataVo.setComponentId(filter.getComponentId());
                    calendarDataVo.setColorCode(filter.getColorCode());
                    calendarDataVo.setEventName(filter.getEventName());
                    calendarDataVo.setEventTabName(filter.getEventTabName());
                    calendarData.add(calendarDataVo);
                }
            }
        }
        return calendarData;
    }
    
    /**
     * Tells whether the attribute's year fits the filter start year. With the recurring flag TRUE,
     * any year up to the start year qualifies; otherwise, including a null flag, only the exact
     * start year does. Example: start year 2024 and attribute year 2020 gives true only when
     * recurring; attribute year 2025 gives false either way.
     */
    private boolean isRecurring(final CalendarFilter filter, final UserProfileAttribute attr) {
        boolean isAdd = false;
        if (Boolean.TRUE.equals(filter.getRecurring())) {
            final Calendar current = Calendar.getInstance();
            current.setTime(filter.getStartDate());
            final Calendar attributeDate = Calendar.getInstance();
            attributeDate.setTime(attr.getDatetimeValue());
            if (current.get(Calendar.YEAR) >= attributeDate.get(Calendar.YEAR)) {
                isAdd = true;
            }
        }
        // Reached when recurring is off, or when the attribute year is later than the start year,
        // in which case this equality test also fails.
        if (!isAdd) {
            final Calendar current = Calendar.getInstance();
            current.setTime(filter.getStartDate());
            final Calendar attributeDate = Calendar.getInstance();
            attributeDate.setTime(attr.getDatetimeValue());
            if (current.get(Calendar.YEAR) == attributeDate.get(Calendar.YEAR)) {
                isAdd = true;
            }
        }
        return isAdd;
    }
    
    /**
     * Grants access when UserService allows either edit or view of the attribute. The decision
     * depends on how the caller relates to the attribute's owner: as the same user, as the direct
     * manager (false when the owner has no manager), or as an indirect manager, as UserService
     * decides.
     */
    private boolean isViewPermission(final Long companyId, final UserProfileAttribute attr, final UserVo loggedinUser) {
        final Long loggedinUserId = loggedinUser.getId();
        final boolean isSelf = loggedinUserId.equals(attr.getUser().getId());
        final boolean isManager = attr.getUser().getManager() != null && loggedinUserId.equals(attr.getUser().getManager().getId()) ? true : false;
        final boolean isIndirectManager = userService.isIndirectManager(companyId, attr.getUser().getId(), loggedinUserId);
        return userService.isEditPermission(loggedinUser, attr.getProfileAttribute(), isSelf, isManager, isIndirectManager)
                || userService.isViewPermission(loggedinUser, attr.getProfileAttribute(), isSelf, isManager, isIndirectManager);
        
    }

    /**
     * No holiday scheme is kept for profile-attribute events, so this method and the delete below
     * do nothing.
     */
    @Override
    public void saveHolidayEventScheme(Long companyId, CalendarEventSource dbce, CalendarVo calendarVo) {
    }

    @Override
    public void deleteHolidayEventScheme(Long companyId, CalendarEventSource dbce, CalendarVo calendarVo) {
    }

    /**
     * Returns the shared immutable empty map, so callers cannot add to it.
     */
    @Override
    public Map<Long, String> getCalendarEventHolidayScheme(Long companyId, Long calEventSrcId) {
        return Collections.emptyMap();
    }

    /**
     * Each resource-availability method returns an immutable empty list, so this source adds no
     * availability entries.
     */
    @Override
    public List<CalendarDataVo> getLeaveResAvailData(Long companyId, User loggedInUser, CalendarFilter filter, String eventSourceQuery, ArrayList<Object> params, Connection conn) {
        return Collections.emptyList();
    }

    @Override
    public List<CalendarDataVo> getHolidayResAvailData(Long companyId, User loggedInUser, CalendarFilter filter, Connection conn) {
        return Collections.emptyList();
    }

    @Override
    public List<CalendarDataVo> getWorkweekOffsResAvailData(Long companyId, User loggedInUser, CalendarFilter filter, Connection conn) {
        return Collections.emptyList();
    }

}
