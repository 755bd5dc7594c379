package com.lantetia.apps.service;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.form.Field;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.persistence.entity.response.ResponseShare;
import com.lantetia.apps.persistence.entity.workflow.WorkflowEntry;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.ActionVo;
import com.lantetia.apps.vo.FormFilter;
import com.lantetia.apps.vo.FormHistoryVo;
import com.lantetia.apps.vo.FormLabelVo;
import com.lantetia.apps.vo.FormVo;
import com.lantetia.apps.vo.directory.UsageReportVo;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * The Form Service interface.
 *
 */
public interface FormService {

	/**
	 * Create a Form for a User.
	 *
	 * @param companyId the Company id
	 * @param user the User for whom to create the Form
	 * @param formVo the Form Vo instance
	 * @return the Form created
	 */
	ServiceResponse<Form> create(Long companyId, User user, FormVo formVo);

	/**
	 * Return the Forms for a User.
	 * 
	 * @param companyId the Company id
	 * @param user the User for whom to get the Forms
	 * @param pageable the page Request
	 * @param filter the filter
	 * @return the Forms found
	 */
	Page<Form> findAll(Long companyId, User user, Pageable pageable, FormFilter filter);

	/**
	 * Create a Form.
	 *
	 * @param companyId the Company id
	 * @param formVo the Form Vo instance
	 * @return the Form created
	 */
	ServiceResponse<Form> create(Long companyId, FormVo formVo);

	/**
	 * Assign user form to hr reviewers.
	 * 
	 * @param companyId  the Company id.
	 * @param distUserId the DistributionUser id.
	 */
	void assignToHr(Long companyId, Long distUserId);

	/**
	 * Assign user form to Reviewer of current step.
	 * 
	 * @param companyId  the Company id.
	 * @param distUserId the DistributionUser id.
	 */
	void assignToReviewer(Long companyId, Long distUserId);

	/**
	 * Assign user form to Reviewers manager.
	 * 
	 * @param companyId  the Company id.
	 * @param distUserId the DistributionUser id.
	 */
	DistributionUser assignToReviewerManager(Long companyId, Long distUserId);
	
	/**
	 * Assign user form to creator of current distribution.
	 * 
	 * @param companyId  the Company id.
	 * @param distUserId the DistributionUser id.
	 */
	DistributionUser assignToCreator(Long companyId, Long distUserId);

	/**
	 * Assign user form to user which it belongs.
	 * 
	 * @param companyId  the Company id.
	 * @param distUserId the DistributionUser id.
	 */
	void assignToAboutUser(Long companyId, Long distUserId);

	/**
	 * Close DistributionUser of current step.
	 * 
	 * @param companyId  the Company id.
	 * @param action     the Action string.
	 * @param distUserId the DistributionUser id.
	 */
	void closeDistUser(Long companyId, String action, Long distUserId);

	/**
	 * Open DistributionUser of current step.
	 * 
	 * @param companyId  the Company id.
	 * @param action     the Action string.
	 * @param distUserId the DistributionUser id.
	 * @param dueDate    the Due date.
	 */
	void openDistUser(Long companyId, String action, Long distUserId, Date dueDate);

	/**
	 * Set status of current step user.
	 * 
	 * @param companyId  the Company id.
	 * @param status     the Status.
	 * @param distUserId the DistributionUser id.
	 */
	void setAboutUserStatus(Long companyId, Long distUserId, Integer status);

	/**
	 * Set status of Distribution .
	 * 
	 * @param companyId      the Company id.
	 * @param status         the Status.
	 * @param distributionId the Distribution id.
	 */
	void setDistributionStatus(Long companyId, Long distributionId, Integer status);

	/**
	 * Set status of current step user.
	 * 
	 * @param companyId  the Company id.
	 * @param status     the Status.
	 * @param distUserId the DistributionUser id.
	 * @param remarks    the Remarks.
	 */
	void setDistributionUserStatus(Long companyId, Long distUserId, Integer status, String remarks);

	/**
	 * Return the ResponseShares of a DistributionUser.
	 * 
	 * @param companyId  the Company id.
	 * @param distUserId the DistributionUser id.
	 * @return the list of ResponseShares
	 */
	List<ResponseShare> getResponseShareList(Long companyId, Long distUserId);

	/**
	 * Set reviewer status for reviewers of current step.
	 * 
	 * @param companyId  the Company id.
	 * @param status     the Status.
	 * @param distUserId the DistributionUser id.
	 */
	void setReviewerStatus(Long companyId, Integer status, Long distUserId);

	/**
	 * Create a category for a User.
	 *
	 * @param companyId the Company id
	 * @param user the User for whom to create the Category
	 * @param labelVo the Category Vo instance
	 * @return the Category created
	 */
	ServiceResponse<Form> createCategorie(Long companyId, User user, FormLabelVo labelVo);

	
	/**
	 * Update DistributionUser .
	 * 
	 * @param companyId        the Company id.
	 * @param distributionUser the DistributionUser.
	 */
	void updateDistributionUser(Long companyId, DistributionUser distributionUser);

	/**
	 * Return a WorkflowEntry by id.
	 *
	 * @param entryId the Workflow entry id
	 * @return the WorkflowEntry found
	 */
	public WorkflowEntry getWorkflowEntry(Long entryId);

	/**
	 * Return the List of Fields by Distribution id.
	 * 
	 * @param companyId the Company id
	 * @param distId the Distribution id
	 * @return the list of Fields
	 */
	List<Field> getFieldsByDistId(Long companyId, Long distId);

	/**
	 * Return the Form for an User.
	 *
	 * @param companyId the Company id
	 * @param user the User requesting the Form
	 * @param formId the Form id
	 * @param distId the Distribution id
	 * @return the FormVo found or an error in the response
	 */
	ServiceResponse<FormVo> getDefaultForm(Long companyId, User user, Long formId, Long distId);

	/**
	 * Return the Form contents for an User.
	 *
	 * @param companyId the Company id
	 * @param user the User requesting the Form
	 * @param distUserId the DistributionUser id
	 * @return the Form found or an error in the response
	 */
	ServiceResponse<Form> getFormContents(Long companyId, User user, Long distUserId);

	/**
	 * Return list of the actions.
	 *
	 * @param distUser the DistributionUser
	 * @param companyId the Company id
	 * @param action the String action
	 * @return the list of ActionVo
	 */
	List<ActionVo> getActionList(DistributionUser distUser, String action, Long companyId);

	/**
	 * Get history of form for client.
	 * 
	 * @param companyId the Company id
	 * @param distUser  the DistributionUser
	 * @param language  the language
	 * @param ascSort   the flag for ascending sort
	 * @return the list of FormHistoryVo
	 */
	List<FormHistoryVo> getHistoryActivityLogs(Long companyId, DistributionUser distUser, String language, boolean ascSort);

	/**
	 * Return the Form for Form entry choice.
	 * 
	 * @param companyId the Company id
	 * @param user    the User searching the Forms
	 * @param pageReq the Page Request
	 * @param keyword the keyword
	 * @return the Forms matching the keyword
	 */
	Page<Form> searchFormsForPicker(Long companyId, User user, Pageable pageReq, String keyword);

	/**
	 * Return the Form with fields by id for a User.
	 * 
	 * @param companyId the Company id
	 * @param formId the Form id
	 * @return the Form found
	 */
	ServiceResponse<Form> getFormWithFields(Long companyId, Long formId);

	/**
	 * Find Forms by template type.
	 * 
	 * @param companyId    the Company id.
	 * @param templateType the Template type.
	 * @param stepList     the list of steps.
	 * @return the list of Forms
	 */
	List<Form> findByTemplateType(Long companyId, String templateType, List<Integer> stepList);

	/**
	 * Update the Form.
	 * 
	 * @param companyId   the Company id
	 * @param user        the User updating the Form
	 * @param formVo      the Form Vo instance
	 * @param ignoreTimer the flag to ignore the timer
	 * @return the Form updated
	 */
	ServiceResponse<Form> update(Long companyId, User user, FormVo formVo, boolean ignoreTimer);

	/**
	 * Get Reports.
	 * 
	 * @param companyId   the company id.
	 * @param fromDate    the from date.
	 * @param toDate      the to date.
	 * @param mapUserDeps the Map user VO.
	 * @return the user Reports.
	 */
	Map<Long, UsageReportVo> getReport(Long companyId, Date fromDate, Date toDate, Map<Long, UsageReportVo> mapUserDeps);

	/**
	 * Return a Form by id.
	 *
	 * @param companyId the Company id
	 * @param formId the Form id
	 * @return the Form found
	 */
	public Form findById(Long companyId, Long formId);

	/**
	 * Return the URL of the attachment file.
	 *
	 * @param companyId the Company id
	 * @param fileName the name of the file
	 * @param folder the folder of the file
	 * @return the URL of the file
	 */
	ServiceResponse<String> getAttachmentUrl(Long companyId, String fileName, String folder);

	/***
	 * Page find fields by type.
	 * 
	 * @param companyId the Company id.
	 * @param type      the String type.
	 * @param pageReq   the PageRequest.
	 * @return the Page of Fields.
	 */
	public Page<Field> findFieldsByType(Long companyId, String type, Pageable pageReq);

	/**
	 * Update a Field.
	 * 
	 * @param companyId the Company id
	 * @param field     the Field.
	 */
	void updateField(Long companyId, Field field);

	/**
	 * Share the form with different users.
	 * 
	 * @param companyId the Company id.
	 * @param user      the User sharing the Form
	 * @param formId    the Form id
	 * @param users     the List of users
	 * @return the Form with shares
	 */
	ServiceResponse<Form> share(Long companyId, User user, Long formId, List<User> users);

	/**
	 * Delete a distribution.
	 * @param companyId the Company id.
	 * @param user the User
	 * @param distId the Distribution id.
	 * @return the ServiceResponse, of type Boolean.
	 */
	ServiceResponse<Boolean> delete(Long companyId, User user, Long distId);
}
