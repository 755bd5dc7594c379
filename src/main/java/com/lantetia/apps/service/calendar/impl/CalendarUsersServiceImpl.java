/*
 * Manages a user's subscriptions to public calendars through CalendarUsersDao. Each public method
 * first checks loggedInUser.hasAccess() and, if that fails, returns an empty page or an error
 * message looked up through I18n. Listing fills in each calendar's owner by resolving the
 * creators' account ids through UserService in one batch. Adding first checks that every requested
 * id is among the user's public calendars before asking the DAO to add them. Each public method
 * runs in a transaction.
 */
package com.lantetia.apps.service.calendar.impl;

import com.lantetia.apps.persistence.dao.calendar.CalendarUsersDao;
import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.calendar.Calendar;
import com.lantetia.apps.persistence.entity.calendar.CalendarUsers;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.calendar.CalendarUsersService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UserService;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class CalendarUsersServiceImpl implements CalendarUsersService {
    private final CalendarUsersDao<CalendarUsers> calendarUsersDao;
    private final UserService                      userService;
    
    protected final I18n                           i18n;
    
    @Inject
    public CalendarUsersServiceImpl(final CalendarUsersDao<CalendarUsers> calendarUsersDao, final UserService userService, final I18n i18n) {
        super();
        this.calendarUsersDao = calendarUsersDao;
        this.userService = userService;
        this.i18n = i18n;
    }

    @Override
    @Transactional
    public Page<Calendar> getPublicCalendars(Long companyId, User loggedInUser, Pageable pageable) {
    	if(!loggedInUser.hasAccess()){
    		return new PageImpl<>(Collections.emptyList(), pageable, 0);
    	}
    	Page<Calendar> calendars = calendarUsersDao.getPublicCalendars(companyId, loggedInUser.getId(), pageable);
        // Creator account ids are gathered into a set, so the user lookup below runs once per page
        // with no repeated ids.
        final Set<String> accountIds = calendars.stream().map((Auditable::getCreatedBy)).collect(Collectors.toCollection(HashSet::new));
        final List<User> creators = userService.findByAccountIds(companyId, accountIds);
        // A null result from findByAccountIds is treated as empty. Collectors.toMap throws
        // IllegalStateException if two returned users share an account id.
        final Map<String, User> creatorMap = Optional.ofNullable(creators).orElse(Collections.emptyList()).stream().collect(Collectors.toMap(User::getAccountId,
                Function.identity()));
        for (Calendar calendar : calendars) {
            // Calendars whose creator was not found keep their existing owner value.
            if (creatorMap.containsKey(calendar.getCreatedBy())) {
                calendar.setOwner(creatorMap.get(calendar.getCreatedBy()));
            }
                
        }
        return calendars;
    }

    @Override
    @Transactional
    public ServiceResponse<Boolean> addPublicCalendars(Long companyId, List<Long> calendars, User loggedInUser) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        if(!loggedInUser.hasAccess()){
    		return response.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
    	}
        // Stays false for a null list, an empty list, or any id not among the public calendars;
        // each of these yields the not-found message.
        boolean calendarAdded = false;
        if (calendars != null) {
            boolean isPublicCalendarExists = isPublicCalendarsExists(companyId, calendars, loggedInUser.getId());
            if (isPublicCalendarExists) {
                calendarUsersDao.addPublicCalendars(companyId, calendars, loggedInUser.getId());
                calendarAdded = true;
            }
        }
        if (calendarAdded) {
            response.setInstance(Boolean.TRUE);
        } else {
            response.addErrorMessage(i18n.getText("com.lantetia.apps.core.calendar.not.found"));
        }
        return response;
    }

    /**
     * Loads the user's public calendars as one page of up to Integer.MAX_VALUE rows sorted by id,
     * then checks each requested id against it and stops at the first missing one. Example: with
     * public ids {1, 2, 3} and a request of [2, 5], 2 is found but 5 is not, so the result is
     * false. An empty request returns false, since the flag starts false and the loop never runs.
     */
    private boolean isPublicCalendarsExists(Long companyId, List<Long> calendars, Long userId) {
        Sort sort = Sort.by(Sort.Direction.ASC, "id");
        PageRequest req = PageRequest.of(0, Integer.MAX_VALUE, sort);
        Page<Calendar> publicCalendars = calendarUsersDao.getPublicCalendars(companyId, userId, req);
        boolean isPublicCalendarExists = false;
        for (Long calendarId : calendars) {
            // Reset for each requested id, so the result reflects only the last id checked: either
            // the first missing one or the final id.
            isPublicCalendarExists = false;
            for (Calendar calendar  : publicCalendars) {
                if (calendar.getId().equals(calendarId)) {
                    isPublicCalendarExists = true;
                    break;
                }
            }
            if (!isPublicCalendarExists) {
                break;
            }
        }
        return isPublicCalendarExists;
    }

    @Override
    @Transactional
    public ServiceResponse<Boolean> delete(Long companyId, Long id, User loggedInUser) {
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        if(!loggedInUser.hasAccess()){
    		return response.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
    	}
        // The DAO's boolean decides the outcome; false becomes the not-found message.
        if (calendarUsersDao.delete(companyId, id, loggedInUser.getId())) {
            response.setInstance(Boolean.TRUE);
        } else {
            response.addErrorMessage(i18n.getText("com.lantetia.apps.core.calendar.not.found"));
        }
        return response;
    }

	@Override
	@Transactional
	public ServiceResponse<CalendarUsers> update(Long companyId, Long id, User loggedInUser, Boolean enabled) {
		ServiceResponse<CalendarUsers> response = ServiceResponse.createInstance();
		 if(!loggedInUser.hasAccess()){
	    		return response.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
	    	}
		 // The DAO's result becomes the instance as returned; unlike delete, no not-found message
		 // is added here.
		 CalendarUsers calendarUser = calendarUsersDao.update(companyId, id, loggedInUser.getId(), enabled);
		 response.setInstance(calendarUser);
		return response;
	}
}
