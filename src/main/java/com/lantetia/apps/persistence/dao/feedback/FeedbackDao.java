/*
 * Declares the feedback persistence contract: creating, looking up, updating and deleting Feedback
 * records, sharing changes, association checks for resources and tags, activity streams, and
 * aggregate queries for usage reports and insight charts. Record-level methods take a company id
 * first, and take a FeedbackConverterConfig where entities are built or returned. Most chart
 * queries take an org id and UTC date bounds instead.
 */
package com.lantetia.apps.persistence.dao.feedback;

import com.lantetia.apps.converter.config.FeedbackConverterConfig;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.Feedback;
import com.lantetia.apps.util.DateRange;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.activity.ActivityResponseVo;
import com.lantetia.apps.vo.directory.UsageReportVo;
import com.lantetia.apps.vo.feedback.FbCreateAcrossTeamResponse;
import com.lantetia.apps.vo.feedback.FeedbackActivity;
import com.lantetia.apps.vo.feedback.FeedbackDirectReportsVo;
import com.lantetia.apps.vo.feedback.FeedbackFilter;
import com.lantetia.apps.vo.feedback.FeedbackUserVo;
import com.lantetia.apps.vo.feedback.FeedbackVo;
import com.lantetia.apps.vo.feedback.TagStatsResponseVo;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

public interface FeedbackDao<T extends Feedback> {

    Feedback createFeedback(Long companyId, FeedbackVo vo, FeedbackConverterConfig converterConfig);

    /**
     * Only this lookup returns the type parameter T; the other finders return Feedback.
     */
    Optional<T> findById(Long companyId, Long id, FeedbackConverterConfig converterConfig);

    Page<Feedback> findAll(Long companyId, Pageable pageable, FeedbackFilter filter);

    String getAttachmentFileUrl(String bucketName, String key);

    Feedback update(Long companyId, FeedbackVo vo, FeedbackConverterConfig converterConfig);

    void delete(Long companyId, Long id);

    Optional<Feedback> findByRequestId(Long companyId, Long requestId, FeedbackConverterConfig converterConfig);

    /**
     * Returns a boxed Boolean, unlike the primitive boolean returned by the resource and child-KR
     * checks below.
     */
    Boolean checkIsAssociated(Long companyId, Long id);

    Feedback removeTeamSharing(Long companyId, FeedbackVo vo, FeedbackConverterConfig converterConfig);

    Long countFeedbacks(Long companyId, List<Long> actives);

    boolean isResourceAssociatedWithFeedback(Long companyId, String resourceType, String resourceId);

    boolean isChildKrAssociatedWithFeedback(Long companyId, Long resourceId);

    /**
     * Besides the company id, takes the viewing User and a list of companies, and returns a Page
     * of activity entries wrapped in ActivityResponseVo.
     */
    Page<ActivityResponseVo<FeedbackActivity>> getActivityStream(Long companyId, User user, PageRequest pageRequest, List<Long> companies);

    List<Feedback> findByIds(Long companyId, List<Long> object, FeedbackConverterConfig converterConfig);

    Feedback updateSharing(Long companyId, FeedbackVo vo, FeedbackConverterConfig converterConfig);

    Boolean checkFeedbackTagAssociated(Long companyId, Long id);

    // using in usage-report
    Map<Long, UsageReportVo> getReport(Long companyId, Date startDate, Date endDate,
            Map<Long, UsageReportVo> activeUserData, List<Long> companies, List<String> userIds);

    // insight chart
    Map<String, Long> getCreationAcrossTheOrganizationChartData(Long orgId, Map<String, DateRange> currentMonth,
            boolean isCheckIns);

    /**
     * Takes date ranges keyed by String, as the creation chart above does, and returns a Long
     * count for each String key.
     */
    Map<String, Long> getActiveUsersCountForAvgFeedbackCreated(Long orgId, Map<String, DateRange> dateRanges);

    List<TagStatsResponseVo> getTagDistributionChartData(Long orgId, Date startUtcDate, Date endUtcDate);

    List<FbCreateAcrossTeamResponse> getFbCreateAcrossTeamChart(Long orgId, Date startUtcDate, Date endUtcDate);

    Page<FeedbackUserVo> getFbCreatedTopUsers(Long orgId, Date startUtcDate, Date endUtcDate, Pageable pageable);

    Map<String, Long> getLabelDistributionChartData(Long orgId, Date startUtcDate, Date endUtcDate);

    Long getUnLabelCountChartData(Long orgId, Date startUtcDate, Date endUtcDate);

    /**
     * Rows come back as untyped lists of Object, so callers depend on the column order the
     * implementation produces.
     */
    List<List<Object>> getFbCreatedPerDesignationChart(Long companyId, Date fromDate, Date toDate);

    /**
     * Pages direct-report entries for the given UserVo and takes a PageRequest rather than a plain
     * Pageable.
     */
    Page<FeedbackDirectReportsVo> getfeedbackDirectReportsUser(Long companyId, UserVo user, PageRequest pageRequest);
}
