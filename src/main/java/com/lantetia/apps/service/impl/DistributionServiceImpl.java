/*
 * Service for form distributions: it saves drafts, sends them now or on a schedule, closes,
 * reopens and extends them, and adds users to them. Every save goes through validate and then
 * save. save writes the distribution through the DAO and then its users and reminders through
 * DistributionUserService. Create, update, distribute, schedule, close, open and extend each
 * publish an ActivityEvent. Sending starts one OSWorkflow entry per distribution user, either
 * through a one-time scheduler job (distribute) or directly, when a scheduled distribution turns
 * active in updateDistribution or when a user is added to an active one. Errors come back on a
 * ServiceResponse as localised text, not as exceptions.
 */
package com.lantetia.apps.service.impl;

import com.lantetia.apps.converter.config.DistributionConverterConfig;
import com.lantetia.apps.converter.config.DistributionReminderConverterConfig;
import com.lantetia.apps.converter.config.DistributionUserConverterConfig;
import com.lantetia.apps.converter.config.FieldConverterConfig;
import com.lantetia.apps.converter.config.FormConverterConfig;
import com.lantetia.apps.converter.config.FormTemplateConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.WorkflowConverterConfig;
import com.lantetia.apps.enums.ActivityTypeEnum;
import com.lantetia.apps.enums.DistributionStatusEnum;
import com.lantetia.apps.enums.EntityTypeEnum;
import com.lantetia.apps.event.ActivityEvent;
import com.lantetia.apps.persistence.dao.distribution.DistributionDao;
import com.lantetia.apps.persistence.dao.form.FormDao;
import com.lantetia.apps.persistence.dao.workflow.WorkflowDao;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionFilter;
import com.lantetia.apps.persistence.entity.distribution.DistributionReminder;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.persistence.entity.workflow.Workflow;
import com.lantetia.apps.service.DistributionService;
import com.lantetia.apps.service.DistributionUserService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.LicenseService;
import com.lantetia.apps.service.common.ServiceResponse;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.event.EventPublisherService;
import com.lantetia.apps.service.scheduler.DistributionSchedulerService;
import com.lantetia.apps.service.workflow.UpraiseWorkflow;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.util.FormPermission;
import com.lantetia.apps.vo.DistributionUserVo;
import com.lantetia.apps.vo.DistributionUserWrapperVo;
import com.lantetia.apps.vo.DistributionVo;
import com.lantetia.apps.vo.FormTemplateSettings;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.activity.ActivityVo;
import com.opensymphony.workflow.WorkflowException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DistributionServiceImpl implements DistributionService {

	private static final Logger logger = LoggerFactory.getLogger(DistributionServiceImpl.class);

	/**
	 * Message keys passed to i18n.getText; the response carries the resolved text, not the key.
	 */
	private static final String ERR_MSG_PERMISSION = "com.lantetia.apps.forms.view.dist.permission.error";
	private static final String ERR_MSG_FIELD_IS_REQUIRED = "com.lantetia.apps.core.field.is.required";
	private static final String ERR_MSG_PAST_DATE = "com.lantetia.apps.service.distribution.past.date.error";
	private static final String ERR_MSG_DIST_NOT_FOUND = "com.lantetia.apps.core.service.dist.not.found";
	private static final String ERR_MSG_FORM_NOT_FOUND = "com.lantetia.apps.core.service.form.not.exist";
	private static final String ERR_MSG_LICENSE_EVAL = "com.lantetia.apps.forms.distribution.license.eval.limit.msg";

	/** Distributions an evaluation licence allows (the same limit as profile attributes). */
	private static final long EVAL_DISTRIBUTION_LIMIT = 15;

	/** The initial action "Distribute" of every form workflow descriptor (/workflow/001_*.xml). */
	private static final int WF_DISTRIBUTE_ACTION = 1;

	private final DistributionDao<Distribution> dao;
	private final DistributionUserService distributionUserService;
	private final FormDao<Form> formDao;
	private final WorkflowDao<Workflow> workflowDao;
	private final UserService userService;
	private final LicenseService licenseService;
	private final I18n i18n;
	private final EventPublisherService eventPublisher;

	@Inject
	public DistributionServiceImpl(DistributionDao<Distribution> dao, DistributionUserService distributionUserService,
			FormDao<Form> formDao, WorkflowDao<Workflow> workflowDao, UserService userService,
			LicenseService licenseService, I18n i18n, EventPublisherService eventPublisher) {
		this.dao = dao;
		this.distributionUserService = distributionUserService;
		this.formDao = formDao;
		this.workflowDao = workflowDao;
		this.userService = userService;
		this.licenseService = licenseService;
		this.i18n = i18n;
		this.eventPublisher = eventPublisher;
	}

	@Transactional
	@Override
	public Page<Distribution> findAll(Long companyId, User loggedInUser, Pageable pageable, DistributionFilter filter,
			Boolean includeArchived, DistributionConverterConfig converterConfig) throws ParseException {
		// Without an explicit status filter, archived distributions are listed only on request.
		if (!Boolean.TRUE.equals(includeArchived) && CollectionUtils.isEmpty(filter.getStatusIds())) {
			// Example: with no status ids and includeArchived null or false, the filter gets every
			// DistributionStatusEnum status except DISTRIBUTION_ARCHIVE. A status list the caller
			// supplied is left alone. The caller's filter object is modified.
			List<Integer> statuses = new ArrayList<>();
			for (DistributionStatusEnum status : DistributionStatusEnum.values()) {
				if (status != DistributionStatusEnum.DISTRIBUTION_ARCHIVE) {
					statuses.add(status.getStatus().intValue());
				}
			}
			filter.setStatusIds(statuses);
		}
		Page<Distribution> page = dao.findAll(companyId, pageable, filter, converterConfig);
		// Each row gets the caller's view, response-view and delete flags from setPermissions.
		for (Distribution dist : page.getContent()) {
			setPermissions(loggedInUser, dist);
		}
		return page;
	}

	@Transactional
	@Override
	public Page<Distribution> findAll(Long companyId, Pageable pageable, DistributionFilter filter) throws ParseException {
		// Unlike the overload above, there is no archive default and no permission flags, and the
		// converter config is empty.
		return dao.findAll(companyId, pageable, filter, new DistributionConverterConfig());
	}

	@Transactional
	@Override
	public ServiceResponse<Distribution> create(Long companyId, DistributionVo distributionVo, UserVo userVo) {
		ServiceResponse<Distribution> response = ServiceResponse.createInstance();
		validate(companyId, distributionVo, userVo, response);
		if (!response.hasAnyErrors()) {
			// Decided before save, because save writes the new id back onto the vo; a check made
			// afterwards would always see an existing id.
			boolean isNew = distributionVo.getId() == null || distributionVo.getId() <= 0;
			Distribution distribution = save(companyId, distributionVo);
			createActivity(companyId, distribution.getId(), userVo,
					isNew ? ActivityTypeEnum.DISTRIBUTION_CREATE : ActivityTypeEnum.DISTRIBUTION_UPDATE);
			response.setInstance(distribution);
		}
		return response;
	}

	@Transactional
	@Override
	public ServiceResponse<Distribution> update(Long companyId, DistributionVo distributionVo, UserVo userVo) {
		ServiceResponse<Distribution> response = ServiceResponse.createInstance();
		validate(companyId, distributionVo, userVo, response);
		if (!response.hasAnyErrors()) {
			// Same as create, except the activity is always DISTRIBUTION_UPDATE, even when the vo
			// has no id and save creates a new distribution.
			Distribution distribution = save(companyId, distributionVo);
			createActivity(companyId, distribution.getId(), userVo, ActivityTypeEnum.DISTRIBUTION_UPDATE);
			response.setInstance(distribution);
		}
		return response;
	}

	/**
	 * Sends the distribution now: it is saved as active from today and the workflow entries of
	 * its users are created by a one-time job.
	 */
	@Transactional
	@Override
	public ServiceResponse<Distribution> distribute(Long companyId, DistributionVo distributionVo, UserVo userVo) {
		ServiceResponse<Distribution> response = ServiceResponse.createInstance();
		validate(companyId, distributionVo, userVo, response);
		// Runs even when validate has already failed, so the errors of both checks are reported in
		// one response.
		validateForDistribution(distributionVo, response);
		if (!response.hasAnyErrors()) {
			// The start is set to now and any schedule date is cleared, so a distribution that was
			// scheduled is sent at once instead.
			distributionVo.setStartDate(new Date());
			distributionVo.setScheduleDate(null);
			// With auto-close on, the distribution stays open only until its due date.
			if (Boolean.TRUE.equals(distributionVo.getIsAutoClose())) {
				distributionVo.setOpenTill(distributionVo.getEndDate());
			}
			Distribution distribution = save(companyId, distributionVo);
			createActivity(companyId, distribution.getId(), userVo, ActivityTypeEnum.DISTRIBUTION_DISTRIBUTE);
			// Entry creation is handed to a one-time job with the sender's id, rather than done in
			// this transaction.
			getSchedulerService().workflowEntryCreationOneTimeJob(companyId, distribution.getId(), userVo.getId());
			response.setInstance(distribution);
		}
		return response;
	}

	/**
	 * Saves the distribution as scheduled; the daily instance-level job activates it on its
	 * schedule date (see updateDistribution).
	 */
	@Transactional
	@Override
	public ServiceResponse<Distribution> schedule(Long companyId, DistributionVo distributionVo, UserVo userVo) {
		ServiceResponse<Distribution> response = ServiceResponse.createInstance();
		validate(companyId, distributionVo, userVo, response);
		validateForDistribution(distributionVo, response);
		// Checked after the shared validations, so a missing or past schedule date is reported
		// together with the other errors.
		if (distributionVo.getScheduleDate() == null) {
			response.addError(DistributionVo.UI_PARAM_SCHEDULE_DATE, i18n.getText(ERR_MSG_FIELD_IS_REQUIRED));
		} else if (isPastDay(distributionVo.getScheduleDate())) {
			response.addError(DistributionVo.UI_PARAM_SCHEDULE_DATE, i18n.getText(ERR_MSG_PAST_DATE));
		}
		if (!response.hasAnyErrors()) {
			// Unlike distribute, open-till is not set from the end date here, even with auto-close
			// on.
			distributionVo.setStartDate(distributionVo.getScheduleDate());
			Distribution distribution = save(companyId, distributionVo);
			createActivity(companyId, distribution.getId(), userVo, ActivityTypeEnum.DISTRIBUTION_SCHEDULE);
			response.setInstance(distribution);
		}
		return response;
	}

	@Override
	public boolean isUserManagerInDistribution(Long companyId, Long distributionId, Long userId) {
		return dao.isUserManagerInDistribution(companyId, distributionId, userId);
	}

	@Override
	public boolean isUserManagerInDistributionUser(Long companyId, Long distributionId, Long userId, Long distUserId) {
		return dao.isUserManagerInDistributionUser(companyId, distributionId, userId, distUserId);
	}

	@Deprecated
	@Override
	public Distribution findByDistUserId(Long companyId, Long distUserId) {
		return dao.findByDistUserId(companyId, distUserId);
	}

	@Override
	public Distribution findByDistUserId(Long companyId, Long distUserId, DistributionConverterConfig converterConfig) {
		return dao.findByDistUserId(companyId, distUserId, converterConfig);
	}

	@Deprecated
	@Override
	public Optional<Distribution> findById(Long companyId, Long distributionId, boolean withDetails) {
		return Optional.ofNullable(dao.findById(companyId, distributionId, withDetails));
	}

	@Override
	public Optional<Distribution> findById(Long companyId, Long distributionId, boolean withDetails,
			DistributionConverterConfig converterConfig) {
		Distribution dist = dao.findById(companyId, distributionId, withDetails, converterConfig);
		// A DAO object without an id counts as not found, so callers get an empty Optional instead
		// of a blank distribution.
		return (dist == null || dist.getId() == null) ? Optional.empty() : Optional.of(dist);
	}

	@Override
	public ServiceResponse<Distribution> findById(Long companyId, User loggedInUser, Long id, boolean withDetails) {
		ServiceResponse<Distribution> response = ServiceResponse.createInstance();
		// A missing or deleted distribution returns the response with the not-found message and no
		// instance.
		Distribution dist = getDistribution(companyId, id, withDetails, response);
		if (dist == null) {
			return response;
		}
		if (!FormPermission.hasViewDistributionPermission(loggedInUser, dist)) {
			return response.addErrorMessage(i18n.getText(ERR_MSG_PERMISSION));
		}
		setPermissions(loggedInUser, dist);
		// The 360 wrappers are built only for a detailed load that is a DistributionVo. Each
		// wrapper's distribution is set to null, so no wrapper points back at the dist that holds
		// it.
		if (withDetails && dist.getIs360Template() && dist instanceof DistributionVo) {
			List<DistributionUserWrapperVo> wrappers = DistributionService.build360Wrappers(dist);
			wrappers.forEach(wrapper -> wrapper.setDistribution(null));
			((DistributionVo) dist).setDistUserWrapper(wrappers);
		}
		return response.setInstance(dist);
	}

	@Override
	public List<DistributionReminder> findReminders(Long companyId, Long distributionId,
			DistributionReminderConverterConfig converterConfig) {
		throw new UnsupportedOperationException("findReminders");
	}

	@Transactional
	@Override
	public void updateDistributionStatus(Long companyId, Long distributionId, Long statusId) {
		// Writes the status only; unlike closeDistribution, no activity is published and no job is
		// scheduled.
		dao.updateDistributionStatus(companyId, distributionId, statusId);
	}

	@Override
	public FormTemplateSettings getSectionsByDistUserId(Long distUserId) {
		throw new UnsupportedOperationException("getSectionsByDistUserId");
	}

	@Override
	public List<Distribution> getPastDatedDistributions(Long companyId, Long status, Date date) {
		return dao.getPastDatedDistributions(companyId, status, date);
	}

	/**
	 * Saves a distribution the system changed. A scheduled distribution that turns active here is
	 * distributed: its users get their workflow entries on behalf of its creator.
	 */
	@Transactional
	@Override
	public void updateDistribution(Long companyId, Distribution distribution) {
		// Decided before the DAO write: only an active distribution that checkDistributed reports
		// as not yet distributed counts as being sent now.
		boolean distributesNow = DistributionStatusEnum.DISTRIBUTION_ACTIVE.getStatus().equals(distribution.getStatus())
				&& !dao.checkDistributed(companyId, distribution.getId());
		dao.updateDistribution(companyId, distribution);
		if (distributesNow) {
			// Entries are made on behalf of the creator, found by account id. Without the creator
			// the save stands, but no workflow starts.
			User creator = userService.findByAccountId(companyId, distribution.getCreatedBy(), new UserConverterConfig());
			if (creator == null) {
				logger.error("Creator {} of distribution {} not found; no workflow entries created",
						distribution.getCreatedBy(), distribution.getId());
				return;
			}
			UserVo creatorVo = UserVo.populate(creator);
			// A null actor makes the activity carry no user id.
			createActivity(companyId, distribution.getId(), null, ActivityTypeEnum.DISTRIBUTION_DISTRIBUTE);
			// Users are taken from the distribution object as given; any that already have a
			// workflow entry are skipped by createWorkflowEntries.
			createWorkflowEntries(distribution.getDistributionUsers(), distribution, creatorVo);
		}
	}

	@Transactional
	@Override
	public ServiceResponse<Distribution> extendDistributionDate(Long companyId, User loggedInUser, Long distributionId,
			Date newDate) {
		ServiceResponse<Distribution> response = ServiceResponse.createInstance();
		Distribution dist = getManagedDistribution(companyId, loggedInUser, distributionId, response);
		if (dist == null) {
			return response;
		}
		// The date checks come after the lookup, so an unknown or forbidden distribution reports
		// that error first.
		if (newDate == null) {
			return response.addError(DistributionVo.UI_PARAM_END_DATE, i18n.getText(ERR_MSG_FIELD_IS_REQUIRED));
		}
		if (isPastDay(newDate)) {
			return response.addError(DistributionVo.UI_PARAM_END_DATE, i18n.getText(ERR_MSG_PAST_DATE));
		}
		// Saved from the distribution as loaded (with its workflow), which the update keeps.
		dist.setEndDate(newDate);
		// Open-till follows the new end date, so the distribution stays open through it.
		dist.setOpenTill(newDate);
		dist.setModifiedBy(loggedInUser.getAccountId());
		dao.updateDistribution(companyId, dist);
		// Users still open follow the new due date, so the daily close job does not close them at
		// the old one.
		for (DistributionUser du : distributionUserService.findByDistributionId(companyId, distributionId,
				new DistributionUserConverterConfig())) {
			// Closed users keep their old open-till; a null closed flag counts as open.
			if (!Boolean.TRUE.equals(du.isClosed())) {
				du.setOpenTill(newDate);
				distributionUserService.updateDistributionUser(companyId, du);
			}
		}
		createActivity(companyId, distributionId, loggedInUser, ActivityTypeEnum.DISTRIBUTION_EXTEND_DUE_DATE);
		return response.setInstance(dist);
	}

	@Override
	public List<DistributionReminder> getExpiredReminders(Long companyId, Date expiredDate,
			DistributionReminderConverterConfig converterConfig) {
		return dao.getExpiredReminders(companyId, expiredDate, converterConfig);
	}

	@Transactional
	@Override
	public void updateReminder(Long companyId, DistributionReminder reminder) {
		dao.updateReminder(companyId, reminder);
	}

	@Transactional
	@Override
	public ServiceResponse<Boolean> delete(Long companyId, UserVo userVo, Long distributionId) {
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		// Loaded without details. Only existence and userVo's delete permission are checked before
		// the DAO delete, whose response is returned as is.
		Distribution dist = getDistribution(companyId, distributionId, false, response);
		if (dist == null) {
			return response;
		}
		if (!FormPermission.hasDeleteDistributionPermission(userVo, dist)) {
			return response.addErrorMessage(i18n.getText(ERR_MSG_PERMISSION));
		}
		return dao.delete(companyId, distributionId);
	}

	/**
	 * Closes the distribution; its users are closed through their workflows by a one-time job.
	 */
	@Transactional
	@Override
	public ServiceResponse<Boolean> closeDistribution(Long companyId, User loggedInUser, Long distributionId) {
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		Distribution dist = getManagedDistribution(companyId, loggedInUser, distributionId, response);
		if (dist == null) {
			return response;
		}
		// Order: the status is written, then the activity is published, then the job that closes
		// the users is scheduled under the acting user's account id.
		dao.updateDistributionStatus(companyId, distributionId, DistributionStatusEnum.DISTRIBUTION_CLOSE.getStatus());
		createActivity(companyId, distributionId, loggedInUser, ActivityTypeEnum.DISTRIBUTION_CLOSE);
		getSchedulerService().closeDistributionUsersOneTimeJob(companyId, distributionId, loggedInUser.getAccountId());
		return response.setInstance(Boolean.TRUE);
	}

	/**
	 * Reopens the distribution until a day, a week or a given date (openType as for distribution
	 * users); its users are reopened through their workflows by a one-time job.
	 */
	@Transactional
	@Override
	public ServiceResponse<Boolean> openDistribution(Long companyId, User loggedInUser, Long distributionId,
			Date openTillDate, Long openType) {
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		Distribution dist = getManagedDistribution(companyId, loggedInUser, distributionId, response);
		if (dist == null) {
			return response;
		}
		// openTillDate is required, and checked against the past, only for the custom type.
		boolean isCustom = DistributionUserVo.DISTRI_USER_OPEN_TYPE_CUSTOM.equals(openType);
		if (isCustom && openTillDate == null) {
			return response.addError(DistributionVo.UI_PARAM_OPEN_TILL_DATE, i18n.getText(ERR_MSG_FIELD_IS_REQUIRED));
		}
		if (isCustom && isPastDay(openTillDate)) {
			return response.addError(DistributionVo.UI_PARAM_OPEN_TILL_DATE, i18n.getText(ERR_MSG_PAST_DATE));
		}
		Date openTill = openTillDate;
		if (!isCustom) {
			Calendar c = Calendar.getInstance();
			// Example: ONE_WEEK opens until now plus 7 days, at the current time of day. Any other
			// non-custom type, null included, opens until now plus 1 day, and a passed
			// openTillDate is ignored.
			c.add(Calendar.DATE, DistributionUserVo.DISTRI_USER_OPEN_TYPE_ONE_WEEK.equals(openType) ? 7 : 1);
			openTill = c.getTime();
		}
		dist.setOpenTill(openTill);
		// The distribution becomes active again whatever its status was before, closed included.
		dist.setStatus(DistributionStatusEnum.DISTRIBUTION_ACTIVE.getStatus());
		dist.setModifiedBy(loggedInUser.getAccountId());
		dao.updateDistribution(companyId, dist);
		createActivity(companyId, distributionId, loggedInUser, ActivityTypeEnum.DISTRIBUTION_OPEN);
		// The job gets the same openTill, so the distribution and its users stay open until the
		// same moment.
		getSchedulerService().openDistributionUsersOneTimeJob(companyId, distributionId, openTill,
				loggedInUser.getAccountId());
		return response.setInstance(Boolean.TRUE);
	}

	@Override
	public Page<User> findUsersToDistribute(Long companyId, User loggedInUser, UserFilter filter, PageRequest pageRequest) {
		// Without create rights the caller gets an empty page, not an error.
		if (!FormPermission.hasCreateDist(loggedInUser)) {
			return new PageImpl<>(new ArrayList<>(), pageRequest, 0);
		}
		return userService.findAll(companyId, filter, pageRequest, null);
	}

	/**
	 * Starts the form workflow of each user that has no workflow entry yet; the workflow's
	 * initial action (DistributeForm) stores the entry id on the distribution user. A failure is
	 * logged and the other users go on.
	 */
	@Transactional
	@Override
	public void createWorkflowEntries(List<DistributionUser> distributionUsers, Distribution distribution, UserVo userVo) {
		// Nothing happens for an empty user list or for a distribution without a form.
		if (CollectionUtils.isEmpty(distributionUsers) || distribution.getForm() == null) {
			return;
		}
		Long companyId = distribution.getCompanyId();
		FormConverterConfig formConfig = new FormConverterConfig();
		formConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
		formConfig.setFieldConverterConfig(new FieldConverterConfig());
		formConfig.setWorkflowConverterConfig(new WorkflowConverterConfig());
		// The form is reloaded with its template, fields and workflow and then put on the
		// distribution, so the objects handed to the workflow carry them.
		Form form = formDao.findById(companyId, distribution.getForm().getId(), formConfig).orElse(null);
		// Looked up before the null check because it accepts a null form and can still find the
		// distribution's own workflow; both a form and a workflow are required to go on.
		String workflowName = getWorkflowName(companyId, distribution, form);
		if (form == null || workflowName == null) {
			logger.error("Distribution {} has no form or workflow; no workflow entries created", distribution.getId());
			return;
		}
		distribution.setForm(form);
		// May be null when the account is unknown; it is passed into the workflow inputs as is.
		User loggedInUser = userService.findByAccountId(companyId, userVo.getAccountId(), new UserConverterConfig());
		for (DistributionUser distUser : distributionUsers) {
			// Users that already have an entry are skipped, so calling this again for the same
			// users starts no second workflow for them.
			if (distUser.getWorkflowEntryId() != null && distUser.getWorkflowEntryId() > 0) {
				continue;
			}
			distUser.setCompanyId(companyId);
			distUser.setDistribution(distribution);
			// A new workflow object for each user, acting as userVo's account in this company.
			com.opensymphony.workflow.Workflow workflow = new UpraiseWorkflow(userVo.getAccountId(), companyId);
			Map<String, Object> inputs = new HashMap<>();
			inputs.put("distributionUser", distUser);
			inputs.put("form", form);
			inputs.put("distribution", distribution);
			inputs.put("companyId", companyId);
			inputs.put("loggedInUser", loggedInUser);
			try {
				// The map entries reach the workflow's conditions and functions as transient
				// variables under these names, so the keys above must match what they read.
				workflow.initialize(workflowName, WF_DISTRIBUTE_ACTION, inputs);
			} catch (WorkflowException | RuntimeException e) {
				logger.error("Error creating the workflow entry of distribution user {}", distUser.getId(), e);
			}
		}
	}

	@Override
	public List<User> searchUsersForReports(Long companyId, User loggedInUser, String searchText,
			List<Long> distributionIds, Integer searchFrom) {
		// An id is kept only when its distribution exists and the caller may view its responses;
		// any other id is dropped without an error.
		List<Long> ids = new ArrayList<>();
		for (Long id : distributionIds) {
			Optional<Distribution> dist = findById(companyId, id, false, new DistributionConverterConfig());
			if (dist.isPresent() && FormPermission.hasViewDistributionResponsePermission(loggedInUser, dist.get())) {
				ids.add(id);
			}
		}
		if (ids.isEmpty()) {
			// When no distribution is allowed, no search query runs at all.
			return Collections.emptyList();
		}
		// A null search text becomes an empty string.
		return dao.searchUsersForReports(companyId, StringUtils.defaultString(searchText), ids, searchFrom);
	}

	@Override
	public List<Distribution> findAllByFormId(Long companyId, Long userId, Long formId) {
		return dao.findAllByFormId(companyId, formId);
	}

	/**
	 * The count is checked only under an evaluation licence: beyond the limit no more
	 * distributions may be made.
	 */
	@Override
	public ServiceResponse<Distribution> checkLicenseEval(Long companyId) {
		ServiceResponse<Distribution> response = ServiceResponse.createInstance();
		// Example: under an evaluation licence with 15 distributions, the check fails because 15
		// >= 15; with 14 it passes. Any other licence skips the count.
		if (licenseService.isEvaluationLicence() && dao.countDistributions(companyId) >= EVAL_DISTRIBUTION_LIMIT) {
			response.addError("licenseEval", i18n.getText(ERR_MSG_LICENSE_EVAL));
		}
		return response;
	}

	@Override
	public Long countDistributions(Long companyId, User loggedInUser) {
		// Without view rights the count is 0, not an error.
		if (!FormPermission.hasViewDistPermission(loggedInUser)) {
			return 0L;
		}
		return dao.countDistributions(companyId);
	}

	@Override
	public Distribution distributeCreate(Long companyId, DistributionVo distributionVo,
			DistributionConverterConfig converterConfig) {
		throw new UnsupportedOperationException("distributeCreate");
	}

	@Override
	public Distribution distributeUpdate(Long companyId, DistributionVo distributionVo,
			DistributionConverterConfig converterConfig) {
		throw new UnsupportedOperationException("distributeUpdate");
	}

	@Override
	public ServiceResponse<Boolean> checkDistributed(Long companyId, User loggedInUser, Long distributionId) {
		ServiceResponse<Boolean> response = ServiceResponse.createInstance();
		Distribution dist = getDistribution(companyId, distributionId, false, response);
		if (dist == null) {
			return response;
		}
		if (!FormPermission.hasViewDistributionPermission(loggedInUser, dist)) {
			return response.addErrorMessage(i18n.getText(ERR_MSG_PERMISSION));
		}
		// Reached only for an existing distribution the caller may view; the DAO decides whether
		// it has been distributed.
		return response.setInstance(dao.checkDistributed(companyId, distributionId));
	}

	/**
	 * Adds one user to a distribution; in a distribution already sent the new user's workflow
	 * starts at once.
	 */
	@Transactional
	@Override
	public ServiceResponse<DistributionUser> addDistributionUser(Long companyId, User loggedInUser, Long distributionId,
			DistributionUserVo distributionUserVo) {
		ServiceResponse<DistributionUser> response = ServiceResponse.createInstance();
		Distribution dist = getManagedDistribution(companyId, loggedInUser, distributionId, response);
		if (dist == null) {
			return response;
		}
		if (distributionUserVo.getUser() == null) {
			response.addError(DistributionUserVo.UI_PARAM_REVIEWEE, i18n.getText(ERR_MSG_FIELD_IS_REQUIRED));
		}
		// Both fields are checked before returning, so a request missing both gets both errors.
		if (distributionUserVo.getReviewer() == null) {
			response.addError(DistributionUserVo.UI_PARAM_REVIEWER, i18n.getText(ERR_MSG_FIELD_IS_REQUIRED));
		}
		if (response.hasAnyErrors()) {
			return response;
		}
		// The user is added through DistributionUserService, which gets both the entity and a vo
		// built from it.
		DistributionUser distUser = distributionUserService.addNewDistributionUser(companyId, distributionUserVo, dist,
				DistributionVo.populate(dist));
		// Only an active distribution starts the workflow now; drafts and scheduled ones get
		// entries when they are sent.
		if (DistributionStatusEnum.DISTRIBUTION_ACTIVE.getStatus().equals(dist.getStatus())) {
			createWorkflowEntries(Collections.singletonList(distUser), dist, UserVo.populate(loggedInUser));
		}
		return response.setInstance(distUser);
	}

	/**
	 * Stores the distribution (new or existing) with its users and reminders. The form is the one
	 * validate loaded with its template, which the user rows depend on.
	 */
	private Distribution save(Long companyId, DistributionVo distributionVo) {
		// The company id is set on the vo here, so the DAO write uses the caller's company.
		distributionVo.setCompanyId(companyId);
		DistributionConverterConfig config = getDistributionConverterConfig();
		// A positive id means update; a null, zero or negative id creates a new distribution.
		Distribution distribution = (distributionVo.getId() != null && distributionVo.getId() > 0)
				? dao.update(companyId, distributionVo, config)
				: dao.create(companyId, distributionVo, config);
		// After this the vo carries the saved id, and both DistributionUserService calls below
		// receive the vo along with the entity.
		distributionVo.setId(distribution.getId());
		// A null user or reminder list becomes an empty one before it is handed on.
		if (distributionVo.getDistributionUsers() == null) {
			distributionVo.setDistributionUsers(new ArrayList<>());
		}
		distributionUserService.createUpdateDistributionUsers(companyId, distributionVo, distribution);
		if (distributionVo.getReminders() == null) {
			distributionVo.setReminders(new ArrayList<>());
		}
		distributionUserService.createDistributionReminders(companyId, distributionVo, distribution);
		return distribution;
	}

	/**
	 * Checks what every save needs: the right to create distributions, a title, a form (put on the
	 * vo with its template for save) and, for an existing distribution, that it has not been sent yet.
	 */
	private void validate(Long companyId, DistributionVo distributionVo, UserVo userVo,
			ServiceResponse<Distribution> response) {
		// Without create rights nothing else is checked, so only the permission error is returned.
		if (!FormPermission.hasCreateDist(userVo)) {
			response.addErrorMessage(i18n.getText(ERR_MSG_PERMISSION));
			return;
		}
		if (distributionVo.getId() != null && distributionVo.getId() > 0) {
			Distribution existing = getDistribution(companyId, distributionVo.getId(), false, response);
			if (existing == null) {
				return;
			}
			// Only drafts and scheduled distributions may be edited. Any other status, such as
			// active or closed, gives the permission error, as does a lack of view rights.
			if (!FormPermission.hasViewDistributionPermission(userVo, existing)
					|| !(DistributionStatusEnum.DISTRIBUTION_DRAFT.getStatus().equals(existing.getStatus())
							|| DistributionStatusEnum.DISTRIBUTION_SCHEDULE.getStatus().equals(existing.getStatus()))) {
				response.addErrorMessage(i18n.getText(ERR_MSG_PERMISSION));
				return;
			}
		}
		if (StringUtils.isBlank(distributionVo.getTitle())) {
			response.addError(DistributionVo.UI_PARAM_TITLE, i18n.getText(ERR_MSG_FIELD_IS_REQUIRED));
		}
		FormConverterConfig formConfig = new FormConverterConfig();
		formConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
		// A missing form, or a form without an id, counts as not found without a query.
		Optional<Form> form = distributionVo.getForm() == null || distributionVo.getForm().getId() == null ? Optional.empty()
				: formDao.findById(companyId, distributionVo.getForm().getId(), formConfig);
		if (form.isPresent()) {
			// The loaded form replaces the vo's, so save writes the full form with its template.
			distributionVo.setForm(form.get());
		} else {
			response.addErrorMessage(i18n.getText(ERR_MSG_FORM_NOT_FOUND));
		}
	}

	/**
	 * What sending (now or on a schedule) needs besides: a due date not in the past and at least
	 * one user.
	 */
	private void validateForDistribution(DistributionVo distributionVo, ServiceResponse<Distribution> response) {
		if (distributionVo.getEndDate() == null) {
			response.addError(DistributionVo.UI_PARAM_END_DATE, i18n.getText(ERR_MSG_FIELD_IS_REQUIRED));
		} else if (isPastDay(distributionVo.getEndDate())) {
			response.addError(DistributionVo.UI_PARAM_END_DATE, i18n.getText(ERR_MSG_PAST_DATE));
		}
		if (CollectionUtils.isEmpty(distributionVo.getDistributionUsers())) {
			response.addError(DistributionVo.UI_PARAM_DISTRIBUTION_USER, i18n.getText(ERR_MSG_FIELD_IS_REQUIRED));
		}
	}

	/**
	 * The distribution, or null with an error on the response when it does not exist or was
	 * deleted.
	 */
	private Distribution getDistribution(Long companyId, Long distributionId, boolean withDetails,
			ServiceResponse<?> response) {
		// A null id skips the lookup and reports not found.
		Distribution dist = distributionId == null ? null
				: dao.findById(companyId, distributionId, withDetails, getDistributionConverterConfig());
		// A row with no id, or one flagged as deleted, counts as not found.
		if (dist == null || dist.getId() == null || dist.isDeleted()) {
			response.addErrorMessage(i18n.getText(ERR_MSG_DIST_NOT_FOUND));
			return null;
		}
		return dist;
	}

	/**
	 * The distribution, when the user may manage it: create distributions and see this one.
	 */
	private Distribution getManagedDistribution(Long companyId, User loggedInUser, Long distributionId,
			ServiceResponse<?> response) {
		Distribution dist = getDistribution(companyId, distributionId, false, response);
		// Managing needs both rights; lacking either clears the result and adds the permission
		// error.
		if (dist != null && !(FormPermission.hasCreateDist(loggedInUser)
				&& FormPermission.hasViewDistributionPermission(loggedInUser, dist))) {
			response.addErrorMessage(i18n.getText(ERR_MSG_PERMISSION));
			return null;
		}
		return dist;
	}

	private void setPermissions(User loggedInUser, Distribution dist) {
		dist.setIsViewPermission(FormPermission.hasViewDistributionPermission(loggedInUser, dist));
		dist.setIsResponseView(FormPermission.hasViewDistributionResponsePermission(loggedInUser, dist));
		dist.setCanDelete(FormPermission.hasDeleteDistributionPermission(loggedInUser, dist));
	}

	/**
	 * The workflow the distribution runs: its own, else the one of its form.
	 */
	private String getWorkflowName(Long companyId, Distribution distribution, Form form) {
		// Example: with neither a workflow object nor a workflow id, or with an id that no longer
		// resolves, the form's workflow is used.
		Workflow workflow = distribution.getWorkflow();
		if (workflow == null && distribution.getWorkflowId() != null) {
			workflow = workflowDao.findById(companyId, distribution.getWorkflowId()).orElse(null);
		}
		if (workflow == null && form != null) {
			workflow = form.getWorkflow();
		}
		return workflow == null ? null : workflow.getName();
	}

	private boolean isPastDay(Date date) {
		// Compares the converted date with the current instant; each caller checks the date for
		// null before calling.
		return DateFormatter.getToDate(date).before(new Date());
	}

	private DistributionConverterConfig getDistributionConverterConfig() {
		// Loads the form with its template, the workflow, the modifying user and the reminders.
		// Lookups and saves both use it, so the distributions they return carry these.
		DistributionConverterConfig config = new DistributionConverterConfig();
		FormConverterConfig formConverterConfig = new FormConverterConfig();
		formConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
		config.setFormConverterConfig(formConverterConfig);
		config.setWorkflowConverterConfig(new WorkflowConverterConfig());
		config.setModifiedByUserConverterConfig(new UserConverterConfig());
		config.setRemindersConverterConfig(new DistributionReminderConverterConfig());
		return config;
	}

	private void createActivity(Long companyId, Long distributionId, User actor, ActivityTypeEnum activity) {
		// Entity type DISTRIBUTION with the distribution id; a null actor leaves the user id null.
		ActivityVo activityVo = new ActivityVo(companyId, actor == null ? null : actor.getId(), distributionId,
				EntityTypeEnum.DISTRIBUTION.getType(), null, activity.getType());
		eventPublisher.publishEvent(new ActivityEvent(activityVo));
	}

	/**
	 * Looked up when needed: the scheduler's jobs lead back to this service.
	 */
	private DistributionSchedulerService getSchedulerService() {
		return BeanCreator.getBean(DistributionSchedulerService.class);
	}
}
