/*
 * Connects a company to one Slack workspace and sends its messages. Every outbound Web API call
 * passes through the private slack method, which turns each failure into a null answer, so callers
 * check for null instead of catching exceptions. The bearer token is either the message's own
 * validation token or the workspace bot token that SlackDao stores per company. Registration and
 * user linking run asynchronously on the injected fork-join executor. OAuth state strings must go
 * through getState first, then verifyState, then deleteState, with TokenService as their only
 * store.
 */
package com.lantetia.apps.server.service.slack;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.dao.slack.SlackDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.token.Token;
import com.lantetia.apps.service.common.ApplicationPropertiesProvider;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.slack.AbstractSlackIntegrationService;
import com.lantetia.apps.service.slack.command.SlackCommandConstants;
import com.lantetia.apps.service.token.TokenService;
import com.lantetia.apps.util.AESEncryption;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.FeedbackPermission;
import com.lantetia.apps.vo.slack.Block;
import com.lantetia.apps.vo.slack.BlockMessage;
import com.lantetia.apps.vo.slack.SlackMessage;
import com.lantetia.apps.vo.slack.SlackTeam;
import com.lantetia.apps.vo.slack.SlackUser;
import com.lantetia.apps.vo.token.TokenVo;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.javatuples.Pair;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Slack integration for this deployment: calls the Slack Web API at the URLs of application properties (app.slack.*)
 * with the workspace's bot token, and keeps the workspace and user links through SlackDao. A call that fails (Slack
 * unreachable, or an answer without "ok") is logged and treated as nothing sent or found.
 */
@Component
public class SlackIntegrationServiceImpl extends AbstractSlackIntegrationService {

	/**
	 * Holds issued OAuth state strings under the Token.SLACK type between getState and
	 * deleteState.
	 */
	private final TokenService tokenService;
	private final String postMessageUrl;
	private final String updateMessageUrl;
	private final String dialogOpenUrl;
	private final String viewOpenUrl;
	private final String channelsUrl;
	/**
	 * This AES key is read once at construction and used for both directions of getEncryptedData
	 * and getDecryptedData. The OAuth state is therefore readable only with the same key.
	 */
	private final String encryptionKey;

	@Inject
	public SlackIntegrationServiceImpl(SlackDao slackDao, UserService userService, CommonUtils commonUtils, JiraService jiraService,
			I18n i18n, ApplicationPropertiesProvider applicationPropertiesProvider, @Qualifier("forkJoinExecutor") Executor executor,
			TokenService tokenService) {
		// The remaining assignments fill fields the base class declares. The endpoint URLs are
		// read from properties only here, so a property change needs a new bean.
		super(applicationPropertiesProvider);
		this.slackDao = slackDao;
		this.userService = userService;
		this.commonUtils = commonUtils;
		this.jiraService = jiraService;
		this.i18n = i18n;
		this.executor = executor;
		this.tokenService = tokenService;
		this.postMessageUrl = applicationPropertiesProvider.getValue("app.slack.postMessage");
		this.updateMessageUrl = applicationPropertiesProvider.getValue("app.slack.updateMessage");
		this.dialogOpenUrl = applicationPropertiesProvider.getValue("app.slack.dialogOpen");
		this.viewOpenUrl = applicationPropertiesProvider.getValue("app.slack.viewOpen");
		this.channelsUrl = applicationPropertiesProvider.getValue("app.slack.channelsUrl");
		this.encryptionKey = applicationPropertiesProvider.getValue("app.slack.encryption.key");
	}

	/**
	 * Exchanges the OAuth code for the workspace's tokens and stores the workspace.
	 */
	public CompletableFuture<Boolean> register(Long companyId, String code) {
		// The work runs on the executor, so the caller never blocks on Slack. The future completes
		// false when the code exchange fails, and true once the parsed workspace has been saved
		// for the company.
		return CompletableFuture.supplyAsync(() -> {
			MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
			form.add("client_id", clientId);
			form.add("client_secret", clientSecret);
			form.add("code", code);
			// No bearer token is sent here, because the exchange authenticates with the client id
			// and secret in the form. The form body makes slack post it URL-encoded.
			JsonNode answer = slack(outhSlackUrl, null, form);
			if (answer == null) {
				return false;
			}
			slackDao.saveSlackTeam(companyId, parseSlackTeam(companyId, answer));
			return true;
		}, executor);
	}

	protected Logger getLogger() {
		return logger;
	}

	/**
	 * Returns null instead of throwing on a bad key or malformed input. Callers must handle a null
	 * result.
	 */
	public String getDecryptedData(String data) {
		try {
			return AESEncryption.getDecryptedData(data, encryptionKey);
		} catch (Exception e) {
			getLogger().error("Error in getDecryptedData", e);
			return null;
		}
	}

	/**
	 * Returns null on failure. getState relies on this to skip storing a state it could not
	 * encrypt.
	 */
	public String getEncryptedData(String data) {
		try {
			return AESEncryption.getEncryptedData(data, encryptionKey);
		} catch (Exception e) {
			getLogger().error("Error in getEncryptedData", e);
			return null;
		}
	}

	/**
	 * The message's validation token takes precedence over the workspace bot token. Each recipient
	 * id is posted separately as the channel. A failed post only logs and returns null, so the
	 * loop continues with the next recipient.
	 */
	public void notifySlackUser(Long companyId, SlackMessage slackMessage) {
		// With no validation token and no stored workspace the token is null, and the post goes
		// out without an Authorization header.
		String token = slackMessage.getValidationToken() != null ? slackMessage.getValidationToken() : botToken(companyId);
		for (String channel : slackMessage.getSlackUserId()) {
			slack(postMessageUrl, token, message(channel, slackMessage));
		}
	}

	protected void sendWelcomeMsg(Long companyId, SlackUser slackUser) {
		SlackMessage welcome = new SlackMessage();
		// The greeting is the localized hello text followed by a space and the user's display
		// name.
		welcome.setText(i18n.getText("com.lantetia.apps.okr.slack.hello") + " " + slackUser.getUser().getDisplayName());
		welcome.addSlackUser(slackUser.getSlackUserID());
		notifySlackUser(companyId, welcome);
	}

	/**
	 * Looks the user's Jira mail up in the workspace and links the Slack member found to the user.
	 */
	public CompletableFuture<Boolean> updateSlackLink(Long companyId, Long userId) {
		// Completes false when the company has no workspace, the user is not found, or the Slack
		// lookup fails. Otherwise it links the member and sends a welcome message.
		return CompletableFuture.supplyAsync(() -> {
			SlackTeam team = slackDao.getSlackTeam(companyId);
			Optional<User> user = userService.findById(companyId, userId, new UserConverterConfig());
			if (team == null || !user.isPresent()) {
				return false;
			}
			MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
			// The lookup uses the mail Jira holds for the user's account, so the link only forms
			// when the Slack profile uses the same address.
			form.add("email", jiraService.getUserEmail(user.get().getAccountId(), companyId));
			JsonNode answer = slack(userLookByMail, team.getBotAccessToken(), form);
			if (answer == null) {
				return false;
			}
			JsonNode profile = answer.path("user").path("profile");
			// asText(null) gives null rather than an empty string when the profile lacks an email.
			// The id, by contrast, falls back to an empty string.
			SlackUser slackUser = new SlackUser(answer.path("user").path("id").asText(), profile.path("email").asText(null), user.get(), team);
			slackUser.setImageUrl24(profile.path("image_24").asText(null));
			slackUser.setImageUrl32(profile.path("image_32").asText(null));
			// The welcome goes to the record returned by addSlackUser, so it is sent only after
			// the link is stored.
			sendWelcomeMsg(companyId, slackDao.addSlackUser(companyId, slackUser));
			return true;
		}, executor);
	}

	/**
	 * Opens the dialog of the payload (trigger_id and dialog) with the workspace's bot token.
	 */
	public void slackOpenDialog(String payload, String channelId, Long companyId) {
		// The payload string is sent as-is as JSON, because it is not a MultiValueMap.
		slack(dialogOpenUrl, botToken(companyId), payload);
	}

	/**
	 * Only the first recipient id is used, as the channel of the message to edit. An empty
	 * recipient list makes get(0) throw. The ts value identifies which posted message Slack
	 * replaces.
	 */
	public void updateChatMessage(Long companyId, SlackMessage slackMessage) {
		String token = slackMessage.getValidationToken() != null ? slackMessage.getValidationToken() : botToken(companyId);
		ObjectNode body = message(slackMessage.getSlackUserId().get(0), slackMessage);
		body.put("ts", slackMessage.getTs());
		slack(updateMessageUrl, token, body);
	}

	public void sendMessageToUser(SlackMessage slackMessage, Long companyId, Long userId) {
		// Nothing is sent when the user has no Slack link. Otherwise the caller's message gains
		// the member id as an extra recipient.
		SlackUser slackUser = slackDao.getSlackUser(companyId, userId);
		if (slackUser != null) {
			slackMessage.addSlackUser(slackUser.getSlackUserID());
			notifySlackUser(companyId, slackMessage);
		}
	}

	public boolean isUpraiseUser(Long companyId, String slackUserId, String slackTeamId) {
		return slackDao.isUpraiseUser(companyId, slackUserId, slackTeamId);
	}

	/**
	 * Tells the Slack member that the workspace is already connected to this application.
	 */
	public void notifyMultiAppInstallation(Long companyId, String slackUserId, String slackTeamId) {
		// Nothing is sent when the company has no workspace or when its team id differs from the
		// one given.
		SlackTeam team = slackDao.getSlackTeam(companyId);
		if (team != null && team.getTeamId().equals(slackTeamId)) {
			SlackMessage message = new SlackMessage();
			message.setText("The Slack workspace " + team.getTeamName() + " is already connected.");
			message.addSlackUser(slackUserId);
			notifySlackUser(companyId, message);
		}
	}

	/**
	 * Sends a linked Slack member the leave menu; false when the member is not linked or Slack fails.
	 */
	public boolean sendWelcomeMenu(Long companyId, String slackUserId, String slackTeamId) {
		// This uses the linked member's own workspace bot token rather than botToken(companyId).
		// There is no validation-token fallback here.
		SlackUser slackUser = slackDao.getUpraiseUser(companyId, slackUserId, slackTeamId);
		if (slackUser == null) {
			return false;
		}
		BlockMessage menu = new BlockMessage();
		try {
			// The constant is formatted with the greeting and wrapped in brackets, so it parses as
			// a JSON array into a list of Block. A parse failure returns false and sends nothing.
			menu.setBlocks(CustomObjectMapper.getMapper().readValue("[" + String.format(SlackCommandConstants.LEAVE_ACTION_BLOCK_TEXT,
					i18n.getText("com.lantetia.apps.okr.slack.hello") + " " + slackUser.getUser().getDisplayName()), new TypeReference<List<Block>>() {}));
		} catch (Exception e) {
			getLogger().error("Error in sendWelcomeMenu", e);
			return false;
		}
		// The result is true only when Slack answered ok.
		return slack(postMessageUrl, slackUser.getSlackTeam().getBotAccessToken(), blocks(slackUserId, menu)) != null;
	}

	/**
	 * The block variants below use only the message's validation token, with no fallback to the
	 * workspace bot token. A null token sends the request unauthenticated.
	 */
	public void notifySlackUser(BlockMessage slackMessage) {
		for (String channel : slackMessage.getSlackUserId()) {
			slack(postMessageUrl, slackMessage.getValidationToken(), blocks(channel, slackMessage));
		}
	}

	public void updateChatMessage(BlockMessage slackMessage) {
		// As with the plain message, the first recipient is the channel and ts selects the message
		// to replace.
		ObjectNode body = blocks(slackMessage.getSlackUserId().get(0), slackMessage);
		body.put("ts", slackMessage.getTs());
		slack(updateMessageUrl, slackMessage.getValidationToken(), body);
	}

	public void slackViewOpen(BlockMessage slackMessage) {
		ObjectNode body = CustomObjectMapper.getMapper().createObjectNode();
		body.put("trigger_id", slackMessage.getTriggerId());
		// The whole BlockMessage is serialized as the view, so its JSON field names must match
		// Slack's view schema.
		body.set("view", CustomObjectMapper.getMapper().valueToTree(slackMessage));
		slack(viewOpenUrl, slackMessage.getValidationToken(), body);
	}

	public SlackTeam getSlackTeamSync(Long companyId) {
		return slackDao.getSlackTeam(companyId);
	}

	/**
	 * True when the state was issued by getState and not yet deleted.
	 */
	public boolean verifyState(String secret) {
		// The lookup passes no company id, because the state alone identifies the token. Blank
		// input is rejected before any lookup.
		return StringUtils.isNotBlank(secret) && tokenService.get(null, secret, Token.SLACK) != null;
	}

	/**
	 * The workspace's public channels as (id, name), read page by page; empty when Slack cannot be reached.
	 */
	public List<Pair<String, String>> getPublicChannels(Long companyId, String slackUserId) {
		// Reading starts with an empty cursor, which asks for the first page. Each answer's
		// next_cursor feeds the next request, and a missing or empty cursor ends the loop. For
		// example, three pages cost three calls. If the second call fails, only the first page's
		// channels are returned.
		List<Pair<String, String>> channels = new LinkedList<>();
		String cursor = "";
		do {
			MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
			form.add("types", "public_channel");
			form.add("exclude_archived", "true");
			form.add("cursor", cursor);
			JsonNode answer = slack(channelsUrl, botToken(companyId), form);
			if (answer == null) {
				break;
			}
			answer.path("channels").forEach(channel -> channels.add(Pair.with(channel.path("id").asText(), channel.path("name").asText())));
			cursor = answer.path("response_metadata").path("next_cursor").asText("");
		} while (!cursor.isEmpty());
		return channels;
	}

	/**
	 * The channel that receives shared feedback, as (name, id).
	 */
	public Optional<Pair<String, String>> getSelectedSlackChannel(Long companyId) {
		SlackTeam team = slackDao.getSlackTeam(companyId);
		// The pair order here is (name, id), the reverse of getPublicChannels. The result is empty
		// when there is no workspace or no stored channel.
		return team == null || team.getChannelId() == null ? Optional.empty() : Optional.of(Pair.with(team.getChannelName(), team.getChannelId()));
	}

	/**
	 * Stores the channel that receives shared feedback on the workspace; the "None" choice clears it.
	 */
	public ServiceResponse<Boolean> updateSlackChannel(Long companyId, User loggedInUser, String slackChannelName, String slackChannelId) {
		// The instance reports only whether a workspace exists. It is set even when the permission
		// check fails and nothing was saved, so callers must also check the error messages.
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		SlackTeam team = slackDao.getSlackTeam(companyId);
		if (!FeedbackPermission.hasManageSetting(loggedInUser)) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.manage.settings.permission.error"));
		} else if (team != null) {
			// The literal id "None" clears both the channel name and id. Any other id is stored
			// together with the given name.
			boolean none = "None".equals(slackChannelId);
			team.setChannelId(none ? null : slackChannelId);
			team.setChannelName(none ? null : slackChannelName);
			slackDao.saveSlackTeam(companyId, team);
		}
		response.setInstance(team != null);
		return response;
	}

	/**
	 * Issues an OAuth state, the encrypted "random-companyId-accountId", stored as a Slack token until deleteState.
	 */
	public String getState(String accountId, Long companyId) {
		// A server user has no company id; 0 stands for it so that the callback reads a number.
		String state = getEncryptedData(AESEncryption.randomAlphaNumeric(16) + "-" + (companyId == null ? 0L : companyId) + "-" + accountId);
		if (state != null) {
			// The state is stored only when encryption succeeded. A null state is returned to the
			// caller but never saved, so verifyState could not accept it.
			tokenService.save(companyId, new TokenVo(null, companyId, accountId, state, Token.SLACK));
		}
		return state;
	}

	public void deleteState(String state, Long companyId) {
		// This should be called after the callback so a state cannot be verified twice.
		tokenService.delete(companyId, state, Token.SLACK);
	}

	/**
	 * Returns null when the company has no stored workspace, which makes the following request go
	 * out without a bearer token.
	 */
	private String botToken(Long companyId) {
		SlackTeam team = slackDao.getSlackTeam(companyId);
		return team == null ? null : team.getBotAccessToken();
	}

	private static ObjectNode message(String channel, SlackMessage slackMessage) {
		// This edits the node the message returns. It sets the channel and moves the message's
		// "attachement" field to the "attachments" key Slack expects.
		ObjectNode body = slackMessage.getResponceObj();
		body.put("channel", channel);
		JsonNode attachments = body.remove("attachement");
		if (attachments != null) {
			body.set("attachments", attachments);
		}
		return body;
	}

	private static ObjectNode blocks(String channel, BlockMessage blockMessage) {
		// The text field is sent alongside the blocks. Slack shows it where blocks cannot be
		// rendered, such as in notifications.
		ObjectNode body = CustomObjectMapper.getMapper().createObjectNode();
		body.put("channel", channel);
		body.put("text", blockMessage.getText());
		body.set("blocks", CustomObjectMapper.getMapper().valueToTree(blockMessage.getBlocks()));
		return body;
	}

	/**
	 * Posts to a Slack Web API method (JSON, or a form for a MultiValueMap) and returns its answer, or null (logged)
	 * when Slack cannot be reached or does not answer "ok".
	 */
	private JsonNode slack(String url, String token, Object body) {
		// A new RestTemplate is built per call. A JsonNode body is serialized to a string first, a
		// String body goes unchanged as JSON, and a MultiValueMap goes as a form.
		try {
			HttpHeaders headers = new HttpHeaders();
			if (token != null) {
				headers.setBearerAuth(token);
			}
			headers.setContentType(body instanceof MultiValueMap ? MediaType.APPLICATION_FORM_URLENCODED
					: new MediaType(MediaType.APPLICATION_JSON, StandardCharsets.UTF_8));
			JsonNode answer = CustomObjectMapper.getMapper().readTree(
					new RestTemplate().postForObject(url, new HttpEntity<>(body instanceof JsonNode ? body.toString() : body, headers), String.class));
			// An answer without an ok field reads as false, so it is logged and treated as a
			// failure like an explicit error.
			if (!answer.path("ok").asBoolean()) {
				getLogger().error("Slack {} answered {}", url, answer);
				return null;
			}
			return answer;
		} catch (Exception e) {
			getLogger().error("Error calling Slack " + url, e);
			return null;
		}
	}
}
