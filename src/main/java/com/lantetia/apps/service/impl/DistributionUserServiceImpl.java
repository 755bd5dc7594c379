/*
 * Manages the per-person rows of a form distribution: listing them with score columns, opening and
 * closing them through a workflow engine, saving linked objectives, and adding, editing and
 * deleting comments on them. Listing methods first check the caller's view permission through
 * FormPermission, then load rows through the DAO with nested converter configs and pass them to
 * generateScoreRow, which fills score strings in place according to how the viewer relates to each
 * row. Open and close check the caller against the distribution, reload every requested row
 * through getDistributionUsersOf to confirm it belongs to that distribution, and only then fire
 * one workflow action per row. The three comment methods share getDistributionUser and
 * validateDistributionUser, delegate storage to the comment service, and end by publishing a
 * FormCommentNotificationEvent to the row's participants. Many other methods pass straight through
 * to the DAO.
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
 * Spring component whose collaborators all arrive through the constructor; the fields are only
 * assigned there, so calls keep their working state in locals.
 */
@Component
public class DistributionUserServiceImpl implements DistributionUserService {

  /**
   * Used only by the two workflow methods, which log a WorkflowException here and do not rethrow
   * it.
   */
  private static final Logger logger = LoggerFactory.getLogger(DistributionUserServiceImpl.class);

  /**
   * DAO for distribution-user rows; it serves most of the reads and writes in this class.
   */
  private final DistributionUserDao<DistributionUser> dao;
  private final UserDao<User> userDao;
  /**
   * Distribution DAO, used for lookups by id and by row id, for manager-membership checks and for
   * creating reminders.
   */
  private DistributionDao<Distribution> distDao;
  private final I18n i18n;
  private final ResponseDao<Response> responseDao;
  private final WorkflowService workflowService;
  private final DistributionUserCommentService distributionUserCommentService;
  private final UserService userService;
  private final EventPublisherService eventPublisher;

  /**
   * Message keys rather than text; each one is resolved through i18n.getText at the point where
   * the error is added.
   */
  private static final String ERR_MSG_PERMISSION =
      "com.lantetia.apps.forms.view.dist.permission.error";

  private static final String ERR_MSG_FIELD_IS_REQUIRED = "com.lantetia.apps.core.field.is.required";

  private static final String ERR_MSG_INVALID_COMMENT =
      "com.lantetia.apps.form.distribution.user.comment.invalid";

  private static final String DIST_USER_NOT_EXIST =
      "com.lantetia.apps.form.distribution.user.doesnt.exist";

  /** DistributionUserServiceImpl parameterized contructor. */
  @Inject
  public DistributionUserServiceImpl(DistributionUserDao<DistributionUser> dao,
      DistributionDao<Distribution> distDao, UserDao<User> userDao, I18n i18n,
      ResponseDao<Response> responseDao, WorkflowService workflowService,
      DistributionUserCommentService distributionUserCommentService,
      UserService userService, EventPublisherService eventPublisher) {
    // Each dependency is stored exactly as passed in; nothing is checked here.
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

  /**
   * Returns an empty page with a total of 0 when the caller lacks view permission on the filter's
   * distribution. Otherwise it returns the DAO's page, whose rows have been modified in place:
   * each row gets the response-view flag and its score strings. The filter must carry both the
   * logged-in user and the distribution, because both are dereferenced before anything else.
   */
  @Transactional
  @Override
  public Page<DistributionUser> findAllNon360(Long companyId, Pageable pageable,
      DistributionUserFilter filter) throws ParseException {

    // The permission check runs before any database access. A denied caller gets an empty page
    // rather than an error message.
    if (!FormPermission.hasViewDistributionPermission(filter.getLoggedIn(),
        filter.getDistribution())) {
      List<DistributionUser> results = new ArrayList<>();
      return new PageImpl<>(results, pageable, 0);
    }

    // The converter config decides which associations the DAO fills in. generateScoreRow later
    // reads the reviewee, reviewer, HR user, workflow entry id and form template of each row, so
    // all of them are requested here.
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

    Page<DistributionUser> distributionUsers =
        dao.findAll(companyId, pageable, filter, distUserConverterConfig);

    // Computed once per page and reused. It is copied onto every row, and it also selects which of
    // the two visibility regimes generateScoreRow applies.
    boolean hasViewResponsePermission = FormPermission.hasViewDistributionResponsePermission(
        filter.getLoggedIn(), filter.getDistribution());

    List<DistributionUser> users = new ArrayList<>();

    User loggedIn = filter.getLoggedIn();
    // The list is the page's own content, so the flag and the score strings written below show up
    // in the page that is returned.
    if (distributionUsers.hasContent()) {
      users = distributionUsers.getContent();

      // for each distribution user row in listing page
      for (DistributionUser user : users) {
        // The flag is set before scoring so each row already carries it. Scoring then fills
        // userScore, reviewerScore, reviewerResponseScore and hrScore on these same objects, with
        // isMyFormPage set to false.
        user.setIsViewResponse(hasViewResponsePermission);
      }
      // generate score row for distribution users list
      generateScoreRow(companyId, users, filter.getDistribution(), loggedIn,
          hasViewResponsePermission, false);
    }

    // The paging metadata and the total come straight from the DAO query; only the row contents
    // were changed.
    return distributionUsers;
  }

  /**
   * Pages over distinct reviewees instead of over rows, and wraps each reviewee with all of their
   * rows in the distribution. For example, a page holding 3 reviewee ids, each with 4 reviewer
   * rows, yields 3 wrappers that hold 12 rows in total. The returned total is the number of
   * distinct reviewees.
   */
  @Transactional
  @Override
  public Page<DistributionUserWrapperVo> findAll360(Long companyId, Pageable pageable,
      DistributionUserFilter filter) throws ParseException {

    if (!FormPermission.hasViewDistributionPermission(filter.getLoggedIn(),
        filter.getDistribution())) {
      List<DistributionUserWrapperVo> results = new ArrayList<>();
      return new PageImpl<>(results, pageable, 0);
    }

    // Paging is applied to user ids, so the reviewer rows of one reviewee always land on the same
    // page together.
    Page<Long> userIdsList = dao.findAll360DistUserIds(companyId,
        filter.getDistribution().getId(), pageable, filter);
    List<DistributionUserWrapperVo> wrappers = new ArrayList<>();
    Distribution distribution = filter.getDistribution();

    // A bare VO that carries only the distribution's anonymity setting. It is what the wrapper's
    // two anonymity checks below receive.
    DistributionVo distributionVo = new DistributionVo();
    distributionVo.setAnonymity(distribution.getAnonymity());

    User loggedIn = filter.getLoggedIn();

    // Looked up once and reused for every wrapper on the page, since it depends only on the caller
    // and the distribution.
    boolean isUserManager = distDao.isUserManagerInDistribution(companyId,
        distribution.getId(), filter.getLoggedIn().getId());

    // iterate through user ids + generate distribution user rows for each user added
    Set<User> usersSet = new LinkedHashSet<>();
    // Users are loaded in one query for all ids on the page. The LinkedHashSet removes duplicates
    // and keeps the order getByIds returns. A null or empty result leaves the set empty, so the
    // page has no wrappers but keeps the id page's total.
    List<User> users = userDao.getByIds(companyId,
        userIdsList.getContent(), new UserConverterConfig());
    if (users != null && !users.isEmpty()) {
      usersSet.addAll(users);
    }

    // Like the non-360 listing, this flag is shared by every row on the page.
    boolean hasViewResponsePermission = FormPermission.hasViewDistributionResponsePermission(
        filter.getLoggedIn(), filter.getDistribution());

    // Built once, outside the loop, and reused for every per-reviewee row query. It loads the same
    // associations as the non-360 listing because scoring needs them.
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

    // for each distribution user
    for (User user : usersSet) {

      // One wrapper per reviewee. The user id is copied onto the wrapper because the row query
      // below reads it from there.
      DistributionUserWrapperVo wrapper = new DistributionUserWrapperVo(user);
      wrapper.setUserId(user.getId());
      wrapper.setType360wrapper(true);

      // check reviewer is anonymous
      wrapper.setIsReviewerAnonymous(isUserManager, filter.getLoggedIn(), distributionVo, true);
      // check reviewer type is anonymous
      wrapper.setIsReviewerTypeAnonymous(isUserManager, filter.getLoggedIn(),
          distributionVo, true);

      // fetch all distribution user persisted in DB
      List<DistributionUser> allList = dao.findByUser(companyId,
          distribution.getId(), wrapper.getUserId(), distUserConverterConfig);

      // The wrapper's closed state is taken from the first row only; a reviewee with no rows is
      // reported as open.
      boolean isClosed = false;
      if (allList != null && !allList.isEmpty()) {
        isClosed = allList.get(0).isClosed();
      }

      // Every row of this reviewee gets the same response-view flag before scoring.
      for (DistributionUser distUser : allList) {
        distUser.setIsViewResponse(hasViewResponsePermission);
      }

      // generate score row for all distribution users
      generateScoreRow(companyId, allList, distribution, loggedIn, hasViewResponsePermission, false);

      // remove reviewer info from each dist user if reviewer is anonymous
      if (wrapper.isReviewerAnonymous()) {
        // Reviewer and assignee are replaced by their anonymous form unless they are the caller,
        // so a reviewer still sees themselves. Scoring has already run by this point, so its id
        // comparisons against the real reviewer were made before the swap.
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

    // The page is rebuilt from the id page's number and size with the caller's sort. Its total
    // counts distinct reviewees, not rows.
    PageRequest pageRequest = PageRequest.of(userIdsList.getNumber(), userIdsList.getSize(),
        pageable.getSort());
    return new PageImpl<>(wrappers, pageRequest, userIdsList.getTotalElements());
  }

  @Override
  public List<DistributionUser> findByDistributionId(Long companyId, Long distId,
      DistributionUserConverterConfig distUserConverterConfig) {
    // Direct DAO read with the caller's converter config; no permission check is done here.
    return dao.findByDistributionId(companyId, distId, distUserConverterConfig);
  }

  @Transactional
  @Override
  public Long getUsersCountForDistribution(Long companyId, Long distId) {
    // Direct DAO count; runs inside a transaction.
    return dao.getUsersCountForDistribution(companyId, distId);
  }

  /**
   * Save Distribution User Objectives.
   */
  @Transactional
  @Override
  public ServiceResponse<Boolean> saveDistributionUserObjectives(Long companyId, User loggedIn,
      List<DistributionUserObjectivesVo> distUserObjectives) {

    // Validation runs in this order: a non-empty list, every objective id found and not archived,
    // then response-view permission on the distribution of every referenced row. The first failure
    // returns one error message and no instance; success sets the instance to true.
    ServiceResponse<Boolean> response = ServiceResponse.createInstance();

    // A null or empty list is rejected before any search runs.
    if (CollectionUtils.isEmpty(distUserObjectives)) {
      response.addErrorMessage(i18n.getText("com.lantetia.apps.no.objective.error.msg"));
      return response;
    }

    // validate selected objectives are valid
    List<Long> objIds = distUserObjectives.stream()
        .map(DistributionUserObjectivesVo::getObjectiveId).collect(Collectors.toList());

    // The objective search service is looked up from the bean context at call time instead of
    // being injected.
    ObjectiveSearchService objSearchService = BeanCreator
        .getBean(ObjectiveSearchService.class);
    // One unbounded page, so every requested id can come back in a single result and be counted.
    PageRequest pageReq = PageRequest.of(0, Integer.MAX_VALUE);

    ObjectiveViewVo selectedView = new ObjectiveViewVo();
    ObjectiveFilterVo filters = new ObjectiveFilterVo();
    filters.setIds(objIds);
    selectedView.setFilters(filters);
    selectedView.setExcludeArchived(Boolean.TRUE);

    SearchResponseVo objSearchResponse = objSearchService.search(companyId, loggedIn.getId(),
        pageReq, selectedView, new ObjectiveConverterConfig());
    // Compares the number of input entries with the number of objectives found. For example, two
    // entries for objective 5 give objIds [5, 5], the search returns 1, and 2 != 1 rejects the
    // request. An archived objective is excluded by the view and produces the same mismatch.
    if (objSearchResponse == null || objSearchResponse.getPage() == null
        || (objSearchResponse.getPage() != null
            && distUserObjectives.size() != objSearchResponse.getPage().getContent().size())) {
      response.addErrorMessage(i18n.getText("com.lantetia.apps.selected.objective.invalid.msg"));
      return response;
    }

    // Permission is checked against the distribution of each entry's row.
    for (DistributionUserObjectivesVo objectiveVo : distUserObjectives) {
      // Entries without a row reference skip the permission check but are still saved below.
      if (objectiveVo.getDistributionUser() == null) {
        continue;
      }
      // The distribution is resolved from the row id. When no distribution is found, dist is null
      // and the entry is not treated as a denial.
      Distribution dist = distDao.findByDistUserId(companyId,
          objectiveVo.getDistributionUser().getId());

      if (dist != null
          && !FormPermission.hasViewDistributionResponsePermission(loggedIn, dist)) {
        response.addErrorMessage(i18n.getText(ERR_MSG_PERMISSION));
        return response;
      }
    }

    // Each VO is added directly, which the language allows only because the VO type is itself a
    // DistributionUserObjectives.
    List<DistributionUserObjectives> distUserObjectiveList = new ArrayList<>();
    if (!distUserObjectives.isEmpty()) {

      for (DistributionUserObjectivesVo distributionUserObjective : distUserObjectives) {
        distUserObjectiveList.add(distributionUserObjective);
      }

      // All entries are saved in one DAO call within this method's transaction.
      dao.saveDistributionUserObjectives(companyId, distUserObjectiveList);
      response.setInstance(true);
    } else {
      response.addErrorMessage(i18n.getText(
          "com.lantetia.apps.service.distribution.user.no.objectives.selected.validation.msg"));
      response.setInstance(false);
    }
    return response;
  }

  /**
   * Overload without a converter config; a missing row becomes an empty Optional.
   */
  @Deprecated
  @Transactional
  @Override
  public Optional<DistributionUser> findById(Long companyId, Long id) {

    return Optional.ofNullable(dao.findById(companyId, id));
  }

  @Transactional
  @Override
  public Optional<DistributionUser> findById(Long companyId, Long id,
      DistributionUserConverterConfig distUserConverterConfig) {

    // A missing row becomes an empty Optional. The config controls which associations are loaded.
    return Optional.ofNullable(dao.findById(companyId, id, distUserConverterConfig));
  }

  /**
   * Returns true when the row does not exist; it returns false only when validateDistributionUser
   * reports a permission error for an existing row.
   */
  @Override
  public Boolean hasViewResponsePage(Long companyId, User loggedInUser, Long id) {
    // A throwaway response used only to collect errors from validation; its messages are never
    // returned.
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

  /**
   * Open Distribution User.
   */
  @Transactional
  @Override
  public ServiceResponse<Boolean> openDistributionUser(List<DistributionUser> dUsers, Long openType,
      Date openTillDate, Long companyId, String accountId, Long distributionId) {

    // Steps: load the caller, check view permission on the distribution, reload and verify the
    // rows, validate a custom date, then fire the open action on each row. The instance is false
    // on any validation error and true once the actions have been attempted. Workflow errors are
    // only logged, so true does not prove every row opened.
    ServiceResponse<Boolean> response = ServiceResponse.createInstance();

    // The caller is loaded by account id with roles, permissions, modules and options attached,
    // before the permission check below.
    User loggedIn = userDao.findByAccountId(companyId,
        accountId, getUserConverterConfig());

    // The distribution check runs only for a non-empty list. An empty list yields an empty row
    // list, no workflow actions, and an instance of true when the date is valid.
    if (!dUsers.isEmpty()) {
      Distribution dist = distDao.findById(companyId, distributionId, false,
          getDistributionConverterConfig());

      if (dist == null
          || !FormPermission.hasViewDistributionPermission(loggedIn, dist)) {
        response.addErrorMessage(i18n.getText(ERR_MSG_PERMISSION));
        return response;
      }
    }

    // A null result means at least one row is missing or belongs to another distribution. The
    // whole request is refused and no row is opened.
    List<DistributionUser> distUsers = getDistributionUsersOf(companyId, distributionId, dUsers);
    if (distUsers == null) {
      response.addErrorMessage(i18n.getText(ERR_MSG_PERMISSION));
      return response;
    }
    
    // Starts as false so every validation failure below returns false.
    response.setInstance(false);

    // One Calendar serves two purposes: its time is "now" for the past-date check, and it is later
    // advanced by getDayByType to give the default open date.
    Calendar c = Calendar.getInstance();
    // Formatting as dd-MM-yyyy compares calendar days only, without the time of day.
    SimpleDateFormat currentDateToCheck = new SimpleDateFormat("dd-MM-yyyy");
    Date currentDate = c.getTime();

    // A custom open type needs a date. A custom date earlier than now is rejected only if it falls
    // on another day. For example, 09:00 today checked at 15:00 is before now, but both format to
    // the same day string, so it is accepted; any time yesterday is rejected.
    if (DistributionUserVo.DISTRI_USER_OPEN_TYPE_CUSTOM.equals(openType)
        && openTillDate == null) {
      response.addError("openTillDate", i18n.getText(ERR_MSG_FIELD_IS_REQUIRED));
    } else if (DistributionUserVo.DISTRI_USER_OPEN_TYPE_CUSTOM.equals(openType)
        && openTillDate.before(currentDate)
        && !currentDateToCheck.format(openTillDate).equals(currentDateToCheck.format(currentDate))) {
      response.addError("openTillDate", i18n.getText(
          "com.lantetia.apps.service.distribution.past.date.error"));
    }

    // The workflow actions run only when neither date error was added.
    if (!response.hasAnyErrors()) {

      // Adds 1 day for the one-day type, 7 for one week, and 0 otherwise, so an unknown type opens
      // until the current moment.
      c.add(Calendar.DATE, getDayByType(openType));

      // A custom type with a date uses the caller's date exactly; every other case uses the
      // advanced calendar time.
      Date openDate = (DistributionUserVo.DISTRI_USER_OPEN_TYPE_CUSTOM.equals(openType)
          && openTillDate != null) ? openTillDate : c.getTime();

      // The verified rows are used, not the caller's objects. A row without a workflow entry id is
      // skipped inside openDistributionUserWF.
      for (DistributionUser distributionUser : distUsers) {
        openDistributionUserWF(companyId, distributionUser.getId(),
            distributionUser.getWorkflowEntryId(), accountId, openDate);
      }

      response.setInstance(true);
    }

    return response;
  }

  /**
   * Reloads every requested row by id instead of trusting the caller's objects, on an
   * all-or-nothing basis. It returns null at the first null entry, missing id, unknown row, or row
   * whose distribution id differs from distributionId. An empty input gives an empty list. The
   * config loads the distribution for the id check and the workflow entry id for the workflow
   * calls.
   */
  private List<DistributionUser> getDistributionUsersOf(Long companyId, Long distributionId,
      List<DistributionUser> dUsers) {
    DistributionUserConverterConfig config = new DistributionUserConverterConfig();
    config.setDistributionConverterConfig(new DistributionConverterConfig());
    config.setWorkflowEntryIdConverterConfig(new WorkflowConverterConfig());
    List<DistributionUser> distUsers = new ArrayList<>();
    for (DistributionUser dUser : dUsers) {
      // A null entry or a null id is treated like a missing row, without querying the DAO.
      DistributionUser distUser = (dUser == null || dUser.getId() == null) ? null
          : dao.findById(companyId, dUser.getId(), config);
      if (distUser == null || distUser.getDistribution() == null
          || distUser.getDistribution().getId() == null
          || !distUser.getDistribution().getId().equals(distributionId)) {
        return null;
      }
      distUsers.add(distUser);
    }
    return distUsers;
  }

  /**
   * Maps the open type to a number of days to add; the custom type and any unknown value give 0.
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
   * Builds a user config that loads roles, each role's permissions, and each permission's module
   * and option.
   */
  private UserConverterConfig getUserConverterConfig() {
    UserConverterConfig userConverterConfig = new UserConverterConfig();
    RoleConverterConfig roleConverterConfig = new RoleConverterConfig();
    PermissionConverterConfig permissionConverterConfig = new PermissionConverterConfig();
    permissionConverterConfig.setPermissionModuleConverterConfig(
        new PermissionModuleConverterConfig());
    permissionConverterConfig.setPermissionOptionConverterConfig(
        new PermissionOptionConverterConfig());
    roleConverterConfig.setPermissionConverterConfig(permissionConverterConfig);
    userConverterConfig.setRoleConverterConfig(roleConverterConfig);
    return userConverterConfig;
  }

  /**
   * Builds a distribution config that loads the form with its template, the modifying user and the
   * reminders. validateDistributionUser reads the template's internal name from it.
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

  /**
   * Close Distribution.
   */
  @Transactional
  @Override
  public ServiceResponse<Boolean> closeDistributionUser(List<DistributionUser> dUsers,
      Long companyId,
      String loggedInUser, Long distributionId) {
    // Unlike opening, the distribution check runs even for an empty list, and there is no date
    // logic. The instance is true once every row's close action has been attempted.
    ServiceResponse<Boolean> response = ServiceResponse.createInstance();

    // The caller is loaded by account id with the full role and permission graph.
    User loggedIn = userDao.findByAccountId(companyId, loggedInUser, getUserConverterConfig());

    Distribution dist = distDao.findById(companyId, distributionId, false,
        getDistributionConverterConfig());

    // A missing distribution is reported with the same permission message as a refusal.
    if (dist == null || !FormPermission.hasViewDistributionPermission(loggedIn, dist)) {
      response.addErrorMessage(i18n.getText(ERR_MSG_PERMISSION));
      return response;
    }

    // Same all-or-nothing membership check as opening: one foreign or unknown row refuses the
    // whole batch.
    List<DistributionUser> distUsers = getDistributionUsersOf(companyId, distributionId, dUsers);
    if (distUsers == null) {
      response.addErrorMessage(i18n.getText(ERR_MSG_PERMISSION));
      return response;
    }

    // Each row's close action runs in sequence. A workflow failure on one row is logged and the
    // loop goes on.
    for (DistributionUser distributionUser : distUsers) {
      closeDistributionUserWF(companyId, distributionUser.getId(),
          distributionUser.getWorkflowEntryId(), loggedInUser);
    }

    // setInstance returns the response itself, which is what makes this chained return work.
    return response.setInstance(true);
  }

  /**
   * Close Distribution User.
   */
  @Transactional
  @Override
  public void closeDistributionUserWF(Long companyId, Long distUserId, Long workflowId,
      String loggedInUser) {

    // Does nothing when there is no workflow entry. Each call builds a new workflow bound to the
    // caller's account and company, and passes the row id, company and account as inputs. A
    // WorkflowException is logged and swallowed, so the caller cannot see it; other exceptions
    // propagate.
    if (workflowId != null) {
      Workflow workflow = new UpraiseWorkflow(loggedInUser, companyId);
      Map<String, Object> inputs = new HashMap<>();
      inputs.put("distUserId", distUserId);
      inputs.put("companyId", companyId);
      inputs.put("loggedInUser", loggedInUser);

      try {
        // Runs the close action on the given workflow entry.
        workflow.doAction(workflowId, DistributionUserVo.DISTRI_USER_CLOSE_ACTIVITY, inputs);

      } catch (WorkflowException e) {
        logger.error("Error in closeDistributionUserWF", e);
      }
    }
  }

  @Transactional
  @Override
  public void updateDistributionUser(Long companyId, DistributionUser distUser) {
    // Direct DAO update; this method does no permission or state check.
    dao.updateDistributionUser(companyId, distUser);
  }

  @Transactional
  @Override
  public Page<Distribution> findMyForms(Long companyId, PageRequest req,
      DistributionUserFilter filter, DistributionConverterConfig distConverterConfig) {

    // The same DAO listing query getFormsTodo uses, but with the final flag set to false.
    return dao.getFormListingContent(companyId, req, filter, distConverterConfig, false);
  }

  @Transactional
  @Override
  public Boolean hasAccess(Long companyId, Long distUserId, Long userId) {
    // Direct DAO check, also consulted by hasViewResponsePagePermission as one of its grounds for
    // access.
    return dao.hasAccess(companyId, distUserId, userId);
  }

  @Transactional
  @Override
  public List<DistributionUser> getPastDatedDUsers(Long companyId, Boolean isClosed, Date currentDate) {
    // Direct DAO query for rows by closed state relative to the given date.
    return dao.getPastDatedDUsers(companyId, isClosed, currentDate);
  }
  
  @Override
  public List<DistributionUser> findAllDistUsersByTz(Set<String> timeZones) {
    // Not transactional here; the DAO receives the time-zone set as given.
    return dao.findAllDistUsersByTz(timeZones);
  }

  @Deprecated
  @Transactional
  @Override
  public Map<Long, DistributionUserObjectives> getObjectiveDistUser(Long companyId,
      Long distUserId) {

    // Overload without a converter config, keyed the way the DAO returns it.
    return dao.getObjectiveDistUser(companyId, distUserId);
  }

  @Transactional
  @Override
  public Map<Long, DistributionUserObjectives> getObjectiveDistUser(Long companyId,
      Long distUserId, DistributionUserObjectivesConverterConfig config) {

    // Same map as the overload above, with associations chosen by the config.
    return dao.getObjectiveDistUser(companyId, distUserId, config);
  }

  @Override
  public List<DistributionUser> getPendingDistUsers(Long companyId, Long distributionId) {
    // Direct DAO read with no permission check.
    return dao.getPendingDistUsers(companyId, distributionId);
  }

  @Override
  public List<DistributionUser> findByUserAndIdDistUsers(Long companyId, Long distId, Long userId,
      DistributionUserConverterConfig distUserConverterConfig) {
    // Direct DAO read of one user's rows in one distribution.
    return dao.findByUserAndIdDistUsers(companyId, distId, userId, distUserConverterConfig);
  }

  @Deprecated
  @Override
  public Form findFormByDistUserId(Long companyId, Long distUserId) {
    // Overload without a converter config.
    return dao.findFormByDistUserId(companyId, distUserId);
  }

  @Override
  public Form findFormByDistUserId(Long companyId, Long distUserId,
      FormConverterConfig formConverterConfig) {
    // Direct DAO read; the config decides which parts of the form are loaded.
    return dao.findFormByDistUserId(companyId, distUserId, formConverterConfig);
  }

  @Override
  public ServiceResponse<List<ReportStatsVo>> getReportStates(Long companyId, User loggedInUser,
      List<Long> distIds, List<Long> usersIds, Integer filterBy) {

    // Collects the distribution ids that passed the check; they are used only if all of them pass.
    List<Long> ids = new ArrayList<>();
    ServiceResponse<List<ReportStatsVo>> serviceResponse = ServiceResponse.createInstance();

    for (Long id : distIds) {
      // Loaded with an empty converter config, so only the distribution itself is passed to the
      // permission check.
      Distribution dist = distDao.findById(companyId, id, false,  new DistributionConverterConfig());

      // The first distribution without response-view permission adds one error and stops the loop.
      // Any ids collected so far are discarded, because stats are fetched only when there are no
      // errors.
      if (!FormPermission.hasViewDistributionResponsePermission(loggedInUser, dist)) {
        serviceResponse.addErrorMessage(i18n.getText("com.lantetia.apps.core.permission.error"));
        break;
      }
      ids.add(id);
    }

    if (!serviceResponse.hasAnyErrors()) {
      // Reached with every requested id; an empty distIds list reaches the DAO as an empty list.
      List<ReportStatsVo> stats = dao.getReportStates(companyId, ids, usersIds, filterBy);
      serviceResponse.setInstance(stats);
    }
    return serviceResponse;
  }

  @Transactional
  @Override
  public List<DistributionUser> createUpdateDistributionUsers(Long companyId, DistributionVo distVo,
      Distribution distribution) {

    // Delegates creating or updating rows to the DAO within this transaction.
    return dao.createUpdateDistributionUsers(companyId, distVo, distribution);
  }

  @Transactional
  @Override
  public void createDistributionReminders(Long companyId, DistributionVo distVo,
      Distribution distribution) {
    // Reminders are created through the distribution DAO, not the row DAO.
    distDao.createDistributionReminders(companyId, distVo, distribution);
  }

  /**
   * Picks the date to show, in order: the row's open-till date, then the distribution's open-till
   * date, then its end date. For example, with no row date, no distribution open-till and an end
   * date set, the end date is formatted. When all three are null the result is the empty string.
   */
  private String getDisplayOpenTillDate(Date distUserOpenTillDate,
      Date distOpenTillDate, Date distEndDate) {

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
   * Open Distribution User.
   */
  @Transactional
  @Override
  public void openDistributionUserWF(Long companyId, Long distUserId, Long workflowId,
      String loggedInUser, Date openTillDate) {

    // Mirrors closeDistributionUserWF and also passes openTillDate to the workflow. It does
    // nothing without a workflow entry, and it logs and swallows a WorkflowException.
    if (workflowId != null) {
      Workflow workflow = new UpraiseWorkflow(loggedInUser, companyId);
      Map<String, Object> inputs = new HashMap<>();
      inputs.put("distUserId", distUserId);
      inputs.put("companyId", companyId);
      inputs.put("loggedInUser", loggedInUser);
      inputs.put("openTillDate", openTillDate);
      try {
        // Runs the open action on the given workflow entry.
        workflow.doAction(workflowId, DistributionUserVo.DISTRI_USER_OPEN_ACTIVITY, inputs);
      } catch (WorkflowException e) {
        logger.error("error in openDistributionUserWF", e);
      }
    }
  }
  
  /**
   * For each row, fills up to four "score/max" strings (reviewee, reviewer, reviewer-response and
   * HR) from the row's response, driven by the form settings, drafts, row status and the viewer's
   * relation to the row. It returns the same list it received, modified in place. A score is set
   * only when its section score exists and its maximum is non-null and non-zero. An exception in
   * one row is printed and that row is skipped; the loop moves on to the next row.
   */
  private List<DistributionUser> generateScoreRow(Long companyId, List<DistributionUser> users,
      Distribution dist, User loggedIn, Boolean hasViewResponsePermission, Boolean isMyFormPage) {

    // One Form object from the distribution is used for every row, so dist must have its form
    // loaded.
    Form form = dist.getForm();
    
    for (DistributionUser user : users) {
      // Runs once per row on that shared form, with the page flag, before the row's response is
      // read.
      FormHelper.addObjectiveFields(companyId, user.getId(), form, isMyFormPage);
      
      ResponseShareConverterConfig responseShareConverterConfig = new ResponseShareConverterConfig();
      responseShareConverterConfig.setUserConverterConfig(new UserConverterConfig());
      // The response is loaded with its answers, section scores and shares; the share users are
      // loaded for the shared-with-viewer check below.
      Response response = responseDao.getResponse(companyId,
          user.getId(), new ResponseAnswerConverterConfig(), new SectionScoreConverterConfig(),
          responseShareConverterConfig,
          new ResponseConverterConfig());
      
      ObjectMapper mapper = new ObjectMapper();
      
      try {
        // The form settings are parsed as JSON, and only the "en" entry is consulted.
        JsonNode settingsJson = mapper.readTree(form.getSettings());
        JsonNode settingsData = settingsJson.get("en");
        // When there is no otherSettings entry, the row's score fields are left exactly as they
        // were.
        if (settingsData.has("otherSettings")) {
          JsonNode otherSettings = settingsData.get("otherSettings");

          // Scores are computed only when the settings contain "scores" and the row status is not
          // the import-objectives status. Otherwise the else branch clears all four scores. A row
          // without a response is left unchanged.
          if (otherSettings.has("scores") && !user.getStatus().equals(DistributionUserStatusEnum
              .DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus())) {
            if (response != null) {
              
              // Built from just the form and the response. getMaxScores returns the maximum score
              // for each question section, keyed by section id.
              ResponseBuilder responseBuilder = new ResponseBuilder(null, form, null, response,
                  null);
              
              Map<Integer, Double> maxScoreMap = responseBuilder.getMaxScores();

              // Four sections map to four columns: ABOUT_ONLY to the reviewee, MANAGER_ONLY to the
              // reviewer, HR_AND_MANAGER to the reviewer-response, and HR_ONLY to HR.
              Double userMaxScore = maxScoreMap.get(FormQuestionSectionsEnum.ABOUT_ONLY.getId());
              Double reviewerMaxScore = maxScoreMap.get(
                  FormQuestionSectionsEnum.MANAGER_ONLY.getId());
              Double rRMaxScore = maxScoreMap.get(FormQuestionSectionsEnum.HR_AND_MANAGER.getId());
              Double hrMaxScore = maxScoreMap.get(FormQuestionSectionsEnum.HR_ONLY.getId());
              boolean isResponseShared = false;

              // The response counts as shared with the viewer when any share's user id equals the
              // viewer's id.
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
              if (!CollectionUtils.isEmpty(responseScores)) {
                // Picks each section's score from the list. If a section appears twice, the later
                // entry wins.
                for (SectionScore sco : responseScores) {
                  if (sco.getSectionId().equals(
                      FormQuestionSectionsEnum.ABOUT_ONLY.getId())) {
                    userScore = sco;
  
                  } else if (sco.getSectionId().equals(
                      FormQuestionSectionsEnum.MANAGER_ONLY.getId())) {
                    reviewerScore = sco;
  
                  } else if (sco.getSectionId().equals(
                      FormQuestionSectionsEnum.HR_AND_MANAGER.getId())) {
                    rResScore = sco;
  
                  } else if (sco.getSectionId().equals(
                      FormQuestionSectionsEnum.HR_ONLY.getId())) {
                    hrScore = sco;
  
                  }
                }
              }

              Boolean teamMemberDraft = false;
              Boolean reviewerDraft = false;
              Boolean hrUserDraft = false;
              // Each draft answer is attributed through responseBy to the reviewee, the reviewer
              // or the HR user. One answer sets several flags when those ids are the same.
              for (ResponseAnswer res : response.getResponseAnswers()) {
                Long responseById = res.getResponseBy();
                if (res.getIsDraft() && user.getUser().getId().equals(responseById)) {
                  teamMemberDraft = true;
                }
                if (res.getIsDraft() && user.getReviewer().getId().equals(responseById)) {
                  reviewerDraft = true;
                }
                if ((res.getIsDraft()) && user.getHrUser() != null
                    && user.getHrUser().getId().equals(responseById)) {
                  hrUserDraft = true;
                }
              }
              
              // condition for team member
              Boolean isTeamMember = false;
              // For confidential-review forms, outside the shared-admin workflow, a viewer who is
              // the reviewee is marked a team member. That sends them to the relation-based branch
              // even when they hold response-view permission.
              Long workflowId = user.getWorkflowEntryId();
              if (workflowId != null && workflowId > 0) {
                WorkflowEntry workFlowEntry = workflowService.findEntryById(workflowId);
                if (FormTemplateType.CONFIDENTIAL_REVIEW.getInternalName()
                    .equals(form.getFormTemplate().getInternalName())
                    && !"assign_to_upraise_admin_shared_user"
                    .equals(workFlowEntry.getWorkflowName())) {
                  isTeamMember = user.getUser().getId().equals(loggedIn.getId());
                }
              }
              
              // With permission, each score is shown unless its author still has a draft the
              // viewer did not write, or the row is reopened. For example, if the reviewer has a
              // draft and the viewer is someone else, both reviewer columns stay empty. If the
              // viewer is the reviewer, they show even when the row is reopened. With no draft,
              // they show unless the row is reopened.
              if (Boolean.TRUE.equals(hasViewResponsePermission) && !isTeamMember) {
                if ((teamMemberDraft && user.getUser().getId().equals(
                    loggedIn.getId()))
                    || (!teamMemberDraft
                    && !user.getStatus().equals(
                        DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus()))) {
                  // Strings are built as score + "/" + max. The maximum is a Double, so a maximum
                  // of 10 prints as "10.0".
                  if (userScore != null && userMaxScore != null && userMaxScore != 0) {
                    user.setUserScore(
                        userScore.getScore() + "/" + maxScoreMap.get(
                            FormQuestionSectionsEnum.ABOUT_ONLY.getId()));
                  }
                }
                if ((reviewerDraft && user.getReviewer().getId().equals(
                    loggedIn.getId()))
                    || (!reviewerDraft && !user.getStatus().equals(
                        DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus()))) {
                  if (reviewerScore != null && reviewerMaxScore != null
                      && reviewerMaxScore != 0) {
                    user.setReviewerScore(
                        reviewerScore.getScore() + "/" + maxScoreMap.get(
                            FormQuestionSectionsEnum.MANAGER_ONLY.getId()));
                  }
                  if (rResScore != null && rRMaxScore != null && rRMaxScore != 0) {
                    user.setReviewerResponseScore(
                        rResScore.getScore() + "/" + maxScoreMap.get(
                            FormQuestionSectionsEnum.HR_AND_MANAGER.getId()));
                  }
                }
                // getHrUser() is dereferenced only when hrUserDraft is true, and that flag already
                // required a non-null HR user.
                if ((hrUserDraft && user.getHrUser().getId().equals(
                    loggedIn.getId())
                    || (!hrUserDraft && !user.getStatus().equals(
                        DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus())))) {
                  if (hrScore != null && hrMaxScore != null && hrMaxScore != 0) {
                    user.setHrScore(
                        hrScore.getScore() + "/" + maxScoreMap.get(
                            FormQuestionSectionsEnum.HR_ONLY.getId()));
                  }
                }
              } else {

                // Without permission, visibility depends on who the viewer is. The reviewee always
                // sees their own score. They see the reviewer score on survey and 360 forms, or
                // when the row is complete, or when it is shared and not reopened.
                if (loggedIn.getId().equals(user.getUser().getId())) {
                  if (userScore != null && userMaxScore != null && userMaxScore != 0) {
                    user.setUserScore(
                        userScore.getScore() + "/" + maxScoreMap.get(
                            FormQuestionSectionsEnum.ABOUT_ONLY.getId()));
                  }
                  if ((user.getForm().getFormTemplate().getTemplateType()
                      .equals(FormTemplateType.SURVEY.getId())
                      || user.getForm().getFormTemplate().getTemplateType()
                      .equals(FormTemplateType.REVIEW_360_DEGREE.getId()))
                      && reviewerScore != null && reviewerMaxScore != null
                      && reviewerMaxScore != 0) {
                    user.setReviewerScore(
                        reviewerScore.getScore() + "/" + maxScoreMap.get(
                            FormQuestionSectionsEnum.MANAGER_ONLY.getId()));
                  }
                  if (user.getStatus().equals(
                      DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus())
                      || (isResponseShared && !user.getStatus()
                      .equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN
                          .getStatus()))) {
                    if (reviewerScore != null && reviewerMaxScore != null
                        && reviewerMaxScore != 0) {
                      user.setReviewerScore(
                          reviewerScore.getScore() + "/" + maxScoreMap.get(
                              FormQuestionSectionsEnum.MANAGER_ONLY.getId()));
                    }
                  }
                } else if (loggedIn.getId().equals(user.getReviewer().getId())) {
                  // A viewer who is the reviewer always sees both reviewer columns. The precedence
                  // in the condition below is (shared && not reopened) || complete. Only then do
                  // they also see the reviewee score, and on non-360 forms the HR score, the
                  // latter only if they are also the row's HR user.
                  if (reviewerScore != null && reviewerMaxScore != null
                      && reviewerMaxScore != 0) {
                    user.setReviewerScore(
                        reviewerScore.getScore() + "/" + maxScoreMap.get(
                            FormQuestionSectionsEnum.MANAGER_ONLY.getId()));
                  }
                  if (rResScore != null && rRMaxScore != null && rRMaxScore != 0) {
                    user.setReviewerResponseScore(
                        rResScore.getScore() + "/" + maxScoreMap.get(
                            FormQuestionSectionsEnum.HR_AND_MANAGER.getId()));
                  }
                  if (isResponseShared && !user.getStatus()
                      .equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus())
                      || user.getStatus().equals(
                          DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus())) {
                    if (userScore != null && userMaxScore != null && userMaxScore != 0) {
                      user.setUserScore(
                          userScore.getScore() + "/" + maxScoreMap.get(
                              FormQuestionSectionsEnum.ABOUT_ONLY.getId()));
                    }
                    if (!dist.getIs360Template()) {
                      if (user.getHrUser() != null && loggedIn.getId().equals(user.getHrUser()
                          .getId())) {
                        if (hrScore != null && hrMaxScore != null && hrMaxScore != 0) {
                          user.setHrScore(
                              hrScore.getScore() + "/" + maxScoreMap.get(
                                  FormQuestionSectionsEnum.HR_ONLY.getId()));
                        }
                      }
                    }
                  }
                } else if (!dist.getIs360Template()
                    && (user.getHrUser() != null && loggedIn.getId()
                    .equals(user.getHrUser().getId()))) {
                  // A viewer who is the HR user on a non-360 form always sees the HR score. On a
                  // complete row, or a shared one that is not reopened, they also see the reviewee
                  // score. The reviewer columns are added too, unless the status is
                  // reviewer-draft.
                  if (hrScore != null && hrMaxScore != null && hrMaxScore != 0) {
                    user.setHrScore(
                        hrScore.getScore() + "/" + maxScoreMap.get(
                            FormQuestionSectionsEnum.HR_ONLY.getId()));
                  }
                  if ((isResponseShared && !user.getStatus()
                      .equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus())
                      || user.getStatus()
                      .equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus())
                  )) {
                    if (userScore != null && userMaxScore != null && userMaxScore != 0) {
                      user.setUserScore(
                          userScore.getScore() + "/" + maxScoreMap.get(
                              FormQuestionSectionsEnum.ABOUT_ONLY.getId()));
                    }
                    if (!user.getStatus().equals(
                        DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_DRAFT.getStatus())) {
                      if (reviewerScore != null && reviewerMaxScore != null
                          && reviewerMaxScore != 0) {
                        user.setReviewerScore(
                            reviewerScore.getScore() + "/" + maxScoreMap.get(
                                FormQuestionSectionsEnum.MANAGER_ONLY.getId()));
                      }
                      if (rResScore != null && rRMaxScore != null && rRMaxScore != 0) {
                        user.setReviewerResponseScore(
                            rResScore.getScore() + "/" + maxScoreMap.get(
                                FormQuestionSectionsEnum.HR_AND_MANAGER.getId()));
                      }
                    }
                  }
                } else if (isResponseShared && !user.getStatus().equals(
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus())) {
                  // Any other viewer sees scores only when the response is shared with them and
                  // the row is not reopened. They see the reviewee score and, unless the status is
                  // reviewer-draft, the reviewer score. Admins also see reviewer-response and HR
                  // scores, and only on complete rows.
                  if (userScore != null && userMaxScore != null && userMaxScore != 0) {
                    user.setUserScore(
                        userScore.getScore() + "/" + maxScoreMap.get(
                            FormQuestionSectionsEnum.ABOUT_ONLY.getId()));
                  }
                  if (!user.getStatus().equals(
                      DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_DRAFT.getStatus())) {
                    if (reviewerScore != null && reviewerMaxScore != null
                        && reviewerMaxScore != 0) {
                      user.setReviewerScore(
                          reviewerScore.getScore() + "/" + maxScoreMap.get(
                              FormQuestionSectionsEnum.MANAGER_ONLY.getId()));
                    }
                  }
                  if (user.getStatus()
                      .equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus())
                      && loggedIn.isAdmin()) {
                    if (rResScore != null && rRMaxScore != null && rRMaxScore != 0) {
                      user.setReviewerResponseScore(
                          rResScore.getScore() + "/" + maxScoreMap.get(
                              FormQuestionSectionsEnum.HR_AND_MANAGER.getId()));
                    }
                    if (hrScore != null && hrMaxScore != null && hrMaxScore != 0) {
                      user.setHrScore(
                          hrScore.getScore() + "/" + maxScoreMap.get(
                              FormQuestionSectionsEnum.HR_ONLY.getId()));
                    }
                  }
                }
              }
            }
          } else {
            // When scores are switched off, or the row is in import-objectives status, all four
            // columns are cleared so no stale value stays on the row.
            user.setUserScore(null);
            user.setReviewerScore(null);
            user.setReviewerResponseScore(null);
            user.setHrScore(null);
          }
        }
      } catch (Exception ex) {
        // Any failure in this row, such as unparseable settings, is printed to standard error; the
        // outer loop then goes on to the next row.
        ex.printStackTrace();
      }
    }
    return users;
  }

  @Transactional
  @Override
  public TodoSearchResults getFormsTodo(Long companyId, PageRequest req,
      DistributionUserFilter filter, TodoSearchResults response) {

    // Number of slots left under a cap of 10 to-dos in the accumulated response.
    int limit = 10 - response.getTodos().size();
    DistributionConverterConfig distConverterConfig = new DistributionConverterConfig();
    distConverterConfig.setFormConverterConfig(new FormConverterConfig());
    Page<Distribution> distributions = dao.getFormListingContent(companyId, req,
        filter, distConverterConfig, true);
    List<Distribution> list = distributions.getContent();
    List<TodoItem<DistributionUser>> todoList = new ArrayList<>();
    DistributionUserConverterConfig distUserConverterConfig = new DistributionUserConverterConfig();
    distUserConverterConfig.setFormConverterConfig(new FormConverterConfig());
    // Each distribution is queried from row 0 for startAt + limit rows, enough to cover the
    // skipped prefix plus the room left.
    PageRequest distUsersReq = PageRequest.of(0, filter.getStartAt().intValue() + limit);
    // Counts rows across all distributions, so the first startAt rows overall are skipped, not
    // startAt rows per distribution.
    int index = 0;
    for (Distribution dist : list) {
      Page<DistributionUser> distUsersPage = dao.getMyFormsDistUsers(dist.getId(), filter,
          distUsersReq, true, distUserConverterConfig);
      List<DistributionUser> dUsers = distUsersPage.getContent();
      // Converting to a LinkedHashSet drops duplicate rows while keeping the page order.
      Set<DistributionUser> distUsers = new LinkedHashSet<>(dUsers);
      for (DistributionUser distUser : distUsers) {
        // Stops adding to-dos from this distribution once the cap is reached.
        if (todoList.size() >= limit) {
          break;
        }
        // For example, with 4 existing to-dos the limit is 6. With startAt 3, the first 3 rows
        // seen are skipped and up to the next 6 are added.
        if (index >= filter.getStartAt().intValue()) {
          DistributionUserVo distUserVo = DistributionUserVo.populate(distUser);
          distUserVo.setDistFormName(dist.getTitle() + " / " + dist.getForm().getName());
          // The form name has already been merged into the display name as "title / form name", so
          // the form object is dropped from the VO.
          distUserVo.setForm(null);
          TodoItem<DistributionUser> item =
              new TodoItem<>(SearchEntityEnum.FORM.getType(), distUserVo);
          todoList.add(item);
        }

        ++index;
      }
    }

    // The next call resumes after the rows skipped plus those added now. In the example above,
    // that is 3 + 6 = 9.
    response.setStartIndex(filter.getStartAt().intValue() + todoList.size());
    response.getTodos().addAll(todoList);

    return response;
  }

  /**
   * Populate DTO for Form User listing.
   */
  @Transactional
  @Override
  public Page<DistributionUser> getMyFormsDistUsers(Long companyId, Long distributionId,
      DistributionUserFilter filter, PageRequest pageable) {

    // The distribution is loaded with its form, template and fields. When it is missing, an empty
    // page with a total of 0 is returned before any row query runs.
    DistributionConverterConfig distConverterConfig = new DistributionConverterConfig();
    FormConverterConfig formConverterConfig = new FormConverterConfig();
    formConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
    formConverterConfig.setFieldConverterConfig(new FieldConverterConfig());
    distConverterConfig.setFormConverterConfig(formConverterConfig);
    Distribution distribution = distDao.findById(companyId,
        distributionId, false, distConverterConfig);
    if (distribution == null) {
      return new PageImpl<>(new ArrayList<>(), pageable, 0);
    }
    // The VO built here is the one passed to the permission check, to scoring and to the 360
    // wrappers below.
    DistributionVo dist = DistributionVo.populate(distribution);

    UserConverterConfig userConverterConfig = new UserConverterConfig();
    userConverterConfig.setRoleConverterConfig(new RoleConverterConfig());
    // The caller is reloaded with roles by the filter's company and account id. This entity is
    // what scoring compares row user ids against.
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

    // The final false flag differs from the true that getFormsTodo passes for the same DAO query.
    Page<DistributionUser> dUsers = dao.getMyFormsDistUsers(distributionId, filter, pageable, false,
        distUserConverterConfig);

    // Checked against the VO form of the distribution rather than the loaded entity.
    boolean hasViewResponsePermission =
        FormPermission.hasViewDistributionResponsePermission(
            loggedIn, dist);

    // Scoring runs with isMyFormPage true. The VO is passed where a Distribution is expected,
    // which compiles only because the VO is a Distribution.
    generateScoreRow(companyId, dUsers.getContent(), dist, loggedIn, hasViewResponsePermission,
        true);

    // The display date uses the row, then the distribution open-till, then the end date, taken
    // from the loaded entity.
    dUsers.getContent().stream().forEach(distUser -> {
      distUser.setDisplayOpenTillDate(getDisplayOpenTillDate(distUser.getOpenTill(),
          distribution.getOpenTill(), distribution.getEndDate()));
    });

    // Only 360 forms move user identities into wrappers; other forms keep them on the rows.
    if (dist.getIs360Template()) {
      UserVo currentUser = filter.getLoggedIn();

      // Computed once for the caller and reused for every wrapper on the page.
      boolean isUserManager = distDao.isUserManagerInDistribution(companyId,
          dist.getId(), currentUser.getId());
      // The wrapper is filled from the row before the row's user links are nulled below, so it
      // must keep reading distUser first.
      dUsers.getContent().stream().forEach(distUser -> {

        User user = distUser.getUser();
        User reviewer = distUser.getReviewer();

        DistributionUserWrapperVo wrapper = new DistributionUserWrapperVo(user);
        wrapper.setUserId(user.getId());
        wrapper.setType360wrapper(true);
        // A provisional value that the anonymity branch below always overwrites.
        wrapper.setReviewer(reviewer);

        wrapper.setIsReviewerAnonymous(isUserManager, currentUser, dist, true);
        wrapper.setIsReviewerTypeAnonymous(isUserManager, currentUser, dist, true);

        // When the row has its own open-till date, the same precedence helper is used and the row
        // date wins. Otherwise the distribution's display due date is used.
        wrapper.setDisplayDueDate(distUser.getOpenTill() != null
            ? getDisplayOpenTillDate(distUser.getOpenTill(),
            dist.getOpenTill(), dist.getEndDate())
            : dist.getDisplayDueDate());

        // The reviewer is anonymised unless the caller is the reviewer; the assignee block below
        // follows the same rule.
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

        // The four user links are cleared on the row, so identities reach the client only through
        // the wrapper and its anonymity rules.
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
    // Direct DAO read of the activity log for a row within a distribution.
    return dao.getHistoryLogs(companyId, distributionUserId, distributionId);
  }

  /**
   * Adds a permission error unless the caller can view the response page and the form uses the
   * self-and-manager or the 360-degree review template. Manager membership in the row is looked
   * up only for 360 forms.
   */
  private void validateDistributionUser(Long companyId, User loggedInUser,
      DistributionUser distributionUser, ServiceResponse<?> response) {

    // The distribution is reloaded with its form template, because the template's internal name
    // decides both the manager lookup and the allowed templates.
    Distribution dist = distDao.findById(companyId, distributionUser.getDistribution().getId(),
        false, getDistributionConverterConfig());
    boolean isManagerInDistUser = false;
    if (FormTemplateType.REVIEW_360_DEGREE.getInternalName().equals(
        dist.getForm().getFormTemplate().getInternalName())) {
      // Looked up from the bean context at call time and used only for 360 forms, to test whether
      // the caller manages this row's reviewee.
      DistributionService distributionService = BeanCreator.getBean(
          DistributionService.class);
      isManagerInDistUser = distributionService.isUserManagerInDistributionUser(companyId,
          dist.getId(), loggedInUser.getId(), distributionUser.getUser().getId());
    }

    // An error is added when either test fails: no page permission, or a template other than
    // self-and-manager and 360.
    if (!hasViewResponsePagePermission(companyId, loggedInUser, dist, isManagerInDistUser,
        distributionUser.getId())
        || !(FormTemplateType.REVIEW_SELF_AND_MANAGER.getInternalName().equals(
        dist.getForm().getFormTemplate().getInternalName())
        || FormTemplateType.REVIEW_360_DEGREE.getInternalName().equals(
        dist.getForm().getFormTemplate().getInternalName()))) {
      response.addErrorMessage(i18n.getText(ERR_MSG_PERMISSION));
    }
  }

  private boolean hasViewResponsePagePermission(Long companyId, User loggedInUser,
      Distribution dist, boolean isManagerInDistUser, Long distUserId) {
    // Access needs any one of: admin, DAO-recorded access to the row, manager of the 360 reviewee,
    // or response-view permission. The checks short-circuit left to right, so the hasAccess query
    // is skipped for admins.
    return (Boolean.TRUE.equals(loggedInUser.isAdmin())
        || Boolean.TRUE.equals(hasAccess(companyId, distUserId, loggedInUser.getId()))
        || Boolean.TRUE.equals(isManagerInDistUser)
        || FormPermission.hasViewDistributionResponsePermission(loggedInUser, dist));
  }

  private void validateAddCommentForm(DistributionUserCommentVo distributionUserCommentVo,
      ServiceResponse<DistributionUserComment> response) {

    // Blank editor content is judged by CommonUtils, and the error is attached to the "comment"
    // field.
    boolean isBlank = CommonUtils.checkIsEditorInputBlank(distributionUserCommentVo.getComment());

    if (isBlank) {
      response.addError("comment", i18n.getText(ERR_MSG_FIELD_IS_REQUIRED));
    }
  }

  @Transactional
  @Override
  public ServiceResponse<DistributionUserComment> addComment(Long companyId,
      User loggedInUser, Long distUserId,
      DistributionUserCommentVo distributionUserCommentVo) {

    // Order of checks: the row exists, the caller may view it, and the comment is not blank. Only
    // then is the comment created and the event published. Any failure returns before anything is
    // written.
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

      // Only the caller's id is set on the author VO, and the row id from the arguments is
      // attached to the comment.
      UserVo userVo = new UserVo();
      userVo.setId(loggedInUser.getId());
      distributionUserCommentVo.setDistributionUserId(distUserId);
      distributionUserCommentVo.setUser(userVo);

      DistributionUserComment distributionUserComment =
          distributionUserCommentService.create(companyId, distributionUserCommentVo);
      response.setInstance(distributionUserComment);
      // Published after the create call returns, so the event carries the stored comment text and
      // the comment-added event id.
      publishFormCommentEvent(companyId, distributionUserCommentVo.getComment(),
          distributionUser, loggedInUser, EventEnum.FORM_COMMENT_ADDED.getId());
    } else {
      // A missing row gives a distinct not-found message rather than the permission message.
      response.addErrorMessage(i18n.getText(DIST_USER_NOT_EXIST));
    }

    return response;
  }

  private void publishFormCommentEvent(Long companyId, String comment,
      DistributionUser distributionUser, User loggedInUser, Long eventId) {

    // A set, so a user in several roles is notified once. Only ids greater than 0 are added from
    // row roles and shares.
    Set<Long> distinctList = new HashSet<>();
    // Tagged users come first; the row's reviewee, reviewer and HR user follow, then everyone the
    // response is shared with.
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
    // The author is removed after all additions, so they are never notified, even when tagged. For
    // example, with reviewee 5, reviewer 9, author 9, and tags 5 and 12 (both existing users), the
    // recipients are 5 and 12. The list follows the set's iteration order.
    distinctList.remove(loggedInUser.getId());
    list.addAll(distinctList);

    FormCommentNotificationEvent event = new FormCommentNotificationEvent(companyId,
        distributionUser, comment, loggedInUser, list, eventId);
    
    eventPublisher.publishEvent(event);
  }
  
  private void addSharedUsers(Long companyId, Long distUserId, Set<Long> distinctList) {

    ResponseShareConverterConfig responseShareConverterConfig = new ResponseShareConverterConfig();
    responseShareConverterConfig.setUserConverterConfig(new UserConverterConfig());
    // Loads only the response's shares with their users; answers and scores are not requested.
    Response formResponse = responseDao.getResponse(companyId, distUserId, null, null,
        responseShareConverterConfig,
        new ResponseConverterConfig());
    if (formResponse != null && formResponse.getResponseShares() != null) {
      for (ResponseShare responseShare : formResponse.getResponseShares()) {
        if (responseShare.getUser() != null && responseShare.getUser().getId() > 0) {
          distinctList.add(responseShare.getUser().getId());
        }
      }
    }
  }
  
  private void addTaggedUser(Long companyId, String comment, Set<Long> distinctList) {
    // Ids parsed from the comment are confirmed by one unbounded user query, so only ids that
    // match existing users in the company are added.
    List<Long> taggedUsers = CommonUtils.getTaggedUsers(comment);
    if (!taggedUsers.isEmpty()) {
      UserFilter userFilter = UserFilter.init()
          .ids(new ArrayList<>(taggedUsers))
          .build();
      Pageable page = PageRequest.of(0, Integer.MAX_VALUE);
      List<User> taggedU =
          userService.findAll(companyId, userFilter, page, null).getContent();
      if (!taggedU.isEmpty()) {
        for (User user : taggedU) {
          distinctList.add(user.getId());
        }
      }
    }
  }

  private DistributionUser getDistributionUser(Long companyId, Long distUserId) {
    // Loads the distribution, reviewee, reviewer and HR user, plus the form template. Validation
    // needs the distribution id, and the notifications need the user ids. Returns null when the
    // row does not exist.
    DistributionUserConverterConfig distributionUserConverterConfig =
        new DistributionUserConverterConfig();

    distributionUserConverterConfig.setDistributionConverterConfig(
        new DistributionConverterConfig());
    distributionUserConverterConfig.setUserConverterConfig(new UserConverterConfig());
    distributionUserConverterConfig.setReviewerConverterConfig(new UserConverterConfig());
    distributionUserConverterConfig.setHrUserConverterConfig(new UserConverterConfig());
    FormConverterConfig formConverterConfig = new FormConverterConfig();
    formConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
    distributionUserConverterConfig.setFormConverterConfig(formConverterConfig);

    return dao.findById(companyId, distUserId, distributionUserConverterConfig);
  }

  @Transactional
  @Override
  public ServiceResponse<DistributionUserComment> updateComment(Long companyId, Long distUserId,
      Long commentId, User loggedInUser,
      DistributionUserCommentVo distributionUserCommentVo) {

    // Order of checks: the row exists, the caller may view it, the comment exists on this row, the
    // caller wrote it, and the new text is not blank. Then it updates and publishes the
    // comment-edited event.
    ServiceResponse<DistributionUserComment> commentResponse = ServiceResponse.createInstance();

    DistributionUser distributionUser = getDistributionUser(companyId, distUserId);
    if (distributionUser != null) {
      validateDistributionUser(companyId, loggedInUser, distributionUser, commentResponse);
      if (commentResponse.hasAnyErrors()) {
        return commentResponse;
      }

      // The lookup uses both the comment id and the row id, so a comment from another row is
      // reported as invalid.
      Optional<DistributionUserComment> distributionUserCommentOptional =
          distributionUserCommentService.findByIdAndDistUserId(companyId, commentId, distUserId);

      if (!distributionUserCommentOptional.isPresent()) {
        commentResponse.addErrorMessage(i18n.getText(ERR_MSG_INVALID_COMMENT));
        return commentResponse;
      }

      DistributionUserComment comment = distributionUserCommentOptional.get();

      // Only the comment's author may edit it; access to the row alone is not enough.
      if (!comment.getUser().getId().equals(loggedInUser.getId())) {

        commentResponse.addErrorMessage(i18n.getText(ERR_MSG_PERMISSION));
        return commentResponse;
      }

      validateAddCommentForm(distributionUserCommentVo, commentResponse);
      if (commentResponse.hasAnyErrors()) {
        return commentResponse;
      }

      // The ids from the arguments overwrite any the VO carried, so the update targets exactly
      // this row's comment.
      distributionUserCommentVo.setDistributionUserId(distUserId);
      distributionUserCommentVo.setId(commentId);

      DistributionUserComment leaveApplicationComment = distributionUserCommentService.update(
          companyId, distributionUserCommentVo);
      commentResponse.setInstance(leaveApplicationComment);

      publishFormCommentEvent(companyId, distributionUserCommentVo.getComment(),
          distributionUser, loggedInUser, EventEnum.FORM_COMMENT_EDITED.getId());
    } else {
      commentResponse.addErrorMessage(i18n.getText(DIST_USER_NOT_EXIST));
    }
    return commentResponse;
  }

  @Transactional
  @Override
  public ServiceResponse<Boolean> deleteComment(Long companyId, Long commentId,
      Long distUserId, User loggedInUser) {

    // Same checks as updating, except there is no content validation. The instance is true once
    // the delete call returns.
    ServiceResponse<Boolean> deleteCommentResponse = ServiceResponse.createInstance();

    DistributionUser distributionUser = getDistributionUser(companyId, distUserId);
    if (distributionUser != null) {
      validateDistributionUser(companyId, loggedInUser, distributionUser, deleteCommentResponse);
      if (deleteCommentResponse.hasAnyErrors()) {
        return deleteCommentResponse;
      }
      
      Optional<DistributionUserComment> distributionUserCommentOpt =
          distributionUserCommentService.findByIdAndDistUserId(companyId, commentId, distUserId);

      if (!distributionUserCommentOpt.isPresent()) {
        deleteCommentResponse.addErrorMessage(i18n.getText(ERR_MSG_INVALID_COMMENT));
        return deleteCommentResponse;
      }

      DistributionUserComment comment = distributionUserCommentOpt.get();

      if (!comment.getUser().getId().equals(loggedInUser.getId())) {

        deleteCommentResponse.addErrorMessage(i18n.getText(ERR_MSG_PERMISSION));
        return deleteCommentResponse;
      }

      // The text is read before deletion, so the deleted event can still carry it and resolve
      // tagged users from it.
      String commentStr = comment.getComment();

      distributionUserCommentService.delete(companyId, commentId, distUserId);
      deleteCommentResponse.setInstance(Boolean.TRUE);
      publishFormCommentEvent(companyId, commentStr,
          distributionUser, loggedInUser, EventEnum.FORM_COMMENT_DELETED.getId());
    } else {
      deleteCommentResponse.addErrorMessage(i18n.getText(DIST_USER_NOT_EXIST));
    }

    return deleteCommentResponse;
  }

  @Override
  public DistributionUser addNewDistributionUser(Long companyId, DistributionUser distributionUser,
      Distribution distribution, DistributionVo distributionVo) {
    // Delegates to the DAO without its own transaction or permission check.
    return dao.addNewDistributionUser(companyId, distributionUser, distribution, distributionVo);
  }
}
