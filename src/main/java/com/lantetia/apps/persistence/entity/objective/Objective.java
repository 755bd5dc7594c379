package com.lantetia.apps.persistence.entity.objective;

import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.Unit;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.watcher.Watcher;
import com.lantetia.apps.vo.UIAction;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Jackson builds an ObjectiveVo whenever JSON is read into this type, so any field added here
 * needs a matching property there to survive deserialization.
 */
@JsonDeserialize(as=ObjectiveVo.class)
public interface Objective extends Auditable {

	/**
	 * The name constants are table and column names for the entity and its join tables; renaming
	 * one changes which column a query targets.
	 */
	public static final String ENTITY_NAME = "up_objectives";
	public static final String MESSAGE = "message";
	public static final String STATUS = "status";
	public static final String TITLE = "title";
	public static final String IS_DELETED = "is_deleted";
	public static final String COMPANY_ID = "company_id";
	public static final String SR_NO = "sr_no";
	public static final String ID = "id";
	public static final String OWNER_ID = "owner_id";
	public static final String OBJECTIVE_CYCLE_ID = "objective_cycle_id";
	public static final String SHARED_WITH = "shared_with";
	public static final String PROGRESS_PERCENTAGE = "progress_percentage";
	public static final String PUNCH_IN_TIME = "punch_in_time";
	public static final String TEAM_ID = "team_id";
	public static final String TYPE = "objective_type";
	public static final String START_DATE = "start_date";
	public static final String DUE_DATE = "due_date";
	public static final String OBJECTIVE_LABELS_ENTITY_NAME = "up_obj_labels";
	public static final String OBJECTIVE_ID = "objective_id";
	public static final String LABEL_ID = "label_id";
	public static final String OBJECTIVE_USERS_SHARING_ENTITY_NAME = "up_obj_usr_sharing";
	public static final String USER_ID = "user_id";
	public static final String OBJECTIVE_TEAMS_SHARING_ENTITY_NAME = "up_obj_tm_sharing";
	public static final String CONF_STATUS="conf_status";
	public static final String CONF_SCORE="conf_score";
	public static final String WATCHER_ID = "watcher_id";

	public static final String OKR_CONCAT = "okr_concat";
	public static final String UNIT_ID = "unit_id";
	public static final String IS_ARCHIVED="is_archived";

	public Long getId();
	public void setId(Long id);
	public Long getCompanyId();
	public void setCompanyId(Long companyId);
	public String getDescription();
	public void setDescription(String description);
	public String getTitle();
	public void setTitle(String title);
	public Long getStatus();
	public void setStatus(Long status);
	public Boolean getIsDeleted();
	public void setIsDeleted(Boolean isDeleted);
	public User getOwner();
	public void setOwner(User user);
	public ObjectiveCycle getObjectiveCycle();
	public void setObjectiveCycle(ObjectiveCycle objectiveCycle);
	public Long getVisibility();
	public void setVisibility(Long visibility);
	public Double getProgress();
	public void setProgress(Double progress);
	public Date getPunchInTime();
	public void setPunchInTime(Date punchInTime);
	public Team getTeam();
	public void setTeam(Team team);
	public Long getType();
	public void setType(Long type);
	public Date getDueDate();
	public void setDueDate(Date dueDate);
	public Date getStartDate();
	public void setStartDate(Date startDate);
	public List<KeyResult> getChildren();
	public void setChildren(List<KeyResult> children);
	public List<ObjectiveGrade> getGrades();
	public void setGrades(List<ObjectiveGrade> grades);
	public Boolean getIsObjective();
	public void setIsObjective(Boolean isObjective);
	public Set<? extends Label> getLabels();
	public void setLabels(Set<? extends Label> labels);
	public Set<? extends User> getSharedUsers();
	public void setSharedUsers(Set<? extends User> users);
	public Set<? extends Team> getSharedTeams();
	public void setSharedTeams(Set<? extends Team> teams);
	public Integer getConfStatus();
	public void setConfStatus(Integer confStatus);
	public Double getConfScore();
	public void setConfScore(Double confScore);
	public List<ObjectiveLink> getContributesToList();
	public void setContributesToList(List<ObjectiveLink> contributesToList);
	public List<ObjectiveLink> getReceiveContributionFrom();
	public void setReceiveContributionFrom(List<ObjectiveLink> receiveContributionFrom);
	public void addSharedUser(User user);
	public void addSharedTeam(Team team);
	public Boolean getHasComments();
	public void setHasComments(Boolean hasComments);

	public List<ObjectiveRelation> getClonedFrom();
	public void setClonedFrom(List<ObjectiveRelation> clonedFrom);

	public List<ObjectiveRelation> getClonedTo();
	public void setClonedTo(List<ObjectiveRelation> clonedTo);
	
	public List<ObjectiveRelation> getCarryForwardFrom();
	public void setCarryForwardFrom(List<ObjectiveRelation> carryForwardFrom);

	public List<ObjectiveRelation> getCarryForwardTo();
	public void setCarryForwardTo(List<ObjectiveRelation> carryForwardTo);

	public String getDisplayStartDate();
	public void setDisplayStartDate(String displayStartDate);
	public String getDisplayDueDate();
	public void setDisplayDueDate(String displayDueDate);
	public String getPrettyDueDate();
	public void setPrettyDueDate(String prettyDueDate);
	
	public boolean hasUserAccess(User user);
	
	public User getCreatedByUser();
	public void setCreatedByUser(User user);
	
	public User getModifiedByUser();
	public void setModifiedByUser(User user);
	
	public String getDisplayCreatedDate();
	public void setDisplayCreatedDate(String displayCreatedDate);
	
	public String getDisplayUpdatedDate();
	public void setDisplayUpdatedDate(String displayUpdatedDate);
	
	public String getDisplayPunchInDate();
	public void setDisplayPunchInDate(String displayPunchInDate);
	
	public Date getGradedOnDate();
	public void setGradedOnDate(Date gradedOnDate);
	public String getDisplayGradedOnDate();
	public void setDisplayGradedOnDate(String displayGradedOnDate);
	
	public String getPrettyCreatedDate();
	public void setPrettyCreatedDate(String prettyCreatedDate);
	public String getPrettyUpdatedDate();
	public void setPrettyUpdatedDate(String prettyUpdatedDate);
	public String getPrettyPunchInDate();
	public void setPrettyPunchInDate(String prettyPunchInDate);
	public String getPrettyGradedOnDate();
	public void setPrettyGradedOnDate(String prettyGradedOnDate);
	
	public Boolean getIsVisible();
	public void setIsVisible(Boolean isVisible);
	
	public Objective getContributesTo();
	public void setContributesTo(Objective contributesTo);

	public List<ObjectiveComment> getLatestComment();
	public void setLatestComment(List<ObjectiveComment> latestComment);

	/**
	 * Builds the small id, srNo and name record kept in history; getId, getSrNo and getTitle must
	 * be non-null, since a null boxed value fails when unboxed into JsonPrimitive.
	 */
	public default JsonObject toJsonForHistory(){
		JsonObject jsonObj = new JsonObject();
		jsonObj.add("id", new JsonPrimitive(getId()));
		jsonObj.add("srNo", new JsonPrimitive(getSrNo()));
		jsonObj.add("name", new JsonPrimitive(getTitle()));
		return jsonObj;
	}

	public List<KeyResult> getKeyResults();
	public void setKeyResults(List<KeyResult> keyResults);

	/**
	 * Access check: a null user never has access, everyone may see ALL_USERS objectives, a unit
	 * match may grant access for ALL_USERS_IN_UNIT, and otherwise the user must be picked by id or
	 * share an active team.
	 */
	public default boolean itsUserAccess(User user){
		if(user == null){
			return Boolean.FALSE;
		}
		//For all users
		if(SharedWithOptsEnum.ALL_USERS.getId().equals(getVisibility())){
			return Boolean.TRUE;
		}

		if(SharedWithOptsEnum.ALL_USERS_IN_UNIT.getId().equals(getVisibility())){
			boolean isUnitAccess = checkUnitAccess(user);
			// A failed unit check does not deny access; the direct user and team checks below
			// still run.
			if(Boolean.TRUE.equals(isUnitAccess)){
				return true;
			}
		}
		
		//Check user pick accessibility
		for(User u : Optional.ofNullable(getSharedUsers()).orElse(Collections.emptySet())){
			// Users are compared by id, not by reference, so the user passed in and the shared set
			// may be separately loaded copies.
			if(user.getId().equals(u.getId())){
				return true;
			}
		}

		//Check active user teams
		List<Long> sharedTeams = Optional.ofNullable(getSharedTeams()).orElse(new HashSet<>()).stream().map(t-> t.getId()).collect(Collectors.toList());
		// Only active teams of the user count; a team flagged inactive or with a null flag never
		// grants access.
		List<Long> usetTeams = Optional.ofNullable(user.getTeams()).orElse(Collections.emptySet()).stream().filter(t-> Boolean.TRUE.equals(t.getIsActive())).map(t-> t.getId()).collect(Collectors.toList());
		
		// removeAll returns true when at least one id was removed, which here means the two team
		// lists overlap; the local shared-team list is changed, not the objective's set.
		return sharedTeams.removeAll(usetTeams);
		
	}
	/**
	 * True when the objective's unit matches a unit of one of the user's active teams, or when the
	 * objective has no unit and the user has no teams or has an inactive or unit-less team.
	 */
	default boolean checkUnitAccess(User user) {
		
		// A missing unit or a unit without id both count as "no unit" from here on.
		Long unitId = this.getUnit() != null ? this.getUnit().getId() : null;
		
		// A user without teams, or with an inactive or unit-less team, matches objectives that have no unit
		boolean untitledUnit = CollectionUtils.isEmpty(user.getTeams()) || user.getTeams().stream().anyMatch(t -> !Boolean.TRUE.equals(t.getIsActive()) || t.getUnit() == null);
		
		if(untitledUnit && (unitId == null)) {
			return true;
		}
		// An objective with a unit is matched only through active teams whose unit has a non-null
		// id.
		if(unitId != null) {
			List<Long> units = Optional.ofNullable(user.getTeams())
					.orElse(Collections.emptySet())
					.stream()
					.filter(t -> (t.getUnit() != null) && t.getUnit().getId() != null && Boolean.TRUE.equals(t.getIsActive())
							)
					.map(Team::getUnit)
					.map(Unit::getId)
					.collect(Collectors.toList());
			
			if(units.contains(unitId)) {
				return true;
			}
		}
		
		return false;
	}
	
	public String getUrl();
	public void setUrl(String url);

	public void setSrNo(Long srNo);
	public Long getSrNo();
	
	public boolean getCanManualPunchIn();
	public void setCanManualPunchIn(boolean canManualPunchIn);
	
	public UIAction getAction();
	public void setAction(UIAction action);

	public Set<? extends Watcher> getWatcher();
	public void setWatcher(Set<? extends Watcher> watcher);
	public Boolean getIsMeWatching();
	public void setIsMeWatching(Boolean isMeWatching);

	public List<Objective> getSourceList();
	public void setSourceList(List<Objective> sourceList);

	public String getOkrConcat();
	public void setOkrConcat(String okrConcat);
	
	public void setUnit(Unit unit);
	public Unit getUnit();
	public Long getWeightage();
	public void setWeightage(Long weightage);
	
	public Long getLinkId();
	public void setLinkId(Long linkId);
	
	public Boolean getIsArchived();
	public void setIsArchived(Boolean isArchived);
	
	
	public List<CustomField> getCustomFields();
	public void setCustomFields(List<CustomField> customFields);
	
	public List<OkrCustomField> getOkrCustomFields();
	public void setOkrCustomFields(List<OkrCustomField> okrCustomFields);

	
}
