package com.lantetia.apps.service.impl;

import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.CustomFieldTypeEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.dao.objective.KeyResultDao;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.persistence.entity.objective.OkrCustomField;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.ObjectiveSearchService;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.util.TimeLogger;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
import com.lantetia.apps.vo.objective.SearchResponseVo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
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

	/**
	 * Collects user ids from user picker fields into the caller's set, so duplicates across fields
	 * collapse to one lookup.
	 */
	private void getUserIdsFromOkrCustomFields(List<OkrCustomField> okrCustomFields, Set<Long> userIds) {
		for (OkrCustomField ocf : okrCustomFields) {
			if ((CustomFieldTypeEnum.SINGLE_USER_PICKER.value() == ocf.getCustomField().getType().intValue()
					|| CustomFieldTypeEnum.MULTI_USER_PICKER.value() == ocf.getCustomField().getType().intValue())
					&& ocf.getLongValue() != null) {
				userIds.add(ocf.getLongValue());
			}
		}
	}

	private void setCustomFieldDataForKeyResults(Objective objectiveImpl, List<OkrCustomField> krCustomFields,
			Map<Long, User> usersMap) {
		// The key result list is walked once for every custom field, so the work is key results ×
		// fields. setUserValueDataForOkrCustomField therefore runs again for the same field on
		// each key result, which repeats the same assignment.
		if (!krCustomFields.isEmpty() && !objectiveImpl.getChildren().isEmpty()) {
			for (KeyResult kr : objectiveImpl.getChildren()) {
				List<OkrCustomField> krCFs = new ArrayList<>();
				for (OkrCustomField ocf : krCustomFields) {
					setUserValueDataForOkrCustomField(ocf, usersMap);

					// Each custom field is matched to its key result by id. A field whose key
					// result is not among this objective's children is never attached.
					if (ocf.getKeyResult().getId().equals(kr.getId())) {
						krCFs.add(ocf);
					}
				}

				// Every child key result is given a new list, so one with no matching fields ends
				// up with an empty list rather than its previous fields.
				kr.setOkrCustomFields(krCFs);
			}
		}
	}

	private void setUserValueDataForOkrCustomField(OkrCustomField ocf, Map<Long, User> usersMap) {
		// Only single and multi user picker fields hold a user id in their long value. Other field
		// types, and ids with no matching user, leave userValue untouched.
		if ((CustomFieldTypeEnum.SINGLE_USER_PICKER.value() == ocf.getCustomField().getType().intValue()
				|| CustomFieldTypeEnum.MULTI_USER_PICKER.value() == ocf.getCustomField().getType().intValue())
				&& ocf.getLongValue() != null) {
			User user = usersMap.get(ocf.getLongValue());
			if (user != null) {
				ocf.setUserValue(user);
			}
		}
	}

	/**
	 * Gathers the account ids of creators and modifiers across objectives, key results and actions
	 * into one set. This allows a single user lookup later. Null ids are skipped.
	 */
	private void setOkrActionUsers(SearchResponseVo response, Set<String> actionUsers) {
		for (Objective objectiveImpl : response.getPage().getContent()) {
			Optional<String> objCreatedOpt = Optional.ofNullable(objectiveImpl.getCreatedBy());
			objCreatedOpt.ifPresent(actionUsers::add);

			Optional<String> objModifiedOpt = Optional.ofNullable(objectiveImpl.getModifiedBy());
			objModifiedOpt.ifPresent(actionUsers::add);

			// collecting unique ids
			for (KeyResult objectiveKeyResult : objectiveImpl.getChildren()) {
				Optional<String> krCreatedOpt = Optional.ofNullable(objectiveKeyResult.getCreatedBy());
				krCreatedOpt.ifPresent(actionUsers::add);

				Optional<String> krModifiedOpt = Optional.ofNullable(objectiveKeyResult.getModifiedBy());
				krModifiedOpt.ifPresent(actionUsers::add);

				if (CollectionUtils.isNotEmpty(objectiveKeyResult.getChildren())) {
					for (KeyResultAction a : objectiveKeyResult.getChildren()) {

						Optional<String> kraCreatedOpt = Optional.ofNullable(a.getCreatedBy());
						kraCreatedOpt.ifPresent(actionUsers::add);

						Optional<String> kraModifiedOpt = Optional.ofNullable(a.getModifiedBy());
						kraModifiedOpt.ifPresent(actionUsers::add);
					}

				}
			}
		}
	}

	private void setOkrGradeActionUsers(SearchResponseVo response, Set<String> actionUsers) {
		for (Objective objective : response.getPage().getContent()) {
			if (CollectionUtils.isNotEmpty(objective.getGrades())) {
				for (ObjectiveGrade grade : objective.getGrades()) {
					Optional<String> gradeModifiedOpt = Optional.ofNullable(grade.getModifiedBy());
					gradeModifiedOpt.ifPresent(actionUsers::add);
				}
			}
		}
	}

	private void setOtherSearchData(Long companyId, SearchResponseVo response, User loggedInUser,
			Map<Long, List<ObjectiveComment>> commentsMap, Map<Long, List<Objective>> parentObjectives,
			Map<Long, List<ObjectiveGrade>> gradesMap) {

		for (Objective objectiveImpl : response.getPage().getContent()) {
			int progContriKrCount = 0;

			for (KeyResult objectiveKeyResult : objectiveImpl.getChildren()) {
				// Key results take their objective's status. The back-references to objective and
				// key result let converters reach the parent.
				objectiveKeyResult.setStatus(objectiveImpl.getStatus());
				objectiveKeyResult.setObjective(objectiveImpl);
				objectiveKeyResult.setSrNo(objectiveKeyResult.getSrNo());
				if (objectiveKeyResult.getChildren() != null) {
					for (KeyResultAction a : objectiveKeyResult.getChildren()) {
						a.setKeyResult(objectiveKeyResult);
					}
				}

				if (objectiveKeyResult.getWeightage() > 0) {
					progContriKrCount++;
				}

			}

			// set manual progress flag
			TimeLogger.logEntry("###### ObjectiveSearchServiceImpl setOtherSearchData dao.countChildAlignments");
			// An objective takes manual progress only if no key result carries positive weightage
			// and no child alignment is counted for it. The weightage check runs first, so the
			// count query is skipped once any key result contributes.
			boolean canManualPunchIn = (progContriKrCount == 0
					&& dao.countChildAlignments(companyId, objectiveImpl.getId(), true, null) == 0);
			TimeLogger.logExit("###### ObjectiveSearchServiceImpl setOtherSearchData dao.countChildAlignments");
			objectiveImpl.setCanManualPunchIn(canManualPunchIn);

			// set comments
			List<ObjectiveComment> objComments = commentsMap.getOrDefault(objectiveImpl.getId(),
					Collections.emptyList());
			// Objectives without comments get an empty list instead of null.
			objectiveImpl.setLatestComment(objComments);

			// set grade
			List<ObjectiveGrade> grades = gradesMap.getOrDefault(objectiveImpl.getId(), Collections.emptyList());
			objectiveImpl.setGrades(grades);
			// Unlike comments and grades, source list is null when the objective has no parent
			// entry.
			objectiveImpl.setSourceList(parentObjectives.get(objectiveImpl.getId()));

			// adding pretty
			objectiveImpl.setPrettyDueDate(DateFormatter.getPrettyTime(objectiveImpl.getDueDate(),
					loggedInUser.getTimeZone()));
		}

	}

	private void setSearchDataKrAndActions(Long companyId, SearchResponseVo response,
			ObjectiveConverterConfig objConverterConfig, List<Long> objectiveIds, ObjectiveViewVo view) {

		// Owner teams are loaded for key result owners only when the view asks for the
		// "ownerTeams" column and a key result config exists. This keeps the team join off other
		// searches.
		if (objConverterConfig.getKeyResultConverterConfig() != null && CollectionUtils.isNotEmpty(view.getColumns())
				&& view.getColumns().contains("ownerTeams")) {
			UserConverterConfig ownerConverterConfig = new UserConverterConfig();
			ownerConverterConfig.setTeamConverterConfig(new TeamConverterConfig());
			objConverterConfig.getKeyResultConverterConfig().setOwnerConverterConfig(ownerConverterConfig);
		}
		TimeLogger.logEntry("###### ObjectiveSearchServiceImpl setSearchDataKrAndActions keyResultDao.findByObjectiveIds");
		Map<Long, List<KeyResult>> objKrsMap = keyResultDao.findByObjectiveIds(companyId, objectiveIds,
				objConverterConfig.getKeyResultConverterConfig());
		TimeLogger.logExit("###### ObjectiveSearchServiceImpl setSearchDataKrAndActions keyResultDao.findByObjectiveIds");

		// Flattens every key result id from all objectives into one set, so the bulk action lookup
		// below runs once for the whole page rather than once per objective.
		Set<Long> krIds = objKrsMap.values().stream().map(list -> list).collect(HashSet::new,
				(krIdSet, list) -> krIdSet.addAll(list.stream().map(KeyResult::getId).collect(Collectors.toList())),
				(result, krIdSet) -> result.addAll(krIdSet));

		if (objConverterConfig.getKeyResultConverterConfig() != null
				&& objConverterConfig.getKeyResultConverterConfig().getActionConverterConfig() != null) {
			TimeLogger.logEntry("###### ObjectiveSearchServiceImpl setSearchDataKrAndActions keyResultDao.getBulkActions");
			Map<Long, List<KeyResultAction>> krActionsMap = keyResultDao.getBulkActions(companyId, krIds);
			TimeLogger.logExit("###### ObjectiveSearchServiceImpl setSearchDataKrAndActions keyResultDao.getBulkActions");

			// Actions are attached only when an action converter config is present. Otherwise key
			// results keep whatever children the dao loaded, and the action count is left unset.
			for (List<KeyResult> krList : objKrsMap.values()) {
				for (KeyResult kr : krList) {
					// A key result with no actions gets an empty list, so its action count becomes
					// 0 rather than failing on null.
					kr.setChildren(krActionsMap.getOrDefault(kr.getId(), new ArrayList<>()));
					kr.setActionCount((long) kr.getChildren().size());
				}
			}
		}

		// Objectives with no key results get an empty list rather than null, so later loops over
		// getChildren() in setOtherSearchData and setOkrActionUsers need no null check.
		for (Objective objective : response.getPage().getContent()) {
			objective.setChildren(objKrsMap.getOrDefault(objective.getId(), new ArrayList<>()));
		}
	}

	private void setSearchDataCreatorAndModifiedBy(Long companyId, final ObjectiveViewVo view, Set<String> actionUsers,
			SearchResponseVo response) {

		// Users are looked up only when some account id was collected and the view shows columns.
		// The creator, modifier and grade fields stay null otherwise.
		if (CollectionUtils.isNotEmpty(actionUsers) && CollectionUtils.isNotEmpty(view.getColumns())) {
			TimeLogger.logEntry("###### ObjectiveSearchServiceImpl setSearchDataCreatorAndModifiedBy userService.findByAccountIds");
			List<User> users = userService.findByAccountIds(companyId, actionUsers);
			TimeLogger.logExit("###### ObjectiveSearchServiceImpl setSearchDataCreatorAndModifiedBy userService.findByAccountIds");

			if (CollectionUtils.isNotEmpty(users)) {
				Map<String, User> usersMap = new HashMap<>();
				for (User u : users) {
					usersMap.put(u.getAccountId(), u);
				}
				// Key result and action creators are filled in along with objective creators,
				// under the same column check.
				if (view.getColumns().contains("createdBy") || view.getColumns().contains("modifiedBy")) {
					setObjectiveCreatorAndModifiedBy(response, usersMap);
				}
				if (view.getColumns().contains("gradeModifiedBy")) {
					setObjectiveGradesModifiedBy(response, usersMap);
				}
			}
		}
	}

	private void setObjectiveCreatorAndModifiedBy(SearchResponseVo response, Map<String, User> usersMap) {

		response.getPage().getContent().forEach(objectiveImpl -> {
			// Map lookups on unknown or null account ids give null, so the user field stays empty
			// rather than failing.
			objectiveImpl.setCreatedByUser(usersMap.get(objectiveImpl.getCreatedBy()));
			objectiveImpl.setModifiedByUser(usersMap.get(objectiveImpl.getModifiedBy()));
			setKeyResultCreatorAndModifiedBy(usersMap, objectiveImpl);
		});
	}

	private void setObjectiveGradesModifiedBy(SearchResponseVo response, Map<String, User> usersMap) {
		for (Objective objective : response.getPage().getContent()) {
			if (CollectionUtils.isNotEmpty(objective.getGrades())) {
				for (ObjectiveGrade grade : objective.getGrades()) {
					grade.setModifiedByUser(usersMap.get(grade.getModifiedBy()));
				}
			}
		}
	}

	private void setKeyResultCreatorAndModifiedBy(Map<String, User> usersMap, Objective objectiveImpl) {
		List<KeyResult> children = objectiveImpl.getChildren();

		if (CollectionUtils.isNotEmpty(children)) {
			children.forEach(objectiveKeyResult -> {
				objectiveKeyResult.setCreatedByUser(usersMap.get(objectiveKeyResult.getCreatedBy()));
				objectiveKeyResult.setModifiedByUser(usersMap.get(objectiveKeyResult.getModifiedBy()));

				// set action persons names
				List<KeyResultAction> actions = objectiveKeyResult.getChildren();

				if (CollectionUtils.isNotEmpty(actions)) {
					for (KeyResultAction a : actions) {
						a.setCreatedByUser(usersMap.get(a.getCreatedBy()));
						a.setModifiedByUser(usersMap.get(a.getModifiedBy()));
					}
				}
			});
		}
	}

	@Override
	public List<Team> searchForTeamPicker(Long companyId, String query, Pageable pageable, Long teamType,
			Boolean isActive, List<Long> units, boolean checkUnit) {

		return dao.searchForTeamPicker(companyId, query, pageable, teamType, isActive, units, checkUnit);
	}

	@Override
	public ServiceResponse<SearchResponseVo> getCompanyOkrsOnSummary(Long companyId, Long loggedInUserId,
			PageRequest req) {
		ServiceResponse<SearchResponseVo> response = new ServiceResponse<>();

		ObjectiveViewVo selectedView = new ObjectiveViewVo();
		ObjectiveFilterVo filters = new ObjectiveFilterVo();
		List<Integer> levels = new ArrayList<>();
		// The company summary is limited to company-level objectives, with archived ones excluded.
		levels.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType().intValue());
		filters.setLevels(levels);
		// Only objectives whose period covers the current moment are matched.
		filters.setFallsBetweenDate(new Date());

		selectedView.setFilters(filters);
		selectedView.setExcludeArchived(true);

		ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
		TeamConverterConfig teamConfig = new TeamConverterConfig();
		// Teams are converted with their labels so that label names can be shown on the summary.
		teamConfig.setLabelConverterConfig(new LabelConverterConfig());
		objConverterConfig.setTeamConverterConfig(teamConfig);

		SearchResponseVo result = search(companyId, loggedInUserId, req, selectedView, objConverterConfig);

		response.setInstance(result);
		return response;
	}

	@Override
	public ServiceResponse<SearchResponseVo> getMyOkrsOnSummary(Long companyId, Long loggedInUserId, PageRequest req) {
		ServiceResponse<SearchResponseVo> response = new ServiceResponse<>();

		ObjectiveViewVo view = new ObjectiveViewVo();

		ObjectiveFilterVo myOkrfilters = new ObjectiveFilterVo();
		List<Long> owners = new ArrayList<>();
		owners.add(loggedInUserId);
		myOkrfilters.setOwners(owners);
		myOkrfilters.setFallsBetweenDate(new Date());
		view.setFilters(myOkrfilters);
		view.setExcludeArchived(true);

		ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
		TeamConverterConfig teamConfig = new TeamConverterConfig();
		teamConfig.setLabelConverterConfig(new LabelConverterConfig());
		objConverterConfig.setTeamConverterConfig(teamConfig);

		SearchResponseVo result = search(companyId, loggedInUserId, req, view, objConverterConfig);

		response.setInstance(result);
		return response;
	}

	@Override
	public ServiceResponse<SearchResponseVo> getMyTeamOkrsOnSummary(Long companyId, User loggedInUser, Long teamId, PageRequest req) {

		ServiceResponse<SearchResponseVo> response = new ServiceResponse<>();

		ObjectiveViewVo view = new ObjectiveViewVo();

		ObjectiveFilterVo myTeamfilters = new ObjectiveFilterVo();

		List<Integer> levels = new ArrayList<>();
		levels.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().intValue());
		myTeamfilters.setLevels(levels);

		myTeamfilters.setFallsBetweenDate(new Date());

		Optional<Setting> setting = settingService.findByKey(companyId, SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting());
		// A missing setting, or any value other than "true" (case ignored), leaves team type as
		// level off.
		boolean teamTypeAsLevelEnabled = setting.isPresent() && Boolean.valueOf(setting.get().getValue());

		List<Team> loggedInUserTeams = teamService.getLoggedInUserTeams(loggedInUser);
		for (Team team : loggedInUserTeams) {
			if (teamTypeAsLevelEnabled && team.getLabel() != null) {
				// Appends the label name in parentheses to the team name. This changes the name on
				// the returned team objects, which are later sent back in the result.
				team.setName(team.getName() + " (" + team.getLabel().getName() + ")");
			}
		}

		// With no team id given, the first of the user's teams is used. If the user has no teams,
		// teamId stays null and a list holding null is passed as the team filter.
		if (teamId == null && CollectionUtils.isNotEmpty(loggedInUserTeams) && !loggedInUserTeams.isEmpty()) {
			teamId = loggedInUserTeams.get(0).getId();
		}

		List<Long> teams = new ArrayList<>();
		teams.add(teamId);
		myTeamfilters.setTeams(teams);

		view.setFilters(myTeamfilters);
		view.setExcludeArchived(true);
		ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
		TeamConverterConfig teamConfig = new TeamConverterConfig();
		teamConfig.setLabelConverterConfig(new LabelConverterConfig());
		objConverterConfig.setTeamConverterConfig(teamConfig);

		SearchResponseVo result = search(companyId, loggedInUser.getId(), req, view, objConverterConfig);

		result.setTeams(loggedInUserTeams);

		response.setInstance(result);
		return response;
	}

}
