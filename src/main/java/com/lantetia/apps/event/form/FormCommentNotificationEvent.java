/*
 * Carries a comment posted on a DistributionUser, together with the commenter and the ids of other
 * commenters, and builds a Notification that sends the comment to those other users.
 * buildNotification loads the recipients by id in one unbounded page and looks the commenter up
 * again to use as sender, falling back to the system user. setDataMap then adds the template
 * values: a combined form and distribution label, the comment rendered to HTML, the commenter's
 * display name and a link query string. No exception is caught here, so lookup or rendering
 * failures propagate to the caller.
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

    public FormCommentNotificationEvent(Long companyId, DistributionUser distributionUser, String comment, User loggedInUser,
            List<Long> otherCommentCreatorIds, Long eventId) {
        // The same DistributionUser is both the event source and a field of its own.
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

        // PageRequest.of(0, Integer.MAX_VALUE) returns every matching user in a single page, so
        // paging cannot drop a recipient.
        Page<User> users = BeanCreator.getUserService().findAll(getCompanyId(), userFilter, PageRequest.of(0, Integer.MAX_VALUE), null);

        // Only the id of the stored loggedInUser is used here; the sender data comes from a fresh
        // lookup. A null loggedInUser throws NullPointerException.
        Optional<User> actorOpt = BeanCreator.getUserService().findById(getCompanyId(), getLoggedInUser().getId());

        UserVo user = actorOpt.isPresent() ? UserVo.populate(actorOpt.get()) : UserVo.getSystemUser();

        Set<ParticipantUsers> participantUsersSet = new HashSet<>();
        ParticipantUsers requestedForUsers = new ParticipantUsers();
        requestedForUsers.setParticipantType(ParticipantTypeEnum.USER.getType());
        // Only users found by the filter become recipients, so ids that match no user are skipped.
        // The commenter is notified only if their own id is in the list.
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

        // Joins the form name and the distribution title with " / ", for example "Onboarding / Q1
        // review".
        dataMap.put("formName", getDistributionUser().getForm().getName() + " / " + getDistributionUser().getDistribution().getTitle());

        AdfRenderService adfService = BeanCreator.getBean(AdfRenderService.class);
        // The raw comment is rendered to HTML before it goes into the template.
        String formattedComment = adfService.renderToHtml(getComment());
        dataMap.put("comment", formattedComment);
        // Uses the display name of the stored user object, not of the user looked up again above.
        dataMap.put("commentBy", getLoggedInUser().getDisplayName());
        // For distribution user id 42 this gives "ac.distuserid=42&ac.returnurl=forms/myForms".
        dataMap.put("appendUrl", "ac.distuserid=" + getDistributionUser().getId() + "&ac.returnurl=forms/myForms");

    }

}
