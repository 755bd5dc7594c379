/*
 * Data-access contract for users, plus a default checkIsManager built on findById. Four lookups
 * (findById, findByKey, getByIds and findByAccountId) come in pairs, where the form without a
 * UserConverterConfig is deprecated. Picker searches take status lists, paging, exclusion lists
 * and role ids. Most methods take the company id first, but getUserTimeZones, getSystemUser,
 * findByTimeZones, getUsetAttachmentFileUrl and hrmsGetUserField take none. Manager relations come
 * as a user-to-manager map, a direct-manager check, and lists of indirect managers and reporters.
 */
package com.lantetia.apps.persistence.dao.directory;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.UserViewVo;
import com.lantetia.apps.vo.UserVo;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface UserDao<T extends User> {

    Page<User> findAll(Long companyId, UserFilter filter, Pageable pageable, UserConverterConfig userConverterConfig);

    /**
     * Deprecated; the overload taking a UserConverterConfig is not, and checkIsManager calls that
     * one.
     */
    @Deprecated
    Optional<User> findById(Long companyId, Long id);

    Optional<User> findById(Long companyId, Long id, UserConverterConfig userConverterConfig);

    Optional<User> findActiveById(Long companyId, Long id, UserConverterConfig userConverterConfig);

    @Deprecated
    Optional<User> findByKey(Long companyId, String key);

    Optional<User> findByKey(Long companyId, String key, UserConverterConfig userConverterConfig);

    List<User> searchUsersForPicker(Long companyId, String searchText, List<Integer> activeStatuses, Pageable requestPageable, List<String> notIn, List<Long> filterTeams, boolean includePhoto, boolean ignoreLeaveCheck, boolean ignoreActivation, List<Long> roleIds);

    List<User> searchUsersForPickerByManager(Long companyId, String searchText, List<Integer> statuses,
                                             List<Long> roleIdList, Pageable requestPageable);

    List<User> getUsersForApproverPicker(Long companyId, String searchText, List<Integer> activeStatuses, Pageable requestPageable, Long reportingManagerId, Long approverId, List<Long> roleIdList);

	User create(Long companyId, UserVo userVo);

	User update(Long companyId, UserVo userVo);

    User updateUserRole(Long companyId, Long id, Role role);

    User updateJiraUserDetails(Long companyId, UserVo userDetails);

    Long findCountByRoleName(Long companyId, String roleName);

	List<User> findByRoleName(Long companyId, String name);

    Set<String> getUserTimeZones();

    Optional<User> getSystemUser();

    Long findCountByStatus(Long companyId, Set<Integer> statuses);

	Map<Long, Long> getUserManagerMap(Long companyId);

	@Deprecated
	List<User> getByIds(Long companyId, List<Long> ids);

	List<User> getByIds(Long companyId, List<Long> ids, UserConverterConfig userConverterConfig);

	/**
	 * Its parameters come in a different order from the rest of the interface: the user being
	 * checked, then the candidate manager's id, then the company id. It loads the user through
	 * findById with a UserConverterConfig and returns true only when that user has a manager whose
	 * id equals currLoggedInUser. A missing user, or a user with no manager, gives false. Example:
	 * for user 7 whose manager has id 3, currLoggedInUser 3 gives true and 4 gives false. Only the
	 * direct manager is compared.
	 */
	default boolean checkIsManager(Long userId, Long currLoggedInUser, Long companyId) {
		boolean isManager = false;
		UserConverterConfig userConverterConfig = new UserConverterConfig(new UserConverterConfig());
		Optional<User> userInfo = findById(companyId, userId, userConverterConfig);
		User manager = userInfo.isPresent() && userInfo.get().getManager() != null ? userInfo.get().getManager()
				: null;
		// Long.equals compares values, so ids outside the boxed-Long cache still match;
		// currLoggedInUser must be non-null whenever a manager is found.
		if (manager != null && currLoggedInUser.equals(manager.getId())) {
			isManager = true;
		}
		return isManager;
	}

	boolean deleteByUsername(Long companyId, String username);

	List<User> getManagers(Long companyId);

    List<User> findByKeys(Long companyId, Set<String> keys);

    List<User> findByTimeZones(Set<String> timeZones, Set<Integer> statuses);

	@Deprecated
	User findByAccountId(Long companyId, String assigneeId);
	 
	User findByAccountId(Long companyId, String assigneeId, UserConverterConfig userConverterConfig);

	List<User> searchUsers(Long companyId, String searchText, List<Integer> activeStatuses, Pageable pageable);

	List<User> findByAccountIds(Long companyId, Set<String> userMap);
	
    boolean deleteByAccountId(Long companyId, String accountId);

	boolean isJiraGroupSyncedTeamsMember(Long companyId, Long userId);
	
	long countAccessibleUsers(Long companyId);

	String getUsetAttachmentFileUrl(String pathPrefix, String key);

	boolean isIndirectManager(Long companyId, Long childId, Long id);

    List<Long> getIndirectReporters(Long companyId, Long userId);

    Optional<User> findByUsename(Long companyId, String email);
    
    User findByExternalId(Long companyId, String externalId);
    
    public String hrmsGetUserField();
    
    public User findByUserField(Long companyId, User existingUser);

	boolean isUserInUnit(Long companyId, Long userId, Long unitId);
	
	List<Long> getIndirectManagers(Long companyId, Long userId);

	Page<User> search(Long companyId, User user, UserViewVo userViewVo, Pageable pageable,
			UserConverterConfig userConverterConfig);

	List<User> getMappedByUsers(Long companyId, Long userId, Long entityId, UserConverterConfig converterConfig);

}
