/*
 * Serves the rows that tie one user to one form distribution. It lists them for normal and
 * 360-degree distributions with computed score text, opens and closes them through workflow
 * actions, saves their linked objectives, builds to-do items, and adds, edits or deletes their
 * comments. Guarded methods check FormPermission against the logged-in user first. When a check
 * fails they return an empty page or a ServiceResponse carrying an i18n error message. The listing
 * methods share generateScoreRow, which writes score strings into the entities it is given, so the
 * caller's converter config must load the form, template, people and workflow id. The comment
 * methods call getDistributionUser, then validateDistributionUser, then publishFormCommentEvent,
 * in that order.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.converter.config.DistributionConverterConfig;
import com.lantetia.apps.converter.config.DistributionReminderConverterConfig;
import com.lantetia.apps.converter.config.DistributionUserConverterConfig;
import com.lantetia.apps.converter.config.DistributionUserObjectivesConverterConfig;
import com.lantetia.apps.converter.config.FieldConverterConfig;
import com.lantetia.apps.converter.config.FormConverterConfig;
import com.lantetia.apps.converter.config.FormTemplateConverterConfig;
import com.lantetia.apps.converter.config.ObjectiveConverterConfig;
import com.lantetia.apps.converter.config.PermissionConverterConfig;
import com.lantetia.apps.converter.config.PermissionModuleConverterConfig;
import com.lantetia.apps.converter.config.PermissionOptionConverterConfig;
import com.lantetia.apps.converter.config.ResponseAnswerConverterConfig;
import com.lantetia.apps.converter.config.ResponseConverterConfig;
import com.lantetia.apps.converter.config.ResponseShareConverterConfig;
import com.lantetia.apps.converter.config.RoleConverterConfig;
import com.lantetia.apps.converter.config.SectionScoreConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.WorkflowConverterConfig;
import com.lantetia.apps.enums.DistributionUserStatusEnum;
import com.lantetia.apps.enums.FormQuestionSectionsEnum;
import com.lantetia.apps.enums.FormTemplateType;
import com.lantetia.apps.enums.SearchEntityEnum;
import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.event.form.FormCommentNotificationEvent;
import com.lantetia.apps.persistence.dao.directory.UserDao;
import com.lantetia.apps.persistence.dao.distribution.DistributionDao;
import com.lantetia.apps.persistence.dao.distribution.DistributionUserDao;
import com.lantetia.apps.persistence.dao.response.ResponseDao;
import com.lantetia.apps.persistence.entity.activity.Activity;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.distribution.DistributionUserComment;
import com.lantetia.apps.persistence.entity.distribution.DistributionUserFilter;
import com.lantetia.apps.persistence.entity.distribution.DistributionUserObjectives;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.persistence.entity.response.Response;
import com.lantetia.apps.persistence.entity.response.ResponseAnswer;
import com.lantetia.apps.persistence.entity.response.ResponseShare;
import com.lantetia.apps.persistence.entity.response.SectionScore;
import com.lantetia.apps.persistence.entity.workflow.WorkflowEntry;
import com.lantetia.apps.service.DistributionService;
import com.lantetia.apps.service.DistributionUserCommentService;
import com.lantetia.apps.service.DistributionUserService;
import com.lantetia.apps.service.FormHelper;
import com.lantetia.apps.service.ObjectiveSearchService;
import com.lantetia.apps.service.WorkflowService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.impl.response.ResponseBuilder;
import com.lantetia.apps.service.workflow.UpraiseWorkflow;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.FormPermission;
import com.lantetia.apps.vo.DistributionUserCommentVo;
import com.lantetia.apps.vo.DistributionUserObjectivesVo;
import com.lantetia.apps.vo.DistributionUserVo;
import com.lantetia.apps.vo.DistributionUserWrapperVo;
import com.lantetia.apps.vo.DistributionVo;
import com.lantetia.apps.vo.ReportStatsVo;
import com.lantetia.apps.vo.TodoItem;
import com.lantetia.apps.vo.TodoSearchResults;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.objective.ObjectiveFilterVo;
import com.lantetia.apps.vo.objective.ObjectiveViewVo;
import com.lantetia.apps.vo.objective.SearchResponseVo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.opensymphony.workflow.Workflow;
import com.opensymphony.workflow.WorkflowException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean whose collaborators all arrive through the constructor; the instance fields are
 * assigned only there, and per-request data travels in method arguments.
 */
@Component
public class DistributionUserServiceImpl implements DistributionUserService {

	/**
	 * Used only when a workflow open or close action throws; those failures are logged here and
	 * never reported back to the caller.
	 */
	private static final Logger logger = LoggerFactory.getLogger(DistributionUserServiceImpl.class);
	private final DistributionUserDao<DistributionUser> dao;
	private final UserDao<User> userDao;
	private DistributionDao<Distribution> distDao;
	private final I18n i18n;
	private final ResponseDao<Response> responseDao;
	private final WorkflowService workflowService;
	private final DistributionUserCommentService distributionUserCommentService;
	private final UserService userService;
	private final EventPublisherService eventPublisher;

	/**
	 * Message keys resolved through i18n.getText. ERR_MSG_PERMISSION is also used when a submitted
	 * distribution user does not belong to the given distribution, so callers cannot tell a
	 * foreign row from a missing right.
	 */
	private static final String ERR_MSG_PERMISSION = "com.lantetia.apps.forms.view.dist.permission.error";
	private static final String ERR_MSG_FIELD_IS_REQUIRED = "com.lantetia.apps.core.field.is.required";
	private static final String ERR_MSG_INVALID_COMMENT = "com.lantetia.apps.form.distribution.user.comment.invalid";
	private static final String DIST_USER_NOT_EXIST = "com.lantetia.apps.form.distribution.user.doesnt.exist";

	/**
	 * Injection point; DistributionService and ObjectiveSearchService are not injected here but
	 * fetched from BeanCreator at call time inside the methods that need them.
	 */
	@Inject
	public DistributionUserServiceImpl(DistributionUserDao<DistributionUser> dao, DistributionDao<Distribution> distDao,
			UserDao<User> userDao, I18n i18n, ResponseDao<Response> responseDao, WorkflowService workflowService,
			DistributionUserCommentService distributionUserCommentService, UserService userService,
			EventPublisherService eventPublisher) {
		this.dao = dao;
		this.distDao = distDao;
		this.userDao = userDao;
		this.i18n = i18n;
		this.responseDao = responseDao;
		this.workflowService = workflowService;
		this.distributionUserCommentService = distributionUserCommentService;
		this.userService = userService;
		this.eventPublisher = eventPublisher;
	}

	@Override
	@Transactional
	public Page<DistributionUser> findAllNon360(Long companyId, Pageable pageable, DistributionUserFilter filter)
			throws ParseException {
		// The view check runs before any query. A user without the right gets an empty page that
		// keeps the requested pageable and reports a total of 0.
		if (!FormPermission.hasViewDistributionPermission(filter.getLoggedIn(), filter.getDistribution())) {
			List<DistributionUser> results = new ArrayList<>();
			return new PageImpl<>(results, pageable, 0L);
		}
		// Loads the distribution, form with template, workflow entry id and the four user links.
		// generateScoreRow needs these: it reads the template type, reviewer and HR ids and the
		// workflow entry id of each row.
		DistributionUserConverterConfig distUserConverterConfig = new DistributionUserConverterConfig();
		distUserConverterConfig.setDistributionConverterConfig(new DistributionConverterConfig());
		FormConverterConfig frmConverterConfig = new FormConverterConfig();
		frmConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
		distUserConverterConfig.setFormConverterConfig(frmConverterConfig);
		distUserConverterConfig.setWorkflowEntryIdConverterConfig(new WorkflowConverterConfig());
		distUserConverterConfig.setUserConverterConfig(new UserConverterConfig());
		distUserConverterConfig.setReviewerConverterConfig(new UserConverterConfig());
		distUserConverterConfig.setAssignedToUserConverterConfig(new UserConverterConfig());
		distUserConverterConfig.setHrUserConverterConfig(new UserConverterConfig());
		Page<DistributionUser> distributionUsers = dao.findAll(companyId, pageable, filter, distUserConverterConfig);
		// Computed once for the whole page. It is stamped on every row and also picks which
		// visibility branch generateScoreRow takes.
		boolean hasViewResponsePermission = FormPermission.hasViewDistributionResponsePermission(filter.getLoggedIn(),
				filter.getDistribution());
		List<DistributionUser> users = new ArrayList<>();
		User loggedIn = filter.getLoggedIn();
		// An empty page skips scoring. Otherwise the flags and scores are written into the row
		// objects of the page, so the same page object is returned already filled in.
		if (distributionUsers.hasContent()) {
			users = distributionUsers.getContent();
			for (DistributionUser user : users) {
				user.setIsViewResponse(hasViewResponsePermission);
			}
			// False marks this as the distribution listing rather than the my-forms page; the flag
			// is passed on to FormHelper.addObjectiveFields.
			generateScoreRow(companyId, users, filter.getDistribution(), loggedIn, hasViewResponsePermission, false);

		}

		return distributionUsers;
	}

	/**
	 * Pages over distinct subject user ids instead of rows. Each id on the page becomes one
	 * wrapper holding every row dao.findByUser returns for that user in this distribution.
	 */
	@Override
	@Transactional
	public Page<DistributionUserWrapperVo> findAll360(Long companyId, Pageable pageable, DistributionUserFilter filter)
			throws ParseException {
		// Same guard as the non-360 listing: no view right gives an empty page with total 0, and
		// no query runs.
		if (!FormPermission.hasViewDistributionPermission(filter.getLoggedIn(), filter.getDistribution())) {
			List<DistributionUserWrapperVo> results = new ArrayList<>();
			return new PageImpl<>(results, pageable, 0L);
		}
		// The id page sets the paging and the total count; everything below is built only for the
		// ids on this page.
		final Page<Long> userIdsList = dao.findAll360DistUserIds(companyId, filter.getDistribution().getId(), pageable,
				filter);
		List<DistributionUserWrapperVo> wrappers = new ArrayList<>();
		final Distribution distribution = filter.getDistribution();
		// This value object carries only the anonymity setting, which is all the wrapper's
		// anonymity setters read from it here.
		DistributionVo distributionVo = new DistributionVo();
		distributionVo.setAnonymity(distribution.getAnonymity());
		User loggedIn = filter.getLoggedIn();
		// Whether the viewer is a manager in this distribution; fed into both anonymity setters of
		// each wrapper.
		boolean isUserManager = distDao.isUserManagerInDistribution(companyId, distribution.getId(),
				filter.getLoggedIn().getId());

		// LinkedHashSet drops duplicate users and keeps the order getByIds returned them in. A
		// null or empty lookup leaves it empty and yields an empty content list.
		Set<User> usersSet = new LinkedHashSet<>();
		List<User> users = userDao.getByIds(companyId, userIdsList.getContent(), new UserConverterConfig());
		if (users != null && !users.isEmpty()) {
			usersSet.addAll(users);
		}

		boolean hasViewResponsePermission = FormPermission.hasViewDistributionResponsePermission(filter.getLoggedIn(),
				filter.getDistribution());

		// Same row config as the non-360 listing, built once and reused for each per-user query in
		// the loop below.
		DistributionUserConverterConfig distUserConverterConfig = new DistributionUserConverterConfig();
		distUserConverterConfig.setDistributionConverterConfig(new DistributionConverterConfig());
		FormConverterConfig frmConverterConfig = new FormConverterConfig();
		frmConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
		distUserConverterConfig.setFormConverterConfig(frmConverterConfig);
		distUserConverterConfig.setWorkflowEntryIdConverterConfig(new WorkflowConverterConfig());
		distUserConverterConfig.setUserConverterConfig(new UserConverterConfig());
		distUserConverterConfig.setReviewerConverterConfig(new UserConverterConfig());
		distUserConverterConfig.setAssignedToUserConverterConfig(new UserConverterConfig());
		distUserConverterConfig.setHrUserConverterConfig(new UserConverterConfig());

		// One findByUser query and one generateScoreRow pass run per subject, so cost grows with
		// the page size.
		for (User user : usersSet) {
			DistributionUserWrapperVo wrapper = new DistributionUserWrapperVo(user);
			wrapper.setUserId(user.getId());
			wrapper.setType360wrapper(true);
			wrapper.setIsReviewerAnonymous(isUserManager, filter.getLoggedIn(), distributionVo, true);

			wrapper.setIsReviewerTypeAnonymous(isUserManager, filter.getLoggedIn(), distributionVo, true);

			List<DistributionUser> allList = dao.findByUser(companyId, distribution.getId(), wrapper.getUserId(),
					distUserConverterConfig);
			// The wrapper's closed flag is copied from the first row only; a user with no rows
			// stays false.
			boolean isClosed = false;

			if (allList != null && !allList.isEmpty()) {
				isClosed = allList.get(0).isClosed();
			}
			for (DistributionUser distUser : allList) {
				distUser.setIsViewResponse(hasViewResponsePermission);
			}

			// Scoring runs before the anonymization below, while reviewer and assignee ids are
			// still the real ones that generateScoreRow compares with the logged-in user.
			generateScoreRow(companyId, allList, distribution, loggedIn, hasViewResponsePermission, false);

			// When the wrapper is anonymous, any reviewer or assignee who is not the viewer is
			// replaced by the value of getAnonymous(); the viewer still sees their own identity on
			// rows where they take part.
			if (wrapper.isReviewerAnonymous()) {
				for (DistributionUser distUser : allList) {
					if (distUser.getReviewer() != null
							&& !filter.getLoggedIn().getId().equals(distUser.getReviewer().getId())) {
						distUser.setReviewer(distUser.getReviewer().getAnonymous());
					}
					if (distUser.getAssignedToUser() != null
							&& !filter.getLoggedIn().getId().equals(distUser.getAssignedToUser().getId())) {
						distUser.setAssignedToUser(distUser.getAssignedToUser().getAnonymous());
					}
				}
			}

			wrapper.setDistributionUsers(allList);
			wrapper.setClosed(isClosed);
			wrappers.add(wrapper);
		}

		// Rebuilds the page request from the id page's number and size but the caller's sort, so
		// the page metadata matches the ids, not the wrapped rows.
		PageRequest pageRequest = PageRequest.of(userIdsList.getNumber(), userIdsList.getSize(), pageable.getSort());

		// The total is the count of distinct subject users, not of distribution-user rows.
		return new PageImpl<>(wrappers, pageRequest, userIdsList.getTotalElements());
	}

	@Override
	public List<DistributionUser> findByDistributionId(Long companyId, Long distId,
			DistributionUserConverterConfig distUserConverterConfig) {
		// Plain delegation; the caller's config decides which links are loaded.
		return dao.findByDistributionId(companyId, distId, distUserConverterConfig);
	}

	@Override
	@Transactional
	public Long getUsersCountForDistribution(Long companyId, Long distId) {
		return dao.getUsersCountForDistribution(companyId, distId);
	}

	@Override
	@Transactional
	public ServiceResponse<Boolean> saveDistributionUserObjectives(Long companyId, User loggedIn,
			List<DistributionUserObjectivesVo> distUserObjectives) {
		// Every validation failure returns at once with an error message and no instance set; only
		// a full save sets the instance to true.
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		if (CollectionUtils.isEmpty(distUserObjectives)) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.no.objective.error.msg"));
			return response;
		}
		// Collects the objective id of each row, duplicates included; the count check below
		// compares against the number of rows, not distinct ids.
		List<Long> objIds = distUserObjectives.stream().map(DistributionUserObjectivesVo::getObjectiveId)
				.collect(Collectors.toList());

		ObjectiveSearchService objSearchService = BeanCreator.getBean(ObjectiveSearchService.class);
		// One page of Integer.MAX_VALUE fetches every matching objective in a single search.
		PageRequest pageReq = PageRequest.of(0, Integer.MAX_VALUE);
		ObjectiveViewVo selectedView = new ObjectiveViewVo();
		ObjectiveFilterVo filters = new ObjectiveFilterVo();
		filters.setIds(objIds);
		selectedView.setFilters(filters);
		// Archived objectives are left out of the search, so a row pointing at an archived
		// objective makes the counts differ and fails the batch.
		selectedView.setExcludeArchived(Boolean.TRUE);
		SearchResponseVo objSearchResponse = objSearchService.search(companyId, loggedIn.getId(), pageReq, selectedView,
				new ObjectiveConverterConfig());

		// The batch is rejected unless the search returns exactly one objective per row. For
		// example, 3 rows where two name the same objective, or one is archived, return 2 results
		// and the whole save fails.
		if (objSearchResponse == null || objSearchResponse.getPage() == null
				|| (objSearchResponse != null && objSearchResponse.getPage() != null
						&& distUserObjectives.size() != objSearchResponse.getPage().getContent().size())) {
			response.addErrorMessage(i18n.getText("com.lantetia.apps.selected.objective.invalid.msg"));
			return response;
		}

		// Every row is checked before anything is written, so one row without the response-view
		// right rejects the whole batch. Rows with no distribution user, or whose distribution is
		// not found, pass this check.
		for (DistributionUserObjectivesVo distUserObjective : distUserObjectives) {
			Distribution dist = distUserObjective.getDistributionUser() == null ? null
					: distDao.findByDistUserId(companyId, distUserObjective.getDistributionUser().getId());
			boolean hasViewDistributionResponsePermission = dist == null
					|| FormPermission.hasViewDistributionResponsePermission(loggedIn, dist);
			if (Boolean.FALSE.equals(hasViewDistributionResponsePermission)) {
				response.addErrorMessage(i18n.getText(ERR_MSG_PERMISSION));
				return response;
			}
		}

		List<DistributionUserObjectives> distUserObjectiveList = new ArrayList<>();
		// Each value object is added as the entity type it extends, then all rows are written in
		// one DAO call inside this transaction.
		if (!distUserObjectives.isEmpty()) {
			for (DistributionUserObjectivesVo distributionUserObjective : distUserObjectives) {
				distUserObjectiveList.add(distributionUserObjective);

			}

			dao.saveDistributionUserObjectives(companyId, distUserObjectiveList);
			response.setInstance(true);
		} else {
			final String errMsg = "com.lantetia.apps.service.distribution.user.no.objectives.selected.validation.msg";
			response.addErrorMessage(i18n.getText(errMsg));
			response.setInstance(false);

		}

		return response;
	}

	@Override
	@Deprecated
	@Transactional
	public Optional<DistributionUser> findById(Long companyId, Long id) {
		// Deprecated overload that lets the DAO pick what to load; wraps a null result in an empty
		// Optional.
		return Optional.ofNullable(dao.findById(companyId, id));
	}

	@Override
	@Transactional
	public Optional<DistributionUser> findById(Long companyId, Long id,
			DistributionUserConverterConfig distUserConverterConfig) {
		// Loads only the links named in the given config; a missing row gives an empty Optional.
		return Optional.ofNullable(dao.findById(companyId, id, distUserConverterConfig));
	}

	@Override
	public Boolean hasViewResponsePage(Long companyId, User loggedInUser, Long id) {
		ServiceResponse<DistributionUserComment> response = ServiceResponse.createInstance();
		DistributionUser distributionUser = getDistributionUser(companyId, id);

		if (distributionUser != null) {
			validateDistributionUser(companyId, loggedInUser, distributionUser, response);
			if (response.hasAnyErrors()) {
				return false;
			}
		}

		return true;
	}

	@Override
	@Transactional
	public ServiceResponse<Boolean> openDistributionUser(List<DistributionUser> dUsers, Long openType,
			Date openTillDate, Long companyId, String accountId, Long distributionId) {
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		// The caller is loaded with roles and their permission modules and options for the
		// FormPermission checks below.
		User loggedIn = userDao.findByAccountId(companyId, accountId, getUserConverterConfig());
		// The distribution-level view check runs only when users were sent and the distribution
		// exists. An empty list goes straight to the ownership step, which returns an empty list.
		if (!dUsers.isEmpty()) {
			Distribution dist = distDao.findById(companyId, distributionId, false, getDistributionConverterConfig());
			if (dist != null) {
				boolean hasViewDistributionPermission = FormPermission.hasViewDistributionPermission(loggedIn, dist);
				if (Boolean.FALSE.equals(hasViewDistributionPermission)) {
					response.addErrorMessage(i18n.getText(ERR_MSG_PERMISSION));
					return response;
				}
			}
		}
		// Reloads every submitted row from the database. Any id that is unknown or belongs to
		// another distribution fails the whole call, and the workflow ids used below come from
		// stored data.
		List<DistributionUser> storedUsers = findDistributionUsersOf(companyId, dUsers, distributionId);
		if (storedUsers == null) {
			response.addErrorMessage(i18n.getText(ERR_MSG_PERMISSION));
			return response;
		}
		// Set before validation so that responses carrying date errors report false.
		response.setInstance(false);
		Calendar c = Calendar.getInstance();
		// Formats to the day only, so a custom date earlier today is still treated as today and
		// not as past.
		SimpleDateFormat currentDateToCheck = new SimpleDateFormat("dd-MM-yyyy");
		Date currentDate = c.getTime();
		// A custom open type needs an end date. The else-if only dereferences openTillDate once
		// the first branch has ruled out null for the custom type.
		if (DistributionUserVo.DISTRI_USER_OPEN_TYPE_CUSTOM.equals(openType) && openTillDate == null) {
			response.addError("openTillDate", i18n.getText(ERR_MSG_FIELD_IS_REQUIRED));
		} else if (DistributionUserVo.DISTRI_USER_OPEN_TYPE_CUSTOM.equals(openType) && openTillDate.before(currentDate)
				&& !currentDateToCheck.format(openTillDate).equals(currentDateToCheck.format(currentDate))) {
			response.addError("openTillDate", i18n.getText("com.lantetia.apps.service.distribution.past.date.error"));
		}
		if (!response.hasAnyErrors()) {

			// Non-custom types open until now plus 1 or 7 days. Any other type adds 0 days and
			// opens until the current instant.
			c.add(Calendar.DATE, getDayByType(openType));
			Date openDate = DistributionUserVo.DISTRI_USER_OPEN_TYPE_CUSTOM.equals(openType) && openTillDate != null
					? openTillDate
					: c.getTime();
			// Each stored row gets the workflow open action. Workflow exceptions are only logged
			// inside openDistributionUserWF, so the instance is still true when a single row
			// fails.
			for (DistributionUser distributionUser : storedUsers) {
				openDistributionUserWF(companyId, distributionUser.getId(), distributionUser.getWorkflowEntryId(),
						accountId, openDate);
			}
			response.setInstance(true);
		}
		return response;
	}

	/**
	 * All-or-nothing ownership check. It returns null as soon as an entry is null, not found, has
	 * no distribution, or belongs to another distribution. Otherwise it returns the stored rows in
	 * input order; empty input gives an empty list.
	 */
	private List<DistributionUser> findDistributionUsersOf(Long companyId, List<DistributionUser> dUsers,
			Long distributionId) {
		// Loads only the distribution, for the ownership check, and the workflow entry id that the
		// open and close actions need.
		DistributionUserConverterConfig config = new DistributionUserConverterConfig();
		config.setDistributionConverterConfig(new DistributionConverterConfig());
		config.setWorkflowEntryIdConverterConfig(new WorkflowConverterConfig());
		List<DistributionUser> result = new ArrayList<>();
		for (DistributionUser dUser : dUsers) {
			DistributionUser stored = dUser == null ? null : dao.findById(companyId, dUser.getId(), config);
			if (stored == null || stored.getDistribution() == null
					|| !stored.getDistribution().getId().equals(distributionId)) {
				return null;
			}
			result.add(stored);
		}
		return result;
	}

	/**
	 * Maps the open type to a day count: one-day gives 1, one-week gives 7, and anything else,
	 * including the custom type and null, gives 0.
	 */
	private int getDayByType(Long openType) {
		int day = 0;
		if (DistributionUserVo.DISTRI_USER_OPEN_TYPE_ONE_DAY.equals(openType)) {
			day = 1;
		} else if (DistributionUserVo.DISTRI_USER_OPEN_TYPE_ONE_WEEK.equals(openType)) {
			day = 7;
		}
		return day;
	}

	/**
	 * Builds a user config with roles, their permissions, and each permission's module and option;
	 * used to load the logged-in user passed to FormPermission checks.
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
	 * Loads a distribution with form, template, modifying user and reminders.
	 * validateDistributionUser relies on the form template internal name loaded here.
	 */
	private DistributionConverterConfig getDistributionConverterConfig() {
		DistributionConverterConfig distConverterConfig = new DistributionConverterConfig();
		FormConverterConfig formConverterConfig = new FormConverterConfig();
		formConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
		distConverterConfig.setFormConverterConfig(formConverterConfig);
		distConverterConfig.setModifiedByUserConverterConfig(new UserConverterConfig());
		distConverterConfig.setRemindersConverterConfig(new DistributionReminderConverterConfig());
		return distConverterConfig;
	}

	@Override
	@Transactional
	public ServiceResponse<Boolean> closeDistributionUser(List<DistributionUser> dUsers, Long companyId,
			String loggedInUser, Long distributionId) {
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		// Unlike opening, the distribution-level check runs even for an empty user list, as long
		// as the distribution exists.
		User loggedIn = userDao.findByAccountId(companyId, loggedInUser, getUserConverterConfig());
		Distribution dist = distDao.findById(companyId, distributionId, false, getDistributionConverterConfig());
		if (dist != null) {
			boolean hasViewDistributionPermission = FormPermission.hasViewDistributionPermission(loggedIn, dist);
			if (Boolean.FALSE.equals(hasViewDistributionPermission)) {
				response.addErrorMessage(i18n.getText(ERR_MSG_PERMISSION));
				return response;
			}
		}
		// The same reload-and-verify step as opening: any row outside this distribution turns the
		// whole request into a permission error, and nothing is closed.
		List<DistributionUser> storedUsers = findDistributionUsersOf(companyId, dUsers, distributionId);
		if (storedUsers == null) {
			response.addErrorMessage(i18n.getText(ERR_MSG_PERMISSION));
			return response;
		}
		// Close actions run per row with stored workflow ids; a failing action is logged in
		// closeDistributionUserWF and does not change the true result.
		for (DistributionUser distributionUser : storedUsers) {
			closeDistributionUserWF(companyId, distributionUser.getId(), distributionUser.getWorkflowEntryId(),
					loggedInUser);
		}
		return response.setInstance(true);
	}

	@Override
	@Transactional
	public void closeDistributionUserWF(Long companyId, Long distUserId, Long workflowId, String loggedInUser) {
		if (workflowId != null) {
			Workflow workflow = new UpraiseWorkflow(loggedInUser, companyId);

			// The workflow reads these three keys from its inputs map, so their names must match
			// what the close action expects.
			Map<String, Object> inputs = new HashMap<>();
			inputs.put("distUserId", distUserId);
			inputs.put("companyId", companyId);
			inputs.put("loggedInUser", loggedInUser);
			try {
				workflow.doAction(workflowId, DistributionUserVo.DISTRI_USER_CLOSE_ACTIVITY, inputs);
			} catch (WorkflowException e) {
				logger.error("Error in closeDistributionUserWF", e);
			}
		}
	}

	@Override
	@Transactional
	public void updateDistributionUser(Long companyId, DistributionUser distUser) {

		// Plain delegation; persistence of the given entity is handled by the DAO.
		dao.updateDistributionUser(companyId, distUser);

	}

	@Override
	@Transactional
	public Page<Distribution> findMyForms(Long companyId, PageRequest req, DistributionUserFilter filter,
			DistributionConverterConfig distConverterConfig) {
		// Passes false as the last flag, where getFormsTodo passes true, to the same listing
		// query.
		return dao.getFormListingContent(companyId, req, filter, distConverterConfig, false);
	}

	@Override
	@Transactional
	public Boolean hasAccess(Long companyId, Long distUserId, Long userId) {
		// Delegates the per-row access query; hasViewResponsePagePermission calls it only for
		// non-admin users.
		return dao.hasAccess(companyId, distUserId, userId);
	}

	@Override
	@Transactional
	public List<DistributionUser> getPastDatedDUsers(Long companyId, Boolean isClosed, Date currentDate) {
		// Plain delegations to the DAO follow; no permission checks are applied on these paths.
		return dao.getPastDatedDUsers(companyId, isClosed, currentDate);
	}

	@Override
	public List<DistributionUser> findAllDistUsersByTz(Set<String> timeZones) {
		return dao.findAllDistUsersByTz(timeZones);
	}

	@Override
	@Deprecated
	@Transactional
	public Map<Long, DistributionUserObjectives> getObjectiveDistUser(Long companyId, Long distUserId) {
		return dao.getObjectiveDistUser(companyId, distUserId);
	}

	@Override
	@Transactional
	public Map<Long, DistributionUserObjectives> getObjectiveDistUser(Long companyId, Long distUserId,
			DistributionUserObjectivesConverterConfig config) {
		return dao.getObjectiveDistUser(companyId, distUserId, config);

	}

	@Override
	public List<DistributionUser> getPendingDistUsers(Long companyId, Long distributionId) {
		return dao.getPendingDistUsers(companyId, distributionId);
	}

	@Override
	public List<DistributionUser> findByUserAndIdDistUsers(Long companyId, Long distId, Long userId,
			DistributionUserConverterConfig distUserConverterConfig) {
		return dao.findByUserAndIdDistUsers(companyId, distId, userId, distUserConverterConfig);
	}

	@Deprecated
	@Override
	public Form findFormByDistUserId(Long companyId, Long distUserId) {
		return dao.findFormByDistUserId(companyId, distUserId);
	}

	@Override
	public Form findFormByDistUserId(Long companyId, Long distUserId, FormConverterConfig formConverterConfig) {
		return dao.findFormByDistUserId(companyId, distUserId, formConverterConfig);
	}

	@Override
	public ServiceResponse<List<ReportStatsVo>> getReportStates(Long companyId, User loggedInUser, List<Long> distIds,
			List<Long> usersIds, Integer filterBy) {
		// Only ids that passed the response-view check reach the stats query.
		List<Long> ids = new ArrayList<>();
		ServiceResponse<List<ReportStatsVo>> serviceResponse = ServiceResponse.createInstance();

		// Stops at the first distribution the caller may not view responses of. Because an error
		// is then set, no stats are returned even for the ids that passed.
		for (Long id : distIds) {
			Distribution dist = distDao.findById(companyId, id, false, new DistributionConverterConfig());
			if (Boolean.FALSE.equals(FormPermission.hasViewDistributionResponsePermission(loggedInUser, dist))) {
				serviceResponse.addErrorMessage(i18n.getText("com.lantetia.apps.core.permission.error"));
				break;
			}
			ids.add(id);
		}
		if (!serviceResponse.hasAnyErrors()) {
			// Reached only when every id passed; an empty distIds list still calls the DAO with an
			// empty id list.
			List<ReportStatsVo> stats = dao.getReportStates(companyId, ids, usersIds, filterBy);
			serviceResponse.setInstance(stats);
		}

		return serviceResponse;
	}

	@Override
	@Transactional
	public List<DistributionUser> createUpdateDistributionUsers(Long companyId, DistributionVo distVo,
			Distribution distribution) {
		// Delegates row creation and update for a saved distribution to the DAO, inside this
		// transaction.
		return dao.createUpdateDistributionUsers(companyId, distVo, distribution);
	}

	@Override
	@Transactional
	public void createDistributionReminders(Long companyId, DistributionVo distVo, Distribution distribution) {
		// Reminders are created through the distribution DAO, not the distribution-user DAO.
		distDao.createDistributionReminders(companyId, distVo, distribution);
	}

	/**
	 * Picks the first available date: the row's own open-till, then the distribution's open-till,
	 * then its end date. For example, a null row date with a distribution open-till set shows the
	 * distribution date. With all three null the result is an empty string.
	 */
	private String getDisplayOpenTillDate(Date distUserOpenTillDate, Date distOpenTillDate, Date distEndDate) {
		String displayDate = "";
		if (distUserOpenTillDate != null) {
			displayDate = DateFormatter.formatDate(distUserOpenTillDate, false);
		} else if (distOpenTillDate != null) {
			displayDate = DateFormatter.formatDate(distOpenTillDate, false);
		} else if (distOpenTillDate == null && distEndDate != null) {
			displayDate = DateFormatter.formatDate(distEndDate, false);
		}
		return displayDate;
	}

	/**
	 * Mirrors closeDistributionUserWF but runs the open action and also passes openTillDate in the
	 * inputs. A null workflow id does nothing.
	 */
	@Override
	@Transactional
	public void openDistributionUserWF(Long companyId, Long distUserId, Long workflowId, String loggedInUser,
			Date openTillDate) {
		if (workflowId != null) {
			Workflow workflow = new UpraiseWorkflow(loggedInUser, companyId);

			Map<String, Object> inputs = new HashMap<>();
			inputs.put("distUserId", distUserId);
			inputs.put("companyId", companyId);
			inputs.put("loggedInUser", loggedInUser);
			inputs.put("openTillDate", openTillDate);
			try {
				workflow.doAction(workflowId, DistributionUserVo.DISTRI_USER_OPEN_ACTIVITY, inputs);
			} catch (WorkflowException e) {
				logger.error("error in openDistributionUserWF", e);
			}
		}

	}

	/**
	 * Fills userScore, reviewerScore, reviewerResponseScore and hrScore on each row as "score/max"
	 * text for the ABOUT_ONLY, MANAGER_ONLY, HR_AND_MANAGER and HR_ONLY sections. Which of them
	 * are filled depends on the viewer's role, draft flags, status, shares and response
	 * permission. It mutates the given rows and returns the same list.
	 */
	private List<DistributionUser> generateScoreRow(Long companyId, List<DistributionUser> users, Distribution dist,
			User loggedIn, Boolean hasViewResponsePermission, Boolean isMyFormPage) {

		Form form = dist.getForm();

		for (DistributionUser user : users) {
			// Called for each row with the same Form instance taken from the distribution, before
			// that row's settings are read.
			FormHelper.addObjectiveFields(companyId, user.getId(), form, isMyFormPage);
			ResponseShareConverterConfig responseShareConverterConfig = new ResponseShareConverterConfig();
			responseShareConverterConfig.setUserConverterConfig(new UserConverterConfig());
			// Loads the response with answers, section scores, and shares with their users; all
			// three are read below.
			Response response = responseDao.getResponse(companyId, user.getId(),
					new ResponseAnswerConverterConfig(), new SectionScoreConverterConfig(),
					responseShareConverterConfig, new ResponseConverterConfig());

			// Settings are parsed per row. A parse error, or a missing "en" node (Jackson get
			// returns null), throws into the catch below and skips that row.
			ObjectMapper mapper = new ObjectMapper();
			try {
				JsonNode settingsJson = mapper.readTree(form.getSettings());
				JsonNode settingsData = settingsJson.get("en");
				// Without an otherSettings node the scores are left as loaded. They are cleared
				// only in the else branch further down, when otherSettings has no "scores" key or
				// the row is in the import-objectives status.
				if (settingsData.has("otherSettings")) {
					JsonNode otherSettings = settingsData.get("otherSettings");
					if (otherSettings.has("scores") && !user.getStatus()
							.equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus())) {
						// A row with no response gets no scores set and keeps whatever it had.
						if (response != null) {
							ResponseBuilder responseBuilder = new ResponseBuilder(null, form, null, response, null);
							// The maximum per section comes from ResponseBuilder. Every branch
							// below shows a section only when its maximum is non-null and not 0.0,
							// so a section never shows as x/0.
							Map<Integer, Double> maxScoreMap = responseBuilder.getMaxScores();
							Double userMaxScore = maxScoreMap.get(FormQuestionSectionsEnum.ABOUT_ONLY.getId());
							Double reviewerMaxScore = maxScoreMap.get(FormQuestionSectionsEnum.MANAGER_ONLY.getId());
							Double rRMaxScore = maxScoreMap.get(FormQuestionSectionsEnum.HR_AND_MANAGER.getId());
							Double hrMaxScore = maxScoreMap.get(FormQuestionSectionsEnum.HR_ONLY.getId());
							boolean isResponseShared = false;

							// True when the viewer is one of the users the response is shared
							// with; several branches use it to reveal other parties' scores.
							if (!CollectionUtils.isEmpty(response.getResponseShares())) {
								for (ResponseShare share : response.getResponseShares()) {
									if (share.getUser().getId().equals(loggedIn.getId())) {

										isResponseShared = true;
										break;
									}
								}
							}

							List<SectionScore> responseScores = response.getSectionScores();
							SectionScore userScore = null;
							SectionScore reviewerScore = null;
							SectionScore hrScore = null;
							SectionScore rResScore = null;
							// Sorts section scores into the four slots by section id. If two
							// scores share a section id, the later one wins.
							if (!CollectionUtils.isEmpty(responseScores)) {
								for (SectionScore sco : responseScores) {
									if (sco.getSectionId().equals(FormQuestionSectionsEnum.ABOUT_ONLY.getId())) {
										userScore = sco;
									} else if (sco.getSectionId()
											.equals(FormQuestionSectionsEnum.MANAGER_ONLY.getId())) {
										reviewerScore = sco;
									} else if (sco.getSectionId()
											.equals(FormQuestionSectionsEnum.HR_AND_MANAGER.getId())) {
										rResScore = sco;
									} else if (sco.getSectionId().equals(FormQuestionSectionsEnum.HR_ONLY.getId())) {
										hrScore = sco;
									}
								}
							}
							// Each flag is true when any answer is still a draft written by the
							// subject, the reviewer, or the HR user. The reviewer is read without
							// a null check, while HR is guarded.
							Boolean teamMemberDraft = false;
							Boolean reviewerDraft = false;
							Boolean hrUserDraft = false;
							for (ResponseAnswer res : response.getResponseAnswers()) {
								Long responseById = res.getResponseBy();
								if (res.getIsDraft() && user.getUser().getId().equals(responseById)) {
									teamMemberDraft = true;
								}
								if (res.getIsDraft() && user.getReviewer().getId().equals(responseById)) {
									reviewerDraft = true;
								}
								if (res.getIsDraft() && user.getHrUser() != null
										&& user.getHrUser().getId().equals(responseById)) {
									hrUserDraft = true;
								}
							}
							// Only for the confidential-review template, and only when the
							// workflow is not the named shared workflow, is the subject themself
							// marked as team member. This pushes them out of the permission branch
							// into the role-based rules below.
							Boolean isTeamMember = false;
							Long workflowId = user.getWorkflowEntryId();
							if (workflowId != null && workflowId > 0) {
								WorkflowEntry workFlowEntry = workflowService.findEntryById(workflowId);

								if (FormTemplateType.CONFIDENTIAL_REVIEW.getInternalName()
										.equals(form.getFormTemplate().getInternalName()) && !"assign_to_upraise_admin_shared_user"
										.equals(workFlowEntry.getWorkflowName())) {
									isTeamMember = user.getUser().getId().equals(loggedIn.getId());
								}
							}

							// Viewers with the response-view right who are not such a team member.
							// Each section shows unless its author has a draft and the viewer is
							// someone else, or the row is reopened. For example, an admin sees the
							// subject's score only once the subject has no draft and the row is
							// not reopened.
							if (Boolean.TRUE.equals(hasViewResponsePermission) && !isTeamMember) {
								if (((teamMemberDraft && user.getUser().getId().equals(loggedIn.getId()))
										|| (!teamMemberDraft && !user.getStatus() .equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus()))) && userScore != null && (userMaxScore != null && userMaxScore.doubleValue() != 0.0)) {
									user.setUserScore(userScore.getScore() + "/" + maxScoreMap.get(FormQuestionSectionsEnum.ABOUT_ONLY.getId()));
								}
								// The reviewer draft rule governs both the manager-only score and
								// the combined HR-and-manager score.
								if ((reviewerDraft && user.getReviewer().getId().equals(loggedIn.getId()))
										|| (!reviewerDraft && !user.getStatus().equals( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus()))) {
									if (reviewerScore != null && (reviewerMaxScore != null && reviewerMaxScore.doubleValue() != 0.0)) {
										user.setReviewerScore(reviewerScore.getScore() + "/"
												+ maxScoreMap.get(FormQuestionSectionsEnum.MANAGER_ONLY.getId()));
									}
									if (rResScore != null
											&& (rRMaxScore != null && rRMaxScore.doubleValue() != 0.0)) {
										user.setReviewerResponseScore(rResScore.getScore() + "/"
												+ maxScoreMap.get(FormQuestionSectionsEnum.HR_AND_MANAGER.getId()));
									}
								}
								if (((hrUserDraft && user.getHrUser().getId().equals(loggedIn.getId()))
										|| (!hrUserDraft && !user.getStatus().equals( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus()))) && hrScore != null && (hrMaxScore != null && hrMaxScore.doubleValue() != 0.0)) {
									user.setHrScore(hrScore.getScore() + "/" + maxScoreMap.get(FormQuestionSectionsEnum.HR_ONLY.getId()));
								}
							} else {
								// Viewer is the subject: their own score shows whenever it exists.
								// The reviewer score shows at once on survey and 360 templates,
								// and on other templates only when the row is complete, or shared
								// with them and not reopened.
								if (loggedIn.getId().equals(user.getUser().getId())) {
									if (userScore != null && (userMaxScore != null && userMaxScore.doubleValue() != 0.0)) {
										user.setUserScore(userScore.getScore() + "/"
												+ maxScoreMap.get(FormQuestionSectionsEnum.ABOUT_ONLY.getId()));
									}
									if ((user.getForm().getFormTemplate().getTemplateType()
											.equals(FormTemplateType.SURVEY.getId())
											|| user.getForm().getFormTemplate().getTemplateType()
											.equals(FormTemplateType.REVIEW_360_DEGREE.getId()))
											&& reviewerScore != null
											&& (reviewerMaxScore != null && reviewerMaxScore.doubleValue() != 0.0)) {
										user.setReviewerScore(reviewerScore.getScore() + "/"
												+ maxScoreMap.get(FormQuestionSectionsEnum.MANAGER_ONLY.getId()));
									} else if ((user.getStatus().equals( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus())
											|| (isResponseShared && !user.getStatus().equals( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus())))
											&& reviewerScore != null
											&& (reviewerMaxScore != null && reviewerMaxScore.doubleValue() != 0.0)) {
										user.setReviewerScore(reviewerScore.getScore() + "/"
												+ maxScoreMap.get(FormQuestionSectionsEnum.MANAGER_ONLY.getId()));
									}
								} else if (loggedIn.getId().equals(user.getReviewer().getId())) {
									if (reviewerScore != null && (reviewerMaxScore != null && reviewerMaxScore.doubleValue() != 0.0)) {
										user.setReviewerScore(reviewerScore.getScore() + "/"
												+ maxScoreMap.get(FormQuestionSectionsEnum.MANAGER_ONLY.getId()));
									}
									if (rResScore != null
											&& (rRMaxScore != null && rRMaxScore.doubleValue() != 0.0)) {
										user.setReviewerResponseScore(rResScore.getScore() + "/"
												+ maxScoreMap.get(FormQuestionSectionsEnum.HR_AND_MANAGER.getId()));
									}
									if ((user.getStatus().equals( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus())
											|| (isResponseShared && !user.getStatus().equals( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus())))) {
										if (userScore != null && (userMaxScore != null && userMaxScore.doubleValue() != 0.0)) {
											user.setUserScore(userScore.getScore() + "/"
													+ maxScoreMap.get(FormQuestionSectionsEnum.ABOUT_ONLY.getId()));
										}
										if (!dist.getIs360Template() && user.getHrUser() != null && loggedIn.getId()
												.equals(user.getHrUser().getId())) {
											if (hrScore != null && (hrMaxScore != null && hrMaxScore.doubleValue() != 0.0)) {
												user.setHrScore(hrScore.getScore() + "/"
														+ maxScoreMap.get(FormQuestionSectionsEnum.HR_ONLY.getId()));
											}
										}
									}
								} else {
									if (!dist.getIs360Template() && user.getHrUser() != null
											&& loggedIn.getId().equals(user.getHrUser().getId())) {
										if (hrScore != null && (hrMaxScore != null && hrMaxScore.doubleValue() != 0.0)) {
											user.setHrScore(hrScore.getScore() + "/"
													+ maxScoreMap.get(FormQuestionSectionsEnum.HR_ONLY.getId()));
										}
										// Java binds && before ||, so this reads (shared and not
										// reopened) or complete. A complete row qualifies even
										// without a share.
										if (isResponseShared && !user.getStatus().equals( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus())
												|| (user.getStatus().equals( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus()))) {
											if (userScore != null && (userMaxScore != null && userMaxScore.doubleValue() != 0.0)) {
												user.setUserScore(userScore.getScore() + "/" + maxScoreMap.get(
														FormQuestionSectionsEnum.ABOUT_ONLY.getId()));
											}
											// While the row is in reviewer-draft status, the
											// reviewer and combined scores stay hidden from the HR
											// user.
											if (!user.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_DRAFT.getStatus())) {

												if (reviewerScore != null && (reviewerMaxScore != null && reviewerMaxScore.doubleValue() != 0.0)) {
													user.setReviewerScore(reviewerScore.getScore() + "/"
															+ maxScoreMap.get(FormQuestionSectionsEnum.MANAGER_ONLY.getId()));
												}
												if (rResScore != null
														&& (rRMaxScore != null && rRMaxScore.doubleValue() != 0.0)) {
													user.setReviewerResponseScore(rResScore.getScore() + "/"
															+ maxScoreMap
																	.get(FormQuestionSectionsEnum.HR_AND_MANAGER.getId()));
												}
											}
										}
									} else if (isResponseShared && !user.getStatus()
											.equals( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus())) {
										if (userScore != null && (userMaxScore != null && userMaxScore.doubleValue() != 0.0)) {
											user.setUserScore(userScore.getScore() + "/"
													+ maxScoreMap.get(FormQuestionSectionsEnum.ABOUT_ONLY.getId()));
										}
										if (!user.getStatus().equals( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_DRAFT.getStatus())) {
											if (reviewerScore != null && (reviewerMaxScore != null && reviewerMaxScore.doubleValue() != 0.0)) {
												user.setReviewerScore(reviewerScore.getScore() + "/"
														+ maxScoreMap.get(FormQuestionSectionsEnum.MANAGER_ONLY.getId()));
											}

										}
										if (user.getStatus().equals( DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus())
												&& loggedIn.isAdmin()) {
											if (rResScore != null
													&& (rRMaxScore != null && rRMaxScore.doubleValue() != 0.0)) {
												user.setReviewerResponseScore(rResScore.getScore() + "/"
														+ maxScoreMap.get(FormQuestionSectionsEnum.HR_AND_MANAGER
																.getId()));
											}
											if ((hrScore != null && (hrMaxScore != null && hrMaxScore.doubleValue() != 0.0))) {
												user.setHrScore(hrScore.getScore() + "/"
														+ maxScoreMap.get(FormQuestionSectionsEnum.HR_ONLY.getId()));
											}
										}
									}
								}
							}
						}
					} else {
						// Scores disabled in settings, or a row in import-objectives status,
						// clears all four strings so no stale values reach the caller.
						user.setUserScore(null);
						user.setReviewerScore(null);
						user.setReviewerResponseScore(null);
						user.setHrScore(null);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return users;

	}

	@Override
	@Transactional
	public TodoSearchResults getFormsTodo(Long companyId, PageRequest req, DistributionUserFilter filter,
			TodoSearchResults response) {
		// Room left out of a combined list of 10 to-dos, after items other sources have already
		// added to the response.
		int limit = 10 - response.getTodos().size();
		DistributionConverterConfig distConverterConfig = new DistributionConverterConfig();
		distConverterConfig.setFormConverterConfig(new FormConverterConfig());
		// The true flag switches the listing query into its to-do form; the page of distributions
		// comes from the caller's request.
		Page<Distribution> distributions = dao.getFormListingContent(companyId, req, filter, distConverterConfig, true);
		List<Distribution> list = distributions.getContent();
		List<TodoItem<DistributionUser>> todoList = new ArrayList<>();
		DistributionUserConverterConfig distUserConverterConfig = new DistributionUserConverterConfig();
		distUserConverterConfig.setFormConverterConfig(new FormConverterConfig());
		// Each distribution is asked for its first startAt+limit rows. Enough rows are fetched to
		// skip the startAt already shown and still fill the remaining room.
		PageRequest distUsersReq = PageRequest.of(0, filter.getStartAt().intValue() + limit);
		// Counts rows across all distributions, so the startAt offset applies to the combined
		// sequence, not per distribution.
		int index = 0;

		for (Distribution dist : list) {
			Page<DistributionUser> distUsersPage = dao.getMyFormsDistUsers(dist.getId(), filter, distUsersReq, true,
					distUserConverterConfig);
			List<DistributionUser> dUsers = distUsersPage.getContent();
			// LinkedHashSet drops rows that are equal per equals() and keeps the query order.
			Set<DistributionUser> distUsers = new LinkedHashSet<>(dUsers);
			for (DistributionUser distUser : distUsers) {
				if (todoList.size() >= limit) {
					break;
				}
				// Example: with startAt 5 and 3 existing to-dos, limit is 7. The first 5 rows
				// across all distributions are skipped and the next 7 are added.
				if (index >= filter.getStartAt()) {
					// The row is converted to a value object whose label joins the distribution
					// title and form name, and whose form is cleared so the to-do carries no form
					// payload.
					DistributionUserVo distUserVo = DistributionUserVo.populate(distUser);
					distUserVo.setDistFormName(dist.getTitle() + " / " + dist.getForm().getName());
					distUserVo.setForm(null);
					TodoItem<DistributionUser> item = new TodoItem<DistributionUser>(SearchEntityEnum.FORM.getType(),
							distUserVo);
					todoList.add(item);
				}
				index++;
			}

		}
		// The next call resumes from startAt plus the number added here, such as 5 + 7 = 12 in the
		// example above.
		response.setStartIndex(filter.getStartAt().intValue() + todoList.size());
		response.getTodos().addAll(todoList);
		return response;
	}
	
	@Override
	@Transactional
	public Page<DistributionUser> getMyFormsDistUsers(Long companyId, Long distributionId, DistributionUserFilter filter,
			PageRequest pageable) {

		// The form is loaded with template and fields because generateScoreRow and the
		// value-object conversion read them.
		DistributionConverterConfig distConverterConfig = new DistributionConverterConfig();
		FormConverterConfig formConverterConfig = new FormConverterConfig();
		formConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
		formConverterConfig.setFieldConverterConfig(new FieldConverterConfig());
		distConverterConfig.setFormConverterConfig(formConverterConfig);

		Distribution distribution = distDao.findById(companyId, distributionId, false, distConverterConfig);
		// An unknown distribution returns an empty page instead of failing.
		if (distribution == null) {
			return new PageImpl<>(new ArrayList<>(), pageable, 0L);
		}
		// The value object is passed on as the Distribution for scoring and as the source of 360
		// anonymity and due-date data.
		DistributionVo dist = DistributionVo.populate(distribution);

		UserConverterConfig userConverterConfig = new UserConverterConfig();
		userConverterConfig.setRoleConverterConfig(new RoleConverterConfig());

		// Reloads the viewer from the filter's account id with roles, because the permission check
		// and generateScoreRow need a User entity, not the filter's UserVo.
		User loggedIn = userDao.findByAccountId(filter.getLoggedIn().getCompanyId(),
				filter.getLoggedIn().getAccountId(), userConverterConfig);
		
		DistributionUserConverterConfig distUserConverterConfig = new DistributionUserConverterConfig();
		FormConverterConfig frmConverterConfig = new FormConverterConfig();
		frmConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
		distUserConverterConfig.setFormConverterConfig(frmConverterConfig);
		distUserConverterConfig.setWorkflowEntryIdConverterConfig(new WorkflowConverterConfig());
		distUserConverterConfig.setUserConverterConfig(new UserConverterConfig());
		distUserConverterConfig.setReviewerConverterConfig(new UserConverterConfig());
		distUserConverterConfig.setAssignedToUserConverterConfig(new UserConverterConfig());
		distUserConverterConfig.setHrUserConverterConfig(new UserConverterConfig());
		
		Page<DistributionUser> dUsers = dao.getMyFormsDistUsers(distributionId, filter, pageable, false, distUserConverterConfig);
		boolean hasViewResponsePermission = FormPermission.hasViewDistributionResponsePermission(loggedIn, dist);
		// True marks the my-forms page for FormHelper.addObjectiveFields; the scores are written
		// into the page content in place.
		generateScoreRow(companyId, dUsers.getContent(), dist, loggedIn, hasViewResponsePermission, true);
		// The due date shown per row follows getDisplayOpenTillDate's order: the row date, then
		// the distribution open-till, then the end date.
		dUsers.getContent().stream()
				.forEach(distUser -> distUser.setDisplayOpenTillDate(getDisplayOpenTillDate(distUser.getOpenTill(),
						distribution.getOpenTill(), distribution.getEndDate())));
		// For 360 templates each row gets a wrapper. People the viewer may not see are anonymized
		// there, and the row's own user links are then cleared, so identities reach the caller
		// only through the wrapper.
		if (dist.getIs360Template()) {
			final UserVo currentUser = filter.getLoggedIn();
			boolean isUserManager = distDao.isUserManagerInDistribution(companyId, dist.getId(), currentUser.getId());
			dUsers.getContent().stream().forEach(distUser -> {
				final User user = distUser.getUser();
				final User reviewer = distUser.getReviewer();
				final DistributionUserWrapperVo wrapper = new DistributionUserWrapperVo(user);
				wrapper.setUserId(user.getId());
				wrapper.setType360wrapper(true);
				wrapper.setReviewer(reviewer);
				wrapper.setIsReviewerAnonymous(isUserManager, currentUser, dist, true);
				wrapper.setIsReviewerTypeAnonymous(isUserManager, currentUser, dist, true);
				// Rows with their own open-till use the date fallback; otherwise the distribution
				// value object's display due date is shown.
				wrapper.setDisplayDueDate(distUser.getOpenTill() != null
							? getDisplayOpenTillDate(distUser.getOpenTill(), dist.getOpenTill(), dist.getEndDate())
							: dist.getDisplayDueDate());

				// The reviewer and assignee are replaced by getAnonymous() only when anonymity
				// applies and they are not the viewer; otherwise the real user is kept.
				if (wrapper.isReviewerAnonymous() && distUser.getReviewer() != null
						&& !currentUser.getId().equals(distUser.getReviewer().getId())) {
						wrapper.setReviewer(distUser.getReviewer().getAnonymous());
				} else {
					wrapper.setReviewer(distUser.getReviewer());
				}
				if (wrapper.isReviewerAnonymous() && distUser.getAssignedToUser() != null
						&& !currentUser.getId().equals(distUser.getAssignedToUser().getId())) {
						wrapper.setAssignedToUser(distUser.getAssignedToUser().getAnonymous());
				} else {
					wrapper.setAssignedToUser(distUser.getAssignedToUser());
				}
				// Clearing these fields means the anonymized reviewer cannot be read back from the
				// row itself.
				distUser.setAssignedToUser(null);
				distUser.setReviewer(null);
				distUser.setUser(null);
				distUser.setHrUser(null);
				distUser.setDistUserWrapper(wrapper);
			});
		}
		return dUsers;
	}
	
	@Override
	public List<Activity> getHistoryLogs(Long companyId, Long distributionUserId, Long distributionId) {
		// Activity entries for one row, filtered by both row id and distribution id in the DAO.
		return dao.getHistoryLogs(companyId, distributionUserId, distributionId);
	}

	/**
	 * Adds ERR_MSG_PERMISSION to the response unless the viewer passes
	 * hasViewResponsePagePermission and the form template is self-and-manager or 360-degree. Rows
	 * of any other template type are always refused.
	 */
	private void validateDistributionUser(Long companyId, User loggedInUser, DistributionUser distributionUser,
			ServiceResponse<?> response) {
		Distribution dist = distDao.findById(companyId, distributionUser.getDistribution().getId(), false,
				getDistributionConverterConfig());
		boolean isManagerInDistUser = false;
		if (FormTemplateType.REVIEW_360_DEGREE.getInternalName()
				.equals(dist.getForm().getFormTemplate().getInternalName())) {
			// Only for 360 templates does it ask DistributionService whether the viewer manages
			// this row's subject; other templates keep the manager flag false.
			DistributionService distributionService = BeanCreator.getBean(DistributionService.class);
			isManagerInDistUser = distributionService.isUserManagerInDistributionUser(companyId, dist.getId(),
					loggedInUser.getId(), distributionUser.getUser().getId());

		}
		if (!hasViewResponsePagePermission(companyId, loggedInUser, dist, isManagerInDistUser,
				distributionUser.getId())
				|| !(FormTemplateType.REVIEW_SELF_AND_MANAGER.getInternalName()
						.equals(dist.getForm().getFormTemplate().getInternalName())
						|| FormTemplateType.REVIEW_360_DEGREE.getInternalName()
								.equals(dist.getForm().getFormTemplate().getInternalName()))) {
			response.addErrorMessage(i18n.getText(ERR_MSG_PERMISSION));
		}
	}

	/**
	 * Grants access if the viewer is an admin, has row-level access, manages the subject in a 360
	 * review, or holds the distribution's response-view right. Checks short-circuit in that order,
	 * so the access query runs only for non-admins.
	 */
	private boolean hasViewResponsePagePermission(Long companyId, User loggedInUser, Distribution dist,
			boolean isManagerInDistUser, Long distUserId) {
		return Boolean.TRUE.equals(loggedInUser.isAdmin())
				|| Boolean.TRUE.equals(hasAccess(companyId, distUserId, loggedInUser.getId()))
				|| Boolean.TRUE.equals(isManagerInDistUser)
				|| FormPermission.hasViewDistributionResponsePermission(loggedInUser, dist);
	}

	/**
	 * Editor markup with no real text, as judged by CommonUtils, counts as blank and adds a field
	 * error on "comment".
	 */
	private void validateAddCommentForm(DistributionUserCommentVo distributionUserCommentVo,
			ServiceResponse<DistributionUserComment> response) {

		boolean isBlank = CommonUtils.checkIsEditorInputBlank(distributionUserCommentVo.getComment());
		if (isBlank) {
			response.addError("comment", i18n.getText(ERR_MSG_FIELD_IS_REQUIRED));
		}
	}

	@Override
	@Transactional
	public ServiceResponse<DistributionUserComment> addComment(Long companyId, User loggedInUser, Long distUserId,
			DistributionUserCommentVo distributionUserCommentVo) {
		// Access is checked before content, so an unauthorized caller gets the permission error
		// even when the text is also blank.
		ServiceResponse<DistributionUserComment> response = ServiceResponse.createInstance();
		DistributionUser distributionUser = getDistributionUser(companyId, distUserId);

		if (distributionUser != null) {
			validateDistributionUser(companyId, loggedInUser, distributionUser, response);
			if (response.hasAnyErrors()) {
				return response;
			}
			validateAddCommentForm(distributionUserCommentVo, response);
			if (response.hasAnyErrors()) {
				return response;
			}
			// Only the author id is set on the comment; the caller's value object is changed in
			// place with the row id and author.
			UserVo userVo = new UserVo();
			userVo.setId(loggedInUser.getId());

			distributionUserCommentVo.setDistributionUserId(distUserId);
			distributionUserCommentVo.setUser(userVo);

			DistributionUserComment distributionUserComment = distributionUserCommentService.create(companyId,
					distributionUserCommentVo);
			response.setInstance(distributionUserComment);

			// Notification follows the save, using the submitted text, so users tagged in it are
			// notified.
			publishFormCommentEvent(companyId, distributionUserCommentVo.getComment(), distributionUser, loggedInUser,
					EventEnum.FORM_COMMENT_ADDED.getId());
		} else {
			// An unknown row id gives a not-found message, unlike hasViewResponsePage, which
			// returns true for it.
			response.addErrorMessage(i18n.getText(DIST_USER_NOT_EXIST));
		}

		return response;
	}

	/**
	 * Recipients are tagged users that exist in the company, the subject, the reviewer and the HR
	 * user (ids above 0), and every user the response is shared with. The set removes duplicates,
	 * and the acting user is removed last. For example, a reviewer tagging the subject notifies
	 * the subject once, plus HR and shares, but not themself.
	 */
	private void publishFormCommentEvent(Long companyId, String comment, DistributionUser distributionUser,
			User loggedInUser, Long eventId) {
		Set<Long> distinctList = new HashSet<>();
		addTaggedUser(companyId, comment, distinctList);
		if (distributionUser.getUser() != null && distributionUser.getUser().getId() > 0) {
			distinctList.add(distributionUser.getUser().getId());
		}
		if (distributionUser.getReviewer() != null && distributionUser.getReviewer().getId() > 0) {
			distinctList.add(distributionUser.getReviewer().getId());
		}
		if (distributionUser.getHrUser() != null && distributionUser.getHrUser().getId() > 0) {
			distinctList.add(distributionUser.getHrUser().getId());
		}
		addSharedUsers(companyId, distributionUser.getId(), distinctList);
		List<Long> list = new ArrayList<>();
		// Removing the actor after all additions keeps them out even when they were tagged or are
		// a share recipient.
		distinctList.remove(loggedInUser.getId());
		list.addAll(distinctList);
		FormCommentNotificationEvent event = new FormCommentNotificationEvent(companyId, distributionUser, comment,
				loggedInUser, list, eventId);

		eventPublisher.publishEvent(event);
	}

	private void addSharedUsers(Long companyId, Long distUserId, Set<Long> distinctList) {
		ResponseShareConverterConfig responseShareConverterConfig = new ResponseShareConverterConfig();
		responseShareConverterConfig.setUserConverterConfig(new UserConverterConfig());
		// Null answer and section-score configs load only the shares and their users, which is all
		// this needs.
		Response formResponse = responseDao.getResponse(companyId, distUserId, null, null,
				responseShareConverterConfig, new ResponseConverterConfig());
		if (formResponse != null && formResponse.getResponseShares() != null) {
			for (ResponseShare responseShare : formResponse.getResponseShares()) {
				if (responseShare.getUser() != null && responseShare.getUser().getId() > 0) {
					distinctList.add(responseShare.getUser().getId());
				}
			}
		}
	}

	/**
	 * Ids are read from the comment text, and only those that userService finds in the company are
	 * added; unknown ids are dropped.
	 */
	private void addTaggedUser(Long companyId, String comment, Set<Long> distinctList) {
		List<Long> taggedUsers = CommonUtils.getTaggedUsers(comment);
		if (!taggedUsers.isEmpty()) {
			UserFilter userFilter = UserFilter.init().ids(new ArrayList<>(taggedUsers)).build();
			// A single page of Integer.MAX_VALUE returns every tagged user in one call.
			Pageable page = PageRequest.of(0, Integer.MAX_VALUE);
			final List<User> taggedU = userService.findAll(companyId, userFilter, page, null).getContent();
			if (!taggedU.isEmpty()) {
				for (User user : taggedU) {
					distinctList.add(user.getId());
				}
			}
		}
	}

	/**
	 * Loads the distribution, subject, reviewer, HR user and form with template.
	 * validateDistributionUser and publishFormCommentEvent read these links.
	 */
	private DistributionUser getDistributionUser(Long companyId, Long distUserId) {
		DistributionUserConverterConfig distributionUserConverterConfig = new DistributionUserConverterConfig();
		distributionUserConverterConfig.setDistributionConverterConfig(new DistributionConverterConfig());
		distributionUserConverterConfig.setUserConverterConfig(new UserConverterConfig());
		distributionUserConverterConfig.setReviewerConverterConfig(new UserConverterConfig());
		distributionUserConverterConfig.setHrUserConverterConfig(new UserConverterConfig());
		FormConverterConfig formConverterConfig = new FormConverterConfig();
		formConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
		distributionUserConverterConfig.setFormConverterConfig(formConverterConfig);
		return dao.findById(companyId, distUserId, distributionUserConverterConfig);
	}

	@Override
	@Transactional
	public ServiceResponse<DistributionUserComment> updateComment(Long companyId, Long distUserId, Long commentId,
			User loggedInUser, DistributionUserCommentVo distributionUserCommentVo) {
		ServiceResponse<DistributionUserComment> commentResponse = ServiceResponse.createInstance();
		DistributionUser distributionUser = getDistributionUser(companyId, distUserId);

		if (distributionUser != null) {
			validateDistributionUser(companyId, loggedInUser, distributionUser, commentResponse);
			if (commentResponse.hasAnyErrors()) {
				return commentResponse;
			}
			// The comment must belong to this distribution user; an id from another row is treated
			// as invalid.
			Optional<DistributionUserComment> distributionUserCommentOptional = distributionUserCommentService
					.findByIdAndDistUserId(companyId, commentId, distUserId);
			if (!distributionUserCommentOptional.isPresent()) {
				commentResponse.addErrorMessage(i18n.getText(ERR_MSG_INVALID_COMMENT));
				return commentResponse;
			}
			DistributionUserComment comment = distributionUserCommentOptional.get();
			// Only the author may edit; after the row access check, this second check refuses
			// everyone else with the permission error.
			if (!comment.getUser().getId().equals(loggedInUser.getId())) {
				commentResponse.addErrorMessage(i18n.getText(ERR_MSG_PERMISSION));
				return commentResponse;
			}

			validateAddCommentForm(distributionUserCommentVo, commentResponse);
			if (commentResponse.hasAnyErrors()) {
				return commentResponse;
			}
			// The path ids overwrite whatever ids the submitted value object carried.
			distributionUserCommentVo.setDistributionUserId(distUserId);
			distributionUserCommentVo.setId(commentId);

			DistributionUserComment leaveApplicationComment = distributionUserCommentService.update(companyId,
					distributionUserCommentVo);
			commentResponse.setInstance(leaveApplicationComment);

			// The edited text is sent, so users newly tagged in the edit are notified.
			publishFormCommentEvent(companyId, distributionUserCommentVo.getComment(), distributionUser, loggedInUser,
					EventEnum.FORM_COMMENT_EDITED.getId());

		} else {
			commentResponse.addErrorMessage(i18n.getText(DIST_USER_NOT_EXIST));
		}

		return commentResponse;
	}

	@Override
	@Transactional
	public ServiceResponse<Boolean> deleteComment(Long companyId, Long commentId, Long distUserId, User loggedInUser) {
		ServiceResponse<Boolean> deleteCommentResponse = ServiceResponse.createInstance();
		DistributionUser distributionUser = getDistributionUser(companyId, distUserId);

		if (distributionUser != null) {
			validateDistributionUser(companyId, loggedInUser, distributionUser, deleteCommentResponse);
			if (deleteCommentResponse.hasAnyErrors()) {
				return deleteCommentResponse;
			}
			Optional<DistributionUserComment> distributionUserCommentOpt = distributionUserCommentService
					.findByIdAndDistUserId(companyId, commentId, distUserId);
			if (!distributionUserCommentOpt.isPresent()) {
				deleteCommentResponse.addErrorMessage(i18n.getText(ERR_MSG_INVALID_COMMENT));
				return deleteCommentResponse;
			}
			DistributionUserComment comment = distributionUserCommentOpt.get();
			// As with editing, only the author may delete the comment.
			if (!comment.getUser().getId().equals(loggedInUser.getId())) {
				deleteCommentResponse.addErrorMessage(i18n.getText(ERR_MSG_PERMISSION));
				return deleteCommentResponse;
			}
			// The text is kept before deletion because the event needs it to find tagged users
			// afterwards.
			String commentStr = comment.getComment();
			distributionUserCommentService.delete(companyId, commentId, distUserId);
			deleteCommentResponse.setInstance(Boolean.TRUE);
			publishFormCommentEvent(companyId, commentStr, distributionUser, loggedInUser,
					EventEnum.FORM_COMMENT_DELETED.getId());
		} else {
			deleteCommentResponse.addErrorMessage(i18n.getText(DIST_USER_NOT_EXIST));
		}

		return deleteCommentResponse;
	}

	@Override
	public DistributionUser addNewDistributionUser(Long companyId, DistributionUser distributionUser,
			Distribution distribution, DistributionVo distributionVo) {
		// Plain delegation, run without this class's own transaction annotation.
		return dao.addNewDistributionUser(companyId, distributionUser, distribution, distributionVo);
	}
}
