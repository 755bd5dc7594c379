/*
 * Declares per-company storage of a SlackTeam integration and of the SlackUser records linked to
 * application users. A SlackUser can be found by user ID, by channel ID, or by email together with
 * a chat user string. A batch of them can be fetched for a list of User entities. getSlackUserIDs
 * takes and returns String IDs. Two delete methods remove either the team mapping or a single
 * user's mapping.
 */
package com.lantetia.apps.persistence.dao.slack;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.vo.slack.SlackTeam;
import com.lantetia.apps.vo.slack.SlackUser;

import java.util.List;

public interface SlackDao {

    SlackTeam getSlackTeam(Long companyId);

    Boolean isIntegrationExist(Long companyId);

    SlackTeam saveSlackTeam(Long companyId, SlackTeam slackTeam);

    SlackTeam getSlackTeamById(Long companyId, Long teamId);

    void addSlackUsers(Long companyId, List<SlackUser> slackUser);

    SlackUser addSlackUser(Long companyId, SlackUser slackUser);

    List<SlackUser> getSlackUsers(Long companyId, List<User> users);

    SlackUser getSlackUser(Long companyId, Long userId);

    SlackUser updateSlackUser(Long companyId, SlackUser updatedUser);

    List<String> getSlackUserIDs(Long companyId, List<String> slackUserIds);

    void deleteSlackMapping(Long companyId, SlackTeam slackTeam);

    List<SlackUser> getSlackUsers(Long companyId);

    SlackUser getSlackUserByChannel(Long companyId, String channelId);

    boolean isUpraiseUser(Long companyId, String email, String slackUser);

    void deleteSlackUserMapping(Long companyId, Long userId);

    SlackUser getUpraiseUser(Long companyId, String email, String slackUser);
}
