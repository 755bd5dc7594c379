package com.lantetia.apps.service;

import com.lantetia.apps.converter.config.ResponseAnswerConverterConfig;
import com.lantetia.apps.converter.config.ResponseConverterConfig;
import com.lantetia.apps.converter.config.ResponseShareConverterConfig;
import com.lantetia.apps.converter.config.SectionScoreConverterConfig;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.persistence.entity.response.ResponseAnswer;
import com.lantetia.apps.persistence.entity.response.ResponseShare;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.workflow.function.form.FormMailActionEnum;
import com.lantetia.apps.vo.DistributionUserResponse;
import com.lantetia.apps.vo.ResponseVo;
import com.lantetia.apps.vo.ShareActionVo;
import com.lantetia.apps.vo.UserVo;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

/**
 * The ResponseService service interface.
 *
 */
@SuppressWarnings({"PMD.TooManyMethods", "PMD.ExcessivePublicCount"})
public interface ResponseService {

    /**
     * Update response sharing.
     *
     * @param companyId the Company id.
     * @param response the Response.
     * @param showMeasure the Boolean flag for showing measure.
     * @return the Response.
     */
    Response updateResponseSharing(Long companyId, Response response, Boolean showMeasure);

    /**
     * Add or update response to the DB.
     *
     * @param companyId the Company id.
     * @param response the Response.
     * @return the Response.
     */
    Response addOrUpdateResponse(Long companyId, Response response);

    /**
     * Add Response share.
     *
     * @param companyId the Company id.
     * @param responseShare the ResponseShare.
     */
    void addResponseShare(Long companyId, ResponseShare responseShare);

    /**
     * Return DistributionUserResponse after successfully executing all the actions.
     *
     * @param companyId the Company id.
     * @param responseVo the ResponseVo.
     * @return the DistributionUserResponse with all the contents of the form.
     */
    ServiceResponse<DistributionUserResponse> executeActions(Long companyId, ResponseVo responseVo);

    /**
     * Get response of the Distribution User form for the user and reviewer.
     *
     * @param companyId the Company id.
     * @param distUserId the DistributionUser id.
     * @param language the language.
     * @return DistributionUserResponse the DistributionUserResponse.
     */
    ServiceResponse<DistributionUserResponse> getFormResponse(Long companyId, Long distUserId, String language);

    /**
     * Return the ResponseAnswer by user id, response id, field section and field.
     *
     * @param responseId the Response id.
     * @param userId the User id.
     * @param fieldId the Field id.
     * @param sectionType the Section type.
     * @return ResponseAnswer the ResponseAnswer.
     */
    ResponseAnswer findResponseAnswer(Long responseId, Long userId, Long fieldId, Long sectionType);
    
    /**
     * Return the ResponseAnswer by user id, response id, field section and field.
     *
     * @param responseId the Response id.
     * @param userId the User id.
     * @param fieldId the Field id.
     * @param sectionType the Section type.
     * @param groupInstance Long the group instance.
     * @return ResponseAnswer the ResponseAnswer.
     */
    ResponseAnswer findResponseAnswer(Long responseId, Long userId, Long fieldId, Long sectionType,
        Long groupInstance);

    /**
     * Send form notification mail to sender and receiver.
     * 
     * @param distributionUser DistributionUser the DistributionUser.
     * @param distribution     Distribution the Distribution.
     * @param language         String the language.
     * @param companyId        Long the company id.
     * @param sender           User the sender.
     * @param actionEnum       FormMailActionEnum the enum for identifying the function call.
     */
	void sendFormNotificationMail(DistributionUser distributionUser, Distribution distribution, String language,
			Long companyId, User sender, FormMailActionEnum actionEnum);

	/**
	 * Excecute form reminder action.
	 * 
	 * @param distributionUser DistributionUser the DistributionUser.
	 * @param distribution     Distribution the Distribution.
	 * @param companyId        Long the company id.
     * @param sender           User the sender.
	 */
	void sendFormReminder(DistributionUser distributionUser, Distribution distribution, Long companyId, User sender);

	/**
	 * Export a distribution in Excel.
	 *
	 * @param distribution Distribution the Distribution.
	 * @param companyId    Long the company id.
	 * @param language     String the language.
	 * @param user         User the User.
	 * @return true if external report is triggered.
	 */
	ServiceResponse<Boolean> exportDistribution(Distribution distribution, User user, Long companyId, String language);

	/**
	 * Export a distribution user in Excel.
	 *
	 * @param distributionUser DistributionUser the DistributionUser.
	 * @param user             User the User.
	 * @param companyId        Long the company id.
	 * @param distribution     Distribution the Distribution.
	 * @param language         String the language.
	 * @return true if data has been exported.
	 */
	@SuppressWarnings("PMD.ExcessiveParameterList")
	ServiceResponse<Boolean> exportDistributionUser(DistributionUser distributionUser, User user, Long companyId,
			Distribution distribution, String language);

	/**
	 * Update the response shares.
	 *
	 * @param companyId Long the company id.
	 * @param shareActionVo ShareActionVo the ShareActionVo.
	 * @param user UserVo the UserVo.
	 * @return ServiceResponse<ShareActionVo> the ServiceResponse<ShareActionVo>.
	 */
	ServiceResponse<ShareActionVo> updateResponseShares(Long companyId, ShareActionVo shareActionVo, UserVo user);

	/**
	 * Get the Response of a user.
	 *
	 * @param companyId Long the company id.
	 * @param userId Long the user id.
	 * @param responseAnswerConverterConfig ResponseAnswerConverterConfig the answer converter config.
	 * @param sectionScoreConverterConfig SectionScoreConverterConfig the section score converter config.
	 * @param responseShareConverterConfig ResponseShareConverterConfig the share converter config.
	 * @param responseConverterConfig ResponseConverterConfig the response converter config.
	 * @return Response the Response.
	 */
	Response getFormResponse(Long companyId, Long userId, ResponseAnswerConverterConfig responseAnswerConverterConfig,
			SectionScoreConverterConfig sectionScoreConverterConfig, ResponseShareConverterConfig responseShareConverterConfig,
			ResponseConverterConfig responseConverterConfig);

	/**
	 * Generate report data for distribution.
	 *
	 * @param companyId Long the company id.
	 * @param user User the User.
	 * @param distributionIds List<Long> the distribution ids.
	 * @param userIds List<Long> the list of user ids.
	 * @param reportId Integer the report id.
	 * @return ServiceResponse<ReportData> the ServiceResponse<ReportData>.
	 */
	ServiceResponse<ReportData> generateDistributionReportsData(Long companyId, User user, List<Long> distributionIds,
			List<Long> userIds, Integer reportId);

	/**
	 * Genrate the form 360 reports data.
	 * @param companyId Long the company id.
	 * @param user User the User.
	 * @param distributionIds List<Long> the distribution ids.
	 * @param userIds List<Long> the user ids.
	 * @param type Integer the report type.
	 * @return ServiceResponse<ReportData> the ServiceResponse with ReportData.
	 */
	@SuppressWarnings("PMD.ExcessiveParameterList")
	ServiceResponse<ReportData> generateForm360ReportsData(Long companyId, User user, List<Long> distributionIds,
			List<Long> userIds, Integer type);

	/**
	 * Get report comments.
	 * @param companyId Long the company id.
	 * @param user User the User.
	 * @param distIds List<Long> the distribution ids.
	 * @param userIds List<Long> the user ids.
	 * @param sectionType Integer the section type.
	 * @param page Integer the page.
	 * @param fieldId Long the field id.
	 * @param pageable Pageable
	 * @return Page<ResponseAnswer> the Page of ResponseAnswer.
	 */
	Page<ResponseAnswer> getReportFieldComments(Long companyId, User user, List<Long> distIds, List<Long> userIds,
			Integer sectionType, Integer page, Long fieldId, Pageable pageable);

	/**
	 * get 360 report comments.
	 * @param companyId Long the company id.
	 * @param user User the User.
	 * @param userId Long the user id.
	 * @param distIds List<Long> the distribution ids.
	 * @param sectionId Integer the section id.
	 * @param fieldId Long the field id.
	 * @param pageable Pageable
	 * @return Page<ResponseAnswer> the Page of ResponseAnswer.
	 */
	@SuppressWarnings("PMD.ExcessiveParameterList")
	Page<ResponseAnswer> get360ReportComments(Long companyId, User user, Long userId, List<Long> distIds, Integer sectionId,
			Long fieldId, PageRequest pageable);

	// Return the answers of a response, shaped by the converter config.
	List<ResponseAnswer> getResponseAnswers(Long companyId, Long responseId, ResponseAnswerConverterConfig converterConfig);
	
	// Return answers of the response that are duplicates; the rule for what counts as a duplicate
	// belongs to the implementation.
	List<ResponseAnswer> getDuplicateResponseAnswers(Long responseId);

	// Unlike findResponseAnswer, this may return several matches for the same user, field and
	// section, for example one for each group instance.
	List<ResponseAnswer> findResponseAnswers(Long companyId, Long userId, Long responseId, Long fieldId, Long sectionType,
			ResponseAnswerConverterConfig converterConfig);

	// Delete one answer by id within a company.
	void deleteAnswerById(Long companyId, Long id);


}
