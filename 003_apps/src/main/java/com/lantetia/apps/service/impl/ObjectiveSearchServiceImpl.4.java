package com.lantetia.apps.service.impl;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.ViewConverterConfig;
import com.lantetia.apps.enums.KeyResultActionTypeEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.dao.view.ViewDao;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.persistence.entity.objective.KeyResultProgConfig;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.persistence.entity.view.View;
import com.lantetia.apps.service.ObjectiveSearchService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UnitService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.Common;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.activity.ActivityResponseVo;
import com.lantetia.apps.vo.directory.LabelVo;
import com.lantetia.apps.vo.directory.TeamVo;
import com.lantetia.apps.vo.jira.ApplicationUser;
import com.lantetia.apps.vo.jira.Issue;
import com.lantetia.apps.vo.objective.KeyResultActionVo;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.lantetia.apps.vo.objective.OKRActivity;
import com.lantetia.apps.vo.objective.ObjectiveCommentVo;
import com.lantetia.apps.vo.objective.ObjectiveCycleVo;
import com.lantetia.apps.vo.objective.ObjectiveHierarchyFilter;
import com.lantetia.apps.vo.objective.ObjectiveHierarchyVo;
import com.lantetia.apps.vo.objective.ObjectiveLinkVo;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class ObjectiveSearchServiceImpl implements ObjectiveSearchService {

	private final ObjectiveDao<Objective> dao;
	private final I18n i18n;
	private final UserService userService;
	private final TeamService teamService;
	private final SettingService settingService;
	private final JiraService jiraService;
	private final ViewDao<View> viewDao;
	private final UnitService unitService;
	
	/**
	 * Replaces the id-only objective, key result, action, comment, link objectives and cycle
	 * inside each activity entry with full value objects built from the preloaded lists. A
	 * reference whose id is not in its list is left as it was. The actor is different: it is
	 * always overwritten, and set to null when no user in actors matches.
	 */
	private void setActivityStreamData(Page<ActivityResponseVo<OKRActivity>> activity,
			List<Objective> objectives, List<KeyResult> krList, List<KeyResultAction> krActionList, List<ObjectiveComment> commentList, List<User> actors,
			List<Objective> linkObjectives,  List<ObjectiveCycle> cycleList) {		
		for (ActivityResponseVo<OKRActivity> a : activity.getContent()) {	
			if(a != null) {
				Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getObjective).map(ObjectiveVo::getId)
				.ifPresent(
						id -> objectives.stream().filter(f -> f.getId().equals(id)).findFirst().ifPresent(
								ob -> a.getEntity().setObjective(ObjectiveVo.populate(ob))));
				
				Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getKeyResult).map(KeyResultVo::getId)
				.ifPresent(
						id -> krList.stream().filter(f -> f.getId().equals(id)).findFirst().ifPresent(
								kr -> a.getEntity().setKeyResult(KeyResultVo.populate(kr))));
				
				Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getKeyResultAction).map(KeyResultActionVo::getId)
				.ifPresent(
						id -> krActionList.stream().filter(f -> f.getId().equals(id)).findFirst().ifPresent(
								kra -> a.getEntity().setKeyResultAction(KeyResultActionVo.populate(kra))));
				
				Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getComment).map(ObjectiveCommentVo::getId)
				.ifPresent(
						id -> commentList.stream().filter(f -> f.getId().equals(id)).findFirst().ifPresent(
								c -> a.getEntity().setComment(ObjectiveCommentVo.populate(c))));
				
				// Unlike the lookups above, this runs even when the actor id is absent, so an
				// unmatched or missing actor clears any actor already set on the entry.
				Optional<User> actOpt = actors.stream().filter(u -> u.getId().equals(a.getActorId())).findFirst();										
				a.setActor(actOpt.isPresent() ? UserVo.populate(actOpt.get()) : null);
				
				Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getLink).map(ObjectiveLinkVo::getSourceObjective).map(ObjectiveVo::getId)
				.ifPresent(
						id -> linkObjectives.stream().filter(f -> f.getId().equals(id)).findFirst().ifPresent(
								o -> a.getEntity().getLink().setSourceObjective(ObjectiveVo.populate(o))));
				
				Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getLink).map(ObjectiveLinkVo::getLinkObjective).map(ObjectiveVo::getId)
				.ifPresent(
						id -> linkObjectives.stream().filter(f -> f.getId().equals(id)).findFirst().ifPresent(
								o -> a.getEntity().getLink().setLinkObjective(ObjectiveVo.populate(o))));
				
				Optional.ofNullable(a).map(ActivityResponseVo::getEntity).map(OKRActivity::getCycle).map(ObjectiveCycleVo::getId)
				.ifPresent(
						id -> cycleList.stream().filter(f -> f.getId().equals(id)).findFirst().ifPresent(
								c -> a.getEntity().setCycle(ObjectiveCycleVo.populate(c))));
			}
		}
	}

	/**
	 * Returns one hierarchy node per objective found, keyed by objective id, with children
	 * attached according to the user's saved hierarchy filter. A null or empty id list returns an
	 * immutable empty map without touching settings or the database.
	 */
	@Override
	public Map<Long, ObjectiveHierarchyVo> getBulkObjectiveHierarchy(Long companyId, User loggedInUser, List<Long> ids) {
		if (CollectionUtils.isEmpty(ids)) {
			return Collections.emptyMap();
		}
		boolean cascadeInvisibilityEnabled = settingService.isFeatureEnable(companyId, SettingsEnum.OKR_HIERARCHY_VISIBILITY_ENABLED.getSetting());
		Map<String, User> userMap = new HashMap<>();

		// Without a saved filter view, a default filter from ObjectiveHierarchyFilter.init() is
		// used, so filter is never null below.
		Optional<ObjectiveViewVo> hieararchyFilterView = getHieararchyFilterView(companyId, loggedInUser.getId());
		ObjectiveHierarchyFilter filter = hieararchyFilterView
				.map(ObjectiveViewVo::getFilters)
				.map(f -> f.buildHierarchyFilter(false))
				.orElse(ObjectiveHierarchyFilter.init().build());

		ObjectiveConverterConfig objConverterConfig = ObjectiveConverterConfig.getBulkObjHierarchyConverterConfig();
		Map<Long, Objective> objectives = dao.findByIds(ids, objConverterConfig);
		// userMap collects the owners met while building nodes, keyed by account id, and is passed
		// on so the children step can add to the same map.
		Map<Long, ObjectiveHierarchyVo> result = buildBulkObjJsonMap(loggedInUser, objectives, userMap);

		addBulkObjHierarchyChildren(companyId, objectives, result, loggedInUser, filter, userMap, cascadeInvisibilityEnabled);
		return result;
	}

	@Override
	@Transactional
	public Optional<ObjectiveViewVo> getHieararchyFilterView(Long companyId, Long userId) {
		// The constant 3 is passed through as the view kind for the hierarchy filter view. A view
		// whose conversion yields null gives an empty Optional, not an Optional holding null.
		Optional<View> vOpt = viewDao.findFilterView(companyId, userId, 3, new ViewConverterConfig());
		return vOpt.flatMap(v -> Optional.ofNullable(Common.toObjectiveViewVo(v, userId)));
	}
	
	private Map<Long, ObjectiveHierarchyVo> buildBulkObjJsonMap(User loggedInUser, Map<Long, Objective> objectives, Map<String, User> userMap) {
		Map<Long, ObjectiveHierarchyVo> result = new HashMap<>();
		for (Map.Entry<Long,Objective> entry : objectives.entrySet()) {
			result.put(entry.getKey(), getJsonObjective(entry.getValue(), loggedInUser, userMap));
		}
		return result;
	}

	/**
	 * A null objective yields a bare node with no id and no node type. Objectives the user may not
	 * view still get id, serial number and type, but their title is replaced with a localized
	 * placeholder and their details are not exposed.
	 */
	private ObjectiveHierarchyVo getJsonObjective(Objective objective, User loggedInUser, Map<String, User> userMap) {
		ObjectiveHierarchyVo ele = new ObjectiveHierarchyVo();
		if (objective == null) {
			return ele;
		}
		ele.setId(objective.getId());
		ele.setSrNo(objective.getSrNo());
		if (OkrPermission.hasViewObjectiveAccess(objective, loggedInUser, userService, teamService)) {
			ele.setIsObjective(true);
			ele.setIsVisible(true);
			ele.setTitle(objective.getTitle());
			ele.setObjType(objective.getType());
			ele.setDueDate(objective.getDisplayDueDate());
			ele.setStartDate(objective.getStartDate());
			ele.setEndDate(objective.getDueDate());
			ele.setProgressPercent(objective.getProgress());
			ele.setConfStatus(objective.getConfStatus());
			ele.setConfScore(objective.getConfScore());
			ele.setStatus(objective.getStatus());
			ele.setLastPunchedIn(objective.getDisplayPunchInDate());
			ele.setUnit(objective.getUnit());
			setJsonObjectiveLabels(objective, ele);
			ele.setCanEdit(OkrPermission.validateEditObjectivePermissions(objective, loggedInUser, userService, teamService));
			// Team objectives are expected to carry a team here. getTeam() is dereferenced without
			// a null check, unlike the guarded line below.
			if (objective.getType().equals(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType())) {
				ele.setTeamName(objective.getTeam().getName());
			}
			if (objective.getTeam() != null)
				ele.setTeam(TeamVo.populate(objective.getTeam()));
			// The owner is dereferenced without a check, so a visible objective must have an
			// owner.
			userMap.put(objective.getOwner().getAccountId(), objective.getOwner());
			ele.setOwnerAccountId(objective.getOwner().getAccountId());

		} else {
			ele.setTitle(i18n.getText("com.lantetia.apps.okrs.objective.not.visible.to.you"));
			ele.setObjType(objective.getType());
			ele.setDueDate("");
			ele.setIsVisible(false);
		}
		ele.setNodeType(ObjectiveHierarchyVo.NodeType.OBJECTIVE);
		return ele;
	}
	
	private void setJsonObjectiveLabels(Objective objective, ObjectiveHierarchyVo ele) {
		if (CollectionUtils.isNotEmpty(objective.getLabels())) {
			List<LabelVo> lst = new ArrayList<>();
			for (Label lbl : objective.getLabels()) {				
				lst.add(LabelVo.populate(lbl));
			}
			ele.setLabels(lst);
		}
	}
	
	/**
	 * Returns a map holding "element", the root node, and, only when the filter names an objective
	 * id above zero, "rootObjective" as well, which may be null if the lookup finds nothing.
	 * Otherwise the root is a synthetic node with id 0, titled with the organisation name setting
	 * when that setting exists.
	 */
	private Map<String, Object> getRootNode(Long companyId, ObjectiveHierarchyFilter filter, User loggedInUser, Map<String, User> userMap) {
		Map<String, Object> result = new HashMap<>();
		if (filter.getObjectiveId() != null && filter.getObjectiveId() > 0) {
			// The root objective is loaded with shared users, shared teams, labels, and team
			// labels so that the permission checks and label output in getJsonObjective have that
			// data available.
			ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
			objConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
			objConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
			objConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
			TeamConverterConfig teamConfig = new TeamConverterConfig();
			teamConfig.setLabelConverterConfig(new LabelConverterConfig());
			objConverterConfig.setTeamConverterConfig(teamConfig);
			Optional<Objective> objectiveOp = dao.findById(companyId, filter.getObjectiveId(), objConverterConfig);
			Objective objective = objectiveOp.orElse(null);
			ObjectiveHierarchyVo ele = getJsonObjective(objective, loggedInUser, userMap);
			if (objective != null) {
				 setUserDetails(ele, objective.getOwner());
			}
			result.put("element", ele);
			result.put("rootObjective", objective);

		} else {
			Optional<Setting> rootObjectiveName = settingService.findByKey(companyId, SettingsEnum.ORGANISATION_NAME.getSetting());
			ObjectiveHierarchyVo ele = new ObjectiveHierarchyVo();

			if(rootObjectiveName.isPresent()) {
				ele.setTitle(rootObjectiveName.get().getValue());
			}
			ele.setId(0l);
			ele.setProgressPercent((double) 0);
			ele.setIsVisible(Boolean.TRUE);
			result.put("element", ele);
		}
		return result;
	}
	
	
	/**
	 * Averages the children's progress into ele; a child whose progress is null adds nothing to
	 * the sum but still counts in the divisor. Example: children at 40, null and 80 give 120 / 3 =
	 * 40. A null or empty list leaves the average at 0 and avoids a division by zero.
	 */
	private void setAvgProgressPercent(ObjectiveHierarchyVo ele, List<ObjectiveHierarchyVo> childrens) {
		Double progressPercent = 0d;
		for (ObjectiveHierarchyVo hierarchyVo : Optional.ofNullable(childrens).orElse(Collections.emptyList())) {
			if(hierarchyVo.getProgressPercent() != null) {
				progressPercent = progressPercent + hierarchyVo.getProgressPercent();
			}
		}
		if(CollectionUtils.isNotEmpty(childrens)) {
			progressPercent = progressPercent / CollectionUtils.size(childrens);
		}
		ele.setAvgProgressPercent(progressPercent); 
	}
	
	/**
	 * Turns ele into a synthetic unit root with id 0 and relationship "001". If the unit is not
	 * found, ele is left untouched.
	 */
	private void getRootUnitNode(Long companyId, Long unitId, ObjectiveHierarchyVo ele) {
		Optional<Unit> unit = unitService.findById(companyId, unitId);
		ObjectiveHierarchyVo element = ele;
		unit.ifPresent(u -> {			
			element.setId(0l);
			element.setTitle(u.getName());
			element.setProgressPercent((double )0);
			element.setIsVisible(Boolean.TRUE);
			element.setRelationship("001");
			ele.setUnit(u);
		});
	} 
	
	/**
	 * Turns ele into a synthetic owner root with id 0 and records the owner in userMap. If the
	 * user is not found, nothing changes.
	 */
	private void getRootOwnerNode(Long companyId, Long ownerId, ObjectiveHierarchyVo ele, Map<String, User> userMap) {
		ObjectiveHierarchyVo element = ele;
		Optional<User> ownerOp = userService.findById(companyId, ownerId, new UserConverterConfig());
		ownerOp.ifPresent(owner -> {
			userMap.put(owner.getAccountId(), owner);
			element.setTitle(owner.getDisplayName());
			element.setId(0l);
			element.setRelationship("001");
			element.setIsVisible(true);
			setUserDetails(element, owner);
		});
	}
	
	/**
	 * Sets only title, id 0 and relationship "001". Unlike the unit and owner roots, it leaves
	 * visibility as it was.
	 */
	private void getRootTeamNode(Long companyId, Long teamId, ObjectiveHierarchyVo ele) {
		Optional<Team> team = teamService.findById(companyId, teamId, new TeamConverterConfig());
		ObjectiveHierarchyVo element = ele;
		team.ifPresent(t -> {
			element.setTitle(team.get().getName());
			element.setId(0l);
			element.setRelationship("001");			
		});
	}
	
/**
 * Only Jira-issue and JQL actions become child nodes. Actions of any other type are skipped.
 */
private void addActionNodes(Long companyId, Objective objective, ObjectiveHierarchyVo ele, List<KeyResultAction> actions, 
		ObjectiveHierarchyFilter filter, Map<String, User> userMap, Map<String, ApplicationUser> assigneeMap) {

	for (KeyResultAction action : actions) {
		if (action.getType().equals(KeyResultActionTypeEnum.JIRA_ISSUES.getType())) {
			ObjectiveHierarchyVo el = getIssueActionNode(companyId, action, objective, filter, userMap, assigneeMap);
			ele.addChild(el);
		} else if (action.getType().equals(KeyResultActionTypeEnum.JQL.getType())) {
			ObjectiveHierarchyVo el = getActionJQLNode(action, objective);
			ele.addChild(el);
		}
	}
}

private ObjectiveHierarchyVo getActionJQLNode(KeyResultAction action, Objective objective) {
	ObjectiveHierarchyVo ele = new ObjectiveHierarchyVo();
	ele.setRelationship("110");
	ele.setTitle(action.getTitle());
	ele.setId(action.getId());
	// intValue() needs a non-null action type. That holds here because the caller routes on
	// getType().equals(...).
	ele.setActionType(action.getType().intValue());
	ele.setObjType(objective.getType());
	ele.setIssueKey(action.getIssueDetails());
	if (action.getOwner() != null) {
		ele.setOwnerKey(action.getOwner().getKey());
		ele.setOwnerAccountId(action.getOwner().getAccountId());
		ele.setOwnerName(action.getOwner().getDisplayName());
	}
	ele.setNodeType(ObjectiveHierarchyVo.NodeType.ACTION);
	return ele;
}

/**
 * Builds a JQL-style node from a progress configuration. Its id is the configuration id, and both
 * the title and the issue key hold the JQL text.
 */
private ObjectiveHierarchyVo getProgressConfigJQLNode(KeyResultProgConfig config) {
	ObjectiveHierarchyVo ele = new ObjectiveHierarchyVo();
	ele.setRelationship("110");
	ele.setTitle(config.getJql());
	ele.setId(config.getId());
	ele.setActionType(KeyResultActionTypeEnum.JQL.getType().intValue());
	ele.setIssueKey(config.getJql());
	return ele;
}

/**
 * When the issue cannot be loaded for the user, the node is marked as not visible and shows only
 * the action's own title. Owner fields are cleared explicitly.
 */
private ObjectiveHierarchyVo getIssueActionNode(Long companyId, KeyResultAction action, Objective objective, 
		ObjectiveHierarchyFilter filter, Map<String, User> userMap, Map<String, ApplicationUser> assigneeMap) {
	ObjectiveHierarchyVo ele = new ObjectiveHierarchyVo();
	Issue issue = jiraService.getIssueByIdForUser(companyId, action.getIssueId());
	
	if (issue != null) {		
		ele = getJiraIssueNode(companyId, issue, filter, assigneeMap);		
		ele.setIssueDetails(action.getIssueDetails());
	
		// The action's owner takes precedence over the issue assignee. Owners go into userMap and
		// assignees into assigneeMap, both keyed by account id.
		if(action.getOwner() != null) {
			userMap.put(action.getOwner().getAccountId(), action.getOwner());
			ele.setOwnerAccountId(action.getOwner().getAccountId());
		} else if (issue.getAssignee() != null) {
			assigneeMap.put(issue.getAssignee().getAccountId(), issue.getAssignee());
			ele.setOwnerAccountId(issue.getAssignee().getAccountId());
		}	
	}  else {		
		ele.setIsIssueVisible(false);
		ele.setTitle(action.getTitle());
		ele.setOwnerKey(null);
		ele.setOwnerAccountId(null);
		ele.setOwnerName(null);
		ele.setRelationship("110");
	}
	// These fields are set on both branches, and they overwrite whatever the issue node held. As a
	// result the node's id is the action id, not the issue's.
	ele.setId(action.getId());
	ele.setProgressPercent(action.getProgress());
	ele.setObjType(objective.getType());
	ele.setActionType(action.getType().intValue());
	ele.setNodeType(ObjectiveHierarchyVo.NodeType.ACTION);
	return ele;
}

}
