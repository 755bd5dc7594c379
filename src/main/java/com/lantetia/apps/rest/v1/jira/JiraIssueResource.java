/*
 * Exposes read-only JSON endpoints under /jira/issue. Each one takes the caller's company from the
 * authentication context, passes the lookup to JiraService and serialises the result with
 * CustomObjectMapper. Every query is scoped by that company id, so callers never supply it
 * themselves.
 */
package com.lantetia.apps.rest.v1.jira;

import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.jira.JiraCustomField;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Component
@Path("/jira/issue")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class JiraIssueResource {
    private final JiraService jiraService;
	private final AuthenticationContext authenticationContext;

    @Inject
    public JiraIssueResource(JiraService jiraService, AuthenticationContext authenticationContext) {
        this.jiraService = jiraService;
	    this.authenticationContext = authenticationContext;
    }

    @GET
    @Path("/{id}/customfield")
    public Response getCustomField(@PathParam("id") final Long id) {
        // The company comes from the logged-in user rather than the request, so the path id is
        // only looked up within that company.
        final Long companyId = authenticationContext.getUser().getCompanyId();
        final JiraCustomField result = jiraService.getCustomField(companyId, id);
        return Response.ok(CustomObjectMapper.getJson(result)).build();
    }

    @GET
    @Path("/customfield/picker")
    public Response getCustomFieldPicker(@QueryParam("query") String query) {
    	// The query string is passed through unchanged, and a missing query parameter arrives as
    	// null.
    	final Long companyId = authenticationContext.getUser().getCompanyId();
    	final List<JiraCustomField> result = jiraService.getCustomFieldPicker(companyId, query);
        return Response.ok(CustomObjectMapper.getJson(result)).build();
    }

	@GET
	@Path("/permitted-project")
	public Response getPermittedProjects() {
    	final Long companyId = authenticationContext.getUser().getCompanyId();
		// Permitted projects are resolved for the caller's own account id within the company, not
		// for any account named in the request.
		final String accountId = authenticationContext.getUser().getAccountId();
    	final List<Long> result = jiraService.getPermittedProjects(companyId, accountId);
		return Response.ok(CustomObjectMapper.getJson(result)).build();
	}
}
