/*
 * Implements the calendar service: it builds the event data shown on calendars and gadgets, runs
 * create, update and delete with permission checks, and loads calendars for display and for
 * resource availability. For each event source, the component id selects which named
 * CalendarDataService bean supplies or saves data. Leave and holiday sources only run when the
 * company's leave setting parses as true. Each read first checks the user's access and returns an
 * empty result when it fails. Writes collect validation errors in a ServiceResponse and persist
 * only when none were added.
 */
package com.lantetia.apps.service.calendar.impl;

import com.lantetia.apps.converter.config.ProfileAttributeConverterConfig;
import com.lantetia.apps.persistence.dao.calendar.CalendarDao;
import com.lantetia.apps.persistence.dao.directory.ProfileAttributeDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.entity.calendar.Calendar;
import com.lantetia.apps.persistence.entity.calendar.CalendarEventSource;
import com.lantetia.apps.persistence.entity.calendar.CalendarEventUserStatus;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeOption;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.persistence.entity.settings.UserSettings;
import com.lantetia.apps.service.calendar.CalendarDataService;
import com.lantetia.apps.service.calendar.CalendarService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.settings.UserSettingsService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CalendarPermission;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.util.StringSplitter;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.calendar.CalResourceAvailResponse;
import com.lantetia.apps.vo.calendar.CalendarDataVo;
import com.lantetia.apps.vo.calendar.CalendarEventSourceVo;
import com.lantetia.apps.vo.calendar.CalendarFilter;
import com.lantetia.apps.vo.calendar.CalendarVo;
import com.lantetia.apps.vo.calendar.ResourceViewSettingsVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * <p>
 * Service class implementation for the {@link Calendar} Entity.
 * </p>
 *
 */
@Component
public class CalendarServiceImpl implements CalendarService {

    /**
     * Loads calendars and their event sources, checks duplicate names, persists changes, and
     * answers the resource availability page query.
     */
    private final CalendarDao<Calendar> calendarDao;
    private final UserService userService;
    /**
     * Batch-loads the profile attributes that profile-attribute event sources point at, through
     * the numeric id stored in their event start field.
     */
    private final ProfileAttributeDao<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> profileAttributeDao;
    /**
     * Reads company settings, used here only for the leave-enabled flag.
     */
    private final SettingDao<Setting> settingDao;
    /**
     * Reads the per-user settings from which getResAvailViewSettings builds the resource view
     * options.
     */
    private final UserSettingsService userSettingsService;
    /**
     * Resolves message keys into user-facing text for errors and event tab names.
     */
    private final I18n i18n;

    /**
     * Message key returned both when a calendar does not exist and when a private calendar belongs
     * to someone else, so both cases give the caller the same reply.
     */
    private final static String NOT_FOUNT = "com.lantetia.apps.core.calendar.not.found";
    /**
     * Message key returned when the user's hasAccess check fails on a create, update or delete.
     */
    private final static String NOT_ENOUGH_PERMISSIONS = "com.lantetia.apps.role.permissions.not.enough.permissions";

    /**
     * Instantiates a new Calendar service.
     *  @param calendarDao             the calendar dao
     * @param userService             the user service
     * @param profileAttributeDao     the profile attribute dao
     * @param settingDao              the setting dao
     * @param userSettingsService     the user settings service
     * @param i18n                    the i18n text resolver
     */
    @Inject
    public CalendarServiceImpl(CalendarDao<Calendar> calendarDao,
                               UserService userService,
                               ProfileAttributeDao<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption> profileAttributeDao,
                               SettingDao<Setting> settingDao,
                               UserSettingsService userSettingsService,
                               I18n i18n) {
        // All collaborators come in through constructor injection and are kept in final fields, so
        // they are set exactly once.
        this.calendarDao = calendarDao;
        this.userService = userService;
        this.profileAttributeDao = profileAttributeDao;
        this.settingDao = settingDao;
        this.userSettingsService = userSettingsService;
        this.i18n = i18n;
    }

    /**
     * Collects data from every enabled event source on the user's calendars into one flat list. A
     * user without access gets an empty list and no DAO call is made.
     */
    @Override
    @Transactional
    public List<CalendarDataVo> getCalendarData(final Long companyId,
                                                final UserVo loggedInUserVo,
                                                final String startDate,
                                                final String endDate) {
        List<CalendarDataVo> calendarData = new ArrayList<>();
        if (!loggedInUserVo.hasAccess()) {
            return calendarData;
        }
        List<Calendar> calendars = calendarDao.findByUserId(companyId, loggedInUserVo.getId(), true);

        Optional<Setting> leaveEnabledSetting =
                settingDao.findByKey(companyId, SettingsEnum.LEAVE_ENABLED.getSetting());
        // An absent setting maps to null, and Boolean.parseBoolean(null) is false, so leave and
        // holiday sources are skipped unless the stored value is "true" in any letter case.
        boolean isLeaveEnabled = Boolean.parseBoolean(leaveEnabledSetting.map(Setting::getValue).orElse(null));

        // Gathers the attribute ids of every profile-attribute source, including those on disabled
        // calendars, so that one batch query can serve all per-event lookups. NumberUtils.toLong
        // turns a null or non-numeric start field into 0.
        List<Long> profileAttrIds = calendars.stream()
                .map(cal -> Optional.ofNullable(cal.getEvents()).orElse(Collections.emptySet()))
                .flatMap(Set::stream)
                .filter(event -> "profileAttribute_event_data_bean".equals(event.getEventSource().getComponentId()))
                .map(CalendarEventSource::getEventStartField)
                .collect(Collectors.toList())
                .stream()
                .map(NumberUtils::toLong)
                .collect(Collectors.toList());

        // Attribute ids missing from this map make getProfileAttrCalendarData skip their event
        // source.
        Map<Long, ProfileAttribute> profileAttrMap = profileAttributeDao.findByIds(companyId, profileAttrIds);

        for (Calendar calendar : calendars) {
            // A null enabled flag counts as disabled, and all event sources of that calendar are
            // skipped.
            if (!Boolean.TRUE.equals(calendar.getEnabled())) {
                continue;
            }
            for (CalendarEventSource event : Optional.ofNullable(calendar.getEvents()).orElse(Collections.emptySet())) {

                // Each event source gets its own filter, so the setters the helper methods call on
                // it do not carry over to other sources.
                CalendarFilter filter = buildCalendarFilter(calendar, event, loggedInUserVo, startDate, endDate);

                // Dispatch on component id. Any component id other than these three adds no data.
                if ("profileAttribute_event_data_bean".equals(event.getEventSource().getComponentId())) {
                    getProfileAttrCalendarData(companyId, calendarData, event, filter, profileAttrMap);

                } else if ("leave_event_data_bean".equals(event.getEventSource().getComponentId()) && isLeaveEnabled) {
                    getLeaveCalendarData(companyId, calendarData, event, filter);

                } else if ("holiday_event_data_bean".equals(event.getEventSource().getComponentId()) && isLeaveEnabled) {
                    getHolidayCalendarData(companyId, calendarData, event, filter);
                }
            }
        }
        return calendarData;
    }

    /**
     * Same collection as getCalendarData, but for the single calendar shown in a gadget. The
     * calendar's enabled flag is not checked here.
     */
    @Override
    @Transactional
    public List<CalendarDataVo> getCalendarGadgetData(final Long companyId,
                                                final UserVo loggedInUserVo,
                                                final String startDate,
                                                final String endDate,
                                                final Long calendarId) {
        List<CalendarDataVo> calendarData = new ArrayList<>();
        Optional<Calendar> calendarOpt = calendarDao.findById(companyId, calendarId);

        // A missing calendar and a user without access both give an empty list, not an error.
        if (!calendarOpt.isPresent() || !loggedInUserVo.hasAccess()) {
            return calendarData;
        }
        Calendar calendar = calendarOpt.get();
        // Private calendars give data only if they are among the calendars the DAO lists for this
        // user.
        if (!isCalendarVisibleToUser(companyId, loggedInUserVo, calendar)) {
            return calendarData;
        }


        Optional<Setting> leaveEnabledSetting =
                settingDao.findByKey(companyId, SettingsEnum.LEAVE_ENABLED.getSetting());
        boolean isLeaveEnabled = Boolean.parseBoolean(leaveEnabledSetting.map(Setting::getValue).orElse(null));

        List<Long> profileAttrIds = Optional.ofNullable(calendar.getEvents()).orElse(Collections.emptySet())
                .stream()
                .filter(event -> "profileAttribute_event_data_bean".equals(event.getEventSource().getComponentId()))
                .map(CalendarEventSource::getEventStartField)
                .collect(Collectors.toList())
                .stream()
                .map(NumberUtils::toLong)
                .collect(Collectors.toList());

        // Uses the findByIds overload that takes a converter config. The resulting map is read the
        // same way as in getCalendarData.
        Map<Long, ProfileAttribute> profileAttrMap = profileAttributeDao.findByIds(companyId, profileAttrIds, new ProfileAttributeConverterConfig());


        for (CalendarEventSource event : Optional.ofNullable(calendar.getEvents()).orElse(Collections.emptySet())) {

            CalendarFilter filter = buildCalendarFilter(calendar, event, loggedInUserVo, startDate, endDate);

            if ("profileAttribute_event_data_bean".equals(event.getEventSource().getComponentId())) {
                getProfileAttrCalendarData(companyId, calendarData, event, filter, profileAttrMap);

            } else if ("leave_event_data_bean".equals(event.getEventSource().getComponentId()) && isLeaveEnabled) {
                getLeaveCalendarData(companyId, calendarData, event, filter);

            } else if ("holiday_event_data_bean".equals(event.getEventSource().getComponentId()) && isLeaveEnabled) {
                getHolidayCalendarData(companyId, calendarData, event, filter);
            }
        }
        return calendarData;
    }

    /**
     * Public calendars pass at once. Otherwise the calendar's id must equal the id of one of the
     * user's listed calendars. A null id never matches.
     */
    private boolean isCalendarVisibleToUser(Long companyId, UserVo userVo, Calendar calendar) {
        if (Boolean.TRUE.equals(calendar.getIsPublic())) {
            return true;
        }
        return calendarDao.findByUserId(companyId, userVo.getId(), true)
                .stream()
                .anyMatch(cal -> cal.getId() != null && cal.getId().equals(calendar.getId()));
    }

    /**
     * Builds the query filter for one event source. Holiday sources get empty user, team and
     * status lists. Other sources take their selected users and teams, plus a status list taken
     * from the calendar's per-component user status entries.
     */
    private CalendarFilter buildCalendarFilter(Calendar calendar,
                                               CalendarEventSource event,
                                               UserVo loggedInUserVo,
                                               String startDate,
                                               String endDate) {

        String eventTabName = i18n.getText(event.getEventSource().getI18nKey());
        List<Long> teamIds = new ArrayList<>();
        List<Long> filterUserIds = new ArrayList<>();
        List<Integer> userStatuses = new ArrayList<>();
        // Holiday data is not narrowed by user, team or status, so those lists stay empty for
        // holiday sources.
        if (!"holiday_event_data_bean".equals(event.getEventSource().getComponentId())) {
            filterUserIds = Optional.ofNullable(event.getSelectedUsers()).orElse(Collections.emptySet())
                    .stream()
                    .map(User::getId)
                    .collect(Collectors.toList());
            teamIds = Optional.ofNullable(event.getSelectedTeams()).orElse(Collections.emptySet())
                    .stream()
                    .map(Team::getId)
                    .collect(Collectors.toList());
            // Stays empty when no status entry matches, and the splitter then receives an empty
            // string.
            String userStatus = "";
            for (CalendarEventUserStatus status : Optional
                    .ofNullable(calendar.getEventUserStatus()).orElse(Collections.emptySet())) {
                // A status entry is used only when it has the same component id as this event, and
                // only for leave and profile-attribute sources. If several entries match, the last
                // one in the set's iteration order wins.
                if (("leave_event_data_bean".equals(event.getEventSource().getComponentId()) &&
                        "leave_event_data_bean".equals(status.getEventSource().getComponentId())) ||
                        ("profileAttribute_event_data_bean".equals(event.getEventSource().getComponentId()) &&
                                "profileAttribute_event_data_bean".equals(status.getEventSource().getComponentId()))) {
                    userStatus = status.getUserStatus();
                }
            }
            userStatuses = StringSplitter.splitToIntegerList(userStatus);
        }

        return CalendarFilter.init(filterUserIds)
                .startDate(startDate)
                .endDate(endDate)
                .loggedInUser(loggedInUserVo)
                .componentId(event.getEventSource().getComponentId())
                .colorCode(calendar.getColorCode())
                .userStatus(userStatuses)
                .teamIds(teamIds)
                .recurring(event.getRecurring())
                .eventTabName(eventTabName)
                .build();
    }

    /**
     * Adds the data for a profile-attribute event source. The attribute must exist in the
     * pre-loaded map and be active, otherwise nothing is added.
     */
    private void getProfileAttrCalendarData(Long companyId,
                                            List<CalendarDataVo> calendarData,
                                            CalendarEventSource event,
                                            CalendarFilter filter,
                                            Map<Long, ProfileAttribute> profileAttrMap) {

        // The same string-to-long parsing used when building the id list, so a source whose start
        // field is non-numeric looks up key 0.
        ProfileAttribute attr = profileAttrMap.get(NumberUtils.toLong(event.getEventStartField()));

        if (attr == null || !Boolean.TRUE.equals(attr.getActive())) {
            return;
        }
        CalendarDataService dataService = BeanCreator.getBean("profileAttribute_event_data_bean",
                CalendarDataService.class);

        // With any view user type other than the "selected" constant, the source covers all users.
        // Example: type "selected" with no users and no teams sets fetchData to false and no query
        // runs. Type "selected" with one team fetches with selectAll set to false.
        boolean isSelectAll = true;
        boolean fetchData = true;
        if (CalendarEventSourceVo.VIEW_USER_TYPE_SELECTED.equals(event.getViewUserType())) {
            if (CollectionUtils.isEmpty(event.getSelectedUsers()) && CollectionUtils.isEmpty(event.getSelectedTeams())) {
                fetchData = false;
            }
            isSelectAll = false;
        }
        if (fetchData) {
            // The attribute id and name are written into the filter so the data bean knows which
            // attribute's dates to read and what to call the events.
            filter.setSelectAll(isSelectAll);
            filter.setProfileAttributeId(attr.getId());
            filter.setEventName(attr.getName());
            List<CalendarDataVo> leaveData = dataService.getData(companyId, filter);
            calendarData.addAll(leaveData);
        }
    }

    /**
     * Adds leave data for one event source. It uses the same "selected" rule as profile
     * attributes: a selected view with neither users nor teams fetches nothing.
     */
    private void getLeaveCalendarData(Long companyId, List<CalendarDataVo> calendarData, CalendarEventSource event, CalendarFilter filter) {
        CalendarDataService dataService = BeanCreator.getBean("leave_event_data_bean",
                CalendarDataService.class);
        boolean isSelectAll = true;
        boolean fetchData = true;
        if (CalendarEventSourceVo.VIEW_USER_TYPE_SELECTED.equals(event.getViewUserType())) {
            if (CollectionUtils.isEmpty(event.getSelectedUsers()) && CollectionUtils.isEmpty(event.getSelectedTeams())) {
                fetchData = false;
            }
            isSelectAll = false;
        }
        if (fetchData) {
            filter.setSelectAll(isSelectAll);
            List<CalendarDataVo> leaveData = dataService.getData(companyId, filter);
            calendarData.addAll(leaveData);
        }
    }


    /**
     * Holiday data is always fetched. The data bean identifies which holiday schemes to use
     * through the event source id put on the filter.
     */
    private void getHolidayCalendarData(Long companyId, List<CalendarDataVo> calendarData, CalendarEventSource event, CalendarFilter filter) {
        CalendarDataService dataService = BeanCreator.getBean("holiday_event_data_bean",
                CalendarDataService.class);

        filter.setCalendarEventSourceId(event.getId());
        List<CalendarDataVo> leaveData = dataService.getData(companyId, filter);
        calendarData.addAll(leaveData);
    }

    /**
     * create the calendar by validating the details.
     *
     * @param companyId  Long
     * @param loggedInUser User
     * @param calendarVo CalendarVo
     */
    @Override
    @Transactional
    public ServiceResponse<Calendar> create(final Long companyId, final User loggedInUser, final CalendarVo calendarVo) {
        // The public-calendar permission is checked before the general access check, so a user
        // failing both gets the public-calendar message.
        ServiceResponse<Calendar> response = ServiceResponse.createInstance();
        if (Boolean.TRUE.equals(calendarVo.getIsPublic())) {
            if (!CalendarPermission.hasCreatePublicCalendar(loggedInUser)) {
                return response.addErrorMessage(i18n.getText("com.lantetia.apps.core.create.public.calendar.error"));
            }
        }
        if (!loggedInUser.hasAccess()) {
            return response.addErrorMessage(i18n.getText(NOT_ENOUGH_PERMISSIONS));
        }
        // Sets the id to 0 so the value object describes a new calendar whatever id the client
        // sent.
        calendarVo.setId(0L);
        // validateForm only adds errors to the response. The steps below still run, and the error
        // check comes just before persisting.
        validateForm(companyId, calendarVo, response);
        boolean isLeaveEvPresent = false;
        CalendarEventSourceVo leaveEvent = null;
        // Finds the first leave event source in the request, if any, so it can be dropped when
        // leave is disabled.
        if (!CollectionUtils.isEmpty(calendarVo.getEvents())) {
            for (CalendarEventSourceVo event : calendarVo.getEvents()) {
                if ("leave_event_data_bean".equals(event.getEventSource().getComponentId())) {
                    isLeaveEvPresent = true;
                    leaveEvent = event;
                    break;
                }
            }
        }
        Set<CalendarEventSourceVo> newEvent = calendarVo.getEvents();
        Optional<Setting> leaveEnabledSetting =
                 settingDao.findByKey(calendarVo.getCreatedUser().getCompanyId(), SettingsEnum.LEAVE_ENABLED.getSetting());
        // The leave source is removed when the setting is missing or does not parse as true. Only
        // the first leave source found is removed.
        if (isLeaveEvPresent && (!leaveEnabledSetting.isPresent() || !Boolean.parseBoolean(leaveEnabledSetting.get().getValue()))) {
            newEvent.remove(leaveEvent);
        }
        calendarVo.setEvents(newEvent);

        if (!response.hasAnyErrors()) {
            // Persists only when validation added no errors. The holiday schemes are saved
            // afterwards because they are attached to the persisted event sources returned on the
            // new calendar.
            Calendar calendar = calendarDao.create(companyId, calendarVo);
            saveHolidaySchemesEvent(companyId, calendar, calendarVo);
            response.setInstance(calendar);
        }
        return response;
    }

    /**
     * update the calendar by validating the details.
     *
     * @param companyId  Long
     * @param calendarVo CalendarVo
     */
    @Override
    @Transactional
    public ServiceResponse<Calendar> update(final Long companyId, final User loggedInUser,
                                            final CalendarVo calendarVo) {
        // Updates a calendar after the ownership and permission checks. It then saves holiday
        // schemes and deletes profile-attribute sources that the request no longer contains.
        ServiceResponse<Calendar> response = ServiceResponse.createInstance();
        Optional<Calendar> dbCalendarOpt = calendarDao.findById(companyId, calendarVo.getId());
        if (dbCalendarOpt.isPresent()) {
            // The creator fields are copied from the stored owner, so the values sent by the
            // client never change the calendar's ownership.
            calendarVo.setCreatedBy(dbCalendarOpt.get().getOwner().getAccountId());
            calendarVo.setCreatedUser(UserVo.populate(dbCalendarOpt.get().getOwner()));
            Calendar dbCalendar = dbCalendarOpt.get();
            if (Boolean.TRUE.equals(dbCalendar.getIsPublic())) {
                if (!CalendarPermission.hasEditPublicCalendar(loggedInUser, dbCalendar)) {
                    return response.addErrorMessage(i18n.getText("com.lantetia.apps.core.edit.public.calendar.error"));
                }
            } else if (!loggedInUser.getAccountId().equals(dbCalendar.getCreatedBy())) {
                return response.addErrorMessage(i18n.getText(NOT_FOUNT));
            }
            // Turning a private calendar public also needs the create-public permission. A stored
            // null flag does not count as private here, because Boolean.FALSE.equals(null) is
            // false.
            if (Boolean.FALSE.equals(dbCalendar.getIsPublic()) && Boolean.TRUE.equals(calendarVo.getIsPublic())) {
                if (!CalendarPermission.hasCreatePublicCalendar(loggedInUser)) {
                    return response.addErrorMessage(i18n.getText("com.lantetia.apps.core.create.public.calendar.error"));
                }
            }

            if (!loggedInUser.hasAccess()) {
                return response.addErrorMessage(i18n.getText(NOT_ENOUGH_PERMISSIONS));
            }
            validateForm(companyId, calendarVo, response);
            if (response.hasAnyErrors()) {
                // Clears any instance so callers see only the errors when validation fails.
                response.setInstance(null);
                return response;
            }
            Calendar calendar = calendarDao.update(companyId, calendarVo);
            saveHolidaySchemesEvent(companyId, calendar, calendarVo);

            // Iterates the event sources loaded before the update, so it can find the
            // profile-attribute sources left out of the request.
            for (CalendarEventSource dbce : dbCalendar.getEvents()) {
                buildAndUpdateData(companyId, calendarVo, dbce);
            }

            response.setInstance(calendar);

        } else {
            return response.addErrorMessage(i18n.getText(NOT_FOUNT));
        }

        return response;
    }

    /**
     * Deletes a stored profile-attribute event source when no event in the request has its id.
     * When the request's event set is null, nothing is deleted. Other component types are never
     * touched here.
     */
    private void buildAndUpdateData(final Long companyId,
                                    final CalendarVo calendarVo,
                                    final CalendarEventSource dbce) {
        if (calendarVo.getEvents() != null &&
                dbce.getEventSource()
                .getComponentId()
                .equals("profileAttribute_event_data_bean")) {
            boolean flag = false;
            for (CalendarEventSourceVo e : calendarVo.getEvents()) {
                // Matching is by event source id only. Example: stored source 7 with request ids
                // {5, 9} is deleted, while request ids {7} keep it.
                if (dbce.getId().equals(e.getId())) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                // the event source was removed from the calendar
                calendarDao.deleteCalendarEventSource(companyId, dbce.getId());
            }
        }
    }

    /**
     * validate the form
     *
     * @param companyId  Long
     * @param calendarVo CalendarVo
     */
    private void validateForm(final Long companyId, final CalendarVo calendarVo, ServiceResponse<Calendar> response) {
        // The name is trimmed and written back before the checks, so the stored name has no outer
        // spaces. Example: "  Team  " becomes "Team", length 4, and passes.
        calendarVo.setName(StringUtils.trim(calendarVo.getName()));
        // A name that is blank or longer than 40 characters after trimming gets an error, and the
        // duplicate-name query is then skipped.
        if (StringUtils.isBlank(calendarVo.getName()) || StringUtils.length(calendarVo.getName()) > 40) {
            response.addError("name", i18n.getText("com.lantetia.apps.core.field.cannot.empty.greater.than.40"));
        } else {
            // The duplicate check receives the whole value object, so it can use the id the
            // callers set (0 on create, the stored id on update).
            boolean exists = calendarDao.checkDuplicateByName(companyId, calendarVo);
            if (exists) {
                response.addError("name", i18n.getText("com.lantetia.apps.core.name.already.exists"));
            }
        }

        // The color code is trimmed and written back, and it is required. Errors are keyed by
        // field name so they can be shown next to the matching form field.
        calendarVo.setColorCode(StringUtils.trim(calendarVo.getColorCode()));
        if (StringUtils.isBlank(calendarVo.getColorCode())) {
            response.addError("colorCode", i18n.getText("com.lantetia.apps.core.field.is.required"));
        }

    }

    /**
     * Saves holiday-scheme selections for each holiday event source of the persisted calendar,
     * only when the leave setting equals "true" ignoring case. It uses the persisted calendar's
     * events so that the sources carry their stored ids.
     */
    private void saveHolidaySchemesEvent(Long companyId, Calendar dbCalendar, CalendarVo calendarVo) {
        // The setting is read with the persisted calendar's company id, not with the companyId
        // argument.
        Optional<Setting> leaveEnabledSetting = settingDao.findByKey(dbCalendar.getCompanyId(),SettingsEnum.LEAVE_ENABLED.getSetting());
        if (leaveEnabledSetting.isPresent() && leaveEnabledSetting.get().getValue() != null && leaveEnabledSetting.get().getValue().toLowerCase().equals("true")) {
            for (CalendarEventSource dbce : dbCalendar.getEvents()) {
                if (dbce.getEventSource()
                        .getComponentId()
                        .equals("holiday_event_data_bean")) {

                    // The bean is looked up anew for each holiday source. The call receives the
                    // request's value object so the data service can read the schemes chosen
                    // there.
                    CalendarDataService dataService = BeanCreator.getBean("holiday_event_data_bean",
                            CalendarDataService.class);
                    dataService.saveHolidayEventScheme(companyId, dbce, calendarVo);

                }
            }
        }
    }

    /**
     * delete the calendar by id.
     *
     * @param companyId Long
     * @param id        Long
     */
    @Override
    @Transactional
    public ServiceResponse<Boolean> delete(final Long companyId, final User loggedInUser, final Long id) {
        // Deletes a calendar under the same ownership rules as update. Holiday-scheme links are
        // removed first, then the calendar itself.
        ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        Optional<Calendar> dbCalendarOpt = calendarDao.findById(companyId, id);
        if (!dbCalendarOpt.isPresent()) {
            return response.addErrorMessage(i18n.getText(NOT_FOUNT));
        } else {
            Calendar dbCalendar = dbCalendarOpt.get();
            if (Boolean.TRUE.equals(dbCalendar.getIsPublic())) {
                if (!CalendarPermission.hasDeletePublicCalendar(loggedInUser, dbCalendar)) {
                    return response.addErrorMessage(i18n.getText("com.lantetia.apps.core.delete.public.calendar.error"));
                }
            } else if (!loggedInUser.getAccountId().equals(dbCalendar.getCreatedBy())) {
                return response.addErrorMessage(i18n.getText(NOT_FOUNT));
            }
            if (!loggedInUser.hasAccess()) {
                return response.addErrorMessage(i18n.getText(NOT_ENOUGH_PERMISSIONS));
            }
            if (dbCalendar.getEvents() != null) {

                // Each holiday source's schemes are deleted before the calendar row, and an empty
                // CalendarVo is passed because no request data applies.
                for (CalendarEventSource e : dbCalendar.getEvents()) {
                    if (e.getEventSource().getComponentId().equals("holiday_event_data_bean")) {
                        CalendarVo calendarVo = new CalendarVo();
                        CalendarDataService dataService = BeanCreator.getBean("holiday_event_data_bean",
                                CalendarDataService.class);

                        dataService.deleteHolidayEventScheme(companyId, e, calendarVo);

                    }
                }
            }
            calendarDao.delete(companyId, id);
            // TRUE is set only after the DAO delete call has returned.
            response.setInstance(Boolean.TRUE);
        }

        return response;
    }

    /**
     * get the calendars by user Id
     *
     * @param companyId  Long
     * @param loggedInUser User
     */
    @Override
    @Transactional
    public List<Calendar> findByUserId(final Long companyId, final User loggedInUser) {
        // Without access, an empty list is returned and no DAO call is made. The DAO flag here is
        // false, while the calendar-data methods pass true.
        if (!loggedInUser.hasAccess()) {
            return Collections.emptyList();
        }
        return calendarDao.findByUserId(companyId, loggedInUser.getId(), false);
    }

    /**
     * Find a Calendar by ID
     *
     * @param companyId Long
     * @param calendarId Long
     * @return ServiceResponse holding the Calendar.
     */
    @Override
    public ServiceResponse<Calendar> findById(final Long companyId, final User loggedInUser, final Long calendarId) {
        // Loads one calendar for viewing or editing, then fills in current details on its event
        // sources: profile attribute name and state, and the chosen holiday schemes.
        Optional<Calendar> calOptional = calendarDao.findById(companyId, calendarId);
        ServiceResponse<Calendar> response = new ServiceResponse<>();
        // The not-found message is returned when the user lacks access or when the calendar is
        // neither public nor created by this user.
        if (!(calOptional.isPresent() && loggedInUser.hasAccess()) || !(calOptional.get().getIsPublic() || loggedInUser.getAccountId()
                .equals(calOptional.get().getCreatedBy()))) {
            return response.addErrorMessage(i18n.getText(NOT_FOUNT));
        }
        Calendar calendar = calOptional.get();
        for (CalendarEventSource event : Optional.ofNullable(calendar.getEvents()).orElse(Collections.emptySet())) {
            if ("profileAttribute_event_data_bean".equals(event.getEventSource().getComponentId())) {
                // A blank start field is skipped. Attributes the DAO does not return leave the
                // event's name and flags unchanged.
                if (StringUtils.isNotBlank(event.getEventStartField())) {
                    Optional<ProfileAttribute> profileAttributeOpt =
                            profileAttributeDao.findProfileAttribute(companyId, NumberUtils.toLong(event.getEventStartField()));
                    if (profileAttributeOpt.isPresent()) {
                        // The deleted and active flags are copied so a caller can mark an event
                        // source whose attribute was removed or turned off.
                        event.setIsProfileAttributeDeleted(profileAttributeOpt.get().getDeleted());
                        event.setIsProfileAttributeActive(profileAttributeOpt.get().getActive());
                        event.setName(profileAttributeOpt.get().getName());
                    }
                }
            }

            if ("holiday_event_data_bean".equals(event.getEventSource().getComponentId())) {
                CalendarDataService dataService = BeanCreator.getBean("holiday_event_data_bean",
                        CalendarDataService.class);
                // Holiday scheme selections are not fields of the event source, so they are read
                // through the holiday data bean using the event source id.
                event.setSelectedHolidaySchemes(dataService.getCalendarEventHolidayScheme(companyId, event.getId()));
            }
        }
        response.setInstance(calendar);
        return response;
    }

    /**
     * Find a Valid Calendar by ID
     *
     * @param companyId  Long
     * @param calendarId Long
     * @return ServiceResponse holding the Calendar.
     */
    @Override
    public ServiceResponse<Calendar> getValidCalendar(final Long companyId, final User loggedInUser, final Long calendarId) {
        // Uses the DAO's user-aware lookup, then applies the same access and ownership test as
        // findById, without changing the events.
        Optional<Calendar> calOptional = calendarDao.getValidCalendar(companyId, calendarId, loggedInUser);
        ServiceResponse<Calendar> response = new ServiceResponse<>();
        if (!(calOptional.isPresent() && loggedInUser.hasAccess()) || !(calOptional.get().getIsPublic()
                || loggedInUser.getAccountId().equals(calOptional.get().getCreatedBy()))) {
            return response.addErrorMessage(i18n.getText(NOT_FOUNT));
        }
        Calendar calendar = calOptional.get();
        response.setInstance(calendar);
        return response;
    }

    /**
     * Returns one page of calendars, with each owner filled in from a single batch lookup of
     * creator account ids.
     */
    @Override
    @Transactional
    public Page<Calendar> getCalendarListByProjectId(Long companyId, final CalendarFilter filter, Pageable pageable) {
        // No access gives an empty page that still carries the requested paging.
        if (!filter.getLoggedInUser().hasAccess()) {
            return new PageImpl<>(Collections.emptyList(), pageable, 0);
        }

        Page<Calendar> calendars = calendarDao.findListByProjectId(companyId, filter, false, pageable);

        // A set removes repeated creator account ids, so each creator is fetched once.
        Set<String> accountIds = calendars.stream()
                .map(Calendar::getCreatedBy)
                .collect(Collectors.toCollection(HashSet::new));
        List<User> creators = userService.findByAccountIds(companyId, accountIds);
        // toMap expects one user per account id, and a repeated key throws IllegalStateException.
        // An empty result leaves the map null, and no owners are set.
        Map<String, User> creatorMap = CollectionUtils.isEmpty(creators) ? null :
                creators.stream().collect(Collectors.toMap(User::getAccountId, Function.identity()));
        for (Calendar calendar : calendars) {
            // Calendars whose creator was not returned keep their existing owner value.
            if (creatorMap != null && creatorMap.containsKey(calendar.getCreatedBy())) {
                calendar.setOwner(creatorMap.get(calendar.getCreatedBy()));
            }
        }
        return calendars;
    }

    /**
     * Builds the resource availability page from the profile-attribute and leave event sources on
     * the user's enabled calendars. The DAO does the paging and rendering using the ids, the
     * per-source display data and the view settings gathered here.
     */
    @Override
    @Transactional
    public Page<CalResourceAvailResponse> getResourceAvailData(Long companyId,
                                                              User loggedInUser,
                                                              String startDate,
                                                              String endDate,
                                                              PageRequest pageable) {

        if (!loggedInUser.hasAccess()) {
            return new PageImpl<>(Collections.emptyList(), pageable, 0);
        }
        ResourceViewSettingsVo resourceViewSettingsVo = getResAvailViewSettings(companyId, loggedInUser);

        // Filled in by getEventSourceIds. The map keys are event source ids, and each value holds
        // the component, color and tab name used to show that source's entries.
        List<Long> attrEventSrcIds = new ArrayList<>();
        List<Long> leaveEventSrcIds = new ArrayList<>();
        Map<Long, CalendarDataVo> evDataMap = new HashMap<>();

        List<Calendar> calendars = calendarDao.findByUserId(companyId, loggedInUser.getId(), true);

        getEventSourceIds(attrEventSrcIds, leaveEventSrcIds, evDataMap, calendars);

        // With no profile-attribute or leave sources, an empty page is returned before any further
        // queries.
        if (CollectionUtils.isEmpty(attrEventSrcIds) && CollectionUtils.isEmpty(leaveEventSrcIds)) {
            return new PageImpl<>(Collections.emptyList(), pageable, 0);
        }

        Optional<Setting> setting = settingDao.findByKey(companyId, SettingsEnum.LEAVE_ENABLED.getSetting());
        // A missing setting counts as leave disabled, and any stored value other than "true" in
        // some letter case also parses as false.
        boolean isLeaveEnabled = setting.isPresent() ? Boolean.parseBoolean(setting.get().getValue()) : Boolean.FALSE;

        // This uses the user's own company id instead of the companyId argument.
        List<Long> indirectRepoIds = userService.getIndirectReporters(loggedInUser.getCompanyId(), loggedInUser.getId());

        CalendarFilter filter = CalendarFilter.init()
                .startDate(startDate)
                .endDate(endDate)
                .isLeaveEnabled(isLeaveEnabled)
                .attrEventSrcIds(attrEventSrcIds)
                .leaveEventSrcIds(leaveEventSrcIds)
                .indirectRepoIds(indirectRepoIds)
                .build();

        // The year is taken from the filter's parsed start date using the default time zone and
        // locale, and passed on as a decimal string.
        java.util.Calendar current = java.util.Calendar.getInstance();
        current.setTime(filter.getStartDate());
        String currentYear = String.valueOf(current.get(java.util.Calendar.YEAR));

        filter.setCurrentYear(currentYear);

        return calendarDao.getResourceAvailData(companyId, loggedInUser, calendars, pageable, evDataMap, filter, resourceViewSettingsVo);
    }

    /**
     * Reads the user's resource view options from a JSON array in the stored setting. Later
     * entries override earlier ones for each non-null flag. Without a stored setting, holidays and
     * weekly offs are both shown.
     */
    private ResourceViewSettingsVo getResAvailViewSettings(final Long companyId, final User loggedInUser) {
        ResourceViewSettingsVo resourceViewSettingsVo = new ResourceViewSettingsVo();

        // 11 is the user settings type of the resource view
        Optional<UserSettings> userSettingOpt = userSettingsService.findByUserIdType(companyId, loggedInUser.getId(),
                11L);
        if (userSettingOpt.isPresent()) {

            ResourceViewSettingsVo[] resourceViewSettingsVoArray = CustomObjectMapper.getObject(
                    userSettingOpt.get().getValue(), ResourceViewSettingsVo[].class);
            // If the stored value does not parse into an array, or every entry leaves a flag null,
            // that flag stays as the new object created it.
            if (resourceViewSettingsVoArray != null) {
                for (ResourceViewSettingsVo rs : resourceViewSettingsVoArray) {
                    if (rs.isShowHolidays() != null) {
                        resourceViewSettingsVo.setShowHolidays(rs.isShowHolidays());
                    }
                    if (rs.isShowWeeklyOffs() != null) {
                        resourceViewSettingsVo.setShowWeeklyOffs(rs.isShowWeeklyOffs());
                    }
                }
            }
        } else {
            resourceViewSettingsVo.setShowHolidays(Boolean.TRUE);
            resourceViewSettingsVo.setShowWeeklyOffs(Boolean.TRUE);
        }
        return resourceViewSettingsVo;
    }

    /**
     * Walks the enabled calendars, with a null enabled flag counting as disabled, and sends each
     * event source to setEventSourceIds. A null or empty calendar list leaves the lists and the
     * map unchanged.
     */
    private void getEventSourceIds(List<Long> attrEventSrcIds,
                                   List<Long> leaveEventSrcIds,
                                   Map<Long, CalendarDataVo> evDataMap,
                                   List<Calendar> calendars) {


        if (!CollectionUtils.isEmpty(calendars)) {
            for (Calendar cal : calendars) {
                if (!Boolean.TRUE.equals(cal.getEnabled())) {
                    continue;
                }
                for (CalendarEventSource event : Optional.ofNullable(cal.getEvents()).orElse(Collections.emptySet())) {
                    setEventSourceIds(attrEventSrcIds, leaveEventSrcIds, evDataMap, cal, event);
                }
            }
        }
    }

    /**
     * Adds the source id to the list for its component type and records its display data. Sources
     * of any other component, holiday included, are left out of both lists and the map.
     */
    private void setEventSourceIds(List<Long> attrEventSrcIds, List<Long> leaveEventSrcIds,
                                   Map<Long, CalendarDataVo> evDataMap, Calendar cal, CalendarEventSource event) {
        boolean setOtherData = false;
        if ("profileAttribute_event_data_bean".equals(event.getEventSource().getComponentId())) {
            attrEventSrcIds.add(event.getId());
            setOtherData = true;
        }
        if ("leave_event_data_bean".equals(event.getEventSource().getComponentId())) {
            leaveEventSrcIds.add(event.getId());
            setOtherData = true;
        }
        if (setOtherData) {
            // The display data comes from the owning calendar's color and the translated name of
            // the event source, so entries from the same source look the same on the page.
            CalendarDataVo calVo = new CalendarDataVo();
            calVo.setComponentId(event.getEventSource().getComponentId());
            calVo.setColorCode(cal.getColorCode());
            calVo.setEventTabName(i18n.getText(event.getEventSource().getI18nKey()));
            evDataMap.put(event.getId(), calVo);
        }

    }

    @Override
    @Transactional
    public void deleteSharingTeam(Long companyId, Long teamId) {
        // Delegates to the DAO, which takes the team out of calendar sharing within the company.
        calendarDao.deleteSharingTeam(companyId, teamId);
    }
}
