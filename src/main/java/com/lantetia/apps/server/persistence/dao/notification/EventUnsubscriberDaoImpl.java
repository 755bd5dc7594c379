/*
 * Records which users, or the whole instance, have opted out of a notification type for an event.
 * A row with a USER_ID is a per-user opt-out, and a row with a null USER_ID applies instance-wide.
 * find, findForInstance and isInstanceSettingOff choose between the two kinds by how they test
 * USER_ID, and all of them also filter on EVENT_ID and NOTIFICATION_TYPE. getEventInfoForUser
 * combines both kinds of row with the list of all events into a UserEventData.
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

@Component
public class EventUnsubscriberDaoImpl implements EventUnsubscriberDao<EventUnsubscriber> {

	private final ActiveObjects ao;
	/**
	 * Supplies the user recorded in the creation audit data.
	 */
	private final AuthenticationContext authContext;

	@Inject
	public EventUnsubscriberDaoImpl(ActiveObjects ao, AuthenticationContext authContext) {
		this.ao = ao;
		this.authContext = authContext;
	}

	@Override
	public EventUnsubscriber create(Long companyId, EventUnsubscriberVo eventUnsubscriberVo) {
		// The VO's service value is stored as NOTIFICATION_TYPE; a VO without a user stores a null
		// USER_ID, which makes the row instance-wide.
		EventUnsubscriberEntity eventUnsubscriberEntity = ao.create(EventUnsubscriberEntity.class,
				new DBParam( "NOTIFICATION_TYPE", eventUnsubscriberVo.getService()),
				new DBParam( "USER_ID",
						eventUnsubscriberVo.getUser() != null ? eventUnsubscriberVo.getUser().getId() : null), new DBParam(
						"EVENT_ID", eventUnsubscriberVo.getEvent()));
		AOUtils.setAuditInfoOnCreate(eventUnsubscriberEntity, authContext);
		return TransformUtils.toEventUnsubscriber(eventUnsubscriberEntity);
	}

	@Override
	public EventUnsubscriber find(Long companyId, Long event, Integer notificationType, Long userId) {
		// Matches only rows for this exact user; in SQL "= ?" never matches a null USER_ID, so
		// instance-wide rows are not found here.
		final Query query = Query
				.select()
				.where("EVENT_ID" + " = ? AND " + "NOTIFICATION_TYPE" + " = ? AND "
						+ "USER_ID" + " = ? ", event, notificationType, userId);
		EventUnsubscriberEntity[] entities = ao.find(EventUnsubscriberEntity.class, query);
		EventUnsubscriber eventUnsubscriber = null;
		// If there are duplicates, only the first row returned is used; no match gives null.
		if (entities.length > 0) {
			eventUnsubscriber = TransformUtils.toEventUnsubscriber(entities[0]);
		}
		return eventUnsubscriber;
	}

	@Override
	public EventUnsubscriber findForInstance(Long companyId, Long event, Integer notificationType) {
		// IS NULL is written out because a bound null would never compare equal.
		final Query instanceQuery = Query.select().where(
				"EVENT_ID" + " = ? AND " + "NOTIFICATION_TYPE" + " = ? AND "
						+ "USER_ID" + " IS NULL ", event, notificationType);
		final EventUnsubscriberEntity[] entities = ao.find(EventUnsubscriberEntity.class, instanceQuery);
		EventUnsubscriber eventUnsubscr = null;
		if (entities.length > 0) {
			eventUnsubscr = TransformUtils.toEventUnsubscriber(entities[0]);
		}
		return eventUnsubscr;
	}

	@Override
	public boolean delete(Long companyId, Long id) {
		// An unknown id finds an empty array and deletes nothing; the method returns true either
		// way.
		EventUnsubscriberEntity[] entities = ao.find(EventUnsubscriberEntity.class, Query.select().where("ID = ?", id));
		ao.delete(entities);
		return Boolean.TRUE;
	}

	@Override
	public List<Long> unsubscribersIdByUserIds(Long companyId, Long eventId, Integer notificationType, List<Long> userIds) {
		String usersCsvPlaceHolder = "";
		List<Object> params = new ArrayList<Object>();
		params.add(eventId);
		params.add(notificationType);
		if (CollectionUtils.isNotEmpty(userIds)) {
			// One "?" per user id; for users [7, 9] the clause becomes USER_ID IN (?, ?) with
			// params [eventId, notificationType, 7, 9].
			usersCsvPlaceHolder = Joiner.on(", ").join(Iterables.transform(userIds, Functions.constant("?")));
			params.addAll(userIds);
		}
		EventUnsubscriberEntity[] entities = null;
		List<Long> unsubsribersLst = new ArrayList<Long>();

		// A null or empty userIds list skips the query and returns an empty list.
		if (StringUtils.isNotBlank(usersCsvPlaceHolder)) {
			final Query query = Query.select().where(
					"EVENT_ID" + " = ? AND " + "NOTIFICATION_TYPE" + " = ? AND "
							+ "USER_ID" + " IN (" + usersCsvPlaceHolder + ")", params.toArray());
			entities = ao.find(EventUnsubscriberEntity.class, query);
			for (EventUnsubscriberEntity e : entities) {
				// getUser is non-null here because the IN filter cannot match rows whose USER_ID
				// is null.
				unsubsribersLst.add(e.getUser().getId());
			}
		}
		return unsubsribersLst;
	}

	@Override
	public UserEventData getEventInfoForUser(Long companyId, Long userId) {
		// Loads this user's rows together with the instance-wide rows in one query.
		final Query query = Query.select().where(
				"USER_ID" + " = ? OR " + "USER_ID" + " IS NULL", userId);
		EventUnsubscriberEntity[] entities = ao.find(EventUnsubscriberEntity.class, query);
		// Every event is listed, carrying only its id, whether or not anyone unsubscribed from it.
		EventEntity[] eventEntities = ao.find(EventEntity.class);

		List<EventVo> resultList = new LinkedList<>();
		for(EventEntity eventEntity : eventEntities){
			EventVo eventVo = new EventVo();
			eventVo.setId(eventEntity.getId());
			resultList.add(eventVo);
		}

		Set<Long> eventSet = new HashSet<>();
		Set<Long> companyEventSet = new HashSet<>();
		// Rows are split by whether a user is set: per-user opt-outs go to eventSet and
		// instance-wide ones to companyEventSet, and the sets drop event ids repeated across
		// notification types.
		for (EventUnsubscriberEntity entity : entities) {
			if (entity.getUser() != null) {
				eventSet.add(entity.getEvent().getId());
			} else {
				companyEventSet.add(entity.getEvent().getId());
			}
		}
		UserEventData userEventData = UserEventData.create();
		userEventData.populate(resultList, eventSet, companyEventSet);
		return userEventData;
	}

	@Override
	public boolean isInstanceSettingOff(Long companyId, Integer notificationType, Long eventId) {
		List<Object> params = new ArrayList<Object>();
		params.add(eventId);
		params.add(notificationType);

		StringBuilder whereClause = new StringBuilder();
		whereClause.append("EVENT_ID").append(" = ? AND ");
		whereClause.append("NOTIFICATION_TYPE").append(" = ? AND ");
		whereClause.append("USER_ID");
		whereClause.append(" IS NULL");

		final Query query = Query.select().where(whereClause.toString(), params.toArray());
		EventUnsubscriberEntity[] entities = ao.find(EventUnsubscriberEntity.class, query);
		// Returns true when no instance-wide row exists for this event and type, and false when
		// one does.
		return entities == null || entities.length == 0;
	}
}
