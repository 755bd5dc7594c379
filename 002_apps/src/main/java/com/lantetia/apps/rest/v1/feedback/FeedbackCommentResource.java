/*
 * Serves the REST endpoints under /feedback-comment that list, create, update and delete the
 * comments of one feedback item, each behind the feedback_enabled feature check. Every handler
 * reads the logged-in user from AuthenticationContext and takes the company id from that user.
 * Both are passed to FeedbackCommentService, so the company scope comes from the session rather
 * than from the request. Service results arrive as a ServiceResponse. If it carries errors, the
 * handler returns 400 with the validation result as JSON; otherwise it returns 200 with the
 * instance serialized by CustomObjectMapper.
 */
package com.lantetia.apps.rest.v1.feedback;

import com.lantetia.apps.Annotations.IsFeatureEnabled;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.FeedbackComment;
import com.lantetia.apps.service.FeedbackCommentService;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.feedback.FeedbackCommentVo;
import com.lantetia.apps.vo.feedback.FeedbackVo;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
@Path("/feedback-comment")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class FeedbackCommentResource {
	private final AuthenticationContext authenticationContext;
	private final FeedbackCommentService commentService;
	private final UserService userService;
	/*
	 * ############################################################# # Instantiation #
	 * #############################################################
	 */
	@Inject
	public FeedbackCommentResource (final AuthenticationContext authenticationContext,
			final FeedbackCommentService commentService,
			final UserService userService) {
		this.authenticationContext = authenticationContext;
		this.commentService = commentService;
		this.userService = userService;
	}

	/**
	 * Returns a single page (index 0) of the feedback's comments, sorted oldest first by created.
	 * For example, size=20 yields the 20 earliest comments. A negative size makes PageRequest.of
	 * throw IllegalArgumentException, which is not caught here.
	 */
	@Path("/{feedbackId}")
	@GET
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response findAll(@PathParam("feedbackId") Long feedbackId, @QueryParam("size") Integer size) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		String sortBy = "created";
		Sort.Direction dir = Sort.Direction.ASC;

		Sort sort = Sort.by(dir, sortBy);
		String json = null;

		// a missing or 0 size fetches all comments
		if ( size == null || size == 0 ) {
			size = Integer.MAX_VALUE;
		}

		PageRequest req = PageRequest.of(0, size, sort);

		Page<FeedbackComment> page = commentService.findAll(companyId, loggedInUser, feedbackId, req);
		json = CustomObjectMapper.getJson(page);
		return Response.ok().entity(json).build();
	}
	
	/**
	 * The session user and the path's feedback id are written over whatever the body holds, so the
	 * stored comment takes its author and parent feedback from the session and the URL.
	 */
	@Path("/{feedbackId}")
	@POST
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response create(FeedbackCommentVo vo, @PathParam("feedbackId") Long feedbackId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		vo.setUser(loggedInUser);
		vo.setFeedback(new FeedbackVo(companyId,feedbackId));
		ServiceResponse<FeedbackComment> response = commentService.create(companyId, loggedInUser, vo);
		if (response.hasAnyErrors()) {
			String json = CustomObjectMapper.getJson(response.getValidationResult());
			return Response.status(Response.Status.BAD_REQUEST).entity(json).build();
		}
		
		FeedbackComment comment = response.getInstance();
		// The creator is looked up by the account id kept in createdBy, and the full user is
		// attached to the response. If no user is found, the comment is returned without it.
		User userOption = userService.findByAccountId(companyId, comment.getCreatedBy());
		if (userOption != null) {
			comment.setUser(userOption);
		}
		
		response.setInstance(comment); 
		String responseJson = CustomObjectMapper.getJson(response.getInstance());
		return Response.ok().entity(responseJson).build();
	}
	
	/**
	 * The comment id from the path is set on the vo, so the URL rather than the body picks the
	 * comment to change. Unlike create, no creator lookup is done, and the comment is serialized
	 * as the service returned it.
	 */
	@Path("/{feedbackId}/{id}")
	@PUT
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response update(FeedbackCommentVo vo, @PathParam("id") Long commentId, @PathParam("feedbackId") Long feedbackId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		vo.setUser(loggedInUser);
		vo.setFeedback(new FeedbackVo(companyId, feedbackId));
		vo.setId(commentId);
		ServiceResponse<FeedbackComment> updateResponse = commentService.update(companyId, loggedInUser, vo);
		if ( updateResponse.hasAnyErrors() ) {
			String json = CustomObjectMapper.getJson(updateResponse.getValidationResult());
			return Response.status(Response.Status.BAD_REQUEST).entity(json).build();
		}
		String json = CustomObjectMapper.getJson(updateResponse.getInstance());
		return Response.ok().entity(json).build();
	}
	
	/**
	 * Both the feedback id and the comment id go to the service. On success, the Boolean result is
	 * serialized as the JSON body.
	 */
	@Path("/{feedbackId}/{commentId}")
	@DELETE
	@IsFeatureEnabled(feature = "feedback_enabled")
	public Response delete(@PathParam("commentId") Long commentId, @PathParam("feedbackId") Long feedbackId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<Boolean> deleteResponse = commentService.delete(companyId, loggedInUser, feedbackId, commentId);
		if ( deleteResponse.hasAnyErrors() ) {
			String jsonErrors = CustomObjectMapper.getJson(deleteResponse.getValidationResult());
			return Response.status(Response.Status.BAD_REQUEST).entity(jsonErrors).build();
		}
		String json = CustomObjectMapper.getJson(deleteResponse.getInstance());
		return Response.ok().entity(json).build();
	}
}
