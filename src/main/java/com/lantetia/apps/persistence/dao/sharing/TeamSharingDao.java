/*
 * Declares company-scoped records of items shared with teams, addressed by a shared ID and an
 * integer type. getAllBySharedId returns Team entities, findAllBySharedId returns TeamSharing
 * records, and getSharingIds returns only their IDs. Several methods take sharedId before
 * companyId.
 */
package com.lantetia.apps.persistence.dao.sharing;

import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.sharing.TeamSharing;
import com.lantetia.apps.vo.sharing.TeamSharingVo;

import java.util.List;
import java.util.Optional;

public interface TeamSharingDao<T extends TeamSharing> {

    TeamSharing create(Long companyId, TeamSharingVo teamSharingVo);

    List<Team> getAllBySharedId(Long sharedId, Long companyId, Integer type);

    Optional<TeamSharing> findBySharedId(final Long companyId, final Long id, final Long teamId, final Integer type);

    void delete(Long companyId, Long id);

    List<TeamSharing> findAllBySharedId(Long sharedId, Long companyId, Integer type);

    List<Long> getSharingIds(Long sharedId, Long companyId, Integer type);
}
