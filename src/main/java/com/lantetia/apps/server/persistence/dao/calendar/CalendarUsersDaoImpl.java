/*
 * Maintains the links between users and calendars, one CalendarUsersEntity row per user and
 * calendar id, each with an enabled flag. getCalendarUser is the shared lookup by user and
 * calendar id: addPublicCalendars and update create a link only when it finds none, while delete
 * and update act on the link it returns. getPublicCalendars works in two queries. It first
 * collects the public calendars a user is already linked to, then pages through the public
 * calendars outside that set.
 */
package com.lantetia.apps.server.persistence.dao.calendar;

import com.lantetia.apps.persistence.dao.calendar.CalendarUsersDao;
import com.lantetia.apps.persistence.entity.calendar.Calendar;
import com.lantetia.apps.persistence.entity.calendar.CalendarUsers;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.calendar.CalendarEntity;
import com.lantetia.apps.server.persistence.entity.calendar.CalendarUsersEntity;
import com.lantetia.apps.server.persistence.entity.directory.UserEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class CalendarUsersDaoImpl implements CalendarUsersDao<CalendarUsers> {

	private final ActiveObjects ao;
	
	private final AuthenticationContext authContext;
	
	@Inject
	public CalendarUsersDaoImpl(final ActiveObjects ao, final AuthenticationContext authContext) {
		this.ao = ao;
		this.authContext = authContext;
	}
	
	@Override
	public Page<Calendar> getPublicCalendars(final Long companyId, final Long userId, final Pageable pageable) {
		List<Long> calendars = new ArrayList<>();
		
		final String CalendarUsersAlias = "CAL_USER";
		final String calendarAlias = "CAL";
		final String usersAlias = "USERS";
		
		// Joins each link to its calendar and user and keeps this user's links whose calendar is
		// public, which gives the public calendars already linked.
		final Query calQuery = Query.select().alias(CalendarUsersEntity.class, CalendarUsersAlias).alias(CalendarEntity.class, calendarAlias)
				.join(CalendarEntity.class, CalendarUsersAlias + "." + "calendar_id".toUpperCase() 
						+ " = " + calendarAlias + "." + "id".toUpperCase())
				.alias(UserEntity.class, usersAlias).join(UserEntity.class, CalendarUsersAlias + "." + "user_id".toUpperCase()
						+ " = " + usersAlias + "." + "id".toUpperCase())
				.where(usersAlias + "." + "id".toUpperCase() + " = ? AND " 
						+ calendarAlias + "." + "is_public".toUpperCase() + " = ? ", userId, Boolean.TRUE);
		
		final CalendarUsersEntity[] entities = ao.find(CalendarUsersEntity.class, calQuery);
		final List<CalendarUsers> calendarUsers = TransformUtils.toCalendarUserImplCollection(entities);
		
		for (CalendarUsers calendarUser : calendarUsers) {
			calendars.add(calendarUser.getCalendar().getId());
		}
		
		// NOT IN needs at least one value
		if (calendars.size() == 0) {
			calendars.add(0L);
		}
		
		ArrayList<Object> params = new ArrayList<>();
		params.add(Boolean.TRUE);
		params.addAll(calendars);
		
		Object[] parameters = Iterables.toArray(params, Object.class);
		// Adds one ? per collected id, joined by commas. With ids 4 and 9 the clause reads
		// IS_PUBLIC = ? AND ID NOT IN ( ?, ? ) and the parameters are [true, 4, 9], the boolean
		// first to match its placeholder.
		String calendarIdCommaList = Joiner.on(", ").join(Iterables.transform(calendars, Functions.constant("?")));
		
		final Query query = Query.select().where("is_public".toUpperCase() + " = ? AND " + 
				"id".toUpperCase() + " NOT IN ( " + calendarIdCommaList + " )", parameters);
		
		// Counted before offset and limit are set on the shared query, so total covers every
		// matching public calendar rather than one page.
		final int total = ao.count(CalendarEntity.class, query);
		
		if (pageable != null) {
			query.setOffset((int) pageable.getOffset());
			query.setLimit(pageable.getPageSize());

			Sort sort = pageable.getSort();
			// Without a requested sort, calendars are ordered by name ascending.
			if (sort.isUnsorted()) {
				sort = Sort.by(Sort.Direction.ASC, "name");
			}
			final StringBuilder orderClause = new StringBuilder();
			for (final Sort.Order o : sort) {
				final String prop = o.getProperty();
				final Sort.Direction dir = o.getDirection();

				// Sort properties are mapped to columns of CalendarEntity, and a property for
				// which AOUtils.getFieldName returns a blank name is skipped. A sort naming only
				// such properties therefore adds no ORDER BY at all. For name descending, the
				// clause would be the mapped column followed by DESC.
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

		final CalendarEntity[] calEntities = ao.find(CalendarEntity.class, query);
		final List<Calendar> calList = TransformUtils.toCalendarImplCollection(calEntities);
		
		// A null pageable returns every row and is passed on to PageImpl as an unpaged request.
		return new PageImpl(calList, pageable != null ? pageable : Pageable.unpaged(), total);
	}

	@Override
	public void addPublicCalendars(final Long companyId, List<Long> calendars, final Long userId) {
		// calendars must not be null. Ids the user is already linked to are skipped, so repeating
		// a call creates no second link, and new links start enabled.
		for (Long calendarId : calendars) {
			Optional<CalendarUsers> cal = getCalendarUser(companyId, calendarId, userId);
			
			if (!cal.isPresent()) {
				CalendarUsersEntity calendarUserEntity = ao.create(CalendarUsersEntity.class, new DBParam("enabled".toUpperCase(), Boolean.TRUE),
						new DBParam("user_id".toUpperCase(), userId), new DBParam("calendar_id".toUpperCase(), calendarId));
				AOUtils.setAuditInfoOnCreate(calendarUserEntity, authContext);
			}
		}
	}

	@Override
	public boolean delete(Long companyId, Long calendarId, Long userId) {
		// Returns true only when a link for this user and calendar existed and was removed; the
		// row is reloaded by its id before ActiveObjects deletes it.
		Optional<CalendarUsers> cal = getCalendarUser(companyId, calendarId, userId);
		
		if (cal.isPresent()) {
			CalendarUsersEntity entity = ao.get(CalendarUsersEntity.class, cal.get().getId());
			ao.delete(entity);
			return true;
		}
		
		return false;
	}
	
	private Optional<CalendarUsers> getCalendarUser(final Long companyId, final Long calendarId, final Long userId) {
		final Query query = Query.select().where("user_id".toUpperCase() + " = ? AND " + 
				"calendar_id".toUpperCase() + " = ? ", userId, calendarId);
		// If several rows match, only the first one returned is used; no match yields an empty
		// Optional.
		final CalendarUsersEntity[] entities = ao.find(CalendarUsersEntity.class, query);
		
		CalendarUsers calendarUsers = null;
		if (entities.length > 0) {
			final CalendarUsersEntity entity = entities[0];
			calendarUsers = TransformUtils.toCalendarUsersImpl(entity);
		}
		
		return Optional.ofNullable(calendarUsers);
	}

	@Override
	public CalendarUsers update(Long companyId, Long id, Long userId, Boolean enabled) {
		// Here id is used as the calendar id, both in the lookup and as CALENDAR_ID of a new row.
		Optional<CalendarUsers> cal = getCalendarUser(companyId, id, userId);
		CalendarUsers calendaruser = null;
		
		// Acts as an upsert: an existing link gets the new enabled flag and modify audit,
		// otherwise a link is created with that flag and create audit.
		if (cal.isPresent()) {
			final CalendarUsersEntity entity = ao.get(CalendarUsersEntity.class, cal.get().getId());
			if (entity != null) {
				entity.setEnabled(enabled);
				AOUtils.setAuditInfoOnModify(entity, authContext);
				entity.save();
			}
			calendaruser = TransformUtils.toCalendarUsersImpl(entity);
		} else {
			final CalendarUsersEntity entity = ao.create(CalendarUsersEntity.class, new DBParam("enabled".toUpperCase(), enabled),
					new DBParam("user_id".toUpperCase(), userId), new DBParam("calendar_id".toUpperCase(), id));
			AOUtils.setAuditInfoOnCreate(entity, authContext);
			calendaruser = TransformUtils.toCalendarUsersImpl(entity);
		}
		
		return calendaruser;
	}
	
}
