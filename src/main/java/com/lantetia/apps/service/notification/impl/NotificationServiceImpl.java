/*
 * Sends event notifications by email and Slack, and records email subscription choices per user
 * and per company. send narrows the notification's participant groups in place: it drops
 * participant types disabled for the event, then drops users who are not active or whose role is
 * excluded, and then adds shared template parameters. Email goes out only when
 * eventUnsubscriberService.isInstanceSettingOff returns true. In that case per-user unsubscribers
 * are removed, templates are attached, addresses are resolved through Jira, and one
 * Mustache-rendered message is built for each user in each group. Slack messages already attached
 * to the groups are sent after the email step, whether or not email was sent.
 */
package com.lantetia.apps.service.notification.impl;

import com.lantetia.apps.converter.config.UserConverterConfig;
import com.lantetia.apps.event.EventEnum;
import com.lantetia.apps.persistence.entity.directory.Role;
import com.lantetia.apps.persistence.entity.directory.User;
import com.lantetia.apps.persistence.entity.notification.EventParticipant;
import com.lantetia.apps.persistence.entity.notification.EventTemplate;
import com.lantetia.apps.persistence.entity.notification.NotificationTypeEnum;
import com.lantetia.apps.service.common.I18n;
import com.lantetia.apps.service.common.RouteHelper;
import com.lantetia.apps.service.directory.RoleService;
import com.lantetia.apps.service.directory.UserService;
import com.lantetia.apps.service.external.JiraService;
import com.lantetia.apps.service.notification.EmailService;
import com.lantetia.apps.service.notification.EventParticipantService;
import com.lantetia.apps.service.notification.EventTemplateService;
import com.lantetia.apps.service.notification.EventUnsubscriberService;
import com.lantetia.apps.service.notification.NotificationService;
import com.lantetia.apps.service.settings.SettingService;
import com.lantetia.apps.service.slack.SlackIntegrationService;
import com.lantetia.apps.util.CommonUtils;
import com.lantetia.apps.vo.UserFilter;
import com.lantetia.apps.vo.UserVo;
import com.lantetia.apps.vo.ValidationResult;
import com.lantetia.apps.vo.notification.EmailMessage;
import com.lantetia.apps.vo.notification.EventUnsubscriberVo;
import com.lantetia.apps.vo.notification.Notification;
import com.lantetia.apps.vo.notification.ParticipantUsers;
import com.lantetia.apps.vo.notification.UserEventData;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.commons.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Spring component whose collaborators are all constructor-injected and held in final fields; each
 * call mutates only the Notification passed in.
 */
@Component
public class NotificationServiceImpl implements NotificationService {

    private static final Logger logger = LoggerFactory.getLogger(NotificationServiceImpl.class);

    private final EmailService emailService;

    private final EventParticipantService eventParticipantService;

    private final EventTemplateService eventTemplateService;

    private final EventUnsubscriberService eventUnsubscriberService;

    private final UserService userService;

    private final RoleService roleService;

    private final JiraService jiraService;

    private final RouteHelper routeHelper;

    private final SettingService settingService;

    private final SlackIntegrationService slackIntegrationService;

    private final CommonUtils commonUtils;

    private final I18n i18n;

    @Inject
    public NotificationServiceImpl(EmailService emailService, EventParticipantService eventParticipantService,
                                   EventTemplateService eventTemplateService, EventUnsubscriberService eventUnsubscriberService,
                                   UserService userService, RoleService roleService, JiraService jiraService, RouteHelper routeHelper,
                                   SlackIntegrationService slackIntegrationService, CommonUtils commonUtils, I18n i18n, SettingService settingService) {
        this.emailService = emailService;
        this.eventParticipantService = eventParticipantService;
        this.eventTemplateService = eventTemplateService;
        this.eventUnsubscriberService = eventUnsubscriberService;
        this.userService = userService;
        this.roleService = roleService;
        this.jiraService = jiraService;
        this.routeHelper = routeHelper;
        this.slackIntegrationService = slackIntegrationService;
        this.commonUtils = commonUtils;
        this.i18n = i18n;
        this.settingService = settingService;
    }

    /**
     * addCommonParameters must run before sendEmail, because buildEmailMessage renders templates
     * from the same params map. A null notification is ignored without error.
     */
    @Override
    public void send(Notification notification) {
        if (notification != null) {
            excludeDisabledParticipantTypes(notification);
            excludeInactiveUsers(notification);
            addCommonParameters(notification);
            sendEmail(notification.getCompanyId(), notification);
            sendSlackMessage(notification);
        }
    }

    /**
     * Returns null when the user does not exist in the company, and the unsubscriber lookup is
     * skipped in that case.
     */
    @Override
    public UserEventData getEventInfoForUser(Long userId, Long companyId) {
        Optional<User> userOpt = userService.findById(companyId, userId, new UserConverterConfig());
        if (!userOpt.isPresent()) {
            return null;
        }
        return eventUnsubscriberService.getEventInfoForUser(companyId, userId);
    }

    /**
     * Creates the params map if it is missing, so later puts never hit null. Page URLs are added
     * after route and resourceUrl, so a page URL with the same key replaces them, and any key set
     * below replaces a page URL.
     */
    private void addCommonParameters(Notification notification) {
        String baseUrl = routeHelper.getBaseUrl(notification.getCompanyId());
        if (notification.getParamsMap() == null) {
            Map<String, Object> paramsMap = new HashMap<>();
            notification.setParamsMap(paramsMap);
        }
        notification.getParamsMap().put("route", routeHelper.getRouteWithoutContext(notification.getCompanyId()));
        notification.getParamsMap().put("resourceUrl", routeHelper.getResourceUrl());
        notification.getParamsMap().putAll(routeHelper.getPageUrls());
        String addonKey = commonUtils.getPluginKey();
        String addonName = i18n.getLocaleText("com.lantetia.apps.addon.name." + addonKey, "");
        String teamName = i18n.getLocaleText("com.lantetia.apps.addon.team.name." + addonKey, "");
        notification.getParamsMap().put("addonName", addonName);
        notification.getParamsMap().put("addonTeamName", teamName);
        // Built by plain concatenation, so the base URL must end with a separator for this path to
        // resolve.
        notification.getParamsMap().put("upraiseLogoUrl", baseUrl + "static/media/upraise_logo.png");
        notification.getParamsMap().put("loginRedirectUrl", routeHelper.getLoginRedirectUrl());
        notification.getParamsMap().put("encodeUrl", encodeUrl());
    }

    /**
     * Exposed to templates as a Mustache lambda: the enclosed section is rendered first and its
     * text is then URL-encoded as UTF-8. For example, {{#encodeUrl}}a b&c{{/encodeUrl}} becomes
     * a+b%26c. If rendering or encoding fails, the error is logged and that section outputs
     * nothing.
     */
    public Mustache.Lambda encodeUrl() {
        return (fragment, out) -> {
            try {
                String url = fragment.execute();
                out.append(URLEncoder.encode(url, "UTF-8"));
            } catch (Exception e) {
                logger.error("Error in encodeUrl = {}", e.getMessage());
            }
        };
    }

    /**
     * Unsubscribers are removed first so that template and email lookups skip them. Templates and
     * addresses must both be filled in before any message is built.
     */
    private void sendEmail(Long companyId, Notification notification) {
        boolean isInstanceSettingOff = eventUnsubscriberService.isInstanceSettingOff(companyId, NotificationTypeEnum.EMAIL.getType(), notification.getEventId());
        if (isInstanceSettingOff) {
            excludeUnsubscribers(companyId, notification, NotificationTypeEnum.EMAIL.getType());
            populateTemplates(notification, NotificationTypeEnum.EMAIL.getType());
            populateUserEmails(notification);
            // Sends one email per user per group, so a user who is in two groups receives two
            // emails. Groups with a null or empty user list are skipped.
            for (ParticipantUsers participantUsers : notification.getParticipantUsers()) {
                if (!CollectionUtils.isEmpty(participantUsers.getUsers())) {
                    for (User user : participantUsers.getUsers()) {
                        EmailMessage emailMessage = buildEmailMessage(participantUsers, user, notification.getActor(), notification.getParamsMap(), notification.getCompanyId());
                        emailService.send(emailMessage);
                    }
                }
            }
        }
    }

    /**
     * Runs for every remaining group even when the email step was skipped. Plain Slack messages
     * are sent with the company id, and block messages are sent without it.
     */
    private void sendSlackMessage(Notification notification) {
        for (ParticipantUsers participantUsers : notification.getParticipantUsers()) {
            participantUsers.getSlackMessage().ifPresent(slackMessage -> {
                slackIntegrationService.notifySlackUser(notification.getCompanyId(), slackMessage);
            });
            participantUsers.getBlockMessage().ifPresent(blockMessage -> {
                slackIntegrationService.notifySlackUser(blockMessage);
            });
        }
    }

    /**
     * The data map is shared by every recipient. toDisplayName and the leave-name keys are
     * overwritten on each call, so each render sees the current recipient. The leave-name setting
     * must be non-null because toLowerCase is called on it.
     */
    private EmailMessage buildEmailMessage(ParticipantUsers participantUsers, User toActor, UserVo fromActor, Map<String, Object> data, Long companyId) {
        data.put("toDisplayName", toActor.getDisplayName());
        String leaveName = settingService.getSettingLeaveName(companyId);
        data.put("leaveNameCaps", WordUtils.capitalize(leaveName));
        data.put("leaveNameSmall", leaveName.toLowerCase());
        String subject = compileTemplate(participantUsers.getEventTemplate().getSubject(), data);
        // Mustache HTML-escapes variable output, so the plain-text subject is unescaped back; for
        // example, &amp; becomes &. The body stays escaped for HTML.
        subject = StringEscapeUtils.unescapeHtml4(subject);
        String body = compileTemplate(participantUsers.getEventTemplate().getBody(), data);
        // Behaviour is matched case-sensitively. Any value other than cc or bcc, including null,
        // puts the recipient in To. In all three branches the attachment is whatever File sits
        // under the file key, or null if that key is absent.
        if ("cc".equals(participantUsers.getBehaviour())) {
            return EmailMessage.init()
                    .cc(toActor.getEmail())
                    .subject(subject)
                    .body(body)
                    .from(fromActor.getEmail())
                    .attachment((File) data.get("file"))
                    .build();
        } else if ("bcc".equals(participantUsers.getBehaviour())) {
            return EmailMessage.init()
                    .bcc(toActor.getEmail())
                    .subject(subject)
                    .body(body)
                    .from(fromActor.getEmail())
                    .attachment((File) data.get("file"))
                    .build();
        }
        return EmailMessage.init()
                .to(toActor.getEmail())
                .subject(subject)
                .body(body)
                .from(fromActor.getEmail())
                .attachment((File) data.get("file"))
                .build();
    }

    /**
     * When the actor has no account id, the literal System is used as the sender address instead
     * of a Jira lookup.
     */
    private void populateUserEmails(Notification notification) {
        Set<String> accountIds = notification.getAllUserAccountIds();
        String actorEmail = StringUtils.isNotBlank(notification.getActor().getAccountId()) ?
                jiraService.getUserEmail(notification.getActor().getAccountId(), notification.getActor().getCompanyId()) : "System";
        notification.getActor().setEmail(actorEmail);
        // All participant emails are fetched in a single bulk call, which is skipped when there
        // are no account ids. Each group then fills in its own users' addresses from the shared
        // map.
        if (!accountIds.isEmpty()) {
            Map<String, String> userEmailBulk = jiraService.getUserEmailBulk(accountIds, notification.getCompanyId());
            for (ParticipantUsers participantUsers : notification.getParticipantUsers()) {
                participantUsers.populateUsersEmail(userEmailBulk);
            }
        }
    }

    /**
     * A single query covers every participant type still present, and each group receives the
     * whole result list.
     */
    private void populateTemplates(Notification notification, Integer notificationType) {
        List<EventTemplate> eventTemplates = eventTemplateService.find(notification.getCompanyId(), notification.getEventId(),
                getParticipantTypeList(notification.getParticipantUsers()), notificationType);
        for (ParticipantUsers participantUsers : notification.getParticipantUsers()) {
            participantUsers.setEventTemplate(eventTemplates);
        }
    }

    private List<Integer> getParticipantTypeList(Set<ParticipantUsers> participantUsersSet) {
        return participantUsersSet.stream()
                .map(ParticipantUsers::getParticipantType)
                .collect(Collectors.toList());
    }

    /**
     * Removes users who unsubscribed from this event for the given channel. It is called only on
     * the email path, before templates are loaded.
     */
    private void excludeUnsubscribers(Long companyId, Notification notification, Integer notificationType) {
        List<Long> userIds = notification.getAllUserIds();
        List<Long> unsubscribersIds = eventUnsubscriberService.unsubscribersIdByUserIds(companyId, notification.getEventId(), notificationType, userIds);
        notification.excludeUsers(unsubscribersIds);
    }

    /**
     * A user counts as active only if the user query returns them, which requires one of the
     * allowed roles and an active or email-not-verified status. Every participant id missing from
     * that result is removed.
     */
    private void excludeInactiveUsers(Notification notification) {
        List<Long> userIds = notification.getAllUserIds();
        // Users with the NO_ACCESS role are only kept for the profile-edited event
        List<Long> roleIds = roleService.findAll(notification.getCompanyId())
                .stream()
                .filter(role -> EventEnum.USER_PROFILE_EDITED.getId().equals(notification.getEventId()) || !"NO_ACCESS".equals(role.getName()))
                .collect(Collectors.toList())
                .stream()
                .map(Role::getId)
                .collect(Collectors.toList());
        // Restricted to the participant ids and requested as one page of Integer.MAX_VALUE rows,
        // so all matches arrive in a single result. The two statuses are passed as a comma-joined
        // string.
        List<Long> activeUserIds = userService.findAll(notification.getCompanyId(),
                UserFilter.init().ids(userIds).roleIds(roleIds).statusIds(String.format("%d,%d", User.ACTIVE, User.EMAIL_NOT_VERIFIED)).build(),
                PageRequest.of(0, Integer.MAX_VALUE), null, new UserConverterConfig())
                .getContent()
                .stream()
                .map(User::getId)
                .collect(Collectors.toList());
        // List.contains scans the whole list, so this filter is quadratic in the number of
        // participants.
        List<Long> inactiveUserIds = userIds.stream()
                .filter(userId -> !activeUserIds.contains(userId))
                .collect(Collectors.toList());
        notification.excludeUsers(inactiveUserIds);
    }

    /**
     * Fetches the EventParticipant records marked disabled for this event and these types. Any
     * group whose type appears in them is dropped, and the notification's set is replaced with a
     * new set.
     */
    private void excludeDisabledParticipantTypes(Notification notification) {
        List<Integer> participantTypes = getParticipantTypeList(notification.getParticipantUsers());
        Set<Integer> disabledEventParticipentType = eventParticipantService.findDisabledByEventAndType(notification.getCompanyId(),
                notification.getEventId(), participantTypes)
                .stream()
                .map(EventParticipant::getParticipantType)
                .collect(Collectors.toSet());
        Set<ParticipantUsers> participantUsers = notification.getParticipantUsers()
                .stream()
                .filter(p -> !disabledEventParticipentType.contains(p.getParticipantType()))
                .collect(Collectors.toSet());
        notification.setParticipantUsers(participantUsers);
    }


    /**
     * The template is compiled again on every call, so each recipient's subject and body are
     * compiled separately.
     */
    private String compileTemplate(String template, Map<String, Object> data) {
        Template compiledTemplate = Mustache.compiler().compile(template);
        return compiledTemplate.execute(data);
    }

    /**
     * Records an unsubscribe for email only. If the user is not found, nothing is stored and the
     * result carries an error message. A successful call returns a result with no messages.
     */
    @Override
    public ValidationResult unsubscribeUser(Long companyId, Long userId, Long eventId) {
        Optional<User> userOpt = userService.findById(companyId, userId, new UserConverterConfig());
        userOpt.ifPresent(user -> {
            EventUnsubscriberVo eventUnsubscriberVo = new EventUnsubscriberVo();
            eventUnsubscriberVo.setUser(UserVo.populate(user));
            eventUnsubscriberVo.setEvent(eventId);
            eventUnsubscriberVo.setService(NotificationTypeEnum.EMAIL.getType());
            eventUnsubscriberService.unsubscribe(companyId, eventUnsubscriberVo);
        });
        ValidationResult validationResult = new ValidationResult();
        if (!userOpt.isPresent()) {
            validationResult.addErrorMessage(i18n.getText("com.lantetia.apps.profile.notification.prefrences"));
        }
        return validationResult;
    }

    /**
     * Mirrors unsubscribeUser but stores a subscription, and returns the same error message when
     * the user is not found.
     */
    @Override
    public ValidationResult subscribeUser(Long companyId, Long userId, Long eventId) {
        Optional<User> userOpt = userService.findById(companyId, userId, new UserConverterConfig());
        userOpt.ifPresent(user -> {
            EventUnsubscriberVo eventUnsubscriberVo = new EventUnsubscriberVo();
            eventUnsubscriberVo.setUser(UserVo.populate(user));
            eventUnsubscriberVo.setEvent(eventId);
            eventUnsubscriberVo.setService(NotificationTypeEnum.EMAIL.getType());
            eventUnsubscriberService.subscribe(companyId, eventUnsubscriberVo);
        });
        ValidationResult validationResult = new ValidationResult();
        if (!userOpt.isPresent()) {
            validationResult.addErrorMessage(i18n.getText("com.lantetia.apps.profile.notification.prefrences"));
        }
        return validationResult;
    }

    /**
     * Applies to the whole company's email for this event through a value object that carries no
     * user, and it always returns an empty result.
     */
    @Override
    public ValidationResult unsubscribeInstance(Long companyId, Long eventId) {
        eventUnsubscriberService.unsubscribeInstance(companyId, getEventUnsubVo(eventId));
        return new ValidationResult();
    }

    /**
     * Reverses unsubscribeInstance for the same event and email channel, and also always returns
     * an empty result.
     */
    @Override
    public ValidationResult subscribeInstance(Long companyId, Long eventId) {
        eventUnsubscriberService.subscribeInstance(companyId, getEventUnsubVo(eventId));
        return new ValidationResult();
    }

    /**
     * The user is set to null explicitly, so the unsubscriber service receives an email-channel
     * record tied to the event alone.
     */
    private EventUnsubscriberVo getEventUnsubVo(Long eventId) {
        EventUnsubscriberVo eventUnsubVo = new EventUnsubscriberVo();
        eventUnsubVo.setUser(null);
        eventUnsubVo.setEvent(eventId);
        eventUnsubVo.setService(NotificationTypeEnum.EMAIL.getType());
        return eventUnsubVo;
    }
}
