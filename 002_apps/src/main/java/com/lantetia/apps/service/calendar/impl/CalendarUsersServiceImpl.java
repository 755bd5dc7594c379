/*
 * Manages a user's links to public calendars within a company. Every public method first checks
 * `loggedInUser.hasAccess()`. It lists public calendars with their creators attached, adds only
 * calendar ids that appear among the user's public calendars, and hands delete and enable/disable
 * to the DAO. Operations return a `ServiceResponse` whose error messages are localized through
 * `I18n`.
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
  private final UserService userService;
  protected final I18n i18n;

  @Inject
  public CalendarUsersServiceImpl(CalendarUsersDao<CalendarUsers> calendarUsersDao, UserService userService, I18n i18n) {
    this.calendarUsersDao = calendarUsersDao;
    this.userService = userService;
    this.i18n = i18n;
  }

  @Override
  @Transactional
  public Page<Calendar> getPublicCalendars(Long companyId, User loggedInUser, Pageable pageable) {
    // A user without access gets an empty page with a total of 0 that keeps the caller's
    // `Pageable`, so paging metadata stays consistent.
    if (!loggedInUser.hasAccess()) {
      return new PageImpl<>(Collections.emptyList(), pageable, 0L);
    }
    Page<Calendar> calendars = calendarUsersDao.getPublicCalendars(companyId, loggedInUser.getId(), pageable);
    // The `createdBy` values are collected into a set, so a creator who owns several calendars on
    // the page is looked up only once.
    Set<String> accountIds = calendars.stream().map(Auditable::getCreatedBy).collect(Collectors.toCollection(HashSet::new));
    List<User> creators = userService.findByAccountIds(companyId, accountIds);
    // A null user list is treated as empty. `Collectors.toMap` needs each account id to appear
    // once among the returned users, and a duplicate makes it throw `IllegalStateException`.
    Map<String, User> creatorMap = Optional.ofNullable(creators).orElse(Collections.emptyList()).stream().collect(Collectors.toMap(User::getAccountId, Function.identity()));
    for (Calendar calendar : calendars) {
      // Calendars whose creator was not found keep whatever owner they already had, rather than
      // getting a null owner.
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
    if (!loggedInUser.hasAccess()) {
      return response.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
    }
    boolean calendarAdded = false;
    // A null id list skips the DAO entirely and falls through to the not-found error.
    if (calendars != null) {
      boolean isPublicCalendarExists = isPublicCalendarsExists(companyId, calendars, loggedInUser.getId());
      // The ids are written only if every one of them is one of this user's public calendars, so
      // the batch is accepted whole or not at all.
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
   * Returns true only when each requested id is present in the user's public calendars. An empty
   * id list never enters the loop and returns false. For example, requested [5, 9] against public
   * ids [5, 7] finds 5, misses 9 and returns false.
   */
  private boolean isPublicCalendarsExists(Long companyId, List<Long> calendars, Long userId) {
    Sort sort = Sort.by(Sort.Direction.ASC, "id");
    // A single page of `Integer.MAX_VALUE` rows loads all of the user's public calendars at once,
    // so the membership check sees the full list.
    PageRequest req = PageRequest.of(0, Integer.MAX_VALUE, sort);
    Page<Calendar> publicCalendars = calendarUsersDao.getPublicCalendars(companyId, userId, req);
    boolean isPublicCalendarExists = false;
    for (Long calendarId : calendars) {
      // The flag is reset for each requested id, so an earlier match cannot carry over to a later
      // id.
      isPublicCalendarExists = false;
      for (Calendar calendar : publicCalendars) {
        if (calendar.getId().equals(calendarId)) {
          isPublicCalendarExists = true;
          break;
        }
      }
      if (!isPublicCalendarExists) {
        return isPublicCalendarExists;
      }
    }
    return isPublicCalendarExists;
  }

  @Override
  @Transactional
  public ServiceResponse<Boolean> delete(Long companyId, Long id, User loggedInUser) {
    ServiceResponse<Boolean> response = ServiceResponse.createInstance();
    if (!loggedInUser.hasAccess()) {
      return response.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
    }
    // The DAO returns false when it removed nothing for this company, id and user. That is
    // reported as calendar not found.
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
    if (!loggedInUser.hasAccess()) {
      return response.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
    }
    // The response carries whatever the DAO returns, and no error message is added here.
    CalendarUsers calendarUser = calendarUsersDao.update(companyId, id, loggedInUser.getId(), enabled);
    response.setInstance(calendarUser);
    return response;
  }

}
