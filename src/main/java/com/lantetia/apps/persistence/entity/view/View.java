/*
 * Describes a saved view owned by a User. It holds a name and description, an Integer type drawn
 * from the TYPE_ constants, filter and column strings, a shared-with code with sets of users and
 * teams, and system and deleted flags. Separate constants name the entities for shared users and
 * teams, alongside view_id, user_id and team_id column names. JSON read as this type is built as a
 * ViewVo.
 */
package com.lantetia.apps.persistence.entity.view;

import com.lantetia.apps.persistence.entity.Auditable;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.view.ViewVo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Set;

@JsonDeserialize(as = ViewVo.class)
public interface View extends Auditable {

    String ENTITY_NAME = "up_views";
    String VIEW_USERS_ENTITY_NAME = "up_view_users";
    String VIEW_TEAMS_ENTITY_NAME = "up_view_teams";
    String COMPANY_ID = "company_id";
    String ID = "id";
    String VIEW_ID = "view_id";
    String USER_ID = "user_id";
    String TEAM_ID = "team_id";
    String OWNER_ID = "owner_id";
    String NAME = "name";
    String DESCRIPTION = "description";
    String TYPE = "type";
    String FILTERS = "filters";
    String COLUMNS = "columns";
    String DELETED = "deleted";
    String DEFAULT_SEQUENCE = "default_sequence";
    String SHARED_WITH = "shared_with";
    String SYSTEM = "system";
    /**
     * This is a comma-separated list of four filter keys, not a column name, even though it sits
     * among the column constants.
     */
    String DEFAULT_SELECTED_FILTER = "levels,statuses,cycles,owners";

    /**
     * These are the values for getType. Each of 1 through 9 is used exactly once, and the inline
     * notes give each meaning except TYPE_TAB_VIEW (6).
     */
    int TYPE_OBJECTIVE = 1;// objective view
    int TYPE_OBJ_FILTER = 2;// objective filter
    int TYPE_OBJ_HIERARCHY_FILTER = 3;// Objective dash-board filter
    int TYPE_LEAVE_FILTER = 4;// Leave filter
    int TYPE_OKR_SUMMARY_FILTER = 5;// Objective summary filter type
    int TYPE_TAB_VIEW = 6;
    int TYPE_DASHBOARD = 7;// Dashboard tab
    int TYPE_USER_SUB_FILTER = 8;// user directory filter
    int TYPE_USER_SEGMENT = 9; // user segment view

    Long getId();

    void setId(Long id);

    Long getCompanyId();

    void setCompanyId(Long companyId);

    User getOwner();

    void setOwner(User owner);

    String getName();

    void setName(String name);

    Integer getType();

    void setType(Integer type);

    String getFilters();

    void setFilters(String filters);

    String getColumns();

    void setColumns(String columns);

    Integer getSharedWith();

    void setSharedWith(Integer sharedWith);

    /**
     * The wildcard sets let callers pass a set of any User or Team implementation. Elements of a
     * returned set can be read as User or Team, but nothing can be added to it.
     */
    Set<? extends User> getSharedUsers();

    void setSharedUsers(Set<? extends User> sharedUsers);

    Set<? extends Team> getSharedTeams();

    void setSharedTeams(Set<? extends Team> sharedTeams);

    Boolean getSystem();

    void setSystem(Boolean system);

    Boolean getDeleted();

    void setDeleted(Boolean deleted);

    Integer getDefaultSequence();

    void setDefaultSequence(Integer defaultSequence);

    String getDescription();

    void setDescription(String description);
}
