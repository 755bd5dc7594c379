/*
 * Maps team entities to TeamVo objects, singly or into a set. Besides copying plain fields, a team
 * pulls in its parent team, lead, label, users and unit, each only when the matching sub-config in
 * TeamConverterConfig is set. Parent teams recurse through teamEnityToVo with the parent
 * sub-config. The lead and users go through UserConverter, which can in turn convert teams, so the
 * nesting of the configs decides how deep the conversion goes.
 */
package com.lantetia.apps.server.converter;

import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.server.persistence.entity.directory.TeamEntity;
import com.lantetia.apps.vo.directory.TeamVo;

import java.util.HashSet;
import java.util.Set;

public class TeamConverter {
	
	private TeamConverter() {}

	/**
	 * convert team entity to team vo
	 * @param entity
	 * @param teamConverterConfig
	 * @return TeamVo
	 */
	public static TeamVo teamEnityToVo(TeamEntity entity, TeamConverterConfig teamConverterConfig) {
		// A null entity still yields an empty TeamVo rather than null.
		TeamVo teamVo = new TeamVo();
		if (entity != null) {
			if (entity.getCreatedBy() != null) {
				teamVo.setCreatedBy(entity.getCreatedBy());
			}
			if (entity.getCreated() != null) {
				teamVo.setCreated(entity.getCreated());
			}

			if (entity.getModifiedBy() != null) {
				teamVo.setModifiedBy(entity.getModifiedBy());
			}
			if (entity.getModified() != null) {
				teamVo.setModified(entity.getModified());
			}
			if (entity.getId() != null) {
				teamVo.setId(entity.getId());
			}
			if (entity.getName() != null) {
				teamVo.setName(entity.getName());
			}
			if (entity.getDescription() != null) {
				teamVo.setDescription(entity.getDescription());
			}
			
			// Recurses with the parent's own sub-config, so a chain of teams is walked only as far
			// as the configs nest; if the parent config has no parent config of its own, only one
			// level is converted.
			if (teamConverterConfig.getParentTeamConverterConfig() != null && entity.getParent()!=null) {
				teamVo.setParent(teamEnityToVo(entity.getParent(),teamConverterConfig.getParentTeamConverterConfig()));
			}
			
			if (teamConverterConfig.getLeadConverterConfig() != null && entity.getLead()!=null) {
				teamVo.setLead(UserConverter.userEntityToVo(entity.getLead(),teamConverterConfig.getLeadConverterConfig()));
			}
			
			if (teamConverterConfig.getLabelConverterConfig() != null && entity.getLabel()!=null) {
				teamVo.setLabel(LabelConverter.labelEntityToVo(entity.getLabel(),teamConverterConfig.getLabelConverterConfig()));
			}

			if(entity.getDeleted() != null) {
				teamVo.setDeleted(entity.getDeleted());
			}
			
			// Users default to an empty set and are replaced only when the users sub-config is set
			// and the conversion returns a set.
			teamVo.setUsers(new HashSet<>());
			
			if (teamConverterConfig.getUsersConverterConfig() != null) {
				Set<User> userVos = UserConverter.userEntityArrayToUserSet(entity.getUsers(),
						teamConverterConfig.getUsersConverterConfig());
				if (userVos != null) {
					teamVo.setUsers(userVos);
				}
			}
			
			if (entity.getLogoKey()!=null) {
				teamVo.setLogoKey(entity.getLogoKey());
			}
			
			if(entity.getJiraGroups()!=null) {
				teamVo.setJiraGroups(entity.getJiraGroups());
			}
			if(entity.getIsActive()!=null) {
				teamVo.setIsActive(entity.getIsActive());
			}
			// The unit sub-config acts only as a switch; UnitConverter is given no config.
			if(teamConverterConfig.getUnitConverterConfig() != null && entity.getUnit() != null) {
				teamVo.setUnit(UnitConverter.unitEntityToVo(entity.getUnit()));
			}
			if(entity.getExternalId()!=null) {
				teamVo.setExternalId(entity.getExternalId());
			}
			
		}
		return teamVo;
	}
	
	/**
	 * convert team entities to team objects
	 * 
	 * @param entities
	 *     to convert
	 * @param teamConverterConfig
	 *     custom team converter
	 * @return Set<Team>
	 *     team set
	 */
	public static Set<Team> teamEntitiesToVos(TeamEntity[] entities, TeamConverterConfig teamConverterConfig) {
		if(entities == null)
			return new HashSet<>();
		// Same sizing as the other set builders: 12 teams request 12/.75 + 1 = 17, while 4 teams
		// request the minimum of 16.
		Set<Team> set = new HashSet<>(Math.max((int) (entities.length/.75F) + 1, 16)); 
		for (TeamEntity entity:entities)
			set.add(teamEnityToVo(entity, teamConverterConfig));
		return set;
	}

}
