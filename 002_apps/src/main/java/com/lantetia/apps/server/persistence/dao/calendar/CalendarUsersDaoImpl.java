/*
 * Keeps per-user links to calendars in CalendarUsersEntity rows, each holding a user id, a
 * calendar id and an enabled flag. getCalendarUser is the shared lookup for one user and calendar
 * pair. addPublicCalendars, delete and update each call it first, to skip, remove or modify an
 * existing link. getPublicCalendars works the other way, listing public calendars the user has no
 * link to yet, with optional paging and sorting.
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
import net.java.ao.RawEntity;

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
    public Page<Calendar> getPublicCalendars(Long companyId, Long userId, Pageable pageable) {
        List<Long> calendars = new ArrayList<Long>();
        final String CalendarUsersAlias = "CAL_USER";
        final String calendarAlias = "CAL";
        final String usersAlias = "USERS";
        // Joins each link to its calendar and its user, keeping only this user's links to public
        // calendars, so the loop below gathers the ids of public calendars the user already has.
        Query calQuery = Query.select().alias(CalendarUsersEntity.class, CalendarUsersAlias)
                              .alias(CalendarEntity.class, calendarAlias).join(CalendarEntity.class, CalendarUsersAlias + "." + "calendar_id".toUpperCase() + " = " + calendarAlias + "." + "id".toUpperCase())
                              .alias(UserEntity.class, usersAlias).join(UserEntity.class, CalendarUsersAlias + "." + "user_id".toUpperCase() + " = " + usersAlias + "." + "id".toUpperCase())
                              .where(usersAlias + "." + "id".toUpperCase() + " = ? AND " + calendarAlias + "." + "is_public".toUpperCase() + " = ? ", userId, true);

        CalendarUsersEntity[] entities = ao.find(CalendarUsersEntity.class, calQuery);
        List<CalendarUsers> calendarUsers = TransformUtils.toCalendarUserImplCollection(entities);
        for (CalendarUsers calendarUsers2 : calendarUsers) {
            calendars.add(calendarUsers2.getCalendar().getId());
        }
        // A placeholder id of 0 keeps the NOT IN list from being empty, since "NOT IN ( )" is not
        // valid SQL.
        if (calendars.size() == 0) {
            calendars.add((long) 0);
        }
        ArrayList<Object> params = new ArrayList<Object>();
        // The IS_PUBLIC value goes first, then the ids, matching the placeholder order; for linked
        // ids [4, 9] the clause becomes "IS_PUBLIC = ? AND ID NOT IN ( ?, ? )" with parameters
        // [true, 4, 9].
        params.add(true);
        params.addAll(calendars);
        Object[] parameters = Iterables.toArray(params, Object.class);
        String calendarIdCommaList = Joiner.on(", ").join(Iterables.transform(calendars, Functions.constant("?")));
        Query query = Query.select().where("is_public".toUpperCase() + " = ? AND " + "id".toUpperCase() + " NOT IN ( " + calendarIdCommaList + " )", parameters);
        // Counted before offset and limit are set, so total is the size of the whole result rather
        // than of one page.
        int total = ao.count(CalendarEntity.class, query);
        // If Page information is in request.
        if (pageable != null) {
            // The offset is narrowed from long to int for the query API.
            query.setOffset((int) pageable.getOffset());
            query.setLimit(pageable.getPageSize());
            Sort sort = pageable.getSort();
            // Without a requested sort, calendars are ordered by name ascending.
            if (sort.isUnsorted()) {
                sort = Sort.by(Sort.Direction.ASC, "name");
            }
            StringBuilder orderClause = new StringBuilder();
            for (Sort.Order o : sort) {
                final String prop = o.getProperty();
                Sort.Direction dir = o.getDirection();
                // Each sort property is mapped to a column name. A property with no matching
                // column is dropped rather than failing the query, and the remaining columns are
                // joined with commas, as in "A ASC,B DESC".
                String colName = AOUtils.getFieldName(prop, CalendarEntity.class);
                if (StringUtils.isNotBlank(colName)) {
                    if (orderClause.length() > 0) {
                        orderClause.append(",");
                    }
                    orderClause.append(colName).append(" ").append(dir.toString().toUpperCase());

                }

            }
            // If every property was dropped, no ORDER BY is added at all.
            if (orderClause.length() > 0) {
                query.order(orderClause.toString());
            }

        }
        CalendarEntity calEntities[] = ao.find(CalendarEntity.class, query);
        List<Calendar> calList = TransformUtils.toCalendarImplCollection(calEntities);
        // Without paging information the page holds every matching calendar and takes its total
        // from the list size.
        return pageable == null ? new PageImpl<Calendar>(calList) : new PageImpl<Calendar>(calList, pageable, total);
    }

    @Override
    public void addPublicCalendars(Long companyId
                                   , final List<Long> calendars, Long userId) {

        // Only calendars the user is not yet linked to get a new row, created enabled, so
        // repeating a call does not add duplicate links.
        for (Long calendarId : calendars) {
            Optional<CalendarUsers> cal = getCalendarUser(companyId, calendarId, userId);
            if (!cal.isPresent()) {
                final CalendarUsersEntity calendarUserEntity = ao.create(CalendarUsersEntity.class, new DBParam("enabled".toUpperCase(), true),
                                                                         new DBParam("user_id".toUpperCase(), userId),
                                                                         new DBParam("calendar_id".toUpperCase(), calendarId));
                AOUtils.setAuditInfoOnCreate(calendarUserEntity, authContext);

            }
        }
    }


    @Override
    public boolean delete(Long companyId, Long calendarId, Long userId) {
        // The link row is removed outright rather than flagged; false means the user had no link
        // to that calendar.
        Optional<CalendarUsers> cal = getCalendarUser(companyId, calendarId, userId);
        if (cal.isPresent()) {
            CalendarUsersEntity entity = ao.get(CalendarUsersEntity.class, cal.get().getId());
            ao.delete(new RawEntity[]{entity});
            return true;

        }
        return false;
    }

    /**
     * When several rows match the pair, only the first one found is used; no match gives an empty
     * Optional.
     */
    private Optional<CalendarUsers> getCalendarUser(Long companyId, Long calendarId, Long userId) {
        Query query = Query.select().where("user_id".toUpperCase() + " = ? AND " + "calendar_id".toUpperCase() + " = ? ", userId, calendarId);
        CalendarUsersEntity[] entities = ao.find(CalendarUsersEntity.class, query);
        CalendarUsers calendarUsers = null;
        if (entities.length > 0) {
            CalendarUsersEntity entity = entities[0];
            calendarUsers = TransformUtils.toCalendarUsersImpl(entity);
        }
        return Optional.ofNullable(calendarUsers);


    }

    /**
     * Here id is a calendar id, used both for the lookup and as CALENDAR_ID of a new row. An
     * existing link has its enabled flag changed, and a missing one is created with the given
     * flag.
     */
    @Override
    public CalendarUsers update(Long companyId, Long id, Long userId, Boolean enabled) {

        Optional<CalendarUsers> cal = getCalendarUser(companyId, id, userId);
        CalendarUsers calendaruser = null;
        if (cal.isPresent()) {
            // The link is loaded again by its own id because the lookup returns a converted
            // object, not the entity that can be saved.
            CalendarUsersEntity entity = ao.get(CalendarUsersEntity.class, cal.get().getId());

            if (entity != null) {
                entity.setEnabled(enabled);
                AOUtils.setAuditInfoOnModify(entity, authContext);
                entity.save();
            }
            calendaruser = TransformUtils.toCalendarUsersImpl(entity);
        } else {
            CalendarUsersEntity entity = ao.create(CalendarUsersEntity.class, new DBParam("enabled".toUpperCase(), enabled),
                                                   new DBParam("user_id".toUpperCase(), userId),
                                                   new DBParam("calendar_id".toUpperCase(), id));
            AOUtils.setAuditInfoOnCreate(entity, authContext);
            calendaruser = TransformUtils.toCalendarUsersImpl(entity);

        }
        return calendaruser;

    }

}
