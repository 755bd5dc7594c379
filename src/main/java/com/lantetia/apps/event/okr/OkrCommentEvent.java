/*
 * Carries a comment made on an objective or a key result and builds the notification for the users
 * tagged in it. buildNotification picks objective data or key-result data by comparing eventId
 * with the objective-comment event id. It adds the actor's details, a Jira avatar and the comment
 * rendered to HTML, then puts every tagged user into a single "to" entry typed as shared users.
 */
package com.lantetia.apps.event.okr;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.external.AdfRenderService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.Common;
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

public class OkrCommentEvent extends ApplicationEvent {

    private static final long serialVersionUID = 7445615554039973835L;
    private final KeyResult keyResult;
    /**
     * Id of the acting user; buildNotification looks it up with companyId, falling back to the
     * system user.
     */
    private final Long loggedIn;
    private final Long eventId;
    private final Long companyId;
    /**
     * Iterated by buildNotification, so it must not be null.
     */
    private final List<User> taggedUsers;
    private final ObjectiveComment comment;
    private final boolean isEdit;
    private final boolean isDelete;
    private final boolean isCreate;

    public OkrCommentEvent(Objective source,
                           KeyResult keyResult,
                           ObjectiveComment comment,
                           Long loggedIn,
                           Long eventId,
                           Long companyId,
                           List<User> taggedUsers,
                           boolean isCreate,
                           boolean isEdit,
                           boolean isDelete) {
        super(source);
        this.keyResult = keyResult;
        this.loggedIn = loggedIn;
        this.eventId = eventId;
        this.companyId = companyId;
        this.taggedUsers = taggedUsers;
        this.comment = comment;
        this.isCreate = isCreate;
        this.isDelete = isDelete;
        this.isEdit = isEdit;
    }

    @Override
    public final Objective getSource() {
        return (Objective) super.getSource();
    }

    public KeyResult getKeyResult() {
        return keyResult;
    }

    public boolean isEdit() {
        return isEdit;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public boolean isCreate() {
        return isCreate;
    }

    public final Long getloggedIn() {
        return loggedIn;
    }

    public final Long getEventId() {
        return eventId;
    }

    public final Long getCompanyId() {
        return companyId;
    }

    public final List<User> getTaggedUsers() {
        return taggedUsers;
    }

    public final ObjectiveComment getComment() {
        return comment;
    }

    public Notification buildNotification() {
    	I18n i18n = BeanCreator.getBean(I18n.class);
    	
        Set<ParticipantUsers> participantUsersSet = new HashSet<>();
        Optional<User> actorOpt = BeanCreator.getUserService().findById(this.getCompanyId(), this.getloggedIn(), new UserConverterConfig());
        UserVo user = actorOpt.isPresent() ? UserVo.populate(actorOpt.get()) : UserVo.getSystemUser();
        Objective source = (Objective) super.getSource();
        Map<String, Object> dataMap = new HashMap<>();
        // Any event id other than the objective-comment one is handled as a key-result comment, so
        // keyResult must then be non-null for getType to work.
        if (EventEnum.OBJECTIVE_COMMENT.getId().equals(eventId)) {
            dataMap.put("objective", source);
            String objType = Common.getObjLevelDisplayName(companyId, source.getType(), Optional.ofNullable(source.getTeam()).map(Team::getLabel).orElse(null));
            dataMap.put("objectiveType", objType);
        } else {
            dataMap.put("kr", keyResult);
            dataMap.put("krType",i18n.getLocaleText(KeyResultsEnum.getTypeLabel(keyResult.getType()),""));
        }
        dataMap.put("creator", user);
        // creatorId and userId both hold the actor's id, which is the system user's id when the
        // actor is not found.
        dataMap.put("creatorId", user.getId());
        dataMap.put("userId", user.getId());
        dataMap.put("displayName",user.getDisplayName());
        JiraService jiraService = BeanCreator.getBean(JiraService.class);
        // An unresolved Jira user leaves the avatar URL empty. The lookup uses the actor's
        // company, not this event's companyId.
        User jiraUser = jiraService.getUser(user.getCompanyId(), user.getAccountId(), false);
        String avatarUrl = jiraUser != null && jiraUser.getAvatarUrls() != null ? jiraUser.getAvatarUrls().getSize32() : "";
        dataMap.put("avatarUrl", avatarUrl);
        AdfRenderService adfService = BeanCreator.getBean(AdfRenderService.class);
        // The comment body is stored as document JSON and rendered to HTML for the template;
        // comment must be non-null.
        String formattedMsg = adfService.renderToHtml(this.getComment().getComment());
        dataMap.put("comment", formattedMsg);
        dataMap.put("isEdit", this.isEdit());
        dataMap.put("isCreated", this.isCreate());
        dataMap.put("isDeleted", this.isDelete());


        //to
        ParticipantUsers participantUsers = new ParticipantUsers();
        participantUsers.setBehaviour("to");
        participantUsers.setParticipantType(ParticipantTypeEnum.SHARED_USER.getType());
        for(User u : this.getTaggedUsers()){
            participantUsers.addUser(u);
        }
        participantUsersSet.add(participantUsers);

        return new Notification(participantUsersSet, user, eventId, companyId, dataMap);
    }
}
