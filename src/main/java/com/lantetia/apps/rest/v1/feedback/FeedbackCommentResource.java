/*
 * Exposes REST endpoints under /feedback-comment to list, add, edit and remove comments on one
 * feedback, exchanging JSON. Each handler reads the logged-in user from the authentication
 * context, takes the company id from that user, and passes both with the path ids to
 * FeedbackCommentService. Before that, body values for user and feedback, and on update the
 * comment id, are replaced from the session and path. Service validation errors become a 400
 * response carrying the validation result. Otherwise the instance is serialized with
 * CustomObjectMapper and returned with 200.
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

    /**
     * Supplies the logged-in user, whose company id scopes every call.
     */
    private final AuthenticationContext authenticationContext;
    private final FeedbackCommentService commentService;
    /**
     * Used only by create, to reload the comment author by account id.
     */
    private final UserService userService;

    @Inject
    public FeedbackCommentResource(final AuthenticationContext authenticationContext, final FeedbackCommentService commentService, final UserService userService) {
        this.authenticationContext = authenticationContext;
        this.commentService = commentService;
        this.userService = userService;
    }


    /**
     * Lists a feedback's comments oldest first as a single page; a missing or zero size returns
     * all of them.
     */
    @GET
    @Path("/{feedbackId}")
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response findAll( @PathParam("feedbackId") final Long feedbackId, @QueryParam("size") Integer size) {
        User loggedInUser = this.authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        String sortBy = FeedbackComment.CREATED;
        Sort.Direction dir = Sort.Direction.ASC;
        Sort sort = Sort.by(dir, sortBy);
        // A zero or absent size becomes Integer.MAX_VALUE, so page 0 holds every comment. A
        // negative size reaches PageRequest.of, which rejects sizes below one with
        // IllegalArgumentException.
        if (size == null || size == 0) {
            size = Integer.MAX_VALUE;
        }

        // This is always page 0, so only the first size comments are reachable; for example, size
        // 20 yields the 20 oldest.
        PageRequest req =  PageRequest.of(0, size, sort);

        // The full Page, with its content and paging metadata, is serialized as the body.
        Page<FeedbackComment> page = commentService.findAll(companyId, loggedInUser, feedbackId, req);
        return Response.ok().entity(CustomObjectMapper.getJson(page)).build();
    }

    /**
     * Adds a comment to the feedback in the path. On success, the author shown is looked up from
     * the comment's createdBy account id.
     */
    @POST
    @Path("/{feedbackId}")
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response create( FeedbackCommentVo vo, @PathParam("feedbackId") final Long feedbackId) {
        User loggedInUser = this.authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        // Author and feedback come from the session and path, overriding whatever the body sent.
        vo.setUser(loggedInUser);
        vo.setFeedback(new FeedbackVo(companyId,feedbackId));
        ServiceResponse<FeedbackComment> response = commentService.create(companyId, loggedInUser, vo);
        if (response.hasAnyErrors()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
        } else {
            FeedbackComment comment= response.getInstance();
            // If no user matches the account id, the comment keeps whatever user the service
            // returned.
            User userOption = userService.findByAccountId(companyId, comment.getCreatedBy() );
            if(userOption != null) {
                comment.setUser(userOption);
            }
            response.setInstance(comment);
            return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
        }

    }

    /**
     * Edits one comment of the feedback in the path. The body's id is replaced by the path id
     * before the service validates it.
     */
    @PUT
    @Path("/{feedbackId}/{id}")
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response update( FeedbackCommentVo vo, @PathParam("id") final Long commentId, @PathParam("feedbackId") final Long feedbackId) {
        User loggedInUser = this.authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        vo.setUser(loggedInUser);
        vo.setFeedback(new FeedbackVo(companyId,feedbackId));
        vo.setId(commentId);
        ServiceResponse<FeedbackComment> updateResponse = commentService.update(companyId, loggedInUser, vo);
        if (updateResponse.hasAnyErrors()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(updateResponse.getValidationResult())).build();
        } else {
            return Response.ok().entity(CustomObjectMapper.getJson(updateResponse.getInstance())).build();
        }

    }

    /**
     * Removes one comment. The response body is the Boolean the service returns, or a 400 with the
     * validation result.
     */
    @DELETE
    @Path("/{feedbackId}/{commentId}")
    @IsFeatureEnabled(feature = "feedback_enabled")
    public Response delete(@PathParam("commentId")  final Long commentId, @PathParam("feedbackId")  final Long feedbackId) {
        User loggedInUser = this.authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        ServiceResponse<Boolean> deleteResponse = commentService.delete(companyId, loggedInUser,feedbackId, commentId);
        if (deleteResponse.hasAnyErrors()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(deleteResponse.getValidationResult())).build();
        } else {
            return Response.ok().entity(CustomObjectMapper.getJson(deleteResponse.getInstance())).build();
        }
    }

}
