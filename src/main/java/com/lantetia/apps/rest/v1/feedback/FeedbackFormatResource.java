/*
 * Exposes company-scoped feedback formats as JSON over HTTP: a paged listing, a picker listing
 * filtered by type, create, update, delete and moving a format's sequence. Every handler first
 * reads the logged-in user from the authentication context and takes the company id from that
 * user, so the company is never chosen by the caller. The listing handlers build a Spring Data
 * PageRequest from the query parameters, with sequence as the default sort field and ascending as
 * the default direction, and serialise the page they get back. The write handlers read a
 * ServiceResponse and answer 400 with the validation result on error, or 200 with the instance as
 * JSON.
 */
package com.lantetia.apps.rest.v1.feedback;

import com.lantetia.apps.Annotations.IsFeatureEnabled;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.FeedbackFormat;
import com.lantetia.apps.service.FeedbackFormatService;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.feedback.FeedbackFormatVo;

import javax.inject.Inject;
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
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
@Path("/feedback-format")
@Consumes("application/json")
@Produces("application/json")
public class FeedbackFormatResource {

	/**
	 * Supplies the current user, whose company id scopes every service call in this resource.
	 */
	private final AuthenticationContext authenticationContext;
	
	private final FeedbackFormatService feedbackFormatService;

	@Inject
	public FeedbackFormatResource(AuthenticationContext authenticationContext, FeedbackFormatService feedbackFormatService) {
		this.authenticationContext = authenticationContext;
		this.feedbackFormatService = feedbackFormatService;
	}
	

	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response list(
			@QueryParam("pageNumber") @DefaultValue("0") Integer page, 
			@QueryParam("pageSize") @DefaultValue("10") Integer maxResults,
			@QueryParam("sortBy") String sortBy, 
			@QueryParam("sortDirection") String sortDirection) {
		UserVo loggedInUser = authenticationContext.getUser();
		// Unboxing cannot fail here because both parameters have defaults: an absent pageNumber
		// gives 0 and an absent pageSize gives 10.
		int pageI = page;
		int size = maxResults;
		// A pageSize of 0 means no limit, so all rows come back in one page. PageRequest.of
		// rejects a size below one, so without this mapping pageSize=0 would throw.
		if(size == 0) {
			size = Integer.MAX_VALUE;
		}
		if(StringUtils.isBlank(sortBy)) {
			sortBy = "sequence";
		}
		Sort.Direction dir = Sort.Direction.ASC;
		// Sort.Direction.fromString accepts asc or desc in any letter case and throws
		// IllegalArgumentException for anything else. The empty catch keeps the ascending default,
		// so sortDirection=sideways sorts ascending.
		try {
			if(StringUtils.isNoneBlank(sortDirection)) {
				dir = Sort.Direction.fromString(sortDirection);
			}
		} catch (IllegalArgumentException e) {
			//intentionally left blank
		}
		// With no query parameters the request becomes page 0 of size 10, sorted by sequence
		// ascending. sortBy is used unchanged as the property name.
		Sort sort = Sort.by(dir, sortBy);
        PageRequest req = PageRequest.of(pageI, size, sort);
        Page<FeedbackFormat> formats = feedbackFormatService.findAll(loggedInUser.getCompanyId(), loggedInUser, req);
        return Response.ok(CustomObjectMapper.getJson(formats)).build();
	}

	@Path("/picker")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response formats(
			@QueryParam("pageNumber") Integer page, 
			@QueryParam("pageSize") Integer maxResults,
			@QueryParam("sortBy") String sortBy, 
			@QueryParam("sortDirection") String sortDirection,
			@QueryParam("type") Integer feedbackType) {
		
		Long companyId = authenticationContext.getUser().getCompanyId();
        
		// The picker always asks for the first page with size Integer.MAX_VALUE, so every matching
		// format comes back in a single page.
		int pageI = 0;
        int size = Integer.MAX_VALUE;
        if(StringUtils.isBlank(sortBy)) {
			sortBy = "sequence";
		}
        Sort.Direction dir = Sort.Direction.ASC;
        try {
        	if(StringUtils.isNotBlank(sortDirection)) {
        		dir = Sort.Direction.fromString(sortDirection);
        	}
		} catch (IllegalArgumentException e) {
			// An unparseable direction falls back to ascending.
			dir = Sort.Direction.ASC;
		}
        
		Sort sort = Sort.by(dir, sortBy);
        PageRequest req = PageRequest.of(pageI, size, sort);
        
		// feedbackType is passed on unchanged and is null when the type query parameter is absent.
		Page<FeedbackFormat> formats = feedbackFormatService.findAllByType(companyId, req, feedbackType);
		
		return Response.ok().entity(CustomObjectMapper.getJson(formats)).build();
	}

	@POST
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response create(String payload) {
		// The body arrives as a raw string and is parsed here. A null result means the payload
		// could not be mapped, and the method ends with the fixed 400 message below.
		FeedbackFormatVo feedbackFormatVo = CustomObjectMapper.getObject(payload, FeedbackFormatVo.class);
		if(feedbackFormatVo != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			// The company id is always overwritten with the caller's, so any company id in the
			// payload has no effect.
			feedbackFormatVo.setCompanyId(companyId);
			ServiceResponse<FeedbackFormat> response = feedbackFormatService.create(companyId, loggedInUser, feedbackFormatVo);
			if (response.hasAnyErrors()) {
				return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			} else {
				return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
			}
		}
		return Response.status(Response.Status.BAD_REQUEST).entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
	}

	@Path("/{id}")
	@PUT
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response update(String payload, @PathParam("id") Long formatId) {
		FeedbackFormatVo feedbackFormatVo = CustomObjectMapper.getObject(payload, FeedbackFormatVo.class);
		if(feedbackFormatVo != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			feedbackFormatVo.setCompanyId(companyId);
			// The id from the path replaces any id in the body, so the URL alone decides which
			// format is updated.
			feedbackFormatVo.setId(formatId);
			ServiceResponse<FeedbackFormat> response = feedbackFormatService.update(companyId, loggedInUser, feedbackFormatVo);
			if (response.hasAnyErrors()) {
				return Response
						.status(Response.Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(response.getValidationResult()))
						.build();
			} else {
				return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
			}
		}
		return Response.status(Response.Status.BAD_REQUEST).entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
	}

	@Path("/{id}")
	@DELETE
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response delete(@PathParam("id") Long id) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// On success the response body is the Boolean held by the service response. On failure it
		// is the validation result.
		ServiceResponse<Boolean> deleteResponse = feedbackFormatService.delete(companyId, loggedInUser, id);
		Response res = null;
		if(!deleteResponse.hasAnyErrors()) {
			res = Response.ok().entity(CustomObjectMapper.getJson(deleteResponse.getInstance())).build();
		} else {
			res = Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(deleteResponse.getValidationResult())).build();
		}
		return res;
	}
	
	@Path("/{id}/formatSequence/{isUp}")
	@PUT
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response setSectionSequence(@PathParam("id") Long id, @PathParam("isUp") Boolean isUp) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// isUp is handed to the service unchanged. The service decides how the sequence moves and
		// returns the updated format.
		ServiceResponse<FeedbackFormat> updateResponse = feedbackFormatService.setSequence(companyId, loggedInUser, id, isUp);
		Response res = null;
		if(!updateResponse.hasAnyErrors()) {
			res = Response.ok().entity(CustomObjectMapper.getJson(updateResponse.getInstance())).build();
		} else {
			res = Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(updateResponse.getValidationResult())).build();
		}
		return res;
	}
	
}
