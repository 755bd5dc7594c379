package com.lantetia.apps.rest.v1.objective;

import com.lantetia.apps.Annotations.IsFeatureEnabled;
import com.lantetia.apps.converter.config.AttachmentConverterConfig;
import com.lantetia.apps.converter.config.CustomFieldConverterConfig;
import com.lantetia.apps.converter.config.CustomFieldOptionConverterConfig;
import com.lantetia.apps.converter.config.KeyResultActionConverterConfig;
import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveCommentConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveGradeConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveHistoryConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UIActionConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.WatcherConverterConfig;
import com.lantetia.apps.enums.ActionsEnum;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.ObjectiveCommentEventEnum;
import com.lantetia.apps.persistence.entity.attachment.Attachment;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.KeyResultAction;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.rest.v1.attachment.AttachmentHelper;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.ObjectiveSearchService;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.util.StringSplitter;
import com.lantetia.apps.vo.UIAction;
import com.lantetia.apps.vo.ValidationResult;
import com.lantetia.apps.vo.objective.CommentFilter;
import com.lantetia.apps.vo.objective.HistoryFilter;
import com.lantetia.apps.vo.objective.KeyResultActionVo;
import com.lantetia.apps.vo.objective.KeyResultConfigurationVo;
import com.lantetia.apps.vo.objective.KeyResultFilter;
import com.lantetia.apps.vo.objective.KeyResultVo;
import com.lantetia.apps.vo.objective.ObjectiveCommentVo;
import com.lantetia.apps.vo.objective.ObjectiveHistoryVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.lantetia.apps.vo.objective.OkrProgressTrackResponse;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * The Class KeyResultResource.
 *
 */
@Component
@Path("/key-results")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class KeyResultResource {
	/** The logger. */
	private static Logger logger = LoggerFactory.getLogger(KeyResultResource.class);
	
	/** The authentication context. */
	private final AuthenticationContext authenticationContext;
	
	/** The key result service. */
	private final KeyResultService keyResultService;
	
	/** The objective service. */
	private final ObjectiveService objectiveService;
	
	/** The setting service. */
	private final SettingService settingService;
	
	/** The i18n. */
	private final I18n i18n;
	
	/** The user service. */
	private final UserService userService;
	
	/** The team service. */
	private final TeamService teamService;
	
	private final ObjectiveSearchService objSearchService;

	/**
	 * Instantiates a new key result resource.
	 *
	 * @param authenticationContext the authentication context
	 * @param keyResultService the key result service
	 * @param objectiveService the objective service
	 * @param settingService the setting service
	 * @param i18n the i 18 N
	 * @param userService the user service
	 * @param teamService the team service
	 * @param objSearchService ObjectiveSearchService
	 */
	@Inject
	public KeyResultResource(AuthenticationContext authenticationContext,
			KeyResultService keyResultService, ObjectiveService objectiveService,
			SettingService settingService, I18n i18n, UserService userService,TeamService teamService, 
			ObjectiveSearchService objSearchService) {
		this.authenticationContext = authenticationContext;
		this.keyResultService = keyResultService;
		this.objectiveService = objectiveService;
		this.settingService = settingService;
		this.i18n = i18n;
		this.userService = userService;
		this.teamService = teamService;
		this.objSearchService = objSearchService;
	}
	/**
	 * Retrieves KeyResult using ID.
	 *
	 * @param id the id
	 * @return Key Result Vo
	 */
	@GET
	@Path("/{id}")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response get(@PathParam("id") Long id) {
		// The user comes from the authentication context. The company id is taken from that user,
		// so the lookup is limited to the caller's company.
		Long companyId = authenticationContext.getUser().getCompanyId();
		User loggedInUser = authenticationContext.getUser();

		// The last argument to findById is false.
		ServiceResponse<KeyResult> response = keyResultService.findById(companyId, loggedInUser, id, false);

		return CommonUtils.getResponse(response);
	}

	/**
	 * Retrieves key result details using ID.
	 *
	 * @param id the id
	 * @return Key Result Details
	 */
	@GET
	@Path("/{id}/details")
	public Response getDetails(@PathParam("id") Long id) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		User loggedInUser = authenticationContext.getUser();

		// This endpoint is not guarded by @IsFeatureEnabled. The service is queried first, and the
		// disabled-feature message is added afterwards, so the caller still receives an error when
		// the feature is off.
		boolean enabled = settingService.isFeatureEnable(authenticationContext.getUser().getCompanyId(), "okr_enabled");

		// The nested converter configs decide which related parts are filled in on the returned
		// key result. A relation left without a config here is presumably left out of the
		// response.
		KeyResultConverterConfig krConverterConfig = new KeyResultConverterConfig();
		ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();

		objConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
		objConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
		objConverterConfig.setGradesConverterConfig(new ObjectiveGradeConverterConfig());
		TeamConverterConfig teamConfig = new TeamConverterConfig();
		teamConfig.setLabelConverterConfig(new LabelConverterConfig());
		objConverterConfig.setTeamConverterConfig(teamConfig);

		krConverterConfig.setObjectiveConverterConfig(objConverterConfig);
		krConverterConfig.setCreatedByUserConverterConfig(new UserConverterConfig());
		krConverterConfig.setModifiedByUserConverterConfig(new UserConverterConfig());
		krConverterConfig.setActionConverterConfig(new KeyResultActionConverterConfig());
		krConverterConfig.setUiActionConverterConfig(new UIActionConverterConfig());
		krConverterConfig.setWatcherConverterConfig(new WatcherConverterConfig());
		// The watcher config must be set before this getter is called. Reordering these two lines
		// would make getWatcherConverterConfig return null.
		krConverterConfig.getWatcherConverterConfig().setUserConverterConfig(new UserConverterConfig());

		ServiceResponse<KeyResult> response = keyResultService.findKeyResultDetails(companyId, id, loggedInUser , krConverterConfig);
		if (!enabled) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.feature.disabled.page.msg"));
		}
		return CommonUtils.getResponse(response);
	}

	/**
	 * Creates the.
	 *
	 * @param payload the payload
	 * @return the response
	 */
	@POST
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response add(String payload) {

		KeyResultVo keyResultVo = CustomObjectMapper.getObject(payload, KeyResultVo.class);

		if (keyResultVo != null) {

			Long companyId = authenticationContext.getUser().getCompanyId();
			User loggedInUser = authenticationContext.getUser();

			// A TO_DO key result is forced to a 0 to 1 range starting at 0, so it counts as either
			// done or not done. Any values the client sent are discarded. A null type throws
			// NullPointerException here.
			if (keyResultVo.getType().equals(KeyResultsEnum.TO_DO.getSelection())) {
				keyResultVo.setCurrentValue(0.0);
				keyResultVo.setTargetValue(1.0);
				keyResultVo.setOriginalValue(0.0);
			}

			// A new METRIC key result starts its current value at the original value. For example,
			// original 40 and target 100 starts the current value at 40, not at the client's
			// current value.
			if (keyResultVo.getType().equals(KeyResultsEnum.METRIC.getSelection())) {
				keyResultVo.setCurrentValue(keyResultVo.getOriginalValue());
			}

			ServiceResponse<KeyResult> response = keyResultService.add(companyId, loggedInUser, keyResultVo);

			if (response.hasAnyErrors()) {
				return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			}

			return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
		}
		// A body that cannot be parsed still returns 200 OK, with an error message in JSON. Only
		// updateKrWeight and updateConfidenceScore answer that case with 400.
		return Response.ok().entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
	}

	/**
	 * Delete.
	 *
	 * @param keyResultId the key result id
	 * @return the response
	 */
	@DELETE @Path("/{keyResultId}")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response delete(@PathParam("keyResultId") Long keyResultId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		ServiceResponse<Boolean> serviceResponse = keyResultService.delete(companyId, loggedInUser, keyResultId);

		Response res = null;
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}

		return res;
	}

	/**
	 * Update Key Result.
	 *
	 * @param payload the payload
	 * @param keyResultId the key result id
	 * @return the response
	 */
	@PUT @Path("/{id}")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response update(String payload,@PathParam("id") Long keyResultId) {

		KeyResultVo keyResultVo = CustomObjectMapper.getObject(payload, KeyResultVo.class);
		if (keyResultVo != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			ServiceResponse<KeyResult> response = keyResultService.update(companyId, loggedInUser, keyResultVo);

			if (response.hasAnyErrors()) {
				return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			}
			return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
		}
		return Response.ok().entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
	}

	/**
	 * Jira issues.
	 *
	 * @param objectiveId the objective id
	 * @return the response
	 */
	@GET @Path("/{id}/jira-issues")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getJiraIssues(@PathParam("id") Long objectiveId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		List<KeyResult> response = keyResultService.getJiraIssues(companyId, loggedInUser, objectiveId);

		return Response.ok(CustomObjectMapper.getJson(response)).build();
	}

	/**
	 * Adds the jira issues.
	 *
	 * @param payload the payload
	 * @param objectiveId the objective id
	 * @return the response
	 */
	@POST @Path("/{id}/jira-issues")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response addJiraIssues(String payload, @PathParam("id") Long objectiveId) {

		List<KeyResultVo> keyResultVoList = CustomObjectMapper.getObject(payload,
				new TypeReference<List<KeyResultVo>>() {});
		if (keyResultVoList != null) {

			Long companyId = authenticationContext.getUser().getCompanyId();
			User loggedInUser = authenticationContext.getUser();

			// Every entry's issue id is overwritten from its issueDetails before the service sees
			// the list. An issueId sent in the payload is therefore ignored, and one malformed
			// entry fails the whole request.
			setIssueIdFromIssueDetails(keyResultVoList);

			ServiceResponse<KeyResult> response = keyResultService.addJiraIssues(companyId, loggedInUser, keyResultVoList);

			if (response.hasAnyErrors()) {
				return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			}

			// The body is the ACCEPTED status object, but the HTTP status is 200. The key results
			// that were added are not returned.
			return Response.ok(Response.Status.ACCEPTED).build();
		}
		return Response.ok().entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
	}

	/**
	 * Sets the issue id from issue details.
	 *
	 * @param keyResultVoList the new issue id from issue details
	 */
	private void setIssueIdFromIssueDetails(List<KeyResultVo> keyResultVoList) {
		for (KeyResultVo keyResultVo : keyResultVoList) {
			keyResultVo.setIssueId(getIssueIdFromJson(keyResultVo.getIssueDetails()));
		}
	}

	/**
	 * Punch in.
	 *
	 * @param requestMap the request map
	 * @param id the id
	 * @param objectiveId the objective id
	 * @param krType the kr type
	 * @param viewableAll the viewable all
	 * @param users the users
	 * @param currentToDoValue the current to do value
	 * @param currentMetricValue the current metric value
	 * @param score the score
	 * @return the response
	 */
	@POST @Path("/punch-in")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response punchIn(Map<String, String> requestMap, @QueryParam("id") Long id, 
			@QueryParam("objectiveId") Long objectiveId, @QueryParam("krType") Long krType,
			@QueryParam("viewableAll") Boolean viewableAll, @QueryParam("users") String users, 
			@QueryParam("currentToDoValue") Boolean currentToDoValue, 
			@QueryParam("currentMetricValue") Double currentMetricValue, 
			@QueryParam("score") Double score) {

		Long companyId = authenticationContext.getUser().getCompanyId();
		User loggedInUser = authenticationContext.getUser();
		String comment = requestMap.get("comment");

		ServiceResponse<Boolean> serviceResponse = keyResultService.punchIn(companyId, loggedInUser, id, objectiveId, krType, 
				viewableAll, comment, users, currentToDoValue, currentMetricValue, score);

		Response res = null;
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}

		return res;
	}

	/**
	 * Adds the key result actions.
	 *
	 * @param payload the payload
	 * @param keyResultId the key result id
	 * @return the response
	 */
	@POST @Path("/{id}/actions")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response addKeyResultActions(String payload, @PathParam("id") Long keyResultId) {

		List<KeyResultActionVo> krActionVoList = CustomObjectMapper.getObject(payload,
				new TypeReference<List<KeyResultActionVo>>() {});
		if (krActionVoList != null) {
			// An empty array is rejected with a bare 400 and no body. A payload that cannot be
			// parsed falls through to the 200 error message below.
			if (krActionVoList.isEmpty()) {
				return Response.status(Response.Status.BAD_REQUEST).build();
			}
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();

			// Each action's issue id is rewritten from its issueDetails JSON, as in addJiraIssues.
			// The list is known to be non-empty here.
			setActionIssueIdFromIssueDetails(krActionVoList);
			ServiceResponse<List<KeyResultAction>> response = keyResultService.addJiraIssueActions(companyId, loggedInUser,
					keyResultId, krActionVoList);

			if (response.hasAnyErrors()) {
				return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			}
			return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
		}
		return Response.ok().entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
	}

	/**
	 * Gets the IssueId from issue details
	 *
	 * @param issueDetails the issue details
	 */
	private Long getIssueIdFromJson(String issueDetails) {
		JsonParser parser = new JsonParser();
		// The cast assumes the issue details text is a JSON object. A JSON array or primitive at
		// the top level throws ClassCastException here.
		JsonObject json = (JsonObject) parser.parse(issueDetails);
		// "id" takes precedence over "issueId". When both are present, "issueId" is never read.
		return json.get("id") != null ? json.get("id").getAsLong() : json.get("issueId").getAsLong();	
	}	

	/**
	 * Sets the IssueId from issue details
	 *
	 * @param keyResultVoList the new IssueId from issue details
	 */
	private void setActionIssueIdFromIssueDetails(List<KeyResultActionVo> keyResultVoList) {
		for (KeyResultActionVo keyResultActionVo : keyResultVoList) {
			keyResultActionVo.setIssueId(getIssueIdFromJson(keyResultActionVo.getIssueDetails()));
		}
	}

	/**
	 * Delete action.
	 *
	 * @param actionId the action id
	 * @return the response
	 */
	@DELETE @Path("/action/{actionId}")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response deleteAction(@PathParam("actionId") Long actionId) {

		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		ServiceResponse<Boolean> serviceResponse = keyResultService.deleteAction(companyId, loggedInUser, actionId);

		Response res = null;
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		return res;
	}

	/**
	 * Gets the actions.
	 *
	 * @param keyResultId the key result id
	 * @return the actions
	 */
	@GET @Path("/{id}/actions")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getActions(@PathParam("id") Long keyResultId) {

		Long companyId = authenticationContext.getUser().getCompanyId();
		List<KeyResultAction> response = keyResultService.getActions(companyId, keyResultId);
		return Response.ok(CustomObjectMapper.getJson(response)).build();
	}

	/**
	 * Gets the key result comments.
	 *
	 * @param keyResultId the key result id
	 * @param size the size
	 * @return the key result comments
	 */
	@GET @Path("/{keyResultId}/comments")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getKeyResultComments(@PathParam("keyResultId") Long keyResultId, @QueryParam("size") Integer size) {

		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		List<Long> sharedUserIds = new ArrayList<>();
		// Only the logged-in user's id is passed as a shared user, so the comment filter is scoped
		// to the caller.
		sharedUserIds.add(loggedInUser.getId());

		String sortBy = "created";
		Sort.Direction dir = Sort.Direction.ASC;
		// Comments come back oldest first by creation time.
		Sort sort = Sort.by(dir, sortBy);

		// A missing or zero size returns all comments on one page
		if (size == null || size == 0) {
			// Integer.MAX_VALUE as the page size fits all comments onto page 0, which is the only
			// page requested.
			size = Integer.MAX_VALUE;
		}

		PageRequest pageReq = PageRequest.of(0, size, sort);
		CommentFilter filter = CommentFilter.init().sharedUserIds(sharedUserIds).keyResultId(keyResultId).loggedInUserId(loggedInUser.getId()).build();
		ObjectiveCommentConverterConfig commentConverterConfig = new ObjectiveCommentConverterConfig();

		commentConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());

		Page<ObjectiveComment> page = keyResultService.getKeyResultComments(companyId, loggedInUser, pageReq, filter, commentConverterConfig);

		return Response.ok(CustomObjectMapper.getJson(page)).build();
	}


	/**
	 * Gets the grades.
	 *
	 * @param objectiveId the objective id
	 * @param keyResultId the key result id
	 * @return the grades
	 */
	@GET @Path("{objectiveId}/{keyResultId}/grades")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getGrades(@PathParam("objectiveId") Long objectiveId, @PathParam("keyResultId") Long keyResultId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		Response res = null;
		// Only the objective id is used to look up grades. keyResultId is ignored, so every key
		// result of an objective gets the same list. An objective with no grades returns a null
		// entity.
		Map<Long, List<ObjectiveGrade>> objectiveGrades = objectiveService.getGrades(companyId, Arrays.asList(objectiveId), loggedInUser);
		res = Response.ok().entity(CustomObjectMapper.getJson(objectiveGrades.get(objectiveId))).build();
		return res;
	}

	/**
	 * Adds a new Comment to a Key Result with KR ID.
	 *
	 * @param payload the payload
	 * @param keyResultId the key result id
	 * @return the response
	 */
	@POST @Path("/{keyResultId}/comments")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response addComment(String payload, @PathParam("keyResultId") Long keyResultId) {
		ObjectiveCommentVo objectiveCommentVo = CustomObjectMapper.getObject(payload, ObjectiveCommentVo.class);

		if (objectiveCommentVo != null) {
			Long companyId = authenticationContext.getUser().getCompanyId();
			User loggedInUser = authenticationContext.getUser();

			// The author and event are set on the server, so any user or event in the payload is
			// overwritten.
			objectiveCommentVo.setUser(loggedInUser);
			objectiveCommentVo.setEvent(ObjectiveCommentEventEnum.DEFAULT.getId());

			// The key result from the path replaces any key result in the payload. Only its id is
			// filled in.
			KeyResultVo kr = new KeyResultVo();
			kr.setId(keyResultId);
			objectiveCommentVo.setKeyResult(kr);

			ServiceResponse<ObjectiveComment> serviceResponse = objectiveService.addObjectiveComment(
					companyId, loggedInUser, objectiveCommentVo, Boolean.FALSE, true, true, true);

			if (serviceResponse.hasAnyErrors()) {
				return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
			}

			return Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		return Response.ok().entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
	}

	/**
	 * Update Comment.
	 *
	 * @param payload the payload
	 * @param keyResultId the key result id
	 * @param commentId the comment id
	 * @return the response
	 */
	@PUT @Path("/{keyResultId}/comments/{commentId}")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response updateComment(String payload, @PathParam("keyResultId") Long keyResultId, @PathParam("commentId") Long commentId) {
		ObjectiveCommentVo objectiveCommentVo = CustomObjectMapper.getObject(payload, ObjectiveCommentVo.class);

		if (objectiveCommentVo != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();

			// The key result from the path is attached, but commentId from the path is not
			// applied. The comment to update is identified by the payload.
			KeyResultVo kr = new KeyResultVo();
			kr.setId(keyResultId);
			objectiveCommentVo.setKeyResult(kr);

			ServiceResponse<ObjectiveComment> serviceResponse = objectiveService.updateObjectiveComment(companyId, loggedInUser, objectiveCommentVo);

			if (serviceResponse.hasAnyErrors()) {
				return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
			}

			return Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		return Response.ok().entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
	}

	/**
	 * Delete Comment.
	 *
	 * @param keyResultId the key result id
	 * @param commentId the comment id
	 * @return the response
	 */
	@DELETE @Path("/{keyResultId}/comments/{commentId}")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response deleteComment(
			@PathParam("keyResultId") Long keyResultId,
			@PathParam("commentId") Long commentId) {

		Long companyId = authenticationContext.getUser().getCompanyId();

		// keyResultId is not passed on. The comment is deleted by commentId alone.
		ServiceResponse<Boolean> serviceResponse = objectiveService.deleteObjectiveComment(companyId, commentId, authenticationContext.getUser());

		Response res = null;
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		return res;
	}

	/**
	 * Adds a new Jql Key Result.
	 *
	 * @param objectiveId the objective id
	 * @param title the title
	 * @param searchKey the search key
	 * @param weightage the weightage
	 * @return the response
	 */
	@POST @Path("/add-jql-kr/{objectiveId}")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response addJqlKeyResult(@PathParam("objectiveId") Long objectiveId, 
			@QueryParam("title") String title, @QueryParam("searchKey") String searchKey, @QueryParam("weightage") Long weightage) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		ServiceResponse<KeyResult> response = keyResultService.addJqlKeyResult(companyId, loggedInUser, objectiveId, title, searchKey, weightage);

		Response res = null;
		if (response.hasAnyErrors()) {
			res = Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
		}

		return res;
	}

	/**
	 * Adds a new Jql action.
	 *
	 * @param keyResultId the key result id
	 * @param title the title
	 * @param searchKey the search key
	 * @return the response
	 */
	@POST @Path("/add-jql-action/{keyResultId}")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response addJqlaction(@PathParam("keyResultId") Long keyResultId, 
			@QueryParam("title") String title, @QueryParam("searchKey") String searchKey) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		ServiceResponse<KeyResultAction> response = keyResultService.addJqlAction(companyId, loggedInUser, keyResultId, title, searchKey);

		Response res = null;
		if (response.hasAnyErrors()) {
			res = Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
		}

		return res;
	}

	/**
	 * Refresh Jql.
	 *
	 * @param keyResultId the key result id
	 * @return the response
	 */
	@POST @Path("/refresh-jql/{keyResultId}")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response refreshJql(@PathParam("keyResultId") Long keyResultId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		ServiceResponse<KeyResult> response = keyResultService.refreshJql(companyId, loggedInUser, keyResultId);

		Response res = null;
		if (response.hasAnyErrors()) {
			res = Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
		}

		return res;
	}

	/**
	 * Save Key Result Configuration.
	 *
	 * @param keyResultConfigVo the key result config vo
	 * @return the response
	 */
	@POST @Path("/configurations")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response saveKeyResultConfiguration(KeyResultConfigurationVo keyResultConfigVo) {

		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		ServiceResponse<Boolean> serviceResponse = keyResultService.saveKeyResultConfiguration(companyId, loggedInUser, keyResultConfigVo);

		Response res = null;
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}

		return res;
	}

	/**
	 * Retrieves Key Result History.
	 *
	 * @param keyResultId the key result id
	 * @return the response
	 */
	@GET
	@Path("/{id}/history")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getHistory(@PathParam("id") Long keyResultId) {

		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		// Reads all history entries as a single page, starting at page 0.
		PageRequest req = PageRequest.of(0, Integer.MAX_VALUE);
		HistoryFilter filter = HistoryFilter.init().keyResultId(keyResultId).build();
		ObjectiveHistoryConverterConfig objHistConfig = new ObjectiveHistoryConverterConfig();
		objHistConfig.setCustomFieldConverterConfig(new CustomFieldConverterConfig());

		ServiceResponse<Page<ObjectiveHistoryVo>> response = objSearchService.getHistory(companyId, loggedInUser, req, filter, objHistConfig);

		Response res = null;
		if (response.hasAnyErrors()) {
			res = Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
		}
		return res;
	}

	/**
	 * Save Kr Reminder.
	 *
	 * @param payload the payload
	 * @return the response
	 */
	@PUT @Path("/{id}/reminders")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response saveKrReminder(String payload) {

		KeyResultVo keyResultVo = CustomObjectMapper.getObject(payload, KeyResultVo.class);
		if (keyResultVo != null) {
			Long companyId = authenticationContext.getUser().getCompanyId();
			User loggedInUser = authenticationContext.getUser();

			ServiceResponse<KeyResult> response = keyResultService.saveKrReminder(companyId, loggedInUser, keyResultVo);

			if (response.hasAnyErrors()) {
				return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			}
			return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
		}
		return Response.ok().entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
	}

	/**
	 * Update Key Result Sequence.
	 *
	 * @param objectiveId the objective id
	 * @param krs the krs
	 * @return the response
	 */
	@PUT @Path("/{objectiveId}/update-kr-sequence")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response updateKrSequence(@PathParam("objectiveId") Long objectiveId, List<KeyResultVo> krs) {

		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		ServiceResponse<Boolean> response = keyResultService.updateKrSequence(companyId, loggedInUser, objectiveId, krs);

		if (response.hasAnyErrors()) {
			return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		}

		return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
	}

	/**
	 * Update KR Weight.
	 *
	 * @param payload the payload
	 * @return the response
	 */
	@PUT @Path("/{id}/weightage")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response updateKrWeight(String payload) {
		KeyResultVo krVo = CustomObjectMapper.getObject(payload, KeyResultVo.class);
		Response res = null;
		if (krVo != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();

			ServiceResponse<KeyResult> response = keyResultService.updateKrWeight(companyId, loggedInUser, krVo);

			if (response.hasAnyErrors()) {
				res = Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			} else {
				res = Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
			}
		} else {
			res = Response.status(Response.Status.BAD_REQUEST).entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
		}
		return res;
	}

	/**
	 * Upload attachments.
	 *
	 * @param krId the kr id
	 * @param sizes the sizes
	 * @return the response
	 */
	@POST @Path("/{id}/attachments")
	@IsFeatureEnabled(feature = "okr_enabled")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response uploadAttachment(@PathParam("id") Long krId, @QueryParam("sizes") String sizes, @Context HttpServletRequest request) {
		Map<String, List<Attachment>> res = new HashMap<>();
		// Blank sizes become null and are passed to the helper unchanged.
		List<Long> newSize = StringUtils.isNotBlank(sizes) ? StringSplitter.splitToLongList(sizes) : null;

		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		if (ServletFileUpload.isMultipartContent(request)) {
			try {
				// Upload only goes ahead when the key result and its objective both exist and the
				// caller can view the objective. Otherwise res stays empty and the response is
				// still 200.
				Optional<KeyResult> krOpt = keyResultService.findById(companyId, krId);
				ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
				objConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
				objConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
				// Shared users and teams are loaded into the objective because the view and delete
				// permission checks are run against it.
				Optional<Objective> objOpt = krOpt.isPresent() ? objectiveService.findById(companyId, krOpt.get().getObjective().getId(), objConverterConfig) : Optional.empty();
				if (objOpt.isPresent() && OkrPermission.hasViewObjectiveAccess(objOpt.get(), loggedInUser, userService, teamService)) {
					List<FileItem> files = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);

					res = AttachmentHelper.uploadAttachment(companyId, krId, "keyresult", files, newSize, request.getContextPath(), new AttachmentConverterConfig());
					// Each uploaded attachment is flagged with whether the caller may delete it. A
					// result with no "uploaded" key is treated as empty.
					for (Attachment attachment : res.getOrDefault("uploaded", Collections.emptyList())) {
						attachment.setCanDelete(OkrPermission.validateDeleteAttachmentPermissions(attachment, objOpt.get(), loggedInUser, userService, teamService));
					}
				}
			} catch (Exception ex) {
				logger.error("Error in uploadAttachment", ex);
			}
		}
		return Response.ok(CustomObjectMapper.getJson(res)).build();
	}

	/**
	 * List attachments.
	 *
	 * @param krId the kr id
	 * @param req the req
	 * @return the response
	 */
	@GET @Path("/{id}/attachments")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response listAttachments(@PathParam("id") Long krId, @Context HttpServletRequest req) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		List<Attachment> attachments = new ArrayList<>();
		Optional<KeyResult> krOpt = keyResultService.findById(companyId, krId);
		ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
		objConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
		objConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
		Optional<Objective> objOpt = krOpt.isPresent() ? objectiveService.findById(companyId, krOpt.get().getObjective().getId(), objConverterConfig) : Optional.empty();
		AttachmentConverterConfig attachmentConverterConfig = new AttachmentConverterConfig();
		attachmentConverterConfig.setCreatedByUserConverterConfig(new UserConverterConfig());
		// A missing key result, a missing objective, or no view access all give an empty list with
		// 200, so they cannot be told apart from a key result that has no attachments.
		if (objOpt.isPresent() && OkrPermission.hasViewObjectiveAccess(objOpt.get(), loggedInUser, userService, teamService)) {
			attachments = AttachmentHelper.listAttachments(companyId, "keyresult", krId, req.getContextPath(), attachmentConverterConfig);
			for (Attachment attachment : attachments) {
				attachment.setCanDelete(OkrPermission.validateDeleteAttachmentPermissions(attachment, objOpt.get(), loggedInUser, userService, teamService));
			}
		}
		return Response.ok(CustomObjectMapper.getJson(attachments)).build();
	}

	/**
	 * Delete attachment.
	 *
	 * @param krId the kr id
	 * @param attachmentId the attachment id
	 * @return the response
	 */
	@DELETE
	@Path("/{id}/attachments/{attachmentId}")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response deleteAttachment(@PathParam("id") Long krId, @PathParam("attachmentId") Long attachmentId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		Attachment attachment = AttachmentHelper.findById(companyId, attachmentId);

		// Deleting an attachment id that does not exist reports success, so repeating the call is
		// harmless.
		if (attachment == null) {
			return Response.ok(Boolean.TRUE).build();
		}

		Optional<KeyResult> krOpt = keyResultService.findById(companyId, krId);
		ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
		objConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
		objConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
		Optional<Objective> objOpt = krOpt.isPresent() ? objectiveService.findById(companyId, krOpt.get().getObjective().getId(), objConverterConfig) : Optional.empty();

		// The delete permission is checked against the objective of the key result in the path.
		// The attachment is not checked to belong to that key result.
		if (objOpt.isPresent() && OkrPermission.validateDeleteAttachmentPermissions(attachment, objOpt.get(), loggedInUser, userService, teamService)) {
			return AttachmentHelper.deleteAttachment(companyId, attachmentId);
		}
		ValidationResult result = new ValidationResult();
		String actionName = i18n.getText(ActionsEnum.DELETE.getName());
		result.addErrorMessage(i18n.getText("com.lantetia.apps.okrs.attachment.permission.error", new Object[]{actionName}));
		return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(result)).build();
	}

	/**
	 * Find all key results for add kr action dropdown.
	 *
	 * @param objectiveId the objective id
	 * @param issueId the issue id
	 * @return the response
	 */
	@GET @Path("/{objectiveId}/{issueId}/list")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response findKrListForLinkAsAnAction(@PathParam("objectiveId") Long objectiveId, @PathParam("issueId") Long issueId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		List<KeyResult> keyResult = keyResultService.findKrListForLinkAsAnAction(companyId, loggedInUser, objectiveId, issueId);
		return Response.ok(CustomObjectMapper.getJson(keyResult)).build();
	}

	/**
	 * Find all linked objective keyresults of the jira action.
	 *
	 * @param issueId the issue id
	 * @param page the page
	 * @return the jira link action keyresults
	 */
	@GET 
	@Path("/{issueId}/list")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response findKrListByIssueAction(
			@PathParam("issueId") Long issueId, 
			@QueryParam("pageNumber") @DefaultValue("0")Integer page) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		// The page size is fixed at 5, ordered by id ascending, so paging stays stable.
		Pageable req = PageRequest.of(page, 5, Sort.by(Sort.Direction.ASC,"id"));
		Page<KeyResult> response = keyResultService.findKrListByIssueAction(companyId, loggedInUser, issueId, req);
		return Response.ok(CustomObjectMapper.getJson(response)).build();
	}

	/**
	 * Gets the progress track data of a key result.
	 *
	 * @param krId the kr id
	 * @return the kr progress
	 */
	@GET 
	@Path("/{id}/progress-track-data")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getProgressTrackData(@PathParam("id") Long krId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		OkrProgressTrackResponse response = keyResultService.getProgressTrackData(companyId, loggedInUser, krId);
		return Response.ok(CustomObjectMapper.getJson(response)).build();
	}

	/**
	 * Gets the alignment tree of a key result.
	 *
	 * @param krId the kr id
	 * @return the alignment tree
	 */
	@GET
	@Path("/{id}/alignment-tree")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getAlignmentTree(@PathParam("id") Long krId) {
		Long companyId = authenticationContext.getUser().getCompanyId();

		User loggedInUser = authenticationContext.getUser();
		Map<String, Object> result = keyResultService.getAlignmentTree(companyId, loggedInUser, krId);
		return Response.ok().entity(CustomObjectMapper.getJson(result)).build();
	}

	/**
	 * Update Confidence Score.
	 *
	 * @param payload the payload
	 * @return the response
	 */
	@PUT
	@Path("/{id}/confidence-score")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response updateConfidenceScore(String payload) {

		KeyResultVo krVo  = CustomObjectMapper.getObject(payload, KeyResultVo.class);
		if (krVo != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();

			ServiceResponse<KeyResult> response = keyResultService.updateConfidenceScore(companyId, loggedInUser, krVo);

			// CommonUtils.getResponse builds the reply from the service response, as in get.
			return CommonUtils.getResponse(response);

		}
		// A payload that cannot be parsed returns 400 with the error message.
		return Response.status(Response.Status.BAD_REQUEST).entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
	}

	/**
	 * Gets count of key results for dashboard.
	 *
	 * @return the dashboard kr count
	 */
	@GET
	@Path("/gadget/count")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getDashboardKrCount() {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		long count = keyResultService.getDashboardKrCount(companyId, loggedInUser);
		return Response.ok(count).build();
	}

	/**
	 * Key Result Picker .
	 *
	 * @param query the query
	 * @param types the types
	 * @param checkUnit the check unit
	 * @param levelIdCsv the level id csv
	 * @param teamTypeObjLevels the team type obj levels
	 * @param teamIdCsv the team id csv
	 * @param objectivIdCsv the objectiv id csv
	 * @param unitsCsv the units csv
	 * @param statusIds the status ids
	 * @return the response
	 */
	@GET @Path("/picker")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response keyResultPicker(
			@QueryParam("query") String query, 
			@QueryParam("types") String types,
			@DefaultValue("false") @QueryParam("checkUnit") boolean checkUnit, 
			@QueryParam("levelIds") String levelIdCsv,
			@QueryParam("teamTypeObjLevels") String teamTypeObjLevels, 
			@QueryParam("teamIds") String teamIdCsv, 
			@QueryParam("objectivId") String objectivIdCsv, 
			@QueryParam("units") String unitsCsv,
			@QueryParam("statusIds") String statusIds) {

		Long companyId = authenticationContext.getUser().getCompanyId();
		User loggedInUser = authenticationContext.getUser();

		KeyResultFilter filter = KeyResultFilter.init().searchBy(query).types(types)
				.objectiveIds(objectivIdCsv).build();

		// A level, team, team-type or status filter is applied only when its CSV is non-blank. For
		// teams, the parsed list must also be non-empty.
		if (StringUtils.isNotBlank(levelIdCsv)) {
			List<Integer> levelIds = StringUtils.isNotBlank(levelIdCsv) ? StringSplitter.splitToIntegerList(levelIdCsv) : null;
			filter.setLevels(levelIds);
		}

		List<Long> teamIds = StringUtils.isNotBlank(teamIdCsv) ? StringSplitter.splitToLongList(teamIdCsv) : null;
		if (CollectionUtils.isNotEmpty(teamIds)) {
			filter.setTeams(teamIds);
		}

		if (StringUtils.isNotBlank(teamTypeObjLevels)) {
			filter.setTeamTypeObjLevels(StringSplitter.splitToLongList(teamTypeObjLevels));
		}

		// Units are split even when the CSV is null or blank, so the splitter's handling of that
		// input decides the filter value.
		List<Long> units = StringSplitter.splitToLongList(unitsCsv);

		filter.setCheckUnit(checkUnit);

		filter.setUnits(units);

		if (StringUtils.isNotBlank(statusIds)) {
			List<Integer> objStatusIds = StringUtils.isNotBlank(statusIds) ? StringSplitter.splitToIntegerList(statusIds) : null;
			filter.setStatuses(objStatusIds);
		}

		List<KeyResult> pickerData = keyResultService.searchKrPicker(companyId, loggedInUser, filter);

		return Response.ok().entity(CustomObjectMapper.getJson(pickerData)).build();
	}

	/**
	 * Get Obj Key Results  .
	 *
	 * @param id the id
	 * @param page the page
	 * @param maxResults the max results
	 * @param sortBy the sort by
	 * @param sortDirection the sort direction
	 * @return the response
	 */
	@GET @Path("/objectives/{id}/obj-kr-list")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getObjKeyResults(@PathParam("id") Long id,
			@QueryParam("pageNumber") @DefaultValue("0") Integer page, 
			@QueryParam("pageSize") @DefaultValue("5") Integer maxResults,
			@QueryParam("sortBy") String sortBy,
			@QueryParam("sortDirection") String sortDirection) {

		Long companyId = authenticationContext.getUser().getCompanyId();
		User loggedInUser = authenticationContext.getUser();

		// Defaults to the key results' stored order.
		if (StringUtils.isBlank(sortBy)) {
			sortBy = "indexNumber";
		}

		Sort.Direction dir = Sort.Direction.ASC;

		// An unrecognized sortDirection, such as "up", is ignored and the sort stays ascending.
		try {
			if (StringUtils.isNotBlank(sortDirection)) {
				dir = Sort.Direction.fromString(sortDirection);
			}
		} catch(IllegalArgumentException e) {
			logger.info("Ignore this exception");
		}

		Sort sort = Sort.by(dir, sortBy);

		// page and maxResults go straight into PageRequest. A negative page or a size below 1
		// makes PageRequest throw IllegalArgumentException.
		PageRequest req = PageRequest.of(page, maxResults, sort);

		KeyResultFilter filter = KeyResultFilter.init().addObjectiveId(id).build();

		Page<KeyResult> keyResults = keyResultService.getObjKeyResults(companyId, id, loggedInUser, filter, req);

		return Response.ok().entity(CustomObjectMapper.getJson(keyResults)).build();
	}

	/**
	 * To get the UIAction for the kr module
	 *
	 * @param krId the kr id
	 * @return the ui action
	 */
	@GET
	@Path("/{id}/ui-action")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getUiAction(@PathParam("id") Long krId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		UIAction action = keyResultService.getUIAction(companyId, loggedInUser, krId); 
		return Response.ok(CustomObjectMapper.getJson(action)).build();
	}

	/**
	 * Move KeyResult using ID
	 *
	 * @param id the id
	 * @param payload the payload
	 * @return Key Result Vo
	 */
	@PUT @Path("/{id}/move")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response moveKeyResult(@PathParam("id") Long id, String payload) { 

		// A body that cannot be parsed is not rejected here. The objective passed to the service
		// may then be null.
		ObjectiveVo objectiveVo = CustomObjectMapper.getObject(payload, ObjectiveVo.class);

		Long companyId = authenticationContext.getUser().getCompanyId();
		User loggedInUser = authenticationContext.getUser();

		ServiceResponse<KeyResult> response = keyResultService.moveKeyResult(companyId, loggedInUser, id, objectiveVo);

		if (response.hasAnyErrors()) {
			return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		}
		return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
	}

	/**
	 * 
	 * Refreshing progress if it is out of sync
	 *
	 * @param keyResultId, Key Result Id
	 * @return Response
	 */
	@GET
	@Path("/{id}/refresh-progress")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response refreshProgress(@PathParam("id") Long keyResultId) {
		// The company id comes straight from the authentication context rather than from the user
		// object used by most endpoints.
		Long companyId = authenticationContext.getCompanyId();
		User loggedInUser = authenticationContext.getUser();
		ServiceResponse<Boolean> response = keyResultService.refreshProgress(companyId, loggedInUser, keyResultId);
		if (response.hasAnyErrors()) {
			return Response.status(Response.Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(response.getValidationResult()))
					.build();
		}

		return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
	}

	/**
	 * Gets the custom fields of type key result
	 * @param isAdd whether the fields are requested for adding a key result
	 * @return the custom fields
	 */
	
	@GET
	@Path("/custom-fields")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getCustomFields(@QueryParam("isAdd") boolean isAdd) {
		Long companyId = authenticationContext.getCompanyId();
		CustomFieldConverterConfig config = new CustomFieldConverterConfig();
		config.setCustomFieldOptionConverterConfig(new CustomFieldOptionConverterConfig());
		// Only the company, the isAdd flag, Boolean.TRUE and the converter config are passed. The
		// fourth argument is null.
		List<CustomField> cfList = keyResultService.getKrCustomFields(companyId, isAdd, Boolean.TRUE, null, config);
		return Response.ok().entity(CustomObjectMapper.getJson(cfList)).build();
	}
	
	/**
	 * Return the Paginated list of Key Results which are Linked to 
	 * the Key Result with the id.
	 * @param id - Id of the Key Result to get the Linked Key Result.
	 * @param pageNumber - Page Number to return from the pagination
	 * @param pageSize - Number of Records per Page in pagination.
	 * @return the page of linked key results
	 */
	@GET
	@Path("/{id}/linkedKrList")
	public Response getLinkedKeyResults(@PathParam("id") Long id, @QueryParam("pageNumber") @DefaultValue("0") Integer pageNumber, 
			@QueryParam("pageSize") @DefaultValue("10") Integer pageSize) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		
		// Unboxing the pagination parameters is safe because both have defaults. A negative page,
		// or a size below 1, throws in PageRequest.of.
		int pageNo = pageNumber;
		int size = pageSize;
		
		PageRequest req = PageRequest.of(pageNo, size);
		Page<KeyResult> page = keyResultService.getLinkedKeyResults(companyId, loggedInUser, id, req);
		return Response.ok().entity(CustomObjectMapper.getJson(page)).build();
	} 
	
	/**
	 * Return the Paginated list of Key Results which are Linked to 
	 * the Key Result itself.
	 * @param id - Id of the Key Result to get the Parent Linked Key Result.
	 * @param pageNumber - Page Number to return from the pagination
	 * @param pageSize - Number of Records per Page in pagination.
	 * @return PAge<KeyResult>
	 */
	@GET
	@Path("/{id}/parentKrList")
	public Response getParentLinkedKeyResults(@PathParam("id") Long id, @QueryParam("pageNumber") @DefaultValue("0") Integer pageNumber, 
			@QueryParam("pageSize") @DefaultValue("10") Integer pageSize) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		int pageNo = pageNumber;
		int size = pageSize;
		
		PageRequest req = PageRequest.of(pageNo, size);
		Page<KeyResult> page = keyResultService.getParentLinkedKeyResults(companyId, loggedInUser, id, req);
		return Response.ok().entity(CustomObjectMapper.getJson(page)).build();
	}
	
	
}
