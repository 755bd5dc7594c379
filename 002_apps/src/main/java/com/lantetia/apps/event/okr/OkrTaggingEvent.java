/*
 * Holds the data for a tagging notification and turns it into a Notification. The Objective is the
 * event source. The key result, comment, acting user id, event id, company id and tagged users
 * travel with it. buildNotification first resolves the actor, or falls back to the system user. It
 * then fills a template data map whose objective or key-result part depends on the event id, and
 * adds the actor's Jira avatar and the comment rendered from ADF to HTML. Every tagged user is
 * addressed as a direct recipient. Services come from BeanCreator at call time, so
 * buildNotification needs the application context running.
 */
package com.lantetia.apps.event.okr;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.event.EventEnum;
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

public class OkrTaggingEvent extends ApplicationEvent {

    private static final long serialVersionUID = 7445615554039973835L;
    private final KeyResult   keyResult;
    private final Long        loggedIn;
    private final Long        eventId;
    private final Long        companyId;
    private final List<User>  taggedUsers;
    private final ObjectiveComment  comment;

    public OkrTaggingEvent(Objective objective, KeyResult keyResult, ObjectiveComment comment, Long loggedIn,
            Long event, Long companyId, List<User> taggedUsers) {

        // The objective becomes the event source, and getSource casts it back, so the source is an
        // Objective whenever this constructor created the event.
        super(objective);
        this.keyResult = keyResult;
        this.loggedIn = loggedIn;
        // The event id decides in buildNotification whether the data map describes the objective
        // or the key result.
        this.eventId = event;
        this.companyId = companyId;
        this.taggedUsers = taggedUsers;
        this.comment = comment;
    }
    
    @Override
    public final Objective getSource() {
        return (Objective) super.getSource();
    }

    public KeyResult getKeyResult() {
        return keyResult;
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
        ParticipantUsers participantUsers = null;
        UserVo user = null;
        // An actor id that does not resolve for this company falls back to the system user, so
        // user is non-null in the steps below.
        Optional<User> actorOpt = BeanCreator.getUserService().findById(getCompanyId(), getloggedIn(), new UserConverterConfig()); 
        user = actorOpt.isPresent() ? UserVo.populate(actorOpt.get()) : UserVo.getSystemUser() ;
        
        Objective objective = (Objective) super.getSource();
        Map<String, Object> dataMap = new HashMap<>();
        // Only the objective-tagging event reads the objective's type and team. Any other event id
        // takes the key-result branch, which needs keyResult to be set because its type is read
        // there.
        if(EventEnum.OBJECTIVE_TAGGING.getId().equals(eventId)) {
        	
        	dataMap.put("objective", objective);
        	// An objective without a team passes a null label to the level display name lookup.
        	final String objType = Common.getObjLevelDisplayName(companyId, objective.getType(),
        			Optional.ofNullable(objective.getTeam()).map(Team::getLabel).orElse(null));
        	dataMap.put("objectiveType", objType);
        }else{
        	
	        dataMap.put("kr", keyResult);
	        
	        // The key result's type label is localised, with an empty string as the default text.
	        dataMap.put("krType", i18n.getLocaleText(KeyResultsEnum.getTypeLabel(keyResult.getType()),""));
        }
        
        dataMap.put("creator", user);
        // creatorId and userId both carry the actor's id.
        dataMap.put("creatorId", user.getId());
        dataMap.put("userId", user.getId());
        dataMap.put("displayName", user.getDisplayName());
        dataMap.put("userKey", user.getAccountId());

        JiraService jiraService = BeanCreator.getBean(JiraService.class);
        // The avatar comes from a live Jira lookup on the actor's account; a missing avatar set
        // or an unresolved Jira user yields an empty URL rather than an error.
        final User jiraUser = jiraService.getUser(user.getCompanyId(), user.getAccountId(), false);
        final String avatarUrl = jiraUser != null && jiraUser.getAvatarUrls() != null ? jiraUser.getAvatarUrls().getSize32() : "";
        dataMap.put("avatarUrl", avatarUrl);

        AdfRenderService adfService = BeanCreator.getBean(AdfRenderService.class);
        // The comment must be set. Its stored body is rendered from ADF to HTML before it enters
        // the template data.
        final String formattedMsg = adfService.renderToHtml(getComment().getComment());
        dataMap.put("comment", formattedMsg);

        // All tagged users go into one participant group, addressed as "to" recipients of the user
        // type, so the set holds a single entry. An empty tagged list still yields that group,
        // with no users in it.
        participantUsers = new ParticipantUsers();
        participantUsers.setBehaviour("to");
        participantUsers.setParticipantType(ParticipantTypeEnum.USER.getType());
        for (User u : getTaggedUsers()) {

            participantUsers.addUser(u);
        }
        participantUsersSet.add(participantUsers);

        return new Notification(participantUsersSet, user, eventId, companyId, dataMap);

    }
}
