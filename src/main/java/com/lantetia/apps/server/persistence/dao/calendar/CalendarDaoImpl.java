/*
 * Stores calendars with the Active Objects entity API and reads them back with hand-built SQL
 * executed through JdbcQuery inside read-only transactional executors. Writes cover the calendar
 * row, its per-user membership rows, the links from a calendar to event sources with their
 * selected users and teams, and the per-source user-status filters. Create and update both funnel
 * into createCalendarRelatedEntries. Reads load the calendar rows first, then attach membership
 * rows and derive the enabled flag, and optionally attach event sources and user statuses. Each
 * loader runs batched IN queries over the ids already loaded. getResourceAvailData pages users
 * selected through correlated EXISTS sub-queries, splices database-specific expressions into
 * placeholder tokens after the SQL text is generated, and gathers attribute, leave, holiday and
 * weekly-off entries per user.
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

/**
 * Registered as a Spring component; its fields are set once, so every method works only from its
 * arguments and the database.
 */
@Component
public class CalendarDaoImpl implements CalendarDao<Calendar> {
	private Logger logger = LoggerFactory.getLogger(CalendarDaoImpl.class);
	/**
	 * Serves two roles: entity create, get, find, count and delete for writes, and a handle passed
	 * to every JdbcQuery that builds the read SQL.
	 */
	private final ActiveObjects ao;
	private final AuthenticationContext authContext;
	private final EventSourceDao<EventSource> eventSourceDao;
	/**
	 * Each read calls createExecutor(true, false), which gives a read-only executor that does not
	 * demand a new transaction, and runs its JDBC work on the connection that executor supplies.
	 */
	private final TransactionalExecutorFactory executorFactory;

	private static final String IS_NULL = " IS NULL";
	private static final String AND = " AND ";
	/**
	 * The five $...$ tokens are literal markers written into SQL text and swapped by
	 * replaceResourceAvailQueries after JdbcQuery has produced the SQL. Two of them stand for
	 * whole sub-queries, and three stand for dialect-specific expressions over the uattr, u and
	 * ceus aliases.
	 */
	private static final String ATTR_EVE_SOURCE_SUBQUERY = "$ATTR_EVE_SOURCE_SUBQUERY$";
	private static final String LEAVE_EVE_SOURCE_SUBQUERY = "$LEAVE_EVE_SOURCE_SUBQUERY$";
	private static final String USER_STATUS_FIELD_QUERY = "$USER_STATUS_FIELD_QUERY$";
	private static final String DATE_MONTH_FIELD_QUERY = "$DATE_MONTH_FIELD_QUERY$";
	private static final String YEAR_FIELD_QUERY = "$YEAR_FIELD_QUERY$";
	/**
	 * Separately built queries share these aliases. Sub-queries refer to calsrc, uattr, attr and
	 * ceus by name and resolve only when nested inside the query that declares that alias, so
	 * renaming one means changing every builder that uses it.
	 */
	private static final String UATTR_ALIAS = "uattr";
	private static final String CALSRC_ALIAS = "calsrc";
	private static final String ATTR_ALIAS = "attr";
	private static final String CEUS_ALIAS = "ceus";
	/**
	 * THEN_1 ends each permission CASE branch, and the enclosing condition compares the CASE
	 * result with a bound 1. GREATER_THAN_0 turns a substring position into a true or false test.
	 */
	private static final String THEN_1 = " THEN  1 ";
	private static final String CAST = "CAST";
	private static final String GREATER_THAN_0 = " > 0 ";

	/**
	 * The executor factory is imported as a host component; the other three collaborators are
	 * injected as plain beans.
	 */
	@Inject
	public CalendarDaoImpl(ActiveObjects ao, AuthenticationContext authContext,
			EventSourceDao<EventSource> eventSourceDao, @ComponentImport TransactionalExecutorFactory executorFactory) {
		this.ao = ao;
		this.authContext = authContext;
		this.eventSourceDao = eventSourceDao;
		this.executorFactory = executorFactory;
	}

	/**
	 * Counts calendars that match the name case-insensitively, are not tied to a project, were
	 * created by the VO's creator and are not the VO's own row. A null id binds 0L, so for a new
	 * calendar no stored row with a positive id is excluded. On an edit the calendar's own id is
	 * skipped, which lets it keep its name. For example "Team Leave" collides with a stored "team
	 * leave" of the same creator but not with one of another creator.
	 */
	@Override
	public boolean checkDuplicateByName(Long companyId, CalendarVo calendarVo) {
		Query q = Query.select()
				.where("LOWER(\"" + "name".toUpperCase() + '"' + ") = ? AND "
						+ "id".toUpperCase() + " != ? AND " + "project_id".toUpperCase()
						+ IS_NULL + AND + "created_by".toUpperCase() + " = ? ",
						calendarVo.getName().toLowerCase(),
						(calendarVo.getId() != null ? calendarVo.getId().longValue() : 0L), calendarVo.getCreatedBy());

		int total = ao.count(CalendarEntity.class, q);
		return (total > 0);
	}

	/**
	 * Inserts the calendar row with name, colour and public flag, stamps audit data and converts
	 * the row. createCalendarRelatedEntries then adds the creator's membership row, the
	 * event-source links and the status filters. On create the VO id is null or not positive, and
	 * that is what makes the helper treat the calendar as new.
	 */
	@Override
	public Calendar create(Long companyId, CalendarVo calendarVo) {
		CalendarEntity entity = ao.create(CalendarEntity.class,
				new DBParam("name".toUpperCase(), calendarVo.getName()),
				new DBParam("color_code".toUpperCase(), calendarVo.getColorCode()),
				new DBParam("is_public".toUpperCase(), calendarVo.getIsPublic()));
		AOUtils.setAuditInfoOnCreate(entity, authContext);
		Calendar calendar = TransformUtils.toCalendarImpl(entity);

		// Calendar related entries
		calendar = createCalendarRelatedEntries(calendarVo, calendar);

		return calendar;
	}

	/**
	 * Writes everything that hangs off a calendar, for both create and update. On edit,
	 * event-source links are matched and updated; otherwise they are inserted. Their selected
	 * users and teams are inserted fresh, because update has already removed the old ones.
	 * User-status filters are matched and updated, or inserted. The returned calendar's events and
	 * statuses reflect only what this request carried.
	 */
	private Calendar createCalendarRelatedEntries(CalendarVo calendarVo, Calendar calendar) {

		// A positive VO id means edit mode: null or 0 means create, while 42 means edit.
		boolean isEdit = Optional.ofNullable(calendarVo.getId()).map(id -> id > 0).orElse(false);

		// calendar user entry
		if (!isEdit) {
			CalendarUsersEntity calendarUserEntity = ao.create(CalendarUsersEntity.class,
					new DBParam("enabled".toUpperCase(), Boolean.TRUE),
					new DBParam("user_id".toUpperCase(),
							calendarVo.getCreatedUser() != null ? calendarVo.getCreatedUser().getId() : null),
					new DBParam("calendar_id".toUpperCase(), calendar.getId()));
			AOUtils.setAuditInfoOnCreate(calendarUserEntity, authContext);
			calendar.addCalendarUser(TransformUtils.toCalendarUsersImpl(calendarUserEntity));
		}

		// calendar event source
		if (calendarVo.getEvents() != null) {
			Set<CalendarEventSource> events = new HashSet<>();
			for (CalendarEventSourceVo e : calendarVo.getEvents()) {
				// find event source
				Optional<EventSource> dbeventSource = eventSourceDao.findByComponentId(calendarVo.getCompanyId(),
						e.getEventSource().getComponentId());
				EventSourceEntity eventSourceentity = ao.get(EventSourceEntity.class, dbeventSource.get().getId());

				Boolean isEventExist = false;
				CalendarEventSource calendarEventSource = null;
				// On edit, leave and holiday sources are matched by calendar and source only, so a
				// calendar keeps one link per such source. Profile-attribute sources also match on
				// the start field, which allows one link per attribute. Any other component id
				// finds no stored link and gets a new row. Only the first matching row is used.
				if (isEdit) {
					if (eventSourceentity.getComponentId().equals("leave_event_data_bean")
							|| eventSourceentity.getComponentId()
									.equals("holiday_event_data_bean")) {
						CalendarEventSourceEntity[] entities = ao.find(CalendarEventSourceEntity.class,
								Query.select().where(
										"calendar_id".toUpperCase() + " = ? " + AND
												+ "event_source_id".toUpperCase() + " = ?",
										calendar.getId(), dbeventSource.get().getId()));

						if (entities.length > 0) {
							CalendarEventSourceEntity entity = entities[0];
							calendarEventSource = TransformUtils.toCalendarEventSourceImpl(entity);
						}
					} else if (eventSourceentity.getComponentId()
							.equals("profileAttribute_event_data_bean")) {
						CalendarEventSourceEntity[] entities = ao.find(CalendarEventSourceEntity.class,
								Query.select()
										.where("calendar_id".toUpperCase() + " = ? " + AND
												+ "event_source_id".toUpperCase() + " = ? " + AND
												+ "event_start_field".toUpperCase() + " = ?",
												calendar.getId(), dbeventSource.get().getId(), e.getEventStartField()));

						if (entities.length > 0) {
							CalendarEventSourceEntity entity = entities[0];
							calendarEventSource = TransformUtils.toCalendarEventSourceImpl(entity);
						}
					}

					if (calendarEventSource != null && calendarEventSource.getId() > 0) {
						isEventExist = true;
					}
				}

				CalendarEventSource ces = null;
				// An existing link is updated in place. Calendar and source are set again, and
				// start field and recurring flag are set only for profile-attribute sources. The
				// view user type is set only when the request supplies one, so a null keeps the
				// stored value.
				if (isEventExist) {
					CalendarEventSourceEntity entity = ao.get(CalendarEventSourceEntity.class,
							calendarEventSource.getId());

					CalendarEntity calendarEntity = ao.get(CalendarEntity.class, calendar.getId());
					entity.setCalendar(calendarEntity);
					entity.setEventSource(eventSourceentity);
					if (eventSourceentity.getComponentId()
							.equals("profileAttribute_event_data_bean")) {
						entity.setEventStartField(e.getEventStartField());
						entity.setRecurring(e.getRecurring());
					}
					if (e.getViewUserType() != null) {
						entity.setViewUserType(e.getViewUserType());
					}
					AOUtils.setAuditInfoOnModify(entity, authContext);
					entity.save();
					ces = TransformUtils.toCalendarEventSourceImpl(entity);
					events.add(ces);
				} else {
					CalendarEventSourceEntity entity = ao.create(CalendarEventSourceEntity.class,
							new DBParam("calendar_id".toUpperCase(), calendar.getId()),
							new DBParam("event_source_id".toUpperCase(), eventSourceentity.getId()),
							new DBParam("event_start_field".toUpperCase(),
									eventSourceentity.getComponentId()
											.equals("profileAttribute_event_data_bean")
													? e.getEventStartField()
													: null),
							new DBParam("recurring".toUpperCase(), eventSourceentity
									.getComponentId()
									.equals("profileAttribute_event_data_bean")
											? e.getRecurring()
											: null),
							new DBParam("view_user_type".toUpperCase(),
									e.getViewUserType() != null ? e.getViewUserType()
											: CalendarEventSourceVo.VIEW_USER_TYPE_ALL));
					AOUtils.setAuditInfoOnCreate(entity, authContext);
					ces = TransformUtils.toCalendarEventSourceImpl(entity);
				}

				// Map CalendarEventSourceSelectedUsers with current calendar event source
				if (e.getSelectedUsers() != null) {
					Set<User> users = new HashSet<>();
					String userStatus = "";
					List<Integer> userStatuses = null;
					for (UserVo u : e.getSelectedUsers()) {
						if (u.getId() > 0 && CollectionUtils.isNotEmpty(calendarVo.getEventUserStatus())) {
							for (CalendarEventUserStatus status : calendarVo.getEventUserStatus()) {
								if ((status.getEventSource().getComponentId())
										.equals(e.getEventSource().getComponentId())) {
									userStatus = status.getUserStatus();
									userStatuses = StringSplitter.splitToIntegerList(userStatus);
									break;
								}
							}
							UserEntity userEntity = ao.get(UserEntity.class, u.getId());
							// userStatuses stays null if no status entry matches this source, and
							// the user is then not kept.
							if (userStatuses != null && userStatuses.contains(userEntity.getStatus())) {
								users.add(TransformUtils.toUserFromEntity(userEntity));
							}
						}
					}
					// The selection is stored on the link before its join rows are written. It is
					// set to null when the request had no list, and then no join rows are written.
					ces.setSelectedUsers(users);
				} else {
					ces.setSelectedUsers(null);
				}
				// Join rows need the link id, so they are written only after the link row exists.
				// Because update has already removed the old join rows, the rows written here form
				// the complete selection.
				createCalendarEventSourceUsers(ces);

				// Teams are taken by id alone, without the status filter applied to users; ids of
				// 0 or less are skipped.
				if (e.getSelectedTeams() != null) {
					Set<Team> teams = new HashSet<>();
					for (TeamVo t : e.getSelectedTeams()) {
						if (t.getId() > 0) {
							TeamEntity userEntity = ao.get(TeamEntity.class, t.getId());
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
			// The calendar's events are replaced by the links touched in this request. Links
			// stored earlier but absent from the request are not deleted here.
			calendar.setEvents(events);
		}

		// calendar user status
		if (calendarVo.getEventUserStatus() != null) {
			Set<CalendarEventUserStatus> calEveUserStatusList = new HashSet<>();
			for (CalendarEventUserStatusVo calEveUserStatusVo : calendarVo.getEventUserStatus()) {
				Boolean isCalendarEvent = Boolean.FALSE;
				// find event source
				Optional<EventSource> dbeventSource = eventSourceDao.findByComponentId(calendarVo.getCompanyId(),
						calEveUserStatusVo.getEventSource().getComponentId());

				CalendarEventUserStatus calEveUserStatus = null;
				CalendarEventUserStatus dbCalendarEventUserStatus = null;
				// On edit, the first stored filter for this calendar and source is reused and
				// updated instead of inserting a second one.
				if (isEdit) {
					// find CalendarEventUserStatus if exist
					CalendarEventUserStatusEntity[] entities = ao.find(CalendarEventUserStatusEntity.class,
							Query.select().where(
									"calendar_id".toUpperCase() + " = ? " + AND
											+ "event_source_id".toUpperCase() + " = ?",
									calendar.getId(), dbeventSource.get().getId()));
					if (entities.length > 0) {
						CalendarEventUserStatusEntity entity = entities[0];
						dbCalendarEventUserStatus = TransformUtils.toCalendarEventUserStatusImpl(entity);
					}
				}

				// The events iterated here are the set just written above or, when the request
				// carried no events, whatever the calendar object already held. The loop stops at
				// the first link whose component id matches, so a source with several
				// profile-attribute links still gets a single filter.
				for (CalendarEventSource calEventSource : calendar.getEvents()) {
					if (calEveUserStatusVo.getEventSource().getComponentId()
							.equals(calEventSource.getEventSource().getComponentId())
							&& (calEventSource.getEventSource().getComponentId()
									.equals("leave_event_data_bean")
									|| calEventSource.getEventSource().getComponentId()
											.equals("profileAttribute_event_data_bean"))) {
						isCalendarEvent = Boolean.TRUE;
						if (dbCalendarEventUserStatus != null) {
							// update calendar event user status
							calEveUserStatus = updateCalendarEventUserStatus(calendar.getId(),
									calEventSource.getEventSource().getId(), calEveUserStatusVo.getUserStatus(),
									dbCalendarEventUserStatus, dbeventSource.get());
						} else {
							// create calendar event user status
							calEveUserStatus = createCalendarEventUserStatus(calendar.getId(),
									calEventSource.getEventSource().getId(), calEveUserStatusVo.getUserStatus());
						}

						calEveUserStatusList.add(calEveUserStatus);
						break;
					}
				}

				// When no link matches, a leave filter is still saved. A profile-attribute filter
				// is saved only when the creator is an admin, and filters for any other component
				// id are dropped. The == comparison works because isCalendarEvent only ever holds
				// the Boolean.TRUE or Boolean.FALSE constants.
				if (isCalendarEvent == Boolean.FALSE) {
					if (calEveUserStatusVo.getEventSource().getComponentId()
							.equals("leave_event_data_bean")) {
						if (dbCalendarEventUserStatus != null) {
							// update calendar event user status
							calEveUserStatus = updateCalendarEventUserStatus(calendar.getId(),
									dbeventSource.get().getId(), calEveUserStatusVo.getUserStatus(),
									dbCalendarEventUserStatus, dbeventSource.get());
						} else {
							// create calendar event user status
							calEveUserStatus = createCalendarEventUserStatus(calendar.getId(),
									dbeventSource.get().getId(), calEveUserStatusVo.getUserStatus());
						}

						calEveUserStatusList.add(calEveUserStatus);
					} else if (calEveUserStatusVo.getEventSource().getComponentId()
							.equals("profileAttribute_event_data_bean")
							&& calendarVo.getCreatedUser().isAdmin()) {
						if (dbCalendarEventUserStatus != null) {
							// update calendar event user status
							calEveUserStatus = updateCalendarEventUserStatus(calendar.getId(),
									dbeventSource.get().getId(), calEveUserStatusVo.getUserStatus(),
									dbCalendarEventUserStatus, dbeventSource.get());
						} else {
							// create calendar event user status
							calEveUserStatus = createCalendarEventUserStatus(calendar.getId(),
									dbeventSource.get().getId(), calEveUserStatusVo.getUserStatus());
						}

						calEveUserStatusList.add(calEveUserStatus);
					}
				}
			}
			// The calendar's statuses are replaced by the filters saved in this call; the set is
			// empty when none qualified.
			calendar.setEventUserStatus(calEveUserStatusList);
		}

		return calendar;
	}

	/**
	 * Create calendar event user status
	 */
	private CalendarEventUserStatus createCalendarEventUserStatus(Long calendarId, Long eventSourceId,
			String userStatus) {
		CalendarEventUserStatusEntity entity = ao.create(CalendarEventUserStatusEntity.class,
				new DBParam("calendar_id".toUpperCase(), calendarId),
				new DBParam("event_source_id".toUpperCase(), eventSourceId),
				new DBParam("user_status".toUpperCase(), userStatus));

		AOUtils.setAuditInfoOnCreate(entity, authContext);
		return TransformUtils.toCalendarEventUserStatusImpl(entity);
	}

	/**
	 * Update calendar event user status
	 */
	private CalendarEventUserStatus updateCalendarEventUserStatus(Long calendarId, Long eventSourceId,
			String userStatus, CalendarEventUserStatus dbCalendarEventUserStatus, EventSource dbeventSource) {
		CalendarEventUserStatusEntity entity = ao.get(CalendarEventUserStatusEntity.class,
				dbCalendarEventUserStatus.getId());

		EventSourceEntity eventSourceentity = ao.get(EventSourceEntity.class, dbeventSource.getId());

		CalendarEntity calendarEntity = ao.get(CalendarEntity.class, calendarId);
		entity.setCalendar(calendarEntity);
		entity.setEventSource(eventSourceentity);
		entity.setUserStatus(userStatus);
		AOUtils.setAuditInfoOnModify(entity, authContext);
		entity.save();
		return TransformUtils.toCalendarEventUserStatusImpl(entity);
	}

	/**
	 * Writes one join row per selected user, keyed by the link id; a null selection writes
	 * nothing.
	 */
	private void createCalendarEventSourceUsers(CalendarEventSource calendarEventSource) {
		if (calendarEventSource.getSelectedUsers() != null) {
			for (User u : calendarEventSource.getSelectedUsers()) {
				ao.create(CalendarEventSourceSelectedUsersEntity.class,
						new DBParam("user_id".toUpperCase(), u.getId()),
						new DBParam("cal_eve_src_id".toUpperCase(),
								calendarEventSource.getId()));
			}
		}
	}

	/**
	 * Writes one join row per selected team, keyed by the link id; a null selection writes
	 * nothing.
	 */
	private void createCalendarEventSourceTeams(CalendarEventSource calendarEventSource) {
		if (calendarEventSource.getSelectedTeams() != null) {
			for (Team t : calendarEventSource.getSelectedTeams()) {
				ao.create(CalendarEventSourceSelectedTeamsEntity.class,
						new DBParam("team_id".toUpperCase(), t.getId()),
						new DBParam("cal_eve_src_id".toUpperCase(),
								calendarEventSource.getId()));
			}
		}
	}

	/**
	 * Saves the calendar's own fields, clears the selected users and teams of every link the
	 * calendar currently has, and then rewrites links, selections and filters through
	 * createCalendarRelatedEntries. The clearing has to come first, or the fresh join rows would
	 * sit next to the old ones. When a public calendar becomes private, every membership row other
	 * than the creator's is deleted before the save.
	 */
	@Override
	public Calendar update(Long companyId, CalendarVo calendarVo) {
		CalendarEntity entity = ao.get(CalendarEntity.class, calendarVo.getId());
		if (entity != null) {
			// Members are removed only when a stored TRUE changes to an explicit FALSE. A null in
			// the request removes no members, although null is then saved as the new flag.
			if (entity.getIsPublic() != null && Boolean.TRUE.equals(entity.getIsPublic())
					&& Boolean.FALSE.equals(calendarVo.getIsPublic())) {
				// disable sharing with other users
				Query query = Query.select().where("calendar_id".toUpperCase() + " = ? ",
						entity.getId());

				CalendarUsersEntity[] userEntities = ao.find(CalendarUsersEntity.class, query);
				for (CalendarUsersEntity cu : userEntities) {
					if (!cu.getUser().getId().equals(calendarVo.getCreatedUser().getId())) {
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

		Calendar calendar = TransformUtils.toCalendarImpl(entity);

		// delete old entries
		for (CalendarEventSource ces : calendar.getEvents()) {
			deleteCalendarEventSourceUsers(ces.getId());
			deleteCalendarEventSourceTeams(ces.getId());
		}

		// Calendar related entries
		calendar = createCalendarRelatedEntries(calendarVo, calendar);

		return calendar;
	}

	/**
	 * Deletes every selected-user join row of one link, one delete per row.
	 */
	private void deleteCalendarEventSourceUsers(Long calendarEventSourceId) {
		Query query = Query.select().where("cal_eve_src_id".toUpperCase() + " = ? ",
				calendarEventSourceId);

		CalendarEventSourceSelectedUsersEntity[] entities = ao.find(CalendarEventSourceSelectedUsersEntity.class, query);
		for (CalendarEventSourceSelectedUsersEntity entity : entities) {
			ao.delete(entity);
		}
	}

	/**
	 * Deletes every selected-team join row of one link, one delete per row.
	 */
	private void deleteCalendarEventSourceTeams(Long calendarEventSourceId) {
		Query query = Query.select().where("cal_eve_src_id".toUpperCase() + " = ? ",
				calendarEventSourceId);

		CalendarEventSourceSelectedTeamsEntity[] entities = ao.find(CalendarEventSourceSelectedTeamsEntity.class, query);
		for (CalendarEventSourceSelectedTeamsEntity entity : entities) {
			ao.delete(entity);
		}
	}

	/**
	 * Removes the dependants before the calendar itself: first the membership rows, then each link
	 * with its join rows, then each status filter, and finally the calendar row. An unknown id
	 * does nothing.
	 */
	@Override
	public void delete(Long companyId, Long calendarId) {
		CalendarEntity entity = ao.get(CalendarEntity.class, calendarId);

		if (entity != null) {
			// delete calendar users
			Query query = Query.select().where("calendar_id".toUpperCase() + " = ? ", entity.getId());

			CalendarUsersEntity[] userEntities = ao.find(CalendarUsersEntity.class, query);
			for (CalendarUsersEntity cu : userEntities) {
				ao.delete(cu);
			}

			// delete CalendarEventSource
			for (CalendarEventSourceEntity ces : entity.getEvents()) {
				deleteCalendarEventSource(companyId, ces.getId());
			}

			// delete CalendarEventUserStatus
			for (CalendarEventUserStatusEntity cus : entity.getEventUserStatus()) {
				deleteCalendarEventUserStatus(cus.getId());
			}

			ao.delete(entity);
		}
	}

	/**
	 * Runs getCalendarList with one page of Integer.MAX_VALUE rows sorted by name ascending. The
	 * list therefore holds every non-project calendar the user has a membership row for, with data
	 * attached when setData is true. Errors are logged inside getCalendarList, which yields an
	 * empty or partial list.
	 */
	@Override
	public List<Calendar> findByUserId(Long companyId, Long userId, boolean setData) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			String sortBy = "name";
			Sort.Direction dir = Sort.Direction.ASC;
			Sort sort = Sort.by(dir, sortBy);

			PageRequest req = PageRequest.of(0, Integer.MAX_VALUE, sort);
			Page<Calendar> calendars = getCalendarList(connection, userId, setData, req);
			return calendars.getContent();
		});
	}

	/**
	 * Pages the non-project calendars the logged-in user has a membership row for, optionally
	 * narrowed by calendar type. An exception is logged and ends the work where it occurs. The
	 * page can then be empty or lack attached data while still carrying the total counted so far.
	 */
	@Override
	public Page<Calendar> findListByProjectId(Long companyId, CalendarFilter filter, boolean setData,
			Pageable pageable) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			List<Calendar> calendars = new ArrayList<>();
			int total = 0;
			try {
				String fields = StringUtils.join(CalendarBuilder.getFields(), ", ");
				JdbcQuery query = new JdbcQuery(connection, ao, fields, false);

				query.alias(CalendarEntity.class, "C");

				StringBuilder on = new StringBuilder();
				on.append("C").append(".").append("created_by".toUpperCase());
				on.append(" = ");
				on.append("U").append(".").append("key".toUpperCase());
				// The creator join is a left join of C.CREATED_BY on U.KEY, so calendars whose
				// creator has no user row still appear.
				query.join(UserEntity.class, on.toString(), "LEFT").alias(UserEntity.class, "U");

				StringBuilder qStr = new StringBuilder();
				List<Object> params = new ArrayList<>();

				StringBuilder order = new StringBuilder();

				on = new StringBuilder();
				on.append("C").append(".").append("id".toUpperCase());
				on.append(" = ");
				on.append("CU").append(".").append("calendar_id".toUpperCase());
				// The membership join lets the WHERE clause require a row for the logged-in user's
				// id.
				query.join(CalendarUsersEntity.class, on.toString(), "LEFT").alias(CalendarUsersEntity.class, "CU");

				qStr.append("C").append(".").append("project_id".toUpperCase()).append(IS_NULL);

				qStr.append(AND);
				qStr.append("CU").append(".").append("user_id".toUpperCase()).append(" = ")
						.append("?");
				params.add(filter.getLoggedInUser().getId());

				// Calendar type condition: 1 = own calendars, 2 = calendars shared by others
				List<String> restrictions = new ArrayList<String>(); 
				// Each selected type adds one restriction. The restrictions are ORed inside
				// parentheses after the membership condition, and their placeholders and params
				// are appended in the same order. For types 1 and 2 the clause ends "AND
				// (C.CREATED_BY = ? OR C.CREATED_BY != ? AND C.IS_PUBLIC = ?)", bound to user id,
				// account id, account id and TRUE. With no types, or only other values, the
				// membership condition stands alone.
				if (CollectionUtils.isNotEmpty(filter.getTypeIds())) {
					for (Integer type : filter.getTypeIds()) {
						if (type.equals(1)) {
							StringBuilder ownerConditions = new StringBuilder();
							ownerConditions.append("C").append(".").append("created_by".toUpperCase());
							ownerConditions.append(" = ").append("?");
							params.add(filter.getLoggedInUser().getAccountId());

							restrictions.add(ownerConditions.toString());
						}

						if (type.equals(2)) {
							StringBuilder sharedConditions = new StringBuilder();
							sharedConditions.append("C").append(".").append("created_by".toUpperCase());
							sharedConditions.append(" != ").append("?");
							params.add(filter.getLoggedInUser().getAccountId());
							sharedConditions.append(" AND ");
							sharedConditions.append("C").append(".").append("is_public".toUpperCase());
							sharedConditions.append(" = ").append("?");
							params.add(Boolean.TRUE);
							restrictions.add(sharedConditions.toString());
						}
					}
				}
				
				if(!restrictions.isEmpty()) {
					qStr.append(" AND (");
					qStr.append(String.join(" OR ", restrictions));
					qStr.append(")");
				}

				query.where(qStr.toString(), params.toArray()).distinct();

				// The total is counted before offset, limit and order are set, so it covers every
				// match rather than one page.
				total = ao.count(CalendarEntity.class, query);

				// A null pageable skips paging and ordering. Each sort property is mapped to a
				// column by AOUtils.getFieldName, and blank results are skipped. The remaining
				// columns are joined by commas with an upper-case direction, so two orders give
				// "colA DESC,colB ASC". A null sort falls back to name ascending.
				if (pageable != null) {
					query.setOffset((int) pageable.getOffset());
					query.setLimit(pageable.getPageSize());

					Sort sort = pageable.getSort();

					if (sort == null) {
						sort = Sort.by(Sort.Direction.ASC, "name");
					}
					for (Sort.Order o : sort) {
						String prop = o.getProperty();
						Sort.Direction dir = o.getDirection();
						String colName = AOUtils.getFieldName(prop, CalendarEntity.class);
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

				// The loading order matters. Membership rows must be attached before
				// setCalendarEnabled reads them, and event sources and statuses are attached only
				// when setData asks for them.
				String sql = query.getSql(CalendarEntity.class);
				getCalendarList(connection, sql, query, calendars);

				setCalendarUsers(connection, calendars);

				setCalendarEnabled(calendars, filter.getLoggedInUser().getId());

				if (setData) {
					setCalendarEventSource(connection, calendars);

					setCalendarUserStauses(connection, calendars);
				}
			} catch (Exception e) {
				logger.error("Error in findListByProjectId", e);
			}

			return new PageImpl<>(calendars, pageable, total);
		});
	}

	/**
	 * Runs the same query as findListByProjectId without the type restriction, scoped to the given
	 * user id. Exceptions are logged, and the page holds whatever was loaded before the failure.
	 */
	private Page<Calendar> getCalendarList(Connection connection, Long userId, boolean setData, Pageable pageable) {
		List<Calendar> calendars = new ArrayList<>();
		int totalCount = 0;
		try {
			String fields = StringUtils.join(CalendarBuilder.getFields(), ", ");
			JdbcQuery query = new JdbcQuery(connection, ao, fields, false);

			query.alias(CalendarEntity.class, "C");

			StringBuilder on = new StringBuilder();
			on.append("C").append(".").append("created_by".toUpperCase());
			on.append(" = ");
			on.append("U").append(".").append("key".toUpperCase());
			query.join(UserEntity.class, on.toString(), "LEFT").alias(UserEntity.class, "U");

			StringBuilder queryStr = new StringBuilder();
			List<Object> params = new ArrayList<>();

			StringBuilder orderClause = new StringBuilder();

			on = new StringBuilder();
			on.append("C").append(".").append("id".toUpperCase());
			on.append(" = ");
			on.append("CU").append(".").append("calendar_id".toUpperCase());
			query.join(CalendarUsersEntity.class, on.toString(), "LEFT").alias(CalendarUsersEntity.class, "CU");

			queryStr.append("C").append(".").append("project_id".toUpperCase()).append(IS_NULL);

			queryStr.append(AND);
			queryStr.append("CU").append(".").append("user_id".toUpperCase()).append(" = ")
					.append("?");
			params.add(userId);

			query.where(queryStr.toString(), params.toArray()).distinct();
			totalCount = ao.count(CalendarEntity.class, query);

			if (pageable != null) {
				query.setOffset((int) pageable.getOffset());
				query.setLimit(pageable.getPageSize());

				Sort sortData = pageable.getSort();
				if (sortData == null) {
					sortData = Sort.by(Sort.Direction.ASC, "name");
				}

				for (Sort.Order o : sortData) {
					String prop = o.getProperty();
					Sort.Direction dir = o.getDirection();
					String colName = AOUtils.getFieldName(prop, CalendarEntity.class);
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
			String sql = query.getSql(CalendarEntity.class);
			getCalendarList(connection, sql, query, calendars);

			// My calendars and share calendars
			setCalendarUsers(connection, calendars);
			setCalendarEnabled(calendars, userId);

			setData(setData, connection, calendars);
		} catch (Exception e) {
			logger.error("Error in getCalendarList", e);
		}
		return new PageImpl<>(calendars, pageable, totalCount);
	}

	/**
	 * Get calendar event source and calendar user status
	 */
	private void setData(boolean setData, Connection connection, List<Calendar> calendars) throws SQLException {
		// Get the CalendarEventSource
		if (setData) {
			setCalendarEventSource(connection, calendars);

			setCalendarUserStauses(connection, calendars);
		}
	}

	/**
	 * Runs the prepared SQL with JdbcQuery's bound parameters and its statement and result-set
	 * properties, and appends one Calendar per row in result order. The loaders later put this
	 * list through Collectors.toMap, which throws IllegalStateException on a repeated calendar id,
	 * so each calendar must appear only once.
	 */
	private void getCalendarList(Connection connection, String sql, JdbcQuery query, List<Calendar> calendars)
			throws SQLException {
		try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY)) {
			query.setParameters(stmt);
			query.setQueryStatementProperties(stmt);
			try (ResultSet rs = stmt.executeQuery()) {
				query.setQueryResultSetProperties(rs);
				while (rs.next()) {
					Calendar cal = CalendarBuilder.build(rs);
					calendars.add(cal);
				}

			}
		}
	}

	// Populate calendar users
	private void setCalendarUsers(Connection connection, List<Calendar> calendars) throws SQLException {
		// An empty list returns early, since an IN list without placeholders is not valid SQL. The
		// calendars are indexed by id, and one placeholder is emitted per key. The same keys are
		// then bound in the same order: ids 4 and 9 give "CU.CALENDAR_ID IN (?, ?)" bound to 4 and
		// 9. Each row is attached to its calendar; rows with no calendar, or an unlisted one, are
		// skipped.
		if (!calendars.isEmpty()) {
			Map<Long, Calendar> map = calendars.stream().collect(Collectors.toMap(Calendar::getId, cal -> cal));
			String fields = StringUtils.join(CalendarUsersBuilder.getFields(), ", ");
			JdbcQuery query = new JdbcQuery(connection, ao, fields, false);

			query.alias(CalendarUsersEntity.class, "CU");

			StringBuilder qStr = new StringBuilder();
			List<Object> params = new ArrayList<>();

			qStr.append("CU").append(".").append("calendar_id".toUpperCase()).append(" IN ").append("(")
					.append(String.join(", ", Iterables.transform(map.keySet(), Functions.constant("?"))))
					.append(")");
			params.addAll(map.keySet());
			query.where(qStr.toString(), params.toArray());

			String sql = query.getSql(CalendarUsersEntity.class);
			try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY)) {
				query.setParameters(stmt);
				query.setQueryStatementProperties(stmt);
				try (ResultSet rs = stmt.executeQuery()) {
					query.setQueryResultSetProperties(rs);
					while (rs.next()) {
						CalendarUsers cu = CalendarUsersBuilder.build(rs);
						if (cu.getCalendar() != null && map.containsKey(cu.getCalendar().getId())) {
							Calendar cal = map.get(cu.getCalendar().getId());
							cal.addCalendarUser(cu);
						}
					}
				}
			}
		}
	}

	/**
	 * Copies the enabled flag from the first membership row found for the given user. Calendars
	 * without such a row keep whatever enabled value the builder set. This must run after
	 * setCalendarUsers, which fills the rows read here.
	 */
	private void setCalendarEnabled(List<Calendar> calendars, Long userId) {
		for (Calendar calendar : calendars) {
			List<CalendarUsers> users = Optional.ofNullable(calendar.getCalendarUsers()).orElse(Collections.emptySet())
					.stream().filter(cu -> cu.getUser() != null && cu.getUser().getId().equals(userId))
					.collect(Collectors.toList());
			if (CollectionUtils.isNotEmpty(users)) {
				calendar.setEnabled(users.get(0).getEnabled());
			}
		}
	}

	/**
	 * Loads the links of all calendars in one IN query joined to their event source and attaches
	 * each link to its calendar. It also indexes the attached links by link id, so that
	 * setSharedUsers and setSharedTeams can fill the selections with two further batched queries.
	 */
	private void setCalendarEventSource(Connection connection, List<Calendar> calendars) throws SQLException {
		if (!calendars.isEmpty()) {
			Map<Long, Calendar> map = calendars.stream().collect(Collectors.toMap(Calendar::getId, cal -> cal));
			String fields = StringUtils.join(CalendarEventBuilder.getFields(), ", ");
			JdbcQuery query = new JdbcQuery(connection, ao, fields, false);

			query.alias(CalendarEventSourceEntity.class, "CES");

			StringBuilder on = new StringBuilder();
			on.append("CES").append(".").append("event_source_id".toUpperCase());
			on.append(" = ");
			on.append("ES").append(".").append("id".toUpperCase());
			query.join(EventSourceEntity.class, on.toString()).alias(EventSourceEntity.class, "ES");

			StringBuilder qStr = new StringBuilder();
			qStr.append("CES").append(".").append("calendar_id".toUpperCase()).append(" IN ")
					.append("(")
					.append(String.join(", ", Iterables.transform(map.keySet(), Functions.constant("?"))))
					.append(")");
			query.where(qStr.toString(), map.keySet().toArray());

			String sql = query.getSql(CalendarEventSourceEntity.class);
			Map<Long, CalendarEventSource> cesMap = new HashMap<Long, CalendarEventSource>();
			try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY)) {
				query.setParameters(stmt);
				query.setQueryStatementProperties(stmt);
				try (ResultSet rs = stmt.executeQuery()) {
					query.setQueryResultSetProperties(rs);
					while (rs.next()) {
						CalendarEventSource ces = CalendarEventBuilder.build(rs);
						if (ces.getCalendar() != null && map.containsKey(ces.getCalendar().getId())) {
							Calendar cal = map.get(ces.getCalendar().getId());
							cal.addCalendarEventSource(ces);
							cesMap.put(ces.getId(), ces);
						}
					}
				}
			}

			// map selected users and teams
			setSharedUsers(connection, cesMap);
			setSharedTeams(connection, cesMap);
		}
	}

	/**
	 * Loads the users selected for the given calendar event sources.
	 */
	private void setSharedUsers(Connection connection, Map<Long, CalendarEventSource> cesMap) throws SQLException {
		if (!cesMap.isEmpty()) {

			// The select list fixes the column positions as link id, user id, key, username,
			// display name and status. The loop below reads them by ++index in exactly this order,
			// so adding or reordering a field means changing both places.
			List<String> fields = new ArrayList<>();
			fields.add("CESU." + "cal_eve_src_id".toUpperCase());
			fields.add("U." + "id".toUpperCase());
			fields.add("U." + "key".toUpperCase());
			fields.add("U." + "username".toUpperCase());
			fields.add("U." + "display_name".toUpperCase());
			fields.add("U." + "status".toUpperCase());

			String fieldsStr = StringUtils.join(fields, ", ");
			JdbcQuery query = new JdbcQuery(connection, ao, fieldsStr, false);

			query.alias(CalendarEventSourceSelectedUsersEntity.class, "CESU");

			StringBuilder on = new StringBuilder();
			on.append("CESU").append(".").append("user_id".toUpperCase());
			on.append(" = ");
			on.append("U").append(".").append("id".toUpperCase());
			query.join(UserEntity.class, on.toString()).alias(UserEntity.class, "U");

			StringBuilder qStr = new StringBuilder();
			qStr.append("CESU").append(".").append("cal_eve_src_id".toUpperCase())
					.append(" IN ").append("(")
					.append(String.join(", ", Iterables.transform(cesMap.keySet(), Functions.constant("?"))))
					.append(")");
			query.where(qStr.toString(), cesMap.keySet().toArray());

			String sql = query.getSql(CalendarEventSourceSelectedUsersEntity.class);
			try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY)) {
				query.setParameters(stmt);
				query.setQueryStatementProperties(stmt);
				try (ResultSet rs = stmt.executeQuery()) {
					query.setQueryResultSetProperties(rs);
					while (rs.next()) {
						int index = 0;
						Long calEventSourceId = rs.getLong(++index);
						// A row is skipped when its link id is null or not in the map, or when its
						// user id is null. getInt returns 0 for a null status.
						if (!rs.wasNull() && cesMap.containsKey(calEventSourceId)) {
							Long userId = rs.getLong(++index);
							if (!rs.wasNull()) {
								String key = rs.getString(++index);
								String userName = rs.getString(++index);
								String displayName = rs.getString(++index);
								Integer userStatus = rs.getInt(++index);
								User user = new UserVo(userId, null, key, key, userName, displayName);
								user.setStatus(userStatus);

								CalendarEventSource ces = cesMap.get(calEventSourceId);
								ces.addUser(user);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Loads the teams selected for the given calendar event sources.
	 */
	private void setSharedTeams(Connection connection, Map<Long, CalendarEventSource> cesMap) throws SQLException {
		if (!cesMap.isEmpty()) {

			List<String> fields = new ArrayList<>();
			fields.add("CEST" + "."
					+ "cal_eve_src_id".toUpperCase());
			fields.add("T" + "." + "id".toUpperCase());
			fields.add("T" + "." + "name".toUpperCase());
			fields.add("T" + "." + "is_active".toUpperCase());

			String fieldsStr = StringUtils.join(fields, ", ");
			JdbcQuery query = new JdbcQuery(connection, ao, fieldsStr, false);

			query.alias(CalendarEventSourceSelectedTeamsEntity.class, "CEST");

			StringBuilder on = new StringBuilder();
			on.append("CEST").append(".").append("team_id".toUpperCase());
			on.append(" = ");
			on.append("T").append(".").append("id".toUpperCase());
			query.join(TeamEntity.class, on.toString()).alias(TeamEntity.class, "T");

			StringBuilder qStr = new StringBuilder();
			qStr.append("CEST").append(".").append("cal_eve_src_id".toUpperCase())
					.append(" IN ").append("(")
					.append(String.join(", ", Iterables.transform(cesMap.keySet(), Functions.constant("?"))))
					.append(")");
			query.where(qStr.toString(), cesMap.keySet().toArray());

			String sql = query.getSql(CalendarEventSourceSelectedTeamsEntity.class);
			try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY)) {
				query.setParameters(stmt);
				query.setQueryStatementProperties(stmt);
				try (ResultSet rs = stmt.executeQuery()) {
					query.setQueryResultSetProperties(rs);
					while (rs.next()) {
						int index = 0;
						Long calEventSourceId = rs.getLong(++index);
						if (!rs.wasNull() && cesMap.containsKey(calEventSourceId)) {
							Long teamId = rs.getLong(++index);
							if (!rs.wasNull()) {
								String name = rs.getString(++index);
								Boolean isActive = rs.getBoolean(++index);
								Team team = new TeamVo(teamId, name);
								team.setIsActive(isActive);

								CalendarEventSource ces = cesMap.get(calEventSourceId);
								ces.addTeam(team);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Loads every status filter of the calendars in one IN query joined to the event source and
	 * attaches each filter to its calendar. Rows whose calendar is absent or not in the list are
	 * skipped.
	 */
	private void setCalendarUserStauses(Connection connection, List<Calendar> calendars) throws SQLException {
		if (!calendars.isEmpty()) {
			Map<Long, Calendar> map = calendars.stream().collect(Collectors.toMap(Calendar::getId, cal -> cal));
			String fields = StringUtils.join(CalendarEventUserStatusBuilder.getFields(), ", ");
			JdbcQuery query = new JdbcQuery(connection, ao, fields, false);

			query.alias(CalendarEventUserStatusEntity.class, "CUS");

			StringBuilder on = new StringBuilder();
			on.append("CUS").append(".").append("event_source_id".toUpperCase());
			on.append(" = ");
			on.append("ES").append(".").append("id".toUpperCase());
			query.join(EventSourceEntity.class, on.toString()).alias(EventSourceEntity.class, "ES");

			StringBuilder qStr = new StringBuilder();
			qStr.append("CUS").append(".").append("calendar_id".toUpperCase()).append(" IN ")
					.append("(")
					.append(String.join(", ", Iterables.transform(map.keySet(), Functions.constant("?"))))
					.append(")");
			query.where(qStr.toString(), map.keySet().toArray());

			String sql = query.getSql(CalendarEventUserStatusEntity.class);
			try (PreparedStatement stmt = connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY)) {
				query.setParameters(stmt);
				query.setQueryStatementProperties(stmt);
				try (ResultSet rs = stmt.executeQuery()) {
					query.setQueryResultSetProperties(rs);
					while (rs.next()) {
						CalendarEventUserStatus ceus = CalendarEventUserStatusBuilder.build(rs);
						if (ceus.getCalendar() != null && map.containsKey(ceus.getCalendar().getId())) {
							Calendar cal = map.get(ceus.getCalendar().getId());
							cal.addCalendarEventUserStatus(ceus);
						}
					}
				}
			}
		}
	}

	/**
	 * Deletes the link's selected users and teams before the link itself, so no join row keeps the
	 * id of a link that no longer exists. An unknown id does nothing.
	 */
	@Override
	public void deleteCalendarEventSource(Long companyId, Long id) {
		CalendarEventSourceEntity entity = ao.get(CalendarEventSourceEntity.class, id);
		if (entity != null) {
			// delete CalendarEventSourceSelectedUsers
			deleteCalendarEventSourceUsers(entity.getId());

			// delete CalendarEventSourceSelectedTeams
			deleteCalendarEventSourceTeams(entity.getId());
			ao.delete(entity);
		}
	}

	/**
	 * Deletes one status filter by id, as delete does for each filter of a calendar; an unknown id
	 * does nothing.
	 */
	public void deleteCalendarEventUserStatus(Long id) {
		CalendarEventUserStatusEntity entity = ao.get(CalendarEventUserStatusEntity.class, id);
		if (entity != null) {
			ao.delete(entity);
		}
	}

	/**
	 * Returns the calendar only when it is not tied to a project, the user has a membership row
	 * for it, and the user either created it (matched by account id) or it is public. Params are
	 * bound in placeholder order: calendar id, user id, account id, account id, TRUE. The result
	 * carries members, links with their selections, and status filters. Any exception yields an
	 * empty Optional.
	 */
	@Override
	public Optional<Calendar> getValidCalendar(Long companyId, Long calendarId, User user) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			Calendar calender = null;
			try {
				String fieldStr = StringUtils.join(CalendarBuilder.getFields(), ", ");

				JdbcQuery jdbcQuery = new JdbcQuery(connection, ao, fieldStr, false);
				jdbcQuery.alias(CalendarEntity.class, "C");

				StringBuilder strBuilder = new StringBuilder();
				strBuilder.append("C").append(".").append("created_by".toUpperCase());
				strBuilder.append(" = ");
				strBuilder.append("U").append(".").append("key".toUpperCase());
				jdbcQuery.join(UserEntity.class, strBuilder.toString(), "LEFT").alias(UserEntity.class, "U");

				StringBuilder queryStr = new StringBuilder();
				List<Object> param = new ArrayList<>();

				strBuilder = new StringBuilder();
				strBuilder.append("C").append(".").append("id".toUpperCase());
				strBuilder.append(" = ");
				strBuilder.append("CU").append(".").append("calendar_id".toUpperCase());
				jdbcQuery.join(CalendarUsersEntity.class, strBuilder.toString(), "LEFT").alias(CalendarUsersEntity.class,
						"CU");

				queryStr.append("C").append(".").append("project_id".toUpperCase()).append(IS_NULL);

				queryStr.append(AND);
				queryStr.append("C").append(".").append("id".toUpperCase()).append(" = ")
						.append("?");
				param.add(calendarId);

				queryStr.append(AND);
				queryStr.append("CU").append(".").append("user_id".toUpperCase()).append(" = ")
						.append("?");
				param.add(user.getId());
				
				List<String> userCondition = new ArrayList<String>();
				StringBuilder ownerCondition = new StringBuilder();
				ownerCondition.append("C").append(".").append("created_by".toUpperCase());
				ownerCondition.append(" = ").append("?");
				param.add(user.getAccountId());
				userCondition.add(ownerCondition.toString());
				
				StringBuilder sharedCondition = new StringBuilder();
				sharedCondition.append("C").append(".").append("created_by".toUpperCase());
				sharedCondition.append(" != ").append("?");
				param.add(user.getAccountId());
				sharedCondition.append(" AND ");
				sharedCondition.append("C").append(".").append("is_public".toUpperCase());
				sharedCondition.append(" = ").append("?");
				param.add(Boolean.TRUE);
				userCondition.add(sharedCondition.toString());
				
				queryStr.append(" AND (");
				queryStr.append(String.join(" OR ", userCondition));
				queryStr.append(")");

				jdbcQuery.where(queryStr.toString(), param.toArray()).distinct();

				String sql = jdbcQuery.getSql(CalendarEntity.class);

				List<Calendar> calendars = new ArrayList<>();
				getCalendarList(connection, sql, jdbcQuery, calendars);

				setCalendarUsers(connection, calendars);

				setCalendarEventSource(connection, calendars);

				setCalendarUserStauses(connection, calendars);

				if (!calendars.isEmpty()) {
					calender = calendars.get(0);
				}
			} catch (Exception e) {
				logger.error("Error in getValidCalendar", e);
			}
			return Optional.ofNullable(calender);
		});
	}

	/**
	 * Loads one calendar by id with no project or user restriction, and attaches members, links
	 * with their selections, and status filters. No row, or any exception, yields an empty
	 * Optional.
	 */
	@Override
	public Optional<Calendar> findById(Long companyId, Long id) {
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			Calendar calendar = null;
			try {
				String fields = StringUtils.join(CalendarBuilder.getFields(), ", ");
				JdbcQuery query = new JdbcQuery(connection, ao, fields, false);

				query.alias(CalendarEntity.class, "C");

				StringBuilder onClause = new StringBuilder();
				onClause.append("C").append(".").append("created_by".toUpperCase());
				onClause.append(" = ");
				onClause.append("U").append(".").append("key".toUpperCase());
				query.join(UserEntity.class, onClause.toString(), "LEFT").alias(UserEntity.class, "U");

				StringBuilder queryStr = new StringBuilder();
				List<Object> params = new ArrayList<>();
				queryStr.append("C").append(".").append("id".toUpperCase()).append(" = ")
						.append("?");
				params.add(id);
				query.where(queryStr.toString(), params.toArray());

				String sql = query.getSql(CalendarEntity.class);
				List<Calendar> calendars = new ArrayList<>();
				getCalendarList(connection, sql, query, calendars);
				setCalendarUsers(connection, calendars);

				setCalendarEventSource(connection, calendars);

				setCalendarUserStauses(connection, calendars);

				if (!calendars.isEmpty()) {
					calendar = calendars.get(0);
				}
			} catch (Exception e) {
				logger.error("Error in findById", e);
			}

			return Optional.ofNullable(calendar);
		});
	}

	/**
	 * Pages the users who satisfy any of the requested event sources, then builds one response per
	 * user carrying their calendar entries. The users query is counted first, without order or
	 * paging, and the page query runs only when that count is positive; both bind the same
	 * parameter list. Exceptions are logged, leaving the responses built so far and the total
	 * counted so far. The filter passed in is modified along the way.
	 */
	@Override
	public Page<CalResourceAvailResponse> getResourceAvailData(Long companyId, User loggedInUser,
			List<Calendar> calendars, PageRequest pageable, Map<Long, CalendarDataVo> evDataMap, CalendarFilter filter,
			ResourceViewSettingsVo resourceViewSettingsVo) {
		List<CalResourceAvailResponse> result = new ArrayList<>();
		
		TransactionalExecutor executor = executorFactory.createExecutor(true, false);
		return executor.execute(connection -> {
			List<User> users = new ArrayList<>();
			int total = 0;

			try {
				StringBuilder fldStr = new StringBuilder();
				// The select list order of id, key, display name and status is the order
				// buildResourceAvailUsersFromResultSet reads by position.
				fldStr.append("u").append(".").append("id".toUpperCase()).append(", ").append("u").append(".")
						.append("key".toUpperCase()).append(", ").append("u").append(".")
						.append("display_name".toUpperCase()).append(", ").append("u").append(".")
						.append("status".toUpperCase());

				JdbcQuery usersQuery = new JdbcQuery(connection, ao, fldStr.toString(), false);
				usersQuery.from(UserEntity.class).alias(UserEntity.class, "u");

				Map<String, String> subQueries = new HashMap<String, String>();
				StringBuilder whereClause = new StringBuilder();
				ArrayList<Object> params = new ArrayList<>();
				boolean isFirstClause = true;
				// Attribute sources and leave sources each add an EXISTS over
				// buildEventSourceQuery, and the two are ORed, so a user qualifies through either.
				// Leave sources count only when leave is enabled on the filter. Each sub-query's
				// text is stored in subQueries under its token and spliced in after getSql, while
				// its parameters are appended to params in clause order.
				if (CollectionUtils.isNotEmpty(filter.getAttrEventSrcIds())) {
					// build cal event source query
					String attrEveSourceSql = buildEventSourceQuery(connection, filter.getAttrEventSrcIds(), params,
							false);
					subQueries.put(ATTR_EVE_SOURCE_SUBQUERY, attrEveSourceSql);

					whereClause.append(" EXISTS (");
					whereClause.append(ATTR_EVE_SOURCE_SUBQUERY);
					whereClause.append(")");
					isFirstClause = false;
				}
				if (filter.isLeaveEnabled() && CollectionUtils.isNotEmpty(filter.getLeaveEventSrcIds())) {
					if (!isFirstClause) {
						whereClause.append(" OR ");
					}
					whereClause.append(" EXISTS (");
					// build cal event source query
					String leaveEveSourceSql = buildEventSourceQuery(connection, filter.getLeaveEventSrcIds(), params,
							false);
					subQueries.put(LEAVE_EVE_SOURCE_SUBQUERY, leaveEveSourceSql);
					whereClause.append(LEAVE_EVE_SOURCE_SUBQUERY);
					whereClause.append(")");
				}

				usersQuery.where(whereClause.toString(), params.toArray());

				// total query
				String totalSql = usersQuery.getSql(UserEntity.class, true);
				totalSql = replaceResourceAvailQueries(totalSql, usersQuery, connection, subQueries);

				StringBuilder orderClause = new StringBuilder();
				orderClause.append("u").append(".").append("display_name".toUpperCase()).append(" ")
						.append(Sort.Direction.ASC);

				// Order, offset and limit are set only after the count SQL has been taken, so they
				// shape the page SQL alone. Users are listed by display name ascending.
				usersQuery.order(orderClause.toString());
				usersQuery.offset((int) pageable.getOffset());
				usersQuery.limit(pageable.getPageSize());

				String sql = usersQuery.getSql(UserEntity.class);
				sql = replaceResourceAvailQueries(sql, usersQuery, connection, subQueries);

				try (PreparedStatement countStmt = connection.prepareStatement(totalSql, ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_READ_ONLY)) {
					usersQuery.setParameters(countStmt);
					try (ResultSet rsCount = countStmt.executeQuery()) {
						total = rsCount.next() ? rsCount.getInt(1) : 0;
					}
					if (total > 0) {
						getResAvailUsersQuery(connection, usersQuery, sql, users);
					}
				}

				// This runs even when the count is 0, in which case the user-id list set on the
				// filter is empty.
				setResourceAvailResponse(loggedInUser, result, users, evDataMap, connection, usersQuery, filter, resourceViewSettingsVo);

			} catch (Exception e) {
				logger.error("Exception in getResourceAvailData", e);
			}
			// result is filled by setResourceAvailResponse; the page reports the total counted
			// before paging.
			return new PageImpl<>(result, pageable, total);
		});
	}

	/**
	 * Builds one response per user in page order and records their ids on the filter, which later
	 * sub-queries read to limit data to this page. userCalendarDataMap collects entries per user
	 * id across the attribute, leave, holiday and weekly-off steps. Holiday and weekly-off data
	 * are added only when the matching setting is TRUE (a null counts as off) and the page holds
	 * at least one user.
	 */
	private void setResourceAvailResponse(User loggedInUser, List<CalResourceAvailResponse> result, List<User> users,
			Map<Long, CalendarDataVo> evDataMap, Connection connection, JdbcQuery jdbcQuery,
			CalendarFilter filter, ResourceViewSettingsVo resourceViewSettingsVo) throws SQLException {
		List<Long> userIds = new ArrayList<>();
		for (User u : users) {
			CalResourceAvailResponse res = new CalResourceAvailResponse();
			res.setUserId(u.getId());
			res.setAccountId(u.getAccountId());
			res.setKey(u.getKey());
			res.setUsername(u.getUsername());
			res.setDisplayName(u.getDisplayName());
			res.setStatus(u.getStatus());
			result.add(res);
			userIds.add(u.getId());
		}

		// set user ids
		filter.setUserIds(userIds);

		Map<Long, List<CalendarDataVo>> userCalendarDataMap = new HashMap<>();

		// Set user profile attr data
		setUserAttrResAvailData(loggedInUser, result, userCalendarDataMap, evDataMap, connection,
				filter);

		// Set leave data
		setLeaveResAvailData(loggedInUser, result, userCalendarDataMap, evDataMap, connection, jdbcQuery, filter);

		// set holiday data
		if (Boolean.TRUE.equals(resourceViewSettingsVo.isShowHolidays()) && CollectionUtils.isNotEmpty(filter.getUserIds())) {
			CommonUtils.setHolidayResAvailData(null, loggedInUser, result, filter, userCalendarDataMap, connection);
		}

		// set weekly off data
		if (Boolean.TRUE.equals(resourceViewSettingsVo.isShowWeeklyOffs()) && CollectionUtils.isNotEmpty(filter.getUserIds())) {
			CommonUtils.setWeeklyOffResAvailData(null, loggedInUser, result, filter, userCalendarDataMap, connection);
		}
	}

	/**
	 * Whole sub-queries are spliced in first, because their text contains further tokens that the
	 * later replacements must reach: the user-status token and the calsrc start-field column. The
	 * lower-cased database product name picks the dialect. Each helper returns an empty string for
	 * a product it does not recognise.
	 */
	private String replaceResourceAvailQueries(String sql, JdbcQuery jdbcQuery, Connection connection,
			Map<String, String> subQueries) throws SQLException {
		String dbName = connection.getMetaData().getDatabaseProductName().toLowerCase();

		sql = CommonUtils.replaceIfExists(sql, LEAVE_EVE_SOURCE_SUBQUERY, subQueries.get(LEAVE_EVE_SOURCE_SUBQUERY));
		sql = CommonUtils.replaceIfExists(sql, ATTR_EVE_SOURCE_SUBQUERY, subQueries.get(ATTR_EVE_SOURCE_SUBQUERY));

		String evetStartFieldQ = replaceEveStartFieldQ(jdbcQuery, dbName);
		// Rewrites every occurrence of the calsrc start-field column, named as processId writes
		// it, into a numeric cast so that it can be compared with numeric profile attribute ids.
		sql = CommonUtils.replaceIfExists(sql,
				CALSRC_ALIAS + "." + jdbcQuery.processId("event_start_field".toUpperCase()),
				evetStartFieldQ);

		String userStatusQ = replaceUserStatusQ(jdbcQuery, dbName);
		sql = CommonUtils.replaceIfExists(sql, USER_STATUS_FIELD_QUERY, userStatusQ);

		String dateMonthFieldQ = replaceDateMonthFieldQ(jdbcQuery, dbName);
		sql = CommonUtils.replaceIfExists(sql, DATE_MONTH_FIELD_QUERY, dateMonthFieldQ);

		String yearFieldQ = replaceYearFieldQ(jdbcQuery, dbName);
		sql = CommonUtils.replaceIfExists(sql, YEAR_FIELD_QUERY, yearFieldQ);

		return sql;
	}

	/**
	 * Extracts the year of uattr's datetime value. PostgreSQL and Oracle give four-digit text via
	 * to_char, MySQL gives it via DATE_FORMAT, and SQL Server (product names starting with
	 * "microsoft") gives an integer via year(). The result is compared with the filter's current
	 * year in buildUserAttrQuery.
	 */
	private String replaceYearFieldQ(JdbcQuery jdbcQuery, String dbName) {
		String yearFieldSubQ = "";

		if (dbName.equalsIgnoreCase("postgresql")
				|| dbName.equalsIgnoreCase("oracle")) {
			yearFieldSubQ = new StringBuilder().append("to_char(").append(UATTR_ALIAS).append(".")
					.append(jdbcQuery.processId("datetime_value".toUpperCase())).append(","
							+ "'YYYY'")
					.append(")").toString();
		} else if (dbName.equalsIgnoreCase("mysql")) {
			yearFieldSubQ = new StringBuilder().append("DATE_FORMAT(").append(UATTR_ALIAS).append(".")
					.append(jdbcQuery.processId("datetime_value".toUpperCase()))
					.append(",'%Y')").toString();
		} else {
			if (dbName.startsWith("microsoft")) {
				yearFieldSubQ = new StringBuilder().append("year(").append(UATTR_ALIAS).append(".")
						.append(jdbcQuery.processId("datetime_value".toUpperCase()))
						.append(")").toString();
			}
		}
		return yearFieldSubQ;
	}

	/**
	 * Extracts the month and day of uattr's datetime value as zero-padded month-hyphen-day text in
	 * every supported dialect. This matches the SimpleDateFormat("MM-dd") strings bound in
	 * buildUserAttrQuery, so text comparison follows calendar order within a year.
	 */
	private String replaceDateMonthFieldQ(JdbcQuery jdbcQuery, String dbName) {
		String dateMonthFieldSubQ = "";

		if (dbName.equalsIgnoreCase("postgresql")
				|| dbName.equalsIgnoreCase("oracle")) {
			dateMonthFieldSubQ = new StringBuilder().append("to_char(").append(UATTR_ALIAS).append(".")
					.append(jdbcQuery.processId("datetime_value".toUpperCase()))
					.append(", 'MM-DD')").toString();
		} else if (dbName.equalsIgnoreCase("mysql")) {
			dateMonthFieldSubQ = new StringBuilder().append("DATE_FORMAT(").append(UATTR_ALIAS).append(".")
					.append(jdbcQuery.processId("datetime_value".toUpperCase()))
					.append(", '%m-%d')").toString();
		} else {
			if (dbName.startsWith("microsoft")) {
				dateMonthFieldSubQ = new StringBuilder().append("format(").append(UATTR_ALIAS).append(".")
						.append(jdbcQuery.processId("datetime_value".toUpperCase()))
						.append(", 'MM-dd')").toString();
			}
		}
		return dateMonthFieldSubQ;
	}

	/**
	 * Builds a test that the user's numeric status appears as a substring of the filter's stored
	 * status string, true when the position is above 0. For example, a stored "1,3" and status 3
	 * give position 3, so the row matches. PostgreSQL uses POSITION with a cast to VARCHAR, Oracle
	 * and MySQL use INSTR, and SQL Server uses CHARINDEX with a cast.
	 */
	private String replaceUserStatusQ(JdbcQuery jdbcQuery, String dbName) {
		String userStatusQ = "";

		if (dbName.equalsIgnoreCase("postgresql")) {
			userStatusQ = new StringBuilder().append(" POSITION (").append(CAST).append("(").append("u.")
					.append(jdbcQuery.processId("status".toUpperCase())).append(" AS VARCHAR")
					.append(") IN ").append(CEUS_ALIAS).append(".")
					.append(jdbcQuery.processId("user_status".toUpperCase()))
					.append(")").append(GREATER_THAN_0).toString();

		} else if (dbName.equalsIgnoreCase("oracle")
				|| dbName.equalsIgnoreCase("mysql")) {
			userStatusQ = new StringBuilder().append(" INSTR (").append(CEUS_ALIAS).append(".")
					.append(jdbcQuery.processId("user_status".toUpperCase()))
					.append(", ").append("u.").append(jdbcQuery.processId("status".toUpperCase()))
					.append(")").append(GREATER_THAN_0).toString();
		} else {
			if (dbName.startsWith("microsoft")) {
				userStatusQ = new StringBuilder().append(" CHARINDEX (").append(CAST).append("(").append("u.")
						.append(jdbcQuery.processId("status".toUpperCase()))
						.append(" AS VARCHAR)").append(", ").append(CEUS_ALIAS).append(".")
						.append(jdbcQuery.processId("user_status".toUpperCase()))
						.append(")").append(GREATER_THAN_0).toString();
			}
		}
		return userStatusQ;
	}

	/**
	 * Casts calsrc's start-field column to a number: bigint on PostgreSQL and SQL Server, NUMBER
	 * on Oracle and UNSIGNED on MySQL. A stored "17" becomes 17.
	 */
	private String replaceEveStartFieldQ(JdbcQuery jdbcQuery, String dbName) {
		String eventStartFieldSubQ = "";
		if (dbName.equalsIgnoreCase("postgresql")
				|| dbName.startsWith("microsoft")) {
			eventStartFieldSubQ = new StringBuilder().append(CAST).append("(").append(CALSRC_ALIAS).append(".")
					.append(jdbcQuery.processId("event_start_field".toUpperCase()))
					.append(" AS bigint")
					.append(")").toString();
		} else {
			if (dbName.equalsIgnoreCase("oracle")) {
				eventStartFieldSubQ = new StringBuilder().append(CAST).append("(").append(CALSRC_ALIAS).append(".")
						.append(jdbcQuery.processId("event_start_field".toUpperCase()))
						.append(" AS NUMBER").append(")").toString();
			} else if (dbName.equalsIgnoreCase("mysql")) {
				eventStartFieldSubQ = new StringBuilder().append(CAST).append("(").append(CALSRC_ALIAS).append(".")
						.append(jdbcQuery.processId("event_start_field".toUpperCase()))
						.append(" AS UNSIGNED").append(")").toString();
			}
		}
		return eventStartFieldSubQ;
	}

	/**
	 * Runs one attribute query per attribute source id. Before each query the filter's attribute
	 * source list is narrowed to that single id, so afterwards the list holds only the last id.
	 * Each matching attribute becomes one entry for its user, placed on the same day as start and
	 * end. Colour, component id and tab name come from evDataMap for the source id, so the map
	 * needs an entry for every id.
	 */
	private void setUserAttrResAvailData(User loggedInUser, List<CalResourceAvailResponse> result,
			Map<Long, List<CalendarDataVo>> userCalendarDataMap, Map<Long, CalendarDataVo> evDataMap,
			Connection connection, CalendarFilter filter) throws SQLException {
		List<Long> attrEventSrdIds = filter.getAttrEventSrcIds();
		for (Long attrEventSrcId : attrEventSrdIds) {
			// subQueries stays empty here because the attribute query embeds its event-source
			// sub-query directly. replaceResourceAvailQueries then rewrites only the dialect
			// tokens and the start-field column inside that text.
			Map<String, String> subQueries = new HashMap<String, String>();
			List<UserProfileAttribute> userProfileAttributes = new ArrayList<>();
			ArrayList<Object> params = new ArrayList<>();
			List<Long> ids = new ArrayList<>();
			ids.add(attrEventSrcId);
			filter.setAttrEventSrcIds(ids);
			// build query
			JdbcQuery userAttrQ = getUserAttrJdbcQuery(connection);
			String attrQuery = buildUserAttrQuery(loggedInUser, filter, connection, params, userAttrQ);
			attrQuery = replaceResourceAvailQueries(attrQuery, userAttrQ, connection, subQueries);
			try (PreparedStatement stmt = connection.prepareStatement(attrQuery, ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY)) {
				userAttrQ.setParameters(stmt);
				userAttrQ.setQueryStatementProperties(stmt);
				try (ResultSet rs = stmt.executeQuery()) {
					userAttrQ.setQueryResultSetProperties(rs);
					while (rs.next()) {
						UserProfileAttribute attr = UserProfileAttributeBuilder.buildResAvailData(rs);
						userProfileAttributes.add(attr);
					}
				}
			}

			for (UserProfileAttribute attr : userProfileAttributes) {
				CalendarDataVo calAttrDataVo = new CalendarDataVo();
				java.util.Calendar current = java.util.Calendar.getInstance();
				current.setTime(filter.getStartDate());

				java.util.Calendar cal = java.util.Calendar.getInstance();
				cal.setTime(attr.getDatetimeValue());
				// Keeps month, day and time but takes the year from the filter's start date, so an
				// attribute recorded in any earlier year lands in the viewed year.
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

				CalendarDataVo dataVo = evDataMap.get(attrEventSrcId);
				calAttrDataVo.setComponentId(dataVo.getComponentId());
				calAttrDataVo.setColorCode(dataVo.getColorCode());
				calAttrDataVo.setEventTabName(dataVo.getEventTabName());

				// Entries accumulate per user across sources and across the later leave step; a
				// user with no entries gets null.
				List<CalendarDataVo> dataList;
				if (userCalendarDataMap.get(attr.getUser().getId()) != null) {
					dataList = userCalendarDataMap.get(attr.getUser().getId());
				} else {
					dataList = new ArrayList<>();
				}

				dataList.add(calAttrDataVo);
				userCalendarDataMap.put(attr.getUser().getId(), dataList);
			}

			// set data to users
			for (CalResourceAvailResponse res : result) {
				List<CalendarDataVo> dataList = userCalendarDataMap.get(res.getUserId());
				res.setCalendarData(dataList);
			}
		}

	}

	/**
	 * Runs once per leave source id and narrows the filter's leave list to that id, as the
	 * attribute step does. The event-source sub-query selects link ids rather than start fields,
	 * and its tokens are rewritten using the users query. The leave CalendarDataService bean
	 * receives the SQL with its parameters and returns the leave entries. Each entry takes colour,
	 * component id and tab name from evDataMap and is added to its user's list.
	 */
	private void setLeaveResAvailData(User loggedInUser, List<CalResourceAvailResponse> result,
			Map<Long, List<CalendarDataVo>> userCalendarDataMap, Map<Long, CalendarDataVo> evDataMap,
			Connection connection, JdbcQuery jdbcQuery, CalendarFilter filter) throws SQLException {
		List<Long> leaveEventSrcIds = filter.getLeaveEventSrcIds();
		for (Long leaveEventSrcId : leaveEventSrcIds) {
			List<Long> ids = new ArrayList<>();
			ids.add(leaveEventSrcId);
			filter.setLeaveEventSrcIds(ids);
			Map<String, String> subQueries = new HashMap<String, String>();
			ArrayList<Object> params = new ArrayList<>();
			// build cal event source query
			String eventSourceQuery = buildEventSourceQuery(connection, ids, params, false);
			eventSourceQuery = replaceResourceAvailQueries(eventSourceQuery, jdbcQuery, connection, subQueries);
			CalendarDataService dataService = BeanCreator
					.getBean("leave_event_data_bean", CalendarDataService.class);
			List<CalendarDataVo> leaveDataList = dataService.getLeaveResAvailData(null, loggedInUser, filter,
					eventSourceQuery, params, connection);
			for (CalendarDataVo leaveData : leaveDataList) {
				CalendarDataVo dataVo = evDataMap.get(leaveEventSrcId);
				leaveData.setComponentId(dataVo.getComponentId());
				leaveData.setColorCode(dataVo.getColorCode());
				leaveData.setEventTabName(dataVo.getEventTabName());

				List<CalendarDataVo> dataList;
				if (userCalendarDataMap.get(leaveData.getUserId()) != null) {
					dataList = userCalendarDataMap.get(leaveData.getUserId());
				} else {
					dataList = new ArrayList<>();
				}

				dataList.add(leaveData);
				userCalendarDataMap.put(leaveData.getUserId(), dataList);
			}

			// set data to users
			for (CalResourceAvailResponse res : result) {
				List<CalendarDataVo> dataList = userCalendarDataMap.get(res.getUserId());
				res.setCalendarData(dataList);
			}
		}
	}

	/**
	 * Builds the attribute query for one source. Conditions are appended to userAttrParams in the
	 * exact order of their placeholders, and these are copied to params only after getSql
	 * succeeds. An SQLException is logged and returns an empty string.
	 */
	private String buildUserAttrQuery(User loggedInUser, CalendarFilter filter, Connection connection,
			ArrayList<Object> params, JdbcQuery userAttrQ) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd");
		String userAttrSql = "";
		ArrayList<Object> userAttrParams = new ArrayList<>();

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

			StringBuilder userAttrWhereClause = new StringBuilder().append(UATTR_ALIAS).append(".")
					.append("profile_attribute_id".toUpperCase()).append(" IN ( ");
			String calEveSourceSql = buildEventSourceQuery(connection, filter.getAttrEventSrcIds(), userAttrParams,
					true);
			userAttrWhereClause.append(calEveSourceSql);

			String startMonthDay = dateFormat.format(filter.getStartDate());
			String endMonthDay = dateFormat.format(filter.getEndDate());
			// A range within one year has start text not above end text and uses BETWEEN. A range
			// running from late December into January has start text above end text, so the test
			// becomes on-or-after start OR on-or-before end.
			if (startMonthDay.compareTo(endMonthDay) <= 0) {
				userAttrWhereClause.append(" AND ").append(DATE_MONTH_FIELD_QUERY).append(" BETWEEN");
				userAttrWhereClause.append(" ? ").append(" AND ").append(" ? ");
			} else {
				// The range wraps past the end of the year.
				userAttrWhereClause.append(" AND (").append(DATE_MONTH_FIELD_QUERY).append(" >= ? OR ")
						.append(DATE_MONTH_FIELD_QUERY).append(" <= ? )");
			}
			userAttrParams.add(startMonthDay);
			userAttrParams.add(endMonthDay);

			// recurring attributes count only if their year is not after the current year
			userAttrWhereClause.append(" AND ((").append(CALSRC_ALIAS).append(".")
					.append("recurring".toUpperCase()).append(" = ").append(" ? ").append(AND)
					.append(YEAR_FIELD_QUERY).append(" <= ").append(" ? ").append(") ");
			userAttrParams.add(Boolean.valueOf(true));
			userAttrParams.add(filter.getCurrentYear());

			// non-recurring attributes count only if their year is the current year
			userAttrWhereClause.append(" OR ((").append(CALSRC_ALIAS).append(".")
					.append("recurring".toUpperCase()).append(" is null OR ").append(CALSRC_ALIAS)
					.append(".").append("recurring".toUpperCase())
					.append(" = ").append(" ? )").append(AND).append(YEAR_FIELD_QUERY).append(" = ")
					.append(" ? ").append("))");
			userAttrParams.add(Boolean.valueOf(false));
			userAttrParams.add(filter.getCurrentYear());

			// The row passes when the bound 1 equals the CASE result. The first branch compares a
			// bound TRUE with the user's admin flag, so admins see every attribute. Otherwise the
			// visible_to branches and then the editable_to branches decide, and anything else
			// yields 0.
			userAttrWhereClause.append(AND).append("? = (CASE");
			userAttrParams.add(Integer.valueOf(1));

			userAttrWhereClause.append(" WHEN ").append("?").append(" = ? ");
			userAttrWhereClause.append(THEN_1);
			userAttrParams.add(Boolean.valueOf(true));
			userAttrParams.add(Boolean.valueOf(loggedInUser.isAdmin()));

			String attrPermSql = checkIsEditViewPermission(loggedInUser, filter.getIndirectRepoIds(), userAttrParams,
					connection, "visible_to".toUpperCase(), true);
			userAttrWhereClause.append(attrPermSql);

			attrPermSql = checkIsEditViewPermission(loggedInUser, filter.getIndirectRepoIds(), userAttrParams,
					connection, "editable_to".toUpperCase(), false);
			userAttrWhereClause.append(attrPermSql);

			userAttrWhereClause.append(" ELSE 0 END ");
			userAttrWhereClause.append(")");
			userAttrWhereClause.append(")");

			// Limits attributes to the users of the current page, as set on the filter by
			// setResourceAvailResponse; an empty list adds no restriction.
			if (CollectionUtils.isNotEmpty(filter.getUserIds())) {
				String userIdsPlaceHolder = String.join(", ",
						Iterables.transform(filter.getUserIds(), Functions.constant("?")));
				userAttrWhereClause.append(AND);
				userAttrWhereClause.append(" u.").append("id".toUpperCase()).append(" IN ( ");
				userAttrWhereClause.append(userIdsPlaceHolder);
				userAttrWhereClause.append(" )");
				userAttrParams.addAll(filter.getUserIds());
			}

			userAttrQ.where(userAttrWhereClause.toString(), userAttrParams.toArray());
			userAttrSql = userAttrQ.getSql(UserProfileAttributeEntity.class);
			params.addAll(userAttrParams);
			
		} catch (SQLException e) {
			logger.error("Exception in buildUserAttrQuery", e);
		}

		return userAttrSql;
	}

	/**
	 * Declares the uattr, u and attr aliases up front so that the joins and the spliced
	 * sub-queries can refer to them; the select list comes from UserProfileAttributeBuilder.
	 */
	private JdbcQuery getUserAttrJdbcQuery(Connection connection) throws SQLException {
		String fields = StringUtils.join(UserProfileAttributeBuilder.getResourceAvailFields(), ", ");
		JdbcQuery userAttrQ = new JdbcQuery(connection, ao, fields, false);
		userAttrQ.from(UserProfileAttributeEntity.class).alias(UserProfileAttributeEntity.class, UATTR_ALIAS)
				.alias(UserEntity.class, "u").alias(ProfileAttributeEntity.class, ATTR_ALIAS);
		return userAttrQ;
	}

	/**
	 * Executes the page SQL with the users query's parameters and adds one user per row in result
	 * order.
	 */
	private void getResAvailUsersQuery(Connection conn, JdbcQuery usersQuery, String sqlQuery, List<User> users)
			throws SQLException {
		try (PreparedStatement preparedStmt = conn.prepareStatement(sqlQuery, ResultSet.TYPE_SCROLL_INSENSITIVE,
				ResultSet.CONCUR_READ_ONLY);) {
			usersQuery.setParameters(preparedStmt);
			usersQuery.setQueryStatementProperties(preparedStmt);
			try (ResultSet rs = preparedStmt.executeQuery();) {
				usersQuery.setQueryResultSetProperties(rs);
				while (rs.next()) {
					User user = buildResourceAvailUsersFromResultSet(rs);
					users.add(user);
				}
			}
		}
	}

	/**
	 * Reads columns by position, in the order of the select list built in getResourceAvailData.
	 * The key also fills the account id, and a null status reads as 0.
	 */
	public static User buildResourceAvailUsersFromResultSet(ResultSet rs) throws SQLException {
		int index = 0;
		User user = new UserVo();

		Long uId = rs.getLong(++index);
		user.setId(uId);

		String uKey = rs.getString(++index);
		user.setKey(uKey);
		user.setAccountId(uKey);

		String uDisplayName = rs.getString(++index);
		user.setDisplayName(uDisplayName);

		Integer uStatus = rs.getInt(++index);
		user.setStatus(uStatus);

		return user;
	}

	/**
	 * Emits CASE WHEN branches, each yielding 1, for a permission column that holds a sum of flag
	 * values, and appends their parameters to params in placeholder order. SELF matches the row's
	 * own user. MANAGER needs the logged-in user to be the row user's manager, and SELF plus
	 * MANAGER accepts either. INDIRECT_MANAGER matches listed indirect reports, the three-flag sum
	 * accepts any of them, and PUBLIC, used for visibility only, matches everyone.
	 */
	private String checkIsEditViewPermission(User loggedInUser, List<Long> indirectRepoIds, ArrayList<Object> params,
			Connection connection, String field, boolean checkVisible) throws SQLException {

		List<Object> attrParams = new ArrayList<>();
		StringBuilder attrPermQ = new StringBuilder();
		attrPermQ.append(" WHEN ").append(ATTR_ALIAS).append(".").append(field).append(" = ? ");
		attrParams.add(Integer.valueOf(checkVisible ? ProfileAttribute.ProfileAttributeVisibleToPerm.SELF.value()
				: ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value()));

		attrPermQ.append(AND);
		attrPermQ.append(UATTR_ALIAS).append(".").append("user_id".toUpperCase())
				.append(" = ? ");
		attrParams.add(loggedInUser.getId());
		attrPermQ.append(THEN_1);

		attrPermQ.append(" WHEN ").append(ATTR_ALIAS).append(".").append(field).append(" = ? ");
		attrParams.add(Integer.valueOf(checkVisible ? ProfileAttribute.ProfileAttributeVisibleToPerm.MANAGER.value()
				: ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value()));
		attrPermQ.append(" AND EXISTS (");
		// exists clause
		JdbcQuery mgrQ = new JdbcQuery(connection, ao, "id".toUpperCase(), false);
		mgrQ.from(UserEntity.class).alias(UserEntity.class, "attrum");

		// where clause
		mgrQ.where("attrum." + "id".toUpperCase() + " = " + UATTR_ALIAS + "."
				+ mgrQ.processId("user_id".toUpperCase()) + AND + "attrum."
				+ "manager_id".toUpperCase() + " = ? ", loggedInUser.getId());
		attrParams.add(loggedInUser.getId());

		String mgrSql = mgrQ.getSql(UserEntity.class);
		attrPermQ.append(mgrSql);
		attrPermQ.append(")");
		attrPermQ.append(THEN_1);

		attrPermQ.append(" WHEN ").append(ATTR_ALIAS).append(".").append(field).append(" = ? ");
		attrParams.add(Integer.valueOf(
				(checkVisible ? ProfileAttribute.ProfileAttributeVisibleToPerm.SELF.value()
						+ ProfileAttribute.ProfileAttributeVisibleToPerm.MANAGER.value()
						: ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value()
								+ ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value())));
		attrPermQ.append(" AND ( ");
		attrPermQ.append(UATTR_ALIAS).append(".").append("user_id".toUpperCase())
				.append(" = ? ");
		attrParams.add(loggedInUser.getId());
		attrPermQ.append(" OR EXISTS (").append(mgrSql).append("))");
		attrParams.add(loggedInUser.getId());
		attrPermQ.append(THEN_1);

		// The indirect-manager branch, and the indirect part of the three-flag branch, are added
		// only when indirect report ids exist; this also avoids an empty IN list.
		if (!CollectionUtils.isEmpty(indirectRepoIds)) {
			attrPermQ.append(" WHEN ").append(ATTR_ALIAS).append(".").append(field).append(" = ? ");
			attrParams.add(Integer.valueOf(checkVisible
					? ProfileAttribute.ProfileAttributeVisibleToPerm.INDIRECT_MANAGER.value()
					: ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value()));
			attrPermQ.append(" AND  ");
			attrPermQ.append(UATTR_ALIAS).append(".").append("user_id".toUpperCase())
					.append(" IN ( ");
			String indirectRepoPlaceHolderIds = String.join(", ",
					Iterables.transform(indirectRepoIds, Functions.constant("?")));
			attrPermQ.append(indirectRepoPlaceHolderIds);
			attrPermQ.append(")");
			attrPermQ.append(THEN_1);
			attrParams.addAll(indirectRepoIds);
		}

		attrPermQ.append(" WHEN ").append(ATTR_ALIAS).append(".").append(field).append(" = ? ");
		attrParams.add(Integer
				.valueOf(checkVisible ? ProfileAttribute.ProfileAttributeVisibleToPerm.SELF.value()
						+ ProfileAttribute.ProfileAttributeVisibleToPerm.MANAGER.value()
						+ ProfileAttribute.ProfileAttributeVisibleToPerm.INDIRECT_MANAGER.value()
						: ProfileAttribute.ProfileAttributeEditableToPerm.SELF.value()
								+ ProfileAttribute.ProfileAttributeEditableToPerm.MANAGER.value()
								+ ProfileAttribute.ProfileAttributeEditableToPerm.INDIRECT_MANAGER.value()));
		attrPermQ.append(" AND ( ");
		attrPermQ.append(UATTR_ALIAS).append(".").append("user_id".toUpperCase())
				.append(" = ? ");
		attrParams.add(loggedInUser.getId());
		attrPermQ.append(" OR EXISTS (").append(mgrSql).append(")");
		attrParams.add(loggedInUser.getId());

		if (!CollectionUtils.isEmpty(indirectRepoIds)) {
			attrPermQ.append(" OR  ");
			attrPermQ.append(UATTR_ALIAS).append(".").append("user_id".toUpperCase())
					.append(" IN ( ");
			String indirectRepoPlaceHolderIds = String.join(", ",
					Iterables.transform(indirectRepoIds, Functions.constant("?")));
			attrPermQ.append(indirectRepoPlaceHolderIds);
			attrPermQ.append(")");
			attrParams.addAll(indirectRepoIds);
		}

		attrPermQ.append(")");
		attrPermQ.append(THEN_1);

		// PUBLIC applies only to visibility, so the editable_to call emits no such branch.
		if (checkVisible) {
			attrPermQ.append(" WHEN ").append(ATTR_ALIAS).append(".").append(field).append(" = ? ");
			attrParams.add(Integer.valueOf(ProfileAttribute.ProfileAttributeVisibleToPerm.PUBLIC.value()));
			attrPermQ.append(THEN_1);
		}

		params.addAll(attrParams);
		return attrPermQ.toString();
	}

	/**
	 * Builds the sub query selecting the calendar event sources visible for the outer user row.
	 */
	private String buildEventSourceQuery(Connection connection, List<Long> eventSrcIds, List<Object> params,
			boolean isAttr) {

		// When isAttr is true, selects the start field, whose values the attribute query compares
		// with profile attribute ids. Otherwise selects the link id, which is enough for an EXISTS
		// test.
		List<Object> eventSrcParams = new ArrayList<>();
		String calEveSourceSql = "";

		try {
			StringBuilder fldStr = new StringBuilder();
			if (isAttr) {
				fldStr.append("event_start_field".toUpperCase());
			} else {
				fldStr.append("id".toUpperCase());
			}

			StringBuilder whereClause = new StringBuilder();

			JdbcQuery eventSrcQ = new JdbcQuery(connection, ao, fldStr.toString(), false);
			eventSrcQ.from(CalendarEventSourceEntity.class).alias(CalendarEventSourceEntity.class, CALSRC_ALIAS);

			// CalendarEventSource ids binding
			String eventSrcPlaceHolderIds = String.join(", ",
					Iterables.transform(eventSrcIds, Functions.constant("?")));
			// The requested link ids are bound with one placeholder each. The sub-query's
			// parameters go to params only after getSql succeeds; on an SQLException nothing is
			// added and an empty string is returned.
			whereClause.append(CALSRC_ALIAS).append(".").append("id".toUpperCase())
					.append(" IN ( ").append(eventSrcPlaceHolderIds).append(")");
			eventSrcParams.addAll(eventSrcIds);

			// calendar event user source
			whereClause.append(AND).append("(");

			// A link passes its view rule in three cases: its view type is ALL, its view type is
			// SELECTED and the outer user u is among its selected users, or u belongs to one of
			// its selected teams. The view type values are written into the SQL as literals rather
			// than bound.
			whereClause.append(CALSRC_ALIAS).append(".").append("view_user_type".toUpperCase())
					.append(" = ").append(CalendarEventSourceVo.VIEW_USER_TYPE_ALL);

			whereClause.append(" OR ").append("(").append(CALSRC_ALIAS).append(".")
					.append("view_user_type".toUpperCase()).append(" = ")
					.append(CalendarEventSourceVo.VIEW_USER_TYPE_SELECTED).append(AND);

			String calEveUserQuery = buildCalEveUserQuery(connection);
			whereClause.append(" u.").append("id".toUpperCase()).append(" IN ( ");
			whereClause.append(calEveUserQuery);
			whereClause.append(" )");

			whereClause.append(" OR (");
			whereClause.append(" u.").append("id".toUpperCase()).append(" IN (");
			String calEveTeamQuery = buildCalEveTeamQuery(connection);
			whereClause.append(calEveTeamQuery);
			whereClause.append(" ))))");

			// calendar event user status
			whereClause.append(AND);
			// Requires a status filter row for the same calendar and source whose status string
			// contains u's status, through the token that is replaced later.
			whereClause.append(" EXISTS (");
			String userStatusQuery = buildUserStatusQuery(connection);
			whereClause.append(userStatusQuery);
			whereClause.append(" )");
			eventSrcQ.where(whereClause.toString(), eventSrcParams.toArray());

			calEveSourceSql = eventSrcQ.getSql(CalendarEventSourceEntity.class);

			params.addAll(eventSrcParams);
		} catch (SQLException e) {
			logger.error("Exception in buildEventSourceQuery", e);
		}
		return calEveSourceSql;
	}

	/**
	 * Builds the sub query selecting the users selected for the outer calendar event source.
	 */
	private String buildCalEveUserQuery(Connection connection) {
		String calEveUserSql = "";
		try {
			JdbcQuery calEveUserQ = new JdbcQuery(connection, ao,
					"user_id".toUpperCase(), false);
			calEveUserQ.from(CalendarEventSourceSelectedUsersEntity.class).alias(CalendarEventSourceSelectedUsersEntity.class, "cesu");

			calEveUserQ
					.where("cesu" + "." + "cal_eve_src_id".toUpperCase() + " = "
							+ CALSRC_ALIAS + "." + calEveUserQ.processId("id".toUpperCase()));
			calEveUserSql = calEveUserQ.getSql(CalendarEventSourceSelectedUsersEntity.class);
		} catch (SQLException e) {
			logger.error("Exception in buildCalEveUserQuery", e);
		}

		return calEveUserSql;
	}

	/**
	 * Builds the sub query selecting the members of the teams selected for the outer calendar event source.
	 */
	private String buildCalEveTeamQuery(Connection connection) {
		String calEveTeamSql = "";
		try {
			JdbcQuery calEveTeamQ = new JdbcQuery(connection, ao, "user_id".toUpperCase(), false);
			calEveTeamQ.from(UserTeamEntity.class).alias(UserTeamEntity.class, "ut");

			String calEveTeamExistsQuery = buildCalEveTeamExistsQuery(connection);

			StringBuilder whereClause = new StringBuilder().append(" EXISTS ").append("(")
					.append(calEveTeamExistsQuery).append(")");

			calEveTeamQ.where(whereClause.toString());

			calEveTeamSql = calEveTeamQ.getSql(UserTeamEntity.class);
		} catch (SQLException e) {
			logger.error("Exception in buildCalEveTeamQuery", e);
		}

		return calEveTeamSql;
	}

	/**
	 * Builds the sub query checking that a user's team is selected for the outer calendar event source.
	 */
	private String buildCalEveTeamExistsQuery(Connection connection) {
		String calEveTeamExistsSql = "";
		try {
			JdbcQuery calEveTeamExistsQ = new JdbcQuery(connection, ao, "team_id".toUpperCase(), false);
			calEveTeamExistsQ.from(CalendarEventSourceSelectedTeamsEntity.class).alias(CalendarEventSourceSelectedTeamsEntity.class,
					"et");
			StringBuilder whereClause = new StringBuilder().append("et.")
					.append("cal_eve_src_id".toUpperCase()).append(" = ")
					.append(CALSRC_ALIAS).append(".")
					.append(calEveTeamExistsQ.processId("id".toUpperCase()));
			whereClause.append(" AND et.").append("team_id".toUpperCase())
					.append(" = ").append("ut.").append(calEveTeamExistsQ.processId("team_id".toUpperCase()));

			calEveTeamExistsQ.where(whereClause.toString());

			calEveTeamExistsSql = calEveTeamExistsQ.getSql(CalendarEventSourceSelectedTeamsEntity.class);
		} catch (SQLException e) {
			logger.error("Exception in buildCalEveTeamExistsQuery", e);
		}

		return calEveTeamExistsSql;
	}

	/**
	 * Builds the sub query checking the user status configured for the outer calendar event source.
	 */
	private String buildUserStatusQuery(Connection connection) {
		String userStatusSql = "";
		try {
			JdbcQuery userStatusQ = new JdbcQuery(connection, ao,
					"user_status".toUpperCase(), false);
			userStatusQ.from(CalendarEventUserStatusEntity.class).alias(CalendarEventUserStatusEntity.class, CEUS_ALIAS);

			userStatusQ.where(CEUS_ALIAS + "." + "calendar_id".toUpperCase() + " = "
					+ CALSRC_ALIAS + "." + userStatusQ.processId("calendar_id".toUpperCase())
					+ AND + CEUS_ALIAS + "." + "event_source_id".toUpperCase() + " = "
					+ CALSRC_ALIAS + "."
					+ userStatusQ.processId("event_source_id".toUpperCase()) + AND
					+ USER_STATUS_FIELD_QUERY);

			userStatusSql = userStatusQ.getSql(CalendarEventUserStatusEntity.class);
		} catch (SQLException e) {
			logger.error("Exception in buildUserStatusQuery", e);
		}

		return userStatusSql;
	}

	/**
	 * Delete Sharing CalenderEvent Source Team
	 */
	@Override
	public void deleteSharingTeam(Long companyId, Long teamId) {
		Query query = Query.select().where("TEAM_ID = ?", teamId);
		int total = ao.count(CalendarEventSourceSelectedTeamsEntity.class, query);
		while(total>0) {
			CalendarEventSourceSelectedTeamsEntity[] cests = ao.find(CalendarEventSourceSelectedTeamsEntity.class,query.limit(1000));
			ao.delete(cests); 
			total = ao.count(CalendarEventSourceSelectedTeamsEntity.class, query);
		} 
	}

}
