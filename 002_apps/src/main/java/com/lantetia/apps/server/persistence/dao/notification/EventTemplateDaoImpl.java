/*
 * Reads and edits notification event templates through Active Objects, converting entities with
 * TransformUtils. The lookup by event joins each template to its event participant, because event
 * id and participant type are stored on the participant. Those two values filter the templates
 * together with the template's own notification type. findAll loads every template, and update
 * changes the subject and body of one existing template.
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

/**
 * Implementation of {@link EventTemplateDao}.
 *
 */
@Component
public class EventTemplateDaoImpl implements EventTemplateDao<EventTemplate> {

    private final ActiveObjects ao;

    /**
     * Sole constructor.
     *
     * @param ao
     *            ActiveObjects
     */
    @Inject
    public EventTemplateDaoImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<EventTemplate> findByEventIdAndParticipantTypes(
            Long companyId,
            Long eventId,
            List<Integer> participantTypes,
            Integer notificationType) {
        String partCsvPlaceHolder = "";
        final List<Object> params = new ArrayList<>();
        // Parameter order follows the where clause: notification type, event id, then one value
        // per participant type. For types [3, 4] the params are notificationType, eventId, 3, 4
        // and the IN list is "?, ?".
        params.add(notificationType);
        params.add(eventId);
        if (participantTypes != null && participantTypes.size() > 0) {
            partCsvPlaceHolder = Joiner.on(", ").join(Iterables.transform(participantTypes, Functions.constant("?")));
            params.addAll(participantTypes);
        }

        // Join the templates with their event participants to filter on event and participant type in one query.
        EventTemplateEntity[] entities = null;
        // Null or empty participant types skip the query, leaving entities null for
        // TransformUtils.
        if (StringUtils.isNotBlank(partCsvPlaceHolder)) {
            final Query query = Query.select()
                    .alias(EventTemplateEntity.class, "et")
                    .alias(EventParticipantEntity.class, "ep")
                    .join(
                            EventParticipantEntity.class,
                            "ep." + "id".toUpperCase() + " = et."
                                    + "event_participant_id".toUpperCase())
                    .where(
                            "et." + "notification_type".toUpperCase() + " = ? AND ep."
                                    + "event_id".toUpperCase() + " = ? AND ep."
                                    + "participant_type".toUpperCase() + " IN ("
                                    + partCsvPlaceHolder + ")",
                            params.toArray());
            entities = ao.find(EventTemplateEntity.class, query);
        }
        return TransformUtils.toEventTemplateImplCollection(entities);
    }

    @Override
    public List<EventTemplate> findAll() {
        EventTemplateEntity[] entities = null;

        // A select with no where clause, so every template row is returned.
        final Query query = Query.select();
        entities = ao.find(EventTemplateEntity.class, query);

        return TransformUtils.toEventTemplateImplCollection(entities);
    }

    @Override
    public EventTemplate update(EventTemplateVo eventTemplateVo) {
        // An unknown id skips all changes and passes a null entity to TransformUtils.
        EventTemplateEntity entity = ao.get(EventTemplateEntity.class, eventTemplateVo.getId());
        if (entity != null) {
            // The subject is kept when the incoming value is null or empty, while the body is
            // always overwritten, including with null.
            if (eventTemplateVo.getSubject() != null && !eventTemplateVo.getSubject().isEmpty()) {
                entity.setSubject(eventTemplateVo.getSubject());
            }
            entity.setBody(eventTemplateVo.getBody());
            // save() writes the setter changes to the database.
            entity.save();
        }
        return TransformUtils.toEventTemplateImpl(entity);
    }

}
