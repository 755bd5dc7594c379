/*
 * Declares persistence operations for distribution users, covering paged and single lookups,
 * creation and update from a DistributionVo, access checks, objectives, form lookup, report
 * statistics and activity history. Every method except findAllDistUsersByTz takes the company id
 * first and so is scoped to one company. Read methods accept converter configs that shape the
 * returned entities. Several lookups keep deprecated overloads that take no config.
 */
package com.lantetia.apps.persistence.dao.distribution;

import com.lantetia.apps.converter.config.DistributionConverterConfig;
import com.lantetia.apps.converter.config.DistributionUserConverterConfig;
import com.lantetia.apps.converter.config.DistributionUserObjectivesConverterConfig;
import com.lantetia.apps.converter.config.FormConverterConfig;
import com.lantetia.apps.persistence.entity.activity.Activity;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.distribution.DistributionUserFilter;
import com.lantetia.apps.persistence.entity.distribution.DistributionUserObjectives;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.vo.DistributionVo;
import com.lantetia.apps.vo.ReportStatsVo;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

public interface DistributionUserDao<T extends DistributionUser> {

	/**
	 * The only method here that declares ParseException, so every caller must catch or rethrow it.
	 */
	Page<DistributionUser> findAll(Long companyId, Pageable pageRequest, DistributionUserFilter distributionUserFilter,
			DistributionUserConverterConfig distributionUserConverterConfig) throws ParseException;

	/**
	 * Deprecated in favour of the overload below that takes a DistributionUserConverterConfig.
	 * findById and findFormByDistUserId follow the same pattern.
	 */
	@Deprecated
	List<DistributionUser> findByDistributionId(Long companyId, Long distributionId);

    List<DistributionUser> findByDistributionId(Long companyId, Long distributionId,
                                                DistributionUserConverterConfig distUserConverterConfig);

	Long getUsersCountForDistribution(Long companyId, Long distributionId);

	/**
	 * Takes both the incoming DistributionVo and the already existing Distribution, and returns
	 * the resulting list of distribution users.
	 */
	List<DistributionUser> createUpdateDistributionUsers(Long companyId, DistributionVo distributionVo,
			Distribution distribution);

	@Deprecated
	DistributionUser findById(Long companyId, Long distributionUserId);

    DistributionUser findById(Long companyId, Long distributionUserId,
                              DistributionUserConverterConfig converterConfig);

	void updateDistributionUser(Long companyId, DistributionUser distributionUser);

    List<DistributionUser> findByUser(Long companyId, Long userId, Long loggedInUserId,
                                      DistributionUserConverterConfig distUserConverterConfig);

    /**
     * Returns distributions rather than distribution users, and requires a concrete PageRequest
     * instead of a Pageable.
     */
    Page<Distribution> getFormListingContent(Long companyId, PageRequest pageable, DistributionUserFilter filter,
                                             DistributionConverterConfig converterConfig, boolean filterHidden);

	Boolean hasAccess(Long companyId, Long userId, Long distributionId);

	List<DistributionUser> getPastDatedDUsers(Long companyId, Boolean readyForDistribution, Date cutoffDate);

	/**
	 * This is the only method in the interface without a company id. It is not scoped by company
	 * and selects by a set of timezone strings.
	 */
	List<DistributionUser> findAllDistUsersByTz(Set<String> timeZoneList);

	void saveDistributionUserObjectives(Long companyId,
			List<DistributionUserObjectives> distUserObjectives);

	Map<Long, DistributionUserObjectives> getObjectiveDistUser(Long companyId, Long userAssigned);

	Map<Long, DistributionUserObjectives> getObjectiveDistUser(Long companyId, Long userAssigned,
															   DistributionUserObjectivesConverterConfig converterConfig);

	List<DistributionUser> getPendingDistUsers(Long companyId, Long distributionId);

	Boolean deleteAllByDistributionId(Long companyId, Long distributionId);

	/**
	 * Returns a page of Long ids instead of entities, using a plain Pageable.
	 */
	Page<Long> findAll360DistUserIds(Long companyId, Long distributionId, Pageable pageable,
										DistributionUserFilter distributionUserFilter);

	List<DistributionUser> findByUserAndIdDistUsers(Long companyId, Long userId,
													Long loggedInUserId,
													DistributionUserConverterConfig converterConfig);

	@Deprecated
	Form findFormByDistUserId(Long companyId, Long id);

	Form findFormByDistUserId(Long companyId, Long id, FormConverterConfig converterConfig);

	boolean checkObjectiveUsedInForm(Long companyId, Long objectiveId);

	/**
	 * limit is a boxed Integer, so the signature allows callers to pass null.
	 */
	List<ReportStatsVo> getReportStates(Long companyId, List<Long> distIds,
										List<Long> uIds, Integer limit);

	Page<DistributionUser> getMyFormsDistUsers(Long companyId,
												DistributionUserFilter distributionUserFilter,
												PageRequest pageRequest, boolean includeHidden,
												DistributionUserConverterConfig converterConfig);

	List<Activity> getHistoryLogs(Long companyId, Long id, Long type);

	DistributionUser addNewDistributionUser(Long companyId, DistributionUser distributionUser,
                                            Distribution distribution, DistributionVo distributionVo);

}
