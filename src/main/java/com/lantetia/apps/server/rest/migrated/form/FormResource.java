/*
 * Serves read-only JSON GET endpoints under /form that return form templates, one template's
 * questions, distributions, the users of a distribution and one distribution user's responses.
 * Most handlers first load the logged-in User through UserService and check it with a
 * FormValidator method. The last handler runs a license check instead. Any validation error is
 * thrown as a 400 whose body is the serialized ValidationResult, before data is fetched. Listing
 * handlers turn startAt/maxResults into an OffsetBasedPageable with a fixed sort, fetch a Page
 * from a service and hand it to a bean builder. Handlers keep no request data in fields; they use
 * only the injected collaborators.
 */
package com.lantetia.apps.server.rest.migrated.form;

import com.lantetia.apps.converter.config.DistributionConverterConfig;
import com.lantetia.apps.converter.config.DistributionReminderConverterConfig;
import com.lantetia.apps.converter.config.FormConverterConfig;
import com.lantetia.apps.converter.config.FormTemplateConverterConfig;
import com.lantetia.apps.converter.config.PermissionConverterConfig;
import com.lantetia.apps.converter.config.PermissionModuleConverterConfig;
import com.lantetia.apps.converter.config.PermissionOptionConverterConfig;
import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionFilter;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.distribution.DistributionUserFilter;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.server.rest.migrated.common.vo.OffsetBasedPageable;
import com.lantetia.apps.server.rest.migrated.common.vo.SearchResultsBean;
import com.lantetia.apps.server.rest.migrated.form.validators.FormValidator;
import com.lantetia.apps.server.rest.migrated.form.vo.DistributionBean;
import com.lantetia.apps.server.rest.migrated.form.vo.DistributionBeanBuilder;
import com.lantetia.apps.server.rest.migrated.form.vo.DistributionUserBean;
import com.lantetia.apps.server.rest.migrated.form.vo.DistributionUserResponsesBean;
import com.lantetia.apps.server.rest.migrated.form.vo.FormBean;
import com.lantetia.apps.server.rest.migrated.form.vo.FormBeanBuilder;
import com.lantetia.apps.server.utils.CommonUtil;
import com.lantetia.apps.service.DistributionService;
import com.lantetia.apps.service.DistributionUserService;
import com.lantetia.apps.service.FormService;
import com.lantetia.apps.service.ResponseService;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.vo.DistributionUserResponse;
import com.lantetia.apps.vo.DistributionUserWrapperVo;
import com.lantetia.apps.vo.FormFilter;
import com.lantetia.apps.vo.ValidationResult;
import com.atlassian.annotations.PublicApi;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.domain.Sort.Direction;

/**
 * Every handler path is relative to /form, and each consumes and produces JSON.
 */
@Path("/form")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class FormResource {

    /**
     * Used only where exceptions are caught and logged rather than turned into error responses.
     */
    private static final Logger log = LoggerFactory.getLogger(FormResource.class);
    private final AuthenticationContext authenticationContext;
    private final FormValidator formValidator;
    private final UserService userService;
    private final FormService formService;
    private final DistributionService distributionService;
    private final DistributionUserService distUserService;
    private final FormBeanBuilder formBeanBuilder;
    private final DistributionBeanBuilder distributionBeanBuilder;
    private final ResponseService responseService;

    @Inject
    public FormResource(AuthenticationContext authenticationContext, FormValidator formValidator, UserService userService, FormService formService,
            DistributionService distributionService, DistributionUserService distUserService, FormBeanBuilder formBeanBuilder,
            DistributionBeanBuilder distributionBeanBuilder, ResponseService responseService) {
        this.authenticationContext = authenticationContext;
        this.formValidator = formValidator;
        this.userService = userService;
        this.formService = formService;
        this.distributionService = distributionService;
        this.distUserService = distUserService;
        this.formBeanBuilder = formBeanBuilder;
        this.distributionBeanBuilder = distributionBeanBuilder;
        this.responseService = responseService;
    }

	/**
	 * Lists form templates newest-created first, including default forms, scoped to the logged-in
	 * user.
	 */
	@GET
	@Path("/getTemplates") 
	@PublicApi
	public Response getTemplates(@QueryParam("startAt") Integer startAt,
			@QueryParam("maxResults") Integer maxResults) {
		Long loggedInUserId = this.authenticationContext.getUser().getId();
		// The user is re-read by id rather than taken straight from the context, and the Optional
		// goes to the validator, which decides what an absent user means.
		Optional<User> loggedInUser = this.userService.findById(null, loggedInUserId);

		ValidationResult result = formValidator.commonValidate(loggedInUser);
		
		if(result.hasAnyErrors()) {
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
				    .entity(CustomObjectMapper.getJson(result)).build());
		}
		
		
		// 10 is the default page size handed to CommonUtil.getMaxResults; that helper fixes the
		// final value.
		maxResults = CommonUtil.getMaxResults(10, maxResults);
		// A null or negative offset becomes 0, so startAt=-5 reads from the first row while
		// startAt=30 is kept as is.
		startAt = startAt == null || startAt < 0 ? 0 : startAt;
		String sortBy = "created";
		Direction dir = Direction.DESC;
		Sort sort = Sort.by(dir, sortBy);
		// The pageable is offset based, so startAt counts rows, not pages: startAt=30 with
		// maxResults=10 asks for rows 30 to 39.
		Pageable pageable = new OffsetBasedPageable(Long.valueOf(startAt), maxResults, sort);

		FormFilter filter = FormFilter.init().showDefault(Boolean.TRUE).loggedIn(authenticationContext.getUser()).build();
		
		Page<Form> forms = this.formService.findAll(null, authenticationContext.getUser(), pageable, filter);
		// The normalized startAt and maxResults are passed again so the response reports the
		// paging that was actually used.
		SearchResultsBean<FormBean> output = this.formBeanBuilder.buildSearchResults(forms, startAt, maxResults);
		
		return Response.ok().entity(output).build();
	}
	
	/**
	 * Overloads the method name of the listing handler; JAX-RS routes by path, so
	 * /getTemplateQuestions/{id} reaches this one.
	 */
	@GET
	@Path("/getTemplateQuestions/{id}") 
	@PublicApi
	public Response getTemplates(@PathParam("id") Long id) {
		// The form is loaded before validation so formValidate can check it with the user;
		// whatever findById gives for an unknown id goes straight to the validator.
		Form form = this.formService.findById(null, id);
		Long loggedInUserId = this.authenticationContext.getUser().getId();
		Optional<User> loggedInUser = this.userService.findById(null, loggedInUserId);
		
		ValidationResult result = formValidator.formValidate(loggedInUser, form);
		
		if(result.hasAnyErrors()) {
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
				    .entity(CustomObjectMapper.getJson(result)).build());
        }
		
		FormBean output = this.formBeanBuilder.buildTemplateQuetions(form);
		return Response.ok().entity(output).build();
	}
	
	
	/**
	 * With an id, returns that one distribution as a one-element page; without an id, pages
	 * through the distributions found for the logged-in user.
	 */
	@GET
	@Path("/getDistributions") 
	@PublicApi
	public Response getDistributions(@QueryParam("id") Long id, @QueryParam("startAt") Integer startAt, @QueryParam("maxResults") Integer maxResults) {

	    List<Distribution> distContent = new ArrayList<>();
	    Long loggedInUserId = this.authenticationContext.getUser().getId();
	    // Builds a converter config chain user → roles → permissions → modules and options, so the
	    // user handed to distributionValidate carries its roles and permissions.
	    UserConverterConfig userConverterConfig = new UserConverterConfig();
	    RoleConverterConfig roleConverterConfig = new RoleConverterConfig();
	    PermissionConverterConfig permissionConverterConfig = new PermissionConverterConfig();
	    permissionConverterConfig.setPermissionModuleConverterConfig(new PermissionModuleConverterConfig());
	    permissionConverterConfig.setPermissionOptionConverterConfig(new PermissionOptionConverterConfig());
	    roleConverterConfig.setPermissionConverterConfig(permissionConverterConfig);
	    userConverterConfig.setRoleConverterConfig(roleConverterConfig);
	    Optional<User> loggedInUser = this.userService.findById(null, loggedInUserId, userConverterConfig);

        // Only the id branch assigns this; the result is set in both branches, so it is never null
        // at the error check below.
        Optional<Distribution> distribution = null;
        ValidationResult result = null;
        // One config shapes the single lookup and the findAll listing alike, so both return
        // distributions with form and template, modifier and reminders filled in.
        DistributionConverterConfig distConverterConfig = new DistributionConverterConfig();
        FormConverterConfig formConverterConfig = new FormConverterConfig();
        formConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
        distConverterConfig.setFormConverterConfig(formConverterConfig);
        distConverterConfig.setModifiedByUserConverterConfig(new UserConverterConfig());
        distConverterConfig.setRemindersConverterConfig(new DistributionReminderConverterConfig());

	    if (id != null) {
	        distribution = this.distributionService.findById(null, id, false, distConverterConfig);
	        // An absent distribution is passed as null so the validator can report it; only a
	        // present one is added to distContent.
	        result = formValidator.distributionValidate(loggedInUser, id, distribution.isPresent() ? distribution.get() : null);
	        if (distribution.isPresent()) {
	            distContent.add(distribution.get());
	        }
	    } else {
            result = formValidator.distributionValidate(loggedInUser, id, null);
	    }

	    if (result.hasAnyErrors()) {
	        throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
	                .entity(CustomObjectMapper.getJson(result)).build());
	    }

		maxResults = CommonUtil.getMaxResults(10, maxResults);
		startAt = startAt == null || startAt < 0 ? 0 : startAt;
		String sortBy = "created";
		Direction dir = Direction.DESC;
		Sort sort = Sort.by(dir, sortBy);
		Pageable pageable = new OffsetBasedPageable(Long.valueOf(startAt), maxResults, sort);

		DistributionFilter filter = new DistributionFilter();
		// When one distribution was found, this page holds just that row and startAt/maxResults do
		// not trim it.
		Page<Distribution> distributions = new PageImpl(distContent);
		try {
		    // Without a single requested distribution, page through all of them
		    if (distContent.isEmpty()) {
		        // distContent is also empty when an id was given, no distribution was found, and
		        // validation still passed, so that case falls through to the full listing.
		        distributions = this.distributionService.findAll(null, authenticationContext.getUser(), pageable, filter, Boolean.FALSE, distConverterConfig);
		    }
            // Counts must be set on the entities before the bean builder reads them.
            setDistributionData(distributions);

		    SearchResultsBean<DistributionBean> output = this.distributionBeanBuilder.buildSearchResults(distributions, startAt, maxResults);

		    return Response.ok().entity(output).build();
        } catch (Exception e) {
            log.error("Exception in get distributions - ", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
	}

    /**
     * Fills each distribution on the page with its user count, one count query per row, changing
     * the entities in place; a null or empty page is skipped.
     */
    private void setDistributionData(Page<Distribution> distributions) {
        if (distributions != null && distributions.hasContent()) {
            for (Distribution dist : distributions.getContent()) {
                Long distUsersCount = this.distUserService.getUsersCountForDistribution(null, dist.getId());
                // The Long count is narrowed with intValue to fit the entity's setter.
                dist.setDistributionUsersCount(distUsersCount.intValue());
            }
        }
    }

	/**
	 * Lists the users of one distribution, twenty per page by default, ordered by user_id
	 * ascending.
	 */
	@GET
	@Path("/getDistributionUsers/{id}") 
	@PublicApi
	public Response getDistributionUsers(@PathParam("id") Long id, @QueryParam("startAt") Integer startAt, 
			@QueryParam("maxResults") Integer maxResults) {
		
	    Long loggedInUserId = this.authenticationContext.getUser().getId();
	    Optional<User> loggedInUser = this.userService.findById(null, loggedInUserId);
	    User loggedInUserDetails = loggedInUser.isPresent() ? loggedInUser.get() : null;
	    Optional<Distribution> distributionOptional = null;
	    // This lookup passes true where getDistributions passes false, and uses no converter
	    // config.
	    distributionOptional = this.distributionService.findById(null, id, true);
        ValidationResult result = formValidator.distributionUserValidate(loggedInUser, id, distributionOptional.isPresent() ? distributionOptional.get() : null);
        if (result.hasAnyErrors()) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                    .entity(CustomObjectMapper.getJson(result)).build());
        }
        Distribution distribution = null;
		if (distributionOptional.isPresent()) {
		    distribution = distributionOptional.get();
		}

		// Default page size here is 20, unlike the 10 used by the other listings.
		maxResults = CommonUtil.getMaxResults(20, maxResults);
		startAt = startAt == null || startAt < 0 ? 0 : startAt;
		String sortBy = "user_id";
		Direction dir = Direction.ASC;
		Sort sort = Sort.by(dir, sortBy);
		Pageable pageable = new OffsetBasedPageable(Long.valueOf(startAt), maxResults, sort);
		DistributionUserFilter filter = new DistributionUserFilter();
		// A null id is stored as 0; a non-null id is narrowed to int for the filter.
		filter.setdId(id != null ? id.intValue() : 0);
		filter.setDistribution(distribution);
		filter.setLoggedIn(authenticationContext.getUser());

		// Both page variables start as empty PageImpls, so the builder always gets non-null pages,
		// including the kind that is not loaded.
		boolean isUserManager = false;
		boolean is360Review = false;
		List<DistributionUserWrapperVo> distContent360  = new ArrayList<>();
		Page<DistributionUserWrapperVo> distributionUsers360 = new PageImpl(distContent360);
		
		List<DistributionUser> distContent  = new ArrayList<>();
		Page<DistributionUser> distributionUsers = new PageImpl(distContent);
        
		// 360 review distributions load their users separately from all other distributions
		if (distribution != null && loggedInUserDetails != null && distribution.getForm().getFormTemplate().getInternalName().equals("upraise_360_review")) {
		    // This branch runs only when both the distribution and the user exist and the template
		    // internal name equals upraise_360_review.
		    is360Review = true;
		    // The manager flag is worked out only for 360 reviews and stays false otherwise.
		    isUserManager = this.distributionService.isUserManagerInDistribution(null, distribution.getId(), loggedInUserDetails.getId());
		    try {
		        // On ParseException the error is logged and the empty 360 page is kept, so the
		        // request still succeeds with no 360 rows.
		        distributionUsers360 = distUserService.findAll360(null, pageable, filter);
            } catch (ParseException e) {
                log.error("ParseException in get 360 distribution users - ", e);
            }
		} else {
		    distributionUsers = this.getDistributionUsers(pageable, filter, distributionUsers);
		}

		// If validation passes but the distribution or user is missing, the method returns null,
		// which JAX-RS sends as 204 No Content.
		if (distribution != null && loggedInUser.isPresent()) {
			// The form is read again through FormService by the distribution's form id, and that
			// loaded form is what the builder gets.
			Form form = this.formService.findById(null, distribution.getForm().getId());
			DistributionUserBean output = this.distributionBeanBuilder.buildDistributionUsers(distribution, distributionUsers, 
			        distributionUsers360, startAt, maxResults, is360Review, form, loggedInUser.get(), isUserManager);
			return Response.ok().entity(output).build();
		} else {
			return null;
		}
	}

    /**
     * Returns the non-360 users page; the page passed in is returned unchanged if the service
     * throws ParseException.
     */
    private Page<DistributionUser> getDistributionUsers(Pageable pageable, DistributionUserFilter filter,
            Page<DistributionUser> distributionUsers) {
        try {
            distributionUsers = this.distUserService.findAllNon360(null, pageable, filter);
        } catch (ParseException e) {
            log.error("ParseException in get non 360 distribution users - ", e);
        }
        return distributionUsers;
    }
	
	/**
	 * Returns one distribution user's responses by id; the only check made here is the license
	 * check, with no user lookup.
	 */
	@GET
	@Path("/getDistributionUserResponses/{id}") 
	@PublicApi
	public Response getDistributionUserResponses(@PathParam("id") Long id) {
		ValidationResult result = formValidator.licenseValidate();
		
		if(result.hasAnyErrors()) {
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
				    .entity(CustomObjectMapper.getJson(result)).build());
		}
		User loggedInUser = this.authenticationContext.getUser();

        // The service is keyed on the caller's account id, not the numeric user id; its own
        // validation errors are also sent back as 400.
        ServiceResponse<DistributionUserResponse> response = this.responseService.getFormResponse(null, id, loggedInUser.getAccountId());
        if (response.hasAnyErrors()) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                    .entity(CustomObjectMapper.getJson(response.getValidationResult())).build());
        }
        // The bean is built from the service response's instance, so only reached when the service
        // reported no errors.
        DistributionUserResponsesBean output = this.distributionBeanBuilder.buildDistributionUsersResponse(response.getInstance());
        return Response.ok().entity(output).build();
	}
}
