/*
 * Records attachment changes in the objective history. On each AttachmentEvent the handler reloads
 * the attachment by the event's id and builds its history JSON for either a deleted or an inserted
 * action. When that JSON is not blank, it creates a history revision and then a history row tied
 * to it. The revision comes first because its id fills the row's revision column.
 */
package com.lantetia.apps.server.event.handler;

import com.lantetia.apps.enums.HistoryTypeEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.history.HistoryRevisionDao;
import com.lantetia.apps.persistence.entity.attachment.Attachment;
import com.lantetia.apps.persistence.entity.history.HistoryRevision;
import com.lantetia.apps.server.converter.AttachmentConverter;
import com.lantetia.apps.server.jira.events.AttachmentEvent;
import com.lantetia.apps.server.jira.events.AttachmentEventSource;
import com.lantetia.apps.server.persistence.entity.attachment.AttachmentEntity;
import com.lantetia.apps.server.persistence.entity.objective.ObjectiveHistoryEntity;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;

import javax.inject.Inject;

import net.java.ao.DBParam;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Listens to attachment events and records them in the objective history.
 */
@Component
public class AttachmentHandler {

	private final ActiveObjects ao;

	private final HistoryRevisionDao<HistoryRevision> historyRevDao;

	@Inject
	public AttachmentHandler(@ComponentImport ActiveObjects ao,
			HistoryRevisionDao<HistoryRevision> historyRevDao) {
		// Only the ActiveObjects dependency is null-checked; passing null fails construction with
		// a NullPointerException.
		this.ao = Preconditions.checkNotNull(ao);
		this.historyRevDao = historyRevDao;
	}

	@EventListener(AttachmentEvent.class)
	public void deleteTeamListener(AttachmentEvent event) {
		addHistory(event.getAttachmentEventSource());
	}

	private void addHistory(AttachmentEventSource eventSource) {
		Long id = eventSource.getId();

		AttachmentEntity entity = ao.get(AttachmentEntity.class, id);
		Attachment attachment = AttachmentConverter.toAttachmentImpl(entity);
		// The action follows the attachment's deleted flag: DELETED when it is set, INSERTED
		// otherwise. The same choice is written to the action column below.
		String jsonHistVal = attachment.getHistoryJson(
				attachment.getDeleted() ? HistoryAction.DELETED : HistoryAction.INSERTED);
		if (StringUtils.isNotBlank(jsonHistVal)) {
			HistoryRevision hr = historyRevDao.create(null);
			// Column names are upper-cased. The entity id goes into the objective column only for
			// type "objective" and into the key result column only for "keyresult"; any other type
			// leaves both columns null.
			ao.create(ObjectiveHistoryEntity.class,
					new DBParam("rev_id".toUpperCase(), hr.getId()),
					new DBParam("type".toUpperCase(), HistoryTypeEnum.ATTACHMENT.getType()),
					new DBParam("obj_id".toUpperCase(),
							"objective".equals(attachment.getEntity_Type()) ? attachment.getEntityId() : null),
					new DBParam("kr_id".toUpperCase(),
							"keyresult".equals(attachment.getEntity_Type()) ? attachment.getEntityId() : null),
					new DBParam("action".toUpperCase(),
							attachment.getDeleted() ? HistoryAction.DELETED.value() : HistoryAction.INSERTED.value()),
					new DBParam("value".toUpperCase(), jsonHistVal));
		}
	}
}
