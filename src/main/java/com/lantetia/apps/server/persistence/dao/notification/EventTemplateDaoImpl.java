/*
 * Reads and updates notification templates for events. The type-filtered lookup joins each
 * template to its event participant, so it can filter on the participant's event and type as well
 * as on the template's notification type, binding every value as a query parameter. findAll loads
 * every template, and update rewrites the subject and body of one template.
 */
package com.lantetia.apps.server.persistence.dao.notification;

import com.lantetia.apps.persistence.dao.notification.EventTemplateDao;
import com.lantetia.apps.persistence.entity.notification.EventTemplate;
import com.lantetia.apps.server.persistence.dao.TransformUtils;
import com.lantetia.apps.server.persistence.entity.notification.EventParticipantEntity;
import com.lantetia.apps.server.persistence.entity.notification.EventTemplateEntity;
import com.lantetia.apps.vo.notification.EventTemplateVo;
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
public class EventTemplateDaoImpl implements EventTemplateDao<EventTemplate> {

	private final ActiveObjects ao;

	@Inject
	public EventTemplateDaoImpl(ActiveObjects ao) {
		this.ao = ao;
	}

	/**
	 * Find the {@link EventTemplate}s of an event for the given participant types and notification type
	 * 
	 * @param companyId
	 * @param eventId
	 * @param participantTypes
	 * @param notificationType
	 * @return
	 */
	@Override
	public List<EventTemplate> findByEventIdAndParticipantTypes(Long companyId, Long eventId, List<Integer> participantTypes,
			Integer notificationType) {
		String partCsvPlaceHolder = "";
		List<Object> params = new ArrayList<Object>();
		// Parameter order must follow the placeholders in the where clause: notification type
		// first, then event id, then the participant types.
		params.add(notificationType);
		params.add(eventId);
		if (participantTypes != null && participantTypes.size() > 0) {
			// Builds one "?" per participant type; types [2, 4, 5] give "?, ?, ?" and params
			// [notificationType, eventId, 2, 4, 5].
			partCsvPlaceHolder = Joiner.on(", ").join(Iterables.transform(participantTypes, Functions.constant("?")));
			params.addAll(participantTypes);
		}
		EventTemplateEntity[] entities = null;

		// Without participant types the query is skipped and null entities go to TransformUtils.
		if (StringUtils.isNotBlank(partCsvPlaceHolder)) {
			final Query query = Query
					.select()
					.alias(EventTemplateEntity.class, "et")
					.alias(EventParticipantEntity.class, "ep")
					.join(EventParticipantEntity.class,
							"ep." + "ID" + " = et." + "EVENT_PARTICIPANT_ID")
					.where("et." + "NOTIFICATION_TYPE" + " = ? AND " + "ep." + "EVENT_ID"
							+ " = ? AND " + "ep." + "PARTICIPANT_TYPE" + " IN (" + partCsvPlaceHolder + ")",
							params.toArray());

			entities = ao.find(EventTemplateEntity.class, query);
		}
		return TransformUtils.toEventTemplateImplCollection(entities);
	}

	@Override
	public List<EventTemplate> findAll() {
		EventTemplateEntity[] entities = null;
		// A select with no where clause loads every template row.
		final Query query = Query.select();
		entities = ao.find(EventTemplateEntity.class, query);
		return TransformUtils.toEventTemplateImplCollection(entities);
	}

	@Override
	public EventTemplate update(EventTemplateVo eventTemplateVo) {
		EventTemplateEntity entity = ao.get(EventTemplateEntity.class, eventTemplateVo.getId());
		if (entity != null) {
			// A null or empty subject keeps the stored one, but the body is always overwritten,
			// even with null.
			if (eventTemplateVo.getSubject() != null && !eventTemplateVo.getSubject().isEmpty()) {
				entity.setSubject(eventTemplateVo.getSubject());
			}
			entity.setBody(eventTemplateVo.getBody());
			// save is what sends the setter changes to the database.
			entity.save();
		}
		// A missing template reaches TransformUtils as null.
		return TransformUtils.toEventTemplateImpl(entity);
	}
}
