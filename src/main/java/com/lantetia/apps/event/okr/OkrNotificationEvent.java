/*
 * Turns a change to an objective's key results into a notification for the objective's owner and
 * shared users, with Slack messages attached. buildNotification is the entry point. It resolves
 * the actor and the actor's Jira user, then picks the first key result and stores it in okr and
 * its plain-text form in description. Only after that does it build the Slack attachments, because
 * createAttachment reads both fields. The created, edited and deleted flags choose the Slack
 * pretext and are also copied into the template data. Key result descriptions are rewritten to
 * HTML on the entities only after the Slack text has been taken from them.
 */
package com.lantetia.apps.event.okr;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.KeyResultsEnum;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.event.SlackMessageEvent;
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
import com.lantetia.apps.util.CustomObjectMapper;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.notification.Notification;
import com.lantetia.apps.vo.notification.ParticipantUsers;
import com.lantetia.apps.vo.slack.Attachment;
import com.lantetia.apps.vo.slack.SlackMessage;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class OkrNotificationEvent extends SlackMessageEvent {

	private static final long serialVersionUID = 8735867448380175202L;
	protected Logger logger = LoggerFactory.getLogger(OkrNotificationEvent.class);
	private final Long actorId;
	private final Long companyId;
	private final Long eventId;
	/**
	 * Created is checked first, then edit, then deleted, so when several flags are true the
	 * created wording wins.
	 */
	private final boolean isEdit;
	private final boolean isDeleted;
	private final boolean isCreated;
	/**
	 * Plain-text key result description, set by buildNotification and
	 * buildSlackMessageForJiraIssue and read by createAttachment; it is not set for Jira-issue key
	 * results.
	 */
	private String description;
	/**
	 * Null until buildNotification assigns it; createAttachment dereferences it, so no Slack
	 * message may be built before it is set.
	 */
	private KeyResult okr;

	/**
	 * Constructor of OkrNotificationEvent
	 *
	 * @param source   the objective the event is about
	 */
	public OkrNotificationEvent(final Objective source,
			final Long actorId,
			final Long eventId,
			final Boolean isEdit,
			final Boolean isDeleted,
			final Boolean isCreated,
			final Long companyId) {
		super(source);
		this.actorId = actorId;
		this.companyId = companyId;
		this.eventId = eventId;
		// The Boolean arguments are unboxed into primitive fields, so a null flag throws
		// NullPointerException.
		this.isEdit = isEdit;
		this.isCreated = isCreated;
		this.isDeleted = isDeleted;

	}

	@Override
	public final Objective getSource() {
		// The cast holds because the constructor only accepts an Objective as source.
		return (Objective) super.getSource();
	}

	public final Long getActorId() {
		return actorId;
	}

	public final Long getEventId() {
		return eventId;
	}

	public final Long getCompanyId() {
		return this.companyId;
	}

	/**
	 * Returns null when the objective has no key results. Otherwise it adds at most two recipient
	 * entries, the owner's and the shared users', and fills the template data map.
	 */
	public Notification buildNotification() {
		final UserService userService = BeanCreator.getUserService();
		final AdfRenderService adfRenderService = BeanCreator.getBean(AdfRenderService.class);
		final JiraService jiraService = BeanCreator.getBean(JiraService.class);
		final RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
		final Objective objective = getSource();
		final Optional<User> userOpt = userService.findById(this.companyId, this.actorId,
				new UserConverterConfig());
		final UserVo user = userOpt.isPresent() ? UserVo.populate(userOpt.get()) : UserVo.getSystemUser();
		final Set<ParticipantUsers> participantUsersSet = new HashSet<>();
		// May be null; a null Jira user suppresses the owner notification and the avatar, but
		// shared users are still collected.
		User jiraUser = jiraService.getUser(objective.getCompanyId(), user.getAccountId(), false);
		Notification notification = null;
		final Map<String, Object> dataMap = new HashMap();
		if (objective.getChildren() != null && !objective.getChildren().isEmpty()) {
			// Only the first key result in the children's iteration order drives the Slack
			// content, the isMetric flag and the Jira-issue checks.
			final KeyResult keyResult = new ArrayList<>(objective.getChildren()).get(0);
			this.okr = keyResult;
			// Jira-issue key results get no plain-text description and, further on, no Slack
			// message.
			if (!keyResult.getType().equals(KeyResultsEnum.JIRA_ISSUES.getSelection())) {
				description = adfRenderService.jsonToText(keyResult.getDescription());
			}
			// Start To notification Objective Owner
			final User owner = objective.getOwner();
			// The owner is notified only when the objective is visible to all users or shared with
			// the owner, both the actor's Jira user and the owner are known, and the actor is not
			// the owner, compared by account id.
			if ((SharedWithOptsEnum.ALL_USERS.getId().equals(objective.getVisibility())
					|| (objective.getSharedUsers() != null && objective.getSharedUsers().contains(objective.getOwner())))
					&& jiraUser != null && owner != null && !jiraUser.getAccountId().equals(owner.getAccountId())) {
				final ParticipantUsers participantUsers = new ParticipantUsers();
				participantUsers.setBehaviour("to");
				participantUsers.setParticipantType(ParticipantTypeEnum.USER.getType());
				participantUsers.addUser(owner);
				buildSlackMessageForJiraIssue(keyResult, adfRenderService, dataMap, objective, owner, participantUsers);
				participantUsersSet.add(participantUsers);
			}
			// End To notification Objective Owner

			final I18n i18n = BeanCreator.getBean(I18n.class);
			final String objectiveStatus = i18n.getLocaleText(ObjectiveStatusEnum.getLabelKey(objective.getStatus()), "");
			// Start To notification shared users except owner

			try {
				// Failures while collecting shared users are logged and swallowed, so the owner
				// notification still goes out.
				buildSlackUsers(objective, jiraUser, keyResult, participantUsersSet);
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
			// End To notification shared users

			dataMap.put("baseUrl", routeHelper.getBaseUrl(this.companyId));
			dataMap.put("objective", objective);
			dataMap.put("objectiveType", getObjLevelDisplayName(objective));
			dataMap.put("creator", user);
			dataMap.put("isEdit", this.isEdit);
			dataMap.put("isDeleted", this.isDeleted);
			dataMap.put("isCreated", this.isCreated);
			// isMetric reflects only the first key result, while okrs and isMultiple cover all of
			// them.
			dataMap.put("isMetric", keyResult.getType().equals(KeyResultsEnum.METRIC.getSelection()));
			dataMap.put("okrs", objective.getChildren());
			// Must stay after the Slack messages are built: it overwrites each key result's stored
			// description with HTML, whereas the Slack text was derived from the original value.
			setKrDescription(objective, adfRenderService);
			dataMap.put("isMultiple", objective.getChildren().size() > 1);
			dataMap.put("objectiveStatus", objectiveStatus);
			String avtarUrl = "";
			// The avatar URL defaults to an empty string when the Jira user or its avatar set is
			// missing.
			if (jiraUser != null && jiraUser.getAvatarUrls() != null)
				avtarUrl = jiraUser.getAvatarUrls().getSize24();
			dataMap.put("creatorAvatarUrl", avtarUrl);
			notification = new Notification(participantUsersSet, user, eventId, companyId, dataMap);

		}

		return notification;
	}

	/**
	 * For non-Jira key results, attaches the owner-facing Slack message to the owner's entry and
	 * adds the due date in the owner's time zone to the template data; a parse failure is logged
	 * and leaves dueDateFormatted out of the map.
	 */
	private void buildSlackMessageForJiraIssue(final KeyResult keyResult, final AdfRenderService adfRenderService, final Map<String, Object> dataMap, final Objective objective, final User owner, final ParticipantUsers participantUsers) {
		if (!keyResult.getType().equals(KeyResultsEnum.JIRA_ISSUES.getSelection())) {
			// description must be assigned before buildSlackMessage, which reads it through
			// createAttachment.
			description = adfRenderService.jsonToText(keyResult.getDescription());
			SlackMessage slackMessage = buildSlackMessage();
			slackMessage.addUpraiseUser(owner);
			participantUsers.setSlackMessage(Optional.ofNullable(slackMessage));
			try {
				String dueDateFormatted = DateFormatter
						.formatDate(DateFormatter.getDateInUserTimeZone(objective.getDueDate(), owner.getTimeZone()), Boolean.FALSE);
				dataMap.put("dueDateFormatted", dueDateFormatted);
			} catch (ParseException e) {
				logger.error(e.getMessage());
			}
		}
	}

	/**
	 * Gathers every shared user other than the owner and the actor into a single SHARED_USER
	 * entry, which is added only when it ends up holding at least one user.
	 */
	private void buildSlackUsers(final Objective objective, User jiraUser, final KeyResult keyResult, final Set<ParticipantUsers> participantUsersSet) {
		if (!CollectionUtils.isEmpty(objective.getSharedUsers())) {
			final ParticipantUsers pUsers = new ParticipantUsers();
			for (final User sharedUser : objective.getSharedUsers()) {
				// Throws when the objective has no owner; the caller catches it. The actor is
				// skipped when the actor's Jira user is known.
				if (!objective.getOwner().equals(sharedUser)
						&& (jiraUser == null || !jiraUser.getAccountId().equals(sharedUser.getAccountId()))) {
					pUsers.setBehaviour("to");
					pUsers.setParticipantType(ParticipantTypeEnum.SHARED_USER.getType());
					pUsers.addUser(sharedUser);
				}
			}

			// The share message exists only for non-Jira key results; when present, each collected
			// recipient is also registered on it.
			setJiraIssueDescription(keyResult, pUsers);
			if (pUsers.getUsers() != null && !pUsers.getUsers().isEmpty()) {
				participantUsersSet.add(pUsers);
				pUsers.getSlackMessage().ifPresent(slackMessage -> {
					for (User userS : pUsers.getUsers()) {
						slackMessage.addUpraiseUser(userS);
					}
				});

			}
			// End To notification shared users
		}
	}

	private void setJiraIssueDescription(final KeyResult keyResult, final ParticipantUsers pUsers) {
		if (!keyResult.getType().equals(KeyResultsEnum.JIRA_ISSUES.getSelection())) {
			SlackMessage shareSlackMessage = buildShareSlackMessage();
			pUsers.setSlackMessage(Optional.ofNullable(shareSlackMessage));
		}
	}

	/**
	 * Null or whitespace-only descriptions become a single space. Jira-issue key results also get
	 * their issue summary parsed from the stored issue details, and a parse error is logged,
	 * leaving the summary unchanged.
	 */
	private void setKrDescription(final Objective objective, final AdfRenderService adfRenderService) {
		for (KeyResult kR : objective.getChildren()) {
			if (StringUtils.hasText(kR.getDescription()))
				kR.setDescription(adfRenderService.renderToHtml(kR.getDescription()));
			else
				kR.setDescription(" ");

			if (kR.getType().equals(KeyResultsEnum.JIRA_ISSUES.getSelection())) {
				try {
					kR.setIssueSummary(populateIssueSummary(kR.getIssueDetails()));
				} catch (final Exception e) {
					logger.error(e.getMessage());
				}
			}
		}
	}

	/**
	 * Gets the map of userId and user
	 *
	 * @param users the list of users
	 * @return the map of userId and user
	 */
	protected Map<Long, User> getUserIdAndUserMap(final List<User> users) {
		// A later user with the same id replaces an earlier one in the map.
		final Map<Long, User> map = new HashMap<>();
		for (final User user : users) {
			map.put(user.getId(), user);
		}
		return map;
	}

	/**
	 * Builds the slack message
	 *
	 * @return the slack message
	 */
	protected SlackMessage buildSlackMessage() {
		// Looks up the actor again on every call, falling back to the system user when none is
		// found.
		final Optional<User> userOpt = BeanCreator.getUserService().findById(this.companyId, this.actorId,
				new UserConverterConfig());
		final UserVo user = userOpt.isPresent() ? UserVo.populate(userOpt.get()) : UserVo.getSystemUser();
		final I18n i18n = BeanCreator.getBean(I18n.class);
		final RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
		final Objective objective = getSource();
		final SlackMessage msg = new SlackMessage();
		msg.setAttachments(new LinkedList<>());
		// Start Description
		final Attachment attachment = createAttachment(user, objective, i18n, routeHelper);
		msg.addAttachment(attachment);
		// End Description
		return msg;
	}

	/**
	 * Builds the common attachment. It sets a title unless deleted, and a pretext and key-result
	 * link chosen in created, edit, deleted order. It adds type, due-date and description fields
	 * and a parent-objective link. It picks a thumbnail and color by objective level.
	 */
	private Attachment createAttachment(final User user, final Objective objective, final I18n i18n, final RouteHelper routeHelper) {
		final SlackMessage msg = new SlackMessage();
		msg.addUpraiseUser(user);
		final Attachment attachment = new Attachment();
		if (!this.isDeleted) {
			attachment.setTitle(i18n.getText("com.lantetia.apps.okr.objective.title.text"));
		}
		final String route = routeHelper.getRouteWithoutContext(objective.getCompanyId());
		attachment.setCreationDate(objective.getCreated());
		if (this.isCreated) {
			// The pretext receives the actor's profile link, display name and objective level
			// label; for actor id 7 the link ends in
			// company-directory?ac.id=7&ac.isuserprofile=true.
			attachment.setPretext(i18n.getText("com.lantetia.apps.okr.slack.keyresult.created.pretext",
					route + "company-directory?ac.id=" + user.getId() + "&ac.isuserprofile=true", user.getDisplayName(), getObjLevelDisplayName(objective)));
			// Uses Slack link syntax <url|label>; a key result with serial number 12 yields
			// okr?ac.keyresultid=KR-12 after the route.
			attachment.setText(
					"<" + route + "okr?ac.keyresultid=" + "KR-" + this.okr.getSrNo() + "|" + this.okr.getTitle() + ">");

		} else if (this.isEdit) {
			attachment.setPretext(i18n.getText("com.lantetia.apps.okr.slack.keyresult.edited.pretext",
					route + "company-directory?ac.id=" + user.getId() + "&ac.isuserprofile=true", user.getDisplayName(), getObjLevelDisplayName(objective)));
			attachment.setText(
					"<" + route + "okr?ac.keyresultid=" + "KR-" + this.okr.getSrNo() + "|" + this.okr.getTitle() + ">");
		} else if (this.isDeleted) {
			// A deletion sets only the pretext and adds no key-result link text.
			attachment.setPretext(i18n.getText("com.lantetia.apps.okr.slack.keyresult.deleted.pretext",
					route + "company-directory?ac.id=" + user.getId() + "&ac.isuserprofile=true", user.getDisplayName(), getObjLevelDisplayName(objective)));
		}
		final Calendar instance = Calendar.getInstance();
		instance.setTime(objective.getStartDate());
		attachment.addField(i18n.getText("com.lantetia.apps.okr.type.text"),
				i18n.getText(KeyResultsEnum.getTypeLabel(this.okr.getType())), true);

		// Due date and description are added in one chain, so a date parse failure drops both
		// fields, not just the due date.
		try {
			attachment
					.addField(i18n.getText("com.lantetia.apps.okr.dueDate.text"),
							DateFormatter.formatDate(DateFormatter.getDateInUserTimeZone(objective.getDueDate(), user.getTimeZone()),
									false),
							true)
					.addField(i18n.getText("com.lantetia.apps.okr.description.text"), description, false);
		} catch (final ParseException e) {
			logger.error(e.getMessage());
		}

		attachment.addField(i18n.getText("com.lantetia.apps.okr.slack.parent.objective.text"),
				"<" + route + "okr?ac.objectiveid=" + "OBJ-" + objective.getSrNo() + "|" + objective.getTitle()
						+ ">",
				false);

		// Team and company objectives get their own icon and color; any other type falls through
		// to the individual icon.
		if (ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(objective.getType())) {
			attachment.setThumbUrl(routeHelper.getHostBaseUrl() + "/static/media/objective-icon-team-75.png");
			attachment.setColor("#8C5B30");
		} else if (ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType().equals(objective.getType())) {
			attachment.setThumbUrl(routeHelper.getHostBaseUrl() + "/static/media/objective-icon-company-75.png");
			attachment.setColor("#FF0061");
		} else {
			attachment.setThumbUrl(routeHelper.getHostBaseUrl() + "/static/media/objective-icon-indi-75.png");
			attachment.setColor("#781A83");
		}
		return attachment;
	}

	/**
	 * Reuses createAttachment and then replaces its pretext with the shared-user wording; title,
	 * link text and fields stay as createAttachment set them.
	 */
	private SlackMessage buildShareSlackMessage() {
		final Optional<User> userOpt = BeanCreator.getUserService().findById(this.companyId, this.actorId,
				new UserConverterConfig());
		final UserVo user = userOpt.isPresent() ? UserVo.populate(userOpt.get()) : UserVo.getSystemUser();
		final I18n i18n = BeanCreator.getBean(I18n.class);
		final RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);
		final Objective objective = getSource();
		final String route = routeHelper.getRouteWithoutContext(objective.getCompanyId());

		final SlackMessage msg = new SlackMessage();

		msg.setAttachments(new LinkedList<>());
		// Start Description
		final Attachment attachment = createAttachment(user, objective, i18n, routeHelper);

		if (this.isCreated) {
			attachment.setPretext(i18n.getText("com.lantetia.apps.okr.slack.keyresult.created.shared.pretext",
					route + "company-directory?ac.id=" + user.getId() + "&ac.isuserprofile=true", user.getDisplayName(), getObjLevelDisplayName(objective)));
		} else if (this.isEdit) {
			attachment.setPretext(i18n.getText("com.lantetia.apps.okr.slack.keyresult.edited.shared.pretext",
					route + "company-directory?ac.id=" + user.getId() + "&ac.isuserprofile=true", user.getDisplayName(), getObjLevelDisplayName(objective)));
		} else if (this.isDeleted) {
			attachment.setPretext(i18n.getText("com.lantetia.apps.okr.slack.keyresult.deleted.shared.pretext",
					route + "company-directory?ac.id=" + user.getId() + "&ac.isuserprofile=true", user.getDisplayName(), getObjLevelDisplayName(objective)));
		}

		msg.addAttachment(attachment);
		// End Description
		return msg;
	}

	/**
	 * Returns the text of the top-level issueSummary field, or null when that field is absent;
	 * malformed JSON throws, and setKrDescription handles the exception.
	 */
	private String populateIssueSummary(final String issueDetails) throws Exception {
		return Optional.ofNullable(CustomObjectMapper.getMapper().readTree(issueDetails))
				.map(json -> json.get("issueSummary"))
				.map(summary -> summary.asText())
				.orElse(null);
	}

	private String getObjLevelDisplayName(final Objective objective) {
		final I18n i18n = BeanCreator.getBean(I18n.class);
		// Objectives with a team pass its label; objectives without a team pass null.
		String objType = Common.getObjLevelDisplayName(this.companyId, objective.getType(),
				Optional.ofNullable(objective.getTeam()).map(Team::getLabel).orElse(null));
		// The result is the level label, a space, then the localized objective word.
		objType = objType + " " + i18n.getLocaleText("com.lantetia.apps.okr.objective.small", "");
		return objType;
	}
}
