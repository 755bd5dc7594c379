/*
 * Adds objective and key-result hits to the universal search. search decides from the requested
 * entity types which private finder runs, and both finders append to one shared result list. Each
 * hit becomes a SearchResponse holding an entity type and a map of display fields. Objective hits
 * come from ObjectiveSearchService. Key-result hits come from KeyResultDao, limited by a
 * view-permission filter built for the logged-in user, and then pass through the objective
 * service's visibility step.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.PermissionConverterConfig;
import com.lantetia.apps.converter.config.PermissionModuleConverterConfig;
import com.lantetia.apps.converter.config.PermissionOptionConverterConfig;
import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.SearchEntityEnum;
import com.lantetia.apps.persistence.dao.objective.KeyResultDao;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.service.ObjectiveSearchService;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.search.UniversalSearch;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.TeamVo;
import com.lantetia.apps.vo.objective.KeyResultFilter;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.lantetia.apps.vo.objective.SearchResponseVo;
import com.lantetia.apps.vo.objective.ViewPermFilter;
import com.lantetia.apps.vo.search.SearchFilter;
import com.lantetia.apps.vo.search.SearchResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Data access implementation class for Okr Universal Search related data.
 *
 */

@Component
public class OkrUniversalSearch implements UniversalSearch {

	private final UserService userService;
	private final TeamService teamService;
	private final ObjectiveService objectiveService;
	private final ObjectiveSearchService objectiveSearchService;
	private final KeyResultDao<KeyResult> keyResultDao;

	@Inject
	public OkrUniversalSearch(ObjectiveService objectiveService, ObjectiveSearchService objectiveSearchService, KeyResultDao<KeyResult> keyResultDao, UserService userService, TeamService teamService) {
		this.objectiveService = objectiveService;
		this.objectiveSearchService = objectiveSearchService;
		this.keyResultDao = keyResultDao;
		this.userService = userService;
		this.teamService = teamService;
	}

	@Override
	public List<SearchResponse> search(SearchFilter filter) {

		// Objective hits are appended before key-result hits. Each finder reads page 0 with the
		// filter's page size, so the list can hold up to twice that size.
		List<SearchResponse> response = new ArrayList<>();

		// If search filter doesn't contains entities details, it will consider as
		// search in all entities.
		if (CollectionUtils.isEmpty(filter.getSearchEntityIds()) || filter.getSearchEntityIds().contains(SearchEntityEnum.OBJECTIVE.getType())) {
			getObjectives(filter, response);
		}

		if (CollectionUtils.isEmpty(filter.getSearchEntityIds()) || filter.getSearchEntityIds().contains(SearchEntityEnum.KEY_RESULT.getType())) {
			getKeyResults(filter, response);
		}

		return response;
	}

	private void getObjectives(SearchFilter filter, List<SearchResponse> response) {

		ObjectiveViewVo view = new ObjectiveViewVo();
		ObjectiveFilterVo objFilter = new ObjectiveFilterVo();
		objFilter.setTitle(filter.getSearchText());
		view.setFilters(objFilter);
		// Archived objectives are left out, and the title filter uses the raw search text.
		view.setExcludeArchived(Boolean.TRUE);
		Sort sort = Sort.by(Sort.Direction.ASC, "title");
		// The page size must be set on the filter, since intValue is called on it directly. Only
		// the first page is read.
		PageRequest req = PageRequest.of(0, filter.getPageSize().intValue(), sort);
		// The converter config loads each objective's team together with its labels, so team data
		// is there when TeamVo.populate copies it.
		ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
		TeamConverterConfig teamConfig = new TeamConverterConfig();
		teamConfig.setLabelConverterConfig(new LabelConverterConfig());
		objConverterConfig.setTeamConverterConfig(teamConfig);

		// The search takes the logged-in user's id and not a loaded user. Any permission limits
		// are applied inside searchObjectives.
		SearchResponseVo responseVo = objectiveSearchService.searchObjectives(filter.getCompanyId(), filter.getLoggedInUserId(), req, view, objConverterConfig);

		for (Objective obj : responseVo.getPage().getContent()) {
			SearchResponse searchRes = new SearchResponse();
			Map<String, Object> entity = new HashMap<>();
			entity.put("id", obj.getId());
			entity.put("srNo", obj.getSrNo());
			entity.put("title", obj.getTitle());
			entity.put("type", obj.getType());
			entity.put("progress", obj.getProgress());
			entity.put("status", obj.getStatus());
			entity.put("confStatus", obj.getConfStatus());
			
			// The owner is reduced to a UserVo with id, account id, display name, key and status.
			// The "owner" and "team" keys are left out when those values are null, not stored as
			// null.
			if (obj.getOwner() != null) {
				User objOwner = obj.getOwner();
				UserVo owner = new UserVo();
				owner.setId(objOwner.getId());
				owner.setAccountId(objOwner.getAccountId());
				owner.setDisplayName(objOwner.getDisplayName());
				owner.setKey(objOwner.getKey());
				owner.setStatus(objOwner.getStatus());
				entity.put("owner", owner);
			}
			
			if (obj.getTeam() != null) {
				Team objTeam = obj.getTeam();
				entity.put("team", TeamVo.populate(objTeam));
			}
			
			searchRes.setEntityType(SearchEntityEnum.OBJECTIVE.getType());
			searchRes.setEntity(entity);
			response.add(searchRes);
		}

	}

	private void getKeyResults(SearchFilter filter, List<SearchResponse> response) {

		// Archived key results are left out, and the text filter uses the raw search text, the
		// same as for objectives.
		KeyResultFilter krFilter = KeyResultFilter.init().searchBy(filter.getSearchText()).build();
		krFilter.setExcludeArchived(Boolean.TRUE);
		Sort sort = Sort.by(Sort.Direction.ASC, "title");
		PageRequest req = PageRequest.of(0, filter.getPageSize().intValue(), sort);
		// Unlike the gadget lookup, this user config loads no manager, only team and role with
		// permissions. That is what OkrPermission.getViewPermissionFilter receives.
		UserConverterConfig userConverterConfig = new UserConverterConfig();
		RoleConverterConfig roleConverterConfig = new RoleConverterConfig();
		PermissionConverterConfig permissionConverterConfig = new PermissionConverterConfig();
		permissionConverterConfig.setPermissionModuleConverterConfig(new PermissionModuleConverterConfig());
		permissionConverterConfig.setPermissionOptionConverterConfig(new PermissionOptionConverterConfig());
		roleConverterConfig.setPermissionConverterConfig(permissionConverterConfig);
		userConverterConfig.setTeamConverterConfig(new TeamConverterConfig());
		userConverterConfig.setRoleConverterConfig(roleConverterConfig);
		Optional<User> userOpt = userService.findById(filter.getCompanyId(), filter.getLoggedInUserId(), userConverterConfig);

		// If the logged-in user is not found, no key-result hits are added and no error is raised.
		if (userOpt.isPresent()) {
			User loggedInUser = userOpt.get();
			// The view-permission filter, built from the user's teams and role, narrows the DAO
			// search to key results this user may see.
			ViewPermFilter vpf = OkrPermission.getViewPermissionFilter(loggedInUser, userService, teamService);
			Page<KeyResult> result = keyResultDao.search(filter.getCompanyId(), loggedInUser, krFilter, req, vpf);

			// setKrAndActionIssueVisibility takes objectives, so the found key results are set as
			// children of one placeholder ObjectiveVo. It runs before the loop so that any
			// visibility it sets is in place when isVisible is copied.
			List<Objective> objs = new ArrayList<>();
			ObjectiveVo obj = new ObjectiveVo();
			obj.setChildren(result.getContent());
			objs.add(obj);
			objectiveService.setKrAndActionIssueVisibility(filter.getCompanyId(), loggedInUser.getAccountId(), objs);

			for (KeyResult kr : result.getContent()) {
				SearchResponse searchRes = new SearchResponse();
				Map<String, Object> entity = new HashMap<>();
				entity.put("id", kr.getId());
				entity.put("srNo", kr.getSrNo());
				entity.put("title", kr.getTitle());
				entity.put("type", kr.getType());
				entity.put("currentValue", kr.getCurrentValue());
				entity.put("originalValue", kr.getOriginalValue());
				entity.put("targetValue", kr.getTargetValue());
				entity.put("issueDetails", kr.getIssueDetails());
				entity.put("isVisible", kr.getIsVisible());
				entity.put("progress", kr.getProgress());
				entity.put("behavior", kr.getBehavior());
				entity.put("minTargetValue", kr.getMinTargetValue());
				if (kr.getOwner() != null) {
					User krOwner = kr.getOwner();
					UserVo owner = new UserVo();
					owner.setId(krOwner.getId());
					owner.setAccountId(krOwner.getAccountId());
					owner.setDisplayName(krOwner.getDisplayName());
					owner.setKey(krOwner.getKey());
					owner.setStatus(krOwner.getStatus());
					entity.put("owner", owner);
				}
				// The parent objective is reduced to id, serial number, title, type, progress and
				// status. The key is left out when the key result has no objective.
				if (kr.getObjective() != null) {
					ObjectiveVo objVo = new ObjectiveVo();
					objVo.setId(kr.getObjective().getId());
					objVo.setSrNo(kr.getObjective().getSrNo());
					objVo.setTitle(kr.getObjective().getTitle());
					objVo.setType(kr.getObjective().getType());
					objVo.setProgress(kr.getObjective().getProgress());
					objVo.setStatus(kr.getObjective().getStatus());
					entity.put("objective", objVo);
				}
				searchRes.setEntityType(SearchEntityEnum.KEY_RESULT.getType());
				searchRes.setEntity(entity);
				response.add(searchRes);
			}
		}
	}

}
