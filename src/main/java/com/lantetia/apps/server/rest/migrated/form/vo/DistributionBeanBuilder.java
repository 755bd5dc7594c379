/*
 * Converts distribution entities, their per-user assignments and stored form responses into the
 * beans that the form REST endpoints return. build and buildSearchResults turn distributions into
 * summary beans with status labels, reminder dates and endpoint URLs built from the jira.baseurl
 * property. buildDistributionUsers lists a page of assignments, grouping 360-degree reviewers by
 * responder type and masking anonymous ones. buildDistributionUsersResponse assembles one
 * assignment's header, score lines and per-section tabs of answered fields. Status labels come
 * from a status-to-enum map chosen by template and workflow name, and user beans are resolved
 * through the Jira user manager. The class keeps only injected collaborators between calls, so its
 * public methods can be called in any order.
 */
package com.lantetia.apps.server.rest.migrated.form.vo;

import com.lantetia.apps.converter.config.FieldConverterConfig;
import com.lantetia.apps.converter.config.FormConverterConfig;
import com.lantetia.apps.converter.config.FormTemplateConverterConfig;
import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.converter.config.WorkflowConverterConfig;
import com.lantetia.apps.enums.DistUserResponseTypeEnum;
import com.lantetia.apps.enums.DistributionStatusEnum;
import com.lantetia.apps.enums.DistributionUserStatusEnum;
import com.lantetia.apps.enums.FormAnonymityEnum;
import com.lantetia.apps.enums.FormQuestionSectionsEnum;
import com.lantetia.apps.enums.FormTemplateResponderTypeEnum;
import com.lantetia.apps.enums.FormTemplateType;
import com.lantetia.apps.enums.WorkFlowEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.distribution.DistributionReminder;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.form.Field;
import com.lantetia.apps.persistence.entity.form.FieldTypeEnum;
import com.lantetia.apps.persistence.entity.form.Form;
import com.lantetia.apps.persistence.entity.form.FormTemplate;
import com.lantetia.apps.persistence.entity.response.GroupScore;
import com.lantetia.apps.persistence.entity.response.ResponseAnswer;
import com.lantetia.apps.persistence.entity.response.SectionScore;
import com.lantetia.apps.persistence.entity.workflow.Workflow;
import com.lantetia.apps.server.rest.migrated.common.vo.IdNameBean;
import com.lantetia.apps.server.rest.migrated.common.vo.SearchResultsBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBeanBuilder;
import com.lantetia.apps.server.utils.ObjectiveSearchFilter;
import com.lantetia.apps.service.DistributionUserService;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.vo.DistributionUserResponse;
import com.lantetia.apps.vo.DistributionUserVo;
import com.lantetia.apps.vo.DistributionUserWrapperVo;
import com.lantetia.apps.vo.DistributionVo;
import com.lantetia.apps.vo.FormResponseVo;
import com.lantetia.apps.vo.GroupVo;
import com.lantetia.apps.vo.UserVo;
import com.atlassian.adf.Document;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.json.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component, so the constructor receives its collaborators by injection and
 * one instance serves every request.
 */
@Component
public class DistributionBeanBuilder
{

    /**
     * Collaborators set once in the constructor and never reassigned: i18n resolves every label
     * key, userManager and userBeanBuilder back getUserBean, userService resolves the modifier in
     * build, formBeanBuilder supplies choice lists and the comment-box rule, and distUserService
     * loads the form for a single assignment.
     */
    private final I18n i18n;
    private final UserBeanBuilder userBeanBuilder;
    private final FormBeanBuilder formBeanBuilder;
    private final UserService userService;
    private final UserManager userManager;
    private final DistributionUserService distUserService;
    private static final Logger logger = LoggerFactory.getLogger(DistributionBeanBuilder.class);
    /**
     * Internal template name that, together with the workflow name, selects the richer status maps
     * in createFilterStatus and decides whether an HR user is shown on a row.
     */
    public static final String RAW_TEMPLATE = "raw_appraisal_template";
    /**
     * Label key shown in place of a score when a scorable field has no answer or a group score is
     * not positive.
     */
    public static final String NA = "com.lantetia.apps.core.service.na.text";
    /**
     * Label key that replaces a reviewer's or assignee's name whenever that person is masked as
     * anonymous.
     */
    public static final String ANONYMOUS_TEXT = "com.lantetia.apps.anonymous.text";

    public DistributionBeanBuilder(I18n i18n, UserBeanBuilder userBeanBuilder, FormBeanBuilder formBeanBuilder, UserService userService, DistributionUserService distUserService,
            UserManager userManager)
    {
        this.i18n = i18n;
        this.userBeanBuilder = userBeanBuilder;
        this.formBeanBuilder = formBeanBuilder;
        this.userService = userService;
        this.distUserService = distUserService;
        this.userManager = userManager;

    }

    /**
     * Builds a bean holding only id, title and description; build starts from this bean and fills
     * in the rest, so both share the same identity fields.
     */
    public DistributionBean buildShort(Distribution distribution)
    {
        return new DistributionBean(distribution.getId(), distribution.getTitle(), distribution.getDescription());
    }

    /**
     * Fills the short bean with dates, reminders, template, status, modifier, user count and URLs,
     * and adds the anonymity matrix only for 360-degree review templates.
     */
    public DistributionBean build(Distribution distribution)
    {

        DistributionBean d = buildShort(distribution);
        // The base URL is read once here and reused by setDistributionBeanBasicData and by the
        // users URL below, so all links on one bean share the same host.
        String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        setDistributionBeanBasicData(distribution, d, baseUrl);

        // The modifier is resolved once and reused as both scheduledBy and distributedBy; it stays
        // null when no modifier key is stored or the lookup returns an empty Optional.
        UserBean modifiedByUser = null;
        if (distribution.getModifiedBy() != null)
        {
            Optional<User> modiUser = userService.findByKey(null, distribution.getModifiedBy(), new UserConverterConfig());
            User modifiedUser = modiUser.isPresent() ? modiUser.get() : null;
            if (modifiedUser != null)
                modifiedByUser = getUserBean(modifiedUser);
        }
        // A stored schedule date sets scheduledOn even when the distribution's status is no longer
        // the scheduled one.
        if (distribution.getScheduleDate() != null)
        {
            d.setScheduledOn(distribution.getScheduleDate());
            if (distribution.getModifiedBy() != null)
                d.setScheduledBy(modifiedByUser);
        }
        // For a scheduled distribution the distributed date is the planned schedule date, left
        // unset when there is none; every other status reports the actual start date.
        if (distribution.getStatus().equals(DistributionStatusEnum.DISTRIBUTION_SCHEDULE.getStatus()))
        {
            if (distribution.getScheduleDate() != null)
                d.setDistributedOn(distribution.getScheduleDate());
        }
        else
        {
            d.setDistributedOn(distribution.getStartDate());
        }
        // The modifier is reported as distributor regardless of status, and may be null when the
        // lookup above found no user.
        if (distribution.getModifiedBy() != null)
            d.setDistributedBy(modifiedByUser);

        // The status value doubles as the suffix of the label key, so a status of 2 is labelled by
        // the key ending in distribution.status.2.
        IdNameBean status = new IdNameBean(distribution.getStatus(),
                i18n.getText("com.lantetia.apps.distribution.status." + distribution.getStatus()));
        d.setStatus(status);

        // The user count comes from the distribution itself and the URL points at the endpoint
        // that lists its assignments.
        d.setDistributionUsersCount(distribution.getDistributionUsersCount());
        d.setGetDistributionUsersUrl(baseUrl + "/rest/lantetia-upraise/1.0/form/getDistributionUsers/" + distribution.getId());
        // Only forms whose template internal name equals the 360-degree review type carry the
        // anonymity matrix; other forms leave it unset.
        if (distribution.getForm().getFormTemplate().getInternalName().equals(FormTemplateType.REVIEW_360_DEGREE.getInternalName()))
        {
            List<DistributionAnonymityBean> anonymity = getanonymityData(distribution);
            d.setAnonymity(anonymity);

        }
        return d;
    }

    /**
     * Copies each optional date only when present, so absent dates keep the bean's defaults
     * instead of being overwritten with null.
     */
    private void setDistributionBeanBasicData(Distribution distribution, DistributionBean d, String baseUrl)
    {
        if (distribution.getEndDate() != null)
            d.setProcessEndDate(distribution.getEndDate());
        if (distribution.getReviewPeriodStart() != null)
            d.setReviewPeriodStartDate(distribution.getReviewPeriodStart());
        if (distribution.getReviewPeriodEnd() != null)
            d.setReviewPeriodEndDate(distribution.getReviewPeriodEnd());
        if (distribution.getOpenTill() != null)
            d.setDueDate(distribution.getOpenTill());
        // A null reminder collection leaves the bean's reminders unset, while an empty one gives
        // an empty list; each reminder is formatted without time zone in Jira's day-month-year
        // format.
        if (distribution.getReminders() != null)
        {
            List<String> dates = new ArrayList<>();
            for (DistributionReminder dt : distribution.getReminders())
            {
                // The format is re-read for every reminder; it cannot change within the loop, so
                // moving it out would not alter the output.
                String format = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");
                dates.add(ObjectiveSearchFilter.formatWithoutTz(dt.getReminderDate(), format));
            }
            d.setReminders(dates);
        }

        // The template reference carries the form's id and name, not those of the form template;
        // the questions URL below uses the same form id.
        IdNameBean template = new IdNameBean(distribution.getForm().getId(), distribution.getForm().getName());
        d.setTemplate(template);

        d.setGetTemplateQuestionsUrl(baseUrl + "/rest/lantetia-upraise/1.0/form/getTemplateQuestions/" + distribution.getForm().getId());
    }

    /**
     * Returns two groups in fixed display order: a six-row matrix of localized labels paired with
     * the distribution's checkNotAnonymous answers for admin, manager and team-member reviewer
     * settings, and a one-row self-assessment group. The flags are read per call, so the matrix
     * reflects the distribution as loaded.
     */
    private List<DistributionAnonymityBean> getanonymityData(Distribution distribution)
    {
        List<DistributionAnonymityBean> anonymity = new ArrayList<>();

        // anonymity1

        List<AnonymityDetailsBean> anonymity1Details = new ArrayList();

        AnonymityDetailsBean anonymity1Details1 = new AnonymityDetailsBean(i18n.getText("com.lantetia.apps.anonymity.admins.label"),
                distribution.checkNotAnonymous(FormAnonymityEnum.FORM_ANONYMITY_ADMIN_REVIEWER_TYPE.getId()));
        AnonymityDetailsBean anonymity1Details2 = new AnonymityDetailsBean(i18n.getText("com.lantetia.apps.anonymity.admins.type.label"),
                distribution.checkNotAnonymous(FormAnonymityEnum.FORM_ANONYMITY_ADMIN_REVIEWER_TYPE.getId()));
        AnonymityDetailsBean anonymity1Details3 = new AnonymityDetailsBean(i18n.getText("com.lantetia.apps.anonymity.managers.label"),
                distribution.checkNotAnonymous(FormAnonymityEnum.FORM_ANONYMITY_MANAGER_REVIEWER.getId()));
        AnonymityDetailsBean anonymity1Details4 = new AnonymityDetailsBean(i18n.getText("com.lantetia.apps.anonymity.managers.type.label"),
                distribution.checkNotAnonymous(FormAnonymityEnum.FORM_ANONYMITY_MANAGER_REVIEWER_TYPE.getId()));
        AnonymityDetailsBean anonymity1Details5 = new AnonymityDetailsBean(i18n.getText("com.lantetia.apps.anonymity.team.member.label"),
                distribution.checkNotAnonymous(FormAnonymityEnum.FORM_ANONYMITY_TEAM_REVIEWER.getId()));
        AnonymityDetailsBean anonymity1Details6 = new AnonymityDetailsBean(i18n.getText("com.lantetia.apps.anonymity.team.member.type.label"),
                distribution.checkNotAnonymous(FormAnonymityEnum.FORM_ANONYMITY_TEAM_REVIEWER_TYPE.getId()));

        anonymity1Details.add(anonymity1Details1);
        anonymity1Details.add(anonymity1Details2);
        anonymity1Details.add(anonymity1Details3);
        anonymity1Details.add(anonymity1Details4);
        anonymity1Details.add(anonymity1Details5);
        anonymity1Details.add(anonymity1Details6);

        DistributionAnonymityBean anonymity1 = new DistributionAnonymityBean(i18n.getText("com.lantetia.apps.anonymity.text"), anonymity1Details);
        anonymity.add(anonymity1);

        // anonymity2

        List<AnonymityDetailsBean> anonymity2Details = new ArrayList();

        // The self-assessment row is fixed to false rather than read from the distribution's
        // anonymity settings.
        AnonymityDetailsBean anonymity2Details1 = new AnonymityDetailsBean(i18n.getText("com.lantetia.apps.self.assessment.to.all.team.member"),
                false);

        anonymity2Details.add(anonymity2Details1);

        DistributionAnonymityBean anonymity2 = new DistributionAnonymityBean(i18n.getText("com.lantetia.apps.self.assessment"), anonymity2Details);
        anonymity.add(anonymity2);

        return anonymity;
    }

    /**
     * A null page yields an empty result with zero for startAt, maxResults and total; otherwise
     * each distribution goes through build in page order, the total comes from the page, and
     * startAt and maxResults echo the caller's values.
     */
    public SearchResultsBean<DistributionBean> buildSearchResults(Page<Distribution> results, Integer startAt, Integer maxResults)
    {

        if (results == null)
            return new SearchResultsBean<DistributionBean>(0, 0, 0, new ArrayList<DistributionBean>());

        // The page total is a long narrowed to int, so a count above Integer.MAX_VALUE would wrap
        // to a negative number.
        int total = (int) results.getTotalElements();
        List<Distribution> distributions = results.getContent();
        List<DistributionBean> finalResults = new ArrayList<DistributionBean>();
        for (Distribution d : distributions)
        {
            DistributionBean dist = build(d);
            finalResults.add(dist);
        }

        SearchResultsBean<DistributionBean> beanResults = new SearchResultsBean<DistributionBean>(startAt, maxResults, total, finalResults);
        // Both Jira date formats are sent with the results so the client can render the raw dates
        // held in the beans.
        String dateTimeFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.complete");
        String dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");
        beanResults.setDateTimeFormat(dateTimeFormat);
        beanResults.setDateFormat(dateFormat);
        return beanResults;

    }

    /**
     * is360Review selects which page is read: the 360 wrapper page, where each wrapper becomes one
     * row of grouped reviewers, or the plain assignment page, where each assignment becomes one
     * row. The page that is not selected is never touched and may be null. A null is360Review
     * counts as false.
     */
    public DistributionUserBean buildDistributionUsers(Distribution distribution, Page<DistributionUser> filturedResult,
            Page<DistributionUserWrapperVo> distributionUsers360, Integer startAt, Integer maxResults, Boolean is360Review, Form form,
            User loggedInUserInfo, Boolean isUserManager)
    {
        DistributionUserBean output = new DistributionUserBean();
        output.setDistributionId(distribution.getId());
        output.setDistributionName(distribution.getTitle());
        output.setDistributionDescription(distribution.getDescription());
        // The total comes from whichever page is in use, narrowed from long to int.
        int total = Boolean.TRUE.equals(is360Review) ? (int) distributionUsers360.getTotalElements()
                : (int) filturedResult.getTotalElements();
        output.setMaxResults(maxResults);
        output.setStartAt(startAt);
        output.setTotal(total);
        String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        output.setGetDistributionDetailsUrl(baseUrl + "/rest/lantetia-upraise/1.0/form/getDistributions?id=" + distribution.getId());

        List<DistributionUserDetailsBean> results = new ArrayList<>();

        // Self-appraisal is set only when the form has a template whose responder type equals the
        // self-reviewer key; plain rows then leave out the team member.
        boolean isSelfAppraisal = false;
        if (form.getFormTemplate() != null)
            if (FormTemplateResponderTypeEnum.SELF_REVIEWER.getKey().equals(form.getFormTemplate().getResponderType()))
                isSelfAppraisal = true;
        FormTemplate template = form.getFormTemplate();
        // The status map is built once per call and shared by every row; createFilterStatus reads
        // the template's internal name and the distribution's workflow name, so both must be
        // present.
        Map<Integer, DistributionUserStatusEnum> filterEnumMap = createFilterStatus(template, distribution);

        if (Boolean.TRUE.equals(is360Review))
        {

            List<DistributionUserWrapperVo> wrappers = distributionUsers360.getContent();
            for (DistributionUserWrapperVo wrapper : wrappers)
            {
                DistributionUserDetailsBean dUserBean = get360DistributionUserDetailsBean(distribution, loggedInUserInfo, isUserManager,
                        is360Review, wrapper, filterEnumMap);
                results.add(dUserBean);
            }

        }
        else
        {
            List<DistributionUser> distributionUsers = filturedResult.getContent();
            for (DistributionUser dUser : distributionUsers)
            {

                DistributionUserDetailsBean dUserBean = getDistributionUserDetails(dUser, form, isSelfAppraisal, filterEnumMap);

                // Plain rows get their response URL here, while 360 rows get one per reviewer
                // inside getResponseDetails.
                dUserBean.setGetDistributionUserResponseUrl(
                        baseUrl + "/rest/lantetia-upraise/1.0/form/getDistributionUserResponses/" + dUser.getId());
                results.add(dUserBean);

            }
        }

        output.setResults(results);

        return output;

    }

    /**
     * Sorts the wrapper's assignments into self, manager, peer, direct-report and anonymous
     * buckets, then adds one response group per non-empty bucket in that fixed order. Each
     * non-empty bucket also overwrites the row's team member and open flag from its first entry,
     * so the last non-empty bucket in the order decides them. An assignment that is not anonymous
     * and matches none of the four responder types lands in no bucket.
     */
    private DistributionUserDetailsBean get360DistributionUserDetailsBean(Distribution distribution, User loggedInUserInfo, Boolean isUserManager,
            boolean is360Review, DistributionUserWrapperVo wrapper, Map<Integer, DistributionUserStatusEnum> filterEnumMap)
    {
        DistributionUserDetailsBean dUserBean = new DistributionUserDetailsBean();
        final List<DistributionUserResponseBean> responseDetails = new ArrayList<DistributionUserResponseBean>();

        // These value objects are built once per wrapper and passed to getIsTypeAnonymous for each
        // of its assignments.
        DistributionVo distributionVo = DistributionVo.populate(distribution);
        UserVo userVo = UserVo.populate(loggedInUserInfo);

        List<DistributionUser> self = new ArrayList<>();
        List<DistributionUser> managers = new ArrayList<>();
        List<DistributionUser> peers = new ArrayList<>();
        List<DistributionUser> reports = new ArrayList<>();
        List<DistributionUser> anonymousUsers = new ArrayList<>();
        for (DistributionUser du : wrapper.getDistributionUsers())
        {
            // The logged-in user, matched by id, never sees themself as anonymous; for anyone else
            // the assignment decides, given whether the viewer is a manager. Anonymity is tested
            // before responder type, so an anonymous manager goes to the anonymous bucket, and a
            // null answer counts as not anonymous.
            Boolean isAnonymous = loggedInUserInfo.getId().equals(du.getReviewer().getId()) ? false
                    : du.getIsTypeAnonymous(isUserManager, userVo, distributionVo, is360Review);

            if (Boolean.TRUE.equals(isAnonymous))
                anonymousUsers.add(du);
            else if (DistUserResponseTypeEnum.SELF.getType().equals(du.getResponderType()))
                self.add(du);
            else if (DistUserResponseTypeEnum.MANAGER.getType().equals(du.getResponderType()))
                managers.add(du);
            else if (DistUserResponseTypeEnum.PEER.getType().equals(du.getResponderType()))
                peers.add(du);
            else if (DistUserResponseTypeEnum.DIRECT_REPORT.getType().equals(du.getResponderType()))
                reports.add(du);
        }
        // Example: a wrapper with one self entry and two peers gives groups Self then Peer, and
        // the row's team member and open flag come from the first peer.
        if (!self.isEmpty())
        {
            dUserBean.setTeamMember(getUserBean(self.get(0).getUser()));
            dUserBean.setIsOpen(!self.get(0).isClosed());
            responseDetails
                    .add(getDistributedResponse(self, distribution, loggedInUserInfo, isUserManager, filterEnumMap, i18n.getText("com.lantetia.apps.self.text")));
        }
        if (!managers.isEmpty())
        {
            dUserBean.setTeamMember(getUserBean(managers.get(0).getUser()));
            dUserBean.setIsOpen(!managers.get(0).isClosed());
            responseDetails.add(
                    getDistributedResponse(managers, distribution, loggedInUserInfo, isUserManager, filterEnumMap, i18n.getText("com.lantetia.apps.manager.text")));
        }

        if (!peers.isEmpty())
        {
            dUserBean.setTeamMember(getUserBean(peers.get(0).getUser()));
            dUserBean.setIsOpen(!peers.get(0).isClosed());
            responseDetails
                    .add(getDistributedResponse(peers, distribution, loggedInUserInfo, isUserManager, filterEnumMap, i18n.getText("com.lantetia.apps.peer.text")));
        }
        if (!reports.isEmpty())
        {
            dUserBean.setTeamMember(getUserBean(reports.get(0).getUser()));
            dUserBean.setIsOpen(!reports.get(0).isClosed());
            responseDetails.add(getDistributedResponse(reports, distribution, loggedInUserInfo, isUserManager, filterEnumMap,
                    i18n.getText("com.lantetia.apps.direct.report.text")));
        }

        if (!anonymousUsers.isEmpty())
        {
            dUserBean.setTeamMember(getUserBean(anonymousUsers.get(0).getUser()));
            dUserBean.setIsOpen(!anonymousUsers.get(0).isClosed());
            responseDetails.add(getDistributedResponse(anonymousUsers, distribution, loggedInUserInfo, isUserManager, filterEnumMap,
                    i18n.getText("com.lantetia.apps.anonymous.text")));
        }

        dUserBean.setResponseDetails(responseDetails);

        return dUserBean;
    }

    /**
     * Wraps the bucket under the given localized label, with one detail entry per assignment in
     * bucket order.
     */
    private DistributionUserResponseBean getDistributedResponse(List<DistributionUser> dUsers, Distribution distribution, User loggedInUserInfo,
            Boolean isUserManager, Map<Integer, DistributionUserStatusEnum> filterEnumMap, String responsetext)
    {
        DistributionUserResponseBean response = new DistributionUserResponseBean();
        response.setResposeType(responsetext);
        List<DistributionUserResponseDetailsBean> selfDetails = new ArrayList<>();

        for (DistributionUser dUser : dUsers)
            selfDetails.add(getResponseDetails(distribution, dUser, loggedInUserInfo, isUserManager, filterEnumMap));
        response.setDetails(selfDetails);
        return response;
    }

    /**
     * Masks the reviewer and assignee names when the assignment is anonymous to this viewer,
     * except when the masked person is the viewer, matched by account id rather than by id. The
     * anonymity check here always passes true as the 360 flag.
     */
    private DistributionUserResponseDetailsBean getResponseDetails(Distribution distribution, DistributionUser dUser, User loggedInUserInfo,
            Boolean isUserManager, Map<Integer, DistributionUserStatusEnum> filterEnumMap)
    {
        DistributionUserResponseDetailsBean details = new DistributionUserResponseDetailsBean();
        details.setId(dUser.getId());

        // A masked reviewer is a fresh bean carrying only the anonymous label as its name, so no
        // key or other user data is sent.
        UserBean reviewer = new UserBean();

        DistributionVo distributionVo = DistributionVo.populate(distribution);
        UserVo userVo = UserVo.populate(loggedInUserInfo);
        boolean isReviewerAnonymous = dUser.getIsTypeAnonymous(isUserManager, userVo, distributionVo, true);

        if (isReviewerAnonymous && !loggedInUserInfo.getAccountId().equals(dUser.getReviewer().getAccountId()))
            reviewer.setName(i18n.getText(ANONYMOUS_TEXT));
        else
            reviewer = getUserBean(dUser.getReviewer());

        details.setReviewer(reviewer);

        // The status id is the raw status number; the label comes from getStatus, which falls back
        // when the status has no entry in the map.
        IdNameBean statusBean = new IdNameBean(Long.valueOf((long) dUser.getStatus()), getStatus(filterEnumMap, dUser));
        details.setStatus(statusBean);
        if (dUser.getAssignedToUser() != null)
        {

            UserBean assignedTo = new UserBean();

            // Recomputed with the same arguments as above, so it yields the same answer; only the
            // account compared against differs for the assignee.
            isReviewerAnonymous = dUser.getIsTypeAnonymous(isUserManager, userVo, distributionVo, true);

            if (isReviewerAnonymous && !loggedInUserInfo.getAccountId().equals(dUser.getAssignedToUser().getAccountId()))
                assignedTo.setName(i18n.getText(ANONYMOUS_TEXT));
            else
                assignedTo = getUserBean(dUser.getAssignedToUser());

            details.setAssignedTo(assignedTo);
        }

        // Each reviewer entry links to its own assignment's response endpoint by assignment id.
        String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");

        details.setGetDistributionUserResponseUrl(baseUrl + "/rest/lantetia-upraise/1.0/form/getDistributionUserResponses/" + dUser.getId());

        return details;
    }

    /**
     * Looks up the label for the assignment's status; when the map has no entry for it, the label
     * of status 1 is used if the map holds that key, else an empty string. Example: the empty map
     * returned for an unrecognised template and workflow always gives an empty label.
     */
    private String getStatus(Map<Integer, DistributionUserStatusEnum> filterEnumMap, DistributionUser dUser)
    {
        String status = "";
        if (filterEnumMap.get(dUser.getStatus()) != null)
            status = i18n.getText(filterEnumMap.get(dUser.getStatus()).getStatusLabel());
        else
            status = filterEnumMap.get(Integer.valueOf(1)) != null ? i18n.getText(filterEnumMap.get(Integer.valueOf(1)).getStatusLabel()) : "";
        return status;
    }

    /**
     * Builds a row for one plain assignment: team member only when isSelfAppraisal is exactly
     * false and a user exists, reviewer and assignee when present, and HR user only for the raw
     * appraisal template outside the one-on-one workflow.
     */
    private DistributionUserDetailsBean getDistributionUserDetails(DistributionUser dUser, Form form, Boolean isSelfAppraisal,
            Map<Integer, DistributionUserStatusEnum> filterEnumMap)
    {
        DistributionUserDetailsBean dUserBean = new DistributionUserDetailsBean();

        dUserBean.setId(dUser.getId());
        dUserBean.setIsOpen(!dUser.isClosed());
        if (Boolean.FALSE.equals(isSelfAppraisal) && dUser.getUser() != null)
            dUserBean.setTeamMember(getUserBean(dUser.getUser()));

        if (dUser.getReviewer() != null)
            dUserBean.setReviewer(getUserBean(dUser.getReviewer()));

        IdNameBean status = new IdNameBean(Long.valueOf((long) dUser.getStatus()), getStatus(filterEnumMap, dUser));
        dUserBean.setStatus(status);

        // Short-circuit evaluation means form.getWorkflow() is only read once the template name
        // matches the raw appraisal template.
        if (form.getFormTemplate().getInternalName().equals(RAW_TEMPLATE)
                && Boolean.FALSE.equals(form.getWorkflow().getName().equals(WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getKey())) && dUser.getHrUser() != null)
            dUserBean.setHrUser(getUserBean(dUser.getHrUser()));

        if (dUser.getAssignedToUser() != null)
            dUserBean.setAssignedTo(getUserBean(dUser.getAssignedToUser()));

        return dUserBean;
    }

    /**
     * Maps the numeric 360 responder type to its localized label by comparing against the
     * constants on DistributionUserVo; an unmatched value gives an empty string, and equals is
     * called on the argument so it must not be null.
     */
    private String getResponderType(Long responderType)
    {
        String resposeType = "";
        if (responderType.equals(DistributionUserVo.DISTRI_USER_360_RESPONDER_SELF))
            resposeType = i18n.getText("com.lantetia.apps.self.text");
        else if (responderType.equals(DistributionUserVo.DISTRI_USER_360_RESPONDER_MANAGER))
            resposeType = i18n.getText("com.lantetia.apps.manager.text");
        else if (responderType.equals(DistributionUserVo.DISTRI_USER_360_RESPONDER_PEER))
            resposeType = i18n.getText("com.lantetia.apps.peer.text");
        else if (responderType.equals(DistributionUserVo.DISTRI_USER_360_RESPONDER_DIRECTREPORT))
            resposeType = i18n.getText("com.lantetia.apps.direct.report.text");
        else if (responderType.equals(DistributionUserVo.DISTRI_USER_360_RESPONDER_ANONYMOUS))
            resposeType = i18n.getText("com.lantetia.apps.anonymous.text");
        return resposeType;
    }

    /**
     * A comment box is added only when the form builder allows one for the field and the stored
     * comment is non-empty; the comment is then converted from document JSON to plain text by
     * getCommnet.
     */
    private void setCommentBox(Field field, FormFieldResponseBean response, ResponseAnswer currentAnswer)
    {
        if (formBeanBuilder.isAddCommentBox(field) && currentAnswer != null && currentAnswer.getComment() != null && !currentAnswer.getComment().equals(""))
            response.setCommentBox(getCommnet(currentAnswer.getComment()));
    }

    /**
     * Parses the stored text as an Atlassian document-format JSON and returns its plain text;
     * blank input or text that fails to parse yields an empty string, so a stored value that is
     * not such a document displays as empty.
     */
    private String getCommnet(String oldCommnet)
    {
        // A fresh mapper is created per call, so the method keeps no state between fields.
        ObjectMapper objectMapper = new ObjectMapper();
        String commnetMsg = "";

        if (StringUtils.isNotBlank(oldCommnet))
        {
            try
            {
                Document document = objectMapper.readValue(oldCommnet, Document.class);
                commnetMsg = document.text();
            }
            catch (IOException e)
            {
                commnetMsg = "";
            }
        }
        return commnetMsg;
    }

    /**
     * Only scorable fields get a score: the raw answer value when non-empty, else the localized
     * not-applicable label; non-scorable fields leave the score unset.
     */
    private void setScore(Field field, FormFieldResponseBean response, ResponseAnswer currentAnswer)
    {
        if (field.isScorable())
        {
            if (currentAnswer != null && currentAnswer.getValue() != null && currentAnswer.getValue().length() > 0)
                response.setScore(currentAnswer.getValue());
            else
                response.setScore(i18n.getText(NA));
        }
    }

    /**
     * Chooses the statuses a distribution can report from the template internal name and the
     * workflow name, tested in order with the first match winning. The raw appraisal template has
     * three workflow-specific sets and the single-reviewer templates two; any other combination
     * returns an empty map, which makes getStatus return empty labels.
     */
    private static Map<Integer, DistributionUserStatusEnum> createFilterStatus(FormTemplate template, Distribution distribution)
    {
        Map<Integer, DistributionUserStatusEnum> filterEnumMap = new HashMap<Integer, DistributionUserStatusEnum>();
        if ((RAW_TEMPLATE.equals(template.getInternalName()))
                && distribution.getWorkflow().getName().equals(WorkFlowEnum.PERFORMANCE_REVIEW_SELF_FIRST.getKey()))
        {
            // Self-first workflow: open, draft and shared states for both sides, both signed-off
            // states, complete, reopen and import objectives.
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SHARED.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SHARED);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_DRAFT.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_DRAFT);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SHARED.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SHARED);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES);
        }

        else if ((RAW_TEMPLATE.equals(template.getInternalName())
                && distribution.getWorkflow().getName().equals(WorkFlowEnum.PERFORM_REVI_SELF_MANAGER_PARALLEL.getKey())))
        {
            // Parallel workflow: open, started and submitted states for both sides, awaiting
            // sign-off, both signed-off states, complete, reopen and import objectives.
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_STARTED.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_STARTED);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED);

            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES);
        }

        else if (RAW_TEMPLATE.equals(template.getInternalName())
                && distribution.getWorkflow().getName().equals(WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getKey()))
        {
            // The one-on-one workflow uses the same set as the parallel one except that reopen is
            // absent, so a reopened assignment here falls back in getStatus.
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_TEAM_MEMBER_STARTED);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_STARTED.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_STARTED);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED);

            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE);

            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_IMPORT_OBJECTIVES);
        }

        else if (("raw_single_self_reviewer".equals(template.getInternalName()) && distribution.getWorkflow().getName().equals(WorkFlowEnum.ASSI_TO_UP_ADMIN.getKey()))
                || ("raw_single_other_reviewer".equals(template.getInternalName())
                        && distribution.getWorkflow().getName().equals("assign_to_upraise_admin")))
        {
            // Admin-assigned single-reviewer templates use the basic four statuses; the
            // other-reviewer clause matches the literal workflow name assign_to_upraise_admin
            // rather than an enum key.
            setFilterEnumMap(filterEnumMap);

        }
        else if (("raw_single_self_reviewer".equals(template.getInternalName()) && distribution.getWorkflow().getName().equals(WorkFlowEnum.ASSI_TO_REVIEWER_MANAGER.getKey()))
                || ("raw_single_other_reviewer".equals(template.getInternalName())
                        && distribution.getWorkflow().getName().equals(WorkFlowEnum.ASSI_TO_REVIEWER_MANAGER.getKey())))
        {

            // Reviewer-manager assignment adds draft and submit to open, complete and reopen.
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_SUBMIT.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_SUBMIT);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE);
            filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus(),
                    DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN);

        }
        else if ("upraise_360_review".equals(template.getInternalName()))
            setFilterEnumMap(filterEnumMap);

        // The upraise_360_review template gets the basic set whatever its workflow; combinations
        // matched by no branch arrive here with an empty map.
        return filterEnumMap;
    }

    /**
     * Adds the basic open, draft, complete and reopen statuses to the given map in place, each
     * keyed by its status number.
     */
    private static void setFilterEnumMap(Map<Integer, DistributionUserStatusEnum> filterEnumMap)
    {
        filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus(),
                DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN);
        filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT.getStatus(),
                DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_DRAFT);
        filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus(),
                DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE);
        filterEnumMap.put(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus(),
                DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN);
    }

    /**
     * Returns 0.0 when there is no response, no section scores, no matching section with group
     * scores or no matching group, so a real zero cannot be told apart from a missing score.
     * Example: section 2 listed twice, first with null group scores and then with group 5 scored
     * 3.5, returns 3.5 for group 5.
     */
    public double getGroupScore(DistributionUser distributionUser, int sectionId, int groupId)
    {
        double score = 0.0;

        // only the first matching section that has group scores is considered
        if (distributionUser.getResponse() != null && distributionUser.getResponse().getSectionScores() != null)
            for (SectionScore sScore : distributionUser.getResponse().getSectionScores())
            {
                if (sScore.getSectionId() == sectionId)
                {
                    if (sScore.getGroupScores() == null)
                        continue;

                    for (GroupScore gScore : sScore.getGroupScores())
                    {
                        // The first group with the requested id wins; later duplicates are
                        // ignored.
                        if (gScore.getGroupId() == groupId)
                        {
                            score = gScore.getScore();
                            break;
                        }
                    }
                    break;
                }
            }
        return score;

    }

    /**
     * Decides whether a viewer may see a section's group score from the assignment status, the
     * section and the viewer's role. A complete response, the reviewer on the HR-and-manager
     * section and the HR user on the HR-only section always see it; otherwise the rules of the
     * form's workflow decide. A missing workflow, an unlisted workflow or an exception inside the
     * rules gives false.
     */
    public boolean isGroupScoreVisible(DistributionUser distributionUser, User loggedIn, int section)
    {

        // These checks run before the try block, so an exception thrown while reading the reviewer
        // or HR user here reaches the caller instead of becoming false.
        if (distributionUser.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus())
                || (section == FormQuestionSectionsEnum.HR_AND_MANAGER.getId() && distributionUser.getReviewer().getId().equals(loggedIn.getId()))
                || (section == FormQuestionSectionsEnum.HR_ONLY.getId() && distributionUser.getHrUser().getId().equals(loggedIn.getId())))
            return true;

        try
        {
            if (distributionUser.getDistribution() != null && distributionUser.getDistribution().getForm() != null
                    && distributionUser.getDistribution().getForm().getWorkflow() != null)
            {
                Workflow workflow = distributionUser.getDistribution().getForm().getWorkflow();

                // Reviewer-manager workflow: a submitted response is visible to anyone; any other
                // status matches no branch and ends as false.
                if (WorkFlowEnum.ASSI_TO_REVIEWER_MANAGER.getKey().equals(workflow.getName())
                        && distributionUser.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_SUBMIT.getStatus()))
                    return true;

                else if (WorkFlowEnum.PERFORMANCE_REVIEW_SELF_FIRST.getKey().equals(workflow.getName()))

                {
                    // Self-first workflow outside draft and reopen states: shared and
                    // about-signed-off statuses are visible only to the team member and the
                    // reviewer, reviewer-signed-off to everyone, anything else to no one.
                    if (!(distributionUser.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_DRAFT.getStatus())
                            || distributionUser.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_DRAFT.getStatus())
                            || distributionUser.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REOPEN.getStatus())))
                    {
                        if ((distributionUser.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SHARED.getStatus())
                                || distributionUser.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SHARED.getStatus())
                                || distributionUser.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus()))
                                && (distributionUser.getUser().getId().equals(loggedIn.getId())
                                        || distributionUser.getReviewer().getId().equals(loggedIn.getId())))
                            return true;
                        else if (distributionUser.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus()))
                            return true;

                        return false;

                    }
                    else
                    {
                        // In the draft and reopen states each side sees only its own section, the
                        // team member the about-only section and the reviewer the manager-only
                        // section.
                        if ((section == FormQuestionSectionsEnum.ABOUT_ONLY.getId() && distributionUser.getUser().getId().equals(loggedIn.getId())))
                            return true;
                        else if ((section == FormQuestionSectionsEnum.MANAGER_ONLY.getId()
                                && distributionUser.getReviewer().getId().equals(loggedIn.getId())))
                            return true;
                        return false;
                    }
                }
                else if ((WorkFlowEnum.PERFORM_REVI_SELF_MANAGER_PARALLEL.getKey().equals(workflow.getName())))
                {
                    // In the parallel workflow, while the status is ABOUT_REVIEWER_STARTED, only
                    // the team member and the reviewer are let in, each for their own section:
                    // the team member sees ABOUT_ONLY and the reviewer sees MANAGER_ONLY.
                    if (distributionUser.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_REVIEWER_STARTED.getStatus())
                            && (distributionUser.getUser().getId().equals(loggedIn.getId())
                                    || distributionUser.getReviewer().getId().equals(loggedIn.getId())))
                    {
                        if ((section == FormQuestionSectionsEnum.ABOUT_ONLY.getId() && distributionUser.getUser().getId().equals(loggedIn.getId())))
                            return true;
                        else if ((section == FormQuestionSectionsEnum.MANAGER_ONLY.getId()
                                && distributionUser.getReviewer().getId().equals(loggedIn.getId())))
                            return true;
                        return false;
                    }
                    else if ((distributionUser.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SUBMITTED.getStatus())
                            || distributionUser.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SUBMITTED.getStatus())
                            || distributionUser.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_AWAITING_SIGN_OFF.getStatus())
                            || distributionUser.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_ABOUT_SIGNED_OFF.getStatus()))
                            && (distributionUser.getUser().getId().equals(loggedIn.getId())
                                    || distributionUser.getReviewer().getId().equals(loggedIn.getId())))
                        return true;
                    else if (distributionUser.getStatus().equals(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_REVIEWER_SIGNED_OFF.getStatus()))
                        return true;

                    // Reached for any parallel-workflow status not listed above, and for a viewer
                    // other than the team member or reviewer while the status is submitted,
                    // awaiting sign-off or about-signed-off.
                    return false;

                }
            }
            else
                return false;
        }

        catch (Exception e)
        {
            // Any failure inside the workflow rules, such as a missing user on the assignment, is
            // printed here and ends as not visible below.
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Formats with exactly two decimals and a dot separator regardless of the server locale, so
     * 3.456 gives 3.46 and 4 gives 4.00; DecimalFormat rounds half-even by default, so 0.125 gives
     * 0.12.
     */
    public static String formatNumberTo(Double number)
    {
        // The cast relies on the US number instance being a DecimalFormat, which applyPattern
        // needs.
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        DecimalFormat format = (DecimalFormat) nf;
        format.applyPattern("0.00");
        return format.format(number);
    }

    /**
     * Reports scoring when the settings JSON has an en.otherSettings object containing a scores or
     * impObjMaxScore key; a missing level, unparsable settings or any other error is logged and
     * answers false.
     */
    public boolean hasScoringFields(Form form)
    {
        try
        {
            JSONObject settingsJson = new JSONObject(form.getSettings());
            JSONObject otherSettings = settingsJson.getJSONObject("en").getJSONObject("otherSettings");
            if (otherSettings.has("scores") || otherSettings.has("impObjMaxScore"))
                return true;
        }
        catch (Exception e)
        {
            logger.error("Error in hasScoringFields", e);
        }

        return false;
    }


    /**
     * Resolves the Jira account by the stored user key and lets the user bean builder find the
     * user by the account's key, falling back to the stored key when Jira has no such account; the
     * short bean is always keyed by the stored key, and inputUser must not be null.
     */
    private UserBean getUserBean(User inputUser)
    {
        ApplicationUser user = userManager.getUserByKey(inputUser.getKey());
        User creatorDetails = userBeanBuilder.findJiraUser(user, user != null ? user.getKey() : inputUser.getKey());
        return userBeanBuilder.buildShort(inputUser.getKey(), creatorDetails);
    }
    
    /**
     * Assembles the detail view of one assignment in three steps: distribution header, assignment
     * details with scores, then one tab per stored response section. The form is loaded through
     * the assignment service with field, template and workflow converters set, because the later
     * steps read its template, workflow, fields and settings.
     */
    public DistributionUserResponsesBean buildDistributionUsersResponse(DistributionUserResponse response)
    {
    	DistributionUserResponsesBean responseBean = new DistributionUserResponsesBean();
    	
    	DistributionUserVo distributionUser = response.getDistributionUser();
    	
    	Distribution distribution = distributionUser.getDistribution();
    	setDistributionInfo(responseBean, distribution);
    	
    	FormConverterConfig formConverterConfig = new FormConverterConfig();
		formConverterConfig.setFieldConverterConfig(new FieldConverterConfig());
		formConverterConfig.setFormTemplateConverterConfig(new FormTemplateConverterConfig());
		formConverterConfig.setWorkflowConverterConfig(new WorkflowConverterConfig());
    	Form form = distUserService.findFormByDistUserId(null, distributionUser.getId(), formConverterConfig);
    	
    	setDistributionUserInfo(responseBean, response, form);
    	
    	setTabs(responseBean, response, form);
    	    	
    	return responseBean;
    }
    
    /**
     * Header fields plus links back to the distribution and its template questions; the questions
     * link uses the id of the distribution's form.
     */
    private void setDistributionInfo(DistributionUserResponsesBean responseBean, Distribution distribution)
    {
    	responseBean.setDistributionId(distribution.getId());
        responseBean.setDistributionName(distribution.getTitle());
        responseBean.setDistributionDescription(distribution.getDescription());
        String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        
        responseBean.setGetDistributionDetailsUrl(baseUrl + "/rest/lantetia-upraise/1.0/form/getDistributions?id=" + distribution.getId());
        responseBean.setGetTemplateQuestionsUrl(baseUrl + "/rest/lantetia-upraise/1.0/form/getTemplateQuestions/" + distribution.getForm().getId());
    }
    
    /**
     * Fills the assignment details bean after registering it on the response bean, so both refer
     * to the same object. For 360 reviews the responder type label is added, the team member is
     * always shown and a reviewer flagged anonymous is replaced by the anonymous label; scores are
     * added only for completed responses on forms with scoring settings.
     */
    private void setDistributionUserInfo(DistributionUserResponsesBean responseBean, DistributionUserResponse response, Form form) 
    {
    	DistributionUserVo distributionUser = response.getDistributionUser();
    	DistributionUserDetailsBean bean = new DistributionUserDetailsBean();
    	responseBean.setDistributionUserDetails(bean);
    	
    	bean.setId(distributionUser.getId());
        bean.setIsOpen(!distributionUser.isClosed());
        // getStatusBean resolves the label from the status enum itself rather than from a
        // template-specific map, so every known status is labelled here.
        IdNameBean status = getStatusBean(distributionUser.getStatus());
        bean.setStatus(status);
        
        boolean is360Review = "upraise_360_review".equals(form.getFormTemplate().getInternalName());
        if(is360Review) 
        {
        	bean.setResposeType(getResponderType(distributionUser.getResponderType()));
        }
        
        // The team member appears for 360 reviews and for any template whose responder type is not
        // the self-reviewer key.
        if (is360Review || !FormTemplateResponderTypeEnum.SELF_REVIEWER.getKey().equals(form.getFormTemplate().getResponderType())) 
        {
            bean.setTeamMember(getUserBean(distributionUser.getUser()));
        }
        
        UserBean reviewer;
        
        if(is360Review && distributionUser.isReviewerAnonymous()) 
        {
        	reviewer = new UserBean();
        	reviewer.setName(i18n.getText(ANONYMOUS_TEXT));
        }
        else
        {
        	reviewer = getUserBean(distributionUser.getReviewer());
        }
        
        bean.setReviewer(reviewer);
        
        // Same HR rule as for plain rows: only the raw appraisal template outside the one-on-one
        // workflow, and only when an HR user is set.
        if (RAW_TEMPLATE.equals(form.getFormTemplate().getInternalName()) &&
                !WorkFlowEnum.PERFORM_REVI_ONE_ON_ONE.getKey().equals(form.getWorkflow().getName()) && 
                distributionUser.getHrUser() != null)
        {
            bean.setHrUser(getUserBean(distributionUser.getHrUser()));
        }
        
        if (distributionUser.getAssignedToUser() != null)
        {
        	UserBean assignedTo;
        	
        	// The assignee is masked only when it is the same person as an anonymous 360 reviewer,
        	// matched by id; any other assignee is shown by name.
        	if(is360Review && distributionUser.getAssignedToUser().getId().equals(distributionUser.getReviewer().getId()) && distributionUser.isReviewerAnonymous()) 
            {
        		assignedTo = new UserBean();
        		assignedTo.setName(i18n.getText(ANONYMOUS_TEXT));
            }
        	else
        	{
        		assignedTo = getUserBean(distributionUser.getAssignedToUser());
        	}
            
            bean.setAssignedTo(assignedTo);
        }
        
        if (hasScoringFields(form) && DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_COMPLETE.getStatus().equals(distributionUser.getStatus())) 
        {
        	List<IdNameBean> scores = getScores(response, is360Review);
            bean.setScores(scores);
        }
    }
    
    /**
     * A null status is treated as open, and a status whose label is blank is replaced by open with
     * its own label, so the bean always carries an id and a label that belong together.
     */
    private IdNameBean getStatusBean(Integer status) 
    {
    	int id = Optional.ofNullable(status).orElse(DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus());
    	String label = DistributionUserStatusEnum.getStatusLabel(id);
        
        if(StringUtils.isBlank(label)) 
        {
        	id = DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatus();
            label = DistributionUserStatusEnum.DISTRIBUTION_RESPONSE_OPEN.getStatusLabel();
        }
        
        return new IdNameBean(Long.valueOf(id), i18n.getText(label));
    }
    
    /**
     * Adds one score line per stored response section in the order about, manager, reviewer
     * remark, HR, each named by section title and person and valued as score over maximum.
     * Example: a user score of 7.5 out of 10 reads 7.50 / 10.00. Only the manager line masks an
     * anonymous 360 reviewer; the reviewer remark line uses the reviewer's display name.
     */
    private List<IdNameBean> getScores(DistributionUserResponse response, boolean is360Review) 
    {
    	List<IdNameBean> scores = new ArrayList<IdNameBean>();
    	
    	DistributionUserVo distributionUser = response.getDistributionUser();
    	
    	if(response.getUserResponse() != null) 
    	{
    		String name = i18n.getText(FormQuestionSectionsEnum.ABOUT_ONLY.getTitleKey()) + " - " + distributionUser.getUser().getDisplayName();
    		String value = DistributionBeanBuilder.formatNumberTo(response.getUserResponse().getScore()) + " / " + DistributionBeanBuilder.formatNumberTo(response.getUserResponse().getMaxScore());
    		scores.add(new IdNameBean(null, name, value));
    	}
    	
    	if(response.getReviewerResponse() != null) 
    	{
    		String name = i18n.getText(FormQuestionSectionsEnum.MANAGER_ONLY.getTitleKey()) + " - " + ((is360Review && distributionUser.isReviewerAnonymous()) ? i18n.getText(ANONYMOUS_TEXT) : distributionUser.getReviewer().getDisplayName());
    		String value = DistributionBeanBuilder.formatNumberTo(response.getReviewerResponse().getScore()) + " / " + DistributionBeanBuilder.formatNumberTo(response.getReviewerResponse().getMaxScore());
    		scores.add(new IdNameBean(null, name, value));
    	}
    	
    	if(response.getReviewerRemarkResponse() != null) 
    	{
    		String name = i18n.getText(FormQuestionSectionsEnum.HR_AND_MANAGER.getTitleKey()) + " - " + distributionUser.getReviewer().getDisplayName();
    		String value = DistributionBeanBuilder.formatNumberTo(response.getReviewerRemarkResponse().getScore()) + " / " + DistributionBeanBuilder.formatNumberTo(response.getReviewerRemarkResponse().getMaxScore());
    		scores.add(new IdNameBean(null, name, value));
    	}
    	
    	if(response.getHrResponse() != null) 
    	{
    		String name = i18n.getText(FormQuestionSectionsEnum.HR_ONLY.getTitleKey()) + " - " + distributionUser.getHrUser().getDisplayName();
    		String value = DistributionBeanBuilder.formatNumberTo(response.getHrResponse().getScore()) + " / " + DistributionBeanBuilder.formatNumberTo(response.getHrResponse().getMaxScore());
    		scores.add(new IdNameBean(null, name, value));
    	}
    	
    	return scores;
    }
    
    /**
     * Adds one tab per stored response in the same section order as getScores. Only the user and
     * reviewer tabs receive the import-objectives field, so objective answers are grouped into one
     * entry there, while the remark and HR tabs list every field individually.
     */
    private void setTabs(DistributionUserResponsesBean responseBean, DistributionUserResponse response, Form form) 
    {
    	List<FormTabDetailsBean> tabs = new ArrayList<FormTabDetailsBean>();
    	
    	Optional<Field> importObjOpt = getImportObjField(form);
    	
    	if(response.getUserResponse() != null) 
    	{
    		FormTabDetailsBean tab = getTab(response.getUserResponse(), importObjOpt);
    		tabs.add(tab);
    	}
    	
    	if(response.getReviewerResponse() != null) 
    	{
    		FormTabDetailsBean tab = getTab(response.getReviewerResponse(), importObjOpt);
    		tabs.add(tab);
    	}
    	
    	if(response.getReviewerRemarkResponse() != null) 
    	{
    		FormTabDetailsBean tab = getTab(response.getReviewerRemarkResponse(), Optional.empty());
    		tabs.add(tab);
    	}
    	
    	if(response.getHrResponse() != null) 
    	{
    		FormTabDetailsBean tab = getTab(response.getHrResponse(), Optional.empty());
    		tabs.add(tab);
    	}
    	
    	responseBean.setTabs(tabs);
    }
    
    /**
     * Returns the first field of the import-objectives type, or empty when the form has none.
     */
    private Optional<Field> getImportObjField(Form form) 
    {
    	for (Field field : form.getFields()) 
    	{
            if (FieldTypeEnum.IMPORT_OBJECTIVES.getType().equals(field.getType())) 
            {
                return Optional.ofNullable(field);
            }
        }
    	
    	return Optional.empty();
    }
    
    /**
     * The tab name is the localized title of the response's section id, which must not be null
     * since intValue is called on it.
     */
    private FormTabDetailsBean getTab(FormResponseVo vo, Optional<Field> importObjOpt) 
    {
    	FormTabDetailsBean tab = new FormTabDetailsBean();
    	tab.setTabName(i18n.getText(FormQuestionSectionsEnum.getTitleKey(vo.getSectionId().intValue())));
    	List<FormFieldBean> fields = getFormFieldBeans(vo.getGroups(), importObjOpt);
    	tab.setFields(fields);
    			
    	return tab;
    }
    
    /**
     * Flattens the groups into one ordered list: a header entry for each group with a positive id
     * and group number, followed by that group's fields. Groups failing the check still contribute
     * their fields, and a null group list gives an empty result.
     */
    private List<FormFieldBean> getFormFieldBeans(List<GroupVo> groups, Optional<Field> importObjOpt) 
    {
    	List<FormFieldBean> fields = new ArrayList<FormFieldBean>();
    	
    	for(GroupVo group : Optional.ofNullable(groups).orElse(Collections.<GroupVo> emptyList())) 
    	{
    		// Both id and group number must be non-null and greater than zero; a null counts as
    		// false instead of throwing.
    		if(Optional.ofNullable(group.getId()).map(id -> id > 0).orElse(false) && Optional.ofNullable(group.getGroupNumber()).map(id -> id > 0).orElse(false)) 
    		{
    			FormFieldBean fieldBean = new FormFieldBean();
    			fieldBean.setId(group.getId());
    			fieldBean.setQuestionName(group.getTitleKey());
    			
    			if(Boolean.TRUE.equals(group.getScorable())) 
    			{
	                FormFieldResponseBean response = new FormFieldResponseBean();
	                // Only a positive group score is shown, formatted to two decimals; zero or
	                // less shows the not-applicable label.
	                response.setScore(group.getScore() > 0 ? DistributionBeanBuilder.formatNumberTo(group.getScore()) : i18n.getText(NA));
	                fieldBean.setResponse(response);
    			}
	                
    			fields.add(fieldBean);
    		}
    		
    		addFieldBeans(fields, group.getFields(), importObjOpt);
    	}
    	
    	return fields;
    }
    
    /**
     * Fields whose id equals the import-objectives field id collapse into one entry, placed where
     * the first such field appears and holding one objective per matching field; every other field
     * gets its own entry in order. Example: field A, two fields with the objectives id, then field
     * B produce entries A, objectives with two objectives, B.
     */
    private void addFieldBeans(List<FormFieldBean> fields, List<Field> groupFields, Optional<Field> importObjOpt) 
    {
    	List<Field> objFields = new ArrayList<Field>();
    	FormFieldBean objFieldBean = null;
    	
    	for(Field field : Optional.ofNullable(groupFields).orElse(Collections.<Field> emptyList())) 
    	{
    		if(importObjOpt.isPresent() && field.getId().equals(importObjOpt.get().getId())) 
    		{
    			if(objFieldBean == null) 
    			{
    				objFieldBean = new FormFieldBean();
    				// The entry's id and question label come from the form's import-objectives
    				// field, not from the group's copies.
    				setBasicFieldBeanInfo(importObjOpt.get(), objFieldBean);
    				fields.add(objFieldBean);
    			}
    			
    			objFields.add(field);
    		}
    		else 
    		{
    			FormFieldBean fieldBean = getFieldBean(field);
    	    	fields.add(fieldBean);
    		}
    	}
    	
    	// Objectives are attached after the loop, so the entry already sits at the position of the
    	// first matching field.
    	if(objFieldBean != null)
    	{
    		List<FormObjectiveFieldResponseBean> objectiveBeans = new ArrayList<FormObjectiveFieldResponseBean>();
    		
    		for(Field field : objFields) 
        	{
        		FormObjectiveFieldResponseBean fieldBean = getObjFieldBean(field);
        		objectiveBeans.add(fieldBean);
        	}
    		
    		objFieldBean.setObjectives(objectiveBeans);
    	}
    }
    
    /**
     * Every field gets its id and question label; the answer is then rendered by type: text and
     * date as the raw value, paragraph text converted from document JSON, multiple choice, star
     * ratings and dropdowns as the chosen option with comment and score, checkboxes as all chosen
     * options, yes/no as a localized label, and opinion scales as the number with score. Any other
     * type leaves the response unset.
     */
    private FormFieldBean getFieldBean(Field field)
    {
    	FormFieldBean fieldBean = new FormFieldBean();
        setBasicFieldBeanInfo(field, fieldBean);
        
        ResponseAnswer currentAnswer = field.getResponseAnswer();
        
        if (FieldTypeEnum.SINGLE_LINE_TEXT.getType().equals(field.getType()) || FieldTypeEnum.DATE.getType().equals(field.getType()))
        {
            // A missing answer shows an empty string, while an answer with a null value passes
            // that null through.
            fieldBean.setResponseValue(currentAnswer != null ? currentAnswer.getValue() : "");
        }
        
        else if (FieldTypeEnum.PARAGRAPH_TEXT.getType().equals(field.getType()))
        {
            // Paragraph answers are stored as document JSON; a value that does not parse displays
            // as empty, per getCommnet.
            fieldBean.setResponseValue(currentAnswer != null ? getCommnet(currentAnswer.getValue()) : "");
        }
        
        else if (FieldTypeEnum.MULTIPLE_CHOICE.getType().equals(field.getType()) || FieldTypeEnum.STAR_RATINGS.getType().equals(field.getType())
        		|| FieldTypeEnum.DROPDOWN.getType().equals(field.getType()))
        {
        	
            FormFieldResponseBean response = new FormFieldResponseBean();
            setCommentBox(field, response, currentAnswer);
            setScore(field, response, currentAnswer);

            List<IdNameBean> multiResponsevalue = getResponseValue(field, currentAnswer);

            response.setValue(multiResponsevalue);
            fieldBean.setResponse(response);
        }
        
        else if (FieldTypeEnum.CHECKBOX.getType().equals(field.getType()))
        {
        	
            // Checkbox answers carry a comment box but never a score, even on scorable fields.
            FormFieldResponseBean response = new FormFieldResponseBean();
            setCommentBox(field, response, currentAnswer);
            
            List<IdNameBean> multiResponsevalue = getCheckboxResponseValue(field, currentAnswer);

            response.setValue(multiResponsevalue);
            fieldBean.setResponse(response);
        }
        
        else if (field.getType().equals(FieldTypeEnum.YES_NO.getType()))
        {
        	
            // Yes/no answers carry a comment box but no score.
            FormFieldResponseBean response = new FormFieldResponseBean();
            setCommentBox(field, response, currentAnswer);

            List<IdNameBean> multiResponsevalue = getYesNoResponseValue(currentAnswer);

            response.setValue(multiResponsevalue);
            fieldBean.setResponse(response);
        }
        
        else if (field.getType().equals(FieldTypeEnum.OPINION_SCALE.getType()))
        {
        	
            FormFieldResponseBean response = new FormFieldResponseBean();
            setCommentBox(field, response, currentAnswer);
            setScore(field, response, currentAnswer);

            List<IdNameBean> multiResponsevalue = getOpinionScaleResponseValue(currentAnswer);

            response.setValue(multiResponsevalue);
            fieldBean.setResponse(response);
        }        
        
        return fieldBean;
    }
    
    /**
     * The id is set first, so a settings parse failure is logged and leaves only the question name
     * unset; a missing en.label gives an empty question.
     */
    private void setBasicFieldBeanInfo(Field field, FormFieldBean fieldBean) 
    {
    	fieldBean.setId(field.getId());
        
    	try
        {
            JSONObject settingsJson = new JSONObject(field.getSettings());
            JSONObject settingsData = settingsJson.getJSONObject("en");
            String question = settingsData.has("label") ? settingsData.getString("label") : "";
            fieldBean.setQuestionName(question);
        }
        catch (Exception e)
        {
            logger.error("Error in setBasicFieldBeanInfo", e);
        }
    }
    
    /**
     * Returns one entry whose id is the answer parsed as a long, 0 when it is not numeric, with
     * the raw value as display text; a blank or missing answer gives an empty list.
     */
    private List<IdNameBean> getOpinionScaleResponseValue(ResponseAnswer currentAnswer)
    {
        List<IdNameBean> multiResponsevalue = new ArrayList<>();
        if (currentAnswer != null && currentAnswer.getValue() != null && !StringUtils.isBlank(currentAnswer.getValue()))
        {
            IdNameBean idName = new IdNameBean(NumberUtils.toLong(currentAnswer.getValue()), null, currentAnswer.getValue());
            multiResponsevalue.add(idName);
        }
        return multiResponsevalue;
    }

    /**
     * Any existing answer yields one entry: the value 1 is labelled yes and anything else,
     * including null or blank, no; the id is the parsed value or 0.
     */
    private List<IdNameBean> getYesNoResponseValue(ResponseAnswer currentAnswer)
    {
        List<IdNameBean> multiResponsevalue = new ArrayList<>();
        if (currentAnswer != null)
        {
            IdNameBean idName = new IdNameBean(NumberUtils.toLong(currentAnswer.getValue(),0), null,
                    "1".equals(currentAnswer.getValue()) ? i18n.getText("com.lantetia.apps.form.yes.text") : i18n.getText("com.lantetia.apps.form.no.text"));
            multiResponsevalue.add(idName);
        }
        return multiResponsevalue;
    }

    /**
     * The answer is a comma-separated list of choice ids matched against each choice's id node.
     * Example: answer 2,5 against choices 1, 2 and 5 yields entries for 2 and 5, in choice order
     * rather than answer order. Parts are not trimmed, so 2, 5 matches only 2, and an id repeated
     * in the answer adds its choice twice.
     */
    private List<IdNameBean> getCheckboxResponseValue(Field field, ResponseAnswer currentAnswer)
    {
        List<IdNameBean> multiResponsevalue = new ArrayList<>();

        if (currentAnswer != null && currentAnswer.getValue() != null)
        {
            ArrayNode choices = formBeanBuilder.getChoices(field);
            for (JsonNode choice : choices)
            {
                // The split is repeated for every choice and yields the same array each time.
                String[] stringList = currentAnswer.getValue().split(",");
                // Ids are compared through the JSON node's toString, so a numeric id reads as
                // plain digits while a text id keeps its quotes; names are text nodes, hence the
                // quote stripping below.
                String choiceId = choice.get("id") != null ? choice.get("id").toString() : "";

                for (String singleChoice : stringList)
                {
                    if (singleChoice.equals(choiceId) && !StringUtils.isBlank(choiceId))
                    {
                        String choiceName = choice.get("name") != null ? choice.get("name").toString() : "";
                        IdNameBean idName = new IdNameBean(NumberUtils.toLong(choiceId), null, StringUtils.strip(choiceName, "\""));
                        multiResponsevalue.add(idName);
                    }
                }
            }
            return multiResponsevalue;
        }
        return multiResponsevalue;
    }

    /**
     * Single-choice answers: the first choice whose id text equals the whole answer value gives
     * one entry with its name stripped of quotes; no match gives an empty list.
     */
    private List<IdNameBean> getResponseValue(Field field, ResponseAnswer currentAnswer)
    {
        List<IdNameBean> multiResponsevalue = new ArrayList<>();
        if (currentAnswer != null && currentAnswer.getValue() != null)
        {
            ArrayNode choices = formBeanBuilder.getChoices(field);
            for (JsonNode choice : choices)
            {
                String choiceId = choice.get("id") != null ? choice.get("id").toString() : "";
                if (choiceId.equals(currentAnswer.getValue()) && !StringUtils.isBlank(choiceId))
                {
                    String choiceName = choice.get("name") != null ? choice.get("name").toString() : "";
                    IdNameBean idName = new IdNameBean(NumberUtils.toLong(choiceId), null, StringUtils.strip(choiceName, "\""));
                    multiResponsevalue.add(idName);
                    break;
                }
            }
            return multiResponsevalue;
        }
        return multiResponsevalue;
    }
    
    /**
     * Each objective becomes an entry linked to its objective details endpoint by objective id,
     * with comment box, score and the answer rendered as for opinion scales.
     */
    private FormObjectiveFieldResponseBean getObjFieldBean(Field field)
    {
    	FormObjectiveFieldResponseBean objBean = new FormObjectiveFieldResponseBean();
        ResponseAnswer currentAnswer = field.getResponseAnswer();
        
        objBean.setObjectiveId(field.getObjectiveId());
        String baseUrl = ComponentAccessor.getApplicationProperties().getString("jira.baseurl");
        objBean.setGetObjectiveDetailsUrl(baseUrl + "/rest/lantetia-upraise/1.0/okr/objective/" + field.getObjectiveId());
        
        FormFieldResponseBean objResponse = new FormFieldResponseBean();
        setCommentBox(field, objResponse, currentAnswer);
        setScore(field, objResponse, currentAnswer);

        List<IdNameBean> multiObjResponsevalue = getOpinionScaleResponseValue(currentAnswer);

        objResponse.setValue(multiObjResponsevalue);
        objBean.setResponse(objResponse);
        
        return objBean;
    }
}
