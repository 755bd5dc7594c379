/*
 * A JSON REST resource under /response for working with a distribution user's form response:
 * reading its sections, running form actions, sharing it, and listing, adding, editing and
 * deleting its comments. Each endpoint takes the company id, and sometimes the user or account id,
 * from the current user in AuthenticationContext, so every service call is scoped to the caller's
 * company. Each endpoint delegates to a service and maps the result the same way. A
 * ServiceResponse with errors becomes 400 with its validation result as JSON. Otherwise it becomes
 * 200 with its instance as JSON. Comment listing is the exception: it always returns 200, with an
 * empty page when the caller lacks view access.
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

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
@Path("/response")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class ResponseResource {
    // Source of the current user on every endpoint; nothing here reads a company or user id from
    // the request itself.
    private final AuthenticationContext authenticationContext;
    private final ResponseService responseService;

    // Handles add, update and delete of comments and the view-access check; the comment service
    // below is used only to list comments.
    private final DistributionUserService distributionUserService;
    private final DistributionUserCommentService distributionUserCommentService;

    // All four collaborators come in through constructor injection and are kept in final fields,
    // so none can be swapped after construction.
    @Inject
    public ResponseResource(AuthenticationContext authenticationContext, ResponseService responseService,
                            DistributionUserService distributionUserService,
                            DistributionUserCommentService distributionUserCommentService) {
        this.authenticationContext = authenticationContext;
        this.responseService = responseService;
        this.distributionUserService = distributionUserService;
        this.distributionUserCommentService = distributionUserCommentService;
    }

    /**
     * Get the details of the form and distribution user
     */
    @GET
    @Path("/distUser/{id}/sections")
    @IsFeatureEnabled(feature = "form_enabled")
    public Response getSections(@PathParam("id") Long distUserId) {
        Long companyId = authenticationContext.getUser().getCompanyId();

        // Besides the company, the lookup is given the caller's account id, taken from the same
        // authenticated user.
        ServiceResponse<DistributionUserResponse> serviceResponse = this.responseService.getFormResponse
                (companyId,distUserId,authenticationContext.getUser().getAccountId());
        Response res = null;
        // Errors and success use different payloads: the validation result goes back on failure,
        // the built form response on success.
        if (serviceResponse.hasAnyErrors()) {
            res = Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
        } else {

            res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
        }
        return res;
    }
    /**
     * Process the form action
     */
    @POST
    @IsFeatureEnabled(feature = "form_enabled")
    public Response executeActions(String payload) throws JsonParseException, JsonMappingException, IOException {
        ResponseVo response = null;
        response = CustomObjectMapper.getMapper().readValue(payload, ResponseVo.class);
        Long companyId = authenticationContext.getUser().getCompanyId();
        // The service gets the acting user from the value object, so this must be set before
        // executeActions is called.
        response.setLoggedInUser(authenticationContext.getUser());
        ServiceResponse<DistributionUserResponse> result = this.responseService.executeActions(companyId, response);
        Response res = null;
        if (result.hasAnyErrors()) {
            res = Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(result.getValidationResult())).build();
        }else{
            res = Response.ok(CustomObjectMapper.getJson(result.getInstance())).build();
        }
        return res;

    }
    // Parses a ShareActionVo from the body and passes it, with the caller as a UserVo, to
    // updateResponseShares. The 400/200 mapping matches the other endpoints.
    @POST
    @Path("/distUser/shareUsers")
    @IsFeatureEnabled(feature = "form_enabled")
    public Response shareUsers(String payload) throws JsonParseException, JsonMappingException, IOException {
        ShareActionVo shareActionVo = null;
        shareActionVo = CustomObjectMapper.getMapper().readValue(payload, ShareActionVo.class);
        UserVo userVo = authenticationContext.getUser();
        Long companyId = authenticationContext.getUser().getCompanyId();
        ServiceResponse<ShareActionVo> result = responseService.updateResponseShares(companyId, shareActionVo, userVo);
        Response res = null;
        if (result.hasAnyErrors()) {
            res = Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(result.getValidationResult())).build();
        } else {
            res = Response.ok(CustomObjectMapper.getJson(result.getInstance())).build();
        }
        return res;
    }

    @GET
    @Path("/distUser/{distUserId}/comments")
    @IsFeatureEnabled(feature = "form_enabled")
    public Response listComments(@PathParam("distUserId") Long id, @QueryParam("size") Integer size) {

        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();
        String sortBy = "created";
        Sort.Direction dir = Sort.Direction.ASC;
        Sort sort = Sort.by(dir, sortBy);

        // A missing or zero size means everything. For example, size=null gives PageRequest.of(0,
        // 2147483647, sort), so all comments fit on page 0. A negative size is passed through, and
        // PageRequest.of rejects values below one.
        if (size == null || size == 0) {
            size = Integer.MAX_VALUE;
        }
        PageRequest req = PageRequest.of(0, size, sort);

        // Access is checked before any comment is read. Boolean.TRUE.equals treats both false and
        // null as no access.
        Boolean hasViewResponsePage = distributionUserService
                .hasViewResponsePage(companyId, loggedInUser, id);
        // Default result for callers without access: they get 200 with an empty page instead of an
        // error.
        Page<DistributionUserComment> page = new PageImpl(Collections.emptyList());
        if (Boolean.TRUE.equals(hasViewResponsePage)) {
            page = distributionUserCommentService.findAll(companyId, loggedInUser, id, req);
        }

        return Response.ok(CustomObjectMapper.getJson(page)).build();
    }

    @POST
    @Path("/distUser/{distUserId}/comments")
    @IsFeatureEnabled(feature = "form_enabled")
    public Response addComment(DistributionUserCommentVo distributionUserCommentVo,
                               @PathParam("distUserId") Long applicationId) {

        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();

        ServiceResponse<DistributionUserComment> response = distributionUserService
                .addComment(companyId, loggedInUser, applicationId, distributionUserCommentVo);

        if (response.hasAnyErrors()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
        }
        return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
    }

    @PUT
    @Path("/distUser/{distUserId}/comments/{commentId}")
    @IsFeatureEnabled(feature = "form_enabled")
    public Response updateComment(DistributionUserCommentVo distributionUserCommentVo,
                                  @PathParam("distUserId") Long distUserId, @PathParam("commentId") Long commentId) {

        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();

        // The argument order here is distUserId, then commentId, with the user in fourth place;
        // deleteComment takes commentId before distUserId.
        ServiceResponse<DistributionUserComment> response = distributionUserService
                .updateComment(companyId, distUserId, commentId, loggedInUser, distributionUserCommentVo);

        if (response.hasAnyErrors()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
        }
        return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
    }

    @DELETE
    @Path("/distUser/{distUserId}/comments/{commentId}")
    @IsFeatureEnabled(feature = "form_enabled")
    public Response deleteComment(@PathParam("distUserId") Long distUserId, @PathParam("commentId") Long commentId) {

        User loggedInUser = authenticationContext.getUser();
        Long companyId = loggedInUser.getCompanyId();

        // The success payload is a Boolean, serialized as a bare JSON value.
        ServiceResponse<Boolean> response = distributionUserService
                .deleteComment(companyId, commentId, distUserId, loggedInUser);

        if (response.hasAnyErrors()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
        }
        return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
    }

}
