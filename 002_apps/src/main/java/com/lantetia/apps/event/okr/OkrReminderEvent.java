/*
 * Reminds one user about their key results with a single notification. buildNotification makes
 * that user the only recipient and attaches a Slack message built from the key result list given
 * at construction. The template map holds the same list plus two Mustache lambdas that turn a
 * status name into a row colour and a localized label. The Slack message has one attachment per
 * key result, each with a punch-in button whose callback id encodes the company, key result type,
 * user, key result id and host.
 */
package com.lantetia.apps.event.okr;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.enums.TodoStatusEnum;
import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.notification.Notification;
import com.lantetia.apps.vo.notification.ParticipantUsers;
import com.lantetia.apps.vo.slack.Attachment;
import com.lantetia.apps.vo.slack.SlackMessage;
import com.samskivert.mustache.Mustache;

import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event class for o-kr reminder.
 *
 */
public class OkrReminderEvent extends OkrEvent {

    private static final long        serialVersionUID = -7282549672362673234L;
    private static Logger            logger           = LoggerFactory.getLogger(OkrReminderEvent.class);

    /**
     * Key results to list, in the given order; read by the Slack message and, under krList, by the
     * template.
     */
    private final List<KeyResult> userKrs;

    /**
     * Constructor which takes User as source for this event.
     * 
     * @param source user to be reminded
     * @param userKrs key results of the user
     * @param actorId user id who is responsible for this event
     * @param companyId company id
     */
    
    public OkrReminderEvent(User source, List<KeyResult> userKrs, Long actorId, Long companyId) {
        // The event id is fixed to the reminder event, so callers supply only the user, key
        // results, actor and company.
        super(source,actorId,EventEnum.OKR_REMINDER.getId(),companyId);
        this.userKrs = userKrs;
    }

    /**
     * The reminded user is both the sole recipient and the subject of the data map; the actor,
     * looked up separately, falls back to the system user when unknown.
     */
    @Override
    public Notification buildNotification() {
        Set<ParticipantUsers> participantUsersSet = new HashSet<>();
        ParticipantUsers participantUsers = new ParticipantUsers();
        participantUsers.setBehaviour("to");
        participantUsers.setParticipantType(ParticipantTypeEnum.USER.getType());
        participantUsers.addUser(super.getSource());
        participantUsers.setSlackMessage(Optional.ofNullable(this.buildSlackMessage()));
        participantUsersSet.add(participantUsers);

        Optional<User> actorOpt = BeanCreator.getUserService()
                .findById(super.getCompanyId(), super.getActorId(), new UserConverterConfig());
        UserVo user = actorOpt.isPresent()
                ? UserVo.populate(actorOpt.get())
                : UserVo.getSystemUser();
        return new Notification(participantUsersSet, user, super.getEventId(), super.getCompanyId(),
                buildMap(super.getSource()));
    }

    /**
     * The lambdas are stored as map values so the template can use them as sections; each call
     * creates fresh instances.
     */
    private Map<String, Object> buildMap(User user) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("displayName", user.getDisplayName());
        dataMap.put("krList", this.userKrs);
        dataMap.put("getBgColor", getBgColor());
        dataMap.put("getLabel", getLabel());
        return dataMap;
    }

    /**
     * Returns background color of KR row.
     * @return bgColor
     */
    public Mustache.Lambda getBgColor() {
        // The section body is rendered first and its output is taken as a status name, whose
        // background colour is written in its place; any exception during lookup is logged and
        // nothing is written.
        return (fragment, out) -> {
            try {
                final String statusStr = fragment.execute();
                final TodoStatusEnum status = TodoStatusEnum.getByName(statusStr);
                out.append(status.getBackgroundColor());
            } catch (Exception e) {
                logger.error("Error in getBgColor = {}", e.getMessage());
            }
        };
    }

    /**
     * Returns label of KR.
     * @return label
     */
    public Mustache.Lambda getLabel() {
        // Same pattern as getBgColor but writes the localized status text; I18n is fetched each
        // time the section is rendered.
        return (fragment, out) -> {
            try {
                final I18n i18n = BeanCreator.getBean(I18n.class);
                final String statusStr = fragment.execute();
                final TodoStatusEnum status = TodoStatusEnum.getByName(statusStr);
                out.append(i18n.getLocaleText(status.getI18nKey(), ""));
            } catch (Exception e) {
                logger.error("Error in getLabel = {}", e.getMessage());
            }
        };
    }

    /**
     * Builds an interactive slack message for KR reminder which includes punch in buttons.
     * @return {@link SlackMessage}
     */
    @Override
    protected SlackMessage buildSlackMessage() {
        I18n i18n = BeanCreator.getBean(I18n.class);
        RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
        SlackMessage msg = new SlackMessage(); 
        // The cast holds because the constructor only accepts a User as source.
        User user = (User) super.getSource();
        String route = routeHelper.getRouteWithoutContext(user.getCompanyId());

        msg.addUpraiseUser(user);
        
        // An empty list leaves the message with no text and no attachments.
        for (KeyResult okr : this.userKrs) {
            Objective objective = okr.getObjective();
            // The greeting is identical on every pass, so setting it inside the loop only
            // reassigns the same value.
            msg.setText(i18n.getText("com.lantetia.apps.okr.slack.hello")+ " " +user.getDisplayName()+"\n"+i18n.getText("com.lantetia.apps.okr.slack.body1"));
            Attachment attachment = new Attachment();
            attachment.setCreationDate(objective.getCreated());
            // Parts are joined with ~ in the order okr, company, key result type, user id, key
            // result id, host; company 7, user 42 and key result 99 give
            // okr~7~<type>~42~99~<host>. The handler of the button must split it in this order.
            attachment.setCallbackId("okr~"+getCompanyId()+"~"+okr.getType()+"~"+user.getId()+"~"+okr.getId()+"~"+routeHelper.getHostBaseUrl());
            attachment.addField(i18n.getText("com.lantetia.apps.okr.objective.title.text"),
                    "<" +  route + "okr?ac.keyresultid=" + "KR-" + okr.getSrNo() + "|" + okr.getTitle() + ">", true);
            
            // The last punch-in field is optional: it is absent when the objective has no punch-in
            // time, and skipped with a log entry when the time cannot be formatted in the user's
            // time zone.
            if (objective.getPunchInTime() != null) {
                
                try {
                    attachment.addField(i18n.getText("com.lantetia.apps.okr.lastPunchIn.text"),
                            DateFormatter.formatDate(DateFormatter.getDateInUserTimeZone(objective.getPunchInTime(),
                                    user.getTimeZone()), false),
                            true);
                } catch (ParseException e) {
                    logger.error("Exception parsing punch in", e);
                }
                
            }
            // Unlike the key result field, the parent objective is shown as a plain title without
            // a link.
            attachment.addField(i18n.getText("com.lantetia.apps.okr.slack.parent.objective.text"),
                    objective.getTitle(), true);
            
            // User objectives get the individual icon; any other non-team type, including null,
            // gets the company icon.
            if (ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(objective.getType())) {
                attachment.setThumbUrl(routeHelper.getHostBaseUrl() + "/static/media/objective-icon-team-75.png");
                 attachment.setColor("#FF0061");
            } else if(ObjectiveTypeEnum.OBJECTIVE_USER.getType().equals(objective.getType())) {
                 attachment.setThumbUrl(routeHelper.getHostBaseUrl() + "/static/media/objective-icon-indi-75.png");
                 attachment.setColor("#781A83");
             } else {
                 attachment.setThumbUrl(routeHelper.getHostBaseUrl() + "/static/media/objective-icon-company-75.png");
                 attachment.setColor("#8C5B30");
             }
            // Every attachment gets the same punch-in button; the callback id above identifies
            // which key result a press belongs to.
            attachment.addAction("Punch in ", "Punch in", "punch_in");
            msg.addAttachment(attachment);
        }
    
        return msg;
    }
}
