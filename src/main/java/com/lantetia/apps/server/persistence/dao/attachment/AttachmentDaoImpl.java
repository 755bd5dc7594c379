/*
 * Keeps attachment metadata rows through ActiveObjects and turns them into Attachment objects with
 * AttachmentConverter. Removal is a soft delete: each row has a deleted flag that create sets to
 * false and delete sets to true, and the finders either filter on that flag or ignore it. create
 * and delete publish an AttachmentEvent carrying the attachment id whenever an event publisher was
 * injected. The entity-scoped lookups share findAttachments, which builds the where clause and its
 * parameter list in matching order.
 */
package com.lantetia.apps.server.persistence.dao.attachment;

import com.lantetia.apps.persistence.dao.attachment.AttachmentDao;
import com.lantetia.apps.persistence.entity.attachment.Attachment;
import com.lantetia.apps.server.converter.AttachmentConverter;
import com.lantetia.apps.server.jira.events.AttachmentEvent;
import com.lantetia.apps.server.jira.events.AttachmentEventSource;
import com.lantetia.apps.server.persistence.dao.AOUtils;
import com.lantetia.apps.server.persistence.entity.attachment.AttachmentEntity;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.vo.attachment.AttachmentVo;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.stereotype.Component;

@Component
public class AttachmentDaoImpl implements AttachmentDao<Attachment> {

	private final ActiveObjects ao;

	private final AuthenticationContext authContext;

	/**
	 * May be null; create and delete then skip event publishing.
	 */
	private final EventPublisherService eventPublisher;

	@Inject
	public AttachmentDaoImpl(@ComponentImport final ActiveObjects ao, final AuthenticationContext authenticationContext,
			final EventPublisherService eventPublisher) {
		this.ao = Preconditions.checkNotNull(ao);
		this.authContext = authenticationContext;
		this.eventPublisher = eventPublisher;
	}

	@Override
	public Attachment create(final Long companyId, final AttachmentVo vo) {
		// New rows always start with deleted set to false, so findByEntity and findAll return
		// them.
		final AttachmentEntity entity = ao.create(AttachmentEntity.class,
				new DBParam("entity_type".toUpperCase(), vo.getEntity_Type()),
				new DBParam("entity_id".toUpperCase(), vo.getEntityId()),
				new DBParam("name".toUpperCase(), vo.getName()),
				new DBParam("size".toUpperCase(), vo.getSize()),
				new DBParam("content_type".toUpperCase(), vo.getContentType()),
				new DBParam("deleted".toUpperCase(), Boolean.FALSE));
		AOUtils.setAuditInfoOnCreate(entity, authContext);

		final Attachment attachment = AttachmentConverter.toAttachmentImpl(entity);

		// The event is built from the converted attachment's id, so conversion has to happen
		// before this point.
		if (this.eventPublisher != null) {
			final AttachmentEventSource source = new AttachmentEventSource(attachment.getId());
			final AttachmentEvent event = new AttachmentEvent(source);
			this.eventPublisher.publishEvent(event);
		}

		return attachment;
	}

	@Override
	public List<Attachment> findByEntity(final Long companyId, final String entityType, final Long entityId) {
		return findAttachments(entityType, entityId, Boolean.FALSE);
	}

	@Override
	public Attachment delete(final Long companyId, final Long id) {
		// Rows are never removed; a missing id leaves the entity null and nothing is written.
		final AttachmentEntity entity = ao.get(AttachmentEntity.class, id);
		if (entity != null) {
			entity.setDeleted(Boolean.TRUE);
			AOUtils.setAuditInfoOnModify(entity, authContext);
			entity.save();
		}

		// When no row exists for the id, the entity is null here and the converter receives that
		// null; no event is published in that case.
		final Attachment attachment = AttachmentConverter.toAttachmentImpl(entity);

		if (this.eventPublisher != null && attachment != null) {
			final AttachmentEventSource source = new AttachmentEventSource(attachment.getId());
			final AttachmentEvent event = new AttachmentEvent(source);
			this.eventPublisher.publishEvent(event);
		}

		return attachment;
	}

	@Override
	public List<Attachment> findAll(final Long companyId) {
		final List<Object> params = new ArrayList<Object>();
		params.add(Boolean.FALSE);
		final StringBuilder whereClause = new StringBuilder();
		whereClause.append("deleted".toUpperCase()).append(" = ? ");

		// Selects every row whose DELETED column is false, across all entities, through a single
		// placeholder bound to Boolean.FALSE.
		final Query q = Query.select().where(whereClause.toString(), params.toArray());
		final AttachmentEntity[] entities = ao.find(AttachmentEntity.class, q);

		return AttachmentConverter.toAttachmentImplCollection(entities);
	}

	@Override
	public Attachment update(final Long companyId, final Long id, final Long entityId) {
		final AttachmentEntity attachmentEntity = ao.get(AttachmentEntity.class, id);
		// Only ENTITY_ID changes here, which moves the attachment to another entity; no audit
		// update is applied, and an unknown id returns the converter's result for null.
		if (attachmentEntity != null) {
			attachmentEntity.setEntityId(entityId);
			attachmentEntity.save();
		}
		
		return AttachmentConverter.toAttachmentImpl(attachmentEntity);
	}
	
	@Override
	public List<Attachment> findAllByEntity(final Long companyId, final String entityType, final Long entityId) {
		// Passing true drops the deleted filter, so soft-deleted attachments are listed as well.
		return findAttachments(entityType, entityId, Boolean.TRUE);
	}

	@Override
	public Attachment findById(final Long companyId, final Long id) {
		// Ignores the deleted flag, so a soft-deleted attachment is still found by id.
		final AttachmentEntity attachmentEntity = ao.get(AttachmentEntity.class, id);
		return AttachmentConverter.toAttachmentImpl(attachmentEntity);
	}

	/**
	 * Placeholders and parameters must line up. With includeDeleted false the clause is
	 * ENTITY_TYPE = ? AND ENTITY_ID = ? AND DELETED = ? bound to [entityType, entityId, false].
	 * With true it is ENTITY_TYPE = ? AND ENTITY_ID = ? bound to [entityType, entityId].
	 * includeDeleted is unboxed, so it must not be null.
	 */
	private List<Attachment> findAttachments(final String entityType, final Long entityId, final Boolean includeDeleted) {
		final List<Object> params = new ArrayList<Object>();
		params.add(entityType);
		params.add(entityId);

		final StringBuilder whereClause = new StringBuilder();
		whereClause.append("entity_type".toUpperCase()).append(" = ? AND ");

		if (!includeDeleted) {
			params.add(Boolean.FALSE);
			
			whereClause.append("entity_id".toUpperCase() + " = ? AND ");
			whereClause.append("deleted".toUpperCase()).append(" = ? ");
		} else {
			whereClause.append("entity_id".toUpperCase() + " = ?");
		}

		final Query q = Query.select().where(whereClause.toString(), params.toArray());
		final AttachmentEntity[] entities = ao.find(AttachmentEntity.class, q);

		return AttachmentConverter.toAttachmentImplCollection(entities);
	}
}
