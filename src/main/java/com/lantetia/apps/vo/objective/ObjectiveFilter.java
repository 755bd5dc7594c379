package com.lantetia.apps.vo.objective;

import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.persistence.entity.view.View;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Class to hold all the filter parameters of the Objective page.
 *
 */
public class ObjectiveFilter {

    /*
     * View Page Name
     **/
    public static final String THUMBNAIL_VIEW = "thumbnail";
    public static final String LIST_VIEW = "list";

    private String searchBy;

    private String sortBy;

    private String sortOrder;

    private List<Long> objectiveCycleIds;

    private List<Long> ownerIds;

    private List<Long> okrOwnerIds;

    private List<Long> sharingsId;

    private List<Long> sharingsTeamId;

    private List<Long> labelsId;

    private List<Long> levelsId;

    private List<Long> statusId;

    private List<Long> teamsId;

    private String objectiveCycleIdCsv;

    private String ownerIdCsv;

    private String okrOwnerIdCsv;

    private String teamsIdCsv;

    private String labelsIdCsv;

    private String levelsIdCsv;

    private String statusIdCsv;

    // to determine if default filters will be loaded
    private boolean loadDefaultFilters;

    //to determine if myObjectives page filter is populated
    private boolean myObjectives = false;

    // to determine if profile objectives page filter is populated
    private boolean profileObjectives = false;

    // to determine whether to show Objectives or OKRs
    private boolean showOkr = false;

    //set of statuses that should be included in the filter
    private String statuses;

    //set of objective cycles that should be included in the filter
    private String cycles;

    //objective id
    private Long objectiveId;

    // to determine the view type of profile objectives page: thumbnail or list
    private String profileObjView;

    //to determine if the current filter in favorites list
    private Boolean isFavoriteFilter = false;

    //to hold the user selected from date
    private Date fromDate;

    //to hold the user selected to date
    private Date toDate;

    //holds the admin task type
    private Long type;

    // id of the logged-in user
    private Long loggedInUser;

    //holds type of page thumbnail view or list view
    private String view;

    //default view name id
    private Integer viewName;

    //status names to be displayed in the filter
    private String statusNamesCsv;

    private List<ObjectiveCycle> objectiveCycles;

    private List<User> owners;

    private List<Label> labels;

    private List<Label> levels;

    private List<Team> teams;

    private boolean includeAllFields;

    /**
     * @return the searchBy
     */
    public String getSearchBy() {
        return searchBy;
    }

    /**
     * @param searchBy the searchBy to set
     */
    public void setSearchBy(String searchBy) {
        this.searchBy = searchBy;
    }

    /**
     * @return the sortBy
     */
    public String getSortBy() {
        return sortBy;
    }

    /**
     * @param sortBy the sortBy to set
     */
    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    /**
     * @return the sortOrder
     */
    public String getSortOrder() {
        return sortOrder;
    }

    /**
     * @param sortOrder the sortOrder to set
     */
    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }


    public String getOwnerIdCsv() {
        return ownerIdCsv;
    }

    /**
     * Parses the CSV into ownerIds and also keeps the raw string. Ids are appended, so calling
     * this twice with "3,5" leaves [3, 5, 3, 5].
     */
    public void setOwnerIdCsv(String ownerIdCsv) {
        // An empty or null CSV leaves ownerIds untouched, including any list set earlier through
        // setOwnerIds.
        if(StringUtils.isNotEmpty(ownerIdCsv)){
            String[] split = ownerIdCsv.split(",");
            if(ownerIds==null){
                ownerIds = new ArrayList<>();
            }
            for(String owner: split){
                // Each token must be a plain long with no spaces; "3, 5" throws
                // NumberFormatException on " 5" after 3 has already been added.
                ownerIds.add(Long.valueOf(owner));
            }
        }

        this.ownerIdCsv = ownerIdCsv;
    }

    /**
     * @return the sharingsTeamId
     */
    public List<Long> getSharingsTeamId() {
        return sharingsTeamId;
    }

    /**
     * @param sharingsTeamId the sharingsTeamId to set
     */
    public void setSharingsTeamId(List<Long> sharingsTeamId) {
        this.sharingsTeamId = sharingsTeamId;
    }

    public String getOkrOwnerIdCsv() {
        return okrOwnerIdCsv;
    }

    /**
     * Same parsing as setOwnerIdCsv: appends to okrOwnerIds, never clears it, and throws on a
     * token that is not a long.
     */
    public void setOkrOwnerIdCsv(String okrOwnerIdCsv) {
        if(StringUtils.isNotEmpty(okrOwnerIdCsv)){
            String[] split = okrOwnerIdCsv.split(",");
            if(okrOwnerIds==null){
                okrOwnerIds = new ArrayList<>();
            }
            for(String owner: split){
                okrOwnerIds.add(Long.valueOf(owner));
            }
        }
        this.okrOwnerIdCsv = okrOwnerIdCsv;
    }

    /**
     * @return the labelsIdCsv
     */
    public String getLabelsIdCsv() {
        return labelsIdCsv;
    }

    /**
     * @return the levels id CSV
     */
    public String getLevelsIdCsv() {
        return levelsIdCsv;
    }

    /**
     * @param labelsIdCsv
     *            the labelsIdCsv to set
     */
    public void setLabelsIdCsv(String labelsIdCsv) {
        // Appends parsed ids to labelsId. Repeated calls accumulate duplicates, and a setLabelsId
        // call afterwards replaces the whole list.
        if(StringUtils.isNotEmpty(labelsIdCsv)){
            String[] split = labelsIdCsv.split(",");
            if(labelsId==null){
                labelsId = new ArrayList<>();
            }
            for(String label: split){
                labelsId.add(Long.valueOf(label));
            }
        }
        this.labelsIdCsv = labelsIdCsv;
    }

    /**
     * @param levelsIdCsv
     *            the levelsIdCsv to set
     */
    public void setLevelsIdCsv(String levelsIdCsv) {
        // Appends parsed ids to levelsId with the same rules: null or empty input is skipped, and
        // a bad token throws after earlier tokens were added.
        if(StringUtils.isNotEmpty(levelsIdCsv)){
            String[] split = levelsIdCsv.split(",");
            if(levelsId==null){
                levelsId = new ArrayList<>();
            }
            for(String label: split){
                levelsId.add(Long.valueOf(label));
            }
        }
        this.levelsIdCsv = levelsIdCsv;
    }

    /**
     * @return the statusIdCsv
     */
    public String getStatusIdCsv() {
        return statusIdCsv;
    }

    /**
     * @param statusIdCsv the statusIdCsv to set
     */
    public void setStatusIdCsv(String statusIdCsv) {
        // Appends parsed ids to statusId. For example "1,2" on an empty filter gives [1, 2], and
        // the raw string is kept in statusIdCsv.
        if(StringUtils.isNotEmpty(statusIdCsv)){
            String[] split = statusIdCsv.split(",");
            if(statusId==null){
                statusId = new ArrayList<>();
            }
            for(String status: split){
                statusId.add(Long.valueOf(status));
            }
        }
        this.statusIdCsv = statusIdCsv;
    }

    /**
     * @return the type
     */
    public Long getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(Long type) {
        this.type = type;
    }

    /**
     * @return the labelsId
     */
    public List<Long> getLabelsId() {
        return labelsId;
    }

    /**
     * @return the levels id
     */
    public List<Long> getLevelsId() {
        return levelsId;
    }

    /**
     * @return the fromDate
     */
    public Date getFromDate() {
        return fromDate;
    }

    /**
     * @param fromDate the fromDate to set
     */
    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    /**
     * @return the toDate
     */
    public Date getToDate() {
        return toDate;
    }

    /**
     * @param toDate the toDate to set
     */
    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    /**
     * @param labelsId
     *            the labelsId to set
     */
    public void setLabelsId(List<Long> labelsId) {
        this.labelsId = labelsId;
    }

    /**
     * @param levelsId
     *            the levelsId to set
     */
    public void setLevelsId(List<Long> levelsId) {
        this.levelsId = levelsId;
    }

    /**
     * @return the statusId
     */
    public List<Long> getStatusId() {
        return statusId;
    }

    /**
     * @param statusId the statusId to set
     */
    public void setStatusId(List<Long> statusId) {
        this.statusId = statusId;
    }

    /**
     * @return the objectiveCycleIds
     */
    public List<Long> getObjectiveCycleIds() {
        return objectiveCycleIds;
    }

    /**
     * @param objectiveCycleIds the objectiveCycleIds to set
     */
    public void setObjectiveCycleIds(List<Long> objectiveCycleIds) {
        this.objectiveCycleIds = objectiveCycleIds;
    }

    /**
     * Creates the list on first use, so callers can add ids without initializing objectiveCycleIds
     * first. Duplicates and null are accepted.
     */
    public void addObjectiveCycleId(Long id) {
        if(objectiveCycleIds==null){
            objectiveCycleIds = new ArrayList<>();
        }
        objectiveCycleIds.add(id);
    }

    public String getObjectiveCycleIdCsv() {
        return objectiveCycleIdCsv;
    }

    /**
     * Shares the list used by addObjectiveCycleId and setObjectiveCycleIds; parsed ids are
     * appended after any ids added earlier.
     */
    public void setObjectiveCycleIdCsv(String objectiveCycleIdCsv) {
        if(StringUtils.isNotEmpty(objectiveCycleIdCsv)){
            String[] split = objectiveCycleIdCsv.split(",");
            if(objectiveCycleIds==null){
                objectiveCycleIds = new ArrayList<>();
            }
            for(String owner: split){
                objectiveCycleIds.add(Long.valueOf(owner));
            }
        }
        this.objectiveCycleIdCsv = objectiveCycleIdCsv;
    }

    /**
     * @return the ownerIds
     */
    public List<Long> getOwnerIds() {
        return ownerIds;
    }

    /**
     * @param ownersId the ownerIds to set
     */
    public void setOwnerIds(List<Long> ownersId) {
        this.ownerIds = ownersId;
    }

    /**
     * @return the okrOwnerIds
     */
    public List<Long> getOkrOwnerIds() {
        return okrOwnerIds;
    }

    /**
     * @param okrOwnerIds the okrOwnerIds to set
     */
    public void setOkrOwnerIds(List<Long> okrOwnerIds) {
        this.okrOwnerIds = okrOwnerIds;
    }

    /**
     * @return the sharingsId
     */
    public List<Long> getSharingsId() {
        return sharingsId;
    }

    /**
     * @param sharingsId the sharingsId to set
     */
    public void setSharingsId(List<Long> sharingsId) {
        this.sharingsId = sharingsId;
    }

    /**
     * Creates the list on first use. Duplicates are not filtered.
     */
    public void addSharingsId(Long sharingId) {
        if(sharingsId==null){
            sharingsId = new ArrayList<>();
        }
        sharingsId.add(sharingId);
    }

    public String getTeamsIdCsv() {
        return teamsIdCsv;
    }

    /**
     * Appends parsed ids to teamsId. An empty string or null leaves the list as is.
     */
    public void setTeamsIdCsv(String teamsIdCsv) {
        if(StringUtils.isNotEmpty(teamsIdCsv)){
            String[] split = teamsIdCsv.split(",");
            if(teamsId==null){
                teamsId = new ArrayList<>();
            }
            for(String team: split){
                teamsId.add(Long.valueOf(team));
            }
        }
        this.teamsIdCsv = teamsIdCsv;
    }

    /**
     * @return the teamsId
     */
    public List<Long> getTeamsId() {
        return teamsId;
    }

    /**
     * @param teamsId the teamsId to set
     */
    public void setTeamsId(List<Long> teamsId) {
        this.teamsId = teamsId;
    }


    /**
     * @return the loggedInUser
     */
    public Long getLoggedInUser() {
        return loggedInUser;
    }

    /**
     * @param loggedInUser the loggedInUser to set
     */
    public void setLoggedInUser(Long loggedInUser) {
        this.loggedInUser = loggedInUser;
    }

    /**
     * @return the loadDefaultFilters
     */
    public boolean isLoadDefaultFilters() {
        return loadDefaultFilters;
    }

    /**
     * @param loadDefaultFilters the loadDefaultFilters to set
     */
    public void setLoadDefaultFilters(boolean loadDefaultFilters) {
        this.loadDefaultFilters = loadDefaultFilters;
    }

    /**
     * @return the myObjectives
     */
    public boolean isMyObjectives() {
        return myObjectives;
    }

    /**
     * @param myObjectives the myObjectives to set
     */
    public void setMyObjectives(boolean myObjectives) {
        this.myObjectives = myObjectives;
    }

    /**
     * @return the profileObjectives
     */
    public boolean isProfileObjectives() {
        return profileObjectives;
    }

    /**
     * @param profileObjectives the profileObjectives to set
     */
    public void setProfileObjectives(boolean profileObjectives) {
        this.profileObjectives = profileObjectives;
    }

    /**
     * @return the profileObjView
     */
    public String getProfileObjView() {
        return profileObjView;
    }

    /**
     * @param profileObjView the profileObjView to set
     */
    public void setProfileObjView(String profileObjView) {
        this.profileObjView = profileObjView;
    }

    /**
     * @return the isFavoriteFilter
     */
    public Boolean getIsFavoriteFilter() {
        return isFavoriteFilter;
    }

    /**
     * @param isFavoriteFilter the isFavoriteFilter to set
     */
    public void setIsFavoriteFilter(Boolean isFavoriteFilter) {
        this.isFavoriteFilter = isFavoriteFilter;
    }

    /**
     * @return the view
     */
    public String getView() {
        return view;
    }

    /**
     * @param view the view to set
     */
    public void setView(String view) {
        this.view = view;
    }

    /**
     * @return the viewName
     */
    public Integer getViewName() {
        return viewName;
    }

    /**
     * @param viewName the viewName to set
     */
    public void setViewName(Integer viewName) {
        this.viewName = viewName;
    }

    /**
     * @return the objectiveCycles
     */
    public List<ObjectiveCycle> getObjectiveCycles() {
        return objectiveCycles;
    }

    /**
     * @param objectiveCycles the objectiveCycles to set
     */
    public void setObjectiveCycles(List<ObjectiveCycle> objectiveCycles) {
        this.objectiveCycles = objectiveCycles;
    }

    /**
     * @return the owners
     */
    public List<User> getOwners() {
        return owners;
    }

    /**
     * @param owners the owners to set
     */
    public void setOwners(List<User> owners) {
        this.owners = owners;
    }

    /**
     * @return the statusNamesCsv
     */
    public String getStatusNamesCsv() {
        return statusNamesCsv;
    }

    /**
     * @param statusNamesCsv the statusNamesCsv to set
     */
    public void setStatusNamesCsv(String statusNamesCsv) {
        this.statusNamesCsv = statusNamesCsv;
    }

    /**
     * @return the labels
     */
    public List<Label> getLabels() {
        return this.labels;
    }

    /**
     * @param labels
     *            the labels to set
     */
    public void setLabels(List<Label> labels) {
        this.labels = labels;
    }

    /**
     * @return the levels
     */
    public List<Label> getLevels() {
        return this.levels;
    }

    /**
     * @param levels
     *            the levels to set
     */
    public void setLevels(List<Label> levels) {
        this.levels = levels;
    }

    /**
     * @return the teams
     */
    public List<Team> getTeams() {
        return this.teams;
    }

    /**
     * @param teams
     *            the teams to set
     */
    public void setTeams(List<Team> teams) {
        this.teams = teams;
    }

    /**
     * @return the showOkr
     */
    public boolean isShowOkr() {
        return showOkr;
    }

    /**
     * @param showOkr the showOkr to set
     */
    public void setShowOkr(boolean showOkr) {
        this.showOkr = showOkr;
    }

    public String getStatuses() {
        return statuses;
    }

    public String getCycles() {
        return cycles;
    }

    public void setStatuses(String statuses) {
        this.statuses = statuses;
    }

    public void setCycles(String cycles) {
        this.cycles = cycles;
    }

    public Long getObjectiveId() {
        return objectiveId;
    }

    public void setObjectiveId(Long id) {
        this.objectiveId = id;
    }

    public boolean isIncludeAllFields() {
        return includeAllFields;
    }

    public void setIncludeAllFields(boolean includeAllFields) {
        this.includeAllFields = includeAllFields;
    }

    /**
     * Always returns null; neither view nor loggedInUser is read, so callers must handle a null
     * filter.
     */
    public static ObjectiveFilter populate(View view, User loggedInUser){
        return null;
    }

}
