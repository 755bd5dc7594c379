/*
 * Provides a Spring-managed Slack integration service on top of the abstract Slack integration
 * base class. The constructor passes the application properties provider to the base and assigns
 * the Slack DAO, user, common-utility and Jira services to fields inherited from it. None of the
 * overridden operations here reads those fields or contacts Slack. The void methods return at
 * once, the boolean ones return false, and the rest return null, including the methods declared to
 * return futures, lists, an Optional and a service response.
 */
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

import javax.inject.Inject;

import org.javatuples.Pair;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class SlackIntegrationServiceImpl extends AbstractSlackIntegrationService {

	/**
	 * Only applicationPropertiesProvider goes through the superclass constructor. The other
	 * collaborators are set on inherited fields after it returns, so the base constructor cannot
	 * see them.
	 */
	@Inject
	public SlackIntegrationServiceImpl(SlackDao slackDao, UserService userService,
			CommonUtils commonUtils, JiraService jiraService, I18n i18n, ApplicationPropertiesProvider applicationPropertiesProvider) {
		super(applicationPropertiesProvider);
		this.slackDao = slackDao;
		this.userService = userService;
		this.commonUtils = commonUtils;
		this.jiraService = jiraService;
	}

	@Override
	protected Logger getLogger() {
		
		return null;
	}

	@Override
	public void notifySlackUser(Long companyId, SlackMessage slackMessage) {
		
		
	}

	@Override
	protected void sendWelcomeMsg(Long companyId, SlackUser slackUser) {
		
		
	}

	@Override
	public CompletableFuture<Boolean> register(Long companyId, String code) {
		
		return null;
	}

	@Override
	public CompletableFuture<Boolean> updateSlackLink(Long companyId, Long userId) {
		
		return null;
	}

	@Override
	public void slackOpenDialog(String payload, String channelId, Long companyId) {
		
		
	}

	@Override
	public void updateChatMessage(Long companyId, SlackMessage slackMessage) {
		
		
	}

	@Override
	public void sendMessageToUser(SlackMessage slackMessage, Long companyId, Long userId) {
		
		
	}

	/**
	 * Answers false for every company, Slack user id and Slack team id.
	 */
	@Override
	public boolean isUpraiseUser(Long companyId, String slackUserId, String slackTeamId) {
		
		return false;
	}

	@Override
	public String getDecryptedData(String data) {
		
		return null;
	}

	@Override
	public boolean sendWelcomeMenu(Long companyId, String slackUserId, String slackTeamId) {
		
		return false;
	}

	@Override
	public void notifyMultiAppInstallation(Long companyId, String slackUserId, String slackTeamId) {
		
		
	}

	@Override
	public void notifySlackUser(BlockMessage blockMessage) {
		
		
	}

	@Override
	public void updateChatMessage(BlockMessage blockMessage) {
		
		
	}

	@Override
	public void slackViewOpen(BlockMessage blockMessage) {
		
		
	}

	@Override
	public SlackTeam getSlackTeamSync(Long companyId) {
		
		return null;
	}

	@Override
	public List<Pair<String, String>> getPublicChannels(Long companyId, String slackUserId) {
		
		return null;
	}

	@Override
	public Optional<Pair<String, String>> getSelectedSlackChannel(Long companyId) {
		
		return null;
	}

	@Override
	public ServiceResponse<Boolean> updateSlackChannel(Long companyId, User loggedInUser, String slackChannelName, String slackChannelId) {
		
		return null;
	}

	@Override
	public String getEncryptedData(String data) {
		
		return null;
	}

	@Override
	public String getState(String accountId, Long companyId) {
		
		return null;
	}

	@Override
	public void deleteState(String state, Long companyId) {
		
		
	}

	/**
	 * Returns false for every secret, including null, so no state value passes this check.
	 */
	@Override
	public boolean verifyState(String secret) {
		
		return false;
	}	

}
