package com.lantetia.apps.service.impl;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.HistoryTypeEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.dao.objective.ObjectiveDao;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveLink;
import com.lantetia.apps.persistence.entity.objective.history.ObjectiveHistory;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.service.ObjectiveSearchService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.Common;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.DirectoryPermission;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.vo.jira.Issue;
import com.lantetia.apps.vo.objective.CustomFieldVo;
import com.lantetia.apps.vo.objective.CycleStatusComplianceReportVo;
import com.lantetia.apps.vo.objective.CycleStatusComplianceRptResponseVo;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
import com.lantetia.apps.vo.objective.ObjectiveHistoryItemVo;
import com.lantetia.apps.vo.objective.SearchRequestVo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * All history values handled here are JSON text of the form {"value": ...}, rewritten in place
 * into display-ready text before they are returned.
 */
@Component
@Transactional
public class ObjectiveSearchServiceImpl implements ObjectiveSearchService {

	private static Logger logger = LoggerFactory.getLogger(ObjectiveSearchServiceImpl.class);

	private final ObjectiveDao<Objective> dao;
	private final I18n i18n;
	private final UserService userService;
	private final TeamService teamService;
	private final SettingService settingService;
	private final JiraService jiraService;

	/**
	 * Returns true when the entry at i is the last of its revision group. Entries of one revision
	 * must sit next to each other in the list. The final entry always ends its group.
	 */
	private boolean checkIfRevisionChanged(List<ObjectiveHistory> objectiveHistoryList, int i, ObjectiveHistory item) {
		boolean isRevisionEnd = false;
		if (i + 1 < objectiveHistoryList.size()) {
			ObjectiveHistory nextHistory = objectiveHistoryList.get(i + 1);
			if (!item.getHistoryRevision().getId().equals(nextHistory.getHistoryRevision().getId())) {
				isRevisionEnd = true;
			}
		} else
			isRevisionEnd = true;
		return isRevisionEnd;
	}

	private ObjectiveHistoryItemVo getHistoryItem(Long companyId, ObjectiveHistory item, User loggedInUser,
			Map<Long, Boolean> objectiveLocalCache, Map<Long, Boolean> issueLocalCache) {
		// A null stored value becomes {"value":[]}, so callers always get the same wrapper shape.
		ObjectiveHistoryItemVo historyItem = new ObjectiveHistoryItemVo(item.getAction(), item.getValue(),
				item.getType());
		if (HistoryTypeEnum.CUSTOM_FIELD.getType().equals(item.getType()))
			historyItem.setCustomField(CustomFieldVo.populate(item.getCustomField()));
		if (historyItem.getValue() != null) {
			// The stored text must be a JSON object; any other JSON shape makes this cast throw.
			JsonObject json = (JsonObject) JsonParser.parseString(historyItem.getValue());
			JsonElement valueElement = json.get("value");
			JsonElement updatedJson = updateJson(companyId, valueElement, item, loggedInUser, objectiveLocalCache,
					issueLocalCache);
			historyItem.setValue(updatedJson.toString());
		} else {
			JsonObject mainObj = new JsonObject();
			mainObj.add("value", new JsonArray());
			historyItem.setValue(mainObj.toString());
		}
		return historyItem;
	}

	/**
	 * Only object elements of an array are rewritten, and they are changed in place. A non-array
	 * value goes back unchanged inside a new {"value": ...} wrapper.
	 */
	private JsonElement updateJson(Long companyId, JsonElement valueElement, ObjectiveHistory objHistory,
			User loggedInUser, Map<Long, Boolean> objectiveLocalCache, Map<Long, Boolean> issueLocalCache) {
		if (valueElement.isJsonArray()) {
			for (JsonElement ele : (JsonArray) valueElement) {
				if (ele.isJsonObject()) {
					JsonObject obj = (JsonObject) ele;
					updateHistoryField(companyId, objHistory, obj, loggedInUser, objectiveLocalCache, issueLocalCache);
				}
			}
		}

		JsonObject mainObj = new JsonObject();
		mainObj.add("value", valueElement);
		return mainObj;
	}

	/**
	 * The order of these checks matters. Common fields win first. "type" is converted only for
	 * objective history, and "number" only for custom-field history. Otherwise the same key names
	 * from other history types would be misread.
	 */
	private void updateHistoryField(Long companyId, ObjectiveHistory objHistory, JsonObject obj, User loggedInUser,
			Map<Long, Boolean> objectiveLocalCache, Map<Long, Boolean> issueLocalCache) {
		if (isCommonField(obj)) {
			updateCommonFields(obj);
		} else if (obj.get("field").getAsString().equals("visibility")) {
			updateVisibilityField(obj);
		} else if (obj.get("field").getAsString().equals("type")
				&& HistoryTypeEnum.OBJECTIVE.getType().equals(objHistory.getType())) {
			updateTypeField(companyId, obj);
		} else if (obj.get("field").getAsString().equals("dueDate") || obj.get("field").getAsString().equals("startDate")
				|| obj.get("field").getAsString().equals("datePicker")) {
			updateDateField(obj);
		} else if (obj.get("field").getAsString().equals("sourceObjective")
				|| obj.get("field").getAsString().equals("linkObjective")
				|| obj.get("field").getAsString().equals("objective")) {
			updateSourceLinkObjective(companyId, obj, "new", loggedInUser, objectiveLocalCache);
			updateSourceLinkObjective(companyId, obj, "old", loggedInUser, objectiveLocalCache);
		} else if (obj.get("field").getAsString().equals("issueDetails")) {
			updateIssueDetails(companyId, obj, loggedInUser, issueLocalCache);
		} else if (obj.get("field").getAsString().equals("sourceId")) {
			updateSourceIdField(companyId, obj);
		} else if (obj.get("field").getAsString().equals("field")) {
			updateKRProgressCalcField(companyId, obj);
		} else if (obj.get("field").getAsString().equals("number")
				&& HistoryTypeEnum.CUSTOM_FIELD.getType().equals(objHistory.getType())) {
			updateCustomNumberField(obj);
		}

		// This runs last because it replaces "field" with the custom field's name. Doing it
		// earlier would break the key matching above.
		setCustomFieldName(objHistory, obj);
	}

	// Set custom field name from history
	public void setCustomFieldName(ObjectiveHistory objHistory, JsonObject obj) {
		if (HistoryTypeEnum.CUSTOM_FIELD.getType().equals(objHistory.getType())) {
			if (objHistory.getCustomField() != null) {
				obj.remove("field");
				obj.addProperty("field", objHistory.getCustomField().getName());
			}
		}
	}

	/**
	 * A missing old or new value is stored as an empty string, so both keys are always present
	 * afterwards.
	 */
	private void updateCommonFields(JsonObject obj) {
		String oldValue = (obj.get("old") != null)
				? getHistoryValueByFieldName(obj.get("old"), obj.get("field").getAsString())
				: "";
		obj.remove("old");
		obj.addProperty("old", oldValue);
		String newValue = (obj.get("new") != null)
				? getHistoryValueByFieldName(obj.get("new"), obj.get("field").getAsString())
				: "";
		obj.remove("new");
		obj.addProperty("new", newValue);
	}

	private boolean isCommonField(JsonObject obj) {
		return obj.get("field").getAsString().equals("labels") || obj.get("field").getAsString().equals("owner")
				|| obj.get("field").getAsString().equals("sharedUsers")
				|| obj.get("field").getAsString().equals("sharedTeams")
				|| obj.get("field").getAsString().equals("objectiveCycle")
				|| obj.get("field").getAsString().equals("team")
				|| obj.get("field").getAsString().equals("singleSelectList")
				|| obj.get("field").getAsString().equals("multiSelectList")
				|| obj.get("field").getAsString().equals("singleUserPicker")
				|| obj.get("field").getAsString().equals("multiUserPicker");
	}

	// Update custom number field value in History
	private void updateCustomNumberField(JsonObject obj) {
		if (obj.has("old") && !obj.get("old").isJsonNull()) {
			if (obj.get("old").getAsString() != null) {
				Double dbl = Double.valueOf(obj.get("old").getAsString());
				String rounded = String.format("%.0f", dbl);
				obj.remove("old");
				obj.addProperty("old", rounded);
			}
		}
		if (obj.has("new") && !obj.get("new").isJsonNull()) {
			if (obj.get("new").getAsString() != null) {
				Double dbl = Double.valueOf(obj.get("new").getAsString());
				String rounded = String.format("%.0f", dbl);
				obj.remove("new");
				obj.addProperty("new", rounded);
			}
		}
	}

	/**
	 * Swaps each stored field id for its label from Jira. When the lookup returns an empty map,
	 * the raw id stays as it is.
	 */
	private void updateKRProgressCalcField(Long companyId, JsonObject obj) {
		if (obj.has("old") && !obj.get("old").isJsonNull()) {
			if (obj.get("old").getAsString() != null) {
				Map<String, Object> field = jiraService.getIssueField(companyId, obj.get("old").getAsString());
				if (field.size() > 0) {
					obj.remove("old");
					obj.addProperty("old", field.get("label").toString());
				}
			}
		}
		if (obj.has("new") && !obj.get("new").isJsonNull()) {
			if (obj.get("new").getAsString() != null) {
				Map<String, Object> field = jiraService.getIssueField(companyId, obj.get("new").getAsString());
				if (field.size() > 0) {
					obj.remove("new");
					obj.addProperty("new", field.get("label").toString());
				}
			}
		}
	}

	/**
	 * Only "new" is examined here. Any failure is logged, and the entry is left exactly as stored.
	 */
	private void updateIssueDetails(Long companyId, JsonObject obj, User loggedInUser,
			Map<Long, Boolean> issueLocalCache) {
		try {
			JsonElement jsE = obj.get("new");
			JsonParser jsonParser = new JsonParser();
			JsonObject objlink = (JsonObject) jsonParser.parse(jsE.getAsString());
			// toString keeps JSON formatting. A numeric id gives digits that parse. An id stored
			// as a JSON string keeps its quotes, so parseLong fails and the entry is left as it
			// is.
			String id = objlink.get("id").toString();

			long issueId = Long.parseLong(id);

			// The cache is per history listing. Each issue is checked against the user's Jira
			// visibility at most once, keyed by id, with true meaning visible.
			if (!issueLocalCache.containsKey(issueId)) {
				List<Long> issueIds = new ArrayList<>();
				issueIds.add(issueId);
				List<Issue> issues = jiraService.getIssuesByIdsForUser(companyId, loggedInUser.getAccountId(), issueIds);
				issueLocalCache.put(issueId, !issues.isEmpty());
			}

			// Without visibility, the issue details are cut down to id and key, so nothing else
			// about the issue is shown.
			if (!issueLocalCache.get(issueId)) {
				String issueKey = objlink.get("key").toString();
				objlink = new JsonObject();
				objlink.addProperty("id", issueId);
				objlink.addProperty("key", issueKey);
				obj.add("new", objlink);
			}
		} catch (Exception e) {
			logger.info("Ignore updateIssueDetails exception {}", e.getMessage());
		}
	}

	/**
	 * Called once for "new" and once for "old". A missing property is skipped. Any failure leaves
	 * that property untouched.
	 */
	private void updateSourceLinkObjective(Long companyId, JsonObject obj, String propertyName, User loggedInUser,
			Map<Long, Boolean> objectiveLocalCache) {
		try {

			if (!obj.has(propertyName)) {
				return;
			}
			JsonElement jsE = obj.get(propertyName);

			JsonObject objlink = (JsonObject) jsE;

			String id = objlink.get("id").toString();

			long objectiveId = Long.parseLong(id);

			// Visibility is cached per objective id for the whole listing, so repeated links cost
			// one lookup each.
			if (!objectiveLocalCache.containsKey(objectiveId)) {
				ServiceResponse<Objective> objectiveResponse = findByObjectiveId(companyId, loggedInUser, objectiveId,
						new ObjectiveConverterConfig());
				objectiveLocalCache.put(objectiveId, !objectiveResponse.hasAnyErrors());
			}

			// When the objective is missing or hidden from the user, only its id is kept.
			if (!objectiveLocalCache.get(objectiveId)) {
				objlink = new JsonObject();
				objlink.addProperty("id", objectiveId);
			}

			// srNo is added whether or not the objective is visible.
			Long srNo = dao.findSrNoById(companyId, Long.valueOf(id));
			objlink.addProperty("srNo", srNo);
			obj.add(propertyName, objlink);
		} catch (Exception e) {
			logger.info("Ignore this exception {}", e.getMessage());
		}
	}

	/**
	 * Gives an error response when the objective does not exist for the company or the user lacks
	 * view access. Otherwise the objective is the instance.
	 */
	private ServiceResponse<Objective> findByObjectiveId(Long companyId, User loggedInUser, Long objectiveId,
			ObjectiveConverterConfig objectiveConverterConfig) {
		ServiceResponse<Objective> response = ServiceResponse.createInstance();
		Optional<Objective> objectiveOpt = findByObjectiveId(companyId, objectiveId, objectiveConverterConfig);
		if (!objectiveOpt.isPresent()) {
			return response.addErrorMessage(i18n.getText("com.lantetia.apps.okr.objective.invalid"));
		}

		Objective objective = objectiveOpt.get();

		if (!OkrPermission.hasViewObjectiveAccess(objective, loggedInUser, userService, teamService)) {

			return response.addErrorMessage(i18n.getText("com.lantetia.apps.okrs.view.obj.permission.error"));
		}

		return response.setInstance(objective);
	}

	private Optional<Objective> findByObjectiveId(Long companyId, Long objectiveId,
			ObjectiveConverterConfig objectiveConverterConfig) {
		return dao.findByObjectiveId(companyId, objectiveId, objectiveConverterConfig);
	}

	private void updateSourceIdField(Long companyId, JsonObject obj) {
		// The serial number is added next to "new"; the id itself is left in place.
		Long id = obj.get("new").getAsLong();
		if (id != null) {
			Long srNo = dao.findSrNoById(companyId, id);
			obj.addProperty("srNo", srNo);
		}
	}

	/**
	 * Stored visibility codes are numeric text and are shown by their label.
	 */
	private void updateVisibilityField(JsonObject obj) {
		if (obj.has("old") && !obj.get("old").isJsonNull()) {
			if (obj.get("old").getAsString() != null) {
				Long oldVisibility = Long.valueOf(obj.get("old").getAsString());
				obj.remove("old");
				obj.addProperty("old", SharedWithOptsEnum.getStatusLabel(oldVisibility));
			}
		}
		if (obj.has("new") && !obj.get("new").isJsonNull()) {
			if (obj.get("new").getAsString() != null) {
				Long newVisibility = Long.valueOf(obj.get("new").getAsString());
				obj.remove("new");
				obj.addProperty("new", SharedWithOptsEnum.getStatusLabel(newVisibility));
			}
		}
	}

	/**
	 * Objective level ids are numeric text and become the company's display name for that level.
	 */
	private void updateTypeField(Long companyId, JsonObject obj) {
		if (obj.has("old") && !obj.get("old").isJsonNull()) {
			if (obj.get("old").getAsString() != null) {
				Long oldType = Long.valueOf(obj.get("old").getAsString());
				obj.remove("old");
				obj.addProperty("old", Common.getObjLevelDisplayName(companyId, oldType, null));
			}
		}
		if (obj.has("new") && !obj.get("new").isJsonNull()) {
			if (obj.get("new").getAsString() != null) {
				Long newType = Long.valueOf(obj.get("new").getAsString());
				obj.remove("new");
				obj.addProperty("new", Common.getObjLevelDisplayName(companyId, newType, null));
			}
		}
	}

	private void updateDateField(JsonObject obj) {
		if (obj.has("old") && !obj.get("old").isJsonNull()) {
			if (obj.get("old").getAsString() != null) {
				String formattedDate = getFormatedDate(obj.get("old").getAsString());
				obj.remove("old");
				obj.addProperty("old", formattedDate);
			}
		}
		if (obj.has("new") && !obj.get("new").isJsonNull()) {
			if (obj.get("new").getAsString() != null) {
				String formattedDate = getFormatedDate(obj.get("new").getAsString());
				obj.remove("new");
				obj.addProperty("new", formattedDate);
			}
		}
	}

	/**
	 * Input must match dd-MM-yyyy. Text that does not parse yields an empty string, so the field
	 * shows blank rather than failing the listing.
	 */
	private String getFormatedDate(String oldDate) {
		String formattedDate = "";
		try {
			Date d = new SimpleDateFormat("dd-MM-yyyy").parse(oldDate);
			formattedDate = DateFormatter.formatDate(d, false);
		} catch (ParseException e) {
			logger.error("Exception parsing date value in history", e);
		}
		return formattedDate;
	}

	@Override
	public CycleStatusComplianceRptResponseVo getCycleStatusComplianceReport(Long companyId, User loggedInUser,
			SearchRequestVo reqParams) {
		CycleStatusComplianceRptResponseVo rpt = new CycleStatusComplianceRptResponseVo();

		ObjectiveFilterVo filters = reqParams.getFilters();
		// Users without report-page rights get an empty report rather than an error.
		if (!DirectoryPermission.hasShowReportPage(loggedInUser)) {
			rpt.setReports(Collections.emptyList());
			return rpt;
		}

		// A missing page number means the first page.
		int pageI = Optional.ofNullable(reqParams.getPageNumber()).map(n -> n).orElse(0);

		List<Integer> levels = new ArrayList<>();
		Long totalTeams = 0L;
		Long totalUsers = 0L;
		boolean companyObjEnabled = false;
		boolean teamObjEnabled = false;
		boolean indObjEnabled = false;
		ObjectiveConverterConfig objConfig = new ObjectiveConverterConfig();
		Optional<Setting> setting = settingService.findByKey(companyId, SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting());
		// The setting counts as on only when it is present and its value parses as true.
		boolean teamTypeAsLevelEnabled = setting.isPresent() && Boolean.TRUE.equals(Boolean.valueOf(setting.get().getValue()));
		// Levels, totals and flags are filled only on the first page. Later pages send an empty
		// level list, zero totals and all flags false.
		if (pageI == 0) {
			companyObjEnabled = isObjTypeEnabled(companyId, ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType());
			if (companyObjEnabled) {
				levels.add(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType().intValue());
			}
			teamObjEnabled = isObjTypeEnabled(companyId, ObjectiveTypeEnum.OBJECTIVE_TEAM.getType());
			if (teamObjEnabled) {
				levels.add(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().intValue());
				// With team types used as levels, only teams not tied to a label are counted.
				if (teamTypeAsLevelEnabled) {
					totalTeams = teamService.findLabelNotAssoTeamCount(companyId);
				} else {
					totalTeams = teamService.findCount(companyId);
				}
				// Team data with labels is loaded into objectives only when team objectives are
				// enabled, and owner data only when individual ones are.
				TeamConverterConfig teamConfig = new TeamConverterConfig();
				teamConfig.setLabelConverterConfig(new LabelConverterConfig());
				objConfig.setTeamConverterConfig(teamConfig);
			}
			indObjEnabled = isObjTypeEnabled(companyId, ObjectiveTypeEnum.OBJECTIVE_USER.getType());
			if (indObjEnabled) {
				levels.add(ObjectiveTypeEnum.OBJECTIVE_USER.getType().intValue());
				// Only users with ACTIVE status count toward the individual total.
				totalUsers = userService.findCountByStatus(companyId, new HashSet<>(Arrays.asList(User.ACTIVE)));
				objConfig.setOwnerConverterConfig(new UserConverterConfig());
			}
		}

		Page<Label> labels = complianceRptFetchTeamTypeAndBuildFltr(companyId, rpt, filters, pageI,
				teamTypeAsLevelEnabled);

		// Replaces any levels the caller put in the filters with the enabled levels computed
		// above, or an empty list after page 0.
		filters.setLevels(levels);

		// fetch the filtered objectives and their key results and links
		List<Objective> objectives = complianceRptFetchObjectives(companyId, loggedInUser, filters, objConfig);
		List<Long> objectiveIds = objectives.stream().map(Objective::getId).collect(Collectors.toList());
		Map<Long, List<KeyResult>> keyResults = new HashMap<>();
		List<ObjectiveLink> parentLinks = new ArrayList<>();
		List<ObjectiveLink> childLinks = new ArrayList<>();
		complianceRptFetchObjRelatedData(companyId, objectiveIds, keyResults, parentLinks, childLinks);

		// These keys are read by name when the reports are built, so renaming one here changes
		// what the report sees.
		Map<String, Object> dataMap = new HashMap<>();
		dataMap.put("totalTeams", totalTeams);
		dataMap.put("totalUsers", totalUsers);
		dataMap.put("companyObjEnabled", companyObjEnabled);
		dataMap.put("teamObjEnabled", teamObjEnabled);
		dataMap.put("indObjEnabled", indObjEnabled);
		dataMap.put("teamTypeAsLevelEnabled", teamTypeAsLevelEnabled);

		List<CycleStatusComplianceReportVo> reports = getComplianceReports(companyId, dataMap, labels, objectives,
				keyResults, parentLinks, childLinks);
		rpt.setReports(reports);
		return rpt;
	}

}
