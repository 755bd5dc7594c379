/*
 * Turns stored attachment entities into AttachmentVo objects, exposed through the Attachment type,
 * either singly or for a whole array. The array method calls the single-item method on each
 * element in order, so both share the same copying rules.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.persistence.entity.attachment.Attachment;
import com.lantetia.apps.server.persistence.entity.attachment.AttachmentEntity;
import com.lantetia.apps.vo.attachment.AttachmentVo;

import java.util.ArrayList;
import java.util.List;

public class AttachmentConverter {
    private AttachmentConverter() {
    }

    /**
     * Returns null for a null entity; otherwise each of the eleven fields is copied only when the
     * entity's value is non-null, so a null leaves whatever default the new AttachmentVo holds.
     */
    public static Attachment toAttachmentImpl(AttachmentEntity entity) {
        AttachmentVo attachmentVo = null;

        if (null != entity) {
            attachmentVo = new AttachmentVo();

            if (null != entity.getCreatedBy()) {
                attachmentVo.setCreatedBy(entity.getCreatedBy());
            }
            if (null != entity.getCreated()) {
                attachmentVo.setCreated(entity.getCreated());
            }
            if (null != entity.getModifiedBy()) {
                attachmentVo.setModifiedBy(entity.getModifiedBy());
            }
            if (null != entity.getModified()) {
                attachmentVo.setModified(entity.getModified());
            }
            if (null != entity.getId()) {
                attachmentVo.setId(entity.getId());
            }
            if (null != entity.getEntity_Type()) {
                attachmentVo.setEntity_Type(entity.getEntity_Type());
            }
            if (null != entity.getEntityId()) {
                attachmentVo.setEntityId(entity.getEntityId());
            }
            if (null != entity.getName()) {
                attachmentVo.setName(entity.getName());
            }
            if (null != entity.getContentType()) {
                attachmentVo.setContentType(entity.getContentType());
            }
            if (null != entity.getSize()) {
                attachmentVo.setSize(entity.getSize());
            }
            if (null != entity.getDeleted()) {
                attachmentVo.setDeleted(entity.getDeleted());
            }
        }
        return attachmentVo;
    }

    /**
     * A null array gives an empty list; otherwise the result has exactly one entry per element in
     * the same order, and a null element becomes a null entry because toAttachmentImpl returns
     * null for it.
     */
    public static List<Attachment> toAttachmentImplCollection(AttachmentEntity[] entities) {
        if (null == entities) {
            return new ArrayList<Attachment>();
        }

        List<Attachment> list = new ArrayList<Attachment>(entities.length);
        for (AttachmentEntity entity : entities) {
            list.add(toAttachmentImpl(entity));
        }

        return list;
    }
}
