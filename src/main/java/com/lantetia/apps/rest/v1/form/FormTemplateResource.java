/*
 * Lists the default form templates for the authenticated user's company at /form-template through
 * a single GET endpoint. The handler builds a sort from the optional sortBy and sortDirection,
 * defaulting to id ascending, and passes it with the user to FormTemplateService.findAllDefault.
 * The resulting list of FormTemplateVo is serialized with CustomObjectMapper.
 */
package com.lantetia.apps.rest.v1.form;

import com.lantetia.apps.Annotations.IsFeatureEnabled;
import com.lantetia.apps.service.FormTemplateService;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.FormTemplateVo;

import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
@Path("/form-template")
@Consumes(MediaType.APPLICATION_JSON)
@Produces({MediaType.APPLICATION_JSON})
public class FormTemplateResource {
	private final AuthenticationContext authenticationContext;
	
	private final FormTemplateService formTemplateService;
	
	@Inject
	public FormTemplateResource(final AuthenticationContext authenticationContext, 
			final FormTemplateService formTemplateService) {
		this.authenticationContext = authenticationContext;
		this.formTemplateService = formTemplateService;
	}
	
	// pageNumber and pageSize are declared but not used; the request always reads page 0, so the
	// whole sorted list comes back.
	@GET
	@IsFeatureEnabled(feature="form_enabled")
	public Response list(
			@QueryParam("pageNumber") Integer page, 
			@QueryParam("pageSize") Integer maxResults, @QueryParam("sortBy") String sortBy,
			@QueryParam("sortDirection") String sortDirection) 
					throws InterruptedException, ExecutionException {
		
		Long companyId = authenticationContext.getUser().getCompanyId();
		
		int pageI = 0;
		// Integer.MAX_VALUE as the page size lets every default template fit in the one page that
		// is requested.
		int size = Integer.MAX_VALUE;
        if (StringUtils.isBlank(sortBy)) {
            sortBy = "id";
        }
        Sort.Direction dir = Sort.Direction.ASC;
        // An unknown direction such as "down" makes fromString throw, and the catch puts ASC back,
        // so the request never fails on this parameter.
        try {
            if (StringUtils.isNotBlank(sortDirection)) {
                dir = Sort.Direction.fromString(sortDirection);
            }
        } catch (IllegalArgumentException e) {
            dir = Sort.Direction.ASC;
        }
        
		Sort sort = Sort.by(dir, sortBy);
		PageRequest req = PageRequest.of(pageI, size, sort);
		
		// The service returns a plain list, so the response carries no paging metadata.
		List<FormTemplateVo> templates = formTemplateService.findAllDefault(companyId, authenticationContext.getUser(), req);
		return Response.ok(CustomObjectMapper.getJson(templates)).build();
	}

}
