package com.lantetia.apps.service.directory;

import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.TeamHistoryVo;
import com.lantetia.apps.vo.directory.TeamFilter;
import com.lantetia.apps.vo.directory.TeamVo;
import com.lantetia.apps.vo.directory.UnitVo;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * The Interface TeamService.
 */
public interface TeamService
{

    /**
     * Find all filtered page.
     *
     * @param companyId the company id
     * @param teamFilter teamFilter
     * @param pageable  the pageable
     * @return the page
     */
    Page<Team> findAll(Long companyId, TeamFilter teamFilter, Pageable pageable);

    /**
     * Find all filtered page.
     *
     * @param companyId the company id
     * @param user      the user
     * @param teamFilter teamFilter
     * @param pageable  the pageable
     * @return the page
     */
    Page<Team> findAll(Long companyId, User user, TeamFilter teamFilter, Pageable pageable);

    /**
     * Find by id.
     *
     * @param companyId the company id
     * @param id        the id
     * @return the optional
     */
    @Deprecated
    Optional<Team> findById(Long companyId,
        Long id);

    /**
     * Preferred over the deprecated lookup above, since the config chooses what is loaded.
     */
    Optional<Team> findById(Long companyId, Long id, TeamConverterConfig config);

    /**
     * Find users.
     *
     * @param companyId the company id
     * @param teamId    the team id
     * @param pageable  the pageable
     * @return the page
     */
    Page<User> findUsers(Long companyId, Long teamId,
        Pageable pageable);

    /**
     * Create.
     *
     * @param companyId the company id
     * @param fromUser  the from user
     * @param teamVo    the team vo
     * @return the service response
     */
    ServiceResponse<Team> create(Long companyId, User fromUser, TeamVo teamVo);

    /**
     * Update.
     *
     * @param companyId the company id
     * @param fromUser  the from user
     * @param teamVo    the team vo
     * @return the service response
     */
    ServiceResponse<Team> update(Long companyId, User fromUser, TeamVo teamVo);

    /**
     * Delete.
     *
     * @param companyId the company id
     * @param fromUser  the from user
     * @param teamId    the team id
     * @return the service response
     */
    ServiceResponse<Boolean> delete(Long companyId, User fromUser, Long teamId);

    /**
     * Search for picker.
     *
     * @param companyId   the company id
     * @param query       the query
     * @param allTeams    the all teams
     * @param pageable    the pageable
     * @param teamIds     the team ids
     * @param searchOnIds whether to search on the team ids
     * @return the list
     */
    List<Team> searchForPicker(Long companyId, String query, Boolean allTeams,
        Pageable pageable, List<Long> teamIds, boolean searchOnIds);

    /**
     * Adds the user.
     *
     * @param companyId the company id
     * @param fromUser  the from user
     * @param teamId    the team id
     * @param userId    the user id
     * @return the service response
     */
    ServiceResponse<Boolean> addUser(Long companyId, User fromUser, Long teamId,
        Long userId);

    /**
     * Delete user.
     *
     * @param companyId the company id
     * @param user      the user
     * @param teamId    the team id
     * @param userId    the user id
     * @return the service response
     */
    ServiceResponse<Boolean> deleteUser(Long companyId, User user, Long teamId, Long userId);

    /**
     * Removes a member without an acting user and reports success as a plain boolean rather than a
     * ServiceResponse.
     */
    boolean deleteUser(Long companyId, Long teamId, Long userId);

    /**
     * Gets the team hierarchy.
     *
     * @param companyId the company id
     * @param loader    the loader
     * @param teamId    the team id
     * @return the team hierarchy
     */
    List<Team> getTeamHierarchy(Long companyId, User loader, Long teamId);

    /**
     * Find all teams.
     *
     * @param companyId the company id
     * @param teamConverterConfig the team converter config
     * @return the list
     */
    List<Team> findAllTeams(Long companyId,TeamConverterConfig teamConverterConfig);

    /**
     * Returns whether another team of the company has this name; the id lets an update skip its
     * own record.
     */
    boolean checkDuplicateByName(Long companyId, Long id, String name);

    /**
     * findImageUrl
     *
     * @param imageId the image id
     * @param size    the size
     * @return the optional
     */
    Optional<String> findImageUrl(String imageId, String size);

    /**
     * getImageData
     *
     * @param imageId the Image id
     * @return the image file
     */
    File getImageData(String imageId);

    /**
     * findByIds
     *
     * @param companyId the company id
     * @param ids       the team ids
     * @return the list of teams
     */
    List<Team> findByIds(Long companyId, List<Long> ids);

    /**
     * Counts the company's teams.
     */
    Long findCount(Long companyId);

    /**
     * Returns whether the team is synced with the named group.
     */
    boolean isGroupSynced(Long teamId, String groupName);

    void addUserToGroup(Long companyId, Long userId, String groupName);

    void removeUserFromGroup(Long companyId, Long userId, String groupName);

    /**
     * Drops the sync with a group and returns the teams that were linked to it.
     */
    List<Team> deleteGroupSync(Long companyId, String groupId);

    List<Team> findAllGroupSyncedTeams(Long companyId);

    /**
     * Syncs every team of the company that is linked to a Jira group.
     */
    void syncAllJiraGroupSyncedTeams(Long companyId);

    void deleteAllUsers(Long teamId);

    void removeLead(Long companyId, Long teamId);

    /**
     * Compares the new member list with the old one to act on newly added users.
     */
    void checkAndCreateNewUsers(Long companyId, Long teamId, List<User> users, List<User> oldUsers);

    /**
     * Runs follow-up work once a team update has been saved.
     */
    void postUpdate(Long companyId, TeamVo team, Team updatedTeam);

    /**
     * Creates a team straight from the vo, with no acting user and no ServiceResponse.
     */
    Team createTeam(Long companyId, TeamVo team);

    /**
     * Loads users by id within the company.
     */
    List<User> findUsers(Long companyId, List<Long> userIds);

    /**
     * Returns whether any team of the company has no type set.
     */
    boolean isTeamWithoutTypePresent(Long companyId);

    /**
     * Returns whether the user leads the team indirectly rather than as its direct lead.
     */
    boolean isIndirectTL(Long companyId, Long userId, Long teamId);

    /**
     * Returns whether the user is a member of the team.
     */
    boolean ifUserExists(Long companyId, Long teamId, Long userId);

    ServiceResponse<Team> getProfile(Long companyId, User user, Long teamId);

    /**
     * Ids of the teams the user leads indirectly.
     */
    List<Long> getIndirectTeamsOfTL(Long companyId, Long userId);
    
    ServiceResponse<Team> updateTeamStatus(Long companyId, User user, TeamVo team);
    
    /**
     * Returns whether this user may delete the team.
     */
    boolean canDelete(Long companyId, User user, Long id);

    Team findByExternalId(Long companyId, String externalId);

    Team findByName(Long companyId, String name);

    Team hrmsUpdateTeam(Long companyId, TeamVo teamVo);

    /**
     * Takes a JSON request and returns a JSON result for team data coming from the HRMS.
     */
    JsonObject hrmsSyncTeamData(Long companyId, JsonObject reqObj);

	Team hrmsCreateTeam(Long companyId, TeamVo teamVo);

	/**
	 * Removes every team from the given unit.
	 */
	void removeAllFromUnit(Long companyId, Long unitId);

    void clearUnitData(Long companyId);

	/**
	 * Moves every team into the given unit.
	 */
	void moveAllToUnit(Long companyId, Long unitId);

    ServiceResponse<Team> addToUnit(Long companyId, User loggedInUser, Long unitId, UnitVo unitVo);

    void syncTeamMembersWithJiraGroups(Long companyId, Long teamId);

    void triggerTeamGroupSync(Long companyId, Team fromTeam, Team team);

    /**
     * Counts teams that carry no label.
     */
    Long findLabelNotAssoTeamCount(Long companyId);

    /**
     * Counts teams linked to the label with this id.
     */
    Long findLabelAssoTeamCount(Long companyId, Long id);

    List<Team> getLoggedInUserTeams(User user);

    /**
     * Pages the change history of one team.
     */
    ServiceResponse<Page<TeamHistoryVo>> getHistory(Long companyId, Long teamId, Pageable pageable, User user);

    /**
     * Passes the added users on for sync with the Jira group.
     */
    void synchJiraGroupUsers(Long companyId, Long groupId, List<User> addedUsers);

}
