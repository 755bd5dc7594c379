/*
 * Declares the service contract for distribution users, meaning one recipient's instance of a
 * distribution. It covers lookups, paged searches (including 360 wrappers and to-do lists),
 * objectives, open and close in bulk or through workflow, history, report stats and comments.
 * Comment add, update and delete here return a ServiceResponse carrying validation errors, and
 * hasViewResponsePage gates comment listing in the REST layer. Several lookups keep a deprecated
 * overload that has no converter config.
 */
package com.lantetia.apps.service;

import com.lantetia.apps.converter.config.DistributionConverterConfig;
import com.lantetia.apps.converter.config.DistributionUserConverterConfig;
import com.lantetia.apps.converter.config.DistributionUserObjectivesConverterConfig;
import com.lantetia.apps.converter.config.FormConverterConfig;
import com.lantetia.apps.persistence.entity.activity.Activity;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.distribution.DistributionUserComment;
import com.lantetia.apps.persistence.entity.distribution.DistributionUserFilter;
import com.lantetia.apps.persistence.entity.distribution.DistributionUserObjectives;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.DistributionUserCommentVo;
import com.lantetia.apps.vo.DistributionUserObjectivesVo;
import com.lantetia.apps.vo.DistributionUserWrapperVo;
import com.lantetia.apps.vo.DistributionVo;
import com.lantetia.apps.vo.ReportStatsVo;
import com.lantetia.apps.vo.TodoSearchResults;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

public interface DistributionUserService {
    /**
     * Searches distribution users outside 360 distributions; findAll360 below returns per-user
     * wrappers instead.
     */
    Page<DistributionUser> findAllNon360(Long companyId, Pageable pageable, DistributionUserFilter filter) throws ParseException;

    List<DistributionUser> findByDistributionId(Long companyId, Long distributionId, DistributionUserConverterConfig converterConfig);

    Long getUsersCountForDistribution(Long companyId, Long distributionId);

    List<DistributionUser> findByUserAndIdDistUsers(Long companyId, Long userId, Long distUserId, DistributionUserConverterConfig converterConfig);

    /**
     * Prefer the overload that takes a DistributionUserConverterConfig.
     */
    @Deprecated
    Optional<DistributionUser> findById(Long companyId, Long distUserId);

    Optional<DistributionUser> findById(Long companyId, Long distUserId, DistributionUserConverterConfig converterConfig);

    void updateDistributionUser(Long companyId, DistributionUser distributionUser);

    Page<Distribution> findMyForms(Long companyId, PageRequest pageRequest, DistributionUserFilter filter, DistributionConverterConfig converterConfig);

    Page<DistributionUserWrapperVo> findAll360(Long companyId, Pageable pageable, DistributionUserFilter filter) throws ParseException;

    /**
     * Returns a boxed Boolean, so callers should not unbox it without allowing for null.
     */
    Boolean hasAccess(Long companyId, Long userId, Long distUserId);

    List<DistributionUser> getPastDatedDUsers(Long companyId, Boolean isCompleteChange, Date date);

    List<DistributionUser> findAllDistUsersByTz(Set<String> timezones);

    Map<Long, DistributionUserObjectives> getObjectiveDistUser(Long companyId, Long distUserId);

    Map<Long, DistributionUserObjectives> getObjectiveDistUser(Long companyId, Long distUserId, DistributionUserObjectivesConverterConfig converterConfig);

    ServiceResponse<Boolean> saveDistributionUserObjectives(Long companyId, User loggedInUser, List<DistributionUserObjectivesVo> objectives);

    List<DistributionUser> getPendingDistUsers(Long companyId, Long distributionId);

    /**
     * Closes a list of distribution users in one call; closeDistributionUserWF below works on a
     * single id.
     */
    ServiceResponse<Boolean> closeDistributionUser(List<DistributionUser> distributionUsers, Long companyId, String comment, Long userId);

    /**
     * The reopen counterpart takes a new date and a status id as well as the comment.
     */
    ServiceResponse<Boolean> openDistributionUser(List<DistributionUser> distributionUsers, Long companyId, Date date, Long userId, String comment, Long statusId);

    /**
     * Prefer the overload that takes a FormConverterConfig.
     */
    @Deprecated
    Form findFormByDistUserId(Long companyId, Long distUserId);

    Form findFormByDistUserId(Long companyId, Long distUserId, FormConverterConfig converterConfig);

    void closeDistributionUserWF(Long companyId, Long distUserId, Long userId, String comment);

    ServiceResponse<List<ReportStatsVo>> getReportStates(Long companyId, User loggedInUser, List<Long> users, List<Long> distributions, Integer size);

    List<DistributionUser> createUpdateDistributionUsers(Long companyId, DistributionVo distributionVo, Distribution distributionEntity);

    void createDistributionReminders(Long companyId, DistributionVo distributionVo, Distribution distributionEntity);

    TodoSearchResults getFormsTodo(Long companyId, PageRequest pageRequest, DistributionUserFilter filter, TodoSearchResults todoSearchResults);

    Page<DistributionUser> getMyFormsDistUsers(Long companyId, Long userId, DistributionUserFilter filter, PageRequest pageRequest);

    List<Activity> getHistoryLogs(Long companyId, Long distUserId, Long userId);

    void openDistributionUserWF(Long companyId, Long distUserId, Long userId, String comment, Date dueDate);

    /**
     * The REST layer lists comments only when this returns Boolean.TRUE; false or null yields an
     * empty page.
     */
    Boolean hasViewResponsePage(Long companyId, User loggedInUser, Long distUserId);

    ServiceResponse<DistributionUserComment> addComment(Long companyId, User loggedInUser, Long distUserId, DistributionUserCommentVo commentVo);

    /**
     * The order is companyId, distUserId, commentId, then the caller; deleteComment below puts
     * commentId before distUserId.
     */
    ServiceResponse<DistributionUserComment> updateComment(Long companyId, Long distUserId, Long commentId, User loggedInUser, DistributionUserCommentVo commentVo);

    public ServiceResponse<Boolean> deleteComment(Long companyId, Long commentId, Long distUserId, User loggedInUser);

    /**
     * Adds one distribution user to an existing distribution entity, using the given
     * DistributionVo.
     */
    DistributionUser addNewDistributionUser(Long companyId, DistributionUser distributionUser, Distribution distributionEntity, DistributionVo distributionVo);
}
