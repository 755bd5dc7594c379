/*
 * Turns stored Feedback entities into FeedbackBean transfer objects for the REST layer, either one
 * at a time through build or page by page through buildSearchResults, which calls build for each
 * entity. build turns the stored message from an ADF JSON document into plain text. It resolves
 * the creator and receiver through the user service, Jira's UserManager and UserBeanBuilder, and
 * fills sharing details through getSharingData and its team and user helpers. Every lookup goes
 * through the injected services, and the builder keeps no state between calls.
 */
package com.lantetia.apps.server.rest.migrated.feedback.vo;

import com.lantetia.apps.enums.ResourceTypes;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.feedback.Feedback;
import com.lantetia.apps.server.rest.migrated.common.vo.IdNameBean;
import com.lantetia.apps.server.rest.migrated.common.vo.SearchResultsBean;
import com.lantetia.apps.server.rest.migrated.common.vo.SharingBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.TeamBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.TeamBeanBuilder;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBean;
import com.lantetia.apps.server.rest.migrated.directory.vo.UserBeanBuilder;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.directory.TeamService;
import com.lantetia.apps.service.directory.UserService;
import com.atlassian.adf.Document;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.stereotype.Component;

@Component
public class FeedbackBeanBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(FeedbackBeanBuilder.class);

    private final UserBeanBuilder userBeanBuilder;
    private final TeamBeanBuilder teamBeanBuilder;
    private final I18n i18n;
    private final UserService userService;
    private final TeamService teamService;
    private final UserManager userManager;


    public FeedbackBeanBuilder(UserBeanBuilder userBeanBuilder, TeamBeanBuilder teamBeanBuilder, I18n i18n,
                               UserService userService, TeamService teamService, UserManager userManager) {
        super();
        this.userBeanBuilder = userBeanBuilder;
        this.teamBeanBuilder = teamBeanBuilder;
        this.i18n = i18n;
        this.userService = userService;
        this.teamService = teamService;
        this.userManager = userManager;
    }


    /**
     * Swaps a null iterable for an empty list, so a caller can loop over the result without a null
     * check.
     */
    protected static <T> Iterable<T> emptyIfNull(final Iterable<T> iterable) {
        return iterable == null ? Collections.<T>emptyList() : iterable;
    }

    public FeedbackBean build(Feedback feedback) {
        FeedbackBean f = new FeedbackBean();
        f.setId(feedback.getId());
        ObjectMapper objectMapper = new ObjectMapper();
        String message = feedback.getMessage();
        // A null or blank message is passed through unchanged; any other message is parsed as an
        // ADF document and replaced by its text.
        if (StringUtils.isNotBlank(message)) {
            try {
                Document document = objectMapper.readValue(message, Document.class);
                message = document.text();
            } catch (IOException e) {
                LOGGER.error(String.format("Exception in get feedback rest api to retrive feedback description : %s", e.getMessage()));
            }
        }
        f.setMessage(message);

        // The creator is looked up again by id; if the user service finds nothing, the creator
        // field is left unset instead of failing the build.
        Optional<User> creatorUser = userService.findById(null, feedback.getCreator().getId());
        if(creatorUser.isPresent()){
            ApplicationUser user = userManager.getUserByKey(creatorUser.get().getKey());
            // When Jira has no account for the key, the stored key is passed instead, so
            // findJiraUser always receives a key; the short bean is built from the stored user's
            // key either way.
            User creatorDetails = userBeanBuilder.findJiraUser(user, user != null ? user.getKey() : creatorUser.get().getKey());
            UserBean creator = userBeanBuilder.buildShort(creatorUser.get().getKey(), creatorDetails);
            f.setCreator(creator);
        }

        // The receiver is resolved with the same steps and the same fallbacks as the creator.
        Optional<User> receiverUser = userService.findById(null, feedback.getReceiver().getId());
        if(receiverUser.isPresent()){
            ApplicationUser user = userManager.getUserByKey(receiverUser.get().getKey());
            User reciverDetails = userBeanBuilder.findJiraUser(user, user != null ? user.getKey() : receiverUser.get().getKey());
            UserBean receiver = userBeanBuilder.buildShort(receiverUser.get().getKey(), reciverDetails);
            f.setReceiver(receiver);
        }

        SharingBean sharings = getSharingData(feedback);
        f.setSharing(sharings);

        if (feedback.getTag() != null) {
            IdNameBean tag = new IdNameBean(feedback.getTag().getId(), feedback.getTag().getName());
            f.setFeedbackTag(tag);
        }

        // A null or empty label set leaves labels unset rather than an empty list.
        if (feedback.getLabels() != null && (!feedback.getLabels().isEmpty())) {

            List<IdNameBean> labels = new ArrayList<IdNameBean>();

            for (Label l : feedback.getLabels()) {
                IdNameBean lb = new IdNameBean(l.getId(), l.getName());
                labels.add(lb);
            }
            f.setLabels(labels);
        }

        f.setResourceId(feedback.getResourceId());
        // A missing resource type defaults to the name of ResourceTypes.INDEPENDENT.
        f.setResourceType(feedback.getResourceType() != null ?
                feedback.getResourceType() : ResourceTypes.INDEPENDENT.name());
        f.setCreated(feedback.getCreated());
        f.setModified(feedback.getModified());

        return f;
    }

    private SharingBean getSharingData(Feedback feedback) {
        SharingBean sharings = new SharingBean();

        String shareWith = "";
        // Only SHARED_WITH_SELECTED fills teams and users. SHARED_WITH_ALL and SHARED_WITH_NONE
        // set just a localized type label.
        if (feedback.getVisibility().equals(Feedback.SHARED_WITH_SELECTED)) {

            shareWith = i18n.getText("com.lantetia.apps.shared.with.selected.users.groups");

            // Teams and users are each set only when the entity's collection is non-empty, so
            // either one may stay unset on the SharingBean.
            if (feedback.getSharedTeams() != null && (!feedback.getSharedTeams().isEmpty())) {
                sharings.setTeams(getSharingTeams(feedback));
            }
            if (feedback.getSharedUsers() != null && (!feedback.getSharedUsers().isEmpty())) {
                sharings.setUsers(getSharingUsers(feedback));
            }
        } else if (feedback.getVisibility().equals(Feedback.SHARED_WITH_ALL)) {
            shareWith = i18n.getText("com.lantetia.apps.shared.with.all");

        } else if (feedback.getVisibility().equals(Feedback.SHARED_WITH_NONE)) {
            shareWith = i18n.getText("com.lantetia.apps.none.text");

        }

        sharings.setType(shareWith);

        return sharings;
    }

    private List<TeamBean> getSharingTeams(Feedback feedback) {
        List<TeamBean> teams = new ArrayList<TeamBean>();
        // The ids are gathered first, so all teams are fetched in a single findByIds call, and
        // each team it returns becomes a short TeamBean.
        List<Long> teamIds = new ArrayList<Long>();
        for (Team ts : feedback.getSharedTeams()) {
            teamIds.add(ts.getId());
        }

        List<Team> teamList = teamService.findByIds(null, teamIds);

        for (Team team : teamList) {
            TeamBean bean = teamBeanBuilder.buildShort(team);
            teams.add(bean);
        }
        return teams;
    }

    private List<UserBean> getSharingUsers(Feedback feedback) {
        List<UserBean> users = new ArrayList<UserBean>();
        List<Long> userIds = new ArrayList<Long>();
        for (User fs : feedback.getSharedUsers()) {
            userIds.add(fs.getId());
        }

        // Shared users are fetched in a single findByIds call. Each one then goes through the same
        // Jira lookup and key fallback as the creator.
        List<User> userList = userService.findByIds(null, userIds);

        for (User user : userList) {
            ApplicationUser u = userManager.getUserByKey(user.getKey());
            User userDetails = userBeanBuilder.findJiraUser(u, u != null ? u.getKey() : user.getKey());
            UserBean bean = userBeanBuilder.buildShort(user.getKey(), userDetails);
            users.add(bean);
        }
        return users;
    }

    public SearchResultsBean<FeedbackBean> buildSearchResults(Page<Feedback> results, Integer startAt, Integer maxResults) {
        // A null page yields empty results with start, max and total all zero, ignoring the
        // requested startAt and maxResults.
        if (results == null) {
            return new SearchResultsBean<FeedbackBean>(0, 0, 0, new ArrayList<FeedbackBean>());
        }

        // Total is the page's count of all matching elements, not just this page's size, narrowed
        // from long to int.
        int total = (int) results.getTotalElements();
        List<Feedback> feedbacks = results.getContent();

        List<FeedbackBean> feedbackResults =
                new ArrayList<>();
        for (final Feedback obj : feedbacks) {
            FeedbackBean fb = build(obj);
            feedbackResults.add(fb);
        }

        // startAt and maxResults echo the caller's arguments and are not taken from the page.
        SearchResultsBean<FeedbackBean> beanResults =
                new SearchResultsBean<FeedbackBean>(startAt, maxResults, total, feedbackResults);

        // The results also carry Jira's configured complete date-time format and day-month-year
        // date format, read from application properties.
        String dateTimeFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.complete");
        String dateFormat = ComponentAccessor.getApplicationProperties().getDefaultBackedString("jira.lf.date.dmy");
        beanResults.setDateTimeFormat(dateTimeFormat);
        beanResults.setDateFormat(dateFormat);

        return beanResults;
    }

}
