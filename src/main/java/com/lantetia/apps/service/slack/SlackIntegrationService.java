/*
 * Declares what the Slack integration offers a company: registration and team lookups, mapping
 * between company users and Slack users, sending, updating and opening messages, dialogs and
 * views, choosing a channel, and handling an authorization state value. Several calls return a
 * CompletableFuture so callers may choose whether to wait. Messages can be sent either as a
 * SlackMessage with a company id or as a BlockMessage.
 */
package com.lantetia.apps.service.slack;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.vo.slack.BlockMessage;
import com.lantetia.apps.vo.slack.SlackMessage;
import com.lantetia.apps.vo.slack.SlackTeam;
import com.lantetia.apps.vo.slack.SlackUser;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.javatuples.Pair;

/**
 * Operations of a company's Slack integration.
 */
public interface SlackIntegrationService {

	/**
	 * Registers the Slack app for the company.
	 * @apiNote A CompletableFuture is returned so the caller can decide
	 * whether to block on the result.
	 */
	CompletableFuture<Boolean> register(Long companyId, String authCode);
	
	CompletableFuture<Boolean> updateSlackLink(Long companyId, Long userId);
	
	List<SlackUser> getSlackUsers(Long companyId);

	CompletableFuture<Boolean> mapSlackUser(SlackTeam slackTeam);

	Boolean isSIEnabled(Long companyId);
	
	CompletableFuture<SlackTeam> getSlackTeam(Long companyId);
	
	/**
	 * Returns the team directly, where getSlackTeam returns a future.
	 */
	SlackTeam getSlackTeamSync(Long companyId);
	
	List<SlackUser> getSlackUsers(Long companyId, List<User> users);

	void notifyUserByKey(List<String> usernames, SlackMessage msg, long companyId);

	ServiceResponse<Boolean> deleteSlackMapping(Long companyId, User user, SlackTeam slackTeam);

	/**
	 * Takes the user id first. The overload taking a String looks up by a Slack id instead.
	 */
	SlackUser getSlackUser(Long userId, Long companyId);

	void deleteSlackUser(Long companyId, Long userId);

	void notifyUser(List<String> slackUserIds, SlackMessage msg, long companyId);
	
	String getDecryptedData(String data);
	
	String getEncryptedData(String slackAuthorizationCodeVerifier);
	
	String getState(String cvKey, Long companyId);
	
	String getClientId();

	String getClientSecret();
	
	void notifySlackUser(Long companyId, SlackMessage msg);
	
	void  slackOpenDialog(String channel, String dialog, Long companyId);
	
	void updateChatMessage(Long companyId, SlackMessage msg);

	void sendMessageToUser(SlackMessage msg, Long companyId, Long userId);
	
	boolean isUpraiseUser(Long companyId, String channelId, String userEmail);
	
	void notifyMultiAppInstallation(Long companyId, String userId,String locale);

	boolean sendWelcomeMenu(Long companyId, String userId, String team);
	
	void notifySlackUser(BlockMessage blockMessage);
	
	void updateChatMessage(BlockMessage blockMessage);
	
	void slackViewOpen(BlockMessage slackJson);

	SlackUser getSlackUser(Long companyId, String slackUserId);

	List<Pair<String,String>> getPublicChannels(Long companyId,String nextCursor);
	
	Optional<Pair<String, String>> getSelectedSlackChannel(Long companyId);
	
	ServiceResponse<Boolean> updateSlackChannel(Long companyId, User user, String channelId, String channelName);
	
	/**
	 * deleteState, like getState, is scoped by company, while verifyState takes only the state
	 * string.
	 */
	void deleteState(String state,Long companyId);
	
	boolean verifyState(String state);
}
