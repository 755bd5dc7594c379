/*
 * Declares the main feedback contract: create, update, delete and look up feedback, manage labels
 * and sharing, export, and produce statistics and chart data by year. Every method takes a company
 * id first. Depending on the method, callers identify the user either as a User entity or as a
 * UserVo. Most writes and chart calls return a ServiceResponse.
 */
package com.lantetia.apps.service;

import com.lantetia.apps.converter.config.FeedbackConverterConfig;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.Feedback;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.activity.ActivityResponseVo;
import com.lantetia.apps.vo.directory.UsageReportVo;
import com.lantetia.apps.vo.feedback.FbCreateAcrossTeamResponse;
import com.lantetia.apps.vo.feedback.FeedbackActivity;
import com.lantetia.apps.vo.feedback.FeedbackDirectReportsVo;
import com.lantetia.apps.vo.feedback.FeedbackExportRequest;
import com.lantetia.apps.vo.feedback.FeedbackFilter;
import com.lantetia.apps.vo.feedback.FeedbackSuggetionVo;
import com.lantetia.apps.vo.feedback.FeedbackVo;
import com.lantetia.apps.vo.feedback.StatsResponseVo;
import com.lantetia.apps.vo.feedback.TagStatsResponseVo;
import com.lantetia.apps.vo.settings.DefaultVisibilityVo;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

public interface FeedbackService {

	ServiceResponse<Feedback> create(Long companyId, User loggedInUser, FeedbackVo feedbackVo);

	/**
	 * Update and delete take a UserVo, whereas create takes a User entity.
	 */
	ServiceResponse<Feedback> update(Long companyId, FeedbackVo feedbackVo, UserVo user);

	ServiceResponse<Boolean> delete(Long companyId, Long feedbackId, UserVo loggedInUser);

	/**
	 * Returns an Optional, unlike FeedbackRequestService.findById, which returns the entity
	 * directly; the converter config is passed along with the id.
	 */
	Optional<Feedback> findById(Long companyId, Long feedbackId, FeedbackConverterConfig converterConfig);

	/**
	 * Pages through feedback under an Integer mode, together with the filter.
	 */
	Page<Feedback> findAll(Long companyId, Integer mode, Pageable pageable, FeedbackFilter filter);

	List<Label> findLabels(Long companyId);

	ServiceResponse<Boolean> deleteLabel(Long companyId, User loggedInUser, Long labelId);

	/**
	 * Returns only a Boolean result rather than a workbook, unlike FeedbackExportService, and
	 * takes the output format as a String.
	 */
	ServiceResponse<Boolean> exportFeedbackToExcel(Long companyId, User loggedInUser, FeedbackExportRequest feedbackVo,
			String format);

	void removeTeamSharing(Long companyId, Long teamId);

	/**
	 * Takes the same arguments as findAll but wraps the page in a ServiceResponse.
	 */
	ServiceResponse<Page<Feedback>> getFeedbacksForConfluence(Long companyId, Integer mode, Pageable pageable,
			FeedbackFilter filter);
	
	Long countFeedbacks(Long companyId, User user, List<Long> userIds);
	
	/**
	 * Checks by a String resource type and a String id rather than by typed ids.
	 */
	boolean isResourceAssociatedWithFeedback(Long companyId, String resourceType, String resourceId);

	StatsResponseVo getFeedbackStats(Long companyId, UserVo loggedInUser, Integer year);
	
	Page<ActivityResponseVo<FeedbackActivity>> getActivityStream(Long companyId, User loggedInUser, PageRequest pageRequest);

	ServiceResponse<Feedback> updateSharing(Long companyId, User loggedInUser, FeedbackVo feedback);

	ServiceResponse<String> getAttachmentUrl(Long companyId, String fileName, String folder, String resourceType);

	/**
	 * Takes an orgTracker map keyed by Long and returns a map of the same type, for the date range
	 * from to to.
	 */
	Map<Long, UsageReportVo> getReport(Long companyId, Date from, Date to, Map<Long, UsageReportVo> orgTracker);
	
	ServiceResponse<Setting> saveDefaultVisibility(Long companyId, User loggedInUser,
			DefaultVisibilityVo defaultVisibilityVo);
	
	FeedbackSuggetionVo getFeedbackSuggetion(Long companyId, User loggedInUser);
	
	/**
	 * This method and the other List<List<Object>> chart methods return chart rows as nested lists
	 * of Objects, selected by year.
	 */
	ServiceResponse<List<List<Object>>> getCreationAcrossTheOrganizationChartData(Long companyId, UserVo loggedInUser,
			Integer year);
	
	ServiceResponse<List<List<Object>>> getAveFeedCreatedPerUsrChartData(Long companyId, UserVo loggedInUser, Integer year);
	
	ServiceResponse<List<TagStatsResponseVo>> getTagDistributionChartData(Long companyId, UserVo loggedInUser,
			Integer year);
	
	ServiceResponse<List<FbCreateAcrossTeamResponse>> getFbCreateAcrossTeamChart(Long companyId, UserVo loggedInUser,
		Integer year);
	
	ServiceResponse<List<Map<String, Object>>> getFbCreatedTopUsers(Long companyId, User loggedInUser, Integer top);
	
	ServiceResponse<List<List<Object>>> getLabelDistributionChartData(Long companyId, UserVo loggedInUser, Integer year);
	
	ServiceResponse<List<List<Object>>> getFbCreatedPerDesignationChart(Long companyId, UserVo loggedInUser, Integer year);
	
	/**
	 * Pages direct-report statistics under an Integer filterType; the parameter is a PageRequest,
	 * not a general Pageable.
	 */
	Page<FeedbackDirectReportsVo> getFeedbackDirectReportStats(Long companyId, UserVo user, PageRequest pageRequest,
			Integer filterType);
	
	/**
	 * Takes an Integer index alongside the filter and returns tag statistics as a plain list,
	 * without a ServiceResponse.
	 */
	List<TagStatsResponseVo> getMyFeedbackTagData(Long companyId, User loggedInUser, Integer index,
			FeedbackFilter filter);

}
