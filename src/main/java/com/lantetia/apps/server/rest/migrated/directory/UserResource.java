/*
 * Answers GET /getuser/{username} with the details of one user. The handler loads the caller by
 * the id from the authentication context and the target user by username, and UserDetailsValidator
 * judges the pair. Any error stops the request with a 400 whose body is the validation result as
 * JSON. Otherwise UserBeanBuilder turns the user it found into a UserBaseBean.
 */
package com.lantetia.apps.server.rest.migrated.directory;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.server.rest.migrated.directory.validators.UserDetailsValidator;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBaseBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBeanBuilder;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.ValidationResult;
import com.atlassian.annotations.PublicApi;

import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path ("/getuser")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class UserResource {

    private final AuthenticationContext authenticationContext;
    private final UserDetailsValidator userDetailsValidator;
    private final UserService userService;
    private final UserBeanBuilder userBeanBuilder;

    // Collaborators are injected through the constructor and held in final fields.
    @Inject
    public UserResource(AuthenticationContext authenticationContext,
                        UserDetailsValidator userDetailsValidator,
                        UserService userService,
                        UserBeanBuilder userBeanBuilder) {
        this.authenticationContext = authenticationContext;
        this.userDetailsValidator = userDetailsValidator;
        this.userService = userService;
        this.userBeanBuilder = userBeanBuilder;
    }

    @GET
    @Path ("{username}")
    @PublicApi
    public Response getUser(@PathParam ("username") String username) {
        Long loggedInUserId = authenticationContext.getUser().getId();
        Optional<User> loggedInUser = userService.findById(null, loggedInUserId);
        // Both lookups run before validation, so the validator decides what a missing caller or
        // target means.
        Optional<User> user = userService.findByUsename(null, username);
        ValidationResult result = userDetailsValidator.userValidate(loggedInUser, user);
        if (result.hasAnyErrors()) {
            // The exception carries the finished 400 response, so no later step runs.
            throw new WebApplicationException(
                    Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(result)).build());
        }
        // When validation passes but no user matches, the response is an empty UserBaseBean with
        // status 200.
        UserBaseBean userBean = new UserBaseBean();
        if (user.isPresent()) {
            userBean = userBeanBuilder.build(user.get());
        }
        return Response.ok().entity(userBean).build();
    }

}
