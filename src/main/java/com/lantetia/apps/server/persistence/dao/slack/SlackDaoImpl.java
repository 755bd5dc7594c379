/*
 * Persists one Slack workspace and the links between application users and Slack user ids through
 * ActiveObjects, turning every entity into a value object through toTeam and toUser before
 * returning it. Lookups either read a whole table or filter on one column and keep the first row,
 * so at most one team or link is reported per call. Writes pass uppercase column names to
 * ao.create, and the class is marked with the ActiveObjects @Transactional annotation so its calls
 * run inside a transaction.
 */
package com.lantetia.apps.server.persistence.dao.slack;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.dao.slack.SlackDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.server.converter.UserConverter;
import com.lantetia.apps.server.persistence.entity.slack.SlackTeamEntity;
import com.lantetia.apps.server.persistence.entity.slack.SlackUserEntity;
import com.lantetia.apps.vo.slack.SlackTeam;
import com.lantetia.apps.vo.slack.SlackUser;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.java.ao.DBParam;

import org.springframework.stereotype.Component;

/**
 * Stores the connected Slack workspace and the user links in ActiveObjects. This server has one company, so the
 * companyId arguments are accepted but never used in any query.
 */
@Component
@Transactional
public class SlackDaoImpl implements SlackDao {

    private final ActiveObjects ao;

    @Inject
    public SlackDaoImpl(ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public SlackTeam getSlackTeam(Long companyId) {
        // Reads every team row and reports only the first, so extra rows are never seen; an empty
        // table gives null, which isIntegrationExist relies on.
        SlackTeamEntity[] teams = ao.find(SlackTeamEntity.class);
        return teams.length > 0 ? toTeam(teams[0]) : null;
    }

    @Override
    public Boolean isIntegrationExist(Long companyId) {
        // True exactly when getSlackTeam finds at least one team row.
        return getSlackTeam(companyId) != null;
    }

    /**
     * A team without an id is created; for a stored team only the broadcast channel is updated.
     */
    @Override
    public SlackTeam saveSlackTeam(Long companyId, SlackTeam slackTeam) {
        SlackTeamEntity entity;
        // A null id marks a new team; channel id and channel name are not among the create
        // parameters, so a new row starts without them until a later save with the id set.
        if (slackTeam.getId() == null) {
            entity = ao.create(SlackTeamEntity.class, new DBParam("TEAM_ID", slackTeam.getTeamId()), new DBParam("TEAM_NAME", slackTeam.getTeamName()),
                    new DBParam("ACCESS_TOKEN", slackTeam.getAccessToken()), new DBParam("BOT_ACCESS_TOKEN", slackTeam.getBotAccessToken()),
                    new DBParam("BOT_USER_ID", slackTeam.getBotUserId()), new DBParam("WEB_HOOK_URL", slackTeam.getWebHookUrl()),
                    new DBParam("WEB_HOOK_CHANNEL", slackTeam.getWebHookChannel()));
        } else {
            // For a stored team only the channel id and name are copied, so changed tokens,
            // webhook values or team name in the argument are not written here.
            entity = ao.get(SlackTeamEntity.class, slackTeam.getId());
            entity.setChannelId(slackTeam.getChannelId());
            entity.setChannelName(slackTeam.getChannelName());
            entity.save();
        }
        // The result is rebuilt from the entity, so after a create it carries the generated
        // primary key.
        return toTeam(entity);
    }

    @Override
    public SlackTeam getSlackTeamById(Long companyId, Long teamId) {
        SlackTeamEntity entity = ao.get(SlackTeamEntity.class, teamId);
        // A null entity from ao.get is passed on as null instead of being converted.
        return entity == null ? null : toTeam(entity);
    }

    @Override
    public void addSlackUsers(Long companyId, List<SlackUser> users) {
        // Users are inserted one at a time in list order through addSlackUser, with no check for
        // an existing link.
        users.forEach(user -> addSlackUser(companyId, user));
    }

    @Override
    public SlackUser addSlackUser(Long companyId, SlackUser user) {
        // User and team are stored by id, so user.getUser() and user.getSlackTeam() must be
        // non-null and the team must already have an id; the returned value is read back from the
        // new row.
        return toUser(ao.create(SlackUserEntity.class, new DBParam("SLACK_USER_ID", user.getSlackUserID()),
                new DBParam("SLACK_USER_EMAIL", user.getSlackUserEmail()), new DBParam("IMAGE_URL_24", user.getImageUrl24()),
                new DBParam("IMAGE_URL_32", user.getImageUrl32()), new DBParam("USER_ID", user.getUser().getId()),
                new DBParam("SLACK_TEAM_ID", user.getSlackTeam().getId())));
    }

    @Override
    public List<SlackUser> getSlackUsers(Long companyId, List<User> users) {
        List<Long> ids = users.stream().map(User::getId).collect(Collectors.toList());
        // Loads every link and keeps those whose linked user id is among the given users; an empty
        // users list gives an empty result.
        return getSlackUsers(companyId).stream().filter(user -> ids.contains(user.getUser().getId())).collect(Collectors.toList());
    }

    @Override
    public SlackUser getSlackUser(Long companyId, Long userId) {
        // Returns the first link found for this user id, or null when none exists.
        return first(ao.find(SlackUserEntity.class, "USER_ID = ?", userId));
    }

    /**
     * Deletes the user's link and stores the given one.
     */
    @Override
    public SlackUser updateSlackUser(Long companyId, SlackUser slackUser) {
        // Removing every row for the user before re-adding keeps at most one row from this path,
        // and the new row gets a new primary key rather than the old one.
        ao.deleteWithSQL(SlackUserEntity.class, "USER_ID = ?", slackUser.getUser().getId());
        return addSlackUser(companyId, slackUser);
    }

    @Override
    public List<String> getSlackUserIDs(Long companyId, List<String> slackUserIds) {
        // Keeps, in stored order, the stored Slack ids that appear in the requested list, so
        // requested ids with no link are dropped.
        return getSlackUsers(companyId).stream().map(SlackUser::getSlackUserID).filter(slackUserIds::contains).collect(Collectors.toList());
    }

    @Override
    public void deleteSlackMapping(Long companyId, SlackTeam slackTeam) {
        // User rows point at a team through SLACK_TEAM_ID, so they are removed before the team
        // rows; the slackTeam argument is not consulted and every row of both tables is deleted.
        ao.delete(ao.find(SlackUserEntity.class));
        ao.delete(ao.find(SlackTeamEntity.class));
    }

    @Override
    public void deleteSlackUserMapping(Long companyId, Long slackUserId) {
        // Deletes by the primary key ID column, not by the Slack user id string.
        ao.deleteWithSQL(SlackUserEntity.class, "ID = ?", slackUserId);
    }

    @Override
    public List<SlackUser> getSlackUsers(Long companyId) {
        return Arrays.stream(ao.find(SlackUserEntity.class)).map(this::toUser).collect(Collectors.toList());
    }

    @Override
    public boolean isUpraiseUser(Long companyId, String slackUserId, String slackTeamId) {
        return getUpraiseUser(companyId, slackUserId, slackTeamId) != null;
    }

    @Override
    public SlackUser getUpraiseUser(Long companyId, String slackUserId, String slackTeamId) {
        SlackUser user = getSlackUserByChannel(companyId, slackUserId);
        // A link found by Slack user id counts only when its team's Slack team id equals the given
        // one; Objects.equals also treats two nulls as equal.
        return user != null && Objects.equals(user.getSlackTeam().getTeamId(), slackTeamId) ? user : null;
    }

    @Override
    public SlackUser getSlackUserByChannel(Long companyId, String slackUserId) {
        // Filters on the SLACK_USER_ID column and returns the first match or null.
        return first(ao.find(SlackUserEntity.class, "SLACK_USER_ID = ?", slackUserId));
    }

    private SlackUser first(SlackUserEntity[] users) {
        return users.length > 0 ? toUser(users[0]) : null;
    }

    private SlackUser toUser(SlackUserEntity entity) {
        // Each conversion builds a new UserConverterConfig and converts the linked team as well,
        // so a list of links converts the team once per row.
        SlackUser user = new SlackUser(entity.getSlackUserId(), entity.getSlackUserEmail(),
                UserConverter.userEntityToVo(entity.getUser(), new UserConverterConfig()), toTeam(entity.getSlackTeam()));
        user.setId(entity.getId());
        user.setImageUrl24(entity.getImageUrl24());
        user.setImageUrl32(entity.getImageUrl32());
        return user;
    }

    private SlackTeam toTeam(SlackTeamEntity entity) {
        // Copies every stored column, tokens and channel fields included, into a new value object.
        SlackTeam team = new SlackTeam();
        team.setId(entity.getId());
        team.setTeamId(entity.getTeamId());
        team.setTeamName(entity.getTeamName());
        team.setAccessToken(entity.getAccessToken());
        team.setBotAccessToken(entity.getBotAccessToken());
        team.setBotUserId(entity.getBotUserId());
        team.setWebHookUrl(entity.getWebHookUrl());
        team.setWebHookChannel(entity.getWebHookChannel());
        team.setChannelId(entity.getChannelId());
        team.setChannelName(entity.getChannelName());
        return team;
    }
}
