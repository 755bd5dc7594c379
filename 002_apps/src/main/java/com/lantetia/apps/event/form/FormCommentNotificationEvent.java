/*
 * Turns a comment posted on a distribution user's form into a Notification when buildNotification
 * is called. The users whose ids are in otherCommentCreatorIds become the recipients. The
 * logged-in user is named as the actor, or the system user when the company lookup does not find
 * them. setDataMap fills the template values: the form and distribution title, the comment
 * rendered to HTML, the commenter's name and a link query fragment. Every service is fetched
 * through BeanCreator at build time, not at construction.
 */
package com.lantetia.apps.event.form;

import com.lantetia.apps.event.AsyncEvent;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.DistributionUser;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.service.external.AdfRenderService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.notification.Notification;
import com.lantetia.apps.vo.notification.ParticipantUsers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.context.ApplicationEvent;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

@AsyncEvent
public class FormCommentNotificationEvent extends ApplicationEvent {

    private static final long serialVersionUID = 6190877817565784781L;
    private final Long companyId;
    private final DistributionUser distributionUser;
    private final String comment;
    private final User loggedInUser;
    private final List<Long> otherCommentCreatorIds;
    private final Long eventId;

    public FormCommentNotificationEvent(Long companyId,
                                        DistributionUser distributionUser,
                                        String comment,
                                        User loggedInUser,
                                        List<Long> otherCommentCreatorIds,
                                        Long eventId) {
        // The distribution user becomes the event source; ApplicationEvent, via EventObject,
        // throws IllegalArgumentException on a null source.
        super(distributionUser);
        this.companyId = companyId;
        this.distributionUser = distributionUser;
        this.comment = comment;
        this.loggedInUser = loggedInUser;
        this.otherCommentCreatorIds = otherCommentCreatorIds;
        this.eventId = eventId;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public DistributionUser getDistributionUser() {
        return distributionUser;
    }

    public String getComment() {
        return comment;
    }

    public User getLoggedInUser() {
        return loggedInUser;
    }

    public Long getEventId() {
        return eventId;
    }

    public List<Long> getOtherCommentCreatorIds() {
        return otherCommentCreatorIds;
    }

    public Notification buildNotification() {

        UserFilter userFilter = UserFilter.init().addIds(otherCommentCreatorIds).build();
        // Page zero with size Integer.MAX_VALUE fetches every matching user in one page, so no
        // recipient is dropped by paging. Only ids the filtered lookup returns become recipients.
        Page<User> users = BeanCreator.getUserService().findAll(getCompanyId(), userFilter, PageRequest.of(0, Integer.MAX_VALUE), null);

        // loggedInUser must be non-null, since its id is read before any check.
        Optional<User> actorOpt = BeanCreator.getUserService().findById(getCompanyId(), getLoggedInUser().getId());
        UserVo user = actorOpt.isPresent() ? UserVo.populate(actorOpt.get()) : UserVo.getSystemUser();

        Set<ParticipantUsers> participantUsersSet = new HashSet<>();
        ParticipantUsers requestedForUsers = new ParticipantUsers();
        requestedForUsers.setParticipantType(ParticipantTypeEnum.USER.getType());

        // When no user matches, the "to" group is still added to the set, but with no users in it.
        for (User u : users.getContent()) {
            requestedForUsers.addUser(u);
        }
        requestedForUsers.setBehaviour("to");
        participantUsersSet.add(requestedForUsers);
        Map<String, Object> dataMap = new HashMap<>();
        setDataMap(dataMap);
        return new Notification(participantUsersSet, user, getEventId(), getCompanyId(), dataMap);
    }

    private void setDataMap(Map<String, Object> dataMap) {
        // Needs both the form and the distribution to be set; for example a form "Survey" and a
        // distribution "Q1" give "Survey / Q1".
        dataMap.put("formName", getDistributionUser().getForm().getName() + " / " + getDistributionUser().getDistribution().getTitle());

        AdfRenderService adfService = BeanCreator.getBean(AdfRenderService.class);
        // The raw comment goes through AdfRenderService, and only its HTML output is stored for
        // the template.
        String formattedComment = adfService.renderToHtml(getComment());
        dataMap.put("comment", formattedComment);
        dataMap.put("commentBy", getLoggedInUser().getDisplayName());
        // For distribution user id 42 this gives "ac.distuserid=42&ac.returnurl=forms/myForms".
        dataMap.put("appendUrl", "ac.distuserid=" + getDistributionUser().getId() + "&ac.returnurl=forms/myForms");
    }
}
