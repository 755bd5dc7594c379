/*
 * Describes an objective as an interface: getters and setters for its fields, owner, cycle, team,
 * unit, labels, sharing lists, key results, links and display strings, plus table and column name
 * constants for persistence code. Jackson resolves the interface to ObjectiveVo when reading JSON.
 * Two default behaviours rest on the accessors. toJsonForHistory builds a small id, serial number
 * and title snapshot. itsUserAccess decides whether a user may see the objective from its
 * visibility value and its shared users and teams; for unit-wide visibility it also calls
 * checkUnitAccess, which compares the objective's unit with the units of the user's teams.
 */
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
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Any JSON bound to this interface type is read into an ObjectiveVo instance, so that class must
 * carry every property the JSON may hold.
 */
@JsonDeserialize(as = ObjectiveVo.class)
public interface Objective extends Auditable {
    /**
     * Table name for objectives; the constants that follow are its column names.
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

    /**
     * Join table linking objectives to labels, keyed by the two id columns below.
     */
    public static final String OBJECTIVE_LABELS_ENTITY_NAME = "up_obj_labels";
    public static final String OBJECTIVE_ID = "objective_id";
    public static final String LABEL_ID = "label_id";

    /**
     * Join table for users an objective is shared with; USER_ID is its user column.
     */
    public static final String OBJECTIVE_USERS_SHARING_ENTITY_NAME = "up_obj_usr_sharing";
    public static final String USER_ID = "user_id";

    /**
     * Join table for teams an objective is shared with; the constants after it are further column
     * names for objective queries.
     */
    public static final String OBJECTIVE_TEAMS_SHARING_ENTITY_NAME = "up_obj_tm_sharing";
    public static final String CONF_STATUS = "conf_status";
    public static final String CONF_SCORE = "conf_score";
    public static final String WATCHER_ID = "watcher_id";
    public static final String OKR_CONCAT = "okr_concat";
    public static final String UNIT_ID = "unit_id";
    public static final String IS_ARCHIVED = "is_archived";

    public Long getId();

    public void setId(Long id);

    public Long getCompanyId();

    public void setCompanyId(Long companyId);

    public String getDescription();

    public void setDescription(String message);

    public String getTitle();

    public void setTitle(String title);

    public Long getStatus();

    public void setStatus(Long status);

    public Boolean getIsDeleted();

    public void setIsDeleted(Boolean isDeleted);

    public User getOwner();

    public void setOwner(User owner);

    public ObjectiveCycle getObjectiveCycle();

    public void setObjectiveCycle(ObjectiveCycle objectiveCycle);

    /**
     * Compared against SharedWithOptsEnum ids in itsUserAccess to pick the access rule.
     */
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

    /**
     * The wildcard lets implementations pass sets of their own Label subtype; the same holds for
     * the shared users, shared teams and watchers.
     */
    public Set<? extends Label> getLabels();

    public void setLabels(Set<? extends Label> lable);

    /**
     * Read by itsUserAccess, which matches users here by id rather than by object equality.
     */
    public Set<? extends User> getSharedUsers();

    public void setSharedUsers(Set<? extends User> sharedUsers);

    public Set<? extends Team> getSharedTeams();

    public void setSharedTeams(Set<? extends Team> sharedTeams);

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

    public void setCreatedByUser(User createdByUser);

    public User getModifiedByUser();

    public void setModifiedByUser(User modifiedByUser);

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

    @Override
    default public JsonObject toJsonForHistory() {
        // Gson's JsonPrimitive rejects null, so the id, serial number and title must all be set
        // before a history snapshot is taken.
        JsonObject jsonObj = new JsonObject();
        jsonObj.add("id", new JsonPrimitive(this.getId()));
        jsonObj.add("srNo", new JsonPrimitive(this.getSrNo()));
        jsonObj.add("name", new JsonPrimitive(this.getTitle()));
        return jsonObj;
    }

    public List<KeyResult> getKeyResults();

    public void setKeyResults(List<KeyResult> keyResults);

    /**
     * Checks run in a fixed order. A null user is refused. ALL_USERS visibility grants at once.
     * ALL_USERS_IN_UNIT grants only when checkUnitAccess passes and otherwise falls through. Then
     * a shared user with the same id grants, and last any overlap between shared teams and the
     * user's active teams. So an objective in a unit the user is not in can still be reached
     * through direct sharing.
     */
    public default boolean itsUserAccess(final User user) {
        if (Objects.isNull(user)) {
            return Boolean.FALSE;
        } else if (SharedWithOptsEnum.ALL_USERS.getId().equals(this.getVisibility()))
            return Boolean.TRUE;
        else if (SharedWithOptsEnum.ALL_USERS_IN_UNIT.getId().equals(this.getVisibility())) {
            boolean isUnitAccess = checkUnitAccess(user);
            if (Boolean.TRUE.equals(isUnitAccess))
                return true;
        }

        // A null shared-user set is treated as empty, so the check moves on to teams.
        for (User u : Optional.ofNullable(this.getSharedUsers()).orElse(Collections.emptySet())) {
            if (user.getId().equals(u.getId())) {
                return true;
            }
        }

        // Example: shared teams with ids 3 and 7 and a user whose active teams are 7 and 9 give
        // [3, 7] here and [7, 9] below; 7 is removed, so access is granted.
        final List<Long> sharedTeams = Optional.ofNullable(this.getSharedTeams()).orElse(new HashSet<>()).stream()
                .map(Team::getId).collect(Collectors.toList());

        // Only teams whose active flag is exactly TRUE count; a null or false flag leaves the team
        // out, as does a null team list.
        final List<Long> usetTeams = Optional.ofNullable(user.getTeams()).orElse(Collections.emptySet()).stream()
                .filter(t -> Boolean.TRUE.equals(t.getIsActive())).map(Team::getId).collect(Collectors.toList());
        // removeAll reports whether any shared team is one of the user's active teams
        return sharedTeams.removeAll(usetTeams);

    }

    /**
     * Grants unit-wide access in two cases. If the objective has no unit, the user needs at least
     * one team whose active flag is not TRUE, one without a unit, or no teams at all. If it has a
     * unit, one of the user's active teams must sit in that unit.
     */
    default boolean checkUnitAccess(final User user) {
        // A missing unit and a unit with a null id both give null here, which sends the objective
        // down the no-unit branch.
        final Long unitId = ((Objects.nonNull(this.getUnit())) ? this.getUnit().getId() : null);
        // A team with a null active flag counts as inactive. A null team list
        // counts as no teams and makes this true.
        final boolean untitledUnit = CollectionUtils.isEmpty(user.getTeams()) || user.getTeams().stream()
                .anyMatch(t -> !Boolean.TRUE.equals(t.getIsActive()) || Objects.isNull(t.getUnit()));
        // Example: an objective without a unit and a user whose only team is active in unit 4
        // skips this branch and the next, and ends at false.
        if (untitledUnit && Objects.isNull(unitId)) {
            return true;
        } else if (Objects.nonNull(unitId)) {
            // Example: an objective in unit 5 and a user with active teams in units 2 and 5 give
            // [2, 5], which contains 5, so access is granted even if another of the user's teams
            // is inactive.
            final List<Long> units = Optional.ofNullable(user.getTeams()).orElse(Collections.emptySet()).stream()
                    .filter(t -> Objects.nonNull(t.getUnit()) && Objects.nonNull(t.getUnit().getId())
                            && Boolean.TRUE.equals(t.getIsActive()))
                    .map(Team::getUnit).map(Unit::getId).collect(Collectors.toList());
            if (units.contains(unitId)) {
                return true;
            }
        }
        // Reached when the objective has a unit that none of the user's active teams share, or has
        // no unit while every team of the user is active and has a unit.
        return false;
    }

    public String getUrl();

    public void setUrl(String url);

    public void setSrNo(Long id);

    public Long getSrNo();

    public boolean getCanManualPunchIn();

    public void setCanManualPunchIn(boolean canYouPunchIn);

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

    /**
     * Read by checkUnitAccess to decide which unit rule applies.
     */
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
