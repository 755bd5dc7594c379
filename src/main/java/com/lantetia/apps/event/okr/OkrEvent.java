/*
 * An abstract base for OKR events whose source is a User; it holds the actor, event and company
 * ids. The default buildNotification only resolves the actor, falling back to the system user, and
 * returns a notification with an empty participant set and an empty data map.
 */
package com.lantetia.apps.event.okr;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.event.SlackMessageEvent;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.notification.Notification;
import com.lantetia.apps.vo.notification.ParticipantUsers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public abstract class OkrEvent extends SlackMessageEvent {

    private static final long serialVersionUID = 8735867448380175202L;
    private final Long actorId;
    private final Long companyId;
    private final Long eventId;
    
    public OkrEvent(User source,
                                      Long actorId,
                                      Long eventId,
                                      Long companyId) {
        super(source);
        this.actorId = actorId;
        this.companyId = companyId;
        this.eventId = eventId;
    }

    @Override
    public final User getSource() {
        return (User) super.getSource();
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
        Set<ParticipantUsers> participantUsersSet = new HashSet<>();
        // The actor is looked up within companyId; an unknown id gives the system user as creator.
        Optional<User> actorOpt = BeanCreator.getUserService().findById(this.getCompanyId(), this.getActorId(), new UserConverterConfig());
        UserVo user = actorOpt.isPresent() ? UserVo.populate(actorOpt.get()) : UserVo.getSystemUser();
        Map<String, Object> dataMap = new HashMap<>();
        // Nothing is added to participantUsersSet, so this notification has no recipients.
        return new Notification(participantUsersSet, user, eventId, companyId, dataMap);
    }
    
    /**
     * Keys users by id. A later user with the same id overwrites an earlier one, and a null list
     * throws on iteration.
     */
    protected Map<Long, User> getUserIdAndUserMap(List<User> users) {
        Map<Long, User> map = new HashMap<>();
        for(User user : users){
            map.put(user.getId(), user);
        }
        return map;
    }
}
