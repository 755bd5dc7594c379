/*
 * Answers GET /getteam/{id} with the details of one team. The handler takes the caller's id from
 * the authentication context and loads both the caller and the requested team through the
 * services. TeamDetailsValidator then decides whether the request may proceed, and any error stops
 * it with a 400 whose body is the validation result as JSON. Otherwise TeamBeanBuilder turns the
 * team into a TeamBean.
 */
package com.lantetia.apps.server.rest.migrated.directory;

import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.server.rest.migrated.directory.validators.TeamDetailsValidator;
import com.lantetia.apps.server.rest.migrated.directory.vo.TeamBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.TeamBeanBuilder;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.directory.TeamService;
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

@Path ("/getteam")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class TeamDetailsResource {

    private final AuthenticationContext authenticationContext;
    private final TeamDetailsValidator teamDetailsValidator;
    private final UserService userService;
    private final TeamService teamService;
    private final TeamBeanBuilder teamBeanBuilder;

    // All collaborators arrive through constructor injection and are never reassigned.
    @Inject
    public TeamDetailsResource(
            AuthenticationContext authenticationContext,
            TeamDetailsValidator teamDetailsValidator,
            UserService userService,
            TeamService teamService,
            TeamBeanBuilder teamBeanBuilder) {
        this.authenticationContext = authenticationContext;
        this.teamDetailsValidator = teamDetailsValidator;
        this.userService = userService;
        this.teamService = teamService;
        this.teamBeanBuilder = teamBeanBuilder;
    }

    @GET
    @Path ("{id}")
    @PublicApi
    public Response getTeam(@PathParam ("id") Long teamId) {
        // The caller's id is reloaded through UserService, so the validator gets an Optional User
        // that may be empty.
        Long loggedInUserId = authenticationContext.getUser().getId();
        Optional<User> loggedInUser = userService.findById(null, loggedInUserId);
        Optional<Team> team = teamService.findById(null, teamId);
        ValidationResult result = teamDetailsValidator.teamValidate(loggedInUser, team);
        if (result.hasAnyErrors()) {
            // Throwing WebApplicationException carries the prepared 400 response out of the
            // handler and skips building the bean.
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(result)).build());
        }
        // When validation passes but the team is missing, the response is an empty TeamBean rather
        // than an error.
        TeamBean teamBean = new TeamBean();
        if (team.isPresent()) {
            teamBean = teamBeanBuilder.build(team.get(), true);
        }
        return Response.ok().entity(teamBean).build();
    }

}
