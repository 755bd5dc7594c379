/*
 * Serves REST endpoints under /feedback-format for a company's feedback formats. They cover paged
 * listing, a picker listing filtered by type, create, update, delete, and moving a format up or
 * down in its sequence. The company id is always read from the session user, and on create and
 * update it is stamped onto the parsed value object. Create and update take the raw JSON string
 * and parse it with CustomObjectMapper. When parsing yields null, they return a fixed 400 body
 * with an errorMessages array. The default sort key for both listings is sequence, the ordering
 * that setSectionSequence changes.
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
@Path("/feedback-format")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class FeedbackFormatResource {
	private final AuthenticationContext authenticationContext;
	private final FeedbackFormatService feedbackFormatService;
	
	@Inject
	public FeedbackFormatResource(final AuthenticationContext authenticationContext ,final FeedbackFormatService feedbackFormatService) {
		this.authenticationContext = authenticationContext;
		this.feedbackFormatService = feedbackFormatService;
	}
	
	/**
	 * pageNumber defaults to 0 and pageSize to 10. For example, pageNumber=2 with pageSize=10
	 * returns the third page, formats 21 to 30 in sequence order. A negative page or size makes
	 * PageRequest.of throw IllegalArgumentException, which is not caught.
	 */
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response list(@QueryParam("pageNumber") @DefaultValue("0") Integer page,
			@QueryParam("pageSize") @DefaultValue("10") Integer maxResults, @QueryParam("sortBy") String sortBy,
			@QueryParam("sortDirection") String sortDirection) {
		
		UserVo loggedInUser = authenticationContext.getUser();
		int pageIndex = page;
		int size = maxResults;
		
		// a size of 0 fetches all formats
		if ( size == 0 ) {
			size = Integer.MAX_VALUE;
		}
		
		// A blank sortBy falls back to sequence, so the default listing follows the positions set
		// by the move endpoint.
		if(StringUtils.isBlank(sortBy)) {
			sortBy = "sequence";
		}
		
		Sort.Direction dir = Sort.Direction.ASC;
		// Sort.Direction.fromString accepts asc or desc in any case. Any other text, such as "up",
		// throws, the catch swallows it, and ascending stays in effect.
		try {
			if(StringUtils.isNoneBlank(sortDirection)) {
				dir = Sort.Direction.fromString(sortDirection);
			}
		} catch (IllegalArgumentException e) {
		}
		Sort sort = Sort.by(dir, sortBy);
		PageRequest req = PageRequest.of(pageIndex, size, sort);
		
		Page<FeedbackFormat> formats = this.feedbackFormatService.findAll(loggedInUser.getCompanyId(), loggedInUser, req);
		return Response.ok(CustomObjectMapper.getJson(formats)).build();
	}
	
	/**
	 * pageNumber and pageSize are accepted but not used. The picker always asks for one page
	 * holding every format. The type filter goes to findAllByType unchanged and is null when
	 * absent; only the company id, not the user, is passed.
	 */
	@Path("/picker")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response formats(@QueryParam("pageNumber") Integer page,
			@QueryParam("pageSize") Integer maxResults, @QueryParam("sortBy") String sortBy,
			@QueryParam("sortDirection") String sortDirection, @QueryParam("type") Integer feedbackType) {
		
		Long companyId = authenticationContext.getUser().getCompanyId();
		int pageIndex =0;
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
			// Resets the direction to ascending when the direction text is not recognised, the
			// same outcome as the list endpoint.
			dir = Sort.Direction.ASC;
		}
		
		Sort sort = Sort.by(dir, sortBy);
		PageRequest req = PageRequest.of(pageIndex, size, sort);
		
		Page<FeedbackFormat> formats = this.feedbackFormatService.findAllByType(companyId, req, feedbackType);
		return Response.ok().entity(CustomObjectMapper.getJson(formats)).build();
	}
	
	/**
	 * The body is read as a String and parsed here, so a payload that CustomObjectMapper cannot
	 * turn into a value object gets a plain 400 message instead of reaching the service.
	 */
	@POST
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response create(String payload) {
		
		FeedbackFormatVo feedbackFormatVo = CustomObjectMapper.getObject(payload, FeedbackFormatVo.class);
		if(feedbackFormatVo != null) {
			
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			// The session company id overwrites any company id sent in the body, which keeps the
			// new format within the caller's company.
			feedbackFormatVo.setCompanyId(companyId);
			ServiceResponse<FeedbackFormat> response = feedbackFormatService.create(companyId, loggedInUser, feedbackFormatVo);
			if (response.hasAnyErrors()) {
				return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			}
			return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();

		} else {
			return Response.status(Response.Status.BAD_REQUEST)
					.entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
		}
		
	}
	
	/**
	 * The id from the path is set on the vo after parsing, so it wins over any id in the body.
	 */
	@Path("/{id}")
	@PUT
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response update(String payload, @PathParam("id") Long formatId) {
		
		FeedbackFormatVo feedbackFormatVo = CustomObjectMapper.getObject(payload, FeedbackFormatVo.class);
		if(feedbackFormatVo != null) {
			
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			feedbackFormatVo.setCompanyId(companyId);
			feedbackFormatVo.setId(formatId);
			ServiceResponse<FeedbackFormat> response = feedbackFormatService.update(companyId, loggedInUser, feedbackFormatVo);
			if (response.hasAnyErrors()) {
				return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			}
			return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();

		} else {
			return Response.status(Response.Status.BAD_REQUEST)
					.entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
		}
		
	}
	
	/**
	 * Delegates deletion of the format to the service and serializes the Boolean result on
	 * success.
	 */
	@Path("/{id}")
	@DELETE
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response delete(@PathParam("id") Long id) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<Boolean> deleteResponse = feedbackFormatService.delete(companyId, loggedInUser, id);
		Response res = null;
		if (deleteResponse.hasAnyErrors()) {
			res = Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(deleteResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(deleteResponse.getInstance())).build();
		}
		return res;
	}
	
	/**
	 * JAX-RS converts the isUp segment through Boolean.valueOf, so any text other than a
	 * case-insensitive "true" arrives as false. How each value shifts the sequence is decided by
	 * FeedbackFormatService.setSequence.
	 */
	@Path("/{id}/formatSequence/{isUp}")
	@PUT
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response setSectionSequence(@PathParam("id") Long id, @PathParam("isUp") Boolean isUp) {

		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		ServiceResponse<FeedbackFormat> updateResponse = feedbackFormatService.setSequence(companyId, loggedInUser, id,
				isUp);

		Response res = null;
		if (updateResponse.hasAnyErrors()) {
			res = Response.status(Response.Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(updateResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(updateResponse.getInstance())).build();
		}
		return res;
	}
}
