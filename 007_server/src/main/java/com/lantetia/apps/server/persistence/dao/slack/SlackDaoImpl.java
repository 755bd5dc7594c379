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
 * Every method here returns a fixed empty result and touches no storage: lookups give null or
 * false, list queries give an empty list, and add, delete and mapping calls do nothing.
 */
@Component
@Transactional
public class SlackDaoImpl implements SlackDao {

    @Override
    public SlackTeam getSlackTeam(Long companyId) {
        return null;
    }


    @Override
    public Boolean isIntegrationExist(Long companyId) {
        // Always false, so callers relying on this will treat every company as having no
        // integration.
        return false;
    }

    @Override
    public SlackTeam saveSlackTeam(Long companyId, SlackTeam slackTeam) {
        return null;
    }

    @Override
    public SlackTeam getSlackTeamById(Long companyId, Long teamId) {
        return null;
    }

    @Override
    public void addSlackUsers(Long companyId, List<SlackUser> users) {

    }

    @Override
    public SlackUser addSlackUser(Long companyId, SlackUser user) {
        return null;
    }

    @Override
    public List<SlackUser> getSlackUsers(Long companyId, List<User> users) {
        // Returns an empty list whatever users are passed in, including null.
        return Collections.emptyList();
    }

    @Override
    public SlackUser getSlackUser(Long companyId, Long userId) {
        return null;
    }

    @Override
    public SlackUser updateSlackUser(Long companyId, SlackUser slackUser) {
        return null;
    }

    @Override
    public List<String> getSlackUserIDs(Long companyId, List<String> accoundIds) {
        return Collections.emptyList();
    }

    @Override
    public void deleteSlackMapping(Long companyId, SlackTeam slackTeam) {

    }

    @Override
    public void deleteSlackUserMapping(Long companyId, Long slackUserId) {

    }

    @Override
    public List<SlackUser> getSlackUsers(Long companyId) {
        return Collections.emptyList();
    }

    @Override
    public boolean isUpraiseUser(Long companyId, String slackUserId, String slackTeamId) {
        return false;
    }

    @Override
    public SlackUser getUpraiseUser(Long companyId, String slackUserId, String slackTeamId) {
        return null;
    }

    @Override
    public SlackUser getSlackUserByChannel(Long companyId, String slackUserId) {
        return null;
    }
}
