/*
 * Holds the criteria for filtering a list of users, and can send them as JSON. Each dimension
 * (users, managers, teams, roles, statuses, designations, leave policies, holiday schemes,
 * work-week schemes) has a list of ids and a list of picker items, and the first six also have a
 * condition string. There are also profile-attribute filters and maps of sub-query strings.
 * removeDefaultValues clears the display-only lists so that, with null fields omitted, they drop
 * out of the serialized form. getUserFilter turns six of the id lists into a UserFilter, and
 * getProfileAttributeIds turns attribute filter keys into absolute attribute ids.
 */
package com.lantetia.apps.vo;

import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.UserDefaultAttributeEnum;
import com.lantetia.apps.vo.directory.UserProfileAttributeFilterVo;
import com.lantetia.apps.vo.directory.UserViewFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * NON_NULL leaves every null property out of the JSON, including any field nulled by
 * removeDefaultValues. Empty lists and maps are still written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserFilterVo {
    /**
     * The fields come in groups per dimension: ids, picker items and, for the first six, a
     * condition. Only the id lists are read by getUserFilter. Nothing in this class reads the
     * picker items, and they are among the fields removeDefaultValues clears.
     */
    private List<Long>                         userIds;
    private List<PickerVo<Long>>               userSelectedItems;
    private String                             userCondition;
    private List<Long>                         managerIds;
    private List<PickerVo<Long>>               managerSelectedItems;
    private String                             managerCondition;
    private List<Long>                         teamIds;
    private List<PickerVo<Long>>               teamSelectedItems;
    private String                             teamCondition;
    private List<Long>                         roleIds;
    private List<PickerVo<Long>>               roleSelectedItems;
    private String                             roleCondition;
    /**
     * Status ids are Integer, unlike the Long ids of every other dimension, while
     * statusSelectedItems still uses PickerVo<Long>.
     */
    private List<Integer>                      statusIds;
    private List<PickerVo<Long>>               statusSelectedItems;
    private String                             statusCondition;
    private List<Long>                         designationIds;
    private List<PickerVo<Long>>               designationSelectedItems;
    private String                             designationCondition;
    /**
     * Leave policy, holiday scheme and work-week scheme have no condition field. Neither
     * constructor sets them, and getUserFilter does not pass them on, so they are filled only
     * through their setters.
     */
    private List<Long>                         leavePolicyIds;
    private List<PickerVo<Long>>               leavePolicySelectedItems;
    private List<Long>                         holidaySchemeIds;
    private List<PickerVo<Long>>               holidaySchemeSelectedItems;
    private List<Long>                         workWeekSchemeIds;
    private List<PickerVo<Long>>               workWeekSchemeSelectedItems;
    private List<Long>                         selectedFilters;
    /**
     * The keys are profile attribute ids and may be negative. getSelectedProfileAttributeIds reads
     * these keys and maps them to absolute values through getProfileAttributeIds.
     */
    private Map<Long, String>                  attributeFilters;
    private Map<Long, ProfileAttribute>        attributesMap;
    private List<Long>                         indirectReporters;
    private Boolean                            visible;
    private List<UserViewFilter>               selectedSegmentFilters;
    private List<ProfileAttribute>             profileAttributes;
    private Map<Long, UserProfileAttributeFilterVo>           profileAttributeFilters;
    @JsonIgnore
    private Map<Long, String> profileAttributeSubQueries;
    /**
     * Unlike profileAttributeSubQueries, this map is not ignored, so once non-null it is written
     * to JSON. It is keyed by a String rather than by attribute id.
     */
    private Map<String, String> profileAttributeNotExistSubQueries;

    /**
     * Leaves every field null, which NON_NULL then omits. Jackson can use this constructor before
     * applying setters.
     */
    public UserFilterVo() {
    }

    /**
     * Sets ids and picker items for six dimensions, plus selectedFilters and attributeFilters. All
     * condition strings, and the leave, holiday and work-week fields, stay null. The lists and map
     * are stored as passed, not copied.
     */
    public UserFilterVo(List<Long> userIds, List<PickerVo<Long>> userSelectedItems, List<Long> managerIds, List<PickerVo<Long>> managerSelectedItems,
            List<Long> teamIds, List<PickerVo<Long>> teamSelectedItems, List<Long> roleIds, List<PickerVo<Long>> roleSelectedItems, List<Integer> statusIds,
            List<PickerVo<Long>> statusSelectedItems, List<Long> designationIds, List<PickerVo<Long>> designationSelectedItems, List<Long> selectedFilters,
            Map<Long, String> attributeFilters) {
        this.userIds = userIds;
        this.userSelectedItems = userSelectedItems;
        this.managerIds = managerIds;
        this.managerSelectedItems = managerSelectedItems;
        this.teamIds = teamIds;
        this.teamSelectedItems = teamSelectedItems;
        this.roleIds = roleIds;
        this.roleSelectedItems = roleSelectedItems;
        this.statusIds = statusIds;
        this.statusSelectedItems = statusSelectedItems;
        this.designationIds = designationIds;
        this.designationSelectedItems = designationSelectedItems;
        this.selectedFilters = selectedFilters;
        this.attributeFilters = attributeFilters;
    }
    
    /**
     * Sets ids with their condition strings for six dimensions. All picker-item lists and
     * attribute filters stay null.
     */
    public UserFilterVo(List<Long> userIds, String userCondition, List<Long> managerIds, String managerCondition, List<Long> teamIds, String teamCondition,
            List<Long> roleIds, String roleCondition, List<Integer> statusIds, String statusCondition, List<Long> designationIds, String designationCondition) {
        this.userIds = userIds;
        this.userCondition = userCondition;
        this.managerIds = managerIds;
        this.managerCondition = managerCondition;
        this.teamIds = teamIds;
        this.teamCondition = teamCondition;
        this.roleIds = roleIds;
        this.roleCondition = roleCondition;
        this.statusIds = statusIds;
        this.statusCondition = statusCondition;
        this.designationIds = designationIds;
        this.designationCondition = designationCondition;
    }
    
    /**
     * Getters here return the stored reference itself, so a caller who changes the returned list
     * changes this filter too.
     */
    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }
    
    public String getUserCondition() {
        return userCondition;
    }

    public void setUserCondition(String userCondition) {
        this.userCondition = userCondition;
    }

    public List<PickerVo<Long>> getUserSelectedItems() {
        return userSelectedItems;
    }

    public void setUserSelectedItems(List<PickerVo<Long>> userSelectedItems) {
        this.userSelectedItems = userSelectedItems;
    }

    public List<Long> getManagerIds() {
        return managerIds;
    }

    public void setManagerIds(List<Long> managerIds) {
        this.managerIds = managerIds;
    }

    public List<PickerVo<Long>> getManagerSelectedItems() {
        return managerSelectedItems;
    }

    public void setManagerSelectedItems(List<PickerVo<Long>> managerSelectedItems) {
        this.managerSelectedItems = managerSelectedItems;
    }
    
    public String getManagerCondition() {
        return managerCondition;
    }

    public void setManagerCondition(String managerCondition) {
        this.managerCondition = managerCondition;
    }

    public List<Long> getTeamIds() {
        return teamIds;
    }

    public void setTeamIds(List<Long> teamIds) {
        this.teamIds = teamIds;
    }

    public List<PickerVo<Long>> getTeamSelectedItems() {
        return teamSelectedItems;
    }

    public void setTeamSelectedItems(List<PickerVo<Long>> teamSelectedItems) {
        this.teamSelectedItems = teamSelectedItems;
    }
    
    public String getTeamCondition() {
        return teamCondition;
    }

    public void setTeamCondition(String teamCondition) {
        this.teamCondition = teamCondition;
    }

    public List<Long> getRoleIds() {
        return roleIds;
    }

    public void setRoleIds(List<Long> roleIds) {
        this.roleIds = roleIds;
    }

    public List<PickerVo<Long>> getRoleSelectedItems() {
        return roleSelectedItems;
    }

    public void setRoleSelectedItems(List<PickerVo<Long>> roleSelectedItems) {
        this.roleSelectedItems = roleSelectedItems;
    }
    
    public String getRoleCondition() {
        return roleCondition;
    }

    public void setRoleCondition(String roleCondition) {
        this.roleCondition = roleCondition;
    }

    public List<Integer> getStatusIds() {
        return statusIds;
    }

    public void setStatusIds(List<Integer> statusIds) {
        this.statusIds = statusIds;
    }

    public List<PickerVo<Long>> getStatusSelectedItems() {
        return statusSelectedItems;
    }

    public void setStatusSelectedItems(List<PickerVo<Long>> statusSelectedItems) {
        this.statusSelectedItems = statusSelectedItems;
    }

    public String getStatusCondition() {
        return statusCondition;
    }

    public void setStatusCondition(String statusCondition) {
        this.statusCondition = statusCondition;
    }

    public List<Long> getDesignationIds() {
        return designationIds;
    }

    public void setDesignationIds(List<Long> designationIds) {
        this.designationIds = designationIds;
    }

    public List<PickerVo<Long>> getDesignationSelectedItems() {
        return designationSelectedItems;
    }

    public void setDesignationSelectedItems(List<PickerVo<Long>> designationSelectedItems) {
        this.designationSelectedItems = designationSelectedItems;
    }
    
    public String getDesignationCondition() {
        return designationCondition;
    }

    public void setDesignationCondition(String designationCondition) {
        this.designationCondition = designationCondition;
    }
    
    public List<Long> getLeavePolicyIds() {
        return leavePolicyIds;
    }

    public void setLeavePolicyIds(List<Long> leavePolicyIds) {
        this.leavePolicyIds = leavePolicyIds;
    }

    public List<PickerVo<Long>> getLeavePolicySelectedItems() {
        return leavePolicySelectedItems;
    }

    public void setLeavePolicySelectedItems(List<PickerVo<Long>> leavePolicySelectedItems) {
        this.leavePolicySelectedItems = leavePolicySelectedItems;
    }

    public List<Long> getHolidaySchemeIds() {
        return holidaySchemeIds;
    }

    public void setHolidaySchemeIds(List<Long> holidaySchemeIds) {
        this.holidaySchemeIds = holidaySchemeIds;
    }

    public List<PickerVo<Long>> getHolidaySchemeSelectedItems() {
        return holidaySchemeSelectedItems;
    }

    public void setHolidaySchemeSelectedItems(List<PickerVo<Long>> holidaySchemeSelectedItems) {
        this.holidaySchemeSelectedItems = holidaySchemeSelectedItems;
    }

    public List<Long> getWorkWeekSchemeIds() {
        return workWeekSchemeIds;
    }

    public void setWorkWeekSchemeIds(List<Long> workWeekSchemeIds) {
        this.workWeekSchemeIds = workWeekSchemeIds;
    }

    public List<PickerVo<Long>> getWorkWeekSchemeSelectedItems() {
        return workWeekSchemeSelectedItems;
    }

    public void setWorkWeekSchemeSelectedItems(List<PickerVo<Long>> workWeekSchemeSelectedItems) {
        this.workWeekSchemeSelectedItems = workWeekSchemeSelectedItems;
    }

    public List<Long> getSelectedFilters() {
        return selectedFilters;
    }

    public void setSelectedFilters(List<Long> selectedFilters) {
        this.selectedFilters = selectedFilters;
    }

    public Map<Long, String> getAttributeFilters() {
        return attributeFilters;
    }

    public void setAttributeFilters(Map<Long, String> attributeFilters) {
        this.attributeFilters = attributeFilters;
    }

    public List<ProfileAttribute> getProfileAttributes() {
        return profileAttributes;
    }

    public void setProfileAttributes(List<ProfileAttribute> profileAttributes) {
        this.profileAttributes = profileAttributes;
    }

    public Map<Long, UserProfileAttributeFilterVo> getProfileAttributeFilters() {
        return profileAttributeFilters;
    }

    public void setProfileAttributeFilters(Map<Long, UserProfileAttributeFilterVo> profileAttributeFilters) {
        this.profileAttributeFilters = profileAttributeFilters;
    }

    /**
     * Nulls the picker-item lists of all nine dimensions plus attributesMap and indirectReporters,
     * so NON_NULL leaves them out of the output. Ids, conditions, attribute filters and sub-query
     * maps are left as they are. Calling it again changes nothing further.
     */
    public void removeDefaultValues() {
        userSelectedItems = null;
        managerSelectedItems = null;
        teamSelectedItems = null;
        designationSelectedItems = null;
        roleSelectedItems = null;
        statusSelectedItems = null;
        leavePolicySelectedItems = null;
        holidaySchemeSelectedItems = null;
        workWeekSchemeSelectedItems = null;
        attributesMap = null;
        indirectReporters = null;
    }

    @JsonIgnore
    public UserFilter getUserFilter() {
        return UserFilter.init().addIds(userIds).managerIds(managerIds).roleIds(roleIds).designationIds(designationIds).teamIds(teamIds).statusIds(statusIds).build();
    }
    
    public Map<Long, ProfileAttribute> getAttributesMap() {
        return attributesMap;
    }

    public void setAttributesMap(Map<Long, ProfileAttribute> attributesMap) {
        this.attributesMap = attributesMap;
    }

    public List<Long> getIndirectReporters() {
        return indirectReporters;
    }

    public void setIndirectReporters(List<Long> indirectReporters) {
        this.indirectReporters = indirectReporters;
    }

    public Boolean isVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public List<UserViewFilter> getSelectedSegmentFilters() {
        return selectedSegmentFilters;
    }

    public void setSelectedSegmentFilters(List<UserViewFilter> selectedSegmentFilters) {
        this.selectedSegmentFilters = selectedSegmentFilters;
    }

    /**
     * When attributeFilters is null, an empty key set is used, so the result is an empty list
     * rather than null. Otherwise its keys go through getProfileAttributeIds.
     */
    @JsonIgnore
    public List<Long> getSelectedProfileAttributeIds() {
        return getProfileAttributeIds(Optional.ofNullable(getAttributeFilters()).map(Map::keySet).orElse(Collections.emptySet()));
    }

    /**
     * The input is copied to a list and streamed in its iteration order. Null ids are dropped, and
     * ids that are zero or positive are kept. A negative id is kept only if its absolute value,
     * cast to int, matches none of the LEAVEPOLICY, HOLIDAYSCHEME or WORKWEEKSCHEME attributes.
     * Kept ids are then mapped to absolute values. Example: {12, -4, null} gives [12, 4], unless 4
     * is one of those three attributes, in which case it gives [12]. Positive ids are never
     * excluded, and 4 with -4 both yield 4, keeping the duplicate.
     */
    public static List<Long> getProfileAttributeIds(Collection<Long> attributeIds) {
        return new ArrayList<>(attributeIds).stream().filter(
                        id -> id != null && (Math.abs(id) == id || (!UserDefaultAttributeEnum.LEAVEPOLICY.getAttribute().equals((int) Math.abs(id)) &&
                                !UserDefaultAttributeEnum.HOLIDAYSCHEME.getAttribute().equals((int) Math.abs(id)) &&
                                !UserDefaultAttributeEnum.WORKWEEKSCHEME.getAttribute().equals((int) Math.abs(id)))))
                .map(Math::abs).collect(Collectors.toList());
    }


    /**
     * Returns null until the first addProfileAttributeSubQueries call or a setter assigns a map.
     */
    public Map<Long, String> getProfileAttributeSubQueries() {
        return profileAttributeSubQueries;
    }

    public void setProfileAttributeSubQueries(Map<Long, String> profileAttributeSubQueries) {
        this.profileAttributeSubQueries = profileAttributeSubQueries;
    }

    /**
     * The map is created on first use as a LinkedHashMap, so sub-queries keep the order they were
     * added. Adding an id again replaces its query but keeps its first position. Both branches do
     * the same put, and only the first creates the map.
     */
    public void addProfileAttributeSubQueries(Long profileAttributeId, String query) {
        if (profileAttributeSubQueries == null) {
            profileAttributeSubQueries = new LinkedHashMap<>();
            profileAttributeSubQueries.put(profileAttributeId, query);
        } else {
            profileAttributeSubQueries.put(profileAttributeId, query);
        }
    }

    /**
     * Returns null until the first addProfileAttributeNotExistSubQueries call or a setter assigns
     * a map.
     */
    public Map<String, String> getProfileAttributeNotExistSubQueries() {
        return profileAttributeNotExistSubQueries;
    }

    public void setProfileAttributeNotExistSubQueries(Map<String, String> profileAttributeNotExistSubQueries) {
        this.profileAttributeNotExistSubQueries = profileAttributeNotExistSubQueries;
    }

    /**
     * Works like addProfileAttributeSubQueries: the map is created lazily in insertion order, and
     * a repeated key overwrites its value in place. This map is serialized once it exists.
     */
    public void addProfileAttributeNotExistSubQueries(String key, String query) {
        if (profileAttributeNotExistSubQueries == null) {
            profileAttributeNotExistSubQueries = new LinkedHashMap<>();
            profileAttributeNotExistSubQueries.put(key, query);
        } else {
            profileAttributeNotExistSubQueries.put(key, query);
        }
    }
}
