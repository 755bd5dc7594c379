/*
 * Serves a JSON search endpoint under /search. It parses the posted filter, stamps it with the
 * caller's company and user ids from the authentication context, and hands it to SearchService.
 * The resulting list is serialized back as JSON, while a body that cannot be parsed yields a 400
 * with a fixed error message.
 */
package com.lantetia.apps.rest.v1.search;

import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.search.SearchService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.search.SearchFilter;
import com.lantetia.apps.vo.search.SearchResponse;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Component
@Path("/search")
@Consumes("application/json")
@Produces("application/json")
public class SearchResource {
    private final SearchService searchService;
    private final AuthenticationContext authenticationContext;

    @Inject
    public SearchResource(SearchService searchService, AuthenticationContext authenticationContext) {
        this.searchService = searchService;
        this.authenticationContext = authenticationContext;
    }

    @POST
    @Path("/list")
    public Response getSearchList(String payload) {
        // The body arrives as a raw string and is parsed here, so a null from getObject is handled
        // below as input that could not be mapped.
        SearchFilter searchFilter = CustomObjectMapper.getObject(payload, SearchFilter.class);

        if (searchFilter != null) {
            Long companyId = this.authenticationContext.getUser().getCompanyId();
            Long loggedInUserId = this.authenticationContext.getUser().getId();
            // Both ids are overwritten from the authenticated user, so any company or user id the
            // client put in the payload is replaced before the search runs.
            searchFilter.setCompanyId(companyId);
            searchFilter.setLoggedInUserId(loggedInUserId);

            List<SearchResponse> response = searchService.search(companyId, searchFilter);
            return Response.ok().entity(CustomObjectMapper.getJson(response)).build();
        }
        else {
            return Response.status(Response.Status.BAD_REQUEST).entity("{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}").build();
        }
    }
}
