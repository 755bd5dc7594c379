/*
 * Carries the criteria for an objective search between JSON and server code, as a plain holder of
 * id lists, single ids, condition strings, numeric ranges, day-precision dates and custom-field
 * filters. Jackson builds it through the no-argument constructor and the setters, and the
 * class-level NON_NULL rule drops null fields when it is written back out. Fields marked
 * @JsonIgnore hold string fragments and an exclusion list that server code fills through setters
 * or addCustomFieldSubQueries, and they never travel in JSON. The two buildHierarchyFilter
 * overloads copy a fixed subset of the criteria into an ObjectiveHierarchyFilter builder.
 */
package com.lantetia.apps.vo.objective;

import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.vo.ObjectiveCyclePickerVo;
import com.lantetia.apps.vo.PickerVo;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * With NON_NULL every null object field is left out of the written JSON, so a filter with only
 * statuses set serializes to that list plus checkUnit, which is a primitive and is always written,
 * as false when never set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ObjectiveFilterVo {

	/**
	 * Both a list of ids and a single id are kept side by side; neither overrides the other here,
	 * and buildHierarchyFilter reads only the single id.
	 */
	private List<Long> ids;

	private Long id;
	
	private List<Integer> levels;
	
	/**
	 * Not a parameter of the all-argument constructor, so it stays null unless its setter or JSON
	 * input fills it.
	 */
	private List<Long> teamTypeObjLevels;
	
	/**
	 * Like every DefaultValues list in this class, this one is outside the all-argument
	 * constructor and is filled only by its setter or by JSON.
	 */
	private List<ObjectiveLevelVo> levelsDefaultValues;

	/**
	 * Passed as statusIds to the hierarchy filter by both buildHierarchyFilter overloads.
	 */
	private List<Integer> statuses;

	/**
	 * Condition strings such as this one are stored exactly as given; nothing in this class checks
	 * their value or ties them to the matching list.
	 */
	private String teamCondition;

	private List<Long> teams;

	/**
	 * Single team id, separate from the teams list; buildHierarchyFilter passes this one, not the
	 * list, as teamId.
	 */
	private Long team;
	
	/**
	 * Passed as searchById to the hierarchy filter.
	 */
	private Long hierarchySearchBy;
	
	/**
	 * Passed as showTypeIds to the hierarchy filter.
	 */
	private List<Long> hierarchyShowTypes;

	private List<PickerVo<Long>> teamsDefaultValues;
	
	private List<Long> teamLevels;
	
	private List<PickerVo<Long>> teamLevelsDefaultValues;

	/**
	 * Held as an Integer where the sibling condition fields are Strings, so code comparing it must
	 * use numeric values rather than text.
	 */
	private Integer cycleCondition;

	/**
	 * Passed as cycleIds to the hierarchy filter.
	 */
	private List<Long> cycles;

	/**
	 * Typed with ObjectiveCyclePickerVo rather than the PickerVo used by the other DefaultValues
	 * lists, so the two kinds of list are not interchangeable.
	 */
	private List<ObjectiveCyclePickerVo<Long>> cyclesDefaultValues;

	private String ownerCondition;

	private List<Long> owners;
	
	/**
	 * Kept as strings, separate from the Long createdBy list; the constructor sets neither this
	 * nor filterModifyUsers.
	 */
	private List<String> filterCreatedUsers;
	
	private List<String> filterModifyUsers;
	
	private List<Long> teamOwner;

	/**
	 * Single owner id, separate from owners; buildHierarchyFilter passes this one as ownerId.
	 */
	private Long owner;

	private List<PickerVo<Long>> ownersDefaultValues;

	private String labelCondition;

	private List<Long> labels;

	private List<PickerVo<Long>> labelsDefaultValues;

	private List<PickerVo<Long>> objDefaultValues;

	private String startDateCondition;

	/**
	 * The yyyy-MM-dd pattern gives day precision: on output the time of day is dropped, and on
	 * input a bare date is parsed to the start of that day in the mapper's time zone, which for
	 * Jackson is UTC unless configured otherwise. The same holds for every date field below.
	 */
	@JsonFormat(pattern = "yyyy-MM-dd")
	private Date startDateFrom;
	@JsonFormat(pattern = "yyyy-MM-dd")
	private Date startDateTo;

	private String dueDateCondition;

	@JsonFormat(pattern = "yyyy-MM-dd")
	private Date dueDateFrom;

	@JsonFormat(pattern = "yyyy-MM-dd")
	private Date dueDateTo;

	/**
	 * Not a constructor parameter; only setTitle or JSON input fills it.
	 */
	private String title;

	/**
	 * Stored without any bounds check; a null value is omitted from JSON output.
	 */
	private Integer maxResults;

	private String progressCondition;

	/**
	 * The min and max pairs are boxed Doubles, so either end can be null on its own, and nothing
	 * here checks that the minimum does not exceed the maximum.
	 */
	private Double minProgress;

	private Double maxProgress;
	
	private String lastPunchInCondition;
	
	@JsonFormat(pattern = "yyyy-MM-dd")
	private Date lastPunchInFrom;
	
	@JsonFormat(pattern = "yyyy-MM-dd")
	private Date lastPunchInTo;
	
	private String createdByCondition;

	private List<Long> createdBy;

	private List<PickerVo<Long>> createdByDefaultValues;

	private String updatedByCondition;

	private List<Long> updatedBy;

	private List<PickerVo<Long>> updatedByDefaultValues;

	private String createdDateCondition;

	@JsonFormat(pattern = "yyyy-MM-dd")
	private Date createdDateFrom;
	@JsonFormat(pattern = "yyyy-MM-dd")
	private Date createdDateTo;

	private String updatedDateCondition;

	@JsonFormat(pattern = "yyyy-MM-dd")
	private Date updatedDateFrom;
	@JsonFormat(pattern = "yyyy-MM-dd")
	private Date updatedDateTo;
	
	/**
	 * Stored by reference like every list here; its DefaultValues partner below is not set by the
	 * constructor.
	 */
	private List<Long> ownerTeams;
	
	private List<PickerVo<Long>> ownerTeamsDefaultValues;
	
	private List<String> selectedFilters;
	
	/**
	 * Boxed so it can be left null and omitted from JSON; the getIsVisible and setIsVisible pair
	 * make Jackson name the property isVisible.
	 */
	private Boolean isVisible;
	
	private String confScoreCondition;
	
	private Double minScore;
	
	private Double maxScore;
	
	private String viewType;
	
	private Long unit;
	
	private List<Long> units;

	private List<PickerVo<Long>> unitsDefaultValues;
	
	/**
	 * Primitive, so it defaults to false and, unlike the boxed flags, is never omitted by
	 * NON_NULL.
	 */
	private boolean checkUnit;
		
	private List<Integer> confStatuses;
	
	/**
	 * Not a constructor parameter; only setFallsBetweenDate or JSON input fills it.
	 */
	@JsonFormat(pattern = "yyyy-MM-dd")
	private Date fallsBetweenDate;

	/**
	 * Keyed by Long: JSON object keys arrive as strings and Jackson parses them to Long, so a
	 * non-numeric key makes deserialization fail.
	 */
	private Map<Long, OKRCustomFieldFilterVo> customFieldFilters;

	/**
	 * Held by reference and passed in through the constructor or setCustomFields.
	 */
	private List<CustomField> customFields;

	private Long roadMapStartAt;

	private List<OkrViewFilter> selectedViewFilters;

	/**
	 * Has no setter and starts null; addCustomFieldSubQueries creates the map on first use.
	 */
	@JsonIgnore
	private Map<Long, String> customFieldSubQueries;

	@JsonIgnore
	private String ownerSubQuery;

	@JsonIgnore
	private String ownerTeamSubQuery;

	@JsonIgnore
	private String krSubQuery;

	@JsonIgnore
	private String creatorSubQuery;

	@JsonIgnore
	private String modifierSubQuery;

	@JsonIgnore
	private String teamLabelSubQuery;

	@JsonIgnore
	private String labelSubQuery;
	
	@JsonIgnore
	private String todoSubQuery;
	
	@JsonIgnore
	private String confStatusSubQuery;
	
	@JsonIgnore
	private String confScoreSubQuery;
	
	@JsonIgnore
	private String startDateSubQuery;
	
	@JsonIgnore
	private String dueDateSubQuery;
	
	@JsonIgnore
	private String punchInDateSubQuery;
	
	/**
	 * Ignored in JSON like the SubQuery strings, so it can be filled only through setExcludeIds.
	 */
	@JsonIgnore
	private List<Long> excludeIds;
	
	@JsonIgnore
	private String createdDateSubQuery;
	
	@JsonIgnore
	private String modifiedDateSubQuery;
	
	@JsonIgnore
	private String krCreatorSubQuery;
	
	@JsonIgnore
	private String krModifierSubQuery;
	
	@JsonIgnore
	private String krProgressSubQuery;
	
	/**
	 * Not a constructor parameter, but unlike the neighbouring SubQuery fields it is read from and
	 * written to JSON.
	 */
	private List<Integer> objAllignments;
	
	@JsonIgnore
	private String isLinkSubQuery;
	
	@JsonIgnore
	private String isNotLinkSubQuery;
	
	/**
	 * Boxed so that never set can be told apart from false; getCheckTeamTypeLevels decides how
	 * null is read.
	 */
	@JsonIgnore
	private Boolean checkTeamTypeLevels;
	
	/**
	 * Reads null as true, so only an explicit false turns the check off: never set gives true,
	 * setCheckTeamTypeLevels(false) gives false, and a later set to null gives true again. The
	 * primitive return hides whether the value was ever set.
	 */
	public boolean getCheckTeamTypeLevels() {
		return checkTeamTypeLevels == null || checkTeamTypeLevels;
	}

	public void setCheckTeamTypeLevels(Boolean checkTeamTypeLevels) {
		this.checkTeamTypeLevels = checkTeamTypeLevels;
	}

	/**
	 * Leaves every object field null, checkUnit false, and getCheckTeamTypeLevels reporting true.
	 */
	public ObjectiveFilterVo() {
		// need for jackson
	}

	public ObjectiveFilterVo(List<Long> ids, Long id, List<Integer> levels, List<Integer> statuses, String teamCondition,
			List<Long> teams, Long team, Long hierarchySearchBy, List<Long> hierarchyShowTypes, List<Long> teamLevels,
			Integer cycleCondition, List<Long> cycles, String ownerCondition, List<Long> owners, Long owner,
			String labelCondition, List<Long> labels, String startDateCondition, Date startDateFrom, Date startDateTo,
			String dueDateCondition, Date dueDateFrom, Date dueDateTo, Integer maxResults, String progressCondition,
			Double minProgress, Double maxProgress, String lastPunchInCondition, Date lastPunchInFrom,
			Date lastPunchInTo, String createdByCondition, List<Long> createdBy, String updatedByCondition,
			List<Long> updatedBy, String createdDateCondition, Date createdDateFrom, Date createdDateTo,
			String updatedDateCondition, Date updatedDateFrom, Date updatedDateTo, List<Long> ownerTeams,
			List<String> selectedFilters, Boolean isVisible,String confScoreCondition, Double minScore,
			Double maxScore, List<Integer> confStatuses, String viewType, List<Long> units, Long unit,
			Map<Long, OKRCustomFieldFilterVo> customFieldFilters,  List<CustomField> customFields, Long roadMapStartAt) {
		super();
		this.ids = ids;
		this.id = id;
		this.levels = levels;
		this.statuses = statuses;
		this.teamCondition = teamCondition;
		this.teams = teams;
		this.team = team;
		this.hierarchySearchBy = hierarchySearchBy;
		this.hierarchyShowTypes = hierarchyShowTypes;
		this.teamLevels = teamLevels;
		this.cycleCondition = cycleCondition;
		this.cycles = cycles;
		this.ownerCondition = ownerCondition;
		this.owners = owners;
		this.owner = owner;
		this.labelCondition = labelCondition;
		this.labels = labels;
		this.startDateCondition = startDateCondition;
		this.startDateFrom = startDateFrom;
		this.startDateTo = startDateTo;
		this.dueDateCondition = dueDateCondition;
		this.dueDateFrom = dueDateFrom;
		this.dueDateTo = dueDateTo;
		this.maxResults = maxResults;
		this.progressCondition = progressCondition;
		this.minProgress = minProgress;
		this.maxProgress = maxProgress;
		this.lastPunchInCondition = lastPunchInCondition;
		this.lastPunchInFrom = lastPunchInFrom;
		this.lastPunchInTo = lastPunchInTo;
		this.createdByCondition = createdByCondition;
		this.createdBy = createdBy;
		this.updatedByCondition = updatedByCondition;
		this.updatedBy = updatedBy;
		this.createdDateCondition = createdDateCondition;
		this.createdDateFrom = createdDateFrom;
		this.createdDateTo = createdDateTo;
		this.updatedDateCondition = updatedDateCondition;
		this.updatedDateFrom = updatedDateFrom;
		this.updatedDateTo = updatedDateTo;
		this.ownerTeams = ownerTeams;
		this.selectedFilters = selectedFilters;
		this.isVisible = isVisible;
		this.confScoreCondition = confScoreCondition;
		this.minScore = minScore;
		this.maxScore = maxScore;
		this.confStatuses = confStatuses;
		this.viewType = viewType;
		this.units = units;
		this.unit = unit;
		this.customFieldFilters = customFieldFilters;
		this.customFields = customFields;
		this.roadMapStartAt = roadMapStartAt;
	}

	/**
	 * Getters here return the stored reference, not a copy, so a caller that changes a returned
	 * list changes this filter too.
	 */
	public List<Long> getIds() {
		return ids;
	}

	public void setIds(List<Long> ids) {
		this.ids = ids;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public List<Integer> getLevels() {
		return levels;
	}

	public void setLevels(List<Integer> levels) {
		this.levels = levels;
	}

	public List<Integer> getStatuses() {
		return statuses;
	}

	public void setStatuses(List<Integer> statuses) {
		this.statuses = statuses;
	}

	public String getTeamCondition() {
		return teamCondition;
	}

	public void setTeamCondition(String teamCondition) {
		this.teamCondition = teamCondition;
	}

	public List<Long> getTeams() {
		return teams;
	}

	public void setTeams(List<Long> teams) {
		this.teams = teams;
	}

	public Long getTeam() {
		return team;
	}

	public void setTeam(Long team) {
		this.team = team;
	}
	
	/**
	 * Read by both buildHierarchyFilter overloads as searchById.
	 */
	public Long getHierarchySearchBy() {
		return hierarchySearchBy;
	}

	public void setHierarchySearchBy(Long hierarchySearchBy) {
		this.hierarchySearchBy = hierarchySearchBy;
	}

	public Long getRoadMapStartAt() {
		return roadMapStartAt;
	}

	public void setRoadMapStartAt(Long roadMapStartAt) {
		this.roadMapStartAt = roadMapStartAt;
	}

	public List<Long> getHierarchyShowTypes() {
		return hierarchyShowTypes;
	}

	public void setHierarchyShowTypes(List<Long> hierarchyShowTypes) {
		this.hierarchyShowTypes = hierarchyShowTypes;
	}

	public List<PickerVo<Long>> getTeamsDefaultValues() {
		return teamsDefaultValues;
	}

	public void setTeamsDefaultValues(List<PickerVo<Long>> teamsDefaultValues) {
		this.teamsDefaultValues = teamsDefaultValues;
	}

	public List<Long> getTeamLevels() {
		return teamLevels;
	}

	public void setTeamLevels(List<Long> teamLevels) {
		this.teamLevels = teamLevels;
	}

	public List<PickerVo<Long>> getTeamLevelsDefaultValues() {
		return teamLevelsDefaultValues;
	}

	public void setTeamLevelsDefaultValues(List<PickerVo<Long>> teamLevelsDefaultValues) {
		this.teamLevelsDefaultValues = teamLevelsDefaultValues;
	}

	public Integer getCycleCondition() {
		return cycleCondition;
	}

	public void setCycleCondition(Integer cycleCondition) {
		this.cycleCondition = cycleCondition;
	}

	public List<Long> getCycles() {
		return cycles;
	}

	public void setCycles(List<Long> cycles) {
		this.cycles = cycles;
	}

	public List<ObjectiveCyclePickerVo<Long>> getCyclesDefaultValues() {
		return cyclesDefaultValues;
	}

	public void setCyclesDefaultValues(List<ObjectiveCyclePickerVo<Long>> cyclesDefaultValues) {
		this.cyclesDefaultValues = cyclesDefaultValues;
	}

	public String getOwnerCondition() {
		return ownerCondition;
	}

	public void setOwnerCondition(String ownerCondition) {
		this.ownerCondition = ownerCondition;
	}

	public List<Long> getOwners() {
		return owners;
	}

	public void setOwners(List<Long> owners) {
		this.owners = owners;
	}

	public Long getOwner() {
		return owner;
	}

	public void setOwner(Long owner) {
		this.owner = owner;
	}

	public String getLabelCondition() {
		return labelCondition;
	}

	public void setLabelCondition(String labelCondition) {
		this.labelCondition = labelCondition;
	}

	public List<Long> getLabels() {
		return labels;
	}

	public void setLabels(List<Long> labels) {
		this.labels = labels;
	}

	public List<PickerVo<Long>> getLabelsDefaultValues() {
		return labelsDefaultValues;
	}

	public void setLabelsDefaultValues(List<PickerVo<Long>> labelsDefaultValues) {
		this.labelsDefaultValues = labelsDefaultValues;
	}

	public List<PickerVo<Long>> getOwnersDefaultValues() {
		return ownersDefaultValues;
	}

	public void setOwnersDefaultValues(List<PickerVo<Long>> ownersDefaultValues) {
		this.ownersDefaultValues = ownersDefaultValues;
	}

	public List<PickerVo<Long>> getObjDefaultValues() {
		return objDefaultValues;
	}

	public void setObjDefaultValues(List<PickerVo<Long>> objDefaultValues) {
		this.objDefaultValues = objDefaultValues;
	}

	public String getStartDateCondition() {
		return startDateCondition;
	}

	public void setStartDateCondition(String startDateCondition) {
		this.startDateCondition = startDateCondition;
	}

	public Date getStartDateFrom() {
		return startDateFrom;
	}

	public void setStartDateFrom(Date startDateFrom) {
		this.startDateFrom = startDateFrom;
	}

	public Date getStartDateTo() {
		return startDateTo;
	}

	public void setStartDateTo(Date startDateTo) {
		this.startDateTo = startDateTo;
	}

	public String getDueDateCondition() {
		return dueDateCondition;
	}

	public void setDueDateCondition(String dueDateCondition) {
		this.dueDateCondition = dueDateCondition;
	}

	public Date getDueDateFrom() {
		return dueDateFrom;
	}

	public void setDueDateFrom(Date dueDateFrom) {
		this.dueDateFrom = dueDateFrom;
	}

	public Date getDueDateTo() {
		return dueDateTo;
	}

	public void setDueDateTo(Date dueDateTo) {
		this.dueDateTo = dueDateTo;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Integer getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(Integer maxResults) {
		this.maxResults = maxResults;
	}

	public String getProgressCondition() {
		return progressCondition;
	}

	public void setProgressCondition(String progressCondition) {
		this.progressCondition = progressCondition;
	}

	public Double getMinProgress() {
		return minProgress;
	}

	public void setMinProgress(Double minProgress) {
		this.minProgress = minProgress;
	}

	public Double getMaxProgress() {
		return maxProgress;
	}

	public void setMaxProgress(Double maxProgress) {
		this.maxProgress = maxProgress;
	}

	public String getLastPunchInCondition() {
		return lastPunchInCondition;
	}

	public void setLastPunchInCondition(String lastPunchInCondition) {
		this.lastPunchInCondition = lastPunchInCondition;
	}

	public Date getLastPunchInFrom() {
		return lastPunchInFrom;
	}

	public void setLastPunchInFrom(Date lastPunchInFrom) {
		this.lastPunchInFrom = lastPunchInFrom;
	}

	public Date getLastPunchInTo() {
		return lastPunchInTo;
	}

	public void setLastPunchInTo(Date lastPunchInTo) {
		this.lastPunchInTo = lastPunchInTo;
	}

	public String getCreatedByCondition() {
		return createdByCondition;
	}

	public void setCreatedByCondition(String createdByCondition) {
		this.createdByCondition = createdByCondition;
	}

	public List<Long> getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(List<Long> createdBy) {
		this.createdBy = createdBy;
	}

	public List<PickerVo<Long>> getCreatedByDefaultValues() {
		return createdByDefaultValues;
	}

	public void setCreatedByDefaultValues(List<PickerVo<Long>> createdByDefaultValues) {
		this.createdByDefaultValues = createdByDefaultValues;
	}

	public String getUpdatedByCondition() {
		return updatedByCondition;
	}

	public void setUpdatedByCondition(String updatedByCondition) {
		this.updatedByCondition = updatedByCondition;
	}

	public List<Long> getUpdatedBy() {
		return updatedBy;
	}

	public void setUpdatedBy(List<Long> updatedBy) {
		this.updatedBy = updatedBy;
	}

	public List<PickerVo<Long>> getUpdatedByDefaultValues() {
		return updatedByDefaultValues;
	}

	public void setUpdatedByDefaultValues(List<PickerVo<Long>> updatedByDefaultValues) {
		this.updatedByDefaultValues = updatedByDefaultValues;
	}

	public String getCreatedDateCondition() {
		return createdDateCondition;
	}

	public void setCreatedDateCondition(String createdDateCondition) {
		this.createdDateCondition = createdDateCondition;
	}

	public Date getCreatedDateFrom() {
		return createdDateFrom;
	}

	public void setCreatedDateFrom(Date createdDateFrom) {
		this.createdDateFrom = createdDateFrom;
	}

	public Date getCreatedDateTo() {
		return createdDateTo;
	}

	public void setCreatedDateTo(Date createdDateTo) {
		this.createdDateTo = createdDateTo;
	}

	public String getUpdatedDateCondition() {
		return updatedDateCondition;
	}

	public void setUpdatedDateCondition(String updatedDateCondition) {
		this.updatedDateCondition = updatedDateCondition;
	}

	public Date getUpdatedDateFrom() {
		return updatedDateFrom;
	}

	public void setUpdatedDateFrom(Date updatedDateFrom) {
		this.updatedDateFrom = updatedDateFrom;
	}

	public Date getUpdatedDateTo() {
		return updatedDateTo;
	}

	public void setUpdatedDateTo(Date updatedDateTo) {
		this.updatedDateTo = updatedDateTo;
	}

	public List<Long> getOwnerTeams() {
		return ownerTeams;
	}

	public void setOwnerTeams(List<Long> ownerTeams) {
		this.ownerTeams = ownerTeams;
	}

	public List<PickerVo<Long>> getOwnerTeamsDefaultValues() {
		return ownerTeamsDefaultValues;
	}

	public void setOwnerTeamsDefaultValues(List<PickerVo<Long>> ownerTeamsDefaultValues) {
		this.ownerTeamsDefaultValues = ownerTeamsDefaultValues;
	}

	public List<String> getSelectedFilters() {
		return selectedFilters;
	}

	public void setSelectedFilters(List<String> selectedFilters) {
		this.selectedFilters = selectedFilters;
	}

	/**
	 * Returns the boxed value, so null comes back when isVisible was never set.
	 */
	public Boolean getIsVisible() {
		return isVisible;
	}

	public void setIsVisible(Boolean isVisible) {
		this.isVisible = isVisible;
	}

	public String getConfScoreCondition() {
		return confScoreCondition;
	}

	public void setConfScoreCondition(String confScoreCondition) {
		this.confScoreCondition = confScoreCondition;
	}

	public Double getMinScore() {
		return minScore;
	}

	public void setMinScore(Double minScore) {
		this.minScore = minScore;
	}

	public Double getMaxScore() {
		return maxScore;
	}

	public void setMaxScore(Double maxScore) {
		this.maxScore = maxScore;
	}

	public List<Integer> getConfStatuses() {
		return confStatuses;
	}

	public void setConfStatuses(List<Integer> confStatuses) {
		this.confStatuses = confStatuses;
	}

	public List<Integer> getObjAllignments() {
		return objAllignments;
	}

	public void setObjAllignments(List<Integer> objAllignments) {
		this.objAllignments = objAllignments;
	}

	public String getOwnerSubQuery() {
		return ownerSubQuery;
	}

	public void setOwnerSubQuery(String ownerSubQuery) {
		this.ownerSubQuery = ownerSubQuery;
	}

	public String getTeamLabelSubQuery() {
		return teamLabelSubQuery;
	}

	public void setTeamLabelSubQuery(String teamLabelSubQuery) {
		this.teamLabelSubQuery = teamLabelSubQuery;
	}

	public String getLabelSubQuery() {
		return labelSubQuery;
	}

	public void setLabelSubQuery(String labelSubQuery) {
		this.labelSubQuery = labelSubQuery;
	}

	public List<String> getFilterCreatedUsers() {
		return filterCreatedUsers;
	}

	public void setFilterCreatedUsers(List<String> filterCreatedUsers) {
		this.filterCreatedUsers = filterCreatedUsers;
	}

	public List<String> getFilterModifyUsers() {
		return filterModifyUsers;
	}

	public void setFilterModifyUsers(List<String> filterModifyUsers) {
		this.filterModifyUsers = filterModifyUsers;
	}

	public List<Long> getTeamOwner() {
		return teamOwner;
	}

	public void setTeamOwner(List<Long> teamOwner) {
		this.teamOwner = teamOwner;
	}

	public String getOwnerTeamSubQuery() {
		return ownerTeamSubQuery;
	}

	public void setOwnerTeamSubQuery(String ownerTeamSubQuery) {
		this.ownerTeamSubQuery = ownerTeamSubQuery;
	}

	public String getKrSubQuery() {
		return krSubQuery;
	}

	public void setKrSubQuery(String krSubQuery) {
		this.krSubQuery = krSubQuery;
	}

	public String getCreatorSubQuery() {
		return creatorSubQuery;
	}

	public void setCreatorSubQuery(String creatorSubQuery) {
		this.creatorSubQuery = creatorSubQuery;
	}

	public String getModifierSubQuery() {
		return modifierSubQuery;
	}

	public void setModifierSubQuery(String modifierSubQuery) {
		this.modifierSubQuery = modifierSubQuery;
	}

	public List<Long> getTeamTypeObjLevels() {
		return teamTypeObjLevels;
	}

	public void setTeamTypeObjLevels(List<Long> teamTypeObjLevels) {
		this.teamTypeObjLevels = teamTypeObjLevels;
	}

	public List<ObjectiveLevelVo> getLevelsDefaultValues() {
		return levelsDefaultValues;
	}

	public void setLevelsDefaultValues(List<ObjectiveLevelVo> levelsDefaultValues) {
		this.levelsDefaultValues = levelsDefaultValues;
	}

	public List<Long> getExcludeIds() {
		return excludeIds;
	}


	public void setExcludeIds(List<Long> excludeIds) {
		this.excludeIds = excludeIds;
	}

	public String getViewType() {
		return viewType;
	}

	public void setViewType(String viewType) {
		this.viewType = viewType;
	}

	public String getTodoSubQuery() {
		return todoSubQuery;
	}

	public void setTodoSubQuery(String todoSubQuery) {
		this.todoSubQuery = todoSubQuery;
	}

	public List<Long> getUnits() {
		return units;
	}

	/**
	 * Jackson reads this is-prefixed getter as the property checkUnit, matching setCheckUnit.
	 */
	public boolean isCheckUnit() {
		return checkUnit;
	}

	public void setUnits(List<Long> units) {
		this.units = units;
	}

	public void setCheckUnit(boolean checkUnit) {
		this.checkUnit = checkUnit;
	}

	/**
	 * Read by buildHierarchyFilter only when its unitsEnabled argument is true.
	 */
	public Long getUnit() {
		return unit;
	}

	public List<PickerVo<Long>> getUnitsDefaultValues() {
		return unitsDefaultValues;
	}

	public void setUnit(Long unit) {
		this.unit = unit;
	}

	public void setUnitsDefaultValues(List<PickerVo<Long>> unitsDefaultValues) {
		this.unitsDefaultValues = unitsDefaultValues;
	}

	public String getConfStatusSubQuery() {
		return confStatusSubQuery;
	}


	public void setConfStatusSubQuery(String confStatusSubQuery) {
		this.confStatusSubQuery = confStatusSubQuery;
	}


	public String getConfScoreSubQuery() {
		return confScoreSubQuery;
	}


	public void setConfScoreSubQuery(String confScoreSubQuery) {
		this.confScoreSubQuery = confScoreSubQuery;
	}


	public String getStartDateSubQuery() {
		return startDateSubQuery;
	}


	public void setStartDateSubQuery(String startDateSubQuery) {
		this.startDateSubQuery = startDateSubQuery;
	}


	public String getDueDateSubQuery() {
		return dueDateSubQuery;
	}


	public void setDueDateSubQuery(String dueDateSubQuery) {
		this.dueDateSubQuery = dueDateSubQuery;
	}


	public String getPunchInDateSubQuery() {
		return punchInDateSubQuery;
	}


	public void setPunchInDateSubQuery(String punchInDateSubQuery) {
		this.punchInDateSubQuery = punchInDateSubQuery;
	}


	public String getCreatedDateSubQuery() {
		return createdDateSubQuery;
	}


	public void setCreatedDateSubQuery(String createdDateSubQuery) {
		this.createdDateSubQuery = createdDateSubQuery;
	}


	public String getModifiedDateSubQuery() {
		return modifiedDateSubQuery;
	}


	public void setModifiedDateSubQuery(String modifiedDateSubQuery) {
		this.modifiedDateSubQuery = modifiedDateSubQuery;
	}


	public String getKrCreatorSubQuery() {
		return krCreatorSubQuery;
	}


	public void setKrCreatorSubQuery(String krCreatorSubQuery) {
		this.krCreatorSubQuery = krCreatorSubQuery;
	}


	public String getKrModifierSubQuery() {
		return krModifierSubQuery;
	}


	public void setKrModifierSubQuery(String krModifierSubQuery) {
		this.krModifierSubQuery = krModifierSubQuery;
	}


	public String getKrProgressSubQuery() {
		return krProgressSubQuery;
	}


	public void setKrProgressSubQuery(String krProgressSubQuery) {
		this.krProgressSubQuery = krProgressSubQuery;
	}


	public String getIsLinkSubQuery() {
		return isLinkSubQuery;
	}


	public void setIsLinkSubQuery(String isLinkSubQuery) {
		this.isLinkSubQuery = isLinkSubQuery;
	}


	public String getIsNotLinkSubQuery() {
		return isNotLinkSubQuery;
	}


	public void setIsNotLinkSubQuery(String isNotLinkSubQuery) {
		this.isNotLinkSubQuery = isNotLinkSubQuery;
	}



	/**
	 * Returns the live map held by this filter, or null when none was set.
	 */
	public Map<Long, OKRCustomFieldFilterVo> getCustomFieldFilters() {
		return customFieldFilters;
	}


	public void setCustomFieldFilters(Map<Long, OKRCustomFieldFilterVo> customFieldFilters) {
		this.customFieldFilters = customFieldFilters;
	}


	/**
	 * Returns null until the first addCustomFieldSubQueries call, so callers iterating it must
	 * check for null; the map returned is the live one.
	 */
	public Map<Long, String> getCustomFieldSubQueries() {
		return customFieldSubQueries;
	}


	/**
	 * Creates the map on the first call. A later call with the same id replaces the earlier query:
	 * adding id 7 with query a, then id 7 with query b, leaves one entry, 7 mapped to b. HashMap
	 * also accepts a null id as a key.
	 */
	public void addCustomFieldSubQueries(Long customeFieldId,String query) {
		if(customFieldSubQueries == null)
			this.customFieldSubQueries =  new HashMap<Long,String>();
		// By this point the field always refers to a map, either the earlier one or the one just
		// created.
		customFieldSubQueries.put(customeFieldId, query);
	}

	public List<CustomField> getCustomFields() {
		return customFields;
	}


	public void setCustomFields(List<CustomField> customFields) {
		this.customFields = customFields;
	}

	public Date getFallsBetweenDate() {
		return fallsBetweenDate;
	}

	/**
	 * Not a constructor parameter; filled only by its setter or by JSON input.
	 */
	public List<OkrViewFilter> getSelectedViewFilters() {
		return selectedViewFilters;
	}

	public void setSelectedViewFilters(List<OkrViewFilter> selectedViewFilters) {
		this.selectedViewFilters = selectedViewFilters;
	}

	public void setFallsBetweenDate(Date fallsBetweenDate) {
		this.fallsBetweenDate = fallsBetweenDate;
	}

	/**
	 * Copies hierarchySearchBy, id, owner, team, statuses, cycles, hierarchyShowTypes and, only
	 * when unitsEnabled is true, unit into a fresh builder; levels, the teams and owners lists,
	 * labels, dates and the other criteria are not carried over. With unitsEnabled false and unit
	 * 5, unitId receives null. It never calls isRoadMapView, so that setting keeps whatever the
	 * builder starts with.
	 */
	public ObjectiveHierarchyFilter buildHierarchyFilter(boolean unitsEnabled) {
		return ObjectiveHierarchyFilter.init()
				.searchById(getHierarchySearchBy())
				.objectiveId(getId())
				.ownerId(getOwner())
				.teamId(getTeam())
				.statusIds(getStatuses())
				.cycleIds(getCycles())
				.unitId(unitsEnabled ? getUnit() : null)
				.showTypeIds(getHierarchyShowTypes())
				.build();
	}

	/**
	 * Does the same copy as the single-argument overload, plus isRoadMapView passed straight
	 * through. Neither overload calls the other, so a change to the copied fields has to be made
	 * in both.
	 */
	public ObjectiveHierarchyFilter buildHierarchyFilter(boolean unitsEnabled, boolean isRoadMapView) {
		return ObjectiveHierarchyFilter.init()
				.searchById(getHierarchySearchBy())
				.objectiveId(getId())
				.ownerId(getOwner())
				.teamId(getTeam())
				.statusIds(getStatuses())
				.cycleIds(getCycles())
				.unitId(unitsEnabled ? getUnit() : null)
				.showTypeIds(getHierarchyShowTypes())
				.isRoadMapView(isRoadMapView)
				.build();
	}

}
