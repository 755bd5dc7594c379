/*
 * Declares the persistence contract for objectives and the records hung off them: grades,
 * alignment links, comments, clone and carry-forward relations, history, confidence status
 * settings, and the counts and pages behind reports and gadgets. Most methods take a company id as
 * their first argument, and many also take a converter config that is passed through with the read
 * or write. The one default method, getChildAlignments, is built on getBulkChildAlignments, so an
 * implementation supplies only the bulk form and both calls follow it. The interface holds no
 * state of its own.
 */
package com.lantetia.apps.persistence.dao.objective;

import com.lantetia.apps.converter.config.ObjectiveCommentConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveHistoryConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveRelationConverterConfig;
import com.lantetia.apps.enums.OkrPieChartAttributesEnum;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.ConfidenceStatus;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.persistence.entity.objective.ObjectiveLink;
import com.lantetia.apps.persistence.entity.objective.ObjectiveRelation;
import com.lantetia.apps.persistence.entity.objective.history.ObjectiveHistory;
import com.lantetia.apps.vo.TodoSearchResults;
import com.lantetia.apps.vo.activity.ActivityResponseVo;
import com.lantetia.apps.vo.directory.UsageReportVo;
import com.lantetia.apps.vo.objective.AlignmentFilter;
import com.lantetia.apps.vo.objective.CommentFilter;
import com.lantetia.apps.vo.objective.ConfidenceStatusVo;
import com.lantetia.apps.vo.objective.CustomFieldHistoryVo;
import com.lantetia.apps.vo.objective.HistoryFilter;
import com.lantetia.apps.vo.objective.OKRActivity;
import com.lantetia.apps.vo.objective.ObjectiveCommentVo;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
import com.lantetia.apps.vo.objective.ObjectiveGradeVo;
import com.lantetia.apps.vo.objective.ObjectiveHierarchyFilter;
import com.lantetia.apps.vo.objective.ObjectiveLinkVo;
import com.lantetia.apps.vo.objective.ObjectiveRelationVo;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.lantetia.apps.vo.objective.SearchResponseVo;
import com.lantetia.apps.vo.objective.TeamOkrGadgetResponse;
import com.lantetia.apps.vo.objective.ViewPermFilter;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

public interface ObjectiveDao<T extends Objective> {

    /**
     * Add Objective details to the database
     *
     * @param companyId Company id
     * @param objctVo  Objective to be added to the database
     * @return Added Objective
     */
    public Objective add(Long companyId, ObjectiveVo objctVo, ObjectiveConverterConfig converterConfig);

    /**
     * Returns a SearchResponseVo rather than a Page. The caller supplies the user, the page
     * request, the view settings and the permission filter together, so one call carries both the
     * search criteria and the visibility rules.
     */
    public SearchResponseVo search(Long companyId, User u, PageRequest pageRequest, ObjectiveViewVo objectiveViewVo, ViewPermFilter viewPermFilter,  ObjectiveConverterConfig converterConfig);


    /**
     * Update Objective in database
     *
     * @param companyId      Company id
     * @param objctVo Objective to be updated
     * @return Objective that has been updated
     */
    public Objective update(Long companyId, ObjectiveVo objctVo);

    /**
     * Takes the same arguments as update but is a separate method, so a change made to update's
     * behaviour does not carry over to this path, and the reverse.
     */
    public Objective updateFromDailyJob(Long companyId, ObjectiveVo objctVo);

    /**
     * Retrieve Objective from the Objective ID
     *
     * @param companyId   Company id
     * @param objectiveId Id of the Objective to be retrieved
     * @return Objective for the given Objective ID
     */
    public Optional<Objective> findById(Long companyId, Long objectiveId, ObjectiveConverterConfig converterConfig);

    /**
     * Takes the loaded Objective rather than an id, so the caller must fetch it first, for example
     * through findById.
     */
    public void delete(Long companyId, Objective objective);

    ObjectiveGrade addGrade(Long companyId, ObjectiveGradeVo objectiveGradeVo);

    ObjectiveGrade updateGrade(Long companyId, ObjectiveGradeVo objectiveGradeVo);

    /**
     * Returns lists of grades grouped under a Long key for the given objective ids and cycle id.
     * The overload further down swaps the cycle id for a user and a permission filter.
     */
    Map<Long, List<ObjectiveGrade>> getGrades(Long companyId, List<Long> objectiveIds, Long cycleId);

    ObjectiveLink addAlignment(Long companyId, ObjectiveLinkVo objectiveLinkVo);

    List<ObjectiveLink> getParentAlignments(Long companyId, Long objectiveId, ObjectiveConverterConfig converterConfig);

    /**
     * Flattens the map from getBulkChildAlignments into one list, so overriding the bulk method
     * changes this result too. For example, a map {1: [a, b], 2: [c]} gives [a, b, c], in the
     * map's iteration order. An empty map gives an empty list, and a link found in two groups
     * appears twice.
     */
    default List<ObjectiveLink> getChildAlignments(Long companyId, AlignmentFilter filter, ObjectiveConverterConfig objectiveConverterConfig) {
        // A null map from the bulk call makes the values() call on the next line throw
        // NullPointerException.
        Map<Long, List<ObjectiveLink>> result = getBulkChildAlignments(companyId, filter, objectiveConverterConfig);
        // A null list among the map's values fails here, because Collection::stream is invoked on
        // each value.
        return result.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * Returns a Long rather than a boolean, so callers compare the value instead of testing a
     * flag.
     */
    Long getIsObjectiveContributing(Long companyId, Long objectiveId);

    /**
     * Takes the parent and the child in that order, and also returns a Long.
     */
    Long getIfAlignmentExists(Long companyId, Long parentId, Long childId);

    ObjectiveLink findAlignmentById(Long companyId, Long objectiveLinkId);

    void deleteAlignment(Long companyId, Long objectiveLinkId);

    ObjectiveComment addObjectiveComment(Long companyId, ObjectiveCommentVo ObjectiveCommentVo, ObjectiveCommentConverterConfig converterConfig);

    ObjectiveComment updateObjectiveComment(Long companyId, ObjectiveCommentVo ObjectiveCommentVo, ObjectiveCommentConverterConfig converterConfig);

    /**
     * Takes a Pageable rather than the PageRequest used by search. It also takes the viewing user
     * and a permission filter next to the comment filter.
     */
    Page<ObjectiveComment> getComments(Long companyId, Pageable pageRequest, CommentFilter filter, User user, ViewPermFilter viewPermFilter, ObjectiveCommentConverterConfig converterConfig);

    List<ObjectiveComment> findAllObjectiveComments(Long companyId, Long objectiveId);

    List<ObjectiveComment> findAllKeyResultComments(Long companyId, Long objectiveId, Long keyResultId);

    ObjectiveComment findObjectiveCommentById(Long companyId, Long objectiveCommentId, ObjectiveCommentConverterConfig converterConfig);

    void deleteObjectiveComment(Long companyId, Long objectiveCommentId);

    Long getObjectiveCommentsCount(Long companyId, Long objectiveId);

    List<Objective> getObjectivesInCycle(Long companyId, ObjectiveConverterConfig converterConfig);

    /**
     * Takes the reference date, the status ids to consider and a cycle id. The start-date variant
     * below has exactly the same parameters, so the two are easy to swap by mistake.
     */
    List<Objective> getDueDatePassedObjectives(Long companyId, Date currentDate, List<Long> objectiveStatus, Long cycleId);

    List<Objective> getStartDatePassedObjectives(Long companyId, Date currentDate, List<Long> objectiveStatus, Long cycleId);

    ObjectiveRelation addObjectiveRelation(Long companyId, ObjectiveRelationVo objectiveRelationVo);

    /**
     * There are four relation lookups, one for each of cloned-to, cloned-from, carry-forward-to
     * and carry-forward-from. All four share the same parameter list and differ only in which
     * direction they return.
     */
    List<ObjectiveRelation> getClonedToObjectives(Long companyId, Long objectiveId, ObjectiveRelationConverterConfig converterConfig);

    List<ObjectiveRelation> getClonedFromObjectives(Long companyId, Long objectiveId, ObjectiveRelationConverterConfig converterConfig);

    List<ObjectiveRelation> getCarryForwardToObjectives(Long companyId, Long objectiveId, ObjectiveRelationConverterConfig converterConfig);

    List<ObjectiveRelation> getCarryForwardFromObjectives(Long companyId, Long objectiveId, ObjectiveRelationConverterConfig converterConfig);

    Boolean checkIsLabelAssociated(Long companyId, Long labelId);

    long getAllObjectivesCount(Long companyId);

    /**
     * Has no company id in its signature, so nothing in this contract confines the lookup to one
     * company. It returns a map rather than a list.
     */
    Map<Long, Objective> findByIds(List<Long> objectiveIds, ObjectiveConverterConfig converterConfig);

    List<Objective> findHierarchyObjectives(Long companyId, ObjectiveHierarchyFilter objectiveHierarchyFilter);

    Long findTeamAssociatedCount(Long companyId, Long teamId, List<Long> associatedTypeList);

    List<Objective> findObjSharedWithTeam(Long companyId, Long labelId);

    /**
     * Returns the Objective after the change. The same holds for removeAssociatedLabel and
     * updateAssociatedObjective.
     */
    Objective removeTeamSharing(Long companyId, ObjectiveVo objctVo);

    List<Objective> findAllLabelAssociated(Long companyId, Long labelId);

    Objective removeAssociatedLabel(Long companyId, ObjectiveVo objctVo);

    ObjectiveLink updateAlignmentWeight(Long companyId, ObjectiveLinkVo objectiveLinkVo);

    Page<ObjectiveHistory> getHistory(Long companyId, Pageable pageRequest, HistoryFilter filter, User user, ViewPermFilter viewPermFilter, ObjectiveHistoryConverterConfig converterConfig);

    /**
     * The picker search combines the text, paging, an active flag, the caller's accessible team
     * ids and an isFilter switch in one call.
     */
    List<Team> searchForTeamPicker(Long companyId, String text, Pageable pageRequest, Long teamId, Boolean isActive, List<Long> accessibleTeamIds, boolean isFilter);

    Page<Objective> findAll(Long companyId, ObjectiveFilterVo filter, Pageable pageable, ObjectiveConverterConfig objectiveConverterConfig, Boolean teamAlignmentView);

    List<ObjectiveLink> findParentAlignmentsByIds(Long companyId, List<Long> objectiveLinkList);

    List<ObjectiveLink> findChildAlignmentsByIds(Long companyId, List<Long> objectiveLinkList);

    List<Objective> findObjCycleAssociated(Long companyId, List<Long> cycleId, Long labelId);

    List<Objective> findAllObjCycleAssociated(Long companyId, Long labelId, ObjectiveConverterConfig converterConfig);

    Objective updateAssociatedObjective(Long companyId, ObjectiveVo objctVo);
    
    /**
     * Returns named statistics as a String to Float map. The companion getConfluenceData pages the
     * objectives for the same view.
     */
    Map<String, Float> getConfluenceStats(Long companyId, User user, ObjectiveViewVo viewVo, String textFilter, ViewPermFilter viewPermFilter);
    
    Page<Objective> getConfluenceData(Long companyId, User user, ObjectiveViewVo viewVo, PageRequest pageable, ViewPermFilter viewPermFilter2);

    List<ObjectiveGrade> getBulkGrades(Long companyId, List<Long> objectiveIds);

    /**
     * Looks up one confidence status setting by its Integer type and returns an empty Optional
     * when none is found. The add, update and list methods below act on the same settings.
     */
    Optional<ConfidenceStatus> findConfidenceStatusByType(Long companyId, Integer type);

    ConfidenceStatus addConfStatusSetting(Long companyId, ConfidenceStatusVo confidenceStatusVo);

    ConfidenceStatus  updateConfStatusSetting(Long companyId, ConfidenceStatusVo confidenceStatusVo);

    List<ConfidenceStatus> getConfStatusSettings(Long companyId);

    /**
     * Needs no company id. It builds its result only from the file key and the file name.
     */
    public String getObjAttachmentFileUrl(String fileKey, String fileName);

    public long findCountByStatus(Long companyId, Set<Long> userId);

    /**
     * This method and the two below share the company id parameter and return the top company OKR
     * figures, as confidence counts, an average percentage and an alignment count.
     */
    Map<Integer, Long> getConfCountsForTopCompanyOkr(Long companyId);

    double getAvgPercentageForTopCompanyOkr(Long companyId);

    long getAlignmentCountForTopCompanyOkr(Long companyId);

    /**
     * Takes the team id as an int, while the rest of the interface uses Long ids.
     */
    TeamOkrGadgetResponse getTeamOkrGadgetData(Long companyId, int teamId, List<Long> objectiveTypes);

    // Candlestick (Team OKR gadget data)
    int countChildAlignments(Long companyId, Long teamId, boolean includeDeletedAlignments, List<Long> objectiveTypeIds);
    //End of candle stick (Team OKR gadget data)

    /**
     * multiget implementation of getLatestComments
     */
    Map<Long, List<ObjectiveComment>> getLatestComments(Long companyId, List<Long> objectiveIds, User user);

    Map<Long, List<Objective>> getObjectiveParentAligments(Long companyId, List<Long> objectiveIds);

    /**
     * The serial-number lookups come in a set of three: the highest number, the objective for a
     * number, and the number for an objective id.
     */
    Long getmaxSrNo(Long companyId, Long objectiveId);

    Optional<Objective> findBySrNo(Long companyId, Long srNo, ObjectiveConverterConfig converterConfig);

    Long findSrNoById(Long companyId, Long objectiveId);

     long findCountByType(Long companyId, Long teamType);

    List<Label> getTeamTypeLevels(Long companyId, String text);

    Page<Objective> getProgressReportObjectives(Long companyId, ObjectiveFilterVo filter, PageRequest pageable, ViewPermFilter viewPermFilter, User user);

    Page<Team> getOkrProgressReportTeams(Long companyId, ObjectiveFilterVo filter, PageRequest pageable, User user, ViewPermFilter viewPermFilter);

    Page<User> getOkrProgressReportOwners(Long companyId, ObjectiveFilterVo filter, PageRequest pageable, User user, ViewPermFilter viewPermFilter);

    List<ObjectiveHistory> getOkrProgressHistory(Long companyId, Date startDate, Date endDate, List<Long> objIdList);

    List<ObjectiveHistory> getOkrConfScoreHistory(Long companyId, Date startDate, Date endDate, List<Long> objIdList);

    /**
     * An overload of countChildAlignments that adds a list of privacy flags to the arguments of
     * the version above.
     */
    int countChildAlignments(Long companyId, Long teamId, boolean includeDeletedAlignments, List<Long> objectiveTypeIds, List<Integer> privacyFlags);

    Page<Objective> getAlignmentSuggestions(Long companyId, User user, PageRequest pageRequest, Objective objective, Long milestoneId, ViewPermFilter viewPermFilter, ObjectiveConverterConfig converterConfig);

    Map<Long, List<ObjectiveGrade>> getGrades(Long companyId, List<Long> objectiveIds, User user, ViewPermFilter viewPermFilter);

    /**
     * Takes a map of the same type it returns, so callers can pass in a report they have already
     * started. Whether the returned map is that same instance depends on the implementation.
     */
    Map<Long, UsageReportVo> getReport(Long companyId, Date startDate, Date endDate, Map<Long, UsageReportVo> result, List<Long> userIdList, List<String> usageParameters);

    List<Objective> findForIssueCustomFields(Long companyId, Long issueId);

    /**
     * Takes only objective ids, with no company id.
     */
    void invalidateIssueObjCache(Set<Long> objectiveIdSet);

    /**
     * The bulk overload of countChildAlignments. It takes a list of team ids plus a user and a
     * permission filter, and returns one Integer per Long key.
     */
    Map<Long,Integer> countChildAlignments(Long companyId, List<Long> teamId, boolean includeDeletedAlignments, List<Long> objectiveTypeIds, List<Integer> privacyFlags, User user, ViewPermFilter viewPermFilter);

    List<ObjectiveHistory> getMoveHistoryLinks(Long companyId, Long objectiveId);

    TodoSearchResults getObjectiveTodos(Long companyId, User loggedInUser, PageRequest pageRequest, ObjectiveViewVo objectiveViewVo, ViewPermFilter viewPermFilter, int overDueDays, TodoSearchResults objectiveTodoList);

    /**
     * The three unit methods all act on the company's unit assignment: counting objectives in a
     * unit, clearing unit data, and moving every objective to one unit.
     */
    int countUnitObjectives(Long companyId, Long unitId);

    void clearUnitData(Long companyId);

    void moveAllToUnit(Long companyId, Long unitId);

    boolean teamObjExistsForTeamHierarchy(Long companyId, Long teamId);

    /**
     * Has the same parameter types as findById, so choose between the two by the behaviour you
     * need, not by the arguments.
     */
    Optional<Objective> findByObjectiveId(Long companyId, Long objectiveId, ObjectiveConverterConfig objectiveConverterConfig);

    Map<String, Integer> getPieChartData(Long companyId, ObjectiveViewVo viewVo, User user, ViewPermFilter viewPermFilter, OkrPieChartAttributesEnum pieChartType);

    void deleteGrade(Long companyId, Long gradeId);

    Map<Long, List<ObjectiveGrade>> getGradesByObjId(Long companyId, Long objectiveId);

    /**
     * getChildAlignments is built on this method, so its result shapes both calls.
     */
    Map<Long, List<ObjectiveLink>> getBulkChildAlignments(Long companyId, AlignmentFilter filter, ObjectiveConverterConfig objectiveConverterConfig);

    Page<ActivityResponseVo<OKRActivity>> getActivityStream(Long companyId, User loggedInUser, PageRequest pageRequest, ViewPermFilter viewPermFilter);

	/**
	 * Takes a Set of objective ids, so duplicate ids cannot be passed in.
	 */
	List<ObjectiveComment> findCommentsByIds(Long companyId, Set<Long> objectiveIds);

	void saveCustomFieldHistory(Long companyId, CustomFieldHistoryVo customFieldHistoryVo);

}
