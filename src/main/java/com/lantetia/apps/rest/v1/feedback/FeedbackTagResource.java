/*
 * Exposes company-scoped feedback tags as JSON over HTTP. It offers a full listing, a picker that
 * can restrict the list to active tags, create, update, delete, enabling or disabling a tag, and
 * moving a tag's sequence. Each handler reads the logged-in user from the authentication context
 * and passes that user's company id to FeedbackTagService. Both listings request one page of size
 * Integer.MAX_VALUE, sorted by the given field (sequence by default) in ascending order unless a
 * valid direction is supplied. The write handlers map service validation errors to 400 and
 * otherwise return the service's instance as JSON.
 */
package com.lantetia.apps.rest.v1.feedback;

import com.lantetia.apps.Annotations.IsFeatureEnabled;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.FeedbackTag;
import com.lantetia.apps.service.FeedbackTagService;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.feedback.FeedbackTagVo;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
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
@Path("/feedback-tag")
@Consumes("application/json")
@Produces("application/json")
public class FeedbackTagResource {

	/**
	 * Supplies the current user, whose company id scopes every tag operation.
	 */
	private final AuthenticationContext authenticationContext;
	
	private final FeedbackTagService feedbackTagService;

	@Inject
	public FeedbackTagResource(AuthenticationContext authenticationContext, FeedbackTagService feedbackTagService) {
		this.authenticationContext = authenticationContext;
		this.feedbackTagService = feedbackTagService;
	}
	

	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response list(
			@QueryParam("pageNumber") Integer page, 
			@QueryParam("pageSize") Integer maxResults,
			@QueryParam("sortBy") String sortBy, 
			@QueryParam("sortDirection") String sortDirection) {
		Long companyId = authenticationContext.getUser().getCompanyId();
        
		// Always requests the first page with unbounded size, so the single page holds every tag
		// of the company.
		int pageI = 0;
        int size = Integer.MAX_VALUE;
        if(StringUtils.isBlank(sortBy)) {
			sortBy = "sequence";
		}
        Sort.Direction dir = Sort.Direction.ASC;
        // An invalid direction makes fromString throw IllegalArgumentException and the catch
        // resets it to ascending. So desc sorts descending, while an unknown word sorts ascending.
        try {
        	if(StringUtils.isNotBlank(sortDirection)) {
        		dir = Sort.Direction.fromString(sortDirection);
        	}
		} catch (IllegalArgumentException e) {
			dir = Sort.Direction.ASC;
		}
        
		Sort sort = Sort.by(dir, sortBy);
        PageRequest req = PageRequest.of(pageI, size, sort);
        
        Page<FeedbackTag> tags = feedbackTagService.findAll(companyId, req);
		
		return Response.ok(CustomObjectMapper.getJson(tags)).build();
	}

	@Path("/picker")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response tags(
			@QueryParam("pageNumber") Integer page, 
			@QueryParam("pageSize") Integer maxResults,
			@QueryParam("sortBy") String sortBy, 
			@QueryParam("sortDirection") String sortDirection,
			@QueryParam("isActive") Boolean isActive) {
		
		Long companyId = authenticationContext.getUser().getCompanyId();
        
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
			//intetionally left blank
		}
        
		Sort sort = Sort.by(dir, sortBy);
        PageRequest req = PageRequest.of(pageI, size, sort);
        
		// Boolean.TRUE.equals treats an absent isActive as false. Only an explicit true narrows
		// the list to active tags; null or false returns all tags.
		Page<FeedbackTag> tags = Boolean.TRUE.equals(isActive) ? feedbackTagService.findAllActive(companyId, req) : feedbackTagService.findAll(companyId, req);
		
		return Response.ok().entity(CustomObjectMapper.getJson(tags)).build();
	}
	
	@POST
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response create(FeedbackTagVo feedbackTagVo) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// The company id is always taken from the logged-in user, replacing any value sent in the
		// body.
		feedbackTagVo.setCompanyId(companyId);
		ServiceResponse<FeedbackTag> response = feedbackTagService.create(companyId, loggedInUser, feedbackTagVo);
		if (response.hasAnyErrors()) {
			return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		} else {
			return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
		}
	}

	@Path("/{id}")
	@PUT
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response update(FeedbackTagVo feedbackTagVo, @PathParam("id") Long tagId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		feedbackTagVo.setCompanyId(companyId);
		// The id from the path replaces any id in the body, so the URL decides which tag is
		// updated.
		feedbackTagVo.setId(tagId);
		ServiceResponse<FeedbackTag> response = feedbackTagService.update(companyId, loggedInUser, feedbackTagVo);
		if (response.hasAnyErrors()) {
			return Response
					.status(Response.Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(response.getValidationResult()))
					.build();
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
		// Success returns the Boolean from the service response. Failure returns the validation
		// result as a 400.
		ServiceResponse<Boolean> deleteResponse = feedbackTagService.delete(companyId, loggedInUser, id);
		Response res = null;
		if(!deleteResponse.hasAnyErrors()) {
			res = Response.ok().entity(CustomObjectMapper.getJson(deleteResponse.getInstance())).build();
		} else {
			res = Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(deleteResponse.getValidationResult())).build();
		}
		return res;
	}
	
	@Path("/{id}/enabledDisable/{isEnabled}")
	@PUT
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response enabledDisable(@PathParam("id") Long id, @PathParam("isEnabled") Boolean isEnabled) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// isEnabled is handed to the service unchanged, and the service answers with a Boolean on
		// success.
		ServiceResponse<Boolean> updateResponse = feedbackTagService.enabledDisabled(companyId, loggedInUser, id, isEnabled);
		Response res = null;
		if(!updateResponse.hasAnyErrors()) {
			res = Response.ok().entity(CustomObjectMapper.getJson(updateResponse.getInstance())).build();
		} else {
			res = Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(updateResponse.getValidationResult())).build();
		}
		return res;
	}
	
	@Path("/{id}/tagSequence/{isUp}")
	@PUT
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response setSectionSequence(@PathParam("id") Long id, @PathParam("isUp") Boolean isUp) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// isUp is handed on unchanged. The service decides how the sequence moves and returns the
		// updated tag.
		ServiceResponse<FeedbackTag> updateResponse = feedbackTagService.setSequence(companyId, loggedInUser, id, isUp);
		Response res = null;
		if(!updateResponse.hasAnyErrors()) {
			res = Response.ok().entity(CustomObjectMapper.getJson(updateResponse.getInstance())).build();
		} else {
			res = Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(updateResponse.getValidationResult())).build();
		}
		return res;
	}
}
