/*
 * Manages each company's feedback tags: paged listing, creation, editing, deletion, enabling or
 * disabling, and moving a tag up or down in order. The methods that take a User first run
 * validatePermission and return at once if the user lacks the manage-settings permission. Problems
 * are gathered in a ServiceResponse, and each method checks hasAnyErrors before it writes
 * anything. validateFormAndPopulate trims name, description and colour code on the VO itself, so
 * later DAO calls receive the trimmed values. Sequence numbers give the order: create appends at
 * the current maximum plus one, update keeps the stored number, and setSequence swaps numbers with
 * a neighbour.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.persistence.dao.feedback.FeedbackDao;
import com.lantetia.apps.persistence.dao.feedback.FeedbackTagDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.Feedback;
import com.lantetia.apps.persistence.entity.feedback.FeedbackTag;
import com.lantetia.apps.service.FeedbackTagService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.util.FeedbackPermission;
import com.lantetia.apps.vo.feedback.FeedbackTagVo;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class FeedbackTagServiceImpl implements FeedbackTagService   {
    /**
     * Tag persistence; every read and write of tags goes through it.
     */
    private final FeedbackTagDao<FeedbackTag> dao;
    /**
     * Used here only to ask whether any feedback refers to a tag, when listing and before
     * deleting.
     */
    private final FeedbackDao<Feedback> feedbackDao;
    private final I18n i18n;
    @Inject
    public FeedbackTagServiceImpl(FeedbackTagDao<FeedbackTag> dao, I18n i18n,FeedbackDao<Feedback> feedbackDao) {
        this.dao = dao;
        this.i18n=i18n;
        this.feedbackDao = feedbackDao;
    }
    @Override
    @Transactional
    public Page<FeedbackTag> findAll(Long companyId, Pageable pageable) {
        // A null content list is replaced by an empty one, so the loop below simply does nothing.
        final Page<FeedbackTag> tags = dao.findAll(companyId,pageable);
        for(final FeedbackTag feedbackTag : Optional.ofNullable(tags.getContent()).orElse(Collections.emptyList())){
            // This is one extra query per tag on the page, so a page of 20 tags costs 20
            // association checks.
            boolean isAssociated= feedbackDao.checkFeedbackTagAssociated(companyId,feedbackTag.getId());
            feedbackTag.setIsAssociated(isAssociated);
        }
        return  tags;
    }
    @Override
    public Page<FeedbackTag> findAllActive(Long companyId, Pageable pageable) {
        // Unlike findAll, this leaves the isAssociated flag unset on the returned tags.
        return dao.findAllActive(companyId,pageable);
    }
    @Transactional
    @Override
    public ServiceResponse<FeedbackTag> create(Long companyId,FeedbackTagVo feedbackTagVo) {
        final ServiceResponse<FeedbackTag> response = ServiceResponse.createInstance();
        // Validation runs before any write; on errors the response is returned with no instance
        // set.
        validateFormAndPopulate(feedbackTagVo,response);
        if(!response.hasAnyErrors()){
            // New tags always start enabled and go to the end of the order: a highest sequence of
            // 4 gives 5, and no tags at all gives 1.
            feedbackTagVo.setIsEnabled(Boolean.TRUE);
            final Optional<Integer> seqNo = dao.findMaxSequence(feedbackTagVo.getCompanyId());
            if(seqNo.isPresent()){
                feedbackTagVo.setSequence(seqNo.get()+1);
            }else {
                feedbackTagVo.setSequence(1);
            }
            final FeedbackTag feedbackTag =  dao.create(companyId,feedbackTagVo);
            response.setInstance(feedbackTag);
        }
        return response;
    }
    @Transactional
    @Override
    public ServiceResponse<FeedbackTag> create(Long companyId,User loggedInUser,FeedbackTagVo feedbackTagVo) {
        final ServiceResponse<FeedbackTag> response = ServiceResponse.createInstance();
        // Only the permission error ends up on this response; on success the other create overload
        // builds and returns its own fresh response.
        validatePermission(loggedInUser,response);
        if(response.hasAnyErrors()){
            return response;
        }
        return create(companyId,feedbackTagVo);
    }
    private void validatePermission(User loggedInUser, ServiceResponse<?> response) {
        // Adds a general message rather than a field error, so it is not tied to any form field.
        if(!FeedbackPermission.hasManageSetting(loggedInUser)){
            response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.manage.settings.permission.error"));
        }
    }
    @Transactional
    @Override
    public ServiceResponse<FeedbackTag> update(Long companyId,User loggedInUser, FeedbackTagVo feedbackTagVo) {
        final ServiceResponse<FeedbackTag> response = ServiceResponse.createInstance();
        validatePermission(loggedInUser,response);
        if(response.hasAnyErrors()){
            return response;
        }
        // A tag not found under this companyId is reported as invalid, and nothing is written.
        final Optional<FeedbackTag> dbFeedbackTagOpt =dao.findById(companyId,feedbackTagVo.getId());
        if(!dbFeedbackTagOpt.isPresent()){
            response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.tag.invalid"));
            return response;
        }
        final FeedbackTag dbFeedbackTag = dbFeedbackTagOpt.get();
        // Sequence, enabled flag and creation fields are copied from the stored row, so an edit
        // only changes name, description and colour code.
        feedbackTagVo.setSequence(dbFeedbackTag.getSequence());
        feedbackTagVo.setIsEnabled(dbFeedbackTag.getIsEnabled());
        feedbackTagVo.setCreated(dbFeedbackTag.getCreated());
        feedbackTagVo.setCreatedBy(dbFeedbackTag.getCreatedBy());
        // Validation runs after the copy, so the update uses the stored values together with the
        // caller's trimmed fields.
        validateFormAndPopulate(feedbackTagVo,response);
        if(!response.hasAnyErrors()){
            final FeedbackTag feedbackTag =  dao.update(companyId,feedbackTagVo);
            response.setInstance(feedbackTag);
        }
        return response;
    }
    private void validateFormAndPopulate(FeedbackTagVo feedbackTagVo, ServiceResponse<FeedbackTag> response) {
        // The trimmed value is written back before checking: "  x  " becomes "x", and a null name
        // stays null and counts as blank.
        feedbackTagVo.setName(StringUtils.trim(feedbackTagVo.getName()));
        // Length is measured after trimming, so 255 characters pass and 256 fail.
        if (StringUtils.isBlank(feedbackTagVo.getName()) || StringUtils.length(feedbackTagVo.getName()) > 255) {
            response.addError("name", i18n.getText("com.lantetia.apps.core.field.cannot.empty.greater.than.255"));
        } else {
            // The duplicate lookup runs only when the name is well formed, and it gets the VO's id
            // as well as its name.
            boolean exists = dao.checkDuplicateByName(feedbackTagVo.getCompanyId(),feedbackTagVo.getId(),feedbackTagVo.getName());
            if (exists) {
                response.addError("name", i18n.getText("com.lantetia.apps.core.name.already.exists"));
            }
        }
        feedbackTagVo.setDescription(StringUtils.trim(feedbackTagVo.getDescription()));
        // Description is optional: a null or empty value has length 0, and only the 255-character
        // limit applies.
        if (StringUtils.length(feedbackTagVo.getDescription()) > 255) {
            response.addError("description", i18n.getText("com.lantetia.apps.core.field.cannot.empty.greater.than.255"));
        }
        feedbackTagVo.setColorCode(StringUtils.trim(feedbackTagVo.getColorCode()));
        // Colour code must be present, but its format is not checked here.
        if (StringUtils.isBlank(feedbackTagVo.getColorCode())) {
            response.addError("colorCode", i18n.getText("com.lantetia.apps.core.field.is.required"));
        }
    }
    @Transactional
    @Override
    public ServiceResponse<Boolean> delete(Long companyId,User loggedInUser, Long id) {
        final ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        validatePermission(loggedInUser,response);
        if(response.hasAnyErrors()){
            return response;
        }
        // Checks run in this order: permission, then existence, then use by feedback. A missing
        // tag leaves the instance null, while a tag in use sets it to FALSE.
        final Optional<FeedbackTag> dbFeedbackTagOpt = dao.findById(companyId,id);
        if(!dbFeedbackTagOpt.isPresent()){
            response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.tag.invalid"));
            return response;
        }
        final boolean isAssociated =  feedbackDao.checkFeedbackTagAssociated(companyId,id);
        if(isAssociated){
            response.setInstance(Boolean.FALSE);
            response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.tag.associated"));
            return response;
        }
        // Reached only when no feedback refers to the tag.
        dao.delete(companyId,id);
        response.setInstance(Boolean.TRUE);
        return response;
    }
    @Override
    @Transactional
    public ServiceResponse<Boolean> enabledDisabled(Long companyId,User loggedInUser,Long id, Boolean isEnabled) {
        final ServiceResponse<Boolean> response = ServiceResponse.createInstance();
        validatePermission(loggedInUser,response);
        if(response.hasAnyErrors()){
            return response;
        }
        // Unlike delete, a missing tag also sets the instance to FALSE next to the error.
        final FeedbackTag feedbackTag = dao.findById(companyId,id).orElse(null);
        if(feedbackTag == null){
            response.setInstance(Boolean.FALSE);
            response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.tag.invalid"));
        }else {
            // The requested flag is passed on unchanged, so asking for the current state still
            // writes and returns TRUE.
            dao.enabledDisabled(companyId,id,isEnabled);
            response.setInstance(Boolean.TRUE);
        }
        return response;
    }
    @Override
    @Transactional
    public ServiceResponse<FeedbackTag> setSequence(Long companyId,User loggedInUser, Long id, Boolean isUp) {
        final ServiceResponse<FeedbackTag> response =  ServiceResponse.createInstance();
        validatePermission(loggedInUser,response);
        if(response.hasAnyErrors()){
            return response;
        }
        final Optional<FeedbackTag> feedbackTagSeOpt =  dao.findById(companyId,id);
        if(!feedbackTagSeOpt.isPresent()){
            response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.tag.invalid"));
            return response;
        }
        // Neighbours are taken by position in this list, so the swap is with whichever tag sits
        // next to this one in the order findAllTag returns.
        final List<FeedbackTag> tagList =  dao.findAllTag(companyId);
        int i = 0;
        FeedbackTag feedbackTagFrom = null;
        FeedbackTag feedbackTagTo = null;
        // i tracks the list position of opt. If id is not in the list, the loop ends with no
        // instance and no error.
        for (FeedbackTag opt:tagList){
            if(id.equals(opt.getId())){
                // The first tag cannot move up nor the last down; that is a no-op.
                if(Boolean.TRUE.equals(isUp) ? i == 0 : i == tagList.size() - 1) {
                    response.setInstance(opt);
                    break;
                }
                // Example: with A(1), B(2), C(3), moving C up gives i=2 and a neighbour of B; B
                // then gets 3 and C gets 2.
                if(Boolean.TRUE.equals(isUp)) {
                    feedbackTagFrom = tagList.get(i - 1);
                }else {
                    feedbackTagFrom = tagList.get(i +1);
                }
                feedbackTagTo = tagList.get(i);
                int seqNoFrom = feedbackTagFrom.getSequence();
                int seqNoTo = feedbackTagTo.getSequence();
                Long idFrom = feedbackTagFrom.getId();
                Long idTo = feedbackTagTo.getId();
                // The two tags swap their old sequence numbers; the first write uses seqNoTo, read
                // before either update.
                final FeedbackTag sectionFromSuccess = dao.updateTagSequence(companyId, idFrom, seqNoTo);
                response.setInstance(sectionFromSuccess);
                final FeedbackTag sectionToSuccess = dao.updateTagSequence(companyId, idTo, seqNoFrom);
                // The response ends up holding the moved tag as returned by the second update.
                response.setInstance(sectionToSuccess);
                break;
            }
            i++;
        }
        return response;
    }
}
