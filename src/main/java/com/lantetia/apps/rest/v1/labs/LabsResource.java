/*
 * Serves the /labs endpoints that connect a company to Confluence, Slack and Tempo. Authenticated
 * calls read the company and user from AuthenticationContext, while the @IgnoreAuth Slack
 * callbacks identify users by Slack ids or take the company from a decrypted state value. Slack
 * installation uses an encrypted state: getSlackConfig returns one from the service, and
 * afterAddToSlack verifies and decrypts the state it receives before registering. Interactive
 * Slack payloads are reduced to a CommandType name and dispatched through SlackCommandFactory with
 * the shared executor. Service calls that return a CompletableFuture are awaited with get(), so
 * each response is sent only after that work has finished.
 */
package com.lantetia.apps.rest.v1.labs;

import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.rest.filter.IgnoreAuth;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.confluence.ConfluenceService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.slack.CommandType;
import com.lantetia.apps.service.slack.SlackIntegrationService;
import com.lantetia.apps.service.slack.command.Command;
import com.lantetia.apps.service.slack.command.SlackCommandFactory;
import com.lantetia.apps.service.tempo.TempoIntegrationService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.DirectoryPermission;
import com.lantetia.apps.vo.ValidationResult;
import com.lantetia.apps.vo.slack.SlackTeam;
import com.lantetia.apps.vo.slack.SlackUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Path("/labs")
public class LabsResource {
	protected Logger logger = LoggerFactory.getLogger(LabsResource.class);
	private final AuthenticationContext authenticationContext;
	private final ConfluenceService confluenceService;
    private final SlackIntegrationService slackIntegrationService;
    private final JiraService jiraService;
	private final RouteHelper routeHelper;
	private final UserService userService;
	private final Executor executor;
	private final EventPublisherService eventPublisherService;
	private final I18n i18n;
	private final TempoIntegrationService tempoService;

	/**
	 * The forkJoinExecutor bean is held only to hand to the Slack commands built in
	 * slackMessageAction.
	 */
	@Inject
	public LabsResource(AuthenticationContext authenticationContext, ConfluenceService confluenceService,
                        SlackIntegrationService slackIntegrationService, RouteHelper routeHelper,
                        UserService userService, JiraService jiraService,
                        @Qualifier("forkJoinExecutor") Executor executor, EventPublisherService eventPublisherService,
                        I18n i18n, TempoIntegrationService tempoService) {
		this.authenticationContext = authenticationContext;
		this.confluenceService = confluenceService;
        this.slackIntegrationService = slackIntegrationService;
        this.routeHelper = routeHelper;
        this.userService = userService;
        this.eventPublisherService = eventPublisherService;
        this.jiraService = jiraService;
        this.executor = executor;
        this.i18n = i18n;
        this.tempoService = tempoService;
    }

	@Path("/confluence-key")
	@GET
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getConfluenceKey() {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// The service reports failures through ServiceResponse rather than exceptions. In both
		// cases its instance is serialised as the body, with status 400 when errors exist.
		final ServiceResponse<Map<String, String>> response = confluenceService.getConfluenceKey(companyId, loggedInUser);

		if(response.hasAnyErrors()) {
			return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getInstance())).build();
		}

		return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
	}

	@Path("/slack-service/slack-event")
	@GET
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@IgnoreAuth
	public Response isSlackTeamPresent(@QueryParam("slackUserId") String slackUserId, @QueryParam("slackTeamId") String slackTeamId) throws IOException {
	    ObjectNode node = CustomObjectMapper.getMapper().createObjectNode();
	    // This endpoint skips authentication, so the company comes from the context alone rather
	    // than from a logged-in user, and the Slack ids come straight from the query string.
	    Long companyId = authenticationContext.getCompanyId();
		boolean upraiseUser = slackIntegrationService.isUpraiseUser(companyId, slackUserId, slackTeamId);
		node.put("isSlackUser", upraiseUser);
	    return Response.ok().entity(node).build();
    }

	@Path("/slack-service/notify-multi-integrations")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@IgnoreAuth
	public Response notifySlackUser(String payload) throws IOException {
		JsonNode jsonPayload = CustomObjectMapper.getMapper().readTree(payload);
		// Both slackUserId and slackTeamId must be present, because get() returns null for a
		// missing field and asText() would then throw.
		String slackUserId = jsonPayload.get("slackUserId").asText();
		String slackTeamId = jsonPayload.get("slackTeamId").asText();
		ObjectNode node = CustomObjectMapper.getMapper().createObjectNode();
		Long companyId = authenticationContext.getCompanyId();
		slackIntegrationService.notifyMultiAppInstallation(companyId, slackUserId, slackTeamId);

		// The body is always an empty JSON object, and the notification result is not reported.
		return Response.ok().entity(node).build();
	}

	@Path("/slack-service/welcome-leave-menu")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@IgnoreAuth
	public Response sendWelcomeMenu(String payload) throws IOException {
		JsonNode jsonPayload = CustomObjectMapper.getMapper().readTree(payload);
		String slackUserId = jsonPayload.get("slackUserId").asText();
		String slackTeamId = jsonPayload.get("slackTeamId").asText();
		Long companyId = authenticationContext.getCompanyId();
		// The payload has the same shape as in notifySlackUser, and the empty-object reply is sent
		// only after the menu call returns.
		slackIntegrationService.sendWelcomeMenu(companyId, slackUserId, slackTeamId);

		ObjectNode node = CustomObjectMapper.getMapper().createObjectNode();
		return Response.ok().entity(node).build();
	}

	@Path("/slack-service/authorize")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @IgnoreAuth
    public Response afterAddToSlack(@QueryParam("code") String code, @QueryParam("state") String secret) {
		// The state query parameter must both verify and decrypt; otherwise res stays null and
		// nothing is registered.
		boolean verifyState = slackIntegrationService.verifyState(secret);
		String decryptedData = slackIntegrationService.getDecryptedData(secret);
		Response res = null;
		if(decryptedData != null && verifyState){
			// The decrypted text is split on dashes and its second segment is parsed as the
			// company id, so a value of x-42 gives split[1] = 42. Text with fewer than two
			// segments would throw here.
			String[] split = decryptedData.split("-");
			Long companyId = Long.valueOf(split[1]);
			boolean siEnabled = slackIntegrationService.isSIEnabled(companyId);

			String route = routeHelper.getRouteWithoutContext(companyId);
			// Registration happens only when Slack integration is not yet enabled. A repeat
			// authorisation for an enabled company just gets 200 with no redirect.
			if (!siEnabled) {
				CompletableFuture<Boolean> register = slackIntegrationService.register(companyId, code);
				try {
					// Blocking on the future makes the redirect wait until registration finishes.
					// A failure is only logged, and the user is still redirected.
					register.get();
				} catch (Exception e) {
					logger.error(e.getMessage());
				}
				// The browser receives a 303 See Other to the app-settings page under the
				// company's route from RouteHelper.
				URI uri = UriBuilder.fromPath(route + "app-settings").build();
				Response result = Response.seeOther(uri).build();
				res = result;
			}else{
				res = Response.ok().build();
			}
		}
		return res;
	}

    @Path("/slack-service/message-action")
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces(MediaType.APPLICATION_JSON)
    @IgnoreAuth
    public Response slackMessageAction(@FormParam("payload") String payload) {
	    // Slack interactions arrive as form data with a JSON payload field. An empty or unparsable
	    // payload yields a bare 200 with no body.
	    Response res = Response.ok().build();
	    if(payload != null && payload.length() > 0) {
            JsonNode msgAction = null;
            try {
                msgAction = CustomObjectMapper.getMapper().readTree(payload);
            } catch (IOException e) {
                logger.error(e.getMessage());
            }
            logger.info("received request");
            res = Optional.ofNullable(msgAction)
                    .map(messageAction -> {
                        String blockId = "";
                        // The action name starts as the payload type. When an actions array is
                        // present it becomes the type plus the first action's value, so type
                        // block_actions with value approve gives block_actions_approve.
                        String actionName = messageAction.get("type").asText();
                        ArrayNode node = (ArrayNode) messageAction.get("actions");
                     	if(node !=null && node.isArray()) {
                     		JsonNode jsonNode = node.get(0);
                     		// block_id is optional and defaults to an empty string. It is copied
                     		// onto the payload later so the command can read it.
                     		blockId = Optional.ofNullable(jsonNode.get("block_id")).map(JsonNode::asText).orElse("");
                     		actionName = jsonNode.get("value").asText();
                        	actionName = messageAction.get("type").asText() + "_" + actionName;
                    	}

                        // view_submission survives unchanged only when no actions array was sent,
                        // and the view name is then taken from private_metadata instead.
                        if("view_submission".equals(actionName)) {
                        	actionName = getViewName(messageAction);
                        }

                        // The trimmed name is mapped to a CommandType. The factory's command is
                        // given the Slack service and the shared executor before it runs.
                        CommandType slackApiMethod = CommandType.fromString(actionName.trim());
                        Command command = SlackCommandFactory.getCommand(slackApiMethod)
                                .addSlackService(slackIntegrationService)
                                .addExecutor(executor);
                        // A deep copy is modified, so the parsed request tree is left untouched
                        // while block_id is added for the command.
                        ObjectNode mAction = (ObjectNode)messageAction.deepCopy();
                        mAction.put("block_id", blockId);
                        // Whatever execute returns becomes the 200 body. A null result empties the
                        // Optional and falls back to a bare 200.
                        return command.execute(mAction, eventPublisherService);

                    }).map(errors -> Response.ok().entity(errors).build())
                    .orElse(Response.ok().build());
        }
	    return res;
    }

    @Path("slack/get-slack-integration")
	@GET
    @Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSlackIntegration() {
		Long companyId = authenticationContext.getUser().getCompanyId();
		// Blocks until the team lookup completes. On interruption the interrupt flag is restored,
		// and on either exception the stack trace is printed and the team stays null.
		CompletableFuture<SlackTeam> slackTeam = slackIntegrationService.getSlackTeam(companyId);
		SlackTeam slackTeamResult = null;
		try {
			 slackTeamResult = slackTeam.get();
		}  catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		Response result = Response.ok().entity(slackTeamResult).build();
		return Response.ok().entity(result).build();
	}

	@Path("slack/get-slack-status")
	@GET
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getSlackStatus() {
		Long companyId = authenticationContext.getUser().getCompanyId();
		// Reports whether Slack integration is enabled for the caller's company as a bare boolean
		// body.
		Boolean siEnabled = slackIntegrationService.isSIEnabled(companyId);
		return Response.ok().entity(siEnabled).build();
	}

    @Path("slack/delete-slack-integration")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteSlackMapping() {
        Long companyId = authenticationContext.getUser().getCompanyId();
        Long userId = authenticationContext.getUser().getId();
        // The caller is reloaded with a config that includes role conversion before being passed
        // to deleteSlackMapping. If no user is found, the request is rejected with 400 and the
        // not-enough-permissions text.
        UserConverterConfig userConverterConfig = new UserConverterConfig(new RoleConverterConfig());
        Optional<User> userOpt = userService.findById(companyId, userId, userConverterConfig);
        Response result = null;
        if(userOpt.isPresent()) {
            User user = userOpt.get();
            CompletableFuture<SlackTeam> slackTeam = slackIntegrationService.getSlackTeam(companyId);
            SlackTeam slackTeamResult = null;
            try {
                // Waits for the team as getSlackIntegration does. After a failure slackTeamResult
                // stays null and is still passed to deleteSlackMapping.
                slackTeamResult = slackTeam.get();
            }  catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            final ServiceResponse<Boolean> serviceResponse = slackIntegrationService.deleteSlackMapping(companyId, user, slackTeamResult);
            if (serviceResponse.hasAnyErrors()) {
                result =  Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
            } else {
                // The body is the negation of the service's boolean, so an instance of true is
                // returned as false.
                result = Response.ok().entity(CustomObjectMapper.getJson(!serviceResponse.getInstance())).build();
            }
        } else {
        	result =  Response
					.status(Response.Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(i18n.getText("com.lantetia.apps.role.permissions.not.enough.permissions")))
					.build();
        }
        return result;
    }

	@Path("slack/config")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSlackConfig() {
		ObjectNode node = CustomObjectMapper.getMapper().createObjectNode();

		Long companyId = authenticationContext.getUser().getCompanyId();
		String accountId = authenticationContext.getUser().getAccountId();
		// The state comes from getState for the caller's account and company. When it is null the
		// reply is an empty object; otherwise it also carries baseUrl and clientId for the client.
		String encryptedData = slackIntegrationService.getState(accountId, companyId);
    	if(encryptedData != null) {
			node.put("state", encryptedData);
	    	node.put("baseUrl", routeHelper.getHostBaseUrl());
	    	node.put("clientId", slackIntegrationService.getClientId());
	    }

		return Response.ok().entity(node).build();
	}

    @Path("slack/slack-mapping/{accountId}")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSlackUserMapping(@PathParam("accountId") String accountId) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		User user = userService.findByAccountId(companyId, accountId, new UserConverterConfig());
		// Mapping status depends only on whether a SlackUser exists for the directory user found
		// by account id.
		SlackUser slackUser = slackIntegrationService.getSlackUser(user.getId(), companyId);

        ObjectNode res = CustomObjectMapper.getMapper().createObjectNode();
        String userEmail = jiraService.getUserEmail(accountId, companyId);

        res.put("isMapped",  slackUser == null ? Boolean.FALSE : Boolean.TRUE);
        // Double quotes are stripped from the returned email, so a quoted value such as "x" is
        // sent as x.
        userEmail = userEmail.replace("\"","");
        res.put("userEmail", userEmail);

        return Response.ok().entity(res).build();
    }
    
    @Path("slack/update-slack-mapping")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateSlackUserMapping(String accountIdString) {
		final User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		String accountId = "";
		Response res = null;
		
		try {
			// The body is expected to be a JSON object holding accountId. A parse failure leaves
			// accountId empty, a missing field makes it null, and either value is passed to the
			// lookup.
			accountId = Optional.ofNullable(CustomObjectMapper.getMapper().readTree(accountIdString))
							.map(userAccount -> userAccount.get("accountId"))
							.map(JsonNode::asText)
							.orElse(null);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		
		UserConverterConfig userConverterConfig = new UserConverterConfig(new UserConverterConfig());

		User user = userService.findByAccountId(companyId, accountId, userConverterConfig);
		// Changing a user's Slack link requires DirectoryPermission.validateEditUser to pass. An
		// unknown account returns 200 with false rather than an error.
		if (user != null) {
			if(!DirectoryPermission.validateEditUser(user, loggedInUser)) {
				final ValidationResult result = new ValidationResult();
				result.addErrorMessage(i18n.getText("com.lantetia.apps.core.edit.user.permission.error"));
				return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(result)).build();
			}
		}else {
			return Response.ok().entity(false).build();
		}
		
		SlackUser slackUser = slackIntegrationService.getSlackUser(user.getId(), companyId);
		// The endpoint toggles the link: an existing SlackUser is deleted and true is returned.
		// Otherwise updateSlackLink is awaited and its result returned, or false if it fails.
		if (slackUser != null) {
			slackIntegrationService.deleteSlackUser(companyId, slackUser.getId());
			res = Response.ok().entity(true).build();
		} else {
			CompletableFuture<Boolean> updateSlackLink = slackIntegrationService.updateSlackLink(companyId, user.getId());
			Boolean slackTeamResult = false;
			try {
				slackTeamResult = updateSlackLink.get();
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
			res = Response.ok().entity(slackTeamResult).build();
		}
		return res;
    }
    
    /**
     * Takes the part of view.private_metadata before the first tilde and appends _view_submission,
     * so feedback~12 gives feedback_view_submission. Missing metadata splits to a single empty
     * string and gives _view_submission.
     */
    private String getViewName(JsonNode node) {
    	String privateMetaData = Optional.ofNullable(node)
    			.map(n -> n.get("view"))
    			.map(n -> n.get("private_metadata"))
    			.map(JsonNode::asText)
    			.orElse("");
    	
    	String arr[] = privateMetaData.split("~");
    	return arr[0] + "_view_submission";
    }

	@Path("tempo/token")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response saveTempoToken(String payload) {
		final User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		String token = null;
		try {
			// A missing or unparsable token leaves token null, and it is still passed to
			// saveToken, which decides the outcome.
			token = Optional.ofNullable(CustomObjectMapper.getMapper().readTree(payload))
					.map(data -> data.get("token"))
					.map(JsonNode::asText)
					.orElse(null);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		final ServiceResponse<List<Setting>> response = tempoService.saveToken(companyId, loggedInUser, token);
		// CommonUtils.getResponse turns the ServiceResponse into the HTTP reply, as in
		// disableTempoIntegration.
		return CommonUtils.getResponse(response);
	}

	@Path("tempo/disable")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response disableTempoIntegration() {
		final User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// Disabling needs no request body, and the logged-in user is passed to the service along
		// with the company.
		final ServiceResponse<List<Setting>> response = tempoService.disableIntegration(companyId, loggedInUser);
		return CommonUtils.getResponse(response);
	}
}
