/*
 * Data-access contract for attachments, generic over the Attachment subtype, where each method
 * takes the company id first. Attachments are created from an AttachmentVo and found by id, by
 * company, or by an entity type and id pair.
 */
package com.lantetia.apps.persistence.dao.attachment;

import com.lantetia.apps.persistence.entity.attachment.Attachment;
import com.lantetia.apps.vo.attachment.AttachmentVo;

import java.util.List;

public interface AttachmentDao<T extends Attachment> {

    T create(Long companyId, AttachmentVo attachmentVo);

    List<T> findByEntity(Long companyId, String type, Long id);

    T delete(Long companyId, Long id);

    List<T> findAll(Long companyId);

    Attachment update(Long companyId, Long id, Long userId);

    List<Attachment> findAllByEntity(Long companyId, String type, Long id);

    Attachment findById(Long companyId, Long id);

}
