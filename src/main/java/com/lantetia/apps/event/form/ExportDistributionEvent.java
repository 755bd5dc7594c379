/*
 * Carries a Distribution (as the event source), an actor id, an event id, a company id and a file
 * URL, and turns them into a Notification addressed to the actor. buildNotification looks the
 * actor up within the company and uses the system user as sender when that lookup is empty. It
 * fills a template data map with the distribution, the file URL, the form name and the
 * distribution title. Any exception while building is logged and the method returns null, so
 * callers must handle a null notification.
 */
package com.lantetia.apps.event.form;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.event.AsyncEvent;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.distribution.Distribution;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;

@AsyncEvent
public class ExportDistributionEvent extends ApplicationEvent {

    private static final long serialVersionUID = 7445615554039973835L;

    private final Long actorId;

    private final Long eventId;

    private final Long companyId;

    private final String fileUrl;

    private static final Logger logger = LoggerFactory.getLogger(ExportDistributionEvent.class);
    
    /**
     * The Distribution is handed to ApplicationEvent as the source, and getSource casts it back;
     * java.util.EventObject rejects a null source with IllegalArgumentException.
     */
    public ExportDistributionEvent(Distribution source, Long actorId, Long eventId, Long companyId,
            String fileUrl) {
        super(source);
        this.actorId = actorId;
        this.eventId = eventId;
        this.companyId = companyId;
        this.fileUrl = fileUrl;
    }

    @Override
    public final Distribution getSource() {
        return (Distribution) super.getSource();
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

    public String getFileUrl() {
        return fileUrl;
    }

    public Notification buildNotification() {
        Notification notification = null;
        try {

            Set<ParticipantUsers> participantUsersSet = new HashSet<>();

            // The lookup is scoped by company id. An empty result still yields a notification, but
            // with the system user as sender and no recipients.
            Optional<User> actorOpt = BeanCreator.getUserService().findById(getCompanyId(), getActorId(), new UserConverterConfig());

            UserVo user = actorOpt.isPresent() ? UserVo.populate(actorOpt.get()) : UserVo.getSystemUser();

            Distribution source = (Distribution) super.getSource();

            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("distribution", source);
            dataMap.put("fileUrl", getFileUrl());
            // A distribution without a form throws NullPointerException here; the catch below
            // turns that into a logged error and a null result.
            dataMap.put("formName", source.getForm().getName());
            dataMap.put("distributionName", source.getTitle());
            ParticipantUsers participantUsers = new ParticipantUsers();
            participantUsers.setBehaviour("to");
            participantUsers.setParticipantType(ParticipantTypeEnum.USER.getType());
            // When the actor is missing, the participant entry is still added but holds no user.
            if (actorOpt.isPresent()) {
                participantUsers.addUser(actorOpt.get());
            }
            participantUsersSet.add(participantUsers);

            notification = new Notification(participantUsersSet, user, eventId, companyId, dataMap);
        } catch (Exception e) {
        	logger.error("Exception in ExportDistributionEvent buildNotification",e);
        }
        return notification;

    }

    /**
     * Builds an id-to-user map; when two users share an id, the later one wins. A null list throws
     * NullPointerException.
     */
    protected Map<Long, User> getUserIdAndUserMap(List<User> users) {
        Map<Long, User> map = new HashMap<>();
        for (User user : users) {
            map.put(user.getId(), user);
        }
        return map;
    }

}
