/*
 * Keeps records of who has unsubscribed from which event notification: one row per event,
 * notification type and user, where a row with no user stands for an instance-wide unsubscription.
 * Creation stamps audit data through AOUtils with the injected AuthenticationContext. Lookups
 * build where clauses from upper-cased column names joined by EQUAL_AND_ASSIGN and bind values in
 * clause order. find and unsubscribersIdByUserIds work on user rows, findForInstance and
 * isInstanceSettingOff on the user-less rows, and getEventInfoForUser combines both kinds for one
 * user.
 */
package com.lantetia.apps.server.persistence.dao.notification;

import com.lantetia.apps.persistence.dao.notification.EventUnsubscriberDao;
import com.lantetia.apps.persistence.entity.notification.EventUnsubscriber;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.notification.EventEntity;
import com.lantetia.apps.server.persistence.entity.notification.EventUnsubscriberEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.vo.notification.EventUnsubscriberVo;
import com.lantetia.apps.vo.notification.EventVo;
import com.lantetia.apps.vo.notification.UserEventData;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Implementation of {@link EventUnsubscriberDao}.
 *
 */
@Component
public class EventUnsubscriberDaoImpl implements EventUnsubscriberDao<EventUnsubscriber> {

    private final ActiveObjects ao;
    private final AuthenticationContext authContext;
    /**
     * Suffix for each bound equality condition that is followed by another; the last condition in
     * a clause supplies its own ending.
     */
    private static final String EQUAL_AND_ASSIGN = " = ? AND ";

    /**
     * Sole constructor.
     *
     * @param ao
     *            ActiveObjects
     * @param authContext
     *            AuthenticationContext
     */
    @Inject
    public EventUnsubscriberDaoImpl(ActiveObjects ao, AuthenticationContext authContext) {
        this.ao = ao;
        this.authContext = authContext;
    }

    @Override
    public EventUnsubscriber create(Long companyId, EventUnsubscriberVo eventUnsubscriberVo) {
        // The value object's service is stored as the notification type. A value object without a
        // user gives a null user id, which makes the row instance-level.
        EventUnsubscriberEntity eventUnsubscriberEntity = ao.create(
                EventUnsubscriberEntity.class,
                new DBParam("notification_type".toUpperCase(), eventUnsubscriberVo.getService()),
                new DBParam(
                        "user_id".toUpperCase(),
                        eventUnsubscriberVo.getUser() != null ? eventUnsubscriberVo.getUser().getId() : null),
                new DBParam("event_id".toUpperCase(), eventUnsubscriberVo.getEvent()));
        AOUtils.setAuditInfoOnCreate(eventUnsubscriberEntity, authContext);

        return TransformUtils.toEventUnsubscriber(eventUnsubscriberEntity);
    }

    @Override
    public EventUnsubscriber find(Long companyId, Long event, Integer notificationType, Long userId) {
        // Binds event, notification type and user id in the order their placeholders appear;
        // several matching rows reduce to the first one, and no match gives null.
        final Query query = Query.select().where(
                "event_id".toUpperCase() + EQUAL_AND_ASSIGN
                        + "notification_type".toUpperCase() + EQUAL_AND_ASSIGN
                        + "user_id".toUpperCase() + " = ? ",
                        event,
                        notificationType,
                        userId);
        EventUnsubscriberEntity[] entities = ao.find(EventUnsubscriberEntity.class, query);

        EventUnsubscriber eventUnsubscriber = null;
        if (entities.length > 0) {
            eventUnsubscriber = TransformUtils.toEventUnsubscriber(entities[0]);
        }
        return eventUnsubscriber;
    }

    @Override
    public EventUnsubscriber findForInstance(Long companyId, Long event, Integer notificationType) {
        // Same lookup as find but for the instance-level row, which is matched with IS NULL
        // because an SQL equality with a bound null never matches.
        final Query instanceQuery = Query.select().where(
                "event_id".toUpperCase() + EQUAL_AND_ASSIGN
                        + "notification_type".toUpperCase() + EQUAL_AND_ASSIGN
                        + "user_id".toUpperCase() + " IS NULL ",
                event,
                notificationType);

        EventUnsubscriberEntity[] entities = ao.find(EventUnsubscriberEntity.class, instanceQuery);

        EventUnsubscriber eventUnsubscr = null;
        if (entities.length > 0) {
            eventUnsubscr = TransformUtils.toEventUnsubscriber(entities[0]);
        }
        return eventUnsubscr;
    }

    @Override
    public boolean delete(Long companyId, Long id) {
        // Every row with this id is deleted, and the method returns true whether or not a row was
        // found.
        EventUnsubscriberEntity[] entities = ao.find(
                EventUnsubscriberEntity.class,
                Query.select().where("ID = ?", id));
        ao.delete(entities);
        return Boolean.TRUE;
    }

    @Override
    public List<Long> unsubscribersIdByUserIds(Long companyId, Long eventId, Integer notificationType, List<Long> userIds) {
        // Returns the ids of the given users who have a user-level row for this event and
        // notification type; for users [5, 7, 9] where only 7 has a row, the result is [7].
        String usersCsvPlaceHolder = "";
        final List<Object> params = new ArrayList<>();
        params.add(eventId);
        params.add(notificationType);
        // With null or empty user ids no query runs and the result is an empty list. Params are
        // event, notification type, then one value per user, matching the clause.
        if (CollectionUtils.isNotEmpty(userIds)) {
            usersCsvPlaceHolder = Joiner.on(", ").join(Iterables.transform(userIds, Functions.constant("?")));
            params.addAll(userIds);
        }

        EventUnsubscriberEntity[] entities = null;
        List<Long> unsubsribersLst = new ArrayList<>();
        if (StringUtils.isNotBlank(usersCsvPlaceHolder)) {
            final Query query = Query.select()
                    .where(
                            "event_id".toUpperCase() + EQUAL_AND_ASSIGN
                                    + "notification_type".toUpperCase() + EQUAL_AND_ASSIGN
                                    + "user_id".toUpperCase() + " IN (" + usersCsvPlaceHolder
                                    + ")",
                            params.toArray());
            entities = ao.find(EventUnsubscriberEntity.class, query);
            for (EventUnsubscriberEntity e : entities) {
                // Rows matched by the IN list have a user id, so the user is read back from each
                // of them.
                unsubsribersLst.add(e.getUser().getId());
            }

        }
        return unsubsribersLst;
    }

    @Override
    public UserEventData getEventInfoForUser(Long companyId, Long userId) {
        // Takes this user's rows and all instance-level rows, across every event and notification
        // type, since the clause has no notification type condition.
        final Query query = Query.select().where(
                "user_id".toUpperCase() + " = ? OR " + "user_id".toUpperCase() + " IS NULL",
                userId);
        EventUnsubscriberEntity[] entities = ao.find(EventUnsubscriberEntity.class, query);

        // Every event is listed as an EventVo carrying only its id, so the result also covers
        // events with no unsubscription rows.
        EventEntity[] eventEntities = ao.find(EventEntity.class);

        List<EventVo> resultList = new LinkedList<>();
        for (EventEntity eventEntity : eventEntities) {
            EventVo eventVo = new EventVo();
            eventVo.setId(eventEntity.getId());
            resultList.add(eventVo);
        }

        // Rows with a user are user-level unsubscriptions, rows without one are instance-level
        Set<Long> eventSet = new HashSet<>();
        Set<Long> companyEventSet = new HashSet<>();
        for (EventUnsubscriberEntity entity : entities) {
            if (entity.getUser() != null) {
                eventSet.add(entity.getEvent().getId());
            } else {
                companyEventSet.add(entity.getEvent().getId());
            }
        }

        // The event list and both id sets go to UserEventData together; an event id can appear in
        // both sets when it has both a user row and an instance row.
        UserEventData userEventData = UserEventData.create();
        userEventData.populate(resultList, eventSet, companyEventSet);
        return userEventData;
    }

    @Override
    public boolean isInstanceSettingOff(Long companyId, Integer notificationType, Long eventId) {
        // Parameters follow the where clause order: event id, then notification type.
        final List<Object> params = new ArrayList<>();
        params.add(eventId);
        params.add(notificationType);
        final StringBuilder whereClause = new StringBuilder();
        whereClause.append("event_id".toUpperCase()).append(EQUAL_AND_ASSIGN);

        whereClause.append("notification_type".toUpperCase()).append(EQUAL_AND_ASSIGN);
        whereClause.append("user_id".toUpperCase());
        whereClause.append(" IS NULL");

        final Query query = Query.select().where(whereClause.toString(), params.toArray());
        EventUnsubscriberEntity[] entities = ao.find(EventUnsubscriberEntity.class, query);
        // True when no instance-level row exists for this event and notification type, false when
        // at least one does.
        return entities == null || entities.length == 0 ? true : false;
    }
}
