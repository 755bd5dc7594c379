/*
 * Manages a company's feedback formats: listing, creating, updating, deleting and reordering them
 * through the format DAO. The mutators that take a user first run validatePermission, which checks
 * the manage-settings permission, and return at once with an error in the ServiceResponse if it
 * fails. create and update then run validateFormAndPopulate, which trims the name and records
 * field errors. They write through the DAO only when no error was added. setSequence reorders
 * formats by swapping sequence numbers between neighbouring entries.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.persistence.dao.feedback.FeedbackDao;
import com.lantetia.apps.persistence.dao.feedback.FeedbackFormatDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.Feedback;
import com.lantetia.apps.persistence.entity.feedback.FeedbackFormat;
import com.lantetia.apps.service.FeedbackFormatService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.FeedbackPermission;
import com.lantetia.apps.vo.feedback.FeedbackFormatVo;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class FeedbackFormatServiceImpl implements FeedbackFormatService {
  private final FeedbackFormatDao<FeedbackFormat> dao;
  private final FeedbackDao<Feedback> feedbackDao;
  private final I18n i18n;

  @Inject
  public FeedbackFormatServiceImpl(
      FeedbackFormatDao<FeedbackFormat> dao,
      I18n i18n, FeedbackDao<Feedback> feedbackDao) {
    this.dao = dao;
    this.i18n = i18n;
    this.feedbackDao = feedbackDao;
  }

  @Override
  @Transactional
  public Page<FeedbackFormat> findAll(Long companyId, User loggedInUser, Pageable pageable) {
    if (!loggedInUser.hasAccess()) {
      return new PageImpl<>(Collections.emptyList(), pageable, 0);
    }
    return dao.findAll(companyId, pageable);
  }

  @Override
  @Transactional
  public Page<FeedbackFormat> findAllByType(Long companyId, Pageable pageable, Integer type) {
    return dao.findAllByType(companyId, pageable, type);
  }

  @Override
  @Transactional
  public ServiceResponse<FeedbackFormat> create(Long companyId, final FeedbackFormatVo feedbackFormatVo) {
    ServiceResponse<FeedbackFormat> response = ServiceResponse.createInstance();
    validateFormAndPopulate(feedbackFormatVo, response);
    if (!response.hasAnyErrors()) {
      Optional<Integer> seqNo = dao.findMaxSequence(feedbackFormatVo.getCompanyId());
      if (seqNo.isPresent()) {
        feedbackFormatVo.setSequence(seqNo.get() + 1);
      } else {
        feedbackFormatVo.setSequence(1);
      }
      FeedbackFormat feedbackFormat = dao.create(companyId, feedbackFormatVo);
      response.setInstance(feedbackFormat);
    }
    return response;
  }

  @Override
  @Transactional
  public ServiceResponse<FeedbackFormat> create(Long companyId, User loggedInUser, final FeedbackFormatVo feedbackFormatVo) {
    ServiceResponse<FeedbackFormat> response = ServiceResponse.createInstance();
    validatePermission(loggedInUser, response);
    if (response.hasAnyErrors()) {
      return response;
    }
    return create(companyId, feedbackFormatVo);
  }

  /**
   * Adds a general error message rather than a field error, so callers test hasAnyErrors
   * afterwards.
   */
  private void validatePermission(User loggedInUser, ServiceResponse<?> response) {
    if (!FeedbackPermission.hasManageSetting(loggedInUser)) {
      response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.manage.settings.permission.error"));
    }
  }

  @Override
  @Transactional
  public ServiceResponse<FeedbackFormat> update(Long companyId, User loggedInUser, final FeedbackFormatVo feedbackFormatVo) {
    ServiceResponse<FeedbackFormat> response = ServiceResponse.createInstance();
    validatePermission(loggedInUser, response);
    if (response.hasAnyErrors()) {
      return response;
    }
    Optional<FeedbackFormat> dbFeedbackFormatOpt = dao.findById(companyId, feedbackFormatVo.getId());
    if (!dbFeedbackFormatOpt.isPresent()) {
      response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.tag.invalid"));
      return response;
    }
    FeedbackFormat dbFeedbackFormat = dbFeedbackFormatOpt.get();
    feedbackFormatVo.setSequence(dbFeedbackFormat.getSequence());
    feedbackFormatVo.setCreated(dbFeedbackFormat.getCreated());
    feedbackFormatVo.setCreatedBy(dbFeedbackFormat.getCreatedBy());
    // Validation runs only after the lookup succeeds, so an unknown id reports that error alone,
    // with no field errors.
    validateFormAndPopulate(feedbackFormatVo, response);
    if (!response.hasAnyErrors()) {
      FeedbackFormat feedbackFormat = dao.update(companyId, feedbackFormatVo);
      response.setInstance(feedbackFormat);
    }
    return response;
  }

  /**
   * Errors are collected rather than thrown, so a name error and a message error can both come
   * back in one response. The name is trimmed in the VO before the checks, so the trimmed name is
   * what gets stored; a trimmed name of 57 characters fails the length rule. The duplicate query
   * runs only for names that pass the blank and length rules. It receives the company, the
   * format's id, the name and the feedback type.
   */
  private void validateFormAndPopulate(FeedbackFormatVo feedbackFormatVo, ServiceResponse<FeedbackFormat> response) {
    feedbackFormatVo.setName(StringUtils.trim(feedbackFormatVo.getName()));
    if (StringUtils.isBlank(feedbackFormatVo.getName()) || StringUtils.length(feedbackFormatVo.getName()) > 56) {
      response.addError("name", i18n.getText("com.lantetia.apps.core.field.cannot.empty.greater.than.56"));
    } else {
      boolean exists = dao.checkDuplicateByName(feedbackFormatVo.getCompanyId(), feedbackFormatVo.getId(), feedbackFormatVo.getName(), feedbackFormatVo.getFeedbackType());
      if (exists) {
        response.addError("name", i18n.getText("com.lantetia.apps.core.name.already.exists"));
      }
    }
    feedbackFormatVo.setMessage(feedbackFormatVo.getMessage());
    // The message check runs even when the name has already failed, so both fields can report
    // errors together.
    boolean isBlank = CommonUtils.checkIsEditorInputBlank(feedbackFormatVo.getMessage());
    if (isBlank) {
      response.addError("message", i18n.getText("com.lantetia.apps.core.field.is.required"));
    }
    feedbackFormatVo.setFeedbackType(feedbackFormatVo.getFeedbackType());
    feedbackFormatVo.setDefaultFormat(feedbackFormatVo.getDefaultFormat());
  }

  @Override
  @Transactional
  public ServiceResponse<Boolean> delete(Long companyId, User loggedInUser, Long id) {
    ServiceResponse<Boolean> response = ServiceResponse.createInstance();
    validatePermission(loggedInUser, response);
    if (response.hasAnyErrors()) {
      return response;
    }
    Optional<FeedbackFormat> dbFeedbackFormatOpt = dao.findById(companyId, id);
    if (!dbFeedbackFormatOpt.isPresent()) {
      response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.format.invalid"));
      return response;
    }
    dao.delete(companyId, id);
    response.setInstance(Boolean.TRUE);
    return response;
  }

  @Override
  @Transactional
  public ServiceResponse<FeedbackFormat> setSequence(Long companyId, User loggedInUser, Long id, Boolean isUp) {
    ServiceResponse<FeedbackFormat> response = ServiceResponse.createInstance();
    validatePermission(loggedInUser, response);
    if (response.hasAnyErrors()) {
      return response;
    }
    Optional<FeedbackFormat> feedbackFormatSeOpt = dao.findById(companyId, id);
    if (!feedbackFormatSeOpt.isPresent()) {
      response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.format.invalid"));
      return response;
    }
    Sort sort = Sort.by(Sort.Direction.ASC, "sequence");
    // All formats are fetched as one page sorted by ascending sequence, so a format's position in
    // the list matches its place in the ordering.
    PageRequest req = PageRequest.of(0, Integer.MAX_VALUE, sort);
    Page<FeedbackFormat> formats = dao.findAll(companyId, req);
    List<FeedbackFormat> formatList = formats.getContent();
    int i = 0;
    FeedbackFormat feedbackFormatFrom = null;
    FeedbackFormat feedbackFormatTo = null;
    for (FeedbackFormat opt : formatList) {
      // i ends as the index of the target format in the sorted list.
      if (!id.equals(opt.getId())) {
        i++;
        continue;
      }
      // Moving the first format up, or the last one down, changes nothing, and the format is
      // returned as it stands.
      if (Boolean.TRUE.equals(isUp) ? i == 0 : i == formatList.size() - 1) {
        response.setInstance(opt);
        break;
      }
      if (Boolean.TRUE.equals(isUp)) {
        // Example: with sequences 1, 3 and 7 and the target at index 1 moving up, the neighbour is
        // at index 0. After the swap the neighbour has 3 and the target has 1.
        feedbackFormatFrom = formatList.get(i - 1);
      } else {
        feedbackFormatFrom = formatList.get(i + 1);
      }
      feedbackFormatTo = formatList.get(i);
      int seqNoFrom = feedbackFormatFrom.getSequence();
      int seqNoTo = feedbackFormatTo.getSequence();
      Long idFrom = feedbackFormatFrom.getId();
      Long idTo = feedbackFormatTo.getId();
      FeedbackFormat sectionFromSuccess = dao.updateFormatSequence(companyId, idFrom, seqNoTo);
      response.setInstance(sectionFromSuccess);
      FeedbackFormat sectionToSuccess = dao.updateFormatSequence(companyId, idTo, seqNoFrom);
      // The response ends up holding the moved format as returned by its sequence update.
      response.setInstance(sectionToSuccess);
      break;
    }
    return response;
  }

}
