/*
 * Sorts notification events into five categories (feedback, OKR, user profile, leave and form) and
 * renders them as JSON with per-event enabled flags. An instance must come from create(), which
 * allocates the five lists. populate then appends one tuple per routed event, and toJson reads the
 * lists back in insertion order. Each tuple holds the event id, its localised name, a user-level
 * flag and a company-level flag.
 */
package com.lantetia.apps.vo.notification;

import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.persistence.entity.notification.Event;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.CustomObjectMapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.javatuples.Quartet;

public class UserEventData {

    /**
     * Each tuple is (event id, localised name, isEnabled, isInstanceEnabled). These fields stay
     * null unless create() or the setters fill them.
     */
    private List<Quartet<Long, String,Boolean,Boolean>> feedbackEvents;
    private List<Quartet<Long, String,Boolean,Boolean>> okrEvents;
    private List<Quartet<Long, String,Boolean,Boolean>> userProfileEvents;
    private List<Quartet<Long, String,Boolean,Boolean>> leaveEvents;
    private List<Quartet<Long, String,Boolean,Boolean>> formEvents;

    /**
     * JSON keys used for every element of the five arrays that toJson writes.
     */
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String IS_ENABLED = "isEnabled";
    private static final String IS_INSTANCE_ENABLED="isInstanceEnabled";


    /**
     * The only shown way to get non-null lists. With a plain constructor all five lists are null,
     * and toJson then throws on its first loop.
     */
    public static UserEventData create() {
        UserEventData eventData = new UserEventData();
        eventData.feedbackEvents = new LinkedList<Quartet<Long, String,Boolean,Boolean>>();
        eventData.okrEvents = new LinkedList<Quartet<Long, String,Boolean,Boolean>>();
        eventData.userProfileEvents = new LinkedList<Quartet<Long, String,Boolean,Boolean>>();
        eventData.leaveEvents = new LinkedList<Quartet<Long, String,Boolean,Boolean>>();
        eventData.formEvents = new LinkedList<Quartet<Long, String,Boolean,Boolean>>();

        return eventData;
    }

    /**
     * Appends rather than replaces, so calling it twice duplicates entries. Both id sets must be
     * non-null, since every routed case queries them. Presence in a set turns the matching flag
     * off. Example: an event with id 7 that is in eventSubscribersIds but not in
     * companyEventSubscribersIds yields (7, name, false, true).
     */
    public void populate(List<? extends Event> events,Set<Long> eventSubscribersIds, Set<Long> companyEventSubscribersIds) {
        // Fetched once before the loop and reused for every event name.
        I18n i18n = BeanCreator.getBean(I18n.class);

        for (Event event : events) {
            // Ids with no matching enum constant are skipped silently. The localised name is
            // fetched for every recognised event, even those the default branch later ignores.
            EventEnum eventEnum = EventEnum.getEnumById(event.getId());
            if (eventEnum != null) {
                String eventName = i18n.getText(eventEnum.getName());
                switch (eventEnum) {

                    // Debit/credit adjustments go into the leave list with the LEAVE_ events
                    // further down, not into a category of their own.
                    case DEBIT_CREDIT_ADJUSTMENTS:
                        leaveEvents.add(Quartet.with(event.getId(), eventName,!eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    // The seven FEEDBACK_ cases all build the same tuple; they differ only in
                    // which enum value routes them here.
                    case FEEDBACK_COMMENT_ADDED:
                        feedbackEvents.add(Quartet.with(event.getId(), eventName,!eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    case FEEDBACK_COMMENT_DELETED:
                        feedbackEvents.add(Quartet.with(event.getId(), eventName,!eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    case FEEDBACK_COMMENT_UPDATE:
                        feedbackEvents.add(Quartet.with(event.getId(), eventName,!eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    case FEEDBACK_DELETED:
                        feedbackEvents.add(Quartet.with(event.getId(), eventName,!eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    case FEEDBACK_REQUEST_ADDED:
                        feedbackEvents.add(Quartet.with(event.getId(), eventName,!eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    case FEEDBACK_SHARED:
                        feedbackEvents.add(Quartet.with(event.getId(), eventName,!eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    case FEEDBACK_UPDATED:
                        feedbackEvents.add(Quartet.with(event.getId(), eventName,!eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    // Form notifications, reminders and the three form comment events all land in
                    // formEvents.
                    case FORM_NOTIFICATION:
                        formEvents.add(Quartet.with(event.getId(), eventName,!eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    case FORM_REMINDER:
                        formEvents.add(Quartet.with(event.getId(), eventName,!eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    case FORM_COMMENT_ADDED:
                        formEvents.add(Quartet.with(event.getId(), eventName,!eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    case FORM_COMMENT_EDITED:
                        formEvents.add(Quartet.with(event.getId(), eventName,!eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    case FORM_COMMENT_DELETED:
                        formEvents.add(Quartet.with(event.getId(), eventName,!eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    // Key result events, MOVE_KEY_RESULT included, share okrEvents with the
                    // objective events and OKR_REMINDER later in the switch.
                    case KR_COMMENT:
                        okrEvents.add(Quartet.with(event.getId(), eventName,!eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    case KR_EDITED:
                        okrEvents.add(Quartet.with(event.getId(), eventName,!eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    case KR_TAGGING:
                        okrEvents.add(Quartet.with(event.getId(), eventName,!eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;
                    case MOVE_KEY_RESULT:
                        okrEvents.add(Quartet.with(event.getId(), eventName,!eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    // Seven leave events follow, and each is appended to leaveEvents in input
                    // order.
                    case LEAVE_APPICATION_CREATED_PAST_DATE:
                        leaveEvents.add(Quartet.with(event.getId(), eventName, !eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    case LEAVE_APPLICATION_CREATED:
                        leaveEvents.add(Quartet.with(event.getId(), eventName, !eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    case LEAVE_COMMENT_ADDED:
                        leaveEvents.add(Quartet.with(event.getId(), eventName, !eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    case LEAVE_COMMENT_DELETED:
                        leaveEvents.add(Quartet.with(event.getId(), eventName, !eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    case LEAVE_COMMENT_EDITED:
                        leaveEvents.add(Quartet.with(event.getId(), eventName, !eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    case LEAVE_EDITED:
                        leaveEvents.add(Quartet.with(event.getId(), eventName, !eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    case LEAVE_STATUS_UPDATED:
                        leaveEvents.add(Quartet.with(event.getId(), eventName, !eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    // The objective events and OKR_REMINDER join the key result events in
                    // okrEvents.
                    case OBJECTIVE_COMMENT:
                        okrEvents.add(Quartet.with(event.getId(), eventName,!eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    case OBJECTIVE_EDITED:
                        okrEvents.add(Quartet.with(event.getId(), eventName,!eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    case OBJECTIVE_TAGGING:
                        okrEvents.add(Quartet.with(event.getId(), eventName,!eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    case OKR_REMINDER:
                        okrEvents.add(Quartet.with(event.getId(), eventName,!eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    // The only event routed to userProfileEvents.
                    case USER_PROFILE_EDITED:
                        userProfileEvents.add(Quartet.with(event.getId(), eventName,!eventSubscribersIds.contains(event.getId()),!companyEventSubscribersIds.contains(event.getId())));
                        break;

                    // Any other recognised event is dropped, so a new enum constant stays out of
                    // the JSON unless a case routes it to a list.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds one object with five arrays in a fixed key order: feedbackEvents, userProfileEvents,
     * formEvents, okrEvents, leaveEvents. An empty list yields an empty array. Example element: id
     * 7, its name, isEnabled false, isInstanceEnabled true.
     */
    public JsonNode toJson(){
        ObjectNode node = CustomObjectMapper.getMapper().createObjectNode();
        ObjectNode uNode;
        // putArray attaches the array to node before it is filled, so later adds are enough to
        // place elements in the output.
        ArrayNode arrayNode = node.putArray("feedbackEvents");
        for(Quartet<Long, String,Boolean,Boolean> triple:feedbackEvents) {
            // A fresh object per tuple is needed; reusing one node would make every array element
            // the same object.
            uNode = CustomObjectMapper.getMapper().createObjectNode();
            uNode.put(ID, triple.getValue0());
            uNode.put(NAME, triple.getValue1());
            // Flags produced by populate are never null, since they come from negated contains
            // calls.
            uNode.put(IS_ENABLED, triple.getValue2());
            uNode.put(IS_INSTANCE_ENABLED,triple.getValue3());
            arrayNode.add(uNode);
        }
        // Points arrayNode at the next category; the previous array stays attached to node.
        arrayNode = node.putArray("userProfileEvents");
        for(Quartet<Long, String,Boolean,Boolean> triple:userProfileEvents) {
            uNode = CustomObjectMapper.getMapper().createObjectNode();
            uNode.put(ID, triple.getValue0());
            uNode.put(NAME, triple.getValue1());
            uNode.put(IS_ENABLED, triple.getValue2());
            uNode.put(IS_INSTANCE_ENABLED,triple.getValue3());
            arrayNode.add(uNode);
        }
        arrayNode = node.putArray("formEvents");
        for(Quartet<Long, String,Boolean,Boolean> triple:formEvents) {
            uNode = CustomObjectMapper.getMapper().createObjectNode();
            uNode.put(ID, triple.getValue0());
            uNode.put(NAME, triple.getValue1());
            uNode.put(IS_ENABLED, triple.getValue2());
            uNode.put(IS_INSTANCE_ENABLED,triple.getValue3());
            arrayNode.add(uNode);
        }
        arrayNode = node.putArray("okrEvents");
        for(Quartet<Long, String,Boolean,Boolean> triple:okrEvents) {
            uNode = CustomObjectMapper.getMapper().createObjectNode();
            uNode.put(ID, triple.getValue0());
            uNode.put(NAME, triple.getValue1());
            uNode.put(IS_ENABLED, triple.getValue2());
            uNode.put(IS_INSTANCE_ENABLED,triple.getValue3());
            arrayNode.add(uNode);
        }
        arrayNode = node.putArray("leaveEvents");
        for(Quartet<Long, String,Boolean,Boolean> triple:leaveEvents) {
            uNode = CustomObjectMapper.getMapper().createObjectNode();
            uNode.put(ID, triple.getValue0());
            uNode.put(NAME, triple.getValue1());
            uNode.put(IS_ENABLED, triple.getValue2());
            uNode.put(IS_INSTANCE_ENABLED,triple.getValue3());
            arrayNode.add(uNode);
        }


        return node;
    }

    /**
     * Getters return the live lists, so a caller that modifies one changes what toJson outputs.
     */
    public List<Quartet<Long, String, Boolean, Boolean>> getFeedbackEvents() {
        return feedbackEvents;
    }

    /**
     * Setting any list to null makes toJson throw. populate fails on that list only when an event
     * of its category arrives.
     */
    public void setFeedbackEvents(List<Quartet<Long, String, Boolean, Boolean>> feedbackEvents) {
        this.feedbackEvents = feedbackEvents;
    }

    public List<Quartet<Long, String, Boolean, Boolean>> getOkrEvents() {
        return okrEvents;
    }

    public void setOkrEvents(List<Quartet<Long, String, Boolean, Boolean>> okrEvents) {
        this.okrEvents = okrEvents;
    }

    public List<Quartet<Long, String, Boolean, Boolean>> getUserProfileEvents() {
        return userProfileEvents;
    }

    public void setUserProfileEvents(List<Quartet<Long, String, Boolean, Boolean>> userProfileEvents) {
        this.userProfileEvents = userProfileEvents;
    }

    public List<Quartet<Long, String, Boolean, Boolean>> getLeaveEvents() {
        return leaveEvents;
    }

    public void setLeaveEvents(List<Quartet<Long, String, Boolean, Boolean>> leaveEvents) {
        this.leaveEvents = leaveEvents;
    }

    public List<Quartet<Long, String, Boolean, Boolean>> getFormEvents() {
        return formEvents;
    }

    public void setFormEvents(List<Quartet<Long, String, Boolean, Boolean>> formEvents) {
        this.formEvents = formEvents;
    }
}
