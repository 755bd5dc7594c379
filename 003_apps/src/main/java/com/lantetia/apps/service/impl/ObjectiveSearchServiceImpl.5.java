package com.lantetia.apps.service.impl;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.enums.HierarchyShowTypeEnum;
import com.lantetia.apps.enums.KrProgCalModeEnum;
import com.lantetia.apps.persistence.dao.objective.KeyResultDao;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveLink;
import com.lantetia.apps.service.ObjectiveSearchService;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UnitService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.jira.ApplicationUser;
import com.lantetia.apps.vo.jira.Issue;
import com.lantetia.apps.vo.objective.AlignmentFilter;
import com.lantetia.apps.vo.objective.ObjectiveHierarchyFilter;
import com.lantetia.apps.vo.objective.ObjectiveHierarchyVo;
import com.lantetia.apps.vo.objective.ObjectiveHierarchyVo.NodeType;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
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

    private final UnitService unitService;

    private final ObjectiveService objService;


	private ObjectiveHierarchyVo getIssueKrNode(Long companyId, KeyResult kr, Objective objective, ObjectiveHierarchyFilter filter,
			Map<String, User> userMap, Map<String, ApplicationUser> assigneeMap) {
		ObjectiveHierarchyVo ele = new ObjectiveHierarchyVo();
        // If the issue cannot be loaded for this user, the key result is shown with its own title,
        // is marked not visible, and has its owner fields cleared.
        Issue issue = jiraService.getIssueByIdForUser(companyId, kr.getIssueId());
        if (issue != null) {
        	ele = getJiraIssueNode(companyId, issue, filter, assigneeMap);
        	ele.setIssueDetails(kr.getIssueDetails());
        	// An owner set on the key result takes precedence over the issue's assignee. The
        	// chosen owner is recorded in the matching map so that its user details can be filled
        	// in later.
        	if (kr.getOwner() != null) {
            	userMap.put(kr.getOwner().getAccountId(), kr.getOwner());
            	ele.setOwnerAccountId(kr.getOwner().getAccountId());
            }
        	else if (issue.getAssignee() != null) {
        		assigneeMap.put(issue.getAssignee().getAccountId(), issue.getAssignee());
        		ele.setOwnerAccountId(issue.getAssignee().getAccountId());
        	}
        }
        else {
        	ele.setIsIssueVisible(false);
        	ele.setTitle(kr.getTitle());
        	ele.setOwnerKey(null);
        	ele.setOwnerAccountId(null);
        	ele.setOwnerName(null);
            ele.setRelationship("110");
        }

		// These fields are set after the issue node is built, so the key result's id and its
		// progress, possibly null, replace the issue's id and the 0.0 default.
		ele.setId(kr.getId());
		ele.setSrNo(kr.getSrNo());
		ele.setObjType(objective.getType());
        ele.setProgressPercent(kr.getProgress());
        ele.setOkrType(kr.getType().intValue());
        ele.setConfStatus(kr.getConfStatus());
		ele.setConfScore(kr.getConfScore());
		ele.setCurrentValue(kr.getCurrentValue());
		ele.setTargetValue(kr.getTargetValue());
		ele.setOriginalValue(kr.getOriginalValue());
        ele.setWeightage(kr.getWeightage());
        ele.setObjId(objective.getId());
        ele.setObjStatus(objective.getStatus());
		ele.setNodeType(NodeType.KR);
		return ele;
	}

    private ObjectiveHierarchyVo getJiraIssueNode(final Long companyId, final Issue issue, ObjectiveHierarchyFilter filter, Map<String, ApplicationUser> assigneeMap) {
        final ObjectiveHierarchyVo ele = new ObjectiveHierarchyVo();
        if (issue == null) {
            return ele;
        }
        String iconUrl = null;
        String issueType = "";
        ele.setIssue(issue);
        ele.setIssueKey(issue.getKey());
        ele.setIssueId(issue.getId());
        ele.setId(issue.getId());
        boolean isEpic = false;
        if (issue.getIssueType() != null) {
            issueType = issue.getIssueType().getName();
            isEpic = issue.getIssueType().isEpic();
            iconUrl = issue.getIssueType().getIconUrl();
        }
        ele.setDueDate(DateFormatter.formatDate(issue.getDueDate(), false));
        ele.setEndDate(issue.getDueDate());
        if (issue.getAssignee() != null) {
        	assigneeMap.put(issue.getAssignee().getAccountId(), issue.getAssignee());
        	ele.setOwnerAccountId(issue.getAssignee().getAccountId());
        }
        ele.setTitle(issue.getSummary());
        if (isEpic) {
            setEpicIssueDetails(companyId, ele, issue, filter.hasShowType(HierarchyShowTypeEnum.ISSUES_IN_EPIC));
        } else {
            setNonEpicIssueDetails(ele, issue, filter.hasShowType(HierarchyShowTypeEnum.SUB_TASKS_IN_ISSUES));
        }
        ele.setIssueIconUrl(iconUrl);
        ele.setIssueType(issueType);
        if (issue.getStatus() != null) {
            ele.setIssueStatus(issue.getStatus().getName());
            // This call assumes that a status always carries a status category.
            ele.setIssueStatusColor(issue.getStatus().getStatusCategory().getColorName());
        }
        // A null progress value is defaulted to 0.0 on issue nodes.
        if (ele.getProgressPercent() == null) {
            ele.setProgressPercent(0.0);
        }
        ele.setNodeType(NodeType.ISSUE);
        return ele;
    }

    private void setEpicIssueDetails(final Long companyId, final ObjectiveHierarchyVo ele, final Issue issue, boolean showContainedIssues) {
        List<Issue> epicIssues;
        Integer issueCount = 0;
        if (showContainedIssues) {
            epicIssues = jiraService.getEpicContainedIssuesForNexGenOrClassicProjects(companyId, issue);
            // A null or empty list of contained issues gives a count of 0, and the node is then
            // marked "110".
            issueCount = (epicIssues != null && !epicIssues.isEmpty()) ? epicIssues.size() : 0;
        }
        if (showContainedIssues && issueCount > 0) {
            ele.setChildCount(issueCount);
        } else {
            ele.setRelationship("110");
        }
    }

    private void setNonEpicIssueDetails(final ObjectiveHierarchyVo ele, final Issue issue, boolean showSubTasks) {
        Integer issueCount = 0;
        if (showSubTasks) {
            final Collection<Issue> subTasks = (issue.getSubTaskObjects() != null && !issue.getSubTaskObjects().isEmpty())
                    ? issue.getSubTaskObjects() : null;
            if (subTasks != null) {
                issueCount = subTasks.size();
            }
        }
        // Sub-tasks are counted only when that show type is requested. Otherwise, or when there
        // are none, the node is marked "110".
        if (showSubTasks && issueCount > 0) {
            ele.setChildCount(issueCount);
        } else {
            ele.setRelationship("110");
        }
    }

	private ObjectiveHierarchyVo getKrJQLNode(KeyResult kr, Objective objective) {
		final ObjectiveHierarchyVo ele = new ObjectiveHierarchyVo();
		// A key-result node built by this method is always marked "110", and its issueKey holds
		// the key result's issue details.
		ele.setRelationship("110");
		ele.setTitle(kr.getTitle());
		ele.setId(kr.getId());
		ele.setSrNo(kr.getSrNo());
		ele.setOkrType(kr.getType().intValue());
		ele.setObjType(objective.getType());
		ele.setProgressPercent(kr.getProgress());
		ele.setIssueKey(kr.getIssueDetails());
		ele.setConfStatus(kr.getConfStatus());
		ele.setConfScore(kr.getConfScore());
		if (kr.getOwner() != null) {
			ele.setOwnerKey(kr.getOwner().getKey());
			ele.setOwnerAccountId(kr.getOwner().getAccountId());
			ele.setOwnerName(kr.getOwner().getDisplayName());
		}
		ele.setWeightage(kr.getWeightage());
		ele.setObjId(objective.getId());
		ele.setObjStatus(objective.getStatus());
		ele.setNodeType(NodeType.KR);
		return ele;
	}


	@Override
	public ObjectiveHierarchyVo getKrHierarchyView(Long companyId, Long loggedInUserId, ObjectiveHierarchyFilter filter) {

		Optional<KeyResult> keyResultOpt = keyResultDao.findById(companyId, filter.getKeyResultId());
		KeyResult kr = keyResultOpt.orElse(null);

		if (kr != null) {
			Optional<Objective> objectiveOpt = objService.findByObjectiveId(companyId, kr.getObjective().getId(),
					new ObjectiveConverterConfig());
			// If the parent objective is not found, an empty ObjectiveVo stands in, so the node
			// builders below get no objective id or status.
			Objective objective = objectiveOpt.isPresent() ? objectiveOpt.get() : new ObjectiveVo();
			boolean showActions = Optional.ofNullable(filter.getShowTypeIds()).orElse(Collections.emptyList())
					.contains(HierarchyShowTypeEnum.KR_ACTIONS.getType());
			boolean showProgressCalculations = Optional.ofNullable(filter.getShowTypeIds()).orElse(Collections.emptyList())
					.contains(HierarchyShowTypeEnum.PROGRESS_CALCULATIONS.getType());
			Map<String, User> userMap = new HashMap<>();
			Map<String, ApplicationUser> assigneeMap = new HashMap<>();
			ObjectiveHierarchyVo ele = getKrNode(kr, objective, userMap);
			if (showActions) {
				List<KeyResultAction> actions = keyResultDao.getActions(companyId, kr.getId());
				addActionNodes(companyId, objective, ele, actions, filter, userMap, assigneeMap);
			}
			if (showProgressCalculations) {
				addProgressCalculationNodes(companyId, kr, objective, userMap, ele, assigneeMap, filter);
			}
			// In the roadmap view, sorting happens before the child count is taken. The count
			// comes from the children actually attached at that point.
			if (filter.getIsRoadMapView()) {
				sortNodes(ele);
			}
			ele.setChildCount(CollectionUtils.size(ele.getChildren()));
			if (ele.getChildCount() == 0) {
				ele.setRelationship("110");
			}
			setUserDetails(companyId, ele, userMap, assigneeMap);
			setExplorerRowKey(ele);
			// The counts for the children are computed here with cascading invisibility off and no
			// user.
			setChildrenCounts(companyId, ele.getChildren(), filter, false, null);
			return ele;
		} else {
			// An unknown key-result id gives an empty node rather than null.
			return new ObjectiveHierarchyVo();
		}

	}

	private void setChildren(Long companyId, Objective rootObjective, User loggedInUser, ObjectiveHierarchyVo root,
			ObjectiveHierarchyFilter filter, Map<String, User> userMap) {

		Map<String, ApplicationUser> assigneeMap = new HashMap<>();
		final boolean cascadeInvisibilityEnabled = settingService.isFeatureEnable(companyId, SettingsEnum.OKR_HIERARCHY_VISIBILITY_ENABLED.getSetting());

		// A positive objective id builds the tree under that single objective. Otherwise, for
		// example when the id is null or 0, the objectives come from the hierarchy query.
		if (filter.getObjectiveId() != null && filter.getObjectiveId() > 0L) {
			boolean showKrs = Optional.ofNullable(filter.getShowTypeIds()).orElse(Collections.emptyList())
					.contains(HierarchyShowTypeEnum.KEY_RESULTS.getType());
			// Key results of the root objective are added only when the user can view that
			// objective and the key-results show type is requested. Child alignments are added
			// either way.
			if (OkrPermission.hasViewObjectiveAccess(rootObjective, loggedInUser, userService, teamService) && showKrs) {
				addChildrens(companyId, root, filter, rootObjective, userMap, assigneeMap);
			}

			ObjectiveConverterConfig objConverterConfig = ObjectiveConverterConfig.getBulkObjHierarchyConverterConfig();
			objConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
			AlignmentFilter alignmentFilter = AlignmentFilter.init().
					objectiveId(filter.getObjectiveId()).
					cycleIds(filter.getCycleIds()).
					statusIds(filter.getStatusIds()).build();
			List<ObjectiveLink> childAlignments = dao.getChildAlignments(companyId, alignmentFilter, objConverterConfig);
			addChildAlignmentNodes(root, loggedInUser, childAlignments, cascadeInvisibilityEnabled, userMap);
		} else {
			boolean unitsEnabled = settingService.isFeatureEnable(companyId, SettingsEnum.SUPPORT_MULTIPLE_UNITS.getSetting());
			List<Objective> objectives = dao.findHierarchyObjectives(companyId, filter);
			// Unit grouping nodes are built only when units are enabled and no objective, team,
			// owner or unit filter is set; a null or 0 id counts as unset. The roadmap view never
			// gets unit nodes.
			if (unitsEnabled
					&& Optional.ofNullable(filter.getObjectiveId()).map(u -> u == 0).orElse(true)
					&& Optional.ofNullable(filter.getTeamId()).map(u -> u == 0).orElse(true)
					&& Optional.ofNullable(filter.getOwnerId()).map(u -> u == 0).orElse(true)
					&& Optional.ofNullable(filter.getUnitId()).map(u -> u == 0).orElse(true)
					&& !filter.getIsRoadMapView()) {

				List<Unit> units = unitService.findAll(companyId, "");
				buildUnitNodes(loggedInUser, units, objectives, userMap, cascadeInvisibilityEnabled, root);
			}
			addChildrens(loggedInUser, objectives, cascadeInvisibilityEnabled, userMap, root);
		}

		setUserDetails(companyId, root, userMap, assigneeMap);
		List<ObjectiveHierarchyVo> children = Optional.ofNullable(root.getChildren()).orElse(Collections.emptyList());
		setChildrenCounts(companyId, children, filter, cascadeInvisibilityEnabled, loggedInUser);
	}

	private void addNodesOfTypeToMap(NodeType nodeType, List<ObjectiveHierarchyVo> children,
			Map<Long, ObjectiveHierarchyVo> nodeMap, boolean checkVisible) {
		for (ObjectiveHierarchyVo node : children) {
			// When checkVisible is false, visibility is ignored and every node of the type is
			// collected. The search recurses into children even when the parent does not match.
			if (nodeType.equals(node.getNodeType()) && (!checkVisible || node.getIsVisible())) {
				nodeMap.put(node.getId(), node);
			}
			if (CollectionUtils.isNotEmpty(node.getChildren())) {
				addNodesOfTypeToMap(nodeType, node.getChildren(), nodeMap, checkVisible);
			}
		}
	}

	private void addChildrens(User loggedInUser, List<Objective> objectives, boolean cascadeInvisibilityEnabled,
			Map<String, User> userMap, ObjectiveHierarchyVo root) {
		for (Objective obj : objectives) {
			ObjectiveHierarchyVo child = getJsonObjective(obj, loggedInUser, userMap);
			// With cascading invisibility on, an objective the user cannot see is dropped together
			// with everything below it. With the setting off, it is still added to the tree.
			if (cascadeInvisibilityEnabled && !child.getIsVisible()) {
				continue;
			}
			root.addChild(child);
		}
	}

    private void addChildrens(Long companyId, final ObjectiveHierarchyVo root,
    		final ObjectiveHierarchyFilter filter, Objective rootObjective, Map<String, User> userMap,
    		Map<String, ApplicationUser> assigneeMap) {
		List<KeyResult> krs = keyResultDao.getKeyResults(companyId, filter.getObjectiveId());
        addKrNodes(companyId, rootObjective, krs, filter, root, assigneeMap, userMap);
    }

	private void addChildAlignmentNodes(ObjectiveHierarchyVo root, User loggedInUser,
			List<ObjectiveLink> childAlignments, boolean cascadeInvisibilityEnabled, Map<String, User> userMap) {
		// A null alignment list is treated as empty.
		for (ObjectiveLink objectiveLink : Optional.ofNullable(childAlignments).orElse(Collections.emptyList())) {
			ObjectiveHierarchyVo child = getJsonObjective(objectiveLink.getLinkObjective(), loggedInUser, userMap);
			if (cascadeInvisibilityEnabled && !child.getIsVisible()) {
				continue;
			}
			child.setWeightage(objectiveLink.getWeightage());
			child.setLinkId(objectiveLink.getId());
			// On an alignment node, objId and objStatus describe the source objective, not the
			// linked objective that the node itself shows.
			child.setObjId(objectiveLink.getSourceObjective().getId());
			child.setObjStatus(objectiveLink.getSourceObjective().getStatus());
			root.addChild(child);
		}
	}

	private void setChildrenCounts(Long companyId, List<ObjectiveHierarchyVo> children, ObjectiveHierarchyFilter filter,
			boolean cascadeInvisibilityEnabled, User loggedInUser) {
		// Order matters here. Both count steps add onto the existing child count, and the
		// relationship pass reads the final total.
		setObjTypeChildrenCount(companyId, children, filter, cascadeInvisibilityEnabled, loggedInUser);
		setKRTypeChildrenCount(companyId, children, filter);
		setRelationShip(children);
	}

	private void setRelationShip(List<ObjectiveHierarchyVo> children) {
		for (ObjectiveHierarchyVo node : children) {
			// Any node left with a count of 0 is marked "110", the relationship value that the
			// leaf paths elsewhere in this class also set. This pass must run after both count
			// steps, or nodes that gain children there would still carry it.
			if (node.getChildCount() == 0) {
				node.setRelationship("110");
			}
			if (CollectionUtils.isNotEmpty(node.getChildren())) {
				setRelationShip(node.getChildren());
			}
		}
	}

	private void setKRTypeChildrenCount(Long companyId, List<ObjectiveHierarchyVo> children, ObjectiveHierarchyFilter filter) {
		boolean showActions = Optional.ofNullable(filter.getShowTypeIds()).orElse(Collections.emptyList())
				.contains(HierarchyShowTypeEnum.KR_ACTIONS.getType());
		boolean showProgressCalculations = Optional.ofNullable(filter.getShowTypeIds()).orElse(Collections.emptyList())
				.contains(HierarchyShowTypeEnum.PROGRESS_CALCULATIONS.getType());
		Map<Long, ObjectiveHierarchyVo> krNodes = new HashMap<>();

		if (showActions || showProgressCalculations) {
			// Key-result nodes are gathered from every depth of the tree, not just the top level.
			// The map is keyed by id, so a second node with the same id overwrites the first and
			// only one of them is counted.
			addNodesOfTypeToMap(NodeType.KR, children, krNodes, false);
		}

		// The bulk action-count query is skipped when no key-result node exists, so it never runs
		// with an empty id list.
		if (showActions && !krNodes.isEmpty()) {
			List<Long> krIds = new ArrayList<>(krNodes.keySet());
			Map<Long, Long> actionCounts = keyResultDao.getBulkActionCount(companyId, krIds);
			for (Entry<Long, ObjectiveHierarchyVo> entry : krNodes.entrySet()) {
				ObjectiveHierarchyVo node = entry.getValue();
				int count = node.getChildCount();
				// Counts are added onto the existing child count rather than replacing it, so
				// children already built in the tree are kept. A key result with no action row
				// gets 0.
				count += actionCounts.getOrDefault(entry.getKey(), 0L);
				node.setChildCount(count);
			}
		}

		if (showProgressCalculations) {
			krNodes.
					entrySet().
					forEach(entry -> {
						ObjectiveHierarchyVo node = entry.getValue();
						// An automatic-mode key result gets one extra child, which stands for its
						// progress-calculation node. A node with a child count of 2 from actions
						// ends at 3.
						if (KrProgCalModeEnum.AUTOMATIC.getType().equals(node.getProgCalMode()))
						{
							int count = node.getChildCount();
							count++;
							node.setChildCount(count);
						}
					});
			krNodes.
			entrySet().
			removeIf(entry -> !KrProgCalModeEnum.METRIC_KRS.getType().equals(entry.getValue().getProgCalMode()) &&
							  !KrProgCalModeEnum.TODO_KRS.getType().equals(entry.getValue().getProgCalMode()));

			List<Long> krIds = new ArrayList<>(krNodes.keySet());
			Map<Long, Long> linkCounts = keyResultDao.getBulkChildLinkCounts(companyId, krIds);
			for (Entry<Long, ObjectiveHierarchyVo> entry : krNodes.entrySet()) {
				ObjectiveHierarchyVo node = entry.getValue();
				int count = node.getChildCount();
				count += linkCounts.getOrDefault(entry.getKey(), 0L);
				node.setChildCount(count);
			}
		}
	}
}
