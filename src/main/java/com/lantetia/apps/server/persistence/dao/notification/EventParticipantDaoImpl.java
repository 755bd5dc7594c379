/*
 * Finds an event's participants of the given types whose configuration row is disabled. It joins
 * each participant to its config row, binds every value as a query parameter and converts the
 * matches with TransformUtils.
 */
package com.lantetia.apps.server.persistence.dao.notification;

import com.lantetia.apps.persistence.dao.notification.EventParticipantDao;
import com.lantetia.apps.persistence.entity.notification.EventParticipant;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.notification.EventParticipantConfigEntity;
import com.lantetia.apps.server.persistence.entity.notification.EventParticipantEntity;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class EventParticipantDaoImpl implements EventParticipantDao<EventParticipant> {

	private final ActiveObjects ao;

	@Inject
	public EventParticipantDaoImpl(ActiveObjects ao) {
		this.ao = ao;
	}

	@Override
	public List<EventParticipant> findDisabledByEventIdAndParticipantTypes(Long companyId, Long eventId, List<Integer> participantTypes) {
		// The placeholder text decides whether a query runs at all: it stays empty when no
		// participant types are given.
		String partCsvPlaceHolder = "";
		List<Object> params = new ArrayList<Object>();
		params.add(eventId);

		if (participantTypes != null && participantTypes.size() > 0) {
			// One "?" per type keeps the values bound as parameters; for types [1, 3] this gives
			// "?, ?" and params becomes [eventId, 1, 3].
			partCsvPlaceHolder = Joiner.on(", ").join(Iterables.transform(participantTypes, Functions.constant("?")));
			params.addAll(participantTypes);
		}
		EventParticipantEntity[] entities = null;

		if (StringUtils.isNotBlank(partCsvPlaceHolder)) {
			// false binds to ec.ENABLED and is appended last because that is the final
			// placeholder; for the example above params then reads [eventId, 1, 3, false].
			params.add(false);
			final Query query = Query
					.select()
					.alias(EventParticipantConfigEntity.class, "ec")
					.alias(EventParticipantEntity.class, "ep")
					.join(EventParticipantConfigEntity.class,
							"ep." + "ID" + " = ec." + "EVENT_PARTICIPANT_ID")
					.where("ep." + "EVENT_ID" + " = ? AND " + "ep." + "PARTICIPANT_TYPE"
							+ " IN (" + partCsvPlaceHolder + ") AND ec." + "ENABLED" + " = ?", params.toArray());
			entities = ao.find(EventParticipantEntity.class, query);
		}
		// With null or empty participantTypes no query runs and entities is passed on as null.
		return TransformUtils.toEventParticipantImplCollection(entities);
	}
}
