/*
 * Static helpers for OKR objectives and key results: confidence status, display names,
 * progress-over-time charts, view conversion and custom-field change checks. The chart path runs
 * in a fixed order. setOkrProgressTrackResponse filters the history page and parses each entry's
 * JSON change list into actual/expected points. It then adds synthetic start, current and due-date
 * points through setProgressPoints. Last, setCurrentExpected sets today's expected value. The
 * custom-field helpers compare a submitted CustomField against the stored OkrCustomField rows of
 * one objective or key result, with one rule per field type.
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
 * Holds only static members and cannot be instantiated.
 */
public class Common {

	/**
	 * Field-name keys for objective attributes; custom fields use CUSTOM_PREFIX and the field-type
	 * keys below.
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
	public static final String CONF_STATUS = "confidenceStatus";
	public static final String CONF_SCORE = "confidenceScore";
	public static final String VISIBILITY = "visibility";
	public static final String LATEST_COMMENT_BY = "commentBy";
	public static final String LATEST_COMMENT_DATE = "commentDate";
	public static final String CREATED = "created";
	public static final String MODIFIED = "modified";
	/**
	 * Has the same value as GRADES_REMARK, so either constant names the same field.
	 */
	public static final String GRADE_COMMENT = "gradesRemark";
	public static final String CUSTOM_PREFIX = "custom_";
	public static final String SINGLE_LINE_TEXT = "singleLineText";
	public static final String MULTI_LINE_TEXT = "multiLineText";
	public static final String SINGLE_SELECT_LIST = "singleSelectList";
	public static final String MULTI_SELECT_LIST = "multiSelectList";
	public static final String DATE_PICKER = "datePicker";
	public static final String NUMBER = "number";
	public static final String SINGLE_USER_PICKER = "singleUserPicker";
	public static final String MULTI_USER_PICKER = "multiUserPicker";

	/**
	 * Keys for saved-view filters and columns; some share their value with the field keys above,
	 * such as labels, startDate and dueDate.
	 */
	public static final String VIEW_UNIT = "units";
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
	 * Private so the class acts only as a static utility holder.
	 */
	private Common() {
	}

	/**
	 * Only READY and IN_PROGRESS objectives get a real status; every other status returns
	 * NOT_APPLICABLE before any date maths. Both day counts are inclusive, so the start day counts
	 * as day 1. Example: start on day 1, due on day 10, today day 5 gives period 10,
	 * durationTillDate 5 and expected 50%. Progress of 47.5 or more is ON_TRACK, below 37.5 is
	 * AT_RISK, and anything between is LAGGING.
	 */
	public static Integer getConfStatus(Objective objective) {
		if ((!ObjectiveStatusEnum.READY.getStatus().equals(objective.getStatus()))
				&& (!ObjectiveStatusEnum.IN_PROGRESS.getStatus().equals(objective.getStatus()))) {
			return ConfidenceStatusEnum.NOT_APPLICABLE.getType();
		}
		Date start = objective.getStartDate();
		Integer period = Days.daysBetween(new LocalDate(start), new LocalDate(objective.getDueDate())).getDays() + 1;
		Integer durationTillDate = Days.daysBetween(new LocalDate(start), new LocalDate(new Date())).getDays() + 1;
		// Multiplying by 100.0 forces floating-point division, so 5 of 10 days gives 50.0 rather
		// than an integer result.
		Double expectedProgress = (durationTillDate * 100.0) / period;
		// The 95% band is checked first, so the LAGGING branch only catches progress between 75%
		// and 95% of the expected value.
		if (objective.getProgress() >= expectedProgress * 0.95) {
			return ConfidenceStatusEnum.ON_TRACK.getType();
		} else if (objective.getProgress() < (expectedProgress * 0.75)) {
			return ConfidenceStatusEnum.AT_RISK.getType();
		} else {
			return ConfidenceStatusEnum.LAGGING.getType();
		}
	}
	
	/**
	 * Resolves the label for an objective level in three steps. An unknown type returns an empty
	 * string. A team objective with a team level returns that level's name, but only if the
	 * company's team-type-as-level setting parses as true. Otherwise the company's per-type naming
	 * setting is used, falling back to the enum's own label.
	 */
	public static String getObjLevelDisplayName(Long companyId, Long type, Label teamLevel) {
		ObjectiveTypeEnum objType = ObjectiveTypeEnum.getEnumObject(type);
		if(objType == null) {
			return "";
		}
		SettingService settingService = BeanCreator.getSettingService();
		// If the setting is missing or false, control falls through to the ordinary per-type name
		// lookup below.
		if(ObjectiveTypeEnum.OBJECTIVE_TEAM.equals(objType) && teamLevel != null) {
			Optional<Setting> setting = settingService.findByKey(companyId, SettingsEnum.TEAM_TYPE_AS_OBJ_LEVEL_ENABLED.getSetting());
			if(setting.isPresent() && Boolean.parseBoolean(setting.get().getValue())) {
				return teamLevel.getName();					
			}
		}
		String key = "";
		switch(objType) {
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
		}
		Optional<Setting> setting = settingService.findByKey(companyId, key);
		// A present setting wins even if its value is blank; only an absent one falls back to the
		// enum label.
		return setting.isPresent() ? setting.get().getValue() : objType.getTypeLabel();
	}

	/**
	 * Maps five fixed string forms of the value object to ratings 1.0 to 5.0 by exact toString
	 * match. A null value or any other string returns 0.0.
	 */
	public static double getSatisfactionFieldValue(Object proVal) {
		double value = 0.0;
		if (proVal != null) {
			switch (proVal.toString()) {
			case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d29c0":
				return 1.0;
			case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d2f19":
				return 2.0;
			case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d3472":
				return 3.0;
			case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d39cb":
				return 4.0;
			case "com.atlassian.servicedesk.internal.api.customfields.feedback.RequestFeedbackCFValue@d3f24":
				return 5.0;
			default:
				break;
			}
		}
		return value;
	}

	/**
	 * Depth-first search that collects the highest nodes whose team matches and does not descend
	 * below a match. A match nested under another match is therefore not added. Results are
	 * appended in pre-order to the caller's list, which acts as the accumulator and is never
	 * cleared here.
	 */
	public static void findFirstLevelObjByTeam(Long teamId, List<HierarchyViewNode> nodes, List<HierarchyViewNode> firstLevelChildren) {
		for (HierarchyViewNode n : nodes) {
			// The continue skips the recursion, so a matching node's subtree is treated as already
			// covered.
			if (teamId.equals(n.getTeamId())) {
				firstLevelChildren.add(n);
				continue;
			}
			if (CollectionUtils.isNotEmpty(n.getChildren())) {
				findFirstLevelObjByTeam(teamId, n.getChildren(), firstLevelChildren);
			}
		}
	}

	/**
	 * Same top-most-match search as findFirstLevelObjByTeam, keyed on the node owner.
	 */
	public static void findFirstLevelObjByOwner(Long ownerId, List<HierarchyViewNode> nodes,
			List<HierarchyViewNode> firstLevelChildren) {
		for (HierarchyViewNode n : nodes) {
			if (ownerId.equals(n.getOwner())) {
				firstLevelChildren.add(n);
				continue;
			}
			if (CollectionUtils.isNotEmpty(n.getChildren())) {
				findFirstLevelObjByOwner(ownerId, n.getChildren(), firstLevelChildren);
			}
		}
	}

	/**
	 * Same top-most-match search as findFirstLevelObjByTeam, keyed on the node unit.
	 */
	public static void findFirstLevelObjByUnit(Long unitId, List<HierarchyViewNode> nodes,
			List<HierarchyViewNode> firstLevelChildren) {
		for (HierarchyViewNode n : nodes) {
			if (unitId.equals(n.getUnitId())) {
				firstLevelChildren.add(n);
				continue;
			}
			if (CollectionUtils.isNotEmpty(n.getChildren())) {
				findFirstLevelObjByUnit(unitId, n.getChildren(), firstLevelChildren);
			}
		}
	}

	/**
	 * Fills response with one point per recorded progress change, then adds boundary points. When
	 * kr is null, objective "progress" changes are read as raw values. Otherwise key-result
	 * "currentValue" changes are converted to percentages. The first and last list elements are
	 * taken as earliest and latest, so the history page must be in ascending creation order.
	 */
	public static void setOkrProgressTrackResponse(Page<ObjectiveHistory> historyList, Date fromDate, Date toDate,
			OkrProgressTrackResponse response, KeyResult kr) {
		Date startDate = DateFormatter.getFromDate(fromDate);
		Date dueDate = DateFormatter.getFromDate(toDate);
		// Inclusive day count; a cycle that starts and ends on the same day has period 1.
		Integer period = Days.daysBetween(new LocalDate(startDate), new LocalDate(dueDate)).getDays() + 1;
		// Expected progress for day one, rounded to two decimals. Example: period 30 gives 100/30
		// = 3.333…, times 100 = 333.33, rounds to 333, giving 3.33.
		Double expectedProgressOnFirstDay = Math.round((100.00 / period) * 100) / 100.00;
		boolean firstPointSet = false;
		boolean lastPointSet = false;
		// filter out INSERTED history and history without value
		List<ObjectiveHistory> filtered = Optional.ofNullable(historyList)
				.map(Slice::getContent)
				.orElse(Collections.emptyList())
				.stream()
				.filter(h -> {
					// Entries with no value or with the INSERTED action carry no progress change
					// and are dropped; a null page yields an empty list.
					return (h.getValue() != null)
							&& !HistoryAction.INSERTED.value().equals(h.getAction());
				})
				.collect(Collectors.toList());

		// Each history value is a JSON object whose "value" member holds the list of field
		// changes; a single entry can contribute several points.
		for (ObjectiveHistory history : filtered) {
			Date created = DateFormatter.getFromDate(history.getHistoryRevision().getCreated());
			JsonParser jsonParser = new JsonParser();
			JsonObject json = (JsonObject) jsonParser.parse(history.getValue());
			JsonElement valueElement = json.get("value");
			// getProgressHistoryItemsArray keeps only the change items for the relevant field, so
			// other field changes in the same entry are ignored.
			for (JsonElement ele : getProgressHistoryItemsArray(valueElement, (kr != null))) {
				Double actualProgress = getActualProgress(ele, kr);
				Double expectedProgress = getExpectedProgress(startDate, created, period);
				// Points outside the cycle keep their actual value but carry no expected value,
				// since the expected line only exists between start and due date.
				if (created.after(dueDate) || created.before(startDate)) {
					// add actual progress with created date and no expected progress
					// since they are either before start
					// or after due date
					response.getData().add(new ProgressTrackVo(created, actualProgress, null));
				} else {
					// These flags record that a real point already sits on the due or start date,
					// so setProgressPoints does not add a second synthetic one there.
					if (created.equals(dueDate)) {
						lastPointSet = true;
					} else if (created.equals(startDate)) {
						firstPointSet = true;
					}

					response.getData().add(new ProgressTrackVo(created, actualProgress, expectedProgress));
				}
			}
		}
		// set start date, current date and due date points
		setProgressPoints(startDate, dueDate, firstPointSet, lastPointSet, period, expectedProgressOnFirstDay, response);
		// Must run after setProgressPoints because both read today's date, but only this call sets
		// the response's summary expected value.
		setCurrentExpected(startDate, dueDate, response, period);
	}

	/**
	 * For an objective, returns the change's "new" value unchanged. For a key result, returns the
	 * computed percentage rounded HALF_UP to two decimals, or null when it is not finite.
	 */
	private static Double getActualProgress(JsonElement ele, KeyResult kr) {
		JsonObject obj = ele.getAsJsonObject();

		Double progress = null;
		if (kr != null) {
			double prog = 0;
			prog = calculateActualProgress(kr, obj, prog);
			
			// A key result whose target equals its original value divides by zero and gives an
			// infinite or NaN result; that point gets a null actual value.
			progress = Double.isFinite(prog) ? BigDecimal.valueOf(prog).setScale(2, RoundingMode.HALF_UP).doubleValue() : null;
		} else {
			progress = obj.get("new").getAsDouble();
		}
		return progress;
	}

	/**
	 * METRIC key results with MAINTAIN behaviour score all-or-nothing: 0 when the value falls
	 * outside either given bound, 100 when it meets a given bound. Example: min 10, target 20
	 * gives 0 for a value of 5 and 100 for 12. Every other key result scores linear progress from
	 * its original value to its target.
	 */
	private static double calculateActualProgress(KeyResult kr, JsonObject obj, double prog) {
		if(KeyResultsEnum.METRIC.getSelection().equals(kr.getType()) && kr.getBehavior() != null && KeyResultBehaviorEnum.MAINTAIN.behaviorValue() == kr.getBehavior()) {
			if((kr.getMinTargetValue() != null && obj.get("new").getAsDouble() < kr.getMinTargetValue())||
			   (kr.getTargetValue() != null && obj.get("new").getAsDouble() > kr.getTargetValue())) {
				prog = 0.0;
			} else if((kr.getMinTargetValue() != null && obj.get("new").getAsDouble() >= kr.getMinTargetValue())||
					(kr.getTargetValue() != null && obj.get("new").getAsDouble() <= kr.getTargetValue())) {
				// If neither bound is set, neither branch matches and the passed-in prog, 0 from
				// getActualProgress, is returned.
				prog = 100;
			}
		} else {
			// Example: original 10, target 50, new value 30 gives (20 / 40) × 100 = 50.0; values
			// past the target exceed 100 and below the original go negative.
			prog = ((obj.get("new").getAsDouble() - kr.getOriginalValue()) / (kr.getTargetValue() - kr.getOriginalValue()))
					* 100;
		}
		return prog;
	}

	/**
	 * Inclusive-day share of the period, rounded to two decimals. Example: current equal to start,
	 * with period 4, gives 1 day and 25.0. Dates before start give zero or negative shares, and
	 * callers blank those out where needed.
	 */
	private static Double getExpectedProgress(Date start, Date current, Integer period) {
		Integer durationTillDate = Days.daysBetween(new LocalDate(start), new LocalDate(current)).getDays() + 1;
		Double expectedProgress = (durationTillDate * 100.0) / period;
		return Math.round(expectedProgress * 100) / 100.0;
	}

	/**
	 * A change item counts only if it is a JSON object, its "field" names the progress field for
	 * the given kind, and it has a non-null "new" value.
	 */
	private static boolean isProgressField(JsonElement ele, boolean isKr) {
		if (ele.isJsonObject()) {
			JsonObject obj = ele.getAsJsonObject();
			if(isKr) {
				return obj.get("field").getAsString().equals("currentValue") && obj.has("new")
						&& !obj.get("new").isJsonNull() && obj.get("new").getAsString() != null;
			} else {
				return obj.get("field").getAsString().equals("progress") && obj.has("new")
						&& !obj.get("new").isJsonNull() && obj.get("new").getAsString() != null;
			}
		}
		return false;
	}

	/**
	 * Returns a new array, empty when "value" is not an array, so callers can iterate without null
	 * checks.
	 */
	private static JsonArray getProgressHistoryItemsArray(JsonElement valueElement, boolean isKr) {
		JsonArray array = new JsonArray();
		if (valueElement.isJsonArray()) {
			for (JsonElement ele : valueElement.getAsJsonArray()) {
				if (isProgressField(ele, isKr)) {
					array.add(ele);
				}
			}
		}
		return array;
	}

	/**
	 * Completes the chart with synthetic points, working on a copy of the existing data. With
	 * history, it adds start, today and due points relative to the recorded points. Without
	 * history, it draws an empty track from 0 at the start to the due date.
	 */
	private static void setProgressPoints(Date startDate, Date dueDate, boolean firstPointSet, boolean lastPointSet,
			Integer period, Double expectedProgressOnFirstDay, OkrProgressTrackResponse response) {
		// Copying into an indexable list lets setFirstPoint insert at position 0 and lets the
		// others read the last element.
		List<ProgressTrackVo> progressTracks = new ArrayList<>(response.getData());
		Calendar cal = Calendar.getInstance();
		Date currentDate = DateFormatter.getFromDate(cal.getTime());

		// The call order keeps the list chronological: the start point goes to the front, then
		// today's point is appended, then the due-date point.
		if (!progressTracks.isEmpty()) {
			// set first point
			setFirstPoint(progressTracks, startDate, firstPointSet, expectedProgressOnFirstDay);
			// set current data point
			setCurrentPoint(progressTracks, currentDate, dueDate, startDate, period);
			// set last point
			setLastPoint(progressTracks, currentDate, dueDate, lastPointSet);

		} else {
			// add start data point
			progressTracks.add(new ProgressTrackVo(startDate, 0.0, expectedProgressOnFirstDay));

			// Strict comparisons mean no current point is added when today is exactly the start or
			// due date, since those points already exist.
			if (currentDate.after(startDate) && currentDate.before(dueDate)) {
				// add current date point in case that there is no history stored for that
				// period and ahead of the start date
				Double formattedExpected = getExpectedProgress(startDate, currentDate, period);
				progressTracks.add(new ProgressTrackVo(currentDate, 0.0, formattedExpected));
			}
			// Once the due date has passed, the missing progress is shown as 0. Before that the
			// actual value is left null, because it is not yet known.
			if (currentDate.after(dueDate)) {
				progressTracks.add(new ProgressTrackVo(dueDate, 0.0, 100.00));
			} else {
				progressTracks.add(new ProgressTrackVo(dueDate, null, 100.00));
			}

		}

		// A LinkedHashSet keeps insertion order and drops points that ProgressTrackVo's equality
		// treats as duplicates.
		response.setData(new LinkedHashSet<>(progressTracks));
	}

	/**
	 * Adds a due-date point with expected 100 unless a real one exists. The last actual value is
	 * carried forward only when the due date has passed and the latest point lies before it.
	 * Otherwise the point has a null actual value.
	 */
	private static void setLastPoint(List<ProgressTrackVo> progressTracks, Date currentDate, Date dueDate,
			boolean lastPointSet) {
		if (!lastPointSet) {
			// set due date point
			// current date is after due date
			if (currentDate.after(dueDate)) {
				// The latest point may be the current-date point added just before, or any
				// recorded point, including one made after the due date.
				ProgressTrackVo lastProgTrack = progressTracks.get(progressTracks.size() - 1);
				// last data point created before due date
				if (dueDate.after(lastProgTrack.getCreated())) {
					// add the last value before due date at due date point
					progressTracks.add(new ProgressTrackVo(dueDate, lastProgTrack.getActual(), 100.00));
				}
				// last data point created on or after due date
				else {
					progressTracks.add(new ProgressTrackVo(dueDate, null, 100.00));
				}
			}
			// current date is on or before due date
			else {
				progressTracks.add(new ProgressTrackVo(dueDate, null, 100.00));
			}
		}
	}

	/**
	 * Puts a start-date point at the front unless a real one exists. It has actual 0 when all
	 * recorded points come after the start, and a null actual value when earlier points exist, so
	 * the line is not forced to zero.
	 */
	private static void setFirstPoint(List<ProgressTrackVo> progressTracks, Date startDate, boolean firstPointSet,
			Double expectedProgressOnFirstDay) {
		if (!firstPointSet) {
			// set start date point
			ProgressTrackVo firstProgTrack = progressTracks.get(0);
			// Only the first element is checked, which relies on the ascending order required by
			// setOkrProgressTrackResponse.
			if (startDate.before(firstProgTrack.getCreated())) {
				// first data point is after start date, add start date point at 0
				progressTracks.add(0, new ProgressTrackVo(startDate, 0.0, expectedProgressOnFirstDay));
			} else {
				progressTracks.add(0, new ProgressTrackVo(startDate, null, expectedProgressOnFirstDay));
			}
		}
	}

	/**
	 * Adds today's point only while the cycle is still open and today is later than the latest
	 * recorded point. The latest actual value is carried forward.
	 */
	private static void setCurrentPoint(List<ProgressTrackVo> progressTracks, Date currentDate, Date dueDate,
			Date startDate, Integer period) {
		if (currentDate.before(dueDate)) {
			// data point created before current date, add current data point with value as
			// last data point
			ProgressTrackVo lastProgTrack = progressTracks.get(progressTracks.size() - 1);
			// If the latest point is today or later, a point for today already exists or would be
			// out of order, so nothing is added.
			if (currentDate.after(lastProgTrack.getCreated())) {
				Double formattedExpected = getExpectedProgress(startDate, currentDate, period);
				// Before the cycle starts, getExpectedProgress would give a zero or negative
				// share, so the expected value is left null.
				if (currentDate.before(startDate)) {
					formattedExpected = null;
				}
				// add current date data point with last value
				progressTracks.add(new ProgressTrackVo(currentDate, lastProgTrack.getActual(), formattedExpected));
			} // else last data point is same as current, don't add anything
		}
	}

	/**
	 * Sets the headline expected value: 100 on or after the due date, the inclusive-day share
	 * while the cycle runs, and nothing before the start date.
	 */
	private static void setCurrentExpected(Date startDate, Date dueDate, OkrProgressTrackResponse response, Integer period) {
		Calendar cal = Calendar.getInstance();
		Date currentDate = DateFormatter.getFromDate(cal.getTime());
		if (currentDate.equals(dueDate) || currentDate.after(dueDate)) {
			response.setExpected(100.00);
		} else {
			// The inner due-date check always holds here, because the outer branch has already
			// ruled out today being on or after the due date.
			if (startDate.equals(currentDate) || startDate.before(currentDate)) {
				if (dueDate.after(currentDate)) {
					Double expectedProgress = getExpectedProgress(startDate, currentDate, period);
					response.setExpected(expectedProgress);
				}
			}
		}
	}

	/**
	 * Builds the view DTO, with filters parsed from the stored JSON and columns split from the
	 * stored string. A view is editable only if it is not a system view and the given user owns
	 * it. It is shared only if it is an explicit non-system view owned by someone else. A view
	 * without an owner id is neither.
	 */
	public static ObjectiveViewVo toObjectiveViewVo(View v, Long userId) {
		ObjectiveFilterVo filters = CustomObjectMapper.getObject(v.getFilters(),
				ObjectiveFilterVo.class);
		// Unparseable or absent filter JSON falls back to an empty filter object, so callers never
		// receive null filters.
		if (filters == null) {
			filters = new ObjectiveFilterVo();
		}
		List<String> columns = null;
		if (v.getColumns() != null) {
			columns = StringSplitter.splitToList(v.getColumns());
		}
		PermissionVo permissions = new PermissionVo(v.getSharedWith());
		permissions.setSharedTeams(v.getSharedTeams());
		permissions.setSharedUsers(v.getSharedUsers());

		Boolean editable = Boolean.FALSE;
		Boolean shared = Boolean.FALSE;
		if (v.getOwner() != null && v.getOwner().getId() != null) {
			// This line unboxes getSystem, so it relies on a non-null system flag whenever the
			// view has an owner.
			editable = !v.getSystem() && v.getOwner().getId().equals(userId);
		}
		// Boolean.FALSE.equals treats a null system flag as not user-owned, so such views are
		// never marked shared.
		if (Boolean.FALSE.equals(v.getSystem()) && v.getOwner() != null && v.getOwner().getId() != null) {
			shared = !v.getSystem() && !v.getOwner().getId().equals(userId);
		}
		Long ownerId = v.getOwner() != null ? v.getOwner().getId() : null;
		return new ObjectiveViewVo(v.getId(), v.getName(), filters, columns, permissions, editable, v.getSystem(),
				ownerId, shared, v.getOwner());
	}

	/**
	 * Keeps only option ids that still exist in the field's option list, preserving input order
	 * and any duplicates. Null or empty input returns an empty list.
	 */
	public static List<Long> getNonDeletedCfOptions(CustomField customField, List<Long> options) {
		List<Long> optionIds = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(options)) {
			for (Long optionId : options) {
				// Linear scan of the field's options for each id, so the cost grows with options ×
				// ids.
				Optional<? extends CustomFieldOption> option = customField.getOptions().stream()
						.filter(o -> o.getId().equals(optionId)).findFirst();

				if (option.isPresent()) {
					optionIds.add(optionId);
				}
			}
		}
		return optionIds;
	}

	/**
	 * Despite its name, sets no error message: it returns true when the submitted value in cf
	 * differs from what is stored for the objective, or for the key result when keyResultVo is
	 * non-null. Each field type uses its own comparison.
	 */
	public static boolean validateAndSetErrorMsgCustField(ObjectiveVo objectiveVo, KeyResultVo keyResultVo, List<OkrCustomField> okrCustomFields, CustomField cf) {
		boolean isValueUpdated=false;
		Optional<OkrCustomField> ocf = getOkrCustomFieldFromList(objectiveVo, keyResultVo, okrCustomFields,cf);
		CustomFieldTypeEnum type = CustomFieldTypeEnum.getByValue(cf.getType());
		switch(type) {
		case SINGLE_LINE_TEXT:
		case MULTI_LINE_TEXT:
			if(checkValConditionSingleMultiTextField(cf, ocf)) {
				isValueUpdated=true;
			}
			break;
		case SINGLE_SELECT_LIST:
		case SINGLE_USER_PICKER:
			if(checkValConditionSingleMultiSelectField(cf, ocf)) {
				isValueUpdated=true;
			}
			break;
		case MULTI_SELECT_LIST:
		case MULTI_USER_PICKER:
			List<Long> selectedOptions = getSelectedOptionsForCustomField(objectiveVo, keyResultVo, okrCustomFields,cf);
			
			// Order-insensitive but count-sensitive: stored [1, 2] against selected [2, 1] is
			// unchanged, while [1] against [1, 1] counts as changed.
			if(!CollectionUtils.isEqualCollection(selectedOptions,cf.getSelectedOptions())) {
				isValueUpdated=true;
			}
			break;
		case DATE_PICKER:
			if(checkValConditionDateField(cf, ocf)) {
				isValueUpdated=true;
			}
			break;
		case NUMBER:
			if(checkValConditionNumberField(cf, ocf)) {
				isValueUpdated=true;
			}
			break;
		}
		return isValueUpdated;
	}

	/**
	 * Collects the stored long values of every row for this target and field, in list order; a
	 * null row list yields an empty list.
	 */
	private static List<Long> getSelectedOptionsForCustomField(ObjectiveVo objectiveVo, KeyResultVo keyResultVo, List<OkrCustomField> okrCustomFields, CustomField cf) {
		List<Long> selectedOptions;
		if(keyResultVo == null) {
			selectedOptions = Optional.ofNullable(okrCustomFields).orElse(Collections.emptyList()).stream().filter(o -> (o.getObjective().getId().equals(objectiveVo.getId()))
					&& (o.getCustomField().getId().equals(cf.getId()))).map(OkrCustomField::getLongValue).collect(Collectors.toList());
		} else {
			selectedOptions = Optional.ofNullable(okrCustomFields).orElse(Collections.emptyList()).stream().filter(o -> (o.getKeyResult().getId().equals(keyResultVo.getId()))
					&& (o.getCustomField().getId().equals(cf.getId()))).map(OkrCustomField::getLongValue).collect(Collectors.toList());
		}
		return selectedOptions;
	}
	
	/**
	 * Returns the first stored row matching both the target and the field; the target is the key
	 * result when one is given, else the objective.
	 */
	private static Optional<OkrCustomField> getOkrCustomFieldFromList(ObjectiveVo objectiveVo, KeyResultVo keyResultVo,
			List<OkrCustomField> okrCustomFields, CustomField cf) {
		Optional<OkrCustomField> ocf;
		if(keyResultVo==null) {
			ocf = okrCustomFields.stream().filter(o -> (o.getObjective().getId().equals(objectiveVo.getId()))
					&& (o.getCustomField().getId().equals(cf.getId())))
					.findFirst();
		} else {
			ocf = okrCustomFields.stream().filter(o -> (o.getKeyResult().getId().equals(keyResultVo.getId()))
					&& (o.getCustomField().getId().equals(cf.getId())))
					.findFirst();

		}
		return ocf;
	}

	/**
	 * Wraps the single stored value in a one-element list and compares it with the selected
	 * options by equality. With no stored row, any non-empty selection counts as a change.
	 */
	private static boolean checkValConditionSingleMultiSelectField(CustomField customField,
			Optional<OkrCustomField> okrCustomField) {
		return (okrCustomField.isPresent() && !Arrays.asList(okrCustomField.get().getLongValue()).equals(customField.getSelectedOptions())) 
				|| ( !okrCustomField.isPresent() && !CollectionUtils.isEmpty(customField.getSelectedOptions()));
	}

	/**
	 * Null-safe string comparison. With no stored row, only a non-empty value counts as a change,
	 * so submitting an empty value for an unset field is not an update.
	 */
	private static boolean checkValConditionSingleMultiTextField(CustomField customField,
			Optional<OkrCustomField> okrCustomField) {
		return (okrCustomField.isPresent() && !StringUtils.equals(okrCustomField.get().getStringValue(),customField.getFieldValue())) 
				|| ( !okrCustomField.isPresent() && !StringUtils.isEmpty(customField.getFieldValue()));
	}

	/**
	 * A change is a null value on only one side, or two dates that compareTo reports as different.
	 * With no stored row, any non-null date counts.
	 */
	private static boolean checkValConditionDateField(CustomField customField,
			Optional<OkrCustomField> okrCustomField) {
		return (okrCustomField.isPresent() && 
				((customField.getDateValue() == null 
						&& okrCustomField.get().getDatetimeValue()!=null) 
						|| (customField.getDateValue() != null && okrCustomField.get().getDatetimeValue() == null) ||
						(customField.getDateValue() != null && okrCustomField.get().getDatetimeValue() != null 
						&& customField.getDateValue().compareTo(okrCustomField.get().getDatetimeValue())!=0))) 
							|| ( !okrCustomField.isPresent() && customField.getDateValue() != null);
	}

	/**
	 * Same null and compare rules as the date check. Double.compare treats NaN as equal to NaN and
	 * 0.0 as different from -0.0.
	 */
	private static boolean checkValConditionNumberField(CustomField customField,
			Optional<OkrCustomField> okrCustomField) {
		return (okrCustomField.isPresent() && 
				((customField.getNumberValue() == null 
						&& okrCustomField.get().getDoubleValue()!=null) 
						|| (customField.getNumberValue() != null && okrCustomField.get().getDoubleValue() == null) ||
						(customField.getNumberValue() != null && okrCustomField.get().getDoubleValue() != null 
						&& Double.compare(customField.getNumberValue(),okrCustomField.get().getDoubleValue()) !=0))) 
							|| ( !okrCustomField.isPresent() && customField.getNumberValue() != null);
	}

	/**
	 * Maps the field type to the request property name used in error messages. An unmatched type
	 * returns an empty builder.
	 */
	public static StringBuilder getErrorKey(CustomField customField) {
		StringBuilder errorKey = new StringBuilder();
		if(CustomFieldTypeEnum.SINGLE_LINE_TEXT.value() == customField.getType() ||
				CustomFieldTypeEnum.MULTI_LINE_TEXT.value() == customField.getType()) {
			errorKey.append("fieldValue");
		} else if(CustomFieldTypeEnum.SINGLE_SELECT_LIST.value() == customField.getType() 
				|| CustomFieldTypeEnum.MULTI_SELECT_LIST.value() == customField.getType()
				|| CustomFieldTypeEnum.SINGLE_USER_PICKER.value() == customField.getType()
				|| CustomFieldTypeEnum.MULTI_USER_PICKER.value() == customField.getType()) {
			errorKey.append("selectedValue");
		} else if(CustomFieldTypeEnum.NUMBER.value() == customField.getType()) {
			errorKey.append("numberValue");
		} else if(CustomFieldTypeEnum.DATE_PICKER.value() == customField.getType()) {
			errorKey.append("dateValue");
		}
		return errorKey;
	}
	
	/**
	 * Returns the named top-level member of a JSON object string as text. It returns "" for blank
	 * input or an absent or JSON-null member. Input that is not a JSON object makes Gson's
	 * getAsJsonObject throw instead.
	 */
	public static String getValueFromIssueDetails(String issueDetails, String field) {
		String valueStr = "";
		if(StringUtils.isNotBlank(issueDetails)) {
			JsonElement issueDetailsJson = JsonParser.parseString(issueDetails).getAsJsonObject();
			if(issueDetailsJson==null || issueDetailsJson.isJsonNull()) return "";
			JsonElement elm = issueDetailsJson.getAsJsonObject().get(field);
			// getAsString only works on primitive members; an object or array member makes Gson
			// throw.
			valueStr = (elm!=null && !elm.isJsonNull()) ? elm.getAsString() : "";
		}
		return valueStr;
	}
	
	/**
	 * Returns true only when Jackson can parse the whole string as a JSON tree; null and parse
	 * failures return false.
	 */
	public static boolean isJSONValid(String jsonInString ) {

	    // Use Jackson to check
	    try {
	        final ObjectMapper mapper = new ObjectMapper();
	        // The null check comes before readTree, which would otherwise reject a null argument
	        // with an exception that is not an IOException.
	        if(jsonInString==null) return false;
	        mapper.readTree(jsonInString);
	        return true;
	    } catch (IOException e) {
	    	return false;
	    }
	}
}
