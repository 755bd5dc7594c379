/*
 * Handles attachment requests for the REST layer by delegating to an AttachmentService looked up
 * through BeanCreator on every call. Uploads turn each multipart FileItem into an AttachmentVo,
 * re-encode images through ImageIO, and sort results into uploaded and failed lists. Downloads
 * resolve an attachment by company and id, then stream its file, answering an empty 200 when
 * nothing is found.
 */
package com.lantetia.apps.rest.v1.attachment;

import com.lantetia.apps.converter.config.AttachmentConverterConfig;
import com.lantetia.apps.persistence.entity.attachment.Attachment;
import com.lantetia.apps.service.attachment.AttachmentService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.vo.attachment.AttachmentVo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for attachment services which interact with the client
 */
public class AttachmentHelper {

    private static Logger logger = LoggerFactory.getLogger(AttachmentHelper.class);

    private AttachmentHelper() {}

    /**
     * Files and the optional fileSizes are read by the same index i, so size i belongs to file i;
     * each file is handled on its own and one failure does not stop the rest.
     */
    public static Map<String, List<Attachment>> uploadAttachment(Long companyId, Long entityId, String entityType,
                                                                 List<FileItem> files, List<Long> fileSizes, String path,
                                                                 AttachmentConverterConfig attachmentConverterConfig){

        Map<String, List<Attachment>> res = new HashMap<>();
        List<Attachment> uploaded = new ArrayList<>();
        List<Attachment> failed = new ArrayList<>();

        AttachmentService attachmentService = BeanCreator.getBean(AttachmentService.class);

        for(int i = 0; i < files.size(); i++){
            FileItem part = files.get(i);
            String fileName = part.getName();
            long size = part.getSize();
            String contentType = part.getContentType();

            AttachmentVo vo = new AttachmentVo(companyId, null, entityType, entityId, fileName, size, contentType, null);

            // A client-supplied size replaces the part's own size, but a successful image
            // re-encoding then overwrites it with the re-encoded byte count; exceptions on this
            // branch are swallowed.
            if (fileSizes != null) {
                try {
                    size = fileSizes.get(i);
                    vo.setSize(size);
                    removeExifDataFromImageFileAndSetData(part, vo);
                }catch(Exception e){}
            } else {
                removeExifDataFromImageFileAndSetData(part, vo);
            }

            try {

                Attachment created = attachmentService.create(companyId, vo, path, attachmentConverterConfig);

                // A null result from create counts as a failure just like a thrown exception; the
                // failed list holds the request value object, not a stored attachment.
                if (created != null) {
                    Boolean canDelete = true;
                    created.setCanDelete(canDelete);
                    uploaded.add(created);
                } else {
                    failed.add(vo);
                }
            }catch(Exception e){
                logger.error("Failed to upload the attachment " + vo, e);
                failed.add(vo);
            }
        }
        // Both keys are always present, each possibly holding an empty list.
        res.put("uploaded", uploaded);
        res.put("failed", failed);
        return res;
    }

    /**
     * Two streams are opened from the part: one is decoded and closed, the other is kept as a
     * fallback. When decoding and writing succeed, the re-encoded bytes replace it and set the
     * size; an exception before that swap, as when a non-image makes ImageIO.read return null,
     * leaves the original stream stored.
     */
    private static void removeExifDataFromImageFileAndSetData(FileItem part, AttachmentVo vo) {
        InputStream is = null;
        try{
            is = part.getInputStream();
            BufferedImage image;
            try (InputStream imageStream = part.getInputStream()) {
                image = ImageIO.read(imageStream);
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // The format name comes from the file name's extension, so photo.png is written back
            // as png.
            ImageIO.write(image, getFileExtension(part.getName()), os);
            byte[] result = os.toByteArray();
            vo.setSize((long)result.length);
            InputStream original = is;
            is = new ByteArrayInputStream(result);
            original.close();
        }catch(Exception e){}

        vo.setInputStream(is);
    }

    /**
     * A null result from the service becomes an empty list.
     */
    public static List<Attachment> listAttachments(Long companyId, String entityType, Long entityId, String path,
                                                   AttachmentConverterConfig attachmentConverterConfig){
        AttachmentService attachmentService = BeanCreator.getBean(AttachmentService.class);

        List<Attachment> attachments = attachmentService.findByEntity(companyId, entityType, entityId, path, attachmentConverterConfig);
        return Optional.ofNullable(attachments).orElse(Collections.emptyList());
    }

    /**
     * Any exception from the service becomes a 400 with a JSON errorMessages body; success answers
     * 200 with true.
     */
    public static Response deleteAttachment(Long companyId, Long id){
        AttachmentService attachmentService = BeanCreator.getBean(AttachmentService.class);

        try {
            attachmentService.delete(companyId, id);
        }catch(Exception e){
            logger.error("Failed to delete the attachment with id = " + id, e);
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("{\"errorMessages\":[\"Failed to delete the attachment, please try again\"]}").build();
        }

        return Response.ok(true).build();
    }

    public static File getFileData(String attachmentType, String id, String fileName)
    {
        AttachmentService attachmentService = BeanCreator.getBean(AttachmentService.class);
        return attachmentService.getFileData(attachmentType, id, fileName);
    }

    //to get attachment by attachment id
    public static Attachment findById(Long companyId, Long attachmentId){
        AttachmentService attachmentService = BeanCreator.getBean(AttachmentService.class);
        return attachmentService.findById(companyId, attachmentId);
    }


    /**
     * The id must parse as a long, since Long.valueOf throws otherwise. With no attachment or a
     * blank name an empty 200 is returned; for id 42 named scan.png the call becomes getFile("42",
     * entity type, "scan.png").
     */
    public static Response getAttachmentData(Long companyId, String id, String attachmentType)
    {
        String fileName = "";

        Attachment attachment = findById(companyId, Long.valueOf(id));
        if(attachment != null){
            fileName = attachment.getName();
        }

        if(StringUtils.isNotBlank(fileName)) {
            // The file is read from the stored attachment's own type folder, where it was saved.
            return getFile(id, attachment.getEntity_Type(), fileName);
        }else {
            return Response.ok().build();
        }
    }

    /**
     * A null File and one that cannot be opened both yield an empty 200 rather than an error
     * status.
     */
    public static Response getFile(String id, String attachmentType, String fileName){
        File imageData = getFileData(attachmentType, id, fileName);
        if(imageData != null) {
            try {
                return Response.ok(new FileInputStream(imageData))
                        .header("Content-Disposition", "attachment; filename=\"" + fileName + "\"")
                        .build();
            } catch (FileNotFoundException e) {
                logger.error("Exception comming in download form file",e);
                return Response.ok().build();
            }
        }else{
            return Response.ok().build();
        }
    }

    /**
     * The input is split at its first comma: everything up to and including it, such as a data URL
     * header, is kept, and the rest is base64-decoded, re-encoded by ImageIO and encoded again.
     * Without a comma the prefix is empty and the whole string is decoded; any failure returns the
     * input unchanged.
     */
    public static String removeExifDataFromImageFile(String file, String fileName) {
        if(file != null) {
            try {
                String prefix = file.substring(0, file.indexOf(",") + 1);
                String base64Str = file.substring(file.indexOf(",") + 1);
                byte[] decoded = Base64.decodeBase64(base64Str.getBytes());
                InputStream fis = new ByteArrayInputStream(decoded);
                BufferedImage image = ImageIO.read(fis);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                ImageIO.write(image, getFileExtension(fileName), os);
                String outBase64Str = Base64.encodeBase64String(os.toByteArray());
                file = prefix + outBase64Str;
            } catch (Exception e) {
                // Do Nothing
            }
        }
        return file;
    }

    /**
     * Returns the text after the last dot: photo.jpg gives jpg, archive.tar.gz gives gz; no dot,
     * or a dot only at index 0 as in .png, gives an empty string.
     */
    private static String getFileExtension(String fileName){
        String extension = "";
        int i = fileName.lastIndexOf('.');
        if (i > 0) {
            extension = fileName.substring(i+1);
        }

        return extension;
    }

}
