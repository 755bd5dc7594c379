package com.lantetia.apps.service.directory;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttribute;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.SearchRequestVo;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.UserFilterVo;
import com.lantetia.apps.vo.UserHistoryVo;
import com.lantetia.apps.vo.UserProfileVo;
import com.lantetia.apps.vo.UserViewVo;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.directory.SelectedAttributesVo;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * User Service Interface
 */
public interface UserService {

    /**
     * Kept for existing callers; new code should pass a UserConverterConfig through the overload
     * below.
     */
    @Deprecated
    Page<User> findAll(Long companyId, UserFilter filter, Pageable pageable, List<SelectedAttributesVo> selectedAttributes);
    /**
     * converterConfig sets how much of each User is converted; selectedAttributes limits the
     * attribute data that is loaded.
     */
    Page<User> findAll(Long companyId, UserFilter filter, Pageable pageable, List<SelectedAttributesVo> selectedAttributes, UserConverterConfig converterConfig);

    /**
     * get the profile of the user by using his id
     */
    public ServiceResponse<UserProfileVo> getUserProfile(Long companyId, User loggedInUser, Long userId);

    /**
     *Retrieve the details of the user based on userId
     */
    public Optional<UserProfileVo> getUserDetails(Long companyId, Long userId, User user);

    /**
     * Kept for existing callers; use the overload that takes a UserConverterConfig.
     */
    @Deprecated
    Optional<User> findById(Long companyId, Long userId);
    Optional<User> findById(Long companyId, Long userId, UserConverterConfig converterConfig);
    /**
     * Same as findById, but only for users whose status is active.
     */
    Optional<User> findActiveById(Long companyId, Long userId, UserConverterConfig converterConfig);

    /**
     * Retrieve the user details based on keyId
     */
    Optional<User> findByKey(Long companyId, String userKey, UserConverterConfig converterConfig);

    /**
     * Search the records in the database based on their username,first name and email id
     */
    List<User> searchUsersForPicker(Long companyId, String searchText, List<Integer> statusList, Pageable pageable, boolean isFuture, List<Long> selectedUserIds, boolean hasWorkFlow, boolean includeExternal, boolean includeSystemUser, List<Long> teamId);

    /**
     * Retrieve the User based on username,firstName,designation,team,email and role
     */
    List<User> searchUsers(Long companyId, String searchText, List<Integer> statusList, Pageable pageable);

    /**
     * Limits the picker search to users whose manager is in the given list.
     */
    List<User> searchUsersForPickerByManager(Long companyId, String searchText, List<Integer> statusList, List<Long> manager, Pageable pageable);

    /**
     * Searches for approvers based on the company ID, search text, status list, pageable, user ID, and team ID.
     * @param companyId   the ID of the company to search within
     * @param searchText  the text to search for approvers
     * @param statusList  a list of status values to filter the search results
     * @param pageable    the pageable object for pagination
     * @param userId      the user ID to find approvers for
     * @param teamId      the team ID to find approvers for
     * @return            a list of users who are approvers
     */
    List<User> getApprovers(Long companyId, String searchText, List<Integer> statusList, Pageable pageable, Long userId, Long teamId);

    /**
     * Update the detail of the user based on their userId
     */
    public ServiceResponse<User> update(Long companyId, UserVo userVo);

    /**
     * Update the details of user by using the Username,displayName,emailId and active status
     */
    public ServiceResponse<User> update(Long companyId, User loggedInUser, UserVo userVo);

    /**
     * Changes only the role of the user with the given id.
     */
    public ServiceResponse<User> updateUserRole(Long companyId, Long userId, Role role);

    /**
     *  update the user details
     */
    public ServiceResponse<User> updateJiraUserDetails(Long companyId, UserVo userVo);

    /**
     * Create the details of the user by using the Username,displayName,emailId and active status
     */
    public ServiceResponse<User> create(Long companyId, UserVo userVo);

    /**
     * Create the user in jira using their userid and filterId
     */
    public ServiceResponse<User> create(Long companyId, User loggedInUser, UserVo userVo);

    /**
     * Creates admin users in bulk and returns the users that were created.
     */
    ServiceResponse<List<User>> createAdminUsers(Long companyId, List<UserVo> adminUsers);

    /**
     * Returns system user with recruiter role
     */
    ServiceResponse<UserVo> getSystemUser(Long companyId);

    /**
     * Delete the user by using the user in the jira
     */
    public ServiceResponse<Boolean> deleteByUsername(Long companyId, String username);

    /**
     * Searches for a map of User objects based on the given list of user names.
     * @param userNames The list of user names to search for.
     * @return A map of User objects with the user name as the key.
     */
    Map<String, User> findMapByUserNames(Long companyId, List<String> userNames);

    /**
     * Retrieves the history of a user's actions within a given company.
     *
     * @param companyId The ID of the company.
     * @param userId The ID of the user.
     * @param pageable The pagination information.
     * @param user The user object.
     * @return A ServiceResponse containing a Page of UserHistoryVo objects.
     */
    public ServiceResponse<Page<UserHistoryVo>> getHistory(Long companyId, Long userId, Pageable pageable, User user);

    /**
     * Returns a set of user time zones.
     * @return Set of user time zones.
     */
    Set<String> getUserTimeZones();

    /**
     * retrieve the details of the system user
     */
    Optional<User> getSystemUser();

    /**
     * get count of active user and release user
     */
    public Long findCountByStatus(Long companyId, Set<Integer> statusKeys);

    /**
     * Returns the results of a mention picker search with the given parameters.
     * @param searchStr The string to search for.
     * @param statusList The list of user statuses to include in the search.
     * @param userIds The list of user IDs to include in the search.
     * @param includeHideUsers Whether or not to include hidden users in the search.
     * @return A comma-separated string of matching user names.
     */
    String getMentionPicker(Long companyId, String searchStr, List<Integer> statusList, List<Long> userIds, boolean includeHideUsers, Pageable pageable);

    /**
     * Retrieves a list of user profile attributes based on the given parameters.
     *
     * @param userIds The list of user IDs to filter the results by.
     * @param startDate The start date to filter the results by.
     * @param endDate The end date to filter the results by.
     * @return A list of user profile attributes.
     */
    List<UserProfileAttribute> findDatePickerByAttributeIdAndUserIds(Long companyId, Long attributeId, List<Long> userIds, Date startDate, Date endDate, List<Integer> statuses, List<Long> teamId, boolean hasJiraAdmin);

    /**
     * Checks if the given user has permission to edit the given profile attribute.
     * @param user The user to check permission for.
     * @param attribute The profile attribute to check permission for.
     * @param isUserOwnsAttribute Whether or not the user owns the attribute.
     * @param isReportingManagerAttribute Whether or not the user is the reporting manager for the attribute.
     * @param isAdminUser Whether or not the user is an admin user for the attribute.
     * @return True if the user has permission to edit the attribute, false otherwise.
     */
    public boolean isEditPermission(User user, ProfileAttribute attribute, boolean isUserOwnsAttribute, boolean isReportingManagerAttribute, boolean isAdminUser);

    /**
     * Check if a user has permission to view the application attribute.
     *
     * @param user          The user to check permission for.
     * @param attribute     The user profile attribute.
     * @param userExists    A boolean indicating if the user exists.
     * @param includeRelationship    A boolean indicating if the user has a relationship to the attribute.
     * @param includeDesignation The role of the user.
     * @return              True if the user has permission to view the application attribute, false otherwise.
     */
    public boolean isViewPermission(User user, ProfileAttribute attribute, boolean userExists, boolean includeRelationship, boolean includeDesignation);


    /**
     * Returns a map of user IDs to their manager's user ID.
     *
     * @return        The map of user IDs to their manager's user ID.
     */
    Map<Long, Long> getUserManagerMap(Long companyId);

    /**
     * Return a list of managers.
     *
     * @return         The list of managers.
     */
    List<User> getManagers(Long companyId);

    /**
     * Returns a list of users for a given search text.
     * @param searchText The text to search for.
     * @return A list of users matching the search text.
     */
    List<User> searchAdminSAUsersPicker(Long companyId, String searchText, List<Integer> statuses, Pageable pageable);


    /**
     * Retrieves a list of User objects with the given Ids.
     *
     * @param userIds A list of user IDs to retrieve
     * @return A list of User objects with the given IDs
     */
    List<User> findByIds(Long companyId, List<Long> userIds);

    /**
     * Finds users by their time zones and status keys.
     * @param userTimeZones Set of user time zones.
     * @param statusKeys Set of status keys.
     * @return List of users matching the given criteria.
     */
    List<User> findByTimeZones(Set<String> userTimeZones,Set<Integer> statusKeys);

    /**
     * Kept for existing callers; use the overload that takes a UserConverterConfig.
     */
    @Deprecated
    User findByAccountId(Long companyId, String accountId);
    User findByAccountId(Long companyId, String accountId, UserConverterConfig converterConfig);
    /**
     * Retrieves a list of User objects with the given company Id.
     * @param companyId The company Id of the user
     * @return A list of User objects with the given companyId
     */
    List<User> findByCompanyId(Long companyId);

    /**
     * Sets the status of the user identified by the given account ID to DELETED.
     * @param accountId The AccountId of the user to delete.
     * @return A ServiceResponse object indicating whether the deletion was successful or not.
     */
    public ServiceResponse<Boolean> deleteByAccountId(Long companyId, String accountId);

    /**
     * True when the user belongs to a team synced from a Jira group.
     */
    boolean isJiraGroupSyncedTeamsMember(Long companyId, Long userId);

    /**
     * Count all registered users (active + hidden) related to the given user
     */
    public long countAccessibleUsers(Long companyId, User user);
    
    /**
     * Returns users who share a team with the given user.
     */
    public List<User> findUserTeamMates(UserVo user);
    
    List<User> findByAccountIds(Long companyId, Set<String> accountIds);
    
    /**
     * Looks users up by role name, not by role id.
     */
    List<User> findByRoleName(Long companyId, String roleName);
    
    /**
     * Builds the Excel export from the search request and stores it under fileName.
     */
    public ServiceResponse<Boolean> exportUserToExcel(Long companyId, User user, String fileName, SearchRequestVo searchRequest);

    /**
     * Checks if the given manager is an indirect manager of the user.
     *
     * @param managerId the ID of the potential manager
     * @param userId the ID of the user
     * @return true if the given manager is an indirect manager of the user, false otherwise
     */
    public boolean isIndirectManager(Long companyId, Long managerId, Long userId);
    
    /**
     * Retrieves the IDs of reporters who indirectly report to a specific manager.
     * @param managerId The ID of the manager.
     * @return A list of user IDs.
     */
    public List<Long> getIndirectReporters(Long companyId, Long managerId);
    
    /**
     * Generates an attachment URL with the specified parameters.
     * @param companyId The ID of the company.
     * @param attachmentKey The key of the attachment.
     * @param fileName The name of the file.
     * @param fileType The type of the file.
     * @return A ServiceResponse object containing the generated attachment URL.
     */
    public ServiceResponse<String> getAttachmentUrl(Long companyId, final String attachmentKey, final String fileName, final String fileType);

    /**
     * Finds a user by username in the given company.
     *
     * @param companyId the ID of the company
     * @param username  the username of the user to find
     * @return the user if found, otherwise empty
     */
    public Optional<User> findByUsename(Long companyId, String username);

    /**
     * Takes user data from an HRMS sync as JSON and returns the result as JSON.
     */
    JsonObject hrmsSyncUserData(final Long companyId, final JsonObject values);

    /**
     * Creates a user from HRMS data.
     */
    User hrmsCreateUser(final Long companyId, final UserVo user);

    /**
     * True when the user is in the given organisation unit.
     */
    boolean isUserInUnit(Long companyId, Long userId, Long orgUnitId);


    /**
     * Adds an admin user to the specified company and optionally notifies them via email.
     * If the admin already exists, this method handles it without creating a duplicate entry.
     *
     * @param companyId The ID of the company.
     * @param adminUserVo The user object containing admin details.
     * @param sendEmail If true, sends an email invitation to the admin.
     * @return ServiceResponse indicating the result of the operation.
     */
    ServiceResponse<User> addAdmin(Long companyId, UserVo adminUserVo, boolean sendEmail);

    /**
     * Checks if a user has access to a specific application.
     *
     * @param application The application key to check.
     * @return A service response indicating whether the user has access.
     */
    ServiceResponse<Boolean> hasApplicationAccess(Long companyId, String application);

    /**
     * Sets user attributes data for the table view based on the logged-in user.
     *
     * @param loggedInUser       The logged-in user.
     * @param allUsers           The list of all users.
     * @param selectedAttributes The list of selected attributes.
     */
    void setUserAttributesData(Long companyId, User loggedInUser, List<User> allUsers, List<SelectedAttributesVo> selectedAttributes);

    
    /**
     * This method is used to execute a User Search
     */
    Page<User> search(Long companyId, User loggedInUser, SearchRequestVo searchRequest, UserConverterConfig converterConfig);

    /**
     * This method is used to execute a User Search
     */
    public Page<User> search(Long companyId, User loggedInUser, SearchRequestVo searchRequest, UserViewVo view, UserConverterConfig converterConfig);

    /**
     * hasAllUserView controls whether the all-users view can be returned.
     */
    ServiceResponse<UserViewVo> getUserView(Long companyId, User user, Long id, boolean hasAllUserView);

    /**
     * Saves the user's filter as the current view.
     */
    ServiceResponse<UserViewVo> updateFilterView(Long companyId, User user, UserFilterVo filterVo);

    /**
     * Picks the view to use for this user and search request.
     */
    UserViewVo getSelectedView(Long companyId, User user, SearchRequestVo searchRequest);

    /**
     * Returns the selected columns after they have been brought up to date.
     */
    List<SelectedAttributesVo> updateSelectedColumns(Long companyId, List<SelectedAttributesVo> allSelectedAttributes);
    

}
