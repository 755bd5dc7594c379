/*
 * Declares the contract for operations on objectives and the records around them: alignments
 * between objectives, comments, grades, history, views, confidence statuses, custom fields,
 * settings and cycle cloning. Most methods take a company id as their first argument. Many also
 * take the acting User and return a ServiceResponse wrapper, while others return plain values,
 * Optional, Map or Spring Data Page results. Several lookups come in overload pairs split on that
 * line. One form takes a User and returns a ServiceResponse. The other omits the User and returns
 * Optional or a bare value. The interface holds no state of its own.
 */
package com.lantetia.apps.service;

import com.lantetia.apps.converter.config.CustomFieldConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveCommentConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveHistoryConverterConfig;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.ConfidenceStatus;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.persistence.entity.objective.ObjectiveLink;
import com.lantetia.apps.persistence.entity.objective.history.ObjectiveHistory;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.TodoSearchResults;
import com.lantetia.apps.vo.UIAction;
import com.lantetia.apps.vo.directory.UsageReportVo;
import com.lantetia.apps.vo.objective.AddObjectiveResponse;
import com.lantetia.apps.vo.objective.AlignmentFilter;
import com.lantetia.apps.vo.objective.CloneCycleOKRsRequest;
import com.lantetia.apps.vo.objective.CommentFilter;
import com.lantetia.apps.vo.objective.ConfidenceStatusVo;
import com.lantetia.apps.vo.objective.DefaultProgressReportFilter;
import com.lantetia.apps.vo.objective.HistoryFilter;
import com.lantetia.apps.vo.objective.LevelPickerInputVo;
import com.lantetia.apps.vo.objective.LevelSettingVo;
import com.lantetia.apps.vo.objective.ObjectiveCommentVo;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
import com.lantetia.apps.vo.objective.ObjectiveGradeVo;
import com.lantetia.apps.vo.objective.ObjectiveLevelVo;
import com.lantetia.apps.vo.objective.ObjectiveLinkVo;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.lantetia.apps.vo.objective.OkrProgressReportVo;
import com.lantetia.apps.vo.objective.OkrProgressTrackResponse;
import com.lantetia.apps.vo.objective.RemainderSettingVo;
import com.lantetia.apps.vo.objective.SearchRequestVo;
import com.lantetia.apps.vo.objective.TeamOkrGadgetResponse;
import com.lantetia.apps.vo.objective.WeightSettingVo;
import com.lantetia.apps.vo.settings.DefaultVisibilityVo;
import com.lantetia.apps.vo.settings.SettingVo;
import com.lantetia.apps.vo.view.ViewFilter;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * Every method here is abstract and implicitly public, so the public modifier on most of them
 * changes nothing, and those declared without it are just as public.
 */
public interface ObjectiveService {

	/**
	 * Returns an AddObjectiveResponse inside the ServiceResponse rather than the Objective itself,
	 * unlike update just below, which wraps the Objective.
	 */
	public ServiceResponse<AddObjectiveResponse> add(Long companyId, User u, ObjectiveVo objectiveVo);

	/**
	 * recalculateProgress is a primitive boolean, so every caller must pass an explicit value,
	 * unlike the boxed Boolean flags elsewhere in this interface, which can arrive as null.
	 */
	public ServiceResponse<Objective> update(Long companyId, ObjectiveVo objectiveVo, User u,
			boolean recalculateProgress);

	/**
	 * Overload without a User, returning an Optional instead of a ServiceResponse; the same split
	 * recurs in findByObjectiveId further down.
	 */
	public Optional<Objective> findById(Long companyId, Long objectiveId, ObjectiveConverterConfig config);

	/**
	 * Overload that takes the acting User and wraps the found Objective in a ServiceResponse.
	 */
	public ServiceResponse<Objective> findById(Long companyId, User u, Long objectiveId,
			ObjectiveConverterConfig config);

	public ServiceResponse<Boolean> delete(Long companyId, Long objectiveId, User u);

	/**
	 * progress, archived and currentValue are boxed types, so an implementation can receive null
	 * for any of them; comment and html arrive as two separate strings.
	 */
	public ServiceResponse<Boolean> punchIn(Long companyId, User u, Long objectiveId, Double progress, Boolean archived,
			String comment, String html, Double currentValue);

	/**
	 * notifyMe and notifyWatchers are boxed Booleans that may be null, while sendEmail is a
	 * primitive and always carries a value.
	 */
	public void updateProgress(Long companyId, Objective objective, Boolean notifyMe, Boolean notifyWatchers,
			boolean sendEmail);

	public void updateObjectiveSharing(Long companyId, ObjectiveVo objectiveVo);

	public ServiceResponse<Objective> findObjectiveDetails(Long companyId, Long objectiveId, User u,
			ObjectiveConverterConfig config);

	/**
	 * Takes a list of ObjectiveGradeVo for one objective id; isPerformanceConn and forceAddGrade
	 * are boxed and may be null, and vendorId is a further separate id.
	 */
	public ServiceResponse<Boolean> grade(Long companyId, User u, Long objectiveId, List<ObjectiveGradeVo> grades,
			Boolean isPerformanceConn, Boolean forceAddGrade, Long vendorId);

	/**
	 * Takes both a userId and a User, so the signature lets them refer to different users.
	 */
	public ServiceResponse<ObjectiveLink> addAlignment(Long companyId, ObjectiveLinkVo objectiveLinkVo, Long userId,
			User u);

	/**
	 * Parent alignments are looked up by a single objective id, whereas getChildAlignments below
	 * takes an AlignmentFilter, so the two directions are queried with different inputs.
	 */
	public List<ObjectiveLink> getParentAlignments(Long companyId, Long objectiveId, ObjectiveConverterConfig config);

	public List<ObjectiveLink> getChildAlignments(Long companyId, AlignmentFilter filter,
			ObjectiveConverterConfig config);

	/**
	 * levelId is an input besides the two objective ids, and the Boolean answer comes wrapped in a
	 * ServiceResponse.
	 */
	public ServiceResponse<Boolean> canContributeTo(Long companyId, Long objectiveId, Long targetObjectiveId,
			Long levelId);

	/**
	 * This method and getIfAlignmentExists return a Long rather than a Boolean, so callers must
	 * interpret the number themselves.
	 */
	public Long getIsObjectiveContributing(Long companyId, Long objectiveId);

	public Long getIfAlignmentExists(Long companyId, Long objectiveId, Long targetObjectiveId);

	public ServiceResponse<Boolean> deleteAlignment(Long companyId, User u, Long objectiveId, Long alignmentId);

	/**
	 * Mixes boxed and primitive flags: sendEmail is a Boolean that may be null, while
	 * updateActivity, isReply and forceAllow are primitives that always have a value.
	 */
	public ServiceResponse<ObjectiveComment> addObjectiveComment(Long companyId, User u,
			ObjectiveCommentVo objectiveCommentVo, Boolean sendEmail, boolean updateActivity, boolean isReply,
			boolean forceAllow);

	public ServiceResponse<ObjectiveComment> updateObjectiveComment(Long companyId, User u,
			ObjectiveCommentVo objectiveCommentVo);

	public ServiceResponse<Boolean> deleteObjectiveComment(Long companyId, Long commentId, User u);

	/**
	 * Pages through a Spring Data Pageable, with the CommentFilter and the comment converter
	 * config as the other inputs.
	 */
	public Page<ObjectiveComment> getComments(Long companyId, User u, Pageable pageRequest, CommentFilter commentFilter,
			ObjectiveCommentConverterConfig objectiveCommentConfig);

	public Long getObjectiveCommentsCount(Long companyId, Long userId);

	/**
	 * Batch form: takes a list of objective ids and returns a Map from Long to a list of
	 * ObjectiveGrade.
	 */
	public Map<Long, List<ObjectiveGrade>> getGrades(Long companyId, List<Long> objectiveIds, User u);

	public List<Objective> getObjectivesInCycle(Long companyId, ObjectiveConverterConfig config);

	/**
	 * Same parameter layout as getStartDatePassedObjectives below: a company id, a target Date, a
	 * list of objective ids and a template id.
	 */
	public List<Objective> getDueDatePassedObjectives(Long companyId, Date targetDate, List<Long> objectiveIds,
			Long templateId);

	public List<Objective> getStartDatePassedObjectives(Long companyId, Date targetDate, List<Long> objectiveIds,
			Long templateId);

	/**
	 * addComment is a primitive flag, and the result is the ObjectiveComment rather than the
	 * Objective.
	 */
	public ServiceResponse<ObjectiveComment> abandonObjective(Long companyId, User u,
			ObjectiveCommentVo objectiveCommentVo, boolean addComment);

	public ServiceResponse<Objective> reopenObjective(Long companyId, User u, Long objectiveId);

	public ServiceResponse<ObjectiveComment> closeObjective(Long companyId, User u,
			ObjectiveCommentVo objectiveCommentVo);

	/**
	 * Takes no companyId argument; the ObjectiveVo, teamLevelId and User are the only inputs.
	 * cloneObjective, carryForwardObjective and cloneOkrs likewise omit it.
	 */
	public ServiceResponse<Objective> moveObjective(ObjectiveVo objectiveVoInput, Long teamLevelId, User u);

	/**
	 * dataMap is an untyped Map of String to Object, so its keys and value types are fixed only by
	 * agreement between caller and implementation, not by the compiler. The same map type also
	 * runs through cloneOkrs and the cloneCycleOkrs group below.
	 */
	public ServiceResponse<Objective> cloneObjective(ObjectiveVo objectiveVoInput, Long cycleId, User u,
			Map<String, Object> dataMap, boolean clonse);

	public ServiceResponse<Objective> convertObjective(Long companyId, User u, ObjectiveVo objectiveVoInput);

	public ServiceResponse<Objective> carryForwardObjective(ObjectiveVo objectiveVoInput, Long cycleId, User u);

	public List<Label> getLabels(Long companyId, Integer type);

	public ServiceResponse<Boolean> deleteLabel(Long companyId, User u, Long labelId);

	/**
	 * Takes no companyId and returns a Map from Long to Objective for the given list of ids.
	 */
	public Map<Long, Objective> findByIds(List<Long> allDependencies, ObjectiveConverterConfig objectiveConfig);

	/**
	 * Returns a bare ObjectiveViewVo for a userId, while getBrowseView below takes a User, adds an
	 * updateProgress flag and wraps its result in a ServiceResponse.
	 */
	public ObjectiveViewVo getView(Long companyId, Long userId, Long viewId, boolean includeStats,
			boolean includeDates);

	public ServiceResponse<ObjectiveViewVo> getBrowseView(Long companyId, User u, Long viewId, boolean includeStats,
			boolean includeDates, boolean updateProgress);

	public Page<ObjectiveViewVo> getAllOkrViews(Long companyId, User u, Pageable pageable, ViewFilter filter);

	public List<ObjectiveViewVo> viewPicker(Long companyId, Long userId, String accessType);

	public ServiceResponse<ObjectiveViewVo> createView(Long companyId, User u, ObjectiveViewVo input);

	public ServiceResponse<ObjectiveViewVo> updateView(Long companyId, User u, ObjectiveViewVo viewVo);

	public Long findTeamAssociatedCount(Long companyId, Long teamId, List<Long> userIds);

	public void removeTeamSharing(Long companyId, Long userId);

	public ServiceResponse<ObjectiveLink> updateAlignmentWeight(Long companyId, User u, Long alignmentId,
			ObjectiveLinkVo linkVo);

	public OkrProgressTrackResponse getProgressTrackData(Long companyId, User u, Long objectiveId);

	/**
	 * Takes a concrete PageRequest rather than the Pageable interface that getComments and findAll
	 * accept.
	 */
	public Page<ObjectiveHistory> findAllHistory(Long companyId, User u, PageRequest pageRequest,
			HistoryFilter filter, ObjectiveHistoryConverterConfig config);

	public Map<String, Object> getAlignmentTree(Long companyId, User u, Long objectiveId);

	/**
	 * Takes both a User and a separate userId, together with a list of KeyResult entities, and
	 * returns a single ObjectiveVo.
	 */
	public ObjectiveVo getKrAlignmentTree(Long companyId, User u, Long userId, List<KeyResult> keyResultVos);

	public ServiceResponse<Boolean> deleteView(Long companyId, Long id, User u);

	public ServiceResponse<ObjectiveViewVo> createFilterView(Long companyId, Long userId);

	public ServiceResponse<ObjectiveViewVo> updateFilterView(Long companyId, Long userId, ObjectiveFilterVo viewVo);

	/**
	 * Receives a Sort and a timeZone string along with the view, and only a Boolean comes back
	 * inside the ServiceResponse.
	 */
	public ServiceResponse<Boolean> exportOkrToExcel(Long companyId, User u, ObjectiveViewVo view, Sort sort,
			String timeZone);

	public ServiceResponse<ObjectiveViewVo> createHierarchyFilterView(Long companyId, Long userId,
			boolean includeStats);

	public ServiceResponse<ObjectiveViewVo> getHierarchyFilterView(Long companyId, Long userId);

	public ServiceResponse<ObjectiveViewVo> updateHierarchyFilterView(Long companyId, Long userId,
			ObjectiveFilterVo viewVo);

	/**
	 * Returns a Map from String to Float rather than a view object.
	 */
	public Map<String, Float> getConfluenceStats(Long companyId, User u, ObjectiveViewVo objectiveViewVo,
			String orderBy);

	Boolean hasViewAccess(Long companyId, Long userId, Long viewId);

	public Page<Objective> getConfluenceData(Long companyId, User u, ObjectiveViewVo filter, PageRequest valueOf);

	public Optional<ConfidenceStatus> findConfidenceStatusByType(Long companyId, Integer id);

	public ServiceResponse<ConfidenceStatus> addConfStatusSetting(Long companyId, ConfidenceStatusVo statusVo);

	/**
	 * isEnabled and isAutoEnabled are boxed and may be null; settings carries the list of
	 * ConfidenceStatusVo entries.
	 */
	public ServiceResponse<Boolean> updateConfStatusSettings(Long companyId, User u, Boolean isEnabled,
			Boolean isAutoEnabled, List<ConfidenceStatusVo> settings);

	public List<ConfidenceStatus> getConfStatusSettings(Long companyId);

	public void updateConfStatusAndScore(Long companyId, Objective objective, Boolean notifyWatchers);

	public ServiceResponse<Objective> updateConfidenceStatus(Long companyId, User u,
			ObjectiveCommentVo objectiveCommentVo);

	public ServiceResponse<String> getAttachmentUrl(Long companyId, String method, String bucket, String objectKey,
			String objectName);

	Page<Objective> findAll(Long companyId, ObjectiveFilterVo filter, Pageable pageable,
			ObjectiveConverterConfig objectiveConverterConfig);

	/**
	 * updateOkrJob is a boxed Boolean and may be null.
	 */
	public void okrsConfStatusAndScoreUpdate(Long companyId, Boolean updateOkrJob);

	public void updateLinkConfStatus(Long companyId, Objective parent, Long alignmentId);

	/**
	 * Returns a primitive long, so no null result is possible, unlike the Long-returning counts
	 * above.
	 */
	public long findCountByStatus(Long companyId, User u, Set<Long> childObjectiveIds);

	public void setKrAndActionIssueVisibility(Long companyId, String issueKey, List<Objective> krs);

	public Map<String, Object> getTopCompanyOkrGadgetData(Long companyId, User u);

	/**
	 * pageNo is a primitive int, and configLevelIds is a list of Long.
	 */
	public TeamOkrGadgetResponse getTeamOkrGadgetData(Long companyId, User u, int pageNo, List<Long> configLevelIds);

	Label getLabel(Long companyId, Long labelId);

	public List<ObjectiveLevelVo> getLevelPicker(Long companyId, User u, LevelPickerInputVo input);

	public ServiceResponse<Boolean> saveLevelSettings(Long companyId, User u, LevelSettingVo levelSettingVo);

	public ServiceResponse<Boolean> saveRemainderSettings(Long companyId, User u, RemainderSettingVo settingVo);

	/**
	 * isTeamLevel is a primitive; defaultLevelId, levelId and cycleId are boxed Longs and may be
	 * null.
	 */
	public ObjectiveLevelVo getDefaultLevel(Long companyId, Long userId, Long defaultLevelId, boolean isTeamLevel,
			Long levelId, Long cycleId);

	public DefaultProgressReportFilter getDefaultProgReportFilter(Long companyId);

	/**
	 * This method and the two report methods below it take a concrete PageRequest; the two below
	 * return Pages of Team and User.
	 */
	public OkrProgressReportVo getOkrProgressReportData(Long companyId, User u, SearchRequestVo searchRequest,
			PageRequest pr);

	public Page<Team> getOkrProgressReportTeams(Long companyId, User u, ObjectiveFilterVo filter, PageRequest pr);

	Page<User> getOkrProgressReportOwners(Long companyId, User u, ObjectiveFilterVo filter, PageRequest pr);

	public UIAction getUIAction(Long companyId, User u, Long objectiveId);
	
	public Page<Objective> getAlignmentSuggestions(Long companyId, User u, Long objectiveId, Long cycleId, Integer teamLevelId);

	/**
	 * Takes a Map from Long to UsageReportVo together with a time range, and returns a map of the
	 * same type.
	 */
	public Map<Long, UsageReportVo> getReport(Long companyId, Date startTime, Date endTime, Map<Long, UsageReportVo> map);

	public List<Objective> findForIssueCustomFields(Long companyId, Long issueId);

	/**
	 * Takes only a set of objective ids, with no companyId.
	 */
	void invalidateIssueObjCache(Set<Long> objectiveIds);

	public List<Objective> getParentObjectives(Long companyId, User u, Long objectiveId);

	public List<User> getSharedUsers(Long companyId, User u, Long objectiveId);

	public TodoSearchResults getObjectiveTodos(Long companyId, User u, PageRequest pageable, ObjectiveViewVo viewVo,
			int okrType, TodoSearchResults results);
	
	public List<ObjectiveHistory> getMoveHistoryLinks(Long companyId, Long historyId);
	
	public Optional<Objective> findByObjectiveId(Long companyId, Long objectiveId, ObjectiveConverterConfig config);
	
	/**
	 * Same overload split as findById: this form takes the User and returns a ServiceResponse,
	 * while the one above returns an Optional.
	 */
	public ServiceResponse<Objective> findByObjectiveId(Long companyId, User u, Long objectiveId,
			ObjectiveConverterConfig config);
	
	public ServiceResponse<Boolean> saveWeightSettings (Long companyId, User u, WeightSettingVo weightSettingVo);

	public ServiceResponse<ObjectiveViewVo> setSequence(Long companyId, User u, Long viewId, Boolean sequence);
	
	Objective updateFromDailyJob(Long companyId, ObjectiveVo updatedObjVo);

	public OkrProgressReportVo getOkrConfScoreReportData(Long companyId, User u, SearchRequestVo searchRequest,
			PageRequest pr);

	/**
	 * One overload handles a CloneCycleOKRsRequest from a user and returns a ServiceResponse. The
	 * other takes a cycleId and the shared dataMap and returns nothing.
	 */
	public ServiceResponse<Boolean> cloneCycleOkrs(Long companyId, User u, CloneCycleOKRsRequest input);

	public void cloneCycleOkrs(Long companyId, Long cycleId, Map<String, Object> dataMap);
	
	/**
	 * This method and the two after it take the same dataMap type as the clone methods and return
	 * nothing.
	 */
	public void cloneCycleOkrsData(Long companyId, Long cycleId, Map<String, Object> dataMap);
	
	public void copyKrCalculations(Long companyId, User u, Map<String, Object> dataMap);
	
	public void upateClonedOjectiveProgress(Long companyId, Map<String, Object> dataMap);

	public ServiceResponse<Objective> cloneOkrs(ObjectiveVo clonedObjVo, Long cycleId, User u,
			Map<String, Object> dataMap);

	public void recalculateObjGrades(Long companyId, Objective objective);

	public ServiceResponse<Setting> saveDefaultVisibility(Long companyId, User u, DefaultVisibilityVo defaultVisibilityVo);
	/**
	 * The event is passed as a plain String alongside the user, issue, objective and team level
	 * ids.
	 */
	public void publishActivityEvent(Long companyId, Long userId, Long issueId, Long objectiveId,
			Long teamLevelId, String event);
	
	public ServiceResponse<Boolean> refreshProgress(Long companyId, User u, Long objectiveId);

	/**
	 * Overload of updateView without a User argument.
	 */
	public ServiceResponse<ObjectiveViewVo> updateView(Long companyId, ObjectiveViewVo objVo);
		
	/**
	 * isAdmin and onlyVisible are boxed Booleans and may be null.
	 */
	List<CustomField> getObjCustomFields(Long companyId, Boolean isAdmin, Boolean onlyVisible, Long objectiveId,
			CustomFieldConverterConfig customFieldConfig);

	public void addOkrCustomField(Long companyId, Long userId, Long objectiveId, CustomField customField);
	
	/**
	 * Takes a list of CustomField and returns a list of the same type.
	 */
	public List<CustomField> getOkrCustomFields(Long companyId, Long userId, Long objectiveId, List<CustomField> cfList);
	
	ServiceResponse<Setting> updateIssuePropSetting(Long companyId, User u, SettingVo settingVo);

}
