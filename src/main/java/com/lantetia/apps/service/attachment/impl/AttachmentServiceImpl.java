/*
 * Pairs attachment rows kept through the DAO with their files in FileStoreService. Results are
 * decorated with a download URL and, when the converter config asks for it, the creating user.
 * Upload tokens are random values saved under Token.ATTACHMENT by createCsrfToken; verifyToken
 * checks that a token with a given value is stored.
 */
package com.lantetia.apps.service.attachment.impl;

import com.lantetia.apps.converter.config.AttachmentConverterConfig;
import com.lantetia.apps.persistence.dao.attachment.AttachmentDao;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.entity.attachment.Attachment;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.token.Token;
import com.lantetia.apps.service.attachment.AttachmentService;
import com.lantetia.apps.service.attachment.FileStoreService;
import com.lantetia.apps.service.token.TokenService;
import com.lantetia.apps.vo.attachment.AttachmentVo;
import com.lantetia.apps.vo.token.TokenVo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The row is written first so the file is stored under the new attachment id; a file that cannot
 * be stored removes the row again.
 */
@Component
public class AttachmentServiceImpl implements AttachmentService {

    private final AttachmentDao<Attachment> dao;
    private final FileStoreService fileStore;
    private final TokenService tokenService;
    private final UserDao<User> userDao;

    @Inject
    public AttachmentServiceImpl(AttachmentDao<Attachment> dao, FileStoreService fileStore, TokenService tokenService,
                                 UserDao<User> userDao) {
        this.dao = dao;
        this.fileStore = fileStore;
        this.tokenService = tokenService;
        this.userDao = userDao;
    }

    @Override
    @Transactional
    public Attachment create(Long companyId, AttachmentVo vo, String path, AttachmentConverterConfig config) {
        // A null from the DAO ends the call before any file work starts.
        Attachment created = dao.create(companyId, vo);
        if (created == null) {
            return null;
        }
        // The upload stream rides on the entity only for the file store call and is cleared right
        // after a successful store, so the returned attachment does not hold it.
        created.setInputStream(vo.getInputStream());
        if (!fileStore.create(created)) {
            // When the file cannot be stored, the row is deleted through the DAO and null is
            // returned, just as when the DAO itself fails.
            dao.delete(companyId, created.getId());
            return null;
        }
        created.setInputStream(null);
        created.setFileUrl(fileStore.getFileUrl(created, path));
        setCreatedByUsers(companyId, List.of(created), config);
        return created;
    }

    @Override
    public List<Attachment> findByEntity(Long companyId, String entityType, Long entityId, String path,
                                         AttachmentConverterConfig config) {
        // Wrapped in a new ArrayList; the entities in it are the DAO's objects, and the loop below
        // changes them in place.
        List<Attachment> attachments = new ArrayList<>(dao.findByEntity(companyId, entityType, entityId));
        for (Attachment attachment : attachments) {
            attachment.setFileUrl(fileStore.getFileUrl(attachment, path));
        }
        setCreatedByUsers(companyId, attachments, config);
        return attachments;
    }

    @Override
    public Attachment findById(Long companyId, Long id) {
        return dao.findById(companyId, id);
    }

    @Override
    @Transactional
    public void delete(Long companyId, Long id) {
        // The row is only flagged deleted by the DAO, so the file is kept with it.
        dao.delete(companyId, id);
    }

    @Override
    public File getFileData(String attachmentType, String id, String fileName) {
        return fileStore.getFileData(attachmentType, id, fileName);
    }

    @Override
    @Transactional
    public String createCsrfToken(Long companyId, User user) {
        // The random UUID string is both the value that is stored and the value returned to the
        // client.
        String state = UUID.randomUUID().toString();
        // Saved with a null id, so each call adds a new token; earlier tokens are not removed
        // here.
        tokenService.save(companyId, new TokenVo(null, companyId, user.getAccountId(), state, Token.ATTACHMENT));
        return state;
    }

    @Override
    public boolean verifyToken(String token) {
        // A blank or null token is rejected before any lookup; otherwise the lookup runs with a
        // null company argument and the attachment token type.
        return StringUtils.isNotBlank(token) && tokenService.get(null, token, Token.ATTACHMENT) != null;
    }

    /**
     * Fills createdByUser from the created-by keys when the config asks for it.
     */
    private void setCreatedByUsers(Long companyId, List<Attachment> attachments, AttachmentConverterConfig config) {
        // Returns without change when the config does not ask for creators or the list is empty.
        if (config == null || config.getCreatedByUserConverterConfig() == null || attachments.isEmpty()) {
            return;
        }
        Set<String> keys = new HashSet<>();
        // Keys are collected into a set, so three attachments by the same user add one key; blank
        // keys are dropped.
        attachments.stream().map(Attachment::getCreatedBy).filter(StringUtils::isNotBlank).forEach(keys::add);
        if (keys.isEmpty()) {
            return;
        }
        Map<String, User> users = new HashMap<>();
        // One query loads all the creators, instead of one query per attachment.
        for (User user : userDao.findByKeys(companyId, keys)) {
            users.put(user.getKey(), user);
        }
        for (Attachment attachment : attachments) {
            // An attachment whose creator is not found, or whose key was blank, gets null here,
            // which replaces any earlier value.
            attachment.setCreatedByUser(users.get(attachment.getCreatedBy()));
        }
    }
}
