/*
 * Stores calendars and their related rows: owner memberships, event-source links with their
 * selected users and teams, and per-source user-status lists. Create and update write the calendar
 * row through Active Objects, then createCalendarRelatedEntries adds or refreshes the related
 * rows. Reads run on a read-only TransactionalExecutor connection. One JdbcQuery loads the
 * calendars, then setCalendarUsers, setCalendarEventSource and setCalendarUserStauses each fetch
 * the children of all loaded ids with one IN query and attach them by id. getResourceAvailData
 * pages the users covered by chosen event sources, builds each user's calendar entries, and swaps
 * placeholder tokens in the generated SQL for dialect-specific expressions.
 */
package com.lantetia.apps.server.persistence.dao.calendar;

import com.lantetia.apps.persistence.dao.calendar.CalendarDao;
import com.lantetia.apps.persistence.dao.event.EventSourceDao;
import com.lantetia.apps.persistence.entity.calendar.Calendar;
import com.lantetia.apps.persistence.entity.calendar.CalendarEventSource;
import com.lantetia.apps.persistence.entity.calendar.CalendarEventUserStatus;
import com.lantetia.apps.persistence.entity.calendar.CalendarUsers;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttribute;
import com.lantetia.apps.persistence.entity.event.EventSource;
import com.lantetia.apps.server.persistence.ao.JdbcQuery;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.CalendarBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.CalendarEventBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.CalendarEventUserStatusBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.CalendarUsersBuilder;
import com.lantetia.apps.server.persistence.ao.db.resultbuilder.UserProfileAttributeBuilder;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.calendar.CalendarEntity;
import com.lantetia.apps.server.persistence.entity.calendar.CalendarEventSourceEntity;
import com.lantetia.apps.server.persistence.entity.calendar.CalendarEventSourceSelectedTeamsEntity;
import com.lantetia.apps.server.persistence.entity.calendar.CalendarEventSourceSelectedUsersEntity;
import com.lantetia.apps.server.persistence.entity.calendar.CalendarEventUserStatusEntity;
import com.lantetia.apps.server.persistence.entity.calendar.CalendarUsersEntity;
import com.lantetia.apps.server.persistence.entity.directory.ProfileAttributeEntity;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserProfileAttributeEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserTeamEntity;
import com.lantetia.apps.server.persistence.entity.event.EventSourceEntity;
import com.lantetia.apps.service.calendar.CalendarDataService;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.StringSplitter;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.calendar.CalResourceAvailResponse;
import com.lantetia.apps.vo.calendar.CalendarDataVo;
import com.lantetia.apps.vo.calendar.CalendarEventSourceVo;
import com.lantetia.apps.vo.calendar.CalendarEventUserStatusVo;
import com.lantetia.apps.vo.calendar.CalendarFilter;
import com.lantetia.apps.vo.calendar.CalendarVo;
import com.lantetia.apps.vo.calendar.ResourceViewSettingsVo;
import com.lantetia.apps.vo.directory.TeamVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.rdbms.TransactionalExecutor;
import com.atlassian.sal.api.rdbms.TransactionalExecutorFactory;
import com.google.common.base.Functions;
import com.google.common.collect.Iterables;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class CalendarDaoImpl implements CalendarDao<Calendar> {

	private Logger logger = LoggerFactory.getLogger(CalendarDaoImpl.class);
	
	/**
	 * Active Objects handle used for entity create, get, find, count and delete, and passed to
	 * every JdbcQuery built here so it can resolve table and column names.
	 */
	private final ActiveObjects ao;

	/**
	 * Supplies the current user to AOUtils when create and modify audit fields are stamped.
	 */
	private final AuthenticationContext authContext;

	/**
	 * Resolves an event-source component id to its stored EventSource row in
	 * createCalendarRelatedEntries.
	 */
	private final EventSourceDao<EventSource> eventSourceDao;

	/**
	 * Creates the executors whose JDBC connection all raw-SQL read paths use; each read opens its
	 * own read-only executor.
	 */
	private final TransactionalExecutorFactory executorFactory;

	/**
	 * SQL fragments carry their own surrounding spaces, so they can be appended between column
	 * names and placeholders without extra padding.
	 */
	private static final String IS_NULL = " IS NULL";

	private static final String AND = " AND ";

	/**
	 * Token put into the users query WHERE clause as EXISTS (token). replaceResourceAvailQueries
	 * swaps it for the attribute event-source subquery text after getSql has produced the outer
	 * SQL.
	 */
	private static final String ATTR_EVE_SOURCE_SUBQUERY = "$ATTR_EVE_SOURCE_SUBQUERY$";

	/**
	 * Same role as ATTR_EVE_SOURCE_SUBQUERY, but for the leave event-source subquery, which is
	 * only added when leave is enabled in the filter.
	 */
	private static final String LEAVE_EVE_SOURCE_SUBQUERY = "$LEAVE_EVE_SOURCE_SUBQUERY$";

	/**
	 * Token ending the WHERE clause of buildUserStatusQuery. It is later replaced by a
	 * dialect-specific test of whether u.STATUS occurs inside ceus.USER_STATUS.
	 */
	private static final String USER_STATUS_FIELD_QUERY = "$USER_STATUS_FIELD_QUERY$";

	/**
	 * Token replaced by the uattr DATETIME_VALUE formatted as month-day text, compared with the
	 * "MM-dd" strings bound in buildUserAttrQuery.
	 */
	private static final String DATE_MONTH_FIELD_QUERY = "$DATE_MONTH_FIELD_QUERY$";

	/**
	 * Token replaced by the year of uattr DATETIME_VALUE, compared with filter.getCurrentYear() in
	 * buildUserAttrQuery.
	 */
	private static final String YEAR_FIELD_QUERY = "$YEAR_FIELD_QUERY$";

	/**
	 * Table aliases shared by the outer queries and their correlated subqueries. Subquery text
	 * refers to the outer row by these names, so the alias registered on each JdbcQuery must
	 * match.
	 */
	private static final String UATTR_ALIAS = "uattr";

	private static final String CALSRC_ALIAS = "calsrc";

	private static final String ATTR_ALIAS = "attr";

	private static final String CEUS_ALIAS = "ceus";

	/**
	 * CASE fragments used by buildUserAttrQuery and checkIsEditViewPermission to build 1/0
	 * permission results.
	 */
	private static final String THEN_1 = " THEN  1 ";

	private static final String CAST = "CAST";

	private static final String GREATER_THAN_0 = " > 0 ";

	@Inject
	public CalendarDaoImpl(
			final ActiveObjects ao,
			final AuthenticationContext authContext,
			final EventSourceDao<EventSource> eventSourceDao,
			@ComponentImport final TransactionalExecutorFactory executorFactory) {
		this.ao = ao;
		this.authContext = authContext;
		this.eventSourceDao = eventSourceDao;
		this.executorFactory = executorFactory;
	}

	/**
	 * Counts other calendars with no project created by the same creator whose name matches
	 * case-insensitively. The name column is wrapped in LOWER and the bound value is lower-cased
	 * in Java, so "Team" and "team" both compare as "team". A vo without an id binds 0L to the "ID
	 * != ?" test, so a new calendar is checked against every row of that creator.
	 */
	@Override
	public boolean checkDuplicateByName(final Long companyId, final CalendarVo calendarVo) {

		final StringBuilder q = new StringBuilder();
		q.append("LOWER(\"").append("name".toUpperCase()).append('"');
		q.append(") = ? AND ");
		q.append("id".toUpperCase()).append(" != ? AND ");
        q.append("project_id".toUpperCase()).append(IS_NULL).append(" AND ");
        q.append("created_by".toUpperCase()).append(" = ? ");
        final Query query = Query.select().where(q.toString(), new Object[] { calendarVo.getName().toLowerCase(),
				calendarVo.getId() != null ? calendarVo.getId(): 0L, calendarVo.getCreatedBy() });

		final int total = ao.count(CalendarEntity.class, query);
		return total > 0;
	}

	/**
	 * Inserts the calendar row with name, colour and public flag, stamps audit fields and converts
	 * the entity to a Calendar. It then hands that Calendar to createCalendarRelatedEntries, which
	 * decides between first-time and edit handling from calendarVo's id.
	 */
	@Override
	public Calendar create(final Long companyId, final CalendarVo calendarVo) {

		final CalendarEntity entity = ao.create(CalendarEntity.class, new DBParam("name".toUpperCase(), calendarVo.getName())
				,new DBParam("color_code".toUpperCase(), calendarVo.getColorCode())
				,new DBParam("is_public".toUpperCase(), calendarVo.getIsPublic())
				);

		AOUtils.setAuditInfoOnCreate(entity, authContext);
		Calendar calendar = TransformUtils.toCalendarImpl(entity);
		calendar = createCalendarRelatedEntries(calendarVo, calendar);
		return calendar;
	}

	/**
	 * Writes the rows hanging off a calendar and returns the same Calendar with its users, event
	 * sources and user statuses set. isEdit is true only for a vo id greater than 0. On edit,
	 * existing link and status rows are looked up and updated in place instead of being inserted
	 * again. The owner membership row is written only when not editing.
	 */
	private Calendar createCalendarRelatedEntries(final CalendarVo calendarVo, Calendar calendar) {

		final boolean isEdit = Optional.ofNullable(calendarVo.getId())
				.map(id -> id > 0)
				.orElse(false);

		if(!isEdit) {

			// The owner membership is enabled from the start. If the vo has no created user,
			// USER_ID is written as null.
			final CalendarUsersEntity calendarUserEntity = ao.create(CalendarUsersEntity.class, new DBParam("enabled".toUpperCase(), Boolean.TRUE)
					,new DBParam("user_id".toUpperCase(), calendarVo.getCreatedUser() != null ? calendarVo.getCreatedUser().getId() : null)
					,new DBParam("calendar_id".toUpperCase(), calendar.getId())
			);
			AOUtils.setAuditInfoOnCreate(calendarUserEntity, authContext);
			calendar.addCalendarUser(TransformUtils.toCalendarUsersImpl(calendarUserEntity));
		}

		if(calendarVo.getEvents() != null) {
			final Set<CalendarEventSource> events = new HashSet<>();
			for (final CalendarEventSourceVo e : calendarVo.getEvents()) {

				// Every component id in the vo must resolve to a stored event source; Optional.get
				// throws NoSuchElementException otherwise.
				final Optional<EventSource> dbeventSource = eventSourceDao.findByComponentId(calendarVo.getCompanyId(),
						e.getEventSource().getComponentId());

				final EventSourceEntity eventSourceentity = ao.get(EventSourceEntity.class, dbeventSource.get().getId());

				Boolean isEventExist = false;
				CalendarEventSource calendarEventSource = null;
				if(isEdit) {
					// Leave and holiday sources are matched by calendar and source alone. The
					// profile-attribute source is also matched on the start field, so links for
					// different attributes of the same source stay distinct rows. Other component
					// ids find nothing and are always inserted as new links.
					if(eventSourceentity.getComponentId().equals("leave_event_data_bean") || eventSourceentity.getComponentId().equals("holiday_event_data_bean")) {
						CalendarEventSourceEntity[] entities = ao.find(CalendarEventSourceEntity.class,
								Query.select().where("calendar_id".toUpperCase() + " = ? AND "
												+"event_source_id".toUpperCase() + " = ?"
										,new Object[]{calendar.getId() ,dbeventSource.get().getId()}));

						if(entities.length > 0) {
							CalendarEventSourceEntity  entity = entities[0];
							calendarEventSource = TransformUtils.toCalendarEventSourceImpl(entity);
						}
					} else if(eventSourceentity.getComponentId().equals("profileAttribute_event_data_bean")) {
						CalendarEventSourceEntity[] entities = ao.find(CalendarEventSourceEntity.class,
								Query.select().where("calendar_id".toUpperCase() + " = ? AND "
										+"event_source_id".toUpperCase() + " = ? AND "
										+"event_start_field".toUpperCase() + " = ?"
										,new Object[]{calendar.getId() ,dbeventSource.get().getId(), e.getEventStartField()}));

						if(entities.length > 0) {
							CalendarEventSourceEntity  entity = entities[0];
							calendarEventSource = TransformUtils.toCalendarEventSourceImpl(entity);
						}

					}

					// An existing link is reused only when a row was found and has a positive id.
					if(calendarEventSource != null && calendarEventSource.getId() > 0) {
						isEventExist = true;
					}
				}

				CalendarEventSource ces = null;
				CalendarEventSourceEntity entity = null;

				// Reloads the entity by id because the transformed object cannot be saved. Start
				// field and recurring flag change only for the profile-attribute source, and the
				// view type is overwritten only when the vo supplies one.
				if(isEventExist) {
					entity = ao.get(CalendarEventSourceEntity.class, calendarEventSource.getId());
					final CalendarEntity calendarEntity = ao.get(CalendarEntity.class, calendar.getId());
					entity.setCalendar(calendarEntity);
					entity.setEventSource(eventSourceentity);

					if(eventSourceentity.getComponentId().equals("profileAttribute_event_data_bean")) {
						entity.setEventStartField(e.getEventStartField());
						entity.setRecurring(e.getRecurring());
					}

					if(e.getViewUserType() != null) {
						entity.setViewUserType(e.getViewUserType());
					}
					AOUtils.setAuditInfoOnModify(entity, authContext);

					entity.save();
					ces = TransformUtils.toCalendarEventSourceImpl(entity);
					events.add(ces);

				} else {
					// New link rows store the start field and recurring flag only for the
					// profile-attribute source and null for the rest. A missing view type defaults
					// to VIEW_USER_TYPE_ALL.
					entity = ao.create(CalendarEventSourceEntity.class,
							new DBParam("calendar_id".toUpperCase(), calendar.getId())
							, new DBParam("event_source_id".toUpperCase(), eventSourceentity.getId())
							, new DBParam("event_start_field".toUpperCase(), eventSourceentity.getComponentId().equals("profileAttribute_event_data_bean") ? e.getEventStartField() : null)
							, new DBParam("recurring".toUpperCase(), eventSourceentity.getComponentId().equals("profileAttribute_event_data_bean") ? e.getRecurring() : null)
							, new DBParam("view_user_type".toUpperCase(), e.getViewUserType() != null ? e.getViewUserType() : CalendarEventSourceVo.VIEW_USER_TYPE_ALL)
					);
					AOUtils.setAuditInfoOnCreate(entity, authContext);
					ces = TransformUtils.toCalendarEventSourceImpl(entity);
				}

				// A selected user is kept only when the vo holds status lists and the first list
				// for this event source contains the user's stored status. For example, if that
				// list splits to [1, 2], a user with status 3 is dropped. With no matching list,
				// userStatuses stays null and no user is kept. Users with id 0 or less are
				// skipped.
				if(e.getSelectedUsers() != null) {
					final Set<User> users = new HashSet<>();
					String userStatus = "";
					List<Integer> userStatuses = null;
					for(UserVo u : e.getSelectedUsers()) {
						if(u.getId() > 0) {
							if(CollectionUtils.isNotEmpty(calendarVo.getEventUserStatus())) {
								for(CalendarEventUserStatus status : calendarVo.getEventUserStatus()) {
									if(status.getEventSource().getComponentId().equals(e.getEventSource().getComponentId())) {
										userStatus = status.getUserStatus();
										userStatuses = StringSplitter.splitToIntegerList(userStatus);
										break;
									}
								}

								final UserEntity userEntity = ao.get(UserEntity.class, u.getId());
								if(userStatuses != null && userStatuses.contains(userEntity.getStatus())) {
									users.add(TransformUtils.toUserFromEntity(userEntity));
								}
							}
						}
					}
					ces.setSelectedUsers(users);
				} else {
					ces.setSelectedUsers(null);
				}
				// Inserts one selected-user row per kept user. update has already removed the old
				// rows for existing links, so the result replaces the previous selection.
				createCalendarEventSourceUsers(ces);

				// Teams have no status filter: each id above 0 is loaded and added. A null team
				// list leaves the link without selected teams.
				if(e.getSelectedTeams() != null) {
					final Set<Team> teams = new HashSet<>();
					for(TeamVo t : e.getSelectedTeams()) {
						if(t.getId() > 0) {
							final TeamEntity userEntity= ao.get(TeamEntity.class, t.getId());
							teams.add(TransformUtils.toTeamImpl(userEntity));
						}
					}
					ces.setSelectedTeams(teams);
				} else {
					ces.setSelectedTeams(null);
				}
				createCalendarEventSourceTeams(ces);

				events.add(ces);
			}
			calendar.setEvents(events);
		}

		// Stores status lists only for the leave and profile-attribute sources. A source linked to
		// the calendar is matched through calendar.getEvents(). Leave gets a status row even
		// without a link, and an unlinked profile-attribute source gets one only when the creating
		// user is an admin. On edit, an existing row for the same calendar and source is updated
		// instead of inserting a second one.
		if(calendarVo.getEventUserStatus() != null) {
			final Set<CalendarEventUserStatus> calEveUserStatusList = new HashSet<>();
			for(final CalendarEventUserStatusVo calEveUserStatusVo : calendarVo.getEventUserStatus()) {
				Boolean isCalendarEvent = Boolean.FALSE;
				final Optional<EventSource> dbeventSource = eventSourceDao.findByComponentId(calendarVo.getCompanyId(),
						calEveUserStatusVo.getEventSource().getComponentId());

				CalendarEventUserStatus calEveUserStatus = null;
				CalendarEventUserStatus dbCalendarEventUserStatus = null;

				if(isEdit) {
					CalendarEventUserStatusEntity[] entities = ao.find(CalendarEventUserStatusEntity.class,
							Query.select().where("calendar_id".toUpperCase() + " = ? AND "
											+"event_source_id".toUpperCase() + " = ?"
									,new Object[]{calendar.getId() ,dbeventSource.get().getId()}));

					if(entities.length > 0) {
						final CalendarEventUserStatusEntity  entity = entities[0];
						dbCalendarEventUserStatus = TransformUtils.toCalendarEventUserStatusImpl(entity);
					}
				}
				// The break stops at the first linked source with the same component id, so at
				// most one status row is written per vo entry in this loop.
				for(final CalendarEventSource calEventSource : calendar.getEvents()) {
					if(calEveUserStatusVo.getEventSource().getComponentId().equals(calEventSource.getEventSource().getComponentId())
							&&
							(
									calEventSource.getEventSource().getComponentId().equals("leave_event_data_bean")
									|| calEventSource.getEventSource().getComponentId().equals("profileAttribute_event_data_bean")
							)) {
						isCalendarEvent = Boolean.TRUE;
						if(dbCalendarEventUserStatus != null) {
							calEveUserStatus = updateCalendarEventUserStatus(calendar.getId()
									, calEventSource.getEventSource().getId()
									, calEveUserStatusVo.getUserStatus()
									, dbCalendarEventUserStatus, dbeventSource.get());
						} else {
							calEveUserStatus = createCalendarEventUserStatus(calendar.getId()
									, calEventSource.getEventSource().getId()
									, calEveUserStatusVo.getUserStatus());
						}
						calEveUserStatusList.add(calEveUserStatus);
						break;
					}
				}

				if(isCalendarEvent == Boolean.FALSE && calEveUserStatusVo.getEventSource().getComponentId().equals("leave_event_data_bean")) {
					if(dbCalendarEventUserStatus != null) {
						calEveUserStatus = updateCalendarEventUserStatus(calendar.getId(), dbeventSource.get().getId(), calEveUserStatusVo.getUserStatus(), dbCalendarEventUserStatus, dbeventSource.get());
					} else {
						calEveUserStatus = createCalendarEventUserStatus(calendar.getId(), dbeventSource.get().getId(), calEveUserStatusVo.getUserStatus());
					}
					calEveUserStatusList.add(calEveUserStatus);
				} else if(isCalendarEvent == Boolean.FALSE && calEveUserStatusVo.getEventSource().getComponentId().equals("profileAttribute_event_data_bean")) {
					if(calendarVo.getCreatedUser().isAdmin()) {
						if(dbCalendarEventUserStatus != null) {
							calEveUserStatus = updateCalendarEventUserStatus(calendar.getId(), dbeventSource.get().getId(), calEveUserStatusVo.getUserStatus(), dbCalendarEventUserStatus, dbeventSource.get());
						} else {
							calEveUserStatus = createCalendarEventUserStatus(calendar.getId(), dbeventSource.get().getId(), calEveUserStatusVo.getUserStatus());
						}
						calEveUserStatusList.add(calEveUserStatus);
					}
				}

			}
			calendar.setEventUserStatus(calEveUserStatusList);
		}
		return calendar;
	}

	/**
	 * Inserts a status row holding the raw status text from the vo, stamps audit fields and
	 * returns its transformed copy.
	 */
	private CalendarEventUserStatus createCalendarEventUserStatus(final Long calendarId, final Long eventSourceId, final String userStatus) {
		final CalendarEventUserStatusEntity entity = ao.create(CalendarEventUserStatusEntity.class,
				new DBParam("calendar_id".toUpperCase(), calendarId)
				, new DBParam("event_source_id".toUpperCase(), eventSourceId)
				, new DBParam("user_status".toUpperCase(), userStatus)
		);
		AOUtils.setAuditInfoOnCreate(entity, authContext);
		return TransformUtils.toCalendarEventUserStatusImpl(entity);
	}

	/**
	 * Loads the stored row by its id, points it at the calendar and at dbeventSource, replaces the
	 * status text, stamps modify audit fields and saves.
	 */
	private CalendarEventUserStatus updateCalendarEventUserStatus(final Long calendarId, final Long eventSourceId, final String userStatus, final CalendarEventUserStatus dbCalendarEventUserStatus, final EventSource dbeventSource) {
		final CalendarEventUserStatusEntity entity = ao.get(CalendarEventUserStatusEntity.class, dbCalendarEventUserStatus.getId());
		final EventSourceEntity eventSourceentity = ao.get(EventSourceEntity.class, dbeventSource.getId());
		final CalendarEntity calendarEntity = ao.get(CalendarEntity.class, calendarId);
		entity.setCalendar(calendarEntity);
		entity.setEventSource(eventSourceentity);
		entity.setUserStatus(userStatus);
		AOUtils.setAuditInfoOnModify(entity, authContext);
		entity.save();
		return TransformUtils.toCalendarEventUserStatusImpl(entity);
	}

	/**
	 * Adds one join row per selected user of the link. A null set writes nothing, and rows already
	 * present are not checked for.
	 */
	private void createCalendarEventSourceUsers(CalendarEventSource calendarEventSource) {
		if(calendarEventSource.getSelectedUsers() != null) {
			for(User u : calendarEventSource.getSelectedUsers()) {
				ao.create(CalendarEventSourceSelectedUsersEntity.class,
						new DBParam("user_id".toUpperCase(), u.getId())
						, new DBParam("cal_eve_src_id".toUpperCase(), calendarEventSource.getId())
				);
			}
		}
	}

	/**
	 * Adds one join row per selected team of the link; same rules as
	 * createCalendarEventSourceUsers.
	 */
	private void createCalendarEventSourceTeams(CalendarEventSource calendarEventSource) {
		if(calendarEventSource.getSelectedTeams() != null) {
			for(Team t : calendarEventSource.getSelectedTeams()) {
				ao.create(CalendarEventSourceSelectedTeamsEntity.class,
						new DBParam("team_id".toUpperCase(), t.getId())
						, new DBParam("cal_eve_src_id".toUpperCase(), calendarEventSource.getId())
				);
			}
		}
	}

	/**
	 * Saves name, colour and public flag, then rebuilds the related rows. When a public calendar
	 * becomes private, every membership except the creator's is deleted. Selected-user and
	 * selected-team rows of all current links are removed before createCalendarRelatedEntries
	 * writes the new ones. Link rows no longer in the vo are not deleted here.
	 */
	@Override
	public Calendar update(final Long companyId, final CalendarVo calendarVo) {

		final CalendarEntity entity = ao.get(CalendarEntity.class, calendarVo.getId());
		if (entity != null) {

			if(entity.getIsPublic() != null && Boolean.TRUE.equals(entity.getIsPublic()) && Boolean.FALSE.equals(calendarVo.getIsPublic())) {

				final Query query = Query.select().where("calendar_id".toUpperCase() + " = ? ", new Object[]{ entity.getId() });
				final CalendarUsersEntity[] userEntities = ao.find(CalendarUsersEntity.class, query);
				for (final CalendarUsersEntity cu : userEntities) {
					if(!cu.getUser().getId().equals(calendarVo.getCreatedUser().getId())) { //except owner
						ao.delete(cu);
					}
				}
			}

			entity.setName(calendarVo.getName());
			entity.setColorCode(calendarVo.getColorCode());
			entity.setIsPublic(calendarVo.getIsPublic());
			AOUtils.setAuditInfoOnModify(entity, authContext);
			entity.save();

		}
		// Transforms the saved entity so calendar.getEvents() lists the stored links, which the
		// cleanup loop below needs.
		Calendar calendar = TransformUtils.toCalendarImpl(entity);

		for(CalendarEventSource ces : calendar.getEvents()) {
			deleteCalendarEventSourceUsers(ces.getId());
			deleteCalendarEventSourceTeams(ces.getId());
		}

		calendar = createCalendarRelatedEntries(calendarVo, calendar);
		return calendar;
	}

	private void deleteCalendarEventSourceUsers(Long calendarEventSourceId) {

		final Query query = Query.select().where("cal_eve_src_id".toUpperCase() + " = ? ", new Object[]{ calendarEventSourceId });
		final CalendarEventSourceSelectedUsersEntity[] entities = ao.find(CalendarEventSourceSelectedUsersEntity.class, query);
		for (final CalendarEventSourceSelectedUsersEntity entity : entities) {
			ao.delete(entity);
		}
	}

	private void deleteCalendarEventSourceTeams(Long calendarEventSourceId) {

		final Query query = Query.select().where("cal_eve_src_id".toUpperCase() + " = ? ", new Object[]{ calendarEventSourceId });
		final CalendarEventSourceSelectedTeamsEntity[] entities = ao.find(CalendarEventSourceSelectedTeamsEntity.class, query);
		for (final CalendarEventSourceSelectedTeamsEntity entity : entities) {
			ao.delete(entity);
		}
	}

	/**
	 * Deletes children before the calendar row so no membership, link, selected user, selected
	 * team or status row still points at it: memberships, then each link through
	 * deleteCalendarEventSource, then status rows, then the calendar. An unknown id does nothing.
	 */
	@Override
	public void delete(final Long companyId, final Long calendarId) {
		final CalendarEntity entity = ao.get(CalendarEntity.class, calendarId);
		if (entity != null) {

			final Query query = Query.select().where("calendar_id".toUpperCase() + " = ? ", new Object[]{ entity.getId() });
			final CalendarUsersEntity[] userEntities = ao.find(CalendarUsersEntity.class, query);
			for (final CalendarUsersEntity cu : userEntities) {
				ao.delete(cu);
			}

			for (final CalendarEventSourceEntity ces : entity.getEvents()) {
				deleteCalendarEventSource(companyId, ces.getId());
			}

			for (final CalendarEventUserStatusEntity cus : entity.getEventUserStatus()) {
				deleteCalendarEventUserStatus(cus.getId());
			}

			ao.delete(entity);
		}
	}

	/**
	 * Returns all calendars with no project that the user has a membership row for, sorted by
	 * name. It asks for page 0 of size Integer.MAX_VALUE, so the single page holds every match.
	 */
	@Override
	public List<Calendar> findByUserId(final Long companyId, final Long userId, final boolean setData) {

		final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection ->
		{
                String sortBy = "name";
				Sort.Direction dir = Sort.Direction.ASC;
				Sort sort = Sort.by(dir, sortBy);
				final PageRequest req = PageRequest.of(0, Integer.MAX_VALUE, sort);
				final Page<Calendar> calendars = getCalendarList(connection, userId, setData, req);
				return calendars.getContent();
		});

	}

	/**
	 * Lists calendars with no project that the logged-in user has a membership row for, filtered
	 * by type ids and paged. Type 1 adds "created by my account id" and type 2 adds "created by
	 * someone else and public"; other ids add nothing. With types [1, 2] the clause becomes "AND
	 * (C.CREATED_BY = ? OR C.CREATED_BY != ? AND C.IS_PUBLIC = ?)", and AND binding tighter than
	 * OR keeps the second condition whole. Errors are logged and the page holds what loaded before
	 * the failure.
	 */
	@Override
	public Page<Calendar> findListByProjectId(final Long companyId, final CalendarFilter filter, final boolean setData, final Pageable pageable) {

		final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection ->
		{
			final List<Calendar> calendars = new ArrayList<>();
			int total = 0;

			StringBuilder on;

			try {
					String fields = StringUtils.join(CalendarBuilder.getFields(), ", ");
					final JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
					query.alias(CalendarEntity.class, "C");

					// CREATED_BY holds the creator's user key, so the user table is left-joined on
					// KEY rather than ID.
					on = new StringBuilder();
					on.append("C").append(".").append("created_by".toUpperCase());
					on.append(" = ");
					on.append("U").append(".").append("key".toUpperCase());
					query.join(UserEntity.class, on.toString(), "LEFT").alias(UserEntity.class, "U");

					final StringBuilder qStr = new StringBuilder();
					final List<Object> params = new ArrayList<>();
					final StringBuilder order = new StringBuilder();

					// The membership join is left, but the USER_ID condition below keeps only
					// calendars the user belongs to.
					on = new StringBuilder();
					on.append("C").append(".").append("id".toUpperCase());
					on.append(" = ");
					on.append("CU").append(".").append("calendar_id".toUpperCase());
					query.join(CalendarUsersEntity.class, on.toString(), "LEFT").alias(CalendarUsersEntity.class, "CU");

					qStr.append("C").append(".").append("project_id".toUpperCase()).append(IS_NULL);
					qStr.append(AND);
					qStr.append("CU").append(".").append("user_id".toUpperCase()).append(" = ").append("?");
					params.add(filter.getLoggedInUser().getId());

					final List<String> restrictions = new ArrayList<>();

					if(CollectionUtils.isNotEmpty(filter.getTypeIds())) {
						for(Integer type: filter.getTypeIds()) {
							// own calendars
							if(type.equals(1)) {
								final StringBuilder ownerConditions = new StringBuilder();
								ownerConditions.append("C").append(".").append("created_by".toUpperCase());
								ownerConditions.append(" = ").append("?");
								params.add(filter.getLoggedInUser().getAccountId());
								restrictions.add(ownerConditions.toString());
							}

							// public calendars shared by others
							if(type.equals(2)) {
								final StringBuilder sharedConditions = new StringBuilder();
								sharedConditions.append("C").append(".").append("created_by".toUpperCase());
								sharedConditions.append(" != ").append("?");
								params.add(filter.getLoggedInUser().getAccountId());

								sharedConditions.append(AND);

								sharedConditions.append("C").append(".").append("is_public".toUpperCase());
								sharedConditions.append(" = ").append("?");
								params.add(Boolean.TRUE);

								restrictions.add(sharedConditions.toString());
							}
						}
					}

					// Parameters were appended in the same order as their placeholders, so
					// restrictions can be joined without reordering.
					if(!restrictions.isEmpty()) {
						qStr.append(" AND (");
						qStr.append(String.join(" OR ", restrictions));
						qStr.append(")");
					}

					// The total is counted before offset, limit and order are set, so it covers
					// every match and not just one page.
					query.where(qStr.toString(), params.toArray()).distinct();
					total = ao.count(CalendarEntity.class, query);

					if (pageable != null) {

						query.setOffset((int)pageable.getOffset());
						query.setLimit(pageable.getPageSize());

						Sort sort = pageable.getSort();
						if (sort == null) {
							sort = Sort.by(Sort.Direction.ASC, "name");
						}

						// Each sort property is mapped to a CalendarEntity column through
						// AOUtils.getFieldName. Properties without a column are dropped instead of
						// failing the query.
						for (final Sort.Order o : sort) {
							final String prop = o.getProperty();
							final Sort.Direction dir = o.getDirection();
							final String colName = AOUtils.getFieldName(prop, CalendarEntity.class);
							if (StringUtils.isNotBlank(colName)) {
								if (order.length() > 0) {
									order.append(",");
								}
								order.append(colName).append(" ").append(dir.toString().toUpperCase());
							}
						}

						if (order.length() > 0) {
							query.order(order.toString());
						}
					}

					final String sql = query.getSql(CalendarEntity.class);
					getCalendarList(connection, sql, query, calendars);
					setCalendarUsers(connection, calendars);
					setCalendarEnabled(calendars, filter.getLoggedInUser().getId());

					// Event sources and status lists are loaded only when setData is true, saving
					// two extra queries for callers that only need the list.
					if(setData) {
						setCalendarEventSource(connection, calendars);
						setCalendarUserStauses(connection, calendars);
					}

			} 
			catch (Exception ex)
			{
				logger.error("Error in findListByProjectId", ex);
			}

			return new PageImpl<>(calendars, pageable, total);
		});
	}

	/**
	 * Same query as findListByProjectId for one user id, without type restrictions. It returns a
	 * page whose total is counted before paging. Errors are logged and whatever loaded before the
	 * failure is returned.
	 */
	private Page<Calendar> getCalendarList(final Connection connection, final Long userId, final boolean setData, final Pageable pageable) {

			List<Calendar> calendars = new ArrayList<>();

			int totalCount = 0;

			StringBuilder on;

			try {
			    final String fields = StringUtils.join(CalendarBuilder.getFields(), ", ");
			    final JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
				query.alias(CalendarEntity.class, "C");

				on = new StringBuilder();
				on.append("C").append(".").append("created_by".toUpperCase());
				on.append(" = ");
				on.append("U").append(".").append("key".toUpperCase());
				query.join(UserEntity.class, on.toString(), "LEFT").alias(UserEntity.class, "U");

				final StringBuilder queryStr = new StringBuilder();
				final List<Object> params = new ArrayList<>();
				final StringBuilder orderClause = new StringBuilder();

				on = new StringBuilder();
				on.append("C").append(".").append("id".toUpperCase());
				on.append(" = ");
				on.append("CU").append(".").append("calendar_id".toUpperCase());
				query.join(CalendarUsersEntity.class, on.toString(), "LEFT").alias(CalendarUsersEntity.class, "CU");

				queryStr.append("C").append(".").append("project_id".toUpperCase()).append(IS_NULL);
				queryStr.append(AND);
				queryStr.append("CU").append(".").append("user_id".toUpperCase()).append(" = ").append("?");
				params.add(userId);

				query.where(queryStr.toString(), params.toArray()).distinct();
				totalCount = ao.count(CalendarEntity.class, query);

				if (pageable != null) {

					query.setOffset((int)pageable.getOffset());
					query.setLimit(pageable.getPageSize());

					Sort sortData = pageable.getSort();

					if (sortData == null) {
						sortData = Sort.by(Sort.Direction.ASC, "name");
					}
					for (final Sort.Order o : sortData) {
						final String prop = o.getProperty();
						final Sort.Direction dir = o.getDirection();

						final String colName = AOUtils.getFieldName(prop, CalendarEntity.class);
						if (StringUtils.isNotBlank(colName)) {
							if (orderClause.length() > 0) {
								orderClause.append(",");
							}
							orderClause.append(colName).append(" ").append(dir.toString().toUpperCase());
						}
					}

					if (orderClause.length() > 0) {
						query.order(orderClause.toString());
					}
				}

				final String sql = query.getSql(CalendarEntity.class);
				getCalendarList(connection, sql, query, calendars);

				setCalendarUsers(connection, calendars);
				setCalendarEnabled(calendars, userId);
				setData(setData, connection, calendars);

			} catch (Exception ex) {
				logger.error("Error in getCalendarList", ex);
			}

			return new PageImpl<>(calendars, pageable, totalCount);
	}

	/**
	 * Runs the two optional detail loads when the flag is set; otherwise the calendars keep only
	 * their memberships.
	 */
	private void setData(final boolean setData, final Connection connection, final List<Calendar> calendars) throws SQLException {
		if(setData) {
			setCalendarEventSource(connection, calendars);
			setCalendarUserStauses(connection, calendars);
		}
	}

	/**
	 * Executes the prepared SQL with the JdbcQuery's bound parameters and appends one Calendar per
	 * row to the caller's list. The rows keep the ORDER BY order of the query.
	 */
	private void getCalendarList(final Connection connection, final String sql, final JdbcQuery query, final List<Calendar> calendars) throws SQLException {

	    try (final PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
            query.setParameters(stmt);
	        query.setQueryStatementProperties(stmt);
	        try (final ResultSet rs = stmt.executeQuery()) {
                query.setQueryResultSetProperties(rs);
                while (rs.next()) {
                	final Calendar cal = CalendarBuilder.build(rs);
                    calendars.add(cal);
                }
            }
        }
	}

	/**
	 * Loads memberships for all given calendars in one query and adds each to its calendar. An
	 * empty list returns early, since "IN ()" is not valid SQL.
	 */
	private void setCalendarUsers(final Connection connection, final List<Calendar> calendars) throws SQLException {
	    if (!calendars.isEmpty()) {

	        // Collectors.toMap throws IllegalStateException on a repeated id, so the calendar list
	        // must hold each id once.
	        final Map<Long, Calendar> map = calendars.stream().collect(Collectors.toMap(Calendar::getId, cal -> cal));

	        final String fields = StringUtils.join(CalendarUsersBuilder.getFields(), ", ");
	        final JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
	        query.alias(CalendarUsersEntity.class, "CU");

	        final StringBuilder qStr = new StringBuilder();
	        final List<Object> params = new ArrayList<>();
	        // Builds one placeholder per id, for example "CU.CALENDAR_ID IN (?, ?, ?)" for three
	        // calendars. It then binds the same keySet, whose iteration order matches the
	        // placeholders.
	        qStr.append("CU").append(".").append("calendar_id".toUpperCase()).append(" IN ").append("(").append(String.join(", ", Iterables.transform(map.keySet(), Functions.constant("?")))).append(")");
	        params.addAll(map.keySet());
	        query.where(qStr.toString(), params.toArray());

	        final String sql = query.getSql(CalendarUsersEntity.class);
	        try (final PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
	            query.setParameters(stmt);
	            query.setQueryStatementProperties(stmt);
	            try (final ResultSet rs = stmt.executeQuery()) {
	                query.setQueryResultSetProperties(rs);
	                while (rs.next()) {
	                    final CalendarUsers cu = CalendarUsersBuilder.build(rs);
	                    if (cu.getCalendar() != null
	                    		&& map.containsKey(cu.getCalendar().getId())) {
	                        final Calendar cal = map.get(cu.getCalendar().getId());
	                        cal.addCalendarUser(cu);
	                    }
	                }
	            }
	        }
	    }
	}

	/**
	 * Copies the enabled flag of the first membership row of userId onto each calendar. Calendars
	 * without such a row keep whatever enabled value they were built with, and a null membership
	 * set counts as empty.
	 */
	private void setCalendarEnabled(final List<Calendar> calendars, final Long userId) {

			for(final Calendar calendar : calendars) {
				List<CalendarUsers> users = Optional.ofNullable(calendar.getCalendarUsers())
						.orElse(Collections.emptySet())
						.stream()
						.filter(cu -> cu.getUser() != null && cu.getUser().getId().equals(userId))
						.collect(Collectors.toList());

				if(CollectionUtils.isNotEmpty(users)) {
					calendar.setEnabled(users.get(0).getEnabled());
				}
			}

	}

	/**
	 * Loads event-source links of all given calendars with their EventSource joined, attaches each
	 * link to its calendar, and collects the links by id. That collection is then passed to
	 * setSharedUsers and setSharedTeams so they can fill the links.
	 */
	private void setCalendarEventSource(final Connection connection, final List<Calendar> calendars) throws SQLException {
	    if (!calendars.isEmpty()) {

	        final Map<Long, Calendar> map = calendars.stream().collect(Collectors.toMap(Calendar::getId, cal -> cal));

	        final String fields = StringUtils.join(CalendarEventBuilder.getFields(), ", ");
	        final JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
	        query.alias(CalendarEventSourceEntity.class, "CES");

	        StringBuilder on = new StringBuilder();
	        on.append("CES").append(".").append("event_source_id".toUpperCase());
	        on.append(" = ");
	        on.append("ES").append(".").append("id".toUpperCase());
			query.join(EventSourceEntity.class, on.toString()).alias(EventSourceEntity.class, "ES");

	        final StringBuilder qStr = new StringBuilder();

	        qStr.append("CES").append(".").append("calendar_id".toUpperCase()).append(" IN ").append("(").append(String.join(", ", Iterables.transform(map.keySet(), Functions.constant("?")))).append(")");
	        query.where(qStr.toString(), map.keySet().toArray());

	        final String sql = query.getSql(CalendarEventSourceEntity.class);


	        final Map<Long, CalendarEventSource> cesMap = new HashMap<>();
	        try (final PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
	            query.setParameters(stmt);
	            query.setQueryStatementProperties(stmt);
	            try (final ResultSet rs = stmt.executeQuery()) {
	                query.setQueryResultSetProperties(rs);
	                while (rs.next()) {
	                    final CalendarEventSource ces = CalendarEventBuilder.build(rs);
	                    if (ces.getCalendar() != null
	                    		&& map.containsKey(ces.getCalendar().getId())) {
	                        final Calendar cal = map.get(ces.getCalendar().getId());
	                        cal.addCalendarEventSource(ces);
	                        cesMap.put(ces.getId(), ces);
	                    }
	                }
	            }
	        }

	        setSharedUsers(connection, cesMap);
	        setSharedTeams(connection, cesMap);

	    }
	}

	/**
	 * Reads selected users of the given links in one query. Columns are read by position, so the
	 * order of the fields list must match the index steps below. Rows with a null link id, an
	 * unknown link, or a null user id are skipped.
	 */
	private void setSharedUsers(final Connection connection, final Map<Long, CalendarEventSource> cesMap) throws SQLException {
		if (!cesMap.isEmpty()) {

			final List<String> fields = new ArrayList<>();

			fields.add("CESU" + "." + "cal_eve_src_id".toUpperCase());
			fields.add("U" + "." + "id".toUpperCase());
			fields.add("U" + "." + "key".toUpperCase());
			fields.add("U" + "." + "username".toUpperCase());
			fields.add("U" + "." + "display_name".toUpperCase());
			fields.add("U" + "." + "status".toUpperCase());

			final String fieldsStr = StringUtils.join(fields, ", ");
			final JdbcQuery query = new JdbcQuery(connection, ao, fieldsStr, false);
			query.alias(CalendarEventSourceSelectedUsersEntity.class, "CESU");

			StringBuilder on = new StringBuilder();
			on.append("CESU").append(".").append("user_id".toUpperCase());
			on.append(" = ");
			on.append("U").append(".").append("id".toUpperCase());
			query.join(UserEntity.class, on.toString()).alias(UserEntity.class, "U");

			final StringBuilder qStr = new StringBuilder();
			qStr.append("CESU").append(".").append("cal_eve_src_id".toUpperCase()).append(" IN ").append("(").append(String.join(", ", Iterables.transform(cesMap.keySet(), Functions.constant("?")))).append(")");
			query.where(qStr.toString(), cesMap.keySet().toArray());

			final String sql = query.getSql(CalendarEventSourceSelectedUsersEntity.class);

			try (final PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
				query.setParameters(stmt);
				query.setQueryStatementProperties(stmt);
				try (final ResultSet rs = stmt.executeQuery()) {
					query.setQueryResultSetProperties(rs);
					while (rs.next()) {
						int index = 0;

						index++;
						final Long calEventSourceId = rs.getLong(index);

						if(!rs.wasNull() && cesMap.containsKey(calEventSourceId)) {

							index++;
							final Long userId = rs.getLong(index);

							if(!rs.wasNull()) {
								index++;
								final String key = rs.getString(index);

								index++;
								final String userName = rs.getString(index);

								index++;
								final String displayName = rs.getString(index);

								index++;
								// getInt returns 0 for a SQL NULL, so a user without a stored
								// status gets status 0 here.
								final Integer userStatus = rs.getInt(index);

								// The user key is passed to two constructor arguments, and the
								// password-like second argument is left null.
								final User user = new UserVo(userId, null, key, key, userName, displayName);
								user.setStatus(userStatus);

								final CalendarEventSource ces = cesMap.get(calEventSourceId);
								ces.addUser(user);
							}
						}

					}
				}
			}
		}
	}

	/**
	 * Same pattern as setSharedUsers for selected teams, reading link id, team id, name and active
	 * flag by position. getBoolean returns false when IS_ACTIVE is NULL.
	 */
	private void setSharedTeams(final Connection connection, final Map<Long, CalendarEventSource> cesMap) throws SQLException {
		if (!cesMap.isEmpty()) {

			final List<String> fields = new ArrayList<>();

			fields.add("CEST" + "." + "cal_eve_src_id".toUpperCase());
			fields.add("T" + "." + "id".toUpperCase());
			fields.add("T" + "." + "name".toUpperCase());
			fields.add("T" + "." + "is_active".toUpperCase());

			final String fieldsStr = StringUtils.join(fields, ", ");
			final JdbcQuery query = new JdbcQuery(connection, ao, fieldsStr, false);
			query.alias(CalendarEventSourceSelectedTeamsEntity.class, "CEST");

			StringBuilder on = new StringBuilder();
			on.append("CEST").append(".").append("team_id".toUpperCase());
			on.append(" = ");
			on.append("T").append(".").append("id".toUpperCase());
			query.join(TeamEntity.class, on.toString()).alias(TeamEntity.class, "T");

			final StringBuilder qStr = new StringBuilder();
			qStr.append("CEST").append(".").append("cal_eve_src_id".toUpperCase()).append(" IN ").append("(").append(String.join(", ", Iterables.transform(cesMap.keySet(), Functions.constant("?")))).append(")");
			query.where(qStr.toString(), cesMap.keySet().toArray());

			final String sql = query.getSql(CalendarEventSourceSelectedTeamsEntity.class);

			try (final PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
				query.setParameters(stmt);
				query.setQueryStatementProperties(stmt);
				try (final ResultSet rs = stmt.executeQuery()) {
					query.setQueryResultSetProperties(rs);
					while (rs.next()) {
						int index = 0;

						index++;
						final Long calEventSourceId = rs.getLong(index);

						if(!rs.wasNull() && cesMap.containsKey(calEventSourceId)) {

							index++;
							final Long teamId = rs.getLong(index);

							if(!rs.wasNull()) {
								index++;
								final String name = rs.getString(index);

								index++;
								final Boolean isActive = rs.getBoolean(index);

								final Team team = new TeamVo(teamId, name);
								team.setIsActive(isActive);

								final CalendarEventSource ces = cesMap.get(calEventSourceId);
								ces.addTeam(team);
							}
						}

					}
				}
			}
		}
	}

	/**
	 * Loads the status lists of all given calendars with their EventSource joined and attaches
	 * each to its calendar. An empty list returns early to avoid an empty IN.
	 */
	private void setCalendarUserStauses(final Connection connection, final List<Calendar> calendars) throws SQLException {
	    if (!calendars.isEmpty()) {

	        final Map<Long, Calendar> map = calendars.stream().collect(Collectors.toMap(Calendar::getId, cal -> cal));

	        final String fields = StringUtils.join(CalendarEventUserStatusBuilder.getFields(), ", ");
	        final JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
	        query.alias(CalendarEventUserStatusEntity.class, "CUS");

	        StringBuilder on = new StringBuilder();
	        on.append("CUS").append(".").append("event_source_id".toUpperCase());
	        on.append(" = ");
	        on.append("ES").append(".").append("id".toUpperCase());
			query.join(EventSourceEntity.class, on.toString()).alias(EventSourceEntity.class, "ES");

	        final StringBuilder qStr = new StringBuilder();
	        qStr.append("CUS").append(".").append("calendar_id".toUpperCase()).append(" IN ").append("(").append(String.join(", ", Iterables.transform(map.keySet(), Functions.constant("?")))).append(")");
	        query.where(qStr.toString(), map.keySet().toArray());

	        final String sql = query.getSql(CalendarEventUserStatusEntity.class);

	        try (final PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
	            query.setParameters(stmt);
	            query.setQueryStatementProperties(stmt);
	            try (final ResultSet rs = stmt.executeQuery()) {
	                query.setQueryResultSetProperties(rs);
	                while (rs.next()) {
	                    final CalendarEventUserStatus ceus = CalendarEventUserStatusBuilder.build(rs);
	                    if (ceus.getCalendar() != null
	                    		&& map.containsKey(ceus.getCalendar().getId())) {
	                        final Calendar cal = map.get(ceus.getCalendar().getId());
	                        cal.addCalendarEventUserStatus(ceus);
	                    }
	                }
	            }
	        }
	    }
	}

	/**
	 * Removes the link's selected users and teams first, then the link row. An unknown id does
	 * nothing.
	 */
	@Override
	public void deleteCalendarEventSource(final Long companyId, final Long id) {

		final CalendarEventSourceEntity entity = ao.get(CalendarEventSourceEntity.class, id);

		if(entity != null) {

			deleteCalendarEventSourceUsers(entity.getId());
			deleteCalendarEventSourceTeams(entity.getId());
			ao.delete(entity);
		}
	}

	/**
	 * Deletes one status row by id; an unknown id does nothing.
	 */
	public void deleteCalendarEventUserStatus(final Long id) {

		final CalendarEventUserStatusEntity entity = ao.get(CalendarEventUserStatusEntity.class, id);

		if(entity != null) {
			ao.delete(entity);
		}
	}

	/**
	 * Returns the calendar only when all of these hold: it has no project, the user has a
	 * membership row for it, and the user either created it or it is public and created by someone
	 * else. Parameters bind in placeholder order: calendar id, user id, account id twice, then
	 * TRUE. Users, links and status lists are loaded as well. No match or an error gives an empty
	 * Optional.
	 */
	@Override
	public Optional<Calendar> getValidCalendar(final Long companyId, final Long calendarId, final User user) {
		final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection ->
		{	Calendar calender = null;

		try {

			String fieldStr = StringUtils.join(CalendarBuilder.getFields(), ", ");
				final JdbcQuery jdbcQuery = new JdbcQuery(connection, ao, fieldStr, false);
				jdbcQuery.alias(CalendarEntity.class, "C");

				StringBuilder strBuilder = new StringBuilder();
			strBuilder.append("C").append(".").append("created_by".toUpperCase());
				strBuilder.append(" = ");
			strBuilder.append("U").append(".").append("key".toUpperCase());
				jdbcQuery.join(UserEntity.class, strBuilder.toString(), "LEFT").alias(UserEntity.class, "U");

				final StringBuilder queryStr = new StringBuilder();
				final List<Object> param = new ArrayList<>();

				strBuilder = new StringBuilder();
			strBuilder.append("C").append(".").append("id".toUpperCase());
				strBuilder.append(" = ");
			strBuilder.append("CU").append(".").append("calendar_id".toUpperCase());
				jdbcQuery.join(CalendarUsersEntity.class, strBuilder.toString(), "LEFT").alias(CalendarUsersEntity.class, "CU");

			queryStr.append("C").append(".").append("project_id".toUpperCase()).append(IS_NULL);
				queryStr.append(AND);
			queryStr.append("C").append(".").append("id".toUpperCase()).append(" = ").append("?");
				param.add(calendarId);

				queryStr.append(AND);
				queryStr.append("CU").append(".").append("user_id".toUpperCase()).append(" = ").append("?");
				param.add(user.getId());

				final List<String> userCondition = new ArrayList<>();
				StringBuilder ownerCondition = new StringBuilder();
				ownerCondition.append("C").append(".").append("created_by".toUpperCase());
				ownerCondition.append(" = ").append("?");
				param.add(user.getAccountId());
				userCondition.add(ownerCondition.toString());

				StringBuilder sharedCondition = new StringBuilder();
				sharedCondition.append("C").append(".").append("created_by".toUpperCase());
				sharedCondition.append(" != ").append("?");
				param.add(user.getAccountId());

				sharedCondition.append(AND);

				sharedCondition.append("C").append(".").append("is_public".toUpperCase());
				sharedCondition.append(" = ").append("?");
				param.add(Boolean.TRUE);

				userCondition.add(sharedCondition.toString());

				queryStr.append(" AND (");
				queryStr.append(String.join(" OR ", userCondition));
				queryStr.append(")");

				jdbcQuery.where(queryStr.toString(), param.toArray()).distinct();

				final String sql = jdbcQuery.getSql(CalendarEntity.class);

				final List<Calendar> calendars = new ArrayList<>();
				getCalendarList(connection, sql, jdbcQuery, calendars);
				setCalendarUsers(connection, calendars);
				setCalendarEventSource(connection, calendars);
				setCalendarUserStauses(connection,calendars);
				
				if(!calendars.isEmpty()) {
					calender = calendars.get(0);
				}

		} catch (Exception ex) {
				logger.error("Error in getValidCalendar", ex);
			}

			return Optional.ofNullable(calender);
		});
	}

	/**
	 * Loads one calendar by id with users, links and status lists, without any project or
	 * membership check. There is no membership join, so at most one row comes back per id.
	 */
	@Override
	public Optional<Calendar> findById(final Long companyId, final Long id)
	{
		final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection ->
		{
			Calendar calendar = null;
			try 
			{
				final String fields = StringUtils.join(CalendarBuilder.getFields(), ", ");
				final JdbcQuery query = new JdbcQuery(connection, ao, fields, false);
				query.alias(CalendarEntity.class, "C");

				StringBuilder onClause = new StringBuilder();
				onClause.append("C").append(".").append("created_by".toUpperCase());
				onClause.append(" = ");
				onClause.append("U").append(".").append("key".toUpperCase());
				query.join(UserEntity.class, onClause.toString(), "LEFT").alias(UserEntity.class, "U");

				final StringBuilder queryStr = new StringBuilder();
				final List<Object> params = new ArrayList<>();

				queryStr.append("C").append(".").append("id".toUpperCase()).append(" = ").append("?");
				params.add(id);

				query.where(queryStr.toString(), params.toArray());
				final String sql = query.getSql(CalendarEntity.class);

				final List<Calendar> calendars = new ArrayList<>();
				getCalendarList(connection, sql, query, calendars);
				setCalendarUsers(connection, calendars);
				setCalendarEventSource(connection, calendars);
				setCalendarUserStauses(connection, calendars);

				if(!calendars.isEmpty()) {
					calendar = calendars.get(0);
				}

			} 
			catch (Exception ex)
			{
				logger.error("Error in findById", ex);
			}
			return Optional.ofNullable(calendar);
		});
	}

	/**
	 * Pages the users covered by the chosen attribute sources, and by the leave sources when leave
	 * is enabled, ordered by display name. Each covered user gets a response with that user's
	 * calendar entries. Subquery parameters go into params in the order the EXISTS clauses are
	 * written (attribute first, then leave), which is the order their placeholders appear after
	 * token replacement. Errors are logged and the page holds whatever was built.
	 */
	@Override
	public Page<CalResourceAvailResponse> getResourceAvailData(final Long companyId,
															   final User loggedInUser, final List<Calendar> calendars, final PageRequest pageable,
															   final Map<Long, CalendarDataVo> evDataMap, final CalendarFilter filter,
			final ResourceViewSettingsVo resourceViewSettingsVo) {

		final List<CalResourceAvailResponse> result = new ArrayList<>();
		final TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection ->
		{
			List<User> users = new ArrayList<>();
			int total = 0;
			try
			{
				final StringBuilder fldStr = new StringBuilder();
				fldStr.append("u").append(".").append("id".toUpperCase()).append(", ").append("u").append(".").append("key".toUpperCase()).append(", ").append("u")
						.append(".").append("display_name".toUpperCase()).append(", ").append("u").append(".").append("status".toUpperCase());

				final JdbcQuery usersQuery = new JdbcQuery(connection, ao, fldStr.toString(), false);
				usersQuery.from(UserEntity.class).alias(UserEntity.class, "u");
				final Map<String, String> subQueries = new HashMap<>();
				final StringBuilder whereClause = new StringBuilder();
				final ArrayList<Object> params = new ArrayList<>();
				boolean isFirstClause = true;

				if (CollectionUtils.isNotEmpty(filter.getAttrEventSrcIds()))
				{
					final String attrEveSourceSql = buildEventSourceQuery(connection, filter.getAttrEventSrcIds(), params, false);
					subQueries.put(ATTR_EVE_SOURCE_SUBQUERY, attrEveSourceSql);
					whereClause.append(" EXISTS (");
					whereClause.append(ATTR_EVE_SOURCE_SUBQUERY);
					whereClause.append(")");
					isFirstClause = false;
				}

				if (filter.isLeaveEnabled() && CollectionUtils.isNotEmpty(filter.getLeaveEventSrcIds()))
				{
					if (!isFirstClause)
					{
						whereClause.append(" OR ");
					}

					whereClause.append(" EXISTS (");
					final String leaveEveSourceSql = buildEventSourceQuery(connection, filter.getLeaveEventSrcIds(), params, false);
					subQueries.put(LEAVE_EVE_SOURCE_SUBQUERY, leaveEveSourceSql);
					whereClause.append(LEAVE_EVE_SOURCE_SUBQUERY);
					whereClause.append(")");
				}
				usersQuery.where(whereClause.toString(), params.toArray());

				// The count SQL is generated before order, offset and limit are set, so it counts
				// every matching user. Its first column is read as the total.
				String totalSql = usersQuery.getSql(UserEntity.class, true);
				totalSql = replaceResourceAvailQueries(totalSql, usersQuery, connection, subQueries);

				final StringBuilder orderClause = new StringBuilder();
				orderClause.append("u").append(".").append("display_name".toUpperCase()).append(" ").append(Sort.Direction.ASC);
				usersQuery.order(orderClause.toString());

				usersQuery.offset((int) pageable.getOffset());
				usersQuery.limit(pageable.getPageSize());
				String sql = usersQuery.getSql(UserEntity.class);
				sql = replaceResourceAvailQueries(sql, usersQuery, connection, subQueries);
				// Both the count and the page statements bind the same usersQuery parameters,
				// since they share one WHERE clause.
				try (final PreparedStatement countStmt = connection.prepareStatement(totalSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY))
				{
					usersQuery.setParameters(countStmt);
					try (ResultSet rsCount = countStmt.executeQuery())
					{
						total = (rsCount.next()) ? rsCount.getInt(1) : 0;
					}

					// Users are fetched only when the count is positive. The response step still
					// runs and simply builds nothing for an empty user list.
					if (total > 0)
					{
						getResAvailUsersQuery(connection, usersQuery, sql, users);
					}

				}
				setResourceAvailResponse(loggedInUser, result, users, evDataMap, connection, usersQuery, filter, resourceViewSettingsVo);
			}
			catch (Exception e)
			{
				logger.error("Exception in getResourceAvailData", e);
			}

			return new PageImpl<CalResourceAvailResponse>(result, pageable, total);
		});
	}

	/**
	 * Creates one response per paged user and writes their ids into the filter, which later
	 * queries use to limit rows to this page. Attribute entries, then leave entries, then optional
	 * holidays and weekly offs are added through the shared userCalendarDataMap, so each step
	 * appends to the same per-user lists.
	 */
	private void setResourceAvailResponse(final User loggedInUser, final List<CalResourceAvailResponse> result, final List<User> users,
			final Map<Long, CalendarDataVo> evDataMap, final Connection connection, final JdbcQuery jdbcQuery, final CalendarFilter filter,
			final ResourceViewSettingsVo resourceViewSettingsVo) throws SQLException {

		final List<Long> userIds = new ArrayList<>();
		for(final User u : users) {
			final CalResourceAvailResponse res = new CalResourceAvailResponse();
			res.setUserId(u.getId());
			res.setAccountId(u.getAccountId());
			res.setKey(u.getKey());
			res.setUsername(u.getUsername());
			res.setDisplayName(u.getDisplayName());
			res.setStatus(u.getStatus());
			result.add(res);
			userIds.add(u.getId());
		}
		filter.setUserIds(userIds);

		final Map<Long, List<CalendarDataVo>> userCalendarDataMap = new HashMap<>();

		setUserAttrResAvailData(loggedInUser, result, userCalendarDataMap, evDataMap, connection, filter);
		setLeaveResAvailData(loggedInUser, result, userCalendarDataMap, evDataMap, connection, jdbcQuery, filter);

		if(Boolean.TRUE.equals(resourceViewSettingsVo.isShowHolidays()) && CollectionUtils.isNotEmpty(filter.getUserIds())) {
			CommonUtils.setHolidayResAvailData(null, loggedInUser, result, filter, userCalendarDataMap, connection);
		}

		if(Boolean.TRUE.equals(resourceViewSettingsVo.isShowWeeklyOffs()) && CollectionUtils.isNotEmpty(filter.getUserIds())) {
			CommonUtils.setWeeklyOffResAvailData(null, loggedInUser, result, filter, userCalendarDataMap, connection);
		}

	}

	/**
	 * Expands placeholder tokens in generated SQL. The two subquery tokens are replaced first
	 * because the subquery text itself contains the start-field, user-status, month-day and year
	 * tokens, which the later replacements then reach. Each dialect helper returns an empty string
	 * for a product name it does not recognise.
	 */
	private String replaceResourceAvailQueries(String sql, final JdbcQuery jdbcQuery,
			final Connection connection, final Map<String, String> subQueries) throws SQLException {
		String dbName = connection.getMetaData().getDatabaseProductName().toLowerCase();

		//subquery for sub query on leave
		sql = CommonUtils.replaceIfExists(sql, LEAVE_EVE_SOURCE_SUBQUERY, subQueries.get(LEAVE_EVE_SOURCE_SUBQUERY));

		//subquery for sub query on profile attribute
		sql = CommonUtils.replaceIfExists(sql, ATTR_EVE_SOURCE_SUBQUERY, subQueries.get(ATTR_EVE_SOURCE_SUBQUERY));

		//event start field subquery
		final String evetStartFieldQ = replaceEveStartFieldQ(jdbcQuery, dbName);
		// Replaces the calsrc start-field column reference with its cast form, so the stored start
		// field can be compared with PROFILE_ATTRIBUTE_ID in the attribute IN clause.
		sql = CommonUtils.replaceIfExists(sql, CALSRC_ALIAS + "." + jdbcQuery.processId("event_start_field".toUpperCase()), evetStartFieldQ);

		//user status subquery
		final String userStatusQ = replaceUserStatusQ(jdbcQuery, dbName);
		sql = CommonUtils.replaceIfExists(sql, USER_STATUS_FIELD_QUERY, userStatusQ);

		//date month field subquery
		final String dateMonthFieldQ = replaceDateMonthFieldQ(jdbcQuery, dbName);
		sql = CommonUtils.replaceIfExists(sql, DATE_MONTH_FIELD_QUERY, dateMonthFieldQ);

		//year field subquery
		final String yearFieldQ = replaceYearFieldQ(jdbcQuery, dbName);
		sql = CommonUtils.replaceIfExists(sql, YEAR_FIELD_QUERY, yearFieldQ);
		return sql;
	}

	/**
	 * Builds the year of uattr DATETIME_VALUE: to_char with 'YYYY' for PostgreSQL and Oracle,
	 * DATE_FORMAT with '%Y' for MySQL, and year() for product names starting with "microsoft",
	 * which covers SQL Server.
	 */
	private String replaceYearFieldQ(final JdbcQuery jdbcQuery, final String dbName) {
		String yearFieldSubQ = "";
		if(dbName.equalsIgnoreCase("postgresql") || dbName.equalsIgnoreCase("oracle")) {
			yearFieldSubQ = new StringBuilder()
					.append("to_char(")
					.append(UATTR_ALIAS)
					.append(".")
					.append(jdbcQuery.processId("datetime_value".toUpperCase()))
					.append(",'YYYY'")
					.append(")")
					.toString();
		} else if(dbName.equalsIgnoreCase("mysql")) {
			yearFieldSubQ = new StringBuilder()
					.append("DATE_FORMAT(")
					.append(UATTR_ALIAS)
					.append(".")
					.append(jdbcQuery.processId("datetime_value".toUpperCase()))
					.append(",")
					.append("'%Y'")
					.append(")")
					.toString();
		} else if(dbName.startsWith("microsoft")) {
			yearFieldSubQ = new StringBuilder()
					.append("year(")
					.append(UATTR_ALIAS)
					.append(".")
					.append(jdbcQuery.processId("datetime_value".toUpperCase()))
					.append(")")
					.toString();
		}
		return yearFieldSubQ;
	}

	/**
	 * Builds a zero-padded month-day text such as "03-15" in each dialect. Its format matches the
	 * "MM-dd" SimpleDateFormat strings bound by buildUserAttrQuery, so the BETWEEN and >= / <=
	 * tests compare like with like.
	 */
	private String replaceDateMonthFieldQ(final JdbcQuery jdbcQuery, final String dbName) {
		String dateMonthFieldSubQ = "";
		if(dbName.equalsIgnoreCase("postgresql") || dbName.equalsIgnoreCase("oracle")) {
			dateMonthFieldSubQ = new StringBuilder()
					.append("to_char(")
					.append(UATTR_ALIAS)
					.append(".")
					.append(jdbcQuery.processId("datetime_value".toUpperCase()))
					.append(", ")
					.append("'MM-DD'")
					.append(")")
					.toString();
		} else if(dbName.equalsIgnoreCase("mysql")) {
			dateMonthFieldSubQ = new StringBuilder()
					.append("DATE_FORMAT(")
					.append(UATTR_ALIAS)
					.append(".")
					.append(jdbcQuery.processId("datetime_value".toUpperCase()))
					.append(", '%m-%d'")
					.append(")")
					.toString();
		} else if(dbName.startsWith("microsoft")) {
			dateMonthFieldSubQ = new StringBuilder()
					.append("format(")
					.append(UATTR_ALIAS)
					.append(".")
					.append(jdbcQuery.processId("datetime_value".toUpperCase()))
					.append(", 'MM-dd'")
					.append(")")
					.toString();
		}
		return dateMonthFieldSubQ;
	}

	/**
	 * Builds a test that the user's status appears in the stored status text: POSITION or
	 * CHARINDEX return its 1-based position and 0 when absent, so "> 0" means found. PostgreSQL
	 * and SQL Server cast the numeric status to VARCHAR first, while INSTR on Oracle and MySQL
	 * receives it as is.
	 */
	private String replaceUserStatusQ(final JdbcQuery jdbcQuery, final String dbName) {
		String userStatusQ = "";
		if(dbName.equalsIgnoreCase("postgresql") ) {
			userStatusQ = new StringBuilder()
					.append(" POSITION (")
					.append(CAST)
					.append("(")
					.append("u.")
					.append(jdbcQuery.processId("status".toUpperCase()))
					.append(" AS VARCHAR)")
					.append(" IN ")
					.append(CEUS_ALIAS)
					.append(".")
					.append(jdbcQuery.processId("user_status".toUpperCase()))
					.append(")")
					.append(GREATER_THAN_0)
					.toString();
		} else if(dbName.equalsIgnoreCase("oracle") || dbName.equalsIgnoreCase("mysql")) {
			userStatusQ = new StringBuilder()
					.append(" INSTR ")
					.append("(")
					.append(CEUS_ALIAS)
					.append(".")
					.append(jdbcQuery.processId("user_status".toUpperCase()))
					.append(", ")
					.append("u.")
					.append(jdbcQuery.processId("status".toUpperCase()))
					.append(")")
					.append(GREATER_THAN_0)
					.toString();


		} else if(dbName.startsWith("microsoft")) {

			userStatusQ = new StringBuilder()
					.append(" CHARINDEX ")
					.append("(")
					.append(CAST)
					.append("(")
					.append("u.")
					.append(jdbcQuery.processId("status".toUpperCase()))
					.append(" AS VARCHAR)")
					.append(", ")
					.append(CEUS_ALIAS)
					.append(".")
					.append(jdbcQuery.processId("user_status".toUpperCase()))
					.append(")")
					.append(GREATER_THAN_0)
					.toString();

		}
		return userStatusQ;
	}

	/**
	 * Casts the stored start field to an integer type for each dialect: bigint on PostgreSQL and
	 * SQL Server, NUMBER on Oracle, UNSIGNED on MySQL.
	 */
	private String replaceEveStartFieldQ(final JdbcQuery jdbcQuery, final String dbName) {
		String eventStartFieldSubQ = "";
		if(dbName.equalsIgnoreCase("postgresql") || dbName.startsWith("microsoft")) {
			eventStartFieldSubQ = new StringBuilder()
					.append(CAST)
					.append("(")
					.append(CALSRC_ALIAS)
					.append(".")
					.append(jdbcQuery.processId("event_start_field".toUpperCase()))
					.append(" AS bigint)")
					.toString();
		} else if(dbName.equalsIgnoreCase("oracle")) {
			eventStartFieldSubQ = new StringBuilder()
					.append(CAST)
					.append("(")
					.append(CALSRC_ALIAS)
					.append(".")
					.append(jdbcQuery.processId("event_start_field".toUpperCase()))
					.append(" AS NUMBER)")
					.toString();
		} else if(dbName.equalsIgnoreCase("mysql") ) {
			eventStartFieldSubQ = new StringBuilder()
					.append(CAST)
					.append("(")
					.append(CALSRC_ALIAS)
					.append(".")
					.append(jdbcQuery.processId("event_start_field".toUpperCase()))
					.append(" AS UNSIGNED)")
					.toString();
		}
		return eventStartFieldSubQ;
	}

	/**
	 * For each attribute source id in turn, narrows the filter to that one id, runs the attribute
	 * query, and turns each matching profile value into a one-day entry in the filter start date's
	 * year. A value on 15 March of any year becomes 15 March of that year. evDataMap must hold an
	 * entry for every attribute source id. The filter is left holding only the last id.
	 */
	private void setUserAttrResAvailData(final User loggedInUser, final List<CalResourceAvailResponse> result,
										 final Map<Long, List<CalendarDataVo>> userCalendarDataMap, final Map<Long, CalendarDataVo> evDataMap,
										 final Connection connection, final CalendarFilter filter) throws SQLException
	{
		final List<Long> attrEventSrdIds = filter.getAttrEventSrcIds();

		for(Long attrEventSrcId: attrEventSrdIds)
		{
			final Map<String, String> subQueries = new HashMap<>();
			final List<UserProfileAttribute> userProfileAttributes = new ArrayList<>();
			final ArrayList<Object> params = new ArrayList<>();

			final List<Long> ids = new ArrayList<>();
			ids.add(attrEventSrcId);
			filter.setAttrEventSrcIds(ids);

			final JdbcQuery userAttrQ = getUserAttrJdbcQuery(connection);
			final String attrQuery = buildUserAttrQuery(loggedInUser, filter, connection, params, userAttrQ);
			String attSql = replaceResourceAvailQueries(attrQuery, userAttrQ, connection, subQueries);
			try (final PreparedStatement stmt = connection.prepareStatement(attSql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)) {
				userAttrQ.setParameters(stmt);
				userAttrQ.setQueryStatementProperties(stmt);
				try (final ResultSet rs = stmt.executeQuery()) {
					userAttrQ.setQueryResultSetProperties(rs);
					while (rs.next()) {
						final UserProfileAttribute attr = UserProfileAttributeBuilder.buildResAvailData(rs);
						userProfileAttributes.add(attr);
					}
				}
			}
			for(final UserProfileAttribute attr : userProfileAttributes)
			{
				final CalendarDataVo calAttrDataVo = new CalendarDataVo();
				final java.util.Calendar current = java.util.Calendar.getInstance();
				current.setTime(filter.getStartDate());
				final java.util.Calendar cal = java.util.Calendar.getInstance();
				cal.setTime(attr.getDatetimeValue());
				cal.set(java.util.Calendar.YEAR, current.get(java.util.Calendar.YEAR));
				calAttrDataVo.setId(attr.getId());
				calAttrDataVo.setTitle(attr.getUser().getDisplayName());
				calAttrDataVo.setStart(cal.getTime());
				calAttrDataVo.setEnd(cal.getTime());
				calAttrDataVo.setDisplayFromDate(DateFormatter.formatDate(cal.getTime(), false));
				calAttrDataVo.setDisplayToDate(DateFormatter.formatDate(cal.getTime(), false));
				calAttrDataVo.setUserId(attr.getUser().getId());
				calAttrDataVo.setUserKey(attr.getUser().getKey());
				calAttrDataVo.setAccountId(attr.getUser().getAccountId());
				calAttrDataVo.setUserStatus(attr.getUser().getStatus());
				calAttrDataVo.setEventName(attr.getProfileAttribute().getName());
				final CalendarDataVo dataVo = evDataMap.get(attrEventSrcId);
				calAttrDataVo.setComponentId(dataVo.getComponentId());
				calAttrDataVo.setColorCode(dataVo.getColorCode());
				calAttrDataVo.setEventTabName(dataVo.getEventTabName());
				final List<CalendarDataVo> dataList;
				if (userCalendarDataMap.get(attr.getUser().getId()) != null)
				{
					dataList = userCalendarDataMap.get(attr.getUser().getId());
				}
				else {
					dataList = new ArrayList<>();
				}
				dataList.add(calAttrDataVo);
				userCalendarDataMap.put(attr.getUser().getId(), dataList);
			}
			// Every response is re-pointed at its user's list after each source. Users without
			// entries get null.
			for(final CalResourceAvailResponse res : result)
			{
				final List<CalendarDataVo> dataList = userCalendarDataMap.get(res.getUserId());
				res.setCalendarData(dataList);
			}
		}

	}

	/**
	 * For each leave source id, narrows the filter to that id, builds the leave event-source SQL
	 * with its tokens expanded, and passes it with its parameters to the leave data bean. Returned
	 * entries get component, colour and tab name from evDataMap and are appended per user. This
	 * runs for every id in the list regardless of isLeaveEnabled, which only gates the user
	 * selection.
	 */
	private void setLeaveResAvailData(final User loggedInUser, final List<CalResourceAvailResponse> result,
									  final Map<Long, List<CalendarDataVo>> userCalendarDataMap, final Map<Long, CalendarDataVo> evDataMap,
									  final Connection connection, final JdbcQuery jdbcQuery, final CalendarFilter filter)
			throws SQLException
	{
		final List<Long> leaveEventSrcIds = filter.getLeaveEventSrcIds();
		for(Long leaveEventSrcId : leaveEventSrcIds) {
			final List<Long> ids = new ArrayList<>();
			ids.add(leaveEventSrcId);
			filter.setLeaveEventSrcIds(ids);
			final Map<String, String> subQueries = new HashMap<>();
			final ArrayList<Object> params = new ArrayList<>();
			final String eventSourceQuery = buildEventSourceQuery(connection, ids, params, false);
			// jdbcQuery is the users query, used here only so the dialect helpers can quote column
			// names.
			final String eventQuery = replaceResourceAvailQueries(eventSourceQuery, jdbcQuery, connection, subQueries);
			final CalendarDataService dataService = BeanCreator.getBean("leave_event_data_bean",
					CalendarDataService.class);
			final List<CalendarDataVo> leaveDataList = dataService.getLeaveResAvailData(null, loggedInUser,
					filter, eventQuery, params, connection);
			for (final CalendarDataVo leaveData : leaveDataList)
			{
				final CalendarDataVo dataVo = evDataMap.get(leaveEventSrcId);
				leaveData.setComponentId(dataVo.getComponentId());
				leaveData.setColorCode(dataVo.getColorCode());
				leaveData.setEventTabName(dataVo.getEventTabName());
				final List<CalendarDataVo> dataList;
				if (userCalendarDataMap.get(leaveData.getUserId()) != null)
				{
					dataList = userCalendarDataMap.get(leaveData.getUserId());
				}
				else {
					dataList = new ArrayList<>();
				}
				dataList.add(leaveData);
				userCalendarDataMap.put(leaveData.getUserId(), dataList);
			}
			for (final CalResourceAvailResponse res : result)
			{
				final List<CalendarDataVo> dataList = userCalendarDataMap.get(res.getUserId());
				res.setCalendarData(dataList);
			}
		}
	}


	/**
	 * Builds the attribute-value query. The "IN ( " opened here is not closed after the
	 * event-source SQL: the month-day, recurring, year and permission conditions are appended
	 * after that SQL. They therefore extend the subquery's WHERE, where calsrc is in scope, and
	 * the final two ")" close the CASE comparison and then the IN. On SQLException it returns an
	 * empty string and adds no parameters.
	 */
	private String buildUserAttrQuery(final User loggedInUser, final CalendarFilter filter,
									  final Connection connection, final ArrayList<Object> params, final JdbcQuery userAttrQ) {
		final SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");

		String userAttrSql = "";
		final ArrayList<Object> userAttrParams = new ArrayList<>();
		try {

			StringBuilder on = new StringBuilder();
			on.append(UATTR_ALIAS).append(".").append("user_id".toUpperCase());
			on.append(" = ");
			on.append("u").append(".").append("id".toUpperCase());
			userAttrQ.join(UserEntity.class, on.toString(), "LEFT");

			on = new StringBuilder();
			on.append(UATTR_ALIAS).append(".").append("profile_attribute_id".toUpperCase());
			on.append(" = ");
			on.append(ATTR_ALIAS).append(".").append("id".toUpperCase());
			userAttrQ.join(ProfileAttributeEntity.class, on.toString(), "LEFT");

			final StringBuilder userAttrWhereClause = new StringBuilder();
			userAttrWhereClause.append(UATTR_ALIAS).append(".").append("profile_attribute_id".toUpperCase()).append(" IN ( ");

			final String calEveSourceSql = buildEventSourceQuery(connection, filter.getAttrEventSrcIds(), userAttrParams, true);
			userAttrWhereClause.append(calEveSourceSql);
			// This is a string BETWEEN on "MM-dd". For example, "03-01" to "03-31" matches
			// "03-15". A range whose start text sorts after its end, such as "12-20" to "01-10",
			// wraps past the end of the year and matches either side of it.
			final String startMonthDay = dateFormat.format(filter.getStartDate());
			final String endMonthDay = dateFormat.format(filter.getEndDate());
			if (startMonthDay.compareTo(endMonthDay) <= 0) {
				userAttrWhereClause.append(AND).append(DATE_MONTH_FIELD_QUERY).append(" BETWEEN");
				userAttrWhereClause.append(" ? ").append(AND).append(" ? ");
			} else {
				userAttrWhereClause.append(AND).append("(").append(DATE_MONTH_FIELD_QUERY).append(" >= ? OR ")
						.append(DATE_MONTH_FIELD_QUERY).append(" <= ? )");
			}

			// Both branches above use two placeholders in start-then-end order, so these two
			// parameters fit either form.
			userAttrParams.add(startMonthDay);
			userAttrParams.add(endMonthDay);

			// A recurring link matches values from any year up to the current year. A
			// non-recurring or null link matches only values whose year equals the current year.
			userAttrWhereClause.append(AND).append("((").append(CALSRC_ALIAS).append(".").append("recurring".toUpperCase()).append(" = ").append(" ? ").append(AND).append(YEAR_FIELD_QUERY).append(" <= ").append(" ? ").append(") ");
			userAttrParams.add(Boolean.TRUE);
			userAttrParams.add(filter.getCurrentYear());

			userAttrWhereClause.append(" OR ((").append(CALSRC_ALIAS).append(".").append("recurring".toUpperCase());
			userAttrWhereClause.append(" is null OR ").append(CALSRC_ALIAS).append(".").append("recurring".toUpperCase()).append(" = ").append(" ? )");
			userAttrWhereClause.append(AND).append(YEAR_FIELD_QUERY).append(" = ").append(" ? ").append("))");
			userAttrParams.add(Boolean.FALSE);
			userAttrParams.add(filter.getCurrentYear());

			// The comparison "1 = CASE ..." keeps a row when any branch yields 1: the first WHEN
			// binds TRUE against isAdmin, so admins see every value. Otherwise the visibility
			// branches and then the editability branches are tried, and ELSE 0 drops the row.
			userAttrWhereClause.append(AND).append("? = (CASE");
			userAttrParams.add(1);
			userAttrWhereClause.append(" WHEN ").append("?").append(" = ? ").append(THEN_1);
			userAttrParams.add(Boolean.TRUE);
			userAttrParams.add(loggedInUser.isAdmin());

			final String attrPermSql = checkIsEditViewPermission(loggedInUser, filter.getIndirectRepoIds(),
					userAttrParams, connection, "visible_to".toUpperCase(), true);
			userAttrWhereClause.append(attrPermSql);

			String attrPermSql1 = checkIsEditViewPermission(loggedInUser,
					filter.getIndirectRepoIds(), userAttrParams, connection, "editable_to".toUpperCase(), false);
			userAttrWhereClause.append(attrPermSql1);
			userAttrWhereClause.append(" ELSE 0 END ");

			userAttrWhereClause.append(")");
			userAttrWhereClause.append(")");

			// Restricts to the users of the current page, whose ids setResourceAvailResponse
			// placed in the filter.
			if (CollectionUtils.isNotEmpty(filter.getUserIds())) {
				final String userIdsPlaceHolder = String.join(", ", Iterables
						.transform(filter.getUserIds(), Functions.constant("?")));

				userAttrWhereClause.append(AND);
				userAttrWhereClause.append(" u.").append("id".toUpperCase()).append(" IN ( ");
				userAttrWhereClause.append(userIdsPlaceHolder);
				userAttrWhereClause.append(" )");
				userAttrParams.addAll(filter.getUserIds());

			}
			userAttrQ.where(userAttrWhereClause.toString(), userAttrParams.toArray());

			userAttrSql = userAttrQ.getSql(UserProfileAttributeEntity.class);
			params.addAll(userAttrParams);
		} catch (final SQLException e)
		{
			logger.error("Exception in buildUserAttrQuery", e);
		}
		return userAttrSql;
	}

	/**
	 * Starts a query on profile values aliased uattr and registers u and attr, the names the ON
	 * clauses and permission branches in buildUserAttrQuery use for users and attributes.
	 */
	private JdbcQuery getUserAttrJdbcQuery(final Connection connection) throws SQLException
	{
		final String fields = StringUtils.join(UserProfileAttributeBuilder.getResourceAvailFields(), ", ");
		final JdbcQuery userAttrQ = new JdbcQuery(connection, ao, fields, false);
		userAttrQ.from(UserProfileAttributeEntity.class).alias(UserProfileAttributeEntity.class, UATTR_ALIAS)
				.alias(UserEntity.class, "u").alias(ProfileAttributeEntity.class, ATTR_ALIAS);
		return userAttrQ;
	}

	/**
	 * Runs the paged users SQL and appends the users in the order the query returns them, which is
	 * display-name order.
	 */
	private void getResAvailUsersQuery(final Connection conn, final JdbcQuery usersQuery, final String sqlQuery, final List<User> users) throws SQLException
	{
		try (final PreparedStatement preparedStmt = conn.prepareStatement(sqlQuery, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY))
		{
			usersQuery.setParameters(preparedStmt);
			usersQuery.setQueryStatementProperties(preparedStmt);
			try (final ResultSet rs = preparedStmt.executeQuery())
			{
				usersQuery.setQueryResultSetProperties(rs);
				while (rs.next())
				{
					final User user = buildResourceAvailUsersFromResultSet(rs);
					users.add(user);
				}
			}
		}
	}

	/**
	 * Reads columns 1 to 4 in the order selected in getResourceAvailData: id, key, display name,
	 * status. The key is used as both key and account id, and a NULL status reads as 0 through
	 * getInt.
	 */
	public static User buildResourceAvailUsersFromResultSet(final ResultSet rs) throws SQLException
	{
		int index = 0;

		final User user = new UserVo();

		index++;
		final Long uId = rs.getLong(index);
		user.setId(uId);

		index++;
		final String uKey = rs.getString(index);
		user.setKey(uKey);
		user.setAccountId(uKey);

		index++;
		final String uDisplayName = rs.getString(index);
		user.setDisplayName(uDisplayName);

		index++;
		final Integer uStatus = rs.getInt(index);
		user.setStatus(uStatus);
		return user;
	}

	/**
	 * Returns WHEN branches for the permission CASE on the VISIBLE_TO or EDITABLE_TO column. A row
	 * is allowed for SELF when the value belongs to the logged-in user, and for MANAGER when that
	 * user manages its owner. The summed SELF+MANAGER value allows either. INDIRECT_MANAGER allows
	 * owners in indirectRepoIds, and the three-way sum allows any of these. PUBLIC, checked only
	 * for visibility, allows everyone. The parameters are added to params in the same order as the
	 * placeholders.
	 */
	private String checkIsEditViewPermission(final User loggedInUser, final List<Long> indirectRepoIds,
                                             final ArrayList<Object> params, final Connection connection,
                                             final String field, final boolean checkVisible) throws SQLException {

	    final List<Object> attrParams = new ArrayList<>();
		final StringBuilder attrPermQ = new StringBuilder();
		attrPermQ.append(" WHEN ").append(ATTR_ALIAS).append(".").append(field).append(" = ? ");
		attrParams.add(checkVisible ? ProfileAttribute.ProfileAttributeVisibleToPerm.SELF.value() :
				ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value());
		attrPermQ.append(AND).append(UATTR_ALIAS).append(".").append("user_id".toUpperCase()).append(" = ? ");
		attrParams.add(loggedInUser.getId());
		attrPermQ.append(" THEN  1 ");
		attrPermQ.append(" WHEN ").append(ATTR_ALIAS).append(".").append(field).append(" = ? ");
		attrParams.add(checkVisible ? ProfileAttribute.ProfileAttributeVisibleToPerm.MANAGER.value() :
				ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value());
		attrPermQ.append(" AND EXISTS (");
		// The manager subquery is correlated to uattr and its text is embedded up to three times.
		// Only the outer statement binds values, so each embedding adds one logged-in user id to
		// attrParams for its "MANAGER_ID = ?" placeholder.
		final JdbcQuery mgrQ = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
		mgrQ.from(UserEntity.class).alias(UserEntity.class, "attrum");
		mgrQ.where(new StringBuilder().append("attrum.").append("id".toUpperCase())
				.append(" = ").append(UATTR_ALIAS).append(".").append(mgrQ.processId("user_id".toUpperCase()))
				.append(AND).append("attrum.").append("manager_id".toUpperCase()).append(" = ? ").toString(), new Object[] { loggedInUser.getId() });
		attrParams.add(loggedInUser.getId());
		final String mgrSql = mgrQ.getSql(UserEntity.class);
		attrPermQ.append(mgrSql);
		attrPermQ.append(")");
		attrPermQ.append(THEN_1);
		attrPermQ.append(" WHEN ").append(ATTR_ALIAS).append(".").append(field).append(" = ? ");
		attrParams.add(checkVisible ? ProfileAttribute.ProfileAttributeVisibleToPerm.SELF.value() + ProfileAttribute.ProfileAttributeVisibleToPerm.MANAGER.value():
				ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value() + ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value());
		attrPermQ.append(" AND ( ");
		attrPermQ.append(UATTR_ALIAS).append(".").append("user_id".toUpperCase()).append(" = ? ");
		attrParams.add(loggedInUser.getId());
		attrPermQ.append(" OR EXISTS (").append(mgrSql).append("))");
		attrParams.add(loggedInUser.getId());
		attrPermQ.append(THEN_1);
		// The indirect-manager branch is left out when the list is empty, since an empty "IN ()"
		// is not valid SQL.
		if (!CollectionUtils.isEmpty(indirectRepoIds))
		{
			attrPermQ.append(" WHEN ").append(ATTR_ALIAS).append(".").append(field).append(" = ? ");
			attrParams.add(checkVisible ? ProfileAttribute.ProfileAttributeVisibleToPerm.INDIRECT_MANAGER.value() :
					ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value());
			attrPermQ.append(" AND  ").append(UATTR_ALIAS).append(".").append("user_id".toUpperCase()).append(" IN ( ");
			final String indirectRepoPlaceHolderIds = String.join(", ", Iterables
					.transform(indirectRepoIds, Functions.constant("?")));
			attrPermQ.append(indirectRepoPlaceHolderIds);
			attrPermQ.append(")");
			attrPermQ.append(THEN_1);
			attrParams.addAll(indirectRepoIds);
		}
		attrPermQ.append(" WHEN ").append(ATTR_ALIAS).append(".").append(field).append(" = ? ");
		attrParams.add(checkVisible ? ProfileAttribute.ProfileAttributeVisibleToPerm.SELF.value() +
				ProfileAttribute.ProfileAttributeVisibleToPerm.MANAGER.value() +
				ProfileAttribute.ProfileAttributeVisibleToPerm.INDIRECT_MANAGER.value() :
				ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value() +
						ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value() +
						ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value());
		attrPermQ.append(" AND ( ");
		attrPermQ.append(UATTR_ALIAS).append(".").append("user_id".toUpperCase()).append(" = ? ");
		attrParams.add(loggedInUser.getId());
		attrPermQ.append(" OR EXISTS (").append(mgrSql).append(")");
		attrParams.add(loggedInUser.getId());
		if (!CollectionUtils.isEmpty(indirectRepoIds)) {
			attrPermQ.append(" OR  ").append(UATTR_ALIAS).append(".").append("user_id".toUpperCase()).append(" IN ( ");
			final String indirectRepoPlaceHolderIds = String.join(", ", Iterables
					.transform(indirectRepoIds, Functions.constant("?")));
			attrPermQ.append(indirectRepoPlaceHolderIds);
			attrPermQ.append(")");
			attrParams.addAll(indirectRepoIds);
		}
		attrPermQ.append(")");
		attrPermQ.append(THEN_1);
		if (checkVisible) {
			attrPermQ.append(" WHEN ").append(ATTR_ALIAS).append(".").append(field).append(" = ? ");
			attrParams.add(ProfileAttribute.ProfileAttributeVisibleToPerm.PUBLIC.value());
			attrPermQ.append(THEN_1);
		}
		params.addAll(attrParams);
		return attrPermQ.toString();
	}

	/**
	 * Builds a subquery on calendar event-source links aliased calsrc, restricted to the given
	 * link ids. Rows also pass a view-type test tied to the outer u row, through the selected-user
	 * and selected-team subqueries, and must have a status row whose list contains the user's
	 * status. It selects EVENT_START_FIELD for the attribute IN clause or ID for EXISTS use. Ids
	 * are bound as parameters, while the view-type constants are written into the SQL as literals.
	 */
	private String buildEventSourceQuery(final Connection connection,
			final List<Long> eventSrcIds, final List<Object> params, final boolean isAttr)
	{
		final List<Object> eventSrcParams = new ArrayList<Object>();

		String calEveSourceSql = "";

		try
		{
			final StringBuilder fldStr = new StringBuilder();
			if(isAttr)
			{
				fldStr.append("event_start_field".toUpperCase());
			}
			else
			{
				fldStr.append("id".toUpperCase());
			}

			final StringBuilder whereClause = new StringBuilder();
			final JdbcQuery eventSrcQ = new JdbcQuery(connection, ao, fldStr.toString(), false);
			eventSrcQ.from(CalendarEventSourceEntity.class).alias(CalendarEventSourceEntity.class, CALSRC_ALIAS);
			final String eventSrcPlaceHolderIds = String.join(", ",
					Iterables.transform(eventSrcIds, Functions.constant("?")));
			whereClause.append(CALSRC_ALIAS).append(".").append("id".toUpperCase()).append(" IN ( ")
					.append(eventSrcPlaceHolderIds).append(")");
			eventSrcParams.addAll(eventSrcIds);

			whereClause.append(" AND ").append("(");
			whereClause.append(CALSRC_ALIAS).append('.').append("view_user_type".toUpperCase()).append(" = ").append(
					CalendarEventSourceVo.VIEW_USER_TYPE_ALL);
			whereClause.append(" OR ").append("(");
			whereClause.append(CALSRC_ALIAS).append('.').append("view_user_type".toUpperCase()).append(" = ").append(
					CalendarEventSourceVo.VIEW_USER_TYPE_SELECTED).append(" AND ");

			final String calEveUserQuery = buildCalEveUserQuery(connection);
			whereClause.append(" u.").append("id".toUpperCase()).append(" IN ( ");
			whereClause.append(calEveUserQuery);
			whereClause.append(" )");
			whereClause.append(" OR (");
			whereClause.append(" u.").append("id".toUpperCase()).append(" IN (");

			final String calEveTeamQuery = buildCalEveTeamQuery(connection);
			whereClause.append(calEveTeamQuery);
			whereClause.append(" ))))");

			whereClause.append(AND);

			// The status subquery still holds USER_STATUS_FIELD_QUERY here;
			// replaceResourceAvailQueries expands it after this text is embedded.
			whereClause.append(" EXISTS (");

			final String userStatusQuery = buildUserStatusQuery(connection);
			whereClause.append(userStatusQuery);

			whereClause.append(" )");

			eventSrcQ.where(whereClause.toString(), eventSrcParams.toArray());
			calEveSourceSql = eventSrcQ.getSql(CalendarEventSourceEntity.class);
			params.addAll(eventSrcParams);
		}
		catch (final SQLException e)
		{
			logger.error("Exception in buildEventSourceQuery", e);
		}

		return calEveSourceSql;
	}

	/**
	 * Selects user ids chosen for the enclosing calsrc link, correlated through
	 * cesu.CAL_EVE_SRC_ID = calsrc.ID. Returns an empty string on SQLException.
	 */
	private String buildCalEveUserQuery(final Connection connection)
	{
		String calEveUserSql = "";
		try
		{
			final JdbcQuery calEveUserQ = new JdbcQuery(connection, ao, "user_id".toUpperCase(), false);
			calEveUserQ.from(CalendarEventSourceSelectedUsersEntity.class)
					.alias(CalendarEventSourceSelectedUsersEntity.class, "cesu");
			calEveUserQ
					.where(new StringBuilder().append("cesu.").append("cal_eve_src_id".toUpperCase())
							.append(" = ").append(CALSRC_ALIAS).append(".").append(calEveUserQ.processId("id".toUpperCase())).toString());
			calEveUserSql = calEveUserQ.getSql(CalendarEventSourceSelectedUsersEntity.class);
		}
		catch (final SQLException e)
		{
			logger.error("Exception in buildCalEveUserQuery", e);
		}
		return calEveUserSql;
	}

	/**
	 * Selects user ids from team memberships whose team is selected for the enclosing calsrc link,
	 * through the EXISTS subquery. Returns an empty string on SQLException.
	 */
	private String buildCalEveTeamQuery(final Connection connection)
	{
		String calEveTeamSql = "";
		try
		{
			final JdbcQuery calEveTeamQ = new JdbcQuery(connection, ao, "user_id".toUpperCase(), false);
			calEveTeamQ.from(UserTeamEntity.class).alias(UserTeamEntity.class, "ut");

			final String calEveTeamExistsQuery = buildCalEveTeamExistsQuery(connection);
			final StringBuilder whereClause = new StringBuilder();
			whereClause.append(" EXISTS ").append("(").append(calEveTeamExistsQuery).append(")");
			calEveTeamQ.where(whereClause.toString());
			calEveTeamSql = calEveTeamQ.getSql(UserTeamEntity.class);
		}
		catch (final SQLException e)
		{
			logger.error("Exception in buildCalEveTeamQuery", e);
		}
		return  calEveTeamSql;
	}

	/**
	 * Correlated on both the calsrc link and the ut membership row, so it holds only when that
	 * member's team is among the link's selected teams.
	 */
	private String buildCalEveTeamExistsQuery(final Connection connection)
	{
		String calEveTeamExistsSql = "";
		try
		{
			final JdbcQuery calEveTeamExistsQ = new JdbcQuery(connection, ao, "team_id".toUpperCase(), false);
			calEveTeamExistsQ.from(CalendarEventSourceSelectedTeamsEntity.class)
					.alias(CalendarEventSourceSelectedTeamsEntity.class, "et");
			final StringBuilder whereClause = new StringBuilder();
			whereClause.append("et.").append("cal_eve_src_id".toUpperCase()).append(" = ").append(CALSRC_ALIAS).append(".")
					.append(calEveTeamExistsQ.processId("id".toUpperCase()));
			whereClause.append(AND).append("et.").append("team_id".toUpperCase()).append(" = ").append("ut.")
					.append(calEveTeamExistsQ.processId("team_id".toUpperCase()));

			calEveTeamExistsQ.where(whereClause.toString());
			calEveTeamExistsSql = calEveTeamExistsQ.getSql(CalendarEventSourceSelectedTeamsEntity.class);
		}
		catch (final SQLException e)
		{
			logger.error("Exception in buildCalEveTeamExistsQuery", e);
		}

		return calEveTeamExistsSql;
	}

	/**
	 * Looks up the status row for the calsrc link's calendar and source. The trailing token
	 * becomes the containment test against u.STATUS, so the EXISTS holds only when the user's
	 * status is listed.
	 */
	private String buildUserStatusQuery(final Connection connection)
	{
		String userStatusSql = "";
		try
		{
			final JdbcQuery userStatusQ = new JdbcQuery(connection, ao, "user_status".toUpperCase(), false);
			userStatusQ.from(CalendarEventUserStatusEntity.class).alias(CalendarEventUserStatusEntity.class, CEUS_ALIAS);
			userStatusQ.where(new StringBuilder("ceus").append(".").append("calendar_id".toUpperCase()).append(" = ")
					.append(CALSRC_ALIAS).append(".").append(userStatusQ.processId("calendar_id".toUpperCase()))
					.append(" AND ceus.").append("event_source_id".toUpperCase()).append(" = ").append(CALSRC_ALIAS).append(".")
					.append(userStatusQ.processId("event_source_id".toUpperCase())).append(AND).append(USER_STATUS_FIELD_QUERY).toString());
			userStatusSql = userStatusQ.getSql(CalendarEventUserStatusEntity.class);
		}
		catch (final SQLException e)
		{
			logger.error("Exception in buildUserStatusQuery", e);
		}
		return  userStatusSql;
	}

	/**
	 * Deletes every selected-team row for the team in batches of up to 1000, recounting after each
	 * batch until none remain. For example, 2500 rows are removed as 1000, 1000 and then 500.
	 */
	@Override
	public void deleteSharingTeam(Long companyId, Long teamId) {

		final Query query = Query.select().where("TEAM_ID = ?",
				new Object[]{teamId});

		int total = ao.count(CalendarEventSourceSelectedTeamsEntity.class, query);
		while(total > 0)
		{
			final CalendarEventSourceSelectedTeamsEntity[] cests = ao.find(CalendarEventSourceSelectedTeamsEntity.class, query.limit(1000));
			ao.delete(cests);
			total = ao.count(CalendarEventSourceSelectedTeamsEntity.class, query);
		}
	}

}
