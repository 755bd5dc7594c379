package com.lantetia.apps.service.attachment;

import com.lantetia.apps.converter.config.AttachmentConverterConfig;
import com.lantetia.apps.persistence.entity.attachment.Attachment;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.attachment.AttachmentVo;

import java.io.File;
import java.util.List;

/**
 * Attachments of objectives, key results and other entities: the row through the DAO, the file
 * through the {@link FileStoreService}.
 */
public interface AttachmentService {

    /**
     * Stores the row and the file of vo; returns null when the file could not be stored.
     */
    Attachment create(Long companyId, AttachmentVo vo, String path, AttachmentConverterConfig config);

    /**
     * Returns the rows of one entity, each with a file URL built on path; config decides whether
     * creators are filled in.
     */
    List<Attachment> findByEntity(Long companyId, String entityType, Long entityId, String path,
                                  AttachmentConverterConfig config);

    Attachment findById(Long companyId, Long id);

    void delete(Long companyId, Long id);

    File getFileData(String attachmentType, String id, String fileName);

    /**
     * Issues the token that multipart uploads must send back in X-ATTACHMENT-TOKEN.
     */
    String createCsrfToken(Long companyId, User user);

    /**
     * True only for a non-blank token found among the attachment tokens.
     */
    boolean verifyToken(String token);
}
