/*
 * Server-side user service that reuses the shared user logic of its superclass and adds Jira group
 * syncing of team membership. setJiraGroupSyncedTeams rewrites a user's team set so that
 * group-linked teams stay only when the user belongs to one of the team's Jira groups, and, for
 * new users, adds group-synced teams they qualify for. userBelongsToOneOfTeamsGroup does the
 * membership check through JiraService.
 */
package com.lantetia.apps.server.service.directory.impl;

import com.lantetia.apps.persistence.dao.directory.ProfileAttributeDao;
import com.lantetia.apps.persistence.dao.directory.RoleDao;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.directory.UserProfileAttributeDao;
import com.lantetia.apps.persistence.dao.directory.UserProfileAttributeHistoryDao;
import com.lantetia.apps.persistence.dao.history.HistoryRevisionDao;
import com.lantetia.apps.persistence.dao.settings.SettingDao;
import com.lantetia.apps.persistence.dao.view.ViewDao;
import com.lantetia.apps.persistence.entity.directory.ProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeOption;
import com.lantetia.apps.persistence.entity.directory.ProfileAttributeSection;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttribute;
import com.lantetia.apps.persistence.entity.directory.UserProfileAttributeHistory;
import com.lantetia.apps.persistence.entity.history.HistoryRevision;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.persistence.entity.view.View;
import com.lantetia.apps.service.attachment.FileStoreService;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.service.directory.DesignationService;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserExportService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.directory.impl.AbstractUserServiceImpl;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.external.AdfRenderService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.vo.UserVo;

import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class UserServiceImpl extends AbstractUserServiceImpl implements UserService {

    /**
     * Collaborators are injected and handed to the superclass constructor; the executor is the one
     * qualified as forkJoinExecutor.
     */
    @Inject
    public UserServiceImpl(AuthenticationContext authenticationContext, UserDao<User> dao,
                           RoleDao<Role> roleDao, I18n i18n, JiraService jiraService,
                           ProfileAttributeDao<ProfileAttribute, ProfileAttributeSection, ProfileAttributeOption>
                                   profileAttributeDao, UserProfileAttributeDao<UserProfileAttribute> userProfileAttribute, HistoryRevisionDao<HistoryRevision> historyRevisionDao,
                           UserProfileAttributeHistoryDao<UserProfileAttributeHistory> userProfileAttributeHistoryDao,
                           DesignationService desService, TeamService teamService, EventPublisherService eventPublisherService,
                           @Qualifier("forkJoinExecutor") Executor executor, UserExportService userExportService,
                           FileStoreService fileStore, RouteHelper routeHelper, SettingDao<Setting> settingDao,
                           AdfRenderService adfRenderService, ViewDao<View> viewDao) {
        super(authenticationContext, dao, roleDao, i18n, jiraService, profileAttributeDao, userProfileAttribute, historyRevisionDao,
                userProfileAttributeHistoryDao, desService, teamService, eventPublisherService, executor, userExportService, fileStore, settingDao, adfRenderService, viewDao);
    }

    /**
     * Mutates userVo in place. Example: given teams A (no groups) and B (groups, user not a
     * member), create=true, and a group-synced team C whose group the user is in: A is kept, B
     * dropped, C added, giving {A, C}.
     */
    @Override
    protected void setJiraGroupSyncedTeams(Long companyId, UserVo userVo, boolean create) {
        Set<Team> teams = new HashSet<>();
        // A null team set is treated as empty rather than failing.
        for(Team team: Optional.ofNullable(userVo.getTeams()).orElse(Collections.emptySet())) {
            // isBlank is tested first, so the group lookup runs only for teams with group data;
            // teams without groups are always kept.
            if (StringUtils.isBlank(team.getJiraGroups()) || userBelongsToOneOfTeamsGroup(team, userVo.getAccountId())) {
                teams.add(team);
            }
        }

        if (create) {
            // Only on creation are group-synced teams looked up, using the company ID carried by
            // userVo rather than the companyId parameter.
            List<Team> groupSynchedTeams = teamService.findAllGroupSyncedTeams(userVo.getCompanyId());
            for (Team team : groupSynchedTeams) {
                // Duplicates are detected by team ID, so a team already in the set is neither
                // checked again nor added twice, whatever Team's own equality does.
                boolean contains = teams.stream().anyMatch(ti -> team.getId().equals(ti.getId()));
                if (!contains) {
                    if (userBelongsToOneOfTeamsGroup(team, userVo.getAccountId())) {
                        teams.add(team);
                    }
                }
            }
        }

        // An empty result is stored as null, not as an empty set.
        if (teams.isEmpty()) {
            userVo.setTeams(null);
        } else {
            userVo.setTeams(teams);
        }
    }

    /**
     * jiraGroups must be non-null here and holds comma-separated Base64-encoded group names; each
     * entry is decoded with the platform default charset and tested in order, returning at the
     * first group that contains the user, so a member of the first of three groups costs one
     * lookup.
     */
    private boolean userBelongsToOneOfTeamsGroup(Team team, String userKey) {
        String[] teamGroups = team.getJiraGroups().split(",");
        for (String tGroup : teamGroups) {
            if (jiraService.isUserInGroup(null, userKey, new String(Base64.getDecoder().decode(tGroup)))) {
                return true;
            }
        }
        return false;
    }
}
