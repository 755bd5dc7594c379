package com.lantetia.apps.persistence.dao.notification;

import com.lantetia.apps.persistence.entity.notification.EventUnsubscriber;
import com.lantetia.apps.vo.notification.EventUnsubscriberVo;
import com.lantetia.apps.vo.notification.UserEventData;

import java.util.List;

/**
 * Stores per-user opt-outs from event notifications, keyed by company, user, event type and event
 * instance.
 */
public interface EventUnsubscriberDao<T extends EventUnsubscriber> {

    /**
     * Returns the stored entity as T, so callers keep the concrete subtype.
     */
    T create(Long companyId, EventUnsubscriberVo eventUnsubscriberVo);

    /**
     * Finds an unsubscriber instance in the database for a userid and event identification
     * @param companyId ID of company
     * @param userId ID of the user
     * @param eventType type of the event for which unsubscriber may exists corresponding to <i>instanceId</i>
     * @param instanceId instance ID of the event.
     * <i>Example: For folder unsubscriber ID may be folder ID</i>
     * @return Instance of unsubscriber that exists corresponding to provided user ID and event identification
     */
    T find(Long companyId, Long userId, Integer eventType, Long instanceId);

    /**
     * Deletes unsubscriber
     * @param companyId ID of the company
     * @param unsubscriberId unsubscriber ID to be deleted
     */
    boolean delete(Long companyId, Long unsubscriberId);

    /**
     * Finds a list of unsubscriber IDs for receiverIds for an event identification.
     *
     * @param companyId   ID of the company
     * @return List of unsubscriber IDs corresponding to provided arguments
     */
    List<Long> unsubscribersIdByUserIds(Long companyId, Long instanceId, Integer eventType, List<Long> receiverIds);

    /**
     * Returns <i>UserEventData</i> corresponding to <i>userId</i>
     *
     * @param companyId
     * @param userId
     */
    UserEventData getEventInfoForUser(Long companyId, Long userId);

    /**
     * Checks whether the event setting is off for the provided event type and instance.
     *
     * @param companyId
     * @param eventType
     * @param instanceId
     */
    boolean isInstanceSettingOff(Long companyId, Integer eventType, Long instanceId);


    /**
     * Looks up by receiver and unsubscriber type only, unlike find, which also needs an instance
     * ID.
     */
    EventUnsubscriber findForInstance(Long companyId, Long receiverId, Integer unsubscriberType);
}
