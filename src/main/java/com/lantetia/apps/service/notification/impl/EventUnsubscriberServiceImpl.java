/*
 * Keeps notification opt-outs as EventUnsubscriber rows; a row for an event and service means that
 * target is unsubscribed. The per-user methods find the row by company, event, service and user
 * id, while the instance methods use findForInstance without a user. Unsubscribing creates a row
 * only when none is found, so repeated calls return the existing row instead of adding duplicates.
 * Subscribing deletes the row if present and otherwise does nothing. The query methods forward to
 * EventUnsubscriberDao.
 */
package com.lantetia.apps.service.notification.impl;

import com.lantetia.apps.persistence.dao.notification.EventUnsubscriberDao;
import com.lantetia.apps.persistence.entity.notification.EventUnsubscriber;
import com.lantetia.apps.service.notification.EventUnsubscriberService;
import com.lantetia.apps.vo.notification.EventUnsubscriberVo;
import com.lantetia.apps.vo.notification.UserEventData;

import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class EventUnsubscriberServiceImpl implements EventUnsubscriberService {

   private final EventUnsubscriberDao<EventUnsubscriber> dao;

   @Inject
   public EventUnsubscriberServiceImpl(EventUnsubscriberDao<EventUnsubscriber> dao){
      this.dao = dao;
   }

   @Override
   public void subscribe(Long companyId, EventUnsubscriberVo eventUnsubscriberVo) {
      // getUser() must be non-null, since its id is read directly.
      EventUnsubscriber eventUnsubscriber = dao.find(companyId,
         eventUnsubscriberVo.getEvent(),
         eventUnsubscriberVo.getService(),
         eventUnsubscriberVo.getUser().getId());
      if (eventUnsubscriber != null) {
         dao.delete(companyId, eventUnsubscriber.getId());
      }
   }

   @Override
   @Transactional
   public EventUnsubscriber unsubscribe(Long companyId, EventUnsubscriberVo eventUnsubscriberVo) {
      EventUnsubscriber eventUnsubscriber = dao.find(companyId,
              eventUnsubscriberVo.getEvent(),
              eventUnsubscriberVo.getService(),
              eventUnsubscriberVo.getUser().getId());

      // Example: a user with no row for event 5 gets a new row from dao.create; a second call
      // finds that row and returns it unchanged.
      if (eventUnsubscriber == null) {
         return dao.create(companyId, eventUnsubscriberVo);
      }
      return eventUnsubscriber;
   }

   @Override
   public void subscribeInstance(Long companyId, EventUnsubscriberVo eventUnsubscriberVo) {
      // The lookup ignores any user on the value object, so it matches the company-wide row for
      // this event and service.
      EventUnsubscriber eventUnsub = dao.findForInstance(companyId, eventUnsubscriberVo.getEvent(), eventUnsubscriberVo.getService());
      if(eventUnsub != null) {
         dao.delete(companyId, eventUnsub.getId());
      }
   }

   @Override
   @Transactional
   public EventUnsubscriber unsubscribeInstance(Long companyId, EventUnsubscriberVo eventUnsubscriberVo) {
      EventUnsubscriber eventUnsub = dao.findForInstance(companyId, eventUnsubscriberVo.getEvent(), eventUnsubscriberVo.getService());
      // As in unsubscribe, the find-then-create order keeps at most one instance row per company,
      // event and service for calls made one after another.
      if(eventUnsub == null) {
         return dao.create(companyId, eventUnsubscriberVo);
      }
      return eventUnsub;
   }

   @Override
   @Transactional
   public List<EventUnsubscriber> findByUserId(Long companyId, Long userId) {
      return null;
   }
   
   
   @Override
   @Transactional
   public List<Long> unsubscribersIdByUserIds(Long companyId, Long event, Integer notificationType,
      List<Long> userIds) {
      // The company, event, notification type and user id list go to the DAO unchanged.
      return dao.unsubscribersIdByUserIds(companyId,event,notificationType,userIds);
   }
   
   @Override
   @Transactional
   public UserEventData getEventInfoForUser(Long companyId, Long user) {
   	 return dao.getEventInfoForUser(companyId, user);
   }

@Override
public boolean isInstanceSettingOff(Long companyId, Integer notificationType, Long eventId) {
	 return dao.isInstanceSettingOff(companyId, notificationType, eventId);
}
   
	

}
