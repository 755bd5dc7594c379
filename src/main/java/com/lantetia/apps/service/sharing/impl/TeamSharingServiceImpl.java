/*
 * Implements team sharing on top of two DAOs. The team DAO is used only to check that a referenced
 * team exists, and every other call passes straight to the team sharing DAO. Create is the one
 * method with logic of its own: it runs validation into a shared response and then decides whether
 * to persist. The class-level @Transactional covers each public method, so findBySharedId also
 * runs in a transaction even though it has no method-level annotation.
 */
package com.lantetia.apps.service.sharing.impl;

import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.persistence.dao.directory.TeamDao;
import com.lantetia.apps.persistence.dao.sharing.TeamSharingDao;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.sharing.TeamSharing;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.sharing.TeamSharingService;
import com.lantetia.apps.vo.sharing.TeamSharingVo;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class TeamSharingServiceImpl implements TeamSharingService {

	private final TeamDao<Team> teamDao;
	private final TeamSharingDao<TeamSharing> teamSharingDao;
	private final I18n i18n;

	@Inject
	public TeamSharingServiceImpl(TeamDao<Team> teamDao,TeamSharingDao<TeamSharing> teamSharingDao,I18n i18n) {
		this.teamDao = teamDao;
		this.teamSharingDao = teamSharingDao;
		this.i18n = i18n;
	}

	@Override
	@Transactional
	public ServiceResponse<TeamSharing> create(Long companyId, TeamSharingVo teamSharingVo) {
		// Validation adds its errors to this response. The DAO create runs only when no error was
		// added, so a failed check returns the errors with no instance set.
		ServiceResponse<TeamSharing> response = new ServiceResponse<TeamSharing>();
		validateForm(companyId, teamSharingVo, response);
		if(!response.hasAnyErrors()) {
			TeamSharing teamSharing = teamSharingDao.create(companyId, teamSharingVo);
			response.setInstance(teamSharing);
		}
		return response;
	}

	/**
	 * Checks only when the form names a team with a non-null id. A missing team or a missing id
	 * adds no error, so create then proceeds without any team lookup.
	 */
	private void validateForm(Long companyId, TeamSharingVo teamSharingVo, ServiceResponse<TeamSharing> response) {
		if (teamSharingVo.getTeam() != null && teamSharingVo.getTeam().getId() != null) {
			Optional<Team> managerOpt = teamDao.findById(companyId, teamSharingVo.getTeam().getId(),
					new TeamConverterConfig());
			// An absent team is reported under the key userId, with the invalid-user message text.
			if (!managerOpt.isPresent()) {
				response.addError("userId",
						i18n.getText("com.lantetia.apps.core.service.directory.user.invalid"));
			}
		}
	}

	@Override
	@Transactional
	public List<Team> getAllBySharedId(Long companyId,Long sharedId,Integer type) {
		return teamSharingDao.getAllBySharedId(companyId,sharedId,type);
	}
	
	@Override
	@Transactional
	public List<TeamSharing> findAllBySharedId(Long companyId, Long sharedId, Integer type) {
		return teamSharingDao.findAllBySharedId(companyId, sharedId, type);
	}
	
	@Override
	public Optional<TeamSharing> findBySharedId(Long companyId, Long sharedId,Long teamId,Integer type) {
		return teamSharingDao.findBySharedId(companyId, sharedId, teamId,type);
	}
	
	@Override
	@Transactional
	public void delete(Long companyId, Long id) {
		this.teamSharingDao.delete(companyId, id);
	}

	@Override
	@Transactional
	public List<Long> getSharingIds(Long companyId, Long teamId, Integer shareType) {
		return teamSharingDao.getSharingIds(companyId, teamId,shareType);
	}

}
