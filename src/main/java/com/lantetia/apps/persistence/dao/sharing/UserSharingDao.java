/*
 * Parallels the team sharing DAO for users: getAllBySharedId returns User entities and
 * findAllByShareId returns UserSharing records. getSharingIds takes a list of types and puts
 * companyId second, unlike the other methods.
 */
package com.lantetia.apps.persistence.dao.sharing;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.sharing.UserSharing;
import com.lantetia.apps.vo.sharing.UserSharingVo;

import java.util.List;
import java.util.Optional;

public interface UserSharingDao<T extends UserSharing> {

    UserSharing create(Long companyId, UserSharingVo userSharingVo);

    List<User> getAllBySharedId(Long companyId, Long id, Integer type);

    Optional<UserSharing> findBySharedId(Long companyId, Long id, Long userId, Integer type);

    void delete(Long companyId, Long id);

    List<UserSharing> findAllByShareId(Long companyId, Long id, Integer type);

    List<Long> getSharingIds(Long assetId, Long companyId, List<Integer> type);
}
