/*
 * Declares the service contract for distributions: paged search, create, distribute, schedule,
 * update, delete, open and close, due-date extension, reminders, and manager-access checks. Most
 * methods take the company id first, though some take an account id instead. Operations that can
 * fail validation return a ServiceResponse, while lookups return entities, Optionals or Pages
 * directly. Several lookups come in pairs, where the deprecated form lacks a converter config. One
 * static helper groups a distribution's users into one wrapper per person for 360 views.
 */
package com.lantetia.apps.service;

import com.lantetia.apps.converter.config.DistributionConverterConfig;
import com.lantetia.apps.converter.config.DistributionReminderConverterConfig;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionFilter;
import com.lantetia.apps.persistence.entity.distribution.DistributionReminder;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.DistributionUserVo;
import com.lantetia.apps.vo.DistributionUserWrapperVo;
import com.lantetia.apps.vo.DistributionVo;
import com.lantetia.apps.vo.FormTemplateSettings;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.UserVo;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

public interface DistributionService {

    /**
     * The search used when the caller's identity, archived inclusion and converter config matter.
     * The overload below takes only a pageable and a filter.
     */
    Page<Distribution> findAll(Long companyId, User loggedInUser, Pageable pageable, DistributionFilter filter,
            Boolean includeArchived, DistributionConverterConfig converterConfig) throws ParseException;

    Page<Distribution> findAll(Long companyId, Pageable pageable, DistributionFilter filter) throws ParseException;

    ServiceResponse<Distribution> create(Long companyId, DistributionVo distributionVo, UserVo userVo);

    boolean isUserManagerInDistribution(Long companyId, Long distributionId, Long userId);

    ServiceResponse<Distribution> distribute(Long companyId, DistributionVo distributionVo, UserVo userVo);

    ServiceResponse<Distribution> schedule(Long companyId, DistributionVo distributionVo, UserVo userVo);

    /**
     * Resolves the owning distribution from a distribution user id; the overload adds a converter
     * config.
     */
    Distribution findByDistUserId(Long companyId, Long distUserId);

    Distribution findByDistUserId(Long companyId, Long distUserId, DistributionConverterConfig converterConfig);

    /**
     * Prefer the overload below that takes a DistributionConverterConfig.
     */
    @Deprecated
    Optional<Distribution> findById(Long companyId, Long distributionId, boolean withDetails);

    Optional<Distribution> findById(Long companyId, Long distributionId, boolean withDetails, DistributionConverterConfig converterConfig);

    /**
     * Reminders for one distribution, shaped by the given converter config.
     */
    List<DistributionReminder> findReminders(Long companyId, Long distributionId, DistributionReminderConverterConfig converterConfig);

    void updateDistributionStatus(Long companyId, Long distributionId, Long statusId);

    FormTemplateSettings getSectionsByDistUserId(Long distUserId);

    List<Distribution> getPastDatedDistributions(Long companyId, Long accountId, Date date);

    void updateDistribution(Long companyId, Distribution distributionVo);

    ServiceResponse<Distribution> extendDistributionDate(Long companyId, User loggedInUser, Long distributionId, Date newDate);

    /**
     * Looks reminders up by account rather than company, up to the given expiry date.
     */
    List<DistributionReminder> getExpiredReminders(Long accountId, Date expiredDate, DistributionReminderConverterConfig converterConfig);

    void updateReminder(Long companyId, DistributionReminder reminder);

    ServiceResponse<Boolean> delete(Long companyId, UserVo userVo,Long distributionId);

    ServiceResponse<Boolean> closeDistribution(Long companyId, User loggedInUser, Long distributionId);

    /**
     * Reopening takes a new date and an assignee id in addition to the caller.
     */
    ServiceResponse<Boolean> openDistribution(Long companyId, User loggedInUser, Long distributionId, Date date, Long assigneeId);

    Page<User> findUsersToDistribute(Long companyId, User loggedInUser, UserFilter filter, PageRequest pageRequest);

    boolean isUserManagerInDistributionUser(Long companyId, Long distributionId, Long userId, Long distUserId);

    void createWorkflowEntries(List<DistributionUser> distributionUsers, Distribution distributionEntity, UserVo userVo);

    List<User> searchUsersForReports(Long companyId, User loggedInUser, String searchText, List<Long> distributionIds, Integer size);

    /**
     * The company id comes last here, after the account id and form id, unlike most methods in
     * this interface.
     */
    List<Distribution> findAllByFormId(Long accountId, Long id, Long companyId);

    ServiceResponse<Distribution> checkLicenseEval(Long companyId);

    /**
     * Takes an account id where create and distribute take a company id.
     */
    ServiceResponse<Distribution> update(Long accountId, DistributionVo distributionVo, UserVo userVo);

    Long countDistributions(Long companyId, User loggedInUser);

    /**
     * distributeCreate and distributeUpdate return the plain entity, not a ServiceResponse, so
     * they carry no validation result.
     */
    Distribution distributeCreate(Long companyId, DistributionVo distributionVo, DistributionConverterConfig converterConfig);

    Distribution distributeUpdate(Long companyId, DistributionVo distributionVo, DistributionConverterConfig converterConfig);

    /**
     * Unlike the Optional-returning findById overloads, this one takes the caller and reports
     * problems through a ServiceResponse.
     */
    ServiceResponse<Distribution> findById(Long companyId, User loggedInUser, Long id, boolean withDetails);

    /**
     * Builds one wrapper per distinct user in the distribution, each holding that user's
     * distribution users. For example, du1(user 7), du2(user 9) and du3(user 7) give two wrappers:
     * user 7 with [du1, du3], then user 9 with [du2].
     */
    static List<DistributionUserWrapperVo> build360Wrappers(Distribution distribution) {
        // A LinkedHashSet keeps users in first-seen order and drops duplicates by User.equals and
        // hashCode; the grouping below matches by id instead.
        Set<User> usersSet = new LinkedHashSet<>();
        List<DistributionUserWrapperVo> wrappers = new ArrayList<>();

        //collect all users
        for (DistributionUser du : distribution.getDistributionUsers()) {
            usersSet.add(du.getUser());
        }
        //go through the users and create wrapper per user
        for (User user : usersSet) {
            DistributionUserWrapperVo wrapper = new DistributionUserWrapperVo(user);
            wrapper.setUserId(user.getId());
            wrapper.setDistribution(distribution);
            wrappers.add(wrapper);
        }

        //each wrapper would have a list of DistributionUser
        for (DistributionUserWrapperVo wrapper : wrappers) {
            List<DistributionUser> users = new ArrayList<>();
            for (DistributionUser du : distribution.getDistributionUsers()) {
                //for each distributionUser in the distributionUsers list in the Distribution, if user id is user in wrapper
                // add to list of DUs in the wrapper
                if (wrapper.getUserId().longValue() == du.getUser().getId().longValue()) {
                    users.add(du);
                }
            }
            wrapper.setDistributionUsers(users);
        }
        return wrappers;
    }


    /**
     * Reports through a ServiceResponse whether the distribution has been distributed, checked for
     * the given caller.
     */
    ServiceResponse<Boolean> checkDistributed(Long companyId, User loggedInUser, Long distributionId);

    ServiceResponse<DistributionUser> addDistributionUser(Long companyId, User loggedInUser, Long distributionId,
                                                          DistributionUserVo distributionUserVo);
}
