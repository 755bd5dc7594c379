/*
 * Returns, through one GET endpoint under /eventSource, the event sources that EventSourceService
 * finds for the logged-in user's company, serialized to JSON and sent with status 200. The company
 * id comes from the AuthenticationContext on every call, so no request parameter chooses the
 * company.
 */
package com.lantetia.apps.rest.v1.event;

import com.lantetia.apps.persistence.entity.event.EventSource;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.event.EventSourceService;
import com.lantetia.apps.util.CustomObjectMapper;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Component
@Path("/eventSource")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class EventSourceResource {

	private final AuthenticationContext context;
	private final EventSourceService service;
	
	@Inject
	public EventSourceResource(AuthenticationContext context, EventSourceService service) {
		this.context = context;
		this.service = service;
	}
	
	@GET
	public Response findAll() {

		Long companyId = context.getUser().getCompanyId();
		List<EventSource> events = service.findAll(companyId);
		return Response.ok(CustomObjectMapper.getJson(events)).build();
	}
}
