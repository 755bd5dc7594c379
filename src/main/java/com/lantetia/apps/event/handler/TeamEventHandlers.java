/*
 * Spring component that, when a team is deleted, takes that team's members off it through
 * TeamService. It builds a UserFilter on the deleted team's id, reads matching users from UserDao
 * 200 at a time and removes each user from the team before querying again.
 */
package com.lantetia.apps.event.handler;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.event.TeamDeleteEvent;
import com.lantetia.apps.event.TeamEventSource;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.vo.UserFilter;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.springframework.context.event.EventListener;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;

@Component
public class TeamEventHandlers {
	private final UserDao<User> userDao;
	private final TeamService teamService;

	@Inject
	public TeamEventHandlers(UserDao<User> userDao, TeamService teamService) {
		this.userDao = userDao;
		this.teamService = teamService;
	}

	/**
	 * This event will get registered as soon as TeamDeleteEvent is triggered
	 * 
	 * @param event
	 */
	@EventListener(TeamDeleteEvent.class)
	public void userEventListener(TeamDeleteEvent event) {
		TeamEventSource source = event.getTeamEventSource();
		// Without a source there are no company or team ids, so the event is ignored.
		if (source == null) return;

		Long companyId = source.getCompanyId();
		Long teamId = source.getTeamId();
		UserFilter userFilter = UserFilter.init()
				.teamIds(Arrays.asList(teamId))
				.build();
		
		// The request is never advanced past page 0, so each pass queries the first page again
		// after the previous batch's removals.
		Pageable request = PageRequest.of(0, 200);
		boolean paging = true;
		
		do {
			Page<User> users = userDao.findAll(companyId, userFilter, request, new UserConverterConfig());
			if (users.hasContent()) {
				removeTeam(companyId, teamId, users.getContent());
			}
			// A full page of 200 means more users may remain, so another pass runs. A short or
			// empty page, such as 50 or 0 users, ends the loop.
			paging = users.getContent().size() == request.getPageSize();
		} while (paging);
	}

	/**
	 * Makes one TeamService call per user, each scoped to the same company and team.
	 */
	private void removeTeam(Long companyId, Long teamId, List<User> users) {
		for (User user: users) {
			teamService.deleteUser(companyId, teamId, user.getId());
		}
	}
}
