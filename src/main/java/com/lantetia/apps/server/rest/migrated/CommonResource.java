/*
 * Serves three GET endpoints under the root path: one team by id, a page of teams, and one user by
 * username. Every method ignores its parameters and answers 200 with the same fixed placeholder
 * text.
 */
package com.lantetia.apps.server.rest.migrated;

import com.atlassian.annotations.PublicApi;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path ("/")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class CommonResource {
    @GET
    @Path ("/getteam/{id}")
    @PublicApi
    public Response getTeam(@PathParam ("id") Long team) {
        // The id is never read, so any value, or none, gets the same body.
        return Response.ok().entity("You will see some valid response here soon").build();
    }

    @GET
    @Path ("/getteams")
    @PublicApi
    public Response getAllTeams(@QueryParam ("startAt") Integer offset, @QueryParam ("maxResults") Integer limit) {
        // The paging values are ignored as well, so no list of teams is returned.
        return Response.ok().entity("You will see some valid response here soon").build();
    }

    @GET
    @Path ("/getuser/{username}")
    @PublicApi
    public Response getUser(@PathParam ("username") String username) {
        return Response.ok().entity("You will see some valid response here soon").build();
    }
}
