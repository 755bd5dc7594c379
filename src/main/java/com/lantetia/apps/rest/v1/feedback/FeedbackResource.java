/*
 * Serves the feedback feature as JSON REST endpoints under /feedback: listing, creating, updating,
 * deleting, exporting, stats, charts and Slack channel settings. Most handlers follow one path.
 * They read the caller from AuthenticationContext and take its company id. They hand the work to
 * FeedbackService, FeedbackRequestService or another service, then serialize the result with
 * CustomObjectMapper. When a ServiceResponse carries errors, its ValidationResult is sent back as
 * a 400. Every endpoint except confluence-data is gated by the feedback_enabled feature
 * annotation. The confluence-data endpoint instead decrypts a company id from a query parameter,
 * using the key read at construction, and makes its own user and feature checks.
 */
package com.lantetia.apps.rest.v1.feedback;

import com.lantetia.apps.Annotations.IsFeatureEnabled;
import com.lantetia.apps.converter.config.FeedbackConverterConfig;
import com.lantetia.apps.converter.config.FeedbackRequestConverterConfig;
import com.lantetia.apps.converter.config.FeedbackTagConverterConfig;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.ResourceTypes;
import com.lantetia.apps.persistence.entity.attachment.Attachment;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.Feedback;
import com.lantetia.apps.persistence.entity.feedback.FeedbackRequest;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.rest.filter.IgnoreAuth;
import com.lantetia.apps.rest.v1.attachment.AttachmentHelper;
import com.lantetia.apps.service.FeedbackRequestService;
import com.lantetia.apps.service.FeedbackService;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.common.ApplicationPropertiesProvider;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.slack.SlackIntegrationService;
import com.lantetia.apps.util.AESEncryption;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.FeedbackPermission;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.ValidationResult;
import com.lantetia.apps.vo.activity.ActivityResponseVo;
import com.lantetia.apps.vo.feedback.FbCreateAcrossTeamResponse;
import com.lantetia.apps.vo.feedback.FeedbackActivity;
import com.lantetia.apps.vo.feedback.FeedbackDirectReportsVo;
import com.lantetia.apps.vo.feedback.FeedbackExportRequest;
import com.lantetia.apps.vo.feedback.FeedbackFilter;
import com.lantetia.apps.vo.feedback.FeedbackSuggetionVo;
import com.lantetia.apps.vo.feedback.FeedbackVo;
import com.lantetia.apps.vo.feedback.StatsResponseVo;
import com.lantetia.apps.vo.feedback.TagStatsResponseVo;
import com.lantetia.apps.vo.settings.DefaultVisibilityVo;
import com.lantetia.apps.vo.slack.SlackUser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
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

import org.apache.commons.lang3.StringUtils;
import org.javatuples.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.stereotype.Component;

/**
 * Spring component and JAX-RS root resource. The class-level Consumes and Produces make JSON the
 * default. Handlers mostly return strings already serialized by CustomObjectMapper, and
 * getAttachmentFile overrides Produces with an octet stream.
 */
@Component
@Path("/feedback")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class FeedbackResource {

	/**
	 * Only getConfluenceFeedbacks uses this logger, to record the exception before answering 400.
	 */
	private static Logger logger = LoggerFactory.getLogger(FeedbackResource.class);

	private final AuthenticationContext authenticationContext;
	private final FeedbackService feedbackService;
	private final FeedbackRequestService feedbackRequestService;
	private final UserService userService;
	private final SlackIntegrationService slackIntegrationService;
	private final I18n i18n;
	private final KeyResultService keyResultService;
	private final ObjectiveService objectiveService;

	/**
	 * getSelectedSlackChannel writes these two keys and updateSlackChannel reads the same two, so
	 * a client can post back the object it received.
	 */
	private static final String LABEL = "label";
	private static final String VALUE = "value";
	/**
	 * A fixed JSON body in the same errorMessages shape as a serialized validation result. It is
	 * returned when a payload or path value cannot be turned into the expected input.
	 */
	private static final String PARSE_INPUT_ERROR = "{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}";
	/**
	 * Set once in the constructor from application properties. getConfluenceFeedbacks uses it as
	 * the decryption key.
	 */
	String key;

	/**
	 * The properties provider is used here only to read the key. It is not kept as a field.
	 */
	@Inject
	public FeedbackResource( AuthenticationContext authenticationContext,
			FeedbackService feedbackService, FeedbackRequestService feedbackRequestService, UserService userService,
			SlackIntegrationService slackIntegrationService, I18n i18n, KeyResultService keyResultService,
			ObjectiveService objectiveService, ApplicationPropertiesProvider applicationPropertiesProvider) {
		super();
		this.authenticationContext = authenticationContext;
		this.feedbackService = feedbackService;
		this.feedbackRequestService = feedbackRequestService;
		this.userService = userService;
		this.slackIntegrationService = slackIntegrationService;
		this.i18n = i18n;
		this.keyResultService=keyResultService;
		this.objectiveService=objectiveService;
		this.key = applicationPropertiesProvider.getValue("app.confluence.encrytion.key");
	}

	/**
	 * Returns one page of either feedback or feedback requests for a tab. Which one is chosen by
	 * feedbackType, and the other query parameters narrow the results.
	 */
	@Path("/list")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response list(
			// Type is to indicate which tab data is requested
			@QueryParam("feedbackType") Integer feedbackType,

			@QueryParam("creators") String creators, @QueryParam("receivers") String receivers,

			@QueryParam("tags") String tags,

			// Filtered on dates
			@QueryParam("startDate") String startDate, @QueryParam("endDate") String endDate, @QueryParam("labels") String labels,
			@QueryParam("adminView") Boolean adminView, 
			@QueryParam("reloadAllCount") Boolean reloadAllCount,
			@QueryParam("resourceIds") String resourceIds,
			@QueryParam("resourceType") String resourceType,
			@QueryParam("pageNumber") Integer page, @QueryParam("pageSize") Integer maxResults,
			// Sort by and direction
			@QueryParam("sortBy") String sortBy, @QueryParam("sortDirection") String sortDirection) {

		Long companyId = this.authenticationContext.getUser().getCompanyId();
		UserVo loggedInUser = this.authenticationContext.getUser();
		// A null or zero page becomes 0, and a null or zero size becomes 10. For example,
		// pageNumber=2 with no pageSize gives page 2 of size 10. Spring page numbers start at 0.
		int pageI = page != null && page != 0 ? page : 0;
		int size = maxResults != null && maxResults != 0 ? maxResults : 10;
		// With no sort field given, results are ordered by id.
		if (StringUtils.isBlank(sortBy)) {
			sortBy = "id";
		}

		// Ascending is the default. If Direction.fromString rejects the text with
		// IllegalArgumentException, the empty catch keeps ascending, so a bad sortDirection never
		// fails the request.
		Direction dir = Direction.ASC;
		try {
			dir = Direction.fromString(sortDirection);
		} catch (IllegalArgumentException e) {
		}

		Sort sort = Sort.by(dir, sortBy);
		PageRequest req = PageRequest.of(pageI, size, sort);

		// The same builder chain is used by getTagCounts, so the list and its tag counts are
		// filtered by identical criteria.
		FeedbackFilter filter = FeedbackFilter.init().startDate(startDate).endDate(endDate).creatorsIds(creators)
				.receiversIds(receivers).tagsIds(tags).labelsIds(labels).loggedInUser(loggedInUser).isAdminView(adminView)
				.resourceIds(resourceIds).resourceType(resourceType).build();
		// The manager flag is set after build() in both list and getTagCounts, keeping the two
		// views aligned.
		filter.setManagerReq(true);

		
		String responseData;
		// equals is called on the constant, so a null feedbackType does not throw. It takes the
		// else branch and is passed to feedbackService as null.
		if (Feedback.MY_FEEDBACK_REQUESTS_TAB.equals(feedbackType)) {
			Page<FeedbackRequest> reqFeedbacks = this.feedbackRequestService.findAll(companyId, req, filter);
			responseData = CustomObjectMapper.getJson(reqFeedbacks);
		} else {
			Page<Feedback> feedbacks = this.feedbackService.findAll(companyId, feedbackType, req, filter);
			responseData = CustomObjectMapper.getJson(feedbacks);
		}

		return Response.ok().entity(responseData).build();
	}
	
	/**
	 * The template name feetbackType must match the PathParam spelling below. Renaming only one of
	 * them leaves the parameter unbound.
	 */
	@Path("{feetbackType}/tag-counts")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response getTagCounts(
		@PathParam("feetbackType") Integer feedbackType,
		@QueryParam("creators") String creators,
		@QueryParam("receivers") String receivers, @QueryParam("tags") String tags,
		@QueryParam("startDate") String startDate, @QueryParam("endDate") String endDate,
		@QueryParam("labels") String labels, @QueryParam("adminView") Boolean adminView,
		@QueryParam("resourceIds") String resourceIds,
		@QueryParam("resourceType") String resourceType
	) {
		UserVo loggedInUser = this.authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		FeedbackFilter filter = FeedbackFilter.init().startDate(startDate).endDate(endDate).creatorsIds(creators)
				.receiversIds(receivers).tagsIds(tags).labelsIds(labels).loggedInUser(loggedInUser).isAdminView(adminView)
				.resourceIds(resourceIds).resourceType(resourceType).build();
		filter.setManagerReq(true);
		
		// Tag statistics are computed by the service from the same filter a list call would build.
		List<TagStatsResponseVo> result = this.feedbackService.getMyFeedbackTagData(companyId, loggedInUser, feedbackType, filter);
		return Response.ok().entity(CustomObjectMapper.getJson(result)).build();
	}

	/**
	 * Takes the raw body and parses it here, so input CustomObjectMapper cannot turn into a
	 * FeedbackVo gets the fixed PARSE_INPUT_ERROR body.
	 */
	@POST
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response create(String payload) {
		FeedbackVo feedbackVo = CustomObjectMapper.getObject(payload, FeedbackVo.class);
		if (feedbackVo != null) {
			UserVo user = this.authenticationContext.getUser();
			Long companyId = user.getCompanyId();

			// Company, creation channel and creator are overwritten from the session. Any values
			// the client sent for these fields are discarded before the service sees them.
			feedbackVo.setCompanyId(companyId);
			feedbackVo.setCreationChannel("webApp");
			feedbackVo.setCreator(user);

			ServiceResponse<Feedback> response = this.feedbackService.create(companyId, user, feedbackVo);

			// A ServiceResponse with errors becomes 400 with its ValidationResult. Otherwise the
			// created Feedback instance is returned as JSON.
			if (response.hasAnyErrors()) {
				return Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			}

			return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
		}

		return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
	}

	/**
	 * Unlike create, the body is bound by JAX-RS straight into a FeedbackVo. The id from the path
	 * and the caller's company replace whatever the body held.
	 */
	@Path("/{id}")
	@PUT
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response update(FeedbackVo feedbackVo, @PathParam("id") Long id) {
		UserVo user = this.authenticationContext.getUser();
		feedbackVo.setCompanyId(user.getCompanyId());
		feedbackVo.setId(id);

		ServiceResponse<Feedback> response = this.feedbackService.update(user.getCompanyId(), feedbackVo, user);

		if (response.hasAnyErrors()) {
			return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		}

		return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
	}

	/**
	 * Follows update's pattern but calls updateSharing, passing the caller so the service can
	 * decide whether the change is allowed.
	 */
	@Path("/{id}/sharing")
	@PUT
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response updateSharing(FeedbackVo feedbackVo, @PathParam("id") Long id) {
		User loggedInUser = this.authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		feedbackVo.setCompanyId(companyId);
		feedbackVo.setId(id);

		ServiceResponse<Feedback> response = this.feedbackService.updateSharing(companyId, loggedInUser, feedbackVo);

		if (response.hasAnyErrors()) {
			return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		}

		return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
	}

	/**
	 * Returns every label the service finds for the caller's company.
	 */
	@Path("/labels")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response labels(@PathParam("type") Integer type) {
		Long companyId = this.authenticationContext.getUser().getCompanyId();
		List<Label> labelData = this.feedbackService.findLabels(companyId);
		return Response.ok().entity(CustomObjectMapper.getJson(labelData)).build();
	}
	
	/**
	 * Parses an export request and starts the export through the service, passing the request's
	 * context path. The service's Boolean instance is returned on success.
	 */
	@Path("/export")
	@POST
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response exportFeedbackToExcel( String payload, @Context HttpServletRequest req) {
		FeedbackExportRequest fer = CustomObjectMapper.getObject(payload, FeedbackExportRequest.class);
		
		if (fer != null) {
			User loggedInUser = this.authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			
			ServiceResponse<Boolean> response = this.feedbackService.exportFeedbackToExcel(companyId, loggedInUser, fer, req.getContextPath());
			// res is assigned on both branches, so the initial null is never returned.
			Response res = null;
			if (response.hasAnyErrors()) {
				res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			}  else {
				res = Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
			}
			
			return res;
		}
		
		return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
	}
	
	/**
	 * Asks the service for an attachment URL. The request is rejected with the parse error unless
	 * fileName is non-blank and id is a positive number. For example, id 0 gives 400, and
	 * attachmentType is passed through without a check.
	 */
	@Path("/attachments/url/{attachmentType}/{id}/{fileName}")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response getAttachmentUrl( @PathParam("id") Long id, @PathParam("fileName") String fileName, 
			@PathParam("attachmentType") String attachmentType, @Context HttpServletRequest req) {
		
		if (StringUtils.isNotBlank(fileName) && id != null && id > 0) {
			ServiceResponse<String> response = this.feedbackService.getAttachmentUrl(id, fileName, attachmentType, req.getContextPath());
			// The service's String instance is serialized as the 200 body.
			return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
		}
		
		return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
	}
	
	@Path("/attachments/{attachmentType}/{id}/{fileName}")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response getAttachmentFile(@PathParam("id") String id, @PathParam("fileName") String fileName, 
			@PathParam("attachmentType") String attachmentType) {

		// The id and attachmentType segments are checked but not used: the file is always looked
		// up in the caller's own feedback_export folder, as only feedback exports are served here.
		if (StringUtils.isNotBlank(fileName)) {
			// All three segments are checked before AttachmentHelper.getFile is called. A value
			// that fails the check gets a 400 with the parse-error body.
			if (!isSinglePathSegment(id) || !isSinglePathSegment(attachmentType) || !isSinglePathSegment(fileName)) {
				return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
			}
			return AttachmentHelper.getFile(this.authenticationContext.getUser().getId().toString(), Attachment.ENTITY_TYPE_FEEDBACK_EXPORT_DATA, fileName);
		}
		// A blank fileName is answered with an empty 200, not an error.
		return Response.ok().build();
	}

	/**
	 * A value is treated as one path segment when it is non-null, has no forward slash, backslash
	 * or NUL character, and is not exactly "." or "..". For example, "a..b" passes, while "../x"
	 * and "x/y" fail on the slash.
	 */
	private static boolean isSinglePathSegment(String value) {
		return value != null && value.indexOf('/') < 0 && value.indexOf('\\') < 0 && value.indexOf('\0') < 0
				&& !".".equals(value) && !"..".equals(value);
	}

	/**
	 * Deletes a label by id. The caller is passed to the service, and service errors come back as
	 * 400.
	 */
	@Path("/label/{id}")
	@DELETE
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response deleteLabel(@PathParam("id") Long id) {
		User loggedInUser = this.authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<Boolean> deleteResponse = this.feedbackService.deleteLabel(companyId, loggedInUser, id);

		if (deleteResponse.hasAnyErrors()) {
			return Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(deleteResponse.getValidationResult())).build();
		}

		return Response.ok().entity(CustomObjectMapper.getJson(deleteResponse.getInstance())).build();
	}

	/**
	 * Deletes a feedback by id in the caller's company. The boolean instance is returned on
	 * success.
	 */
	@Path("/{id}")
	@DELETE
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response delete(@PathParam("id") Long id) {
		Long companyId = this.authenticationContext.getUser().getCompanyId();
		ServiceResponse<Boolean> deleteResponse = this.feedbackService.delete(companyId, id, this.authenticationContext.getUser());

		if (deleteResponse.hasAnyErrors()) {
			return Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(deleteResponse.getValidationResult())).build();
		}

		return Response.ok().entity(CustomObjectMapper.getJson(deleteResponse.getInstance())).build();
	}

	/**
	 * Serves feedback to an external caller that has no session. Company identity comes from the
	 * encrypted akk parameter, and the user comes from accountId within that company.
	 */
	@Path("/confluence-data")
	@GET
	@IgnoreAuth
	public Response getConfluenceFeedbacks(@QueryParam("pageNo") Integer pageNo, 
											@QueryParam("pageSize") Integer pageSize, @QueryParam("searchBy") Integer searchBy, 
											@QueryParam("accountId") String accountId, @QueryParam("akk") String confluenceKey) {
		Long companyId = null;
		Response res = null;
		ServiceResponse<Page<Feedback>> serviceResponse = null;

		try {
			// A bad key, a failed decryption, or text that is not a number throws inside the try.
			// The catch logs it and turns that into a 400 carrying the fixed parse error body.
			String decryptedData = AESEncryption.getDecryptedData(confluenceKey, this.key);
			// Long.valueOf throws NumberFormatException when the decrypted text is not a number.
			// That lands in the catch below.
			companyId = Long.valueOf(decryptedData);

			// pageNo and pageSize are unboxed here, so a missing one throws NullPointerException
			// inside the try. The request then gets the 400 parse error.
			PageRequest pageable = PageRequest.of(pageNo, pageSize);
			User user = this.userService.findByAccountId(companyId, accountId, UserConverterConfig.getLoggedInUserConverterConfig());
			// This endpoint has no IsFeatureEnabled annotation and no session user, so access and
			// the feedback feature are checked here on the user found by account id. Any failure
			// returns 401 with no body.
			if (user == null || !user.hasAccess() || !CommonUtils.isFeatureEnabled("feedback_enabled", user)) {
				return Response.status(Status.UNAUTHORIZED).build();
			}
			
			// Only the looked-up user and a non-admin view are set. No dates, tags or labels
			// narrow the results.
			FeedbackFilter filter = FeedbackFilter.init().loggedInUser(UserVo.populate(user)).isAdminView(Boolean.FALSE).build();
			serviceResponse = this.feedbackService.getFeedbacksForConfluence(companyId, searchBy, pageable, filter);
		} catch (Exception e) {
			logger.warn("Could not load confluence feedback data", e);
			return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
		}

		// serviceResponse is always assigned at this point, because every failure inside the try
		// returns early.
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		}  else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		return res;
	}
	
	/**
	 * Loads one feedback by id. It is returned only if the caller may view it; otherwise the
	 * response is a 400 with a message.
	 */
	@Path("/get/{id}")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response findById(@PathParam("id") Long id) {
		Long companyId = this.authenticationContext.getUser().getCompanyId();
		UserVo loggedInUser = this.authenticationContext.getUser();
		
		// The config names the related parts to convert with the feedback: creator, shared users
		// and teams, receiver, label, tags and request. The receiver's UserConverterConfig wraps a
		// second one, unlike the creator's.
		FeedbackConverterConfig feedbackConverterConfig = new FeedbackConverterConfig();
		feedbackConverterConfig.setCreatorConverterConfig(new UserConverterConfig());
		feedbackConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
		feedbackConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
		feedbackConverterConfig.setReceiverConverterConfig(new UserConverterConfig(new UserConverterConfig()));
		feedbackConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
		feedbackConverterConfig.setFeedbackTagConverterConfig(new FeedbackTagConverterConfig());
		feedbackConverterConfig.setFeedbackRequestConverterConfig(new FeedbackRequestConverterConfig());
		
		Optional<Feedback> feedbackOpt = this.feedbackService.findById(companyId, id, feedbackConverterConfig);
		
		ValidationResult result = new ValidationResult();
		// A missing feedback and a view-permission refusal both end in 400. They differ only by
		// the i18n message.
		if(!feedbackOpt.isPresent()) {
			result.addErrorMessage(this.i18n.getText("com.lantetia.apps.feedback.service.feedback.invalid"));
		} else {
			Feedback feedback = feedbackOpt.get();
			
			if(FeedbackPermission.hasViewFeedbackAccess(feedback, loggedInUser)) {
				// feedbackBy, feedbackFor and the pretty creation time are set only on the
				// permitted path. The time is formatted in the viewer's own time zone.
				feedback.setFeedbackBy(feedback.getCreator());
				feedback.setFeedbackFor(feedback.getReceiver());
				feedback.setCreatedPretty(DateFormatter.getPrettyTime(feedback.getCreated(), loggedInUser.getTimeZone()));
				return Response.ok(CustomObjectMapper.getJson(feedback)).build();
			} else {
				result.addErrorMessage(this.i18n.getText("com.lantetia.apps.feedback.view.permission.error"));
			}
		}
		
		return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(result)).build();
	}
	
	/**
	 * Returns one number: the caller's feedback count across the two sharing types plus their
	 * request count. For example, 3 matching feedbacks and 2 requests give 5.
	 */
	@Path("/gadget/count")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response getFeedbakCount() {	
		User loggedInUser = this.authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		
		List<Long> types = new ArrayList<>(); 
		types.add(Feedback.SHARED_WITH_ALL);
		types.add(Feedback.SHARED_WITH_SELECTED);		
		
		long count = this.feedbackService.countFeedbacks(companyId, loggedInUser, types);
		count += this.feedbackRequestService.countRequests(companyId, loggedInUser);
		
		return Response.ok(count).build();
	}
	
	/**
	 * Reports as a bare boolean whether any feedback in the company references the given resource
	 * id and type.
	 */
	@Path("/resource-associated")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response checkResourceAssociated(@QueryParam("resourceId") String resourceId, 
			@QueryParam("resourceType") String resourceType) {
		Long companyId = this.authenticationContext.getUser().getCompanyId();
		boolean isAssociated = this.feedbackService.isResourceAssociatedWithFeedback(companyId, resourceId, resourceType);
		return Response.ok(isAssociated).build();
	}
	
	/**
	 * Returns the service's stats for the caller. This endpoint reads its filter from filterType,
	 * while the chart endpoints below use a parameter named filter.
	 */
	@Path("/feedback-stats")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response getFeedbackStats(
		@QueryParam("filterType") Integer filterType
	) {
		Long companyId = this.authenticationContext.getUser().getCompanyId();
		UserVo loggedInUser = this.authenticationContext.getUser();
		
		StatsResponseVo response = this.feedbackService.getFeedbackStats(companyId, loggedInUser, filterType);
		return Response.ok(CustomObjectMapper.getJson(response)).build();
	}
	
	
	/**
	 * Pages the caller's feedback activity.
	 */
	@Path("/activity-stream")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response getActivityStream(@QueryParam("pageNumber") Integer page, @QueryParam("pageSize") Integer maxResults) {
		Long companyId = this.authenticationContext.getUser().getCompanyId();
		User loggedInUser = this.authenticationContext.getUser();
		
		// The same zero-or-null defaulting as list, but the default size here is 25 and no sort is
		// applied.
		int pageI = page != null && page != 0 ? page : 0;
		int size = maxResults != null && maxResults != 0 ? maxResults : 25;
		
		PageRequest pageReq = PageRequest.of(pageI, size);
		
		Page<ActivityResponseVo<FeedbackActivity>> response = this.feedbackService.getActivityStream(companyId, loggedInUser, pageReq);
		return Response.ok(CustomObjectMapper.getJson(response)).build();
	}
	
	/**
	 * Lists the company's public Slack channels for callers with the manage-settings permission.
	 * Other callers get a 400 with a permission message.
	 */
	@Path("/slack-channels/list")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response getSlackChannels() {
		Long companyId = this.authenticationContext.getUser().getCompanyId();
		UserVo loggedInUser = this.authenticationContext.getUser();
		
		ValidationResult result = new ValidationResult();

		if(FeedbackPermission.hasManageSetting(loggedInUser)) {
			SlackUser slackUser = this.slackIntegrationService.getSlackUser(this.authenticationContext.getUser().getId(), companyId);
			// Channels are fetched as the caller's linked Slack user, so the lookup depends on the
			// caller having one.
			List<Pair<String, String>> channels =  this.slackIntegrationService.getPublicChannels(companyId, slackUser.getSlackUserID());
			
			ArrayNode arrObject = CustomObjectMapper.getMapper().createArrayNode();
			
			// A None entry is always placed first so a client can offer "no channel". For example,
			// one channel pair (a, b) yields [{id:None,name:None},{id:a,name:b}].
			ObjectNode none = CustomObjectMapper.getMapper().createObjectNode();
			none.put("id", "None");
			none.put("name", "None");
			arrObject.add(none);
			
			for(Pair<String, String> pair: channels) {
				ObjectNode resObject = CustomObjectMapper.getMapper().createObjectNode();
				resObject.put("id", pair.getValue0());
				resObject.put("name", pair.getValue1());
				arrObject.add(resObject);
			}
			
			// The ArrayNode is handed to JAX-RS as the entity itself, not as a prebuilt string
			// like most handlers.
			return Response.ok(arrObject).build();
		} else {
			result.addErrorMessage(this.i18n.getText("com.lantetia.apps.feedback.manage.settings.permission.error"));
		}
		
		return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(result)).build();
	}
	
	@Path("/get-slack-channel")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response getSelectedSlackChannel() {
		Long companyId = this.authenticationContext.getUser().getCompanyId();
		UserVo loggedInUser = this.authenticationContext.getUser();
		
		ValidationResult result = new ValidationResult();
		// Returns the company's selected Slack channel as a label/value object. The same
		// manage-settings permission is checked as for the list.
		if(FeedbackPermission.hasManageSetting(loggedInUser)) {
			Optional<Pair<String, String>> selectedSlackChannelOpt = this.slackIntegrationService.getSelectedSlackChannel(companyId);
				
			ObjectNode resObject = CustomObjectMapper.getMapper().createObjectNode();
			// When no channel is selected, the response is an empty JSON object rather than an
			// error.
			selectedSlackChannelOpt.ifPresent(value -> {
				resObject.put(LABEL, value.getValue0());
				resObject.put(VALUE, value.getValue1());
			});
			
			return Response.ok(resObject).build();
		} else {
			result.addErrorMessage(this.i18n.getText("com.lantetia.apps.feedback.manage.settings.permission.error"));
		}
		
		return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(result)).build();
	}
	
	@Path("/update-slack-channel")
	@POST
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response updateSlackChannel(String payload) throws IOException {
		User loggedInUser = this.authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		
		// A payload that is not JSON makes readTree throw IOException. The method lets it
		// propagate instead of answering with PARSE_INPUT_ERROR.
		JsonNode jsonPayload = CustomObjectMapper.getMapper().readTree(payload);
		// A missing label or value key becomes null and is passed on as such. Whether null is
		// accepted is left to updateSlackChannel.
		String slackChannelName = jsonPayload.has(LABEL) ? jsonPayload.get(LABEL).asText() : null;
		String slackChannelId = jsonPayload.has(VALUE) ? jsonPayload.get(VALUE).asText() : null;
		Response res = null;
		ServiceResponse<Boolean> serviceResponse = this.slackIntegrationService.updateSlackChannel(companyId, loggedInUser, slackChannelName, slackChannelId);
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		}  else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		
		return res;
	}
	
	/**
	 * Returns an objective or key result only when feedback references it. The association check
	 * runs first, for any type string.
	 */
	@GET
	@Path("/resource/{resourceId}/{type}")
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response getResource(@PathParam("resourceId") Long resourceId, @PathParam("type") String type) {
		User loggedInUser = this.authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// The numeric path id is turned into a string because the association check takes the same
		// string form that checkResourceAssociated receives.
		boolean isRsesourceAssociated = this.feedbackService.isResourceAssociatedWithFeedback(companyId, String.valueOf(resourceId), type);
		if(ResourceTypes.OBJECTIVE.name().equals(type) && isRsesourceAssociated) {
				ObjectiveConverterConfig objConfig=new ObjectiveConverterConfig();
				// The feedback-resource flag is set on the objective config before the lookup.
				objConfig.setForFeedBackResource(true);
				ServiceResponse<Objective> response = this.objectiveService.findById(companyId, loggedInUser, resourceId, objConfig);
				return CommonUtils.getResponse(response);
		}
		if(ResourceTypes.KEY_RESULT.name().equals(type) && isRsesourceAssociated) {
				// The trailing true is passed as the key result service's fourth argument, the
				// slot the objective branch fills with a config.
				ServiceResponse<KeyResult> response = this.keyResultService.findById(companyId, loggedInUser, resourceId,true);
				return CommonUtils.getResponse(response);
		}
		
			// Types other than OBJECTIVE and KEY_RESULT, or resources no feedback references, get
			// a 400 with no body.
			return Response.status(Status.BAD_REQUEST).build();
	}
	
	
	/**
	 * Saves the company's default feedback visibility. The body is parsed here, so a payload
	 * CustomObjectMapper cannot map gives PARSE_INPUT_ERROR before the service is called.
	 */
	@POST
	@Path("/setting/default-visibility")
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response saveDefaultVisibility(String payload) {
		DefaultVisibilityVo visibility = CustomObjectMapper.getObject(payload, DefaultVisibilityVo.class);
		if (visibility == null) {
			return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
		}
		
		User loggedInUser = this.authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<Setting> response = this.feedbackService.saveDefaultVisibility(companyId, loggedInUser, visibility);

		// CommonUtils.getResponse turns the ServiceResponse into the HTTP response, as the chart
		// endpoints below also do.
		return CommonUtils.getResponse(response);
	}
	
	/**
	 * Returns the service's feedback suggestion for the caller as JSON, with no input besides the
	 * session.
	 */
	@Path("/feedback-suggetion")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response getFeedbackSuggetion() {
		Long companyId = this.authenticationContext.getUser().getCompanyId();
		UserVo loggedInUser = this.authenticationContext.getUser();
		FeedbackSuggetionVo response = this.feedbackService.getFeedbackSuggetion(companyId, loggedInUser);
		return Response.ok(CustomObjectMapper.getJson(response)).build();
	}
	
	/**
	 * Chart data for feedback created across the organization, narrowed by the optional filter
	 * parameter.
	 */
	@Path("/created/across-org-chart")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response getCreationAcrossTheOrganizationChartData(
		@QueryParam("filter") Integer filterType
	) {
		Long companyId = this.authenticationContext.getUser().getCompanyId();
		UserVo loggedInUser = this.authenticationContext.getUser();
		ServiceResponse<List<List<Object>>> response = this.feedbackService.getCreationAcrossTheOrganizationChartData(companyId, loggedInUser, filterType);
		return CommonUtils.getResponse(response);
	}
	
	/**
	 * Chart data for average feedback created per user, using the same filter parameter and
	 * response mapping as the other chart endpoints.
	 */
	@Path("/created/per-user-chart")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response getAveFeedCreatedPerUsrChartData(
		@QueryParam("filter") Integer filterType
	) {
		Long companyId = this.authenticationContext.getUser().getCompanyId();
		UserVo loggedInUser = this.authenticationContext.getUser();
		ServiceResponse<List<List<Object>>> response = this.feedbackService.getAveFeedCreatedPerUsrChartData(companyId, loggedInUser, filterType);
		
		return CommonUtils.getResponse(response);
	}
	
	/**
	 * Tag distribution chart data, returned as a list of tag stats rather than the row lists other
	 * charts use.
	 */
	@Path("/created/tag-distribution-chart")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response getTagDistributionChartData(
		@QueryParam("filter") Integer filterType
	) {
		Long companyId = this.authenticationContext.getUser().getCompanyId();
		UserVo loggedInUser = this.authenticationContext.getUser();
		ServiceResponse<List<TagStatsResponseVo>> response = this.feedbackService.getTagDistributionChartData(companyId, loggedInUser, filterType);
		
		return CommonUtils.getResponse(response);
	}
	
	/**
	 * Chart data for feedback created across teams, as a list of per-team response objects.
	 */
	@Path("/created/across-teams-chart")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response getFbCreatedAcrossTeamChart(
		@QueryParam("filter") Integer filterType
	) {
		Long companyId = this.authenticationContext.getUser().getCompanyId();
		UserVo loggedInUser = this.authenticationContext.getUser();
		ServiceResponse<List<FbCreateAcrossTeamResponse>> res = this.feedbackService.getFbCreateAcrossTeamChart(companyId, loggedInUser, filterType);
		return CommonUtils.getResponse(res);
	}
	
	/**
	 * Top feedback creators, returned as a list of maps built by the service.
	 */
	@Path("/created/top-users")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response getFbCreatedTopUsers(
		@QueryParam("filter") Integer filterType
	) {
		Long companyId = this.authenticationContext.getUser().getCompanyId();
		UserVo loggedInUser = this.authenticationContext.getUser();
		ServiceResponse<List<Map<String, Object>>> res = this.feedbackService.getFbCreatedTopUsers(companyId, loggedInUser, filterType);
		return CommonUtils.getResponse(res);
	}
	
	/**
	 * Label distribution chart data for the caller's company, narrowed by the filter parameter.
	 */
	@Path("/created/label-distribution-chart")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response getLabelDistributionChartData(
		@QueryParam("filter") Integer filterType
	) {
		Long companyId = this.authenticationContext.getUser().getCompanyId();
		UserVo loggedInUser = this.authenticationContext.getUser();
		ServiceResponse<List<List<Object>>> response = this.feedbackService.getLabelDistributionChartData(companyId, loggedInUser, filterType);
		
		return CommonUtils.getResponse(response);
	}
	
	/**
	 * Chart data for feedback created per designation, as row lists.
	 */
	@Path("/created/per-designation-chart")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response getFbCreatedPerDesignationChart(
		@QueryParam("filter") Integer filterType
	) {
		Long companyId = this.authenticationContext.getUser().getCompanyId();
		UserVo loggedInUser = this.authenticationContext.getUser();
		ServiceResponse<List<List<Object>>> res = this.feedbackService.getFbCreatedPerDesignationChart(companyId, loggedInUser, filterType);
		return CommonUtils.getResponse(res);
	}
	
	/**
	 * Pages statistics on the caller's direct reports, with defaults of page 0, size 5, sorted by
	 * displayName ascending.
	 */
	@Path("/feedback-direct-report-stats")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response getFeedbackDirectReportStats(
		
		@QueryParam("pageNumber") @DefaultValue("0") Integer pageNumber, 
		@QueryParam("pageSize") @DefaultValue("5") Integer pageSize,
		@QueryParam("sortBy") @DefaultValue("displayName") String sortBy, 
		@QueryParam("sortDirection") @DefaultValue("ASC") String sortDirection, 
		@QueryParam("filter") Integer filterType
	) {
		Long companyId = this.authenticationContext.getUser().getCompanyId();
		UserVo loggedInUser = this.authenticationContext.getUser();
		Direction dir = Direction.ASC;
		try {
			// The blank check keeps an empty sortDirection from reaching fromString. Unrecognised
			// text is absorbed by the empty catch, leaving ascending.
			if (StringUtils.isNotBlank(sortDirection)) {
				dir = Direction.fromString(sortDirection);
			}
		} catch (IllegalArgumentException e) {}
		// DefaultValue applies only when sortBy is absent, so an explicit empty sortBy= would
		// otherwise reach Sort.by. It falls back to displayName here.
		sortBy = StringUtils.isNotBlank(sortBy) ? sortBy : "displayName";
		Sort sort = Sort.by(dir, sortBy);		
		PageRequest pageable = PageRequest.of(pageNumber, pageSize, sort);
		
		Page<FeedbackDirectReportsVo> response = this.feedbackService.getFeedbackDirectReportStats(companyId, loggedInUser, pageable, filterType);
		return Response.ok(CustomObjectMapper.getJson(response)).build();
	}
}
