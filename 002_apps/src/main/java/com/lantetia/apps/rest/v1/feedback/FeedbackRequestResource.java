/*
 * Serves REST endpoints under /feedback-request that create and delete feedback requests, show one
 * request with its feedback, and report the users who created the most requests. The company id
 * always comes from the session user. findById builds a nested converter config for the service
 * lookup. It then applies FeedbackPermission checks, first to the request and then to its attached
 * feedback, before deciding what to return. A denied view gets a 400 response carrying a localized
 * message from I18n.
 */
package com.lantetia.apps.rest.v1.feedback;

import com.lantetia.apps.Annotations.IsFeatureEnabled;
import com.lantetia.apps.converter.config.FeedbackConverterConfig;
import com.lantetia.apps.converter.config.FeedbackRequestConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.FeedbackRequest;
import com.lantetia.apps.service.FeedbackRequestService;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.LabelService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.FeedbackPermission;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.ValidationResult;
import com.lantetia.apps.vo.feedback.FeedbackRequestVo;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

/**
 * <p>
 * Rest resources for {@link FeedbackRequest}
 * </p>
 */
@Component
@Path("/feedback-request")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class FeedbackRequestResource {

	private final AuthenticationContext authenticationContext;
	private final FeedbackRequestService feedbackRequestService;
	private final I18n i18n;
	/*
	 * ############################################################# # Instantiation #
	 * #############################################################
	 */
	@Inject
	public FeedbackRequestResource(final AuthenticationContext authenticationContext,
			final FeedbackRequestService feedbackRequestService, final LabelService labelService, I18n i18n) {
		this.authenticationContext = authenticationContext;
		this.feedbackRequestService = feedbackRequestService;
		this.i18n = i18n;
	}
	
	/**
	 * The parsed request gets the session company id before the service validates and stores it.
	 * The response follows the same pattern as elsewhere: 400 with the validation result on
	 * errors, otherwise 200 with the created request.
	 */
	@POST
	@IsFeatureEnabled(feature="feedback_enabled")
	public Response addFeedback(String payload) {
		FeedbackRequestVo feedbackRequestVo = CustomObjectMapper.getObject(payload, FeedbackRequestVo.class);
		Long companyId = authenticationContext.getUser().getCompanyId();
		feedbackRequestVo.setCompanyId(companyId);
		ServiceResponse<FeedbackRequest> response = feedbackRequestService.create(companyId, feedbackRequestVo, authenticationContext.getUser());
		if(response.hasAnyErrors()) {
			return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		}
		return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
	}
	
	/**
	 * Delegates deletion to the service with the session company and user, and returns the Boolean
	 * result as JSON.
	 */
	@Path("/{id}")
	@DELETE
	@IsFeatureEnabled(feature="feedback_enabled")
	public Response delete(@PathParam("id") Long id) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<Boolean> deleteResponse = feedbackRequestService.delete(companyId, loggedInUser, id);
		if (deleteResponse.hasAnyErrors()) {
			return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(deleteResponse.getValidationResult())).build();
		}
		String json = CustomObjectMapper.getJson(deleteResponse.getInstance());
		return Response.ok().entity(json).build();
	}
	
	/**
	 * The config tree passed to findById sets a reviewer user config and a feedbackFor user config
	 * with nested manager and team configs. It also sets a feedback config with creator and
	 * receiver user configs, where the receiver config wraps one more user config.
	 */
	@Path("/get/{id}")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response findById(@PathParam("id") Long id) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		UserVo loggedInUser = authenticationContext.getUser();
		FeedbackRequestConverterConfig feedbackRequestConverterConfig = new FeedbackRequestConverterConfig();
		UserConverterConfig feedbackForConverterConfig = new UserConverterConfig();
		feedbackForConverterConfig.setManagerConverterConfig(new UserConverterConfig());
		feedbackForConverterConfig.setTeamConverterConfig(new TeamConverterConfig());
		feedbackRequestConverterConfig.setReviewerConverterConfig(new UserConverterConfig());
		feedbackRequestConverterConfig.setFeedbackForConverterConfig(feedbackForConverterConfig);
		FeedbackConverterConfig feedbackConverterConfig = new FeedbackConverterConfig();
		feedbackConverterConfig.setCreatorConverterConfig(new UserConverterConfig());
		feedbackConverterConfig.setReceiverConverterConfig(new UserConverterConfig(new UserConverterConfig()));
		feedbackRequestConverterConfig.setFeedbackConverterConfig(feedbackConverterConfig);
		FeedbackRequest request = feedbackRequestService.findById( companyId, id, feedbackRequestConverterConfig );
		// An id that finds nothing returns 400 with an empty body.
		if(request == null) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		// With view access to the request, the reviewer is exposed as feedbackBy, and the creation
		// time is rendered as relative text in the viewer's time zone.
		if(FeedbackPermission.hasViewRequestAccess(request, loggedInUser)) {
			request.setFeedbackBy(request.getReviewer());
			request.setCreatedPretty(DateFormatter.getPrettyTime(request.getCreated(), loggedInUser.getTimeZone()));
			// The attached feedback is kept only if it exists and the viewer may see it. Otherwise
			// it is set to null, so a viewer can see the request without its feedback.
			if(request.getFeedback() != null && FeedbackPermission.hasViewFeedbackAccess(request.getFeedback(), loggedInUser) ) {
				// Only feedback that has an id gets display fields: the creator as feedbackBy, the
				// receiver as feedbackFor, a relative creation time and a full display date.
				if(request.getFeedback().getId() != null) {
					request.getFeedback().setFeedbackBy(request.getFeedback().getCreator());
					request.getFeedback().setFeedbackFor(request.getFeedback().getReceiver());
					request.getFeedback().setCreatedPretty(DateFormatter.getPrettyTime(request.getFeedback().getCreated(), loggedInUser.getTimeZone()));
					request.getFeedback().setDisplayDate(DateFormatter.formatCompleteDate(request.getFeedback().getCreated()));
				}
			} else {
				request.setFeedback(null);
			}
			return Response.ok(CustomObjectMapper.getJson(request)).build();
		}
		// Reached only when the viewer lacks view access to the request. The denial is reported as
		// a 400 response carrying the translated permission message.
		ValidationResult result = new ValidationResult();
		result.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.request.view.permission.error"));
		return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(result)).build();
	}
	
	
	/**
	 * The filter value is passed to the service unchanged and is null when the query parameter is
	 * absent. CommonUtils.getResponse turns the ServiceResponse of user rows into the HTTP
	 * response.
	 */
	@Path("/created/top-users")
	@GET
	@IsFeatureEnabled(feature="feedback_enabled")
	public Response getRequestCreatedTopUsers(@QueryParam("filter") Integer filterType) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		User loggedInUser = authenticationContext.getUser();
		ServiceResponse<List<Map<String, Object>>> requestResponse = feedbackRequestService.getRequestCreatedTopUsers(companyId, loggedInUser, filterType);
		
		return CommonUtils.getResponse(requestResponse);
	}
}
