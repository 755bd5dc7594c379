/*
 * Builds a reminder notification for one user, listing the key results passed in at construction.
 * buildNotification puts the source user in a single "to" participant group, attaches the Slack
 * message from buildSlackMessage and resolves the actor, who becomes the sender. It also adds
 * template data from buildMap. That map carries two Mustache lambdas, getBgColor and getLabel,
 * which turn a status name rendered inside a template section into a background colour or a
 * localized label. The I18n, RouteHelper and user-service beans are fetched through BeanCreator on
 * each call, not held as fields.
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

public class OkrReminderEvent extends OkrEvent {

	private static final long serialVersionUID = -7282549672362673234L;
	private static Logger logger = LoggerFactory.getLogger(OkrReminderEvent.class);
	/**
	 * Key results the reminder covers, kept as the reference given. buildSlackMessage loops over
	 * it, making one attachment per entry, and buildMap exposes it to the template as krList, so
	 * it must not be null.
	 */
	private final List<KeyResult> userKrs;

	public OkrReminderEvent(User source, List<KeyResult> userKrs, Long actorId, Long companyId) {
		// The event id is always OKR_REMINDER, and the source is the user who receives the
		// reminder.
		super(source, actorId, EventEnum.OKR_REMINDER.getId(), companyId);
		this.userKrs = userKrs;
	}

	@Override
	public Notification buildNotification() {
		Set<ParticipantUsers> participantUsersSet = new HashSet<>();
		ParticipantUsers participantUsers = new ParticipantUsers();
		participantUsers.setBehaviour("to");
		participantUsers.setParticipantType(ParticipantTypeEnum.USER.getType());
		participantUsers.addUser(this.getSource());
		// Wrapped with ofNullable so that a subclass override of buildSlackMessage returning null
		// leaves the Optional empty instead of throwing.
		participantUsers.setSlackMessage(Optional.ofNullable(this.buildSlackMessage()));
		participantUsersSet.add(participantUsers);

		Optional<User> actorOpt = BeanCreator.getUserService().findById(getCompanyId(), getActorId(),
				new UserConverterConfig());
		// If the actor id does not resolve to a user in this company, the system user is the
		// sender, so the notification always has one.
		UserVo user = actorOpt.isPresent() ? UserVo.populate(actorOpt.get()) : UserVo.getSystemUser();
		return new Notification(participantUsersSet, user, getEventId(), getCompanyId(), buildMap(getSource()));
	}

	/**
	 * The template reads these keys, and the two lambdas are stored as values so the template can
	 * call them as sections around a status name.
	 */
	private Map<String, Object> buildMap(User user) {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("displayName", user.getDisplayName());
		dataMap.put("krList", userKrs);
		dataMap.put("getBgColor", getBgColor());
		dataMap.put("getLabel", getLabel());
		return dataMap;
	}

	public Mustache.Lambda getBgColor() {

		// The lambda renders the enclosed section with frag.execute and looks up the resulting
		// status name. It then writes that status's background colour to the output.
		return (frag, out) -> {
			try {

				String statusStr = frag.execute();
				TodoStatusEnum status = TodoStatusEnum.getByName(statusStr);
				out.append(status.getBackgroundColor());

			} catch (Exception e) {
				// Any exception while resolving the status is logged and nothing is written, so
				// one bad status empties only this section and not the whole render.
				logger.error("Error in getBgColor = {}", e.getMessage());
			}
		};
	}
	
	public Mustache.Lambda getLabel() {

		return (frag, out) -> {
			try {

				// The I18n bean is looked up on every render of the section rather than once when
				// the lambda is created.
				I18n i18n = BeanCreator.getBean(I18n.class);
				String statusStr = frag.execute();
				TodoStatusEnum status = TodoStatusEnum.getByName(statusStr);
				// The status's i18n key is passed with an empty second argument to getLocaleText.
				out.append(i18n.getLocaleText(status.getI18nKey(), ""));

			} catch (Exception e) {
				logger.error("Error in getLabel = {}", e.getMessage());
			}
		};
	}

	/**
	 * Builds one Slack attachment per key result in userKrs. Each attachment has a callback id, a
	 * link to the key result, an optional last punch-in time, the parent objective's title, a
	 * thumbnail and colour chosen by objective type, and a punch-in action.
	 */
	protected SlackMessage buildSlackMessage() {

		I18n i18n = BeanCreator.getBean(I18n.class);
		RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);

		SlackMessage msg = new SlackMessage();
		User user=this.getSource();
		
		// The route is built from the recipient's company and is used as the prefix of every key
		// result link below.
		String route = routeHelper.getRouteWithoutContext(user.getCompanyId());		
		msg.addUpraiseUser(user);
		for(KeyResult okr : userKrs) {
			Objective objective = okr.getObjective();
			// The text is built from the same user and i18n keys on every pass, so it ends up as
			// the same greeting. With an empty userKrs list, no text is set at all.
			msg.setText(i18n.getText("com.lantetia.apps.okr.slack.hello") + " " + user.getDisplayName() + "\n"
					+ i18n.getText("com.lantetia.apps.okr.slack.body1"));
			Attachment attachment = new Attachment();
			attachment.setCreationDate(objective.getCreated());
			// The callback id joins fields with "~". For company 5, key result type 2, user 7 and
			// key result 9, it is "okr~5~2~7~9~" followed by the host base URL.
			attachment.setCallbackId("okr" +"~"+ this.getCompanyId() + "~" + okr.getType() + "~"
					+ user.getId() + "~" + okr.getId() + "~" + routeHelper.getHostBaseUrl());
			// The value uses Slack's <url|text> link form. A key result with srNo 12 links to
			// route + "okr?ac.keyresultid=KR-12", and the link text is its title.
			attachment.addField(i18n.getText("com.lantetia.apps.okr.objective.title.text"),
					"<" + route + "okr" + "?ac.keyresultid=" + "KR-" + okr.getSrNo() + "|" + okr.getTitle() + ">",
					true);

			// LastPunchedIn time
			if(objective.getPunchInTime() != null) {
				// The punch-in time is converted to the recipient's time zone before formatting.
				// If parsing fails, only this field is left out and the attachment is still added.
				try {
					attachment.addField(i18n.getText("com.lantetia.apps.okr.lastPunchIn.text"),
							DateFormatter.formatDate(DateFormatter.getDateInUserTimeZone(objective.getPunchInTime(), user.getTimeZone()), false),
							true);
				} catch (ParseException e) {
					logger.error("Exception parsing punch in",e);
				}
			}
			attachment.addField(i18n.getText("com.lantetia.apps.okr.slack.parent.objective.text"),
					objective.getTitle(), true);
			
			// Team and user objectives get their own icon and colour. Any other type, including a
			// null one, falls through to the company icon.
			if (ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(objective.getType())) {
				attachment.setThumbUrl(routeHelper.getHostBaseUrl() + "/static/media/objective-icon-team-75.png");
				attachment.setColor("#FF0061");
			} else if (ObjectiveTypeEnum.OBJECTIVE_USER.getType().equals(objective.getType())) {
				attachment.setThumbUrl(routeHelper.getHostBaseUrl() + "/static/media/objective-icon-indi-75.png");
				attachment.setColor("#781A83");
			} else {
				attachment.setThumbUrl(routeHelper.getHostBaseUrl() + "/static/media/objective-icon-company-75.png");
				attachment.setColor("#8C5B30");
			}
				

			// The punch-in action is added to every attachment. The callback id set above tells
			// which key result and user the action belongs to.
			attachment.addAction("Punch in ", "Punch in", "punch_in");

			msg.addAttachment(attachment);
		}

		return msg;
	}
}
