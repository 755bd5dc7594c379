/*
 * Exposes feedback requests as JSON over HTTP: creating and deleting a request, reading one
 * request with permission checks, and a summary of the top users by requests created. Each handler
 * takes the company id from the logged-in user in the authentication context and passes it to
 * FeedbackRequestService. Before loading, the read handler builds a nested converter
 * configuration. It then checks view access on the request, and separately on any attached
 * feedback, filling display fields and removing feedback the viewer may not see before
 * serialising. Service failures become 400 responses carrying the validation result.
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
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Component
@Path("/feedback-request")
@Consumes("application/json")
@Produces("application/json")
public class FeedbackRequestResource {

	private final AuthenticationContext authenticationContext;
	
	private final FeedbackRequestService feedbackRequestService;
	
	/**
	 * Resolves the message key used when the viewer lacks permission to see a request.
	 */
	private final I18n i18n;

	@Inject
	public FeedbackRequestResource(AuthenticationContext authenticationContext, FeedbackRequestService feedbackRequestService, LabelService labelService, I18n i18n) {
		this.authenticationContext = authenticationContext;
		this.feedbackRequestService = feedbackRequestService;
		this.i18n = i18n;
	}
	
	@POST
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response addFeedback(String payload) {
		
		// A null result means the payload could not be parsed. That case returns 400 with a fixed
		// message before the user is looked up.
		FeedbackRequestVo feedbackRequestVo = CustomObjectMapper.getObject(payload, FeedbackRequestVo.class);
		if(feedbackRequestVo == null) {
			return Response.status(Response.Status.BAD_REQUEST).entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
		}
		Long companyId = authenticationContext.getUser().getCompanyId();
		
		// The company id comes from the caller and replaces whatever value the payload held.
		feedbackRequestVo.setCompanyId(companyId);
		
		ServiceResponse<FeedbackRequest> response = feedbackRequestService.create(companyId, feedbackRequestVo, authenticationContext.getUser());
        
        if (response.hasAnyErrors()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
        } else {
        	return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
    	}
		
	}
	
	@Path("/{id}")
	@DELETE
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response delete(@PathParam("id") Long id) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		
		// Success returns the Boolean from the service response. Failure returns its validation
		// result as a 400.
		ServiceResponse<Boolean> deleteResponse = feedbackRequestService.delete(companyId, loggedInUser, id);
		if(deleteResponse.hasAnyErrors()) {
			return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(deleteResponse.getValidationResult())).build();
		} else {
			return Response.ok().entity(CustomObjectMapper.getJson(deleteResponse.getInstance())).build();
		}
	}
	
	@Path("/get/{id}")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response findById(@PathParam("id") Long id) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		
		UserVo loggedInUser = authenticationContext.getUser();
		
		// Builds the configuration tree handed to the service. It covers the reviewer, the user
		// the feedback is for together with that user's manager and team, and the linked
		// feedback's creator and receiver. The receiver configuration wraps one more nested user
		// configuration.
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
		
		FeedbackRequest request = feedbackRequestService.findById(companyId, id, feedbackRequestConverterConfig);

		// An id that yields no request gives 400 with an empty body rather than a validation
		// message.
		if(request == null) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
			
		// Access is checked on the loaded request itself, so a request in the caller's company can
		// still be refused.
		if(FeedbackPermission.hasViewRequestAccess(request, loggedInUser)) {
			// feedbackBy is filled from the reviewer. createdPretty is the creation time rendered
			// in the viewer's time zone.
			request.setFeedbackBy(request.getReviewer());
			request.setCreatedPretty(DateFormatter.getPrettyTime(request.getCreated(), loggedInUser.getTimeZone()));
			//Ensure feedback should be visible only if asked or request and also the current logged in user should have permission to view it
			if(request.getFeedback() != null && FeedbackPermission.hasViewFeedbackAccess(request.getFeedback(), loggedInUser)) {
				// Display fields are filled only for a feedback that has an id. A feedback without
				// an id is returned unchanged.
				if(request.getFeedback().getId() != null) {
					request.getFeedback().setFeedbackBy(request.getFeedback().getCreator());
					request.getFeedback().setFeedbackFor(request.getFeedback().getReceiver());
					request.getFeedback().setCreatedPretty(DateFormatter.getPrettyTime(request.getFeedback().getCreated(), loggedInUser.getTimeZone()));
					request.getFeedback().setDisplayDate(DateFormatter.formatCompleteDate(request.getFeedback().getCreated()));
				}
			} else {
				// Clearing the feedback keeps it out of the JSON when there is none or the viewer
				// lacks feedback access. The request itself is still returned with 200.
				request.setFeedback(null);
			}
			return Response.ok(CustomObjectMapper.getJson(request)).build();
		} else {
			// A denied view returns 400 with a localised message looked up from the permission
			// error key.
			ValidationResult result = new ValidationResult();
			result.addErrorMessage(i18n.getText("com.lantetia.apps.feedback.request.view.permission.error"));
			return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(result)).build();
		}

	}
	
	@Path("/created/top-users")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response getRequestCreatedTopUsers(@QueryParam("filter") Integer filterType) {
		
		Long companyId = authenticationContext.getUser().getCompanyId();
		
		User loggedInUser = authenticationContext.getUser();
		
		// filterType is passed on unchanged and may be null. CommonUtils.getResponse turns the
		// service response into the HTTP response.
		ServiceResponse<List<Map<String, Object>>> requestResponse = feedbackRequestService.getRequestCreatedTopUsers(companyId, loggedInUser, filterType);
		return CommonUtils.getResponse(requestResponse);
		
	}
}
