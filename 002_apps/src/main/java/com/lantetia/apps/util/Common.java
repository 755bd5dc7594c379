/*
 * Static helpers for OKR objectives and key results. They compute a confidence status from elapsed
 * time against progress, resolve objective-level display names from company settings, and search
 * hierarchy trees depth first. They also build a progress-over-time chart from stored history
 * JSON, map stored views to view objects, and detect whether a submitted custom field value
 * differs from the stored one. The chart path starts at setOkrProgressTrackResponse, which parses
 * each history entry and appends actual and expected points to the response. It then calls
 * setProgressPoints and setCurrentExpected to add synthetic start, current and due-date points and
 * the headline expected figure. The class holds no mutable state, only string constants for field,
 * custom-field and filter keys.
 */
package com.lantetia.apps.util;

import com.lantetia.apps.enums.ConfidenceStatusEnum;
import com.lantetia.apps.enums.CustomFieldTypeEnum;
import com.lantetia.apps.enums.KeyResultBehaviorEnum;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.persistence.dao.history.HistoryAction;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.CustomFieldOption;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.OkrCustomField;
import com.lantetia.apps.persistence.entity.objective.history.ObjectiveHistory;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.persistence.entity.view.View;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.vo.objective.HierarchyViewNode;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.lantetia.apps.vo.objective.OkrProgressTrackResponse;
import com.lantetia.apps.vo.objective.ProgressTrackVo;
import com.lantetia.apps.vo.sharing.PermissionVo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Slice;

/**
 * Static utility holder; every member is static, so callers never need an instance.
 */
public class Common {
	
	/**
	 * Private so the class cannot be instantiated from outside.
	 */
	private Common() {
		super();
	}
	
	/**
	 * Field key names for objective and key result attributes, used as plain string identifiers.
	 */
	public static final String CONTRIBUTING_TO_ID = "contributingToId";
	public static final String CONTRIBUTING_TO_TITLE = "contributingToTitle";
	public static final String GRADES = "grades";
	public static final String CREATED_BY = "createdBy";
	public static final String MODIFIED_BY = "modifiedBy";
	public static final String GRADES_REMARK = "gradesRemark";
	public static final String GRADED_ON = "gradedOn";
	public static final String GRADED_BY = "gradedBy";
	public static final String GRADE_MODIFIED_ON = "gradeModifiedOn";
	public static final String GRADE_MODIFIED_BY = "gradeModifiedBy";
	public static final String LATEST_COMMENT = "latestComment";
	public static final String OWNER_TEAMS = "ownerTeams";
	public static final String WEIGHT = "weight";
	public static final String ID = "id";
	public static final String TITLE = "title";
	public static final String UNIT = "unit";
	public static final String DESCRIPTION = "description";
	public static final String OWNER = "owner";
	public static final String STATUS = "status";
	public static final String PROGRESS = "progress";
	public static final String CYCLE = "objectiveCycle";
	public static final String START_DATE = "startDate";
	public static final String DUE_DATE = "dueDate";
	public static final String TEAM = "team";
	public static final String LABELS = "labels";
	public static final String LAST_PUNCH_IN = "lastPunchIn";
	public static final String CONF_STATUS =  "confidenceStatus";
	public static final String CONF_SCORE =  "confidenceScore";
	public static final String VISIBILITY =  "visibility";
	public static final String LATEST_COMMENT_BY = "commentBy";
	public static final String LATEST_COMMENT_DATE = "commentDate";
	public static final String CREATED = "created";
	public static final String MODIFIED = "modified";
	/**
	 * Shares the value "gradesRemark" with GRADES_REMARK, so either constant names the same key.
	 */
	public static final String GRADE_COMMENT = "gradesRemark";
	
	/**
	 * constants for custom fields
	 */
	public static final String CUSTOM_PREFIX = "custom_";
	/**
	 * Custom field type names; each one is a key that CUSTOM_PREFIX can be combined with
	 * elsewhere.
	 */
	public static final String SINGLE_LINE_TEXT = "singleLineText";
	public static final String MULTI_LINE_TEXT = "multiLineText";
	public static final String SINGLE_SELECT_LIST = "singleSelectList";
	public static final String MULTI_SELECT_LIST = "multiSelectList";
	public static final String DATE_PICKER = "datePicker";
	public static final String NUMBER = "number";
	public static final String SINGLE_USER_PICKER = "singleUserPicker";
	public static final String MULTI_USER_PICKER = "multiUserPicker";
	
	/**
	 * Constants used for filter fields
	 */
	public static final String VIEW_UNIT = "units";
	/**
	 * Filter field keys stored in view filters; VIEW_LABELS, VIEW_START_DATE, VIEW_DUE_DATE and
	 * VIEW_TITLE reuse the same strings as the field keys above.
	 */
	public static final String VIEW_LEVEL = "levels";
	public static final String VIEW_TEAM = "teams";
	public static final String VIEW_TEAM_TYPE = "teamLevels";
	public static final String VIEW_OBJ_CYCLE = "cycles";
	public static final String VIEW_OWNER = "owners";
	public static final String VIEW_STATUS = "statuses";
	public static final String VIEW_LABELS = "labels";
	public static final String VIEW_START_DATE = "startDate";
	public static final String VIEW_DUE_DATE = "dueDate";
	public static final String VIEW_TITLE = "title";
	public static final String VIEW_PROG_PERCENT = "progPercent";
	public static final String VIEW_LAST_PUNCH_IN = "lastPunchIn";
	public static final String VIEW_CREATED_BY = "createdBy";
	public static final String VIEW_UPDATED_BY = "updatedBy";
	public static final String VIEW_CREATED_DATE = "createdDate";
	public static final String VIEW_UPDATED_DATE = "updateDate";
	public static final String VIEW_OWNER_TEAMS = "ownerTeams";
	public static final String VIEW_CONF_STATUS = "confStatuses";
	public static final String VIEW_CONF_SCORE = "confScore";
	public static final String VIEW_OBJ_ALIGNMENT = "objAllignments";
	
	/**
	 * Only READY and IN_PROGRESS objectives get a computed status; any other status yields
	 * NOT_APPLICABLE.
	 */
	public static Integer getConfStatus(Objective objective) {
		if (ObjectiveStatusEnum.READY.getStatus().equals(objective.getStatus())
				|| ObjectiveStatusEnum.IN_PROGRESS.getStatus().equals(objective.getStatus())) {
			Date start = objective.getStartDate();
			// Both day counts are inclusive, hence the +1. For example, on day 5 of a 10-day span,
			// period is 10, durationTillDate is 5 and the expected progress is 50.
			Integer period = Days.daysBetween(new LocalDate(start), new LocalDate(objective.getDueDate())).getDays() + 1;
			Integer durationTillDate = Days.daysBetween(new LocalDate(start), new LocalDate(new Date())).getDays() + 1;
			Double expectedProgress = (durationTillDate * 100.0) / period;
			// With 50 expected, progress of 47.5 or more is ON_TRACK and below 37.5 is AT_RISK.
			// Anything in between, for example 40, is LAGGING.
			if (objective.getProgress() >= (expectedProgress * .95)) {
				return ConfidenceStatusEnum.ON_TRACK.getType();
			} else if (objective.getProgress() < (expectedProgress * .75)) {
				return ConfidenceStatusEnum.AT_RISK.getType();
			} else {
				return ConfidenceStatusEnum.LAGGING.getType();
			}
		}
		return ConfidenceStatusEnum.NOT_APPLICABLE.getType();
	}
	
	public static String getObjLevelDisplayName(Long companyId, Long type, Label teamLevel) {
		// An unknown type code gives no enum, and the method answers with an empty name rather
		// than consulting settings.
		ObjectiveTypeEnum objType = ObjectiveTypeEnum.getEnumObject(type);	
		if(objType == null) {
			return "";
		}
		SettingService settingService = BeanCreator.getSettingService();
		// For team objectives with a team level, a company setting can switch the display name to
		// the team level's own name. The setting's value is read as a boolean string, and a
		// missing setting falls through to the per-type name.
		if(ObjectiveTypeEnum.OBJECTIVE_TEAM.equals(objType) && teamLevel!=null) {
			Optional<Setting> setting = settingService.findByKey(companyId,
					SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting());
			if(setting.isPresent() && Boolean.parseBoolean(setting.get().getValue()))
				return teamLevel.getName();
		}
		String key = "";
		// Picks the settings key holding the company's custom label for this objective type.
		switch (objType) {
		case OBJECTIVE_COMPANY:
			key = SettingsEnum.OKR_TYPE_COMPANY_NAME.getSetting();
			break;
		case OBJECTIVE_TEAM:
			key = SettingsEnum.OKR_TYPE_TEAM_NAME.getSetting();
			break;
		case OBJECTIVE_USER:
			key = SettingsEnum.OKR_TYPE_INDIVIDUAL_NAME.getSetting();
			break;
		default:
			break;
		}
		Optional<Setting> setting = settingService.findByKey(companyId, key);
		// If the company has stored no label for the key, the enum's built-in type label is
		// returned.
		return setting.isPresent() ? setting.get().getValue() : objType.getTypeLabel();
	}
	
	/**
	 * Matches the value's toString text against five fixed strings and returns a score of 1 to 5.
	 * A null value or any other text gives 0.
	 */
	public static double getSatisfactionFieldValue(Object proVal) {
		if(proVal!=null) {
			switch(proVal.toString()) {
			case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d29c0":
				return 1;
			case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d2f19":
				return 2;
			case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d3472":
				return 3;
			case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d39cb":
				return 4;
			case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d3f24":
				return 5;
			}
		}
		return 0;
	}
	
	/**
	 * Depth-first search that collects the topmost nodes whose team id matches. A matching node is
	 * added and its subtree is not searched, so nested matches under it are skipped. teamId must
	 * be non-null because equals is called on it, and results are appended to the caller's list in
	 * tree order.
	 */
	public static void findFirstLevelObjByTeam(final Long teamId, List<HierarchyViewNode> nodes, List<HierarchyViewNode> firstLevelChildren) {
		for(HierarchyViewNode n: nodes) {
			if (teamId.equals(n.getTeamId())) {
				firstLevelChildren.add(n);
			} else {
				if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(n.getChildren()))
					findFirstLevelObjByTeam(teamId, n.getChildren(), firstLevelChildren);
			}
		}
	}
	
	/**
	 * Same top-down search as findFirstLevelObjByTeam, but matches on the node's owner id. ownerId
	 * must be non-null.
	 */
	public static void findFirstLevelObjByOwner(final Long ownerId, List<HierarchyViewNode> nodes, List<HierarchyViewNode> firstLevelChildren) {
		for(HierarchyViewNode n: nodes) {
			if (ownerId.equals(n.getOwner())) {
				firstLevelChildren.add(n);
			} else {
				if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(n.getChildren()))
					findFirstLevelObjByOwner(ownerId, n.getChildren(), firstLevelChildren);
			}
		}
	}
	
	/**
	 * Same top-down search as findFirstLevelObjByTeam, but matches on the node's unit id. unitId
	 * must be non-null.
	 */
	public static void findFirstLevelObjByUnit(final Long unitId, List<HierarchyViewNode> nodes, List<HierarchyViewNode> firstLevelChildren) {
		for(HierarchyViewNode n: nodes) {
			if (unitId.equals(n.getUnitId())) {
				firstLevelChildren.add(n);
			} else {
				if(org.apache.commons.collections4.CollectionUtils.isNotEmpty(n.getChildren()))
					findFirstLevelObjByUnit(unitId, n.getChildren(), firstLevelChildren);
			}
		}
	}

	/**
	 * Builds the chart data for an objective, or for a key result when kr is non-null, from its
	 * history page between fromDate and toDate. It also sets the response's current expected
	 * value.
	 */
	public static void setOkrProgressTrackResponse(Page<ObjectiveHistory> historyList, Date fromDate, Date toDate,
			OkrProgressTrackResponse response, KeyResult kr) {
		// The bounds go through DateFormatter.getFromDate, as do history timestamps and the
		// current time. The equals checks below therefore compare values produced the same way.
		Date startDate = DateFormatter.getFromDate(fromDate);
		Date dueDate = DateFormatter.getFromDate(toDate);
		Integer period = Days.daysBetween(new LocalDate(startDate), new LocalDate(dueDate)).getDays() + 1;
		// Expected progress on day one, rounded to two decimals. For example, a 3-day period gives
		// 100/3 = 33.333, times 100 rounds to 3333, which becomes 33.33.
		Double expectedProgressOnFirstDay = Math
				.round(((100 / (double) period) * 100)) / 100.0;

		// These flags record whether a real history point already falls on the start or due date.
		// When one does, setProgressPoints skips adding a synthetic point for that date.
		boolean firstPointSet = false;
		boolean lastPointSet = false;

		// A null page is treated as empty. Entries with no value and INSERTED actions are dropped,
		// so only changes contribute points.
		List<ObjectiveHistory> filtered = Optional.ofNullable(historyList).map(Slice::getContent)
				.orElse(Collections.emptyList()).stream().filter((h) -> h.getValue() != null
						&& (!HistoryAction.INSERTED.value().equals(h.getAction())))
				.collect(Collectors.toList());

		for (ObjectiveHistory history : filtered) {
			Date created = DateFormatter.getFromDate(history.getHistoryRevision().getCreated());

			JsonParser jsonParser = new JsonParser();
			// Each history value is expected to be a JSON object whose "value" member holds an
			// array of field changes. A non-array value yields no points.
			JsonObject json = (JsonObject) jsonParser.parse(history.getValue());
			JsonElement valueElement = json.get("value");
			JsonArray progressHistoryItemsArray = getProgressHistoryItemsArray(valueElement, kr != null);

			for (JsonElement ele : progressHistoryItemsArray) {

				// for metric kr we need to set actual progress in percentage format
				Double actualProgress = getActualProgress(ele, kr);

				Double expectedProgress = getExpectedProgress(startDate, created, period);

				// Points outside the start–due window keep their actual progress but get no
				// expected value.
				if (created.after(dueDate) || (created.before(startDate))) {
					response.getData().add(new ProgressTrackVo(created, actualProgress, null));
				} else {
					if (created.equals(dueDate)) {
						lastPointSet = true;
					} else if (created.equals(startDate)) {
						firstPointSet = true;
					}
					// Every progress item of one history entry gets the same timestamp and the
					// same expected value.
					response.getData().add(new ProgressTrackVo(created, actualProgress, expectedProgress));
				}
			}
		}
		// Synthetic points are added only after all real points are in the response, because
		// setProgressPoints inspects the first and last entries.
		setProgressPoints(startDate, dueDate, firstPointSet, lastPointSet, period, expectedProgressOnFirstDay, response);
		setCurrentExpected(startDate, dueDate, response, period);
	}

	/**
	 * For a key result the raw value is converted to a percentage and rounded to two decimals with
	 * HALF_UP. A non-finite result, such as from a target equal to the original value, becomes
	 * null. For an objective the "new" value is already a percentage and is used directly.
	 */
	private static Double getActualProgress(JsonElement ele, KeyResult kr) {
		JsonObject obj = ele.getAsJsonObject();
		double prog = 0;
		Double progress= null;
		if (kr != null) {
			prog = calculateActualProgress(kr, obj, prog);
			progress = Double.isFinite(prog) ? BigDecimal.valueOf(prog).setScale(2, RoundingMode.HALF_UP).doubleValue() : null;
		} else {
			progress = obj.get("new").getAsDouble();
		}
		return progress;
	}

	/**
	 * A metric key result with MAINTAIN behavior scores 0 when the value falls outside the min and
	 * target bounds and 100 when it is inside. If both bounds are null, the passed-in prog (0) is
	 * returned.
	 */
	private static double calculateActualProgress(KeyResult kr, JsonObject obj, double prog) {
		if (KeyResultsEnum.METRIC.getSelection().equals(kr.getType()) && kr.getBehavior() != null
				&& KeyResultBehaviorEnum.MAINTAIN.behaviorValue() == kr.getBehavior().intValue()) {
			if ((kr.getMinTargetValue() != null && obj.get("new").getAsDouble() < kr.getMinTargetValue())
					|| (kr.getTargetValue() != null && obj.get("new").getAsDouble() > kr.getTargetValue())) {
				prog = 0;
			} else if ((kr.getMinTargetValue() != null && obj.get("new").getAsDouble() >= kr.getMinTargetValue())
					|| (kr.getTargetValue() != null && obj.get("new").getAsDouble() <= kr.getTargetValue())) {
				prog = 100;
			}
		} else {
			// Linear progress from the original value to the target. For example, original 20,
			// target 70 and new 45 give (25/50)*100 = 50.
			prog = ((obj.get("new").getAsDouble() - kr.getOriginalValue()) / (kr.getTargetValue() - kr.getOriginalValue())
					* 100);
		}
		return prog;
	}

	private static Double getExpectedProgress(Date start, Date current, Integer period) {
		// Inclusive day count, so the start day itself counts as day 1. The result can exceed 100
		// after the due date, and a date one day before the start gives 0.
		Integer durationTillDate = Days.daysBetween(new LocalDate(start), new LocalDate(current)).getDays() + 1;

		Double expectedProgress;

		expectedProgress = (durationTillDate * 100.0) / period;

		// for two decimal places
		return Math.round(expectedProgress * 100.0) / 100.0;
	}
	
	/**
	 * JSON response received is like [{"new":"Indonesia","field":"country"}, {"new":"75","field":"progress"}]
	 * It is possible that the array contains objects for KR rating change or adding/removing other PFs in such JSON. 
	 * Hence, filter out only those objects having actual progress field
	 * @param ele an element of the array
	 * @param isKr whether the history belongs to a key result
	 * @return true if progress field, false otherwise
	 */
	private static boolean isProgressField(JsonElement ele, boolean isKr) { 
		
		// Key result history tracks "currentValue" while objective history tracks "progress". The
		// item also needs a non-null "new" value.
		if(ele.isJsonObject()) {
			JsonObject obj = ele.getAsJsonObject();
			if (isKr) {
				return obj.get("field").getAsString().equals("currentValue") && obj.has("new") && !obj.get("new").isJsonNull() && obj.get("new").getAsString() != null;
			}
			return obj.get("field").getAsString().equals("progress") && obj.has("new") && !obj.get("new").isJsonNull() && obj.get("new").getAsString() != null;
		}
		return false;
	}
	
	/**
	 * JSON response received is like [{"new":"Indonesia","field":"country"}, {"new":"75","field":"progress"}]
	 * It is possible that the array contains objects for KR rating change or adding/removing other PFs in such JSON. 
	 * Hence, filter out only those objects having actual progress field
	 * @param element Json response 
	 * @param isKr whether the history belongs to a key result
	 * @return the JSON array containing only the actual progress fields, empty otherwise 
	 */
	private static JsonArray getProgressHistoryItemsArray(JsonElement element, boolean isKr) {
		
		// Always returns a fresh array, empty when the element is not a JSON array or has no
		// matching items.
		JsonArray array = new JsonArray();
		if(element.isJsonArray()) {
			for (JsonElement ele : element.getAsJsonArray()) {
				if(isProgressField(ele, isKr))
					array.add(ele);
			}				
		}
		return array;
	}

	private static void setProgressPoints(Date startDate, Date dueDate, boolean firstPointSet, boolean lastPointSet,
			Integer period, Double expectedProgressOnFirstDay, OkrProgressTrackResponse response) {

		// Works on a copy of the response data because it inserts at the front. The result is
		// written back as a LinkedHashSet, which keeps this list order.
		List<ProgressTrackVo> progressTracks = new ArrayList<>(response.getData());

		Calendar cal = Calendar.getInstance();
		Date currentDate = DateFormatter.getFromDate(cal.getTime());

		// Order matters: setCurrentPoint reads the last element, and setLastPoint then reads the
		// last element again, which may be the current point just added.
		if(!progressTracks.isEmpty()) {
		setFirstPoint(progressTracks, startDate, firstPointSet, expectedProgressOnFirstDay);
		setCurrentPoint(progressTracks, currentDate, dueDate, startDate, period);
		setLastPoint(progressTracks, currentDate, dueDate, lastPointSet);
		} else {
			// With no history, the chart gets a zero start point and, if today lies strictly
			// inside the window, a zero current point. It always ends with a due-date point at 100
			// expected.
			progressTracks.add(new ProgressTrackVo(startDate, 0.0, expectedProgressOnFirstDay));
			if(currentDate.after(startDate) && currentDate.before(dueDate)) {
			Double formattedExpected = getExpectedProgress(startDate, currentDate, period);
			progressTracks.add(new ProgressTrackVo(currentDate, 0.0, formattedExpected));
		}
			// After the due date the missing progress is shown as an actual of 0; before it, the
			// due point has no actual yet.
			if(currentDate.after(dueDate))
			progressTracks.add(new ProgressTrackVo(dueDate, 0.0, 100.0));
			else
				progressTracks.add(new ProgressTrackVo(dueDate, null, 100.0));
		}
		response.setData(new LinkedHashSet<>(progressTracks));
	}

	private static void setLastPoint(List<ProgressTrackVo> progressTracks, Date currentDate, Date dueDate,
			boolean lastPointSet) {
		// Only runs when no real point lies on the due date.
		if (!lastPointSet) {
			if (currentDate.after(dueDate)) {
				ProgressTrackVo lastProgTrack = progressTracks.get(progressTracks.size() - 1);
				// The last known actual is carried to the due date only when that point precedes
				// the due date. Otherwise the due point has no actual value.
				if (dueDate.after(lastProgTrack.getCreated())) {
					progressTracks.add(new ProgressTrackVo(dueDate, lastProgTrack.getActual(), 100.0));
				} else
					progressTracks.add(new ProgressTrackVo(dueDate, null, 100.0));
			} else {
				// if current date is not yet due date, only add date with expected as 100
				progressTracks.add(new ProgressTrackVo(dueDate, null, 100.0));
			}
		}
	}

	private static void setFirstPoint(List<ProgressTrackVo> progressTracks, Date startDate, boolean firstPointSet,
			Double expectedProgressOnFirstDay) {
		// Only runs when no real point lies on the start date. The start point is inserted at
		// index 0.
		if (!firstPointSet) {
			ProgressTrackVo firstProgTrack = progressTracks.get(0);
			// Progress is shown as 0.0 at the start only when the first real point is later than
			// the start. Otherwise the actual is left null.
			if (startDate.before(firstProgTrack.getCreated())) {
				progressTracks.add(0, new ProgressTrackVo(startDate, 0.0, expectedProgressOnFirstDay));
			} else {
				progressTracks.add(0, new ProgressTrackVo(startDate, null, expectedProgressOnFirstDay));
			}
		}
	}

	private static void setCurrentPoint(List<ProgressTrackVo> progressTracks, Date currentDate, Date dueDate,
			Date startDate, Integer period) {
		// Adds a "today" point only while the due date is still ahead and today is later than the
		// last point. That point repeats the last actual value.
		if (currentDate.before(dueDate)) {
			ProgressTrackVo lastProgTrack = progressTracks.get(progressTracks.size() - 1);
			if (currentDate.after(lastProgTrack.getCreated())) {
				Double formattedExpected = getExpectedProgress(startDate, currentDate, period);
				// Before the start date there is no meaningful expected value, so it is left null.
				if (currentDate.before(startDate))
					formattedExpected = null;
				progressTracks.add(new ProgressTrackVo(currentDate, lastProgTrack.getActual(), formattedExpected));
			}
		}
	}

	private static void setCurrentExpected(Date startDate, Date dueDate, OkrProgressTrackResponse response, Integer period) {
		Calendar cal = Calendar.getInstance();
		Date currentDate = DateFormatter.getFromDate(cal.getTime());
		// On or after the due date, 100 is expected.
		if (currentDate.equals(dueDate) || currentDate.after(dueDate)) {
			response.setExpected(100.0);
		} else if (startDate.equals(currentDate) || (startDate.before(currentDate) && dueDate.after(currentDate))) {
			Double expectedProgress = getExpectedProgress(startDate, currentDate, period);
			response.setExpected(expectedProgress);
		}
	}

	public static ObjectiveViewVo toObjectiveViewVo(View v, Long userId) {
		// Filters are stored as JSON; if they cannot be read into an object, an empty filter
		// object is used instead.
		ObjectiveFilterVo filters = CustomObjectMapper.getObject(v.getFilters(), ObjectiveFilterVo.class);
		if(filters == null) {
            filters = new ObjectiveFilterVo();
        }
		
		// Columns stay null when the view stores none.
		List<String> columns = null;
		if (v.getColumns() != null) {
			columns = StringSplitter.splitToList(v.getColumns());
		}
		
		PermissionVo permissions = new PermissionVo(v.getSharedWith());
		permissions.setSharedTeams(v.getSharedTeams());
		permissions.setSharedUsers(v.getSharedUsers());
		Boolean editable = Boolean.FALSE;
		Boolean shared = Boolean.FALSE;
		// Editable means a non-system view owned by the requesting user.
		if (v.getOwner() != null && v.getOwner().getId() != null) {
			editable = !v.getSystem() && v.getOwner().getId().equals(userId) ? Boolean.TRUE : Boolean.FALSE;
		}
		// Shared means a non-system view owned by someone else. A view without an owner is neither
		// editable nor shared.
		if (Boolean.FALSE.equals(v.getSystem()) && v.getOwner() != null && v.getOwner().getId() != null) {
			shared = !v.getSystem() && !v.getOwner().getId().equals(userId) ? Boolean.TRUE : Boolean.FALSE;
		}
		Long ownerId = v.getOwner()!=null?v.getOwner().getId():null;
		return new ObjectiveViewVo(v.getId(), v.getName(), filters, columns, permissions, editable,v.getSystem(), ownerId, shared, v.getOwner());
	}
	
	/**
	 * Returns list of IDs in objective select and multiselect custom field which are not deleted by admin
	 * @param customField the custom field in which options needs to be validated
	 * @param options the list of original options
	 * @return the list of valid options which are not deleted
	 */
	public static List<Long> getNonDeletedCfOptions(CustomField customField, List<Long> options){
		// Keeps the input order and keeps duplicates, since each id is checked on its own against
		// the field's current options. Null or empty input returns an empty list.
		List<Long> optionIds = new ArrayList<>();
		if(CollectionUtils.isNotEmpty(options)) {
			for(Long optionId: options) {
				Optional<? extends CustomFieldOption> option = customField.getOptions().stream().filter(o -> o.getId().equals(optionId)).findFirst();
				if(option.isPresent())
					optionIds.add(optionId);
			}
		}
		return optionIds;
	}
	
	/**
	 * Returns true when the value carried in cf differs from the stored OkrCustomField value for
	 * the same field. The stored value is matched by the objective id, or by the key result id
	 * when keyResultVo is non-null. Nothing is written; the result only signals a change.
	 */
	public static boolean validateAndSetErrorMsgCustField(ObjectiveVo objectiveVo, KeyResultVo keyResultVo,
			List<OkrCustomField> okrCustomFields, CustomField cf) {
		boolean isValueUpdated = false;
		Optional<OkrCustomField> ocf = getOkrCustomFieldFromList(objectiveVo, keyResultVo, okrCustomFields, cf);

		CustomFieldTypeEnum type = CustomFieldTypeEnum.getByValue(cf.getType());
		switch (type) {
		case SINGLE_LINE_TEXT:
		case MULTI_LINE_TEXT:
			if (checkValConditionSingleMultiTextField(cf, ocf)) {
				isValueUpdated = true;
			}
			break;
		case SINGLE_SELECT_LIST:
		case SINGLE_USER_PICKER:
			if (checkValConditionSingleMultiSelectField(cf, ocf)) {
				isValueUpdated = true;
			}
			break;
		case MULTI_SELECT_LIST:
		case MULTI_USER_PICKER:
			// Multi-value fields are stored as one row per selected id, so all rows are gathered
			// and compared. isEqualCollection ignores order but counts duplicates.
			List<Long> selectedOptions = getSelectedOptionsForCustomField(objectiveVo, keyResultVo, okrCustomFields, cf);

			if (!CollectionUtils.isEqualCollection(selectedOptions, cf.getSelectedOptions())) {
				isValueUpdated = true;
			}
			break;
		case DATE_PICKER:
			if (checkValConditionDateField(cf, ocf)) {
				isValueUpdated = true;
			}
			break;
		case NUMBER:
			if (checkValConditionNumberField(cf, ocf)) {
				isValueUpdated = true;
			}
			break;
		default:
			break;
		}
		return isValueUpdated;
	}

	private static List<Long> getSelectedOptionsForCustomField(ObjectiveVo objectiveVo, KeyResultVo keyResultVo, List<OkrCustomField> okrCustomFields,
			CustomField cf) {
		List<Long> selectedOptions;
		// Null okrCustomFields counts as no stored selections. Rows are matched on the objective
		// or key result id together with the field id.
		if (keyResultVo == null) {
			selectedOptions = Optional.ofNullable(okrCustomFields).orElse(Collections.emptyList()).stream()
					.filter(o-> o.getObjective().getId().equals(objectiveVo.getId()) && o.getCustomField().getId().equals(cf.getId()))
					.map(OkrCustomField::getLongValue).collect(Collectors.toList());
		} else {
			selectedOptions = Optional.ofNullable(okrCustomFields).orElse(Collections.emptyList()).stream()
					.filter(o-> o.getKeyResult().getId().equals(keyResultVo.getId()) && o.getCustomField().getId().equals(cf.getId()))
					.map(OkrCustomField::getLongValue).collect(Collectors.toList());
		}
		return selectedOptions;
	}

	/**
	 * Returns the first stored row for this field and owner. okrCustomFields must be non-null
	 * here.
	 */
	private static Optional<OkrCustomField> getOkrCustomFieldFromList(ObjectiveVo objectiveVo, KeyResultVo keyResultVo,
			List<OkrCustomField> okrCustomFields, CustomField cf) {
		Optional<OkrCustomField> ocf;
		if (keyResultVo == null) {
			ocf = okrCustomFields.stream()
					.filter(o -> o.getObjective().getId().equals(objectiveVo.getId())
							&& o.getCustomField().getId().equals(cf.getId()))
					.findFirst();
		} else {
			ocf = okrCustomFields.stream()
					.filter(o -> o.getKeyResult().getId().equals(keyResultVo.getId())
							&& o.getCustomField().getId().equals(cf.getId()))
					.findFirst();
		}
		return ocf;
	}

	/**
	 * The stored single id is wrapped in a one-element list and compared with List.equals. For
	 * example, stored 5 against selection [5] is unchanged, while [5, 6] is changed. With no
	 * stored row, any non-empty selection counts as a change.
	 */
	private static boolean checkValConditionSingleMultiSelectField(CustomField customField, Optional<OkrCustomField> okrCustomField) {
		return (okrCustomField.isPresent() && !Arrays.asList(okrCustomField.get().getLongValue())
				.equals(customField.getSelectedOptions())) || (!okrCustomField.isPresent() && !CollectionUtils.isEmpty(customField.getSelectedOptions()));
	}

	/**
	 * Null-safe string comparison. With no stored row, only a non-empty value counts as a change.
	 */
	private static boolean checkValConditionSingleMultiTextField(CustomField customField, Optional<OkrCustomField> okrCustomField) {
		return (okrCustomField.isPresent() && !StringUtils.equals(okrCustomField.get().getStringValue(), customField.getFieldValue()))
				|| (!okrCustomField.isPresent() && !StringUtils.isEmpty(customField.getFieldValue()));
	}

	/**
	 * Changed when exactly one side is null, or when both are set and compareTo is non-zero. With
	 * no stored row, any non-null date counts as a change.
	 */
	private static boolean checkValConditionDateField(CustomField customField, Optional<OkrCustomField> okrCustomField) {
		return (okrCustomField.isPresent()
				&& (customField.getDateValue()==null && okrCustomField.get().getDatetimeValue()!=null
				|| (customField.getDateValue()!=null && okrCustomField.get().getDatetimeValue()==null)
				|| (customField.getDateValue()!=null && okrCustomField.get().getDatetimeValue()!=null
				&& customField.getDateValue().compareTo(okrCustomField.get().getDatetimeValue())!=0)))
				|| (!okrCustomField.isPresent() &&  customField.getDateValue()!=null);
	}

	/**
	 * Same rules as the date check, using Double.compare on the double values. This treats 0.0 and
	 * -0.0 as different.
	 */
	private static boolean checkValConditionNumberField(CustomField customField, Optional<OkrCustomField> okrCustomField) {
		return (okrCustomField.isPresent()
				&& (customField.getNumberValue()==null && okrCustomField.get().getDoubleValue()!=null
				|| (customField.getNumberValue()!=null && okrCustomField.get().getDoubleValue()==null)
				|| (customField.getNumberValue()!=null && okrCustomField.get().getDoubleValue()!=null
				&& Double.compare(customField.getNumberValue().doubleValue(),okrCustomField.get().getDoubleValue().doubleValue())!=0)))
				|| (!okrCustomField.isPresent() && customField.getNumberValue()!=null);
	}

	/**
	 * Maps the field type to the name of the request property that holds its value. Unknown types
	 * return an empty builder.
	 */
	public static StringBuilder getErrorKey(CustomField customField) {
		StringBuilder errorKey = new StringBuilder();
		if (CustomFieldTypeEnum.SINGLE_LINE_TEXT.value()==customField.getType() || CustomFieldTypeEnum.MULTI_LINE_TEXT.value()==customField.getType()) {
			errorKey.append("fieldValue");
		} else if (CustomFieldTypeEnum.SINGLE_SELECT_LIST.value()==customField.getType() || CustomFieldTypeEnum.MULTI_SELECT_LIST.value()==customField.getType()
				|| CustomFieldTypeEnum.SINGLE_USER_PICKER.value()==customField.getType() || CustomFieldTypeEnum.MULTI_USER_PICKER.value()==customField.getType()) {
			errorKey.append("selectedValue");
		} else if (CustomFieldTypeEnum.NUMBER.value()==customField.getType()) {
			errorKey.append("numberValue");
		} else if (CustomFieldTypeEnum.DATE_PICKER.value()==customField.getType()) {
			errorKey.append("dateValue");
		}
		return errorKey;
	}
	
	/*
	 * Returns the string value of the given field from the issue details JSON object,
	 * or an empty string when the details are blank or the field is missing or null.
	 */
	public static String getValueFromIssueDetails(String issueDetails, String field) {
		String valueStr="";
		if(StringUtils.isNotBlank(issueDetails)) {
			// The details must be a JSON object; Gson's getAsJsonObject throws for any other JSON
			// type.
			JsonElement issueDetailsJson = JsonParser.parseString(issueDetails).getAsJsonObject();
			if (issueDetailsJson != null && !issueDetailsJson.isJsonNull()) {
				JsonElement elm = issueDetailsJson.getAsJsonObject().get(field);
				// A missing field or a JSON null both give an empty string.
				valueStr = (elm != null && !elm.isJsonNull()) ? elm.getAsString() : "";
			}
		}
		return valueStr;
	}
	
	/**
	 * Validates with Jackson's readTree. Null input gives false, and any parse failure surfaces as
	 * an IOException, which also gives false.
	 */
	public static boolean isJSONValid(String jsonInString ) {
	    try {
	    	ObjectMapper mapper = new ObjectMapper();
	    	if (jsonInString == null)
	    		return false;
			mapper.readTree(jsonInString);
		} catch (IOException e) {
			return false;
		}
	  return true;
	}

}
