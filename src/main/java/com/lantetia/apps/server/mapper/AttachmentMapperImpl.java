/*
 * Implements AttachmentMapper by hand, following its null settings. attachmentEntityToVo copies
 * each non-null AttachmentEntity property into a new AttachmentVo. attachmentEntitiesToVo maps an
 * array by calling attachmentEntityToVo on each element. Neither method returns null: a null
 * entity gives an empty AttachmentVo, and a null array gives an empty list.
 */
package com.lantetia.apps.server.mapper;

import com.lantetia.apps.persistence.entity.attachment.Attachment;
import com.lantetia.apps.server.persistence.entity.attachment.AttachmentEntity;
import com.lantetia.apps.vo.attachment.AttachmentVo;

import java.util.ArrayList;
import java.util.List;

public class AttachmentMapperImpl implements AttachmentMapper {

	/**
	 * Each property is set only when the entity's value is non-null, so a null entity field leaves
	 * the AttachmentVo's own default in place.
	 */
	public AttachmentVo attachmentEntityToVo(AttachmentEntity entity) {
		AttachmentVo attachmentVo = new AttachmentVo();
		if (entity != null) {
			if(entity.getCreatedBy() != null) {
				attachmentVo.setCreatedBy(entity.getCreatedBy());
			}
			if(entity.getCreated() != null) {
				attachmentVo.setCreated(entity.getCreated());
			}
			if(entity.getModifiedBy() != null) {
				attachmentVo.setModifiedBy(entity.getModifiedBy());
			}
			if(entity.getModified() != null) {
				attachmentVo.setModified(entity.getModified());
			}
			if(entity.getId() != null) {
				attachmentVo.setId(entity.getId());
			}
			if(entity.getEntity_Type() != null) {
				attachmentVo.setEntity_Type(entity.getEntity_Type());
			}
			if(entity.getEntityId() != null) {
				attachmentVo.setEntityId(entity.getEntityId());
			}
			if(entity.getName() != null) {
				attachmentVo.setName(entity.getName());
			}
			if(entity.getSize() != null) {
				attachmentVo.setSize(entity.getSize());
			}
			if(entity.getContentType() != null) {
				attachmentVo.setContentType(entity.getContentType());
			}
			if(entity.getDeleted() != null) {
				attachmentVo.setDeleted(entity.getDeleted());
			}
		}
		return attachmentVo;
	}

	public List<Attachment> attachmentEntitiesToVo(AttachmentEntity[] entities) {
		if (entities == null) {
			return new ArrayList<Attachment>();
		}

		// The list is sized to the array. A null element still adds an empty AttachmentVo, so the
		// result has exactly as many entries as the array; three entities, one of them null, give
		// three VOs.
		List<Attachment> list = new ArrayList<Attachment>( entities.length );
        for ( AttachmentEntity attachmentEntity : entities ) {
            list.add( attachmentEntityToVo( attachmentEntity ) );
        }

        return list;
	}
}
