package com.lantetia.apps.server.service.slack;

import com.lantetia.apps.persistence.dao.slack.SlackDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.ApplicationPropertiesProvider;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.slack.AbstractSlackIntegrationService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.vo.slack.BlockMessage;
import com.lantetia.apps.vo.slack.SlackMessage;
import com.lantetia.apps.vo.slack.SlackTeam;
import com.lantetia.apps.vo.slack.SlackUser;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.inject.Inject;

import org.javatuples.Pair;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Slack integration for this deployment; every operation returns a fixed result and contacts no
 * Slack service.
 */
@Component
public class SlackIntegrationServiceImpl extends AbstractSlackIntegrationService {

	@Inject
	public SlackIntegrationServiceImpl(SlackDao slackDao, UserService userService, CommonUtils commonUtils, JiraService jiraService,
			I18n i18n, ApplicationPropertiesProvider applicationPropertiesProvider, @Qualifier("forkJoinExecutor") Executor executor) {
		// The superclass constructor takes only the properties provider, so the other
		// collaborators are assigned to inherited fields directly.
		super(applicationPropertiesProvider);
		this.slackDao = slackDao;
		this.userService = userService;
		this.commonUtils = commonUtils;
		this.jiraService = jiraService;
		this.i18n = i18n;
		this.executor = executor;
	}

	/**
	 * Returns null rather than a future, so callers must not chain on the result.
	 */
	public CompletableFuture<Boolean> register(Long companyId, String code) {
		return null;
	}

	protected Logger getLogger() {
		return null;
	}

	public String getDecryptedData(String data) {
		return null;
	}

	public String getEncryptedData(String data) {
		return null;
	}

	public void notifySlackUser(Long companyId, SlackMessage slackMessage) {

	}

	protected void sendWelcomeMsg(Long companyId, SlackUser slackUser) {

	}

	public CompletableFuture<Boolean> updateSlackLink(Long companyId, Long userId) {
		return null;
	}

	public void slackOpenDialog(String payload, String channelId, Long companyId) {

	}

	public void updateChatMessage(Long companyId, SlackMessage slackMessage) {

	}

	public void sendMessageToUser(SlackMessage slackMessage, Long companyId, Long userId) {

	}

	/**
	 * Always false, so no Slack user is treated as linked to an application user.
	 */
	public boolean isUpraiseUser(Long companyId, String slackUserId, String slackTeamId) {
		return false;
	}

	public void notifyMultiAppInstallation(Long companyId, String slackUserId, String slackTeamId) {

	}

	public boolean sendWelcomeMenu(Long companyId, String slackUserId, String slackTeamId) {
		return false;
	}

	public void notifySlackUser(BlockMessage slackMessage) {

	}

	public void updateChatMessage(BlockMessage slackMessage) {

	}

	public void slackViewOpen(BlockMessage slackMessage) {

	}

	public SlackTeam getSlackTeamSync(Long companyId) {
		return null;
	}

	/**
	 * Always false, so every state value is rejected.
	 */
	public boolean verifyState(String secret) {
		return false;
	}

	public List<Pair<String, String>> getPublicChannels(Long companyId, String slackUserId) {
		return null;
	}

	/**
	 * Returns null rather than an empty Optional; callers must check for null before using it.
	 */
	public Optional<Pair<String, String>> getSelectedSlackChannel(Long companyId) {
		return null;
	}

	public ServiceResponse<Boolean> updateSlackChannel(Long companyId, User loggedInUser, String slackChannelName, String slackChannelId) {
		return null;
	}

	public String getState(String accountId, Long companyId) {
		return null;
	}

	public void deleteState(String state, Long companyId) {

	}
}
