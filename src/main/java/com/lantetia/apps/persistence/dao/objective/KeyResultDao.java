/*
 * DAO contract for key results and the data attached to them: actions, links to other key results,
 * progress configs, grades and sequence history. Almost every method takes the company id first,
 * to scope it to one company. The exception is findKrReminderList, which takes lists of company
 * ids instead. Two default methods turn a bulk count map into a single count, so implementations
 * only need to provide the bulk queries.
 */
package com.lantetia.apps.persistence.dao.objective;

import com.lantetia.apps.converter.config.KeyResultActionConverterConfig;
import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.KeyResultProgConfigConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveGradeConverterConfig;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.persistence.entity.objective.KeyResultLink;
import com.lantetia.apps.persistence.entity.objective.KeyResultProgConfig;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.vo.objective.KeyResultActionVo;
import com.lantetia.apps.vo.objective.KeyResultFilter;
import com.lantetia.apps.vo.objective.KeyResultProgConfigVo;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.lantetia.apps.vo.objective.ViewPermFilter;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

public interface KeyResultDao<T extends KeyResult> {
	/**
	 * Both add and update take a converter config, which controls how the returned key result is
	 * built.
	 */
	KeyResult add(Long companyId, KeyResultVo keyResultVo, KeyResultConverterConfig keyResultConverterConfig);
	KeyResult update(Long companyId, KeyResultVo keyResultVo, KeyResultConverterConfig keyResultConverterConfig);
	void delete(Long companyId, KeyResult keyResultVo);
	Optional<KeyResult> findById(Long companyId, Long keyResultId);
	/**
	 * Wraps the one objective id in a single-element list and uses the bulk query. For objective
	 * 42, getBulkKRCount(companyId, [42]) is called, and a map with no entry for 42 gives 0
	 * instead of null.
	 */
	default Long getKeyResultCount(Long companyId, Long objectiveId) {
		Map<Long, Long> result = getBulkKRCount(companyId, Arrays.asList(new Long[] { objectiveId }));
		return result.getOrDefault(objectiveId, 0L);
	}
	Map<Long, Long> getBulkKRCount(Long companyId, List<Long> objectiveIds);
	Integer getKrMaxIndexNumber(Long companyId, Long objectiveId);
	List<KeyResult> getKeyResults(Long companyId, Long objectiveId);
	List<KeyResult> getJiraIssues(Long companyId, Long objectiveId);
	/**
	 * There are two overloads: one finds key results by numeric issue id, the other by issue key.
	 */
	List<KeyResult> getIssueContainedKeyResults(Long companyId, Long issueId, KeyResultConverterConfig keyResultConverterConfig);
	List<KeyResult> getIssueContainedKeyResults(Long companyId, String issueKey, KeyResultConverterConfig keyResultConverterConfig);
	/**
	 * Same pair of overloads for actions, by issue id or by issue key.
	 */
	List<KeyResultAction> getIssueContainedKeyResultActions(Long companyId, Long issueId, KeyResultActionConverterConfig keyResultActionConverterConfig);
	List<KeyResultAction> getIssueContainedKeyResultActions(Long companyId, String issueKey, KeyResultActionConverterConfig keyResultActionConverterConfig);
	KeyResultAction addAction(Long companyId, KeyResultActionVo keyResultActionVo, KeyResultActionConverterConfig keyResultActionConverterConfig);
	void deleteAction(Long companyId, KeyResultAction keyResultAction);
	KeyResultAction findActionById(Long companyId, Long actionId, KeyResultActionConverterConfig configConfig);
	KeyResultAction updateAction(Long companyId, KeyResultActionVo keyResultActionVo);
	List<KeyResultAction> getActions(Long companyId, Long keyResultId);
	/**
	 * Same pattern as getKeyResultCount: one key result id goes to getBulkActionCount, and a
	 * missing entry returns 0.
	 */
	default Long getActionsCount(Long companyId, Long keyResultId) {
		Map<Long, Long> result = getBulkActionCount(companyId, Arrays.asList(new Long[] { keyResultId }));
		return result.getOrDefault(keyResultId, 0L);
	}
	Map<Long, Long> getBulkActionCount(Long companyId, List<Long> keyResultIds);
	/**
	 * Grades can be narrowed by objective, cycle, team and user ids.
	 */
	List<ObjectiveGrade> getGrades(Long companyId, Long objectiveId, Long cycleId, Long teamId, Long userId, ObjectiveGradeConverterConfig converterConfig);
	List<KeyResult> getAllJqlKeyResult(Long companyId, KeyResultConverterConfig converterConfig);
	/**
	 * Not scoped to one company: takes a date and lists of company, objective, user and team ids.
	 */
	List<KeyResult> findKrReminderList(Date date, List<Long> companyIds,
			List<Long> objectiveIds, List<Long> userIds, List<Long> teamIds, KeyResultConverterConfig converterConfig);
	/**
	 * Returns one page of key results, leaving out the listed objective types; activeOnly is
	 * passed through as a filter.
	 */
	Page<KeyResult> findAll(Long companyId, List<Long> ignoreObejctiveTypeList, boolean activeOnly, KeyResultConverterConfig config, Pageable pageable);
    Boolean getIfIssueExists(Long companyId, Long issueId, Long objectiveId);
	List<KeyResult> getAllByIssueId(Long companyId, List<Long> keyResultIds, KeyResultConverterConfig converterConfig);
	KeyResult updateKrSequence(Long companyId, KeyResultVo keyResultVo);
	KeyResult updateKrWeightage(Long companyId, KeyResultVo keyResultVo);
	/**
	 * Takes both the current user's id and the User entity, plus a view permission filter.
	 */
	List<KeyResult> findKrListForLinkAsAnAction(Long companyId, Long issueId, List<Long> linkedKrIds,
			Long currentUserId, User currentUser, ViewPermFilter filter);

	Page<KeyResult> findKrListByIssueAction(Long companyId, List<Long> krIds, Long userId, User user,
			ViewPermFilter filter, Pageable pageRequest);

	/**
	 * Receives the key result order before and after a change, for the given objective.
	 */
	void logKRSequenceHistoy(Long companyId, Long objectiveId, List<KeyResult> oldKrs, List<KeyResult> newKrs);
	KeyResult updateIssueDueDateOwner(Long companyId, Long keyResultId, Date dueDate, User issueOwner);

	/**
	 * Results are grouped by objective id in the returned map.
	 */
	Map<Long, List<KeyResult>> findByObjectiveIds(Long companyId, List<Long> objectiveIds, KeyResultConverterConfig config);
	Map<Long, List<KeyResultAction>> getBulkActions(Long companyId, Set<Long> keyResultIds);
	Long getDashboardKrCount(Long companyId);
	
	long getTopCompanyOkrCount(Long companyId);
	Page<KeyResult> search(Long companyId, User user, KeyResultFilter filter, PageRequest pageRequest, ViewPermFilter viewPermFilter);
	/**
	 * The expandObjective flag is passed to the implementation with the requested ids.
	 */
	List<KeyResult> findByIds(Long companyId, Set<Long> keyResultIds, KeyResultConverterConfig converterConfig, boolean expandObjective);
	Long getmaxSrNo(Long companyId, Long objectiveId);
	Optional<KeyResult> findBySrNo(Long companyId, Long srNo); 
	KeyResult moveKeyResult(Long companyId, KeyResultVo keyResultVo, KeyResultConverterConfig keyResultConverterConfig);
	/**
	 * Progress configs are saved, updated, deleted and found by id through this group of methods.
	 */
	KeyResultProgConfig saveKrProgessConfig(Long companyId, KeyResultProgConfigVo progConfigVo);
	KeyResultProgConfig updateKrProgessConfig(Long companyId, KeyResultProgConfigVo progConfigVo);
	void deleteKrProgConfig(Long companyId, Long progConfigId);
	KeyResultProgConfig findKrProgConfigById(Long companyId, Long progConfigId, Long keyResultId, KeyResultProgConfigConverterConfig config);
	/**
	 * Limits progress-update key results to the given objective, key result ids and from/to dates.
	 */
	List<KeyResult> getProgUpdateKeyResults(Long companyId, Long objectiveId, List<Long> keyResultIds,
			Date from, Date to, KeyResultConverterConfig converterConfig);
	/**
	 * Both issue-detail updates take an isUpdateProgress flag.
	 */
	KeyResult updateKrIssueDetails(Long companyId, KeyResultVo keyResultVo, boolean isUpdateProgress);
	KeyResultAction updateActionIssueDetails(Long companyId, KeyResultActionVo keyResultActionVo, boolean isUpdateProgress);
	Page<KeyResultAction> findAllActions(Long companyId, Pageable pageable);
	List<KeyResultAction> getAllActionByKrAndIssueId(Long companyId, Long issueId, Long krId);
	KeyResult updateKrProgressCal(Long companyId, KeyResultVo keyResultVo);
	/**
	 * Child and parent links are fetched separately, each as KeyResultLink rows.
	 */
	List<KeyResultLink> getChildLinks(Long companyId, Long keyResultId, KeyResultConverterConfig converterConfig);	
	List<KeyResultLink> getParentLinks(Long companyId, Long keyResultId, KeyResultConverterConfig converterConfig);	
	/**
	 * addKrLink, updateMetricKrLink and deleteKrLink change links; getKrLinks returns the linked
	 * key results themselves.
	 */
	void addKrLink(Long companyId, KeyResultVo keyResultVo);
	void updateMetricKrLink(Long companyId, KeyResultVo keyResultVo);
	void deleteKrLink(Long companyId, Long keyResultId);
	List<KeyResult> getKrLinks(Long companyId, Long keyResultId, KeyResultConverterConfig converterConfig);
	Map<Long, Long> getBulkChildLinkCounts(Long companyId, List<Long> keyResultIds);
	boolean isParentLinkExists(Long companyId, Long objectiveId);
	List<KeyResultAction> findActionsByIds(Long companyId, Set<Long> actionIds);

	/**
	 * Paged lookups of linked and parent-linked key results for a user.
	 */
	Page<KeyResult> getLinkedKeyResults(Long companyId, Long userId, Pageable pageRequest, KeyResultConverterConfig builtConfig);
	Page<KeyResult> getParentLinkedKeyResults(Long companyId, Long userId, Pageable pageRequest, KeyResultConverterConfig builtConfig);
	/**
	 * Pages of linked issue ids for key results and for actions, by objective ids.
	 */
	Page<Long> findLinkedIssueIdsByObjectiveIds(Long companyId, List<Long> objectiveIds, Pageable pageRequest);
	Page<Long> findLinkedActionIssueIdsByObjectiveIds(Long companyId, List<Long> objectiveIds, Pageable pageRequest);

	/**
	 * Lists of linked issue ids for key results and for actions, by user id.
	 */
	List<Long> findLinkedIssueIdsByCycle(Long companyId, Long userId);
	List<Long> findLinkedActionIssueIdsByCycle(Long companyId, Long userId);
	
	/**
	 * Checks whether a link exists between krId and linkedKrId.
	 */
	boolean isLinkExists(Long companyId, Long krId, Long linkedKrId);	
}
