/*
 * Turns an objective create, edit or delete into one notification with up to two recipient groups,
 * each carrying its own Slack message. buildNotification resolves the actor, looks up the actor's
 * Jira account and renders the description. It then decides whether the owner and the shared users
 * are notified, leaving out whoever acted. It stores the plain-text description in a field that
 * createAttachment reads later, so the two Slack builders only fill the description field when
 * buildNotification calls them after that step. The template data map holds the objective, its
 * level name, status, due date, labels and the action flags.
 */
package com.lantetia.apps.event.okr;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.enums.ObjectiveStatusEnum;
import com.lantetia.apps.enums.ObjectiveTypeEnum;
import com.lantetia.apps.enums.SharedWithOptsEnum;
import com.lantetia.apps.event.SlackMessageEvent;
import com.lantetia.apps.persistence.entity.directory.Label;
import com.lantetia.apps.persistence.entity.directory.Team;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.notification.ParticipantTypeEnum;
import com.lantetia.apps.persistence.entity.objective.Objective;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.AdfRenderService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.util.BeanCreator;
import com.lantetia.apps.util.Common;
import com.lantetia.apps.util.DateFormatter;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.notification.Notification;
import com.lantetia.apps.vo.notification.ParticipantUsers;
import com.lantetia.apps.vo.slack.Attachment;
import com.lantetia.apps.vo.slack.SlackMessage;

import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectiveNotificationEvent extends SlackMessageEvent {

	private static final long serialVersionUID = 8735867448380175202L;
	
	protected static Logger logger = LoggerFactory.getLogger(ObjectiveNotificationEvent.class);

	/**
	 * Id of the user who made the change. Each builder resolves it to a user and falls back to the
	 * system user when no user is found.
	 */
	private final Long actorId;
	
	private final Long companyId;
	
	private final Long eventId;
	
	/**
	 * The Slack builders test these flags in the order created, edited, deleted, so when more than
	 * one is true the first one decides the pretext.
	 */
	private final boolean isEdit;
	
	private final boolean isDeleted;
	
	private final boolean isCreated;
	
	/**
	 * Plain-text description set by buildNotification and read by createAttachment. It stays null
	 * until buildNotification runs, so a Slack message built before that has a null description
	 * field.
	 */
	private String description;

	/**
	 * The Boolean flags are unboxed into primitive fields, so passing null for any of them throws
	 * NullPointerException here.
	 */
	public ObjectiveNotificationEvent(Objective source, Long actorId, Long eventId, Boolean isEdit, Boolean isDeleted, Boolean isCreated, Long companyId) {

		super(source);
		
		this.actorId = actorId;
		this.companyId = companyId;
		this.eventId = eventId;
		this.isEdit = isEdit;
		this.isCreated = isCreated;
		this.isDeleted = isDeleted;


	}


	@Override
	public final Objective getSource() {

		return (Objective) super.getSource();
	}

	public final Long getActorId() {

		return actorId;
	}

	public final Long getEventId() {
		return eventId;
	}


	public final Long getCompanyId() {
		return companyId;
	}


	public Notification buildNotification() {



		UserService userService = BeanCreator.getUserService();
		AdfRenderService adfRenderService = BeanCreator.getBean(AdfRenderService.class);
		JiraService jiraService = BeanCreator.getBean(JiraService.class);
		I18n i18n = BeanCreator.getBean(I18n.class);

		Objective objective = getSource();
		// A missing actor falls back to the system user, so user is never null below.
		Optional<User> userOpt = userService.findById(companyId, actorId, new UserConverterConfig());
		UserVo user = userOpt.map(UserVo::populate).orElse(UserVo.getSystemUser());



		Set<ParticipantUsers> participantUsersSet = new HashSet<>();
		// jiraUser is the actor's Jira account, looked up by the actor's accountId. When it is
		// null the owner group is skipped, but every shared user other than the owner is still
		// kept.
		User jiraUser = jiraService.getUser(objective.getCompanyId(), user.getAccountId(), false);
		User owner = objective.getOwner();
		// Both renderings come from the same stored description: the HTML goes into the data map,
		// and the plain text goes into the field used by the Slack attachment.
		String descriptionHtml = adfRenderService.renderToHtml(objective.getDescription());
		description = adfRenderService.jsonToText(objective.getDescription());




		// The owner is notified only when the objective is visible to all users or shared with the
		// owner, and the actor is not the owner. For example, an owner editing their own objective
		// gets nothing.
		if( (SharedWithOptsEnum.ALL_USERS.getId().equals(objective.getVisibility()) 
				|| ((objective.getSharedUsers() != null) && objective.getSharedUsers().contains(objective.getOwner()))
				) && jiraUser != null && !jiraUser.getAccountId().equals(owner.getAccountId())){

			SlackMessage slackMessage = buildSlackMessage();

			ParticipantUsers participantUsers = new ParticipantUsers();
			participantUsers.setBehaviour("to");
			participantUsers.setParticipantType(ParticipantTypeEnum.USER.getType());
			participantUsers.addUser(owner);
			slackMessage.addUpraiseUser(owner);
			participantUsers.setSlackMessage(Optional.ofNullable(slackMessage));
			participantUsersSet.add(participantUsers);
		}


		Map<String, Object> dataMap = new HashMap<>();


		String objectiveStatus = i18n.getLocaleText(ObjectiveStatusEnum.getLabelKey(objective.getStatus()), "");
		// The due date is formatted in the owner's time zone. With no owner, or a date that fails
		// to parse, the dueDateFormatted key is left out of the map.
		addDueDate(owner, objective, dataMap);

		if(CollectionUtils.isNotEmpty(objective.getSharedUsers()))
		{
			// The shared message is built before it is known whether anyone qualifies. It is
			// dropped together with the group when the loop adds nobody.
			SlackMessage shareSlackMessage = buildShareSlackMessage();

			ParticipantUsers pUsers = new ParticipantUsers();

			// notify every shared user except the owner and the actor
			for(User sharedUser: objective.getSharedUsers()) {

				// One group collects every qualifying shared user. Behaviour and type are set
				// again for each user but always to the same values.
				if(!objective.getOwner().equals(sharedUser)  && (jiraUser == null || !jiraUser.getAccountId().equals(sharedUser.getAccountId()))){
					pUsers.setBehaviour("to");
					pUsers.setParticipantType(ParticipantTypeEnum.SHARED_USER.getType());;
					pUsers.addUser(sharedUser) ;
					shareSlackMessage.addUpraiseUser(sharedUser);
				}
			}

			pUsers.setSlackMessage(Optional.ofNullable(shareSlackMessage));
			// The group joins the recipient set only when at least one shared user passed the
			// filter above.
			if(CollectionUtils.isNotEmpty(pUsers.getUsers()))
			{

				participantUsersSet.add(pUsers);
			}

		}
		
		

		dataMap.put("objective", objective);
		dataMap.put("objectiveType", getObjLevelDisplayName(objective));
		dataMap.put("creator", user);
		dataMap.put("isEdit", isEdit);
		dataMap.put("isDeleted", isDeleted);
		dataMap.put("isCreated", isCreated);

		dataMap.put("objDescription", descriptionHtml);
		dataMap.put("objectiveStatus", objectiveStatus);

		if(jiraUser != null) {
			// The avatar defaults to an empty string when Jira returns no avatar set. With no Jira
			// user at all, the creatorAvatarUrl key is absent.
			String avatarUrl = jiraUser.getAvatarUrls() != null ? jiraUser.getAvatarUrls().getSize24() : "";
			dataMap.put("creatorAvatarUrl", avatarUrl);
		}

		addObjectiveLabels(objective, dataMap);


		return new Notification(participantUsersSet, user, eventId, companyId, dataMap);
	}


	/**
	 * Label names are joined with a comma and a space, so labels Q1 and Sales give "Q1, Sales". An
	 * objective with no labels gets the literal NA.
	 */
	private void addObjectiveLabels(Objective objective, Map<String, Object> dataMap) {
		if(CollectionUtils.isEmpty(objective.getLabels())) {
			dataMap.put("objectiveLabels", "NA");	
		} else {
			dataMap.put("objectiveLabels", objective.getLabels().stream().map(Label::getName).collect(Collectors.joining(", ")));
		}


	}

	private void addDueDate(User owner, Objective objective, Map<String, Object> dataMap) {
		try {
			if(owner != null) {
				String dueDateFormatted = DateFormatter.formatDate(DateFormatter.getDateInUserTimeZone(objective.getDueDate(), owner.getTimeZone()), Boolean.FALSE, Boolean.FALSE);
				dataMap.put("dueDateFormatted", dueDateFormatted);
			}
		} catch (ParseException e) {
			// A parse failure is only logged, and the notification still goes out without the due
			// date.
			logger.error(e.getMessage());
		}
	}

	/**
	 * A later user with the same id overwrites an earlier one, and a null list throws.
	 */
	protected Map<Long, User> getUserIdAndUserMap(List<User> users) {
		Map<Long, User> map = new HashMap<>();

		for(User user : users) {
			map.put(user.getId(), user);
		}

		return map;
	}

	/**
	 * Builds the owner-facing message: a single attachment whose pretext uses the owner wording
	 * keys from createAttachment.
	 */
	@Override
	protected SlackMessage buildSlackMessage() {

		Optional<User> userOpt   = BeanCreator.getUserService().findById(companyId, actorId, new UserConverterConfig());
		UserVo user  = userOpt.isPresent() ? UserVo.populate(userOpt.get()) : UserVo.getSystemUser();
		I18n i18n = BeanCreator.getBean(I18n.class);

		RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);



		Objective objective = getSource();


		SlackMessage msg = new SlackMessage();
		msg.setAttachments(new LinkedList<Attachment>());

		Attachment attachment = createAttachment(user, objective, i18n, routeHelper);

		msg.addAttachment(attachment);


		return msg;
	}

	/**
	 * Builds the same attachment as the owner message, then replaces its pretext with the
	 * shared-with wording for the same action. When none of the three flags is set, neither
	 * builder sets a pretext.
	 */
	private SlackMessage buildShareSlackMessage() {

		Optional<User> userOpt   = BeanCreator.getUserService().findById(companyId, actorId, new UserConverterConfig());
		UserVo user  = userOpt.isPresent() ? UserVo.populate(userOpt.get()) : UserVo.getSystemUser();
		I18n i18n = BeanCreator.getBean(I18n.class);

		RouteHelper routeHelper = BeanCreator.getBean(RouteHelper.class);

		Objective objective = getSource();
		String route = routeHelper.getRouteWithoutContext(objective.getCompanyId());


		SlackMessage msg = new SlackMessage();
		msg.setAttachments(new LinkedList<Attachment>());

		Attachment attachment = createAttachment(user, objective, i18n, routeHelper);



		if(isCreated)
			attachment.setPretext(i18n.getText("com.lantetia.apps.okr.slack.shared.pretext",  route+"company-directory?ac.id="+user.getId() + "&ac.isuserprofile=true", 
					user.getDisplayName(), getObjLevelDisplayName(objective)));
		else if(isEdit)
			attachment.setPretext(i18n.getText("com.lantetia.apps.okr.slack.shared.edited.pretext", route+"company-directory?ac.id="+user.getId() + "&ac.isuserprofile=true", 
					user.getDisplayName(), getObjLevelDisplayName(objective)));
		else if(isDeleted)
			attachment.setPretext(i18n.getText("com.lantetia.apps.okr.slack.shared.deleted.pretext", route+"company-directory?ac.id="+user.getId() + "&ac.isuserprofile=true", 
					user.getDisplayName(), getObjLevelDisplayName(objective)));

		msg.addAttachment(attachment);


		return msg;
	}
	
	/**
	 * Takes the level name from Common for the objective's type and team label, then appends a
	 * space and the localized objective word. An objective without a team passes a null label.
	 */
	private String getObjLevelDisplayName(Objective objective) {
		
		I18n i18n = BeanCreator.getBean(I18n.class);
		
		String objType = Common.getObjLevelDisplayName(companyId, objective.getType(), Optional.ofNullable(objective.getTeam()).map(Team::getLabel).orElse(null));
		objType= objType+" "+i18n.getLocaleText("com.lantetia.apps.okr.objective.small", "");
		return objType;
	}

	/**
	 * The pretext links to the actor's profile in the company directory under the company's route
	 * prefix. The text uses Slack's <url|label> form; for example, srNo 12 with title Grow gives a
	 * link ending in okr?ac.objectiveid=OBJ-12|Grow>.
	 */
	private Attachment createAttachment(User user, Objective objective, I18n i18n, RouteHelper routeHelper) {

		String route = routeHelper.getRouteWithoutContext(objective.getCompanyId());
		Attachment attachment = new Attachment();


		// A deleted objective gets no title, and the link text below is set only for create and
		// edit.
		if(!isDeleted)
			attachment.setTitle(i18n.getText("com.lantetia.apps.okr.objective.title.text"));

		attachment.setCreationDate(objective.getCreated());


		if(isCreated)
			attachment.setPretext(i18n.getText("com.lantetia.apps.okr.slack.assigned.pretext",  route+"company-directory?ac.id="+user.getId() + "&ac.isuserprofile=true", 
					user.getDisplayName(), getObjLevelDisplayName(objective)));
		else if(isEdit)
			attachment.setPretext(i18n.getText("com.lantetia.apps.okr.slack.edited.pretext", route+"company-directory?ac.id="+user.getId() + "&ac.isuserprofile=true", 
					user.getDisplayName(),  getObjLevelDisplayName(objective)));
		else if(isDeleted)
			attachment.setPretext(i18n.getText("com.lantetia.apps.okr.slack.deleted.pretext", route+"company-directory?ac.id="+user.getId() + "&ac.isuserprofile=true", 
					user.getDisplayName(), getObjLevelDisplayName(objective)));

		if(isCreated || isEdit) {
			attachment.setText("<"+route+"okr?ac.objectiveid=OBJ-"+objective.getSrNo()+"|"+objective.getTitle()+">");
		}

		// Company objectives show a start date, while team and individual objectives show the
		// cycle title instead, which requires getObjectiveCycle to be non-null. Each level has its
		// own icon and colour.
		if(ObjectiveTypeEnum.OBJECTIVE_COMPANY.getType().equals(objective.getType())) {

			try {
				attachment.addField(i18n.getText("com.lantetia.apps.okr.stateDate.text"), DateFormatter.formatDate(DateFormatter.getDateInUserTimeZone(objective.getStartDate(), user.getTimeZone()), false), true);
			} catch (ParseException e) {
				logger.error(e.getMessage());
			}
			attachment.setThumbUrl(routeHelper.getHostBaseUrl()+"/static/media/objective-icon-company-75.png");
			attachment.setColor("#8C5B30");
		}
		else {
			if(ObjectiveTypeEnum.OBJECTIVE_TEAM.getType().equals(objective.getType())){
				attachment.setThumbUrl(routeHelper.getHostBaseUrl()+"/static/media/objective-icon-team-75.png");
				attachment.setColor("#FF0061");

			}
			else{
				attachment.setThumbUrl(routeHelper.getHostBaseUrl()+"/static/media/objective-icon-indi-75.png");
				attachment.setColor("#781A83");
			}
			attachment.addField(i18n.getText("com.lantetia.apps.okr.objective.cycle.text"), objective.getObjectiveCycle().getTitle(), true);

		}

		try {
			// formatDate is evaluated before either addField runs, so a due date that fails to
			// parse drops both the due date field and the description field.
			attachment.addField(i18n.getText("com.lantetia.apps.okr.dueDate.text"), DateFormatter.formatDate(DateFormatter.getDateInUserTimeZone(objective.getDueDate(), user.getTimeZone()), false), true)
			.addField(i18n.getText("com.lantetia.apps.okr.description.text"), description, false);
		} catch (ParseException e) {
			logger.error(e.getMessage());
		}
		return attachment;

	}

}
