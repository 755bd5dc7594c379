/*
 * Serves objectives and everything hung on them as REST endpoints under /objectives: comments,
 * grades, alignments, saved views, hierarchy trees, attachments, reports, dashboard gadgets and
 * settings. Most handlers follow one path: read the company and caller from AuthenticationContext,
 * decode a JSON payload with CustomObjectMapper, build filters, paging or converter configs, call
 * ObjectiveService or ObjectiveSearchService, and map the ServiceResponse to 400 with its
 * validation result or to 200 with its instance. A null decode result ends in 400 with
 * PARSE_INPUT_ERROR. The converter configs built here decide which related data each endpoint
 * returns. Four Confluence endpoints skip the session: they decrypt an "akk" parameter with the
 * key read at construction to get the company, and look the user up by account id.
 */
package com.lantetia.apps.rest.v1.objective;

import com.lantetia.apps.Annotations.IsFeatureEnabled;
import com.lantetia.apps.converter.config.AttachmentConverterConfig;
import com.lantetia.apps.converter.config.CustomFieldConverterConfig;
import com.lantetia.apps.converter.config.CustomFieldOptionConverterConfig;
import com.lantetia.apps.converter.config.IssueConverterConfig;
import com.lantetia.apps.converter.config.KeyResultActionConverterConfig;
import com.lantetia.apps.converter.config.KeyResultConverterConfig;
import com.lantetia.apps.converter.config.LabelConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveCommentConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveGradeConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveHistoryConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveLinkConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveRelationConverterConfig;
import com.lantetia.apps.converter.config.PermissionConverterConfig;
import com.lantetia.apps.converter.config.PermissionModuleConverterConfig;
import com.lantetia.apps.converter.config.PermissionOptionConverterConfig;
import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.TeamConverterConfig;
import com.lantetia.apps.converter.config.UIActionConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.WatcherConverterConfig;
import com.lantetia.apps.enums.ActionsEnum;
import com.lantetia.apps.enums.ObjectiveCommentEventEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.persistence.entity.attachment.Attachment;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.objective.ConfidenceStatus;
import com.lantetia.apps.persistence.entity.objective.CustomField;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.persistence.entity.objective.ObjectiveGrade;
import com.lantetia.apps.persistence.entity.objective.ObjectiveLink;
import com.lantetia.apps.persistence.entity.settings.Setting;
import com.lantetia.apps.persistence.entity.settings.UserSettings;
import com.lantetia.apps.rest.filter.IgnoreAuth;
import com.lantetia.apps.rest.v1.attachment.AttachmentHelper;
import com.lantetia.apps.service.KeyResultService;
import com.lantetia.apps.service.ObjectiveSearchService;
import com.lantetia.apps.service.ObjectiveService;
import com.lantetia.apps.service.common.ApplicationPropertiesProvider;
import com.lantetia.apps.service.common.AuthenticationContext;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.service.settings.UserSettingsService;
import com.lantetia.apps.util.AESEncryption;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.OkrPermission;
import com.lantetia.apps.util.SettingsEnum;
import com.lantetia.apps.util.StringSplitter;
import com.lantetia.apps.util.TimeLogger;
import com.lantetia.apps.vo.GroupedSelectOptionVo;
import com.lantetia.apps.vo.UIAction;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.ValidationResult;
import com.lantetia.apps.vo.activity.ActivityResponseVo;
import com.lantetia.apps.vo.objective.AddObjectiveResponse;
import com.lantetia.apps.vo.objective.CloneCycleOKRsRequest;
import com.lantetia.apps.vo.objective.CommentFilter;
import com.lantetia.apps.vo.objective.ConfidenceStatusVo;
import com.lantetia.apps.vo.objective.CycleStatusComplianceRptResponseVo;
import com.lantetia.apps.vo.objective.DefaultProgressReportFilter;
import com.lantetia.apps.vo.objective.HistoryFilter;
import com.lantetia.apps.vo.objective.LevelPickerInputVo;
import com.lantetia.apps.vo.objective.LevelSettingVo;
import com.lantetia.apps.vo.objective.OKRActivity;
import com.lantetia.apps.vo.objective.ObjectiveCommentVo;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
import com.lantetia.apps.vo.objective.ObjectiveGradeVo;
import com.lantetia.apps.vo.objective.ObjectiveHierarchyFilter;
import com.lantetia.apps.vo.objective.ObjectiveHierarchyVo;
import com.lantetia.apps.vo.objective.ObjectiveHistoryVo;
import com.lantetia.apps.vo.objective.ObjectiveLevelVo;
import com.lantetia.apps.vo.objective.ObjectiveLinkVo;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
import com.lantetia.apps.vo.objective.ObjectiveVo;
import com.lantetia.apps.vo.objective.OkrProgressReportVo;
import com.lantetia.apps.vo.objective.OkrProgressTrackResponse;
import com.lantetia.apps.vo.objective.RemainderSettingVo;
import com.lantetia.apps.vo.objective.SearchRequestVo;
import com.lantetia.apps.vo.objective.SearchResponseVo;
import com.lantetia.apps.vo.objective.TeamOkrGadgetResponse;
import com.lantetia.apps.vo.objective.WeightSettingVo;
import com.lantetia.apps.vo.settings.DefaultVisibilityVo;
import com.lantetia.apps.vo.settings.SettingVo;
import com.lantetia.apps.vo.view.ViewFilter;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * Handlers default to JSON in and out. The multipart upload and the two octet-stream attachment
 * downloads override these defaults on their own methods. Collaborators arrive through the
 * injected constructor and sit in final fields. Apart from the Confluence key string read once at
 * construction, the instance keeps no state between requests.
 */
@Component
@Path("/objectives")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class ObjectiveResource {
	/**
	 * Shared logger for exceptions that handlers catch and swallow, such as those from paging,
	 * uploads and the Confluence endpoints. Each is logged with the exceptionOccur message, and
	 * the handler then carries on to its normal response.
	 */
	private static Logger logger = LoggerFactory.getLogger(ObjectiveResource.class);
	private final AuthenticationContext authenticationContext;
	private final ObjectiveService objectiveService;
	private final ObjectiveSearchService objSearchService;
	private final KeyResultService keyResultService;
	private final SettingService settingService;
	private final UserService userService;
	private final TeamService teamService;
	private final UserSettingsService userSettingsService;
	private final I18n i18n;
	/**
	 * Decryption key for the Confluence "akk" parameter. It is set once in the constructor from
	 * application properties and read only by getConfluenceCompanyId.
	 */
	String key;
	String couldNotParseException = "Could not parse the payload =";
	String fileNotFoundException = "File not found";
	/**
	 * Message written with every exception that a handler catches and logs.
	 */
	String exceptionOccur ="Exception occur";
	
	/**
	 * i18n message keys. Each one is resolved through i18n.getText before it is added to a
	 * ServiceResponse error list, so clients receive localised text, never the key.
	 */
	private final static String VIEW_ERROR_MSG="com.lantetia.apps.okr.summary.selected.view.error";
	private final static String OKR_FEATURE_ERROR="com.lantetia.apps.okr.feature.disabled";
	private final static String OBJ_NO_ACCESS_ERROR="com.lantetia.apps.okr.objective.view.noaccess.error";
	/**
	 * Sort property shared by the three summary endpoints. Each sorts by it first and by title
	 * second, both ascending.
	 */
	private final static String DUE_DATE = "dueDate";
	/**
	 * Fixed JSON error body sent with 400 whenever CustomObjectMapper.getObject returns null for a
	 * payload. It is sent as-is, without passing through the mapper.
	 */
	private static final String PARSE_INPUT_ERROR="{\"errorMessages\":[\"Invalid input, could not parse the request.\"]}";

	/**
	 * ApplicationPropertiesProvider is not kept. It is asked once for the Confluence encryption
	 * key, so changing that property later affects only instances built afterwards.
	 */
	@Inject
	public ObjectiveResource(AuthenticationContext authenticationContext, ObjectiveService objectiveService,
			ObjectiveSearchService objSearchService, UserService userService, KeyResultService keyResultService,
			SettingService settingService, I18n i18n,TeamService teamService,UserSettingsService userSettingsService, ApplicationPropertiesProvider applicationPropertiesProvider) {
		this.authenticationContext = authenticationContext;
		this.objectiveService = objectiveService;
		this.keyResultService = keyResultService;
		this.objSearchService = objSearchService;
		this.userService = userService;
		this.settingService = settingService;
		this.i18n = i18n;
		this.teamService = teamService;
		this.userSettingsService = userSettingsService;
		this.key = applicationPropertiesProvider.getValue("app.confluence.encrytion.key");
	}

	/**
	 * Returns one objective. The converter always includes shared users and shared teams, and adds
	 * labels only when setSubData is true; an absent setSubData binds as false.
	 * CommonUtils.getResponse turns the ServiceResponse into the HTTP response, instead of the
	 * inline 400/200 branch used by most other handlers.
	 */
	@GET
	@Path("/{id}")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response get(@PathParam("id") Long id, @QueryParam("setSubData") boolean setSubData) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = authenticationContext.getUser().getCompanyId();
		ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
		objConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
		objConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
		if(setSubData) {
			objConverterConfig.setLabelConverterConfig(new LabelConverterConfig());
		}
		ServiceResponse<Objective> response = objectiveService.findById(companyId, loggedInUser, id, objConverterConfig);
		return CommonUtils.getResponse(response);
	}
	
	/**
	 * Loads the detail page of an objective by its serial number. Unlike the annotated handlers,
	 * it reads the okr_enabled flag itself. The lookup still runs when the flag is off, and the
	 * disabled-page message is appended afterwards, so the client gets the data together with the
	 * error.
	 */
	@GET
	@Path("/{srNo}/details")
	public Response getDetails(@PathParam("srNo") Long srNo) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = authenticationContext.getUser().getCompanyId();
		boolean enabled = settingService.isFeatureEnable(authenticationContext.getUser().getCompanyId(),
				"okr_enabled");
		
		// Each related part the detail page shows is requested by setting its own config. Watchers
		// get a nested user config, and teams get a nested label config.
		ObjectiveConverterConfig objConfig = new ObjectiveConverterConfig();
		objConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
		objConfig.setSharedUsersConverterConfig(new UserConverterConfig());
		objConfig.setLabelConverterConfig(new LabelConverterConfig());
		objConfig.setKeyResultConverterConfig(new KeyResultConverterConfig());
		objConfig.setGradesConverterConfig(new ObjectiveGradeConverterConfig());
		objConfig.setContributesToListConverterConfig(new ObjectiveLinkConverterConfig());
		objConfig.setReceiveContributionFromConverterConfig(new ObjectiveLinkConverterConfig());
		objConfig.setWatcherConverterConfig(new WatcherConverterConfig());
		objConfig.getWatcherConverterConfig().setUserConverterConfig(new UserConverterConfig());
		objConfig.setActionConverterConfig(new UIActionConverterConfig());
		objConfig.setLatestCommentConverterConfig(new ObjectiveCommentConverterConfig());
		TeamConverterConfig teamConfig = new TeamConverterConfig();
		teamConfig.setLabelConverterConfig(new LabelConverterConfig());
		objConfig.setTeamConverterConfig(teamConfig);
		// One relation config instance serves cloned-to, cloned-from, carry-forward-to and
		// carry-forward-from. A change to it here changes how all four relations are converted.
		ObjectiveRelationConverterConfig relationConfig = new ObjectiveRelationConverterConfig();
		relationConfig.setSourceObjectiveConverterConfig(new ObjectiveConverterConfig());
		relationConfig.setLinkObjectiveConverterConfig(new ObjectiveConverterConfig());
		objConfig.setClonedToConverterConfig(relationConfig);
		objConfig.setClonedFromConverterConfig(relationConfig);
		objConfig.setCarryForwardToConverterConfig(relationConfig);
		objConfig.setCarryForwardFromConverterConfig(relationConfig);
		objConfig.setCreatedByConverterConfig(new UserConverterConfig());
		objConfig.setModifiedByConverterConfig(new UserConverterConfig());
		
		ServiceResponse<Objective> response = objectiveService.findObjectiveDetails(companyId, srNo, loggedInUser, objConfig);
		// Runs after the lookup on purpose, so the disabled-feature message travels alongside
		// whatever the service already put into the response.
		if(!enabled) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.core.feature.disabled.page.msg"));
		}
		return CommonUtils.getResponse(response);
	}

	/**
	 * Main list search. Paging, sorting and the chosen view all come from the decoded
	 * SearchRequestVo and go to ObjectiveSearchService in one call. The caller's stored user
	 * settings of list type 1 are then attached to the result before it is serialised.
	 */
	@POST
	@Path("/list")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response search(String payload) {
		SearchRequestVo reqParams = CustomObjectMapper.getObject(payload, SearchRequestVo.class);
		if (reqParams != null) {
			Long companyId = authenticationContext.getUser().getCompanyId();
			Long loggedInUserId = authenticationContext.getUser().getId();
			// The timing markers nest. The outer search marker opens first and closes last, with
			// the setUserSetting step timed inside it. The last and average timings are then
			// printed for every request.
			TimeLogger.logEntry("###### objectiveService.search from resource");
			SearchResponseVo response = objSearchService.search(companyId, loggedInUserId, reqParams);
			TimeLogger.logEntry("###### setUserSetting"); 
			setUserSetting(response, loggedInUserId, 1L);
			TimeLogger.logExit("###### setUserSetting");
			TimeLogger.logExit("###### objectiveService.search from resource");
			TimeLogger.printLast();
			TimeLogger.printAverage();
			return Response.ok(CustomObjectMapper.getJson(response)).build();
		}
		return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
	}
	
	/**
	 * Lists objectives that can be imported. The view is assembled from the request rather than
	 * loaded from storage. The request filters become the main filters with the owner condition
	 * blanked, the sub filters are empty, and archived objectives are excluded.
	 */
	@POST
	@Path("/to-import/list")
	public Response importObjectivesList(String payload) {
		SearchRequestVo reqParams = CustomObjectMapper.getObject(payload, SearchRequestVo.class);
		if (reqParams != null) {
			Long companyId = authenticationContext.getUser().getCompanyId();
			Long loggedInUserId = authenticationContext.getUser().getId();

			ObjectiveViewVo selectedView = null;
			selectedView = new ObjectiveViewVo();
			selectedView.setId(reqParams.getViewId());
			selectedView.setName(reqParams.getName());
			selectedView.setColumns(reqParams.getColumns());
			ObjectiveFilterVo paramfilters = reqParams.getFilters();	
			paramfilters.setOwnerCondition("");
			selectedView.setFilters(paramfilters);
			ObjectiveFilterVo filters = new ObjectiveFilterVo();
			selectedView.setSubFilters(filters);
			selectedView.setPermissions(reqParams.getPermissions());
			selectedView.setExcludeArchived(true);

			// A null or zero page number gives page 0, and any other value is used as sent. Page
			// size falls back to 10 when null, zero or negative. Example: pageNumber null and
			// pageSize 0 give page 0 of size 10. PageRequest.of requires the page to be zero or
			// more.
			final int pageI = (reqParams.getPageNumber() != null && reqParams.getPageNumber() != 0) ? reqParams.getPageNumber() : 0; 
			final int size = reqParams.getPageSize() != null && reqParams.getPageSize() > 0 ? reqParams.getPageSize() : 10;

			PageRequest req =getPageRequest(reqParams, pageI, size);
			
			// Import rows convert only their team, together with the team's labels.
			ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
			TeamConverterConfig teamConfig=new TeamConverterConfig();
			teamConfig.setLabelConverterConfig(new LabelConverterConfig());
			objConverterConfig.setTeamConverterConfig(teamConfig);
			SearchResponseVo response = objSearchService.searchObjectives(companyId, loggedInUserId, req, selectedView,objConverterConfig);
			
			return Response.ok(CustomObjectMapper.getJson(response)).build();
		}
		return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
	}

	/**
	 * Builds the page request shared by the import and profile lists. sortBy defaults to status
	 * and the direction to ASC when either is blank. Sort.Direction.fromString ignores case, so
	 * "desc" gives DESC, while an unknown word such as "down" is logged and leaves ASC. Example:
	 * sortBy blank, sortDirection "desc", page 2 and size 10 sort by status descending, starting
	 * at row 20.
	 */
	private PageRequest getPageRequest(SearchRequestVo reqParams, int pageI, int size) {
		String sortBy = "status";
		String sortDirection = "ASC";
		if (StringUtils.isNotBlank(reqParams.getSortBy())) {
			sortBy = reqParams.getSortBy();
		}
		if (StringUtils.isNotBlank(reqParams.getSortDirection())) {
			sortDirection = reqParams.getSortDirection();
		}
		Sort.Direction dir = Sort.Direction.ASC;
		try {
			dir = Sort.Direction.fromString(sortDirection);
		} catch (IllegalArgumentException e) {
			logger.error(exceptionOccur,e);
		}
		Sort sort = Sort.by(dir, sortBy);
		return PageRequest.of(pageI, size, sort);
	}

	/**
	 * Creates an objective. The payload's company id is replaced with the caller's before the
	 * service runs. Validation failures come back as 400 with the validation result, and success
	 * returns the AddObjectiveResponse as JSON.
	 */
	@POST
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response add(String payload) {
		ObjectiveVo objectiveVo = CustomObjectMapper.getObject(payload, ObjectiveVo.class);
		Response res = null;
		if (objectiveVo != null) {
			Long companyId = authenticationContext.getUser().getCompanyId();
			User loggedInUser = authenticationContext.getUser();
			objectiveVo.setCompanyId(companyId);
			ServiceResponse<AddObjectiveResponse> response = objectiveService.add(companyId, loggedInUser, objectiveVo);
			if (response.hasAnyErrors()) {
				res = Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			} else {
				res = Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
			}
		} else {
			res = Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
		}
		return res;
	}

	/**
	 * Updates the objective named in the path. The path id and the session company replace any id
	 * or company id in the body, so the body cannot point the update at a different objective. The
	 * trailing true goes to the service unchanged.
	 */
	@PUT
	@Path("/{id}")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response update(@PathParam("id") Long objectiveId, String payload) {
		ObjectiveVo objectiveVo = CustomObjectMapper.getObject(payload, ObjectiveVo.class);
		Response res = null;
		if (objectiveVo != null) {
			Long companyId = authenticationContext.getUser().getCompanyId();
			objectiveVo.setCompanyId(companyId);
			objectiveVo.setId(objectiveId);
			ServiceResponse<Objective> response = objectiveService.update(companyId, objectiveVo,
					authenticationContext.getUser(),true);
			if (response.hasAnyErrors()) {
				res = Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			} else {
				res = Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
			}
		} else {
			res = Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
		}
		return res;
	}

	/**
	 * Objective picker. The query text and optional CSV parameters are turned into a one-off view
	 * for searchObjectivesPicker. A missing query becomes an empty title filter. Levels, teams,
	 * statuses and team-type levels are set only when their parameter has content. Units,
	 * checkUnit and checkTeamTypeLevels are always set, and the last is null when its parameter is
	 * absent.
	 */
	@GET
	@Path("/picker")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response objectivePicker(@QueryParam("query") String query, @QueryParam("levelIds") String levelIdCsv,
			@QueryParam("teamIds") String teamIdCsv, @QueryParam("statusIds") String statusIds,
			@QueryParam("teamTypeObjLevels") String teamTypeObjLevels, @QueryParam("units") String unitsCsv,
			@DefaultValue("false") @QueryParam("checkUnit") boolean checkUnit, @QueryParam("checkTeamTypeLevels") Boolean checkTeamTypeLevels) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		List<Long> units = StringSplitter.splitToLongList(unitsCsv);

		ObjectiveViewVo selectedView = new ObjectiveViewVo();
		ObjectiveFilterVo filters = new ObjectiveFilterVo();
		filters.setTitle(query != null ? query : "");
		if(StringUtils.isNotBlank(levelIdCsv))
		{
			List<Integer> levelIds= StringUtils.isNotBlank(levelIdCsv)?StringSplitter.splitToIntegerList(levelIdCsv):null;
			filters.setLevels(levelIds);
		}
		// The team filter is set only when the split gives a non-empty list, so a blank CSV leaves
		// it at its default.
		List<Long> teamIds = StringUtils.isNotBlank(teamIdCsv) ? StringSplitter.splitToLongList(teamIdCsv) : null;
		if(CollectionUtils.isNotEmpty(teamIds))
		{
			filters.setTeams(teamIds);
		}
		if (StringUtils.isNotBlank(statusIds)) {
			List<Integer> objStatusIds = StringUtils.isNotBlank(statusIds) ? StringSplitter.splitToIntegerList(statusIds)
					: null;
			filters.setStatuses(objStatusIds);
		}
		
			if(StringUtils.isNotBlank(teamTypeObjLevels))
			{
				filters.setTeamTypeObjLevels(StringSplitter.splitToLongList(teamTypeObjLevels));
			}
		
		
		// checkUnit is primitive and defaults to false through DefaultValue, so the unit filter is
		// always told whether to apply.
		filters.setCheckUnit(checkUnit);
		filters.setUnits(units);
		filters.setCheckTeamTypeLevels(checkTeamTypeLevels);
		selectedView.setFilters(filters);

		List<Objective> pickerData = objSearchService.searchObjectivesPicker(companyId, loggedInUser, selectedView);
		return Response.ok().entity(CustomObjectMapper.getJson(pickerData)).build();
	}

	/**
	 * Deletes an objective on behalf of the caller. The service decides whether this is allowed,
	 * and its Boolean instance is returned as JSON on success.
	 */
	@DELETE
	@Path("/{objectiveId}")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response delete(@PathParam("objectiveId") Long objectiveId) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		ServiceResponse<Boolean> serviceResponse = objectiveService.delete(companyId, objectiveId,
				authenticationContext.getUser());
		Response res = null;
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		return res;
	}

	/**
	 * Lists the users an objective is shared with, as resolved for the caller. The list is
	 * serialised directly; there is no error branch.
	 */
	@GET
	@Path("/shared-users/{objectiveId}")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getSharedUsers(@PathParam("objectiveId") Long objectiveId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = authenticationContext.getUser().getCompanyId();
		List<User> sharedUsers = objectiveService.getSharedUsers(companyId, loggedInUser, objectiveId);
		return Response.ok().entity(CustomObjectMapper.getJson(sharedUsers)).build();
	}

	/**
	 * Records a progress check-in. Progress, score, the viewableAll flag and the user list come
	 * from query parameters, and any of them may be null. The comment text is the only value read
	 * from the JSON body map, and a body without a "comment" key passes null.
	 */
	@POST
	@Path("/punch-in")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response punchIn(Map<String, String> requestMap, @QueryParam("id") Long id,
			@QueryParam("progress") Double progress,@QueryParam("viewableAll") Boolean viewableAll, @QueryParam("users") String users,
			@QueryParam("score") Double score) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		User loggedInUser = authenticationContext.getUser();
		String comment = requestMap.get("comment");
		ServiceResponse<Boolean> serviceResponse = objectiveService.punchIn(companyId, loggedInUser, id, progress, 
				viewableAll, comment, users, score);
		Response res = null;
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		return res;
	}

	/**
	 * Grades an objective from a JSON array. Before the service call, each non-null grade is bound
	 * to the objective in the path and to the caller as creator, which overrides those fields in
	 * the payload. Null entries stay in the list unchanged. isClose, isCarryForward and creatorId
	 * may be null when absent.
	 */
	@POST
	@Path("/{id}/grade")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response grade(String payload, @PathParam("id") Long objectiveId, @QueryParam("isClose") Boolean isClose,
			@QueryParam("isCarryForward") Boolean isCarryForward, @QueryParam("creatorId") Long creatorId) {
		// A TypeReference keeps the element type through decoding. A null result is treated below
		// as unparseable input.
		List<ObjectiveGradeVo> gradesList = CustomObjectMapper.getObject(payload,
				new TypeReference<ArrayList<ObjectiveGradeVo>>() {
				});
		Response res = null;
		if (gradesList != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			// Overwriting per element means a client cannot grade another objective, or grade in
			// someone else's name, through the array contents.
			for (ObjectiveGradeVo objectiveGradeVo : gradesList) {
				if (objectiveGradeVo != null) {
					objectiveGradeVo.setObjective(new ObjectiveVo(objectiveId, companyId));
					objectiveGradeVo.setCreator(new UserVo(loggedInUser.getId()));
				}
			}
			ServiceResponse<Boolean> gradeServiceResponse = objectiveService.grade(companyId, loggedInUser,
					objectiveId, gradesList, isClose, isCarryForward, creatorId);
			if (gradeServiceResponse.hasAnyErrors()) {
				res = Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(gradeServiceResponse.getValidationResult())).build();
			} else {
				res = Response.ok().entity(CustomObjectMapper.getJson(gradeServiceResponse.getInstance())).build();
			}
		} else {
			res = Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
		}
		return res;
	}

	/**
	 * Adds an alignment link from the objective in the path. The link is stamped with the caller's
	 * company before the service checks and stores it, and the stored ObjectiveLink is returned.
	 */
	@POST
	@Path("/{id}/alignment")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response addAlignment(String payload, @PathParam("id") Long objectiveId) {
		ObjectiveLinkVo link = CustomObjectMapper.getObject(payload, ObjectiveLinkVo.class);
		if (link != null) {
			Long companyId = authenticationContext.getUser().getCompanyId();
			link.setCompanyId(companyId);
			User loggedInUser = authenticationContext.getUser();
			ServiceResponse<ObjectiveLink> serviceResponse = objectiveService.addAlignment(objectiveId, link, companyId,
					loggedInUser);
			if (serviceResponse.hasAnyErrors()) {
				return Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
			} else {
				return Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
			}
		}
		return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
	}

	/**
	 * Asks whether a child objective may contribute to a parent under the given alignment type.
	 * The service's Boolean is returned on success, and its validation errors as 400.
	 */
	@GET
	@Path("/can-contribute-to")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response canContributeTo(@QueryParam("childObjectiveId") Long childObjectiveId,
			@QueryParam("parentObjectiveId") Long parentObjectiveId, @QueryParam("alignmentType") Long alignmentType) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		ServiceResponse<Boolean> serviceResponse = objectiveService.canContributeTo(childObjectiveId,
				parentObjectiveId, alignmentType, companyId);
		Response res = null;
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		return res;
	}

	/**
	 * Removes one alignment from an objective for the caller. The result follows the usual
	 * mapping: 400 with the validation result, or 200 with the Boolean.
	 */
	@DELETE
	@Path("/{objectiveId}/alignment/{alignmentId}")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response deleteAlignment(@PathParam("objectiveId") Long objectiveId,
			@PathParam("alignmentId") Long alignmentId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<Boolean> serviceResponse = objectiveService.deleteAlignment(companyId, loggedInUser,
				objectiveId, alignmentId);
		Response res = null;
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		return res;
	}

	/**
	 * Adds a plain comment. The author is forced to the caller, the event to DEFAULT and the
	 * objective to the path id, so those payload fields are ignored. isDefault comes from the
	 * query and may be null. The three trailing true flags go to the service unchanged.
	 */
	@POST
	@Path("/{objectiveId}/comments")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response addObjectiveComment(String payload, @PathParam("objectiveId") Long objectiveId, @QueryParam("isDefault") Boolean isDefault) {
		ObjectiveCommentVo objectiveCommentVo = CustomObjectMapper.getObject(payload, ObjectiveCommentVo.class);
		if (objectiveCommentVo != null) {
			Long companyId = authenticationContext.getUser().getCompanyId();
			User loggedInUser = authenticationContext.getUser();
			objectiveCommentVo.setUser(loggedInUser);
			objectiveCommentVo.setEvent(ObjectiveCommentEventEnum.DEFAULT.getId());
			objectiveCommentVo.setObjective(new ObjectiveVo(objectiveId, companyId));
			ServiceResponse<ObjectiveComment> serviceResponse = objectiveService
					.addObjectiveComment(companyId, loggedInUser, objectiveCommentVo,isDefault, true, true, true);
			if (serviceResponse.hasAnyErrors()) {
				return Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
			} else {
				return Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
			}
		}
		return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
	}

	/**
	 * Edits a comment. The objective is taken from the path and attached to the payload, which
	 * then goes to the service together with the caller.
	 */
	@PUT
	@Path("/{objectiveId}/comments/{commentId}")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response updateObjectiveComment(String payload, @PathParam("objectiveId") Long objectiveId,
			@PathParam("commentId") Long commentId) {
		ObjectiveCommentVo objectiveCommentVo = CustomObjectMapper.getObject(payload, ObjectiveCommentVo.class);
		if (objectiveCommentVo != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			objectiveCommentVo.setObjective(new ObjectiveVo(objectiveId, companyId));
			ServiceResponse<ObjectiveComment> serviceResponse = objectiveService.updateObjectiveComment(companyId,
					loggedInUser, objectiveCommentVo);
			if (serviceResponse.hasAnyErrors()) {
				return Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
			} else {
				return Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
			}
		}
		return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
	}

	/**
	 * Returns comments oldest first, converting only shared users on each. The shared-user filter
	 * holds just the caller's id. A missing or zero size becomes Integer.MAX_VALUE, so page 0
	 * holds every comment. A size of 20 gives the 20 oldest instead.
	 */
	@GET
	@Path("/{objectiveId}/comments")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getObjectiveComments(@PathParam("objectiveId") Long objectiveId,
			@QueryParam("size") Integer size) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		List<Long> sharedUserIds = new ArrayList<>();
		sharedUserIds.add(loggedInUser.getId());
		if (size == null || size == 0) {
			size = Integer.MAX_VALUE;
		}
		String sortBy = "created";
		Sort.Direction dir = Sort.Direction.ASC;
		Sort sort = Sort.by(dir, sortBy);
		PageRequest req = PageRequest.of(0, size, sort);
		CommentFilter filter = CommentFilter.init().sharedUserIds(sharedUserIds).objectiveId(objectiveId).loggedInUserId(loggedInUser.getId()).build();
		ObjectiveCommentConverterConfig commentConverterConfig = new ObjectiveCommentConverterConfig();
		commentConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
		Page<ObjectiveComment> page = objectiveService.getComments(companyId, loggedInUser, req, filter,commentConverterConfig);
		return Response.ok(CustomObjectMapper.getJson(page)).build();
	}

	/**
	 * Deletes a comment by id for the caller. The service receives the company, the comment id and
	 * the user.
	 */
	@DELETE
	@Path("/{objectiveId}/comments/{commentId}")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response deleteObjectiveComment(@PathParam("objectiveId") Long objectiveId,
			@PathParam("commentId") Long commentId) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		ServiceResponse<Boolean> serviceResponse = objectiveService.deleteObjectiveComment(companyId, commentId,
				authenticationContext.getUser());
		Response res = null;
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		return res;
	}

	/**
	 * Fetches grades through the batch API with a one-element id list, then takes this objective's
	 * entry. When the map has no entry for the id, the value is null and that null is what gets
	 * serialised.
	 */
	@GET
	@Path("/{objectiveId}/grades")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getGrades(@PathParam("objectiveId") Long objectiveId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		Response res = null;
		Map<Long, List<ObjectiveGrade>> objectiveGrades = objectiveService.getGrades(companyId,
				Arrays.asList(objectiveId), loggedInUser);
		res = Response.ok().entity(CustomObjectMapper.getJson(objectiveGrades.get(objectiveId))).build();
		return res;
	}

	/**
	 * Abandons an objective with an explanatory comment, and the caller becomes the comment
	 * author. The service receives only the comment payload, the caller and affectProgress.
	 * affectProgress is a path segment bound as a primitive boolean, so any value other than
	 * "true", in any case, binds as false.
	 */
	@POST
	@Path("/{objectiveId}/abandon/{affectProgress}")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response abandonObjective(String payload, @PathParam("affectProgress") boolean affectProgress) {
		ObjectiveCommentVo objectiveCommentVo = CustomObjectMapper.getObject(payload, ObjectiveCommentVo.class);
		if (objectiveCommentVo != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			objectiveCommentVo.setUser(loggedInUser);
			ServiceResponse<ObjectiveComment> serviceResponse = objectiveService.abandonObjective(companyId,
					loggedInUser, objectiveCommentVo, affectProgress);
			if (serviceResponse.hasAnyErrors()) {
				return Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
			} else {
				return Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
			}
		}
		return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
	}

	/**
	 * Reopens the objective in the path. On success the reopened Objective is returned as JSON.
	 */
	@PUT
	@Path("/{objectiveId}/reopen")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response reopenObjective(@PathParam("objectiveId") Long objectiveId) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		User loggedInUser = authenticationContext.getUser();
		ServiceResponse<Objective> serviceResponse = objectiveService.reopenObjective(companyId, loggedInUser,
				objectiveId);
		Response res = null;
		if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		return res;
	}

	/**
	 * Closes an objective using a closing comment from the body. The caller is set as author, and
	 * the service receives only that comment and the caller.
	 */
	@PUT
	@Path("/{objectiveId}/close")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response closeObjective(String payload) {
		ObjectiveCommentVo objectiveCommentVo = CustomObjectMapper.getObject(payload, ObjectiveCommentVo.class);
		if (objectiveCommentVo != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			objectiveCommentVo.setUser(loggedInUser);
			ServiceResponse<ObjectiveComment> serviceResponse = objectiveService.closeObjective(companyId, loggedInUser,
					objectiveCommentVo);
			if (serviceResponse.hasAnyErrors()) {
				return Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
			} else {
				return Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
			}
		}
		return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
	}

	/**
	 * Moves an objective as described by the body, with the company and caller passed separately.
	 * setResponse maps the result.
	 */
	@PUT
	@Path("/{objectiveId}/move")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response moveObjective(String payload) {
		ObjectiveVo objectiveVo = CustomObjectMapper.getObject(payload, ObjectiveVo.class);
		Response res = null;
		if (objectiveVo != null) {
			Long companyId = authenticationContext.getUser().getCompanyId();
			User loggedInUser = authenticationContext.getUser();
			ServiceResponse<Objective> serviceResponse = objectiveService.moveObjective(objectiveVo, companyId,
					loggedInUser);
			res = setResponse(serviceResponse);
		} else {
			res = Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
		}
		return res;
	}
	

	/**
	 * Shared mapping for handlers whose service returns an Objective: errors give 400 with the
	 * validation result, and success gives 200 with the objective as JSON.
	 */
	private Response setResponse(ServiceResponse<Objective> serviceResponse) {
		Response res;
	if (serviceResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
		}
		return res;
	}

	/**
	 * Clones an objective from the body. The four query flags go into a map under the fixed keys
	 * keyResults, comments, keyResultActions and keyResultCalculations, which is passed to
	 * cloneOkrs. An absent flag is stored as null, not false.
	 */
	@POST
	@Path("/{objectiveId}/clone")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response cloneObjective(String payload, @QueryParam("cloneKeyResults") Boolean cloneKeyResults,
			@QueryParam("cloneComments") Boolean cloneComments,
			@QueryParam("keyResultActions") Boolean keyResultActions,
			@QueryParam("keyResultCalculations") Boolean keyResultCalculations) {
		ObjectiveVo objectiveVo = CustomObjectMapper.getObject(payload, ObjectiveVo.class);
		Response res = null;
		if (objectiveVo != null) {
			Long companyId = authenticationContext.getUser().getCompanyId();
			User loggedInUser = authenticationContext.getUser();
			Map<String, Object> cloneOKRsMap = new HashMap<>();
			cloneOKRsMap.put("keyResults", cloneKeyResults);
			cloneOKRsMap.put("comments", cloneComments);
			cloneOKRsMap.put("keyResultActions", keyResultActions);
			cloneOKRsMap.put("keyResultCalculations", keyResultCalculations);
			ServiceResponse<Objective> serviceResponse = objectiveService.cloneOkrs(objectiveVo, companyId,
					loggedInUser, cloneOKRsMap);
			res = setResponse(serviceResponse);
		} else {
			res = Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
		}
		return res;
	}

	/**
	 * Converts the objective in the path. Its id and the caller's company replace the body's
	 * values before the service runs.
	 */
	@PUT
	@Path("/{objectiveId}/convert")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response convertObjective(String payload, @PathParam("objectiveId") Long objectiveId) {
		ObjectiveVo objectiveVo = CustomObjectMapper.getObject(payload, ObjectiveVo.class);
		Response res = null;
		if (objectiveVo != null) {
			Long companyId = authenticationContext.getUser().getCompanyId();
			User loggedInUser = authenticationContext.getUser();
			objectiveVo.setCompanyId(companyId);
			objectiveVo.setId(objectiveId);
			ServiceResponse<Objective> serviceResponse = objectiveService.convertObjective(companyId, loggedInUser,
					objectiveVo);
			res = setResponse(serviceResponse);
		} else {
			res = Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
		}
		return res;
	}

	/**
	 * Carries an objective forward as described by the body. The result uses the inline 400/200
	 * mapping rather than setResponse, with the same outcome.
	 */
	@PUT
	@Path("/{objectiveId}/carry-forward")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response carryForwardObjective(String payload) {
		ObjectiveVo objectiveVo = CustomObjectMapper.getObject(payload, ObjectiveVo.class);
		Response res = null;
		if (objectiveVo != null) {
			Long companyId = authenticationContext.getUser().getCompanyId();
			User loggedInUser = authenticationContext.getUser();
			ServiceResponse<Objective> serviceResponse = objectiveService.carryForwardObjective(objectiveVo, companyId,
					loggedInUser);
			if (serviceResponse.hasAnyErrors()) {
				res = Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
			} else {
				res = Response.ok().entity(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
			}
		} else {
			res = Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
		}
		return res;
	}

	/**
	 * Returns objective labels only for a caller whose hasAccess is true. Others get an empty JSON
	 * list with 200, not an error.
	 */
	@GET
	@Path("/labels")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response labels() {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		List<Label> labelData = Collections.emptyList();
		if (loggedInUser.hasAccess()) {
			labelData = objectiveService.getLabels(companyId, Label.OBJECTIVE_LABEL);
		}
		return Response.ok().entity(CustomObjectMapper.getJson(labelData)).build();
	}

	/**
	 * Returns one label by id within the caller's company, serialised directly.
	 */
	@GET
	@Path("/label/{id}")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getLabel(@PathParam("id") Long id) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		Label labelData = objectiveService.getLabel(companyId, id);
		return Response.ok().entity(CustomObjectMapper.getJson(labelData)).build();
	}

	/**
	 * Deletes a label for the caller. The service's Boolean or validation errors are mapped in the
	 * usual way.
	 */
	@DELETE
	@Path("/label/{id}")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response deleteLabel(@PathParam("id") Long id) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<Boolean> deleteResponse = objectiveService.deleteLabel(companyId, loggedInUser, id);
		Response res = null;
		if (deleteResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(deleteResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(deleteResponse.getInstance())).build();
		}
		return res;
	}

	/**
	 * Returns the full change history in one unsorted page of size Integer.MAX_VALUE. The
	 * custom-field converter is set so that history entries about custom fields carry their field
	 * details.
	 */
	@GET
	@Path("/{id}/history")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getHistory(@PathParam("id") Long objectiveId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		PageRequest req = PageRequest.of(0, Integer.MAX_VALUE);
		HistoryFilter filter = HistoryFilter.init().objectiveId(objectiveId).build();
		ObjectiveHistoryConverterConfig config = new ObjectiveHistoryConverterConfig();
		config.setCustomFieldConverterConfig(new CustomFieldConverterConfig());
		ServiceResponse<Page<ObjectiveHistoryVo>> pageResponse = objSearchService.getHistory(companyId, loggedInUser,
				req, filter,config);
		Response res = null;
		if (pageResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(pageResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(pageResponse.getInstance())).build();
		}
		return res;
	}

	/**
	 * Builds the hierarchy tree from the caller's saved hierarchy filter view. isRoadMapView
	 * defaults to false and is passed through to the search service.
	 */
	@GET
	@Path("/hierarchy/view")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getHierarchyView(@QueryParam("isRoadMapView") @DefaultValue("false") boolean isRoadMapView) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ObjectiveViewVo filterView = objectiveService.getHierarchyFilterView(companyId, loggedInUser.getId())
				.getInstance();
		ObjectiveHierarchyVo hierarchy = objSearchService.getHierarchyView(companyId, loggedInUser, filterView,
				isRoadMapView);
		return Response.ok().entity(CustomObjectMapper.getJson(hierarchy)).build();
	}

	/**
	 * Expands one node of the hierarchy. A fresh view filters on the node's objective id, the
	 * requested cycles and the show types. Statuses are copied from the caller's saved hierarchy
	 * filter view when one exists, so children follow the same status filter as the top level;
	 * otherwise they stay unset.
	 */
	@GET
	@Path("/hierarchy/childs")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getChilds(@QueryParam("objectiveId") Long objectiveId, @QueryParam("cycleIds") String cycleIds,
			@QueryParam("showTypeIds") String showTypeIds,
			@QueryParam("isRoadMapView") @DefaultValue("false") boolean isRoadMapView) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ObjectiveViewVo view = new ObjectiveViewVo();
		ObjectiveFilterVo f = new ObjectiveFilterVo();
		Optional<ObjectiveViewVo> hieararchyFilterView = objSearchService
				.getHieararchyFilterView(companyId, loggedInUser.getId());
		// Blank CSVs become null, which leaves those filters unset.
		List<Long> cycles = StringUtils.isNotBlank(cycleIds) ? StringSplitter.splitToLongList(cycleIds) : null;
		List<Long> showTypes = StringUtils.isNotBlank(showTypeIds) ? StringSplitter.splitToLongList(showTypeIds) : null;
		f.setId(objectiveId);
		f.setCycles(cycles);
		f.setHierarchyShowTypes(showTypes);
		hieararchyFilterView.ifPresent(hView -> f.setStatuses(hView.getFilters().getStatuses()));
		view.setFilters(f);
		ObjectiveFilterVo filters = new ObjectiveFilterVo();
		view.setSubFilters(filters);
		ObjectiveHierarchyVo hierarchy = objSearchService.getHierarchyView(companyId, loggedInUser, view, isRoadMapView);
		return Response.ok().entity(CustomObjectMapper.getJson(hierarchy)).build();
	}

	/**
	 * Expands a key-result node. The cycle and show-type CSV strings go into the filter builder
	 * unsplit.
	 */
	@GET
	@Path("/hierarchy/kr-children")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getKrChilds(@QueryParam("keyResultId") Long keyResultId, @QueryParam("cycleIds") String cycleIds,
			@QueryParam("showTypeIds") String showTypeIds,
			@QueryParam("isRoadMapView") @DefaultValue("false") boolean isRoadMapView) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		Long loggedInUserId = authenticationContext.getUser().getId();
		ObjectiveHierarchyFilter filter = ObjectiveHierarchyFilter.init().keyResultId(keyResultId).cycleIds(cycleIds)
				.showTypeIds(showTypeIds).isRoadMapView(isRoadMapView).build();
		ObjectiveHierarchyVo hierarchy = objSearchService.getKrHierarchyView(companyId, loggedInUserId, filter);
		return Response.ok().entity(CustomObjectMapper.getJson(hierarchy)).build();
	}

	/**
	 * Expands an issue node. Only the company, the issue id and the filter reach the service; no
	 * user is passed.
	 */
	@GET
	@Path("/hierarchy/issue-children")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getIssueChilds(@QueryParam("issueId") Long issueId, @QueryParam("keyResultId") Long keyResultId,
			@QueryParam("showTypeIds") String showTypeIds) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		ObjectiveHierarchyFilter filter = ObjectiveHierarchyFilter.init().keyResultId(keyResultId)
				.showTypeIds(showTypeIds).build();
		ObjectiveHierarchyVo hierarchy = objSearchService.getIssueHierarchyView(companyId, issueId, filter);
		return Response.ok().entity(CustomObjectMapper.getJson(hierarchy)).build();
	}

	/**
	 * Builds hierarchies for many objectives in one call. The answer is a map keyed by objective
	 * id.
	 */
	@GET
	@Path("/hierarchy/bulk/objective")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getBulkObjectiveHierarchy(@QueryParam("ids") String idsCsv) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		List<Long> ids = StringSplitter.splitToLongList(idsCsv);
		Map<Long, ObjectiveHierarchyVo> hierarchy = objSearchService.getBulkObjectiveHierarchy(companyId, loggedInUser,
				ids);
		return Response.ok().entity(CustomObjectMapper.getJson(hierarchy)).build();
	}

	/**
	 * Bulk hierarchy for key results. isIssueKr is primitive, so an absent parameter binds as
	 * false.
	 */
	@GET
	@Path("/hierarchy/bulk/kr")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getBulkKrHierarchy(@QueryParam("ids") String krIdsCsv, @QueryParam("isIssueKr") boolean isIssueKr) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		List<Long> ids = StringSplitter.splitToLongList(krIdsCsv);
		Map<Long, ObjectiveHierarchyVo> hierarchy = objSearchService.getBulkKrHierarchy(companyId, loggedInUser, ids,
				isIssueKr);
		return Response.ok().entity(CustomObjectMapper.getJson(hierarchy)).build();
	}

	/**
	 * Bulk hierarchy for issues, keyed by issue id in the returned map.
	 */
	@GET
	@Path("/hierarchy/bulk/issue")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getBulkIssueHierarchy(@QueryParam("ids") String issueIdsCsv) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		List<Long> ids = StringSplitter.splitToLongList(issueIdsCsv);
		Map<Long, ObjectiveHierarchyVo> hierarchy = objSearchService.getBulkIssueHierarchy(companyId, loggedInUser, ids);
		return Response.ok().entity(CustomObjectMapper.getJson(hierarchy)).build();
	}

	@GET
	@Path("/view/picker")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response viewPicker(@QueryParam("query") String query) {
		
		Long companyId = authenticationContext.getUser().getCompanyId();
		Long loggedInUserId = authenticationContext.getUser().getId();

		List<ObjectiveViewVo> views = objectiveService.viewPicker(companyId, loggedInUserId, query);
		
		/***group views*/
		List<ObjectiveViewVo> systemViews=new ArrayList<>();
		List<ObjectiveViewVo> ownedViews=new ArrayList<>();
		List<ObjectiveViewVo> sharedViews=new ArrayList<>();
		// Each view lands in exactly one group. System views come first. Views owned by the caller
		// go to the owned group. Everything else, including views with a null owner, counts as
		// shared.
		for (ObjectiveViewVo v : views) {
			if(Boolean.TRUE.equals(v.getSystem()))
			{
				systemViews.add(v);
			}
			else {
				if(v.getOwnerId()!= null && v.getOwnerId().equals(loggedInUserId))
				{
					ownedViews.add(v);
				}
				else {
					sharedViews.add(v);
				}
			}
		}
		
		// Groups are emitted in the fixed order system, owned, shared, and an empty group is left
		// out. Example: views A (system), B (owned by the caller), C (owned by someone else) and D
		// (no owner) give System [A], Owned [B], Shared [C, D].
		List<GroupedSelectOptionVo<ObjectiveViewVo>> groupedViews=new ArrayList<>();
		GroupedSelectOptionVo<ObjectiveViewVo> v;
		if(!systemViews.isEmpty())
		{
			v=new GroupedSelectOptionVo<>(i18n.getText("com.lantetia.apps.core.view.system"),systemViews);
			groupedViews.add(v);
		}
		if(!ownedViews.isEmpty())
		{
			v=new GroupedSelectOptionVo<>(i18n.getText("com.lantetia.apps.core.view.owned"),ownedViews);
			groupedViews.add(v);
		}
		if(!sharedViews.isEmpty())
		{
			v=new GroupedSelectOptionVo<>(i18n.getText("com.lantetia.apps.core.view.shared"),sharedViews);
			groupedViews.add(v);
		}
		
		return Response.ok(CustomObjectMapper.getJson(groupedViews)).build();

	}

	/**
	 * Returns a browse view. Service errors still go out with status 200, with the validation
	 * result as the body instead of the view, so clients tell failure by the body's shape rather
	 * than by the status.
	 */
	@GET
	@Path("/view")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getView(@QueryParam("viewId") Long viewId, @QueryParam("isSubView") boolean isSubView,
			@QueryParam("checkPermission") @DefaultValue("false") boolean checkPermission) {
	
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<ObjectiveViewVo> response = objectiveService.getBrowseView(companyId, loggedInUser, viewId,
				isSubView, true, checkPermission);
		if (response.hasAnyErrors()) {
			return Response.ok(CustomObjectMapper.getJson(response.getValidationResult())).build();
		} else {
			return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
		}
	}

	/**
	 * Pages through saved views. pageNumber null or 0 gives page 0, pageSize null or 0 gives 10,
	 * and a blank sortBy sorts by default_sequence. The system flag and the owner, status and
	 * visibility CSVs become a ViewFilter.
	 */
	@GET
	@Path("/views")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getOkrViews(@QueryParam("pageNumber") Integer page,
			@QueryParam("pageSize") @DefaultValue("10") Integer maxResults,@QueryParam("sortBy") String sortBy,@QueryParam("sortDirection") String sortDirection, @QueryParam("system") Boolean system,@QueryParam("owners") String ownerCsv,@QueryParam("statuses") String statusCsv,
			@QueryParam("visibilities") String visibilityCsv) {
	
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		final int pageI = (page != null && page != 0) ? page : 0; 
		final int size = maxResults != null && maxResults != 0 ? maxResults : 10;
		if(StringUtils.isBlank(sortBy)){
			sortBy = "default_sequence";
		}

		// fromString fails for a missing or unknown direction. Every exception is swallowed here,
		// so the sort stays ASC.
		Sort.Direction dir = Sort.Direction.ASC;
		try {
			dir = Sort.Direction.fromString(sortDirection);
		} catch (Exception e) {
			// ignore
		}
		Sort sort = Sort.by(dir, sortBy);
		PageRequest req = PageRequest.of(pageI, size,sort);
		
		ViewFilter filter=new ViewFilter();
		filter.setSystem(system);
		filter.setOwners(StringSplitter.splitToLongList(ownerCsv));
		filter.setOwnerStatuses(StringSplitter.splitToIntegerList(statusCsv));
		filter.setVisibilities(StringSplitter.splitToIntegerList(visibilityCsv));

		Page<ObjectiveViewVo> views=objectiveService.getAllOkrViews(companyId, loggedInUser,req,filter);

       return Response.ok(CustomObjectMapper.getJson(views)).build();
	}

	/**
	 * Creates a saved view. The payload id is cleared so this call always creates a new view and
	 * never updates one. The owner becomes the caller, and the type is fixed at 1.
	 */
	@POST
	@Path("/view")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response createView(String payload) {
		ObjectiveViewVo viewVo = CustomObjectMapper.getObject(payload, ObjectiveViewVo.class);
		Response res = null;
		if (viewVo != null) {
			Long companyId = authenticationContext.getUser().getCompanyId();
			User loggedInUser = authenticationContext.getUser();
			viewVo.setId(null);
			viewVo.setCompanyId(companyId);
			viewVo.setOwnerId(loggedInUser.getId());
			viewVo.setType(1);
			ServiceResponse<ObjectiveViewVo> response = objectiveService.createView(companyId, loggedInUser, viewVo);
			if (response.hasAnyErrors()) {
				res = Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			} else {
				res = Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
			}
		} else {
			res = Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
		}
		return res;
	}

	/**
	 * Updates a saved view and keeps the payload's id. Owner and type are overwritten as on
	 * create, so the service always sees the caller as owner.
	 */
	@PUT
	@Path("/view")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response updateView(String payload) {
		ObjectiveViewVo viewVo = CustomObjectMapper.getObject(payload, ObjectiveViewVo.class);
		Response res = null;
		if (viewVo != null) {
			Long companyId = authenticationContext.getUser().getCompanyId();
			User loggedInUser = authenticationContext.getUser();
			viewVo.setCompanyId(companyId);
			viewVo.setOwnerId(loggedInUser.getId());
			viewVo.setType(1);
			ServiceResponse<ObjectiveViewVo> response = objectiveService.updateView(companyId, loggedInUser, viewVo);
			if (response.hasAnyErrors()) {
				res = Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			} else {
				res = Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
			}
		} else {
			res = Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
		}
		return res;
	}

	/**
	 * Saves the caller's filter selection. The body is a bare ObjectiveFilterVo, not a full view,
	 * and goes to updateFilterView together with the caller's id.
	 */
	@PUT
	@Path("/okr-view")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response updateFilterView(String payload) {
		ObjectiveFilterVo filter = CustomObjectMapper.getObject(payload, ObjectiveFilterVo.class);
		Response res = null;
		if (filter != null) {
			Long companyId = authenticationContext.getUser().getCompanyId();
			Long loggedInUserId = authenticationContext.getUser().getId();

			ServiceResponse<ObjectiveViewVo> response = objectiveService.updateFilterView(companyId, loggedInUserId,
					filter);
			if (response.hasAnyErrors()) {
				res = Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			} else {
				res = Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
			}
		} else {
			res = Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
		}
		return res;
	}

	

	/**
	 * Changes the weight of an alignment link on the objective in the path. The updated link is
	 * returned on success.
	 */
	@PUT
	@Path("/{id}/update-alignment-weight")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response updateAlignmentWeight(String payload, @PathParam("id") Long objectiveId) {
		ObjectiveLinkVo linkVo = CustomObjectMapper.getObject(payload, ObjectiveLinkVo.class);
		Response res = null;
		if (linkVo != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			ServiceResponse<ObjectiveLink> response = objectiveService.updateAlignmentWeight(companyId, loggedInUser,
					objectiveId, linkVo);
			if (response.hasAnyErrors()) {
				res = Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			} else {
				res = Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
			}
		} else {
			res = Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
		}
		return res;
	}
	
	/**
	 * Lists objectives linked to an issue through their key results. If key results k1 and k2
	 * belong to objective 7 and k3 to objective 9, the id filter is [7, 7, 9]. With no key
	 * results, an empty page is returned without searching. Pages hold 5 rows sorted by status,
	 * and only the page part of the search response is returned.
	 */
	@GET
	@Path("/{issueId}/list")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getIssueObjectives(@PathParam("issueId") Long issueId,
			@QueryParam("pageNumber") @DefaultValue("0") Integer page) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		Long loggedInUserId = authenticationContext.getUser().getId();
		ObjectiveViewVo selectedView = new ObjectiveViewVo();
		ObjectiveFilterVo filters = new ObjectiveFilterVo();
		List<Long> issueIds = new ArrayList<>();
		issueIds.add(issueId);
		List<KeyResult> krList = keyResultService.getAllByIssueId(companyId, issueIds);
		// A null key-result list is treated as empty. An objective with several key results on the
		// issue appears once per key result in this id list.
		List<Long> objectiveIds = Optional.ofNullable(krList).orElse(Collections.emptyList()).stream().map(KeyResult::getObjective)
				.map(Objective::getId).collect(Collectors.toList());
		if (objectiveIds.isEmpty()) {
			return Response.ok(CustomObjectMapper.getJson(new PageImpl<>(Collections.emptyList()))).build();
		}
		filters.setIds(objectiveIds);
		selectedView.setFilters(filters);
		ObjectiveFilterVo subfilters = new ObjectiveFilterVo();
		selectedView.setSubFilters(subfilters);

		final int size = 5;
		String sortBy = "status";
		Sort.Direction dir = Sort.Direction.ASC;
		Sort sort = Sort.by(dir, sortBy);
		PageRequest req = PageRequest.of(page, size, sort);
		ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
		objConverterConfig.setIssuesConverterConfig(new IssueConverterConfig());
		TeamConverterConfig teamConfig=new TeamConverterConfig();
		teamConfig.setLabelConverterConfig(new LabelConverterConfig());
		objConverterConfig.setTeamConverterConfig(teamConfig);
		SearchResponseVo response = objSearchService.search(companyId, loggedInUserId, req, selectedView, objConverterConfig);
		return Response.ok(CustomObjectMapper.getJson(response.getPage())).build();
	}

	/**
	 * Uploads files to an objective. A request that is not multipart, a missing objective, or a
	 * caller without view access each yields 200 with an empty map. Any exception during lookup,
	 * parsing, storing or flagging is logged, and the map held at that point is returned, still
	 * with 200.
	 */
	@POST
	@Path("/{id}/attachments")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response uploadAttachment(@PathParam("id") Long objectiveId, @QueryParam("sizes") String sizes,
			@Context HttpServletRequest request) {
		Map<String, List<Attachment>> res = new HashMap<>();

		// sizes is an optional CSV of numbers handed to the upload helper. When blank, null is
		// passed.
		List<Long> newSize = StringUtils.isNotBlank(sizes) ? StringSplitter.splitToLongList(sizes) : null;
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();

		if (ServletFileUpload.isMultipartContent(request)) {
			try {
				ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
				objConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
				objConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
				Optional<Objective> objOpt = objectiveService.findById(companyId, objectiveId, objConverterConfig);
				if (objOpt.isPresent() && (OkrPermission.hasViewObjectiveAccess(objOpt.get(), loggedInUser, userService, teamService))) {
					List<FileItem> files = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request);
					res = AttachmentHelper.uploadAttachment(companyId, objectiveId, "objective", files, newSize,
							request.getContextPath(),new AttachmentConverterConfig());
					// Only attachments under the "uploaded" key get a canDelete flag. It is
					// computed per attachment against the objective and the caller.
					res.getOrDefault("uploaded", Collections.emptyList()).forEach(attachment ->{
						attachment.setCanDelete(OkrPermission.validateDeleteAttachmentPermissions(attachment,
								objOpt.get(), loggedInUser, userService, teamService));
						
					});
				}
			} catch (Exception ex) {
				logger.error(exceptionOccur, ex);
			}

		}
		return Response.ok(CustomObjectMapper.getJson(res)).build();
	}

	/**
	 * Lists an objective's attachments with their creators, and marks each with whether the caller
	 * may delete it. A missing objective or no view access gives an empty list, not an error.
	 */
	@GET
	@Path("/{id}/attachments")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response listAttachments(@PathParam("id") Long objectiveId, @Context HttpServletRequest req) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		List<Attachment> attachments = new ArrayList<>();
		ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
		objConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
		objConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
		Optional<Objective> objOpt = objectiveService.findById(companyId, objectiveId, objConverterConfig);
		AttachmentConverterConfig attachmentConverterConfig=new AttachmentConverterConfig();
		attachmentConverterConfig.setCreatedByUserConverterConfig(new UserConverterConfig());
		if (objOpt.isPresent()
				&& (OkrPermission.hasViewObjectiveAccess(objOpt.get(), loggedInUser, userService, teamService))) {
			attachments = AttachmentHelper.listAttachments(companyId, "objective", objectiveId, req.getContextPath(),
					attachmentConverterConfig);
			attachments.forEach(attachment ->{
				attachment.setCanDelete(OkrPermission.validateDeleteAttachmentPermissions(attachment,
								objOpt.get(), loggedInUser, userService, teamService));
				
			});
		}
		return Response.ok(CustomObjectMapper.getJson(attachments)).build();
	}

	/**
	 * Deletes an attachment. An id that no longer resolves returns 200 true, so repeating a delete
	 * succeeds. Otherwise the objective must exist and the caller must pass the delete-permission
	 * check. A failed check gives 400 with a localised message that names the delete action.
	 */
	@DELETE
	@Path("/{id}/attachments/{attachmentId}")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response deleteAttachment(@PathParam("id") Long objectiveId, @PathParam("attachmentId") Long attachmentId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		Attachment attachment = AttachmentHelper.findById(companyId, attachmentId);
		if (attachment == null) {
			return Response.ok(true).build();
		}
		
		ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
		objConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
		objConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
		Optional<Objective> objOpt = objectiveService.findById(companyId, objectiveId, objConverterConfig);
		if (objOpt.isPresent() && OkrPermission.validateDeleteAttachmentPermissions(attachment, objOpt.get(),
				loggedInUser, userService, teamService)) {
			return AttachmentHelper.deleteAttachment(companyId, attachmentId);
		}
		ValidationResult result = new ValidationResult();
		String actionName = i18n.getText(ActionsEnum.DELETE.getName());
		result.addErrorMessage(i18n.getText("com.lantetia.apps.okrs.attachment.permission.error", actionName));
		return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(result)).build();
	}

	/**
	 * Returns progress tracking data for one objective, serialised directly.
	 */
	@GET
	@Path("/{id}/progress-track-data")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getProgressTrackData(@PathParam("id") Long objectiveId) {
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		OkrProgressTrackResponse response = objectiveService.getProgressTrackData(companyId, loggedInUser, objectiveId);
		return Response.ok(CustomObjectMapper.getJson(response)).build();
	}

	/**
	 * Returns a view's column list for the Confluence macro. Identity comes from the decrypted akk
	 * and the account id, not from the session. A null company, an unknown user, or a user without
	 * access gets 401 with no body. Later problems, such as a disabled feature or no view access,
	 * are collected as messages, and the response stays 200.
	 */
	@GET
	@Path("/confluence-filter-columns")
	@IgnoreAuth
	public Response getObjectiveColumns(@QueryParam("akk") String confluenceKey,
			@QueryParam("accountId") String accountId, @QueryParam("viewId") Long viewId) {
		List<String> viewColumns = new LinkedList<>();
		ServiceResponse<List<String>> serviceResponse = new ServiceResponse<>();
		Long companyId = getConfluenceCompanyId(confluenceKey);
		try {  
			UserConverterConfig userConverterConfig = new UserConverterConfig();
			userConverterConfig.setRoleConverterConfig(new RoleConverterConfig());
			User userDetails = userService.findByAccountId(companyId, accountId, userConverterConfig);
			if (companyId == null || userDetails == null || !userDetails.hasAccess()) {
				return Response.status(Status.UNAUTHORIZED).build();
			}
			
			// A company with no okr_enabled setting counts as disabled. Boolean.valueOf treats any
			// stored value other than "true", ignoring case, as false.
			boolean enabled = false;
			Optional<Setting> okrFeatureEnabled = settingService.findByKey(companyId,
					SettingsEnum.OKR_ENABLED.getSetting());
			if (okrFeatureEnabled.isPresent()) {
				enabled = Boolean.valueOf(okrFeatureEnabled.get().getValue());
			}
			if (!enabled) {
				serviceResponse.addErrorMessage(i18n.getText(OKR_FEATURE_ERROR));
			}
			// When no view id is sent, getView is asked with a null id, and the id of the view it
			// returns is used from then on. If no view comes back, the request ends with the view
			// error.
			if (viewId == null) {
				ObjectiveViewVo view = objectiveService.getView(companyId, userDetails.getId(), viewId, false, false);
				if (view == null) {
					return serviceResponseForConfCol(serviceResponse);
				}
				viewId = view.getId();
			}
			// Only an explicit FALSE is treated as no access; a null answer lets the request go
			// on.
			Boolean hasViewAccess = objectiveService.hasViewAccess(companyId, userDetails.getId(), viewId);
			if (Boolean.FALSE.equals(hasViewAccess)) {
				serviceResponse.addErrorMessage(i18n.getText(OBJ_NO_ACCESS_ERROR));
			}
			// Columns are read only when no error has been collected. A disabled feature therefore
			// returns an empty list together with its message.
			if (!serviceResponse.hasAnyErrors()) {
				ObjectiveViewVo viewVo = objectiveService.getView(companyId, userDetails.getId(), viewId, false, false);
				if (viewVo == null) {
					return serviceResponseForConfCol(serviceResponse);
				} else {
					viewColumns = viewVo.getColumns();
				}
			}
        
		} catch (Exception e) {
			logger.error(exceptionOccur, e);
		}
		// Reached after success or after a logged exception. Either way the status is 200 and the
		// instance is the column list, empty when nothing was read.
		serviceResponse.setInstance(viewColumns);
		return Response.ok().entity(CustomObjectMapper.getJson(serviceResponse)).build();
	}

	/**
	 * Ends a Confluence column request whose view cannot be found. The view error joins any
	 * earlier errors, and the status stays 200.
	 */
	private Response serviceResponseForConfCol(ServiceResponse<List<String>> serviceResponse) {
		serviceResponse.addErrorMessage(i18n.getText(VIEW_ERROR_MSG));
		return Response.ok().entity(CustomObjectMapper.getJson(serviceResponse)).build();
	}
	
	  /**
	   * Returns grouped statistics of a view for the Confluence macro. It uses the same akk and
	   * account-id check, with 401, as the column endpoint, but loads the user with role
	   * permissions. There is no default-view step: viewId goes to hasViewAccess and getView
	   * exactly as sent. groupBy reaches the service unchanged.
	   */
	  @GET
	  @Path("/confluence-stats")
	  @IgnoreAuth
	  public Response getConfluenceStats(@QueryParam("accountId") String accountId,
	      @QueryParam("viewId") Long viewId,
	      @QueryParam("akk") String confluenceKey,
	      @QueryParam("groupBy") String groupBy) {
	    Map<String, Float> confluenceStats = new LinkedHashMap<>();
	    ServiceResponse<Map<String, Float>> serviceResponse = new ServiceResponse<>();
	    Long companyId = getConfluenceCompanyId(confluenceKey);
		  
      try {
        User userInfo = userService.findByAccountId(companyId, accountId, getUserConverterConfig());
        if (companyId == null || userInfo == null || !userInfo.hasAccess()) {
          return Response.status(Status.UNAUTHORIZED).build();
        }
        
		boolean enabled = false;
		Optional<Setting> okrEnabled = settingService.findByKey(companyId, SettingsEnum.OKR_ENABLED.getSetting());
		if (okrEnabled.isPresent()) {
			enabled = Boolean.valueOf(okrEnabled.get().getValue());
		}
		if (!enabled) {
			serviceResponse.addErrorMessage(i18n.getText(OKR_FEATURE_ERROR));
		}
		Boolean hasViewAccess = objectiveService.hasViewAccess(companyId, userInfo.getId(), viewId);

		if (Boolean.FALSE.equals(hasViewAccess)) {
			serviceResponse.addErrorMessage(i18n.getText(OBJ_NO_ACCESS_ERROR));
		}
		// Stats are computed only with no collected error. Otherwise the response carries the
		// messages and no instance.
		if (!serviceResponse.hasAnyErrors()) {
			ObjectiveViewVo viewVo = objectiveService.getView(companyId, userInfo.getId(), viewId, false, false);
			if (viewVo == null) {
				serviceResponse.addErrorMessage(i18n.getText(VIEW_ERROR_MSG));
				return Response.ok().entity(CustomObjectMapper.getJson(serviceResponse)).build();
			}
			confluenceStats = objectiveService.getConfluenceStats(companyId, userInfo, viewVo, groupBy);
			serviceResponse.setInstance(confluenceStats);
		}

      } catch (Exception e) {
			logger.error(exceptionOccur, e);
      }
	    return Response.ok().entity(CustomObjectMapper.getJson(serviceResponse)).build();
	  }
	  
	  /**
	   * User converter used by the stats and data endpoints. The role is converted with its
	   * permissions, and each permission with its module and options.
	   */
	  private UserConverterConfig getUserConverterConfig() {
        UserConverterConfig userConverterConfig = new UserConverterConfig();
        RoleConverterConfig roleConverterConfig = new RoleConverterConfig();
        PermissionConverterConfig permissionConverterConfig = new PermissionConverterConfig();
        permissionConverterConfig.setPermissionModuleConverterConfig(new PermissionModuleConverterConfig());
        permissionConverterConfig.setPermissionOptionConverterConfig(new PermissionOptionConverterConfig());
        roleConverterConfig.setPermissionConverterConfig(permissionConverterConfig);
        userConverterConfig.setRoleConverterConfig(roleConverterConfig);
        return userConverterConfig;
      }

	  /**
	   * The Confluence macro proves its company through "akk", which is decrypted with the key read
	   * at construction, as the feedback confluence-data endpoint does. A missing or bad key gives null.
	   */
	  private Long getConfluenceCompanyId(String confluenceKey) {
	    // The decrypted text must parse as a Long. A NumberFormatException is caught like any
	    // decryption failure, and every caller answers the resulting null with 401.
	    try {
	      return Long.valueOf(AESEncryption.getDecryptedData(confluenceKey, this.key));
	    } catch (Exception e) {
	      return null;
	    }
	  }


	  /**
	   * Returns a page of a view's objectives for the Confluence macro. pageSize defaults to 10
	   * and pageNo to 0, so a call without either reads rows 0 to 9. Identity, feature and access
	   * checks match the column endpoint, including resolving a null viewId through getView. The
	   * page is set as the instance only when no error was collected.
	   */
	  @SuppressWarnings("PMD.NPathComplexity")
	  @GET
	  @Path("/confluence-obj-data")
	  @IgnoreAuth
	  public Response getConfluenceOkrData(@QueryParam("accountId") String accountId,
	      @QueryParam("viewId") Long viewId,
	      @QueryParam("akk") String confluenceKey, @QueryParam("pageNo") Integer pageNo,
	      @QueryParam("pageSize") Integer pageSize) {

      if(pageSize==null)
      {
        pageSize=10;
      }
      if(pageNo==null)
      {
        pageNo=0;
      }
      PageRequest page = PageRequest.of(pageNo, pageSize);

      Page<Objective> data = new PageImpl<>(new ArrayList<>(), page, 0);
      ServiceResponse<Page<Objective>> serviceResponse = new ServiceResponse<>();
      Long companyId = getConfluenceCompanyId(confluenceKey);
      try {
        User user = userService.findByAccountId(companyId, accountId, getUserConverterConfig());
        if (companyId == null || user == null || !user.hasAccess()) {
          return Response.status(Status.UNAUTHORIZED).build();
        }

        boolean enabled = false;
        Optional<Setting> featureEnabled = settingService.findByKey(companyId,
            SettingsEnum.OKR_ENABLED.getSetting());
        if (featureEnabled.isPresent()) {
          enabled = Boolean.valueOf(featureEnabled.get().getValue());
        }

        if (!enabled) {
          serviceResponse.addErrorMessage(i18n.getText(OKR_FEATURE_ERROR));
        }
        if (viewId == null) {
          ObjectiveViewVo view = objectiveService.getView(companyId, user.getId(), viewId, false, false);
					if (view == null) {
						return serviceResponse(serviceResponse);
					} else {
						viewId = view.getId();
					}
        }
        Boolean hasViewAccess = objectiveService.hasViewAccess(companyId, user.getId(), viewId);
        if (Boolean.FALSE.equals(hasViewAccess)) {
          serviceResponse.addErrorMessage(i18n.getText(OBJ_NO_ACCESS_ERROR));
        }
        if (!serviceResponse.hasAnyErrors()) {
          ObjectiveViewVo viewVo = objectiveService.getView(companyId, user.getId(), viewId, false, false);
          if (viewVo == null) {
        	  return serviceResponse(serviceResponse);
          } else {
        	  data = objectiveService.getConfluenceData(companyId, user, viewVo, page);
          }
          serviceResponse.setInstance(data);
        }

        } catch (Exception e) {
			logger.error(exceptionOccur, e);

        }
	    return Response.ok().entity(CustomObjectMapper.getJson(serviceResponse)).build();
	  }

	/**
	 * Ends a Confluence data request whose view cannot be found. The view error is appended and
	 * the status stays 200, matching the other Confluence error paths.
	 */
	private Response serviceResponse(ServiceResponse<Page<Objective>> serviceResponse) {
		serviceResponse.addErrorMessage(i18n.getText(VIEW_ERROR_MSG));
		return Response.ok().entity(CustomObjectMapper.getJson(serviceResponse)).build();
	}
	  
	  /**
	   * Lists views for the Confluence view picker after the same akk and account-id check as the
	   * other Confluence endpoints. Each view loses its columns, and both filter slots point at
	   * one fresh empty filter. This endpoint does not read the okr_enabled setting.
	   */
	  @GET
	  @Path("/confluence-views")
	  @IgnoreAuth
	  public Response getConfluenceViews(@QueryParam("query") String query,
	      @QueryParam("accountId") String accountId,
	      @QueryParam("akk") String confluenceKey) {
	    Long companyId = getConfluenceCompanyId(confluenceKey);
	    UserConverterConfig userConverterConfig = new UserConverterConfig();
	    userConverterConfig.setRoleConverterConfig(new RoleConverterConfig());
	    User user = userService.findByAccountId(companyId, accountId, userConverterConfig);
	    if (companyId == null || user == null || !user.hasAccess()) {
	      return Response.status(Status.UNAUTHORIZED).build();
	    }
	    List<ObjectiveViewVo> viewPicker = objectiveService.viewPicker(companyId, user.getId(), query);
	    for (ObjectiveViewVo viewVo : viewPicker) {
	      viewVo.setColumns(null);
	      ObjectiveFilterVo subfilters = new ObjectiveFilterVo();
	      viewVo.setFilters(subfilters);
	      viewVo.setSubFilters(subfilters);
	    }
	    return Response.ok().entity(CustomObjectMapper.getJson(viewPicker)).build();
	  }

	/**
	 * Returns the alignment tree of one objective as a generic map built by the service.
	 */
	@GET
	@Path("/{id}/alignment-tree")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getAlignmentTree(@PathParam("id") Long objectiveId) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		User loggedInUser = authenticationContext.getUser();
		Map<String, Object> result = objectiveService.getAlignmentTree(companyId, loggedInUser, objectiveId);
		return Response.ok().entity(CustomObjectMapper.getJson(result)).build();
	}

	/**
	 * Team picker. It always reads page 0, with size 25 unless pageSize is sent. The units CSV and
	 * checkUnit narrow the teams by unit, and checkUnit defaults to false.
	 */
	@GET
	@Path("/team-picker")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response picker(@QueryParam("query") String query, @QueryParam("teamType") Long teamType,
			@QueryParam("isActive") Boolean isActive,
			@QueryParam("pageSize") @DefaultValue("25") Integer pageSize, @QueryParam("units") String unitsCsv, @DefaultValue("false") @QueryParam("checkUnit") boolean checkUnit) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		PageRequest pageable = PageRequest.of(0, pageSize);
		List<Long> units = StringSplitter.splitToLongList(unitsCsv);
		List<Team> pickerData = objSearchService.searchForTeamPicker(companyId, query, pageable, teamType, isActive,
				units,checkUnit);
		return Response.ok().entity(CustomObjectMapper.getJson(pickerData)).build();
	}

	/**
	 * Deletes a saved view for the caller. The service's Boolean or validation errors are mapped
	 * in the usual way.
	 */
	@DELETE
	@Path("/view/{viewId}")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response deleteView(@PathParam("viewId") Long viewId) {
		Long companyId = authenticationContext.getUser().getCompanyId();
		ServiceResponse<Boolean> deleteResponse = objectiveService.deleteView(companyId, viewId,
				authenticationContext.getUser());
		Response res = null;
		if (deleteResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(deleteResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(deleteResponse.getInstance())).build();
		}
		return res;
	}

	/**
	 * Exports OKRs to Excel. With applyView TRUE, an editable view is assembled from the request's
	 * id, name, columns, filters and permissions. Otherwise the saved view is loaded by id, and if
	 * it is missing, 400 with the view error is returned. The response carries the service's
	 * Boolean.
	 */
	@POST
	@Path("/export-okr-to-excel")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response exportOkrToExcel(String payload, @Context HttpServletRequest req) {
		SearchRequestVo reqParams = CustomObjectMapper.getObject(payload, SearchRequestVo.class);
		if (reqParams != null) {
			Long companyId = authenticationContext.getUser().getCompanyId();
			User loggedInUser = authenticationContext.getUser();
			ObjectiveViewVo selectedView = null;
			if (Boolean.TRUE.equals(reqParams.getApplyView())) {
				selectedView = new ObjectiveViewVo();
				selectedView.setId(reqParams.getViewId());
				selectedView.setName(reqParams.getName());
				selectedView.setColumns(reqParams.getColumns());
				selectedView.setFilters(reqParams.getFilters());
				selectedView.setPermissions(reqParams.getPermissions());
				selectedView.setEditable(true);
			} else {
				selectedView = objectiveService.getView(companyId, loggedInUser.getId(), reqParams.getViewId(), false,
						false);
				if (selectedView == null) {
					ServiceResponse<Boolean> response = ServiceResponse.createInstance();
					response.addErrorMessage(i18n.getText(VIEW_ERROR_MSG));
					return Response.status(Status.BAD_REQUEST)
							.entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
				}
			}

			// Sub filters come from the caller's sub view, fetched with a null id and the sub-view
			// flag set. When none exists, the export runs with null sub filters.
			ObjectiveViewVo subFiltersView = objectiveService.getView(companyId, loggedInUser.getId(), null, true,
					false);
			selectedView.setSubFilters(Optional.ofNullable(subFiltersView).map(ObjectiveViewVo::getFilters).orElse(null));

			// sortBy defaults to status. The direction starts as ASC, and an unrecognised string
			// is logged and ignored.
			String sortBy = StringUtils.isNotBlank(reqParams.getSortBy()) ? reqParams.getSortBy() : "status";

			Sort.Direction dir = Sort.Direction.ASC;
			try {
				dir = Sort.Direction.fromString(reqParams.getSortDirection());
			} catch (IllegalArgumentException e) {
				logger.error(exceptionOccur, e);
			}
			Sort reqSort = Sort.by(dir, sortBy);
			ServiceResponse<Boolean> response = objectiveService.exportOkrToExcel(companyId, loggedInUser, selectedView,
					reqSort, req.getContextPath());
			Response res = null;
			if (response.hasAnyErrors()) {
				res = Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			} else {
				res = Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
			}
			return res;
		}
		return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
	}

	/**
	 * Resolves the URL of an attachment file. A blank file name, or an id that is missing or not
	 * positive, gets the parse error with 400 before the service is called.
	 */
	@GET
	@Path("/attachments/url/{attachmentType}/{id}/{fileName}/{encryptedFileName}")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getAttachmentUrl(@PathParam("id") Long id, @PathParam("fileName") String fileName,
			@PathParam("attachmentType") String attachmentType,
			@PathParam("encryptedFileName") String encryptedFileName, @Context HttpServletRequest req) {
		if (StringUtils.isNotBlank(fileName) && (id != null && id > 0)) {
			ServiceResponse<String> response = objectiveService.getAttachmentUrl(id, fileName, encryptedFileName,
					attachmentType, req.getContextPath());
			if (response.hasAnyErrors()) {
				return Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			}
			return Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
		}
		return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
	}

	/**
	 * Reorders a saved view in the default sequence, up or down according to isUp. A path value
	 * other than "true" binds as false.
	 */
	@PUT
	@Path("/default-view/{id}/view-sequence/{isUp}")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response setSectionSequence(@PathParam("id") Long id, @PathParam("isUp") Boolean isUp) {

		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ServiceResponse<ObjectiveViewVo> updateResponse = objectiveService.setSequence(companyId, loggedInUser, id, isUp);

		Response res = null;
		if (updateResponse.hasAnyErrors()) {
			res = Response.status(Status.BAD_REQUEST)
					.entity(CustomObjectMapper.getJson(updateResponse.getValidationResult())).build();
		} else {
			res = Response.ok().entity(CustomObjectMapper.getJson(updateResponse.getInstance())).build();
		}
		return res;
	}

	/**
	 * Lists OKRs for a profile page. The main filters are empty, and the request's filters become
	 * sub filters with team-type level checking off. Archived objectives are excluded, the profile
	 * flag is set, and only the grades column is requested. Rows convert teams with labels, key
	 * results with actions, issues and grades.
	 */
	@POST
	@Path("/profile-okrs")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getProfileOkrs(String payload) {
		SearchRequestVo reqParams = CustomObjectMapper.getObject(payload, SearchRequestVo.class);
		if (reqParams != null) {
			Long companyId = authenticationContext.getUser().getCompanyId();
			Long loggedInUserId = authenticationContext.getUser().getId();

			ObjectiveViewVo selectedView = new ObjectiveViewVo();
			ObjectiveFilterVo filters = new ObjectiveFilterVo();
			selectedView.setColumns(Arrays.asList("grades"));
			selectedView.setFilters(filters);
			ObjectiveFilterVo subFilter = reqParams.getFilters();
			Long listType=reqParams.getListType();	
			subFilter.setCheckTeamTypeLevels(false);
			selectedView.setSubFilters(subFilter);
			selectedView.setExcludeArchived(true);
			selectedView.setIsProfileOkr(true);

			final int pageI = (reqParams.getPageNumber() != null && reqParams.getPageNumber() != 0) ? reqParams.getPageNumber() : 0; 
			// Page size falls back to 5 only when null or zero. The page falls back to 0 when null
			// or zero.
			final int size = reqParams.getPageSize() != null && reqParams.getPageSize() != 0 ? reqParams.getPageSize() : 5;

			PageRequest req = getPageRequest(reqParams, pageI, size);
			ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
			TeamConverterConfig teamConfig=new TeamConverterConfig();
			teamConfig.setLabelConverterConfig(new LabelConverterConfig());
			objConverterConfig.setTeamConverterConfig(teamConfig);
			KeyResultConverterConfig kRConverterConfig = new KeyResultConverterConfig();
			kRConverterConfig.setActionConverterConfig(new KeyResultActionConverterConfig());
			objConverterConfig.setKeyResultConverterConfig(kRConverterConfig);
			objConverterConfig.setIssuesConverterConfig(new IssueConverterConfig());
			objConverterConfig.setGradesConverterConfig(new ObjectiveGradeConverterConfig());

			SearchResponseVo response = objSearchService.search(companyId, loggedInUserId, req, selectedView,objConverterConfig);
			// The list type comes from the request, so the stored settings attached here can
			// differ per profile list.
			setUserSetting(response, loggedInUserId, listType);

			return Response.ok(CustomObjectMapper.getJson(response)).build();
		}
		return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
	}

	/**
	 * Attaches the caller's stored settings of the given list type to a search result. A null
	 * result, a null list type, or no stored row leaves the result unchanged. The main search
	 * passes type 1, and the profile list passes the type from its request.
	 */
	private void setUserSetting(SearchResponseVo response, Long loggedInUserId, Long listType) {
		if(response != null && listType != null) {
			Optional<UserSettings> userSettings = userSettingsService.findByUserIdType(authenticationContext.getUser().getCompanyId(),loggedInUserId, listType);
			if(userSettings.isPresent()) {
				response.setUserSettings(userSettings.get());
			} 
		}
	}
	
	/**
	 * Returns the caller's hierarchy filter view as produced by createHierarchyFilterView with the
	 * flag true. Only the instance is serialised; any errors in that ServiceResponse are not
	 * checked.
	 */
	@GET
	@Path("/hierarchy-view")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getHierarchyFilter() {
		
		User loggedInUser = authenticationContext.getUser();
		Long companyId = loggedInUser.getCompanyId();
		ObjectiveViewVo filterView = objectiveService.createHierarchyFilterView(companyId, loggedInUser.getId(),true)
				.getInstance();
		return Response.ok().entity(CustomObjectMapper.getJson(filterView)).build();
	}

	/**
	 * Saves the caller's hierarchy filters, sent as a bare filter object. The stored view or
	 * validation errors are returned.
	 */
	@PUT
	@Path("/hierarchy-view")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response updateHierarchyFilterView(String payload) {
		ObjectiveFilterVo filter = CustomObjectMapper.getObject(payload, ObjectiveFilterVo.class);
		Response res = null;
		if (filter != null) {
			Long companyId = authenticationContext.getUser().getCompanyId();
			Long loggedInUserId = authenticationContext.getUser().getId();

			ServiceResponse<ObjectiveViewVo> response = objectiveService.updateHierarchyFilterView(companyId,
					loggedInUserId, filter);
			if (response.hasAnyErrors()) {
				res = Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			} else {
				res = Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
			}
		} else {
			res = Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
		}
		return res;
	}

	/**
	 * Builds the cycle status compliance report from the request parameters. The service result is
	 * returned as is, with no error branch.
	 */
	@POST
	@Path("/cycle-status-compliance-report")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getCycleStatusComplianceReport(String payload) {
		
		SearchRequestVo reqParams = CustomObjectMapper.getObject(payload, SearchRequestVo.class);
		Response res = null;
		if (reqParams != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			CycleStatusComplianceRptResponseVo result = objSearchService.getCycleStatusComplianceReport(companyId,
					loggedInUser, reqParams);
			res = Response.ok(CustomObjectMapper.getJson(result)).build();

		} else {
			res = Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
		}
		return res;
	}	
	
	
	/**
	 * Streams an attachment's bytes. The owning objective is found from the attachment. For
	 * objective attachments it is the entity id; for keyresult attachments it is that key result's
	 * objective. Any failure, including an id that is not a number, is logged and ends in 401 with
	 * a localised message.
	 */
	@GET
	@Path("/attachments/{attachmentType}/{id}")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@IsFeatureEnabled(feature = "okr_enabled")
  public Response getAttachmentData(@PathParam("id") String id,
      @PathParam("attachmentType") String attachmentType) {
    Long companyId = authenticationContext.getUser().getCompanyId();
    User loggedInUser = authenticationContext.getUser();
    Optional<Objective> objOpt = Optional.empty();
    ObjectiveConverterConfig objConverterConfig = new ObjectiveConverterConfig();
    objConverterConfig.setSharedUsersConverterConfig(new UserConverterConfig());
    objConverterConfig.setSharedTeamsConverterConfig(new TeamConverterConfig());
    try {
      Attachment attachment=AttachmentHelper.findById(companyId, Long.valueOf(id));
      if (attachment != null) {
        // Only objective and keyresult attachments resolve to an objective. For any other entity
        // type objOpt stays empty and the caller gets 401.
        if ("objective".equals(attachment.getEntity_Type())) {
          objOpt = objectiveService.findById(companyId, attachment.getEntityId(), objConverterConfig);
        } else if ("keyresult".equals(attachment.getEntity_Type())) {
          Optional<KeyResult> keyResult = keyResultService.findById(companyId, attachment.getEntityId());
          if (keyResult.isPresent()) {
            objOpt = objectiveService.findById(companyId, keyResult.get().getObjective().getId(), objConverterConfig);
          }
        }
      }
    } catch (Exception e) {
      logger.error(exceptionOccur, e);
    }
		// Access is decided by view access on the owning objective, for key-result files as well.
		if (objOpt.isPresent() && (OkrPermission.hasViewObjectiveAccess(objOpt.get(), loggedInUser, userService, teamService))) {
			return AttachmentHelper.getAttachmentData(companyId, id, attachmentType);
		}
		return Response.status(Status.UNAUTHORIZED)
				.entity(i18n.getText("com.lantetia.apps.okrs.view.obj.permission.error")).build();
	}	

	

	/**
	 * Replaces the confidence-status settings with a JSON list. isConfScore and isManual come from
	 * the query and may be null.
	 */
	@PUT
	@Path("/confidence-status-setting")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response updateConfStatusSettings(String payload, @QueryParam("isConfScore") Boolean isConfScore,@QueryParam("isManual") Boolean isManual) {
		List<ConfidenceStatusVo> settings = CustomObjectMapper.getObject(payload,
				new TypeReference<List<ConfidenceStatusVo>>() {
				});
		Response res = null;
		if (settings != null) {
			User loggedInUser = authenticationContext.getUser();
			Long companyId = loggedInUser.getCompanyId();
			ServiceResponse<Boolean> response = objectiveService.updateConfStatusSettings(companyId, loggedInUser,
					isConfScore,isManual,settings);
			if (response.hasAnyErrors()) {
				res = Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			} else {
				res = Response.ok().entity(CustomObjectMapper.getJson(response.getInstance())).build();
			}
		} else {
			res = Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
		}
		return res;
	}
	
	/**
	 * Returns the company's confidence-status settings, serialised directly.
	 */
	@GET
	@Path("/confidence-status-setting")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response getConfStatusSettings() {
		Long companyId = authenticationContext.getUser().getCompanyId();
		List<ConfidenceStatus> settings = objectiveService.getConfStatusSettings(companyId);
		return Response.ok().entity(CustomObjectMapper.getJson(settings)).build();
	}
	
	/**
	 * Updates an objective's confidence status through a comment payload. The caller is set as
	 * author, and the objective is taken from the payload.
	 */
	@PUT
	@Path("/{id}/confidence-status")
	@IsFeatureEnabled(feature = "okr_enabled")
	public Response updateConfidenceStatus(String payload) {
		ObjectiveCommentVo commentVo = CustomObjectMapper.getObject(payload, ObjectiveCommentVo.class);
		Response res = null;
		if (commentVo != null) {
			Long companyId = authenticationContext.getUser().getCompanyId();
			User loggedInUser = authenticationContext.getUser();
			commentVo.setUser(loggedInUser);
			ServiceResponse<Objective> response = objectiveService.updateConfidenceStatus(companyId, loggedInUser,
					commentVo);
			if (response.hasAnyErrors()) {
				res = Response.status(Status.BAD_REQUEST)
						.entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
			} else {
				res = Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
			}
		} else {
			res = Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
		}
		return res;
	}
	
  /**
   * Counts objectives for the dashboard gadget in the five statuses listed. A Set is used, so a
   * status added twice counts once. The count is sent as a plain number entity.
   */
  @GET
  @Path("/gadget/count")
  @IsFeatureEnabled(feature = "okr_enabled")
  public Response getDashboardObjectiveCount() {
    User loggedInUser = authenticationContext.getUser();
    Long companyId = loggedInUser.getCompanyId();
    Set<Long> statuses = new HashSet<>();
    statuses.add(ObjectiveStatusEnum.SCHEDULED.getStatus());
    statuses.add(ObjectiveStatusEnum.READY.getStatus());
    statuses.add(ObjectiveStatusEnum.IN_PROGRESS.getStatus());
    statuses.add(ObjectiveStatusEnum.READY_FOR_GRADING.getStatus());
    statuses.add(ObjectiveStatusEnum.READY_TO_CLOSE.getStatus());

    long count = objectiveService.findCountByStatus(companyId, loggedInUser, statuses);
    return Response.ok(count).build();
  }
  
  /**
   * The map goes to Response.ok unconverted, so it is serialised by the JAX-RS runtime's writers
   * instead of CustomObjectMapper.
   */
  @GET
  @Path("/gadget/top-company-okr")
  @IsFeatureEnabled(feature = "okr_enabled")
  public Response getTopCompanyOkrGadgetData() {
    User loggedInUser = authenticationContext.getUser();
    Long companyId = loggedInUser.getCompanyId();
    Map<String, Object> data = objectiveService.getTopCompanyOkrGadgetData(companyId, loggedInUser);
    return Response.ok(data).build();
  }
  
  /**
   * type is a primitive int, so an absent parameter binds as 0. The teams CSV is split into ids.
   */
  @GET
  @Path("/gadget/team-okr-chart")
  @IsFeatureEnabled(feature = "okr_enabled")
  public Response getTeamOkrGadgetData(@QueryParam("type") int type, @QueryParam("teams") String teamsCsv) {
    User loggedInUser = authenticationContext.getUser();
    Long companyId = loggedInUser.getCompanyId();
	List<Long> teams = StringSplitter.splitToLongList(teamsCsv);
    TeamOkrGadgetResponse response = objectiveService.getTeamOkrGadgetData(companyId, loggedInUser, type, teams);
    return Response.ok(CustomObjectMapper.getJson(response)).build();
  }
  
  /**
   * Downloads a file by name. A blank file name returns an empty 200. Export-data files are read
   * by the caller's user id and the file name, without using the path id. Other types go through
   * getAttachmentData, which ignores the file name and checks objective access.
   */
  @GET
  @Path("/attachments/{attachmentType}/{id}/{fileName}")
  @Produces(MediaType.APPLICATION_OCTET_STREAM)
  @IsFeatureEnabled(feature = "okr_enabled")
  public Response getAttachmentFile(
			@PathParam("id") String id,
			@PathParam("fileName") String fileName,
			@PathParam("attachmentType") String attachmentType
		) {
  	if(StringUtils.isNotBlank(fileName)) {
			if (Attachment.ENTITY_TYPE_EXPORT_DATA.equals(attachmentType)) {
				return AttachmentHelper.getFile(authenticationContext.getUser().getId().toString(), Attachment.ENTITY_TYPE_EXPORT_DATA, fileName);
			}
			return getAttachmentData(id, attachmentType);
  	}
    return Response.ok().build();
  }
  
  /**
   * Packs the level-picker inputs into one LevelPickerInputVo in the constructor order isAddObj,
   * isConvert, objType, alignmentType, query, teamType. The booleans bind as false when absent.
   */
  @GET
  @Path("/level/picker")
  @IsFeatureEnabled(feature = "okr_enabled")
  public Response getLevelPicker(@QueryParam("isAddObj") boolean isAddObj, @QueryParam("isConvert") boolean isConvert,
		  @QueryParam("objType") Long objType, @QueryParam("alignmentType") Long alignmentType, @QueryParam("query") String query,
		  @QueryParam("teamType") Long teamType){
	    User loggedInUser = authenticationContext.getUser();
	    Long companyId = loggedInUser.getCompanyId();
	    LevelPickerInputVo input = new LevelPickerInputVo(isAddObj, isConvert, objType, alignmentType, query, teamType);
	    List<ObjectiveLevelVo> list = objectiveService.getLevelPicker(companyId, loggedInUser, input);
	    return Response.ok(CustomObjectMapper.getJson(list)).build();
  }
  
  /**
   * The body is bound by JAX-RS straight into LevelSettingVo, with no null check. On success the
   * Boolean instance is the raw entity, not passed through CustomObjectMapper.
   */
  @PUT
  @Path("/setting/level")
  @IsFeatureEnabled(feature = "okr_enabled")
  public Response saveLevelSettings(LevelSettingVo levelSettingVo) {
    User loggedInUser = authenticationContext.getUser();
    Long companyId = loggedInUser.getCompanyId();

    Response res = null;
    ServiceResponse<Boolean> response = objectiveService.saveLevelSettings(companyId, loggedInUser, levelSettingVo);
    if (response.hasAnyErrors()) {
      res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
    } else {
      res = Response.ok(response.getInstance()).build();
    }
    return res;
  }
  
  /**
   * Saves reminder settings with the same direct body binding and raw Boolean entity as the level
   * settings.
   */
  @PUT
  @Path("/setting/remainder")
  @IsFeatureEnabled(feature = "okr_enabled")
  public Response saveRemainderSettings(RemainderSettingVo remainderSettingVo) {
    User loggedInUser = authenticationContext.getUser();
    Long companyId = loggedInUser.getCompanyId();

    Response res = null;
    ServiceResponse<Boolean> response = objectiveService.saveRemainderSettings(companyId, loggedInUser, remainderSettingVo);
    if (response.hasAnyErrors()) {
      res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
    } else {
      res = Response.ok(response.getInstance()).build();
    }
    return res;
  }
  
  /**
   * Saves weight settings the same way: the body is bound directly, and the Boolean instance is
   * returned as the raw entity.
   */
  @PUT
  @Path("/setting/weight")
  @IsFeatureEnabled(feature = "okr_enabled")
  public Response saveWeightSettings(WeightSettingVo weightSettingVo) {
    User loggedInUser = authenticationContext.getUser();
    Long companyId = loggedInUser.getCompanyId();
    Response res = null;
    ServiceResponse<Boolean> response = objectiveService.saveWeightSettings(companyId, loggedInUser, weightSettingVo);
    if (response.hasAnyErrors()) {
      res = Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
    } else {
      res = Response.ok(response.getInstance()).build();
    }
    return res;
  }
  
  /**
   * Returns the default level for an objective type. The booleans and ids from the query go to the
   * service unchanged.
   */
  @GET
  @Path("/level/default")
  @IsFeatureEnabled(feature = "okr_enabled")
  public Response getDefaultLevel(@QueryParam("type") Long objType, @QueryParam("isAddObj") boolean isAddObj, @QueryParam("currentType") Long currentType,
		  @QueryParam("alignmentType") Long alignmentType) {

    Long companyId = authenticationContext.getUser().getCompanyId();
    Long loggedInUserId = authenticationContext.getUser().getId();
    
    ObjectiveLevelVo level = objectiveService.getDefaultLevel(companyId,loggedInUserId,objType, isAddObj, currentType, alignmentType);
    return Response.ok(CustomObjectMapper.getJson(level)).build();
  }
  
  /**
   * Company OKRs for the summary page, sorted by due date and then title, ascending. A null page
   * number gives 0. Page size becomes 5 when null, zero or negative, so pageSize -3 gives 5.
   */
  @POST
  @Path("/company-okr-summary")
  @IsFeatureEnabled(feature = "okr_enabled")
  public Response getCompanyOkrsOnSummary(String payload) {
    SearchRequestVo reqParams = CustomObjectMapper.getObject(payload, SearchRequestVo.class);
    if (reqParams != null) {
      Long companyId = authenticationContext.getUser().getCompanyId();
      Long loggedInUserId = authenticationContext.getUser().getId();

      // map(n -> n) leaves the number as it is, so only a null page number is replaced. Zero and
      // any other value pass through.
      int pageI = Optional.ofNullable(reqParams.getPageNumber()).map(n -> n).orElse(0);
      int size = Optional.ofNullable(reqParams.getPageSize()).map(n -> n > 0 ? n : 5).orElse(5);
      Sort sort = Sort.by(Sort.Direction.ASC, DUE_DATE, "title");
      PageRequest req = PageRequest.of(pageI, size, sort);

      ServiceResponse<SearchResponseVo> response = objSearchService.getCompanyOkrsOnSummary(companyId,
          loggedInUserId, req);
      if (response.hasAnyErrors()) {
        return Response.status(Status.BAD_REQUEST)
            .entity(CustomObjectMapper.getJson(response.getValidationResult())).build();
      } else {
        return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
      }
    }
    return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
  }
  
  /**
   * The caller's own OKRs for the summary chart, with the same paging defaults and due-date, title
   * sort as the company summary.
   */
  @POST
  @Path("/my-okrs-chart")
  @IsFeatureEnabled(feature = "okr_enabled")
  public Response getMyOkrsOnSummary(String payload) {
    SearchRequestVo params = CustomObjectMapper.getObject(payload, SearchRequestVo.class);

    if (params != null) {
      Long companyId = authenticationContext.getUser().getCompanyId();
      Long loggedInUserId = authenticationContext.getUser().getId();

      int pageI = Optional.ofNullable(params.getPageNumber()).map(n -> n).orElse(0);
      int size = Optional.ofNullable(params.getPageSize()).map(n -> n > 0 ? n : 5).orElse(5);
      Sort sort = Sort.by(Sort.Direction.ASC, DUE_DATE, "title");
      PageRequest req = PageRequest.of(pageI, size, sort);
      
      ServiceResponse<SearchResponseVo> myOkrResponse = objSearchService.getMyOkrsOnSummary(companyId,
          loggedInUserId, req);
      if (myOkrResponse.hasAnyErrors()) {
        return Response.status(Status.BAD_REQUEST)
            .entity(CustomObjectMapper.getJson(myOkrResponse.getValidationResult())).build();
      } else {
        return Response.ok(CustomObjectMapper.getJson(myOkrResponse.getInstance())).build();
      }
    }
    return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
  }
  
  /**
   * Team OKRs for the summary chart. The team id comes from the request body, and the full caller
   * object is passed rather than just its id.
   */
  @POST
  @Path("/my-team-okrs-chart")
  @IsFeatureEnabled(feature = "okr_enabled")
  public Response getMyTeamOkrsOnSummary(String payload) {
    SearchRequestVo myTeamparams = CustomObjectMapper.getObject(payload, SearchRequestVo.class);
    
    if (myTeamparams != null) {
      Long companyId = authenticationContext.getUser().getCompanyId();
      
      int pageI = Optional.ofNullable(myTeamparams.getPageNumber()).map(n -> n).orElse(0);
      int size = Optional.ofNullable(myTeamparams.getPageSize()).map(n -> n > 0 ? n : 5).orElse(5);
      Sort sort = Sort.by(Sort.Direction.ASC, DUE_DATE, "title");
      PageRequest req = PageRequest.of(pageI, size, sort);
      
      ServiceResponse<SearchResponseVo> myTeamOkrResponse = objSearchService.getMyTeamOkrsOnSummary(companyId,
          authenticationContext.getUser(), myTeamparams.getTeamId(), req);
      if (myTeamOkrResponse.hasAnyErrors()) {
        return Response.status(Status.BAD_REQUEST)
            .entity(CustomObjectMapper.getJson(myTeamOkrResponse.getValidationResult())).build();
      } else {
        return Response.ok(CustomObjectMapper.getJson(myTeamOkrResponse.getInstance())).build();
      }
    }
    return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
  }
  
  /**
   * Returns the company's default filter for the progress report.
   */
  @GET
  @Path("/default/progress-report-filter")
  @IsFeatureEnabled(feature = "okr_enabled")
  public Response getDefaultProgReportFilter() {
    Long companyId = authenticationContext.getUser().getCompanyId();
    DefaultProgressReportFilter defaultFilter = objectiveService.getDefaultProgReportFilter(companyId);
    return Response.ok(CustomObjectMapper.getJson(defaultFilter)).build();
  }

  /**
   * Unlike the summary endpoints, size has no lower bound here. Only null falls back to 10, and
   * the page request carries no sort.
   */
  @POST
  @Path("/okr-progress-report-data")
  @IsFeatureEnabled(feature = "okr_enabled")
  public Response getOkrProgressReportData(final String payload) {
    SearchRequestVo reqParams = CustomObjectMapper.getObject(payload, SearchRequestVo.class);
    if (reqParams != null) {
      User loggedInUser = authenticationContext.getUser();
      Long companyId = loggedInUser.getCompanyId();
      int pageI = Optional.ofNullable(reqParams.getPageNumber()).map(n -> n).orElse(0);
      int size = Optional.ofNullable(reqParams.getPageSize()).map(n -> n).orElse(10);
      PageRequest pageable = PageRequest.of(pageI, size);

      OkrProgressReportVo response = objectiveService.getOkrProgressReportData(companyId, loggedInUser, reqParams,
          pageable);
      return Response.ok(CustomObjectMapper.getJson(response)).build();
    }
    return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
  }
  
  /**
   * Confidence-score report with the same paging as the progress report: null page gives 0, null
   * size gives 10, and there is no sort.
   */
  @POST
  @Path("/okr-conf-score-report-data")
  @IsFeatureEnabled(feature = "okr_enabled")
  public Response getOkrConfScoreReportData(final String payload) {
    SearchRequestVo reqParams = CustomObjectMapper.getObject(payload, SearchRequestVo.class);
    if (reqParams != null) {
      User loggedInUser = authenticationContext.getUser();
      Long companyId = loggedInUser.getCompanyId();
      int pageI = Optional.ofNullable(reqParams.getPageNumber()).map(n -> n).orElse(0);
      int size = Optional.ofNullable(reqParams.getPageSize()).map(n -> n).orElse(10);
      PageRequest pageable = PageRequest.of(pageI, size);

      OkrProgressReportVo response = objectiveService.getOkrConfScoreReportData(companyId, loggedInUser, reqParams,
          pageable);
      return Response.ok(CustomObjectMapper.getJson(response)).build();
    }
    return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
  }

  /**
   * Pages the teams that can appear in the progress report, filtered by the request's filters.
   */
  @POST
  @Path("/okr-progress-report-teams")
  @IsFeatureEnabled(feature = "okr_enabled")
  public Response getOkrProgressReportTeams(final String payload) {
    SearchRequestVo reqParams = CustomObjectMapper.getObject(payload, SearchRequestVo.class);
    if (reqParams != null) {
      User loggedInUser = authenticationContext.getUser();
      Long companyId = loggedInUser.getCompanyId();
      int pageI = Optional.ofNullable(reqParams.getPageNumber()).map(n -> n).orElse(0);
      int size = Optional.ofNullable(reqParams.getPageSize()).map(n -> n).orElse(10);
      PageRequest pageable = PageRequest.of(pageI, size);

      ObjectiveFilterVo filters = reqParams.getFilters();
      Page<Team> response = objectiveService.getOkrProgressReportTeams(companyId, loggedInUser, filters,
          pageable);
      return Response.ok(CustomObjectMapper.getJson(response)).build();
    }
    return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
  }
  
  /**
   * Pages the owners that can appear in the progress report, with the same paging and filters as
   * the teams call.
   */
  @POST
  @Path("/okr-progress-report-owners")
  @IsFeatureEnabled(feature = "okr_enabled")
  public Response getOkrProgressReportOwners(final String payload) {
    SearchRequestVo reqParams = CustomObjectMapper.getObject(payload, SearchRequestVo.class);
    if (reqParams != null) {
      User loggedInUser = authenticationContext.getUser();
      Long companyId = loggedInUser.getCompanyId();
      int pageI = Optional.ofNullable(reqParams.getPageNumber()).map(n -> n).orElse(0);
      int size = Optional.ofNullable(reqParams.getPageSize()).map(n -> n).orElse(10);
      PageRequest pageable = PageRequest.of(pageI, size);

      ObjectiveFilterVo filters = reqParams.getFilters();
      Page<User> response = objectiveService.getOkrProgressReportOwners(companyId, loggedInUser, filters,
          pageable);
      return Response.ok(CustomObjectMapper.getJson(response)).build();
    }
    return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
  }
  
  /**
   * Returns the UI actions available to the caller on one objective.
   */
  @GET
  @Path("/{id}/ui-action")
  @IsFeatureEnabled(feature = "okr_enabled")
  public Response getUiAction(@PathParam("id") Long objectiveId) {
    User loggedInUser = authenticationContext.getUser();
    Long companyId = loggedInUser.getCompanyId();
    UIAction action = objectiveService.getUIAction(companyId, loggedInUser, objectiveId);
    return Response.ok(CustomObjectMapper.getJson(action)).build();
  }

  /**
   * Pages alignment suggestions for an objective. page is passed to the service as sent, and may
   * be null.
   */
  @GET
  @Path("/alignment/{id}/suggestions")
  @IsFeatureEnabled(feature = "okr_enabled")
  public Response getAlignmentSuggestions(@PathParam("id") Long objectiveId, @QueryParam("alignmentType") Long alignmentType
      , @QueryParam("page") Integer page) {
    User loggedInUser = authenticationContext.getUser();
    Long companyId = loggedInUser.getCompanyId();
    Page<Objective> result = objectiveService.getAlignmentSuggestions(companyId, loggedInUser, objectiveId, alignmentType, page);
    return Response.ok(CustomObjectMapper.getJson(result)).build();
  }
  
  /**
   * Clones a whole cycle's OKRs. The company comes from authenticationContext.getCompanyId(), not
   * from the user object.
   */
  @POST
  @Path("/clone-cycle-okrs")
  @IsFeatureEnabled(feature = "okr_enabled")
  public Response cloneCycleOkrs(String payload) {
    CloneCycleOKRsRequest requestVo = CustomObjectMapper.getObject(payload, CloneCycleOKRsRequest.class);
    if (requestVo != null) {
      User loggedInUser = authenticationContext.getUser();
      Long companyId = authenticationContext.getCompanyId();
      ServiceResponse<Boolean> response = objectiveService.cloneCycleOkrs(companyId, loggedInUser, requestVo);
      if (response.hasAnyErrors()) {
        return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult()))
            .build();
      } else {
        return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
      }
    }
    return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
  }
  
  /**
   * Saves the default visibility setting. CommonUtils.getResponse maps the Setting response.
   */
  @POST
  @Path("/setting/default-visibility")
  @IsFeatureEnabled(feature = "okr_enabled")
  public Response saveDefaultVisibility(String payload) {
    DefaultVisibilityVo visibility = CustomObjectMapper.getObject(payload, DefaultVisibilityVo.class);
    if (visibility != null) {
      User loggedInUser = authenticationContext.getUser();
      Long companyId = loggedInUser.getCompanyId();
      ServiceResponse<Setting> response = objectiveService.saveDefaultVisibility(companyId, loggedInUser, visibility);
      return CommonUtils.getResponse(response);
    }
    return Response.status(Status.BAD_REQUEST).entity(PARSE_INPUT_ERROR).build();
  }

  /**
   * Pages the OKR activity stream. A null or zero page gives 0, and a null or zero size gives 25.
   */
  @GET
  @Path("/activity-stream")
  @IsFeatureEnabled(feature = "okr_enabled")
  public Response getActivityStream(@QueryParam("pageNumber") Integer page, @QueryParam("pageSize") Integer maxResults) {
    Long companyId = authenticationContext.getUser().getCompanyId();
    User loggedInUser = authenticationContext.getUser();
    int pageI = page != null && page != 0 ? page : 0;
    int size = maxResults != null && maxResults != 0 ? maxResults : 25;

    PageRequest pageReq = PageRequest.of(pageI, size);
    Page<ActivityResponseVo<OKRActivity>> response = objSearchService.getActivityStream(companyId, loggedInUser, pageReq);
    return Response.ok(CustomObjectMapper.getJson(response)).build();
  }

  /**
   * Asks the service to recompute an objective's progress. The usual 400/200 mapping applies, with
   * the company taken from authenticationContext.getCompanyId().
   */
  @GET
  @Path("/{id}/refresh-progress")
  @IsFeatureEnabled(feature = "okr_enabled")
  public Response refreshProgress(@PathParam("id") Long objectiveId) {
    Long companyId = authenticationContext.getCompanyId();
    User loggedInUser = authenticationContext.getUser();
    ServiceResponse<Boolean> response = objectiveService.refreshProgress(companyId, loggedInUser, objectiveId);
    if (response.hasAnyErrors()) {
      return Response.status(Status.BAD_REQUEST).entity(CustomObjectMapper.getJson(response.getValidationResult()))
          .build();
    } else {
      return Response.ok(CustomObjectMapper.getJson(response.getInstance())).build();
    }
  }

  /**
   * Returns objective custom fields with their options. isAdd binds as false when absent.
   * Boolean.TRUE and null go to the service unchanged.
   */
  @GET
  @Path("/custom-fields")
  @IsFeatureEnabled(feature = "okr_enabled")
  public Response getCustomFields(@QueryParam("isAdd") final boolean isAdd) {
    Long companyId = authenticationContext.getCompanyId();
    CustomFieldConverterConfig customFieldConverterConfig = new CustomFieldConverterConfig();
    customFieldConverterConfig.setCustomFieldOptionConverterConfig(new CustomFieldOptionConverterConfig());
    List<CustomField> cfList = objectiveService.getObjCustomFields(companyId, isAdd, Boolean.TRUE, null,
        customFieldConverterConfig);
    return Response.ok().entity(CustomObjectMapper.getJson(cfList)).build();
  }

  /**
   * Inside this method, key is the path parameter, which shadows the encryption-key field. It
   * overwrites the body's key, and the company id is overwritten with the caller's before the
   * update.
   */
  @PUT
  @Path("/setting/issue/properties/{key}")
  @IsFeatureEnabled(feature = "okr_enabled")
  public Response updateIssuePropSetting(SettingVo settingVo, @PathParam("key") final String key) {
    User loggedInUser = authenticationContext.getUser();
    Long companyId = loggedInUser.getCompanyId();
    settingVo.setKey(key);
    settingVo.setCompanyId(companyId);
    ServiceResponse<Setting> serviceResponse = objectiveService.updateIssuePropSetting(companyId, loggedInUser,
        settingVo);

    if (serviceResponse.hasAnyErrors()) {
      return Response.status(Status.BAD_REQUEST)
          .entity(CustomObjectMapper.getJson(serviceResponse.getValidationResult())).build();
    } else {
      return Response.ok(CustomObjectMapper.getJson(serviceResponse.getInstance())).build();
    }
  }


}
