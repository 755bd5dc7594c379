package com.lantetia.apps.server.persistence.dao.slack;

import com.lantetia.apps.persistence.dao.slack.SlackDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.slack.SlackTeam;
import com.lantetia.apps.vo.slack.SlackUser;
import com.atlassian.activeobjects.tx.Transactional;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Every method here returns a fixed result and touches no storage: null for single objects, false
 * for checks, an empty list for collections, and nothing for the void operations.
 */
@Component
@Transactional
public class SlackDaoImpl implements SlackDao {


    /**
     * Gets the slack team.
     *
     * @param companyId the company id
     * @return the slack team
     */
    @Override
    public SlackTeam getSlackTeam(Long companyId) {
        // Callers get null whether or not a team was ever saved, so any result must be
        // null-checked before use.
        return null;
    }

    /**
     * Checks if is integration exist.
     *
     * @param companyId the company id
     * @return the boolean
     */
    @Override
    public Boolean isIntegrationExist(Long companyId) {
        // Always false, so code that gates on an existing integration will take its no-integration
        // path.
        return false;
    }

    /**
     * Save slack team.
     *
     * @param companyId the company id
     * @param slackTeam the slack team
     * @return the slack team
     */
    @Override
    public SlackTeam saveSlackTeam(Long companyId, SlackTeam slackTeam) {
        // The team passed in is not stored and not echoed back; null comes back instead.
        return null;
    }

    /**
     * Gets the slack team by id.
     *
     * @param companyId   the company id
     * @param slackTeamId the slack team id
     * @return the slack team by id
     */
    @Override
    public SlackTeam getSlackTeamById(Long companyId, Long slackTeamId) {
        // Null for every id pair, matching getSlackTeam.
        return null;
    }

    /**
     * Adds the slack users.
     *
     * @param companyId  the company id
     * @param slackUsers the slack users
     */
    @Override
    public void addSlackUsers(Long companyId, List<SlackUser> slackUsers) {

    }

    /**
     * Adds the slack user.
     *
     * @param companyId the company id
     * @param slackUser the slack user
     * @return the slack user
     */
    @Override
    public SlackUser addSlackUser(Long companyId, SlackUser slackUser) {
        // Returns null rather than the user passed in, so callers cannot chain on the result.
        return null;
    }

    /**
     * Gets the slack users.
     *
     * @param companyId  the company id
     * @param upraiseIds the upraise users
     * @return the slack users
     */
    @Override
    public List<SlackUser> getSlackUsers(Long companyId, List<User> upraiseIds) {
        // Collections.emptyList() is immutable; callers that add to the returned list will get
        // UnsupportedOperationException.
        return Collections.emptyList();

    }

    /**
     * Gets the slack user.
     *
     * @param companyId   the company id
     * @param upraiseUser the upraise user
     * @return the slack user
     */
    @Override
    public SlackUser getSlackUser(Long companyId, Long upraiseUser) {
        return null;
    }

    /**
     * Update slack user.
     *
     * @param companyId the company id
     * @param slackUser the slack user
     * @return the slack user
     */
    @Override
    public SlackUser updateSlackUser(Long companyId, SlackUser slackUser) {
        return null;
    }

    /**
     * Gets the slack user IDs.
     *
     * @param companyId the company id
     * @param accountId the account ids
     * @return the slack user IDs
     */
    @Override
    public List<String> getSlackUserIDs(Long companyId, List<String> accountId) {
        // Also an immutable empty list, whatever account ids are supplied, including null or an
        // empty list.
        return Collections.emptyList();
    }

    /**
     * Delete slack mapping.
     *
     * @param companyId the company id
     * @param slackTeam the slack team
     */
    @Override
    public void deleteSlackMapping(Long companyId, SlackTeam slackTeam) {

    }

    /**
     * Delete slack user mapping.
     *
     * @param companyId the company id
     * @param slackId   the slack id
     */
    @Override
    public void deleteSlackUserMapping(Long companyId, Long slackId) {

    }

    /**
     * Gets the slack users.
     *
     * @param companyId the company id
     * @return the slack users
     */
    @Override
    public List<SlackUser> getSlackUsers(Long companyId) {
        // Immutable empty list, the same as the overload that takes users.
        return Collections.emptyList();

    }

    /**
     * Checks if is upraise user.
     *
     * @param companyId    the company id
     * @param slackUserId  the slack user id
     * @param slackTeamId  the slack team id
     * @return true, if is upraise user
     */
    @Override
    public boolean isUpraiseUser(Long companyId, String slackUserId, String slackTeamId) {
        // Always false, so no Slack user ever maps to an Upraise user.
        return false;
    }

    /**
     * Gets the upraise user.
     *
     * @param companyId    the company id
     * @param slackUserId  the slack user id
     * @param slackTeamId  the slack team id
     * @return the upraise user
     */
    @Override
    public SlackUser getUpraiseUser(Long companyId, String slackUserId, String slackTeamId) {
        return null;
    }

    /**
     * Null for every channel, including a null or empty channel string.
     */
    @Override
    public SlackUser getSlackUserByChannel(Long companyId, String channel) {
        return null;
    }
}
