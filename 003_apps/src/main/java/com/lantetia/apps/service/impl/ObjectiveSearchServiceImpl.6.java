package com.lantetia.apps.service.impl;
import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.KeyResultProgConfigConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.HierarchyShowTypeEnum;
import com.lantetia.apps.enums.KeyResultActionTypeEnum;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.KrProgCalModeEnum;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.objective.KeyResultDao;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultLink;
import com.lantetia.apps.persistence.entity.objective.KeyResultProgConfig;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.ObjectiveSearchService;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.vo.jira.ApplicationUser;
import com.lantetia.apps.vo.jira.Issue;
import com.lantetia.apps.vo.objective.ObjectiveHierarchyFilter;
import com.lantetia.apps.vo.objective.ObjectiveHierarchyVo;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class ObjectiveSearchServiceImpl implements ObjectiveSearchService {

	private final ObjectiveDao<Objective> dao;
	private final KeyResultDao<KeyResult> keyResultDao;
	private final UserService userService;
	private final TeamService teamService;
	private final JiraService jiraService;
	private final UserDao<User> userDao;
	private final ObjectiveService objService;

	private void setObjTypeChildrenCount(Long companyId, List<ObjectiveHierarchyVo> children,
			ObjectiveHierarchyFilter filter, boolean cascadeInvisibilityEnabled, User loggedInUser) {
		Map<Long, ObjectiveHierarchyVo> objNodes = new HashMap<>();
		this.addNodesOfTypeToMap(ObjectiveHierarchyVo.NodeType.OBJECTIVE, children, objNodes, false);
		if (!objNodes.isEmpty()) {
			List<Long> objectiveIds = new ArrayList<Long>(objNodes.keySet());
			// The view permission filter is only built when cascade invisibility is on; otherwise
			// null is passed and counts are not narrowed by it.
			ViewPermFilter vpf = cascadeInvisibilityEnabled
					? OkrPermission.getViewPermissionFilter(loggedInUser, this.userService, this.teamService)
					: null;
			Map<Long, Integer> childCounts = this.dao.countChildAlignments(companyId, objectiveIds, false,
					filter.getCycleIds(), filter.getStatusIds(), loggedInUser, vpf);
			for (Map.Entry<Long, ObjectiveHierarchyVo> entry : objNodes.entrySet()) {
				// Objectives the query returns no row for get a count of 0 rather than keeping a
				// stale value.
				int count = childCounts.getOrDefault(entry.getKey(), 0);
				entry.getValue().setChildCount(count);
			}
		}
		// The map is reused for the second pass; clearing it keeps nodes from the first pass from
		// receiving key result counts.
		objNodes.clear();
		// A null show type list is treated as empty, so key results are counted only when
		// explicitly requested.
		boolean showKrs = ((List) Optional.ofNullable(filter.getShowTypeIds())
				.orElse(Collections.emptyList())).contains(HierarchyShowTypeEnum.KEY_RESULTS.getType());
		if (showKrs) {
			// Second pass collects objective nodes again, this time only those that should include
			// key results, and only when the filter shows key results; the first pass's map was
			// cleared so its entries are not reused.
			this.addNodesOfTypeToMap(ObjectiveHierarchyVo.NodeType.OBJECTIVE, children, objNodes, true);
		}
		if (!objNodes.isEmpty()) {
			List<Long> objectiveIds = new ArrayList<>(objNodes.keySet());
			Map<Long, Long> krCounts = keyResultDao.getBulkKRCount(companyId, objectiveIds);
			for (Map.Entry<Long, ObjectiveHierarchyVo> entry : objNodes.entrySet()) {
				Long count = krCounts.getOrDefault(entry.getKey(), 0L);
				ObjectiveHierarchyVo node = entry.getValue();
				// Key result counts are added on top of the alignment count from the first pass,
				// so a node with 3 aligned children and 2 key results ends with a child count of
				// 5; this pass must stay after the first or the sum is lost.
				node.setChildCount(count.intValue() + node.getChildCount());
			}
		}
	}

	private ObjectiveHierarchyVo getKrNode(KeyResult kr, Objective objective, Map<String, User> userMap) {
		ObjectiveHierarchyVo ele = new ObjectiveHierarchyVo();
		// A null key result still yields a node typed as key result, with no other fields set.
		if (kr != null) {
			ele.setTitle(kr.getTitle());
			ele.setId(kr.getId());
			ele.setSrNo(kr.getSrNo());
			ele.setProgCalMode(kr.getProgressCalMode());
			ele.setObjType(objective.getType());
			ele.setDueDate(kr.getDisplayDueDate());
			ele.setProgressPercent(kr.getProgress());
			ele.setConfStatus(kr.getConfStatus());
			ele.setConfScore(kr.getConfScore());
			ele.setOkrType(kr.getType().intValue());
			ele.setCurrentValue(kr.getCurrentValue());
			ele.setTargetValue(kr.getTargetValue());
			ele.setOriginalValue(kr.getOriginalValue());
			ele.setLastPunchedIn(kr.getDisplayPunchInDate());
			if (kr.getOwner() != null) {
				userMap.put(kr.getOwner().getAccountId(), kr.getOwner());
				ele.setOwnerAccountId(kr.getOwner().getAccountId());
			}
			ele.setWeightage(kr.getWeightage());
			ele.setObjId(objective.getId());
			ele.setObjStatus(objective.getStatus());
			ele.setIssueDetails(kr.getIssueDetails());
			ele.setBehavior(kr.getBehavior());
			ele.setMinTargetValue(kr.getMinTargetValue());
			ele.setStartDate(kr.getStartDate());
			ele.setEndDate(kr.getDueDate());
		}
		ele.setNodeType(ObjectiveHierarchyVo.NodeType.KR);
		return ele;
	}

	private void addKrNodes(Long companyId, Objective objective, List<KeyResult> krs, ObjectiveHierarchyFilter filter,
			ObjectiveHierarchyVo root, Map<String, ApplicationUser> assigneeMap, Map<String, User> userMap) {
		for (KeyResult kr : krs) {
			ObjectiveHierarchyVo ele = this.addKrNode(companyId, kr, objective, filter, userMap, assigneeMap);
			root.addChild(ele);
		}
	}

	private ObjectiveHierarchyVo addKrNode(Long companyId, KeyResult kr, Objective objective,
			ObjectiveHierarchyFilter filter, Map<String, User> userMap, Map<String, ApplicationUser> assigneeMap) {
		// Jira issue and JQL key results get their own node builders; every other type becomes a
		// plain key result node.
		if (KeyResultsEnum.JIRA_ISSUES.getSelection().equals(kr.getType())) {
			return this.getIssueKrNode(companyId, kr, objective, filter, userMap, assigneeMap);
		} else if (KeyResultsEnum.JQL.getSelection().equals(kr.getType())) {
			return this.getKrJQLNode(kr, objective);
		} else {
			return this.getKrNode(kr, objective, userMap);
		}
	}

	private void buildUnitNodes(User loggedInUser, List<Unit> units, List<Objective> objectives,
			Map<String, User> userMap, boolean cascadeInvisibilityEnabled, ObjectiveHierarchyVo root) {
		ObjectiveHierarchyVo ele = null;
		for (Unit unit : units) {
			ele = new ObjectiveHierarchyVo();
			ele.setTitle(unit.getName());
			// Unit nodes all carry id 0, so their row keys stay distinct only through the unit id
			// added in getExplorerRowKey.
			ele.setId(0L);
			ele.setNodeType(ObjectiveHierarchyVo.NodeType.UNIT);
			ele.setUnit(unit);
			List<ObjectiveHierarchyVo> childs = new ArrayList<>();
			ListIterator<Objective> itr = objectives.listIterator();
			Objective objective;
			ObjectiveHierarchyVo child;
			while (itr.hasNext()) {
				objective = itr.next();
				if (objective.getUnit() != null && unit.getId().equals(objective.getUnit().getId())) {
					child = this.getJsonObjective(objective, loggedInUser, userMap);
					// Hidden objectives are dropped only when cascade invisibility is on; with it
					// off every matched objective is shown.
					if (!cascadeInvisibilityEnabled || child.getIsVisible().booleanValue()) {
						childs.add(child);
					}
					// Every objective matched to this unit is removed from the shared list,
					// visible or not, so it cannot be matched again by a later unit and the caller
					// sees only objectives without a listed unit.
					itr.remove();
				}
			}
			if (childs.isEmpty()) {
				ele.setChildCount(0);
				// Nodes without children get relationship "110" as the leaf marker; the same value
				// is set for leaf issue nodes.
				ele.setRelationship("110");
			} else {
				ele.setChildCount(childs.size());
				ele.setChildren(childs);
			}
			root.addChild(ele);
		}
	}

	private void setExplorerRowKey(ObjectiveHierarchyVo ele) {
		// Walks the whole tree depth first; a node with null children is treated as a leaf.
		for (ObjectiveHierarchyVo el : Optional.ofNullable(ele.getChildren()).orElse(Collections.emptyList())) {
			el.setRowKey(getExplorerRowKey(el, ele.getId()));
			this.setExplorerRowKey(el);
		}
	}

	/**
	 * Builds a dash-joined key from the fields that are set, then the parent id and own id, so the
	 * same item under two parents gets two keys; a null parent id becomes the text "null".
	 */
	private String getExplorerRowKey(ObjectiveHierarchyVo el, Long parentId) {
		List<String> key = new ArrayList<String>();
		if (el.getNodeType() != null) {
			key.add(el.getNodeType().toString());
		}
		if (el.getObjType() != null) {
			key.add(el.getObjType().toString());
		}
		if (el.getOkrType() != null) {
			key.add(el.getOkrType().toString());
		}
		if (el.getActionType() != null) {
			key.add(el.getActionType().toString());
		}
		if (el.getLinkType() != null) {
			key.add(el.getLinkType().toString());
		}
		if (el.getUnit() != null) {
			key.add(el.getUnit().getId().toString());
		}
		key.add(String.valueOf(parentId));
		key.add(String.valueOf(el.getId()));
		return String.join("-", key);
	}

	@Override
	public ObjectiveHierarchyVo getIssueHierarchyView(Long companyId, Long issueId,
			ObjectiveHierarchyFilter filter) {

		ObjectiveHierarchyVo ele = new ObjectiveHierarchyVo();
		Issue issue = this.jiraService.getIssueByIdForUser(companyId, issueId);

		if (issue == null) {
			return ele;
		}
		Map<String, User> userMap = new HashMap<>();
		Map<String, ApplicationUser> assigneeMap = new HashMap<>();
		// A positive key result id means the issue is shown as a key result node; in any other
		// case it is shown as a plain issue node.
		if (filter.getKeyResultId() != null && filter.getKeyResultId() > 0L) {
			Optional<KeyResult> keyResultOpt = this.keyResultDao.findById(companyId, filter.getKeyResultId());
			if (keyResultOpt.isPresent()) {
				KeyResult kr = keyResultOpt.get();
				Optional<Objective> objectiveOpt = objService.findByObjectiveId(companyId,
						kr.getObjective().getId(), new ObjectiveConverterConfig());
				if (objectiveOpt.isPresent()) {
					Objective objective = objectiveOpt.get();
					ele = this.getIssueKrNode(companyId, kr, objective, filter,
							userMap, assigneeMap);
				}
			}
		} else {
			ele = this.getJiraIssueNode(companyId, issue, filter, assigneeMap);
		}
		// Id, link type and issue key are overwritten after either branch so the root always
		// reflects the requested issue, even when the key result or objective was not found and
		// the node is empty.
		ele.setId(issue.getId());
		ele.setLinkType(KeyResultsEnum.JIRA_ISSUES.getSelection().intValue());
		ele.setIssueKey(issue.getKey());
		addIssueChildren(companyId, ele, filter, assigneeMap);
		// The child count is taken after children are added; a null child list counts as 0.
		ele.setChildCount(CollectionUtils.size(ele.getChildren()));
		if (ele.getChildCount() == 0) {
			ele.setRelationship("110");
		}
		// user details
		setUserDetails(companyId, ele, userMap, assigneeMap);
		setExplorerRowKey(ele);
		return ele;
	}

	private void addIssueChildren(Long companyId, ObjectiveHierarchyVo ele, ObjectiveHierarchyFilter filter,
			Map<String, ApplicationUser> assigneeMap) {
		if (ele.getIssue() != null) {
			if (ele.getIssue().getIssueType() != null && ele.getIssue().getIssueType().isEpic()) {
				this.getEpicChildren(companyId, ele, filter, ele.getIssue(), assigneeMap);
			} else {
				this.getNonEpicChildren(companyId, ele, filter, ele.getIssue(), assigneeMap);
			}
		}
	}

	private void getEpicChildren(Long companyId, ObjectiveHierarchyVo ele, ObjectiveHierarchyFilter filter, Issue issue,
			Map<String, ApplicationUser> assigneeMap) {

		if (filter.hasShowType(HierarchyShowTypeEnum.ISSUES_IN_EPIC)) {
			// The key result service is fetched from the bean lookup at call time rather than held
			// as a field.
			KeyResultService krService = (KeyResultService) BeanCreator.getBean(KeyResultService.class);
			List<Issue> epicIssues = this.jiraService
					.getEpicContainedIssuesForNexGenOrClassicProjects(companyId, issue);
			if (epicIssues != null) {
				for (Issue issueEle : epicIssues) {
					ObjectiveHierarchyVo el = this.getJiraIssueNode(companyId, issueEle, filter, assigneeMap);
					el.setLinkType(KeyResultsEnum.JIRA_ISSUES.getSelection().intValue());
					// Epics nested inside an epic use the epic progress calculation; all other
					// issues use the per-issue one.
					el.setProgressPercent(issueEle != null && issueEle.getIssueType().isEpic()
							? krService.calculateEpicIssueProgress(companyId, issueEle)
							: krService.calculateIssueProgress(companyId, issueEle));
					ele.addChild(el);
				}
			}
		}
	}

	private void getNonEpicChildren(Long companyId, ObjectiveHierarchyVo ele, ObjectiveHierarchyFilter filter,
			Issue issue, Map<String, ApplicationUser> assigneeMap) {
		if (!filter.hasShowType(HierarchyShowTypeEnum.SUB_TASKS_IN_ISSUES)) {
			return;
		}
		// Sub-task objects already on the issue are used unless sub-task ids are present, in which
		// case the issues are fetched by id and replace them.
		Collection<Issue> subTasks = (Collection) Optional.ofNullable(issue.getSubTaskObjects())
				.map(list -> list).orElse(new ArrayList<Issue>());
		if (CollectionUtils.isNotEmpty(issue.getSubTaskIds())) {
			subTasks = this.jiraService.getIssuesByIds(companyId, issue.getSubTaskIds());
		}
		KeyResultService krService = (KeyResultService) BeanCreator.getBean(KeyResultService.class);
		// Null entries in the sub-task collection are skipped.
		for (Issue subTask : subTasks.stream().filter(Objects::nonNull).collect(Collectors.toList())) {
			ObjectiveHierarchyVo el = this.getJiraIssueNode(companyId, subTask, filter, assigneeMap);
			el.setLinkType(KeyResultsEnum.JIRA_ISSUES.getSelection().intValue());
			el.setDueDate(DateFormatter.formatDate((subTask != null ? subTask.getDueDate() : null), false));
			el.setProgressPercent(subTask != null && subTask.getIssueType().isEpic()
					? krService.calculateEpicIssueProgress(companyId, subTask)
					: krService.calculateIssueProgress(companyId, subTask));
			ele.addChild(el);
		}
	}

	private void setUserDetails(Long companyId, ObjectiveHierarchyVo ele, Map<String, User> userMap,
			Map<String, ApplicationUser> assigneeMap) {

		// Owners already in the map are reused; otherwise a lookup is tried only for Jira issue
		// nodes, recognised by key result type, action type or link type.
		User user = userMap.get(ele.getOwnerAccountId());
		if (user == null) {
			if (Integer.valueOf(KeyResultsEnum.JIRA_ISSUES.getSelection().intValue()).equals(ele.getOkrType())
					|| Integer.valueOf(KeyResultActionTypeEnum.JIRA_ISSUES.getType().intValue())
							.equals(ele.getActionType())
					|| Integer.valueOf(KeyResultsEnum.JIRA_ISSUES.getSelection().intValue()).equals(ele.getLinkType())) {

				// A stored user wins over the Jira assignee; the assignee is used only when no
				// user exists for that account id, and it is not added to the user map.
				user = this.userDao.findByAccountId(companyId, ele.getOwnerAccountId(), new UserConverterConfig());
				if (user != null) {
					setUserDetails(ele, user);
					userMap.put(ele.getOwnerAccountId(), user);
				} else if (assigneeMap.containsKey(ele.getOwnerAccountId())) {
					setUserDetails(ele, assigneeMap.get(ele.getOwnerAccountId()));
				}
			}
		} else {
			setUserDetails(ele, user);
		}
		if (CollectionUtils.isNotEmpty(ele.getChildren())) {
			setUserDetails(companyId, ele.getChildren(), userMap, assigneeMap);
		}
	}

	private void setUserDetails(Long companyId, List<ObjectiveHierarchyVo> childrens, Map<String, User> userMap,
			Map<String, ApplicationUser> assigneeMap) {
		for (ObjectiveHierarchyVo ele : childrens) {
			setUserDetails(companyId, ele, userMap, assigneeMap);
		}
	}

	private void setUserDetails(ObjectiveHierarchyVo element, User user) {
		element.setOwnerKey(user.getAccountId());
		element.setOwnerAccountId(user.getAccountId());
		element.setOwnerName(user.getDisplayName());
		element.setOwnerId(user.getId());
		element.setOwnerStatus(user.getStatus());
	}

	private void setUserDetails(ObjectiveHierarchyVo element, ApplicationUser applicationUser) {
		element.setOwnerKey(applicationUser.getAccountId());
		element.setOwnerAccountId(applicationUser.getAccountId());
		element.setOwnerName(applicationUser.getDisplayName());
		// Application users carry no internal id, so the owner id is left unset here.
		element.setOwnerStatus(applicationUser.getStatus());
	}

	private void addProgressCalculationNodes(Long companyId, KeyResult kr, Objective objective, Map<String, User> userMap,
			ObjectiveHierarchyVo ele, Map<String, ApplicationUser> assigneeMap, ObjectiveHierarchyFilter filter) {
		// Automatic mode reads a progress config whose id is parsed from the formula text; text
		// that is not a number parses to 0.
		if (KrProgCalModeEnum.AUTOMATIC.getType().equals(kr.getProgressCalMode())) {
			KeyResultProgConfig keyResultProgConfig = this.keyResultDao.findKrProgConfigById(companyId, kr.getId(),
					NumberUtils.toLong(kr.getProgressCalFormula()), new KeyResultProgConfigConverterConfig());
			if (keyResultProgConfig != null) {
				ObjectiveHierarchyVo el = this.getProgressConfigJQLNode(keyResultProgConfig);
				ele.addChild(el);
			}
		} else if (KrProgCalModeEnum.METRIC_KRS.getType().equals(kr.getProgressCalMode())
				|| KrProgCalModeEnum.TODO_KRS.getType().equals(kr.getProgressCalMode())) {
			KeyResultConverterConfig krConfig = new KeyResultConverterConfig();
			krConfig.setOwnerConverterConfig(new UserConverterConfig());
			List<KeyResultLink> links = keyResultDao.getChildLinks(companyId, kr.getId(), krConfig);
			for (KeyResultLink link : links) {
				ObjectiveHierarchyVo el = this.addKrNode(companyId, link.getLinkKeyResult(), objective,
						filter, userMap, assigneeMap);
				// Weightage is cleared on linked key results shown under a progress calculation
				// node, so the parent's weights are not displayed on them.
				el.setWeightage(null);
				ele.addChild(el);
			}
		}
	}

}
