package com.lantetia.apps.service;

import com.lantetia.apps.converter.config.CustomFieldConverterConfig;
import com.lantetia.apps.converter.config.KeyResultActionConverterConfig;
import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveCommentConverterConfig;
import com.lantetia.apps.enums.TodoStatusEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.persistence.entity.objective.KeyResultLink;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.UIAction;
import com.lantetia.apps.vo.jira.Issue;
import com.lantetia.apps.vo.objective.CommentFilter;
import com.lantetia.apps.vo.objective.KeyResultActionVo;
import com.lantetia.apps.vo.objective.KeyResultConfigurationVo;
import com.lantetia.apps.vo.objective.KeyResultFilter;
import com.lantetia.apps.vo.objective.KeyResultProgConfigVo;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.lantetia.apps.vo.objective.OkrProgressTrackResponse;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

public interface KeyResultService {
	/**
	 * Add new KeyResult
	 *
	 * @param companyId
	 * @param user
	 * @param keyResult
	 * @return
	 */
	ServiceResponse<KeyResult> add(Long companyId, User user, KeyResultVo keyResult);

	/**
	 * Bulk form of add for key results that come from Jira issues, with one KeyResultVo per issue.
	 */
	ServiceResponse<KeyResult> addJiraIssues(Long companyId, User user, List<KeyResultVo> keyResultVoList);
	
	/**
	 * Returns plain entities with no ServiceResponse wrapper, so there is no outcome message
	 * alongside the list.
	 */
	List<KeyResult> getJiraIssues(Long companyId, User user, Long objectiveId);

	/**
	 * Deletes one key result within the company, with the outcome wrapped as
	 * ServiceResponse<Boolean>.
	 */
	ServiceResponse<Boolean> delete(Long companyId, User user, Long keyResultId);

	/**
	 * As with add, the target key result is identified from inside the KeyResultVo.
	 */
	ServiceResponse<KeyResult> update(Long companyId, User user, KeyResultVo keyResult);

	/**
	 * Lookup without a user; an absent key result comes back as an empty Optional, not as a
	 * ServiceResponse.
	 */
	Optional<KeyResult> findById(Long companyId, Long keyResultId);

	/**
	 * The user-scoped lookup; includeDeleted makes it possible to also fetch a key result that has
	 * been deleted.
	 */
	ServiceResponse<KeyResult> findById(Long companyId, User user, Long keyResultId, boolean includeDeleted);
	
	/**
	 * Get the number of key results under a company and objective
	 * @param companyId the id of company under which this objective is created
	 * @param objectiveId the id of objective for which number of key results will be determined
	 * @return the number of key results
	 */
	Long getKeyResultCount(Long companyId, Long objectiveId);
	
	/**
	 * Get max key result index number of an objective
	 * @param companyId the id of company under which this objective is created
	 * @param objectiveId the id of objective for which max index number will be determined
	 * @return the max key result index number
	 */
	Integer getKrMaxIndexNumber(Long companyId, Long objectiveId);
	
	/**
	 * Get all key results of an objective
	 * @param companyId the id of company under which this objective is created
	 * @param objectiveId the id of objective for which key results will be returned
	 * @return list of key results
	 */
	List<KeyResult> getKeyResults(Long companyId, Long objectiveId);
	
	/**
	 * Punch in current value
	 * @param companyId the id of company under which we will search for cycle
	 * @param user the user who will be given ownership
	 * @param objectiveId the id of objective that will contain key result
	 * @param keyResultId the id of key result in which punch in will happen
	 * @param cycleId 
	 * @param comment the punch in comment
	 * @param status ok/off track/less confidence
	 * @param progress progress
	 * @param onTrack 
	 * @param checkedIn punch in to be published or not
	 * @return true if validation success otherwise false
	 */
	ServiceResponse<Boolean> punchIn(Long companyId, User user, Long keyResultId, Long objectiveId, Long cycleId, Boolean checkedIn, 
										String comment, String status, Boolean onTrack, Double progress, Double confidence);
	
	/**
	 * Get key results where jira issue is added
	 * @param Long companyId
	 * @param Long issueId
	 * @return KeyResults list
	 */
	List<KeyResult> getIssueContainedKeyResults(Long companyId, Long issueId, KeyResultConverterConfig converterConfig);
	
	
	/**
	 * converterConfig controls which associations are filled on the returned KeyResult.
	 */
	ServiceResponse<KeyResult> findKeyResultDetails(Long companyId, Long keyResultId, User user, KeyResultConverterConfig converterConfig);

	/**
	 * Get key result actions where jira issue is added
	 * @param Long companyId
	 * @param Long issueId
	 * @param actionConverterConfig 
	 * @return KeyResultActions list
	 */
	List<KeyResultAction> getIssueContainedKeyResultActions(Long companyId, Long issueId, KeyResultActionConverterConfig actionConverterConfig);
	
	/**
	 * Get key results where jira issue is added
	 * @param Long companyId
	 * @param String issueKey
	 * @param keyResultConverterConfig 
	 * @return KeyResults list
	 */
	List<KeyResult> getIssueContainedKeyResults(Long companyId, String issueKey, KeyResultConverterConfig keyResultConverterConfig);

	/**
	 * Get key result actions where jira issue is added
	 * @param Long companyId
	 * @param String issueKey
	 * @param keyResultActionConverterConfig 
	 * @return KeyResultActions list
	 */
	List<KeyResultAction> getIssueContainedKeyResultActions(Long companyId, String issueKey, KeyResultActionConverterConfig keyResultActionConverterConfig);

	/**
	 * Adds Jira issues as actions under the key result krId; one KeyResultActionVo per issue, and
	 * all created actions are returned together.
	 */
	ServiceResponse<List<KeyResultAction>> addJiraIssueActions(Long companyId, User user, Long krId, List<KeyResultActionVo> keyResultActionVos);

	/**
	 * Takes no user, unlike deleteAction(companyId, user, id), and returns the action itself
	 * rather than a ServiceResponse.
	 */
	KeyResultAction updateAction(Long companyId, KeyResultActionVo keyResultActionVo);

	/**
	 * User-scoped delete by action id; the overload deleteAction(companyId, issueId) instead takes
	 * an issue id and has no user.
	 */
	ServiceResponse<Boolean> deleteAction(Long companyId, User user, Long keyResultActionId);
	
	/**
	 * Get key result action by Id
	 *
	 * @param companyId the company id
	 * @param keyResultActionId the key result action id
	 * @param keyResultActionConverterConfig 
	 * @return KeyResultAction
	 */
	KeyResultAction findActionById(Long companyId, Long keyResultActionId, KeyResultActionConverterConfig keyResultActionConverterConfig);
	
	/**
	 * Get actions of a key result
	 * @param Long companyId
	 * @param Long keyResultId
	 * @return KeyResultActions list
	 */
	List<KeyResultAction> getActions(Long companyId, Long keyResultId);

	/**
	 * Get key result comments.
	 *
	 * @param keyResultId              the key result id
	 * @param user                     the user
	 * @param pageRequest              the page request
	 * @param commentFilter 
	 * @param commentConverterConfig 
	 * @return the key result comments
	 */
	Page<ObjectiveComment> getKeyResultComments(Long keyResultId, User user, PageRequest pageRequest,
			CommentFilter commentFilter, ObjectiveCommentConverterConfig commentConverterConfig);

	/**
	 * @param companyId
	 * @param user
	 * @param targetObjectiveId
	 * @param jql
	 * @param description
	 * @param keyResultId
	 * @return
	 */
	ServiceResponse<KeyResult> addJqlKeyResult(Long companyId, User user, Long targetObjectiveId, String jql, String description, Long keyResultId);

	/**
	 * Action form of addJqlKeyResult: it attaches a JQL-based action to an existing key result.
	 */
	ServiceResponse<KeyResultAction> addJqlAction(Long companyId, User user, Long keyResultId, String jql, String description);

	/**
	 * Saves settings carried by KeyResultConfigurationVo for the company; the Boolean reports the
	 * outcome.
	 */
	ServiceResponse<Boolean> saveKeyResultConfiguration(Long companyId, User user, KeyResultConfigurationVo krConfigurationVo);

	/**
	 * @param companyId
	 * @param issue
	 * @return
	 */
	double calculateEpicIssueProgress(Long companyId, Issue issue);
	
	/**
	 * @param companyId
	 * @param issue
	 * @return
	 */
	double calculateIssueProgress(Long companyId, Issue issue);

	/**
	 * @param companyId
	 * @return
	 */
	List<KeyResult> getAllJqlKeyResult(Long companyId);

	/**
	 * @param companyId
	 * @param user
	 * @param keyResultVo
	 * @return
	 */
	ServiceResponse<KeyResult> saveKrReminder(Long companyId, User user, KeyResultVo keyResultVo);

	/**
	 * Find kr reminder list
	 *
	 * @param reminderDate the reminder date
	 * @param companyIds the company ids
	 * @param userIds the user ids
	 * @param krIds the kr ids
	 * @param objIds the obj ids
	 * @param krConverterConfig the kr converter config
	 * @return the key result list
	 */
	List<KeyResult> findKrReminderList(Date reminderDate, List<Long> companyIds, List<Long> userIds, List<Long> krIds,
			List<Long> objIds, KeyResultConverterConfig krConverterConfig);

	/**
	 * Sets the kr next reminder.
	 *
	 * @param companyId the company id
	 * @param keyResultVo the key result vo
	 * @return the key result
	 */
	KeyResult setKrNextReminder(Long companyId, KeyResultVo keyResultVo);
	
	/**
	 * Find all key results.
	 *
	 * @param companyId the company id
	 * @param keyResultIds the key result ids
	 * @param keyResultEnabled the key result enabled
	 * @param keyResultConverterConfig
	 * @param pageable the pageable
	 * 
	 * @return the Page<KeyResult keyResults>
	 */
	Page<KeyResult> findAll(Long companyId, List<Long> keyResultIds, boolean keyResultEnabled, 
			KeyResultConverterConfig keyResultConverterConfig, Pageable pageable);

	/**
	 * @param companyId
	 * @param user
	 * @param objectiveId
	 * @param keyResultVos
	 * @return
	 */
	ServiceResponse<Boolean> updateKrSequence(Long companyId, User user, Long objectiveId, List<KeyResultVo> keyResultVos);

	/**
	 * @param companyId
	 * @param user
	 * @param keyResultVo
	 * @return
	 */
	ServiceResponse<KeyResult> updateKrWeight(Long companyId, User user, KeyResultVo keyResultVo);

	/**
	 * Get KR list by issue ID
	 * @param companyId 
	 * @param issueIds
	 * @return KR list
	 */
	public List<KeyResult> getAllByIssueId(Long companyId, List<Long> issueIds);

	/**
	 * @param companyId
	 * @param user
	 * @param searchUserId
	 * @param cycleId
	 * @return
	 */
	List<KeyResult> findKrListForLinkAsAnAction(Long companyId, User user, Long searchUserId, Long cycleId);

	/**
	 * Pages key results related to the given issue id, scoped by user.
	 */
	Page<KeyResult> findKrListByIssueAction(Long companyId, User user, Long issueId, Pageable pageable);

	/**
	 * Returns progress tracking data for a single objective.
	 */
	OkrProgressTrackResponse getProgressTrackData(Long companyId, User user, Long objectiveId);

	/**
	 * The tree comes back as an untyped map, so callers depend on its key names.
	 */
	Map<String, Object> getAlignmentTree(Long companyId, User user, Long goalId);

	/**
	 * Takes Date and User objects, not ids, for the new due date and assignee of the given issue.
	 */
	public void updateIssueDueDateOwner(Long companyId, Long issueId, Date dueDate, User assignee);
	
	/**
	 * Filters grades by cycle, team and user; passcode is passed as a Long.
	 */
	public List<ObjectiveGrade> getGrades(Long companyId, Long cycleId, Long teamId, Long userId, Long passcode);

	/**
	 * The confidence score value and the key result it belongs to are read from the KeyResultVo.
	 */
	ServiceResponse<KeyResult>  updateConfidenceScore(Long companyId, User user,
			KeyResultVo keyResultVo);

	/**
	 * @param companyId
	 * @param objectiveId
	 * @param confStatus
	 * @param conScore
	 */
	public void updateKrsConfStatusAndScore(Long companyId, Long objectiveId, Integer confStatus, Double conScore);

	/**
	 * @param companyId
	 * @param user
	 * @return
	 */
	public Long getDashboardKrCount(Long companyId, User user);

	/**
	 * @param companyId
	 * @param user
	 * @param krFilter
	 * @return
	 */
	List<KeyResult> searchKrPicker(Long companyId, User user, KeyResultFilter krFilter);

	/**
	 * @param companyId
	 * @param krIds
	 * @param convertConfig
	 * @return
	 */
	List<KeyResult> findByIds(Long companyId, Set<Long> krIds, KeyResultConverterConfig convertConfig);

	/**
	 * @param companyId
	 * @param krIds
	 * @return
	 */
	Map<Long, List<KeyResultAction>> getBulkActions(Long companyId, Set<Long> krIds);

	/**
	 * @param companyId
	 * @param objectiveId
	 * @param user
	 * @param krFilter 
	 * @param pageRequest 
	 * @return
	 */
	Page<KeyResult> getObjKeyResults(Long companyId, Long objectiveId, User user, KeyResultFilter krFilter, PageRequest pageRequest);

	/**
	 * @param issue
	 * @param companyId
	 * @param weight
	 * @param companyDefault
	 */
	double getWeightageFieldValue(Issue issue, Long companyId, double weight, boolean companyDefault);

	/**
	 * @param issue
	 * @param companyId
	 * @param objectiveProgress 
	 */
	double getProgressFieldValue(Issue issue, Long companyId, Double objectiveProgress);

	/**
	 * @param companyId
	 * @param keyResultVo
	 * @param converterConfig
	 * @param isMultipleProjectAvail 
	 */
	void updateIssueKr(Long companyId, KeyResultVo keyResultVo, KeyResultConverterConfig converterConfig,
			boolean isMultipleProjectAvail);

	/**
	 * @param companyId
	 * @param krId
	 */
	void deleteIssueKr(Long companyId, Long krId);

	/**
	 * @param companyId
	 * @param issueId
	 */
	void deleteAction(Long companyId, Long issueId);

	/**
	 * @param companyId
	 * @param user
	 * @param krId
	 * @return
	 */
	UIAction getUIAction(Long companyId, User user, Long krId);

	/**
	 * @param companyId
	 * @param user
	 * @param krId
	 * @return
	 */
	ServiceResponse<KeyResult> refreshJql(Long companyId, User user, Long krId);

	/**
	 * @param companyId
	 * @param user
	 * @param keyResultid
	 * @param objectiveVo
	 * @return
	 */
	ServiceResponse<KeyResult> moveKeyResult(Long companyId, User user, Long keyResultid, ObjectiveVo objectiveVo);

	/**
	 * @param companyId
	 * @param keyResult
	 * @param isMultipleProjectAvail
	 */
	void updateMetricToDoProgress(Long companyId, KeyResult keyResult, boolean isMultipleProjectAvail);

	/**
	 * @param companyId
	 * @param metric
	 */
	void updateAllMetricProgress(Long companyId, String metric);

	/**
	 * @param companyId
	 * @param user
	 * @param keyResultVo
	 * @param isMultipleProjectAvail
	 */
	void setKrReminder(Long companyId, User user, KeyResultVo keyResultVo, boolean isMultipleProjectAvail);

	/**
	 * @param companyId
	 * @param keyResultVo
	 * @param isMultipleProjectAvail
	 * @return 
	 */
	KeyResult updateKrIssueDetails(Long companyId, KeyResultVo keyResultVo, boolean isMultipleProjectAvail);

	/**
	 * @param companyId
	 * @param keyResultActionVo
	 * @param isMultipleProjectAvail
	 * @return
	 */
	KeyResultAction updateActionIssueDetails(Long companyId, KeyResultActionVo keyResultActionVo, boolean isMultipleProjectAvail);

	/**
	 * @param pageable
	 * @return
	 */
	Page<KeyResultAction> findAllActions(Long companyId, Pageable pageable);

	/**
	 * @param companyId
	 * @param jiraIssueId
	 * @param eventEnum
	 */
	void updateToDoStatus(Long companyId, Long jiraIssueId, TodoStatusEnum eventEnum);

	/**
	 * @param companyId
	 * @param keyResults
	 * @param krProgressMap 
	 * @param krLinkableIssueMap 
	 * @param isMultipleProjectAvail
	 */
	void updateIssueKrProgress(Long companyId, List<KeyResult> keyResults, Map<Long, Double> krProgressMap, Map<Long, Issue> krLinkableIssueMap, boolean isMultipleProjectAvail);

	/**
	 * @param companyId
	 * @param keyResult
	 * @param krProgressMap 
	 * @param isMultipleProjectAvail
	 */
	void updateJqlKrProgress(Long companyId, KeyResult keyResult, Map<Long, Double> krProgressMap, boolean isMultipleProjectAvail);

	/**
	 * @param companyId
	 * @param user
	 * @param keyResultId
	 * @return
	 */
	ServiceResponse<Boolean> refreshProgress(Long companyId, User user, Long keyResultId);

	/**
	 * @param companyId
	 * @param keyResultId
	 * @param enabled
	 * @param required
	 * @param converterConfig 
	 * @return
	 */
	List<CustomField> getKrCustomFields(Long companyId, Boolean enabled, Boolean required, Long keyResultId, CustomFieldConverterConfig converterConfig);

	/**
	 * @param companyId
	 * @param entity
	 * @param objectiveVo
	 * @param existingObjectiveVo
	 */
	void updateProgressCalculation(Long companyId, KeyResult entity, KeyResultVo objectiveVo,
			KeyResultProgConfigVo existingObjectiveVo);

	/**
	 * @param companyId
	 * @param keyResultId
	 * @param config
	 * @return
	 */
	List<KeyResultLink> getChildLinks(Long companyId, Long keyResultId, KeyResultConverterConfig config);

	/**
	 * @param companyId
	 * @param keyResultId
	 * @param config
	 * @return
	 */
	List<KeyResultLink> getParentLinks(Long companyId, Long keyResultId, KeyResultConverterConfig config);

	/**
	 * @param companyId
	 * @param user
	 * @param keyResultId
	 * @param pageable
	 * @return
	 */
	Page<KeyResult> getLinkedKeyResults(Long companyId, User user, Long keyResultId, Pageable pageable);

	/**
	 * @param companyId
	 * @param user
	 * @param keyResultId
	 * @param pageable
	 * @return Page<KeyResult>
	 */
	Page<KeyResult> getParentLinkedKeyResults(Long companyId, User user, Long keyResultId, Pageable pageable);

	/**
	 * Find Linked Action issue Ids by cycle IDs
	 *
	 * @param companyId the company id
	 * @param cycleId the cycle ID
	 * @return LinkedKrIssue List
	 */
	List<Long> findLinkedActionIssueIdsByCycle(Long companyId, Long cycleId);
	
	/**
	 * Find Linked Kr issue Ids by cycle IDs
	 *
	 * @param companyId the company id
	 * @param cycleId the cycle ID
	 * @return LinkedKrIssue List
	 */
	List<Long> findLinkedIssueIdsByCycle(Long companyId, Long cycleId);
	
	/**
	 * Find linked action issue Ids by Objective IDs
	 *
	 * @param companyId the companyId
	 * @param objIds the objective Ids
	 * @param pageable the page information
	 * @return linked action issue Ids page
	 */
	Page<Long> findLinkedActionIssueIdsByObjectiveIds(Long companyId, List<Long> objIds, Pageable pageable);
	
	/**
	 * Find linked KR issue Ids by Objective IDs
	 *
	 * @param companyId the companyId
	 * @param objIds the objective Ids
	 * @param pageable the page information
	 * @return linked KR issue Ids page
	 */
	Page<Long> findLinkedIssueIdsByObjectiveIds(Long companyId, List<Long> objIds, Pageable pageable);
	
}
