package com.lantetia.apps.service.impl;
import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveHistoryConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.HierarchyShowTypeEnum;
import com.lantetia.apps.enums.HistoryTypeEnum;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.dao.objective.KeyResultDao;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveLink;
import com.lantetia.apps.persistence.entity.objective.history.ObjectiveHistory;
import com.lantetia.apps.service.ObjectiveSearchService;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.history.HistoryRevisionVo;
import com.lantetia.apps.vo.jira.ApplicationUser;
import com.lantetia.apps.vo.jira.Issue;
import com.lantetia.apps.vo.objective.AlignmentFilter;
import com.lantetia.apps.vo.objective.HistoryFilter;
import com.lantetia.apps.vo.objective.KeyResultFilter;
import com.lantetia.apps.vo.objective.ObjectiveHierarchyFilter;
import com.lantetia.apps.vo.objective.ObjectiveHierarchyVo;
import com.lantetia.apps.vo.objective.ObjectiveHistoryItemVo;
import com.lantetia.apps.vo.objective.ObjectiveHistoryVo;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class ObjectiveSearchServiceImpl implements ObjectiveSearchService {
    private final ObjectiveDao<Objective> dao;
    private final KeyResultDao<KeyResult> keyResultDao;
    private final UserService userService;
    private final TeamService teamService;
    private final SettingService settingService;
    private final JiraService jiraService;

    @Override
	@Transactional
	public ObjectiveHierarchyVo getHierarchyView(Long companyId, User loggedInUser,
			ObjectiveViewVo view, boolean isRoadMapView) {
		Objective rootObjective = null;
		ObjectiveHierarchyVo ele = new ObjectiveHierarchyVo();
		boolean unitsEnabled = settingService
				.isFeatureEnable(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
		ObjectiveHierarchyFilter filter = view.getFilters().buildHierarchyFilter(unitsEnabled, isRoadMapView);
		Map<String, User> userMap = new HashMap<>();
		// Team takes precedence over owner, and owner over unit; only one root kind is built, and
		// a non-positive id counts as absent.
		if (filter.getTeamId() != null && filter.getTeamId() > 0) {
			getRootTeamNode(companyId, filter.getTeamId(), ele);
	    } else if (filter.getOwnerId() != null && filter.getOwnerId() > 0) {
	    	getRootOwnerNode(companyId, filter.getOwnerId(), ele, userMap);
	    } else if (unitsEnabled && filter.getUnitId() != null && filter.getUnitId() > 0) {
			getRootUnitNode(companyId, filter.getUnitId(), ele);
		} else {
			// Only this branch yields a root objective; for team, owner and unit roots it stays
			// null and children are attached to the synthetic node.
			Map<String, Object> result = getRootNode(companyId, filter, loggedInUser, userMap);
			ele = (ObjectiveHierarchyVo) result.get("element");
			rootObjective = (Objective) result.get("rootObjective");
		}
		setChildren(companyId, rootObjective, loggedInUser, ele, filter, userMap);
		if (filter.getIsRoadMapView()) {
			sortNodes(ele);
		}
		ele.setChildCount(CollectionUtils.size(ele.getChildren()));
		// A root without children is marked with the fixed relationship code instead of computing
		// an average.
		if (ele.getChildCount() == 0) {
			ele.setRelationship("110");
		} else if ((filter.getTeamId() != null && filter.getTeamId() > 0)
				|| (filter.getOwnerId() != null && filter.getOwnerId() > 0)) {
			// Team and owner roots have no progress of their own, so it is taken as the average of
			// their children.
			setAvgProgressPercent(ele, ele.getChildren());
		}
		// The root key is set first because child row keys are derived from it.
		ele.setRowKey(getExplorerRowKey(ele, 0L));
		setExplorerRowKey(ele);
		return ele;
	}

	/**
	 * Only the direct children of the root are ordered; deeper levels keep the order they were
	 * built in.
	 */
	private void sortNodes(ObjectiveHierarchyVo ele) {
		if (CollectionUtils.isNotEmpty(ele.getChildren())) {
			ele.getChildren().sort((e1, e2) -> {
				Date sd1 = e1.getStartDate();
				Date ed1 = e1.getEndDate();
				Date sd2 = e2.getStartDate();
				Date ed2 = e2.getEndDate();
				// Nodes without a start date sort first, then by start date; ties are broken the
				// same way by end date, with missing end dates first.
				if(sd1 == null && sd2 != null) {
					return -1;
				} else if(sd2 == null && sd1 != null) {
					return 1;
				} else if((sd1 == null && sd2 == null) || sd1.equals(sd2)){
					if(ed1 == null && ed2 != null) {
						return -1;
					} else if(ed2 == null && ed1 != null) {
						return 1;
					} else if(ed2 == null && ed1 == null) {
						return 0;
					}
					return ed1.compareTo(ed2);
				}
				return sd1.compareTo(sd2);
			});
		}
	}

	/**
	 * Key result children are added before alignment children, and user details, counts and row
	 * keys are filled only after both, since those steps read every node in the result map.
	 */
	private void addBulkObjHierarchyChildren(Long companyId, Map<Long, Objective> objectives, Map<Long, ObjectiveHierarchyVo> result,
			User loggedInUser, ObjectiveHierarchyFilter filter, Map<String, User> userMap, boolean cascadeInvisibilityEnabled) {
		Map<String, ApplicationUser> assigneeMap = new HashMap<>();
		addObjKrChildren(companyId, objectives, result, loggedInUser, filter, userMap, assigneeMap);
		addObjLinkChildren(companyId, objectives, result, loggedInUser, filter, userMap, cascadeInvisibilityEnabled);
		List<ObjectiveHierarchyVo> nodes = new ArrayList<>(result.values());
		setUserDetails(companyId, nodes, userMap, assigneeMap);
		setChildrenCounts(companyId, nodes, filter, cascadeInvisibilityEnabled, loggedInUser);
		for (ObjectiveHierarchyVo el : nodes) {
			setExplorerRowKey(el);
		}
	}

	private void addObjKrChildren(Long companyId, Map<Long, Objective> objectives, Map<Long, ObjectiveHierarchyVo> result,
			User loggedInUser, ObjectiveHierarchyFilter filter, Map<String, User> userMap,
			Map<String, ApplicationUser> assigneeMap) {
		KeyResultFilter krFilter = KeyResultFilter.init().objectiveIds(new ArrayList<Long>(objectives.keySet())).build();
		ViewPermFilter vpf = OkrPermission.getViewPermissionFilter(loggedInUser, userService, teamService);
		// One page of maximum size is requested so that every key result of the given objectives
		// comes back in a single query.
		PageRequest req = PageRequest.of(0, Integer.MAX_VALUE);
		// Key results are fetched only when the filter asks for them; a null page then leaves the
		// map empty and no key result nodes are added.
		Page<KeyResult> krs = filter.hasShowType(HierarchyShowTypeEnum.KEY_RESULTS) ?
				keyResultDao.search(companyId, loggedInUser, krFilter, req, vpf) : null;
		Map<Long, List<KeyResult>> krMap = new HashMap<>();
		if (krs != null && krs.hasContent()) {
			for (KeyResult kr : krs) {
				// Key results are grouped by their objective id so each objective node receives
				// only its own key results.
				krMap.putIfAbsent(kr.getObjective().getId(), new ArrayList<>());
				krMap.get(kr.getObjective().getId()).add(kr);
			}
		}
		for (Map.Entry<Long, List<KeyResult>> entry : krMap.entrySet()) {
			addKrNodes(companyId, objectives.get(entry.getKey()), entry.getValue(), filter, result.get(entry.getKey()), assigneeMap,
					userMap);
		}
	}

	private void addObjLinkChildren(Long companyId, Map<Long, Objective> objectives, Map<Long, ObjectiveHierarchyVo> result,
			User loggedInUser, ObjectiveHierarchyFilter filter, Map<String, User> userMap, boolean cascadeInvisibilityEnabled) {
		AlignmentFilter alignmentFilter = AlignmentFilter.init().cycleIds(filter.getCycleIds()).
				statusIds(filter.getStatusIds()).objectiveIds(new ArrayList<Long>(objectives.keySet())).build();
		ObjectiveConverterConfig objConverterConfig = ObjectiveConverterConfig.getBulkObjHierarchyConverterConfig();
		// A label converter is attached so the aligned objectives come back with their labels for
		// the child nodes.
		objConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
		Map<Long, List<ObjectiveLink>> linkMap = dao.getBulkChildAlignments(companyId, alignmentFilter, objConverterConfig);
		for (Map.Entry<Long, List<ObjectiveLink>> entry : linkMap.entrySet()) {
			addChildAlignmentNodes(result.get(entry.getKey()), loggedInUser, entry.getValue(), cascadeInvisibilityEnabled, userMap);
		}
	}

	@Override
	public Map<Long, ObjectiveHierarchyVo> getBulkKrHierarchy(Long companyId, User loggedInUser, List<Long> krIds, boolean isIssueKr) {
		// An empty or null id list returns an immutable empty map without any lookups.
		if (CollectionUtils.isEmpty(krIds)) {
			return Collections.emptyMap();
		}
		Map<String, User> userMap = new HashMap<>();
		Map<String, ApplicationUser> assigneeMap = new HashMap<>();
		Optional<ObjectiveViewVo> hieararchyView = getHieararchyFilterView(companyId, loggedInUser.getId());
		// Falls back to an empty filter when the user has no saved hierarchy view, so the default
		// show types apply.
		ObjectiveHierarchyFilter filter = hieararchyView.map(ObjectiveViewVo::getFilters)
				.map(f -> f.buildHierarchyFilter(false))
				.orElse(ObjectiveHierarchyFilter.init().build());
		KeyResultConverterConfig krConverterConfig = new KeyResultConverterConfig();
		krConverterConfig.setObjectiveConverterConfig(new ObjectiveConverterConfig());
		krConverterConfig.setOwnerConverterConfig(new UserConverterConfig());
		HashSet<Long> keyResultIds = new HashSet<>(krIds);
		List<KeyResult> krList = keyResultDao.findByIds(companyId, keyResultIds, krConverterConfig, false);
		// Key results are keyed by id; ids that are not found are simply absent from the result,
		// and duplicates in the input were already removed by the set.
		Map<Long, KeyResult> keyResults = krList.stream().collect(Collectors.toMap(KeyResult::getId, Function.identity()));
		Map<Long, ObjectiveHierarchyVo> result = buildBulkKrJsonMap(companyId, keyResults, userMap, assigneeMap, filter, isIssueKr);
		// Issue key results get issue children; other key results get action and progress
		// calculation children.
		if (isIssueKr) {
			addBulkIssueHierarchyChildren(companyId, result, filter, userMap, assigneeMap);
		} else {
			addBulkKrHierarchyChildren(companyId, keyResults, result, loggedInUser, filter, userMap);
		}
		return result;
	}

	private void addBulkIssueHierarchyChildren(Long companyId, Map<Long, ObjectiveHierarchyVo> result, ObjectiveHierarchyFilter filter,
												   Map<String, User> userMap, Map<String, ApplicationUser> assigneeMap) {
		for (Map.Entry<Long, ObjectiveHierarchyVo> entry : result.entrySet()) {
			addIssueChildren(companyId, entry.getValue(), filter, assigneeMap);
		}
		List<ObjectiveHierarchyVo> nodes = new ArrayList<>(result.values());
		setUserDetails(companyId, nodes, userMap, assigneeMap);
		for (ObjectiveHierarchyVo el : nodes) {
			setExplorerRowKey(el);
		}
	}

	private Map<Long, ObjectiveHierarchyVo> buildBulkKrJsonMap(Long companyId, Map<Long, KeyResult> keyResults,
															   Map<String, User> userMap, Map<String, ApplicationUser> assigneeMap,
															   ObjectiveHierarchyFilter filter, boolean isIssueKr) {
		Map<Long, ObjectiveHierarchyVo> result = new HashMap<>();
		for (Map.Entry<Long, KeyResult> entry : keyResults.entrySet()) {
			if (isIssueKr) {
				result.put(entry.getKey(), getIssueKrNode(companyId, entry.getValue(), entry.getValue().getObjective(), filter, userMap, assigneeMap));
			} else {
				result.put(entry.getKey(), getKrNode(entry.getValue(), entry.getValue().getObjective(), userMap));
			}
		}
		return result;
	}

	private void addBulkKrHierarchyChildren(Long companyId, Map<Long, KeyResult> keyResults, Map<Long, ObjectiveHierarchyVo> result,
			User loggedInUser, ObjectiveHierarchyFilter filter, Map<String, User> userMap) {
		Map<String, ApplicationUser> assigneeMap = new HashMap<>();
		addKrActionChildren(companyId, keyResults, result, filter, userMap, assigneeMap);
		addKrProgCalChildren(companyId, keyResults, result, filter, userMap, assigneeMap);
		List<ObjectiveHierarchyVo> nodes = new ArrayList<>(result.values());
		setUserDetails(companyId, nodes, userMap, assigneeMap);
		setChildrenCounts(companyId, nodes, filter, false, loggedInUser);
		for (ObjectiveHierarchyVo el : nodes) {
			setExplorerRowKey(el);
		}
	}

	private void addKrActionChildren(Long companyId, Map<Long, KeyResult> keyResults, Map<Long, ObjectiveHierarchyVo> result,
			ObjectiveHierarchyFilter filter, Map<String, User> userMap, Map<String, ApplicationUser> assigneeMap) {
		// Actions are loaded in one bulk query for all key results, and only when the filter shows
		// them.
		if (filter.hasShowType(HierarchyShowTypeEnum.KR_ACTIONS)) {
			Map<Long, List<KeyResultAction>> actionMap = keyResultDao.getBulkActions(companyId, keyResults.keySet());
			for (Map.Entry<Long, List<KeyResultAction>> entry : actionMap.entrySet()) {
				KeyResult kr = keyResults.get(entry.getKey());
				addActionNodes(companyId, kr.getObjective(),
						result.get(entry.getKey()), entry.getValue(), filter, userMap, assigneeMap);
			}
		}
	}

	private void addKrProgCalChildren(Long companyId, Map<Long, KeyResult> keyResults, Map<Long, ObjectiveHierarchyVo> result,
			ObjectiveHierarchyFilter filter, Map<String, User> userMap, Map<String, ApplicationUser> assigneeMap) {
		if (filter.hasShowType(HierarchyShowTypeEnum.PROGRESS_CALCULATIONS)) {
			for (Map.Entry<Long, KeyResult> entry : keyResults.entrySet()) {
				KeyResult kr = entry.getValue();
				addProgressCalculationNodes(companyId, kr, kr.getObjective(), userMap, result.get(entry.getKey()), assigneeMap, filter);
			}
		}
	}

	@Override
	public Map<Long, ObjectiveHierarchyVo> getBulkIssueHierarchy(Long companyId, User loggedInUser, List<Long> issueIds) {
		if (CollectionUtils.isEmpty(issueIds)) {
			return Collections.emptyMap();
		}
		Map<String, User> userMap = new HashMap<>();
		Map<String, ApplicationUser> assigneeMap = new HashMap<>();
		Optional<ObjectiveViewVo> hieararchyView = getHieararchyFilterView(companyId, loggedInUser.getId());
		ObjectiveHierarchyFilter filter = hieararchyView.map(ObjectiveViewVo::getFilters)
				.map(f -> f.buildHierarchyFilter(false))
				.orElse(ObjectiveHierarchyFilter.init().build());
		// Issues are loaded with the permissions of the logged-in Jira account, so issues the user
		// cannot see are not returned.
		List<Issue> issueList = jiraService.getIssuesByIdsForUser(companyId, loggedInUser.getAccountId(), issueIds);
		Map<Long, ObjectiveHierarchyVo> result = buildBulkIssueJsonMap(companyId, issueList, assigneeMap, filter, issueIds);
		addBulkIssueHierarchyChildren(companyId, result, filter, userMap, assigneeMap);
		List<ObjectiveHierarchyVo> nodes = new ArrayList<>(result.values());
		for (ObjectiveHierarchyVo el : nodes) {
			setExplorerRowKey(el);
		}
		return result;
	}

	private Map<Long, ObjectiveHierarchyVo> buildBulkIssueJsonMap(Long companyId, List<Issue> issueList,
																  Map<String, ApplicationUser> assigneeMap, ObjectiveHierarchyFilter filter,
																  List<Long> issueIds) {
		Map<Long, ObjectiveHierarchyVo> result = issueList.stream()
				.map(issue -> getJiraIssueNode(companyId, issue, filter, assigneeMap))
				.collect(Collectors.toMap(ObjectiveHierarchyVo::getIssueId, Function.identity()));
		// Every requested id gets an entry, so the result always has one node per distinct
		// requested id even when Jira omitted it.
		for (Long id : issueIds) {
			if (result.containsKey(id)) {
				result.get(id).setLinkType(KeyResultsEnum.JIRA_ISSUES.getSelection());
				continue;
			}
			ObjectiveHierarchyVo ele = new ObjectiveHierarchyVo();
			ele.setLinkType(KeyResultsEnum.JIRA_ISSUES.getSelection());
			// Empty node for an id that Jira did not return
			result.put(id, ele);
		}
		return result;
	}

	@Override
	public ServiceResponse<Page<ObjectiveHistoryVo>> getHistory(Long companyId, User loggedInUser, Pageable pageable,
																HistoryFilter filter, ObjectiveHistoryConverterConfig config) {
		ServiceResponse<Page<ObjectiveHistoryVo>> response = ServiceResponse.createInstance();
		List<ObjectiveHistoryVo> historyList = new ArrayList<>();
		// These caches are shared across all items of the page so that visibility of the same
		// objective or issue is resolved once per request.
		Map<Long, Boolean> objectiveLocalCache = new HashMap<>();
		Map<Long, Boolean> issueLocalCache = new HashMap<>();
		ViewPermFilter vpf = OkrPermission.getViewPermissionFilter(loggedInUser, userService, teamService);
		Page<ObjectiveHistory> objectiveHistory = dao.getHistory(companyId, pageable, filter, loggedInUser, vpf, config);
		if (objectiveHistory != null && CollectionUtils.isNotEmpty(objectiveHistory.getContent())) {
			List<ObjectiveHistory> objectiveHistoryList = objectiveHistory.getContent();
			List<ObjectiveHistoryItemVo> historyItems = new ArrayList<>();
			boolean isRevisionEnd;
			for (int i = 0; i < objectiveHistoryList.size(); i++) {
				ObjectiveHistory item = objectiveHistoryList.get(i);
				ObjectiveHistoryItemVo historyItem = getHistoryItem(companyId, item, loggedInUser, objectiveLocalCache, issueLocalCache);
				addHistoryItem(historyItems, item, historyItem);
				isRevisionEnd = checkIfRevisionChanged(objectiveHistoryList, i, item);
				// Items accumulate until the revision changes; an entry is emitted only at that
				// boundary and only for a revision with an id, so items of a revision without an
				// id carry over into the next emitted entry.
				if (isRevisionEnd && item.getHistoryRevision().getId() != null) {
					ObjectiveHistoryVo historyEntry = new ObjectiveHistoryVo(
							HistoryRevisionVo.populate(item.getHistoryRevision()), historyItems);
					// The creator is looked up per revision with no caching; when the user is not
					// found the entry is still added, just without a creator.
					Optional<User> responsible = userService.findById(companyId,
							item.getHistoryRevision().getCreatedBy(), new UserConverterConfig());
					if (responsible.isPresent()) {
						historyEntry.setCreatedBy(UserVo.populate(responsible.get()));
					}
					historyList.add(historyEntry);
					// A fresh list is started for the next revision because the finished one is
					// now owned by the emitted history entry.
					historyItems = new ArrayList<>();
				}
			}
		}
		// The page is rebuilt from the grouped revisions, so its total is the number of revisions
		// on this page, not the number of history rows stored; callers cannot derive later pages
		// from this total.
		PageRequest pageRequest = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize());
		response.setInstance(new PageImpl(historyList, pageRequest, historyList.size()));
		return response;
	}

	private void addHistoryItem(List<ObjectiveHistoryItemVo> historyItems,
			ObjectiveHistory item, ObjectiveHistoryItemVo historyItem) {
		// Only an inserted objective is moved to the front; all other items keep their order
		// within the revision.
		if (HistoryAction.INSERTED.value().equals(item.getAction())
				&& HistoryTypeEnum.OBJECTIVE.getType().equals(item.getType())) {
			// Objective inserted activity should always appear at top
			historyItems.add(0, historyItem);
		} else {
			historyItems.add(historyItem);
		}
	}

}
