/*
 * Serves the key-result part of the OKR feature as a JSON REST resource under /key-results,
 * covering key results and their actions, comments, attachments, history, grades, picker searches
 * and linked lists. Each endpoint reads the caller and company from the injected
 * AuthenticationContext, turns path, query and body input into value objects, filters or page
 * requests, and passes the work to KeyResultService, ObjectiveService or ObjectiveSearchService.
 * Most write endpoints answer 400 with the ServiceResponse's ValidationResult when it has errors,
 * and 200 with the serialized instance otherwise. Attachment endpoints first load the key result's
 * objective and check permissions through OkrPermission before calling AttachmentHelper. The
 * instance fields are final service references set once in the constructor, so the resource keeps
 * no per-request state between calls.
 */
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
import javax.ws.rs.core.Response.Status;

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
import org.springframework.data.domain.Sort.Direction;
import org.springframework.stereotype.Component;

/**
 * Registered both as a Spring component and as a JAX-RS resource, so its dependencies come from
 * the constructor. JSON is the default media type for requests and responses; only
 * uploadAttachment overrides the consumed type, with multipart form data.
 */
@Component
@Path("/key-results")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public class KeyResultResource {

	// Static logger shared by all instances; only the attachment upload and the sort-direction
	// fallback in getObjKeyResults write to it.
	private static Logger logger = LoggerFactory.getLogger(KeyResultResource.class);
	
	// Source of the calling user for every request. Most endpoints call getUser() and take the
	// company id from that user, while refreshProgress and getCustomFields ask the context for the
	// company id directly.
	private final AuthenticationContext authenticationContext;
	private final KeyResultService keyResultService;
	private final ObjectiveService objectiveService;
	private final SettingService settingService;
	private final I18n i18n;
	private final UserService userService;
	private final TeamService teamService;
	private final ObjectiveSearchService objSearchService;

	// Constructor injection of all collaborators; none of them is checked for null here, so a
	// missing bean fails when the first endpoint uses it.
	@Inject
	public KeyResultResource(
			AuthenticationContext authenticationContext,
			final KeyResultService keyResultService,
			final ObjectiveService objectiveService,
			final SettingService settingService,
			final I18n i18n,
			final UserService userService,
			final TeamService teamService,
			final ObjectiveSearchService objSearchService) {

		this.authenticationContext = authenticationContext;
		this.keyResultService = keyResultService;
		this.objectiveService = objectiveService;
		this.settingService = settingService;
		this.i18n = i18n;
		this.userService = userService;
		this.teamService = teamService;
		this.objSearchService = objSearchService;
	}

	// Loads one key result scoped to the caller's company. The false flag is passed on to findById
	// unchanged, and CommonUtils.getResponse turns the ServiceResponse into the HTTP answer.
	@Path("/{id}")
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response get(@PathParam("id") Long id) {
		Long companyId = this.authenticationContext.getUser().getCompanyId();
		User loggedInUser = authenticationContext.getUser();
		ServiceResponse<KeyResult> response = keyResultService.findById(companyId, loggedInUser, id, false);
		return CommonUtils.getResponse(response);
	}

	// Unlike the other endpoints this one carries no feature annotation; it reads the okr_enabled
	// setting itself, so the lookup still runs when the feature is off.
	@Path("/{id}/details")
	@GET
	public Response getDetails(@PathParam("id") Long id) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		User loggedInUser = authenticationContext.getUser();
		boolean enabled = settingService.isFeatureEnable(authenticationContext.getUser().getCompanyId(), "okr_enabled");
		// Builds the converter configuration tree handed to findKeyResultDetails: the objective
		// with shared users, shared teams, grades and its team with labels, plus creator,
		// modifier, actions, UI actions and watchers with their users.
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
		// The watcher config must be set on the line above before this call, since
		// getWatcherConverterConfig() is dereferenced here.
		krConverterConfig.getWatcherConverterConfig().setUserConverterConfig(new UserConverterConfig());
		ServiceResponse<KeyResult> response = keyResultService.findKeyResultDetails(companyId, id, loggedInUser, krConverterConfig);
		// The check comes after the lookup, so a disabled feature still yields the loaded key
		// result, with a localized error message added that CommonUtils.getResponse then sees.
		if (!enabled) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.feature.disabled.page.msg"));
		}
		return CommonUtils.getResponse(response);
	}

	// Creates a key result from a raw JSON body; the type field decides which numeric values the
	// server overrides before the service validates and saves.
	@POST
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response add(String payload) {
		// A null result is treated as an unparseable payload and handled by the else branch.
		KeyResultVo keyResultVo = CustomObjectMapper.getObject(payload, KeyResultVo.class);
		if (keyResultVo != null) {
			Long companyId = authenticationContext.getUser().getCompanyId();
			User loggedInUser = authenticationContext.getUser();
			// getType() is dereferenced, so the payload must carry a type. A to-do key result is
			// reduced to a single unit of work: for example a body with current 5 and target 20 is
			// saved as current 0.0, target 1.0 and original 0.0.
			if (keyResultVo.getType().equals(KeyResultsEnum.TO_DO.getSelection())) {
				keyResultVo.setCurrentValue(0.0);
				keyResultVo.setTargetValue(1.0);
				keyResultVo.setOriginalValue(0.0);
			}
			// A metric key result always starts at its original value: original 30 and current 50
			// in the body become current 30.
			if (keyResultVo.getType().equals(KeyResultsEnum.METRIC.getSelection())) {
				keyResultVo.setCurrentValue(keyResultVo.getOriginalValue());
			}
			ServiceResponse<KeyResult> response = keyResultService.add(companyId, loggedInUser, keyResultVo);

			// Validation errors come back as 400 with the ValidationResult as JSON, success as 200
			// with the created key result.
			if (response.hasAnyErrors()) {
				return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			}
			return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
		} else {
			// An unparseable body still answers with status 200, carrying the error only in a
			// fixed JSON body.
			return Response.ok().entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
		}
	}

	// Deletes one key result in the caller's company; the service decides permissions and reports
	// problems through its ValidationResult, which becomes a 400 response.
	@Path("/{keyResultId}")
	@DELETE
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response delete(@PathParam("keyResultId") Long keyResultId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<Boolean> serviceResponse = keyResultService.delete(companyId, loggedInUser, keyResultId);
		Response res = null;
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		return res;
	}

	// The path id is not passed to the service; only the payload reaches it, so the key result
	// changed is the one the payload itself identifies.
	@Path("/{id}")
	@PUT
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response update(String payload, @PathParam("id") Long keyResultId) {
		KeyResultVo keyResultVo = CustomObjectMapper.getObject(payload, KeyResultVo.class);
		if (keyResultVo != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			ServiceResponse<KeyResult> response = keyResultService.update(companyId, loggedInUser, keyResultVo);
			if (response.hasAnyErrors()) {
				return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			}
			return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
		} else {
			return Response.ok().entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
		}
	}

	// The {id} segment is bound to objectiveId and handed to getJiraIssues as such, and the list
	// is returned as 200 with no error branch.
	@Path("/{id}/jira-issues")
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getJiraIssues(@PathParam("id") Long objectiveId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		List<KeyResult> response = keyResultService.getJiraIssues(companyId, loggedInUser, objectiveId);
		return Response.ok(CustomObjectMapper.getJson(response)).build();
	}

	// Accepts a JSON array of key results built from issues and adds them under the objective
	// named by the path segment.
	@Path("/{id}/jira-issues")
	@POST
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response addJiraIssues(String payload, @PathParam("id") Long objectiveId) {
		List<KeyResultVo> keyResultVoList = CustomObjectMapper.getObject(payload, new TypeReference<List<KeyResultVo>>() {});
		if (keyResultVoList != null) {
			Long companyId = authenticationContext.getUser().getCompanyId();
			User loggedInUser = authenticationContext.getUser();
			// Must run before the service call, because each value object's issue id is filled
			// from its issueDetails JSON here rather than sent by the client.
			setIssueIdFromIssueDetails(keyResultVoList);
			ServiceResponse<KeyResult> response = keyResultService.addJiraIssues(companyId, loggedInUser, keyResultVoList);
			if (response.hasAnyErrors()) {
				return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			}
			// Status.ACCEPTED is passed as the entity of Response.ok, so the status code is 200
			// and no serialized key result is returned.
			return Response.ok(Response.Status.ACCEPTED).build();
		} else {
			return Response.ok().entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
		}
	}

	// Mutates the given value objects in place; any entry whose issueDetails cannot be read makes
	// getIssueIdFromJson throw and aborts the whole request.
	private void setIssueIdFromIssueDetails(List<KeyResultVo> keyResultVoList) {
		for (KeyResultVo keyResultVo : keyResultVoList) {
			keyResultVo.setIssueId(getIssueIdFromJson(keyResultVo.getIssueDetails()));
		}
	}

	// Records a check-in on a key result: the comment comes from the JSON body map under the
	// "comment" key, while every other input arrives as a query parameter and is forwarded
	// unchanged to punchIn.
	@Path("/punch-in")
	@POST
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response punchIn(Map<String, String> requestMap, @QueryParam("id") Long id, @QueryParam("objectiveId") Long objectiveId,
			@QueryParam("krType") Long krType, @QueryParam("viewableAll") Boolean viewableAll, @QueryParam("users") String users,
			@QueryParam("currentToDoValue") Boolean currentToDoValue, @QueryParam("currentMetricValue") Double currentMetricValue, @QueryParam("score") Double score) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		User loggedInUser = authenticationContext.getUser();
		// A body without a "comment" key yields null here, which the service receives as the
		// comment.
		String comment = requestMap.get("comment");
		ServiceResponse<Boolean> serviceResponse = keyResultService.punchIn(companyId, loggedInUser, id, objectiveId, krType, viewableAll, comment, users, currentToDoValue,  currentMetricValue, score );
		Response res = null;
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		return res;
	}

	// Adds a JSON array of issue actions to the key result named in the path; each action's issue
	// id is derived from its issueDetails before the service call.
	@Path("/{id}/actions")
	@POST
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response addKeyResultActions(String payload, @PathParam("id") Long keyResultId) {
		List<KeyResultActionVo> krActionVoList = CustomObjectMapper.getObject(payload, new TypeReference<List<KeyResultActionVo>>() {});
		if (krActionVoList != null) {
			// An empty array is rejected with a bare 400 and no body, while an unparseable body
			// falls to the 200 error branch below.
			if(krActionVoList.isEmpty()) {
				return Response.status(Status.BAD_REQUEST).build();
			}
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			setActionIssueIdFromIssueDetails(krActionVoList);
			ServiceResponse<List<KeyResultAction>> response = keyResultService.addJiraIssueActions(companyId, loggedInUser, keyResultId, krActionVoList);
			if (response.hasAnyErrors()) {
				return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			}
			return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
		} else {
			return Response.ok().entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
		}
	}

	// Reads the issue id from an issue JSON object, preferring "id" over "issueId":
	// {"id":10001,"issueId":7} gives 10001, {"issueId":42} gives 42. The text must be a JSON
	// object, or the cast throws ClassCastException; with neither key present, get returns null
	// and getAsLong throws NullPointerException.
	private Long getIssueIdFromJson(String issueDetails) {
		JsonParser parser = new JsonParser();
		JsonObject json =  (JsonObject) parser.parse(issueDetails);
		return json.get("id") != null ? json.get("id").getAsLong() : json.get("issueId").getAsLong();
	}

	// Same in-place fill as setIssueIdFromIssueDetails, for action value objects.
	private void setActionIssueIdFromIssueDetails(List<KeyResultActionVo> keyResultVoList) {
		for (KeyResultActionVo keyResultActionVo : keyResultVoList) {
			keyResultActionVo.setIssueId(getIssueIdFromJson(keyResultActionVo.getIssueDetails()));
		}

	}

	// Deletes a single key-result action by its own id; the key result it belongs to is not part
	// of the path.
	@Path("/action/{actionId}")
	@DELETE
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response deleteAction(@PathParam("actionId") Long actionId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<Boolean> serviceResponse = keyResultService.deleteAction(companyId, loggedInUser, actionId);
		Response res = null;
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		return res;
	}

	// Lists the actions of a key result with no user passed to the service, only the company and
	// key-result id, and no error branch.
	@Path("/{id}/actions")
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getActions(@PathParam("id") Long keyResultId) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		List<KeyResultAction> response = keyResultService.getActions(companyId, keyResultId);
		return Response.ok(CustomObjectMapper.getJson(response)).build();
	}

	// Returns the key result's comments as a Spring Data page, oldest first.
	@Path("/{keyResultId}/comments")
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getKeyResultComments( @PathParam("keyResultId") Long keyResultId,
			@QueryParam("size") Integer size) {

		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		// The shared-user filter holds only the caller's id, and the same id is also set as the
		// logged-in user on the filter.
		List<Long> sharedUserIds = new ArrayList<>();
		sharedUserIds.add(loggedInUser.getId());
		String sortBy = "created";
		Direction dir  = Sort.Direction.ASC;
		Sort sort =  Sort.by(dir, sortBy);
		// A missing or zero size means "everything": size null or 0 becomes Integer.MAX_VALUE, so
		// page 0 holds all comments; size 10 gives the ten oldest.
		if (size == null || size == 0) size = Integer.MAX_VALUE;
		PageRequest pageReq = PageRequest.of(0, size, sort);
		CommentFilter filter = CommentFilter.init()
				.sharedUserIds(sharedUserIds)
				.keyResultId(keyResultId)
				.loggedInUserId(loggedInUser.getId())
				.build();

		// Shared users of each comment are converted as well, through a nested user converter
		// config.
		ObjectiveCommentConverterConfig commentConverterConfig = new ObjectiveCommentConverterConfig();
		commentConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
		
		Page<ObjectiveComment> page = keyResultService.getKeyResultComments(companyId, loggedInUser, pageReq,  filter, commentConverterConfig);
		return Response.ok(CustomObjectMapper.getJson(page)).build();
	}

	// The path has no leading slash, which JAX-RS treats the same as "/{objectiveId}/...". The
	// keyResultId segment is not used; grades are loaded for the objective only.
	@Path("{objectiveId}/{keyResultId}/grades")
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getGrades(@PathParam("objectiveId") Long objectiveId, @PathParam("keyResultId") Long keyResultId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		Response res = null;
		// getGrades works on a list of objectives and returns a map keyed by objective id, so the
		// single requested id is wrapped in a list and its entry taken back out.
		Map<Long, List<ObjectiveGrade>> objectiveGrades = objectiveService.getGrades(companyId, Arrays.asList(objectiveId),loggedInUser);
		res = Response.ok().entity(CustomObjectMapper.getJson(objectiveGrades.get(objectiveId))).build();
		return res;
	}

	// Adds a comment to a key result; author, event type and key result are set on the server,
	// overriding whatever the payload held for them.
	@Path("/{keyResultId}/comments")
	@POST
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response addComment(String payload, @PathParam("keyResultId") Long keyResultId) {
		ObjectiveCommentVo objectiveCommentVo = CustomObjectMapper.getObject(payload, ObjectiveCommentVo.class);
		if(objectiveCommentVo != null) {
			Long companyId = authenticationContext.getUser().getCompanyId();
			User loggedInUser = authenticationContext.getUser();
			// The author is always the caller and the event is the default comment event,
			// regardless of the body.
			objectiveCommentVo.setUser(loggedInUser);
			objectiveCommentVo.setEvent(ObjectiveCommentEventEnum.DEFAULT.getId());
			// Only the id is set on this stub key result; it ties the comment to the key result in
			// the path.
			KeyResultVo kr = new KeyResultVo();
			kr.setId(keyResultId);
			objectiveCommentVo.setKeyResult(kr);
			// The boolean flags are passed to addObjectiveComment unchanged; the objective service
			// does the saving for key-result comments too.
			ServiceResponse<ObjectiveComment> serviceResponse = objectiveService.addObjectiveComment(companyId, loggedInUser, objectiveCommentVo, Boolean.FALSE, true, true, true);
			if (serviceResponse.hasAnyErrors()) {
				return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
			}
			return Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		} else {
			return Response.ok().entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
		}
	}

	// The commentId path segment is not read; the comment to change is the one identified inside
	// the payload, while the key result comes from the path.
	@Path("/{keyResultId}/comments/{commentId}")
	@PUT
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response updateComment(String payload, @PathParam("keyResultId") Long keyResultId, @PathParam("commentId") Long commentId) {
		ObjectiveCommentVo objectiveCommentVo = CustomObjectMapper.getObject(payload, ObjectiveCommentVo.class);
		if(objectiveCommentVo != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			KeyResultVo kr = new KeyResultVo();
			kr.setId(keyResultId);
			objectiveCommentVo.setKeyResult(kr);
			ServiceResponse<ObjectiveComment> serviceResponse = objectiveService.updateObjectiveComment(companyId, loggedInUser, objectiveCommentVo);
			if (serviceResponse.hasAnyErrors()) {
				return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
			}
			return Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		} else {
			return Response.ok().entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
		}
	}

	// Only commentId and the caller are passed to the service; the keyResultId segment is not
	// used.
	@Path("/{keyResultId}/comments/{commentId}")
	@DELETE
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response deleteComment(@PathParam("keyResultId") Long keyResultId, @PathParam("commentId") Long commentId) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		ServiceResponse<Boolean> serviceResponse = objectiveService.deleteObjectiveComment(companyId, commentId, authenticationContext.getUser());
		Response res = null;
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		return res;
	}

	// Creates a key result under an objective from query parameters only: a title, a search key
	// and a weightage; the service builds and validates it.
	@Path("/add-jql-kr/{objectiveId}")
	@POST
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response addJqlKeyResult(@PathParam("objectiveId") Long objectiveId, @QueryParam("title") String title,
			@QueryParam("searchKey") String searchKey, @QueryParam("weightage") Long weightage) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<KeyResult> response = keyResultService.addJqlKeyResult(companyId, loggedInUser, objectiveId, title, searchKey, weightage);
		Response res = null;
		if (response.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
		}
		return res;
	}

	// Adds an action to a key result from a title and search key given as query parameters.
	@Path("/add-jql-action/{keyResultId}")
	@POST
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response addJqlaction(@PathParam("keyResultId") Long keyResultId, @QueryParam("title") String title, @QueryParam("searchKey") String searchKey) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<KeyResultAction> response = keyResultService.addJqlAction(companyId, loggedInUser, keyResultId, title, searchKey);
		Response res = null;
		if (response.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
		}
		return res;
	}

	// Recomputes a search-based key result on request and returns the updated key result, or 400
	// with the service's validation errors.
	@Path("/refresh-jql/{keyResultId}")
	@POST
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response refreshJql(@PathParam("keyResultId") Long keyResultId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<KeyResult> response = keyResultService.refreshJql(companyId, loggedInUser, keyResultId);
		Response res = null;
		if (response.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
		}
		return res;
	}

	// The body is bound to KeyResultConfigurationVo by the JAX-RS JSON provider rather than
	// CustomObjectMapper, so a malformed body is rejected before this method runs.
	@Path("/configurations")
	@POST
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response saveKeyResultConfiguration(KeyResultConfigurationVo keyResultConfigVo) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<Boolean> serviceResponse = keyResultService.saveKeyResultConfiguration(companyId, loggedInUser, keyResultConfigVo);
		Response res = null;
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		return res;
	}

	// Returns the full change history of one key result through the objective search service.
	@Path("/{id}/history")
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getHistory(@PathParam("id") Long keyResultId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// One page starting at 0 with Integer.MAX_VALUE entries and no sort, so every history
		// entry is requested at once and order is left to the service.
		PageRequest req = PageRequest.of(0, Integer.MAX_VALUE);
		HistoryFilter filter = HistoryFilter.init().keyResultId(keyResultId).build();
		ObjectiveHistoryConverterConfig objHistConfig = new ObjectiveHistoryConverterConfig();
		// Custom fields in history entries are converted too, through a nested custom-field
		// converter config.
		objHistConfig.setCustomFieldConverterConfig(new CustomFieldConverterConfig());
		ServiceResponse<Page<ObjectiveHistoryVo>> response = objSearchService.getHistory(companyId, loggedInUser, req, filter, objHistConfig);
		Response res = null;
		if (response.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
		}
		return res;
	}

	// The path id is not passed on; the reminder is saved for whichever key result the payload
	// names.
	@Path("/{id}/reminders")
	@PUT
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response saveKrReminder(String payload) {
		KeyResultVo keyResultVo = CustomObjectMapper.getObject(payload, KeyResultVo.class);
		if (keyResultVo != null) {
			Long companyId = authenticationContext.getUser().getCompanyId();
			User loggedInUser = authenticationContext.getUser();
			ServiceResponse<KeyResult> response = keyResultService.saveKrReminder(companyId, loggedInUser, keyResultVo);

			if (response.hasAnyErrors()) {
				return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			}
			return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
		} else {
			return Response.ok().entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
		}
	}

	// The list is bound by the JAX-RS provider and forwarded with the objective id; the service
	// sets the new order of the objective's key results.
	@Path("/{objectiveId}/update-kr-sequence")
	@PUT
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response updateKrSequence(@PathParam("objectiveId") Long objectiveId, List<KeyResultVo> krs) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<Boolean> response = keyResultService.updateKrSequence(companyId, loggedInUser, objectiveId, krs);
		if (response.hasAnyErrors()) {
			return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		}
		return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
	}

	// Unlike add and update, an unparseable body here answers 400 rather than 200.
	@Path("/{id}/weightage")
	@PUT
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response updateKrWeight(String payload) {
		KeyResultVo krVo = CustomObjectMapper.getObject(payload, KeyResultVo.class);
		Response res = null;
		if (krVo != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			ServiceResponse<KeyResult> response = keyResultService.updateKrWeight(companyId, loggedInUser, krVo);
			if (response.hasAnyErrors()) {
				res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			} else {
				res = Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
			}
		} else {
			res = Response.status(Status.BAD_REQUEST).entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
		}
		return res;
	}

	// Stores uploaded files as attachments of a key result, but only when the caller may view the
	// key result's objective; the answer is the map built by AttachmentHelper.
	@Path("/{id}/attachments")
	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response uploadAttachment(@PathParam("id") Long krId, @QueryParam("sizes") String sizes, @Context HttpServletRequest request) {
		// Starts as an empty map, so a request that is not multipart, lacks permission or fails
		// returns 200 with {}.
		Map<String, List<Attachment>> res = new HashMap<>();
		// A comma list such as "100,200" becomes [100, 200]; a blank or missing value becomes null
		// and is passed to the helper as is.
		List<Long> newSize = StringUtils.isNotBlank(sizes) ? StringSplitter.splitToLongList(sizes) : null;
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		if (ServletFileUpload.isMultipartContent(request)) {
			try {
				Optional<KeyResult> krOpt = keyResultService.findById(companyId, krId);
				ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
				objConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
				objConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
				// Permission is decided on the objective that owns the key result, loaded with
				// shared users and shared teams; a missing key result leaves objOpt empty and
				// nothing is uploaded.
				Optional<Objective> objOpt = krOpt.isPresent() ? objectiveService.findById(companyId, krOpt.get().getObjective().getId(), objConverterConfig) : Optional.empty();
				if (objOpt.isPresent() && OkrPermission.hasViewObjectiveAccess(objOpt.get(), loggedInUser, userService, teamService)) {
					// The request body is parsed only after the access check, using a disk-backed
					// factory for the file items.
					List<FileItem> files = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
					res = AttachmentHelper.uploadAttachment(companyId, krId, "keyresult", files, newSize, request.getContextPath(),
							new AttachmentConverterConfig());
					// Only the "uploaded" list gets a per-file delete flag; a missing key yields
					// an empty list and the loop does nothing.
					for (Attachment attachment : res.getOrDefault("uploaded", Collections.emptyList())) {
						attachment.setCanDelete(
								OkrPermission.validateDeleteAttachmentPermissions(attachment, objOpt.get(), loggedInUser, userService, teamService));
					}
				}
			} catch (Exception ex) {
				// Any failure is logged and swallowed, so the client still gets 200 with whatever
				// the map held before the exception.
				logger.error("Error in uploadAttachment", ex);
			}
		}
		return Response.ok(CustomObjectMapper.getJson(res)).build();
	}

	// Lists a key result's attachments with their creators, marking each with whether the caller
	// may delete it.
	@Path("/{id}/attachments")
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response listAttachments(@PathParam("id") Long krId, @Context HttpServletRequest req) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// Stays empty when the key result or its objective is missing or the caller lacks view
		// access, so those cases answer 200 with [].
		List<Attachment> attachments = new ArrayList<>();
		Optional<KeyResult> krOpt = keyResultService.findById(companyId, krId);
		ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
		objConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
		objConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
		Optional<Objective> objOpt = krOpt.isPresent() ? objectiveService.findById(companyId, krOpt.get().getObjective().getId(), objConverterConfig) : Optional.empty();
		AttachmentConverterConfig attachmentConverterConfig = new AttachmentConverterConfig();
		attachmentConverterConfig.setCreatedByUserConverterConfig(new UserConverterConfig());
		if (objOpt.isPresent() && OkrPermission.hasViewObjectiveAccess(objOpt.get(), loggedInUser, userService, teamService)) {
			attachments = AttachmentHelper.listAttachments(companyId, "keyresult", krId, req.getContextPath(), attachmentConverterConfig);
			for (Attachment attachment : attachments) {
				attachment.setCanDelete(
						OkrPermission.validateDeleteAttachmentPermissions(attachment, objOpt.get(), loggedInUser, userService, teamService));
			}
		}
		return Response.ok(CustomObjectMapper.getJson(attachments)).build();
	}

	// Deletes an attachment after checking delete permission against the objective that owns the
	// key result.
	@Path("/{id}/attachments/{attachmentId}")
	@DELETE
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response deleteAttachment(@PathParam("id") Long krId, @PathParam("attachmentId") Long attachmentId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		Attachment attachment = AttachmentHelper.findById(companyId, attachmentId);
		// An unknown attachment id answers 200 with true, so repeating a delete gives the same
		// result.
		if (attachment == null) {
			return Response.ok(true).build();
		}
		Optional<KeyResult> krOpt = keyResultService.findById(companyId, krId);
		ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
		objConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
		objConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
		Optional<Objective> objOpt = krOpt.isPresent() ? objectiveService.findById(companyId, krOpt.get().getObjective().getId(), objConverterConfig) : Optional.empty();
		// A missing key result leaves objOpt empty and falls through to the permission error
		// below; on success the helper builds the response itself.
		if (objOpt.isPresent() && OkrPermission.validateDeleteAttachmentPermissions(attachment, objOpt.get(), loggedInUser, userService, teamService)) {
			return AttachmentHelper.deleteAttachment(companyId, attachmentId);
		}
		// The localized error names the delete action, and is sent as 400 with a ValidationResult
		// body.
		ValidationResult result = new ValidationResult();
		String actionName = i18n.getText(ActionsEnum.DELETE.getName());
		result.addErrorMessage(i18n.getText("com.lantetia.apps.okrs.attachment.permission.error", actionName));
		return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(result)).build();
	}

	// Lists key results under an objective that the given issue can be linked to as an action, as
	// decided by the service.
	@Path("/{objectiveId}/{issueId}/list")
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response findKrListForLinkAsAnAction(@PathParam("objectiveId") Long objectiveId, @PathParam("issueId") Long issueId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		List<KeyResult> keyResult = keyResultService.findKrListForLinkAsAnAction(companyId, loggedInUser, objectiveId, issueId);
		return Response.ok(CustomObjectMapper.getJson(keyResult)).build();
	}

	// Lists key results that have the given issue as an action, five per page.
	@Path("/{issueId}/list")
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response findKrListByIssueAction(@PathParam("issueId") Long issueId, @QueryParam("pageNumber") @DefaultValue("0") Integer page) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// Fixed page size of 5 sorted by ascending id: pageNumber 2 returns the 11th to 15th key
		// results.
		Pageable req = PageRequest.of(page, 5, Sort.by(Direction.ASC, "id"));
		Page<KeyResult> response = keyResultService.findKrListByIssueAction(companyId, loggedInUser, issueId, req);
		return Response.ok(CustomObjectMapper.getJson(response)).build();
	}

	// Returns the service's progress-track data for one key result, serialized as is with status
	// 200.
	@Path("/{id}/progress-track-data")
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getProgressTrackData(@PathParam("id") Long krId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		OkrProgressTrackResponse response = keyResultService.getProgressTrackData(companyId, loggedInUser, krId);
		return Response.ok(CustomObjectMapper.getJson(response)).build();
	}

	// Returns the alignment tree of a key result as the service's map, serialized to JSON.
	@Path("/{id}/alignment-tree")
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getAlignmentTree(@PathParam("id") Long krId) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		User loggedInUser = authenticationContext.getUser();

		Map<String, Object> result = keyResultService.getAlignmentTree(companyId, loggedInUser, krId);
		return Response.ok().entity(CustomObjectMapper.getJson(result)).build();
	}

	// Changes the confidence score from the payload; the path id is not read, and
	// CommonUtils.getResponse builds the answer while an unparseable body gives 400.
	@Path("/{id}/confidence-score")
	@PUT
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response updateConfidenceScore(String payload) {
		KeyResultVo krVo = CustomObjectMapper.getObject(payload, KeyResultVo.class);
		if (krVo != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			ServiceResponse<KeyResult> response = keyResultService.updateConfidenceScore(companyId, loggedInUser, krVo);
			return CommonUtils.getResponse(response);
		} else {
			return Response.status(Status.BAD_REQUEST).entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
		}
	}

	// Returns the number of key results the service counts for the caller's dashboard as a bare
	// number.
	@Path("/gadget/count")
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getDashboardKrCount() {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		long count = keyResultService.getDashboardKrCount(companyId, loggedInUser);
		return Response.ok(count).build();
	}

	// Searches key results for a picker; each optional comma list narrows the KeyResultFilter, and
	// blank lists leave that criterion unset.
	@Path("/picker")
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response keyResultPicker(@QueryParam("query") String query, @QueryParam("types") String types,
			@DefaultValue("false") @QueryParam("checkUnit") boolean checkUnit,
			@QueryParam("levelIds") String levelIdCsv, @QueryParam("teamTypeObjLevels") String teamTypeObjLevels,
			@QueryParam("teamIds") String teamIdCsv, @QueryParam("objectivId") String objectivIdCsv,
			@QueryParam("units") String unitsCsv, @QueryParam("statusIds") String statusIds) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		User loggedInUser = authenticationContext.getUser();
		// Free-text query, types and the objectivId list are set through the builder; the
		// remaining criteria are set on the built filter below.
		KeyResultFilter filter = KeyResultFilter.init().searchBy(query).types(types).objectiveIds(objectivIdCsv)
				.build();
		// Level ids like "1,3" become [1, 3]; a blank value leaves the filter's levels untouched.
		if (StringUtils.isNotBlank(levelIdCsv)) {
			List<Integer> levelIds = StringUtils.isNotBlank(levelIdCsv) ? StringSplitter.splitToIntegerList(levelIdCsv)
					: null;
			filter.setLevels(levelIds);
		}
		// Team ids are set only when the parsed list is non-empty, so "" and null both leave teams
		// unset.
		List<Long> teamIds = StringUtils.isNotBlank(teamIdCsv) ? StringSplitter.splitToLongList(teamIdCsv) : null;
		if (CollectionUtils.isNotEmpty(teamIds)) {
			filter.setTeams(teamIds);
		}
		if (StringUtils.isNotBlank(teamTypeObjLevels)) {
			filter.setTeamTypeObjLevels(StringSplitter.splitToLongList(teamTypeObjLevels));
		}
		// Units are parsed without a blank check and set along with the checkUnit flag, which
		// defaults to false.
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

	// Pages through the key results of one objective, five per page unless pageSize says
	// otherwise.
	@Path("/objectives/{id}/obj-kr-list")
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getObjKeyResults(@PathParam("id") Long id, @QueryParam("pageNumber") @DefaultValue("0") Integer page,
			@QueryParam("pageSize") @DefaultValue("5") Integer maxResults,
			@QueryParam("sortBy") String sortBy,
			@QueryParam("sortDirection") String sortDirection) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		User loggedInUser = authenticationContext.getUser();
		// A missing sortBy falls back to indexNumber, the key results' stored order.
		if(StringUtils.isBlank(sortBy)) {
			sortBy = "indexNumber";
		}
		Direction dir = Direction.ASC;
		// Direction.fromString accepts "asc" or "desc" in any case; any other value throws
		// IllegalArgumentException, which is caught so the sort stays ascending. For example
		// "DESC" sorts descending, "up" sorts ascending.
		try {
			if (StringUtils.isNotBlank(sortDirection)) {
				dir = Direction.fromString(sortDirection);
			}
		}catch (IllegalArgumentException e) {
			logger.info("Ignore this exception");
		}
		Sort sort = Sort.by(dir, sortBy);
		PageRequest req = PageRequest.of(page, maxResults, sort);
		// The filter names the same objective as the id passed to getObjKeyResults, so both carry
		// the path id.
		KeyResultFilter filter = KeyResultFilter.init().addObjectiveId(id).build();
		Page<KeyResult> keyResults = keyResultService.getObjKeyResults(companyId, id, loggedInUser, filter, req);
		return Response.ok().entity(CustomObjectMapper.getJson(keyResults)).build();
	}

	// Returns the UI actions the service allows the caller on one key result.
	@Path("/{id}/ui-action")
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getUiAction(@PathParam("id") Long krId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		UIAction action = keyResultService.getUIAction(companyId, loggedInUser, krId);
		return Response.ok(CustomObjectMapper.getJson(action)).build();
	}

	// Moves a key result to the objective described by the payload; unlike the other write
	// endpoints the parsed body goes to the service without a null check.
	@Path("/{id}/move")
	@PUT
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response moveKeyResult(@PathParam("id") Long id, String payload) {
		ObjectiveVo objectiveVo = CustomObjectMapper.getObject(payload, ObjectiveVo.class);
		Long companyId = authenticationContext.getUser().getCompanyId();
		User loggedInUser = authenticationContext.getUser();
		ServiceResponse<KeyResult> response = keyResultService.moveKeyResult(companyId, loggedInUser, id, objectiveVo);
		if (response.hasAnyErrors()) {
			return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		}
		return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
	}

	// A GET that triggers a progress recalculation in the service and returns its Boolean result,
	// or 400 with validation errors.
	@Path("/{id}/refresh-progress")
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response refreshProgress(@PathParam("id") Long keyResultId) {
		Long companyId = authenticationContext.getCompanyId();
		User loggedInUser = authenticationContext.getUser();
		ServiceResponse<Boolean> response = keyResultService.refreshProgress(companyId, loggedInUser, keyResultId);
		if (response.hasAnyErrors()) {
			return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		}
		return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
	}

	// Lists key-result custom fields with their options; the isAdd flag, TRUE and null are passed
	// to the service unchanged.
	@Path("/custom-fields")
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getCustomFields(@QueryParam("isAdd") boolean isAdd) {
		Long companyId = authenticationContext.getCompanyId();
		CustomFieldConverterConfig config = new CustomFieldConverterConfig();
		config.setCustomFieldOptionConverterConfig(new CustomFieldOptionConverterConfig());
		List<CustomField> cfList = keyResultService.getKrCustomFields(companyId, isAdd, Boolean.TRUE, null, config);
		return Response.ok().entity(CustomObjectMapper.getJson(cfList)).build();
	}

	// Carries no feature annotation; pages through key results linked to this one, ten per page by
	// default and with no sort.
	@Path("/{id}/linkedKrList")
	@GET
	public Response getLinkedKeyResults(@PathParam("id") Long id, @QueryParam("pageNumber") @DefaultValue("0") Integer pageNumber,
			@QueryParam("pageSize") @DefaultValue("10") Integer pageSize) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// Unboxing to int is safe here because both Integer parameters have defaults, so JAX-RS
		// never passes null for them.
		int pageNo = pageNumber;
		int size = pageSize;
		PageRequest req = PageRequest.of(pageNo, size);
		Page<KeyResult> page = keyResultService.getLinkedKeyResults(companyId, loggedInUser, id, req);
		return Response.ok().entity(CustomObjectMapper.getJson(page)).build();
	}

	// Same paging as getLinkedKeyResults, also without a feature annotation, but it lists the
	// parent key results linked to this one.
	@Path("/{id}/parentKrList")
	@GET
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
