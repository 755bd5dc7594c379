/*
 * Stores attachment records through ActiveObjects and returns them as Attachment objects built by
 * AttachmentConverter. Deletion is soft: the DELETED flag is set and the row stays. findByEntity
 * and findAll filter out deleted rows, while findAllByEntity and findById return them too. create
 * and delete each publish an AttachmentEvent that carries only the attachment id, and only when an
 * event publisher was injected. Column names are written in lower case and upper-cased in place to
 * match the stored column names.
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
    private final EventPublisherService eventPublisher;

    @Inject
    public AttachmentDaoImpl(final @ComponentImport ActiveObjects ao,final AuthenticationContext authenticationContext, EventPublisherService eventPublisher) {
        // Only ActiveObjects is required here; a null publisher is tolerated because create and
        // delete check for it before publishing.
        this.ao = Preconditions.checkNotNull(ao);
        this.authContext = authenticationContext;
        this.eventPublisher = eventPublisher;
    }


    @Override
    public Attachment create(Long companyId,AttachmentVo vo) {
        // New rows start with DELETED false, which keeps them visible to findByEntity and findAll;
        // the caller's entity type and id tie the attachment to its owner.
        final AttachmentEntity entity = ao.create(AttachmentEntity.class,
                                                  new DBParam("entity_type".toUpperCase(), vo.getEntity_Type()),
                                                   new DBParam("entity_id".toUpperCase(), vo.getEntityId()),
                                                   new DBParam("name".toUpperCase(), vo.getName()),
                                                   new DBParam("size".toUpperCase(), vo.getSize()),
                                                   new DBParam("content_type".toUpperCase(), vo.getContentType()),
                                                   new DBParam("deleted".toUpperCase(), Boolean.FALSE));
        // Audit fields are filled in on the already-created entity, before it is converted.
        AOUtils.setAuditInfoOnCreate(entity,authContext);
        Attachment attachment = AttachmentConverter.toAttachmentImpl(entity);
        if(eventPublisher!=null){
            // The event source holds just the attachment id, so listeners receive nothing else
            // about the attachment.
            AttachmentEventSource source = new AttachmentEventSource(attachment.getId());
            AttachmentEvent event = new AttachmentEvent(source);
            eventPublisher.publishEvent(event);
        }
        return attachment;
    }

    @Override
    public List<Attachment> findByEntity(Long companyId,String entityType, Long entityId) {
        return findAttachments(entityType, entityId,Boolean.FALSE);
    }


    @Override
    public Attachment delete(Long companyId,Long id) {
        // The row is kept and only flagged, so findById and findAllByEntity still return it after
        // this call.
        AttachmentEntity entity = ao.get(AttachmentEntity.class, id);
        if (entity != null) {
            entity.setDeleted(Boolean.TRUE);
            AOUtils.setAuditInfoOnModify(entity,authContext);
            entity.save();
        }
        // When no row matched the id, the converter gives null and no event is sent.
        Attachment attachment = AttachmentConverter.toAttachmentImpl(entity);
        if(eventPublisher!=null && attachment!=null){
            AttachmentEventSource source = new AttachmentEventSource(attachment.getId());
            AttachmentEvent event = new AttachmentEvent(source);
            eventPublisher.publishEvent(event);
        }
        return attachment;
    }

    @Override
    public List<Attachment> findAll(Long companyId) {
        List<Object> params = new ArrayList<>();
        params.add(Boolean.FALSE);
        final StringBuilder whereClause = new StringBuilder();
        // Produces the clause "DELETED = ? " bound to false, so only rows not soft-deleted are
        // returned, across every entity type.
        whereClause.append("deleted".toUpperCase()).append(" = ? ");

        Query q = Query.select().where(whereClause.toString(), params.toArray());
        AttachmentEntity[] entities = ao.find(AttachmentEntity.class, q);
        return AttachmentConverter.toAttachmentImplCollection(entities);
    }

    @Override
    public Attachment update(Long companyId,Long id, Long entityId) {
        // Moves the attachment to another owner by rewriting ENTITY_ID only; the entity type, the
        // DELETED flag and the audit info are left as they are, and no event is published.
        final AttachmentEntity attachmentEntity = ao.get(AttachmentEntity.class, id);
        if(attachmentEntity!=null){
            attachmentEntity.setEntityId(entityId);
            attachmentEntity.save();
        }
        return AttachmentConverter.toAttachmentImpl(attachmentEntity);
    }

    @Override
    public List<Attachment> findAllByEntity(Long companyId,String entityType,Long entityId) {
        return findAttachments(entityType, entityId,Boolean.TRUE);
    }

    @Override
    public Attachment findById(Long companyId,Long id) {
        // ao.get applies no DELETED filter, so a soft-deleted attachment is still returned here.
        final AttachmentEntity attachmentEntity = ao.get(AttachmentEntity.class, id);
        return AttachmentConverter.toAttachmentImpl(attachmentEntity);
    }

        /**
         * With includeDeleted false the clause is "ENTITY_TYPE = ? AND ENTITY_ID = ? AND DELETED =
         * ? " with parameters [type, id, false]; with true it is "ENTITY_TYPE = ? AND ENTITY_ID =
         * ?" with [type, id]. Parameters are added in the same order as the placeholders they
         * fill.
         */
        private List<Attachment> findAttachments(String entityType, Long entityId,Boolean includeDeleted) {
            final List<Object> params = new ArrayList<>();
            params.add(entityType);
            params.add(entityId);
            final StringBuilder whereClause = new StringBuilder();
            whereClause.append("entity_type".toUpperCase()).append(" = ? AND ");
            // includeDeleted is unboxed here, so a null argument would throw; both callers pass a
            // constant.
            if(!includeDeleted){
                params.add(Boolean.FALSE);
                whereClause.append("entity_id".toUpperCase() + " = ? AND ");
                whereClause.append("deleted".toUpperCase()).append(" = ? ");
            }else {
                whereClause.append("entity_id".toUpperCase() + " = ?");
            }
            Query q = Query.select().where(whereClause.toString(), params.toArray());
            final AttachmentEntity[] entities = ao.find(AttachmentEntity.class, q);
            return AttachmentConverter.toAttachmentImplCollection(entities);

    }

}
