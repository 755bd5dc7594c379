/*
 * Records that a key result was moved into or out of an objective, with the objective as the event
 * source and moveIn giving the direction. buildNotification resolves the actor and the matching
 * Jira user, then builds up to two recipient groups: the objective owner, and the objective's
 * shared users other than the owner. The actor is left out of both groups. It also fills the
 * template data with the objective, the key result and display values, and it returns null when no
 * key result was given.
 */
package com.lantetia.apps.event.okr;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.persistence.entity.objective.KeyResult;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.service.directory.UserService;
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
import org.springframework.util.CollectionUtils;

public class MoveKrEvent extends ApplicationEvent {

	private static final long serialVersionUID = -2905325549155661656L;

	private final KeyResult keyResult;
	private final boolean moveIn;
	private final Long actorId;
	private final Long companyId;
	private final Long eventId;

	public MoveKrEvent(final Objective source, final KeyResult keyResult, final boolean moveIn,
			final Long actorId, final Long eventId, Long companyId) {
		super(source);
		this.keyResult = keyResult;
		this.moveIn = moveIn;
		this.actorId = actorId;
		this.companyId = companyId;
		this.eventId = eventId;
	}

	@Override
	public final Objective getSource() {
		return (Objective) super.getSource();
	}

	public KeyResult getKeyResult() {
		return keyResult;
	}

	public boolean isMoveIn() {
		return moveIn;
	}

	public final Long getActorId() {
		return this.actorId;
	}

	public final Long getEventId() {
		return this.eventId;
	}

	public final Long getCompanyId() {
		return this.companyId;
	}

	public Notification buildNotification() {

		final UserService userService = BeanCreator.getUserService();
		final JiraService jiraService = BeanCreator.getBean(JiraService.class);
		final RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
		final AdfRenderService adfRenderService = BeanCreator.getBean(AdfRenderService.class);
		final Objective objective = getSource();

		final Optional<User> userOpt = userService.findById(companyId, actorId, new UserConverterConfig());
		
		// An actor id that matches no user falls back to the system user, whose account id is then
		// used for the Jira lookup.
		final UserVo user = userOpt.isPresent() ? UserVo.populate(userOpt.get()) : UserVo.getSystemUser();

		/**
		 * Send notification to all users who have access to this Objective
		 */

		final Set<ParticipantUsers> participantUsersSet = new HashSet<ParticipantUsers>();
		// The Jira user stands for the actor. It is used to leave the actor out of the recipients
		// and to supply the avatar. While it is null, neither the owner nor any shared user is
		// added.
		User jiraUser = jiraService.getUser(objective.getCompanyId(), user.getAccountId(), false);
		Notification notification = null;

		final Map<String, Object> dataMap = new HashMap<String, Object>();

		if (getKeyResult() != null) {

			User owner = objective.getOwner();

			// The owner is notified only if the objective is visible to all users, or the owner
			// appears in its shared users, and the owner is not the actor.
			if ((SharedWithOptsEnum.ALL_USERS.getId().equals(objective.getVisibility())
					|| (objective.getSharedUsers() != null && objective.getSharedUsers().contains(objective.getOwner())))
					&& jiraUser != null && owner != null && !jiraUser.getAccountId().equals(owner.getAccountId())) {
				final ParticipantUsers participantUsers = new ParticipantUsers();
				participantUsers.setBehaviour("to");
				participantUsers.setParticipantType(ParticipantTypeEnum.USER.getType());
				participantUsers.addUser(owner);
				participantUsersSet.add(participantUsers);
			}

			/**
			 * Capture Shared users of Objective who should be notified once KR is moved
			 */
			if (!CollectionUtils.isEmpty(objective.getSharedUsers())) {
				ParticipantUsers pUsers = new ParticipantUsers();
				// Every qualifying shared user goes into one SHARED_USER group. Behaviour and type
				// are set inside the loop, so the group is configured only once at least one user
				// qualifies.
				for (User sharedUser : objective.getSharedUsers()) {
					if (!objective.getOwner().equals(sharedUser) && jiraUser != null
							&& !jiraUser.getAccountId().equals(sharedUser.getAccountId())) {
						pUsers.setBehaviour("to");
						pUsers.setParticipantType(ParticipantTypeEnum.SHARED_USER.getType());
						pUsers.addUser(sharedUser);
					}
				}
				// An empty shared-user group is dropped rather than added with no users.
				if (pUsers.getUsers() != null && !pUsers.getUsers().isEmpty()) {
					participantUsersSet.add(pUsers);
				}
			}

			dataMap.put("baseUrl", routeHelper.getBaseUrl(companyId));
			dataMap.put("objective", objective);
			KeyResult kr = getKeyResult();
			// The description is converted from its stored JSON document form to plain text on the
			// KeyResult object itself. Anything else reading this same object afterwards sees the
			// text form.
			kr.setDescription(adfRenderService.jsonToText(kr.getDescription()));
			dataMap.put("keyResult", kr);
			dataMap.put("objectiveType", getObjLevelDisplayName(objective));
			dataMap.put("creator", user);
			dataMap.put("moveIn", isMoveIn());
			// moveOut is simply the negation of moveIn. Both are provided so the template can test
			// either flag directly.
			dataMap.put("moveOut", !isMoveIn());
			dataMap.put("isMetric", keyResult.getType().equals(KeyResultsEnum.METRIC.getSelection()));

			// When the Jira user or its avatar URLs are missing, the template receives an empty
			// string.
			String avtarUrl = "";

			if (jiraUser != null && jiraUser.getAvatarUrls() != null) {
				avtarUrl = jiraUser.getAvatarUrls().getSize24();
			}

			dataMap.put("creatorAvatarUrl", avtarUrl);

			notification = new Notification(participantUsersSet, user, eventId, companyId, dataMap);
		}

		// This is null when the event has no key result, so callers must check before sending.
		return notification;
	}
	
	/**
	 * Keys each user by id. When two users share an id, the later one in list order wins.
	 */
	protected Map<Long, User> getUserIdAndUserMap(List<User> users) {
		final Map<Long, User> map = new HashMap<Long, User>();
		for (User user : users) {
			map.put(user.getId(), user);
		}
		return map;
	}
	
	private String getObjLevelDisplayName(Objective objective) {
		
		final I18n i18n = BeanCreator.getBean(I18n.class);
		// The team label is passed only when the objective has a team; otherwise null is passed.
		String objType = Common.getObjLevelDisplayName(companyId, objective.getType(),
				Optional.ofNullable(objective.getTeam()).map(Team::getLabel).orElse(null));
		// The localized suffix is appended after a space; for example, a level name "Team" and the
		// text "objective" give "Team objective". If the key has no text, the empty default leaves
		// a trailing space.
		objType = objType + " " + i18n.getLocaleText("com.lantetia.apps.okr.objective.small", "");
		return objType;

	}
}
