/*
 * Exposes JAX-RS endpoints under /response for a distribution user's form response: its sections,
 * its form actions, who it is shared with, and its comments. Every handler first reads the caller
 * from AuthenticationContext and takes the company id from it, so each service call is scoped to
 * the caller's company. ResponseService handles sections, actions and shares, and
 * DistributionUserService and DistributionUserCommentService handle comments. Most handlers map a
 * ServiceResponse the same way: any error gives a 400 with the JSON validation result, and
 * otherwise a 200 with the JSON instance. listComments always answers 200.
 */
package com.lantetia.apps.rest.v1.response;

import com.lantetia.apps.Annotations.IsFeatureEnabled;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.DistributionUserComment;
import com.lantetia.apps.service.DistributionUserCommentService;
import com.lantetia.apps.service.DistributionUserService;
import com.lantetia.apps.service.ResponseService;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.DistributionUserCommentVo;
import com.lantetia.apps.vo.DistributionUserResponse;
import com.lantetia.apps.vo.ResponseVo;
import com.lantetia.apps.vo.ShareActionVo;
import com.lantetia.apps.vo.UserVo;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.Collections;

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
import javax.ws.rs.core.Response.Status;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * Handles distribution response related REST API
 */
@Component
@Path("/response")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class ResponseResource {

    /**
     * Supplies the caller. Each handler reads it again on every request, so this singleton
     * component keeps no per-request state of its own.
     */
    private final AuthenticationContext authenticationContext;

    /**
     * Serves form sections, form actions and share updates.
     */
    private final ResponseService responseService;

    /**
     * Checks access to the response page before comments are listed, and carries out comment add,
     * update and delete.
     */
    private final DistributionUserService distributionUserService;

    /**
     * Used only to page through comments, and only after the access check in listComments has
     * passed.
     */
    private final DistributionUserCommentService distributionUserCommentService;

    @Inject
    public ResponseResource(final AuthenticationContext authenticationContext,
            final ResponseService responseService, final DistributionUserService distributionUserService,
            final DistributionUserCommentService distributionUserCommentService ) {
        this.authenticationContext = authenticationContext;
        this.responseService = responseService;
        this.distributionUserService = distributionUserService;
        this.distributionUserCommentService = distributionUserCommentService;
    }

    /**
     * gets sections and actions for form view
     */
    @GET
    @Path("/distUser/{id}/sections")
    @IsFeatureEnabled(feature = "form_enabled")
    public Response getSections(@PathParam("id") final Long distUserId) {
        final Long companyId = authenticationContext.getUser().getCompanyId();
        // The caller's account id goes along with the company id, so the service knows who is
        // asking as well as which company the distribution user belongs to.
        ServiceResponse<DistributionUserResponse> serviceResponse = responseService
                .getFormResponse(companyId, distUserId, authenticationContext.getUser().getAccountId());
        Response res = null;
        // Errors take precedence: when any error is present, only the validation result is
        // serialized, even if an instance was also set.
        if (serviceResponse.hasAnyErrors()) {
            res = Response.status(Status.BAD_REQUEST)
                    .entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
        } else {
            res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
        }
        return res;
    }

    /**
     * executes the form actions of a response
     */
    @POST
    @IsFeatureEnabled(feature = "form_enabled")
    public Response executeActions(String payload) throws JsonParseException, JsonMappingException, IOException {
        // With no @Path of its own, this handler answers POST on /response itself.
        ResponseVo response = null;
        // The raw body is parsed by hand with CustomObjectMapper. Malformed JSON therefore leaves
        // the method as the declared Jackson or IO exceptions instead of becoming a 400 built
        // here.
        response = CustomObjectMapper.getMapper().readValue(payload, ResponseVo.class);
        final Long companyId = authenticationContext.getUser().getCompanyId();
        // The caller is attached to the parsed value object before the service call, so the
        // service reads the acting user from it. Whatever the payload held in that slot is
        // replaced.
        response.setLoggedInUser(authenticationContext.getUser());
        ServiceResponse<DistributionUserResponse> result = responseService.executeActions(companyId, response);
        Response res = null;
        if (result.hasAnyErrors()) {
            res = Response.status(Status.BAD_REQUEST)
                    .entity(CustomObjectMapper.getJson(result.getValidationResult())).build();
        } else {
            res = Response.ok(CustomObjectMapper.getJson(result.getInstance())).build();
        }
        return res;
    }

    /**
     * updates the users a distribution user response is shared with
     */
    @POST
    @Path("/distUser/shareUsers")
    @IsFeatureEnabled(feature = "form_enabled")
    public Response shareUsers(String payload) throws JsonParseException, JsonMappingException, IOException {
        ShareActionVo shareActionVo = null;
        // Parsed by hand as in executeActions, so parse failures also leave the method as
        // exceptions.
        shareActionVo = CustomObjectMapper.getMapper().readValue(payload, ShareActionVo.class);
        // Here the caller is passed as a separate argument, unlike executeActions, which sets it
        // on the payload.
        UserVo userVo = authenticationContext.getUser();
        final Long companyId = authenticationContext.getUser().getCompanyId();
        ServiceResponse<ShareActionVo> result = responseService.updateResponseShares(companyId, shareActionVo,
                userVo);
        Response res = null;
        if (result.hasAnyErrors()) {
            res = Response.status(Status.BAD_REQUEST)
                    .entity(CustomObjectMapper.getJson(result.getValidationResult())).build();
        } else {
            res = Response.ok(CustomObjectMapper.getJson(result.getInstance())).build();
        }
        return res;
    }

    /**
     * Returns all comments for Distribution User
     * 
     * @param id
     *            Distribution User Id
     * @param size
     *            Limit
     * @return {@link Response}
     */
    @GET
    @Path("/distUser/{distUserId}/comments")
    @IsFeatureEnabled(feature = "form_enabled")
    public Response listComments(@PathParam("distUserId") Long id, @QueryParam("size") Integer size) {
        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        String sortBy = "created";
        Sort.Direction dir = Sort.Direction.ASC;
        Sort sort = Sort.by(dir, sortBy);
        // A missing or zero size means no limit: Integer.MAX_VALUE puts every comment on the
        // single page 0. With size=20 the 20 oldest comments come back, because the sort is by
        // created, ascending. A negative size reaches PageRequest.of unchanged, and that method
        // rejects any size below one.
        if (size == null || size == 0) {
            size = Integer.MAX_VALUE;
        }
        PageRequest req = PageRequest.of(0, size, sort);
        // Access is checked before any comment query. Only an exact Boolean.TRUE passes, so false
        // or null keeps the empty page.
        Boolean hasViewResponsePage = this.distributionUserService.hasViewResponsePage(companyId, loggedInUser, id);
        // Without access the caller still gets 200, with this empty page serialized, rather than
        // an error status.
        Page<DistributionUserComment> page = new PageImpl<>(Collections.emptyList());
        if (Boolean.TRUE.equals(hasViewResponsePage)) {
            page = this.distributionUserCommentService.findAll(companyId, loggedInUser, id, req);
        }
        return Response.ok(CustomObjectMapper.getJson(page)).build();
    }

    /**
     * Adds a comment to the distribution user named in the path. The path value is bound to a
     * parameter called applicationId and passed to DistributionUserService.addComment, which does
     * the checks and the save. The body is bound straight to DistributionUserCommentVo by the
     * JAX-RS JSON provider, unlike the handlers that parse a String payload.
     */
    @POST
    @Path("/distUser/{distUserId}/comments")
    @IsFeatureEnabled(feature = "form_enabled")
    public Response addComment(DistributionUserCommentVo distributionUserCommentVo,
            @PathParam("distUserId") Long applicationId) {
        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        ServiceResponse<DistributionUserComment> response = this.distributionUserService.addComment(companyId,
                loggedInUser, applicationId, distributionUserCommentVo);
        if (response.hasAnyErrors()) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
        }
        return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
    }

    /**
     * Updates Comment By id
     * 
     * @param distributionUserCommentVo
     *            {@link DistributionUserCommentVo}
     * @param distUserId
     *            Id Of Application for which comment is to be edited
     * @param commentId
     *            comment Id
     * @return {@link Response}
     */
    @PUT
    @Path("/distUser/{distUserId}/comments/{commentId}")
    @IsFeatureEnabled(feature = "form_enabled")
    public Response updateComment(DistributionUserCommentVo distributionUserCommentVo,
            @PathParam("distUserId") Long distUserId, @PathParam("commentId") Long commentId) {
        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        // The arguments go distUserId then commentId here, while deleteComment passes commentId
        // first. Both are Long, so a swapped order still compiles and would address the wrong
        // records.
        ServiceResponse<DistributionUserComment> response = this.distributionUserService.updateComment(companyId,
                distUserId, commentId, loggedInUser, distributionUserCommentVo);
        if (response.hasAnyErrors()) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
        }
        return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
    }

    /**
     * Deletes Comment By Id
     * 
     * @param distUserId
     *            Distribution User the comment belongs to
     * @param commentId
     *            {@link DistributionUserComment} to Delete
     * @return {@link Response}
     */
    @DELETE
    @Path("/distUser/{distUserId}/comments/{commentId}")
    @IsFeatureEnabled(feature = "form_enabled")
    public Response deleteComment(@PathParam("distUserId") Long distUserId,
            @PathParam("commentId") Long commentId) {
        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        // On success the body is the serialized Boolean the service returns, not the deleted
        // comment.
        ServiceResponse<Boolean> response = this.distributionUserService.deleteComment(companyId, commentId,
                distUserId, loggedInUser);
        if (response.hasAnyErrors()) {
            return Response.status(Status.BAD_REQUEST)
                    .entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
        }
        return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
    }
}
