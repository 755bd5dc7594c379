/*
 * Manages opt-outs from notification events. A stored EventUnsubscriber record means the event is
 * off, so subscribe removes a record and unsubscribe creates one. The Instance variants do the
 * same for a setting keyed only by company, event and service rather than by one user.
 */
package com.lantetia.apps.service.notification;

import com.lantetia.apps.persistence.entity.notification.EventUnsubscriber;
import com.lantetia.apps.vo.notification.EventUnsubscriberVo;
import com.lantetia.apps.vo.notification.UserEventData;

import java.util.List;

public interface EventUnsubscriberService {
    void subscribe(Long companyId, EventUnsubscriberVo eventUnsubscriberVo);

    EventUnsubscriber unsubscribe(Long companyId, EventUnsubscriberVo eventUnsubscriberVo);

    List<EventUnsubscriber> findByUserId(Long companyId, Long userId);

   List<Long> unsubscribersIdByUserIds(Long companyId, Long eventId, Integer notificationType, List<Long> userIdsTemp);
   
   UserEventData getEventInfoForUser(Long companyId, Long userId);
   
   public boolean isInstanceSettingOff(Long companyId, Integer notificationType, Long eventId);
   
   void subscribeInstance(Long companyId, EventUnsubscriberVo eventUnsubscriberVo);
   
   EventUnsubscriber unsubscribeInstance(Long companyId, EventUnsubscriberVo eventUnsubscriberVo);

}
