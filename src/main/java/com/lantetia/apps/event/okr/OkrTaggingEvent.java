/*
 * Spring ApplicationEvent raised when users are tagged in a comment on an objective or on a key
 * result; its source is always the Objective. buildNotification chooses between objective data and
 * key result data by comparing eventId with OBJECTIVE_TAGGING. It then adds the actor's details,
 * the actor's Jira avatar and the comment rendered from ADF to HTML. The result is addressed in
 * one "to" group containing every tagged user. All fields are set once in the constructor and are
 * final.
 */
package com.lantetia.apps.event.okr;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.persistence.entity.objective.ObjectiveComment;
import com.lantetia.apps.service.common.I18n;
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

public class OkrTaggingEvent extends ApplicationEvent {

	private static final long serialVersionUID = 7445615554039973835L;
	private final KeyResult keyResult;
	/**
	 * Id of the acting user. buildNotification looks this user up within companyId to use as the
	 * sender.
	 */
	private final Long loggedIn;
	private final Long eventId;
	private final Long companyId;
	private final List<User> taggedUsers;
	private final ObjectiveComment comment;

	public OkrTaggingEvent(Objective source, KeyResult keyResult, ObjectiveComment comment, Long loggedIn,
			Long eventId, Long companyId, List<User> taggedUsers) {
		super(source);
		this.keyResult = keyResult;
		this.loggedIn = loggedIn;
		this.eventId = eventId;
		this.companyId = companyId;
		this.taggedUsers = taggedUsers;
		this.comment = comment;
	}

	@Override
	public final Objective getSource() {
		// The constructor only accepts an Objective as source, so this cast matches what was
		// stored.
		return (Objective) super.getSource();
	}

	public KeyResult getKeyResult() {
		return keyResult;
	}

	public final Long getloggedIn() {
		return loggedIn;
	}

	public final Long getEventId() {
		return eventId;
	}

	public final Long getCompanyId() {
		return companyId;
	}

	public final List<User> getTaggedUsers() {
		return taggedUsers;
	}

	public final ObjectiveComment getComment() {
		return comment;
	}

	/**
	 * The comment, the tagged-user list and, for key result tagging, keyResult must be non-null,
	 * because each is dereferenced without a check.
	 */
	public Notification buildNotification() {
		I18n i18n = BeanCreator.getBean(I18n.class);
		Set<ParticipantUsers> participantUsersSet = new HashSet<>();
		Optional<User> actorOpt = BeanCreator.getUserService().findById(this.getCompanyId(), this.getloggedIn(),
				new UserConverterConfig());
		// An actor who cannot be found in the company is replaced by the system user, whose id and
		// account id then fill the creator fields below.
		UserVo user = actorOpt.isPresent() ? UserVo.populate(actorOpt.get()) : UserVo.getSystemUser();
		Objective source = this.getSource();
		Map<String, Object> dataMap = new HashMap<String, Object>();
		// Only the OBJECTIVE_TAGGING id selects the objective branch. Any other eventId, including
		// null, takes the key result branch and reads keyResult.
		if (EventEnum.OBJECTIVE_TAGGING.getId().equals(this.eventId)) {
			dataMap.put("objective", source);

			String objType = Common.getObjLevelDisplayName(this.companyId, source.getType(),
					Optional.ofNullable(source.getTeam()).map(Team::getLabel).orElse(null));
			dataMap.put("objectiveType", objType);
		} else {
			dataMap.put("kr", keyResult);
			// The key result's type label is localized, with an empty second argument to
			// getLocaleText.
			dataMap.put("krType", i18n.getLocaleText(KeyResultsEnum.getTypeLabel(keyResult.getType()), ""));
		}
		dataMap.put("creator", user);
		// creatorId and userId both hold the actor's id.
		dataMap.put("creatorId", user.getId());
		dataMap.put("userId", user.getId());
		dataMap.put("displayName", user.getDisplayName());
		dataMap.put("userKey", user.getAccountId());

		JiraService jiraService = BeanCreator.getBean(JiraService.class);
		// Avatar is read from Jira for the actor; an unresolved user or one with no avatar urls
		// gets "" instead of a link.
		User jiraUser = jiraService.getUser(user.getCompanyId(), user.getAccountId(), false);
		String avatarUrl = jiraUser != null && jiraUser.getAvatarUrls() != null ? jiraUser.getAvatarUrls().getSize32() : "";
		dataMap.put("avatarUrl", avatarUrl);

		// render to html adf
		AdfRenderService adfService = BeanCreator.getBean(AdfRenderService.class);
		// The stored comment body is rendered to HTML so that the template can insert it directly.
		String formattedMsg = adfService.renderToHtml(this.getComment().getComment());
		dataMap.put("comment", formattedMsg);

		ParticipantUsers participantUsers = new ParticipantUsers();
		participantUsers.setBehaviour("to");
		participantUsers.setParticipantType(ParticipantTypeEnum.USER.getType());

		// Every tagged user goes into the same participant group. An empty list still adds a
		// group, but with no recipients.
		for (User u : this.getTaggedUsers()) {
			participantUsers.addUser(u);
		}
		participantUsersSet.add(participantUsers);

		return new Notification(participantUsersSet, user, eventId, companyId, dataMap);
	}

}
