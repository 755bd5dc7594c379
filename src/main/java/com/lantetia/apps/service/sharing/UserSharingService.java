/*
 * Declares company-scoped operations on user sharing records, in the same shape as the team
 * sharing contract: create reports errors through its response, lookups by shared id and type
 * return users or records, and delete removes a record by id.
 */
package com.lantetia.apps.service.sharing;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.sharing.UserSharing;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.sharing.UserSharingVo;

import java.util.List;
import java.util.Optional;

public interface UserSharingService {
	ServiceResponse<UserSharing> create(Long companyId,UserSharingVo userSharingVo);
	List<User> getAllBySharedId(Long companyId, Long sharedId, Integer type);
	Optional<UserSharing> findBySharedId(Long companyId,Long sharedId,Long UserId,Integer type);
	void delete(Long companyId,Long id) ;
	List<UserSharing> findAllByShareId(Long companyId,Long sharedId,Integer type);
	/**
	 * Takes a list of share types, where the team version takes a single type.
	 */
	List<Long> getSharingIds(Long companyId, Long userId, List<Integer> shareType);
}
