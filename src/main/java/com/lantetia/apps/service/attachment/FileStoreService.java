package com.lantetia.apps.service.attachment;

import com.lantetia.apps.persistence.entity.attachment.Attachment;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * Stores the files of attachments and exports; the path argument of getFileUrl is the base URL the
 * link is built on.
 */
public interface FileStoreService {

    /**
     * Returns false when the file could not be stored; AttachmentServiceImpl then removes the row
     * again.
     */
    boolean create(Attachment attachment);

    void delete(Attachment attachment);

    void downloadFile(String key, String archiveName);

    String getFileUrl(Attachment attachment, String path);

    String getFileUrl(Attachment attachment, Date expiryDate, String path);

    File getFileData(String attachmentType, String id, String fileName);

    void backupAllAttachments(ZipArchiveOutputStream zip) throws IOException;

    void restoreAllAttachments(long companyId, String zipFilePath, long migrationId) throws IOException;

    String getAppDataDirectory();

    /**
     * Where the file of an attachment sits below the attachments folder, and the tail of its
     * download URL: entity type / attachment id (the entity id before the row exists) / file name.
     */
    default String getKey(Attachment attachment) {
        // A null or zero attachment id means the row does not exist yet, so the entity id takes
        // its place.
        Long id = attachment.getId() != null && attachment.getId() > 0 ? attachment.getId() : attachment.getEntityId();
        // URLEncoder turns spaces into '+', and those become %20; a literal '+' is already %2B.
        // For example, type OBJECTIVE, id 7 and name "Q1 plan.pdf" give OBJECTIVE/7/Q1%20plan.pdf.
        return attachment.getEntity_Type() + "/" + id + "/"
                + URLEncoder.encode(attachment.getName(), StandardCharsets.UTF_8).replace("+", "%20");
    }
}
