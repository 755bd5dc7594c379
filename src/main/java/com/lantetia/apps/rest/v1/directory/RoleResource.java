/*
 * Exposes role operations as JSON REST endpoints under /directory/role: listing a company's roles
 * for a picker, and creating, updating and deleting a role. Every handler reads the caller from
 * the injected AuthenticationContext and scopes the RoleService call to that user's company id, so
 * the client never picks the company. Create, update and delete pass the ServiceResponse to
 * CommonUtils.getResponse to build the HTTP reply.
 */
package com.lantetia.apps.rest.v1.directory;

import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.RoleVo;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Path("/directory/role")
@Consumes(MediaType.APPLICATION_JSON)
@Produces({ MediaType.APPLICATION_JSON })
public class RoleResource {

	private static Logger logger = LoggerFactory.getLogger(RoleResource.class);

	private final RoleService roleService;

	private final AuthenticationContext authenticationContext;

	@Inject
	public RoleResource(RoleService roleService, AuthenticationContext authenticationContext) {
		super();
		this.roleService = roleService;
		this.authenticationContext = authenticationContext;
	}

	@GET
	@Path("/picker")
	public Response list() {
		try {
			// The company comes from the session user, so the picker lists only roles of the
			// caller's company, serialised with CustomObjectMapper.
			Long companyId = authenticationContext.getUser().getCompanyId();
			List<Role> roles = roleService.findAll(companyId);
			return Response.ok().entity(CustomObjectMapper.getJson(roles)).build();
		} catch (Exception e) {
			logger.error("Error in role picker", e);
			return null;
		}
	}

	@POST
	public Response create(RoleVo roleVo) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// Clearing the id discards any id sent in the body before create. The company id is
		// overwritten from the session instead of taken from the payload.
		roleVo.setId(null);
		roleVo.setCompanyId(companyId);
		ServiceResponse<Role> response = this.roleService.create(companyId, loggedInUser, roleVo);
		return CommonUtils.getResponse(response);
	}

	@PUT
	@Path("/{roleId}")
	public Response update(RoleVo roleVo, @PathParam("roleId") Long roleId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// The path id replaces any id in the body, so a PUT to /directory/role/7 updates role 7
		// whatever id the payload holds.
		roleVo.setId(roleId);
		roleVo.setCompanyId(companyId);
		ServiceResponse<Role> response = this.roleService.update(companyId, loggedInUser, roleVo);
		return CommonUtils.getResponse(response);
	}

	@DELETE
	@Path("/{roleId}")
	public Response delete(@PathParam("roleId") Long roleId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		// Delete has no body; only the path id, the caller and the caller's company reach
		// RoleService.
		ServiceResponse<Boolean> response = this.roleService.delete(companyId, loggedInUser, roleId);
		return CommonUtils.getResponse(response);
	}

}
