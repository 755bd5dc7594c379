/*
 * Answers GET /getteams with one page of teams fetched for the caller. The handler loads the
 * caller and checks it with TeamDetailsValidator, and a failure stops it with a 400 that carries
 * the JSON validation result. It then normalises the paging input, sets a user-status filter of
 * ACTIVE and INACTIVE, sorts by id ascending and asks TeamService for that page. TeamBeanBuilder
 * wraps the page, with the effective offset and size, into a SearchResultsBean.
 */
package com.lantetia.apps.server.rest.migrated.directory;

import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.server.rest.migrated.common.vo.OffsetBasedPageable;
import com.lantetia.apps.server.rest.migrated.common.vo.SearchResultsBean;
import com.lantetia.apps.server.rest.migrated.directory.validators.TeamDetailsValidator;
import com.lantetia.apps.server.rest.migrated.directory.vo.TeamBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.TeamBeanBuilder;
import com.lantetia.apps.server.utils.CommonUtil;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.ValidationResult;
import com.lantetia.apps.vo.directory.TeamFilter;
import com.atlassian.annotations.PublicApi;

import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

@Path ("/getteams")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class TeamResource {

    private final AuthenticationContext authenticationContext;
    private final TeamDetailsValidator teamDetailsValidator;
    private final UserService userService;
    private final TeamService teamService;
    private final TeamBeanBuilder teamBeanBuilder;

    @Inject
    public TeamResource(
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
    @Path ("")
    @PublicApi
    public Response getAllTeams(
            @QueryParam("startAt") Integer startAtRequested, @QueryParam("maxResults") Integer maxResultsRequested) {
        Long loggedInUserId = authenticationContext.getUser().getId();
        Optional<User> loggedInUser = userService.findById(null, loggedInUserId);
        ValidationResult result = teamDetailsValidator.allTeamValidate(loggedInUser);
        if (result.hasAnyErrors()) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(result)).build());
        }
        // The page size comes from CommonUtil, given 25 and the requested value, which may be
        // null.
        Integer maxResults = CommonUtil.getMaxResults(25, maxResultsRequested);
        // A missing or negative offset becomes 0, so startAt=-5 gives 0 and startAt=40 stays 40.
        Integer startAt = startAtRequested != null && startAtRequested >= 0 ? startAtRequested : 0;

        TeamFilter filter = new TeamFilter();
        filter.setUserStatus(new Integer[]{User.ACTIVE, User.INACTIVE});

        // A fixed ascending sort on id lets consecutive offsets walk the teams in one consistent
        // order.
        Sort.Direction dir = Sort.Direction.ASC;
        String sortBy = "id";
        Sort sort = Sort.by(dir, sortBy);

        // startAt is passed as a Long offset together with the page size and the sort.
        Pageable pageable = new OffsetBasedPageable(Long.valueOf(startAt), maxResults, sort);
        // teams stays null when the caller's record is not found, and buildSearchResults receives
        // that null.
        Page<Team> teams = null;

        if(loggedInUser.isPresent()) {
            teams = teamService.findAll(null, loggedInUser.get(), filter, pageable);
        }

        // The builder receives startAt and maxResults after normalisation, not the raw query
        // values.
        SearchResultsBean<TeamBean> output = teamBeanBuilder.buildSearchResults(teams, startAt, maxResults);
        return Response.ok().entity(output).build();
    }

}
