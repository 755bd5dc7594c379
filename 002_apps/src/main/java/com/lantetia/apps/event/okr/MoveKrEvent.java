/*
 * Carries the move of a key result into or out of an objective, with that Objective as the event
 * source. buildNotification works out the actor, chooses recipients and fills a template data map.
 * The recipients are the objective owner and its shared users, leaving out whoever shares the
 * actor's Jira account id. The services it needs are fetched through BeanCreator when the
 * notification is built; none are held in the event. When the key result is null it returns null,
 * and OkrNotificationEventHandler then sends nothing.
 */
package com.lantetia.apps.event.okr;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.service.directory.UserService;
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
import org.springframework.util.CollectionUtils;

public class MoveKrEvent extends ApplicationEvent {

    private static final long serialVersionUID = -2905325549155661656L;
    
    private final KeyResult keyResult;
    private final boolean moveIn;
    private final Long actorId;
    private final Long companyId;
    private final Long eventId;
    
    /**
     * The eventId argument comes before companyId, unlike the field order, so callers must pass
     * them in this order.
     */
    public MoveKrEvent(Objective source, KeyResult keyResult, boolean moveIn, Long actorId, Long eventId, Long companyId) {
        super(source);
        this.keyResult = keyResult;
        this.moveIn = moveIn;
        this.actorId = actorId;
        this.companyId = companyId;
        this.eventId = eventId;
    }

    /**
     * The constructor only accepts an Objective as source, so this cast always matches.
     */
    @Override
    public final Objective getSource() {
        return (Objective) super.getSource();
    }

    public KeyResult getKeyResult() {
        return keyResult;
    }

    public boolean isMoveIn() {
        return moveIn;
    }

    public final Long getActorId() {
        return actorId;
    }

    public final Long getEventId() {
        return eventId;
    }

    public final Long getCompanyId() {
        return companyId;
    }

    public Notification buildNotification() {
        UserService userService = BeanCreator.getUserService();
        JiraService jiraService = BeanCreator.getBean(JiraService.class);
        RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
        AdfRenderService adfRenderService = BeanCreator.getBean(AdfRenderService.class);

        Objective objective = getSource();

        Optional<User> userOpt = userService.findById(companyId, actorId, new UserConverterConfig());
        // If the actor id does not resolve to a user, the notification is attributed to the system
        // user.
        UserVo user = userOpt.isPresent() ? UserVo.populate(userOpt.get()) : UserVo.getSystemUser();

        // Holds at most two groups: one for the owner and one for the shared users.
        final Set<ParticipantUsers> participantUsersSet = new HashSet<ParticipantUsers>();
        // The Jira user is looked up by the actor's account id. If it is null, the owner and
        // shared-user checks below both fail, the recipient set stays empty, and the handler skips
        // sending.
        final User jiraUser = jiraService.getUser(objective.getCompanyId(), user.getAccountId(), false);

        Notification notification = null;
        Map<String, Object> dataMap = new HashMap<String, Object>();
        if (this.getKeyResult() != null) {
            final User owner = objective.getOwner();
            // The owner is notified only when the objective is visible to all users or the owner
            // is among its shared users. On top of that, the owner's account id must differ from
            // the actor's, so an owner moving their own key result gets nothing.
            if (SharedWithOptsEnum.ALL_USERS.getId().equals(objective.getVisibility())
                    || (objective.getSharedUsers() != null && objective.getSharedUsers().contains(objective.getOwner()))) {
                if (jiraUser != null && owner != null && !jiraUser.getAccountId().equals(owner.getAccountId())) {
                    final ParticipantUsers participantUsers = new ParticipantUsers();
                    participantUsers.setBehaviour("to");
                    participantUsers.setParticipantType(ParticipantTypeEnum.USER.getType());
                    participantUsers.addUser(owner);
                    participantUsersSet.add(participantUsers);
                }
            }

            // All qualifying shared users go into one SHARED_USER group, skipping the owner and
            // the actor. The group is added only if at least one user passed the checks.
            if (!CollectionUtils.isEmpty(objective.getSharedUsers())) {
                final ParticipantUsers pUsers = new ParticipantUsers();
                for (User sharedUser : objective.getSharedUsers()) {
                    if (!objective.getOwner().equals(sharedUser) && jiraUser != null && !jiraUser.getAccountId().equals(sharedUser.getAccountId())) {
                        pUsers.setBehaviour("to");
                        pUsers.setParticipantType(ParticipantTypeEnum.SHARED_USER.getType());
                        pUsers.addUser(sharedUser);
                    }
                }
                if (pUsers.getUsers() != null && !pUsers.getUsers().isEmpty()) {
                    participantUsersSet.add(pUsers);
                }
            }
            dataMap.put("baseUrl", routeHelper.getBaseUrl(companyId));
            dataMap.put("objective", objective);
            KeyResult kr = this.getKeyResult();
            // Replaces the event's own key result description with plain text converted from ADF
            // JSON. Later calls to getKeyResult see the converted text.
            kr.setDescription(adfRenderService.jsonToText(kr.getDescription()));
            dataMap.put("keyResult", kr);
            dataMap.put("objectiveType", getObjLevelDisplayName(objective));
            dataMap.put("creator", user);
            dataMap.put("moveIn", isMoveIn());
            dataMap.put("moveOut",!isMoveIn());
            // True only when the key result type equals the METRIC selection; the template also
            // receives both moveIn and its negation.
            dataMap.put("isMetric",keyResult.getType().equals(KeyResultsEnum.METRIC.getSelection()));
            
            // Stays an empty string when there is no Jira user or it has no avatar URLs.
            String avtarUrl = "";
            if (jiraUser != null && jiraUser.getAvatarUrls() != null) {
                avtarUrl = jiraUser.getAvatarUrls().getSize24();
            }
            dataMap.put("creatorAvatarUrl", avtarUrl);

            notification = new Notification(participantUsersSet, user, this.eventId, this.companyId, dataMap);
        }
        return notification;
    }
    
    /**
     * Indexes users by id. If two users share an id, the later one in the list wins.
     */
    protected Map<Long, User> getUserIdAndUserMap(List<User> users) {
        Map<Long, User> map = new HashMap<Long, User>();
        for (User user : users) {
            map.put(user.getId(), user);
        }
        return map;
    }

    /**
     * Combines the company's display name for the objective level, using the team label or null
     * when there is no team, then a space and the localized objective text.
     */
    private String getObjLevelDisplayName(Objective objective) {
        final I18n i18n = BeanCreator.getBean(I18n.class);
        String objType = Common.getObjLevelDisplayName(companyId, objective.getType(),
                Optional.ofNullable(objective.getTeam()).map(Team::getLabel).orElse(null));
        objType = objType + " " + i18n.getLocaleText("com.lantetia.apps.okr.objective.small", "");
        return objType;
    }
}
