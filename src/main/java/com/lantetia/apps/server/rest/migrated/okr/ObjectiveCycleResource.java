/*
 * Serves GET requests on /okr/objective-cycle and returns JSON for one objective cycle when an id
 * query parameter is given, or for all cycles available to the signed-in user otherwise. The
 * handler loads the current user, loads the requested cycle if there is one, and passes both to
 * ObjectiveCycleValidator. Only when the validator reports no errors does it hand the entity, or
 * the page of entities, to ObjectiveCycleBeanBuilder to build the response body.
 */
package com.lantetia.apps.server.rest.migrated.okr;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.ObjectiveCycle;
import com.lantetia.apps.server.rest.migrated.okr.validators.ObjectiveCycleValidator;
import com.lantetia.apps.server.rest.migrated.okr.vo.ObjectiveCycleBaseBean;
import com.lantetia.apps.server.rest.migrated.okr.vo.ObjectiveCycleBean;
import com.lantetia.apps.server.rest.migrated.okr.vo.ObjectiveCycleBeanBuilder;
import com.lantetia.apps.service.ObjectiveCycleService;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.ValidationResult;
import com.lantetia.apps.vo.objective.ObjectiveCycleFilter;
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
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

@Path("/okr/objective-cycle")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class ObjectiveCycleResource {

    private final AuthenticationContext authenticationContext;
    private final UserService userService;

    private final ObjectiveCycleService objectiveCycleService;

    private final ObjectiveCycleValidator objectiveCycleValidator;
    private final ObjectiveCycleBeanBuilder objectiveCycleBeanBuilder;



    @Inject
    public ObjectiveCycleResource(
            AuthenticationContext authenticationContext,
            UserService userService,
            ObjectiveCycleService objectiveCycleService,
            ObjectiveCycleValidator objectiveCycleValidator,
            ObjectiveCycleBeanBuilder objectiveCycleBeanBuilder
    ){
        this.authenticationContext = authenticationContext;
        this.userService = userService;
        this.objectiveCycleService = objectiveCycleService;
        this.objectiveCycleValidator = objectiveCycleValidator;
        this.objectiveCycleBeanBuilder = objectiveCycleBeanBuilder;
    }

    @GET
    @Path("")
    @PublicApi
    public Response getObjectiveCycles(@QueryParam("id") Long id){
        // The session user's id is resolved again through UserService, so that the validator and
        // findAll receive a User entity wrapped in an Optional.
        Long loggedInUserId = authenticationContext.getUser().getId();

        Optional<User> loggedInUser = userService.findById(null,loggedInUserId);
        // Stays null when no id is given; every later use sits behind an id != null check, which
        // short-circuits first.
        Optional<ObjectiveCycle> cycle = null;

        ValidationResult result;
        if(id != null){
            cycle = objectiveCycleService.findById(null,id);
            result = objectiveCycleValidator.objectiveCycleValidate(loggedInUser,id,cycle);
        }
        else{
            // Without an id the validator receives null for the cycle, which it never reads,
            // because it only inspects the cycle when id is non-null.
            result = objectiveCycleValidator.objectiveCycleValidate(loggedInUser,id,null);
        }

        if(result.hasAnyErrors()){
            // Any validation error aborts the request with HTTP 400, and the body is the
            // ValidationResult rendered as JSON.
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(result)).build());
        }

        // The validator reports a missing cycle as an error, so reaching this point with an id
        // means the cycle is present and this branch is taken.
        if(id != null && cycle.isPresent()){
            ObjectiveCycleBean output = objectiveCycleBeanBuilder.buildObjectiveCycles(cycle.get());
            return Response.ok().entity(output).build();
        }

        else if(loggedInUser.isPresent()){
            int pageI = 0;
            // A single page starting at 0 with size Integer.MAX_VALUE returns every matching cycle
            // at once, ordered by status ascending.
            int size = Integer.MAX_VALUE;
            String sortBy = "status";
            Sort.Direction dir = Sort.Direction.ASC;
            Sort sort = Sort.by(dir, sortBy);
            PageRequest req = PageRequest.of(pageI, size,sort);
            // The filter is built without setting any criteria.
            ObjectiveCycleFilter filter = ObjectiveCycleFilter.init()
                    .build();

            Page<ObjectiveCycle> cycles = objectiveCycleService.findAll(null, loggedInUser.get(), req, filter);
            ObjectiveCycleBaseBean output = objectiveCycleBeanBuilder.buildObjectiveCycles(cycles.getContent());

            return Response.ok().entity(output).build();
        }
        else{
            // Reached only when no id was given and no User exists for the session's id; the
            // method then returns null instead of a Response.
            return null;
        }
    }


}
