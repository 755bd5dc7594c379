/*
 * One-time job entry point that fetches the TeamService when run and syncs one team's members with
 * Jira groups for the given company.
 */
package com.lantetia.apps.service.scheduler.job;

import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.util.BeanCreator;

import org.springframework.stereotype.Component;

@Component
public class TeamGroupSyncOneTimeJobHandler {
	
	public void runTeamGroupSyncOneTimeJob(Long companyId, Long teamId) {
		 
		TeamService teamService = BeanCreator.getBean(TeamService.class);
		 
		teamService.syncTeamMembersWithJiraGroups(companyId, teamId);
	 
	}

}
