/*
 * Spring event for a finished usage report export. It carries the actor, event id, company and
 * file URL. buildNotification turns these into a Notification: it looks up the actor, chooses the
 * sender, builds one "to" recipient group and puts the file URL in the data map.
 */
package com.lantetia.apps.event;

import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.notification.Notification;
import com.lantetia.apps.vo.notification.ParticipantUsers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.context.ApplicationEvent;

public class UsageReportExportEvent extends ApplicationEvent {

  private final Long actorId;
  private final Long eventId;
  private final Long companyId;
  private final String fileUrl;

  public UsageReportExportEvent(Long actorId, Long eventId, Long companyId, String fileUrl) {
    // The file URL becomes the event source. ApplicationEvent rejects a null source with
    // IllegalArgumentException, so fileUrl must not be null.
    super(fileUrl);
    this.actorId = actorId;
    this.eventId = eventId;
    this.companyId = companyId;
    this.fileUrl = fileUrl;
  }

  public Long getActorId() {
    return actorId;
  }

  public Long getEventId() {
    return eventId;
  }

  public Long getCompanyId() {
    return companyId;
  }

  public String getFileUrl() {
    return fileUrl;
  }

  public Notification buildNotification() {
    // Looks the actor up in the user service, scoped by company id.
    final Optional<User> actorOpt = BeanCreator.getUserService().findById(getCompanyId(), getActorId());
    // If no user is found, the system user is used as the sender so that the notification still
    // has one.
    UserVo user = actorOpt.isPresent() ? UserVo.populate(actorOpt.get()) : UserVo.getSystemUser();
    Set<ParticipantUsers> participantUsersSet = new HashSet<>();
    ParticipantUsers participantUsers = new ParticipantUsers();
    participantUsers.setBehaviour("to");
    participantUsers.setParticipantType(ParticipantTypeEnum.USER.getType());
    // If the actor is missing, the "to" group is still added but contains no users.
    if(actorOpt.isPresent()) {
      participantUsers.addUser(actorOpt.get());
    }
    participantUsersSet.add(participantUsers);

    Map<String,Object> dataMap = new HashMap<>();
    // The only data entry is the file URL, under the key "fileUrl".
    dataMap.put("fileUrl", getFileUrl());

    return new Notification(participantUsersSet, user, eventId, companyId, dataMap);
  }


}
