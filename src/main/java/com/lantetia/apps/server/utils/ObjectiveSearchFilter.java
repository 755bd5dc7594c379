/*
 * Carries the criteria for an objective search: lists of owners, labels, team levels, statuses,
 * teams, cycles and types; from/to date pairs, each with a condition string; progress and
 * confidence score bounds; and display options such as the view, page type and chosen columns. It
 * is filled in one of two ways: the long constructor parses comma-separated request values into
 * arrays, while the no-argument constructor plus setters or field binding serves JSON and XML. The
 * @JsonIgnore getters turn the arrays back into comma-separated text and the dates into
 * day/month/year strings through the static helpers at the end, so a filter can be echoed back
 * into links or forms.
 */
package com.lantetia.apps.server.utils;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * FIELD access makes JAXB map the private fields themselves rather than the getters, and
 * ignoreUnknown lets Jackson accept a body with extra properties instead of failing on them.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ObjectiveSearchFilter extends Filter {

	/**
	 * Joda pattern of two-digit day, abbreviated month name and four-digit year, slash-separated;
	 * every Formatted getter uses it, and formatWithoutTz falls back to it when given a null
	 * pattern.
	 */
	public static final String DEFAULT_COMPLETE_DATE_FORMAT = "dd/MMM/yyyy";

	private String loggedInUser;
	private String[] owners;
	/**
	 * Each condition string defaults to a mode name such as custom, oneof, between or eq; this
	 * class only stores them, so whatever reads the filter decides which values mean what.
	 */
	private String ownerCondition = "custom";
	private String[] creators;
	private String creatorCondition = "custom";
	private String[] modifiers;
	private String modifierCondition = "custom";
	private String[] labels;
	private String labelCondition = "oneof";
	@JsonProperty
	private String[] teamLevels;

	/**
	 * Start, due, created, modified and punch-in dates each form a from/to pair with its own
	 * condition; an unset bound stays null, and its Formatted getter then yields an empty string.
	 */
	private DateTime fromStartDate;
	private DateTime toStartDate;
	private String startDateCondition = "between";

	@JsonProperty
	private DateTime fromDate;
	@JsonProperty
	private DateTime toDate;
	@JsonProperty
	private String dueDateCondition = "between";

	private DateTime fromCreatedDate;
	private DateTime toCreatedDate;
	private String createdDateCondition = "between";

	private DateTime fromModifiedDate;
	private DateTime toModifiedDate;
	private String modifiedDateCondition = "between";

	private DateTime fromPunchInDate;
	private DateTime toPunchInDate;
	private String punchInDateCondition = "between";

	private String[] statuses;
	private String statusCondition = "oneof";
	/**
	 * The constructor fills only the cycle ids, from a plain comma split, and leaves
	 * cycleCondition at -1 until setCycleCondition changes it.
	 */
	private long[] objectiveCycleId;
	private int cycleCondition = -1;
	/**
	 * Matches only commas outside double quotes: the lookahead requires the rest of the string to
	 * hold whole pairs of quotes and no stray one. For a,"b,c",d the split gives a, "b,c" and d,
	 * and the quotes stay on the middle token.
	 */
	private String regEx = ",(?=([^\"]*\"[^\"]*\")*(?![^\"]*\"))";

	@JsonProperty
	private String teamCondition = "custom";

	@JsonProperty
	private long[] teamIds;
	@JsonProperty
	private long[] ownerTeamIds;

	@JsonProperty
	private int[] confidenceStatuses;

	private int[] types;
	/**
	 * Stored and handed back only; the setter keeps the caller's array itself, so later changes to
	 * that array show through the filter.
	 */
	private long[] excludedObjectives;

	private boolean applyStatusFilter = false;
	private boolean transformLighterObject = false;

	private String view = "list";

	/**
	 * pageType and view are taken straight from the constructor arguments; view also steers
	 * isSetGrades.
	 */
	private int pageType = 0;

	private boolean loggedInUserObjectives = false;

	/**
	 * These two flags are public, so callers may read and write them without going through the
	 * accessors.
	 */
	public boolean useOldAPI = false;

	/**
	 * Ids of the columns to show; each isSet check scans it for one OkrColumnsEnum id, and a null
	 * or empty array turns every such check off.
	 */
	private int[] columns;
	public boolean searchFromRestApi = false;

	/**
	 * Hands paging and sorting to Filter, then parses each non-blank CSV argument; a blank or null
	 * argument leaves its field null. Text lists use the quote-aware regEx, so a quoted "x,y"
	 * stays one owner. Team ids, cycle ids and types use a bare comma through splitToLong or
	 * splitToInt. For a teamIdsCsv of "3, 7" the ids become {3, 7} after trimming; a non-numeric
	 * entry leaves its slot and every slot after it at 0.
	 */
	public ObjectiveSearchFilter(String loggedInUser, String searchBy,
								 Integer page, Integer startAt, Integer pageSize, String sortBy,
								 String sortOrder, String ownersCsv, String labelsCsv, String teamLevelsCsv,
								 String teamIdsCsv, DateTime fromDate, DateTime toDate,
								 String statusesCsv,String objectiveCycleIds, String typesStr,
								 String view, int pageType) {
		super(searchBy, page, startAt, pageSize, sortBy, sortOrder);
		this.loggedInUser = loggedInUser;

		// String.split drops trailing empty tokens, so "a,b," gives two owners, but an empty token
		// in the middle, as in "a,,b", is kept as an empty string.
		if (StringUtils.isNotBlank(ownersCsv)) {
			owners = ownersCsv.split(regEx);
		}
		if (StringUtils.isNotBlank(labelsCsv)) {
			labels = labelsCsv.split(regEx);
		}
		if (StringUtils.isNotBlank(teamLevelsCsv)) {
			teamLevels = teamLevelsCsv.split(regEx);
		}
		if (StringUtils.isNotBlank(statusesCsv)) {
			statuses = statusesCsv.split(regEx);
		}

		// StringUtils.split treats adjacent commas as one and drops empty tokens, so "4,,5" yields
		// {4, 5}, not a zero in between.
		if (StringUtils.isNotBlank(teamIdsCsv)) {
			teamIds = splitToLong(teamIdsCsv, ",");
		}

		if (StringUtils.isNotBlank(objectiveCycleIds)) {
			objectiveCycleId = splitToLong(objectiveCycleIds, ",");
		}

		if (StringUtils.isNotBlank(typesStr)) {
			types = splitToInt(typesStr, ",");
		}

		// The dates are stored as given, with no check that fromDate comes before toDate.
		this.fromDate = fromDate;
		this.toDate = toDate;

		this.view = view;
		this.pageType = pageType;
	}

	/**
	 * Leaves all arrays and dates null and keeps the declared defaults for conditions and flags
	 * until setters or binding fill them.
	 */
	public ObjectiveSearchFilter() {

	}

	public String getLoggedInUser() {
		return loggedInUser;
	}

	public void setLoggedInUser(String loggedInUser) {
		this.loggedInUser = loggedInUser;
	}

	public String[] getOwners() {
		return owners;
	}

	public void setOwners(String[] owners) {
		this.owners = owners;
	}

	public String[] getLabels() {
		return labels;
	}

	public void setLabels(String[] labels) {
		this.labels = labels;
	}

	public String[] getTeamLevels() {
		return teamLevels;
	}

	public void setTeamLevels(String[] teamLevels) {
		this.teamLevels = teamLevels;
	}

	public DateTime getFromDate() {
		return fromDate;
	}

	public void setFromDate(DateTime fromDate) {
		this.fromDate = fromDate;
	}

	public DateTime getToDate() {
		return toDate;
	}

	@JsonIgnore
	public String getToDateFormatted() {
		if (this.toDate != null) {
			return formatWithoutTz(toDate.toDate(), DEFAULT_COMPLETE_DATE_FORMAT);
		}
		return "";
	}

	@JsonIgnore
	public String getFromDateFormatted() {
		if (this.fromDate != null) {
			return formatWithoutTz(fromDate.toDate(), DEFAULT_COMPLETE_DATE_FORMAT);
		}
		return "";
	}

	public void setToDate(DateTime toDate) {
		this.toDate = toDate;
	}

	public String[] getStatuses() {
		return statuses;
	}

	public void setStatuses(String[] statuses) {
		this.statuses = statuses;
	}

	/**
	 * An exact, case-sensitive match against the chosen statuses; it returns false when no
	 * statuses were chosen.
	 */
	@JsonIgnore
	public boolean isStatusSelected(String status) {
		if (statuses != null) {
			return (Arrays.asList(statuses).contains(status));
		}
		return false;
	}

	public long[] getObjectiveCycleId() {
		return objectiveCycleId;
	}

	public void setObjectiveCycleId(long[] objectiveCycleId) {
		this.objectiveCycleId = objectiveCycleId;
	}

	public int[] getTypes() {
		return types;
	}

	/**
	 * ArrayUtils.toObject boxes the ints so arrayToCsv can join them. A null types array boxes to
	 * null and yields an empty string, and {1, 4} yields 1,4.
	 */
	@JsonIgnore
	public String getTypesCsv() {
		return arrayToCsv(ArrayUtils.toObject(types));
	}

	public void setTypes(int[] types) {
		this.types = types;
	}

	/**
	 * Prints each text list on its own line, joined with commas through getStringfromArray; a null
	 * list prints as empty.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("owners = " + getStringfromArray(owners))
			.append("\nstatuses = " + getStringfromArray(statuses))
			.append("\nlabels = " + getStringfromArray(labels))
			.append("\nteamLevels = " + getStringfromArray(teamLevels))
			.append("\nfrom = " + fromDate).append("\ntoDate = " + toDate).append("\nobjectiveCycleId = " + objectiveCycleId);
		return sb.toString();
	}

	@JsonIgnore
	public String getStringfromArray(String[] arr) {
		if (arr == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < arr.length; i++) {
			sb.append(arr[i]);
			if (i < arr.length - 1) {
				sb.append(",");
			}
		}
		return sb.toString();
	}

	public long[] getTeamIds() {
		return teamIds;
	}

	@JsonIgnore
	public String getTeamIdsCsv() {
		return arrayToCsv(ArrayUtils.toObject(teamIds));
	}

	@JsonIgnore
	public String getObjectiveCycleIdsCsv() {
		return arrayToCsv(ArrayUtils.toObject(objectiveCycleId));
	}

	public void setTeamIds(long[] teamIds) {
		this.teamIds = teamIds;
	}

	public long[] getExcludedObjectives() {
		return excludedObjectives;
	}

	public void setExcludedObjectives(long[] excludedObjects) {
		this.excludedObjectives = excludedObjects;
	}

	public boolean isTransformLighterObject() {
		return transformLighterObject;
	}

	public void setTransformLighterObject(boolean transformLighterObject) {
		this.transformLighterObject = transformLighterObject;
	}

	public boolean isApplyStatusFilter() {
		return applyStatusFilter;
	}

	public void setApplyStatusFilter(boolean applyStatusFilter) {
		this.applyStatusFilter = applyStatusFilter;
	}

	public String getView() {
		return view;
	}

	public void setView(String view) {
		this.view = view;
	}

	public int getPageType() {
		return pageType;
	}

	public void setPageType(int pageType) {
		this.pageType = pageType;
	}

	public boolean isLoggedInUserObjectives() {
		return loggedInUserObjectives;
	}

	public void setLoggedInUserObjectives(boolean loggedInUserObjectives) {
		this.loggedInUserObjectives = loggedInUserObjectives;
	}

	/**
	 * All the isSet column checks share one pattern: they return true as soon as their id appears
	 * anywhere in columns, so order and duplicates make no difference.
	 */
	@JsonIgnore
	public boolean isSetOwnerTeams() {
		if (columns != null && columns.length > 0) {
			for (int i : columns) {
				if (OkrColumnsEnum.OWNER_TEAMS_COLUMN.getId() == i) {
					return true;
				}
			}
		}
		return false;
	}

	@JsonIgnore
	public boolean isSetDescription() {
		if (columns != null && columns.length > 0) {
			for (int i : columns) {
				if (OkrColumnsEnum.DESCRIPTION_COLUMN.getId() == i) {
					return true;
				}
			}
		}
		return false;
	}

	@JsonIgnore
	public boolean isSetGradeRemarks() {
		if (columns != null && columns.length > 0) {
			for (int i : columns) {
				if (OkrColumnsEnum.GRADE_REMARKS_COLUMN.getId() == i) {
					return true;
				}
			}
		}
		return false;
	}

	@JsonIgnore
	public boolean isSetLatestComment() {
		if (columns != null && columns.length > 0) {
			for (int i : columns) {
				if (OkrColumnsEnum.LATEST_COMMENT_COLUMN.getId() == i) {
					return true;
				}
			}
		}
		return false;
	}

	public int[] getColumns() {
		return columns;
	}

	@JsonIgnore
	public String getColumnsCsv() {
		return arrayToCsv(ArrayUtils.toObject(columns));
	}

	public void setColumns(int[] columns) {
		this.columns = columns;
	}

	public long[] getOwnerTeamIds() {
		return ownerTeamIds;
	}

	@JsonIgnore
	public String getOwnerTeamIdsCsv() {
		return arrayToCsv(ArrayUtils.toObject(ownerTeamIds));
	}

	public void setOwnerTeamIds(long[] ownerTeamIds) {
		this.ownerTeamIds = ownerTeamIds;
	}

	public DateTime getFromStartDate() {
		return fromStartDate;
	}

	@JsonIgnore
	public String getFromStartDateFormatted() {
		if (this.fromStartDate != null) {
			return formatWithoutTz(fromStartDate.toDate(), DEFAULT_COMPLETE_DATE_FORMAT);
		}
		return "";
	}

	public void setFromStartDate(DateTime fromStartDate) {
		this.fromStartDate = fromStartDate;
	}

	public DateTime getToStartDate() {
		return toStartDate;
	}

	@JsonIgnore
	public String getToStartDateFormatted() {
		if (this.toStartDate != null) {
			return formatWithoutTz(toStartDate.toDate(), DEFAULT_COMPLETE_DATE_FORMAT);
		}
		return "";
	}

	public void setToStartDate(DateTime toStartDate) {
		this.toStartDate = toStartDate;
	}

	public String getStartDateCondition() {
		return startDateCondition;
	}

	public void setStartDateCondition(String startDateCondition) {
		this.startDateCondition = startDateCondition;
	}

	public String getDueDateCondition() {
		return dueDateCondition;
	}

	public void setDueDateCondition(String dueDateCondition) {
		this.dueDateCondition = dueDateCondition;
	}

	public DateTime getFromCreatedDate() {
		return fromCreatedDate;
	}

	@JsonIgnore
	public String getFromCreatedDateFormatted() {
		if (this.fromCreatedDate != null) {
			return formatWithoutTz(fromCreatedDate.toDate(), DEFAULT_COMPLETE_DATE_FORMAT);
		}
		return "";
	}

	public void setFromCreatedDate(DateTime fromCreatedDate) {
		this.fromCreatedDate = fromCreatedDate;
	}

	public DateTime getToCreatedDate() {
		return toCreatedDate;
	}

	@JsonIgnore
	public String getToCreatedDateFormatted() {
		if (this.toCreatedDate != null) {
			return formatWithoutTz(toCreatedDate.toDate(), DEFAULT_COMPLETE_DATE_FORMAT);
		}
		return "";
	}

	public void setToCreatedDate(DateTime toCreatedDate) {
		this.toCreatedDate = toCreatedDate;
	}

	public String getCreatedDateCondition() {
		return createdDateCondition;
	}

	public void setCreatedDateCondition(String createdDateCondition) {
		this.createdDateCondition = createdDateCondition;
	}

	public DateTime getFromModifiedDate() {
		return fromModifiedDate;
	}

	@JsonIgnore
	public String getFromModifiedDateFormatted() {
		if (this.fromModifiedDate != null) {
			return formatWithoutTz(fromModifiedDate.toDate(), DEFAULT_COMPLETE_DATE_FORMAT);
		}
		return "";
	}

	public void setFromModifiedDate(DateTime fromModifiedDate) {
		this.fromModifiedDate = fromModifiedDate;
	}

	public DateTime getToModifiedDate() {
		return toModifiedDate;
	}

	@JsonIgnore
	public String getToModifiedDateFormatted() {
		if (this.toModifiedDate != null) {
			return formatWithoutTz(toModifiedDate.toDate(), DEFAULT_COMPLETE_DATE_FORMAT);
		}
		return "";
	}

	public void setToModifiedDate(DateTime toModifiedDate) {
		this.toModifiedDate = toModifiedDate;
	}

	public String getModifiedDateCondition() {
		return modifiedDateCondition;
	}

	public void setModifiedDateCondition(String modifiedDateCondition) {
		this.modifiedDateCondition = modifiedDateCondition;
	}

	public DateTime getFromPunchInDate() {
		return fromPunchInDate;
	}

	@JsonIgnore
	public String getFromPunchInDateFormatted() {
		if (this.fromPunchInDate != null) {
			return formatWithoutTz(fromPunchInDate.toDate(), DEFAULT_COMPLETE_DATE_FORMAT);
		}
		return "";
	}

	public void setFromPunchInDate(DateTime fromPunchInDate) {
		this.fromPunchInDate = fromPunchInDate;
	}

	public DateTime getToPunchInDate() {
		return toPunchInDate;
	}

	@JsonIgnore
	public String getToPunchInDateFormatted() {
		if (this.toPunchInDate != null) {
			return formatWithoutTz(toPunchInDate.toDate(), DEFAULT_COMPLETE_DATE_FORMAT);
		}
		return "";
	}

	public void setToPunchInDate(DateTime toPunchInDate) {
		this.toPunchInDate = toPunchInDate;
	}

	public String getPunchInDateCondition() {
		return punchInDateCondition;
	}

	public void setPunchInDateCondition(String punchInDateCondition) {
		this.punchInDateCondition = punchInDateCondition;
	}

	public String[] getCreators() {
		return creators;
	}

	public void setCreators(String[] creators) {
		this.creators = creators;
	}

	public String[] getModifiers() {
		return modifiers;
	}

	public void setModifiers(String[] modifiers) {
		this.modifiers = modifiers;
	}

	/**
	 * The bounds are boxed Doubles, so an unset bound stays null rather than 0.0; the condition
	 * defaults to eq.
	 */
	@JsonProperty
	private Double progressMin;
	@JsonProperty
	private Double progressMax;
	@JsonProperty
	private String progressCondition = "eq";

	public Double getProgressMin() {
		return progressMin;
	}

	public void setProgressMin(Double progressMin) {
		this.progressMin = progressMin;
	}

	public Double getProgressMax() {
		return progressMax;
	}

	public void setProgressMax(Double progressMax) {
		this.progressMax = progressMax;
	}

	public String getProgressCondition() {
		return progressCondition;
	}

	public void setProgressCondition(String progressCondition) {
		this.progressCondition = progressCondition;
	}

	public int getCycleCondition() {
		return cycleCondition;
	}

	public void setCycleCondition(int cycleCondition) {
		this.cycleCondition = cycleCondition;
	}

	public String getOwnerCondition() {
		return ownerCondition;
	}

	public void setOwnerCondition(String ownerCondition) {
		this.ownerCondition = ownerCondition;
	}

	public String getLabelCondition() {
		return labelCondition;
	}

	public void setLabelCondition(String labelCondition) {
		this.labelCondition = labelCondition;
	}

	public String getStatusCondition() {
		return statusCondition;
	}

	public void setStatusCondition(String statusCondition) {
		this.statusCondition = statusCondition;
	}

	public String getCreatorCondition() {
		return creatorCondition;
	}

	public void setCreatorCondition(String creatorCondition) {
		this.creatorCondition = creatorCondition;
	}

	public String getModifierCondition() {
		return modifierCondition;
	}

	public void setModifierCondition(String modifierCondition) {
		this.modifierCondition = modifierCondition;
	}

	/**
	 * Unlike the other column checks, the thumbnail and past views always report grades as set,
	 * whatever columns holds. Any other view, including a null one, falls back to scanning columns
	 * for GRADES_COLUMN.
	 */
	@JsonIgnore
	public boolean isSetGrades() {
		if (!"thumbnail".equals(view) && !"past".equals(view)) {
			if (columns != null && columns.length > 0) {
				for (int i : columns) {
					if (OkrColumnsEnum.GRADES_COLUMN.getId() == i) {
						return true;
					}
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Stored only; nothing in this class reads objLevelsWithTeamType or objWithoutTeamType.
	 */
	@JsonProperty
	private String[] objLevelsWithTeamType;
	private boolean objWithoutTeamType = false;

	public String[] getObjLevelsWithTeamType() {
		return this.objLevelsWithTeamType;
	}

	public void setObjLevelsWithTeamType(String[] objLevelsWithTeamType) {
		this.objLevelsWithTeamType = objLevelsWithTeamType;
	}

	public boolean isObjWithoutTeamType() {
		return objWithoutTeamType;
	}

	public void setObjWithoutTeamType(boolean objWithoutTeamType) {
		this.objWithoutTeamType = objWithoutTeamType;
	}

	public int[] getConfidenceStatuses() {
		return confidenceStatuses;
	}

	public void setConfidenceStatuses(int[] confidenceStatus) {
		this.confidenceStatuses = confidenceStatus;
	}

	public String getTeamCondition() {
		return teamCondition;
	}

	public void setTeamCondition(String teamCondition) {
		this.teamCondition = teamCondition;
	}

	@JsonIgnore
	private ObjectiveSearchFilter viewFilter;

	public ObjectiveSearchFilter getViewFilter() {
		return viewFilter;
	}

	public void setViewFilter(ObjectiveSearchFilter viewFilter) {
		this.viewFilter = viewFilter;
	}

	private String[] selectedFilters;
	private boolean visible;

	public String[] getSelectedFilters() {
		return selectedFilters;
	}

	public void setSelectedFilters(String[] selectedFilters) {
		this.selectedFilters = selectedFilters;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	private int[] units;

	public int[] getUnits() {
		return units;
	}

	public void setUnits(int[] units) {
		this.units = units;
	}

	@JsonIgnore
	private boolean checkUnit = false;

	public boolean isCheckUnit() {
		return checkUnit;
	}

	public void setCheckUnit(boolean checkUnit) {
		this.checkUnit = checkUnit;
	}

	// confidence factors
	@JsonProperty
	private Double confScoreMin;
	/**
	 * The confidence score uses the same min/max/condition triple as progress: boxed bounds that
	 * stay null until set, and eq as the default condition.
	 */
	@JsonProperty
	private Double confScoreMax;
	@JsonProperty
	private String confScoreCondition = "eq";

	public Double getConfScoreMin() {
		return confScoreMin;
	}

	public void setConfScoreMin(Double confScoreMin) {
		this.confScoreMin = confScoreMin;
	}

	public Double getConfScoreMax() {
		return confScoreMax;
	}

	public void setConfScoreMax(Double confScoreMax) {
		this.confScoreMax = confScoreMax;
	}

	public String getConfScoreCondition() {
		return confScoreCondition;
	}

	public void setConfScoreCondition(String confScoreCondition) {
		this.confScoreCondition = confScoreCondition;
	}

	public boolean isSearchFromRestApi() {
		return searchFromRestApi;
	}

	public void setSearchFromRestApi(boolean searchFromRestApi) {
		this.searchFromRestApi = searchFromRestApi;
	}

	/**
	 * StringUtils.split treats every character of separator as a delimiter and drops empty tokens
	 * before the tokens are parsed; a null input gives null.
	 */
	public static int[] splitToInt(String toSplit, String separator) {
		String[] strArr = StringUtils.split(toSplit, separator);
		return toIntArray(strArr);
	}

	/**
	 * Returns null for a null or empty array. Each token is trimmed before Integer.parseInt, so "
	 * 12" reads as 12. The exception from the first token that fails to parse is swallowed, and
	 * the array comes back as filled so far: {"1", "x", "3"} gives {1, 0, 0}.
	 */
	public static int[] toIntArray(String[] strArr) {
		int[] results = null;

		try {
			if (strArr != null && strArr.length > 0) {
				results = new int[strArr.length];
				for (int i = 0; i < strArr.length; i++) {
					results[i] = Integer.parseInt(strArr[i].trim());
				}
			}
		} catch (Exception e) {

		}

		return results;
	}

	/**
	 * Splits the same way as splitToInt, but parses into longs for ids.
	 */
	public static long[] splitToLong(String toSplit, String separator) {
		String[] strArr = StringUtils.split(toSplit, separator);
		return toLongArray(strArr);
	}

	/**
	 * Follows the same rules as toIntArray: null or empty input gives null, tokens are trimmed,
	 * and the first unparsable token stops the loop, leaving that slot and the later ones at 0.
	 */
	public static long[] toLongArray(String[] strArr) {
		long[] results = null;

		try {
			if (strArr != null && strArr.length > 0) {
				results = new long[strArr.length];
				for (int i = 0; i < strArr.length; i++) {
					results[i] = Long.parseLong(strArr[i].trim());
				}
			}
		} catch (Exception e) {

		}

		return results;
	}

	/**
	 * Writes each element's toString with commas only between elements. Null and empty arrays both
	 * give an empty string, so the result cannot tell them apart.
	 */
	public static String arrayToCsv(Object[] array) {
		if (array != null && array.length != 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < array.length; i++) {
				sb.append(array[i]);
				if (i < array.length - 1) {
					sb.append(",");
				}
			}
			return sb.toString();
		} else {
			return "";
		}
	}

	/**
	 * A null date short-circuits to an empty string before any formatter is built; otherwise the
	 * epoch milliseconds go to the long overload.
	 */
	public static String formatWithoutTz(Date date, String format) {
		if (date == null) {
			return "";
		}
		return formatWithoutTz(date.getTime(), format);
	}

	/**
	 * A null pattern falls back to the default one. No zone is set on the formatter, so Joda
	 * prints the instant in its default zone. Locale.US keeps the month abbreviation in English
	 * whatever the JVM locale, and an invalid pattern makes forPattern throw
	 * IllegalArgumentException.
	 */
	private static String formatWithoutTz(long time, String format) {
		if (null == format) {
			format = DEFAULT_COMPLETE_DATE_FORMAT;
		}
		DateTimeFormatter formatter = DateTimeFormat.forPattern(format);
		DateTimeFormatter tzformatter = formatter.withLocale(Locale.US);
		return tzformatter.print(time);
	}

}
