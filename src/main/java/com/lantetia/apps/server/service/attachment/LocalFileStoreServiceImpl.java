/*
 * Stores attachment files on local disk under the Jira home's data/upraise/attachments directory,
 * one folder per entity type and id, and builds REST URLs for fetching them. Disk paths start from
 * getAppDataDirectory, which resolves the Jira home with symbolic links followed. create,
 * getFileData and restoreAllAttachments pass names through isValidPath so a name cannot reach
 * outside its base directory. backupAllAttachments writes the attachments tree into a zip with
 * entries prefixed 'attachments/', and restoreAllAttachments writes such entries back below the
 * data directory, overwriting files with the same name.
 */
package com.lantetia.apps.server.service.attachment;

import com.lantetia.apps.persistence.entity.attachment.Attachment;
import com.lantetia.apps.service.attachment.FileStoreService;
import com.lantetia.apps.service.common.ApplicationPropertiesProvider;
import com.lantetia.apps.util.TimeLogger;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.inject.Inject;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LocalFileStoreServiceImpl implements FileStoreService {

    private static Logger logger = LoggerFactory.getLogger(LocalFileStoreServiceImpl.class);

    private final ApplicationPropertiesProvider applicationPropertiesProvider;
    private static final String ATTACHMENT_CONSTANT = "attachments";
    private static final String DATA_CONSTANT = "data";
    private static final String UPRAISE_CONSTANT = "upraise";

    @Inject
    public LocalFileStoreServiceImpl(final ApplicationPropertiesProvider applicationPropertiesProvider) {
        this.applicationPropertiesProvider = applicationPropertiesProvider;
    }

    /**
     * Accepts a name only if its canonical path lies strictly inside baseDirectory. With base
     * '/h/att/leave/5', 'a.pdf' passes, but '../6/a.pdf' resolves to '/h/att/leave/6/a.pdf' and
     * fails. The base itself is not canonicalised here, so the prefix test relies on callers
     * building it from the symlink-resolved home path; an IOException counts as invalid.
     */
    private boolean isValidPath(String baseDirectory, String filename) {
        File file = new File(baseDirectory, filename);
        try {
            TimeLogger.debugLog("### ExportOkrToExcel - baseDirectory = " + baseDirectory + " ###");
            TimeLogger.debugLog("### ExportOkrToExcel - canonicalPath = " + file.getCanonicalPath() + " ###");
            if (!file.getCanonicalPath().startsWith(baseDirectory + File.separator)) {
                return false;
            }
        } catch (IOException e) {
            logger.error("Not a valid path: ", e);
            return false;
        }
        return true;
    }

    @Override
    public boolean create(final Attachment attachment) {
        // The folder is the attachments directory, then the entity type, then the attachment id
        // (or the entity id when that id is missing or not positive); the file keeps the
        // attachment's name.
        String directoryPath = getAppDataAttachmentsDirectory() + File.separator + getServerPath(attachment);
        TimeLogger.debugLog("### ExportOkrToExcel - directoryPath = " + directoryPath + " ###");
        boolean isSuccess = false;
        // An invalid name, or any exception while creating the folder or copying, returns false
        // instead of throwing; only a completed copy returns true.
        if (isValidPath(directoryPath, attachment.getName())) {
            try {
                File dataHome = new File(directoryPath);
                if (!dataHome.exists()) {
                    TimeLogger.debugLog("### ExportOkrToExcel - datahome does not exist, hence creating one ###");
                    boolean dirCreated = dataHome.mkdirs();
                    TimeLogger.debugLog("### ExportOkrToExcel - dataHome created = " + dirCreated + " ###");
                } else {
                    TimeLogger.debugLog("### ExportOkrToExcel - datahome exists ###");
                }
                String filePath = dataHome.getPath() + File.separator + attachment.getName();
                TimeLogger.debugLog("### ExportOkrToExcel - Actual file path = " + filePath + " ###");
                File storedFile = new File(filePath);
                // REPLACE_EXISTING means a second upload with the same name in the same folder
                // overwrites the earlier file.
                long bytesRead = Files.copy(attachment.getInputStream(), storedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                TimeLogger.debugLog("### ExportOkrToExcel - Total bytes copied = " + bytesRead + " ###");
                IOUtils.closeQuietly(attachment.getInputStream());
                isSuccess = true;
            } catch (Exception e) {
                logger.error("Failed to upload file: ", e);
            }
        } else {
            logger.debug("######### Invalid path");
            TimeLogger.debugLog("### ExportOkrToExcel - Invalid directoryPath ###");
        }
        return isSuccess;
    }

    private String getResolvedJiraHomePath() {
        String jiraHome = ComponentAccessor.getComponentOfType(JiraHome.class).getHomePath();
        TimeLogger.debugLog("### ExportOkrToExcel - Jira home = " + jiraHome + " ###");
        // Resolve symbolic links to get the actual path
        try {
            jiraHome = Paths.get(jiraHome).toRealPath().toString();
            TimeLogger.debugLog("### ExportOkrToExcel - Real Jira home = " + jiraHome + " ###");
            // remove trailing separator
            jiraHome = StringUtils.removeEnd(jiraHome, File.separator);
        } catch (Exception e) {
            // On failure the home path is returned as Jira gave it, without symlink resolution and
            // without trailing-separator removal.
            logger.error("Error in getResolvedJiraHomePath: ", e);
        }
        TimeLogger.debugLog("### ExportOkrToExcel - Resolved Jira home = " + jiraHome + " ###");
        return jiraHome;
    }

    @Override
    public void delete(final Attachment attachment) {
        // Rebuilds the same path that create used, so the attachment's id, entity type, entity id
        // and name must match those at upload; a missing file or other I/O error is logged, not
        // thrown.
        String filePath = getAppDataAttachmentsDirectory() + File.separator + getServerPath(attachment)
            + File.separator + attachment.getName();

        File file = new File(filePath);
        try {
            Files.delete(file.toPath());
            logger.info("File deleted successfully");
        } catch (IOException e) {
            logger.error("Failed to delete the file", e);
        }
    }

    @Override
    public void downloadFile(final String key, final String archiveName) {
        //not implemented
    }

    @Override
    public String getFileUrl(final Attachment attachment, final String path) {
        // The URL takes the form path/rest/alias/latest/folder/attachments/key, where alias is the
        // app.endpoint.alias property; for example, a 'leave' attachment uses the folder
        // 'leave/applications'.
        return path + "/rest/" + applicationPropertiesProvider.getValue("app.endpoint.alias")
            + "/latest/"
            + getServerFolderPath(attachment) + "/attachments/" + getKey(attachment);
    }

    @Override
    public String getFileUrl(final Attachment attachment, final Date expiryDate, final String path) {
        // Builds the same URL as the overload above; expiryDate does not enter into it.
        return path + "/rest/" + applicationPropertiesProvider.getValue("app.endpoint.alias")
            + "/latest/"
            + getServerFolderPath(attachment) + "/attachments/" + getKey(attachment);
    }

    /**
     * Resolves attachmentType/id/fileName under the attachments directory and returns null when
     * fileName would leave that folder; the returned File may not exist.
     */
    public File getFileData(String attachmentType, String id, String fileName) {
        String keyWithoutFileName = attachmentType + File.separator + id;
        String filePath = getAppDataAttachmentsDirectory() + File.separator + keyWithoutFileName;
        if (isValidPath(filePath, fileName)) {
            filePath = filePath + File.separator + fileName;
            return new File(filePath);
        }
        return null;
    }

    private String getServerPath(Attachment attachment) {
        // A positive attachment id wins, so entity type 'leave' with id 12 gives 'leave/12';
        // otherwise the entity id is used.
        if (attachment.getId() != null && attachment.getId() > 0) {
            return attachment.getEntity_Type() + File.separator + attachment.getId();
        }
        return attachment.getEntity_Type() + File.separator + attachment.getEntityId();
    }

    private String getServerFolderPath(Attachment attachment) {
        // Maps the entity type to the REST resource folder used in file URLs; any unlisted type,
        // null included, keeps 'objectives'.
        String path = "objectives";
        if (
            "leave".equals(attachment.getEntity_Type()) ||
            "leaves_export".equals(attachment.getEntity_Type()) ||
            "leaves_balance_export".equals(attachment.getEntity_Type())
        ) {
            path = "leave/applications";
        }
        if ("export_data".equals(attachment.getEntity_Type())) {
            path = "objectives"; // Keeping default value.
        }
        if ("export_directory".equals(attachment.getEntity_Type())) {
            path = "directory/users";
        }
        if ("feedback_export".equals(attachment.getEntity_Type())) {
            path = "feedback";
        }
        if ("usage_report".equals(attachment.getEntity_Type())) {
            path = "reports";
        }
        if ("form_export_data".equals(attachment.getEntity_Type())) {
            path = "form";
        }

        return path;
    }


    @Override
    public void backupAllAttachments(ZipArchiveOutputStream zip) throws IOException {
        // Entry names start with this directory's own name, 'attachments', which is the prefix
        // restoreAllAttachments looks for.
        File attachments = new File(getAppDataAttachmentsDirectory());
        zipAttachments(attachments, attachments.getName(), zip);
    }

    @Override
    public void restoreAllAttachments(long companyId, String zipFilePath, long migrationId) throws IOException {
        // The reverse of backupAllAttachments: the "attachments/..." entries go back below the app data directory.
        String dataDirectory = getAppDataDirectory();
        try (ZipFile zipFile = new ZipFile(zipFilePath)) {
            for (ZipEntry entry : Collections.list(zipFile.entries())) {
                // Only file entries under 'attachments/' that resolve inside the data directory
                // are written, with parent folders created as needed; directory entries and all
                // other entries are skipped.
                if (!entry.isDirectory() && entry.getName().startsWith(ATTACHMENT_CONSTANT + "/") && isValidPath(dataDirectory, entry.getName())) {
                    File file = new File(dataDirectory, entry.getName());
                    file.getParentFile().mkdirs();
                    try (InputStream in = zipFile.getInputStream(entry)) {
                        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    @Override
    public String getAppDataDirectory() {
        String jiraHomePath = getResolvedJiraHomePath();
        // For example, a resolved home of '/var/jira' gives '/var/jira/data/upraise' on Unix.
        return jiraHomePath + File.separator + DATA_CONSTANT + File.separator + UPRAISE_CONSTANT;
    }

    private String getAppDataAttachmentsDirectory() {
        return getAppDataDirectory() + File.separator + ATTACHMENT_CONSTANT;
    }


    private void zipAttachments(File fileToZip, String fileName, ZipArchiveOutputStream zip) throws IOException {
        // Hidden files and folders are left out of the backup, along with everything inside a
        // hidden folder.
        if (fileToZip.isHidden()) {
            return;
        }
        if (fileToZip.isDirectory()) {
            // Each folder gets its own entry ending in '/', then its children are added
            // recursively as parent/child, giving names such as 'attachments/leave/12/a.pdf'.
            if (fileName.endsWith("/")) {
                zip.putArchiveEntry(new ZipArchiveEntry(fileName));
                zip.closeArchiveEntry();
            } else {
                zip.putArchiveEntry(new ZipArchiveEntry(fileName + "/"));
                zip.closeArchiveEntry();
            }
            File[] children = fileToZip.listFiles();
            for (File childFile : children) {
                zipAttachments(childFile, fileName + "/" + childFile.getName(), zip);
            }
            return;
        }
        try (FileInputStream fis = new FileInputStream(fileToZip)) {
            ArchiveEntry zipEntry = new ZipArchiveEntry(fileName);
            zip.putArchiveEntry(zipEntry);
            byte[] bytes = new byte[1024];
            int length;
            // Copies in 1 KB chunks until read returns -1 at end of file.
            while ((length = fis.read(bytes)) >= 0) {
                zip.write(bytes, 0, length);
            }

            zip.closeArchiveEntry();
        } catch (FileNotFoundException e) {
            logger.error("Ignore!! Folder does not exists: {}", e.getMessage());
        }
    }
}
