/*
 * Declares company-scoped operations on team sharing records. Create returns a response that may
 * carry validation errors instead of an instance. Lookups by shared id and type return either
 * teams or sharing records, and delete and the sharing-id listing work by id.
 */
package com.lantetia.apps.service.sharing;

import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.sharing.TeamSharing;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.sharing.TeamSharingVo;

import java.util.List;
import java.util.Optional;

public interface TeamSharingService {
	ServiceResponse<TeamSharing> create(Long companyId,TeamSharingVo teamSharingVo);
	List<Team> getAllBySharedId(Long companyId,Long sharedId,Integer type);
	Optional<TeamSharing> findBySharedId(Long companyId,Long sharedId,Long teamId,Integer type);
	void delete(Long companyId,Long id) ;
	List<TeamSharing> findAllBySharedId(Long companyId,Long sharedId,Integer type);

	List<Long> getSharingIds(Long companyId, Long teamId, Integer shareType);

}
