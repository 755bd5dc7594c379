/*
 * Supplies shared behaviour for Slack integration services. Slack app settings are read from
 * application properties at construction. The DAO, executor, i18n and other collaborators are
 * protected fields that this class never assigns, so any method that uses them depends on a
 * subclass setting them first. Most methods hand straight to the Slack DAO. notifyUser looks up
 * the company's Slack team, fills the message with recipients and the bot token, and passes it to
 * notifySlackUser, which is left to subclasses along with sendWelcomeMsg, getLogger and the other
 * interface methods not defined here.
 */
package com.lantetia.apps.service.slack;

import com.lantetia.apps.persistence.dao.slack.SlackDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.ApplicationPropertiesProvider;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.vo.slack.SlackMessage;
import com.lantetia.apps.vo.slack.SlackTeam;
import com.lantetia.apps.vo.slack.SlackUser;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractSlackIntegrationService implements SlackIntegrationService {
	protected Logger logger = LoggerFactory.getLogger(AbstractSlackIntegrationService.class);

	protected SlackDao slackDao;
	
	protected Executor executor;

	protected I18n i18n;

	protected UserService userService;

	protected CommonUtils commonUtils;
	
	protected JiraService jiraService;

	protected String clientId;
	protected String clientSecret;
	protected String outhSlackUrl;
	protected String slackTeamInfo;
	protected String slackUserUrl;
	protected String userLookByMail;

	/**
	 * Each setting is read once here, so a later change to a property is not seen by an existing
	 * instance.
	 */
	protected AbstractSlackIntegrationService(ApplicationPropertiesProvider applicationPropertiesProvider) {
		this.clientId = applicationPropertiesProvider.getValue("app.slack.clientId");
		this.clientSecret = applicationPropertiesProvider.getValue("app.slack.clientSecret");
		this.outhSlackUrl = applicationPropertiesProvider.getValue("app.slack.oauth.access");
		this.slackTeamInfo = applicationPropertiesProvider.getValue("app.slack.team.info");
		this.slackUserUrl = applicationPropertiesProvider.getValue("app.slack.usersUrl");
		this.userLookByMail = applicationPropertiesProvider.getValue("app.slack.userLookupByMail");
	}

	@Override
	public Boolean isSIEnabled(Long companyId) {

		return slackDao.isIntegrationExist(companyId);
	}

	@Override
	@Transactional
	public List<SlackUser> getSlackUsers(Long companyId) {

		return slackDao.getSlackUsers(companyId);
	}

	@Override
	@Transactional
	public List<SlackUser> getSlackUsers(Long companyId, List<User> users) {
		List<SlackUser> usersFromdb = new ArrayList<SlackUser>();
		// An empty user list returns a new empty list without calling the DAO.
		if (!users.isEmpty())
			usersFromdb = slackDao.getSlackUsers(companyId, users);
		return usersFromdb;
	}

	@Override
	@Transactional
	public void notifyUser(List<String> slackUserIds, SlackMessage msg, long companyId) {
		SlackTeam team = slackDao.getSlackTeam(companyId);
		// When no Slack team is stored for the company, the message is dropped without any error.
		if(team!=null) {
			// The message is changed in place, so the caller's object keeps these recipient ids
			// and the bot token afterwards.
			msg.setSlackUserId(slackUserIds);
			msg.setValidationToken(team.getBotAccessToken());
			notifySlackUser(companyId,msg);
		}
		

	}

	@Override
	public void notifyUserByKey(List<String> usernames, SlackMessage msg, long companyId) {

	}

	protected SlackTeam parseSlackTeam(Long companyId, JsonNode teamInfo) {
		// Builds the team from the JSON node, then stamps the given company id on it.
		SlackTeam slackTeam = new SlackTeam(teamInfo);
		slackTeam.setCompanyId(companyId);
		return slackTeam;
	}

	@Override
	public CompletableFuture<Boolean> mapSlackUser(SlackTeam team) {
		return null;
	}

	protected abstract void sendWelcomeMsg(Long companyId, SlackUser slackUser);

	protected abstract Logger getLogger();

	@Override
	public CompletableFuture<SlackTeam> getSlackTeam(Long companyId) {
		// The DAO lookup runs on the executor, so the calling thread is not blocked. The future
		// completes with whatever the DAO returns, null included.
		return CompletableFuture.supplyAsync(()->slackDao.getSlackTeam(companyId),executor);
	};

	@Override
	@Transactional
	public ServiceResponse<Boolean> deleteSlackMapping(Long companyId, User user, SlackTeam slackTeam) {
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		// Only admins may delete. Any other user gets a permission error, nothing is deleted and
		// no instance is set.
		if (user.isAdmin()) {
			slackDao.deleteSlackMapping(companyId, slackTeam);
			response.setInstance(true);
		} else {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions"));
		}
		return response;
	}
	
	
	@Override
	@Transactional
	public void deleteSlackUser(Long companyId, Long slackUserId) {
		slackDao.deleteSlackUserMapping(companyId, slackUserId);

	}
	
	@Override
	@Transactional
	public SlackUser getSlackUser(Long userId, Long companyId) {
		return slackDao.getSlackUser(companyId, userId);
	}

	@Override
	@Transactional
	public SlackUser getSlackUser(Long companyId, String slackUserId) {
		// The String id is resolved through the DAO's channel lookup, unlike the Long overload.
		return slackDao.getSlackUserByChannel(companyId, slackUserId);
	}

	@Override
	public String getClientId() {
		return this.clientId;
	}

	@Override
	public String getClientSecret() {
		return this.clientSecret;
	}

}
