/*
 * Exposes two GET endpoints under /okr/jobs that start OKR jobs on demand: a status update for one
 * objective cycle and an issue progress update for the caller's company. Each reads the logged-in
 * user from AuthenticationContext, passes that user and the user's company id to OkrJobService,
 * and converts the Boolean ServiceResponse into HTTP with CommonUtils.getResponse.
 */
package com.lantetia.apps.rest.v1.objective;

import com.lantetia.apps.Annotations.IsFeatureEnabled;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.OkrJobService;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.util.CommonUtils;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Component
@Path("/okr/jobs")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public class OkrJobResource {

	private final AuthenticationContext authenticationContext;
	private final OkrJobService okrJobService;



	@Inject
	public OkrJobResource(AuthenticationContext authenticationContext,OkrJobService okrJobHandler) {
		this.authenticationContext = authenticationContext;
		this.okrJobService=okrJobHandler;

	}


	@Path("/cycle-status-update/{id}")
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response runCycleStatusUpdateJob(@PathParam("id") Long cycleId) {
		// The company id comes from the authenticated user, so a caller can only start jobs for
		// its own company; the cycle id from the path is passed as given.
		Long companyId = authenticationContext.getUser().getCompanyId();
		User loggedInUser = authenticationContext.getUser();

		ServiceResponse<Boolean> response = okrJobService.runCycleStatusUpdateJob(companyId, loggedInUser, cycleId);

		return CommonUtils.getResponse(response);

	}

	@Path("/issue-progress-update")
	@GET
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response runIssueProgressUpdateJob() {
		Long companyId = authenticationContext.getUser().getCompanyId();
		User loggedInUser = authenticationContext.getUser();

		// Takes no parameters beyond the caller, so the job's scope is the user's company.
		ServiceResponse<Boolean> response = okrJobService.runIssueProgressUpdateJob(companyId, loggedInUser);

		return CommonUtils.getResponse(response);

	}

}
