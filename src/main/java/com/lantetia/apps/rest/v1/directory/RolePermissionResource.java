/*
 * Serves JSON REST endpoints under /role-permissions. They read permission module names, the
 * company's roles with their permissions, and the modules grouped under one module name. They also
 * change one role's permission on one module. Each handler passes the authenticated user, and
 * where needed its company id, to RoleService, PermissionModulesService or PermissionsService.
 * Each one then answers 400 with the validation result when the ServiceResponse has errors, or 200
 * with its instance as JSON.
 */
package com.lantetia.apps.rest.v1.directory;

import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.permission.PermissionModules;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.permission.PermissionModulesService;
import com.lantetia.apps.service.permission.PermissionsService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.StringSplitter;

import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.springframework.stereotype.Component;

@Component
@Path("/role-permissions")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class RolePermissionResource {
	private final RoleService roleService;
	private final AuthenticationContext authenticationContext;
	private final PermissionModulesService permissionModulesService;
	private final PermissionsService permissionsService;
	protected final I18n i18n;

	@Inject
	public RolePermissionResource(RoleService roleService, AuthenticationContext authenticationContext, 
			PermissionModulesService permissionModulesService,
			PermissionsService permissionsService, I18n i18n) {
		this.roleService = roleService;
		this.authenticationContext = authenticationContext;
		this.permissionModulesService = permissionModulesService;
		this.permissionsService = permissionsService;
		this.i18n = i18n;
	}
	
	@Path("/module-names")
	@GET
	public Response getModuleNames() {
		// Only the user is passed here, with no company id, unlike getRoles and
		// updateRolePermission.
		ServiceResponse<List<String>> serviceResponse = permissionModulesService.getModuleNames(authenticationContext.getUser());
		
		Response res = null;
		if(serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		
		return res;
	}
	
	@Path("/roles")
	@GET
	public Response getRoles() {
		Long companyId = authenticationContext.getUser().getCompanyId();
		
		// The company id from the authenticated user scopes which roles come back with their
		// permissions.
		ServiceResponse<List<Role>> response = roleService.getRolesWithPermissions(companyId, authenticationContext.getUser());
		
		Response res = null;
		if(response.hasAnyErrors())
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		else
			res = Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
		
		return res;
	}
	
	@Path("/{moduleName}/modules")
	@GET
	public Response getModules(@PathParam("moduleName") String moduleName) {
		
		// moduleName comes straight from the path. The result maps string keys to lists of
		// PermissionModules entries and is serialized as a JSON object.
		ServiceResponse<Map<String, List<PermissionModules>>> moduleNameResponse = permissionModulesService.getModulesByName(moduleName, authenticationContext.getUser());
		
		Response res = null;
		if(moduleNameResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(moduleNameResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(moduleNameResponse.getInstance())).build();
		}
		
		return res;
	}
	
	@Path("/{roleId}/{moduleId}/update")
	@PUT
	public Response updateRolePermission(@PathParam("roleId") Long roleId, @PathParam("moduleId") String moduleId, @QueryParam("permission") boolean permisssion, @QueryParam("optionIds") String optionIdCsv) {
		// The permission flag is a primitive boolean, so a missing query parameter arrives as
		// false. moduleId is taken as a String path segment, while roleId is numeric.
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		
		// The optionIds query string is split into a list of id strings by StringSplitter before
		// it goes to the service.
		List<String> optionIds = StringSplitter.splitToList(optionIdCsv);
		
		// All inputs go to the service in one call: company, user, role, module, flag and option
		// ids. The service decides what to grant or revoke.
		ServiceResponse<Boolean> response = permissionsService.updateRolePermission(companyId, loggedInUser, roleId, moduleId, permisssion, optionIds);
		
		// Errors return early with 400. Otherwise the Boolean result is sent with 200.
		if(response.hasAnyErrors())
			return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
		
		return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
	}
	
}
