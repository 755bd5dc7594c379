/*
 * Exposes two JSON endpoints under /plugin: one returns plugin details for the caller's company,
 * and the other hands a posted JSON array of metrics to JiraService. The details call reads the
 * user and company from AuthenticationContext and turns the PluginService result into a 400 or 200
 * response. The metrics call takes the raw body and needs no user at all.
 */
package com.lantetia.apps.rest.v1.plugin;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.plugin.PluginService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.plugin.PluginVo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/plugin")
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
public class PluginResource {

    protected Logger logger = LoggerFactory.getLogger(PluginResource.class);

    private final AuthenticationContext authenticationContext;
    private final PluginService pluginService;
    private final JiraService jiraService;
    


    @Inject
    public PluginResource(AuthenticationContext authenticationContext, PluginService pluginService,
			JiraService jiraService) {
		super();
		this.authenticationContext = authenticationContext;
		this.pluginService = pluginService;
		this.jiraService = jiraService;
	}


	@GET
    @Path("/plugin-details")
    public Response getPluginDetails() {
    	
    	// The user and the company both come from AuthenticationContext, not from the request, so
    	// the details are scoped to the caller's company.
    	User loggedInUser = authenticationContext.getUser();
    	Long companyId = loggedInUser.getCompanyId();
    	ServiceResponse<PluginVo> response = pluginService.getPluginDetails(companyId, loggedInUser);
        
    	// On errors the body is still response.getInstance(), with status 400. It is not the
    	// validation result that the report resources send back.
    	if(response.hasAnyErrors()){
    		return Response.status(Response.Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getInstance())).build();
    	}
    	
    	return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
    }
    
    
	@Path("/addons-metrics")
    @POST
	public Response postAddonMetrics(String payload) {

		// Gson throws on malformed JSON, and getAsJsonArray throws IllegalStateException for an
		// object or a primitive. So only a top-level array reaches updateSyntheticTestMetric.
		// Success is an empty 200, and nothing from the service is returned.
		JsonParser parser = new JsonParser();
		JsonElement elem = parser.parse(payload);
		JsonArray jsonArray = elem.getAsJsonArray();
		jiraService.updateSyntheticTestMetric(jsonArray);
		return Response.ok().build();
	}

}
